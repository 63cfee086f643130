package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.plan.Corridor;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.StudySurveyor;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Tests for the 1.8.5 records and extras: saving and loading, unit indices, separation from
// the layout, building only when unwatched, and the study beside the hall.
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {

    /**
     * The records: a used nest saves and loads back as it was; an unused one saves none of the
     * 1.8.5 records and loads as it was.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_data", m_177042_ = 100)
    public static void extrasRoundTrip(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();

        // An unused nest: no record is written, and the nest loads as it was.
        var plain = ForgeTestKit.dataNest(9840, 3, 9_000_000L, 400L);
        var old = plain.save();
        // An unused nest must write none of the four keys, so saves from a nest that never used
        // these records keep their old shape.
        h.m_246336_(!old.m_128441_("Extras") && !old.m_128441_("Secrets") && !old.m_128441_("Chronicle")
                        && !old.m_128441_("OreStore"),
            "An unused nest saves 1.8.5 records: " + old.m_128431_());
        var back = Nest.load(old);
        // Loading a save with no records gives empty records, and saving again must give the exact
        // same tag.
        h.m_246336_(back.extras.isEmpty() && !back.secrets.saved() && !back.chronicle.saved()
                        && !back.oreStore.saved() && back.save().equals(old),
            "A 1.8.4.1 nest does not load as it was");

        // A used nest with every record filled.
        var n = ForgeTestKit.dataNest(9841, 3, 9_000_000L, 400L);
        var e = new Extra("study", 0, new long[] {11L, 12L, 13L});
        e.fill.add(new Extra.Fill(12L, Blocks.f_50624_.m_49966_()
            .m_61124_(LecternBlock.f_54465_, Direction.EAST)));
        e.face = Direction.WEST;
        e.placed = 7;
        e.state = 1;
        e.skips = 2;
        e.hazards = 1;
        e.built = 1;
        e.seat = 13L;
        e.lectern = 12L;
        e.bait = 99L;
        n.extras.add(e);
        // An extra of an unknown kind must still load and save unchanged, even though known() is
        // false for it.
        n.extras.add(new Extra("future_trap", 3, new long[] {14L}));   // an unknown kind of extra
        n.secrets.studyAt = 123L;
        n.secrets.pitAt = 456L;
        n.secrets.gravelAt = 789L;
        Chronicle.note(n, 40L, "raid", 12, 1, "Steve");
        Chronicle.dayEnd(n, 40L);
        Chronicle.dayEnd(n, 41L);
        Chronicle.dayEnd(n, 42L);
        Chronicle.note(n, 43L, "moon", 0, 0, "");
        n.chronicle.vol = 3;
        n.chronicle.bookPut = true;
        n.chronicle.bookRev = 2;
        n.chronicle.bookMissing = 77L;
        n.oreStore.placed = 3;
        n.oreStore.skipped = 4;
        n.oreStore.dug = 99L;
        n.oreStore.day = 43L;
        n.oreStore.dayDug = 5;
        n.oreStore.fetchDay = 42L;
        var tag = n.save();
        h.m_246336_(tag.m_128441_("Extras") && tag.m_128441_("Secrets")
                        && tag.m_128441_("Chronicle") && tag.m_128441_("OreStore"),
            "A used nest does not save its 1.8.5 records: " + tag.m_128431_());

        // Plant an unknown key in each record; it must survive the round trip.
        tag.m_128437_("Extras", 10).m_128728_(0).m_128359_("FutureKey", "x");
        tag.m_128469_("Secrets").m_128359_("FutureKey", "x");
        tag.m_128469_("Chronicle").m_128359_("FutureKey", "x");
        tag.m_128469_("OreStore").m_128359_("FutureKey", "x");

        var m = Nest.load(tag);
        var again = m.save();
        // Unknown keys must survive, so a load followed by a save has to give back the exact tag
        // it was given.
        h.m_246336_(again.equals(tag), "save -> load -> save changed the records:\n" + tag + "\n" + again);

        var e2 = m.extras.get(0);
        // The first note falls on day 40; the day ends at 40, 41 and 42 leave one line, 41..42
        // counted as the quiet span, and the note on day 43 as today's only entry.
        h.m_246336_(m.extras.size() == 2 && !m.extras.get(1).known()
                        && e2.known() && e2.face == Direction.WEST
                        && e2.lectern == 12L
                        && e2.fill.get(0).state().m_61143_(LecternBlock.f_54465_) == Direction.EAST
                        && m.chronicle.lines.size() == 1 && m.chronicle.today.size() == 1
                        && m.chronicle.quietFrom == 41L && m.chronicle.quietTo == 42L
                        && m.chronicle.vol == 3,
            "The loaded records lost a field: " + again);
        // A second round trip guards against a save that is only stable once.
        h.m_246336_(Nest.load(again).save().equals(again), "A second round trip changed the records");
        h.m_177412_();
    }

    /**
     * Adding a mine segment after an extra is half built moves no cursor: neither the main
     * units' nor the extra's.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_index", m_177042_ = 300)
    public static void extrasNeverShiftUnits(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            var n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            SecretTestKit.studyAt(h);
            SZConfig.testSecretsStudy = true;
            var layout = NestManager.layout(n);
            int main = layout.units().size();

            // Two mine segments, one after the other from the mine head.
            BlockPos head = layout.anchors().mineHead;
            Direction dir = layout.anchors().mineDir;
            var a = new MineSegment(head.m_121945_(dir), dir, 6, 0);
            var b = new MineSegment(MineKit.end(a).m_121945_(dir), dir, 6, 0);
            n.mines.add(a);
            n.mines.add(b);
            // The unit for each new mine segment is made before ensureUnits grows the cursor
            // arrays, matching the order the third segment uses below.
            NestMaterializer.unitOf(n, layout, main + 1);
            n.ensureUnits(main + 2);

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            var study = NestExtras.of(n, "study");
            h.m_246336_(study != null, "No study was surveyed: " + n.secrets.studyWhy);

            // Build the study halfway.
            NestTestKit.forceTemp(n, NestTemp.WARM);
            var built = NestExtras.built(n, layout);
            int size = built.units[0].unit().size();
            // The loop is capped at 200 steps so the test fails on the check below rather than
            // hanging if the study never advances.
            for (int k = 0; k < 200 && study.placed < size / 2; k++)
                NestMaterializer.step(level, new NestMaterializer.Budget(4.0, Long.MAX_VALUE));
            h.m_246336_(study.placed >= size / 2 && study.placed < size
                    && study.state == 1,
                "Not half built: " + study.placed + " of " + size);

            // The cursors are cloned, not referenced, so the comparison below sees the values from
            // before the third segment was added.
            var placed = n.unitPlaced.clone();
            var states = n.unitState.clone();
            int extraPlaced = study.placed;
            long crc = built.units[0].ops().crc32();

            // A third segment adds one unit at the end; no earlier cursor may change.
            n.mines.add(new MineSegment(MineKit.end(b).m_121945_(dir), dir, 6, 0));
            NestMaterializer.unitOf(n, layout, main + 2);
            n.ensureUnits(main + 3);
            // Only the first main + 2 entries are compared; the entry for the new unit is free to
            // hold anything.
            h.m_246336_(n.unitPlaced.length == main + 3
                    && Arrays.equals(Arrays.copyOf(n.unitPlaced, main + 2), placed)
                    && Arrays.equals(Arrays.copyOf(n.unitState, main + 2), states)
                    && study.placed == extraPlaced,
                "A new segment moved a cursor: " + Arrays.toString(placed) + " -> "
                    + Arrays.toString(n.unitPlaced) + ", extra " + extraPlaced + " -> " + study.placed);

            // The extra's unit keeps its index (extras start at 1048576) and its ops.
            var unit2 = NestExtras.built(n, layout).units[0];
            // Extra units are numbered from 1048576 plus the extra's slot, so they can never
            // collide with main unit indices, which count up from 0 as segments are added.
            h.m_246336_(unit2.unit().index() == 1048576 + study.slot && unit2.unit().index() >= 1048576
                            && unit2.ops().crc32() == crc,
                "The extra's unit: index " + unit2.unit().index() + ", ops changed "
                    + (unit2.ops().crc32() != crc));

            // Block the next carve (kind 0) with a chest: the extra is blocked, the main units are not.
            var ops = unit2.ops();
            int next = -1;
            // The search starts at the extra's cursor, so the chest lands on a carve not yet made
            // and the build must meet it.
            for (int i = study.placed; i < ops.size() && next < 0; i++)
                if (ops.kindId(i) == 0) next = i;
            h.m_246336_(next >= 0, "No carve left");
            level.m_7731_(BlockPos.m_122022_(ops.pos(next)), Blocks.f_50087_.m_49966_(), 3);
            var before = n.unitState.clone();
            NestMaterializer.flush(level, n, true);
            // A blocked extra reports state 3 and its cursor runs to the end of its ops, so it is
            // not retried.
            h.m_246336_(study.state == 3 && study.placed == size,
                "The chest did not block the extra: " + study.state + ", " + study.placed);
            // Main unit 0 must still be in state 2 afterwards, showing that the extra's blocked
            // state did not spread to it.
            h.m_246336_(Arrays.equals(n.unitState, before) && n.unitState[0] == 2,
                "The extra's BLOCKED reached a main unit: " + Arrays.toString(before)
                    + " -> " + Arrays.toString(n.unitState));
            h.m_177412_();
        });
    }

    /**
     * An extra is not part of the layout: the golden layouts stay unchanged, EXTRA is last of its
     * enums, and the study's ops touch no cell of the layout.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_layout", m_177042_ = 100)
    public static void extrasAreNotTheLayout(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();

        var mini = NestLayout.generate(MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        var full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
        // These fixed checksums pin the generated layouts, so adding extras must not change a
        // single op of either plan.
        h.m_246336_(mini.ops().crc32() == 1420352086L && full.ops().crc32() == 1062385184L,
            "The golden layouts changed: " + mini.ops().crc32() + ", " + full.ops().crc32());
        // EXTRA must be the last constant of both enums, so the ordinals of the earlier constants,
        // and anything stored by ordinal, stay the same.
        h.m_246336_(RoomType.EXTRA.ordinal() == RoomType.values().length - 1
                && BuildUnit.UnitKind.EXTRA.ordinal() == BuildUnit.UnitKind.values().length - 1,
            "EXTRA is not last of its enums");

        var n = new Nest(9842, MiniPlan.at(NestTestKit.FAR_ORIGIN, Direction.EAST, 42L));
        int ops = mini.ops().size();
        var door = mini.frame.toWorld(SecretTestKit.STUDY_DOOR[0], SecretTestKit.STUDY_DOOR[1],
            SecretTestKit.STUDY_DOOR[2]);
        var e = StudySurveyor.study(new StudySurveyor.Candidate(door, mini.frame.toWorld(Direction.WEST), 1));
        h.m_246336_(NestExtras.add(n, e), "The study was not added");

        // Count carves (kind 0) and places (kind 4), and check no op lies in or beside the layout.
        var unit = NestExtras.built(n, mini).units[0];
        int carves = 0;
        int places = 0;
        int first = -1;
        for (int i = 0; i < unit.ops().size(); i++) {
            int kind = unit.ops().kindId(i);
            carves += kind == 0 ? 1 : 0;
            places += kind == 4 ? 1 : 0;
            if (kind == 0 && first < 0) first = i;
            // No op of the extra may lie in a carve cell of the layout or next to one.
            h.m_246336_(!mini.carveCells().contains(unit.ops().pos(i))
                    && !mini.touches(unit.ops().pos(i)),
                "An extra's op in a cell of the layout's");
        }
        // The study's ops are 40 carves, one per cell, plus 8 places for its fill; the layout's op
        // count and checksum stay the same after the extra is added.
        h.m_246336_(carves == 40 && places == 8 && unit.ops().size() == 48
                && mini.ops().size() == ops && mini.ops().crc32() == 1420352086L,
            "The study's unit: " + carves + " carves, " + places + " places, " + unit.ops().size()
                + " ops; the layout " + mini.ops().size());
        // Digging starts from the doorway, one of the study's first two cells, so the room stays
        // joined to the hall while it is dug.
        h.m_246336_(first == 0 && (unit.ops().pos(0) == e.cells[0] || unit.ops().pos(0) == e.cells[1]),
            "The study is not dug from its doorway");
        h.m_246336_(unit.unit().kind() == BuildUnit.UnitKind.EXTRA
                && unit.unit().type() == RoomType.EXTRA
                && unit.unit().index() == 1048576,
            "The study's unit: " + unit.unit());
        var taken = NestMaterializer.nestCarves(n, mini);
        // The mine survey must treat every study cell as taken, so no mine is dug through the
        // study.
        h.m_246336_(taken != null && Arrays.stream(e.cells).allMatch(taken::test),
            "The mine survey does not see the study's cells as taken");
        h.m_177412_();
    }

    /**
     * An extra is not built while a player watches, and its ops never go to the live workers;
     * once the player leaves, it is dug.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_unwatched", m_177042_ = 300)
    public static void extrasBuiltOnlyUnwatched(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            var n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            SecretTestKit.studyAt(h);
            SZConfig.testSecretsStudy = true;
            var layout = NestManager.layout(n);

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            var study = NestExtras.of(n, "study");
            h.m_246336_(study != null, "No study was surveyed: " + n.secrets.studyWhy);
            BlockPos door = BlockPos.m_122022_(study.cells[0]);

            // Watched: nothing is dug, and no order for the extra is given out.
            ServerPlayer watcher = NestTestKit.watcher(h, 9, 14);
            NestTestKit.forceTemp(n, NestTemp.HOT);
            NestMaterializer.flush(level, n, false);
            // The doorway cell must still be stone while the player watches, so nothing of the
            // study was built.
            h.m_246336_(study.placed == 0 && level.m_8055_(door).m_60713_(Blocks.f_50069_),
                "The study was dug next to a player: " + study.placed);
            NestConstruction.survey(level, n, layout, level.m_46467_());
            // Extra units, those with index 1048576 or above, must never appear among the live
            // workers' orders.
            h.m_246336_(!NestConstruction.hasWork(n, false)
                    && NestConstruction.orders(n).stream().noneMatch(o -> o.unit() >= 1048576),
                "The study's ops went to the live workers");

            // Unwatched: the study is dug.
            ZenroVelTests.leave(h, watcher);
            NestMaterializer.flush(level, n, false);
            NestTestKit.clearItems(h);
            // State 2 marks a finished extra, and the doorway must now be air.
            h.m_246336_(study.state == 2 && level.m_8055_(door).m_60795_(),
                "The study was not dug unwatched: " + study.state + ", " + study.placed);
            h.m_177412_();
        });
    }

    /**
     * The study: dug beside the great hall, with a lectern holding volume 1, owned against
     * repairs, clear of other rooms and lit on its floor.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_study_dig", m_177042_ = 300)
    public static void studyIsDugBesideTheHall(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            var n = NestTestKit.foundMini(h, 1);
            n.virtual.clear();
            SecretTestKit.studyAt(h);
            SZConfig.testSecretsStudy = true;
            var layout = NestManager.layout(n);
            int chunks = level.m_7726_().m_8482_();

            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            var study = NestExtras.of(n, "study");
            // A surveyed study has 40 cells, 8 fill blocks and state 0, meaning not yet started.
            h.m_246336_(study != null && study.cells.length == 40 && study.fill.size() == 8
                    && study.state == 0,
                "No study was surveyed: " + n.secrets.studyWhy);

            NestMaterializer.flush(level, n, true);
            NestTestKit.clearItems(h);
            h.m_246336_(study.state == 2, "The study was not dug: " + study.state + ", " + study.placed);

            // Each cell holds its fill block, or air where there is none.
            for (long cell : study.cells) {
                BlockState want = study.fillAt(cell);
                var at = level.m_8055_(BlockPos.m_122022_(cell));
                // Only the block type is compared, not the full state, since block states such as
                // facing are checked elsewhere.
                h.m_246336_(want != null ? at.m_60713_(want.m_60734_()) : at.m_60795_(),
                    "The study's cell " + BlockPos.m_122022_(cell) + " holds " + at);
            }
            BlockPos lectern = study.lecternPos();

            // The lectern gets volume 1, and no chunk is loaded for it.
            Secrets.tick(level, n, layout, level.m_46467_());
            var blockEntity = level.m_7702_(lectern);
            h.m_246336_(blockEntity instanceof LecternBlockEntity be
                    && be.m_59567_() && Chronicle.isVolume(be.m_59566_(), n, 1)
                    && level.m_8055_(lectern).m_61143_(LecternBlock.f_54467_),
                "The lectern does not hold volume 1");
            // Placing the book must not load any new chunk, so the count of loaded chunks has to
            // stay the same.
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The study loaded a chunk");

            // A cell owned by a built extra is not repaired; once the owner is blocked, it is.
            BlockPos wall = NestTestKit.mini(h, 5, 1, 2);
            level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            NestTestKit.clearItems(h);
            // The owner is a made-up extra whose only cell is the broken wall block; state 2 marks
            // it as built, so it owns that cell.
            var owner = new Extra("owned_test", 3, new long[] {wall.m_121878_()});
            owner.state = 2;
            NestExtras.add(n, owner);
            // Twenty sweeps give the repair pass enough rounds to reach the wall cell if it were
            // going to.
            for (int k = 0; k < 20; k++)
                RepairSweep.sweep(level, n);
            h.m_246336_(NestExtras.owns(n, study.cells[0]) && !NestConstruction.repairQueuedAt(n, wall),
                "A repair was queued in an owned cell");
            // Once the owner is blocked and the extras are marked as changed, ownership is dropped
            // and the control sweep must queue the repair.
            owner.state = 3;
            // Without this call the owned cells would not be rebuilt, and the wall would stay
            // exempt from repairs.
            NestExtras.changed(n);
            for (int k = 0; k < 20; k++)
                RepairSweep.sweep(level, n);
            h.m_246336_(NestConstruction.repairQueuedAt(n, wall),
                "The control: the broken wall block was not queued");

            // Survey the full plan for a study site.
            var full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            var list = StudySurveyor.candidates(full);
            // The context counts only layout carve cells as taken, treats no unit as done, and has
            // no level, so the outcome depends only on the plan and the rock reader.
            var ctx = new StudySurveyor.Context(full, full.carveCells()::contains, u -> false,
                full.plan.claim(), SecretTestKit.rockReader(full), EmptyBlockGetter.INSTANCE, null);
            var found = StudySurveyor.find(list, ctx);
            var why = new StringBuilder();
            list.forEach(c -> why.append("\n ").append(StudySurveyor.check(c, ctx)).append(' ')
                .append(blockers(full, c)));
            h.m_246336_(list.size() >= 4 && found != null, "No study in the synthetic hill:" + why);

            // The doorway lies one block past the hall's side wall, at floor level, and beside no port.
            var hall = (PlannedRoom) full.plan.rooms().get(found.host());
            // The hall's variant is clamped to 0..1 before sizing, so a variant out of that range
            // still yields a GREAT_HALL size.
            int var = Math.max(0, Math.min(1, hall.variant()));
            var size = RoomType.GREAT_HALL.size(var);
            var local = full.frame.child(NestLayout.roomFrame(hall, RoomType.GREAT_HALL)).toLocal(found.doorway());
            // A negative local x puts the doorway on side A of the hall, and zero or positive on
            // side B; nearPort is asked about that side only.
            var side = local.m_123341_() < 0 ? RoomType.Side.A : RoomType.Side.B;
            h.m_246336_(RoomType.byName(hall.type()) == RoomType.GREAT_HALL
                    && Math.abs(local.m_123341_()) == (size.w() - 1) / 2 + 1         // one block past an edge
                    && local.m_123342_() == 0 && !StudySurveyor.nearPort(var, side, local.m_123343_()),
                "The study's doorway is not in the hall's free wall span: " + local);
            // The study's cells lie in no room but its host.
            var cells = StudySurveyor.cells(found);
            for (int i = 0; i < full.plan.rooms().size(); i++) {
                var box = full.frame.toWorld(((PlannedRoom) full.plan.rooms().get(i)).box());
                for (var c : cells)
                    h.m_246336_(i == found.host() || !box.m_71051_(c),
                        "The study cuts into " + ((PlannedRoom) full.plan.rooms().get(i)).type());
            }

            // Every air cell standing on a floor of the study has block light.
            var own = new LongOpenHashSet(study.cells);
            // Light is checked with succeedWhen, since lighting catches up over later ticks rather
            // than at once.
            h.m_177361_(() -> {
                for (long cell : study.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    // Only air cells whose block below is outside the study, that is cells
                    // standing on a floor, must be lit.
                    if (level.m_8055_(p).m_60795_() && !own.contains(p.m_7495_().m_121878_()))
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0,
                            "A dark floor cell in the study: " + p);
                }
            });
        });
    }

    /** The doorway's local position and every other room or corridor within two blocks of the
        candidate's cells. */
    private static String blockers(NestLayout layout, StudySurveyor.Candidate c) {
        var sb = new StringBuilder();
        var cells = StudySurveyor.cells(c);
        var local = layout.frame.child(NestLayout.roomFrame(
            (PlannedRoom) layout.plan.rooms().get(c.host()), RoomType.GREAT_HALL)).toLocal(c.doorway());
        sb.append("door ").append(local.m_123344_());
        for (int i = 0; i < layout.plan.rooms().size(); i++) {
            var box = layout.frame.toWorld(((PlannedRoom) layout.plan.rooms().get(i)).box());
            // The value 9 means nothing lies within two blocks; otherwise near keeps the least
            // inflation k at which the box reaches a cell.
            int near = 9;
            for (var p : cells)
                for (int k = 0; k <= 2; k++)
                    if (box.m_191961_(k).m_71051_(p)) near = Math.min(near, k);
            // The host hall is skipped here, since the study always borders it.
            if (near <= 2 && i != c.host())
                sb.append(", ").append(((PlannedRoom) layout.plan.rooms().get(i)).type())
                    .append(" +").append(near);
        }
        for (int i = 0; i < layout.plan.corridors().size(); i++) {
            var box = layout.frame.toWorld(((Corridor) layout.plan.corridors().get(i)).box());
            int near = 9;
            for (var p : cells)
                for (int k = 0; k <= 2; k++)
                    if (box.m_191961_(k).m_71051_(p)) near = Math.min(near, k);
            if (near <= 2) sb.append(", corridor ").append(i).append(" +").append(near);
        }
        return sb.toString();
    }
}
