package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.Defence;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.hunter.BoltPath;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The Sapper Counter: a sapper mercenary guarding its base in the overworld picks the
 *  sappers and bloaters nearest the base, finds a spot on the base's ground from which a
 *  simulated throw reaches one, and throws a flask that defuses what it splashes. */
public final class CounterSappers {

    private CounterSappers() {}

    /**
     * Also the farthest a target may stand from the mercenary, and the horizontal reach of the
     * search box.
     */
    public static final double THROW = 16.0;
    /** The flask's splash reach. */
    public static final double SPLASH = 3.0;
    /**
     * The farthest a throwing spot may be from the mercenary, and the vertical reach of the search
     * box.
     */
    public static final double SPOT_NEAR = 8.0;
    /** How much the target's bounding box is grown for a hit. */
    public static final double HIT = 0.3;
    public static final int SPOTS = 6;
    public static final int WALK_TICKS = 100;
    /**
     * Simulated flights longer than this many ticks count as misses.
     */
    public static final int FLIGHT = 70;
    /** The most targets returned at once, nearest first. */
    public static final int MAX_TARGETS = 4;
    public static final int PATHS = 2;
    public static final long TELL_EVERY = 1200;
    /**
     * Launch speeds tried in turn, slowest first, so the gentlest throw that lands wins.
     */
    public static final double[] SPEEDS = {0.75, 1.0, 1.25};
    /**
     * Per-tick velocity kept, matching the drag the simulation applies each tick.
     */
    public static final double DRAG = 0.99;

    static void clear() {
        testThrows = 0;
        testSoaked = 0;
        // A far-past tick so that the gap to any real game time reads as long ago.
        testLastThrow = -2305843009213693952L;
        testThrowBefore = -2305843009213693952L;
        testLastBy = "";
        testBeforeBy = "";
    }

    /** A living sapper or bloater that is not defused yet. */
    public static boolean target(@Nullable Entity e) {
        if (e instanceof SapperZombie s) return s.m_6084_() && !s.isDefused();
        return e instanceof BloaterZombie b && b.m_6084_() && !b.isDefused();
    }

    public static boolean may(ServerLevel level, Mercenary m) {
        return SZConfig.mercsSapperCounter()
                && m.kind() == MercKind.SAPPER && m.canAct() && !m.m_5803_()
                && m.mode() != MercMode.FOLLOW
                && m.base() != null && level.m_46472_() == Level.f_46428_
                && Defence.atHome(level, m.owner());
    }

    /** The targets within range of the base and the mercenary, outside nests, nearest to
     *  the base first. */
    public static List<Mob> targets(ServerLevel level, Mercenary m, BlockPos base) {
        double range = SZConfig.mercsSapperCounterRange();
        // A mob must be near the base, within throw range of the mercenary, in loaded chunks and
        // outside any nest.
        List<Mob> out = new ArrayList<>(level.m_6443_(Mob.class,
                m.m_20191_().m_82377_(THROW, SPOT_NEAR, THROW),
                e -> target(e) && HomeRegistry.horizontalSq(e.m_20185_(), e.m_20189_(), base) <= range * range
                        && e.m_20280_(m) <= THROW * THROW
                        && NestAccess.loaded(level, e.m_20183_())
                        && NestManager.nestAt(level, e.m_20183_()) == null));
        out.sort(Comparator.comparingDouble(e ->
                HomeRegistry.horizontalSq(e.m_20185_(), e.m_20189_(), base)));
        // Copied so the caller does not hold a view onto the whole list.
        return out.size() > MAX_TARGETS ? new ArrayList<>(out.subList(0, MAX_TARGETS)) : out;
    }

