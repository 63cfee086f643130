/*
 * Keeps per-base defence records as world saved data: a bounded list of recent holes, each with
 * its block state, plus the day each trade last worked the base. Bases are matched by horizontal
 * distance within SAME_BASE, not by exact position. New bases are made on demand up to MAX_BASES
 * by evicting the least recently seen one, and prune drops bases and holes by day. Each change
 * flags the data for saving, and load reads it back under the same caps.
 */
package com.zenrovel.defence;

import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved defence state, kept per base center: recent holes to patch and the days each trade
 * last worked the base.
 */
public final class DefenceData extends SavedData {

    /**
     * One broken block: its position, the state to put back and the day it was recorded.
     */
    public record Hole(BlockPos pos, BlockState state, long day) {}

    /**
     * A record for one base center. Day fields set to -1 mean the trade has never worked this
     * base.
     */
    public static final class Base {

        public final BlockPos pos;
        public final List<Hole> holes = new ArrayList<>();
        public long seen;
        public long patchDay = -1L;
        public int patched;
        public long fletchDay = -1L;
        public long toolDay = -1L;
        public long armorDay = -1L;
        @Nullable
        public UUID dog;
        public long dogDay = -1L;

        Base(BlockPos pos, long seen) {
            this.pos = pos.m_7949_();
            this.seen = seen;
        }

        /**
         * The count belongs only to patchDay, so asking about any other day gives 0 and the tally
         * starts fresh each day.
         */
        public int patchedOn(long day) {
            return patchDay == day ? patched : 0;
        }
    }

    public static final String NAME = "zenrovel_defence";

    public static final int MAX_BASES = 32;
    public static final int MAX_HOLES = 64;
    /** Days a hole stays on record. */
    public static final int HOLE_DAYS = 3;
    /** Days a base is kept after its home was last seen. */
    public static final int GONE_DAYS = 30;
    /** Centers closer than this count as the same base. */
    public static final double SAME_BASE = 16.0;

    /**
     * Keyed by the packed center, but lookups in base go by distance, not by key.
     */
    final Map<Long, Base> bases = new LinkedHashMap<>();

    private DefenceData() {
    }

    public static DefenceData of(ServerLevel level) {
        // The lookup always goes through the server to the same level, so whichever level is
        // passed, one shared record is returned.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(DefenceData::load, DefenceData::new, NAME);
    }

    @Nullable
    public Base base(BlockPos base, long day, boolean make) {
        // Picks the nearest stored center within SAME_BASE. Example: centers 10 and 20 blocks from
        // the query give the first, since 20 exceeds 16.
        Base best = null;
        double bestSq = SAME_BASE * SAME_BASE;
        for (Base b : bases.values()) {
            double d = HomeRegistry.horizontalSq(b.pos.m_123341_() + 0.5, b.pos.m_123343_() + 0.5, base);
            if (d <= bestSq) {
                bestSq = d;
                best = b;
            }
        }
        if (best != null || !make) {
            return best;
        }
        // When full, the base with the smallest seen day is evicted. If even that one was seen on
        // this day or later, null is returned instead, so a base active today is never dropped.
        if (bases.size() >= MAX_BASES) {
            Base oldest = bases.values().stream().min(Comparator.comparingLong(b -> b.seen)).orElse(null);
            if (oldest == null || oldest.seen >= day) {
                return null;
            }
            bases.remove(oldest.pos.m_121878_());
        }
        // The new record is centered on the query position and counts as seen on this day.
        best = new Base(base, day);
        bases.put(best.pos.m_121878_(), best);
        m_77762_();
        return best;
    }

    public void addHole(BlockPos base, BlockPos pos, BlockState state, long day) {
        Base b = base(base, day, true);
        if (b == null) {
            return;
        }
        // Removing any hole at the same position first keeps each position listed once. Then the
        // oldest holes are dropped from the front until there is room.
        b.holes.removeIf(h -> h.pos.equals(pos) || day - h.day > HOLE_DAYS);
        while (b.holes.size() >= MAX_HOLES) {
            b.holes.remove(0);
        }
        b.holes.add(new Hole(pos.m_7949_(), state, day));
        // max keeps a call with an older day from rolling seen back.
        b.seen = Math.max(b.seen, day);
        m_77762_();
    }

    public List<Hole> holesOf(BlockPos base, long day) {
        List<Hole> out = new ArrayList<>();
        Base b = base(base, day, false);
        if (b != null) {
            for (Hole h : b.holes) {
                // Returns a new list of the holes still within HOLE_DAYS; stale ones are left in
                // place for prune.
                if (day - h.day <= HOLE_DAYS) {
                    out.add(h);
                }
            }
        }
        return out;
    }

