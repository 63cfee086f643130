package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a loot-carrying raider to the raid cart and hands the loot over.
 * Without a cart in range it walks to the raid camp instead.
 */
public class ToCartGoal extends Goal {

    /** Close enough to stand at. */
    public static final double AT_CAMP = 2.5D;

    /** How far out a waiting cart is seen. */
    public static final double CART_RANGE = 96D;

    /** How long the carrier waits after a refused hand-over before asking again. */
    private static final int RETRY = 40;

    private final PathfinderMob mob;
    private final Trek trek;
    private long nextTry;

    public ToCartGoal(PathfinderMob mob) {
        this.mob = mob;
        this.trek = Trek.noLoad(mob);
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** The walk this goal drives. */
    public Trek trek() {
        return this.trek;
    }

    @Override
    public boolean m_8036_() {
        return view() != null;
    }

    @Override
    public boolean m_8045_() {
        return view() != null;
    }

    @Override
    public boolean m_183429_() { return true; }

    /** The raid this mob should bring loot back for, or null. Only during the assault
     *  and the retreat. */
    @Nullable
    private RaidView view() {
        ZombieMind mind = ZombieMind.get(this.mob);
        NestLink link = mind != null ? mind.home : null;
        // Mounted mobs and links outside the RAID phase are never sent to the cart.
        if (link == null || link.phase != NestLink.Phase.RAID || this.mob.m_20159_()) return null;
        if (!(this.mob instanceof SpecialZombie carrier) || !carrier.carriesLoot()) return null;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        if (view == null || (view.stage != RaidStage.ASSAULT && view.stage != RaidStage.RETREAT)) return null;
        // Collectors only hand in when their own rules say so for this stage.
        if (!(this.mob instanceof CollectorZombie collector)
                || collector.handsIn(view.stage)) return view;
        return null;
    }

    @Nullable
    private RaidCart cart(RaidView view) {
        if (view.train == null || !(this.mob.m_9236_() instanceof ServerLevel level)) return null;
        if (!(level.m_8791_(view.train) instanceof CartHorse horse)) return null;
        RaidCart cart = horse.cart();
        // CART_RANGE is compared squared: 96 blocks is 9216 squared.
        if (cart == null || !cart.isRaids() || cart.m_20280_(this.mob) > CART_RANGE * CART_RANGE) return null;
        return cart;
    }

    @Override
    public void m_8041_() {
        this.mob.m_21573_().m_26573_();
        this.trek.reset();
        ZombieMind mind = ZombieMind.get(this.mob);
        if (mind != null && mind.task == ZombieMind.Activity.TO_CART) mind.task = null;
    }

    private double speed() {
        // Collectors walk at normal pace; the others a little faster.
        return this.mob instanceof CollectorZombie ? 1.0D : 1.1D;
    }

    @Override
    public void m_8037_() {
        RaidView view = view();
        if (view == null) return;
        ZombieMind mind = ZombieMind.get(this.mob);
        // The task is set on each tick, not at start, since the goal has no start override.
        if (mind != null) mind.task = ZombieMind.Activity.TO_CART;
        RaidCart cart = cart(view);

        if (cart == null) {
            // Without a cart in range the carrier heads for camp and stops within AT_CAMP, 2.5
            // blocks.
            this.trek.to(view.camp);
            this.trek.tick(speed(), AT_CAMP);
            return;
        }

        Vec3 at = cart.m_20182_();
        double dx = this.mob.m_20185_() - at.f_82479_;
        double dz = this.mob.m_20189_() - at.f_82481_;
        // Beside the cart means within 2.5 blocks horizontally and less than 2 blocks vertically.
        if (dx * dx + dz * dz > AT_CAMP * AT_CAMP
                || Math.abs(this.mob.m_20186_() - at.f_82480_) >= 2.0D) {
            // Follow the cart, re-aiming only once it has moved more than two blocks.
            BlockPos to = cart.m_20183_();
            // m_123331_ gives squared distance, so 4.0 means more than two blocks.
            if (this.trek.target() == null || this.trek.target().m_123331_(to) > 4.0D) this.trek.to(to);
            this.trek.tick(speed(), 1.0D);
            return;
        }

        // Hands at the cart.
        this.mob.m_21573_().m_26573_();
        this.mob.m_21563_().m_24946_(at.f_82479_, at.f_82480_ + 0.8D, at.f_82481_);
        long now = this.mob.m_9236_().m_46467_();
        if (now < this.nextTry) return;

        // A failed hand-over waits RETRY ticks before the next try.
        boolean[] lifting = new boolean[1];
        int worth = RaidLoot.intoCart(this.mob, cart, lifting);
        // Swing and sound play when something was worth handing over, or when the cart did not
        // refuse.
        if (worth > 0 || !lifting[0]) {
            this.mob.m_6674_(InteractionHand.MAIN_HAND);
            this.mob.m_9236_().m_6263_(null, cart.m_20185_(), cart.m_20186_(), cart.m_20189_(),
                    SoundEvents.f_11747_, SoundSource.HOSTILE, 0.6F, 1.0F);
        }
        // The director hears of every attempt, refused ones included.
        RaidDirector.onHandOver(this.mob, worth, lifting[0]);
        // Only a refusal sets the wait, so successful hand-overs may follow on the next tick.
        if (lifting[0]) this.nextTry = now + RETRY;
    }
}
