package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.block.NestBurrowBlock;
import com.zenrovel.block.NestHeartBlock;
import com.zenrovel.block.NestHeartBlockEntity;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The builders' safety pass: everything that decides whether an Op may land, and the place an Op
 * writes the world.
 *
 * The safety-critical rule is {@link #popsSomebodys}: an Op must never drop a supported block - no
 * torches, ladders, rails, buttons, levers or doors - nor a hanging entity resting on the changed cell.
 *
 * Block breaking goes through {@link ForgeEventFactory#onEntityDestroyBlock}; cancelled means
 * {@link OpResult#RETRY}. Chests belonging to another nest are never broken. Every verified break of
 * the target cell is fed to the {@link Treasury}.
 */
public final class OpSafety {
    /** Hardness ceiling: unbreakable blocks read negative; anything harder than this is left alone. */
    public static final float MAX_DESTROY_SPEED = 50.0f;

    /** Max loose (falling) blocks excavated above one carved cell. */
    public static final int MAX_LOOSE_COLUMN = 24;

    /**
     * Extra carvable blocks named by {@link SZConfig#NEST_EXTRA_CARVABLE}, resolved once per change
     * of the config list. Guarded by identity against the live list.
     */
    @Nullable
    private static List<? extends String> extraIds;

    private static Set<Block> extraBlocks = Set.of();

    private OpSafety() {}

    /** Apply one op, fully checked against the live world. */
    public static OpResult apply(ServerLevel level, Nest n, Op op, Mob actor) {
        return apply(level, n, NestManager.layout(n), op, actor);
    }

    public static OpResult apply(ServerLevel level, Nest n, NestLayout layout, Op op, Mob actor) {
        return run(level, n, layout, op, actor, false, false);
    }

    /** Dry run - identical reasoning, no break/place and no chest write. */
    public static OpResult check(ServerLevel level, Nest n, NestLayout layout, Op op) {
        return run(level, n, layout, op, null, true, false);
    }

    /**
     * Repair apply: like {@link #apply}, but the heart op is left alone and a lining op over air
     * is refilled where the cell was lined before.
     */
    public static OpResult repair(ServerLevel level, Nest n, NestLayout layout, Op op, Mob actor) {
        return run(level, n, layout, op, actor, false, true);
    }

    /** Dry {@link #repair}. */
    public static OpResult checkRepair(ServerLevel level, Nest n, NestLayout layout, Op op) {
        return run(level, n, layout, op, null, true, true);
    }

    private static OpResult run(ServerLevel level, Nest n, NestLayout layout, Op op, @Nullable Mob actor, boolean dry, boolean repair) {
        BlockPos pos = op.blockPos();
        // Positions outside the level's build height are skipped, never retried.
        if (level.m_151570_(pos)) {
            return OpResult.SKIP;
        }
        BlockState cur = NestAccess.state(level, pos);
        if (cur == null) {
            return OpResult.RETRY; // chunk not loaded
        }
        BlockState target = op.state();
        // Flag 64 marks decor; a decor op switched off in the config counts as done so it is not
        // retried.
        if (op.has(64) && !decorWanted(target)) {
            return OpResult.ALREADY; // decor switched off in the config
        }
        if (repair) {
            // the heart is not the repair pass's business
            if (op.kindId() == 5 && op.special() == 1) {
                return OpResult.ALREADY;
            }
            // In repair mode an air lining cell is refilled instead of being reported done;
            // surface-flagged cells (16) must sit under the surface behind them, other cells must
            // have been lined before.
            if (op.kindId() == 2 && airLike(cur)) {
                if (op.has(16) && !underSurfaceBehind(level, layout.frame, pos)) {
                    return OpResult.ALREADY;
                }
                if (!op.has(16) && !wasLined(level, n, layout, pos)) {
                    return OpResult.ALREADY;
                }
                return refill(level, pos, target, actor, dry);
            }
        }
        return switch (op.kindId()) {
            case 0 -> carve(level, n, layout, pos, cur, actor, dry);
            case 1 -> seal(level, n, layout, op, pos, cur, actor, dry);
            case 2 -> line(level, n, layout, op, pos, cur, actor, dry);
            case 3 -> fill(level, pos, cur, target, actor, dry);
            default -> place(level, n, layout, op, pos, cur, actor, dry);
        };
    }

    // --- CARVE ---

    private static OpResult carve(ServerLevel level, Nest n, NestLayout layout, BlockPos pos, BlockState cur, @Nullable Mob actor, boolean dry) {
        if (airLike(cur)) {
            return OpResult.ALREADY;
        }
        // Chests are tested before the block-entity rule so a nest can be told apart from a
        // foreign chest; the nest's own chest falls through and is still left alone by the
        // block-entity check.
        if (cur.m_60734_() instanceof ChestBlock && !Treasury.isNestChest(NestAccess.blockEntity(level, pos), n.id)) {
            return OpResult.SKIP; // another nest's chest
        }
        BlockState own = NestMaterializer.dressAt(n, layout, pos.m_121878_());
        // Already done when the cell holds the nest's own dressing block, its gate seal on a seal
        // cell, or this nest's active heart.
        if (own != null && cur.m_60713_(own.m_60734_())
            || layout.isSealCell(pos.m_121878_()) && cur.m_60713_(layout.gateSeal().m_60734_())
            || pos.equals(n.heart) && isHeartOf(level, pos, cur, n.id)) {
            return OpResult.ALREADY;
        }
        if (NestAccess.blockEntity(level, pos) != null) {
            return OpResult.SKIP; // never break block entities
        }
        if (!natural(level, pos, cur)
            && !NestExtras.ownWall(n, layout, pos, cur)) {
            return OpResult.SKIP; // only natural blocks or the nest's own walls are dug
        }
        OpResult fluid = fluidNext(level, pos);
        if (fluid != null) {
            return fluid;
        }
        // whole loose column: sand/gravel stacked over the carved cell would tumble the instant it is
        // cleared. Walk up through it and excavate the lot in the same go; where the column leaves the
        // nest's carved space, cap it with a seal block instead.
        List<BlockPos> column = new ArrayList<>(0);
        BlockPos shore = null;
        BlockState shoreWith = null;
        // The loose-column walk runs for every carved cell, whatever its local z in the layout
        // frame.
        {
            for (BlockPos p = pos.m_7494_(); ; p = p.m_7494_()) {
                BlockState above = NestAccess.state(level, p);
                if (above == null) {
                    return OpResult.RETRY;
                }
                if (!(above.m_60734_() instanceof FallingBlock)) {
                    break; // anchored cap over the loose run
                }
                // A non-natural falling block in the run, or a run longer than MAX_LOOSE_COLUMN,
                // makes the whole carve a hazard rather than a partial dig.
                if (!natural(level, p, above) || column.size() >= MAX_LOOSE_COLUMN) {
                    return OpResult.HAZARD;
                }
                // Each loose block gets its own destroy event before anything is written, so a
                // refusal anywhere in the column leaves every block standing.
                if (!dry && !ForgeEventFactory.onEntityDestroyBlock(actor, p, above)) {
                    return OpResult.RETRY; // protection said no
                }
                // The first loose block outside the carved space becomes the cap cell: it is
                // replaced by the remembered seal, or a seal from the palette of the carved
                // block's rock family, and the walk stops there.
                if (!NestMaterializer.carvedByNest(n, layout, p.m_121878_())) {
                    // outside the nest's carved space: this cell gets a cap so the column above holds
                    shore = p;
                    BlockState seal = NestMaterializer.sealAt(n, layout, p.m_121878_());
                    shoreWith = seal != null ? seal : Palette.get(RockGrid.family(cur), Palette.Role.SEAL);
                    break;
                }
                OpResult near = fluidNext(level, p);
                if (near != null) {
                    return near;
                }
                column.add(p);
            }
        }
        // Asks about air because that is what a carve leaves behind; this runs in dry mode too so
        // check and apply agree.
        if (popsSomebodys(level, n, layout, pos, Blocks.f_50016_.m_49966_())) {
            return OpResult.SKIP;
        }
        if (dry) {
            return OpResult.APPLIED;
        }
        // The target cell's destroy event fires only after all dry-safe checks pass, just before
        // the first world write.
        if (!ForgeEventFactory.onEntityDestroyBlock(actor, pos, cur)) {
            return OpResult.RETRY;
        }
        // The cap is placed before any loose block is cleared, so the run above it has support the
        // moment the column below is emptied.
        if (shore != null && !placeWithEvent(level, shore, shoreWith, actor)) {
            return OpResult.RETRY; // protection refused the cap; the loose column is still standing
        }
        // Clear the loose column from the top down so no block is left without the block beneath
        // it while the others are removed.
        for (int i = column.size() - 1; i >= 0; i--) {
            NestAccess.setBlock(level, column.get(i), Blocks.f_50016_.m_49966_(), 3);
        }
        // The carved cell is cleared last, and ore is credited only when this write actually
        // changed the cell.
        if (NestAccess.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 3)) {
            Treasury.creditOre(level, n, pos, cur, actor);
        }
        return OpResult.APPLIED;
    }

    /** Fluid next to a cell is a hazard; an unloaded neighbour means try again later. */
    @Nullable
    private static OpResult fluidNext(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState next = NestAccess.state(level, pos.m_121945_(d));
            if (next == null) {
                return OpResult.RETRY;
            }
            if (!next.m_60819_().m_76178_()) {
                return OpResult.HAZARD;
            }
        }
        return null;
    }

    // --- SEAL ---

    private static OpResult seal(ServerLevel level, Nest n, NestLayout layout, Op op, BlockPos pos, BlockState cur, @Nullable Mob actor, boolean dry) {
        if (NestMaterializer.carvedByNest(n, layout, pos.m_121878_())) {
            return OpResult.ALREADY; // the nest carved this very cell
        }
        // besides air, a seal may replace a natural falling block or a plain fluid, when the op allows it
        boolean falling = op.has(1) && cur.m_60734_() instanceof FallingBlock && natural(level, pos, cur);
        // A wet cell qualifies only without a block entity, and only as a liquid block or a
        // replaceable block holding fluid, and only when the op carries flag 8.
        boolean wet = op.has(8) && !cur.m_60819_().m_76178_() && !cur.m_155947_()
            && (cur.m_60734_() instanceof LiquidBlock || cur.m_247087_());
        if (!airLike(cur) && !falling && !wet) {
            return OpResult.ALREADY;
        }
        // Unobstructed-placement check with an empty collision context: an entity in the cell
        // means try later, not give up.
        if (!level.m_45752_(op.state(), pos, CollisionContext.m_82749_())) {
            return OpResult.RETRY; // an entity stands in the way
        }
        if (dry) {
            return OpResult.APPLIED;
        }
        // A falling block being replaced by the seal needs its own destroy event; air and fluid
        // need none.
        if (falling && !ForgeEventFactory.onEntityDestroyBlock(actor, pos, cur)) {
            return OpResult.RETRY;
        }
        return placeWithEvent(level, pos, op.state(), actor) ? OpResult.APPLIED : OpResult.RETRY;
    }

    // --- LINE ---

    private static OpResult line(ServerLevel level, Nest n, NestLayout layout, Op op, BlockPos pos, BlockState cur, @Nullable Mob actor, boolean dry) {
        BlockState target = op.state();
        if (cur.m_60713_(target.m_60734_())) {
            return OpResult.ALREADY;
        }
        if (airLike(cur)) {
            if (op.has(16) && underSurfaceBehind(level, layout.frame, pos)) {
                if (!level.m_45752_(target, pos, CollisionContext.m_82749_())) {
                    return OpResult.RETRY; // something stands in the way
                }
                if (dry) {
                    return OpResult.APPLIED;
                }
                return placeWithEvent(level, pos, target, actor) ? OpResult.APPLIED : OpResult.RETRY;
            }
            return OpResult.ALREADY;
        }
        // replace the nest's own seal or a natural block with the lining
        boolean ownSeal = cur == NestMaterializer.sealAt(n, layout, pos.m_121878_());
        // Lining replaces only the nest's seal or a natural block, never a block entity, and never
        // if the new block would drop an attached neighbour.
        if (NestAccess.blockEntity(level, pos) == null && (ownSeal || natural(level, pos, cur))
            && !popsSomebodys(level, n, layout, pos, target)) {
            if (dry) {
                return OpResult.APPLIED;
            }
            if (!ForgeEventFactory.onEntityDestroyBlock(actor, pos, cur)) {
                return OpResult.RETRY;
            }
            return placeWithEvent(level, pos, target, actor) ? OpResult.APPLIED : OpResult.RETRY;
        }
        return OpResult.SKIP;
    }

    /**
     * Does an air lining cell deserve its block back? Yes if it has a remembered seal, or if every
     * open (air or fluid) neighbour belongs to the nest's layout or carved space.
     */
    private static boolean wasLined(ServerLevel level, Nest n, NestLayout layout, BlockPos pos) {
        if (NestMaterializer.sealAt(n, layout, pos.m_121878_()) != null) {
            return true;
        }
        for (Direction d : Direction.values()) {
            BlockPos next = pos.m_121945_(d);
            BlockState state = NestAccess.state(level, next);
            // An unloaded neighbour counts as unproven, so the cell is not refilled.
            if (state == null) {
                return false;
            }
            long key = next.m_121878_();
            // Any open neighbour (air or fluid) outside both the layout and the carved space means
            // the cell faces the outside world.
            if ((airLike(state) || !state.m_60819_().m_76178_())
                && !layout.touches(key) && !NestMaterializer.carvedByNest(n, layout, key)) {
                return false;
            }
        }
        return true;
    }

    private static OpResult fill(ServerLevel level, BlockPos pos, BlockState cur, BlockState target, @Nullable Mob actor, boolean dry) {
        if (cur.m_60713_(target.m_60734_())) {
            return OpResult.ALREADY;
        }
        if (!airLike(cur)) {
            return OpResult.ALREADY; // never overwrite a standing block
        }
        if (!level.m_45752_(target, pos, CollisionContext.m_82749_())) {
            return OpResult.RETRY;
        }
        if (dry) {
            return OpResult.APPLIED;
        }
        return placeWithEvent(level, pos, target, actor) ? OpResult.APPLIED : OpResult.RETRY;
    }

    /** Refills an air lining cell, but only if some non-upper neighbour holds it. */
    private static OpResult refill(ServerLevel level, BlockPos pos, BlockState target, @Nullable Mob actor, boolean dry) {
        boolean held = false;
        for (Direction d : Direction.values()) {
            // Every neighbour but the one above is checked; a cell held only from above is not
            // refilled.
            held |= d != Direction.UP && !bare(level, pos.m_121945_(d));
        }
        if (!held) {
            return OpResult.SKIP; // nothing to hold the block
        }
        if (!level.m_45752_(target, pos, CollisionContext.m_82749_())) {
            return OpResult.RETRY;
        }
        if (dry) {
            return OpResult.APPLIED;
        }
        return placeWithEvent(level, pos, target, actor) ? OpResult.APPLIED : OpResult.RETRY;
    }

    // --- other places ---

    private static OpResult place(ServerLevel level, Nest n, NestLayout layout, Op op, BlockPos pos, BlockState cur, @Nullable Mob actor, boolean dry) {
        BlockState target = op.state();
        if (op.kindId() == 5 && op.special() == 1) {
            return heart(level, n, op, pos, cur, actor, dry);
        }
        if (cur.m_60713_(target.m_60734_())) {
            // A chest that already stands is done only if it is this nest's; a foreign chest of
            // the same kind is skipped.
            return target.m_60734_() instanceof ChestBlock && !Treasury.isNestChest(NestAccess.blockEntity(level, pos), n.id) ? OpResult.SKIP : OpResult.ALREADY;
        }
        if (!airLike(cur) || NestAccess.blockEntity(level, pos) != null) {
            return OpResult.SKIP; // never placed over a standing block
        }
        if (!supported(level, op, pos, target)) {
            return OpResult.RETRY;
        }
        if (!level.m_45752_(target, pos, CollisionContext.m_82749_())) {
            return OpResult.RETRY; // an entity in the cell
        }
        if (dry) {
            return OpResult.APPLIED;
        }
        // Burrows (kind 5, special 3) get their occupied flag from the nest's current population
        // for that burrow index at the moment of placing.
        if (op.kindId() == 5 && op.special() == 3
            && target.m_61138_(NestBurrowBlock.OCCUPIED)) {
            target = target.m_61124_(NestBurrowBlock.OCCUPIED, NestPopulation.occupied(level, n, layout, layout.burrowIndex(pos)));
        }
        if (!placeWithEvent(level, pos, target, actor)) {
            return OpResult.RETRY; // event cancelled
        }
        // The chest is marked for this nest only after a successful place, so a cancelled place
        // leaves no ownership on the cell.
        if (target.m_60734_() instanceof ChestBlock) {
            Treasury.markChest(NestAccess.blockEntity(level, pos), n.id);
        }
        return OpResult.APPLIED;
    }

    /**
     * Would putting {@code after} at {@code pos} drop a supported block or a hanging entity?
     * Attached neighbours outside the nest are tested by briefly swapping the state into the chunk
     * section, asking whether they still survive, and always swapping it back.
     */
    public static boolean popsSomebodys(ServerLevel level, Nest n, NestLayout layout, BlockPos pos,
                                        BlockState after) {
        List<BlockPos> hung = null;
        for (Direction d : Direction.values()) {
            BlockPos next = pos.m_121945_(d);
            BlockState state = NestAccess.state(level, next);
            // Neighbours inside the layout or the nest's carved space are the nest's own business
            // and are not protected here; an unloaded neighbour (null) is not checked.
            if (state != null && attachable(level, next, state)
                && !layout.touches(next.m_121878_())
                && !NestMaterializer.carvedByNest(n, layout, next.m_121878_())) {
                if (hung == null) {
                    hung = new ArrayList<>(2);
                }
                hung.add(next);
            }
        }
        // The survival probe runs only when some outside attached neighbour exists; if the chunk
        // is not loaded the block probe is skipped and only hanging entities are checked.
        LevelChunk chunk = hung != null ? NestAccess.chunk(level, pos) : null;
        if (chunk != null) {
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(pos.m_123342_()));
            int x = pos.m_123341_() & 15, y = pos.m_123342_() & 15, z = pos.m_123343_() & 15;
            // Swap the candidate state straight into the chunk section without a block update, so
            // each attached neighbour's survival check sees the cell as it would be after the op,
            // with no neighbour notifications, drops or client sync.
            BlockState before = section.m_62986_(x, y, z, after);
            try {
                for (BlockPos next : hung) {
                    if (level.m_8055_(next).m_60710_(level, next)) {
                        continue;
                    }
                    return true;
                }
            } finally {
                // Always put the original state back, including on the early return from the loop;
                // otherwise the probe would leave the world changed while the op reports SKIP.
                section.m_62986_(x, y, z, before);
            }
        }
        // hanging entities (leash knots aside) whose back touches the cell
        AABB cell = new AABB(pos);
        // Leash knots are left out of the hanging check; the 2-block inflation only widens the
        // candidate search, and the real test is the shifted box below.
        for (HangingEntity entity : level.m_6443_(HangingEntity.class, cell.m_82400_(2.0),
            e -> !(e instanceof LeashFenceKnotEntity))) {
            Direction facing = entity.m_6350_();
            // Shift the entity's box half a block against its facing, towards the block it hangs
            // on, and see whether that shifted box overlaps the changed cell.
            AABB behind = entity.m_20191_().m_82386_(
                -facing.m_122429_() * 0.5, -facing.m_122430_() * 0.5, -facing.m_122431_() * 0.5);
            if (behind.m_82381_(cell)) {
                return true;
            }
        }
        return false;
    }

    /** Non-natural, dry blocks that hang on a neighbour: block entities and the listed attached kinds. */
    private static boolean attachable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60795_() || !state.m_60819_().m_76178_() || natural(level, pos, state)) {
            return false;
        }
        Block b = state.m_60734_();
        return state.m_155947_()
            || b instanceof TorchBlock
            || b instanceof LadderBlock
            || b instanceof FaceAttachedHorizontalDirectionalBlock
            || b instanceof BaseRailBlock
            || b instanceof RedStoneWireBlock
            || b instanceof DiodeBlock
            || b instanceof BasePressurePlateBlock
            || b instanceof CarpetBlock
            || b instanceof LanternBlock
            || b instanceof TripWireHookBlock
            || b instanceof DoorBlock
            || b instanceof CandleBlock
            || b instanceof BellBlock
            || b instanceof FlowerPotBlock
            || b instanceof ScaffoldingBlock
            || b instanceof ChainBlock;
    }

    // --- the heart ---

    private static OpResult heart(ServerLevel level, Nest n, Op op, BlockPos pos, BlockState cur, @Nullable Mob actor, boolean dry) {
        // The heart is placed only for an active nest, at its own heart position, and only while
        // heartFrom is unset; otherwise the op counts as done.
        if (n.state != NestState.ACTIVE || !pos.equals(n.heart) || n.heartFrom != null) {
            return OpResult.ALREADY;
        }
        // An existing heart for this nest only records the placement.
        if (isHeartOf(level, pos, cur, n.id)) {
            n.heartPlaced = true;
            return OpResult.ALREADY;
        }
        if (!airLike(cur) || NestAccess.blockEntity(level, pos) != null) {
            return OpResult.SKIP;
        }
        if (!supported(level, op, pos, op.state())) {
            return OpResult.RETRY;
        }
        if (!level.m_45752_(op.state(), pos, CollisionContext.m_82749_())) {
            return OpResult.RETRY;
        }
        if (dry) {
            return OpResult.APPLIED;
        }
        if (!placeHeart(level, pos, n.id, actor)) {
            return OpResult.RETRY;
        }
        n.heartPlaced = true;
        return OpResult.APPLIED;
    }

    /** Places an active heart through {@link #placeWithEvent} and stamps its block entity with the nest id. */
    static boolean placeHeart(ServerLevel level, BlockPos pos, int nestId, Mob actor) {
        BlockState heart = ModBlocks.NEST_HEART.get().m_49966_().m_61124_(NestHeartBlock.ACTIVE, true);
        if (!placeWithEvent(level, pos, heart, actor)) {
            return false;
        }
        // The id is stamped after the place event succeeds, so a cancelled place never tags a
        // block entity.
        if (NestAccess.blockEntity(level, pos) instanceof NestHeartBlockEntity be) {
            be.setNestId(nestId);
        }
        return true;
    }

    /** Is this an active heart belonging to the given nest? */
    public static boolean isHeartOf(ServerLevel level, BlockPos pos, @Nullable BlockState state, int nestId) {
        return state != null && state.m_60734_() instanceof NestHeartBlock
            && state.m_61143_(NestHeartBlock.ACTIVE)
            && NestAccess.blockEntity(level, pos) instanceof NestHeartBlockEntity be
            && be.nestId() == nestId;
    }

    // --- natural-state rule ---

    /**
     * A block an Op may excavate: dry, no block entity, not {@link ModTags#ZOMBIE_PROOF}, carvable by
     * tag (and not tagged not-natural) or by the config extras, and breakable within
     * {@link #MAX_DESTROY_SPEED}.
     */
    public static boolean natural(BlockGetter level, BlockPos pos, BlockState state) {
        if (!state.m_60819_().m_76178_() || state.m_155947_()
            || state.m_204336_(ModTags.ZOMBIE_PROOF)) {
            return false;
        }
        if (!(state.m_204336_(ModTags.NEST_CARVABLE)
            && !state.m_204336_(ModTags.NEST_NOT_NATURAL))
            && !extraCarvable(state)) {
            return false;
        }
        // Unbreakable blocks report a negative destroy speed and are excluded along with anything
        // above MAX_DESTROY_SPEED.
        float speed = state.m_60800_(level, pos);
        return speed >= 0 && speed <= MAX_DESTROY_SPEED;
    }

    /** Air, or a replaceable block without fluid. */
    public static boolean airLike(BlockState state) {
        return state.m_60795_() || state.m_247087_() && state.m_60819_().m_76178_();
    }

    private static boolean extraCarvable(BlockState state) {
        List<? extends String> ids = SZConfig.NEST_EXTRA_CARVABLE.get();
        // Re-resolve only when the config hands back a different list object; ids that do not
        // parse or are not registered are dropped silently.
        if (ids != extraIds) {
            Set<Block> resolved = new HashSet<>();
            for (String id : ids) {
                ResourceLocation key = ResourceLocation.m_135820_(id);
                if (key != null && ForgeRegistries.BLOCKS.containsKey(key)) {
                    resolved.add(ForgeRegistries.BLOCKS.getValue(key));
                }
            }
            extraBlocks = resolved;
            extraIds = ids;
        }
        // Reads the set last published; it is swapped as a whole, never edited in place.
        return !extraBlocks.isEmpty() && extraBlocks.contains(state.m_60734_());
    }

    /** Cobwebs and skeleton skulls are config-gated decor. */
    private static boolean decorWanted(BlockState target) {
        if (target.m_60713_(Blocks.f_50033_)) {
            return SZConfig.NEST_COBWEBS.get();
        }
        if (target.m_60713_(Blocks.f_50314_)) {
            return SZConfig.NEST_STATUE_HEADS.get();
        }
        return true;
    }

    private static boolean supported(ServerLevel level, Op op, BlockPos pos, BlockState target) {
        if (op.has(2) && bare(level, pos.m_7495_())) {
            return false;
        }
        if (op.has(4) && bare(level, pos.m_7494_())) {
            return false;
        }
        if (op.has(8)) {
            // For a facing block, flag 8 requires a non-air block behind its back; otherwise any
            // horizontal neighbour will do.
            if (target.m_61138_(HorizontalDirectionalBlock.f_54117_)) {
                if (bare(level, pos.m_121945_(target.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122424_()))) {
                    return false;
                }
            } else {
                boolean any = false;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    any |= !bare(level, pos.m_121945_(d));
                }
                if (!any) {
                    return false;
                }
            }
        }
        // the vanilla survival check has the last word
        return target.m_60710_(level, pos);
    }

    private static boolean bare(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state == null || airLike(state);
    }

    /**
     * Is the cell at most one block above the surface height of the column one step back along the
     * frame's local z axis?
     */
    private static boolean underSurfaceBehind(ServerLevel level, LocalFrame frame, BlockPos pos) {
        // Steps one block along local z, then compares against that column's motion-blocking
        // height (no leaves) plus one; an unloaded chunk counts as not under the surface.
        BlockPos behind = frame.toWorld(frame.toLocal(pos).m_7918_(0, 0, 1));
        LevelChunk chunk = NestAccess.chunk(level, behind);
        return chunk != null && pos.m_123342_()
            <= chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, behind.m_123341_(), behind.m_123343_()) + 1;
    }

    // --- event-wrapped writes ---

    /**
     * Writes the state with flags 3 (block update and client sync), then fires the place event;
     * a cancelled event restores the snapshot.
     */
    public static boolean placeWithEvent(ServerLevel level, BlockPos pos, BlockState state, Mob actor) {
        // The snapshot is taken before the write so a cancelled place event can restore exactly
        // what was there.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!NestAccess.setBlock(level, pos, state, 3)) {
            return false;
        }
        // The event runs after the write and reports cancellation as true; the restore forces the
        // old state back without physics updates.
        if (ForgeEventFactory.onBlockPlace(actor, snapshot, Direction.UP)) {
            snapshot.restore(true, false); // protection said no: undo
            return false;
        }
        return true;
    }

}
