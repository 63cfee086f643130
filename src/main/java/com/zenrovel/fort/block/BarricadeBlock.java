package com.zenrovel.fort.block;

import com.zenrovel.fort.FortIndex;
import com.zenrovel.merc.Sappers;
import com.zenrovel.registry.ModBlockEntities;
import com.zenrovel.registry.ModBlocks;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The sapper barricade: owned, worn-down cover one or two blocks high. The live state is
 * kept in the lower half's {@link BarricadeBlockEntity}; this block only owns the shape,
 * the wear stage and the tear-down.
 */
public class BarricadeBlock extends FortBlock implements EntityBlock {

	public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
	/** Two blocks high (with an upper half) or a single block. */
	public static final BooleanProperty TALL = BooleanProperty.m_61465_("tall");
	/** Wear stage 0 (fresh) .. 3 (nearly down), following the health down. */
	public static final IntegerProperty WEAR = IntegerProperty.m_61631_("wear", 0, 3);

	public BarricadeBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(HALF, DoubleBlockHalf.LOWER)
				.m_61124_(TALL, true).m_61124_(WEAR, 0));
	}

	@Override public FortIndex.Kind kind() { return FortIndex.Kind.BARRICADE; }

	@Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, HALF, TALL, WEAR); }

	/** Projectiles pass through; everything else meets a full block. */
	@Override
	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Only a projectile entity gets the empty shape; contexts without an entity, and all other
		// entities, collide with the full block.
		if (context instanceof EntityCollisionContext entityContext
				&& entityContext.m_193113_() instanceof net.minecraft.world.entity.projectile.Projectile) {
			return Shapes.m_83040_();
		}
		return Shapes.m_83144_();
	}

	@Override
	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.m_83144_();
	}

	@Override
	public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	/** Mobs never path through the barricade. */
	@Override
	public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
		return false;
	}

	/** The lower-half position from either half — the entity lives there. */
	public static BlockPos lower(BlockPos pos, BlockState state) {
		return state.m_61143_(HALF) == DoubleBlockHalf.UPPER ? pos.m_7495_() : pos;
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
							  BlockPos pos, BlockPos neighborPos) {
		// A tall barricade's half turns to air once its partner half is gone.
		boolean upper = state.m_61143_(HALF) == DoubleBlockHalf.UPPER;
		// A lower half drops when the block above is no barricade or is another lower half; an
		// upper half drops the same way for the block below. Short barricades skip this, since
		// they have no partner.
		if (state.m_61143_(TALL) && direction == (upper ? Direction.DOWN : Direction.UP)
				&& (!neighbor.m_60713_(this) || neighbor.m_61143_(HALF) == state.m_61143_(HALF))) {
			return Blocks.f_50016_.m_49966_();
		}
		return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
	}

	/** Only the lower half carries the live entity — one record per standing barricade. */
	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// The ticker and owner lookups resolve through lower(), so the upper half needs no entity.
		return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new BarricadeBlockEntity(pos, state) : null;
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		// The ticker runs only server-side on the lower half, matching where the entity exists.
		if (!level.f_46443_ && state.m_61143_(HALF) == DoubleBlockHalf.LOWER
				&& type == ModBlockEntities.SAPPER_BARRICADE.get()) {
			return (tickLevel, tickPos, tickState, blockEntity) -> BarricadeBlockEntity.serverTick(tickLevel, tickPos, tickState, (BarricadeBlockEntity) blockEntity);
		}
		return null;
	}

	/** Each hit by a non-creative player knocks 5 off the barricade's health. */
	@Override
	public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
		// Creative hits do no wear; the entity is found through the lower half, so a hit on either
		// half counts.
		if (level instanceof ServerLevel server && !player.m_150110_().f_35937_
				&& server.m_7702_(lower(pos, state)) instanceof BarricadeBlockEntity barricade) {
			barricade.wearDown(server, BarricadeBlockEntity.BLOW);
		}
	}

	/** Breaking a half takes both down. */
	@Override
	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
		if (level instanceof ServerLevel server) {
			// The barricade is removed before super runs, so both halves go together whichever one
			// was broken.
			down(server, pos, false);
		}
		super.m_5707_(level, pos, state, player);
	}

	@Override
	public void rammed(ServerLevel level, BlockPos pos, BlockState state, Mob by) {
		down(level, pos, true);
	}

	/** Sneak-right-clicking with the main hand lets the owner tear down their own barricade. */
	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// The upper half has no entity, so resolve to the lower half before asking who owns it.
		if (player.m_36341_() && hand == InteractionHand.MAIN_HAND
				&& level.m_7702_(lower(pos, state)) instanceof BarricadeBlockEntity barricade
				&& player.m_20148_().equals(barricade.owner())) {
			if (level instanceof ServerLevel server) {
				down(server, pos, false);
			}
			// Success on the client and consume on the server; only the server removes the blocks.
			return InteractionResult.m_19078_(level.f_46443_);
		}
		return InteractionResult.PASS;
	}

	/** Explosions drop nothing from a barricade. */
	@Override
	public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
		return false;
	}

	/** Removes both halves with a burst of plank particles and a sound. */
	public static void down(ServerLevel level, BlockPos pos, boolean broken) {
		BlockState state = level.m_8055_(pos);
		if (!(state.m_60734_() instanceof BarricadeBlock)) {
			return;
		}
		BlockPos low = lower(pos, state);
		BlockState lowState = level.m_8055_(low);
		// The lower half is checked again because its partner may already be gone; a missing lower
		// half counts as short.
		boolean tall = lowState.m_60734_() instanceof BarricadeBlock && lowState.m_61143_(TALL);
		BlockPos up = low.m_7494_();
		// The particle centre and vertical spread scale with height: 1.0 for a tall barricade (2
		// blocks × 0.5) and 0.5 for a short one.
		double high = tall ? 2.0 : 1.0;
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
				low.m_123341_() + 0.5, low.m_123342_() + high * 0.5, low.m_123343_() + 0.5,
				broken ? 30 : 16, 0.35, high * 0.3, 0.35, 0.1);
		level.m_5594_(null, low, net.minecraft.sounds.SoundEvents.f_12630_, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f,
				broken ? 0.8f : 1.0f);
		if (tall && level.m_8055_(up).m_60734_() instanceof BarricadeBlock) {
			// The upper half is removed first with flags 18, which skip the neighbor updates that
			// would turn its partner to air on their own; the lower half then goes with normal
			// updates.
			level.m_7731_(up, Blocks.f_50016_.m_49966_(), 18);
		}
		if (level.m_8055_(low).m_60734_() instanceof BarricadeBlock) {
			level.m_7731_(low, Blocks.f_50016_.m_49966_(), 3);
		}
		level.m_142346_(null, GameEvent.f_157794_, low);
		if (broken) com.zenrovel.merc.Sappers.testBarricadesDown++;
	}

	/**
	 * Raises a barricade at the cell, already at the wear stage its health gives, and stamps
	 * the record onto its entity. Returns whether a barricade stands there afterwards.
	 */
	public static boolean set(ServerLevel level, BlockPos cell, Direction facing, boolean tall, @Nullable UUID owner, @Nullable UUID sapper, long day, int health, int maxHealth) {
		BlockState low = ModBlocks.SAPPER_BARRICADE.get().m_49966_().m_61124_(FACING, facing)
				.m_61124_(TALL, tall).m_61124_(HALF, DoubleBlockHalf.LOWER);
		BlockState up = low.m_61124_(HALF, DoubleBlockHalf.UPPER);
		// Both cells must be free before anything is placed, so a tall barricade never stands with
		// only one half.
		if (!free(level, cell, low) || (tall && !free(level, cell.m_7494_(), up))) {
			return false;
		}
		int max = Math.max(1, maxHealth);
		// The wear stage is a quarter of health lost, capped at 3, with health clamped to 1..max.
		// For max 30 and health 12: (30-12)*4/30 = 2.
		int stage = Math.min(3, (max - Math.max(1, Math.min(max, health))) * 4 / max);
		low = low.m_61124_(WEAR, stage);
		up = up.m_61124_(WEAR, stage);
		// Flags 18 place both halves without neighbor updates, so the lower half isn't turned to
		// air before its upper half exists.
		level.m_7731_(cell, low, 18);
		if (tall) level.m_7731_(cell.m_7494_(), up, 18);
		if (level.m_7702_(cell) instanceof BarricadeBlockEntity barricade) {
			// The entity record is stamped after placement, because the entity only exists once
			// the block is set.
			barricade.setUp(owner, sapper, day, health, max);
		}
		// Neighbors are notified once, after both halves stand.
		level.m_6289_(cell, low.m_60734_());
		// Returns false if the lower half was replaced or removed during placement.
		return level.m_8055_(cell).m_60734_() instanceof BarricadeBlock;
	}

	private static boolean free(ServerLevel level, BlockPos cell, BlockState state) {
		// Loaded, replaceable, no fluid, and nothing collides with the new shape.
		return level.m_46749_(cell) && level.m_8055_(cell).m_247087_() && level.m_6425_(cell).m_76178_()
				&& level.m_45752_(state, cell, net.minecraft.world.phys.shapes.CollisionContext.m_82749_());
	}
}
