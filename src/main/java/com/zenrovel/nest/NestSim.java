package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.WellFed;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.LarderSettings;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Wardens;
import com.zenrovel.warrior.Warband;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;

/**
 * Passive nest simulation.
 *
 * Time: every nest has timestamps ({@code lastSim}, {@code lastDay}). On each
 * advance we take {@code env.gameTime()} and catch up on the elapsed world clock,
 * at most {@code maxCatchUpDays} of it.
 */
public final class NestSim {

    private NestSim() {}

    /** Work one worker point produces per in-game day. */
    public static final double OPS_PER_POINT_DAY = 300.0;
    /** Mine credit that completes one mine segment. */
    public static final int MINE_SEGMENT_WORK = 70;
    /** At most 3 segments of banked credit. */
    public static final int MINE_CREDIT_CAP = MINE_SEGMENT_WORK * 3;
    /** Days after the keeper's death before a new one arrives. */
    public static final int KEEPER_RETURN_DAYS = 7;
    /** An active nest below this population gets one extra recruit a night. */
    public static final int HEART_CALL_BELOW = 4;
    /** How many times the founders come back to an empty founding nest. */
    public static final int FOUNDERS_RETURNS = 2;
    private static final Role[] FOUNDERS_BACK = {Role.DIGGER, Role.MINER};

    // ===== resident kind keys =====

    private static final String KEEPER_KIND = "zenrovel:brute#keeper";
    private static final String SCREAMER_TYPE = "zenrovel:screamer#";
    static final String SCREAMER_KIND = "zenrovel:screamer#-";
    private static final String COLLECTOR_TYPE = "zenrovel:collector#";
    public static final String COLLECTOR_KIND = "zenrovel:collector#-";
    private static final String CARRIER_TYPE = "zenrovel:water_carrier#";
    public static final String CARRIER_KIND = "zenrovel:water_carrier#-";

    /** Plain recruits: the pool a newcomer swaps out when the nest is full. */
    private static final String[] PLAIN_KINDS = {"minecraft:zombie#normal", "minecraft:husk#normal"};

    // =====================================================================
    // Main tick
    // =====================================================================

