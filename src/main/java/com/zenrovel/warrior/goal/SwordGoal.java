package com.zenrovel.warrior.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestLink;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.LungeArc;
import com.zenrovel.warrior.WarriorKind;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The swordsman's targeted lunge.
 *
 * <p>One flight: launch, glide until in reach or until the flight time runs
 * out (a miss just lands, no swing), one strike, done. Records itself in
 * {@link ZombieMind#task} while it runs.
 *
 * <p>The strike is a plain vanilla swing boosted for that one hit.
 */
public class SwordGoal extends Goal {
  /** Minimum distance in blocks. */
  public static final double MIN = 4.0;
  /** Maximum distance in blocks. */
  public static final double MAX = 8.0;
  /** Horizontal launch speed, blocks per tick. */
  public static final double LEAP = 0.9;
  /** Vertical launch speed: a hop, not a trajectory. */
  public static final double UP = 0.35;
  /** Distance in blocks at which the flat hop reaches the full {@link #LEAP} speed. */
  public static final double CARRY = 5.5;
  /** Reach in blocks at which the strike lands. */
  public static final double TOUCH = 1.5;
  /** The lunge strike's extra attack damage, on top of the zombie's own. */
  public static final double BONUS = 2.0;
  /** Ticks between lunges. */
  public static final int COOLDOWN = 120;
  /** Ticks between lunges for a berserk. */
  public static final int BERSERK_COOLDOWN = 60;
  /** Flight budget in ticks. */
  public static final int FLIGHT = 15;
  /** Ticks between checks. Picks up a target change within half a second. */
  public static final int CHECK = 10;

  /**
   * Fixed id so the bonus can be removed by id before and after each strike; a leftover from an
   * earlier strike is cleared, not stacked.
   */
  private static final UUID BONUS_ID = UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8811");
  /** Start value for the last lunge, so the first one is never on cooldown. */
  private static final long LONG_AGO = Long.MIN_VALUE / 4;

  /** Lunges launched so far, across all swordsmen. */
  public static int lunges = 0;

  private final PathfinderMob mob;
  private final ZombieMind mind;

  /**
   * Game time of the last launch; the cooldown in canUse counts from it.
   */
  private long lastLunge = LONG_AGO;
  /**
   * Game time before which canUse skips the sight and path checks; set only after the cheap checks
   * pass.
   */
  private long nextCheck;
  private int ticks;
  /**
   * Flight budget of the current lunge; start raises it for a planned arc, and canContinueToUse
   * ends the goal once ticks reaches it.
   */
  private int flight = FLIGHT;
  /**
   * The planned arc for the next launch, made in canUse and used by start;
   * null for a flat hop. A planned arc may fly longer than {@link #FLIGHT}.
   */
  @Nullable private LungeArc.Plan arc;
  /**
   * Set on the first strike of a flight so that one lunge hits at most once.
   */
  private boolean landed;

  public SwordGoal(PathfinderMob mob, ZombieMind mind) {
    this.mob = mob;
    this.mind = mind;
    // Holds movement and jumping while the lunge runs.
    m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
  }

  @Override
  public boolean m_183429_() {
    return true;
  }

  @Override
  public boolean m_8036_() {
    long now = mob.m_9236_().m_46467_();
    // The cooldown is shorter for a berserk, 60 ticks instead of 120.
    if (now - lastLunge < (Berserk.is(mob) ? BERSERK_COOLDOWN : COOLDOWN)) return false;
    boolean over = SZConfig.warriorLungeOver();
    // Only a grounded swordsman launches.
    if (!mob.m_20096_()) return false;
    if (mob.m_20159_() || mob.m_20072_()) return false;
    if (mind.siegeActivity != null) return false;
    // A stunned swordsman does not lunge.
    if (StunnedEffect.isStunned(mob)) return false;
    if (WarriorKind.of(mob) != WarriorKind.SWORDSMAN) return false;
    LivingEntity target = liveTarget();
    if (target == null) return false;
    // A zombie that is still scattering away from something does not lunge until scatterUntil
    // passes.
    if (mind.scatterFrom != null && now < mind.scatterUntil) return false;
    if (!homeLetsFight(target)) return false;
    double dist2 = mob.m_20280_(target);
    // Level only without the over-lunge; with it, one level up or up to three down.
    int up = levelOf(target) - levelOf(mob);
    int maxUp = over ? 1 : 0;
    // Compares squared distances to avoid a square root: between 16 and 64, that is 4 to 8 blocks.
    if (dist2 < MIN * MIN || dist2 > MAX * MAX
        || up > maxUp || up < (over ? -3 : 0)) return false;
    // The throttle sits after the cheap checks, so a failing cheap check does not use up the next
    // check slot.
    if (now < nextCheck) return false;
    nextCheck = now + CHECK;
    if (!mob.m_21574_().m_148306_(target) || !(mob.m_9236_() instanceof ServerLevel sl)) return false;
    // Level ground with a clear run takes the flat hop; anything else needs a planned arc.
    arc = null;
    if (up == 0 && clearRun(sl, target)) {
      return true;
    }
    if (!over) return false;
    arc = LungeArc.plan(sl, mob, target);
    return arc != null;
  }

  @Override
  public boolean m_8045_() {
    return ticks < flight && liveTarget() != null && !mob.m_20159_();
  }

  @Override
  public void m_8056_() {
    LivingEntity target = liveTarget();
    if (target == null) return;
    // The cooldown starts at launch, so a miss costs the same wait as a hit.
    lastLunge = mob.m_9236_().m_46467_();
    lunges++;
    ticks = 0;
    landed = false;
    // Stops the current path so navigation does not steer against the launch velocity.
    mob.m_21573_().m_26573_();
    LungeArc.Plan plan = arc;
    arc = null;
    if (plan != null) {
      // A planned arc gets its own flight time plus 5 ticks of slack, but never less than FLIGHT.
      flight = Math.max(FLIGHT, plan.ticks() + 5);
      mob.m_20334_(plan.vx(), plan.vy(), plan.vz());
    } else {
      flight = FLIGHT;
      double dx = target.m_20185_() - mob.m_20185_();
      double dz = target.m_20189_() - mob.m_20189_();
      // dist is at least MIN here, since canUse required 4 to 8 blocks, so the division below is
      // safe.
      double dist = Math.sqrt(dx * dx + dz * dz);
      // Launch speed grows with the distance, reaching LEAP at CARRY blocks.
      double carry = LEAP * Math.min(1.0, Math.max(0.0, dist - 0.5) / CARRY);
      mob.m_20334_(dx / dist * carry, UP, dz / dist * carry);
    }
    mob.m_6853_(false);
    // Marks the velocity as changed so that the server sends the new motion to clients.
    mob.f_19812_ = true;
    // Hold the look on the target for the whole flight; the tick re-aims it each tick.
    mob.m_21561_(true);
    mob.m_21563_().m_24960_(target, 30f, 30f);
    mind.task = ZombieMind.Activity.LUNGE;
    if (!mob.m_20067_()) {
      mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
          SoundEvents.f_12317_, mob.m_5720_(), 0.6f, 0.7f);
    }
  }

  @Override
  public void m_8037_() {
    ticks++;
    LivingEntity target = liveTarget();
    if (target == null) return;
    // Keep the head steering at the moving target for the whole arc.
    mob.m_21563_().m_24960_(target, 30f, 30f);
    // Strike once, when within reach.
    if (!landed && mob.m_20280_(target) <= TOUCH * TOUCH) {
      landed = true;
      strike(target);
    }
  }

  @Override
  public void m_8041_() {
    // Clears the task only if it is still this lunge, leaving in place anything another goal has
    // set meanwhile.
    if (mind.task == ZombieMind.Activity.LUNGE) {
      mind.task = null;
    }
    ticks = 0;
  }

  /**
   * The lunge strike is a normal melee swing: the vanilla attack, boosted by
   * a modifier with a fixed UUID that is added and removed around this single
   * call - bounded to one hit, never accumulating even if the call throws.
   */
  private void strike(LivingEntity target) {
    AttributeInstance damage = mob.m_21051_(Attributes.f_22281_);
    if (damage != null) {
      // Removes any leftover first, because adding a modifier whose id is already present would
      // fail.
      damage.m_22120_(BONUS_ID);
      damage.m_22118_(new AttributeModifier(BONUS_ID, "Lunge",
          BONUS, AttributeModifier.Operation.ADDITION));
    }
    mob.m_6674_(InteractionHand.MAIN_HAND);
    try {
      mob.m_7327_(target);
    } finally {
      if (damage != null) {
        damage.m_22120_(BONUS_ID);
      }
    }
  }

  /** The target, if alive and not a creative or spectating player. */
  @Nullable
  private LivingEntity liveTarget() {
    LivingEntity target = mob.m_5448_();
    if (target == null || !target.m_6084_()) return null;
    if (target instanceof Player player
        && (player.m_7500_() || player.m_5833_())) return null;
    return target;
  }

  /** While heading home, the zombie only lunges at a target within {@link #MAX} blocks. */
  private boolean homeLetsFight(LivingEntity target) {
    NestLink home = mind.home;
    if (home == null
        || home.phase != NestLink.Phase.RETURNING
            && home.phase != NestLink.Phase.JOINING
            && home.phase != NestLink.Phase.BEDTIME) {
      return true;
    }
    // Outside these three phases any target is allowed; inside them it must be within 8 blocks.
    return mob.m_20280_(target) <= MAX * MAX;
  }

  /**
   * The flat run: every cell on the straight line to the target has open feet
   * and head room over a solid, dry floor.
   */
  private boolean clearRun(ServerLevel level, LivingEntity target) {
    double dx = target.m_20185_() - mob.m_20185_();
    double dz = target.m_20189_() - mob.m_20189_();
    double dist = Math.sqrt(dx * dx + dz * dz);
    // Two samples per block so that no cell on the line is skipped; repeated cells are skipped by
    // the last check.
    int steps = (int) Math.ceil(dist * 2.0);
    int y = levelOf(mob);
    BlockPos last = null;
    for (int i = 1; i <= steps; i++) {
      double t = i / (double) steps;
      BlockPos feet =
          BlockPos.m_274561_(mob.m_20185_() + dx * t, y, mob.m_20189_() + dz * t);
      if (feet.equals(last)) continue;
      last = feet;
      if (!free(level, feet) || !free(level, feet.m_7494_())) return false;
      BlockPos floor = feet.m_7495_();
      BlockState under = NestAccess.state(level, floor);
      // An unloaded floor cell counts as blocked.
      if (under == null) return false;
      if (under.m_60812_(level, floor).m_83281_()
          || !under.m_60819_().m_76178_()) return false;
    }
    return true;
  }

  private static int levelOf(LivingEntity entity) {
    // The 0.55 offset rounds a position standing on a slab or a path up to the next whole level.
    return Mth.m_14107_(entity.m_20186_() + 0.55);
  }

  /** Open: a loaded cell with no collision and no fluid. */
  private static boolean free(ServerLevel level, BlockPos pos) {
    BlockState state = NestAccess.state(level, pos);
    return state != null && state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
  }

  @Override
  public String toString() {
    return "SwordGoal[last " + lastLunge + ", ticks " + ticks + "/" + flight + (landed ? ", landed" : "") + "]";
  }
}
