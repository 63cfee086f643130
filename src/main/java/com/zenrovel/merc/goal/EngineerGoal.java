package com.zenrovel.merc.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.Defence;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.hunter.TsarCrew;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.merc.MercAct;
import com.zenrovel.merc.MercFood;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Engineer's own brain: mans ballistae and braziers, cranks for players,
 * loads mortars, crews the Tsar Mortar and fetches or refills ammunition from
 * nearby containers.
 */
public class EngineerGoal extends Goal {

    public static final int LOOK_EVERY = 10;
    public static final int FOE_EVERY = 10;
    public static final int CALM = 200;
    /** How long after the base's last fight it still counts as fighting. */
    public static final int FIGHT_MEMORY = 200;
    /** Re-check the racks this often while home. */
    public static final int REFILL_EVERY = 1200;
    /** Give up walking after this many ticks; the engine then counts as passed for a while. */
    public static final int WALK_GIVE_UP = 300;
    public static final int CRANK_EVERY = 4;
    public static final int REPATH = 10;
    public static final int SIGHT_CHECKS = 8;
    /** Failed aims in a row before the foe is skipped for a while. */
    public static final int MISAIM = 40;
    public static final int SKIP_TICKS = 100;
    /** How long an engine it could not walk to is remembered as passed. */
    public static final int ENGINE_SKIP = 1200;
    public static final int TRIES = 3;
    public static final int LABEL = 40;
    public static final int NO_REACH_LABEL = 100;
    public static final double CRANK_NEAR = 12.0;
    public static final double SEAT_REACH = 2.5;
    public static final double CRANK_REACH = 2.5;
    public static final double RANGE = 48.0;
    public static final double RANGE_NETHERITE = 64.0;
    /** Degrees within which a ballista counts as bearing on its target. */
    public static final double AIM_CONE = 1.5;
    /** How close to the firing line a friend has to be to block it. */
    public static final double LINE_CLEARANCE = 1.5;
    /** The first stretch of the firing line that is not checked for friends. */
    public static final double LINE_FROM = 1.5;
    public static final double REACH_FLAT = 3.5;
    public static final double REACH_UP = 6.0;
    public static final double CHEST_REACH = 2.5;
    public static final double MOUNT_REACH = 4.5;
    /** Range to look for another Engineer already cranking an engine. */
    public static final double OTHER_CRANKER = 24.0;

    /** Monitor counters. */
    public static int shots;
    public static int holds;
    public static int refills;
    public static int loads;
    public static int skips;

    /** Fetch once the spare rack of a two-rack engine holds fewer than this. */
    public static final int LOW = 4;
    /** At most this many containers, nearest first, are searched for ammo. */
    public static final int AMMO_CONTAINERS = 12;

    public static int fetches;
    public static int noAmmoTold;
    public static int fetchFails;
    public static int holdsBegun;
    /** How long a chest it failed to fetch from is skipped. */
    public static final int FETCH_SKIP = 3600;
    public static final int HOLD_LOOK = 20;
    /** Engines already reported as out of ammo, with the night they were reported in. */
    private static final Map<UUID, Long> NO_AMMO = new HashMap<>();
    public static final double SPOT_NEAR = 0.8;

    /** Tsar Mortar crew counters. */
    public static int tsarWheels;
    public static int tsarCarries;
    public static int tsarAims;

    private final Mercenary merc;
    @Nullable
    private Job job;
    @Nullable
    private Ballista engine;
    /** The crew role on the Tsar Mortar for {@link Job#TSAR}. */
    @Nullable
    private TsarCrew.Role role;
    @Nullable
    private LivingEntity foe;
    @Nullable
    private UUID skip;
    private long skipUntil;
    private int look;
    private int walk;
    private int calm;
    private int foeLook;
    private int repath;
    private int cranks;
    private int misaim;
    /** Game time of the next refill run. */
    private long nextRefill;
    /** Something was fought since the last refill, so the racks are refilled without waiting. */
    private boolean fought;
    /** The current engine is its assigned post. */
    private boolean posted;
    /** It was on watch at its post; when the watch hours end, a refill follows. */
    private boolean watched;
    /** The container at the bed that feeds the refill run. */
    @Nullable
    private BlockPos chest;

    private enum Job {
        /** Ride and fire an engine. */
        SEAT,
        /** A player rides it; stand beside and crank. */
        CRANK,
        /** Walk the refill stops: the bed chest, then each engine. */
        REFILL,
        /** Load a mortar. */
        LOAD,
        /** Carry ammo from a container to a dry engine. */
        FETCH,
        /** Stay at a dry engine. */
        HOLD,
        /** Crew the Tsar Mortar. */
        TSAR
    }

    /** The refill run; {@code stop == -1} means the bed chest. */
    private final List<Ballista> stops = new ArrayList<>();
    private int stop;
    /** Engines it could not walk to, skipped until the stored game time. */
    private final Map<UUID, Long> passed = new HashMap<>();
    /** Engines already reported as out of reach. */
    private final Set<UUID> told = new HashSet<>();
    /** Chests already reported as out of reach. */
    private final Set<Long> toldChests = new HashSet<>();
    /** The container it is fetching ammo from. */
    @Nullable
    private BlockPos fetchFrom;
    /** Failed fetches, keyed by engine and chest, skipped until the stored game time. */
    private final Map<String, Long> failed = new HashMap<>();
    private static final int FAILS_MAX = 32;

    public EngineerGoal(Mercenary merc) {
        this.merc = merc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        // staggered, so mercs do not all refill on the same tick
        this.nextRefill = REFILL_EVERY + merc.m_19879_() % 200;
    }

    public static void reset() {
        shots = 0;
        holds = 0;
        refills = 0;
        loads = 0;
        skips = 0;
        tsarWheels = 0;
        tsarCarries = 0;
        tsarAims = 0;
    }

    public static void resetAmmo() {
        fetches = 0;
        noAmmoTold = 0;
        fetchFails = 0;
        holdsBegun = 0;
        NO_AMMO.clear();
    }

    @Override
    public boolean m_8036_() {
        if (this.merc.kind() != MercKind.ENGINEER || !this.merc.canAct()
                || this.merc.m_5803_() || this.merc.base() == null) return false;
        if (!(this.merc.m_9236_() instanceof ServerLevel level)) return false;

        // The poll runs every tick but the counter drops by 2, so with LOOK_EVERY of 10 a new plan
        // is tried about every 5 ticks.
        this.look -= 2;
        if (this.look > 0) return false;
        this.look = LOOK_EVERY;
        // whatever is still carried goes back first
        if (this.job == null && !this.merc.carry().m_7983_()) putBack();
        return plan(level);
    }

