package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** P7: fire arrows fletched at the fletching table fly from a bow and set a zombie alight. */
class FletchingJobTest extends HostTest {
    @Test
    void tableFletchesFireArrowsThatSetZombiesAblaze() {
        run("time set night");
        run("setblock 2 64 0 minecraft:fletching_table");
        run("give @s minecraft:coal");
        run("give @s minecraft:stick");
        run("give @s minecraft:feather");
        run("useon 2 64 0");
        FletchingMenu menu = (FletchingMenu) player().f_36096_;
        for (int slot = FletchingMenu.HOTBAR_START; slot < FletchingMenu.HOTBAR_START + 3; slot++)
            menu.m_150399_(slot, 0, ClickType.QUICK_MOVE, player());
        menu.m_150399_(FletchingMenu.RESULT, 0, ClickType.QUICK_MOVE, player());
        var inv = player().m_150109_();
        assertEquals(4, inv.m_18947_(ModItems.FIRE_ARROW.get()));

        run("tp @s 0 64 0");
        run("give @s minecraft:bow");
        run("summon zombie 0 64 6");
        Zombie z = nearby(Zombie.class, 0, 6, 1).get(0);
        z.m_21557_(true);
        assertTrue(player().m_21205_().m_150930_(Items.f_42411_), "the bow is not in hand");
        run("use");
        tick(20);
        run("release");
        assertEquals(3, inv.m_18947_(ModItems.FIRE_ARROW.get()), "the bow did not take a fire arrow");
        for (int t = 0; t < 40 && !z.m_6060_(); t++) tick(1);
        assertTrue(z.m_6060_() && z.m_21223_() < 20, "the zombie is not burning: " + z.m_21223_());
    }
}
