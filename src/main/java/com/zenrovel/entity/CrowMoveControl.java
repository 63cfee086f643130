package com.zenrovel.entity;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * How a {@link CrowEntity} flies to a point. It turns toward where it wants to be at a limited rate, slows down near the
 * end, and climbs and sidesteps when it senses terrain ahead.
 */
public class CrowMoveControl extends MoveControl {

    /** Patrol speed, blocks / tick. */
    public static final double CIRCLE = 0.3D;
    /** Cruise speed. */
    public static final double CRUISE = 0.4D;
    /** Diving speed. */
    public static final double DIVE = 0.65D;
    /** How far ahead the crow looks for terrain. */
    public static final double LOOK = 3.0D;

    /** The most the heading can turn per tick. */
    private static final double MAX_TURN = Math.toRadians(15.0D);

    private final CrowEntity crow;
    /** Where the crow wants to be, or null when holding still. */
    @Nullable
    private Vec3 wanted;
    private double speed;
    /** Ticks left on the "rising away from a wall" manoeuvre. */
    private int climb;
    /** ±1: which way the crow sidesteps around an obstacle. */
    private int side = 1;
    /** Consecutive ticks it has been boxed in. */
    private int stuck;

    /** Whether the crow flies a straight line without looking ahead for terrain. */
    private boolean straight;

    public CrowMoveControl(CrowEntity crow) {
        super(crow);
        this.crow = crow;
    }

    public void fly(Vec3 to, double speed) {
        this.wanted = to;
        this.speed = speed;
        this.straight = false;
        this.f_24981_ = MoveControl.Operation.MOVE_TO;
    }

    /** Like {@link #fly}, but without the terrain look-ahead and with any climb manoeuvre cancelled. */
    public void straight(Vec3 to, double speed) {
        fly(to, speed);
        this.straight = true;
        this.climb = 0;
    }

    /** Hangs in place. */
    public void hover() {
        this.wanted = null;
        this.f_24981_ = MoveControl.Operation.WAIT;
    }

    @Nullable
    public Vec3 wanted() {
        return this.wanted;
    }

    /** Has a destination while there is a point to fly to. */
    @Override
    public boolean m_24995_() {
        return this.wanted != null;
    }

    @Override
    public void m_8126_() {
        rescue();
        Vec3 velocity = this.crow.m_20184_();

        // Without a target to fly to, velocity is kept at 60% each tick, so the crow glides to a
        // stop.
        if (this.wanted == null || this.f_24981_ != MoveControl.Operation.MOVE_TO) {
            this.crow.m_20256_(velocity.m_82490_(0.6D));
            return;
        }

        Vec3 pos = this.crow.m_20182_();
        Vec3 toWanted = this.wanted.m_82546_(pos);
        double dist = toWanted.m_82553_();
        // Within 0.05 blocks the crow counts as arrived and brakes, which also avoids dividing by
        // a near-zero distance.
        if (dist < 0.05D) {
            this.crow.m_20256_(velocity.m_82490_(0.5D));
            return;
        }
        Vec3 toward = toWanted.m_82490_(1.0D / dist);

        // Every fifth tick (staggered per entity), look ahead along the current flight for terrain.
        if (!this.straight && (crow.f_19797_ + crow.m_19879_()) % 5 == 0) {
            var feel = velocity.m_165925_() > 1.0e-4D
                    ? new Vec3(velocity.f_82479_, Math.max(-0.5D, Math.min(0.5D, velocity.f_82480_)), velocity.f_82481_)
                    : toward;
            if (ahead(crow.m_9236_(), crow, crow.m_146892_(), feel)) {
                // A hit starts a 10-tick climb and picks a new random side; a hit during a climb
                // restarts it.
                this.climb = 10;
                this.side = crow.m_217043_().m_188499_() ? 1 : -1;
            }
        }

        Vec3 heading = toward;
        if (this.climb > 0) {
            --this.climb;
            // Rise and edge sideways off the wall, while still closing in on the point.
            Vec3 horiz = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_);
            if (horiz.m_82556_() > 1.0E-6D) {
                horiz = horiz.m_82541_();
            }
            // This is the horizontal direction turned 90° about the vertical, scaled to 0.3 on the
            // chosen side.
            Vec3 sideways = new Vec3(-horiz.f_82481_, 0.0D, horiz.f_82479_).m_82490_(this.side * 0.3D);
            Vec3 blend = horiz.m_82490_(0.4D).m_82549_(sideways).m_82520_(0.0D, 1.0D, 0.0D);
            heading = blend.m_82541_();
        }

        // From near rest there is no velocity to turn, so the crow starts straight on the new
        // heading.
        Vec3 vel = velocity.m_82556_() > 1.0E-4D ? velocity.m_82541_() : heading;
        Vec3 banked = turn(vel, heading, MAX_TURN);

        // Slow down near the end rather than flying through it.
        double slow = Math.min(this.speed, Math.max(0.05D, dist * 0.5D));
        this.crow.m_20256_(banked.m_82490_(slow));

