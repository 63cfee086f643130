package com.zenrovel.entity.goal;

import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a roosting crow at its nest's tree: perched on its seat by day, circling
 * above the tree at night or while the nest is alarmed.
 */
public class CrowRoostGoal extends Goal {

    /** Base radius of the circle around the tree. */
    private static final double RADIUS      = 4.5;
    /** Extra radius, spread by entity id. */
    private static final double RADIUS_MORE = 1.5;
    private static final double UP          = 10.0;
    private static final double UP_MORE     = 3.0;   // extra height, spread by entity id
    /** Extra height while the nest is alarmed. */
    private static final double HIGH        = 8.0;
    /** Within this distance the crow flies straight to its seat. */
    private static final double LAND        = 4.0;
    /**
     * Within 0.15 blocks of the seat the crow is set down exactly and held still.
     */
    private static final double SIT         = 0.15;

    /** At most this many takeoff sounds play in one tick, across all crows. */
    private static final int    TAKEOFFS    = 3;
    /**
     * Static, so shared by every crow roost goal; the counter restarts when the game time changes.
     */
    private static long takeoffTick = Long.MIN_VALUE;
    private static int  takeoffs;

    private final CrowEntity crow;
    private double angle;
    @Nullable private Vec3 seat, centre;
    private boolean night;
    /** Whether the nest is alarmed. */
    private boolean alarm;
    /** Next tick to refresh the tree, seat, night and alarm. */
    private long lookAt = Long.MIN_VALUE;
    /** Whether the crow has been set down on its seat. */
    private boolean sat;

    public CrowRoostGoal(CrowEntity crow) {
        this.crow = crow;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return crow.job() == CrowJob.ROOST;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        angle = (crow.m_19879_() * 0.618) % (Math.PI * 2.0);
        lookAt = Long.MIN_VALUE;
        sat = false;
    }

    @Override
    public void m_8041_() { sat = false; }

    @Override
    public void m_8037_() {
        if (!(crow.m_9236_() instanceof ServerLevel level)) return;

        // Refresh about once a second, staggered by entity id.
        long now = level.m_46467_();
        if (now >= lookAt) {
            // Refreshes every 16 to 20 ticks, depending on the id mod 5, so crows spread out their
            // nest lookups.
            lookAt = now + 20 - Math.floorMod(crow.m_19879_(), 5);
            look(level, now);
        }

        // With no nest or tree the crow hovers in place until a later look finds one.
        if (centre == null) {             // no tree: hold still
            crow.flight().hover();
            return;
        }
        if (!alarm && !night && seat != null) {
            perch(level);
            return;
        }

        // Leaving the seat for the circle.
        if (sat) { sat = false; takeOff(level, now); }

        // Radius from 4.5 to 6.0 and height from 10 to 12.7 in tenths by id, so crows of one tree
        // do not share a path; for example id 3 gives r 4.8 and up 12.7.
        double r  = RADIUS      + RADIUS_MORE * Math.floorMod(crow.m_19879_() * 7, 10) / 10.0;
        double up = UP          + UP_MORE     * Math.floorMod(crow.m_19879_() * 3, 10) / 10.0
                   + (alarm ? HIGH : 0);
        angle += 0.30 / r;   // about 0.3 blocks a tick along the circle
        crow.flight().fly(centre.m_82520_(Math.cos(angle) * r, up, Math.sin(angle) * r), 0.3);
        crow.soar();
    }

    /** Reads the nest's tree, the crow's seat, whether it is night and whether the nest is alarmed. */
    private void look(ServerLevel level, long now) {
        // Nests are looked up in the server's overworld, falling back to this level if there is no
        // server.
        var ov = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        var n = crow.nestId() != 0 ? NestManager.byId(ov, crow.nestId()) : null;
        if (n == null || n.crows.tree.pos == null) {
            centre = seat = null;
            return;
        }
        centre = CrowTree.centre(n.crows.tree);
        seat = CrowTree.stand(level, n, crow.perch());
        night = TowerWatch.night(level);
        // Alarmed while game time is before the nest's alarm end.
        alarm = now < n.crowAlarmUntil;
    }

    /** Flies to the seat and sits there, now and then turning about. */
    private void perch(ServerLevel level) {
        var at = seat;
        double d = crow.m_20182_().m_82554_(at);
        if (d <= SIT) {
            if (!sat) {
                // Snapped to the seat once on arrival; later ticks only clear motion.
                crow.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                sat = true;
            }
            crow.flight().hover();
            crow.m_20256_(Vec3.f_82478_);
            crow.setCrowPose((byte) 3);
            // Now and then look about.
            if (crow.m_217043_().m_188503_(80) == 0) {
                float yaw = crow.m_146908_() + (crow.m_217043_().m_188501_() - 0.5F) * 120.0F;
                crow.m_146922_(yaw);
                crow.f_20883_ = yaw;
                crow.f_20885_ = yaw;
            }
            return;
        }
        sat = false;
        // Slows as it nears the seat: 0.3 times the distance, kept between 0.08 and 0.3.
        if (d <= LAND) crow.flight().straight(at, Math.min(0.3, Math.max(0.08, d * 0.3)));
        else crow.flight().fly(at.m_82520_(0, 1.5, 0), 0.4);
        crow.setCrowPose((byte) 0);
    }

    private void takeOff(ServerLevel level, long now) {
        if (takeoffTick != now) { takeoffTick = now; takeoffs = 0; }
        if (takeoffs++ < TAKEOFFS)
            level.m_6263_(null, crow.m_20185_(), crow.m_20186_(), crow.m_20189_(),
                ModSounds.CROW_TAKEOFF.get(), crow.m_5720_(), 0.3F, 0.7F);
    }
}
