/*
 * Defines a horizontally facing hole block whose OCCUPIED flag does two things: it switches the
 * outline between a thin floor slab and the zombie mound's stepped shape, and on the client it
 * turns on the mound's ambient effects. When the server replaces it with a different block, it
 * reports the position to NestManager.onBurrowRemoved.
 */
package com.zenrovel.block;

import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A generated nest's burrow hole. While occupied it takes the zombie mound's shape and effects;
 * otherwise it is a flat, empty hole.
 */
public class NestBurrowBlock extends HorizontalDirectionalBlock {
    /**
     * Toggling this only changes the state and keeps the same block, so the removal hook below
     * does not treat it as a removal.
     */
    public static final BooleanProperty OCCUPIED = BooleanProperty.m_61465_("occupied");

    /**
     * A full-width slab 2 pixels (2/16 of a block) tall, sitting on the floor of the block space.
     */
    private static final VoxelShape EMPTY = Block.m_49796_(0, 0, 0, 16, 2, 16);

    public NestBurrowBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and starts unoccupied. Both properties must also be added
        // in the state definition below, or setting them here fails.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(OCCUPIED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, OCCUPIED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An occupied burrow shares the mound's three-tier shape, so it outlines the same as a
        // real mound.
        return state.m_61143_(OCCUPIED) ? ZombieMoundBlock.SHAPE : EMPTY;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Comparing against the new block skips state-only changes such as flipping OCCUPIED or
        // the facing. Client levels are skipped, so NestManager only hears about server-side
        // removals.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel level2) {
            NestManager.onBurrowRemoved(level2, pos);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // An occupied hole shows the zombie mound's effects
        if (state.m_61143_(OCCUPIED)) {
            // Borrows the mound block's particle and sound logic with its default state, since no
            // mound block actually sits at this position.
            ModBlocks.ZOMBIE_MOUND.get().m_214162_(ModBlocks.ZOMBIE_MOUND.get().m_49966_(), level, pos, random);
        }
    }
}
