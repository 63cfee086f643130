// Stand-in for Forge's BlockSnapshot: a block state and its block entity data at a position, which can be put back.
package net.minecraftforge.common.util;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final int flag;
    private final BlockState block;
    private final CompoundTag nbt;
    BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flag) {
        this.dim = dim; this.level = level; this.pos = pos.m_7949_(); this.block = state; this.nbt = nbt; this.flag = flag;
    }
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) { return create(dim, level, pos, 3); }
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        BlockEntity be = level.m_7702_(pos);
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos), be == null ? null : be.m_187480_(), flag);
    }
    public ResourceKey<Level> getDimension() { return dim; }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public int getFlag() { return flag; }
    public BlockState getReplacedBlock() { return block; }
    public CompoundTag getTag() { return nbt; }
    public BlockState getCurrentBlock() { return level.m_8055_(pos); }
    public boolean restore() { return restore(false); }
    public boolean restore(boolean force) { return restore(force, true); }
    public boolean restore(boolean force, boolean notifyNeighbors) { return restoreToLocation(level, pos, force, notifyNeighbors); }
    public boolean restoreToLocation(LevelAccessor level, BlockPos pos, boolean force, boolean notifyNeighbors) {
        BlockState current = level.m_8055_(pos);
        // Forge compares the whole block state, so a different state of the same block still needs
        // force; this stub compares only the block.
        if (current.m_60734_() != block.m_60734_() && !force) return false;
        level.m_7731_(pos, block, notifyNeighbors ? flag : flag & ~1);
        if (nbt != null) {
            BlockEntity be = level.m_7702_(pos);
            if (be != null) { be.m_142466_(nbt); be.m_6596_(); }
        }
        return true;
    }
}
