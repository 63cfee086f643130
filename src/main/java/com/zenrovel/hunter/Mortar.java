package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The hand-cranked arc gun, built on the ballista: two shell racks, a loader on the crank,
 * and an elevation solver that steps the shell's flight so it can fire over walls.
 */
public class Mortar extends Ballista implements WorldlyContainer, AnalogEntity {
    private static final EntityDataAccessor<Boolean> LINKED =
            SynchedEntityData.m_135353_(Mortar.class, EntityDataSerializers.f_135035_);
    /** Blast radius, synced so the client can read it. */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(Mortar.class, EntityDataSerializers.f_135029_);

    public static final float MIN_ELEV = 45f, MAX_ELEV = 79f;
    public static final float SHELL_SPEED = 1.78f, START_ELEV = 60f;
    public static final double AIM_RANGE = 64.0, LAND_NEAR = 1.5, OVER_WALL_UP = 45.0;
    public static final double PIVOT_Y = 0.5625, BARREL = 0.5;
    /** Hits needed to break the cradle. */
    public static final int HITS = 5;
    /** Ticks a crank keeps the loader counted as on the job. */
    public static final int LOADER_GRACE = 20;
    public static final float PITCH_TURN = 4f;
    /** Auto/crew shots fire once the barrel is within this many degrees of the solution. */
    public static final double AUTO_CONE = 2.0, LEAD_MAX = 6.0;
    public static final int AUTO_TURN_TICKS = 20, MAX_RUNS = 40, FLIGHT = 200;
    // Crew card (huntersMortarCrewFires): where to ask around and how patient to be.
    public static final int CREW_EVERY = 20, CREW_WANT = 60, CREW_LOOK = 48, CREW_FRIENDS = 32, CREW_TRIES = 3;
    private static final int FEED_EVERY = 20, LINE_EVERY = 20, RESOLVE_EVERY = 10, DRY_EVERY = 10;
    /** Entity event that starts the client-side recoil. */
    public static final byte RECOIL = 61;
    /** Shot counters read by tests. */
    public static int testShots, testAutoShots, testRuns, testCrewShots;
    @Nullable public static Vec3 testCrewAim;
    /** Translation key of the last actionbar line, read by tests. */
    @Nullable public static String testLine;

    public enum Status {
        OK(""),
        TOO_CLOSE("zenrovel.mortar.too_close"),
        TOO_FAR("zenrovel.mortar.too_far"),
        NO_TARGET("zenrovel.mortar.no_target"),
        BLOCKED("zenrovel.mortar.blocked");
        public final String line;
        Status(String line) { this.line = line; }
    }

    /**
     * A solve result: status, elevation, and the simulated path with its muzzle start and
     * direction.
     */
    public record Solution(Status status, float elevation, @Nullable Vec3 point,
                           Vec3 start, Vec3 dir, List<Vec3> path, int ticks, int runs) {
        public boolean ok() { return status == Status.OK; }
        static Solution fail(Status status, @Nullable Vec3 point, int runs) {
            return new Solution(status, 0f, point, Vec3.f_82478_, Vec3.f_82478_, List.of(), 0, runs);
        }
    }

    /** Launch parameters: shell speed, elevation window in degrees, pivot height and barrel length. */
    public record Arc(double speed, float minElev, float maxElev, double pivotY, double barrel) {
        /** Same fittings at another speed. */
        public Arc at(double speed) { return new Arc(speed, minElev, maxElev, pivotY, barrel); }
    }

    /** The mortar's arc at the given shell speed. */
    public static Arc arc(double speed) {
        return new Arc(speed, MIN_ELEV, MAX_ELEV, PIVOT_Y, BARREL);
    }

    public Arc arc() { return arc(shellSpeed()); }

    /** Over-wall point cache, keyed to the rider's look and the game time. */
    private float wallPitch = Float.NaN, wallYaw;
    private long wallAt;
    @Nullable private Vec3 wallPoint;

    /** Who's on the crank, and when they last cranked. */
    private int loaderId = -1;
    private long loaderAt = Long.MIN_VALUE / 2;
    /** Sculk link: the marked foe, who marked it, and until when. */
    @Nullable private UUID linkFoe;
    @Nullable private UUID linkBy;
    private long linkUntil;
    private long nextSolve;
    private int autoTicks;
    private boolean toldOut;
    /** Crew fire: the chosen foe, and until when a loader is wanted. */
    @Nullable private UUID crewFoe;
    private long crewWanted = Long.MIN_VALUE / 2;
    private long lastLine = -LINE_EVERY, lastDry = -DRY_EVERY;
    private boolean racksDirty = true;

    public float recoil, recoilO;

