/*
 * Scout mob that stays silent, takes no target and deals no hits, while keeping the state its goal
 * reads: nest id, base position, home direction, leaving flag and time, fright time and a synced
 * action byte. A nest calls setUp to bind it; from then on the tick override asks Scouts whether
 * it is still live and discards it if not, and runs a stray check every 40 ticks. The sketch is
 * made lazily by sketch() or restored from NBT, and it is saved only together with its origin so
 * reloads keep the same key.
 */
package com.zenrovel.entity;

import com.zenrovel.entity.goal.ScoutGoal;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.scout.ScoutNotes;
import com.zenrovel.nest.scout.Scouts;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A harmless, silent zombie that scouts around a base and keeps a sketch of it.
 *
 * <p>It targets nothing, attacks nothing and picks nothing up. On death it drops
 * its notes.</p>
 */
public class ScoutZombie extends Monster {

    /**
     * Action codes the goal stores through setAct; they travel in DATA_ACT so clients see the
     * current act.
     */
    public static final byte ACT_NONE = 0;
    public static final byte ACT_WRITE = 1;
    public static final byte ACT_FLEE = 2;

    private static final EntityDataAccessor<Byte> DATA_ACT =
            SynchedEntityData.m_135353_(ScoutZombie.class, EntityDataSerializers.f_135027_);

    /** How long a hit frightens him. */
    public static final int FRIGHT_TICKS = 5 * 20;

    /** Base movement speed. */
    public static final double SPEED = 0.3;

    /**
     * Zero means no nest; the discard, stray and three super-gated overrides all test for a
     * nonzero value.
     */
    private int nestId;

    /** The base he belongs to; set by the nest, or his spawn point for a natural one. */
    @Nullable
    private BlockPos base;

    /** The origin the sketch is keyed off. */
    private long origin;

    /**
     * Null until setUp, a load with ScoutNotes, or the first sketch() call; origin is the key it
     * was made with.
     */
    @Nullable
    private BaseMap.Sketch sketch;

    /** Direction home, as set up by the nest. */
    private Vec3 homeWay = new Vec3(1, 0, 0);

    /** Set when the scout has been told to leave. */
    private boolean leaving;

    /** Game time leaving began, or -1. */
    private long leavingSince = -1L;

    /**
     * Game time of the last hit. Starts far in the past without letting
     * {@code now - frightAt} overflow.
     */
    private long frightAt = Long.MIN_VALUE / 2;

