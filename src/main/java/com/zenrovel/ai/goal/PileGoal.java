/*
 * Lets a mob loot a death pile. The start check is throttled per mob, rejects busy or unwilling
 * mobs, asks DeathPile for a pile, lets pick choose a stack and claims that stack in ItemClaims.
 * Tick walks to the stack and takes it once within two blocks. It then releases the claim and
 * claims the next best stack of the same pile, so one run of the goal can empty several stacks.
 * The claim held at any moment is for the current item and is released on stop, and stacks given
 * up on go into this goal's set, which pick skips.
 */
package com.zenrovel.ai.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.warrior.Berserk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Walks to a death pile and picks up the items it wants most, one stack after another,
 * claiming each stack so other zombies leave it alone. See {@link DeathPile#want}.
 */
public class PileGoal extends Goal {

   /**
    * Base interval between start checks; the low two bits of the mob's id add 0 to 3 more ticks.
    */
   private static final int CHECK = 10;
   /**
    * Ticks allowed to reach one stack; the counter restarts at 0 for each new stack.
    */
   private static final int GIVE_UP_TICKS = 300;
   /**
    * Pickup distance in blocks, compared squared (4) against squared distances.
    */
   private static final double PICK_UP = 2;

   /** Items that could not be reached or took too long to reach. */
   private final Set<ItemEntity> outOfReach = Collections.newSetFromMap(new WeakHashMap<>());

   private final PathfinderMob mob;
   private final ZombieMind mind;
   @Nullable private DeathPile.Pile pile;
   @Nullable private ItemEntity item;
   private long nextCheck;
   private int ticks;

   public PileGoal(PathfinderMob mob, ZombieMind mind) {
      this.mob = mob;
      this.mind = mind;
      this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
   }

   @Override
   public boolean m_8036_() {
      if (DeathPile.none() || !(this.mob.m_9236_() instanceof ServerLevel level)) {
         return false;
      }
      long time = level.m_46467_();
      if (time < this.nextCheck) {
         return false;
      }
      // Set before the remaining gates, so a mob rejected by them also waits 10 to 13 ticks before
      // the next check, and mobs with different ids spread over four offsets.
      this.nextCheck = time + CHECK + (this.mob.m_19879_() & 3);
      if (!SZConfig.lootDeathPile() || this.mob.m_5448_() != null || this.mob.m_20159_() || this.mob.m_5803_()
            || this.mob.m_21525_() || Berserk.is(this.mob)
            || this.mind.scatterFrom != null && time < this.mind.scatterUntil) {
         return false;
      }
      if (this.mind.task == ZombieMind.Activity.PATIENT) {
         return false;
      }
      this.pile = DeathPile.pileFor(this.mob, this.mind);
      this.item = this.pile != null ? pick(level, this.pile) : null;
      if (this.item == null) {
         return false;
      }
      // Claimed before start; release in stop, or after a take in tick, gives it back.
      ItemClaims.claim(this.item, this.mob);
      return true;
   }

   /**
    * The most wanted free item of the pile that can be reached, or null.
    */
   @Nullable
   private ItemEntity pick(ServerLevel level, DeathPile.Pile pile) {
      // A pile the mob may not take from, or one guarded as a whole (no position passed), yields
      // nothing.
      if (!DeathPile.mayTake(pile, this.mob) || DeathPile.guarded(level, pile, null)) {
         return null;
      }
      // Candidates are stacks not given up on, free for this mob and wanted at all (want above 0);
      // sorted with want 5 at squared distance 9, want 5 at 4 and want 3 at 1, the order is the 5
      // at 4, then the 5 at 9, then the 3.
      List<ItemEntity> wanted = new ArrayList<>();
      for (ItemEntity e : pile.items()) {
         if (!this.outOfReach.contains(e) && ItemClaims.isFree(e, this.mob) && DeathPile.want(this.mob, e) > 0) {
            wanted.add(e);
         }
      }
      //Most wanted first; ties go to the closer stack
      wanted.sort(Comparator.comparingInt((ItemEntity e) -> -DeathPile.want(this.mob, e))
            .thenComparingDouble(e -> e.m_20280_(this.mob)));
      //Only the best few get a path search
      for (ItemEntity e : wanted.subList(0, Math.min(3, wanted.size()))) {
         // Guarding is checked again at each stack's own position, so one guarded stack does not
         // hide the others.
         if (DeathPile.guarded(level, pile, e.m_20182_())) {
            continue;
         }
         if (DeathPile.mayPickUp(level, this.mob, e)) {
            // Under squared distance 4 (2 blocks) the stack is taken without a path search.
            if (this.mob.m_20280_(e) < 4) {
               return e;
            }
            Path p = this.mob.m_21573_().m_6570_(e, 1);
            if (p != null && p.m_77403_()) {
               return e;
            }
            // A null path is not recorded, so the stack is tried again on a later check; only a
            // path that ends short of the item marks it.
            if (p != null) {
               this.outOfReach.add(e); //A path exists but does not reach the item
            }
         }
      }
      return null;
   }

   @Override
   public void m_8056_() {
      this.ticks = 0;
      // The same activity ScavengeGoal uses; stop clears it only while it still has this value.
      this.mind.task = ZombieMind.Activity.SCAVENGE;
      if (this.item != null) {
         this.mob.m_21573_().m_5624_(this.item, 1.1);
      }
   }

   @Override
   public boolean m_8045_() {
      // Ends when the stack leaves the world, a target appears, the per-stack time runs out,
      // berserk starts or the stack's own spot becomes guarded.
      return this.item != null && DeathPile.inWorld(this.item) && this.pile != null
            && this.mob.m_5448_() == null && this.ticks < GIVE_UP_TICKS
            && !Berserk.is(this.mob)
            && this.mob.m_9236_() instanceof ServerLevel level
            && !DeathPile.guarded(level, this.pile, this.item.m_20182_());
   }

   @Override
   public void m_8037_() {
      // Counted before the null and pickup-delay checks, so time spent waiting on a delay counts
      // toward the give-up limit.
      this.ticks++;
      if (this.item == null || this.pile == null || !(this.mob.m_9236_() instanceof ServerLevel level)) {
         return;
      }
      this.mob.m_21563_().m_24960_(this.item, 30, 30);
      // The stack still has a pickup delay, so the mob only keeps looking at it.
      if (this.item.m_32063_()) {
         return;
      }
      if (this.mob.m_20280_(this.item) < PICK_UP * PICK_UP) {
         DeathPile.take(level, this.pile, this.mob, this.item);
         release();
         // If nothing is left, item becomes null and the continue check ends the goal on the next
         // tick.
         this.item = pick(level, this.pile); //Next stack of the same pile
         if (this.item != null) {
            this.ticks = 0;
            ItemClaims.claim(this.item, this.mob);
            this.mob.m_21573_().m_5624_(this.item, 1.1);
         }
      } else if (this.ticks % 10 == 0) {
         // Between pickups the path toward the stack is refreshed every 10 ticks.
         this.mob.m_21573_().m_5624_(this.item, 1.1);
      }
   }

   @Override
   public void m_8041_() {
      // Only a timed-out stack is marked; one lost to a target or to guarding stays eligible for
      // later picks.
      if (this.item != null && this.ticks >= GIVE_UP_TICKS) {
         this.outOfReach.add(this.item); //Stuck - patience spent on this one
      }
      release();
      this.item = null;
      this.mob.m_21573_().m_26573_();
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