    /**
     * Searches every base, since the caller gives only the block position.
     */
    public void removeHole(BlockPos pos) {
        for (Base b : bases.values()) {
            if (b.holes.removeIf(h -> h.pos.equals(pos))) {
                m_77762_();
            }
        }
    }

    /** Marks bases whose home still exists as seen, drops stale holes and forgets bases unseen for GONE_DAYS. */
    public void prune(ServerLevel level, long day) {
        List<BlockPos> known = NestManager.data(level).homes.bases();
        Iterator<Base> it = bases.values().iterator();
        while (it.hasNext()) {
            Base b = it.next();
            for (BlockPos k : known) {
                if (HomeRegistry.horizontalSq(k.m_123341_() + 0.5, k.m_123343_() + 0.5, b.pos) <= SAME_BASE * SAME_BASE) {
                    b.seen = Math.max(b.seen, day);
                    break;
                }
            }
            // Holes dated after the given day are dropped as well as stale ones.
            if (b.holes.removeIf(h -> day - h.day > HOLE_DAYS || h.day > day)) {
                m_77762_();
            }
            // Example: on day 40 a base last seen on day 9 is removed (31 > 30), while one seen on
            // day 10 is kept.
            if (day - b.seen > GONE_DAYS) {
                it.remove();
                m_77762_();
            }
        }
    }

    public int holes() {
        int n = 0;
        for (Base b : bases.values()) {
            n += b.holes.size();
        }
        return n;
    }

    public void clear() {
        bases.clear();
        m_77762_();
    }

    private static DefenceData load(CompoundTag tag) {
        DefenceData data = new DefenceData();
        // Type 10 selects compound entries. Bases beyond MAX_BASES and holes beyond MAX_HOLES are
        // skipped, and missing day fields read as -1.
        ListTag list = tag.m_128437_("Bases", 10);
        for (int i = 0; i < list.size() && data.bases.size() < MAX_BASES; i++) {
            CompoundTag e = list.m_128728_(i);
            Base b = new Base(BlockPos.m_122022_(e.m_128454_("Pos")), e.m_128454_("Seen"));
            b.patchDay = e.m_128441_("PatchDay") ? e.m_128454_("PatchDay") : -1L;
            b.patched = e.m_128451_("Patched");
            b.fletchDay = e.m_128441_("FletchDay") ? e.m_128454_("FletchDay") : -1L;
            b.toolDay = e.m_128441_("ToolDay") ? e.m_128454_("ToolDay") : -1L;
            b.armorDay = e.m_128441_("ArmorDay") ? e.m_128454_("ArmorDay") : -1L;
            b.dog = e.m_128403_("Dog") ? e.m_128342_("Dog") : null;
            b.dogDay = e.m_128441_("DogDay") ? e.m_128454_("DogDay") : -1L;
            ListTag holes = e.m_128437_("Holes", 10);
            for (int j = 0; j < holes.size() && b.holes.size() < MAX_HOLES; j++) {
                CompoundTag h = holes.m_128728_(j);
                // The block state is rebuilt through a lookup into the built-in block registry.
                BlockState state = NbtUtils.m_247651_(
                        BuiltInRegistries.f_256975_.m_255303_(), h.m_128469_("S"));
                b.holes.add(new Hole(BlockPos.m_122022_(h.m_128454_("P")), state, h.m_128454_("D")));
            }
            // The key is recomputed from the position, so two saved entries with the same center
            // leave only the later one.
            data.bases.put(b.pos.m_121878_(), b);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Every day field is written even when it is -1, while Dog is written only when it is set,
        // matching the presence checks in load.
        ListTag list = new ListTag();
        for (Base b : bases.values()) {
            CompoundTag e = new CompoundTag();
            e.m_128356_("Pos", b.pos.m_121878_());
            e.m_128356_("Seen", b.seen);
            e.m_128356_("PatchDay", b.patchDay);
            e.m_128405_("Patched", b.patched);
            e.m_128356_("FletchDay", b.fletchDay);
            e.m_128356_("ToolDay", b.toolDay);
            e.m_128356_("ArmorDay", b.armorDay);
            if (b.dog != null) {
                e.m_128362_("Dog", b.dog);
            }
            e.m_128356_("DogDay", b.dogDay);
            ListTag holes = new ListTag();
            for (Hole h : b.holes) {
                CompoundTag hc = new CompoundTag();
                hc.m_128356_("P", h.pos.m_121878_());
                hc.m_128365_("S", NbtUtils.m_129202_(h.state));
                hc.m_128356_("D", h.day);
                holes.add(hc);
            }
            e.m_128365_("Holes", holes);
            list.add(e);
        }
        tag.m_128365_("Bases", list);
        return tag;
    }
}
