package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.entity.WaterRules;
import com.zenrovel.world.LavaScan;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WaterTests {

    /**
     * LavaScan.defensiveLava on its own: it counts an open lava ring, stops at the
     * given limit, counts a fireplace, ignores lava behind glass, reads only the
     * sections that may hold lava, and loads no chunks.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_water_probe", m_177042_ = 200)
    public static void defensiveLavaProbe(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The count is taken before any probe, so the comparison at the end covers every
            // defensiveLava call in this test.
            int chunksBefore = RaidTestKit.loadedChunks(level);
            int floorY = h.m_177449_(new BlockPos(0, 2, 0)).m_123342_();
            RaidTestKit.hut(h, 7, 7);
            // Eight lava cells in a ring around the hut.
            for (int[] c : new int[][]{{5, 5}, {7, 5}, {9, 5}, {5, 7}, {9, 7}, {5, 9}, {7, 9}, {9, 9}}) {
                WaterTestKit.lava(h, c[0], 1, c[1]);
            }
            BlockPos inside = h.m_177449_(new BlockPos(7, 2, 7));
            int found = LavaScan.defensiveLava(level, inside, 4.0,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            // The open ring has to give exactly 8 and also reach the configured lava threshold, or
            // the ring would not count as defensive lava.
            h.m_246336_(found == 8 && found >= SZConfig.waterLavaCells(),
                "The open ring counted " + found);
            // The last argument caps the count, so with 8 cells present the probe must return the
            // cap itself.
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
            int composed = LavaScan.defensiveLava(level, h.m_177449_(new BlockPos(3, 2, 12)), 2.5,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            h.m_246336_(composed == 2, "The fireplace counted " + composed);

            // Lava behind a glass pane, framed and backed by stone.
            for (int x = 9; x <= 13; x++) {
                for (int y = 2; y <= 4; y++) {
                    // The lava sits behind the pane at x 10 to 12 and y 2 to 3, with stone framing
                    // it on every side and behind it.
                    boolean lavaBehind = x >= 10 && x <= 12 && y <= 3;
                    h.m_177107_(x, y, 11, lavaBehind ? Blocks.f_50058_ : Blocks.f_50069_);
                    h.m_177107_(x, y, 12, lavaBehind ? Blocks.f_49991_ : Blocks.f_50069_);
                    h.m_177107_(x, y, 13, Blocks.f_50069_);
                }
            }
            int walled = LavaScan.defensiveLava(level, h.m_177449_(new BlockPos(11, 2, 12)), 2.5,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            h.m_246336_(walled == 0, "Lava behind glass counted " + walled);

            // This wide probe with radius 300 runs before the flood and checks no result. Its only
            // effect under test is the unchanged chunk count asserted below.
            LavaScan.defensiveLava(level, inside, 300.0,
                floorY - 6, floorY + 4, 8, Integer.MAX_VALUE);
            // One lava cell at the bottom and top of each chunk column in the area;
            // the probe must read only the sections holding them.
            BlockPos floodLo = h.m_177449_(new BlockPos(-2, -2, -3));
            BlockPos floodHi = h.m_177449_(new BlockPos(17, 16, 17));
            Map<BlockPos, BlockState> stash = new LinkedHashMap<>();
            // Each chunk column that overlaps the flood box gets two lava cells, one at the box's
            // bottom y and one at its top y, so the probe has lava to find in the lowest and
            // highest sections of every column.
            for (int cx = floodLo.m_123341_() >> 4; cx <= floodHi.m_123341_() >> 4; cx++) {
                for (int cz = floodLo.m_123343_() >> 4; cz <= floodHi.m_123343_() >> 4; cz++) {
                    // The cell sits near the middle of its chunk, clamped into the box. With a box
                    // x from 100 to 119 and chunk cx 6, the middle is 104, which stays as it is;
                    // for cx 7 the middle 120 is clamped to 119.
                    int bx = Math.max(floodLo.m_123341_(), Math.min(floodHi.m_123341_(), (cx << 4) + 8));
                    int bz = Math.max(floodLo.m_123343_(), Math.min(floodHi.m_123343_(), (cz << 4) + 8));
                    for (int bYw : new int[]{floodLo.m_123342_(), floodHi.m_123342_()}) {
                        BlockPos p = new BlockPos(bx, bYw, bz);
                        // The old state is kept first so the same cells can be put back after the
                        // probe; the LinkedHashMap also keeps the order they were placed in.
                        stash.put(p, level.m_8055_(p));
                        // Flag 2 sends the change to clients without updating neighbours, so the
                        // lava does not flow and the count stays exact while the probe runs.
                        level.m_7731_(p, Blocks.f_49991_.m_49966_(), 2);
                    }
                }
            }
            int flooded = LavaScan.defensiveLava(level, inside, 40.0,
                floodLo.m_123342_(), floodHi.m_123342_(), 8, Integer.MAX_VALUE);
            // This is read straight after the flooded probe, because any later defensiveLava call
            // would overwrite lastSections.
            int swept = LavaScan.lastSections;
            // The cells are restored before the asserts, so a failed check does not leave lava
            // across the arena.
            stash.forEach((p, state) -> level.m_7731_(p, state, 2));
            // Two cells per chunk column means 12 or more cells covers at least six columns. The
            // assert then demands that only 8 sections were read, not every section of the whole
            // box.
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
        return h.m_177449_(new BlockPos(x, y, z));
    }

    /** Lists the x,z cells at y 1 in the given area that are not obsidian; empty if all are. */
    private static String notObsidian(GameTestHelper h, int xMin, int xMax, int zMin, int zMax) {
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
        // The task is null when the mob has no ZombieMind.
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
            WaterTestKit.moat(h, 7, 9);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 8);
            int startWater = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 12, 8);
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
            // This is a test flag in SZConfig. It is cleared so the crossing has to come from the
            // carrier's causeway.
            SZConfig.testBridgeLava = false;
            WaterTestKit.moat(h, 7, 9);
            Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
            Zombie horde = WaterTestKit.actor(h, 3, 6);
            horde.m_6710_(villager);
            WaterCarrierZombie carrier = WaterTestKit.carrier(h, 3, 10);
            WaterTestKit.keepsWanting(h, carrier, 12, 8);
            h.m_177361_(() -> {
                h.m_246336_(attacked(villager),
                    "The horde did not get across; the causeway is still lava at"
                        + notObsidian(h, 7, 9, 7, 9) + WaterTestKit.describe(h, carrier));
                // notObsidian lists the 3 by 14 strip of cells as " x,z" entries that are each 4
                // or 5 characters long, 56 of them in all. A length under 168 means at least part
                // of the strip has turned to obsidian, so the horde crossed over a causeway.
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
            WaterTestKit.doorway(h, 8, 8);
            BlockPos source = WaterTestKit.lava(h, 8, 2, 8);
            BlockPos other = at(h, 8, 3, 8);
            BlockPos spread = at(h, 7, 2, 8);
            BlockPos own = at(h, 6, 2, 8);
            WaterTestKit.spread(h, 8, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            h.m_177306_(400L, () -> {
                BlockState quenched = level.m_8055_(source);
                // The doorway cell has to still hold a lava source, which means the carrier
                // neither quenched it nor replaced it.
                h.m_246336_(WaterRules.isLava(quenched) && quenched.m_60819_().m_76170_(),
                    "The doorway's lava became " + block(h, source) + WaterTestKit.describe(h, carrier));
                // Both cells of the doorway must have no collision shape.
                for (BlockPos p : List.of(source, other)) {
                    // An empty collision shape means nothing solid was placed in the doorway, at
                    // either its lower or upper cell.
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
            final BlockState closed = Blocks.f_50166_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
            h.m_177112_(8, 2, 8, closed.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            h.m_177112_(8, 3, 8, closed.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            BlockPos source = WaterTestKit.lava(h, 7, 2, 8);
            BlockPos beside = at(h, 6, 2, 8);
            WaterTestKit.spread(h, 7, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            long start = h.m_177436_();
            boolean[] scenarioReached = {false};
            h.m_177423_(() -> {
                BlockState quenched = level.m_8055_(source);
                // The source in front of the door must never turn to obsidian or cobblestone.
                h.m_277053_(quenched.m_60713_(Blocks.f_50080_) || quenched.m_60713_(Blocks.f_50652_),
                    "The lava in front of the door was quenched: " + block(h, source) + WaterTestKit.describe(h, carrier));
                // The cobblestone beside the source may later change again, so any tick that shows
                // it is latched; the final check only needs it to have happened once.
                scenarioReached[0] |= level.m_8055_(beside).m_60713_(Blocks.f_50652_);
                // The long-run checks wait 400 ticks after the start, while the source check above
                // runs on every tick until then.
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
            BlockPos lintel = WaterTestKit.lava(h, 8, 4, 8);
            BlockPos upper = WaterTestKit.flowing(h, 8, 3, 8, 8, true);
            BlockPos head = WaterTestKit.flowing(h, 8, 2, 8, 8, true);
            WaterTestKit.spread(h, 8, 2, 8);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 14, 8);

            // This stays -1 until the lintel is seen as obsidian. The 300-tick clearing window
            // counts from that tick, not from the start of the test.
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
                boolean clear = true;
                for (BlockPos p : List.of(upper, head)) {
                    BlockState state = level.m_8055_(p);
                    // A cell is clear only when it holds no fluid and has no collision, so placing
                    // a block there does not count as clearing it.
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
            // Three splashes are set so that the carrier has to run dry partway through the
            // four-row moat.
            SZConfig.testWaterSplashes = 3;
            WaterTestKit.moat(h, 6, 11);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 2, 8);
            WaterTestKit.keepsWanting(h, carrier, 13, 8);
            // x 9 is the fourth row of the moat, which starts at x 6.
            BlockPos beyond = at(h, 9, 1, 8);
            h.m_177361_(() -> {
                h.m_246336_(carrier.getWater() == 0, "Not dry yet" + WaterTestKit.describe(h, carrier));
                h.m_246336_(WaterTestKit.isLava(h, beyond), "Three splashes quenched a 4th row: " + block(h, beyond));
                h.m_246336_(notObsidian(h, 6, 8, 8, 8).isEmpty(),
                    "Dry, yet the first 3 rows are lava at" + notObsidian(h, 6, 8, 8, 8));
                ZombieMind.Activity mode = task(carrier);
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
            WaterTestKit.corridor(h, 5, 8, 4);
            for (int z = 5; z <= 8; z++) h.m_177107_(8, 0, z, Blocks.f_50069_);
            for (int x = 9; x <= 10; x++) {
                for (int z = 5; z <= 6; z++) {
                    for (int y = 2; y <= 4; y++) h.m_177107_(x, y, z, Blocks.f_50069_);
                }
            }
            BlockPos source = WaterTestKit.lava(h, 8, 1, 5);
            WaterTestKit.flowing(h, 8, 1, 6, 6, false);
            WaterTestKit.flowing(h, 8, 1, 7, 4, false);
            WaterTestKit.flowing(h, 8, 1, 8, 2, false);
            WaterCarrierZombie carrier = WaterTestKit.fireproof(h, 3, 6);
            int startWater = carrier.getWater();
            WaterTestKit.keepsWanting(h, carrier, 13, 6);

            // Splash attempts are tracked by counting swings. Any swing after the source is
            // quenched, within the wait window, counts as splashing the tongue.
            long[] drainedAt = {-1L, 0L}; // tick the source was quenched, swings at that tick
            h.m_177423_(() -> {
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
                // For the first 100 ticks after the source is quenched, the carrier has to hold
                // back. After that, the row must drain on its own by tick 250.
                if (since <= 100L) {
                    if (carrier.swings != drainedAt[1]) {
                        h.m_177284_("It splashed the draining tongue " + since + " ticks after its source"
                            + WaterTestKit.describe(h, carrier));
                    }
                    return;
                }
                // This covers every cell of the tongue row, x 8, y 1, z 5 to 8, including the
                // source.
                if (lavaIn(h, 8, 8, 1, 1, 5, 8) == 0) {
                    // Exactly one water in all, for the source, since the tongue is meant to drain
                    // without being splashed.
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
            WaterTestKit.corridor(h, 7, 9, 4);
            List<BlockPos> strip = new ArrayList<>();
            for (int z = 7; z <= 9; z++) {
                h.m_177107_(8, 0, z, Blocks.f_50069_);
                strip.add(WaterTestKit.lava(h, 8, 1, z));
            }
            strip.forEach(WaterTestKit.Claims::denyDestroy);
            // The array lets the tick lambda swap in a fresh carrier partway through the test.
            WaterCarrierZombie[] carrier = {WaterTestKit.fireproof(h, 3, 8)};
            int startWater = carrier[0].getWater();
            WaterTestKit.keepsWanting(h, carrier[0], 13, 8);
            BlockPos target = strip.get(1);

            // [0]: tick of the first swing; [1]: tick the second carrier was spawned.
            long[] t = {-1L, -1L};
            h.m_177423_(() -> {
                WaterCarrierZombie c = carrier[0];
                if (t[1] < 0L) {
                    if (t[0] < 0L) {
                        if (c.swings > 0) t[0] = h.m_177436_();
                        else if (h.m_177436_() > 300L) h.m_177284_("It never tried the strip"
                            + WaterTestKit.describe(h, c));
                        return;
                    }
                    long since = h.m_177436_() - t[0];
                    // The refusal checks run once, 20 ticks after the first swing, which leaves
                    // time for the splash to resolve.
                    if (since == 20L) {
                        h.m_246336_(c.getWater() == startWater,
                            "A splash refused everywhere cost " + (startWater - c.getWater()) + " water");
                        h.m_246336_(strip.stream().allMatch(p -> WaterTestKit.isLava(h, p)),
                            "A claimed cell was quenched");
                        long remaining = c.blacklistedUntil(target) - level.m_46467_();
                        // The refused target must stay blacklisted for at least 1160 more ticks,
                        // counted by level game time.
                        h.m_246336_(remaining >= 1160L,
                            "The refused target is left alone for " + remaining + " ticks only");
                        h.m_246336_(strip.stream().allMatch(c::blacklisted),
                            "Not every refused cell of the strip is left alone");
                    }
                    // A second swing at any point after the checks means the carrier went back to
                    // the blacklisted strip.
                    if (since > 20L && c.swings > 1) {
                        h.m_177284_("It tried the refused strip again " + since + " ticks later");
                    }
                    if (since >= 220L) {
                        // Claim only the side cell and start over with a fresh carrier.
                        WaterTestKit.Claims.clear();
                        WaterTestKit.Claims.denyDestroy(strip.get(2));
                        // The first carrier is removed so that its blacklist cannot affect the
                        // second phase.
                        c.m_146870_();
                        carrier[0] = WaterTestKit.fireproof(h, 3, 8);
                        WaterTestKit.wantsTo(h, carrier[0], 13, 8);
                        t[1] = h.m_177436_();
                    }
                    return;
                }
                // The target is renewed every 50 ticks, counted from the respawn, because this
                // carrier was given wantsTo rather than keepsWanting.
                if ((h.m_177436_() - t[1]) % 50L == 0L) WaterTestKit.wantsTo(h, c, 13, 8);
                // The second phase ends only once both unclaimed cells at z 7 and z 8 have turned
                // to obsidian.
                if (level.m_8055_(strip.get(0)).m_60713_(Blocks.f_50080_)
                        && level.m_8055_(strip.get(1)).m_60713_(Blocks.f_50080_)) {
                    h.m_246336_(WaterTestKit.isLava(h, strip.get(2)),
                        "The claimed side cell was quenched: " + block(h, strip.get(2)));
                    h.m_246336_(c.getWater() == startWater - 1,
                        "Two of three quenched for " + (startWater - c.getWater()) + " water");
                    h.m_246336_(c.blacklisted(strip.get(2)), "The refused side cell is not left alone");
                    // The claims are cleared here because the Claims state is static and would
                    // otherwise carry over into other tests.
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

}
