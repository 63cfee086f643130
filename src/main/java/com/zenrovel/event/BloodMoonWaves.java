/*
 * Builds the ordered spawn list for each blood moon wave and offers helpers that size, thin and
 * reorder such lists. compose adds entries in a fixed order: water carriers first, then special
 * mobs unlocked by wave tier, then plain mobs with rolled roles. Warrior kinds, archers,
 * newspapers, witch doctors and wolves are then overlaid on the plain entries or appended. Counts
 * grow with the moon number, capped by grown, and are softened by a Ramp on early moons. thin and
 * fit let callers cut a finished list down to a share or a room limit.
 */
package com.zenrovel.event;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.world.DifficultyLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class BloodMoonWaves {

    /**
     * Plain mobs per wave tier before moon growth; waves past the sixth reuse the last entry,
     * since callers clamp the index to this length.
     */
    private static final int[] BASE = {9, 11, 11, 13, 13, 15};

    /**
     * Pool for the 45% roll that gives a plain mob a job role instead of NORMAL or WARRIOR.
     */
    private static final Role[] PROFESSIONALS = {
            Role.DIGGER, Role.MINER, Role.BREAKER, Role.BUILDER};

    /**
     * Fraction of the plain count added to the last wave, rounded up, so 13 plain becomes 13 + 4 =
     * 17.
     */
    public static final double LAST_EXTRA = 0.25;

    private BloodMoonWaves() {
    }

    public static int grown(int moon) {
        return grown(moon, SZConfig.bloodMoonGrowthCap());
    }

    /**
     * Moon numbers below 1 count as 1, and a cap of zero or less means no cap; moon 9 with cap 5
     * gives 5.
     */
    public static int grown(int moon, int cap) {
        moon = Math.max(1, moon);
        return cap > 0 ? Math.min(moon, cap) : moon;
    }

    public static int count(int moon) {
        return count(moon, SZConfig.bloodMoonWaves(), SZConfig.bloodMoonWavesGrowth(),
                SZConfig.bloodMoonMaxWaves());
    }

    /**
     * With first 3, growth 1 and max 5, moon 4 gives 3 + 3 = 6, clamped to 5; a negative growth
     * counts as 0, and the long sum keeps large moons from overflowing before the clamp.
     */
    public static int count(int moon, int first, int growth, int max) {
        if (first <= 0) {
            return 0;
        }
        long n = first + (long) (Math.max(1, moon) - 1) * Math.max(0, growth);
        return (int) Math.max(1, Math.min(Math.max(1, max), n));
    }

    /**
     * A carrier is always neither special, archer, newspaper, doctor nor wolf; a non-null role
     * marks a plain mob, while role null with no other flag marks a special.
     */
    public record Spawn(EntityType<? extends Mob> type, @Nullable Role role, boolean carrier,
                        @Nullable WarriorKind warrior) {
        public Spawn(EntityType<? extends Mob> type, @Nullable Role role) {
            this(type, role, false, null);
        }

        public Spawn(EntityType<? extends Mob> type, @Nullable Role role, boolean carrier) {
            this(type, role, carrier, null);
        }

        /**
         * True only for the tier-unlocked mobs that compose adds through add, which are the
         * entries fit may cut.
         */
        public boolean special() {
            return !carrier && role == null && !archer() && !newspaper() && !doctor() && !wolf();
        }

        public boolean archer() {
            return !carrier && type == ModEntities.ARCHER.get();
        }

        public boolean newspaper() {
            return !carrier && type == ModEntities.NEWSPAPER.get();
        }

        public boolean doctor() {
            return !carrier && type == ModEntities.WITCH_DOCTOR.get();
        }

        public boolean wolf() {
            return !carrier && type == ModEntities.ROT_WOLF.get();
        }
    }

    public static List<Spawn> compose(int moon, int wave, RandomSource random) {
        return compose(moon, wave, random, 0);
    }

    public static List<Spawn> compose(int moon, int wave, RandomSource random, int carriers) {
        return compose(moon, wave, random, carriers, Ramp.NONE);
    }

    public static List<Spawn> compose(int moon, int wave, RandomSource random, int carriers,
                                      Ramp ramp) {
        return compose(moon, wave, random, carriers, ramp, false);
    }

    /**
     * The last wave always uses the top tier and gets the LAST_EXTRA plain bonus plus the extra
     * archer and forced captain.
     */
    public static List<Spawn> composeLast(int moon, RandomSource random, int carriers, Ramp ramp) {
        return compose(moon, BASE.length, random, carriers, ramp, true);
    }

    /**
     * Plain-only filler: the same 45% professional roll as compose, but the rest are always
     * NORMAL, so no warriors appear.
     */
    public static List<Spawn> trickle(int count, RandomSource random) {
        List<Spawn> out = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            Role role = random.m_188501_() < 0.45F
                    ? PROFESSIONALS[random.m_188503_(PROFESSIONALS.length)]
                    : Role.NORMAL;
            out.add(new Spawn(EntityType.f_20501_, role));
        }
        return out;
    }

    private static List<Spawn> compose(int moon, int wave, RandomSource random, int carriers,
                                       Ramp ramp, boolean last) {
        // Read before grown replaces moon, so only the first moon under an active ramp skips
        // brutes and sappers.
        boolean first = ramp.on() && Math.max(1, moon) == 1;
        moon = grown(moon);
        int w = Math.max(1, Math.min(wave, BASE.length));
        boolean smooth = SZConfig.bloodMoonSmoothSpecials();
        DifficultyLevel lv = DifficultyLevel.now();
        // Wave 2 on moon 3 without smoothing or ramp gives 2 + 2 + shift; the ramp pulls the tier
        // down one step, and the result never exceeds 6.
        int unlocked = Math.min(w + early(moon, smooth)
                - (ramp.on() ? 1 : 0) + lv.specialShift(w), BASE.length);
        List<Spawn> out = new ArrayList<>();

        // Carriers lead the list, which fit keeps them at by always putting them first.
        for (int i = 0; i < carriers; i++) {
            out.add(new Spawn(carrierType(), null, true));
        }

        int each = each(moon, smooth);
        // Tiers are cumulative, so a tier-6 wave holds every special kind below it as well.
        if (unlocked >= 6 && !first) {
            add(out, ModEntities.BRUTE.get(), brutes(moon, smooth));
        }
        if (unlocked >= 5) {
            add(out, ModEntities.BLOATER.get(), each);
            if (!first) {
                add(out, ModEntities.SAPPER.get(), each);
            }
        }
        if (unlocked >= 4) {
            add(out, ModEntities.BUTCHER.get(), each);
            add(out, ModEntities.GRIEFER.get(), each);
            add(out, ModEntities.MARAUDER.get(), each);
        }
        if (unlocked >= 3) {
            add(out, ModEntities.SCREAMER.get(), each);
            add(out, ModEntities.SPITTER.get(), each);
        }

        int base = plainCount(moon, w, ramp, last, lv);
        for (int i = 0; i < base; i++) {
            float r = random.m_188501_();
            // One roll r decides both cases: below 0.45 gives a job role, 0.45 to 0.65 gives
            // WARRIOR once tier 2 is unlocked, and anything else gives NORMAL.
            Role role = r < 0.45F
                    ? PROFESSIONALS[random.m_188503_(PROFESSIONALS.length)]
                    : unlocked >= 2 && r < 0.65F ? Role.WARRIOR : Role.NORMAL;
            out.add(new Spawn(EntityType.f_20501_, role));
        }

        // Warriors are assigned before archers and the others replace plain entries, and free
        // rejects WARRIOR roles, so those replacements never overwrite a captain or shieldbearer.
        if (SZConfig.warriors()) {
            warriors(out, unlocked, last);
        }
        // These checks use the raw wave argument, not the clamped w.
        if (wave >= 2 && SZConfig.archersInWaves()) {
            archers(out, last, SZConfig.archerWaveShare(), SZConfig.archerWaveMin());
        }
        if (wave >= SZConfig.newspaperFirstWave() && SZConfig.newspapersInWaves()) {
            newspaper(out);
        }
        if (wave >= SZConfig.witchDoctorFirstWave() && SZConfig.witchDoctorsCome()) {
            instead(out, ModEntities.WITCH_DOCTOR.get());
        }
        if (wave >= SZConfig.wolvesWaveFirst() && SZConfig.wolvesCome()) {
            // Wolves are appended with no role, so instead and archers never pick them.
            for (int i = SZConfig.wolvesWavePerPlayer(); i > 0; i--) {
                out.add(new Spawn(ModEntities.ROT_WOLF.get(), null));
            }
        }
        return out;
    }

    /**
     * Moon 2, wave 3 gives 11 + 2 = 13; a ramp of 0.5 makes it ceil(6.5) = 7, and a last wave adds
     * ceil(7 × 0.25) = 2 for 9, before the difficulty level rescales it.
     */
    public static int plainCount(int moon, int wave, Ramp ramp, boolean last, DifficultyLevel lv) {
        moon = grown(moon);
        int w = Math.max(1, Math.min(wave, BASE.length));
        int base = BASE[w - 1] + 2 * (moon - 1);
        if (ramp.on()) {
            base = Math.max(1, (int) Math.ceil(base * ramp.strength()));
        }
        if (last) {
            base += (int) Math.ceil(base * LAST_EXTRA);
        }
        return lv.size(base);
    }

    /**
     * Tiers unlocked ahead of the wave number: without smoothing, moons 1, 2 and 3 give 0, 1 and
     * 2; smoothing holds moons 3 and 4 at 1.
     */
    public static int early(int moon, boolean smooth) {
        moon = Math.max(1, moon);
        return !smooth ? Math.min(moon - 1, 2)
                : moon <= 2 ? moon - 1 : moon <= 4 ? 1 : 2;
    }

    /**
     * Copies of each special per kind: moon 5 gives 3 normally but 2 when smoothed, and moon 7
     * gives 4 either way.
     */
    public static int each(int moon, boolean smooth) {
        moon = Math.max(1, moon);
        return smooth && moon <= 3 ? 1
                : smooth && moon <= 5 ? 2 : 1 + (moon - 1) / 2;
    }

    public static int brutes(int moon, boolean smooth) {
        return moon >= (smooth ? 5 : 3) ? 2 : 1;
    }

    /**
     * Keeps about share of each kind, carrying the fractional leftover per kind in the
     * caller-owned carry map across calls. With 3 of a kind and share 0.5, the first call keeps 1
     * and carries 0.5, and the next keeps floor(1.5 + 0.5) = 2. Carriers always stay, the earliest
     * entries of each kind are the ones kept, and a share of 1 or more returns the list itself
     * with carry untouched.
     */
    public static List<Spawn> thin(List<Spawn> list, double share, Map<Object, Double> carry) {
        if (share >= 1.0) {
            return list;
        }
        Map<Object, Integer> have = new HashMap<>();
        Map<Object, Integer> keep = new HashMap<>();

        for (Spawn s : list) {
            if (!s.carrier()) {
                have.merge(kind(s), 1, Integer::sum);
            }
        }
        for (Map.Entry<Object, Integer> e : have.entrySet()) {
            double want = e.getValue() * Math.max(0D, share)
                    + carry.getOrDefault(e.getKey(), 0D);
            // The small epsilon stops a sum such as 0.3 + 0.7 that lands just under 1.0 from
            // flooring to 0.
            int n = Math.min(e.getValue(), (int) Math.floor(want + 1.0E-9));
            carry.put(e.getKey(), Math.max(0D, want - n));
            keep.put(e.getKey(), n);
        }

        List<Spawn> out = new ArrayList<>(list.size());
        for (Spawn s : list) {
            if (s.carrier()) {
                out.add(s);
                continue;
            }

            Object kind = kind(s);
            int left = keep.getOrDefault(kind, 0);
            if (left > 0) {
                keep.put(kind, left - 1);
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Captains form their own bucket, every mob with a role shares the NORMAL bucket, and the rest
     * group by entity type.
     */
    public static Object kind(Spawn s) {
        return s.warrior() == WarriorKind.CAPTAIN ? WarriorKind.CAPTAIN
                : s.role() != null ? Role.NORMAL : s.type();
    }

    static void newspaper(List<Spawn> out) {
        instead(out, ModEntities.NEWSPAPER.get());
    }

    /**
     * Replaces one middle NORMAL plain mob with the given type, falling back to a job-role mob,
     * and appends the mob when no plain entry qualifies.
     */
    static void instead(List<Spawn> out, EntityType<? extends Mob> type) {
        List<Integer> plain = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).role() != null && !out.get(i).carrier()) {
                plain.add(i);
            }
        }
        Set<Integer> none = Set.of();
        int pick = plain.isEmpty() ? -1
                : nearest(out, plain, plain.size() / 2, none, false);

        if (pick < 0 && !plain.isEmpty()) {
            pick = nearest(out, plain, plain.size() / 2, none, true);
        }
        if (pick < 0) {
            out.add(new Spawn(type, null));
        } else {
            out.set(pick, new Spawn(type, null));
        }
    }

    /**
     * The larger of the floor (plus one on the last wave) and the rounded share: 20 plain at share
     * 0.1 with min 1 on a last wave gives max(2, 2) = 2.
     */
    public static int archerCount(int plain, boolean last, double share, int min) {
        return Math.max(Math.max(0, min) + (last ? 1 : 0),
                (int) Math.round(Math.max(0D, share) * plain));
    }

    static void archers(List<Spawn> out, boolean last, double share, int min) {
        List<Integer> plain = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).role() != null && !out.get(i).carrier()) {
                plain.add(i);
            }
        }
        if (plain.isEmpty()) {
            return;
        }

        int n = archerCount(plain.size(), last, share, min);
        Set<Integer> taken = new HashSet<>();
        for (int k = 0; k < n; k++) {
            // Spreads picks evenly over the plain entries: 10 plain with 2 archers aims at
            // positions 3 and 6.
            int at = Math.min(plain.size() - 1, (int) ((k + 1L) * plain.size() / (n + 1)));
            int pick = nearest(out, plain, at, taken, false);
            if (pick < 0) {
                pick = nearest(out, plain, at, taken, true);
            }
            if (pick < 0) {
                // Stops early once no free NORMAL or job-role entry remains, so fewer archers than
                // counted may appear.
                return;
            }
            taken.add(pick);
            out.set(pick, new Spawn(ModEntities.ARCHER.get(), null));
        }
    }

    /**
     * Searches the plain positions from at upward, then downward from at - 1, and returns an index
     * into out, not into plain, or -1.
     */
    private static int nearest(List<Spawn> out, List<Integer> plain, int at,
                               Set<Integer> taken, boolean professional) {
        for (int k = at; k < plain.size(); k++) {
            if (free(out, plain.get(k), taken, professional)) {
                return plain.get(k);
            }
        }
        for (int k = at - 1; k >= 0; k--) {
            if (free(out, plain.get(k), taken, professional)) {
                return plain.get(k);
            }
        }
        return -1;
    }

    /**
     * Excludes taken entries, any warrior kind, specials and WARRIOR roles; professional chooses
     * between job roles and NORMAL.
     */
    private static boolean free(List<Spawn> out, int i, Set<Integer> taken, boolean professional) {
        Spawn s = out.get(i);
        if (taken.contains(i) || s.warrior() != null
                || s.role() == null || s.role() == Role.WARRIOR) {
            return false;
        }
        return professional ? s.role() != Role.NORMAL : s.role() == Role.NORMAL;
    }

    /**
     * Moves kept specials to the front and cut specials to the back, without removing any entries.
     * Carriers are not counted against room. The first captain is pulled out and placed after the
     * kept specials, followed by archers, newspapers and doctors, then plain mobs and wolves.
     */
    public static List<Spawn> fit(List<Spawn> wave, int room, int share) {
        List<Spawn> carriers = new ArrayList<>();
        List<Spawn> specials = new ArrayList<>();
        List<Spawn> archers = new ArrayList<>();
        List<Spawn> plain = new ArrayList<>();

        Spawn captain = null;
        for (Spawn s : wave) {
            if (captain == null && !s.carrier() && s.warrior() == WarriorKind.CAPTAIN) {
                captain = s;
                continue;
            }
            (s.carrier() ? carriers
                    : s.archer() || s.newspaper() || s.doctor() ? archers
                            : s.special() ? specials : plain).add(s);
        }
        room = Math.max(0, room);
        int others = archers.size() + plain.size() + (captain != null ? 1 : 0);
        // Room 10 at share 30 with 6 specials and 8 others keeps min(6, max(3, 2)) = 3; room -
        // others lets specials fill any space the rest leave free.
        int keep = share >= 100 ? specials.size()
                : Math.min(specials.size(), Math.max(room * Math.max(0, share) / 100,
                        room - others));

        if (specials.size() + others <= room) {
            return wave;
        }

        // The captain already fits when its position, discounting carriers, falls inside room, so
        // the list can stay as it is.
        boolean captainComes = captain == null || keep >= room
                || wave.indexOf(captain) - carriers.size() < room;
        if (archers.isEmpty() && keep >= specials.size() && captainComes) {
            return wave;
        }

        List<EntityType<?>> kinds = new ArrayList<>();
        Map<EntityType<?>, Integer> have = new HashMap<>();
        Map<EntityType<?>, Integer> stay = new HashMap<>();
        for (Spawn s : specials) {
            if (have.merge(s.type(), 1, Integer::sum) == 1) {
                kinds.add(s.type());
            }
        }
        int left = keep;
        // Hands out the kept slots one per kind in turns, in first-seen order; it ends because
        // keep never exceeds the number of specials.
        while (left > 0) {
            for (EntityType<?> kind : kinds) {
                if (left > 0 && stay.getOrDefault(kind, 0) < have.get(kind)) {
                    stay.merge(kind, 1, Integer::sum);
                    left--;
                }
            }
        }

        List<Spawn> out = new ArrayList<>(wave.size());
        List<Spawn> cut = new ArrayList<>();

        // Carriers, kept specials and the captain come first so they fall inside room; cut
        // specials go last.
        out.addAll(carriers);
        for (Spawn s : specials) {
            if (stay.getOrDefault(s.type(), 0) > 0) {
                stay.merge(s.type(), -1, Integer::sum);
                out.add(s);
            } else {
                cut.add(s);
            }
        }
        if (captain != null) {
            out.add(captain);
        }
        out.addAll(archers);
        out.addAll(plain);
        out.addAll(cut);
        return out;
    }

    /**
     * Turns WARRIOR-role mobs into warrior kinds in list order.
     */
    private static void warriors(List<Spawn> out, int unlocked, boolean last) {
        boolean captain = (unlocked >= 4 || last) && SZConfig.warriorBloodMoonCaptains();

        // A last wave with captains enabled promotes the first NORMAL mob, so a captain can still
        // appear when no WARRIOR was rolled.
        if (last && captain && out.stream().noneMatch(s -> s.role() == Role.WARRIOR)) {
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).role() == Role.NORMAL) {
                    out.set(i, new Spawn(out.get(i).type(), Role.WARRIOR, false, null));
                    break;
                }
            }
        }
        int k = 0;
        for (int i = 0; i < out.size(); i++) {
            Spawn s = out.get(i);
            if (s.role() == Role.WARRIOR) {
                // The first warrior becomes the captain when enabled; from tier 3, the 2nd, 5th,
                // 8th and so on become shieldbearers.
                WarriorKind kind = k == 0 && captain ? WarriorKind.CAPTAIN
                        : k % 3 == 1 && unlocked >= 3 ? WarriorKind.SHIELDBEARER : null;
                if (kind != null) {
                    out.set(i, new Spawn(s.type(), s.role(), s.carrier(), kind));
                }
                k++;
            }
        }
    }

    public static final ResourceLocation WATER_CARRIER =
            new ResourceLocation("zenrovel", "water_carrier");

    private static EntityType<? extends Mob> carrierType() {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(WATER_CARRIER)
                ? ForgeRegistries.ENTITY_TYPES.getValue(WATER_CARRIER) : null;
        // Falls back to the plain mob type when the water carrier is not registered.
        return type != null ? (EntityType<? extends Mob>) type : EntityType.f_20501_;
    }

    private static void add(List<Spawn> out, EntityType<? extends Mob> type, int count) {
        for (int i = 0; i < count; i++) {
            out.add(new Spawn(type, null));
        }
    }

    public record Ramp(boolean on, double strength) {
        public static final Ramp NONE = new Ramp(false, 1.0);

        /**
         * Rounds rather than ceils, with a floor of 1: 7 at strength 0.5 gives 4.
         */
        public int scale(int full) {
            return on ? Math.max(1, (int) Math.round(full * strength)) : full;
        }
    }

    public static Ramp ramp(int moon) {
        return ramp(moon, SZConfig.bloodMoonRampMoons(), SZConfig.bloodMoonFirstStrength());
    }

    /**
     * Strength rises linearly from the clamped first value toward 1; with 3 ramp moons and first
     * 0.5, moons 1 to 3 get 0.5, 0.667 and 0.833, and moon 4 gets NONE.
     */
    public static Ramp ramp(int moon, int moons, double first) {
        moon = Math.max(1, moon);
        if (moons <= 0 || moon > moons) {
            return Ramp.NONE;
        }
        double f = Math.max(0.1D, Math.min(1.0D, first));
        return new Ramp(true, f + (1.0D - f) * (moon - 1) / moons);
    }
}
