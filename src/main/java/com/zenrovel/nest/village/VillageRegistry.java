package com.zenrovel.nest.village;

import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.VillageMaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * What the world knows of villages, maintained lazily from the villagers players stand near,
 * with no uncapped scans. Capped at {@link #MAX} and pruned after {@link #FORGET_DAYS}.
 */
public final class VillageRegistry {

    public static final int MAX = 32;
    public static final int FORGET_DAYS = 30;
    public static final int MIN_ADULTS = 3;

    /** Villagers sampled per census pass. */
    public static final int LOOKED = 64;
    /** Iron golems counted per village. */
    public static final int MAX_GOLEMS = 16;
    /** Horizontal census range around a player, and its vertical half-extent. */
    public static final double RANGE = 64;
    public static final double HEIGHT = 32;
    /** Clamp for a village's radius. */
    public static final int MIN_RADIUS = 8;
    public static final int MAX_RADIUS = 64;

    public final List<Village> villages = new ArrayList<>();
    public int mapSeq;

    public static final String KEY = "Villages";

    public static final class Village {
        private static final Set<String> KEYS = Set.of(
                "Bell", "Seen", "Adults", "Takeable", "Golems",
                "Radius", "RaidedDay", "By", "ProtectedUntil", "Returning", "Map");
        public final long bell;
        public long seen;
        public int adults;
        public int takeable;
        public int golems;
        /** Horizontal radius of the village around its bell. */
        public int radius = MIN_RADIUS;
        /** Day of the last raid, or -1. */
        public long raidedDay = -1;
        /** Nonzero keeps the village from being pruned. */
        public int by;
        /** Time until which the village is protected, or -1. */
        public long protectedUntil = -1;
        public final List<Returning> returning = new ArrayList<>();

        /** Last recorded map of the village, if any. */
        @Nullable public BaseMap map;
        public long mapAt = Long.MIN_VALUE;

        private CompoundTag unknown = new CompoundTag();

        public Village(long bell) { this.bell = bell; }

        public BlockPos bellPos() {
            return BlockPos.m_122022_(bell);
        }

        static Village load(CompoundTag tag) {
            Village v = new Village(tag.m_128454_("Bell"));
            v.seen = tag.m_128454_("Seen");
            v.adults = tag.m_128451_("Adults");
            v.takeable = tag.m_128451_("Takeable");
            v.golems = tag.m_128451_("Golems");
            // Radius is clamped to MIN_RADIUS..MAX_RADIUS on load, and defaults to MIN_RADIUS when
            // absent.
            v.radius = tag.m_128441_("Radius") ? Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, tag.m_128451_("Radius"))) : MIN_RADIUS;
            // -1 stands for "never raided" or "unprotected"; save always writes these, so -1
            // round-trips.
            v.raidedDay = tag.m_128441_("RaidedDay") ? tag.m_128454_("RaidedDay") : -1;
            v.by = tag.m_128451_("By");
            v.protectedUntil = tag.m_128441_("ProtectedUntil") ? tag.m_128454_("ProtectedUntil") : -1;
            for (Tag e : tag.m_128437_("Returning", 10)) {
                CompoundTag t = (CompoundTag) e;
                // Returning entries without entity data are dropped; a missing At reads as 0.
                if (t.m_128425_("Nbt", 10)) {
                    v.returning.add(new Returning(t.m_128469_("Nbt").m_6426_(), t.m_128454_("At")));
                }
            }
            if (tag.m_128425_("Map", 10)) v.map = BaseMap.load(tag.m_128469_("Map"));
            // Keys not in KEYS are kept so save writes them back unchanged.
            v.unknown = NestNbt.unknown(tag, KEYS);
            return v;
        }

        CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Bell", bell);
            tag.m_128356_("Seen", seen);
            tag.m_128405_("Adults", adults);
            tag.m_128405_("Takeable", takeable);
            tag.m_128405_("Golems", golems);
            tag.m_128405_("Radius", radius);
            tag.m_128356_("RaidedDay", raidedDay);
            tag.m_128405_("By", by);
            tag.m_128356_("ProtectedUntil", protectedUntil);
            if (!returning.isEmpty()) {
                ListTag list = new ListTag();
                for (Returning r : returning) {
                    CompoundTag t = new CompoundTag();
                    t.m_128365_("Nbt", r.nbt().m_6426_());
                    t.m_128356_("At", r.at());
                    list.add(t);
                }
                tag.m_128365_("Returning", list);
            }
            if (map != null) tag.m_128365_("Map", map.save());
            return tag;
        }
    }

    /** Saved entity data returning to a village, with its time. */
    public record Returning(CompoundTag nbt, long at) {
        @Nullable public UUID uuid() {
            return nbt.m_128403_("UUID") ? nbt.m_128342_("UUID") : null;
        }
    }

    public static VillageRegistry of(ServerLevel level) {
        return NestManager.data(level).villages;
    }

    @Nullable
    public Village byBell(long bell) {
        for (Village v : villages) {
            if (v.bell == bell) return v;
        }
        return null;
    }

    public static VillageRegistry load(ListTag list) {
        VillageRegistry r = new VillageRegistry();
        for (Tag e : list) {
            CompoundTag tag = (CompoundTag) e;
            // Entries without a long Bell are skipped, as are duplicates of a bell already loaded
            // and any past MAX; the first one wins.
            if (!tag.m_128425_("Bell", 4)) continue;
            if (r.villages.size() >= MAX || r.byBell(tag.m_128454_("Bell")) != null) continue;
            r.villages.add(Village.load(tag));
        }
        return r;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (Village v : villages) list.add(v.save());
        return list;
    }

    /** Forgets villages unseen for over {@link #FORGET_DAYS} days, unless claimed or awaiting returns. */
    public boolean prune(long day) {
        // Only unclaimed villages (by == 0) with nothing returning are forgotten; with FORGET_DAYS
        // 30, a village seen on day 10 goes on day 41.
        return villages.removeIf(v -> v.by == 0 && day - v.seen > FORGET_DAYS && v.returning.isEmpty());
    }

    /** The village at a bell, created if unknown. New records stop at {@link #MAX}; existing ones
     *  are free. Null for bell 0 or when no record can be made. */
    @Nullable
    public Village returnTo(long bell, long day) {
        if (bell == 0) return null;
        Village v = byBell(bell);
        // At MAX a new bell yields null, while a known bell is still returned.
        if (v == null && villages.size() < MAX) {
            v = new Village(bell);
            v.seen = day;
            villages.add(v);
        }
        return v;
    }

    /** The nearest known village to a point, as its bell position, or 0. */
    public long nearest(BlockPos pos) {
        // 0 is returned when no villages are known, the same value returnTo treats as "no bell".
        long best = 0;
        double bestSq = Double.MAX_VALUE;
        for (Village v : villages) {
            double sq = HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, v.bellPos());
            if (sq < bestSq) {
                bestSq = sq;
                best = v.bell;
            }
        }
        return best;
    }

    /**
     * Refresh the villages near a player. Only territory claims from villagers the player is
     * actually standing near, themselves capped, each checked for a real bell. Returns the number
     * of villages updated.
     */
    public static int census(ServerLevel level, ServerPlayer player, long day) {
        return census(level, player, day, RANGE);
    }

    public static int census(ServerLevel level, ServerPlayer player, long day, double range) {
        // The census only runs in the overworld; other dimensions report 0 updates.
        if (level.m_46472_() != Level.f_46428_) return 0;
        AABB box = new AABB(
                player.m_20185_() - range, player.m_20186_() - HEIGHT, player.m_20189_() - range,
                player.m_20185_() + range, player.m_20186_() + HEIGHT, player.m_20189_() + range);
        List<Villager> seen = level.m_6443_(Villager.class, box,
                v -> v.m_6084_() && !Captives.isCaptive(v));

        Map<Long, List<Villager>> groups = new HashMap<>();
        int looked = 0;
        for (Villager v : seen) {
            // Only the first LOOKED villagers found are grouped, which bounds the work per pass.
            if (looked++ >= LOOKED) break;
            Optional<GlobalPos> meet = v.m_6274_().m_21952_(MemoryModuleType.f_26362_);
            // Villagers whose meeting point is in another dimension or unset are ignored.
            if (meet.isEmpty() || meet.get().m_122640_() != Level.f_46428_) continue;
            groups.computeIfAbsent(meet.get().m_122646_().m_121878_(), k -> new ArrayList<>()).add(v);
        }

        VillageRegistry r = of(level);
        int changed = 0;
        for (Map.Entry<Long, List<Villager>> e : groups.entrySet()) {
            BlockPos bell = BlockPos.m_122022_(e.getKey());
            BlockState state = NestAccess.state(level, bell);
            // A meeting point counts only while a bell block is actually there.
            if (state == null || !(state.m_60734_() instanceof BellBlock)) continue;

            int adults = 0;
            int eligible = 0;
            // Radius starts at MIN_RADIUS and grows to the farthest adult; for an adult 20.3
            // blocks out, ceil gives 21, clamped to 8..64.
            double far = MIN_RADIUS;
            for (Villager v : e.getValue()) {
                if (!v.m_6162_()) {
                    adults++;
                    eligible += VillageRules.takeablePerson(v) ? 1 : 0;
                    far = Math.max(far, Math.sqrt(HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), bell)));
                }
            }
            // Groups under MIN_ADULTS adults are not recorded and do not refresh an existing
            // record.
            if (adults < MIN_ADULTS) continue;
            Village v = r.byBell(e.getKey());
            if (v == null) {
                // New villages stop at MAX; known ones still update.
                if (r.villages.size() >= MAX) continue;
                v = new Village(e.getKey());
                r.villages.add(v);
            }
            // The three counts are packed into one number to detect a change; it relies on
            // takeable and golems staying under 100, and golems does since it is capped at 16.
            int was = v.adults * 10000 + v.takeable * 100 + v.golems;
            v.seen = day;
            v.adults = adults;
            v.takeable = VillageRules.takeableCount(adults, eligible);
            v.radius = (int) Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, Math.ceil(far)));
            List<IronGolem> golems = golemList(level, bell, v.radius);
            v.golems = golems.size();
            changed++;
            if (was != v.adults * 10000 + v.takeable * 100 + v.golems) VillageMaps.counted(level, v);
            VillageMaps.seen(level, v, e.getValue(), golems, day, level.m_46467_());
        }
        // Pruning runs on each census, and the data is marked dirty if anything was updated or
        // removed.
        boolean pruned = r.prune(day);
        if (changed > 0 || pruned) {
            NestManager.data(level).m_77762_();
        }
        return changed;
    }

    /** Number of live iron golems near a bell, capped at {@link #MAX_GOLEMS}. */
    public static int golems(ServerLevel level, BlockPos bell, int radius) {
        return golemList(level, bell, radius).size();
    }

    /** Live iron golems near a bell, capped at {@link #MAX_GOLEMS}. */
    public static List<IronGolem> golemList(ServerLevel level, BlockPos bell, int radius) {
        List<IronGolem> found = level.m_6443_(IronGolem.class,
                new AABB(bell).m_82377_(radius, HEIGHT, radius), LivingEntity::m_6084_);
        // Only the first MAX_GOLEMS are returned, so counts over 16 read as 16.
        return found.size() > MAX_GOLEMS ? found.subList(0, MAX_GOLEMS) : found;
    }

    /** Test hook: seed a village by hand, so registry behavior can be driven without villagers. */
    public static Village testPut(ServerLevel level, BlockPos bell, int adults, int takeable, int golems, int radius) {
        VillageRegistry r = of(level);
        Village v = r.byBell(bell.m_121878_());
        if (v == null) {
            v = new Village(bell.m_121878_());
            r.villages.add(v);
        }
        v.seen = ModDays.day(level);
        v.adults = adults;
        v.takeable = takeable;
        v.golems = golems;
        v.radius = radius;
        NestManager.data(level).m_77762_();
        return v;
    }

    /** Test hook: forget all known villages. */
    public static void testClear(ServerLevel level) {
        of(level).villages.clear();
    }
}
