package com.zenrovel.nest.ai;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidMortar;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Moves one nest raider to where its raid role wants it for the current raid
 * stage. Movement goes through the shared trek, whose stall check also tells
 * a breaker when it can no longer reach its breach.
 */
public class RaidGoal extends Goal {
    /** Ticks into the assault after which the second wave moves in, if no breach came first. */
    public static final long WAVE_TWO = 300L;

    /**
     * Thieves within this distance of the target stop; they only walk again once beyond STRAY, so
     * the gap between 16 and 40 keeps them from flickering between moving and holding.
     */
    public static final double APPROACH = 16.0;
    /**
     * Must stay above APPROACH, or the near latch in wanted() would turn on and off around a
     * single distance.
     */
    public static final double STRAY = 40.0;
    /**
     * Compared squared against the squared distance to the cart or camp, so a guard only walks
     * back once more than 6 blocks (36 squared) away.
     */
    public static final double GUARD = 6.0;
    public static final double FALL_BACK = 32.0;
    /** How far beyond the target's extent the captain takes his post. */
    public static final double CAPTAIN_POST = 10.0;
    /**
     * The captain stops moving once within 3 blocks horizontally of his post and yields no goal
     * until he drifts farther.
     */
    public static final double CAPTAIN_HOLD = 3.0;
    /** Close enough to the breach to stop; far enough out to start again. */
    public static final double AT_BREACH = 3.0;
    /**
     * Must stay above AT_BREACH, or the atBreach latch would toggle each tick around one distance.
     */
    public static final double OFF_BREACH = 6.0;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;
    @Nullable private BlockPos goal;
    private boolean pastCamp;
    private boolean near;
    private boolean atBreach;
    /** Set once the breaker gets stuck short of the breach; cleared outside the assault. */
    private boolean breachLost;

    public RaidGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = Trek.noLoad(mob);
        // MOVE only, so look control stays free for the facing set in the tick.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public Trek trek() { return this.trek; }

    @Override
    public boolean m_8036_() { return this.wanted() != null; }

    @Override
    public boolean m_8045_() { return this.wanted() != null; }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8041_() {
        // Stops the current path so the mob does not keep walking to a raid spot after the goal
        // ends.
        this.mob.m_21573_().m_26573_();
        this.trek.reset();
        this.goal = null;
        // Only labels this goal sets are cleared; any other activity label is left alone.
        if (this.mind.task == ZombieMind.Activity.CAMP
                || this.mind.task == ZombieMind.Activity.RETREAT) {
            this.mind.task = null;
        }
    }

