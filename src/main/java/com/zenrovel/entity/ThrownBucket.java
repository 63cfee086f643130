package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A water bucket thrown by a {@link WaterCarrierZombie}. Its splash converts lava, douses fire
 * and puts out burning entities.
 */
public class ThrownBucket extends ThrowableItemProjectile {

    /**
     * Must match the value returned by m_7139_, since aim simulates flight with it.
     */
    public static final float GRAVITY = 0.05F;
    private static final double DRAG = 0.99;

    /** The aimed cell is converted only if the splash lands within this of it. */
    public static final double TO_SOURCE = 2.0;
    /** Radius of the splash around where it lands. */
    public static final double AROUND = 1.0;
    /** Burning entities within this are put out. */
    public static final double DOUSE = 2.0;

    /** Ticks of flight before it discards. */
    public static final int MAX_FLIGHT = 60;

    /** Fastest throw aim will pick. */
    private static final double MAX_SPEED = 1.8;
    /** The possible arcs, in ticks, shortest first. */
    private static final int[] FLIGHTS = {8, 11, 14, 18, 22, 26};

    /** The lava cell it was aimed at. */
    @Nullable
    private BlockPos target;

    public ThrownBucket(EntityType<? extends ThrownBucket> type, Level level) {
        super(type, level);
    }

    public ThrownBucket(Level level, LivingEntity thrower, BlockPos target, Vec3 from) {
        super(ModEntities.THROWN_BUCKET.get(), thrower, level);
        this.target = target.m_7949_();
        this.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42447_;
    }

