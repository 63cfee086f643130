package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.MercRules;
import com.zenrovel.registry.ModEntities;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One ballista shot. It only hurts fair targets, and its kind decides what happens on impact.
 * The real launch velocity is synced separately, since the spawn packet clamps it.
 */
public class BallistaBolt extends AbstractArrow {
    /**
     * source() looks this key up in the level's damage type registry, so it must be registered
     * there.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("zenrovel", "ballista"));
    /** The bolt kind, read client-side for the trail. */
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.m_135353_(BallistaBolt.class,
            EntityDataSerializers.f_135027_);
    /** True once the shaft has lodged, as the server sees it. */
    private static final EntityDataAccessor<Boolean> STUCK = SynchedEntityData.m_135353_(BallistaBolt.class,
            EntityDataSerializers.f_135035_);
    /** The real launch vector, set only when it is faster than the spawn packet can carry;
     *  zero otherwise and after the first ticks. */
    private static final EntityDataAccessor<Vector3f> LAUNCH = SynchedEntityData.m_135353_(BallistaBolt.class,
            EntityDataSerializers.f_268676_);
    /** The largest velocity component the spawn packet carries. */
    public static final double PACKET_SPEED = 3.9;
    /** Squared distance under which a lodged shaft ignores a position update. */
    public static final double HOLD_NEAR = 1e-4;
    /** Degrees under which a rotation update is treated as network jitter; rotations arrive as
     *  bytes of 360/256 degrees. */
    public static final float HOLD_TURN = 1.5F;
    /** Distances back along the shaft for sampling points on it. */
    public static final double[] LIGHT_BACK = {0.2, 0.7, 1.2};
    /** Default launch speed. */
    public static final float SPEED = 3.5F;
    /** Base knockback of a bolt hit. */
    public static final double PUSH = 1.2;

    /**
     * Ids of entities already struck. m_5603_ refuses them, so a bolt passing through never hits
     * the same entity twice. It is filled on both sides.
     */
    private final IntOpenHashSet hit = new IntOpenHashSet();
    /**
     * Entities struck, counted on the server only and saved. It is compared with the configured
     * pierce limit.
     */
    private int foes;
    /** Multiplies the configured bolt damage and blast. */
    private float mult = 1.0F;
    /** Sniper shots can land headshots. */
    private boolean sniper;
    /** Shot by automation: targets are chosen without an owner. */
    private boolean auto;

    public BallistaBolt(EntityType<? extends BallistaBolt> type, Level level) {
        super(type, level);
    }

    /** A shot at the default speed and damage. */
    public static BallistaBolt shot(Level level, @Nullable LivingEntity owner, BoltKind kind, Vec3 from, Vec3 dir) {
        return shot(level, owner, kind, from, dir, SPEED, 1.0F);
    }

