// Stand-in for Forge's BlockEvent: block break, placement, neighbour updates and fluid placement.
package net.minecraftforge.event.level;
import java.util.EnumSet;
import net.minecraft.core.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.*;
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) { this.level = level; this.pos = pos; this.state = state; }
    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        private int exp;
        /**
         * The experience to drop starts at 0 in this stub and stays so until setExpToDrop is
         * called. Forge's constructor instead works it out from the block state when the player's
         * tool is correct for the block's drops.
         */
        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) { super(level, pos, state); this.player = player; }
        public Player getPlayer() { return player; }
        public int getExpToDrop() { return exp; }
        public void setExpToDrop(int exp) { this.exp = exp; }
    }
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;
        private final BlockSnapshot blockSnapshot;
        private final BlockState placedBlock, placedAgainst;
        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
            // This stub always passes up the state read from the level at the snapshot's position.
            // Forge does that only when the entity is a player and otherwise uses the snapshot's
            // replaced block, so getState and getPlacedBlock here can differ from Forge for
            // non-player placers.
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getLevel().m_8055_(blockSnapshot.getPos()));
            this.entity = entity; this.blockSnapshot = blockSnapshot; this.placedBlock = getState(); this.placedAgainst = placedAgainst;
        }
        public Entity getEntity() { return entity; }
        public BlockSnapshot getBlockSnapshot() { return blockSnapshot; }
        public BlockState getPlacedBlock() { return placedBlock; }
        public BlockState getPlacedAgainst() { return placedAgainst; }
    }
    @Cancelable
    public static class NeighborNotifyEvent extends BlockEvent {
        private final EnumSet<Direction> notifiedSides;
        private final boolean forceRedstoneUpdate;
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state, EnumSet<Direction> notifiedSides, boolean forceRedstoneUpdate) { super(level, pos, state); this.notifiedSides = notifiedSides; this.forceRedstoneUpdate = forceRedstoneUpdate; }
        public EnumSet<Direction> getNotifiedSides() { return notifiedSides; }
        public boolean getForceRedstoneUpdate() { return forceRedstoneUpdate; }
    }
    @Cancelable
    public static class FluidPlaceBlockEvent extends BlockEvent {
        private final BlockPos liquidPos;
        private final BlockState origState;
        private BlockState newState;
        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) { super(level, pos, state); this.liquidPos = liquidPos; this.newState = state; this.origState = level.m_8055_(pos); }
        public BlockPos getLiquidPos() { return liquidPos; }
        public BlockState getNewState() { return newState; }
        public void setNewState(BlockState state) { newState = state; }
        public BlockState getOriginalState() { return origState; }
    }
}