    /**
     * Catch up on elapsed time: nightly events for every missed day, then work progress.
     *
     * @param n  nest
     * @param env game rules, settings and RNG
     */
    public static void advance(Nest n, SimEnv env) {
        if (n.state == NestState.ABANDONED || n.dissolved) return;

        long now = env.gameTime();
        long day = Math.floorDiv(env.dayTime(), 24000L);

        if (env.peaceful()) {
            n.lastSim = now;
            n.lastDay = day;
            return;  // no growth in peaceful
        }

        // A world clock that went backwards resets the timestamps instead of producing negative
        // elapsed time.
        if (now < n.lastSim) n.lastSim = now;
        if (day < n.lastDay) n.lastDay = day;

        // Nights beyond maxCatchUpDays are skipped.
        long nights = Math.min(day - n.lastDay, env.maxCatchUpDays());
        // Only the last `nights` calendar days are replayed, ending on today; the loop stops as
        // soon as a nightly step dissolves the nest.
        for (long d = day - nights + 1; d <= day && !n.dissolved; d++) nightly(n, d, env);
        n.lastDay = day;
        if (n.dissolved) return;

        // The elapsed ticks are clamped to the same catch-up window as the nights, so a long
        // absence gives at most maxCatchUpDays of work.
        long dt = Math.min(now - n.lastSim, env.maxCatchUpDays() * 24000L);
        n.lastSim = now;

        // A hot nest with burrows built or workers out is watched: it only works on its
        // mines, and only from stage 3 when digging while watched is allowed.
        boolean watched = n.temp == NestTemp.HOT && (n.burrowsBuilt || n.workersOut);
        if (dt <= 0 || (watched && !(n.stage >= 3 && SZConfig.minesDigWhileWatched())) || !env.griefing()) return;

        // Work accrues fractionally: points times 300 per 24000 ticks, scaled by both speed
        // settings. For example, 4 points over 6000 ticks at speed 1 gives 300 work; the fraction
        // stays in workCarry for the next advance.
        n.workCarry += points(n, env) * OPS_PER_POINT_DAY / 24000.0 * env.growthSpeed() * env.workSpeed() * dt;
        int budget = (int) n.workCarry;
        n.workCarry -= budget;

        // From stage 3, 30% of the budget goes to mines until the last stage is planned;
        // a large catch-up may cross several stages.
        if (watched) {
            // While watched, only mines progress: 30% of the budget until the stage-4 end is
            // planned, the whole budget after that.
            mineWork(n, n.planned < stageEnd(n, 4) ? budget * 3 / 10 : budget, env);
            return;
        }
        while (budget > 0) {
            int end = stageEnd(n, n.stage);
            if (n.planned < end) {
                int mines = n.stage >= 3 && n.planned < stageEnd(n, 4) ? (budget * 3 / 10) : 0;
                mines = mineWork(n, mines, env);
                // Work is tracked in the work scale and converted back to ops, so uneven stage
                // marks change how fast the plan advances per point of work.
                double to = workAt(n, n.planned) + (budget - mines);
                // The plan never moves backwards and never past the current stage end, even if
                // opsAt rounds down.
                n.planned = Math.max(n.planned, Math.min(end, opsAt(n, to)));
                double left = Math.max(0.0, to - workAt(n, n.planned));
                // Leftover work carries into the loop only when the stage end was reached;
                // otherwise the frontier is still inside the stage and the remainder is kept in
                // workCarry.
                budget = n.planned >= end ? (int) left : 0;
                n.workCarry += left - budget;
                onCrossedOps(n);
                continue;
            }
            // The stage advances at most once per pass and only when population and age gates
            // pass, and the loop then continues with the rest of the budget on the new stage.
            if (n.stage < 4 && canAdvance(n, day, env)) {
                n.stage++;
                n.stageDay = day;
                NestEvents.onStageDone(n, n.stage - 1);
                continue;
            }

            // Once no stage can progress and mines take nothing, the carry is cleared so idle work
            // does not pile up.
            if (mineWork(n, budget, env) == 0) n.workCarry = 0;
            return; // last stage finished, or wait for population/time gates
        }
    }

    /**
     * The stage is clamped to 1..4 so callers may pass stage 0 or 5 without indexing out of the
     * array.
     */
    public static int stageEnd(Nest n, int stage) { return n.stageEnd[Math.max(1, Math.min(4, stage)) - 1]; }

    /** Cumulative work needed to reach {@code ops}, interpolated between the stage marks;
        without four marks, ops and work are the same. */
    public static double workAt(Nest n, int ops) {
        int[] work = n.marks.work();
        if (work.length != 4) return ops;
        int op0 = 0;
        double w0 = 0;
        for (int s = 0; s < 4; s++) {
            int op1 = n.stageEnd[s];
            // Work marks are forced non-decreasing so the interpolation below never runs
            // backwards.
            double w1 = Math.max(w0, work[s]);
            if (ops <= op1 || s == 3)
                return op1 <= op0 ? w0 + Math.max(0, ops - op0)
                        : w0 + (w1 - w0) * Math.min(1.0, (double) (ops - op0) / (op1 - op0));
            op0 = op1;
            w0 = w1;
        }
        return ops;
    }

    /** Inverse of {@link #workAt}: ops reached with the given work. */
    public static int opsAt(Nest n, double work) {
        int[] marks = n.marks.work();
        // The 1e-9 keeps a value such as 2.9999999 from rounding down a whole op.
        if (marks.length != 4) return (int) Math.floor(work + 1e-9);
        int op0 = 0;
        double w0 = 0;
        for (int s = 0; s < 4; s++) {
            int op1 = n.stageEnd[s];
            double w1 = Math.max(w0, marks[s]);
            // Linear inverse inside the stage where the work falls. For example, with stage ends
            // 0..100 ops and work 0..200, work 50 gives ops 25.
            if (work < w1) return op0 + (int) Math.floor((work - w0) / (w1 - w0) * (op1 - op0) + 1e-9);
            op0 = op1;
            w0 = w1;
        }
        // Work past the last mark maps one to one onto ops beyond the last stage end.
        return op0 + (int) Math.floor(work - w0 + 1e-9);
    }

