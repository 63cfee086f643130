package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.path.PathBudget;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.entity.goal.DouseGoal;
import com.zenrovel.entity.goal.KeepAwayGoal;
import com.zenrovel.entity.goal.QuenchGoal;
import com.zenrovel.entity.goal.RefillGoal;
import com.zenrovel.entity.goal.ThrowBucketGoal;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.world.LavaScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Zombie carrying a water barrel on its back. While the barrel is whole it does not attack:
 * it douses fire and lava, refills from rain and water, and can throw a bucket or be thrown by
 * a brute at high lava. A shot into the barrel bursts it; the carrier then fights like a
 * zombie until the barrel is refitted at its home nest on a later day.
 */
public class WaterCarrierZombie extends SpecialZombieBase {

  private static final EntityDataAccessor<Byte> DATA_WATER =
      SynchedEntityData.m_135353_(WaterCarrierZombie.class, EntityDataSerializers.f_135027_);
  private static final EntityDataAccessor<Boolean> DATA_BARREL =
      SynchedEntityData.m_135353_(WaterCarrierZombie.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Boolean> DATA_DIPPING =
      SynchedEntityData.m_135353_(WaterCarrierZombie.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Byte> DATA_THROW =
      SynchedEntityData.m_135353_(WaterCarrierZombie.class, EntityDataSerializers.f_135027_);

  /** Synced throw phase: none, winding up a bucket throw, or flying after a brute's throw. */
  public static final byte THROW_NONE = 0, THROW_WINDUP = 1, THROW_FLYING = 2;

  private static final UUID WEIGHT_ID = UUID.fromString("6c1e5d7a-2f4b-4e8a-9a51-3b0d7f2c9e41");
  /** Speed penalty while carrying the whole barrel. */
  private static final AttributeModifier WEIGHT = new AttributeModifier(WEIGHT_ID, "Water barrel",
      -0.04, AttributeModifier.Operation.ADDITION);

  public static final double DESTINATION_RANGE = 48.0;
  public static final double OWNER_RANGE = 96.0;
  public static final int FRESH_INTEREST = 400;
  public static final int HELP_FRESH = 200;
  public static final int WAY_CHECK = 60;
  public static final int REFUSED_TICKS = 1200;
  public static final int SKIP_TICKS = 600;
  public static final int BLACKLIST_SIZE = 16;
  public static final int REFUSED_SIZE = 256;
  public static final double DRAIN_RADIUS = 6.0;
  public static final int DRAIN_TICKS = 100;
  public static final int DRAIN_SPOTS = 4;
  public static final int PAPER_REFILL = 1200;
  public static final int REFIT_EVERY = 200;

  /** Where the barrel sits on the back, for the hit test in hitsTheBarrel(). */
  public static final double BARREL_BEHIND = 0.05;
  public static final double BARREL_LOW = 0.70;
  public static final double BARREL_HIGH = 1.75;
  public static final double TAP_BACK = 0.34;
  public static final double TAP_RIGHT = 0.34;
  public static final double TAP_UP = 1.00;
  /** How long the houses near a chunk stay cached. */
  private static final int ZONE_CACHE = 100;
  public static final int SPOT_TICKS = 1200;
  public static final int BAD_SPOT_TICKS = 1200;
  public static final int BAD_SPOT_NEAR = 2;
  public static final int EMPTY_SEARCH_TICKS = 400;
  public static final double EMPTY_SEARCH_MOVE = 8;
  public static final int THROW_COST = 4;
  public static final int THROWN_COOLDOWN = 200;
  public static final int THROW_HIT_WAIT = 100;
  public static final int HAND_BACK = 10;
  public static final double FLIGHT_REACH = 2.5;   // splash when the eyes get this close
  public static final double BRUTE_RANGE = 12.0;   // carrier-call reach for a free brute
  public static final int BRUTE_WAIT = 240;
  public static final int SET_DOWN_TICKS = 300;

  /** Day the barrel burst; it is refitted at the home nest on a later day. -1 while whole. */
  private long burstDay = -1;

  /** Positions skipped for a while, packed pos to the tick they stay skipped until. */
  private final Map<Long, Long> blacklist = new HashMap<>();
  /** Positions where a conversion was refused, packed pos to the tick they stay skipped until. */
  private final Map<Long, Long> refused = new HashMap<>();

  /** Sources this zombie just drained, {packed pos, until tick}. */
  private final List<long[]> draining = new ArrayList<>();

  /** Last lava this zombie worked on. */
  @Nullable
  private BlockPos lastLava;
  private long lastWorkAt = Long.MIN_VALUE / 4;
  /** Cached verdict of wayBlocked() and when to check it again. */
  private long wayCheckAt;
  private boolean wayBlocked;
  /** Turn in the shared path budget for the way checks. */
  private final PathBudget.Turn wayTurn = new PathBudget.Turn();

  private long zoneChunk = Long.MIN_VALUE;
  private long zoneAt;
  private List<RaidPlanner.House> zoneHouses = List.of();

  @Nullable private LavaScan.WaterSpot waterSpot;
  private long waterSpotAt;
  private long waterSearchAt;
  private final Map<Long, Long> badSpots = new HashMap<>();
  @Nullable private BlockPos emptyAt;
  private long emptyUntil;

  private int rainTicks;

  /** Lava queued for a bucket throw, and where to stand for it. */
  @Nullable private BlockPos pendingThrow;
  @Nullable private BlockPos throwStand;
  /** Brute asked to throw this carrier, and the lava it is aimed at. */
  @Nullable private UUID pendingBrute;
  @Nullable private BlockPos bruteTarget;
  private long bruteWaitUntil;
  /** Chance roll made once per high target. */
  @Nullable private BlockPos lastHigh;
  private boolean highRoll;
  /** Set when a brute call failed; cleared for a new target. */
  private boolean bruteFailed;

  private long lastThrowAt = Long.MIN_VALUE / 4;
  /** No bucket wind-up before this tick. */
  private long throwBlockedUntil;
  private boolean throwCancelled;
  private long lastThrownAt = Long.MIN_VALUE / 4;
  private long handBackAt;

  @Nullable private BlockPos flightTarget;
  private boolean flightSplashed;
  private int flightTicks;

  /** Tick of the last damage taken. */
  public long lastHurtAt = Long.MIN_VALUE / 4;
  /** Server-side count of arm swings. */
  public int swings;
  private boolean quenching;

  public WaterCarrierZombie(EntityType<? extends Zombie> type, Level level) {
    super(type, level);
    this.f_21364_ = 8;
    this.m_21441_(BlockPathTypes.DANGER_FIRE, 2.0F);
    this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    if (!level.f_46443_) {
      // The full count is set on the server only; clients receive it through the synced data.
      this.f_19804_.m_135381_(DATA_WATER, (byte) maxWater());
      setBarrel(true);
    }
  }

  public static AttributeSupplier.Builder m_34328_() {
    return Zombie.m_34328_()
        .m_22268_(Attributes.f_22276_, 24.0)
        .m_22268_(Attributes.f_22284_, 2.0)
        .m_22268_(Attributes.f_22281_, 3.0)
        .m_22268_(Attributes.f_22279_, 0.23)
        .m_22268_(Attributes.f_22278_, 0.25)
        .m_22268_(Attributes.f_22277_, 40.0)
        .m_22268_(Attributes.f_22287_, 0.0);
  }

  // ------------------------------------------------------------------------
  //  Goals. Attacking and targeting only run once the barrel has burst.
  // ------------------------------------------------------------------------

  @Override
  protected void m_8099_() {
    this.f_21345_.m_25352_(1, new ZombieAttackGoal(this, 1.0, false) {
      @Override public boolean m_8036_() { return !hasBarrel() && super.m_8036_(); }
    });
    this.f_21345_.m_25352_(2, new DouseGoal(this));
    this.f_21345_.m_25352_(3, new QuenchGoal(this));
    this.f_21345_.m_25352_(3, new ThrowBucketGoal(this));
    this.f_21345_.m_25352_(4, new RefillGoal(this));
    this.f_21345_.m_25352_(4, new KeepAwayGoal(this));
    this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
    this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
    this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    this.f_21346_.m_25352_(1, new HurtByTargetGoal(this) {
      @Override public boolean m_8036_() { return !hasBarrel() && super.m_8036_(); }
    });
    this.f_21346_.m_25352_(2, new WhenBurst<>(this, Player.class, true));
    this.f_21346_.m_25352_(3, new WhenBurst<>(this, AbstractVillager.class, false));
    this.f_21346_.m_25352_(3, new WhenBurst<>(this, IronGolem.class, true));
  }

  /** Nearest-target goal that only runs once the barrel has burst. */
  private static final class WhenBurst<T extends LivingEntity>
      extends NearestAttackableTargetGoal<T> {
    private final WaterCarrierZombie carrier;
    WhenBurst(WaterCarrierZombie carrier, Class<T> type, boolean sight) {
      super(carrier, type, sight);
      this.carrier = carrier;
    }
    @Override public boolean m_8036_() { return !carrier.hasBarrel() && super.m_8036_(); }
  }

  // ------------------------------------------------------------------------
  //  Synced data and accessors shared by the goals and the client layers.
  // ------------------------------------------------------------------------

  @Override
  protected void m_8097_() {
    super.m_8097_();
    // Registered as 0 because the config value is read later when the entity is built.
    this.f_19804_.m_135372_(DATA_WATER, (byte) 0);   // real count is set in the constructor or from NBT
    this.f_19804_.m_135372_(DATA_BARREL, true);
    this.f_19804_.m_135372_(DATA_DIPPING, false);
    this.f_19804_.m_135372_(DATA_THROW, THROW_NONE);
  }

  public static int maxWater() {
    return SZConfig.waterSplashes();
  }

  public int getWater() {
    return this.f_19804_.m_135370_(DATA_WATER);
  }

  public void setWater(int value) {
    // The byte is clamped to 0..maxWater, so the synced count never wraps or exceeds the
    // configured size.
    this.f_19804_.m_135381_(DATA_WATER, (byte) Mth.m_14045_(value, 0, maxWater()));
    updateHand();
  }

  public void useWater(int amount) {
    setWater(getWater() - amount);
  }

  public boolean hasBarrel() {
    return this.f_19804_.m_135370_(DATA_BARREL);
  }

  private void setBarrel(boolean whole) {
    this.f_19804_.m_135381_(DATA_BARREL, whole);
    AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
    // Attribute changes are server-only; the client takes the synced flag alone.
    if (speed != null && !this.m_9236_().f_46443_) {
      // The modifier is added only when missing, since adding the same modifier twice throws.
      if (whole && !speed.m_22109_(WEIGHT)) {
        speed.m_22118_(WEIGHT);
      } else if (!whole) {
        speed.m_22120_(WEIGHT_ID);
      }
    }
    updateHand();
  }

  /** Synced flag while the carrier dips its bucket. */
  public boolean isDipping() {
    return this.f_19804_.m_135370_(DATA_DIPPING);
  }

  public void setDipping(boolean dipping) {
    this.f_19804_.m_135381_(DATA_DIPPING, dipping);
  }

  public byte getThrowState() {
    return this.f_19804_.m_135370_(DATA_THROW);
  }

  public void setThrowState(byte state) {
    this.f_19804_.m_135381_(DATA_THROW, state);
  }

  /** In-game day of the last burst, -1 if the barrel is whole. */
  public long burstDay() {
    return burstDay;
  }

  /** Armed and allowed to work - the one question every goal asks first. */
  public boolean canWork() {
    return hasBarrel() && SZConfig.waterCarrierEnabled()
        && !WaterRules.ultraWarm(this.m_9236_())
        && getThrowState() != THROW_FLYING
        && !this.m_20159_();
  }

  public boolean canQuench() {
    return canWork() && getWater() > 0;
  }

  // ------------------------------------------------------------------------
  //  Hand: a water or empty bucket while carrying the barrel, bare otherwise.
  // ------------------------------------------------------------------------

  /** Sets the held bucket from the barrel and water, only when it changes. */
  private void updateHand() {
    if (this.m_9236_().f_46443_) {
      return;
    }
    // Empty-handed without a barrel and for a moment after a throw.
    boolean mayHold = hasBarrel() && this.m_9236_().m_46467_() >= this.handBackAt;
    // The held bucket follows the barrel: water bucket with water, empty bucket when dry, bare
    // hand while handBackAt has not been reached.
    ItemStack want = mayHold ? new ItemStack(getWater() > 0 ? Items.f_42447_ : Items.f_42446_)
        : ItemStack.f_41583_;
    ItemStack have = this.m_21205_();
    // Only swaps the item when the kind differs, so the slot is not rewritten every call.
    if (want.m_41619_() ? !have.m_41619_() : !have.m_150930_(want.m_41720_())) {
      this.m_8061_(EquipmentSlot.MAINHAND, want);
    }
  }

  // ------------------------------------------------------------------------
  //  Tick: client drips; server flight, hand, rain refill, sound and refit.
  // ------------------------------------------------------------------------

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (this.m_9236_().f_46443_) {
      drip();
      return;
    }
    if (!(this.m_9236_() instanceof ServerLevel level)) {
      return;
    }
    // Only ride a brute while being thrown.
    if (this.m_20202_() instanceof BruteZombie && getThrowState() != THROW_FLYING) {
      this.m_8127_();
    }
    // Flight runs before the hand update so a landing is seen in the same tick.
    fly(level);
    if (this.f_19797_ % 5 == 0) {
      updateHand();
    }
    rain(level);
    if (hasBarrel() && getWater() > 0 && this.f_19797_ % 25 == 0
        && this.m_20184_().m_165925_() > 0.02 * 0.02 && !this.m_20067_()) {
      // Sloshing while walking.
      this.m_5496_(SoundEvents.f_11707_, 0.3F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
    }
    // Refit checks run every REFIT_EVERY ticks, not every tick, since they look up the nest.
    if (this.f_19797_ % REFIT_EVERY == 0) {
      refit(level);
    }
  }

  /** Client-side drip from the barrel tap while it holds water; fuller drips more often. */
  private void drip() {
    int water = getWater();
    // The interval is 16 - water with a floor of 4, e.g. 3 water drips every 13 ticks, 12 or more
    // water every 4.
    if (!hasBarrel() || water <= 0 || this.f_19797_ % Math.max(4, 16 - water) != 0) {
      return;
    }
    // Converts body yaw from degrees to radians.
    float yaw = this.f_20883_ * 0.017453292F;
    double backX = Mth.m_14031_(yaw), backZ = -Mth.m_14089_(yaw);
    double rightX = -Mth.m_14089_(yaw), rightZ = -Mth.m_14031_(yaw);
    this.m_9236_().m_7106_(ParticleTypes.f_123803_,
        this.m_20185_() + backX * TAP_BACK + rightX * TAP_RIGHT,
        this.m_20186_() + TAP_UP,
        this.m_20189_() + backZ * TAP_BACK + rightZ * TAP_RIGHT, 0, 0, 0);
  }

  @Override
  protected boolean m_6107_() {
    // A flying carrier counts as immobile so its own movement input does not fight the throw
    // velocity.
    return super.m_6107_() || getThrowState() == THROW_FLYING;
  }

  /** Rain refills one splash every configured number of seconds. */
  private void rain(ServerLevel level) {
    double seconds = SZConfig.waterRainSeconds();
    if (!hasBarrel() || seconds <= 0 || getWater() >= maxWater() || !SZConfig.waterCarrierEnabled()
        || WaterRules.ultraWarm(level)) {
      rainTicks = 0;
      return;
    }
    // A test override replaces the real rain check when set.
    boolean wet = SZConfig.testWaterRain != null ? SZConfig.testWaterRain
        : level.m_46758_(BlockPos.m_274446_(this.m_146892_()));
    if (!wet) {
      rainTicks = 0;
      return;
    }
    // Splash interval is seconds times 20 ticks, at least 1, e.g. 7.5 seconds gives one splash
    // every 150 wet ticks.
    if (++rainTicks >= Math.max(1, Math.round(seconds * 20.0))) {
      rainTicks = 0;
      setWater(getWater() + 1);
    }
  }

  /** Refit a burst barrel once the carrier is at its home nest, out of a raid, on a later day. */
  private void refit(ServerLevel level) {
    ZombieMind mind = ZombieMind.get(this);
    // Refit needs a burst barrel, a home nest, no raid, and a day past the burst day.
    if (hasBarrel() || mind == null || mind.home == null || mind.home.raid != 0
        || today(level) <= burstDay) {
      return;
    }
    Nest nest = NestManager.nestAt(level, this.m_20183_());
    // The carrier must stand inside its own home nest, not any nest.
    if (nest == null || nest.id != mind.home.nestId) {
      return;
    }
    burstDay = -1;
    setBarrel(true);
    setWater(maxWater());
    // Clears the target so the carrier stops fighting once armed again.
    this.m_6710_(null);
    mind.task = null;
  }

  private static long today(ServerLevel level) {
    return ModDays.day(level);
  }

  // ------------------------------------------------------------------------
  //  Stance: no targets or attacks while the barrel is whole.
  // ------------------------------------------------------------------------

  /** Only clearing the target is allowed while the barrel is whole. */
  @Override public void m_6710_(@Nullable LivingEntity target) {
    // With the barrel whole, only a null target passes, so goals can clear but never set one.
    if (target == null || !hasBarrel()) {
      super.m_6710_(target);
    }
  }

  @Override public boolean m_6779_(LivingEntity target) {
    return !hasBarrel() && super.m_6779_(target);
  }

  /**
   * No melee hit lands while the barrel is whole.
   */
  @Override public boolean m_7327_(Entity target) {
    if (hasBarrel()) {
      return false;
    }
    return super.m_7327_(target);
  }

  @Override public float m_6100_() {
    return super.m_6100_() * 0.85F;
  }

  public boolean m_21526_() {
    return false;
  }

  // ------------------------------------------------------------------------
  //  Swing counter.
  // ------------------------------------------------------------------------

  @Override
  public void m_21011_(InteractionHand hand, boolean updateSelf) {
    if (!this.m_9236_().f_46443_) {
      this.swings++;
    }
    super.m_21011_(hand, updateSelf);
  }

  // ------------------------------------------------------------------------
  //  Burst: a shot into the barrel empties and breaks it.
  // ------------------------------------------------------------------------

  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    // The burst is checked before super so the barrel breaks even when the hit kills or the damage
    // is cancelled later.
    if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel level
        && m_6084_() && !m_6673_(source)
        && hasBarrel() && SZConfig.WATER_BURST_WHEN_SHOT.get()
        && BloaterZombie.isShot(source) && hitsTheBarrel(source)) {
      burst(level);
    }
    boolean hurt = super.m_6469_(source, amount);
    // A hit during the wind-up cancels the throw and blocks a new wind-up for THROW_HIT_WAIT
    // ticks.
    if (hurt && !m_9236_().f_46443_) {
      long now = m_9236_().m_46467_();
      this.lastHurtAt = now;
      if (getThrowState() == THROW_WINDUP) {
        this.throwCancelled = true;
        this.throwBlockedUntil = now + THROW_HIT_WAIT;
        setThrowState(THROW_NONE);
      }
    }
    return hurt;
  }

