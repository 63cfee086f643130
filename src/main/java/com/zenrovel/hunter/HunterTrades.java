/*
 * Listens on the Forge event bus for the trade-building events and adds holy water and Hallowing
 * book offers. The villager offers go only to the profession compared below, and the wandering
 * trader gets one generic holy-water offer. Each offer type is gated by its own config switch,
 * read when the event fires.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModItems;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Villager and wandering-trader offers for holy water and Hallowing books, each behind its own
 * config switch.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class HunterTrades {

    private HunterTrades() {}

    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        if (event.getType() == VillagerProfession.f_35589_ && SZConfig.huntersHolyWaterTrades()) {
            // Trades are keyed by villager level; this puts a splash holy water at level 3 at the
            // configured price, with 8 uses and 10 xp.
            event.getTrades().get(3).add(new Sale(0, 8, 10));
        }
        if (event.getType() == VillagerProfession.f_35589_ && SZConfig.fortHallowingTrades()) {
            // Book level 1 goes to villager level 3, level 2 to level 4 and level 3 to level 5.
            for (int level = 1; level <= 3; level++) {
                event.getTrades().get(2 + level).add(new HallowingSale(level));
            }
        }
    }

    @SubscribeEvent
    public static void onWandererTrades(WandererTradesEvent event) {
        if (SZConfig.huntersHolyWaterTrades()) {
            // The wanderer charges one more than the villager, e.g. configured 5 gives 6, with 4
            // uses and 1 xp.
            event.getGenericTrades().add(new Sale(1, 4, 1));
        }
    }

    /** A Hallowing book of the given level, for emeralds and a plain book. */
    public record HallowingSale(int level) implements VillagerTrades.ItemListing {
        /**
         * Both tables are indexed by level - 1, so level must be 1 to 3; level 2 costs 20 and
         * gives 15 xp.
         */
        public static final int[] PRICES = {12, 20, 30};
        public static final int[] XP = {10, 15, 30};

        @Override
        public MerchantOffer m_213663_(Entity trader, RandomSource random) {
            ItemStack book = EnchantedBookItem.m_41161_(
                    new EnchantmentInstance(ModEnchantments.HALLOWING.get(), level));
            // Four uses per offer, with a price multiplier of 0.2.
            return new MerchantOffer(new ItemStack(Items.f_42616_, PRICES[level - 1]),
                    new ItemStack(Items.f_42517_), book, 4, XP[level - 1], 0.2f);
        }
    }

    /** One splash holy water at the configured price plus {@code extra}, capped at 64 emeralds. */
    public record Sale(int extra, int uses, int xp) implements VillagerTrades.ItemListing {
        @Override
        public MerchantOffer m_213663_(Entity trader, RandomSource random) {
            // The cap keeps the price within one stack: configured 64 plus extra 1 is 65, clamped
            // to 64.
            int emeralds = Math.min(64, SZConfig.huntersHolyWaterPrice() + extra);
            return new MerchantOffer(new ItemStack(Items.f_42616_, emeralds),
                    new ItemStack(ModItems.SPLASH_HOLY_WATER.get()), uses, xp, 0.05f);
        }
    }
}