    /** Stage ladder: work frontier, enough people behind it, done enough time. */
    public static boolean canAdvance(Nest n, long day, SimEnv env) {
        int next = n.stage + 1;
        return n.planned >= stageEnd(n, n.stage)
                && population(n, env) >= Math.ceil(Nest.baseStagePopulation(next) * env.populationMultiplier())
                && day - n.founded >= Math.ceil(Nest.baseStageDays(next) / env.growthSpeed());
    }

    /** Moves the heart to the shrine, and later the throne, once the planned ops pass their marks. */
    public static void onCrossedOps(Nest n) {
        Nest.Marks m = n.marks;
        // The heart moves to the shrine only once the plan passes heartOp, which turns a founding
        // nest active.
        if (n.state == NestState.FOUNDING && m.heartOp() >= 0 && n.planned > m.heartOp()) {
            n.state = NestState.ACTIVE;
            n.heart = m.shrine();
            n.heartPlaced = false;
            n.heartFrom = null;
        }
        // The throne move happens once: heartFrom stays set until the move is resolved, and a
        // blocked throne unit holds it back.
        if (n.state == NestState.ACTIVE && m.throneEnd() > 0 && n.planned >= m.throneEnd()
                && m.throne() != null && n.heartFrom == null && !m.throne().equals(n.heart)
                && !blocked(n, m.throneUnit())) {
            n.heartFrom = n.heart;
            n.heart = m.throne();
            n.heartPlaced = false;
        }
    }

    /** Whether the unit's state is 3 (blocked). */
    private static boolean blocked(Nest n, int unit) {
        return unit >= 0 && unit < n.unitState.length && n.unitState[unit] == 3;
    }

    /** Population = everyone still in the nest: live, asleep, virtual or reserved for a raid. */
    public static int population(Nest n, SimEnv env) {
        NestBank bank = env.banks().apply(n);
        return n.live.size() + bank.sleepers.size() + n.virtualTotal() + bank.raidReserved();
    }

    public static int cap(Nest n, SimEnv env) {
        // The cap never exceeds the configured resident limit, however large the multiplier.
        return Math.min(env.maxResidents(), (int) (Nest.basePopulationCap(n.stage) * env.populationMultiplier()));
    }

    /**
     * Worker points: the weights of all residents except keepers, recruits and raiders;
     * live, sleeping and virtual residents use the same weights.
     */
    public static double points(Nest n, SimEnv env) {
        double sum = 0;
        for (Nest.LiveEntry e : n.live)
            if (e.job != Job.KEEPER && e.job != Job.RECRUIT && e.job != Job.RAIDER) sum += weight(e.kind, env);
        for (NestBank.Sleeper sl : env.banks().apply(n).sleepers)
            if (sl.job != Job.KEEPER && sl.job != Job.RECRUIT && sl.job != Job.RAIDER) sum += weight(sl.kind, env);
        for (var e : n.virtual.object2IntEntrySet()) {
            ResidentKind k = ResidentKind.parse(e.getKey());
            if (!k.isKeeper()) sum += k.workerWeight(env.roles()) * e.getIntValue();
        }
        // Stage doesn't add points by itself: it adds the ceiling.
        return Math.min(2 + 2 * n.stage, sum);
    }

    /** Worker weight of a resident kind. */
    private static double weight(String kind, SimEnv env) {
        return ResidentKind.parse(kind).workerWeight(env.roles());
    }

    // =====================================================================
    // Night: one calendar day of a nest
    // =====================================================================