  /** With a direct entity, the hit is where its motion crosses the box and must also be at
   *  barrel height; otherwise the source position only has to be behind the carrier. */
  public boolean hitsTheBarrel(DamageSource source) {
    Vec3 hit;
    boolean projectile;
    Entity direct = source.m_7640_();
    if (direct != null) {
      Vec3 center = direct.m_20182_();
      Vec3 next = center.m_82549_(direct.m_20184_());
      // The box is grown by half the projectile's width and clipped along its next-tick motion;
      // with no crossing the projectile's own centre is graded.
      hit = m_20191_().m_82400_(direct.m_20205_() / 2.0)
          .m_82371_(center, next).orElse(center);
      projectile = true;
    } else if (source.m_7270_() != null) {
      hit = source.m_7270_();
      projectile = false;
    } else {
      return false;   // no geometry to grade: never a burst
    }
    float rad = this.f_20883_ * 0.017453292F;
    // Projects the hit offset onto the carrier's back direction from body yaw; a positive value
    // lies behind the body.
    double behind = Mth.m_14031_(rad) * (hit.f_82479_ - this.m_20185_())
        - Mth.m_14089_(rad) * (hit.f_82481_ - this.m_20189_());
    double up = hit.f_82480_ - this.m_20186_();
    // A projectile must also hit between BARREL_LOW and BARREL_HIGH above the feet; a source with
    // only a position just has to be behind.
    return behind >= BARREL_BEHIND
        && (!projectile || (up >= BARREL_LOW && up <= BARREL_HIGH));
  }

