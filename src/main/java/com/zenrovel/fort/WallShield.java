package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * A placeable wall shield that covers targets standing close behind it against shots coming from its front.
 *
 * <p>It wears down from projectiles, heavy attackers and explosions and breaks once its wear reaches the
 * configured limit. A player picks it up by hitting it three times in quick succession; it drops as an
 * item, keeping its wear, when the ground below it is gone.
 */
public class WallShield extends Entity {

    /**
     * Synced so clients can pick a damaged look; it holds the stage from wearStage, not the raw
     * wear count.
     */
    private static final EntityDataAccessor<Integer> WEAR =
            SynchedEntityData.m_135353_(WallShield.class, EntityDataSerializers.f_135028_);

    /** Horizontal radius behind the shield in which targets are covered. */
    public static final double COVER = 1.6;
    /**
     * Widest angle off the shield's facing, in degrees, at which a shot still counts as coming
     * from the front.
     */
    public static final double FRONT_DEG = 60.0;
    /**
     * Shots falling steeper than this many degrees below horizontal pass over the shield and are
     * not covered.
     */
    public static final double STEEP_DEG = 75.0;
    /** Quick player hits needed to pick the shield up, and the window between them in ticks. */
    public static final int TAPS = 3;
    /**
     * Taps further apart than this, 60 ticks, start the count over at one.
     */
    public static final int TAP_TICKS = 3 * 20;

    // Wear added per hit, by kind of damage.
    public static final int ARROW_HITS = 1;   // projectile
    /**
     * With a limit of 20, two heavy hits break a fresh shield.
     */
    public static final int HEAVY_HITS = 10;  // brutes, mutant zombies and mutant rocks
    public static final int BLAST_HITS = 20;  // explosions
    /**
     * Shared by the saved entity data and the item's tag, so picked-up wear returns on placing.
     */
    public static final String HITS_TAG = "Hits";

    /** Global counters for tests. */
    public static int testStopped = 0, testBroken = 0;

    private Direction facing = Direction.NORTH;
    @Nullable private UUID owner;
    private int hits; // wear taken so far
    private int taps;
    private long lastTap;

    public WallShield(EntityType<? extends WallShield> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        // Wear stage starts at 0; the real value is set by setHits when placed or loaded.
        this.f_19804_.m_135372_(WEAR, 0);
    }

    /** Positions the shield turned to the given direction, with the given wear and owner. */
    public void place(double x, double y, double z, Direction facing, int hits, @Nullable UUID owner) {
        this.facing = facing;
        this.owner = owner;
        // Yaw comes from the facing, so the model and the coverage maths agree.
        m_7678_(x, y, z, facing.m_122435_(), 0.0F);
        setHits(hits);
    }

    public Direction facing() {
        return this.facing;
    }

    @Nullable
    public UUID owner() {
        return this.owner;
    }

    public int hits() {
        return this.hits;
    }

    /** 0 fresh, 1 from half the wear limit, 2 from three quarters of it. */
    public int wearStage() {
        return f_19804_.m_135370_(WEAR);
    }

    public void setHits(int hits) {
        // Negative wear is clamped to zero.
        this.hits = Math.max(0, hits);
        // A limit of zero or less is treated as 1, so the stage maths never divides the range into
        // nothing.
        int hp = Math.max(1, SZConfig.fortWallShieldHits());
        // Integer form of hits/limit >= 3/4 and >= 1/2; with a limit of 20, wear 10 gives stage 1
        // and 15 gives stage 2.
        f_19804_.m_135381_(WEAR, this.hits * 4 >= hp * 3 ? 2 : this.hits * 2 >= hp ? 1 : 0);
    }

    // === Coverage ===

    public boolean fromFront(Vec3 v) {
        // Only the horizontal part of the velocity is used; height does not decide the side.
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        // A shot with almost no horizontal motion counts as from the front; otherwise its motion
        // must point against the facing.
        return h < 0.001 || v.f_82479_ * facing.m_122429_() + v.f_82481_ * facing.m_122431_() < 0.0;
    }

    public boolean covers(Entity target, Vec3 v) {
        double rx = target.m_20185_() - m_20185_();
        double rz = target.m_20189_() - m_20189_();
        double dy = target.m_20186_() - m_20186_();
        // The target must be within COVER horizontally, strictly behind the shield's plane, and
        // from 2 below to 0.5 above its base.
        if (rx * rx + rz * rz > COVER * COVER || rx * facing.m_122429_() + rz * facing.m_122431_() >= 0.0
                || dy < -2.0 || dy > 0.5) return false;
        double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        // A vertical shot cannot be blocked, unlike in fromFront, which lets it through.
        if (h < 0.001) return false;
        // Cosine between the shot's incoming direction and the facing; 1 means straight on.
        double from = -(v.f_82479_ * facing.m_122429_() + v.f_82481_ * facing.m_122431_()) / h;
        // The angle must be within FRONT_DEG, so cos 60° = 0.5; the drop must satisfy drop <
        // tan(75°) × horizontal speed, about 3.73 times.
        return from >= Math.cos(Math.toRadians(FRONT_DEG)) && -v.f_82480_ < Math.tan(Math.toRadians(STEEP_DEG)) * h;
    }

    /** First live shield covering the target against a shot with velocity v, if any. */
    @Nullable
    public static WallShield covering(Level level, Entity target, Vec3 v) {
        // The box grows by a little more than COVER sideways and by the height range, so every
        // shield able to cover the target is found.
        for (WallShield s : level.m_6443_(WallShield.class,
                target.m_20191_().m_82377_(2.1, 2.5, 2.1), Entity::m_6084_)) {
            if (s.covers(target, v)) return s;
        }
        return null;
    }

