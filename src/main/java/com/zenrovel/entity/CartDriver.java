/*
 * Defines a raider that drives a RaidCart. It only ever accepts clearing its target and refuses
 * every melee check. Several overrides consult cart(), so its behaviour changes while it is
 * mounted: despawning is blocked, its mind is switched to DRIVE on each AI step, and dying while
 * riding a raiding cart hands that cart to RaidBodies.capture. callForHelp steers nearby
 * qualifying raiders toward a player, and the nextCall timestamp rate-limits it.
 */
package com.zenrovel.entity;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidRules;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The raider riding the cart. It stays out of melee, avoids players once it is off the seat,
 * and can call nearby raiders of its own raid for help. It neither calls the horde nor answers
 * calls itself.
 */
public class CartDriver extends SpecialZombieBase {

    /**
     * This radius bounds both the box search and the per-ally distance check. It also sets the
     * interest weight, CALL_RANGE minus distance, so an ally 4 blocks away offers 20.
     */
    public static final double CALL_RANGE = 24.0;
    /**
     * This is measured in ticks of level game time, so a call made at time 1000 blocks further
     * calls until 1100.
     */
    public static final int CALL_COOLDOWN = 100;

    /**
     * callForHelp returns 0 until the game time reaches this value. It starts at 0, so the first
     * call is not held back.
     */
    private long nextCall;

    public CartDriver(EntityType<? extends CartDriver> type, Level level) {
        super(type, level);
        this.f_21364_ = 5;
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);
    }

    protected void m_8099_() {
        // Priority 1 puts avoidance ahead of strolling and looking. The negated check in the
        // predicate keeps avoidance idle while the driver is seated.
        this.f_21345_.m_25352_(1, new AvoidEntityGoal<>(this, Player.class, 10.0f, 1.0D, 1.2D,
                entity -> !this.m_20159_() && EntitySelector.f_20406_.test(entity)));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /** The cart being driven, or {@code null} when unmounted. */
    @Nullable
    public RaidCart cart() {
        return this.m_20202_() instanceof RaidCart raidCart ? raidCart : null;
    }

    @Override
    protected boolean m_5884_() {
        return this.cart() == null && super.m_5884_();
    }

    @Override
    protected boolean m_8028_() {
        RaidCart cart = this.cart();
        // The parent result only counts when the driver is unmounted or its cart is not parked.
        return (cart == null || !cart.isParked()) && super.m_8028_();
    }

    @Override
    public boolean m_6785_(double distToClosestPlayer) {
        // Never despawns while riding a cart.
        return this.cart() == null && super.m_6785_(distToClosestPlayer);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The mind is marked as driving while mounted.
        ZombieMind mind = ZombieMind.get(this);
        if (mind != null) {
            // The task is re-derived after the parent step on every call. When unmounted, only a
            // DRIVE task is cleared, so an activity set elsewhere is left alone.
            if (this.cart() != null) {
                mind.task = ZombieMind.Activity.DRIVE;
            } else if (mind.task == ZombieMind.Activity.DRIVE) {
                mind.task = null;
            }
        }
    }

    /**
     * Rallies nearby idle raiders of the same nest and raid to the player.
     *
     * @return how many raiders answered
     */
    public int callForHelp(Player player, int nestId, int raidId) {
        long now = this.m_9236_().m_46467_();
        // A raidId of 0 returns before the cooldown is reset, so a rejected call does not use up
        // the cooldown.
        if (now < this.nextCall || raidId == 0) {
            return 0;
        }
        this.nextCall = now + CALL_COOLDOWN;
        int called = 0;
        // The inflated bounding box is square, so the explicit dist check below trims its corners
        // to a sphere.
        for (Mob ally : this.m_9236_().m_6443_(Mob.class,
                this.m_20191_().m_82400_(CALL_RANGE),
                other -> other != this && other.m_6084_())) {
            NestLink link = RaidRules.raiderLink(ally);
            ZombieMind mind = ZombieMind.get(ally);
            double dist = ally.m_20270_(this);
            // offerInterest is evaluated last, so it only runs for linked, idle allies in range.
            // An ally counts only if it returns true.
            if (link != null && link.nestId == nestId && link.raid == raidId
                    && mind != null && dist <= CALL_RANGE
                    && (ally.m_5448_() == null || !ally.m_5448_().m_6084_())
                    && mind.offerInterest(ZombieMind.Interest.HELP, player.m_20182_(),
                    (float) (CALL_RANGE - dist), true, now)) {
                called++;
            }
        }
        return called;
    }

    @Override
    public void m_6667_(DamageSource source) {
        RaidCart cart = this.cart();
        // Only a raiding cart on the server level is captured, and this happens before the
        // parent's death handling runs.
        if (cart != null && cart.isRaids() && this.m_9236_() instanceof ServerLevel serverLevel) {
            RaidBodies.capture(serverLevel, cart, "its driver was killed", source.m_7639_());
        }
        super.m_6667_(source);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Only clearing the target is accepted.
        if (target == null) {
            super.m_6710_(target);
        }
    }

    /** Stays out of melee. */
    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    @Override
    public boolean m_5912_() {
        return false;
    }

    @Override
    public boolean callsHorde() {
        return false;
    }

    @Override
    public boolean answersCalls() {
        return false;
    }
}