    /**
     * One calendar day {@code d}: founders' return, crafter and service arrivals,
     * recruits, crypt rises, keeper and collectors, then the daily subsystems.
     */
    static void nightly(Nest n, long d, SimEnv env) {
        n.nights++;
        Chronicle.dayEnd(n, d - 1);

        // Arrivals already counted for the previous night are not repeated.
        Nest.Tonight tonight = n.tonight;
        // Tonight's counters apply only when they were recorded for the night before d; older
        // tallies are ignored.
        boolean last = tonight.day == d - 1;
        int recruits = last ? tonight.recruits : 0, graves = last ? tonight.graves : 0;
        int heartCall = last ? tonight.heartCall : 0;

        NestBank bank = env.banks().apply(n);
        // This uses the same sum as population(), taken before any of tonight's arrivals.
        int population = n.live.size() + bank.sleepers.size() + n.virtualTotal() + bank.raidReserved();
        RandomSource random = env.random(n, d);

        // If nobody remains in a founding nest, the founders come back, up to
        // FOUNDERS_RETURNS times; after that the nest dissolves.
        if (n.state == NestState.FOUNDING && population == 0) {
            // Dissolution returns at once, so the advance loop stops replaying further nights.
            if (n.foundersBack >= FOUNDERS_RETURNS) {
                n.dissolved = true;
                env.dissolve().accept(n);
                return;
            }
            n.foundersBack++;
            for (Role r : FOUNDERS_BACK)
                n.virtual.addTo(ResidentKind.key(EntityType.f_20501_, r,
                        Roles.loadoutFor(r, random, d).tier()), 1);
            population += FOUNDERS_BACK.length;
            ZenroVel.LOGGER.info("Nest {}: nobody left - two founders came back ({} of {})",
                    n.id, n.foundersBack, FOUNDERS_RETURNS);
        }

        // Room may be negative when the nest is over its cap; arrive() then swaps out plain
        // recruits instead of adding.
        int room = cap(n, env) - population;

        // Arrivals below take a free slot, or swap out a plain recruit when the nest is full.

        // The smith arrives when due.
        ForgeSettings forge = ForgeSettings.get();
        boolean forgeReady = forge.enabled() && NestForge.ready(n, null);
        if (forgeReady && NestForge.smithDue(n, bank, d, forge))
            room = arrive(n, "zenrovel:blacksmith#-", room);
        // The butcher also needs the forge to be ready.
        LarderSettings larder = LarderSettings.get();
        boolean larderReady = forgeReady && larder.enabled();
        if (larderReady && NestLarder.butcherDue(n, bank, d, larder))
            room = arrive(n, "zenrovel:butcher#-", room);
        // A held scribe arrives when due.
        boolean scribeHeld = NestScribe.held(n, bank);
        if (scribeHeld && NestScribe.due(n, bank, d)) {
            int before = n.virtual.getInt("zenrovel:gramotey#-");
            room = arrive(n, "zenrovel:gramotey#-", room);
            // Arrival counts only if the count actually rose; a full nest with no plain recruit to
            // swap leaves the scribe held.
            if (n.virtual.getInt("zenrovel:gramotey#-") > before) {
                NestScribe.arrived(n, d);
                scribeHeld = false;       // already inside the nest tonight
            }
        }
        // A held cowboy arrives when due.
        int cowboysHeld = Cowboys.held(n, bank);
        if (cowboysHeld > 0 && Cowboys.due(n, d)) {
            int before = n.virtual.getInt("zenrovel:cowboy#-");
            room = arrive(n, "zenrovel:cowboy#-", room);
            if (n.virtual.getInt("zenrovel:cowboy#-") > before) {
                Cowboys.arrived(n, bank, d);
                cowboysHeld--;
            }
        }
        Cowboys.horses(n, bank, d);
        // A held jailer arrives when due.
        boolean wardenHeld = Wardens.held(n, bank);
        if (wardenHeld && Wardens.due(n, d)) {
            int before = n.virtual.getInt("zenrovel:jailer#-");
            room = arrive(n, "zenrovel:jailer#-", room);
            if (n.virtual.getInt("zenrovel:jailer#-") > before) {
                Wardens.arrived(n, d);
                wardenHeld = false; // inside the nest tonight
            }
        }
        // Water carriers arrive, at most CARRIERS_A_NIGHT a night, once the nest has learned about lava.
        if (env.carriersFrom() > 0 && n.state == NestState.ACTIVE
                && n.stage >= env.carriersFrom() && NestSim.learnedLava(n, d)) {
            // missing may be zero or negative, in which case the loop adds no carriers.
            int missing = NestSim.carriersWanted(n.stage)
                    - NestSim.carriers(n, bank);
            for (int i = 0; i < Math.min(NestSim.CARRIERS_A_NIGHT, missing); i++)
                room = arrive(n, CARRIER_KIND, room);
        }
        // Keep a slot for every crafter still held outside.
        int held = (forgeReady && NestForge.smithHeld(n, bank, forge) ? 1 : 0)
                + (larderReady && NestLarder.butcherHeld(n, bank, larder) ? 1 : 0)
                + (scribeHeld ? 1 : 0) + cowboysHeld + (wardenHeld ? 1 : 0);
        // Held crafters reserve their slots before conversions and recruits can use the room.
        room -= held;

        // Conversions use up the remaining room.
        room = Conversion.nightly(n, bank, d, env.gameTime(), room);
        Hands.daily(n, bank, d);

        // Cold recruits not already counted tonight, while room lasts.
        int coldRecruits = Math.max(0, env.coldRecruits() - recruits);
        for (int i = coldRecruits; i > 0 && room > 0; i--, room--)
            n.virtual.addTo(recruit(n, random, d, env), 1);

        // A finished crypt raises one dead a night, two from stage 3; a screamer
        // may rise instead while the nest has none.
        int crypt = env.graveyard();
        if (crypt > 0 && n.marks.cryptEnd() > 0 && n.planned >= n.marks.cryptEnd()
                && !blocked(n, n.marks.cryptUnit())) {
            // The flag turns true after the first screamer, so at most one screamer rises per
            // night, and none while one already exists.
            boolean lookout = hasScreamer(n, bank); // persists across the loop: at most one new screamer
            // Raises are capped by the graveyard setting and by stage, minus graves already
            // counted tonight, and each raise uses one slot.
            for (int i = Math.min(crypt, n.stage >= 3 ? 2 : 1) - graves; i > 0 && room > 0; i--, room--) {
                boolean screamer = !lookout && d >= env.screamerMinDay() && random.m_188503_(3) == 0;
                n.virtual.addTo(screamer ? SCREAMER_KIND : recruit(n, random, d, env), 1);
                lookout |= screamer;
            }
        }

        // An active nest below HEART_CALL_BELOW residents gets one more recruit.
        if (n.state == NestState.ACTIVE && population(n, env) < HEART_CALL_BELOW && heartCall < 1 && room > 0) {
            n.virtual.addTo(recruit(n, random, d, env), 1);
            room--;
        }

        // A keeper comes to a finished treasury when there is none, KEEPER_RETURN_DAYS
        // after the last one died, while there is room.
        if (env.keeper() && n.marks.treasuryEnd() > 0
                && n.planned >= n.marks.treasuryEnd()
                && !blocked(n, n.marks.treasuryUnit())
                && !hasKeeper(n, bank)
                && (n.keeperDied == -1 || d - n.keeperDied >= KEEPER_RETURN_DAYS)
                && d >= env.bruteMinDay() && room > 0)
            n.virtual.addTo(KEEPER_KIND, 1);

        // Collectors from the configured stage, up to collectorsWanted, while under cap.
        if (env.collectorsFrom() > 0 && n.state == NestState.ACTIVE
                && n.stage >= env.collectorsFrom()
                && NestSim.collectors(n, bank) < NestSim.collectorsWanted(n.stage)
                && population(n, env) < cap(n, env) - held) {
            n.virtual.addTo(COLLECTOR_KIND, 1);
        }

        if (forgeReady) NestForge.daily(n, bank, d, env, forge);
        if (larderReady) NestLarder.daily(n, bank, d, env, larder);
        Warband.daily(n, bank, d);
        HqDuty.daily(n, bank, d);
        LumberYard.daily(n, d, env);
        accrueMines(n, bank, env);
        CrowFlock.daily(n, d, CrowSettings.get());
        // A well-fed nest gains a recruit while under cap.
        if (WellFed.nightly(n, bank, larderReady) && population(n, env) < cap(n, env) - held)
            n.virtual.addTo(recruit(n, random, d, env), 1);

        // Start a fresh tally for tonight.
        if (tonight.day != d) {
            tonight.day = d;
            tonight.recruits = 0;
            tonight.graves = 0;
            tonight.heartCall = 0;
        }
    }

