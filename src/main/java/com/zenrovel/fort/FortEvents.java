/*
 * Static Forge handlers for the fort features, each reacting to one event with no state shared
 * between them. Server stop clears the pitch pools, and level ticks run the sapper sweep. Brutes
 * joining a level get a brazier-tipping goal. Anvil results and loot tables are adjusted for the
 * Hallowing enchantment, and stamp is also public for direct callers.
 */
package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.Sappers;
import com.zenrovel.registry.ModEnchantments;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Forge event handlers for the fort features. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class FortEvents {

    private FortEvents() {}

    /** Extra tooltip line on enchanted books carrying Hallowing. */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        // The line is added only when the stack matches that item, the config toggle is on, and
        // its enchantment map holds Hallowing.
        if (stack.m_150930_(Items.f_42690_) && SZConfig.fortHallowByClick()
                && EnchantmentHelper.m_44831_(stack).containsKey(ModEnchantments.HALLOWING.get()))
            event.getToolTip().add(Component.m_237115_("zenrovel.hallowing.book_tip")
                    .m_130940_(ChatFormatting.GRAY));
    }

    /** Pitch pools are cleared when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { PitchPools.clear(); }

    /** Gives each brute one TipBrazierGoal. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // The noneMatch check keeps a brute from getting a second goal when it joins a level
        // again; the goal is added with 0 as its first argument.
        if (event.getEntity() instanceof BruteZombie z
                && z.f_21345_.m_148105_().stream().noneMatch(g -> g.m_26015_() instanceof TipBrazierGoal))
            z.f_21345_.m_25352_(0, new TipBrazierGoal(z));
    }

    /** Sapper sweep every 200 ticks. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The sweep runs only in the END phase and only on server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Fires when the level time is a multiple of 200, such as 0, 200 or 400.
        if (level.m_46467_() % 200L == 0L) Sappers.sweep(level);
    }

    @SubscribeEvent
    public static void onAnvilRepair(AnvilRepairEvent event) {
        // Passes the output, the right-hand input and the player's level; the boolean result is
        // ignored here.
        stamp(event.getOutput(), event.getRight(), event.getEntity().m_9236_());
    }

    /** Stamps the current day on a blessed brazier combined with a Hallowing book. */
    public static boolean stamp(ItemStack out, ItemStack book, Level level) {
        // All three checks must pass, otherwise the output is left untouched and false is
        // returned.
        if (out.m_41720_() instanceof BrazierItem && BrazierItem.blessing(out) > 0
                && EnchantmentHelper.m_44831_(book).containsKey(ModEnchantments.HALLOWING.get())) {
            // Overwrites any earlier BlessedDay with today, whereas FortConvert keeps the saved
            // day on a returned brazier.
            out.m_41784_().m_128356_("BlessedDay", ModDays.day(level));
            return true;
        }
        return false;
    }

    /** Adds the Hallowing pool to the listed chests once. */
    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        // The pool-name check keeps the pool from being added twice to the same table.
        if (SZConfig.fortHallowingTrades() && Hallowing.CHESTS.contains(event.getName())
                && event.getTable().getPool("zenrovel:hallowing") == null)
            event.getTable().addPool(Hallowing.pool());
    }
}
