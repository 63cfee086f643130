package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.merc.MercRaids;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Pure decisions behind a raid; no world state, just inputs in and answers out. */
public final class RaidPlanner {
    private RaidPlanner() {}

    // time constants
    public static final long MUSTER_MAX = 600;       // ticks to gather
    public static final long CREEP = 300;            // ticks of creeping in before the assault
    public static final long MIN_ASSAULT = 2000;     // time guaranteed for the fight
    public static final long WINDOW_FROM = 13000;
    public static final long WINDOW_TO = 16000;
    public static final long NIGHT_FROM = 12000;     // a raid runs only from this tick on
    public static final long RECALL = 21800;         // everyone comes home by this tick
    // sizing
    public static final int PROBE_MAX = 10;           // a first raid goes small
    public static final double MOON_PARTY = 1.25;     // a blood moon fields 25% more zombies

    public static final int WINGS_MIN = 8;            // a party big enough to split
    public static final int CART_SLOTS = 27;
    public static final int CART_FULL = 24;           // loaded slots at which the cart counts as full
    public static final int JUNK_FREE_SLOTS = 9;      // free slots needed before junk is taken
    // the land around each house
    public static final double HOUSE_MARGIN = 8;       // a house keeps this much open ground around it...
    public static final double CIRCLE_MAX = 64;        // ...but a protected circle never grows past this radius
    public static final double SHARED_HOUSE = 8;       // houses of different owners closer than this count as shared
    public static final double HOUSES_RADIUS = 160;
    // how long an owner may be away (alive / dead) before the raid ends
    public static final long OWNER_GRACE = 200;
    public static final long DEAD_GRACE = 600;
    public static final long TIMEOUT = 12000;         // longest a raid may run after departing
    public static final int TOWER_TICKS = 1200;       // tower time that teaches the TOWER lesson

    // the quenchers taken along when lava was a lesson
    public static final String WATER_CARRIER = "water_carrier";
    public static final int QUENCHERS = 4;

    // rekinds, spelled as kind keys
    public static final String GRAMOTEY = "gramotey";
    public static final String REKIND_SAPPER = "zenrovel:sapper#-";
    public static final String REKIND_BRUTE = "zenrovel:brute#-";
    public static final String REKIND_WITCH_DOCTOR = "zenrovel:witch_doctor#-";
    public static final String WITCH_DOCTOR = "witch_doctor";

    // config ceilings kept here as plain ints
    public static final int MAX_PARTY_RANGE = 32;
    public static final int MAX_PARTY_BLOOD_MOON_RANGE = 48;
    public static final int CAPTAIN_FROM = 4;

    public enum OwnerState { HOME, DEAD, AWAY, OFFLINE }

    // one claimed land, as planner facts
    public record House(UUID owner, BlockPos pos, int extent) {}

    // one worker as the planner sees them: a virtual candidate has no uuid, a sleeper has one
    public record Candidate(String kind, @Nullable UUID uuid, @Nullable Job job, boolean admitted, int gear) {
        public static Candidate virtual(String kind) {
            return new Candidate(kind, null, null, true, 0);
        }
        public static Candidate sleeper(UUID uuid, String kind, Job job, boolean admitted, int gear) {
            return new Candidate(kind, uuid, job, admitted, gear);
        }
        public boolean isSleeper() { return uuid != null; }
    }

    // one seat in the party: the candidate, the role it fills, and an optional rekind for the march
    public record Pick(Candidate who, RaidRole role, @Nullable String becomes) {
        public Pick(Candidate who, RaidRole role) { this(who, role, null); }
        // the kind it marches as
        public String kind() { return becomes != null ? becomes : who.kind(); }
    }

    // below 64 valuable stacks there's loot worth taking; otherwise a moon raid fights and a nightly raid stays home
    public enum LootMode { LOOT, FIGHT_ONLY, NONE }

    // a per-day random, derived from the seed
    public static RandomSource random(long seed, long day) {
        // Multiplying the day by a large odd constant before the XOR spreads neighbouring days
        // apart, so day 1 and day 2 of the same seed start from unrelated states.
        return RandomSource.m_216335_(seed ^ day * -7046029254386353131L);
    }

    public static boolean moonRules(boolean moon, RaidSettings s) { return moon && s.onBloodMoon(); }

    public static boolean isRaidNight(long day, long nextRaidDay, boolean moon, boolean onBloodMoon) { return (moon && onBloodMoon) || day >= nextRaidDay; }

    public static LootMode lootMode(boolean moon, int valuableStacks) {
        if (valuableStacks < 64) return LootMode.LOOT;
        return moon ? LootMode.FIGHT_ONLY : LootMode.NONE;
    }

    // the next eligible day, by outcome
    public static long nextRaidDay(RaidOutcome outcome, long day, RandomSource random, RaidSettings s) {
        return switch (outcome) {
            case WON -> day + between(random, s.minNights(), s.maxNights());
            case BEATEN -> day + between(random, s.recoveryNightsMin(), s.recoveryNightsMax());
            case EMPTY -> day + 2;
            case ABORTED -> day + 1;
        };
    }

    // uniform on [min, max]; a max below min yields min
    private static int between(RandomSource random, int min, int max) {
        final int hi = Math.max(min, max);
        // hi - min + 1 is the count of values in the inclusive range; a max below min gives a
        // bound of 1, so the draw is always 0 and the result is min.
        return min + random.m_188503_(hi - min + 1);
    }

    // wealth on a log scale, minus danger, plus nights since the last raid (capped at 10), minus a penalty for any lesson
    public static double score(NestMemory.TargetMemory t, long day) {
        // log1p keeps wealth 0 at 0 and negative wealth is floored first; dividing by log 2 makes
        // it log base 2 of wealth + 1, so each doubling adds about 10 points, for example wealth
        // 1023 scores 100.
        final double wealth = 10 * Math.log1p(Math.max(0, t.wealth)) / Math.log(2);
        // A target never raided (lastRaid below 0) counts as the full 10 nights, so it is not
        // ranked below ones raided long ago.
        final long since = t.lastRaid < 0 ? 10L : Math.min(10L, day - t.lastRaid);
        // Danger weighs 6 points per unit, so one unit of danger cancels a bit over half a
        // doubling of wealth.
        return wealth - 6.0 * t.dangerEff(day) + since - (t.lessons != 0 ? 3.0 : 0.0);
    }