    /** Where this zombie should be standing, or null if the raid has nothing for it now. */
    @Nullable
    private BlockPos wanted() {
        var link = this.mind.home;
        // A mob riding something is never moved by this goal.
        if (link == null || link.phase != NestLink.Phase.RAID || this.mob.m_20159_()) return null;
        // A live target, carried loot or a collector's own errand take precedence.
        var living = this.mob.m_5448_();
        if (living != null && living.m_6084_()) return null;
        if (this.mob instanceof SpecialZombie special && special.carriesLoot()) return null;
        if (this.mob instanceof CollectorZombie collector
                && (collector.wanted() != null || collector.isEscaping())) return null;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        if (view == null) return null;
        // A mortar crew member with a cart stays with the cart.
        if (link.raidRole == RaidRole.MORTAR && this.mob.m_9236_() instanceof ServerLevel server
                && RaidMortar.cartOf(server, this.mob) != null) return null;
        // Game time in ticks, compared against the assault start for the second wave.
        long now = this.mob.m_9236_().m_46467_();
        boolean thief = link.raidRole == RaidRole.THIEF || link.raidRole == RaidRole.COLLECTOR;
        // The latches only hold within the stage that set them.
        if (view.stage != RaidStage.RETREAT) this.pastCamp = false;
        if (view.stage != RaidStage.ASSAULT) this.breachLost = false;
        if (view.stage != RaidStage.ASSAULT) this.near = false;
        return switch (view.stage) {
            // Marauders do not gather at the camp; the captain waits behind it.
            case CAMP -> this.mob instanceof MarauderZombie ? null
                    : link.raidRole == RaidRole.CAPTAIN ? farSide(view) : slot(view.camp);
            case ASSAULT -> {
                if (link.raidRole == RaidRole.CAPTAIN) {
                    BlockPos post = post(view);
                    // Null once within CAPTAIN_HOLD, which frees movement while he keeps his post.
                    yield this.horizontal(post) > CAPTAIN_HOLD ? post : null;
                }
                if (link.raidRole == RaidRole.BREAKER && view.breachAt != null && !view.breach
                        && !this.breachLost) {
                    BlockPos outside = outside(view);
                    // Hysteresis: stop within AT_BREACH, walk again past OFF_BREACH.
                    double dist = this.horizontal(outside);
                    // Between 3 and 6 blocks the latch keeps its last value.
                    if (dist <= AT_BREACH) this.atBreach = true;
                    else if (dist > OFF_BREACH) this.atBreach = false;
                    // Stuck on the way to the breach: give up on it for this assault.
                    if (!this.atBreach && outside.equals(this.goal)
                            && this.trek.stuck()) {
                        this.breachLost = true;
                        yield null;
                    }
                    yield this.atBreach ? null : outside;
                }
                if (link.raidRole == RaidRole.GUARD) {
                    // Guards stay by the cart, or by the camp without one.
                    BlockPos post = view.cartAt != null ? BlockPos.m_274446_(view.cartAt) : view.camp;
                    // Squared compare avoids a square root; slot() spreads guards around the post.
                    yield this.mob.m_20182_().m_82557_(Vec3.m_82539_(post)) > GUARD * GUARD ? slot(post) : null;
                }
                if (!thief) yield null;
                // Thieves wait at the camp until the second wave, except marauders.
                if (!secondWave(view, now) && !(this.mob instanceof MarauderZombie)) {
                    this.near = false;
                    yield slot(view.camp);
                }
                double dist = this.horizontal(view.target);
                // Between APPROACH and STRAY the near latch keeps its last value.
                if (dist <= APPROACH) this.near = true;
                else if (dist > STRAY) this.near = false;
                yield this.near ? null : view.target;
            }
            // Back to the camp first, then on toward where the raid came from.
            case RETREAT -> {
                // Within 3 blocks of the camp the latch is set and stays set for the rest of the
                // retreat, even if the mob drifts away.
                if (!this.pastCamp && this.horizontal(view.camp) <= 3.0) this.pastCamp = true;
                yield this.pastCamp ? fallBack(view) : view.camp;
            }
            default -> null;
        };
    }

    /** Whether the second wave has started: on a breach, or WAVE_TWO ticks into the assault. */
    public static boolean secondWave(RaidView view, long now) {
        // A breach starts the wave at once; a negative assaultAt means no start time yet, so only
        // a breach counts then.
        return view.stage == RaidStage.ASSAULT
                && (view.breach || view.assaultAt >= 0 && now - view.assaultAt >= WAVE_TWO);
    }

