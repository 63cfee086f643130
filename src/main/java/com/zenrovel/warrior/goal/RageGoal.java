/*
 * Drives a rage mode for captain warriors as two cooperating goals that share the `State` reached
 * through `mind.warrior.rage`. The outer `RageGoal` has no flags, so it can run beside other
 * goals: it checks whether rage should continue, keeps a prey target, emits idle particles and
 * picks a special move by writing it into `State.move`. The inner `Act` holds the move, look and
 * jump flags and runs only while `State.move` is set, stepping that move one tick at a time
 * through `State.t`. `Act` clears the move through `finish`, which also sets `nextSpecial`, the
 * earliest point at which `choose` may start the next move.
 */
package com.zenrovel.warrior.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.ZombieMind.Activity;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.hunter.Fright;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.CaptainLeap;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.CaptainRage.Move;
import com.zenrovel.warrior.CaptainRage.State;
import com.zenrovel.warrior.LeapArc;
import com.zenrovel.warrior.LungeArc.Plan;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.WarriorState;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockPos.MutableBlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RageGoal extends Goal {
   /**
    * `GRAB_RANGE` is tighter than `MELEE`, so `choose` reaches a grab only inside combo range.
    */
   public static final double GRAB_RANGE = 2.0;
   /**
    * A grab is re-checked against this looser reach when the windup ends, so a prey that drifts
    * slightly still gets caught.
    */
   public static final double GRAB_REACH = 2.5;
   public static final double MELEE = 2.5;
   /**
    * Hit reach for the heavy strike and each combo swing, tested at the moment of the blow.
    */
   public static final double REACH = 3.0;
   /**
    * `LEAP_MIN` and `LEAP_MAX` bound the `d` band in which a leap is considered, unless the prey
    * counts as above.
    */
   public static final double LEAP_MIN = 5.0;
   public static final double LEAP_MAX = 12.0;
   /**
    * Minimum height difference for the above case in `choose`; the upper bound there is fixed at
    * 6.5.
    */
   public static final double ABOVE = 2.0;
   public static final double HEAVY_TIMES = 2.0;
   public static final double HEAVY_PUSH = 2.5;
   public static final double COMBO_PUSH = 1.5;
   public static final double LANDING_PUSH = 1.0;
   public static final double LANDING_RADIUS = 2.5;
   /**
    * Damage of each grab slam; two slams happen per grab.
    */
   public static final float SLAM = 4.0F;
   public static final float LANDING = 6.0F;
   /**
    * Highest extra height tried by `lift`, scanned downward in `LIFT_STEP` steps.
    */
   public static final double LIFT = 1.5;
   public static final double HOLD_OFF = 1.1;
   public static final double THROW = 0.65;
   public static final double THROW_UP = 0.45;
   public static final double LIFT_STEP = 0.25;
   public static final double MIN_LIFT = 0.5;
   /**
    * Pause added to `nextSpecial` after an attacking move; execute and roar add nothing.
    */
   public static final int GAP = 40;
   public static final int HEAVY_COOLDOWN = 120;
   public static final int GRAB_COOLDOWN = 300;
   public static final int COMBO_COOLDOWN = 160;
   public static final int LEAP_COOLDOWN = 200;
   /**
    * Tick of the heavy move at which the blow lands, counted from the move's start.
    */
   public static final int HEAVY_WINDUP = 16;
   public static final int GRAB_WINDUP = 10;
   /**
    * Ticks of crouching before a leap is launched or abandoned.
    */
   public static final int CROUCH = 10;
   /**
    * Ticks the execute move may spend closing in before it must act or give up.
    */
   public static final int APPROACH = 40;
   /**
    * Ticks after the execute hold begins at which `CaptainRage.rip` is called.
    */
   public static final int RIP = 20;
   /**
    * `COMBO_2` and `COMBO_3` are the second and third swing ticks; the first swing is at tick 0.
    */
   public static final int COMBO_2 = 6;
   public static final int COMBO_3 = 16;
   public static final double EXECUTE_REACH = 3.0;
   private final PathfinderMob mob;
   private final ZombieMind mind;
   /**
    * The single `Act` instance shares `mob`, `mind` and `State` with this goal through the outer
    * reference.
    */
   private final RageGoal.Act act = new RageGoal.Act();

   public RageGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
      // An empty flag set keeps this goal from competing for move, look or jump; only `Act` claims
      // them.
      this.m_7021_(EnumSet.noneOf(Flag.class));
   }

   /**
    * Exposes the move runner so it can be registered as its own goal; without it, selected moves
    * never run.
    */
   public Goal act() {
      return this.act;
   }

   public boolean m_183429_() {
      return true;
   }

   @Nullable
   private State state() {
      return this.mind.warrior != null ? this.mind.warrior.rage : null;
   }

   /**
    * A missing state fails at once. When the config flag is off or the mob is not a captain, rage
    * is stopped through `CaptainRage.stop`. Otherwise `CaptainRage.ends` is consulted on server
    * levels and any reason string calms the mob. The home check is throttled by `nextHome`: `look`
    * is true at most once every `HOME_EVERY`, and it is rescheduled before the call.
    */
   public boolean m_8036_() {
      State s = this.state();
      if (s == null) {
         return false;
      } else if (SZConfig.warriorCaptainRage() && WarriorKind.of(this.mob) == WarriorKind.CAPTAIN) {
         if (!this.mob.m_6084_()) {
            return false;
         } else {
            // Off a server level the end checks are skipped and the goal stays active.
            if (this.mob.m_9236_() instanceof ServerLevel level) {
               long now = level.m_46467_();
               boolean look = now >= s.nextHome;
               if (look) {
                  s.nextHome = now + CaptainRage.HOME_EVERY;
               }

               String why = CaptainRage.ends(level, this.mob, look);
               if (why != null) {
                  CaptainRage.calm(this.mob, why);
                  return false;
               }
            }

            return true;
         }
      } else {
         CaptainRage.stop(this.mob);
         return false;
      }
   }

   public boolean m_8045_() {
      // Continuing uses the same test as starting, so each tick re-runs the end checks and can
      // calm the mob mid-rage.
      return this.m_8036_();
   }

   /**
    * Per tick: resolve the stored prey, re-pick when it is gone, retarget the mob, emit sparks,
    * and choose a move when idle. Re-picking is throttled by `nextPick` to once per 20 ticks, and
    * a failed pick also clears `s.prey`.
    */
   public void m_8037_() {
      State s = this.state();
      if (s != null && this.mob.m_9236_() instanceof ServerLevel level) {
         long now = level.m_46467_();
         ServerPlayer prey = CaptainRage.prey(level, this.mob, s);
         if (prey == null && now >= s.nextPick) {
            s.nextPick = now + 20L;
            prey = CaptainRage.pickPrey(level, this.mob, WarriorState.of(this.mind));
            s.prey = prey != null ? prey.m_20148_() : null;
         }

         // Only calls the target setter when the target actually differs.
         if (prey != null && this.mob.m_5448_() != prey) {
            this.mob.m_6710_(prey);
         }

         if (now >= s.nextSpark) {
            // The next spark lands 30 to 79 ticks ahead (30 plus a random 0..49), spreading out
            // the idle particles.
            s.nextSpark = now + 30L + this.mob.m_217043_().m_188503_(50);
            level.m_8767_(
               ParticleTypes.f_123792_,
               this.mob.m_20185_(),
               this.mob.m_20186_() + this.mob.m_20206_() + 0.2,
               this.mob.m_20189_(),
               1,
               0.2,
               0.1,
               0.2,
               0.0
            );
            level.m_8767_(
               CaptainRage.RED,
               this.mob.m_20185_(),
               this.mob.m_20186_() + this.mob.m_20206_() * 0.6,
               this.mob.m_20189_(),
               2,
               0.25,
               0.3,
               0.25,
               0.0
            );
         }

         // A new move is chosen only when none is active, a prey exists, and the post-move gap in
         // `nextSpecial` has passed.
         if (s.move == null && prey != null && now >= s.nextSpecial) {
            this.choose(level, s, prey, now);
         }
      }
   }

   /**
    * The early guards refuse any move while the mob fails the ride-style check, is stunned, fails
    * `m_20072_`, is leaping, is frightened or is dashing. The branches are tried in priority
    * order: heavy, grab, combo, leap. When `d` is within `MELEE` and the prey passes `m_21254_`,
    * only heavy is considered, so a heavy on cooldown blocks the other moves that tick.
    */
   private void choose(ServerLevel level, State s, ServerPlayer prey, long now) {
      if (!this.mob.m_20159_() && !StunnedEffect.isStunned(this.mob) && !this.mob.m_20072_() && (this.mind.warrior == null || !this.mind.warrior.leaping)) {
         if (!Fright.is(this.mob) && (this.mind.warrior == null || !this.mind.warrior.dashing)) {
            double d = this.mob.m_20270_(prey);
            if (d <= MELEE && prey.m_21254_()) {
               if (now >= s.heavyReady) {
                  begin(s, Move.HEAVY);
               }
            } else if (d <= GRAB_RANGE && now >= s.grabReady && this.grabbable(prey)) {
               begin(s, Move.GRAB);
            } else if (d <= MELEE && now >= s.comboReady) {
               begin(s, Move.COMBO);
            } else {
               // A prey 3 higher and 10 away horizontally gives a squared distance of 100 ≤ 144,
               // so it counts as above. At 13 away the squared value is 169, so it does not.
               double rise = prey.m_20186_() - this.mob.m_20186_();
               double dx = prey.m_20185_() - this.mob.m_20185_();
               double dz = prey.m_20189_() - this.mob.m_20189_();
               boolean above = rise >= ABOVE && rise <= 6.5 && dx * dx + dz * dz <= 144.0;
               // A leap needs 40 ticks since the last dash, or no warrior data at all.
               boolean apart = this.mind.warrior == null || now >= this.mind.warrior.lastDash + 40L;
               // `nextLeapCheck` is advanced only when the cheap tests pass. The costlier sensing
               // and `LeapArc.plan` checks then run at most every 10 ticks.
               if (apart && now >= s.leapReady && now >= s.nextLeapCheck && this.mob.m_20096_() && (d >= LEAP_MIN && d <= LEAP_MAX || above)) {
                  s.nextLeapCheck = now + 10L;
                  if ((above || this.mob.m_21574_().m_148306_(prey)) && LeapArc.plan(level, this.mob, prey) != null) {
                     begin(s, Move.LEAP);
                  }
               }
            }
         }
      }
   }

   /**
    * Every move starts from a clean tick counter. `mark` is set to -1, meaning the key action
    * (hold start or launch) has not happened yet.
    */
   private static void begin(State s, Move move) {
      s.move = move;
      s.t = 0;
      s.mark = -1;
      s.blocked = false;
   }

   /**
    * Used both when choosing a grab and when confirming it at the end of the windup, so a prey
    * that changes state mid-windup is not grabbed.
    */
   private boolean grabbable(ServerPlayer p) {
      return CaptainRage.prey(this.mob, p) && !p.m_20159_() && !p.m_5803_() && !p.m_21255_() && !CaptainRage.held(p);
   }

   public String toString() {
      State s = this.state();
      return "RageGoal["
         + (s == null ? "calm" : s.move + " t " + s.t + ", pose " + s.pose + ", prey " + s.prey)
         + "]";
   }

   /**
    * Runs the selected move. It claims move, look and jump so ordinary movement goals cannot steer
    * the mob during an attack.
    */
   public final class Act extends Goal {
      Act() {
         this.m_7021_(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK, net.minecraft.world.entity.ai.goal.Goal.Flag.JUMP));
      }

      public boolean m_183429_() {
         return true;
      }

      public boolean m_8036_() {
         State s = RageGoal.this.state();
         // Fright cancels an active move: this test fails, the goal stops and the stop handler
         // finishes the move.
         return s != null && s.move != null && RageGoal.this.mob.m_6084_() && !Fright.is(RageGoal.this.mob);
      }

      public boolean m_8045_() {
         return this.m_8036_();
      }

      /**
       * Stops current pathing, applies `m_21561_(true)` and tags the mind's task as `RAGE` for the
       * duration of the move.
       */
      public void m_8056_() {
         RageGoal.this.mob.m_21573_().m_26573_();
         RageGoal.this.mob.m_21561_(true);
         RageGoal.this.mind.task = Activity.RAGE;
      }

      /**
       * On interruption a still-set move is finished as if it had completed, including the attack
       * gap. The task is cleared only if nothing else has replaced `RAGE`.
       */
      public void m_8041_() {
         State s = RageGoal.this.state();
         if (s != null && s.move != null) {
            this.finish(s, s.move != Move.EXECUTE && s.move != Move.ROAR);
         }

         if (RageGoal.this.mind.task == Activity.RAGE) {
            RageGoal.this.mind.task = null;
         }
      }

      public void m_8037_() {
         State s = RageGoal.this.state();
         if (s != null && s.move != null && RageGoal.this.mob.m_9236_() instanceof ServerLevel level) {
            long now = level.m_46467_();
            ServerPlayer prey = CaptainRage.prey(level, RageGoal.this.mob, s);
            Move move = s.move;
            // Each handler returns true when its move is over. A handler may also switch moves
            // itself, as execute does through `toRoar`.
            boolean done = switch (s.move) {
               case EXECUTE -> this.execute(level, s);
               case ROAR -> this.roar(level, s, prey);
               case HEAVY -> this.heavy(level, s, prey, now);
               case GRAB -> this.grab(level, s, prey, now);
               case COMBO -> this.combo(level, s, prey, now);
               case LEAP -> this.leap(level, s, prey, now);
            };
            // If the handler switched moves, `t` is not incremented and `finish` is not called.
            // The new move then starts at tick 0 and runs its first-tick setup, for example the
            // roar sound.
            if (s.move == move) {
               s.t++;
               if (done) {
                  this.finish(s, move != Move.EXECUTE && move != Move.ROAR);
               }
            }
         }
      }

      /**
       * `mark >= 0` on a leap means the launch happened, so only real leaps update `lastLeap`. An
       * abandoned crouch does not. With `attack` true, for example at level time 1000,
       * `nextSpecial` becomes 1040.
       */
      private void finish(State s, boolean attack) {
         if (s.move == Move.LEAP && s.mark >= 0 && RageGoal.this.mind.warrior != null) {
            RageGoal.this.mind.warrior.lastLeap = RageGoal.this.mob.m_9236_().m_46467_();
         }

         CaptainRage.release(RageGoal.this.mob, s);
         s.nextSpecial = RageGoal.this.mob.m_9236_().m_46467_() + (attack ? GAP : 0);
      }

      /**
       * Execute never returns true. It ends by handing over to roar, either when the victim
       * becomes invalid or the tick after `rip` clears `s.victim`.
       */
      private boolean execute(ServerLevel level, State s) {
         Mob v = s.victim;
         if (v != null && v.m_6084_() && !v.m_213877_() && v.m_9236_() == RageGoal.this.mob.m_9236_()) {
            if (s.mark < 0) {
               RageGoal.this.mob.m_21563_().m_24960_(v, 30.0F, 30.0F);
               // Approach phase: while `d` is above 1.8 and fewer than `APPROACH` ticks have
               // passed, repath on every tenth tick (0, 10, 20, 30).
               if (RageGoal.this.mob.m_20270_(v) > 1.8 && s.t < APPROACH) {
                  if (s.t % 10 == 0) {
                     RageGoal.this.mob.m_21573_().m_5624_(v, 1.2);
                  }

                  return false;
               }

               // After the approach window, a victim still beyond `EXECUTE_REACH` or failing the
               // sight check turns the move into a roar.
               if (RageGoal.this.mob.m_20270_(v) > EXECUTE_REACH || !RageGoal.this.mob.m_142582_(v)) {
                  this.toRoar(s);
                  return false;
               }

               RageGoal.this.mob.m_21573_().m_26573_();
               // Freezes the hold geometry once: the unit direction to the victim, its starting
               // spot and its starting height. The direction falls back to the look vector when
               // the two are nearly aligned, to avoid dividing by about zero.
               s.mark = s.t;
               double dx = v.m_20185_() - RageGoal.this.mob.m_20185_();
               double dz = v.m_20189_() - RageGoal.this.mob.m_20189_();
               double len = Math.sqrt(dx * dx + dz * dz);
               Vec3 look = RageGoal.this.mob.m_20154_();
               s.dirX = len > 0.001 ? dx / len : look.f_82479_;
               s.dirZ = len > 0.001 ? dz / len : look.f_82481_;
               s.holdX = v.m_20185_();
               s.holdZ = v.m_20189_();
               s.ground = v.m_20186_();
               CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_HOLD);
               CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12314_, 1.0F, 0.6F);
            }

            int u = s.t - s.mark;
            if (u < RIP) {
               // `k` moves the victim from its start toward 0.8 ahead of the mob over 6 ticks, and
               // `lift` raises it to 0.75 above the mob's height over 8 ticks. At u=3, k=0.5 and
               // lift=0.375. From u=8 on, both are 1.
               double k = Math.min(1.0, u / 6.0);
               double lift = Math.min(1.0, u / 8.0);
               double x = s.holdX + (RageGoal.this.mob.m_20185_() + s.dirX * 0.8 - s.holdX) * k;
               double z = s.holdZ + (RageGoal.this.mob.m_20189_() + s.dirZ * 0.8 - s.holdZ) * k;
               v.m_6034_(x, s.ground + (RageGoal.this.mob.m_20186_() + 0.75 - s.ground) * lift, z);
               v.m_20256_(Vec3.f_82478_);
               // Yaw from the stored direction: for a direction of (0, 1), atan2(0, 1) is 0, so
               // the yaw is 180.
               float yaw = (float)(Math.atan2(-s.dirX, s.dirZ) * (180.0 / Math.PI)) + 180.0F;
               v.m_146922_(yaw);
               v.m_5616_(yaw);
               v.f_20883_ = yaw;
               RageGoal.this.mob.m_21563_().m_24946_(v.m_20185_(), v.m_20188_(), v.m_20189_());
               if (u % 6 == 3) {
                  level.m_8767_(CaptainRage.RED, v.m_20185_(), v.m_20188_() - 0.3, v.m_20189_(), 2, 0.1, 0.1, 0.1, 0.0);
               }

               return false;
            } else {
               // The rip happens on exactly one tick. With `s.victim` cleared, the next tick's
               // validity test fails and the move becomes a roar.
               if (u == RIP) {
                  CaptainRage.rip(level, RageGoal.this.mob, v);
                  s.victim = null;
                  CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_NONE);
               }

               return false;
            }
         } else {
            this.toRoar(s);
            return false;
         }
      }

      /**
       * Releases any held victim before switching, then resets the counters so roar plays its
       * tick-0 effects.
       */
      private void toRoar(State s) {
         if (s.victim != null) {
            CaptainRage.release(RageGoal.this.mob, s);
         }

         s.victim = null;
         s.move = Move.ROAR;
         s.t = 0;
         s.mark = -1;
      }

      /**
       * Plays the roar sound and particles on its first tick, faces the prey while it lasts, and
       * ends after 12 ticks.
       */
      private boolean roar(ServerLevel level, State s, @Nullable ServerPlayer prey) {
         if (s.t == 0) {
            CaptainRage.sound(level, RageGoal.this.mob, ModSounds.CAPTAIN_RAGE.get(), 1.2F, 0.6F);
            level.m_8767_(
               ParticleTypes.f_123792_,
               RageGoal.this.mob.m_20185_(),
               RageGoal.this.mob.m_20186_() + RageGoal.this.mob.m_20206_(),
               RageGoal.this.mob.m_20189_(),
               5,
               0.4,
               0.2,
               0.4,
               0.0
            );
         }

         if (prey != null) {
            RageGoal.this.mob.m_21563_().m_24960_(prey, 30.0F, 30.0F);
         }

         return s.t >= 12;
      }

      private boolean heavy(ServerLevel level, State s, @Nullable ServerPlayer prey, long now) {
         if (s.t == 0) {
            // The cooldown is stamped at the start, so a missed blow still uses up the heavy.
            s.heavyReady = now + HEAVY_COOLDOWN;
            CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_RAISE);
            CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12598_, 1.2F, 0.5F);
         }

         if (prey != null) {
            RageGoal.this.mob.m_21563_().m_24960_(prey, 30.0F, 30.0F);
         }

         if (s.t == HEAVY_WINDUP) {
            CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_NONE);
            // The blow is decided only at `HEAVY_WINDUP`: a prey beyond `REACH` then gets the miss
            // sound, however close it was earlier. When the prey passes `m_21254_`,
            // `m_36384_(true)` is applied before the strike.
            if (prey != null && RageGoal.this.mob.m_20270_(prey) <= REACH) {
               if (prey.m_21254_()) {
                  prey.m_36384_(true);
               }

               CaptainRage.strike(RageGoal.this.mob, prey, HEAVY_TIMES, HEAVY_PUSH);
               CaptainRage.heavyBlows++;
               CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12316_, 1.0F, 0.6F);
               CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_11668_, 0.35F, 0.7F);
            } else {
               CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12317_, 0.8F, 0.6F);
            }
         }

         // 22 ticks in total: the 16-tick windup plus 6 ticks of recovery.
         return s.t >= 22;
      }

      /**
       * Sequence: 10 windup ticks, then at `GRAB_WINDUP` one of these outcomes. A whiff (out of
       * `GRAB_REACH`, not grabbable, or no hold spot) ends at t=16. A block ends at t=30. A
       * successful hold then runs a timeline counted from `mark`.
       */
      private boolean grab(ServerLevel level, State s, @Nullable ServerPlayer prey, long now) {
         if (s.t == 0) {
            s.grabReady = now + GRAB_COOLDOWN;
            CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_GRAB);
            CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12598_, 1.0F, 0.75F);
         }

         if (s.t < GRAB_WINDUP) {
            if (prey != null) {
               RageGoal.this.mob.m_21563_().m_24960_(prey, 30.0F, 30.0F);
            }

            return false;
         } else {
            if (s.t == GRAB_WINDUP) {
               if (prey == null || RageGoal.this.mob.m_20270_(prey) > GRAB_REACH || !RageGoal.this.grabbable(prey)) {
                  CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_NONE);
                  CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12317_, 0.7F, 0.8F);
                  return false;
               }

               // A prey whose flattened facing opposes the mob blocks the grab and staggers the
               // captain instead.
               if (this.shieldFaces(prey)) {
                  s.blocked = true;
                  CaptainRage.staggers++;
                  CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_STAGGER);
                  CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12346_, 1.0F, 0.8F);
                  return false;
               }

               if (!this.hold(level, s, prey)) {
                  CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_NONE);
                  CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12317_, 0.7F, 0.8F);
                  return false;
               }
            }

            if (s.blocked) {
               return s.t >= 30;
            } else {
               ServerPlayer p = s.held;
               if (p == null) {
                  return s.t >= 16;
               } else if (!p.m_213877_() && p.m_6084_() && p.m_9236_() == RageGoal.this.mob.m_9236_() && CaptainRage.holds(RageGoal.this.mob, p) && !p.m_7500_() && !p.m_5833_() && !p.m_20159_()) {
                  int u = s.t - s.mark;
                  double y;
                  // Height curve with lift 1.5: u=4 gives 0.75, u=8 gives 1.5, u=10 gives 0.75,
                  // u=12 gives 0 (first slam), u=16 gives 0.75, u=24 gives 0 (second slam). After
                  // that, u=27 gives min(1, 1.5) × 0.5 = 0.5.
                  if (u <= 8) {
                     y = s.lift * u / 8.0;
                  } else if (u <= 12) {
                     y = s.lift * (12 - u) / 4.0;
                     CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_SLAM);
                  } else if (u <= 20) {
                     y = s.lift * (u - 12) / 8.0;
                     CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_HOLD);
                  } else if (u <= 24) {
                     y = s.lift * (24 - u) / 4.0;
                     CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_SLAM);
                  } else {
                     y = Math.min(1.0, s.lift) * Math.min(1.0, (u - 24) / 6.0);
                     CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_HOLD);
                  }

                  CaptainRage.holdAt(p, s.holdX, s.ground + y, s.holdZ);
                  RageGoal.this.mob.m_21563_().m_24960_(p, 30.0F, 30.0F);
                  if (u == 12 || u == 24) {
                     this.slam(level, s, p);
                  }

                  // From u=30 on, `throwAway` runs each tick the hold still passes the checks
                  // above.
                  if (u >= 30) {
                     this.throwAway(level, s, p);
                  }

                  return false;
               } else {
                  return true;
               }
            }
         }
      }

      /**
       * Only a prey passing `m_21254_` can block. The test builds the unit vector from `m_82505_`
       * between the two positions, drops its vertical part, and reports a block when its dot
       * product with the prey's view vector is negative.
       */
      private boolean shieldFaces(ServerPlayer p) {
         if (!p.m_21254_()) {
            return false;
         } else {
            Vec3 to = RageGoal.this.mob.m_20182_().m_82505_(p.m_20182_()).m_82541_();
            return new Vec3(to.f_82479_, 0.0, to.f_82481_).m_82526_(p.m_20252_(1.0F)) < 0.0;
         }
      }

      /**
       * Compares two candidate spots: `HOLD_OFF` ahead of the mob along the stored direction, and
       * the prey's own spot. When both are unusable (-1) the grab fails. Ties go to the spot
       * ahead. With before=1.0 and own=1.5 the prey's spot wins with lift 1.5. With before=-1 and
       * own=0 the prey's spot wins with lift 0.
       */
      private boolean hold(ServerLevel level, State s, ServerPlayer p) {
         double dx = p.m_20185_() - RageGoal.this.mob.m_20185_();
         double dz = p.m_20189_() - RageGoal.this.mob.m_20189_();
         double len = Math.sqrt(dx * dx + dz * dz);
         Vec3 look = RageGoal.this.mob.m_20154_();
         s.dirX = len > 0.001 ? dx / len : look.f_82479_;
         s.dirZ = len > 0.001 ? dz / len : look.f_82481_;
         s.ground = p.m_20186_();
         double hx = RageGoal.this.mob.m_20185_() + s.dirX * HOLD_OFF;
         double hz = RageGoal.this.mob.m_20189_() + s.dirZ * HOLD_OFF;
         double before = this.lift(level, p, hx, hz);
         double own = this.lift(level, p, p.m_20185_(), p.m_20189_());
         if (before < 0.0 && own < 0.0) {
            return false;
         } else {
            boolean there = before >= own;
            s.holdX = there ? hx : p.m_20185_();
            s.holdZ = there ? hz : p.m_20189_();
            s.lift = there ? before : own;
            s.held = p;
            // `mark` records the hold tick; the grab timeline's `u` counts from here.
            s.mark = s.t;
            CaptainRage.heldBy(p, RageGoal.this.mob);
            CaptainRage.grabs++;
            p.m_5810_();
            CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_HOLD);
            CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12314_, 1.0F, 0.6F);
            return true;
         }
      }

      /**
       * Returns -1 when the spot is unusable, otherwise the highest clear lift. The box is first
       * moved to (x, z) and tested 0.05 up; failing that gives -1. Then heights 1.5, 1.25, 1.0,
       * 0.75 and 0.5 are tried top-down, and the first clear one is taken. When none is clear the
       * result is 0. The 0.499999 bound keeps 0.5 in the loop despite floating-point error.
       */
      private double lift(ServerLevel level, ServerPlayer p, double x, double z) {
         AABB box = p.m_20191_().m_82386_(x - p.m_20185_(), 0.0, z - p.m_20189_());
         if (!level.m_45756_(p, box.m_82386_(0.0, 0.05, 0.0))) {
            return -1.0;
         } else {
            double lift = 0.0;

            for (double y = LIFT; y >= 0.499999; y -= LIFT_STEP) {
               if (level.m_45756_(p, box.m_82386_(0.0, y, 0.0))) {
                  lift = y;
                  break;
               }
            }

            // Scans the block column at (x, z) from just above the feet to the top of the lifted
            // body. A cell that fails the fluid-state check or carries the block tag rejects the
            // spot.
            MutableBlockPos cell = new MutableBlockPos();
            int bottom = Mth.m_14107_(p.m_20186_() + 0.05);
            int top = Mth.m_14107_(p.m_20186_() + lift + p.m_20206_());

            for (int y = bottom; y <= top; y++) {
               BlockState state = level.m_8055_(cell.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z)));
               if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13076_)) {
                  return -1.0;
               }
            }

            return lift;
         }
      }

      private void slam(ServerLevel level, State s, ServerPlayer p) {
         p.m_5810_();
         // Sets the prey's `f_19802_` to 0 before the damage call, so the second slam at u=24 is
         // applied the same way as the first.
         p.f_19802_ = 0;
         p.m_6469_(RageGoal.this.mob.m_269291_().m_269333_(RageGoal.this.mob), SLAM);
         CaptainRage.slams++;
         // Dust uses the block half a unit below the hold height, skipped when `m_60795_` is true
         // for that state.
         BlockState under = level.m_8055_(BlockPos.m_274561_(p.m_20185_(), s.ground - 0.5, p.m_20189_()));
         if (!under.m_60795_()) {
            level.m_8767_(
               new BlockParticleOption(ParticleTypes.f_123794_, under),
               p.m_20185_(),
               s.ground + 0.1,
               p.m_20189_(),
               20,
               0.4,
               0.05,
               0.4,
               0.1
            );
         }

         CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_11908_, 1.0F, 0.7F);
      }

      /**
       * Tries a sideways throw first, along (-dirZ, dirX), which is perpendicular to the hold
       * direction; for dirX=1, dirZ=0 that is (0, 1). A random side is tested, then the opposite
       * one. A side passes when the prey's box shifted 2 that way and 0.6 up passes the box test.
       * If neither side passes, the throw keeps the hold direction.
       */
      private void throwAway(ServerLevel level, State s, ServerPlayer p) {
         double sx = -s.dirZ;
         double sz = s.dirX;
         int side = RageGoal.this.mob.m_217043_().m_188499_() ? 1 : -1;
         double ax = s.dirX;
         double az = s.dirZ;

         for (int k = 0; k < 2; k++) {
            if (level.m_45756_(p, p.m_20191_().m_82386_(sx * side * 2.0, 0.6, sz * side * 2.0))) {
               ax = sx * side;
               az = sz * side;
               break;
            }

            side = -side;
         }

         CaptainRage.letGoOf(RageGoal.this.mob, p, s);
         p.m_20334_(ax * THROW, THROW_UP, az * THROW);
         // Sets `f_19864_` after the velocity change, as `land` does after its knockback.
         p.f_19864_ = true;
         CaptainRage.throwsDone++;
         CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_NONE);
         CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12317_, 1.0F, 0.6F);
      }

      /**
       * Three swings at ticks 0, `COMBO_2` and `COMBO_3`, with multipliers 1.0, 0.75 and 1.5. Only
       * the last one pushes. Each swing is skipped if the prey is beyond `REACH` on that tick. The
       * mob keeps closing in while `d` is over 1.6, and the move ends at t=22.
       */
      private boolean combo(ServerLevel level, State s, @Nullable ServerPlayer prey, long now) {
         if (s.t == 0) {
            s.comboReady = now + COMBO_COOLDOWN;
            CaptainRage.combos++;
         }

         if (prey != null) {
            RageGoal.this.mob.m_21563_().m_24960_(prey, 30.0F, 30.0F);
            if (RageGoal.this.mob.m_20270_(prey) > 1.6) {
               RageGoal.this.mob.m_21566_().m_6849_(prey.m_20185_(), prey.m_20186_(), prey.m_20189_(), 1.0);
            }

            if ((s.t == 0 || s.t == COMBO_2 || s.t == COMBO_3) && RageGoal.this.mob.m_20270_(prey) <= REACH) {
               boolean last = s.t == COMBO_3;
               prey.f_19802_ = 0;
               CaptainRage.strike(RageGoal.this.mob, prey, s.t == 0 ? 1.0 : (last ? 1.5 : 0.75), last ? COMBO_PUSH : 0.0);
               CaptainRage.comboHits++;
               CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12317_, 0.8F, last ? 0.7F : 1.2F);
            }
         }

         return s.t >= 22;
      }

      /**
       * Crouches for `CROUCH` ticks, then plans again from the current position. A failed plan
       * sets a short 40-tick retry and ends with `mark` still -1. A successful plan launches with
       * the planned velocity, and the leap cooldown depends on the leap config flag.
       */
      private boolean leap(ServerLevel level, State s, @Nullable ServerPlayer prey, long now) {
         if (s.t == 0) {
            CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_CROUCH);
            CaptainRage.sound(level, RageGoal.this.mob, ModSounds.CAPTAIN_GROWL.get(), 1.0F, 0.6F);
         }

         if (s.t < CROUCH) {
            if (prey != null) {
               RageGoal.this.mob.m_21563_().m_24960_(prey, 30.0F, 30.0F);
            }

            return false;
         } else if (s.t == CROUCH) {
            CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_NONE);
            Plan plan = prey != null && RageGoal.this.mob.m_20096_() ? LeapArc.plan(level, RageGoal.this.mob, prey) : null;
            if (plan == null) {
               s.leapReady = now + 40L;
               return true;
            } else {
               s.leap = plan;
               s.mark = s.t;
               boolean often = SZConfig.warriorCaptainLeap();
               s.leapReady = now + (often ? CaptainLeap.RAGE_COOLDOWN : LEAP_COOLDOWN);
               CaptainRage.leaps++;
               RageGoal.this.mob.m_21573_().m_26573_();
               RageGoal.this.mob.m_20334_(plan.vx(), plan.vy(), plan.vz());
               RageGoal.this.mob.m_6853_(false);
               RageGoal.this.mob.f_19812_ = true;
               if (often) {
                  CaptainRage.pose(RageGoal.this.mob, s, CaptainRage.POSE_ARC);
               }

               CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_12317_, 1.0F, 0.5F);
               return false;
            }
         } else {
            // Calls `m_183634_` on every airborne tick.
            RageGoal.this.mob.m_183634_();
            if (prey != null) {
               RageGoal.this.mob.m_21563_().m_24960_(prey, 30.0F, 30.0F);
            }

            int u = s.t - s.mark;
            Plan plan = s.leap;
            // The first 2 ticks after launch are never read as landing, so the launch tick cannot
            // end the leap. After that the leap lands on the ground check or `m_20072_`. A flight
            // longer than the plan's ticks plus 15, or a missing plan, also forces a landing.
            if (u < 2 || !RageGoal.this.mob.m_20096_() && !RageGoal.this.mob.m_20072_()) {
               if (plan != null && u <= plan.ticks() + 15) {
                  return false;
               } else {
                  this.land(level);
                  return true;
               }
            } else {
               this.land(level);
               return true;
            }
         }
      }

      /**
       * Rebuilds `lastLandingHurt` from scratch on each landing. Only players whose damage call
       * returned true are recorded, knocked back and flagged.
       */
      private void land(ServerLevel level) {
         CaptainRage.landings++;
         CaptainRage.lastLandingHurt.clear();

         for (ServerPlayer p : level.m_6907_()) {
            // Players passing either exclusion check or farther than `LANDING_RADIUS` are skipped;
            // the radius test is phrased as not-greater, so exactly 2.5 still counts.
            if (!p.m_5833_()
               && !p.m_7500_()
               && !(p.m_20270_(RageGoal.this.mob) > LANDING_RADIUS)
               && p.m_6469_(RageGoal.this.mob.m_269291_().m_269333_(RageGoal.this.mob), LANDING)) {
               CaptainRage.lastLandingHurt.add(p.m_20148_());
               p.m_147240_(LANDING_PUSH, RageGoal.this.mob.m_20185_() - p.m_20185_(), RageGoal.this.mob.m_20189_() - p.m_20189_());
               p.f_19864_ = true;
            }
         }

         BlockState under = level.m_8055_(BlockPos.m_274561_(RageGoal.this.mob.m_20185_(), RageGoal.this.mob.m_20186_() - 0.5, RageGoal.this.mob.m_20189_()));
         if (!under.m_60795_()) {
            level.m_8767_(
               new BlockParticleOption(ParticleTypes.f_123794_, under),
               RageGoal.this.mob.m_20185_(),
               RageGoal.this.mob.m_20186_() + 0.1,
               RageGoal.this.mob.m_20189_(),
               30,
               1.0,
               0.1,
               1.0,
               0.15
            );
         }

         // The ring effect is added only when the leap config flag is on, matching the shorter
         // cooldown and arc pose set at launch.
         if (SZConfig.warriorCaptainLeap()) {
            CaptainLeap.ring(level, RageGoal.this.mob);
         }

         CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_11668_, 0.6F, 0.5F);
         CaptainRage.sound(level, RageGoal.this.mob, SoundEvents.f_11908_, 1.0F, 0.6F);
      }
   }
}
