package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.warrior.Berserk;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Always-running goal without flags: remembers where the target was seen and how it moved,
 * calls the horde on a seen player, leaves a last-seen interest when the target is lost,
 * ticks berserk for warriors and refreshes debug labels.
 */
public class SensesGoal extends Goal {

   private final PathfinderMob mob;
   private final ZombieMind mind;
   @Nullable private LivingEntity lastTarget;
   private int labelTimer;

   public SensesGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
   }

   @Override
   public boolean m_8036_() {
      return true;
   }

   @Override
   public boolean m_8045_() {
      return true;
   }

   @Override
   public boolean m_6767_() {
      // Returning false means higher-priority goals never interrupt this one.
      return false;
   }

   @Override
   public void m_8037_() {
      long time = this.mob.m_9236_().m_46467_();
      LivingEntity target = this.mob.m_5448_();
      if (target != null && target.m_6084_()) {
         // Memory is refreshed only on direct sight; a target that is held but out of view leaves
         // the last sighting in place.
         if (this.mob.m_21574_().m_148306_(target)) {
            remember(target, time);
            //Only a seen player triggers a horde call, at most once per cooldown
            if (target instanceof Player && SZConfig.HORDE.get() && time - this.mind.lastCallTime >= SZConfig.HORDE_COOLDOWN.get() * 20L
                  && (!(this.mob instanceof SpecialZombie sz) || sz.callsHorde()) //Special zombies call only if their kind does
                  && !RaidRules.quiet(this.mob)) {
               this.mind.lastCallTime = time;
               HordeCall.call(this.mob, target);
            }
         }
         //A live target replaces any interest
         this.mind.clearInterest();
         this.lastTarget = target;
      } else if (this.lastTarget != null) {
         // Runs once per loss because lastTarget is cleared right after.
         onTargetLost(this.lastTarget, time);
         this.lastTarget = null;
      }
      if (this.mind.warrior != null) {
         Berserk.tick(this.mob, this.mind.warrior, time);
      }
      // Labels refresh every fifth tick.
      if ((DebugLabels.enabled || this.mind.debugNamed) && ++this.labelTimer % 5 == 0) {
         DebugLabels.update(this.mob, this.mind);
      }
   }

   /** Sight memory: position plus a smoothed per-tick motion sample. */
   private void remember(LivingEntity target, long time) {
      Vec3 pos = target.m_20182_();
      long gap = time - this.mind.lastSeenTime;
      // Motion is sampled only when the previous sighting was 1 to 10 ticks ago; otherwise it
      // resets to zero.
      if (this.mind.lastSeenPos != null && gap > 0 && gap <= 10) {
         Vec3 sample = pos.m_82546_(this.mind.lastSeenPos).m_82490_(1.0 / gap);
         // Smoothing keeps 60% of the old motion and adds 40% of the new sample; for example old
         // 0.1 and sample 0.2 give 0.14 blocks per tick.
         this.mind.lastSeenVelocity = this.mind.lastSeenVelocity.m_82490_(0.6).m_82549_(sample.m_82490_(0.4));
      } else {
         this.mind.lastSeenVelocity = Vec3.f_82478_;
      }
      this.mind.lastSeenPos = pos;
      this.mind.lastSeenTime = time;
      this.mind.lastSeenWasPlayer = target instanceof Player;
   }

   private void onTargetLost(LivingEntity lost, long time) {
      //Dead, removed, in another dimension or in creative/spectator: forget it; otherwise search
      boolean gone = !lost.m_6084_() || lost.m_213877_() || lost.m_9236_() != this.mob.m_9236_()
         || lost instanceof Player p && (p.m_7500_() || p.m_5833_());
      if (gone || !SZConfig.MEMORY.get()) {
         this.mind.forgetTarget();
         return;
      }
      // A sighting more than 200 ticks old leaves no interest, but the target is not forgotten
      // either.
      if (this.mind.lastSeenPos == null || time - this.mind.lastSeenTime > 200) {
         return;
      }
      //Project along observed motion, capped at 8 blocks
      Vec3 drift = new Vec3(this.mind.lastSeenVelocity.f_82479_, 0, this.mind.lastSeenVelocity.f_82481_).m_82490_(30); //~1.5s of ground covered
      if (drift.m_82553_() > 8) {
         drift = drift.m_82541_().m_82490_(8);
      }
      this.mind.offerInterest(ZombieMind.Interest.LAST_SEEN, this.mind.lastSeenPos.m_82549_(drift), 100, this.mind.lastSeenWasPlayer, time);
   }
}
