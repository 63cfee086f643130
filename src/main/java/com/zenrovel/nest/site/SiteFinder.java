package com.zenrovel.nest.site;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The search for a place to found a nest, spread over ticks under a time budget.
 * Points are sampled in a ring around the anchor player, the columns around them
 * are scored for hillside gates, the best distinct gates are ranked, and each is
 * then checked in turn: loaded chunks, distance rules, nearby villages, a rock scan
 * and finally an asynchronous plan.
 */
public final class SiteFinder {

    /** Wall-clock budget for one step call. */
    public static final long STEP_NANOS = 1_000_000L;

    /** Candidate points gathered before ranking, and the tries spent gathering them. */
    public static final int POINTS = 24, POINT_TRIES = 96;
    /** Ring around the anchor player (blocks) in which points are sampled. */
    public static final int RING_MIN = 48, RING_MAX = 112;
    /** Gates worth planning. */
    public static final int SITES = 6;
    /** Game ticks after which a search gives up. */
    public static final int TIMEOUT = 2400;
    /** Game ticks a player waits after an automatic search that found nothing. */
    public static final int COOLDOWN = 36000;
    /** Minimum chebyshev distance between two picked gates facing the same way. */
    public static final int DISTINCT = 16;
    /** Interval (ticks) at which a site's distance rules are re-checked. */
    private static final int RECHECK = 20;

    private SiteFinder() {
    }

    /** Why one place was not taken, by which rule. */
    public record Failure(@Nullable SiteCandidate site, String rule) {
    }

    /** The job's verdict. {@code nestId} is 0 when nothing was founded. */
    public record Result(int nestId, @Nullable SiteCandidate site,
                         List<Failure> failures, int ticks, long worstNanos, long totalNanos,
                         int sitesSeen, String worstPhase) {
        public boolean founded() {
            return nestId > 0;
        }
    }

    /** The stages a search advances through. */
    private enum Phase {
        POINTS, HEIGHTS, PICK, SITE, STRUCTS, SCAN, PLAN
    }

    @Nullable
    private static Job job;
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    @Nullable
    public static Result last;

    /** One search in progress. */
    public static boolean busy() {
        return job != null;
    }

    /** Is {@code player} waiting out a gameTime deadline after an empty search? */
    public static boolean onCooldown(UUID player, long gameTime) {
        // Absent means no cooldown; the deadline is exclusive, so the player may search again at
        // exactly gameTime == until.
        Long until = COOLDOWNS.get(player);
        return until != null && gameTime < until;
    }

    /**
     * Begin a search around {@code anchor}'s position if nothing else is running.
     * {@code command} marks a search started by command; {@code done} fires once
     * when the search ends.
     */
    public static boolean start(ServerLevel level, ServerPlayer anchor, boolean command,
                                @Nullable Consumer<Result> done) {
        // Only one search runs at a time; a second start is refused rather than queued.
        if (job != null) {
            return false;
        }
        job = new Job(level, anchor, command, done);
        return true;
    }

    /** Run the current search for about {@link #STEP_NANOS}. Does nothing when idle. */
    public static void step(ServerLevel level) {
        Job current = job;
        if (current == null) {
            return;
        }
        long started = System.nanoTime();
        // Captured before stepping so the worst step is charged to the phase that was running, not
        // the one it moved into.
        Phase phaseBefore = current.phase;
        try {
            current.step(level, started + STEP_NANOS);
        } catch (RuntimeException error) {
            // An error ends the search as a counted failure.
            ZenroVel.LOGGER.error("Nest site search failed", error);
            // end also cancels any village survey, so the failed search leaves nothing running.
            current.end(new Failure(current.site, "error"));
        }
        long spent = System.nanoTime() - started;
        current.ticks++;
        current.total += spent;
        if (spent > current.worst) {
            current.worst = spent;
            current.worstPhase = phaseBefore.name();
        }
        if (current.result != null) {
            Result finished = current.result;
            // The job's own Result lacks the accounting for this last step, so the final counters
            // are copied in here.
            last = new Result(finished.nestId(), finished.site(), finished.failures(),
                    current.ticks, current.worst, current.total,
                    finished.sitesSeen(), current.worstPhase);
            // The done callback may start a new search, so the job is cleared before it runs; the
            // check avoids dropping a job that is no longer this one.
            if (job == current) {
                job = null;
            }
            // Only automatic searches that founded nothing set a cooldown; command searches never
            // do.
            if (!finished.founded() && !current.command) {
                COOLDOWNS.put(current.anchor, level.m_46467_() + COOLDOWN);
            }
            if (current.done != null) {
                current.done.accept(last);
            }
        }
    }