  /** Break the barrel: its water turns nearby lava and douses fire and burning entities, or
   *  boils off in an ultra-warm dimension. */
  public void burst(ServerLevel level) {
    if (!hasBarrel()) {
      return;
    }
    // The burst day gates refit, which only happens on a later day than this one.
    burstDay = today(level);
    pendingThrow = null;
    pendingBrute = null;
    if (getThrowState() == THROW_WINDUP) {
      setThrowState(THROW_NONE);
    }
    // Water is zeroed before the barrel flag so updateHand and the synced count agree on an empty,
    // bare hand.
    setWater(0);
    setBarrel(false);
    setDipping(false);

    BlockPos feet = this.m_20183_();
    int r = SZConfig.WATER_BURST_RADIUS.get();
    boolean warm = WaterRules.ultraWarm(level);
    List<BlockPos> cells = new ArrayList<>();
    for (BlockPos pos : BlockPos.m_121940_(feet.m_7918_(-r, -2, -r), feet.m_7918_(r, 1, r))) {
      cells.add(pos.m_7949_());
    }
    // Cells are handled nearest first, so the water reaches the closest lava and fire first.
    cells.sort(java.util.Comparator.comparingDouble(p -> p.m_123331_(feet)));
    for (BlockPos pos : cells) {
      BlockState state = NestAccess.state(level, pos);
      if (state == null) {
        continue;
      }
      if (WaterRules.isLava(state)) {
        if (warm) {
          // In an ultra-warm dimension lava is never converted; only the hiss effect plays there.
          level.m_46796_(1501, pos, 0);
        } else if (WaterRules.convert(level, this, pos) == WaterRules.Result.DONE
            && state.m_60819_().m_76170_()) {
          // Only a converted source block starts a drain; flowing lava converted here leaves
          // nothing to skip.
          drainFrom(pos);
        }
      } else if (!warm && WaterRules.isFireInTheWay(state)) {
        WaterRules.douseFire(level, this, pos);
      }
    }
    // Put out burning entities close by.
    if (!warm) {
      for (LivingEntity burning : level.m_6443_(LivingEntity.class,
          new net.minecraft.world.phys.AABB(feet).m_82377_(2, 1, 2),
          e -> e.m_6084_() && e.m_6060_())) {
        burning.m_252836_();
      }
    }

    Vec3 barrel = barrelPoint();
    level.m_46796_(2001, BlockPos.m_274446_(barrel), Block.m_49956_(Blocks.f_50618_.m_49966_()));
    if (warm) {
      // The water boils away.
      level.m_8767_(ParticleTypes.f_123796_, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          20, 0.6, 0.4, 0.6, 0.05);
      level.m_6263_(null, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          SoundEvents.f_12031_, SoundSource.HOSTILE, 1.0F, 1.0F);
    } else {
      level.m_8767_(ParticleTypes.f_123769_, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          60, 0.6, 0.5, 0.6, 0.2);
      level.m_8767_(ParticleTypes.f_123804_, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          20, 0.5, 0.3, 0.5, 0.0);
      level.m_6263_(null, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          SoundEvents.f_11917_, SoundSource.HOSTILE, 1.0F, 1.0F);
      level.m_6263_(null, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          SoundEvents.f_11778_, SoundSource.HOSTILE, 0.8F, 1.0F);
    }
    level.m_6263_(null, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
        SoundEvents.f_12630_, SoundSource.HOSTILE, 1.0F, 0.8F);

    ZombieMind mind = ZombieMind.get(this);
    if (mind != null) {
      // Clearing the task stops any goal tied to the barrel work.
      mind.task = null;   // all work stops
    }
  }