    @Override
    protected float m_7139_() {
        return GRAVITY;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public void m_8119_() {
        // Lava checks and discarding happen only on the server; clients just move and show
        // particles.
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel level) {
            if (this.f_19797_ > MAX_FLIGHT) {
                this.m_146870_();
                return;
            }
            // Lava on this tick's path splashes it right there, if nothing solid is in between.
            Vec3 lava = firstLava(level, this.m_20182_(), this.m_20182_().m_82549_(this.m_20184_()));
            // The clip uses Fluid.NONE, so only solid colliders between the bucket and the lava
            // block the early splash.
            if (lava != null && level.m_45547_(new ClipContext(
                    this.m_20182_(), lava, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS) {
                this.splash(level, lava);
                return;
            }
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_ && this.m_6084_() && this.f_19796_.m_188503_(2) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123804_,
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 0, 0, 0);
        }
    }

    @Nullable
    private static Vec3 firstLava(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // At least one sample even when nearly still; at speed 1.0 the segment is checked at 4
        // points.
        int steps = Math.max(1, Mth.m_14165_(step.m_82553_() / SAMPLE));
        for (int i = 1; i <= steps; i++) {
            Vec3 at = from.m_82549_(step.m_82490_((double) i / steps));
            BlockState state = NestAccess.state(level, BlockPos.m_274446_(at));
            if (state != null && WaterRules.isLava(state)) return at;
        }
        return null;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Passes through monsters and, on the server, anything with a zombie mind.
        return !(entity instanceof Enemy
                || (!this.m_9236_().f_46443_ && ZombieMind.get(entity) != null))
                && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // The splash in m_6532_ handles it.
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        // The alive check keeps a bucket already splashed this tick from splashing twice.
        if (this.m_9236_() instanceof ServerLevel level && this.m_6084_()) this.splash(level, hit.m_82450_());
    }

    private void splash(ServerLevel level, Vec3 at) {
        // Only a living, present thrower converts lava and douses fire.
        WaterCarrierZombie thrower = this.m_19749_() instanceof WaterCarrierZombie c && c.m_6084_() && !c.m_213877_()
                ? c : null;

        if (thrower != null && !WaterRules.ultraWarm(level)) {
            // The aimed cell is converted only if the splash lands within TO_SOURCE of its centre,
            // so a wide miss does nothing there.
            if (this.target != null && Vec3.m_82512_(this.target).m_82554_(at) <= TO_SOURCE) {
                BlockState state = NestAccess.state(level, this.target);
                if (state != null && WaterRules.isLava(state)) {
                    WaterRules.Result r = WaterRules.convert(level, thrower, this.target);
                    if (r == WaterRules.Result.DONE) {
                        thrower.drainFrom(this.target);
                        thrower.wayChanged();
                    } else if (r.refused()) {
                        thrower.refuse(this.target);
                    }
                }
            }

            // Lava and fire within AROUND of the splash.
            BlockPos centre = BlockPos.m_274446_(at);
            // Looks at the 3x3x3 cells around the landing cell; the distance check below trims it
            // to a sphere of radius AROUND.
            for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-1, -1, -1), centre.m_7918_(1, 1, 1))) {
                if (Vec3.m_82512_(pos).m_82554_(at) > AROUND) continue;
                BlockPos cell = pos.m_7949_();
                BlockState state = NestAccess.state(level, cell);
                if (state == null) continue;
                if (WaterRules.isLava(state)) {
                    if (WaterRules.convert(level, thrower, cell) == WaterRules.Result.DONE
                            && state.m_60819_().m_76170_()) {
                        thrower.drainFrom(cell);
                    }
                } else if (WaterRules.isFireInTheWay(state)) {
                    WaterRules.douseFire(level, thrower, cell);
                }
            }
        }

        // Put out burning entities nearby, with or without a thrower.
        if (!WaterRules.ultraWarm(level)) {
            for (LivingEntity burning : level.m_6443_(
                    LivingEntity.class,
                    new AABB(at, at).m_82400_(DOUSE),
                    e -> e.m_6084_() && e.m_6060_())) {
                burning.m_252836_();
            }
        }

        level.m_8767_(ParticleTypes.f_123769_,
                at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 30, 0.6, 0.3, 0.6, 0.15);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11917_, SoundSource.HOSTILE, 1.0f, 1.0f);
        this.m_146870_();
    }

    /**
     * A velocity whose simulated flight reaches the source, or lava within {@link #TO_SOURCE} of
     * it, without hitting anything on the way, or {@code null}.
     */
    @Nullable
    public static Vec3 aim(ServerLevel level, Vec3 from, BlockPos s) {
        return aim(level, from, s, null);
    }

    /**
     * Tries the source's centre, then 1 and 1.5 blocks below it, each with the shortest arc first.
     *
     * {@code budget} is a sample allowance shared across every attempt; once it runs out this
     * returns {@code null}.
     */
    @Nullable
    public static Vec3 aim(ServerLevel level, Vec3 from, BlockPos s, @Nullable int[] budget) {
        Vec3 centre = Vec3.m_82512_(s);
        for (Vec3 to : new Vec3[]{centre, centre.m_82492_(0, 1.0, 0), centre.m_82492_(0, 1.5, 0)}) {
            for (int ticks : FLIGHTS) {
                Vec3 velocity = launchVelocity(from, to, ticks);
                // Throws faster than MAX_SPEED are skipped even when their path is clear.
                if (velocity.m_82553_() <= MAX_SPEED && clear(level, from, velocity, ticks, s, budget)) return velocity;
                // Checked after each try so a spent budget stops the search across all targets and
                // arcs.
                if (budget != null && budget[0] <= 0) return null;
            }
        }
        return null;
    }

    /** Step length when sampling a path segment. */
    private static final double SAMPLE = 0.25;
    /** Width of the box tested along the path. */
    private static final double SIZE = 0.25;

    public static long samples;

    private static boolean clear(ServerLevel level, Vec3 from, Vec3 velocity, int ticks, BlockPos s, @Nullable int[] budget) {
        Vec3 pos = from;
        Vec3 v = velocity;
        Vec3 centre = Vec3.m_82512_(s);
        // Two extra ticks let a throw that slightly overshoots its planned arc still reach the
        // cell.
        for (int i = 0; i < ticks + 2; i++) {
            // This tick's movement, split into steps of at most SAMPLE.
            int steps = Math.max(1, Mth.m_14165_(v.m_82553_() / SAMPLE));
            for (int t = 1; t <= steps; t++) {
                // Decrements before sampling; a budget of N allows exactly N samples across every
                // call sharing it.
                if (budget != null && --budget[0] < 0) return false;
                Vec3 at = pos.m_82549_(v.m_82490_((double) t / steps));
                samples++;

                BlockPos cell = BlockPos.m_274446_(at);
                // Reaching the aimed cell counts as success before its block is checked, because
                // that cell holds lava.
                if (cell.equals(s)) return true;
                BlockState state = NestAccess.state(level, cell);
                // Unloaded cells end the path as blocked.
                if (state == null) return false;
                if (WaterRules.isLava(state)) return at.m_82554_(centre) <= TO_SOURCE;
                if (blocked(level, at)) return false;
            }
            pos = pos.m_82549_(v);
            // Same drag and gravity order as launchVelocity, so the simulated path matches the
            // computed velocity.
            v = new Vec3(v.f_82479_ * DRAG, v.f_82480_ * DRAG - GRAVITY, v.f_82481_ * DRAG);
        }
        return false;
    }

    /**
     * Whether a {@link #SIZE}-wide box at this point hits a block. Unloaded blocks count as
     * blocking.
     */
    private static boolean blocked(ServerLevel level, Vec3 at) {
        double r = SIZE / 2;
        AABB box = new AABB(
                at.f_82479_ - r, at.f_82480_ - r, at.f_82481_ - r,
                at.f_82479_ + r, at.f_82480_ + r, at.f_82481_ + r);

        int y0 = Mth.m_14107_(box.f_82289_);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++)
        for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++)
        for (int y = y0 - 1; y <= Mth.m_14107_(box.f_82292_); y++) {
            BlockState state = NestAccess.state(level, cell.m_122178_(x, y, z));
            // Unloaded ground is not air.
            if (state == null) return true;
            // The layer below the box counts only for blocks passing m_60779_.
            if (y < y0 && !state.m_60779_()) continue;
            VoxelShape shape = state.m_60812_(level, cell);
            if (!shape.m_83281_()
                    && (shape == Shapes.m_83144_()
                            ? box.m_82314_(x, y, z, x + 1, y + 1, z + 1)
                            : Shapes.m_83157_(shape.m_83216_(x, y, z), Shapes.m_83064_(box),
                                    BooleanOp.f_82689_))) {
                return true;
            }
        }
        return false;
    }

    /** The launch velocity that reaches {@code to} after {@code ticks} ticks of drag and gravity. */
    public static Vec3 launchVelocity(Vec3 from, Vec3 to, int ticks) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // Floors the horizontal distance at 0.01 to avoid dividing by zero on a straight-down
        // throw.
        double flat = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));

        // Horizontal is the geometric series: distance = speed * sum(0.99^i).
        double reach = (1.0 - Math.pow(DRAG, ticks)) / (1.0 - DRAG);
        double speed = flat / reach;

        // Vertical travel is linear in the launch speed, so interpolate between launching at 0
        // and at 1.
        double fallWithoutLift = verticalTravel(0, ticks);
        // Solves the linear relation for the upward speed; verticalTravel(1) minus
        // verticalTravel(0) is the height gained per unit of launch speed.
        double vy = (to.f_82480_ - from.f_82480_ - fallWithoutLift)
                / (verticalTravel(1, ticks) - fallWithoutLift);
        return new Vec3(dx / flat * speed, vy, dz / flat * speed);
    }

    /** Height travelled over {@code ticks} ticks from the given upward velocity. */
    private static double verticalTravel(double velocity, int ticks) {
        double y = 0;
        for (int i = 0; i < ticks; i++) {
            y += velocity;
            velocity = velocity * DRAG - GRAVITY;
        }
        return y;
    }
}
