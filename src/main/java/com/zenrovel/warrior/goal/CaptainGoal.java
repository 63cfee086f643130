/*
 * Lets a captain zombie direct its squad against the player it is targeting. While it commands,
 * each tick periodically refreshes the squad and marks the player. It also forms a shield wall
 * that advances on the player in slots, ranks the rest of the squad behind that wall, sends
 * flankers when no wall stands, and lets Volley consider ranged attacks. Orders reach members as
 * slot, facing and expiry fields on their ZombieMind, and dismissWall clears them when the
 * commanded player changes or the goal stops. The nested KeepBack goal reads the same player and
 * squadAhead state to hold the captain 10 to 14 blocks off while his squad is closer.
 */
package com.zenrovel.warrior.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.horde.Volley;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.ShieldBash;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class CaptainGoal extends Goal {

    /**
     * Intervals in game ticks, compared with level game time; NO_WALL is both the wall cooldown
     * after a wall breaks and the lease on each wall and follow order.
     */
    public static final int MARK_EVERY = 40;
    public static final int FLANK_EVERY = 200;
    public static final int WALL_EVERY = 20;
    public static final int HORN_EVERY = 200;
    public static final int RELAY = 60;
    public static final int NO_WALL = 200;

    /**
     * Distances in blocks; they are squared wherever they are compared with squared distances.
     */
    public static final double STEP = 2.0;
    public static final double SEE = 32.0;
    public static final double BACK_MIN = 10.0;
    public static final double BACK_MAX = 14.0;
    public static final double BACK_TO = 12.0;
    public static final double CORNERED = 3.0;
    public static final double IN_SLOT = 1.2;

    /**
     * A time far in the past, so the wall cooldown check passes before any wall has broken up.
     */
    private static final long LONG_AGO = Long.MIN_VALUE / 4;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final KeepBack keepBack = new KeepBack();

    @Nullable private Player player;
    /**
     * Refreshed only on mark ticks, so wall, follow and flank steps may use a list up to 40 ticks
     * old.
     */
    private List<Mob> squad = List.of();
    /**
     * True when any squad member was nearer the player than the captain at the last mark; KeepBack
     * and keepsBack depend on it.
     */
    private boolean squadAhead;

    /**
     * Wall members in lateral order, so member i takes slot i.
     */
    private final List<Mob> wall = new ArrayList<>();
    /**
     * Mobs given follow spots on the last pass, remembered so their spots can be cleared once they
     * drop out.
     */
    private final List<Mob> followers = new ArrayList<>();
    /**
     * Distance of the wall slots from the player; it starts at the members' mean distance minus
     * one step and shrinks as the wall advances.
     */
    private double gap;
    /**
     * Horizontal unit vector from the player toward the captain; it starts as (0, -1) and keeps
     * its last value when the captain stands on the player's spot.
     */
    private double dirX, dirZ = -1;
    /**
     * Player position at the last lay; null forces the next pass to re-lay.
     */
    @Nullable private Vec3 laidAt;

    private long nextMark;
    private long nextFlank;
    private long nextWall;
    private long laidTime;
    private long noWallUntil = LONG_AGO;
    private long nextVolleyLook;
    private int turn;
    /**
     * Last player gestured at while marking, so the gesture repeats only for a new player or for
     * newly ordered members.
     */
    @Nullable private Player pointedAt;

    public CaptainGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    /**
     * The companion goal that does the moving; this goal claims no flags, so it can run beside
     * goals that do.
     */
    public Goal keepBack() {
        return keepBack;
    }

    public boolean commanding() {
        return player != null;
    }

    /**
     * True only for the commanded player, when a member was nearer at the last mark and the
     * captain is more than 10 blocks away (100 squared); CaptainLeapGoal uses it to skip calm
     * leaps.
     */
    public boolean keepsBack(LivingEntity target) {
        return player == target && squadAhead && mob.m_20280_(target) > BACK_MIN * BACK_MIN;
    }

    /**
     * True during the window after a landed leap, which CaptainLeapGoal sets through
     * leapFightUntil; KeepBack stays off so the captain fights where he came down.
     */
    private boolean fightsWhereHeLanded() {
        return mind.warrior != null && mob.m_9236_().m_46467_() < mind.warrior.leapFightUntil;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public boolean m_8036_() {
        player = commandedPlayer();
        return player != null;
    }

    /**
     * Switching to another player, or to none, first dismisses the wall and followers so no slots
     * stay aimed at the old one.
     */
    @Override
    public boolean m_8045_() {
        Player commanded = commandedPlayer();
        if (commanded != player) {
            dismissWall();
            player = commanded;
        }
        return player != null;
    }

    /**
     * Zeroed timers make the first tick mark, lay the wall and consider a volley at once;
     * nextFlank is kept, so the flank cooldown outlasts a restart.
     */
    @Override
    public void m_8056_() {
        nextMark = 0;
        nextWall = 0;
        nextVolleyLook = 0;
    }

    @Override
    public void m_8041_() {
        dismissWall();
        player = null;
        pointedAt = null;
        squad = List.of();
        squadAhead = false;
    }

    /**
     * Returns the target only for a captain that is not berserk, raging, riding or scattering, and
     * only when the target is alive and counted by ShieldBash.
     */
    @Nullable
    private Player commandedPlayer() {
        if (WarriorKind.of(mob) != WarriorKind.CAPTAIN) return null;
        if (Berserk.is(mob) || CaptainRage.is(mob) || mob.m_20159_()) return null;
        if (mind.scatterFrom != null && mob.m_9236_().m_46467_() < mind.scatterUntil) return null;

        LivingEntity target = mob.m_5448_();

        return target != null && target.m_6084_() && ShieldBash.counted(target) ? (Player) target : null;
    }

    @Override
    public void m_8037_() {
        Player p = player;

        if (p == null || !(mob.m_9236_() instanceof ServerLevel level)) return;

        long now = level.m_46467_();
        // marked also gates flanking below, so flanks are tried at most once per 40-tick mark.
        boolean marked = now >= nextMark;

        if (marked) {
            nextMark = now + MARK_EVERY;
            squad = CaptainOrders.squad(mob);
            double mine = mob.m_20280_(p);
            squadAhead = squad.stream().anyMatch(m -> m.m_20280_(p) < mine);

            // Marking needs the player within 32 blocks (1024 squared) and in the captain's line
            // of sight.
            if (mine <= SEE * SEE && mob.m_21574_().m_148306_(p)) {
                List<Mob> took = CaptainOrders.mark(level, mob, p, squad, now);

                // Gesture when the player is new to the captain or when marking handed out orders.
                if (pointedAt != p || !took.isEmpty()) {
                    pointedAt = p;
                    CaptainOrders.gesture(level, mob, p.m_20182_(), took);
                }
            }
        }

        if (now >= nextWall) {
            nextWall = now + WALL_EVERY;
            wall(p, now);
        }

        // Flanking needs a mark tick, its 200-tick cooldown and an empty wall; cooldown and turn
        // advance only when someone was actually sent.
        if (marked && now >= nextFlank && wall.isEmpty()) {
            List<Mob> sent = CaptainOrders.flank(squad, p, now, turn);

            if (!sent.isEmpty()) {
                nextFlank = now + FLANK_EVERY;
                turn++;
                CaptainOrders.gesture(level, mob, p.m_20182_(), sent);
            }
        }

        if (now >= nextVolleyLook) {
            nextVolleyLook = now + Volley.CHECK_EVERY;
            Volley.consider(level, mob, p, squad, now);
        }
    }

    /**
     * Runs every 20 ticks: decides whether a wall stands, advances its gap, re-lays it when
     * needed, then refreshes each member's orders and the ranks behind.
     */
    private void wall(Player p, long now) {
        List<Mob> members = CaptainOrders.wallMembers(mob, squad, now);
        double dist = Math.sqrt(mob.m_20280_(p));

        // No wall with fewer than two members, during the cooldown, or when a player who does not
        // shoot is within 10 blocks of the captain.
        if (members.size() < 2 || now < noWallUntil
                || (!CaptainOrders.shoots(p) && dist < BACK_MIN)) {
            dismissWall();
            return;
        }

        // near flags any member already in charge range; mean is the members' average distance to
        // the player.
        boolean near = false;
        double mean = 0;
        for (Mob m : members) {
            double d = m.m_20270_(p);
            near |= d <= CaptainOrders.CHARGE;
            mean += d / members.size();
        }

        boolean formed = !wall.isEmpty();
        // The advance per pass scales with the square of the shield speed: STEP 2.0 at speed 1.0
        // gives 2.0 blocks, at speed 0.5 gives 0.5.
        double pace = SZConfig.warriorShieldSpeed();
        double step = STEP * pace * pace;
        if (formed) {
            // Counts wall members that have not reached their slot yet.
            int lagging = 0;
            for (Mob m : wall) {
                ZombieMind other = ZombieMind.get(m);
                lagging += other != null && other.wallSlot != null
                        && !(flat(m.m_20182_(), other.wallSlot) > IN_SLOT * IN_SLOT) ? 0 : 1;
            }
            // The wall steps in only while at most one member is out of its slot. Example: mean 12
            // and step 2 give a fresh gap of 10, then 8, 6 and so on.
            if (lagging <= 1) gap -= step;
        } else {
            gap = mean - step;
        }

        // A member in charge range, or a gap shrunk to charge range, breaks the wall; if it had
        // formed, new walls wait 200 ticks.
        if (near || gap <= CaptainOrders.CHARGE) {
            if (formed) noWallUntil = now + NO_WALL;
            dismissWall();
            return;
        }

        Vec3 to = p.m_20182_();
        // Re-lay when membership changed, the player moved more than MOVED horizontally since the
        // last lay, or 60 ticks have passed.
        boolean changed = wall.size() != members.size() || !wall.containsAll(members);
        boolean moved = laidAt == null || flat(laidAt, to) > CaptainOrders.MOVED * CaptainOrders.MOVED;
        boolean stale = now - laidTime >= RELAY;

        if (changed || moved || stale) {
            // Members leaving the wall have their orders dismissed; those staying are overwritten
            // below.
            for (Mob m : wall) {
                ZombieMind other = ZombieMind.get(m);
                if (!members.contains(m) && other != null) CaptainOrders.dismiss(other);
            }

            Vec3 back = mob.m_20182_().m_82546_(to);
            double length = Math.sqrt(back.f_82479_ * back.f_82479_ + back.f_82481_ * back.f_82481_);
            // A captain on top of the player keeps the previous direction rather than dividing by
            // near zero.
            if (length > 1e-3) {
                dirX = back.f_82479_ / length;
                dirZ = back.f_82481_ / length;
            }

            // Gesture only when the wall is newly forming, not on every re-lay.
            if (wall.isEmpty() && mob.m_9236_() instanceof ServerLevel level) {
                CaptainOrders.gesture(level, mob, to, members);
            }

            laidAt = to;
            laidTime = now;
            // Sorting by lateral offset gives each slot to the member already on that side, so
            // members do not cross to reach slots.
            members.sort(Comparator.comparingDouble(m -> across(m.m_20182_(), to)));

            wall.clear();
            wall.addAll(members);
        }

        // Slots are recomputed every pass from the player's current position and gap, even without
        // a re-lay, so each advance takes effect.
        List<Vec3> slots = CaptainOrders.slots(to, to.m_82520_(dirX, 0, dirZ), gap, wall.size());
        Vec3 face = p.m_146892_();

        for (int i = 0; i < wall.size(); i++) {
            ZombieMind other = ZombieMind.get(wall.get(i));
            if (other == null) continue;
            other.wallSlot = slots.get(i);
            other.wallFace = face;
            // Each pass extends the orders by 200 ticks, so they lapse on their own only if passes
            // stop without a dismiss.
            other.wallUntil = now + NO_WALL;
        }

        follow(p, to, face, now);
    }

    /**
     * Ranks squad members chasing the same player, but not in the wall, behind it; excluded former
     * followers have their spot cleared.
     */
    private void follow(Player p, Vec3 to, Vec3 face, long now) {
        List<Mob> others = new ArrayList<>();

        for (Mob m : squad) {
            ZombieMind other = ZombieMind.get(m);
            if (other == null) continue;

            // Excluded: dead mobs, wall members, shieldbearers, berserkers, mobs targeting someone
            // else, and mobs no farther from the player than gap plus 0.5.
            if (!m.m_6084_() || wall.contains(m) || WarriorKind.of(m) == WarriorKind.SHIELDBEARER
                    || Berserk.is(m) || m.m_5448_() != p || m.m_20270_(p) <= gap + 0.5) {
                if (followers.contains(m)) {
                    other.followUntil = 0;
                    other.followSpot = null;
                }
                continue;
            }

            others.add(m);
        }

        others.sort(Comparator.comparingDouble(m -> to.m_82557_(m.m_20182_())));
        // Ranks are two wider than the wall. Example: a wall of 3 gives ranks of 5, so 7 followers
        // fill a rank of 5 nearest the player and a rank of 2 set 1.6 blocks farther back.
        int width = wall.size() + 2;

        for (int row = 0; row * width < others.size(); row++) {
            List<Mob> rank = new ArrayList<>(
                    others.subList(row * width, Math.min(others.size(), (row + 1) * width)));
            rank.sort(Comparator.comparingDouble(m -> across(m.m_20182_(), to)));

            double back = gap + CaptainOrders.FOLLOW_BEHIND + row * 1.6;
            List<Vec3> spots = CaptainOrders.slots(to, to.m_82520_(dirX, 0, dirZ), back, rank.size());

            for (int i = 0; i < rank.size(); i++) {
                ZombieMind other = ZombieMind.get(rank.get(i));
                other.followSpot = spots.get(i);
                other.wallFace = face;
                other.followUntil = now + NO_WALL;
                // A follow order cancels any flank order.
                other.flankOrderUntil = 0;
            }
        }

        followers.clear();
        followers.addAll(others);
    }

    /**
     * Signed sideways offset of at from to along the perpendicular (-dirZ, dirX); with the
     * starting direction (0, -1) it is at.x minus to.x.
     */
    private double across(Vec3 at, Vec3 to) {
        return -(at.f_82479_ - to.f_82479_) * dirZ + (at.f_82481_ - to.f_82481_) * dirX;
    }

    /**
     * Squared horizontal distance, ignoring height.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Clearing laidAt makes the next wall count as moved and re-lay at once.
     */
    private void dismissWall() {
        for (Mob m : wall) {
            ZombieMind other = ZombieMind.get(m);
            if (other != null) CaptainOrders.dismiss(other);
        }

        for (Mob m : followers) {
            ZombieMind other = ZombieMind.get(m);
            if (other != null) {
                other.followUntil = 0;
                other.followSpot = null;
            }
        }

        wall.clear();
        followers.clear();
        laidAt = null;
    }

    @Override
    public String toString() {
        return "CaptainGoal[" + (player != null ? "player" : "idle")
                + ", squad " + squad.size() + (squadAhead ? " ahead" : "")
                + ", wall " + wall.size() + (wall.isEmpty() ? "" : String.format(" at %.1f", gap))
                + ", followers " + followers.size() + "]";
    }

    /**
     * Holds the captain 10 to 14 blocks from the commanded player while his squad is closer,
     * looking at the player and re-pathing at most every 20 ticks.
     */
    public final class KeepBack extends Goal {

        private long nextStepBack;

        KeepBack() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public boolean m_8036_() {
            Player p = player;
            // Ends when the captain is cornered within 3 blocks, after a landed leap, or when
            // squadAhead, refreshed only on marks, turns false.
            return p != null && squadAhead && mob.m_20280_(p) > CORNERED * CORNERED && !fightsWhereHeLanded();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            nextStepBack = 0;
        }

        @Override
        public void m_8041_() {
            // The task is cleared only if it is still this goal's, leaving a task set by another
            // goal alone.
            mob.m_21573_().m_26573_();
            if (mind.task == ZombieMind.Activity.COMMAND) mind.task = null;
        }

        @Override
        public void m_8037_() {
            Player p = player;
            if (p == null) return;

            mind.task = ZombieMind.Activity.COMMAND;
            mob.m_21561_(false);
            mob.m_21563_().m_24960_(p, 30, 30);

            long now = mob.m_9236_().m_46467_();
            if (now < nextStepBack) return;
            nextStepBack = now + 20;

            double dist = Math.sqrt(mob.m_20280_(p));

            // Inside the 10 to 14 block band he stands still.
            if (dist >= BACK_MIN && dist <= BACK_MAX) {
                mob.m_21573_().m_26573_();
                return;
            }

            // The target point is 12 blocks from the player on the captain's side: at 20 blocks he
            // walks in 8, at 5 he backs out 7.
            Vec3 away = mob.m_20182_().m_82546_(p.m_20182_());
            double flat = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
            Vec3 spot = flat < 1e-3 ? null :
                    p.m_20182_().m_82520_(away.f_82479_ / flat * BACK_TO, 0, away.f_82481_ / flat * BACK_TO);

            // If that point cannot be pathed, only a captain nearer than 10 blocks falls back to a
            // random spot away from the player; a distant one waits for the next try.
            if (spot == null || !mob.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0)) {
                Vec3 any = dist < BACK_MIN
                        ? DefaultRandomPos.m_148407_(mob, 8, 4, p.m_20182_())
                        : null;
                if (any != null) mob.m_21573_().m_26519_(any.f_82479_, any.f_82480_, any.f_82481_, 1.0);
            }
        }
    }
}
