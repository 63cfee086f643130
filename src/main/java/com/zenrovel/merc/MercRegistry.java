package com.zenrovel.merc;

import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * The mercenary registry: the persisted record of every hired mercenary, keyed by its entity UUID.
 *
 * <p>Records are saved as compact NBT in the nest manager's saved data. Capped at {@link #MAX} records.
 */
public final class MercRegistry {
    /** Hard population cap across all owners. */
    public static final int MAX = 1024;
    /** How often the registry sweeps for dead records, in ticks (one a minute). */
    public static final long SWEEP_EVERY = 1200L;

    /** One hired mercenary, persisted. */
    public static final class Record {
        /** The mercenary's own entity UUID — the map key. */
        public final UUID id;
        /** The employer. */
        public UUID owner;
        /**
         * Saved as one byte of its ordinal, so reordering or inserting MercKind constants changes
         * what saved records load as.
         */
        public MercKind kind = MercKind.CROSSBOWMAN;
        /** The claimed bed head. */
        public BlockPos bed = BlockPos.f_121853_;
        /** The mercenary's base. */
        public BlockPos base = BlockPos.f_121853_;
        /** Last known entity position. */
        public BlockPos pos = BlockPos.f_121853_;
        /** Food position, or {@code null} when there is none. */
        @Nullable public BlockPos food;
        public MercRank rank = MercRank.NOVICE;
        public MercMode mode = MercMode.PATROL;
        /** Name index. */
        public int name;
        /** Hunger counter; saved capped at 127. */
        public int hungry;
        /** Last recorded day. */
        public long day;

        public Record(UUID id, UUID owner) {
            this.id = id;
            this.owner = owner;
        }

        /**
         * Single-letter keys keep each record small; every enum and the name index go in as one
         * byte, so their values must stay within a byte.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("U", id);
            tag.m_128362_("O", owner);
            tag.m_128344_("K", (byte) kind.ordinal());
            tag.m_128356_("B", bed.m_121878_());
            tag.m_128356_("H", base.m_121878_());
            tag.m_128356_("P", pos.m_121878_());
            if (food != null) {
                tag.m_128356_("F", food.m_121878_());
            }
            tag.m_128344_("R", (byte) rank.ordinal());
            tag.m_128344_("M", (byte) mode.ordinal());
            tag.m_128344_("N", (byte) name);
            // Capped so the count survives the byte cast; without the cap, 200 would wrap to a
            // negative value.
            tag.m_128344_("G", (byte) Math.min(hungry, 127));
            tag.m_128356_("D", day);
            return tag;
        }

        /** Reads one record, or {@code null} when the tag is missing the only fields that make it a record. */
        @Nullable
        static Record load(CompoundTag tag) {
            // Without both UUIDs there is no key and no owner, so the tag is skipped rather than
            // loaded half-filled.
            if (!tag.m_128403_("U") || !tag.m_128403_("O")) {
                return null;
            }
            Record r = new Record(tag.m_128342_("U"), tag.m_128342_("O"));
            r.kind = MercKind.of(tag.m_128445_("K"));
            r.bed = BlockPos.m_122022_(tag.m_128454_("B"));
            r.base = BlockPos.m_122022_(tag.m_128454_("H"));
            r.pos = BlockPos.m_122022_(tag.m_128454_("P"));
            r.food = tag.m_128441_("F") ? BlockPos.m_122022_(tag.m_128454_("F")) : null;
            r.rank = MercRank.of(tag.m_128445_("R"));
            // An absent mode byte falls back to PATROL explicitly, because a missing tag would
            // otherwise read as ordinal zero.
            r.mode = MercMode.of(tag.m_128441_("M") ? tag.m_128445_("M") : MercMode.PATROL.ordinal());
            r.name = tag.m_128445_("N");
            r.hungry = tag.m_128445_("G");
            r.day = tag.m_128454_("D");
            return r;
        }
    }

    /**
     * Insertion order keeps saves, all() and the sweep order stable between calls.
     */
    private final Map<UUID, Record> records = new LinkedHashMap<>();
    private int sweep;

    public static MercRegistry of(ServerLevel level) {
        return NestManager.data(level).mercs;
    }

