package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.ai.Trek;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Fear for the grammar zombie. When a player gets close it runs away. Off
 * duty, when a player is near it stops and watches them. While a raid is
 * camping or assaulting it keeps a ring around the nearest player near the
 * target, watching, never closing. On the way home it runs to the nest gate
 * while a player is around, and on a scribe shift it walks to its post and
 * writes.
 */
public class GramoteyGoal extends Goal {

    /** During a raid it bolts within this. */
    public static final double FLEE_NEAR = 5.0;
    /** Off duty it bolts within this. */
    public static final double KEEP_OFF = FLEE_NEAR + 1.0;
    /** It stands and pays attention from this far. */
    public static final double WARY = 10.0;
    /** The inner and outer edges of the watching ring. */
    public static final double RING_MIN = 8.0;
    public static final double RING_MAX = 12.0;
    /** How far a raid bolt lands from the player. */
    public static final double FLEE_MIN = 12.0;
    public static final double FLEE_MAX = 16.0;
    /** How far a bolt lands when it has to stay inside the nest layout. */
    public static final double HOME_FLEE = 9.0;
    /** Players this far from the raid target can be circled. */
    public static final double BASE_RANGE = 40.0;
    /** The circled player must be within this of the zombie. */
    public static final double PREY_RANGE = 48.0;
    /** How often the watching ring re-picks its heading, in ticks. */
    public static final int RING_EVERY = 40;
    /** A startle plays out this long, so it does not ping-pong on the edge. */
    public static final int FLEE_TICKS = 40;
    /** After a bolt it stays out this long before it will write again. */
    public static final int COME_BACK = 100;

    private static final double SPEED_RING = 1.0;
    private static final double SPEED_FLEE = 1.4;
    private static final double SPEED_HOME = 1.3;
    private static final double SPEED_DESK = 0.8;
    private static final double DESK_REACH = 1.0;
    /** Heading adjustments the bolt tries in order, straight away first. */
    private static final double[] TURNS = {0, 35, -35, 70, -70, 110, -110};

    private enum Mode {FLEE, WATCH, CIRCLE, HOME_RUN, DESK}

    private final GramoteyZombie mob;
    private final Trek run;
    private final Trek walk;

    private @Nullable Mode mode;
    private @Nullable Player from;
    private long fleeUntil;
    private long nextPick;
    private long backAt;
    /** Which way round the ring it is walking. */
    private int turn = 1;
    /** Ticks until the next writing stroke. */
    private int nextStroke;
    /** Ticks spent writing at the hq post. */
    private int hqWriting;

