package com.zenrovel.entity.goal;

import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.nest.ai.Ground;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * A marauder carrying loot makes a getaway.
 *
 * <p>She samples spots some distance from the theft point, biased away from the nearest
 * player or remembered threat, scores them (darkness, burrowable soil, open sky), and
 * paths to the best reachable one. There she lurks, moving to darker ground when her
 * spot is too bright, until a player sees her and she picks a new spot. When no spot
 * works out she drifts away from the theft point for a while and tries again.
 *
 * <p>By day the getaway stands down: she looks for a standable spot out of the sky,
 * and once in shade either holds still or creeps farther from the theft point under
 * cover. At nightfall the getaway resumes where it left off.
 */
public class MarauderGetawayGoal extends Goal {

    /** Distance band from the theft point in which getaway spots are sampled. */
    public static final int GETAWAY_MIN = 40, GETAWAY_MAX = 64;
    /**
     * Sampling is spread over ticks: 8 per tick reaches MAX_SAMPLES 64 in 8 ticks.
     */
    private static final int SAMPLES_PER_TICK = 8;
    private static final int MAX_SAMPLES = 64;
    /**
     * Path searches per pick, at most one per tick after sampling ends; past this she drifts
     * instead.
     */
    private static final int MAX_PATH_CHECKS = 4;
    private static final int MAX_CANDIDATES = 8;
    /**
     * Vertical range passed to the ground search for a standable spot in a sampled column.
     */
    private static final int VERTICAL = 12;
    private static final double PLAYER_CLEARANCE = 24.0D;
    private static final double PLAYER_MARGIN = 8.0D;
    private static final double PLAYER_SCAN = 64.0D;
    /**
     * Ticks a threat is remembered when no player is in range.
     */
    private static final long THREAT_MEMORY = 600L;

    /** Block light counted as dark, the best possible spot score, and light too bright to lurk in. */
    private static final int DARK = 4, PERFECT = 4, TOO_BRIGHT = 7;
    /** Horizontal range when searching for a darker lurking spot. */
    private static final int LURK_ROAM = 6;
    /** Ticks between light checks while lurking. */
    private static final int LURK_CHECK_TICKS = 40;
    /**
     * Horizontal distance at which she counts as having arrived (with height within 3 blocks).
     */
    private static final double ARRIVED = 2.5D;
    /**
     * Horizontal range around the getaway still counted as lurking; beyond it she travels back.
     */
    private static final double LURK_STRAY = 8.0D;
    private static final int REPATH_TICKS = 20, REPATH_DONE_TICKS = 10;
    /**
     * Ticks without closing at least one block on the spot before the spot is given up.
     */
    private static final int STUCK_TICKS = 160;
    private static final int DEAD_ENDS = 3, MAX_REPICKS = 3;
    private static final int DRIFT_TICKS = 200, DRIFT_STEP = 20;
    private static final double SPEED = 1.15D;

    private static final int SHADE_RANGE = 10, SHADE_DEPTH = 3, SHADE_TRIES = 24;
    private static final int SHADE_RETRY = 10;
    private static final double SHADE_SPEED = 1.25D;

    private final MarauderZombie marauder;

    private Phase phase = Phase.PICK;
    private int samples, pathChecks;
    private double baseAngle;
    private final List<BlockPos> candidates = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();
    private int repicks, repath, deadEnds;
    private double bestDist;
    private long bestTime, nextLurkCheck, driftUntil, nextDriftStep;
    private boolean wasDay;
    private long nextShadeSearch;

    private enum Phase { PICK, TRAVEL, LURK, DRIFT }

    public MarauderGetawayGoal(MarauderZombie marauder) {
        this.marauder = marauder;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Riding suspends the goal, as does an active delivery; losing the loot ends it.
        return this.marauder.hasLoot() && !this.marauder.m_20159_() && !this.marauder.delivering;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        // Ticks every game tick, so the tick-based timers and batch sampling advance at full rate.
        return true;
    }