    /** Drop the current search, all cooldowns and the last result. */
    public static void clear() {
        if (job != null && job.survey != null) {
            job.survey.cancel();
        }
        job = null;
        COOLDOWNS.clear();
        last = null;
    }

    /**
     * The small nest plan fitted on the site's gate, or null if one of its rooms
     * does not fit the grid.
     */
    @Nullable
    public static NestPlan miniFit(RockGrid grid, SiteCandidate site, long seed) {
        NestPlan mini = MiniPlan.at(site.gate(), site.facing(), seed);
        // Every room, grown by one block, must hold no bad blocks; only the gate
        // room may see the sky.
        for (PlannedRoom room : mini.rooms()) {
            // Growing by one block also checks the shell of blocks around each room.
            BoundingBox around = room.box().m_191961_(1);
            if (grid.bad(around) > 0 || (room.roomType() != RoomType.GATE && grid.sky(around) > 0)) {
                return null;
            }
        }
        // Rebuilt so the plan carries the site's kind and biome instead of the mini plan's own.
        return new NestPlan(mini.origin(), mini.facing(), site.kind(), mini.seed(),
                mini.layout(), mini.rooms(), mini.corridors(), mini.claim(), mini.structs(),
                site.biome(), mini.unknown());
    }

    /** One search in progress — pure state, one {@link #step} call at a time. */
    private static final class Job {
        final ServerLevel level;
        final UUID anchor;
        final BlockPos from;
        final boolean command;
        @Nullable
        final Consumer<Result> done;
        final long started;
        final RandomSource random;
        final LevelSiteProbe probe;
        final HillScorer scorer;
        final boolean mini = SiteRules.mini();
        final int[] offsets = HillScorer.offsets();

        Phase phase = Phase.POINTS;
        // POINTS
        final List<BlockPos> points = new ArrayList<>();
        int point, column, windowHills, pointTries;
        boolean fallbacks;
        // PICK / SITE
        final List<HillScorer.Score> gates = new ArrayList<>();
        final List<HillScorer.Score> best = new ArrayList<>();
        int attempt = -1;
        final List<Failure> failures = new ArrayList<>();
        final Map<String, Integer> rejected = new HashMap<>();
        @Nullable
        SiteCandidate site;
        @Nullable
        LocalFrame frame;
        final List<ChunkPos> chunks = new ArrayList<>();
        @Nullable
        StructureGuard.Survey survey;
        @Nullable
        RockGrid.Scan scan;
        boolean scanned;
        @Nullable
        CompletableFuture<Planned> planning;
        long siteStarted;
        // Accounting over the tick's steps.
        int ticks;
        long worst, total;
        String worstPhase = "";
        @Nullable
        Result result;

        Job(ServerLevel level, ServerPlayer anchor, boolean command, @Nullable Consumer<Result> done) {
            this.level = level;
            this.anchor = anchor.m_20148_();
            this.from = anchor.m_20183_();
            this.command = command;
            this.done = done;
            this.started = level.m_46467_();
            // Seeded from the level's random, so each search draws its own sequence without
            // advancing a shared one.
            this.random = RandomSource.m_216335_(level.m_213780_().m_188505_());
            this.probe = new LevelSiteProbe(level);
            // Score against the player's nearest base, or the world spawn if there is none.
            List<BlockPos> bases = NestManager.data(level).homes.basesOf(anchor.m_20148_());
            BlockPos base = nearest(bases, from);
            this.scorer = new HillScorer(probe, level.m_5736_(),
                    base != null ? base : level.m_220360_(), probe);
        }

        @Nullable
        private static BlockPos nearest(List<BlockPos> bases, BlockPos from) {
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (BlockPos base : bases) {
                double distance = base.m_123331_(from);
                if (distance < bestDistance) {
                    best = base;
                    bestDistance = distance;
                }
            }
            return best;
        }

        void end(@Nullable Failure failure) {
            if (failure != null) {
                failures.add(failure);
            }
            if (survey != null) {
                survey.cancel();
            }
            result = new Result(0, null, List.copyOf(failures), ticks, worst, total,
                    gates.size(), worstPhase);
        }

