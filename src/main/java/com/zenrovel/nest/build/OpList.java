/*
 * Stores ops as parallel arrays in the order they were added, and keeps each distinct block state
 * once in a palette so that every op holds only a short index into it. Builder appends ops and
 * grows its arrays as needed. build() copies the filled prefix of each array into an OpList, and
 * that list's accessors read everything by op index. crc32() and sameAs() compare whole lists,
 * palette order included.
 */
package com.zenrovel.nest.build;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Ops in emission order, columnar: a long position array, a short palette index, a byte kind
 * (low nibble) plus special bits (high nibble), and a byte flag set.
 */
public final class OpList {
    private final long[] pos;
    private final short[] state;
    private final byte[] kind;
    private final byte[] flags;
    private final BlockState[] palette;

    private OpList(long[] pos, short[] state, byte[] kind, byte[] flags, BlockState[] palette) {
        this.pos = pos;
        this.state = state;
        this.kind = kind;
        this.flags = flags;
        this.palette = palette;
    }

    public int size() {
        return pos.length;
    }

    public long pos(int i) {
        return pos[i];
    }

    public BlockState state(int i) {
        // Resolves the stored palette index. For example, ops added with states A, B, A hold
        // indices 0, 1, 0 and all resolve back to their state.
        return palette[state[i]];
    }

    public byte kind(int i) {
        return kind[i];
    }

    /** Kind id of op i with the special nibble masked off. */
    public int kindId(int i) {
        // For example, a kind byte of 0x15 gives kind id 5 and drops the special value 1.
        return kind[i] & 0x0F;
    }

    public byte flags(int i) {
        return flags[i];
    }

    public Op get(int i) {
        return new Op(pos[i], palette[state[i]], kind[i], flags[i]);
    }

    public List<BlockState> palette() {
        return List.of(palette);
    }

    public long crc32() {
        // Hashes every palette state's string form first, then each op as 12 bytes: 8 position
        // bytes low byte first, 2 palette-index bytes low byte first, the kind byte and the flag
        // byte. Changing the palette order or the op order therefore changes the checksum.
        CRC32 crc = new CRC32();
        for (BlockState s : palette) crc.update(s.toString().getBytes(StandardCharsets.UTF_8));
        byte[] buf = new byte[12];
        for (int i = 0; i < pos.length; i++) {
            long p = pos[i];
            for (int b = 0; b < 8; b++) buf[b] = (byte) (p >>> (b * 8));
            buf[8] = (byte) state[i];
            buf[9] = (byte) (state[i] >>> 8);
            buf[10] = kind[i];
            buf[11] = flags[i];
            crc.update(buf, 0, 12);
        }
        return crc.getValue();
    }

    /** Deep content equality. */
    public boolean sameAs(OpList other) {
        // The palettes are compared element by element, so two lists with the same blocks but
        // palettes in a different order are not the same.
        return Arrays.equals(pos, other.pos)
            && Arrays.equals(state, other.state)
            && Arrays.equals(kind, other.kind)
            && Arrays.equals(flags, other.flags)
            && Arrays.equals(palette, other.palette);
    }

    public static final class Builder {
        private long[] pos = new long[1024];
        private short[] state = new short[1024];
        private byte[] kind = new byte[1024];
        private byte[] flags = new byte[1024];
        private int size;
        private final List<BlockState> palette = new ArrayList<>();
        private final Object2IntOpenHashMap<BlockState> index = new Object2IntOpenHashMap<>();

        public Builder() {
            // getInt returns -1 for a state not yet indexed, which add() reads as a new palette
            // entry, since real indices start at 0.
            index.defaultReturnValue(-1);
        }

        public int size() {
            return size;
        }

        public void add(long p, BlockState s, int kindAndSpecial, int flag) {
            // Doubles all four arrays together when they are full: the 1025th add grows them from
            // 1024 to 2048.
            if (size == pos.length) {
                int grown = size * 2;
                pos = Arrays.copyOf(pos, grown);
                state = Arrays.copyOf(state, grown);
                kind = Arrays.copyOf(kind, grown);
                flags = Arrays.copyOf(flags, grown);
            }
            int i = index.getInt(s);
            if (i < 0) {
                i = palette.size();
                palette.add(s);
                index.put(s, i);
            }
            pos[size] = p;
            state[size] = (short) i;
            // Only the low 8 bits of kindAndSpecial and flag are kept.
            kind[size] = (byte) kindAndSpecial;
            flags[size] = (byte) flag;
            size++;
        }

        public OpList build() {
            // The copies are trimmed to size, so later adds to this builder leave the built list
            // unchanged.
            return new OpList(
                Arrays.copyOf(pos, size),
                Arrays.copyOf(state, size),
                Arrays.copyOf(kind, size),
                Arrays.copyOf(flags, size),
                palette.toArray(new BlockState[0]));
        }
    }
}
