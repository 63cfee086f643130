/*
 * Defines an undead hostile wolf that hunts players and iron golems, hunts villagers unless the
 * config limits sieges to players, burns in daylight, and can lie resting with its AI switched
 * off. Resting lives in a synced data flag so server and client agree, and setResting is the one
 * place that changes it. The server clears it when a qualifying player comes near, when the wolf
 * takes damage, or when a save without the flag is loaded. A howl goes from server to client as an
 * entity event; the client stamps howlTick, which drives howling() for rendering. On death, raid
 * and kennel bookkeeping are notified, and nest-tagged wolves are kept from despawning.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.goal.WolfRunGoal;
import com.zenrovel.horde.Sniff;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.nest.raid.RaidWolves;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Undead wolf. It can howl, and it can rest (prone, without AI) until a
 * player comes near or it gets hurt.
 */
public class RotWolf extends Monster {

    /** Howl animation length, in ticks (~2s). */
    public static final int HOWL_TICKS = 40;
    /** Server -> client: start the howl visual. */
    public static final byte HOWL_EVENT = 75;
    /** A player within this radius of a resting wolf wakes it. */
    public static final double WAKE = 6.0;

    /**
     * Synced flag read by resting() on both sides; registered with a default of false in m_8097_,
     * so every new wolf starts awake.
     */
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.m_135353_(RotWolf.class, EntityDataSerializers.f_135035_);

    /** Persistent-data key marking a Wolf Nest wolf; such wolves never despawn. */
    public static final String NEST = "SzWolfNest";
    public static final String RAID = "SzWolfRaid";
    public static final String KENNEL = "SzKennel";

    public int testHowls;
    public int testCalled;
    /**
     * Starts far in the past so howling() computes a huge elapsed time and returns 0 until the
     * first howl event arrives.
     */
    public int howlTick = -1000;

