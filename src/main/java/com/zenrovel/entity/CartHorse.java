package com.zenrovel.entity;

import com.zenrovel.nest.ai.HaulGoal;
import com.zenrovel.nest.raid.RaidBodies;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

/**
 * A zombie horse that pulls a raid cart, driven by {@link HaulGoal}.
 */
public class CartHorse extends ZombieHorse {

    /** Ticks a horse of a raiding cart may stay on a lead before the cart counts as captured. */
    public static final int LEAD_CAPTURE = 100;

    /** How far a horse may be led before the cart counts as captured. */
    public static final double LEAD_DISTANCE = 16.0;

    /** Largest yaw step per tick while a cart is hitched. */
    public static final float TURN = 15.0f;

    /**
     * Both values are reset on any tick the horse is not a leashed horse of a raiding cart.
     */
    private int leashedTicks;
    @Nullable
    private Vec3 leashedFrom;

    public CartHorse(EntityType<? extends CartHorse> type, Level level) {
        super((EntityType) type, level);
        this.m_21441_(BlockPathTypes.WATER, -1.0f);
        this.f_21342_ = new HaulingMoveControl(this);
    }

    /**
     * Limits how fast the horse turns while a cart is hitched.
     */
    private static final class HaulingMoveControl extends MoveControl {
        private final CartHorse horse;

        HaulingMoveControl(CartHorse horse) {
            super(horse);
            this.horse = horse;
        }

        @Override
        protected float m_24991_(float from, float to, float max) {
            // The tighter TURN limit applies only while hitched. A smaller incoming max is kept.
            return super.m_24991_(from, to, this.horse.cart() != null ? Math.min(max, TURN) : max);
        }
    }

    public static AttributeSupplier.Builder m_31008_() {
        return ZombieHorse.m_31008_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new HaulGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 6.0f));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    /** The cart being dragged, or {@code null} when free. */
    @Nullable
    public RaidCart cart() {
        return this.m_146895_() instanceof RaidCart raidCart ? raidCart : null;
    }

    protected boolean m_7310_(Entity passenger) {
        // Accepts only a RaidCart, and only while there are no passengers, so a horse holds at
        // most one cart.
        return passenger instanceof RaidCart && this.m_20197_().isEmpty();
    }

    /**
     * The cart positions itself; other riders are placed as usual.
     */
    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction callback) {
        // Skipping super leaves the cart's position entirely to the cart.
        if (rider instanceof RaidCart) {
            return;
        }
        super.m_19956_(rider, callback);
    }

    public boolean m_7559_() {
        return false;
    }

    protected boolean m_245259_() {
        return false;
    }

    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS; // nothing to tame, breed, or feed here
    }

    public boolean m_6785_(double distToClosestPlayer) {
        // Kept while hitched to a cart or on a lead.
        return this.cart() == null && !this.m_21523_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only on the server side, which is why the ServerLevel cast further
        // down holds.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // A hitched horse does not stay in its idle eating or standing states.
        RaidCart cart = this.cart();
        if (cart != null) {
            this.m_30661_(false);
            this.m_30665_(false);
        }

        // Leading the horse of a raiding cart away long or far enough captures the cart.
        if (cart != null && cart.isRaids() && this.m_21523_()) {
            // The start point is fixed on the first leashed tick and kept until the lead ends.
            if (this.leashedFrom == null) {
                this.leashedFrom = this.m_20182_();
            }
            this.leashedTicks++;
            // Either LEAD_CAPTURE ticks or 16 blocks of straight-line distance triggers capture.
            // Distance is compared squared against 256. The check repeats every tick while the
            // condition holds.
            if (this.leashedTicks >= LEAD_CAPTURE
                    || this.m_20182_().m_82557_(this.leashedFrom) >= LEAD_DISTANCE * LEAD_DISTANCE) {
                com.zenrovel.nest.raid.RaidBodies
                        .capture((ServerLevel) this.m_9236_(), cart, "led away on a lead", this.m_21524_());
            }
        } else {
            this.leashedTicks = 0;
            this.leashedFrom = null;
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        RaidCart cart = this.cart();
        // Capture runs before super, while the cart is still reachable through this horse.
        if (cart != null && cart.isRaids() && this.m_9236_() instanceof ServerLevel serverLevel) {
            com.zenrovel.nest.raid.RaidBodies.capture(serverLevel, cart, "its horse was killed", source.m_7639_());
        }
        super.m_6667_(source);
    }
}
