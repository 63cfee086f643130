package com.zenrovel.ai.goal;

import com.zenrovel.ai.Vehicles;
import com.zenrovel.ai.ZombieMind;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks up to a vehicle handed out as a job and hits it while in reach.
 */
public class VehicleGoal extends Goal {

   /** Ticks between look-ahead scans for a new job. */
   private static final int LOOK_EVERY = 6;

   private final PathfinderMob mob;
   private final ZombieMind mind;
   @Nullable private Vehicles.Job job;
   private long nextLook;
   private int repath;

   public VehicleGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
      this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
   }

   @Override
   public boolean m_183429_() {
      // Needed so the mob can hit the vehicle on the tick it comes into reach.
      return true; //Tick every game tick
   }

   @Override
   public boolean m_8036_() {
      if (this.mob.m_20159_()) {
         //Riding mobs take no vehicle job
         return false;
      }
      long now = this.mob.m_9236_().m_46467_();
      //An existing job comes first; otherwise look ahead for one, throttled
      Vehicles.Job found = Vehicles.job(this.mob, now);
      if (found == null && now >= this.nextLook) {
         this.nextLook = now + LOOK_EVERY;
         found = Vehicles.lookAhead(this.mob, this.mind, now);
      }
      this.job = found;
      return this.job != null;
   }

   @Override
   public boolean m_8045_() {
      // Runs only while the job handed out stays the same object and the mob is not riding.
      return this.job != null && !this.mob.m_20159_() && Vehicles.job(this.mob, this.mob.m_9236_().m_46467_()) == this.job;
   }

   @Override
   public void m_8056_() {
      // Zero makes the first out-of-reach tick repath at once.
      this.repath = 0;
      this.mob.m_21573_().m_26573_();
      this.mind.task = ZombieMind.Activity.BREAK_VEHICLE;
   }

   @Override
   public void m_8041_() {
      // Reported done however the goal ends, also when the job was taken away.
      Vehicles.done(this.mob, this.mob.m_9236_().m_46467_());
      this.job = null;
      this.mob.m_21573_().m_26573_();
      if (this.mind.task == ZombieMind.Activity.BREAK_VEHICLE) {
         this.mind.task = null;
      }
   }

   @Override
   public void m_8037_() {
      if (this.job == null) {
         return;
      }
      Entity vehicle = this.job.vehicle;
      this.mob.m_21563_().m_24960_(vehicle, 30, 30);
      if (!Vehicles.inReach(this.mob, vehicle)) {
         if (--this.repath <= 0) {
            this.repath = 10;
            this.mob.m_21573_().m_5624_(vehicle, 1); //Repath toward the vehicle every 10 ticks
         }
         return;
      }
      this.mob.m_21573_().m_26573_(); //In reach: stand and hit it
      // Called every tick while in reach.
      Vehicles.hit(this.mob, this.job, this.mob.m_9236_().m_46467_());
   }
}
