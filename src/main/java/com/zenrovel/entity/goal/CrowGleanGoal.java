package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowSettings;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Gleaning: the crow flies to each crop the director hands it and pecks it until
 * the crop breaks, until its share is done or no crops are left.
 */
public class CrowGleanGoal extends Goal {

    /** Ticks spent pecking a crop open. */
    public static final int PECK_TICKS = 30;

    /** Ticks spent trying to reach a crop before letting it go. */
    public static final int REACH_TICKS = 200;

    private final CrowEntity crow;
    @Nullable private BlockPos crop;
    private int pecking, reaching, mine;

    public CrowGleanGoal(CrowEntity crow) {
        this.crow = crow;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Requires GLEAN, a server level and crows enabled; losing any of them stops the goal, and
        // m_8041_ returns the held crop.
        return crow.job() == CrowJob.GLEAN
            && crow.m_9236_() instanceof ServerLevel
            && SZConfig.crowsEnabled();
    }

    @Override
    public boolean m_8045_() {
        // Also requires crows enabled in the config, so turning them off mid-glean stops the goal.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() { return true; }

    /**
     * A crop left over from a stopped run was already given back in m_8041_.
     */
    @Override
    public void m_8056_() { crop = null; mine = 0; }

    @Override
    public void m_8041_() {
        // A claimed crop still held when the goal stops is given back so another crow can take it.
        if (crop != null && crow.m_9236_() instanceof ServerLevel level) CrowDirector.cropLetGo(level, crow, crop);
        crop = null;
    }

    @Override
    public void m_8037_() {
        if (!(crow.m_9236_() instanceof ServerLevel level)) return;

        if (crop == null) {
            crop = CrowDirector.nextCrop(level, crow);
            // Both counters restart for every new crop, so REACH_TICKS and PECK_TICKS are per
            // crop.
            pecking = reaching = 0;
            if (crop == null) {
                var visit = CrowDirector.visitOf(level, crow);
                // Crops still claimed: end this crow's errand; otherwise the glean is over.
                if (visit != null && !visit.claimed.isEmpty()) CrowDirector.errandDone(level, crow);
                else CrowDirector.gleanOver(level, crow);
                return;
            }
        }

        var state = NestAccess.state(level, crop);
        // An unloaded crop is let go rather than marked done, so it can be tried again later.
        if (state == null) {               // not loaded
            CrowDirector.cropLetGo(level, crow, crop); crop = null; return;
        }
        if (!CrowRules.crop(state)) {
            CrowDirector.cropDone(level, crow, crop, false);   // no longer a crop
            crop = null; return;
        }

        var land = new Vec3(crop.m_123341_() + 0.5, crop.m_123342_() + 0.05, crop.m_123343_() + 0.5);
        // Landing needs to be within 0.4 blocks across and 0.4 blocks in height; any miss resets
        // the peck count.
        if (Math.sqrt(crow.m_20275_(land.f_82479_, crow.m_20186_(), land.f_82481_)) > 0.4
            || Math.abs(crow.m_20186_() - land.f_82480_) > 0.4) {
            pecking = 0;
            // Give up on a crop it cannot reach.
            if (++reaching > REACH_TICKS) {
                CrowDirector.cropLetGo(level, crow, crop);
                crop = null;
                return;
            }
            // Cruise when far, fly straight for the last few blocks.
            if (Math.sqrt(crow.m_20275_(land.f_82479_, crow.m_20186_(), land.f_82481_)) > 3.0) {
                // Beyond 8 blocks across it flies at cruise height above the crop plus 4; from 3
                // to 8 blocks at 2 blocks above the crop.
                double y = crow.m_20275_(land.f_82479_, crow.m_20186_(), land.f_82481_) > 8.0 * 8.0
                         ? crow.cruiseY(land.f_82480_ + 4.0) : land.f_82480_ + 2.0;
                crow.flight().fly(new Vec3(land.f_82479_, y, land.f_82481_), 0.4);
            } else {
                crow.flight().straight(land, 0.3);
            }
            crow.setCrowPose((byte) 0);
            return;
        }

        crow.flight().hover();
        crow.setCrowPose((byte) 4);
        // Debris particles every 6 ticks: 5 bursts over PECK_TICKS of 30.
        if (++pecking % 6 == 0)
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                land.f_82479_, land.f_82480_ + 0.3, land.f_82481_, 4, 0.2, 0.1, 0.2, 0.05);
        if (pecking < PECK_TICKS) return;

        // The crop is cleared before the checks below, so every exit path has reported it.
        var pos = crop; crop = null;

        // The visit must still allow the peck.
        var visit = CrowDirector.visitOf(level, crow);
        if (visit == null) { CrowDirector.gleanOver(level, crow); return; }
        if (!CrowRules.mayPeck(level, pos, visit, crow)) {
            CrowDirector.cropDone(level, crow, pos, false); return;
        }

        // Other mods may veto the break.
        if (!ForgeEventFactory.onEntityDestroyBlock(crow, pos, state)) {
            CrowDirector.cropDone(level, crow, pos, false); return;
        }

        // Break the crop without drops and show the break effect.
        level.m_7471_(pos, false);
        // Event 2001 plays the break sound and particles for the given block state id.
        level.m_46796_(2001, pos, Block.m_49956_(state));
        CrowDirector.cropDone(level, crow, pos, true);

        // The count restarts in m_8056_, so it runs across a single run of this goal on this
        // crow.
        if (++mine >= CrowDirector.perGleaner(CrowSettings.get())) CrowDirector.errandDone(level, crow);
    }
}
