package com.zenrovel.defence;

import com.zenrovel.defence.dog.DogFetchGoal;
import com.zenrovel.defence.dog.DogGuardGoal;
import com.zenrovel.defence.dog.DogPatrolGoal;
import com.zenrovel.defence.dog.DogScoutGoal;
import com.zenrovel.defence.dog.DogWakeGoal;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.MercRules;
import com.zenrovel.merc.SafeFooting;
import com.zenrovel.merc.WayHome;
import com.zenrovel.nest.HomeRegistry;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * The shepherd's guard dog: a wolf kept to one villager base. It never breeds, keeps near its
 * base, heads home to its shepherd's bed, and bites only what {@link #mayBite} allows.
 */
public class ShepherdDog extends Wolf {

    /** Leash radius (blocks, horizontal) around the base. */
    public static final double LEASH = 40.0;
    /** Leash evaluation period (ticks). */
    public static final int LEASH_EVERY = 10;
    /** Ticks between stray checks. */
    public static final int STRAY_EVERY = 100;
    /** Ticks after a collector zombie hurt the dog during which it may be bitten back. */
    public static final int BITTEN_WITHIN = 200;
    /** Near distance (blocks). */
    public static final double NEAR_SELF = 3.0;

    /** Home the dog defends. */
    @Nullable
    private BlockPos base;
    /** Shepherd whose bed the dog heads for. */
    @Nullable
    private UUID shepherd;
    /** Outside the leash radius. */
    private boolean far;
    /**
     * Route state that the periodic WayHome tick keeps between calls.
     */
    private final WayHome.State wayHome = new WayHome.State();

    public ShepherdDog(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        // Main-hand drops always fall when the dog dies.
        this.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
    }

