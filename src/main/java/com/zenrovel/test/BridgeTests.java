package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.liza.BridgePlan;
import com.zenrovel.liza.BridgeStyle;
import com.zenrovel.liza.Liza;
import com.zenrovel.liza.LizaBridges;
import com.zenrovel.liza.LizaMode;
import com.zenrovel.liza.Rivers;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestWorldData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Liza's bridges: the two bridge styles, the river finder, where she may not build,
 * her pace, and what she must leave untouched.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class BridgeTests {

    private static final String ARENA = "arena";

    // ----- event probes ---------------------------------------------------------------------------

    /** While set, every block Liza tries to place is refused, as a claim would; {@code refused} counts them. */
    private static boolean refuse;
    private static int refused;

    /** Every block break, plus every block Liza destroys as a living entity. */
    private static int breaks;
    private static boolean listening;

    static void reset() {
        refuse = false;
        refused = 0;
        breaks = 0;
    }

    private static void listen() {
        // Forge listeners stay registered for the whole server run, so they are added only once;
        // later runs only reset the counters.
        if (listening) {
            return;
        }
        listening = true;
        // Stands in for a claim: cancels Liza's placements while refuse is set.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class, e -> {
            // Only placements by a Liza are cancelled, so blocks the test places itself still go
            // in.
            if (refuse && e.getEntity() instanceof Liza) {
                e.setCanceled(true);
                refused++;
            }
        });
        // Counts every break, and every block Liza destroys.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, BlockEvent.BreakEvent.class, e -> breaks++);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingDestroyBlockEvent.class,
                e -> {
                    if (e.getEntity() instanceof Liza) {
                        breaks++;
                    }
                });
    }

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    private static void on(GameTestHelper h) {
        listen();
        reset();
        LizaTestKit.clear(h);
        // Switched on before each test because the flag stays set across tests.
        SZConfig.testNestFakePlayers = true;

        // Mob griefing on for the test level.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, h.m_177100_().m_7654_());
        // Set to FALSE in every test so the arena is never taken for sea; the finder test uses its
        // own surfaces for that.
        LizaBridges.testOcean = Boolean.FALSE;
        // The arena's box as her test river area.
        Liza.testRiver = BoundingBox.m_162375_(h.m_177449_(new BlockPos(1, 0, 1)), h.m_177449_(new BlockPos(14, 6, 14)));
    }

    // ----- shared scaffolding ---------------------------------------------------------------------

    private static BlockPos rel(GameTestHelper h, BlockPos abs) {
        // Subtracting the arena origin turns an absolute position into one relative to the test
        // structure.
        return abs.m_121996_(h.m_177449_(BlockPos.f_121853_));
    }

    private static String progress(Liza liza) {
        BridgePlan plan = liza.plan();
        // With no plan, Rivers.lastReason says why the last search found none.
        return plan == null ? "no plan (" + Rivers.lastReason + ")"
                : "cell " + plan.next() + " of " + plan.size() + (liza.paused() ? ", paused" : "");
    }

    /**
     * Changed blocks that are not plan cells, and plan cells that held anything but air or a water
     * source before.
     */
    private static List<String> onlyPlanCells(GameTestHelper h, Map<BlockPos, BlockState> before, BridgePlan plan) {
        Set<BlockPos> cells = new HashSet<>();
        for (BlockPos c : plan.cells()) {
            cells.add(rel(h, c));
        }
        List<String> problems = new ArrayList<>();
        for (BlockPos p : LizaTestKit.changed(h, before)) {
            BlockState was = before.get(p);
            if (!cells.contains(p)) {
                problems.add("not hers " + p + " " + h.m_177232_(p));
            } else if (!was.m_60795_() && !(was.m_60713_(Blocks.f_49990_) && was.m_60819_().m_76170_())) {
                problems.add("replaced " + was + " at " + p);
            }
        }
        return problems;
    }

    private static boolean is(GameTestHelper h, int x, int y, int z, Block block) {
        return h.m_177232_(new BlockPos(x, y, z)).m_60713_(block);
    }

    // ============ A wooden bridge over a stream with high banks ===================================

    /** Deck, railings, standing lanterns and posts, and no steps on the high banks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_wood", m_177042_ = 1200)
    public static void woodBridgeOverAStream(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            LizaTestKit.river(h, 5, 10, true);
            Map<BlockPos, BlockState> before = LizaTestKit.snapshot(h);

            ServerPlayer owner = ZenroVelTests.realPlayer(h, 2, 12);
            LizaBridges.testStyle = BridgeStyle.WOOD; // pinned material
            LizaBridges.testTicksPerBlock = 4;
            Liza liza = LizaTestKit.liza(h, 3.5, 7.5, owner, LizaMode.WANDER);

            long day = ModDays.day(level);
            liza.gave(day);

            // The plan is cleared once the bridge is done, so keep the last one seen.
            BridgePlan[] seen = {null};
            // The sequence first polls until a bridge exists and is finished, then runs the checks
            // once; seen is an array so the lambdas can update it, and it stays set after she
            // clears her plan.
            h.m_177425_()
                    .m_177552_(() -> {
                        if (liza.plan() != null) {
                            seen[0] = liza.plan();
                        }
                        // Done means three things at once: a plan was seen, her plan is now gone,
                        // and today's bridge count is exactly one, so a plan dropped before it
                        // began would not count as done.
                        h.m_246336_(seen[0] != null && liza.plan() == null && liza.bridgesToday(day) == 1,
                                "Not built yet: " + progress(liza) + ", bridges " + liza.bridgesToday(day));
                    })
                    .m_177562_(() -> {
                        BridgePlan plan = seen[0];
                        // plan.mid() is an absolute position; rel turns it into arena coordinates
                        // so midZ can be compared with the stream's relative layout and used to
                        // index the three lanes around the middle.
                        int midZ = rel(h, plan.mid()).m_123343_();
                        h.m_246336_(rel(h, plan.mid()).m_123341_() == 8 && plan.style() == BridgeStyle.WOOD,
                                "The middle " + rel(h, plan.mid()));

                        List<String> problems = new ArrayList<>();
                        // Deck across the stream, railings on both edges.
                        for (int x = 5; x <= 10; x++) {
                            for (int z = midZ - 1; z <= midZ + 1; z++) {
                                if (!is(h, x, 2, z, Blocks.f_50705_)) {
                                    problems.add("no deck at " + x + "/" + z);
                                }
                            }
                            for (int z : new int[] {midZ - 1, midZ + 1}) {
                                if (!is(h, x, 3, z, Blocks.f_50132_)) {
                                    problems.add("no railing at " + x + "/" + z);
                                }
                            }
                        }
                        for (int z : new int[] {midZ - 1, midZ + 1}) {
                            // No railing on the banks.
                            for (int x : new int[] {4, 11}) {
                                if (is(h, x, 3, z, Blocks.f_50132_)) {
                                    problems.add("a railing on the bank at " + x + "/" + z);
                                }
                            }
                            // A standing, not hanging, lantern over the middle.
                            BlockState lantern = h.m_177232_(new BlockPos(8, 4, z));
                            if (!lantern.m_60713_(Blocks.f_50681_) || lantern.m_61143_(LanternBlock.f_153459_)) {
                                problems.add("no standing lantern at 8/" + z + ": " + lantern);
                            }
                            // A post under the deck in the water.
                            if (!is(h, 6, 1, z, Blocks.f_49999_)) {
                                problems.add("no post at 6/" + z);
                            }
                            // The cell by the far bank stays water: no post there.
                            if (!h.m_177232_(new BlockPos(10, 1, z)).m_60713_(Blocks.f_49990_)) {
                                problems.add("a post by the far bank at 10/" + z + " (no water on every side)");
                            }
                            // The railing joins its neighbours east and west.
                            BlockState fence = h.m_177232_(new BlockPos(7, 3, z));
                            if (fence.m_60713_(Blocks.f_50132_)
                                    && !(fence.m_61143_(FenceBlock.f_52310_) && fence.m_61143_(FenceBlock.f_52312_))) {
                                problems.add("the railing is not joined at 7/" + z + ": " + fence);
                            }
                        }
                        // High banks need no steps.
                        for (BlockPos p : LizaTestKit.changed(h, before)) {
                            // Any slab among the changed blocks means a step, which high banks
                            // must not get.
                            if (h.m_177232_(p).m_60734_() instanceof SlabBlock) {
                                problems.add("a step on a high bank at " + p);
                            }
                        }
                        problems.addAll(onlyPlanCells(h, before, plan));
                        h.m_246336_(problems.isEmpty(), "The wooden bridge: " + problems);

                        // She announces the bridge once and says once when it is done.
                        h.m_246336_(LizaTestKit.heard(owner, "zenrovel.liza.bridge") == 1
                                        && LizaTestKit.heard(owner, "zenrovel.liza.bridge_done") == 1,
                                "Her lines: " + Liza.heard);
                        // Nothing was broken.
                        h.m_246336_(breaks == 0, "Blocks broken: " + breaks);
                    })
                    .m_177543_();
        });
    }

    // ============ A stone bridge with steps onto low banks ========================================

    /** Stone deck, wall railings joined along the span, standing lanterns, and slab steps onto the banks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_stone", m_177042_ = 1200)
    public static void stoneBridgeWithStepsOnLowBanks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            LizaTestKit.river(h, 5, 9, false);
            Map<BlockPos, BlockState> before = LizaTestKit.snapshot(h);

            ServerPlayer owner = ZenroVelTests.realPlayer(h, 2, 12);
            LizaBridges.testStyle = BridgeStyle.STONE;
            LizaBridges.testTicksPerBlock = 4;
            Liza liza = LizaTestKit.liza(h, 2.5, 7.5, owner, LizaMode.WANDER);
            long day = ModDays.day(level);
            liza.gave(day);

            BridgePlan[] seen = {null};
            h.m_177425_()
                    .m_177552_(() -> {
                        if (liza.plan() != null) {
                            seen[0] = liza.plan();
                        }
                        h.m_246336_(seen[0] != null && liza.plan() == null && liza.bridgesToday(day) == 1,
                                "Not built yet: " + progress(liza) + ", bridges " + liza.bridgesToday(day));
                    })
                    .m_177562_(() -> {
                        BridgePlan plan = seen[0];
                        int midZ = rel(h, plan.mid()).m_123343_();
                        List<String> problems = new ArrayList<>();

                        // Deck across the stream, walls on both edges.
                        for (int x = 5; x <= 9; x++) {
                            for (int z = midZ - 1; z <= midZ + 1; z++) {
                                if (!is(h, x, 2, z, Blocks.f_50222_)) {
                                    problems.add("no deck at " + x + "/" + z);
                                }
                            }
                            for (int z : new int[] {midZ - 1, midZ + 1}) {
                                BlockState wall = h.m_177232_(new BlockPos(x, 3, z));
                                if (!wall.m_60713_(Blocks.f_50609_)) {
                                    problems.add("no railing at " + x + "/" + z);
                                } else if (x > 5 && wall.m_61143_(WallBlock.f_57953_) == WallSide.NONE
                                        || x < 9 && wall.m_61143_(WallBlock.f_57950_) == WallSide.NONE) {
                                    // Joined to the wall on each side within the span.
                                    problems.add("the railing is not joined at " + x + "/" + z + ": " + wall);
                                }
                            }
                        }
                        // A standing lantern on each middle wall.
                        for (int z : new int[] {midZ - 1, midZ + 1}) {
                            BlockState lantern = h.m_177232_(new BlockPos(7, 4, z));
                            if (!lantern.m_60713_(Blocks.f_50681_) || lantern.m_61143_(LanternBlock.f_153459_)) {
                                problems.add("no lantern standing on the middle wall at 7/" + z + ": " + lantern);
                            }
                        }
                        // A bottom slab step on each bank, across all three lanes.
                        for (int x : new int[] {4, 10}) {
                            for (int z = midZ - 1; z <= midZ + 1; z++) {
                                BlockState step = h.m_177232_(new BlockPos(x, 2, z));
                                // Steps lie at x 4 and 10, the banks just outside the stream from
                                // 5 to 9, and must be bottom slabs.
                                if (!step.m_60713_(Blocks.f_50411_) || step.m_61143_(SlabBlock.f_56353_) != SlabType.BOTTOM) {
                                    problems.add("no bottom step at " + x + "/" + z + ": " + step);
                                }
                            }
                        }
                        problems.addAll(onlyPlanCells(h, before, plan));
                        h.m_246336_(problems.isEmpty(), "The stone bridge: " + problems);

                        h.m_246336_(LizaTestKit.heard(owner, "zenrovel.liza.bridge_done") == 1,
                                "No «Готово!»: " + Liza.heard);
                    })
                    .m_177543_();
        });
    }

    // ============ The finder: the stream it reads and every reason to say no ======================

    /** A synthetic surface: the listed columns, and solid ground at {@code W + bank} everywhere else. */
    private static final class Synth implements Rivers.Surface {
        static final int W = 64;
        final Map<Long, Rivers.Column> columns = new HashMap<>();
        final int bank;
        boolean ocean;

        Synth(int bank) {
            this.bank = bank;
        }

        Synth water(int x0, int x1, int z0, int z1) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    set(x, z, Rivers.Kind.WATER, 64);
                }
            }
            return this;
        }

        Synth set(int x, int z, Rivers.Kind kind, int y) {
            // Columns are keyed by the packed long of (x, 0, z); y is always 0 here so the key
            // depends only on x and z.
            columns.put(BlockPos.m_121882_(x, 0, z), new Rivers.Column(kind, y));
            return this;
        }

        @Override
        public Rivers.Column at(int x, int z) {
            Rivers.Column c = columns.get(BlockPos.m_121882_(x, 0, z));
            // Any column not set explicitly reads as solid ground at W + bank, water being at 64 =
            // W, so bank 1 gives banks one above the water, 0 level with it, and 2 two above.
            return c != null ? c : new Rivers.Column(Rivers.Kind.SOLID, W + bank);
        }

        @Override
        public boolean ocean(int x, int z) {
            // Every column answers alike, so setting ocean marks the whole synthetic surface as
            // sea.
            return ocean;
        }
    }

    private static void refused(List<String> problems, String what, Synth s, int x, int z, String why) {
        Rivers.Crossing c = Rivers.cross(s, x, z);
        // The check fails if anything was found or the search gave a different reason; the reason
        // string must match exactly, so Rivers.lastReason has to be set on every refusal path.
        if (c != null || !why.equals(Rivers.lastReason)) {
            problems.add(what + ": " + c + " / " + Rivers.lastReason + " (wanted " + why + ")");
        }
    }

    private static void found(List<String> problems, String what, Synth s, int x, int z, Direction.Axis axis, int length) {
        Rivers.Crossing c = Rivers.cross(s, x, z);
        // A match needs a crossing, the expected axis and the expected width; the message carries
        // lastReason so a refusal shows why.
        if (c == null || c.axis() != axis || c.length() != length) {
            problems.add(what + ": " + c + " / " + Rivers.lastReason + " (wanted " + axis + " " + length + ")");
        }
    }

    /** The river finder on synthetic surfaces, and a real lava strip through Liza's own search. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_finder", m_177042_ = 100)
    public static void riverFinderRefusesWhatIsNoRiver(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            List<String> problems = new ArrayList<>();

            // Two wide is too narrow; three is a channel.
            refused(problems, "a 2-wide channel", new Synth(1).water(0, 1, -40, 40), 0, 0, "narrow");
            // A channel from x 0 to 2 is three wide; the seed sits in its middle column and the
            // crossing runs along X, the short way over water that is 81 long in z.
            found(problems, "a 3-wide channel", new Synth(1).water(0, 2, -40, 40), 1, 0, Direction.Axis.X, 3);
            // Sixteen wide is still crossed, with high or low banks; seventeen is refused.
            found(problems, "a 16-wide river", new Synth(1).water(0, 15, -40, 40), 7, 0, Direction.Axis.X, 16);
            found(problems, "a 16-wide river, low banks", new Synth(0).water(0, 15, -40, 40), 7, 0, Direction.Axis.X, 16);
            // Columns 0 to 16 make seventeen, one over the sixteen that is still crossed.
            refused(problems, "a 17-wide river", new Synth(1).water(0, 16, -40, 40), 8, 0, "wide");

            // A pond is not a river.
            refused(problems, "an 8x8 pond", new Synth(1).water(0, 7, 0, 7), 3, 3, "pond");

            // Lava in the crossing.
            refused(problems, "lava in the river",
                    new Synth(1).water(0, 5, -40, 40).set(3, 0, Rivers.Kind.LAVA, 64), 1, 0, "lava");

            // The sea.
            Synth sea = new Synth(1).water(0, 5, -40, 40);
            sea.ocean = true;
            refused(problems, "the sea", sea, 2, 0, "ocean");

            // Something standing on the water where the deck goes.
            refused(problems, "a lily pad on the deck's way",
                    new Synth(1).water(0, 5, -40, 40).set(3, 0, Rivers.Kind.OTHER, 65), 1, 0, "blocked");

            // One side lane a column short.
            refused(problems, "a side lane a column short",
                    new Synth(1).water(0, 5, -40, 40).set(5, 1, Rivers.Kind.SOLID, 65), 1, 0, "lanes");

            // Banks two blocks above the water.
            refused(problems, "banks two over the water", new Synth(2).water(0, 5, -40, 40), 2, 0, "banks");

            // Six-wide channels of different lengths: the short way across is taken.
            found(problems, "a 6 x 30 channel", new Synth(1).water(0, 5, 0, 29), 2, 15, Direction.Axis.X, 6);
            found(problems, "a 6 x 14 channel", new Synth(1).water(0, 5, 0, 13), 2, 7, Direction.Axis.X, 6);
            found(problems, "a 14 x 6 channel", new Synth(1).water(0, 13, 0, 5), 7, 2, Direction.Axis.Z, 6);

            // A real lava strip in the arena, through Liza's own search.
            ServerLevel level = h.m_177100_();
            for (int z = 1; z <= 14; z++) {
                for (int x = 6; x <= 9; x++) {
                    h.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_); // stone bed
                    h.m_177245_(new BlockPos(x, 1, z), Blocks.f_49991_); // the lava
                }
            }
            ServerPlayer owner = ZenroVelTests.realPlayer(h, 2, 12);
            Liza liza = LizaTestKit.liza(h, 3.5, 7.5, owner, LizaMode.WANDER);
            // The seed is the middle of the four-wide lava strip, columns 6 to 9 at y 1 on a stone
            // bed.
            BlockPos seed = h.m_177449_(new BlockPos(7, 1, 7)); // in the lava strip
            BridgePlan plan = LizaBridges.tryAt(level, liza, seed.m_123341_(), seed.m_123343_());
            // All three must hold: no plan returned, the reason is lava, and nothing was stored on
            // her, since a stored plan would make her build later.
            if (plan != null || !"lava".equals(Rivers.lastReason) || liza.plan() != null) {
                problems.add("the lava strip: " + plan + " / " + Rivers.lastReason);
            }
            // Stone over the lava again.
            for (int z = 1; z <= 14; z++) {
                for (int x = 6; x <= 9; x++) {
                    h.m_177245_(new BlockPos(x, 1, z), Blocks.f_50069_);
                }
            }
            liza.m_146870_();

            h.m_246336_(problems.isEmpty(), "The river finder: " + problems);
            h.m_177412_();
        });
    }

    // ============ Nobody else's land hers to span ================================================

    /**
     * No plan in another player's base, in a nest, for an ownerless Liza in a player's base, and a
     * refused placement drops the bridge without leaving blocks behind.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_keepout", m_177042_ = 400)
    public static void noBridgeInOthersLandANestOrAClaim(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            LizaTestKit.river(h, 5, 9, true);

            ServerPlayer a = ZenroVelTests.realPlayer(h, 2, 12);
            ServerPlayer b = ZenroVelTests.realPlayer(h, 12, 12);
            LizaBridges.testTicksPerBlock = 4;
            Liza liza = LizaTestKit.liza(h, 3.5, 7.5, a, LizaMode.WANDER);
            long day = ModDays.day(level);
            liza.gave(day);
            BlockPos seed = h.m_177449_(new BlockPos(5, 1, 7));

            // B's base beside the river, then B moves far off.
            SZConfig.testRaidHouseExtent = 4;
            // B respawns at z 17, just north of the arena, so with a house extent of 4 his base
            // reaches the river cells near the seed.
            MercTestKit.respawn(h, b, h.m_177449_(new BlockPos(7, 2, 17)));
            BridgePlan plan = LizaBridges.tryAt(level, liza, seed.m_123341_(), seed.m_123343_());
            h.m_246336_(plan == null && "base".equals(Rivers.lastReason),
                    "In B's land: " + plan + " / " + Rivers.lastReason);
            // B is sent 300 blocks off so his base no longer covers the river before her owner's
            // base is tried at the same spot.
            MercTestKit.respawn(h, b, h.m_177449_(new BlockPos(307, 2, 7)));

            // Her owner's base at the same spot is allowed.
            MercTestKit.respawn(h, a, h.m_177449_(new BlockPos(7, 2, 7)));
            plan = LizaBridges.tryAt(level, liza, seed.m_123341_(), seed.m_123343_());
            h.m_246336_(plan != null && liza.plan() == plan, "No plan on her owner's land: " + Rivers.lastReason);
            // The plan is dropped so the next tryAt starts fresh and this bridge is not built
            // during the checks that follow.
            liza.setPlan(null);

            // A nest there forbids it.
            Nest nest = RaidTestKit.dataNest(h, 0);
            // This guards the test itself: if the data nest does not cover the block above the
            // seed, a nest refusal could not be what is measured.
            h.m_246336_(NestManager.nestAt(level, seed.m_7494_()) == nest, "(the test nest does not claim the arena)");
            plan = LizaBridges.tryAt(level, liza, seed.m_123341_(), seed.m_123343_());
            h.m_246336_(plan == null && "nest".equals(Rivers.lastReason),
                    "In a nest: " + plan + " / " + Rivers.lastReason);

            // Without the nest, an ownerless Liza may still not build in A's base.
            NestWorldData data = NestManager.data(level);
            // After removing the nest, changed() marks the world data dirty so its state matches
            // the change.
            data.nests.remove(nest);
            data.changed();
            // An ownerless Liza is refused in A's base even though the owned one was allowed
            // there, so the base check depends on whose she is.
            Liza wild = LizaTestKit.liza(h, 3.5, 9.5, null);
            plan = LizaBridges.tryAt(level, wild, seed.m_123341_(), seed.m_123343_());
            h.m_246336_(plan == null && "base".equals(Rivers.lastReason),
                    "An ownerless one in A's land: " + plan + " / " + Rivers.lastReason);
            wild.m_146870_();

            // A claim that refuses every placement.
            Map<BlockPos, BlockState> before = LizaTestKit.snapshot(h);
            refuse = true;
            plan = LizaBridges.tryAt(level, liza, seed.m_123341_(), seed.m_123343_());
            // The claim only shows up when she places blocks, so planning still succeeds; the
            // refusal has to come during building.
            h.m_246336_(plan != null, "No plan for the claim: " + Rivers.lastReason);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(liza.plan() == null, "Still building in the claim: " + progress(liza)))
                    .m_177562_(() -> {
                        // refuse is cleared first, so later tests and the checks below run without
                        // placements being cancelled.
                        refuse = false;
                        // Refused at least once, nothing left behind, and no "done" line.
                        h.m_246336_(refused >= 1, "The claim never refused her");
                        List<BlockPos> changed = LizaTestKit.changed(h, before);
                        h.m_246336_(changed.isEmpty(), "Blocks left in the claim: " + changed);
                        // A refused bridge still counts toward today's bridges and is announced,
                        // but the done line never comes.
                        h.m_246336_(liza.bridgesToday(day) == 1
                                        && LizaTestKit.heard(a, "zenrovel.liza.bridge") == 1
                                        && LizaTestKit.heard(a, "zenrovel.liza.bridge_done") == 0,
                                "Bridges " + liza.bridgesToday(day) + ", " + Liza.heard);
                    })
                    .m_177543_();
        });
    }

    // ============ She paces herself ==============================================================

    /**
     * She builds only with a player near, pauses while following, resumes when set to wander again,
     * and builds no fourth bridge in a day.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_pace", m_177042_ = 2600)
    public static void sheBuildsOnlyWithAPlayerNearAndAFewADay(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            LizaTestKit.river(h, 5, 9, true);
            Map<BlockPos, BlockState> before = LizaTestKit.snapshot(h);

            ServerPlayer owner = ZenroVelTests.realPlayer(h, 2, 12);
            BlockPos home = owner.m_20183_();
            // 48 blocks east takes the owner out of range, which the first 400 ticks check by
            // expecting no plan and no change.
            BlockPos away = home.m_7918_(48, 0, 0); // far from her
            owner.m_6027_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 0.5);

            LizaBridges.testTicksPerBlock = 6;
            Liza[] liza = {LizaTestKit.liza(h, 3.5, 7.5, owner, LizaMode.WANDER)};
            BlockPos spot = liza[0].m_20183_(); // her start on the west bank
            long day = ModDays.day(level);
            liza[0].gave(day);

            int[] at = {0};
            long[] came = {0};
            h.m_177425_()
                    // Nobody near: no plan and no change.
                    .m_177559_(400, () -> h.m_246336_(liza[0].plan() == null && LizaTestKit.changed(h, before).isEmpty(),
                            "She built with nobody near: " + progress(liza[0])))
                    // He comes back; she plans within 200 ticks and gets mid-bridge.
                    .m_177562_(() -> {
                        owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
                        // The game time when he returns; the plan must follow within 200 ticks.
                        came[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(liza[0].plan() != null, "No plan with the player near: " + Rivers.lastReason))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - came[0] <= 200,
                            "The plan took " + (level.m_46467_() - came[0])))
                    .m_177552_(() -> h.m_246336_(liza[0].plan() != null && liza[0].plan().next() >= 8,
                            "Not mid-bridge: " + progress(liza[0])))
                    // Clicked with an empty hand, she follows him and pauses the bridge.
                    .m_177562_(() -> {
                        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                        owner.m_36157_(liza[0], InteractionHand.MAIN_HAND);
                        h.m_246336_(liza[0].mode() == LizaMode.FOLLOW && liza[0].paused(),
                                "Not paused: " + liza[0].mode() + ", " + progress(liza[0]));
                        // The plan index when she pauses; after 100 ticks of following it must not
                        // have moved.
                        at[0] = liza[0].plan().next();
                    })
                    // While following she builds nothing.
                    .m_177559_(100, () -> h.m_246336_(liza[0].plan() != null && liza[0].plan().next() == at[0]
                                    && liza[0].paused(),
                            "She built on while following: " + progress(liza[0])))
                    // Back at her spot and clicked again: wandering, the plan resumes.
                    .m_177562_(() -> {
                        // Her navigation is stopped and she is moved back to her starting spot
                        // before the second click, so the bridge is taken up from the west bank
                        // again.
                        liza[0].m_21573_().m_26573_();
                        liza[0].m_6027_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                        owner.m_36157_(liza[0], InteractionHand.MAIN_HAND);
                        h.m_246336_(liza[0].mode() == LizaMode.WANDER && liza[0].plan() != null && !liza[0].paused(),
                                "Not taken up again: " + progress(liza[0]));
                    })
                    .m_177552_(() -> h.m_246336_(liza[0].plan() == null && liza[0].bridgesToday(day) == 1,
                            "Not finished: " + progress(liza[0])))
                    .m_177562_(() -> {
                        for (int x = 5; x <= 9; x++) {
                            // Either wood or stone is accepted here, since this test leaves the
                            // style unpinned.
                            h.m_246336_(is(h, x, 2, 7, Blocks.f_50705_) || is(h, x, 2, 7, Blocks.f_50222_),
                                    "A gap in the deck at " + x);
                        }

                        // Undo the bridge; a fresh Liza who already built three today.
                        for (BlockPos p : LizaTestKit.changed(h, before)) {
                            h.m_177252_(p, before.get(p));
                        }
                        liza[0].m_146870_();
                        liza[0] = LizaTestKit.liza(h, 3.5, 7.5, owner, LizaMode.WANDER);
                        liza[0].gave(day);
                        // Three bridges recorded today is the limit: with a full day she must plan
                        // nothing in 400 ticks.
                        liza[0].setBridgesToday(day, 3);
                    })
                    .m_177559_(400, () -> h.m_246336_(liza[0].plan() == null, "A fourth bridge today: " + progress(liza[0])))
                    // The three bridges were yesterday's: she plans again.
                    .m_177562_(() -> {
                        // The same three bridges filed under the day before no longer count, so
                        // she must plan again within 200 ticks.
                        liza[0].setBridgesToday(day - 1, 3);
                        came[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(liza[0].plan() != null, "No plan on a new day: " + Rivers.lastReason))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - came[0] <= 200,
                            "The new day's plan took " + (level.m_46467_() - came[0])))
                    .m_177543_();
        });
    }

    // ============ Nothing of a stream but the water ================================================

    /**
     * She builds around kelp, a lily pad, grass and sugar cane without touching them, and waits while
     * a player stands in a deck cell.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1995_never", m_177042_ = 1600)
    public static void sheNeverReplacesAnything(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            LizaTestKit.river(h, 5, 10, false);

            BlockPos kelp = new BlockPos(6, 1, 6); // where a post could stand
            BlockPos lily = new BlockPos(7, 2, 2); // on the water, off her way
            BlockPos grass = new BlockPos(4, 3, 2); // grass on a grass block
            BlockPos cane = new BlockPos(10, 2, 9); // sugar cane by the far bank
            h.m_177245_(kelp, Blocks.f_50575_);
            h.m_177245_(lily, Blocks.f_50196_);
            h.m_177245_(grass.m_7495_(), Blocks.f_50440_);
            h.m_177245_(grass, Blocks.f_50034_);
            // Dirt under and beside the cane.
            for (BlockPos land : List.of(cane.m_7495_(), new BlockPos(9, 1, 9), new BlockPos(10, 1, 10))) {
                h.m_177245_(land, Blocks.f_50493_);
            }
            h.m_177245_(cane, Blocks.f_50130_);

            Map<BlockPos, BlockState> before = LizaTestKit.snapshot(h);

            ServerPlayer owner = ZenroVelTests.realPlayer(h, 2, 12);
            BlockPos deck = new BlockPos(9, 2, 7); // a deck cell on lane 7
            BlockPos in = h.m_177449_(deck);
            ServerPlayer standing = ZenroVelTests.realPlayer(h, 12, 12);
            standing.m_6027_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);

            LizaBridges.testTicksPerBlock = 4;
            LizaBridges.testStyle = BridgeStyle.WOOD;
            Liza liza = LizaTestKit.liza(h, 3.5, 7.5, owner, LizaMode.WANDER);
            long day = ModDays.day(level);
            liza.gave(day);

            BridgePlan[] seen = {null};
            int[] index = {-1};
            h.m_177425_()
                    .m_177552_(() -> {
                        BridgePlan plan = liza.plan();
                        h.m_246336_(plan != null, "No plan yet: " + Rivers.lastReason);
                        seen[0] = plan;
                        index[0] = plan.cells().indexOf(in);
                        h.m_246336_(index[0] >= 0, "The deck cell is not in the plan");
                        // She has reached the cell he stands in.
                        h.m_246336_(plan.next() == index[0], "Not at the player's cell yet: " + progress(liza) + " / " + index[0]);
                    })
                    // She waits while he stands there.
                    .m_177559_(120, () -> h.m_246336_(liza.plan() == seen[0] && seen[0].next() == index[0]
                                    && h.m_177232_(deck).m_60795_(),
                            "She did not wait for him: " + progress(liza) + ", " + h.m_177232_(deck)))
                    // He steps off, and she finishes.
                    .m_177562_(() -> {
                        BlockPos off = h.m_177449_(new BlockPos(12, 2, 12));
                        standing.m_6027_(off.m_123341_() + 0.5, off.m_123342_(), off.m_123343_() + 0.5);
                    })
                    .m_177552_(() -> h.m_246336_(liza.plan() == null && liza.bridgesToday(day) == 1,
                            "Not finished: " + progress(liza)))
                    .m_177562_(() -> {
                        // The cane may have grown meanwhile.
                        if (h.m_177232_(cane).m_60713_(Blocks.f_50130_)) {
                            // Sugar cane may grow a block during the test; the grown state is put
                            // into before so growth is not counted as her change.
                            before.put(cane, h.m_177232_(cane));
                        }

                        List<String> problems = new ArrayList<>(onlyPlanCells(h, before, seen[0]));
                        if (rel(h, seen[0].mid()).m_123343_() != 7) {
                            problems.add("(the bridge is not on lane 7: " + rel(h, seen[0].mid()) + ")");
                        }
                        if (!is(h, 9, 2, 7, Blocks.f_50705_)) {
                            problems.add("the player's cell was never built");
                        }
                        // No post planned over the kelp.
                        if (seen[0].cells().contains(h.m_177449_(kelp))) {
                            problems.add("a post planned over the kelp");
                        }
                        // The placed blocks are untouched.
                        for (BlockPos p : List.of(kelp, lily, grass, grass.m_7495_(), cane, cane.m_7495_())) {
                            if (!h.m_177232_(p).equals(before.get(p))) {
                                problems.add("touched " + before.get(p) + " at " + p + ": " + h.m_177232_(p));
                            }
                        }
                        // The other lane still gets its post, and none stands by the far bank.
                        if (!is(h, 6, 1, 8, Blocks.f_49999_)) {
                            problems.add("the other post is missing (the middle " + rel(h, seen[0].mid()) + ")");
                        }
                        // (10, 1, z) is by the far bank and, at z 8 and 10, beside the dirt laid
                        // for the cane; no post may be there.
                        if (is(h, 10, 1, 6, Blocks.f_49999_) || is(h, 10, 1, 8, Blocks.f_49999_)) {
                            problems.add("a post by the far bank or the cane's land");
                        }
                        // No sugar cane dropped as an item.
                        if (!level.m_6443_(ItemEntity.class,
                                new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16))),
                                i -> i.m_32055_().m_150930_(Items.f_41909_)).isEmpty()) {
                            problems.add("the sugar cane popped off");
                        }
                        if (breaks != 0) {
                            problems.add(breaks + " blocks broken");
                        }
                        h.m_246336_(problems.isEmpty(), "She replaced or broke something: " + problems);
                    })
                    .m_177543_();
        });
    }
}
