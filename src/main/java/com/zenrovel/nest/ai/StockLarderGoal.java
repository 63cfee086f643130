package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.goal.ButcherFeedGoal;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.forge.NestLarder;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Takes the butcher's carried meat to the nest larder, or fetches a few pieces back
 * out of it when the nest is hungry.
 *
 * One goal for both errands, because they are the same trip to the same spot.
 */
public class StockLarderGoal extends Goal {

    /** Ticks he stands at the larder before the transfer happens. */
    private static final int STAND = 20;
    /** Ticks before an unfinished trip is abandoned. */
    private static final int GIVE_UP = 400;
    /** Cool-down after a trip that timed out. */
    private static final long PAUSE = 600L;

    /** How often, in ticks, he looks for an errand at all. */
    private static final int LOOK_EVERY = 10;

    /** Take back at most this much. */
    private static final int RESTOCK = 4;

    /** Horizontal distance that counts as standing at the spot. */
    private static final double AT_SPOT = 1.3D;

    /** Search radius for hungry nest members. */
    private static final double WOUNDED_NEAR = 16.0D;

    private final ButcherZombie butcher;

    /** Which errand this trip is: fetching meat out (true) or storing it (false). */
    private boolean restock;
    private boolean done;
    private int stood;
    private int ticks;
    private int lookIn;
    @Nullable
    private BlockPos spot;