        void step(ServerLevel level, long deadline) {
            // Cached world answers are dropped each step, because chunks and blocks may change
            // between ticks.
            probe.forget();
            long now = level.m_46467_();
            // The timeout is in game ticks since start, not time spent, so a search that yields
            // every tick still ends after TIMEOUT ticks.
            if (now - started > TIMEOUT) {
                end(new Failure(site, "timeout"));
                return;
            }
            switch (phase) {
                case POINTS -> points(deadline);
                case HEIGHTS -> heights(deadline);
                case PICK -> pick();
                case SITE -> nextSite();
                case STRUCTS -> structures(now, deadline);
                case SCAN -> scan(now, deadline);
                case PLAN -> plan();
                default -> {
                    // Every phase has a case above.
                }
            }
        }

        /** Up to POINTS points within the ring that pass the distance rules. */
        private void points(long deadline) {
            BoundingBox siteArea = SZConfig.testNestSiteArea;
            // A configured test area gets eight times as many tries.
            int pointLimit = siteArea != null ? POINT_TRIES * 8 : POINT_TRIES;
            while (pointTries < pointLimit && points.size() < POINTS) {
                if (System.nanoTime() >= deadline) {
                    return;
                }
                pointTries++;
                // A test area replaces the ring as the sampling region.
                BlockPos p;
                if (siteArea != null) {
                    p = new BlockPos(siteArea.m_162395_() + random.m_188503_(siteArea.m_71056_()),
                            from.m_123342_(), siteArea.m_162398_() + random.m_188503_(siteArea.m_71058_()));
                } else {
                    double angle = random.m_188500_() * Math.PI * 2.0;
                    double radius = RING_MIN + random.m_188500_() * (RING_MAX - RING_MIN);
                    p = BlockPos.m_274561_(from.m_123341_() + Math.cos(angle) * radius,
                            from.m_123342_(), from.m_123343_() + Math.sin(angle) * radius);
                }
                // Rounding the position to whole blocks can land a sampled point just outside the
                // ring; such points are dropped without being counted as rejected.
                double horizontal = Math.sqrt(SiteFinder.horizontalSq(from, p));
                if (siteArea == null && (horizontal < RING_MIN || horizontal > RING_MAX)) {
                    continue;
                }
                // Shifting right by 4 turns a block coordinate into a chunk coordinate, including
                // negatives: -1 >> 4 is -1.
                if (!probe.loaded(p.m_123341_() >> 4, p.m_123343_() >> 4)) {
                    rejected.merge("unloaded", 1, Integer::sum);
                    continue;
                }
                // The point alone is checked against the distance rules.
                List<String> reasons = SiteRules.distances(level, p,
                        new BoundingBox(p), false);
                if (!reasons.isEmpty()) {
                    // Only the first reason is tallied, so each rejected point counts once.
                    rejected.merge(reasons.get(0), 1, Integer::sum);
                    continue;
                }
                points.add(p);
            }
            if (points.isEmpty()) {
                // With no points, the two most frequent rejection reasons become the failures;
                // "no_points" is used only when nothing was tallied.
                rejected.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .limit(2)
                        .forEach(entry -> failures.add(new Failure(null, entry.getKey())));
                // Passing null means the failures just added are the whole verdict.
                end(failures.isEmpty() ? new Failure(null, "no_points") : null);
                return;
            }
            phase = Phase.HEIGHTS;
        }

        /** Score the columns around every point; fall back when a point has no hillsides. */
        private void heights(long deadline) {
            int width = offsets.length;
            int total = width * width;
            while (point < points.size()) {
                BlockPos centre = points.get(point);
                // Column indexes a width-by-width grid: column / width picks the x offset and
                // column % width the z offset. With width 5, column 7 is x offset 1, z offset 2.
                while (column < total) {
                    int x = centre.m_123341_() + offsets[column / width];
                    int z = centre.m_123343_() + offsets[column % width];
                    column++;
                    if (!fallbacks) {
                        for (HillScorer.Score score : scorer.hillsides(x, z)) {
                            windowHills++;
                            consider(score);
                        }
                    } else {
                        HillScorer.Score score = scorer.fallback(x, z);
                        if (score != null) {
                            consider(score);
                        }
                    }
                    // The deadline is checked after each column, so a step always advances at
                    // least one column and resumes where it stopped.
                    if (System.nanoTime() >= deadline) {
                        return;
                    }
                }
                // windowHills counts hillsides over the whole window of one point, so fallback
                // scoring runs only when no column produced one.
                if (!fallbacks && windowHills == 0) {
                    // No hillsides around this point: rescan it with fallback scoring.
                    fallbacks = true;
                    column = 0;
                    continue;
                }
                point++;
                column = 0;
                windowHills = 0;
                fallbacks = false;
            }
            phase = Phase.PICK;
        }