  /** On death a whole barrel breaks visibly. */
  @Override
  public void m_6667_(DamageSource source) {
    // The break effect plays only on a real death with the barrel whole, not when the entity is
    // being removed.
    if (this.m_9236_() instanceof ServerLevel level && hasBarrel() && !m_213877_()) {
      Vec3 barrel = barrelPoint();
      level.m_46796_(2001, BlockPos.m_274446_(barrel),
          Block.m_49956_(Blocks.f_50618_.m_49966_()));
      level.m_6263_(null, barrel.f_82479_, barrel.f_82480_, barrel.f_82481_,
          SoundEvents.f_12630_, SoundSource.HOSTILE, 1.0F, 0.8F);
      // Sets only the synced flag, not setBarrel, so the speed modifier and hand are left as they
      // are on death.
      this.f_19804_.m_135381_(DATA_BARREL, false);
    }
    super.m_6667_(source);
  }

  /** Centre of the barrel on the back, in world space. */
  public Vec3 barrelPoint() {
    float rad = this.f_20883_ * 0.017453292F;
    return new Vec3(this.m_20185_() + Mth.m_14031_(rad) * 0.45,
        this.m_20186_() + 1.15,
        this.m_20189_() - Mth.m_14089_(rad) * 0.45);
  }

  // ------------------------------------------------------------------------
  //  World helpers the goals call.
  // ------------------------------------------------------------------------

  /** Where the carrier is drawn to: its blood-moon player, or a fresh interest; null when there
   *  is none or it is too far away. */
  @Nullable
  public Vec3 destination() {
    long now = this.m_9236_().m_46467_();
    boolean muster = RaidRules.raider(this);
    // A raider in a quiet raid is drawn nowhere.
    if (muster && RaidRules.quiet(this)) {
      return null;
    }
    Vec3 d = null;
    // A blood-moon player only draws a carrier that is not a raider, and only within OWNER_RANGE.
    if (!muster && this.getPersistentData().m_128471_("zenrovel_bloodmoon")
        && this.getPersistentData().m_128403_("zenrovel_bloodmoon_player")) {
      Player owner = this.m_9236_().m_46003_(this.getPersistentData().m_128342_(
          "zenrovel_bloodmoon_player"));
      if (owner != null && owner.m_6084_() && !owner.m_5833_()
          && owner.m_20280_(this) <= OWNER_RANGE * OWNER_RANGE) {
        d = owner.m_20182_();
      }
    }
    ZombieMind mind = ZombieMind.get(this);
    if (d == null && mind != null && mind.hasInterest(now)
        && now - mind.interestTime() <= FRESH_INTEREST
        && (mind.interest() != ZombieMind.Interest.NOISE || mind.interestFromPlayer())) {
      d = mind.interestPos();
    }
    // Both sources fall back to null beyond DESTINATION_RANGE blocks horizontally.
    if (d != null && Mth.m_144952_(d.f_82479_ - this.m_20185_())
        + Mth.m_144952_(d.f_82481_ - this.m_20189_()) <= DESTINATION_RANGE * DESTINATION_RANGE) {
      return d;
    }
    return null;
  }

