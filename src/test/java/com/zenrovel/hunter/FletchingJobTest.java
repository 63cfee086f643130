package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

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

        run("setblock 6 64 0 minecraft:dispenser");
        DispenserBlockEntity dispenser = (DispenserBlockEntity) level().m_7702_(new BlockPos(6, 64, 0));
        for (int i = 0; i < 36; i++)
            if (inv.m_8020_(i).m_150930_(ModItems.FIRE_ARROW.get())) dispenser.m_6836_(0, inv.m_8016_(i));
        run("summon zombie 6 64 -6");
        Zombie z = level().m_6443_(Zombie.class, new AABB(4, 60, -8, 8, 70, -4), e -> true).get(0);
        z.m_21557_(true);
        run("setblock 7 64 0 minecraft:redstone_block");
        tick(20);
        assertEquals(3, dispenser.m_8020_(0).m_41613_());
        assertTrue(z.m_6060_() && z.m_21223_() < 20);
    }
}