        private void consider(HillScorer.Score score) {
            // A configured test area keeps gates inside it.
            BoundingBox siteArea = SZConfig.testNestSiteArea;
            BlockPos candidate = score.gate();
            if (siteArea != null && (candidate.m_123341_() < siteArea.m_162395_() || candidate.m_123341_() > siteArea.m_162399_()
                    || candidate.m_123343_() < siteArea.m_162398_() || candidate.m_123343_() > siteArea.m_162401_())) {
                return;
            }
            BoundingBox envelope = SiteRules.envelope(score.gate(), score.facing(), score.kind());
            // The envelope's four corners and its center must lie in loaded chunks.
            if (!probe.loaded(envelope.m_162395_() >> 4, envelope.m_162398_() >> 4)
                    || !probe.loaded(envelope.m_162399_() >> 4, envelope.m_162398_() >> 4)
                    || !probe.loaded(envelope.m_162395_() >> 4, envelope.m_162401_() >> 4)
                    || !probe.loaded(envelope.m_162399_() >> 4, envelope.m_162401_() >> 4)
                    || !probe.loaded(envelope.m_162394_().m_123341_() >> 4,
                    envelope.m_162394_().m_123343_() >> 4)) {
                return;
            }
            // Gates failing the distance rules are dropped without a recorded failure.
            if (SiteRules.distances(level, score.gate(), envelope, false).isEmpty()) {
                gates.add(score);
            }
        }

        private void pick() {
            gates.sort(HillScorer.BEST_FIRST);
            for (HillScorer.Score score : gates) {
                boolean distinct = true;
                for (HillScorer.Score taken : best) {
                    // Two gates conflict only when they are closer than DISTINCT and face the same
                    // way; gates facing differently may sit side by side.
                    distinct &= NestManager.chebyshev(score.gate(), taken.gate()) >= DISTINCT
                            || score.facing() != taken.facing();
                }
                if (!distinct) {
                    continue;
                }
                best.add(score);
                if (best.size() == SITES) {
                    break;
                }
            }
            if (best.isEmpty()) {
                end(new Failure(null, "no_site"));
                return;
            }
            phase = Phase.SITE;
        }

        /** Drop the current site's state and start on the next gate. */
        private void nextSite() {
            if (survey != null) {
                survey.cancel();
            }
            survey = null;
            scan = null;
            scanned = false;
            planning = null;
            // Once every picked gate has failed, the search ends with the failures gathered so
            // far.
            if (++attempt >= best.size()) {
                end(null);
                return;
            }
            HillScorer.Score score = best.get(attempt);
            site = new SiteCandidate(score.gate(), score.facing(), score.kind(), score.score(),
                    probe.biomeId(score.gate()));
            // A failed site returns to the SITE phase, and the next step moves on to the next
            // gate.
            if (!SiteRules.griefingAt(level, score.gate())) {
                fail("griefing");
                return;
            }
            frame = LocalFrame.of(score.gate(), score.facing());
            // Small nests scan only the mini claim grown by three blocks.
            scan = new RockGrid.Scan(probe, site, mini ? MiniPlan.CLAIM.m_191961_(3) : null);

            BoundingBox world = scan.worldBox();
            chunks.clear();
            for (int cx = world.m_162395_() >> 4; cx <= world.m_162399_() >> 4; cx++) {
                for (int cz = world.m_162398_() >> 4; cz <= world.m_162401_() >> 4; cz++) {
                    chunks.add(new ChunkPos(cx, cz));
                }
            }
            List<ChunkPos> villageChunks = new ArrayList<>();
            // Villages are surveyed one chunk beyond the scan box on each side.
            BoundingBox grown = world.m_191961_(16);
            for (int cx = grown.m_162395_() >> 4; cx <= grown.m_162399_() >> 4; cx++) {
                for (int cz = grown.m_162398_() >> 4; cz <= grown.m_162401_() >> 4; cz++) {
                    villageChunks.add(new ChunkPos(cx, cz));
                }
            }
            survey = new StructureGuard.Survey(level, villageChunks,
                    score.gate().m_123341_(), score.gate().m_123343_(),
                    SZConfig.testNestVillageDistance >= 0
                            ? SZConfig.testNestVillageDistance
                            : SZConfig.NEST_MIN_DISTANCE_FROM_VILLAGE.get());
            siteStarted = level.m_46467_();
            phase = Phase.STRUCTS;
        }

        private void fail(String rule) {
            failures.add(new Failure(site, rule));
            phase = Phase.SITE;
        }

