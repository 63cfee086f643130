package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.ai.Trek;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.registry.ModTags;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Raid collector: walks to the item it has claimed and picks it up.
 *
 * <p>One collector per item at a time: items are claimed through
 * {@link ItemClaims}. Items are ranked by {@link Loot} value, then by distance.
 * Items near a player are left alone unless collectors are bold.</p>
 *
 * <p>Chases use {@link Trek}. With no item to fetch, the collector waits behind
 * the nearest fighter of its raid.</p>
 */
public class CollectGoal extends Goal {

    public static final int LOOK_EVERY = 10;

    public static final double RANGE = 16.0D;
    /** Items within this distance of a player are left alone, unless collectors are bold. */
    public static final double PLAYER_CLEAR = 3.0D;
    /** Horizontal and vertical reach for picking an item up. */
    public static final double PICK = 1.5D;
    /** Minimum ticks to chase an item before giving up on it. */
    public static final int GIVE_UP = 200;
    /** Chase ticks allowed per block of starting distance. */
    public static final double GIVE_UP_PER_BLOCK = 12.5D;

    /** Horizontal padding of the sweep area. */
    public static final double SWEEP_MARGIN = 8.0D;
    /** Vertical padding of the sweep area. */
    public static final double SWEEP_UP = 16.0D;
    /** Ticks between rescans of the whole sweep area. */
    public static final int SWEEP_EVERY = 40;

    /** How far behind the nearest fighter, away from the raid target, an idle collector waits. */
    public static final double BEHIND = 11.0D;
    public static final double BEHIND_SLACK = 3.0D;
    /**
     * Search radius for the fighter an idle collector waits behind.
     */
    private static final double FIGHTERS = 32.0D;

