package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.hq.MapSketch;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Flies a scouting crow to its errand and circles high above it, sketching the
 * map as it goes, until it has circled long enough.
 */
public class CrowScoutGoal extends Goal {
    public static final double RADIUS = 12.0;
    public static final double UP = 22.0;
    /** Minimum height of the circle above the surface at the errand. */
    public static final double OVER_SURFACE = 12.0;

    private final CrowEntity crow;
    private boolean circling;
    private int circled;
    private double angle;

    public CrowScoutGoal(CrowEntity crow) {
        this.crow = crow;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return crow.job() == CrowJob.SCOUT && crow.errandAt() != null
            && crow.m_9236_() instanceof ServerLevel && SZConfig.crowsEnabled();
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        circling = false;
        circled = 0;
        // The low 16 bits of the UUID hash pick a start angle from 0 to 2π, changed to the crow's
        // own position once it reaches the circle.
        angle = (crow.m_20148_().hashCode() & 0xFFFF) / 65536.0 * Math.PI * 2.0;
    }

    @Override
    public void m_8037_() {
        var at = crow.errandAt();
        if (at == null || !(crow.m_9236_() instanceof ServerLevel level)) return;

        int surface = CrowEntity.surface(level, at.m_123341_() + 0.5, at.m_123343_() + 0.5);
        // Integer.MIN_VALUE marks an unknown surface; otherwise the circle is at least
        // OVER_SURFACE above the ground.
        double y = surface == Integer.MIN_VALUE
                ? at.m_123342_() + UP            // surface unknown
                : Math.max(at.m_123342_() + UP, surface + OVER_SURFACE);
        // Stay below build height.
        y = Math.min(y, level.m_151558_() - 4.0);
        var centre = new Vec3(at.m_123341_() + 0.5, y, at.m_123343_() + 0.5);

        double d = Math.sqrt(crow.m_20275_(centre.f_82479_, crow.m_20186_(), centre.f_82481_));
        if (!circling) {
            // Circling begins within 16 blocks across, 4 outside the 12-block radius, so the crow
            // does not overshoot before joining.
            if (d <= RADIUS + 4.0) {
                circling = true;
                // Start the circle where the crow is.
                angle = Math.atan2(crow.m_20189_() - centre.f_82481_, crow.m_20185_() - centre.f_82479_);
                // The director is told only once per run, when circling starts.
                CrowDirector.scoutCircling(level, crow);
            } else {
                crow.flight().fly(new Vec3(centre.f_82479_, crow.cruiseY(y), centre.f_82481_), 0.4);
                crow.setCrowPose((byte) 0);
                return;
            }
        }

        angle += 0.3 / RADIUS;
        double ahead = angle + 0.4; // aim a little ahead on the circle
        crow.flight().fly(centre.m_82520_(Math.cos(ahead) * RADIUS, 0, Math.sin(ahead) * RADIUS), 0.3);
        crow.soar();

        // Sketch the map every 40 ticks of circling; the errand ends after enough circling.
        if (circled % 40 == 20) MapSketch.step(level, crow);
        // The count starts again at zero each time the goal restarts.
        if (++circled >= CrowDirector.scoutCircle())
            CrowDirector.errandDone(level, crow);
    }
}