    public RotWolf(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 3;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 8.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.42D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(RESTING, false);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        // The parent spawn setup runs first, then the base max health is replaced with the
        // configured value.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        AttributeInstance health = this.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22100_(SZConfig.wolvesHealth());
        }
        // Health is set to the new maximum afterwards so the wolf spawns at full health under the
        // configured value rather than the attribute default.
        this.m_21153_(this.m_21233_());
        return result;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete for the same controls: floating beats leaping,
        // which beats melee, WolfRunGoal and idle wandering.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new LeapAtTargetGoal(this, 0.4F));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(4, new WolfRunGoal(this));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Retaliates against whatever hurt it, but not another RotWolf, and the trailing call also
        // rallies nearby wolves to the same target.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, RotWolf.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Villagers are prey unless sieges are limited to players.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<AbstractVillager>(
                this, AbstractVillager.class, false) {
            @Override
            public boolean m_8036_() {
                // The config is checked each time the goal asks to start, so changing it takes
                // effect without respawning wolves.
                return !SZConfig.siegeOnlyPlayers() && super.m_8036_();
            }
        });
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    public boolean resting() {
        return this.f_19804_.m_135370_(RESTING);
    }

    public void setResting(boolean resting) {
        this.f_19804_.m_135381_(RESTING, resting);
        // Turning AI off is what keeps a resting wolf prone; clearing it restores normal goals.
        this.m_21557_(resting);
        if (resting) {
            // Stops any path in progress and drops the current target so the wolf does not slide
            // or keep aggro while resting.
            this.m_21573_().m_26573_();
            this.m_6710_(null);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // A resting wolf wakes when a non-spectator, non-creative player comes near.
        if (!this.m_9236_().m_5776_() && resting() && this.f_19797_ % 10 == 0) {
            Player player = this.m_9236_().m_45930_(this, WAKE);
            if (player != null && !player.m_5833_() && !player.m_7500_()) {
                setResting(false);
            }
        }
    }

    @Override
    public void m_8107_() {
        // Burns in sunlight like other undead.
        if (this.m_6084_() && this.m_21527_()) {
            // Eight seconds of fire, reapplied on every sun-burn tick while the wolf is alive.
            this.m_20254_(8);
        }
        super.m_8107_();
    }

    @Override
    protected void m_8024_() {
        // Sniff once a second, staggered by entity id.
        super.m_8024_();
        // Staggering by entity id spreads the sniffs across ticks: a wolf with id 7 sniffs at
        // ticks 13, 33, 53 and so on.
        if (this.m_9236_() instanceof ServerLevel server
                && (this.f_19797_ + this.m_19879_()) % 20 == 0) {
            Sniff.sniff(server, this);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Waking happens only when damage was actually applied, so blocked or cancelled hits leave
        // the wolf resting.
        if (hurt && resting() && !this.m_9236_().m_5776_()) {
            setResting(false);
        }
        return hurt;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // The guard stops raid and kennel counts from being updated twice if death is processed
        // again for an already dead or removed wolf.
        if (!this.m_9236_().m_5776_() && !this.m_213877_() && !this.f_20890_) {
            RaidWolves.died(this);
            Kennel.died(this);
        }
        super.m_6667_(source);
    }

    // ---- Howl ----

    /** Sends the howl event to clients and plays the howl sound. */
    public void howl() {
        this.m_9236_().m_7605_(this, HOWL_EVENT);
        // Volume 2.0 carries the howl far; the pitch varies randomly between 0.8 and 0.95.
        this.m_5496_(ModSounds.ROT_WOLF_HOWL.get(), 2.0F, 0.8F + this.f_19796_.m_188501_() * 0.15F);
    }

    @Override
    public void m_7822_(byte event) {
        if (event == HOWL_EVENT) {
            // The client records when the howl began; howling() measures from this tick.
            this.howlTick = this.f_19797_;
            for (int i = 0; i < 6; i++) {
                // Six smoke-like puffs scatter up to 0.25 blocks either side of the body, 0.9
                // blocks above its feet, drifting slowly upward.
                this.m_9236_().m_7106_(ParticleTypes.f_123762_,
                        this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.5,
                        this.m_20186_() + 0.9,
                        this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.5,
                        0.0, 0.03, 0.0);
            }
        } else {
            super.m_7822_(event);
        }
    }

    /** 0..1 ramp of the howl animation for rendering (0 when not howling). */
    public float howling(float partialTick) {
        // t is elapsed ticks including the partial tick; outside 0..HOWL_TICKS there is no howl to
        // show.
        float t = this.f_19797_ - this.howlTick + partialTick;
        if (t < 0.0F || t > HOWL_TICKS) {
            return 0.0F;
        }
        // Ramps up over the first 5 ticks and down over the last 5: t=2.5 gives 0.5, t=20 gives 4
        // clamped to 1, t=38 gives 0.4.
        return Mth.m_14036_(Math.min(t / 5.0F, (HOWL_TICKS - t) / 5.0F), 0.0F, 1.0F);
    }

    public float tailAngle() {
        // Two fixed angles in radians, the larger one used while m_5912_ is true.
        return m_5912_() ? 1.0995574F : 0.62831855F;
    }

    // ---- Sounds ----

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.ROT_WOLF_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.ROT_WOLF_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.ROT_WOLF_DEATH.get();
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        this.m_5496_(ModSounds.ROT_WOLF_STEP.get(), 0.15F, 1.0F);
    }

    @Override
    protected float m_6121_() {
        // Scales the volume of the ambient, hurt and death sounds below those of a normal mob.
        return 0.6F;
    }

    // ---- Persistence ----

    @Override
    public boolean m_6785_(double distance) {
        // Any wolf carrying the NEST key in its persistent data refuses far-away removal
        // regardless of distance.
        return !this.getPersistentData().m_128441_(NEST) && super.m_6785_(distance);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The key is written only while resting; on load, a missing key reads as false.
        if (resting()) {
            tag.m_128379_("SzResting", true);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Always calls setResting, so a wolf loaded from a save without the key gets its AI
        // switched back on.
        setResting(tag.m_128471_("SzResting"));
    }
}