    public StockLarderGoal(ButcherZombie butcher) {
        this.butcher = butcher;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Nullable
    private static NestLink link(Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        return mind != null ? mind.home : null;
    }

    /**
     * Where he stands to use the larder, or null when the larder is missing, not ready,
     * or the spot is not built.
     */
    @Nullable
    private static BlockPos spot(Nest nest) {
        NestLayout layout = NestManager.layoutIfReady(nest);
        // Bit 0x10 of the forge furniture must be set, or the larder spot is not offered at all.
        if (layout == null || (nest.forge.furniture & 0x10) == 0) return null;
        if (!NestLarder.ready(nest, layout)) return null;
        BlockPos at = NestLarder.spot(nest, layout);
        return at != null && NestPopulation.built(nest, layout.anchors(), at) ? at : null;
    }

    /**
     * Whether he has meat that should go into the larder now.
     */
    public static boolean wants(ButcherZombie butcher) {
        NestLink link = link(butcher);
        if (link == null || !link.inside || !butcher.hasMeat()
                || butcher.m_20159_()
                || !(butcher.m_9236_() instanceof ServerLevel level)
                || level.m_46467_() < butcher.stockPause) return false;

        // Storing is due at bedtime, on alert, with full meat, late in the day by the nest clock,
        // or in butchery once his feeding time is over.
        boolean due = link.phase == NestLink.Phase.BEDTIME
                || link.phase == NestLink.Phase.ALERT
                || butcher.meatFull()
                || NestClock.tod(level) >= NestClock.RECALL
                || (link.phase == NestLink.Phase.BUTCHERY && level.m_46467_() >= butcher.feedUntil);
        // The larder lookup is skipped unless storing is due.
        Nest nest = due ? NestLarder.larderOf(butcher) : null;
        return nest != null && spot(nest) != null;
    }

    /** Whether he should fetch meat: empty off hand, eating enabled, meat in the larder,
     *  and someone hungry in the infirmary or nearby. */
    private boolean restockDue(ServerLevel level, Nest nest) {
        if (!butcher.m_21206_().m_41619_() || !SZConfig.EATING.get()) return false;
        if (NestLarder.meat(level, nest, NestManager.bank(level, nest)) <= 0) return false;
        if (Infirmary.hungry(nest)) return true;
        // Searches 16 blocks out horizontally and 8 up and down for another nest member needing
        // food.
        return !level.m_6443_(Mob.class, butcher.m_20191_().m_82377_(WOUNDED_NEAR, 8.0D, WOUNDED_NEAR),
                m -> m != butcher && ZombieMind.get(m) != null && ButcherFeedGoal.needsFood(m)).isEmpty();
    }

    @Override
    public boolean m_8036_() {
        // Only look for an errand every LOOK_EVERY ticks.
        if (--this.lookIn > 0) return false;
        this.lookIn = LOOK_EVERY;

        NestLink link = link(this.butcher);
        if (link == null || !link.inside || this.butcher.m_5448_() != null || this.butcher.m_20159_()
                || !(this.butcher.m_9236_() instanceof ServerLevel level)) return false;
        if (level.m_46467_() < this.butcher.stockPause) return false;

        Nest nest = NestLarder.larderOf(this.butcher);
        BlockPos spot = nest != null ? spot(nest) : null;
        if (spot == null) return false;

        // Storing comes before fetching, so a butcher who carries meat puts it away before taking
        // any out.
        boolean want = wants(this.butcher);
        if (want) {
            this.restock = false;
        } else {
            // No fetching during butchery, when he is still handing out what he carries.
            if (link.phase == NestLink.Phase.BUTCHERY || !restockDue(level, nest)) return false;
            this.restock = true;
        }
        this.spot = spot;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The attack-target check aborts the trip as soon as he finds something to fight.
        if (this.done || this.ticks >= GIVE_UP || this.spot == null
                || this.butcher.m_5448_() != null) return false;
        Nest nest = NestLarder.larderOf(this.butcher);
        if (nest == null) return false;
        // Fetching lasts while his off hand is still free; storing while he still has meat.
        return this.restock ? this.butcher.m_21206_().m_41619_() : this.butcher.hasMeat();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() {
        this.done = false;
        this.stood = 0;
        // Reset at every start, so the give-up guard counts this trip only.
        this.ticks = 0;
        setTask(true);
    }

    @Override
    public void m_8037_() {
        this.ticks++;
        if (this.spot == null) return;

        Vec3 to = Vec3.m_82539_(this.spot);
        double dx = this.butcher.m_20185_() - to.f_82479_;
        double dz = this.butcher.m_20189_() - to.f_82481_;
        // Within 1.3 blocks horizontally and under 1.5 blocks vertically counts as arrived; the
        // spot's centre is used, so it is offset by half a block.
        boolean at = dx * dx + dz * dz <= AT_SPOT * AT_SPOT
                && Math.abs(this.butcher.m_20186_() - to.f_82480_) < 1.5D;
        if (!at) {
            this.stood = 0;
            // Re-paths on ticks 1, 11, 21 and so on, rather than every tick.
            if (this.ticks % 10 == 1) {
                this.butcher.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.0D);
            }
            return;
        }

        // At the spot: stop and face the barrel.
        this.butcher.m_21573_().m_26573_();
        Nest nest = NestLarder.larderOf(this.butcher);
        NestLayout layout = nest != null ? NestManager.layoutIfReady(nest) : null;
        BlockPos barrel = layout != null ? NestLarder.barrel(nest, layout) : null;
        if (barrel != null) this.butcher.m_21563_().m_24964_(Vec3.m_82512_(barrel));
        // He must stand STAND ticks, 20 in a row; stepping off the spot resets the count.
        if (++this.stood < STAND) return;

        if (nest != null && this.butcher.m_9236_() instanceof ServerLevel level) {
            transfer(level, nest);
            // done is set only after a transfer, so a level that is not a server level keeps the
            // goal running until GIVE_UP.
            this.done = true;
        }
    }

    private void transfer(ServerLevel level, Nest nest) {
        boolean moved;
        if (this.restock) {
            // At most RESTOCK, four pieces, are taken out per trip.
            ItemStack got = NestLarder.takeOut(level, nest, RESTOCK);
            // Whatever he cannot carry goes back into the larder.
            ItemStack rest = got.m_41619_() ? ItemStack.f_41583_ : this.butcher.stashMeat(got);
            if (!rest.m_41619_()) NestLarder.store(level, nest, rest);
            moved = !got.m_41619_();
        } else {
            ItemStack carried = this.butcher.m_21206_();
            // Stores a copy, then puts whatever the larder would not take back in his off hand.
            ItemStack rest = NestLarder.store(level, nest, carried.m_41777_());
            // Counts as moved only if the stack size changed; a larder full of nothing taken plays
            // no swing or sound.
            moved = rest.m_41613_() != carried.m_41613_();
            this.butcher.m_8061_(EquipmentSlot.OFFHAND, rest);
        }
        if (moved) {
            this.butcher.m_6674_(InteractionHand.OFF_HAND);
            level.m_6263_(null, this.butcher.m_20185_(), this.butcher.m_20186_(), this.butcher.m_20189_(),
                    SoundEvents.f_11745_, SoundSource.HOSTILE, 0.6F, 0.8F);
        }
    }

    @Override
    public void m_8041_() {
        // Only a trip that timed out before finishing earns the PAUSE, 600 ticks before wants() or
        // m_8036_() will send him again.
        if (!this.done && this.ticks >= GIVE_UP) this.butcher.stockPause = this.butcher.m_9236_().m_46467_() + PAUSE;
        this.butcher.m_21573_().m_26573_();
        this.spot = null;
        setTask(false);
    }

    private void setTask(boolean on) {
        ZombieMind mind = ZombieMind.get(this.butcher);
        if (mind == null) return;
        if (on) mind.task = ZombieMind.Activity.STOCK_LARDER;
        else if (mind.task == ZombieMind.Activity.STOCK_LARDER) mind.task = null;
    }
}
