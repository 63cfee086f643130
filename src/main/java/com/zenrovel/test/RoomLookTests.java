/*
 * Game tests for room looks. Each test builds a small nest with a dug room through the test kits,
 * sets SZConfig.testRoomLook, then drives RoomLook.pass, either directly through the passes helper
 * or through Farmstead.tick. Placed blocks are compared with RoomLook.steps mapped through the
 * room's LocalFrame. RoomLook's static counters testPlaced, testLifted and testGold outlive a
 * single test, so each test reads them first and checks only the difference. Progress lives in the
 * room record: LookAt holds a step index, and once finished the helper expects Look to be 1 and
 * LookAt gone.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.RoomLook;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.village.Zoo;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests: a dug room gets its look, and no block is set while a player
 * is near.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RoomLookTests {

    /**
     * Structure template name given to every test below.
     */
    private static final String ARENA = "arena";
    /**
     * Column box handed to ZenroVelTests.whenLoaded, so every test's world work waits until these
     * columns are loaded.
     */
    private static final BoundingBox ROOM_COLUMNS = new BoundingBox(0, 0, 0, 15, 5, 31);
    private static final int LIGHT = 20;

    /** Village setup, with the record of placed blocks cleared. */
    static void setup(GameTestHelper h) {
        // The village setup runs first and the placed record is cleared after it, so that record
        // starts empty for the test; swapping the two calls would leave whatever the setup
        // records.
        VillageTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    /** Run the pass until the look is done, saying where it stuck. */
    private static void passes(GameTestHelper h, Nest n, Extra e, int max) {
        // The loop stops as soon as RoomLook.done reports true, so max is only an upper bound on
        // the pass count and a look finished early costs no extra passes.
        for (int i = 0; i < max && !RoomLook.done(e); i++) RoomLook.pass(h.m_177100_(), n, e);
        // Done alone is not enough: Look must equal 1 and LookAt must be removed. On failure the
        // message gives the index reached against the step count, for example "at 10 of 15" for a
        // zoo that stuck two thirds through.
        h.m_246336_(RoomLook.done(e) && e.room.m_128445_("Look") == 1 && !e.room.m_128441_("LookAt"),
                "The " + e.kind + " has no look after " + max + " passes: at "
                        + RoomLook.at(e) + " of " + RoomLook.steps(e.kind).size());
    }

    private static LocalFrame frame(Extra e) {
        // The frame is anchored at the room's first cell and its face, so every helper and test
        // maps local look coordinates to world positions the same way.
        return ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
    }

    /** Every look step except {@code but} is in place. */
    private static void inPlace(GameTestHelper h, Extra e, List<BlockPos> but) {
        LocalFrame f = frame(e);
        for (ExtraKit.Look s : RoomLook.steps(e.kind)) {
            if (but.contains(s.cell())) continue;
            // Both the cell and the wanted state go through the frame, so a facing stored for the
            // local frame is turned to match the room's face before comparing.
            BlockPos p = f.toWorld(s.cell());
            BlockState at = h.m_177100_().m_8055_(p);
            BlockState want = f.toWorld(s.state());
            // First the block type must match; the property checks below only run when it does, so
            // their message repeats the same text.
            h.m_246336_(at.m_60713_(want.m_60734_()),
                    "The " + e.kind + "'s look at " + s.cell().m_123344_()
                            + " is " + at + ", not " + want);
            // Only the two properties named here are compared, and each only when the wanted state
            // has it. A wanted bottom slab therefore fails against a top slab of the same block,
            // while any other property difference passes.
            DirectionProperty facing = BlockStateProperties.f_61374_;
            EnumProperty<SlabType> type = BlockStateProperties.f_61397_;
            h.m_246336_((!want.m_61138_(facing) || at.m_61143_(facing) == want.m_61143_(facing))
                            && (!want.m_61138_(type) || at.m_61143_(type) == want.m_61143_(type)),
                    "The " + e.kind + "'s look at " + s.cell().m_123344_()
                            + " is " + at + ", not " + want);
        }
    }

    /** Still air at a local cell. */
    private static void clear(GameTestHelper h, Extra e, int x, int y, int z,
                              String what) {
        // The local cell is mapped through the room's frame; the message gives the local
        // coordinates so a failure can be read against the room layout.
        BlockState at = h.m_177100_().m_8055_(frame(e).toWorld(x, y, z));
        h.m_246336_(at.m_60795_(), what + " at " + x + " " + y + " " + z
                + " holds " + at);
    }

    /** The zoo gets its look: fence, beds, a clear yard, and every
     *  villager's throw lands inside. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_look_zoo", m_177042_ = 400)
    public static void theZooGetsItsLook(GameTestHelper h) {
        setup(h);
        // These checks read only the step lists, before any world is touched, and cover all three
        // kinds with looks.
        for (String kind : List.of("zoo", "trophy", "infirmary")) {
            List<ExtraKit.Look> steps = RoomLook.steps(kind);
            // Any kind that is neither zoo nor trophy falls to the infirmary spots; only the three
            // kinds in the loop reach here.
            List<BlockPos> spots = "zoo".equals(kind) ? ExtraKit.ZOO_SPOTS
                    : "trophy".equals(kind) ? ExtraKit.TROPHY_SPOTS
                            : ExtraKit.INFIRMARY_SPOTS;
            for (int i = 0; i < steps.size(); i++) {
                ExtraKit.Look s = steps.get(i);
                // A step must not be a cell that RoomLook.keepsOff reports, and its y must be no
                // lower than the previous step's. A y sequence 0, 0, 1 passes; 1 then 0 fails at
                // the second step.
                h.m_246336_(!RoomLook.keepsOff(kind, s.cell()) && (i == 0
                                || steps.get(i - 1).cell().m_123342_() <= s.cell().m_123342_()),
                        "The " + kind + "'s look step " + i + " at "
                                + s.cell().m_123344_()
                                + " is kept off or not bottom-up");
                // The pedestal exception is only for the trophy kind, so a step with the pedestal
                // state in any other kind still counts as onto a spot.
                boolean pedestal = "trophy".equals(kind)
                        && s.state().m_60713_(ExtraKit.PEDESTAL);
                // A step on a spot must be a swap or the trophy pedestal.
                h.m_246336_(!spots.contains(s.cell()) || s.swap() != null || pedestal,
                        "The " + kind + "'s look goes onto spot " + s.cell().m_123344_());
            }
        }
        // These counts tie to later checks: 15 for the zoo matches the testPlaced difference in
        // the zoo and older-room tests, and 15 for the infirmary minus two player blocks gives the
        // 13 in the player-block test.
        h.m_246336_(RoomLook.steps("zoo").size() == 15
                && RoomLook.steps("trophy").size() == 30
                && RoomLook.steps("infirmary").size() == 15
                && RoomLook.steps("hq").isEmpty(),
                "The looks' sizes");
        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, () -> {
            ServerLevel level = h.m_177100_();
            // A fresh zoo nest with its room dug; the look has not run yet, so all 15 steps are
            // still to set.
            Nest n = VillageTestKit.zooMini(h);
            Extra e = FarmTestKit.dug(h, n, "zoo");
            LocalFrame f = frame(e);
            h.m_177425_().m_177544_(20).m_177562_(() -> {
                SZConfig.testRoomLook = true;
                int placed = RoomLook.testPlaced;
                // Chunk count taken before the passes, so an equal count afterwards shows the
                // passes loaded no chunk.
                int chunks = level.m_7726_().m_8482_();
                // Three passes set all 15 blocks without loading a chunk.
                passes(h, n, e, 3);
                inPlace(h, e, List.of());
                // placed + 15 is every zoo step, since the dug room starts with none of its look.
                h.m_246336_(RoomLook.testPlaced == placed + 15 && level.m_7726_().m_8482_() == chunks,
                        "The zoo's look set " + (RoomLook.testPlaced - placed) + " blocks of 15, or loaded a chunk");
                // The fence row has no gap.
                for (int x = -3; x <= 3; x++) {
                    h.m_246336_(level.m_8055_(f.toWorld(x, 0, 2)).m_60734_() instanceof FenceBlock,
                            "The fence row has a gap at " + x);
                    // Slots 0-1 hold beds; the other slots stay air.
                    if (x != 0) {
                        // x runs -3..3 with 0 skipped, so x -3, -2, -1 become slots 0, 1, 2 and x
                        // 1, 2, 3 become slots 3, 4, 5. Only x -3 and -2 hold beds at z 7 and 8;
                        // the others must be air.
                        int slot = x < 0 ? x + 3 : x + 2;
                        for (int z = 7; z <= 8; z++) {
                            BlockState at = level.m_8055_(f.toWorld(x, 0, z));
                            h.m_246336_(slot < 2 ? at.m_60734_() instanceof BedBlock : at.m_60795_(),
                                    "Bed slot " + slot + " at z " + z + ": " + at);
                        }
                    }
                }
                // The lanes stay air: the throw lane and the yard's middle.
                for (int x = -1; x <= 1; x++) {
                    // The throw lane is the two cells above the fence row at z 2, for x -1..1.
                    for (int y = 1; y <= 2; y++) clear(h, e, x, y, 2, "The throw lane");
                    // The yard's middle covers x -1..1, z 3..6, heights 0..2.
                    for (int z = 3; z <= 6; z++)
                        for (int y = 0; y <= 2; y++) clear(h, e, x, y, z, "The yard's middle");
                }
                // No look block stands on a body's place.
                for (int k = 0; k < 6; k++) {
                    // Places 0 through 5 from Zoo.spot must all be air.
                    h.m_246336_(level.m_8055_(Zoo.spot(e, k)).m_60795_(),
                            "A villager's place in the yard is taken: "
                                    + level.m_8055_(Zoo.spot(e, k)));
                }
                // Every throw from every resting place lands between the walls.
                for (BlockPos spot : Zoo.tossSpots(n)) {
                    // The throw starts at the block's centre, 1.74 - 0.3 = 1.44 above the resting
                    // spot's y.
                    Vec3 from = new Vec3(spot.m_123341_() + 0.5, spot.m_123342_() + 1.74 - 0.3,
                            spot.m_123343_() + 0.5);
                    double across = Zoo.across(f, from);
                    // Each piece aims at across plus its PIECE_X offset, clamped to ±2.5; for
                    // example across 2.0 with an offset of 1.0 gives 3.0, clamped to 2.5. Piece 0
                    // aims at depth 5.0, the others at their PIECE_Z.
                    for (int piece = 0; piece < Zoo.PIECE_X.length; piece++) {
                        Vec3 target = Zoo.point(f,
                                Math.max(-2.5, Math.min(2.5, across + Zoo.PIECE_X[piece])),
                                0.0, piece == 0 ? 5.0 : Zoo.PIECE_Z[piece]);
                        Vec3 v = Zoo.aim(level, e, from, target);
                        // No aim means no landing, and a null landing fails the check with "-" in
                        // the message.
                        Vec3 land = v == null ? null : Zoo.landing(level, from, v);
                        h.m_246336_(land != null && Zoo.landsInside(e, land),
                                "A throw from " + FarmTestKit.rel(h, spot).m_123344_()
                                        + " to piece " + piece + " lands at "
                                        + (land == null ? "-" : String.format("%.2f deep",
                                        Zoo.depth(f, land))));
                    }
                }
                // And a villager's path reaches both beds from the yard.
                Villager v = EntityType.f_20492_.m_20615_(level);
                // The villager starts at yard place 1, centred on its block.
                BlockPos mid = Zoo.spot(e, 1);
                v.m_7678_(mid.m_123341_() + 0.5, mid.m_123342_(), mid.m_123343_() + 0.5, 0.0F, 0.0F);
                v.m_21557_(true);
                level.m_7967_(v);
                v.m_6853_(true);
                for (int bed = 0; bed < 2; bed++) {
                    // Bed heads are the room's spots 3 and 4.
                    BlockPos head = e.spot(3 + bed);
                    Path path = v.m_21573_().m_7864_(head, 1);
                    h.m_246336_(path != null && path.m_77403_(),
                            "A villager in the yard does not reach bed " + bed + ": "
                                    + (path == null ? "no path" : "ends at "
                                            + FarmTestKit.rel(h, path.m_77406_())
                                                    .m_123344_()));
                }
                // The villager is removed once both bed paths are checked, so it does not stay in
                // the room.
                v.m_146870_();
            }).m_177543_();
        });
    }

    /** The trophy room gets its look: pedestals under the stands, a hoard
     *  that fills with ingots, and a carpet runner a zombie can walk. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_look_trophy", m_177042_ = 800)
    public static void theTrophyRoomGetsItsLook(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();
        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, () -> {
            ServerLevel level = h.m_177100_();
            // Ticking around the test area is switched on here and off again with HqTestKit.untick
            // once the zombie walk finishes.
            HqTestKit.tickAround(h, 16);
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            Extra e = FarmTestKit.withTrophyRoom(h, n);
            LocalFrame f = frame(e);
            // The first trophy step runs before the look, so stand 0 stands on the bare floor at
            // spot 2 and stand 1 does not yet exist.
            FarmTestKit.trophyStep(h, n);
            BlockPos spot0 = e.spot(2);
            BlockPos spot1 = e.spot(3);
            ArmorStand s0 = TrophyRoom.stand(level, n, e, 0);
            h.m_246336_(s0 != null && TrophyRoom.stand(level, n, e, 1) == null
                            && Math.abs(s0.m_20186_() - spot0.m_123342_()) < 1.0e-6,
                    "(the first trophy step did not set stand 0 alone on the floor)");
            SZConfig.testRoomLook = true;
            // Counters recorded before the passes, so the checks below compare differences.
            int lifted = RoomLook.testLifted;
            int gold = RoomLook.testGold;
            passes(h, n, e, 3);
            BlockPos hoard = f.toWorld(ExtraKit.TROPHY_HOARD);
            inPlace(h, e, List.of());
            // With no gold stocked, the hoard cell holds its empty-treasury block and testGold
            // does not move.
            h.m_246336_(level.m_8055_(hoard).m_60713_(Blocks.f_50618_) && RoomLook.testGold == gold,
                    "The empty treasury's hoard: " + level.m_8055_(hoard));
            // Stand 0 rises onto its pedestal.
            h.m_246336_(TrophyRoom.pedestal(level, spot0) && TrophyRoom.pedestal(level, spot1)
                            && RoomLook.testLifted == lifted + 1
                            && Math.abs(s0.m_20186_() - (spot0.m_123342_() + 0.5)) < 1.0e-6
                            && TrophyRoom.stand(level, n, e, 0) == s0,
                    "Stand 0 is not on its pedestal: y "
                            + (s0.m_20186_() - spot0.m_123342_()) + ", lifted "
                            + (RoomLook.testLifted - lifted));
            // The second trophy step comes after the pedestals, so stand 1 must already appear at
            // spot y + 0.5.
            FarmTestKit.trophyStep(h, n);
            ArmorStand s1 = TrophyRoom.stand(level, n, e, 1);
            h.m_246336_(s1 != null
                            && Math.abs(s1.m_20186_() - (spot1.m_123342_() + 0.5)) < 1.0e-6,
                    "Stand 1 is not set on its pedestal: "
                            + (s1 == null ? "none" : s1.m_20186_() - spot1.m_123342_()));
            // The runner keeps its carpet, and the first cell past the passage stays clear.
            for (int z = 3; z <= 5; z++) {
                h.m_246336_(level.m_8055_(f.toWorld(0, 0, z)).m_60713_(Blocks.f_50350_),
                        "The runner lost its carpet at z " + z);
            }
            clear(h, e, 0, 0, 2, "The first cell past the passage");
            // The emptied hoard fills again once ingots are stocked.
            List<ExtraKit.Look> steps = RoomLook.steps("trophy");
            // Index of the hoard step; the loop assumes TROPHY_HOARD is one of the trophy steps.
            int at = 0;
            while (!steps.get(at).cell().equals(ExtraKit.TROPHY_HOARD)) at++;
            // Clearing the hoard, dropping Look and setting LookAt to the hoard index makes the
            // next pass resume at the hoard step instead of redoing the whole look.
            level.m_7731_(hoard, Blocks.f_50016_.m_49966_(), 3);
            e.room.m_128473_("Look");
            e.room.m_128405_("LookAt", at);
            // Ten ingots are stocked; the check wants one left in the chests and testGold up by
            // one, so the refilled hoard took nine.
            FarmTestKit.stock(h, n, new ItemStack(Items.f_42417_, 10));
            passes(h, n, e, 2);
            h.m_246336_(level.m_8055_(hoard).m_60713_(Blocks.f_50074_)
                            && FarmTestKit.inChests(h, n, Items.f_42417_) == 1
                            && RoomLook.testGold == gold + 1,
                    "The hoard with 10 ingots: " + level.m_8055_(hoard) + ", "
                            + FarmTestKit.inChests(h, n, Items.f_42417_) + " ingots left");
            // A zombie walks from before the door into the room.
            BlockPos start = f.toWorld(0, 0, -1);
            BlockPos to = f.toWorld(0, 0, 4);
            h.m_246336_(level.m_8055_(start).m_60795_() && level.m_8055_(start.m_7494_()).m_60795_(), "(no room for the zombie before the door)");
            Zombie z = EntityType.f_20501_.m_20615_(level);
            z.m_6863_(false);
            z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The zombie faces the room's face direction at spawn.
            z.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5,
                    e.face.m_122435_(), 0.0F);
            z.m_21530_();
            level.m_7967_(z);
            z.f_21345_.m_262460_(g -> true);
            z.f_21346_.m_262460_(g -> true);
            Vec3 goal = Vec3.m_82539_(to);
            h.m_177423_(() -> {
                // While the zombie lives, the goal is sent again on every tenth game tick rather
                // than once.
                if (z.m_6084_() && level.m_46467_() % 10 == 0)
                    z.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1.0);
            });
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(z.m_20182_().m_82557_(goal)
                                    < 1.5 * 1.5,
                            "The zombie is at " + FarmTestKit.rel(h, z.m_20183_())
                                    + ", the room's " + FarmTestKit.rel(h, to)))
                    .m_177562_(() -> {
                        // Cleanup removes the zombie and stops the ticking started at the top of
                        // the test.
                        z.m_146870_();
                        HqTestKit.untick(level);
                    }).m_177543_();
        });
    }

    /** The infirmary gets its look in three passes, and a wounded zombie
     *  sleeps on a cot. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_look_infirmary", m_177042_ = 1600)
    public static void theInfirmaryGetsItsLook(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();
        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            Extra e = FarmTestKit.dug(h, n, "infirmary");
            LocalFrame f = frame(e);
            // The key is set after the room is dug, so the three passes below do all of the look.
            SZConfig.testRoomLook = true;
            passes(h, n, e, 3);
            inPlace(h, e, List.of());
            // The cots are bottom slabs; a wall banner hangs over each row.
            for (int x : new int[] {-2, 2}) {
                for (int z = 3; z <= 6; z++) {
                    BlockState cot = level.m_8055_(f.toWorld(x, 0, z));
                    h.m_246336_(cot.m_60713_(Blocks.f_50650_)
                                    && cot.m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM,
                            "A cot is not white: " + cot);
                }
                // The banner over each row hangs at height 2, z 5, facing east for the row at x -2
                // and west for the row at x 2, both mapped through the frame.
                BlockState curtain = level.m_8055_(f.toWorld(x, 2, 5));
                h.m_246336_(curtain.m_60713_(Blocks.f_50430_)
                                && curtain.m_61143_(WallBannerBlock.f_57916_)
                                == f.toWorld(x < 0 ? Direction.EAST : Direction.WEST),
                        "A curtain: " + curtain);
            }
            // Both ends of the room kept their furniture.
            h.m_246336_(level.m_7702_(f.toWorld(-1, 0, 2)) instanceof BrewingStandBlockEntity stand
                    && IntStream.range(0, 3).allMatch(slot -> stand.m_8020_(slot).m_150930_(Items.f_42589_)
                    && PotionUtils.m_43579_(stand.m_8020_(slot)) == Potions.f_43599_), "The brewing stand has no three water bottles");
            // The lectern at local (1, 0, 2) must face frame south and hold a book whose pages
            // name the infirmary's second page key.
            BlockState lectern = level.m_8055_(f.toWorld(1, 0, 2));
            h.m_246336_(lectern.m_60713_(Blocks.f_50624_)
                            && lectern.m_61143_(LecternBlock.f_54467_)
                            && lectern.m_61143_(LecternBlock.f_54465_) == f.toWorld(Direction.SOUTH)
                            && level.m_7702_(f.toWorld(1, 0, 2)) instanceof LecternBlockEntity be
                            && be.m_59566_().m_150930_(Items.f_42615_) && be.m_59566_().m_41783_()
                            .m_128437_("pages", 8).toString().contains("zenrovel.infirmary.book.page2"),
                "The lectern has no medical book: " + lectern);
            h.m_246336_(level.m_8055_(f.toWorld(ExtraKit.INFIRMARY_CAULDRON)).m_60713_(Blocks.f_152476_), "The cauldron went");
            // The middle stays an aisle, the cots' approach stays open floor.
            for (int z = 2; z <= 5; z++) {
                for (int y = 0; y <= 1; y++) {
                    clear(h, e, 0, y, z, "The middle");
                    if (z >= 3) {
                        clear(h, e, -1, y, z, "The cots' approach");
                        clear(h, e, 1, y, z, "The cots' approach");
                    }
                }
            }
            // At night, a wounded zombie goes to sleep on a cot.
            FarmTestKit.guardsAsleep(h, n);
            FarmTestKit.closeNiches(h);
            NestTestKit.time(h, 18000L);
            SecretTestKit.moveTo(NestTestKit.watcher(h, 1, 3),
                    SecretTestKit.rmini(h, 2, 0, 3));
            Zombie hurt = FarmTestKit.wounded(h, n, 8.0F);
            // Heads holds the first four room spots as packed longs, so the sleeping position is
            // packed the same way for the lookup.
            LongOpenHashSet heads = new LongOpenHashSet();
            for (int i = 0; i < 4; i++) heads.add(e.spots[i]);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(hurt.m_5803_()
                                    && heads.contains(hurt.m_21257_().orElseThrow().m_121878_()),
                            "The wounded zombie is not on a cot: at "
                                    + FarmTestKit.rel(h, hurt.m_20183_())))
                    .m_177543_();
        });
    }

    /** The look never touches a player's block, and is held while a
     *  player is near. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_look_player_block", m_177042_ = 300)
    public static void theLookNeverTouchesAPlayersBlock(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();
        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            Extra e = FarmTestKit.dug(h, n, "infirmary");
            LocalFrame f = frame(e);
            SZConfig.testRoomLook = true;
            // The player's blocks: a cobblestone, and a slab where a cot would go.
            BlockPos cobble = f.toWorld(-1, 0, 2);
            BlockPos slab = f.toWorld(2, 0, 3);
            level.m_7731_(cobble, Blocks.f_50652_.m_49966_(), 3);
            level.m_7731_(slab, Blocks.f_50398_.m_49966_(), 3);
            // The watcher stands three cells before the room, one up, close enough to hold the
            // look.
            ServerPlayer watcher = NestTestKit.watcher(h, 1, 1);
            SecretTestKit.moveTo(watcher, f.toWorld(0, 1, -3));
            // With a player near, the pass is held and writes nothing.
            int placed = RoomLook.testPlaced;
            // A held pass returns 0, leaves the index at 0 and done false, counts nothing, and
            // leaves the opposite cot cell at (-2, 0, 3) with the block it had.
            h.m_246336_(RoomLook.pass(level, n, e) == 0 && RoomLook.at(e) == 0 && !RoomLook.done(e)
                            && RoomLook.testPlaced == placed
                            && level.m_8055_(f.toWorld(-2, 0, 3)).m_60713_(Blocks.f_50399_),
                    "The look came with a player near");
            // The player walks away.
            watcher.m_6027_(watcher.m_20185_(), watcher.m_20186_() + 60.0, watcher.m_20189_() + 200.0);
            int chunks = level.m_7726_().m_8482_();
            passes(h, n, e, 3);
            // His cobblestone and slab survived; everything else is in place.
            h.m_246336_(level.m_8055_(cobble).m_60713_(Blocks.f_50652_)
                            && level.m_8055_(slab).m_60713_(Blocks.f_50398_),
                    "A player's block was touched: " + level.m_8055_(cobble)
                            + ", " + level.m_8055_(slab));
            // 13 is the 15 infirmary steps minus the two cells holding the player's blocks.
            h.m_246336_(RoomLook.testPlaced == placed + 13 && level.m_7726_()
                            .m_8482_() == chunks,
                    "The look set " + (RoomLook.testPlaced - placed) + " blocks (13 wanted), or loaded a chunk");
            // The two player cells are skipped by local position, since their look blocks were
            // never set.
            inPlace(h, e, List.of(new BlockPos(-1, 0, 2), new BlockPos(2, 0, 3)));
            h.m_177412_();
        });
    }

    /** A room gets its look from the farm step once the key is on, and
     *  only once. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_look_old", m_177042_ = 300)
    public static void anOlderRoomGetsItsLookOnce(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = VillageTestKit.zooMini(h);
            Extra e = FarmTestKit.dug(h, n, "zoo");
            LocalFrame f = frame(e);
            // The hay cell at local (-3, 0, 3) is one of the zoo look's blocks.
            BlockPos hay = f.toWorld(-3, 0, 3);
            h.m_177425_().m_177544_(20).m_177562_(() -> {
                int placed = RoomLook.testPlaced;
                // A pass with the key off changes nothing.
                SZConfig.testRoomLook = false;
                // With the key off, three farm ticks 100 game ticks apart must write neither Look
                // nor LookAt.
                for (int i = 0; i < 3; i++) Farmstead.tick(level, n, NestManager.layout(n),
                        level.m_46467_() + i * 100L);
                h.m_246336_(!e.room.m_128441_("Look") && !e.room.m_128441_("LookAt")
                                && RoomLook.testPlaced == placed && level.m_8055_(hay).m_60795_(),
                        "The look came with the key off");
                // With the key on, two farm steps finish the look, and it
                // survives a save and load.
                SZConfig.testRoomLook = true;
                // With the key on, two farm ticks are enough to set all 15 steps.
                for (int i = 0; i < 2; i++) Farmstead.tick(level, n, NestManager.layout(n),
                        level.m_46467_() + i * 100L);
                h.m_246336_(RoomLook.done(e) && RoomLook.testPlaced == placed + 15
                                && level.m_8055_(hay).m_60713_(Blocks.f_50335_),
                        "The farm step did not bring the look: at " + RoomLook.at(e)
                                + ", set " + (RoomLook.testPlaced - placed));
                // A save and load of the room record must keep Look done and LookAt absent.
                Extra back = Extra.load(e.save());
                h.m_246336_(RoomLook.done(back) && !back.room.m_128441_("LookAt"),
                        "The room's record lost its look");
                // Once done, a removed block is not set again.
                level.m_7731_(hay, Blocks.f_50016_.m_49966_(), 3);
                for (int i = 0; i < 3; i++) Farmstead.tick(level, n, NestManager.layout(n),
                        level.m_46467_() + i * 100L);
                h.m_246336_(level.m_8055_(hay).m_60795_()
                                && RoomLook.testPlaced == placed + 15
                                && RoomLook.pass(level, n, e) == 0,
                        "The look went on after it was done");
            }).m_177543_();
        });
    }
}
