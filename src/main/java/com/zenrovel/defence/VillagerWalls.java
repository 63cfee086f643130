package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.merc.Sappers;
import com.zenrovel.merc.WayHome;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.village.Captives;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches the villagers around guarded player bases: keeps their pathfinding off fire,
 * drops walks that leave the base's ground or cross unsafe footing, lets panicking
 * villagers flee to another spot inside the base, and walks them home to bed.
 * Watches are session state; the malus is restored when a villager stops being watched.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class VillagerWalls {

    private VillagerWalls() {
    }

    public static final int MAX_WATCH = 48;
    /** Ticks between sweeps; each sweep learns one home player's base. */
    public static final int SWEEP_EVERY = 100;
    /** Ticks between staggered looks at a villager's walk. */
    public static final int LOOK_EVERY = 5;
    public static final int MAX_NODES = 64;
    /** Random cells tried when a villager flees. */
    public static final int FLEE_TRIES = 12;
    /** Sweeps a villager may miss before it is forgotten. */
    public static final int MISSED = 2;
    /** Most beds handed to BaseInside per sweep. */
    public static final int MAX_BEDS = 64;
    public static final long FORGET = 6000L;
    public static final long FOE_EVERY = 20L;
    public static final double MORE_RANGE = 16.0;
    public static final double UP = 24.0;
    /** Radius searched for foes. */
    public static final double FOE_NEAR = 16.0;
    /** How near a job site or meeting point a walk counts as work. */
    public static final double WORK_NEAR = 8.0;
    public static final double OWN_NEAR = 2.0;
    /** Farthest a fleeing villager goes from where it stands. */
    public static final double FLEE_NEAR = 16.0;
    public static final double FLEE_FARTHER = 4.0;
    public static final double SHORT_OF = 1.75;
    public static final float PANIC_SPEED = 0.75f;
    /** Speed of the walk home to bed. */
    public static final float HOME_SPEED = 0.5f;

    private static final class Watch {
        final ResourceKey<Level> dim;
        BlockPos base;
        /** Progress of the walk home. */
        final WayHome.State way = new WayHome.State();
        /** Sweep count that last saw it. */
        int sweep;
        long seenAt;
        int malus;
        boolean ownWalk;
        @Nullable WalkTarget lastTarget;
        @Nullable Path lastPath;
        /**
         * Starts far in the past so the first foe check runs at once.
         */
        long foeAt = Long.MIN_VALUE / 4;
        boolean foe;
        int dropped;
        int kept;

        Watch(ResourceKey<Level> dim, BlockPos base) {
            this.dim = dim;
            // The base is stored as an immutable copy so a mutable position passed in cannot
            // change it later.
            this.base = base.m_7949_();
        }
    }

    /**
     * Keyed by villager UUID and capped at MAX_WATCH; villagers found beyond the cap are not
     * watched.
     */
    private static final Map<UUID, Watch> WATCH = new LinkedHashMap<>();
    private static final Long2IntOpenHashMap SWEEPS = new Long2IntOpenHashMap();
    private static final Long2IntOpenHashMap RETURNED = new Long2IntOpenHashMap();
    private static final Map<ResourceKey<Level>, Integer> ROBIN = new HashMap<>();

    /** Test counters: walks dropped, and flights started instead. */
    public static int testDropped;
    public static int testFled;
    /** Walk targets off the base's ground kept for work. */
    public static int testKept;
    /** Walks home completed. */
    public static int testHomes;
    /** Why the last walk was dropped. */
    public static String testWhy = "";

    public static boolean on() {
        return SZConfig.defenceVillagersInside() || SZConfig.defenceVillagersSafeFooting();
    }

    public static void reset() {
        WATCH.clear();
        SWEEPS.clear();
        RETURNED.clear();
        ROBIN.clear();
        testDropped = testFled = testKept = testHomes = 0;
        testWhy = "";
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        reset();
    }

    /** For tests. */
    public static boolean watched(Villager v) {
        return WATCH.containsKey(v.m_20148_());
    }

    /** For tests: villagers whose guarded bases are this one, across dimensions. */
    public static int watchedAt(BlockPos base) {
        int n = 0;
        for (Watch w : WATCH.values()) {
            n += w.base.equals(base) ? 1 : 0;
        }
        return n;
    }

    /** For tests: walks home completed by villagers of this base. */
    public static int returned(BlockPos base) {
        return RETURNED.getOrDefault(base.m_121878_(), 0);
    }

    /** For tests. */
    public static int dropped(Villager v) {
        Watch w = WATCH.get(v.m_20148_());
        return w == null ? 0 : w.dropped;
    }

    /** For tests. */
    public static boolean ownWalk(Villager v) {
        Watch w = WATCH.get(v.m_20148_());
        return w != null && w.ownWalk;
    }

    /** For tests: walk targets off the base's ground this villager kept for work. */
    public static int kept(Villager v) {
        Watch w = WATCH.get(v.m_20148_());
        return w == null ? 0 : w.kept;
    }

    /** Watches the villagers around this base and hands their beds to BaseInside. */
    public static void learn(ServerLevel level, BlockPos base) {
        if (!on()) {
            return;
        }
        long now = level.m_46467_();
        // Each call counts one more sweep for this base; watches store this count so missed sweeps
        // can be measured.
        int n = SWEEPS.merge(base.m_121878_(), 1, Integer::sum);
        double r = SZConfig.mercsGuardRange() + MORE_RANGE;
        List<Villager> found = level.m_6443_(Villager.class,
                new AABB(base).m_82377_(r, UP, r),
                v -> v.m_6084_() && !Captives.isCaptive(v)
                        && HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), base) <= r * r);
        for (Villager v : found) {
            Watch w = WATCH.get(v.m_20148_());
            if (w == null) {
                // At the cap new villagers are skipped, but those already watched keep being
                // updated.
                if (WATCH.size() >= MAX_WATCH) {
                    continue;
                }
                w = new Watch(level.m_46472_(), base);
                WATCH.put(v.m_20148_(), w);
            } else if (!w.base.equals(base)) {
                // A villager already watched for another base moves only when it is in the same
                // dimension and strictly nearer, horizontally, to this base; ties keep the old
                // base, so two overlapping bases do not trade it each sweep.
                if (w.dim != level.m_46472_()
                        || HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), base)
                                >= HomeRegistry.horizontalSq(v.m_20185_(), v.m_20189_(), w.base)) {
                    continue;
                }
                w.base = base.m_7949_();
            }
            w.sweep = n;
            w.seenAt = now;
            footing(v, w);
        }
        // Forget this base's villagers missed for too many sweeps; gather the beds of the rest.
        LongArrayList beds = new LongArrayList();
        var it = WATCH.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Watch w = e.getValue();
            if (w.dim != level.m_46472_() || !w.base.equals(base)) {
                continue;
            }
            Entity ent = level.m_8791_(e.getKey());
            // A villager counts as missed once it has gone MISSED sweeps of this base without
            // being found: with MISSED 2, last seen on sweep 5 and now on sweep 7 it is forgotten,
            // while on sweep 6 it is kept.
            if (n - w.sweep < MISSED && ent instanceof Villager v) {
                BlockPos bed = bed(level, v);
                // Beds are handed on only while loaded and within 64 blocks horizontally of the
                // base (4096 is 64 squared), and at most MAX_BEDS of them.
                if (bed != null && beds.size() < MAX_BEDS && NestAccess.loaded(level, bed)
                        && HomeRegistry.horizontalSq(bed.m_123341_() + 0.5, bed.m_123343_() + 0.5, base)
                                <= 4096.0) {
                    beds.add(bed.m_121878_());
                }
            } else {
                leave(ent, w);
                it.remove();
            }
        }
        if (SZConfig.defenceVillagersInside()) {
            BaseInside.want(level, base, beds);
        }
    }

    private static void sweep(ServerLevel level) {
        List<ServerPlayer> home = new ArrayList<>(2);
        for (ServerPlayer p : level.m_6907_()) {
            if (Defence.atHome(level, p)) {
                home.add(p);
            }
        }
        if (home.isEmpty()) {
            return;
        }
        // Round robin per dimension: each sweep moves to the next home player, so with three home
        // players each base is learned every third sweep, 300 ticks. The modulo is taken after
        // adding one, so the index stays valid when players leave and the list shrinks.
        int robin = (ROBIN.getOrDefault(level.m_46472_(), 0) + 1) % home.size();
        ROBIN.put(level.m_46472_(), robin);
        BlockPos base = Defence.baseOf(level, home.get(robin));
        if (base != null) {
            learn(level, base);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (!on()) {
            if (!WATCH.isEmpty()) {
                // With both options off, every watch in this level is released so the fire maluses
                // go back to their defaults.
                drain(level);
            }
            return;
        }
        long now = level.m_46467_();
        if (now % SWEEP_EVERY == 0) {
            sweep(level);
        }
        if (WATCH.isEmpty()) {
            return;
        }
        var it = WATCH.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Watch w = e.getValue();
            if (w.dim != level.m_46472_()) {
                continue;
            }
            Entity ent = level.m_8791_(e.getKey());
            if (ent instanceof Villager v
                    && v.m_6084_() && !Captives.isCaptive(v)
                    && now - w.seenAt <= FORGET && now >= w.seenAt) {
                step(level, v, w, now);
            } else {
                leave(ent, w);
                it.remove();
            }
        }
    }

    private static void drain(ServerLevel level) {
        var it = WATCH.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().dim == level.m_46472_()) {
                leave(level.m_8791_(e.getKey()), e.getValue());
                it.remove();
            }
        }
    }

    /** Runs each tick for a watched villager: footing, then staggered looks and walks home. */
    private static void step(ServerLevel level, Villager v, Watch w, long now) {
        footing(v, w);
        // Nothing is steered here, and the remembered target and path are cleared so the next look
        // treats the walk as new.
        if (v.m_5803_() || v.m_20159_() || v.m_21523_() || Defence.busy(v)) {
            // Sleeping, riding, leashed or busy with the defence - nothing to steer.
            w.way.reset();
            w.lastTarget = null;
            w.lastPath = null;
            return;
        }
        Brain<Villager> brain = v.m_6274_();
        WalkTarget wt = brain.m_21952_(MemoryModuleType.f_26370_).orElse(null);
        Path path = v.m_21573_().m_26570_();
        // A walk target or path that changed since the last look is read now; otherwise
        // looks are staggered by entity id.
        if (wt != w.lastTarget || path != w.lastPath
                || (v.f_19797_ + v.m_19879_()) % LOOK_EVERY == 0) {
            look(level, v, w, wt, path, now);
            // The walk target and path are read again after look, because look may have cleared
            // them or set a flight target; otherwise the next tick would see them as changed and
            // look again.
            w.lastTarget = brain.m_21952_(MemoryModuleType.f_26370_).orElse(null);
            w.lastPath = v.m_21573_().m_26570_();
        }
        // Walks home are checked once every 20 ticks per villager, staggered by entity id.
        if ((v.f_19797_ + v.m_19879_()) % 20 == 0) {
            home(level, v, w, now);
        }
    }

    private static void look(ServerLevel level, Villager v, Watch w, @Nullable WalkTarget wt,
            @Nullable Path path, long now) {
        if (wt != null) {
            BlockPos to = wt.m_26420_().m_6675_();
            boolean own = own(level, v, to);
            if (own != w.ownWalk) {
                w.ownWalk = own;
                footing(v, w);
                // When the walk becomes or stops being the villager's own, the footing changes; a
                // path already planned under the old maluses that stops more than SHORT_OF from
                // the target is stopped so the villager replans with the new footing.
                if (own && SZConfig.defenceVillagersSafeFooting() && path != null
                        && !path.m_77392_() && shortOf(path, to)) {
                    v.m_21573_().m_26573_();
                    return; // stopped so it replans with the new footing
                }
            }
        }
        if (wt == null && path == null) {
            return;
        }
        Predicate<BlockPos> ours =
                SZConfig.defenceVillagersInside() ? BaseInside.oursAt(level, w.base) : null;
        BlockPos at = v.m_20183_();
        boolean belongs = ours != null && belongs(level, v, ours);
        boolean work = false;
        if (belongs && wt != null) {
            BlockPos to = wt.m_26420_().m_6675_();
            if (!w.ownWalk && Sappers.nearHeat(level, to)) {
                testWhy = "a walk target by heat";
                drop(level, v, w, true);
                return;
            } else if (!ours.test(to)) {
                if (!work(level, v, w, to, now)) {
                    testWhy = "a walk target off the base's ground";
                    drop(level, v, w, true);
                    return;
                }
                work = true;
                w.kept++;
                testKept++;
            }
        }
        if (path != null && !path.m_77392_()) {
            if (SZConfig.defenceVillagersSafeFooting() && !safe(path, w.ownWalk)) {
                testWhy = "an unsafe path";
                // An unsafe path is dropped everywhere, but a flight inside the base is tried only
                // for villagers that belong to it.
                drop(level, v, w, belongs);
                return;
            }
            // The path off the ground check applies only to villagers standing on the base's
            // ground and not walking to work; leaves looks at most MAX_NODES nodes from the
            // current one.
            if (belongs && !work && ours.test(at) && leaves(path, ours)) {
                testWhy = "a path off the ground";
                drop(level, v, w, true);
            }
        }
    }

    /**
     * Walks to the villager's own bed or job site skip the general check but still refuse
     * lava, fire, harmful blocks, powder snow and drops of more than three blocks.
     */
    private static boolean safe(Path path, boolean own) {
        if (!own) {
            return SafeFooting.safeAhead(path);
        }
        // Starts at node 1 at least, so node i - 1 exists for the drop check. A fall means node y
        // minus the previous node's y; a drop of 4 or more fails, a drop of exactly 3 passes.
        for (int i = Math.max(1, path.m_77399_()); i < path.m_77398_(); i++) {
            Node n = path.m_77375_(i);
            if (n.f_77282_ == BlockPathTypes.LAVA || n.f_77282_ == BlockPathTypes.DAMAGE_FIRE
                    || n.f_77282_ == BlockPathTypes.DAMAGE_OTHER
                    || n.f_77282_ == BlockPathTypes.POWDER_SNOW
                    || path.m_77375_(i - 1).f_77272_ - n.f_77272_ > 3) {
                return false;
            }
        }
        return true;
    }

    /** Whether the path cannot reach the target and ends more than SHORT_OF blocks from it. */
    private static boolean shortOf(Path path, BlockPos to) {
        Node end = path.m_77395_();
        // A path that reaches its target is never short. A path with no end node counts as short.
        return !path.m_77403_() && (end == null
                || end.m_77288_().m_123331_(to) > SHORT_OF * SHORT_OF);
    }

    /** Whether the walk heads to the villager's own bed or job site. */
    private static boolean own(ServerLevel level, Villager v, BlockPos to) {
        return nearPlace(level, v, MemoryModuleType.f_26359_, to, OWN_NEAR)
                || nearPlace(level, v, MemoryModuleType.f_26360_, to, OWN_NEAR);
    }

    private static boolean leaves(Path path, Predicate<BlockPos> ours) {
        int from = path.m_77399_();
        int to = Math.min(path.m_77398_(), from + MAX_NODES);
        for (int i = from; i < to; i++) {
            if (!ours.test(path.m_77375_(i).m_77288_())) {
                return true;
            }
        }
        return false;
    }

    /** Cancels the villager's walk, or sends a panicking villager inside the base elsewhere. */
    private static void drop(ServerLevel level, Villager v, Watch w, boolean inside) {
        w.dropped++;
        testDropped++;
        Brain<Villager> brain = v.m_6274_();
        // A panicking villager inside the base gets a flight target instead of a cancelled walk;
        // if no cell is found, the walk is cancelled as usual.
        if (inside && panic(brain) && flee(level, v, w)) {
            return;
        }
        brain.m_21936_(MemoryModuleType.f_26370_);
        brain.m_21936_(MemoryModuleType.f_26377_);
        v.m_21573_().m_26573_();
    }

    private static boolean panic(Brain<Villager> brain) {
        return brain.m_21874_(MemoryModuleType.f_26323_)
                || brain.m_21874_(MemoryModuleType.f_26381_)
                || brain.m_21954_(Activity.f_37984_);
    }

    /** Sends the villager to a random standable cell of the base, near it and farther from the foe. */
    private static boolean flee(ServerLevel level, Villager v, Watch w) {
        Brain<Villager> brain = v.m_6274_();
        LivingEntity foe = brain.m_21952_(MemoryModuleType.f_26323_)
                .or(() -> brain.m_21952_(MemoryModuleType.f_26382_)).orElse(null);
        BlockPos at = v.m_20183_();
        // With no foe, far is just FLEE_FARTHER and the foe test is skipped; with a foe 6 blocks
        // away, the cell must be at least 10 blocks from it.
        double from = foe == null ? 0 : v.m_20270_(foe);
        double far = from + FLEE_FARTHER;
        BlockPos cell = BaseInside.randomCell(level, w.base, v.m_217043_(), FLEE_TRIES,
                c -> c.m_123331_(at) <= FLEE_NEAR * FLEE_NEAR
                        && (foe == null || foe.m_20238_(Vec3.m_82539_(c)) >= far * far)
                        && BaseInside.standable(level, c) && !Sappers.nearHeat(level, c));
        if (cell == null) {
            return false;
        }
        // Sets the flight target at PANIC_SPEED.
        brain.m_21879_(MemoryModuleType.f_26370_, new WalkTarget(cell, PANIC_SPEED, 0));
        testFled++;
        return true;
    }

    /**
     * Whether a walk to this spot counts as work: only by day, without panic or a foe near,
     * while working or meeting or near the job site, meeting point, bed or a secondary site.
     */
    private static boolean work(ServerLevel level, Villager v, Watch w, BlockPos to, long now) {
        Brain<Villager> brain = v.m_6274_();
        if (!day(level) || panic(brain)) {
            return false;
        }
        if (!(brain.m_21954_(Activity.f_37980_) || brain.m_21954_(Activity.f_37983_)
                || nearPlace(level, v, MemoryModuleType.f_26360_, to, WORK_NEAR)
                || nearPlace(level, v, MemoryModuleType.f_26362_, to, WORK_NEAR)
                || nearPlace(level, v, MemoryModuleType.f_26359_, to, OWN_NEAR)
                || nearSecond(level, v, to))) {
            return false;
        }
        return !foe(level, v, w, now);
    }

    /** Whether the villager stands at work, or is walking to it. */
    private static boolean atWork(ServerLevel level, Villager v, Watch w, long now) {
        if (work(level, v, w, v.m_20183_(), now)) {
            return true;
        }
        Optional<WalkTarget> wt = v.m_6274_().m_21952_(MemoryModuleType.f_26370_);
        return wt.isPresent()
                && work(level, v, w, wt.get().m_26420_().m_6675_(), now);
    }

    /** Whether one of the first secondary job sites is within WORK_NEAR. */
    private static boolean nearSecond(ServerLevel level, Villager v, BlockPos to) {
        Optional<List<GlobalPos>> sites = v.m_6274_().m_21952_(MemoryModuleType.f_26363_);
        if (sites.isEmpty()) {
            return false;
        }
        List<GlobalPos> list = sites.get();
        // Only the first 16 secondary job sites are checked.
        for (int i = 0; i < list.size() && i < 16; i++) {
            GlobalPos g = list.get(i);
            if (g.m_122640_() == level.m_46472_() && g.m_122646_().m_123331_(to) <= WORK_NEAR * WORK_NEAR) {
                return true;
            }
        }
        return false;
    }

    private static boolean day(ServerLevel level) {
        // Day means the first 12000 ticks of each 24000 tick day; floorMod keeps negative day
        // times in range.
        return Math.floorMod(level.m_46468_(), 24000L) < 12000L;
    }

    private static boolean nearPlace(ServerLevel level, Villager v, MemoryModuleType<GlobalPos> memory,
            BlockPos to, double r) {
        Optional<GlobalPos> place = v.m_6274_().m_21952_(memory);
        return place.isPresent() && place.get().m_122640_() == level.m_46472_()
                && place.get().m_122646_().m_123331_(to) <= r * r;
    }

    private static boolean foe(ServerLevel level, Villager v, Watch w, long now) {
        // Foe checks are cached for FOE_EVERY ticks; now < foeAt forces a fresh check after the
        // game time goes back. The starting foeAt of Long.MIN_VALUE / 4 makes the first call check
        // without now - foeAt overflowing.
        if (now - w.foeAt >= FOE_EVERY || now < w.foeAt) {
            w.foeAt = now;
            w.foe = Defence.foeNear(level, v.m_20182_(), FOE_NEAR);
        }
        return w.foe;
    }

    private static boolean belongs(ServerLevel level, Villager v, Predicate<BlockPos> ours) {
        // A bed, when present, decides belonging by itself: a bed in another dimension or off the
        // ground means not belonging, even when the job site is inside.
        Optional<GlobalPos> home = v.m_6274_().m_21952_(MemoryModuleType.f_26359_);
        if (home.isPresent()) {
            return home.get().m_122640_() == level.m_46472_() && ours.test(home.get().m_122646_());
        }
        Optional<GlobalPos> job = v.m_6274_().m_21952_(MemoryModuleType.f_26360_);
        return job.isPresent() && job.get().m_122640_() == level.m_46472_()
                && ours.test(job.get().m_122646_());
    }

    /** The villager's bed in this level, or null. */
    private static @Nullable BlockPos bed(ServerLevel level, Villager v) {
        Optional<GlobalPos> home = v.m_6274_().m_21952_(MemoryModuleType.f_26359_);
        return home.isPresent() && home.get().m_122640_() == level.m_46472_()
                ? home.get().m_122646_() : null;
    }

    /**
     * Walks a villager of this base home to its bed when it is not at work; a finished walk
     * clears its walk memories and is counted.
     */
    private static void home(ServerLevel level, Villager v, Watch w, long now) {
        int limit = SZConfig.defenceVillagerReturnTicks();
        BlockPos bed = bed(level, v);
        Predicate<BlockPos> ours =
                limit > 0 && bed != null && SZConfig.defenceVillagersInside()
                        ? BaseInside.oursAt(level, w.base) : null;
        // The walk home runs only when the return time is positive, the villager has a bed in this
        // level that is loaded, and it belongs to the base and is not at work; in any other case
        // its progress is reset.
        if (ours == null || !belongs(level, v, ours) || !NestAccess.loaded(level, bed)
                || atWork(level, v, w, now)) {
            w.way.reset();
            return;
        }
        if (WayHome.tick(v, w.way, level, w.base, 64.0, bed, limit,
                path -> {
                    // The walk target is set only when the villager has none, so a target it
                    // already chose is left alone.
                    if (!v.m_6274_().m_21874_(MemoryModuleType.f_26370_)) {
                        v.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                                new WalkTarget(bed, HOME_SPEED, 1));
                    }
                })) {
            Brain<Villager> brain = v.m_6274_();
            // A finished walk home clears the walk target, the path memory and the third memory so
            // nothing left over pulls the villager away from its bed.
            brain.m_21936_(MemoryModuleType.f_26370_);
            brain.m_21936_(MemoryModuleType.f_26377_);
            brain.m_21936_(MemoryModuleType.f_26326_);
            w.lastTarget = null;
            w.lastPath = null;
            testHomes++;
            // RETURNED takes at most 256 distinct bases; bases already counted keep counting after
            // that.
            if (RETURNED.size() < 256 || RETURNED.containsKey(w.base.m_121878_())) {
                RETURNED.addTo(w.base.m_121878_(), 1);
            }
        }
    }

    /**
     * Blocks fire for a watched villager's pathfinding; on walks to its own bed or job site
     * only damaging fire stays blocked.
     */
    private static void footing(Villager v, Watch w) {
        // Malus levels: 0 leaves both fire types at their defaults, 1 blocks damaging and nearby
        // fire, 2 (own walk) blocks only damaging fire. The early return keeps setPathfindingMalus
        // from being called again when nothing changed.
        int want = !SZConfig.defenceVillagersSafeFooting() ? 0 : w.ownWalk ? 2 : 1;
        if (want == w.malus) {
            return;
        }
        w.malus = want;
        v.m_21441_(BlockPathTypes.DAMAGE_FIRE,
                want > 0 ? -1.0f : BlockPathTypes.DAMAGE_FIRE.m_77124_());
        v.m_21441_(BlockPathTypes.DANGER_FIRE,
                want == 1 ? -1.0f : BlockPathTypes.DANGER_FIRE.m_77124_());
    }

    /**
     * Restores both fire maluses to the path type defaults, but only if this watch ever changed
     * them; malus is zeroed so a later footing call starts from the defaults again.
     */
    private static void leave(@Nullable Entity ent, Watch w) {
        if (w.malus != 0 && ent instanceof Villager v) {
            v.m_21441_(BlockPathTypes.DAMAGE_FIRE, BlockPathTypes.DAMAGE_FIRE.m_77124_());
            v.m_21441_(BlockPathTypes.DANGER_FIRE, BlockPathTypes.DANGER_FIRE.m_77124_());
        }
        w.malus = 0;
    }
}
