package com.zenrovel.ai.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.horde.Packs;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a pack together while nothing else is going on. The pack leader strolls to random
 * nearby spots; every other member trots to its own place behind him and stops once close.
 */
public class PackGoal extends Goal {

   public static final int CHECK = 20; //Ticks between leader lookups
   /**
    * Distance from the leader beyond which an idle member starts following.
    */
   public static final double FOLLOW = 6;
   /**
    * Distance from the leader at which a following member stops; the gap up to FOLLOW keeps
    * members from starting and stopping every repath.
    */
   public static final double STOP = 3;
   public static final double LEASH = 48; //Members farther than this from their leader do not follow
   public static final double LEADER_SPEED = 0.8;

   private final PathfinderMob mob;
   private final ZombieMind mind;
   @Nullable
   private Mob leader;
   private long nextCheck;
   private long nextMove;
   private long nextStroll;
   private boolean following;

   public PackGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
      this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
   }

   @Override
   public boolean m_8036_() {
      // Lookups run at most once per CHECK ticks, so a member that just failed waits 20 ticks
      // before trying again.
      long time = this.mob.m_9236_().m_46467_();
      if (time >= this.nextCheck && Packs.member(this.mob)) {
         this.nextCheck = time + CHECK;
         return check(time);
      }
      return false;
   }

   @Override
   public boolean m_8045_() {
      long time = this.mob.m_9236_().m_46467_();
      if (this.mob.m_5448_() != null || !Packs.member(this.mob)) {
         return false;
      }
      // Between lookups the last answer stands, so a leader who wandered off the leash is noticed
      // within 20 ticks.
      if (time < this.nextCheck) {
         return this.leader != null;
      }
      this.nextCheck = time + CHECK;
      return check(time);
    }

   private boolean check(long time) {
      //A target or an interest takes precedence over staying with the pack
      if (this.mob.m_5448_() != null || this.mind.hasInterest(time) || !(this.mob.m_9236_() instanceof ServerLevel level)) {
         this.leader = null;
         return false;
      }
      //The leader leads itself; a member only follows a leader within the leash
      Mob lead = Packs.leaderOf(level, this.mob);
      // The leader always counts as its own leader whatever the distance; a member beyond 48
      // blocks (2304 squared) gets no leader and the goal stops.
      this.leader = lead == this.mob || this.mob.m_20280_(lead) <= LEASH * LEASH ? lead : null;
      return this.leader != null;
   }

   @Override
   public void m_8056_() {
      this.following = false;
      // Zero lets the first tick after start repath at once.
      this.nextMove = 0;
   }

   @Override
   public void m_8041_() {
      if (this.following) {
         // Only stop a path this goal started, so navigation set by another goal is left alone.
         this.mob.m_21573_().m_26573_();
      }
      this.following = false;
      this.leader = null;
   }

   @Override
   public void m_8037_() {
      Mob lead = this.leader;
      if (lead == null) {
         return;
      }
      long time = this.mob.m_9236_().m_46467_();
      if (lead == this.mob) {
         //Lead the way by strolling to a random nearby spot now and then
         if (time >= this.nextStroll && this.mob.m_21573_().m_26571_()) {
            // Strolls start 100 to 199 ticks apart and only once the previous path has finished.
            this.nextStroll = time + 100 + this.mob.m_217043_().m_188503_(100);
            Vec3 to = LandRandomPos.m_148488_(this.mob, 10, 7);
            if (to != null) {
               this.mob.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, LEADER_SPEED);
            }
         }
         return;
      }
      //Members only repath every 10 ticks
      if (time < this.nextMove) {
         return;
      }
      this.nextMove = time + 10;
      // Plain distance, not squared, so it compares directly with STOP and FOLLOW.
      double d = this.mob.m_20270_(lead);
      if (d <= STOP) {
         if (this.following) {
            this.mob.m_21573_().m_26573_();
            this.following = false;
         }
         return;
      }
      // Between STOP and FOLLOW a member that is not already following stays put; one that is
      // following keeps going until STOP.
      if (d > FOLLOW || this.following) {
         //Head for this member's own place behind the leader
         Vec3 at = behind(lead);
         // Beyond FOLLOW the member keeps following even if no path was found, so the next repath
         // tries again.
         this.following = this.mob.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 1) || d > FOLLOW;
      }
   }

   /**
    * A spot behind the leader picked from this mob's entity id: 2 to 4 blocks back and up to
    * 1.5 blocks to either side, so members spread out instead of stacking on one point.
    */
   private Vec3 behind(Mob lead) {
      Vec3 facing = Vec3.m_82498_(0, lead.m_146908_()); //Unit vector the way the leader looks
      // Example: id 7 gives salt 217, back 2 + 1 = 3 and side (2 - 2) * 0.75 = 0.
      int salt = this.mob.m_19879_() * 31; //Spreads members over the back and side offsets
      double back = 2 + Math.floorMod(salt, 3);
      double side = (Math.floorMod(salt, 5) - 2) * 0.75;
      // Steps back against the facing and sideways along its right-angle turn, with no vertical
      // change.
      return lead.m_20182_().m_82520_(-facing.f_82479_ * back - facing.f_82481_ * side, 0, -facing.f_82481_ * back + facing.f_82479_ * side);
   }
}
