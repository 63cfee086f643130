package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;

import org.junit.jupiter.api.Test;

class HolyWaterJobTest extends HostTest {
    @Test
    void brewThrowAndBuy() {
        ItemStack thick = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43601_);
        ItemStack holy = BrewingRecipeRegistry.getOutput(thick, new ItemStack(Items.f_42586_));
        ItemStack splash = BrewingRecipeRegistry.getOutput(holy, new ItemStack(Items.f_42403_));
        ItemStack lingering = BrewingRecipeRegistry.getOutput(splash, new ItemStack(Items.f_42735_));
        assertTrue(holy.m_150930_(ModItems.HOLY_WATER.get()) && splash.m_150930_(ModItems.SPLASH_HOLY_WATER.get())
                && lingering.m_150930_(ModItems.LINGERING_HOLY_WATER.get()));

        run("time set night");
        run("summon zombie 0 64 3");
        run("summon villager 1 64 3");
        Zombie z = level().m_6443_(Zombie.class, new AABB(-2, 60, 1, 2, 70, 5), e -> true).get(0);
        Villager v = level().m_6443_(Villager.class, new AABB(-2, 60, 1, 3, 70, 5), e -> true).get(0);
        z.m_21557_(true);
        v.m_21557_(true);
        run("give @s zenrovel:splash_holy_water");
        player().m_146926_(60);
        assertTrue(run("use").contains("SUCCESS") || player().m_21205_().m_41619_());
        tick(20);
        assertTrue(z.m_21223_() < 20 && z.m_6060_() && Fright.is(z));
        assertEquals(v.m_21233_(), v.m_21223_());

        List<VillagerTrades.ItemListing> cleric = Arrays.asList(VillagerTrades.f_35627_.get(VillagerProfession.f_35589_).get(3));
        assertTrue(cleric.stream().anyMatch(l -> l instanceof HunterTrades.Sale));
    }
}
