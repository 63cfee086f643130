package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.raid.RaidPlanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Freed villagers on their way to a player's base or a players' village.
 * They are kept as saved records and placed near their destination once
 * they are due and a fitting spot is found.
 */
public final class Settlers {

    /**
     * Saved as "village" or "base"; anything else reads back as BASE.
     */
    public enum Kind { VILLAGE, BASE }

    /** Where a settler is headed: a player's base or a village bell. */
    public record Target(Kind kind, long pos) {
    }

    /** Most settlers kept on record at once. */
    public static final int MAX = 32;

    /**
     * Distance in blocks; treated as a player-set boundary, not used in this class.
     */
    public static final double REACHED = 12.0;

    /**
     * Range of the appear distance; RADII runs from APPEAR_MIN to APPEAR_MAX in steps of 2.
     */
    public static final int APPEAR_MIN = 16;

    public static final int APPEAR_MAX = 24;

    /** He appears no closer than this to a player. */
    public static final double CLEAR_OF_PLAYER = 12.0;

    /**
     * Distance in blocks for the final stretch; not used in this class.
     */
    public static final double LAST_LEG = 32.0;

    /** The freer is told of the arrival when within this distance. */
    public static final double TOLD = 64.0;

    /** Ticks between looks for due settlers. */
    public static final int ARRIVE_EVERY = 100;

    /** Most settlers tried per look. */
    public static final int ARRIVE_PER_LOOK = 4;

    /**
     * Tried nearest first, each with every turn before moving out.
     */
    private static final int[] RADII = {16, 18, 20, 22, 24};

    /**
     * Degrees off the direction he comes from, alternating sides and moving away from straight on.
     */
    private static final int[] TURNS = {0, 20, -20, 40, -40, 60, -60, 80, -80};

    /** Misses after which the search also tries the wide rings. */
    public static final int WIDEN_AFTER = 3;

    /** Misses after which a settler is given up. */
    public static final int MISSES_MAX = 240;

    /** The farthest wide ring, used for finding houses to keep out of. */
    public static final int WIDE_MAX = 48;

    /**
     * The wide rings also reach inside the first ones (4 to 12) and past them out to WIDE_MAX.
     */
    private static final int[] WIDE_RADII = {4, 8, 12, 28, 32, 40, 48};

    /**
     * Covers the full circle in 30 degree steps, ending behind the destination at 180.
     */
    private static final int[] WIDE_TURNS = {0, 30, -30, 60, -60, 90, -90, 120, -120, 150, -150, 180};

    /** Counters for tests. */
    public static int testSettled;
    public static int testPapered;
    public static int testArrived;
    public static int testGaveUp;

    private Settlers() {
    }

    /**
     * Where a freed villager should go: the nearest base of the player who
     * freed him within the settle range, or else the nearest village bell
     * within range that has owned houses. Null outside the overworld or when
     * nothing is in range.
     */
    @Nullable
    public static Target target(ServerLevel level, @Nullable UUID by, BlockPos from) {
        // Only the overworld; other dimensions never get a target.
        if (level.m_46472_() != Level.f_46428_) return null;
        NestWorldData data = NestManager.data(level);
        double range = SZConfig.villagesSettleRange();
        // Squared, to compare with horizontalSq without roots; a base at exactly the range still
        // counts.
        double best = range * range;
        BlockPos base = null;
        if (by != null) {
            for (BlockPos b : data.homes.basesOf(by)) {
                double d = HomeRegistry.horizontalSq(from.m_123341_() + 0.5, from.m_123343_() + 0.5, b);
                if (d <= best) {
                    best = d;
                    base = b;
                }
            }
        }
        // A base of the freer always wins over any village, however near.
        if (base != null) return new Target(Kind.BASE, base.m_121878_());
        best = range * range;
        // 0 marks no village found, so a bell whose packed position is 0 cannot be chosen.
        long bell = 0;
        for (VillageRegistry.Village v : data.villages.villages) {
            BlockPos at = v.bellPos();
            double d = HomeRegistry.horizontalSq(from.m_123341_() + 0.5, from.m_123343_() + 0.5, at);
            // A bell with no house owners is skipped.
            if (d <= best && !data.homes.ownersOf(at).isEmpty()) {
                best = d;
                bell = v.bell;
            }
        }
        return bell != 0 ? new Target(Kind.VILLAGE, bell) : null;
    }