    private final CollectorZombie collector;
    private final Trek trek;
    /** Items this collector gave up on; held weakly. */
    private final Set<ItemEntity> outOfReach = Collections.newSetFromMap(new WeakHashMap<>());
    @Nullable private ItemEntity going;
    private long goingSince;
    /**
     * Chase budget in ticks for the current item; recomputed whenever the item changes.
     */
    private long giveUpAfter = GIVE_UP;
    /** Game time of the next allowed rescan of the whole sweep area. */
    private long nextSweep;
    /** Spot the collector waits at while it has no item to fetch. */
    @Nullable private BlockPos behind;
    /**
     * Game time when the waiting spot may next be re-picked.
     */
    private long nextBehind;
    public CollectGoal(CollectorZombie collector) {
        this.collector = collector;
        this.trek = Trek.noLoad(collector);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** The pathing helper this goal drives. */
    public Trek trek() {
        return this.trek;
    }

    @Override
    public boolean m_8036_() {
        return wanted();
    }

    @Override
    public boolean m_8045_() {
        return wanted();
    }

    private boolean wanted() {
        // Never collects while riding.
        if (this.collector.m_20159_()) return false; // riding something
        if (!this.collector.collecting() || this.collector.full()) return false;
        RaidView view = this.collector.view();
        // Works a claimed item, or waits behind the fighters during the assault.
        return view != null && (this.collector.wanted() != null || view.stage == RaidStage.ASSAULT);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        setTask(ZombieMind.Activity.COLLECT);
    }

    @Override
    public void m_8041_() {
        this.collector.m_21573_().m_26573_();
        this.trek.reset();
        this.going = null;
        this.behind = null;
        ZombieMind mind = ZombieMind.get(this.collector);
        if (mind != null && mind.task == ZombieMind.Activity.COLLECT) {
            mind.task = null;
        }
    }

    private void setTask(ZombieMind.Activity activity) {
        ZombieMind mind = ZombieMind.get(this.collector);
        if (mind != null) mind.task = activity;
    }

    @Override
    public void m_8037_() {
        // Sets the task every tick, so it is restored if something else changed it.
        setTask(ZombieMind.Activity.COLLECT);
        ItemEntity item = this.collector.wanted();
        long now = this.collector.m_9236_().m_46467_();
        if (item == null) { // nothing to fetch — wait behind the fighters
            this.going = null;
            keepBehind(now);
            return;
        }
        this.behind = null;
        if (item != this.going) {
            this.going = item;
            this.goingSince = now;
            // The chase clock scales with the distance to the item.
            this.giveUpAfter = Math.max(GIVE_UP, Math.round(Math.sqrt(item.m_20280_(this.collector)) * GIVE_UP_PER_BLOCK));
            this.trek.reset();
        }

        this.collector.m_21563_().m_24946_(item.m_20185_(), item.m_20186_() + 0.25D, item.m_20189_());
        if (close(item)) { // close enough — pick it up and look for the next one
            this.collector.m_21573_().m_26573_();
            pickUp(this.collector, item);
            // The claim is released after the pickup, so the next lookAround can choose again.
            ItemClaims.release(item, this.collector);
            this.collector.want(null);
            this.going = null;
            this.nextSweep = 0L; // allow a sweep-wide rescan right away
            lookAround(this.collector);
            return;
        }

        if (now - this.goingSince > this.giveUpAfter || this.trek.stuck()) {
            // Took too long or got stuck: give up on this item
            this.outOfReach.add(item);
            ItemClaims.release(item, this.collector);
            this.collector.want(null);
            this.going = null;
            return;
        }

        this.trek.to(item.m_20183_());
        this.trek.tick(1.0D, 0.5D);
    }

    /** Close enough to pick up. */
    private boolean close(ItemEntity item) {
        double dx = item.m_20185_() - this.collector.m_20185_();
        double dz = item.m_20189_() - this.collector.m_20189_();
        // Reach is a horizontal circle of PICK radius plus a PICK limit on height.
        return dx * dx + dz * dz <= PICK * PICK && Math.abs(item.m_20186_() - this.collector.m_20186_()) <= PICK;
    }

    /**
     * Holds a spot {@link #BEHIND} blocks behind the nearest fighter, on the side away from the raid target.
     * The spot is re-picked every {@link #LOOK_EVERY} ticks.
     */
    private void keepBehind(long now) {
        RaidView view = this.collector.view();
        if (view == null) return;
        if (now >= this.nextBehind) {
            this.nextBehind = now + LOOK_EVERY;

            Mob fighter = nearestFighter();
            BlockPos spot = null;
            if (fighter != null) {
                // Direction from the target out through the fighter.
                double outX = fighter.m_20185_() - (view.target.m_123341_() + 0.5D);
                double outZ = fighter.m_20189_() - (view.target.m_123343_() + 0.5D);
                double len = Math.sqrt(outX * outX + outZ * outZ);
                // With the fighter within a block of the target, the direction from the target is
                // unreliable; the distance is clamped to 0.001 so the division cannot be by zero.
                if (len < 1.0D) { // fighter stands on the target: use the direction toward the collector
                    outX = this.collector.m_20185_() - fighter.m_20185_();
                    outZ = this.collector.m_20189_() - fighter.m_20189_();
                    len = Math.max(1.0E-3D, Math.sqrt(outX * outX + outZ * outZ));
                }
                spot = BlockPos.m_274561_(fighter.m_20185_() + outX / len * BEHIND,
                        fighter.m_20186_(), fighter.m_20189_() + outZ / len * BEHIND);
            }

            // Keep the old spot unless the new one moved noticeably
            if (spot == null || (this.behind != null && this.behind.m_123331_(spot) < BEHIND_SLACK * BEHIND_SLACK)) {
                spot = this.behind;
            }

            // Compares references: only an actually replaced spot resets the path.
            if (spot != this.behind) {
                this.behind = spot;
                this.trek.reset();
            }

        }

        // Walks only while more than BEHIND_SLACK blocks away; inside that he stands still.
        if (this.behind != null && Vec3.m_82539_(this.behind).m_82557_(this.collector.m_20182_()) > BEHIND_SLACK * BEHIND_SLACK) {
            this.trek.to(this.behind);
            this.trek.tick(1.0D, BEHIND_SLACK);
        } else {
            this.collector.m_21573_().m_26573_();
        }
    }

    /** The nearest fighter or breaker of the same raid within {@link #FIGHTERS} blocks, or null. */
    @Nullable
    private Mob nearestFighter() {
        NestLink link = RaidRules.raiderLink(this.collector);
        if (link == null) return null;
        Mob best = null;
        double bestD = FIGHTERS * FIGHTERS;
        for (Mob mob : this.collector.m_9236_().m_6443_(Mob.class,
                this.collector.m_20191_().m_82400_(FIGHTERS), other -> other != this.collector && other.m_6084_())) {
            NestLink theirs = RaidRules.raiderLink(mob);
            double d = mob.m_20280_(this.collector);
            // Only mobs of the same nest and the same raid count.
            if (theirs == null || theirs.nestId != link.nestId || theirs.raid != link.raid) continue; // not in this raid
            if ((theirs.raidRole == RaidRole.FIGHTER || theirs.raidRole == RaidRole.BREAKER) && d < bestD) {
                best = mob;
                bestD = d;
            }
        }
        return best;
    }

    /** Re-chooses the item to fetch and moves the claim over to it. */
    public static void lookAround(CollectorZombie collector) {
        ItemEntity before = collector.wanted();
        ItemEntity choice = collector.collecting() && !collector.full() && !collector.isEscaping()
                ? choose(collector) : null;
        // Releases the old claim before taking the new one; an unchanged choice keeps its claim.
        if (before != null && before != choice) {
            ItemClaims.release(before, collector);
        }
        if (choice != null) {
            ItemClaims.claim(choice, collector);
        }
        collector.want(choice);
    }

    /** How far a collector looks for items. */
    public static double range() {
        return SZConfig.raidCollectorRange();
    }

    /** How close a player has to be to keep collectors off an item — 0 when collectors are bold. */
    public static double playerClear() {
        return SZConfig.raidCollectorsBold() ? 0.0D : PLAYER_CLEAR;
    }

    /** Whether a player stands close enough to guard this item. */
    private static boolean byAPlayer(ServerLevel level, ItemEntity item) {
        double clear = playerClear();
        return clear > 0.0D && NestManager.playerWithin(level, item.m_20182_(), clear, true);
    }

    /** Length of a day, and the time of day the sweep window ends. */
    private static final long MORNING = 24000L;
    private static final long SUNRISE = 21800L;

    /**
     * True during an assault in the last {@code raidCollectorSweep} ticks before {@link #SUNRISE}, at night.
     */
    public static boolean sweeping(RaidView view, Level level) {
        int sweep = SZConfig.raidCollectorSweep();
        // floorMod keeps the time of day within 0 to 23999 even for negative day time.
        long tod = java.lang.Math.floorMod(level.m_46468_(), MORNING);
        // Night only, e.g. with a sweep of 1000 the window is from 20800 up to 21799.
        return sweep > 0 && view.stage == RaidStage.ASSAULT && tod >= 12000L && tod >= SUNRISE - sweep && tod < SUNRISE;
    }

    /** Box spanning the raid target and camp, padded by the raid extent and the sweep margins. */
    public static AABB sweepArea(RaidView view) {
        // The raid extent is taken as at least 8 before the margin is added; +1 covers the far
        // edge of the block.
        double margin = java.lang.Math.max(view.extent, 8) + SWEEP_MARGIN;
        BlockPos t = view.target;
        BlockPos c = view.camp;
        return new AABB(java.lang.Math.min(t.m_123341_(), c.m_123341_()) - margin, java.lang.Math.min(t.m_123342_(), c.m_123342_()) - SWEEP_UP,
                java.lang.Math.min(t.m_123343_(), c.m_123343_()) - margin,
                java.lang.Math.max(t.m_123341_(), c.m_123341_()) + 1 + margin, java.lang.Math.max(t.m_123342_(), c.m_123342_()) + 1 + SWEEP_UP,
                java.lang.Math.max(t.m_123343_(), c.m_123343_()) + 1 + margin);
    }

    /**
     * The item a collector should fetch next: the best one in range, or while {@link #sweeping}
     * and nothing is in range, the best one in the whole sweep area.
     * Items are ranked by loot value, then by distance.
     */
    @Nullable
    static ItemEntity choose(CollectorZombie collector) {
        if (!(collector.m_9236_() instanceof ServerLevel level)) return null;
        if (!SiegeRules.baseGriefAllowed(collector, ZombieMind.get(collector))) return null;
        CollectGoal goal = collector.collectGoal();
        double range = range();
        ItemEntity near = choose(collector, level, goal, collector.m_20191_().m_82400_(range), range);
        RaidView view = collector.view();
        if (near != null || goal == null || view == null || !sweeping(view, level)) return near;

        // Nothing in range: rescan the sweep area only every SWEEP_EVERY ticks.
        long now = level.m_46467_();
        // Between rescans the current item is kept only if it passes the same checks as a fresh
        // choice.
        if (now < goal.nextSweep) {
            // Between rescans keep the current item while it is still collectable.
            ItemEntity keep = collector.wanted();
            return keep != null && takeable(collector, goal, keep)
                    && collector.m_35311_().m_19183_(keep.m_32055_()) && !byAPlayer(level, keep)
                    && RaidRules.mayCollect(collector, keep) ? keep : null;
        }
        goal.nextSweep = now + SWEEP_EVERY;
        // In a sweep distance does not count, so the range is unlimited.
        return choose(collector, level, goal, sweepArea(view), Double.MAX_VALUE);
    }

    /** Whether an item may be claimed: alive, not empty, no pickup delay, not ignored, not kept, not given up on, and unclaimed. */
    public static boolean takeable(CollectorZombie collector, @Nullable CollectGoal goal, ItemEntity e) {
        return e.m_6084_() && !e.m_32055_().m_41619_() && !e.m_32063_()
                && !e.m_32055_().m_204117_(ModTags.COLLECTOR_IGNORES)
                && !KeptBarrels.keptItem(e)
                && (goal == null || !goal.outOfReach.contains(e))
                && ItemClaims.isFree(e, collector);
    }

    /** Best collectable item in the box within range; valueless items only when the raid has junk room. */
    @Nullable
    private static ItemEntity choose(CollectorZombie collector, ServerLevel level, @Nullable CollectGoal goal,
            AABB box, double range) {
        List<ItemEntity> items = level.m_6443_(ItemEntity.class, box,
                e -> takeable(collector, goal, e)
                && e.m_20280_(collector) <= range * range);
        if (items.isEmpty()) return null;

        // Loot value first, distance second
        items.sort(Comparator.comparingInt((ItemEntity e) -> -Loot.value(e.m_32055_())).thenComparingDouble(e -> e.m_20280_(collector)));

        Boolean junk = null; // checked lazily
        for (ItemEntity e : items) {
            ItemStack stack = e.m_32055_();
            // Valueless items only when there is junk room
            if (Loot.value(stack) <= 0) {
                if (junk == null) junk = RaidLoot.junkRoom(level, RaidRules.raiderLink(collector));
                // Items are sorted by value, so once a valueless item hits no junk room, no later
                // item has value either.
                if (!junk) return null;
            }
            if (collector.m_35311_().m_19183_(stack)
                    && (!byAPlayer(level, e) || Cowboys.whippedLoot(level, e))
                    && RaidRules.mayCollect(collector, e)) return e;
        }
        return null;
    }

    /**
     * Moves as much of the item as fits into the collector's inventory.
     *
     * @return true when anything was taken
     */
    public static boolean pickUp(CollectorZombie collector, ItemEntity item) {
        if (!item.m_6084_() || item.m_32063_()) return false;
        if (!(collector.m_9236_() instanceof ServerLevel sl)) return false;
        if (KeptBarrels.keptItem(item)) return false;
        if (byAPlayer(sl, item) && !Cowboys.whippedLoot(sl, item)) return false; // a player guards it
        if (!RaidRules.mayCollect(collector, item)) return false;

        // Copies the stack before the pickup, because the pickup shrinks the original.
        ItemStack before = item.m_32055_().m_41777_();
        InventoryCarrier.m_219611_(collector, collector, item); // takes what fits, leaves the rest
        // An item gone after the pickup means the whole stack was taken.
        int taken = before.m_41613_() - (item.m_6084_() ? item.m_32055_().m_41613_() : 0);
        if (taken <= 0) return false;

        // Swing the arm and play a pickup sound
        collector.m_6674_(InteractionHand.MAIN_HAND);
        sl.m_6263_(null, collector.m_20185_(), collector.m_20186_(), collector.m_20189_(),
                SoundEvents.f_184215_, SoundSource.HOSTILE, 0.8F, 1.2F);
        // Only valuable loot counts as theft
        if (Loot.value(before) > 0) {
            RaidDirector.onTheft(collector);
        }
        return true;
    }

}
