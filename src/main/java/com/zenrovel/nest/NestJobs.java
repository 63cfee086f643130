package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.ai.KeeperSleepGoal;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Hands out jobs to a nest's members, live and banked. Recruits and raiders keep their
 * jobs; everybody else is reassigned in priority order.
 */
public final class NestJobs {
    /** Guards by stage, capped by the layout's guard posts. */
    private static final int[] GUARDS = {2, 2, 3, 4};

    private NestJobs() {
    }

    /** How many guards the nest wants at this stage and layout. */
    public static int guards(Nest nest, @Nullable NestLayout layout) {
        // The stage is clamped to 1..4 before indexing, so stage 0 uses the first entry and stage
        // 7 uses the last.
        int desired = GUARDS[Math.max(1, Math.min(4, nest.stage)) - 1];
        return layout == null ? desired : Math.min(desired, layout.anchors().guardPosts.size());
    }

    /** Is there construction work left for workers? */
    public static boolean workAvailable(Nest nest) {
        return NestConstruction.hasWork(nest, false);
    }

    /** A member being assigned: either a live entry or a banked sleeper. */
    private record Resident(ResidentKind kind, Job job, int order,
                            @Nullable Nest.LiveEntry live,
                            @Nullable NestBank.Sleeper sleeper,
                            boolean away) {
        void set(Job to) {
            if (live != null) live.job = to;
            else if (sleeper != null) sleeper.job = to;
        }
    }

    public static void assign(ServerLevel level, Nest nest) {
        // The dirty flag is cleared first, so a dead nest is not reassigned again on every pass.
        nest.jobsDirty = false;
        if (!nest.isAlive()) return;
        NestBank bank = NestManager.bank(level, nest);
        NestLayout layout = NestManager.layoutIfReady(nest);

        List<Resident> all = new ArrayList<>();
        int seen = 0;
        for (Nest.LiveEntry e : nest.live) {
            all.add(new Resident(ResidentKind.parse(e.kind), e.job, seen++, e,
                    null, level.m_8791_(e.uuid) == null));
        }
        for (NestBank.Sleeper s : bank.sleepers) {
            // Sleepers are numbered after live entries, so ties in pick prefer live members.
            all.add(new Resident(ResidentKind.parse(s.kind), s.job, seen++, null, s, false));
        }

        // Recruits and raiders keep their jobs.
        List<Resident> free = new ArrayList<>();
        for (Resident r : all) {
            if (r.job() == Job.RECRUIT || r.job() == Job.RAIDER) continue;
            free.add(r);
        }
        // Members holding a hand are traders before anything else.
        if (Hands.on()) {
            // The loop iterates a copy because take removes from free.
            for (Resident r : new ArrayList<>(free)) {
                UUID u = r.live() != null ? r.live().uuid
                        : r.sleeper() != null ? r.sleeper().uuid : null;
                if (u != null && Hands.of(nest, u) != null) {
                    take(free, r, Job.TRADE);
                }
            }
        }
        boolean keeper = SZConfig.NEST_KEEPER.get() && treasuryExists(nest);
        // A brute already keeping is ranked 0, so the keeper stays the same between passes. With
        // no treasury, no keeper is picked.
        Resident kpr = keeper ? pick(free, r -> !r.away() && r.kind().isBrute(),
                r -> r.job() == Job.KEEPER ? 0 : 1) : null;
        take(free, kpr, Job.KEEPER);

        // A lookout only if the layout has a lookout anchor (or no layout yet).
        boolean canWatch = layout == null || layout.anchors().lookout != null;
        // With no layout yet a lookout is still allowed. A layout without a lookout anchor gets
        // none.
        Resident look = canWatch
                ? pick(free, r -> !r.away() && r.kind().isScreamer(),
                r -> r.job() == Job.LOOKOUT ? 0 : 1)
                : null;
        take(free, look, Job.LOOKOUT);

        // The specialist trades come before workers and guards.
        if (NestForge.ready(nest, layout)) {
            Resident smith = pick(free, r -> !r.away() && r.kind().isBlacksmith(),
                    r -> r.job() == Job.SMITH ? 0 : 1);
            take(free, smith, Job.SMITH);
        }
        if (NestLarder.ready(nest, layout)) {
            Resident butcher = pick(free, r -> !r.away() && r.kind().isButcher(),
                    r -> r.job() == Job.BUTCHER ? 0 : 1);
            take(free, butcher, Job.BUTCHER);
        }
        if (SZConfig.gramoteyEnabled()) {
            Resident scribe = pick(free,
                    r -> !r.away() && NestScribe.isScribe(r.kind().key()),
                    r -> r.job() == Job.SCRIBE ? 0 : 1);
            take(free, scribe, Job.SCRIBE);
        }

        // Cowboys and jailers always get their own jobs.
        for (Resident r : new ArrayList<>(free)) {
            if (r.kind().isCowboy()) take(free, r, Job.COWBOY);
            else if (r.kind().isJailer()) take(free, r, Job.WARDEN);
        }

        // In a small nest the workers are picked before the guards.
        int tier = NestManager.population(level, nest);
        // One worker per three members, at least one, capped by config. For example, population 10
        // with a cap of 5 wants 3 workers. With no construction work, the count is 0.
        int wanted = workAvailable(nest)
                ? Math.min(SZConfig.NEST_WORKERS.get(), Math.max(1, tier / 3)) : 0;
        // In nests under 3 members workers are taken before guards, and only the unfilled count is
        // left for the later pass.
        if (tier < 3) {
            wanted -= takeWorkers(free, wanted);
        }

        int guards = guards(nest, layout);
        boolean drawn = SZConfig.warriors();
        for (int i = 0; i < guards; i++) {
            // With warrior kinds on, captains never guard and shieldbearers go first;
            // otherwise warriors go before normal zombies. Current guards are preferred.
            Resident g = pick(free, r -> !r.away() && !r.kind().isSpecial()
                            && (role(r) == Role.WARRIOR || role(r) == Role.NORMAL)
                            && !(drawn && r.kind().warriorKind()
                                    == WarriorKind.CAPTAIN),
                    r -> drawn
                            ? (r.job() == Job.GUARD ? 0 : 3) + guardRank(r)
                            : (r.job() == Job.GUARD ? 0 : 2) + (role(r) == Role.WARRIOR ? 0 : 1));
            // The loop stops early when no fitting resident remains, so a nest can end up with
            // fewer guards than wanted.
            if (g == null) break;
            take(free, g, Job.GUARD);
        }

        // In small nests this takes whatever the earlier call could not fill. Otherwise it takes
        // all the workers, after the guards.
        takeWorkers(free, wanted);

        // Everybody left forages, thieves steal.
        for (Resident r : new ArrayList<>(free)) {
            take(free, r, r.kind().isThief() ? Job.THIEF : Job.FORAGER);
        }

        // The bank is marked changed because sleeper jobs may have been rewritten above.
        bank.m_77762_();
        for (Nest.LiveEntry e : nest.live) {
            Entity ent = level.m_8791_(e.uuid);
            ZombieMind mind = ZombieMind.get(ent);
            NestLink home = mind != null ? mind.home : null;
            // Only loaded mobs linked to this nest and holding a stale job are rewritten. Unloaded
            // members keep their entry job until they are next seen.
            if (ent instanceof Mob mob && home != null && home.nestId == nest.id
                    && home.job != e.job) {
                // A keeper losing the job is stood down before the new job is set, while home
                // still reads KEEPER.
                if (home.job == Job.KEEPER) {
                    KeeperSleepGoal.standDown(mob, home);
                }
                home.job = e.job;
                home.write(mob);
            }
        }
    }

