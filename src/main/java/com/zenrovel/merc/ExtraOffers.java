/*
 * Adds three kinds of extra trades to a villager's offer list: a mercenary contract, a holy water
 * sale and a nest map. ensure skips client-side, baby and captive villagers, then checks each
 * offer's profession, villager level and config switches in turn. The contract and holy water
 * helpers first scan the current offers for their result item, so calling ensure again adds no
 * copies. The per-offer results are OR-ed, so one addition makes ensure return true.
 */
package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.NestMapTrade;
import com.zenrovel.hunter.HunterTrades;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Extra villager trades: the mercenary contract, holy water and the nest map. */
public final class ExtraOffers {
    /**
     * The contract can be bought this many times before the offer locks until restock.
     */
    public static final int CONTRACT_USES = 2;
    public static final int CONTRACT_XP = 10;
    public static final float CONTRACT_MULTIPLIER = 0.05f;
    public static final int HOLY_WATER_LEVEL = 3;

    private ExtraOffers() {}

    /** Adds any missing extra offers to an adult, free villager. True if any were added. */
    public static boolean ensure(Villager villager) {
        // Offers are only changed on the server side, and never for babies or captives.
        if (villager.m_9236_().f_46443_ || villager.m_6162_() || Captives.isCaptive(villager)) {
            return false;
        }
        VillagerData data = villager.m_7141_();
        VillagerProfession job = data.m_35571_();
        boolean added = false;
        // The mercenary contract, from the configured level on.
        if ((job == VillagerProfession.f_35599_ || job == VillagerProfession.f_35586_)
                && SZConfig.mercsEnabled() && data.m_35576_() >= SZConfig.mercsContractLevel()) {
            // Plain assignment is enough here because this is the first check; the later checks OR
            // into added.
            added = contract(villager.m_6616_());
        }
        // Holy water, while the defence and its trades are on.
        if (job == VillagerProfession.f_35589_ && data.m_35576_() >= HOLY_WATER_LEVEL
                && SZConfig.defenceOn() && SZConfig.huntersHolyWaterTrades()) {
            added |= holyWater(villager);
        }
        if (job == VillagerProfession.f_35588_) {
            added |= NestMapTrade.ensure(villager);
        }
        return added;
    }

    /** Adds the holy water sale unless one is already offered. */
    private static boolean holyWater(Villager villager) {
        MerchantOffers offers = villager.m_6616_();
        for (MerchantOffer offer : offers) {
            if (offer.m_45368_().m_150930_(ModItems.SPLASH_HOLY_WATER.get())) {
                return false;
            }
        }
        // The sale listing may produce no offer, and then nothing is added.
        MerchantOffer offer = new HunterTrades.Sale(0, 8, 10)
                .m_213663_(villager, villager.m_217043_());
        if (offer == null) {
            return false;
        }
        offers.add(offer);
        return true;
    }

    private static boolean contract(MerchantOffers offers) {
        for (MerchantOffer offer : offers) {
            if (offer.m_45368_().m_150930_(ModItems.MERCENARY_CONTRACT.get())) {
                return false; // already offered
            }
        }
        // The price is the configured count of the cost item, so a config change only affects
        // contracts added after it.
        offers.add(new MerchantOffer(
                new ItemStack(Items.f_42616_, SZConfig.mercsContractPrice()),
                new ItemStack(ModItems.MERCENARY_CONTRACT.get()),
                CONTRACT_USES, CONTRACT_XP, CONTRACT_MULTIPLIER));
        return true;
    }
}
