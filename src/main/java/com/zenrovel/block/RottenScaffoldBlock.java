package com.zenrovel.block;

import com.zenrovel.SZConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed block with a fuse: each block starts its own rotting timer when placed and is
 * destroyed when it runs out.
 */
public class RottenScaffoldBlock extends Block {
    public RottenScaffoldBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The config lifetime is in seconds; 20 ticks per second gives 60 s, which is 1200 ticks
        // plus up to 99 ticks of jitter.
        int lifetime = SZConfig.SCAFFOLD_LIFETIME.get() * 20;
        // The timer starts only on the server, only for a fresh placement rather than a state
        // change of this same block, and is disabled when the lifetime is zero or below.
        if (!level.f_46443_ && !oldState.m_60713_(this) && lifetime > 0) {
            // Jitter so a tower's blocks do not all rot on the same tick
            level.m_186460_(pos, this, lifetime + level.f_46441_.m_188503_(100));
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Checking again means that setting the lifetime to 0 also spares blocks whose timers are
        // already running; they are removed without drops.
        if (SZConfig.SCAFFOLD_LIFETIME.get() > 0) {
            level.m_46961_(pos, false);
        }
    }
}