    /** A fresh recruit kind for this nest. */
    private static String recruit(Nest n, RandomSource random, long day, SimEnv env) {
        return recruitKind(n, random, day, env.difficulty(), env.diamonds());
    }
    /**
     * Zombie, or husk in desert and badlands biomes, with a role and tier
     * from {@link com.zenrovel.ai.Roles#roll}.
     */
    static String recruitKind(Nest n, RandomSource random, long day, Difficulty difficulty,
                                      boolean diamonds) {
        String biome = n.plan.biome();
        // Biome match is by substring, so any biome id containing desert or badlands gets the husk
        // body.
        EntityType<?> body = biome.contains("desert") || biome.contains("badlands")
                ? EntityType.f_20458_ : EntityType.f_20501_;
        Roles.Loadout loadout = Roles.roll(random, difficulty, day, diamonds);
        return ResidentKind.key(body, loadout.role(), loadout.tier());
    }

    /** Keeper is unique: no “two wandering elders.” */
    private static boolean hasKeeper(Nest n, NestBank bank) {
        for (Nest.LiveEntry e : n.live) if (e.job == Job.KEEPER) return true;
        for (NestBank.Sleeper sl : bank.sleepers) if (sl.job == Job.KEEPER) return true;
        for (String k : n.virtual.keySet()) if (n.virtual.getInt(k) > 0 && ResidentKind.parse(k).isKeeper()) return true;
        return false;
    }

