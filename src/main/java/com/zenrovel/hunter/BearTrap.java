package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.merc.Sappers;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * A floor bear trap. While armed it snaps shut on the nearest catchable foe standing on it, hurting it and,
 * unless the foe is a mutant zombie, pinning it in place for the configured number of ticks.
 *
 * <p>Right-clicking a sprung trap with the main hand re-arms it; sneak-right-clicking or hitting it picks
 * it up.
 */
public class BearTrap extends Entity {

    /**
     * Damage type for trap bites; its death message keys are chosen in source().
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("zenrovel", "bear_trap"));

    /**
     * A fixed id lets the slow be found and removed again on another tick or after a reload.
     */
    public static final UUID HOLD_ID = UUID.fromString("5f0b7c0e-93a1-4d5e-b8b4-1c3a9e2d7b41");

    private static final EntityDataAccessor<Boolean> ARMED =
            SynchedEntityData.m_135353_(BearTrap.class, EntityDataSerializers.f_135035_);
    /** Ticks of hold remaining; 0 when nothing is held. */
    private static final EntityDataAccessor<Integer> SNAP =
            SynchedEntityData.m_135353_(BearTrap.class, EntityDataSerializers.f_135028_);

    /** Ticks between scans for foes on the trap. */
    public static final int LOOK_EVERY = 2;
    /**
     * Ticks for the jaws to shut, matching the +0.5 per tick step of the client animation.
     */
    public static final int CLOSE_TICKS = 2;
    /** How far above its own box the trap looks for foes. */
    private static final double REACH_UP = 0.1;

    /** Who placed the trap; credited for its kills. */
    @Nullable private UUID owner;
    /**
     * Only saved while set, together with holdUntil.
     */
    @Nullable private UUID caught; // the foe while held
    private long holdUntil; // game time the hold ends
    // Client-side jaw animation: 0 open, 1 closed.
    public float close, closeO;