  /** Whether the way to {@code d} is blocked: judged on the current path if it leads there,
   *  otherwise on a budgeted path check whose verdict is cached for WAY_CHECK ticks. */
  public boolean wayBlocked(Vec3 d) {
    long now = this.m_9236_().m_46467_();
    ZombieMind mind = ZombieMind.get(this);
    // A fresh call for help always counts as blocked.
    if (mind != null && mind.interest() == ZombieMind.Interest.HELP && mind.hasInterest(now)
        && now - mind.interestTime() <= HELP_FRESH) {
      return true;
    }
    Path path = this.m_21573_().m_26570_();
    // The current path is reused when its end lies within 3 blocks of d (squared distance under
    // 9).
    if (path != null && !path.m_77392_() && path.m_77406_() != null
        && Vec3.m_82539_(path.m_77406_()).m_82557_(d) < 9.0) {
      return blocked(path, d);
    }
    if (now >= wayCheckAt) {
      BlockPos target = BlockPos.m_274446_(d);
      // An unloaded target counts as open and is not rechecked for WAY_CHECK ticks.
      if (!this.m_9236_().m_46749_(target)) {
        wayCheckAt = now + WAY_CHECK;
        wayBlocked = false;
        return false;
      }
      int wait = wayTurn.ask(PathBudget.INVESTIGATE, this.m_9236_(), this.m_217043_());
      // Without a budget turn the earlier verdict stands until the wait is over.
      if (wait > 0) {
        wayCheckAt = now + wait;
        return wayBlocked;   // hold the last verdict; the question waits for its turn
      }
      wayCheckAt = now + WAY_CHECK;
      Path own = this.m_21573_().m_7864_(target, 1);
      wayBlocked = own == null || blocked(own, d);
    }
    return wayBlocked;
  }

  /** Walk into {@code cell}, dropping a path that leads elsewhere; false when the cell is not
   *  loaded or there is no full path. */
  public boolean walkInto(BlockPos cell, double speed) {
    if (!this.m_9236_().m_46749_(cell)) {
      return false;
    }
    Path current = this.m_21573_().m_26570_();
    // A path to another cell is stopped before the new one is requested.
    if (current != null && !cell.equals(current.m_77406_())) {
      this.m_21573_().m_26573_();
    }
    Path path = this.m_21573_().m_7864_(cell, 0);
    // Only a path that reaches the cell is followed; a partial one returns false.
    return path != null && path.m_77403_() && this.m_21573_().m_26536_(path, speed);
  }

  /** Can THIS zombie walk to {@code cell}? Null when unknown: the cell is not loaded, or the
   *  zombie is neither on the ground nor in water or lava. */
  @Nullable
  public Boolean reachable(BlockPos cell) {
    // Standing in the cell answers true before the loaded and footing checks.
    if (standsIn(cell)) {
      return true;
    }
    if (!this.m_9236_().m_46749_(cell)
        || !(this.m_20096_() || this.m_20069_() || this.m_20077_())) {
      return null;
    }
    // The smart navigation probe is preferred so the check does not replace the current path.
    Path path = this.m_21573_() instanceof SmartNavigation smart
        ? smart.probe(cell, 0) : this.m_21573_().m_7864_(cell, 0);
    return path != null && path.m_77403_();
  }

  public void setQuenching(boolean on) {
    this.quenching = on;
  }

  /** Busy with a quench, a throw, a dip, a ride, or a refill or douse task. */
  public boolean atWork() {
    ZombieMind mind = ZombieMind.get(this);
    // A pending throw or brute call counts as busy even before it starts moving.
    return quenching || pendingThrow != null || pendingBrute != null
        || getThrowState() != THROW_NONE || isDipping() || this.m_20159_()
        || (mind != null && (mind.task == ZombieMind.Activity.REFILL
            || mind.task == ZombieMind.Activity.DOUSE));
  }

  /** In the same block column as {@code cell} and within a block of its height. */
  public boolean standsIn(BlockPos cell) {
    return Mth.m_14107_(this.m_20185_()) == cell.m_123341_()
        && Mth.m_14107_(this.m_20189_()) == cell.m_123343_()
        && Math.abs(this.m_20186_() - cell.m_123342_()) < 1.0;
  }

  /** Makes the next wayBlocked() check again. */
  public void wayChanged() {
    wayCheckAt = 0L;
  }

  /** A path is blocked when it does not reach, is far longer than the straight line, or (when
   *  fire dousing is on) still runs through fire. */
  private boolean blocked(Path path, Vec3 d) {
    double flat = Math.sqrt(Mth.m_144952_(d.f_82479_ - this.m_20185_())
        + Mth.m_144952_(d.f_82481_ - this.m_20189_()));
    // A path longer than 3 times the flat distance plus 8 nodes counts as a detour, e.g. more than
    // 38 nodes for a target 10 blocks away.
    if (!path.m_77403_() || path.m_77398_() > 3.0 * flat + 8.0) {
      return true;
    }
    if (SZConfig.waterDousesFire()) {
      // Only nodes not yet walked are checked for fire.
      for (int i = path.m_77399_(); i < path.m_77398_(); i++) {
        Node node = path.m_77375_(i);
        if (node.f_77282_ == BlockPathTypes.DAMAGE_FIRE) {
          return true;
        }
      }
    }
    return false;
  }

  // ------------------------------------------------------------------------
  //  Lava memory: skipped positions and recently drained sources.
  // ------------------------------------------------------------------------

  /** Skip {@code pos} for the given ticks. */
  public void blacklist(BlockPos pos, int ticks) {
    remember(blacklist, pos, ticks, BLACKLIST_SIZE);
  }

  /** Skip a position whose conversion was refused. */
  public void refuse(BlockPos pos) {
    remember(refused, pos, REFUSED_TICKS, REFUSED_SIZE);
  }

  private void remember(Map<Long, Long> cells, BlockPos pos, int ticks, int size) {
    long now = this.m_9236_().m_46467_();
    // Expired entries go first, so eviction only removes a live entry when every slot is still
    // running.
    cells.values().removeIf(until -> until <= now);
    // The eviction only runs for a new key; re-noting a position already held never pushes another
    // out, so the map stays at most size entries.
    if (cells.size() >= size && !cells.containsKey(pos.m_121878_())) {
      // Full: forget the entry that expires first.
      cells.entrySet().stream().min(Map.Entry.comparingByValue())
          .ifPresent(e -> cells.remove(e.getKey()));
    }
    // Merge keeps the later expiry, so a shorter skip never cuts short a longer one already held
    // for the same position.
    cells.merge(pos.m_121878_(), now + ticks, Math::max);
  }

  /** Tick until which {@code pos} is skipped, whichever list lasts longer; 0 when it is not. */
  public long blacklistedUntil(BlockPos pos) {
    Long skipped = blacklist.get(pos.m_121878_());
    Long gated = refused.get(pos.m_121878_());
    // A position in both maps is skipped until the later of the two ticks; 0 stands for not
    // skipped.
    long until = Math.max(skipped == null ? 0L : skipped, gated == null ? 0L : gated);
    // A stored tick already reached counts as not skipped, so stale entries need no sweep here.
    return until <= this.m_9236_().m_46467_() ? 0L : until;
  }

