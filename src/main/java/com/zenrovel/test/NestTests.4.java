package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.block.NestHeartBlockEntity;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.plan.RoomType;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the nest system.
 */
@GameTestHolder("zenrovel") @PrefixGameTestTemplate(false)
public class NestTests {

    // ── Materialisation ──────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_materialize", m_177042_ = 600)
    public static void materializesWithinTheBudget(GameTestHelper h) {
        setup(h);
        // The body is deferred until the test area is loaded, so the site, the nest and the tick
        // hooks all see a populated arena.
        whenLoaded(h, () -> {
            NestTestKit.stoneSite(h);
            ServerLevel level = h.m_177100_();

            // The budget is set before the nest is founded and must match the 16 asserted later,
            // or a tick that legally changes more blocks would fail the check.
            SZConfig.testNestMaterializeOps = 16;
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            // Planning through stage 4 puts the throne in the layout, which is where the final
            // heart check expects the heart to stand.
            NestTestKit.plannedTo(n, 4);

            NestLayout layout = NestManager.layout(n);
            int units = layout.units().size();
            int[] worst = {0};
            // The counter is sampled once here, so the first tick's delta covers only changes made
            // after this point.
            long[] last = {NestAccess.changes};
            List<ItemEntity> items = new ArrayList<>();

            BoundingBox arena = NestTestKit.arena(h);
            NestTestKit.clearItems(h);

            // Every tick: record the most blocks changed in one tick, and
            // collect (and remove) the items dropped around the claim.
            h.m_177423_(() -> {
                // This is the delta since the previous tick. For example, a counter of 40 read
                // after 28 gives 12 blocks for that tick, well under the budget of 16.
                worst[0] = Math.max(worst[0], (int) (NestAccess.changes - last[0]));
                last[0] = NestAccess.changes;
                level.m_45976_(ItemEntity.class,
                        AABB.m_82321_(n.claim()).m_82400_(1.0)).forEach(item -> {
                    items.add(item);
                    // Each item is discarded as soon as it is recorded, so the next tick cannot
                    // collect it again and count it twice.
                    item.m_146870_();
                });
            });

            // The wait ends only when every unit reports state 2, no heart move is pending and the
            // heart is placed.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(NestTestKit.allUnits(n, 0, units, (byte) 2)
                                && n.heartFrom == null && n.heartPlaced,
                            "The MINI is not built yet: " + Arrays.toString(n.unitPlaced)))
                    .m_177562_(() -> {
                        h.m_246336_(worst[0] <= 16,
                                "A tick changed " + worst[0] + " blocks with a budget of 16");
                        for (int i = 0; i < layout.ops().size(); i++) {
                            Op op = layout.ops().get(i);
                            BlockState world = level.m_8055_(op.blockPos());
                            switch (op.kindId()) {
                                // A carve passes if the cell is air or anything other than stone.
                                // Water or gravel handled by the routine would not count as a
                                // leftover.
                                case 0 -> h.m_246336_(world.m_60795_()
                                                || !world.m_60713_(Blocks.f_50069_),
                                        "A carve is still stone: " + op);
                                // Kind 1 ops are not checked against the world at all.
                                case 1 -> { }
                                // Ops flagged special 1 are exempt from matching the world block;
                                // every other op must show its block.
                                default -> h.m_246336_(op.special() == 1
                                                || world.m_60713_(op.state().m_60734_()),
                                        "The world does not show op " + i + " "
                                                + op + ": " + world);
                            }
                        }
                        // Exactly one active heart in the arena also rules out a stale heart left
                        // at an earlier position.
                        h.m_246336_(NestTestKit.activeHearts(level, arena) == 1
                                        && OpSafety.isHeartOf(level, n.heart,
                                        level.m_8055_(n.heart), n.id),
                                "The built MINI should have exactly one heart, above the throne");

                        List<String> dropped = new ArrayList<>();
                        for (ItemEntity item : items) {
                            Block block = Block.m_49814_(
                                    item.m_32055_().m_41720_());
                            // Ours if the routine places it and still stands.
                            boolean ours = false;
                            boolean allStand = true;
                            for (int i = 0; i < layout.ops().size(); i++) {
                                // Only non-carve ops whose block matches the dropped item are
                                // considered, so an item counts as placed by the routine only if
                                // it has such an op.
                                if (layout.ops().kindId(i) != 0
                                        && layout.ops().state(i).m_60713_(block)) {
                                    ours = true;
                                    // The item is excused only if every op placing that block
                                    // still stands, so one broken placement is enough to report
                                    // the drop.
                                    allStand &= level.m_8055_(BlockPos.m_122022_(
                                            layout.ops().pos(i))).m_60713_(block);
                                }
                            }
                            if (!ours || !allStand) {
                                // The drop position is reported relative to the test origin so it
                                // reads in the same coordinates as the structure.
                                dropped.add(item.m_32055_() + " at "
                                        + item.m_20183_().m_121996_(
                                        h.m_177449_(BlockPos.f_121853_)).m_123344_());
                            }
                        }
                        h.m_246336_(dropped.isEmpty(),
                                "Materialising dropped items: " + dropped);

                        // "Revisits do nothing": a replay against the built
                        // state writes nothing at all.
                        Arrays.fill(n.unitPlaced, 0);
                        Arrays.fill(n.unitState, (byte) 0);
                        // Clearing the progress arrays forces a full replay against the finished
                        // world. Since every block already matches, the flush must write nothing
                        // and mark every unit done again.
                        int changed = NestMaterializer.flush(level, n, true);
                        h.m_246336_(changed == 0
                                        && NestTestKit.allUnits(n, 0, units, (byte) 2),
                                "Replaying a built MINI changed "
                                        + changed + " blocks: "
                                        + Arrays.toString(n.unitState));
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_player_build", m_177042_ = 400)
    public static void nestLeavesPlayerBlocksAlone(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        // The nest is held cold so nothing is built while the player's blocks are placed.
        NestTestKit.forceTemp(n, NestTemp.COLD);

        // The player builds into the site before the MINI stirs: a chest with
        // a diamond (inside the hall, so the hall must stand around it), a
        // torch on the hall floor (claimed air), planks inside the crypt.
        BlockPos chest = NestTestKit.mini(h, 4, 1, 2);
        BlockPos planks = NestTestKit.mini(h, -2, 1, 6);
        BlockPos torch = NestTestKit.mini(h, 2, 0, 4);
        // Flag 3 sends a block update and syncs to clients, so the nest sees the blocks exactly as
        // a player placement would leave them.
        level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        if (level.m_7702_(chest) instanceof ChestBlockEntity box) {
            box.m_6836_(0, new ItemStack(Items.f_42415_));
        }
        level.m_7731_(planks, Blocks.f_50705_.m_49966_(), 3);
        level.m_7731_(torch, Blocks.f_50081_.m_49966_(), 3);

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout layout = NestManager.layout(n);
        int stage1 = 0;
        // This count of units marked stage 1 assumes they sit at the head of the unit list.
        while (stage1 < layout.units().size() && layout.units().get(stage1).stage() == 1) {
            stage1++;
        }
        int hall = layout.roomUnit(RoomType.GATE_HALL);
        int gate = layout.roomUnit(RoomType.GATE);
        int crypt = layout.roomUnit(RoomType.CRYPT);
        int units = stage1;
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(NestTestKit.allUnits(n, 0, units, (byte) 2, (byte) 3),
                        "Stage 1 is still being built"))
                .m_177562_(() -> {
                    h.m_246336_(level.m_8055_(chest).m_60713_(Blocks.f_50087_)
                                    && level.m_7702_(chest) instanceof ChestBlockEntity box
                                    && box.m_8020_(0).m_150930_(Items.f_42415_),
                            "The player's chest (or its diamond) is gone");
                    h.m_246336_(level.m_8055_(planks).m_60713_(Blocks.f_50705_)
                                    && level.m_8055_(torch).m_60713_(Blocks.f_50081_),
                            "The player's planks or torch are gone");
                    // Hall and gate stood around the chest and the torch...
                    h.m_246336_(n.unitState[crypt] == 3
                                    && n.unitState[hall] == 2
                                    && n.unitState[gate] == 2
                                    && n.unitSkips[hall] >= 2
                                    && n.heartPlaced,
                            "The crypt should be BLOCKED, the hall built around the planks "
                                    + "and the torch: " + Arrays.toString(n.unitState));
                    // ...and stage 1 still completes around the player's build.
                    n.virtual.addTo("minecraft:zombie#normal", 4);
                    n.founded -= 3L;
                    NestSim.advance(n, NestTestKit.quietEnv(h)
                            .at(level.m_46467_() + 2400L, level.m_46468_()));
                    h.m_246336_(n.stage == 2, "Stage 1 did not complete around the player's build: stage "
                            + n.stage);
                })
                .m_177543_();
    }

    // ── Technical soundness ──────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_water", m_177042_ = 400)
    public static void nestNeverDigsIntoWater(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        // The nest is held cold while the water is placed so that no carving starts before the
        // source exists.
        NestTestKit.forceTemp(n, NestTemp.COLD);

        // A water source right above a block of the hall's ceiling that would
        // otherwise be carved.
        BlockPos water = NestTestKit.mini(h, 0, 4, 5);
        BlockPos ceiling = NestTestKit.mini(h, 0, 3, 5);
        level.m_7731_(water, Blocks.f_49990_.m_49966_(), 3);
        BoundingBox around = NestTestKit.arena(h).m_191961_(2);
        // The count is taken over the arena widened by 2, so water that spreads just past the site
        // still shows up.
        int before = countWater(level, around);

        NestTestKit.plannedTo(n, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        int hall = NestManager.layout(n).roomUnit(RoomType.GATE_HALL);
        h.m_177425_()
                .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2
                                || n.unitState[hall] == 3,
                        "The hall is not built yet"))
                .m_177544_(100) // give water a run at the ceiling
                .m_177562_(() -> {
                    h.m_246336_(level.m_8055_(ceiling).m_60713_(Blocks.f_50069_)
                                    && n.unitHazards[hall] >= 1,
                            "The carve under the water was not skipped as a hazard: "
                                    + level.m_8055_(ceiling) + ", hazards " + n.unitHazards[hall]);
                    int after = countWater(level, around);
                    // The check requires exactly one water block before and after, so the single
                    // source placed above must neither spread nor disappear.
                    h.m_246336_(before == 1 && after == before,
                            "Water spread: " + before + " -> " + after + " water blocks");
                })
                .m_177543_();
    }

    private static int countWater(ServerLevel level, BoundingBox box) {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            // The check is by fluid tag, so flowing water counts as well as source blocks.
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                count++;
            }
        }
        return count;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_gravel_cave", m_177042_ = 400)
    public static void nestShoresGravelAndSealsCaves(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            NestTestKit.stoneSite(h);
            ServerLevel level = h.m_177100_();
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestTestKit.forceTemp(n, NestTemp.COLD);

            // Gravel over the ceiling and inside the hall: the gravel overhead
            // must be shored up, the gravel inside dug out. A cave mouth with
            // an air pocket behind it: the mouth gets sealed.
            BlockPos gravel = NestTestKit.mini(h, 1, 4, 6);
            BlockPos mouth = NestTestKit.mini(h, -4, 1, 3);
            BlockPos pocket = NestTestKit.mini(h, -5, 1, 3);
            BlockPos vein = NestTestKit.mini(h, -2, 2, 7);
            level.m_7731_(gravel, Blocks.f_49994_.m_49966_(), 3);
            level.m_7731_(vein, Blocks.f_49994_.m_49966_(), 3);
            // Placing air at the mouth and behind it creates a cave opening into the hall, with a
            // pocket behind it.
            level.m_7731_(mouth, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(pocket, Blocks.f_50016_.m_49966_(), 3);

            NestTestKit.plannedTo(n, 1);
            NestTestKit.forceTemp(n, NestTemp.WARM);
            NestLayout layout = NestManager.layout(n);
            int hall = layout.roomUnit(RoomType.GATE_HALL);

            boolean[] fell = {false};
            BoundingBox arena = NestTestKit.arena(h);
            // The flag only ever turns on. A falling block seen in any tick fails the test, even
            // if it has landed by the end.
            h.m_177423_(() -> fell[0] |= !level.m_45976_(FallingBlockEntity.class,
                    AABB.m_82321_(arena).m_82400_(4.0)).isEmpty());

            // The wait ends on the hall's state alone, so a failing check below means the hall
            // finished while the earlier condition still held.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2,
                            "The hall is not built yet: " + n.unitState[hall]))
                    .m_177562_(() -> {
                        h.m_277053_(fell[0], "Gravel fell into the hall");
                        h.m_246336_(level.m_8055_(gravel).m_60713_(Blocks.f_50652_),
                                "The gravel over the ceiling was not shored up: "
                                        + level.m_8055_(gravel));
                        h.m_246336_(level.m_8055_(vein).m_60795_()
                                        && n.unitHazards[hall] == 0,
                                "The gravel inside the hall was not dug out from the top: "
                                        + level.m_8055_(vein) + ", hazards "
                                        + n.unitHazards[hall]);
                        h.m_246336_(level.m_8055_(mouth).m_60713_(Blocks.f_50652_),
                                "The cave's mouth was not sealed: " + level.m_8055_(mouth));
                        // Flood the air from outside the gate: it must reach the
                        // hall, but not the pocket.
                        LongOpenHashSet seen = new LongOpenHashSet();
                        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                        // The fill is bounded by the arena widened by 1, so it cannot wander into
                        // open terrain beyond the site.
                        BoundingBox fillBox = arena.m_191961_(1);
                        queue.add(layout.anchors().gateOutside);
                        seen.add(layout.anchors().gateOutside.m_121878_());
                        while (!queue.isEmpty()) {
                            BlockPos p = queue.poll();
                            for (Direction d : Direction.values()) {
                                BlockPos next = p.m_121945_(d);
                                if (fillBox.m_71051_(next)
                                        && level.m_8055_(next).m_60795_()
                                        && seen.add(next.m_121878_())) {
                                    queue.add(next);
                                }
                            }
                        }
                        h.m_246336_(seen.contains(NestTestKit.mini(h, 0, 0, 5).m_121878_()),
                                "The flood fill never got into the hall (" + seen.size() + " cells)");
                        // If the pocket is reachable from outside the gate, the sealed mouth did
                        // not actually close the cave.
                        h.m_277053_(seen.contains(pocket.m_121878_()),
                                "The air pocket is still open to the hall");
                    })
                    .m_177543_();
        });
    }

    // ── Visibility ───────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_watched", m_177042_ = 600)
    public static void nothingAppearsNextToAPlayer(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        // A small watch radius makes the player at 9, 7 cover the hall, while the other stage 1
        // units stay outside that radius.
        SZConfig.testNestWatchRadius = 2.5;
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);

        NestTestKit.plannedTo(n, 1);
        NestLayout layout = NestManager.layout(n);
        int hall = layout.roomUnit(RoomType.GATE_HALL);
        List<Integer> others = new ArrayList<>();
        for (BuildUnit u : layout.units()) {
            if (u.stage() == 1 && u.index() != hall) {
                others.add(u.index());
            }
        }

        ServerPlayer player = NestTestKit.player(h, 9, 7);
        // Stop forcing the temperature: let it warm, build the rest of the
        // stage, and require that the hall did not materialise next to the
        // player.
        SZConfig.testNestForceTemp.remove(Integer.valueOf(n.id));

        h.m_177425_()
                .m_177552_(() -> h.m_246336_(n.temp == NestTemp.HOT
                                && others.stream().allMatch(
                                        unit -> n.unitState[unit] == 2),
                        "The other units are not built yet: "
                                + Arrays.toString(n.unitState) + " " + n.temp))
                .m_177562_(() -> {
                    h.m_246336_(n.unitPlaced[hall] == 0
                                    && level.m_8055_(NestTestKit.mini(h, 0, 1, 5))
                                    .m_60713_(Blocks.f_50069_),
                            "The hall materialised next to the player: " + n.unitPlaced[hall]);
                    // Removing the player ends the watch, and the next wait then requires the hall
                    // to be built.
                    player.m_284548_().m_143261_(player,
                            Entity.RemovalReason.DISCARDED);
                })
                .m_177552_(() -> h.m_246336_(n.unitState[hall] == 2,
                        "The hall did not materialise after the player left"))
                .m_177543_();
    }

    // ── The heart ────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_heart_move", m_177042_ = 400)
    public static void heartMovesWithoutAbandoning(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestTestKit.foundMini(h, 3);
        BlockPos shrine = n.marks.shrine();
        BlockPos throne = n.marks.throne();
        h.m_246336_(n.state == NestState.ACTIVE && n.heartPlaced
                        && OpSafety.isHeartOf(level, shrine, level.m_8055_(shrine), n.id),
                "The MINI built through stage 3 should have its heart in the shrine");

        BoundingBox arena = NestTestKit.arena(h);
        // The maximum starts at 1 because the shrine heart is already lit before any tick is
        // sampled.
        int[] most = {1};
        h.m_177423_(() -> most[0] = Math.max(most[0], NestTestKit.activeHearts(level, arena)));

        // Planning through stage 4 makes the move from the shrine to the
        // throne pending.
        NestTestKit.plannedTo(n, 4);
        // The pending move is checked synchronously, right after planning and before any tick has
        // run.
        h.m_246336_(shrine.equals(n.heartFrom) && throne.equals(n.heart),
                "The throne done should make the move pending");

        h.m_177425_()
                .m_177552_(() -> h.m_246336_(n.heartFrom == null && n.heartPlaced,
                        "The heart has not moved yet"))
                .m_177562_(() -> {
                    h.m_246336_(OpSafety.isHeartOf(level, throne, level.m_8055_(throne), n.id)
                                    && level.m_8055_(shrine).m_60795_()
                                    && n.state == NestState.ACTIVE
                                    && throne.equals(n.heart),
                            "The heart should stand above the throne, the shrine's pedestal bare");
                    // Never two lit hearts in the arena at once.
                    h.m_246336_(most[0] == 1, "There were " + most[0] + " lit hearts at once");

                    // A heart removed without being broken abandons nothing at
                    // once; only validation, finding it gone, may abandon.
                    if (level.m_7702_(throne)
                            instanceof NestHeartBlockEntity be) {
                        // The block entity's nest id is cleared before the block is removed, so
                        // the removal is not treated as breaking this nest's heart.
                        be.setNestId(0);
                    }
                    // The heart must survive this removal; only the explicit validation afterwards
                    // may abandon the nest.
                    level.m_7731_(throne, Blocks.f_50016_.m_49966_(), 3);
                    h.m_246336_(n.state == NestState.ACTIVE,
                            "Removing the heart without breaking it abandoned the nest at once");
                    NestManager.validateHeart(level, n);
                    h.m_246336_(n.state == NestState.ABANDONED
                                    && n.cause == AbandonCause.MISSING,
                            "Validation should abandon a nest whose heart is missing: "
                                    + n.state + " " + n.cause);
                })
                .m_177543_();
    }

    // ── Gate behaviour ───────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_gate_silent", m_177042_ = 600)
    public static void gateSealsSilentlyByDay(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.foundMini(h, 1);
            // Start without loose items, so only drops from the gate count.
            NestTestKit.clearItems(h);

            NestLayout layout = NestManager.layout(n);
            List<BlockPos> cells = layout.anchors().sealCells;
            Villager villager = h.m_177168_(EntityType.f_20492_, 5, 2, 7);
            // The villager's AI is disabled so it stays in the gate cells and the seal has to work
            // around it.
            villager.m_21557_(true); // no AI stepping out while we watch
            BlockPos feet = NestTestKit.mini(h, 0, 0, 1);
            // The villager occupies two cells, feet and head, which the seal must leave as air.
            BlockPos head = NestTestKit.mini(h, 0, 1, 1);
            // The player's own placements at the gate: obsidian above and
            // cobblestone inside the frame; opening the gate must leave both.
            BlockPos top = NestTestKit.mini(h, -1, 2, 1);
            BlockPos side = NestTestKit.mini(h, 1, 0, 1);
            // Jump to noon of the next day.
            long day = level.m_46468_() / 24000L + 1L;
            level.m_8615_(day * 24000L + 6000L);

            BlockState seal = Blocks.f_50652_.m_49966_();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(feet) && !c.equals(head))
                                    .allMatch(c -> level.m_8055_(c) == seal),
                            "The gate is not sealed by day"))
                    .m_177562_(() -> {
                        h.m_246336_(level.m_8055_(feet).m_60795_()
                                        && level.m_8055_(head).m_60795_()
                                        && villager.m_6084_(),
                                "The seal went into the villager's cells");
                        level.m_7731_(top, Blocks.f_50080_.m_49966_(), 3);
                        // The obsidian is placed into a gate cell while the gate is still sealed,
                        // so opening it must leave a block it never placed.
                        level.m_8615_(day * 24000L + 18000L);
                    })
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(top))
                                    .allMatch(c -> level.m_8055_(c).m_60795_()),
                            "The gate is not open at night"))
                    .m_177562_(() -> {
                        h.m_246336_(level.m_8055_(top).m_60713_(Blocks.f_50080_),
                                "Opening the gate removed the player's obsidian");
                        h.m_246336_(level.m_45976_(ItemEntity.class,
                                        AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0)).isEmpty(),
                                "Opening the gate dropped items");
                        villager.m_146870_();
                        // The side cell is filled by the player with the same state as the seal,
                        // which the next opening must not take as its own.
                        level.m_7731_(side, seal, 3);
                        // Each later jump is 12000 ticks past the last: the next day's noon at
                        // 30000, then its midnight at 42000.
                        level.m_8615_(day * 24000L + 30000L); // next day
                    })
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(top))
                                    .allMatch(c -> level.m_8055_(c) == seal),
                            "The gate is not sealed the next day"))
                    .m_177562_(() -> level.m_8615_(day * 24000L + 42000L)) // next night
                    .m_177552_(() -> h.m_246336_(cells.stream()
                                    .filter(c -> !c.equals(top) && !c.equals(side))
                                    .allMatch(c -> level.m_8055_(c).m_60795_()),
                            "The gate is not open the next night"))
                    .m_177562_(() -> h.m_246336_(level.m_8055_(side) == seal
                                    && level.m_8055_(top).m_60713_(Blocks.f_50080_),
                            "Opening the gate took the player's cobblestone: "
                                    + level.m_8055_(side)))
                    .m_177543_();
        });
    }

}
