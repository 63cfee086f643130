/*
 * Game tests for the harvest features: the mushroom farm and lumber yard rooms dug into a nest,
 * the garden plot by the crow tree, felling wild trees, timber props along the mines, and the
 * larder that stores farm food. Most features are checked three ways: live in the level, on paper
 * through daily calls that only change records, and switched off through SZConfig's test fields,
 * where the result must match a nest with the harvest off. The tests share static state, above all
 * the SZConfig test overrides and NestManager's data. Each test starts with setup, and most put
 * back what they change before their next check. Small helpers at the end of some sections count
 * standing mushrooms, larder items or angry sorties, or check that a plot or tree is refused for a
 * reason given by its prefix.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.MushroomFarm;
import com.zenrovel.nest.farm.TimberProps;
import com.zenrovel.nest.farm.WildTrees;
import com.zenrovel.nest.forge.LarderSettings;
import com.zenrovel.nest.forge.LarderStock;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.registry.ModTags;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers the tests under the zenrovel namespace, and
 * PrefixGameTestTemplate(false) keeps template names free of the class prefix, so every test can
 * name the shared arena template as it stands.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HarvestTests {

    /**
     * The one structure template every test in this class loads; each test then builds what it
     * needs in code on top of it.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first: the suite's common setup, then ForgeTestKit.clearPlaced, so
     * this class adds its own reset on top of the shared one.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); ForgeTestKit.clearPlaced(); }

    /**
     * Forwards to ZenroVelTests.whenLoaded; the tests that need the level pass their work as a
     * Runnable, while checks that need no level, such as key defaults, run before it.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) { ZenroVelTests.whenLoaded(h, body); }

    // ---- the records' kinds: slots, the survey order, doorways, and the layout ----------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_data", m_177042_ = 100)
    public static void harvestExtrasRoundTrip(GameTestHelper h) {
        // This test does not use whenLoaded, since it checks records, saved tags and generated
        // layouts rather than blocks in the level.
        setup(h);
        HarvestTestKit.on();
        // Pins the slots of Extra.KINDS: 18 kinds, study at 0, trophy at 6, mushroom at 7 and
        // lumber at 8. The slot is the second argument of the Extra constructor below, so moving a
        // kind in the list changes which records count as known.
        h.m_246336_(Extra.KINDS.indexOf("mushroom") == 7 && Extra.KINDS.indexOf("lumber") == 8
                        && Extra.KINDS.size() == 18 && Extra.KINDS.indexOf("trophy") == 6
                        && Extra.KINDS.indexOf("study") == 0,
                "The kinds' slots: " + Extra.KINDS);

        // the two rooms are known farm rooms in their own slots only
        for (String kind : List.of("mushroom", "lumber")) {
            // A record built with the kind's own slot is known and a farm room; the same kind
            // given slot 6, trophy's slot, is not known, so known() ties the kind name to its slot
            // rather than accepting either on its own.
            Extra e = new Extra(kind, Extra.KINDS.indexOf(kind), new long[] { 1 });
            h.m_246336_(e.known() && e.isFarm() && !new Extra(kind, 6, new long[] { 1 }).known(),
                    "The kind " + kind + " is not a known farm room");
        }
        // Farmstead.KINDS is the farms' survey order. Mushroom sits at index 4 and lumber at 5,
        // the same farmAt slots the round trip below fills and expects back under RetryAt as
        // Mushroom and Lumber.
        h.m_246336_(Farmstead.KINDS.equals(List.of("slaughter", "infirmary", "stable", "trophy",
                        "mushroom", "lumber", "hq", "zoo", "mushroom2", "mushroom3", "kennel")),
                "The survey order: " + Farmstead.KINDS);

        // a doorway per kind
        h.m_246336_(NestExtras.doorway(new Extra("mushroom", 7, new long[] { 1 })) == 2
                        && NestExtras.doorway(new Extra("lumber", 8, new long[] { 1 })) == 0,
                "The doorways");

        // a round trip keeps every field, unknown keys included
        Nest n = ForgeTestKit.dataNest(9870, 3, 9_000_000L, 400L);
        // FarmSurveyor.record builds the room's record from the kind's shape at a doorway 20
        // blocks under the plan's origin, facing south, with host -1; after the load the record
        // must hold 64 cells and 23 fill entries, the same numbers the dug farm shows in the next
        // test.
        Extra farm = FarmSurveyor.record("mushroom", new StudySurveyor.Candidate(
                n.plan.origin().m_7918_(0, -20, 0), Direction.SOUTH, -1));
        // State 2 is the finished room; the larder and lumber tests give state 1 to a room still
        // being dug, and such a room pays nothing.
        farm.state = 2;
        // Seen 6 and Replant 401 must come back through MushroomFarm.seen and replanted after the
        // load, and FutureKey is a key no reader uses, which must still survive.
        farm.room.m_128344_("Seen", (byte) 6);
        farm.room.m_128356_("Replant", 401L);
        farm.room.m_128359_("FutureKey", "x");
        // A lumber record with two cells given as packed long positions at y 70, and a Logs count
        // of 12 that must still be there after the load.
        Extra yard = new Extra("lumber", 8, new long[] { BlockPos.m_121882_(1, 70, 1),
                BlockPos.m_121882_(2, 70, 1) });
        yard.room.m_128405_("Logs", 12);
        yard.room.m_128359_("FutureKey", "y");
        n.extras.add(farm);
        n.extras.add(yard);
        // Retry days in the mushroom and lumber slots; the check after save reads them from the
        // Secrets compound under RetryAt as Mushroom and Lumber.
        n.secrets.farmAt[4] = 105;
        n.secrets.farmAt[5] = 106;

        CompoundTag tag = n.save();
        h.m_246336_(tag.m_128469_("Secrets").m_128469_("RetryAt").m_128454_("Mushroom") == 105
                        && tag.m_128469_("Secrets").m_128469_("RetryAt").m_128454_("Lumber") == 106,
                "RetryAt: " + tag.m_128469_("Secrets"));
        // and a key added to the saved room survives the load
        tag.m_128437_("Extras", 10).m_128728_(0).m_128469_("Room").m_128359_("OtherKey", "z");
        // OtherKey was written straight into the first saved extra's Room compound (list type 10
        // is the NBT compound type), so loading must carry keys the record never wrote; the second
        // save must then equal the edited tag.
        Nest m = Nest.load(tag);
        CompoundTag again = m.save();
        h.m_246336_(again.equals(tag), "save -> load -> save changed the records:\n" + tag
                + "\n" + again);

        // NestExtras.of finds each record by kind; the check reads every field back through the
        // game's own accessors, plus both unknown keys, the Logs count and both retry days.
        Extra farm2 = NestExtras.of(m, "mushroom");
        Extra yard2 = NestExtras.of(m, "lumber");
        h.m_246336_(farm2 != null && yard2 != null && farm2.known()
                        && MushroomFarm.seen(farm2) == 6
                        && MushroomFarm.replanted(farm2) == 401
                        && "x".equals(farm2.room.m_128461_("FutureKey"))
                        && "z".equals(farm2.room.m_128461_("OtherKey"))
                        && yard2.room.m_128451_("Logs") == 12
                        && farm2.cells.length == 64 && farm2.fill.size() == 23
                        && m.secrets.farmAt[4] == 105 && m.secrets.farmAt[5] == 106,
                "The loaded records lost a field: " + again);

        // a record without the farms' retry days loads as it was
        Nest plain = ForgeTestKit.dataNest(9871, 3, 9_000_000L, 400L);
        // Only slot 0 gets a retry day, so RetryAt is saved without Mushroom. Because farmAt[4]
        // was 0 when saved and the key is missing, a zero day is left out of RetryAt; loading
        // gives 0 in slots 4 and 5, and saving again gives the same tag.
        plain.secrets.farmAt[0] = 7;
        CompoundTag old = plain.save();
        Nest back = Nest.load(old);
        h.m_246336_(!old.m_128469_("Secrets").m_128469_("RetryAt").m_128441_("Mushroom")
                        && back.secrets.farmAt[4] == 0 && back.secrets.farmAt[5] == 0
                        && back.save().equals(old),
                "A 1.8.6 record does not load as it was: " + old);

        // the larder's stock takes the farm's food and round-trips it
        LarderStock stock = new LarderStock(() -> { });
        // absorb returns what it could not take, so an empty result means the whole stack went in;
        // the four stacks give 5 + 3 + 2 + 4 = 14 items on paper. The constructor's callback is a
        // no-op here.
        h.m_246336_(stock.absorb(new ItemStack(Items.f_42619_, 5)).m_41619_()
                        && stock.absorb(new ItemStack(Items.f_41953_, 3)).m_41619_()
                        && stock.absorb(new ItemStack(Items.f_42674_, 2)).m_41619_()
                        && stock.absorb(new ItemStack(Items.f_42579_, 4)).m_41619_()
                        && stock.count() == 14,
                "The stock did not take the farm's food: " + stock.count());
        // A fresh stock loaded from the first one's save must save to an equal tag and hold the
        // same 14 items.
        LarderStock loaded = new LarderStock(() -> { });
        loaded.load(stock.save());
        h.m_246336_(loaded.save().equals(stock.save()) && loaded.count() == 14,
                "The stock did not round-trip: " + loaded.save());

        // and the layouts are unchanged: a hash of their ops
        NestLayout mini = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST,
                42));
        // The two CRC values pin the ops generated for a MINI plan (MiniPlan.at with 42, facing
        // east) and for the full plan facing north at FAR_ORIGIN, so any change in what layout
        // generation emits fails here, with both new values in the message.
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN,
                Direction.NORTH));
        h.m_246336_(mini.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
                "The layout changed: MINI crc " + mini.ops().crc32() + ", full crc "
                        + full.ops().crc32());
        // EXTRA must stay the last constant of both RoomType and BuildUnit.UnitKind; a constant
        // added after it fails this check.
        h.m_246336_(RoomType.values()[RoomType.values().length - 1] == RoomType.EXTRA
                        && BuildUnit.UnitKind.values()[BuildUnit.UnitKind.values().length - 1]
                                == BuildUnit.UnitKind.EXTRA,
                "EXTRA is not last");
        h.m_177412_();
    }

    // ---- the mushroom farm, dug off the mine entry --------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_mushroom_dig", m_177042_ = 300)
    public static void mushroomFarmDugOffTheMineEntry(GameTestHelper h) {
        setup(h);
        HarvestTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "mushroom", 3);
            NestLayout layout = NestManager.layout(n);
            // Loaded chunk count before the room is surveyed and dug; it is compared again after
            // digging, so work on the room must not load a chunk.
            int chunks = level.m_7726_().m_8482_();
            int k = Farmstead.index("mushroom");
            // The doorway SZConfig.testFarmAt holds for the mushroom kind; the water cell is
            // placed relative to it, in a frame facing south, at local (3, 1, 4).
            BlockPos door = SZConfig.testFarmAt.get("mushroom").doorway();

            // water in the room's rock refuses the farm and sets a retry a day later
            BlockPos wet = ExtraKit.frame(door, Direction.SOUTH).toWorld(3, 1, 4);
            level.m_7731_(wet, Blocks.f_49990_.m_49966_(), 2);
            long now = level.m_46467_();
            // With water in the room's rock the survey refuses the farm: no record is added, the
            // retry day is exactly one game day (24000 ticks) after the current game time, and the
            // reason is no_rock.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "mushroom") == null
                            && n.secrets.farmAt[k] == now + 24000L
                            && "no_rock".equals(n.secrets.farmWhy[k]),
                    "A mushroom farm by water: retry at " + n.secrets.farmAt[k] + " (now "
                            + now + "), why " + n.secrets.farmWhy[k]);
            level.m_7731_(wet, Blocks.f_50069_.m_49966_(), 2);
            n.secrets.farmAt[k] = 0; // rock again, and no retry day to wait for

            // The chronicle switch is set before the dig so that the room_mushroom entry can be
            // looked for in today's entries.
            SZConfig.testChronicle = true;
            Extra e = FarmTestKit.dug(h, n, "mushroom");
            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("room_mushroom")),
                    "The chronicle missed the mushroom farm");

            // the room's record, and every cell as recorded
            h.m_246336_(e.cells.length == 64 && e.fill.size() == 23 && e.spots.length == 0
                            && e.face == Direction.SOUTH,
                    "The room's record: " + e.cells.length + " cells, " + e.fill.size()
                            + " fill, " + e.spots.length + " spots");
            // The record must have 64 cells, 23 fill entries, no spots and face south. Each
            // recorded cell must then hold its fill entry's block, or be air where fillAt gives
            // null.
            for (long cell : e.cells) {
                BlockState want = e.fillAt(cell);
                BlockState at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                        "The room's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }

            // every bed is soil, and every mushroom on one can live there
            List<BlockPos> beds = MushroomFarm.beds(e);
            // Counts the beds whose top holds either mushroom block, checking that each can
            // survive where it stands. All 16 beds must be soil, 6 of them must carry a mushroom,
            // and that 6 must equal the recorded Seen count.
            int mushrooms = 0;
            for (BlockPos bed : beds) {
                h.m_246336_(MushroomFarm.soil(level.m_8055_(bed)),
                        "A bed is not mycelium or podzol: " + bed);
                BlockState top = level.m_8055_(bed.m_7494_());
                if (top.m_60713_(Blocks.f_50073_) || top.m_60713_(Blocks.f_50072_)) {
                    h.m_246336_(top.m_60710_(level, bed.m_7494_()),
                            "A mushroom cannot live at " + bed.m_7494_());
                    mushrooms++;
                }
            }
            h.m_246336_(beds.size() == 16 && mushrooms == 6
                            && MushroomFarm.seen(e) == 6,
                    "Beds " + beds.size() + ", mushrooms " + mushrooms + ", seen "
                            + MushroomFarm.seen(e));
            // The room's cell at (0, 0, 5) must hold the block the message names.
            h.m_246336_(level.m_8055_(FarmTestKit.cell(e, 0, 0, 5)).m_60713_(Blocks.f_50682_),
                    "No soul lantern");

            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The room loaded a chunk");

            // the repair sweep leaves the doorway open
            for (int i = 0; i < 20; i++) RepairSweep.sweep(level, n);
            // After twenty sweeps the first cell is owned by the room's record, and neither of the
            // first two cells has a repair queued, so the sweep does not treat the doorway as a
            // hole in the nest's walls.
            h.m_246336_(NestExtras.owns(n, e.cells[0])
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[0]))
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[1])),
                    "The doorway was queued to be walled up");

            // nest secrets counts the mushrooms
            NestTestKit.CommandRun run = NestTestKit.command(h,
                    "zenrovel nest secrets " + n.id);
            // The command's result must be positive, and one of its lines must carry the
            // translation key for the mushroom count.
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(s -> s.contains(
                            "zenrovel.command.secrets.mushrooms")),
                    "nest secrets does not count the mushrooms: " + run.said());

            // on the synthetic hill the candidates lie along the mine entry's tunnel
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN,
                    Direction.NORTH));
            // Candidates come from the full layout on the synthetic hill, not from the MINI nest
            // above; five are expected.
            List<StudySurveyor.Candidate> list = FarmSurveyor.mushroom(full);
            h.m_246336_(list.size() == 5, "The mine entry's candidates: " + list.size());
            // host() indexes the plan's rooms, and each doorway is turned into that mine entry's
            // local frame, so the x, y, z checks below read in the entry's own coordinates.
            PlannedRoom entry = full.plan.rooms().get(list.get(0).host());
            LocalFrame m = full.frame.child(NestLayout.roomFrame(entry, RoomType.MINE_ENTRY));
            BlockPos first = m.toLocal(list.get(0).doorway());
            h.m_246336_(RoomType.byName(entry.type()) == RoomType.MINE_ENTRY
                            && first.m_123341_() == -1 && first.m_123342_() == -1 && first.m_123343_() == 4,
                    "The first candidate is not x -1 z 4 of the entry: " + first);
            // Each candidate lies on the tunnel's slope, y = -(z / 3) with integer division (z 4
            // gives y -1, z 6 gives y -2), is not at x 2 z 4, and has the cell one step back from
            // its doorway, against out(), in the layout's carve.
            for (StudySurveyor.Candidate c : list) {
                BlockPos local = m.toLocal(c.doorway());
                // not at x 2 z 4, on the tunnel's slope, and backed by the carve
                h.m_246336_((local.m_123341_() != 2 || local.m_123343_() != 4)
                                && local.m_123342_() == -(local.m_123343_() / 3)
                                && full.carveCells().contains(
                                        c.doorway().m_121945_(c.out().m_122424_()).m_121878_()),
                        "A candidate off the tunnel: " + local);
            }
            // and one of the five fits the room
            StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains,
                    u -> true, full.plan.claim(), SecretTestKit.rockReader(full),
                    EmptyBlockGetter.INSTANCE, null);
            // The context reads rock through SecretTestKit.rockReader and uses EmptyBlockGetter
            // for the level, so the fit is judged on the layout alone. Each candidate's reason is
            // logged under its packed local position, and the first to return OK is kept.
            StudySurveyor.Candidate found = null;
            StringBuilder why = new StringBuilder();
            for (StudySurveyor.Candidate c : list) {
                StudySurveyor.Why r = RoomFit.check(c, ctx, FarmSurveyor.MUSHROOM,
                        LongSets.EMPTY_SET);
                why.append(' ').append(m.toLocal(c.doorway()).m_123344_()).append('=').append(r);
                if (found == null && r == StudySurveyor.Why.OK) found = c;
            }
            h.m_246336_(found != null, "No mushroom farm in the synthetic hill:" + why);
            // and no room cell is in the carve or on an anchor
            LongSet anchors = StudySurveyor.anchorCells(full.anchors());
            // No cell of the fitted room may be in the carve or on an anchor cell, so the room
            // cannot cut into the nest.
            for (BlockPos p : RoomFit.cells(found, FarmSurveyor.MUSHROOM)) {
                h.m_246336_(!full.carveCells().contains(p.m_121878_())
                                && !anchors.contains(p.m_121878_()),
                        "The room cuts the nest at " + m.toLocal(p));
            }

            // no dark spot on the walkway or a bed top
            h.m_177361_(() -> {
                // These light checks run in a callback handed to the helper, apart from the checks
                // above. Only walkway cells that are air must have block light above zero, so a
                // filled cell is skipped.
                for (int z = 0; z <= 5; z++) {
                    BlockPos p = FarmTestKit.cell(e, 0, 0, z);
                    if (level.m_8055_(p).m_60795_()) {
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0,
                                "A dark walkway cell: " + p);
                    }
                }
                // Bed tops that are air need block light too; tops holding a mushroom are left
                // out.
                for (BlockPos bed : beds) {
                    if (level.m_8055_(bed.m_7494_()).m_60795_()) {
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, bed.m_7494_()) > 0,
                                "A dark bed top: " + bed.m_7494_());
                    }
                }
            });
        });
    }

    // ---- the live half: picked mushrooms are replanted while nobody watches -------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_mushroom_live", m_177042_ = 300)
    public static void mushroomsReplantedUnwatched(GameTestHelper h) {
        setup(h);
        HarvestTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "mushroom", 3);
            Extra e = FarmTestKit.dug(h, n, "mushroom");
            NestLayout layout = NestManager.layout(n);
            // Today's day is taken before anything changes, for comparing with the Replant day
            // later.
            long today = HarvestTestKit.today(level);

            // a room in sight is left alone: the picked ones are counted, none set again
            BlockPos[] picked = {
                    HarvestTestKit.cell(e, ExtraKit.RED_MUSHROOMS.get(0)),
                    HarvestTestKit.cell(e, ExtraKit.BROWN_MUSHROOMS.get(0)),
                    HarvestTestKit.cell(e, ExtraKit.RED_MUSHROOMS.get(1)) };
            // Three cells from ExtraKit's lists, red 0, brown 0 and red 1, are cleared, leaving 3
            // of the 6 mushrooms standing.
            for (BlockPos p : picked) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
            // A player placed by NestTestKit.watcher keeps the room in sight until he leaves.
            ServerPlayer player = NestTestKit.watcher(h, 2, 7);
            // After the first tick Seen is still 6; after the second, with step called with true,
            // it drops to the 3 standing. Neither tick puts a mushroom back while the room is
            // watched.
            long t = HarvestTestKit.step(n, level.m_46467_(), false);
            MushroomFarm.tick(level, n, layout, t);
            h.m_246336_(standing(level, e) == 3 && MushroomFarm.seen(e) == 6,
                    "In sight: " + standing(level, e) + " standing, seen " + MushroomFarm.seen(e));
            MushroomFarm.tick(level, n, layout, HarvestTestKit.step(n, t, true));
            h.m_246336_(standing(level, e) == 3 && MushroomFarm.seen(e) == 3,
                    "The count: " + MushroomFarm.seen(e));

            // unwatched: one set again per step
            ZenroVelTests.leave(h, player);
            // Each tick reuses the same t, so the count rises only through the replant itself: one
            // mushroom per tick, 4, then 5, then 6, with Seen following the standing count.
            for (int want = 4; want <= 6; want++) {
                MushroomFarm.tick(level, n, layout, t);
                h.m_246336_(standing(level, e) == want && MushroomFarm.seen(e) == want,
                        "Step to " + want + ": " + standing(level, e) + " standing");
            }
            // A full replant stores today in Replant, the day the next check uses to hold off a
            // second replant.
            h.m_246336_(MushroomFarm.replanted(e) == today,
                    "Not replanted today: " + MushroomFarm.replanted(e) + " (today " + today + ")");

            // picked again: not set again the same day
            pickOne(level, e);
            // With Replant equal to today, a tick after pickOne sets nothing and the count stays
            // at 5.
            MushroomFarm.tick(level, n, layout, t);
            h.m_246336_(standing(level, e) == 5, "Set again on the same day");

            // a bed turned to stone gets no mushroom, the others are replanted
            BlockPos stoneBed = HarvestTestKit.cell(e, ExtraKit.RED_MUSHROOMS.get(2)).m_7495_();
            // The bed under red mushroom 2 loses its mushroom and turns to rock, so standing() no
            // longer counts it as soil.
            level.m_7731_(stoneBed.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(stoneBed, Blocks.f_50069_.m_49966_(), 3);
            e.room.m_128356_("Replant", today - 1); // a day later, so the room may be set again
            // After four ticks 6 stand again; the stone bed keeps its stone and holds no mushroom.
            for (int i = 0; i < 4; i++) MushroomFarm.tick(level, n, layout, t);
            h.m_246336_(standing(level, e) == 6 && level.m_8055_(stoneBed).m_60713_(Blocks.f_50069_)
                            && level.m_8055_(stoneBed.m_7494_()).m_60795_(),
                    "After a bed was broken: " + standing(level, e) + " standing, the stone bed holds "
                            + level.m_8055_(stoneBed.m_7494_()));
            h.m_177412_();
        });
    }

    /**
     * Clears the top of the first bed, in MushroomFarm.beds order, that holds either mushroom
     * block, then stops; a room with none is left as it is.
     */
    private static void pickOne(ServerLevel level, Extra e) {
        for (BlockPos bed : MushroomFarm.beds(e)) {
            BlockState top = level.m_8055_(bed.m_7494_());
            if (top.m_60713_(Blocks.f_50073_) || top.m_60713_(Blocks.f_50072_)) {
                level.m_7731_(bed.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                return;
            }
        }
    }

    /**
     * Counts beds that are soil by MushroomFarm.soil and carry either mushroom block on top, so a
     * mushroom on a bed turned to rock is not counted.
     */
    private static int standing(ServerLevel level, Extra e) {
        int k = 0;
        for (BlockPos bed : MushroomFarm.beds(e)) {
            BlockState top = level.m_8055_(bed.m_7494_());
            k += MushroomFarm.soil(level.m_8055_(bed))
                    && (top.m_60713_(Blocks.f_50073_) || top.m_60713_(Blocks.f_50072_)) ? 1 : 0;
        }
        return k;
    }

    // ---- the larder: mushrooms paid on paper ---------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_mushroom_paper", m_177042_ = 100)
    public static void mushroomsFeedTheLarder(GameTestHelper h) {
        setup(h);
        HarvestTestKit.on();
        SZConfig.testLarderMeals = 2;
        whenLoaded(h, () -> {
            SimEnv env = SimEnv.of(h.m_177100_());
            Nest n = ForgeTestKit.dataNest(9872, 3, 9_000_000L, 700L);
            // A paper farm made by HarvestTestKit.paperFarm with 6 and state 2; the case further
            // down that passes 0 in place of 6 is paid nothing.
            HarvestTestKit.paperFarm(n, 6, (byte) 2);

            // three days, three of each
            NestBank bank = new NestBank();
            // Days 701 to 703 must leave 3 of each mushroom and 6 in all, so each day paid one of
            // each, two a day, the FARM_MUSHROOMS_PER_DAY default checked in the off test.
            for (int d = 1; d <= 3; d++) NestLarder.daily(n, bank, 700 + d, env, LarderSettings.get());
            h.m_246336_(count(bank, Items.f_41953_) == 3 && count(bank, Items.f_41952_) == 3
                            && bank.larder.count() == 6,
                    "Three days of mushrooms: red " + count(bank, Items.f_41953_) + ", brown "
                            + count(bank, Items.f_41952_));

            // a full larder takes no more than its cap
            NestBank full = new NestBank();
            // A larder at 63 takes only one of the day's two, ending at the cap of 64.
            full.larder.absorb(new ItemStack(Items.f_42579_, 63));
            NestLarder.daily(n, full, 704, env, LarderSettings.get());
            h.m_246336_(full.larder.count() == 64, "Over the cap: " + full.larder.count());

            // none a day: nothing paid
            SZConfig.testMushroomsPerDay = 0;
            // testMushroomsPerDay 0 holds only for this one daily call; it goes back to -1
            // straight after, the value every other larder call here runs with.
            NestBank none = new NestBank();
            NestLarder.daily(n, none, 705, env, LarderSettings.get());
            SZConfig.testMushroomsPerDay = -1;
            // and what is not seen is not paid
            Nest picked = ForgeTestKit.dataNest(9873, 3, 9_000_000L, 700L);
            // A farm whose Seen is 0 pays nothing, even at state 2.
            HarvestTestKit.paperFarm(picked, 0, (byte) 2);
            NestBank empty = new NestBank();
            NestLarder.daily(picked, empty, 701, env, LarderSettings.get());
            h.m_246336_(none.larder.isEmpty() && empty.larder.isEmpty(),
                    "Mushrooms with none a day or none seen");

            // a hurt sleeper eats one as a meal
            Nest hungry = ForgeTestKit.dataNest(9874, 3, 9_000_000L, 700L);
            HarvestTestKit.paperFarm(hungry, 6, (byte) 2);
            NestBank fed = new NestBank();
            // A sleeper at health 4. The daily call feeds it one mushroom, so its health must be
            // min(max health, 4 + healPerMeal), the larder keeps 1 of the 2 paid, and the nest's
            // meal count is 1.
            NestBank.Sleeper s = FarmTestKit.sleeper(h, hungry, fed, 4f, -1);
            NestLarder.daily(hungry, fed, 701, env, LarderSettings.get());
            float heal = LarderSettings.get().healPerMeal();
            h.m_246336_(Math.abs(SleeperGear.health(s.nbt)
                            - Math.min(SleeperGear.maxHealth(s.nbt), 4f + heal)) < 1.0e-3
                            && fed.larder.count() == 1 && hungry.larder.meals == 1,
                    "The meal of mushrooms: health " + SleeperGear.health(s.nbt)
                            + ", left " + fed.larder.count());

            // with a farm still being dug the larder is the same as with the harvest off
            Object[] a = hunt(h, 9875, (byte) 1, true);
            // A farm still being dug (state 1, harvest on) must give the same larder tag, meal
            // count and paperMeat as no farm with the harvest off.
            Object[] b = hunt(h, 9876, (byte) -1, false);
            h.m_246336_(((NestBank) a[0]).larder.save().equals(((NestBank) b[0]).larder.save())
                            && ((Nest) a[1]).larder.meals == ((Nest) b[1]).larder.meals
                            && ((Nest) a[1]).larder.paperMeat == ((Nest) b[1]).larder.paperMeat,
                    "Not 1.8.6's larder: " + ((NestBank) a[0]).larder.save() + " vs "
                            + ((NestBank) b[0]).larder.save());
            h.m_177412_();
        });
    }

    // two paper days with a herd, a butcher and three sleepers; a negative state plants no farm
    private static Object[] hunt(GameTestHelper h, int id, byte state, boolean on) {
        // testHarvest is null for on and FALSE for off, and goes back to null at the end so the
        // override does not reach the caller's later checks.
        SZConfig.testHarvest = on ? null : Boolean.FALSE;
        Nest data = ForgeTestKit.dataNest(id, 3, 9_000_000L, 700L);
        // A negative state plants no farm record at all, which the callers use for the runs
        // without a farm.
        if (state >= 0) HarvestTestKit.paperFarm(data, 6, state);
        // A herd of 6, one virtual butcher and three sleepers at health 3, 4 and 5 give the larder
        // work to do, so a difference in meat or meals between two runs shows up.
        data.larder.herd = 6;
        data.virtual.put("zenrovel:butcher#-", 1);
        NestBank bank = new NestBank();
        for (int i = 0; i < 3; i++) FarmTestKit.sleeper(h, data, bank, 3f + i, -1);
        // Two days, 701 and 702, each with a new SimEnv of the level.
        NestLarder.daily(data, bank, 701, SimEnv.of(h.m_177100_()), LarderSettings.get());
        NestLarder.daily(data, bank, 702, SimEnv.of(h.m_177100_()), LarderSettings.get());
        SZConfig.testHarvest = null;
        // Returns the bank and the nest in one array; callers cast a[0] to NestBank and a[1] to
        // Nest.
        return new Object[] { bank, data };
    }

    /**
     * Sums the sizes of every stack in the larder's meat list that is the given item; stacks of
     * other items add nothing.
     */
    private static int count(NestBank bank, Item item) {
        int k = 0;
        for (ItemStack s : bank.larder.meat) k += s.m_150930_(item) ? s.m_41613_() : 0;
        return k;
    }

    // ---- the larder holds farm food: on paper, in the barrel, and in the Butcher's hand ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_larder_food", m_177042_ = 300)
    public static void larderTakesFarmFood(GameTestHelper h) {
        setup(h);
        HarvestTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.raisedMini(h, 3, null);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            // The larder barrel of the MINI nest; the check needs it placed and the larder ready
            // before anything is shown.
            BlockPos barrel = NestLarder.barrel(n, layout);
            h.m_246336_(barrel != null && NestLarder.ready(n, layout), "No larder in the MINI");

            // the farm's food goes on paper
            bank.larder.absorb(new ItemStack(Items.f_42579_, 10));
            // 10 + 5 + 3 = 18 items in three stacks go onto paper.
            bank.larder.absorb(new ItemStack(Items.f_42619_, 5));
            bank.larder.absorb(new ItemStack(Items.f_41953_, 3));
            h.m_246336_(bank.larder.count() == 18, "The farm's food not on paper: " + bank.larder.count());

            // shown in the barrel
            h.m_246336_(Stockpile.show(level, n, barrel, bank.larder) == 3 && bank.larder.isEmpty(),
                    "Not all shown");
            // show must move all three stacks into the barrel and empty the paper stock. After
            // that NestLarder.meat reads 10 from the barrel, and index 2 of farmFood reads the 5.
            BarrelBlockEntity box = (BarrelBlockEntity) level.m_7702_(barrel);
            h.m_246336_(ForgeTestKit.count(box, new ItemStack(Items.f_42619_)) == 5
                            && ForgeTestKit.count(box, new ItemStack(Items.f_41953_)) == 3
                            && NestLarder.meat(level, n, bank) == 10
                            && NestLarder.farmFood(level, n, bank)[2] == 5,
                    "The barrel: meat " + NestLarder.meat(level, n, bank));

            // and hidden back onto paper with nothing lost
            Stockpile.hide(level, n, barrel, bank.larder);
            // hide brings everything back: still 18, each item count unchanged, the barrel empty
            // and the stock no longer marked as shown.
            h.m_246336_(bank.larder.count() == 18 && count(bank, Items.f_42619_) == 5
                            && count(bank, Items.f_41953_) == 3 && box.m_7983_() && !bank.larder.shown(),
                    "Lost on the way back: " + bank.larder.save());

            // the Butcher takes out meat only, and stocks no carrot
            bank.larder.clear();
            // After clear, 5 farm items and 2 meat are on paper.
            bank.larder.absorb(new ItemStack(Items.f_42619_, 5));
            bank.larder.absorb(new ItemStack(Items.f_42579_, 2));
            // Asked for 4, takeOut gives only the 2 meat and leaves the 5 farm items; the next
            // call finds no meat and returns an empty stack.
            ItemStack hand = NestLarder.takeOut(level, n, 4);
            h.m_246336_(hand.m_150930_(Items.f_42579_) && hand.m_41613_() == 2
                            && count(bank, Items.f_42619_) == 5,
                    "The Butcher took " + hand);
            h.m_246336_(NestLarder.takeOut(level, n, 4).m_41619_(), "The Butcher took a carrot");
            // intake refuses the 2 farm items and hands the whole stack back, so the paper count
            // stays at 5.
            ItemStack back = NestLarder.intake(n, bank, new ItemStack(Items.f_42619_, 2));
            h.m_246336_(back.m_41613_() == 2 && count(bank, Items.f_42619_) == 5,
                    "The Butcher stocked a carrot");

            // nest larder lists the farm's food
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest larder " + n.id);
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(s -> s.contains(
                            "zenrovel.command.larder.food")),
                    "nest larder does not list the farm's food: " + run.said());

            // with the harvest off the larder owns and takes meat only
            SZConfig.testHarvest = false;
            // With testHarvest false the stock owns only meat, and absorb returns a non-empty
            // stack for farm food it will not take.
            h.m_246336_(!bank.larder.owns(new ItemStack(Items.f_42619_))
                            && !bank.larder.owns(new ItemStack(Items.f_41953_))
                            && bank.larder.owns(new ItemStack(Items.f_42579_))
                            && !bank.larder.absorb(new ItemStack(Items.f_42620_)).m_41619_(),
                    "1.8.6 takes farm food");
            NestTestKit.clearItems(h);
            h.m_177412_();
        });
    }

    // ---- the mushroom farm switched off -------------------------------------------------

    /** The mushroom farm off: not surveyed, not listed, paid nothing and not ticked. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_mushroom_off", m_177042_ = 300)
    public static void mushroomOffIsOneEightSix(GameTestHelper h) {
        setup(h);
        HarvestTestKit.on();
        // The config keys default to the farm on with 2 mushrooms a day.
        h.m_246336_(SZConfig.FARM_MUSHROOM.getDefault()
                        && SZConfig.FARM_MUSHROOMS_PER_DAY.getDefault() == 2,
                "The keys' defaults");
        // With both the mushroom and garden overrides false, harvestFood() reports false, as the
        // check after the survey shows.
        SZConfig.testHarvestMushroom = false;
        SZConfig.testHarvestGarden = false;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "mushroom", 3);
            NestLayout layout = NestManager.layout(n);
            int k = Farmstead.index("mushroom");

            // Switched off, the survey records no farm, sets no retry day and gives no reason,
            // unlike the refusal in the dig test, which sets both.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "mushroom") == null && n.secrets.farmAt[k] == 0
                            && n.secrets.farmWhy[k] == null && !Farmstead.on("mushroom")
                            && !SZConfig.harvestFood(),
                    "The mushroom farm was surveyed while off");
            // nest secrets does not name the farm while it is off
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            // The command still succeeds but names no mushroom farm.
            h.m_246336_(run.result() > 0 && run.said().stream().noneMatch(s -> s.contains(
                            "zenrovel.secret.mushroom")),
                    "nest secrets lists the mushroom farm while off: " + run.said());

            // a farm on paper pays no mushrooms
            Nest paper = ForgeTestKit.dataNest(9877, 3, 9_000_000L, 700L);
            // A paper farm with Seen 6 and state 2 is paid nothing, and the stock does not own the
            // brown mushroom.
            Extra e = HarvestTestKit.paperFarm(paper, 6, (byte) 2);
            NestBank bank = new NestBank();
            NestLarder.daily(paper, bank, 701, SimEnv.of(level), LarderSettings.get());
            h.m_246336_(bank.larder.isEmpty() && !bank.larder.owns(new ItemStack(Items.f_41952_)),
                    "Mushrooms while off: " + bank.larder.save());

            // Ticking the paper farm while off leaves Seen at 6 and writes no Replant key.
            MushroomFarm.tick(level, paper, layout, HarvestTestKit.step(paper, level.m_46467_(), true));
            h.m_246336_(MushroomFarm.seen(e) == 6 && !e.room.m_128441_("Replant"),
                    "The farm stepped while off");

            h.m_177412_();
        });
    }

    // ---- the garden, planted one cell at a time while nobody watches ---------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_garden_plant", m_177042_ = 300)
    public static void gardenPlantedByTheTree(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Game time 6000; the gardener test shows that tending is refused at this time and
            // allowed at 14000.
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true);
            BlockPos mid = HarvestTestKit.mid(sky);
            NestLayout layout = NestManager.layout(n);
            Mob phantom = NestManager.phantom(level);
            long today = HarvestTestKit.today(level);
            int chunks = level.m_7726_().m_8482_();
            // The survey returns true and keeps mid as the plot's position, but places nothing;
            // cells are set later by flush, one per call.
            h.m_246336_(Garden.survey(level, n, layout, Long.MAX_VALUE)
                            && mid.equals(n.garden.pos) && n.garden.placed == 0,
                    "The garden's spot was not kept: " + Garden.lastMisfit + ", " + n.garden.pos);

            // nothing is set next to a player
            ServerPlayer near = CrowTestKit.player(h, sky.stand(10.5, 3, 12.5), false);
            // With a player next to the plot, 17 calls to flush, one for each cell of the plot,
            // all set nothing.
            for (int i = 0; i < 17; i++) {
                h.m_246336_(Garden.flush(level, n, List.of(near), phantom) == 0,
                        "A cell was set next to a player");
            }
            // mid still holds its ground block, no cell is marked placed, and the chunk count is
            // unchanged.
            h.m_246336_(level.m_8055_(mid).m_60713_(Blocks.f_50440_) && n.garden.placed == 0
                            && level.m_7726_().m_8482_() == chunks,
                    "The plot changed in sight, or chunks were loaded");

            // The steps run plantedInOrder, then a check 100 ticks later that mid holds water as a
            // source, then the replant of a picked carrot.
            h.m_177425_()
                    .m_177546_(5, () -> plantedInOrder(h, n, mid, today))
                    .m_177546_(100, () -> h.m_246336_(
                            level.m_8055_(mid).m_60713_(Blocks.f_49990_)
                                    && level.m_6425_(mid).m_76170_(),
                            "The water is gone: " + level.m_8055_(mid)))
                    .m_177562_(() -> { // a picked carrot is set again, but not the same day
                        // Cell bit 10 is cleared, and watch must then clear bit 10 from both
                        // placed and seen and set lost to today.
                        BlockPos carrot = Garden.cell(mid, 10);
                        level.m_7731_(carrot, Blocks.f_50016_.m_49966_(), 2);
                        Garden.watch(level, n, level.m_46467_(), false);
                        h.m_246336_((n.garden.placed & (1 << 10)) == 0
                                        && n.garden.lost == today && (n.garden.seen & (1 << 10)) == 0,
                                "The picked carrot was not seen: lost " + n.garden.lost);
                        // With lost equal to today, flush sets nothing and the cell stays air.
                        h.m_246336_(Garden.flush(level, n, List.of(), phantom) == 0
                                        && level.m_8055_(carrot).m_60795_(),
                                "Set again the same day");
                        n.garden.lost = today - 1; // as if lost the day before
                        // A lost day before today lets flush set just the one missing cell, which
                        // brings placed back to all 17 bits, (1 << 17) - 1 = 131071.
                        h.m_246336_(Garden.flush(level, n, List.of(), phantom) == 1
                                        && level.m_8055_(carrot).m_60713_(Blocks.f_50249_)
                                        && n.garden.placed == (1 << 17) - 1,
                                "Not set again a day later");
                        // The replant notes no second garden_planted; the one entry is from the
                        // first planting.
                        h.m_246336_(n.chronicle.today.stream()
                                        .filter(e -> e.code().equals("garden_planted")).count() == 1,
                                "garden_planted twice");
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // one cell per call, in bit order, then the plot's blocks and its saved record
    private static void plantedInOrder(GameTestHelper h, Nest n, BlockPos mid, long today) {
        ServerLevel level = h.m_177100_();
        Mob phantom = NestManager.phantom(level);
        int chunks = level.m_7726_().m_8482_();
        // After call i the placed mask is (2 << i) - 1: call 0 gives 1, call 2 gives 7, call 16
        // gives 131071, so each call sets exactly the next lowest bit.
        for (int i = 0; i < 17; i++) {
            int done = Garden.flush(level, n, List.of(), phantom);
            h.m_246336_(done == 1,
                    "Call " + i + " set nothing: placed " + Integer.toBinaryString(n.garden.placed));
            h.m_246336_(n.garden.placed == (2 << i) - 1,
                    "Not in order: " + Integer.toBinaryString(n.garden.placed));
        }
        // An 18th call sets nothing, and the 17 calls loaded no chunk.
        h.m_246336_(Garden.flush(level, n, List.of(), phantom) == 0
                        && level.m_7726_().m_8482_() == chunks,
                "More set, or chunks loaded: " + level.m_7726_().m_8482_() + " / " + chunks);

        // moist farmland under the crops, and young crops on it
        int potatoes = 0;
        int carrots = 0;
        // Bits 0 to 7 must be farmland at full moisture 7, and bits 9 to 16 age-0 crops; bit 8 is
        // not checked here. Of the eight crops, four are counted as potatoes and four as carrots,
        // with bits 9 and 10 checked by block.
        for (int bit = 0; bit < 17; bit++) {
            BlockState s = level.m_8055_(Garden.cell(mid, bit));
            if (bit < 8) {
                h.m_246336_(s.m_60713_(Blocks.f_50093_) && s.m_61143_(FarmBlock.f_53243_) == 7,
                        "Not moist farmland: " + s);
            } else if (bit > 8) {
                h.m_246336_(s.m_60734_() instanceof CropBlock crop && crop.m_52305_(s) == 0,
                        "Not a young crop: " + s);
                potatoes += s.m_60713_(Blocks.f_50250_) ? 1 : 0;
                carrots += s.m_60713_(Blocks.f_50249_) ? 1 : 0;
            }
        }
        h.m_246336_(potatoes == 4 && carrots == 4
                        && level.m_8055_(Garden.cell(mid, 9)).m_60713_(Blocks.f_50250_)
                        && level.m_8055_(Garden.cell(mid, 10)).m_60713_(Blocks.f_50249_),
                "The crops: " + potatoes + " potatoes, " + carrots + " carrots");
        // Planting records today as the harvest day and notes garden_planted once for the whole
        // plot, not once per cell.
        h.m_246336_(n.garden.harvest == today
                        && n.chronicle.today.stream()
                                .filter(e -> e.code().equals("garden_planted")).count() == 1,
                "garden_planted not noted once: " + n.chronicle.today);

        // the garden's record round-trips, unknown keys included
        CompoundTag tag = n.save();
        // FutureKey is added to the Garden compound before the load; the nest must save back the
        // same tag, with position, full mask and harvest day intact.
        tag.m_128469_("Garden").m_128359_("FutureKey", "g");
        Nest back = Nest.load(tag);
        h.m_246336_(back.save().equals(tag) && mid.equals(back.garden.pos)
                        && back.garden.placed == (1 << 17) - 1 && back.garden.harvest == today,
                "The garden's record did not round-trip: " + tag.m_128469_("Garden") + " / "
                        + back.save().m_128469_("Garden"));
    }

    // ---- where a garden may go ------------------------------------------------------------

    /** The garden's spot is refused for each reason in turn, and fits again once all are gone. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_garden_rules", m_177042_ = 200)
    public static void gardenOnlyOnNoMansLand(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true);
            BlockPos mid = HarvestTestKit.mid(sky);
            NestLayout layout = NestManager.layout(n);
            // fits returns a position for the plain spot. Each block below adds one cause, checks
            // the refusal, then undoes it, so every refusal tests one reason alone.
            h.m_246336_(Garden.fits(level, n, layout, mid, true) != null,
                    "The plain spot does not fit: " + Garden.lastMisfit);

            // a house, a lived-in spot, a village
            CrowTestKit.lives(h, UUID.randomUUID(), sky.at(10, 3, 26));
            // A home registered at sky (10, 3, 26) refuses the plot as house; the homes list is
            // then cleared so the next case starts without it.
            refused(h, n, layout, mid, "house");
            NestManager.data(level).homes.clear();

            SZConfig.testLivedIn = true;
            refused(h, n, layout, mid, "lived");
            SZConfig.testLivedIn = false;

            // The village chunk is the one holding the block one past mid on x and z, found by
            // shifting each coordinate right by 4; for x 37 that is 38 >> 4 = 2.
            SZConfig.testCrowVillageChunks.add(ChunkPos.m_45589_(
                    (mid.m_123341_() + 1) >> 4, (mid.m_123343_() + 1) >> 4));
            refused(h, n, layout, mid, "village");
            SZConfig.testCrowVillageChunks.clear();

            // a player's block on the plot
            sky.set(12, 3, 10, Blocks.f_50705_.m_49966_());
            // The block at sky (12, 3, 10) on the plot refuses it as player block and is set back
            // to air right after.
            refused(h, n, layout, mid, "player block");
            sky.set(12, 3, 10, Blocks.f_50016_.m_49966_());

            sky.set(9, 2, 7, Blocks.f_50016_.m_49966_()); // a hole in the ground
            refused(h, n, layout, mid, "ground");
            sky.set(9, 2, 7, Blocks.f_50440_.m_49966_());

            // something already growing on the plot
            sky.set(11, 3, 9, Blocks.f_50440_.m_49966_());
            // The block set at (11, 3, 9), on the plot's level, refuses it as crop.
            refused(h, n, layout, mid, "crop");
            sky.set(11, 3, 9, Blocks.f_50016_.m_49966_());

            // a roof over the plot
            sky.set(10, 7, 8, Blocks.f_50069_.m_49966_());
            // A block at y 7, four above the plot's level, refuses it as roof.
            refused(h, n, layout, mid, "roof");
            sky.set(10, 7, 8, Blocks.f_50016_.m_49966_());

            SZConfig.testGardenCold = true;
            refused(h, n, layout, mid, "cold");
            SZConfig.testGardenCold = false;

            // another nest nearby
            Nest other = NestManager.found(level, NestTestKit.dataPlan(
                    sky.at(40, 3, 8), Direction.EAST, 32), FoundReason.TEST);
            // Another nest at sky (40, 3, 8), forced COLD, refuses the spot; marking it dissolved
            // then takes it out of the check that follows.
            NestTestKit.forceTemp(other, NestTemp.COLD);
            refused(h, n, layout, mid, "other nest");
            other.dissolved = true;

            // With every cause undone the spot fits again.
            h.m_246336_(Garden.fits(level, n, layout, mid, true) != null,
                    "The spot does not fit again: " + Garden.lastMisfit);

            // no finished crow tree: no survey and no retry day
            long day = HarvestTestKit.today(level);
            // With the crow tree not complete, survey returns false, leaves no position, keeps
            // retry at -1 so no retry day is set, and the status line names no_tree.
            n.crows.tree.complete = false;
            h.m_246336_(!Garden.survey(level, n, layout, Long.MAX_VALUE)
                            && n.garden.pos == null && n.garden.retry == -1
                            && Garden.line(n, day).toString()
                                    .contains("zenrovel.secret.why.no_tree"),
                    "Surveyed with no tree: " + Garden.line(n, day));
            n.crows.tree.complete = true;
            // the crows off: the garden is off too
            SZConfig.testCrows = false;
            // testCrows false turns Garden.on() off; the survey then refuses without setting any
            // retry day.
            h.m_246336_(!Garden.on() && !Garden.survey(level, n, layout, Long.MAX_VALUE)
                            && n.garden.pos == null && n.garden.retry == -1,
                    "Surveyed with the crows off");
            SZConfig.testCrows = true;

            // no plot found: retried three days later
            sky.set(12, 3, 10, Blocks.f_50705_.m_49966_());
            // With the player block back on the plot no spot fits: the retry day is three days
            // after today, and the line names no_plot.
            h.m_246336_(!Garden.survey(level, n, layout, Long.MAX_VALUE)
                            && n.garden.pos == null && n.garden.retry == day + 3L
                            && Garden.line(n, day).toString()
                                    .contains("zenrovel.secret.why.no_plot"),
                    "No retry day: " + n.garden.retry);

            // None of the garden work may change the nest's own state.
            h.m_246336_(n.state == NestState.ACTIVE && n.isAlive() && !n.dissolved,
                    "The nest was touched");
            sky.clear();
            h.m_177412_();
        });
    }

    /**
     * Checks that fits returns null and that lastMisfit starts with why; only the prefix is
     * compared, so the text after the reason word may vary.
     */
    private static void refused(GameTestHelper h, Nest n, NestLayout layout, BlockPos mid,
                                 String why) {
        BlockPos got = Garden.fits(h.m_177100_(), n, layout, mid, true);
        h.m_246336_(got == null && Garden.lastMisfit.startsWith(why),
                "Not refused for " + why + ": " + (got == null ? Garden.lastMisfit : "it fits"));
    }

    // ---- the gardener at night: one at a time, at most four a night ---------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_garden_tend", m_177042_ = 2400)
    public static void gardenerTendsAtNight(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.WARM, false);
            BlockPos mid = HarvestTestKit.mid(sky);
            NestTestKit.time(h, 14000);
            // The mask 15872 has bits 9 to 13 set (512 + 1024 + 2048 + 4096 + 8192), five cells,
            // which matches the four picked and one left ripe checked below.
            HarvestTestKit.plant(h, n, mid, 15872);
            NestBank bank = NestManager.bank(level, n);
            // The larder is emptied so that the counts at the end show only what the gardener
            // brought.
            bank.larder.clear();
            // A one-slot array so the lambdas can change the start time; the elapsed time in the
            // messages and the 1200-tick check read from it.
            long[] since = { 0 };

            ServerPlayer far = CrowTestKit.player(h, sky.stand(20.5, 3, 20.5), false);
            far.m_143403_(GameType.CREATIVE);
            // two residents who may both become the gardener
            Zombie a = HarvestTestKit.resident(h, sky, n, 4, 4);
            // Two residents 8 apart on z; either may take the gardener task, but the set below may
            // hold only one of them.
            Zombie b = HarvestTestKit.resident(h, sky, n, 4, 12);

            Set<UUID> gardeners = new HashSet<>();
            StringBuilder last = new StringBuilder();
            // Called by the waiting steps: adds any resident holding the GARDENER task to the set,
            // fails if the set ever holds two, then rewrites last with each resident's task,
            // position, target, home phase, alarm, interest, health, path and floor block for the
            // next failure message.
            Runnable one = () -> {
                for (Zombie z : List.of(a, b)) {
                    if (task(z) == ZombieMind.Activity.GARDENER) gardeners.add(z.m_20148_());
                }
                // never more than one gardener; the last state is kept for the message
                h.m_246336_(gardeners.size() <= 1,
                        "Two gardeners came; before: " + last);
                last.setLength(0);
                for (Zombie z : List.of(a, b)) {
                    ZombieMind m = ZombieMind.get(z);
                    last.append(" [").append(task(z)).append(" at ").append(z.m_20183_())
                            .append(", target ").append(z.m_5448_()).append(", phase ")
                            .append(m != null && m.home != null ? m.home.phase : null)
                            .append(", alarmed ").append(m != null && Infirmary.alarmed(m, level.m_46467_()))
                            .append(", interest ").append(m != null ? m.interest() : null)
                            .append(", hurt ").append(z.m_21223_())
                            .append(", nav ").append(z.m_21573_().m_26571_() ? "done"
                                    : z.m_21573_().m_26567_())
                            .append(", on ").append(level.m_8055_(z.m_20183_().m_7495_()).m_60734_())
                            .append("]");
                }
                last.append(" live ").append(n.garden.live)
                        .append(", t ").append(level.m_46467_() - since[0])
                        .append(", mid ").append(mid)
                        .append(", ripe ").append(Garden.ripe(level, n))
                        .append(", tender ").append(Garden.tender(n, level.m_46467_()));
            };
            ServerPlayer[] close = new ServerPlayer[1];
            since[0] = level.m_46467_();
            // Steps in order: one gardener appears, none is allowed by day, four cells are picked,
            // within 1200 ticks, no fifth after 100 more, the larder and the replanted cells are
            // checked, a gardener goes out the next night, then a player comes close.
            h.m_177425_()
                    .m_177552_(() -> {
                        one.run();
                        h.m_246336_(gardeners.size() == 1,
                                "Nobody goes: tasks " + task(a) + " / " + task(b));
                    })
                    .m_177562_(() -> {
                        // no gardening by day
                        Zombie g = task(a) == ZombieMind.Activity.GARDENER ? a : b;
                        // At time 6000 tenderNest finds nothing for the gardener; time goes back
                        // to 14000 for the next step.
                        NestTestKit.time(h, 6000);
                        h.m_246336_(Garden.tenderNest(level, g, ZombieMind.get(g), level.m_46467_()) == null,
                                "A gardener by day");
                        NestTestKit.time(h, 14000);
                    })
                    .m_177552_(() -> {
                        // Four picked by the live count, and one left ripe of the five set ripe.
                        one.run();
                        // four picked, one left ripe
                        h.m_246336_(n.garden.live == 4 && HarvestTestKit.ripe(h, mid) == 1,
                                "Picked " + n.garden.live + ", ripe " + HarvestTestKit.ripe(h, mid)
                                        + ", tasks " + task(a) + " / " + task(b));
                    })
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - since[0] <= 1200,
                            "It took " + (level.m_46467_() - since[0]) + " ticks"))
                    // and no fifth the same night
                    .m_177559_(100, () -> {
                        // 100 ticks later the count is still 4 and Garden.tonight reports 4, the
                        // nightly limit.
                        one.run();
                        h.m_246336_(n.garden.live == 4 && HarvestTestKit.ripe(h, mid) == 1
                                        && Garden.tonight(level, n) == 4,
                                "More than 4 a night");
                    })
                    .m_177562_(() -> {
                        // two of each in the larder, from the one gardener
                        int potatoes = count(bank, Items.f_42620_);
                        // The four picks give 2 of each, all from the one gardener.
                        int carrots = count(bank, Items.f_42619_);
                        h.m_246336_(potatoes == 2 && carrots == 2 && gardeners.size() == 1,
                                "The larder: " + potatoes + " potatoes, " + carrots
                                        + " carrots, gardeners " + gardeners.size());
                        // and the picked cells hold young crops again
                        for (int bit = 9; bit < 13; bit++) {
                            // Cells 9 to 12 were the picked ones and must hold crops of age 0 or 1
                            // again.
                            BlockState s = level.m_8055_(Garden.cell(mid, bit));
                            Block block = s.m_60734_();
                            h.m_246336_(block instanceof CropBlock crop && crop.m_52305_(s) <= 1,
                                    "Not replanted: " + s);
                        }
                        Garden.clear();
                    })
                    .m_177552_(() -> h.m_246336_(
                            task(a) == ZombieMind.Activity.GARDENER
                                    || task(b) == ZombieMind.Activity.GARDENER,
                            "Nobody went the next night"))
                    .m_177562_(() -> {
                        // A player two blocks east of whichever resident is gardening.
                        Zombie g = task(a) == ZombieMind.Activity.GARDENER ? a : b;
                        close[0] = CrowTestKit.player(h, g.m_20182_().m_82520_(2, 0, 0), false);
                    })
                    // a player close by: the gardener leaves the plot for him
                    .m_177552_(() -> h.m_246336_((a.m_5448_() == close[0] || b.m_5448_() == close[0])
                                    && task(a) != ZombieMind.Activity.GARDENER
                                    && task(b) != ZombieMind.Activity.GARDENER,
                            "The gardener did not go for him"))
                    .m_177562_(() -> {
                        a.m_146870_();
                        b.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    /**
     * Returns the mob's current activity, or null when it has no ZombieMind.
     */
    private static ZombieMind.Activity task(Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        return mind != null ? mind.task : null;
    }

    // ---- the crows guard the garden -------------------------------------------------------

    /** A player by the garden draws one sortie; a creative player robs nothing, a survival
     *  player's break is noted, and at night the crows do not guard. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_garden_guard", m_177042_ = 800)
    public static void crowsGuardTheGarden(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true);
            BlockPos mid = HarvestTestKit.mid(sky);
            HarvestTestKit.plant(h, n, mid, 0);
            // A flock of 8 crows, all expected at the roost in the first step.
            CrowTestKit.flock(n, 8);

            // A survival player stands on the plot and a creative one nearby; only the survival
            // one is expected as the sortie's target.
            ServerPlayer player = CrowTestKit.player(h, sky.stand(9.5, 3, 7.5), false);
            ServerPlayer creative = CrowTestKit.player(h, sky.stand(11.5, 3, 9.5), false);
            creative.m_143403_(GameType.CREATIVE);
            BlockPos carrot = Garden.cell(mid, 10);
            BlockPos potato = Garden.cell(mid, 9);

            // Steps: the roost shows 8, exactly one angry sortie appears with 3 crows aimed at the
            // survival player and 5 left roosting (8 - 3), no second sortie 130 ticks later, then
            // the robbery and night checks.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            CrowDirector.roosting(n).size() == 8,
                            "The roost is not shown: " + CrowDirector.roosting(n).size()))
                    .m_177552_(() -> h.m_246336_(angry(n) == 1, "No angry sortie"))
                    .m_177562_(() -> {
                        // An angry sortie is an outing with the hollow flag, the same test angry()
                        // counts.
                        CrowOuting o = n.crows.outs.stream()
                                .filter(x -> x.hollow).findFirst().orElseThrow();
                        h.m_246336_(o.size == 3 && player.m_20148_().equals(o.target)
                                        && CrowDirector.roosting(n).size() == 5,
                                "The sortie: " + o.size + " crows at " + o.target + ", roosting "
                                        + CrowDirector.roosting(n).size());
                    })
                    // no second sortie soon after
                    .m_177559_(130, () -> h.m_246336_(angry(n) <= 1,
                            "Another sortie within 600 ticks"))
                    .m_177562_(() -> {
                        // A break by the creative player robs 0 and notes no garden_robbed entry.
                        h.m_246336_(Garden.robbed(level, potato, creative) == 0
                                        && n.chronicle.today.stream()
                                                .noneMatch(e -> e.code().equals("garden_robbed")),
                                "A creative player robbed it");

                        // A Forge BreakEvent for the survival player at the carrot cell is posted
                        // on the event bus; exactly one garden_robbed entry must name that player,
                        // and no second sortie may start.
                        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
                                level, carrot, level.m_8055_(carrot), player));
                        h.m_246336_(n.chronicle.today.stream().filter(e -> e.code()
                                                .equals("garden_robbed") && e.s().equals(player.m_6302_()))
                                        .count() == 1 && angry(n) <= 1,
                                "garden_robbed not noted: " + n.chronicle.today);
                        // gleaning crows do not peck the garden
                        CrowRules.Visit visit = new CrowRules.Visit(mid.m_121878_(), mid,
                                List.of(), List.of(potato));
                        // The potato cell counts as part of the plot, and a gleaning visit that
                        // lists it may not peck it.
                        h.m_246336_(Garden.isPlot(level, potato)
                                        && !CrowRules.mayPeck(level, potato, visit, null),
                                "A gleaner may peck the garden");

                        // at night the crows do not guard it
                        n.garden.guard = -1;
                        // With guard reset to -1 and time set to 15000, two watches 40 ticks apart
                        // must leave guard at -1, and a break by the survival player robs nothing.
                        NestTestKit.time(h, 15000);
                        Garden.watch(level, n, level.m_46467_(), true);
                        Garden.watch(level, n, level.m_46467_() + 40, true);
                        h.m_246336_(n.garden.guard == -1
                                        && Garden.robbed(level, carrot, player) == 0,
                                "The crows guard it at night");
                        // Afterwards this nest's crow bodies are discarded, the crow tree is taken
                        // down and the sky platform cleared.
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, n.crows.tree.pos, n.crows.tree.turn);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    /**
     * Counts the nest's outings with the hollow flag, the angry sorties.
     */
    private static long angry(Nest n) {
        return n.crows.outs.stream().filter(o -> o.hollow).count();
    }

    /** The garden on paper: a harvest every third day, cut by what was picked live and by
     *  what was not seen, and fed to the larder and to a sleeper on a cot. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_garden_paper", m_177042_ = 100)
    public static void gardenHarvestOnPaper(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        SZConfig.testHarvestMushroom = false;
        whenLoaded(h, () -> {
            Nest n = ForgeTestKit.dataNest(9880, 3, 9_000_000L, 700L);
            // A garden on paper: a position 30 blocks east of the origin, all 17 cells placed and
            // seen, last harvest on day 700.
            n.garden.pos = n.plan.origin().m_7918_(30, 0, 0);
            n.garden.placed = (1 << 17) - 1;
            n.garden.seen = (1 << 17) - 1;
            n.garden.harvest = 700;

            // nothing before the third day
            NestBank bank = new NestBank();
            // Days 701 and 702 pay nothing and leave the harvest day at 700, since a harvest needs
            // three days.
            Garden.daily(n, bank, 701);
            Garden.daily(n, bank, 702);
            h.m_246336_(bank.larder.isEmpty() && n.garden.harvest == 700,
                    "Crops before the 3rd day: " + bank.larder.save());

            // the third day: two of each
            Garden.daily(n, bank, 703);
            // Day 703, three after 700, pays 2 of each, 4 in all, the FARM_GARDEN_CROPS default;
            // the harvest day moves to 703 and live resets to 0.
            h.m_246336_(count(bank, Items.f_42620_) == 2 && count(bank, Items.f_42619_) == 2
                            && n.garden.harvest == 703 && n.garden.live == 0,
                    "The 3rd day: " + bank.larder.save());

            // three picked live leave one for the paper harvest
            n.garden.live = 3;
            // With 3 picked live since, day 706 pays 4 - 3 = 1, and live resets again.
            NestBank second = new NestBank();
            Garden.daily(n, second, 706);
            h.m_246336_(second.larder.count() == 1 && count(second, Items.f_42620_) == 1
                            && n.garden.live == 0,
                    "With 3 live: " + second.larder.save());

            // only the crops seen are paid
            n.garden.seen = 98815;
            // seen 98815 has bits 0 to 8, 15 and 16 set; of the crop bits 9 to 16 only 15 and 16
            // are seen, so day 709 pays 2.
            NestBank few = new NestBank();
            Garden.daily(n, few, 709);
            h.m_246336_(few.larder.count() == 2, "Two crops seen: " + few.larder.save());
            n.garden.seen = (1 << 17) - 1;

            // no crops a harvest: nothing paid
            SZConfig.testGardenCrops = 0;
            // testGardenCrops 0 pays nothing on day 712; the override goes back to -1 right after.
            NestBank none = new NestBank();
            Garden.daily(n, none, 712);
            h.m_246336_(none.larder.isEmpty(), "Crops with gardenCrops 0");
            SZConfig.testGardenCrops = -1;

            // the larder's day pays the garden's harvest
            Nest fed = ForgeTestKit.dataNest(9881, 3, 9_000_000L, 700L);
            // A second paper garden last harvested on day 698; the larder's day 701, three days
            // later, must pay its harvest through NestLarder.daily.
            fed.garden.pos = fed.plan.origin().m_7918_(30, 0, 0);
            fed.garden.placed = (1 << 17) - 1;
            fed.garden.seen = (1 << 17) - 1;
            fed.garden.harvest = 698;

            NestBank day = new NestBank();
            NestLarder.daily(fed, day, 701, SimEnv.of(h.m_177100_()), LarderSettings.get());
            h.m_246336_(count(day, Items.f_42620_) == 2 && count(day, Items.f_42619_) == 2,
                    "The larder's day: " + day.larder.save());

            // with no garden the larder is the same as with the harvest off
            Object[] a = hunt(h, 9882, (byte) -1, true);
            // With no garden on either nest, harvest on and harvest off must leave equal larders
            // and meal counts.
            Object[] b = hunt(h, 9883, (byte) -1, false);
            h.m_246336_(((NestBank) a[0]).larder.save().equals(((NestBank) b[0]).larder.save())
                            && ((Nest) a[1]).larder.meals == ((Nest) b[1]).larder.meals,
                    "Not 1.8.6's larder: " + ((NestBank) a[0]).larder.save() + " vs "
                            + ((NestBank) b[0]).larder.save());

            // a carrot heals a sleeper in the infirmary
            Nest sick = ForgeTestKit.dataNest(9884, 3, 9_300_000L, 700L);
            // An infirmary record at FAR_ORIGIN offset by 632576 on x, state 2, added through
            // NestExtras.add, with a sleeper at health 4.
            Extra cots = FarmSurveyor.record("infirmary", new StudySurveyor.Candidate(
                    NestTestKit.FAR_ORIGIN.m_7918_(632576, 0, 0), Direction.SOUTH, -1));
            cots.state = 2;
            NestExtras.add(sick, cots);
            NestBank ward = new NestBank();
            NestBank.Sleeper s = FarmTestKit.sleeper(h, sick, ward, 4f, -1);
            // The larder takes the carrot stack outright, and the day's call feeds it to the
            // sleeper: health rises by infirmaryHeal, capped at max health, and the larder ends
            // empty.
            h.m_246336_(ward.larder.absorb(new ItemStack(Items.f_42619_)).m_41619_(),
                    "The larder does not take a carrot");
            NestLarder.daily(sick, ward, 701, SimEnv.of(h.m_177100_()), LarderSettings.get());
            h.m_246336_(Math.abs(SleeperGear.health(s.nbt)
                            - Math.min(SleeperGear.maxHealth(s.nbt), 4f + SZConfig.infirmaryHeal())) < 1.0e-3
                            && ward.larder.isEmpty(),
                    "The cot's carrot: health " + SleeperGear.health(s.nbt)
                            + ", left " + ward.larder.count());
            h.m_177412_();
        });
    }

    // ---- the garden switched off ----------------------------------------------------------

    /** The garden off: not surveyed, not listed, not planted, guarded, tended or paid. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_garden_off", m_177042_ = 200)
    public static void gardenOffIsOneEightSix(GameTestHelper h) {
        setup(h);
        HarvestTestKit.gardenOn();
        // the keys' defaults
        h.m_246336_(SZConfig.FARM_GARDEN.getDefault()
                        && SZConfig.FARM_GARDEN_CROPS.getDefault() == 4,
                "The keys' defaults");
        // Garden and mushroom overrides both go false before the level is ready.
        SZConfig.testHarvestGarden = false;
        SZConfig.testHarvestMushroom = false;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.gardenSky(h);
            Nest n = HarvestTestKit.gardenNest(h, sky, NestTemp.COLD, true);
            BlockPos mid = HarvestTestKit.mid(sky);
            // Off, the survey fails, the garden has no position and nothing saved, and the nest's
            // save has no Garden key at all.
            NestLayout layout = NestManager.layout(n);

            // no survey, and nothing saved
            h.m_246336_(!Garden.on() && !SZConfig.harvestFood()
                            && !Garden.survey(level, n, layout, Long.MAX_VALUE)
                            && n.garden.pos == null && !n.garden.saved()
                            && !n.save().m_128441_("Garden"),
                    "Surveyed while off");
            // nest secrets does not name the garden while it is off
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            // The command succeeds without the garden's line.
            h.m_246336_(run.result() > 0 && run.said().stream().noneMatch(s -> s.contains(
                            "zenrovel.command.secrets.garden")),
                    "nest secrets lists the garden while off: " + run.said());

            // a planted plot is neither flushed, watched nor guarded
            HarvestTestKit.plant(h, n, mid, 1536);
            // placed is cleared after planting, which leaves flush cells to set; off, it sets none
            // and placed stays 0.
            n.garden.placed = 0;
            CrowTestKit.flock(n, 8);
            ServerPlayer player = CrowTestKit.player(h, sky.stand(9.5, 3, 7.5), false);
            h.m_246336_(Garden.flush(level, n, List.of(), NestManager.phantom(level)) == 0
                            && n.garden.placed == 0,
                    "Flushed while off");
            // watch returns false, a break by the survival player robs nothing, and no chronicle
            // entry starting with garden is noted.
            h.m_246336_(!Garden.watch(level, n, level.m_46467_(), true)
                            && Garden.robbed(level, Garden.cell(mid, 9), player) == 0
                            && n.chronicle.today.stream()
                                    .noneMatch(e -> e.code().startsWith("garden")),
                    "Watched or guarded while off");
            // and not tended at night
            Zombie z = HarvestTestKit.resident(h, sky, n, 12, 8);
            // At night the resident gets no garden from tenderNest and cannot pick cell 9, and
            // both ripe cells from mask 1536 (bits 9 and 10) are still there.
            NestTestKit.time(h, 14000);
            ZombieMind mind = ZombieMind.get(z);
            h.m_246336_(mind != null && Garden.tenderNest(level, z, mind,
                            level.m_46467_()) == null
                            && !Garden.pick(level, n, Garden.cell(mid, 9), z)
                            && HarvestTestKit.ripe(h, mid) == 2,
                    "Tended while off");

            NestBank bank = new NestBank();
            // The harvest day three days back would pay on today's call with the garden on; off,
            // the larder stays empty and does not own the farm item.
            n.garden.harvest = HarvestTestKit.today(level) - 3;
            Garden.daily(n, bank, HarvestTestKit.today(level));
            h.m_246336_(bank.larder.isEmpty()
                            && !bank.larder.owns(new ItemStack(Items.f_42619_)),
                    "Paper crops while off: " + bank.larder.save());

            z.m_146870_();
            sky.clear();
            h.m_177412_();
        });
    }

    // ---- the lumber yard, dug beside the apron --------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_lumber_dig", m_177042_ = 300)
    public static void lumberYardDugBesideTheApron(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "lumber", 3);
            // Chunk count before the dig, compared once the shed stands.
            int chunks = level.m_7726_().m_8482_();

            // The chronicle switch is set before the dig so the room_lumber entry can be looked
            // for.
            SZConfig.testChronicle = true;
            Extra e = FarmTestKit.dug(h, n, "lumber");
            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("room_lumber")),
                    "The chronicle missed the lumber yard");

            // the shed's record, and every cell as recorded
            h.m_246336_(e.cells.length == 36 && e.fill.size() == 7 && e.spots.length == 1
                            && e.face == Direction.EAST,
                    "The shed's record: " + e.cells.length + " cells, " + e.fill.size()
                            + " fill, " + e.spots.length + " spots, face " + e.face);
            // The record must have 36 cells, 7 fill entries and one spot, facing east. Each cell
            // must match its fill entry, or be air without one.
            for (long cell : e.cells) {
                BlockState want = e.fillAt(cell);
                BlockState at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                        "The shed's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }

            // the woodpile's logs lie across the shed
            Direction.Axis across = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face)
                    .toWorld(Direction.EAST).m_122434_();
            // across is the world axis of the frame's local east, so the woodpile's logs must lie
            // sideways to the shed. Five log cells are checked, three at y 0 and two at y 1, all
            // at z 3.
            int logs = 0;
            for (int[] c : new int[][] { { -1, 0, 3 }, { 0, 0, 3 }, { 1, 0, 3 },
                    { -1, 1, 3 }, { 0, 1, 3 } }) {
                BlockState s = level.m_8055_(FarmTestKit.cell(e, c[0], c[1], c[2]));
                logs += s.m_60713_(Blocks.f_50000_)
                        && s.m_61143_(RotatedPillarBlock.f_55923_) == across ? 1 : 0;
            }
            // Besides the five logs, cells (1, 0, 1) and (1, 1, 3) must hold the two other fixed
            // blocks the message names.
            h.m_246336_(logs == 5
                            && level.m_8055_(FarmTestKit.cell(e, 1, 0, 1)).m_60713_(Blocks.f_50679_)
                            && level.m_8055_(FarmTestKit.cell(e, 1, 1, 3)).m_60713_(Blocks.f_50681_),
                    "The woodpile, the saw or the lantern: " + logs + " logs");

            // the mouth is open, the roof and floor are rock
            for (int x = -1; x <= 1; x++) {
                // The mouth at z -1 is open for x -1 to 1 and y 0 to 2, while for z 0 to 3 the
                // rows at y 3 and y -1 are rock.
                for (int y = 0; y <= 2; y++) {
                    h.m_246336_(level.m_8055_(FarmTestKit.cell(e, x, y, -1)).m_60795_(),
                            "The shed's mouth is not open at " + x + ", " + y);
                }
                for (int z = 0; z <= 3; z++) {
                    h.m_246336_(level.m_8055_(FarmTestKit.cell(e, x, 3, z)).m_60713_(Blocks.f_50069_)
                                    && level.m_8055_(FarmTestKit.cell(e, x, -1, z)).m_60713_(Blocks.f_50069_),
                            "The shed's roof or floor is not rock at " + x + ", " + z);
                }
            }
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The shed loaded a chunk");

            // the repair sweep leaves the mouth open
            for (int i = 0; i < 20; i++) RepairSweep.sweep(level, n);
            // Twenty sweeps must not queue the mouth's first cell for repair.
            h.m_246336_(NestExtras.owns(n, e.cells[0])
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[0])),
                    "The shed's mouth was queued to be walled up");

            // LumberYard finds this record as the nest's yard, and its home is the cell at (0, 0,
            // 1).
            h.m_246336_(LumberYard.room(n) == e
                            && LumberYard.home(e).equals(FarmTestKit.cell(e, 0, 0, 1)),
                    "The yard does not work");

            // nest secrets tells of the woodpile
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(s -> s.contains(
                            "zenrovel.command.secrets.lumber")),
                    "nest secrets does not tell the woodpile: " + run.said());

            // on the synthetic hill: four candidates, side A at z -3 first, and it fits
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN,
                    Direction.NORTH));
            // Fits are judged on the full layout with rock from rockReader; each candidate's
            // reason goes into why for the messages.
            StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
            StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains,
                    u -> true, full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
            List<StudySurveyor.Candidate> list = FarmSurveyor.lumber(full);
            List<StudySurveyor.Candidate> stalls = FarmSurveyor.stable(full);
            StringBuilder why = new StringBuilder();
            for (StudySurveyor.Candidate c : list) {
                why.append(' ').append(full.frame.toLocal(c.doorway()).m_123344_())
                        .append('=').append(RoomFit.check(c, ctx, FarmSurveyor.LUMBER,
                                LongSets.EMPTY_SET));
            }
            // Four candidates: side A at local (-8, 0, -3) facing west first, then (-8, 0, -4),
            // then side B at (8, 0, -3).
            h.m_246336_(list.size() == 4
                            && list.get(0).doorway().equals(full.frame.toWorld(-8, 0, -3))
                            && list.get(0).out() == full.frame.toWorld(Direction.WEST)
                            && list.get(1).doorway().equals(full.frame.toWorld(-8, 0, -4))
                            && list.get(2).doorway().equals(full.frame.toWorld(8, 0, -3)),
                    "The shed's candidates:" + why);
            h.m_246336_(RoomFit.check(list.get(0), ctx, FarmSurveyor.LUMBER, LongSets.EMPTY_SET)
                            == StudySurveyor.Why.OK,
                    "Not side A at z -3 first:" + why);

            // with a stall on side A the yard takes side B
            LongOpenHashSet taken = new LongOpenHashSet(full.carveCells());
            // taken adds to the carve the cells of the third stable candidate, which shares side
            // A's first doorway, as if a stall stood there; both side A candidates then fail and
            // side B's first fits.
            RoomFit.cells(stalls.get(2), FarmSurveyor.STABLE).forEach(p -> taken.add(p.m_121878_()));
            StudySurveyor.Context withStall = new StudySurveyor.Context(full, taken::contains,
                    u -> true, full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
            StringBuilder why2 = new StringBuilder();
            for (StudySurveyor.Candidate c : list) {
                why2.append(' ').append(full.frame.toLocal(c.doorway()).m_123344_())
                        .append('=').append(RoomFit.check(c, withStall, FarmSurveyor.LUMBER,
                                LongSets.EMPTY_SET));
            }
            h.m_246336_(stalls.get(2).doorway().equals(list.get(0).doorway())
                            && RoomFit.check(list.get(0), withStall, FarmSurveyor.LUMBER,
                                    LongSets.EMPTY_SET) != StudySurveyor.Why.OK
                            && RoomFit.check(list.get(1), withStall, FarmSurveyor.LUMBER,
                                    LongSets.EMPTY_SET) != StudySurveyor.Why.OK
                            && RoomFit.check(list.get(2), withStall, FarmSurveyor.LUMBER,
                                    LongSets.EMPTY_SET) == StudySurveyor.Why.OK,
                    "With the stall on side A the yard does not take side B:" + why2);

            // the shed keeps the stable's keep-out distance
            List<BlockPos> cells = RoomFit.cells(list.get(0), FarmSurveyor.LUMBER);
            // The bounding box of the shed's cells. stableClear passes with no stable box, refuses
            // a two-wide box starting 2 past the shed's edge on that axis, and accepts the same
            // box moved one block further out.
            BoundingBox shed = BoundingBox.m_162378_(cells).orElseThrow();
            h.m_246336_(FarmSurveyor.stableClear(null, full, cells)
                            && !FarmSurveyor.stableClear(new BoundingBox(
                                    shed.m_162399_() + 2, shed.m_162396_(), shed.m_162398_(),
                                    shed.m_162399_() + 3, shed.m_162396_() + 6, shed.m_162398_() + 1),
                                    full, cells)
                            && FarmSurveyor.stableClear(new BoundingBox(
                                    shed.m_162399_() + 3, shed.m_162396_(), shed.m_162398_(),
                                    shed.m_162399_() + 4, shed.m_162396_() + 6, shed.m_162398_() + 1),
                                    full, cells),
                    "The shed's keep-outs are not the stable's");
            h.m_177412_();
        });
    }

    // ---- which wild trees may be felled ---------------------------------------------------

    /** A natural tree passes; it is refused for each reason in turn, and the scan finds it
     *  without touching it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_wild_tree", m_177042_ = 200)
    public static void wildTreesOnlyOnNoMansLand(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.lumberSky(h);
            Nest n = HarvestTestKit.lumberNest(h, sky, NestTemp.COLD);
            BlockPos mouth = LumberYard.mouth(HarvestTestKit.yard(n));

            // An oak at sky x 3, z 9, made with the last flag false; check must accept it as thin,
            // with five logs, the oak wood and this base.
            BlockPos base = HarvestTestKit.tree(sky, 3, 9, 5, Blocks.f_49999_, Blocks.f_50050_, false);
            Mob phantom = NestManager.phantom(level);
            WildTrees.Tree tree = WildTrees.check(level, n, mouth, base, phantom);
            h.m_246336_(tree != null && tree.logs().size() == 5 && tree.thin()
                            && tree.wood() == Blocks.f_49999_ && tree.base().equals(base),
                    "The natural oak was refused: " + WildTrees.lastMisfit);

            // persistent leaves are a player's
            BlockPos leaf = base.m_7918_(1, 3, 0);
            // One leaf set persistent refuses the tree as persistent; the old state goes back
            // right after.
            BlockState was = level.m_8055_(leaf);
            level.m_7731_(leaf, was.m_61124_(LeavesBlock.f_54419_, true), 2);
            refusedTree(h, n, mouth, base, "persistent");
            level.m_7731_(leaf, was, 2);

            // a player's block next to the tree
            for (BlockState s : List.of(Blocks.f_50081_.m_49966_(),
                    Blocks.f_50705_.m_49966_(), Blocks.f_50010_.m_49966_())) {
                // Each of the three blocks at (5, 3, 9), beside the trunk, refuses it as player
                // block.
                sky.set(5, 3, 9, s);
                refusedTree(h, n, mouth, base, "player block");
                sky.set(5, 3, 9, Blocks.f_50016_.m_49966_());
            }

            // a trunk too tall
            BlockState top = level.m_8055_(base.m_6630_(5));
            // The block above the trunk is saved, logs fill y 8 to 32 (25 cells) on the trunk's
            // column so it counts as big, then y 9 to 32 are cleared and y 8 gets its saved block
            // back.
            for (int y = 8; y < 33; y++) sky.set(3, y, 9, Blocks.f_49999_.m_49966_());
            refusedTree(h, n, mouth, base, "big");
            for (int y = 9; y < 33; y++) sky.set(3, y, 9, Blocks.f_50016_.m_49966_());
            sky.set(3, 8, 9, top);

            // a house, a lived-in spot, a village, another nest
            CrowTestKit.lives(h, UUID.randomUUID(), sky.at(3, 3, 16));
            // A home registered at sky (3, 3, 16) refuses the tree as house; homes are cleared
            // after.
            refusedTree(h, n, mouth, base, "house");
            NestManager.data(level).homes.clear();

            SZConfig.testLivedIn = true;
            refusedTree(h, n, mouth, base, "lived");
            SZConfig.testLivedIn = false;

            // The village chunk here is the base's own chunk, x >> 4 and z >> 4.
            SZConfig.testCrowVillageChunks.add(ChunkPos.m_45589_(
                    base.m_123341_() >> 4, base.m_123343_() >> 4));
            refusedTree(h, n, mouth, base, "village");
            SZConfig.testCrowVillageChunks.clear();

            Nest other = NestManager.found(level, NestTestKit.dataPlan(
                    sky.at(40, 3, 9), Direction.EAST, 40), FoundReason.TEST);
            NestTestKit.forceTemp(other, NestTemp.COLD);
            refusedTree(h, n, mouth, base, "other nest");
            other.dissolved = true;

            // the crows' own tree, and a claimed cell
            SZConfig.testCrows = true;
            // With crows on, the base as the crows' tree position with placed 1 refuses the tree
            // as crow tree; the fields are cleared and the crows switched off afterwards.
            n.crows.tree.pos = base;
            n.crows.tree.turn = 0;
            n.crows.tree.placed = 1;
            refusedTree(h, n, mouth, base, "crow tree");
            n.crows.tree.placed = 0;
            n.crows.tree.pos = null;
            SZConfig.testCrows = false;
            // The base's packed position as a claimed cell refuses it as claimed.
            SZConfig.testClaimedCells.add(base.m_121878_());
            refusedTree(h, n, mouth, base, "claimed");
            SZConfig.testClaimedCells.clear();

            // out of the yard's radius
            SZConfig.testLumberRadius = 4;
            // A radius of 4 puts the tree out of reach as far; 14 is set back for the scan below.
            refusedTree(h, n, mouth, base, "far");
            SZConfig.testLumberRadius = 14;

            // With every cause undone the oak passes again.
            h.m_246336_(WildTrees.check(level, n, mouth, base, phantom) != null,
                    "The oak is refused again: " + WildTrees.lastMisfit);

            // the scan finds the tree, loads no chunk and leaves the trunk standing
            int chunks = level.m_7726_().m_8482_();
            // One scan round must find the oak as the only tree and end, load no chunk, and leave
            // all five logs standing.
            HarvestTestKit.scanRound(h, n);
            long[] trees = LumberYard.trees(HarvestTestKit.yard(n));
            h.m_246336_(trees.length == 1 && trees[0] == base.m_121878_()
                            && !WildTrees.scanning(n),
                    "The scan's trees: " + Arrays.toString(trees));
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The scan loaded a chunk");
            h.m_246336_(HarvestTestKit.trunk(h, base, 5) == 5, "The check touched the tree");
            sky.clear();
            h.m_177412_();
        });
    }

    /**
     * Like refused, for trees: check must return null, with lastMisfit starting with why.
     */
    private static void refusedTree(GameTestHelper h, Nest n, BlockPos mouth, BlockPos base,
                                     String why) {
        WildTrees.Tree t = WildTrees.check(h.m_177100_(), n, mouth, base, NestManager.phantom(h.m_177100_()));
        h.m_246336_(t == null && WildTrees.lastMisfit.startsWith(why),
                "Not refused for " + why + ": " + (t == null ? WildTrees.lastMisfit : "it passes"));
    }

    // ---- a resident fells a wild tree at night --------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_fell", m_177042_ = 2400)
    public static void zombieFellsAWildTree(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.lumberSky(h);
            Nest n = HarvestTestKit.lumberNest(h, sky, NestTemp.WARM);
            Extra e = HarvestTestKit.yard(n);

            // Oak and birch are made with the last flag false, built with it true; the scan must
            // list oak then birch and leave built out.
            BlockPos oak = HarvestTestKit.tree(sky, 3, 9, 5, Blocks.f_49999_, Blocks.f_50050_, false);
            BlockPos birch = HarvestTestKit.tree(sky, 11, 15, 5, Blocks.f_50001_, Blocks.f_50052_, false);
            BlockPos built = HarvestTestKit.tree(sky, 14, 3, 5, Blocks.f_49999_, Blocks.f_50050_, true);

            HarvestTestKit.scanRound(h, n);
            long[] trees = LumberYard.trees(e);
            h.m_246336_(trees.length == 2 && trees[0] == oak.m_121878_()
                            && trees[1] == birch.m_121878_(),
                    "The scan's trees: " + Arrays.toString(
                            Arrays.stream(trees).mapToObj(BlockPos::m_122022_).toArray())
                            + ", oak " + oak + ", birch " + birch);
            SZConfig.testChronicle = true;

            ServerPlayer far = CrowTestKit.player(h, sky.stand(20.5, 3, 20.5), false);
            far.m_143403_(GameType.CREATIVE);
            // Two residents; whichever takes the FELLER task is the one the player is later placed
            // beside.
            Zombie a = HarvestTestKit.resident(h, sky, n, -2, 10);
            Zombie b = HarvestTestKit.resident(h, sky, n, -2, 14);

            NestTestKit.time(h, 14000);
            ServerPlayer[] close = new ServerPlayer[1];

            // Steps: chopping starts on the oak, a player two blocks from the feller stops it, the
            // tree is checked untouched, the player turns spectator, and the whole trunk must then
            // come down in one go.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(oak.equals(LumberYard.chopping(n)),
                            "Nobody chops: " + task(a) + " at " + a.m_20183_() + " / " + task(b)
                                    + " at " + b.m_20183_() + ", feller "
                                    + LumberYard.feller(n, level.m_46467_())))
                    .m_177562_(() -> {
                        Zombie f = task(a) == ZombieMind.Activity.FELLER ? a : b;
                        close[0] = CrowTestKit.player(h, f.m_20182_().m_82520_(2, 0, 0), false);
                    })
                    // a player close by: the feller stops chopping
                    .m_177552_(() -> h.m_246336_(LumberYard.chopping(n) == null
                                    && task(a) != ZombieMind.Activity.FELLER
                                    && task(b) != ZombieMind.Activity.FELLER,
                            "The feller went on chopping"))
                    .m_177562_(() -> {
                        // With the player by, the trunk still has 5 logs, the pile has none, and
                        // felled is still Long.MIN_VALUE.
                        h.m_246336_(HarvestTestKit.trunk(h, oak, 5) == 5
                                        && LumberYard.logs(e) == 0
                                        && LumberYard.felled(e) == Long.MIN_VALUE,
                                "Part of the tree came down with a player by");
                        // Once the player is a spectator, the next step expects the trunk to
                        // shrink.
                        close[0].m_143403_(GameType.SPECTATOR);
                    })
                    .m_177552_(() -> h.m_246336_(HarvestTestKit.trunk(h, oak, 5) < 5,
                            "The oak still stands: chopping " + LumberYard.chopping(n)
                                    + ", tasks " + task(a) + " / " + task(b)
                                    + ", targets " + a.m_5448_() + " / " + b.m_5448_()))
                    .m_177562_(() -> {
                        // Once any log is gone the trunk must be at 0: all five go to the pile
                        // (Logs 5, Live 5, felled today), a sapling stands at the base, and
                        // tree_felled notes 5.
                        long today = HarvestTestKit.today(level);
                        // the whole trunk comes down at once
                        h.m_246336_(HarvestTestKit.trunk(h, oak, 5) == 0,
                                "Not every log came down at once: " + HarvestTestKit.trunk(h, oak, 5));
                        h.m_246336_(LumberYard.logs(e) == 5
                                        && LumberYard.wood(e) == Blocks.f_49999_
                                        && LumberYard.live(e) == 5 && LumberYard.felled(e) == today,
                                "The pile: " + e.room);
                        // a sapling is left at the base
                        h.m_246336_(level.m_8055_(oak).m_60713_(Blocks.f_50746_),
                                "No sapling at the base: " + level.m_8055_(oak));
                        h.m_246336_(n.chronicle.today.stream().anyMatch(
                                        x -> x.code().equals("tree_felled") && x.a() == 5),
                                "The chronicle missed the tree");
                        // No item entity tagged as a log may lie within 8 blocks of the base, so
                        // the logs went to the pile and not to the ground.
                        List<ItemEntity> items = level.m_6443_(ItemEntity.class,
                                new AABB(oak).m_82400_(8), i -> i.m_32055_().m_204117_(
                                        ItemTags.f_13182_));
                        h.m_246336_(items.isEmpty(), "Logs dropped: " + items);
                        // the built tree and the birch are untouched
                        h.m_246336_(HarvestTestKit.trunk(h, built, 5) == 5
                                        && HarvestTestKit.trunk(h, birch, 5) == 5,
                                "Another tree was touched");
                        // Only the birch is left in the yard's tree list.
                        h.m_246336_(LumberYard.trees(e).length == 1
                                        && LumberYard.trees(e)[0] == birch.m_121878_(),
                                "The oak is still known");
                    })
                    // one tree a night
                    .m_177559_(200, () -> h.m_246336_(
                            HarvestTestKit.trunk(h, birch, 5) == 5 && LumberYard.wanted(level, n) == null
                                    && LumberYard.chopping(n) == null, "A second tree the same night"))
                    .m_177562_(() -> {
                        a.m_146870_();
                        b.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- the lumber yard on paper ---------------------------------------------------------

    /** Logs a paper day, the cap, live felling, none a day, no tree or no shed, and a
     *  paper night, all without touching the world. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_lumber_paper", m_177042_ = 100)
    public static void lumberOnPaper(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            SimEnv env = SimEnv.of(level);
            // A real log at relative (2, 2, 2), whose packed position is the yard's one known
            // tree; the last check shows the paper days left it in place.
            BlockPos log = h.m_177449_(new BlockPos(2, 2, 2));
            level.m_7731_(log, Blocks.f_49999_.m_49966_(), 2);
            Nest n = ForgeTestKit.dataNest(9880, 3, 9_000_000L, 700L);
            // A paper yard at state 2 with 0 logs and that log as its tree.
            Extra e = HarvestTestKit.paperYard(n, (byte) 2, 0, log.m_121878_());

            // three paper days, three logs each
            for (int d = 1; d <= 3; d++) LumberYard.daily(n, 700 + d, env);
            // Three days at the default 3 logs a day give 9.
            h.m_246336_(LumberYard.logs(e) == 9, "Three paper days: " + LumberYard.logs(e));

            // a full shed stops at the cap
            e.room.m_128405_("Logs", 62);
            // From 62, one day's 3 would give 65; the pile stops at the cap of 64. Logs is then
            // set to 10 for the live cases.
            LumberYard.daily(n, 704, env);
            h.m_246336_(LumberYard.logs(e) == 64, "Over the cap: " + LumberYard.logs(e));
            e.room.m_128405_("Logs", 10);

            // logs felled live come off the paper day
            e.room.m_128405_("Live", 2);
            // Live 2 takes 2 off the day's 3: 10 + 1 = 11, and Live resets to 0.
            LumberYard.daily(n, 705, env);
            h.m_246336_(LumberYard.logs(e) == 11 && LumberYard.live(e) == 0,
                    "Live 2: " + e.room);
            e.room.m_128405_("Live", 5);
            // Live 5 is more than the day's 3, so nothing is paid and the count stays at 11 rather
            // than dropping.
            LumberYard.daily(n, 706, env);
            h.m_246336_(LumberYard.logs(e) == 11 && LumberYard.live(e) == 0,
                    "Live 5: " + e.room);

            // none a day: nothing paid
            SZConfig.testLumberLogsPerDay = 0;
            // 0 logs a day leaves 11; the override goes back to -1 straight after.
            LumberYard.daily(n, 707, env);
            SZConfig.testLumberLogsPerDay = -1;
            h.m_246336_(LumberYard.logs(e) == 11, "Logs with none a day");

            // no known tree, or a shed still being dug
            Nest bare = ForgeTestKit.dataNest(9881, 3, 9_000_000L, 700L);
            Extra none = HarvestTestKit.paperYard(bare, (byte) 2, 0);
            Nest digging = ForgeTestKit.dataNest(9882, 3, 9_000_000L, 700L);
            Extra dug = HarvestTestKit.paperYard(digging, (byte) 1, 0, log.m_121878_());
            // A yard with no known tree and one at state 1, still being dug, are both paid
            // nothing.
            LumberYard.daily(bare, 701, env);
            LumberYard.daily(digging, 701, env);
            h.m_246336_(LumberYard.logs(none) == 0 && LumberYard.logs(dug) == 0,
                    "Logs with no tree or no shed");

            // a paper night pays the shed one day's logs
            Nest night = ForgeTestKit.dataNest(9883, 3, 9_000_000L, 700L);
            Extra yard = HarvestTestKit.paperYard(night, (byte) 2, 0, log.m_121878_());
            // A paper night through ForgeTestKit.night pays one day's 3 logs.
            ForgeTestKit.night(night, ForgeTestKit.quiet(h, new NestBank()), 9_000_000L, 700, 1);
            h.m_246336_(LumberYard.logs(yard) == 3, "The night's paper gave " + LumberYard.logs(yard));
            h.m_246336_(level.m_8055_(log).m_60713_(Blocks.f_49999_),
                    "The paper touched the world");
            h.m_177412_();
        });
    }

    // ---- the timber frames along the mines ------------------------------------------------

    /** Frames are set along the mines only when the shed can pay and nobody is in sight,
     *  never over ore, and a zombie can still walk the whole mine. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_props", m_177042_ = 900)
    public static void timberPropsAlongTheMines(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            HarvestTestKit.PropsMine m = HarvestTestKit.propsMine(h);
            Extra e = m.yard();
            int chunks = level.m_7726_().m_8482_();

            // ore in a frame cell stays ore
            BlockPos ore = TimberProps.frame(m.a(), 5).get(0);
            // The first cell of row 5's frame on segment a becomes ore; the frame work must leave
            // it in place.
            level.m_7731_(ore, Blocks.f_49996_.m_49966_(), 2);

            // seven logs are not enough for a frame
            e.room.m_128405_("Logs", 7);
            // With 7 logs, three steps set nothing: the cursor stays at segment 0, row 1, and the
            // 7 logs are kept; 40 logs are set afterwards.
            HarvestTestKit.propSteps(h, m, 3);
            h.m_246336_(TimberProps.segment(e) == 0 && TimberProps.row(e) == 1
                            && LumberYard.logs(e) == 7 && !HarvestTestKit.framed(h, m.a(), 1),
                    "A frame with 7 logs: " + e.room);
            e.room.m_128405_("Logs", 40);

            // no frame in sight of a player
            ServerPlayer near = CrowTestKit.player(h, Vec3.m_82539_(TimberProps.tunnel(m.a(), 1).get(0)),
                    false);
            // A player standing in row 1's tunnel cell holds off framing: three steps leave the
            // cursor and the logs as they were.
            HarvestTestKit.propSteps(h, m, 3);
            h.m_246336_(TimberProps.segment(e) == 0 && TimberProps.row(e) == 1
                            && LumberYard.logs(e) == 40 && !HarvestTestKit.framed(h, m.a(), 1),
                    "A frame in sight: " + e.room);
            // As a spectator the player no longer holds off framing.
            near.m_143403_(GameType.SPECTATOR);

            // Twelve steps must frame rows a1, b1 and b5.
            HarvestTestKit.propSteps(h, m, 12);
            h.m_246336_(HarvestTestKit.framed(h, m.a(), 1) && HarvestTestKit.framed(h, m.b(), 1)
                            && HarvestTestKit.framed(h, m.b(), 5),
                    "The frames: a1 " + HarvestTestKit.framed(h, m.a(), 1) + ", b1 "
                            + HarvestTestKit.framed(h, m.b(), 1) + ", b5 "
                            + HarvestTestKit.framed(h, m.b(), 5) + ", " + e.room);

            // no logs in rows 5 and 9 of the first segment
            for (int row : new int[] { 5, 9 }) {
                // Rows 5 and 9 of segment a get no log in any frame cell.
                for (BlockPos c : TimberProps.frame(m.a(), row)) {
                    h.m_246336_(!level.m_8055_(c).m_204336_(ModTags.WILD_LOGS),
                            "A log in row " + row + " of a at " + c);
                }
            }
            h.m_246336_(level.m_8055_(ore).m_60713_(Blocks.f_49996_),
                    "The ore was replaced");

            // Three frames took 40 - 16 = 24 logs, 8 each, which is why 7 logs could not pay for
            // one; the cursor is now on segment 2.
            h.m_246336_(LumberYard.props(e) == 3 && LumberYard.logs(e) == 16
                            && TimberProps.segment(e) == 2,
                    "Three frames, 24 logs: " + e.room);

            // the tunnel's own cells hold only air and wall torches
            for (MineSegment s : List.of(m.a(), m.b())) {
                // The tunnel's own cells hold only air or wall torches, so the frames stay out of
                // the walking space.
                for (BlockPos c : MineKit.cells(s)) {
                    BlockState st = level.m_8055_(c);
                    h.m_246336_(st.m_60795_() || st.m_60734_() instanceof WallTorchBlock,
                            "The tunnel's cell " + c + " holds " + st);
                }
            }

            // the mine survey fits beside the props, but not beside a stripped log, nor with
            // the props off
            LongPredicate taken = NestMaterializer.nestCarves(m.n(), m.layout());
            LongOpenHashSet from = new LongOpenHashSet();
            MineKit.cells(m.b()).forEach(p -> from.add(p.m_121878_()));
            // MineSurveyor.fit of the next segment from b's cells fits with the props in place,
            // but not with one beam turned to the other log block, and not with the props off; the
            // beam is restored between runs.
            int fit = MineSurveyor.fit(level, m.n(), m.layout(), m.next(), from, taken,
                    m.n().claim());
            BlockPos beam = TimberProps.frame(m.b(), 5).get(6);
            BlockState prop = level.m_8055_(beam);
            level.m_7731_(beam, Blocks.f_50010_.m_49966_(), 2);
            int stripped = MineSurveyor.fit(level, m.n(), m.layout(), m.next(), from, taken,
                    m.n().claim());
            level.m_7731_(beam, prop, 2);
            SZConfig.testTimberProps = false;
            int off = MineSurveyor.fit(level, m.n(), m.layout(), m.next(), from, taken,
                    m.n().claim());
            SZConfig.testTimberProps = null;
            h.m_246336_(fit >= 0 && stripped < 0 && off < 0,
                    "The survey beside the props: " + fit + ", a stripped log " + stripped
                            + ", props off " + off);

            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The props loaded a chunk");

            // a zombie without goals walks from the mine's start to its end
            Zombie z = EntityType.f_20501_.m_20615_(level);
            // A zombie with every goal and target goal removed, placed at row 0 of segment a and
            // sent to row 5 of segment b.
            BlockPos start = TimberProps.tunnel(m.a(), 0).get(0);
            BlockPos end = TimberProps.tunnel(m.b(), 5).get(0);
            z.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0, 0);
            z.m_21530_();
            level.m_7967_(z);
            z.f_21345_.m_262460_(g -> true);
            z.f_21346_.m_262460_(g -> true);

            h.m_177425_()
                    .m_177552_(() -> {
                        // The path is given again every 20 ticks of game time; the check passes
                        // once the zombie is within 1.5 blocks of the end, a squared distance
                        // below 2.25.
                        if (level.m_46467_() % 20 == 0) {
                            z.m_21573_().m_26519_(end.m_123341_() + 0.5, end.m_123342_(),
                                    end.m_123343_() + 0.5, 1.0);
                        }
                        h.m_246336_(z.m_20182_().m_82557_(Vec3.m_82539_(end)) < 2.25,
                                "The zombie is at " + z.m_20183_() + ", the mine's end " + end);
                    })
                    .m_177562_(z::m_146870_)
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_props_gone", m_177042_ = 300)
    public static void brokenPropStaysBroken(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            HarvestTestKit.PropsMine m = HarvestTestKit.propsMine(h);
            Extra e = m.yard();
            // A full 64 logs, so two steps are enough to frame row 1.
            e.room.m_128405_("Logs", 64);

            HarvestTestKit.propSteps(h, m, 2);
            h.m_246336_(HarvestTestKit.framed(h, m.a(), 1), "No frame at row 1: " + e.room);
            List<BlockPos> frame = TimberProps.frame(m.a(), 1);
            // The second cell of row 1's frame is the post under test.
            BlockPos post = frame.get(1);
            BlockState prop = level.m_8055_(post);
            Zombie z = EntityType.f_20501_.m_20615_(level);
            BlockPos in = TimberProps.tunnel(m.a(), 1).get(0);
            z.m_7678_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5, 0, 0);
            z.m_21530_();
            level.m_7967_(z);
            // Linking the zombie to the nest as a FORAGER makes it a resident for the break rules
            // below.
            NestPopulation.link(level, m.n(), z, Job.FORAGER, true);
            // a log off the frame's line is not a prop
            BlockPos away = MineKit.frame(m.a()).toWorld(-3, MineKit.floor(1, m.a().len(), m.a().dy()), 1);
            // A log outside the frame's line, three blocks to the side at row 1's floor height,
            // which must not count as a prop.
            level.m_7731_(away, Blocks.f_49999_.m_49966_(), 2);

            // a resident may not break a prop
            h.m_246336_(TimberProps.isProp(level, post, prop)
                            && !BlockBreaker.canBreakQuick(z, level, post, prop)
                            && !ForgeEventFactory.onEntityDestroyBlock(z, post, prop),
                    "A resident may break a prop");
            // The post is a prop, so BlockBreaker refuses the resident a quick break and Forge's
            // entity-destroy hook returns false; the log away from the frame is not a prop, and
            // the hook allows it.
            h.m_246336_(!TimberProps.isProp(level, away, level.m_8055_(away))
                            && ForgeEventFactory.onEntityDestroyBlock(z, away, level.m_8055_(away)),
                    "A log off the tunnel is a prop");
            // The cursor is still in segment a, on a row short of its length, so the cursor's own
            // row is a frame row not yet set.
            int next = TimberProps.row(e);
            h.m_246336_(TimberProps.segment(e) == 0 && next < m.a().len(),
                    "The props' cursor left the first segment: " + e.room);

            // logs placed in the tunnel, in an unset frame row or ahead of the cursor are
            // not props
            BlockPos plug = TimberProps.tunnel(m.a(), 2).get(1);
            // Logs placed in row 2's tunnel, in row 3's frame and in the cursor's row are player
            // logs: none counts as a prop and each may be broken; every cell gets its old block
            // back afterwards.
            BlockPos wall = TimberProps.frame(m.a(), 3).get(1);
            BlockPos ahead = TimberProps.frame(m.a(), next).get(1);
            BlockState wallWas = level.m_8055_(wall);
            BlockState aheadWas = level.m_8055_(ahead);
            BlockState log = Blocks.f_49999_.m_49966_();
            for (BlockPos p : List.of(plug, wall, ahead)) {
                level.m_7731_(p, log, 2);
                h.m_246336_(!TimberProps.isProp(level, p, log)
                                && ForgeEventFactory.onEntityDestroyBlock(z, p, log),
                        "A player's log is a prop: " + p);
            }
            level.m_7731_(plug, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(wall, wallWas, 2);
            level.m_7731_(ahead, aheadWas, 2);

            // with the props off a prop is a plain log
            SZConfig.testTimberProps = false;
            // With the props off the post is a plain log the resident may break.
            h.m_246336_(!TimberProps.isProp(level, post, prop)
                            && ForgeEventFactory.onEntityDestroyBlock(z, post, prop),
                    "A prop with mines.timberProps off");
            SZConfig.testTimberProps = null;

            // the repair sweep queues no prop
            for (int i = 0; i < 64; i++) RepairSweep.sweep(level, m.n());
            // 64 sweeps queue no frame cell for repair.
            for (BlockPos c : frame) {
                h.m_246336_(!NestConstruction.repairQueuedAt(m.n(), c), "A prop was queued: " + c);
            }

            // a player may break a post, and it drops its log
            ServerPlayer player = CrowTestKit.player(h, Vec3.m_82539_(in), false);
            // The player breaks the post with drops on; an item of the post's block must appear
            // within 2 blocks.
            level.m_46953_(post, true, player);
            List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(post).m_82400_(2),
                    i -> i.m_32055_().m_150930_(prop.m_60734_().m_5456_()));
            h.m_246336_(level.m_8055_(post).m_60795_() && !drops.isEmpty(),
                    "The post did not drop its log: " + level.m_8055_(post));

            // and the broken post is neither set again nor queued for repair
            player.m_143403_(GameType.SPECTATOR);
            // After 20 prop steps and 64 sweeps the broken post is still air and not queued, so a
            // removed prop is neither set again nor repaired.
            HarvestTestKit.propSteps(h, m, 20);
            for (int i = 0; i < 64; i++) RepairSweep.sweep(level, m.n());
            h.m_246336_(level.m_8055_(post).m_60795_() && !NestConstruction.repairQueuedAt(m.n(), post),
                    "The post came back, or was queued: " + level.m_8055_(post));
            z.m_146870_();
            NestTestKit.clearItems(h);
            h.m_177412_();
        });
    }

    // ---- the lumber yard switched off -----------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s187_lumber_off", m_177042_ = 300)
    public static void lumberOffIsOneEightSix(GameTestHelper h) {
        setup(h);
        HarvestTestKit.lumberOn();
        // The keys' defaults: yard and props on, radius 24, 3 logs a day.
        h.m_246336_(SZConfig.FARM_LUMBER.getDefault()
                        && SZConfig.MINES_TIMBER_PROPS.getDefault()
                        && SZConfig.FARM_LUMBER_RADIUS.getDefault() == 24
                        && SZConfig.FARM_LUMBER_LOGS.getDefault() == 3,
                "The keys' defaults");
        // The lumber override goes false before the level is ready.
        SZConfig.testHarvestLumber = false;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "lumber", 3);
            NestLayout layout = NestManager.layout(n);
            int k = Farmstead.index("lumber");

            // Off, the survey records no yard, sets no retry day and gives no reason.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "lumber") == null && n.secrets.farmAt[k] == 0
                            && n.secrets.farmWhy[k] == null && !Farmstead.on("lumber"),
                    "The lumber yard was surveyed while off");
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            // The command must name neither the lumber secret nor the secrets lumber line.
            h.m_246336_(run.result() > 0 && run.said().stream().noneMatch(
                            s -> s.contains("zenrovel.secret.lumber")
                                    || s.contains("secrets.lumber")),
                    "nest secrets lists the lumber yard while off: " + run.said());

            // a yard on paper with a mine segment for the props
            Nest data = ForgeTestKit.dataNest(9884, 3, 9_000_000L, 700L);
            // A paper yard at state 2 with 20 logs and a tree, plus a mine segment 10 below the
            // origin for the props; PropRow 99 shows whether any props step moved the cursor.
            Extra e = HarvestTestKit.paperYard(data, (byte) 2, 20, 1);
            data.mines.add(new MineSegment(data.plan.origin().m_7918_(0, -10, 0),
                    Direction.EAST, 6, 0));
            e.room.m_128405_("PropRow", 99);
            NestLayout dl = NestLayout.generate(data.plan);
            SimEnv env = SimEnv.of(level);

            // the tree scan falls on exactly one farm step a period
            long scanAt = -1;
            int due = 0;
            // For id 9884, floorMod(t + 9884, 100) == 50 holds when t ends in 66: t = 66, 166, up
            // to 1166, twelve farm steps in 1200 ticks, and scanDue must be true on exactly one of
            // them, kept as scanAt.
            for (long t = 0; t < 1200; t++) {
                if (Math.floorMod(t + data.id, 100) == 50 && LumberYard.scanDue(data, t)) {
                    scanAt = t;
                    due++;
                }
            }
            h.m_246336_(due == 1, "The scan falls on " + due + " farm steps a period");

            // the yard off: no logs, no props, no scan
            LumberYard.daily(data, 701, env);
            // Off, a daily call, a props tick and a yard tick at scanAt change nothing: 20 logs,
            // row 99, no scan, no yard found and no tree wanted.
            TimberProps.tick(level, data, dl, scanAt);
            LumberYard.tick(level, data, dl, scanAt);
            h.m_246336_(LumberYard.logs(e) == 20 && TimberProps.row(e) == 99
                            && !WildTrees.scanning(data) && LumberYard.room(data) == null
                            && LumberYard.wanted(level, data) == null,
                    "The yard worked while off: " + e.room);

            // the props off: logs are paid, no frame is set
            SZConfig.testHarvestLumber = null;
            SZConfig.testTimberProps = false;
            // Yard on and props off: the day pays 3 logs (23) while the row stays at 99.
            LumberYard.daily(data, 702, env);
            TimberProps.tick(level, data, dl, scanAt);
            h.m_246336_(LumberYard.logs(e) == 23 && TimberProps.row(e) == 99,
                    "The props off: " + e.room);

            // the yard off with the props on: neither logs nor frames
            SZConfig.testHarvestLumber = false;
            SZConfig.testTimberProps = true;
            // Yard off and props on: neither logs nor a frame.
            LumberYard.daily(data, 703, env);
            TimberProps.tick(level, data, dl, scanAt);
            h.m_246336_(LumberYard.logs(e) == 23 && TimberProps.row(e) == 99,
                    "The yard off: " + e.room);
            SZConfig.testHarvestLumber = null;
            SZConfig.testTimberProps = null;

            // both on: the props move and the scan starts
            TimberProps.tick(level, data, dl, scanAt);
            // Both on: the props cursor moves from row 99 to segment 1, row 1, and the scan starts
            // at scanAt.
            LumberYard.tick(level, data, dl, scanAt);
            h.m_246336_(TimberProps.segment(e) == 1 && TimberProps.row(e) == 1 && WildTrees.scanning(data),
                    "The control: " + e.room + ", scanning " + WildTrees.scanning(data));
            h.m_177412_();
        });
    }
}
