/*
 * Game tests for the blood moon wave composer and fitter. The first test pins config defaults and
 * the ceiling rule, and checks that with equal seeds a late moon composes exactly the waves of the
 * growth-cap moon. The second runs fit over every room size for moons 1 to 20 and checks what
 * enters the room. The third forces moon 15 and drives real ticks with the horde cap nearly full.
 * Tests share static overrides in SZConfig and BloodMoon; configMoons clears the growth, share and
 * ramp overrides, and tests that set the growth-cap override put it back to -1 before finishing.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The blood moon's growth cap and the special share. Past the growth cap the waves grow
 * no further, and specials take at most {@code maxSpecialShare}% of what comes, so that
 * plain zombies come in every wave.
 *
 * <p>The tunables' defaults are pinned as well.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MoonCapTests {

    private static final String ARENA = "arena";
    /** The places left free under the horde cap in the spawn test. */
    private static final int ROOM = 5;

    /**
     * Only the three blood moon overrides are reset here; testWarriors, testCaptain and the spawn
     * distance overrides set by later tests are left as they are.
     */
    private static void configMoons() {
        // Clear the test overrides so the config's values apply.
        SZConfig.testBloodMoonGrowthCap = -1;
        SZConfig.testBloodMoonSpecialShare = -1;
        SZConfig.testBloodMoonRampMoons = -1;
    }

    private static int specials(List<BloodMoonWaves.Spawn> composition) {
        // Counts spawns flagged special, whatever else they are flagged.
        return (int) composition.stream().filter(BloodMoonWaves.Spawn::special).count();
    }

    private static int plain(List<BloodMoonWaves.Spawn> composition) {
        // A spawn counts as plain only when it is neither a carrier nor a special.
        return (int) composition.stream().filter(s -> !s.carrier() && !s.special()).count();
    }

    /** The plain zombies of a composition, in its order. */
    private static List<BloodMoonWaves.Spawn> plainOnes(List<BloodMoonWaves.Spawn> composition) {
        // Keeps the relative order of the plain spawns so two orders can be compared element by
        // element.
        return composition.stream().filter(s -> !s.carrier() && !s.special()).toList();
    }

    /** Where {@code fit} must have put the plain zombies: the captain first, if one was drawn. */
    private static List<BloodMoonWaves.Spawn> captainFirst(List<BloodMoonWaves.Spawn> plain) {
        // Works on a copy, so the caller's list is not reordered.
        List<BloodMoonWaves.Spawn> out = new java.util.ArrayList<>(plain);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).warrior() == WarriorKind.CAPTAIN) {
                // Only the first captain moves and the rest keep their order, e.g. [a, b, C, d]
                // becomes [C, a, b, d]; with no captain the copy is returned unchanged.
                out.add(0, out.remove(i));
                break;
            }
        }
        return out;
    }

    /** The composition as a bag of spawns: who comes, not where they stand in line. */
    private static Map<BloodMoonWaves.Spawn, Integer> bag(List<BloodMoonWaves.Spawn> composition) {
        Map<BloodMoonWaves.Spawn, Integer> out = new HashMap<>();
        // Equal spawns share one key, so two identical plain zombies give a count of 2; comparing
        // two bags ignores order but not duplicates.
        composition.forEach(s -> out.merge(s, 1, Integer::sum));
        return out;
    }

    private static String summary(List<BloodMoonWaves.Spawn> composition) {
        return composition.stream()
                .map(s -> s.type().m_20675_().replace("entity.", "")
                        + (s.role() == null ? "" : ":" + s.role().key())
                        + (s.warrior() == null ? "" : ":" + s.warrior().name().toLowerCase()))
                .collect(Collectors.joining(", "));
    }

    /** What comes into the room: the part of the fitted order after the carriers, at most {@code room} long. */
    private static List<BloodMoonWaves.Spawn> comes(List<BloodMoonWaves.Spawn> order,
                                                    int carriers, int room) {
        // Skips the carriers and takes at most room spawns, clipped to the list's end: with 10
        // spawns, 4 carriers and room 3 it returns indices 4 to 6; room 0 gives an empty list.
        // carriers must not exceed the list's size.
        return order.subList(carriers, Math.min(order.size(), carriers + room));
    }

    /**
     * Past the growth cap, moon 15's waves are moon 6's.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_moon_size", m_177042_ = 100)
    public static void moonFifteenIsAsBigAsMoonSix(GameTestHelper h) {
        ZenroVelTests.setup(h);
        configMoons();

        // Pins the shipped defaults: growth cap 6 and special share 60.
        h.m_246336_(SZConfig.BLOOD_MOON_GROWTH_CAP.getDefault().intValue() == 6
                && SZConfig.BLOOD_MOON_SPECIAL_SHARE.getDefault().intValue() == 60,
                "The defaults: growthCapMoon " + SZConfig.BLOOD_MOON_GROWTH_CAP.getDefault()
                        + ", maxSpecialShare " + SZConfig.BLOOD_MOON_SPECIAL_SHARE.getDefault());
        // The effective values match the defaults only because configMoons cleared the overrides.
        h.m_246336_(SZConfig.bloodMoonGrowthCap() == 6 && SZConfig.bloodMoonSpecialShare() == 60,
                "The test server's config: growthCapMoon " + SZConfig.bloodMoonGrowthCap()
                        + ", maxSpecialShare " + SZConfig.bloodMoonSpecialShare());

        // For a positive cap, grown returns the smaller of moon and cap; cap 0 leaves the moon as
        // it is, moon 0 is raised to 1, and the one-argument form applies the configured cap, so
        // moon 70 gives 6.
        h.m_246336_(BloodMoonWaves.grown(15, 6) == 6 && BloodMoonWaves.grown(6, 6) == 6
                        && BloodMoonWaves.grown(3, 6) == 3 && BloodMoonWaves.grown(15, 0) == 15
                        && BloodMoonWaves.grown(0, 6) == 1 && BloodMoonWaves.grown(70) == 6,
                "The ceiling rule");

        for (int w = 1; w <= 8; w++) {
            for (int carriers : new int[]{0, 4}) {
                // Each wave and carrier count gets its own seed, e.g. wave 3 with 4 carriers gives
                // 1534; both moons use the same seed, so equal lists mean the moon number stopped
                // changing the draw.
                long seed = 1500L + w * 10L + carriers;
                // Each moon is composed with its own ramp.
                List<BloodMoonWaves.Spawn> late = BloodMoonWaves.compose(
                        15, w, RandomSource.m_216335_(seed), carriers, BloodMoonWaves.ramp(15));
                List<BloodMoonWaves.Spawn> six = BloodMoonWaves.compose(
                        6, w, RandomSource.m_216335_(seed), carriers, BloodMoonWaves.ramp(6));
                h.m_246336_(late.equals(six),
                        "Wave " + w + " (carriers " + carriers + "): moon 15 " + late.size() + " ["
                                + summary(late) + "] is not moon 6 " + six.size() + " ["
                                + summary(six) + "]");
                // Even a wave at the ceiling must hold at least one plain zombie.
                h.m_246336_(plain(late) > 0,
                        "Wave " + w + " of moon 15 has no plain zombies: " + summary(late));
            }
            // Moon 5 is still below the cap, so with equal seeds its waves must be strictly
            // smaller than moon 6's.
            int five = BloodMoonWaves.compose(5, w, RandomSource.m_216335_(w)).size();
            int six = BloodMoonWaves.compose(6, w, RandomSource.m_216335_(w)).size();
            h.m_246336_(five < six,
                    "Wave " + w + ": moon 5 (" + five + ") is not smaller than moon 6 (" + six + ")");
        }

        List<BloodMoonWaves.Spawn> top = BloodMoonWaves.compose(70, 6, RandomSource.m_216335_(7L));
        // Seed 7 pins the composition of a far-past-cap wave: 23 specials, 25 plain and exactly 2
        // brutes.
        h.m_246336_(specials(top) == 23 && plain(top) == 25
                        && top.stream().filter(s -> s.type() == ModEntities.BRUTE.get()).count() == 2,
                "Moon 70 wave 6: " + specials(top) + " specials, " + plain(top) + " plain: " + summary(top));

        // The caps stop growing with the waves.
        h.m_246336_(BloodMoon.zombieCap(15) == BloodMoon.zombieCap(6)
                        && BloodMoon.carrierCap(15) == BloodMoon.carrierCap(6),
                "The caps: " + BloodMoon.zombieCap(15) + "/" + BloodMoon.zombieCap(6) + ", "
                        + BloodMoon.carrierCap(15) + "/" + BloodMoon.carrierCap(6));

        // Moon 1 is composed with its ramp and again with Ramp.NONE from the same seed; the ramp
        // must be on and must shrink the wave.
        List<BloodMoonWaves.Spawn> first = BloodMoonWaves.compose(
                1, 6, RandomSource.m_216335_(3L), 0, BloodMoonWaves.ramp(1));
        List<BloodMoonWaves.Spawn> full = BloodMoonWaves.compose(
                1, 6, RandomSource.m_216335_(3L), 0, BloodMoonWaves.Ramp.NONE);
        h.m_246336_(BloodMoonWaves.ramp(1).on() && first.size() < full.size(),
                "The first moon's ramp: " + first.size() + " of " + full.size());

        // Zero turns the ceiling off: every moon grows.
        SZConfig.testBloodMoonGrowthCap = 0;
        // With the growth cap off, moon 15 composes at full size, pinned at 58 specials and 43
        // plain for seed 7.
        List<BloodMoonWaves.Spawn> endless = BloodMoonWaves.compose(15, 6, RandomSource.m_216335_(7L));
        h.m_246336_(specials(endless) == 58 && plain(endless) == 43,
                "growthCapMoon 0, moon 15 wave 6: " + specials(endless) + " specials, " + plain(endless)
                        + " plain (1.9.1: 58 and 43)");

        // Restores the override so the configured cap applies again after this test.
        SZConfig.testBloodMoonGrowthCap = -1;
        h.m_177412_();
    }

    /**
     * Specials take at most the configured share of what comes into the room, and plain
     * zombies come whenever the wave has any.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_moon_share", m_177042_ = 100)
    public static void specialsAreAtMostSixtyPercent(GameTestHelper h) {
        ZenroVelTests.setup(h);
        configMoons();
        // Lets compositions include warrior roles and a captain; these flags are not reset by this
        // test.
        SZConfig.testWarriors = true;
        SZConfig.testCaptain = true;

        // Read once after configMoons, so it is the configured share, 60 by default.
        int share = SZConfig.bloodMoonSpecialShare();
        for (int moon = 1; moon <= 20; moon++) {
            // The horde cap bounds the room loop, so every free-place count from 0 up to a full
            // horde is tried.
            int cap = BloodMoon.zombieCap(moon);
            for (int w = 1; w <= 8; w++) {
                for (int carriers : new int[]{0, 4}) {
                    // Seed moon * 100 + wave, e.g. 1203 for moon 12 wave 3; both carrier counts
                    // use it.
                    List<BloodMoonWaves.Spawn> list = BloodMoonWaves.compose(
                            moon, w, RandomSource.m_216335_(moon * 100L + w), carriers, BloodMoonWaves.ramp(moon));
                    // n is the number of non-carrier spawns, the part that competes for the room.
                    int n = list.size() - carriers;
                    int s = specials(list);
                    int p = plain(list);
                    for (int room = 0; room <= cap; room++) {
                        String at = "moon " + moon + " wave " + w + " carriers " + carriers + " room " + room;
                        // fit reorders the wave for the given room and share.
                        List<BloodMoonWaves.Spawn> order = BloodMoonWaves.fit(list, room, share);

                        // Reordering must keep the same multiset of spawns.
                        h.m_246336_(bag(order).equals(bag(list)),
                                at + ": the fit lost or added someone");
                        // The first carriers positions must all be carriers.
                        h.m_246336_(order.subList(0, carriers).stream().allMatch(BloodMoonWaves.Spawn::carrier),
                                at + ": the carriers are not first");
                        // The plain ones keep their places; the captain, if one was drawn, is
                        // brought to the front of them.
                        h.m_246336_(plainOnes(order).equals(
                                        order == list ? plainOnes(list) : captainFirst(plainOnes(list))),
                                at + ": the plain ones changed their order (1.9.6: the captain first)");

                        // Only this prefix is checked against the share, since the rest would not
                        // fit.
                        List<BloodMoonWaves.Spawn> came = comes(order, carriers, room);
                        int cs = specials(came);
                        int cp = plain(came);
                        // Compared by multiplication to avoid integer division: with share 60, 3
                        // specials of 5 give 300 <= 300 and pass, 4 of 5 give 400 > 300 and fail.
                        h.m_246336_(cs * 100 <= share * came.size(),
                                at + ": " + cs + " specials of " + came.size() + ": " + summary(came));
                        // Whenever the wave has plain zombies and anyone comes, at least one of
                        // them must be plain.
                        h.m_246336_(came.isEmpty() || p == 0 || cp > 0,
                                at + ": no plain zombie comes: " + summary(came));

                        // Exact count for a tight room: room 5, share 60, 1 plain and 10 specials
                        // give min(10, max(3, 4)) = 4 specials; with 14 plain it is min(10, max(3,
                        // -9)) = 3.
                        if (room < n) {
                            // When the room is smaller than the wave, specials fill it up to
                            // the share, and beyond it only where the plain zombies run out.
                            h.m_246336_(cs == Math.min(s, Math.max(room * share / 100, room - p)),
                                    at + ": " + cs + " specials of " + came.size()
                                            + " (cut first above the share): " + summary(came));
                        }
                    }
                }
            }
        }

        // In a room of 35, moon 15's sixth wave brings 21 specials of all its special kinds
        // and 14 plain zombies.
        List<BloodMoonWaves.Spawn> wave6 = BloodMoonWaves.compose(15, 6, RandomSource.m_216335_(15L));
        // From an empty room of 35 at share 60 the prefix holds 35 * 60 / 100 = 21 specials.
        List<BloodMoonWaves.Spawn> came = comes(BloodMoonWaves.fit(wave6, 35, share), 0, 35);
        Set<EntityType<?>> kinds = came.stream().filter(BloodMoonWaves.Spawn::special)
                .map(BloodMoonWaves.Spawn::type).collect(Collectors.toSet());
        Set<EntityType<?>> all = wave6.stream().filter(BloodMoonWaves.Spawn::special)
                .map(BloodMoonWaves.Spawn::type).collect(Collectors.toSet());
        // The prefix must hold every special kind the wave drew, and the wave must draw 8 kinds.
        h.m_246336_(specials(came) == 21 && plain(came) == 14 && kinds.equals(all) && all.size() == 8,
                "Moon 15 wave 6 in a room of 35: " + specials(came) + " specials ("
                        + kinds.size() + " kinds of " + all.size() + "), " + plain(came) + " plain: "
                        + summary(came));

        // Most rolls bring a warrior into the room, and the first warrior is the captain.
        int withWarriors = 0;
        // Over 20 seeds at least 15 must bring a warrior into the room, and the first warrior that
        // comes must be a captain.
        for (int seed = 1; seed <= 20; seed++) {
            List<BloodMoonWaves.Spawn> c = comes(BloodMoonWaves.fit(BloodMoonWaves.compose(
                    15, 6, RandomSource.m_216335_(seed)), 35, share), 0, 35);
            List<BloodMoonWaves.Spawn> warriors = c.stream()
                    .filter(sp -> sp.role() == Role.WARRIOR).toList();
            if (!warriors.isEmpty()) {
                withWarriors++;
                h.m_246336_(warriors.get(0).warrior() == WarriorKind.CAPTAIN,
                        "Roll " + seed + ": the first warrior is no captain: " + summary(c));
            }
        }
        h.m_246336_(withWarriors >= 15,
                "Only " + withWarriors + " of 20 rolls of moon 15 wave 6 bring a warrior in a room of 35");

        // A share of 100 leaves the composed order as it is.
        SZConfig.testBloodMoonGrowthCap = 0;
        // With the growth cap off the same seed composes moon 15 at full size.
        List<BloodMoonWaves.Spawn> endless = BloodMoonWaves.compose(15, 6, RandomSource.m_216335_(15L));
        // Share 100 must return the very same list, and the first 35 of that composed order hold
        // no plain zombie.
        h.m_246336_(BloodMoonWaves.fit(endless, 35, 100) == endless
                        && plain(comes(endless, 0, 35)) == 0,
                "maxSpecialShare 100 is not 1.9.1's order: "
                        + summary(comes(BloodMoonWaves.fit(endless, 35, 100), 0, 35)));
        // Fitting that full-size wave with the configured share admits the same 21 specials and 14
        // plain as the capped wave.
        List<BloodMoonWaves.Spawn> fixed = comes(BloodMoonWaves.fit(endless, 35, share), 0, 35);
        h.m_246336_(specials(fixed) == 21 && plain(fixed) == 14,
                "growthCapMoon 0, moon 15 wave 6, room 35: " + specials(fixed) + " specials, "
                        + plain(fixed) + " plain");

        // Restores the override so the configured cap applies again after this test.
        SZConfig.testBloodMoonGrowthCap = -1;
        h.m_177412_();
    }

    /**
     * On moon 15 with only a small room left, every wave brings at least one plain zombie
     * and no more specials than the share allows.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_moon_plain", m_177042_ = 200)
    public static void moonFifteenBringsPlainZombiesInEveryWave(GameTestHelper h) {
        ZenroVelTests.setup(h);
        configMoons();
        ServerLevel level = h.m_177100_();
        // The player's id is the owner recorded for every filler entry below.
        ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 7);

        // Spawn the waves close to the player, inside the arena.
        BloodMoon.testSpawnMin = 3.0;
        BloodMoon.testSpawnMax = 7.0;
        // The moon is started before its data is read; moons = 14 must make moonNumber 15.
        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        data.moons = 14;
        h.m_246336_(data.moonNumber() == 15, "Not the 15th moon: " + data.moonNumber());

        int cap = BloodMoon.zombieCap(data.moonNumber());
        // With the default share this is 5 * 60 / 100 = 3 specials at most per wave.
        int limit = ROOM * SZConfig.bloodMoonSpecialShare() / 100;
        List<String> waves = new java.util.ArrayList<>();
        List<String> bad = new java.util.ArrayList<>();
        // Shared over all waves, so a mob is counted only in the first wave it is listed in.
        Set<UUID> seen = new HashSet<>();
        for (int w = 1; w <= 8; w++) {
            // Tracking is cleared each wave and refilled with cap minus ROOM random ids, which
            // match no entity, leaving exactly ROOM places free.
            data.forgetAll();
            // Fill the horde cap with made-up tracked mobs so that only ROOM places are left.
            for (int i = 0; i < cap - ROOM; i++) {
                data.track(UUID.randomUUID(), player.m_20148_());
            }
            // wave is set one below w so the next wave started is w; nextWaveAt is the level's
            // current time and waveStart 10,000 before it, so the next wave is due at once.
            data.wave = w - 1;
            data.waveSize = 20;
            data.waveStart = level.m_46467_() - 10_000L;
            data.nextWaveAt = level.m_46467_();
            // Four ticks give the spawner several chances to fill the room.
            for (int t = 0; t < 4; t++) {
                BloodMoon.tick(level);
            }
            List<Mob> came = new java.util.ArrayList<>();
            // Filler ids resolve to no mob and drop out through the instanceof check.
            for (UUID id : data.waveMobs) {
                if (seen.add(id) && level.m_8791_(id) instanceof Mob mob) {
                    came.add(mob);
                }
            }
            // Every mob not of the single type counted as plain is a special.
            long specials = came.stream().filter(mob -> mob.m_6095_() != EntityType.f_20501_).count();
            long plain = came.size() - specials;
            String who = came.stream().map(mob -> mob.m_6095_().m_20675_().replace("entity.", ""))
                    .collect(Collectors.joining(", "));
            waves.add("wave " + data.wave + ": " + came.size() + " [" + who + "]");
            // A wave fails if its number did not advance to w, nothing came, no plain zombie came,
            // specials exceed the limit, or more than ROOM came; the recorded spawn failure is
            // added for diagnosis.
            if (data.wave != w || came.isEmpty() || plain == 0 || specials > limit
                    || came.size() > ROOM) {
                bad.add("wave " + w + " (now " + data.wave + "): " + specials + " specials, "
                        + plain + " plain [" + who + "] why=" + BloodMoon.lastSpawnFailure);
            }
            came.forEach(net.minecraft.world.entity.Entity::m_146870_);
        }

        // Cleanup comes before the final check so a failing run still stops the moon and clears
        // tagged blood moon mobs and crows near the test origin.
        data.forgetAll();
        BloodMoon.forceStop(level);
        AABB around = new AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(48.0);
        level.m_6443_(Mob.class, around,
                m -> m.getPersistentData().m_128471_("zenrovel_bloodmoon") || m instanceof CrowEntity)
                .forEach(net.minecraft.world.entity.Entity::m_146870_);
        ZenroVelTests.leave(h, player);

        // All bad waves are reported together, with every wave's listing, so one run shows the
        // whole sequence.
        h.m_246336_(bad.isEmpty(), "Moon 15 (room " + ROOM + ", at most " + limit + " specials): "
                + String.join("; ", bad) + " | all: " + String.join("; ", waves));
        h.m_177412_();
    }
}
