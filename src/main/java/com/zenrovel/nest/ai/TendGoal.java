package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Infirmary;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A gardener in the field: walk to a ripe crop of the nest he tends, pick it, and
 * move on to the next one while the night's quota lasts.
 */
public class TendGoal extends Goal {

    private static final int LOOK_EVERY = 40;
    private static final int CHECK_EVERY = 5;
    private static final int GIVE_UP = 400;
    private static final int PICK_TICKS = 10;
    private static final long REST = 600L;

    /** Held while the trip is made: renewed every CHECK_EVERY ticks, so it lapses soon
     *  after the gardener stops renewing it. */
    private static final long CLAIM = 100L;

    /** Distance at which he can pick the crop. */
    private static final double REACH = 2.5D;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private int lookIn;
    private int ticks;
    private int swing;
    private long restUntil;
    private boolean done;
    @Nullable
    private Nest nest;
    @Nullable
    private BlockPos crop;

    public TendGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // Spread the clock by id so the company does not walk the plots in lockstep.
        this.lookIn = 1 + Math.floorMod(mob.m_19879_(), LOOK_EVERY);
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (--this.lookIn > 0 || !(this.mob.m_9236_() instanceof ServerLevel level)) return false;
        this.lookIn = LOOK_EVERY;

        long now = level.m_46467_();
        if (now < this.restUntil) return false;

        Nest nest = Garden.tenderNest(level, this.mob, this.mind, now);
        BlockPos crop = nest != null ? Garden.ripe(level, nest) : null;
        // The claim is taken last, only once a ripe crop exists and he may go, so a failed check
        // leaves no claim held.
        if (crop != null
                && Garden.mayGo(level, nest, this.mob, now)
                && Garden.claim(nest, this.mob, now, CLAIM)) {
            this.nest = nest;
            this.crop = crop;
            this.ticks = 0;
            this.swing = 0;
            this.done = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        return !this.done && this.nest != null && this.crop != null;
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        this.mind.task = ZombieMind.Activity.GARDENER;
    }

    @Override
    public void m_8037_() {
        this.ticks++;
        if (this.nest == null || this.crop == null || !(this.mob.m_9236_() instanceof ServerLevel level)) {
            this.done = true;
            return;
        }
        long now = level.m_46467_();

        // Re-check periodically: a nearby player ends the work, and so does losing the
        // nest or the claim.
        if (this.ticks % CHECK_EVERY == 0) {
            Player near = Infirmary.playerNear(this.mob);
            if (near != null) {
                this.done = true;
                // A nearby player becomes his target as the work ends.
                this.mob.m_6710_(near);
                return;
            }
            if (Garden.tenderNest(level, this.mob, this.mind, now) != this.nest
                    || !Garden.claim(this.nest, this.mob, now, CLAIM)) {
                this.done = true;
                return;
            }
        }
        // GIVE_UP counts from the last pick, as ticks is reset after each one, so only a single
        // crop he cannot reach makes him rest.
        if (this.ticks > GIVE_UP) {
            // Nothing reachable: rest instead of pacing at a crop he cannot get to.
            rest(now);
            return;
        }

        BlockPos mid = Garden.midOf(this.nest, this.crop);
        if (mid == null) {
            this.done = true;
            return;
        }
        double dx = this.mob.m_20185_() - (this.crop.m_123341_() + 0.5D);
        double dz = this.mob.m_20189_() - (this.crop.m_123343_() + 0.5D);
        // Within 2.5 blocks horizontally of the crop's centre and at most one block off in height
        // counts as in reach.
        if (dx * dx + dz * dz > REACH * REACH || Math.abs(this.mob.m_20186_() - this.crop.m_123342_()) > 1.0D) {
            this.swing = 0;
            if (this.ticks % 10 == 1) {
                BlockPos stand = Garden.standFor(mid, this.crop);
                Path path = this.mob.m_21573_().m_7864_(stand, 0);
                if (path != null) this.mob.m_21573_().m_26536_(path, 1.0D);
            }
            return;
        }

        this.mob.m_21573_().m_26573_();
        this.mob.m_21563_().m_24946_(this.crop.m_123341_() + 0.5D, this.crop.m_123342_() + 0.3D, this.crop.m_123343_() + 0.5D);
        // Swing once at the start; the pick lands PICK_TICKS, 10 ticks, later.
        if (this.swing == 0) this.mob.m_6674_(InteractionHand.MAIN_HAND);
        if (++this.swing < PICK_TICKS) return;
        this.swing = 0;

        Garden.pick(level, this.nest, this.crop, this.mob);

        // Move on to the next ripe crop while tonight's quota is not yet reached.
        this.crop = Garden.tonight(level, this.nest) < Garden.nightCrops(this.nest) ? Garden.ripe(level, this.nest) : null;
        this.ticks = 0;
        if (this.crop == null) this.done = true;
    }

    private void rest(long now) {
        this.restUntil = now + REST;
        // The rest is recorded in Garden under his UUID as well as in restUntil.
        Garden.rest(this.mob.m_20148_(), this.restUntil);
        this.done = true;
    }

    @Override
    public void m_8041_() {
        // Releasing the claim here frees the crop at once rather than after the claim lapses.
        if (this.nest != null) Garden.release(this.nest, this.mob);
        this.mob.m_21573_().m_26573_();
        this.nest = null;
        this.crop = null;
        this.swing = 0;
        if (this.mind.task == ZombieMind.Activity.GARDENER) this.mind.task = null;
    }
}
