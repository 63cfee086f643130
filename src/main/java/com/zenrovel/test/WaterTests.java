/*
 * Game tests for the water carrier zombie and the rules by which it quenches lava, all run in a
 * shared arena structure. World tests call setup, which fixes the SZConfig carrier switches.
 * Inside whenLoaded they build lava, stone, doorways and mobs through WaterTestKit, RaidTestKit
 * and NestTestKit, then either check the world at once or poll it every tick until a condition
 * holds or a deadline fails the test. Polling lambdas keep their progress in one-element arrays,
 * because Java lambdas can capture only effectively final locals. Logic-only tests (wave and raid
 * composition, raid lessons, nest nights, config migration) call the planners, SimEnv and SZConfig
 * directly, and many tests write static SZConfig or BloodMoon test fields or game rules that later
 * steps rely on.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.DigPlanner;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.ThrownBucket;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.entity.goal.RefillGoal;
import com.zenrovel.entity.goal.ThrowBucketGoal;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.world.LavaScan;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * Game tests for the lava-quenching water carrier.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    private static final String ARENA = "arena";
    private static final String CARRIER = "zenrovel:water_carrier#-";

    /**
     * Common start of every test in this file. It runs the shared ZenroVelTests setup, then forces
     * the carrier switches these tests assume: carrier on, land not lived in, 4 carriers per wave,
     * at most 8 per player, and carriers not tied to bases. Tests that need other values set their
     * own overrides after this call, so this call must come first.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.testWaterCarrier = true;
        SZConfig.testLivedIn = false;
        SZConfig.testWaterPerWave = 4;
        SZConfig.testWaterMaxPerPlayer = 8;
        SZConfig.testCarriersPerBase = false;
    }

    /**
     * World-touching bodies run through the shared helper. Tests that only call planners or
     * simulations, such as wave composition, raid composition, nest nights and config migration,
     * do not use it.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /**
     * Runs one quench attempt in the test level, with the given zombie as the acting mob, and
     * returns WaterRules' verdict. Callers pair every non-DONE result with a check that the lava
     * is still there, so a refusal that still changed the world is caught.
     */
    private static WaterRules.Result convert(GameTestHelper h, Zombie actor, BlockPos pos) {
        return WaterRules.convert(h.m_177100_(), actor, pos);
    }

    /**
     * Position relative to the structure's origin, which is the helper's absolute position for
     * relative (0,0,0). It is printed in failure messages so they read in the same coordinates the
     * tests build with.
     */
    private static String rel(GameTestHelper h, BlockPos pos) {
        return pos.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_();
    }

    /**
     * Name of the block at pos for failure messages. This is the block's description key with the
     * vanilla "block.minecraft." prefix removed, so vanilla blocks read as short names and modded
     * blocks keep their full key.
     */
    private static String block(GameTestHelper h, BlockPos pos) {
        return h.m_177100_().m_8055_(pos).m_60734_().m_7705_().replace("block.minecraft.", "");
    }

    // ----- what is quenched ----------------------------------------------------

    /** A lava *source* hardens to obsidian, flowing lava to cobblestone — never lava again. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_water_result", m_177042_ = 200)
    public static void quenchResultIsVanilla(GameTestHelper h) {
        // Sets up four cells: a source at y 1, a second source at (10,2,8), and a flowing cell at
        // (11,2,8) beside it. One converter handles all of them, so the result depends only on
        // whether the cell is a source or flowing lava.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The actor stands in the corner at (2,2), well away from the lava; it only supplies
            // the mob the quench is done by.
            Zombie actor = WaterTestKit.actor(h, 2, 2);
            BlockPos source = WaterTestKit.lava(h, 5, 1, 8);
            WaterTestKit.lava(h, 10, 2, 8);
            BlockPos flowing = WaterTestKit.flowing(h, 11, 2, 8, 6, false);

            // The source has to report DONE and read as obsidian afterwards; both are checked, so
            // a DONE that left the wrong block still fails.
            WaterRules.Result first = convert(h, actor, source);
            h.m_246336_(first == WaterRules.Result.DONE && level.m_8055_(source).m_60713_(Blocks.f_50080_),
                    "A lava source became " + block(h, source) + " (" + first + "), not obsidian");
            // Flowing lava has to report DONE and turn to cobblestone, not obsidian.
            WaterRules.Result second = convert(h, actor, flowing);
            h.m_246336_(second == WaterRules.Result.DONE && level.m_8055_(flowing).m_60713_(Blocks.f_50652_),
                    "Flowing lava became " + block(h, flowing) + " (" + second + "), not cobblestone");
            // A second conversion of the same cell, now obsidian, has to report NOT_LAVA. This
            // shows that a quenched cell is never taken for lava again.
            h.m_246336_(convert(h, actor, source) == WaterRules.Result.NOT_LAVA,
                    "Obsidian was quenched again");
            // The kit's end-of-test steps run before the test reports success, as in the other
            // world tests here.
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
        // Each rule-Q shape gets a named cell and an expected verdict. All cells are classified
        // first, then all are converted, and the mismatches of each pass are gathered into one
        // message.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The actor stands at (13,13), away from every test cell, so each classification
            // depends only on the blocks round the cell.
            Zombie actor = WaterTestKit.actor(h, 13, 13);
            // Insertion-ordered maps keep the cells and their expected verdicts in build order, so
            // failure messages list the cells in the order the shapes are written below.
            Map<String, BlockPos> cells = new LinkedHashMap<>();
            Map<String, WaterRules.Verdict> expected = new LinkedHashMap<>();
            // Everything a carrier may fill.
            cells.put("moat", WaterTestKit.lava(h, 2, 1, 2));
            expected.put("moat", WaterRules.Verdict.FLOOR);
            cells.put("yard", WaterTestKit.lava(h, 5, 2, 2));
            expected.put("yard", WaterRules.Verdict.FLOOR);
            // Doorways with lava at the feet or at the head.
            smallDoorway(h, 8, 2);                             // (8,3,2) free, feet at (8,2,2)
            // smallDoorway(8,2) puts stone columns at z 1 and z 3 and a roof at y 4 to 5. Lava in
            // its foot cell at y 2 would close the only opening if it were filled, so WALL is
            // expected.
            cells.put("doorway feet", WaterTestKit.lava(h, 8, 2, 2));
            expected.put("doorway feet", WaterRules.Verdict.WALL);
            smallDoorway(h, 11, 2);
            // The second doorway has lava in its head cell at y 3, directly under the roof, and it
            // must be WALL too.
            cells.put("doorway head", WaterTestKit.lava(h, 11, 3, 2));
            expected.put("doorway head", WaterRules.Verdict.WALL);
            // A doorway's lintel and a plain ceiling.
            smallDoorway(h, 2, 6);
            // The lava at (2,4,6) replaces the stone that smallDoorway put over the opening, with
            // stone still at y 5 above it and at the sides, so the former lintel is CEILING.
            cells.put("lintel", WaterTestKit.lava(h, 2, 4, 6));
            expected.put("lintel", WaterRules.Verdict.CEILING);
            // A single stone block at y 5, with nothing at the sides, is enough to make the lava
            // at y 4 below it a ceiling.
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
            // The cobblestone at (2,2,11) stands in front of the doorway's feet along x. Even with
            // that step the foot cell must stay WALL.
            h.m_177107_(2, 2, 11, Blocks.f_50652_);            // a step beside the feet
            cells.put("doorway feet behind a step", WaterTestKit.lava(h, 3, 2, 11));
            expected.put("doorway feet behind a step", WaterRules.Verdict.WALL);
            // A doorway with stone beside its head cell.
            smallDoorway(h, 6, 11);
            // Cobblestone at x 7 beside the head cell leaves the head with a side wall, but it
            // must still count as WALL, not as a pocket.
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
            h.m_177107_(9, 2, 13, Blocks.f_50652_);            // a plug in front of the tunnel's feet
            // The tunnel's foot cell at x 10 sits right behind the plug at x 9. It is still part
            // of the passage, so WALL is expected.
            cells.put("tunnel feet behind a plug", WaterTestKit.lava(h, 10, 2, 13));
            expected.put("tunnel feet behind a plug", WaterRules.Verdict.WALL);
            // This second foot lava at x 12 is not checked itself; it sits under the head cell
            // checked next, which also has cobblestone beyond it at x 13.
            WaterTestKit.lava(h, 12, 2, 13);                   // lava in the tunnel's feet
            h.m_177107_(13, 3, 13, Blocks.f_50652_);           // cobblestone beside its head
            cells.put("lava-filled tunnel's head", WaterTestKit.lava(h, 12, 3, 13));
            expected.put("lava-filled tunnel's head", WaterRules.Verdict.WALL);
            // Lava in front of a doorway's feet.
            smallDoorway(h, 9, 9);
            // smallDoorway(9,9) spans x 9, so the lava at x 8 lies in front of the opening on the
            // approach side and must stay WALL.
            cells.put("in front of a doorway", WaterTestKit.lava(h, 8, 2, 9));
            expected.put("in front of a doorway", WaterRules.Verdict.WALL);
            // A lava curtain falling through a doorway.
            smallDoorway(h, 13, 9);
            // A source replaces the lintel stone at (13,4,9), and flowing cells at y 3 and y 2
            // hang below it through the opening. The foot cell of that curtain, with cobblestone
            // beside it at x 12, must be WALL.
            WaterTestKit.lava(h, 13, 4, 9);                    // the source over it
            WaterTestKit.flowing(h, 13, 3, 9, 8, true);
            h.m_177107_(12, 2, 9, Blocks.f_50652_);            // cobblestone beside the curtain's feet
            cells.put("curtain's feet", WaterTestKit.flowing(h, 13, 2, 9, 8, true));
            expected.put("curtain's feet", WaterRules.Verdict.WALL);

            // Mismatches are collected rather than asserted one by one, so a single failure names
            // every cell whose verdict is wrong.
            StringBuilder wrong = new StringBuilder();
            for (Map.Entry<String, BlockPos> e : cells.entrySet()) {
                // This whole pass runs before any conversion. Converting a cell changes its
                // neighbours' surroundings, so classifying afterwards would judge later cells
                // against obsidian instead of the shapes built above.
                WaterRules.Verdict v = WaterRules.classify(level, e.getValue());
                if (v != expected.get(e.getKey())) {
                    wrong.append(' ').append(e.getKey()).append(": ")
                            .append(v).append(" not ").append(expected.get(e.getKey())).append(';');
                }
            }
            // The same builder carries into the conversion pass, which is only reached when it is
            // still empty after this check.
            h.m_246336_(wrong.isEmpty(), "Rule Q:" + wrong);

            // WALL cells must stay lava; all others are quenched.
            for (Map.Entry<String, BlockPos> e : cells.entrySet()) {
                boolean wall = expected.get(e.getKey()) == WaterRules.Verdict.WALL;
                WaterRules.Result r = convert(h, actor, e.getValue());
                // A WALL cell fails unless the result is WALL and the cell is still lava. Any
                // other cell fails unless the result is DONE.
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
        // Columns of stone at z-1 and z+1 from y 2 to 5 frame the opening, which is passed along
        // x. The stone at y 4 and 5 over (x, z) leaves an opening two cells high at y 2 and 3,
        // e.g. smallDoorway(8,2) opens (8,2,2) and (8,3,2).
        for (int y = 2; y <= 5; y++) {
            h.m_177107_(x, y, z - 1, Blocks.f_50069_);
            h.m_177107_(x, y, z + 1, Blocks.f_50069_);
        }
        h.m_177107_(x, 4, z, Blocks.f_50069_); // roof over the doorway head
        h.m_177107_(x, 5, z, Blocks.f_50069_);
    }

    /** The same doorway, walled on both x sides. */
    private static void smallDoorwayAlongZ(GameTestHelper h, int x, int z) {
        // The columns stand at x-1 and x+1 instead, so this opening is passed along z.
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
        // The flowing cells are built top-down, so the head and feet both lie under the lintel
        // source. Tracing, scanning and converting all use this one layout, and a 300-tick wait
        // afterwards lets the curtain drain.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterTestKit.doorway(h, 8, 8);
            BlockPos lintel = WaterTestKit.lava(h, 8, 4, 8);
            BlockPos head = WaterTestKit.flowing(h, 8, 3, 8, 8, true);
            BlockPos feet = WaterTestKit.flowing(h, 8, 2, 8, 8, true);

            Zombie actor = WaterTestKit.actor(h, 3, 8);
            // traceSource starts from the foot cell and must end at the lintel source. A null
            // result is printed as "nothing".
            BlockPos traced = WaterRules.traceSource(level, feet);
            h.m_246336_(lintel.equals(traced), "The curtain was traced to "
                    + (traced == null ? "nothing" : rel(h, traced)) + ", not its lintel");
            // The scan offers the lintel as a ceiling target, never the curtain cells.
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 8));
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(at), at, Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 8))),
                    p -> false, true);
            // The lintel must be offered as a CEILING target, and neither curtain cell may be
            // offered in any kind.
            h.m_246336_(targets.stream().anyMatch(t -> t.pos().equals(lintel) && t.kind() == LavaScan.Kind.CEILING)
                            && targets.stream().noneMatch(t -> t.pos().equals(head) || t.pos().equals(feet)),
                    "The scan found " + describe(h, targets));
            // Quenching the lintel has to report DONE and leave obsidian before the drain wait
            // starts.
            WaterRules.Result r = convert(h, actor, lintel);
            h.m_246336_(r == WaterRules.Result.DONE && level.m_8055_(lintel).m_60713_(Blocks.f_50080_),
                    "The lintel source became " + block(h, lintel) + " (" + r + ")");

            // Once the flow has drained, both doorway cells are empty and passable.
            h.m_177306_(300L, () -> {
                // Each doorway cell must have no fluid left and an empty collision shape, so it is
                // both drained and open to walk through.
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
        // A roof two layers thick with lava set into its lower layer is classified, quenched, and
        // then checked for anything dripping below it.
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
            // The classification is checked before the conversion, while the cell is still lava.
            h.m_246336_(WaterRules.classify(level, source) == WaterRules.Verdict.CEILING,
                    "The ceiling source is " + WaterRules.classify(level, source));
            WaterRules.Result r = convert(h, actor, source);
            h.m_246336_(r == WaterRules.Result.DONE && level.m_8055_(source).m_60713_(Blocks.f_50080_),
                    "The ceiling source became " + block(h, source) + " (" + r + ")");
            // After 40 ticks both cells under it, y 2 and 3, must be air. A source turned to
            // obsidian leaves nothing that could flow down.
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
        // The depth limits are checked against one scan along z 8 from feet at (1,4,8). Every cell
        // the scan returns must convert, and every cell it skips must still be lava at the end.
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
            // Clearing (4,3,8) opens a hole so the lava at f-2 below it is exposed rather than
            // buried.
            h.m_177107_(4, 3, 8, Blocks.f_50016_);            // an open hole above f-2
            BlockPos f2 = WaterTestKit.lava(h, 4, 2, 8);      // f-2: still reachable
            // Clearing two cells opens a shaft down to y 1, so f-3 is open from above, yet it is
            // still one level too deep.
            h.m_177107_(5, 3, 8, Blocks.f_50016_);            // a shaft down to f-3
            h.m_177107_(5, 2, 8, Blocks.f_50016_);
            BlockPos f3 = WaterTestKit.lava(h, 5, 1, 8);      // f-3: out of reach
            // Two lava cells stacked at x 6: the upper one at f-1 is in reach, and the one under
            // it must be left alone because lava lies on top of it.
            BlockPos deepTop = WaterTestKit.lava(h, 6, 3, 8); // lava two deep: only the top is reachable
            BlockPos deepLow = WaterTestKit.lava(h, 6, 2, 8);
            // Stone at y 9 caps lava at y 8, four above the feet. At z 10 the same shape is one
            // higher, with stone at y 10 and lava at y 9, five above the feet.
            h.m_177107_(7, 9, 8, Blocks.f_50069_);            // stone over f+4
            BlockPos ceiling4 = WaterTestKit.lava(h, 7, 8, 8); // lava at f+4
            h.m_177107_(7, 10, 10, Blocks.f_50069_);          // stone over f+5
            BlockPos ceiling5 = WaterTestKit.lava(h, 7, 9, 10);

            // The destination lies at x 14 on the same z, so the scan's line passes every test
            // column between x 1 and 14.
            BlockPos feet = h.m_177449_(new BlockPos(1, 4, 8));
            Vec3 destination = Vec3.m_82539_(h.m_177449_(new BlockPos(14, 4, 8)));
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(feet), feet, destination, p -> false, true);
            // Only positions are compared here; the kind of the f+4 target is checked separately
            // below.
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
            // Every target the scan found must convert with DONE. The actor stands in the corner
            // at y 4, on top of the stone.
            Zombie actor = WaterTestKit.actor(h, 13, 4, 13);
            for (LavaScan.Target t : targets) {
                WaterRules.Result r = convert(h, actor, t.pos());
                h.m_246336_(r == WaterRules.Result.DONE,
                        "Target " + rel(h, t.pos()) + ": " + r);
            }
            // After the conversions the three out-of-reach cells must still be lava, so quenching
            // their neighbours did not reach them.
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

    /**
     * Formats targets as "[pos KIND; pos KIND]" in the scan's order, with positions relative to
     * the origin.
     */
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
        // Each gate is switched on for a single conversion of the same lava cell and switched off
        // again before the check. A final unrestricted conversion then proves the cell itself can
        // be quenched.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Zombie actor = WaterTestKit.actor(h, 2, 2);
            BlockPos lava = WaterTestKit.lava(h, 2, 1, 8);

            // The mobGriefing rule is turned off only around the one call and turned back on
            // before the check, so a failed check does not leave it off for the steps below.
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

            // A claim that denies the break must give REFUSED_EVENT with the lava untouched.
            // Claims are cleared before the check.
            WaterTestKit.Claims.denyDestroy(lava);
            r = convert(h, actor, lava);
            WaterTestKit.Claims.clear();
            h.m_246336_(r == WaterRules.Result.REFUSED_EVENT && WaterTestKit.isLava(h, lava),
                    "A claim refusing the break: " + r + ", " + block(h, lava));

            // A refused placing must leave the lava source in place.
            WaterTestKit.Claims.denyPlace(lava);
            // Here the state is read directly. It must be lava and its fluid a source, which rules
            // out a flowing remnant left where the source was.
            r = convert(h, actor, lava);
            WaterTestKit.Claims.clear();
            BlockState back = level.m_8055_(lava);
            h.m_246336_(r == WaterRules.Result.REFUSED_EVENT
                            && WaterRules.isLava(back) && back.m_60819_().m_76170_(),
                    "A claim refusing the placing: " + r + ", " + block(h, lava));

            // The master switch off gives DISABLED. It is switched back on straight after the
            // call.
            SZConfig.testWaterCarrier = false;
            r = convert(h, actor, lava);
            SZConfig.testWaterCarrier = true;
            h.m_246336_(r == WaterRules.Result.DISABLED && WaterTestKit.isLava(h, lava),
                    "waterCarrier.enabled = false: " + r);

            // With every gate open again, the same cell must quench to obsidian. This shows the
            // refusals above came from the gates and not from the cell.
            h.m_246336_(convert(h, actor, lava) == WaterRules.Result.DONE
                            && level.m_8055_(lava).m_60713_(Blocks.f_50080_),
                    "With nothing in the way it was not quenched");

            // Lava in a nest's protected cell.
            Nest n = NestTestKit.foundMini(h, 2);
            NestManager.layout(n);
            BlockPos chest = h.m_177449_(new BlockPos(13, 2, 10)); // the MINI stash
            h.m_246336_(NestManager.isProtected(level, chest), "The MINI's stash chest is not protected");
            // The chest is replaced by lava, with air in the two cells above, so the nest's
            // protection is the only thing in the way.
            level.m_7731_(chest, Blocks.f_49991_.m_49966_(), 3);
            level.m_7731_(chest.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(chest.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
            // Lava in the protected cell must give REFUSED_EVENT, the same result as a claim
            // refusal.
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
        // Three owners and one wild cell: an online owner at (2,2), a neighbour at (11,2) who logs
        // out, and a creative owner at (2,13). Each gets lava near their plot, plus one wild cell
        // at (12,1,13).
        setup(h);
        whenLoaded(h, () -> {
            h.m_177100_();
            // A house extent of 1 keeps each owner's house small, so the plots at the arena's
            // corners do not reach one another.
            SZConfig.testRaidHouseExtent = 1;
            RaidTestKit.owner(h, 2, 2);                                // online
            ServerPlayer b = RaidTestKit.owner(h, 11, 2);              // neighbour's plot
            ServerPlayer c = RaidTestKit.owner(h, 2, 13);              // creative plot
            // The creative owner is present; the check below expects their house to be quenched
            // like any present owner's.
            c.m_143403_(GameType.CREATIVE);
            // Only b is logged out, so only the lava at b's plot should be spared.
            RaidTestKit.logout(h, b);                                  // logged out

            Zombie actor = WaterTestKit.actor(h, 7, 8);
            // atP lies beside the online owner, atB beside the logged-out neighbour, wild far from
            // every plot, and atC beside the creative owner.
            BlockPos atP = WaterTestKit.lava(h, 3, 1, 4);
            BlockPos atB = WaterTestKit.lava(h, 11, 1, 4);
            BlockPos wild = WaterTestKit.lava(h, 12, 1, 13);
            BlockPos atC = WaterTestKit.lava(h, 3, 1, 12);     // at the creative player's house

            WaterRules.Result r = convert(h, actor, atP);
            h.m_246336_(r == WaterRules.Result.DONE, "Lava at the present player's house: " + r);
            r = convert(h, actor, atB);
            // The spared cell must report REFUSED_ZONE and still be lava.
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

    // ------------------------------------------------------------------
    // quenching: lava on our own side of the midline is quenched, lava in an absent neighbour's yard is not
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_midline", m_177042_ = 200)
    public static void quenchNeverTouchesAnAbsentYard(GameTestHelper helper) {
        // The pure zoneAllows overload takes explicit houses, present owners and a lived-in flag,
        // so these cases involve no world state. The level overload and a live conversion follow.
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            // DEFAULTS is passed to every pure call, so zone sizes come from the default raid
            // settings and not from the test overrides.
            var s = RaidSettings.DEFAULTS;
            var p = UUID.randomUUID();
            var b = UUID.randomUUID();
            // two yards, range 24: P at (0,0), B at (40,0); the midline is x = 20
            var houses = List.of(
                    new RaidPlanner.House(p, new BlockPos(0, 64, 0), 24),
                    new RaidPlanner.House(b, new BlockPos(40, 64, 0), 24));

            // B is away
            var moatOfB = new BlockPos(40, 64, 25);
            // (40,25) is 25 from B's centre and about 47 from P's, beyond both ranges of 24. With
            // only P present it must still be refused, and with B home as well it must be allowed.
            helper.m_277053_(WaterRules.zoneAllows(moatOfB, houses, Set.of(p), false, s),
                    "B's moat (40, 25) counted as P's or as wild while B is away");
            helper.m_246336_(WaterRules.zoneAllows(moatOfB, houses, Set.of(p, b), false, s),
                    "B's moat refused with B at home");

            // (10,0) is on P's side of the midline (x < 20)
            helper.m_246336_(WaterRules.zoneAllows(new BlockPos(10, 64, 0), houses, Set.of(p), false, s),
                    "(10, 0), P's side of the midline, refused");

            // two houses sharing one yard: with B away the shared yard stays protected
            var shared = List.of(
                    new RaidPlanner.House(p, new BlockPos(0, 64, 0), 24),
                    new RaidPlanner.House(b, new BlockPos(2, 64, 0), 24));
            // The houses are 2 apart, and (20,0) is within 24 of both. With one owner present the
            // shared yard must still be refused.
            helper.m_277053_(WaterRules.zoneAllows(new BlockPos(20, 64, 0), shared, Set.of(p), false, s),
                    "A shared house's yard taken with one of its owners away");
            // land that is lived in but has no yard at all is refused
            helper.m_277053_(WaterRules.zoneAllows(new BlockPos(500, 64, 500), List.of(), Set.of(), true, s),
                    "Lived-in land counted as wild");
            // far from any house and not lived in: wild
            helper.m_246336_(WaterRules.zoneAllows(new BlockPos(500, 64, 500), List.of(), Set.of(), false, s),
                    "Wild land refused");

            // the level overload follows livedIn, which the test hook testLivedIn forces
            var here = helper.m_177449_(new BlockPos(5, 1, 5));
            // The hook makes livedIn true for this position, and the level overload must then
            // refuse it.
            SZConfig.testLivedIn = true;
            helper.m_246336_(HomeRegistry.livedIn(level, here)
                            && !WaterRules.zoneAllows(level, here),
                    "testLivedIn = true: the land is not lived in");
            // With the hook cleared to null, a position 1,000,000 blocks east, in a chunk that is
            // not loaded, must count as lived in.
            SZConfig.testLivedIn = null;
            // a chunk that is not loaded counts as lived in
            helper.m_246336_(HomeRegistry.livedIn(level,
                            here.m_7918_(1_000_000, 0, 0)),
                    "A chunk that is not loaded does not count as lived in");
            // With the hook false and no house nearby, the land is not lived in and the level
            // overload must allow it.
            SZConfig.testLivedIn = false;
            helper.m_246336_(!HomeRegistry.livedIn(level, here)
                            && WaterRules.zoneAllows(level, here),
                    "No house and nobody lived there, yet not wild");

            // an owner's house and an absent neighbour's house, with the house extent forced to 3
            SZConfig.testRaidHouseExtent = 3;
            RaidTestKit.owner(helper, 3, 8);
            RaidTestKit.absent(helper, 12, 8);
            var actor = WaterTestKit.actor(helper, 8, 3);
            var mine = WaterTestKit.lava(helper, 6, 1, 8);          // on our own side of the midline
            var edge = WaterTestKit.lava(helper, 14, 1, 13);        // edges of the absent neighbour's yard
            var edge2 = WaterTestKit.lava(helper, 12, 1, 1);
            var r = convert(helper, actor, mine);
            helper.m_246336_(r == WaterRules.Result.DONE,
                    "Lava on P's side of the midline: " + r);
            for (var yard : List.of(edge, edge2)) {
                // Each yard edge must report REFUSED_ZONE and stay lava.
                r = convert(helper, actor, yard);
                helper.m_246336_(r == WaterRules.Result.REFUSED_ZONE && WaterTestKit.isLava(helper, yard),
                        "The absent neighbour's yard edge " + rel(helper, yard) + ": " + r);
            }
            WaterTestKit.noWater(helper);
            WaterTestKit.drain(helper);
            helper.m_177412_();
        });
    }

    /**
     * With the ultrawarm test switch on, a conversion must report ULTRAWARM and leave the lava.
     * Once the switch is off, the same cell must quench.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_nether", m_177042_ = 200)
    public static void ultraWarmQuenchesNothing(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var actor = WaterTestKit.actor(helper, 2, 2);
            var lava = WaterTestKit.lava(helper, 7, 1, 7);
            SZConfig.testWaterUltraWarm = true;
            var r = convert(helper, actor, lava);
            helper.m_246336_(r == WaterRules.Result.ULTRAWARM && WaterTestKit.isLava(helper, lava),
                    "In an ultrawarm level: " + r + ", " + block(helper, lava));
            SZConfig.testWaterUltraWarm = false;
            helper.m_246336_(convert(helper, actor, lava) == WaterRules.Result.DONE,
                    "Outside the Nether it was not quenched");
            WaterTestKit.drain(helper);
            helper.m_177412_();
        });
    }

    // ------------------------------------------------------------------
    // waves: a carrier goes first, on top of the waves as they were
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_compose_moon", m_177042_ = 100)
    public static void waveCompositionAddsCarriers(GameTestHelper helper) {
        // Pure composition: for each moon and wave, the same seed feeds three compose calls, so
        // their results differ only by the carrier count passed.
        setup(helper);
        for (int moon = 1; moon <= 6; moon++) {
            for (int i = 1; i <= 8; i++) {
                // Each moon and wave pair has its own seed, e.g. moon 3 wave 5 uses 305, and every
                // call gets a fresh RandomSource from it so all three start from the same random
                // sequence.
                long seed = moon * 100L + i;
                var old = BloodMoonWaves.compose(moon, i, RandomSource.m_216335_(seed));
                // with no carriers the waves are the same as before
                var none = BloodMoonWaves.compose(moon, i, RandomSource.m_216335_(seed), 0);
                var one = BloodMoonWaves.compose(moon, i, RandomSource.m_216335_(seed), 1);
                var at = "moon " + moon + " wave " + i;
                // Passing 0 carriers must give a list equal to the overload without a count.
                helper.m_246336_(old.equals(none), at + ": the old waves changed");
                // The baseline must hold no carrier at all.
                helper.m_246336_(old.stream().noneMatch(BloodMoonWaves.Spawn::carrier),
                        at + ": a carrier without lava");
                // With one carrier the list is exactly one longer, its first entry is the only
                // carrier, and the rest equals the baseline. The carrier is added in front and
                // nothing behind it changes.
                helper.m_246336_(one.size() == old.size() + 1 && one.get(0).carrier()
                                && one.stream().filter(BloodMoonWaves.Spawn::carrier).count() == 1
                                && one.subList(1, one.size()).equals(old),
                        at + ": one carrier is not first, alone, with the rest as before");
            }
        }
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // the lesson: a raid that burned enough of its party teaches LAVA
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_lesson", m_177042_ = 100)
    public static void raidLessonLava(GameTestHelper helper) {
        // Covers LAVA in three places: the lessons a raid teaches, how learn keeps or drops the
        // lesson after WON and BEATEN raids, and the new raid fields' save format.
        setup(helper);
        var s = RaidSettings.DEFAULTS;

        // half the losses to lava teaches LAVA, a quarter does not
        helper.m_246336_(Lesson.LAVA.in(RaidPlanner.lessonsOf(beaten(2, 2))),
                "Lava 2 of 4 taught no LAVA");
        helper.m_277053_(Lesson.LAVA.in(RaidPlanner.lessonsOf(beaten(1, 3))),
                "Lava 1 of 4 taught LAVA");
        // a single lava death teaches nothing either
        helper.m_277053_(Lesson.LAVA.in(RaidPlanner.lessonsOf(beaten(1, 0))),
                "Lava 1 of 1 taught LAVA");

        // through learn: a BEATEN raid with enough lava deaths teaches LAVA
        var memory = new NestMemory();
        // A fresh target memory starts with no lessons; learn with outcome BEATEN on a raid half
        // lost to lava must set LAVA on it. A fixed seed keeps any random step repeatable.
        var t = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        RaidPlanner.learn(memory, t, beaten(2, 2), RaidOutcome.BEATEN, 10L,
                RandomSource.m_216335_(1L), s);
        helper.m_246336_(Lesson.LAVA.in(t.lessons), "BEATEN in lava did not teach LAVA: " + t.lessons);

        // a WON raid keeps LAVA when it met lava (quenched some or lost one to it) and drops WALLS
        int both = Lesson.LAVA.bit | Lesson.WALLS.bit;
        // beaten(0, 0) with quenched 3: no lava deaths, but the carrier met and quenched lava.
        var quenched = beaten(0, 0);
        quenched.quenched = 3;
        t.lessons = both;
        RaidPlanner.learn(memory, t, quenched, RaidOutcome.WON, 12L, RandomSource.m_216335_(1L), s);
        // A raid won after quenching must keep LAVA and drop WALLS.
        helper.m_246336_(t.lessons == Lesson.LAVA.bit, "A raid won by its carrier: lessons "
                + t.lessons);

        t.lessons = both;
        // A won raid that lost one to lava keeps LAVA as well.
        RaidPlanner.learn(memory, t, beaten(1, 0), RaidOutcome.WON, 14L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == Lesson.LAVA.bit,
                "A won raid that burned one: lessons " + t.lessons);

        // a won raid that met no lava forgets LAVA
        t.lessons = both;
        // A won raid with no lava deaths and nothing quenched must drop LAVA too, ending with no
        // lessons.
        RaidPlanner.learn(memory, t, beaten(0, 0), RaidOutcome.WON, 16L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == 0, "A won raid that met no lava kept " + t.lessons);

        // a won raid does not invent a lesson that was not there
        t.lessons = Lesson.WALLS.bit;
        // Starting from WALLS alone, a won raid that quenched lava must not add LAVA.
        RaidPlanner.learn(memory, t, quenched, RaidOutcome.WON, 18L, RandomSource.m_216335_(1L), s);
        helper.m_246336_(t.lessons == 0, "A won raid learned LAVA it never had: " + t.lessons);

        // a raid with no lava writes no new keys, and loads back without lava deaths
        var old = RaidTestKit.filledRaid().save();
        helper.m_246336_(!old.m_128441_("Quenched") && !old.m_128469_("Deaths").m_128441_("Lava"),
                "A raid with no lava wrote the new keys: " + old);
        var loaded = Raid.load(old);
        helper.m_246336_(loaded.deaths.lava == 0 && loaded.quenched == 0
                        && loaded.deaths.total() == 3,
                "An old raid loaded lava " + loaded.deaths.lava + ", quenched " + loaded.quenched);

        // and the new fields do make it through a save
        var filled = RaidTestKit.filledRaid();
        // Adding 3 lava deaths to the same filled raid makes the total 6 (3 others plus 3 lava),
        // and the lava deaths and the quenched count of 5 must survive a save and load.
        filled.deaths.lava = 3;
        filled.quenched = 5;
        var back = Raid.load(filled.save());
        helper.m_246336_(back.deaths.lava == 3 && back.quenched == 5
                        && back.deaths.total() == 6,
                "Lava deaths " + back.deaths.lava + " and quenched " + back.quenched
                        + " after a save");
        helper.m_177412_();
    }

    /** A raid of 6 that lost {@code lava} to lava and {@code melee} in close combat, assault at {@code t=1000}. */
    private static Raid beaten(int lava, int melee) {
        // lost is kept equal to lava + melee so the death counters and the loss count agree, e.g.
        // beaten(2, 2) has lost 4 of 6. The assault and break fields describe a raid that actually
        // assaulted.
        var r = new Raid();
        r.size = 6;
        r.lost = lava + melee;
        r.deaths.lava = lava;
        r.deaths.melee = melee;
        r.assaultAt = 1000;
        r.firstOut = 900;
        r.broke = 1;
        return r;
    }

    // ------------------------------------------------------------------
    // the party: LAVA adds the carriers as QUENCHERs on top of the party
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_compose_raid", m_177042_ = 100)
    public static void raidComposesAQuencher(GameTestHelper helper) {
        // A mixed virtual pool goes through compose with and without LAVA and with quenchers
        // switched off. partySize is checked too, and the live RaidSettings must send quenchers
        // only with both switches on.
        setup(helper);
        var s = RaidSettings.DEFAULTS;
        // The pool holds 35 candidates: 2 + 4 + 2 + 1 + 1 + 12 + 10 breakers and fighters of
        // several kinds, plus 3 water carriers.
        var pool = new ArrayList<RaidPlanner.Candidate>();
        pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 2));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 4));
        pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:collector#-", 1));
        pool.addAll(RaidTestKit.virtual("zenrovel:bloater#-", 1));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 12));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 10));
        pool.addAll(RaidTestKit.virtual("zenrovel:water_carrier#-", 3));

        // LAVA: all three carriers come on top of the party, right after the last breaker
        for (int size : new int[]{7, 8}) {
            // For parties of 7 and 8 with LAVA and RANGED, all three carriers must join as
            // QUENCHER on top of the requested size, giving size + 3 picks.
            var picks = RaidPlanner.compose(pool, size,
                    Lesson.LAVA.bit | Lesson.RANGED.bit, false, true, s);
            int quenchers = (int) RaidTestKit.count(picks, RaidRole.QUENCHER);
            // -1 marks "not found". The check also needs lastBreaker >= 0, because a party with no
            // breaker and its first quencher at index 0 would otherwise pass firstQuencher ==
            // lastBreaker + 1.
            int lastBreaker = -1, firstQuencher = -1;
            for (int i = 0; i < picks.size(); i++) {
                if (picks.get(i).role() == RaidRole.BREAKER) {
                    lastBreaker = i;
                }
                if (picks.get(i).role() == RaidRole.QUENCHER
                        && firstQuencher < 0) {
                    firstQuencher = i;
                }
            }
            helper.m_246336_(quenchers == 3 && picks.size() == size + 3
                            && firstQuencher == lastBreaker + 1 && lastBreaker >= 0
                            && picks.stream().filter(pk -> pk.role()
                                    == RaidRole.QUENCHER)
                                    .allMatch(pk -> pk.who().kind()
                                            .equals("zenrovel:water_carrier#-")),
                    "LAVA, a party of " + size + ": " + picks);
        }
        // no LAVA, no carrier, whatever the other lessons
        for (int lessons : new int[]{0, Lesson.WALLS.bit | Lesson.RANGED.bit | Lesson.CART.bit
                | Lesson.GOLEMS.bit | Lesson.LIGHT.bit}) {
            // Without LAVA, whether with no lessons or all the others at once, a party of 30 must
            // take no carrier in any role.
            var picks = RaidPlanner.compose(pool, 30, lessons, false, true, s);
            helper.m_246336_(RaidTestKit.count(picks, "zenrovel:water_carrier#-") == 0L
                            && RaidTestKit.count(picks, RaidRole.QUENCHER) == 0L,
                    "A carrier went without LAVA (lessons " + lessons + "): " + picks);
        }

        // LAVA does not change the party size: the carriers are added in compose
        int plain = RaidPlanner.partySize(20, false, 0, 0, false, s);
        int lava = RaidPlanner.partySize(20, false, 0, Lesson.LAVA.bit, false, s);
        helper.m_246336_(lava == plain, "LAVA: party " + plain + " -> " + lava
                + " (1.8.2.3: the carriers come on top, in compose)");

        // quenchers off: no carrier rides, and the party size stays
        var off = s.with(b -> b.quenchers = false);
        for (int size : new int[]{7, 8}) {
            var picks = RaidPlanner.compose(pool, size,
                    Lesson.LAVA.bit | Lesson.RANGED.bit, false, true, off);
            helper.m_246336_(RaidTestKit.count(picks, "zenrovel:water_carrier#-") == 0L
                            && RaidTestKit.count(picks, RaidRole.QUENCHER) == 0L,
                    "inRaids off, a party of " + size + ": " + picks);
        }
        int offSize = RaidPlanner.partySize(20, false, 0, Lesson.LAVA.bit, false, off);
        helper.m_246336_(offSize == plain,
                "inRaids off, LAVA: party " + plain + " -> " + offSize);

        // the current settings send quenchers only with both the raid switch and the carrier on
        SZConfig.testWaterInRaids = false;
        // RaidSettings.current reads the live switches. Each switch is restored before the next
        // one is turned off, and quenchers() must be true only with both on.
        boolean noRaids = RaidSettings.current().quenchers();
        SZConfig.testWaterInRaids = true;
        SZConfig.testWaterCarrier = false;
        boolean noCarrier = RaidSettings.current().quenchers();
        SZConfig.testWaterCarrier = true;
        boolean both = RaidSettings.current().quenchers();
        helper.m_246336_(!noRaids && !noCarrier && both,
                "Carriers go on raids: inRaids off " + noRaids + ", the carrier off "
                        + noCarrier + ", both on " + both);
        helper.m_177412_();
    }

    // ------------------------------------------------------------------
    // the key: scaffolds go on or over lava only when bridgeLava is on, and routes are planned the same way
    // ------------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_bridge_key", m_177042_ = 1400)
    public static void lavaBridgingKey(GameTestHelper helper) {
        // Three parts share the arena: single scaffold placements, the builder's planned route,
        // and three lanes that zombies chase villagers across with bridgeLava off. Only the open
        // gap may be bridged.
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            SZConfig.testBridgeLava = false;
            // This zombie only places the single test scaffolds and is removed before the lanes
            // are built.
            var z = WaterTestKit.actor(helper, 1, 14);

            // single placements: on lava, over lava one and two up, and on air or water
            var onLava = WaterTestKit.lava(helper, 4, 1, 13);
            var onAir = helper.m_177449_(new BlockPos(6, 2, 13));
            helper.m_177107_(8, 2, 13, Blocks.f_49990_);
            var onWater = helper.m_177449_(new BlockPos(8, 2, 13));
            var sunkenLava = WaterTestKit.lava(helper, 11, 1, 13);
            var overLava = sunkenLava.m_7494_();
            var openLava = sunkenLava.m_6630_(2);
            // With bridgeLava off, no scaffold may go on lava or over it, while air and water must
            // each take one.
            helper.m_277053_(Scaffolding.place(level, onLava, z),
                    "bridgeLava = false: scaffold on lava");
            helper.m_277053_(Scaffolding.place(level, overLava, z) || Scaffolding.place(level, openLava, z),
                    "bridgeLava = false: scaffold over lava");
            helper.m_246336_(Scaffolding.place(level, onAir, z) && Scaffolding.place(level, onWater, z),
                    "bridgeLava = false: no scaffold on air or water");
            SZConfig.testBridgeLava = true;
            // With bridgeLava on, a scaffold on lava must succeed.
            helper.m_246336_(Scaffolding.place(level, onLava, z),
                    "bridgeLava = true: no scaffold on lava");
            // The switch goes off again and the test cells are cleared, with air where scaffolds
            // went and stone where lava was, so nothing from this part reaches the lanes.
            SZConfig.testBridgeLava = false;
            for (var pos : List.of(onAir, onWater, overLava, openLava)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
            level.m_7731_(onLava, Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(sunkenLava, Blocks.f_50069_.m_49966_(), 3);
            z.m_146870_();

            // three lanes split by walls at z 4, 8 and 12
            for (int gx = 1; gx <= 14; gx++) {
                for (int gy = 2; gy <= 4; gy++) {
                    for (int gz : new int[] {4, 8, 12}) {
                        helper.m_177107_(gx, gy, gz, Blocks.f_50080_);
                    }
                }
            }
            // Stone at y -1 and 0 under x 6 to 10, z 4 to 8 gives the sunken lane solid ground
            // under its lava.
            for (int gx = 6; gx <= 10; gx++) {
                for (int gz = 4; gz <= 8; gz++) {
                    helper.m_177107_(gx, -1, gz, Blocks.f_50069_);
                    helper.m_177107_(gx, 0, gz, Blocks.f_50069_);
                }
            }
            // lane z 1-3: a lava moat; lane z 5-7: lava one below the surface; lane z 9-11: an open gap
            for (int gx = 7; gx <= 9; gx++) {
                // In the first lane the lava is at walking height, y 1 on stone at y 0.
                for (int gz = 1; gz <= 3; gz++) {
                    helper.m_177107_(gx, 0, gz, Blocks.f_50069_);
                    helper.m_177107_(gx, 1, gz, Blocks.f_49991_);
                }
                // In the middle lane the lava sits at y 0 with air above it at y 1, one below the
                // surface.
                for (int gz = 5; gz <= 7; gz++) {
                    helper.m_177107_(gx, 0, gz, Blocks.f_49991_);
                    helper.m_177107_(gx, 1, gz, Blocks.f_50016_);
                }
                // In the last lane y 0 and 1 are air, a plain gap to bridge.
                for (int gz = 9; gz <= 11; gz++) {
                    helper.m_177107_(gx, 1, gz, Blocks.f_50016_);
                    helper.m_177107_(gx, 0, gz, Blocks.f_50016_);
                }
            }

            // the builder's planned route lays no floor over lava unless bridgeLava is on
            SZConfig.testRoles = true;
            var roleBuilder = WaterTestKit.actor(helper, 3, 2);
            roleBuilder.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
            var across = helper.m_177449_(new BlockPos(12, 2, 2)); // beyond the lava moat
            // findRoute gets a fresh empty LongOpenHashSet. With bridgeLava off, floorOverLava
            // must find no sideways step onto a cell with no collision shape over lava.
            var planned = DigPlanner.findRoute(roleBuilder, across, new LongOpenHashSet(), false);
            var floorMeetsLava = floorOverLava(level, planned);
            helper.m_246336_(floorMeetsLava == null, "bridgeLava = false: the builder's route lays a floor over lava at "
                    + (floorMeetsLava == null ? "" : rel(helper, floorMeetsLava)));
            SZConfig.testBridgeLava = true;
            // With bridgeLava on, the same request must plan at least one such step.
            var planned2 = DigPlanner.findRoute(roleBuilder, across, new LongOpenHashSet(), false);
            helper.m_246336_(floorOverLava(level, planned2) != null, "bridgeLava = true: the builder plans no bridge over lava: " + planned2);
            SZConfig.testBridgeLava = false;
            SZConfig.testRoles = false;
            roleBuilder.m_146870_();

            // a villager beyond each lane, a zombie chasing each
            var liveLava = helper.m_177321_(EntityType.f_20492_, 12, 2, 2);
            var sunken = helper.m_177321_(EntityType.f_20492_, 12, 2, 6);
            var dry = helper.m_177321_(EntityType.f_20492_, 12, 2, 10);
            var zombies = List.of(WaterTestKit.actor(helper, 3, 2), WaterTestKit.actor(helper, 3, 6),
                    WaterTestKit.actor(helper, 3, 10));
            zombies.get(0).m_6710_(liveLava);
            zombies.get(1).m_6710_(sunken);
            zombies.get(2).m_6710_(dry);

            // For the first 300 ticks, damage to either lava-lane villager or a scaffold anywhere
            // in z 1 to 7 fails the test at once. After that the watcher does nothing.
            long start = helper.m_177436_();
            // for the first 300 ticks nobody crosses the lava lanes and no scaffold goes up there
            helper.m_177423_(() -> {
                if (helper.m_177436_() - start > 300L) {
                    return;
                }
                if (!attacked(liveLava) && !attacked(sunken)) {
                    var scaffold = scaffoldIn(helper, 1, 7);
                    if (scaffold != null) {
                        throw new GameTestAssertException("bridgeLava = false: scaffold over lava at "
                                + rel(helper, scaffold));
                    }
                    return;
                }
                throw new GameTestAssertException("bridgeLava = false: a zombie got across "
                        + (attacked(liveLava) ? "the lava moat" : "the sunken moat"));
            });

            // after those 300 ticks the open gap must have been bridged
            helper.m_177361_(() -> {
                // This check cannot pass before 300 ticks, so success always comes after the watch
                // above has covered its whole window.
                helper.m_246336_(helper.m_177436_() - start >= 300L, "Waiting out 300 ticks");
                helper.m_246336_(attacked(dry), "The open gap was not bridged (scaffold: " + scaffoldIn(helper, 9, 11) + ")");
                WaterTestKit.drain(helper);
            });
        });
    }

    /** The first floor the route steps onto sideways that has no collision and lies over lava, or null. */
    private static BlockPos floorOverLava(ServerLevel level, List<BlockPos> route) {
        // Only steps that change x or z count, so straight climbs and drops in one column are
        // skipped. The cell below such a step must have an empty collision shape, meaning the
        // route needs a floor placed there, and lie over lava. A null route means no path and
        // gives null.
        if (route == null) {
            return null;
        }
        for (int i = 1; i < route.size(); i++) {
            var prev = route.get(i - 1);
            var cell = route.get(i);
            var below = cell.m_7495_();
            if ((prev.m_123341_() != cell.m_123341_() || prev.m_123343_() != cell.m_123343_())
                    && level.m_8055_(below).m_60812_(level, below).m_83281_()
                    && Scaffolding.overLava(level, below)) {
                return below;
            }
        }
        return null;
    }

    private static boolean attacked(Villager villager) {
        // A villager counts as attacked once m_213877_ reports true or its health is below the
        // m_21233_ value, so a kill and a wound both count.
        return villager.m_213877_() || villager.m_21223_() < villager.m_21233_();
    }

    /** The first rotten scaffold in x 6..10, y -1..3 and z {@code row0}..{@code row1}, or null. */
    private static BlockPos scaffoldIn(GameTestHelper helper, int row0, int row1) {
        // The box spans the lanes' middle, x 6 to 10, and y -1 to 3, deep enough to include the
        // sunken lane's floor. The first match in x, y, z order is returned.
        for (int gx = 6; gx <= 10; gx++) {
            for (int gy = -1; gy <= 3; gy++) {
                for (int gz = row0; gz <= row1; gz++) {
                    var abs = helper.m_177449_(new BlockPos(gx, gy, gz));
                    if (helper.m_177100_().m_8055_(abs).m_60713_(ModBlocks.ROTTEN_SCAFFOLD.get())) {
                        return abs;
                    }
                }
            }
        }
        return null;
    }

    /**
     * LavaScan.defensiveLava on its own: it counts an open lava ring, stops at the
     * given limit, counts a fireplace, ignores lava behind glass, reads only the
     * sections that may hold lava, and loads no chunks.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_probe", m_177042_ = 200)
    public static void defensiveLavaProbe(GameTestHelper h) {
        // Every probe here runs between two counts of loaded chunks, so the final check covers the
        // ring, the fireplace, the glass, the wide probe and the flood.
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            int chunksBefore = RaidTestKit.loadedChunks(level);
            // floorY is the absolute height of relative y 2. Every probe reads from floorY - 6 to
            // floorY + 4, except the flood probe, which uses the flood box's heights.
            int floorY = h.m_177449_(new BlockPos(0, 2, 0)).m_123342_();
            RaidTestKit.hut(h, 7, 7);
            // Eight lava cells in a ring around the hut.
            for (int[] c : new int[][]{{5, 5}, {7, 5}, {9, 5}, {5, 7}, {9, 7}, {5, 9}, {7, 9}, {9, 9}}) {
                // Eight lava cells at y 1 at the corners and sides of a square two blocks out from
                // the hut's centre at (7,7).
                WaterTestKit.lava(h, c[0], 1, c[1]);
            }
            BlockPos inside = h.m_177449_(new BlockPos(7, 2, 7));
            // Probing from inside the hut with radius 4 and no limit must count all eight cells,
            // and eight must meet the configured threshold waterLavaCells.
            int found = LavaScan.defensiveLava(level, inside, 4.0,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            h.m_246336_(found == 8 && found >= SZConfig.waterLavaCells(),
                "The open ring counted " + found);
            // The same probe with a last argument of 6 must stop at 6 of the 8.
            h.m_246336_(LavaScan.defensiveLava(level, inside, 4.0,
                floorY - 6, floorY + 4, 8, 6) == 6,
                "The probe did not stop at 6");

            // A fireplace: two lava cells set into a block of stone.
            for (int x = 2; x <= 5; x++) {
                for (int y = 2; y <= 3; y++) {
                    h.m_177107_(x, y, 12, Blocks.f_50069_);
                    h.m_177107_(x, y, 13, Blocks.f_50069_);
                }
            }
            WaterTestKit.lava(h, 3, 2, 12);
            WaterTestKit.lava(h, 4, 2, 12);
            // Probing from the first fireplace cell with radius 2.5 must count both lava cells.
            int composed = LavaScan.defensiveLava(level, h.m_177449_(new BlockPos(3, 2, 12)), 2.5,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            h.m_246336_(composed == 2, "The fireplace counted " + composed);

            // Lava behind a glass pane, framed and backed by stone.
            for (int x = 9; x <= 13; x++) {
                for (int y = 2; y <= 4; y++) {
                    boolean lavaBehind = x >= 10 && x <= 12 && y <= 3;
                    h.m_177107_(x, y, 11, lavaBehind ? Blocks.f_50058_ : Blocks.f_50069_);
                    h.m_177107_(x, y, 12, lavaBehind ? Blocks.f_49991_ : Blocks.f_50069_);
                    h.m_177107_(x, y, 13, Blocks.f_50069_);
                }
            }
            // The probe starts inside the walled lava at (11,2,12) and must count none of it.
            int walled = LavaScan.defensiveLava(level, h.m_177449_(new BlockPos(11, 2, 12)), 2.5,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            h.m_246336_(walled == 0, "Lava behind glass counted " + walled);

            // Its result is not checked; this wide probe only has to leave the loaded-chunk count
            // unchanged for the final check.
            LavaScan.defensiveLava(level, inside, 300.0,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            // One lava cell at the bottom and top of each chunk column in the area;
            // the probe must read only the sections holding them.
            BlockPos floodLo = h.m_177449_(new BlockPos(-2, -2, -3));
            BlockPos floodHi = h.m_177449_(new BlockPos(17, 16, 17));
            Map<BlockPos, BlockState> stash = new LinkedHashMap<>();
            for (int cx = floodLo.m_123341_() >> 4; cx <= floodHi.m_123341_() >> 4; cx++) {
                for (int cz = floodLo.m_123343_() >> 4; cz <= floodHi.m_123343_() >> 4; cz++) {
                    // Each column's cell is its centre (cx << 4) + 8, pulled back into the box.
                    // E.g. a column whose centre lies beyond floodHi.x gets floodHi.x instead.
                    int bx = Math.max(floodLo.m_123341_(), Math.min(floodHi.m_123341_(), (cx << 4) + 8));
                    int bz = Math.max(floodLo.m_123343_(), Math.min(floodHi.m_123343_(), (cz << 4) + 8));
                    // Two lava cells per column, at the box's lowest and highest y. Each cell's
                    // previous state is stashed so it can be put back.
                    for (int bYw : new int[]{floodLo.m_123342_(), floodHi.m_123342_()}) {
                        BlockPos p = new BlockPos(bx, bYw, bz);
                        stash.put(p, level.m_8055_(p));
                        level.m_7731_(p, Blocks.f_49991_.m_49966_(), 2);
                    }
                }
            }
            // Radius 40 covers the whole box, and lastSections reports how many sections the probe
            // read.
            int flooded = LavaScan.defensiveLava(level, inside, 40.0,
                floodLo.m_123342_(), floodHi.m_123342_(), 8, Integer.MAX_VALUE);
            int swept = LavaScan.lastSections;
            // The stashed states go back before the check, so a failing check still leaves no
            // flood lava behind.
            stash.forEach((p, state) -> level.m_7731_(p, state, 2));
            // At least 12 stashed cells means at least six columns, two cells each. The probe must
            // report exactly 8 sections read.
            h.m_246336_(stash.size() >= 12 && swept == 8,
                stash.size() + " cells in sections that may hold lava: "
                    + swept + " sections read (" + flooded + " cells)");

            // The probes must not load any chunk.
            int chunksAfter = RaidTestKit.loadedChunks(level);
            h.m_246336_(chunksAfter == chunksBefore,
                "The probes loaded chunks: " + chunksBefore + " -> " + chunksAfter);

            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    private static BlockPos at(GameTestHelper h, int x, int y, int z) {
        // Shorthand for the absolute position of a relative (x, y, z).
        return h.m_177449_(new BlockPos(x, y, z));
    }

    /** Lists the x,z cells at y 1 in the given area that are not obsidian; empty if all are. */
    private static String notObsidian(GameTestHelper h, int xMin, int xMax, int zMin, int zMax) {
        // Each cell that is not obsidian appends " x,z", so the string grows with the count. E.g.
        // the 42 cells of x 7 to 9, z 1 to 14 give 3 × (9 × 4 + 5 × 5) = 183 characters when none
        // is obsidian.
        StringBuilder out = new StringBuilder();
        for (int x = xMin; x <= xMax; x++) {
            for (int z = zMin; z <= zMax; z++) {
                if (!h.m_177100_().m_8055_(at(h, x, 1, z)).m_60713_(Blocks.f_50080_)) {
                    out.append(' ').append(x).append(',').append(z);
                }
            }
        }
        return out.toString();
    }

    /** Counts the lava cells in the given box. */
    private static int lavaIn(GameTestHelper h, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
        // All bounds are inclusive, e.g. (7,9, 1,1, 1,14) covers 3 × 1 × 14 = 42 cells.
        int count = 0;
        for (int x = xMin; x <= xMax; x++) {
            for (int y = yMin; y <= yMax; y++) {
                for (int z = zMin; z <= zMax; z++) {
                    count += WaterTestKit.isLava(h, at(h, x, y, z)) ? 1 : 0;
                }
            }
        }
        return count;
    }

    @Nullable
    private static ZombieMind.Activity task(Mob mob) {
        // Null when the mob has no ZombieMind, so a comparison with an Activity simply fails.
        ZombieMind mind = ZombieMind.get(mob);
        return mind != null ? mind.task : null;
    }

    // ---- Moats --------------------------------------------------------------------

    /**
     * A fireproof carrier quenches a three-row moat into an obsidian causeway,
     * spending 2 to 4 water on it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moat", m_177042_ = 650)
    public static void carrierQuenchesAMoat(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The moat spans x 7 to 9. The carrier starts at x 3 and is kept wanting to reach
            // (12,8) beyond it.
            WaterTestKit.moat(h, 7, 9);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int startWater = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 12, 8);
            // This check repeats until it holds or the test times out. All nine cells of x 7 to 9,
            // z 7 to 9 must be obsidian, with 2 to 4 water spent between them.
            h.m_177361_(() -> {
                String lava = notObsidian(h, 7, 9, 7, 9);
                h.m_246336_(lava.isEmpty(),
                    "No causeway yet, still lava at" + lava + WaterTestKit.describe(h, carrier));
                int spent = startWater - carrier.getWater();
                h.m_246336_(spent >= 2 && spent <= 4,
                    "A causeway 3 rows long took " + spent + " water" + WaterTestKit.describe(h, carrier));
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
            });
        });
    }

    /**
     * Once the carrier has quenched the moat, a zombie targeting a villager on the
     * far side gets across over the causeway and attacks it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_horde", m_177042_ = 1300)
    public static void carrierLetsTheHordeCross(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // With bridgeLava off the horde cannot scaffold over the moat, so it can only cross on
            // a causeway the carrier makes.
            SZConfig.testBridgeLava = false;
            WaterTestKit.moat(h, 7, 9);
            Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
            // The horde zombie starts at (3,6) and targets the villager at (12,8). The carrier
            // starts at (3,10).
            Zombie horde = WaterTestKit.actor(h, 3, 6);
            horde.m_6710_(villager);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 3, 10);
            WaterTestKit.keepsWanting(h, carrier, 12, 8);
            h.m_177361_(() -> {
                h.m_246336_(attacked(villager),
                    "The horde did not get across; the causeway is still lava at"
                        + notObsidian(h, 7, 9, 7, 9) + WaterTestKit.describe(h, carrier));
                // With every one of the 42 cells still non-obsidian the string is 183 long. Under
                // 168 needs at least 4 obsidian cells, since one cell shortens it by at most 5.
                h.m_246336_(notObsidian(h, 7, 9, 1, 14).length() < 168,
                    "Across the moat, but over no causeway");
                WaterTestKit.drain(h);
            });
        });
    }

    // ---- Doorway and door safety ----------------------------------------------------

    /**
     * Lava in a doorway stays a lava source and the doorway is never walled; the
     * spread in front of it stays lava, and the spread beside that becomes
     * cobblestone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_doorway", m_177042_ = 500)
    public static void carrierNeverWallsADoorway(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The lava source fills the doorway's foot cell at (8,2,8). The head cell is above it
            // at y 3, the cell in front at (7,2,8), and the next one beyond at (6,2,8).
            WaterTestKit.doorway(h, 8, 8);
            BlockPos source = WaterTestKit.lava(h, 8, 2, 8);
            BlockPos other = at(h, 8, 3, 8);
            BlockPos spread = at(h, 7, 2, 8);
            BlockPos own = at(h, 6, 2, 8);
            WaterTestKit.spread(h, 8, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            // After 400 ticks the foot cell must still be a lava source, both doorway cells
            // passable, the cell in front still lava, and the cell beyond it cobblestone.
            h.m_177306_(400L, () -> {
                BlockState quenched = level.m_8055_(source);
                h.m_246336_(WaterRules.isLava(quenched) && quenched.m_60819_().m_76170_(),
                    "The doorway's lava became " + block(h, source) + WaterTestKit.describe(h, carrier));
                // Both cells of the doorway must have no collision shape.
                for (BlockPos p : List.of(source, other)) {
                    h.m_246336_(level.m_8055_(p).m_60812_(level, p).m_83281_(),
                        "The doorway was walled at " + rel(h, p) + ": " + block(h, p));
                }
                h.m_246336_(WaterTestKit.isLava(h, spread),
                    "The spread in front of the doorway became " + block(h, spread) + WaterTestKit.describe(h, carrier));
                h.m_246336_(level.m_8055_(own).m_60713_(Blocks.f_50652_),
                    "The spread beside the cell in front of the doorway is " + block(h, own) + ", not cobblestone"
                        + WaterTestKit.describe(h, carrier));
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /**
     * The carrier never quenches the lava source in front of a closed door. After
     * 400 ticks the door is still there, and the spread beside the source has
     * become cobblestone at some point.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_door_front", m_177042_ = 500)
    public static void carrierLeavesLavaBeforeADoor(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterTestKit.doorway(h, 8, 8);
            // One closed door state, facing east, is set as its lower half at y 2 and upper half
            // at y 3 in the doorway.
            final BlockState closed = Blocks.f_50166_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
            h.m_177112_(8, 2, 8, closed.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            h.m_177112_(8, 3, 8, closed.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            // The source is in front of the door at (7,2,8), and (6,2,8) lies beside it on the
            // carrier's side.
            BlockPos source = WaterTestKit.lava(h, 7, 2, 8);
            BlockPos beside = at(h, 6, 2, 8);
            WaterTestKit.spread(h, 7, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            long start = h.m_177436_();
            // The flag only ever turns true, so a cell that is cobblestone at any tick counts even
            // if it changes later.
            boolean[] scenarioReached = {false};
            h.m_177423_(() -> {
                BlockState quenched = level.m_8055_(source);
                // The source in front of the door must never turn to obsidian or cobblestone.
                h.m_277053_(quenched.m_60713_(Blocks.f_50080_) || quenched.m_60713_(Blocks.f_50652_),
                    "The lava in front of the door was quenched: " + block(h, source) + WaterTestKit.describe(h, carrier));
                scenarioReached[0] |= level.m_8055_(beside).m_60713_(Blocks.f_50652_);
                // At 400 ticks both door halves must still be DoorBlocks, and the cell beside the
                // source must have been cobblestone at some tick.
                if (h.m_177436_() - start >= 400L) {
                    for (int y = 2; y <= 3; y++) {
                        BlockPos p = at(h, 8, y, 8);
                        h.m_246336_(level.m_8055_(p).m_60734_() instanceof DoorBlock,
                            "The door is gone at " + rel(h, p) + ": " + block(h, p));
                    }
                    h.m_246336_(scenarioReached[0],
                        "The spread beside the source never became cobblestone: " + block(h, beside)
                            + WaterTestKit.describe(h, carrier));
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A lava curtain in a doorway: the carrier quenches its source in the lintel,
     * and the flowing lava below must then clear within 300 ticks.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_curtain", m_177042_ = 900)
    public static void carrierTakesACurtainBySource(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterTestKit.doorway(h, 8, 8);
            // The lintel source is at y 4. The flowing cells at y 3 and y 2 form the curtain
            // through the opening.
            BlockPos lintel = WaterTestKit.lava(h, 8, 4, 8);
            BlockPos upper = WaterTestKit.flowing(h, 8, 3, 8, 8, true);
            BlockPos head = WaterTestKit.flowing(h, 8, 2, 8, 8, true);
            WaterTestKit.spread(h, 8, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            // -1 until the lintel is seen as obsidian. After that it holds that tick, and the
            // 300-tick drain window is measured from it. The lintel itself must go by tick 550.
            long[] sourceEliminatedAt = {-1L};
            h.m_177423_(() -> {
                if (sourceEliminatedAt[0] < 0L) {
                    if (level.m_8055_(lintel).m_60713_(Blocks.f_50080_)) {
                        sourceEliminatedAt[0] = h.m_177436_();
                    } else if (h.m_177436_() > 550L) {
                        h.m_177284_("The curtain's lintel source was not quenched: "
                            + block(h, lintel) + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // The doorway counts as clear only when both curtain cells hold no fluid and have
                // an empty collision shape.
                boolean clear = true;
                for (BlockPos p : List.of(upper, head)) {
                    BlockState state = level.m_8055_(p);
                    clear &= state.m_60819_().m_76178_() && state.m_60812_(level, p).m_83281_();
                }
                if (clear) {
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (h.m_177436_() - sourceEliminatedAt[0] > 300L) {
                    h.m_177284_("The doorway did not clear within 300 ticks: "
                        + block(h, upper) + ", " + block(h, head));
                }
            });
        });
    }

    // ---- Running dry ----------------------------------------------------------------

    /**
     * With three splashes of water the carrier quenches three rows, leaves the
     * fourth as lava, and then goes to refill or waits for water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_dry", m_177042_ = 800)
    public static void carrierRunsDry(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Three splashes against a moat from x 6 to 11: three rows can be quenched and the
            // rest stay lava.
            SZConfig.testWaterSplashes = 3;
            WaterTestKit.moat(h, 6, 11);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 13, 8);
            // (9,1,8) is the fourth row along the carrier's line at z 8, and it must still be lava
            // once the water is gone.
            BlockPos beyond = at(h, 9, 1, 8);
            h.m_177361_(() -> {
                h.m_246336_(carrier.getWater() == 0, "Not dry yet" + WaterTestKit.describe(h, carrier));
                h.m_246336_(WaterTestKit.isLava(h, beyond), "Three splashes quenched a 4th row: " + block(h, beyond));
                // The first three rows on that line, x 6 to 8 at z 8, must all be obsidian.
                h.m_246336_(notObsidian(h, 6, 8, 8, 8).isEmpty(),
                    "Dry, yet the first 3 rows are lava at" + notObsidian(h, 6, 8, 8, 8));
                ZombieMind.Activity mode = task(carrier);
                // Once dry, its activity must be REFILL or WAIT_WATER.
                h.m_246336_(mode == ZombieMind.Activity.REFILL || mode == ZombieMind.Activity.WAIT_WATER,
                    "Dry, it is " + mode);
                WaterTestKit.drain(h);
            });
        });
    }

    // ---- Draining lava --------------------------------------------------------------

    /**
     * Once the source of a flowing lava tongue is quenched, the carrier does not
     * splash the tongue for 100 ticks but lets it drain, so source and tongue cost
     * one water in all.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_drain", m_177042_ = 700)
    public static void drainWaitSavesWater(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Stone under x 8, z 5 to 8 holds the tongue. A stone block at x 9 to 10, z 5 to 6,
            // from y 2 to 4 sits beside the source end.
            WaterTestKit.corridor(h, 5, 8, 4);
            for (int z = 5; z <= 8; z++) h.m_177107_(8, 0, z, Blocks.f_50069_);
            for (int x = 9; x <= 10; x++) {
                for (int z = 5; z <= 6; z++) {
                    for (int y = 2; y <= 4; y++) h.m_177107_(x, y, z, Blocks.f_50069_);
                }
            }
            // The source at (8,1,5) feeds a tongue of three flowing cells running south to z 8.
            BlockPos source = WaterTestKit.lava(h, 8, 1, 5);
            WaterTestKit.flowing(h, 8, 1, 6, 6, false);
            WaterTestKit.flowing(h, 8, 1, 7, 4, false);
            WaterTestKit.flowing(h, 8, 1, 8, 2, false);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 6);
            int startWater = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 13, 6);

            // [0] is the tick the source turned to obsidian, -1 until then; [1] is the carrier's
            // swing count at that tick.
            long[] drainedAt = {-1L, 0L}; // tick the source was quenched, swings at that tick
            h.m_177423_(() -> {
                // The source must be quenched by tick 400, or the test fails.
                if (drainedAt[0] < 0L) {
                    if (level.m_8055_(source).m_60713_(Blocks.f_50080_)) {
                        drainedAt[0] = h.m_177436_();
                        drainedAt[1] = carrier.swings;
                    } else if (h.m_177436_() > 400L) {
                        h.m_177284_("The tongue's source was never quenched: "
                            + block(h, source) + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                long since = h.m_177436_() - drainedAt[0];
                // For 100 ticks after the source goes, the swing count must not change, so the
                // draining tongue is not splashed.
                if (since <= 100L) {
                    if (carrier.swings != drainedAt[1]) {
                        h.m_177284_("It splashed the draining tongue " + since + " ticks after its source"
                            + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // Once x 8, z 5 to 8 holds no lava at all, the total spent must be exactly 1. If
                // lava is still there 250 ticks after the source went, the test fails.
                if (lavaIn(h, 8, 8, 1, 1, 5, 8) == 0) {
                    h.m_246336_(carrier.getWater() == startWater - 1,
                        "Source and tongue cost " + (startWater - carrier.getWater()) + " water, not 1");
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (since > 250L) {
                    h.m_177284_("The tongue never drained: "
                        + lavaIn(h, 8, 8, 1, 1, 5, 8) + " lava cells left");
                }
            });
        });
    }

    // ---- Refusals cost nothing and go quiet ------------------------------------------

    /**
     * A splash refused by claims on every cell of a strip costs no water, and the
     * whole strip is blacklisted and not tried again. With only the side cell
     * claimed, a fresh carrier quenches the other two for one water and
     * blacklists the claimed one.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refused", m_177042_ = 900)
    public static void refusedSplashCostsNothing(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Three lava cells on stone at x 8, z 7 to 9, each claimed against breaking, so every
            // cell of the strip refuses a splash.
            WaterTestKit.corridor(h, 7, 9, 4);
            List<BlockPos> strip = new ArrayList<>();
            for (int z = 7; z <= 9; z++) {
                h.m_177107_(8, 0, z, Blocks.f_50069_);
                strip.add(WaterTestKit.lava(h, 8, 1, z));
            }
            strip.forEach(WaterTestKit.Claims::denyDestroy);
            WaterCarrierZombie[] carrier = {WaterTestKit.fireproof(h, 3, 8)};
            int startWater = carrier[0].getWater();
            WaterTestKit.keepsWanting(h, carrier[0], 13, 8);
            // The middle cell is the one whose blacklist time is measured.
            BlockPos target = strip.get(1);

            // [0]: tick of the first swing; [1]: tick the second carrier was spawned.
            long[] t = {-1L, -1L};
            h.m_177423_(() -> {
                WaterCarrierZombie c = carrier[0];
                // Until t[1] is set, the first carrier is watched. Its first swing must come by
                // tick 300, and everything else is timed from that swing.
                if (t[1] < 0L) {
                    if (t[0] < 0L) {
                        if (c.swings > 0) t[0] = h.m_177436_();
                        else if (h.m_177436_() > 300L) h.m_177284_("It never tried the strip"
                            + WaterTestKit.describe(h, c));
                        return;
                    }
                    long since = h.m_177436_() - t[0];
                    // Exactly 20 ticks after the first swing, the refused splash must have cost
                    // nothing and left all three cells lava. The middle cell must stay blacklisted
                    // for at least 1160 more ticks, and all three cells must be blacklisted.
                    if (since == 20L) {
                        h.m_246336_(c.getWater() == startWater,
                            "A splash refused everywhere cost " + (startWater - c.getWater()) + " water");
                        h.m_246336_(strip.stream().allMatch(p -> WaterTestKit.isLava(h, p)),
                            "A claimed cell was quenched");
                        // Time left on the blacklist is its end tick minus the level's game time.
                        long remaining = c.blacklistedUntil(target) - level.m_46467_();
                        h.m_246336_(remaining >= 1160L,
                            "The refused target is left alone for " + remaining + " ticks only");
                        h.m_246336_(strip.stream().allMatch(c::blacklisted),
                            "Not every refused cell of the strip is left alone");
                    }
                    // A swing count above 1 after those 20 ticks means the carrier tried the strip
                    // again.
                    if (since > 20L && c.swings > 1) {
                        h.m_177284_("It tried the refused strip again " + since + " ticks later");
                    }
                    // After 220 ticks the first carrier has proven it gave up. From here on only
                    // the z 9 cell is claimed, and a fresh carrier starts at (3,8).
                    if (since >= 220L) {
                        // Claim only the side cell and start over with a fresh carrier.
                        WaterTestKit.Claims.clear();
                        WaterTestKit.Claims.denyDestroy(strip.get(2));
                        c.m_146870_();
                        carrier[0] = WaterTestKit.fireproof(h, 3, 8);
                        WaterTestKit.wantsTo(h, carrier[0], 13, 8);
                        t[1] = h.m_177436_();
                    }
                    return;
                }
                // wantsTo is called again every 50 ticks, counted from the fresh carrier's spawn.
                if ((h.m_177436_() - t[1]) % 50L == 0L) WaterTestKit.wantsTo(h, c, 13, 8);
                // Success needs z 7 and z 8 to be obsidian and z 9 still lava, one water spent,
                // and z 9 blacklisted. Otherwise the test fails 400 ticks after the respawn.
                if (level.m_8055_(strip.get(0)).m_60713_(Blocks.f_50080_)
                        && level.m_8055_(strip.get(1)).m_60713_(Blocks.f_50080_)) {
                    h.m_246336_(WaterTestKit.isLava(h, strip.get(2)),
                        "The claimed side cell was quenched: " + block(h, strip.get(2)));
                    h.m_246336_(c.getWater() == startWater - 1,
                        "Two of three quenched for " + (startWater - c.getWater()) + " water");
                    h.m_246336_(c.blacklisted(strip.get(2)), "The refused side cell is not left alone");
                    WaterTestKit.Claims.clear();
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (h.m_177436_() - t[1] > 400L) {
                    h.m_177284_("With one side cell claimed, the strip is " + block(h, strip.get(0))
                        + ", " + block(h, strip.get(1)) + ", "
                        + block(h, strip.get(2)) + WaterTestKit.describe(h, c));
                }
            });
        });
    }

    /** Beside an absent player's moat it splashes nothing and spends no water. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_absent_moat", m_177042_ = 500)
    public static void carrierLeavesAnAbsentMoatAlone(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            // House extent 3 with an absent owner at (8,8) puts the whole moat from x 7 to 9
            // inside the absent owner's yard.
            SZConfig.testRaidHouseExtent = 3;
            RaidTestKit.absent(helper, 8, 8);
            WaterTestKit.moat(helper, 7, 9);
            var carrier = WaterTestKit.fireproof(helper, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(helper, carrier, 12, 8);

            // The largest blacklist size seen in any tick.
            int[] most = {0};
            helper.m_177423_(() -> {
                most[0] = Math.max(most[0], carrier.blacklistSize());
                // The swing count must stay zero every tick.
                helper.m_246336_(carrier.swings == 0,
                        "It splashed at the absent player's moat" + WaterTestKit.describe(helper, carrier));
                if (helper.m_177436_() >= 400L) {
                    // At tick 400 the water must be full and all 3 × 14 = 42 moat cells still
                    // lava. More than 16 cells must have been blacklisted together at some tick.
                    helper.m_246336_(carrier.getWater() == full && lavaIn(helper, 7, 9, 1, 1, 1, 14) == 42,
                            "Water " + carrier.getWater() + ", " + lavaIn(helper, 7, 9, 1, 1, 1, 14)
                            + " of the moat's 42 cells lava" + WaterTestKit.describe(helper, carrier));
                    helper.m_246336_(most[0] > 16,
                            "It left only " + most[0] + " refused cells alone at once");
                    WaterTestKit.drain(helper);
                    helper.m_177412_();
                }
            });
        });
    }

    /**
     * A dry carrier refills from a single water source at (11,1,8) on stone. It must end with
     * maxWater, and the cell it filled from must still be a water source.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refill", m_177042_ = 450)
    public static void carrierRefillsWithoutTakingTheSource(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            helper.m_177107_(11, 0, 8, Blocks.f_50069_);
            helper.m_177107_(11, 1, 8, Blocks.f_49990_);
            BlockPos water = at(helper, 11, 1, 8);
            var carrier = WaterTestKit.carrier(helper, 3, 8);
            carrier.setWater(0);

            helper.m_177361_(() -> {
                helper.m_246336_(carrier.getWater() == WaterCarrierZombie.maxWater(),
                        "Not full" + WaterTestKit.describe(helper, carrier));
                // Filling up leaves the water source in place.
                var fluid = level.m_6425_(water);
                helper.m_246336_(fluid.m_205070_(FluidTags.f_13131_) && fluid.m_76170_(),
                        "The water it filled from is now " + block(helper, water));
                // Once the checks pass, the water is replaced by stone, so the pool is gone before
                // the test ends.
                level.m_7731_(water, Blocks.f_50069_.m_49966_(), 2);
            });
        });
    }

    /** One water search gives up after a bounded number of tries, and a dry carrier does not keep searching. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refill_cost", m_177042_ = 400)
    public static void waterSearchIsBounded(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // A walled pool of water broken up by stone pillars, with no cell to stand on beside the water.
            var water = new ArrayList<BlockPos>();
            // Stone on the rim and on every cell with even x and even z, water elsewhere at y 2
            // and 3. That gives 8 × 12 − 24 = 72 water columns, 144 water cells, with no dry cell
            // beside any of them to stand on.
            for (int x = 5; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    boolean rim = x == 5 || x == 14 || z == 1 || z == 14;
                    boolean onTiles = x % 2 == 0 && z % 2 == 0;
                    for (int y = 2; y <= 4; y++) {
                        if (rim || onTiles) helper.m_177107_(x, y, z, Blocks.f_50069_);
                        else if (y <= 3) {
                            helper.m_177107_(x, y, z, Blocks.f_49990_);
                            water.add(at(helper, x, y, z));
                        }
                    }
                }
            }
            // A stone box around the spot the search starts from.
            for (int x = 1; x <= 3; x++) {
                for (int z = 7; z <= 9; z++) {
                    if (x == 2 && z == 8) continue;
                    helper.m_177107_(x, 2, z, Blocks.f_50069_);
                    helper.m_177107_(x, 3, z, Blocks.f_50069_);
                }
            }

            // findWater from the boxed spot must find nothing, and lastStandTries must report at
            // most 32 tries among the 144 water cells.
            var spot = LavaScan.findWater(level, at(helper, 2, 2, 8), 24, 4, 4);
            int tries = LavaScan.lastStandTries;
            helper.m_246336_(spot == null && tries <= 32,
                    "One water search looked round " + tries + " of " + water.size()
                            + " water cells for a cell to stand on (found " + spot + ")");

            // Dry beside water it cannot use, it searches at most once.
            var carrier = WaterTestKit.carrier(helper, 2, 8);
            carrier.setWater(0);
            long before = LavaScan.waterSearches;
            helper.m_177306_(300L, () -> {
                long searches = LavaScan.waterSearches - before;
                helper.m_246336_(searches <= 1,
                        "A dry carrier by water it cannot use searched " + searches + " times in 300 ticks"
                                + WaterTestKit.describe(helper, carrier));
                // The pool is cleared back to air before the test ends.
                water.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
                helper.m_177412_();
            });
        });
    }

    /** Once a water spot is given up, the search finds the next water instead. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_refill_bad", m_177042_ = 100)
    public static void waterSearchSkipsABadSpot(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            var water = new ArrayList<BlockPos>();
            // Water sources on stone at (5,8), (5,9) and (12,8), in list order, and a still
            // carrier at (2,8) to search from.
            for (int[] w : new int[][]{{5, 8}, {5, 9}, {12, 8}}) {
                helper.m_177107_(w[0], 0, w[1], Blocks.f_50069_);
                helper.m_177107_(w[0], 1, w[1], Blocks.f_49990_);
                water.add(at(helper, w[0], 1, w[1]));
            }
            var carrier = WaterTestKit.still(helper, 2, 8, 0.0F);
            carrier.setWater(0);

            // The first result must be the nearest water, (5,8).
            var first = carrier.waterSpot(level, 0);
            helper.m_246336_(first != null && first.water().equals(water.get(0)),
                    "The nearest water is " + (first == null ? "none" : rel(helper, first.water())));

            // After (5,8) is given up, the next result must be (12,8) and not the neighbouring
            // (5,9), so water beside a given-up spot is passed over too.
            carrier.badWaterSpot(first);
            var second = carrier.waterSpot(level, 0);
            helper.m_246336_(second != null && second.water().equals(water.get(2)),
                    "With the near water given up it found " + (second == null ? "none" : rel(helper, second.water())));
            water.forEach(p -> level.m_7731_(p, Blocks.f_50069_.m_49966_(), 2));
            helper.m_177412_();
        });
    }

    /**
     * Run dry with no water in reach, it waits near the lava but out of its heat,
     * until rain refills the barrel.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_wait", m_177042_ = 900)
    public static void carrierWaitsByTheMoat(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // A refill radius of 4 and a single splash make it run dry after the first splash,
            // with no water in reach.
            SZConfig.testWaterRefillRadius = 4;
            SZConfig.testWaterSplashes = 1;
            WaterTestKit.moat(helper, 7, 9);
            var carrier = WaterTestKit.carrier(helper, 3, 8);
            WaterTestKit.keepsWanting(helper, carrier, 13, 8);

            // [0] is the tick it ran dry and [1] the tick rain was started; both stay -1 until
            // reached. It must run dry by tick 400.
            long[] t = {-1L, -1L}; // [when dry, when rain was made]
            helper.m_177423_(() -> {
                if (t[0] < 0L) {
                    if (carrier.getWater() == 0) t[0] = helper.m_177436_();
                    else if (helper.m_177436_() > 400L) helper.m_177284_("It never ran dry" + WaterTestKit.describe(helper, carrier));
                    return;
                }
                long since = helper.m_177436_() - t[0];
                BlockPos lava = carrier.lastLava();
                if (t[1] < 0L) {
                    // From 40 ticks after running dry, its last lava must be known. It must wait
                    // within 6.5 blocks of that cell's centre, measured on x and z only, on a spot
                    // outOfTheHeat accepts.
                    if (since >= 40L) {
                        helper.m_246336_(lava != null, "Dry, but no lava to wait by");
                        double d = Math.sqrt(Mth.m_144952_(carrier.m_20185_() - (lava.m_123341_() + 0.5))
                                + Mth.m_144952_(carrier.m_20189_() - (lava.m_123343_() + 0.5)));
                        helper.m_246336_(d <= 6.5, "Waiting " + d + " from the lava" + WaterTestKit.describe(helper, carrier));
                        // Near the lava, but out of its heat.
                        helper.m_246336_(RefillGoal.outOfTheHeat(level, carrier.m_20183_()),
                                "Waiting next to lava at " + rel(helper, carrier.m_20183_()));
                    }

                    // At 200 ticks it must be in WAIT_WATER. Rain is then switched on for one
                    // second of rain.
                    if (since >= 200L) {
                        helper.m_246336_(task(carrier) == ZombieMind.Activity.WAIT_WATER,
                                "Dry with no water near, it is " + task(carrier));
                        // Let it rain.
                        SZConfig.testWaterRain = true;
                        SZConfig.testWaterRainSeconds = 1.0;
                        t[1] = helper.m_177436_();
                    }
                    return;
                }

                // The rain must give it water within 60 ticks of starting.
                if (carrier.getWater() > 0) {
                    WaterTestKit.drain(helper);
                    helper.m_177412_();
                } else if (helper.m_177436_() - t[1] > 60L) {
                    helper.m_177284_("The rain gave it no water within 60 ticks" + WaterTestKit.describe(helper, carrier));
                }
            });
        });
    }

    /** It spends one splash on a burning zombie, and none on one burning in lava. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_douse", m_177042_ = 500)
    public static void carrierPutsOutBurningZombies(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var carrier = WaterTestKit.carrier(helper, 3, 8);
            int full = carrier.getWater();

            var burning = WaterTestKit.actor(helper, 8, 8);
            burning.m_21557_(true); // it cannot walk away while it burns
            burning.m_20254_(30);

            // One burning in lava, which no water can put out.
            helper.m_177107_(12, 0, 12, Blocks.f_50069_);
            WaterTestKit.lava(helper, 12, 1, 12);
            var inLava = WaterTestKit.actor(helper, 12, 1, 12);
            inLava.m_21557_(true);
            inLava.m_20331_(true); // so the lava does not kill it
            inLava.m_20254_(30);

            // The tick the first zombie stopped burning, -1 until then. It must go out within 200
            // ticks, and at that moment exactly one water must be spent.
            long[] out = {-1L};
            helper.m_177423_(() -> {
                if (out[0] < 0L) {
                    if (!burning.m_6060_()) {
                        out[0] = helper.m_177436_();
                        helper.m_246336_(carrier.getWater() == full - 1,
                                "Putting it out cost " + (full - carrier.getWater()) + " water");
                    } else if (helper.m_177436_() > 200L) {
                        helper.m_177284_("The burning zombie was not put out within 200 ticks" + WaterTestKit.describe(helper, carrier));
                    }
                    return;
                }
                // A further 100 ticks later, still only one water may be spent, and the zombie in
                // lava must be alive, burning and in lava.
                if (helper.m_177436_() - out[0] >= 100L) {
                    // The burning zombie in the lava cost nothing, and it burns on in it.
                    helper.m_246336_(carrier.getWater() == full - 1,
                            "Water spent on the zombie burning in lava: " + (full - carrier.getWater()));
                    helper.m_246336_(inLava.m_6084_() && inLava.m_6060_() && inLava.m_20077_(),
                            "The zombie in the lava is not burning in it any more");
                    inLava.m_146870_();
                    WaterTestKit.drain(helper);
                    helper.m_177412_();
                }
            });
        });
    }

    /** It spends no water on a zombie burning in the sun. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_sun", m_177042_ = 300)
    public static void carrierIgnoresSunBurning(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            level.m_8615_(6000L); // noon
            level.m_46465_();
            // Relative height 40 below the level's m_151558_ height, so the platform is high up
            // with nothing over it.
            int y = level.m_151558_() - 40 - helper.m_177449_(BlockPos.f_121853_).m_123342_();

            // A stone floor high up with a stone rim, open to the sky above.
            for (int x = 0; x <= 14; x++) {
                for (int z = 0; z <= 14; z++) {
                    for (int dy = -3; dy <= 2; dy++) {
                        boolean rim = x == 0 || x == 14 || z == 0 || z == 14;
                        level.m_7731_(at(helper, x, y + dy, z),
                                dy > 0 && !rim ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }

            // The carrier stands on the floor, and a frozen, burning zombie at (10, y+1, 7) is the
            // only candidate to douse.
            var carrier = WaterTestKit.carrier(helper, 4, y + 1, 7);
            int full = carrier.getWater();
            var sunburnt = helper.m_177168_(EntityType.f_20501_, 10, y + 1, 7);
            sunburnt.m_21557_(true);
            sunburnt.m_20254_(15);
            // The zombie must count as burning in the sun before waiting.
            helper.m_246336_(WaterRules.burningInTheSun(sunburnt), "The bare-headed zombie is not out in the sun");

            helper.m_177306_(200L, () -> {
                // Both results are read before the cleanup, which removes both mobs and clears the
                // platform to air, so even a failing check leaves the sky clear.
                var water = carrier.getWater() == full;
                var burns = sunburnt.m_6060_() || !sunburnt.m_6084_();
                carrier.m_146870_();
                sunburnt.m_146870_();
                for (int x = 0; x <= 14; x++)
                    for (int z = 0; z <= 14; z++)
                        for (int dy = -3; dy <= 2; dy++)
                            level.m_7731_(at(helper, x, y + dy, z), Blocks.f_50016_.m_49966_(), 2);
                helper.m_246336_(water, "Water spent on a zombie burning in the sun");
                helper.m_246336_(burns, "The zombie burning in the sun was put out");
                helper.m_177412_();
            });
        });
    }

    /**
     * It puts out a fire in its way only with dousing on and mob griefing allowed,
     * and pays water for it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_fire", m_177042_ = 900)
    public static void carrierPutsOutFireInTheWay(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            WaterTestKit.corridor(helper, 8, 8, 4);
            // A fire at (6,2,8) on a block placed under it for it to burn on, and a lit campfire
            // at (9,2,8), both in the carrier's corridor.
            helper.m_177107_(6, 1, 8, Blocks.f_50134_); // something for the fire to burn on
            helper.m_177107_(6, 2, 8, Blocks.f_50083_);
            helper.m_177112_(9, 2, 8, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true));
            var fire = at(helper, 6, 2, 8);
            var campfire = at(helper, 9, 2, 8);

            SZConfig.testWaterDousesFire = false;
            WaterCarrierZombie[] carrier = {WaterTestKit.carrier(helper, 2, 8)};
            // [0] is the phase (0 to 2), [1] the tick the phase started, [2] the carrier's water
            // at the phase start.
            long[] phase = {0L, helper.m_177436_(), 0L};
            helper.m_177423_(() -> {
                var c = carrier[0];
                long since = helper.m_177436_() - phase[1];
                // wantsTo is repeated every 50 ticks within each phase.
                if (since % 50L == 0L) WaterTestKit.wantsTo(helper, c, 13, 8);
                boolean burning = level.m_8055_(fire).m_204336_(BlockTags.f_13076_);
                boolean lit = CampfireBlock.m_51319_(level.m_8055_(campfire));
                // In phases 0 and 1 the fire and campfire must both stay burning every tick: phase
                // 0 has dousing off, phase 1 dousing on but mobGriefing off. Each phase lasts 150
                // ticks.
                if (phase[0] < 2L) {
                    if (!burning || !lit) {
                        helper.m_177284_((phase[0] == 0L ? "dousesFire off" : "mobGriefing off")
                                + ": the fire " + (burning ? "burns" : "is out") + ", the campfire " + (lit ? "lit" : "out"));
                    }
                    // Next phase with a fresh carrier: dousing on, then mob griefing allowed as well.
                    if (since >= 150L) {
                        c.m_146870_();
                        carrier[0] = WaterTestKit.carrier(helper, 2, 8);
                        WaterTestKit.wantsTo(helper, carrier[0], 13, 8);
                        phase[0] += 1L;
                        phase[1] = helper.m_177436_();
                        phase[2] = carrier[0].getWater();
                        SZConfig.testWaterDousesFire = true;
                        // The rule is set from the new phase number, so entering phase 1 turns
                        // mobGriefing off and entering phase 2 turns it on.
                        level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(phase[0] == 2L, level.m_7654_());
                    }
                    return;
                }
                // In phase 2 both must go out within 400 ticks, at a cost of water below the
                // phase's starting amount.
                if (!burning && !lit) {
                    helper.m_246336_(c.getWater() < phase[2], "The fire went out for no water");
                    helper.m_177412_();
                } else if (since > 400L) {
                    helper.m_177284_("The fire " + (burning ? "burns" : "is out") + ", the campfire " + (lit ? "lit" : "out")
                            + WaterTestKit.describe(helper, c));
                }
            });
        });
    }

    /** It attacks no one, and takes no target even when the player hits it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_harmless", m_177042_ = 400)
    public static void carrierNeverFights(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            var villager = helper.m_177321_(EntityType.f_20492_, 6, 2, 8);
            var player = NestTestKit.player(helper, 4, 6);
            var carrier = WaterTestKit.carrier(helper, 5, 8);
            float villagerHealth = villager.m_21223_();
            float playerHealth = player.m_21223_();
            long from = helper.m_177436_();

            helper.m_177423_(() -> {
                long since = helper.m_177436_() - from;
                // For the first 200 ticks, neither the villager nor the player may lose health.
                if (since < 200L) {
                    helper.m_246336_(villager.m_21223_() >= villagerHealth && player.m_21223_() >= playerHealth,
                            "It hurt someone beside it");
                    return;
                }
                // At tick 200 the player hits it once for 1.0. From then on every tick must find
                // it with no target.
                if (since == 200L) carrier.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
                helper.m_246336_(carrier.m_5448_() == null,
                        "Hit by the player, it took a target: " + carrier.m_5448_());
                // At 240 ticks m_6779_ must be false for both the player and the villager, and the
                // barrel must still be whole.
                if (since >= 240L) {
                    helper.m_246336_(!carrier.m_6779_(player) && !carrier.m_6779_(villager),
                            "It may attack");
                    helper.m_246336_(carrier.hasBarrel(), "A blow from the player burst its barrel");
                    helper.m_177412_();
                }
            });
        });
    }

    /**
     * An arrow in the back bursts the barrel: the water is gone, its hands are empty,
     * and from then on it fights.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_burst", m_177042_ = 500)
    public static void barrelBurstsWhenShotFromBehind(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            // With yaw 0 the carrier faces +z, so an arrow starting 1.6 blocks toward -z at chest
            // height strikes its back.
            var carrier = WaterTestKit.still(helper, 4, 8, 0.0F);
            // Someone for it to attack once its barrel is gone.
            var villager = helper.m_177321_(EntityType.f_20492_, 9, 2, 8);
            Vec3 c = carrier.m_20182_();
            // Shot from behind.
            WaterTestKit.arrow(helper,
                    c.m_82520_(0.0, 1.2, -1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6);

            long[] burst = {-1L};
            helper.m_177423_(() -> {
                if (burst[0] < 0L) {
                    if (!carrier.hasBarrel()) {
                        burst[0] = helper.m_177436_();
                        // The burst must empty its water and its main hand, and its speed
                        // attribute must be 0.23.
                        helper.m_246336_(carrier.getWater() == 0 && carrier.m_21205_().m_41619_(),
                                "Burst, yet water " + carrier.getWater() + " and " + carrier.m_21205_() + " in hand");
                        var speed = carrier.m_21133_(Attributes.f_22279_);
                        helper.m_246336_(Math.abs(speed - 0.23) < 1.0e-6, "Burst, its speed is " + speed);
                        // Its AI is restored so the fight that follows can happen.
                        carrier.m_21557_(false); // let it move again
                    } else if (helper.m_177436_() > 40L) {
                        helper.m_177284_("The arrow in its back did not burst the barrel (health " + carrier.m_21223_() + ")");
                    }
                    return;
                }
                // Without its barrel, it fights.
                if (attacked(villager)) helper.m_177412_();
                else if (helper.m_177436_() - burst[0] > 300L)
                    helper.m_177284_("Burst, it did not fight" + WaterTestKit.describe(helper, carrier));
            });
        });
    }

    /** An arrow from the front hurts it but leaves the barrel whole. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_front", m_177042_ = 100)
    public static void shotFromTheFrontDoesNotBurst(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var carrier = WaterTestKit.still(helper, 4, 8, 0.0F);
            float health = carrier.m_21223_();
            Vec3 c = carrier.m_20182_();
            // This arrow starts 1.6 blocks toward +z, in front of a carrier facing +z.
            WaterTestKit.arrow(helper,
                    c.m_82520_(0.0, 1.2, 1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6); // shot from the front
            helper.m_177361_(() -> {
                // The hit must land, yet the barrel stays whole and the water full.
                helper.m_246336_(carrier.m_21223_() < health, "The arrow from the front missed");
                helper.m_246336_(carrier.hasBarrel() && carrier.getWater() == WaterCarrierZombie.maxWater(),
                        "An arrow from the front burst the barrel");
            });
        });
    }

    /**
     * A burst barrel turns the lava within 2 into obsidian and puts out a burning
     * zombie beside it, but leaves lava 4 away and lava beyond a doorway alone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_burst_quench", m_177042_ = 100)
    public static void burstQuenchesLavaBesideIt(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            var level = helper.m_177100_();
            // The carrier stands at (5,8). Lava at (6,1,8) and (3,1,8) lies within 2 on x, and
            // lava at (9,1,8) lies 4 away.
            BlockPos near = WaterTestKit.lava(helper, 6, 1, 8);
            BlockPos near2 = WaterTestKit.lava(helper, 3, 1, 8);
            BlockPos far = WaterTestKit.lava(helper, 9, 1, 8); // out of reach
            smallDoorwayAlongZ(helper, 5, 10);
            // Lava in front of and inside the doorway stays lava.
            BlockPos front = WaterTestKit.lava(helper, 5, 2, 9);
            BlockPos door = WaterTestKit.lava(helper, 5, 2, 10);
            // A burning zombie beside it.
            var burning = WaterTestKit.actor(helper, 4, 7);
            burning.m_21557_(true);
            burning.m_20254_(20);
            var carrier = WaterTestKit.still(helper, 5, 8, 0.0F);
            // Shot from behind.
            Vec3 c = carrier.m_20182_();
            WaterTestKit.arrow(helper,
                    c.m_82520_(0.0, 1.2, -1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6);
            helper.m_177361_(() -> {
                helper.m_246336_(!carrier.hasBarrel(), "The barrel did not burst");
                // After the burst, both near cells must be obsidian, the doorway cells still lava
                // sources, the far cell still lava, and the zombie put out.
                helper.m_246336_(level.m_8055_(near).m_60713_(Blocks.f_50080_)
                        && level.m_8055_(near2).m_60713_(Blocks.f_50080_),
                        "Lava within 2 is " + block(helper, near) + ", " + block(helper, near2));
                for (BlockPos p : List.of(front, door)) {
                    var state = level.m_8055_(p);
                    helper.m_246336_(WaterRules.isLava(state) && state.m_60819_().m_76170_(),
                            "The doorway's lava became " + block(helper, p) + " at " + rel(helper, p));
                }
                helper.m_246336_(WaterTestKit.isLava(helper, far), "Lava 4 away became " + block(helper, far));
                helper.m_246336_(!burning.m_6060_(), "The burning zombie beside it still burns");
                WaterTestKit.noWater(helper);
                WaterTestKit.drain(helper);
            });
        });
    }

    /** A burst barrel spares the curtain of a doorway. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_burst_curtain", m_177042_ = 100)
    public static void burstSparesACurtainedDoorway(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A doorway with flowing water in it, lava above and a spread beside it; the burst
            // must leave the opening passable and turn only the spread to cobblestone.
            WaterTestKit.doorway(h, 8, 8);
            // A lava source at y 4 above the doorway at (8,8) feeds flowing cells at y 3 and y 2;
            // spread puts more lava around the foot.
            WaterTestKit.lava(h, 8, 4, 8);
            BlockPos head = WaterTestKit.flowing(h, 8, 3, 8, 8, true);
            BlockPos feet = WaterTestKit.flowing(h, 8, 2, 8, 8, true);
            WaterTestKit.spread(h, 8, 2, 8);
            // (7,2,8) lies in front of the opening and (7,2,7) beside that; the carrier bursts at
            // (6,6).
            BlockPos front = at(h, 7, 2, 8);
            BlockPos spread = at(h, 7, 2, 7);
            WaterCarrierZombie carrier = WaterTestKit.still(h, 6, 6, 0.0F);
            Vec3 c = carrier.m_20182_();
            WaterTestKit.arrow(h, c.m_82520_(0.0, 1.2, -1.6), c.m_82520_(0.0, 1.2, 0.0), 1.6);
            h.m_177361_(() -> {
                h.m_246336_(!carrier.hasBarrel(), "The barrel did not burst");
                // The head, feet and front cells must all have no collision shape after the burst,
                // while the side cell must be cobblestone.
                for (BlockPos p : List.of(head, feet, front)) {
                    h.m_246336_(level.m_8055_(p).m_60812_(level, p).m_83281_(),
                            "The burst walled the doorway at " + rel(h, p) + ": "
                            + block(h, p));
                }
                h.m_246336_(level.m_8055_(spread).m_60713_(Blocks.f_50652_),
                        "The spread beside it is " + block(h, spread) + ", not cobblestone");
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
            });
        });
    }

    /** A dead carrier drops none of its buckets or its barrel. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_drops", m_177042_ = 100)
    public static void bucketAndBarrelNeverDrop(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 5, 8);
            ServerPlayer player = NestTestKit.player(h, 3, 8);
            // Items are cleared first, so any item entity found later came from the carrier's
            // death.
            RaidTestKit.clearItems(h);
            // 200 damage from the player kills it. After 10 ticks no item entity may hold any of
            // the three listed items.
            carrier.m_6469_(level.m_269111_().m_269075_(player), 200.0F);
            h.m_177306_(10L, () -> {
                h.m_246336_(!carrier.m_6084_(), "It did not die");
                for (ItemEntity item : WaterTestKit.items(h)) {
                    ItemStack stack = item.m_32055_();
                    h.m_277053_(stack.m_150930_(Items.f_42446_) || stack.m_150930_(Items.f_42447_)
                                    || stack.m_150930_(Items.f_42768_),
                            "It dropped " + stack);
                }
                RaidTestKit.clearItems(h);
                h.m_177412_();
            });
        });
    }

    /** Water and barrel survive a save, and a nest gives its burst carrier a new barrel. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_save", m_177042_ = 500)
    public static void carrierSaveKeepsItsBarrel(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Today is the overworld day time divided by 24000 ticks per day; full is the
            // carrier's maximum water.
            long today = level.m_7654_().m_129783_().m_46468_() / 24_000L;
            int full = WaterCarrierZombie.maxWater();

            // Save and reload: water and the whole barrel survive.
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 3, 3);
            // A carrier with 5 water is saved into a tag and loaded into a new entity, which must
            // keep 5 water, the barrel and burst day -1.
            carrier.setWater(5);
            WaterCarrierZombie copy = ModEntities.WATER_CARRIER.get().m_20615_(level);
            copy.m_20258_(carrier.m_20240_(new CompoundTag()));
            h.m_246336_(copy.getWater() == 5 && copy.hasBarrel() && copy.burstDay() == -1,
                    "Loaded: water " + copy.getWater() + ", barrel " + copy.hasBarrel()
                            + ", burst day " + copy.burstDay());

            // Loaded from a save 1200 ticks old: the water has filled up again.
            CompoundTag old = carrier.m_20240_(new CompoundTag());
            // SavedAt is backdated 1200 ticks in a fresh save, and the copy loaded from it must
            // come back full.
            old.m_128356_("SavedAt", level.m_46467_() - 1200L);
            copy = ModEntities.WATER_CARRIER.get().m_20615_(level);
            copy.m_20258_(old);
            h.m_246336_(copy.getWater() == full,
                    "Saved 1200 ticks ago, it has " + copy.getWater() + " water");

            // Burst and reloaded: no barrel, no water, and today as its burst day.
            carrier.burst(level);
            copy = ModEntities.WATER_CARRIER.get().m_20615_(level);
            copy.m_20258_(carrier.m_20240_(new CompoundTag()));
            h.m_246336_(!copy.hasBarrel() && copy.getWater() == 0 && copy.burstDay() == today,
                    "A burst barrel loaded as " + copy.hasBarrel() + ", water " + copy.getWater()
                            + ", day " + copy.burstDay());
            carrier.m_146870_();

            // A carrier that burst yesterday gets a new barrel in its nest; one with no nest does not.
            Nest n = NestTestKit.foundMini(h, 2);
            NestManager.layout(n);
            BlockPos home = null;
            // Finds the first cell at y 2, scanning x then z, that lies in the nest's claim and is
            // standable; both loops stop once it is found.
            for (int x = 1; x <= 14 && home == null; x++) {
                for (int z = 1; z <= 14 && home == null; z++) {
                    BlockPos p = at(h, x, 2, z);
                    if (NestManager.nestAt(level, p) == n && LavaScan.standable(level, p)) {
                        home = p;
                    }
                }
            }
            h.m_246336_(home != null, "No standable cell in the MINI's claim");
            // Back to relative coordinates, because the kit spawns by relative x and z.
            BlockPos homeRel = home.m_121996_(h.m_177449_(BlockPos.f_121853_));
            WaterCarrierZombie resident = WaterTestKit.carrier(h, homeRel.m_123341_(), homeRel.m_123343_());
            WaterCarrierZombie stray = WaterTestKit.carrier(h, 2, 13);
            for (WaterCarrierZombie w : List.of(resident, stray)) {
                // Both carriers get Barrel false and BurstDay yesterday written into their saved
                // data, then read it back through m_7378_.
                CompoundTag tag = w.m_20240_(new CompoundTag());
                tag.m_128379_("Barrel", false);
                tag.m_128356_("BurstDay", today - 1);
                w.m_7378_(tag);
            }
            // Only the resident is linked to the nest, as a FORAGER; the stray stays without a
            // nest.
            NestPopulation.link(level, n, resident, Job.FORAGER, true);
            NestTestKit.watcher(h, 2, 5);
            h.m_246336_(!resident.hasBarrel() && !stray.hasBarrel(), "Not burst to begin with");
            h.m_177361_(() -> {
                // The resident must end with a barrel and full water, and the stray must still
                // have none.
                h.m_246336_(resident.hasBarrel() && resident.getWater() == full,
                        "The resident got no new barrel" + WaterTestKit.describe(h, resident)
                                + " in its nest: "
                                + (NestManager.nestAt(level, resident.m_20183_()) == n));
                h.m_246336_(!stray.hasBarrel(), "A carrier with no nest got a new barrel");
                resident.m_146870_();
                stray.m_146870_();
            });
        });
    }

    /** A call for help with lava near brings a carrier; one far from lava, or from a dry carrier, does not. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_help", m_177042_ = 100)
    public static void carrierAnswersHelpWithLavaNear(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            BlockPos origin = h.m_177449_(BlockPos.f_121853_);
            // The floor row has to lie 6 to 9 blocks into its section.
            int y = origin.m_123342_() + 2;
            h.m_246336_(Math.floorMod(y, 16) >= 6 && Math.floorMod(y, 16) <= 9,
                    "The arena's floor is not 6 off its section's ends: " + y);

            // The far actor stands in the middle of a section; the lava goes in the corner
            // away from it, with the near actor beside the lava.
            int fx = inOneSection(origin.m_123341_());
            int fz = inOneSection(origin.m_123343_());
            int lx = fx >= 8 ? 1 : 14;
            int lz = fz >= 8 ? 1 : 14;
            WaterTestKit.lava(h, lx, 1, lz);
            Zombie near = WaterTestKit.actor(h, lx == 1 ? 2 : 13, lz);
            Zombie far = WaterTestKit.actor(h, fx, fz);
            // The carrier stands next to the far actor, shifted to 8 when fx or fz is 7, so the
            // two never share a cell.
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, fx == 7 ? 8 : 7, fz == 7 ? 8 : 7);
            Vec3 goal = Vec3.m_82539_(at(h, 7, 2, 7));
            ZombieMind mind = ZombieMind.get(carrier);

            // A call from the actor beside the lava must give the carrier HELP interest.
            HordeCall.callForHelp(near, goal, true);
            h.m_246336_(mind.interest() == ZombieMind.Interest.HELP,
                    "A call for help at a moat did not bring it: " + mind.interest());

            // The interest is cleared, so the next two calls start from nothing.
            mind.clearInterest();
            HordeCall.callForHelp(far, goal, true);
            h.m_246336_(mind.interest() == null,
                    "A call for help far from lava brought it: " + mind.interest());

            // With no water, even a call from beside the lava must leave it without interest.
            carrier.setWater(0);
            HordeCall.callForHelp(near, goal, true);
            h.m_246336_(mind.interest() == null,
                    "A dry carrier answered a call for help: " + mind.interest());
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    /** The first offset from 1 to 14 whose coordinate lies 6 to 9 blocks into its section. */
    private static int inOneSection(int origin) {
        // E.g. origin 37 gives 1, since 38 mod 16 is 6; origin -20 gives 10, since floorMod(-10,
        // 16) is 6. Fourteen consecutive offsets hit fourteen of the sixteen residues, so at least
        // two of 6 to 9 are always among them.
        for (int a = 1; a <= 14; a++) {
            int m = Math.floorMod(origin + a, 16);
            if (m >= 6 && m <= 9) return a;
        }
        throw new IllegalStateException("no such coordinate");
    }

    /** No natural spawn table names the Water Carrier; it comes from its egg or the nest command. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_natural", m_177042_ = 100)
    public static void carrierNeverSpawnsNaturally(GameTestHelper h) {
        setup(h);
        EntityType<?> type = ModEntities.WATER_CARRIER.get();
        Registry<Biome> biomes = h.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        int looked = 0;
        // Every registered biome, every mob category: no spawner entry may name the carrier's
        // type.
        for (Biome biome : biomes) {
            for (MobCategory category : MobCategory.values()) {
                for (MobSpawnSettings.SpawnerData data
                        : biome.m_47518_().m_151798_(category).m_146338_()) {
                    h.m_246336_(data.f_48404_ != type,
                            "The Water Carrier spawns naturally in " + biomes.m_7981_(biome));
                }
            }
            looked++;
        }
        // More than 10 biomes must have been looked at, so an empty registry cannot pass the loop
        // above.
        h.m_246336_(looked > 10, "Only " + looked + " biomes");
        // The carrier's spawn placement must be NO_RESTRICTIONS, and the spawn egg item must make
        // its type.
        h.m_246336_(SpawnPlacements.m_21752_(type)
                        == SpawnPlacements.Type.NO_RESTRICTIONS,
                "It has a spawn placement");
        h.m_246336_(ModItems.WATER_CARRIER_SPAWN_EGG.get() instanceof SpawnEggItem egg
                        && egg.m_43228_(null) == type,
                "No spawn egg of the Water Carrier");

        // The nest add command knows it, as a special resident.
        h.m_246336_(ResidentKind.COMMAND_KINDS.contains("water_carrier"),
                "nest add knows no water_carrier");
        // Both words are resolved with no nest, seed 1, day 10, the level's difficulty and false;
        // the carrier word must give a special kind.
        String kind = ResidentKind.forCommand("water_carrier", null,
                RandomSource.m_216335_(1L), 10L, h.m_177100_().m_46791_(), false);
        String miner = ResidentKind.forCommand("miner_iron", null,
                RandomSource.m_216335_(1L), 10L, h.m_177100_().m_46791_(), false);
        h.m_246336_(("zenrovel:water_carrier#-").equals(kind)
                        && ResidentKind.parse(kind).isSpecial(),
                "nest add water_carrier adds " + kind);
        h.m_246336_(("minecraft:zombie#miner:iron").equals(miner),
                "nest add miner_iron adds " + miner);
        h.m_177412_();
    }

    /** Neither the lava scans nor a carrier heading far out load a chunk. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_noload", m_177042_ = 600)
    public static void scansNeverLoadAChunk(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // Scans from the arena's edge out toward points far beyond it.
            WaterTestKit.lava(h, 14, 1, 8);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 13, 8);
            ZombieMind mind = ZombieMind.get(carrier);
            Vec3 farOut = Vec3.m_82539_(at(h, 313, 2, 8));
            int chunks = RaidTestKit.loadedChunks(level);
            BlockPos edge = at(h, 14, 2, 8);
            // A target scan toward 54 east with a final 12, a water search of radius 64 and a lava
            // check of radius 6, all from the edge, must leave the loaded-chunk count unchanged.
            LavaScan.targets(level, Vec3.m_82539_(edge), edge,
                    Vec3.m_82539_(at(h, 54, 2, 8)), p -> false, true, 12);
            LavaScan.findWater(level, edge, 64, 4, 4);
            LavaScan.anyLavaNear(level, edge, 6);
            int after = RaidTestKit.loadedChunks(level);
            h.m_246336_(after == chunks,
                    "The scans loaded chunks: " + chunks + " -> " + after);

            // Once the chunks beyond the edge have stayed the same for 40 ticks, the carrier is
            // called far out every 50 ticks, and no further chunk on its way may load.
            int cx = edge.m_123341_() >> 4;
            int cz = edge.m_123343_() >> 4;
            List<java.util.Set<Long>> before = new ArrayList<>(List.of(
                    loadedChunks(level, cx + 4, cx + 20, cz - 3, cz + 3)));
            // from[0]: the last tick the loaded chunks changed; from[1]: the tick they settled.
            long[] from = {h.m_177436_(), -1};
            h.m_177423_(() -> {
                java.util.Set<Long> now = loadedChunks(level, cx + 4, cx + 20, cz - 3, cz + 3);
                // Until the window has stayed the same for 40 ticks, each change restarts the
                // wait.
                if (from[1] < 0) {
                    if (!now.equals(before.get(0))) {
                        before.set(0, now);
                        from[0] = h.m_177436_();
                    } else if (h.m_177436_() - from[0] >= 40) {
                        from[1] = h.m_177436_();
                    }
                    return;
                }
                long since = h.m_177436_() - from[1];
                // Every 50 ticks after settling, the carrier gets a horde call toward farOut with
                // weight 30.
                if (since % 50 == 0) mind.offerInterest(ZombieMind.Interest.HORDE_CALL,
                        farOut, 30.0F, true, level.m_46467_());
                // Any chunk in the window that was not loaded in the settled snapshot fails the
                // test; the run ends 200 ticks after settling.
                now.removeAll(before.get(0));
                h.m_246336_(now.isEmpty(),
                        "Chunks on its way were loaded (x, z from the edge's chunk): "
                                + now.stream().map(k -> ChunkPos.m_45592_(k) - cx + ","
                                + (ChunkPos.m_45602_(k) - cz)).collect(Collectors.joining(" "))
                                + " at tick " + since + WaterTestKit.describe(h, carrier));
                if (since >= 200) {
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    private static Set<Long> loadedChunks(ServerLevel level, int cx0, int cx1, int cz0, int cz1) {
        // A chunk counts as loaded when m_7131_ returns non-null. Keys come from ChunkPos, so the
        // messages above can unpack them back to x and z.
        Set<Long> loaded = new HashSet<>();
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                if (level.m_7726_().m_7131_(x, z) != null) loaded.add(ChunkPos.m_45589_(x, z));
            }
        }
        return loaded;
    }

    /** A bucket thrown at a high lavafall quenches its source and opens the way. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw", m_177042_ = 1000)
    public static void bucketQuenchesAHighLavafall(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The kit builds the lavafall corridor and returns its high source. The carrier starts
            // at (3,8) and is kept wanting to reach (14,8).
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            long[] quenched = {-1};
            boolean[] thrown = {false};
            h.m_177423_(() -> {
                // Latches true as soon as any thrown bucket exists.
                thrown[0] |= !WaterTestKit.buckets(h).isEmpty();
                if (quenched[0] < 0) {
                    // When the source first reads obsidian, a bucket must already have been thrown
                    // and exactly 4 water spent. Otherwise the test fails at tick 400.
                    if (level.m_8055_(source).m_60713_(Blocks.f_50080_)) {
                        quenched[0] = h.m_177436_();
                        // The quench has to come from a thrown bucket, at a cost of 4 water.
                        h.m_246336_(thrown[0],
                                "The source was quenched, but no bucket was thrown");
                        h.m_246336_(carrier.getWater() == full - 4,
                                "The throw cost " + (full - carrier.getWater()) + " water");
                    } else if (h.m_177436_() > 400L) {
                        h.m_177284_("No bucket quenched the source within 400 ticks: "
                                + block(h, source) + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }

                // The way is open once no lava is left in the corridor and the carrier is past it.
                int lava = lavaIn(h, 1, 14, 2, 9, 7, 9);
                if (lava == 0 && carrier.m_20185_() > at(h, 11, 2, 8).m_123341_()) {
                    // No cobblestone may lie in the corridor's floor box, since cobblestone there
                    // would mean it splashed the draining fall.
                    for (BlockPos p : BlockPos.m_121940_(at(h, 1, 1, 7), at(h, 14, 2, 9))) {
                        h.m_277053_(level.m_8055_(p).m_60713_(Blocks.f_50652_),
                                "It splashed the draining lavafall at " + rel(h, p));
                    }
                    h.m_246336_(WaterTestKit.buckets(h).isEmpty(), "A bucket is still about");
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (h.m_177436_() - quenched[0] > 550L) {
                    StringBuilder left = new StringBuilder();
                    for (BlockPos p : BlockPos.m_121940_(at(h, 1, 2, 7), at(h, 14, 9, 9))) {
                        if (WaterTestKit.isLava(h, p)) left.append(' ').append(rel(h, p))
                                .append(' ').append(level.m_6425_(p).m_76186_());
                    }
                    h.m_177284_("The way did not open: lava at" + left + WaterTestKit.describe(h, carrier));
                }
            });
        });
    }

    /** With no clear arc to the source, the carrier never throws at it and gives it up. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_arc", m_177042_ = 500)
    public static void bucketThrowNeedsAClearArc(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Glass panes around the lavafall's column hide the source from any throw.
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            List<BlockPos> ring = new ArrayList<>();
            // Eight panes per layer around the column at (10,8), for y 6 to 9, 32 in all, block
            // every line of throw to the source.
            for (int y = 6; y <= 9; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        ring.add(new BlockPos(10 + dx, y, 8 + dz));
                    }
                }
            }
            WaterTestKit.panes(h, ring);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            // It must never throw, and within 400 ticks it has to blacklist the source.
            boolean[] skipped = {false};
            // No bucket may ever exist. The blacklist flag latches, and at tick 400 the source
            // must have been given up, no water spent and the source still lava.
            h.m_177423_(() -> {
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown at the source behind glass");
                skipped[0] |= carrier.blacklisted(source);
                if (h.m_177436_() >= 400L) {
                    h.m_246336_(skipped[0],
                            "The source behind glass was never given up" + WaterTestKit.describe(h, carrier));
                    h.m_246336_(carrier.getWater() == full && WaterTestKit.isLava(h, source),
                            "Water " + carrier.getWater() + ", the source " + block(h, source)
                                    + WaterTestKit.describe(h, carrier));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /** The search for a throwing stand samples a bounded number of points, and none while the arm rests. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_cost", m_177042_ = 100)
    public static void throwStandSearchIsBounded(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The Brute's throw chance is off, so only the carrier's own stand search is measured.
            SZConfig.testBruteThrowChance = false;
            // The lavafall wrapped in glass: no stand can reach the source.
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            List<BlockPos> ring = new ArrayList<>();
            for (int y = 6; y <= 9; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx != 0 || dz != 0) ring.add(new BlockPos(10 + dx, y, 8 + dz));
                    }
                }
            }
            WaterTestKit.panes(h, ring);
            // A still carrier at (3,8) with yaw -90 faces +x toward the lavafall.
            WaterCarrierZombie carrier = WaterTestKit.still(h, 3, 8, -90.0F);

            // The static samples counter is read before and after one search; the elapsed time is
            // only printed.
            long before = ThrownBucket.samples;
            long t0 = System.nanoTime();
            BlockPos stand = ThrowBucketGoal.findStand(level, carrier, source);
            long used = ThrownBucket.samples - before;
            long micros = (System.nanoTime() - t0) / 1000L;
            // With every line blocked, the search must find no stand within 3000 sampled points.
            h.m_246336_(stand == null && used <= 3000L,
                    "The stand search sampled " + used + " points of flights (" + micros
                            + " us), found " + stand);

            // Hit during the wind-up, it may not wind up again at once.
            BruteZombie brute = emptyBrute(h, 5, 8);
            // Throw state 1 is set directly and a hit follows, after which mayWindUp must be
            // false.
            carrier.setThrowState((byte) 1);
            carrier.m_6469_(level.m_269111_().m_269264_(), 1.0F);
            h.m_246336_(!carrier.mayWindUp(), "Hit during the wind-up, it may wind up again at once");

            // While its arm rests, offering the source samples nothing, asks no Brute and
            // leaves the source off the blacklist.
            before = ThrownBucket.samples;
            // With the arm resting, offerHigh must not start, must sample no points, must ask no
            // Brute and must leave the source off the blacklist.
            boolean underWay = carrier.offerHigh(level, source);
            long sampled = ThrownBucket.samples - before;
            h.m_246336_(!underWay && sampled == 0L && carrier.pendingBrute() == null
                            && !brute.askedByCarrier(level.m_46467_()) && !carrier.blacklisted(source),
                    "Its arm resting: under way " + underWay + ", sampled " + sampled
                            + ", Brute asked " + (carrier.pendingBrute() != null)
                            + ", the source left alone " + carrier.blacklisted(source));
            WaterTestKit.drain(h);
            h.m_177412_();
        });
    }

    /**
     * A hit during the wind-up cancels the throw: no bucket flies, no
     * water is spent, and the carrier winds up again only after a while.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_hit", m_177042_ = 800)
    public static void hitDuringWindUpCancelsTheThrow(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WaterTestKit.lavafallCorridor(h, 10, 10);
            ServerPlayer player = NestTestKit.player(h, 2, 12);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            // Water is read before any throw, so a cancelled throw must leave it unchanged.
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // The tick of the hit, -1 until it has wound up once; it must wind up by tick 300.
            long[] t = {-1};
            h.m_177423_(() -> {
                if (t[0] < 0) {
                    // Hit it by the player as soon as it winds up
                    if (carrier.getThrowState() == 1) {
                        carrier.m_6469_(level.m_269111_().m_269075_(player),
                                1.0f);
                        t[0] = h.m_177436_();
                    } else if (h.m_177436_() > 300) {
                        h.m_177284_(
                                "It never wound up a throw"
                                        + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                long since = h.m_177436_() - t[0];
                // The tick of the hit itself is skipped, because the throw state may not have
                // changed yet.
                if (since == 0) {
                    return; // Same tick as the hit
                }
                // Seeing it wind up again ends the test, and it must be at least 100 ticks after
                // the hit.
                if (carrier.getThrowState() == 1) {
                    h.m_246336_(since >= 100,
                            "It wound up again " + since
                                    + " ticks after the hit");
                    WaterTestKit.drain(h);
                    h.m_177412_();
                    return;
                }
                // Until then, every tick must find no bucket in the air and no water spent; past
                // 400 ticks without a new wind-up, the test fails.
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket flew although the wind-up was hit");
                h.m_246336_(carrier.getWater() == full,
                        "The cancelled throw cost "
                                + (full - carrier.getWater()) + " water");
                if (since > 400) {
                    h.m_177284_(
                            "It never tried again" + WaterTestKit
                                    .describe(h, carrier));
                }
            });
        });
    }

    /**
     * A source 13 up is out of reach: no bucket is thrown at it, it stays
     * lava and the carrier spends no water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_high", m_177042_ = 500)
    public static void tooHighStaysADefence(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A second argument of 15 rather than 10 puts the source higher, beyond the reach the
            // carrier throws to.
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 15);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // No bucket may ever fly. At tick 400 the source must still be lava, with full water
            // and no swings.
            h.m_177423_(() -> {
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown at a source 13 up");
                if (h.m_177436_() >= 400) {
                    h.m_246336_(WaterTestKit.isLava(h, source)
                                    && carrier.getWater() == full
                                    && carrier.swings == 0,
                            "The source is " + block(h, source)
                                    + WaterTestKit.describe(h, carrier));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A lava trough on top of a wall that feeds nothing in the carrier's
     * way is no target: the scan finds nothing up there, and neither the
     * carrier nor a Brute goes for it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_pool", m_177042_ = 500)
    public static void highLavaFeedingNothingIsLeftAlone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBruteThrowChance = true;
            // A solid stone wall across the arena
            for (int x = 8; x <= 10; x++) {
                for (int z = 1; z <= 14; z++) {
                    for (int y = 2; y <= 8; y++) {
                        h.m_177107_(x, y, z, Blocks.f_50069_);
                    }
                }
            }
            // Lava sources on top of the wall at z 2 to 5 and at z 10, with three flowing cells on
            // either side of z 10; all of it lies up on the wall, away from the carrier's way.
            List<BlockPos> trough = new ArrayList<>();
            for (int z = 2; z <= 5; z++) {
                trough.add(WaterTestKit.lava(h, 9, 8, z));
            }
            trough.add(WaterTestKit.lava(h, 9, 8, 10));
            for (int d = 1; d <= 3; d++) {
                trough.add(WaterTestKit.flowing(h, 9, 8, 10 - d, 8 - 2 * d,
                        false));
                trough.add(WaterTestKit.flowing(h, 9, 8, 10 + d, 8 - 2 * d,
                        false));
            }
            // The scan itself must find no target up there
            BlockPos feet = at(h, 7, 2, 8);
            // The scan from (7,2,8) toward (14,2,8), with the configured high reach, must return
            // no target at all.
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(feet), feet,
                    Vec3.m_82539_(at(h, 14, 2, 8)), p -> false, true,
                    SZConfig.waterHighReach());
            h.m_246336_(targets.isEmpty(),
                    "The scan took lava up there that feeds nothing in the "
                            + "way: " + describe(h, targets));
            // A Brute nearby that could lift the carrier
            emptyBrute(h, 3, 4);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // Every tick: no bucket, no Brute asked, not riding anything, throw state 0.
            h.m_177423_(() -> {
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown at the trough"
                                + WaterTestKit.describe(h, carrier));
                // No Brute asked, not ridden, not throwing
                h.m_246336_(carrier.pendingBrute() == null
                                && carrier.m_20202_() == null
                                && carrier.getThrowState() == 0,
                        "It went for the trough (a Brute asked, a ride or a "
                                + "throw)" + WaterTestKit.describe(h, carrier));
                if (h.m_177436_() >= 400) {
                    // At tick 400 the water must be full, with no swings, and every trough cell
                    // still lava.
                    h.m_246336_(carrier.getWater() == full
                                    && carrier.swings == 0,
                            "It spent water at the wall"
                                    + WaterTestKit.describe(h, carrier));
                    h.m_246336_(trough.stream()
                                    .allMatch(p -> WaterTestKit.isLava(h, p)),
                            "The trough was quenched at " + trough.stream()
                                    .filter(p -> !WaterTestKit.isLava(h, p))
                                    .map(p -> rel(h, p))
                                    .collect(Collectors.joining(" ")));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A thrown bucket quenches only where the gates allow: with
     * mobGriefing off, a claim on the source, the thrower gone or the
     * source in an absent neighbour's yard, the source stays lava.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_gates", m_177042_ = 600)
    public static void thrownBucketRespectsTheGates(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testRaidHouseExtent = 3;
            // A stone column at (9,8), y 2 to 7, and stone on its four sides at y 8 form a cup for
            // the source at (9,8,8).
            for (int y = 2; y <= 7; y++) {
                h.m_177107_(9, y, 8, Blocks.f_50069_);
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                h.m_177107_(9 + d.m_122429_(), 8, 8 + d.m_122431_(),
                        Blocks.f_50069_);
            }
            BlockPos source = WaterTestKit.lava(h, 9, 8, 8);
            // Cases run in this order, and index 0 is the control: it has to quench, or the other
            // four would prove nothing.
            String[] cases = {"nothing in the way", "mobGriefing off",
                    "a claim on the source", "the thrower gone",
                    "an absent neighbour's yard"};
            WaterCarrierZombie[] carrier = {null};
            // [0] is the current case index, starting at -1 so the first increment gives 0; [1] is
            // the tick of the case's throw, -1 while no throw is in flight.
            long[] t = {-1, -1};
            h.m_177423_(() -> {
                // Once the case's bucket is gone, check the source and
                // reset for the next case
                if (t[1] >= 0 && h.m_177436_() - t[1] > 2
                        && WaterTestKit.buckets(h).isEmpty()) {
                    int k = (int) t[0];
                    boolean quenched = level.m_8055_(source)
                            .m_60713_(Blocks.f_50080_);
                    // Case 0 is the control: a source that accepts the
                    // water has to be quenched, or the negative cases
                    // prove nothing
                    h.m_246336_(k == 0 ? quenched : WaterTestKit.isLava(h, source),
                            cases[k] + ": the source is " + block(h, source));
                    // The gates are reset after each case: mobGriefing back on, claims cleared,
                    // the thrower removed.
                    level.m_46469_()
                            .m_46170_(GameRules.f_46132_)
                            .m_46246_(true, level.m_7654_());
                    // Claims are cleared per case
                    WaterTestKit.Claims.clear();
                    if (carrier[0] != null) {
                        carrier[0].m_146870_();
                    }
                    if (k == cases.length - 1) {
                        WaterTestKit.drain(h);
                        h.m_177412_();
                        return;
                    }
                    // Put the lava source back for the next case
                    level.m_7731_(source, Blocks.f_49991_.m_49966_(), 3);
                    t[1] = -1;
                }
                if (t[1] < 0) {
                    // Each case's gate goes up before its carrier is spawned: the rule off for
                    // case 1, a claim for case 2, an absent owner at (11,10) for case 4. Case 3 is
                    // handled after the throw.
                    int k = (int) ++t[0];
                    if (k == 1) {
                        level.m_46469_()
                                .m_46170_(GameRules.f_46132_)
                                .m_46246_(false, level.m_7654_());
                    } else if (k == 2) {
                        WaterTestKit.Claims.denyDestroy(source);
                    } else if (k == 4) {
                        RaidTestKit.absent(h, 11, 10);
                    }
                    // A still carrier facing the source throws at it
                    WaterCarrierZombie c = WaterTestKit.still(h, 3, 8,
                            -90.0f);
                    carrier[0] = c;
                    // The throw is made directly, from the hand point with aim's velocity, so
                    // every case throws along the same arc.
                    Vec3 from = ThrowBucketGoal.handPoint(c.m_20182_(),
                            source);
                    Vec3 velocity = ThrownBucket.aim(level, from, source);
                    h.m_246336_(velocity != null, "No arc into the cup");
                    c.throwBucket(level, source, from, velocity);
                    // The thrower is gone while the bucket flies
                    if (k == 3) {
                        c.m_146870_();
                    }
                    t[1] = h.m_177436_();
                }
            });
        });
    }

    /**
     * A bucket thrown at a villager neither hurts it nor leaves items or
     * water behind.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_safe", m_177042_ = 200)
    public static void thrownBucketNeverHurtsOrDrops(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // No items about before the throw
            RaidTestKit.clearItems(h);
            // A still carrier facing +x and a villager at (8,2,8), four blocks away.
            WaterCarrierZombie carrier = WaterTestKit.still(h, 3, 8,
                            -90.0f);
            Villager villager = h.m_177321_(
                    EntityType.f_20492_, 8, 2,
                    8);
            float health = villager.m_21223_();
            // Aimed at the villager's chest
            BlockPos chest = at(h, 8, 3, 8);
            Vec3 from = ThrowBucketGoal.handPoint(carrier.m_20182_(),
                    chest);
            Vec3 velocity = ThrownBucket.aim(level, from, chest);
            h.m_246336_(velocity != null, "No arc at the villager");
            carrier.throwBucket(level, chest, from, velocity);
            long from0 = h.m_177436_();
            // Latches true as soon as any bucket exists.
            boolean[] flew = {false};
            h.m_177423_(() -> {
                flew[0] |= !WaterTestKit.buckets(h).isEmpty();
                // After 80 ticks a bucket must have flown and be gone, the villager alive at no
                // less than its starting health, and no item lying about.
                if (h.m_177436_() - from0 < 80) {
                    return;
                }
                h.m_246336_(flew[0], "No bucket flew");
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "The bucket is still about");
                h.m_246336_(villager.m_6084_()
                                && villager.m_21223_() >= health,
                        "The bucket hurt the villager");
                h.m_246336_(WaterTestKit.items(h).isEmpty(),
                        "Items lie about: " + WaterTestKit.items(h));
                WaterTestKit.noWater(h);
                h.m_177412_();
            });
        });
    }

    /** Places a Brute without an imp. */
    private static BruteZombie emptyBrute(GameTestHelper h, int x, int z) {
        // The Brute is placed at y 2, on the arena floor, with its imp turned off.
        BruteZombie brute = h.m_177168_(
                ModEntities.BRUTE.get(), x, 2,
                z);
        brute.setHasImp(false);
        return brute;
    }

    /**
     * A Brute picks the carrier up and throws it at the source: the
     * splash in flight quenches it for one water, and no bucket is
     * thrown.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_brute_throw", m_177042_ = 700)
    public static void bruteThrowsTheCarrierAtTheSource(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Throw chance on and zero aim error, so the Brute's throw should hit the source.
            SZConfig.testBruteThrowChance = true;
            // No aim error
            SZConfig.testBruteThrowError = 0.0;
            // The source is set at x 11, the Brute at (2,8), and the carrier between them at
            // (6,8).
            BlockPos source = WaterTestKit.lavafallCorridor(h, 11, 10);
            BruteZombie brute = emptyBrute(h, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 6, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            boolean[] lifted = {false};
            h.m_177423_(() -> {
                // Latches true once the carrier is seen riding this Brute.
                lifted[0] |= carrier.m_20202_() == brute;
                // Until the source reads obsidian the test waits, failing after tick 600.
                if (!level.m_8055_(source).m_60713_(Blocks.f_50080_)) {
                    if (h.m_177436_() > 600) {
                        h.m_177284_(
                                "The Brute's throw did not quench the source"
                                        + " (picked up: " + lifted[0]
                                        + ", Brute " + brute.getState() + ")"
                                        + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // When the source goes, the carrier must have been picked up, exactly one water
                // spent, and no bucket thrown.
                h.m_246336_(lifted[0],
                        "The source went, but the Brute never picked the "
                                + "carrier up");
                h.m_246336_(carrier.getWater() == full - 1,
                        "The splash in flight cost "
                                + (full - carrier.getWater()) + " water");
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket was thrown as well");
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /**
     * With an aim error of 3.5 blocks the Brute's throw misses: the source
     * stays lava, the Brute does not pick the carrier up again within 300
     * ticks, and the carrier lands.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_brute_miss", m_177042_ = 900)
    public static void bruteThrowCanMiss(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Throw chance on, 3.5 blocks of aim error, and the bucket throw off, so the Brute's
            // throw is the only way to reach the source.
            SZConfig.testBruteThrowChance = true;
            SZConfig.testBruteThrowError = 3.5;
            SZConfig.testThrowBucket = false;
            BlockPos source = WaterTestKit.lavafallCorridor(h, 11, 10);
            BruteZombie brute = emptyBrute(h, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 6, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // Tick of the throw, pick-ups so far, riding last tick
            long[] t = {-1, 0, 0};
            h.m_177423_(() -> {
                boolean riding = carrier.m_20202_() == brute;
                // A pick-up counts only on the tick riding starts.
                if (riding && t[2] == 0) {
                    t[1]++;
                }
                // The throw is taken as the tick riding stops while throw state is 2, and only the
                // first such tick counts.
                if (!riding && t[2] == 1 && t[0] < 0
                        && carrier.getThrowState() == 2) {
                    t[0] = h.m_177436_();
                }
                t[2] = riding ? 1 : 0;
                // The Brute must throw by tick 500.
                if (t[0] < 0) {
                    if (h.m_177436_() > 500) {
                        h.m_177284_(
                                "The Brute never threw the carrier (pick-ups "
                                        + t[1] + ", Brute " + brute.getState()
                                        + ")" + WaterTestKit
                                        .describe(h, carrier));
                    }
                    return;
                }
                // From the throw on, every tick the source must be lava and the pick-up count
                // still 1.
                h.m_246336_(WaterTestKit.isLava(h, source),
                        "A throw 3.5 blocks short quenched the source");
                h.m_246336_(t[1] == 1,
                        "The Brute picked the carrier up again within "
                                + "300 ticks");
                // 300 ticks after the throw it must have landed, with throw state 0, or be dead.
                if (h.m_177436_() - t[0] >= 300) {
                    h.m_246336_(!carrier.m_6084_()
                                    || carrier.getThrowState() == 0,
                            "It never landed");
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * An arrow bursts the barrel of a carrier in flight beside the source:
     * the burst still quenches it, and the carrier lands without a barrel
     * or water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_brute_burst", m_177042_ = 200)
    public static void burstInFlightStillQuenches(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A stone column at (8,8), y 2 to 5, and stone on its four sides at y 6 form a cup for
            // the source at (8,6,8).
            for (int y = 2; y <= 5; y++) {
                h.m_177107_(8, y, 8, Blocks.f_50069_);
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                h.m_177107_(8 + d.m_122429_(), 6, 8 + d.m_122431_(),
                        Blocks.f_50069_);
            }
            BlockPos source = WaterTestKit.lava(h, 8, 6, 8);
            // The carrier is placed two blocks west of the source, at about its height.
            WaterCarrierZombie carrier = h.m_177173_(
                    ModEntities.WATER_CARRIER.get(),
                    new Vec3(6.5, 5.6, 8.5));
            carrier.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(Items.f_42407_));
            // Facing the source
            carrier.m_146922_(-90.0f);
            carrier.m_5618_(-90.0f);
            carrier.m_5616_(-90.0f);
            // Sent into flight as if thrown
            carrier.launch(new Vec3(0, 0.15, 0), null);
            Vec3 c = carrier.m_20182_();
            // An arrow shot across the carrier
            WaterTestKit.arrow(h, c.m_82520_(-1.4, 1.2, 0.0),
                    c.m_82520_(0.0, 1.25, 0.0), 2.0);
            boolean[] burst = {false};
            h.m_177423_(() -> {
                // The barrel must burst by tick 40, and at that moment the source must already be
                // obsidian.
                if (!burst[0]) {
                    if (!carrier.hasBarrel()) {
                        burst[0] = true;
                        h.m_246336_(
                                level.m_8055_(source)
                                        .m_60713_(Blocks.f_50080_),
                                "The barrel burst in flight beside the "
                                        + "source, which is "
                                        + block(h, source));
                    } else if (h.m_177436_() > 40) {
                        h.m_177284_(
                                "The arrow did not burst the barrel in flight"
                                        + WaterTestKit
                                        .describe(h, carrier));
                    }
                    return;
                }
                // Wait until it has landed
                if (carrier.getThrowState() != 0
                        || !carrier.m_20096_()) {
                    return;
                }
                // Landed, it must have neither barrel nor water.
                h.m_246336_(!carrier.hasBarrel()
                                && carrier.getWater() == 0,
                        "Landed with a barrel");
                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /** With both throws off, a source 8 up stays lava and no water is spent. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_throw_off", m_177042_ = 500)
    public static void highThrowsOffKeepsW1(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Both throws are switched off, so the high source stays out of reach.
            SZConfig.testThrowBucket = false;
            SZConfig.testBruteThrow = false;
            BlockPos source = WaterTestKit.lavafallCorridor(h, 10, 10);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            // After 400 ticks the source must still be lava, with full water, no swings and no
            // bucket.
            h.m_177306_(400L, () -> {
                h.m_246336_(WaterTestKit.isLava(h, source),
                        "With both throws off the source 8 up became "
                                + block(h, source));
                h.m_246336_(
                        carrier.getWater() == full && carrier.swings == 0,
                        "With both throws off it spent water under the "
                                + "lavafall" + WaterTestKit
                                .describe(h, carrier));
                h.m_246336_(WaterTestKit.buckets(h).isEmpty(),
                        "A bucket flew");
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /** Forces a Blood Moon to rise. */
    private static BloodMoonData moon(
            GameTestHelper h) {
        // The moon must rise, or the test fails.
        h.m_246336_(BloodMoon.forceStart(
                        h.m_177100_()),
                "The Blood Moon would not rise");
        BloodMoonData data =
                BloodMoonData.get(h.m_177100_());
        // No wave comes on its own
        data.nextWaveAt = Long.MAX_VALUE;
        // nextWaveAt is pushed to Long.MAX_VALUE so no wave starts by itself; tests that want a
        // wave start it themselves.
        return data;
    }

    /**
     * An owner at (x, z) who has dwelt there 30, so a house is registered for them.
     */
    private static ServerPlayer resident(GameTestHelper h, int x, int z) {
        ServerPlayer player = RaidTestKit.owner(h, x, z);
        RaidTestKit.dwell(h, player.m_20148_(), x, z, 30);
        return player;
    }

    /**
     * Today's day number, from the day time divided by 24000 ticks per day.
     */
    private static long today(GameTestHelper h) {
        return h.m_177100_().m_46468_() / 24000L;
    }

    private static boolean spotAt(GameTestHelper h,
            BloodMoonData.LavaSpot spot,
            int x, int z) {
        // Only x and z are compared, each within one block of the cell at (x, 2, z), so a spot
        // rounded to a nearby cell still matches.
        BlockPos pos = at(h, x, 2, z);
        return Math.abs(spot.x - pos.m_123341_()) <= 1
                && Math.abs(spot.z - pos.m_123343_()) <= 1;
    }

    private static String spots(GameTestHelper h, List<
            BloodMoonData.LavaSpot> spots) {
        // Each spot prints as its position relative to the origin, at the origin's y, followed by
        // its day and source.
        return spots.stream()
                .map(s -> rel(h, new BlockPos(s.x,
                        h.m_177449_(BlockPos.f_121853_).m_123342_(),
                        s.z)) + " day " + s.day + " src " + s.src)
                .collect(Collectors.joining("; ", "[",
                        "]"));
    }

    /** Tags a mob as one of a Blood Moon wave sent at the given player. */
    private static <T extends Mob> T ofWave(
            BloodMoonData data, T mob, UUID player,
            int wave) {
        // These persistent keys are the ones carriersOf and the moon data read to tie a mob to a
        // wave and a player.
        CompoundTag tag = mob.getPersistentData();
        tag.m_128379_("zenrovel_bloodmoon", true);
        tag.m_128356_("zenrovel_bloodmoon_day",
                data.moonDay);
        tag.m_128405_("zenrovel_bloodmoon_wave", wave);
        tag.m_128362_("zenrovel_bloodmoon_player",
                player);
        return mob;
    }

    private static WaterCarrierZombie waveCarrier(GameTestHelper h,
            BloodMoonData data, UUID player,
            int x, int z) {
        // Spawned still and tagged as wave 2, then tracked against the player and added to the
        // moon's carrier set, so it counts as that player's carrier about.
        WaterCarrierZombie carrier = ofWave(data,
                WaterTestKit.still(h, x, z, 0.0f), player, 2);
        data.track(carrier.m_20148_(), player);
        data.carriers.add(carrier.m_20148_());
        return carrier;
    }

    private static List<WaterCarrierZombie> carriersOf(
            GameTestHelper h, ServerPlayer player) {
        // Living carriers within 16 blocks of the arena whose moon tag is set and whose player key
        // is present and equals the player's UUID.
        return h.m_177100_().m_6443_(WaterCarrierZombie.class,
                WaterTestKit.around(h).m_82400_(16.0),
                c -> c.m_6084_() && c.getPersistentData().m_128471_(
                        "zenrovel_bloodmoon")
                        && c.getPersistentData().m_128403_(
                        "zenrovel_bloodmoon_player")
                        && c.getPersistentData().m_128342_(
                        "zenrovel_bloodmoon_player")
                        .equals(player.m_20148_()));
    }

    /**
     * P has a lava ring round the home and Q has none. The moon must note only P's base and send P
     * one carrier in wave 2. /bloodmoon lava must report it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_lava", m_177042_ = 400)
    public static void moonBringsCarriersToALavaBase(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // House extent 0 keeps P's and Q's houses tiny.
            SZConfig.testRaidHouseExtent = 0;

            ServerPlayer p = resident(helper, 3, 7);
            ServerPlayer q = resident(helper, 13, 7);
            WaterTestKit.lavaRing(helper, 3, 7);
            BloodMoonData data = moon(helper);
            // At most one carrier per wave and per player, so the counts below are 0 or 1.
            SZConfig.testWaterPerWave = 1;
            SZConfig.testWaterMaxPerPlayer = 1;

            // P's home has a lava ring around it; Q's has none.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(LavaWatch.probed(p.m_20148_()) && LavaWatch.probed(q.m_20148_()),
                            "Not both probed yet"))
                    .m_177562_(() -> {
                // P's base must be one spot, seen (source 0), at P's home and dated today.
                List<BloodMoonData.LavaSpot> mine = data.spotsOf(p.m_20148_());
                helper.m_246336_(mine.size() == 1 && mine.get(0).src == 0
                                && spotAt(helper, mine.get(0), 3, 7) && mine.get(0).day == today(helper),
                        "P's lava base: " + spots(helper, mine));
                helper.m_246336_(data.spotsOf(q.m_20148_()).isEmpty(),
                        "Q's home counted as a lava base: " + spots(helper, data.spotsOf(q.m_20148_())));
                // P's lava level must be 1 and Q's 0.
                int lp = LavaWatch.levelFor(level, data, p.m_20148_());
                int lq = LavaWatch.levelFor(level, data, q.m_20148_());
                helper.m_246336_(lp == 1 && lq == 0, "Levels: P " + lp + ", Q " + lq);

                // No carrier in wave 1, one for P in wave 2, none for Q.
                for (int moon : new int[]{1, 3}) {
                    helper.m_246336_(LavaWatch.carriersFor(level, data, p.m_20148_(), moon, 1) == 0,
                            "Moon " + moon + ": a carrier in wave 1");
                    helper.m_246336_(LavaWatch.carriersFor(level, data, p.m_20148_(), moon, 2) == 1,
                            "Moon " + moon + ": no carrier for P in wave 2");
                    helper.m_246336_(LavaWatch.carriersFor(level, data, q.m_20148_(), moon, 2) == 0,
                            "Moon " + moon + ": a carrier for Q's lava-free home");
                }

                // /bloodmoon lava reports P's level and where the base was learned.
                NestTestKit.CommandRun run = RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava");
                helper.m_246336_(run.has("zenrovel.command.bloodmoon.lava")
                                && run.has("zenrovel.lava.level.1")
                                && run.has("zenrovel.lava.source.0")
                                && run.has("zenrovel.command.bloodmoon.lava.enough"),
                        "bloodmoon lava: " + run.said());

                WaterTestKit.drain(helper);
            }).m_177544_(20).m_177562_(() -> {
                // Let wave 1 run out so the next tick starts wave 2.
                BloodMoon.testSpawnMin = 3.0;
                BloodMoon.testSpawnMax = 7.0;
                data.wave = 1;
                data.waveSize = 0;
                data.waveMobs.clear();
                data.waveStart = level.m_46467_() - 400L;
                BloodMoon.tick(level);
            }).m_177552_(() -> helper.m_246336_(data.wave == 2 && !carriersOf(helper, p).isEmpty(),
                    "No carrier came for P (wave " + data.wave + ", " + data.mobs.size()
                            + " about, why: " + BloodMoon.lastSpawnFailure + ")")).m_177562_(() -> {
                // The carrier must carry today's moon day and wave 2, be the only carrier in the
                // set, and be owned by P. With one about, no further carrier comes.
                WaterCarrierZombie carrier = carriersOf(helper, p).get(0);
                helper.m_246336_(carrier.getPersistentData().m_128454_("zenrovel_bloodmoon_day") == data.moonDay
                                && carrier.getPersistentData().m_128451_("zenrovel_bloodmoon_wave") == 2
                                && data.carriers.equals(Set.of(carrier.m_20148_()))
                                && p.m_20148_().equals(data.owners.get(carrier.m_20148_())),
                        "The carrier is not counted as P's wave 2 carrier");
                helper.m_246336_(carriersOf(helper, q).isEmpty(), "A carrier came for Q");
                helper.m_246336_(LavaWatch.carriersFor(level, data, p.m_20148_(), 1, 3) == 0,
                        "Moon 1: another carrier with one about");

                BloodMoon.forceStop(level);
                helper.m_177412_();
            });
        });
    }

    /**
     * A touch of lava marks a wave zombie, and only a fire death soon after a touch, or a lava
     * death, inside the player's house counts. Two such deaths raise the level to 2 and remember
     * the base.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_deaths", m_177042_ = 300)
    public static void moonLearnsFromLavaDeaths(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // House extent 1 makes (14,7) lie outside P's house at (3,7).
            SZConfig.testRaidHouseExtent = 1;

            ServerPlayer p = resident(helper, 3, 7);
            UUID id = p.m_20148_();
            BloodMoonData data = moon(helper);

            // A fire death without a lava touch, a fire death long after a touch and a
            // lava death outside P's house: none of them may be counted.
            Zombie sun = NestTestKit.waveZombie(helper, 6, 3, p);
            Zombie late = NestTestKit.waveZombie(helper, 6, 11, p);
            Zombie far = NestTestKit.waveZombie(helper, 14, 7, p);
            late.getPersistentData().m_128356_("zenrovel_lava_touch",
                    level.m_46467_() - 200L - 1L);
            sun.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
            late.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
            far.m_6469_(level.m_269111_().m_269233_(), 1000.0f);
            helper.m_246336_(sun.m_21224_() && late.m_21224_() && far.m_21224_(),
                    "The three did not die");
            helper.m_246336_(!data.lavaDeaths.containsKey(id)
                            && LavaWatch.levelFor(level, data, id) == 0 && data.spotsOf(id).isEmpty(),
                    "Counted the sun, a late touch or a death outside P's house: "
                            + data.lavaDeaths + " " + spots(helper, data.spotsOf(id)));

            // Two touch lava now and die of fire a little later.
            Zombie a = NestTestKit.waveZombie(helper, 6, 5, p);
            Zombie b = NestTestKit.waveZombie(helper, 5, 10, p);
            a.m_6469_(level.m_269111_().m_269233_(), 1.0f);
            b.m_6469_(level.m_269111_().m_269233_(), 1.0f);
            helper.m_246336_(a.getPersistentData().m_128441_("zenrovel_lava_touch")
                    && b.getPersistentData().m_128441_("zenrovel_lava_touch"),
                    "A touch of lava was not noted");

            helper.m_177306_(40L, () -> {
                // 40 ticks later a dies of fire: one lava death, level still 0, no spot.
                a.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
                helper.m_246336_(a.m_21224_()
                                && data.lavaDeaths.getOrDefault(id, 0) == 1
                                && LavaWatch.levelFor(level, data, id) == 0 && data.spotsOf(id).isEmpty(),
                        "One lava death: " + data.lavaDeaths + ", level " + LavaWatch.levelFor(level, data, id));
                // b's death makes two, level 2.
                b.m_6469_(level.m_269111_().m_269549_(), 1000.0f);
                int lp = LavaWatch.levelFor(level, data, id);
                helper.m_246336_(b.m_21224_()
                                && data.lavaDeaths.getOrDefault(id, 0) == 2 && lp == 2,
                        "Two lava deaths: " + data.lavaDeaths + ", level " + lp);

                // The base must be remembered once, learned from deaths (source 1), at P's house
                // centre, dated today, and P's next wave must bring 4 carriers.
                List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
                helper.m_246336_(mine.size() == 1 && mine.get(0).src == 1
                                && spotAt(helper, mine.get(0), 3, 7)
                                && mine.get(0).day == today(helper),
                        "Not remembered at P's house centre: " + spots(helper, mine));
                helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 2) == 4,
                        "Not 4 carriers in P's next wave: "
                                + LavaWatch.carriersFor(level, data, id, 1, 2));
                NestTestKit.CommandRun up = RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava");
                helper.m_246336_(up.has("zenrovel.lava.level.2"),
                        "bloodmoon lava under the moon: " + up.said());

                // A base older than the remembered days is not shown once the moon has set.
                BlockPos house = at(helper, 3, 2, 7);
                // A base 200 blocks east, one day older than the remembered days.
                data.rememberLava(id, house.m_123341_() + 200, house.m_123343_(),
                        today(helper) - SZConfig.waterRememberDays() - 1L, 0);
                // After the moon sets the level falls to 1, and exactly one base is shown.
                BloodMoon.forceStop(level);
                NestTestKit.CommandRun after = RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava");
                String said = String.join(" ", after.said());
                // Splitting with limit -1 keeps trailing parts, so the part count minus one is the
                // number of spot keys in the reply.
                int shown = said.split("key='zenrovel.command.bloodmoon.lava.spot'", -1).length - 1;
                helper.m_246336_(!after.has("zenrovel.lava.level.2")
                                && after.has("zenrovel.lava.level.1") && shown == 1,
                        "bloodmoon lava after the moon (" + shown + " bases shown): " + said);
                helper.m_177412_();
            });
        });
    }

    /**
     * P's home is far from the arena; a lava pool here must not count while P is away, nor when P
     * goes home.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_away", m_177042_ = 600)
    public static void moonIgnoresWildLavaAwayFromHome(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();

            ServerPlayer p = NestTestKit.player(helper, 7, 5);
            UUID id = p.m_20148_();
            // The home is 100 blocks south at y 300. respawn registers it for today, and livesHere
            // ties P to it.
            BlockPos home = new BlockPos(at(helper, 7, 2, 7).m_123341_(), 300,
                    at(helper, 7, 2, 7).m_123343_() + 100);
            NestManager.data(level).homes.respawn(id, home, today(helper));
            RaidTestKit.livesHere(p, home);

            // A lava pool far from P's home.
            for (int x = 6; x <= 8; x++) {
                for (int z = 9; z <= 11; z++) {
                    helper.m_177107_(x, 0, z, Blocks.f_50069_);
                    WaterTestKit.lava(helper, x, 1, z);
                }
            }
            BloodMoonData data = moon(helper);

            // Away from home, the probe must report no home, and the command must say there is
            // none.
            helper.m_246336_(!NestManager.data(level).homes.isHome(level, id)
                    && LavaWatch.probe(level, data, p).home() == null, "P counts as at home");
            helper.m_246336_(RaidTestKit.commandAs(helper, p, "zenrovel bloodmoon lava")
                            .has("zenrovel.command.bloodmoon.lava.nohome"),
                    "bloodmoon lava away from home");

            // Two zombies without AI die in the pool: their deaths must not count.
            List<Zombie> burning = new ArrayList<>();
            // Two frozen wave zombies are moved into the pool's middle column, at z 9 and z 11.
            for (int z : new int[]{9, 11}) {
                Zombie zombie = NestTestKit.waveZombie(helper, 7, z, p);
                zombie.m_21557_(true);
                BlockPos cell = at(helper, 7, 1, z);
                zombie.m_7678_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5, 0.0f, 0.0f);
                burning.add(zombie);
            }
            Set<Zombie> lavaDeaths = new HashSet<>();
            // Each tick, a dead zombie whose last damage counts as a lava death is recorded.
            helper.m_177423_(() -> {
                for (Zombie zombie : burning) {
                    if (zombie.m_21224_() && zombie.m_21225_() != null
                            && LavaWatch.isLavaDeath(zombie, zombie.m_21225_())) {
                        lavaDeaths.add(zombie);
                    }
                }
            });
            // The checks wait until both are dead, then run one tick later.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(burning.stream().allMatch(LivingEntity::m_21224_),
                            "Still alive in the lava")).m_177544_(1).m_177562_(() -> {
                helper.m_246336_(lavaDeaths.size() == 2, "Not both died of lava: " + lavaDeaths.size());
                helper.m_246336_(!data.lavaDeaths.containsKey(id) && data.spotsOf(id).isEmpty()
                                && LavaWatch.levelFor(level, data, id) == 0,
                        "Lava deaths away from home counted: " + data.lavaDeaths + " "
                                + spots(helper, data.spotsOf(id)));
                // No moon and wave combination may bring P a carrier.
                for (int wave = 1; wave <= 8; wave++) {
                    for (int moon : new int[]{1, 3}) {
                        helper.m_246336_(LavaWatch.carriersFor(level, data, id, moon, wave) == 0,
                                "A carrier away from home: moon " + moon + ", wave " + wave);
                    }
                }

                // Back at home: no lava is seen there and nothing is remembered.
                p.m_6027_(home.m_123341_() + 0.5, at(helper, 7, 2, 7).m_123342_(), home.m_123343_() + 0.5);
                LavaWatch.Probe probe = LavaWatch.probe(level, data, p);
                helper.m_246336_(NestManager.data(level).homes.isHome(level, id)
                                && probe.home() != null && probe.cells() == 0, "At home: " + probe);
                helper.m_246336_(LavaWatch.levelFor(level, data, id) == 0
                                && LavaWatch.carriersFor(level, data, id, 3, 2) == 0
                                && data.spotsOf(id).isEmpty(),
                        "At home after a night at a lava pool: level "
                                + LavaWatch.levelFor(level, data, id));

                WaterTestKit.drain(helper);
                BloodMoon.forceStop(level);
                helper.m_177412_();
            });
        });
    }

    /**
     * A probe sees P's lava ring and remembers it. Filling the ring in forgets the seen base but
     * keeps a learned one, and old bases are pruned by the remember-days setting when a moon
     * rises.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_forget", m_177042_ = 200)
    public static void moonForgetsARemovedMoat(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            SZConfig.testRaidHouseExtent = 1;

            ServerPlayer p = resident(helper, 7, 7);
            UUID id = p.m_20148_();
            List<BlockPos> ring = WaterTestKit.lavaRing(helper, 7, 7);
            BloodMoonData data = BloodMoonData.get(level);
            long today = today(helper);

            // The first probe must count enough ring cells and remember one seen spot (source 0).
            LavaWatch.Probe probe = LavaWatch.probe(level, data, p);
            helper.m_246336_(probe.home() != null && probe.cells() >= SZConfig.waterLavaCells()
                            && data.spotsOf(id).size() == 1
                            && data.spotsOf(id).get(0).src == 0,
                    "The moat: " + probe + " " + spots(helper, data.spotsOf(id)));

            // Filling in the moat forgets the seen base but keeps one learned from a death.
            BlockPos centre = probe.home().pos();
            // A learned base 40 east is added before the ring is filled with stone.
            data.rememberLava(id, centre.m_123341_() + 40, centre.m_123343_(), today, 1);
            ring.forEach(pos -> level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3));
            probe = LavaWatch.probe(level, data, p);
            List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
            // After the fill the probe must be complete with no cells; only the learned spot is
            // left.
            helper.m_246336_(probe.cells() == 0 && probe.complete(),
                    "The look at the filled-in moat: " + probe);
            helper.m_246336_(mine.size() == 1 && mine.get(0).src == 1
                            && mine.get(0).x == centre.m_123341_() + 40,
                    "After the moat was filled in: " + spots(helper, mine));
            // The same base, seen and learned from a death, is kept once as a death.
            data.rememberLava(id, centre.m_123341_(), centre.m_123343_(), today, 0);
            data.rememberLava(id, centre.m_123341_() + 1, centre.m_123343_(), today, 1);
            LavaWatch.probe(level, data, p);
            mine = data.spotsOf(id);
            helper.m_246336_(mine.size() == 2
                            && mine.stream().allMatch(s -> s.src == 1),
                    "One base learned twice: " + spots(helper, mine));

            // With 21 remembered days a base from 5 days ago stays and one from 30 days ago goes.
            UUID week = UUID.randomUUID();
            UUID month = UUID.randomUUID();
            // Bases 5 and 30 days old for other players; the moon's rise with 21 remembered days
            // keeps the first and drops the second.
            data.rememberLava(week, centre.m_123341_(), centre.m_123343_(), today - 5L, 0);
            data.rememberLava(month, centre.m_123341_(), centre.m_123343_(), today - 30L, 0);
            moon(helper);
            helper.m_246336_(data.spotsOf(week).size() == 1 && data.spotsOf(month).isEmpty()
                            && data.spotsOf(id).size() == 2,
                    "rememberDays 21: 5 days "
                            + data.spotsOf(week).size() + ", 30 days " + data.spotsOf(month).size()
                            + ", today " + data.spotsOf(id).size());

            // With 0 remembered days only today's bases stay.
            BloodMoon.forceStop(level);
            // With 0 remembered days only today's spots survive the next rise.
            SZConfig.testWaterRememberDays = 0;
            moon(helper);
            helper.m_246336_(data.spotsOf(week).isEmpty() && data.spotsOf(id).size() == 2,
                    "rememberDays 0: 5 days " + data.spotsOf(week).size()
                            + ", today " + data.spotsOf(id).size());

            // Saved and read back.
            BloodMoonData copy = BloodMoonData.read(data.m_7176_(new CompoundTag()));
            helper.m_246336_(copy.spotsOf(id).size() == 2
                            && copy.spotsOf(id).get(0).day == today
                            && copy.spotsOf(id).get(0).src == 1,
                    "Saved and read back: " + spots(helper, copy.spotsOf(id)));

            BloodMoon.forceStop(level);
            WaterTestKit.drain(helper);
            helper.m_177412_();
        });
    }

    /**
     * A learned base gives P level 1. The per-wave and per-player caps from setup then decide how
     * many carriers come, counting those already about.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_cap", m_177042_ = 200)
    public static void moonCarrierCap(GameTestHelper helper) {
        setup(helper);
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            SZConfig.testRaidHouseExtent = 1;

            ServerPlayer p = resident(helper, 3, 7);
            UUID id = p.m_20148_();
            BloodMoonData data = moon(helper);

            BlockPos home = at(helper, 3, 2, 7);
            data.rememberLava(id, home.m_123341_(), home.m_123343_(), today(helper), 1);
            helper.m_246336_(LavaWatch.levelFor(level, data, id) == 1, "P's home is no lava base");
            // setup's overrides give 4 per wave and 8 per player; carriers start from wave 2.
            helper.m_246336_(SZConfig.waterPerWave() == 4
                            && SZConfig.waterMaxPerPlayer() == 8 && SZConfig.waterFirstWave() == 2,
                    "The config: perWave " + SZConfig.waterPerWave()
                            + ", maxPerPlayer " + SZConfig.waterMaxPerPlayer()
                            + ", firstWave " + SZConfig.waterFirstWave());
            // With none about: 0 in wave 1, 4 in waves 2 and 6, for moons 1 and 3.
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 1) == 0
                            && LavaWatch.carriersFor(level, data, id, 1, 2) == 4
                            && LavaWatch.carriersFor(level, data, id, 3, 2) == 4
                            && LavaWatch.carriersFor(level, data, id, 1, 6) == 4,
                    "No carrier about: " + LavaWatch.carriersFor(level, data, id, 1, 2)
                            + " / " + LavaWatch.carriersFor(level, data, id, 3, 2)
                            + " / " + LavaWatch.carriersFor(level, data, id, 1, 6));

            // Carriers already about count against the player's cap.
            List<WaterCarrierZombie> his = new ArrayList<>();
            // Five wave carriers for P leave room for 8 − 5 = 3.
            for (int i = 0; i < 5; i++) {
                his.add(waveCarrier(helper, data, id, 10, 2 + 2 * i));
            }
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 3) == 3
                            && LavaWatch.carriersFor(level, data, id, 3, 3) == 3,
                    "Five about: " + LavaWatch.carriersFor(level, data, id, 1, 3));
            // Another player's carrier does not count for P.
            waveCarrier(helper, data, UUID.randomUUID(), 12, 12);
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 3, 3) == 3,
                    "Another player's carrier counted as P's");
            // Three more make eight, and no more may come.
            his.add(waveCarrier(helper, data, id, 12, 2));
            his.add(waveCarrier(helper, data, id, 12, 4));
            his.add(waveCarrier(helper, data, id, 12, 6));
            // With eight about, no more come.
            helper.m_246336_(LavaWatch.carriersFor(level, data, id, 1, 4) == 0
                            && LavaWatch.carriersFor(level, data, id, 3, 6) == 0,
                    "Eight about: " + LavaWatch.carriersFor(level, data, id, 3, 4));
            WaterCarrierZombie second = his.get(1);
            // One dies and a moon tick drops it from the set, leaving room for one.
            second.m_6074_();
            BloodMoon.tick(level);
            helper.m_246336_(!data.carriers.contains(second.m_20148_())
                            && LavaWatch.carriersFor(level, data, id, 3, 4) == 1
                            && LavaWatch.carriersFor(level, data, id, 1, 4) == 1,
                    "One of the eight died: " + LavaWatch.carriersFor(level, data, id, 3, 4)
                            + ", carriers " + data.carriers.size());

            // Stopping the moon must clear the carrier set.
            BloodMoon.forceStop(level);
            helper.m_246336_(data.carriers.isEmpty(), "The moon set and still counts carriers");
            helper.m_177412_();
        });
    }

    /**
     * A moat split by the zone between P at (2,7) and an absent owner at (13,7): a wave carrier
     * may quench P's side, x 6 to 7, but never B's side at x 8.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_zone", m_177042_ = 700)
    public static void moonCarrierStaysOutOfAbsentHouses(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testRaidHouseExtent = 1;
            ServerPlayer p = RaidTestKit.owner(h, 2, 7);
            UUID id = p.m_20148_();
            RaidTestKit.absent(h, 13, 7);
            WaterTestKit.moat(h, 6, 8);
            // The zone must allow x 7 and refuse x 8 along the whole moat.
            for (int z = 1; z <= 14; z++) {
                h.m_246336_(WaterRules.zoneAllows(level, at(h, 7, 1, z)) && !WaterRules.zoneAllows(level, at(h, 8, 1, z)),
                        "The zone does not split the moat at x 8 (z " + z + ")");
            }
            BloodMoonData data = BloodMoonData.get(level);
            BlockPos home = at(h, 2, 2, 7);
            // A base seen 3 days ago must be seen again tonight, dated today.
            data.rememberLava(id, home.m_123341_(), home.m_123343_(), today(h) - 3, 0);
            WaterCarrierZombie carrier = ofWave(data, WaterTestKit.fireproof(h, 12, 7), id, 2);

            long from = h.m_177436_();
            boolean[] done = {false};
            h.m_177423_(() -> {
                if (done[0]) return;
                // Every tick the 14 cells at x 8 must all be lava; any change fails at once,
                // naming the cells.
                if (lavaIn(h, 8, 8, 1, 1, 1, 14) != 14) {
                    StringBuilder changed = new StringBuilder();
                    for (int z = 1; z <= 14; z++)
                        if (!WaterTestKit.isLava(h, at(h, 8, 1, z)))
                            changed.append(" 8,").append(z).append(' ').append(block(h, at(h, 8, 1, z)));
                    throw new GameTestAssertException(
                            "B's side of the moat was quenched:" + changed + WaterTestKit.describe(h, carrier));
                }
                if (h.m_177436_() - from < 600) return;
                done[0] = true;
                // P's side holds 2 × 14 = 28 cells; at tick 600 at least one must have been
                // quenched.
                int quenched = 7 * 4 - lavaIn(h, 6, 7, 1, 1, 1, 14);
                h.m_246336_(quenched > 0, "Nothing of P's side of the moat was quenched" + WaterTestKit.describe(h, carrier));

                List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
                h.m_246336_(mine.size() == 1 && mine.get(0).day == today(h), "P's lava base not seen again tonight: " + spots(h, mine));

                WaterTestKit.noWater(h);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    private static Nest raidNest(GameTestHelper h) {
        // The raid nest gets two sleeping foragers.
        Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    private static Zombie raider(GameTestHelper h, Nest n, Raid r, int x, int z) {
        // Frozen, then registered as a FIGHTER member of the raid.
        Zombie zombie = WaterTestKit.actor(h, x, z);
        zombie.m_21557_(true);
        return RaidTestKit.member(h, n, r, zombie, RaidRole.FIGHTER);
    }

    private static void memberTurn(GameTestHelper h, Nest n, Mob mob) {
        // Does nothing for a mob with no mind or no home link; otherwise runs one member tick at
        // the current game time.
        ZombieMind mind = ZombieMind.get(mob);
        if (mind == null || mind.home == null) return;
        RaidDirector.memberTick(h.m_177100_(), n, mob, mind, mind.home, h.m_177100_().m_46467_());
    }

    private static boolean pointedAt(ZombieMind mind, Vec3 at, long now) {
        // True only for a live horde call from a player, aimed less than one block from at
        // (squared distance under 1), and under 200 ticks old.
        return mind.hasInterest(now) && mind.interest() == ZombieMind.Interest.HORDE_CALL && mind.interestFromPlayer()
                && mind.interestPos() != null && mind.interestPos().m_82557_(at) < 1.0D
                && now - mind.interestTime() < 200;
    }

    private static String interestOf(GameTestHelper h, ZombieMind mind) {
        // Prints the interest, its relative position, age, player flag and whether it is live.
        long now = h.m_177100_().m_46467_();
        return mind.interest() + (mind.interestPos() != null ? " at " + rel(h, BlockPos.m_274446_(mind.interestPos())) : "")
                + " age " + (now - mind.interestTime()) + " player " + mind.interestFromPlayer() + " live " + mind.hasInterest(now);
    }

    /**
     * Three raiders die three ways: in lava, of fire after a lava touch, and of fire with no
     * touch. The raid must count two lava deaths and one other, and learn LAVA.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_deaths", m_177042_ = 200)
    public static void raidCountsLavaDeaths(GameTestHelper h) {
        setup(h);
        // Arena scale, with both live caps at 0.
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, owner.m_20148_()));
            RaidTestKit.campAt(h, n, r, 12, 7);
            RaidTestKit.assault(h, n, r);

            Zombie burned = raider(h, n, r, 10, 3);
            Zombie touched = raider(h, n, r, 10, 7);
            Zombie sun = raider(h, n, r, 10, 11);
            int lost = r.lost;

            // One point of lava damage marks touched.
            touched.m_6469_(level.m_269111_().m_269233_(), 1.0F);
            h.m_246336_(touched.getPersistentData().m_128441_("zenrovel_lava_touch"),
                    "A raider's touch of lava was not noted");

            h.m_177306_(10L, () -> {
                // Ten ticks later burned dies in lava and the others of fire. Only touched's fire
                // death follows a touch, so lava is 2 and other 1.
                burned.m_6469_(level.m_269111_().m_269233_(), 1000.0F);
                touched.m_6469_(level.m_269111_().m_269549_(), 1000.0F);
                sun.m_6469_(level.m_269111_().m_269549_(), 1000.0F);
                h.m_246336_(burned.m_21224_() && touched.m_21224_() && sun.m_21224_(), "The three did not die");

                Raid.Deaths d = r.deaths;
                h.m_246336_(d.lava == 2 && d.other == 1 && d.melee == 0 && d.ranged == 0 && d.golem == 0
                                && d.total() == 3 && r.lost == lost + 3,
                        "Deaths: lava " + d.lava + ", other " + d.other + ", melee " + d.melee
                                + ", ranged " + d.ranged + ", golem " + d.golem + ", lost " + (r.lost - lost));
                // No dead raider may remain a member.
                h.m_246336_(r.members.stream().noneMatch(m -> m.uuid().equals(burned.m_20148_())
                        || m.uuid().equals(touched.m_20148_()) || m.uuid().equals(sun.m_20148_())),
                        "A dead member is still in the raid");
                h.m_246336_(Lesson.LAVA.in(RaidPlanner.lessonsOf(r)), "Two of three deaths in lava taught no LAVA");
                h.m_246336_(Raid.load(r.save()).deaths.lava == 2, "The lava deaths were not saved");

                RaidDirector.stop(level, n);
                h.m_177412_();
            });
        });
    }

    private static Nest lavaNest(GameTestHelper h, int id, long g, long day, long seen) {
        // The gate is at (7,2,7), and the nest is ACTIVE at stage 2 with 6 zombies. Its one target
        // lies 200 blocks south, has the LAVA lesson and was last seen on the given day.
        BlockPos gate = h.m_177449_(new BlockPos(7, 2, 7));
        Nest n = new Nest(id, NestTestKit.dataPlan(gate, Direction.EAST, 24));
        n.stageEnd = new int[]{1_000_000, 2_000_000, 3_000_000, 4_000_000};
        n.state = NestState.ACTIVE;
        n.stage = 2;
        n.virtual.put("minecraft:zombie#normal", 6);
        n.lastSim = g;
        n.lastDay = day;
        n.founded = day - 10;
        NestMemory.TargetMemory t = new NestMemory.TargetMemory(gate.m_7918_(0, 0, 200), UUID.randomUUID(), 500, 0, seen, 0L);
        t.lessons = Lesson.LAVA.bit;
        n.memory.targets.add(t);
        return n;
    }

    private static void night(Nest n, SimEnv env, long g, long day, int nights) {
        // Advances the nest to nights after g, with the day time 1000 ticks into the matching day.
        // E.g. nights 1 from day 300 gives day time 301 × 24000 + 1000.
        NestSim.advance(n, env.at(g + nights * 24000L, (day + nights) * 24000L + 1000L));
    }

    /**
     * Pure simulation: a nest that learned LAVA raises 2 carriers a night up to 4, while an
     * identical nest with carriers off raises none. Reserves, caps, stale lessons and switches are
     * also covered.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_nightly", m_177042_ = 100)
    public static void nestRaisesACarrierAfterALavaLesson(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        final long g = 7_000_000L;
        final long day = 300L;

        // Two nights and no collectors. carriersFrom must equal the raids' minimum stage.
        SimEnv base = SimEnv.of(level).withNights(2, 0, false).withCollectors(0);
        h.m_246336_(base.carriersFrom() == SZConfig.RAIDS_MIN_STAGE.get().intValue(),
                "carriersFrom " + base.carriersFrom());

        NestBank[] banks = {new NestBank(), new NestBank()};
        Nest off = lavaNest(h, 9400, g, day, day);
        Nest on = lavaNest(h, 9401, g, day, day);
        SimEnv b = base.withBanks(x -> banks[0]);
        // This constructor call passes no carriersFrom, and the check below expects it to read 0,
        // so the off nest runs the same nights with carriers disabled.
        SimEnv envOff = new SimEnv(b.gameTime(), b.dayTime(), b.growthSpeed(), b.workSpeed(),
                b.populationMultiplier(), b.maxResidents(), b.griefing(), b.peaceful(),
                b.roles(), b.coldRecruits(), b.graveyard(), b.keeper(), b.bruteMinDay(),
                b.screamerMinDay(), b.maxMineSegments(), b.difficulty(), b.diamonds(), b.banks(), b.dissolve(),
                b.collectorsFrom());
        SimEnv envOn = base.withBanks(x -> banks[1]);
        h.m_246336_(envOff.carriersFrom() == 0, "1.8.2's world raises carriers");

        // Expected carriers are min(4, 2 × nights): 2, 4, 4, 4. At night 3 both nests move to
        // stage 4.
        for (int nights = 1; nights <= 4; nights++) {
            if (nights == 3) {
                off.stage = 4;
                on.stage = 4;
            }
            night(off, envOff, g, day, nights);
            night(on, envOn, g, day, nights);

            // Apart from the carrier entry, the on nest must match the off nest exactly.
            Object2IntOpenHashMap<String> others = new Object2IntOpenHashMap<>(on.virtual);
            others.removeInt("zenrovel:water_carrier#-");
            int expected = Math.min(4, 2 * nights);
            h.m_246336_(on.virtual.getInt("zenrovel:water_carrier#-") == expected
                            && NestSim.carriers(on, banks[1]) == expected,
                    "Night " + nights + ": " + on.virtual.getInt("zenrovel:water_carrier#-") + " carriers, not "
                            + expected + ": " + on.virtual);
            h.m_246336_(others.equals(off.virtual) && off.virtual.getInt("zenrovel:water_carrier#-") == 0,
                    "Night " + nights + ": besides the carrier the night is not 1.8.2's ("
                            + off.virtual + " vs " + on.virtual + ")");
        }

        // A raid bank reserving 3 carriers as QUENCHER: one night must raise only 1, for 4 in all.
        Nest reserved = lavaNest(h, 9410, g, day, day);
        reserved.stage = 4;
        NestBank raiding = new NestBank();
        raiding.raid = new Raid();
        for (int i = 0; i < 3; i++) {
            raiding.raid.reserve.add(new Raid.Reserved("zenrovel:water_carrier#-", RaidRole.QUENCHER));
        }
        night(reserved, base.withBanks(x -> raiding), g, day, 1);
        h.m_246336_(reserved.virtual.getInt("zenrovel:water_carrier#-") == 1
                        && NestSim.carriers(reserved, raiding) == 4,
                "With one reserved: " + reserved.virtual + ", " + NestSim.carriers(reserved, raiding) + " in all");

        // At the cap with no recruits, 2 of the normal zombies give way to carriers and the
        // population stays at the cap.
        NestBank fullBank = new NestBank();
        SimEnv quietFull = base.withNights(0, 0, false).withBanks(x -> fullBank);
        Nest full = lavaNest(h, 9411, g, day, day);
        int cap = NestSim.cap(full, quietFull);
        full.virtual.clear();
        full.virtual.put("minecraft:zombie#normal", cap);
        night(full, quietFull, g, day, 1);
        h.m_246336_(full.virtual.getInt("zenrovel:water_carrier#-") == 2
                        && full.virtual.getInt("minecraft:zombie#normal") == cap - 2
                        && NestSim.population(full, quietFull) == cap,
                "At the cap (" + cap + "): " + full.virtual);

        // With two slots free, both go to carriers.
        NestBank lostBank = new NestBank();
        SimEnv recruiting = base.withBanks(x -> lostBank);
        Nest lost = lavaNest(h, 9412, g, day, day);
        lost.virtual.clear();
        lost.virtual.put("minecraft:zombie#normal", cap - 2);
        night(lost, recruiting, g, day, 1);
        h.m_246336_(lost.virtual.getInt("zenrovel:water_carrier#-") == 2
                        && NestSim.population(lost, recruiting) == cap,
                "Two slots free under the cap " + cap + ": " + lost.virtual
                        + ", population " + NestSim.population(lost, recruiting));

        // At the cap with all warriors, no carrier comes; with one slot free over two nights,
        // exactly one does.
        NestBank armedBank = new NestBank();
        SimEnv quietArmed = base.withNights(0, 0, false).withBanks(x -> armedBank);
        Nest armed = lavaNest(h, 9413, g, day, day);
        armed.virtual.clear();
        armed.virtual.put("minecraft:zombie#warrior:iron", cap);
        night(armed, quietArmed, g, day, 1);
        h.m_246336_(armed.virtual.getInt("zenrovel:water_carrier#-") == 0
                        && NestSim.population(armed, quietArmed) == cap,
                "At the cap, all armed: " + armed.virtual);
        armed.virtual.clear();
        armed.virtual.put("minecraft:zombie#warrior:iron", cap - 1);
        night(armed, quietArmed, g, day, 2);
        h.m_246336_(armed.virtual.getInt("zenrovel:water_carrier#-") == 1
                        && NestSim.population(armed, quietArmed) == cap,
                "A slot free: " + armed.virtual);

        // stale saw its target 30 days ago; walls has only WALLS; young is at stage 1; founding is
        // still founding. None may raise a carrier.
        Nest stale = lavaNest(h, 9414, g, day, day - 30);
        Nest walls = lavaNest(h, 9415, g, day, day);
        walls.memory.targets.get(0).lessons = Lesson.WALLS.bit;
        Nest young = lavaNest(h, 9416, g, day, day);
        young.stage = 1;
        Nest founding = lavaNest(h, 9417, g, day, day);
        founding.state = NestState.FOUNDING;
        for (Nest none : List.of(stale, walls, young, founding)) {
            NestBank own = new NestBank();
            night(none, base.withBanks(x -> own), g, day, 1);
            h.m_246336_(none.virtual.getInt("zenrovel:water_carrier#-") == 0,
                    "Nest " + none.id + " raised a carrier: " + none.virtual);
        }
        // The lesson holds on the 30th day after it was seen and no later.
        h.m_246336_(NestSim.learnedLava(stale, day) && !NestSim.learnedLava(stale, day + 1),
                "The lesson is not kept 30 days, and no longer");

        // Each switch off makes carriersFrom 0; with both restored it is back at the minimum
        // stage.
        SZConfig.testWaterCarrier = false;
        boolean offByCarrier = SimEnv.of(level).carriersFrom() == 0;
        SZConfig.testWaterCarrier = true;
        SZConfig.testRaids = false;
        boolean offByRaids = SimEnv.of(level).carriersFrom() == 0;
        SZConfig.testRaids = null;
        h.m_246336_(offByCarrier && offByRaids
                        && SimEnv.of(level).carriersFrom() == SZConfig.RAIDS_MIN_STAGE.get().intValue(),
                "carriersFrom: carrier off " + offByCarrier + ", raids off " + offByRaids);

        h.m_177412_();
    }

    /**
     * A raid quencher must wait through the camp, then quench only the owner's lava in the
     * assault, never the absent owner's side or wild lava. The raid's quenched count must match
     * the world at every tick.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_zone", m_177042_ = 1400)
    public static void raidCarrierQuenchesOnlyInTheOwnersHouse(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            // The absent owner at (2,14) takes the moat's z 11 to 14; the wild cell at (14,1,1) is
            // outside both.
            RaidTestKit.absent(h, 2, 14);
            NestTestKit.watcher(h, 13, 8);
            WaterTestKit.moat(h, 6, 7);
            BlockPos wild = WaterTestKit.lava(h, 14, 1, 1);

            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, owner.m_20148_()));
            RaidTestKit.campAt(h, n, r, 12, 2);
            RaidTestKit.holdCamp(r);

            WaterCarrierZombie carrier = RaidTestKit.member(h, n, r, WaterTestKit.fireproof(h, 11, 4),
                    RaidRole.QUENCHER);
            int full = carrier.getWater();

            // In the camp a quench is refused as grief, and the carrier has no destination.
            WaterRules.Result camp = WaterRules.mayQuenchAt(level, carrier, at(h, 7, 1, 7));
            h.m_246336_(camp == WaterRules.Result.REFUSED_GRIEF && carrier.destination() == null,
                    "In the camp: " + camp + ", destination " + carrier.destination());

            long from = h.m_177436_();
            // Phase 0 is the camp, 1 the assault, 2 done.
            int[] phase = {0};
            h.m_177423_(() -> {
                if (phase[0] == 2) return;

                // The absent side holds 2 × 4 = 8 cells plus the wild cell, 9 that must stay lava
                // every tick.
                int theirs = lavaIn(h, 6, 7, 1, 1, 11, 14) + (WaterTestKit.isLava(h, wild) ? 1 : 0);
                if (theirs != 3 * 3) {
                    throw new GameTestAssertException("B's side of the moat or the wild cell was quenched ("
                            + (9 - theirs) + " cells)" + WaterTestKit.describe(h, carrier));
                }
                // The owner's side holds 2 × 10 = 20 cells, and r.quenched must equal how many are
                // gone.
                int quenched = 4 * 5 - lavaIn(h, 6, 7, 1, 1, 1, 10);
                if (r.quenched != quenched) {
                    throw new GameTestAssertException("The raid counted " + r.quenched + " quenched, "
                            + quenched + " were" + WaterTestKit.describe(h, carrier));
                }
                long t = h.m_177436_() - from;

                // For 200 ticks of camp nothing may change.
                if (phase[0] == 0) {
                    if (r.stage != RaidStage.CAMP || quenched > 0 || carrier.swings > 0
                            || carrier.getWater() != full) {
                        throw new GameTestAssertException("In the camp: stage " + r.stage + ", " + quenched
                                + " quenched" + WaterTestKit.describe(h, carrier));
                    }
                    if (t < 200) return;

                    // The assault starts with the carrier moved to (11,2,4).
                    RaidTestKit.assault(h, n, r);
                    BlockPos start = at(h, 11, 2, 4);
                    carrier.m_6027_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D);

                    for (int z = 1; z <= 14; z++)
                        for (int x = 6; x <= 7; x++) {
                            // The raid may break the moat exactly where z is 10 or less.
                            boolean may = RaidRules.mayBreak(carrier, at(h, x, 1, z));
                            h.m_246336_(may == (z <= 10),
                                    "The raid " + (may ? "may" : "may not") + " break " + x + ", " + z);
                        }
                    BlockPos ofB = at(h, 7, 1, 13);
                    // Both the pre-check and the conversion must refuse the absent owner's lava.
                    WaterRules.Result zone = WaterRules.mayQuenchAt(level, carrier, ofB);
                    WaterRules.Result converted = WaterRules.convert(level, carrier, ofB);
                    h.m_246336_(zone == WaterRules.Result.REFUSED_ZONE && converted == WaterRules.Result.REFUSED_ZONE
                                    && WaterTestKit.isLava(h, ofB),
                            "B's lava, the raider in the assault: " + zone + " / " + converted);

                    // A null result means the owner's lava is allowed.
                    h.m_246336_(WaterRules.mayQuenchAt(level, carrier, at(h, 7, 1, 4)) == null,
                            "The owner's lava refused in the assault");

                    WaterRules.Result outside = WaterRules.mayQuenchAt(level, carrier, wild);
                    // The wild cell is wild by zone, yet outside the raid's reach, so it is
                    // refused by zone.
                    h.m_246336_(WaterRules.zoneAllows(level, wild) && !RaidRules.mayBreak(carrier, wild)
                                    && outside == WaterRules.Result.REFUSED_ZONE,
                            "Wild lava outside the owner's disc, the raider in the assault: " + outside);
                    phase[0] = 1;
                    return;
                }

                // The raid steps every 20 ticks.
                if (level.m_46467_() % 20L == 0L) {
                    RaidTestKit.step(h, n, level.m_46467_());
                }

                // A causeway is any z from 1 to 10 where both x 6 and 7 are no longer lava.
                boolean causeway = false;
                for (int z = 1; z <= 10; z++)
                    causeway |= !WaterTestKit.isLava(h, at(h, 6, 1, z)) && !WaterTestKit.isLava(h, at(h, 7, 1, z));
                if (!causeway) {
                    // 1150 ticks is 200 of camp plus 950 of assault; the assault must not end
                    // first.
                    if (r.stage != RaidStage.ASSAULT || t >= 1150) {
                        throw new GameTestAssertException((r.stage != RaidStage.ASSAULT
                                ? "The assault ended: " + r.stage + " " + r.end
                                : "No causeway in 950 ticks of the assault") + ", quenched " + quenched
                                + ", interest " + interestOf(h, ZombieMind.get(carrier))
                                + ", destination " + carrier.destination() + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }

                phase[0] = 2;
                // Done: the raid's break count must cover every quench.
                h.m_246336_(quenched > 0 && r.broke >= quenched,
                        "Quenched " + quenched + ", the raid's breaks " + r.broke);
                WaterTestKit.noWater(h);
                RaidDirector.stop(level, n);
                WaterTestKit.drain(h);
                h.m_177412_();
            });
        });
    }

    /**
     * A quencher in a raid is not pointed at the owner while the raid camps,
     * is pointed at him once the assault starts, and is pointed at him again
     * after its barrel bursts.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_interest", m_177042_ = 600)
    public static void quencherGetsTheAssaultInterest(GameTestHelper h) {
        // Fighter and carrier get member turns in the camp and assault while the owner's position
        // is watched as the horde call target.
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 11, 7);
            RaidTestKit.holdCamp(r);

            Zombie fighter = raider(h, n, r, 9, 5);
            WaterCarrierZombie carrier = RaidTestKit.member(h, n, r,
                    WaterTestKit.still(h, 9, 9, 90f), RaidRole.QUENCHER);
            ZombieMind fm = ZombieMind.get(fighter);
            ZombieMind cm = ZombieMind.get(carrier);

            Vec3 at = owner.m_20182_();
            long[] before = {0};
            // Member turns every 10 ticks and raid steps every 20, run from each poll.
            Runnable turns = () -> {
                if (level.m_46467_() % 10 == 0) {
                    memberTurn(h, n, fighter);
                    memberTurn(h, n, carrier);
                }
                if (level.m_46467_() % 20 == 0) {
                    RaidTestKit.step(h, n, level.m_46467_());
                }
            };

            // For 120 ticks in the camp neither member may be pointed at the owner, and the
            // carrier's home link must refuse a horde call.
            h.m_177425_().m_177559_(120, () -> {
                turns.run();
                long now = level.m_46467_();
                h.m_246336_(r.stage == RaidStage.CAMP, "Not in the camp: " + r.stage);
                h.m_246336_(!pointedAt(cm, at, now) && !pointedAt(fm, at, now)
                                && carrier.destination() == null,
                        "Pointed at the owner in the camp: carrier "
                                + interestOf(h, cm) + ", fighter " + interestOf(h, fm));
                h.m_277053_(cm.home.accepts(ZombieMind.Interest.HORDE_CALL, at),
                        "A horde call reaches the carrier in the camp");
            }).m_177562_(() -> RaidTestKit.assault(h, n, r)).m_177552_(() -> {
                turns.run();
                long now = level.m_46467_();
                h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: "
                        + r.stage + " " + r.end);
                h.m_246336_(pointedAt(fm, at, now) && pointedAt(cm, at, now),
                        "Not both pointed at the owner: carrier " + interestOf(h, cm)
                                + ", fighter " + interestOf(h, fm));
            }).m_177562_(() -> {
                // Once both are pointed in the assault, the carrier's destination must be the
                // owner, with a QUENCHER link in ASSAULT.
                Vec3 d = carrier.destination();
                h.m_246336_(d != null && d.m_82557_(at) < 1.0, "The carrier's"
                        + " destination is " + d + ", not the owner at " + at);
                h.m_246336_(cm.home.raidRole == RaidRole.QUENCHER
                                && cm.home.raidStage == RaidStage.ASSAULT
                                && cm.home.accepts(ZombieMind.Interest.HORDE_CALL, at),
                        "The carrier's link: " + cm.home.raidRole + " "
                                + cm.home.raidStage);
                // The burst records the interest time; a later turn must point it at the owner
                // again with a newer time.
                carrier.burst(level);
                before[0] = cm.interestTime();
            }).m_177552_(() -> {
                turns.run();
                long now = level.m_46467_();
                h.m_246336_(!carrier.hasBarrel() && cm.interestTime() > before[0]
                                && pointedAt(cm, at, now),
                        "The burst carrier was not pointed at the owner again: "
                                + interestOf(h, cm));
            }).m_177562_(() -> RaidDirector.stop(level, n)).m_177543_();
        });
    }

    /**
     * The carrier's resident kind parses, is stored and is named by the
     * nest add command as itself, and an unknown id falls back to the plain
     * zombie.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_kind", m_177042_ = 100)
    public static void carrierKindIsSafe(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The carrier's key must parse as a special kind with no other flags and no role.
            ResidentKind kind = ResidentKind.parse("zenrovel:water_carrier#-");
            h.m_246336_(kind.key().equals("zenrovel:water_carrier#-")
                            && "zenrovel:water_carrier#-".equals("zenrovel:water_carrier#-")
                            && kind.isSpecial() && !kind.isKeeper() && !kind.isThief()
                            && !kind.isCollector() && !kind.isBrute() && !kind.isScreamer()
                            && kind.roleOrNull() == null,
                    "The carrier's kind: " + kind);
            // Worker weight is 0 for true and 0.5 for false.
            h.m_246336_(kind.workerWeight(true) == 0.0 && kind.workerWeight(false) == 0.5,
                    "A carrier digs " + kind.workerWeight(true));
            // An id this version does not know falls back to a plain zombie
            ResidentKind unknown = ResidentKind.parse(
                    "zenrovel:water_carrier_of_a_later_version#-");
            h.m_246336_(unknown.key().equals("minecraft:zombie#normal")
                            && !unknown.isSpecial(), "An unknown id parses as " + unknown);
            // Home from a raid it becomes a FORAGER, and eligible must accept it.
            h.m_246336_(RaidDirector.homeJob("zenrovel:water_carrier#-") == Job.FORAGER,
                    "Home from a raid as " + RaidDirector.homeJob("zenrovel:water_carrier#-"));
            h.m_246336_(RaidPlanner.eligible(
                            RaidPlanner.Candidate.virtual("zenrovel:water_carrier#-"),
                            false, true),
                    "A carrier may not go raiding");

            // The kind must create a carrier entity, removed at once.
            Mob made = kind.create(level);
            h.m_246336_(made instanceof WaterCarrierZombie, "The kind makes " + made);
            made.m_146870_();

            WaterCarrierZombie live = WaterTestKit.carrier(h, 3, 3);
            h.m_246336_("zenrovel:water_carrier#-".equals(
                            ResidentKind.of(live, Job.FORAGER)),
                    "A live carrier is kept as " + ResidentKind.of(live, Job.FORAGER));
            live.m_146870_();

            // A mini nest forced cold gives the words for the command.
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.forceTemp(n, NestTemp.COLD);
            RandomSource rng = RandomSource.m_216335_(1L);
            String word = ResidentKind.forCommand(
                    "water_carrier", n, rng, 10, level.m_46791_(), false);
            String miner = ResidentKind.forCommand(
                    "miner_iron", n, rng, 10, level.m_46791_(), false);
            String digger = ResidentKind.forCommand(
                    "digger_stone", n, rng, 10, level.m_46791_(), false);
            h.m_246336_("zenrovel:water_carrier#-".equals(word)
                            && "minecraft:zombie#miner:iron".equals(miner)
                            && "minecraft:zombie#digger:stone".equals(digger),
                    "nest add's words: " + word + ", " + miner + ", " + digger);
            // The command must add one carrier to the nest's virtual counts.
            NestTestKit.CommandRun run = NestTestKit.command(h,
                    "zenrovel nest add " + n.id + " 1 water_carrier");
            h.m_246336_(run.result() == 1
                            && n.virtual.getInt("zenrovel:water_carrier#-") == 1
                            && NestSim.carriers(n, NestManager.bank(level, n)) == 1,
                    "nest add water_carrier: " + run + " " + n.virtual);
            h.m_177412_();
        });
    }

    /**
     * A Blood Moon against a player whose hut sits behind a lava moat: wave 1
     * brings no carrier but the probe sees the moat, wave 2 brings the
     * player's carrier, which quenches a causeway across the moat so the wave
     * reaches the hut. Chunks far beyond the player's view must not load.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_e2e", m_177042_ = 2400)
    public static void aLavaBaseNightAtArenaScale(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBridgeLava = false;
            SZConfig.testRaidHouseExtent = 1;
            SZConfig.testWaterPerWave = 1;
            SZConfig.testWaterMaxPerPlayer = 1;
            // A 3x3 plank hut, hollow in its middle column below the roof
            for (int x = 11; x <= 13; x++) {
                for (int z = 11; z <= 13; z++) {
                    for (int y = 2; y <= 4; y++) {
                        if (y != 4 && x == 12 && z == 12) continue;
                        h.m_177107_(x, y, z, Blocks.f_50705_);
                    }
                }
            }
            // An L-shaped lava moat, two cells wide, on a stone floor
            List<BlockPos> moat = new ArrayList<>();
            // The L-shaped moat fills x 8 to 14, z 8 to 14 except the 5 × 5 corner of x and z 10
            // to 14: 49 − 25 = 24 cells.
            for (int x = 8; x <= 14; x++) {
                for (int z = 8; z <= 14; z++) {
                    if (x > 9 && z > 9) continue;
                    h.m_177107_(x, 0, z, Blocks.f_50069_);
                    moat.add(WaterTestKit.lava(h, x, 1, z));
                }
            }

            ServerPlayer p = resident(h, 12, 12);
            UUID id = p.m_20148_();

            // Waves spawn on a strip beyond the moat
            BloodMoon.testSpawnMin = 3;
            BloodMoon.testSpawnBox = BoundingBox.m_162375_(
                    at(h, 1, 2, 10), at(h, 1, 2, 14));

            BloodMoonData data = BloodMoonData.get(level);
            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            // The first wave is due at once.
            data.nextWaveAt = level.m_46467_();

            // Chunks from view + 3 to view + 6 away from P's chunk: once the
            // loaded set has stayed the same for 40 ticks, none may be added
            int view = level.m_7654_().m_6846_().m_11312_();
            int pcx = p.m_146903_() >> 4;
            int pcz = p.m_146907_() >> 4;
            Set<Long> known = new HashSet<>(chunkRing(level, pcx, pcz,
                    view + 3, view + 6));
            long[] settled = {h.m_177436_(), -1};
            h.m_177423_(() -> {
                Set<Long> fresh = chunkRing(level, pcx, pcz, view + 3, view + 6);
                fresh.removeAll(known);
                // Until 40 ticks pass with no new chunk, each new one restarts the wait.
                if (settled[1] < 0) {
                    if (!fresh.isEmpty()) {
                        known.addAll(fresh);
                        settled[0] = h.m_177436_();
                    } else if (h.m_177436_() - settled[0] >= 40) {
                        settled[1] = h.m_177436_();
                    }
                    return;
                }
                h.m_246336_(fresh.isEmpty(), "Chunks far beyond P's view were loaded"
                        + " (x, z from his chunk): " + fresh.stream()
                        .map(k -> ChunkPos.m_45592_(k) - pcx + ","
                                + (ChunkPos.m_45602_(k) - pcz))
                        .collect(Collectors.joining(" ")));
            });

            WaterCarrierZombie[] carrier = {null};
            int[] full = {0};
            // Wave 1 must have come with P probed; 5 ticks later P must be level 1 with one spot
            // at the hut, no carrier, and at least 5 mobs.
            h.m_177425_().m_177552_(() -> h.m_246336_(
                            data.wave == 1 && LavaWatch.probed(id),
                            "Wave 1 has not come (wave " + data.wave + ", probed "
                                    + LavaWatch.probed(id) + ", why: "
                                    + BloodMoon.lastSpawnFailure + ")"))
                    .m_177544_(5).m_177562_(() -> {
                        List<BloodMoonData.LavaSpot> mine = data.spotsOf(id);
                        h.m_246336_(LavaWatch.levelFor(level, data, id) == 1
                                        && mine.size() == 1
                                        && spotAt(h, mine.get(0), 12, 12),
                                "The moon's probe did not see P's moat: level "
                                        + LavaWatch.levelFor(level, data, id)
                                        + " " + spots(h, mine));
                        h.m_246336_(data.carriers.isEmpty()
                                        && carriersOf(h, p).isEmpty(),
                                "Wave 1 brought a carrier");
                        h.m_246336_(data.waveMobs.size() >= 5,
                                "Wave 1 brought " + data.waveMobs.size());
                        // Kill wave 1
                        for (UUID mob : List.copyOf(data.waveMobs)) {
                            // Wave 1's mobs are killed so the next wave can start.
                            Entity entity = level.m_8791_(mob);
                            if (entity instanceof Mob m) m.m_6074_();
                        }
                        // Backdate the wave's start by one wave length so the
                        // next wave is due
                        data.waveStart = level.m_46467_()
                                - (long) SZConfig.BLOOD_MOON_WAVE_SECONDS.get() * 20L;
                    })
                    .m_177552_(() -> h.m_246336_(
                            data.wave == 2 && !carriersOf(h, p).isEmpty(),
                            "Wave 2 brought no carrier (wave " + data.wave + ", "
                                    + data.mobs.size() + " about, why: "
                                    + BloodMoon.lastSpawnFailure + ")"))
                    .m_177562_(() -> {
                        // The wave 2 carrier must be tagged wave 2 and be the only carrier, among
                        // more than one wave mob.
                        carrier[0] = carriersOf(h, p).get(0);
                        full[0] = carrier[0].getWater();
                        h.m_246336_(carrier[0].getPersistentData()
                                                .m_128451_("zenrovel_bloodmoon_wave") == 2
                                        && data.carriers.equals(Set.of(carrier[0].m_20148_()))
                                        && data.waveMobs.size() > 1,
                                "The carrier is not counted as P's wave 2 carrier"
                                        + " (wave 2: " + data.waveMobs.size() + ")");
                    })
                    .m_177552_(() -> {
                        // Repeats until some moat row is quenched and a wave mob stands at the
                        // hut.
                        String across = causeway(h);
                        List<Mob> over = level.m_6443_(Mob.class,
                                WaterTestKit.around(h),
                                x -> x.m_6084_() && !(x instanceof WaterCarrierZombie)
                                        && x.getPersistentData().m_128471_("zenrovel_bloodmoon")
                                        && x.getPersistentData().m_128403_("zenrovel_bloodmoon_player")
                                        && x.getPersistentData()
                                                .m_128342_("zenrovel_bloodmoon_player").equals(id)
                                        && atTheHut(h, x));
                        h.m_246336_(!across.isEmpty() && !over.isEmpty(),
                                "No causeway"
                                + (across.isEmpty() ? "" : " (one at" + across + ")")
                                + " or nobody at the hut (" + over.size() + "); quenched "
                                + moat.stream().filter(c -> !WaterTestKit.isLava(h, c)).count()
                                + " of " + moat.size()
                                + WaterTestKit.describe(h, carrier[0]));
                    })
                    .m_177562_(() -> {
                        // The carrier must have spent water, and the chunks must have settled.
                        h.m_246336_(carrier[0].getWater() < full[0],
                                "The carrier spent no water: "
                                        + WaterTestKit.describe(h, carrier[0]));
                        h.m_246336_(settled[1] >= 0,
                                "The chunks round P never settled");
                        WaterTestKit.noWater(h);
                        BloodMoon.forceStop(level);
                        WaterTestKit.drain(h);
                        h.m_177412_();
                    });
        });
    }

    /** Lists the moat rows whose two lava cells are both gone; empty if there
     * is no such row. */
    private static String causeway(GameTestHelper h) {
        // A row counts when both of its lava cells are gone, along either arm of the L.
        StringBuilder rows = new StringBuilder();
        for (int z = 8; z <= 14; z++) {
            if (!WaterTestKit.isLava(h, at(h, 8, 1, z))
                    && !WaterTestKit.isLava(h, at(h, 9, 1, z))) {
                rows.append(" x 8..9 z ").append(z);
            }
        }
        for (int x = 10; x <= 14; x++) {
            if (!WaterTestKit.isLava(h, at(h, x, 1, 8))
                    && !WaterTestKit.isLava(h, at(h, x, 1, 9))) {
                rows.append(" x ").append(x).append(" z 8..9");
            }
        }
        return rows.toString();
    }

    private static boolean atTheHut(GameTestHelper h, Mob mob) {
        // The hut's box, x 10 to 14, z 10 to 14, at y 2 or 3.
        BlockPos rel = mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_));
        return rel.m_123341_() >= 10 && rel.m_123341_() <= 14
                && rel.m_123343_() >= 10 && rel.m_123343_() <= 14
                && rel.m_123342_() >= 2 && rel.m_123342_() <= 3;
    }

    /** Keys of the loaded chunks whose Chebyshev distance from (cx, cz) is
     * from r0 to r1. */
    private static Set<Long> chunkRing(ServerLevel level, int cx, int cz,
                                        int r0, int r1) {
        // Loaded chunks whose Chebyshev distance from (cx, cz) is r0 to r1, e.g. a 33 × 33 square
        // minus the inner 25 × 25 for r0 13 and r1 16.
        Set<Long> loaded = new HashSet<>();
        for (int x = cx - r1; x <= cx + r1; x++) {
            for (int z = cz - r1; z <= cz + r1; z++) {
                if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) < r0) continue;
                if (level.m_7726_().m_7131_(x, z) != null) {
                    loaded.add(ChunkPos.m_45589_(x, z));
                }
            }
        }
        return loaded;
    }

    /**
     * Lava on top of a stone wall is taken by the scan as a HIGH target and
     * is quenched by a thrown bucket that costs at least 4 water.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_ledge", m_177042_ = 800)
    public static void ledgePoolIsQuenchedByAThrow(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBruteThrow = false;
            // A stone wall at x 9 to 11, y 2 to 4, with stone rims at x 9 and 11 at y 5 and a lava
            // channel at x 10 between them.
            WaterTestKit.corridor(h, 7, 9, 7);
            // A stone wall three high with a lava channel on top between two
            // stone rims
            List<BlockPos> pool = new ArrayList<>();
            for (int z = 7; z <= 9; z++) {
                for (int x = 9; x <= 11; x++) {
                    for (int y = 2; y <= 4; y++) h.m_177107_(x, y, z, Blocks.f_50069_);
                }
                h.m_177107_(9, 5, z, Blocks.f_50069_);
                h.m_177107_(11, 5, z, Blocks.f_50069_);
                pool.add(WaterTestKit.lava(h, 10, 5, z));
            }

            BlockPos feet = at(h, 7, 2, 8);
            // The scan must return only HIGH targets, all in the pool.
            List<LavaScan.Target> targets = LavaScan.targets(level,
                    Vec3.m_82539_(feet), feet, Vec3.m_82539_(at(h, 14, 2, 8)),
                    x -> false, true, SZConfig.waterHighReach());
            h.m_246336_(!targets.isEmpty() && targets.stream().allMatch(t ->
                            t.kind() == LavaScan.Kind.HIGH && pool.contains(t.pos())),
                    "The scan does not take the pool on the wall for a throw: "
                            + describe(h, targets));

            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 4, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            boolean[] thrown = {false};
            long[] quenched = {-1};
            // When the pool is first quenched, a bucket must have flown and at least 4 water been
            // spent; this must happen by tick 600.
            h.m_177423_(() -> {
                thrown[0] |= !WaterTestKit.buckets(h).isEmpty();
                if (quenched[0] < 0) {
                    if (pool.stream().anyMatch(q -> level.m_8055_(q).m_60713_(Blocks.f_50080_))) {
                        quenched[0] = h.m_177436_();
                        h.m_246336_(thrown[0], "The pool was quenched, but no bucket was thrown");
                        h.m_246336_(full - carrier.getWater() >= 4,
                                "The throw cost " + (full - carrier.getWater()) + " water");
                    } else if (h.m_177436_() > 600) {
                        h.m_177284_("No bucket quenched the pool on the wall within 600 ticks:"
                                + pool.stream().map(q -> " " + block(h, q)).collect(Collectors.joining())
                                + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // The test ends once no bucket is left, more than 20 ticks after the quench.
                if (WaterTestKit.buckets(h).isEmpty() && h.m_177436_() - quenched[0] > 20) {
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * A carrier drawn towards a player stays at least 3 blocks off him and
     * keeps its barrel and water and takes no target.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_keepaway", m_177042_ = 400)
    public static void carrierKeepsOffPlayers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerPlayer player = NestTestKit.player(h, 8, 8);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 6, 8);
            int full = carrier.getWater();
            // Drawn to the player's own spot.
            WaterTestKit.keepsWanting(h, carrier, 8, 8);
            long from = h.m_177436_();
            double[] nearest = {Double.MAX_VALUE};
            h.m_177423_(() -> {
                // After 60 ticks its closest approach is tracked. At 300 it must have kept 3
                // blocks off, with its barrel, full water and no target.
                long t = h.m_177436_() - from;
                double d = Math.sqrt(carrier.m_20280_(player));
                if (t >= 60) nearest[0] = Math.min(nearest[0], d);
                if (t >= 300) {
                    h.m_246336_(nearest[0] >= 3.0, "It came within "
                            + String.format("%.2f", nearest[0]) + " of the player"
                            + WaterTestKit.describe(h, carrier));
                    h.m_246336_(carrier.m_6084_() && carrier.hasBarrel()
                                    && carrier.getWater() == full && carrier.m_5448_() == null,
                            "It changed: " + WaterTestKit.describe(h, carrier));
                    h.m_177412_();
                }
            });
        });
    }

    /**
     * Lava in a walled pocket with no cell to splash it from is blacklisted
     * within 150 ticks, with no water spent on it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_nostand", m_177042_ = 300)
    public static void unreachableStandIsDroppedQuickly(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // A wall at x 12 and a stone pen round the lava cell, its outer
            // ring two blocks high
            for (int z = 1; z <= 14; z++) {
                // A wall at x 12 and a pen round (8,8): stone at y 2 on both rings, and on the
                // outer ring at y 3 as well.
                for (int y = 2; y <= 4; y++) h.m_177107_(12, y, z, Blocks.f_50069_);
            }
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    int ring = Math.max(Math.abs(dx), Math.abs(dz));
                    if (ring >= 1) h.m_177107_(8 + dx, 2, 8 + dz, Blocks.f_50069_);
                    if (ring == 2) h.m_177107_(8 + dx, 3, 8 + dz, Blocks.f_50069_);
                }
            }
            BlockPos lava = WaterTestKit.lava(h, 8, 1, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int full = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            long from = h.m_177436_();
            // Once blacklisted it must have spent nothing. If that takes more than 150 ticks, the
            // test fails.
            h.m_177423_(() -> {
                long t = h.m_177436_() - from;
                if (carrier.blacklisted(lava)) {
                    h.m_246336_(carrier.getWater() == full && carrier.swings == 0
                                    && WaterTestKit.isLava(h, lava),
                            "It spent water on the pocket" + WaterTestKit.describe(h, carrier));
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (t > 150) {
                    h.m_177284_("The target with no way to a cell to splash it from"
                            + " was not given up in 150 ticks" + WaterTestKit.describe(h, carrier));
                }
            });
        });
    }

    /**
     * A Blood Moon wave against a remembered lava base brings its water carriers on top of the
     * zombie cap: with room for one, the wave brings four carriers and one other zombie.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_moon_more", m_177042_ = 300)
    public static void moonWaveBringsCarriersOnTop(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testRaidHouseExtent = 1;
            ServerPlayer p = resident(h, 8, 8);
            UUID id = p.m_20148_();
            BloodMoonData data = moon(h);
            BlockPos home = at(h, 8, 2, 8);
            // A learned base today gives P level 1.
            data.rememberLava(id, home.m_123341_(), home.m_123343_(), today(h), 1);

            int cap = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();
            // One below the cap: room for a single zombie.
            for (int i = 0; i < cap - 1; i++) data.track(UUID.randomUUID(), id);
            h.m_246336_(LavaWatch.levelFor(level, data, id) == 1
                    && BloodMoon.room(data, p, cap) == 1
                    && LavaWatch.carriersFor(level, data, id, 1, 2) == 4,
                    "Before the wave: level " + LavaWatch.levelFor(level, data, id) + ", room "
                    + BloodMoon.room(data, p, cap) + ", carriers "
                    + LavaWatch.carriersFor(level, data, id, 1, 2));

            // Start the next wave right away.
            BloodMoon.testSpawnMin = 3;
            BloodMoon.testSpawnMax = 7;
            data.wave = 1;
            data.waveSize = 0;
            data.waveMobs.clear();
            data.waveStart = level.m_46467_() - 400;
            BloodMoon.tick(level);
            h.m_177306_(60, () -> {
                List<WaterCarrierZombie> his = carriersOf(h, p);
                // Wave 2 must bring 4 carriers and exactly 1 other mob; after it, room is 0 and
                // the next wave still offers 4 carriers.
                long plain = data.waveMobs.stream().filter(u -> !data.carriers.contains(u)).count();
                h.m_246336_(data.wave == 2
                        && his.size() == 4 && data.carriersFor(id) == 4 && plain == 1,
                        "Wave " + data.wave + ": " + his.size() + " carriers came ("
                        + data.carriersFor(id) + " counted), " + plain
                        + " others (why: " + BloodMoon.lastSpawnFailure + ")");
                h.m_246336_(BloodMoon.room(data, p, cap) == 0
                        && LavaWatch.carriersFor(level, data, id, 1, 3) == 4,
                        "After the wave: room " + BloodMoon.room(data, p, cap) + ", carriers next "
                        + LavaWatch.carriersFor(level, data, id, 1, 3));
                BloodMoon.forceStop(level);
                h.m_177412_();
            });
        });
    }

    /**
     * A raid on a lava base adds four water carriers to the party without changing its size or
     * its other roles. The nest notes a lava base only for lava remembered for the target's own
     * owner, and then takes in water carriers night by night.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_raid_four", m_177042_ = 100)
    public static void raidOnALavaBaseTakesFourCarriers(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidSettings s = RaidSettings.DEFAULTS;
            // 29 candidates: 1 + 2 + 10 + 10 breakers and fighters, plus 6 carriers.
            List<RaidPlanner.Candidate> pool = new ArrayList<>();
            pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 1));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 2));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 10));
            pool.addAll(RaidTestKit.virtual("zenrovel:water_carrier#-", 6));

            // The lava lesson leaves the party's own size alone.
            int size = RaidPlanner.partySize(pool.size(), false, 0, Lesson.LAVA.bit, false, s);
            h.m_246336_(size == RaidPlanner.partySize(pool.size(), false, 0, 0, false, s),
                    "LAVA changed the party's own size: " + size);
            List<RaidPlanner.Pick> lava = RaidPlanner.compose(
                    pool, size, Lesson.LAVA.bit, false, false, s);
            List<RaidPlanner.Pick> dry = RaidPlanner.compose(pool, size, 0, false, false, s);
            // LAVA must add exactly 4 carriers as QUENCHER, leave the fighter and breaker counts
            // as without it, and the dry party may hold none.
            h.m_246336_(RaidTestKit.count(lava, RaidRole.QUENCHER) == 4
                    && RaidTestKit.count(lava, "zenrovel:water_carrier#-") == 4
                    && lava.size() == size + 4
                    && RaidTestKit.count(lava, RaidRole.FIGHTER) == RaidTestKit.count(dry, RaidRole.FIGHTER)
                    && RaidTestKit.count(lava, RaidRole.BREAKER) == RaidTestKit.count(dry, RaidRole.BREAKER)
                    && RaidTestKit.count(dry, "zenrovel:water_carrier#-") == 0,
                    "A party of " + size + " against a lava base: " + lava + " (without: " + dry + ")");

            // No lava remembered near the base yet.
            BlockPos base = at(h, 8, 2, 8);
            UUID owner = UUID.randomUUID();
            NestMemory.TargetMemory t = new NestMemory.TargetMemory(base, owner, 500, 0, today(h), 0L);
            // No lava remembered yet gives no lesson; a neighbour's base 10 east does not count
            // either.
            h.m_246336_(RaidDirector.partyLessons(level, t) == 0,
                    "A base with no lava taken for one: " + RaidDirector.partyLessons(level, t));

            // Another player's lava near the base does not count for its owner.
            BloodMoonData moon = BloodMoonData.get(level.m_7654_().m_129783_());
            moon.rememberLava(UUID.randomUUID(), base.m_123341_() + 10, base.m_123343_(), today(h), 0);
            h.m_246336_(RaidDirector.partyLessons(level, t) == 0,
                    "A neighbour's lava base taken for the owner's: " + RaidDirector.partyLessons(level, t));

            // A nest target without its owner's lava notes nothing.
            long g = 7_000_000L;
            long day = today(h);
            // A nest target at the base with only this owner and no lessons.
            Nest n = lavaNest(h, 9460, g, day, day);
            NestMemory.TargetMemory known = n.memory.targets.get(0);
            known.lessons = 0;
            known.pos = base;
            known.owners.clear();
            known.owners.add(owner);
            // With none of the owner's lava remembered, noteLavaBases must note nothing.
            h.m_246336_(!RaidDirector.noteLavaBases(level, n) && known.lavaProbeDay == -1
                    && !NestSim.learnedLava(n, day + 1),
                    "A base with no lava of its owner's noted: " + known.lavaProbeDay);

            // The owner's base near the target must give LAVA for the party without teaching it to
            // the target.
            moon.rememberLava(owner, base.m_123341_() + 4, base.m_123343_() + 3, today(h), 0);
            h.m_246336_(RaidDirector.partyLessons(level, t) == Lesson.LAVA.bit && t.lessons == 0,
                    "The probe's lava base: lessons " + RaidDirector.partyLessons(level, t)
                    + ", learned " + t.lessons);
            // Noting it dates the probe today and holds the lesson through the 30th day after, not
            // the 31st.
            h.m_246336_(RaidDirector.noteLavaBases(level, n)
                    && known.lavaProbeDay == today(h) && known.lessons == 0
                    && NestSim.learnedLava(n, day + 1) && !NestSim.learnedLava(n, day + 1 + 30 + 1),
                    "The probe's lava base not noted for the nest: " + known.lavaProbeDay);

            // Two water carriers join the nest each night.
            NestBank bank = new NestBank();
            SimEnv env = SimEnv.of(level).withNights(2, 0, false).withCollectors(0).withBanks(x -> bank);
            // Two carriers join the nest each night.
            for (int nights = 1; nights <= 2; nights++) {
                night(n, env, g, day, nights);
                h.m_246336_(n.virtual.getInt("zenrovel:water_carrier#-") == 2 * nights,
                        "Night " + nights + " after the probe: " + n.virtual);
            }
            h.m_177412_();
        });
    }

    /**
     * A lava ledge in front of a lava moat: the scan finds the ledge first and the moat behind it,
     * and the carrier splashes the moat without blacklisting the ledge cell by cell or throwing a
     * bucket.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_ledge_wait", m_177042_ = 400)
    public static void ledgeDoesNotHoldUpTheSplash(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SZConfig.testBruteThrow = false;
            WaterTestKit.corridor(h, 7, 9, 7);

            // A raised ledge of lava on a stone wall.
            List<BlockPos> ledge = new ArrayList<>();
            // A ledge of lava at y 5 on a stone wall at z 9, x 3 to 5, backed at z 8 and closed at
            // x 2 and 6.
            for (int x = 3; x <= 5; x++) {
                for (int y = 2; y <= 4; y++) h.m_177107_(x, y, 9, Blocks.f_50069_);
                h.m_177107_(x, 5, 8, Blocks.f_50069_);
                ledge.add(WaterTestKit.lava(h, x, 5, 9));
            }
            // Close both ends of the ledge.
            h.m_177107_(2, 5, 9, Blocks.f_50069_);
            h.m_177107_(6, 5, 9, Blocks.f_50069_);
            WaterTestKit.moat(h, 7, 8);

            // The moat's floor cells.
            List<BlockPos> moat = new ArrayList<>();
            // The moat's floor cells are x 7 to 8, z 7 to 9.
            for (int x = 7; x <= 8; x++) {
                for (int z = 7; z <= 9; z++) moat.add(at(h, x, 1, z));
            }

            // The scan from where the carrier stands.
            BlockPos feet = at(h, 2, 2, 8);
            // The first target must be HIGH, with a FLOOR target in the moat after it.
            List<LavaScan.Target> targets = LavaScan.targets(
                    level, Vec3.m_82539_(feet), feet,
                    Vec3.m_82539_(at(h, 14, 2, 8)),
                    p -> false, true, SZConfig.waterHighReach());
            h.m_246336_(!targets.isEmpty() && targets.get(0).kind() == LavaScan.Kind.HIGH
                    && targets.stream().anyMatch(t -> t.kind() == LavaScan.Kind.FLOOR && moat.contains(t.pos())),
                    "Not a ledge first and the moat behind it: " + describe(h, targets));

            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            // Only 3 water, fewer than a throw costs elsewhere.
            carrier.setWater(3);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);
            long from = h.m_177436_();
            // Done once the moat holds water; gives up after 300 ticks.
            h.m_177423_(() -> {
                // Once any moat cell is obsidian, no ledge cell may be skipped and no bucket
                // thrown; this must happen within 300 ticks.
                if (moat.stream().anyMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50080_))) {
                    List<BlockPos> skipped = ledge.stream().filter(carrier::skips).toList();
                    h.m_246336_(skipped.isEmpty(),
                            "The ledge was blacklisted cell by cell before the splash: " + skipped);
                    h.m_246336_(WaterTestKit.buckets(h).isEmpty(), "A bucket was thrown with 3 water");
                    WaterTestKit.noWater(h);
                    WaterTestKit.drain(h);
                    h.m_177412_();
                } else if (h.m_177436_() - from > 300) {
                    h.m_177284_("The moat behind the ledge was not splashed within 300 ticks"
                            + WaterTestKit.describe(h, carrier));
                }
            });
        });
    }

    /**
     * Asking whether a spot is reachable does not touch the current walk: the path to A and its
     * target stay, and a later walk into B follows its own path.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_probe", m_177042_ = 100)
    public static void standCheckLeavesTheWalkAlone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 2, 2);
            h.m_177306_(10, () -> {
                BlockPos a = at(h, 12, 2, 2);
                BlockPos b = at(h, 2, 2, 12);
                h.m_246336_(carrier.m_20096_(), "Not on its feet");
                // walkInto A must start a walk whose target is A.
                h.m_246336_(carrier.walkInto(a, 0.9) && a.equals(carrier.m_21573_().m_26567_()),
                        "No walk into A");
                Path toA = carrier.m_21573_().m_26570_();

                // Checking B leaves the path to A in place.
                h.m_246336_(Boolean.TRUE.equals(carrier.reachable(b)), "B not reachable");
                // The path object and its target must both be unchanged after the check.
                h.m_246336_(carrier.m_21573_().m_26570_() == toA
                        && a.equals(carrier.m_21573_().m_26567_()),
                        "The check touched the walk: its target now " + carrier.m_21573_().m_26567_());
                // Walking into B must give a path that ends at B.
                h.m_246336_(carrier.walkInto(b, 0.9)
                        && b.equals(carrier.m_21573_().m_26570_().m_77406_()),
                        "The walk into B follows another path: " + carrier.m_21573_().m_26570_().m_77406_());
                h.m_177412_();
            });
        });
    }

    /**
     * The carrier cap migration, through real files: an old file on the old default is moved to
     * 4 once, a value set after the update or an admin's own value stays.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_cfg_1823", m_177042_ = 100)
    public static void configMigratesTheCarrierCapOnce(GameTestHelper h) {
        setup(h);
        // The defaults and the running server's config.
        h.m_246336_(SZConfig.WATER_MAX_PER_PLAYER.getDefault() == 4
                && SZConfig.WATER_PER_WAVE.getDefault() == 2
                && SZConfig.WATER_NEST_CARRIERS.getDefault() == 4,
                "The 1.9.9.4 defaults: " + SZConfig.WATER_MAX_PER_PLAYER.getDefault() + " / "
                + SZConfig.WATER_PER_WAVE.getDefault() + " / " + SZConfig.WATER_NEST_CARRIERS.getDefault());
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11 && SZConfig.WATER_MAX_PER_PLAYER.get() == 4
                && SZConfig.WATER_PER_WAVE.get() == 2 && SZConfig.WATER_NEST_CARRIERS.get() == 4,
                "The server's config: version " + SZConfig.CONFIG_VERSION.get()
                + ", maxPerPlayer " + SZConfig.WATER_MAX_PER_PLAYER.get());

        // A version 2 file on the old default is migrated once; a second pass changes nothing.
        java.nio.file.Path dir = null;
        try {
            // Files go in a fresh temp directory, removed in finally.
            dir = Files.createTempDirectory("sz-config-1823");
            CommentedFileConfig v2 = cfgFile(dir.resolve("v2.toml"),
                    "[raids]\n\tpartyShare = 0.4\n[waterCarrier]\n\tmaxPerPlayer = 2\n[internal]\n\tconfigVersion = 2\n");
            List<String> changed = new ArrayList<>();
            // A version-2 file at maxPerPlayer 2 must move to 4 and version 11, keep partyShare,
            // and report both changes in order.
            int from = SZConfig.migrate(v2, changed);
            h.m_246336_(from == 2 && cfgNumber(v2, "waterCarrier.maxPerPlayer") == 4
                    && cfgNumber(v2, "internal.configVersion") == 11
                    && cfgNumber(v2, "raids.partyShare") == 0.4
                    && changed.equals(List.of("waterCarrier.maxPerPlayer 8", "waterCarrier.maxPerPlayer 4")),
                    "1.8.2.2's file: from " + from
                    + ", maxPerPlayer " + cfgNumber(v2, "waterCarrier.maxPerPlayer")
                    + ", changed " + changed);
            // A second pass must return -1 and keep the 2 set afterwards.
            v2.set("waterCarrier.maxPerPlayer", 2);
            h.m_246336_(SZConfig.migrate(v2) == -1 && cfgNumber(v2, "waterCarrier.maxPerPlayer") == 2,
                    "The admin's 2 after the update was changed");
            v2.close();

            // An admin's own value in a version 2 file stays.
            CommentedFileConfig own = cfgFile(dir.resolve("own.toml"),
                    "[waterCarrier]\n\tmaxPerPlayer = 3\n[internal]\n\tconfigVersion = 2\n");
            // An admin's 3 must stay.
            h.m_246336_(SZConfig.migrate(own) == 2 && cfgNumber(own, "waterCarrier.maxPerPlayer") == 3
                    && cfgNumber(own, "internal.configVersion") == 11,
                    "The admin's 3: " + cfgNumber(own, "waterCarrier.maxPerPlayer"));
            own.close();

            // A version 1 file.
            CommentedFileConfig v1 = cfgFile(dir.resolve("v1.toml"),
                    "[raids]\n\tmaxParty = 12\n[waterCarrier]\n\tmaxPerPlayer = 2\n[internal]\n\tconfigVersion = 1\n");
            // A version-1 file must also raise maxParty to 20.
            h.m_246336_(SZConfig.migrate(v1) == 1 && cfgNumber(v1, "raids.maxParty") == 20
                    && cfgNumber(v1, "waterCarrier.maxPerPlayer") == 4
                    && cfgNumber(v1, "internal.configVersion") == 11,
                    "1.8.2.1's file: maxParty " + cfgNumber(v1, "raids.maxParty")
                    + ", maxPerPlayer " + cfgNumber(v1, "waterCarrier.maxPerPlayer"));
            v1.close();

            // A file with no version at all.
            CommentedFileConfig v0 = cfgFile(dir.resolve("v0.toml"), "[nest]\n\tmaxResidents = 36\n");
            // A file with no version must return 0 and get the new defaults.
            h.m_246336_(SZConfig.migrate(v0) == 0 && cfgNumber(v0, "waterCarrier.maxPerPlayer") == 4
                    && cfgNumber(v0, "waterCarrier.perWave") == 2,
                    "1.8.1's file: maxPerPlayer " + cfgNumber(v0, "waterCarrier.maxPerPlayer"));
            v0.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                try (Stream<java.nio.file.Path> walk = Files.walk(dir)) {
                    // Deepest paths first, so the directory is empty when it is deleted; failures
                    // are ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        h.m_177412_();
    }

    private static CommentedFileConfig cfgFile(java.nio.file.Path path, String toml) throws IOException {
        // Written, then loaded as a synced config; the caller closes it.
        Files.writeString(path, toml);
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().build();
        config.load();
        // Fill in the keys the spec knows, as at load.
        SZConfig.SPEC.correct(config);
        return config;
    }

    private static double cfgNumber(Config config, String path) {
        // -1 stands for missing or non-numeric values; all values are compared as doubles, so
        // integers and 0.4 both fit.
        return config.get(path) instanceof Number number ? number.doubleValue() : -1;
    }
}