    /**
     * Make a villager forget his home, job site and meeting points. When he
     * has arrived, count him, tell the freer of an arrival at his base if he
     * is near, and log it.
     */
    static void settle(ServerLevel level, Villager v, Kind kind, @Nullable UUID player, boolean arrived) {
        forget(level, v, MemoryModuleType.f_26359_);
        forget(level, v, MemoryModuleType.f_26360_);
        forget(level, v, MemoryModuleType.f_26361_);
        forget(level, v, MemoryModuleType.f_26362_);
        if (!arrived) return;
        testSettled++;
        ServerPlayer freer = player != null ? level.m_7654_().m_6846_().m_11259_(player) : null;
        if (kind == Kind.BASE && freer != null && NestManager.isRealPlayer(freer)
                && freer.m_9236_() == level && freer.m_20270_(v) <= TOLD) {
            freer.m_5661_(Component.m_237115_("zenrovel.settle.arrived"), false);
        }
        ZenroVel.LOGGER.info("A freed villager settled at {} ({})",
                VillageRaids.pos(v.m_20183_()), kind == Kind.BASE ? "a player's base" : "a players' village");
    }

    /**
     * Drop a remembered position. The point it names is released only when
     * its chunk is loaded.
     */
    private static void forget(ServerLevel level, Villager v, MemoryModuleType<GlobalPos> memory) {
        GlobalPos at = v.m_6274_().m_21952_(memory).orElse(null);
        if (at == null) return;
        ServerLevel there = level.m_7654_().m_129880_(at.m_122640_());
        // The point is released only when its chunk is loaded; the memory is always erased.
        if (there != null && NestAccess.loaded(there, at.m_122646_())) v.m_35428_(memory);
        v.m_6274_().m_21936_(memory);
    }

    /**
     * Put a freed villager on record to appear near the target later, after
     * a delay that grows with the distance.
     *
     * @return false when the record is full.
     */
    static boolean toPaper(ServerLevel level, CompoundTag saved, Target to, BlockPos from,
            @Nullable UUID player) {
        NestWorldData data = NestManager.data(level);
        if (data.settlers.size() >= MAX) return false;
        // Works on a copy so the caller's tag is left as it was.
        CompoundTag nbt = saved.m_6426_();
        Captives.unmark(nbt);
        // Drop the leash and the bed he slept in.
        nbt.m_128473_("Leash");
        nbt.m_128473_("SleepingX");
        nbt.m_128473_("SleepingY");
        nbt.m_128473_("SleepingZ");

        // Delay is 8 ticks per block, rounded up: 100 blocks away is due 800 ticks after now.
        double distance = Math.sqrt(from.m_123331_(BlockPos.m_122022_(to.pos())));
        data.settlers.add(new Record(nbt, level.m_46467_() + (long) Math.ceil(distance) * 8,
                to.pos(), from.m_121878_(), player, to.kind(), 0));
        data.m_77762_();
        testPapered++;
        return true;
    }

