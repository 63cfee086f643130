package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class RapidJobTest extends HostTest {
    @Test
    void fitTheModuleThenReloadAndBurst() {
        SimpleContainer slots = new SimpleContainer(new ItemStack(ModItems.RAPID_MODULE.get()),
                new ItemStack(Items.f_42717_), ItemStack.f_41583_);
        ItemStack made = level().m_7465_().m_44015_(RecipeType.f_44113_, slots, level())
                .map(r -> r.m_5874_(slots, level().m_9598_())).orElse(ItemStack.f_41583_);
        assertTrue(made.m_150930_(ModItems.RAPID_CROSSBOW.get()), "smithing made " + made);

        run("time set night");
        run("give @s zenrovel:rapid_crossbow");
        run("give @s minecraft:arrow 16");
        run("summon zombie 0 64 10");
        Zombie z = level().m_6443_(Zombie.class, new AABB(-2, 60, 8, 2, 70, 12), e -> true).get(0);
        z.m_21557_(true);
        assertTrue(run("use").contains("CONSUME"));
        ItemStack cb = player().m_21205_();
        assertTrue(RapidCrossbow.reload(cb) > 0);
        tick(60);
        int mag = RapidCrossbow.mag(cb);
        assertTrue(mag > 0 && player().m_150109_().m_18947_(Items.f_42412_) == 16 - mag);
        run("use");
        for (int t = 0; t < 40 && RapidCrossbow.testShots < mag; t++) tick(5);
        assertEquals(mag, RapidCrossbow.testShots);
        assertTrue(z.m_21223_() < 20, "zombie health " + z.m_21223_());
    }
}