    @Override
    public void m_8056_() {
        // A theft point is fixed on first start so every later distance has an anchor; an existing
        // one is kept across restarts.
        if (this.marauder.theftSpot == null) {
            this.marauder.theftSpot = this.marauder.m_20183_();
        }
        this.wasDay = this.marauder.m_9236_().m_46461_();
        resume();
    }

    private void resume() {
        BlockPos spot = this.marauder.getaway;
        // A remembered getaway is reused unless compromised; near it she lurks, farther off she
        // walks back.
        if (spot != null && !found(spot)) {
            if (horizontalDist(spot) <= LURK_STRAY) {
                this.phase = Phase.LURK;
            } else {
                startTravel();
            }
        } else {
            startPick();
        }
    }

    @Override
    public void m_8041_() {
        this.marauder.m_21573_().m_26573_();
        ZombieMind mind = ZombieMind.get(this.marauder);
        // Only clears activities this goal set, leaving a task set elsewhere untouched.
        if (mind != null && (mind.task == ZombieMind.Activity.FLEE || mind.task == ZombieMind.Activity.HIDE)) {
            mind.task = null;
        }
    }

    @Override
    public void m_8037_() {
        Level level = this.marauder.m_9236_();
        if (level.m_46461_()) {
            // By day the getaway stands down in favour of finding shade.
            this.wasDay = true;
            tickDay(level);
            return;
        }
        // wasDay also set on start, so a goal started by day resumes on the first night tick.
        if (this.wasDay) {
            // Night fell: pick the getaway up where it was left.
            this.wasDay = false;
            resume();
        }
        switch (this.phase) {
            case PICK -> tickPick(level);
            case TRAVEL -> tickTravel(level);
            case LURK -> tickLurk(level);
            case DRIFT -> tickDrift(level);
        }
    }

    // PICK: sample and score getaway spots around the theft point.

    private void startPick() {
        this.phase = Phase.PICK;
        this.marauder.getaway = null;
        this.samples = 0;
        this.pathChecks = 0;
        this.candidates.clear();
        this.scores.clear();
        // Taken once per pick, so all samples in this batch share one escape direction.
        this.baseAngle = awayAngle();
    }

    /**
     * The direction (in radians) that counts as "away": from the nearest player, else from
     * a remembered threat, else from the theft point. NaN when no direction can be told.
     */
    private double awayAngle() {
        Vec3 me = this.marauder.m_20182_();
        Player nearest = this.marauder.m_9236_().m_5788_(this.marauder.m_20185_(), this.marauder.m_20186_(),
                this.marauder.m_20189_(), PLAYER_SCAN, EntitySelector.f_20406_);
        Vec3 threat = nearest != null ? nearest.m_20182_() : this.marauder.recentThreat(THREAT_MEMORY);
        Vec3 from = threat != null ? threat : Vec3.m_82539_(this.marauder.theftSpot);
        double dx = me.f_82479_ - from.f_82479_, dz = me.f_82481_ - from.f_82481_;
        // Within 2 blocks (4 squared) the direction is too unreliable to use.
        if (dx * dx + dz * dz < 4.0D) {
            // Too close to tell a direction: use the line from the threat to the theft
            // point instead, and none at all if those coincide too.
            if (threat == null) {
                return Double.NaN;
            }
            Vec3 theft = Vec3.m_82539_(this.marauder.theftSpot);
            dx = theft.f_82479_ - threat.f_82479_;
            dz = theft.f_82481_ - threat.f_82481_;
            if (dx * dx + dz * dz < 1.0D) {
                return Double.NaN;
            }
        }
        // atan2(dz, dx) in radians, matching how cos/sin map the angle back to x and z below.
        return Mth.m_14136_(dz, dx);   // Radians, like the random angle in the sampling loop.
    }