    /** Whether the nest already has a lookout or a screamer. */
    static boolean hasScreamer(Nest n, NestBank bank) {
        for (Nest.LiveEntry e : n.live) if (e.job == Job.LOOKOUT || isScreamer(e.kind)) return true;
        for (NestBank.Sleeper sl : bank.sleepers)
            if (sl.job == Job.LOOKOUT || isScreamer(sl.kind)) return true;
        for (String k : n.virtual.keySet()) if (n.virtual.getInt(k) > 0 && isScreamer(k)) return true;
        return false;
    }
    private static boolean isScreamer(String kind) { return kind.startsWith(SCREAMER_TYPE); }

    public static int collectorsWanted(int stage) {
        return Math.max(1, stage - 1 + SZConfig.raidExtraCollectors());
    }
    public static int collectors(Nest n, NestBank bank) {
        int count = 0;
        for (Nest.LiveEntry e : n.live) count += isCollector(e.kind) ? 1 : 0;
        for (NestBank.Sleeper sl : bank.sleepers) count += isCollector(sl.kind) ? 1 : 0;
        for (var e : n.virtual.object2IntEntrySet())
            count += isCollector(e.getKey()) ? Math.max(0, e.getIntValue()) : 0;
        // Collectors reserved for a raid still count, so none are replaced while they are out.
        if (bank.raid != null)
            for (Raid.Reserved r : bank.raid.reserve) count += isCollector(r.kind()) ? 1 : 0;
        return count;
    }
    private static boolean isCollector(String kind) {
        return kind.startsWith(COLLECTOR_TYPE);
    }

    /** A newcomer pays in souls: there is a free slot → +1; cap is full → swap a plain in. */
    static int arrive(Nest n, String key, int room) {
        if (room > 0) { n.virtual.addTo(key, 1); return room - 1; }
        String plain = firstPlainVirtual(n); // full → the newcomer pays for a bed in souls
        // With no free slot and no plain recruit to swap, the newcomer does not arrive and room is
        // unchanged.
        if (plain != null) { takeOne(n, plain); n.virtual.addTo(key, 1); }
        return room;
    }

    /** Removes the first plain recruit from the virtual map. */
    public static boolean swapPlain(Nest n) {
        String plain = firstPlainVirtual(n);
        if (plain == null) return false;
        takeOne(n, plain);
        return true;
    }
    /** Whether there is a plain recruit to swap. */
    public static boolean hasPlain(Nest n) { return firstPlainVirtual(n) != null; }

    @Nullable
    private static String firstPlainVirtual(Nest n) {
        // Zombies are swapped out before husks, following the order of PLAIN_KINDS.
        for (String k : PLAIN_KINDS) if (n.virtual.getInt(k) > 0) return k;
        return null;
    }