    /** Wolf attributes with a follow range of 32. */
    public static AttributeSupplier.Builder m_30425_() {
        return Wolf.m_30425_().m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new SitWhenOrderedToGoal(this));
        this.f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.4F));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(5, new DogWakeGoal(this));
        this.f_21345_.m_25352_(6, new DogFetchGoal(this));
        this.f_21345_.m_25352_(7, new DogPatrolGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new DogGuardGoal(this));
        this.f_21346_.m_25352_(3, new DogScoutGoal(this));
    }

    @Nullable
    public BlockPos base() {
        return this.base;
    }

    public void setBase(@Nullable BlockPos base) {
        this.base = base == null ? null : base.m_7949_();
    }

    @Nullable
    public UUID shepherd() {
        return this.shepherd;
    }

    public void setShepherd(@Nullable UUID shepherd) {
        this.shepherd = shepherd;
    }

    /** Is the dog outside its leash radius. */
    public boolean far() {
        return this.far;
    }

    /** Is (x, z) within the given radius of base. */
    public boolean nearBase(double x, double z, double radius) {
        return this.base != null && HomeRegistry.horizontalSq(x, z, this.base) <= radius * radius;
    }

    /** Never players, creepers or friends; collector zombies only right after they hurt the dog. */
    public boolean mayBite(@Nullable LivingEntity entity) {
        // Creepers are left alone, and so are friends below.
        if (entity == null || entity == this || !entity.m_6084_() || entity instanceof Player || entity instanceof Creeper) {
            return false;
        }
        if (MercRules.friend(entity)) {
            return false;
        }
        // A collector zombie may be bitten only if it was the last to hurt the dog, and only
        // within 200 ticks of that hit.
        return !(entity instanceof CollectorZombie) || entity == this.m_21188_() && this.f_19797_ - this.m_21213_() < BITTEN_WITHIN;
    }

    @Override
    public boolean m_6779_(LivingEntity entity) {
        // Both targeting paths go through mayBite, so goals cannot pick a forbidden target.
        return mayBite(entity) && super.m_6779_(entity);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity entity) {
        // Clearing the target with null is always allowed; a forbidden target is simply ignored
        // and the old target is kept.
        if (entity == null || mayBite(entity)) {
            super.m_6710_(entity);
        }
    }

    @Override
    public void m_8119_() {
        // Adding the entity id spreads the dogs' stray checks over different ticks instead of
        // running them all at once.
        if (!this.m_9236_().f_46443_ && this.m_6084_() && this.base != null && (this.f_19797_ + this.m_19879_()) % STRAY_EVERY == 0) {
            Shepherds.checkStray(this);
            // checkStray may remove the dog; skipping the tick stops a removed entity from ticking
            // on.
            if (this.m_213877_()) { // removed by the stray check
                return;
            }
        }
        super.m_8119_();
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (this.base != null && this.f_19797_ % LEASH_EVERY == 0) {
            this.far = !this.nearBase(this.m_20185_(), this.m_20189_(), LEASH);
            // Out of its leash the dog drops any target, so it heads home instead of chasing.
            if (this.far && this.m_5448_() != null) {
                this.m_6710_(null);
            }
            // Drop a target that is neither close by nor inside the base.
            LivingEntity t = this.m_5448_();
            // Distances are compared squared. Targets within NEAR_SELF are kept even outside
            // the base.
            if (t != null && this.m_9236_() instanceof ServerLevel sl && this.m_20280_(t) > NEAR_SELF * NEAR_SELF
                    && !BaseInside.ours(sl, this.base, t.m_20183_())) {
                this.m_6710_(null);
            }
        }
        // Path home runs once a second, staggered by id, and not while the dog is ordered to sit.
        if (this.base != null && (this.f_19797_ + this.m_19879_()) % 20 == 0
                && this.m_9236_() instanceof ServerLevel level && !this.m_21827_()) {
            WayHome.tick(this, this.wayHome, level, this.base, LEASH, this.home(level));
        }
    }

    /** Is {@code pos} inside the dog's base. */
    public boolean ours(BlockPos pos) {
        // On the client or with no base, everything counts as inside.
        return !(this.m_9236_() instanceof ServerLevel level) || this.base == null
                || BaseInside.ours(level, this.base, pos);
    }

    /** The shepherd's bed if within the leash radius, else the base. */
    @Nullable
    private BlockPos home(ServerLevel level) {
        if (this.shepherd != null && level.m_8791_(this.shepherd) instanceof Villager v) {
            Optional<GlobalPos> bed = v.m_6274_().m_21952_(MemoryModuleType.f_26359_);
            // The bed is used only if it is in this dimension and within the leash, so a far or
            // cross-dimension bed never pulls the dog away.
            if (bed.isPresent() && bed.get().m_122640_() == level.m_46472_()
                    && this.nearBase(bed.get().m_122646_().m_123341_(), bed.get().m_122646_().m_123343_(), LEASH)) {
                return bed.get().m_122646_();
            }
        }
        return this.base;
    }

    @Override
    public int m_6056_() {
        return SafeFooting.maxFall(super.m_6056_());
    }

    @Override
    public float m_21439_(BlockPathTypes type) {
        return SafeFooting.malus(type, super.m_21439_(type));
    }

    // A guard dog: never bred, tamed, leashed or despawned.
    @Override
    public boolean m_7848_(Animal other) {
        return false;
    }

    public boolean m_5957_() {
        return false;
    }

    @Override
    @Nullable
    public Wolf m_142606_(ServerLevel level, AgeableMob other) {
        return null;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.base != null) {
            tag.m_128356_("Base", this.base.m_121878_());
        }
        if (this.shepherd != null) {
            tag.m_128362_("Shepherd", this.shepherd);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing tag leaves the field null, so an older save without a base gives a dog without
        // a base.
        this.base = tag.m_128441_("Base") ? BlockPos.m_122022_(tag.m_128454_("Base")) : null;
        this.shepherd = tag.m_128403_("Shepherd") ? tag.m_128342_("Shepherd") : null;
    }
}