    private void tickPick(Level level) {
        mark(ZombieMind.Activity.FLEE);
        this.marauder.m_21573_().m_26573_();
        BlockPos theft = this.marauder.theftSpot;
        RandomSource random = this.marauder.m_217043_();
        // A bounded batch of samples per tick.
        for (int i = 0; i < SAMPLES_PER_TICK && this.samples < MAX_SAMPLES; i++) {
            this.samples++;
            // Bias into the escape cone, widening it as samples are spent; with no
            // direction known, sample all the way around.
            double angle = Double.isNaN(this.baseAngle)
                    ? random.m_188500_() * (float) (Math.PI * 2.0)
                    : this.baseAngle + (random.m_188500_() * 2.0 - 1.0) * Math.PI
                            * (0.25 + 0.75 * this.samples / (double) MAX_SAMPLES);
            // Uniform distance in [40, 64) from the theft point.
            double dist = GETAWAY_MIN + random.m_188500_() * (GETAWAY_MAX - GETAWAY_MIN);
            int x = Mth.m_14107_(theft.m_123341_() + 0.5 + Math.cos(angle) * dist);
            int z = Mth.m_14107_(theft.m_123343_() + 0.5 + Math.sin(angle) * dist);
            BlockPos spot = standingSpot(level, x, z, this.marauder.m_146904_());
            if (spot != null && clearOfPlayers(level, spot)) {
                int score = score(level, spot);
                offer(spot, score);
                if (score == PERFECT) {
                    // A top score cannot be beaten, so remaining samples are skipped and path
                    // checks begin next tick.
                    this.samples = MAX_SAMPLES;
                }
            }
        }
        if (this.samples < MAX_SAMPLES) {
            return;
        }
        if (this.candidates.isEmpty() || this.pathChecks >= MAX_PATH_CHECKS) {
            startDrift();
            return;
        }
        this.pathChecks++;
        // Candidates are sorted best first; a refused one is dropped and the next tried on the
        // following tick.
        BlockPos best = this.candidates.remove(0);
        this.scores.remove(0);
        if (setOff(best)) {
            this.marauder.getaway = best;
            startTravel();
        }
    }

    /**
     * Scores a spot: low block light counts double, burrowable soil underfoot and open
     * sky one each.
     */
    private static int score(Level level, BlockPos spot) {
        int score = 0;
        // Score ranges 0 to 4: dark 2, soil 1, open sky 1; 4 equals PERFECT.
        if (level.m_45517_(LightLayer.BLOCK, spot) <= DARK) {
            score += 2;
        }
        if (level.m_8055_(spot.m_7495_()).m_204336_(ModTags.BURROW_SOIL)) {
            score++;
        }
        if (level.m_45527_(spot)) {
            score++;
        }
        return score;
    }

    /** Insert a path-worthy site by score, preserving equal-score discovery order. */
    private void offer(BlockPos spot, int score) {
        int i = 0;
        // Strict order after ties: a new spot goes after all equal scores, keeping first-found
        // first.
        while (i < this.scores.size() && this.scores.get(i) >= score) {
            i++;
        }
        if (i >= MAX_CANDIDATES) {
            return;   // Worse than every surviving path candidate.
        }
        this.candidates.add(i, spot);
        this.scores.add(i, score);
        // Trims the list back to MAX_CANDIDATES after insertion, dropping the lowest.
        if (this.candidates.size() > MAX_CANDIDATES) {
            this.candidates.remove(MAX_CANDIDATES);
            this.scores.remove(MAX_CANDIDATES);
        }
    }

    /**
     * A spot is rejected when any player, or the remembered threat, is within
     * {@link #PLAYER_CLEARANCE} of it or not at least {@link #PLAYER_MARGIN} farther
     * from it than she is.
     */
    private boolean clearOfPlayers(Level level, BlockPos spot) {
        Vec3 at = Vec3.m_82539_(spot);
        double mine = this.marauder.m_20182_().m_82554_(at);
        for (Player player : level.m_6907_()) {
            if (player.m_6084_() && EntitySelector.f_20406_.test(player) && tooClose(player.m_20182_(), at, mine)) {
                return false;
            }
        }
        Vec3 threat = this.marauder.recentThreat(THREAT_MEMORY);
        return threat == null || !tooClose(threat, at, mine);
    }