    private static void takeOne(Nest n, String kind) {
        int left = n.virtual.getInt(kind) - 1;
        // Entries that reach zero are removed so that map lookups and key scans see no empty
        // kinds.
        if (left > 0) n.virtual.put(kind, left); else n.virtual.removeInt(kind);
    }

    // ===== Water carriers =====

    /**
     * Whether any target taught the {@link Lesson#LAVA} lesson or was probed for lava
     * within {@link #LAVA_LESSON_DAYS} days.
     */
    public static final int LAVA_LESSON_DAYS = 30;
    public static boolean learnedLava(Nest n, long day) {
        for (NestMemory.TargetMemory t : n.memory.targets)
            if ((Lesson.LAVA.in(t.lessons)
                    && day - t.seenDay <= LAVA_LESSON_DAYS)
                    || (t.lavaProbeDay >= 0 && day - t.lavaProbeDay <= LAVA_LESSON_DAYS))
                return true;
        return false;
    }

    /** At most {@value #CARRIERS_A_NIGHT} water carriers arrive a night. */
    public static final int CARRIERS_A_NIGHT = 2;
    /** Configured number of water carriers; the stage doesn't change it. */
    public static int carriersWanted(int stage) { return SZConfig.waterNestCarriers(); }
    public static int carriers(Nest n, NestBank bank) {
        int count = 0;
        for (Nest.LiveEntry e : n.live) count += isCarrier(e.kind) ? 1 : 0;
        for (NestBank.Sleeper sl : bank.sleepers) count += isCarrier(sl.kind) ? 1 : 0;
        for (var e : n.virtual.object2IntEntrySet())
            count += isCarrier(e.getKey()) ? Math.max(0, e.getIntValue()) : 0;
        if (bank.raid != null)
            for (Raid.Reserved r : bank.raid.reserve) count += isCarrier(r.kind()) ? 1 : 0;
        return count;
    }
    private static boolean isCarrier(String kind) { return kind.startsWith(CARRIER_TYPE); }

    // ===== Mines =====

    /**
     * Banks up to {@code work} as mine credit from stage 3, within {@link #MINE_CREDIT_CAP}
     * and {@code maxMineSegments}; returns the amount used.
     */
    static int mineWork(Nest n, int work, SimEnv env) {
        // Banked credit already counts toward the segment limit. For example, with 2 done and 140
        // credit, 4 segments are reached when the limit is 4.
        if (work <= 0 || n.stage < 3 || n.minesDone + (int) (n.mineCredits / MINE_SEGMENT_WORK) >= env.maxMineSegments()) return 0;

        // Only what fits under the cap of 210 is taken; the rest of the offered work goes unused
        // by mines.
        int used = Math.max(0, Math.min(work, (int) Math.floor(MINE_CREDIT_CAP - n.mineCredits)));
        n.mineCredits += used;
        settleMines(n);
        return used;
    }

    /**
     * Adds the day's mine extension, per miner or flat per day, up to {@link #mineSaveCap}.
     */
    public static void accrueMines(Nest n, NestBank bank, SimEnv env) {
        int perMiner = SZConfig.minesBlocksPerMiner();
        // In flat mode the miner count is 0 or 1, and it only gates whether anything accrues.
        int miners = perMiner > 0 ? miners(n, bank) : (hasMiner(n, bank) ? 1 : 0);
        int perDay = perMiner > 0
                ? perMiner * miners : SZConfig.minesBlocksPerDay();
        int cap = mineSaveCap(perDay);
        if (perDay <= 0 || miners <= 0 || !SZConfig.minesEndless() || env.maxMineSegments() <= 0
                || n.stage < 3 || !env.griefing() || n.mines.size() >= SZConfig.minesMaxSegments()
                || n.mineExtend >= cap) return;
        n.mineExtend = Math.min(cap, n.mineExtend + perDay);
    }

    /**
     * Saved extension cap: {@code minesSaveDays} days of output, at most 65536;
     * 36 when {@code minesSaveDays} is not positive.
     */
    public static int mineSaveCap(int perDay) {
        int days = SZConfig.minesSaveDays();
        // The product is taken in long so that many days times a large per-day output cannot
        // overflow before the 65536 clamp.
        return days > 0 ? (int) Math.min(Nest.MINE_EXTEND_HARD, (long) days * Math.max(0, perDay)) : Nest.MINE_EXTEND_CAP;
    }

