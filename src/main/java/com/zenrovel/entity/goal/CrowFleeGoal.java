package com.zenrovel.entity.goal;

import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowScare;
import com.zenrovel.nest.crow.CrowSlots;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.phys.Vec3;

/**
 * Sends a crow away from danger: it circles clear of a scare, or flies off from a
 * nearby cat or from a scarecrow near where it was heading.
 */
public class CrowFleeGoal extends Goal {

    /** How long a flight from a cat or scarecrow lasts. */
    public static final int FLEE_TICKS = 100;

    /** How far the crow flies from what frightened it, and how much it climbs. */
    private static final double AWAY     = 24.0;
    private static final double UP       = 8.0;

    /** Scares within this distance of the crow frighten it. */
    public static final double BELL_NEAR = 8.0;
    public static final double BELL_OUT  = 16.0;

    private final CrowEntity crow;
    private Vec3 to = Vec3.f_82478_;
    private int left;
    /** Next tick to look for danger; checked once a second, staggered by entity id. */
    private long lookAt = Long.MIN_VALUE;
    /** The scare being circled, if any. */
    @Nullable private CrowScare.Scare scare;
    /** Position on the ring around the scare, and the height the ring is flown at. */
    private double ringAngle, ringY;

    public CrowFleeGoal(CrowEntity crow) {
        this.crow = crow;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // A leaving crow is already on its way out.
        if (crow.job() == CrowJob.LEAVE) return false;
        // Only a server level can be searched for scares, cats and scarecrows; on a client the
        // goal never starts.
        if (!(crow.m_9236_() instanceof ServerLevel level)) return false;

        // Look for danger once a second, staggered by entity id.
        var now = level.m_46467_();
        // The first check is delayed by floorMod(id, 20), 0 to 19 ticks, so crows created together
        // do not all search on the same tick; floorMod keeps a negative id in range.
        if (lookAt == Long.MIN_VALUE) lookAt = now + Math.floorMod(crow.m_19879_(), 20);
        if (now < lookAt) return false;
        // Set before searching so that a failed check also waits the full 20 ticks.
        lookAt = now + 20;

        scare = bell(level);
        if (scare != null) {
            // Angle of the crow around the scare on the XZ plane, so the circle begins where the
            // crow already is rather than jumping across.
            ringAngle = Math.atan2(crow.m_20189_() - scare.at.f_82481_, crow.m_20185_() - scare.at.f_82479_);
            // Fixed once at start so the ring is flown level; capped 4 blocks under the build
            // limit.
            ringY = Math.min(crow.m_20186_() + UP, level.m_151558_() - 4.0);
            // A frightened gleaner gives up its glean.
            if (crow.job() == CrowJob.GLEAN) CrowDirector.gleanOver(level, crow);
            return true;
        }

        Cat cat = CrowRules.catNear(level, crow);
        if (cat != null) {
            // Called on the cat before the crow picks its direction away from it.
            cat.m_28167_();
            to = away(cat.m_20182_());
            if (crow.job() == CrowJob.GLEAN) CrowDirector.gleanOver(level, crow);
            return true;
        }

        // A scarecrow near where the crow is heading turns it away without ending its errand.
        Vec3 wanted = crow.flight().wanted();
        // Checked only when no scare or cat was found, so those take precedence; unlike them this
        // does not end a glean.
        if (wanted != null && CrowRules.scarecrowNear(level, BlockPos.m_274446_(wanted))) {
            to = away(wanted);
            return true;
        }
        return false;
    }

    /** The scare that frightens this crow, if any. */
    @Nullable private CrowScare.Scare bell(ServerLevel level) {
        // Roosting and homing crows ignore scares.
        if (crow.job() == CrowJob.ROOST || crow.job() == CrowJob.HOME) return null;
        var s = CrowScare.scaredAt(level, crow.m_20182_(), BELL_NEAR);
        if (s == null && crow.target() != null
            && level.m_46003_(crow.target()) instanceof ServerPlayer player) {
            // Called without the BELL_NEAR argument, so any distance limit here comes from
            // CrowScare.
            s = CrowScare.scaredAt(level, player.m_20182_()); // also scares around the player it is after
        }
        return s;
    }

    // ── Flight ────────────────────────────────────────────────────────────

    /** A point away from {@code from} and above the crow; ahead of the crow when there is no direction to flee. */
    private Vec3 away(@Nullable Vec3 from) {
        // A null origin leaves a zero vector so the facing fallback below is used.
        var flat = from == null ? Vec3.f_82478_ : new Vec3(crow.m_20185_() - from.f_82479_, 0, crow.m_20189_() - from.f_82481_);
        // Under 1.0e-4 squared, about 0.01 blocks, the direction is too short to normalize
        // reliably, so the crow's facing is used instead.
        if (flat.m_82556_() < 1.0e-4) {
            float yaw = crow.m_146908_() * ((float) Math.PI / 180F);
            // Minecraft yaw to a unit vector: yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0).
            flat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        }
        flat = flat.m_82541_().m_82490_(AWAY);

        // Kept below build height.
        double y = Math.min(crow.m_20186_() + UP, crow.m_9236_().m_151558_() - 4.0);
        return new Vec3(crow.m_20185_() + flat.f_82479_, y, crow.m_20189_() + flat.f_82481_);
    }

    @Override
    public void m_8056_() {
        // Also set for a scare, but a scare flight ends by the scare rule in m_8045_, not by this
        // count.
        left = FLEE_TICKS;
        crow.setCrowPose((byte) 0);
        if (scare != null) {
            // Only a scare flight gives up its slot; a cat or scarecrow flight keeps it.
            CrowSlots.release(crow.m_20148_());
            crow.m_5496_(ModSounds.CROW_AMBIENT.get(), 1.0F, 0.5F);
        }
    }

    @Override
    public boolean m_8045_() {
        // LEAVE always wins.
        if (crow.job() == CrowJob.LEAVE) return false;
        // A scare is circled until it ends or the crow is sent home or to roost;
        // any other flight lasts FLEE_TICKS.
        return scare != null
            ? CrowScare.live(scare, crow.m_9236_()) && crow.job() != CrowJob.HOME && crow.job() != CrowJob.ROOST
            : left > 0;
    }

    @Override
    public void m_8041_() { scare = null; }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        left--;
        if (scare != null) {
            // Circle clear of the scare.
            double r = scare.radius + BELL_OUT;
            // Turns the angle by 0.3 blocks of arc per tick: at r = 24, 0.0125 radians.
            ringAngle += 0.3 / r;
            var point = new Vec3(scare.at.f_82479_ + Math.cos(ringAngle) * r, ringY,
                                  scare.at.f_82481_ + Math.sin(ringAngle) * r);
            // Only the height is passed through cruiseY; X and Z stay on the ring.
            crow.flight().fly(new Vec3(point.f_82479_, crow.cruiseY(point.f_82480_), point.f_82481_), 0.4);
            crow.soar();
            return;
        }
        // Away from a cat or a scarecrow.
        crow.flight().fly(to, 0.4);
    }

}
