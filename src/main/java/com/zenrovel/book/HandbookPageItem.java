/*
 * Item for a torn page whose tag carries one chapter id, read through HandbookPages.chapter. On
 * the server, using it hands that chapter to Handbook.addPage, which writes it into the first
 * carried book that doesn't know it yet. The outcome is then shown as an action-bar message, and
 * the page is spent only when the chapter was added. The client only predicts whether use can
 * succeed. The display name comes from the chapter title whenever a chapter is set.
 */
package com.zenrovel.book;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A torn page from the Hunter's Handbook. Using it writes the chapter into a book
 * you carry and the page is spent; without a book, or with the chapter already
 * known, the page is kept.
 */
public class HandbookPageItem extends Item {

    public HandbookPageItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        String chapter = HandbookPages.chapter(stack);
        // The client only guesses: it gives one result when some book is carried and the page has
        // a chapter, and another otherwise. The real write happens on the server, which may still
        // answer KNOWN.
        if (level.m_5776_()) {
            return !Handbook.books(player).isEmpty() && chapter != null
                    ? InteractionResultHolder.m_19090_(stack)
                    : InteractionResultHolder.m_19098_(stack);
        }

        // A null chapter from an untagged page, or an id outside HandbookPages.CHAPTERS, yields
        // BLANK before any book is checked, so a blank page reports blank even when no book is
        // carried.
        Handbook.Added added = Handbook.addPage(player, chapter);
        String key = switch (added) {
            case ADDED -> "item.zenrovel.handbook_page.added";
            case KNOWN -> "item.zenrovel.handbook_page.known";
            case NO_BOOK -> "item.zenrovel.handbook_page.no_book";
            case BLANK -> "item.zenrovel.handbook_page.blank";
        };
        // Keys without a chapter get no argument; otherwise the chapter title fills the key's
        // slot, so a beast.crow page formats its key with the beast-format title.
        player.m_5661_(chapter == null ? Component.m_237115_(key)
                : Component.m_237110_(key, HandbookPages.title(chapter)), true);
        // Every outcome but ADDED leaves the stack untouched, so the page survives for a later
        // book.
        if (added != Handbook.Added.ADDED) return InteractionResultHolder.m_19100_(stack);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Shrinking by one spends a single page from a stack; players with instant building keep
        // it.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String chapter = HandbookPages.chapter(stack);
        // Untagged pages fall back to the item's default name.
        return chapter == null ? super.m_7626_(stack)
                : Component.m_237110_("item.zenrovel.handbook_page.of", HandbookPages.title(chapter));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.zenrovel.handbook_page.desc")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.zenrovel.handbook_page.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