    // a target raids only when none of these vetoes:
    public static boolean open(NestMemory.TargetMemory t, long day, boolean moon, RaidSettings s) {
        if (t.avoidUntil > day && !moonRules(moon, s)) return false; // avoided, unless blood moon rules apply
        if (t.protectedUntil > day) return false;
        if (!moon && !t.scouted) return false; // a night raid never runs on an unscouted target
        if (!moon && t.wealth < s.minWealth()) return false;
        return true;
    }

    // a never-raided target gets a probe first, unless blood moon rules apply
    public static boolean isProbe(NestMemory.TargetMemory t, RaidSettings s) { return isProbe(t, false, s); }
    public static boolean isProbe(NestMemory.TargetMemory t, boolean moon, RaidSettings s) { return s.probeFirst() && t.raids == 0 && !moonRules(moon, s); }

    public static int campMin(int extent, int lessons, RaidSettings s) {
        // With a fixed camp the configured minimum is used as is; otherwise the camp keeps at
        // least 16 blocks beyond the claimed extent.
        final int start = s.campFixed() ? s.campMinDistance() : Math.max(s.campMinDistance(), extent + 16);
        // The cart lesson pushes the camp 8 blocks further out, but only when the camp is not
        // fixed.
        return start + (Lesson.CART.in(lessons) && !s.campFixed() ? 8 : 0);
    }

    public static int campMax(int extent, int lessons, RaidSettings s) {
        // Floored at zero, so a max distance set below the min distance gives a zero-width band
        // rather than campMax below campMin.
        final int width = Math.max(0, s.campMaxDistance() - s.campMinDistance());
        // Lighting at the target widens the far edge by 16; campMid therefore moves out by 8.
        return campMin(extent, lessons, s) + width + (Lesson.LIGHT.in(lessons) && !s.campFixed() ? 16 : 0);
    }

    public static double campMid(int extent, int lessons, RaidSettings s) {
        return (campMin(extent, lessons, s) + campMax(extent, lessons, s)) / 2.0;
    }

    public static boolean feasible(long tod, double blocks, RaidSettings s) {
        return feasible(tod, blocks, campMid(0, 0, s), s);
    }

    // muster + walk + creep + assault must all fit before the recall tick
    public static boolean feasible(long tod, double blocks, double campMid, RaidSettings s) {
        // Only the part of the distance beyond campMid is walked, since the camp sits campMid
        // short of the target; a target nearer than that costs no walk.
        final double walk = Math.max(0, blocks - campMid) * s.ticksPerBlock();
        // Example: tod 13000 with 20 blocks left at 10 ticks per block gives 13000 + 600 + 200 +
        // 300 + 2000 = 16100, which fits under 21800.
        return tod + MUSTER_MAX + walk + CREEP + MIN_ASSAULT <= RECALL;
    }

    // where the party waits: campMid from the target, toward the home side
    public static BlockPos campPoint(BlockPos from, BlockPos target, double campMid) {
        final double dx = from.m_123341_() - target.m_123341_();
        final double dz = from.m_123343_() - target.m_123343_();
        final double length = Math.sqrt(dx * dx + dz * dz);
        // Returning 'from' here also covers length 0, which would otherwise divide by zero below.
        if (length <= campMid) return from; // already within reach - no walk
        // The + 0.5 measures from the block centre of the target; the camp keeps the target's
        // height.
        return BlockPos.m_274561_(target.m_123341_() + 0.5 + dx / length * campMid, target.m_123342_(),
                target.m_123343_() + 0.5 + dz / length * campMid);
    }

