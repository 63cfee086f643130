package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/**
 * The item form of a {@link WallBrace}. Used on the side of a wall, it puts one up in the
 * cell in front of it, carrying over any wear the item kept.
 */
public class WallBraceItem extends Item {

	/** Least distance between two braces. */
	public static final double SPACING = 1.0;

	public WallBraceItem(Item.Properties properties) {
		// Stacks to at most 16.
		super(properties.m_41487_(16));
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Level level = context.m_43725_();
		Player player = context.m_43723_();
		BlockPos cell = cellFor(level, context.m_8083_(), context.m_43719_());
		if (cell == null) {
			if (player != null && !level.f_46443_) {
				player.m_5661_(Component.m_237115_("zenrovel.brace.no_wall"), true);
			}
			return InteractionResult.FAIL;
		}
		ItemStack stack = context.m_43722_();
		// The player must be allowed to edit the cell against the clicked face.
		if (player != null && !player.m_36204_(cell, context.m_43719_(), stack)) {
			return InteractionResult.FAIL;
		}
		if (!level.f_46443_) {
			WallBrace brace = ModEntities.WALL_BRACE.get().m_20615_(level);
			if (brace == null) {
				return InteractionResult.FAIL;
			}
			// Remember a nearby base, if there is one.
			BlockPos base = level instanceof ServerLevel server ? Masons.baseNear(server, cell) : null;
			brace.setUp(cell, context.m_43719_().m_122424_(), WallBrace.PLAYER,
					player == null ? null : player.m_20148_(), base, wear(stack), 0);
			level.m_7967_(brace);
			level.m_5594_(null, cell, SoundEvents.f_12635_, SoundSource.BLOCKS, 1.0F, 0.8F);
			level.m_5594_(null, cell, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.6F, 1.1F);
			level.m_142346_(player, GameEvent.f_157810_, cell);
			if (player == null || !player.m_150110_().f_35937_) {
				stack.m_41774_(1);
			}
		}
		// Success on the client, consume on the server.
		return InteractionResult.m_19078_(level.f_46443_);
	}

	/**
	 * The cell a brace set against {@code face} of {@code clicked} would stand in, or null
	 * if there is none or another brace stands too close.
	 */
	@Nullable
	public static BlockPos cellFor(Level level, BlockPos clicked, Direction face) {
		// Only a side face of a loaded block whose face fully blocks counts as a wall.
		if (!face.m_122434_().m_122479_() || !level.m_46749_(clicked)
				|| !level.m_8055_(clicked).m_60838_(level, clicked)) {
			return null;
		}
		BlockPos front = clicked.m_121945_(face);
		BlockPos cell = null;
		// Standing in front needs the block above the clicked one to have a shape too, so the
		// brace's covered wall block exists.
		if (stands(level, front) && level.m_46749_(clicked.m_7494_())
				&& !level.m_8055_(clicked.m_7494_()).m_60812_(level, clicked.m_7494_()).m_83281_()) {
			// The wall goes on above the clicked block: stand right in front of it.
			cell = front;
		} else if (level.m_46749_(front.m_7495_()) && stands(level, front.m_7495_())) {
			// Otherwise stand one block lower.
			cell = front.m_7495_();
		}
		// Either cell still has to be clear of other braces.
		return cell != null && spaced(level, cell) ? cell : null;
	}

	/** A standing cell for a brace: two free cells with sturdy ground beneath. */
	private static boolean stands(Level level, BlockPos cell) {
		// Two free blocks, for its two-block height, and a sturdy top face underneath.
		return level.m_46749_(cell) && free(level, cell) && free(level, cell.m_7494_())
				&& level.m_8055_(cell.m_7495_()).m_60783_(level, cell.m_7495_(), Direction.UP);
	}

	private static boolean free(Level level, BlockPos pos) {
		// A block counts as free only with no collision shape and no fluid.
		return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
				&& level.m_6425_(pos).m_76178_();
	}

	/** Whether no other brace stands within {@link #SPACING} of it. */
	private static boolean spaced(Level level, BlockPos cell) {
		double x = cell.m_123341_() + 0.5;
		double z = cell.m_123343_() + 0.5;
		// The box is only a coarse search; the real test is squared distance from the cell's
		// bottom centre, under SPACING squared.
		return level.m_6443_(WallBrace.class, new AABB(cell).m_82400_(1.5),
				b -> b.m_20275_(x, cell.m_123342_(), z) < SPACING * SPACING).isEmpty();
	}

	/** Fresh braces carry no wear; a worn one keeps its wear in the item. */
	public static int wear(ItemStack stack) {
		// A missing tag reads as 0, and negative values are clamped, matching how the entity loads
		// wear.
		return stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_(WallBrace.WEAR_TAG)) : 0;
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
		lines.add(Component.m_237115_("item.zenrovel.wall_brace.tip").m_130940_(ChatFormatting.GRAY));
		int wear = wear(stack);
		if (wear > 0) {
			lines.add(Component.m_237110_("item.zenrovel.wall_brace.wear",
							wear, SZConfig.defenceBraceHits())
					.m_130940_(ChatFormatting.DARK_GRAY));
		}
	}
}
