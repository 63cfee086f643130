package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/** Placing the rotten scaffold block that building zombies pillar and bridge with. */
public final class Scaffolding {
	private Scaffolding() {
	}

	/** Lay one scaffold block for {@code builder} at {@code pos}: uses a block from its hand,
	 *  plays the place sound and records it; a cancelled placement is undone. */
	public static boolean place(ServerLevel level, BlockPos pos, Mob builder) {
		// A non-builder cannot place while roles are on, nor can a zombie stuck in pitch; the
		// target must be replaceable, and lava below is refused unless bridging over lava is
		// allowed.
		if ((Roles.enabled() && Role.of(builder) != Role.BUILDER) || BlockBreaker.stuckInPitch(builder)
				|| !level.m_8055_(pos).m_247087_() || !SZConfig.bridgeLava() && overLava(level, pos))
			return false;
		BlockState state = ModBlocks.ROTTEN_SCAFFOLD.get().m_49966_();
		if (!level.m_45752_(state, pos, CollisionContext.m_82749_()))
			return false;
		// The snapshot must be taken before setting the block so a cancelled event can restore the
		// old state.
		BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
		if (!level.m_7731_(pos, state, 3))
			return false;
		if (ForgeEventFactory.onBlockPlace(builder, snapshot, Direction.UP)) {
			snapshot.restore(true, false); // cancelled: undo without using up a block
			return false;
		}
		// The block is used up only after the event passes, so a cancelled placement costs
		// nothing.
		Roles.useBuildBlock(builder);
		SoundType sound = state.m_60827_();
		level.m_5594_(null, pos, sound.m_56777_(), SoundSource.HOSTILE,
				(sound.m_56773_() + 1.0f) / 2.0f, sound.m_56774_() * 0.8f);
		level.m_142346_(builder, GameEvent.f_157797_, pos);
		TowerWatch.built(level, pos, level.m_46467_());
		return true;
	}

	/** Is there lava at {@code pos}, or, with open space here and below, lava one or two
	 *  blocks down? */
	public static boolean overLava(Level level, BlockPos pos) {
		if (level.m_6425_(pos).m_205070_(FluidTags.f_13132_))
			return true;
		BlockPos below = pos.m_7495_();
		// An empty collision shape both here and below is required before lava two blocks down
		// counts.
		if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()
				|| !level.m_8055_(below).m_60812_(level, below).m_83281_())
			return false; // something solid here or below
		return level.m_6425_(below).m_205070_(FluidTags.f_13132_)
				|| level.m_6425_(below.m_7495_()).m_205070_(FluidTags.f_13132_);
	}
}