        /**
         * The site still stands: its scan chunks are loaded, and every RECHECK ticks
         * its envelope still passes the distance rules.
         */
        private boolean holds(long now) {
            for (ChunkPos chunk : chunks) {
                if (!probe.loaded(chunk.f_45578_, chunk.f_45579_)) {
                    fail("unloaded");
                    return false;
                }
            }
            // The envelope is rechecked every RECHECK ticks counted from this site's start,
            // including the first tick at offset zero, to limit the cost of distance rules.
            if ((now - siteStarted) % RECHECK == 0) {
                List<String> reasons = SiteRules.distances(level, site.gate(),
                        SiteRules.envelope(site.gate(), site.facing(), site.kind()), false);
                if (!reasons.isEmpty()) {
                    fail(reasons.get(0));
                    return false;
                }
            }
            return true;
        }

        private void structures(long now, long deadline) {
            if (!holds(now)) {
                return;
            }
            // The survey signals completion by returning true; until then it resumes on later
            // steps.
            if (survey.step(now, deadline)) {
                if (survey.village) {
                    fail("village");
                    return;
                }
                phase = Phase.SCAN;
            }
        }

        private void scan(long now, long deadline) {
            if (!holds(now)) {
                return;
            }
            if (!scanned) {
                // The scan runs over several steps; once it finishes, the plan is started on the
                // next step.
                scanned = scan.step(deadline);
                return;
            }
            RockGrid grid = scan.grid();
            StructureGuard.mark(grid, frame, scan.worldBox(), survey.pieces, survey.foreign,
                    RockGrid.structureMargin(), probe.minY(), probe.maxY());
            // Locals keep the async task from reading job fields that a later nextSite resets.
            SiteCandidate at = site;
            long seed = random.m_188505_();
            boolean small = mini;
            // Grid building and planning run off the server thread; only the copied inputs are
            // used there.
            planning = CompletableFuture.supplyAsync(() -> {
                grid.build();
                NestPlan plan = small ? miniFit(grid, at, seed) : NestPlanner.plan(grid, at, seed);
                return new Planned(plan, plan != null ? NestLayout.generate(plan).warm() : null);
            }, Util.m_183991_());
            phase = Phase.PLAN;
        }

        private void plan() {
            if (!planning.isDone()) {
                return;
            }
            Planned planned;
            try {
                planned = planning.join();
            } catch (RuntimeException error) {
                ZenroVel.LOGGER.error("Nest site {}: planning failed", site, error);
                fail("error");
                return;
            }
            NestPlan plan = planned.plan();
            if (plan == null) {
                fail("no_fit");
                return;
            }
            // The real claim is known only after planning, so the distance rules are run again on
            // it.
            List<String> reasons = new ArrayList<>(SiteRules.distances(level, site.gate(), plan.claim(), false));
            if (reasons.isEmpty()) {
                Anchors anchors = planned.layout().anchors();
                reasons.addAll(SiteRules.claim(level, plan.claim(), SiteRules.probes(plan.claim(), site.gate(),
                        List.of(nonNull(anchors.heartShrine, site.gate()),
                                nonNull(anchors.heartThrone, site.gate()),
                                nonNull(anchors.hoard, site.gate()))), false));
            }
            // Searches not started by command also respect the global founding block.
            if (reasons.isEmpty() && !command) {
                // Checked last, just before founding, so it reflects the current state.
                String objection = NestManager.foundingBlocked(level, true);
                if (objection != null) {
                    reasons.add(objection);
                }
            }
            if (!reasons.isEmpty()) {
                fail(reasons.get(0));
                return;
            }
            Nest nest = NestManager.found(level, plan, command ? FoundReason.COMMAND : FoundReason.AUTO,
                    planned.layout());
            ZenroVel.LOGGER.info("Smart Zombies: nest #{} founded at {} ({}, facing {}, score {})",
                    nest.id, site.gate().m_123344_(), site.kind(), site.facing(),
                    String.format(Locale.ROOT, "%.1f", site.score()));
            // Setting result ends the search; the static step then clears the job and reports it.
            result = new Result(nest.id, site, List.copyOf(failures), ticks, worst, total,
                    gates.size(), worstPhase);
        }

        private static BlockPos nonNull(@Nullable BlockPos pos, BlockPos fallback) {
            return pos != null ? pos : fallback;
        }

    }

    private record Planned(@Nullable NestPlan plan, @Nullable NestLayout layout) {
    }

    private static double horizontalSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