  public boolean blacklisted(BlockPos pos) {
    return blacklistedUntil(pos) > 0L;
  }

  /** This zombie just drained the source at {@code source}; flowing lava around it is skipped
   *  for a while. */
  public void drainFrom(BlockPos source) {
    long now = this.m_9236_().m_46467_();
    // Expired entries are dropped before the size check, so the oldest live one is evicted only
    // when DRAIN_SPOTS live sources are held.
    draining.removeIf(d -> d[1] <= now);
    if (draining.size() >= DRAIN_SPOTS) {
      draining.remove(0);
    }
    draining.add(new long[] {source.m_121878_(), now + DRAIN_TICKS});
  }

  public boolean skips(BlockPos pos) {
    if (blacklisted(pos)) {
      return true;
    }
    long now = this.m_9236_().m_46467_();
    for (long[] d : draining) {
      if (d[1] <= now) {
        continue;
      }
      BlockPos s = BlockPos.m_122022_(d[0]);
      // Squared horizontal distance of up to 36 is a 6-block circle, matching DRAIN_RADIUS; height
      // is ignored.
      if (Mth.m_144944_(s.m_123341_() - pos.m_123341_())
          + Mth.m_144944_(s.m_123343_() - pos.m_123343_()) <= 36) {
        BlockState state = this.m_9236_() instanceof ServerLevel level
            ? NestAccess.state(level, pos) : null;
        // Only flowing lava near a drained source is skipped; a source block there is still worked
        // on.
        if (state != null && WaterRules.isLava(state) && !state.m_60819_().m_76170_()) {
          return true;
        }
      }
    }
    return false;
  }

  /** Note that this zombie just worked, at {@code lava} when given. */
  public void sawWork(@Nullable BlockPos lava) {
    lastWorkAt = this.m_9236_().m_46467_();
    if (lava != null) {
      lastLava = lava;
    }
  }

  public long lastWorkAt() {
    return lastWorkAt;
  }

  @Nullable
  public BlockPos lastLava() {
    return lastLava;
  }

  // ------------------------------------------------------------------------
  //  Nearby houses and water to refill from.
  // ------------------------------------------------------------------------