    // horizontal length of the march; tpb is ticks per block
    public static double leg(Vec3 from, Vec3 camp) {
        final double dx = camp.f_82479_ - from.f_82479_;
        final double dz = camp.f_82481_ - from.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
    // clamped; tpb <= 0 covers the whole leg instantly
    public static Vec3 marchPos(Vec3 from, Vec3 camp, long depart, long now, int tpb) {
        final double leg = leg(from, camp);
        // The distance covered is clamped to [0, leg], so a 'now' before departure stays at the
        // start and a late one stops at the camp.
        final double dist = tpb <= 0 ? leg : Math.max(0.0, Math.min(leg, (now - depart) / (double) tpb));
        // Dividing by at least 1 keeps a leg shorter than one block from blowing up; on such a leg
        // the position moves only part way toward the camp.
        return from.m_82549_(camp.m_82546_(from).m_82490_(dist / Math.max(1.0, leg)));
    }
    public static boolean arrived(Vec3 from, Vec3 camp, long depart, long now, int tpb) {
        return tpb <= 0 || now - depart >= leg(from, camp) * tpb;
    }
    // back-dates the departure so marchPos shows the party at 'at', projected onto the leg
    public static long rebase(Vec3 from, Vec3 camp, Vec3 at, long now, int tpb) {
        final double leg = leg(from, camp);
        // Projects 'at' onto the leg with a dot product; a leg shorter than 1e-6 is treated as
        // having no direction and projects to 0.
        final double along = leg < 1e-6 ? 0.0
                : ((at.f_82479_ - from.f_82479_) * (camp.f_82479_ - from.f_82479_)
                + (at.f_82481_ - from.f_82481_) * (camp.f_82481_ - from.f_82481_)) / leg;
        // The projection is clamped to the leg, so a point off either end back-dates to the start
        // or the finish; a tpb of zero or less returns 'now'.
        return now - Math.round(Math.max(0.0, Math.min(leg, along)) * Math.max(0, tpb));
    }
    // a candidate answers the call unless its kind or job keeps it home:
    public static boolean eligible(Candidate c, boolean hot, boolean hasLookout) {
        final Kind kind = Kind.of(c.kind());
        // Keepers and unadmitted candidates never go, whatever their job.
        if (kind.keeper() || !c.admitted()) return false;
        if (kind.is("screamer") && !hasLookout) return false;
        if (kind.is("blacksmith")) return false;
        if (kind.is("jailer") || kind.is("cowboy")) return false;
        // The trade check comes before the virtual case, so even a virtual candidate with the
        // trade job stays home.
        if (c.job() == Job.TRADE) return false;
        // A virtual candidate has no job to check and goes once past the kind vetoes.
        if (!c.isSleeper()) return true;
        final Job job = c.job();
        // && binds tighter than ||, so the hot check applies only to workers and the gramotey
        // check only to scribes.
        return job == Job.FORAGER || job == Job.THIEF
                || job == Job.WORKER && !hot
                || job == Job.SCRIBE && kind.is(GRAMOTEY);
    }

    // the head count for sizing: a gramotey doesn't count
    public static int sized(List<Candidate> pool) {
        int count = 0;
        // A gramotey still stays in the pool; it is only left out of the count that sizes the
        // party.
        for (Candidate c : pool) count += Kind.of(c.kind()).is(GRAMOTEY) ? 0 : 1;
        return count;
    }

    // every eligible candidate
    public static List<Candidate> pool(List<Candidate> all, boolean hot, boolean hasLookout) {
        return pool(all, hot, hasLookout, false);
    }
    public static List<Candidate> pool(List<Candidate> all, boolean hot, boolean hasLookout, boolean holdButcher) {
        final List<Candidate> pool = new ArrayList<>(all.size());
        for (Candidate c : all) {
            // holdButcher keeps the first non-sleeper butcher out of the pool
            if (holdButcher && !c.isSleeper() && Kind.of(c.kind()).is("butcher")) {
                // Clearing the flag holds back only the first matching butcher; later butchers are
                // judged as usual.
                holdButcher = false;
                continue;
            }
            if (eligible(c, hot, hasLookout)) pool.add(c);
        }
        return pool;
    }

    // party size from the eligible share, danger, lessons and mercenaries, clamped by the level and the config ceilings
    public static int partySize(int eligible, boolean moon, int dangerEff, int lessons, boolean probe, RaidSettings s) {
        return partySize(eligible, moon, dangerEff, lessons, probe, false, s);
    }
    public static int partySize(int eligible, boolean moon, int dangerEff, int lessons, boolean probe, boolean smallOk, RaidSettings s) {
        return partySize(eligible, moon, dangerEff, lessons, probe, smallOk, 0, s);
    }

    // smallOk: a party of one is enough
    public static int partySize(int eligible, boolean moon, int dangerEff, int lessons,
                                boolean probe, boolean smallOk, int mercs, RaidSettings s) {
        // Example: 12 eligible at a share of 0.5 on a moon gives round(12 × 0.5 × 1.25) =
        // round(7.5) = 8.
        final int base = (int) Math.round(eligible * s.partyShare() * (moon ? MOON_PARTY : 1.0));
        // Integer division means danger adds one seat per full 3 points; walls and golems together
        // still add only 2.
        int size = base + dangerEff / 3 + (Lesson.WALLS.in(lessons) || Lesson.GOLEMS.in(lessons) ? 2 : 0)
                + MercRaids.extra(mercs);
        size = s.level().size(size);
        final int lo = smallOk ? 1 : s.minParty();
        // The ceiling is never below the minimum, so a low configured maximum cannot make the raid
        // impossible by itself.
        int cap = Math.max(lo, moon ? s.level().cap(s.maxPartyBloodMoon(), MAX_PARTY_BLOOD_MOON_RANGE) : s.level().cap(s.maxParty(), MAX_PARTY_RANGE));
        if (probe) cap = Math.min(cap, Math.max(lo, PROBE_MAX)); // the minimum may raise the probe's ceiling
        // Never more seats than eligible candidates, even when the ceiling is higher.
        final int max = Math.min(cap, eligible);
        if (max < lo) return 0; // too few for the minimum: no raid
        return Math.max(lo, Math.min(max, size)); // re-clamp: the level may compute below the minimum
    }

    // a small-party raid: fewer than minParty are eligible on a blood moon
    public static boolean small(int eligible, boolean moon, RaidSettings s) { return moonRules(moon, s) && eligible >= 1 && eligible < s.minParty(); }

    // how many separate parties leave: two on a blood moon with a big enough party
    public static int wingCount(int members, boolean moon, RaidSettings s) { return moonRules(moon, s) && s.bloodMoonWings() && members >= WINGS_MIN ? 2 : 1; }

    // blood moon helpers: the seats left up to the blood moon ceiling
    public static int helpers(int size, boolean moon, RaidSettings s) { return moonRules(moon, s) && s.bloodMoonHelp() ? Math.max(0, s.maxPartyBloodMoon() - size) : 0; }

    // compose picks roles in a fixed order: scout, heavy breakers, captain, shieldbearer, golem fighters,
    // thieves, collectors, breakers, quenchers, bloater, guards, fighters, rekinds, witch doctor, scribe.
    // Later roles draw from what earlier ones left.
    public static List<Pick> compose(List<Candidate> pool, int size, int lessons, boolean probe, boolean cart, RaidSettings s) {
        return compose(pool, size, lessons, probe, cart, true, s);
    }
    public static List<Pick> compose(List<Candidate> pool, int size, int lessons, boolean probe, boolean cart, boolean loot, RaidSettings s) {
        return compose(pool, size, lessons, probe, cart, loot, 1, 2, false, s);
    }

    // wings: each takes its own heavy breaker
    public static List<Pick> compose(List<Candidate> pool, int size, int lessons, boolean probe, boolean cart,
                                     boolean loot, int wings, int stage, boolean moonHelp, RaidSettings s) {
        return compose(pool, size, lessons, probe, cart, loot, wings, stage, moonHelp, false, s);
    }

    public static List<Pick> compose(List<Candidate> pool, int size, int lessons, boolean probe, boolean cart,
                                     boolean loot, int wings, int stage, boolean moonHelp, boolean moon,
                                     RaidSettings s) {
        return compose(pool, size, lessons, probe, cart, loot, wings, stage, moonHelp, moon, 0, s);
    }

    // mercX: decides whether a shieldbearer is taken first
    public static List<Pick> compose(List<Candidate> pool, int size, int lessons, boolean probe, boolean cart,
                                     boolean loot, int wings, int stage, boolean moonHelp, boolean moon,
                                     int mercX, RaidSettings s) {
        // Works on a sorted copy, so the caller's pool is not reordered or emptied.
        final List<Candidate> left = new ArrayList<>(pool);
        left.sort(ORDER);
        final boolean walls = Lesson.WALLS.in(lessons);
        // The list grows past this capacity when collectors, quenchers or the scribe are added
        // above the size.
        final List<Pick> picks = new ArrayList<>(Math.min(size, left.size()));

        take(left, picks, size, RaidRole.SCOUT, c -> Kind.of(c.kind()).is("screamer"), null, 1);
        // need also bounds the heavy-to-rekind loop below, one heavy per wing.
        final int need = probe ? 1 : Math.max(1, wings);                        // probes never split
        final int heavies = take(left, picks, size, RaidRole.BREAKER, c -> heavy(Kind.of(c.kind())),
                c -> breakerRank(Kind.of(c.kind()), walls), need);              // counted for the rekind below
        // Removing heavies from 'left' stops the later breaker and fighter steps from picking them
        // up.
        if (probe) left.removeIf(c -> heavy(Kind.of(c.kind())));                // a probe takes no heavies
        if (!probe && size >= CAPTAIN_FROM && SZConfig.warriorCaptain())
            take(left, picks, size, RaidRole.CAPTAIN, c -> Kind.of(c.kind()).warrior() == WarriorKind.CAPTAIN, null, 1);
        if (MercRaids.shieldFirst(mercX) && SZConfig.warriors())
            take(left, picks, size, RaidRole.FIGHTER, c -> Kind.of(c.kind()).warrior() == WarriorKind.SHIELDBEARER, null, 1);
        final int golems = Lesson.GOLEMS.in(lessons)
                ? take(left, picks, size, RaidRole.FIGHTER, c -> fighterRank(Kind.of(c.kind())) == 0, null, 2)
                : 0;
        // Golem fighters are taken off the base, so thief, collector and breaker counts scale with
        // the rest of the party.
        final int base = size - golems;
        if (loot) {
            // At least one thief, then a quarter of the base rounded up; for example a base of 9
            // asks for 3.
            take(left, picks, size, RaidRole.THIEF, c -> Kind.of(c.kind()).thief(), null, Math.max(1, ceilDiv(base, 4)));
            if (Lesson.LIGHT.in(lessons)) take(left, picks, size, RaidRole.THIEF, c -> Kind.of(c.kind()).is("marauder"), null, 1);
            if (s.collectors()) {
                int got = take(left, picks, size, RaidRole.COLLECTOR, c -> Kind.of(c.kind()).is("collector"), null, Math.min(3, 1 + base / 6));
                // extra collectors over the party size: all that are left on a moon, else up to the per-raid count
                final int perRaid = SZConfig.raidCollectorsPerRaid();
                // Extra collectors ride over the party size: the size passed is picks.size() +
                // more, and the number taken is added back to size so later roles keep their
                // seats.
                final int more = perRaid <= 0 ? 0 : moon ? left.size() : Math.max(0, perRaid - got);
                size += take(left, picks, picks.size() + more, RaidRole.COLLECTOR,
                        c -> Kind.of(c.kind()).is("collector"), null, more);
            }
        }
        // Walls raise breakers to 40% of the base rounded up, for example 4 of a base of 9 instead
        // of 3.
        final int breakers = walls ? (int) Math.ceil(base * 0.4) : ceilDiv(base, 4);
        take(left, picks, size, RaidRole.BREAKER, c -> breakerRank(Kind.of(c.kind()), walls) >= 0,
                c -> breakerRank(Kind.of(c.kind()), walls), Math.max(0, breakers - heavies));
        if (Lesson.LAVA.in(lessons) && s.quenchers())
            size += take(left, picks, picks.size() + QUENCHERS, RaidRole.QUENCHER, c -> Kind.of(c.kind()).is(WATER_CARRIER), null, QUENCHERS);
        if (Lesson.RANGED.in(lessons))
            take(left, picks, size, RaidRole.FIGHTER, c -> Kind.of(c.kind()).is("bloater"), null, 1);
        if (loot && cart) {
            take(left, picks, size, RaidRole.GUARD, c -> fighterRank(Kind.of(c.kind())) <= 3,
                    c -> guardRank(Kind.of(c.kind())),
                    Lesson.CART.in(lessons) ? 2 : 1);
        }
        take(left, picks, size, RaidRole.FIGHTER,
                c -> !Kind.of(c.kind()).is("collector") && !Kind.of(c.kind()).is(WATER_CARRIER)
                        && !Kind.of(c.kind()).is(GRAMOTEY),
                c -> fighterRank(Kind.of(c.kind())), size);
        if (!moonHelp) {
            // too few heavy breakers: rekind picks into them, one per missing seat
            final String becomes = stage >= 3 ? REKIND_BRUTE : REKIND_SAPPER;
            // The loop stops early when rekind finds nothing it can turn, so fewer heavies than
            // need can remain.
            for (int lacking = need - heavies; lacking > 0 && rekind(picks, left, becomes); lacking--) { /* one per seat */ }
        }
        if (!probe && !moonHelp && stage >= SZConfig.witchDoctorRaidStage() && SZConfig.witchDoctorsCome()) doctor(picks, left);
        // one scribe, on top of the party size
        if (SZConfig.gramoteyEnabled() && SZConfig.gramoteyWithRaids())
            take(left, picks, picks.size() + 1, RaidRole.SCRIBE, c -> Kind.of(c.kind()).is(GRAMOTEY), null, 1);
        return picks;
    }

    // the whole party in one call
    public static List<Pick> party(List<Candidate> pool, boolean moon, int dangerEff, int lessons,
                                   boolean probe, boolean smallOk, boolean cart, boolean loot,
                                   int stage, int mercs, int mercX, RaidSettings s) {
        final int size = partySize(sized(pool), moon, dangerEff, lessons, probe, smallOk, mercs, s);
        // With a size of 0 no one is composed and the raid gets an empty party.
        return size > 0 ? compose(pool, size, lessons, probe, cart, loot,
                wingCount(size, moon, s), stage, false, moon, mercX, s) : List.of();
    }

    // a brute or sapper that isn't a keeper
    private static boolean heavy(Kind kind) { return (kind.is("brute") || kind.is("sapper")) && !kind.keeper(); }

    // same test from a kind key alone
    static boolean heavy(String kindKey) { return heavy(Kind.of(kindKey)); }

    // a non-sleeper vanilla zombie or husk with the normal role
    public static boolean plain(Candidate c) {
        final Kind kind = Kind.of(c.kind());
        return !c.isSleeper() && "minecraft".equals(kind.namespace())
                && (kind.path().equals("zombie") || kind.path().equals("husk"))
                && "normal".equals(kind.role());
    }

    // turns one pick into a breaker of the given kind: a plain pick is rekinded in place,
    // otherwise the last fitting pick is swapped for a plain spare from what was left
    private static final RaidRole[] REKIND_FROM = {RaidRole.FIGHTER, RaidRole.GUARD, RaidRole.BREAKER};
    private static boolean rekind(List<Pick> picks, List<Candidate> left, String becomes) {
        // The spare is chosen once, before any role is searched, and is only used if no plain pick
        // can be rekinded in place.
        final Candidate spare = left.stream().filter(RaidPlanner::plain).findFirst().orElse(null);
        for (RaidRole role : REKIND_FROM) {
            int last = -1;
            for (int i = picks.size() - 1; i >= 0; i--) {
                Pick p = picks.get(i);
                // Picks already rekinded and real heavies are skipped, so one pick is never turned
                // twice.
                if (p.role() != role || p.becomes() != null || heavy(Kind.of(p.who().kind()))) continue;
                // A plain pick anywhere in the current role wins over a swap, even one that was
                // seen after 'last'.
                if (plain(p.who())) { picks.set(i, new Pick(p.who(), RaidRole.BREAKER, becomes)); return true; }
                if (last < 0) last = i;
            }
            if (last >= 0 && spare != null) {
                left.remove(spare);
                // The swapped-out candidate goes back to 'left', so it can still be used later,
                // for example by the doctor step.
                left.add(picks.get(last).who());
                picks.set(last, new Pick(spare, RaidRole.BREAKER, becomes));
                return true;
            }
        }
        return false;
    }

    // puts one witch doctor in the party: an own one replaces a fighter, else a plain fighter
    // (or a plain spare in a fighter's seat) is rekinded into one
    private static void doctor(List<Pick> picks, List<Candidate> left) {
        // Checks p.kind(), so a pick already rekinded into a witch doctor also counts.
        if (picks.stream().anyMatch(p -> Kind.of(p.kind()).is(WITCH_DOCTOR))) return; // already one
        int lastPlain = -1, lastFighter = -1;
        for (int i = picks.size() - 1; i >= 0; i--) {
            Pick p = picks.get(i);
            if (p.role() != RaidRole.FIGHTER || p.becomes() != null || heavy(Kind.of(p.who().kind()))
                    || Kind.of(p.kind()).warrior() == WarriorKind.CAPTAIN) continue;
            if (lastFighter < 0) lastFighter = i;
            // Scanning from the end, the first plain fighter found is the last in the list;
            // lastFighter is then the last fighter of any kind.
            if (plain(p.who())) { lastPlain = i; break; }
        }
        final Candidate own = left.stream().filter(c -> Kind.of(c.kind()).is(WITCH_DOCTOR)).findFirst().orElse(null);
        final int at = lastPlain >= 0 ? lastPlain : lastFighter;
        // A real witch doctor from 'left' takes the seat of the last plain fighter, or else of the
        // last fighter.
        if (own != null && at >= 0) {
            left.remove(own);
            left.add(picks.get(at).who());
            picks.set(at, new Pick(own, RaidRole.FIGHTER));
        } else if (lastPlain >= 0) {
            picks.set(lastPlain, new Pick(picks.get(lastPlain).who(), RaidRole.FIGHTER, REKIND_WITCH_DOCTOR));
        } else if (lastFighter >= 0) {
            Candidate spare = left.stream().filter(RaidPlanner::plain).findFirst().orElse(null);
            if (spare != null) {
                left.remove(spare);
                left.add(picks.get(lastFighter).who());
                picks.set(lastFighter, new Pick(spare, RaidRole.FIGHTER, REKIND_WITCH_DOCTOR));
            }
        }
    }

    // sleepers first, then better gear, then by uuid, then by kind, so the order is stable
    private static final Comparator<Candidate> ORDER =
            Comparator.<Candidate, Boolean>comparing(c -> !c.isSleeper())
                    .thenComparing(Comparator.comparingInt(Candidate::gear).reversed())
                    .thenComparing(c -> c.uuid() != null ? c.uuid().toString() : "")
                    .thenComparing(Candidate::kind);

    // cap on the consecutive wall-failure count
    public static final int WALL_FAILS_MAX = 100;

    // moves up to n candidates matching 'which' into picks for a role, while picks stay below size
    private static int take(List<Candidate> left, List<Pick> picks, int size, RaidRole role,
                            Predicate<Candidate> which, @Nullable ToIntFunction<Candidate> rank, int n) {
        final List<Candidate> fit = new ArrayList<>();
        for (Candidate c : left) if (which.test(c)) fit.add(c);
        // The sort is stable, so candidates with equal rank keep the ORDER sequence from 'left'.
        if (rank != null) fit.sort(Comparator.comparingInt(rank));
        int taken = 0;
        for (Candidate c : fit) {
            // Stops at n taken or when the party reaches size, whichever is first; a size already
            // reached takes nobody.
            if (taken >= n || picks.size() >= size) break;
            picks.add(new Pick(c, role));
            left.remove(c);
            taken++;
        }
        return taken;
    }

    // breaker order by wall lesson, or -1 when this kind doesn't breach
    private static int breakerRank(Kind kind, boolean walls) {
        // Walls swap brutes and sappers so the sapper comes first; any other special kind is not a
        // breaker.
        if (kind.is("brute")) return walls ? 1 : 0;
        if (kind.is("sapper")) return walls ? 0 : 1;
        if (kind.special()) return -1;
        return switch (kind.role()) {
            case "miner" -> 2;
            case "digger" -> 3;
            case "breaker" -> 4;
            case "builder" -> 5;
            default -> -1;
        };
    }

    // fighter order: warriors, spitters, butchers, normal zombies, then the rest
    private static int fighterRank(Kind kind) {
        if (kind.is("spitter")) return 1;
        if (kind.is("butcher")) return 2;
        if (kind.special()) return 4;
        return switch (kind.role()) {
            case "warrior" -> 0;
            case "normal" -> 3;
            default -> 4;
        };
    }

    // cart guards: a shieldbearer first when warriors are on, then by fighter rank
    static int guardRank(Kind kind) {
        // Guards start from fighter rank + 1, so a shieldbearer at 0 comes before even a warrior,
        // which would be 1.
        return SZConfig.warriors() && kind.warrior() == WarriorKind.SHIELDBEARER ? 0 : fighterRank(kind) + 1;
    }

    private static int ceilDiv(int a, int b) { return (a + b - 1) / b; }


    // a kind key ("[namespace:]path[#role[:tier][+suffix]]") taken apart once
    public record Kind(String namespace, String path, String role, String suffix) {
        public static Kind of(String key) {
            // Example: "zenrovel:brute#miner:2+x" gives namespace zenrovel, path brute,
            // role miner and suffix "+x"; the tier after the colon is dropped.
            final int hash = key.indexOf('#');
            final String type = hash < 0 ? key : key.substring(0, hash);
            final String rest = hash < 0 ? "" : key.substring(hash + 1);
            final int plus = rest.indexOf('+');
            // The suffix keeps its leading '+'.
            final String suffix = plus < 0 ? "" : rest.substring(plus);
            final String flags = plus < 0 ? rest : rest.substring(0, plus);
            final int colon = type.indexOf(':');
            // A key with no namespace counts as minecraft.
            final String namespace = colon < 0 ? "minecraft" : type.substring(0, colon);
            final String path = colon < 0 ? type : type.substring(colon + 1);
            final int tier = flags.indexOf(':');
            return new Kind(namespace, path, tier < 0 ? flags : flags.substring(0, tier), suffix);
        }

        // the warrior kind from the suffix, for non-special warriors only
        public @Nullable WarriorKind warrior() {
            return special() || !"warrior".equals(role) ? null : WarriorKind.fromSuffix(suffix);
        }

        public boolean special() { return "zenrovel".equals(namespace); }
        /**
         * Only special kinds match by name, so a minecraft kind with the same path never matches.
         */
        public boolean is(String name) { return special() && name.equals(path); }
        public boolean keeper() { return "keeper".equals(role); }
        public boolean thief() { return is("griefer") || is("marauder"); }
    }

    // everything the end-condition rule reads, named
    public record RaidFacts(long tod,
                            boolean dayChanged,
                            int taken,                     // stacks taken
                            int liveCartSlots,             // negative when there is no live cart
                            boolean handOverFailed,
                            int loadStacks,                // used when there is no live cart
                            boolean withCart,
                            int lost,                      // members lost so far
                            int size,                      // party head count
                            OwnerState owners,
                            boolean noOwnerDisc,
                            long awayTicks,                // how long the owner has been away
                            long sinceProgress,            // ticks since the last progress
                            long sinceDepart,              // ticks since departure
                            boolean admin,                 // an admin ended the raid
                            int stall,                     // ticks without progress that end a raid
                            boolean moon,
                            boolean nobodyLeft) {
        public RaidFacts(long tod, boolean dayChanged, int taken, int liveCartSlots, boolean handOverFailed,
                         int loadStacks, boolean withCart, int lost, int size, OwnerState owners,
                         boolean noOwnerDisc, long awayTicks, long sinceProgress, long sinceDepart, boolean admin, int stall) {
            this(tod, dayChanged, taken, liveCartSlots, handOverFailed, loadStacks, withCart, lost,
                    size, owners, noOwnerDisc, awayTicks, sinceProgress, sinceDepart, admin, stall, false, false);
        }
        public RaidFacts(long tod, boolean dayChanged, int taken, int liveCartSlots, boolean handOverFailed,
                         int loadStacks, boolean withCart, int lost, int size, OwnerState owners,
                         boolean noOwnerDisc, long awayTicks, long sinceProgress, long sinceDepart, boolean admin, int stall, boolean moon) {
            this(tod, dayChanged, taken, liveCartSlots, handOverFailed, loadStacks, withCart, lost,
                    size, owners, noOwnerDisc, awayTicks, sinceProgress, sinceDepart, admin, stall, moon, false);
        }
    }

    // first fact decides, so precedence is the list order; null keeps the raid going
    @Nullable
    public static RaidEnd retreatReason(RaidFacts f) {
        // A tick before night start also counts as dawn, so a raid checked after time wraps ends
        // at once.
        if (f.tod() >= RECALL || f.tod() < NIGHT_FROM || f.dayChanged()) return RaidEnd.DAWN;
        final boolean cartFull = f.liveCartSlots() >= CART_FULL || f.handOverFailed()
                || (f.liveCartSlots() < 0 && f.withCart() && f.loadStacks() >= CART_FULL);
        // A full cart ends the raid only after at least 10 stacks were taken.
        if (f.taken() >= 10 && cartFull) return RaidEnd.CART_FULL;
        // On a moon the raid ends only when nobody is left; otherwise it ends at half lost.
        if (f.moon() ? f.nobodyLeft() : halfLost(f.lost(), f.size())) return RaidEnd.HALF_LOST;
        if (f.owners() == OwnerState.OFFLINE) return RaidEnd.OWNER_OFFLINE;
        // The raid goes on while the owner is home with a disc, or while the away time is under
        // the grace, which is 600 ticks for a dead owner and 200 otherwise.
        if (!(f.owners() == OwnerState.HOME && !f.noOwnerDisc()
                || f.awayTicks() < (f.owners() == OwnerState.DEAD ? DEAD_GRACE : OWNER_GRACE)))
            return RaidEnd.OWNER_AWAY;
        if (!f.moon() && f.sinceProgress() >= f.stall()) return RaidEnd.STALL;
        if (f.sinceDepart() > TIMEOUT) return RaidEnd.TIMEOUT;
        // Admin comes last, so any other reason found above is reported in its place.
        return f.admin() ? RaidEnd.ADMIN : null;
    }

    // at least half of the party lost
    public static boolean halfLost(int lost, int size) { return size > 0 && lost >= (size + 1) / 2; }

    // a raid without an assault or without any contact is aborted; otherwise beaten, won or empty
    public static RaidOutcome outcome(Raid r) {
        // No assault, or an assault with no contact of any kind, counts as aborted.
        if (r.assaultAt < 0 || (r.firstOut < 0 && r.lost == 0 && r.broke == 0 && !r.hurt && r.taken == 0 && r.delivered == 0))
            return RaidOutcome.ABORTED;
        if (halfLost(r.lost, r.size)) return RaidOutcome.BEATEN;
        // A looting raid wins with 10 or more stacks delivered; a raid without loot wins by any
        // break or hurt.
        final boolean won = r.loot ? r.delivered >= 10 : r.broke > 0 || r.hurt;
        return won ? RaidOutcome.WON : RaidOutcome.EMPTY;
    }

    // the lessons a raid teaches: nothing broken = walls; ranged, golem or lava deaths dominant; a long tower
    public static int lessonsOf(Raid r) {
        int bits = 0;
        if (r.broke == 0 && !r.hurt) bits |= Lesson.WALLS.bit;
        int dead = r.deaths.total();
        // The shares compare counts without division: ranged at half of the deaths or more, golems
        // and lava at a third or more; lava also needs at least 2 deaths.
        if (dead > 0 && r.deaths.ranged * 2 >= dead) bits |= Lesson.RANGED.bit;
        if (dead > 0 && r.deaths.golem * 3 >= dead) bits |= Lesson.GOLEMS.bit;
        if (dead >= 2 && r.deaths.lava * 3 >= dead) bits |= Lesson.LAVA.bit;
        if (r.tower >= TOWER_TICKS) bits |= Lesson.TOWER.bit;
        return bits;
    }

    // books a finished raid: the next raid day and counters always; with a target, its wealth, streak,
    // avoidance and lessons
    public static void learn(NestMemory m, @Nullable NestMemory.TargetMemory t, Raid r, RaidOutcome o, long day,
                             RandomSource random, RaidSettings s) {
        m.nextRaidDay = nextRaidDay(o, day, random, s);
        if (o == RaidOutcome.WON) m.raidsWon++;
        else if (o == RaidOutcome.BEATEN) m.raidsLost++;
        if (t == null) return;
        switch (o) {
            case WON -> {
                t.wealth = Math.max(t.wealth, r.delivered);
                t.streak = 0;
                t.won++;
                // a win keeps only the lava lesson when lava mattered and the tower lesson when it dived
                t.lessons = (r.quenched > 0 || r.deaths.lava > 0 ? t.lessons & Lesson.LAVA.bit : 0)
                        | (r.dives > 0 ? t.lessons & Lesson.TOWER.bit : 0);
            }
            case BEATEN -> {
                // Blood moon losses do not add to the streak or to avoidance.
                if (!moonRules(r.moon, s)) {
                    t.streak++;
                    // Avoidance grows with the streak but stops at 3 times avoidDays.
                    t.avoidUntil = day + (long) s.avoidDays() * Math.min(3, t.streak);
                }
                t.lessons |= lessonsOf(r);
            }
            case EMPTY -> t.lessons |= lessonsOf(r);
            case ABORTED -> {
                if (r.end == RaidEnd.NO_CAMP) t.lessons |= Lesson.LIGHT.bit;
            }
        }
        // A lost cart teaches the cart lesson whatever the outcome, aborts included.
        if (r.cart.state == Raid.CartState.LOST) t.lessons |= Lesson.CART.bit;
        wallFails(t, r, o);
    }

    // counts consecutive raids that failed on walls; a win or another failure resets it, aborts leave it alone
    static void wallFails(NestMemory.TargetMemory t, Raid r, RaidOutcome o) {
        if (o == RaidOutcome.ABORTED) return;
        // Any outcome besides a win or abort whose lessons lack walls resets the count; the count
        // stops at WALL_FAILS_MAX.
        if (o == RaidOutcome.WON || !Lesson.WALLS.in(lessonsOf(r))) t.wallFails = 0;
        else t.wallFails = Math.min(WALL_FAILS_MAX, t.wallFails + 1);
    }

    // whether a mortar joins: enabled, not a village or probe, stage, wall failures and iron all high enough
    public static boolean mortarWanted(int stage, int wallFails, int iron, boolean village, boolean probe) {
        return ZombieMortar.testMuster
                && SZConfig.zombieMortarOn()
                && !village && !probe
                && stage >= SZConfig.zombieMortarMinStage()
                && wallFails >= SZConfig.zombieMortarAfterWallFails()
                && iron >= SZConfig.zombieMortarIronCost();
    }

    public record Disc(UUID owner, double x, double z, double radius, int extent,
                       boolean home, boolean enabled) { // enabled: false when a house of another owner is too close
        public boolean contains(double px, double pz) { return sq(px - x, pz - z) <= radius * radius; }
    }

    // a protected circle around a house whose owner is neither home nor dead
    public record Circle(UUID player, double x, double z, double radius) {}
    public record Zone(double x, double z, double radius, List<Disc> discs, List<Circle> circles,
                       boolean ownerHomeOrDead)  {

        public boolean inZone(double px, double pz) {
            return sq(px - x, pz - z) <= radius * radius;
        }

        public boolean inCircle(double px, double pz) { return inCircle(px, pz, 0.0); }

        // inside a circle (grown by margin) and on its side of the line halfway to each enabled disc
        public boolean inCircle(double px, double pz, double margin) {
            for (Circle c : circles) {
                final double r = c.radius() + margin;
                // A point must be both inside the circle and not past the midline toward any
                // enabled disc, so a circle cannot reach into a neighbour's disc.
                if (sq(px - c.x(), pz - c.z()) <= r * r && onItsSide(c, px, pz, margin)) return true;
            }
            return false;
        }

        private boolean onItsSide(Circle c, double px, double pz, double margin) {
            for (Disc d : discs) {
                final double ux = d.x() - c.x(), uz = d.z() - c.z();
                final double length = Math.sqrt(ux * ux + uz * uz);
                // A disc on the same centre has no direction and gives no midline.
                if (!d.enabled() || length < 1e-6) continue;
                // Signed distance of the point past the midpoint between circle and disc, measured
                // toward the disc; past margin means it is on the disc's side.
                final double past = ((px - (c.x() + d.x()) / 2) * ux + (pz - (c.z() + d.z()) / 2) * uz) / length;
                if (past > margin) return false;
            }
            return true;
        }

        public boolean breakable(double px, double pz) {
            // Protected circles win over discs: a block inside one is never breakable.
            if (!inZone(px, pz) || inCircle(px, pz)) return false;
            for (Disc d : discs) if (d.home() && d.enabled() && d.contains(px, pz)) return true;
            return false;
        }

        public boolean collectable(double px, double pz) {
            // Collection needs any owner home or dead, but not a home disc at that point.
            return ownerHomeOrDead && inZone(px, pz) && !inCircle(px, pz);
        }

        public boolean raidable() {
            for (Disc d : discs) if (d.home() && d.enabled()) return true;
            return false;
        }

        public boolean breakable(BlockPos pos) { return breakable(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5); }
        public boolean collectable(Vec3 pos) { return collectable(pos.f_82479_, pos.f_82481_); }
    }

    // houses of owners at home or dead become discs; all others become protected circles
    public static Zone zone(BlockPos target, List<House> houses, Map<UUID, OwnerState> owners, RaidSettings s) {
        final List<House> others = new ArrayList<>();
        final List<Disc> discs = new ArrayList<>();
        boolean homeOrDead = false;
        // This flag covers every owner in the map, including owners without houses in the list.
        for (OwnerState state : owners.values()) homeOrDead |= state == OwnerState.HOME || state == OwnerState.DEAD;
        final List<House> ownHouses = new ArrayList<>();
        for (House h : houses) {
            final OwnerState state = owners.get(h.owner());
            // Houses whose owner is missing from the map are null here and become protected
            // circles.
            if (state == OwnerState.HOME || state == OwnerState.DEAD) ownHouses.add(h);
            else others.add(h);
        }
        for (House h : ownHouses) {
            final double hx = h.pos().m_123341_() + 0.5, hz = h.pos().m_123343_() + 0.5;
            boolean enabled = true;
            if (!s.sharedBaseOneOwner()) {
                // Closeness is judged within the smaller of the extent and SHARED_HOUSE, so small
                // houses are only disabled by very near neighbours.
                final double same = Math.min(h.extent(), SHARED_HOUSE);
                for (House o : others) {
                    if (sq(o.pos().m_123341_() + 0.5 - hx, o.pos().m_123343_() + 0.5 - hz) <= same * same) {
                        enabled = false; break;
                    }
                }
            }
            // A dead owner's house is a disc but not home, so it can be collected from but not
            // broken into.
            discs.add(new Disc(h.owner(), hx, hz, h.extent() + HOUSE_MARGIN, h.extent(),
                    owners.get(h.owner()) == OwnerState.HOME, enabled));
        }
        final List<Circle> circles = new ArrayList<>(others.size());
        for (House o : others) {
            final double ox = o.pos().m_123341_() + 0.5, oz = o.pos().m_123343_() + 0.5;
            double radius = Math.min(CIRCLE_MAX, o.extent() + HOUSE_MARGIN);
            for (Disc d : discs) {
                final double apart = Math.sqrt(sq(d.x() - ox, d.z() - oz));
                // A circle very close to an enabled disc shrinks to half the distance, so both
                // stop at the midpoint between them.
                if (d.enabled() && apart <= Math.min(d.extent(), SHARED_HOUSE)) radius = Math.min(radius, apart / 2);
            }
            circles.add(new Circle(o.owner(), ox, oz, radius));
        }
        // The zone is centred on the target's block centre with the configured radius; the lists
        // are read-only views.
        return new Zone(target.m_123341_() + 0.5, target.m_123343_() + 0.5, s.zone(),
                Collections.unmodifiableList(discs), Collections.unmodifiableList(circles), homeOrDead);
    }

    private static double sq(double dx, double dz) { return dx * dx + dz * dz; }

    // junk is taken only with no valuables near, enough free slots and less than 32 junk in the wagon
    public static boolean takeJunk(boolean valuableNear, int freeSlots, int junkInWagon) {
        return !valuableNear && freeSlots >= JUNK_FREE_SLOTS && junkInWagon < Wagon.JUNK_FULL;
    }
}
