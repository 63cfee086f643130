/*
 * Covers the holy water chain in one long run, whose stages depend on each other's leftovers. It
 * brews holy water, then splash, then lingering at a brewing stand driven by menu clicks. Next it
 * throws a splash bottle at a zombie beside a villager and expects only the zombie to suffer.
 * Last, it buys a splash bottle from a level-3 cleric. The brews helper polls the stand's slot 0,
 * and each later brew reuses the bottles and ingredients already in the stand.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class HolyWaterJobTest extends HostTest {
    /** Ticks until the stand's first bottle is {@code item}; whether it became one. */
    static boolean brews(Container stand, Item item) {
        // Checks every 20 ticks and at most 60 times, so a brew has up to 1200 ticks before brews
        // reports false.
        for (int i = 0; i < 60 && !stand.m_8020_(0).m_150930_(item); i++) tick(20);
        return stand.m_8020_(0).m_150930_(item);
    }

    @Test
    void brewThrowAndBuy() {
        player().m_150109_().m_6211_();
        run("setblock 2 64 0 minecraft:brewing_stand");
        // Casting the block entity to Container lets the test read the stand's slots directly,
        // without the menu.
        Container stand = (Container) level().m_7702_(new BlockPos(2, 64, 0));
        run("give @s minecraft:potion{Potion:\"minecraft:thick\"} 2");
        for (String item : new String[] {"ghast_tear", "gunpowder", "dragon_breath", "blaze_powder"}) run("give @s minecraft:" + item);
        run("useon 2 64 0");
        for (int slot : new int[] {32, 33, 34, 37}) run("click " + slot + " quick_move"); // two bottles, the tear, the powder
        assertTrue(brews(stand, ModItems.HOLY_WATER.get()), "no holy water: " + stand.m_8020_(0));
        run("click 35 quick_move"); // gunpowder
        assertTrue(brews(stand, ModItems.SPLASH_HOLY_WATER.get()), "no splash: " + stand.m_8020_(0));
        run("click 1");
        run("click 32"); // one splash bottle into the hand
        run("click 36 quick_move"); // dragon's breath
        assertTrue(brews(stand, ModItems.LINGERING_HOLY_WATER.get()), "no lingering: " + stand.m_8020_(0));
        run("close");
        // After the lingering brew, slot 1 must be empty because its bottle was taken out as the
        // splash for the throw.
        assertTrue(stand.m_8020_(1).m_41619_() && stand.m_8020_(3).m_150930_(Items.f_42590_), "stand holds " + stand.m_8020_(3));

        run("time set night");
        run("summon zombie 0 64 3");
        run("summon villager 1 64 3");
        // The two boxes overlap, but each query filters by class, so each returns only its own
        // mob.
        Zombie z = level().m_6443_(Zombie.class, new AABB(-2, 60, 1, 2, 70, 5), e -> true).get(0);
        Villager v = level().m_6443_(Villager.class, new AABB(-2, 60, 1, 3, 70, 5), e -> true).get(0);
        z.m_21557_(true);
        v.m_21557_(true);
        assertTrue(player().m_21205_().m_150930_(ModItems.SPLASH_HOLY_WATER.get()), "holding " + player().m_21205_());
        player().m_146926_(60);
        // Either a SUCCESS reply or an emptied hand counts as a throw, because the only bottle in
        // hand leaves it when thrown.
        assertTrue(run("use").contains("SUCCESS") || player().m_21205_().m_41619_());
        tick(20);
        // The same splash must both burn the zombie and mark it with Fright, while the villager
        // standing beside it keeps full health.
        assertTrue(z.m_21223_() < 20 && z.m_6060_() && Fright.is(z));
        assertEquals(v.m_21233_(), v.m_21223_());

        // Empties the inventory and moves twenty blocks off, so the earlier bottles and mobs stay
        // out of the trade.
        player().m_150109_().m_6211_();
        run("tp @s 20 64 0");
        // A level-3 cleric is summoned because the Hallowing book offer checked below needs that
        // level.
        run("summon villager 21 64 0 {VillagerData:{profession:\"minecraft:cleric\",level:3,type:\"minecraft:plains\"}}");
        run("give @s minecraft:emerald 20");
        String offers = run("interact");
        assertTrue(offers.contains("splash_holy_water"), "the cleric offers no holy water");
        assertTrue(offers.contains("enchanted_book"), "the level-3 cleric offers no Hallowing book: " + offers);
        assertInstanceOf(MerchantMenu.class, player().f_36096_);
        run("click 30");
        run("click 0"); // the emeralds paid in
        run("click 2");
        run("click 31"); // the bottle into the hotbar
        run("close");
        Villager cleric = level().m_6443_(Villager.class, new AABB(19, 60, -2, 23, 70, 2), e -> true).get(0);
        // The offer is found by its result item, so the checks do not depend on the order of the
        // cleric's offers.
        MerchantOffer sale = cleric.m_6616_().stream().filter(o -> o.m_45368_().m_150930_(ModItems.SPLASH_HOLY_WATER.get())).findFirst().orElseThrow();
        assertEquals(1, sale.m_45371_(), "the sale was not counted");
        assertEquals(1, player().m_150109_().m_18947_(ModItems.SPLASH_HOLY_WATER.get()), "no holy water bought");
        // The price is read from the offer, not hard-coded. For example, a price of 5 emeralds
        // must leave 15 of the 20.
        assertEquals(20 - sale.m_45358_().m_41613_(), player().m_150109_().m_18947_(Items.f_42616_), "the price was not paid");
    }
}
