/*
 * Places a Lawnmower entity on the block above the one clicked. fits first requires the top face,
 * a ground block passing m_60783_ upward, shape and fluid checks on the cell above, and no live
 * mower closer than SPACING horizontally. After that comes the player's build check, when a player
 * is present. Only the server spawns the mower, faces it, plays the sound, emits the game event
 * and takes one item unless the player's abilities flag f_35937_ is set.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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

public class LawnmowerItem extends Item {

    /**
     * Minimum horizontal gap between mower centres in blocks; fits compares squared distances
     * against it.
     */
    public static final double SPACING = 1.00;

    public LawnmowerItem(Item.Properties properties) {
        // m_41487_(1) is applied to the properties before they reach Item.
        super(properties.m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos ground = context.m_8083_();
        BlockPos cell = ground.m_7494_();
        Player player = context.m_43723_();

        // Both sides run fits and return FAIL; only the server sends the message, using the
        // overlay flag.
        if (!fits(level, ground, context.m_43719_())) {
            if (player != null && !level.f_46443_) {
                player.m_5661_(Component.m_237115_("zenrovel.lawnmower.place"), true);
            }
            return InteractionResult.FAIL;
        }
        // Non-player uses have a null player and skip this check.
        if (player != null && !player.m_36204_(cell, Direction.UP, context.m_43722_())) {
            return InteractionResult.FAIL;
        }

        if (!level.f_46443_) {
            Lawnmower mower = ModEntities.LAWNMOWER.get().m_20615_(level);
            // The item is kept when the entity type yields no mower.
            if (mower == null) {
                return InteractionResult.FAIL;
            }
            // Horizontal centre of the cell, at its bottom face.
            mower.place(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5, facing(player, context), player);
            level.m_7967_(mower);
            level.m_5594_(null, cell, SoundEvents.f_12012_, SoundSource.BLOCKS, 1f, 0.7f);
            level.m_142346_(player, GameEvent.f_157810_, cell);
            // With no player the item is always consumed.
            if (player == null || !player.m_150110_().f_35937_) {
                context.m_43722_().m_41774_(1);
            }
        }

        // Client and server both report a passed placement as success, with the result chosen by
        // side.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * A player's yaw picks a horizontal direction; without a player, the context's direction is
     * used.
     */
    public static Direction facing(@Nullable Player player, UseOnContext context) {
        return player != null ? Direction.m_122364_(player.m_146908_()) : context.m_8125_();
    }

    public static boolean fits(Level level, BlockPos ground, Direction face) {
        BlockPos cell = ground.m_7494_();
        if (face != Direction.UP || !level.m_46749_(cell)) {
            return false;
        }
        if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) {
            return false;
        }
        if (!level.m_8055_(cell).m_60812_(level, cell).m_83281_() || !level.m_6425_(cell).m_76178_()) {
            return false;
        }

        double x = cell.m_123341_() + 0.5;
        double z = cell.m_123343_() + 0.5;
        // Searches the cell box grown by SPACING, then keeps live mowers whose squared distance
        // from the cell centre, taken at their own height, is below SPACING² minus 0.001. With
        // SPACING 1.0, a mower 0.9 away (0.81) blocks placement, while one exactly 1.0 away (1.0
        // against 0.999) does not.
        return level.m_6443_(Lawnmower.class, new AABB(cell).m_82400_(SPACING),
                m -> m.m_6084_() && m.m_20275_(x, m.m_20186_(), z) < SPACING * SPACING - 0.001).isEmpty();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The gray description line is added for every stack and flag.
        lines.add(Component.m_237115_("item.zenrovel.lawnmower.desc").m_130940_(ChatFormatting.GRAY));
    }
}