    public Mortar(EntityType<? extends Mortar> t, Level l) { super(t, l); }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(LINKED, false);
        f_19804_.m_135372_(RADIUS, 4f);
    }

    @Override
    public void place(double x, double y, double z, float yaw, @Nullable Player placer) {
        super.place(x, y, z, yaw, placer);
        m_146926_(-START_ELEV);
        int rt = reloadTicks();
        // The mortar is placed uncharged: a full reload must be cranked before the first shot.
        setReload(rt, Math.max(1, rt)); // cold start
    }

    @Override public int rackSize() { return 16; }
    @Override public int reloadTicks() { return Math.max(1, SZConfig.huntersMortarReloadTicks()); }

    @Override
    public boolean accepts(ItemStack stack, int side) {
        ShellKind kind = ShellKind.of(stack);
        // Big shells are refused by both racks, even though loads still lets the click through to
        // the refusal message.
        return kind != null && kind != ShellKind.BIG;
    }

    @Override protected boolean loads(ItemStack held) {
        return ShellKind.of(held) != null || BoltKind.of(held) != null; }
    @Override protected String refusal(ItemStack held) { return "zenrovel.mortar.shells_only"; }
    @Override protected String otherKind() { return "zenrovel.mortar.other"; }

    @Override protected SoundEvent loadSound() { return SoundEvents.f_11677_; }
    @Override public int hitsToBreak() { return HITS; }
    @Override public Item item() { return ModItems.MORTAR.get(); }
    @Override protected Component title() { return Component.m_237115_("container.zenrovel.mortar"); }

    // --- shots ---

    /** Launch speed; tests may override it through the config. */
    public float shellSpeed() {
        return SZConfig.testShellSpeed > 0 ? (float) SZConfig.testShellSpeed : SHELL_SPEED;
    }

    public double radius() {
        // The client reads the synced value.
        return m_9236_().f_46443_ ? f_19804_.m_135370_(RADIUS) : blastRadius();
    }

    /** Blast radius from the config. */
    protected double blastRadius() { return SZConfig.huntersMortarRadius(); }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // One rider, players only.
        return m_20197_().isEmpty() && passenger instanceof Player;
    }

    /** Whether auto and crew fire may aim at this entity. */
    public static boolean target(@Nullable Entity e) { return BallistaBolt.autoTarget(e); }

    /** Friends that auto and crew fire must not hit; decoys don't count. */
    public static boolean spared(@Nullable Entity e) {
        return MercRules.friend(e) && !(e instanceof DecoyDummy);
    }

    public Vec3 pivot() { return m_20182_().m_82520_(0, PIVOT_Y, 0); }

    /** The rider's current aim point and its cached solution. */
    @Nullable public Vec3 aimPoint() { return aimPoint; }
    @Nullable public Solution solution() { return solution; }
    @Nullable private Vec3 aimPoint;
    @Nullable private Solution solution;
    @Nullable private Vec3 solvedFor;

    // --- aim geometry ---

    /**
     * Free-aim pick: the first living entity along the rider's look, else the clipped block
     * point.
     */
    private record Look(@Nullable Vec3 entity, Vec3 at, boolean block, boolean unloaded) {}

    @Nullable
    public static Vec3 aimPoint(Level level, Player rider, @Nullable Entity seat) {
        Look look = look(level, rider, seat);
        return look.entity() != null ? look.entity() : look.block() ? look.at() : null;
    }

    private static Look look(Level level, Player rider, @Nullable Entity seat) {
        Vec3 eye = rider.m_146892_();
        Vec3 dir = Vec3.m_82498_(rider.m_146909_(), rider.m_146908_());
        // Clip the look ray against blocks.
        var clip = BoltPath.clip(level, eye, eye.m_82549_(dir.m_82490_(AIM_RANGE)), false);
        Vec3 stop = clip.at();
        EntityHitResult hit = ProjectileUtil.m_37304_(level, rider, eye, stop,
                new AABB(eye, stop).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_()
                        && e.m_6087_() && e != rider && e != seat && !rider.m_20365_(e));
        return new Look(hit != null ? hit.m_82443_().m_20182_() : null, stop, clip.block(), clip.unloaded());
    }

    /**
     * Where the rider is aiming: an entity first, then a block point beyond the nearest
     * reach, else the point over the wall that the rider's pitch asks for.
     */
    @Nullable public Vec3 aimFor(Player rider) {
        Look look = look(m_9236_(), rider, this);
        if (look.entity() != null) return look.entity();

        Vec3 p = pivot();
        double near = nearest(p, arc());
        // A block hit nearer than the minimum reach can't be struck, so the over-wall point
        // derived from pitch is used instead, and likewise when the look ray hits no block.
        if (!look.block() || flatSq(look.at(), p) < near * near) {
            // Re-solve the over-wall point only when the look moves or the cache is stale.
            long now = m_9236_().m_46467_();
            // The cache is refreshed when pitch or yaw moves more than 0.2 degrees, after 20
            // ticks, or when game time has gone backwards; wrapDegrees keeps a yaw crossing ±180
            // from counting as a large move.
            if (Float.isNaN(wallPitch) || Math.abs(rider.m_146909_() - wallPitch) > 0.2f
                    || Math.abs(Mth.m_14177_(rider.m_146908_() - wallYaw)) > 0.2f
                    || now - wallAt >= 20 || now < wallAt) {
                wallPitch = rider.m_146909_();
                wallYaw = rider.m_146908_();
                wallAt = now;
                wallPoint = overWall(m_9236_(), p, rider.m_146909_(), rider.m_146908_(), arc());
            }
            return wallPoint;
        }
        return look.at();
    }

    private static double flatSq(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Flat range for a look pitch: 0 up lands at the near edge (max elevation),
     * OVER_WALL_UP and beyond at the far edge (min elevation).
     */
    public static double overWallRange(Vec3 pivot, double up, double speed) { return overWallRange(pivot, up, arc(speed)); }
    public static double overWallRange(Vec3 pivot, double up, Arc a) {
        // Pitch is clamped to [0, OVER_WALL_UP] and scaled to [0, 1]; looking 22.5 degrees up
        // gives t = 0.5, halfway between the near and far reach.
        double t = Mth.m_14008_(up, 0, OVER_WALL_UP) / OVER_WALL_UP;
        Vec3 flat = new Vec3(1, 0, 0);
        int[] runs = {0};
        // The floor is taken as the pivot height minus pivotY, which is the cradle's own base.
        double ground = pivot.f_82480_ - a.pivotY();
        double near = reach(pivot, flat, ground, a.maxElev(), a, runs)[0];
        double far = reach(pivot, flat, ground, a.minElev(), a, runs)[0];
        return near + (far - near) * t;
    }

    /** Flat reach at max elevation, down to the cradle's floor. */
    public static double nearest(Vec3 pivot, double speed) { return nearest(pivot, arc(speed)); }

    public static double nearest(Vec3 pivot, Arc a) {
        return reach(pivot, new Vec3(1, 0, 0), pivot.f_82480_ - a.pivotY(), a.maxElev(), a, new int[]{0})[0];
    }

    /**
     * The ground point at the range the pitch asks for, along the yaw. Null when the shell
     * never lands or lands in an unloaded chunk; the ground point itself when the solve fails
     * outright or the shell lands short of half the range.
     */
    @Nullable public static Vec3 overWall(Level level, Vec3 pivot, float xRot, float yRot, double speed) {
        return overWall(level, pivot, xRot, yRot, arc(speed));
    }

    @Nullable public static Vec3 overWall(Level level, Vec3 pivot, float xRot, float yRot, Arc a) {
        double range = overWallRange(pivot, -xRot, a);
        Vec3 flat = Vec3.m_82498_(0, yRot);
        Vec3 ground = new Vec3(pivot.f_82479_ + flat.f_82479_ * range, pivot.f_82480_ - a.pivotY(),
                pivot.f_82481_ + flat.f_82481_ * range);
        Solution sol = solve(level, pivot, ground, a);
        // TOO_CLOSE, TOO_FAR and NO_TARGET have no path to inspect, so the computed ground point
        // is returned as the aim.
        if (sol.status() != Status.OK && sol.status() != Status.BLOCKED) return ground;
        List<Vec3> path = sol.path();
        // A path that ran the full FLIGHT ticks never hit anything, so it has no landing point to
        // offer.
        if (path.isEmpty() || path.size() >= FLIGHT) return null; // no landing in sight
        Vec3 landed = path.get(path.size() - 1);
        // Landing in an unloaded chunk gives no answer.
        BlockPos cell = BlockPos.m_274446_(landed);
        // Chunk coordinates are block coordinates shifted right by 4; a null chunk means the
        // landing spot is not loaded.
        if (level.m_7726_().m_7131_(cell.m_123341_() >> 4, cell.m_123343_() >> 4) == null) return null;
        // Landing under half the range means something caught it: keep the ground point.
        return flatSq(landed, pivot) < range * range * 0.25 ? ground : landed;
    }

    // --- turntable ---

    @Override
    protected void riderAim(Player rider) {
        Vec3 point = aimFor(rider);
        aimPoint = point;
        // Re-solve only when the point appears, disappears or moves.
        if (solution == null || (point == null) != (solvedFor == null)
                || (point != null && point.m_82557_(solvedFor) >= 0.25)) {
            solution = solve(m_9236_(), pivot(), point, arc());
            solvedFor = point;
        }
        float yaw = point != null ? yawTo(point) : rider.m_146908_();
        // Pitch is negative when the barrel is raised, so elevation is negated; without a solution
        // the barrel keeps its current pitch.
        turnTowards(yaw, solution.ok() ? -solution.elevation() : m_146909_());
    }

    private float yawTo(Vec3 point) {
        // The constant converts radians to degrees; the negated x matches the game's yaw
        // convention, where yaw 0 faces +z.
        return (float) (Mth.m_14136_(-(point.f_82479_ - m_20185_()), point.f_82481_ - m_20189_()) * 57.2957763671875);
    }

    @Override
    public void turnTowards(float yaw, float pitch) { // crew cards steer the same turntable
        Arc a = arc();
        // Yaw turns at most 8 degrees a tick and pitch at most PITCH_TURN; the pitch stays within
        // the elevation window, negated because up is negative pitch.
        float dy = Mth.m_14036_(Mth.m_14177_(yaw - m_146908_()), -8f, 8f);
        float target = Mth.m_14036_(pitch, -a.maxElev(), -a.minElev());
        float dp = Mth.m_14036_(target - m_146909_(), -PITCH_TURN, PITCH_TURN);
        m_146922_(Mth.m_14177_(m_146908_() + dy));
        m_146926_(Mth.m_14036_(m_146909_() + dp, -a.maxElev(), -a.minElev()));
    }

    // --- ballistics ---

    /** Muzzle position for a launch: off the frame, down the barrel. */
    public static Vec3 start(Vec3 pivot, Vec3 flat, double elev) { return start(pivot, flat, elev, BARREL); }

    public static Vec3 start(Vec3 pivot, Vec3 flat, double elev, double barrel) {
        return pivot.m_82549_(direction(flat, elev).m_82490_(barrel));
    }

    /** Unit direction at an elevation above flat. */
    public static Vec3 direction(Vec3 flat, double elev) {
        double r = Math.toRadians(elev);
        return new Vec3(flat.f_82479_ * Math.cos(r), Math.sin(r), flat.f_82481_ * Math.cos(r));
    }

    /**
     * Scans elevation downward from the maximum for the one whose reach matches the flat
     * distance, refines it in quarter degrees, then simulates the path; BLOCKED when the
     * path never passes near the point.
     */
    public static Solution solve(Level level, Vec3 pivot, @Nullable Vec3 point, double speed) {
        return solve(level, pivot, point, arc(speed));
    }

    public static Solution solve(Level level, Vec3 pivot, @Nullable Vec3 point, Arc a) {
        if (point == null) return Solution.fail(Status.NO_TARGET, null, 0);
        Vec3 flatV = new Vec3(point.f_82479_ - pivot.f_82479_, 0, point.f_82481_ - pivot.f_82481_);
        double d = flatV.m_82553_();
        // Under one block of flat distance the direction can't be normalised reliably, so the
        // solve gives up before dividing by d.
        if (d < 1.0) return Solution.fail(Status.TOO_CLOSE, point, 0);
        Vec3 flat = flatV.m_82490_(1 / d);

        int[] runs = {0};
        double best = -1;
        double[] high = reach(pivot, flat, point.f_82480_, a.maxElev(), a, runs);
        if (Double.isNaN(high[0])) return Solution.fail(Status.TOO_FAR, point, runs[0]);
        if (high[0] >= d) {
            // Even max elevation overshoots the point: too close, unless within LAND_NEAR.
            if (high[0] - d > LAND_NEAR) return Solution.fail(Status.TOO_CLOSE, point, runs[0]);
            best = a.maxElev();
        } else {
            // Walk down one degree at a time until the reach passes the point, then refine
            // inside that bracket.
            double prev = high[0];
            double prevE = a.maxElev();
            // Stops three runs short of MAX_RUNS so the three quarter-degree refinements that
            // follow a bracket still fit within the budget.
            for (int e = (int) a.maxElev() - 1; e >= (int) a.minElev() && runs[0] < MAX_RUNS - 3; e--) {
                double r = reach(pivot, flat, point.f_82480_, e, a, runs)[0];
                if (Double.isNaN(r)) break;
                // Reach grows as elevation drops within this window, so the first degree whose
                // reach passes d brackets the answer between e and e+1.
                if (r >= d) {
                    double err = Math.min(Math.abs(r - d), Math.abs(prev - d));
                    // The nearer of the two whole-degree ends becomes the starting guess; the
                    // quarter steps at e+0.25, e+0.5 and e+0.75 replace it only when strictly
                    // closer.
                    best = Math.abs(r - d) <= Math.abs(prev - d) ? e : e + 1;
                    // The epsilon keeps rounding from letting q reach e+1.0, which was already
                    // measured as prev.
                    for (double q = e + 0.25; q < e + 1.0 - 1e-6; q += 0.25) {
                        double rq = reach(pivot, flat, point.f_82480_, q, a, runs)[0];
                        if (!Double.isNaN(rq) && Math.abs(rq - d) < err) {
                            err = Math.abs(rq - d);
                            best = q;
                        }
                    }
                    break;
                }
                prev = r;
                prevE = e;
            }
            if (best < 0) {
                // Nothing reached the point: too far, unless within LAND_NEAR of the last reach.
                if (d - prev > LAND_NEAR) return Solution.fail(Status.TOO_FAR, point, runs[0]);
                // The last reach fell within LAND_NEAR of the point, so the lowest elevation tried
                // is accepted as close enough.
                best = prevE;
            }
        }

        double speed = a.speed();
        Vec3 start = start(pivot, flat, best, a.barrel());
        Vec3 dir = direction(flat, best);
        BoltPath.Path path = BoltPath.simulate(level, start, dir, speed, FLIGHT);
        // The reach model ignores blocks; only the full simulated path shows whether terrain
        // catches the shell before it passes within LAND_NEAR of the point.
        if (!near(path.points(), start, point))
            return new Solution(Status.BLOCKED, (float) best, point, start, dir, path.points(), path.points().size(), runs[0]);
        return new Solution(Status.OK, (float) best, point, start, dir, path.points(), path.points().size(), runs[0]);
    }

    // --- lead ---

    /**
     * Solves against where the foe will be when the shell lands, refined over two passes;
     * falls back to the last good solution.
     */
    public static Solution led(Level level, Vec3 pivot, LivingEntity foe, double speed) {
        return led(level, pivot, foe, arc(speed));
    }

    public static Solution led(Level level, Vec3 pivot, LivingEntity foe, Arc a) {
        Vec3 at = foe.m_20182_();
        Vec3 step = BoltPath.velocity(foe);
        Solution sol = solve(level, pivot, at, a);
        // A standing foe needs no lead; a failed first solve is returned as it is.
        if (!sol.ok() || step.m_82556_() < 1e-6) return sol;
        // Flight time depends on the aim point and the aim point on flight time, so each pass
        // re-leads using the previous solution's ticks.
        for (int i = 0; i < 2; i++) { // a fixed point; two passes converge
            Vec3 lead = lead(step, sol.ticks());
            if (lead.m_82556_() <= 0.01) return sol;
            Solution next = solve(level, pivot, at.m_82549_(lead), a);
            if (!next.ok()) return sol; // fall back to tail-chasing rather than losing the shot
            sol = next;
        }
        return sol;
    }

    /** Flat lead over the flight time, capped at LEAD_MAX. */
    public static Vec3 lead(Vec3 step, int ticks) {
        // Only horizontal motion is led, since the solve finds its own height at the target.
        Vec3 flat = new Vec3(step.f_82479_, 0, step.f_82481_).m_82490_(ticks);
        // Comparing squared lengths; longer leads are scaled down to LEAD_MAX blocks in the same
        // direction.
        if (flat.m_82556_() <= LEAD_MAX * LEAD_MAX) return flat;
        return flat.m_82541_().m_82490_(LEAD_MAX);
    }

    // --- reach ---

    /**
     * Flat distance where the shell crosses {@code y} on the way down, from {@code pivot} at
     * {@code elev}, plus flight ticks; the distance is NaN if it never does within FLIGHT ticks.
     */
    static double[] reach(Vec3 pivot, Vec3 flat, double y, double elev, double speed, int[] runs) {
        return reach(pivot, flat, y, elev, arc(speed), runs);
    }

    static double[] reach(Vec3 pivot, Vec3 flat, double y, double elev, Arc a, int[] runs) {
        // Counts every simulation so callers can cap the solver's work; the array is shared across
        // calls as a mutable counter.
        runs[0]++;
        double r = Math.toRadians(elev);
        double speed = a.speed();
        // The shell starts at the muzzle, one barrel length along the launch direction from the
        // pivot, so x begins at barrel*cos(elev) rather than 0.
        double x = a.barrel() * Math.cos(r), h = pivot.f_82480_ + a.barrel() * Math.sin(r);
        double vx = Math.cos(r) * speed, vy = Math.sin(r) * speed;
        for (int t = 0; t < FLIGHT; t++) {
            double nx = x + vx, nh = h + vy;
            // Only a downward crossing counts, so a shell launched from below y is not stopped by
            // the rising half of the arc; a shell still rising at FLIGHT ticks yields NaN.
            if (vy < 0 && nh <= y) {            // crossed y falling: interpolate within the step
                // Linear interpolation inside the tick: with h=10, nh=8 and y=9, frac is 0.5 and
                // the crossing sits halfway along the step. The guard keeps a zero-height step
                // from dividing by zero.
                double frac = h - nh > 1e-9 ? (h - y) / (h - nh) : 0;
                return new double[]{x + (nx - x) * frac, t + frac};
            }
            x = nx;
            h = nh;
            // Per-tick drag of 0.99 on both axes and 0.05 gravity on the vertical; the order of
            // position update, then drag, then gravity must stay in step with BoltPath.simulate or
            // reach and the simulated path disagree.
            vx *= 0.99;
            vy = vy * 0.99 - 0.05;
        }
        return new double[]{Double.NaN, FLIGHT};
    }

    /** Flat reach at an elevation, down to the cradle's floor. */
    public static double range(Vec3 pivot, double elev, Arc a) {
        return reach(pivot, new Vec3(1, 0, 0), pivot.f_82480_ - a.pivotY(), elev, a, new int[]{0})[0];
    }

    private static boolean near(List<Vec3> points, Vec3 start, Vec3 point) {
        final double r2 = LAND_NEAR * LAND_NEAR;
        Vec3 a = start;
        for (Vec3 b : points) {
            if (segment(a, b, point) <= r2) return true;
            a = b;
        }
        return false;
    }

    private static double segment(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        // t is the projection of p onto the segment, clamped to the ends; a zero-length segment
        // falls back to its start point.
        double t = len < 1e-9 ? 0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0, 1);
        return a.m_82549_(ab.m_82490_(t)).m_82557_(p);
    }

    // --- crank ---

    /**
     * Who may crank: alive, not spectating, not riding the mortar, and within three blocks
     * or able to reach it.
     */
    @Override
    public boolean mayCrank(LivingEntity who) {
        if (m_213877_() || !who.m_6084_() || who.m_5833_() || who.m_20202_() == this) return false;
        return who.m_20280_(this) <= 9.0 || EngineerGoal.reaches(who, this);
    }

    @Override
    public boolean crank(LivingEntity who) {
        if (!mayCrank(who)) return false;
        if (!m_9236_().f_46443_) {
            loaderId = who.m_19879_();
            loaderAt = m_9236_().m_46467_();
            setCrew(who.m_19879_());
        }
        return true;
    }

    @Nullable
    public LivingEntity loader() {
        // Subtracting from Long.MIN_VALUE / 2 keeps the difference from overflowing before any
        // crank has happened.
        if (loaderId < 0 || m_9236_().m_46467_() - loaderAt > LOADER_GRACE) return null;
        return m_9236_().m_6815_(loaderId) instanceof LivingEntity who && mayCrank(who) ? who : null;
    }

    /** Clears the loader if it is this entity. */
    protected void leaveCrank(LivingEntity who) {
        if (loaderId == who.m_19879_()) { loaderId = -1; setCrew(-1); }
    }

    public boolean cranking(LivingEntity who) {
        long ago = m_9236_().m_46467_() - loaderAt;
        // ago must not be negative, so a loaderAt stamped after a game-time rewind does not count.
        return loaderId == who.m_19879_() && ago >= 0 && ago <= LOADER_GRACE;
    }

    /** Whether a loader is wanted: a player rider, a sculk link, or crew fire with a recent target and shells. */
    public boolean wantsLoader() {
        return m_146895_() instanceof Player || linked()
                || SZConfig.huntersMortarCrewFires() && m_9236_().m_46467_() < crewWanted && hasShells();
    }

    /** The line shown when there is no loader, else null. */
    @Nullable
    protected Component crewShort(@Nullable Player gunner) {
        return loader() == null ? Component.m_237115_("zenrovel.mortar.alone") : null;
    }

    protected boolean crewReady() { return loader() != null; }

    // --- reads ---

    public boolean charged() { return reload() == 0; }
    public int readyIn() { return reload(); }
    public boolean hasShells() {
        return ShellKind.of(rack(0)) != null || ShellKind.of(rack(1)) != null;
    }

    /** The reload only advances while a loader cranked within the last 6 ticks. */
    @Override
    protected void tickReload() {
        LivingEntity loader = loader();
        if (loader == null) {
            loaderId = -1;
            if (crew() >= 0) setCrew(-1);
        }
        int reload = reload();
        // The reload only moves on if a loader cranked within the last 6 ticks, which is tighter
        // than LOADER_GRACE. A loader standing idle keeps the post but stops advancing the reload.
        if (reload > 0 && loader != null && m_9236_().m_46467_() - loaderAt <= 6) {
            setReload(reload - 1, 0);
            crankSound(reload, reload - 1);
        }
    }

    public boolean linked() { return f_19804_.m_135370_(LINKED); }

    // --- loading ---

    @Override
    public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) {
        // Shells go to the rack clicked, else the other one; with both full, the main hand cranks.
        ItemStack held = player.m_21120_(hand);
        // Only a held load item gets this path; riders and sneaking players fall through to the
        // plain interact.
        if (!(loads(held) && player.m_20202_() != this && !player.m_36341_()))
            return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        int side = sideAt(at);
        // A full or mismatched clicked rack sends the shell to the other rack; if both refuse, the
        // main hand cranks instead, and a crank that fails falls through to load, which handles
        // the refusal.
        if (ShellKind.of(held) != null && !takes(side, held)) {
            if (takes(1 - side, held)) side = 1 - side;
            else if (hand == InteractionHand.MAIN_HAND && crank(player))
                return InteractionResult.CONSUME;
        }
        load(player, side, held);
        return InteractionResult.CONSUME;
    }

    /** Would this stack go in this rack. */
    private boolean takes(int side, ItemStack held) {
        ItemStack rack = rack(side);
        return accepts(held, side)
                && (rack.m_41619_() || ItemStack.m_150942_(rack, held))
                && rack.m_41613_() < rackSize();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Sneaking opens the racks.
        if (player.m_36341_()) {
            if (player instanceof ServerPlayer server) openMenu(server);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (hand != InteractionHand.MAIN_HAND || loads(player.m_21205_()) || player.m_20202_() == this)
            return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // An engineer post click with an empty hand, not while riding, takes priority over
        // cranking or mounting.
        if (player instanceof ServerPlayer server
                && !player.m_20159_() && player.m_21205_().m_41619_() && EngineerPosts.clicked(server, this))
            return InteractionResult.CONSUME;
        // Someone already cranking keeps cranking rather than taking an empty seat.
        if (cranking(player)) {
            crank(player);
            return InteractionResult.CONSUME;
        }
        // An empty seat is taken; otherwise the click cranks.
        if (!m_20160_() && !player.m_20159_())
            return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        return crank(player) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    protected boolean convergeKey() { return false; }

    @Override protected boolean waitsForBarrel() { return false; }

    /**
     * Rider fire: needs a loader, a finished reload and a shell. The shell is spawned here,
     * so no bolt is returned.
     */
    @Override
    @Nullable
    public BallistaBolt fire(@Nullable Player rider) {
        if (m_9236_().f_46443_ || m_213877_() || rider == null) return null;
        Component why = crewShort(rider);
        if (why != null) { line(rider, why); return null; }
        if (!charged()) {
            // The remaining ticks are rounded up to whole seconds: 21 ticks reads as 2.
            line(rider, Component.m_237110_("zenrovel.mortar.reloading", (readyIn() + 19) / 20));
            return null;
        }
        if (ShellKind.of(rack(side())) == null) {
            if (ShellKind.of(rack(1 - side())) != null) { switchSide(); } else {
                dry();
                line(rider, Component.m_237115_("zenrovel.mortar.no_shells"));
                return null;
            }
        }
        ShellKind kind = ShellKind.of(rack(side()));
        Vec3 point = aimFor(rider);
        Solution sol = solve(m_9236_(), pivot(), point, arc());
        solution = sol; solvedFor = point; testRuns = sol.runs();
        if (!sol.ok()) { line(rider, Component.m_237115_(sol.status().line)); return null; }
        launch(rider, kind, sol, false);
        return null;
    }

    private void dry() {
        long now = m_9236_().m_46467_();
        if (now - lastDry >= DRY_EVERY) {
            lastDry = now;
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_11797_, SoundSource.PLAYERS, 1.0f, 0.9f);
        }
    }

    /** Actionbar line, throttled to once a second. */
    private void line(Player player, Component text) {
        long now = m_9236_().m_46467_();
        // now < lastLine resets the throttle if game time runs backwards.
        if (now - lastLine >= LINE_EVERY || now < lastLine) {
            lastLine = now;
            player.m_5661_(text, true);
            testLine = text.m_214077_() instanceof TranslatableContents t
                    ? t.m_237508_() : null;
        }
    }

    private void launch(@Nullable Player owner, ShellKind kind, Solution sol, boolean auto) {
        MortarShell shell = MortarShell.shot(m_9236_(), owner, kind, sol.start(), sol.dir(),
                (float) arc().speed(), auto);
        m_9236_().m_7967_(shell);

        // Creative players don't use up shells.
        if (owner == null || !owner.m_150110_().f_35937_) {
            ItemStack rack = rack(side());
            // The last shell empties the rack; otherwise the count goes down by one.
            setRack(side(), rack.m_41613_() > 1 ? rack.m_255036_(rack.m_41613_() - 1) : ItemStack.f_41583_);
        }
        int rt = reloadTicks();
        setReload(rt, rt);
        if (m_9236_() instanceof ServerLevel server) fired(server, sol);
        m_9236_().m_7605_(this, RECOIL);
        m_146852_(GameEvent.f_157778_, owner);
        if (auto) testAutoShots++; else testShots++;
    }

    /** Muzzle particles and the firing sound. */
    protected void fired(ServerLevel server, Solution sol) {
        Vec3 m = sol.start();
        server.m_8767_(ParticleTypes.f_123755_,
                m.f_82479_, m.f_82480_, m.f_82481_, 12, 0.35, 0.2, 0.35, 0.02);
        server.m_8767_(ParticleTypes.f_123759_,
                m.f_82479_, m.f_82480_, m.f_82481_, 8, 0.25, 0.1, 0.25, 0.05);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.MORTAR_FIRE.get(),
                SoundSource.PLAYERS, 2.0f, 0.9f + f_19796_.m_188501_() * 0.1f);
    }

    @Override
    public void m_7822_(byte id) {
        if (id == RECOIL) { recoil = recoilO = 1f; }
        else super.m_7822_(id);
    }

    // --- sculk link ---

    public void linkMark(LivingEntity foe, long until, @Nullable UUID by) {
        // A new foe resets the turn timer, the out-of-reach notice and the solve delay; re-marking
        // the same foe keeps them.
        if (!foe.m_20148_().equals(linkFoe)) { autoTicks = 0; toldOut = false; nextSolve = 0; }
        linkFoe = foe.m_20148_();
        // The link always lasts at least until the next tick.
        linkUntil = Math.max(until, m_9236_().m_46467_() + 1);
        linkBy = by;
        f_19804_.m_135381_(LINKED, true);
    }

    @Nullable public UUID linkFoe() { return linkFoe; }
    public long linkUntil() { return linkUntil; }

    private void clearLink() {
        linkFoe = null;
        linkBy = null;
        autoTicks = 0;
        f_19804_.m_135381_(LINKED, false);
    }

    /**
     * Fires at the linked foe while the link lasts and nobody rides; tells the marker once
     * when the foe is out of reach.
     */
    private void linkTick(ServerLevel level, long now) {
        if (linkFoe == null) return;
        LivingEntity foe = level.m_8791_(linkFoe) instanceof LivingEntity e && e.m_6084_() ? e : null;
        if (foe == null || now >= linkUntil || !SZConfig.huntersSculkLink()) { clearLink(); return; }
        // While the mortar is ridden, uncharged, unmanned or waiting out a failed solve, auto fire
        // holds and the turn timer restarts.
        if (m_20160_() || !charged() || !crewReady() || now < nextSolve) { autoTicks = 0; return; } // a rider is the trigger now
        if (!autoShot(level, foe, now, false) && !toldOut && linkBy != null
                && level.m_46003_(linkBy) instanceof ServerPlayer marker) {
            toldOut = true;
            marker.m_5661_(Component.m_237115_("zenrovel.link.out_of_reach"), true);
        }
    }

    /**
     * One auto-fire step: switch racks if needed, solve with lead, turn, and fire once
     * aligned or after AUTO_TURN_TICKS. False only when the foe can't be reached.
     */
    private boolean autoShot(ServerLevel level, LivingEntity foe, long now, boolean crew) {
        if (ShellKind.of(rack(side())) == null) {
            if (ShellKind.of(rack(1 - side())) != null) switchSide();
            // An empty rack counts as success: this tick is spent switching, or waiting for
            // shells, and the out-of-reach notice is not sent.
            return true;
        }
        Solution sol = led(level, pivot(), foe, arc());
        // A failed solve holds off the next attempt for RESOLVE_EVERY ticks.
        if (!sol.ok()) { nextSolve = now + RESOLVE_EVERY; return false; }
        turnTowards(yawTo(sol.point()), -sol.elevation());
        // Angle between the barrel and the solved direction, with the dot product clamped so
        // rounding can't push acos outside its domain.
        double off = Math.toDegrees(Math.acos(Mth.m_14008_(aim().m_82526_(sol.dir()), -1, 1)));
        if (off <= AUTO_CONE || ++autoTicks >= AUTO_TURN_TICKS) {
            autoTicks = 0;
            // The shot is called off and the target dropped when a friend stands within one block
            // past the blast radius of the landing point.
            if (crew && sparedNear(level, sol.point(), blastRadius() + 1)) { crewFoe = null; return true; } // a friend would catch this blast
            // The loader is read before launch resets the reload.
            LivingEntity loader = loader();
            launch(null, ShellKind.of(rack(side())), sol, true);
            if (crew) {
                testCrewShots++;
                testCrewAim = sol.point();
                if (loader instanceof ServerPlayer p) p.m_5661_(
                        Component.m_237115_("zenrovel.mortar.crew_fires"), true);
            }
        }
        return true;
    }

    /**
     * Crew fire: every CREW_EVERY ticks pick a target, then fire at it when charged and
     * manned, while there's no link, no rider and shells on the racks.
     */
    private void crewTick(ServerLevel level, long now) {
        if (!SZConfig.huntersMortarCrewFires() || linkFoe != null
                || m_20160_()
                || !hasShells()) { crewFoe = null; return; }
        // Adding the entity id staggers target picks between mortars that share a tick count.
        if ((f_19797_ + m_19879_()) % CREW_EVERY == 0) {
            LivingEntity t = crewTarget(level);
            crewFoe = t != null ? t.m_20148_() : null;
            // A found target keeps a loader wanted for CREW_WANT ticks.
            if (t != null) crewWanted = now + CREW_WANT;
        }
        if (crewFoe == null) return;
        LivingEntity foe = level.m_8791_(crewFoe) instanceof LivingEntity e && e.m_6084_() ? e : null;
        if (foe == null) { crewFoe = null; return; } // gone or dead: pick again next cadence
        if (!charged() || !crewReady() || now < nextSolve) { autoTicks = 0; return; }
        if (!autoShot(level, foe, now, true)) crewFoe = null;
    }

    /**
     * Picks a foe within range: marked ones first, then those with the most foes in the
     * blast, then the nearest. Foes near friends are skipped, and at most CREW_TRIES are solved.
     */
    @Nullable
    public LivingEntity crewTarget(ServerLevel level) {
        // Candidates must sit between the minimum reach and the far edge of the over-wall range,
        // each widened by LAND_NEAR.
        double r = blastRadius(), near = Math.max(1, nearest(pivot(), arc()) - LAND_NEAR), far = overWallRange(pivot(), 45, arc()) + LAND_NEAR;
        double wide = far + r + 1;
        Vec3 p = m_20182_();
        List<LivingEntity> foes = new ArrayList<>(), friends = new ArrayList<>();
        // The search box is widened by the blast radius plus one so friends just outside range
        // still count; foes and friends are capped to bound the work.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(p, p).m_82377_(wide, 24, wide), LivingEntity::m_6084_)) {
            if (target(e)) { if (foes.size() < CREW_LOOK) foes.add(e); }
            else if (spared(e) && friends.size() < CREW_FRIENDS) friends.add(e);
        }
        List<LivingEntity> picks = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (LivingEntity f : foes) {
            double d = flatSq(f.m_20182_(), p);
            if (d < near * near || d > far * far) continue;
            int n = 0;
            // Comparing squared distances: n is the number of other foes inside the blast radius
            // around f.
            for (LivingEntity o : foes) if (o != f && o.m_20280_(f) <= r * r) n++;
            picks.add(f);
            scores.add(n);
        }
        Integer[] order = new Integer[picks.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Marked foes come first, then more foes in the blast, then the nearest.
        java.util.Arrays.sort(order, Comparator
                .<Integer>comparingInt(i -> SightMarks.marked(picks.get(i)) ? 0 : 1)
                .thenComparingInt(i -> -scores.get(i))
                .thenComparingDouble(i -> picks.get(i).m_20280_(this)));
        int tried = 0;
        for (int i : order) {
            LivingEntity f = picks.get(i);
            boolean spare = false;
            for (LivingEntity o : friends)
                if (o.m_20280_(f) <= (r + 1) * (r + 1)) { spare = true; break; }
            if (spare) continue;
            // Only CREW_TRIES solves are attempted per pick, since each led solve runs several
            // flight simulations.
            if (tried++ >= CREW_TRIES) return null;
            if (led(level, pivot(), f, arc()).ok()) return f;
        }
        return null;
    }

    private static boolean sparedNear(ServerLevel level, Vec3 at, double r) {
        return !level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(r),
                e -> e.m_6084_() && spared(e) && e.m_20238_(at) <= r * r).isEmpty();
    }

    @Nullable public UUID crewFoe() { return crewFoe; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            recoilO = recoil;
            recoil = Math.max(0, recoil - 0.125f);
            return;
        }
        if (m_213877_()) return;
        if (!(m_9236_() instanceof ServerLevel server)) return;

        // Refreshed every tick so the client sees config changes to the radius.
        f_19804_.m_135381_(RADIUS, (float) blastRadius());
        if (!(m_146895_() instanceof Player)) {
            aimPoint = null;
            solution = null;
            solvedFor = null;
        }
        // Comparators are told about rack changes once per tick, however many changes came in.
        if (racksDirty) { racksDirty = false; signalChanged(); }
        long now = server.m_46467_();
        linkTick(server, now);
        crewTick(server, now);

        if ((f_19797_ + m_19879_()) % FEED_EVERY == 0) Wiring.feed(this);
    }

    /** Defers the comparator update to the next tick. */
    @Override protected void racksChanged() { racksDirty = true; }

    @Override protected boolean feedsFromChests() { return false; }

    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        // Only removals that destroy the mortar update comparators, so one unloaded with its chunk
        // does not.
        if (!m_9236_().f_46443_ && reason.m_146965_()) signalChanged();
    }

    /** Updates comparators next to the mortar. */
    protected void signalChanged() {
        m_9236_().m_46717_(m_20183_(), Blocks.f_50016_);
    }

    /**
     * The comparator level reflects how full both racks are together, out of twice the rack size.
     */
    @Override public int analog() { return AnalogEntity.fill(rack(0).m_41613_() + rack(1).m_41613_(), 2 * rackSize()); }

    // --- WorldlyContainer: two rack slots ---

    @Override public int m_6643_() { return 2; }
    @Override public boolean m_7983_() { return rack(0).m_41619_() && rack(1).m_41619_(); }
    @Override public ItemStack m_8020_(int slot) { return slot == 0 || slot == 1 ? rack(slot) : ItemStack.f_41583_; }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack rack = m_8020_(slot);
        if (rack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        int n = Math.min(count, rack.m_41613_());
        setRack(slot, rack.m_255036_(rack.m_41613_() - n));
        // Both copies come from the rack taken before setRack, so the rack keeps size minus n and
        // the caller gets n.
        return rack.m_255036_(n);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Copied before clearing so the caller gets the stack the slot held.
        ItemStack rack = m_8020_(slot).m_41777_();
        if (slot == 0 || slot == 1) setRack(slot, ItemStack.f_41583_);
        return rack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot == 0 || slot == 1) setRack(slot, stack);
    }

    @Override public int m_6893_() { return rackSize(); }

    @Override
    public void m_6596_() {
        // Re-setting each rack runs the side effects of setRack after outside edits to the stacks.
        setRack(0, rack(0));
        setRack(1, rack(1));
    }

    @Override
    public boolean m_6542_(Player player) { return false; }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot != 0 && slot != 1 || !m_6084_() || !accepts(stack, slot)) return false;
        ItemStack rack = rack(slot);
        return (rack.m_41619_() || ItemStack.m_150942_(rack, stack)) && rack.m_41613_() < rackSize();
    }

    @Override public void m_6211_() { setRack(0, ItemStack.f_41583_); setRack(1, ItemStack.f_41583_); }

    @Override public int[] m_7071_(Direction side) { return new int[]{0, 1}; }

    @Override
    public boolean m_7155_(int slot, ItemStack stack, @Nullable Direction side) {
        return m_7013_(slot, stack);
    }

    /**
     * Automation can put shells in but never take them out.
     */
    @Override public boolean m_7157_(int slot, ItemStack stack, Direction side) { return false; }

    // --- renderer helpers ---

    /** Every {@code every}-th point of the path, the last point excluded: the renderer draws these as dots. */
    public static List<Vec3> dots(Solution sol, int every) {
        List<Vec3> out = new ArrayList<>();
        List<Vec3> path = sol.path();
        // Starts at index every-1 and stops before the last point, so with every = 3 and a
        // 10-point path it takes indices 2, 5 and 8.
        for (int i = every - 1; i < path.size() - 1; i += every) out.add(path.get(i));
        return out;
    }
}