        // Face the travel direction: body and head snap to the heading, pitch follows the flight vector.
        double hyp = Math.sqrt(banked.f_82479_ * banked.f_82479_ + banked.f_82481_ * banked.f_82481_);
        if (hyp > 1.0E-4D) {
            float yaw = (float) (Mth.m_14136_(banked.f_82481_, banked.f_82479_) * 57.2957763671875D) - 90.0F;
            this.crow.m_146922_(yaw);
            this.crow.f_20883_ = yaw;
            this.crow.f_20885_ = yaw;
        }
        this.crow.m_146926_((float) -(Mth.m_14136_(banked.f_82480_, hyp) * 57.2957763671875D));
    }

    /**
     * Lifts the crow one block if it has been wedged for 20 ticks and the space above is free.
     */
    private void rescue() {
        AABB box = this.crow.m_20191_();
        // A box grown by 0.001 that is free means the crow is not wedged, so the counter resets.
        if (this.crow.m_9236_().m_45756_(this.crow, box.m_82406_(0.001D))) {
            this.stuck = 0;
            return;
        }
        // After 20 wedged ticks the counter resets whether or not the lift succeeded, so the next
        // try comes 20 ticks later.
        if (++this.stuck >= 20) {
            AABB above = box.m_82386_(0.0D, 1.0D, 0.0D);
            if (this.crow.m_9236_().m_45756_(this.crow, above)) {
                this.crow.m_6034_(this.crow.m_20185_(), this.crow.m_20186_() + 1.0D, this.crow.m_20189_());
            }
            this.stuck = 0;
        }
    }

    /**
     * Rotates {@code current} toward {@code wanted} by at most {@code maxAngle}, so heading changes arc instead of snapping.
     * A near-reversal turns about a horizontal perpendicular.
     */
    static Vec3 turn(Vec3 current, Vec3 wanted, double maxAngle) {
        double cos = Math.max(-1.0D, Math.min(1.0D, current.m_82526_(wanted)));
        double angle = Math.acos(cos);
        // Both vectors must be unit length for the dot product to be a cosine.
        if (angle <= maxAngle) return wanted;

        Vec3 perpendicular;
        // Near a full reversal the perpendicular part of wanted vanishes, so a horizontal
        // perpendicular is used instead. The x axis stands in when current is vertical.
        if (angle > Math.PI - 0.001D) {
            perpendicular = new Vec3(-current.f_82481_, 0.0D, current.f_82479_);
            if (perpendicular.m_82556_() < 1.0E-6D) perpendicular = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            perpendicular = wanted.m_82546_(current.m_82490_(cos));
        }
        perpendicular = perpendicular.m_82541_();
        // The result is current rotated by exactly maxAngle in the plane it shares with the
        // rotation axis found above.
        return current.m_82490_(Math.cos(maxAngle)).m_82549_(perpendicular.m_82490_(Math.sin(maxAngle))).m_82541_();
    }

    /** Whether a straight flight from {@code from} to {@code to} would hit a solid block. On a server, a flight through
     *  an unloaded chunk counts as blocked. */
    public static boolean blocked(Level level, @Nullable Entity mob, Vec3 from, Vec3 to) {
        if (level instanceof ServerLevel server) {
            int minCx = SectionPos.m_123171_(Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_)));
            int maxCx = SectionPos.m_123171_(Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_)));
            int minCz = SectionPos.m_123171_(Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_)));
            int maxCz = SectionPos.m_123171_(Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_)));
            for (int cx = minCx; cx <= maxCx; ++cx) {
                for (int cz = minCz; cz <= maxCz; ++cz) {
                    // An unloaded chunk anywhere in the x/z rectangle between the two points
                    // counts as blocked.
                    if (server.m_7726_().m_7131_(cx, cz) == null) return true;
                }
            }
        }
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob))
                .m_6662_() != HitResult.Type.MISS;
    }

    /**
     * Whether there is something solid within {@code LOOK} blocks along {@code dir} from {@code from}, by a single ray-cast.
     * Like {@link #blocked}, an unloaded chunk counts as solid.
     */
    public static boolean ahead(Level level, @Nullable Entity mob, Vec3 from, Vec3 dir) {
        if (dir.m_82556_() < 1.0E-8D) return false;
        Vec3 to = from.m_82549_(dir.m_82541_().m_82490_(LOOK));
        if (level instanceof ServerLevel server) {
            int minCx = SectionPos.m_123171_(Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_)));
            int maxCx = SectionPos.m_123171_(Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_)));
            int minCz = SectionPos.m_123171_(Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_)));
            int maxCz = SectionPos.m_123171_(Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_)));
            for (int cx = minCx; cx <= maxCx; ++cx) {
                for (int cz = minCz; cz <= maxCz; ++cz) {
                    if (server.m_7726_().m_7131_(cx, cz) == null) return true;
                }
            }
        }
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob))
                .m_6662_() != HitResult.Type.MISS;
    }
}
