package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.RoomDoors;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDecor;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Warband;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the HQ room's decor.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HqDecorTests {

    private static final String ARENA = "arena";

    /** The common setup for every test here. */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        HqTestKit.untick(h.m_177100_());
    }

    /** Runs the body once the HQ's columns are loaded. */
    private static void whenHqLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, body);
    }

    /** A cell light passes through: no block yet, or one of the decor's see-through blocks. */
    private static boolean clear(BlockState s) {
        // A null state is a cell nothing is planned on, so light passes through it.
        return s == null || s.m_60713_(Blocks.f_50350_) || s.m_60713_(Blocks.f_50681_)
                || s.m_60713_(Blocks.f_50184_) || s.m_60713_(Blocks.f_152482_)
                || s.m_60713_(Blocks.f_50310_) || s.m_60713_(Blocks.f_50311_)
                || s.m_60713_(Blocks.f_50318_);
    }

    /** A block below that counts as floor: not clear and not the campfire. */
    private static boolean floor(BlockState s) {
        return !clear(s) && !s.m_60713_(Blocks.f_50684_);
    }

    /** The cells reached from one by horizontal steps over cells that pass {@code ok}. */
    private static Set<BlockPos> reach(BlockPos from, Predicate<BlockPos> ok) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        if (ok.test(from)) {
            seen.add(from);
            queue.add(from);
        }
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos q = p.m_121945_(d);
                if (!seen.contains(q) && ok.test(q)) {
                    seen.add(q);
                    queue.add(q);
                }
            }
        }
        return seen;
    }

    /** The baked decor fits the room, leaves the displays' cells free, lays one runner from the door and
     *  lights every floor; an older record's plan takes out its stray carpets first. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_hqdecor_shape", m_177042_ = 100)
    public static void decorFitsAndTheRunnerLeadsFromTheDoor(GameTestHelper h) {
        setup(h);
        //Each shift of the room.
        for (int dx : new int[]{0, 3, -3}) {
            String at = " (shift " + dx + ")";
            Set<BlockPos> cells = new HashSet<>(ExtraKit.hqCells(dx));
            Map<BlockPos, BlockState> all = new HashMap<>();
            List<ExtraKit.Piece> fill = ExtraKit.hqFill(dx);
            for (ExtraKit.Piece p : fill) all.put(p.cell(), p.state());

            List<ExtraKit.Piece> decor = ExtraKit.hqDecor(dx);
            // Decor is placed on cells the fill does not use, so the 34 fill cells and the 105
            // decor cells are counted apart and together.
            h.m_246336_(fill.size() == 34 && all.size() == 34 && decor.size() == 105,
                    "The fill " + fill.size() + ", the decor " + decor.size() + at);

            //Every decor block inside the room, none on a cell already taken.
            Map<Block, Integer> count = new HashMap<>();
            for (ExtraKit.Piece p : decor) {
                // Map.put returns null only for a fresh key, so this also catches two decor pieces
                // on one cell.
                h.m_246336_(cells.contains(p.cell()) && all.put(p.cell(), p.state()) == null,
                        "A decor block off the room or on another: " + p.cell() + at);
                count.merge(p.state().m_60734_(), 1, Integer::sum);
            }
            h.m_246336_(count.get(Blocks.f_50350_) == 18 && count.get(Blocks.f_50009_) == 18
                            && count.get(Blocks.f_50745_) == 33 && count.get(Blocks.f_50222_) == 10
                            && count.get(Blocks.f_50078_) == 6 && count.get(Blocks.f_50618_) == 8
                            && count.get(Blocks.f_50684_) == 1 && count.get(Blocks.f_152482_) == 4
                            && count.get(Blocks.f_50184_) == 2 && count.get(Blocks.f_50681_) == 2
                            && count.get(Blocks.f_50310_) == 1 && count.get(Blocks.f_50311_) == 1
                            && count.get(Blocks.f_50318_) == 1,
                    "The decor's blocks: " + count + at);

            //The hearth: a lit campfire, not a signal fire, with the same block beside it and two up.
            ExtraKit.Piece fire = decor.stream()
                    .filter(p -> p.state().m_60713_(Blocks.f_50684_)).findFirst().orElseThrow();
            // The campfire must be lit but not a signal fire, with the same block west, east and
            // two above it.
            h.m_246336_(fire.state().m_61143_(CampfireBlock.f_51227_)
                            && !fire.state().m_61143_(CampfireBlock.f_51228_)
                            && all.get(fire.cell().m_122024_()).m_60713_(Blocks.f_50222_)
                            && all.get(fire.cell().m_122029_()).m_60713_(Blocks.f_50222_)
                            && all.get(fire.cell().m_6630_(2)).m_60713_(Blocks.f_50222_),
                    "The hearth" + at);

            //No decor block on a display's cell, nor over a standing banner beside the doorway.
            List<BlockPos> spots = ExtraKit.hqSpots(dx);
            Set<BlockPos> kept = new HashSet<>(spots);
            for (int i = 0; i < 2; i++) {
                // Spots 13 and 14 are the two standing banners. Their cells and the cells above
                // them are kept free of decor.
                BlockPos banner = spots.get(13 + i);
                h.m_246336_(banner.equals(new BlockPos(i == 0 ? -1 : 1, 0, 2)),
                        "A standing banner is not beside the doorway: " + banner + at);
                kept.add(banner.m_7494_());
            }
            //The frames, the stands with the cells over them, and the cells at z 10 and at z 6 to 7.
            List<BlockPos> room = new ArrayList<>(ExtraKit.HQ_FRAMES);
            room.addAll(ExtraKit.HQ_RAID_FRAMES);
            room.addAll(ExtraKit.hqSwordFrames(dx));
            for (BlockPos stand : ExtraKit.HQ_STANDS) {
                room.add(stand);
                room.add(stand.m_7494_());
            }
            // The cells at z 10, y 1 to 2 and at z 6 to 7, y 1 are display cells from the room's
            // layout and get no decor.
            for (int x = -1; x <= 1; x++) {
                for (int y = 1; y <= 2; y++) room.add(new BlockPos(x, y, 10));
                for (int z = 6; z <= 7; z++) room.add(new BlockPos(x, 1, z));
            }
            room.forEach(p -> kept.add(ExtraKit.hqAt(p, dx)));
            for (ExtraKit.Piece p : decor) {
                h.m_277053_(kept.contains(p.cell()),
                        "A decor block in a display's cell: " + p.cell() + " " + p.state() + at);
            }

            //Every carpet on the floor level, all of them one run from past the door to the captain.
            BlockPos door = ExtraKit.PAST_DOOR.m_122019_();
            BlockPos captain = spots.get(0);
            Set<BlockPos> carpets = new HashSet<>();
            all.forEach((p, s) -> {
                if (s.m_60713_(Blocks.f_50350_)) carpets.add(p);
            });
            for (BlockPos p : carpets) {
                // A carpet rests on the room's bottom layer; a room cell below it would mean it
                // sits on placed blocks.
                h.m_246336_(p.m_123342_() == 0 && !cells.contains(p.m_7495_()),
                        "A carpet off the floor: " + p + at);
            }
            // The runner is one horizontally connected run: every carpet is reached from the cell
            // past the door, and so is the captain's spot.
            Set<BlockPos> line = reach(door, carpets::contains);
            h.m_246336_(carpets.size() == 23 && line.equals(carpets) && line.contains(captain),
                    "The runner from the door reaches " + line.size() + " of " + carpets.size()
                            + " carpets, the captain's " + line.contains(captain) + at);
            //The fill lays the runner's first carpet past the passage, and nothing on the passage cell itself.
            h.m_246336_(fill.stream().anyMatch(p -> p.cell().equals(door)
                                    && p.state().m_60713_(Blocks.f_50350_))
                            && !all.containsKey(ExtraKit.PAST_DOOR),
                    "The fill's runner does not start a cell past the passage" + at);

            //A way from the doorway over free or carpeted cells with room above: to the captain, beside
            //the seat and beside spot 4.
            Set<BlockPos> walk = reach(new BlockPos(0, 0, 1), p ->
                    cells.contains(p) && (all.get(p) == null || all.get(p).m_60713_(Blocks.f_50350_))
                            && all.get(p.m_7494_()) == null);
            BlockPos seat = spots.get(1);
            h.m_246336_(walk.contains(captain)
                            && (walk.contains(seat.m_122029_()) || walk.contains(seat.m_122019_()))
                            && walk.contains(spots.get(4).m_122024_()),
                    "The way from the door is shut" + at);

            //A model of block light: a lantern gives 15, the campfire 10, a candle three per candle,
            //spreading through the room's clear cells.
            Map<BlockPos, Integer> light = new HashMap<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            all.forEach((p, s) -> {
                int l = s.m_60713_(Blocks.f_50681_) ? 15
                        : s.m_60713_(Blocks.f_50684_) ? 10
                        : s.m_60713_(Blocks.f_152482_) ? 3 * s.m_61143_(CandleBlock.f_152790_)
                        : 0;
                if (l > 0) {
                    light.put(p, l);
                    queue.add(p);
                }
            });
            while (!queue.isEmpty()) {
                BlockPos p = queue.poll();
                int l = light.get(p) - 1;
                for (Direction d : Direction.values()) {
                    BlockPos q = p.m_121945_(d);
                    // A cell is only raised, never lowered, so each cell is queued again only when
                    // a brighter source reaches it and the flood ends.
                    if (l > 0 && cells.contains(q) && clear(all.get(q))
                            && light.getOrDefault(q, 0) < l) {
                        light.put(q, l);
                        queue.add(q);
                    }
                }
            }
            //Every free or carpeted cell on a floor block, or on the room's bottom, is lit.
            for (BlockPos p : cells) {
                BlockState s = all.get(p);
                BlockState below = all.get(p.m_7495_());
                // A cell counts as floor when it is free or carpeted and stands on the room's
                // bottom or on a floor block; the campfire and see-through blocks do not count as
                // floor.
                if ((s == null || s.m_60713_(Blocks.f_50350_))
                        && (!cells.contains(p.m_7495_())
                                || (below != null && floor(below)))) {
                    h.m_246336_(light.getOrDefault(p, 0) > 0,
                            "A dark floor in the HQ: " + p + at);
                }
            }

            //A new record plans the whole decor; an older record, with the unshifted fill and a carpet on
            //the passage, takes out its stray carpets first.
            StudySurveyor.Candidate c = new StudySurveyor.Candidate(
                    new BlockPos(100, 64, 100), Direction.EAST, 0);
            LocalFrame f = ExtraKit.frame(c.doorway(), c.out());
            Extra fresh = FarmSurveyor.hqRecord(c, dx);
            List<HqDecor.Step> plan = HqDecor.plan(fresh);
            h.m_246336_(Hq.shift(fresh) == dx && plan.size() == 105
                            && plan.stream().allMatch(s -> s.state() != null),
                    "A new record's plan: " + plan.size() + at);

            Extra old = FarmSurveyor.hqRecord(c, dx);
            old.fill.clear();
            // The unshifted fill is mapped onto the shifted room, as a record made before shifts
            // would hold it.
            for (ExtraKit.Piece p : ExtraKit.hqFill(0)) {
                old.fill.add(new Extra.Fill(f.toWorld(ExtraKit.hqAt(p.cell(), dx)).m_121878_(),
                        f.toWorld(p.state())));
            }
            old.fill.add(new Extra.Fill(f.toWorld(ExtraKit.hqAt(ExtraKit.PAST_DOOR, dx)).m_121878_(),
                    Blocks.f_50350_.m_49966_()));
            for (int i = 0; i < ExtraKit.HQ_SPOTS.size(); i++) {
                old.spots[i] = f.toWorld(ExtraKit.hqAt(ExtraKit.HQ_SPOTS.get(i), dx)).m_121878_();
            }
            List<HqDecor.Step> refit = HqDecor.plan(old);
            Set<BlockPos> out = new HashSet<>();
            // Unshifted, the older record's only stray carpet is its passage carpet at z 2.
            // Shifted, its runner start at x dx, z 2 to 3 is off the new line and is taken out
            // too.
            Set<BlockPos> stub = dx == 0
                    ? Set.of(f.toWorld(0, 0, 2))
                    : Set.of(f.toWorld(dx, 0, 2), f.toWorld(dx, 0, 3));
            boolean first = true;
            // Removal steps have a null state and must all come before the first set block;
            // otherwise a carpet could be removed from under, or beside, decor already placed.
            for (HqDecor.Step s : refit) {
                if (s.state() == null) {
                    //Removals come only before the first block is set.
                    h.m_246336_(first, "A carpet taken out after a block was set" + at);
                    out.add(s.pos());
                    continue;
                }
                first = false;
                for (int i = 0; i < 2; i++) {
                    BlockPos banner = old.spot(13 + i);
                    h.m_246336_(!s.pos().equals(banner) && !s.pos().equals(banner.m_7494_()),
                            "A block on an older banner's cell: " + s + at);
                }
            }
            h.m_246336_(out.equals(stub),
                    "The older record's carpets taken out: " + out + ", want " + stub + at);
            //With a shift, the older room gets the runner's leg at the doorway.
            for (int z = 3; z <= 4; z++) {
                BlockPos leg = f.toWorld(0, 0, z);
                h.m_246336_(dx == 0 || refit.stream().anyMatch(s -> s.pos().equals(leg)
                                && s.state() != null && s.state().m_60713_(Blocks.f_50350_)),
                        "The runner's leg at the doorway is not laid in the older room: z " + z + at);
            }
        }
        h.m_177412_();
    }

    /** Runs the decor passes until the room is done. Returns how many passes it took. */
    private static int decorate(GameTestHelper h, Nest n, Extra e) {
        int passes = 0;
        while (!HqDecor.done(e)) {
            int did = HqDecor.pass(h.m_177100_(), n, e);
            // Each pass must do at least one step, so the loop cannot spin, and at most 25. The
            // 20-pass cap ends a loop that never reaches done.
            h.m_246336_(did > 0 && did <= 25 && ++passes <= 20,
                    "A decor pass took " + did + " steps (pass " + passes + ", at " + HqDecor.at(e) + ")");
        }
        return passes;
    }

    /** The room's carpets, and those of them reached over carpet from the cell at (0, 0, 3). */
    private static Set<BlockPos>[] runner(ServerLevel level, Extra e) {
        LongOpenHashSet own = new LongOpenHashSet(e.cells);
        Set<BlockPos> carpets = new HashSet<>();
        for (long cell : e.cells) {
            if (level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_50350_)) {
                carpets.add(BlockPos.m_122022_(cell));
            }
        }
        // The runner is flooded from (0, 0, 3), the first carpet past the door, only over the
        // room's own carpet cells.
        Set<BlockPos>[] out = new Set[]{carpets, reach(HqTestKit.hqCell(e, 0, 0, 3),
                p -> own.contains(p.m_121878_()) && carpets.contains(p))};
        return out;
    }

    /** A new HQ gets its decor: not with hq.decor off, not in a player's sight, without loading a chunk;
     *  then the stands and the sword frames, the report, and what abandoning the HQ leaves. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_hqdecor_new", m_177042_ = 300)
    public static void newHqGetsItsDecor(GameTestHelper h) {
        setup(h);
        whenHqLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = HqTestKit.hqMini(h);
            Extra e = HqTestKit.withHq(h, n);

            //With hq.decor off the decor pass does nothing and the room gets no decor record.
            h.m_246336_(!HqDecor.on() && HqTestKit.hqPass(h, n) == 11
                            && HqDecor.pass(level, n, e) == 0 && HqTestKit.hqPass(h, n) == 0
                            && !e.room.m_128441_("Decor"),
                    "The room with hq.decor off");
            // Clearing the test override falls back to the config default, which must be on.
            SZConfig.testHqDecor = null;
            h.m_246336_(SZConfig.HQ_DECOR.getDefault() && HqDecor.on(), "hq.decor is not on by default");
            //A player's block on a planned cell is kept.
            BlockPos his = HqTestKit.hqCell(e, -3, 0, 2);
            level.m_7731_(his, Blocks.f_50493_.m_49966_(), 3);

            //No decor is set while a player watches.
            ServerPlayer watcher = NestTestKit.watcher(h, 1, 1);
            SecretTestKit.moveTo(watcher, HqTestKit.hqCell(e, 0, 0, 4));
            int placed = HqDecor.testPlaced;
            // While a watcher sees the room, a pass sets nothing and leaves the cursor at 0.
            h.m_246336_(HqDecor.pass(level, n, e) == 0 && HqDecor.testPlaced == placed && HqDecor.at(e) == 0,
                    "Decor set in a player's sight");

            // The watcher is moved 60 up and 200 away, out of sight, so the passes can run.
            watcher.m_6027_(watcher.m_20185_(), watcher.m_20186_() + 60.0, watcher.m_20189_() + 200.0);
            List<HqDecor.Step> plan = HqDecor.plan(e);
            int chunks = level.m_7726_().m_8482_();
            int passes = decorate(h, n, e);
            int loaded = level.m_7726_().m_8482_();
            //The passes load no chunk.
            h.m_246336_(loaded == chunks, "The decor loaded a chunk: " + chunks + " -> " + loaded);
            // With at most 24 blocks per pass, the pass count has a ceiling floor: 105 steps need
            // at least (105 + 23) / 24 = 5 passes. The blocks set are one fewer than the plan
            // because the player's block on a planned cell is kept, not replaced.
            h.m_246336_(passes >= (plan.size() + 24 - 1) / 24
                            && HqDecor.testPlaced - placed == plan.size() - 1,
                    passes + " passes, " + (HqDecor.testPlaced - placed) + " blocks set of " + plan.size());
            //Every planned cell holds its block, but the player's.
            for (HqDecor.Step s : plan) {
                BlockState now = level.m_8055_(s.pos());
                h.m_246336_(s.pos().equals(his)
                                ? now.m_60713_(Blocks.f_50493_) : now.m_60713_(s.state().m_60734_()),
                        "The decor's cell " + FarmTestKit.rel(h, s.pos()) + " holds " + now + ", want " + s.state());
            }
            BlockState lantern = level.m_8055_(Hq.cell(e, new BlockPos(3, 2, 6)));
            h.m_246336_(lantern.m_60713_(Blocks.f_50681_) && lantern.m_61143_(LanternBlock.f_153459_)
                    && level.m_8055_(Hq.cell(e, new BlockPos(3, 3, 6))).m_60713_(Blocks.f_50184_),
                    "No lantern hanging on its chain");

            //A done room's pass sets nothing, and the record keeps its fill and plan.
            h.m_246336_(HqDecor.pass(level, n, e) == 0 && e.fill.size() == 34
                            && HqDecor.plan(e).size() == 105,
                    "A done room's pass");

            //The runner reaches every carpet and the captain's spot.
            Set<BlockPos>[] runner = runner(level, e);
            h.m_246336_(runner[0].size() == 23 && runner[1].equals(runner[0])
                            && runner[1].contains(e.spot(0)),
                    "The runner reaches " + runner[1].size() + " of " + runner[0].size() + " carpets");

            //The HQ pass then adds the stands and the sword frames, once.
            h.m_246336_(HqTestKit.hqPass(h, n) == 4 && HqTestKit.hqPass(h, n) == 0,
                    "Not the stands and the sword frames once");
            CompoundTag design = Warband.design(n);
            for (int i = 0; i < ExtraKit.HQ_STANDS.size(); i++) {
                ArmorStand stand = HqDecor.standAt(level, n,
                        Hq.cell(e, ExtraKit.HQ_STANDS.get(i)), 24 + i);
                h.m_246336_(stand != null && stand.m_20147_()
                                && stand.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42408_)
                                && ((DyeableLeatherItem) Items.f_42408_)
                                        .m_41113_(stand.m_6844_(EquipmentSlot.CHEST))
                                && stand.m_6844_(EquipmentSlot.MAINHAND)
                                        .m_150930_(i == 0 ? Items.f_42425_ : Items.f_42428_),
                        "Stand " + i + ": " + stand);
                //The stand shows its arms and has its slots locked.
                CompoundTag tag = new CompoundTag();
                stand.m_7380_(tag);
                // 4144959 is the DisabledSlots mask checked here for a locked stand; an abandoned
                // stand must read 0.
                h.m_246336_(tag.m_128451_("DisabledSlots") == 4144959 && tag.m_128471_("ShowArms"),
                        "Stand " + i + " is not locked: " + tag);
            }
            //The first stand's shield carries the nest's design.
            ArmorStand first = HqDecor.standAt(level, n,
                    Hq.cell(e, ExtraKit.HQ_STANDS.get(0)), 24);
            h.m_246336_(design.equals(NestBanner.designOf(
                            first.m_6844_(EquipmentSlot.OFFHAND))),
                    "The stand's shield has not the nest's emblem");
            List<BlockPos> swords = ExtraKit.hqSwordFrames(0);
            for (int i = 0; i < swords.size(); i++) {
                ItemFrame frame = Hq.frameAt(level, n, Hq.cell(e, swords.get(i)), 26 + i);
                CompoundTag tag = new CompoundTag();
                if (frame != null) frame.m_7380_(tag);
                h.m_246336_(frame != null && frame.m_31822_().m_150930_(Items.f_42425_)
                                && tag.m_128471_("Fixed") && frame.m_20147_(),
                        "Sword frame " + i);
            }
            //nest info counts all the displays standing.
            int[] standing = Hq.standing(level, n, e);
            h.m_246336_(standing[0] == 15 && standing[1] == 15,
                    "nest info's displays: " + standing[0] + "/" + standing[1]);

            //A stand that is gone comes back on the next pass.
            first.m_146870_();
            // A removed stand is counted as missing and rebuilt by the next HQ pass, which adds
            // exactly one entity.
            h.m_246336_(HqTestKit.hqPass(h, n) == 1
                            && HqDecor.standAt(level, n, Hq.cell(e, ExtraKit.HQ_STANDS.get(0)),
                                    24) != null,
                    "The stand did not come back");

            //No chunk loaded for the stands.
            h.m_246336_(level.m_7726_().m_8482_() == loaded,
                    "The stands loaded a chunk: " + loaded + " -> " + level.m_7726_().m_8482_());

            //nest info hq reports the decor as done.
            NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel nest info " + n.id + " hq");
            h.m_246336_(info.has("zenrovel.ui.hq.decor") && info.has("zenrovel.ui.hq.decor.done"),
                    "nest info hq: " + info.said());

            //An abandoned HQ's stand and sword frame are no longer locked or marked as the nest's, and
            //its floors stay lit.
            Hq.abandon(level, n);
            ArmorStand loose = level.m_45976_(ArmorStand.class,
                    new AABB(Hq.cell(e, ExtraKit.HQ_STANDS.get(0)))).get(0);
            CompoundTag tag = new CompoundTag();
            loose.m_7380_(tag);
            ItemFrame sword = level.m_45976_(ItemFrame.class,
                    new AABB(Hq.cell(e, swords.get(0))).m_82400_(0.1)).get(0);
            CompoundTag swordTag = new CompoundTag();
            sword.m_7380_(swordTag);
            h.m_246336_(!loose.m_20147_() && tag.m_128451_("DisabledSlots") == 0
                            && !loose.getPersistentData().m_128441_("zenrovel_hq")
                            && !swordTag.m_128471_("Fixed") && !sword.m_20147_(),
                    "The abandoned HQ's stand or sword frame is still the nest's");

            LongOpenHashSet own = new LongOpenHashSet(e.cells);
            // Light updates land a tick later, so this runs in succeedWhen until every floor cell
            // reads lit.
            h.m_177361_(() -> {
                for (long cell : e.cells) {
                    BlockPos p = BlockPos.m_122022_(cell);
                    BlockState s = level.m_8055_(p);
                    BlockState below = level.m_8055_(p.m_7495_());
                    if ((s.m_60795_() || s.m_60713_(Blocks.f_50350_))
                            && (!own.contains(p.m_7495_().m_121878_())
                                    || below.m_60783_(level, p.m_7495_(), Direction.UP))) {
                        h.m_246336_(level.m_45517_(LightLayer.BLOCK, p) > 0,
                                "A dark floor in the HQ: " + FarmTestKit.rel(h, p));
                    }
                }
            });
        });
    }

    /** A pass cut off after its first steps, its record left without the door mark and with the cursor
     *  one further, still finishes every step and takes out the carpet on the door cell. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_hqdecor_cursor", m_177042_ = 300)
    public static void aPassCutOffIn191FinishesWhole(GameTestHelper h) {
        setup(h);
        whenHqLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = HqTestKit.hqMini(h);
            Extra e = HqTestKit.withHq(h, n);
            SZConfig.testHqDecor = true;
            List<HqDecor.Step> plan = HqDecor.plan(e);
            h.m_246336_(plan.size() > 25
                            && plan.stream().allMatch(s -> s.state() != null),
                    "The new room's plan: " + plan.size());
            BlockPos door = BlockPos.m_122022_(RoomDoors.cell(e));
            h.m_246336_(level.m_8055_(door).m_60795_(), "The door cell is not free");
            level.m_7731_(door, Blocks.f_50350_.m_49966_(), 3);

            //The first pass sets 24 steps; then the record loses its door mark and its cursor moves to 25.
            h.m_246336_(HqDecor.pass(level, n, e) == 24
                            && HqDecor.at(e) == 24,
                    "The first pass: at " + HqDecor.at(e));
            e.room.m_128473_("DecorDoor");
            e.room.m_128405_("DecorAt", 25);

            int removed = HqDecor.testRemoved;
            decorate(h, n, e);
            //The remaining passes take out the door cell's carpet and leave no step undone.
            h.m_246336_(level.m_8055_(door).m_60795_() && HqDecor.testRemoved - removed == 1,
                    "The door cell's carpet is still there: " + level.m_8055_(door));
            List<String> missing = new ArrayList<>();
            // The cursor was pushed past step 24, so this checks that the step it jumped is still
            // set, along with every other planned block.
            for (HqDecor.Step s : plan) {
                if (!level.m_8055_(s.pos()).m_60713_(s.state().m_60734_())) {
                    missing.add(FarmTestKit.rel(h, s.pos()) + " " + s.state().m_60734_());
                }
            }
            h.m_246336_(missing.isEmpty(), "Steps skipped: " + missing);
            //The record is done, without its door mark or cursor.
            h.m_246336_(HqDecor.done(e) && !e.room.m_128441_("DecorDoor")
                            && !e.room.m_128441_("DecorAt") && e.fill.size() == 34,
                    "The room's record after the pass: " + e.room + ", fill " + e.fill.size());
            h.m_177412_();
        });
    }

    /** An older HQ's stray carpets are taken out first, while a player's carpet and the furniture stay,
     *  and the displays and the runner come whole. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_hqdecor_old", m_177042_ = 300)
    public static void olderHqLosesItsStrayCarpet(GameTestHelper h) {
        setup(h);
        whenHqLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = HqTestKit.hqMini(h);
            Extra e = HqTestKit.withHq(h, n);
            h.m_246336_(HqTestKit.hqPass(h, n) == 11, "Not the 11 displays of 1.9.0");

            //Two stray carpets, in the record's fill and in the world.
            BlockPos stray = HqTestKit.hqCell(e, 4, 0, 6);
            BlockPos stray2 = HqTestKit.hqCell(e, 4, 0, 7);
            for (BlockPos p : List.of(stray, stray2)) {
                e.fill.add(new Extra.Fill(p.m_121878_(), Blocks.f_50350_.m_49966_()));
                level.m_7731_(p, Blocks.f_50350_.m_49966_(), 3);
            }
            //A player's carpet, not in the record.
            BlockPos his = HqTestKit.hqCell(e, -4, 0, 3);
            level.m_7731_(his, Blocks.f_50350_.m_49966_(), 3);
            //What the rest of the fill holds now, to be kept.
            Map<BlockPos, Block> furniture = new HashMap<>();
            for (Extra.Fill f : e.fill) {
                BlockPos p = BlockPos.m_122022_(f.pos());
                if (!p.equals(stray) && !p.equals(stray2)) {
                    furniture.put(p, level.m_8055_(p).m_60734_());
                }
            }

            //The plan takes out the two stray carpets first.
            SZConfig.testHqDecor = true;
            List<HqDecor.Step> plan = HqDecor.plan(e);
            // The older room's plan is the 105 decor steps plus the two stray removals, and both
            // removals come first.
            h.m_246336_(plan.size() == 107 && plan.get(0).state() == null
                            && plan.get(1).state() == null
                            && plan.stream().filter(s -> s.state() == null).count() == 2L,
                    "The older room's plan: " + plan.size());
            int removed = HqDecor.testRemoved;
            decorate(h, n, e);
            h.m_246336_(level.m_8055_(stray).m_60795_() && level.m_8055_(stray2).m_60795_()
                            && HqDecor.testRemoved - removed == 2,
                    "The stray carpets are still there");
            h.m_246336_(level.m_8055_(his).m_60713_(Blocks.f_50350_),
                    "A player's carpet was taken out");
            //The fill is back to its 34 blocks, without the strays.
            h.m_246336_(e.fill.size() == 34 && e.fillAt(stray.m_121878_()) == null
                            && e.fillAt(stray2.m_121878_()) == null && HqDecor.done(e),
                    "The record's fill is not the fixed one: " + e.fill.size());
            furniture.forEach((p, b) -> h.m_246336_(level.m_8055_(p).m_60713_(b),
                    "The furniture at " + FarmTestKit.rel(h, p) + " changed"));

            //Only the stands and the sword frames come on the HQ pass.
            h.m_246336_(HqTestKit.hqPass(h, n) == 4, "Not only the stands and the sword frames came"
                    + HqTestKit.missing(h, n, e));
            int[] standing = Hq.standing(level, n, e);
            h.m_246336_(standing[0] == standing[1] && standing[1] == 15,
                    "The displays: " + standing[0] + "/" + standing[1]);

            //The runner reaches the captain, and not the player's carpet.
            Set<BlockPos>[] runner = runner(level, e);
            // The player's carpet is not in the record, so it is kept and stays off the runner
            // even if it touches a runner carpet.
            h.m_246336_(runner[1].contains(e.spot(0)) && runner[1].size() == 23
                            && !runner[1].contains(his),
                    "The runner from the door: " + runner[1].size());
            h.m_177412_();
        });
    }
}