    /**
     * Place settlers whose time has come near their destination, a few per
     * look, where its entities are loaded.
     */
    public static void arrivals(ServerLevel level, long t) {
        // Offset 71 spreads this look off other work that runs on round multiples of 100.
        if (t % ARRIVE_EVERY != 71 || level.m_46472_() != Level.f_46428_) return;
        NestWorldData data = NestManager.data(level);
        if (data.settlers.isEmpty()) return;
        int tried = 0;
        boolean changed = false;
        // Missed records are added back after the walk, at the end of the list.
        List<Record> missed = new ArrayList<>(0);
        Iterator<Record> it = data.settlers.iterator();
        while (it.hasNext() && tried < ARRIVE_PER_LOOK) {
            Record r = it.next();
            // Not due yet; he keeps his place and does not count toward the per-look limit.
            if (r.at() > t) continue;
            UUID uuid = r.uuid();
            if (uuid != null && level.m_8791_(uuid) != null) { // already in the world
                it.remove();
                changed = true;
                continue;
            }
            BlockPos base = BlockPos.m_122022_(r.base());
            // Left in place, uncounted, until entities load around the destination.
            if (!NestAccess.entitiesHere(level, base)) continue; // entities not loaded there
            EntityType<?> type = EntityType.m_20637_(r.nbt()).orElse(null);
            // An unknown type can never be placed, so the record is dropped.
            if (type == null) {
                it.remove();
                changed = true;
                continue;
            }
            tried++;
            BlockPos spot = spot(level, r, type);
            Entity entity = spot != null ? EntityType.m_20642_(r.nbt(), level).orElse(null) : null;
            boolean out = false;
            if (entity instanceof Mob mob) {
                mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        level.f_46441_.m_188501_() * 360f, 0);
                out = level.m_7967_(mob);
            }
            // Removed whatever the outcome; a miss is put back later with its count raised.
            it.remove();
            changed = true;
            if (!out) {
                // With MISSES_MAX 240 and a look every 100 ticks, he is given up after about 24000
                // ticks of misses once due.
                if (r.misses() + 1 < MISSES_MAX) missed.add(r.missed());
                else {
                    testGaveUp++;
                    ZenroVel.LOGGER.info("A freed villager found no place near {} and went his own way",
                            VillageRaids.pos(base));
                }
                continue;
            }
            Mob mob1 = (Mob) entity;
            testArrived++;
            if (mob1 instanceof Villager v) Freed.settleWay(level, v, new Target(r.kind(), r.base()), r.player());
            ZenroVel.LOGGER.info("A freed villager came on his way to {} out at {}",
                    VillageRaids.pos(base), VillageRaids.pos(spot));
        }
        // Put back after the walk so the iterator is not disturbed and others get a turn first.
        data.settlers.addAll(missed);
        if (changed) data.m_77762_();
    }

    /**
     * A spot on a ring around the destination, on the side he comes from,
     * outside the houses of players he is not welcome with. After enough
     * misses the wide rings are tried as well.
     */
    @Nullable
    static BlockPos spot(ServerLevel level, Record r, EntityType<?> type) {
        BlockPos base = BlockPos.m_122022_(r.base());
        BlockPos from = BlockPos.m_122022_(r.from());
        NestWorldData data = NestManager.data(level);
        boolean wide = r.misses() >= WIDEN_AFTER;
        List<RaidPlanner.House> houses = new ArrayList<>();
        // Houses within the ring distance plus 96 blocks of the destination, so houses that reach
        // a ring spot are included.
        data.homes.housesNear(base, (wide ? WIDE_MAX : APPEAR_MAX) + 96.0, houses);
        Set<UUID> welcome = new HashSet<>();
        if (r.player() != null) welcome.add(r.player());
        if (r.kind() == Kind.VILLAGE) {
            // In a village, the owners of its houses are welcome.
            welcome.addAll(data.homes.ownersOf(base));
        } else {
            for (RaidPlanner.House h : houses) {
                // For a base, owners of any house covering the destination are welcome.
                if (inAHouse(h, base)) welcome.add(h.owner());
            }
        }
        houses.removeIf(h -> welcome.contains(h.owner()));
        double dx = from.m_123341_() - base.m_123341_();
        double dz = from.m_123343_() - base.m_123343_();
        // A start within one block of the destination has no side, so angle 0 is used.
        double side = dx * dx + dz * dz < 1.0 ? 0 : Math.atan2(dz, dx);

        BlockPos fit = ring(level, base, side, RADII, TURNS, houses, type);
        // Nothing on the first rings: after enough misses, try the wide ones.
        return fit == null && wide ? ring(level, base, side, WIDE_RADII, WIDE_TURNS, houses, type) : fit;
    }

    /**
     * The first fitting spot on the rings that is outside the given houses
     * and clear of players.
     */
    @Nullable
    private static BlockPos ring(ServerLevel level, BlockPos base, double side, int[] radii, int[] turns,
            List<RaidPlanner.House> houses, EntityType<?> type) {
        for (int radius : radii) {
            for (int turn : turns) {
                double a = side + Math.toRadians(turn);
                int x = base.m_123341_() + (int) Math.round(Math.cos(a) * radius);
                int z = base.m_123343_() + (int) Math.round(Math.sin(a) * radius);
                BlockPos fit = column(level, base, x, z, type);
                if (fit == null || inAHouse(houses, fit)
                        || NestManager.playerWithin(level, Vec3.m_82539_(fit), CLEAR_OF_PLAYER, true)) continue;
                return fit;
            }
        }
        return null;
    }

    /**
     * The first fitting height in a column, tried near the base's own height
     * and then on the surface; null when the chunk is not loaded.
     */
    @Nullable
    private static BlockPos column(ServerLevel level, BlockPos base, int x, int z, EntityType<?> type) {
        LevelChunk chunk = NestAccess.chunk(level, new BlockPos(x, base.m_123342_(), z));
        if (chunk == null) return null;
        // One above the topmost blocking non-leaf block, so the surface itself is tried last.
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        // Order: base height, then one up, one down, two up, two down.
        for (int y : new int[] {base.m_123342_(), base.m_123342_() + 1, base.m_123342_() - 1,
                base.m_123342_() + 2, base.m_123342_() - 2, top}) {
            BlockPos p = new BlockPos(x, y, z);
            if (fits(level, p, type)) return p;
        }
        return null;
    }

    private static boolean fits(ServerLevel level, BlockPos p, EntityType<?> type) {
        BlockState below = NestAccess.state(level, p.m_7495_());
        // Needs a floor with a sturdy top face and a ticking chunk.
        if (below == null || !below.m_60783_(level, p.m_7495_(), Direction.UP)
                || !NestAccess.entityTicking(level, p)) {
            return false;
        }
        AABB box = type.m_20680_().m_20393_(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5));
        // No collision and no liquid in his box at that spot.
        return level.m_45772_(box) && !level.m_46855_(box);
    }

    private static boolean inAHouse(List<RaidPlanner.House> houses, BlockPos p) {
        for (RaidPlanner.House h : houses) {
            if (inAHouse(h, p)) return true;
        }
        return false;
    }

    private static boolean inAHouse(RaidPlanner.House h, BlockPos p) {
        return HomeRegistry.horizontalSq(p.m_123341_() + 0.5, p.m_123343_() + 0.5, h.pos())
                <= (double) h.extent() * h.extent();
    }

    public static void load(ListTag list, List<Record> into) {
        // Stops at MAX, so extra saved records are dropped on load.
        for (int i = 0; i < list.size() && into.size() < MAX; i++) {
            Record r = Record.load(list.m_128728_(i));
            if (r != null) into.add(r);
        }
    }

    public static ListTag save(List<Record> records) {
        ListTag list = new ListTag();
        for (Record r : records) list.add(r.save());
        return list;
    }

    /** Drops all settlers and resets the counters. */
    public static void clear(ServerLevel level) {
        NestManager.data(level).settlers.clear();
        testSettled = 0;
        testPapered = 0;
        testArrived = 0;
        testGaveUp = 0;
    }

    /**
     * A settler on record: his saved entity, when he is due, where he goes
     * and comes from, who freed him, and how often placing him failed.
     */
    public record Record(CompoundTag nbt, long at, long base, long from,
            @Nullable UUID player, Kind kind, int misses) {

        @Nullable
        public UUID uuid() {
            return nbt.m_128403_("UUID") ? nbt.m_128342_("UUID") : null;
        }

        Record missed() {
            return new Record(nbt, at, base, from, player, kind, misses + 1);
        }

        @Nullable
        static Record load(CompoundTag tag) {
            // Type 10 is a compound tag; records without one are skipped.
            if (!tag.m_128425_("Nbt", 10)) return null;
            return new Record(tag.m_128469_("Nbt").m_6426_(), tag.m_128454_("At"), tag.m_128454_("Base"),
                    tag.m_128454_("From"),
                    tag.m_128403_("Player") ? tag.m_128342_("Player") : null,
                    "village".equals(tag.m_128461_("Kind")) ? Kind.VILLAGE : Kind.BASE,
                    tag.m_128451_("Misses"));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("Nbt", nbt.m_6426_());
            tag.m_128356_("At", at);
            tag.m_128356_("Base", base);
            tag.m_128356_("From", from);
            if (player != null) tag.m_128362_("Player", player);
            tag.m_128359_("Kind", kind == Kind.VILLAGE ? "village" : "base");
            // Misses of 0 are left out and read back as 0.
            if (misses > 0) tag.m_128405_("Misses", misses);
            return tag;
        }
    }
}
