package com.zenrovel.entity;

import com.zenrovel.entity.goal.CrowDiveGoal;
import com.zenrovel.entity.goal.CrowFleeGoal;
import com.zenrovel.entity.goal.CrowGleanGoal;
import com.zenrovel.entity.goal.CrowHomeGoal;
import com.zenrovel.entity.goal.CrowRoostGoal;
import com.zenrovel.entity.goal.CrowScoutGoal;
import com.zenrovel.entity.goal.CrowSnatchGoal;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A self-flying crow. It steers itself with {@link CrowMoveControl}, carries a {@link CrowJob}, and its behaviour is a set
 * of goals registered in {@link #m_8099_()}. Its pose is a synced byte that the client eases between.
 */
public class CrowEntity extends FlyingMob implements Enemy {

    /** Flapping. */
    public static final byte FLAP = 0;
    /** Wings out, gliding. */
    public static final byte GLIDE = 1;
    /** Diving. */
    public static final byte DIVE = 2;
    /** Perched. */
    public static final byte PERCH = 3;
    /** Pecking. */
    public static final byte PECK = 4;
    /** Flapping while carrying an item. */
    public static final byte CARRY = 5;
    /** Knocked down, falling. */
    public static final byte DOWN = 6;
    /** Downward pull on a knocked-down crow, blocks / tick². */
    public static final double DOWN_GRAVITY = 0.08;
    /** The smallest upward speed counted as climbing for {@link #soar()}'s pose choice (blocks / tick). */
    public static final double CLIMBING = 0.03;

    /**
     * The pose is synced through entity data so the client can tell when it changes and start an
     * ease ramp.
     */
    private static final EntityDataAccessor<Byte> DATA_POSE = SynchedEntityData.m_135353_(CrowEntity.class,
            EntityDataSerializers.f_135027_);

    /**
     * A crow with any job other than WILD is removed on its next server tick once CrowBodies no
     * longer counts it as live.
     */
    private CrowJob job = CrowJob.WILD;
    /** The nest id this crow serves, or 0 for none. */
    private int nestId;

    /** The outing this crow belongs to. */
    private int outing;

    /** The crow's current target, if any. */
    @Nullable
    private UUID target;
    /** Where the crow returns to. */
    @Nullable
    private Vec3 home;

    /** Game time at which the current job was taken up. */
    private long jobSince;
    /** Game time until which the crow is stunned. */
    private long stunUntil = Long.MIN_VALUE / 2;
    /** Game time until which a knocked-down crow stays down. */
    private long downUntil = Long.MIN_VALUE / 2;
    /** Whether this crow has been sent out. */
    private boolean sent;
    /** The perch this crow is settled on, or -1 for none. Not saved. */
    private int perch = -1;
    /** Where this crow is on an errand, or null. Not saved. */
    @Nullable
    private BlockPos errandAt;
    /** The report this crow carries, or null. Not saved. */
    @Nullable
    private CrowFlock.Report report;

    /** The pose last seen on the client. */
    private byte poseShown = FLAP;
    /** The pose the current ease ramp rises out of, and the tick it began at. */
    private byte poseFrom = FLAP;
    /**
     * Starting far in the past keeps poseEase at 1 until the first pose change, so a fresh crow
     * shows its pose fully eased in rather than ramping from FLAP.
     */
    private int poseAt = Integer.MIN_VALUE / 2;
    /** Ticks the pose ease ramp takes from 0 to 1. */
    public static final float EASE_TICKS = 4.0F;

    /** Ticks per flap/glide cycle in flight. */
    public static final int SOAR_CYCLE = 100;
    /** Ticks of the cycle spent flapping; the rest is gliding. */
    public static final int SOAR_FLAP = 60;

    /**
     * The move control is swapped before any goal runs, so flight() can always cast it to
     * CrowMoveControl.
     */
    public CrowEntity(EntityType<? extends CrowEntity> type, Level level) {
        super(type, level);
        this.f_21342_ = new CrowMoveControl(this);
        this.f_21364_ = 3;
        // Never drop the held item through the vanilla equipment drop chance.
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return FlyingMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 4.0D)
                .m_22268_(Attributes.f_22281_, 1.5D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_POSE, FLAP);
    }

    /**
     * Flee outranks diving, and diving outranks the three errand goals, so a crow on an errand
     * drops it to flee or dive; homing and roosting run only when nothing above them wants to.
     */
    @Override
    protected void m_8099_() {
        // Lower number means higher priority; the three goals at 2 are peers.
        this.f_21345_.m_25352_(0, new CrowFleeGoal(this));
        this.f_21345_.m_25352_(1, new CrowDiveGoal(this));
        this.f_21345_.m_25352_(2, new CrowScoutGoal(this));
        this.f_21345_.m_25352_(2, new CrowSnatchGoal(this));
        this.f_21345_.m_25352_(2, new CrowGleanGoal(this));
        this.f_21345_.m_25352_(3, new CrowHomeGoal(this));
        this.f_21345_.m_25352_(4, new CrowRoostGoal(this));
    }

    /**
     * Hands the crow its job and origin, and applies health and peck damage from the given settings.
     */
    public void setUp(CrowJob job, int nestId, int outing, @Nullable UUID target, @Nullable Vec3 home, CrowSettings s) {
        this.nestId = nestId;
        this.outing = outing;
        this.target = target;
        this.home = home;
        setJob(job);
        applySettings(s);
    }

    /**
     * Only the base values are set, so modifiers already on the attributes still apply on top.
     */
    private void applySettings(CrowSettings s) {
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22100_(s.health());
        AttributeInstance dmg = m_21051_(Attributes.f_22281_);
        if (dmg != null) dmg.m_22100_(s.peckDamage());
        // Health is reset after the ceiling changes; otherwise a crow whose maximum rose would
        // start out hurt.
        m_21153_(m_21233_());   // the ceiling may have changed: start at full health
    }

    public CrowJob job() {
        return this.job;
    }

    /**
     * Changing job always restamps jobSince with the current game time, even when the job is the
     * same one.
     */
    public void setJob(CrowJob job) {
        this.job = job;
        this.jobSince = m_9236_().m_46467_();
    }

    public long jobSince() {
        return this.jobSince;
    }

    /** The nest this crow serves, or 0 for none. */
    public int nestId() {
        return this.nestId;
    }

    /** Severs this crow's nest bond. */
    public void leaveNest() {
        this.nestId = 0;
    }

    public int outing() {
        return this.outing;
    }

    public void joinOuting(int outing) {
        this.outing = outing;
    }

    /** The perch this crow is settled on, -1 when none. */
    public int perch() {
        return this.perch;
    }

    public void setPerch(int perch) {
        this.perch = perch;
    }

    /** Whether this crow is a roosting crow in its perched pose. */
    public boolean hushed() {
        return this.job == CrowJob.ROOST && crowPose() == PERCH;
    }

    @Nullable
    public UUID target() {
        return this.target;
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    @Nullable
    public Vec3 home() {
        return this.home;
    }

    public void setHome(@Nullable Vec3 home) {
        this.home = home;
    }

    /** Stuns the crow for {@code ticks}. */
    public void stun(int ticks) {
        // Stun and knock-down times are absolute game times, so they run out without any per-tick
        // countdown. The field defaults of MIN_VALUE / 2 leave room to add ticks without
        // overflowing.
        this.stunUntil = m_9236_().m_46467_() + ticks;
    }

    public boolean stunned() {
        return m_9236_().m_46467_() < this.stunUntil;
    }

    /** Knocks the crow down for {@code ticks}: it takes the down pose and stops flying toward anything. */
    public void knockDown(int ticks) {
        this.downUntil = m_9236_().m_46467_() + ticks;
        setCrowPose(CrowEntity.DOWN);
        this.flight().hover();
    }

    /** Whether this crow is knocked down. On the client this reads the synced pose, on the server the timer. */
    public boolean downed() {
        // downUntil is never synced, so the client has to infer a knock-down from the DOWN pose.
        return this.m_9236_().f_46443_
                ? crowPose() == CrowEntity.DOWN
                : this.m_9236_().m_46467_() < this.downUntil;
    }

    /** Also immobile on the server while knocked down. */
    @Override
    protected boolean m_6107_() {
        // Only the server timer is consulted here; on the client the knock-down is just a pose.
        return super.m_6107_() || !this.m_9236_().f_46443_ && downed();
    }

    public boolean sent() {
        return this.sent;
    }

    @Nullable
    public BlockPos errandAt() {
        return this.errandAt;
    }

    public void setErrandAt(@Nullable BlockPos pos) {
        this.errandAt = pos;
    }

    @Nullable
    public CrowFlock.Report report() {
        return this.report;
    }

    public void setReport(@Nullable CrowFlock.Report report) {
        this.report = report;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    // --- Pose and flight ---

    public byte crowPose() {
        return this.f_19804_.m_135370_(DATA_POSE).byteValue();
    }

    /**
     * Setting only on a change keeps an unchanged pose from being marked dirty and resent every
     * tick.
     */
    public void setCrowPose(byte pose) {
        if (this.f_19804_.m_135370_(DATA_POSE).byteValue() != pose) {
            this.f_19804_.m_135381_(DATA_POSE, pose);
        }
    }

    /** The pose the current eased ramp rises out of — a renderer lerps between the two at {@link #poseEase}. */
    public byte poseFrom() {
        return this.poseFrom;
    }

    /**
     * How far the current pose has eased in out of {@link #poseFrom} at the given age in ticks, clamped to 0..1.
     */
    public float poseEase(float age) {
        // With EASE_TICKS = 4, an age 2 ticks after the change gives 0.5, and any age of 4 or more
        // ticks gives 1.
        return Mth.m_14036_((age - poseAt) / EASE_TICKS, 0.0F, 1.0F);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // This runs on the client only. poseFrom and poseAt record the pose that was shown and the
        // tick at which the new one arrived, so the renderer can blend between them.
        if (DATA_POSE.equals(key) && this.m_9236_().f_46443_) {
            byte now = this.f_19804_.m_135370_(DATA_POSE).byteValue();
            if (now != this.poseShown) {
                this.poseFrom = this.poseShown;
                this.poseShown = now;
                this.poseAt = this.f_19797_;
            }
        }
    }

    public CrowMoveControl flight() {
        return (CrowMoveControl) this.f_21342_;
    }

    /**
     * Picks the flight pose: it flaps while climbing or during the flapping part of its cycle (offset per entity),
     * otherwise glides; a flapping crow holding an item takes the carry pose.
     */
    public void soar() {
        // Climbing faster than CLIMBING always means flapping, whatever point of the cycle the
        // crow is in.
        boolean need = m_20184_().f_82480_ > CLIMBING;
        boolean flap = need
                || Math.floorMod(this.f_19797_ + m_19879_() * 37, SOAR_CYCLE) < SOAR_FLAP;
        setCrowPose(!flap ? GLIDE : m_21205_().m_41619_() ? FLAP : CARRY);
    }

    /** The wing phase and its value one client tick earlier. */
    private float wingPhase;
    private float wingPhaseO;

    /** The wing phase, lerped to the render frame by {@code partial}. */
    public float wingPhase(float partial) {
        return Mth.m_14179_(partial, wingPhaseO, wingPhase);
    }

    /** One above the motion-blocking surface at the given column, or {@code MIN_VALUE} when not on a server or the
     *  chunk is not loaded. */
    public static int surface(Level level, double x, double z) {
        // Only the server reads the heightmap, and only from a chunk that is already loaded, so
        // this call never loads a chunk.
        if (!(level instanceof ServerLevel server)) return Integer.MIN_VALUE;
        // Math.floor rounds toward negative infinity, so x = -0.5 falls in column -1 rather than
        // 0. The & 15 then turns that column into a local index from 0 to 15.
        int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
        LevelChunk chunk = server.m_7726_().m_7131_(SectionPos.m_123171_(cx), SectionPos.m_123171_(cz));
        return chunk == null
                ? Integer.MIN_VALUE
                : chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, cx & 15, cz & 15) + 1;
    }

    /**
     * Raises {@code wantedY} to at least two blocks above the surface under the crow and caps it four below the build
     * height. When the column is not loaded, or the crow is already more than two blocks below the surface, the wanted
     * height is returned unchanged.
     */
    public double cruiseY(double wantedY) {
        int top = surface(m_9236_(), m_20185_(), m_20189_());
        // A crow more than two blocks below the surface, for example in a cave, is left at its
        // wanted height. Otherwise it would be pushed up through the ground.
        if (top == Integer.MIN_VALUE || m_20186_() < top - 2) return wantedY;
        double floor = top + 2.0;
        // If the top is 64, a wanted height of 60 becomes 66; the result is then kept at least 4
        // below the build height.
        return Math.min(Math.max(wantedY, floor), m_9236_().m_151558_() - 4.0);
    }

    /** On the client advances the wing phase and plays wingbeat sounds; on the server handles knock-downs, water and the
     *  carry pose. */
    @Override
    public void m_8119_() {
        // The removal check runs before super.tick so that a removed crow does no further work
        // this tick.
        if (!this.m_9236_().f_46443_ && this.job != CrowJob.WILD && m_6084_() && !CrowBodies.isLive(this)) {
            // A crow with a job that is no longer tracked as live is removed.
            m_146870_();
            return;
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.wingPhaseO = this.wingPhase;
            // f_19855_ is the previous tick's y, so the difference is this tick's climb, which
            // sets the beat rate.
            this.wingPhase += CrowWings.beatRate(m_20186_() - this.f_19855_);
            // Keep the phase bounded without changing its angle.
            if (this.wingPhase > 4 * (float) Math.PI * 1000.0F) {
                this.wingPhase -= 2 * (float) Math.PI * 1000.0F;
                this.wingPhaseO -= 2 * (float) Math.PI * 1000.0F;
            }

            // One wingbeat sound each time the phase completes a full turn.
            byte pose = crowPose();
            // A sound plays when floor(phase / 2π) changes between ticks, which happens once for
            // each completed wing turn.
            if ((pose == FLAP || pose == CARRY) && !m_20067_()
                    && Mth.m_14143_(this.wingPhase / (2.0F * (float) Math.PI))
                            != Mth.m_14143_(this.wingPhaseO / (2.0F * (float) Math.PI))) {
                m_9236_().m_7785_(m_20185_(), m_20186_(), m_20189_(), ModSounds.CROW_FLY.get(), m_5720_(),
                        0.15F, 0.6F, false);
            }
            return;
        }
        // Within this timer branch, the pose is forced back to DOWN on every tick of the
        // knock-down.
        if (downed()) {
            if (!m_20069_()) {
                m_20256_(m_20184_().m_82520_(0.0D, -DOWN_GRAVITY, 0.0D));   // fall while down
            }
            setCrowPose(DOWN);
        } else if (crowPose() == DOWN) {
            // Knock-down over: take off again.
            setCrowPose(FLAP);
            // The pose is set first, so the next check sees FLAP and can switch to CARRY in the
            // same tick.
            m_20256_(m_20184_().m_82520_(0.0D, TAKE_OFF, 0.0D));
        }
        // The crow is pushed upward every tick it is in water, including while knocked down, since
        // the fall step above is skipped then.
        if (m_20069_()) {
            m_20256_(m_20184_().m_82520_(0.0D, 0.08D, 0.0D));
        }
        // A flapping crow holding an item switches to the carry pose.
        if (crowPose() == FLAP && !m_21205_().m_41619_()) {
            setCrowPose(CARRY);
        }
    }

    /** Upward kick given when a knocked-down crow takes off again (blocks / tick). */
    public static final double TAKE_OFF = 0.3D;

    // --- Life ---

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public boolean m_142391_() {
        // Only a wild crow can be despawned; crows with a job stay until CrowBodies stops counting
        // them as live.
        return this.job == CrowJob.WILD && super.m_142391_();
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;   // never despawns by distance
    }

    @Override
    protected boolean m_8028_() {
        return true;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;   // flies
    }

    @Override
    protected void m_7840_(double dy, boolean onGround, BlockState state, BlockPos pos) {}

    @Override
    public boolean m_21531_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6138_() {}

    @Override
    protected boolean m_7341_(Entity entity) {
        return false;
    }

    @Override
    public boolean m_6126_() {
        return false;
    }

    @Override
    public int m_8100_() {
        return 160;
    }

    /** Stays silent while hushed. */
    @Override
    public void m_8032_() {
        if (!hushed()) {
            super.m_8032_();
        }
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CROW_AMBIENT.get();
    }

    /** Public access to the ambient sound. */
    public SoundEvent ambientSound() {
        return m_7515_();
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return ModSounds.CROW_HURT.get();
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.CROW_DEATH.get();
    }

    @Override
    public float m_6100_() {
        // Each call varies the pitch a little, so a flock never sounds like one voice.
        return 0.5F + this.f_19796_.m_188501_() * 0.1F;
    }

    // --- Carry and drops ---

    /** Drops whatever the crow is carrying so its death doesn't eat the item, and tells {@link CrowBodies}. */
    @Override
    protected void m_5907_() {
        // The slot is emptied before the stack is spawned, so the item cannot be dropped a second
        // time by a later equipment drop.
        ItemStack carried = m_21205_();
        if (!carried.m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            m_19983_(carried);
        }
        // CrowBodies is told on the server only, and before super runs the rest of the drop logic.
        if (!this.m_9236_().f_46443_) {
            CrowBodies.dropped((ServerLevel) this.m_9236_(), this);
        }
        super.m_5907_();
    }

    /** On the tick this crow actually dies, a burst of particles and a sound. */
    @Override
    public void m_6667_(DamageSource cause) {
        // Checked before super so that the effects play only on the call that actually kills the
        // crow, not on repeat calls.
        boolean wasAlive = !this.m_213877_() && !this.f_20890_;
        super.m_6667_(cause);
        if (wasAlive && this.f_20890_ && this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50109_.m_49966_()),
                    m_20185_(), m_20186_() + 0.25D, m_20189_(), 12, 0.25D, 0.2D, 0.25D, 0.05D);
            level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 0.25D, m_20189_(),
                    4, 0.2D, 0.2D, 0.2D, 0.02D);
            m_5496_(SoundEvents.f_12381_, 0.6F, 1.6F);
        }
    }

    // --- Spawning and persistence ---

    /** A naturally spawned crow is wild, homes where it spawned, and takes the current settings. */
    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, groupData, tag);
        // A direct assignment skips setJob, so jobSince is not restamped here.
        this.job = CrowJob.WILD;
        this.home = m_20182_();
        applySettings(CrowSettings.get());
        return result;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag crow = new CompoundTag();
        crow.m_128359_("Job", this.job.key());
        // Home and the knock-down are saved only for a wild crow; a crow with a job reloads as
        // LEAVE, so its home is dropped.
        if (this.job == CrowJob.WILD && this.home != null) {
            ListTag h = new ListTag();
            h.add(DoubleTag.m_128500_(this.home.f_82479_));
            h.add(DoubleTag.m_128500_(this.home.f_82480_));
            h.add(DoubleTag.m_128500_(this.home.f_82481_));
            crow.m_128365_("Home", h);
        }
        if (this.job == CrowJob.WILD && downed()) {
            // Only a wild crow keeps its knock-down across a save.
            crow.m_128356_("DownUntil", this.downUntil);
        }
        tag.m_128365_("Crow", crow);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A crow that is already live on the server keeps its in-memory state and ignores the
        // saved copy.
        if (this.m_9236_().f_46443_ || !CrowBodies.isLive(this)) {   // a crow already live on the server keeps its state
            CompoundTag crow = tag.m_128469_("Crow");
            // Any saved job other than WILD loads as LEAVE.
            this.job = crow.m_128425_("Job", 8) && CrowJob.byKey(crow.m_128461_("Job")) != CrowJob.WILD
                    ? CrowJob.LEAVE
                    : CrowJob.WILD;
            // Tag type 6 is a double list; any length other than 3 clears the home.
            ListTag h = crow.m_128437_("Home", 6);
            this.home = h.size() == 3 ? new Vec3(h.m_128772_(0), h.m_128772_(1), h.m_128772_(2)) : null;
            // Tag type 4 is a long. A crow loaded as LEAVE keeps its default downUntil, so it is
            // never loaded knocked down.
            if (this.job == CrowJob.WILD && crow.m_128425_("DownUntil", 4)) {
                this.downUntil = crow.m_128454_("DownUntil");
            }
        }
    }
}
