/*
 * Places a decoy dummy entity on the block above the clicked one. Placement first needs
 * StakesItem.fits to accept the spot and the block above the dummy's feet to have an empty
 * collision shape, and then needs the player to be allowed to edit the feet position. Only the
 * server spawns the dummy, plays the sound, emits the game event and uses up an item; the client
 * only returns the sided result.
 */
package com.zenrovel.fort;

import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * The item form of a decoy dummy; using it on a block places a dummy on top of that block.
 */
public class DecoyDummyItem extends Item {
    public DecoyDummyItem(Properties properties) {
        super(properties.m_41487_(16));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos blockpos = context.m_8083_();
        BlockPos feet = blockpos.m_7494_();
        Player player = context.m_43723_();
        // The block above the dummy's feet has to be free as well.
        if (!StakesItem.fits(level, blockpos, context.m_43719_(), DecoyDummy.class)
                || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
            if (player != null && !level.f_46443_) {
                // Shown as an action-bar message, and only from the server so it appears once.
                player.m_5661_(Component.m_237115_("zenrovel.decoy_dummy.place"), true);
            }
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.m_43722_();
        if (player != null && !player.m_36204_(feet, Direction.UP, stack)) {
            return InteractionResult.FAIL;
        }

        if (!level.f_46443_) {
            DecoyDummy dummy = ModEntities.DECOY_DUMMY.get().m_20615_(level);
            if (dummy == null) return InteractionResult.FAIL;
            // The yaw is turned 180 degrees so the dummy faces the player who placed it; a yaw of
            // 90 gives 270. With no player, it faces yaw 0 and has no owner.
            dummy.place(
                feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5,
                player != null ? player.m_146908_() + 180.0F : 0.0F,
                player != null ? player.m_20148_() : null
            );
            level.m_7967_(dummy);
            level.m_5594_(null, feet, ModSounds.DUMMY_PLACE.get(), SoundSource.BLOCKS, 1.0F, 0.9F);
            level.m_142346_(player, GameEvent.f_157810_, feet);

            // Creative players keep the item. With no player, one item is still used up.
            if (player == null || !player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        tooltipComponents.add(Component.m_237115_("item.zenrovel.decoy_dummy.desc").m_130940_(ChatFormatting.GRAY));
    }
}
