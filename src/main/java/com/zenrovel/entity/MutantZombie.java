package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.goal.MutantBoneRipGoal;
import com.zenrovel.entity.goal.MutantChargeGoal;
import com.zenrovel.entity.goal.MutantDevourGoal;
import com.zenrovel.entity.goal.MutantGrabGoal;
import com.zenrovel.entity.goal.MutantLeapGoal;
import com.zenrovel.entity.goal.MutantLeaveGoal;
import com.zenrovel.entity.goal.MutantMeleeGoal;
import com.zenrovel.entity.goal.MutantRoarGoal;
import com.zenrovel.entity.goal.MutantRockGoal;
import com.zenrovel.entity.goal.MutantSlamGoal;
import com.zenrovel.entity.goal.MutantThrowGoal;
import com.zenrovel.horde.Emerge;
import com.zenrovel.horde.HordeRules;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.CaptainRage;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The mutant zombie boss. {@link #act()} says what it's doing, {@link #actTicks} how long
 * it has been at it, and a phase byte records the one escalation (the bone club).
 */
public class MutantZombie extends SpecialZombieBase {
    /** Minimum ticks between specials. */
    public static final int SPECIAL_GAP = 30;
    /** Length of a swing; it goes back to IDLE after this. */
    public static final int SWING_TICKS = 12;

    /**
     * Squared distances are compared against these, e.g. 48 × 48 = 2304.
     */
    public static final double BAR_ADD = 48.0;
    public static final double BAR_DROP = 64.0;

    /** Ticks a leaving mutant walks before it is removed regardless. */
    public static final int LEAVE_TICKS = 1200;
    public static final double LEAVE_GONE = 32.0;

    /**
     * Ordinals are synced as a byte, so reordering or inserting entries changes the meaning of
     * values already sent; unknown ids read as IDLE.
     */
    public enum Act {
        IDLE, SWING, SLAM_UP, SLAM, CHARGE_UP, CHARGE, STUNNED,
        ROCK_PICK, ROCK_THROW, ROAR, DEVOUR, LIFT_ZOMBIE, ZOMBIE_THROW,
        GRAB, GRAB_THROW, BONE_RIP, EMERGE, LEAP_CROUCH, LEAP;

        /**
         * IDLE and SWING leave the mutant free to start a special or take the club; all other acts
         * block both.
         */
        public boolean busy() {
            return this != IDLE && this != SWING;
        }

        static Act of(int id) {
            Act[] all = values();
            return id >= 0 && id < all.length ? all[id] : IDLE;
        }
    }

    private static final EntityDataAccessor<Byte> DATA_ACT =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135027_);
    // 1 before the bone club, 2 after.
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<BlockState> DATA_ROCK =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135034_);
    /** Entity id of the gripped player; -1 when the grip is empty. */
    private static final EntityDataAccessor<Integer> DATA_HELD =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135028_);
    /** Grip lift in tenths; negative means none. */
    private static final EntityDataAccessor<Byte> DATA_LIFT =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135027_);
    /** Fling turn for the client; 1000 when not flinging. */
    private static final EntityDataAccessor<Integer> DATA_FLING =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135028_);
    /**
     * Whether the mutant currently shrugs off fire. Synced because only the server reads
     * the config.
     */
    private static final EntityDataAccessor<Boolean> DATA_FIREPROOF =
            SynchedEntityData.m_135353_(MutantZombie.class, EntityDataSerializers.f_135035_);

    /** Ticks spent in the current act; reset whenever the act changes. */
    public int actTicks;
    private int stunTicks;
    /** Game time before which no new special begins. */
    public long nextSpecialAt;
    /** Runtime-only (never saved). */
    public long unreachableUntil;
    @Nullable
    private UUID forPlayer;
    /**
     * The full moon that called it, or -1 for a wild mutant. Wild mutants skip the moon
     * checks.
     */
    private long moonDay = -1L;
    private boolean leaving;
    private boolean wild = true;
    private boolean fromSave;
    private int leaveTicks;

    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("zenrovel.mutant.bar"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);

    /** Test hook (null = off): the specials a test scenario allows. */
    @Nullable
    public static Set<Act> testSpecials;
    /** Counters of mutants slain and heads dropped. */
    public static int slain;
    public static int heads;

    /** Test hook: override {@link #fireproofKey()} without touching the config file. */
    @Nullable
    public static Boolean testFireImmune;
    /** Test hook (default on): whether the leap is allowed. */
    public static boolean testLeap = true;

    /** Game time before which the leap may not roll again. */
    public long leapReadyAt;

    /** Set while a leap is in the air; it can't be stunned then. */
    private boolean airborne;

    private static final java.util.UUID CLUB_DAMAGE = java.util.UUID.fromString("5e1c9a40-7d1b-4f0e-9b62-1a95c0d3e801");
    private static final java.util.UUID CLUB_SPEED = java.util.UUID.fromString("5e1c9a40-7d1b-4f0e-9b62-1a95c0d3e802");
    /** Attack damage the bone club adds. */
    public static final double CLUB_BONUS = 4.0;
    /** Speed multiplier the bone club adds. */
    public static final double CLUB_PACE = 0.1;
    /** How far the phase-two message reaches. */
    public static final double PHASE_NEWS = 32.0;

    /** Ticks a player's hit keeps the kill credit, so a death by other damage still counts. */
    public static final int CREDIT_TICKS = 100;
    /** Range within which players who hurt it share the kill advancement. */
    public static final double WITNESS = 32.0;

    /** Ticks the club must stay due while it is not busy before it takes the club. */
    public static final int RIP_WAIT = 100;

    /** Zombies devoured so far. */
    private int devoured;

    /** Damage taken since the current act began. */
    public float hurtInAct;
    /** Damage from the currently held player. */
    public float hurtByHeld;

    @Nullable
    private UUID heldPlayer;

    /** The last held id seen on the client; only the client reads and writes this. */
    private int heldBefore = -1;
    private int ripWait;
    /** Players credited with hurting this mutant; those nearby share the kill advancement. */
    private final java.util.Set<UUID> hurters = new java.util.HashSet<>();

    @Nullable
    private UUID credit;
    private long creditUntil;

    /** Count of arrows turned aside. */
    public static int deflects;

    /** Set while soul fire is checked, so the fire immunity doesn't block it. */
    private boolean soulFire;

    public MutantZombie(EntityType<? extends MutantZombie> type, Level level) {
        super(type, level);
        m_274367_(1.5F);
        this.f_21364_ = 50;
        this.m_21530_();
    }

    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22282_, 1.5D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22287_, 0.0D);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        base(Attributes.f_22276_, SZConfig.mutantHealth());
        base(Attributes.f_22284_, SZConfig.mutantArmor());
        base(Attributes.f_22281_, SZConfig.mutantDamage());
        this.m_21153_(this.m_21233_());
        this.m_21530_();
        return result;
    }

    private void base(net.minecraft.world.entity.ai.attributes.Attribute attribute, double value) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = this.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) {
        return new BruteNavigation(this, level);
    }

    /** While fireproof, fire costs nothing and lava only a penalty. */
    @Override
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes type) {
        // Lava keeps a cost of 8 so paths still prefer land; fire costs nothing while fireproof.
        if (fireproof()) {
            if (type == net.minecraft.world.level.pathfinder.BlockPathTypes.LAVA) {
                return 8.0F;
            }
            if (type == net.minecraft.world.level.pathfinder.BlockPathTypes.DANGER_FIRE
                    || type == net.minecraft.world.level.pathfinder.BlockPathTypes.DAMAGE_FIRE) {
                return 0.0F;
            }
        }
        return super.m_21439_(type);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        this.f_21345_.m_25352_(0, new MutantLeaveGoal(this));
        this.f_21345_.m_25352_(1, new MutantBoneRipGoal(this));
        this.f_21345_.m_25352_(1, new MutantGrabGoal(this));
        this.f_21345_.m_25352_(1, new MutantSlamGoal(this));
        this.f_21345_.m_25352_(1, new MutantLeapGoal(this));
        this.f_21345_.m_25352_(2, new MutantRoarGoal(this));
        this.f_21345_.m_25352_(2, new MutantChargeGoal(this));
        this.f_21345_.m_25352_(3, new MutantDevourGoal(this));
        this.f_21345_.m_25352_(3, new MutantThrowGoal(this));
        this.f_21345_.m_25352_(3, new MutantRockGoal(this));
        this.f_21345_.m_25352_(5, new MutantMeleeGoal(this));
        this.f_21345_.m_25352_(7, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(8, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this,
                net.minecraft.world.entity.player.Player.class, 16.0F));
        this.f_21345_.m_25352_(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));

        // Retaliation comes first, then the player it was called for, then any nearest player,
        // golem or villager.
        this.f_21346_.m_25352_(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this, Enemy.class));
        this.f_21346_.m_25352_(2, new ForPlayerGoal());
        this.f_21346_.m_25352_(3, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this,
                net.minecraft.world.entity.player.Player.class, true));
        this.f_21346_.m_25352_(4, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this,
                net.minecraft.world.entity.animal.IronGolem.class, true));
        this.f_21346_.m_25352_(5, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<net.minecraft.world.entity.npc.AbstractVillager>(
                this, net.minecraft.world.entity.npc.AbstractVillager.class, 10, false, false,
                HordeRules::victim) {
            @Override
            public boolean m_8036_() {
                // Villagers are skipped when the siege is set to players only.
                return !SZConfig.siegeOnlyPlayers() && super.m_8036_();
            }
        });
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ACT, (byte) Act.IDLE.ordinal());
        this.f_19804_.m_135372_(DATA_PHASE, (byte) 1);
        this.f_19804_.m_135372_(DATA_ROCK, Blocks.f_50652_.m_49966_());
        this.f_19804_.m_135372_(DATA_HELD, -1);
        this.f_19804_.m_135372_(DATA_LIFT, (byte) 0);
        this.f_19804_.m_135372_(DATA_FLING, 1000);
        this.f_19804_.m_135372_(DATA_FIREPROOF, true);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // actTicks restarts on both sides whenever the synced act changes, so client animations
        // and server timings count from the same moment.
        if (DATA_ACT.equals(key)) {
            this.actTicks = 0;
        }
        // Only the client tracks held-id changes, handing the previous and new id to MutantGrip so
        // it can release the old grip and start the new one.
        if (DATA_HELD.equals(key) && this.m_9236_().f_46443_) {
            MutantGrip.heldOnClient(m_19879_(), heldBefore, heldId());
            heldBefore = heldId();
        }
    }

    public Act act() {
        return Act.of(((Byte) this.f_19804_.m_135370_(DATA_ACT)).intValue());
    }

    public void setAct(Act act) {
        if (act() != act) {
            this.f_19804_.m_135381_(DATA_ACT, (byte) act.ordinal());
            // Damage is counted per act, so it restarts only on a real change of act; setting the
            // same act again keeps both the count and actTicks.
            hurtInAct = 0;
        }
    }

    /** Whether a test scenario lets this special run. */
    public boolean allowed(Act act) {
        return testSpecials == null || testSpecials.contains(act);
    }

    public int phase() {
        return ((Byte) this.f_19804_.m_135370_(DATA_PHASE)).intValue();
    }

    public void setPhase(int phase) {
        // The stored phase is clamped to 1..2, but the bar uses the raw argument, so a value like
        // 3 still shows the club bar.
        this.f_19804_.m_135381_(DATA_PHASE, (byte) Mth.m_14045_(phase, 1, 2));
        boolean club = phase >= 2;
        this.bar.m_6451_(club ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PURPLE);
        this.bar.m_6456_(Component.m_237115_(club ? "zenrovel.mutant.bar2" : "zenrovel.mutant.bar"));
    }

    /** Still in phase one, alive, and down to the configured phase-two health share. */
    public boolean clubDue() {
        return phase() < 2 && m_6084_()
                && m_21223_() <= m_21233_() * SZConfig.mutantPhaseTwoAt();
    }

    /**
     * Enter phase two: the bone club adds damage and pace, and nearby players are told.
     * Runs only once.
     */
    public void takeClub() {
        // The early return plus the modifier UUID check keep the club bonuses from stacking.
        if (phase() >= 2) {
            return;
        }
        setPhase(2);
        this.modifier(Attributes.f_22281_, CLUB_DAMAGE, "Mutant bone club",
                CLUB_BONUS, AttributeModifier.Operation.ADDITION);
        this.modifier(Attributes.f_22279_, CLUB_SPEED, "Mutant bone club pace",
                CLUB_PACE, AttributeModifier.Operation.MULTIPLY_TOTAL);
        if (this.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20280_(this) <= PHASE_NEWS * PHASE_NEWS) {
                    player.m_5661_(Component.m_237115_("zenrovel.mutant.phase"), true);
                }
            }
        }
    }

    private void modifier(Attribute attribute, java.util.UUID id, String name, double amount,
                          AttributeModifier.Operation op) {
        AttributeInstance instance = this.m_21051_(attribute);
        // Modifiers use fixed UUIDs, so an existing one, for example restored from saved
        // attributes, is never added twice.
        if (instance != null && instance.m_22111_(id) == null) {
            instance.m_22125_(new AttributeModifier(id, name, amount, op));
        }
    }

    public int devoured() {
        return devoured;
    }

    public void devouredOne() {
        devoured++;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        Act act = act();
        // Only a single zombie may ride, and only during the hold acts.
        return passenger instanceof Zombie && this.m_20197_().isEmpty()
                && (act == Act.LIFT_ZOMBIE || act == Act.ZOMBIE_THROW || act == Act.DEVOUR);
    }

    @Override
    @Nullable
    public net.minecraft.world.entity.LivingEntity m_6688_() {
        return null;
    }

    /**
     * A held zombie is placed at the hold point and turned with the body (facing back
     * while devoured); everything else rides normally.
     */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (passenger instanceof Zombie zombie && this.m_20363_(passenger)) {
            Vec3 at = holdPoint(zombie, 0);
            move.m_20372_(passenger, at.f_82479_, at.f_82480_, at.f_82481_);
            // During DEVOUR the held zombie faces back toward the mutant.
            float yaw = act() == Act.DEVOUR ? this.f_20883_ + 180.0F : this.f_20883_;
            zombie.m_146922_(yaw);
            zombie.m_5618_(yaw);
            zombie.m_5616_(yaw);
            return;
        }
        super.m_19956_(passenger, move);
    }

    /**
     * Where the held zombie's feet are, by ticks within the current hold act: the lift
     * raises it, the throw swings it back, the devour brings it close.
     */
    public Vec3 holdPoint(Entity held, float partial) {
        Vec3 fwd = Vec3.m_82498_(0.0F, this.f_20883_);
        float t = actTicks + partial;
        // Offsets scale with height; e.g. a height of 3.6 gives tall = 1.0, so the lift moves the
        // feet from 0.4 to 3.9 blocks up over 12 ticks.
        double tall = this.m_20206_() / 3.6D;
        double front;
        double up;
        switch (act()) {
            case LIFT_ZOMBIE -> {
                // p is clamped, so the point holds at its end position once the act runs past 12
                // ticks (8 for the throw).
                double p = Mth.m_14036_(t / 12.0F, 0.0F, 1.0F);
                front = Mth.m_14139_(p, 1.5D, 1.35D) * tall;
                up = Mth.m_14139_(p, 0.4D, 3.9D) * tall;
            }
            case ZOMBIE_THROW -> {
                double p = Mth.m_14036_(t / 8.0F, 0.0F, 1.0F);
                front = Mth.m_14139_(p, 1.35D, 0.4D) * tall;
                up = Mth.m_14139_(p, 3.9D, 4.2D) * tall;
            }
            default -> { // DEVOUR and anything else
                double p = Mth.m_14036_(t / 12.0F, 0.0F, 1.0F);
                front = Mth.m_14139_(p, 1.5D, 1.85D) * tall;
                up = Mth.m_14139_(p, 0.4D, 0.95D) * tall;
            }
        }
        return new Vec3(this.m_20185_() + fwd.f_82479_ * front,
                this.m_20186_() + up,
                this.m_20189_() + fwd.f_82481_ * front);
    }

    @Nullable
    public Zombie heldZombie() {
        return this.m_146895_() instanceof Zombie zombie ? zombie : null;
    }

    /**
     * Seat a zombie as the grip's passenger. CaptainRage is told it is seized, and told
     * again to let go if the mount fails.
     */
    public boolean pickUp(Zombie zombie) {
        // Seize comes before mounting so the captain logic sees the zombie as taken; a failed
        // mount undoes it.
        CaptainRage.seize(zombie);
        if (!zombie.m_7998_(this, true)) {
            CaptainRage.letGo(zombie);
            return false;
        }
        return true;
    }

    /** Drop the held zombie, moving it to {@code at} if given, and hand it back. */
    @Nullable
    public Zombie letGoOfZombie(@Nullable Vec3 at) {
        Zombie zombie = heldZombie();
        if (zombie == null) {
            return null;
        }
        // The zombie is dismounted before it is moved, or the riding position would overwrite the
        // new spot.
        zombie.m_8127_();
        if (at != null) {
            zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, zombie.m_146908_(), 0.0F);
        }
        CaptainRage.letGo(zombie);
        return zombie;
    }

    public void holding(@Nullable UUID player) {
        this.heldPlayer = player;
        this.hurtByHeld = 0;
        // Only a release clears the synced id; a new hold is shown by gripped().
        if (player == null) {
            this.f_19804_.m_135381_(DATA_HELD, -1);
        }
    }

    /** Server decides the hold, the client carries the pose; a negative id releases. */
    public void gripped(int playerId, int liftTenths) {
        this.f_19804_.m_135381_(DATA_HELD, playerId);
        // Lift is sent in tenths in a byte, so 12 means 1.2 blocks; values above 127 overflow.
        this.f_19804_.m_135381_(DATA_LIFT, (byte) liftTenths);
        if (playerId < 0) {
            this.f_19804_.m_135381_(DATA_FLING, 1000);
        }
    }

    public void fling(int turn) {
        this.f_19804_.m_135381_(DATA_FLING, turn);
    }

    public int heldId() {
        return (Integer) this.f_19804_.m_135370_(DATA_HELD);
    }

    public float gripLift() {
        byte lift = (Byte) this.f_19804_.m_135370_(DATA_LIFT);
        return lift < 0 ? -1.0F : lift / 10.0F;
    }

    public int gripFling() {
        return (Integer) this.f_19804_.m_135370_(DATA_FLING);
    }

    public MutantGrip.Pose gripPose(float partial) {
        return MutantGrip.pose(act(), actTicks + partial, gripLift(), gripFling());
    }

    public Vec3 gripFeet() {
        return MutantGrip.feet(gripPose(0), this.m_20182_(), this.f_20883_);
    }

    public Vec3 gripFeet(float partial) {
        return MutantGrip.feet(gripPose(partial), this.m_20318_(partial),
                Mth.m_14189_(partial, this.f_20884_, this.f_20883_));
    }

    @Nullable
    public UUID heldPlayer() {
        return heldPlayer;
    }

    /** Server-side: drop whatever is being held, in every state it can be held. */
    private void releaseAll() {
        // Releasing changes server state and synced data, so the client does nothing here.
        if (this.m_9236_().f_46443_) {
            return;
        }
        letGoOfZombie(null);
        if (heldPlayer != null) {
            // The player is looked up by UUID; if they are offline the hold is still cleared.
            net.minecraft.world.entity.player.Player player = this.m_9236_().m_46003_(heldPlayer);
            if (player != null) {
                CaptainRage.heldEnds(this, player);
            }
            heldPlayer = null;
        }
        gripped(-1, 0);
    }

    public BlockState rock() {
        return (BlockState) this.f_19804_.m_135370_(DATA_ROCK);
    }

    public void setRock(BlockState state) {
        this.f_19804_.m_135381_(DATA_ROCK, state);
    }

    // === Emergence ===

    public boolean startEmerge() {
        if (!Emerge.start(this, 60)) {
            return false;
        }
        setAct(Act.EMERGE);
        return true;
    }

    /** Ends the emerge act, if it is still in it. */
    public void emerged() {
        if (act() == Act.EMERGE) {
            specialDone();
        }
    }

    // === Specials ===

    public boolean readyForSpecial() {
        return this.m_6084_() && !leaving && !act().busy() && !this.m_20159_()
                && this.m_9236_().m_46467_() >= nextSpecialAt;
    }

    public void specialDone() {
        // max keeps a longer pause, such as the one set by stun, from being shortened.
        nextSpecialAt = Math.max(nextSpecialAt, this.m_9236_().m_46467_() + SPECIAL_GAP);
        // STUNNED is kept so the stun countdown, not the special, ends it.
        if (act().busy() && act() != Act.STUNNED) {
            setAct(Act.IDLE);
        }
    }

    public boolean isStunned() {
        return act() == Act.STUNNED;
    }

    /** Set by the leap as it lifts off and again at touchdown. */
    public void airborne(boolean up) {
        airborne = up;
    }

    public boolean isAirborne() {
        return airborne;
    }

    /** Stun it for the given ticks; nothing happens while airborne, and no ticks ends the special. */
    public void stun(int ticks) {
        // A leap in the air ignores stuns entirely.
        if (airborne) {
            return;
        }
        if (ticks <= 0) {
            specialDone();
            return;
        }
        stunTicks = ticks;
        setAct(Act.STUNNED);
        this.m_21573_().m_26573_();
        // The stun adds to the special gap, so no special begins until SPECIAL_GAP ticks after the
        // stun ends.
        nextSpecialAt = this.m_9236_().m_46467_() + ticks + SPECIAL_GAP;
        this.m_5496_(ModSounds.MUTANT_STUNNED.get(), 1.6F, 1.0F);
    }

    public int stunTicks() {
        return stunTicks;
    }

    @Override
    protected boolean m_6107_() {
        return super.m_6107_() || isStunned();
    }

    // === Employment ===

    @Nullable
    public UUID forPlayer() {
        return forPlayer;
    }

    /** Called for a player on the given moon; it goes when that moon is over. */
    public void sentFor(@Nullable UUID player, long day) {
        this.forPlayer = player;
        this.moonDay = day;
        this.wild = false;
    }

    /** Cut loose from any moon. */
    public void makeWild(@Nullable UUID player) {
        this.forPlayer = player;
        this.moonDay = -1L;
        this.wild = true;
    }

    public boolean isWild() {
        return wild;
    }

    public long moonDay() {
        return moonDay;
    }

    public boolean isLeaving() {
        return leaving;
    }

    /** Turn for home: cancel whatever it was doing, release its catches, walk off. */
    public void leave() {
        if (leaving) {
            return;
        }
        // The flag is set first, so calls made while releasing, and later goals, see it as
        // leaving.
        leaving = true;
        leaveTicks = 0;
        stunTicks = 0;
        releaseAll();
        setAct(Act.IDLE);
        this.m_6710_(null);
        this.m_21573_().m_26573_();
    }

    // === Tick ===

    @Override
    public void m_8119_() {
        super.m_8119_();
        actTicks++;

        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Fireproof state is pushed to the client once a second, because the client cannot read
        // the config.
        if (this.f_19797_ % 20 == 1) {
            this.f_19804_.m_135381_(DATA_FIREPROOF, fireproof());
        }

        // A called mutant loaded after its moon ended, or saved while leaving, is removed at once
        // instead of walking off again.
        if (fromSave) {
            fromSave = false;
            if (!wild && (leaving || !MutantArrival.moonUp(level, moonDay))) {
                this.m_146870_(); // the moon ended while it was unloaded
                return;
            }
        }

        if (stunTicks > 0) {
            // The act drops to IDLE on the tick the countdown reaches zero; particles show every
            // fifth tick until then.
            if (--stunTicks == 0) {
                setAct(Act.IDLE);
            } else if (stunTicks % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20188_() + 0.6, this.m_20189_(),
                        5, 0.6, 0.1, 0.6, 0.05);
            }
        } else if (isStunned()) {
            setAct(Act.IDLE);
        }

        if (act() == Act.SWING && actTicks >= SWING_TICKS) {
            setAct(Act.IDLE);
        }

        // Checked every ten ticks: a zombie still mounted outside the lift, throw or devour acts
        // is dropped.
        if (this.f_19797_ % 10 == 0 && heldZombie() != null
                && act() != Act.LIFT_ZOMBIE && act() != Act.ZOMBIE_THROW && act() != Act.DEVOUR) {
            // No hold act needs the zombie any more.
            letGoOfZombie(null);
        }

        // Take the club once it has been due, and not busy, for longer than RIP_WAIT ticks.
        if (clubDue() && !act().busy()) {
            // The wait counts only consecutive ticks that are due and not busy; anything else
            // resets it, so the club comes after RIP_WAIT + 1 such ticks, i.e. 101.
            if (++ripWait > RIP_WAIT) {
                takeClub();
            }
        } else {
            ripWait = 0;
        }

        // A backstop ends EMERGE after 60 ticks if Emerge no longer reports the mutant as
        // emerging.
        if (act() == Act.EMERGE && !Emerge.emerging(this) && actTicks > 60) {
            specialDone();
        }

        this.bar.m_142711_(Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.0F, 1.0F));
        // Bar viewers are refreshed on the first tick and once a second after.
        if (this.f_19797_ == 1 || this.f_19797_ % 20 == 0) {
            updateBar(level);
            // Every five seconds, a called mutant whose moon has set is sent off.
            if (!wild && !leaving && this.f_19797_ % 100 == 0
                    && !MutantArrival.moonUp(level, moonDay)) {
                MutantArrival.moonOver(this);
            }
        }

        if (leaving) {
            // Gone after the leave limit, or as soon as no player is within LEAVE_GONE.
            this.m_6710_(null);
            leaveTicks++;
            // A non-negative test value overrides LEAVE_TICKS; -1 or below leaves the default of
            // 1200 ticks.
            int limit = SZConfig.testMutantLeaveTicks >= 0
                    ? SZConfig.testMutantLeaveTicks : LEAVE_TICKS;
            if (leaveTicks >= limit
                    || (leaveTicks % 20 == 0
                    && level.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(), LEAVE_GONE,
                    net.minecraft.world.entity.EntitySelector.f_20408_) == null)) {
                this.m_146870_();
            }
        }
    }

    private void updateBar(ServerLevel level) {
        // The viewer set is copied because players are removed from the bar while iterating.
        for (net.minecraft.server.level.ServerPlayer player : java.util.List.copyOf(this.bar.m_8324_())) {
            if (player.m_213877_() || !player.m_6084_() || player.m_9236_() != level
                    || player.m_20280_(this) > BAR_DROP * BAR_DROP) {
                this.bar.m_6539_(player);
            }
        }
        if (!this.m_6084_()) {
            // Don't let players join a corpse's bar mid-removal.
            return;
        }
        for (net.minecraft.server.level.ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }
            if (player.m_20280_(this) <= BAR_ADD * BAR_ADD) {
                this.bar.m_6543_(player);
            }
        }
    }

    public ServerBossEvent bar() {
        return this.bar;
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Soul fire on a fireproof mutant is scaled by the configured share before any other rule
        // is applied.
        if (!this.m_9236_().f_46443_
                && source.m_276093_(com.zenrovel.hunter.SoulBurn.DAMAGE)
                && fireproof()) {
            amount *= SZConfig.mutantSoulFireShare();
        }
        if (!this.m_9236_().f_46443_ && arrowRule(source)) {
            // In phase two, when bouncing is on, arrows are turned aside and deal nothing;
            // otherwise at half health or below their damage is scaled by the arrow multiplier.
            if (phase() >= 2 && SZConfig.mutantArrowsBounce()) {
                deflect(source.m_7640_());
                return false;
            }
            if (this.m_21223_() <= this.m_21233_() * 0.5F) {
                amount *= SZConfig.mutantArrowMultiplier();
            }
        }
        // The counters below update only when the hit actually lands, using the amount after
        // scaling.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && this.m_9236_() instanceof ServerLevel level) {
            hurtInAct += amount;
            net.minecraft.world.entity.Entity by = source.m_7639_();
            // Damage from the gripped player is tracked on its own; comparing the UUID works even
            // when the player's entity has changed.
            if (by != null && heldPlayer != null && heldPlayer.equals(by.m_20148_())) {
                hurtByHeld += amount;
            }
            net.minecraft.server.level.ServerPlayer player = creditOf(source);
            if (player != null) {
                hurters.add(player.m_20148_());
                credit = player.m_20148_();
                creditUntil = level.m_46467_() + CREDIT_TICKS;
            }
        }
        return hurt;
    }

    /** The test hook if set, otherwise the config. */
    public static boolean fireproofKey() {
        return testFireImmune != null ? testFireImmune : SZConfig.mutantFireImmune();
    }

    /** Whether it is fireproof right now: the synced flag on the client, the config on the server. */
    public boolean fireproof() {
        return this.m_9236_() != null && this.m_9236_().f_46443_
                ? (Boolean) this.f_19804_.m_135370_(DATA_FIREPROOF) : fireproofKey();
    }

    @Override
    public boolean m_5825_() {
        // soulFire wins over fireproof, so inside the soul-fire check the mutant counts as not
        // fire immune.
        return !soulFire && (fireproof() || super.m_5825_());
    }

    /** Soul fire gets past the fire immunity. */
    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        if (source.m_276093_(com.zenrovel.hunter.SoulBurn.DAMAGE) && fireproof()) {
            // The flag makes m_5825_ report false only for the duration of the super call, so soul
            // fire gets through the fire immunity; finally clears it even if super throws.
            soulFire = true;
            try {
                return super.m_6673_(source);
            } finally {
                soulFire = false;
            }
        }
        return super.m_6673_(source);
    }

    /** Whether soul fire can hurt this mob. */
    public static boolean feelsSoulFire(LivingEntity mob) {
        // A fireproof mutant still counts as feeling soul fire, even though it reports fire
        // immunity.
        return !mob.m_5825_() || mob instanceof MutantZombie m && m.fireproof();
    }

    /** The arrow rules apply to arrows, but not to ballista bolts. */
    private boolean arrowRule(net.minecraft.world.damagesource.DamageSource source) {
        return m_6084_() && SZConfig.mutantArrowRules()
                && source.m_7640_() instanceof net.minecraft.world.entity.projectile.AbstractArrow
                && !(source.m_7640_() instanceof BallistaBolt);
    }

    private void deflect(@Nullable net.minecraft.world.entity.Entity arrow) {
        deflects++;
        if (this.m_9236_() instanceof ServerLevel level) {
            Vec3 at = arrow != null ? arrow.m_20182_()
                    : this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    ModSounds.MUTANT_DEFLECT.get(), this.m_5720_(), 1.0F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
            level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 8,
                    0.15, 0.15, 0.15, 0.25);
        }
    }

    /** The player behind a hit: directly, or as the owner of the mercenary that struck. */
    @Nullable
    public static net.minecraft.server.level.ServerPlayer creditOf(net.minecraft.world.damagesource.DamageSource source) {
        net.minecraft.world.entity.Entity by = source.m_7639_();
        if (by instanceof net.minecraft.server.level.ServerPlayer player) {
            return player;
        }
        return by instanceof com.zenrovel.merc.Mercenary merc ? merc.owner() : null;
    }

    /** The credited player for this death, or else the last credited one while still recent. */
    @Nullable
    private net.minecraft.server.level.ServerPlayer slayer(net.minecraft.world.damagesource.DamageSource source) {
        net.minecraft.server.level.ServerPlayer player = creditOf(source);
        // When the killing blow has no player behind it, a player hit within the last CREDIT_TICKS
        // (100) ticks still gets the credit.
        if (player == null && credit != null && this.m_9236_().m_46467_() <= creditUntil) {
            return this.m_9236_().m_46003_(credit) instanceof net.minecraft.server.level.ServerPlayer p ? p : null;
        }
        return player;
    }

    @Override
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // The head drops only when a player, directly or through a mercenary, or a recent credit,
        // is behind the death.
        if (slayer(source) != null) {
            this.m_5552_(new ItemStack(ModItems.MUTANT_HEAD.get()), 1.0F);
            heads++;
        }
    }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        // Captured before super runs, because super marks the entity dead; only the first death
        // call counts the kill and grants advancements.
        boolean first = !this.m_213877_() && !this.f_20890_;
        super.m_6667_(source);
        this.bar.m_7706_();
        releaseAll();
        net.minecraft.server.level.ServerPlayer slayer = first && this.m_9236_() instanceof ServerLevel
                ? slayer(source) : null;
        if (slayer == null) {
            // No player to credit.
            return;
        }
        slain++;
        com.zenrovel.reward.ModAdvancements.grant(slayer, "mutant_slain");
        for (java.util.UUID id : hurters) {
            if (this.m_9236_().m_46003_(id) instanceof net.minecraft.server.level.ServerPlayer witness
                    && witness.m_20280_(this) <= WITNESS * WITNESS) {
                com.zenrovel.reward.ModAdvancements.grant(witness, "mutant_slain");
            }
        }
        net.minecraft.network.chat.Component news = net.minecraft.network.chat.Component
                .m_237110_("zenrovel.mutant.slain", slayer.m_5446_());
        for (net.minecraft.server.level.ServerPlayer player : slayer.f_8924_.m_6846_().m_11314_()) {
            player.m_213846_(news);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Players must always be able to detach from the bar, however the entity leaves.
        this.bar.m_7706_();
        releaseAll();
        super.m_142687_(reason);
    }

    /** Targets the player it was called for, when that player is within follow range. */
    private final class ForPlayerGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
        private long nextLook;

        ForPlayerGoal() {
            super(MutantZombie.this, false);
            this.m_7021_(java.util.EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            if (leaving || forPlayer == null) {
                return false;
            }
            long now = MutantZombie.this.m_9236_().m_46467_();
            // The player lookup runs at most every 10 ticks.
            if (now < nextLook) {
                return false;
            }
            nextLook = now + 10L;
            net.minecraft.world.entity.player.Player player = MutantZombie.this.m_9236_()
                    .m_46003_(forPlayer);
            double range = MutantZombie.this.m_21133_(Attributes.f_22277_);
            return player != null && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
                    && player.m_9236_() == MutantZombie.this.m_9236_()
                    && MutantZombie.this.m_20280_(player) <= range * range
                    && MutantZombie.this.m_5448_() != player
                    && (this.f_26137_ = player) != null;
        }

        @Override
        public void m_8056_() {
            MutantZombie.this.m_6710_(this.f_26137_);
            super.m_8056_();
        }
    }

    @Override
    public boolean m_5884_() {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_7998_(net.minecraft.world.entity.Entity vehicle, boolean force) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(net.minecraft.world.entity.player.Player player) {
        return false;
    }

    @Override
    public boolean m_21531_() {
        return false;
    }

    @Override
    public int m_213860_() {
        return SZConfig.mutantXp();
    }

    @Override
    protected float m_6431_(Pose pose, net.minecraft.world.entity.EntityDimensions dimensions) {
        // Eyes sit at 82% of the height.
        return dimensions.f_20378_ * 0.82F;
    }

    // === Sounds ===

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.MUTANT_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
        return ModSounds.MUTANT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.MUTANT_DEATH.get();
    }

    @Override
    protected SoundEvent m_7660_() {
        return SoundEvents.f_12010_;
    }

    @Override
    protected void m_7355_(net.minecraft.core.BlockPos pos, BlockState state) {
        m_5496_(m_7660_(), 1.0F, 0.6F); // lower-pitched, heavier step
    }

    @Override
    public int m_8100_() {
        return 160;
    }

    @Override
    protected float m_6121_() {
        return 2.0F;
    }

    // === NBT ===

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Phase", (byte) phase());
        if (forPlayer != null) {
            tag.m_128362_("For", forPlayer);
        }
        tag.m_128356_("MoonDay", moonDay);
        tag.m_128379_("Leaving", leaving);
        tag.m_128379_("Wild", wild);
        tag.m_128405_("Devoured", devoured);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The phase is reapplied through setPhase so the boss bar colour and title match a
        // restored phase two; the bar itself is never saved.
        setPhase(tag.m_128441_("Phase") ? tag.m_128445_("Phase") : 1);
        forPlayer = tag.m_128403_("For") ? tag.m_128342_("For") : null;
        moonDay = tag.m_128441_("MoonDay") ? tag.m_128454_("MoonDay") : -1L;
        // Leaving is restored but the leave timer restarts at zero, and a non-wild leaver is
        // removed on its first tick.
        leaving = tag.m_128471_("Leaving");
        // A missing flag counts as wild.
        wild = !tag.m_128441_("Wild") || tag.m_128471_("Wild");
        devoured = tag.m_128451_("Devoured");
        // The moon check needs a server level, so it waits for the first server tick after loading
        // rather than running here.
        fromSave = true;
    }
}