    private static boolean tooClose(Vec3 player, Vec3 spot, double mine) {
        double theirs = player.m_82554_(spot);
        // Both rules apply: e.g. she is 30 away from the spot, so a player 36 away is too close
        // (under 38) even though past 24.
        return theirs < PLAYER_CLEARANCE || theirs < mine + PLAYER_MARGIN;
    }

    /**
     * Whether the spot is compromised: a player she can see is within
     * {@link #PLAYER_CLEARANCE} of it, or the remembered threat is too close to it.
     */
    private boolean found(BlockPos spot) {
        Vec3 at = Vec3.m_82539_(spot);
        Player seen = this.marauder.nearestSeenPlayer(PLAYER_CLEARANCE);
        // Only players she can actually see count here, unlike the all-player check used when
        // picking.
        if (seen != null && seen.m_20182_().m_82554_(at) < PLAYER_CLEARANCE) {
            return true;
        }
        Vec3 threat = this.marauder.recentThreat(THREAT_MEMORY);
        return threat != null && tooClose(threat, at, this.marauder.m_20182_().m_82554_(at));
    }

    /** A spot she can stand on in the given column, near the reference height. */
    @Nullable
    private static BlockPos standingSpot(Level level, int x, int z, int refY) {
        return Ground.standingSpot(level, x, z, refY, VERTICAL);
    }

    private static boolean standable(Level level, BlockPos.MutableBlockPos pos) {
        return Ground.standable(level, pos);
    }

    /**
     * Starts walking to the spot if the path reaches it or at least ends six blocks
     * closer than she is now; otherwise the spot is refused.
     */
    private boolean setOff(BlockPos spot) {
        Path path = this.marauder.m_21573_().m_7864_(spot, 1);
        if (path == null) {
            return false;
        }
        Node end = path.m_77395_();
        // A partial path is accepted only if its end is over 6 blocks nearer the spot than she is.
        boolean nearer = end != null && Math.sqrt(end.m_77288_().m_123331_(spot)) < Math.sqrt(this.marauder.m_20183_().m_123331_(spot)) - 6.0;
        return (path.m_77403_() || nearer) && this.marauder.m_21573_().m_26536_(path, SPEED);
    }

    // TRAVEL: move toward the chosen getaway.

    private void startTravel() {
        this.phase = Phase.TRAVEL;
        this.repath = 0;
        this.deadEnds = 0;
        this.bestDist = Double.MAX_VALUE;
        this.bestTime = this.marauder.m_9236_().m_46467_();
    }

    private void tickTravel(Level level) {
        mark(ZombieMind.Activity.FLEE);
        BlockPos spot = this.marauder.getaway;
        if (spot == null) {
            startPick();
            return;
        }
        long now = level.m_46467_();
        double dist = horizontalDist(spot);
        if (dist <= ARRIVED && Math.abs(this.marauder.m_20186_() - spot.m_123342_()) < 3.0) {
            this.marauder.m_21573_().m_26573_();
            this.phase = Phase.LURK;
            this.nextLurkCheck = now;
            this.repicks = 0;
            return;
        }
        if (dist < this.bestDist - 1.0) {
            this.bestDist = dist;
            this.bestTime = now;
            this.deadEnds = 0;
        } else if (now - this.bestTime > STUCK_TICKS) {
            giveUpOnSpot();
            return;
        }
        // Repath on a timer, sooner once the current path is done; paths that make no
        // progress count as dead ends, and enough of them give up the spot.
        if (--this.repath > 0 && (!this.marauder.m_21573_().m_26571_() || this.repath > REPATH_DONE_TICKS)) {
            return;
        }
        this.repath = REPATH_TICKS;
        // A failed repath is a dead end; three without progress in between give up the spot.
        if (!headFor(spot) && ++this.deadEnds >= DEAD_ENDS) {
            giveUpOnSpot();
        }
    }

