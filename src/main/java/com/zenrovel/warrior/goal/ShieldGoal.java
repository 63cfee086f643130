package com.zenrovel.warrior.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.ShieldBash;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.WarriorState;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The shieldbearer's stances: <b>wall</b> (walk to an ordered wall post and hold it), <b>hold</b> (stand
 * in a raid breach cell), <b>cover</b> (stand between a raid worker and the player threatening it, facing
 * the threat) and <b>engage</b> (chase the target with the shield raised). On top of the stances it runs
 * the {@link ShieldBash} shove and the {@link #STRIKE_EVERY strike rhythm} (lower the shield, swing,
 * raise it again). It only runs while {@link #shielded} holds.
 */
public class ShieldGoal extends Goal {

    public enum Mode { WALL, HOLD, COVER, ENGAGE }

    /** Pace for the path to a held breach cell. */
    public static final double HOLD_SPEED = 1.0;

    /** Search radius around the shieldbearer for a ward. */
    public static final double WARD_RANGE = 12.0;

    /** Radius around a ward in which a player is looked for, and the range at which the ward's attacker still threatens it. */
    public static final double THREAT_RANGE = 16.0;

    /** Any counted player this close to a ward threatens it. */
    public static final double THREAT_NEAR = 8.0;

    public static final double OWN_TARGET = 4.0;

    /** How long a cover pairing is kept without a rescan, and how long a wall post may stay unreached. */
    public static final int STICK = 60;

    /** A "hurt recently" memory counts hits no older than this many ticks. */
    public static final int HURT_RECENT = 60;

    public static final int PLACE_WITHIN = 60;

    /** Ticks without closing on the target before a wall post is abandoned. */
    public static final int NO_PROGRESS = 40;

    /** The grace after an abandoned wall before it may be set again (see {@code leaveWall}). */
    public static final int FREE = 200;

    /** Closer must be genuinely closer by this much, or it was not progress. */
    public static final double PROGRESS = 0.5;

    /** How far in FRONT of the ward the cover stands, along the line to the threat. */
    public static final double COVER_GAP = 1.5;

    /** Within this distance of its target the shieldbearer fights rather than covers, and does not give way. */
    public static final double YIELD_NEAR = 4.0;

    /** Within this of the wall post the mob counts as in place. */
    public static final double CLOSE = 1.2;

    /** How often the pairing scan and hold-cell lookup are re-answered. */
    public static final int SCAN = 20;

    /** How often a path is re-issued while walking or chasing. */
    public static final int REPATH = 10;

    /** Ticks between shield bash attempts. */
    public static final int SHOVE = 5;

    /** Minimum ticks between strikes. */
    public static final int STRIKE_EVERY = 20;

    /** Length in ticks of the lowered-shield strike window. */
    public static final int WINDOW = 10;

    /** Tick within the strike window on which the swing is made. */
    public static final int SWING_AT = 3;

    /** Ticks the goal stands down after giving way. */
    public static final int YIELD = 100;

    /** How long a claimed breach hold lasts when the raid set no end. */
    public static final int HOLD_TICKS = 600;

    /** The "never" value for the cooldown stamps, far enough below zero that ticks+cooldown cannot wrap. */
    private static final long LONG_AGO = Long.MIN_VALUE / 4;

    /** Id of the temporary attack-damage bonus added for a single shield strike. */
    private static final java.util.UUID STRIKE_ID =
            java.util.UUID.fromString("5b0d8a39-2f0b-4c8e-9a41-7f3c1d2e8821");

    /**
     * Whether the mob is a shieldbearer whose shield is not knocked down and which is not berserk.
     */
    public static boolean shielded(Mob mob, long now) {
        return WarriorKind.of(mob) == WarriorKind.SHIELDBEARER
                && !ShieldBash.shieldDown(mob, now)
                && !Berserk.is(mob);
    }

    private final PathfinderMob mob;
    private final ZombieMind mind;

    /** The current stance. */
    @Nullable
    private Mode mode;
    /** The protectee of the current pairing, and the player threatening it. */
    @Nullable
    private Mob ward;
    @Nullable
    private Player threat;
    /** The held breach cell, or {@code null} when there is nothing to hold. */
    @Nullable
    private BlockPos cell;
    /** The assault the hold cell was claimed for. */
    @Nullable
    private RaidView holdView;
    /** The raid the {@link #cellAt standing cell} was worked out against, the breach it was worked out FROM,
     *  and how many blocks were broken when it was. */
    @Nullable
    private RaidView cellFor;
    @Nullable
    private BlockPos cellAt;
    @Nullable
    private BlockPos cellBreach;
    /**
     * cellFor starts null, so the first call always works out the cell. The -1 is replaced on that
     * first call.
     */
    private int cellBroken = -1;

    /** Tick stamps for the next scan, repath and shove. */
    private long nextScan;
    private long nextPath;
    private long nextShove;
    /** The goal stands down until this tick after giving way. */
    private long yieldUntil;
    /** When the last strike was swung. */
    private long lastStrike = LONG_AGO;

    /** When the current ward was set — the pairing is kept without a rescan for up to {@link #STICK} ticks. */
    private long wardSince;
    /** When wall mode was entered. */
    private long wallSince;
    /** The last tick the wall post was inside {@link #CLOSE} of the mob; {@code LONG_AGO} until reached. */
    private long inPlaceAt = LONG_AGO;
    /** When the distance to the target last closed by {@link #PROGRESS}; {@code -1} until the post is reached
     *  with a target. */
    private long progressAt = -1;
    private double progressDist;
    /** The strike window: ticks since the shield was lowered, or {@code -1} while guarding. */
    private int window = -1;

    public ShieldGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        // The goal claims movement and looking, so other goals using those flags cannot run
        // alongside it.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Nullable
    public Mode mode() {
        return mode;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        long now = mob.m_9236_().m_46467_();
        // During a yield the goal cannot start at all. m_8045_ applies the same check, so a
        // running goal stops when it gives way.
        if (now < yieldUntil || !ready(now)) {
            return false;
        }
        mode = choose(now);
        return mode != null;
    }

    @Override
    public boolean m_8045_() {
        long now = mob.m_9236_().m_46467_();
        return mode != null && now >= yieldUntil && ready(now);
    }

    @Override
    public void m_8056_() {
        window = -1;
        // Zero makes the shove due on the first tick the goal runs.
        nextShove = 0;
        if (mode == Mode.WALL) {
            enterWall(mob.m_9236_().m_46467_());
        }
    }

    /**
     * Restarts the wall clocks whenever wall mode is entered.
     */
    private void enterWall(long now) {
        wallSince = now;
        inPlaceAt = LONG_AGO;
        progressAt = -1;
    }

    @Override
    public void m_8041_() {
        lower();
        mob.m_21573_().m_26573_();
        mob.m_21561_(false);
        // Only tasks this goal sets are cleared, so an activity set elsewhere is left in place.
        if (mind.task == ZombieMind.Activity.COVER || mind.task == ZombieMind.Activity.HOLD_BREACH || mind.task == ZombieMind.Activity.SHIELD_WALL) {
            mind.task = null;
        }
        mode = null;
        window = -1;
        ward = null;
        threat = null;
        cell = null;
        holdView = null;
    }

    /**
     * Whether the goal may act: shield usable, not riding, no siege activity, not scattering, and while
     * heading home only with a live target close by.
     */
    private boolean ready(long now) {
        if (!shielded(mob, now) || mob.m_20159_() || mind.siegeActivity != null) {
            return false;
        }
        // Scattering takes precedence.
        if (mind.scatterFrom != null && now < mind.scatterUntil) {
            return false;
        }
        // On the way home only a target within 8 blocks keeps the goal running.
        NestLink link = mind.home;
        if (link != null && (link.phase == NestLink.Phase.RETURNING || link.phase == NestLink.Phase.JOINING || link.phase == NestLink.Phase.BEDTIME)) {
            LivingEntity target = liveTarget();
            // 64 is 8 squared, so this means a target within 8 blocks.
            return target != null && mob.m_20280_(target) <= 64.0;
        }
        return true;
    }

    /**
     * Picks the stance: the ordered wall while no target is close, else a breach hold during an assault,
     * else cover for a threatened ward, else engaging the target.
     */
    @Nullable
    private Mode choose(long now) {
        LivingEntity target = liveTarget();
        // The wall order stands unless a target is within 6 blocks.
        if (mind.wallSlot != null && now < mind.wallUntil
                && (target == null || mob.m_20280_(target) > CaptainOrders.CHARGE * CaptainOrders.CHARGE)) {
            return Mode.WALL;
        }
        boolean near = target != null && mob.m_20280_(target) < YIELD_NEAR * YIELD_NEAR;
        if (now >= nextScan) {
            nextScan = now + SCAN;
            NestLink link = mind.home;
            boolean raider = link != null && link.phase == NestLink.Phase.RAID;
            RaidView view = raider ? assault(link) : null;
            cell = view != null ? holdCell(view, now) : null;
            holdView = cell != null ? view : null;
            // A still-valid pairing is kept for STICK ticks before it is looked for again.
            boolean keep = cell == null && !near && now - wardSince < STICK && coverStillGood();
            if (!keep) {
                Mob was = ward;
                ward = null;
                threat = null;
                // A raider only looks for a ward while its raid is in the assault stage.
                if (cell == null && !near && (!raider || view != null)) {
                    findWard();
                }
                // wardSince moves only when a different ward is found. Re-finding the same ward
                // keeps the old stamp, so after STICK ticks that pairing is rechecked on every
                // scan.
                if (ward != null && ward != was) {
                    wardSince = now;
                }
            }
        }
        if (cell != null) {
            return Mode.HOLD;
        }
        if (ward != null && !near && coverStillGood()) {
            return Mode.COVER;
        }
        return target != null ? Mode.ENGAGE : null;
    }

    @Override
    public void m_8037_() {
        long now = mob.m_9236_().m_46467_();
        Mode was = mode;
        mode = choose(now);
        if (mode != was) {
            // A stance change cancels any strike in progress. The new stance raises the shield
            // again through guard() or rhythm().
            if (window >= 0) window = -1;
            if (mode == Mode.WALL) {
                enterWall(now);
            }
        }
        if (mode == null) {
            return;
        }
        LivingEntity target = liveTarget();
        switch (mode) {
            case WALL -> wall(now, target);
            case HOLD -> hold(now, target);
            case COVER -> cover(now);
            case ENGAGE -> engage(now, target);
        }
        // The shove runs only while guarding, never mid-strike.
        if (mode != null && window < 0 && now >= nextShove && mob.m_9236_() instanceof ServerLevel sl) {
            nextShove = now + SHOVE;
            NestLink link = mind.home;
            RaidView view = link != null && link.phase == NestLink.Phase.RAID ? assault(link) : null;
            ShieldBash.shove(sl, mob, WarriorState.of(mind), view, now);
        }
    }

    /**
     * Walks to the wall post and holds it facing the wall direction, shield raised. The post is given up
     * when it stays unreached for {@link #STICK} ticks, or when the target is not closed on by
     * {@link #PROGRESS} within {@link #NO_PROGRESS} ticks.
     */
    private void wall(long now, @Nullable LivingEntity target) {
        mind.task = ZombieMind.Activity.SHIELD_WALL;
        mob.m_21561_(false);
        Vec3 spot = mind.wallSlot;
        double dx = spot.f_82479_ - mob.m_20185_();
        double dz = spot.f_82481_ - mob.m_20189_();
        double flat = dx * dx + dz * dz;
        if (flat <= CLOSE * CLOSE) {
            inPlaceAt = now;
            // The progress clock starts only once the post is reached with a target present.
            // Walking to the post therefore never counts as failing to close on the target.
            if (progressAt < 0 && target != null) {
                progressAt = now;
                progressDist = mob.m_20270_(target);
            }
        }
        // Until the post is first reached, inPlaceAt is LONG_AGO, so the clock runs from
        // wallSince. For example, entering wall mode at tick 100 and never arriving gives up the
        // post at tick 161. Once the post has been reached, the clock runs from the last tick the
        // mob was within CLOSE, so drifting away for more than STICK ticks also gives it up.
        if (now - Math.max(wallSince, inPlaceAt) > STICK) {
            leaveWall(now);
            return;
        }
        if (progressAt >= 0 && target != null) {
            double d = mob.m_20270_(target);
            // Only a real gain of more than PROGRESS counts. For example, with progressDist 5.0, a
            // distance of 4.6 is not progress but 4.4 is, and 4.4 becomes the new baseline.
            // Without such a gain for NO_PROGRESS ticks (40), the wall is abandoned.
            if (d < progressDist - PROGRESS) {
                progressDist = d;
                progressAt = now;
            } else if (now - progressAt >= NO_PROGRESS) {
                leaveWall(now);
                return;
            }
        }
        double pace = SZConfig.warriorShieldSpeed();
        // Within 0.4 blocks the mob stops instead of nudging, which avoids jitter around the post.
        if (flat > 0.4 * 0.4) {
            // Near the post and on about the same level, the mob steers straight there with the
            // move control and drops any path. Farther away it re-paths every REPATH ticks.
            if (flat < 2.0 * 2.0 && Math.abs(spot.f_82480_ - mob.m_20186_()) < 1.0) {
                if (!mob.m_21573_().m_26571_()) mob.m_21573_().m_26573_();
                mob.m_21566_().m_6849_(spot.f_82479_, mob.m_20186_(), spot.f_82481_, pace);
            } else if (now >= nextPath) {
                nextPath = now + REPATH;
                mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, pace);
            }
        } else {
            mob.m_21573_().m_26573_();
        }
        Vec3 face = mind.wallFace;
        if (face != null) {
            face(face);
        }
        guard();
    }

    /**
     * Stands in the breach cell, striking a target in reach and otherwise guarding toward the raid target.
     * Gives way when there is no full path to the cell.
     */
    private void hold(long now, @Nullable LivingEntity target) {
        mind.task = ZombieMind.Activity.HOLD_BREACH;
        Vec3 spot = Vec3.m_82539_(cell);
        double dx = spot.f_82479_ - mob.m_20185_();
        double dz = spot.f_82481_ - mob.m_20189_();
        double flat = dx * dx + dz * dz;
        // 0.09 is 0.3 squared, so the cell counts as reached within 0.3 blocks horizontally and 1
        // block vertically.
        if (flat > 0.09 || Math.abs(spot.f_82480_ - mob.m_20186_()) > 1.0) {
            if (flat < 1.5 * 1.5 && Math.abs(spot.f_82480_ - mob.m_20186_()) < 1.0) {
                if (!mob.m_21573_().m_26571_()) {
                    mob.m_21573_().m_26573_();
                }
                mob.m_21566_().m_6849_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.6);
            } else if (now >= nextPath) {
                nextPath = now + REPATH;
                net.minecraft.world.level.pathfinder.Path path = mob.m_21573_().m_7864_(cell, 0);
                // A path that exists but does not reach the cell makes the mob give way for YIELD
                // ticks, leaving the cell to others.
                if (path != null && !path.m_77403_()) {
                    // The cell cannot be reached from here: step aside.
                    if (mob.m_20148_().equals(holdView.breachHolder)) {
                        holdView.breachHolder = null;
                    }
                    giveWay(now);
                    return;
                }
                if (path != null) {
                    mob.m_21573_().m_26536_(path, HOLD_SPEED);
                }
            }
        } else {
            mob.m_21573_().m_26573_();
        }
        if (target != null && inReach(target)) {
            face(target.m_146892_());
            rhythm(now, target, true);
        } else {
            // holdView is set whenever cell is set, because choose() assigns both together.
            face(Vec3.m_82512_(holdView.target).m_82520_(0.0, 1.0, 0.0));
            window = -1;
            guard();
        }
    }

    /**
     * Stands between the ward and its threat, facing the threat with the shield raised.
     */
    private void cover(long now) {
        mind.task = ZombieMind.Activity.COVER;
        mob.m_21561_(false);
        // The post is COVER_GAP blocks from the ward toward the threat.
        Vec3 from = ward.m_20182_();
        Vec3 toward = threat.m_20182_().m_82546_(from);
        double length = Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_);
        // When the threat stands almost on top of the ward, the direction is undefined, so the
        // ward's own position is used instead of dividing by a near-zero length.
        Vec3 spot = length < 1.0e-3
                ? from
                : from.m_82520_(toward.f_82479_ / length * COVER_GAP, 0.0, toward.f_82481_ / length * COVER_GAP);
        double dx = spot.f_82479_ - mob.m_20185_();
        double dz = spot.f_82481_ - mob.m_20189_();
        double flat = dx * dx + dz * dz;
        double pace = SZConfig.warriorShieldSpeed();
        if (flat > 0.5 * 0.5) {
            if (flat < 2.0 * 2.0 && Math.abs(spot.f_82480_ - mob.m_20186_()) < 1.0) {
                if (!mob.m_21573_().m_26571_()) mob.m_21573_().m_26573_();
                mob.m_21566_().m_6849_(spot.f_82479_, mob.m_20186_(), spot.f_82481_, 0.8 * pace);
            } else if (now >= nextPath) {
                nextPath = now + REPATH;
                net.minecraft.world.level.pathfinder.Path path = mob.m_21573_().m_7864_(BlockPos.m_274446_(spot), 1);
                // If the cover spot cannot be reached fully, the mob paths toward the ward so it
                // still ends up close.
                if (path == null || !path.m_77403_()) {
                    path = mob.m_21573_().m_6570_(ward, 1);
                }
                if (path != null) {
                    mob.m_21573_().m_26536_(path, pace);
                }
            }
        } else {
            mob.m_21573_().m_26573_();
        }
        face(threat.m_146892_());
        guard();
    }

    /** The contact row: the plain chase, with the rhythm's lower/strike on the target in reach. */
    private void engage(long now, LivingEntity target) {
        if (mind.task == ZombieMind.Activity.COVER || mind.task == ZombieMind.Activity.HOLD_BREACH || mind.task == ZombieMind.Activity.SHIELD_WALL) {
            mind.task = null;
        }
        mob.m_21561_(true);
        double distSq = mob.m_20280_(target);
        if (now >= nextPath) {
            nextPath = now + REPATH;
            if (distSq > CLOSE * CLOSE) {
                mob.m_21573_().m_5624_(target, SZConfig.warriorShieldSpeed());
                net.minecraft.world.level.pathfinder.Path path = m_26570_path();
                // Give way when the target cannot be reached and is not already close.
                if (path != null && !path.m_77403_() && distSq > YIELD_NEAR * YIELD_NEAR) {
                    giveWay(now);
                    return;
                }
            } else {
                mob.m_21573_().m_26573_();
            }
        }
        face(target.m_146892_());
        rhythm(now, target, inReach(target));
    }

    private net.minecraft.world.level.pathfinder.Path m_26570_path() {
        return mob.m_21573_().m_26570_();
    }

    /**
     * Guards between strikes. When a strike is due and the target is in reach the shield is lowered; the
     * swing comes on tick {@link #SWING_AT} of the window (hitting only if the target is still in reach),
     * and the shield goes back up after {@link #WINDOW} ticks.
     */
    private void rhythm(long now, LivingEntity target, boolean reach) {
        if (window >= 0) {
            window++;
            // The swing and lastStrike are stamped on tick SWING_AT, even when the target has left
            // reach and no hit lands. This keeps strikes at least STRIKE_EVERY ticks apart.
            if (window == SWING_AT) {
                lastStrike = now;
                mob.m_6674_(InteractionHand.MAIN_HAND);
                if (inReach(target)) {
                    strike(target);
                }
            }
            // The window closes after WINDOW ticks and the shield goes back up. The next lowering
            // is then gated by STRIKE_EVERY counted from the swing.
            if (window >= WINDOW) {
                window = -1;
                guard();
            }
        } else if (reach && now - lastStrike >= STRIKE_EVERY) {
            window = 0;
            lower();
        } else {
            guard();
        }
    }

    /**
     * Abandons the wall: blocks new walls for {@link #FREE} ticks and releases the order.
     */
    private void leaveWall(long now) {
        mind.wallFreeUntil = now + FREE;
        CaptainOrders.dismiss(mind);
        mode = null;
    }

    /**
     * Attacks the target with the configured bonus added to attack damage for this one hit only.
     */
    private void strike(LivingEntity target) {
        int bonus = SZConfig.warriorShieldStrikeBonus();
        net.minecraft.world.entity.ai.attributes.AttributeInstance damage
                = bonus > 0 ? mob.m_21051_(Attributes.f_22281_) : null;
        if (damage != null) {
            // Any modifier left under STRIKE_ID is removed before the bonus is added, so the same
            // id is never added twice. The finally block takes the bonus off again even if the
            // attack throws, so it lasts for this one hit only.
            damage.m_22120_(STRIKE_ID);
            damage.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    STRIKE_ID, "Shield strike", bonus,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        }
        try {
            mob.m_7327_(target);
        } finally {
            if (damage != null) {
                damage.m_22120_(STRIKE_ID);
            }
        }
    }

    /**
     * Stands down for {@link #YIELD} ticks and stops moving.
     */
    private void giveWay(long now) {
        // mode is cleared as well, so the current tick's handlers and the shove step see no
        // stance.
        yieldUntil = now + YIELD;
        mode = null;
        mob.m_21573_().m_26573_();
    }

    @Nullable
    private LivingEntity liveTarget() {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            return null;
        }
        // Creative or spectator players are treated as no target at all.
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) {
            return null;
        }
        return target;
    }

    private boolean inReach(LivingEntity target) {
        double arm = mob.m_20205_() * 2.0;
        // Reach grows with both widths. For example, with a mob width of 0.6 the arm is 1.2, so a
        // target of width 0.6 is in reach at a squared distance of 1.44 + 0.6 = 2.04, about 1.43
        // blocks. The second check must also pass.
        return mob.m_20280_(target) <= arm * arm + target.m_20205_() && mob.m_21574_().m_148306_(target);
    }

    /** Raise the shield (no-op if already up). */
    private void guard() {
        // The shield is raised again whenever the mob is not using its off hand, including when
        // the main hand is in use.
        if (!mob.m_6117_() || mob.m_7655_() != InteractionHand.OFF_HAND) {
            mob.m_6672_(InteractionHand.OFF_HAND);
        }
    }

    /** Drop the shield (no-op if it is down). */
    private void lower() {
        // Using the item is stopped only when the item is a shield, so other item use is left
        // alone.
        if (mob.m_6117_() && WarriorKind.isShield(mob.m_21211_())) {
            mob.m_5810_();
        }
    }

    /**
     * Looks at the point, and while the mob is nearly still also snaps its body and head to face it.
     */
    private void face(Vec3 at) {
        mob.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 30.0F, 30.0F);
        // When moving, the mob only looks at the point. Its body follows its own movement.
        if (mob.m_20184_().m_165925_() < 0.003) {
            // atan2 gives the angle from the +X axis; subtracting 90 degrees turns it into the
            // entity yaw convention. Body, head and rotation are all set so the mob faces the
            // point at once.
            float yaw = (float) (Mth.m_14136_(at.f_82481_ - mob.m_20189_(), at.f_82479_ - mob.m_20185_()) * (180F / Math.PI)) - 90F;
            mob.m_146922_(yaw);
            mob.m_5618_(yaw);
            mob.m_5616_(yaw);
        }
    }

    // ------------------------------------------------------------------
    // The breach hold
    // ------------------------------------------------------------------

    /**
     * The raid this mob is assaulting in, or {@code null} for guards and outside the ASSAULT stage.
     */
    @Nullable
    private static RaidView assault(NestLink link) {
        if (link.raidRole == RaidRole.GUARD) return null;
        RaidView view = RaidDirector.view(link.nestId, link.raid);
        return view != null && view.stage == RaidStage.ASSAULT ? view : null;
    }

    /**
     * The breach cell this shieldbearer holds, or {@code null}. The cell is claimed by the first
     * shieldbearer to get it; another may not take it while the holder is a living shieldbearer or while a
     * nearer raiding shieldbearer exists. A new claim starts a {@link #HOLD_TICKS} hold when the raid set
     * no end.
     */
    @Nullable
    private BlockPos holdCell(RaidView view, long now) {
        if (!view.breach || view.breachAt == null || view.zone == null) {
            return null;
        }
        // A negative breachHoldEnd means no end has been set yet. Once the end tick passes, the
        // cell is no longer held.
        if (view.breachHoldEnd >= 0 && now >= view.breachHoldEnd) {
            return null;
        }
        if (!(mob.m_9236_() instanceof ServerLevel sl)) {
            return null;
        }
        BlockPos at = standCell(sl, view);
        if (at == null || !view.zone.breakable(at)) {
            return null;
        }
        UUID me = mob.m_20148_();
        if (!me.equals(view.breachHolder)) {
            // The claim holds while its holder is alive and still a shieldbearer. A dead holder,
            // or one that has changed kind, frees the cell.
            if (view.breachHolder != null && sl.m_8791_(view.breachHolder) instanceof Mob holder
                    && holder.m_6084_() && WarriorKind.of(holder) == WarriorKind.SHIELDBEARER) {
                return null;
            }
            if (nearerShieldbearer(sl, view, at)) {
                return null;
            }
            view.breachHolder = me;
            // The end is set only by the first claim that finds none. A later takeover keeps the
            // existing deadline.
            if (view.breachHoldEnd < 0) {
                view.breachHoldEnd = now + HOLD_TICKS;
            }
        }
        return at;
    }

    /**
     * The cell to stand in: the broken block nearest the breach, dropped through up to {@link #STAND_DROP}
     * broken blocks below it. Cached until the raid, the breach or the broken count changes; {@code null}
     * unless the cell and the one above it are free.
     */
    @Nullable
    private BlockPos standCell(ServerLevel sl, RaidView view) {
        // The stand cell is recomputed only when the raid, the breach position or the broken count
        // changes. Otherwise the cached cell is reused and only rechecked for being free.
        if (cellFor != view || cellBroken != view.brokenCount() || !view.breachAt.equals(cellBreach)) {
            cellFor = view;
            cellBroken = view.brokenCount();
            cellBreach = view.breachAt;
            BlockPos at = view.brokenNearest(view.breachAt);
            // The mob drops at most STAND_DROP blocks, and only through broken blocks, so it
            // stands on the floor of the opening rather than on the opening's lip.
            for (int i = 0; at != null && i < STAND_DROP && view.brokenAt(at.m_7495_()); i++) {
                at = at.m_7495_();
            }
            cellAt = at;
        }
        // Both the cell and the one above it must be free, so there is room for a two-block-tall
        // mob.
        if (cellAt != null && free(sl, cellAt) && free(sl, cellAt.m_7494_())) {
            return cellAt;
        }
        return null;
    }

    /** Whether another living, raiding (non-guard) shieldbearer of the same raid is nearer to the cell. */
    private boolean nearerShieldbearer(ServerLevel sl, RaidView view, BlockPos at) {
        Vec3 centre = Vec3.m_82539_(at);
        double mine = mob.m_20238_(centre);
        // Only shieldbearers within 24 blocks of the cell are compared. Ties with this mob's
        // distance do not count as nearer.
        return !sl.m_6443_(Mob.class, new net.minecraft.world.phys.AABB(at).m_82400_(24), m -> {
            if (m == mob || !m.m_6084_() || WarriorKind.of(m) != WarriorKind.SHIELDBEARER
                    || m.m_20238_(centre) >= mine) {
                return false;
            }
            ZombieMind other = ZombieMind.get(m);
            NestLink link = other != null ? other.home : null;
            return link != null && link.phase == NestLink.Phase.RAID
                    && link.nestId == view.nestId && link.raid == view.raidId
                    && link.raidRole != RaidRole.GUARD;
        }).isEmpty();
    }

    /**
     * Picks the nearest ward within {@link #WARD_RANGE} that a counted player within {@link #THREAT_RANGE}
     * of it threatens, and remembers that player as the threat.
     */
    private void findWard() {
        double best = Double.MAX_VALUE;
        for (Mob m : mob.m_9236_().m_6443_(Mob.class, mob.m_20191_().m_82400_(WARD_RANGE), m ->
                m != mob && m.m_6084_() && isWard(m))) {
            // The threat is the player found near the ward that passes ShieldBash.counted. Other
            // players are ignored.
            Player player = mob.m_9236_().m_5788_(m.m_20185_(), m.m_20186_(), m.m_20189_(),
                    THREAT_RANGE, ShieldBash::counted);
            double d = mob.m_20280_(m);
            // Of all threatened wards in range, the one nearest to this mob wins, together with
            // the player found near it.
            if (player != null && threatened(m, player) && d < best) {
                best = d;
                ward = m;
                threat = player;
            }
        }
    }

    private boolean coverStillGood() {
        return ward != null && ward.m_6084_() && threat != null && ShieldBash.counted(threat) && isWard(ward)
                && threatened(ward, threat);
    }

    /** A player threatens the ward when within {@link #THREAT_NEAR} of it, or within {@link #THREAT_RANGE}
     *  when it is the ward's attacker and hurt it within {@link #HURT_RECENT} ticks. */
    private static boolean threatened(Mob ward, Player player) {
        double d = ward.m_20280_(player);
        return d <= THREAT_NEAR * THREAT_NEAR
                || (d <= THREAT_RANGE * THREAT_RANGE
                        && ward.m_21188_() == player
                        && ward.f_19797_ - ward.m_21213_() < HURT_RECENT);
    }

    /**
     * Whether the mob is worth covering: of this nest (or any, when this mob has no nest), and either a
     * raiding BREAKER, THIEF, COLLECTOR or QUENCHER, or a digger, miner or builder (not a
     * {@link SpecialZombie}) with a siege activity.
     */
    private boolean isWard(Mob m) {
        ZombieMind other = ZombieMind.get(m);
        // A mob with no nest may cover any ward that has a mind. A mob with a nest may only cover
        // wards of the same nest.
        if (other == null || (mind.home != null
                && (other.home == null || other.home.nestId != mind.home.nestId))) {
            return false;
        }
        NestLink link = other.home;
        if (link != null && link.phase == NestLink.Phase.RAID) {
            switch (link.raidRole) {
                case BREAKER, THIEF, COLLECTOR, QUENCHER -> { return true; }
                default -> { }
            }
        }
        // Siege workers count only if they are ordinary zombies with a digger, miner or builder
        // role.
        if (!(m instanceof SpecialZombie) && other.siegeActivity != null) {
            Role role = Role.of(m);
            if (role == Role.DIGGER || role == Role.MINER || role == Role.BUILDER) return true;
        }
        return false;
    }
    /** Foot blocks under the broken opening, max. */
    private static final int STAND_DROP = 2;

    /** Whether the block at the position has an empty collision shape. */
    private static boolean free(ServerLevel sl, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = com.zenrovel.nest.NestAccess.state(sl, pos);
        return state != null && state.m_60812_(sl, pos).m_83281_();
    }

    @Override
    public String toString() {
        Entity w = ward;
        return "ShieldGoal[" + mode + (w != null ? " ward " + w.m_19879_() : "")
                + (cell != null ? " cell " + cell.m_123344_() : "") + ", window " + window + ", yield " + yieldUntil
                + "]";
    }

}
