/*
 * Defines a nest's core block, whose block entity holds the nest id, and an ACTIVE flag. Only
 * active hearts get random ticks, and each such tick asks NestManager.isLiveHeart whether the
 * heart still belongs to a live nest, clearing ACTIVE if not. When the server replaces an active
 * heart with a different block, NestManager.onHeartRemoved receives the nest id and, for a player
 * break, that player. onDestroyedByPlayer stores the player in a static field only while the
 * vanilla removal runs, and that removal calls the removal hook. Active hearts also show
 * client-side particles.
 */
package com.zenrovel.block;

import com.zenrovel.nest.NestManager;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;

/**
 * The core of a generated nest. It is active while it belongs to a live nest; removing an
 * active heart notifies the nest manager.
 */
public class NestHeartBlock extends BaseEntityBlock {
    /**
     * Only active hearts tick randomly, show particles and report their removal.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    /** The player breaking the heart; set only while a server-side player break is running. */
    @Nullable
    private static Player breaker;

    public NestHeartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(ACTIVE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Needed because BaseEntityBlock otherwise renders as invisible.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Hand-placed hearts always start inactive; a heart only becomes active where code sets
        // ACTIVE itself.
        return m_49966_().m_61124_(ACTIVE, false);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NestHeartBlockEntity(pos, state);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Only players may destroy a nest's core
        return entity instanceof Player;
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Client-side breaks go straight to vanilla handling and never touch the shared breaker
        // field.
        if (level.f_46443_) {
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }
        // The super call removes the block, which runs m_6810_ below on this same thread, and that
        // hook reads breaker to credit the removal. The finally block clears it even if removal
        // throws, so later removals by other causes pass null.
        breaker = player;
        try {
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        } finally {
            breaker = null;
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A different new block means a real removal. Turning ACTIVE off in the random tick keeps
        // the same block, so it never reports, and inactive hearts report nothing.
        if (!state.m_60713_(newState.m_60734_()) && state.m_61143_(ACTIVE)) {
            // The block entity is read before the super call, which removes it. Nest id 0 means no
            // nest, and a heart whose id equals NestManager.movingHeart is skipped.
            if (level instanceof ServerLevel level2 && level.m_7702_(pos) instanceof NestHeartBlockEntity heart
                    && heart.nestId() != 0 && heart.nestId() != NestManager.movingHeart) {
                NestManager.onHeartRemoved(level2, pos, heart.nestId(), breaker);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public boolean m_6724_(BlockState state) {
        // Random ticks are requested only while active, so an inactive heart stays inactive until
        // code sets the flag again.
        return state.m_61143_(ACTIVE);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Deactivate a heart that no longer belongs to a live nest
        if (state.m_61143_(ACTIVE) && level.m_7702_(pos) instanceof NestHeartBlockEntity heart
                && !NestManager.isLiveHeart(level, pos, heart.nestId())) {
            // Flag 3 updates neighbours and sends the change to clients, which stops the particles
            // there.
            level.m_7731_(pos, state.m_61124_(ACTIVE, false), 3);
        }
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(ACTIVE)) {
            return;
        }
        // One tick in three, a particle spawns just above the top face at x and z offsets of 0.2
        // to 0.8, rising at 0.02 to 0.05.
        if (random.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123746_, pos.m_123341_() + 0.2 + random.m_188500_() * 0.6,
                    pos.m_123342_() + 1.0D, pos.m_123343_() + 0.2 + random.m_188500_() * 0.6,
                    0.0D, 0.02D + random.m_188500_() * 0.03D, 0.0D);
        }
        // One tick in twelve, a second particle type appears in the tighter 0.3 to 0.7 band,
        // rising at 0.01.
        if (random.m_188503_(12) == 0) {
            level.m_7106_(ParticleTypes.f_123745_, pos.m_123341_() + 0.3 + random.m_188500_() * 0.4,
                    pos.m_123342_() + 1.02D, pos.m_123343_() + 0.3 + random.m_188500_() * 0.4, 0.0D, 0.01D, 0.0D);
        }
    }
}