    private boolean headFor(BlockPos spot) {
        Path path = this.marauder.m_21573_().m_7864_(spot, 1);
        if (path == null) {
            return false;
        }
        Node end = path.m_77395_();
        boolean nearer = path.m_77403_()
                || end != null && Math.sqrt(end.m_77288_().m_123331_(spot)) < Math.sqrt(this.marauder.m_20183_().m_123331_(spot)) - 1.0;
        return nearer && this.marauder.m_21573_().m_26536_(path, SPEED);
    }

    private void giveUpOnSpot() {
        // After three repicks she drifts, and the counter resets for the next round.
        if (++this.repicks > MAX_REPICKS) {
            this.repicks = 0;
            startDrift();
        } else {
            startPick();
        }
    }

    private double horizontalDist(BlockPos spot) {
        double dx = this.marauder.m_20185_() - (spot.m_123341_() + 0.5);
        double dz = this.marauder.m_20189_() - (spot.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    // LURK: stay near the getaway, moving only to darker ground.

    private void tickLurk(Level level) {
        mark(ZombieMind.Activity.HIDE);
        BlockPos spot = this.marauder.getaway;
        if (spot == null) {
            startPick();
            return;
        }
        if (horizontalDist(spot) > LURK_STRAY) {
            startTravel();   // Strayed: head back to the spot.
            return;
        }
        // Spotted: report it and pick a new getaway at once.
        Player seen = this.marauder.nearestSeenPlayer(PLAYER_CLEARANCE);
        if (seen != null) {
            this.marauder.spotted(seen);
            startPick();
            return;
        }
        long now = level.m_46467_();
        if (now < this.nextLurkCheck || !this.marauder.m_21573_().m_26571_()) {
            return;
        }
        // The next check is 40 to 59 ticks away, so lurkers do not all check on the same tick.
        this.nextLurkCheck = now + LURK_CHECK_TICKS + this.marauder.m_217043_().m_188503_(LURK_CHECK_TICKS / 2);
        int light = level.m_45517_(LightLayer.BLOCK, this.marauder.m_20183_());
        if (light <= TOO_BRIGHT) {
            return;
        }
        // Too bright: look for a darker nearby position, heavily penalising ones that
        // stray from the getaway spot.
        Vec3 darker = LandRandomPos.m_148503_(this.marauder, LURK_ROAM, 3,
                pos -> -level.m_45517_(LightLayer.BLOCK, pos)
                        - (pos.m_123331_(spot) > LURK_STRAY * LURK_STRAY ? 100.0 : 0.0));
        // Moves only if strictly darker than where she stands.
        if (darker != null && level.m_45517_(LightLayer.BLOCK, BlockPos.m_274446_(darker)) < light) {
            this.marauder.m_21573_().m_26519_(darker.f_82479_, darker.f_82480_, darker.f_82481_, 1.0);
        }
    }

    // DRIFT: keep moving away from the theft point as a fallback.

    private void startDrift() {
        this.phase = Phase.DRIFT;
        this.marauder.getaway = null;
        this.driftUntil = this.marauder.m_9236_().m_46467_() + DRIFT_TICKS;
        // Zero lets the first drift step run at once.
        this.nextDriftStep = 0;
    }

    private void tickDrift(Level level) {
        mark(ZombieMind.Activity.FLEE);
        long now = level.m_46467_();
        if (now >= this.driftUntil) {
            startPick();
            return;
        }
        if (now < this.nextDriftStep || !this.marauder.m_21573_().m_26571_()) {
            return;
        }
        this.nextDriftStep = now + DRIFT_STEP;
        Vec3 away = awayFromTheft();
        if (away != null) {
            this.marauder.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, SPEED);
        }
    }

    /** A random point away from the theft point, or anywhere when she stands on it. */
    @Nullable
    private Vec3 awayFromTheft() {
        Vec3 theft = Vec3.m_82539_(this.marauder.theftSpot);
        // Within one block (Manhattan) there is no direction away from the theft point, so any
        // random spot is used.
        if (Mth.m_144952_(this.marauder.m_20185_() - theft.f_82479_) + Mth.m_144952_(this.marauder.m_20189_() - theft.f_82481_)
                < 1.0) {
            return DefaultRandomPos.m_148403_(this.marauder, 16, 7);
        }
        return DefaultRandomPos.m_148407_(this.marauder, 16, 7, theft);
    }

    // DAY: get out of the sun, then hold still or creep away from the theft point under cover.

    private void tickDay(Level level) {
        mark(ZombieMind.Activity.HIDE);
        long now = level.m_46467_();
        if (this.marauder.exposedToSun()) {
            if (now >= this.nextShadeSearch && this.marauder.m_21573_().m_26571_()) {
                // Retries the search every 10 ticks while sunlit and standing still, not every
                // tick.
                this.nextShadeSearch = now + SHADE_RETRY;
                BlockPos shade = shade(level);
                if (shade != null) {
                    this.marauder.m_21573_().m_26519_(shade.m_123341_() + 0.5, shade.m_123342_(), shade.m_123343_() + 0.5, SHADE_SPEED);
                }
            }
            return;
        }
        // In shade: hold still when lurking or already far from the theft point;
        // otherwise creep farther away, only to covered spots.
        Vec3 theft = Vec3.m_82539_(this.marauder.theftSpot);
        double fromTheft = this.marauder.m_20182_().m_82554_(theft);
        // Standing still by day keeps a lurker at her spot and stops one already 40 or more out.
        if (this.phase == Phase.LURK || fromTheft >= GETAWAY_MIN) {
            this.marauder.m_21573_().m_26573_();
            return;
        }
        if (now >= this.nextDriftStep && this.marauder.m_21573_().m_26571_()) {
            this.nextDriftStep = now + DRIFT_STEP;
            Vec3 away = awayFromTheft();
            // A creep must gain over 2 blocks from the theft point and end under cover.
            if (away != null && away.m_82554_(theft) > fromTheft + 2.0
                    && !level.m_45527_(BlockPos.m_274446_(away).m_7494_())) {
                this.marauder.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.0);
            }
        }
    }

