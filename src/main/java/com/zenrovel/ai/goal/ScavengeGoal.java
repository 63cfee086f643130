/*
 * Makes a mob gather items near the position of a recent loot call stored in its ZombieMind. The
 * start check finds and claims the nearest reachable usable item. Tick walks to that item and
 * hands it to Scavenging.take once within two blocks; it then releases the claim and moves
 * straight on to the next item, restarting the give-up timer. The goal ends when no item is left,
 * a target appears or one item takes too long. Stop marks a timed-out item in this goal's set,
 * which later searches skip.
 */
package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.raid.RaidRules;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Collects usable items around a recent loot call, one after another.
 */
public class ScavengeGoal extends Goal {

   /**
    * A loot call older than this many ticks no longer starts the goal; a run already going is not
    * ended by the call's age.
    */
   private static final int CALL_TICKS = 600;
   /**
    * Half-width of the search box around the call: 8 blocks horizontally and 4 vertically, a 16 by
    * 8 by 16 box.
    */
   private static final double AREA = 8;
   private static final int GIVE_UP_TICKS = 400;
   private static final double PICK_UP = 2;

   /** Items that could not be reached or took too long to reach. */
   private final Set<ItemEntity> outOfReach = Collections.newSetFromMap(new WeakHashMap<>());

   private final PathfinderMob mob;
   private final ZombieMind mind;
   @Nullable private ItemEntity item;
   private long nextCheck;
   private int ticks;

   public ScavengeGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
      this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
   }

   @Override
   public boolean m_8036_() {
      long time = this.mob.m_9236_().m_46467_();
      if (time < this.nextCheck || this.mind.lootCallPos == null || time - this.mind.lootCallTime > CALL_TICKS
            || !SZConfig.SCAVENGING.get() || this.mob.m_5448_() != null || this.mob.m_20159_()) {
         return false;
      }
      // Set only after the first gates pass, so the 10-tick throttle limits just the world query
      // and the path searches in pick.
      this.nextCheck = time + 10;
      this.item = pick();
      if (this.item == null) {
         return false;
      }
      ItemClaims.claim(this.item, this.mob);
      return true;
   }

   /** Nearest reachable item around the loot call that the scavenger can use. */
   @Nullable
   private ItemEntity pick() {
      Vec3 pile = this.mind.lootCallPos;
      if (pile == null) {
         return null;
      }
      // Items must be alive, not given up on, not kept barrel items, fit a slot for this mob, be
      // free for it in ItemClaims and be allowed by the raid rules.
      List<ItemEntity> usable = this.mob.m_9236_().m_6443_(
         ItemEntity.class,
         new AABB(pile, pile).m_82377_(AREA, 4, AREA),
         e -> e.m_6084_() && !this.outOfReach.contains(e) && !KeptBarrels.keptItem(e)
               && Scavenging.slotFor(this.mob, e.m_32055_()) != null && ItemClaims.isFree(e, this.mob)
               && RaidRules.mayCollect(this.mob, e)
      );
      //Path searches are costly - only the few nearest candidates get one
      usable.sort(Comparator.comparingDouble(e -> e.m_20280_(this.mob)));
      for (ItemEntity e : usable.subList(0, Math.min(3, usable.size()))) {
         // Under squared distance 4 (2 blocks) no path search is needed.
         if (this.mob.m_20280_(e) < 4) {
            return e;
         }
         Path p = this.mob.m_21573_().m_6570_(e, 1);
         if (p != null && p.m_77403_()) {
            return e;
         }
         // A null path leaves the item eligible for later checks; only a path that falls short
         // marks it.
         if (p != null) {
            this.outOfReach.add(e); //Unreachable - stop re-testing it
         }
      }
      return null;
   }

   @Override
   public void m_8056_() {
      this.ticks = 0;
      this.mind.task = ZombieMind.Activity.SCAVENGE;
      if (this.item != null) {
         this.mob.m_21573_().m_5624_(this.item, 1.1);
      }
   }

   @Override
   public boolean m_8045_() {
      // ticks restarts at 0 for each item, so the 400-tick limit applies to each item separately.
      return this.item != null && this.item.m_6084_() && this.mob.m_5448_() == null && this.ticks < GIVE_UP_TICKS;
   }

   @Override
   public void m_8037_() {
      // Counted before the pickup-delay wait, so waiting on a delay also uses up the limit.
      this.ticks++;
      if (this.item == null) {
         return;
      }
      this.mob.m_21563_().m_24960_(this.item, 30, 30);
      //Item still has a pickup delay - wait
      if (this.item.m_32063_()) {
         return;
      }
      if (this.mob.m_20280_(this.item) < PICK_UP * PICK_UP) {
         Scavenging.take(this.mob, this.item);
         release();
         // A null result ends the goal at the next continue check.
         this.item = pick(); //Straight on to the next item
         if (this.item != null) {
            this.ticks = 0;
            ItemClaims.claim(this.item, this.mob);
            this.mob.m_21573_().m_5624_(this.item, 1.1);
         }
      } else if (this.ticks % 10 == 0) {
         // Between pickups the path is refreshed every 10 ticks.
         this.mob.m_21573_().m_5624_(this.item, 1.1);
      }
   }

   @Override
   public void m_8041_() {
      // Only a timeout marks the item; stopping for a target leaves it eligible.
      if (this.item != null && this.ticks >= GIVE_UP_TICKS) {
         this.outOfReach.add(this.item); //Stuck - patience spent on this one
      }
      release();
      this.item = null;
      this.mob.m_21573_().m_26573_();
      // Cleared only if it is still SCAVENGE, so an activity another goal has set in the meantime
      // is kept.
      if (this.mind.task == ZombieMind.Activity.SCAVENGE) {
         this.mind.task = null;
      }
   }

   private void release() {
      if (this.item != null) {
         ItemClaims.release(this.item, this.mob);
      }
   }
}