    /**
     * Picks the next job; true when one was started.
     */
    private boolean plan(ServerLevel level) {
        Ballista post = post(level);
        boolean fight = inFight();
        boolean watch = post != null && watchHours() && !this.merc.duskMealDue();
        Ballista holdAt = null;
        if (watch) {
            this.watched = true;
        } else if (this.watched && !watchHours()) {
            // the watch is over: refill the racks now
            this.watched = false;
            this.fought = true;
        }
        if (!fight && !watch) {
            Mortar need = mortarToLoad(engines(level), true);
            if (need != null) {
                begin(Job.LOAD, need);
                return true;
            }
            long now = level.m_46467_();
            // The refill waits for the timer unless a fight has happened since the last one, and
            // it is only planned while the owner is at home.
            if (!this.fought && now < this.nextRefill || !Defence.atHome(level, this.merc.owner())) return false;
            this.fought = false;
            this.nextRefill = now + REFILL_EVERY;
            return planRefill(level);
        }
        // A fight seen now makes the next peaceful plan refill at once instead of waiting for the
        // timer.
        this.fought |= fight;

        // the Tsar Mortar's crew works the post in its own role
        if (post instanceof TsarMortar t) {
            TsarCrew.Role r = t.roleOf(this.merc);
            // The crew keeps working while anything is left to do: ammo in the racks, a reload
            // still cranking, or a shell load in progress.
            if (r != null && (armed(t) || t.reload() > 0 || t.load() > 0)
                    && !passed(level, t) && reachable(level, t)) {
                begin(Job.TSAR, t);
                this.posted = true;
                this.role = r;
                return true;
            }
            if (r != null && !armed(t)) {
                this.role = r;
                // Only the loader fetches shells. The other roles just report the empty mortar and
                // wait at it.
                if (fight && r == TsarCrew.Role.LOADER && fetchFor(level, t, true)) return true;
                this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
                tellNoAmmo(level, t);
                holdAt = t;
            }
        } else if (post instanceof Mortar pm) {
            // only one loader per mortar
            LivingEntity other = pm.loader();
            // A mortar has one loader, so this merc only takes it when no other entity is loading
            // it.
            if ((armed(pm) || pm.reload() > 0) && (other == null || other == this.merc)
                    && !passed(level, pm) && reachable(level, pm)) {
                begin(Job.LOAD, pm);
                this.posted = true;
                return true;
            }
            if (!armed(pm)) {
                if (fight && fetchFor(level, pm, true)) return true;
                this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
                tellNoAmmo(level, pm);
                // A mortar still reloading is not held at, because it is not dry.
                if (pm.reload() == 0) holdAt = pm;
            }
        } else if (post != null && (!post.m_20160_() || this.merc.m_20202_() == post)
                && armed(post) && !passed(level, post) && (this.merc.m_20202_() == post || reachable(level, post))) {
            begin(Job.SEAT, post);
            this.posted = true;
            return true;
        }
        // Mortars are left out here because the branches above already cover them, including their
        // own no-ammo report.
        if (post != null && !(post instanceof Mortar) && !armed(post) && (!post.m_20160_() || this.merc.m_20202_() == post)) {
            if (fight && fetchFor(level, post, true)) return true;
            this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
            tellNoAmmo(level, post);
            holdAt = post;
        }
        // Outside a fight the only thing left to do is stay at a dry post. Cranking, loading and
        // seating are for fights only.
        if (!fight) return hold(level, holdAt, true);
        List<Ballista> list = engines(level);
        // crank for a player, trying the next engine when one cannot be reached
        for (int i = 0; i < TRIES; i++) {
            Ballista e = playerEngine(level, list);
            if (e == null) break;
            if (reachable(level, e)) {
                begin(Job.CRANK, e);
                return true;
            }
        }
        Mortar m = mortarToLoad(list, false);
        if (m != null) { begin(Job.LOAD, m); return true; }
        // stay on the armed engine it already rides
        if (this.merc.m_20202_() instanceof Ballista on && !(on instanceof Mortar) && armed(on) && list.contains(on)) {
            begin(Job.SEAT, on);
            return true;
        }
        for (int i = 0; i < TRIES; i++) {
            Ballista e = freeEngine(level, list);
            if (e == null) break;
            if (reachable(level, e)) { begin(Job.SEAT, e); return true; }
        }
        // the nearest dry engine: fetch ammo for it, or else stay with it
        Ballista dry = list.stream()
                .filter(b -> !b.m_20160_() && !armed(b) && !passed(level, b)
                        && !(b instanceof TsarMortar)
                        // a mortar still reloading is not dry
                        && !(b instanceof Mortar dm && dm.reload() != 0))
                .min(Comparator.comparingDouble(this.merc::m_20280_))
                .orElse(null);
        if (dry != null && fetchFor(level, dry, false)) return true;
        if (dry != null) {
            this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
            tellNoAmmo(level, dry);
        }
        if (holdAt != null) return hold(level, holdAt, true);
        // With no post to hold, it stays on the dry engine it rides, or else at the nearest dry
        // engine when that one is within reach.
        Ballista here = this.merc.m_20202_() instanceof Ballista v && !armed(v) ? v
                : dry != null && atEngine(dry, SEAT_REACH) ? dry : null;

        return hold(level, here, false);
    }

    private Job jobAt(Ballista e) {
        // The job it goes back to after a fetch depends on the engine type. The Tsar Mortar keeps
        // the TSAR job only while a role is set.
        return e instanceof TsarMortar && this.role != null ? Job.TSAR : e instanceof Mortar ? Job.LOAD : Job.SEAT;
    }

    private void begin(Job job, Ballista engine) {
        this.job = job;
        this.engine = engine;
        this.posted = false;
        // claimed before the walk, so another Engineer does not pick the same engine
        this.merc.cranking = job == Job.CRANK ? engine.m_20148_() : null;
    }

    @Override
    public boolean m_8045_() {
        return this.job != null && this.merc.kind() == MercKind.ENGINEER
                && this.merc.canAct() && !this.merc.m_5803_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        this.walk = 0;
        this.calm = 0;
        this.foeLook = 0;
        this.repath = 0;
        this.misaim = 0;
        this.foe = null;
    }

    @Override
    public void m_8041_() {
        this.merc.manning = false;
        this.merc.cranking = null;
        // Leaving any job also dismounts it from an engine, so it never stays seated without a
        // job.
        if (this.merc.m_20202_() instanceof Ballista) this.merc.m_8127_();
        this.merc.m_21573_().m_26573_();
        // Whatever it still carries goes back before the job state is cleared, because putBack
        // falls back to fetchFrom.
        putBack();
        this.job = null;
        this.engine = null;
        this.role = null;
        this.foe = null;
        this.posted = false;
        this.fetchFrom = null;
        this.stops.clear();
        // With look at 0, the next canUse plans again at once.
        this.look = 0;
    }

    @Override
    public void m_8037_() {
        if (this.job == null || !(this.merc.m_9236_() instanceof ServerLevel level)) return;
        switch (this.job) {
            case SEAT -> seat(level);
            case CRANK -> crank(level);
            case REFILL -> refill(level);
            case LOAD -> load(level);
            case FETCH -> fetch(level);
            case HOLD -> holdTick(level);
            case TSAR -> tsar(level);
        }
    }

    /** The hours in which a posted Engineer keeps watch at its engine. */
    private boolean watchHours() {
        // The watch starts at time of day 11000 and has no upper limit here, so it lasts for the
        // rest of the day cycle.
        return this.merc.timeOfDay() >= Mercenary.DUSK;
    }

    @Nullable
    private Ballista post(ServerLevel level) {
        UUID id = this.merc.engineId();
        if (id == null) return null;
        if (level.m_8791_(id) instanceof Ballista b) {
            if (!b.m_6084_()) return null;
            // a mortar is only a post while mortar crews fire
            return !(b instanceof Mortar) || SZConfig.huntersMortarCrewFires() ? b : null;
        }
        // not found: the post is dropped when it has no position, or its spot is loaded and near
        BlockPos at = this.merc.enginePos();
        // The record is only dropped when the spot is loaded and within 16 blocks, since 256 is 16
        // squared. A post that is merely unloaded or far away is kept.
        if (at == null || (NestAccess.loaded(level, at) && this.merc.m_20238_(Vec3.m_82512_(at)) <= 256.0)) {
            this.merc.postAt(null);
            this.merc.writeRecord();
            this.merc.tell(Component.m_237110_("zenrovel.merc.engineer.post_gone",
                    this.merc.m_7755_()).m_130940_(ChatFormatting.YELLOW));
        }
        return null;
    }

