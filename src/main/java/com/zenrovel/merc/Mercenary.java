/*
 * Runs one player-owned mercenary: a path-finding mob whose kind, mode, rank, name, owner, flags,
 * task code and act are synced to clients, where change callbacks start client-side animation
 * clocks. On the server each tick tracks the owner, times out acts and tasks, and runs staggered
 * scans every 20, 100 and 1200 ticks: dusk meals and hunger, foes near, the way home, the bed, and
 * a copy of the state into the level's MercRegistry record. A new merc needs setup before it
 * ticks, and a loaded one restores its kind before merit. Leaving or dying sets forgotten, which
 * removes the record and blocks every later writeRecord, so a departing merc cannot bring its
 * record back. Given gear, quiver, satchel and carried stock go back to a chest or the ground on
 * leaving and are dropped on death.
 */
package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.client.merc.BeatClient;
import com.zenrovel.defence.Defence;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.merc.goal.BannerGoal;
import com.zenrovel.merc.goal.BarricadeGoal;
import com.zenrovel.merc.goal.CounterSapperGoal;
import com.zenrovel.merc.goal.CrossbowGoal;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.merc.goal.GuardMeleeGoal;
import com.zenrovel.merc.goal.MedicGoal;
import com.zenrovel.merc.goal.MercEatGoal;
import com.zenrovel.merc.goal.MercFollowGoal;
import com.zenrovel.merc.goal.MercPatrolGoal;
import com.zenrovel.merc.goal.MercPostGoal;
import com.zenrovel.merc.goal.MercSleepGoal;
import com.zenrovel.merc.goal.MercTargetGoal;
import com.zenrovel.merc.goal.SapperGoal;
import com.zenrovel.nest.NestAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.LeadItem;
import net.minecraft.world.item.NameTagItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

/**
 * One mercenary. Its state is mirrored into {@link MercRegistry} records;
 * leaving or dying forgets the record.
 */
public class Mercenary extends PathfinderMob implements CrossbowAttackMob {

    // --- synced to clients -------------------------------------------------

