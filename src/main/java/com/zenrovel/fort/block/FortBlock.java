package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.FortWear;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Base for the blocks of the fort - barricades and traps. Each one
 * registers itself in the fort index while it stands, forgets its
 * wear when it goes, takes no fluids, and tells pathfinding whether
 * it can be walked into.
 */
public abstract class FortBlock extends Block implements LiquidBlockContainer {
    protected FortBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Which {@link com.zenrovel.fort.FortIndex} bucket. */
    public abstract FortIndex.Kind kind();

    /** Do the horde treat this block as open ground for pathfinding?
     * True for traps. */
    public boolean walkIn() {
        return false;
    }

    /** Whether this block stops a ram; none does by default. */
    public boolean stopsRam() {
        return false;
    }

    /**
     * A mob strikes the block; returns whether the strike counted.
     * Nothing counts by default.
     */
    public boolean struck(ServerLevel level, BlockPos pos, BlockState state, @Nullable Mob by) {
        return false;
    }

    /**
     * May a mob's brute force be turned on a block right now? Blocks
     * with block entities only when the config allows it, then the
     * block's own destroy check and Forge's destroy veto.
     */
    public static boolean mayRam(ServerLevel level, BlockPos pos, BlockState state, Mob by) {
        // Block-entity blocks may be rammed only when the config allows it. After that, both the
        // block's own destroy check and the Forge event must agree.
        return (!state.m_155947_() || SZConfig.breakBlockEntities())
                && state.canEntityDestroy(level, pos, by)
                && ForgeEventFactory.onEntityDestroyBlock(by, pos, state);
    }

    /**
     * A mob rams the block: it breaks without dropping anything.
     */
    public void rammed(ServerLevel level, BlockPos pos, BlockState state, Mob by) {
        // The false flag means the block breaks with no drops, and the ramming mob is passed along
        // as the breaker.
        level.m_46953_(pos, false, by);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // The block is indexed only when it first appears here, not on a change of its own state
        // such as ARMED or HOLDING flipping.
        if (!level.f_46443_ && !old.m_60713_(this)) {
            FortIndex.add(level, pos, kind());
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        // Only when the block itself goes, not on a state change.
        if (!level.f_46443_ && !now.m_60713_(this)) {
            FortIndex.remove(level, pos);
            // Its wear goes with it.
            FortWear.forget(level, pos);
        }
        super.m_6810_(state, level, pos, now, moving);
    }

    /**
     * Blocks that can be walked into read as open ground to
     * pathfinding; the rest keep the default.
     */
    @Nullable
    @Override
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @Nullable Mob mob) {
        // Returning null leaves the path type to the default way of working it out.
        return walkIn() ? BlockPathTypes.OPEN : null;
    }

    // Fort blocks never take in fluids.
    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    // Fluids never wash fort blocks away.
    @Override
    public boolean m_5946_(BlockState state, Fluid fluid) {
        return false;
    }
}