    /**
     * Whether the entity can reach the engine with its hand: its eye is close enough to the
     * engine's box and a clear line runs to the near side, the middle or the top of it.
     */
    public static boolean reaches(LivingEntity who, Entity engine) {
        Vec3 eye = who.m_146892_();
        AABB box = engine.m_20191_();
        // First a cheap distance check. MOUNT_REACH 4.5 gives a limit of 20.25 squared from the
        // eye to the nearest point of the box.
        if (boxDistanceSq(eye, box) > MOUNT_REACH * MOUNT_REACH) return false;
        Level level = who.m_9236_();
        Vec3 mid = box.m_82399_();
        // The eye's x and z are clamped 0.05 inside the box, so the target point lies just inside
        // the near face and not on its edge.
        Vec3 side = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_ + 0.05, box.f_82291_ - 0.05),
                mid.f_82480_, Mth.m_14008_(eye.f_82481_, box.f_82290_ + 0.05, box.f_82293_ - 0.05));
        for (Vec3 to : new Vec3[]{side, mid, new Vec3(mid.f_82479_, box.f_82292_ - 0.05, mid.f_82481_)}) {
            if (!BoltPath.clip(level, eye, to, true).stopped()) return true;
        }
        return false;
    }

    /** Squared distance from a point to the nearest point of a box. */
    private static double boxDistanceSq(Vec3 p, AABB box) {
        // On each axis the distance is 0 inside the box range, or else the gap to the nearer face.
        // For example, x=5 against a box from 1 to 3 gives dx=2.
        double dx = Math.max(Math.max(box.f_82288_ - p.f_82479_, 0.0), p.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - p.f_82480_, 0.0), p.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - p.f_82481_, 0.0), p.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }

    private boolean atEngine(Ballista e, double reach) {
        return this.merc.m_20280_(e) <= reach * reach || reaches(this.merc, e);
    }

    /**
     * Whether it can walk to the engine; if not, the engine is passed for a while.
     */
    private boolean reachable(ServerLevel level, Ballista e) {
        if (atEngine(e, SEAT_REACH)) return true;
        // While it is airborne and not in water or riding, the path can't be judged, so the engine
        // counts as reachable and is not passed.
        if (!this.merc.m_20096_() && !this.merc.m_20069_() && !this.merc.m_20159_()) return true;
        Path path = this.merc.m_21573_().m_6570_(e, 0);
        Node end = path != null ? path.m_77395_() : null;
        if (end != null) {
            // A path that reaches the engine is enough. Otherwise the path's end still counts when
            // the eye there is within hand reach of the box.
            if (path.m_77403_()) return true;
            // the eye at the path's end is within hand reach of the engine
            Vec3 eye = new Vec3(end.f_77271_ + 0.5, end.f_77272_ + this.merc.m_20192_(), end.f_77273_ + 0.5);
            if (boxDistanceSq(eye, e.m_20191_()) <= MOUNT_REACH * MOUNT_REACH) return true;
        }
        pass(level, e);
        return false;
    }

    private void pass(ServerLevel level, Ballista e) {
        long now = level.m_46467_();
        // Expired entries are removed on every pass, so the map only holds engines that are still
        // being skipped.
        this.passed.values().removeIf(t -> t < now);
        this.passed.put(e.m_20148_(), now + ENGINE_SKIP);
        skips++;
        this.merc.showTask(Mercenary.TASK_NO_REACH, NO_REACH_LABEL);

        // Each engine's out-of-reach message is sent only once in this goal's lifetime, even
        // though the skip itself expires.
        if (this.told.add(e.m_20148_()))
            this.merc.tell(Component.m_237110_("zenrovel.merc.engineer.no_reach",
                    this.merc.m_7755_(), e.m_7755_(),
                    e.m_146903_() + " " + e.m_146904_() + " " + e.m_146907_())
                    .m_130940_(ChatFormatting.YELLOW));
    }

    private boolean passed(ServerLevel level, Ballista e) {
        Long until = this.passed.get(e.m_20148_());
        // A skip ends at exactly the stored tick.
        return until != null && level.m_46467_() < until;
    }

    private boolean crankedByOther(ServerLevel level, Ballista b) {
        // the engine's crew is another mercenary, or another Engineer nearby has claimed it
        if (b.crew() >= 0 && b.crew() != this.merc.m_19879_()
                && level.m_6815_(b.crew()) instanceof Mercenary) return true;
        UUID id = b.m_20148_();
        return !level.m_6443_(Mercenary.class, b.m_20191_().m_82400_(OTHER_CRANKER),
                m -> m != this.merc && m.m_6084_() && id.equals(m.cranking)).isEmpty();
    }

    /** A live target, or the base fought recently. */
    private boolean inFight() {
        LivingEntity t = this.merc.m_5448_();
        // Base fights count for 200 ticks after the stored fight time, whether or not this merc
        // has a target.
        return t != null && t.m_6084_()
                || this.merc.m_9236_().m_46467_() - Mercenary.baseFightAt(this.merc.base()) <= FIGHT_MEMORY;
    }

    private List<Ballista> engines(ServerLevel level) {
        // engines in its zone and within 64 blocks of its base
        Vec3 c = this.merc.zoneCenter();
        BlockPos base = this.merc.base();
        if (c == null || base == null) return List.of();
        double r = this.merc.zoneRadius();
        double home = 64.0;
        return level.m_6443_(Ballista.class,
                new AABB(c, c).m_82377_(r, 16.0, r), b -> b.m_6084_()
                        && this.merc.inZone(b)
                        && HomeRegistry.horizontalSq(b.m_20185_(), b.m_20189_(), base) <= home * home);
    }

    /** The nearest engine a player rides that needs cranking and no one else cranks. */
    @Nullable
    private Ballista playerEngine(ServerLevel level, List<Ballista> list) {
        return list.stream()
                .filter(b -> !(b instanceof Mortar) && b.m_146895_() instanceof Player && b.reload() > 0
                        && this.merc.m_20280_(b) <= CRANK_NEAR * CRANK_NEAR && !passed(level, b)
                        && !crankedByOther(level, b))
                .min(Comparator.comparingDouble(this.merc::m_20280_)).orElse(null);
    }

    /** The nearest armed engine nobody rides. */
    @Nullable
    private Ballista freeEngine(ServerLevel level, List<Ballista> list) {
        return list.stream()
                .filter(b -> !(b instanceof Mortar) && !b.m_20160_() && armed(b) && !passed(level, b))
                .min(Comparator.comparingDouble(this.merc::m_20280_)).orElse(null);
    }

    /** The nearest mortar that wants a loader; one a player rides comes first. */
    @Nullable
    private Mortar mortarToLoad(List<Ballista> list, boolean linkedOnly) {
        Mortar best = null;
        double bestD = Double.MAX_VALUE;
        boolean crew = SZConfig.huntersMortarCrewFires();
        for (Ballista b : list) {
            if (b instanceof Mortar m && !(b instanceof TsarMortar) && (!linkedOnly || m.linked())
                    && (armed(m) || m.reload() != 0) && (!crew || m.wantsLoader())) {
                LivingEntity other = m.loader();
                if (other != null && other != this.merc) continue;
                // Subtracting 1e6 from the squared distance puts mortars that players ride ahead
                // of any mortar without a player, while each group still sorts by distance.
                double d = this.merc.m_20280_(m) - (m.m_146895_() instanceof Player ? 1.0E6 : 0.0);
                if (d < bestD) {
                    bestD = d;
                    best = m;
                }
            }
        }
        return best;
    }

    public static boolean armed(Ballista b) {
        if (b instanceof SoulBrazier brazier) {
            // A brazier has one rack and also counts as armed while it still has fire left.
            return !brazier.rack(0).m_41619_() || brazier.fireLeft() > 0;
        }
        return !b.rack(0).m_41619_() || !b.rack(1).m_41619_();
    }

    private void walkTo(Entity e, double speed) {
        // The path is only renewed every REPATH ticks. Calling this every tick keeps it moving
        // without recomputing the path on each tick.
        if (--this.repath > 0) return;
        this.repath = REPATH;
        this.merc.m_21573_().m_5624_(e, speed);
    }

    private void seat(ServerLevel level) {
        Ballista e = this.engine;
        if (e == null || !e.m_6084_()) { this.job = null; return; }
        // a posted Engineer leaves for its dusk meal when there is no fight
        if (this.posted && this.merc.duskMealDue() && !inFight()) { this.job = null; return; }
        if (this.merc.m_20202_() != e) {
            // a player rides it: crank instead
            if (e.m_146895_() instanceof Player) {
                this.merc.manning = false;
                if (crankedByOther(level, e)) { this.job = null; return; }
                this.job = Job.CRANK;
                this.merc.cranking = e.m_20148_();
                this.walk = this.calm = 0;
                return;
            }
            if (!e.m_20160_() && armed(e)) {
                if (atEngine(e, SEAT_REACH)) {
                    this.merc.m_21573_().m_26573_();
                    Vec3 from = this.merc.m_20182_();
                    // The merc only counts as manning when the mount succeeded. A refused mount
                    // ends the job.
                    this.merc.manning = this.merc.m_20329_(e);
                    if (this.merc.manning) this.merc.mountedFrom(from);
                    else this.job = null;
                    return;
                }
                walkTo(e, 1.0);
                // After WALK_GIVE_UP ticks of walking, the engine is passed for ENGINE_SKIP ticks,
                // so plan does not choose it again at once.
                if (++this.walk > WALK_GIVE_UP) { pass(level, e); this.job = null; }
                return;
            }
            // In a fight, a free dry engine sends it off to fetch ammo. Otherwise the job ends.
            if (!armed(e) && !e.m_20160_() && inFight() && fetchFor(level, e, this.posted)) return;
            if (!armed(e)) this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
            this.job = null;
            return;
        }
        // running low in a fight: fetch more
        if (low(e) && inFight() && fetchFor(level, e, this.posted)) return;
        if (!armed(e)) {
            this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
            tellNoAmmo(level, e);
            boolean wasPosted = this.posted;
            // A dry engine is held during a fight, or at its post during watch hours. wasPosted is
            // kept because hold calls begin, which clears posted.
            if ((inFight() || wasPosted && watchHours()) && hold(level, e, wasPosted)) return;

            this.job = null;
            return;
        }
        this.merc.showTask(Mercenary.TASK_AT_ENGINE, LABEL);
        if (--this.foeLook <= 0) {
            this.foeLook = FOE_EVERY;
            LivingEntity was = this.foe;
            this.foe = pickFoe(level, e);
            if (this.foe != was) this.misaim = 0; // a new foe gets its own chance
        }
        LivingEntity f = this.foe;
        if (f != null && f.m_6084_()) {
            this.calm = 0;
            // a foe it keeps failing to aim at is skipped for a while
            if (!work(level, e, f)) {
                // After MISAIM ticks in a row without bearing or reloading, the foe is skipped for
                // SKIP_TICKS, which is 100 ticks.
                if (++this.misaim >= MISAIM) {
                    this.skip = f.m_20148_();
                    this.skipUntil = level.m_46467_() + SKIP_TICKS;
                    this.foe = null;
                    this.misaim = 0;
                }
            } else this.misaim = 0;
            return;
        }
        this.foe = null;
        // a posted Engineer stays through the watch hours
        if (this.posted && watchHours()) { this.calm = 0; return; }
        if (++this.calm >= CALM) { this.job = null; }
    }

    /** The best foe it can see and hit: marked ones first, then the nearest. */
    @Nullable
    private LivingEntity pickFoe(ServerLevel level, Ballista e) {
        // Sight is measured from the brazier's trunnion, or from 0.7 above a ballista's base,
        // which is the same rail height used in work.
        Vec3 from = e instanceof SoulBrazier b ? b.trunnion()
                : e.m_20182_().m_82520_(0.0, 0.7, 0.0);
        double range = range(e);
        long now = level.m_46467_();
        List<LivingEntity> found = new ArrayList<LivingEntity>(level.m_6443_(LivingEntity.class,
                new AABB(from, from).m_82400_(range), living -> living.m_6084_()
                        && BallistaBolt.autoTarget(living)
                        && centre(living).m_82557_(from) <= range * range
                        && (!living.m_20148_().equals(this.skip) || now >= this.skipUntil)));
        found.sort(Comparator.comparingInt(
                        (LivingEntity living) -> SightMarks.marked(living) ? 0 : 1)
                .thenComparingDouble(living -> living.m_20238_(from)));
        int looked = 0;
        for (LivingEntity x : found) {
            Vec3 c = centre(x);
            // The line starts 0.9 along the aim, so the engine's own box does not block it.
            Vec3 start = from.m_82549_(c.m_82546_(from).m_82541_().m_82490_(0.9));
            if (e instanceof SoulBrazier brazier ? brazier.couldReach(x)
                    : !BoltPath.clip(level, start, c, false).stopped())
                return x;
            // the sight line test is costly: only the first few candidates are checked
            if (++looked >= SIGHT_CHECKS) break;
        }
        return null;
    }

    public static double range(Ballista e) {
        // The brazier range is at least the configured range plus 1, or the reach plus 2.3125,
        // whichever is larger.
        return e instanceof SoulBrazier b ? Math.max(SZConfig.huntersBrazierRange() + 1.0,
                1.8125 + b.reach() + 0.5)
                : e instanceof NetheriteBallista ? RANGE_NETHERITE : RANGE;
    }

    /** The body, not the feet. */
    private static Vec3 centre(LivingEntity e) {
        return e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
    }

    /** Aims and fires at the target; true when the engine bears on it or is reloading. */
    private boolean work(ServerLevel level, Ballista e, LivingEntity target) {
        this.merc.m_21563_().m_24960_(target, 30.0F, 30.0F);
        Vec3 c = centre(target);
        if (e instanceof SoulBrazier brazier) {
            Vec3 want = brazier.wanted(target);
            turn(e, want);
            // A brazier bears within 15 degrees, or whenever the target is already in reach.
            boolean bears = angle(e.aim(), want) <= 15.0 || brazier.inReach(target);
            // The brazier only burns while the target is in reach. Aiming alone never burns it.
            if (brazier.inReach(target)) brazier.burnFor(this.merc, 6);
            return bears;
        }
        Vec3 rail = e.m_20182_().m_82520_(0.0, 0.7, 0.0);
        Vec3 muzzle = rail.m_82549_(c.m_82546_(rail).m_82541_().m_82490_(0.9));
        Vec3 want = BoltPath.aim(muzzle, c, BoltPath.velocity(target), e.boltSpeed());
        turn(e, want);
        boolean bears = angle(e.aim(), want) <= AIM_CONE;
        // While reloading, or before bearing, it never fires. Reloading still counts as success so
        // misaim does not grow.
        if (e.reload() > 0 || !bears) return bears || e.reload() > 0;
        if (e.rack(e.side()).m_41619_()) {
            // The current rack is empty: it swaps to the spare rack when that one has ammo, and
            // waits either way without counting a misaim.
            if (!e.rack(1 - e.side()).m_41619_()) { e.switchSide(); return true; }
            return true;
        }
        // a friend on the firing line: hold fire
        if (friendOnLine(level, e, muzzle, c, target)) { holds++; return true; }
        BallistaBolt bolt = e.fire(null);
        if (bolt == null) return true;
        bolt.m_5602_(this.merc);
        bolt.setAuto(true);
        this.merc.m_6674_(InteractionHand.MAIN_HAND);
        shots++;
        return true;
    }

    private static void turn(Ballista e, Vec3 want) {
        // 57.2957763671875 converts radians to degrees. Yaw uses -x,z to match the entity's
        // rotation convention.
        float yaw = (float) (Mth.m_14136_(-want.f_82479_, want.f_82481_) * 57.2957763671875);
        float pitch = (float) (-Mth.m_14136_(want.f_82480_, want.m_165924_()) * 57.2957763671875);
        e.turnTowards(yaw, pitch);
    }

    private static double angle(Vec3 a, Vec3 b) {
        return Math.toDegrees(Math.acos(
                Mth.m_14008_(a.m_82541_().m_82526_(b.m_82541_()), -1.0, 1.0)));
    }

    /** A friend of ours standing on the line the bolt would fly. */
    private boolean friendOnLine(ServerLevel level, Ballista e, Vec3 muzzle, Vec3 to, LivingEntity target) {
        Vec3 dir = to.m_82546_(muzzle);
        double len = dir.m_82553_();
        // point-blank: nothing fits between muzzle and target
        if (len < 2.0) return false;
        // the first stretch of the line is not checked
        Vec3 from = muzzle.m_82549_(dir.m_82490_(LINE_FROM / len));
        // The search box is grown by 2.5, which covers the 1.5 clearance plus the size of a
        // typical body.
        AABB box = new AABB(from, to).m_82400_(2.5);
        for (Entity other : level.m_6249_(e, box, x -> x != target && x != this.merc
                && x instanceof LivingEntity && MercRules.friend(x)
                && !(x instanceof DecoyDummy))) {
            AABB body = other.m_20191_().m_82400_(LINE_CLEARANCE);
            // Each friend's box is grown by LINE_CLEARANCE. It blocks the shot if the start point
            // lies inside that grown box or the segment cuts through it.
            if (body.m_82390_(from) || body.m_82371_(from, to).isPresent()) return true;
        }
        return false;
    }

    private void crank(ServerLevel level) {
        Ballista e = this.engine;
        if (e == null || !e.m_6084_() || !(e.m_146895_() instanceof Player)
                || e.reload() == 0) { this.job = null; return; }
        if (inFight()) this.calm = 0;
        else if (++this.calm >= CALM) { this.job = null; return; }
        this.merc.m_21563_().m_24960_(e, 30.0F, 30.0F);
        if (!atEngine(e, CRANK_REACH)) {
            // someone else took over this crank meanwhile
            if (crankedByOther(level, e)) { this.job = null; return; }
            walkTo(e, 1.0);
            if (++this.walk > WALK_GIVE_UP) { pass(level, e); this.job = null; }
            return;
        }
        this.merc.m_21573_().m_26573_();
        this.merc.showTask(Mercenary.TASK_CRANK, LABEL);
        // It cranks once every CRANK_EVERY ticks, which is every 4th tick at the engine.
        if (++this.cranks % CRANK_EVERY == 0 && e.crank(this.merc)) this.merc.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Walks to the mortar and cranks it to load.
     */
    private void load(ServerLevel level) {
        // an empty mortar in a fight: fetch shells first
        if (engine instanceof Mortar dry && dry.m_6084_() && low(dry) && dry.reload() == 0
                && inFight() && fetchFor(level, dry, this.posted)) return;
        if (engine instanceof Mortar m && m.m_6084_() && (armed(m) || m.reload() != 0)) {
            // somebody else loads this one meanwhile
            LivingEntity other = m.loader();
            if (other != null && other != this.merc) { this.job = null; return; }
            if (this.posted && this.merc.duskMealDue() && !inFight()) { this.job = null; return; }
            boolean work = this.posted || !SZConfig.huntersMortarCrewFires() || m.wantsLoader();
            // It stays while in a fight with work to do, while the mortar is linked, or during a
            // posted watch. Otherwise calm counts toward the timeout.
            if (inFight() && work || m.linked() || this.posted && watchHours()) this.calm = 0;
            else if (++this.calm >= CALM) { this.job = null; return; }
            this.merc.m_21563_().m_24960_(m, 30.0F, 30.0F);
            if (!atEngine(m, SEAT_REACH)) { walkTo(m, 1.0); if (++this.walk > WALK_GIVE_UP) { pass(level, m); this.job = null; } return; }
            this.merc.m_21573_().m_26573_();
            this.merc.showTask(Mercenary.TASK_CRANK, LABEL);
            if (++this.cranks % CRANK_EVERY == 0 && m.crank(this.merc)) {
                this.merc.m_6674_(InteractionHand.MAIN_HAND);
                loads++;
            }
        } else {
            if (this.posted && engine instanceof Mortar) {
                this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
                tellNoAmmo(level, engine);
            }
            this.job = null;
        }
    }

    /**
     * Works its crew role on the Tsar Mortar: wheel, loader or gunner.
     */
    private void tsar(ServerLevel level) {
        // It drops the job once the crew has reassigned its role.
        if (!(this.engine instanceof TsarMortar t) || !t.m_6084_() || this.role == null || t.roleOf(this.merc) != this.role) {
            this.job = null;
            return;
        }
        boolean nothing = !armed(t) && t.reload() == 0 && t.load() == 0;
        // the loader fetches shells when the mortar is empty in a fight
        if (this.role == TsarCrew.Role.LOADER && (nothing || low(t) && t.reload() == 0 && t.load() == 0)
                && inFight() && fetchFor(level, t, this.posted)) return;
        if (nothing) {
            if (this.posted) {
                this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
                tellNoAmmo(level, t);
            }
            this.job = null;
            return;
        }
        if (this.posted && this.merc.duskMealDue() && !inFight()) { this.job = null; return; }
        if (!inFight() && !t.linked() && (!this.posted || !watchHours())) {
            if (++this.calm >= CALM) { this.job = null; return; }
        } else this.calm = 0;

        Vec3 spot = t.spot(this.role);
        // It walks to its spot until it is within 0.8 blocks, or until the walk budget is spent.
        // After that it stands and still tries to crank.
        if (this.merc.m_20238_(spot) > SPOT_NEAR * SPOT_NEAR && this.walk < WALK_GIVE_UP) {
            this.walk++;
            if (--this.repath <= 0) {
                this.repath = REPATH;
                this.merc.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0);
            }
        } else this.merc.m_21573_().m_26573_();

        if (!t.mayCrank(this.merc)) {
            // not at its spot yet; give up once the walk took too long
            if (this.walk >= WALK_GIVE_UP) { pass(level, t); this.job = null; }
            return;
        }
        boolean beat = ++this.cranks % CRANK_EVERY == 0;
        switch (this.role) {
            case WHEEL -> {
                this.merc.m_21563_().m_24960_(t, 30.0F, 30.0F);
                this.merc.showTask(Mercenary.TASK_TSAR_WHEEL, LABEL);
                if (beat && t.crank(this.merc)) {
                    tsarWheels++;
                    if (t.reload() > 0) this.merc.setAct(MercAct.WHEEL);
                }
            }
            case LOADER -> {
                this.merc.m_21563_().m_24960_(t, 30.0F, 30.0F);
                this.merc.showTask(Mercenary.TASK_TSAR_LOADER, LABEL);
                // It carries a shell only when the mortar is idle and its load is below 100.
                if (beat && t.carry(this.merc) && t.reload() == 0 && t.load() < 100 && t.hasShells()) {
                    tsarCarries++;
                    this.merc.setAct(MercAct.CARRY);
                }
            }
            case GUNNER -> {
                // look at the crew's foe, else the linked foe, else along the barrel
                Entity aim = t.crewFoe() != null ? level.m_8791_(t.crewFoe())
                        : t.linkFoe() != null ? level.m_8791_(t.linkFoe()) : null;
                if (aim != null) this.merc.m_21563_().m_24960_(aim, 30.0F, 30.0F);
                else {
                    Vec3 ahead = t.pivot().m_82549_(t.aim().m_82490_(8.0));
                    this.merc.m_21563_().m_24946_(ahead.f_82479_, ahead.f_82480_, ahead.f_82481_);
                }
                this.merc.showTask(Mercenary.TASK_TSAR_GUNNER, LABEL);
                if (beat && t.aimBy(this.merc)) tsarAims++;
            }
            default -> {
            }
        }
    }

    // --- the refill run ---

    private boolean planRefill(ServerLevel level) {
        this.chest = foodChest(level);
        Container c = this.chest != null ? MercFood.container(level, this.chest) : null;
        int range = SZConfig.mercsEngineerAmmoRange();
        // Without a bed chest and with the ammo search turned off, there is nothing to refill
        // from.
        if (c == null && range <= 0) return false;
        this.stops.clear();
        List<Ballista> list = new ArrayList<>(engines(level));
        // its post is included even outside the zone
        Ballista post = post(level);
        if (post != null && !list.contains(post)) list.add(post);

        boolean fromChest = false;
        for (Ballista b : list) {
            boolean chestHas = c != null && needs(b, c);
            // An engine becomes a stop when the bed chest can feed it, or when a container in
            // range can.
            if (!chestHas && (range <= 0 || ammoFor(level, b) == null)) continue;
            this.stops.add(b);
            fromChest |= chestHas;
        }
        if (this.stops.isEmpty()) return false;
        // the bed chest is the first stop only when it feeds an engine
        Vec3 from = fromChest ? Vec3.m_82512_(this.chest) : this.merc.m_20182_();
        // The stops are sorted by distance from the chest when the run starts there, otherwise
        // from the merc.
        this.stops.sort(Comparator.comparingDouble(b -> b.m_20238_(from)));
        if (!fromChest) this.chest = null;
        this.job = Job.REFILL;
        this.posted = false;
        // A stop of -1 sends the run to the bed chest first.
        this.stop = fromChest ? -1 : 0;
        this.walk = 0;
        return true;
    }

    /** The nearest usable container at its bed. */
    @Nullable
    private BlockPos foodChest(ServerLevel level) {
        BlockPos bed = this.merc.bed();
        if (bed == null) return null;
        for (BlockPos pos : MercFood.containers(level, bed, this.merc.foodChest(), 12.0, MercFood.LOOK_AT))
            if (MercFood.container(level, pos) != null) return pos;
        return null;
    }

    /** Any rack not full and the container holds something that fits it. */
    private static boolean needs(Ballista b, Container c) {
        for (int side = 0; side < b.racks(); side++) {
            ItemStack rack = b.rack(side);
            if (rack.m_41613_() >= b.rackSize()) continue;
            for (int i = 0; i < c.m_6643_(); i++) {
                ItemStack s = c.m_8020_(i);
                if (!s.m_41619_() && (rack.m_41619_() ? b.accepts(s, side) : ItemStack.m_150942_(s, rack)))
                    return true;
            }
        }
        return false;
    }

    private void refill(ServerLevel level) {
        // A fight ends the refill run at once, which leaves the rest of the stops undone.
        if (inFight() || this.chest == null && this.stop < 0) { this.job = null; return; }
        if (this.stop < 0) {
            Vec3 at = Vec3.m_82539_(this.chest);
            // 7.25 is the squared distance to the chest centre, about 2.7 blocks.
            if (this.merc.m_20238_(at) <= 7.25) {
                this.merc.m_21573_().m_26573_();
                this.merc.lid(this.chest);
                this.merc.m_6674_(InteractionHand.MAIN_HAND);
                next();
                return;
            }
            if (--this.repath <= 0) {
                this.repath = REPATH;
                this.merc.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 0.8);
            }
            if (++this.walk > WALK_GIVE_UP) this.job = null;
            return;
        }
        if (this.stop >= this.stops.size()) { this.job = null; return; }
        Ballista b = this.stops.get(this.stop);
        if (!b.m_6084_()) { next(); return; }
        double dx = b.m_20185_() - this.merc.m_20185_(), dz = b.m_20189_() - this.merc.m_20189_(), dy = b.m_20186_() - this.merc.m_20186_();
        if (dx * dx + dz * dz > REACH_FLAT * REACH_FLAT || Math.abs(dy) > REACH_UP) {
            walkTo(b, 0.8);
            if (++this.walk > WALK_GIVE_UP) next();
            return;
        }
        this.merc.m_21573_().m_26573_();
        this.merc.m_21563_().m_24960_(b, 30.0F, 30.0F);

        boolean took = false;
        if (SZConfig.mercsEngineerAmmoRange() > 0) for (BlockPos at : ammoNear(level, b)) {
            Container near = MercFood.container(level, at);
            // An engine refills from every nearby container first, then from the bed chest.
            if (near != null && b.refillFrom(near, Integer.MAX_VALUE) > 0) {
                this.merc.lid(at);
                took = true;
            }
        }
        Container c = this.chest != null ? MercFood.container(level, this.chest) : null;
        if (c != null && b.refillFrom(c, Integer.MAX_VALUE) > 0) took = true;
        if (took) {
            refills++;
            this.merc.m_6674_(InteractionHand.MAIN_HAND);
        }
        next();
    }

    private void next() {
        this.stop++;
        this.walk = 0;
        this.repath = 0;
    }

    // --- the ammo hunt ---

    /**
     * Containers within the ammo range of the engine, nearest first, at most
     * {@link #AMMO_CONTAINERS}.
     * @see MercFood#containers
     */
    public static List<BlockPos> ammoNear(ServerLevel level, Ballista b) {
        int range = SZConfig.mercsEngineerAmmoRange();
        if (range <= 0) return List.of();
        // The search takes the containers within the configured range, at most 24 of them.
        List<BlockPos> found = MercFood.containers(level, b.m_20183_(), null, range, 8 * 3);
        // kept barrels are not touched
        found.removeIf(p -> KeptBarrels.kept(NestAccess.blockEntity(level, p)));
        // The result is capped at the 12 nearest containers, so a distant chest past that cap is
        // never used.
        return found.size() > AMMO_CONTAINERS ? found.subList(0, AMMO_CONTAINERS) : found;
    }

    /** The nearest container in range holding something {@code b} takes. */
    @Nullable
    public static BlockPos ammoFor(ServerLevel level, Ballista b) {
        return ammoFor(level, b, null);
    }

    /** {@code ammoFor} skipping the containers the predicate rejects. */
    @Nullable
    private static BlockPos ammoFor(ServerLevel level, Ballista b, @Nullable Predicate<BlockPos> skip) {
        for (BlockPos at : ammoNear(level, b)) {
            if (skip != null && skip.test(at)) continue;
            Container c = MercFood.container(level, at);
            if (c != null && needs(b, c)) return at;
        }
        return null;
    }

    /** The current rack is empty and the spare one holds fewer than {@link #LOW}. */
    public static boolean low(Ballista b) {
        return b.racks() < 2 ? b.rack(0).m_41619_()
                : b.rack(b.side()).m_41619_() && b.rack(1 - b.side()).m_41613_() < LOW;
    }

    private boolean fetchFailed(ServerLevel level, Ballista e, BlockPos at) {
        // The key joins the engine UUID and the packed chest position, so one chest may still be
        // tried for a different engine.
        Long until = this.failed.get(e.m_20148_() + "@" + at.m_121878_());
        return until != null && level.m_46467_() < until;
    }

    private void failFetch(ServerLevel level, Ballista e, @Nullable BlockPos at) {
        if (at == null) return;
        long now = level.m_46467_();
        this.failed.values().removeIf(t -> t <= now);
        // When the map is full the whole thing is cleared, so it never holds more than 32 entries.
        if (this.failed.size() >= FAILS_MAX) this.failed.clear();
        this.failed.put(e.m_20148_() + "@" + at.m_121878_(), now + FETCH_SKIP);
        fetchFails++;
        // each unreachable chest is reported once
        if (this.toldChests.size() >= FAILS_MAX) this.toldChests.clear();
        if (this.toldChests.add(at.m_121878_()))
            this.merc.tell(Component.m_237110_("zenrovel.merc.engineer.no_way_chest",
                    this.merc.m_7755_(),
                    at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(), e.m_7755_())
                    .m_130940_(ChatFormatting.YELLOW));
    }

    /** Starts fetching ammo for the engine from the nearest container that has some. */
    private boolean fetchFor(ServerLevel level, Ballista e, boolean post) {
        if (SZConfig.mercsEngineerAmmoRange() <= 0 || !e.m_6084_()
                || e.m_146895_() instanceof Player) return false;
        BlockPos at = ammoFor(level, e, p -> fetchFailed(level, e, p));
        if (at == null) return false;
        // posted is saved because begin clears it.
        boolean wasPosted = post || this.posted;
        // It dismounts before it goes, so the engine is free while it is away.
        if (this.merc.m_20202_() == e) { this.merc.manning = false; this.merc.m_8127_(); }
        begin(Job.FETCH, e);
        this.posted = wasPosted;
        this.fetchFrom = at;
        this.walk = 0;
        this.repath = 0;
        return true;
    }

    private void fetch(ServerLevel level) {
        Ballista e = this.engine;
        if (e == null || !e.m_6084_() || this.fetchFrom == null) { this.job = null; return; }
        SimpleContainer carry = this.merc.carry();
        if (carry.m_7983_()) {

            Container c = MercFood.container(level, this.fetchFrom);
            if (c == null) { this.job = null; return; }
            Vec3 at = Vec3.m_82512_(this.fetchFrom);
            // the chest is within hand reach and in sight
            if (boxDistanceSq(this.merc.m_146892_(), new AABB(this.fetchFrom)) <= MOUNT_REACH * MOUNT_REACH
                    && seesChest(this.merc.m_146892_(), this.fetchFrom)) {
                this.merc.m_21573_().m_26573_();
                this.merc.m_21563_().m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);

                // It checks the engine is reachable before taking anything, so it never walks off
                // with ammo it cannot deliver.
                if (!reachable(level, e)) {
                    // no way from here to the engine
                    failFetch(level, e, this.fetchFrom);
                    this.job = null;
                    return;
                }
                this.merc.lid(this.fetchFrom);
                this.merc.m_6674_(InteractionHand.MAIN_HAND);
                // Nothing taken ends the job. The carry origin is still recorded, and it is empty
                // then.
                if (take(e, c) == 0) this.job = null;

                this.merc.carryFrom(this.fetchFrom);
                this.walk = 0;
                this.repath = 0;
                return;
            }
            if (--this.repath <= 0) {
                this.repath = REPATH;
                Path path = this.merc.m_21573_().m_7864_(this.fetchFrom, 1);
                // A null path while grounded or in water means no way. While airborne it just
                // waits.
                if (path == null ? (this.merc.m_20096_() || this.merc.m_20069_()) : !reachesChest(path, this.fetchFrom)) {
                    giveUpFetch(level, e);
                    return;
                }
                if (path != null) this.merc.m_21573_().m_26536_(path, 1.0);
            }
            if (++this.walk > WALK_GIVE_UP) giveUpFetch(level, e);
            return;
        }
        // It delivers within CRANK_REACH of 2.5, or within hand reach of the engine's box.
        if (atEngine(e, CRANK_REACH)) {
            this.merc.m_21573_().m_26573_();
            this.merc.m_21563_().m_24960_(e, 30.0F, 30.0F);
            if (e.refillFrom(carry, Integer.MAX_VALUE) > 0) {
                fetches++;
                this.merc.m_6674_(InteractionHand.MAIN_HAND);
            }
            // what the engine did not take goes back
            putBack();
            this.fetchFrom = null;
            boolean wasPosted = this.posted;
            begin(jobAt(e), e);
            this.posted = wasPosted;
            this.walk = 0;
            this.repath = 0;
            return;
        }
        walkTo(e, 1.0);
        if (++this.walk > WALK_GIVE_UP) { failFetch(level, e, this.fetchFrom); this.job = null; }
    }

    /** Whether the path ends where the chest is within hand reach and in sight. */
    private boolean reachesChest(Path path, BlockPos at) {
        Node end = path.m_77395_();
        if (end == null) return false;
        Vec3 eye = new Vec3(end.f_77271_ + 0.5, end.f_77272_ + this.merc.m_20192_(), end.f_77273_ + 0.5);
        // A path that reaches the chest counts. Otherwise the end point must be within 4.5 of the
        // chest and have sight of it.
        return path.m_77403_() || boxDistanceSq(eye, new AABB(at)) <= MOUNT_REACH * MOUNT_REACH
                && seesChest(eye, at);
    }

    /** A clear line from the eye to the chest; a chest right next to it, as in a double chest, counts too. */
    private boolean seesChest(Vec3 eye, BlockPos at) {
        BlockHitResult hit = this.merc.m_9236_().m_45547_(new ClipContext(eye, Vec3.m_82512_(at),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.merc));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(at)
                || (hit.m_82425_().m_123333_(at) == 1
                && this.merc.m_9236_().m_7702_(hit.m_82425_()) instanceof ChestBlockEntity);
    }

    /** Remembers the failed chest and goes back to the engine's regular job. */
    private void giveUpFetch(ServerLevel level, Ballista e) {
        failFetch(level, e, this.fetchFrom);
        this.fetchFrom = null;
        boolean wasPosted = this.posted;
        begin(jobAt(e), e);
        this.posted = wasPosted;
        this.walk = 0;
        this.repath = 0;
    }

    // --- HOLD ---

    /**
     * Stays at a dry engine, when the footing is safe and no foe is close.
     */
    private boolean hold(ServerLevel level, @Nullable Ballista e, boolean isPost) {
        // It only holds on safe footing and with no foe within 4.5 blocks.
        if (e == null || !e.m_6084_() || !SafeFooting.on() || foeClose()) return false;
        if (this.merc.m_20202_() != e && (e.m_20160_() || passed(level, e) || !reachable(level, e))) return false;
        // The counter only goes up for a new hold, not when the same one is renewed.
        if (this.job != Job.HOLD || this.engine != e) holdsBegun++;
        begin(Job.HOLD, e);
        this.posted = isPost;
        this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
        return true;
    }

    /** Its target is alive and within 4.5 blocks. */
    private boolean foeClose() {
        LivingEntity t = this.merc.m_5448_();
        double r = 4.5;
        return t != null && t.m_6084_() && this.merc.m_20280_(t) <= r * r;
    }

    private void holdTick(ServerLevel level) {
        Ballista e = this.engine;
        if (e == null || !e.m_6084_() || foeClose() || this.posted && this.merc.duskMealDue() && !inFight()) { this.job = null; return; }
        this.merc.showTask(Mercenary.TASK_NO_BOLTS, LABEL);
        // armed again, or a mortar reloading: decide anew
        if (armed(e) || e instanceof Mortar && e.reload() > 0) { this.calm = 0; replan(level); return; }
        // It stands for CALM/10, which is 20 ticks, then plans anew.
        if (++this.calm < CALM / 10) {
            if (this.merc.m_20202_() == e) return;
            if (!atEngine(e, e instanceof Mortar ? SEAT_REACH : SEAT_REACH)) {
                walkTo(e, 1.0);
                if (++this.walk > WALK_GIVE_UP) { pass(level, e); this.job = null; }
                return;
            }

            this.merc.m_21573_().m_26573_();
            this.merc.m_21563_().m_24960_(e, 30.0F, 30.0F);
            return;
        }
        this.calm = 0;
        replan(level);
    }

    /** Plans again; on a new job it leaves the engine it rides unless the job keeps it there. */
    private void replan(ServerLevel level) {
        Job was = this.job;
        Ballista at = this.engine;
        if (!plan(level)) { this.job = null; return; }
        if (this.job != was || this.engine != at) {
            // It stays seated only when the new job still uses the engine it rides, which means
            // SEAT or HOLD on that same engine.
            if (this.merc.m_20202_() instanceof Ballista v && (v != this.engine || this.job != Job.SEAT && this.job != Job.HOLD)) {

                this.merc.manning = false;
                this.merc.m_8127_();
            }
            this.walk = 0;
            this.calm = 0;
            this.foeLook = 0;
            this.repath = 0;
            this.misaim = 0;
            this.foe = null;
        }
    }

    // --- inventory ---

    /**
     * Moves from the container into its carry what fits the engine's racks,
     * current side first; returns the number of items taken.
     */
    private int take(Ballista b, Container c) {
        SimpleContainer carry = this.merc.carry();
        int took = 0;
        for (int side = 0; side < b.racks(); side++) {
            // The current side is filled first, then the spare side.
            int s = side == 0 ? b.side() : 1 - b.side();
            ItemStack rack = b.rack(s);
            int room = b.rackSize() - rack.m_41613_();
            // an empty rack takes the first fitting kind, then only more of it
            ItemStack kind = rack;
            for (int i = 0; i < c.m_6643_() && room > 0; i++) {
                ItemStack stack = c.m_8020_(i);
                if (stack.m_41619_()
                        || (kind.m_41619_() ? !b.accepts(stack, s)
                        : !ItemStack.m_150942_(stack, kind))) continue;
                // The first fitting stack fixes the kind, as a copy of one item, so an empty rack
                // is never filled with mixed items.
                if (kind.m_41619_()) kind = stack.m_255036_(1);
                int n = Math.min(room, stack.m_41613_());
                ItemStack out = c.m_7407_(i, n);
                ItemStack rest = carry.m_19173_(out);
                if (!rest.m_41619_()) {
                    // what did not fit goes back into the slot
                    stack = c.m_8020_(i);
                    // When the slot emptied, the rest is put back as a new stack. Otherwise it is
                    // added to what is still there.
                    if (stack.m_41619_()) c.m_6836_(i, rest);
                    else stack.m_41769_(rest.m_41613_());
                }
                int moved = out.m_41613_() - rest.m_41613_();
                took += moved;
                room -= moved;
            }
        }
        if (took > 0) c.m_6596_();
        return took;
    }

    /**
     * Puts what it carries back into the container it came from; what does not
     * fit is dropped.
     */
    private void putBack() {
        SimpleContainer carry = this.merc.carry();
        if (carry.m_7983_() || !(this.merc.m_9236_() instanceof ServerLevel level)) {
            this.merc.carryFrom(null);
            return;
        }
        // When no carry origin was recorded, it falls back to the chest it was fetching from.
        BlockPos from = this.merc.carryFrom() != null ? this.merc.carryFrom() : this.fetchFrom;
        this.merc.carryFrom(null);
        Container c = from != null ? MercFood.container(level, from) : null;
        for (int i = 0; i < carry.m_6643_(); i++) {
            ItemStack s = carry.m_8016_(i);
            if (s.m_41619_()) continue;
            // It inserts the way a hopper does. Anything left over is dropped at the merc.
            if (c != null) s = HopperBlockEntity.m_59326_(null, c, s, null);
            if (!s.m_41619_()) this.merc.m_19983_(s);
        }
        if (c != null) c.m_6596_();
    }

    /** Tells the owner, once a night per engine, that it has no ammo anywhere. */
    private void tellNoAmmo(ServerLevel level, Ballista e) {
        // A report is only sent when the engine is empty, no container in range has ammo, and the
        // bed chest has none for it either.
        if (armed(e) || SZConfig.mercsEngineerAmmoRange() > 0 && ammoFor(level, e) != null) return;
        // the bed chest still has some for it
        BlockPos food = foodChest(level);
        Container c = food != null ? MercFood.container(level, food) : null;
        if (c != null && needs(e, c)) return;
        long tod = Math.floorMod(level.m_46468_(), 24000L);
        long day = ModDays.day(level);
        // Times before 12000 belong to the night of the previous day, so the report is sent once
        // per night.
        long night = tod >= 12000L ? day : day - 1L;
        Long was = NO_AMMO.get(e.m_20148_());
        if (was != null && was == night) return;
        // The map is cleared at 256 entries, which may let an engine report again in the same
        // night.
        if (NO_AMMO.size() >= 256) NO_AMMO.clear();
        NO_AMMO.put(e.m_20148_(), night);
        noAmmoTold++;
        String kind = e instanceof Mortar ? "mortar" : e instanceof SoulBrazier ? "brazier" : "ballista";
        this.merc.tell(Component.m_237110_("zenrovel.merc.engineer.no_ammo." + kind, e.m_146903_() + " " + e.m_146904_() + " " + e.m_146907_())
                .m_130940_(ChatFormatting.YELLOW));
    }
}