    /** Point on the shield's front face at the given height, clamped to the shield. */
    public Vec3 front(double y) {
        // Keeps the point between 0.2 and 1.1 above the base, the height of the face.
        double clamped = Math.max(m_20186_() + 0.2, Math.min(m_20186_() + 1.1, y));
        // 0.55 puts the point just outside the front of the shield.
        return new Vec3(m_20185_() + facing.m_122429_() * 0.55, clamped, m_20189_() + facing.m_122431_() * 0.55);
    }

    /** Adds wear and plays the hit sound; breaks the shield once the configured limit is reached. */
    public void struck(int n, @Nullable Entity by) {
        // Wear only changes on the server and never on a removed shield.
        if (m_213877_() || m_9236_().f_46443_) return;
        setHits(hits + n);
        m_9236_().m_6263_(null, m_20185_(), m_20186_() + 0.8, m_20189_(),
                ModSounds.WALL_SHIELD_HIT.get(), SoundSource.BLOCKS,
                1.0F, 0.85F + f_19796_.m_188501_() * 0.3F);
        m_146852_(GameEvent.f_223706_, by);
        // Breaks at the raw configured limit, even when setHits treated a non-positive limit as 1.
        if (hits >= SZConfig.fortWallShieldHits()) breakApart();
    }

    /** Breaks the shield with sound and particles; does nothing if it is already removed. */
    public void breakApart() {
        // Guard so a second break in the same tick does not count twice or play the effect again.
        if (m_213877_()) return;
        testBroken++;
        m_5496_(ModSounds.WALL_SHIELD_BREAK.get(), 1.0F, 0.8F);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(new BlockParticleOption(
                    ParticleTypes.f_123794_,
                    Blocks.f_50705_.m_49966_()),
                    m_20185_(), m_20186_() + 0.7, m_20189_(), 24, 0.3, 0.5, 0.3, 0.1);
        }
        m_146850_(GameEvent.f_223707_);
        m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // Forget pickup taps once the tap window has passed, and drop as an item when the ground is gone.
        if (taps > 0 && m_9236_().m_46467_() - lastTap > TAP_TICKS) taps = 0;
        // The ground is checked every 10 ticks, not every tick.
        if (f_19797_ % 10 == 0 && !supported()) drop();
    }

    /** Same as {@link com.zenrovel.hunter.BearTrap#supported()}. */
    public boolean supported() {
        BlockPos below = BlockPos.m_274561_(
                m_20185_(), m_20186_() - 0.01, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    public ItemStack item() {
        ItemStack stack = new ItemStack(ModItems.WALL_SHIELD.get());
        // A fresh shield's item gets no tag, so it stacks with new items.
        if (hits > 0) stack.m_41784_().m_128405_(HITS_TAG, hits);
        return stack;
    }

    private void drop() {
        // When the entity-drop game rule is off the shield just vanishes.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) m_19983_(item());
        m_146870_();
    }

    /** Gives the shield to the player as an item keeping its wear, dropping it if the inventory is full. */
    public void pickUp(Player player) {
        if (m_213877_()) return;
        ItemStack item = item();
        // Whatever does not fit the inventory is dropped at the player.
        if (!player.m_150109_().m_36054_(item)) player.m_36176_(item, false);
        m_5496_(SoundEvents.f_12630_, 0.8F, 1.2F);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returning false lets the hit pass on without effect.
        if (m_6673_(source) || m_213877_()) return false;
        Entity direct = source.m_7640_();
        Entity by = source.m_7639_();
        // Only a direct melee hit; a player's arrow fails because the direct entity is the arrow.
        if (direct instanceof Player player && by == player) { // a player's own hit counts as a pickup tap
            if (!m_9236_().f_46443_) {
                long now = m_9236_().m_46467_();
                // A tap after the window starts a new count at 1.
                taps = now - lastTap > TAP_TICKS ? 1 : taps + 1;
                lastTap = now;
                m_5496_(SoundEvents.f_12634_, 1.0F, 0.9F);
                m_146852_(GameEvent.f_223706_, player);
                if (taps >= TAPS) pickUp(player);
            }
            // True on the client too, so the swing is taken as landed.
            return true;
        }
        // Explosions wear it most, brutes, mutant zombies and mutant rocks a lot, other projectiles a little;
        // anything else is ignored.
        int n = source.m_269533_(DamageTypeTags.f_268415_) ? BLAST_HITS
                : (direct instanceof MutantRock)
                        || (by instanceof BruteZombie)
                        || (by instanceof MutantZombie) ? HEAVY_HITS
                : direct instanceof Projectile ? ARROW_HITS : 0;
        // Damage of other kinds is not absorbed and leaves no wear.
        if (n == 0) return false;
        // Wear is credited to the shooter or attacker when known, otherwise to the direct entity.
        struck(n, by != null ? by : direct);
        return true;
    }

    @Override
    public boolean m_6087_() {
        // Stays targetable by the crosshair so players can hit it for pickup taps.
        return !m_213877_();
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
    public ItemStack m_142340_() {
        return new ItemStack(ModItems.WALL_SHIELD.get());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_(HITS_TAG, this.hits);
        tag.m_128344_("Facing", (byte) this.facing.m_122416_());
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.facing = Direction.m_122407_(tag.m_128445_("Facing"));
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        setHits(tag.m_128451_(HITS_TAG));
    }

}