    public BearTrap(EntityType<? extends BearTrap> type, Level level) {
        super(type, level);
        // Entities pass through the trap instead of being pushed out of it.
        this.f_19850_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ARMED, true);
        this.f_19804_.m_135372_(SNAP, 0);
    }

    /** Placed by a player. */
    public void place(double x, double y, double z, float yaw, @Nullable Player placer) {
        placeFor(x, y, z, yaw, placer != null ? placer.m_20148_() : null);
    }

    /** Placed on behalf of the given owner. */
    public void placeFor(double x, double y, double z, float yaw, @Nullable UUID owner) {
        m_7678_(x, y, z, yaw, 0.0F);
        this.owner = owner;
        this.f_19804_.m_135381_(ARMED, true);
    }

    public boolean armed() {
        return f_19804_.m_135370_(ARMED);
    }

    public int snap() {
        return f_19804_.m_135370_(SNAP);
    }

    @Nullable
    public UUID caught() {
        return caught;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            // Jaw animation only on the client.
            if (f_19797_ <= 1) close = armed() ? 0.0F : 1.0F; // start in the synced state
            closeO = close;
            close = armed() ? Math.max(0.0F, close - 0.25F) : Math.min(1.0F, close + 0.5F); // opens in 4 ticks, closes in 2
            return;
        }
        // While holding, the trap does not scan, so one trap holds one foe at a time.
        if (caught != null) hold();
        else if (armed() && f_19797_ % LOOK_EVERY == 0) {
            Mob foe = look();
            if (foe != null) snapOn(foe);
        }
        // Support is checked every 10 ticks and sapper expiry every 100; when both fall due, only
        // the drop runs.
        if (f_19797_ % 10 == 0 && !supported()) drop(); // the ground below is gone
        else if (f_19797_ % 100 == 0 && Sappers.ownExpired(this)) m_146870_();
    }

    /** Nearest catchable foe on the trap, if any. */
    @Nullable
    public Mob look() {
        // The box is raised by REACH_UP so feet resting on top of the trap still count.
        List<Mob> on = m_9236_().m_6443_(Mob.class, m_20191_().m_82363_(0.0, REACH_UP, 0.0), this::catchable);
        // The vertical gap is ignored by using the mob's own Y, so only horizontal distance from
        // the centre ranks foes.
        return on.stream().min(Comparator.comparingDouble(m -> m.m_20275_(m_20185_(), m.m_20186_(), m_20189_())))
                .orElse(null);
    }

    /** A grounded, non-flying, non-boss foe standing on the trap that is not already held by a trap. */
    public boolean catchable(Mob mob) {
        if (HunterRules.foe(mob)
                && mob.m_20096_()
                && !(mob instanceof FlyingMob) && !(mob instanceof CrowEntity)
                && !mob.m_20068_() && !mob.m_20159_()
                && !mob.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                && !(mob.m_20186_() > m_20186_() + m_20206_() + 0.1)) {
            AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
            // The HOLD_ID slow marks a mob already held by some trap, so two traps never take the
            // same one.
            return speed == null || speed.m_22111_(HOLD_ID) == null;
        }
        return false;
    }

    /** Mutant zombies only take the bite; every other foe is held. */
    public static boolean holds(Mob foe) {
        return !(foe instanceof MutantZombie);
    }

    /** Springs the trap on the foe: damage, and a hold unless the foe breaks free. */
    public void snapOn(Mob foe) {
        boolean hold = holds(foe);
        int ticks = SZConfig.huntersBearTrapTicks();
        // End time is absolute game time, so the hold keeps its end across saves and skipped
        // ticks.
        if (hold) { caught = foe.m_20148_(); holdUntil = m_9236_().m_46467_() + ticks; }
        f_19804_.m_135381_(ARMED, false);
        // SNAP is 0 for a foe that only takes the bite, so clients show no hold.
        f_19804_.m_135381_(SNAP, hold ? ticks : 0);
        float damage = SZConfig.huntersBearTrapDamage();
        // Damage is done before pinning; a foe killed by the bite is freed on the next hold tick.
        if (damage > 0.0F) foe.m_6469_(source(), damage);
        if (hold) pin(foe);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.BEAR_TRAP_SNAP.get(), SoundSource.BLOCKS,
                1.0F, 0.9F + f_19796_.m_188501_() * 0.2F);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12313_, SoundSource.BLOCKS, 0.8F, 0.8F);
        m_146850_(GameEvent.f_157793_);
    }

    /** Keeps the held foe pinned until the hold runs out or the foe is gone. */
    private void hold() {
        Entity e = m_9236_() instanceof ServerLevel server
                ? server.m_8791_(caught) : null;
        long left = holdUntil - m_9236_().m_46467_();
        if (e instanceof Mob foe && foe.m_6084_() && left > 0) {
            pin(foe);
            // Sync the remaining time every 4 ticks, and every tick near the end.
            if (left % 4 == 0 || left < 4) f_19804_.m_135381_(SNAP, (int) left);
        } else release(e);
    }

    /** Stops the foe's movement and navigation and keeps it centred on the trap. */
    private void pin(Mob foe) {
        AttributeInstance speed = foe.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(HOLD_ID) == null) {
            // Multiplying the total by -1 brings movement speed to zero whatever other modifiers
            // there are.
            speed.m_22118_(new AttributeModifier(HOLD_ID, "bear trap", -1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        Vec3 v = foe.m_20184_(); // keep only downward motion so the foe can still fall
        foe.m_20334_(0, Math.min(0, v.f_82480_), 0);
        foe.m_6862_(false);
        foe.m_21573_().m_26573_();
        if (Math.abs(foe.m_20185_() - m_20185_()) > 0.001 || Math.abs(foe.m_20189_() - m_20189_()) > 0.001) {
            // Only moves the foe when it has drifted, to avoid a position update every tick.
            foe.m_6034_(m_20185_(), foe.m_20186_(), m_20189_());
        }
    }

    /** Frees the entity from the hold and clears the trap's hold state. */
    public void release(@Nullable Entity e) {
        if (e instanceof LivingEntity living) {
            AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
            // Removing works even when no modifier is there, so release is safe for a missing or
            // freed foe.
            if (speed != null) speed.m_22120_(HOLD_ID);
        }
        caught = null;
        // Clears caught before the next tick so the trap does not hold or free the foe twice.
        holdUntil = 0;
        f_19804_.m_135381_(SNAP, 0);
    }

    /** A held foe must not keep its speed penalty once the trap is gone. */
    private void releaseHeld() {
        if (caught != null && m_9236_() instanceof ServerLevel server) {
            release(server.m_8791_(caught));
        }
    }

    private DamageSource source() {
        // The owner only counts while online in this level; otherwise the bite has no attacker.
        Player by = owner != null ? m_9236_().m_46003_(owner) : null;
        // The owner, when online, is the attacker and is named in the death message.
        return new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE), this, by) {
            @Override
            public Component m_6157_(LivingEntity victim) {
                return by != null
                        ? Component.m_237110_("death.attack.zenrovel.bear_trap.player", victim.m_5446_(), by.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.bear_trap", victim.m_5446_());
            }
        };
    }

    public boolean supported() {
        // Looks just under the base so a trap on a block's top face checks that block.
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.01, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    /** Removes the trap, dropping it as an item if drops are on and it is not a sapper's. */
    public void drop() {
        // Sapper traps never drop an item.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_) && !Sappers.own(this)) {
            m_19983_(new ItemStack(ModItems.BEAR_TRAP.get()));
        }
        m_146870_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Both removal paths free the foe; releaseHeld does nothing once caught is null, so
        // running both is harmless.
        releaseHeld();
        super.m_142687_(reason);
    }

    @Override
    public void onRemovedFromWorld() {
        releaseHeld();
        super.onRemovedFromWorld();
    }

    /** Sneak-click picks the trap up; a main-hand click re-arms a sprung trap that holds nothing. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player.m_36341_()) { // sneak: pick it up
            if (!m_9236_().f_46443_) pickUp(player, true);
            // Success on the client and consume on the server, so the hand swings once.
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (hand == InteractionHand.MAIN_HAND && !armed()) {
            if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
            // Re-arming while holding would let the trap scan again while the foe is still slowed.
            if (caught != null) return InteractionResult.FAIL; // still holding a foe
            f_19804_.m_135381_(ARMED, true);
            m_5496_(SoundEvents.f_12522_, 1.0F, 0.7F);
            m_146852_(GameEvent.f_223702_, player);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Removes the trap and gives it to the player, unless it is a sapper's; creative players only get
     *  it by hand, and not when they already carry one. */
    public void pickUp(Player player, boolean byHand) {
        if (m_213877_()) return;
        // A creative player's hit removes the trap without giving an item; a hand pickup gives
        // one.
        if ((byHand || !player.m_150110_().f_35937_) && !Sappers.own(this)) {
            ItemStack item = new ItemStack(ModItems.BEAR_TRAP.get());
            // A creative player who already has a trap gets nothing; otherwise leftovers are
            // dropped at the player.
            if (!(player.m_150110_().f_35937_ && player.m_150109_().m_36063_(item)) && !player.m_150109_().m_36054_(item)) {
                player.m_36176_(item, false);
            }
        }
        m_5496_(SoundEvents.f_11794_, 1.0F, 1.0F);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_213877_()) return false;
        // Only a player's own direct hit does anything: it picks the trap up.
        if (!(source.m_7640_() instanceof Player player) || source.m_7639_() != player) return false;
        if (!m_9236_().f_46443_) pickUp(player, false);
        return true;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_271807_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6128_() {
        return true;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.BEAR_TRAP.get());
    }

    /** 0..1 jaw closing for rendering. */
    public float closing(float partialTick) {
        return Mth.m_14179_(partialTick, closeO, close);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("Armed", armed());
        if (caught != null) {
            tag.m_128362_("Caught", caught);
            tag.m_128356_("HoldUntil", holdUntil);
        }
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A tag with no Armed key loads as armed, the same as a fresh trap.
        f_19804_.m_135381_(ARMED, !tag.m_128441_("Armed") || tag.m_128471_("Armed"));
        caught = tag.m_128403_("Caught") ? tag.m_128342_("Caught") : null;
        // Reads 0 when absent, which only matters while caught is set.
        holdUntil = tag.m_128454_("HoldUntil");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