    /** A shot at the given speed, dealing mult times the configured damage. */
    public static BallistaBolt shot(Level level, @Nullable LivingEntity owner, BoltKind kind, Vec3 from, Vec3 dir,
            float power, float mult) {
        BallistaBolt bolt = new BallistaBolt(ModEntities.BALLISTA_BOLT.get(), level);
        bolt.mult = mult;
        bolt.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        if (owner != null) {
            bolt.m_5602_(owner);
        }
        bolt.f_19804_.m_135381_(KIND, kind.id());
        bolt.m_36767_((byte) 10);
        bolt.m_36781_(0.0); // damage is dealt by the hit handling below, not the base arrow
        // shot() passes false for playersEngine, so a heavy bolt fired here without an owner is
        // never pickable.
        bolt.f_36705_ = pickupOf(kind, owner, false);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0.0F);
        Vec3 travel = bolt.m_20184_();
        // Aiming with zero inaccuracy scales dir to length power, so no component exceeds power.
        // At the default 3.5, LAUNCH stays zero. Power 5 straight along x gives 5 > 3.9 and is
        // synced.
        double biggest = Math.max(Math.abs(travel.f_82479_), Math.max(Math.abs(travel.f_82480_), Math.abs(travel.f_82481_)));
        if (biggest > PACKET_SPEED) {
            bolt.f_19804_.m_135381_(LAUNCH, new Vector3f((float) travel.f_82479_, (float) travel.f_82480_, (float) travel.f_82481_));
        }
        return bolt;
    }

    /** Only heavy bolts can be picked up: by their player owner (creative only in creative),
     *  or by anyone when ownerless and fired by a player's engine. */
    public static AbstractArrow.Pickup pickupOf(BoltKind kind, @Nullable LivingEntity owner, boolean playersEngine) {
        if (kind != BoltKind.HEAVY) {
            return AbstractArrow.Pickup.DISALLOWED;
        }
        if (owner instanceof Player player) {
            return player.m_150110_().f_35937_ ? AbstractArrow.Pickup.CREATIVE_ONLY : AbstractArrow.Pickup.ALLOWED;
        }
        return owner == null && playersEngine ? AbstractArrow.Pickup.ALLOWED : AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(KIND, (byte) 0);
        f_19804_.m_135372_(STUCK, false);
        f_19804_.m_135372_(LAUNCH, new Vector3f());
    }

    public boolean stuck() {
        // The server trusts its local lodged flag alone. The client also honours the synced flag,
        // which may arrive before its own tick lodges the shaft.
        return f_36703_ || m_9236_().f_46443_ && f_19804_.m_135370_(STUCK);
    }

    /** The synced lodged flag alone. */
    public boolean stuckSynced() {
        return f_19804_.m_135370_(STUCK);
    }

    /** The synced launch vector; zero when none is set. */
    public Vec3 launch() {
        Vector3f v = f_19804_.m_135370_(LAUNCH);
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** The point `reach` blocks behind `eye` along a shaft with the given arrow rotation. */
    public static Vec3 shaftPoint(Vec3 eye, float yRot, float xRot, double reach) {
        // Degrees to radians.
        float yaw = yRot * 0.017453292F;
        float pitch = xRot * 0.017453292F;
        double flat = Mth.m_14089_(pitch);
        // Subtracting moves backwards. With yRot 0, xRot 0 and reach 1, the point is eye minus (0,
        // 0, 1).
        return eye.m_82492_(
                Mth.m_14031_(yaw) * flat * reach,
                Mth.m_14031_(pitch) * reach,
                Mth.m_14089_(yaw) * flat * reach);
    }

    public static boolean sameTurn(float ours, float theirs) {
        // 1.5 degrees is just over one network byte step of 1.40625 degrees, so a one-step
        // difference counts as the same.
        return Mth.m_14145_(ours, theirs) <= HOLD_TURN;
    }

    /** Whether `theirs` looks like the packet-clamped form of our own velocity: an axis at the
     *  packet limit, no longer than ours, and pointing nearly the same way. */
    public static boolean clampedOf(Vec3 ours, Vec3 theirs) {
        // Just under PACKET_SPEED, so a clamped 3.9 still matches after float rounding.
        boolean full = Math.max(Math.abs(theirs.f_82479_), Math.max(Math.abs(theirs.f_82480_), Math.abs(theirs.f_82481_))) >= 3.899;
        // A cosine above 0.9 means the two differ by less than about 26 degrees.
        return full && ours.m_82556_() >= theirs.m_82556_() && ours.m_82526_(theirs) > 0.9 * ours.m_82553_() * theirs.m_82553_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // Only before the client's first tick and while not lodged. Later LAUNCH changes, such as
        // the server zeroing it, are ignored.
        if (LAUNCH.equals(accessor) && m_9236_().f_46443_ && f_19797_ == 0 && !f_36703_) {
            // On spawn, take the real launch vector instead of the clamped packet velocity.
            Vec3 launch = launch();
            if (launch.m_82556_() > 1.0E-6) {
                m_20256_(launch);
                // 57.2957... converts radians to degrees. Yaw comes from atan2(x, z) and pitch
                // from the vertical over the horizontal length.
                m_146922_((float) (Mth.m_14136_(launch.f_82479_, launch.f_82481_) * 57.2957763671875));
                m_146926_((float) (Mth.m_14136_(launch.f_82480_, launch.m_165924_()) * 57.2957763671875));
                // Matching the previous rotation stops the first frame from interpolating from the
                // spawn angle.
                f_19859_ = m_146908_();
                f_19860_ = m_146909_();
            }
        }
    }

    /** On the client, rotation updates within network jitter are ignored, and a lodged shaft only
     *  moves or turns when the update really differs from where it rests. */
    @Override
    public void m_6453_(double x, double y, double z, float rotY, float rotX, int posSteps, boolean running) {
        if (!m_9236_().f_46443_) {
            super.m_6453_(x, y, z, rotY, rotX, posSteps, running);
            return;
        }
        boolean turning = !sameTurn(m_146908_(), rotY) || !sameTurn(m_146909_(), rotX);
        // keep the yaw continuous instead of jumping across the wrap
        float safeY = turning ? m_146908_() + Mth.m_14177_(rotY - m_146908_()) : m_146908_();
        float safeX = turning ? rotX : m_146909_();
        if (!f_19804_.m_135370_(STUCK)) {
            // 0.25 is half a block, squared.
            if (f_36703_ && m_20275_(x, y, z) > 0.25) {
                // held as lodged locally while the server has it flying
                f_36703_ = false;
            }
            m_6034_(x, y, z);
            m_19915_(safeY, safeX);
            return;
        }
        // HOLD_NEAR of 1e-4 squared means a hundredth of a block.
        boolean moved = m_20275_(x, y, z) > HOLD_NEAR;
        if (moved) {
            m_6034_(x, y, z);
        }
        if (turning) {
            m_19915_(safeY, safeX);
        }
        if (moved || turning) {
            m_146867_();
        }
    }

    @Override
    public void m_6001_(double x, double y, double z) {
        // Ignore client velocity updates while lodged or when they are only the clamped packet form.
        if (m_9236_().f_46443_ && (f_19804_.m_135370_(STUCK)
                || clampedOf(m_20184_(), new Vec3(x, y, z)))) {
            return;
        }
        super.m_6001_(x, y, z);
    }

    public BoltKind kind() {
        return BoltKind.byId(f_19804_.m_135370_(KIND));
    }

    /** The damage and blast multiplier this shot carries. */
    public float mult() {
        return mult;
    }

    public boolean sniper() {
        return sniper;
    }

    public void setSniper(boolean sniper) {
        this.sniper = sniper;
    }

    public boolean auto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    /** What an automated shot may target on its own: foes and marked entities that are valid
     *  ballista targets. */
    public static boolean autoTarget(@Nullable Entity entity) {
        return (MercRules.foe(entity) || SightMarks.marked(entity))
                && HunterRules.ballistaTarget(entity, null);
    }

    /** Whether this bolt may hurt the entity: automated shots use the auto rule, others the
     *  owner's. */
    boolean fair(Entity entity) {
        return auto ? autoTarget(entity) : HunterRules.ballistaTarget(entity, m_19749_());
    }

    @Override
    protected ItemStack m_7941_() {
        return new ItemStack(kind().item());
    }

    @Override
    public boolean m_6051_() {
        // A fire bolt burns while in flight.
        return kind() == BoltKind.FIRE && !f_36703_ || super.m_6051_();
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        return super.m_5603_(entity) && !hit.contains(entity.m_19879_()) && fair(entity);
    }

    @Override
    public void m_8119_() {
        // On the client, follow the server's lodged flag before and after the arrow tick.
        boolean lodged = m_9236_().f_46443_ && f_19804_.m_135370_(STUCK);
        // This is set before the arrow tick so that tick treats the shaft as lodged.
        if (lodged && !f_36703_) {
            f_36703_ = true;
            m_20256_(Vec3.f_82478_);
        }
        super.m_8119_();
        // It is set again in case the arrow tick cleared it while the server still reports the
        // shaft lodged.
        if (lodged && !f_36703_) {
            f_36703_ = true;
            m_20256_(Vec3.f_82478_);
        }
        if (!m_9236_().f_46443_ && !m_213877_()) {
            // Written every tick on the server, so the client's lodged flag follows the server's.
            f_19804_.m_135381_(STUCK, f_36703_);
            // the launch vector is only needed at spawn
            if (f_19797_ > 1 && f_19804_.m_135370_(LAUNCH).lengthSquared() > 0.0F) {
                f_19804_.m_135381_(LAUNCH, new Vector3f());
            }
        }
        // flight trail
        if (m_9236_().f_46443_ && !f_36703_ && kind() != BoltKind.HEAVY && f_19796_.m_188503_(2) == 0) {
            SimpleParticleType fx = switch (kind()) {
                case FIRE -> ParticleTypes.f_123744_;
                case CRYSTAL -> ParticleTypes.f_123810_;
                case FROST -> ParticleTypes.f_175821_;
                default -> ParticleTypes.f_123762_;
            };
            m_9236_().m_7106_(fx, m_20185_(), m_20186_(), m_20189_(), 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        // Recorded before the client return, so both sides skip this entity afterwards.
        this.hit.add(target.m_19879_());
        if (m_9236_().f_46443_) {
            return;
        }
        // Counts every entity struck, even when the damage below is refused.
        foes++;
        BoltKind kind = kind();
        if (kind == BoltKind.CRYSTAL) {
            // Crystal does no direct damage: the burst is the whole strike.
            CrystalBlast.at(this, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0), target);
            m_146870_();
            return;
        }
        Vec3 shot = m_20184_();
        boolean headshot = sniper && target instanceof LivingEntity skull && Headshots.humanoid(skull)
                && Headshots.hits(skull, m_20182_(), m_20182_().m_82549_(shot));
        // The headshot factor multiplies the configured damage along with mult.
        float base = SZConfig.huntersBallistaDamage() * mult * (headshot ? Headshots.factor((LivingEntity) target) : 1.0F);
        float damage = kind == BoltKind.FROST ? base * Frost.HIT_SHARE : base; // frost hits at half damage
        if (target instanceof LivingEntity living && living.m_6469_(source(), HunterRules.boltDamage(living, damage))) {
            if (headshot) {
                Headshots.struck(living, shot, m_19749_(), !living.m_6084_());
            }
            if (kind != BoltKind.EXPLOSIVE && kind != BoltKind.FROST) {
                // horizontal knockback along the flight, scaled by knockback resistance
                Vec3 along = shot.m_82542_(1.0, 0.0, 1.0);
                // Knockback resistance 0.4 leaves space 0.6: a horizontal push of 0.432 and a lift
                // of 0.09. Resistance 1 or more gives no push.
                double space = Math.max(0.0, 1.0 - living.m_21133_(Attributes.f_22278_));
                if (along.m_82556_() > 1.0E-6 && space > 0.0) {
                    Vec3 push = along.m_82541_().m_82490_(0.72 * space);
                    living.m_5997_(push.f_82479_, 0.15 * space, push.f_82481_);
                }
            }
            if (kind == BoltKind.FIRE) {
                living.m_20254_(SZConfig.huntersBallistaFireSeconds());
                // automated shots don't track fire spread
                if (!auto) {
                    FireSpread.track(living, 0, m_19749_() != null ? m_19749_().m_20148_() : null);
                }
            }
        }
        // Explosive and frost bolts end on their first entity whatever the pierce limit.
        if (kind == BoltKind.EXPLOSIVE) {
            blast(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), target);
            m_146870_();
        } else if (kind == BoltKind.FROST) {
            Frost.burst((ServerLevel) m_9236_(), target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                    this::fair);
            m_146870_();
        } else if (foes >= SZConfig.huntersBallistaPierce()) {
            m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // After lodging, every kind except heavy is removed. Explosive, crystal and frost set off
        // their effect first.
        super.m_8060_(hit); // lodges in the block
        if (!m_9236_().f_46443_ && !m_213877_()) {
            if (kind() == BoltKind.EXPLOSIVE) {
                blast(hit.m_82450_(), null);
                m_146870_();
            } else if (kind() == BoltKind.CRYSTAL) {
                CrystalBlast.at(this, hit.m_82450_(), null);
                m_146870_();
            } else if (kind() == BoltKind.FROST) {
                Frost.burst((ServerLevel) m_9236_(), hit.m_82450_(), this::fair);
                m_146870_();
            } else if (kind() == BoltKind.FIRE) {
                m_146870_();
            }
            // A lodged heavy bolt stays.
        }
    }

    /** Area damage with distance falloff and horizontal knockback away from the point, plus an
     *  explosion particle and sound. The struck entity takes it as if at the centre. */
    public void blast(Vec3 pt, @Nullable Entity skip) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double radius = SZConfig.huntersBallistaBlastRadius();
        float power = SZConfig.huntersBallistaBlast() * mult;
        level.m_8767_(ParticleTypes.f_123812_, pt.f_82479_, pt.f_82480_, pt.f_82481_, 1, 0, 0, 0, 0);
        level.m_6263_(null, pt.f_82479_, pt.f_82480_, pt.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS,
                3.0F, 0.7F * (1.0F + (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F));
        // A zero multiplier still shows the particle and sound but deals no damage.
        if (power <= 0) {
            return;
        }
        for (LivingEntity living : level.m_6443_(LivingEntity.class,
                new AABB(pt, pt).m_82400_(radius), this::fair)) {
            // the nearer of the entity's centre and its feet
            Vec3 centre = living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
            // The struck entity counts as distance 0 and takes the full blast.
            double d = living == skip ? 0.0 : Math.min(centre.m_82554_(pt), living.m_20182_().m_82554_(pt));
            if (d > radius) {
                continue;
            }
            // With radius 4 and d = 1, falloff is 0.75, so power 8 deals 6. Damage never drops
            // below 1 inside the radius.
            double falloff = 1.0 - d / radius; // full at ground zero, nothing at edge
            // the struck entity was just hurt by the bolt; let the blast land too
            if (living == skip) {
                // Zeroing this timer lets the blast land right after the bolt's own hit instead of
                // being absorbed by the hurt cooldown.
                living.f_19802_ = 0;
            }
            if (living.m_6469_(source(), HunterRules.boltDamage(living, Math.max(1.0F, (float) (power * falloff))))) {
                // Push is horizontal only and away from the point. An entity standing exactly on
                // it gets no push.
                Vec3 push = living.m_20182_().m_82546_(pt).m_82542_(1.0, 0.0, 1.0);
                double space = Math.max(0.0, 1.0 - living.m_21133_(Attributes.f_22278_));
                if (push.m_82556_() > 1.0E-6 && space > 0.0) {
                    Vec3 outward = push.m_82541_().m_82490_(falloff * space);
                    living.m_5997_(outward.f_82479_, 0.3 * falloff * space, outward.f_82481_);
                }
            }
        }
    }

    DamageSource source() {
        return new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE), this, m_19749_());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Kind", kind().id());
        // Saving the count keeps the pierce limit across reloads. The hit id set is not saved.
        tag.m_128405_("Foes", foes);
        tag.m_128350_("Mult", mult);
        tag.m_128379_("Sniper", sniper);
        tag.m_128379_("Auto", auto);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(KIND, tag.m_128445_("Kind"));
        foes = tag.m_128451_("Foes");
        // A missing Mult means 1. Negative values are clamped to 0.
        mult = tag.m_128441_("Mult") ? Math.max(0.0F, tag.m_128457_("Mult")) : 1.0F;
        sniper = tag.m_128471_("Sniper");
        auto = tag.m_128471_("Auto");
    }
}