  /** Houses near {@code pos}, cached per chunk for ZONE_CACHE ticks. */
  public List<RaidPlanner.House> housesNear(ServerLevel level, BlockPos pos) {
    long chunk = net.minecraft.world.level.ChunkPos.m_45589_(
        pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    long now = level.m_46467_();
    // The house list is refreshed on entering another chunk or after ZONE_CACHE ticks.
    if (chunk != zoneChunk || now - zoneAt >= ZONE_CACHE) {
      zoneHouses = WaterRules.housesNear(level, pos);
      zoneChunk = chunk;
      zoneAt = now;
    }
    return zoneHouses;
  }

  /** Water to refill from. A known spot is reused for SPOT_TICKS while it is still water with
   *  a standable place; searches run at most every {@code every} ticks, and not again soon after
   *  an empty search close by. */
  @Nullable
  public LavaScan.WaterSpot waterSpot(ServerLevel level, int every) {
    long now = level.m_46467_();
    if (waterSpot != null) {
      BlockState water = NestAccess.state(level, waterSpot.water());
      // A cached spot is kept only while fresh, still water, and standable.
      if (now - waterSpotAt <= SPOT_TICKS && water != null && LavaScan.isWater(water)
          && LavaScan.standable(level, waterSpot.stand())) {
        return waterSpot;
      }
      waterSpot = null;
    }
    if (now < waterSearchAt) {
      return null;
    }
    // An empty search blocks new searches within EMPTY_SEARCH_MOVE blocks for EMPTY_SEARCH_TICKS.
    if (emptyAt != null && now < emptyUntil
        && emptyAt.m_123331_(this.m_20183_()) <= EMPTY_SEARCH_MOVE * EMPTY_SEARCH_MOVE) {
      return null;   // nothing was found near here a moment ago
    }
    // The next search time is set before scanning, so a failed scan still waits its interval.
    waterSearchAt = now + every;
    badSpots.values().removeIf(until -> until <= now);
    LavaScan.WaterSpot found = LavaScan.findWater(level, this.m_20183_(),
        SZConfig.waterRefillRadius(), 4, 4, this::nearBadSpot);
    if (found != null) {
      waterSpot = found;
      waterSpotAt = now;
      emptyAt = null;
    } else {
      emptyAt = this.m_20183_();
      emptyUntil = now + EMPTY_SEARCH_TICKS;
    }
    return waterSpot;
  }

  private boolean nearBadSpot(BlockPos water) {
    for (long key : badSpots.keySet()) {
      BlockPos bad = BlockPos.m_122022_(key);
      // A water cell within 2 blocks on every axis of a bad spot is rejected.
      if (Math.abs(bad.m_123341_() - water.m_123341_()) <= BAD_SPOT_NEAR
          && Math.abs(bad.m_123342_() - water.m_123342_()) <= BAD_SPOT_NEAR
          && Math.abs(bad.m_123343_() - water.m_123343_()) <= BAD_SPOT_NEAR) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public LavaScan.WaterSpot knownWaterSpot() {
    return waterSpot;
  }

  /** Avoid water near this spot for BAD_SPOT_TICKS. */
  public void badWaterSpot(LavaScan.WaterSpot spot) {
    badSpots.put(spot.water().m_121878_(), m_9236_().m_46467_() + BAD_SPOT_TICKS);
    if (spot.equals(waterSpot)) {
      waterSpot = null;
    }
  }

  // ------------------------------------------------------------------------
  //  High lava: bucket throws and brute throws.
  // ------------------------------------------------------------------------

  /** Extra reach for high lava; 0 when neither kind of throw is enabled. */
  public int highReach() {
    if (!SZConfig.waterThrowBucket() && !SZConfig.waterBruteThrow()) {
      return 0;
    }
    return SZConfig.waterHighReach();
  }

  /** Whether a throw is already pending or one could start now. */
  public boolean mayThrowNow(ServerLevel level) {
    if (pendingThrow != null || waitingForBrute()) {
      return true;
    }
    long now = level.m_46467_();
    if (SZConfig.waterThrowBucket() && getWater() >= THROW_COST && mayWindUp()) {
      return true;
    }
    return SZConfig.waterBruteThrow() && getWater() >= 1
        && now - lastThrownAt >= THROWN_COOLDOWN
        && freeBrute(level, now) != null;
  }

  /**
   * Offer the high lava at {@code s}. A free brute is asked to throw the carrier when water is
   * short of a bucket throw or the roll says so, or when no stand for a bucket throw is found;
   * otherwise a bucket throw is queued from a stand.
   * @return true when a throw is pending. When nothing can be done, {@code s} is skipped for
   *         SKIP_TICKS, except when only the wind-up cooldown is in the way.
   */
  public boolean offerHigh(ServerLevel level, BlockPos s) {
    long now = level.m_46467_();
    if (pendingThrow != null || waitingForBrute()) {
      return true;
    }
    if (!s.equals(lastHigh)) {
      lastHigh = s;
      // The brute chance is rolled once per new target, one in three unless a test value is set.
      highRoll = SZConfig.testBruteThrowChance != null
          ? SZConfig.testBruteThrowChance : this.f_19796_.m_188503_(3) == 0;
      bruteFailed = false;   // a fresh target is a fresh ask
    }
    int water = getWater();
    boolean bucket = SZConfig.waterThrowBucket();
    BlockPos stand = null;
    boolean looked = false;
    BruteZombie brute = SZConfig.waterBruteThrow() && !bruteFailed && water >= 1
        && now - lastThrownAt >= THROWN_COOLDOWN
        ? freeBrute(level, now) : null;
    if (brute != null) {
      // A brute is asked when water is below a bucket throw's cost, or the roll chose it.
      boolean go = water < THROW_COST || this.highRoll;
      if (!go) {
        // With bucket throws on but the wind-up cooling down, nothing is queued and the target is
        // not skipped.
        if (bucket && !mayWindUp()) {
          return false;
        }
        stand = bucket ? ThrowBucketGoal.findStand(level, this, s) : null;
        looked = true;
        // With no stand found for a bucket throw, the brute is asked instead.
        go = stand == null;
      }
      if (go) {
        brute.askCarrierThrow(this, now + BRUTE_WAIT);
        pendingBrute = brute.m_20148_();
        bruteTarget = s;
        bruteWaitUntil = now + BRUTE_WAIT;
        return true;
      }
    }
    // Without a brute, a bucket throw needs THROW_COST water and a stand.
    if (bucket && water >= THROW_COST) {
      if (!mayWindUp()) {
        return false;
      }
      if (!looked) {
        stand = ThrowBucketGoal.findStand(level, this, s);
      }
      if (stand != null) {
        pendingThrow = s;
        throwStand = stand;
        throwCancelled = false;
        return true;
      }
    }
    // A target with no way to throw is skipped for SKIP_TICKS.
    blacklist(s, SKIP_TICKS);
    return false;
  }

  @Nullable public BlockPos pendingThrow() { return pendingThrow; }
  @Nullable public BlockPos throwStand() { return throwStand; }
  public void clearThrow() { pendingThrow = null; throwStand = null; }
  public boolean throwCancelled() { return throwCancelled; }

  /** A wind-up is allowed when no hit blocks it and the throw cooldown has passed. */
  public boolean mayWindUp() {
    long now = this.m_9236_().m_46467_();
    return now >= throwBlockedUntil
        && now - lastThrowAt >= SZConfig.waterThrowCooldown();
  }

  /** Wind-up complete: spend the stock and put the projectile in the air. */
  public void throwBucket(ServerLevel level, BlockPos s, Vec3 from, Vec3 velocity) {
    ThrownBucket bucket = new ThrownBucket(level, this, s, from);
    bucket.m_20256_(velocity);
    level.m_7967_(bucket);
    // Water is spent only when the bucket is actually thrown, not at wind-up.
    useWater(THROW_COST);
    lastThrowAt = level.m_46467_();
    // The hand stays empty for HAND_BACK ticks so the thrown bucket is not seen still held.
    handBackAt = lastThrowAt + HAND_BACK;
    updateHand();
    this.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
    level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_12317_, SoundSource.HOSTILE, 1.0F, 0.8F);
  }

  // ------------------------------------------------------------------------
  //  Brute throws.
  // ------------------------------------------------------------------------

  /** Whether a brute call is still pending; gives up once its wait has run out. */
  public boolean waitingForBrute() {
    // An overdue brute call is dropped here and marked failed for this target.
    if (pendingBrute != null && m_9236_().m_46467_() >= bruteWaitUntil) {
      bruteGaveUp();
    }
    return pendingBrute != null;
  }

  @Nullable public UUID pendingBrute() { return pendingBrute; }
  @Nullable public BlockPos bruteTarget() { return bruteTarget; }

  public void bruteGaveUp() {
    pendingBrute = null;
    bruteFailed = true;   // no brute for this target again
  }

  /** The brute put the carrier down: skip {@code source} for a while and end any flight. */
  public void setDown(@Nullable BlockPos source) {
    pendingBrute = null;
    if (source != null) {
      blacklist(source, SET_DOWN_TICKS);
    }
    if (getThrowState() == THROW_FLYING) {
      setThrowState(THROW_NONE);
    }
  }

  public void launch(Vec3 velocity, @Nullable BlockPos target) {
    pendingBrute = null;
    flightTarget = target;
    flightSplashed = false;
    flightTicks = 0;
    lastThrownAt = m_9236_().m_46467_();
    setThrowState(THROW_FLYING);
    m_21573_().m_26573_();
    m_20256_(velocity);
    // Marks motion changed so the launch velocity reaches clients.
    this.f_19812_ = true;
    // Face along the flight.
    if (velocity.m_165925_() > 1.0e-6) {
      // Yaw from atan2 of z and x in degrees, less 90, so the body faces along the flight.
      float yaw = (float) (Mth.m_14136_(velocity.f_82481_, velocity.f_82479_) * 57.2957763671875)
          - 90.0F;
      this.m_146922_(yaw);
      this.m_5618_(yaw);
      this.m_5616_(yaw);
    }
  }

  /** While thrown: splash the target lava once on passing close to it, and land on the ground,
   *  in water or lava, or after a timeout. */
  private void fly(ServerLevel level) {
    if (getThrowState() != THROW_FLYING || this.m_20159_()) {
      return;
    }
    flightTicks++;
    // The target is splashed once, when the eyes get within FLIGHT_REACH of its centre.
    if (flightTarget != null && !flightSplashed
        && this.m_146892_().m_82557_(Vec3.m_82512_(flightTarget))
        <= FLIGHT_REACH * FLIGHT_REACH) {
      flightSplashed = true;
      BlockState state = NestAccess.state(level, flightTarget);
      if (state != null && WaterRules.isLava(state) && hasBarrel() && getWater() > 0) {
        this.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        Vec3 at = Vec3.m_82512_(flightTarget);
        level.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
            12, 0.3, 0.2, 0.3, 0.1);
        level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
            SoundEvents.f_11778_, SoundSource.HOSTILE, 1.0F, 1.0F);
        WaterRules.Result r = WaterRules.convert(level, this, flightTarget);
        if (r == WaterRules.Result.DONE) {
          useWater(1);
          // Converting a source block starts a drain so the flowing lava around it is skipped.
          if (state.m_60819_().m_76170_()) {
            drainFrom(flightTarget);
          }
        } else if (r.refused()) {
          refuse(flightTarget);
        }
      }
    }
    // Touchdown only counts after a few ticks.
    if ((flightTicks > 2 && (m_20096_() || m_20072_() || m_20077_()))
        || flightTicks > 200) {
      setThrowState(THROW_NONE);
      flightTarget = null;
      flightTicks = 0;
      pendingBrute = null;
    }
  }