    private static final EntityDataAccessor<Byte> KIND =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135027_);
    /**
     * Holds a MercMode ordinal, read back through MercMode.of; it starts as PATROL and changes
     * through setMode, postOn and loading.
     */
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135027_);
    /**
     * Holds a MercRank ordinal; only setRank and loading write it.
     */
    private static final EntityDataAccessor<Byte> RANK =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135027_);
    /** Index into the merc name translation keys. */
    private static final EntityDataAccessor<Integer> NAME =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135028_);
    /**
     * Empty until setup or loading fills it; isOwner and owner() both return false or null while
     * it is empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135041_);
    /** Server-decided bit flags: see the FLAG_ constants. */
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135027_);
    /**
     * What this merc is doing, as a code (TASK_*): 0 = nothing to show,
     * 1..7 = engine states; {@link #TASK_SAPPER} and {@link #TASK_MINES}
     * carry the sapper's counts in the lower bits.
     */
    private static final EntityDataAccessor<Integer> TASK =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135028_);
    /**
     * What this merc is acting out: an {@link MercAct} in the low four bits,
     * plus bit 0x10 = the active phase. Timed out by {@link #setAct}.
     */
    private static final EntityDataAccessor<Byte> ACT =
            SynchedEntityData.m_135353_(Mercenary.class, EntityDataSerializers.f_135027_);

    /** TASK values. */
    public static final int TASK_NONE       = 0;
    /**
     * Codes 1..7 are plain values, kept below bit 8 so they never collide with the packed sapper
     * counts.
     */
    public static final int TASK_AT_ENGINE  = 1;
    public static final int TASK_CRANK      = 2;
    public static final int TASK_NO_BOLTS   = 3;
    public static final int TASK_NO_REACH   = 4;
    public static final int TASK_TSAR_WHEEL = 5;
    public static final int TASK_TSAR_LOADER = 6;
    public static final int TASK_TSAR_GUNNER = 7;
    /**
     * Flag bits 20 and 21 sit above the packed counts: braces in bits 0-7, traps in 8-15 and mines
     * in 16-19, as built by showCounts.
     */
    public static final int TASK_SAPPER = 1 << 20;
    public static final int TASK_MINES  = 1 << 21;

    /**
     * Radius in blocks used by baseFightAt; a noted cell counts when its center is within 32
     * blocks, compared as 1024 squared.
     */
    public static final double BASE_FIGHT_NEAR = 32.0;

    /**
     * Each flag is one bit of the synced FLAGS byte, so at most eight fit; FLAG_SPIN uses the top
     * bit, which is why flag() masks with 0xFF.
     */
    public static final int FLAG_HUNGRY    = 1;
    public static final int FLAG_CHARGING  = 1 << 1;
    public static final int FLAG_BANDAGING = 1 << 2;
    public static final int FLAG_SHIELD    = 1 << 3;
    public static final int FLAG_BASH      = 1 << 4;
    public static final int FLAG_SHOUT     = 1 << 5;
    /** Carrying the standard; the client restarts the beat when it comes on. */
    public static final int FLAG_BANNER    = 1 << 6;
    public static final int FLAG_SPIN      = 1 << 7;

    public static final double LONG_WAY = 48.0;
    public static final double STAND_ZONE_ENGINEER = 12.0;
    /** Latest fight time per base cell (see {@link #noteBaseFight}). */
    private static final Map<Long, Long> BASE_FIGHTS = new HashMap<>();
    /**
     * The table is static, so it is shared by every merc in every level, and its key holds only x
     * and z.
     */
    public static final int MAX_BASE_FIGHTS = 64;
    /**
     * Age in game ticks after which a noted fight may be pruned when the table is full.
     */
    public static final long BASE_FIGHT_FORGET = 1200L;

    // --- server state -----------------------------------------------------

    private final NonNullList<ItemStack> satchel = NonNullList.m_122780_(MercGear.SATCHEL, ItemStack.f_41583_);

    /** The sapper's current job; server-side only, never saved. */
    @Nullable
    public Sappers.Job sapperJob;
    /** Game time until which the sapper is still walking to wherever the job sent it. */
    public long sapperWalkUntil = Long.MIN_VALUE / 4;
    /** The last evening work was judged against. */
    public long sappedDay = -1;
    public long bannerLookAt = Long.MIN_VALUE / 4;
    public boolean bannerNear;
    /** Set while manning an engine; otherwise a merc riding a ballista gets off. */
    public boolean manning;
    /** Where the merc mounted from, so it is put back there when it gets off. */
    @Nullable
    private Vec3 mountedFrom;
    public static final double DOWN_NEAR = 8.0;
    /** What the sapper is carrying between fetching and laying; dropped on death, saved with the entity. */
    private final SimpleContainer carry = new SimpleContainer(4);
    /** Where the carried stock was taken from. */
    @Nullable
    private BlockPos carryFrom;
    @Nullable
    public UUID cranking;
    /** The ballista this engineer is posted at. */
    @Nullable
    private UUID engine;
    /** Where that ballista stood. */
    @Nullable
    private BlockPos enginePos;
    /**
     * The day markers use -1 for none; they are written to the tag only when at least zero and
     * read back as -1 when absent.
     */
    public long eveningDay = -1;
    public long minesDay = -1;
    public long barricadeDay = -1;
    /**
     * Saved only together with minesDay, and likewise barricadesTonight with barricadeDay.
     */
    public int minesTonight;
    public int barricadesTonight;
    public long counterToldAt = Long.MIN_VALUE / 4;
    public long barricadeToldAt = Long.MIN_VALUE / 4;
    /**
     * Game time after which serverTick resets TASK for every kind but the sapper; showTask moves
     * it forward.
     */
    private long taskUntil;
    /** See {@link ArmsSkills}. */
    public final ArmsSkills.State arms = new ArmsSkills.State();
    /** See {@link Taekwondo}. */
    public final Taekwondo.State taekwondo = new Taekwondo.State();
    /** See {@link Hype}. */
    public final Hype.State hype = new Hype.State();
    /** Client tick at which the current spin began. */
    public int spinStart = Integer.MIN_VALUE / 4;
    /**
     * Last spin flag seen on the client, so only an off-to-on change restarts spinStart.
     */
    private boolean spinWas;
    /** When the current act expires. */
    private long actUntil;
    /** Client ticks at which the current act and its active phase began. */
    public int actStart = Integer.MIN_VALUE / 4;
    public int phaseStart = Integer.MIN_VALUE / 4;
    /** Client tick at which the banner flag came on. */
    public int beatStart;
    /**
     * Last banner flag seen on the client, so only an off-to-on change restarts beatStart.
     */
    private boolean bannerWas;
    /**
     * Set only by showKind.
     */
    private boolean shown;
    public long shieldDownUntil;
    public static final double CALL_NEAR = 6.0;
    /**
     * A call is the three fields callCell, callSpot and callUntil together; called() clears the
     * two cells once it no longer holds.
     */
    @Nullable
    private BlockPos callCell;
    @Nullable
    private BlockPos callSpot;
    private long callUntil;
    /**
     * Name indexes are reduced modulo 64 in setup and loading, so the translation key ends in
     * 0..63; for example -1 becomes 63.
     */
    public static final int NAMES = 64;
    public static final double BED_RANGE = 12.0;
    public static final double FOE_NEAR = 16.0;
    public static final double LEAVE_DISTANCE = 16.0;
    public static final double WATCHED = 48.0;
    /**
     * These intervals are tested against phase, the tick count plus the entity id, not against
     * game time.
     */
    public static final int BED_CHECK = 100;
    public static final int DUSK_CHECK = 20;
    public static final int RECORD_EVERY = 1200;
    public static final int LEAVE_TICKS = 100;
    /**
     * Cap for ownerAway: a FOLLOW merc follows only at 0 and patrols only at 600.
     */
    public static final int FOLLOW_LOST = 600;
    /**
     * A chest or barrel opened for a meal is closed this many ticks later by serverTick.
     */
    public static final int LID_TICKS = 20;
    /**
     * Window in ticks after a hit during which recentlyHurt stays true.
     */
    public static final int CALM_TICKS = 200;
    /**
     * SLEEP_FROM up to DUSK are the sleeping hours; DUSK up to NIGHT is the window for the dusk
     * meal and for marking a dusk as seen.
     */
    public static final long SLEEP_FROM = 6000L;
    public static final long DUSK = 11000L;
    public static final long NIGHT = 13000L;
    public static final long MORNING = 23000L;
    /**
     * Duration of the hunger weakness and slowness; duskTick renews them once under 300 ticks
     * remain.
     */
    public static final int HUNGER_EFFECT = 600;
    public static final double STAND_ZONE_XBOW = 24.0;
    public static final double STAND_ZONE_GUARD = 5.0;
    public static final double STAND_ZONE = 16.0;
    public static final double FOLLOW_ZONE = 16.0;
    /** Live mercenaries per level. */
    private static final Map<Level, int[]> LOADED = new WeakHashMap<>();
    public static boolean testNoSaved;

    public long healedAt = Long.MIN_VALUE / 4;

    @Nullable private String ownerName;
    @Nullable private BlockPos post;
    /** The mercenary's bed. */
    @Nullable private BlockPos bed;
    /** The home base; the bed stands in where none is set. */
    @Nullable private BlockPos base;
    /** The chest this mercenary last ate from. */
    @Nullable private BlockPos foodChest;

    /** Which equipment slots the player gave us. */
    private int given;
    /** Quiver stock. */
    private ItemStack quiver = ItemStack.f_41583_;
    /** Game time until which this merc is alarmed. */
    private long alarmUntil = Long.MIN_VALUE;
    /** Day of the last meal (see {@link ModDays}). */
    private long lastMeal = -1;
    /** Latest day whose dusk was seen; ahead of {@link #duskDone} while that dusk is still to be tallied. */
    private long duskSeen = -1;
    /** Latest day whose dusk has been tallied (-1 = none). */
    private long duskDone = -1;
    /**
     * Missed dusk meals in a row; reaching SZConfig.mercsHungryDaysToLeave makes the merc leave,
     * and any meal resets it to 0.
     */
    private int hungry;
    /**
     * Dusks tallied while the bed was missing; bedTick resets it when a bed is found, and 2 makes
     * the merc leave.
     */
    private int bedless;
    /**
     * Set by bedTick when no bed head stands at the bed cell and no free replacement was found.
     */
    private boolean bedMissing;
    private boolean leaving;
    /** Left or died: a ghost ticking out its last moments. Its {@link MercRegistry}
     *  record is forgotten, so it must never write that record back — a ghost
     *  rewriting the registry would resurrect what its own death erased. */
    private boolean forgotten;
    /**
     * Refreshed every 20 ticks by serverTick; false outside the sleeping hours unless the merc is
     * asleep.
     */
    private boolean foeNear;
    private int leaveTicks;
    /**
     * Ticks the owner has not been within 64 blocks in the same level, alive and not a spectator;
     * capped at FOLLOW_LOST.
     */
    private int ownerAway;

    /**
     * The container whose lid is open; lidCloseAt is a value of the entity's own tick count, not
     * of game time.
     */
    @Nullable private BlockPos lid;
    private int lidCloseAt;
    /**
     * Point LEAVE_DISTANCE blocks away from home; null when it lies in unloaded ground, which ends
     * tickLeaving at once.
     */
    @Nullable private Vec3 leaveTo;
    public final WayHome.State wayHome = new WayHome.State();

    /**
     * Attribute values applyKind puts in place for NBHEV; BLIMEY_FISTS does the same for BLIMEY.
     */
    public static final double NBHEV_SPEED = 0.36;
    public static final double NBHEV_PUNCH = 6.0;
    public static final double BLIMEY_FISTS = 2.0;

    /**
     * Last ACT byte seen on the client, compared in the change callback to find a new act or a new
     * phase.
     */
    private int actWas;

    public Mercenary(EntityType<? extends Mercenary> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21553_(false);
        if (this.m_21573_() instanceof GroundPathNavigation nav) {
            nav.m_26477_(true);
            nav.m_7008_(true);
        }
        // worn gear never drops by vanilla chance; given gear is dropped by hand on death
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_21409_(slot, 0.0F);
        }
    }

    /**
     * Defaults shared by every kind, with the crossbowman's armor and knockback; setup and
     * applyKind overwrite the per-kind values afterwards.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22284_, MercKind.CROSSBOWMAN.armor)
                .m_22268_(Attributes.f_22278_, MercKind.CROSSBOWMAN.knockbackResistance);
    }

    /**
     * Registers each synced field with its starting value: kind 0, PATROL mode, rank 0, name 0, no
     * owner, no flags, no task, no act.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, (byte) 0);
        this.f_19804_.m_135372_(MODE, (byte) MercMode.PATROL.ordinal());
        this.f_19804_.m_135372_(RANK, (byte) 0);
        this.f_19804_.m_135372_(NAME, 0);
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(FLAGS, (byte) 0);
        this.f_19804_.m_135372_(TASK, 0);
        this.f_19804_.m_135372_(ACT, (byte) 0);
    }

    /**
     * Lower numbers take precedence; several goals share a number, such as sleep, counter-sapper
     * and barricade at 1, and the only target goal is MercTargetGoal.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MercSleepGoal(this));
        this.f_21345_.m_25352_(1, new CounterSapperGoal(this));
        this.f_21345_.m_25352_(1, new BarricadeGoal(this));
        this.f_21345_.m_25352_(2, new MercEatGoal(this));
        this.f_21345_.m_25352_(2, new EngineerGoal(this));
        this.f_21345_.m_25352_(2, new SapperGoal(this));
        this.f_21345_.m_25352_(3, new CrossbowGoal(this));
        this.f_21345_.m_25352_(3, new GuardMeleeGoal(this));
        this.f_21345_.m_25352_(3, new MedicGoal(this));
        this.f_21345_.m_25352_(4, new BannerGoal(this));
        this.f_21345_.m_25352_(4, new MercFollowGoal(this));
        this.f_21345_.m_25352_(5, new MercPostGoal(this));
        this.f_21345_.m_25352_(6, new MercPatrolGoal(this));
        this.f_21345_.m_25352_(7, new OpenDoorGoal(this, true));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new MercTargetGoal(this));
    }

    /**
     * Server-side setup for a new mercenary.
     */
    public void setup(MercKind kind, ServerPlayer owner, BlockPos bed, BlockPos base, int name, long today) {
        this.f_19804_.m_135381_(KIND, (byte) kind.ordinal());
        this.f_19804_.m_135381_(NAME, Math.floorMod(name, NAMES));
        this.f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        this.ownerName = owner.m_36316_().getName();
        this.bed = bed.m_7949_();
        this.base = base.m_7949_();
        this.setMode(MercMode.PATROL);
        this.applyKind();
        // only slots the player didn't give get the kind's kit
        for (EquipmentSlot slot : MercGear.SLOTS) {
            if (!this.given(slot)) this.m_8061_(slot, kind.kit(slot));
        }
        // Max health comes from config for every kind; the next line then fills current health up
        // to it.
        this.m_21051_(Attributes.f_22276_).m_22100_(SZConfig.mercsHealthOf(kind));
        this.m_21153_(this.m_21233_());
        this.lastMeal = today;
        if (kind == MercKind.BLIMEY) Hype.seed(this);
    }

    /**
     * Called from setup and after loading, always after KIND is set.
     */
    private void applyKind() {
        MercKind k = this.kind();
        this.m_21051_(Attributes.f_22284_).m_22100_(k.naturalArmor());
        // Sappers and engineers get 48 instead of 32 for this attribute.
        this.m_21051_(Attributes.f_22277_).m_22100_(k == MercKind.SAPPER || k == MercKind.ENGINEER ? 48.0D : 32.0D);
        this.m_21051_(Attributes.f_22278_).m_22100_(k.knockback());
        // Only these two kinds have their health attribute reset here; for the rest setup alone
        // sets it.
        if (k == MercKind.MAN_AT_ARMS || k == MercKind.NBHEV) {
            this.m_21051_(Attributes.f_22276_).m_22100_(SZConfig.mercsHealthOf(k));
        }
        if (k == MercKind.NBHEV) {
            this.m_21051_(Attributes.f_22279_).m_22100_(NBHEV_SPEED);
            this.m_21051_(Attributes.f_22281_).m_22100_(NBHEV_PUNCH);
        } else if (k == MercKind.BLIMEY) {
            this.m_21051_(Attributes.f_22281_).m_22100_(BLIMEY_FISTS);
        }
    }

    // --- identity --------------------------------------------------------

    public MercKind kind() {
        return MercKind.of(this.f_19804_.m_135370_(KIND));
    }

    /** Sets the synced kind and marks it shown. */
    public void showKind(MercKind kind) {
        this.f_19804_.m_135381_(KIND, (byte) kind.ordinal());
        this.shown = true;
    }

    public boolean shown() {
        return shown;
    }

    public MercMode mode() {
        return MercMode.of(this.f_19804_.m_135370_(MODE));
    }

    /**
     * Switching to STAND posts the merc on its current cell; other modes keep the old post for a
     * later STAND.
     */
    public void setMode(MercMode mode) {
        this.f_19804_.m_135381_(MODE, (byte) mode.ordinal());
        if (mode == MercMode.STAND) this.post = this.m_20183_();
    }

    /** Posts at a picked cell, not the spot it stands on. */
    public void postOn(BlockPos cell) {
        this.f_19804_.m_135381_(MODE, (byte) MercMode.STAND.ordinal());
        this.post = cell.m_7949_();
        this.m_21573_().m_26573_();
    }

    /** Whether this merc keeps inside its zone. */
    public boolean keepsInside() {
        // following belongs to the owner
        return !this.followsNow();
    }

    public MercRank rank() {
        return MercRank.of(this.f_19804_.m_135370_(RANK));
    }

    public int nameIndex() {
        return this.f_19804_.m_135370_(NAME);
    }

    public Optional<UUID> ownerId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    /**
     * False when no owner is set.
     */
    public boolean isOwner(Player player) {
        return this.ownerId().map(player.m_20148_()::equals).orElse(false);
    }

    @Nullable
    public String ownerName() {
        return this.ownerName;
    }

    /** The owner, if online. */
    @Nullable
    public ServerPlayer owner() {
        if (this.m_9236_() instanceof ServerLevel server && !this.ownerId().isEmpty()) {
            UUID id = this.ownerId().get();
            ServerPlayer p = server.m_7654_().m_6846_().m_11259_(id);
            if (p != null) return p;
            return server.m_46003_(id) instanceof ServerPlayer sp ? sp : null;
        }
        return null;
    }

    // --- server-decided animation state ----------------------------------

    public boolean flag(int flag) {
        return (this.f_19804_.m_135370_(FLAGS) & 0xFF & flag) != 0;
    }

    /**
     * For example, flags 0b0000_0101 with FLAG_BANDAGING (4) turned off become 0b0000_0001.
     */
    public void setFlag(int flag, boolean on) {
        int b = this.f_19804_.m_135370_(FLAGS) & 0xFF;
        this.f_19804_.m_135381_(FLAGS, (byte) (on ? b | flag : b & ~flag));
    }

    /**
     * The low nibble, so act codes run 0..15.
     */
    public int act() {
        return this.f_19804_.m_135370_(ACT) & 0x0F;
    }

    public boolean actPhase() {
        return (this.f_19804_.m_135370_(ACT) & 0x10) != 0;
    }

    /** Plays an act for its authored length. */
    public void setAct(int act) {
        this.setAct(act, MercAct.ticks(act));
    }

    /**
     * Start an act lasting exactly {@code ticks}; act 0 clears it.
     */
    public void setAct(int act, int ticks) {
        this.f_19804_.m_135381_(ACT, (byte) act);
        this.actUntil = act == MercAct.NONE ? 0 : this.m_9236_().m_46467_() + ticks;
    }

    /** Ticks into the current act. */
    public float actTime(float partialTick) {
        return this.f_19797_ - this.actStart + partialTick;
    }

    public float phaseTime(float partialTick) {
        return this.f_19797_ - this.phaseStart + partialTick;
    }


    /** Merit points; see {@link MercMerit}. */
    public int merit() {
        return this.merit;
    }

    /**
     * Not synced; saved under Merit and applied through MercMerit.apply after loading.
     */
    private int merit;

    /**
     * Never drops below zero: merit 3 with amount -5 becomes 0.
     */
    void addMerit(int amount) {
        this.merit = Math.max(0, this.merit + amount);
    }

    void setRank(MercRank rank) {
        this.f_19804_.m_135381_(RANK, (byte) rank.ordinal());
    }

    @Nullable
    public BlockPos bed() {
        return this.bed;
    }

    @Nullable
    public BlockPos base() {
        return this.base;
    }

    @Nullable
    public BlockPos post() {
        return this.post;
    }

    @Nullable
    public BlockPos foodChest() {
        return this.foodChest;
    }

    public long lastMeal() {
        return this.lastMeal;
    }

    public int hungry() {
        return this.hungry;
    }

    /**
     * Mirrors the count into FLAG_HUNGRY so clients see hunger without the count.
     */
    public void setHungry(int days) {
        this.hungry = Math.max(0, days);
        this.setFlag(FLAG_HUNGRY, this.hungry > 0);
    }

    public int bedless() {
        return this.bedless;
    }

    public boolean leaving() {
        return this.leaving;
    }

    // --- main-loop contract ----------------------------------------------

    /** Cheap gates for the AI goals. */
    public boolean canAct() {
        return !this.leaving && this.m_6084_();
    }

    /**
     * While ownerAway is 1..599 a FOLLOW merc neither follows nor patrols.
     */
    public boolean followsNow() {
        return this.mode() == MercMode.FOLLOW && this.ownerAway == 0;
    }

    public boolean patrolsNow() {
        return this.mode() == MercMode.PATROL || this.mode() == MercMode.FOLLOW && this.ownerAway >= FOLLOW_LOST;
    }

    public boolean foeNear() {
        return this.foeNear;
    }

    /**
     * lastHurtTick starts at -201, so at tick 0 the gap is 201 and the merc is not recently hurt.
     */
    public boolean recentlyHurt() {
        return this.f_19797_ - this.lastHurtTick <= CALM_TICKS;
    }

    public boolean fights() {
        return this.canAct() && !this.m_5803_() && this.kind() != MercKind.MEDIC;
    }

    /** Center of the zone this merc guards: the post, the owner, or home. */
    @Nullable
    public Vec3 zoneCenter() {
        if (this.mode() == MercMode.STAND) {
            return this.post != null ? Vec3.m_82539_(this.post) : this.m_20182_();
        }
        // following: the owner is the center; without one, fall back to home
        if (this.followsNow()) {
            ServerPlayer o = this.owner();
            if (o != null && o.m_9236_() == this.m_9236_()) return o.m_20182_();
        }
        BlockPos spot = this.base != null ? this.base : this.bed;
        return spot != null ? Vec3.m_82539_(spot) : null;
    }

    /**
     * Java requires this switch to cover every MercKind, so a new kind needs a case here.
     */
    public double zoneRadius() {
        if (this.mode() == MercMode.STAND) {
            // per kind: guards hold close, crossbowmen reach far
            return switch (this.kind()) {
                case MAN_AT_ARMS, STANDARD_BEARER, SAPPER, NBHEV, BLIMEY -> STAND_ZONE_GUARD;
                case CROSSBOWMAN -> STAND_ZONE_XBOW;
                case MEDIC -> STAND_ZONE;
                case ENGINEER -> STAND_ZONE_ENGINEER;
            };
        }
        return this.followsNow() ? FOLLOW_ZONE : SZConfig.mercsGuardRange();
    }

    /** Is this creature standing inside the zone? */
    public boolean inZone(Entity e) {
        Vec3 c = this.zoneCenter();
        if (c == null) return this.m_20280_(e) <= 16.0D * 16.0D;
        double dx = e.m_20185_() - c.f_82479_;
        double dz = e.m_20189_() - c.f_82481_;
        double r = this.zoneRadius();
        return dx * dx + dz * dz <= r * r && Math.abs(e.m_20186_() - c.f_82480_) <= 16.0D;
    }

    /**
     * Calls this merc to {@code cell} near {@code spot} until the given game time.
     */
    public void callTo(BlockPos cell, BlockPos spot, long until) {
        this.callCell = cell.m_7949_();
        this.callSpot = spot.m_7949_();
        this.callUntil = until;
    }

    /** Is an unexpired call standing? Only a patrolling merc answers one. */
    public boolean called() {
        if (this.callSpot == null) return false;
        if (this.mode() == MercMode.PATROL && this.m_9236_().m_46467_() < this.callUntil) return true;
        this.callSpot = null;
        this.callCell = null;
        return false;
    }

    /** Where the call sends this merc, if one is standing. */
    @Nullable
    public BlockPos calledTo() {
        return this.called() ? this.callCell : null;
    }

    @Nullable
    public BlockPos calledWall() {
        return this.called() ? this.callSpot : null;
    }

    /** Within {@link #CALL_NEAR} of the called spot. */
    public boolean nearCall(Entity e) {
        BlockPos spot = this.calledWall();
        // 36 is CALL_NEAR squared, measured to the middle of the called cell.
        return spot != null && e.m_20238_(Vec3.m_82512_(spot)) <= 36.0D;
    }

    // --- live census -------------------------------------------------------

    /** Live mercenaries counted in the level. */
    public static int loaded(Level level) {
        int[] n = LOADED.get(level);
        return n == null ? 0 : n[0];
    }

    /**
     * Never drops below zero, whatever deltas arrive.
     */
    static void countLoaded(Level level, int delta) {
        int[] n = LOADED.computeIfAbsent(level, l -> new int[1]);
        n[0] = Math.max(0, n[0] + delta);
    }

    /**
     * Records a fight at a base, keyed by its 8x8 cell. When the table is full,
     * stale entries are dropped first; if it is still full the note is lost.
     */
    public static void noteBaseFight(BlockPos base, long time) {
        long key = BlockPos.m_121882_(base.m_123341_() & ~7, 0, base.m_123343_() & ~7);
        if (BASE_FIGHTS.size() >= MAX_BASE_FIGHTS && !BASE_FIGHTS.containsKey(key)) {
            BASE_FIGHTS.values().removeIf(t -> time - t > BASE_FIGHT_FORGET || time < t);
            if (BASE_FIGHTS.size() >= MAX_BASE_FIGHTS) return;
        }
        BASE_FIGHTS.put(key, time);
    }

    /**
     * Latest fight noted within 32 blocks of {@code base}.
     */
    public static long baseFightAt(@Nullable BlockPos base) {
        long latest = Long.MIN_VALUE / 4;
        if (base == null) return latest;
        double best = BASE_FIGHT_NEAR * BASE_FIGHT_NEAR;
        for (Map.Entry<Long, Long> e : BASE_FIGHTS.entrySet()) {
            // +4: center of the 8x8 cell
            double dx = BlockPos.m_121983_(e.getKey()) + 4 - base.m_123341_();
            double dz = BlockPos.m_122015_(e.getKey()) + 4 - base.m_123343_();
            if (dx * dx + dz * dz <= best && e.getValue() > latest) latest = e.getValue();
        }
        return latest;
    }

    /** Notes a fight at the base the player is at home in. */
    public static void noteHomeFight(ServerLevel level, Player player, long time) {
        // Skips all work in a level with no counted mercs.
        if (loaded(level) == 0) return;
        if (!Defence.atHome(level, player)) return;
        BlockPos base = Defence.baseOf(level, player);
        if (base != null) noteBaseFight(base, time);
    }

    public int task() {
        return this.f_19804_.m_135370_(TASK);
    }

    /**
     * Only writes the synced value when it changed, but always pushes the timeout forward.
     */
    public void showTask(int code, int ticks) {
        if (this.task() != code) this.f_19804_.m_135381_(TASK, code);
        this.taskUntil = this.m_9236_().m_46467_() + ticks;
    }

    /**
     * Sapper's counts: traps and braces.
     */
    public void showCounts(int traps, int braces) {
        int code = TASK_SAPPER | Math.min(255, traps) << 8 | Math.min(255, braces);
        if (this.task() != code) this.f_19804_.m_135381_(TASK, code);
    }

    /**
     * Sapper's counts: traps, braces and mines.
     */
    public void showCounts(int traps, int braces, int mines) {
        // Mines are capped at 15 for their four bits: 2 mines, 3 traps and 5 braces give 2097152 +
        // 1048576 + 131072 + 768 + 5 = 3277573.
        int code = TASK_SAPPER | TASK_MINES | Math.min(15, mines) << 16 | Math.min(255, traps) << 8
                | Math.min(255, braces);
        if (this.task() != code) this.f_19804_.m_135381_(TASK, code);
    }

    @Nullable
    public UUID engineId() {
        return this.engine;
    }

    @Nullable
    public BlockPos enginePos() {
        return this.enginePos;
    }

    @Nullable
    public Vec3 mountedFrom() {
        return this.mountedFrom;
    }

    public void mountedFrom(@Nullable Vec3 from) {
        this.mountedFrom = from;
    }

    /**
     * The mount is captured before the vanilla handling, since it is gone afterwards.
     */
    @Override
    public void m_8127_() {
        Entity mount = this.m_20202_();
        super.m_8127_();
        // off a ballista: back to where it mounted from, if that spot is near, loaded and free
        if (mount instanceof Ballista && this.m_20202_() == null) {
            Vec3 from = this.mountedFrom;
            this.mountedFrom = null;
            if (from != null && !this.m_213877_() && this.m_9236_() instanceof ServerLevel server) {
                // 64 is 8 blocks squared, measured from the ballista to the spot the merc mounted
                // from.
                boolean near = from.m_82557_(mount.m_20182_()) <= 64.0D;
                // Requires the spot's cell to be loaded and the standing-pose box moved there to
                // pass the level's check before moving the merc back.
                if (near && NestAccess.loaded(server, BlockPos.m_274446_(from))
                        && server.m_45756_(this, this.m_6972_(Pose.STANDING).m_20393_(from))) {
                    this.m_142098_(from.f_82479_, from.f_82480_, from.f_82481_);
                }
            }
        }
    }

    /**
     * Posts this engineer at a ballista, or unposts it with {@code null}.
     */
    public void postAt(@Nullable Ballista engine) {
        this.engine = engine != null ? engine.m_20148_() : null;
        this.enginePos = engine != null ? engine.m_20183_() : null;
    }

    /** Forgets all noted base fights. */
    public static void clearBaseFights() {
        BASE_FIGHTS.clear();
    }

    // --- bag & satchel ---------------------------------------------------

    public NonNullList<ItemStack> satchel() {
        return this.satchel;
    }

    /**
     * Stows a stack in the satchel, if the satchel takes it; whatever doesn't
     * fit stays in the stack.
     */
    public void intoSatchel(ItemStack stack) {
        if (!MercGear.satchelTakes(stack)) return;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < this.satchel.size() && !stack.m_41619_(); i++) {
                ItemStack s = this.satchel.get(i);
                if (pass == 0 && !s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                    int fit = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                    s.m_41769_(fit);
                    stack.m_41774_(fit);
                } else if (pass == 1 && s.m_41619_()) {
                    this.satchel.set(i, stack.m_41620_(stack.m_41613_()));
                }
            }
        }
    }

    /**
     * Pulls one item matching the predicate out of the satchel.
     */
    public ItemStack fromSatchel(Predicate<ItemStack> what) {
        for (int i = 0; i < this.satchel.size(); i++) {
            ItemStack s = this.satchel.get(i);
            if (!s.m_41619_() && what.test(s)) {
                ItemStack one = s.m_41620_(1);
                if (s.m_41619_()) this.satchel.set(i, ItemStack.f_41583_);
                return one;
            }
        }
        return ItemStack.f_41583_;
    }

    public SimpleContainer carry() {
        return this.carry;
    }

    @Nullable
    public BlockPos carryFrom() {
        return this.carryFrom;
    }

    public void carryFrom(@Nullable BlockPos pos) {
        this.carryFrom = pos != null ? pos.m_7949_() : null;
    }

    /**
     * Total item count across matching slots, not the number of slots.
     */
    public int inSatchel(Predicate<ItemStack> what) {
        int n = 0;
        for (ItemStack s : this.satchel) if (!s.m_41619_() && what.test(s)) n += s.m_41613_();
        return n;
    }

    // --- crossbow behavioral interfaces ---------------------------------

    @Override
    public void m_6136_(boolean aiming) {
        this.setFlag(FLAG_CHARGING, aiming);
    }

    /** Client-side read for the animator. */
    public boolean isChargingCrossbow() {
        return this.flag(FLAG_CHARGING);
    }

    @Override
    public void m_5811_(LivingEntity target, ItemStack weapon, Projectile projectile, float inaccuracy) {
        this.m_32322_(this, target, projectile, inaccuracy, 3.15F);
    }

    @Override
    public void m_5847_() {
        this.f_20891_ = 0;
    }

    @Override
    public void m_6504_(LivingEntity target, float pullProgress) {
        // Shooting is handed to CrossbowGoal.shoot; pullProgress is not used.
        CrossbowGoal.shoot(this, target);
    }

    // --- climbs and falls ------------------------------------------------

    @Override
    public int m_6056_() {
        // SafeFooting gets the vanilla value and may change it, here and for the path malus below.
        return SafeFooting.maxFall(super.m_6056_());
    }

    @Override
    public float m_21439_(BlockPathTypes type) {
        return SafeFooting.malus(type, super.m_21439_(type));
    }

    /** Not while standing at a post. */
    @Override
    public boolean m_6094_() {
        return super.m_6094_() && this.mode() != MercMode.STAND;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Friends are turned away before any vanilla attack work, so they take no hit and no wear
        // is charged.
        if (MercRules.friend(target)) return false;     // never strike your own side
        boolean hit = super.m_7327_(target);
        if (hit) MercWear.blow(this);
        return hit;
    }

    @Override
    protected void m_6472_(DamageSource source, float amount) {
        MercWear.armor(this, source, amount, false);
    }

    @Override
    protected void m_142642_(DamageSource source, float amount) {
        MercWear.armor(this, source, amount, true);
    }

    @Override
    protected void m_7909_(float amount) {
        MercWear.shield(this, amount);
    }

    /**
     * Ticks into the current day (0..23999).
     */
    public long timeOfDay() {
        return Math.floorMod(this.m_9236_().m_46468_(), 24000L);
    }

    // --- names -------------------------------------------------------------

    @Override
    protected Component m_5677_() {
        String nick = this.kind().nick();
        return nick != null ? Component.m_237113_(nick)
                : Component.m_237115_("zenrovel.merc.name." + this.nameIndex());
    }

    @Override
    public Component m_5446_() {
        return Component.m_237110_("zenrovel.merc.display",
                this.m_7755_(),
                Component.m_237115_("zenrovel.merc.kind." + this.kind().id()),
                Component.m_237115_("zenrovel.merc.rank." + this.rank().id()));
    }

    // --- gear save bit ----------------------------------------------------

    /** Bit per {@link EquipmentSlot} ordinal: was this given by the player? */
    public boolean given(EquipmentSlot slot) {
        return (this.given & (1 << slot.ordinal())) != 0;
    }

    public int givenBits() {
        return this.given;
    }

    /**
     * An empty stack gives the slot back to the kit instead of marking it given; slot ordinal 2,
     * for example, sets bit 4.
     */
    public void wear(EquipmentSlot slot, ItemStack stack) {
        if (stack.m_41619_()) {
            this.takeBack(slot);
            return;
        }
        this.given |= 1 << slot.ordinal();
        this.m_8061_(slot, stack);
    }

    public void takeBack(EquipmentSlot slot) {
        this.given &= ~(1 << slot.ordinal());
        this.m_8061_(slot, this.kind().kit(slot));
    }

    public ItemStack quiver() {
        return this.quiver;
    }

    public void setQuiver(ItemStack sack) {
        this.quiver = sack;
    }

    /**
     * Puts one of the held item into the slot, handing back an item the
     * player had given there before.
     */
    private void giveFromHand(Player player, InteractionHand hand, EquipmentSlot slot) {
        ItemStack hand_stack = player.m_21120_(hand);
        ItemStack old = this.m_6844_(slot);
        boolean wasGiven = this.given(slot);
        this.wear(slot, hand_stack.m_255036_(1));
        if (!player.m_150110_().f_35937_) hand_stack.m_41774_(1);    // creative keeps the original
        if (wasGiven && !old.m_41619_()) giveBack(player, old);
        this.m_5496_(SoundEvents.f_11675_, 1.0F, 1.0F);
    }

    /**
     * When the inventory does not take the whole stack, what remains is dropped at the player.
     */
    static void giveBack(Player player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * On death drops the given gear, the quiver, the satchel and the carried
     * stock.
     */
    @Override
    protected void m_5907_() {
        super.m_5907_();
        for (EquipmentSlot slot : MercGear.SLOTS) {
            if (!this.given(slot)) continue;
            ItemStack stack = this.m_6844_(slot);
            if (!stack.m_41619_() && !EnchantmentHelper.m_44924_(stack)) {
                this.m_19983_(stack.m_41777_());    // vanishing-cursed gear is lost
            }
            this.given &= ~(1 << slot.ordinal());
            this.m_8061_(slot, ItemStack.f_41583_);
        }
        if (!this.quiver.m_41619_()) {
            this.m_19983_(this.quiver.m_41777_());
            this.quiver = ItemStack.f_41583_;
        }
        for (int i = 0; i < this.satchel.size(); i++) {
            if (!this.satchel.get(i).m_41619_()) {
                this.m_19983_(this.satchel.get(i).m_41777_());
                this.satchel.set(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < this.carry.m_6643_(); i++) {
            ItemStack s = this.carry.m_8016_(i);
            if (!s.m_41619_()) this.m_19983_(s);
        }
        this.carryFrom = null;
    }

    // --- the handshake -----------------------------------------------------

    /** Name tags and leads keep their vanilla use. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (this.leaving || held.m_41720_() instanceof NameTagItem
                || held.m_41720_() instanceof LeadItem) {
            return InteractionResult.PASS;
        }
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer server)) return InteractionResult.PASS;

        if (!this.isOwner(player)) {
            player.m_5661_(Component.m_237110_("zenrovel.merc.not_yours",
                    this.ownerName != null ? this.ownerName : "?"), true);
            return InteractionResult.CONSUME;
        }
        if (player.m_36341_()) {
            this.openMenu(server);
            return InteractionResult.CONSUME;
        }
        if (MercFood.food(held)) {
            feedFromHand(player, held);
            return InteractionResult.CONSUME;
        }
        if (this.kind() == MercKind.SAPPER && MercGear.satchelTakes(held)) {
            int before = held.m_41613_();
            // In creative a copy is stowed, so the held stack keeps its count.
            ItemStack give = player.m_150110_().f_35937_ ? held.m_41777_() : held;
            intoSatchel(give);
            if (give.m_41613_() != before) this.m_5496_(SoundEvents.f_11678_, 1.0F, 1.0F);
            return InteractionResult.CONSUME;
        }
        EquipmentSlot slot = MercGear.slotFor(this.kind(), held);
        if (slot != null) {
            this.giveFromHand(player, hand, slot);
            this.writeRecord();
            return InteractionResult.CONSUME;
        }
        // orders by empty main hand
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // A bare main hand counts as a posting click for engineers or for wall posts, depending on
        // config.
        boolean engineer = this.kind() == MercKind.ENGINEER && held.m_41619_()
                && SZConfig.mercsEngineerPosts();
        boolean wall = held.m_41619_() && SZConfig.mercsWallPosts();
        if (engineer && this.engine != null) {
            // a posted engineer is unposted on a bare click
            this.postAt(null);
            player.m_5661_(Component.m_237110_("zenrovel.merc.engineer.unposted", this.m_7755_())
                    .m_130940_(ChatFormatting.GOLD), true);
            this.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.6F, 0.8F);
            this.writeRecord();
            return InteractionResult.CONSUME;
        }
        // Modes cycle through next(); the path is stopped, and EngineerPosts.pick gets the mode
        // from before the switch.
        MercMode was = this.mode();
        MercMode next = was.next();
        this.setMode(next);
        this.m_21573_().m_26573_();
        Component msg = Component.m_237110_(
                "zenrovel.merc.mode_now", this.m_7755_(),
                Component.m_237115_("zenrovel.merc.mode." + next.id())
                        .m_130940_(ChatFormatting.GOLD));
        if (engineer || wall) {
            EngineerPosts.pick(server, this, was);
            String hint = engineer && wall ? "zenrovel.merc.engineer.pick_post"
                    : engineer ? "zenrovel.merc.engineer.pick" : "zenrovel.merc.post.pick";
            msg = Component.m_237119_().m_7220_(msg).m_130946_("  ")
                    .m_7220_(Component.m_237115_(hint)
                            .m_130940_(ChatFormatting.GRAY));
        }
        player.m_5661_(msg, true);
        m_5496_(SoundEvents.f_12490_.m_203334_(), 0.6F, 1.0F);
        this.writeRecord();
        return InteractionResult.CONSUME;
    }

    /**
     * The extra buffer carries this merc's entity id, which the client needs to find the merc the
     * menu is for.
     */
    private void openMenu(ServerPlayer player) {
        NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inv, p) -> new MercMenu(id, inv, this), this.m_5446_()),
                buf -> buf.m_130130_(this.m_19879_()));
    }

    /**
     * Feeds from the held stack until a meal's worth has been eaten.
     */
    private void feedFromHand(Player player, ItemStack held) {
        int need = SZConfig.mercsMealFood();
        ItemStack showcase = held.m_255036_(1);
        while (!held.m_41619_() && need > 0) {
            // each item counts at least one
            need -= Math.max(1, MercFood.nutrition(held, this));
            if (player.m_150110_().f_35937_) break;
            held.m_41774_(1);
        }
        this.fed(null, showcase);
    }

    // --- food & curfew runtime (server) ------------------------------------

    /** Wants food: the dusk meal is due, or hungry (one second in every ten). */
    public boolean wantsFood() {
        if (this.owner() == null) return false;
        long t = this.timeOfDay();
        if (t >= DUSK && t < NIGHT
                && ModDays.day(this.m_9236_()) > this.lastMeal) return true;
        return this.hungry > 0 && this.f_19797_ / 20 % 10 == 0;
    }

    public boolean duskMealDue() {
        long t = this.timeOfDay();
        return this.owner() != null && t >= DUSK && t < NIGHT
                && ModDays.day(this.m_9236_()) > this.lastMeal;
    }

    /**
     * Eats a meal from the container at {@code pos}.
     */
    public boolean eatAt(BlockPos pos) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return false;
        Container c = MercFood.container(server, pos);
        if (c == null) return false;
        List<ItemStack> took = new ArrayList<>();
        int fed = MercFood.take(c, SZConfig.mercsMealFood(), this, took);
        if (this.kind() == MercKind.CROSSBOWMAN && SZConfig.mercsQuiverFromChest()) {
            MercGear.fillQuiver(this, c);
        }
        this.openLid(server, pos);
        if (fed <= 0) return false;
        this.fed(pos, took.get(0));
        return true;
    }

    /**
     * Records today as the meal day, clears hunger and its two effects, and remembers the chest
     * only when one is given.
     */
    private void fed(@Nullable BlockPos foodChest, ItemStack eaten) {
        this.lastMeal = ModDays.day(this.m_9236_());
        this.setHungry(0);
        this.m_21195_(MobEffects.f_19613_);
        this.m_21195_(MobEffects.f_19597_);
        if (foodChest != null) this.foodChest = foodChest.m_7949_();
        this.m_5496_(SoundEvents.f_11912_, 0.8F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        if (this.m_9236_() instanceof ServerLevel server && !eaten.m_41619_()) {
            server.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, eaten),
                    this.m_20185_(), this.m_20188_() - 0.2D, this.m_20189_(),
                    8, 0.15D, 0.1D, 0.15D, 0.05D);
        }
        this.writeRecord();
    }

    public void lid(BlockPos pos) {
        if (this.m_9236_() instanceof ServerLevel server) this.openLid(server, pos);
    }

    /**
     * A chest gets a block event with ChestBlockEntity's count plus one, and closeLid later sends
     * the plain count; barrels only get a sound. Any earlier lid is closed before the new one is
     * recorded.
     */
    private void openLid(ServerLevel server, BlockPos pos) {
        BlockState state = server.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock) {
            server.m_7696_(pos, state.m_60734_(), 1, ChestBlockEntity.m_59086_(server, pos) + 1);
            server.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5F, 1.0F);
        } else if (server.m_7702_(pos) instanceof BarrelBlockEntity) {
            server.m_5594_(null, pos, SoundEvents.f_11725_, SoundSource.BLOCKS, 0.5F, 1.0F);
        }
        this.closeLid(server);    // close any lid still open
        this.lid = pos.m_7949_();
        this.lidCloseAt = this.f_19797_ + LID_TICKS;
    }

    private void closeLid(ServerLevel server) {
        // The field is cleared before the load check, so an unloaded container is given up rather
        // than retried.
        if (this.lid == null) return;
        BlockPos pos = this.lid;
        this.lid = null;
        if (!NestAccess.loaded(server, pos)) return;
        BlockState state = server.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock) {
            server.m_7696_(pos, state.m_60734_(), 1, ChestBlockEntity.m_59086_(server, pos));
            server.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5F, 1.0F);
        } else if (server.m_7702_(pos) instanceof BarrelBlockEntity) {
            server.m_5594_(null, pos, SoundEvents.f_11724_, SoundSource.BLOCKS, 0.5F, 1.0F);
        }
    }

    /**
     * Parry and dodge cancel the hit before any vanilla damage. A landed hit sets lastHurtTick for
     * recentlyHurt and, when a foe caused it, notes a fight at the merc's base.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (Taekwondo.parry(this, source)) return false;
        if (Taekwondo.dodge(this, source)) return false;
        boolean hit = super.m_6469_(source, amount);
        if (hit) {
            this.lastHurtTick = this.f_19797_;
            ArmsSkills.hurt(this);
            // hurt by a foe: the base is under attack
            if (this.base != null && MercRules.foe(source.m_7639_())) {
                noteBaseFight(this.base, this.m_9236_().m_46467_());
            }
        }
        return hit;
    }

    @Override
    public boolean m_21275_(DamageSource source) {
        // some arms skills also block from the sides
        return ArmsSkills.coversSides(this) ? ArmsSkills.blocksFromSides(this, source) : super.m_21275_(source);
    }

    // --- ticking ----------------------------------------------------------

    private int lastHurtTick = -CALM_TICKS - 1;

    /**
     * Clocks use the client's own tick count, since server times mean nothing there. actStart
     * restarts only when the act part changes to something other than none, and phaseStart only
     * when the phase bit turns on.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // the client starts spin, beat, act and phase clocks on its own ticks
        if (FLAGS.equals(key) && this.m_9236_().f_46443_) {
            boolean spin = this.flag(FLAG_SPIN);
            if (spin && !this.spinWas) this.spinStart = this.f_19797_;
            this.spinWas = spin;
            boolean banner = this.flag(FLAG_BANNER);
            if (banner && !this.bannerWas) this.beatStart = this.f_19797_;
            this.bannerWas = banner;
        } else if (ACT.equals(key) && this.m_9236_().f_46443_) {
            int act = this.f_19804_.m_135370_(ACT);
            if ((act & MercAct.MASK) != (this.actWas & MercAct.MASK) && (act & MercAct.MASK) != MercAct.NONE) this.actStart = this.f_19797_;
            if ((act & MercAct.PHASE) != 0 && (this.actWas & MercAct.PHASE) == 0) this.phaseStart = this.f_19797_;
            this.actWas = act;
        }
    }

    /**
     * A live merc on the server runs serverTick and returns; on the client a BLIMEY with the beat
     * on offers itself to BeatClient.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel server && this.m_6084_()) {
            this.serverTick(server);
            return;
        }
        if (this.m_9236_().f_46443_ && this.kind() == MercKind.BLIMEY && RapBeat.on(this)) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BeatClient.offer(this));
        }
    }

    /**
     * The lid is closed even while leaving, and leaving skips everything after it. phase staggers
     * the scans: a merc with id 7 runs its 20-tick scans when its tick count is 13, 33, 53 and so
     * on.
     */
    private void serverTick(ServerLevel server) {
        if (this.lid != null && this.f_19797_ >= this.lidCloseAt) this.closeLid(server);
        if (this.leaving) {
            this.tickLeaving(server);
            return;
        }
        ArmsSkills.tick(this, server);
        this.ownerTick();

        int phase = this.f_19797_ + this.m_19879_();    // stagger the scans
        // off a ballista unless manning it
        if (phase % 20 == 0 && !this.manning && this.m_20202_() instanceof Ballista) this.m_8127_();
        MercKind kind = this.kind();
        // Acts expire on game time, set by setAct.
        if (this.actUntil != 0 && server.m_46467_() >= this.actUntil) this.setAct(MercAct.NONE);
        if (kind == MercKind.NBHEV) {
            Taekwondo.tick(this, server);
        } else if (kind == MercKind.BLIMEY) {
            Hype.flags(this, server);
            if (phase % Hype.TICK_EVERY == 0) Hype.tick(this, server);
        }
        if (kind == MercKind.STANDARD_BEARER || kind == MercKind.BLIMEY) {
            if (phase % Standards.RAISE_EVERY == 0) Standards.tick(this, server);
        }
        if (kind == MercKind.SAPPER) {
            if (phase % 100 == 0) {
                Sappers.morning(this, server);
                Sappers.evening(this, server);
                Sappers.label(this, server);
            }
        }
        // the sapper keeps its own TASK; everyone else's is cleared once it times out
        if (this.kind() != MercKind.SAPPER && this.task() != TASK_NONE && server.m_46467_() > this.taskUntil) {
            this.f_19804_.m_135381_(TASK, TASK_NONE);
        }
        // duskTick may start leaving, and then nothing else runs this tick.
        if (phase % DUSK_CHECK == 0) {
            this.duskTick(server);
            if (this.leaving) return;
            long t = this.timeOfDay();
            // foes are only looked for while asleep or in the sleeping hours
            this.foeNear = (this.m_5803_() || t >= 5800L && t < DUSK)
                    && !server.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(FOE_NEAR), MercRules::foe).isEmpty();
            this.wayHomeTick(server);
        }
        if (phase % BED_CHECK == 0) this.bedTick(server);
        if (phase % RECORD_EVERY == 0) this.writeRecord();
    }

    /**
     * Runs the way-home check; the owner is told when it reports.
     */
    private void wayHomeTick(ServerLevel server) {
        long now = server.m_46467_();
        // a sapper still walking to its job is left alone
        boolean walkingToWork = !this.followsNow() && this.base != null && this.kind() == MercKind.SAPPER
                && this.sapperJob != null && this.sapperJob.current() != null
                && now < this.sapperWalkUntil && now >= this.sapperWalkUntil - 40L;
        if (this.followsNow() || this.base == null || walkingToWork) {
            this.wayHome.away = 0;
            return;
        }
        BlockPos home = this.mode() == MercMode.STAND && this.post != null ? this.post : this.bed;
        if (!WayHome.tick(this, this.wayHome, server, this.base, SZConfig.mercsGuardRange(), home)) return;
        if (!WayHome.tellNow(this.wayHome, server.m_46467_())) return;
        this.tell(Component.m_237110_("zenrovel.merc.home", this.m_7755_())
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * close needs the owner in the same level, alive, not a spectator and within 64 blocks (4096
     * squared).
     */
    private void ownerTick() {
        ServerPlayer o = this.owner();
        boolean close = o != null && o.m_9236_() == this.m_9236_() && o.m_6084_()
                && !o.m_5833_() && this.m_20280_(o) <= 64.0D * 64.0D;
        this.ownerAway = close ? 0 : Math.min(this.ownerAway + 1, FOLLOW_LOST);
    }

    /**
     * A dusk is marked seen while the time is between DUSK and NIGHT, and tallied on a later check
     * once night has come or a new day began. Seen on day 5 at 11500, it is tallied at 13000 or
     * later, setting duskDone to 5; a dusk the merc never ticked through is never seen and so
     * never tallied.
     */
    private void duskTick(ServerLevel server) {
        long t = this.timeOfDay();
        long day = ModDays.day(server);
        // a seen dusk is tallied once a later day has started or night has come
        if (this.duskSeen > this.duskDone && (day > this.duskSeen || t >= NIGHT)) {
            this.duskDone = this.duskSeen;
            this.endOfDusk(server);
            if (this.leaving) return;
        }
        if (t >= DUSK && t < NIGHT) this.duskSeen = Math.max(this.duskSeen, day);
        // keep weakness and slowness on while hungry
        if (this.hungry > 0) {
            MobEffectInstance weak = this.m_21124_(MobEffects.f_19613_);
            if (weak == null || weak.m_19557_() < 300) {
                this.m_7292_(new MobEffectInstance(MobEffects.f_19613_, HUNGER_EFFECT, 0, false, true));
                this.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HUNGER_EFFECT, 0, false, true));
            }
        }
    }

    /**
     * With no owner online the dusk counts as eaten. Otherwise a missed meal adds a hungry day and
     * may make the merc leave; a missing bed adds to bedless, and 2 of those makes it leave.
     */
    private void endOfDusk(ServerLevel server) {
        if (this.owner() == null) {
            // no owner online: the dusk counts as fed
            this.lastMeal = Math.max(this.lastMeal, this.duskDone);
            this.writeRecord();
            return;
        }
        if (this.lastMeal < this.duskDone) {
            this.setHungry(this.hungry + 1);
            this.m_7292_(new MobEffectInstance(MobEffects.f_19613_, HUNGER_EFFECT, 0, false, true));
            this.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HUNGER_EFFECT, 0, false, true));
            if (this.hungry >= SZConfig.mercsHungryDaysToLeave()) {
                this.leave(Reason.HUNGRY);
                return;
            }
            this.tell(Component.m_237110_("zenrovel.merc.hungry", this.m_7755_(), this.hungry)
                    .m_130940_(ChatFormatting.YELLOW));
        }
        if (this.bedMissing || this.bed == null) {
            this.bedless++;
            if (this.bedless >= 2) {
                this.leave(Reason.BEDLESS);
                return;
            }
        }
        this.writeRecord();
    }

    /**
     * A bed cell in unloaded ground leaves the state as it is. When the cell no longer holds a bed
     * head, a free bed within BED_RANGE is taken instead, releasing the old one first.
     */
    private void bedTick(ServerLevel server) {
        BaseInside.want(server, this.base);
        if (this.bed == null) {
            this.bedMissing = true;
            return;
        }
        if (!NestAccess.loaded(server, this.bed)) return;    // not loaded
        BlockState state = server.m_8055_(this.bed);
        if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
            this.bedMissing = false;
            this.bedless = 0;
            return;
        }
        BlockPos replacement = Hiring.freeBedNear(server, this.bed, BED_RANGE, this.m_20148_());
        if (replacement == null) {
            this.bedMissing = true;
            return;
        }
        Hiring.releaseBed(server, this.bed);
        this.bed = replacement;
        Hiring.takeBed(server, replacement);
        this.bedMissing = false;
        this.bedless = 0;
        this.writeRecord();
    }

    // --- rest -------------------------------------------------------------

    /** May this merc lie down now? */
    public boolean mayRest() {
        if (!SZConfig.mercsSleepByDay() || !this.canAct()) return false;
        if (this.bed == null || this.bedMissing) return false;
        if (this.recentlyHurt() || this.foeNear || this.m_5448_() != null || this.m_20159_()) return false;
        if (this.alarmed() && !this.m_5803_()) return false;
        long t = this.timeOfDay();
        MercMode mode = this.mode();
        if (t < SLEEP_FROM || t >= DUSK) return false;
        if (mode == MercMode.FOLLOW) return false;
        if (!(this.m_9236_() instanceof ServerLevel server) || !NestAccess.loaded(server, this.bed)) return false;
        BlockState state = server.m_8055_(this.bed);
        // the bed must be whole and free, unless it is this merc sleeping in it
        return state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
                && (!state.m_61143_(BedBlock.f_49441_) || this.m_5803_());
    }

    // --- leaving ----------------------------------------------------------

    /** Keeps this merc alarmed until the given game time. */
    public void alarm(long until) {
        this.alarmUntil = Math.max(this.alarmUntil, until);
    }
    public boolean alarmed() {
        return this.m_9236_().m_46467_() < this.alarmUntil;
    }

    /**
     * Walks off and despawns. Idempotent. Given gear goes to a chest near the
     * bed or is dropped.
     */
    public void leave(Reason reason) {
        if (this.leaving || !(this.m_9236_() instanceof ServerLevel server)) return;
        this.leaving = true;
        this.leaveTicks = 0;
        if (this.m_5803_()) this.m_5796_();
        this.returnGear(server);
        this.tell(Component.m_237110_("zenrovel.merc.left." + reason.id, this.m_7755_())
                .m_130940_(ChatFormatting.YELLOW));
        this.forget(server);
        BlockPos anchor = this.base != null ? this.base : this.bed != null ? this.bed : this.m_20183_();
        Vec3 out = new Vec3(this.m_20185_() - anchor.m_123341_() - 0.5, 0,
                this.m_20189_() - anchor.m_123343_() - 0.5);
        if (out.m_82556_() < 1.0E-4) {
            out = new Vec3(this.f_19796_.m_188500_() - 0.5, 0, this.f_19796_.m_188500_() - 0.5);
        }
        Vec3 to = this.m_20182_().m_82549_(out.m_82541_().m_82490_(LEAVE_DISTANCE));
        // don't walk off into unloaded ground
        this.leaveTo = NestAccess.loaded(server, BlockPos.m_274446_(to)) ? to : null;
        if (server.m_45930_(this, WATCHED) == null) this.m_146870_();
    }

    /** Why a merc leaves. */
    public enum Reason {
        HUNGRY("hungry"), BEDLESS("bedless"), DISMISSED("dismissed");
        public final String id;
        Reason(String id) { this.id = id; }
    }

    /**
     * Repaths on leave ticks 1, 21, 41 and so on; it is removed after LEAVE_TICKS, with no target,
     * within 2 blocks of the target (4 squared), or once no player is within 48 blocks.
     */
    private void tickLeaving(ServerLevel server) {
        this.leaveTicks++;
        if (this.leaveTo != null && this.leaveTicks % 20 == 1) {
            this.m_21573_().m_26519_(this.leaveTo.f_82479_, this.leaveTo.f_82480_, this.leaveTo.f_82481_, 0.8D);
        }
        if (this.leaveTicks >= LEAVE_TICKS || this.leaveTo == null
                || this.m_20238_(this.leaveTo) < 4.0 || server.m_45930_(this, WATCHED) == null) {
            this.m_146870_();
        }
    }

    /**
     * Gathers copies of given gear, the quiver, the satchel and the carried stock, putting the kit
     * back in given slots. Each item is offered to the first container found near the bed;
     * whatever is left spawns on top of a loaded bed, or at the merc otherwise, and the chest is
     * marked changed once at the end.
     */
    private void returnGear(ServerLevel server) {
        List<ItemStack> belongings = new ArrayList<>();
        for (EquipmentSlot slot : MercGear.SLOTS) {
            if (!this.given(slot)) continue;
            ItemStack stack = this.m_6844_(slot);
            if (!stack.m_41619_()) belongings.add(stack.m_41777_());
            this.takeBack(slot);    // back to the kind's kit
        }
        if (!this.quiver.m_41619_()) {
            belongings.add(this.quiver.m_41777_());
            this.quiver = ItemStack.f_41583_;
        }
        for (int i = 0; i < this.satchel.size(); i++) {
            if (!this.satchel.get(i).m_41619_()) {
                belongings.add(this.satchel.get(i).m_41777_());
                this.satchel.set(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < this.carry.m_6643_(); i++) {
            ItemStack s = this.carry.m_8016_(i);
            if (!s.m_41619_()) belongings.add(s);
        }
        this.carryFrom = null;
        if (belongings.isEmpty()) return;
        Container chest = null;
        if (this.bed != null) {
            // Searches containers within 12 blocks of the bed, trying the food chest first, at most
            // LOOK_AT of them.
            for (BlockPos pos : MercFood.containers(server, this.bed, this.foodChest, 12.0D, MercFood.LOOK_AT)) {
                chest = MercFood.container(server, pos);
                if (chest != null) break;
            }
        }
        Vec3 at = this.bed != null && NestAccess.loaded(server, this.bed) ? Vec3.m_82512_(this.bed).m_82520_(0, 0.6, 0)
                : this.m_20182_();
        for (ItemStack stack : belongings) {
            ItemStack left = chest != null
                    ? HopperBlockEntity.m_59326_(null, chest, stack, null)
                    : stack;
            if (!left.m_41619_()) {
                ItemEntity item = new ItemEntity(server, at.f_82479_, at.f_82480_, at.f_82481_, left);
                item.m_32060_();
                server.m_7967_(item);
            }
        }
        if (chest != null) chest.m_6596_();
    }

    /**
     * Runs once; removing the record and releasing the bed happen only on the first call.
     */
    private void forget(ServerLevel server) {
        if (this.forgotten) return;
        this.forgotten = true;
        if (MercRegistry.of(server).remove(this.m_20148_())) MercRegistry.changed(server);
        if (this.bed != null) Hiring.releaseBed(server, this.bed);
    }

    public void dismiss() {
        this.leave(Reason.DISMISSED);
    }

    /**
     * Killed or discarded: forget the record; otherwise (not on a dimension
     * change) write it back so it lives on.
     */
    void onLeaveLevel(ServerLevel server) {
        Entity.RemovalReason reason = this.m_146911_();
        if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED) {
            this.forget(server);
        } else if (!this.forgotten && reason != null && reason != Entity.RemovalReason.CHANGED_DIMENSION) {
            this.writeRecord();
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // wake a sleeping merc before it is removed for good
        if (!this.m_9236_().f_46443_ && reason.m_146965_() && this.m_5803_()) this.m_5796_();
        super.m_142687_(reason);
    }

    /**
     * The death message is read from the combat tracker before the vanilla death handling, and
     * sent to an online owner only when the checked game rule is on.
     */
    @Override
    public void m_6667_(DamageSource source) {
        // take the death message before super
        Component deathMessage = this.m_21231_().m_19293_();
        if (this.m_5803_()) this.m_5796_();
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel server && this.f_20890_) {
            ServerPlayer owner = this.owner();
            if (owner != null && server.m_46469_().m_46207_(GameRules.f_46142_)) {
                owner.m_213846_(deathMessage);
            }
            this.forget(server);
        }
    }

    // --- communication ------------------------------------------------------

    public void tell(Component message) {
        ServerPlayer owner = this.owner();
        if (owner != null) owner.m_213846_(message);
    }

    /**
     * Write everything a re-entity needs to the level registry. Skipped once
     * forgotten or while leaving: a merc on its way out must never rewrite a
     * record that was already forgotten.
     */
    public void writeRecord() {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        if (this.forgotten || this.leaving || this.ownerId().isEmpty() || this.bed == null) return;
        MercRegistry reg = MercRegistry.of(server);
        MercRegistry.Record r = reg.get(this.m_20148_());
        if (r == null) {
            r = new MercRegistry.Record(this.m_20148_(), this.ownerId().get());
            if (!reg.put(r)) return;
        }
        r.owner = this.ownerId().get();
        r.kind = this.kind();
        r.bed = this.bed;
        r.base = this.base != null ? this.base : this.bed;
        r.pos = this.m_20183_();
        r.food = this.foodChest;
        r.rank = this.rank();
        r.mode = this.mode();
        r.name = this.nameIndex();
        r.hungry = this.hungry;
        r.day = ModDays.day(server);
        MercRegistry.changed(server);
    }

    // --- persist ------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Kind", (byte) this.kind().ordinal());
        tag.m_128344_("Mode", (byte) this.mode().ordinal());
        tag.m_128344_("Rank", (byte) this.rank().ordinal());
        tag.m_128405_("Merit", this.merit);
        tag.m_128405_("Name", this.nameIndex());
        this.ownerId().ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        if (this.ownerName != null) tag.m_128359_("OwnerName", this.ownerName);
        putPos(tag, "Post", this.post);
        putPos(tag, "Bed", this.bed);
        putPos(tag, "Base", this.base);
        putPos(tag, "FoodChest", this.foodChest);
        if (!this.carry.m_7983_()) {
            tag.m_128365_("Carry", this.carry.m_7927_());
            putPos(tag, "CarryFrom", this.carryFrom);
        }
        tag.m_128344_("Given", (byte) this.given);
        if (!this.quiver.m_41619_()) tag.m_128365_("Quiver", this.quiver.m_41739_(new CompoundTag()));
        if (this.satchel.stream().anyMatch(s -> !s.m_41619_())) {
            tag.m_128365_("Satchel", ContainerHelper.m_18976_(new CompoundTag(), this.satchel, false));
        }
        if (this.sappedDay >= 0) tag.m_128356_("SappedDay", this.sappedDay);
        if (this.eveningDay >= 0) tag.m_128356_("EveningDay", this.eveningDay);
        if (this.minesDay >= 0) {
            tag.m_128356_("MinesDay", this.minesDay);
            tag.m_128405_("MinesTonight", this.minesTonight);
        }
        if (this.barricadeDay >= 0) {
            tag.m_128356_("BarricadeDay", this.barricadeDay);
            tag.m_128405_("BarricadesTonight", this.barricadesTonight);
        }
        if (this.engine != null) {
            tag.m_128362_("Engine", this.engine);
            putPos(tag, "EnginePos", this.enginePos);
        }
        if (this.mountedFrom != null && this.m_20159_()) {
            tag.m_128365_("MountedFrom", this.m_20063_(new double[] {
                    this.mountedFrom.f_82479_, this.mountedFrom.f_82480_, this.mountedFrom.f_82481_}));
        }
        tag.m_128356_("LastMeal", this.lastMeal);
        tag.m_128356_("DuskSeen", this.duskSeen);
        tag.m_128356_("DuskDone", this.duskDone);
        tag.m_128405_("Hungry", this.hungry);
        tag.m_128405_("Bedless", this.bedless);
        if (this.leaving) tag.m_128379_("Leaving", true);
        Hype.save(this, tag);
    }

    /**
     * Missing keys fall back to defaults: PATROL mode, -1 for the day markers, no post.
     * MountedFrom must be a list of exactly three doubles (tag type 6), Carry is a list of
     * compound tags (type 10), and setHungry also restores FLAG_HUNGRY.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(KIND, tag.m_128445_("Kind"));
        this.f_19804_.m_135381_(MODE, tag.m_128441_("Mode") ? tag.m_128445_("Mode") : (byte) MercMode.PATROL.ordinal());
        this.f_19804_.m_135381_(RANK, tag.m_128445_("Rank"));
        this.f_19804_.m_135381_(NAME, Math.floorMod(tag.m_128451_("Name"), NAMES));
        this.f_19804_.m_135381_(OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        this.merit = tag.m_128451_("Merit");
        this.ownerName = tag.m_128441_("OwnerName") ? tag.m_128461_("OwnerName") : null;
        this.post = getPos(tag, "Post");
        this.bed = getPos(tag, "Bed");
        this.base = getPos(tag, "Base");
        this.foodChest = getPos(tag, "FoodChest");
        this.carry.m_6211_();
        if (tag.m_128441_("Carry")) this.carry.m_7797_(tag.m_128437_("Carry", 10));
        this.carryFrom = getPos(tag, "CarryFrom");
        this.given = tag.m_128445_("Given") & 0x3f;
        this.quiver = tag.m_128441_("Quiver") ? ItemStack.m_41712_(tag.m_128469_("Quiver")) : ItemStack.f_41583_;
        Collections.fill(this.satchel, ItemStack.f_41583_);
        if (tag.m_128441_("Satchel")) ContainerHelper.m_18980_(tag.m_128469_("Satchel"), this.satchel);
        this.sappedDay = tag.m_128441_("SappedDay") ? tag.m_128454_("SappedDay") : -1;
        this.eveningDay = tag.m_128441_("EveningDay") ? tag.m_128454_("EveningDay") : -1;
        this.minesDay = tag.m_128441_("MinesDay") ? tag.m_128454_("MinesDay") : -1;
        this.minesTonight = tag.m_128451_("MinesTonight");
        this.barricadeDay = tag.m_128441_("BarricadeDay") ? tag.m_128454_("BarricadeDay") : -1;
        this.barricadesTonight = tag.m_128451_("BarricadesTonight");
        this.engine = tag.m_128403_("Engine") ? tag.m_128342_("Engine") : null;
        this.enginePos = this.engine != null ? getPos(tag, "EnginePos") : null;
        ListTag from = tag.m_128437_("MountedFrom", 6);
        this.mountedFrom = from.size() == 3
                ? new Vec3(from.m_128772_(0), from.m_128772_(1), from.m_128772_(2)) : null;
        this.lastMeal = tag.m_128441_("LastMeal") ? tag.m_128454_("LastMeal") : -1;
        this.duskSeen = tag.m_128441_("DuskSeen") ? tag.m_128454_("DuskSeen") : -1;
        this.duskDone = tag.m_128441_("DuskDone") ? tag.m_128454_("DuskDone") : -1;
        this.setHungry(tag.m_128451_("Hungry"));
        this.bedless = tag.m_128451_("Bedless");
        this.leaving = tag.m_128471_("Leaving");    // a departing merc finishes leaving after a reload
        Hype.load(this, tag);
        this.applyKind();       // kind first
        MercMerit.apply(this);  // then merit
        this.m_21530_();
    }

    /**
     * Stored as one packed long; a null position writes nothing, and getPos turns a missing key
     * back into null.
     */
    private static void putPos(CompoundTag tag, String key, @Nullable BlockPos pos) {
        if (pos != null) tag.m_128356_(key, pos.m_121878_());
    }

    @Nullable
    private static BlockPos getPos(CompoundTag tag, String key) {
        return tag.m_128441_(key) ? BlockPos.m_122022_(tag.m_128454_(key)) : null;
    }

    // --- natural despawn: never ----------------------------------------------

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_8023_() {
        return true;
    }

    // --- no leash, no experience; only engineers ride ------------------------

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected boolean m_7341_(Entity vehicle) {
        // only engineers ride, and only ballistas
        return this.kind() == MercKind.ENGINEER && vehicle instanceof Ballista;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public int m_213860_() {
        return 0;
    }
}