    /**
     * Both hand slots are filled with fixed stacks at construction, and each gets 0.0F through
     * m_21409_.
     */
    public ScoutZombie(EntityType<? extends ScoutZombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 3;
        this.m_21553_(false);
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42516_));
        this.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42414_));
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        this.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 16.0)
                .m_22268_(Attributes.f_22279_, SPEED)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22281_, 0.0)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new ScoutGoal(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ACT, ACT_NONE);
    }

    /**
     * Binds the scout to a nest; origin and sketch are given together, so sketch() will not build
     * a new one.
     */
    public void setUp(int nestId, BlockPos base, long origin, BaseMap.Sketch sketch, Vec3 homeWay) {
        this.nestId = nestId;
        this.base = base.m_7949_();
        this.origin = origin;
        this.sketch = sketch;
        this.homeWay = homeWay;
    }

    public int nestId() {
        return nestId;
    }

    @Nullable
    public BlockPos base() {
        return base;
    }

    /**
     * The scout's sketch, created on first use around his base, or around where
     * he stands if he has none.
     */
    public BaseMap.Sketch sketch() {
        // With no base (a nestless scout before spawn finalize), the current block position
        // becomes the base, and the origin is derived from its x and z only, so any height at one
        // column gives the same origin.
        if (sketch == null) {
            if (base == null) {
                base = m_20183_();
            }
            origin = BaseMap.originFor(base.m_123341_(), base.m_123343_());
            sketch = new BaseMap.Sketch(origin);
        }
        return sketch;
    }

    /** The sketch, without creating one. */
    @Nullable
    public BaseMap.Sketch notes() {
        return sketch;
    }

    public Vec3 homeWay() {
        return homeWay;
    }

    public boolean leaving() {
        return leaving;
    }

    /**
     * Only a false-to-true change records now, so calling with true again keeps the first time;
     * turning leaving off leaves leavingSince as it was instead of -1.
     */
    public void setLeaving(boolean leaving, long now) {
        if (leaving && !this.leaving) {
            this.leavingSince = now;
        }
        this.leaving = leaving;
    }

    /** When leaving began, or -1. */
    public long leavingSince() {
        return leavingSince;
    }

    /**
     * FRIGHT_TICKS is 100: hit at 500, now 599 gives 99 and is frightened, now 600 is not. The
     * starting value keeps the subtraction from overflowing for any non-negative now.
     */
    public boolean frightened(long now) {
        return now - frightAt < FRIGHT_TICKS;
    }

    public void fright(long now) {
        this.frightAt = now;
    }

    public byte act() {
        return this.f_19804_.m_135370_(DATA_ACT);
    }

    public void setAct(byte act) {
        // Writing only on change avoids marking the synced value dirty every time the goal repeats
        // an act.
        if (act() != act) {
            this.f_19804_.m_135381_(DATA_ACT, act);
        }
    }

    /**
     * The checks come before super so a discarded scout gets no further tick; the client side
     * skips both.
     */
    @Override
    public void m_8119_() {
        // a nest scout no longer tracked by its nest is discarded
        if (!this.m_9236_().f_46443_ && this.nestId != 0 && m_6084_()
                && !Scouts.isLive(this)) {
            this.m_146870_();
            return;
        }
        if (!this.m_9236_().f_46443_ && this.nestId != 0 && m_6084_() && this.f_19797_ % 40 == 0) {
            Scouts.checkStray(this);
            // checkStray may remove the scout, and then super must not run.
            if (m_213877_()) return;
        }
        super.m_8119_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hit = super.m_6469_(source, amount);
        // Only a hit that super reports as landed, and only on the server, starts the fright
        // window.
        if (hit && !this.m_9236_().f_46443_) {
            this.frightAt = this.m_9236_().m_46467_();
        }
        return hit;
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Super runs first; a scout with no nest and no base then takes its spawn block as base.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        // a scout without a nest takes his spawn point as his base
        if (nestId == 0 && base == null) {
            base = m_20183_();
        }
        // Repeats the constructor's m_21553_(false) after super returns, so it ends false whatever
        // that call set.
        this.m_21553_(false);
        return result;
    }

    /** Drops the scout's notes on death. */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // The notes stack is built from this scout after the normal drops.
        if (this.m_9236_() instanceof ServerLevel level) {
            this.m_19983_(ScoutNotes.stack(level, this));
        }
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Any target passed in is replaced with null, so the scout never keeps one.
        super.m_6710_(null);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // These three always refuse, matching the class rule that it hurts and picks up nothing.
        return false;
    }

    public boolean m_7243_(ItemStack stack) {
        return false;
    }

    public boolean m_6935_(Player player) {
        return false;
    }

    /**
     * These three defer to super only for nestless scouts; a nest scout always answers false.
     */
    @Override
    public boolean m_142391_() {
        return nestId == 0 && super.m_142391_();
    }

    @Override
    public boolean m_6785_(double distance) {
        return nestId == 0 && super.m_6785_(distance);
    }

    @Override
    public boolean m_6072_() {
        return nestId == 0 && super.m_6072_();
    }

    @Override
    public boolean m_20067_() {
        // Returns true unconditionally, and the sound getters below all return null.
        return true;
    }

    @Override
    @Nullable
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    @Nullable
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    @Nullable
    protected SoundEvent m_5592_() {
        return null;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // no-op: no step sound
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Keys are written only when set, so a nestless scout with no sketch saves none of them.
        if (nestId != 0) {
            tag.m_128405_("ScoutNest", nestId);
        }
        if (base != null) {
            tag.m_128356_("ScoutBase", base.m_121878_());
        }
        if (sketch != null) {
            tag.m_128356_("ScoutOrigin", origin);
            tag.m_128365_("ScoutNotes", sketch.save());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.nestId = tag.m_128451_("ScoutNest");
        this.base = tag.m_128441_("ScoutBase") ? BlockPos.m_122022_(tag.m_128454_("ScoutBase")) : null;
        // Type 10 is the compound tag type; without ScoutNotes the sketch stays null and origin
        // keeps its old value.
        if (tag.m_128425_("ScoutNotes", 10)) {
            this.origin = tag.m_128454_("ScoutOrigin");
            this.sketch = BaseMap.Sketch.load(tag.m_128469_("ScoutNotes"));
            // The stored origin overrides whatever the loaded sketch holds; a missing ScoutOrigin
            // reads as 0.
            sketch.origin = origin;
        }
    }
}