    public GramoteyGoal(GramoteyZombie mob) {
        this.mob = mob;
        this.run = Trek.noLoad(mob);
        this.walk = new Trek(mob).repathEvery(20);
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** The fast trek used for the home run. */
    public Trek run() {
        return run;
    }

    private @Nullable NestLink link() {
        var mind = ZombieMind.get(mob);
        return mind != null ? mind.home : null;
    }

    private @Nullable RaidView view(@Nullable NestLink link) {
        // A raid id of 0 counts as no raid.
        return link == null || link.phase != NestLink.Phase.RAID || link.raid == 0 ? null
                : RaidDirector.view(link.nestId, link.raid);
    }

    private @Nullable Mode decide() {
        if (!(mob.m_9236_() instanceof ServerLevel level) || mob.m_20159_() || !mob.m_6084_()) {
            return null;
        }
        var now = level.m_46467_();
        var link = link();
        var view = view(link);
        // With a raid view, the raid stage decides the homeward leg. Without one, the link phase
        // does.
        boolean homeward = view != null ? view.stage == RaidStage.RETREAT || view.stage == RaidStage.RETURN
                : link != null && link.phase == NestLink.Phase.RETURNING;
        if (homeward) {
            // Homeward, it does nothing unless a player is within the out-of-sight range. It never
            // flees or watches on this leg.
            return nearest(level, SZConfig.nestOutOfSight()) != null ? Mode.HOME_RUN : null;
        }
        // During a raid it bolts only at FLEE_NEAR; off duty it bolts at the wider KEEP_OFF.
        Player close = nearest(level, view != null ? FLEE_NEAR : KEEP_OFF);
        if (close != null) {
            from = close;
            return Mode.FLEE;
        }
        // Once the player is out of trigger range, the flee still lasts until fleeUntil, as long
        // as that player is alive.
        if (mode == Mode.FLEE && now < fleeUntil && from != null && from.m_6084_()) {
            return Mode.FLEE;
        }
        if (view != null) {
            if (view.stage == RaidStage.CAMP || view.stage == RaidStage.ASSAULT) {
                var prey = prey(level, view);
                if (prey != null) {
                    from = prey;
                    return Mode.CIRCLE;
                }
            }
            return null;
        }
        // Watching happens only with no link or on a scribe shift. Other phases skip straight to
        // the desk check, which then also returns null.
        Player wary = link == null || link.phase == NestLink.Phase.SCRIBE ? nearest(level, WARY) : null;
        if (wary != null) {
            from = wary;
            return Mode.WATCH;
        }
        // The desk waits until backAt, so a recent bolt keeps it away COME_BACK ticks before it
        // writes again.
        if (link == null || link.phase != NestLink.Phase.SCRIBE || link.post == null || now < backAt) {
            return null;
        }
        return Mode.DESK;
    }

    @Override
    public boolean m_8036_() {
        return decide() != null;
    }

    @Override
    public boolean m_8045_() {
        return decide() != null;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8041_() {
        // Leaving while fleeing also starts the come-back delay, just as a mode change inside tick
        // does.
        if (mode == Mode.FLEE) {
            backAt = mob.m_9236_().m_46467_() + COME_BACK;
        }
        mode = null;
        from = null;
        mob.setAct((byte) 0);
        mob.m_21573_().m_26573_();
        run.reset();
        walk.reset();
    }

    @Override
    public void m_8037_() {
        Mode want = decide();
        if (want == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        var now = level.m_46467_();
        if (want != mode) {
            // Switching out of FLEE starts the come-back delay.
            if (mode == Mode.FLEE) {
                backAt = now + COME_BACK;
            }
            mode = want;
            // Setting nextPick to now lets the new mode pick a path on this same tick.
            nextPick = now;
            // A new mode starts its travelling fresh.
            run.reset();
            walk.reset();
            // The home run and desk steer through Trek. The other modes drop any old navigation
            // path so the first pick starts clean.
            if (want != Mode.HOME_RUN && want != Mode.DESK) {
                mob.m_21573_().m_26573_();
            }
        }
        boolean writing = false;
        switch (want) {
            case FLEE -> flee(level, now);
            case WATCH -> mob.m_21563_().m_24960_(from, 30f, 30f);
            case CIRCLE -> circle(now);
            case HOME_RUN -> homeRun(level);
            case DESK -> writing = desk(level);
        }
        // Act 2 marks a flee, 1 marks writing at the post, and 0 marks anything else.
        mob.setAct(mode == Mode.FLEE ? (byte) 2
                : writing ? (byte) 1 : (byte) 0);
    }

    private void flee(ServerLevel level, long now) {
        if (from == null) return;
        boolean raid = view(link()) != null;
        // Each tick the player is still inside the trigger radius, the startle timer restarts.
        if (from.m_20280_(mob) <= (raid ? FLEE_NEAR * FLEE_NEAR : KEEP_OFF * KEEP_OFF)) {
            fleeUntil = now + FLEE_TICKS;
        }
        // It re-paths at most every 10 ticks, and only when the path is done or the player is
        // within 3 blocks (9 squared).
        if (now < nextPick || !(mob.m_21573_().m_26571_()
                || from.m_20280_(mob) <= 9.0)) {
            return;
        }
        nextPick = now + 10;
        fleePath(level, raid);
    }

    /** Tries headings roughly away from the player and takes the path whose
     *  end lies farthest from them; on a scribe shift the end must stay
     *  inside the nest layout. */
    private void fleePath(ServerLevel level, boolean raid) {
        Vec3 away = mob.m_20182_().m_82546_(from.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1e-4) {
            // Standing on top of the player: pick a random direction.
            away = new Vec3(mob.m_217043_().m_188500_() - 0.5, 0, mob.m_217043_().m_188500_() - 0.5);
        }
        away = away.m_82541_();
        // Off duty on a scribe shift the bolt stays inside the nest layout.
        var link = raid ? null : link();
        var n = link != null && link.phase == NestLink.Phase.SCRIBE
                ? NestManager.byId(level, link.nestId) : null;
        var layout = n != null ? NestManager.layoutIfReady(n) : null;
        // A raid bolt lands 12 to 16 blocks out. A bolt inside the layout lands only HOME_FLEE
        // out, and any other bolt lands 12 out.
        double far = raid ? FLEE_MIN + mob.m_217043_().m_188500_() * (FLEE_MAX - FLEE_MIN)
                : layout != null ? HOME_FLEE : 12;
        Path best = null;
        // The start value is the current squared distance, so a path is kept only if its end is
        // farther from the player than the zombie is now.
        double bestSq = from.m_20280_(mob);
        for (double t : TURNS) {
            // The target is measured from the player, not the zombie, so every heading aims for a
            // set distance from them.
            Vec3 to = from.m_20182_().m_82549_(away.m_82524_((float) Math.toRadians(t)).m_82490_(far));
            var path = mob.m_21573_().m_7864_(
                    BlockPos.m_274561_(to.f_82479_, mob.m_20186_(), to.f_82481_), 1);
            var end = path != null ? path.m_77395_() : null;
            if (end == null) continue;
            // On a scribe shift, an end outside the nest layout is dropped even when it is the
            // farthest one.
            if (layout == null || NestPopulation.inside(n, layout, end.m_77288_())) {
                // The end node's block centre is measured against the player, not the zombie.
                double d = from.m_20275_(end.f_77271_ + 0.5, end.f_77272_, end.f_77273_ + 0.5);
                if (d > bestSq) {
                    best = path;
                    bestSq = d;
                }
            }
        }
        if (best != null) {
            mob.m_21573_().m_26536_(best, SPEED_FLEE);
        }
    }

    private void circle(long now) {
        if (from == null) return;
        mob.m_21563_().m_24960_(from, 30f, 30f);
        // While the path is still running, it re-picks only when the RING_EVERY interval has run
        // out.
        if (now < nextPick && !mob.m_21573_().m_26571_()) return;
        // Even once the path is done, a new heading waits until at least 20 ticks after the last
        // pick. Since nextPick is set RING_EVERY ahead, that is now >= nextPick - 20.
        if (now < nextPick - RING_EVERY + 20) return;
        nextPick = now + RING_EVERY;
        double dx = mob.m_20185_() - from.m_20185_();
        double dz = mob.m_20189_() - from.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        double angle = Math.atan2(dz, dx);
        boolean inBand = d >= RING_MIN - 0.5 && d <= RING_MAX + 0.5;
        // Up to five tries: the first two step 20 to 40 degrees, the next two half that, and the
        // last stays on the current bearing. Even tries go with the walking direction and odd ones
        // against it.
        for (int attempt = 0; attempt < 5; attempt++) {
            double step = attempt == 4 ? 0 : Math.toRadians(20 + mob.m_217043_().m_188500_() * 20)
                    * (attempt < 2 ? 1.0 : 0.5) * (attempt % 2 == 0 ? turn : -turn);
            // Off the ring, the first try heads straight onto it.
            if (!inBand && attempt == 0) step = 0;
            double r = RING_MIN + mob.m_217043_().m_188500_() * (RING_MAX - RING_MIN);
            Vec3 to = from.m_20182_().m_82520_(Math.cos(angle + step) * r, 0, Math.sin(angle + step) * r);
            var path = mob.m_21573_().m_7864_(
                    BlockPos.m_274561_(to.f_82479_, from.m_20186_(), to.f_82481_), 1);
            var end = path != null ? path.m_77395_() : null;
            if (end == null) continue;
            double ex = end.f_77271_ + 0.5 - from.m_20185_();
            double ez = end.f_77273_ + 0.5 - from.m_20189_();
            double ed = Math.sqrt(ex * ex + ez * ez);
            // The end node must land inside the ring with half a block of slack. A path that stops
            // short or overshoots is passed over for the next try.
            if (ed >= RING_MIN - 0.5 && ed <= RING_MAX + 0.5) {
                // An odd try that lands on the ring went against the walking direction, so the
                // walk reverses and carries on that way.
                if (attempt % 2 == 1) turn = -turn;
                mob.m_21573_().m_26536_(path, SPEED_RING);
                return;
            }
        }
    }

    private void homeRun(ServerLevel level) {
        var link = link();
        var n = link != null ? NestManager.byId(level, link.nestId) : null;
        if (n == null) return;
        // A link gate of the origin block means none was set, so it runs to the nest's own gate
        // instead.
        run.to(BlockPos.f_121853_.equals(link.gateInside) ? n.gate() : link.gateInside);
        run.tick(SPEED_HOME, 1.5);
    }

    private boolean desk(ServerLevel level) {
        var link = link();
        if (link == null || link.post == null) return false;
        walk.to(link.post);
        // Until it reaches the post, within DESK_REACH, it does not write.
        if (!walk.tick(SPEED_DESK, DESK_REACH)) {
            return false;
        }
        // Face the study desk or the hq table, whichever room holds the post.
        var n = NestManager.byId(level, link.nestId);
        var study = n != null ? NestExtras.of(n, "study") : null;
        if (study != null && study.face != null && link.post.equals(study.seatPos())) {
            Vec3 wall = Vec3.m_82512_(link.post.m_121945_(study.face));
            mob.m_21563_().m_24950_(wall.f_82479_, wall.f_82480_, wall.f_82481_, 30f, 30f);
        }
        var hq = n != null ? Hq.room(n) : null;
        // Writing counts only at the hq table spot. Any other post resets the counter, so hq
        // writing ticks must run unbroken.
        if (hq != null && link.post.equals(hq.spot(1))) {
            Vec3 wall = Vec3.m_82512_(link.post.m_121945_(Hq.frame(hq).toWorld(Direction.WEST)));
            mob.m_21563_().m_24950_(wall.f_82479_, wall.f_82480_, wall.f_82481_, 30f, 30f);
            // Every hqWriteTicks ticks at the table, one write is reported and the count starts
            // over.
            if (++hqWriting >= SZConfig.hqWriteTicks()) {
                hqWriting = 0;
                HqDuty.wrote(level, n);
            }
        } else {
            hqWriting = 0;
        }
        if (--nextStroke <= 0) {
            // A stroke every two to four seconds, not a steady beat.
            nextStroke = 40 + mob.m_217043_().m_188503_(41);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    SoundEvents.f_12565_, SoundSource.HOSTILE, 0.3f,
                    1.3f + mob.m_217043_().m_188501_() * 0.2f);
        }
        return true;
    }

    /** The nearest real player within range. */
    private @Nullable Player nearest(ServerLevel level, double range) {
        Player best = null;
        double bestD = range * range;
        for (var p : level.m_6907_()) {
            double d = p.m_20280_(mob);
            // Uses <= and lets later players replace earlier ones, so on a tie the last player in
            // the list wins.
            if (d <= bestD && NestManager.isRealPlayer(p)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** The real player closest to this zombie, within prey range of it and
     *  within base range of the raid target. */
    private @Nullable Player prey(ServerLevel level, RaidView view) {
        Player best = null;
        double bestD = PREY_RANGE * PREY_RANGE;
        for (var p : level.m_6907_()) {
            // The base range is horizontal, measured from the target block's centre. The prey
            // range is a full 3D distance from the zombie.
            double dx = p.m_20185_() - (view.target.m_123341_() + 0.5);
            double dz = p.m_20189_() - (view.target.m_123343_() + 0.5);
            double d = p.m_20280_(mob);
            if (dx * dx + dz * dz <= BASE_RANGE * BASE_RANGE && d <= bestD
                    && NestManager.isRealPlayer(p)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }
}