    /** Has the treasury been planned and is its unit not in state 3? */
    public static boolean treasuryExists(Nest nest) {
        Nest.Marks m = nest.marks;
        // The treasury counts once planning has passed its end mark. An out-of-range unit index
        // does not block it.
        boolean built = m.treasuryEnd() > 0 && nest.planned >= m.treasuryEnd()
                && (m.treasuryUnit() < 0 || m.treasuryUnit() >= nest.unitState.length
                    || nest.unitState[m.treasuryUnit()] != 3);
        return built;
    }

    /** Takes up to {@code wanted} workers, miners first, then diggers, then builders. */
    private static int takeWorkers(List<Resident> free, int wanted) {
        int took = 0;
        for (; took < wanted; took++) {
            Resident w = pick(free, r -> !r.away() && !r.kind().isSpecial(),
                    r -> switch (role(r)) {
                        case MINER -> 0;
                        case DIGGER -> 1;
                        case BUILDER -> 2;
                        default -> 3;
                    });
            if (w == null) break;
            take(free, w, Job.WORKER);
        }
        return took;
    }

    /** Shieldbearers first, other warrior kinds next, the rest last. */
    private static int guardRank(Resident r) {
        WarriorKind kind = r.kind().warriorKind();
        return kind == WarriorKind.SHIELDBEARER ? 0
                : kind != null ? 1 : 2;
    }

    private static Role role(Resident r) {
        Role role = r.kind().roleOrNull();
        return role != null ? role : Role.NORMAL;
    }

    /** The fitting resident with the lowest rank, ties broken by order. */
    @Nullable
    private static Resident pick(List<Resident> free, Predicate<Resident> ok,
                                 ToIntFunction<Resident> rank) {
        // The lowest rank wins, and equal ranks fall back to the earliest order, so results are
        // stable between passes.
        return free.stream().filter(ok)
                .min(Comparator.comparingInt(rank).thenComparingInt(Resident::order))
                .orElse(null);
    }

    private static void take(List<Resident> free, @Nullable Resident r, Job job) {
        if (r != null) {
            r.set(job);
            // Removal compares records by value. A resident equal to another in every field would
            // make the first equal one go.
            free.remove(r);
        }
    }

    /** Hatching rank of a job; lower ranks come first. */
    public static int hatchRank(Job job) {
        // Jobs not listed, such as RECRUIT, RAIDER, TRADE, COWBOY and WARDEN, share the last rank.
        return switch (job) {
            case GUARD -> 0;
            case LOOKOUT -> 1;
            case WORKER -> 2;
            case THIEF -> 3;
            case FORAGER, BUTCHER -> 4;
            case KEEPER, SMITH, SCRIBE -> 5;
            default -> 6;
        };
    }
}
