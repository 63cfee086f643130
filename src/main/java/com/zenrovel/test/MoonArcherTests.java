/*
 * Game tests that check where archer zombies appear and how ranged hits hurt the mutant. They
 * cover the blood moon's wave lists built with archers off and on, the order of a wave cut down to
 * fit a room, moon one's second wave in a loaded world, pack slots and a live pack spawn, the
 * archer spawn weight and its file migration, and the mutant's damage rules. Every test first runs
 * setup, which calls the shared ZenroVelTests setup and then writes static SZConfig and BloodMoon
 * test overrides that the code under test reads. The list tests build waves from fixed seeds,
 * gather every failure into a list and report only the first few. The world tests run their steps
 * inside ZenroVelTests.whenLoaded, then clear the moon, box, mutant or player they made.
 */
package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.ModDays;
import com.zenrovel.horde.PackSpawner;
import com.zenrovel.horde.Packs;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.hunter.HolyWater;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.WarriorKind;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Archers in the blood moon's waves and in the packs, the archer's spawn
 * weight and its migration, and how arrows and bolts hurt the mutant.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MoonArcherTests {

    private static final String ARENA = "arena";

    /** the corners of the pack test's box */
    private static final int BX0 = 3;
    /**
     * The box runs from x 3 to 13 and from z -1 to 45, so the player at z 2, the natural blocks at
     * z 31, the spot box at z 34 to 40 and the dark probe at z 37 all fall inside one box.
     */
    private static final int BZ0 = -1;
    private static final int BX1 = 13;
    private static final int BZ1 = 45;

    /**
     * Common start of each test: after the shared setup it writes -1 and -1.0 as the ramp and
     * first-strength test values and forces archers in waves on, so wave lists carry archers
     * unless a test flips the flag itself.
     */
    private static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.testBloodMoonRampMoons = -1;
        SZConfig.testBloodMoonFirstStrength = -1.0;
        SZConfig.testArchersInWaves = true;
        WarriorTestKit.on();
    }

    /**
     * Counts spawns that have a role and are not carriers; the expected archer count is taken from
     * this number on the list built with archers off.
     */
    private static int plain(List<BloodMoonWaves.Spawn> list) {
        return (int) list.stream().filter(s -> s.role() != null && !s.carrier()).count();
    }

    /**
     * A slot an archer may take: it has a role other than WARRIOR, no warrior kind and is not a
     * carrier; a null role never qualifies.
     */
    private static boolean free(BloodMoonWaves.Spawn s) {
        return s.role() != null && s.role() != Role.WARRIOR && s.warrior() == null && !s.carrier();
    }

    /**
     * Counts the spawns flagged as archers, wherever they sit in the list.
     */
    private static int archers(List<BloodMoonWaves.Spawn> list) {
        return (int) list.stream().filter(BloodMoonWaves.Spawn::archer).count();
    }

    /**
     * A fresh RandomSource from the seed on each call means the same arguments give the same
     * draws, which lets the test build one wave with archers off and once on and compare them slot
     * by slot; the last wave goes through composeLast, which takes no wave number.
     */
    private static List<BloodMoonWaves.Spawn> list(int moon, int wave, boolean last, long seed,
            int carriers) {
        BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(moon);
        return last
                ? BloodMoonWaves.composeLast(moon, RandomSource.m_216335_(seed), carriers, ramp)
                : BloodMoonWaves.compose(moon, wave, RandomSource.m_216335_(seed), carriers, ramp);
    }

    /**
     * Checks the archer defaults and worked counts, then for moons 1, 2, 3 and 6, waves 1 to 7 and
     * seeds 1 to 30 requires the archers-on list to differ from the archers-off list only where an
     * archer took a free slot.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_waves", m_177042_ = 100)
    public static void archersInEveryMoonFromWaveTwo(GameTestHelper h) {
        setup(h);
        // The worked counts below pass 0.15 and 1 directly, so the defaults are checked to be
        // these same values.
        h.m_246336_(
                SZConfig.ARCHER_WAVE_SHARE.getDefault().doubleValue() == 0.15
                        && SZConfig.ARCHER_WAVE_MIN.getDefault().intValue() == 1
                        && SZConfig.ARCHER_IN_BLOOD_MOON.getDefault(),
                "The [archer] wave defaults");

        // The live share and minimum are used for the expected count in the loop, not the fixed
        // numbers of the worked examples.
        double share = SZConfig.archerWaveShare();
        int min = SZConfig.archerWaveMin();
        // Worked counts: six plain spawns give one archer and ten give two; a last wave of three
        // gives two and a last wave of forty gives six; a share and minimum of zero give none even
        // for twenty.
        h.m_246336_(
                BloodMoonWaves.archerCount(6, false, 0.15, 1) == 1
                        && BloodMoonWaves.archerCount(10, false, 0.15, 1) == 2
                        && BloodMoonWaves.archerCount(3, true, 0.15, 1) == 2
                        && BloodMoonWaves.archerCount(40, true, 0.15, 1) == 6
                        && BloodMoonWaves.archerCount(20, false, 0.0, 0) == 0,
                "The count: " + BloodMoonWaves.archerCount(6, false, 0.15, 1) + ", "
                        + BloodMoonWaves.archerCount(10, false, 0.15, 1));

        // bad collects every failure so one run shows all broken cases instead of stopping at the
        // first.
        List<String> bad = new ArrayList<>();
        // total sums the archers over all lists, for the check that the generator makes a fair
        // number of them.
        int total = 0;
        for (int moon : new int[] { 1, 2, 3, 6 }) {
            for (int wave = 1; wave <= 7; wave++) {
                boolean last = wave == 7;
                for (long seed = 1; seed <= 30; seed++) {
                    // Every fifth seed adds two carriers, so lists with carrier slots are covered
                    // as well.
                    int carriers = seed % 5 == 0 ? 2 : 0;

                    // The flag is flipped between two builds from the same seed and left true
                    // afterwards, so the rest of this test still sees archers on.
                    SZConfig.testArchersInWaves = false;
                    List<BloodMoonWaves.Spawn> off = list(moon, wave, last, seed, carriers);
                    SZConfig.testArchersInWaves = true;
                    List<BloodMoonWaves.Spawn> on = list(moon, wave, last, seed, carriers);

                    String at = "moon " + moon + (last ? " last wave" : " wave " + wave)
                            + " seed " + seed;
                    // Lists of different length no longer line up slot by slot, so the slot checks
                    // are skipped for this case.
                    if (on.size() != off.size()) {
                        bad.add(at + ": another size");
                        continue;
                    }
                    // n counts archers in the on list, free counts replaceable slots in the off
                    // list, and professional notes whether an archer took a slot whose off role
                    // was not NORMAL.
                    int n = 0;
                    int free = 0;
                    boolean professional = false;
                    for (int i = 0; i < on.size(); i++) {
                        BloodMoonWaves.Spawn a = on.get(i);
                        BloodMoonWaves.Spawn b = off.get(i);
                        // free is counted on the off list because it caps the archers: an archer
                        // may only stand where the off list had a free spawn.
                        free += free(b) ? 1 : 0;
                        if (a.archer()) {
                            n++;
                            // A taken slot whose off role is not NORMAL marks a professional; the
                            // check below then requires that no NORMAL zombie without a warrior
                            // kind is left in the on list.
                            professional |= b.role() != Role.NORMAL;
                            if (!free(b)) {
                                bad.add(at + ": an archer in the place of " + b);
                            }
                        } else if (!a.equals(b)) {
                            bad.add(at + ": " + a + " instead of " + b);
                        }
                    }
                    // Wave 1 wants no archer; from wave 2 the want is archerCount of the off
                    // list's plain spawns, capped by the free slots. Example: ten plain spawns at
                    // share 0.15 give two, but with only one free slot the want is one.
                    int want = wave < 2
                            ? 0
                            : Math.min(BloodMoonWaves.archerCount(plain(off), last, share, min),
                                    free);
                    if (n != want) {
                        bad.add(at + ": " + n + " archers, not " + want + " ("
                                + plain(off) + " plain, " + free + " free)");
                    }
                    // the archer takes a NORMAL zombie; a professional of another
                    // role is taken only when there is no NORMAL zombie left
                    if (professional
                            && on.stream().anyMatch(s -> s.role() == Role.NORMAL && s.warrior() == null)) {
                        bad.add(at + ": a professional taken while a NORMAL zombie was left");
                    }
                    // Moon 1 wave 2 must bring exactly one archer for every seed, the case the
                    // world test below plays live.
                    if (moon == 1 && wave == 2 && n != 1) {
                        bad.add(at + ": moon 1 wave 2 brings " + n + " archers, not 1");
                    }
                    total += n;
                }
            }
        }
        // Only the first eight failures go into the message, while the count in brackets gives how
        // many there were.
        h.m_246336_(bad.isEmpty(), "The waves' archers (" + bad.size() + "): "
                + String.join("; ", bad.subList(0, Math.min(8, bad.size()))));
        // Waves 2 to 7 of four moons over thirty seeds make 720 lists; more than 400 archers rules
        // out a generator that passes only by making almost none.
        h.m_246336_(total > 400, "Hardly any archer: " + total);
        h.m_177412_();
    }

    /**
     * For moons 3 and 6, waves 4 to 7, seeds 1 to 10 and rooms 3 to 20, fits each wave into the
     * room with 60 as the share, the same 60 percent the last check uses, and checks that fit only
     * reorders and puts the archers in one block after the carriers, kept specials and captain.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_fit", m_177042_ = 100)
    public static void capCutKeepsTheArchers(GameTestHelper h) {
        setup(h);
        List<String> bad = new ArrayList<>();
        int cuts = 0;
        for (int moon : new int[] { 3, 6 }) {
            for (int wave = 4; wave <= 7; wave++) {
                for (long seed = 1; seed <= 10; seed++) {
                    // Every third seed adds two carriers, so the leading carrier run is tested
                    // too.
                    int carriers = seed % 3 == 0 ? 2 : 0;
                    List<BloodMoonWaves.Spawn> wave0 =
                            list(moon, wave, wave == 7, seed, carriers);
                    // These counts come from the uncut wave; others are spawns that are neither
                    // carrier nor special, so the archers are among them.
                    int archers = archers(wave0);
                    int specials = (int) wave0.stream().filter(BloodMoonWaves.Spawn::special)
                            .count();
                    int others = (int) wave0.stream()
                            .filter(s -> !s.carrier() && !s.special()).count();
                    for (int room = 3; room <= 20; room++) {
                        List<BloodMoonWaves.Spawn> out = BloodMoonWaves.fit(wave0, room, 60);
                        String at = "moon " + moon + " wave " + wave + " seed " + seed
                                + " room " + room;
                        // same compares the lists as multisets, so fit must return the very same
                        // spawns, only reordered; when it does not, the order checks for this room
                        // are skipped.
                        if (!same(out, wave0)) {
                            bad.add(at + ": not the same zombies");
                            continue;
                        }
                        // Carriers do not count against the room, so when specials plus others fit
                        // nothing is cut and the list must come back in its first order. Example:
                        // two specials and five others fit a room of 7 unchanged.
                        if (specials + others <= room) {
                            if (!out.equals(wave0)) {
                                bad.add(at + ": a wave that fits was reordered");
                            }
                            continue;
                        }
                        // Only cases that needed a cut are counted, for the check at the end that
                        // enough of them were tried.
                        cuts++;
                        // order: the carriers, then the kept specials, then
                        // the CAPTAIN if one was due and NOT cut, then the
                        // archers, then the plain zombies
                        int c = 0;
                        // c ends as the length of the leading run of carriers.
                        while (c < out.size() && out.get(c).carrier()) {
                            c++;
                        }
                        int kept = 0;
                        // kept ends as the length of the run of specials right after the carriers;
                        // specials past this run are taken to be cut.
                        while (c + kept < out.size() && out.get(c + kept).special()) {
                            kept++;
                        }
                        // the captain survives every cut and follows the kept specials
                        int cap = (c + kept < out.size()
                                        && out.get(c + kept).warrior()
                                                == WarriorKind.CAPTAIN)
                                ? 1 : 0;
                        // When the uncut wave held a captain, he must sit at index c + kept, right
                        // after the kept specials.
                        if (cap == 0
                                && wave0.stream()
                                        .anyMatch(s -> s.warrior() == WarriorKind.CAPTAIN)) {
                            bad.add(at + ": the captain is not right after the " + kept
                                    + " kept specials: " + out);
                        }
                        // Each of the wave's archers must stand in one run starting right after
                        // the captain, or after the kept specials when there is none; an index
                        // past the end breaks the block.
                        boolean block = true;
                        for (int i = 0; i < archers; i++) {
                            block &= c + kept + cap + i < out.size()
                                    && out.get(c + kept + cap + i).archer();
                        }
                        if (!block) {
                            bad.add(at + ": the archers are not right after the " + kept
                                    + " kept specials: " + out);
                        }
                        // Past that archer block no archer may appear, neither among the plain
                        // zombies nor in the tail beyond the room.
                        if (archers(out.subList(Math.min(out.size(), c + kept + cap + archers),
                                out.size())) > 0) {
                            bad.add(at + ": an archer after the plain ones or in the cut tail");
                        }
                        // When the room holds the kept specials, the captain and every archer, the
                        // first room slots after the carriers must hold all archers. Example: two
                        // kept specials, a captain and three archers need a room of at least 6.
                        if (room >= kept + cap + archers
                                && archers(out.subList(c, Math.min(out.size(), c + room)))
                                        != archers) {
                            bad.add(at + ": an archer past the room");
                        }
                        // Kept specials may not pass the larger of 60 percent of the room, rounded
                        // down by integer division, and the room minus the other spawns. Example:
                        // room 10 with 7 others allows max(6, 3) = 6.
                        if (kept > Math.max(room * 60 / 100, room - others)) {
                            bad.add(at + ": " + kept + " specials kept, past the share");
                        }
                    }
                }
            }
        }
        // The message carries the failure count and at most five of the failures.
        h.m_246336_(bad.isEmpty(), "The cut (" + bad.size() + "): "
                + String.join("; ", bad.subList(0, Math.min(5, bad.size()))));
        // Of the 1440 fit calls, more than 200 must have needed a cut, so the order checks really
        // ran.
        h.m_246336_(cuts > 200, "Hardly any cut: " + cuts);
        h.m_177412_();
    }

    /**
     * Multiset equality: each spawn of a adds one and each of b takes one away, with Spawn's
     * equals and hashCode as the map key, so lists with the same spawns in any order leave every
     * count at zero.
     */
    private static boolean same(List<BloodMoonWaves.Spawn> a, List<BloodMoonWaves.Spawn> b) {
        Map<BloodMoonWaves.Spawn, Integer> count = new HashMap<>();
        a.forEach(s -> count.merge(s, 1, Integer::sum));
        b.forEach(s -> count.merge(s, -1, Integer::sum));
        return a.size() == b.size() && count.values().stream().allMatch(v -> v == 0);
    }

    /**
     * Plays moon 1 in a loaded world: BloodMoon.tick after marking wave 1 due must advance
     * data.wave to 2, and a mob of that moon tagged with wave 2 must be an ArcherZombie.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_moon1", m_177042_ = 200)
    public static void moonOneWaveTwoBringsAnArcher(GameTestHelper h) {
        setup(h);
        // These statics stay set for the test; 3 and 7 are handed to BloodMoon as its test spawn
        // bounds.
        SZConfig.testBloodMoonWaves = -1;
        SZConfig.testMutantArrival = 13000;
        BloodMoon.testSpawnMin = 3;
        BloodMoon.testSpawnMax = 7;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidTestKit.Ear player = HordeTestKit.ear(h, 7, 7);

            BloodMoonData data = HordeTestKit.moon(h, 1);
            // The first moon must have six waves and a zombie cap below the configured maximum.
            h.m_246336_(data.waves == 6 && BloodMoon.zombieCap(1) < SZConfig.BLOOD_MOON_MAX_ZOMBIES.get().intValue(),
                    "Not the first, lighter moon: waves " + data.waves + ", cap " + BloodMoon.zombieCap(1));

            MoonWaveTests.due(level, data, 1);
            BloodMoon.tick(level);
            // BloodMoon.lastSpawnFailure goes into the message, so a wave that did not start shows
            // its reason.
            h.m_246336_(data.wave == 2, "No wave 2: wave " + data.wave
                    + " (why: " + BloodMoon.lastSpawnFailure + ")");

            // The first step is repeated until an archer of wave 2 is found or the 200-tick limit
            // ends the test; only then does the cleanup step clear the moon and let the player
            // leave.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(MoonWaveTests.mobsOf(level, data, player).stream()
                                    .anyMatch(m -> m instanceof ArcherZombie
                                            && m.getPersistentData().m_128471_("zenrovel_bloodmoon")
                                            && m.getPersistentData().m_128451_("zenrovel_bloodmoon_wave") == 2),
                            "No archer in moon 1's wave 2: "
                                    + MoonWaveTests.mobsOf(level, data, player).stream()
                                            .map(m -> m.m_6095_().m_147048_()).toList()))
                    .m_177562_(() -> {
                        HordeTestKit.clearMoon(h);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * First checks Packs.compose on its own for sizes 3 to 6 and days 0 to 5, then spawns a pack
     * in a dark box in the world, which must hold one leader that is no archer and at least one
     * ArcherZombie.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_pack", m_177042_ = 300)
    public static void packHasAnArcherFromTheThirdNight(GameTestHelper h) {
        setup(h);
        HqTestKit.untick(h.m_177100_());
        HordeTestKit.packsOn();

        h.m_246336_(SZConfig.ARCHER_PACK_DAY.getDefault().intValue() == 2,
                "archer.packArcherFromDay's default: " + SZConfig.ARCHER_PACK_DAY.getDefault());

        // A fixed seed makes every run draw the same sequence; the one RandomSource is shared by
        // all compose calls below.
        RandomSource random = RandomSource.m_216335_(196L);
        for (int size = 3; size <= 6; size++) {
            for (long day = 0; day <= 5; day++) {
                // With share 0.0, first day 0 and archer day 2, the only archer slot is slot 1,
                // from day 2 on. Example: size 4 on day 1 gives no archer, and on day 3 it gives
                // false, true, false, false.
                boolean[] slots = Packs.compose(random, size, day, 0.0, 0, 2);
                for (int i = 0; i < size; i++) {
                    h.m_246336_(slots[i] == (day >= 2 && i == 1),
                            "Size " + size + " day " + day + ": slot " + i + " " + slots[i]);
                }
                // the whole pack may be the archers, but never the first slot
                boolean[] all = Packs.compose(random, size, day, 1.0, 0, 2);
                for (int i = 0; i < size; i++) {
                    h.m_246336_(all[i] == (i > 0), "Share 1, size " + size + ": slot " + i
                            + " " + all[i]);
                }
                // no archers with -1, or before the first day
                h.m_246336_(count(Packs.compose(random, size, day, 0.0, 0, -1)) == 0
                        && count(Packs.compose(random, size, day, 0.0, 9, 2)) == 0,
                        "An archer promised with -1 or before archer.firstDay");
            }
        }
        // a pack of one gets no archer
        h.m_246336_(count(Packs.compose(random, 1, 5L, 0.0, 0, 2)) == 0,
                "A pack of one got an archer");

        // by the config: the live [archer] default
        SZConfig.testPackArcherDay = -2;
        // testPackArcherDay set to -2 makes archerPackDay read the config, which must give its
        // default of 2.
        h.m_246336_(SZConfig.archerPackDay() == 2,
                "The live archer.packArcherFromDay: " + SZConfig.archerPackDay());
        for (int i = 0; i < 50; i++) {
            // The two-argument compose takes the rest from the config; on day 2 slot 0 must stay
            // free and at least one slot must be an archer, over fifty draws of the shared random.
            boolean[] slots = Packs.compose(random, 4, 2L);
            h.m_246336_(!slots[0] && count(slots) >= 1,
                    "The third night's pack by the config: " + Arrays.toString(slots));
        }
        HqTestKit.tickAround(h, 40);

        ZenroVelTests.whenLoaded(h,
                new BoundingBox(BX0, 0, BZ0, BX1, 0, BZ1), () -> {
            ServerLevel level = h.m_177100_();
            // packs bring archers from this world's own day on
            SZConfig.testPackArcherDay = (int) Math.min(10000L, ModDays.day(level));
            // darkBox returns the floor height y that all positions below build on.
            int y = HordeTestKit.darkBox(h, BX0, BZ0, BX1, BZ1);
            ServerPlayer player = HordeTestKit.player(h, Vec3.m_82539_(
                    h.m_177449_(new BlockPos(8, y + 1, 2))));
            // and a place the pack may come to
            for (int i = 0; i < 6; i++) {
                HordeTestKit.natural(h, new BlockPos(5 + i, y + 1, 31));
            }
            // The spot box is given in absolute positions through the helper, covering x 7 to 9
            // and z 34 to 40 one block above the floor.
            Packs.testSpotBox = BoundingBox.m_162375_(
                    h.m_177449_(new BlockPos(7, y + 1, 34)),
                    h.m_177449_(new BlockPos(9, y + 1, 40)));
            // a block inside the box, to see that it is dark
            BlockPos inside = h.m_177449_(new BlockPos(8, y + 1, 37));

            // The spawn waits until the probe block inside the box has no sky light, then runs one
            // pack pass for the player.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            level.m_45517_(LightLayer.SKY, inside) == 0,
                            "The box is not dark yet: "
                                    + level.m_45517_(LightLayer.SKY, inside)))
                    .m_177562_(() -> {
                        // made is the number of zombies the pass reports; PackSpawner.lastWhy goes
                        // into the message when it fails.
                        int made = PackSpawner.pass(level, player);
                        // The search box spans the test box from the floor to ten blocks above it.
                        AABB box = new AABB(h.m_177449_(new BlockPos(BX0, y, BZ0)))
                                .m_82367_(new AABB(h.m_177449_(
                                        new BlockPos(BX1, y + 10, BZ1))));
                        List<Zombie> pack = level.m_6443_(Zombie.class, box, Packs::member);
                        // At least three made, and exactly that many found as pack members, so
                        // each zombie the pass made is in the box.
                        h.m_246336_(made >= 3 && pack.size() == made,
                                "Not a pack: made " + made + ", found " + pack.size()
                                        + " (" + PackSpawner.lastWhy + ")");

                        List<Zombie> leaders = pack.stream().filter(Packs::isLeader).toList();
                        // Exactly one leader, and not an archer, which matches slot 0 staying free
                        // in the compose checks.
                        h.m_246336_(leaders.size() == 1 && !(leaders.get(0) instanceof ArcherZombie),
                                "The leader: " + leaders);

                        h.m_246336_(pack.stream().anyMatch(z -> z instanceof ArcherZombie),
                                "No archer in the pack: "
                                        + pack.stream().map(z -> z.m_6095_().m_147048_()).toList());

                        // The box is cleared and the HQ ticking turned off before the player
                        // leaves, in the last step of the sequence.
                        HordeTestKit.clearBox(h, BX0, BZ0, BX1, BZ1, y);
                        HqTestKit.untick(level);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * Number of true slots, that is the archers a composed pack promises.
     */
    private static int count(boolean[] slots) {
        int n = 0;
        for (boolean b : slots) {
            n += b ? 1 : 0;
        }
        return n;
    }

    /**
     * Checks the weight's default of 40, migrates three temporary config files, then checks the
     * running config and the archer weight in the plains monster spawns.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_weight", m_177042_ = 100)
    public static void archerWeightIsFortyAndMigrated(GameTestHelper h) {
        setup(h);
        h.m_246336_(SZConfig.ARCHER_WEIGHT.getDefault().intValue() == 40,
                "The weight's default: " + SZConfig.ARCHER_WEIGHT.getDefault());

        Path dir = null;
        try {
            // The directory and its files are deleted in the finally block, whether the checks
            // pass or throw.
            dir = Files.createTempDirectory("sz-config-196a");

            // a configVersion 8 file: the old weight 10 and firstDay 7 are migrated
            CommentedFileConfig v8 = SecretTestKit.cfgFile(dir.resolve("v8.toml"),
                    "[bloodMoon]\n\tfirstDay = 7\n[archer]\n\tspawnWeight = 10\n"
                            + "[internal]\n\tconfigVersion = 8\n");
            List<String> changed = new ArrayList<>();
            // migrate returns the version it moved from, 8 here, and fills changed with key and
            // value entries; the weight of 10 must become 40 and the first day of 7 must become
            // 10, with nothing else changed. A second call must then return -1.
            int from = SZConfig.migrate(v8, changed);
            h.m_246336_(from == 8
                            && SecretTestKit.number(v8, "archer.spawnWeight") == 40.0
                            && SecretTestKit.number(v8, "bloodMoon.firstDay") == 10.0
                            && changed.contains("archer.spawnWeight 40")
                            && changed.contains("bloodMoon.firstDay 10")
                            && changed.size() == 2,
                    "1.9.5's file: from " + from + ", weight "
                            + SecretTestKit.number(v8, "archer.spawnWeight")
                            + ", changed " + changed);
            // and never again
            h.m_246336_(SZConfig.migrate(v8) == -1,
                    "The migration ran twice");
            // Each file is closed before the next is made, and before the directory is deleted.
            v8.close();

            // a weight the admin chose is kept
            CommentedFileConfig own = SecretTestKit.cfgFile(dir.resolve("own.toml"),
                    "[archer]\n\tspawnWeight = 25\n"
                            + "[internal]\n\tconfigVersion = 8\n");
            // A weight other than the old 10 is kept while migrate still reports version 8.
            h.m_246336_(SZConfig.migrate(own) == 8
                            && SecretTestKit.number(own, "archer.spawnWeight") == 25.0,
                    "The admin's 25: "
                            + SecretTestKit.number(own, "archer.spawnWeight"));
            own.close();

            // a file without the key is not migrated
            CommentedFileConfig torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"),
                    "[archer]\n\tspawnWeight = 10\n"
                            + "[internal]\n\tconfigVersion = 8\n");
            // The key is removed after the file is loaded, so it carries the version but no
            // weight; migrate must then return -2 and leave configVersion at 8.
            torn.remove("archer.spawnWeight");
            h.m_246336_(SZConfig.migrate(torn) == -2
                            && SecretTestKit.number(torn, "internal.configVersion") == 8.0,
                    "A file without archer.spawnWeight was migrated");
            torn.close();
        } catch (IOException e) {
            // The IOException is rethrown unchecked so the test fails without a throws clause,
            // while the finally block still deletes the files.
            throw new UncheckedIOException(e);
        } finally {
            // Walking in reverse order visits files before their directory, so each directory is
            // empty when deleted; errors while deleting are ignored.
            if (dir != null) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }

        // and the running server's config has it
        h.m_246336_(SZConfig.ARCHER_WEIGHT.get().intValue() == 40,
                "The server's config: archer.spawnWeight "
                        + SZConfig.ARCHER_WEIGHT.get());

        // and it is what the plains spawn
        Biome plains = h.m_177100_().m_9598_()
                .m_175515_(Registries.f_256952_)
                .m_246971_(Biomes.f_48202_)
                .m_203334_();
        // Sums the weights of every MONSTER spawn entry of the archer type in plains, so two
        // entries for the archer would add up and fail the equality.
        int weight = plains.m_47518_().m_151798_(MobCategory.MONSTER).m_146338_().stream()
                .filter(d -> d.f_48404_ == ModEntities.ARCHER.get())
                .mapToInt(d -> d.m_142631_().m_146281_())
                .sum();
        h.m_246336_(weight == SZConfig.ARCHER_WEIGHT.get(),
                "The plains' archer weight " + weight
                        + ", the config's " + SZConfig.ARCHER_WEIGHT.get());
        h.m_177412_();
    }

    /**
     * Sets the mutant's health, hurts him once and returns what he lost,
     * or NaN when the hit did not land.
     */
    private static float hit(MutantZombie m, DamageSource source, float health, float amount) {
        // Health is set first so each call starts from a known value; f_19802_ is cleared before
        // each hit so every hit starts alike.
        m.m_21153_(health);
        m.f_19802_ = 0;
        boolean hurt = m.m_6469_(source, amount);
        // The loss is measured against the health just set. Example: health 40 and an 8 hit taken
        // in full leave 32, and 8 is returned.
        return hurt ? health - m.m_21223_() : Float.NaN;
    }

    /**
     * With AI off and no armour, checks arrow and bolt damage above and at half health, deflection
     * in phase 2, holy water, then a live arrow and a heavy ballista bolt shot at the mutant.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_mutant", m_177042_ = 300)
    public static void arrowsHurtTheMutantLessThenBounce(GameTestHelper h) {
        setup(h);
        SZConfig.testMutant = true;

        h.m_246336_(SZConfig.MUTANT_ARROW_MULTIPLIER.getDefault().doubleValue() == 0.5
                        && SZConfig.MUTANT_ARROWS_BOUNCE.getDefault(),
                "The [mutant] arrow defaults");

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2.0, 1.5), false);

            MutantZombie m = HordeTestKit.mutant(h, 7, 8, true);
            // no AI and no armour: only the damage rules count
            m.m_21557_(true);
            m.m_21051_(Attributes.f_22284_).m_22100_(0.0);

            float max = m.m_21233_();
            // Half of the mutant's maximum health is the line the arrow rules are checked around.
            float half = max * 0.5F;

            // The arrow and bolt are not added to the level; they only serve as the direct
            // entities of the damage sources, with the player as owner.
            Arrow arrow = new Arrow(level, player);
            AbstractArrow bolt = RapidCrossbow.bolt(level, player, new ItemStack(Items.f_42412_));
            DamageSource byArrow = level.m_269111_().m_269418_(arrow, player);
            DamageSource byBolt = level.m_269111_().m_269418_(bolt, player);

            // with the mutant's arrow rules off, an arrow takes all it deals
            SZConfig.testMutantArrows = false;
            // This baseline is what the other hits are compared with: with the rules off an 8 hit
            // loses 8.
            float off = hit(m, byArrow, half, 8.0F);
            h.m_246336_(Math.abs(off - 8.0F) < 0.01F, "1.9.5's arrow took " + off);

            // above half an arrow takes it all; at half and below, arrows and bolts take half
            SZConfig.testMutantArrows = true;
            // If the maximum were 100, half is 50: the hits at 100 and 52 must lose 8, and those
            // at 50 and 40 must lose 4.
            float full = hit(m, byArrow, max, 8.0F);
            float above = hit(m, byArrow, half + 2.0F, 8.0F);
            float at = hit(m, byArrow, half, 8.0F);
            float boltAt = hit(m, byBolt, half - 10.0F, 8.0F);
            h.m_246336_(Math.abs(full - off) < 0.01F && Math.abs(above - off) < 0.01F,
                    "Above half: " + full + " / " + above + ", not " + off);
            h.m_246336_(Math.abs(at - off * 0.5F) < 0.01F && Math.abs(boltAt - off * 0.5F) < 0.01F,
                    "At half: the arrow " + at
                            + ", \u00ab\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u0440\u0435\u043b\u00bb's bolt " + boltAt
                            + ", not " + off * 0.5F);

            // with the club both bounce off
            m.setPhase(2);
            // Thirty percent of the maximum lies below half, so a hit that landed would show the
            // halved loss and not a bounce.
            float low = max * 0.3F;
            float bounced = hit(m, byArrow, low, 8.0F);
            float boltBounced = hit(m, byBolt, low, 8.0F);
            // Bounced hits return NaN and leave health at low; MutantZombie.deflects must read 2
            // after the two bounces, and the steps below check it against 2 and 3.
            h.m_246336_(Float.isNaN(bounced) && Float.isNaN(boltBounced) && m.m_21223_() == low
                            && MutantZombie.deflects == 2,
                    "With the club: " + bounced + " / " + boltBounced + ", health " + m.m_21223_()
                            + ", deflects " + MutantZombie.deflects);

            // holy water is no arrow: it takes all of it and is not deflected
            m.m_21153_(low);
            m.f_19802_ = 0;
            // A 10 from holy water must take all 10 at low health and leave deflects at 2.
            HolyWater.touch(m, null, player, 10.0, player.m_20182_());
            float holy = low - m.m_21223_();
            m.m_20095_();
            h.m_246336_(Math.abs(holy - 10.0F) < 0.01F && MutantZombie.deflects == 2,
                    "Holy water took " + holy);

            // a real arrow in flight bounces, a heavy ballista bolt does not
            m.m_21153_(low);
            m.f_19802_ = 0;
            // A one-element array holds the health for the sequence's lambdas, since they can only
            // capture effectively final locals.
            float[] before = { low };
            h.m_177425_()
                    .m_177562_(() -> {
                        // The arrow starts at z 4.5 and is aimed along positive z, at the mutant
                        // placed at z 8, with 2.0 and 0.0 as the last arguments.
                        Arrow shot = new Arrow(level, player);
                        Vec3 from = h.m_177227_(new Vec3(7.5, 3.5, 4.5));
                        shot.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                        shot.m_6686_(0.0, 0.0, 1.0, 2.0F, 0.0F);
                        level.m_7967_(shot);
                    })
                    .m_177552_(() -> h.m_246336_(MutantZombie.deflects >= 3,
                            "(the shot arrow has not hit him yet)"))
                    .m_177562_(() -> {
                        // The step before waits for deflects to reach 3, so health must still be
                        // what it was before the arrow.
                        h.m_246336_(m.m_21223_() == before[0],
                                "The bounced arrow hurt him: " + m.m_21223_());
                        m.f_19802_ = 0;
                        // The heavy bolt starts at the same point and flies the same way as the
                        // arrow.
                        level.m_7967_(BallistaBolt.shot(level, player, BoltKind.HEAVY,
                                h.m_177227_(new Vec3(7.5, 3.5, 4.5)), new Vec3(0.0, 0.0, 1.0)));
                    })
                    .m_177552_(() -> h.m_246336_(m.m_21223_() < before[0],
                            "(the bolt has not hit him yet)"))
                    .m_177562_(() -> {
                        float lost = before[0] - m.m_21223_();
                        // The expected loss is the ballista damage times the mutant's ballista
                        // multiplier, matched within 0.05.
                        float want = SZConfig.huntersBallistaDamage() * SZConfig.mutantBallistaMultiplier();
                        h.m_246336_(Math.abs(lost - want) < 0.05F,
                                "The heavy bolt took " + lost + ", not " + want);
                        // The mutant is removed before the player leaves, so no mob outlives the
                        // test.
                        m.m_146870_();
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * Moon 3 with the mutant due at 14000 must reach wave 8 as its counted last wave and have a
     * mutant due or come; moon 2 must reach its last wave 7 with neither.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_196_archer_mutantlast", m_177042_ = 200)
    public static void mutantComesWithTheCountedLastWave(GameTestHelper h) {
        setup(h);
        SZConfig.testBloodMoonWaves = -1;
        // the mutant is due at 14000
        SZConfig.testMutant = true;
        SZConfig.testMutantArrival = 14000;
        BloodMoon.testSpawnMin = 3;
        BloodMoon.testSpawnMax = 7;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = HordeTestKit.player(h, new Vec3(7.5, 2.0, 7.5), false);

            BloodMoonData data = HordeTestKit.moon(h, 3);
            int waves3 = data.waves;
            MoonWaveTests.due(level, data, 7);
            BloodMoon.tick(level);
            int wave3 = data.wave;
            int last3 = data.lastWave;
            // The mutant counts as brought when the player's UUID is in mutantsDue or any mutant
            // has already come.
            boolean mutant3 = data.mutantsDue.contains(player.m_20148_()) || !data.mutantsCame.isEmpty();
            // The moon is cleared before the check, so a failing check does not leave the moon in
            // the world for the moon 2 run.
            HordeTestKit.clearMoon(h);
            h.m_246336_(waves3 == 8 && wave3 == 8 && last3 == 8 && mutant3,
                    "Moon 3 at 14000: waves " + waves3 + ", wave " + wave3 + ", last " + last3
                            + ", mutant " + mutant3
                            + " (why: " + BloodMoon.lastSpawnFailure + ")");

            // moon 2's last wave brings no mutant
            data = HordeTestKit.moon(h, 2);
            int waves2 = data.waves;
            // With moon 2, wave 6 is marked due, so one tick must bring wave 7, its last.
            MoonWaveTests.due(level, data, 6);
            BloodMoon.tick(level);
            int wave2 = data.wave;
            int last2 = data.lastWave;
            // For moon 2 any entry in mutantsDue or mutantsCame, for any player, counts as a
            // mutant.
            boolean mutant2 = !data.mutantsDue.isEmpty() || !data.mutantsCame.isEmpty();
            HordeTestKit.clearMoon(h);
            ZenroVelTests.leave(h, player);
            h.m_246336_(waves2 == 7 && wave2 == 7 && last2 == 7 && !mutant2,
                    "Moon 2: waves " + waves2 + ", wave " + wave2 + ", last " + last2
                            + ", mutant " + mutant2);

            h.m_177412_();
        });
    }
}
