/*
 * A zombie variant whose paper shield takes damage until it runs out, then tears for good and
 * turns the zombie aggressive. Incoming damage is meant to pass through soak, which uses up the
 * private paper value and calls tear when it reaches zero. tear flips the synced reading flag,
 * adds the speed and range modifiers, sets the fury counter and picks a target. FuryGoal then
 * holds the zombie still while fury counts down. While reading, the look goals are switched off.
 * On death it drops handbook pages, and save and load keep the flag and the paper value.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.horde.Newspapers;
import com.zenrovel.registry.ModSounds;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Hides behind a newspaper that soaks some kinds of damage. Once the paper is torn it enrages for good, gaining
 * speed and +24 follow range.
 */
public class NewspaperZombie extends SpecialZombieBase {
    /**
     * Calm move-speed value given to the attribute builder; the rage multiplier comes from a
     * config value rather than from this constant.
     */
    public static final double PACE = 0.23D;
    /**
     * Base value of the range attribute; after the tear, enrage adds RAGE_RANGE_BONUS to it, so 16
     * becomes 40.
     */
    public static final double READING_RANGE = 16.0D;
    public static final double RAGE_RANGE_BONUS = 24.0D;
    /**
     * Number of goal ticks FuryGoal holds the zombie in place after a tear.
     */
    public static final int FURY_TICKS = 12;

    /**
     * Fixed modifier IDs let enrage check whether each modifier is already present, so the rage
     * bonuses are never added twice.
     */
    private static final UUID RAGE_SPEED_ID = UUID.fromString("5d1f7c2a-3b8e-4f61-9a0d-6c2e8b4f1a98");
    private static final UUID RAGE_RANGE_ID = UUID.fromString("8e4b2d71-6a3c-4d95-b1f7-2a9c5e0d3b64");
    private static final EntityDataAccessor<Boolean> DATA_READING =
            SynchedEntityData.m_135353_(NewspaperZombie.class, EntityDataSerializers.f_135035_);

    /**
     * Server-side paper left; it is not synced, and paper() hides it once the reading flag is
     * false.
     */
    private float paper;
    public int fury;
    /** Ticks since the paper was torn, capped at 1000. */
    public int ragedFor = 1000;
    /**
     * Static tallies shared by every instance: tears counted, pages dropped and paper damage
     * absorbed.
     */
    public static int tears;
    public static int pagesDropped;
    public static float soaked;

