package com.zenrovel.liza.goal;

import com.zenrovel.liza.BridgePlan;
import com.zenrovel.liza.Liza;
import com.zenrovel.liza.LizaBridges;
import com.zenrovel.liza.LizaRules;
import com.zenrovel.nest.NestAccess;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Drives one {@link BridgePlan}: walk to the stand cell of the current support
 * cell, then place the planned block there, one cell at a time.
 *
 * <p>Cells that no longer fit the plan, or have no block to place, are left
 * out. If something keeps a cell occupied for too long, an optional cell is
 * left out and a required one ends the plan as failed; so does a failed
 * placement or getting stuck on the way too often.
 */
public class LizaBridgeGoal extends Goal {

    /** Reach from her eyes to the centre of a support cell. */
    public static final double REACH = 4.5;

    /**
     * Speed multiplier passed to navigation when walking to a stand cell.
     */
    public static final double SPEED = 1.0;
    /** Ticks walking towards a stand cell before the plan's stuck count is checked. */
    public static final int WALK_GIVE_UP = 200;
    /** Stuck count at which the plan is abandoned. */
    public static final int STUCK_MAX = 3;
    /** Ticks waited for a required support cell to become free — 10 s. */
    public static final int WAIT_REQUIRED = 200;
    /** Ticks waited for an optional support cell to become free — 5 s. */
    public static final int WAIT_OPTIONAL = 100;
    public static final int RANGE = 24;
    /** Repath cadence while walking a leg, in ticks. */
    public static final int REPATH = 10;

    private final Liza liza;
    /**
     * Ticks left before the next block may be placed; set from LizaBridges.ticksPerBlock() after
     * each placement.
     */
    private int cooldown;
    /**
     * Ticks spent on the current walking leg; drives the repath cadence and the WALK_GIVE_UP
     * check, and is reset once she is in reach.
     */
    private int walked;

    public LizaBridgeGoal(Liza liza) {
        this.liza = liza;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Start and continue use the same test, so the goal ends on the next check once the plan is
     * cleared, she is paused, or mayWork refuses.
     */
    private boolean may() {
        return liza.m_9236_() instanceof ServerLevel level && liza.plan() != null
                && !liza.paused() && !liza.m_21523_()
                && LizaBridges.mayWork(level, liza);
    }

    @Override
    public boolean m_8036_() {
        return may();
    }

    @Override
    public boolean m_8045_() {
        return may();
    }

    @Override
    public void m_8056_() {
        cooldown = 0;
        walked = 0;
        // Widen her home range around the spot while she works.
        if (liza.spot() != null) {
            // Radius 24 while working; stop shrinks it back to 12.
            liza.m_21446_(liza.spot(), RANGE);
        }
        BridgePlan plan = liza.plan();
        // The said flag keeps the start message to once per plan, even when the goal stops and
        // starts again.
        if (plan != null && !plan.said() && liza.m_9236_() instanceof ServerLevel level) {
            plan.say();
            LizaBridges.tellStart(level, liza);
        }
    }

    @Override
    public void m_8041_() {
        liza.m_21573_().m_26573_();
        if (liza.spot() != null && liza.m_21536_()) liza.m_21446_(liza.spot(), 12);
    }

    /**
     * Ticking every tick keeps cooldown, walked and the wait counters in real game ticks.
     */
    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        BridgePlan plan = liza.plan();
        if (plan == null || !(liza.m_9236_() instanceof ServerLevel level)) return;
        // Counted down before any early return, so the cooldown also runs out while she walks or
        // waits.
        if (cooldown > 0) cooldown--;

        if (plan.done()) {
            LizaBridges.finish(level, liza, true);
            return;
        }

        BlockPos cell = plan.cell();
        BridgePlan.Kind kind = plan.kind();

        // Wait while the area around the cell is not loaded.
        if (!NestAccess.loadedAround(level, cell)) {
            liza.m_21573_().m_26573_();
            return;
        }
        // A cell that no longer fits the plan is skipped.
        if (!BridgePlan.fits(level, cell, kind)) {
            plan.leaveOut();
            return;
        }

        // Look at the support cell: that is where the block goes.
        Vec3 c = Vec3.m_82512_(cell);
        liza.m_21563_().m_24950_(c.f_82479_, c.f_82480_, c.f_82481_, 30.0F, liza.m_8132_());

        BlockPos stand = plan.stand();
        // Squared distances avoid a square root: REACH 4.5 gives 20.25.
        if (liza.m_146892_().m_82557_(c) > REACH * REACH) {
            // Not close enough: walk to the stand cell, repathing every few ticks.
            if ((walked++) % REPATH == 0) {
                liza.m_21573_().m_26519_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, SPEED);
            }
            // The stuck count is consulted only once per WALK_GIVE_UP window (after 201 ticks);
            // the window then starts again.
            if (walked > WALK_GIVE_UP) {
                walked = 0;
                if (plan.stuck() >= STUCK_MAX) LizaBridges.finish(level, liza, false);
            }
            return;
        }
        walked = 0;

        // Standing in the cell itself: step back onto the stand cell first.
        if (liza.m_20191_().m_82381_(new AABB(cell))) {
            liza.m_21573_().m_26573_();
            liza.m_21566_().m_6849_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, SPEED);
            return;
        }

        // The cooldown is checked only after walking and stepping back, so she keeps closing in
        // while waiting to place.
        if (cooldown > 0) return;

        BlockState state = plan.stateAt(level, cell);
        if (state == null) {
            plan.leaveOut();
            return;
        }
        // plan.waited() is called on every blocked tick; the limit depends on whether the cell is
        // required.
        if (!level.m_45752_(state, cell, CollisionContext.m_82749_())) {
            // Something is in the way: wait, then give up on the cell, or on
            // the whole plan when the cell is required.
            if (plan.waited() > (kind.required() ? WAIT_REQUIRED : WAIT_OPTIONAL))
                if (kind.required()) LizaBridges.finish(level, liza, false);
                else plan.leaveOut();
            return;
        }
        // Navigation is stopped so she does not walk off mid-placement.
        liza.m_21573_().m_26573_();

        if (!LizaRules.mayPlace(level, liza, cell)) {
            LizaBridges.finish(level, liza, false);
            return;
        }
        if (!LizaRules.place(level, liza, cell, state)) {
            LizaBridges.finish(level, liza, false);
            return;
        }

        liza.m_6674_(InteractionHand.MAIN_HAND);
        SoundType sound = state.m_60827_();
        level.m_5594_(null, cell, sound.m_56777_(), SoundSource.BLOCKS,
                (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), c.f_82479_, c.f_82480_, c.f_82481_,
                6, 0.25, 0.25, 0.25, 0.05);

        // Recorded only after a successful place, so a failed placement never advances the plan.
        plan.placed();
        cooldown = LizaBridges.ticksPerBlock();
        if (plan.done()) LizaBridges.finish(level, liza, true);
    }
}
