package com.zenrovel.entity.goal;

import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Flies the crow home, circles high over a raid camp, or sends a leaving crow
 * away from the players for good.
 */
public class CrowHomeGoal extends Goal {

    /** How close counts as home. */
    public static final double ARRIVE          = 4.0;
    private static final double CIRCLE_R      = 3.0;
    private static final double CAMP_R        = 6.0; // radius circled over a raid camp
    public static final int  STUCK_TICKS     = 200; // ticks without getting closer before the crow leaves

    private final CrowEntity crow;
    private boolean circling;
    private double angle;
    private Vec3 away = Vec3.f_82478_;
    /** The closest it has come to home, and when. */
    private double nearest;
    private int nearestAt;

    public CrowHomeGoal(CrowEntity crow) {
        this.crow = crow;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (crow.job() == CrowJob.LEAVE) return true;
        // HOME and WILD need a home; RAID only while it has no target and has a camp; LEAVE always
        // runs.
        return (crow.job() == CrowJob.HOME || crow.job() == CrowJob.WILD) && crow.home() != null
            || crow.job() == CrowJob.RAID && crow.target() == null && crow.errandAt() != null;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        circling = false;
        // Multiplying by 0.618, near the golden ratio, spreads start angles of consecutive ids
        // around the circle.
        angle = (crow.m_19879_() * 0.618) % (Math.PI * 2.0);
        away = Vec3.f_82478_;
        nearest = Double.MAX_VALUE;
        // Stuck time is measured from the start, so a crow that never gets closer leaves
        // STUCK_TICKS later.
        nearestAt = crow.f_19797_;
    }

    @Override
    public void m_8037_() {
        if (!(crow.m_9236_() instanceof ServerLevel level)) return;

        // A leaving crow flies off.
        if (crow.job() == CrowJob.LEAVE) { leave(level); return; }

        var camp = crow.errandAt();
        if (crow.job() == CrowJob.RAID && camp != null) {
            // Circle high over the raid camp.
            angle += 0.3 / CAMP_R;
            // 24 above the camp, capped 4 blocks under the build limit.
            double y = Math.min(camp.m_123342_() + 24.0,level.m_151558_() - 4.0);
            crow.flight().fly(new Vec3(camp.m_123341_() + 0.5 + Math.cos(angle) * CAMP_R, y,
                            camp.m_123343_() + 0.5 + Math.sin(angle) * CAMP_R), 0.3);
            crow.soar();
            return;
        }

        var home = crow.home();
        if (home == null) return;

        double d = Math.sqrt(crow.m_20275_(home.f_82479_, home.f_82480_, home.f_82481_));

        // Arrived: join the roost, or else bank the crow.
        if (crow.nestId() != 0 && d <= ARRIVE) {
            // Joining the roost may fail; the crow is then banked.
            if (!CrowDirector.joinRoost(level, crow))
                CrowBodies.bank(level, crow, false);
            return;
        }

        // Circle when near home, with some slack before flying in again.
        if (circling && d > 8.0) circling = false;
        else if (!circling && d <= ARRIVE) circling = true;
        // A nest crow that stops getting closer gives up and leaves.
        if (crow.nestId() != 0 && !circling) {
            // Progress counts only when the crow gets at least 1 block closer than its best so
            // far.
            if (d < nearest - 1.0) { nearest = d; nearestAt = crow.f_19797_; }
            else if (crow.f_19797_ - nearestAt > STUCK_TICKS) {
                crow.setJob(CrowJob.LEAVE); return;
            }
        }

        if (circling) {
            // At home.
            angle += 0.3 / CIRCLE_R;
            crow.flight().fly(
                home.m_82520_(Math.cos(angle) * CIRCLE_R, 0, Math.sin(angle) * CIRCLE_R), 0.3);
            crow.soar();
        } else {
            // Fly home!
            double flat = Math.sqrt(crow.m_20275_(home.f_82479_, crow.m_20186_(), home.f_82481_));
            // Within 8 blocks across it descends to the true home height instead of cruising.
            double y = flat > 8.0 ? crow.cruiseY(home.f_82480_) : home.f_82480_;
            crow.flight().fly(new Vec3(home.f_82479_, y, home.f_82481_), 0.4);
            // Pose 5 while holding an item in the main hand, 0 otherwise.
            crow.setCrowPose(crow.m_21205_().m_41619_()
                ? (byte) 0 : (byte) 5);
        }
    }

    private void leave(ServerLevel level) {
        // A zero vector means unset, so the first tick always aims; after that the aim is
        // refreshed once a second, staggered by entity id.
        if (away == Vec3.f_82478_ || (crow.f_19797_ + crow.m_19879_()) % 20 == 0) {
            // Head away from the nearest real player.
            ServerPlayer nearest = null;
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : level.m_6907_()) {
                double d = p.m_20280_(crow);
                // Only players NestManager counts as real are fled from; with none, the facing
                // fallback is used.
                if (NestManager.isRealPlayer(p) && d < best) { best = d; nearest = p; }
            }
            var flat = nearest == null ? Vec3.f_82478_
                : new Vec3(crow.m_20185_() - nearest.m_20185_(), 0, crow.m_20189_() - nearest.m_20189_());
            if (flat.m_82556_() < 1.0e-4) { // no direction: fly the way it faces
                float yaw = crow.m_146908_() * ((float) Math.PI / 180F);
                flat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            }
            flat = flat.m_82541_().m_82490_(32.0);
            // Climb, but stay below build height.
            double y = Math.min(crow.cruiseY(crow.m_20186_() + 12.0), level.m_151558_() - 4.0);
            away = new Vec3(crow.m_20185_() + flat.f_82479_, y, crow.m_20189_() + flat.f_82481_);
        }
        crow.flight().fly(away, 0.4);
        crow.setCrowPose((byte) 0);
    }

}
