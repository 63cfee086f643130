/*
 * Keeps a mob posted at a spot by a portal for as long as PortalGuard holds an order for it. Start
 * clears the current path and sets the PORTAL_GUARD activity. Tick walks to the spot and holds it
 * while facing the portal, and every 10 ticks asks PortalGuard whether a player is coming back; if
 * one is, the mob targets that player and the order is ended. The goal keeps running only while
 * PortalGuard returns the very same order object.
 */
package com.zenrovel.ai.goal;

import com.zenrovel.ai.PortalGuard;
import com.zenrovel.ai.ZombieMind;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the assigned spot at a portal, looking at it, and targets a player coming back through.
 */
public class PortalGuardGoal extends Goal {

   private final PathfinderMob mob;
   private final ZombieMind mind;
   @Nullable
   private PortalGuard.Order order;
   private int repath;

   public PortalGuardGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
      this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
   }

   @Override
   public boolean m_183429_() {
      //Tick every game tick
      return true;
   }

   @Override
   public boolean m_8036_() {
      if (this.mob.m_20159_()) {
         return false;
      }
      this.order = PortalGuard.order(this.mob, this.mob.m_9236_().m_46467_());
      return this.order != null;
   }

   @Override
   public boolean m_8045_() {
      // Compared by identity, so a replaced order ends this run and a new start check picks up the
      // new order.
      return this.order != null && PortalGuard.order(this.mob, this.mob.m_9236_().m_46467_()) == this.order;
   }

   @Override
   public void m_8056_() {
      this.repath = 0;
      this.mob.m_21573_().m_26573_();
      this.mind.task = ZombieMind.Activity.PORTAL_GUARD;
   }

   @Override
   public void m_8041_() {
      this.order = null;
      this.mob.m_21573_().m_26573_();
      if (this.mind.task == ZombieMind.Activity.PORTAL_GUARD) {
         this.mind.task = null;
      }
   }

   @Override
   public void m_8037_() {
      if (this.order == null || !(this.mob.m_9236_() instanceof ServerLevel level)) {
         return;
      }
      LivingEntity target = this.mob.m_5448_();
      if (target != null && target.m_9236_() != this.mob.m_9236_()) {
         this.mob.m_6710_(null); //Target went to another dimension
      }
      // Adding the id staggers the player check across guards while each guard still checks once
      // every 10 ticks.
      if ((this.mob.f_19797_ + this.mob.m_19879_()) % 10 == 0) {
         Player coming = PortalGuard.comingBack(level, this.order);
         if (coming != null) {
            this.mob.m_6710_(coming); //Go for the returning player and end the watch
            PortalGuard.done(this.mob);
            return;
         }
      }
      Vec3 spot = this.order.spot();
      double dx = spot.f_82479_ - this.mob.m_20185_(), dz = spot.f_82481_ - this.mob.m_20189_();
      double d2 = dx * dx + dz * dz;
      //On the spot: stop moving
      if (d2 <= 0.36) {
         // 0.36 is 0.6 squared: within 0.6 blocks horizontally counts as on the spot, and height
         // is ignored.
         this.mob.m_21573_().m_26573_();
      } else if (!this.mob.m_21573_().m_26571_()) {
         // While a path is running the countdown is held at 20, so a path that ends short of the
         // spot is followed by a 20-tick wait before the next one; start sets repath to 0, so the
         // first path is issued at once.
         this.repath = 20;
      } else if (d2 < 9 && Math.abs(spot.f_82480_ - this.mob.m_20186_()) < 1) {
         //Close and level: step straight onto the spot
         this.mob.m_21566_().m_6849_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1);
      } else if (--this.repath <= 0) {
         // Reached only when farther than 3 blocks (d2 of 9 or more) or at least a block of height
         // away; closer and level, the move control steps straight onto the spot instead.
         this.repath = 20;
         this.mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1);
      }
      // The watch point is the center of the portal block, raised another half block.
      Vec3 portal = Vec3.m_82512_(this.order.portal());
      this.mob.m_21563_().m_24946_(portal.f_82479_, portal.f_82480_ + 0.5, portal.f_82481_);
   }
}