    /** A spot around the camp picked from this zombie's id, so the party spreads out. */
    private BlockPos slot(BlockPos camp) {
        // The UUID is fixed per entity, so the same zombie always gets the same slot.
        long bits = this.mob.m_20148_().getLeastSignificantBits();
        // The low 16 bits give the angle: 0 maps to 0 radians, 32768 to half a turn.
        double angle = (bits & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        // Bits 16 to 23 modulo 5 give a radius of 2 to 6 blocks, e.g. 0xFF gives 255 % 5 = 0, so
        // 2.
        int dist = 2 + (int) ((bits >>> 16 & 0xFF) % 5);
        return BlockPos.m_274561_(camp.m_123341_() + 0.5 + Math.cos(angle) * dist,
                camp.m_123342_(), camp.m_123343_() + 0.5 + Math.sin(angle) * dist);
    }

    /** Behind the camp, on the far side from the target. */
    private static BlockPos farSide(RaidView view) {
        // Direction is camp minus target, so five blocks on leads away from the target.
        return along(view.camp, view.camp.m_123341_() - view.target.m_123341_(),
                view.camp.m_123343_() - view.target.m_123343_(), 5.0);
    }

    /**
     * The captain's post: out from the target toward the camp, {@link #CAPTAIN_POST}
     * blocks past the target's extent, at the camp's height.
     */
    private static BlockPos post(RaidView view) {
        // A target at (0,0) with camp at (30,0) and extent 8 puts the post at about x 18.5.
        BlockPos at = along(view.target, view.camp.m_123341_() - view.target.m_123341_(),
                view.camp.m_123343_() - view.target.m_123343_(), view.extent + CAPTAIN_POST);
        // Keeps the camp's Y rather than the target's, since along() uses its origin's height.
        return new BlockPos(at.m_123341_(), view.camp.m_123342_(), at.m_123343_());
    }

    /** Two blocks out from the breach, away from the target. */
    private static BlockPos outside(RaidView view) {
        BlockPos at = view.breachAt;
        return along(at, at.m_123341_() - view.target.m_123341_(),
                at.m_123343_() - view.target.m_123343_(), 2.0);
    }

    /** A point {@code go} blocks from origin along (dx,dz), on the origin's Y. */
    private static BlockPos along(BlockPos from, double dx, double dz, double go) {
        double length = Math.sqrt(dx * dx + dz * dz);
        // When origin and direction point coincide there is no direction, so the origin itself is
        // returned.
        if (length < 0.001) return from;
        return BlockPos.m_274561_(from.m_123341_() + 0.5 + dx / length * go,
                from.m_123342_(), from.m_123343_() + 0.5 + dz / length * go);
    }

    /** Up to {@link #FALL_BACK} blocks from the camp toward where the raid came from. */
    private static BlockPos fallBack(RaidView view) {
        double dx = view.from.m_123341_() - view.camp.m_123341_();
        double dz = view.from.m_123343_() - view.camp.m_123343_();
        double length = Math.sqrt(dx * dx + dz * dz);
        // Under one block from the camp there is no usable direction, so the camp is the spot.
        if (length < 1.0) return view.camp;
        // Capped so a distant origin still gives a point no more than 32 blocks out.
        double go = Math.min(length, FALL_BACK);
        return BlockPos.m_274561_(view.camp.m_123341_() + 0.5 + dx / length * go,
                view.camp.m_123342_(), view.camp.m_123343_() + 0.5 + dz / length * go);
    }

    private double horizontal(BlockPos to) {
        // Measured to the block centre, matching the +0.5 used when building targets.
        double dx = this.mob.m_20185_() - (to.m_123341_() + 0.5);
        double dz = this.mob.m_20189_() - (to.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Override
    public void m_8037_() {
        BlockPos to = this.wanted();
        var link = this.mind.home;
        RaidView view = link != null ? RaidDirector.view(link.nestId, link.raid) : null;
        // Returning leaves the trek untouched; stop() clears it once canContinue fails.
        if (to == null || view == null) return; // stop() runs when the raid closes
        // Re-targets the trek only on a new spot, so its path and stall tracking survive while the
        // goal stays the same.
        if (!to.equals(this.goal)) {
            this.goal = to;
            this.trek.to(to);
        }
        // The camp stage arrives within one block; other stages accept two.
        boolean there = this.trek.tick(1.0, view.stage == RaidStage.CAMP ? 1.0 : 2.0);
        // Raiders holding a spot short of the target face the target once there.
        boolean posted = view.stage == RaidStage.CAMP
                || (view.stage == RaidStage.ASSAULT && !to.equals(view.target));
        if (posted && there) {
            this.mob.m_21563_().m_24946_(view.target.m_123341_() + 0.5,
                    this.mob.m_20188_(), view.target.m_123343_() + 0.5);
        }
        // Only overwrite an empty label or one this goal set.
        if (this.mind.task == null || this.mind.task == ZombieMind.Activity.CAMP
                || this.mind.task == ZombieMind.Activity.RETREAT) {
            // Outside retreat, a raider not posted gets no label at all.
            this.mind.task = view.stage == RaidStage.RETREAT
                    ? ZombieMind.Activity.RETREAT
                    : posted ? ZombieMind.Activity.CAMP : null;
        }
    }
}
