package com.zenrovel.fort;

import com.zenrovel.event.ModDays;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.registry.ModEnchantments;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The brazier's item — a {@link FortBlockItem} whose hallowing enchantment level sets the
 * placed watch fire's blessing, and whose tooltip shows how many blessed nights remain.
 */
public class BrazierItem extends FortBlockItem {

    /**
     * The stack size is forced to 1 here, whatever the passed properties say, so each brazier item
     * carries its own blessing and stamp.
     */
    public BrazierItem(Block block, Item.Properties props) {
        super(block, "brazier", props.m_41487_(1)); // a brazier stacks with nothing
    }

    /** The hallowing enchantment level on {@code stack}. */
    public static int blessing(ItemStack stack) {
        return EnchantmentHelper.m_44843_(ModEnchantments.HALLOWING.get(), stack);
    }

    /** The day the blessing counts from: the stack's stamp, else the current day. */
    public static long blessedDay(ItemStack stack, Level level) {
        // Both checks are needed: a stack without a tag, or with a tag lacking the key, falls back
        // to today, so an unstamped brazier always shows its full count of blessed nights.
        return stack.m_41782_() && stack.m_41783_().m_128441_("BlessedDay")
                ? stack.m_41783_().m_128454_("BlessedDay")
                : ModDays.day(level);
    }

    @Override
    @Nullable
    protected BlockState m_5965_(BlockPlaceContext ctx) {
        // Null or a non-watch-fire state goes back unchanged; only a watch fire has the blessing
        // property to set.
        BlockState state = super.m_5965_(ctx);
        if (state == null || !(state.m_60734_() instanceof WatchFireBlock)) return state;
        // The placed watch fire takes the stack's blessing, clamped to 0..3.
        return state.m_61124_(WatchFireBlock.BLESSING, Math.max(0, Math.min(3, blessing(ctx.m_43722_()))));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        // Without a level there is no current day to count from, so the line is skipped rather
        // than guessed.
        if (level == null || blessing(stack) <= 0) return; // plain brazier: keep quiet
        tip.add(Component.m_237110_("zenrovel.brazier.blessed",
                        WatchFireBlock.nightsLeft(blessedDay(stack, level), ModDays.day(level)))
                .m_130940_(ChatFormatting.AQUA));
    }
}
