package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.world.LavaScan;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the lava-quenching water carrier.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    private static final String ARENA = "arena";
    private static final String CARRIER = "zenrovel:water_carrier#-";

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // Only the carrier is switched on; the lived-in and per-base options are off so that only
        // the rules under test can refuse a conversion.
        SZConfig.testWaterCarrier = true;
        SZConfig.testLivedIn = false;
        SZConfig.testWaterPerWave = 4;
        SZConfig.testWaterMaxPerPlayer = 8;
        SZConfig.testCarriersPerBase = false;
    }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /**
     * Wraps WaterRules.convert for the test level; the returned Result tells success apart from
     * each kind of refusal.
     */
    private static WaterRules.Result convert(GameTestHelper h, Zombie actor, BlockPos pos) {
        return WaterRules.convert(h.m_177100_(), actor, pos);
    }

    /**
     * Gives the position relative to the test origin, so failure messages match the coordinates
     * written in the test.
     */
    private static String rel(GameTestHelper h, BlockPos pos) {
        return pos.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_();
    }

    /**
     * Strips the vanilla translation prefix so messages read "obsidian" instead of the full key.
     */
    private static String block(GameTestHelper h, BlockPos pos) {
        return h.m_177100_().m_8055_(pos).m_60734_().m_7705_().replace("block.minecraft.", "");
    }

    // ----- what is quenched ----------------------------------------------------

    /** A lava *source* hardens to obsidian, flowing lava to cobblestone — never lava again. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_result", m_177042_ = 200)
    public static void quenchResultIsVanilla(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Zombie actor = WaterTestKit.actor(h, 2, 2);
            BlockPos source = WaterTestKit.lava(h, 5, 1, 8);
            WaterTestKit.lava(h, 10, 2, 8);
            BlockPos flowing = WaterTestKit.flowing(h, 11, 2, 8, 6, false);

            WaterRules.Result first = convert(h, actor, source);
            h.m_246336_(first == WaterRules.Result.DONE && level.m_8055_(source).m_60713_(Blocks.f_50080_),
                    "A lava source became " + block(h, source) + " (" + first + "), not obsidian");
            WaterRules.Result second = convert(h, actor, flowing);
            h.m_246336_(second == WaterRules.Result.DONE && level.m_8055_(flowing).m_60713_(Blocks.f_50652_),
                    "Flowing lava became " + block(h, flowing) + " (" + second + "), not cobblestone");
            // Quenching an already hardened cell must report NOT_LAVA, so a second carrier cannot
            // act on the same spot twice.
            h.m_246336_(convert(h, actor, source) == WaterRules.Result.NOT_LAVA,
                    "Obsidian was quenched again");
            WaterTestKit.noWater(h);
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    // ----- rule Q in every shape -----------------------------------------------

    /**
     * Rule Q classifies lava in moats, yards, doorways, ceilings, pockets, corridors
     * and tunnels; WALL cells must stay lava, all others are quenched.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_ruleq", m_177042_ = 200)
    public static void ruleQKeepsPassagesOpen(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Zombie actor = WaterTestKit.actor(h, 13, 13);
            Map<String, BlockPos> cells = new LinkedHashMap<>();
            Map<String, WaterRules.Verdict> expected = new LinkedHashMap<>();
            // Everything a carrier may fill.
            cells.put("moat", WaterTestKit.lava(h, 2, 1, 2));
            expected.put("moat", WaterRules.Verdict.FLOOR);
            cells.put("yard", WaterTestKit.lava(h, 5, 2, 2));
            expected.put("yard", WaterRules.Verdict.FLOOR);
            // Doorways with lava at the feet or at the head.
            smallDoorway(h, 8, 2);                             // (8,3,2) free, feet at (8,2,2)
            cells.put("doorway feet", WaterTestKit.lava(h, 8, 2, 2));
            expected.put("doorway feet", WaterRules.Verdict.WALL);
            smallDoorway(h, 11, 2);
            cells.put("doorway head", WaterTestKit.lava(h, 11, 3, 2));
            expected.put("doorway head", WaterRules.Verdict.WALL);
            // A doorway's lintel and a plain ceiling.
            smallDoorway(h, 2, 6);
            cells.put("lintel", WaterTestKit.lava(h, 2, 4, 6));
            expected.put("lintel", WaterRules.Verdict.CEILING);
            // Stone above the cell makes it part of a ceiling and not a floor, so it is classed
            // CEILING.
            h.m_177107_(5, 5, 6, Blocks.f_50069_);             // stone over the ceiling cell
            cells.put("ceiling", WaterTestKit.lava(h, 5, 4, 6));
            expected.put("ceiling", WaterRules.Verdict.CEILING);
            // A pocket: walled above, below and on three sides, open on one.
            for (BlockPos p : List.of(new BlockPos(8, 4, 6), new BlockPos(8, 2, 6),
                    new BlockPos(8, 3, 5), new BlockPos(8, 3, 7), new BlockPos(9, 3, 6))) {
                h.m_177245_(p, Blocks.f_50069_);
            }
            cells.put("pocket", WaterTestKit.lava(h, 8, 3, 6));
            expected.put("pocket", WaterRules.Verdict.FILL);
            // A corridor three blocks high: its bottom cell is a floor.
            for (int y = 2; y <= 4; y++) {
                h.m_177107_(11, y, 5, Blocks.f_50069_);
                h.m_177107_(11, y, 7, Blocks.f_50069_);
            }
            h.m_177107_(11, 5, 6, Blocks.f_50069_);
            cells.put("3-high corridor", WaterTestKit.lava(h, 11, 2, 6));
            expected.put("3-high corridor", WaterRules.Verdict.FLOOR);
            // A doorway with a cobblestone step in front of its feet.
            smallDoorway(h, 3, 11);
            // Even with a step placed beside it, the feet cell still opens the doorway and must
            // stay WALL.
            h.m_177107_(2, 2, 11, Blocks.f_50652_);            // a step beside the feet
            cells.put("doorway feet behind a step", WaterTestKit.lava(h, 3, 2, 11));
            expected.put("doorway feet behind a step", WaterRules.Verdict.WALL);
            // A doorway with stone beside its head cell.
            smallDoorway(h, 6, 11);
            h.m_177107_(7, 3, 11, Blocks.f_50652_);            // stone beside the head cell
            cells.put("doorway head beside stone", WaterTestKit.lava(h, 6, 3, 11));
            expected.put("doorway head beside stone", WaterRules.Verdict.WALL);
            // A two-high tunnel along x.
            for (int x = 9; x <= 13; x++) {
                for (int y = 2; y <= 3; y++) {
                    h.m_177107_(x, y, 12, Blocks.f_50069_);
                    h.m_177107_(x, y, 14, Blocks.f_50069_);
                }
                h.m_177107_(x, 4, 13, Blocks.f_50069_);        // the tunnel's roof
            }
            // The plug closes the tunnel's mouth, but the cell behind it is still the tunnel's
            // feet and must stay WALL.
            h.m_177107_(9, 2, 13, Blocks.f_50652_);            // a plug in front of the tunnel's feet
            cells.put("tunnel feet behind a plug", WaterTestKit.lava(h, 10, 2, 13));
            expected.put("tunnel feet behind a plug", WaterRules.Verdict.WALL);
            WaterTestKit.lava(h, 12, 2, 13);                   // lava in the tunnel's feet
            h.m_177107_(13, 3, 13, Blocks.f_50652_);           // cobblestone beside its head
            cells.put("lava-filled tunnel's head", WaterTestKit.lava(h, 12, 3, 13));
            expected.put("lava-filled tunnel's head", WaterRules.Verdict.WALL);
            // Lava in front of a doorway's feet.
            smallDoorway(h, 9, 9);
            cells.put("in front of a doorway", WaterTestKit.lava(h, 8, 2, 9));
            expected.put("in front of a doorway", WaterRules.Verdict.WALL);
            // A lava curtain falling through a doorway.
            smallDoorway(h, 13, 9);
            WaterTestKit.lava(h, 13, 4, 9);                    // the source over it
            WaterTestKit.flowing(h, 13, 3, 9, 8, true);
            // The curtain's flowing feet cell stays WALL even with cobblestone beside it; only its
            // source may be quenched.
            h.m_177107_(12, 2, 9, Blocks.f_50652_);            // cobblestone beside the curtain's feet
            cells.put("curtain's feet", WaterTestKit.flowing(h, 13, 2, 9, 8, true));
            expected.put("curtain's feet", WaterRules.Verdict.WALL);

            // The same buffer collects both the classification and the conversion mismatches, so a
            // classification failure also shows in the second message if the first assert is
            // skipped.
            StringBuilder wrong = new StringBuilder();
            for (Map.Entry<String, BlockPos> e : cells.entrySet()) {
                WaterRules.Verdict v = WaterRules.classify(level, e.getValue());
                if (v != expected.get(e.getKey())) {
                    wrong.append(' ').append(e.getKey()).append(": ")
                            .append(v).append(" not ").append(expected.get(e.getKey())).append(';');
                }
            }
            h.m_246336_(wrong.isEmpty(), "Rule Q:" + wrong);

            // WALL cells must stay lava; all others are quenched.
            for (Map.Entry<String, BlockPos> e : cells.entrySet()) {
                // The conversion loop reads the expected verdict rather than the one classify
                // returned, so a wrong classification cannot make a WALL cell pass here.
                boolean wall = expected.get(e.getKey()) == WaterRules.Verdict.WALL;
                WaterRules.Result r = convert(h, actor, e.getValue());
                // WALL cells pass only if the conversion reports WALL and the block is still lava
                // afterwards; every other verdict must end in DONE, whatever block it leaves.
                if (wall ? r != WaterRules.Result.WALL || !WaterTestKit.isLava(h, e.getValue())
                        : r != WaterRules.Result.DONE) {
                    wrong.append(' ').append(e.getKey()).append(": ")
                            .append(r).append(", now ").append(block(h, e.getValue())).append(';');
                }
            }
            h.m_246336_(wrong.isEmpty(), "Conversions:" + wrong);
            WaterTestKit.noWater(h);
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    /** A two-high doorway at x, walled on both z sides, with stone above it. */
    private static void smallDoorway(GameTestHelper h, int x, int z) {
        // Walls run from y 2 to 5 on both sides and the roof covers y 4 and 5, leaving the two
        // open cells at y 2 and 3.
        for (int y = 2; y <= 5; y++) {
            h.m_177107_(x, y, z - 1, Blocks.f_50069_);
            h.m_177107_(x, y, z + 1, Blocks.f_50069_);
        }
        h.m_177107_(x, 4, z, Blocks.f_50069_); // roof over the doorway head
        h.m_177107_(x, 5, z, Blocks.f_50069_);
    }

    /** The same doorway, walled on both x sides. */
    private static void smallDoorwayAlongZ(GameTestHelper h, int x, int z) {
        for (int y = 2; y <= 5; y++) {
            h.m_177107_(x - 1, y, z, Blocks.f_50069_);
            h.m_177107_(x + 1, y, z, Blocks.f_50069_);
        }
        h.m_177107_(x, 4, z, Blocks.f_50069_);
        h.m_177107_(x, 5, z, Blocks.f_50069_);
    }

    /**
     * A lava curtain in a doorway is traced to its lintel source, and quenching that
     * source clears the doorway.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_curtain_rule", m_177042_ = 600)
    public static void curtainIsQuenchedBySource(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterTestKit.doorway(h, 8, 8);
            BlockPos lintel = WaterTestKit.lava(h, 8, 4, 8);
            BlockPos head = WaterTestKit.flowing(h, 8, 3, 8, 8, true);
            BlockPos feet = WaterTestKit.flowing(h, 8, 2, 8, 8, true);

            Zombie actor = WaterTestKit.actor(h, 3, 8);
            BlockPos traced = WaterRules.traceSource(level, feet);
            h.m_246336_(lintel.equals(traced), "The curtain was traced to "
                    + (traced == null ? "nothing" : rel(h, traced)) + ", not its lintel");
            // The scan offers the lintel as a ceiling target, never the curtain cells.
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 8));
            // The path runs from x 3 to x 13 along z 8 through the doorway at x 8; the predicate
            // excludes no cells.
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(at), at, Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 8))),
                    p -> false, true);
            h.m_246336_(targets.stream().anyMatch(t -> t.pos().equals(lintel) && t.kind() == LavaScan.Kind.CEILING)
                            && targets.stream().noneMatch(t -> t.pos().equals(head) || t.pos().equals(feet)),
                    "The scan found " + describe(h, targets));
            WaterRules.Result r = convert(h, actor, lintel);
            h.m_246336_(r == WaterRules.Result.DONE && level.m_8055_(lintel).m_60713_(Blocks.f_50080_),
                    "The lintel source became " + block(h, lintel) + " (" + r + ")");

            // Once the flow has drained, both doorway cells are empty and passable.
            h.m_177306_(300L, () -> {
                for (BlockPos cell : List.of(head, feet)) {
                    BlockState state = level.m_8055_(cell);
                    h.m_246336_(state.m_60819_().m_76178_()
                                    && state.m_60812_(level, cell).m_83281_(),
                            "The doorway cell " + rel(h, cell) + " still holds " + block(h, cell));
                }
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /**
     * Lava set into a ceiling is classed CEILING and quenched, leaving air below it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_ceiling_rule", m_177042_ = 300)
    public static void ceilingLavaIsQuenched(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A 5x5 roof, two layers thick.
            for (int x = 5; x <= 9; x++) {
                for (int z = 6; z <= 10; z++) {
                    h.m_177107_(x, 4, z, Blocks.f_50069_);
                    h.m_177107_(x, 5, z, Blocks.f_50069_);
                }
            }
            BlockPos source = WaterTestKit.lava(h, 7, 4, 8);
            Zombie actor = WaterTestKit.actor(h, 2, 8);
            h.m_246336_(WaterRules.classify(level, source) == WaterRules.Verdict.CEILING,
                    "The ceiling source is " + WaterRules.classify(level, source));
            WaterRules.Result r = convert(h, actor, source);
            h.m_246336_(r == WaterRules.Result.DONE && level.m_8055_(source).m_60713_(Blocks.f_50080_),
                    "The ceiling source became " + block(h, source) + " (" + r + ")");
            // After 40 ticks any lava that flowed out below the hardened source must be gone,
            // leaving both cells under the roof as air.
            h.m_177306_(40L, () -> {
                for (int y = 2; y <= 3; y++) {
                    BlockPos below = h.m_177449_(new BlockPos(7, y, 8));
                    BlockState state = level.m_8055_(below);
                    h.m_246336_(state.m_60795_(), "Under the quenched ceiling " + rel(h, below)
                            + " holds " + block(h, below));
                }
                WaterTestKit.noWater(h);
                h.m_177412_();
            });
        });
    }

    /**
     * The scan offers lava down to two blocks below the feet and ceilings up to four
     * above; deeper or higher lava, and lava under other lava, is left alone.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_depth", m_177042_ = 200)
    public static void tooDeepIsLeftAlone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Two layers of stone under the walking level.
            for (int x = 1; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    h.m_177107_(x, 2, z, Blocks.f_50069_);
                    h.m_177107_(x, 3, z, Blocks.f_50069_);
                }
            }
            BlockPos f1 = WaterTestKit.lava(h, 3, 3, 8);      // f-1
            // The air above f-2 leaves a one-block hole, so f-2 sits two below the feet at y 4
            // with an open path down to it.
            h.m_177107_(4, 3, 8, Blocks.f_50016_);            // an open hole above f-2
            BlockPos f2 = WaterTestKit.lava(h, 4, 2, 8);      // f-2: still reachable
            // Both stone layers are cleared here so f-3 at y 1 is reachable by the shaft yet still
            // three below the feet; it must be rejected for depth alone, not for being walled in.
            h.m_177107_(5, 3, 8, Blocks.f_50016_);            // a shaft down to f-3
            h.m_177107_(5, 2, 8, Blocks.f_50016_);
            BlockPos f3 = WaterTestKit.lava(h, 5, 1, 8);      // f-3: out of reach
            // The top lava sits directly on the lower one; only the top may be offered, because
            // lava under other lava is left alone.
            BlockPos deepTop = WaterTestKit.lava(h, 6, 3, 8); // lava two deep: only the top is reachable
            BlockPos deepLow = WaterTestKit.lava(h, 6, 2, 8);
            // Stone over each ceiling cell makes it a ceiling; f+4 at y 8 is four above the feet
            // at y 4 and f+5 at y 9 is five, one past the limit.
            h.m_177107_(7, 9, 8, Blocks.f_50069_);            // stone over f+4
            BlockPos ceiling4 = WaterTestKit.lava(h, 7, 8, 8); // lava at f+4
            // The f+5 cell is at z 10, off the walking line at z 8, so its stone cap cannot also
            // roof the f+4 cell.
            h.m_177107_(7, 10, 10, Blocks.f_50069_);          // stone over f+5
            BlockPos ceiling5 = WaterTestKit.lava(h, 7, 9, 10);

            BlockPos feet = h.m_177449_(new BlockPos(1, 4, 8));
            Vec3 destination = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 4, 8)));
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(feet), feet, destination, p -> false, true);
            Set<BlockPos> found = targets.stream().map(LavaScan.Target::pos).collect(Collectors.toSet());
            h.m_246336_(found.contains(f1) && found.contains(f2)
                            && found.contains(deepTop) && found.contains(ceiling4),
                    "The scan missed a reachable cell: " + describe(h, targets));
            h.m_246336_(!found.contains(f3) && !found.contains(deepLow)
                            && !found.contains(ceiling5),
                    "The scan took a cell out of reach: " + describe(h, targets));
            h.m_246336_(targets.stream().anyMatch(t ->
                            t.pos().equals(ceiling4) && t.kind() == LavaScan.Kind.CEILING),
                    "The f+4 source is no ceiling target");
            // The actor stands above the stone floor, away from every target, so each conversion
            // is judged only by the cell itself.
            Zombie actor = WaterTestKit.actor(h, 13, 4, 13);
            for (LavaScan.Target t : targets) {
                WaterRules.Result r = convert(h, actor, t.pos());
                h.m_246336_(r == WaterRules.Result.DONE,
                        "Target " + rel(h, t.pos()) + ": " + r);
            }
            h.m_246336_(WaterTestKit.isLava(h, f3) && WaterTestKit.isLava(h, deepLow)
                            && WaterTestKit.isLava(h, ceiling5),
                    "Lava out of reach was quenched: f-3 " + block(h, f3)
                            + ", the lower layer " + block(h, deepLow)
                            + ", f+5 " + block(h, ceiling5));
            WaterTestKit.noWater(h);
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    private static String describe(GameTestHelper h, List<LavaScan.Target> targets) {
        return targets.stream().map(t -> rel(h, t.pos()) + " " + t.kind())
                .collect(Collectors.joining("; ", "[", "]"));
    }

    // ----- griefing, claims, nest and the master switch ------------------------

    /**
     * Quenching is refused without {@code mobGriefing}, for a name-tagged zombie,
     * under a claim that denies the break or the placing, with the carrier switched
     * off, and in a nest's protected cell.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_gates", m_177042_ = 200)
    public static void quenchRespectsGriefingAndClaims(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Zombie actor = WaterTestKit.actor(h, 2, 2);
            BlockPos lava = WaterTestKit.lava(h, 2, 1, 8);

            // The rule is switched back on right after the call so a refusal cannot leak into the
            // later checks or other tests.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            WaterRules.Result r = convert(h, actor, lava);
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            h.m_246336_(r == WaterRules.Result.REFUSED_GRIEF && WaterTestKit.isLava(h, lava),
                    "mobGriefing off: " + r + ", " + block(h, lava));

            // A name-tagged zombie is refused too.
            actor.m_6593_(Component.m_237113_("Pet"));
            r = convert(h, actor, lava);
            actor.m_6593_(null);
            h.m_246336_(r == WaterRules.Result.REFUSED_GRIEF && WaterTestKit.isLava(h, lava),
                    "A name-tagged zombie: " + r + ", " + block(h, lava));

            // Each claim is cleared right after its call, so the next check starts with no claim
            // in force.
            WaterTestKit.Claims.denyDestroy(lava);
            r = convert(h, actor, lava);
            WaterTestKit.Claims.clear();
            h.m_246336_(r == WaterRules.Result.REFUSED_EVENT && WaterTestKit.isLava(h, lava),
                    "A claim refusing the break: " + r + ", " + block(h, lava));

            // A refused placing must leave the lava source in place.
            WaterTestKit.Claims.denyPlace(lava);
            r = convert(h, actor, lava);
            WaterTestKit.Claims.clear();
            BlockState back = level.m_8055_(lava);
            h.m_246336_(r == WaterRules.Result.REFUSED_EVENT
                            && WaterRules.isLava(back) && back.m_60819_().m_76170_(),
                    "A claim refusing the placing: " + r + ", " + block(h, lava));

            // The switch is restored before the next assert so the final DONE check runs with the
            // carrier enabled.
            SZConfig.testWaterCarrier = false;
            r = convert(h, actor, lava);
            SZConfig.testWaterCarrier = true;
            h.m_246336_(r == WaterRules.Result.DISABLED && WaterTestKit.isLava(h, lava),
                    "waterCarrier.enabled = false: " + r);

            // Run last among the gates: it proves the lava was still convertible, so the refusals
            // above were caused by the gates and not by the cell.
            h.m_246336_(convert(h, actor, lava) == WaterRules.Result.DONE
                            && level.m_8055_(lava).m_60713_(Blocks.f_50080_),
                    "With nothing in the way it was not quenched");

            // Lava in a nest's protected cell.
            Nest n = NestTestKit.foundMini(h, 2);
            NestManager.layout(n);
            // The protected cell is turned into lava with two air blocks above it, so the only
            // thing that can refuse the conversion is nest protection.
            BlockPos chest = h.m_177449_(new BlockPos(13, 2, 10)); // the MINI stash
            h.m_246336_(NestManager.isProtected(level, chest), "The MINI's stash chest is not protected");
            level.m_7731_(chest, Blocks.f_49991_.m_49966_(), 3);
            level.m_7731_(chest.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(chest.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            r = convert(h, actor, chest);
            h.m_246336_(r == WaterRules.Result.REFUSED_EVENT && WaterTestKit.isLava(h, chest),
                    "Lava in a nest's protected cell: " + r + ", " + block(h, chest));
            WaterTestKit.noWater(h);
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    // ----- players who are not logged in ---------------------------------------

    /**
     * Lava at the house of a logged-out player is spared; lava at a present or
     * creative player's house, or in the wild, is quenched, and so is the
     * neighbour's once they rejoin.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_zone", m_177042_ = 200)
    public static void quenchSparesAbsentPlayers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            h.m_177100_();
            // An extent of 1 keeps each house zone small, so the wild lava at (12,1,13) lies
            // outside every owner's plot.
            SZConfig.testRaidHouseExtent = 1;
            RaidTestKit.owner(h, 2, 2);                                // online
            ServerPlayer b = RaidTestKit.owner(h, 11, 2);              // neighbour's plot
            ServerPlayer c = RaidTestKit.owner(h, 2, 13);              // creative plot
            c.m_143403_(GameType.CREATIVE);
            // The neighbour logs out only after all owners are placed, so their house stays
            // registered while they are absent.
            RaidTestKit.logout(h, b);                                  // logged out

            Zombie actor = WaterTestKit.actor(h, 7, 8);
            BlockPos atP = WaterTestKit.lava(h, 3, 1, 4);
            BlockPos atB = WaterTestKit.lava(h, 11, 1, 4);
            BlockPos wild = WaterTestKit.lava(h, 12, 1, 13);
            BlockPos atC = WaterTestKit.lava(h, 3, 1, 12);     // at the creative player's house

            WaterRules.Result r = convert(h, actor, atP);
            h.m_246336_(r == WaterRules.Result.DONE, "Lava at the present player's house: " + r);
            r = convert(h, actor, atB);
            h.m_246336_(r == WaterRules.Result.REFUSED_ZONE && WaterTestKit.isLava(h, atB),
                    "Lava at the logged-out neighbour's house: " + r);
            r = convert(h, actor, wild);
            h.m_246336_(r == WaterRules.Result.DONE, "Wild lava: " + r);
            // A creative player's own house is not spared.
            r = convert(h, actor, atC);
            h.m_246336_(r == WaterRules.Result.DONE, "Lava at a creative player's own house: " + r);

            // Once the neighbour rejoins, their house is no longer spared.
            RaidTestKit.rejoin(h, b.m_36316_(), 11, 2);
            r = convert(h, actor, atB);
            h.m_246336_(r == WaterRules.Result.DONE,
                    "Lava at the neighbour's house, the neighbour back home: " + r);
            WaterTestKit.noWater(h);
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

}