    /** Miners are counted up to this many. */
    public static final int MINERS_COUNTED = 16;
    /** Miners in the nest, counted up to {@link #MINERS_COUNTED}. */
    public static int miners(Nest n, NestBank bank) {
        int count = 0;
        // Counting stops at 16 so a large nest doesn't scan further once the limit is hit.
        for (Nest.LiveEntry e : n.live) if (isMiner(e.kind) && ++count >= MINERS_COUNTED) return MINERS_COUNTED;
        for (NestBank.Sleeper sl : bank.sleepers)
            if (isMiner(sl.kind) && ++count >= MINERS_COUNTED) return MINERS_COUNTED;
        for (String k : n.virtual.keySet()) {
            int c = n.virtual.getInt(k);
            if (c > 0 && isMiner(k)) { count += c; if (count >= MINERS_COUNTED) return MINERS_COUNTED; }
        }
        return count;
    }
    /** Whether the nest has any miner. */
    public static boolean hasMiner(Nest n, NestBank bank) {
        for (Nest.LiveEntry e : n.live) if (isMiner(e.kind)) return true;
        for (NestBank.Sleeper sl : bank.sleepers) if (isMiner(sl.kind)) return true;
        for (String k : n.virtual.keySet())
            if (n.virtual.getInt(k) > 0 && isMiner(k)) return true;
        return false;
    }
    private static boolean isMiner(String kind) {
        return ResidentKind.parse(kind).roleOrNull() == Role.MINER;
    }

    /** Turns banked credit into finished segments, up to the planned mines. */
    public static void settleMines(Nest n) {
        // Credit turns into segments only while planned mines remain; past that it stays banked.
        while (n.minesDone < n.mines.size() && n.mineCredits >= MINE_SEGMENT_WORK) {
            n.minesDone++;
            n.mineCredits -= MINE_SEGMENT_WORK;
        }
    }

    // =====================================================================
    // Instant fast-forward
    // =====================================================================

    /**
     * Advances the nest by {@code days} days as if it were WARM. The temperature is
     * switched temporarily and restored in finally. Days run in chunks of
     * {@code maxCatchUpDays} with a pre-shift of the timestamps so that gates and stage
     * advancement work (otherwise catch-up would cap the elapsed time and the stage would never advance).
     */
    public static void fastForward(Nest n, SimEnv env, int days) {
        NestTemp was = n.temp;
        n.temp = NestTemp.WARM;
        try {
            // This first advance settles time up to now, so the shifted chunks below are counted
            // from a current state.
            advance(n, env); // we continue from now
            int left = days;
            while (left > 0 && n.isAlive() && !n.dissolved) {
                // Chunks never exceed the catch-up window, so each advance sees the whole chunk as
                // elapsed.
                int step = Math.min(left, (int) env.maxCatchUpDays());
                // Moving every timestamp back by step days makes the next advance see step days
                // elapsed without the world clock moving.
                shift(n, step);
                Conversion.shift(env.banks().apply(n), step);
                advance(n, env);
                left -= step;
            }
        } finally {
            // The temperature is restored even if an advance throws.
            n.temp = was;
        }
    }

    /** Шифт всех внутрисим временных меток на {@code days}: переносит «сейчас» на days вперёд. */
    private static void shift(Nest n, int days) {
        // Every day-based field must be shifted here, or its gates would see a shorter age than
        // the others after a fast-forward.
        long ticks = days * 24000L;
        n.lastSim -= ticks; n.lastDay -= days; n.founded -= days; n.stageDay -= days;
        // The -1 sentinel is left alone so it keeps meaning no keeper has died.
        if (n.keeperDied != -1) n.keeperDied -= days;
        if (n.tonight.day >= 0) n.tonight.day -= days;
        n.forge.shift(days); n.larder.shift(days); n.crows.shift(days); n.chronicle.shift(days); n.scribe.shift(days); n.village.shift(days); n.garden.shift(days);
        n.garden2.shift(days); n.warband.shift(days);
    }
}
