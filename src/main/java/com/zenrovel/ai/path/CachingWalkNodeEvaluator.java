package com.zenrovel.ai.path;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Walk node evaluator that keeps, for one search, the path type of every block it has looked at,
 * and the flags a subclass judges a block by. While recording, it also writes down which 4-block
 * groups the search read and which positions mattered beyond their shape, so {@link PathMemory}
 * can tell when a remembered path goes stale.
 */
public class CachingWalkNodeEvaluator extends WalkNodeEvaluator {

    /** Turns both caches off, for comparing against plain searches. */
    public static boolean testUncached = false;

    private final Long2ObjectOpenHashMap<BlockPathTypes> types = new Long2ObjectOpenHashMap<>();
    /**
     * -1 marks a block not yet judged, so judge must return 0 or more, or the block is judged
     * again on every ask.
     */
    private final Long2IntOpenHashMap kinds = new Long2IntOpenHashMap();
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    @Nullable private LongOpenHashSet touched;
    @Nullable private LongOpenHashSet noted;
    private boolean partialCollision;
    private boolean ownBlock = true;

    public CachingWalkNodeEvaluator() {
        kinds.defaultReturnValue(-1);
    }

    @Override
    public void m_6028_(PathNavigationRegion level, Mob mob) {
        // The parent is prepared before the caches are emptied; the flags start afresh for each
        // search.
        super.m_6028_(level, mob);
        // The region differs from search to search, so nothing is kept across them.
        types.clear();
        kinds.clear();
        partialCollision = false;
        ownBlock = true;
    }

    @Override
    public Node m_7171_() {
        Node start = super.m_7171_();
        BlockPos feet = this.f_77313_.m_20183_();
        // The feet block is recorded, so a change under the mob marks the path stale.
        touch(feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
        // Vanilla may start from a corner of the box instead, and that start is not reproducible
        // from the block alone.
        ownBlock = start != null && start.f_77271_ == feet.m_123341_() && start.f_77273_ == feet.m_123343_();
        return start;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        BlockPathTypes type = testUncached ? null : types.get(key);
        if (type == null) {
            type = super.m_8086_(level, x, y, z);
            if (!testUncached) {
                types.put(key, type);
            }
            // Recorded only on the first look; later looks in the same search come from the cache.
            touch(x, y, z);
            // Anything but plain air, floor or wall came from a block (here or next to it) whose
            // change would matter even if its shape stayed the same.
            if (noted != null && type != BlockPathTypes.OPEN && type != BlockPathTypes.WALKABLE
                    && type != BlockPathTypes.BLOCKED) {
                // All 27 positions of the 3 by 3 by 3 cube round the block are noted.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            noted.add(BlockPos.m_121882_(x + dx, y + dy, z + dz));
                        }
                    }
                }
            }
        }
        return type;
    }

    @Override
    protected double m_142213_(BlockPos pos) {
        // Floor height isn't cached, so every read is recorded.
        touch(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return super.m_142213_(pos);
    }

    @Override
    @Nullable
    protected Node m_164725_(int x, int y, int z, int i, double height, Direction fromDir, BlockPathTypes original) {
        // Vanilla checks the mob's own box against fences and closed doors, which depends on
        // where in its block the mob stands.
        if (original == BlockPathTypes.FENCE || original == BlockPathTypes.DOOR_WOOD_CLOSED
                || original == BlockPathTypes.DOOR_IRON_CLOSED) {
            // The flag stays set for the rest of the search; only the next preparation clears it.
            partialCollision = true;
        }
        return super.m_164725_(x, y, z, i, height, fromDir, original);
    }

    /** Whether lava or fire is in the block, read from its (cached) path type. */
    protected boolean lavaOrFire(BlockGetter level, int x, int y, int z) {
        // Goes through the cache, so a check here costs nothing once the block has been typed.
        BlockPathTypes type = m_8086_(level, x, y, z);
        return type == BlockPathTypes.LAVA || type == BlockPathTypes.DAMAGE_FIRE;
    }

    /** Flag bits a subclass reads a block by; none here. */
    protected int judge(BlockGetter level, BlockPos pos, BlockState state) {
        return 0;
    }

    /** {@link #judge} for the block at the position, asked once per search. */
    protected int blockKind(int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        // With caching off, -1 forces a fresh judgement every time.
        int kind = testUncached ? -1 : kinds.get(key);
        if (kind < 0) {
            this.probe.m_122178_(x, y, z);
            kind = judge(this.f_77312_, this.probe, this.f_77312_.m_8055_(this.probe));
            if (!testUncached) {
                kinds.put(key, kind);
            }
            touch(x, y, z);
            // A climbable is judged by more than its shape: losing a vine changes no collision.
            if (kind != 0 && noted != null) {
                noted.add(key);
            }
        }
        return kind;
    }

    /** Records the reads of the next searches into the set, or stops recording with null. */
    public void recordTouched(@Nullable LongOpenHashSet touched) {
        this.touched = touched;
        // Each start of recording gets a new noted set; null stops both sets.
        this.noted = touched != null ? new LongOpenHashSet() : null;
    }

    /** The positions noted since recording started, or null when none were. */
    @Nullable
    public LongOpenHashSet noted() {
        // An empty set reads as null, so callers test only for null.
        return noted == null || noted.isEmpty() ? null : noted;
    }

    /** Whether the last search ran a check against the mob's exact box. */
    public boolean sawPartialCollision() {
        return partialCollision;
    }

    /** Whether the last search started at the block the mob stands in. */
    public boolean startedAtOwnBlock() {
        return ownBlock;
    }

    private void touch(int x, int y, int z) {
        if (touched != null) {
            // PathMemory compares in groups of 4 blocks, with 2 blocks to spare around each group.
            touched.add(BlockPos.m_121882_(x >> 2, y >> 2, z >> 2));
        }
    }
}