    public NewspaperZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 6;
        // Each zombie starts with the paper health set in config.
        this.paper = SZConfig.newspaperPaperHealth();
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, PACE)
                .m_22268_(Attributes.f_22277_, READING_RANGE)
                .m_22268_(Attributes.f_22287_, 0.0D);
    }

    public static boolean checkNewspaperSpawnRules(EntityType<NewspaperZombie> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return SpecialZombie.checkSpawnRules(type, level, reason, pos, random, SZConfig.newspaperFirstDay());
    }

    /** The rage-speed multiplier above the calm pace. */
    public static double rageFactor(double pace) {
        // Clamped so that a configured pace at or below 1 gives a factor of 1; for example 4.0
        // gives 2.0, which becomes a +1.0 total multiplier in enrage and doubles speed, while 0.5
        // gives 1.0 and a +0 modifier.
        return Math.sqrt(Math.max(1.0D, pace));
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Fury sits at priority 1, ahead of the attack goal, and claims the move and jump flags,
        // so the attack goal cannot move the zombie until fury runs out.
        this.f_21345_.m_25352_(1, new FuryGoal());
        this.f_21345_.m_25352_(2, new ZombieAttackGoal(this, 1.0D, false));
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F) {
            @Override
            public boolean m_8036_() {
                // While the paper is up, the zombie does not turn to look at players.
                return !NewspaperZombie.this.reading() && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return !NewspaperZombie.this.reading() && super.m_8036_();
            }
        });
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Enemy.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<AbstractVillager>(this, AbstractVillager.class, false) {
            @Override
            public boolean m_8036_() {
                // Villager targeting is switched off when config limits sieges to players only.
                return !SZConfig.siegeOnlyPlayers() && super.m_8036_();
            }
        });
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The flag defaults to true, so every new zombie starts behind its paper.
        this.f_19804_.m_135372_(DATA_READING, true);
    }

    /** Whether the zombie is currently hidden behind its paper. */
    public boolean reading() {
        return this.f_19804_.m_135370_(DATA_READING);
    }

    /** Remaining paper (0 once torn). */
    public float paper() {
        return this.reading() ? this.paper : 0.0F;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs only on the client side, when the reading flag arrives as false, so client-side
        // rage timing starts here and not in tear.
        if (DATA_READING.equals(key) && this.m_9236_().f_46443_ && !this.reading()) {
            // an entity already torn when it first appears starts fully raged; a fresh tear restarts the counter
            this.ragedFor = this.f_19797_ == 0 ? 1000 : 0;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Counts ticks since the tear up to 1000, the value the field starts at and the value an
        // entity that first appears already torn gets.
        if (!this.reading() && this.ragedFor < 1000) {
            this.ragedFor++;
        }
    }

    @Override
    public boolean callsHorde() {
        // only the torn, raging zombie calls the horde
        return !this.reading();
    }

    /**
     * Lets the paper absorb damage from sources that {@link Newspapers#soaks} accepts, returning the damage left
     * over. Tears the paper once it is used up.
     */
    public float soak(DamageSource source, float amount) {
        // Damage passes through untouched on the client, once the paper is torn, when the zombie
        // fails the living check, for zero or negative amounts, and for sources that
        // Newspapers.soaks rejects.
        if (this.m_9236_().f_46443_ || !this.reading() || !this.m_6084_()
                || amount <= 0.0F || !Newspapers.soaks(source)) {
            return amount;
        }
        // The paper takes at most what it has left. With 5 paper and 8 damage, 5 is taken, tear
        // runs and 3 is returned; with 10 paper and 4 damage, 6 paper is left and 0 is returned.
        float taken = Math.min(amount, this.paper);
        this.paper -= taken;
        NewspaperZombie.soaked += taken;
        // A small epsilon counts float remainders close to zero as a used-up paper.
        if (this.paper <= 0.0001F) {
            this.tear(source);
        } else {
            this.m_5496_(ModSounds.NEWSPAPER_READ.get(), 0.8F, 1.3F + this.f_19796_.m_188501_() * 0.2F);
            this.bits(4);
        }
        return amount - taken;
    }

    /** Rip the newspaper open and start the rage; server side only. */
    public void tear(@Nullable DamageSource source) {
        // The reading check makes a second call do nothing, so sounds, counters and the paper
        // halves happen once per zombie.
        if (this.m_9236_().f_46443_ || !this.reading()) {
            return;
        }
        this.paper = 0.0F;
        // Setting the synced flag lets clients react through the data-change hook above.
        this.f_19804_.m_135381_(DATA_READING, false);
        this.ragedFor = 0;
        this.fury = FURY_TICKS;
        NewspaperZombie.tears++;

        // enrage runs before the fallback target search below, so that search already uses the
        // range with the +24 bonus.
        this.enrage();
        this.m_5496_(ModSounds.NEWSPAPER_TEAR.get(), 1.2F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        this.m_5496_(ModSounds.NEWSPAPER_RAGE.get(), 1.5F, 1.0F);
        this.bits(24);

        // Two torn halves fly from the hands, one to each side.
        float yaw = this.f_20883_ * ((float) Math.PI / 180.0F);
        // Horizontal unit vectors from body yaw: forward points where the zombie faces and side is
        // at right angles to it.
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        Vec3 side = new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw));
        // Hand position sits at 0.62 of the body height and half a block forward, the same spot
        // bits uses for particles.
        Vec3 hands = this.m_20182_().m_82520_(0.0D, this.m_20206_() * 0.62D, 0.0D).m_82549_(forward.m_82490_(0.5D));
        // half takes only -1 and 1, so one torn piece is spawned on each side, 0.22 out, drifting
        // outward at 0.07 with a small forward and upward push.
        for (int half = -1; half <= 1; half += 2) {
            Vec3 downward = forward.m_82490_(0.08D).m_82549_(side.m_82490_(0.07D * half)).m_82520_(0.0D, 0.06D, 0.0D);
            this.m_9236_().m_7967_(new TornNewspaper(this.m_9236_(), hands.m_82549_(side.m_82490_(0.22D * half)),
                    this.f_20883_, half > 0, downward));
        }

        // The damage dealer becomes the target only when it is a living entity that is not this
        // zombie, not an Enemy, and passes the zombie's own check; otherwise the attack comes to
        // nothing.
        LivingEntity foe = source != null && source.m_7639_() instanceof LivingEntity hitter && hitter != this
                && !(hitter instanceof Enemy) && this.m_6779_(hitter) ? hitter : null;
        if (foe == null) {
            // Fallback: ask the level for an entity matching targeting conditions limited to the
            // current range attribute value.
            foe = this.m_9236_().m_45946_(TargetingConditions.m_148352_()
                    .m_26883_(this.m_21133_(Attributes.f_22277_)), this);
        }
        if (foe != null) {
            this.m_6710_(foe);
        }
    }

    private void enrage() {
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        // Each modifier is added only if its ID is not already on the attribute, which keeps
        // repeated calls, and loads that already carry the modifier, from stacking bonuses.
        if (speed != null && speed.m_22111_(RAGE_SPEED_ID) == null) {
            speed.m_22125_(new AttributeModifier(RAGE_SPEED_ID, "Newspaper zombie's rage",
                    rageFactor(SZConfig.newspaperRageSpeed()) - 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeInstance detection = this.m_21051_(Attributes.f_22277_);
        if (detection != null && detection.m_22111_(RAGE_RANGE_ID) == null) {
            detection.m_22125_(new AttributeModifier(RAGE_RANGE_ID, "Newspaper zombie's rage",
                    RAGE_RANGE_BONUS, AttributeModifier.Operation.ADDITION));
        }
    }

    private void bits(int count) {
        // Particles are sent only from a server level and are spread around the hand position in
        // front of the zombie.
        if (this.m_9236_() instanceof ServerLevel server) {
            float yaw = this.f_20883_ * ((float) Math.PI / 180.0F);
            server.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42516_)),
                    this.m_20185_() - Mth.m_14031_(yaw) * 0.5D, this.m_20186_() + this.m_20206_() * 0.62D,
                    this.m_20189_() + Mth.m_14089_(yaw) * 0.5D, count, 0.3D, 0.25D, 0.3D, 0.08D);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        // The reading sound doubles as the ambient sound until the paper is torn.
        return this.reading() ? ModSounds.NEWSPAPER_READ.get() : super.m_7515_();
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        if (this.m_9236_() instanceof ServerLevel server) {
            // killer stays null when the damage entity is not a player, and it is handed to the
            // page picker.
            Player killer = source.m_7639_() instanceof Player p ? p : null;
            int n = Newspapers.pageCount(this.f_19796_, looting,
                    SZConfig.newspaperMinPages(), SZConfig.newspaperMaxPages());
            // Chapters already dropped by this zombie are collected and passed to each later pick.
            Set<String> dropped = new HashSet<>();
            for (int i = 0; i < n; i++) {
                String chapter = HandbookPages.pick(server, killer, this.f_19796_, dropped);
                dropped.add(chapter);
                // Each chosen chapter becomes a page item spawned at the zombie, and the total
                // count is added to the static tally.
                this.m_19983_(HandbookPages.page(chapter));
            }
            NewspaperZombie.pagesDropped += n;
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("SzReading", this.reading());
        // The raw paper value is saved even after the tear, when tear has set it to 0.
        tag.m_128350_("SzPaper", this.paper);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Older tags without the key keep the constructor defaults: reading, with full configured
        // paper.
        if (tag.m_128441_("SzReading")) {
            this.f_19804_.m_135381_(DATA_READING, tag.m_128471_("SzReading"));
            this.paper = tag.m_128457_("SzPaper");
        }
    }

    /** Holds the zombie in place for a short fury after the tear, facing its target. */
    private final class FuryGoal extends Goal {
        FuryGoal() {
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            // Starts whenever tear has set fury above zero, and runs until m_8036_ turns false as
            // fury ticks down.
            return NewspaperZombie.this.fury > 0;
        }

        @Override
        public void m_8056_() {
            // Navigation is stopped on start and again on every tick, so no path set elsewhere
            // moves the zombie during the fury.
            NewspaperZombie.this.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // One unit per tick, so FURY_TICKS of 12 gives twelve ticks of standing still while it
            // turns its head toward any current target.
            NewspaperZombie.this.fury--;
            NewspaperZombie.this.m_21573_().m_26573_();
            LivingEntity foe = NewspaperZombie.this.m_5448_();
            if (foe != null) {
                NewspaperZombie.this.m_21563_().m_24960_(foe, 30.0F, 30.0F);
            }
        }
    }
}
