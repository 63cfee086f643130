/*
 * Item that spawns a captain where it is used and shows a tooltip carrying the captain join range.
 * Use on a block works only on the server: it picks the spawn cell, hands the stack and player to
 * CaptainEgg.spawn, and spends one egg only when that call returns a captain. The two colour
 * constants feed color(), which tints the egg's two layers.
 */
package com.zenrovel.item;

import com.zenrovel.warrior.CaptainEgg;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/** Spawn egg for a captain. */
public class CaptainEggItem extends Item {

    /** Shell colour of the egg. */
    public static final int SHELL = 0x2E4A26;
    /** Spot colour of the egg. */
    public static final int SPOTS = 0xC9A43A;

    public CaptainEggItem(Properties props) {
        super(props);
    }

    /** Tint for the egg's layers: the shell for layer 0, the spots otherwise. */
    public static int color(int layer) {
        // Layer 0 gets the shell colour and every other index gets the spot colour, so layer 1 or
        // 2 both return SPOTS.
        return layer == 0 ? SHELL : SPOTS;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // On the client nothing is spawned; it returns SUCCESS at once and leaves the real work to
        // the server.
        if (!(context.m_43725_() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        Direction face = context.m_43719_();
        // A clicked block with no collision shape (grass, for instance) is spawned into directly;
        // a solid block sends the spawn to the cell on the clicked face.
        BlockPos at = level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                ? pos : pos.m_121945_(face);
        // The last argument is true only when the egg moved to the neighbouring cell off a top
        // face.
        if (CaptainEgg.spawn(level, at, stack, context.m_43723_(),
                !pos.equals(at) && face == Direction.UP) != null) {
            stack.m_41774_(1);
            level.m_142346_(context.m_43723_(), GameEvent.f_157810_, pos);
        }
        // CONSUME is returned even when no captain was spawned.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("item.zenrovel.captain_spawn_egg.desc",
                CaptainEgg.JOIN_RANGE).m_130940_(ChatFormatting.GRAY));
    }
}
