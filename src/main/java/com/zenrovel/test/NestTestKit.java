package com.zenrovel.test;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Shared helpers for the nest-system tests.
 */
final class NestTestKit {
    private NestTestKit() {
    }

    /** Fills a block of stone in the test column. */
    static void stoneSite(GameTestHelper h) {
        for (int x = 4; x <= 14; x++) {
            for (int y = 2; y <= 9; y++) {
                for (int z = 1; z <= 14; z++) {
                    h.m_177100_().m_7731_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
    }

    static net.minecraft.server.level.ServerPlayer player(GameTestHelper h, int x, int z) {
        // The test flag is set before each player is created, so the nest system treats players
        // made this way as fake.
        com.zenrovel.SZConfig.testNestFakePlayers = true;
        return ZenroVelTests.realPlayer(h, x, z);
    }

    static void forceTemp(com.zenrovel.nest.Nest nest, com.zenrovel.nest.NestTemp t) {
        // The override map is created lazily and keyed by nest id, so forcing a temperature on
        // several nests keeps each one's entry.
        if (com.zenrovel.SZConfig.testNestForceTemp == null) {
            com.zenrovel.SZConfig.testNestForceTemp = new java.util.HashMap<>();
        }
        com.zenrovel.SZConfig.testNestForceTemp.put(nest.id, t);
        // The nest's field is set too, so the forced temperature holds straight away and does not
        // wait for the next lookup of the override.
        nest.temp = t;
    }

    /** A data-only plan with a claim box of the given radius around the gate. */
    static com.zenrovel.nest.plan.NestPlan dataPlan(BlockPos gate, Direction facing, int horizontalRadius) {
        // The vertical half-extent is radius / 2 with integer division. For example, a radius of
        // 10 gives a 21 x 11 x 21 box, and a radius of 1 gives a box one block tall.
        return dataPlan(gate, facing, new net.minecraft.world.level.levelgen.structure.BoundingBox(
                gate.m_123341_() - horizontalRadius, gate.m_123342_() - horizontalRadius / 2, gate.m_123343_() - horizontalRadius,
                gate.m_123341_() + horizontalRadius, gate.m_123342_() + horizontalRadius / 2, gate.m_123343_() + horizontalRadius));
    }

    /** A data-only plan with a caller-chosen claim box. */
    static com.zenrovel.nest.plan.NestPlan dataPlan(BlockPos gate, Direction facing, BoundingBox claim) {
        // Seed 42 and the hillside kind are fixed, so each call with the same gate, facing and box
        // builds the same plan.
        return com.zenrovel.nest.plan.NestPlan.of(gate, facing, com.zenrovel.nest.SiteKind.HILLSIDE, 42L, claim);
    }

    /** Places a heart block at an absolute spot and stamps the nest id on its block entity. */
    static void placeHeart(GameTestHelper h, BlockPos abs, int id, boolean active) {
        // Flag 3 notifies listeners and neighbours so the heart block entity is created. The id is
        // only stamped when the block entity turns out to be a NestHeartBlockEntity.
        h.m_177100_().m_7731_(abs, com.zenrovel.registry.ModBlocks.NEST_HEART.get().m_49966_()
                .m_61124_(com.zenrovel.block.NestHeartBlock.ACTIVE, active), 3);
        if (h.m_177100_().m_7702_(abs) instanceof com.zenrovel.block.NestHeartBlockEntity be) {
            be.setNestId(id);
        }
    }

    /** An active nest at stage 3, with every piece of persisted state set to a non-trivial value. */
    static com.zenrovel.nest.Nest filledNest(int id, BlockPos gate) {
        net.minecraft.nbt.CompoundTag extra = new net.minecraft.nbt.CompoundTag();
        extra.m_128359_("Future", "room");
        // The seed is xored with the id, so nests built with different ids get different seeds
        // from the same fixture.
        com.zenrovel.nest.plan.NestPlan plan = new com.zenrovel.nest.plan.NestPlan(gate, Direction.WEST,
                com.zenrovel.nest.SiteKind.RAVINE, 0x11f71fb04cbL ^ id, 1, java.util.List.of(
                new com.zenrovel.nest.plan.PlannedRoom("GATE", new BoundingBox(-7, -1, -6, 7, 9, 2), 0, 1, -1, 0,
                        com.zenrovel.nest.plan.RockFamily.STONE, 0, new net.minecraft.nbt.CompoundTag()),
                new com.zenrovel.nest.plan.PlannedRoom("GREAT_HALL", new BoundingBox(-6, -4, 22, 6, 4, 42), 1, 2, 0, 3,
                        com.zenrovel.nest.plan.RockFamily.DEEPSLATE, 1, extra)),
                java.util.List.of(new com.zenrovel.nest.plan.Corridor(0, 2, 1,
                        new BoundingBox(-1, -4, 14, 1, 3, 21), 0, 8, -4, 3, 4, new net.minecraft.nbt.CompoundTag())),
                new BoundingBox(gate.m_123341_() - 40, gate.m_123342_() - 40, gate.m_123343_() - 20,
                        gate.m_123341_() + 40, gate.m_123342_() + 18, gate.m_123343_() + 90),
                java.util.List.of(new BoundingBox(gate.m_123341_() + 50, 0, gate.m_123343_(),
                        gate.m_123341_() + 70, 20, gate.m_123343_() + 30)), "minecraft:badlands",
                new net.minecraft.nbt.CompoundTag());
        com.zenrovel.nest.Nest n = new com.zenrovel.nest.Nest(id, plan);
        n.state = com.zenrovel.nest.NestState.ACTIVE;
        // The four stage ends rise, and with stage 3 and planned = 6000 + id, planned falls
        // between stageEnd[1] and stageEnd[2] for small ids.
        n.stageEnd = new int[]{1900, 5750, 7050, 8850};
        n.stage = 3;
        // The per-unit arrays below all have length 4. Any code reading them by unit index has to
        // stay within that length.
        n.planned = 6000 + id;
        n.workCarry = 0.625;
        n.unitPlaced = new int[]{450, 40, 650, 12};
        n.unitState = new byte[]{2, 2, 3, 1};
        n.unitSkips = new short[]{0, 1, 300, 2};
        n.unitHazards = new byte[]{0, 0, 3, 1};
        n.mines.add(new com.zenrovel.nest.plan.MineSegment(gate.m_7918_(20, -8, 27), Direction.EAST, 9, -3));
        n.mines.add(new com.zenrovel.nest.plan.MineSegment(gate.m_7918_(29, -11, 27), Direction.NORTH, 6, -2));
        n.minesDone = 1;
        n.mineCredits = 35.5;
        n.founded = 5L;
        n.stageDay = 11L;
        n.lastDay = 12L;
        n.lastSim = 290123L;
        n.gateSealed = true;
        n.heart = gate.m_7918_(0, -20, 66);
        n.heartPlaced = true;
        n.heartFrom = gate.m_7918_(-20, 0, 12);
        n.live.add(new com.zenrovel.nest.Nest.LiveEntry(UUID.randomUUID(), "minecraft:zombie#miner:iron",
                com.zenrovel.nest.Job.GUARD, 12L));
        n.live.add(new com.zenrovel.nest.Nest.LiveEntry(UUID.randomUUID(), "zenrovel:screamer#-",
                com.zenrovel.nest.Job.LOOKOUT, 11L));
        n.virtual.put("minecraft:zombie#digger:stone", 3);
        n.virtual.put("zenrovel:brute#keeper", 1);
        n.keeperDied = 4L;
        n.foundersBack = 1;
        n.tonight.day = 12L;
        n.tonight.recruits = 2;
        n.tonight.graves = 1;
        n.tonight.heartCall = 1;
        n.moon.day = 7L;
        n.moon.survivors = 5;
        n.ore.day = 12L;
        n.ore.carry = 16;
        n.treasure.stacks = 9;
        n.treasure.value = 420;
        n.stats.deaths = 6;
        n.stats.recruits = 4;
        n.stats.delivered = 3;
        n.stats.lastKiller = UUID.randomUUID();
        n.memory.targets.add(new com.zenrovel.nest.NestMemory.TargetMemory(gate.m_7918_(200, 3, -150),
                UUID.randomUUID(), 55, 2, 10L, 14L));
        n.memory.lastRaidDay = 10L;
        n.memory.raidsWon = 1;
        n.memory.raidsLost = 1;
        n.memory.extra.m_128359_("Note", "for 1.8.1");
        return n;
    }

    // --- planner / voxel model ---

    /** A spot far from anything else. */
    static final BlockPos FAR_ORIGIN = new BlockPos(100000, 64, 100000);

    /** The test landscape: a hill that rises toward the south, with its height at -1 north of z = 0. */
    static int hill(int x, int z) {
        // The height is -1 north of z = 0. From z = 0 it rises by 2 per block, starting at 10, and
        // levels off at 24 once z reaches 7; for example, z = 3 gives 16.
        return z < 0 ? -1 : Math.min(24, 10 + 2 * z);
    }

    static RockGrid hillGrid() {
        return RockGrid.synthetic(NestTestKit::hill, java.util.List.of(), java.util.List.of());
    }

    static com.zenrovel.nest.plan.NestPlan fullPlan(BlockPos origin, Direction facing) {
        return com.zenrovel.nest.plan.NestPlanner.plan(hillGrid(),
                com.zenrovel.nest.site.SiteCandidate.of(origin, facing, com.zenrovel.nest.SiteKind.HILLSIDE), 42L);
    }

    // --- mini nests ---

    /** A mini-nest plan facing east from a fixed spot in the test column. */
    static com.zenrovel.nest.plan.NestPlan miniPlan(GameTestHelper h) {
        return com.zenrovel.nest.plan.MiniPlan.at(h.m_177449_(new BlockPos(4, 2, 7)), Direction.EAST, 42L);
    }

    static BlockPos mini(GameTestHelper h, int x, int y, int z) {
        return com.zenrovel.nest.build.LocalFrame.of(h.m_177449_(new BlockPos(4, 2, 7)), Direction.EAST).toWorld(x, y, z);
    }

    /** Brings the nest's layout counters to the end of a stage without building it. */
    static void plannedTo(com.zenrovel.nest.Nest n, int stage) {
        // The layout has to exist before stageEnd can be read. Then onCrossedOps updates the unit
        // counters for the planned value without placing any blocks.
        com.zenrovel.nest.NestManager.layout(n);
        n.stage = stage;
        n.planned = com.zenrovel.nest.NestSim.stageEnd(n, stage);
        com.zenrovel.nest.NestSim.onCrossedOps(n);
    }

    /** A mini-nest founded in the stone site, planned to a stage and flushed into the world. */
    static com.zenrovel.nest.Nest foundMini(GameTestHelper h, int stage) {
        stoneSite(h);
        com.zenrovel.nest.Nest n = com.zenrovel.nest.NestManager.found(h.m_177100_(), miniPlan(h),
                com.zenrovel.nest.FoundReason.TEST);
        plannedTo(n, stage);
        // The nest is only flushed after the counters are moved, so the world gets every op up to
        // the end of the stage in one go.
        com.zenrovel.nest.NestMaterializer.flush(h.m_177100_(), n, true);
        return n;
    }

    /** Grows a nest by {@code d} game days. */
    static void days(GameTestHelper h, com.zenrovel.nest.Nest n, int d) {
        com.zenrovel.nest.NestManager.grow(h.m_177100_(), n, d);
    }

    static SimEnv quietEnv(GameTestHelper h) {
        // No nights and no collectors are set, so growth runs with no nightly events and no
        // outside collection.
        return SimEnv.of(h.m_177100_()).withNights(0, 0, false).withCollectors(0);
    }

    /** Fills a column-relative box with stone and returns it in absolute coordinates. */
    static BoundingBox sky(GameTestHelper h, BoundingBox rel) {
        BoundingBox w = BoundingBox.m_162375_(h.m_177449_(new BlockPos(rel.m_162395_(), rel.m_162396_(), rel.m_162398_())),
                h.m_177449_(new BlockPos(rel.m_162399_(), rel.m_162400_(), rel.m_162401_())));
        fill(h.m_177100_(), w, Blocks.f_50069_.m_49966_());
        return w;
    }

    static void fill(ServerLevel level, BoundingBox box, BlockState state) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
            for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    level.m_7731_(p.m_122178_(x, y, z), state, 2);
                }
            }
        }
    }

    /** The position of the layout's first carve op. */
    static BlockPos firstCarve(com.zenrovel.nest.build.NestLayout layout) {
        for (int k = 0; k < layout.ops().size(); k++) {
            // Kind id 0 is the carve op, which is the same value that Voxel.apply treats as a
            // carve.
            if (layout.ops().kindId(k) == 0) {
                return BlockPos.m_122022_(layout.ops().pos(k));
            }
        }
        // This throws instead of returning null, so a layout with no carves fails at the helper
        // and not later in the caller.
        throw new IllegalStateException("The layout carves nothing");
    }

    /** Active heart blocks anywhere in a box. */
    static int activeHearts(ServerLevel level, BoundingBox box) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(),
                box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            BlockState s = level.m_8055_(p);
            if (s.m_60734_() instanceof com.zenrovel.block.NestHeartBlock && s.m_61143_(com.zenrovel.block.NestHeartBlock.ACTIVE)) {
                n++;
            }
        }
        return n;
    }

    static void clearItems(GameTestHelper h) {
        // The search box is the arena grown by 8 blocks, so it also picks up items that scattered
        // just outside the arena.
        h.m_177100_().m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                net.minecraft.world.phys.AABB.m_82321_(arena(h)).m_82400_(8)).forEach(net.minecraft.world.entity.Entity::m_146870_);
    }

    static BoundingBox arena(GameTestHelper h) {
        return BoundingBox.m_162375_(h.m_177449_(new BlockPos(1, 2, 1)), h.m_177449_(new BlockPos(14, 9, 14)));
    }

    // --- foreign chunks ---

    /**
     * Looks for the first unloaded chunk in each horizontal direction from the arena and founds a mini-nest
     * facing it whose gate lies in loaded chunks while its gate hall reaches into the unloaded chunk. Returns
     * {@code null}, and logs why, when no such spot is found.
     */
    @Nullable
    static Straddle straddle(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos base = h.m_177449_(new BlockPos(7, 2, 7));
        long[] forced = level.m_8902_().toLongArray();
        StringBuilder seen = new StringBuilder();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            ChunkPos start = new ChunkPos(base);
            int k = 1;
            // Chunks are scanned outward from the arena's chunk, up to 40 chunks in each
            // horizontal direction; loaded chunks are skipped until the first one that is not
            // loaded.
            while (k <= 40) {
                int cx = start.f_45578_ + dir.m_122429_() * k;
                int cz = start.f_45579_ + dir.m_122431_() * k;
                if (level.m_7726_().m_7131_(cx, cz) != null) {
                    k++;
                    continue;
                }
                // Distance (in chunks) from the unloaded chunk to the nearest forced chunk
                int near = Integer.MAX_VALUE;
                for (long c : forced) {
                    near = Math.min(near,
                            Math.max(Math.abs(ChunkPos.m_45592_(c) - cx), Math.abs(ChunkPos.m_45602_(c) - cz)));
                }
                seen.append(dir).append(": chunk ").append(k).append(" out, forced ").append(near).append(" away; ");
                // An unloaded chunk within two chunks of a forced one ends the search in this
                // direction. It would be too close to chunks the server keeps loaded.
                if (near <= 2) {
                    break;
                }
                // The first block of the unloaded chunk along the direction
                int edge = dir.m_122421_() == Direction.AxisDirection.POSITIVE
                        ? (dir.m_122434_() == Direction.Axis.X ? cx : cz) << 4
                        : ((dir.m_122434_() == Direction.Axis.X ? cx : cz) << 4) + 15;
                // The gate is set six blocks back from that edge, toward the arena, so the gate
                // can sit in loaded chunks while the hall's reach crosses the edge.
                BlockPos origin = dir.m_122434_() == Direction.Axis.X
                        ? new BlockPos(edge, base.m_123342_(), base.m_123343_()).m_5484_(dir, -6)
                        : new BlockPos(base.m_123341_(), base.m_123342_(), edge).m_5484_(dir, -6);
                NestPlan plan = MiniPlan.at(origin, dir, 42L);
                NestLayout layout = NestLayout.generate(plan);
                int gate = layout.roomUnit(RoomType.GATE);
                int hall = layout.roomUnit(RoomType.GATE_HALL);
                long unloaded = ChunkPos.m_45589_(cx, cz);
                // This is the only case that gets founded: every halo chunk of the gate is loaded,
                // and the hall's halo takes in the unloaded chunk.
                if (NestAccess.allLoaded(level, layout.haloChunks(gate))
                        && Arrays.stream(layout.haloChunks(hall)).anyMatch(c -> c == unloaded)) {
                    // The gate box is grown by three blocks on every side, and all loaded blocks
                    // in it are recorded before the nest changes anything, so restore() can put
                    // them back.
                    BoundingBox keep = layout.units().get(gate).box().m_191961_(3);
                    Map<BlockPos, BlockState> saved = new HashMap<>();
                    for (BlockPos p : BlockPos.m_121976_(keep.m_162395_(), keep.m_162396_(), keep.m_162398_(),
                            keep.m_162399_(), keep.m_162400_(), keep.m_162401_())) {
                        BlockState state = NestAccess.state(level, p);
                        // A null state is skipped, so restore() never touches a position that had
                        // no readable state when it was saved.
                        if (state != null) {
                            // The position is copied with m_7949_ because the iterator from
                            // m_121976_ hands back one reused mutable position.
                            saved.put(p.m_7949_(), state);
                        }
                    }
                    Nest n = NestManager.found(level, plan, FoundReason.TEST);
                    forceTemp(n, NestTemp.WARM);
                    plannedTo(n, 1);
                    ZenroVel.LOGGER.info("A nest across the edge of the loaded chunks: gate at {}, facing {}, chunk {}, {} not loaded",
                            origin, dir, cx, cz);
                    return new Straddle(level, n, gate, hall, cx, cz, saved);
                }
                // A direction is tried only at its first unloaded chunk that is far enough from
                // the forced chunks. If the gate is not fully loaded there, the next direction is
                // tried rather than a further chunk.
                seen.append("the gate's chunks are not all loaded; ");
                break;
            }
        }
        ZenroVel.LOGGER.info("No edge of the loaded chunks near the arena ({} forced chunks): {}",
                forced.length, seen);
        return null;
    }

    /** A nest founded across the edge of the loaded chunks, with the blocks saved around its gate. */
    record Straddle(ServerLevel level, Nest nest, int gate, int hall, int chunkX, int chunkZ,
            Map<BlockPos, BlockState> saved) {
        /** Returns what went wrong, or {@code null} if the unloaded chunk was left alone. */
        @Nullable
        String check() {
            // If the chunk is loaded again, building the nest pulled it in, and that is the first
            // failure.
            if (level.m_7726_().m_7131_(chunkX, chunkZ) != null) {
                return "The nest across the edge loaded chunk " + chunkX + ", " + chunkZ;
            }
            if (nest.unitPlaced[gate] == 0) {
                return "The gate of the nest across the edge was never built (it is in loaded chunks)";
            }
            // Unit state 3 is the only state accepted for a hall that has placed ops while its
            // reach is unloaded.
            if (nest.unitPlaced[hall] != 0 && nest.unitState[hall] != 3) {
                return "The hall of the nest across the edge was built into an unloaded chunk's reach: "
                        + nest.unitPlaced[hall];
            }
            return null;
        }

        /** Puts the saved blocks back where their chunks are loaded. */
        void restore() {
            saved.forEach((pos, state) -> {
                if (NestAccess.loaded(level, pos)) {
                    // Flags 18 are 2 | 16: listeners are notified, and neighbours get no shape
                    // updates while the blocks are put back.
                    level.m_7731_(pos, state, 18);
                }
            });
        }
    }

    static boolean allUnits(com.zenrovel.nest.Nest n, int from, int toExclusive, byte... states) {
        for (int u = from; u < toExclusive; u++) {
            boolean ok = false;
            for (byte s : states) {
                ok |= n.unitState[u] == s;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // --- packed-simulation constraint checking ---

    /**
     * A voxel model of the test hill that a {@link com.zenrovel.nest.build.NestLayout}'s ops can be
     * painted into, with checks for where a mob can stand and walk and how the result is lit.
     */
    static final class Voxel {
        /**
         * These bounds are in local frame coordinates. Ops outside them make apply() fail, and
         * get() treats any position outside them as air.
         */
        static final int X0 = -48, X1 = 48, Y0 = -40, Y1 = 32, Z0 = -44, Z1 = 98;
        static final int NX = X1 - X0 + 1, NY = Y1 - Y0 + 1, NZ = Z1 - Z0 + 1;
        final com.zenrovel.nest.build.NestLayout layout;
        final com.zenrovel.nest.build.LocalFrame frame;
        final BlockState[] cells = new BlockState[NX * NY * NZ];
        /** Carved positions of every unit other than the gate and the approach. */
        final LongOpenHashSet innerCarves = new LongOpenHashSet();

        Voxel(com.zenrovel.nest.build.NestLayout layout) {
            this.layout = layout;
            this.frame = layout.frame;
            // The "site": stone below the hill, deepslate deep, air above (the ops carve the halls).
            BlockState stone = Blocks.f_50069_.m_49966_(), deep = Blocks.f_152550_.m_49966_(),
                    air = Blocks.f_50016_.m_49966_();
            for (int x = X0; x <= X1; x++) {
                for (int z = Z0; z <= Z1; z++) {
                    int h = hill(x, z);
                    for (int y = Y0; y <= Y1; y++) {
                        // Cells above the hill are air, cells below y = -16 are deepslate, and
                        // everything in between is stone.
                        cells[index(x, y, z)] = y > h ? air : y < -16 ? deep : stone;
                    }
                }
            }
        }

        static int index(int x, int y, int z) {
            // The layout is x-major and z-minor. For example, local (X0, Y0, Z0 + 1) maps to 1,
            // and (X0, Y0 + 1, Z0) maps to NZ = 143. light() undoes this same order.
            return ((x - X0) * NY + (y - Y0)) * NZ + (z - Z0);
        }

        static boolean inside(int x, int y, int z) {
            return x >= X0 && x <= X1 && y >= Y0 && y <= Y1 && z >= Z0 && z <= Z1;
        }

        BlockState get(int x, int y, int z) {
            return inside(x, y, z) ? cells[index(x, y, z)] : Blocks.f_50016_.m_49966_();
        }

        BlockState get(BlockPos p) {
            return get(p.m_123341_(), p.m_123342_(), p.m_123343_());
        }

        static boolean natural(BlockState s) {
            return s.m_60713_(Blocks.f_50069_) || s.m_60713_(Blocks.f_152550_);
        }

        /** Paints the layout's ops into the model, returning a description of the first op that falls
         *  outside it, or {@code null} if all fit.
         */
        @Nullable
        String apply() {
            com.zenrovel.nest.build.OpList ops = layout.ops();
            for (int i = 0; i < ops.size(); i++) {
                BlockPos p = frame.toLocal(BlockPos.m_122022_(ops.pos(i)));
                if (!inside(p.m_123341_(), p.m_123342_(), p.m_123343_())) {
                    return "op " + i + " at local " + p;
                }
                int idx = index(p.m_123341_(), p.m_123342_(), p.m_123343_());
                BlockState cur = cells[idx], target = ops.state(i);
                int flags = ops.flags(i);
                switch (ops.kindId(i)) {
                    case 0 -> {
                        // A carve only clears stone or deepslate. Blocks placed earlier by other
                        // ops survive a later carve.
                        if (natural(cur)) {
                            cells[idx] = Blocks.f_50016_.m_49966_();
                        }
                        // Carves of any unit but the gate and the approach are recorded.
                        com.zenrovel.nest.build.BuildUnit owner = layout.units().get(layout.unitOf(i));
                        if (owner.type() != com.zenrovel.nest.plan.RoomType.GATE
                                && owner.type() != com.zenrovel.nest.plan.RoomType.APPROACH) {
                            innerCarves.add(p.m_121878_());
                        }
                    }
                    case 1 -> {
                        if (cur.m_60795_()) {
                            cells[idx] = target;
                        }
                    }
                    case 2 -> {
                        // Replaces natural rock, or air when flagged and no higher than just above the hill.
                        if (natural(cur) || (cur.m_60795_() && (flags & 0x10) != 0
                                && p.m_123342_() <= hill(p.m_123341_(), p.m_123343_() + 1) + 1)) {
                            cells[idx] = target;
                        }
                    }
                    // Every other op only fills air.
                    default -> {
                        if (cur.m_60795_()) {
                            cells[idx] = target;
                        }
                    }
                }
            }
            return null;
        }

        /** A voxel a mob can stand in: no collision, or a bottom-half stair or slab. */
        static boolean passable(BlockState s) {
            // Bottom-half stairs and slabs count as standable so that a mob can stand on a step or
            // slab inside the same cell.
            return s.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_()
                    || s.m_60734_() instanceof net.minecraft.world.level.block.StairBlock
                    && s.m_61143_(net.minecraft.world.level.block.StairBlock.f_56842_)
                    == net.minecraft.world.level.block.state.properties.Half.BOTTOM
                    || s.m_60734_() instanceof net.minecraft.world.level.block.SlabBlock
                    && s.m_61143_(net.minecraft.world.level.block.SlabBlock.f_56353_)
                    == net.minecraft.world.level.block.state.properties.SlabType.BOTTOM;
        }

        /** A voxel whose collision shape is a full block. */
        static boolean full(BlockState s) {
            return net.minecraft.world.level.block.Block.m_49916_(s.m_60812_(
                    net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.f_121853_));
        }

        /** Can a mob of footprint {@code w} and height {@code tall} stand with its feet at (x,y,z)? */
        boolean fits(int x, int y, int z, int w, int tall) {
            boolean support = false;
            for (int dx = 0; dx < w; dx++) {
                for (int dz = 0; dz < w; dz++) {
                    for (int dy = 0; dy < tall; dy++) {
                        if (!passable(get(x + dx, y + dy, z + dz))) {
                            return false;
                        }
                    }
                    // At least one cell under the footprint must have a collision shape. A mob on
                    // air alone does not fit.
                    support |= !get(x + dx, y - 1, z + dz).m_60812_(
                            net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_();
                }
            }
            return support;
        }

        /**
         * The feet positions a mob of footprint {@code w} and height {@code tall} can reach from {@code start}
         * by walking, stepping up one block or dropping up to three.
         */
        LongOpenHashSet reach(BlockPos start, int w, int tall) {
            LongOpenHashSet seen = new LongOpenHashSet();
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            // The first feet level within one block of the start where the mob fits.
            for (int dy = -1; dy <= 1 && q.isEmpty(); dy++) {
                if (fits(start.m_123341_(), start.m_123342_() + dy, start.m_123343_(), w, tall)) {
                    q.add(start.m_6630_(dy));
                    seen.add(start.m_6630_(dy).m_121878_());
                }
            }
            while (!q.isEmpty()) {
                BlockPos c = q.poll();
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // The steps allowed are up one block, level, and down by up to three. For each
                    // direction, every one of these is checked as a separate neighbour.
                    for (int dy = 1; dy >= -3; dy--) {
                        BlockPos n = c.m_121945_(d).m_6630_(dy);
                        if (seen.contains(n.m_121878_()) || !fits(n.m_123341_(), n.m_123342_(), n.m_123343_(), w, tall)) {
                            continue;
                        }
                        // The head room between the two levels must be clear: above the current cell when
                        // stepping up, above the next cell when dropping.
                        int from = Math.min(c.m_123342_(), n.m_123342_()) + tall;
                        int to = Math.max(c.m_123342_(), n.m_123342_()) + tall;
                        boolean clear = true;
                        for (int y = from; y < to && clear; y++) {
                            for (int dx = 0; dx < w && clear; dx++) {
                                for (int dz = 0; dz < w && clear; dz++) {
                                    // On a step up, head room is checked above the current cell;
                                    // on a drop it is checked above the next cell. The range runs
                                    // from the lower level plus tall to the higher level plus
                                    // tall.
                                    clear = passable(get((dy > 0 ? c : n).m_123341_() + dx, y,
                                            (dy > 0 ? c : n).m_123343_() + dz));
                                }
                            }
                        }
                        if (clear) {
                            seen.add(n.m_121878_());
                            q.add(n);
                        }
                    }
                }
            }
            return seen;
        }

        /** Is any reached feet position of footprint {@code w} within one block of the target vertically
         *  and within one block of it horizontally? */
        static boolean near(LongOpenHashSet reached, BlockPos target, int w) {
            for (long l : reached) {
                BlockPos p = BlockPos.m_122022_(l);
                if (Math.abs(p.m_123342_() - target.m_123342_()) > 1) {
                    continue;
                }
                // This is the gap from the target to the w-wide footprint, and it is zero when the
                // target lies within the footprint. For example, with p.x = 5, w = 2 and target.x
                // = 8, the gap is 8 - 6 = 2.
                int dx = target.m_123341_() < p.m_123341_() ? p.m_123341_() - target.m_123341_()
                        : Math.max(0, target.m_123341_() - (p.m_123341_() + w - 1));
                int dz = target.m_123343_() < p.m_123343_() ? p.m_123343_() - target.m_123343_()
                        : Math.max(0, target.m_123343_() - (p.m_123343_() + w - 1));
                if (dx <= 1 && dz <= 1) {
                    return true;
                }
            }
            return false;
        }

        /** Block light per voxel, flooded from every light source through air and non-solid blocks.
         *  Returns the light level array this model's index() addresses.
         */
        int[] light() {
            int[] light = new int[cells.length];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < cells.length; i++) {
                int em = cells[i].m_60791_();
                if (em > 0) {
                    light[i] = em;
                    queue.add(i);
                }
            }
            while (!queue.isEmpty()) {
                int i = queue.poll();
                // This is the reverse of index(). The x coordinate comes from dividing by NY*NZ, y
                // from dividing by NZ and taking the remainder by NY, and z from the remainder by
                // NZ.
                int x = i / (NY * NZ) + X0, y = i / NZ % NY + Y0, z = i % NZ + Z0;
                for (Direction d : Direction.values()) {
                    int nx = x + d.m_122429_(), ny = y + d.m_122430_(), nz = z + d.m_122431_();
                    if (!inside(nx, ny, nz)) {
                        continue;
                    }
                    int j = index(nx, ny, nz);
                    BlockState s = cells[j];
                    // Light drops by one for each step, and a cell is only queued again when it
                    // gets brighter, so the flood comes to an end. Solid, opaque cells block the
                    // light.
                    if (light[i] - 1 > light[j] && (s.m_60795_() || !s.m_60815_())) {
                        light[j] = light[i] - 1;
                        queue.add(j);
                    }
                }
            }
            return light;
        }
    }

    // --- in-game scenarios ---

    /**
     * A founded mini-nest planned to {@code stage}, with no virtual residents, forced hot and with the
     * arena cleared of items.
     */
    static com.zenrovel.nest.Nest hotMini(GameTestHelper h, int stage) {
        com.zenrovel.nest.Nest n = foundMini(h, stage);
        n.virtual.clear();
        forceTemp(n, com.zenrovel.nest.NestTemp.HOT);
        clearItems(h);
        return n;
    }

    /** A player in creative mode at the given spot. */
    static net.minecraft.server.level.ServerPlayer watcher(GameTestHelper h, int x, int z) {
        net.minecraft.server.level.ServerPlayer p = player(h, x, z);
        p.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
        return p;
    }

    // --- workforce ---

    /**
     * A zombie spawned in the arena wearing a helmet, optionally holding an item, and linked to the nest
     * with the given job.
     */
    static net.minecraft.world.entity.monster.Zombie resident(GameTestHelper h, com.zenrovel.nest.Nest n,
                                                              int x, int z, @Nullable net.minecraft.world.item.Item hand,
                                                              com.zenrovel.nest.Job job) {
        net.minecraft.world.entity.monster.Zombie z2 = h.m_177168_(net.minecraft.world.entity.EntityType.f_20501_, x, 2, z);
        z2.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42407_));
        if (hand != null) {
            z2.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(hand));
        }
        com.zenrovel.nest.NestPopulation.link(h.m_177100_(), n, z2, job, true);
        return z2;
    }

    /** A resident banked into the given burrow; returns its UUID. */
    static UUID sleeper(GameTestHelper h, com.zenrovel.nest.Nest n, @Nullable net.minecraft.world.item.Item hand,
                        com.zenrovel.nest.Job job, int burrow) {
        net.minecraft.world.entity.monster.Zombie z2 = resident(h, n, 9, 7, hand, job);
        // If banking fails, the helper throws at once, so the test fails before it can use an
        // entity that is still in the world.
        if (!com.zenrovel.nest.NestPopulation.bank(h.m_177100_(), n, z2, burrow,
                h.m_177100_().m_46467_())) {
            throw new IllegalStateException("The resident could not be banked");
        }
        return z2.m_20148_();
    }

    /** Every mob linked to the nest and alive within 48 blocks of the arena. */
    static List<Mob> live(GameTestHelper h, com.zenrovel.nest.Nest n) {
        return h.m_177100_().m_6443_(Mob.class,
                net.minecraft.world.phys.AABB.m_82321_(arena(h)).m_82400_(48),
                m -> m.m_6084_() && com.zenrovel.nest.NestPopulation.linkOf(m, n.id) != null);
    }

    /** The residents the nest thinks it has that are alive and linked in this level. */
    static List<Mob> residents(net.minecraft.server.level.ServerLevel level, com.zenrovel.nest.Nest n) {
        List<Mob> out = new ArrayList<>();
        for (var l : n.live) {
            if (level.m_8791_(l.uuid) instanceof Mob m && m.m_6084_()
                    && com.zenrovel.nest.NestPopulation.linkOf(m, n.id) != null) {
                out.add(m);
            }
        }
        return out;
    }

    /** A readable dump of the workforce for assertion messages. */
    static String describe(GameTestHelper h, com.zenrovel.nest.Nest n) {
        StringBuilder s = new StringBuilder(" [nest ").append(n.temp).append(' ').append(n.clockPhase)
                .append(", night ").append(n.hatchNight).append(", guards up ").append(n.guardsLive)
                .append(", asleep ").append(com.zenrovel.nest.NestManager.bank(h.m_177100_(), n).sleepers.size())
                .append(", mask ").append(Integer.toBinaryString(n.gateMask))
                .append(", population ").append(com.zenrovel.nest.NestManager.population(h.m_177100_(), n))
                .append(", tonight ").append(n.tonight.day).append('/').append(n.tonight.recruits)
                .append('/').append(n.tonight.graves).append('/').append(n.tonight.heartCall)
                .append(", virtual ").append(n.virtual).append(']');
        for (var sl : com.zenrovel.nest.NestManager.bank(h.m_177100_(), n).sleepers) {
            s.append(" (asleep ").append(sl.kind).append(' ').append(sl.job).append(" burrow ").append(sl.burrow)
                    .append(" due ").append(sl.availableAt).append(')');
        }
        if (n.site != null) {
            // Stage 0 reads stageEnd[0], because of the Math.max clamp.
            s.append(" [planned ").append(n.planned).append('/').append(n.stageEnd[Math.max(0, n.stage - 1)])
                    .append(" stage ").append(n.stage).append(", work ").append(com.zenrovel.nest.NestConstruction.hasWork(n, false))
                    .append('/').append(com.zenrovel.nest.NestConstruction.hasWork(n, true))
                    .append(", applied ").append(n.site.applied)
                    .append(", repairs ").append(n.site.repairs())
                    .append(", units ").append(java.util.Arrays.toString(n.unitState))
                    .append(", orders");
            for (var o : com.zenrovel.nest.NestConstruction.orders(n)) {
                s.append(' ').append(o.pos().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_())
                        .append(' ').append(o.kind()).append(" from ")
                        .append(o.stand().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_())
                        .append(o.repair() ? " R" : "");
            }
            s.append(']');
        }
        for (Mob m : residents(h.m_177100_(), n)) {
            var li = link(m);
            var mind = com.zenrovel.ai.ZombieMind.get(m);
            BlockPos rel = m.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_));
            s.append(" {").append(rel.m_123344_()).append(' ')
                    .append(li != null ? li.job + "/" + li.phase + (li.inside ? " in" : " out") : "?")
                    .append(' ').append(mind != null ? mind.task : null)
                    .append(" target ").append(m.m_5448_() != null ? m.m_5448_().m_6095_() : null)
                    .append(" goals ").append(m.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList())
                    .append('}');
        }
        return s.toString();
    }

    static com.zenrovel.nest.NestLink link(Mob m) {
        var mind = com.zenrovel.ai.ZombieMind.get(m);
        return mind != null ? mind.home : null;
    }

    // --- command dispatch ---

    /** The chat lines and closing result a dispatched command produced, searchable by lang key. */
    record CommandRun(int result, List<String> said) {
        /** Did any message carry exactly this translation key? */
        boolean has(String key) {
            String marker = "key='" + key + "'";
            return said.stream().anyMatch(s -> s.contains(marker));
        }
    }

    static CommandRun command(GameTestHelper h, String line) {
        return NestTestKit.command(h, line, null);
    }

    /** Dispatches a command line at op level (or as the given entity), capturing what it said. */
    static CommandRun command(GameTestHelper h, String line, @Nullable net.minecraft.world.entity.Entity as) {
        return NestTestKit.command(h, line, as, 4);
    }

    /**
     * Dispatches a command line at the given permission level (or as the given entity), capturing what
     * it said.
     */
    static CommandRun command(GameTestHelper h, String line, @Nullable net.minecraft.world.entity.Entity as,
                              int permission) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        List<String> said = new java.util.ArrayList<>();
        net.minecraft.commands.CommandSource sink = new net.minecraft.commands.CommandSource() {
            @Override
            public void m_213846_(net.minecraft.network.chat.Component c) {
                // The component's toString output is recorded, and this includes "key='...'" for
                // translatable text. CommandRun.has relies on that format.
                said.add(c.toString());
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return false;
            }
        };
        // The source sits at the test's origin block. The default permission passed in from the
        // overloads is 4.
        net.minecraft.commands.CommandSourceStack source = new net.minecraft.commands.CommandSourceStack(sink,
                net.minecraft.world.phys.Vec3.m_82512_(h.m_177449_(BlockPos.f_121853_)),
                net.minecraft.world.phys.Vec2.f_82462_, level, permission, "sz-test",
                net.minecraft.network.chat.Component.m_237113_("sz-test"), level.m_7654_(), null);
        if (as != null) {
            // When an entity is given, it becomes the executor, and its position replaces the test
            // origin.
            source = source.m_81329_(as).m_81348_(as.m_20182_());
        }
        int result = level.m_7654_().m_129892_().m_230957_(source, line);
        return new CommandRun(result, said);
    }

    /** Sets the time of day within the current day and updates the sky brightness. */
    static void time(GameTestHelper h, long tod) {
        long day = h.m_177100_().m_46468_() / 24000L;
        // The day count is kept and only the time within the day is changed. For example, with
        // game time 50000 and tod 6000, the new time is 2 * 24000 + 6000 = 54000.
        h.m_177100_().m_8615_(day * 24000L + tod);
        h.m_177100_().m_46465_();
    }

    /**
     * Highest motion-blocking surface (absolute y) over a column-relative x/z rectangle, never below the
     * level's minimum build height.
     */
    static int surface(GameTestHelper h, int x0, int z0, int x1, int z1) {
        // The result starts at the level's minimum height, so it never goes below that even if
        // every heightmap value is lower.
        int top = h.m_177100_().m_141937_();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockPos w = h.m_177449_(new BlockPos(x, 0, z));
                top = Math.max(top, h.m_177100_().m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        w.m_123341_(), w.m_123343_()));
            }
        }
        return top;
    }

    /**
     * A founded mini-nest at stage 1, planned up to the start of the {@code upTo} room and flushed into the
     * world, with no virtual residents, forced hot and with the arena cleared of items.
     */
    static com.zenrovel.nest.Nest miniUpTo(GameTestHelper h, com.zenrovel.nest.plan.RoomType upTo) {
        stoneSite(h);
        com.zenrovel.nest.Nest n = com.zenrovel.nest.NestManager.found(h.m_177100_(), miniPlan(h),
                com.zenrovel.nest.FoundReason.TEST);
        com.zenrovel.nest.build.NestLayout layout = com.zenrovel.nest.NestManager.layout(n);
        n.stage = 1;
        // The planned count stops at the first op of the target room, so that room and everything
        // after it stay unbuilt.
        n.planned = layout.units().get(layout.roomUnit(upTo)).start();
        com.zenrovel.nest.NestSim.onCrossedOps(n);
        com.zenrovel.nest.NestMaterializer.flush(h.m_177100_(), n, true);
        n.virtual.clear();
        forceTemp(n, com.zenrovel.nest.NestTemp.HOT);
        clearItems(h);
        return n;
    }

    /** Adds twice {@code workers} far residents and caps the live residents at {@code workers}. */
    static void crew(GameTestHelper h, com.zenrovel.nest.Nest n, int workers) {
        farResidents(h, n, 2 * workers);
        // Setting the live cap to workers, with 2 * workers entries registered, means the nest
        // always has more listed residents than it is allowed to keep loaded.
        com.zenrovel.SZConfig.testNestMaxLive = workers;
    }

    /** The next {@code count} carve op indices from op {@code from} on. */
    static int[] carves(com.zenrovel.nest.build.NestLayout layout, int from, int count) {
        int[] out = new int[count];
        int k = 0;
        for (int i = from; i < layout.ops().size() && k < count; i++) {
            if (layout.ops().kindId(i) == 0) {
                out[k++] = i;
            }
        }
        // This throws when fewer than count carves remain, so out never comes back with trailing
        // zeros that look like real indices.
        if (k < count) {
            throw new IllegalStateException("Only " + k + " carves after op " + from);
        }
        return out;
    }

    /** The op index of a unit's op of one kind at an exact absolute position. */
    static int opAt(com.zenrovel.nest.build.NestLayout layout, int unit, int kind, BlockPos at) {
        var u = layout.units().get(unit);
        for (int i = u.start(); i < u.end(); i++) {
            if (layout.ops().kindId(i) == kind && layout.ops().pos(i) == at.m_121878_()) {
                return i;
            }
        }
        throw new IllegalStateException("No " + com.zenrovel.nest.build.Op.kindName(kind)
                + " op of unit " + unit + " at " + at);
    }

    /** Resets a unit to a partial build that ends just before op {@code upTo}. */
    static void unbuild(com.zenrovel.nest.Nest n, com.zenrovel.nest.build.NestLayout layout, int unit, int upTo) {
        // The count is relative to the unit's start. For example, a unit starting at op 100 with
        // upTo 130 gets 30 ops placed, and state 1 marks it as partly built.
        n.unitPlaced[unit] = upTo - layout.units().get(unit).start();
        n.unitState[unit] = 1;
    }

    /** The positions a unit's carve ops excavate. */
    static List<BlockPos> carveCells(com.zenrovel.nest.build.NestLayout layout, int unit) {
        List<BlockPos> out = new java.util.ArrayList<>();
        var r = layout.units().get(unit);
        for (int i = r.start(); i < r.end(); i++) {
            if (layout.ops().kindId(i) == 0) {
                out.add(BlockPos.m_122022_(layout.ops().pos(i)));
            }
        }
        return out;
    }

    /** Total count of one item across the given chests. */
    static int inChests(net.minecraft.server.level.ServerLevel level, List<BlockPos> chests,
                        net.minecraft.world.item.Item item) {
        int n = 0;
        for (BlockPos p : chests) {
            if (level.m_7702_(p) instanceof net.minecraft.world.Container c) {
                for (int i = 0; i < c.m_6643_(); i++) {
                    if (c.m_8020_(i).m_150930_(item)) {
                        n += c.m_8020_(i).m_41613_();
                    }
                }
            }
        }
        return n;
    }

    static List<BlockPos> allChests(com.zenrovel.nest.build.NestLayout layout) {
        List<BlockPos> out = new java.util.ArrayList<>(layout.anchors().stashChests);
        out.addAll(layout.anchors().treasuryChests);
        return out;
    }

    /** Adds {@code count} live entries with new UUIDs and no entity behind them to the nest. */
    static void farResidents(GameTestHelper h, com.zenrovel.nest.Nest n, int count) {
        long day = h.m_177100_().m_46468_() / 24000L;
        for (int i = 0; i < count; i++) {
            n.live.add(new com.zenrovel.nest.Nest.LiveEntry(UUID.randomUUID(),
                    "minecraft:zombie#normal", com.zenrovel.nest.Job.FORAGER, day));
        }
    }

    /**
     * An enemy zombie carrying the blood-moon mark for the given player.
     */
    static net.minecraft.world.entity.monster.Zombie waveZombie(GameTestHelper h, int x, int z,
                                                                net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.entity.monster.Zombie zombie =
                h.m_177168_(net.minecraft.world.entity.EntityType.f_20501_, x, 2, z);
        zombie.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42407_));
        com.zenrovel.event.BloodMoonData data = com.zenrovel.event.BloodMoonData.get(h.m_177100_());
        zombie.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
        zombie.getPersistentData().m_128356_("zenrovel_bloodmoon_day", data.moonDay);
        zombie.getPersistentData().m_128405_("zenrovel_bloodmoon_wave", 1);
        zombie.getPersistentData().m_128362_("zenrovel_bloodmoon_player", player.m_20148_());
        data.track(zombie.m_20148_(), player.m_20148_());
        return zombie;
    }

    /** A NestBank holding a sleeper with a renamed, damaged pickaxe, two inbox entries (one of them
     *  enchanted), a furnace trophy, and the orphans flag set. */
    static com.zenrovel.nest.NestBank filledBank(GameTestHelper h) {
        net.minecraft.world.entity.monster.Zombie z =
                h.m_177168_(net.minecraft.world.entity.EntityType.f_20501_, 7, 2, 7);
        net.minecraft.world.item.ItemStack pick = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42390_);
        pick.m_41714_(net.minecraft.network.chat.Component.m_237113_("Stolen"));
        pick.m_41721_(100);
        z.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, pick);
        net.minecraft.nbt.CompoundTag selfNbt = new net.minecraft.nbt.CompoundTag();
        // The zombie is saved to NBT and then discarded, so the sleeper's data is all that is left
        // of it and it has no live twin in the world.
        z.m_20086_(selfNbt);
        z.m_146870_();
        com.zenrovel.nest.NestBank bank = new com.zenrovel.nest.NestBank();
        bank.sleepers.add(new com.zenrovel.nest.NestBank.Sleeper(z.m_20148_(), selfNbt,
                "minecraft:zombie#miner:diamond", com.zenrovel.nest.Job.WORKER, 3, 123456L));
        net.minecraft.world.item.ItemStack item = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42383_);
        item.m_41663_(net.minecraft.world.item.enchantment.Enchantments.f_44977_, 3);
        bank.inbox.add(new com.zenrovel.nest.NestBank.InboxEntry(item, 124000L));
        bank.inbox.add(new com.zenrovel.nest.NestBank.InboxEntry(
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 7), 125000L));
        bank.trophies.add(new com.zenrovel.nest.NestBank.Trophy(
                net.minecraft.world.level.block.Blocks.f_50094_.m_49966_().m_61124_(
                        net.minecraft.world.level.block.FurnaceBlock.f_48683_, Direction.EAST),
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_41962_), 126000L));
        bank.orphans = true;
        return bank;
    }
}
