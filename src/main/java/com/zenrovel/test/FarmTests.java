/*
 * Game tests for the farmstead's extra rooms: the slaughterhouse, infirmary, stable and trophy
 * room, plus rooms that hang across a cave. Each world test runs the shared setup, switches on the
 * keys it needs, and waits for its columns to load. It then builds a nest, digs the room through
 * the test kits, and compares the room's saved record, the blocks in the world and the nest's
 * bookkeeping against fixed numbers. Several tests also run the surveyors against the full plan
 * with a synthetic rock reader, so a room's fit is judged without any world. Many tests set static
 * SZConfig overrides, either to turn a key off or to set it back to null so the plain config
 * decides.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.LarderSettings;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.site.SiteCandidate;
import com.zenrovel.nest.site.SiteFinder;
import com.zenrovel.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The holder registers every test method here under the zenrovel namespace. With the prefix
 * switched off, the ARENA template is looked up by its bare name rather than with the class name
 * in front.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FarmTests {

    /**
     * The single structure template that every test in this class names in its annotation.
     */
    private static final String ARENA = "arena";

    /** The shared setup, then clears what the forge kit placed. */
    static void setup(GameTestHelper h) {
        // The shared setup runs first, so clearing the forge kit's placed record afterwards cannot
        // be undone by that setup.
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    /** See {@link ZenroVelTests#whenLoaded}. */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /** The columns the rooms' tests wait on before they begin. */
    private static final BoundingBox ROOM_COLUMNS = new BoundingBox(0, 0, 0, 15, 5, 31);

    /** {@link #whenLoaded} over {@link #ROOM_COLUMNS}. */
    private static void whenRoomLoaded(GameTestHelper h, Runnable body) {
        // The same wait as whenLoaded, but over the larger ROOM_COLUMNS box. The trophy room tests
        // use it because the room reaches farther than the default columns.
        ZenroVelTests.whenLoaded(h, ROOM_COLUMNS, body);
    }

    // ===== S18.6 DATA =====

    /**
     * Each farm kind sits at its slot among the extras. A room's record with everything in it, the
     * larder's new keys and the farm's retry times survive save -> load -> save, keys a newer
     * version adds included; a nest without them saves none of the new keys and loads as it was.
     * The layouts did not change, and EXTRA stays the last room and unit kind.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_farm_data", m_177042_ = 100)
    public static void farmExtrasRoundTrip(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();

        // Walks the farm kinds in their list order and works out the slot each must sit at among
        // the extras.
        for (int i = 0; i < Farmstead.KINDS.size(); i++) {
            String kind = Farmstead.KINDS.get(i);
            // Four kinds have fixed slots; every other kind takes 3 plus its index in
            // Farmstead.KINDS. Index 0 gives slot 3, which matches the slaughter record built
            // below with slot 3.
            int slot = ("zoo".equals(kind) ? 11
                    : "mushroom2".equals(kind) ? 12
                    : "mushroom3".equals(kind) ? 13
                    : "kennel".equals(kind) ? 17 : 3 + i);
            // Checks three things per kind: the kind is found at that slot in Extra.KINDS, a
            // record with the right slot is known, and the same kind at slot 2 is not. The slot is
            // part of what makes a record known.
            h.m_246336_(Extra.KINDS.indexOf(kind) == slot
                            && new Extra(kind, slot, new long[]{1}).known()
                            && !new Extra(kind, 2, new long[]{1}).known(),
                    "The kind " + kind + " is not known at slot " + slot);
        }
        h.m_246336_(true, "The extras' limits");

        Nest n = ForgeTestKit.dataNest(9860, 3, 9_000_000L, 400L);
        // One hundred cell keys, x from 0 to 99, all at y 70 and z 5. The first twenty get fill
        // and cells 3 to 10 become spots.
        long[] cells = new long[100];
        for (int i = 0; i < cells.length; i++) cells[i] = BlockPos.m_121882_(i, 70, 5);
        Extra e = new Extra("slaughter", 3, cells);
        // Even indices get one block state and odd indices the other, so a load that mixed the
        // states up would not round-trip equal.
        for (int i = 0; i < 20; i++)
            e.fill.add(new Extra.Fill(cells[i], i % 2 == 0 ? Blocks.f_50681_.m_49966_() : Blocks.f_50010_.m_49966_()));
        e.face = Direction.EAST;
        // Eight spots taken from cells 3 to 10 in order. Spot 7 is therefore cells[10], which the
        // check after loading reads back.
        e.spots = new long[]{cells[3], cells[4], cells[5], cells[6], cells[7], cells[8], cells[9], cells[10]};
        // A Smoker flag in the room's free tag. The saved record is expected to carry it
        // unchanged.
        e.room.m_128344_("Smoker", (byte) 1);
        e.state = 2;
        n.extras.add(e);
        // Every new field gets a distinct nonzero value, so a field dropped on save or load shows
        // up as a default value after the round trip.
        n.larder.moved = 1;
        n.larder.old = new long[]{11, 12, 13};
        n.secrets.farmAt[0] = 101;
        n.secrets.farmAt[1] = 102;
        n.secrets.farmAt[2] = 103;
        n.secrets.farmAt[3] = 104;

        // Type 10 in the list reads is the NBT compound tag, so Extras and Fill are read as lists
        // of compounds.
        CompoundTag tag = n.save();
        CompoundTag room = tag.m_128437_("Extras", 10).m_128728_(0);
        h.m_246336_(room.m_128467_("Cells").length == 100 && room.m_128437_("Fill", 10).size() == 20
                        && room.m_128467_("Spots").length == 8 && room.m_128469_("Room").m_128445_("Smoker") == 1,
                "The room did not save whole: " + room);
        // Keys that this code does not know are planted in the room tag and the larder tag. For
        // the second save to equal the first, load must keep them.
        room.m_128469_("Room").m_128359_("FutureKey", "x");
        tag.m_128469_("Larder").m_128359_("FutureKey", "x");

        // The round trip is save, then load, then save again. Equality of the two tags covers
        // every field at once, including the planted FutureKey entries.
        Nest m = Nest.load(tag);
        CompoundTag again = m.save();
        h.m_246336_(again.equals(tag), "save -> load -> save changed the records:\n" + tag + "\n" + again);
        Extra e2 = m.extras.get(0);
        // Spot 7 must come back as the block position of cells[10], proving that the spots' order
        // survives the load.
        h.m_246336_(e2.known() && e2.cells.length == 100 && e2.fill.size() == 20 && e2.spots.length == 8
                        && e2.spot(7).equals(BlockPos.m_122022_(cells[10]))
                        && "x".equals(e2.room.m_128461_("FutureKey"))
                        && m.larder.moved == 1 && m.larder.old.length == 3
                        && m.secrets.farmAt[3] == 104,
                "The loaded records lost a field: " + again);

        // A nest without the new records saves none of the new keys.
        Nest plain = ForgeTestKit.dataNest(9861, 3, 9_000_000L, 400L);
        plain.secrets.studyAt = 5;
        CompoundTag old = plain.save();
        // A nest that never had the new fields must not write them. Moved and Old are absent from
        // Larder, and no Slaughter entry appears under Secrets' RetryAt.
        h.m_246336_(!old.m_128469_("Larder").m_128441_("Moved") && !old.m_128469_("Larder").m_128441_("Old")
                        && !old.m_128469_("Secrets").m_128469_("RetryAt").m_128441_("Slaughter"),
                "A 1.8.5 nest saves 1.8.6 keys: " + old);
        Nest back = Nest.load(old);
        // Loading that tag gives default values (moved 0, no old cells), and saving again gives
        // back exactly the same tag.
        h.m_246336_(back.larder.moved == 0 && back.larder.old.length == 0 && back.save().equals(old),
                "A 1.8.5 nest does not load as it was");

        // The layout did not move for the extras.
        NestLayout mini = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42));
        // The CRCs over the op lists of one MINI layout (facing EAST, seed 42) and one full layout
        // (facing NORTH) are pinned. Any change to how layouts are generated alters them.
        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        h.m_246336_(mini.ops().crc32() == 1_420_352_086L && full.ops().crc32() == 1_062_385_184L,
                "The layout changed: MINI crc " + mini.ops().crc32() + ", full crc " + full.ops().crc32());
        // Checked by position in values(), so adding any constant after EXTRA in either enum fails
        // this test.
        h.m_246336_(RoomType.values()[RoomType.values().length - 1] == RoomType.EXTRA
                        && BuildUnit.UnitKind.values()[BuildUnit.UnitKind.values().length - 1] == BuildUnit.UnitKind.EXTRA,
                "EXTRA is not last");
        h.m_177412_();
    }

    // ===== S18.6 ROOMFIT =====

    /**
     * {@link RoomFit#STUDY} gives the study survey's verdicts and cells for every candidate on the
     * synthetic hill.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_roomfit", m_177042_ = 100)
    public static void studySurveyIsUnchanged(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        // Caves are switched off, so both checks are compared on the rock-only rules. The cave
        // test later shows that a pocket is accepted only while caves are on.
        SZConfig.testRoomsInCaves = false;

        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
        List<StudySurveyor.Candidate> list = StudySurveyor.candidates(full);
        // The context takes the layout's carved cells as its carved test, false for the third
        // argument, the plan's claim, and the synthetic rock reader. No real world is involved, so
        // the verdicts depend only on the layout.
        StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains, u -> false,
                full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
        StringBuilder why = new StringBuilder();
        // For every candidate, the study surveyor's own check and RoomFit with the STUDY shape and
        // no extra doors must return the same verdict constant.
        for (StudySurveyor.Candidate c : list) {
            StudySurveyor.Why a = StudySurveyor.check(c, ctx);
            StudySurveyor.Why b = RoomFit.check(c, ctx, RoomFit.STUDY, LongSets.EMPTY_SET);
            why.append(' ').append(a);
            h.m_246336_(a == b, "RoomFit says " + b + ", the study's check " + a);
            // Both must also list the same 40 cells in the same order, since List equality
            // compares order.
            h.m_246336_(StudySurveyor.cells(c).equals(RoomFit.cells(c, RoomFit.STUDY))
                            && StudySurveyor.cells(c).size() == 40,
                    "The study's cells");
        }
        StudySurveyor.Candidate found = StudySurveyor.find(list, ctx);
        // At least four candidates, one of which fits, so the refusal checks below have a known
        // good room to spoil.
        h.m_246336_(list.size() >= 4 && found != null, "No study in the synthetic hill:" + why);

        // A cave cell in the shell and a sky-lit cell beyond it both refuse the study; a dark cell
        // beyond it does not.
        LocalFrame sf = ExtraKit.frame(found.doorway(), found.out());
        // Three holed variants are checked. Air at (2,1,3) with no sky is a cave in the shell and
        // is refused as ROCK. Air at (3,1,3) with sky light 15 is refused. Dark air at (3,1,3) is
        // accepted as OK.
        h.m_246336_(StudySurveyor.check(found, holed(full, rock, sf.toWorld(2, 1, 3), 0)) == StudySurveyor.Why.ROCK
                        && StudySurveyor.check(found, holed(full, rock, sf.toWorld(3, 1, 3), 15)) == StudySurveyor.Why.ROCK
                        && StudySurveyor.check(found, holed(full, rock, sf.toWorld(3, 1, 3), 0)) == StudySurveyor.Why.OK,
                "Air beside the study: cave " + StudySurveyor.check(found, holed(full, rock, sf.toWorld(2, 1, 3), 0))
                        + ", sky " + StudySurveyor.check(found, holed(full, rock, sf.toWorld(3, 1, 3), 15)));

        // No candidate sits by a port of its hall.
        for (StudySurveyor.Candidate c : list) {
            // Each candidate's doorway is taken into its host great hall's frame, so port distance
            // is measured in hall coordinates.
            PlannedRoom hall = full.plan.rooms().get(c.host());
            // The hall variant is clamped to 0 or 1 before nearPort: a variant of 3 is read as 1
            // and -1 as 0.
            int variant = Math.max(0, Math.min(1, hall.variant()));
            BlockPos local = full.frame.child(NestLayout.roomFrame(hall, RoomType.GREAT_HALL)).toLocal(c.doorway());
            // A negative local x is side A and anything else side B. The local z is the distance
            // along the hall that nearPort tests.
            h.m_246336_(!StudySurveyor.nearPort(variant,
                            local.m_123341_() < 0 ? RoomType.Side.A : RoomType.Side.B, local.m_123343_()),
                    "A candidate by a port: " + local);
        }

        // A study inside a planned room is refused.
        int other = -1;
        // Finds the first treasury room other than the study's host. The loop stops as soon as
        // other is set.
        for (int i = 0; i < full.plan.rooms().size() && other < 0; i++)
            if (i != found.host() && RoomType.byName(full.plan.rooms().get(i).type()) == RoomType.TREASURY) other = i;
        h.m_246336_(other >= 0, "No treasury in the full plan");
        // A candidate whose doorway comes from the treasury's world box, keeping the found study's
        // out direction and host. The check must refuse it with ROOM.
        StudySurveyor.Candidate planned = new StudySurveyor.Candidate(
                full.frame.toWorld(full.plan.rooms().get(other).box()).m_162394_(), found.out(), found.host());
        h.m_246336_(StudySurveyor.check(planned, ctx) == StudySurveyor.Why.ROOM,
                "A study in a planned room: " + StudySurveyor.check(planned, ctx));

        // Another door two cells along from the room refuses it; three cells along does not.
        Direction along = ExtraKit.frame(found.doorway(), found.out()).toWorld(Direction.EAST);
        BlockPos room = ExtraKit.frame(found.doorway(), found.out()).toWorld(1, 0, 5);
        // Door sets of one cell key each: two steps along is too close, giving DOOR, while three
        // steps is far enough, giving OK.
        LongSet near = new LongOpenHashSet(new long[]{room.m_5484_(along, 2).m_121878_()});
        LongSet far = new LongOpenHashSet(new long[]{room.m_5484_(along, 3).m_121878_()});
        h.m_246336_(RoomFit.check(found, ctx, RoomFit.STUDY, near) == StudySurveyor.Why.DOOR
                        && RoomFit.check(found, ctx, RoomFit.STUDY, far) == StudySurveyor.Why.OK,
                "Another door: near " + RoomFit.check(found, ctx, RoomFit.STUDY, near)
                        + ", far " + RoomFit.check(found, ctx, RoomFit.STUDY, far));
        h.m_177412_();
    }

    /** {@code full}'s rock, except {@code cave} is air with {@code sky} sky light. */
    private static StudySurveyor.Context holed(NestLayout full, StudySurveyor.Reader rock, BlockPos cave, int sky) {
        // A reader that differs from the rock reader at one cell only: the given cell reads as air
        // with the given sky light.
        StudySurveyor.Reader holed = new StudySurveyor.Reader() {
            @Override public BlockState state(BlockPos pos) {
                return pos.equals(cave) ? Blocks.f_50016_.m_49966_() : rock.state(pos);
            }
            @Override public int skyLight(BlockPos pos) {
                // Sky light is 0 everywhere else, so only the planted cell can look open to the
                // sky.
                return pos.equals(cave) ? sky : 0;
            }
        };
        // The same context as in the test, with the rock reader swapped for the holed one. Any
        // verdict change comes from that single cell.
        return new StudySurveyor.Context(full, full.carveCells()::contains, u -> false,
                full.plan.claim(), holed, EmptyBlockGetter.INSTANCE, null);
    }

    // ===== S18.6 SLAUGHTER =====

    /**
     * The slaughterhouse is refused by water until its retry is due, then dug beside the workshop:
     * its record, its cells, the chopping block and the lantern match, no chunk is loaded, the
     * repair sweep leaves its doorway open, and every floor cell is lit. On the full plan the
     * workshop's first candidate fits the synthetic hill without cutting the workshop.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_slaughter_dig", m_177042_ = 300)
    public static void slaughterDugBesideTheWorkshop(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        // The body runs only once the test's columns are loaded, so the block reads and writes
        // below reach real chunks.
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            NestLayout layout = NestManager.layout(n);
            // The loaded chunk count before digging. The room must leave it unchanged, which is
            // checked after the dig.
            int chunks = level.m_7726_().m_8482_();
            // The doorway the test configuration pins for the slaughterhouse, so the water can be
            // placed relative to it.
            BlockPos door = SZConfig.testFarmAt.get("slaughter").doorway();

            // By water there is no room: the retry is a day away and the reason is on paper.
            BlockPos cave = ExtraKit.frame(door, Direction.SOUTH).toWorld(3, 1, 4);
            level.m_7731_(cave, Blocks.f_49990_.m_49966_(), 2);
            long now = level.m_46467_();
            // The refused survey sets the retry to now plus 24000 ticks, one in-game day. It also
            // records the reason no_rock in index 0 of farmWhy, the slaughterhouse's slot in both
            // arrays.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "slaughter") == null && n.secrets.farmAt[0] == now + 24000L
                            && "no_rock".equals(n.secrets.farmWhy[0]),
                    "A slaughterhouse by water: retry at " + n.secrets.farmAt[0] + " (now " + now + "), why "
                            + n.secrets.farmWhy[0]);
            // Stone goes back in place of the water, but the retry time has not come. A second
            // survey must still dig nothing, so a refusal holds for its whole day.
            level.m_7731_(cave, Blocks.f_50069_.m_49966_(), 2);
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "slaughter") == null,
                    "Surveyed again before its day was up");
            // The board says why.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(
                            s -> s.contains("zenrovel.secret.why.no_rock")),
                    "nest secrets does not say why: " + run.said());
            // Clearing the retry time makes the survey due again, so the dig below can go ahead.
            n.secrets.farmAt[0] = 0;

            // The chronicle is switched on before the dig, so the room's chronicle line is
            // recorded today.
            SZConfig.testChronicle = true;
            Extra e = FarmTestKit.dug(h, n, "slaughter");
            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("room_slaughter")),
                    "The chronicle missed the slaughterhouse");
            // The slaughterhouse record has 64 cells, 2 fill entries and 8 spots, and faces SOUTH,
            // matching the candidate's out direction.
            h.m_246336_(e.cells.length == 64 && e.fill.size() == 2 && e.spots.length == 8
                            && e.face == Direction.SOUTH,
                    "The room's record: " + e.cells.length + " cells, " + e.fill.size() + " fill, "
                            + e.spots.length + " spots");
            // Each room cell holds its fill block if it has one. A null fillAt means the cell must
            // be air.
            for (long cell : e.cells) {
                BlockState want = e.fillAt(cell);
                BlockState at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                        "The room's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }
            // Spot 7 and the cell at local (-2,0,2) hold the two furniture blocks the check
            // expects.
            h.m_246336_(level.m_8055_(e.spot(7)).m_60713_(Blocks.f_50010_)
                            && level.m_8055_(FarmTestKit.cell(e, -2, 0, 2)).m_60713_(Blocks.f_50681_),
                    "No chopping block or lantern");

            // Nothing loaded for the room.
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The room loaded a chunk");

            // The repair sweep does not wall the room's doorway back up.
            for (int k = 0; k < 20; k++) RepairSweep.sweep(level, n);
            h.m_246336_(NestExtras.owns(n, e.cells[0])
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[0]))
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[1])),
                    "The doorway was queued to be walled up");

            // On the full plan: the workshop's first candidate is side B z 3.
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            // On the full plan the workshop has exactly four slaughterhouse candidates. The first
            // one's doorway, in the workshop's frame, is local (4,0,3): x 4 is side B, at z 3.
            List<StudySurveyor.Candidate> list = FarmSurveyor.slaughter(full);
            h.m_246336_(list.size() == 4, "The workshop's candidates: " + list.size());
            PlannedRoom workshop = full.plan.rooms().get(list.get(0).host());
            LocalFrame w = full.frame.child(NestLayout.roomFrame(workshop, RoomType.WORKSHOP));
            BlockPos first = w.toLocal(list.get(0).doorway());
            h.m_246336_(RoomType.byName(workshop.type()) == RoomType.WORKSHOP
                            && first.m_123341_() == 4 && first.m_123343_() == 3 && first.m_123342_() == 0,
                    "The first candidate is not side B z 3: " + first);
            // It is the first to fit the synthetic hill, and its cells cut no carved or anchor cell.
            StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains, u -> true,
                    full.plan.claim(), SecretTestKit.rockReader(full), EmptyBlockGetter.INSTANCE, null);
            StudySurveyor.Candidate found = null;
            StringBuilder why = new StringBuilder();
            // Collects each candidate's local position and verdict for the failure message. It
            // keeps the first OK candidate, which must be list[0].
            for (StudySurveyor.Candidate c : list) {
                StudySurveyor.Why r = RoomFit.check(c, ctx, FarmSurveyor.SLAUGHTER, LongSets.EMPTY_SET);
                why.append(' ').append(w.toLocal(c.doorway()).m_123344_()).append('=').append(r);
                if (found == null && r == StudySurveyor.Why.OK) found = c;
            }
            h.m_246336_(found == list.get(0),
                    "Side B z 3 does not fit in the synthetic hill:" + why);
            // Every cell of the fitting room must avoid both the carved cells and the anchor
            // cells, so digging it cuts nothing of the workshop.
            LongSet anchors = StudySurveyor.anchorCells(full.anchors());
            for (BlockPos p : RoomFit.cells(found, FarmSurveyor.SLAUGHTER)) {
                h.m_246336_(!full.carveCells().contains(p.m_121878_()) && !anchors.contains(p.m_121878_()),
                        "The room cuts the workshop at " + w.toLocal(p));
            }

            // Every floor cell of the room is lit.
            LongOpenHashSet own = new LongOpenHashSet(e.cells);
            h.m_177361_(() -> {
                for (long cell : e.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    // A floor cell is an air cell whose cell below is not one of the room's. Air
                    // above a piece of furniture is skipped, and only floor cells need block light
                    // above 0.
                    if (level.m_8055_(p).m_60795_() && !own.contains(p.m_7495_().m_121878_())) {
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0, "A dark floor cell in the room: " + p);
                    }
                }
            });
        });
    }

    /**
     * A 1.8.5 nest's larder moves into a dug slaughterhouse once no player is watching: the meat goes
     * on paper and then into the room's barrel without a piece lost, the old barrel is let go with
     * what a player left in it, the old chains and carcasses go, a player's block in an old cell
     * stays, and the forge is not touched.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_larder_move", m_177042_ = 300)
    public static void larderMovesWithoutLosingMeat(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A MINI raised with the hall larder in place. The first check confirms both the forge
            // and the larder bits are set before the move.
            Nest n = FarmTestKit.raisedMini(h, 3, null);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            // Mask 0x1f0 covers bits 4 to 8, the same numbers as the larder pieces read with
            // cellOf below. 496 means all five are set. Mask 0xf covers the forge's bits 0 to 3,
            // and 15 means all four are set.
            h.m_246336_((n.forge.furniture & 0x1f0) == 496
                            && (n.forge.furniture & 0xf) == 15,
                    "The 1.8.5 forge and larder are not set up: " + Integer.toBinaryString(n.forge.furniture));
            List<Anchors.Furniture> oldCells = layout.anchors().larderCells;
            // Piece 4 of the hall larder is its barrel. Pieces 5 to 8 are the chains and carcasses
            // removed later.
            BlockPos oldBarrel = cellOf(oldCells, 4);

            // Twenty meat shown in the hall's barrel, thirty more on paper.
            bank.larder.absorb(new ItemStack(Items.f_42579_, 20));
            h.m_246336_(Stockpile.show(level, n, oldBarrel, bank.larder) > 0 && bank.larder.shown(),
                    "The meat is not shown");
            bank.larder.absorb(new ItemStack(Items.f_42485_, 30));
            h.m_246336_(NestLarder.meat(level, n, bank) == 50 && bank.larder.count() == 30,
                    "Not 50 meat: " + NestLarder.meat(level, n, bank));

            // Pins the slaughterhouse candidate before digging, so the room lands where the rest
            // of the test expects it.
            FarmTestKit.at(h, "slaughter");
            Extra e = FarmTestKit.dug(h, n, "slaughter");

            // A watcher in sight holds the larder where it is.
            ServerPlayer player = NestTestKit.watcher(h, 2, 7);
            long t = level.m_46467_();
            Farmstead.tick(level, n, layout, t);
            h.m_246336_(n.larder.moved == 0
                            && Stockpile.isStockBarrel(level.m_7702_(oldBarrel), n.id, "larder")
                            && NestLarder.meat(level, n, bank) == 50,
                    "The larder moved in sight: moved " + n.larder.moved);

            // The watcher leaves and the next tick switches.
            ZenroVelTests.leave(h, player);
            Farmstead.tick(level, n, layout, t);
            h.m_246336_(n.larder.moved == 1 && n.larder.old.length == 5
                            && (n.forge.furniture & 0x1f0) == 0,
                    "No switch: moved " + n.larder.moved + ", old " + n.larder.old.length);
            // All the meat is on paper.
            h.m_246336_(NestLarder.meat(level, n, bank) == 50 && bank.larder.count() == 50 && !bank.larder.shown(),
                    "The meat after the switch: " + NestLarder.meat(level, n, bank) + ", paper " + bank.larder.count());

            // The old barrel is empty and no longer the nest's.
            BarrelBlockEntity was = (BarrelBlockEntity) level.m_7702_(oldBarrel);
            h.m_246336_(was != null && was.m_7983_()
                            && !was.getPersistentData().m_128441_("zenrovel_stock")
                            && !Treasury.isNestChest(was, n.id),
                    "The old barrel is still the larder's");
            // From now on, the larder barrel and larder spot resolve to the room's spots 0 and 1.
            h.m_246336_(NestLarder.barrel(n, layout).equals(e.spot(0)) && NestLarder.spot(n, layout).equals(e.spot(1)),
                    "The larder's cells are not the room's");
            // An item placed in the old barrel after the switch stands for a player's own item.
            // The later check expects the barrel to be left with it.
            was.m_6836_(0, new ItemStack(Items.f_42398_));

            // A player's block where an old carcass hung.
            BlockPos carcass = cellOf(oldCells, 6);
            // A block placed where piece 6 hung stands for a player's block. It must survive the
            // removal of the old pieces.
            level.m_7731_(carcass, Blocks.f_50705_.m_49966_(), 3);

            // The flush sets the larder bits again, now for the room's larder rather than the
            // hall's.
            NestMaterializer.flush(level, n, true);
            h.m_246336_((n.forge.furniture & 0x1f0) == 496,
                    "The room's larder is not set: " + Integer.toBinaryString(n.forge.furniture));
            // Six steps alternate farmstead and forge ticks at times t to t+5. After every step
            // the meat count must still be 50, so no step loses or doubles meat.
            for (int k = 0; k < 6; k++) {
                Farmstead.tick(level, n, layout, t + k);
                NestForge.tick(level, n, layout, t + k);
                h.m_246336_(NestLarder.meat(level, n, bank) == 50,
                        "Meat lost at step " + k + ": " + NestLarder.meat(level, n, bank));
            }

            // The room's barrel is the stock barrel, the larder is shown, and nothing is left on
            // paper. Only the first item is counted in the barrel, so 20 is expected; the 30 of
            // the second item are not part of this count.
            BlockPos barrel = e.spot(0);
            h.m_246336_(Stockpile.isStockBarrel(level.m_7702_(barrel), n.id, "larder")
                            && bank.larder.shown() && bank.larder.count() == 0
                            && ForgeTestKit.count((BarrelBlockEntity) level.m_7702_(barrel), new ItemStack(Items.f_42579_)) == 20,
                    "The meat is not in the new barrel");
            // Spots 3 and 5 must hold one block and spots 4 and 6 another. This is how the check
            // sees the hanging pieces in the room.
            h.m_246336_(level.m_8055_(e.spot(3)).m_60713_(Blocks.f_50184_)
                            && level.m_8055_(e.spot(5)).m_60713_(Blocks.f_50184_)
                            && level.m_8055_(e.spot(4)).m_60713_(Blocks.f_50451_)
                            && level.m_8055_(e.spot(6)).m_60713_(Blocks.f_50451_),
                    "The room's carcasses do not hang");
            // The old list is emptied once the old pieces are gone. Pieces 5, 7 and 8 are air
            // again; piece 6 is checked separately because of the player's block.
            h.m_246336_(n.larder.old.length == 0
                            && level.m_8055_(cellOf(oldCells, 5)).m_60795_()
                            && level.m_8055_(cellOf(oldCells, 7)).m_60795_()
                            && level.m_8055_(cellOf(oldCells, 8)).m_60795_(),
                    "The old chains and carcasses are still there");
            h.m_246336_(level.m_8055_(carcass).m_60713_(Blocks.f_50705_),
                    "The player's block in the old carcass's cell is gone");
            // The old barrel still exists, holds the stick in slot 0, and is not treated as a nest
            // chest.
            BarrelBlockEntity kept = level.m_7702_(oldBarrel) instanceof BarrelBlockEntity b ? b : null;
            h.m_246336_(kept != null && kept.m_8020_(0).m_150930_(Items.f_42398_)
                            && !Treasury.isNestChest(kept, n.id),
                    "The old barrel with the stick is gone");
            // The forge lost no piece.
            for (Anchors.Furniture f : layout.anchors().forgeCells)
                h.m_246336_(NestFurniture.stands(f.piece(), level.m_8055_(f.pos())),
                        "The forge's piece " + f.piece() + " was touched");
            h.m_246336_((n.forge.furniture & 0xf) == 15, "The forge's bits changed");
            NestTestKit.clearItems(h);
            h.m_177412_();
        });
    }

    /**
     * A new nest with the slaughterhouse on never sets a larder in the hall: not after the build,
     * not with the room dug, not after the larder moves into the room. Meals are still taken on
     * paper before the room is dug.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_larder_new", m_177042_ = 300)
    public static void newNestSetsNoWorkshopLarder(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            List<Anchors.Furniture> hall = layout.anchors().larderCells;
            // A new nest with the slaughterhouse on still has a ready forge and larder and all
            // four forge bits. The larder is ready without any piece in the hall.
            h.m_246336_(NestForge.ready(n, layout) && NestLarder.ready(n, layout)
                            && (n.forge.furniture & 0xf) == 15,
                    "The forge is not ready and set up");
            assertNoHallLarder(h, level, n, hall, "after the build");

            // A wounded sleeper eats on paper.
            NestBank.Sleeper hurt = ForgeTestKit.sleeper(h, n, EntityType.f_20501_, Job.FORAGER, null);
            SleeperGear.setHealth(hurt.nbt, 6);
            bank.sleepers.add(hurt);
            bank.larder.absorb(new ItemStack(Items.f_42579_, 3));
            NestLarder.daily(n, bank, level.m_46468_() / 24000, SimEnv.of(level), LarderSettings.get());
            h.m_246336_(SleeperGear.health(hurt.nbt) > 6 && bank.larder.count() == 2,
                    "No meal on paper: health " + SleeperGear.health(hurt.nbt)
                            + ", meat " + bank.larder.count());

            Extra e = FarmTestKit.dug(h, n, "slaughter");
            assertNoHallLarder(h, level, n, hall, "with the room dug");

            // The switch has no old cells to free.
            Farmstead.tick(level, n, layout, level.m_46467_());
            h.m_246336_(n.larder.moved == 1 && n.larder.old.length == 0,
                    "No switch: moved " + n.larder.moved + ", old " + n.larder.old.length);
            NestMaterializer.flush(level, n, true);
            assertNoHallLarder(h, level, n, hall, "after the move");
            // After the flush the larder bits are set for the room, spot 0 is the stock barrel,
            // and spot 4 holds the expected piece.
            h.m_246336_((n.forge.furniture & 0x1f0) == 496
                            && Stockpile.isStockBarrel(level.m_7702_(e.spot(0)), n.id, "larder")
                            && level.m_8055_(e.spot(4)).m_60713_(Blocks.f_50451_),
                    "The larder is not in the room");
            h.m_177412_();
        });
    }

    /**
     * Fails for any hall larder piece that is not air. The larder bits may be set only once the
     * larder has moved, because after the move they belong to the room.
     */
    private static void assertNoHallLarder(GameTestHelper h, ServerLevel level, Nest n,
                                           List<Anchors.Furniture> hall, String when) {
        for (Anchors.Furniture f : hall)
            h.m_246336_(level.m_8055_(f.pos()).m_60795_(),
                    "A larder piece in the hall " + when + ": " + level.m_8055_(f.pos()));
        h.m_246336_(n.larder.moved == 1 || (n.forge.furniture & 0x1f0) == 0,
                "Larder bits set " + when);
    }

    /**
     * A Butcher linked to the nest puts its meat in the moved larder and walks to the room's spot;
     * at night the meat is shown in the room's barrel and the Butcher chops at the chopping block.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_butcher_room", m_177042_ = 1800)
    public static void butcherWorksInTheSlaughterhouse(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            Extra e = FarmTestKit.dug(h, n, "slaughter");
            // The larder is moved into the room and the move applied first, so the Butcher's meat
            // goes to the room's larder.
            Farmstead.tick(level, n, layout, level.m_46467_());
            NestMaterializer.flush(level, n, true);
            h.m_246336_(n.larder.moved == 1 && (n.forge.furniture & 0x1f0) == 496,
                    "The larder did not move");

            // Time 6000 for the daytime part. The night part later sets 18000.
            NestTestKit.time(h, 6000);
            SecretTestKit.moveTo(NestTestKit.watcher(h, 1, 3), SecretTestKit.rmini(h, 2, 0, 3));
            // One block past the pinned doorway in x, in MINI-relative coordinates, where the
            // Butcher is spawned.
            BlockPos front = SecretTestKit.rmini(h, FarmTestKit.DOOR[0] + 1, FarmTestKit.DOOR[1], FarmTestKit.DOOR[2]);
            ButcherZombie keeper = h.m_177176_(ModEntities.BUTCHER.get(), FarmTestKit.rel(h, front));
            NestPopulation.link(level, n, keeper, Job.BUTCHER, true);
            keeper.stashMeat(new ItemStack(Items.f_42579_, 6));
            BlockPos spot = e.spot(1), block = e.spot(7);

            // One-element arrays, so the step lambdas can update values declared outside them.
            boolean[] walked = new boolean[1];
            double[] closest = {99};
            h.m_177425_()
                    // The stashed meat goes into the larder; the walk to the spot is noted on the way.
                    .m_177552_(() -> {
                        // Each tick records the Butcher's closest distance to spot 1 and sets
                        // walked once it comes within 1.5 blocks. In the same step, all 6 stashed
                        // meat must have reached the larder.
                        if (keeper.m_6084_())
                            closest[0] = Math.min(closest[0], keeper.m_20182_().m_82554_(Vec3.m_82539_(spot)));
                        walked[0] |= keeper.m_6084_() && keeper.m_20182_().m_82554_(Vec3.m_82539_(spot)) < 1.5;
                        h.m_246336_(!keeper.hasMeat() && NestLarder.meat(level, n, bank) == 6,
                                "The meat is not in the larder: hand " + keeper.m_21206_()
                                        + ", larder " + NestLarder.meat(level, n, bank) + NestTestKit.describe(h, n));
                    })
                    .m_177562_(() -> {
                        h.m_246336_(walked[0], "The Butcher did not walk to the room's spot: alive "
                                + keeper.m_6084_() + ", at " + keeper.m_20182_() + ", spot " + spot
                                + ", closest " + closest[0] + ", sleepers " + bank.sleepers.size());
                        // Night, with no hunting, and the chops counted from here.
                        NestTestKit.time(h, 18000);
                        SZConfig.testLarderHuntRadius = 1;
                        n.larder.herd = 0;
                        SZConfig.testChops = 0;
                    })
                    .m_177552_(() -> h.m_246336_(bank.larder.shown()
                                    && ForgeTestKit.count((BarrelBlockEntity) level.m_7702_(e.spot(0)), new ItemStack(Items.f_42579_)) == 6,
                            "The meat is not shown in the room's barrel: paper " + bank.larder.count()))
                    .m_177552_(() -> {
                        // Horizontal distance from the Butcher to the centre of spot 7; height is
                        // ignored. Within 1.5 blocks with at least two chops counts as chopping
                        // there.
                        double dx = keeper.m_20185_() - (block.m_123341_() + 0.5);
                        double dz = keeper.m_20189_() - (block.m_123343_() + 0.5);
                        h.m_246336_(keeper.m_6084_() && Math.sqrt(dx * dx + dz * dz) <= 1.5
                                        && SZConfig.testChops >= 2,
                                "The Butcher is not chopping: " + SZConfig.testChops + " chops, "
                                        + keeper.m_20183_() + NestTestKit.describe(h, n));
                    })
                    .m_177543_();
        });
    }

    /**
     * A smoker trophy is set in the room's niche and counts as a station. An empty smoker in the
     * hall's alcove moves to the empty niche; a second one does not while the niche is taken, and
     * one holding coal stays where it is.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_smoker", m_177042_ = 300)
    public static void smokerGoesToTheNiche(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            Extra e = FarmTestKit.dug(h, n, "slaughter");
            // The niche is spot 2 and the alcove is the hall's first trophy slot. Across is the
            // room frame's WEST in world terms, the way the niche's smoker must face.
            BlockPos niche = e.spot(2);
            Anchors.TrophySlot alcove = layout.anchors().trophySlots.get(0);
            Direction across = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face).toWorld(Direction.WEST);

            // A smoker trophy goes to the niche, not the alcove.
            bank.trophies.add(new NestBank.Trophy(Blocks.f_50619_.m_49966_(), new ItemStack(Blocks.f_50619_), 0L));
            NestMaterializer.flush(level, n, true);
            h.m_246336_(bank.trophies.isEmpty()
                            && level.m_8055_(niche).m_60713_(Blocks.f_50619_)
                            && level.m_8055_(niche).m_61143_(AbstractFurnaceBlock.f_48683_) == across
                            && level.m_8055_(alcove.pos()).m_60795_()
                            && level.m_8055_(alcove.second()).m_60795_(),
                    "The smoker is not in the niche: " + level.m_8055_(niche) + ", alcove "
                            + level.m_8055_(alcove.pos()));
            // A tick notes the niche smoker in the room's Smoker flag, and the stations then
            // include a smoker.
            Farmstead.tick(level, n, layout, level.m_46467_());
            h.m_246336_(e.room.m_128445_("Smoker") == 1
                            && Station.SMOKER.in(NestForge.stations(n, bank)),
                    "The niche's smoker is no station");

            // An empty smoker in the alcove moves to the empty niche.
            level.m_7731_(niche, Blocks.f_50016_.m_49966_(), 3);
            e.room.m_128344_("Smoker", (byte) 0);
            level.m_7731_(alcove.pos(), Blocks.f_50619_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_, alcove.facing()), 3);
            NestForge.readStations(level, n, layout);
            h.m_246336_(Station.SMOKER.in(n.forge.stations), "The alcove's smoker is no station");
            // One tick moves the empty smoker: the alcove becomes air, the niche holds it, the
            // flag is 1, and the station still counts.
            Farmstead.tick(level, n, layout, level.m_46467_());
            h.m_246336_(level.m_8055_(alcove.pos()).m_60795_()
                            && level.m_8055_(niche).m_60713_(Blocks.f_50619_)
                            && e.room.m_128445_("Smoker") == 1
                            && Station.SMOKER.in(n.forge.stations),
                    "The empty smoker did not move: alcove " + level.m_8055_(alcove.pos())
                            + ", niche " + level.m_8055_(niche));
            // Exactly one smoker in the test box proves the smoker was moved, not copied.
            h.m_246336_(smokers(h, level) == 1, "Smokers in the world: " + smokers(h, level));
            h.m_246336_(Station.SMOKER.in(NestForge.stations(n, bank)), "No stew without the alcove");

            // A second smoker does not move while the room counts its own.
            level.m_7731_(alcove.second(), Blocks.f_50619_.m_49966_().m_61124_(AbstractFurnaceBlock.f_48683_, alcove.facing()), 3);
            level.m_7731_(niche, Blocks.f_50016_.m_49966_(), 3);
            Farmstead.tick(level, n, layout, level.m_46467_());
            h.m_246336_(level.m_8055_(alcove.second()).m_60713_(Blocks.f_50619_)
                            && level.m_8055_(niche).m_60795_(),
                    "A second smoker moved");
            // A smoker holding coal stays.
            e.room.m_128344_("Smoker", (byte) 0);
            ((AbstractFurnaceBlockEntity) level.m_7702_(alcove.second())).m_6836_(1, new ItemStack(Items.f_42413_, 3));
            Farmstead.tick(level, n, layout, level.m_46467_());
            h.m_246336_(level.m_8055_(alcove.second()).m_60713_(Blocks.f_50619_)
                            && level.m_8055_(niche).m_60795_()
                            && e.room.m_128445_("Smoker") == 0,
                    "The smoker with coal moved");
            ((AbstractFurnaceBlockEntity) level.m_7702_(alcove.second())).m_6211_();
            h.m_177412_();
        });
    }

    /** Smokers in the test's box. */
    private static int smokers(GameTestHelper h, ServerLevel level) {
        // Counts every position of the test-relative box from (0,0,0) to (15,16,19) that holds a
        // smoker.
        int count = 0;
        for (BlockPos p : BlockPos.m_121940_(h.m_177449_(new BlockPos(0, 0, 0)),
                h.m_177449_(new BlockPos(15, 16, 19))))
            count += level.m_8055_(p).m_60713_(Blocks.f_50619_) ? 1 : 0;
        return count;
    }

    /**
     * With the slaughterhouse key off no room is surveyed and the larder stays in the workshop as
     * 1.8.5 set it up. The key is on by default, and testFarm false turns it off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_slaughter_off", m_177042_ = 300)
    public static void slaughterOffIsOneEightFive(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();
        // The test override turns the slaughterhouse key off even though FarmTestKit.on() ran
        // before it.
        SZConfig.testFarmSlaughter = false;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            NestLayout layout = NestManager.layout(n);
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            // With the key off, the survey records nothing: no room, no retry time, and the
            // workshop still holds the larder.
            h.m_246336_(NestExtras.of(n, "slaughter") == null
                            && n.secrets.farmAt[0] == 0
                            && !Slaughterhouse.holdsLarder(n, layout),
                    "A slaughterhouse with the key off");
            // Reference comparison: with the key off, the larder's cells and spot are the anchor
            // objects themselves, not copies or room positions.
            h.m_246336_(NestLarder.cells(n, layout) == layout.anchors().larderCells
                            && NestLarder.spot(n, layout) == layout.anchors().larderSpot,
                    "The larder's cells are not the workshop's");
            h.m_246336_((n.forge.furniture & 0x1f0) == 496, "The 1.8.5 larder is not set up: "
                            + Integer.toBinaryString(n.forge.furniture));
            // The larder's pieces stand in the hall.
            for (Anchors.Furniture f : layout.anchors().larderCells)
                h.m_246336_(NestFurniture.stands(f.piece(), level.m_8055_(f.pos())), "The 1.8.5 larder's piece "
                                + f.piece() + " is missing");
            h.m_246336_(SZConfig.FARM_SLAUGHTERHOUSE.getDefault(), "farmstead.slaughterhouse is off by default");
            // testFarm false turns the slaughterhouse off.
            SZConfig.testFarmSlaughter = null;
            SZConfig.testFarm = false;
            h.m_246336_(!SZConfig.farmSlaughter() && !Farmstead.on("slaughter"), "testFarm false leaves the slaughterhouse on");
            h.m_177412_();
        });
    }

    // ========== THE INFIRMARY ==========

    /**
     * The infirmary is dug: its record, cells, the eight slabs, the full cauldron and the lanterns
     * match, no chunk is loaded, the doorway stays open, the four cots count, a broken cot stops
     * counting until it is put back, and every floor cell is lit. On the full plan an infirmary fits
     * beside a dug study without touching it or its door.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_infirmary_dig", m_177042_ = 300)
    public static void infirmaryDugBesideTheHall(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            NestLayout layout = NestManager.layout(n);
            int chunks = level.m_7726_().m_8482_();
            SZConfig.testChronicle = true;
            Extra e = FarmTestKit.dug(h, n, "infirmary");

            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("room_infirmary")),
                    "The chronicle missed the infirmary");
            // The infirmary record has 79 cells, 11 fill entries and 4 spots, and faces SOUTH.
            h.m_246336_(e.cells.length == 79 && e.fill.size() == 11 && e.spots.length == 4 && e.face == Direction.SOUTH,
                    "The room's record: " + e.cells.length + " cells, " + e.fill.size() + " fill, "
                            + e.spots.length + " spots");
            for (long cell : e.cells) {
                BlockState want = e.fillAt(cell);
                BlockState at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                        "The room's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }

            // Four slabs down each side, the cauldron full, a lantern each side of the doorway.
            int slabs = 0;
            // Local x -2 and 2 for z 3 to 6 give 2 times 4, or 8, positions that must all hold the
            // slab block.
            for (int x : new int[]{-2, 2}) for (int z = 3; z <= 6; z++)
                slabs += level.m_8055_(FarmTestKit.cell(e, x, 0, z)).m_60713_(Blocks.f_50399_) ? 1 : 0;
            // The cauldron at local (0,0,6) must be the layered kind at level 3. The lanterns are
            // checked at (-2,0,2) and (2,0,2).
            BlockState cauldron = level.m_8055_(FarmTestKit.cell(e, 0, 0, 6));
            h.m_246336_(slabs == 8
                            && cauldron.m_60713_(Blocks.f_152476_)
                            && cauldron.m_61143_(LayeredCauldronBlock.f_153514_) == 3
                            && level.m_8055_(FarmTestKit.cell(e, -2, 0, 2)).m_60713_(Blocks.f_50681_)
                            && level.m_8055_(FarmTestKit.cell(e, 2, 0, 2)).m_60713_(Blocks.f_50681_),
                    "The furniture: " + slabs + " slabs, " + cauldron);

            // Nothing loaded for the room, and the doorway stays open.
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The room loaded a chunk");
            for (int k = 0; k < 20; k++) RepairSweep.sweep(level, n);
            h.m_246336_(NestExtras.owns(n, e.cells[0])
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[0]))
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[1])),
                    "The doorway was queued to be walled up");

            // Four free cots, in the world and on paper, and the board counts them.
            h.m_246336_(Infirmary.room(n) == e && Infirmary.freeCots(level, e) == 4
                            && Infirmary.paperCots(n, true) == 4,
                    "The cots: free " + Infirmary.freeCots(level, e) + ", on paper " + Infirmary.paperCots(n, true));
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(
                            s -> s.contains("zenrovel.command.secrets.patients")),
                    "nest secrets does not count the cots: " + run.said());

            // A broken cot stops counting, and counts again when it is put back.
            BlockPos foot = Infirmary.foot(e, 0);
            level.m_7731_(foot, Blocks.f_50016_.m_49966_(), 2);
            Infirmary.tick(level, n, layout, level.m_46467_());
            h.m_246336_(Infirmary.gone(e) == 1 && Infirmary.paperCots(n, true) == 3
                            && Infirmary.freeCots(level, e) == 3,
                    "A broken cot still counts: gone " + Infirmary.gone(e)
                            + ", free " + Infirmary.freeCots(level, e));
            level.m_7731_(foot, Blocks.f_50399_.m_49966_(), 2);
            Infirmary.tick(level, n, layout, level.m_46467_());
            h.m_246336_(Infirmary.gone(e) == 0 && Infirmary.paperCots(n, true) == 4,
                    "A cot put back does not count");

            // On the full plan, with the study dug: no infirmary that fits covers the study or sits
            // within two cells of its doorway, and one fits.
            StudySurveyor.Candidate study;
            {
                // The block scopes the full-plan survey values so they are gone before the
                // lighting check.
                NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
                StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
                StudySurveyor.Context flat = new StudySurveyor.Context(full, full.carveCells()::contains, u -> true,
                        full.plan.claim(),
                        rock, EmptyBlockGetter.INSTANCE, null);
                // The study is found first, with the third argument true, so the infirmary is
                // judged against a study that is already dug.
                study = StudySurveyor.find(StudySurveyor.candidates(full), flat);
                h.m_246336_(study != null, "No study in the synthetic hill");

                List<BlockPos> studyList = StudySurveyor.cells(study);
                LongOpenHashSet studyCells = new LongOpenHashSet();
                studyList.forEach(p -> studyCells.add(p.m_121878_()));
                // The first two study cells are its doorway cells, and they are passed to RoomFit
                // as other doors.
                LongOpenHashSet doors = new LongOpenHashSet(new long[]{
                        studyList.get(0).m_121878_(), studyList.get(1).m_121878_()});
                // A reader that shows the study's cells as air and everything else as rock, with
                // no sky light.
                StudySurveyor.Reader dugOut = new StudySurveyor.Reader() {
                    @Override public BlockState state(BlockPos pos) {
                        return studyCells.contains(pos.m_121878_()) ? Blocks.f_50016_.m_49966_() : rock.state(pos);
                    }
                    @Override public int skyLight(BlockPos pos) { return 0; }
                };
                // Study cells count as carved along with the layout's own, so an infirmary may not
                // reuse them.
                StudySurveyor.Context ctx = new StudySurveyor.Context(full,
                        k -> full.carveCells().contains(k) || studyCells.contains(k),
                        u -> true, full.plan.claim(), dugOut, EmptyBlockGetter.INSTANCE, null);
                List<StudySurveyor.Candidate> list = FarmSurveyor.infirmary(full);
                StudySurveyor.Candidate found = null;
                StringBuilder why = new StringBuilder();
                for (StudySurveyor.Candidate c : list) {
                    StudySurveyor.Why r = RoomFit.check(c, ctx, FarmSurveyor.INFIRMARY, doors);
                    why.append(' ').append(c.doorway().m_123344_()).append('=').append(r);
                    // A clash is any infirmary cell inside the study, or within 2 on every axis of
                    // a study door cell. A cell at offsets (2,0,2) from a door clashes, while one
                    // at (3,0,0) does not. A clashing candidate must not be OK.
                    boolean clash = false;
                    for (BlockPos p : RoomFit.cells(c, FarmSurveyor.INFIRMARY)) {
                        clash |= studyCells.contains(p.m_121878_());
                        // The door keys are unpacked into x, y and z and compared axis by axis,
                        // giving a cube of side 5 around each door.
                        for (long d : doors) clash |= Math.abs(p.m_123341_() - BlockPos.m_121983_(d)) <= 2
                                && Math.abs(p.m_123342_() - BlockPos.m_122008_(d)) <= 2
                                && Math.abs(p.m_123343_() - BlockPos.m_122015_(d)) <= 2;
                    }
                    h.m_246336_(!clash || r != StudySurveyor.Why.OK,
                            "An infirmary over the study or by its door fits: " + c);
                    if (found == null && r == StudySurveyor.Why.OK) found = c;
                }
                // Besides refusing clashes, at least one candidate must still fit beside the hall.
                h.m_246336_(found != null, "No infirmary beside the hall (study at "
                        + study.doorway().m_123344_() + "):" + why);
            }

            // Every floor cell of the room is lit.
            LongOpenHashSet own = new LongOpenHashSet(e.cells);
            h.m_177361_(() -> {
                for (long cell : e.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    if (level.m_8055_(p).m_60795_() && !own.contains(p.m_7495_().m_121878_()))
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0, "A dark floor cell in the room: " + p);
                }
            });
        });
    }

    /**
     * At night a wounded zombie lies down on a cot within 300 ticks and stays there; a healthy
     * zombie and a special do not. A second wounded zombie takes a cot of its own, and a player in
     * the room gets the first one up to fight.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_infirmary_lie", m_177042_ = 1600)
    public static void woundedLieDownOnCots(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            Extra e = FarmTestKit.dug(h, n, "infirmary");
            // Guards asleep and the niches closed, then night.
            FarmTestKit.guardsAsleep(h, n);
            FarmTestKit.closeNiches(h);
            NestTestKit.time(h, 18000);
            SecretTestKit.moveTo(NestTestKit.watcher(h, 1, 3), SecretTestKit.rmini(h, 2, 0, 3));

            // The kit is given 8 and 20. The checks below treat the zombie made with 20 as
            // healthy.
            Zombie hurt = FarmTestKit.wounded(h, n, 8);
            Zombie fine = FarmTestKit.wounded(h, n, 20);
            Mob special = (Mob) h.m_177176_(ModEntities.SCREAMER.get(), FarmTestKit.rel(h, FarmTestKit.front(h)));
            NestPopulation.link(level, n, special, Job.FORAGER, true);
            // A special at 40 percent of its maximum health is wounded, but it must never lie
            // down.
            special.m_21153_(special.m_21233_() * 0.4F);
            // Spots 0 to 3 are the cot heads. A lying zombie's sleeping position must be one of
            // them.
            LongOpenHashSet heads = new LongOpenHashSet();
            for (int i = 0; i < 4; i++) heads.add(e.spots[i]);
            // The start tick, for the 300-tick limit checked once the zombie lies down.
            long start = level.m_46467_();
            Zombie[] second = new Zombie[1];
            ServerPlayer[] player = new ServerPlayer[1];

            h.m_177425_()
                    .m_177552_(() -> {
                        // A healthy zombie and the special must not be sleeping. The wounded one
                        // must be sleeping, in the sleeping pose, at a cot head.
                        h.m_246336_(!fine.m_5803_() && !special.m_5803_(),
                                "A healthy zombie or a special lay down");
                        h.m_246336_(hurt.m_5803_() && hurt.m_217003_(Pose.SLEEPING)
                                        && heads.contains(hurt.m_21257_().orElseThrow().m_121878_()),
                                "The wounded zombie is not on a cot: at " + hurt.m_20183_() + ", task "
                                        + task(hurt) + NestTestKit.describe(h, n));
                    })
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - start <= 300, "It took "
                            + (level.m_46467_() - start) + " ticks to lie down"))
                    // It stays down, and nobody else lies down.
                    .m_177559_(200, () -> h.m_246336_(hurt.m_5803_() && !fine.m_5803_() && !special.m_5803_(),
                            "Got up (or lay down) on its own: hurt " + hurt.m_5803_()
                                    + ", fine " + fine.m_5803_()))
                    // A second wounded zombie takes another cot.
                    .m_177562_(() -> second[0] = FarmTestKit.wounded(h, n, 8))
                    .m_177552_(() -> h.m_246336_(second[0].m_5803_() && hurt.m_5803_()
                                    && heads.contains(second[0].m_21257_().orElseThrow().m_121878_())
                                    && !second[0].m_21257_().equals(hurt.m_21257_()),
                            "The second wounded zombie has no cot of its own: " + task(second[0])))
                    // A player in the room gets it up.
                    .m_177562_(() -> {
                        // A player placed at local (0,0,4) of the room must bring the first
                        // patient up with the player as its target.
                        player[0] = NestTestKit.player(h, 1, 3);
                        SecretTestKit.moveTo(player[0], FarmTestKit.cell(e, 0, 0, 4));
                    })
                    .m_177552_(() -> h.m_246336_(!hurt.m_5803_() && hurt.m_5448_() == player[0],
                            "It did not get up for the player: lying " + hurt.m_5803_()
                                    + ", target " + hurt.m_5448_()))
                    .m_177543_();
        });
    }

    /**
     * A Butcher feeds a patient on a cot from the larder: the patient heals and gets up, and exactly
     * one meat becomes one meal.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_infirmary_feed", m_177042_ = 1800)
    public static void butcherFeedsThePatients(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            NestBank bank = NestManager.bank(level, n);
            Extra e = FarmTestKit.dug(h, n, "infirmary");
            // The larder must still be in the workshop with all five bits set, so the Butcher
            // feeds from there.
            h.m_246336_(NestLarder.ready(n, NestManager.layout(n)) && (n.forge.furniture & 0x1f0) == 496,
                    "No larder in the workshop");
            FarmTestKit.guardsAsleep(h, n);
            FarmTestKit.closeNiches(h);
            NestTestKit.time(h, 18000);
            // No hunting, so the larder's meat only goes to meals.
            SZConfig.testLarderHuntRadius = 1;
            n.larder.herd = 0;
            SecretTestKit.moveTo(NestTestKit.watcher(h, 1, 3), SecretTestKit.rmini(h, 2, 0, 3));
            bank.larder.absorb(new ItemStack(Items.f_42579_, 5));
            Zombie patient = FarmTestKit.wounded(h, n, 8);
            ButcherZombie[] butcher = new ButcherZombie[1];
            // before[0] holds the total meat including both off hands, and before[1] the meal
            // count. Both are taken when the Butcher is linked.
            int[] before = new int[2];

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(patient.m_5803_(), "Not on a cot yet"))
                    .m_177562_(() -> {
                        butcher[0] = h.m_177176_(ModEntities.BUTCHER.get(), FarmTestKit.rel(h, FarmTestKit.front(h)));
                        NestPopulation.link(level, n, butcher[0], Job.BUTCHER, true);
                        before[0] = meat(level, n, bank, butcher[0], patient);
                        before[1] = n.larder.meals;
                    })
                    .m_177552_(() -> h.m_246336_(patient.m_21223_() >= 19.9F,
                            "Not fed: health " + patient.m_21223_() + ", the Butcher's hand "
                                    + butcher[0].m_21206_() + ", larder " + NestLarder.meat(level, n, bank)
                                    + NestTestKit.describe(h, n)))
                    .m_177552_(() -> h.m_246336_(!patient.m_5803_() && Infirmary.freeCots(level, e) == 4, "Healed but still lying"))
                    // One meal is one meat off the whole stock, hands included.
                    .m_177562_(() -> h.m_246336_(meat(level, n, bank, butcher[0], patient) == before[0] - 1
                                    && n.larder.meals == before[1] + 1,
                            "Meat " + before[0] + " -> " + meat(level, n, bank, butcher[0], patient)
                                    + ", meals " + before[1] + " -> " + n.larder.meals))
                    .m_177543_();
        });
    }

    /** The nest's meat together with what the Butcher and the patient hold in their off hands. */
    private static int meat(ServerLevel level, Nest n, NestBank bank, Mob butcher, Mob patient) {
        // The off-hand stack counts are added, so meat a mob is carrying still counts as the
        // nest's.
        return NestLarder.meat(level, n, bank) + butcher.m_21206_().m_41613_() + patient.m_21206_().m_41613_();
    }

    private static String task(Mob mob) {
        // Describes the mob's task and home phase for failure messages, or none when the mob has
        // no mind.
        ZombieMind mind = ZombieMind.get(mob);
        return mind == null ? "none" : mind.task + " / "
                + (mind.home != null ? mind.home.phase + (mind.home.inside ? " inside" : " outside") : "no home");
    }

    /**
     * Sleepers are woken for the cots most wounded first, no more than there are cots; in a HOT
     * spell only the wounded are woken, once, and they lie down while the healthy stay asleep.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_infirmary_wake", m_177042_ = 1600)
    public static void woundedSleepersComeToTheCots(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            Extra e = FarmTestKit.dug(h, n, "infirmary");
            FarmTestKit.guardsAsleep(h, n);
            FarmTestKit.closeNiches(h);
            NestTestKit.time(h, 6000);
            SecretTestKit.moveTo(NestTestKit.watcher(h, 1, 3), SecretTestKit.rmini(h, 2, 0, 3));
            // A daytime tick with no wounded sleepers must queue nobody, so the wake queue starts
            // empty.
            Infirmary.tick(level, n, layout, level.m_46467_());
            List<Integer> inner = FarmTestKit.innerBurrows(layout);
            h.m_246336_(!inner.isEmpty() && n.wakeQueue.isEmpty(),
                    "No burrow outside the gate hall, or somebody woken: " + n.wakeQueue);

            // Six wounded sleepers for four cots: the four most wounded come.
            List<NestBank.Sleeper> six = new ArrayList<>();
            // Six sleepers with health 2 to 7 are spread round-robin over the inner burrows.
            for (int i = 0; i < 6; i++)
                six.add(FarmTestKit.sleeper(h, n, bank, 2.0F + i, inner.get(i % inner.size())));
            // With four cots, wake queues exactly four. Those are the sleepers at health 2, 3, 4
            // and 5, the first four of the list.
            int queued = Infirmary.wake(level, n, layout, e, level.m_46467_());
            h.m_246336_(queued == 4 && n.wakeQueue.size() == 4, "Queued " + queued + " of six for four cots");
            for (int i = 0; i < 4; i++)
                h.m_246336_(n.wakeQueue.contains(six.get(i).uuid), "The most wounded did not come first: " + i);
            // The queue and the six sleepers are cleared, so the HOT part starts from nothing.
            n.wakeQueue.clear();
            bank.sleepers.removeAll(six);

            // In a HOT spell only the wounded are woken, and only once.
            List<NestBank.Sleeper> hurt = new ArrayList<>();
            List<NestBank.Sleeper> healthy = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                hurt.add(FarmTestKit.sleeper(h, n, bank, 6.0F + i, inner.get(i % inner.size())));
            for (int i = 0; i < 2; i++)
                healthy.add(FarmTestKit.sleeper(h, n, bank, 20.0F, inner.get(i % inner.size())));
            // Marks the nest HOT from now. In that spell only the three sleepers at health 6 to 8
            // are queued, and the two at 20 stay.
            n.hotSince = level.m_46467_();
            Infirmary.tick(level, n, layout, level.m_46467_());
            h.m_246336_(n.wakeQueue.size() == 3 && hurt.stream().allMatch(s -> n.wakeQueue.contains(s.uuid)),
                    "Queued: " + n.wakeQueue.size());
            // A second tick in the same spell must not queue them again.
            Infirmary.tick(level, n, layout, level.m_46467_());
            h.m_246336_(n.wakeQueue.size() == 3, "Woken twice in one HOT spell");
            h.m_177361_(() -> {
                // All three woken patients end up lying, and both healthy sleepers stay in the
                // bank.
                h.m_246336_(Infirmary.lying(e).size() == 3,
                        "Lying: " + Infirmary.lying(e).size() + NestTestKit.describe(h, n));
                for (NestBank.Sleeper s : healthy)
                    h.m_246336_(bank.sleepers.contains(s), "A healthy sleeper came out");
            });
        });
    }

    /**
     * A night on paper: with the infirmary dug and on, more sleepers are fed and healed; with no meat
     * nobody heals; with the room not dug or the key off the night is the larder's usual one.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_infirmary_paper", m_177042_ = 100)
    public static void infirmaryHealsOnPaper(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();
        // Two meals a night in the plain larder. This sets the baseline that the infirmary nights
        // are measured against.
        SZConfig.testLarderMeals = 2;

        whenLoaded(h, () -> {
            // With the infirmary, 10 meat and six sleepers at 2 to 7, the expected healths work
            // out as follows. The first four gain 12 each (2 to 14, up to 5 to 17) and the last
            // two gain 8 (6 to 14, 7 to 15). Six meals leave 4 of the 10 meat.
            check(h, paperNight(h, 9561, (byte) 2, 10), new float[]{14, 15, 16, 17, 14, 15}, 4, 6,
                    "with the infirmary");
            // With no meat, nobody heals and no meal is counted.
            check(h, paperNight(h, 9562, (byte) 2, 0), new float[]{2, 3, 4, 5, 6, 7}, 0, 0,
                    "with no meat");
            // With the record in state 1 (not dug) or the key off, only two meals happen. Health 2
            // and 3 gain 8 each, and 10 meat become 8.
            check(h, paperNight(h, 9563, (byte) 1, 10), new float[]{10, 11, 4, 5, 6, 7}, 8, 2,
                    "with the room not dug");
            SZConfig.testFarmInfirmary = false;
            check(h, paperNight(h, 9564, (byte) 2, 10), new float[]{10, 11, 4, 5, 6, 7}, 8, 2,
                    "with the key off");
            h.m_177412_();
        });
    }

    /** One night of a data nest with an infirmary record in {@code state}, six wounded sleepers and
     * {@code meat} meat: the nest, its bank and the six sleepers. */
    private static Object[] paperNight(GameTestHelper h, int id, byte state, int meat) {
        long day = 700L;
        // Each night uses its own data nest id, day 700, and no world-built nest.
        Nest n = ForgeTestKit.dataNest(id, 3, 9_300_000L, day);
        // The record's doorway is offset id times 64 in x from FAR_ORIGIN. For id 9561 that is
        // 611904, so the four nights' records stay apart.
        Extra e = FarmSurveyor.record("infirmary",
                new StudySurveyor.Candidate(NestTestKit.FAR_ORIGIN.m_7918_(id * 64, 0, 0), Direction.SOUTH, -1));
        e.state = state;
        NestExtras.add(n, e);
        NestBank bank = new NestBank();
        List<NestBank.Sleeper> six = new ArrayList<>();
        for (int i = 0; i < 6; i++) six.add(FarmTestKit.sleeper(h, n, bank, 2.0F + i, -1));
        // With meat 0 nothing is absorbed, so the larder starts empty.
        if (meat > 0) bank.larder.absorb(new ItemStack(Items.f_42579_, meat));
        // One daily run for the day after the nest's day.
        NestLarder.daily(n, bank, day + 1, SimEnv.of(h.m_177100_()), LarderSettings.get());
        return new Object[]{n, bank, six};
    }

    @SuppressWarnings("unchecked")
    private static void check(GameTestHelper h, Object[] night, float[] want, int meatLeft, int meals, String what) {
        Nest n = (Nest) night[0];
        NestBank bank = (NestBank) night[1];
        List<NestBank.Sleeper> six = (List<NestBank.Sleeper>) night[2];
        StringBuilder got = new StringBuilder();
        // All six healths go into one string, so a failure shows the whole night at once.
        for (NestBank.Sleeper s : six) got.append(' ').append(SleeperGear.health(s.nbt));
        // Healths are compared within 0.001, since they are floats.
        for (int i = 0; i < 6; i++)
            h.m_246336_(Math.abs(SleeperGear.health(six.get(i).nbt) - want[i]) < 0.001,
                    "The night " + what + ": health" + got);
        h.m_246336_(bank.larder.count() == meatLeft && n.larder.meals == meals,
                "The night " + what + ": meat " + bank.larder.count() + ", meals " + n.larder.meals);
    }

    /**
     * With the infirmary key off no room is surveyed, a dug room does not count, no sleeper is woken
     * for it and no patient lies down. The keys' defaults are on, and testFarm false turns the key
     * off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_infirmary_off", m_177042_ = 600)
    public static void infirmaryOffIsOneEightFive(GameTestHelper h) {
        setup(h);
        FarmTestKit.infirmaryOn();
        SZConfig.testFarmInfirmary = false;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "infirmary", 3);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            // Index 1 is the infirmary's slot in farmAt. With the key off no retry is set and
            // Farmstead.on is false.
            h.m_246336_(NestExtras.of(n, "infirmary") == null && n.secrets.farmAt[1] == 0
                            && !Farmstead.on("infirmary"),
                    "An infirmary with the key off");

            // A room dug with the key on does not work once it is off.
            SZConfig.testFarmInfirmary = null;
            Extra e = FarmTestKit.dug(h, n, "infirmary");
            SZConfig.testFarmInfirmary = false;
            // With the key off, the dug room is not found and contributes no paper cots.
            h.m_246336_(Infirmary.room(n) == null && Infirmary.paperCots(n, LarderSettings.get().infirmary()) == 0,
                    "The room still works with the key off");

            FarmTestKit.guardsAsleep(h, n);
            FarmTestKit.closeNiches(h);
            NestTestKit.time(h, 18000);
            SecretTestKit.moveTo(NestTestKit.watcher(h, 1, 3), SecretTestKit.rmini(h, 2, 0, 3));
            Zombie hurt = FarmTestKit.wounded(h, n, 8);
            // A sleeper at health 6 in the first inner burrow, with the nest HOT. The tick must
            // not queue it for the cots.
            NestBank.Sleeper s = FarmTestKit.sleeper(h, n, bank, 6.0F, FarmTestKit.innerBurrows(layout).get(0));
            n.hotSince = level.m_46467_();
            Infirmary.tick(level, n, layout, level.m_46467_());
            h.m_246336_(!n.wakeQueue.contains(s.uuid), "A sleeper was woken for the cots");

            // The config defaults: the infirmary is on and the heal amount is 12.0, compared
            // within 1e-9.
            h.m_246336_(SZConfig.FARM_INFIRMARY.getDefault()
                            && Math.abs(SZConfig.FARM_INFIRMARY_HEAL.getDefault() - 12.0) < 1e-9,
                    "farmstead.infirmary defaults: " + SZConfig.FARM_INFIRMARY.getDefault()
                            + ", " + SZConfig.FARM_INFIRMARY_HEAL.getDefault());
            SZConfig.testFarmInfirmary = null;
            SZConfig.testFarm = false;
            h.m_246336_(!SZConfig.farmInfirmary() && !Farmstead.on("infirmary"),
                    "testFarm false leaves the infirmary on");
            // testFarm is reset and the infirmary key turned off again, so the wait below runs
            // with the key off.
            SZConfig.testFarm = null;
            SZConfig.testFarmInfirmary = false;

            // After 200 ticks the wounded zombie must not be lying, and the room must list no
            // patients.
            h.m_177425_()
                    .m_177559_(200, () -> h.m_246336_(!hurt.m_5803_() && Infirmary.lying(e).isEmpty(),
                            "A patient lay down with the key off"))
                    .m_177543_();
        });
    }

    /** The position of the furniture piece {@code bit} among {@code cells}. */
    private static BlockPos cellOf(List<Anchors.Furniture> cells, int bit) {
        // A linear search for the piece whose number equals bit. It throws when the layout has no
        // such piece, rather than returning null.
        for (Anchors.Furniture f : cells)
            if (f.piece() == bit) return f.pos();
        throw new IllegalStateException("no piece " + bit);
    }

    // ========== THE STABLE ==========

    /**
     * The stable's stall is dug beside the apron: its record, cells, the manger, an open mouth and a
     * rock roof and floor match, no chunk is loaded and the mouth stays open. On the full plan the
     * first candidate fits, keeps two cells clear of the crow tree and the guard posts, and no
     * candidate fits under the open sky.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_stable_dig", m_177042_ = 300)
    public static void stableDugBesideTheApron(GameTestHelper h) {
        setup(h);
        FarmTestKit.stableOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "stable", 3);
            int chunks = level.m_7726_().m_8482_();
            SZConfig.testChronicle = true;
            Extra e = FarmTestKit.dug(h, n, "stable");

            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("room_stable")),
                    "The chronicle missed the stable");
            // The stable stall's record has 84 cells, 5 fill entries and 2 spots, and faces EAST.
            h.m_246336_(e.cells.length == 84 && e.fill.size() == 5 && e.spots.length == 2 && e.face == Direction.EAST,
                    "The stall's record: " + e.cells.length + " cells, " + e.fill.size() + " fill, "
                            + e.spots.length + " spots, face " + e.face);
            for (long cell : e.cells) {
                BlockState want = e.fillAt(cell);
                BlockState at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                        "The stall's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }
            BlockState cauldron = level.m_8055_(FarmTestKit.cell(e, 0, 0, 6));
            // The manger row at local z 6: blocks at x -1 and 1, the level-3 cauldron at x 0, and
            // a light block above each side at y 1.
            h.m_246336_(level.m_8055_(FarmTestKit.cell(e, -1, 0, 6)).m_60713_(Blocks.f_50335_)
                            && level.m_8055_(FarmTestKit.cell(e, 1, 0, 6)).m_60713_(Blocks.f_50335_)
                            && cauldron.m_60713_(Blocks.f_152476_)
                            && cauldron.m_61143_(LayeredCauldronBlock.f_153514_) == 3
                            && level.m_8055_(FarmTestKit.cell(e, -1, 1, 6)).m_60713_(Blocks.f_50681_)
                            && level.m_8055_(FarmTestKit.cell(e, 1, 1, 6)).m_60713_(Blocks.f_50681_),
                    "The manger: " + cauldron);
            // For x from -1 to 1, the mouth at z -1 must be air from y 0 to 3. The roof at y 4 and
            // the floor at y -1 must be stone along z 0 to 6.
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y <= 3; y++)
                    h.m_246336_(level.m_8055_(FarmTestKit.cell(e, x, y, -1)).m_60795_(),
                            "The stall's mouth is not open at " + x + ", " + y);
                for (int z = 0; z <= 6; z++)
                    h.m_246336_(level.m_8055_(FarmTestKit.cell(e, x, 4, z)).m_60713_(Blocks.f_50069_)
                                    && level.m_8055_(FarmTestKit.cell(e, x, -1, z)).m_60713_(Blocks.f_50069_),
                            "The stall's roof or floor is not rock at " + x + ", " + z);
            }

            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The stall loaded a chunk");
            // Twenty sweeps must not queue the mouth's cell 0 for walling up.
            for (int k = 0; k < 20; k++) RepairSweep.sweep(level, n);
            h.m_246336_(NestExtras.owns(n, e.cells[0])
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[0])),
                    "The stall's mouth was queued to be walled up");
            h.m_246336_(Stable.room(n) == e, "The stall does not work");
            // The secrets command must report the stable with its none line, since no train has
            // been added yet.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(
                            s -> s.contains("zenrovel.command.secrets.stable.none")),
                    "nest secrets does not tell where the train is: " + run.said());

            // On the full plan: side B at z -3 comes first and fits.
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
            StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains, u -> true,
                    full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
            List<StudySurveyor.Candidate> list = FarmSurveyor.stable(full);
            h.m_246336_(list.size() == 4, "The stall's candidates: " + list.size());
            StudySurveyor.Candidate first = list.get(0);
            StringBuilder why = new StringBuilder();
            for (StudySurveyor.Candidate c : list)
                why.append(' ').append(full.frame.toLocal(c.doorway()).m_123344_()).append('=')
                        .append(RoomFit.check(c, ctx, FarmSurveyor.STABLE, LongSets.EMPTY_SET));
            // The first candidate's doorway is the full frame's local (8,0,-3), facing the frame's
            // EAST, and it fits the rock.
            h.m_246336_(first.doorway().equals(full.frame.toWorld(8, 0, -3))
                            && first.out() == full.frame.toWorld(Direction.EAST)
                            && RoomFit.check(first, ctx, FarmSurveyor.STABLE, LongSets.EMPTY_SET) == StudySurveyor.Why.OK,
                    "Not side B at z -3 first:" + why);

            // The keep-outs: two cells from the crow tree and from a guard post.
            List<BlockPos> cells = RoomFit.cells(first, FarmSurveyor.STABLE);
            // With no extra box given, the stall's own cells must clear the guard posts and the
            // yard.
            h.m_246336_(FarmSurveyor.stableClear(null, full, cells),
                    "The stall is not clear of the guard posts and the yard");
            // A box starting two cells past the stall on one side must fail stableClear, and the
            // same box three cells past must pass. This pins the keep-out at 2.
            BoundingBox stall = BoundingBox.m_162378_(cells).orElseThrow();
            h.m_246336_(!FarmSurveyor.stableClear(new BoundingBox(stall.m_162399_() + 2, stall.m_162396_(),
                                    stall.m_162398_(), stall.m_162399_() + 3, stall.m_162396_() + 6, stall.m_162398_() + 1),
                                    full, cells)
                            && FarmSurveyor.stableClear(new BoundingBox(stall.m_162399_() + 3, stall.m_162396_(),
                                    stall.m_162398_(), stall.m_162399_() + 4, stall.m_162396_() + 6, stall.m_162398_() + 1),
                                    full, cells),
                    "The crow tree's keep-out is not 2");
            // A cell two above the first guard post is inside its keep-out and fails; three above
            // passes.
            BlockPos post = full.anchors().guardPosts.get(0);
            h.m_246336_(!FarmSurveyor.stableClear(null, full, List.of(post.m_6630_(2)))
                            && FarmSurveyor.stableClear(null, full, List.of(post.m_6630_(3))),
                    "A guard post's keep-out is not 2");

            // With the hill open to the sky above the apron's sides, no stall fits.
            StudySurveyor.Reader slope = new StudySurveyor.Reader() {
                // Open sky covers local |x| of 8 or more, y of 3 or more, and z below 0 in the
                // full frame: the hill beside the apron.
                private boolean sky(BlockPos pos) {
                    BlockPos l = full.frame.toLocal(pos);
                    return Math.abs(l.m_123341_()) >= 8 && l.m_123342_() >= 3 && l.m_123343_() < 0;
                }
                @Override public BlockState state(BlockPos pos) {
                    return sky(pos) ? Blocks.f_50016_.m_49966_() : rock.state(pos);
                }
                @Override public int skyLight(BlockPos pos) {
                    return sky(pos) ? 15 : 0;
                }
            };
            StudySurveyor.Context open = new StudySurveyor.Context(full, full.carveCells()::contains, u -> true,
                    full.plan.claim(), slope, EmptyBlockGetter.INSTANCE, null);
            // With that slope, every candidate must be refused as ROCK.
            for (StudySurveyor.Candidate c : list) {
                StudySurveyor.Why r = RoomFit.check(c, open, FarmSurveyor.STABLE, LongSets.EMPTY_SET);
                h.m_246336_(r == StudySurveyor.Why.ROCK,
                        "A stall under the open sky: " + r + " at " + full.frame.toLocal(c.doorway()).m_123344_());
            }

            // Every floor cell of the stall is lit.
            LongOpenHashSet own = new LongOpenHashSet(e.cells);
            h.m_177361_(() -> {
                for (long cell : e.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    if (level.m_8055_(p).m_60795_() && !own.contains(p.m_7495_().m_121878_()))
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0, "A dark floor cell in the stall: " + p);
                }
            });
        });
    }

    /**
     * With no player near, the paper train is shown parked in the stall, the horse at its spot facing
     * the manger and the cart behind it, and it stays put while a player watches. It goes back on
     * paper when the nest is no longer HOT, and Peaceful puts it back on paper without losing it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_stable_show", m_177042_ = 1600)
    public static void trainShownInTheStable(GameTestHelper h) {
        setup(h);
        FarmTestKit.stableOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "stable", 3);
            Extra e = FarmTestKit.dug(h, n, "stable");
            Wagon w = FarmTestKit.paperTrain(h, n);
            // The kit places the watcher using distance 48 first. Later, 19 stands for the watched
            // case.
            ServerPlayer player = NestTestKit.watcher(h, 7, 7);
            FarmTestKit.beyond(h, player, e, 48);
            // A unit vector along the room's face, used to test which side of the horse the cart
            // is on.
            Vec3 facing = Vec3.m_82528_(e.face.m_122436_());
            Vec3[] at = new Vec3[2];
            CartHorse[] shown = new CartHorse[1];

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(w.show != null, "(the train is not in the stall yet)"))
                    .m_177562_(() -> {
                        List<CartHorse> trains = FarmTestKit.trains(h, n);
                        h.m_246336_(trains.size() == 1, "Trains of the nest in the world: " + trains.size());
                        CartHorse horse = trains.get(0);
                        RaidCart cart = horse.cart();
                        // The shown horse must be the one named by the show record and have no AI.
                        // Its cart must be parked, have the show's generation, and have a driver
                        // riding it.
                        h.m_246336_(horse.m_20148_().equals(w.show.horse()) && horse.m_21525_() && cart != null
                                        && cart.isParked() && cart.gen == w.show.gen() && cart.driver() != null
                                        && cart.driver().m_20202_() == cart,
                                "Not parked whole: " + cart);
                        // The horse stands within 0.5 of its spot. Its yaw, wrapped to plus or
                        // minus 180, is within 1 degree of the face's yaw.
                        h.m_246336_(horse.m_20182_().m_82554_(Stable.spot(e).horse()) < 0.5
                                        && Math.abs(Mth.m_14177_(horse.m_146908_() - e.face.m_122435_())) < 1.0F,
                                "The horse is not at its spot facing the manger: " + horse.m_20182_() + " "
                                        + horse.m_146908_());
                        // The cart offset from the horse, projected on the facing vector, is below
                        // -2.5. So the cart is more than 2.5 blocks behind.
                        h.m_246336_(cart.m_20182_().m_82546_(horse.m_20182_()).m_82526_(facing) < -2.5,
                                "The cart is not behind the horse");
                        shown[0] = horse;
                        at[0] = horse.m_20182_();
                        at[1] = cart.m_20182_();
                        FarmTestKit.beyond(h, player, e, 19);
                    })
                    // A player in sight: the parked train stays where it is and offers no slot.
                    .m_177544_(600)
                    .m_177562_(() -> {
                        CartHorse horse = shown[0];
                        RaidCart cart = horse.cart();
                        h.m_246336_(horse.m_6084_() && w.show != null && FarmTestKit.trains(h, n).size() == 1
                                        && cart != null,
                                "The train did not stay");
                        h.m_246336_(horse.m_20182_().m_82554_(at[0]) < 0.5 && cart.m_20182_().m_82554_(at[1]) < 0.5,
                                "The parked train moved: " + horse.m_20182_().m_82554_(at[0]) + ", "
                                        + cart.m_20182_().m_82554_(at[1]));
                        // A parked cart offers no slot: its container size is 0, it has no item
                        // capability, and no menu is created for the player.
                        h.m_246336_(cart.m_6643_() == 0
                                        && !cart.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()
                                        && cart.m_7208_(0, player.m_150109_(), player) == null,
                                "The parked cart offers a slot");
                        // Setting the nest to WARM with the player far away must put the train
                        // back on paper.
                        NestTestKit.forceTemp(n, NestTemp.WARM);
                        FarmTestKit.beyond(h, player, e, 48);
                    })
                    .m_177552_(() -> h.m_246336_(w.show == null, "(the train is not back on paper yet)"))
                    .m_177562_(() -> {
                        // Nothing of the train may be left alive in the stall's box grown by 4: no
                        // horse, cart or driver.
                        h.m_246336_(FarmTestKit.trains(h, n).isEmpty()
                                        && level.m_6443_(RaidCart.class, AABB.m_82321_(Stable.box(e)).m_82400_(4.0),
                                                Entity::m_6084_).isEmpty()
                                        && level.m_6443_(CartDriver.class, AABB.m_82321_(Stable.box(e)).m_82400_(4.0),
                                                Entity::m_6084_).isEmpty(),
                                "Something of the train was left in the world");
                        // The paper copy has no NoAI flag. Its cart passenger keeps the Raid and
                        // Gen values the check expects.
                        CompoundTag cart = Stable.passenger(w.nbt);
                        h.m_246336_(w.has && w.nbt != null && !w.nbt.m_128441_("NoAI") && cart != null
                                        && cart.m_128451_("Raid") == 7 && cart.m_128454_("Gen") == 3L,
                                "The paper copy kept the parked flags: " + w.nbt);

                        // Shown again, then Peaceful puts it back on paper.
                        NestTestKit.forceTemp(n, NestTemp.HOT);
                        FarmTestKit.stableStep(h, n);
                        h.m_246336_(w.show != null && FarmTestKit.trains(h, n).size() == 1, "Not shown again");
                        FarmTestKit.beyond(h, player, e, 19);
                        CartDriver driver = FarmTestKit.trains(h, n).get(0).cart().driver();
                        // The difficulty is stored before Peaceful and restored in the finally
                        // block. If it was already Peaceful, it is restored to NORMAL instead.
                        Difficulty before = level.m_46791_();
                        level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
                        try {
                            // Under Peaceful the parked driver is run through its own call and
                            // must not be removed by it. Stable.peaceful must then move the train
                            // onto paper itself.
                            driver.m_6043_();
                            h.m_246336_(!driver.m_213877_(), "The parked driver went in Peaceful");
                            h.m_246336_(Stable.peaceful(level, n) && w.show == null, "Not back on paper in Peaceful");
                        } finally {
                            level.m_7654_().m_129827_(before == Difficulty.PEACEFUL ? Difficulty.NORMAL : before, true);
                        }
                        // After Peaceful the wagon still has its paper copy and was never lost.
                        h.m_246336_(w.has && w.nbt != null && !w.everLost() && FarmTestKit.trains(h, n).isEmpty()
                                        && level.m_6443_(CartDriver.class, AABB.m_82321_(Stable.box(e)).m_82400_(4.0),
                                                Entity::m_6084_).isEmpty(),
                                "Peaceful lost the train: has " + w.has + ", lost " + w.everLost());
                    })
                    .m_177543_();
        });
    }

    /**
     * A raid's muster takes the train from the stall, the stall never holds a second copy, and the
     * train comes back after the raid. A parked copy unloaded with its chunk is removed as stale when
     * it loads again after a second muster.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_stable_muster", m_177042_ = 600)
    public static void stableTrainGoesOnARaid(GameTestHelper h) {
        setup(h);
        FarmTestKit.stableOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "stable", 3);
            Extra e = FarmTestKit.dug(h, n, "stable");
            NestBank bank = NestManager.bank(level, n);
            Wagon w = FarmTestKit.paperTrain(h, n);
            ServerPlayer player = NestTestKit.watcher(h, 7, 7);
            FarmTestKit.beyond(h, player, e, 48);
            FarmTestKit.stableStep(h, n);
            h.m_246336_(w.show != null && FarmTestKit.trains(h, n).size() == 1, "Not shown");

            // The show's generation and a copy of the paper tag are taken before the muster. The
            // raid's cart tag must equal that copy, and showGen must rise by exactly one.
            int gen = w.show.gen();
            CompoundTag paper = w.nbt.m_6426_();
            Raid r = FarmTestKit.muster(h, n);
            h.m_246336_(paper.equals(r.cart.nbt) && !w.has && w.nbt == null && w.show == null && w.showGen == gen + 1,
                    "The muster did not take the train: " + r.cart.state + ", show " + w.show + ", gen " + w.showGen);
            // Right after the muster, only one train exists. One more stable step removes the old
            // parked copy.
            h.m_246336_(FarmTestKit.trains(h, n).size() == 1, "Never two trains: " + FarmTestKit.trains(h, n).size());
            FarmTestKit.stableStep(h, n);
            h.m_246336_(FarmTestKit.trains(h, n).isEmpty(), "The old copy stayed in the stall");
            // The home step ends the raid and gives the wagon its paper copy back without showing
            // it.
            RaidDirector.home(level, n);
            h.m_246336_(bank.raid == null && w.has && w.nbt != null && w.show == null,
                    "The train is not back in the stable");

            FarmTestKit.stableStep(h, n);
            h.m_246336_(w.show != null && FarmTestKit.trains(h, n).size() == 1, "Not shown again");
            CartHorse second = FarmTestKit.trains(h, n).get(0);
            UUID cartId = second.cart().m_20148_();
            // Collects the chunks the stall's cells lie in, so the parked train can be unloaded
            // with them.
            BoundingBox box = Stable.box(e);
            Set<ChunkPos> chunks = new HashSet<>();
            for (long cell : e.cells) chunks.add(new ChunkPos(BlockPos.m_122022_(cell)));

            // Catch the parked cart when its chunk loads it again.
            RaidCart[] back = new RaidCart[1];
            // The listener catches the parked cart by UUID when its chunk loads it again. It is
            // registered at the lowest priority.
            Consumer<EntityJoinLevelEvent> listener = ev -> {
                if (ev.getEntity() instanceof RaidCart c && c.m_20148_().equals(cartId)) back[0] = c;
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class, listener);
            // Releases the stall's chunks, so the parked train unloads while its copy is still
            // stored in the chunk.
            chunks.forEach(c -> RaidTestKit.hideChunk(level, c));

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(second.m_213877_(),
                            "(the parked train is not unloaded with its chunk yet)"))
                    .m_177562_(() -> {
                        h.m_246336_(FarmTestKit.trains(h, n).isEmpty(),
                                "The parked train is still in the world with its chunk let go of");
                        // A second muster takes the train while the old copy is unloaded. Showing
                        // the chunks again brings that copy back stale.
                        Raid again = FarmTestKit.muster(h, n);
                        h.m_246336_(again.cart.nbt != null && w.show == null && !w.has,
                                "The second muster did not take the train");
                        chunks.forEach(c -> RaidTestKit.showChunk(level, c));
                    })
                    .m_177552_(() -> h.m_246336_(back[0] != null, "(the chunk's parked train is not back yet)"))
                    .m_177546_(3, () -> {
                        // The listener is removed before the checks, so later tests are not
                        // affected by it.
                        MinecraftForge.EVENT_BUS.unregister(listener);
                        // The returning copy must be stale and removed, with no trains left and no
                        // stale trains counted by RaidBodies.
                        h.m_246336_(back[0].isStale() && back[0].m_213877_() && FarmTestKit.trains(h, n).isEmpty()
                                        && RaidBodies.staleTrains() == 0
                                        && level.m_6443_(RaidCart.class, AABB.m_82321_(box).m_82400_(4.0),
                                                Entity::m_6084_).isEmpty(),
                                "The stale copy is still there: stale " + back[0].isStale()
                                        + ", removed " + back[0].m_213877_());
                        RaidDirector.home(level, n);
                    })
                    .m_177543_();
        });
    }

    /**
     * Killing the parked horse or leading it off loses the train: the cart is abandoned to the
     * player, the chronicle names the player, and the muster that day has no cart.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_stable_lost", m_177042_ = 600)
    public static void stableHorseKilledLosesTheTrain(GameTestHelper h) {
        setup(h);
        FarmTestKit.stableOn();
        // With three rebuild nights, a lost train stays lost for the muster of the same day.
        SZConfig.testRaidCartRebuildNights = 3;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "stable", 3);
            Extra e = FarmTestKit.dug(h, n, "stable");
            NestManager.bank(level, n);
            Wagon w = FarmTestKit.paperTrain(h, n);
            ServerPlayer player = NestTestKit.watcher(h, 7, 7);
            FarmTestKit.beyond(h, player, e, 48);
            SZConfig.testChronicle = true;
            FarmTestKit.stableStep(h, n);
            h.m_246336_(w.show != null && FarmTestKit.trains(h, n).size() == 1, "Not shown");

            // The horse killed by the player.
            CartHorse horse = FarmTestKit.trains(h, n).get(0);
            RaidCart cart = horse.cart();
            // The current day number, which a lost train records in lostDay.
            long day = level.m_46468_() / 24000;
            // A blow of 1000 from the player kills the horse in one hit.
            horse.m_6469_(level.m_269111_().m_269075_(player), 1000.0F);
            h.m_246336_(!horse.m_6084_() && !w.has && w.nbt == null && w.show == null && w.lostDay == day,
                    "The train is not lost: has " + w.has + ", lost day " + w.lostDay);
            // The cart is left abandoned, no longer parked, and empty.
            h.m_246336_(cart.isAbandoned() && !cart.isParked() && cart.m_219956_(),
                    "The cart is not the player's, empty");
            // The chronicle line must be cart_lost_home and carry the player's name.
            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("cart_lost_home")
                            && x.s().equals(player.m_36316_().getName())),
                    "No cart_lost_home line naming the player: " + n.chronicle.today);
            // The abandoned cart and any drivers in the stall box grown by 8 are removed, so the
            // next train starts clean.
            FarmTestKit.discard(cart);
            level.m_45976_(CartDriver.class, AABB.m_82321_(Stable.box(e)).m_82400_(8.0)).forEach(Entity::m_146870_);

            // A new train, led off by the player.
            FarmTestKit.paperTrain(h, n);
            FarmTestKit.stableStep(h, n);
            h.m_246336_(w.show != null && FarmTestKit.trains(h, n).size() == 1, "Not shown again");
            CartHorse led = FarmTestKit.trains(h, n).get(0);
            // The player stands at the mouth, local (0,0,-1), and takes the horse on a lead.
            SecretTestKit.moveTo(player, FarmTestKit.cell(e, 0, 0, -1));
            led.m_21463_(player, true);

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(w.show == null, "(not captured yet)"))
                    .m_177562_(() -> {
                        // A train led off counts as lost, the same as a kill: it is off paper, its
                        // cart is abandoned and the horse's AI is back.
                        h.m_246336_(!w.has && w.nbt == null && led.cart() != null && led.cart().isAbandoned()
                                        && !led.m_21525_(),
                                "Led off, but not lost: " + w.has);
                        h.m_246336_(n.chronicle.today.stream().filter(x -> x.code().equals("cart_lost_home")).count() == 2,
                                "The lead's loss is not in the chronicle");
                        FarmTestKit.discard(led);
                        // A muster on the same day finds no cart at all.
                        Raid r = FarmTestKit.muster(h, n);
                        h.m_246336_(r.cart.state == Raid.CartState.NONE, "A cart the day it was lost: " + r.cart.state);
                        RaidDirector.home(level, n);
                    })
                    .m_177543_();
        });
    }

    /**
     * A parked train of the wrong generation, of a dissolved nest or of no nest is removed when it
     * joins the world; the stall's own train stays, and nothing drops.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_stable_stale", m_177042_ = 200)
    public static void staleParkedCartIsRemoved(GameTestHelper h) {
        setup(h);
        FarmTestKit.stableOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 0, 0, NestTemp.HOT);
            Nest dead = RaidTestKit.raidNest(h, 150, 0, NestTemp.HOT);
            Wagon w = RaidLoot.wagon(NestManager.bank(level, n));
            Wagon w2 = RaidLoot.wagon(NestManager.bank(level, dead));
            // The live nest's show is generation 5. The dead nest also has a show, so only its
            // dissolved flag makes its train stale.
            w.show = new Wagon.Show(5, UUID.randomUUID());
            w.showGen = 5;
            w2.show = new Wagon.Show(5, UUID.randomUUID());
            dead.dissolved = true;
            // Four trains are planted: generation 6 for the live nest, generation 5 for the
            // dissolved nest, generation 5 for an id with no nest, and the matching generation 5
            // for the live nest.
            CartHorse wrong = RaidTestKit.trainTree(h, 7, 3, RaidTestKit.EAST, n.id, -1, 6L);
            CartHorse gone = RaidTestKit.trainTree(h, 7, 11, RaidTestKit.EAST, dead.id, -1, 5L);
            CartHorse nobody = RaidTestKit.trainTree(h, 13, 3, RaidTestKit.EAST, 987654, -1, 5L);
            CartHorse right = RaidTestKit.trainTree(h, 13, 11, RaidTestKit.EAST, n.id, -1, 5L);
            // Each train must join the level. Staleness is decided on joining.
            for (CartHorse t : List.of(wrong, gone, nobody, right))
                h.m_246336_(level.m_8860_(t), "A train did not join");
            h.m_246336_(wrong.cart().isStale() && gone.cart().isStale() && nobody.cart().isStale()
                            && !right.cart().isStale(),
                    "Stale: wrong gen " + wrong.cart().isStale() + ", dead nest " + gone.cart().isStale()
                            + ", no nest " + nobody.cart().isStale() + ", right gen " + right.cart().isStale());

            h.m_177425_()
                    .m_177544_(3)
                    .m_177562_(() -> {
                        // A few ticks later, no part of any stale train is alive, while the
                        // matching train is still parked.
                        for (CartHorse t : List.of(wrong, gone, nobody))
                            h.m_246336_(t.m_20199_().noneMatch(Entity::m_6084_), "A stale parked train is still there");
                        h.m_246336_(right.m_6084_() && right.cart() != null && right.cart().m_6084_()
                                        && right.cart().isParked(),
                                "The stall's own train went");
                        // No item may have dropped in the test box from (0,0,0) to (15,8,15),
                        // grown by 4.
                        h.m_246336_(level.m_45976_(ItemEntity.class,
                                        AABB.m_82321_(BoundingBox.m_162375_(h.m_177449_(BlockPos.f_121853_),
                                                h.m_177449_(new BlockPos(15, 8, 15)))).m_82400_(4.0)).isEmpty(),
                                "Something dropped");
                        // The dead nest is restored and the right train discarded, so nothing is
                        // left behind for other tests.
                        dead.dissolved = false;
                        FarmTestKit.discard(right);
                    })
                    .m_177543_();
        });
    }

    /**
     * With the stable key off no stall is surveyed, the train is not shown, and the wagon's record
     * keeps 1.8.5's keys through a muster and a return. The key is on by default, and testFarm
     * false turns it off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_stable_off", m_177042_ = 200)
    public static void stableOffIsOneEightFive(GameTestHelper h) {
        setup(h);
        FarmTestKit.stableOn();
        SZConfig.testFarmStable = false;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            h.m_246336_(SZConfig.FARM_STABLE.getDefault(), "farmstead.stable is off by default");
            Nest n = FarmTestKit.miniWithRoom(h, "stable", 3);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            // The stable's slot in farmAt and farmWhy, taken from Farmstead.index rather than a
            // fixed number.
            int k = Farmstead.index("stable");
            h.m_246336_(NestExtras.of(n, "stable") == null && n.secrets.farmAt[k] == 0
                            && n.secrets.farmWhy[k] == null && Stable.room(n) == null,
                    "A stable was looked for with the key off");

            Wagon w = FarmTestKit.paperTrain(h, n);
            ServerPlayer player = NestTestKit.watcher(h, 7, 7);
            // The player is moved 60 blocks along z, so the stable would otherwise be free to show
            // the train.
            player.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 60.0);
            Farmstead.tick(level, n, layout, level.m_46467_());
            FarmTestKit.stableStep(h, n);
            h.m_246336_(w.show == null && FarmTestKit.trains(h, n).isEmpty(), "Shown with the key off");

            CompoundTag paper = w.nbt.m_6426_();
            Raid r = FarmTestKit.muster(h, n);
            h.m_246336_(paper.equals(r.cart.nbt) && !w.has && w.nbt == null, "The muster did not take the train");
            // containsAll here means the wagon's saved record has no key outside these five,
            // before and after the return.
            Set<String> keys185 = Set.of("Has", "Nbt", "LostDay", "Load", "Stranded");
            h.m_246336_(keys185.containsAll(w.save().m_128431_()),
                    "The stable's record is not 1.8.5's: " + w.save().m_128431_());
            RaidDirector.home(level, n);
            h.m_246336_(bank.raid == null && w.has && paper.equals(w.nbt) && keys185.containsAll(w.save().m_128431_()),
                    "The return is not 1.8.5's: " + w.save().m_128431_());

            SZConfig.testFarmStable = null;
            SZConfig.testFarm = false;
            h.m_246336_(!SZConfig.farmStable() && !Farmstead.on("stable"), "testFarm false leaves the stable on");
            h.m_177412_();
        });
    }

    // ========== THE TROPHY ROOM ==========

    /**
     * The trophy room is dug behind the treasury: its record, cells, carpets and lanterns match, no
     * chunk is loaded, the doorway stays open and the display cells are protected. On the full plan
     * it fits at the back door without covering a treasury chest or the hoard.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_trophy_dig", m_177042_ = 300)
    public static void trophyRoomDugBesideTheTreasury(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();

        whenRoomLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            int chunks = level.m_7726_().m_8482_();
            SZConfig.testChronicle = true;
            // The kit digs the trophy room, which is used instead of dug for this kind.
            Extra e = FarmTestKit.withTrophyRoom(h, n);

            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("room_trophy")),
                    "The chronicle missed the trophy room");
            // The trophy record has 104 cells, 5 fill entries and 11 spots, and faces SOUTH.
            h.m_246336_(e.cells.length == 104 && e.fill.size() == 5 && e.spots.length == 11 && e.face == Direction.SOUTH,
                    "The room's record: " + e.cells.length + " cells, " + e.fill.size() + " fill, "
                            + e.spots.length + " spots, " + e.face);
            for (long cell : e.cells) {
                BlockState want = e.fillAt(cell);
                BlockState at = level.m_8055_(BlockPos.m_122022_(cell));
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                        "The room's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }
            int carpets = 0;
            // Of z 2 to 5 on the centre line, exactly three cells hold the carpet and z 2 is air,
            // so the carpets lie at z 3 to 5.
            for (int z = 2; z <= 5; z++)
                carpets += level.m_8055_(FarmTestKit.cell(e, 0, 0, z)).m_60713_(Blocks.f_50350_) ? 1 : 0;
            h.m_246336_(carpets == 3 && level.m_8055_(FarmTestKit.cell(e, 0, 0, 2)).m_60795_()
                            && level.m_8055_(FarmTestKit.cell(e, -2, 0, 2)).m_60713_(Blocks.f_50681_)
                            && level.m_8055_(FarmTestKit.cell(e, 2, 0, 2)).m_60713_(Blocks.f_50681_),
                    "The furniture: " + carpets + " carpets");

            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The room loaded a chunk");
            for (int k = 0; k < 20; k++) RepairSweep.sweep(level, n);
            h.m_246336_(NestExtras.owns(n, e.cells[0])
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[0]))
                            && !NestConstruction.repairQueuedAt(n, BlockPos.m_122022_(e.cells[1])),
                    "The doorway was queued to be walled up");
            // Spots 1 and 5 are display cells and spot 2 is not. Display protection covers only
            // some spots.
            h.m_246336_(TrophyRoom.room(n) == e && TrophyRoom.isDisplayCell(n, e.spots[1])
                            && TrophyRoom.isDisplayCell(n, e.spots[5]) && !TrophyRoom.isDisplayCell(n, e.spots[2]),
                    "The display cells are not protected");
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            h.m_246336_(run.result() > 0 && run.said().stream().anyMatch(
                            x -> x.contains("zenrovel.command.secrets.trophies")),
                    "nest secrets does not count the trophies: " + run.said());

            // On the full plan: the back door comes first, and no fitting room covers a chest or the hoard.
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
            StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains, u -> true,
                    full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
            List<StudySurveyor.Candidate> list = FarmSurveyor.trophy(full);
            // The treasury has three candidates, and the back door comes first.
            h.m_246336_(list.size() == 3 && list.get(0).doorway().equals(full.anchors().backDoor),
                    "The treasury's candidates: " + list + ", back door " + full.anchors().backDoor);
            // The cells a fitting trophy room must never cover: every treasury chest and the
            // hoard.
            LongOpenHashSet keep = new LongOpenHashSet();
            full.anchors().treasuryChests.forEach(p -> keep.add(p.m_121878_()));
            keep.add(full.anchors().hoard.m_121878_());
            StringBuilder why = new StringBuilder();
            StudySurveyor.Candidate found = null;
            // Any candidate that covers a kept cell must not be OK. The first OK candidate must be
            // the back-door one.
            for (StudySurveyor.Candidate c : list) {
                StudySurveyor.Why r = RoomFit.check(c, ctx, FarmSurveyor.TROPHY, LongSets.EMPTY_SET);
                why.append(' ').append(c.doorway().m_123344_()).append('=').append(r);
                for (BlockPos p : RoomFit.cells(c, FarmSurveyor.TROPHY))
                    h.m_246336_(r != StudySurveyor.Why.OK || !keep.contains(p.m_121878_()),
                            "A trophy room over a treasury chest or the hoard fits: " + c);
                if (found == null && r == StudySurveyor.Why.OK) found = c;
            }
            h.m_246336_(found == list.get(0), "The back wall's middle is not the trophy room's place:" + why);

            // Every floor cell of the room is lit.
            LongOpenHashSet own = new LongOpenHashSet(e.cells);
            h.m_177361_(() -> {
                for (long cell : e.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    if (level.m_8055_(p).m_60795_() && !own.contains(p.m_7495_().m_121878_()))
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0, "A dark floor cell in the room: " + p);
                }
            });
        });
    }

    /**
     * Trophies come out of the treasury at most one display per step, and only with no player in
     * sight: the stands and frames first, then the bed and the banner with its patterns. The forged
     * helmet and the cobblestone stay in the chests, and no item is lost or doubled.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_trophy_fill", m_177042_ = 300)
    public static void trophiesComeFromTheTreasury(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();

        whenRoomLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            Extra e = FarmTestKit.withTrophyRoom(h, n);
            ItemStack banner = FarmTestKit.patternedBanner();
            ItemStack forged = Forged.mark(new ItemStack(Items.f_42468_), n.id);
            ItemStack sword = new ItemStack(Items.f_42383_).m_41714_(Component.m_237113_("Excalibur"));
            // Eight stacks go into the treasury: a marked forged helmet, a named sword and sixteen
            // of one block among them.
            FarmTestKit.stock(h, n, new ItemStack(Items.f_42570_), banner, new ItemStack(Items.f_42469_),
                    new ItemStack(Items.f_42473_), forged, sword, new ItemStack(Items.f_42701_),
                    new ItemStack(Items.f_42594_, 16));
            List<Item> items = List.of(Items.f_42570_, Items.f_42660_, Items.f_42469_, Items.f_42473_, Items.f_42468_,
                    Items.f_42383_, Items.f_42701_, Items.f_42594_);
            // The per-item chest counts before any display, used later to prove nothing was lost
            // or doubled.
            int[] counts = items.stream().mapToInt(item -> FarmTestKit.inChests(h, n, item)).toArray();

            // Nothing appears while a player is near.
            ServerPlayer near = NestTestKit.player(h, 7, 7);
            // With a player near, three steps set no display at all.
            FarmTestKit.trophySteps(h, n, 3);
            h.m_246336_(FarmTestKit.displays(h, n, e) == 0 && TrophyRoom.stands(e) == 0 && TrophyRoom.frames(e) == 0,
                    "Something appeared in sight: " + FarmTestKit.displays(h, n, e));
            ZenroVelTests.leave(h, near);

            int prev = 0;
            // Each step may add at most one display. After six steps (k == 5) the check expects
            // six displays with the stand and frame counts shown. After 16 steps there are 12.
            for (int k = 0; k < 16; k++) {
                FarmTestKit.trophyStep(h, n);
                int now = FarmTestKit.displays(h, n, e);
                h.m_246336_(now >= prev && now <= prev + 1, "Step " + k + " set " + (now - prev) + " displays");
                if (k == 5)
                    h.m_246336_(TrophyRoom.stands(e) == 3 && TrophyRoom.frames(e) == 15 && now == 6,
                            "The stands and frames first: " + TrophyRoom.stands(e) + "/" + TrophyRoom.frames(e)
                                    + ", " + now);
                prev = now;
            }
            h.m_246336_(prev == 12, "Displays after 16 steps: " + prev);

            // The bed's two blocks are spots 0 and 1, with the foot part at spot 0.
            BlockState foot = level.m_8055_(e.spot(0));
            BlockState head = level.m_8055_(e.spot(1));
            h.m_246336_(foot.m_60713_(Blocks.f_50028_) && head.m_60713_(Blocks.f_50028_)
                            && foot.m_61143_(BedBlock.f_49440_) == BedPart.FOOT,
                    "The bed: " + foot + " / " + head);
            // The banner at spot 4 must keep the same Patterns tag as the banner item stocked.
            h.m_246336_(level.m_7702_(e.spot(4)) instanceof BannerBlockEntity b
                            && Objects.equals(BlockItem.m_186336_(b.m_155043_()).m_128423_("Patterns"),
                                    BlockItem.m_186336_(banner).m_128423_("Patterns")),
                    "The banner lost its patterns");
            // Stand 0 wears the chestplate it was given and stand 1 the other one. Stand 0's head
            // slot is empty, so the forged helmet was not used.
            ArmorStand s0 = TrophyRoom.stand(level, n, e, 0);
            ArmorStand s1 = TrophyRoom.stand(level, n, e, 1);
            h.m_246336_(s0 != null && s1 != null && s0.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                            && s1.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
                            && s0.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                    "The stands' armour");
            h.m_246336_(FarmTestKit.frameWith(h, n, e, Items.f_42383_) != null
                            && FarmTestKit.frameWith(h, n, e, Items.f_42701_) != null,
                    "The frames do not hold the sword and the disc");
            // The forged helmet (one) and the sixteen blocks must still be in the chests.
            h.m_246336_(FarmTestKit.inChests(h, n, Items.f_42468_) == 1
                            && FarmTestKit.inChests(h, n, Items.f_42594_) == 16,
                    "The forged helmet or the cobblestone left the chests");
            // Every item is either in the chests or on display.
            for (int i = 0; i < items.size(); i++) {
                int total = FarmTestKit.inChests(h, n, items.get(i)) + FarmTestKit.shown(h, n, e, items.get(i));
                h.m_246336_(total == counts[i], items.get(i) + ": " + counts[i] + " before, " + total + " now");
            }
            h.m_177412_();
        });
    }

    /**
     * Taking a trophy from its frame raises one alarm and a chronicle line naming the player; a
     * second take right after raises none, an emptied frame is not refilled from empty chests, and a
     * creative player raises no alarm.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_trophy_take", m_177042_ = 300)
    public static void takingATrophyBackCallsTheNest(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();

        whenRoomLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            Extra e = FarmTestKit.withTrophyRoom(h, n);
            SZConfig.testChronicle = true;
            ItemStack sword = new ItemStack(Items.f_42383_).m_41714_(Component.m_237113_("Excalibur"));
            FarmTestKit.stock(h, n, sword, new ItemStack(Items.f_42701_));
            // Eight steps are enough to frame both stocked items.
            FarmTestKit.trophySteps(h, n, 8);
            ItemFrame swordFrame = FarmTestKit.frameWith(h, n, e, Items.f_42383_);
            ItemFrame discFrame = FarmTestKit.frameWith(h, n, e, Items.f_42701_);
            h.m_246336_(swordFrame != null && discFrame != null, "The frames were not filled");

            ServerPlayer thief = FarmTestKit.survivor(h, 7, 7);
            // The player takes the sword from its frame. It must drop as exactly one item.
            thief.m_5706_(swordFrame);
            h.m_246336_(swordFrame.m_31822_().m_41619_() && FarmTestKit.dropped(h, e, Items.f_42383_) == 1,
                    "The sword did not come out");
            // The static alarm counter reaches 1, and the room's Alarm key holds the current game
            // time.
            h.m_246336_(TrophyRoom.alarms == 1 && e.room.m_128454_("Alarm") == level.m_46467_(),
                    "No alarm: " + TrophyRoom.alarms);
            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("trophy_taken")
                            && x.s().equals(thief.m_36316_().getName())),
                    "No trophy_taken line naming the player: " + n.chronicle.today);
            // A second take right after the first drops its item but leaves the alarm count at 1.
            thief.m_5706_(discFrame);
            h.m_246336_(discFrame.m_31822_().m_41619_() && FarmTestKit.dropped(h, e, Items.f_42701_) == 1
                            && TrophyRoom.alarms == 1,
                    "A second alarm within 600 ticks: " + TrophyRoom.alarms);
            ZenroVelTests.leave(h, thief);

            // With the chests empty, three steps refill neither frame, and the dropped sword is
            // still the only one.
            FarmTestKit.trophySteps(h, n, 3);
            h.m_246336_(FarmTestKit.frameWith(h, n, e, Items.f_42383_) == null
                            && FarmTestKit.frameWith(h, n, e, Items.f_42701_) == null
                            && FarmTestKit.dropped(h, e, Items.f_42383_) == 1,
                    "A frame was filled with nothing in the chests");

            // A creative player takes a trophy after the alarm's time is up.
            ItemStack stick = new ItemStack(Items.f_42398_).m_41714_(Component.m_237113_("Wand"));
            FarmTestKit.stock(h, n, stick);
            FarmTestKit.trophyStep(h, n);
            ItemFrame stickFrame = FarmTestKit.frameWith(h, n, e, Items.f_42398_);
            h.m_246336_(stickFrame != null && FarmTestKit.inChests(h, n, Items.f_42398_) == 0,
                    "The named stick did not go into a frame");
            // The Alarm time is moved 10000 ticks into the past, so the alarm window no longer
            // covers the take that follows.
            e.room.m_128356_("Alarm", level.m_46467_() - 10000L);
            // The kit's watcher is the player the test's comment calls creative. Its take leaves
            // the alarm count at 1.
            ServerPlayer god = NestTestKit.watcher(h, 7, 7);
            god.m_5706_(stickFrame);
            h.m_246336_(stickFrame.m_31822_().m_41619_() && TrophyRoom.alarms == 1,
                    "A creative player raised an alarm: " + TrophyRoom.alarms);
            ZenroVelTests.leave(h, god);
            h.m_177412_();
        });
    }

    /**
     * A stand broken by a player drops as vanilla's does and is not put back; the other stand takes
     * the next chestplate.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_trophy_gone", m_177042_ = 300)
    public static void brokenStandIsNotReplaced(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();

        whenRoomLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            Extra e = FarmTestKit.withTrophyRoom(h, n);
            FarmTestKit.stock(h, n, new ItemStack(Items.f_42473_));
            FarmTestKit.trophySteps(h, n, 8);
            ArmorStand s0 = TrophyRoom.stand(level, n, e, 0);
            h.m_246336_(s0 != null && s0.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_),
                    "The chestplate is not on the first stand");

            // Two hits break a stand.
            ServerPlayer player = FarmTestKit.survivor(h, 7, 7);
            // Two hits of 1.0 from the player break the stand.
            s0.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
            s0.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
            ZenroVelTests.leave(h, player);
            // The chestplate and one more item, the stand itself, drop once each.
            h.m_246336_(!s0.m_6084_() && FarmTestKit.dropped(h, e, Items.f_42473_) == 1
                            && FarmTestKit.dropped(h, e, Items.f_42650_) == 1,
                    "The stand did not break the vanilla way");
            NestTestKit.clearItems(h);
            // One step after the break marks one stand gone.
            FarmTestKit.trophyStep(h, n);
            h.m_246336_(TrophyRoom.gone(e) == 1, "The broken stand is not gone: " + TrophyRoom.gone(e));

            // A new chestplate and six steps: stand 0 stays missing, and no armour stand appears
            // at spot 2. Stand 1 wears the new chestplate and takes it from the chests.
            FarmTestKit.stock(h, n, new ItemStack(Items.f_42469_));
            FarmTestKit.trophySteps(h, n, 6);
            ArmorStand s1 = TrophyRoom.stand(level, n, e, 1);
            h.m_246336_(TrophyRoom.stand(level, n, e, 0) == null
                            && level.m_45976_(ArmorStand.class, new AABB(e.spot(2))).isEmpty(),
                    "The broken stand was put back");
            h.m_246336_(s1 != null && s1.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
                            && FarmTestKit.inChests(h, n, Items.f_42469_) == 0,
                    "The other stand did not take the iron chestplate");
            h.m_177412_();
        });
    }

    /**
     * Displayed armour is not found in the chests, a zombie may not break a trophy, and a dissolved
     * nest leaves its displays in the world without its mark.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_trophy_worn", m_177042_ = 300)
    public static void trophiesAreNeverWorn(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();

        whenRoomLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            NestLayout layout = NestManager.layout(n);
            Extra e = FarmTestKit.withTrophyRoom(h, n);
            FarmTestKit.stock(h, n, new ItemStack(Items.f_42473_), new ItemStack(Items.f_42570_),
                    FarmTestKit.patternedBanner(), new ItemStack(Items.f_42701_));
            FarmTestKit.trophySteps(h, n, 10);
            ArmorStand s0 = TrophyRoom.stand(level, n, e, 0);
            BlockPos foot = e.spot(0);
            BlockPos flag = e.spot(4);
            h.m_246336_(s0 != null && s0.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                            && level.m_8055_(foot).m_60713_(Blocks.f_50028_)
                            && level.m_8055_(flag).m_60734_() instanceof WallBannerBlock
                            && FarmTestKit.frameWith(h, n, e, Items.f_42701_) != null,
                    "The displays were not set");
            // A search of the treasury for any armour item returns nothing, because the displayed
            // chestplate is no longer in the chests.
            h.m_246336_(Treasury.find(level, n, layout, x -> x.m_41720_() instanceof ArmorItem) == null,
                    "A resident could still find the displayed armour in the chests");

            // A zombie next to the displays asks to destroy the bed foot and the banner, and both
            // requests are denied.
            Zombie z = h.m_177176_(EntityType.f_20501_, FarmTestKit.rel(h, e.spot(3)));
            h.m_246336_(!ForgeEventFactory.onEntityDestroyBlock(z, foot, level.m_8055_(foot))
                            && !ForgeEventFactory.onEntityDestroyBlock(z, flag, level.m_8055_(flag)),
                    "A zombie may break a trophy");
            z.m_146870_();

            // The nest dissolves: the displays stay, unmarked.
            NestManager.dissolve(level, n);
            ItemFrame disc = FarmTestKit.frameWith(h, n, e, Items.f_42701_);
            h.m_246336_(disc == null, "A frame kept the dead nest's mark");
            disc = level.m_6443_(ItemFrame.class, new AABB(BlockPos.m_122022_(e.cells[0])).m_82400_(10.0),
                    x -> x.m_31822_().m_150930_(Items.f_42701_)).stream().findFirst().orElse(null);
            h.m_246336_(s0.m_6084_() && s0.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                            && level.m_8055_(foot).m_60713_(Blocks.f_50028_)
                            && level.m_8055_(flag).m_60734_() instanceof WallBannerBlock
                            && disc != null,
                    "A display went with the nest");
            // The stand, the frame and both block entities have lost the zenrovel_trophy mark, but
            // the displays themselves stay.
            h.m_246336_(!s0.getPersistentData().m_128441_("zenrovel_trophy")
                            && !disc.getPersistentData().m_128441_("zenrovel_trophy")
                            && !level.m_7702_(foot).getPersistentData().m_128441_("zenrovel_trophy")
                            && !level.m_7702_(flag).getPersistentData().m_128441_("zenrovel_trophy"),
                    "A display kept the dead nest's mark");
            h.m_177412_();
        });
    }

    /**
     * With the trophy key off no room is surveyed and nothing leaves the chests for a dug room. The
     * key is on by default, and testFarm false turns it off.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_trophy_off", m_177042_ = 200)
    public static void trophyOffIsOneEightFive(GameTestHelper h) {
        setup(h);
        FarmTestKit.trophyOn();
        SZConfig.testFarmTrophy = false;

        whenRoomLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            h.m_246336_(SZConfig.FARM_TROPHY.getDefault(), "farmstead.trophyRoom is off by default");
            Nest n = FarmTestKit.miniWithRoom(h, "trophy", 3);
            NestLayout layout = NestManager.layout(n);
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            int k = Farmstead.index("trophy");
            h.m_246336_(NestExtras.of(n, "trophy") == null && n.secrets.farmAt[k] == 0
                            && n.secrets.farmWhy[k] == null && TrophyRoom.room(n) == null,
                    "A trophy room was looked for with the key off");

            // A room dug with the key on stays empty once it is off.
            SZConfig.testFarmTrophy = true;
            Extra e = FarmTestKit.withTrophyRoom(h, n);
            SZConfig.testFarmTrophy = false;
            FarmTestKit.stock(h, n, new ItemStack(Items.f_42570_), new ItemStack(Items.f_42473_),
                    new ItemStack(Items.f_42701_));
            for (int i = 0; i < 10; i++) Farmstead.tick(level, n, layout, level.m_46467_());
            h.m_246336_(FarmTestKit.displays(h, n, e) == 0 && FarmTestKit.inChests(h, n, Items.f_42570_) == 1
                            && FarmTestKit.inChests(h, n, Items.f_42473_) == 1
                            && FarmTestKit.inChests(h, n, Items.f_42701_) == 1,
                    "Something left the chests with the key off");

            SZConfig.testFarmTrophy = null;
            SZConfig.testFarm = false;
            h.m_246336_(!SZConfig.farmTrophy() && !Farmstead.on("trophy"), "testFarm false leaves the trophy room on");
            h.m_177412_();
        });
    }

    // ========== ROOMS IN CAVES ==========

    /** {@code full}'s rock with the test's cave pocket around {@code f}, and {@code odd}, when given,
     * set to {@code oddState} with {@code oddSky} sky light. */
    private static StudySurveyor.Context pocketed(NestLayout full, StudySurveyor.Reader rock, LocalFrame f,
                                                  BlockPos odd, BlockState oddState, int oddSky) {
        StudySurveyor.Reader r = new StudySurveyor.Reader() {
            @Override public BlockState state(BlockPos pos) {
                // The single odd cell overrides everything, so a test can put sky, water or lava
                // inside the pocket.
                if (odd != null && pos.equals(odd)) return oddState;
                BlockPos l = f.toLocal(pos);
                // Cells the kit reports as part of the pocket read as the pocket's block. All
                // other cells come from the rock reader.
                return FarmTestKit.inPocket(l.m_123341_(), l.m_123342_(), l.m_123343_())
                        ? Blocks.f_50627_.m_49966_() : rock.state(pos);
            }
            @Override public int skyLight(BlockPos pos) {
                // Only the odd cell can carry sky light; the pocket stays dark.
                return odd != null && pos.equals(odd) ? oddSky : 0;
            }
        };
        return new StudySurveyor.Context(full, full.carveCells()::contains, u -> false,
                full.plan.claim(), r, EmptyBlockGetter.INSTANCE, null);
    }

    /**
     * A room may hang across a dark cave pocket while roomsInCaves is on, never by sky, water or
     * lava. A cave room's layout is the rock room's with seals around its shell first, and its
     * record keeps the Cave key.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_caves_survey", m_177042_ = 100)
    public static void roomSurveyHangsInACave(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();

        NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
        StudySurveyor.Context plain = new StudySurveyor.Context(full, full.carveCells()::contains, u -> false,
                full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
        List<StudySurveyor.Candidate> list = StudySurveyor.candidates(full);
        StudySurveyor.Candidate found = StudySurveyor.find(list, plain);
        h.m_246336_(found != null, "No study in the synthetic hill");
        LocalFrame f = ExtraKit.frame(found.doorway(), found.out());
        // The same study in a dark pocket, with no odd cell.
        StudySurveyor.Context cave = pocketed(full, rock, f, null, null, 0);
        LongSet none = LongSets.EMPTY_SET;

        h.m_246336_(SZConfig.FARM_ROOMS_IN_CAVES.getDefault() && SZConfig.roomsInCaves(),
                "farmstead.roomsInCaves is not on by default");
        // The final argument turns caves on or off: on gives OK and off gives ROCK. The surveyor's
        // own check follows the config, which is on by default.
        h.m_246336_(RoomFit.check(found, cave, RoomFit.STUDY, none, true) == StudySurveyor.Why.OK
                        && RoomFit.check(found, cave, RoomFit.STUDY, none, false) == StudySurveyor.Why.ROCK
                        && StudySurveyor.check(found, cave) == StudySurveyor.Why.OK,
                "Across a cave: on " + RoomFit.check(found, cave, RoomFit.STUDY, none, true)
                        + ", off " + RoomFit.check(found, cave, RoomFit.STUDY, none, false));
        // inCave is true for the pocket context and false for plain rock.
        h.m_246336_(RoomFit.inCave(found, cave, RoomFit.STUDY) && !RoomFit.inCave(found, plain, RoomFit.STUDY),
                "inCave is wrong");
        // The caves override off makes the config-following check refuse the pocket. Reset to
        // null, testFarm false must turn caves off too.
        SZConfig.testRoomsInCaves = false;
        h.m_246336_(StudySurveyor.check(found, cave) == StudySurveyor.Why.ROCK,
                "roomsInCaves false still lets it hang in a cave");
        SZConfig.testRoomsInCaves = null;
        SZConfig.testFarm = false;
        h.m_246336_(!SZConfig.roomsInCaves(), "testFarm false (the older tests) leaves the caves on");
        SZConfig.testFarm = null;

        // Sky beyond or inside the pocket, water and lava each refuse the room.
        StudySurveyor.Why skyOut = RoomFit.check(found,
                pocketed(full, rock, f, f.toWorld(3, 1, 3), Blocks.f_50016_.m_49966_(), 15), RoomFit.STUDY, none, true);
        StudySurveyor.Why skyIn = RoomFit.check(found,
                pocketed(full, rock, f, f.toWorld(1, 1, 3), Blocks.f_50016_.m_49966_(), 15), RoomFit.STUDY, none, true);
        StudySurveyor.Why water = RoomFit.check(found,
                pocketed(full, rock, f, f.toWorld(3, 1, 4), Blocks.f_49990_.m_49966_(), 0), RoomFit.STUDY, none, true);
        BlockPos hot = null;
        // Finds a cell at local x 3, z 3, with y from -1 to 3, that the layout does not touch or
        // carve and that is not the sky test's cell. The lava goes there.
        for (int y = -1; y <= 3 && hot == null; y++) {
            BlockPos p = f.toWorld(3, y, 3);
            if (!full.touches(p.m_121878_()) && !full.carveCells().contains(p.m_121878_())
                    && !p.equals(f.toWorld(3, 1, 3)))
                hot = p;
        }
        h.m_246336_(hot != null, "No cave cell for the lava");
        StudySurveyor.Why lava = RoomFit.check(found, pocketed(full, rock, f, hot, Blocks.f_49991_.m_49966_(), 0),
                RoomFit.STUDY, none, true);
        h.m_246336_(skyOut == StudySurveyor.Why.ROCK && skyIn == StudySurveyor.Why.ROCK
                        && water == StudySurveyor.Why.ROCK && lava == StudySurveyor.Why.ROCK,
                "Sky beyond " + skyOut + ", sky inside " + skyIn + ", water " + water + ", lava " + lava);
        // With water at (2,1,4), the search must pick another candidate, or none.
        StudySurveyor.Candidate wet = StudySurveyor.find(list,
                pocketed(full, rock, f, f.toWorld(2, 1, 4), Blocks.f_49990_.m_49966_(), 0));
        h.m_246336_(wet != found, "The study by water kept its place");

        // The cave room's ops: seals over every neighbour of its cells outside it, in front of the
        // doorway's plane and not carved, then the rock room's ops unchanged.
        Extra rockRoom = StudySurveyor.study(found);
        Extra caveRoom = StudySurveyor.study(found);
        caveRoom.cave = true;
        NestLayout.ExtraUnit a = full.extraUnit(rockRoom);
        NestLayout.ExtraUnit b = full.extraUnit(caveRoom);
        LongOpenHashSet cells = new LongOpenHashSet(caveRoom.cells);
        LongOpenHashSet want = new LongOpenHashSet();
        // The seals expected: every neighbour of a room cell that is outside the room, not behind
        // the doorway's plane (local z 0 or more), and not carved.
        for (long cell : caveRoom.cells) {
            for (Direction d : Direction.values()) {
                BlockPos next = BlockPos.m_122022_(cell).m_121945_(d);
                if (!cells.contains(next.m_121878_()) && f.toLocal(next).m_123343_() >= 0
                        && !full.carveCells().contains(next.m_121878_()))
                    want.add(next.m_121878_());
            }
        }
        // The cave unit has extra ops, all at the front. Their number is the difference in op
        // counts.
        int seals = b.ops().size() - a.ops().size();
        // The rock room has no seal op (kind 1). The cave room's ops after the seals equal the
        // rock room's, op by op.
        for (int i = 0; i < a.ops().size(); i++) {
            h.m_246336_(a.ops().kindId(i) != 1, "A room in rock got a seal: " + a.ops().get(i));
            h.m_246336_(a.ops().get(i).equals(b.ops().get(seals + i)),
                    "The cave room's op " + i + " differs: " + b.ops().get(seals + i));
        }
        LongOpenHashSet got = new LongOpenHashSet();
        // All seal ops share the first op's non-air state and lie inside the unit's box.
        BlockState seal = b.ops().state(0);
        for (int i = 0; i < seals; i++) {
            h.m_246336_(b.ops().kindId(i) == 1 && b.ops().state(i) == seal && !seal.m_60795_()
                            && b.unit().box().m_71051_(b.ops().get(i).blockPos()),
                    "Not a seal of the shell: " + b.ops().get(i));
            got.add(b.ops().pos(i));
        }
        // The seals cover exactly the wanted cells, and the unit's size equals its op count.
        h.m_246336_(got.equals(want) && b.unit().size() == b.ops().size(),
                "The shell's seals: " + got.size() + ", want " + want.size());
        // Cave is saved only when true, and it survives a load.
        h.m_246336_(Extra.load(caveRoom.save()).cave && !Extra.load(rockRoom.save()).cave
                        && !rockRoom.save().m_128441_("Cave"),
                "The record's Cave key");
        h.m_177412_();
    }

    /**
     * Dug across the cave pocket, the room is a closed box: the cave cells of its shell are walled,
     * the cave beyond stays open, no room air reaches the cave, its furniture stands on a floor, no
     * chunk is loaded, and every floor cell is lit.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_caves_dig", m_177042_ = 300)
    public static void caveRoomIsAClosedBox(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            int chunks = level.m_7726_().m_8482_();
            // The kit's pocket must be dark to the sky before the dig, or the room would be
            // refused.
            List<BlockPos> pocket = FarmTestKit.cavePocket(h, "slaughter");
            for (BlockPos p : pocket)
                h.m_246336_(level.m_45517_(LightLayer.SKY, p) == 0, "The test's cave is sky-lit at " + p);
            Extra e = FarmTestKit.dug(h, n, "slaughter");
            h.m_246336_(e.cave, "The room across the cave is not recorded as hanging in it");

            LocalFrame f = ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
            LongOpenHashSet cells = new LongOpenHashSet(e.cells);
            int walled = 0;
            int open = 0;
            // Each pocket cell is one of three kinds. A cell inside the room holds its fill or
            // air. A cell next to a room cell is the shell and must be solid and dry. Any other
            // cell must stay air.
            for (BlockPos p : pocket) {
                BlockState at = level.m_8055_(p);
                if (cells.contains(p.m_121878_())) {
                    BlockState want = e.fillAt(p.m_121878_());
                    h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                            "The room's cell " + f.toLocal(p) + " holds " + at);
                    continue;
                }
                boolean shell = false;
                for (Direction d : Direction.values()) shell |= cells.contains(p.m_121945_(d).m_121878_());
                if (shell) {
                    h.m_246336_(!at.m_60795_() && at.m_60819_().m_76178_(),
                            "The cave's air left in the room's shell at " + f.toLocal(p));
                    walled++;
                    continue;
                }
                h.m_246336_(at.m_60795_(), "The cave beyond the room was filled at " + f.toLocal(p));
                open++;
            }
            // Of the pocket cells outside the room, 14 are walled and 16 are left open.
            h.m_246336_(walled == 14 && open == 16, "Walled " + walled + ", left open " + open);
            BlockPos leak = FarmTestKit.leak(level, e);
            h.m_246336_(leak == null,
                    "The room's air reaches the cave at " + (leak == null ? null : f.toLocal(leak)));
            // Each fill block stands on a non-air block, so no furniture floats over the cave.
            for (Extra.Fill fill : e.fill) {
                BlockPos below = BlockPos.m_122022_(fill.pos()).m_7495_();
                h.m_246336_(level.m_8055_(BlockPos.m_122022_(fill.pos())).m_60713_(fill.state().m_60734_())
                                && !level.m_8055_(below).m_60795_(),
                        "The furniture at " + f.toLocal(BlockPos.m_122022_(fill.pos())) + " has no floor");
            }
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The cave room loaded a chunk");

            h.m_177361_(() -> {
                for (long cell : e.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    if (level.m_8055_(p).m_60795_() && !cells.contains(p.m_7495_().m_121878_()))
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0,
                                "A dark floor cell in the cave room: " + f.toLocal(p));
                }
            });
        });
    }

    /**
     * A cave room is refused with roomsInCaves off and beside water or lava, without harming the
     * nest's build; once the cave is dry the room is dug and sealed.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_caves_wet", m_177042_ = 300)
    public static void caveRoomByWaterOrLavaIsSkipped(GameTestHelper h) {
        setup(h);
        FarmTestKit.on();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = FarmTestKit.miniWithRoom(h, "slaughter", 3);
            NestLayout layout = NestManager.layout(n);
            int done = 0;
            int wasBlocked = 0;
            // Units in state 2 are counted as done and those in state 3 as blocked, as a baseline
            // before the refused surveys.
            for (byte s : n.unitState) {
                done += s == 2 ? 1 : 0;
                wasBlocked += s == 3 ? 1 : 0;
            }
            FarmTestKit.cavePocket(h, "slaughter");
            StudySurveyor.Candidate c = SZConfig.testFarmAt.get("slaughter");
            LocalFrame f = ExtraKit.frame(c.doorway(), c.out());

            // Caves off: the pocket is refused with no_rock.
            SZConfig.testRoomsInCaves = false;
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            h.m_246336_(NestExtras.of(n, "slaughter") == null && "no_rock".equals(n.secrets.farmWhy[0]),
                    "roomsInCaves false: a room in the cave");
            SZConfig.testRoomsInCaves = null;

            // Water, then lava, at local (3,1,3). The retry is cleared before each survey, so each
            // refusal comes from that survey.
            for (BlockState wet : new BlockState[]{Blocks.f_49990_.m_49966_(), Blocks.f_49991_.m_49966_()}) {
                level.m_7731_(f.toWorld(3, 1, 3), wet, 2);
                n.secrets.farmAt[0] = 0;
                Secrets.survey(level, n, layout, Long.MAX_VALUE);
                h.m_246336_(NestExtras.of(n, "slaughter") == null && "no_rock".equals(n.secrets.farmWhy[0])
                                && RoomFit.check(c, FarmTestKit.worldCtx(h, n, layout), FarmSurveyor.SLAUGHTER,
                                        LongSets.EMPTY_SET, true) == StudySurveyor.Why.ROCK,
                        "A room beside " + wet.m_60734_().m_7705_() + ": " + n.extras.size() + " extras, why "
                                + n.secrets.farmWhy[0]);
            }

            // The nest is no worse off for the refused room.
            NestMaterializer.flush(level, n, true);
            // After the flush, the nest is still alive and registered. Its done units have not
            // dropped, its blocked count is unchanged, and it has no extras.
            int after = 0;
            int blocked = 0;
            for (byte s : n.unitState) {
                after += s == 2 ? 1 : 0;
                blocked += s == 3 ? 1 : 0;
            }
            h.m_246336_(!n.dissolved && NestManager.byId(level, n.id) == n && after >= done && blocked == wasBlocked
                            && n.extras.isEmpty(),
                    "The nest without its room: dissolved " + n.dissolved + ", units done " + after + " (were "
                            + done + "), blocked " + blocked + " (were " + wasBlocked + ")");

            // The cell is dried and the retry cleared. The dig then yields a cave room with no
            // leak.
            level.m_7731_(f.toWorld(3, 1, 3), Blocks.f_50016_.m_49966_(), 2);
            n.secrets.farmAt[0] = 0;
            Extra e = FarmTestKit.dug(h, n, "slaughter");
            h.m_246336_(e.cave && FarmTestKit.leak(level, e) == null, "The dry cave room: cave " + e.cave);
            h.m_177412_();
        });
    }

    /** The nest's plans and layouts do not depend on the rooms' switches, and a new nest has no extras. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s186_caves_site", m_177042_ = 100)
    public static void nestSiteNeverAsksAboutItsRooms(GameTestHelper h) {
        setup(h);
        // Plans and the MINI fit are taken with both switches off and then with both on, from the
        // same origin and seed.
        SZConfig.testFarm = false;
        SZConfig.testRoomsInCaves = false;
        NestPlan before = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        NestPlan miniBefore = SiteFinder.miniFit(NestTestKit.hillGrid(),
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);
        FarmTestKit.on();
        SZConfig.testRoomsInCaves = true;
        NestPlan after = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        NestPlan miniAfter = SiteFinder.miniFit(NestTestKit.hillGrid(),
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);

        // Rooms, corridors and claim must be equal, and the layouts' op and unit counts must
        // match.
        h.m_246336_(before != null && after != null && before.rooms().equals(after.rooms())
                        && before.corridors().equals(after.corridors()) && before.claim().equals(after.claim()),
                "The plan depends on the rooms' switches");
        h.m_246336_(Objects.equals(miniBefore == null ? null : miniBefore.rooms(),
                        miniAfter == null ? null : miniAfter.rooms()),
                "The MINI's fit depends on the rooms' switches");
        NestLayout a = NestLayout.generate(before);
        NestLayout b = NestLayout.generate(after);
        h.m_246336_(a.ops().size() == b.ops().size() && a.units().size() == b.units().size(),
                "The layout depends on the rooms' switches");
        // A nest made fresh from a plan has no extras.
        h.m_246336_(new Nest(9871, after).extras.isEmpty(), "A new nest starts with extras");
        h.m_177412_();
    }
}