  /** Nearest brute within BRUTE_RANGE that is free, not already asked, on the same side, and
   *  has no player close by. */
  @Nullable
  private BruteZombie freeBrute(ServerLevel level, long now) {
    BruteZombie best = null;
    double bestD = BRUTE_RANGE * BRUTE_RANGE;
    for (BruteZombie brute : level.m_45976_(BruteZombie.class,
        this.m_20191_().m_82377_(BRUTE_RANGE, 6.0, BRUTE_RANGE))) {
      double d = brute.m_20280_(this);
      // Only brutes that are free, not already asked, on the same side and with no player within 3
      // blocks qualify; the nearest wins.
      if (d <= bestD && brute.freeForCarrier(now) && !brute.askedByCarrier(now)
          && sameSide(this, brute)
          && level.m_5788_(brute.m_20185_(), brute.m_20186_(), brute.m_20189_(), 3.0,
              EntitySelector.f_20408_) == null) {
        best = brute;
        bestD = d;
      }
    }
    return best;
  }

  /** Same nest and raid; or both without a nest and either neither from a blood moon or both
   *  from the same player's blood moon. */
  public static boolean sameSide(Mob a, Mob b) {
    ZombieMind ma = ZombieMind.get(a), mb = ZombieMind.get(b);
    NestLink la = ma != null ? ma.home : null, lb = mb != null ? mb.home : null;
    // Two nestless mobs are on one side if neither is from a blood moon, or both are from the same
    // player's.
    if (la == null && lb == null) {
      boolean wa = a.getPersistentData().m_128403_("zenrovel_bloodmoon_player");
      boolean wb = b.getPersistentData().m_128403_("zenrovel_bloodmoon_player");
      if (!wa && !wb) {
        return true;
      }
      return wa && wb && a.getPersistentData().m_128342_("zenrovel_bloodmoon_player")
          .equals(b.getPersistentData().m_128342_("zenrovel_bloodmoon_player"));
    }
    // A mob with a nest and one without are never on the same side.
    return la != null && lb != null
        && la.nestId == lb.nestId && la.raid == lb.raid;
  }

  // ------------------------------------------------------------------------
  //  Geometry: may the cell be seen from here?
  // ------------------------------------------------------------------------

  /** Clips from the eyes to the cell's centre and to the centre nudged towards the eyes on
   *  each axis; seen when any clip misses or hits the cell itself. */
  public static boolean sees(Level level, Vec3 eyes, BlockPos cell) {
    // Chunks in between that are not loaded count as not seen.
    int ax = Math.min(Mth.m_14107_(eyes.f_82479_), cell.m_123341_()) >> 4;
    int bx = Math.max(Mth.m_14107_(eyes.f_82479_), cell.m_123341_()) >> 4;
    int az = Math.min(Mth.m_14107_(eyes.f_82481_), cell.m_123343_()) >> 4;
    int bz = Math.max(Mth.m_14107_(eyes.f_82481_), cell.m_123343_()) >> 4;
    for (int cx = ax; cx <= bx; cx++) {
      for (int cz = az; cz <= bz; cz++) {
        // Any unloaded chunk between the eyes and the cell counts as not seen, so the clip never
        // loads chunks.
        if (!(level instanceof ServerLevel server) || server.m_7726_().m_7131_(cx, cz) == null) {
          return false;
        }
      }
    }
    Vec3 c = Vec3.m_82512_(cell);
    List<Vec3> aims = new ArrayList<>(4);
    aims.add(c);
    if (Math.abs(eyes.f_82479_ - c.f_82479_) > 0.5) {
      // Each nudge is 0.49 toward the eyes, staying inside the cell so a hit on its near face
      // still counts.
      aims.add(c.m_82520_(Math.signum(eyes.f_82479_ - c.f_82479_) * 0.49, 0.0, 0.0));
    }
    if (Math.abs(eyes.f_82480_ - c.f_82480_) > 0.5) {
      aims.add(c.m_82520_(0.0, Math.signum(eyes.f_82480_ - c.f_82480_) * 0.49, 0.0));
    }
    if (Math.abs(eyes.f_82481_ - c.f_82481_) > 0.5) {
      aims.add(c.m_82520_(0.0, 0.0, Math.signum(eyes.f_82481_ - c.f_82481_) * 0.49));
    }
    for (Vec3 aim : aims) {
      BlockHitResult hit = level.m_45547_(new ClipContext(eyes, aim, ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, null));
      // A clip that misses, or hits the cell itself, means the cell is visible.
      if (hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(cell)) {
        return true;
      }
    }
    return false;
  }

  // ------------------------------------------------------------------------
  //  Persistence.
  // ------------------------------------------------------------------------

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128344_("Water", (byte) getWater());
    tag.m_128379_("Barrel", hasBarrel());
    tag.m_128356_("BurstDay", burstDay);
    // The save tick lets a reload tell how long the carrier was away; a whole barrel refills after
    // PAPER_REFILL ticks, e.g. saved at 5000 and loaded at 6200 or later comes back full.
    tag.m_128356_("SavedAt", m_9236_().m_46467_());
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // A missing flag means a whole barrel.
    boolean whole = !tag.m_128441_("Barrel") || tag.m_128471_("Barrel");
    burstDay = tag.m_128441_("BurstDay") ? tag.m_128454_("BurstDay") : -1L;
    setBarrel(whole);
    // With no stored count the carrier starts full, the same as a fresh spawn.
    int water = tag.m_128441_("Water") ? (int) tag.m_128445_("Water") : maxWater();
    // A whole barrel saved at least PAPER_REFILL ticks ago comes back full.
    if (whole && tag.m_128441_("SavedAt")
        && m_9236_().m_46467_() - tag.m_128454_("SavedAt") >= PAPER_REFILL) {
      water = maxWater();
    }
    setWater(whole ? water : 0);
  }

  /** Number of distinct positions currently skipped, refused ones included. */
  public int blacklistSize() {
    long now = m_9236_().m_46467_();
    // Positions in both lists are counted once.
    return (int) java.util.stream.Stream.concat(blacklist.entrySet().stream(),
            refused.entrySet().stream())
        .filter(e -> e.getValue() > now)
        .map(Map.Entry::getKey).distinct().count();
  }

  /** Forget all skipped positions and drained sources. */
  public void forgetSkips() {
    blacklist.clear();
    refused.clear();
    draining.clear();
  }

  /** Sources drained recently whose entries have not expired. */
  public List<BlockPos> drainingSources() {
    List<BlockPos> list = new ArrayList<>();
    long now = m_9236_().m_46467_();
    for (var it = draining.iterator(); it.hasNext();) {
      long[] d = it.next();
      if (d[1] > now) {
        list.add(BlockPos.m_122022_(d[0]));
      }
    }
    return list;
  }
}
