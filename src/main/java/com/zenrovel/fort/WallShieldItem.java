package com.zenrovel.fort;

import com.zenrovel.fort.block.WallShieldBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class WallShieldItem extends BlockItem {

	public WallShieldItem(Block block, Item.Properties properties) {
		// Each stack holds at most 4 shields.
		super(block, properties.m_41487_(4));
	}

	@Override
	public String m_5524_() {
		return m_41467_();
	}

	/**
	 * The horizontal face onto which the shield hangs: the wall clicked on the side,
	 * the one the player faces if the top of a parapet, otherwise null.
	 */
	@Nullable
	public static Direction hangFace(UseOnContext context) {
		Direction face = context.m_43719_();
		if (face.m_122434_().m_122479_()) {
			return face;
		}
		Player player = context.m_43723_();
		// The top of a parapet hangs the shield on the side the player faces, away from the player,
		// or the context's horizontal direction when no player is present; a bottom face gives
		// null, which the caller answers with a hint and FAIL.
		return face == Direction.UP ? (player != null ? player.m_6350_() : context.m_8125_()) : null;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Level level = context.m_43725_();
		Direction face = hangFace(context);
		BlockPos parapet = context.m_8083_();
		if (face == null) {
			hint(level, context.m_43723_());
			return InteractionResult.FAIL;
		}
		// The shield goes into the cell in front of the clicked face, so that cell must pass the
		// checks, not the clicked block.
		BlockPos cell = parapet.m_121945_(face);
		BlockState state = m_40614_().m_49966_().m_61124_(WallShieldBlock.FACING, face);
		// Refuses unless the cell is loaded, replaceable, holds no fluid and the faced state can
		// survive there; checking first gives the player a hint instead of a silent failure.
		if (!level.m_46749_(cell) || !level.m_8055_(cell).m_247087_() || !level.m_6425_(cell).m_76178_() || !state.m_60710_(level, cell)) {
			hint(level, context.m_43723_());
			return InteractionResult.FAIL;
		}
		// The hit is rebuilt with the resolved face so that a click on a parapet top places as if
		// the side had been clicked; the placement state below rejects any vertical face.
		BlockHitResult hit = new BlockHitResult(context.m_43720_(), face, parapet, false);
		InteractionResult result = m_40576_(new BlockPlaceContext(level, context.m_43723_(), context.m_43724_(), context.m_43722_(), hit));
		if (!result.m_19077_()) {
			hint(level, context.m_43723_());
		}
		return result;
	}

	/** The shield only hangs on a horizontal face; any other face places nothing. */
	@Override
	@Nullable
	protected BlockState m_5965_(BlockPlaceContext context) {
		Direction face = context.m_43719_();
		if (!face.m_122434_().m_122479_()) {
			return null;
		}
		BlockState state = m_40614_().m_49966_().m_61124_(WallShieldBlock.FACING, face);
		return m_40610_(context, state) ? state : null;
	}

	private static void hint(Level level, @Nullable Player player) {
		// Only the server sends the hint, so the player doesn't see it twice.
		if (player != null && !level.f_46443_) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237115_("zenrovel.wall_shield.place"), true);
		}
	}

	public static int hits(ItemStack stack) {
		return WallShieldBlock.hits(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {
		lines.add(net.minecraft.network.chat.Component.m_237115_("item.zenrovel.wall_shield.desc")
				.m_130940_(net.minecraft.ChatFormatting.GRAY));
		// The worn line shows only once the stack carries at least one recorded hit.
		if (hits(stack) > 0) {
			lines.add(net.minecraft.network.chat.Component.m_237110_("item.zenrovel.wall_shield.worn", hits(stack))
					.m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
		}
	}
}
