/*
 * Defines the mound block that hides a buried zombie, with a stepped shape that occupied burrows
 * also use. Its block entity keeps the zombie's tag and is ticked only on the server, through
 * ZombieMoundBlockEntity.serverTick. Replacing the mound with a different block makes its block
 * entity hatch the zombie. On the client the mound randomly shows particles and plays a sound.
 */
package com.zenrovel.block;

import com.zenrovel.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The surface mound a burrowing zombie hides in. Its block entity holds the buried zombie,
 * which hatches at night or when the mound is removed.
 */
public class ZombieMoundBlock extends BaseEntityBlock {
    /**
     * Three stacked tiers, each 3 pixels high and narrowing upward: 14x14, then 12x10, then 8x6,
     * for 9 pixels in all. It is package-private so NestBurrowBlock can reuse it.
     */
    static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(1, 0, 1, 15, 3, 15),
            Block.m_49796_(2, 3, 3, 14, 6, 13),
            Block.m_49796_(4, 6, 5, 12, 9, 11));

    public ZombieMoundBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Needed because BaseEntityBlock otherwise renders as invisible.
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ZombieMoundBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server the helper returns a ticker only when the requested
        // type is the mound's own block entity type.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.ZOMBIE_MOUND.get(),
                (tickLevel, tickPos, tickState, mound) -> ZombieMoundBlockEntity.serverTick(tickLevel, tickPos, tickState, mound));
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A removed mound releases its buried zombie
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ZombieMoundBlockEntity mound) {
            // Passing false stops hatch from removing the block again while it is already being
            // replaced. In daylight this path counts as the mound being dug up.
            mound.hatch(false);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // One tick in six, a block particle rises from the mound's mid height, placed 0.2 to 0.8
        // across x and z.
        if (random.m_188503_(6) == 0) {
            level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                    pos.m_123341_() + 0.2 + random.m_188500_() * 0.6, pos.m_123342_() + 0.6D,
                    pos.m_123343_() + 0.2 + random.m_188500_() * 0.6, 0.0D, 0.05D, 0.0D);
        }
        // One tick in eighty, a quiet hostile sound plays locally at volume 0.4 and a pitch
        // between 0.5 and 0.6.
        if (random.m_188503_(80) == 0) {
            level.m_7785_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                    SoundEvents.f_12598_, SoundSource.HOSTILE, 0.4F, 0.5F + random.m_188501_() * 0.1F, false);
        }
    }
}