    /** Marks the owning saved data dirty. */
    public static void changed(ServerLevel level) {
        NestManager.data(level).m_77762_();
    }

    public int size() {
        return records.size();
    }

    @Nullable
    public Record get(UUID id) {
        return records.get(id);
    }

    /** A copy of all records. */
    public List<Record> all() {
        return new ArrayList<>(records.values());
    }

    /** Adds or replaces a record; {@code false} refuses a <em>new</em> record at the cap. */
    public boolean put(Record r) {
        // Replacing an existing id is allowed even at the cap, so updates never fail because the
        // registry is full.
        if (!records.containsKey(r.id) && records.size() >= MAX) {
            return false;
        }
        records.put(r.id, r);
        return true;
    }

    /** Forgets a record; {@code true} when there was one to forget. */
    public boolean remove(UUID id) {
        return records.remove(id) != null;
    }

    public void clear() {
        records.clear();
        // Resets the round-robin cursor so a refilled registry starts sweeping from the beginning.
        sweep = 0;
    }

    /** Hires within {@code r} horizontal blocks of {@code pos}, by bed head. */
    public int countNear(BlockPos pos, double r) {
        return near(pos, r).size();
    }

    /** The hires within {@code r} horizontal blocks of {@code pos}, by bed head. */
    public List<Record> near(BlockPos pos, double r) {
        List<Record> out = new ArrayList<>();
        for (Record rec : records.values()) {
            // Distance is measured from the bed block's centre, so a radius of 0 still matches a
            // bed at pos.
            if (HomeRegistry.horizontalSq(rec.bed.m_123341_() + 0.5, rec.bed.m_123343_() + 0.5, pos) <= r * r) {
                out.add(rec);
            }
        }
        return out;
    }

    /** Whether the bed at {@code head} belongs to a record other than {@code except}. */
    public boolean bedTaken(BlockPos head, @Nullable UUID except) {
        for (Record rec : records.values()) {
            // A null except matches no id, so every claimant counts.
            if (rec.bed.equals(head) && !rec.id.equals(except)) {
                return true;
            }
        }
        return false;
    }

    /** The hires answering to {@code owner}. */
    public List<Record> of(UUID owner) {
        List<Record> out = new ArrayList<>();
        for (Record rec : records.values()) {
            if (rec.owner.equals(owner)) {
                out.add(rec);
            }
        }
        return out;
    }

    /**
     * Whether a record's entity is known to be gone: the entities of its chunk are loaded, yet no entity with
     * this id exists. An unloaded chunk is never stale.
     */
    public static boolean stale(ServerLevel level, Record rec) {
        // Both conditions are needed: an entity lookup in an unloaded chunk finds nothing even
        // when the mercenary still exists.
        return level.m_143319_(ChunkPos.m_151388_(rec.pos)) && level.m_8791_(rec.id) == null;
    }

    /** Checks one record per call, round-robin, and drops it with its bed when it is stale. */
    public void sweep(ServerLevel level) {
        if (records.isEmpty()) {
            return;
        }
        // The cursor advances before use and wraps on the current size, so removals never push it
        // out of range; with 3 records it visits 1, 2, 0 in turn.
        sweep = (sweep + 1) % records.size();
        // Copies the values to index them, which costs O(n) per call; sweeping only one record
        // keeps that bounded.
        Record rec = new ArrayList<>(records.values()).get(sweep);
        if (stale(level, rec)) {
            records.remove(rec.id);
            // The bed is released together with the record so the next hire can claim it.
            Hiring.releaseBed(level, rec.bed);
            changed(level);
        }
    }

    public static MercRegistry load(ListTag list) {
        MercRegistry reg = new MercRegistry();
        for (Tag t : list) {
            // Entries that are not compounds, or lack U or O, are dropped silently.
            Record r = t instanceof CompoundTag tag ? Record.load(tag) : null;
            // Records past the cap are dropped.
            if (r != null && reg.records.size() < MAX) {
                reg.records.put(r.id, r);
            }
        }
        return reg;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (Record r : records.values()) {
            list.add(r.save());
        }
        return list;
    }
}
