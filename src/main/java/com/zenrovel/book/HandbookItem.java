/*
 * Item for the handbook. Using it on the client opens the handbook screen for the held stack. On
 * the server, each inventory tick may mark the stack with the thanks chapter through
 * Handbook.addThanks, once the player has any friend marks. Its tooltip counts the chapters the
 * stack knows against every chapter a handbook can hold.
 */
package com.zenrovel.book;

import com.zenrovel.client.book.HandbookScreen;
import com.zenrovel.merc.Friends;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The hunter's field guide; using it opens the handbook screen.
 */
public class HandbookItem extends Item {

    /** Ticks between checks whether the book should get the thanks chapter. */
    public static final int THANKS_EVERY = 40;

    public HandbookItem(Properties properties) {
        super(properties);
    }

    /**
     * Returns the held stack unchanged on both sides; which sided result is given depends only on
     * the client flag.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) {
            // Server assemblies never load the screen class.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HandbookScreen.open(stack));
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.m_5776_()) return;
        if (!(entity instanceof Player player)) return;
        // The check runs only when the player's tick count is a multiple of THANKS_EVERY, so with
        // 40 it runs on ticks 0, 40, 80 and so on. An already thanked stack skips the friend
        // lookup entirely.
        if (player.f_19797_ % THANKS_EVERY != 0 || Handbook.thanks(stack)) return;

        // Only once the player has any friend marks.
        if (Friends.marks(player) != 0) Handbook.addThanks(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The known count is the six basic chapters plus those this stack has read, out of
        // Handbook.all(), which is BASIC plus every page chapter, the thanks chapter not included;
        // a fresh book shows 6 of 40.
        tooltip.add(Component.m_237110_("item.zenrovel.hunter_handbook.chapters",
                Handbook.known(stack).size(), Handbook.all().size())
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.zenrovel.hunter_handbook.desc")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