    /** The nearest of some random standable spots around her that cannot see the sky. */
    @Nullable
    private BlockPos shade(Level level) {
        RandomSource random = this.marauder.m_217043_();
        BlockPos here = this.marauder.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        var pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < SHADE_TRIES; i++) {
            int x = here.m_123341_() + random.m_188503_(SHADE_RANGE * 2 + 1) - SHADE_RANGE;
            int z = here.m_123343_() + random.m_188503_(SHADE_RANGE * 2 + 1) - SHADE_RANGE;
            // Scans each column bottom up, taking the lowest shaded standable spot in loaded
            // chunks.
            for (int dy = -SHADE_DEPTH; dy <= SHADE_DEPTH; dy++) {
                pos.m_122178_(x, here.m_123342_() + dy, z);
                if (level.m_46749_(pos) && standable(level, pos) && !level.m_45527_(pos)) {
                    double dist = pos.m_123331_(here);
                    if (dist < bestDist) {
                        bestDist = dist;
                        // Copied out because the mutable position is reused next iteration.
                        best = pos.m_7949_();
                    }
                    break;
                }
            }
        }
        return best;
    }

    private void mark(ZombieMind.Activity activity) {
        ZombieMind mind = ZombieMind.get(this.marauder);
        if (mind != null) {
            mind.task = activity;
        }
    }
}