    /** The base's own ground: its known inside if it has one, its guard range from the
     *  site if it does not. */
    public static boolean ours(ServerLevel level, BlockPos base, BlockPos pos) {
        // A base with a known inside uses it exactly; otherwise a circle of guard range around the
        // site stands in.
        if (BaseInside.known(level, base)) return BaseInside.ours(level, base, pos);
        double r = SZConfig.mercsGuardRange();
        return HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, base) <= r * r;
    }

    public static Vec3 hand(Mercenary m) {
        return new Vec3(m.m_20185_(), m.m_20188_() - 0.1, m.m_20189_());
    }

    /** A cell to throw from, {@code null} when the mercenary can already throw from where it
     *  stands, or {@link #NOWHERE} when no reachable cell on the base's ground will do. */
    @Nullable
    public static BlockPos spot(ServerLevel level, Mercenary m, BlockPos base, Mob target) {
        // Standing on the base's ground with a clear arc means no move is needed.
        if (ours(level, base, m.m_20183_()) && aim(level, m, hand(m), target) != null) return null;

        Vec3 flat = new Vec3(target.m_20185_() - m.m_20185_(), 0, target.m_20189_() - m.m_20189_());
        // A target closer than one block horizontally gives no direction to step toward.
        if (flat.m_82556_() < 1.0) return NOWHERE;
        Vec3 dir = flat.m_82541_();
        // A horizontal vector at right angles to the direction, used for the sideways offsets.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // (forward, sideways) offsets toward the target.
        double[][] offsets = {{2, 0}, {4, 0}, {6, 0}, {8, 0}, {4, 2}, {4, -2}};
        double eye = m.m_20192_() - 0.1;
        int paths = 0;
        for (double[] o : offsets) {
            Vec3 at = m.m_20182_().m_82549_(dir.m_82490_(o[0])).m_82549_(side.m_82490_(o[1]));
            // Searches from six above to three below the mercenary's feet for a cell to stand in.
            BlockPos cell = standable(level, BlockPos.m_274561_(at.f_82479_, m.m_20186_(), at.f_82481_));
            // Cells off the base's ground or farther than SPOT_NEAR are skipped before any aim or
            // path work.
            if (cell == null || !ours(level, base, cell) || Vec3.m_82539_(cell).m_82554_(m.m_20182_()) > SPOT_NEAR) continue;
            if (aim(level, m, Vec3.m_82539_(cell).m_82520_(0, eye, 0), target) == null) continue;
            // Pathfinding is costly, so only a few paths are tried per call.
            if (++paths > PATHS) return NOWHERE;
            Path path = SafeFooting.walk(m, base, Vec3.m_82539_(cell));
            // Only complete paths whose footing is safe count.
            if (path == null || !path.m_77403_() || !SafeFooting.safe(path)) continue;
            // Every node of the path must lie on the base's ground, not just its end.
            if (!allOurs(level, base, path)) continue;
            return cell;
        }
        return NOWHERE;
    }

    /** Returned by {@link #spot} when no cell to throw from was found. */
    public static final BlockPos NOWHERE = new BlockPos(0, -1073741824, 0);

    static boolean allOurs(ServerLevel level, BlockPos base, Path path) {
        for (int i = 0; i < path.m_77398_(); i++) {
            if (!ours(level, base, path.m_77375_(i).m_77288_())) return false;
        }
        return true;
    }

    @Nullable
    private static BlockPos standable(ServerLevel level, BlockPos at) {
        // Top first, so the highest standable cell in the column is chosen.
        for (int dy = 6; dy >= -3; dy--) {
            BlockPos c = at.m_6630_(dy);
            if (NestAccess.loaded(level, c) && BaseInside.standable(level, c)) return c;
        }
        return null;
    }

    /** The launch velocity that puts the flask on the target, leading a moving one, or
     *  {@code null} when no simulated arc reaches it unblocked. */
    @Nullable
    public static Vec3 aim(ServerLevel level, Entity thrower, Vec3 from, Mob target) {
        // Aims at the middle of the target's height.
        Vec3 body = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 step = BoltPath.velocity(target);
        AABB box = target.m_20191_().m_82400_(HIT);
        for (double speed : SPEEDS) {
            List<double[]> arcs = arcs(from, body, speed);
            for (double[] arc : arcs) {
                Vec3 to = body;
                double elev = arc[0];
                // A moving target is led by the flight time of the first arc, then the arc is
                // found again for the led point, keeping the elevation nearest the first.
                if (step.m_82556_() > 1.0e-6) {
                    to = body.m_82549_(Mortar.lead(step, (int) Math.round(arc[1])));
                    double[] again = nearest(arcs(from, to, speed), elev);
                    if (again == null) continue;
                    elev = again[0];
                }
                Vec3 v = velocity(from, to, elev, speed);
                // The hit box is moved by the same lead as the aim point.
                if (clear(level, thrower, from, v, box.m_82383_(to.m_82546_(body)), to)) return v;
            }
        }
        return null;
    }

    @Nullable
    private static double[] nearest(List<double[]> arcs, double elev) {
        double[] best = null;
        for (double[] a : arcs) if (best == null || Math.abs(a[0] - elev) < Math.abs(best[0] - elev)) best = a;
        return best;
    }

    static Vec3 velocity(Vec3 from, Vec3 to, double elev, double speed) {
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
        // A target straight above or below falls back to the +x direction so the vector stays
        // defined.
        Vec3 dir = flat.m_82556_() > 1.0e-9 ? flat.m_82541_() : new Vec3(1, 0, 0);
        double r = Math.toRadians(elev);
        return new Vec3(dir.f_82479_ * Math.cos(r) * speed, Math.sin(r) * speed, dir.f_82481_ * Math.cos(r) * speed);
    }

    /** Up to two {elevation, flight ticks} pairs whose simulated throw lands at the
     *  target's horizontal distance. */
    static List<double[]> arcs(Vec3 from, Vec3 to, double speed) {
        double dist = Math.sqrt((to.f_82479_ - from.f_82479_) * (to.f_82479_ - from.f_82479_)
                + (to.f_82481_ - from.f_82481_) * (to.f_82481_ - from.f_82481_));
        double dy = to.f_82480_ - from.f_82480_;
        List<double[]> out = new ArrayList<>(2);
        double prevErr = Double.NaN;
        double prevElev = 0;
        double prevTicks = 0;
        // Elevations from -30 to 85 degrees are tried one degree apart, stopping at two crossings,
        // which gives the flat and the lofted arc.
        for (int e = -30; e <= 85 && out.size() < 2; e++) {
            double[] r = reach(dy, e, speed);
            double err = r == null ? Double.NaN : r[0] - dist;
            // A sign change of the range error between two steps marks an elevation that lands
            // exactly at the distance.
            if (!Double.isNaN(err) && !Double.isNaN(prevErr) && (err == 0 || (prevErr < 0) != (err < 0))) {
                // Linear interpolation between the two degrees; for example errors of -1 then 3
                // give a share of 0.25, so elevation e-1+0.25.
                double share = Math.abs(prevErr - err) > 1.0e-9 ? prevErr / (prevErr - err) : 0;
                out.add(new double[]{prevElev + share, prevTicks + (r[1] - prevTicks) * share});
            }
            prevErr = err;
            prevElev = e;
            prevTicks = r == null ? 0 : r[1];
        }
        return out;
    }

    /** The horizontal distance and ticks at which a throw comes down to height {@code dy},
     *  or {@code null} when it does not within {@link #FLIGHT} ticks. */
    static double[] reach(double dy, double elev, double speed) {
        double r = Math.toRadians(elev);
        double vx = Math.cos(r) * speed, vy = Math.sin(r) * speed;
        double x = 0, y = 0;
        for (int t = 0; t < FLIGHT; t++) {
            double nx = x + vx, ny = y + vy;
            // Only a falling flask can come down to dy, so a rising one passes through it.
            if (vy < 0 && ny <= dy) {
                // Fractional tick where the step crosses dy, so range and time are interpolated
                // inside the tick.
                double share = y - ny > 1.0e-9 ? (y - dy) / (y - ny) : 0;
                return new double[]{x + (nx - x) * share, t + share};
            }
            x = nx;
            y = ny;
            vx *= DRAG;
            vy = vy * DRAG - CounterFlask.GRAVITY;
        }
        return null;
    }

    /** Whether a throw with velocity {@code v0} from {@code from}, stepped a tick at a time,
     *  reaches the box, or lands against a block close to the target with an open line to it. */
    static boolean clear(ServerLevel level, Entity thrower, Vec3 from, Vec3 v0, AABB box, Vec3 to) {
        Vec3 p = from;
        Vec3 v = v0;
        double near = 4.0;
        for (int t = 0; t < FLIGHT; t++) {
            Vec3 n = p.m_82549_(v);
            // Any unloaded cell along the step, including the two corner cells, counts as a miss
            // so no chunk is loaded by aiming.
            if (!NestAccess.loaded(level, BlockPos.m_274446_(n))
                    || !NestAccess.loaded(level, BlockPos.m_274561_(n.f_82479_, n.f_82480_, p.f_82481_))
                    || !NestAccess.loaded(level, BlockPos.m_274561_(p.f_82479_, n.f_82480_, n.f_82481_))) return false;
            BlockHitResult hit = level.m_45547_(new ClipContext(p, n, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, thrower));
            Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? n : hit.m_82450_();
            if (box.m_82390_(p) || box.m_82371_(p, end).isPresent()) return true;
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Backs off a tenth of a block from the impact along the flight so the line test
                // starts outside the block.
                Vec3 back = hit.m_82450_().m_82546_(n.m_82546_(p).m_82541_().m_82490_(0.1));
                // A throw that meets a block still counts if it lands within two blocks of the aim
                // point (squared distance 4) and the splash can see the target.
                return hit.m_82450_().m_82557_(to) <= near && open(level, back, to, thrower);
            }
            // Gives up once the flask falls four blocks below the target.
            if (n.f_82480_ < to.f_82480_ - 4.0) return false;
            p = n;
            v = new Vec3(v.f_82479_ * DRAG, v.f_82480_ * DRAG - CounterFlask.GRAVITY, v.f_82481_ * DRAG);
        }
        return false;
    }

    /** Whether the straight line between the two points meets no block. */
    static boolean open(ServerLevel level, Vec3 from, Vec3 to, @Nullable Entity by) {
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                by)).m_6662_() == HitResult.Type.MISS;
    }

    /** Throws a flask at the target; {@code false} when no arc reaches it. */
    public static boolean throwAt(ServerLevel level, Mercenary m, Mob target) {
        Vec3 v = aim(level, m, hand(m), target);
        if (v == null) return false;
        CounterFlask flask = new CounterFlask(level, m);
        flask.m_20256_(v);
        level.m_7967_(flask);
        m.m_21563_().m_24960_(target, 30, 30);
        m.m_6674_(InteractionHand.MAIN_HAND);
        level.m_6263_(null, m.m_20185_(), m.m_20186_(), m.m_20189_(),
                SoundEvents.f_12437_, SoundSource.NEUTRAL, 0.5f,
                0.4f / (level.f_46441_.m_188501_() * 0.4f + 0.8f));
        // Keeps the previous record so tests can compare the last two throws.
        testThrowBefore = testLastThrow;
        testLastThrow = level.m_46467_();
        testBeforeBy = testLastBy;
        testLastBy = m.m_19879_() + " at " + target.m_19879_();
        testThrows++;
        return true;
    }

    /** A flask lands: the sappers and bloaters it reaches are defused, and the throwing
     *  mercenary reports it at most once per {@link #TELL_EVERY} ticks. */
    public static void splash(ServerLevel level, Vec3 at, CounterFlask flask) {
        level.m_46796_(2002, BlockPos.m_274446_(at), PotionUtils.m_43559_(Potions.f_43599_));
        int sappers = 0;
        int bloaters = 0;
        Vec3 from = at.m_82546_(flask.m_20184_().m_82541_().m_82490_(0.1));
        // Searches four blocks around, a bit beyond SPLASH, so targets whose middle is in reach
        // are found.
        for (Mob e : level.m_6443_(Mob.class, new AABB(at, at).m_82400_(4.0), CounterSappers::target)) {
            Vec3 body = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            // In reach if either the feet or the middle of the body is within SPLASH.
            boolean near = e.m_20182_().m_82557_(at) <= SPLASH * SPLASH || body.m_82557_(at) <= SPLASH * SPLASH;
            // A target the flask lands inside is hit even without a line of sight; others need an
            // open line from just before the impact.
            if (!near || (!e.m_20191_().m_82400_(0.1).m_82390_(at) && !open(level, from, body, flask))) continue;
            if (e instanceof SapperZombie s && s.defuse()) sappers++;
            else if (e instanceof BloaterZombie b && b.defuse()) bloaters++;
        }
        testSoaked += sappers + bloaters;
        // Only a flask thrown by a mercenary reports, and only when something was defused.
        if (sappers + bloaters > 0 && flask.m_19749_() instanceof Mercenary m) {
            long now = level.m_46467_();
            // The second test restarts the timer when the game time has gone back below the last
            // report.
            if (now - m.counterToldAt >= TELL_EVERY || now < m.counterToldAt) {
                m.counterToldAt = now;
                // A sapper message takes precedence when both kinds were defused.
                m.tell(Component.m_237110_(sappers > 0
                                ? "zenrovel.merc.sapper.soaked_sapper" : "zenrovel.merc.sapper.soaked_bloater",
                        m.m_7755_()).m_130940_(ChatFormatting.AQUA));
            }
        }
    }

    /** Throw records kept for tests. */
    public static long testLastThrow = -2305843009213693952L;
    public static long testThrowBefore = -2305843009213693952L;
    public static String testLastBy = "";
    public static String testBeforeBy = "";
    public static int testThrows = 0;
    public static int testSoaked = 0;
}
