/*
 * Probes edge rules of the hunter gear: the lawnmower's triggers and timed ride, the rapid module
 * fit and a dry click, fletching recipe order and the menu's give-back on close, the holy water
 * config switch and lingering cloud, and bear trap placement. emptyHands runs before each test to
 * dismount, empty the inventory and set night. Static test hooks on Lawnmower and SZConfig are set
 * inside try blocks and set back in finally, so a failed assertion cannot leave them changed for
 * later tests.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModRecipes;


import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HunterRulesTest extends HostTest {

    /**
     * Summons a mob at the block, takes the first of its class within 0.6 of the block centre, and
     * calls m_21557_(true) on it, as the job tests do with their targets.
     */
    static <T extends Mob> T still(Class<T> c, String type, int x, int z) {
        run("summon " + type + " " + x + " 64 " + z);
        T mob = nearby(c, x + 0.5, z + 0.5, 0.6).get(0);
        mob.m_21557_(true);
        return mob;
    }

    @BeforeEach
    void emptyHands() {
        // Dismounts only when m_20202_ reports something ridden, since tests such as the mower
        // ride can leave the player mounted.
        if (player().m_20202_() != null) player().m_8127_();
        player().m_150109_().m_6211_();
        run("time set night");
    }

    @Test
    void mowerStartsOnRedstoneNotForVillagersAndRidesOut() {
        run("give @s zenrovel:lawnmower");
        run("useon 40 63 0");
        Lawnmower m = nearby(Lawnmower.class, 40.5, 0.5, 1).get(0);
        Villager v = still(Villager.class, "villager", 40, 0);
        tick(10);
        // A villager standing on the mower for ten ticks does not start it.
        assertEquals(Lawnmower.State.IDLE, m.state());
        v.m_146870_();
        // A redstone block beside the mower's block starts it within four ticks.
        run("setblock 41 63 0 minecraft:redstone_block");
        tick(4);
        assertEquals(Lawnmower.State.RUNNING, m.state());

        run("give @s zenrovel:lawnmower");
        run("useon 50 63 0");
        Lawnmower ridden = nearby(Lawnmower.class, 50.5, 0.5, 1).get(0);
        run("tp @s 50 64 -2");
        run("interact");
        assertSame(ridden, player().m_20202_());
        assertEquals(Lawnmower.State.RIDDEN, ridden.state());
        // testRideTicks cuts the ride to 40 ticks. Sixty ticks of waiting leaves 20 spare, and -1
        // is written back even if the wait throws.
        Lawnmower.testRideTicks = 40;
        try {
            tick(60);
        } finally {
            Lawnmower.testRideTicks = -1;
        }
        // Once the ride ends the player is off, and the mower itself fails m_6084_.
        assertNull(player().m_20202_());
        assertFalse(ridden.m_6084_());
    }

    @Test
    void rapidCrossbowFitRulesAndDryClick() {
        ItemStack crossbow = new ItemStack(Items.f_42717_);
        crossbow.m_41663_(Enchantments.f_44986_, 2);
        crossbow.m_41663_(Enchantments.f_44959_, 1);
        // Worked values: f_44986_ at level 2, f_44959_ at level 1 and a value of 100 from
        // m_41721_. The fit keeps the first enchantment at 2, drops the second to 0, and m_41773_
        // still reads 100.
        crossbow.m_41721_(100);
        SimpleContainer slots = new SimpleContainer(new ItemStack(ModItems.RAPID_MODULE.get()), crossbow, ItemStack.f_41583_);
        ItemStack out = level().m_7465_().m_44015_(RecipeType.f_44113_, slots, level()).get().m_5874_(slots, level().m_9598_());
        assertEquals(2, EnchantmentHelper.m_44843_(Enchantments.f_44986_, out));
        assertEquals(0, EnchantmentHelper.m_44843_(Enchantments.f_44959_, out));
        assertEquals(100, out.m_41773_());
        // Any item in the third slot stops the recipe from matching, so the module fit takes no
        // addition.
        slots.m_6836_(2, new ItemStack(Items.f_42398_));
        assertTrue(level().m_7465_().m_44015_(RecipeType.f_44113_, slots, level()).isEmpty());

        run("give @s zenrovel:rapid_crossbow");
        // A rapid crossbow with nothing loaded and no arrows fails to use, and its reload stays 0.
        assertTrue(run("use").contains("FAIL"), "an empty crossbow with no arrows drew");
        assertEquals(0, RapidCrossbow.reload(player().m_21205_()));
    }

    @Test
    void fletchingNeedsTheRightOrderAndGivesBackOnClose() {
        // Swapping the first and third items gives no recipe, and a tip count of 3 fails where 4
        // makes torch arrows.
        assertNull(fletch(Items.f_42402_, 1, Items.f_42398_, Items.f_42484_));
        assertNull(fletch(Items.f_42000_, 3, Items.f_42398_, Items.f_42402_));
        assertEquals(ModItems.TORCH_ARROW.get(), fletch(Items.f_42000_, 4, Items.f_42398_, Items.f_42402_));
        assertEquals(ModItems.DECOY_ARROW.get(), fletch(Items.f_41859_, 1, Items.f_42398_, Items.f_42402_));

        run("setblock 60 64 0 minecraft:fletching_table");
        run("give @s minecraft:flint 2");
        run("give @s minecraft:stick 2");
        run("useon 60 64 0");
        FletchingMenu menu = (FletchingMenu) player().f_36096_;
        menu.m_150399_(FletchingMenu.HOTBAR_START, 0, ClickType.QUICK_MOVE, player());
        menu.m_150399_(FletchingMenu.HOTBAR_START + 1, 0, ClickType.QUICK_MOVE, player());
        // Flint and stick alone give no result, although both flints have left the inventory for
        // the table.
        assertTrue(menu.resultStack().m_41619_());
        assertEquals(0, player().m_150109_().m_18947_(Items.f_42484_));
        // Closing the menu hands back the two flints and two sticks that were sitting in its
        // inputs.
        player().m_6915_();
        assertEquals(2, player().m_150109_().m_18947_(Items.f_42484_));
        assertEquals(2, player().m_150109_().m_18947_(Items.f_42398_));
    }

    /**
     * Builds a container with the tip stack of n items, then the shaft, then the feather. It
     * returns the item of the fletching result, or null when no recipe matches.
     */
    static Item fletch(Item tip, int n, Item shaft, Item feather) {
        SimpleContainer c = new SimpleContainer(new ItemStack(tip, n), new ItemStack(shaft), new ItemStack(feather));
        return level().m_7465_().m_44015_(ModRecipes.FLETCHING.get(), c, level())
                .map(r -> r.m_5874_(c, level().m_9598_()).m_41720_()).orElse(null);
    }

    @Test
    void holyWaterSwitchAndLingeringCloud() {
        ItemStack holy = new ItemStack(ModItems.HOLY_WATER.get());
        // With testHunters false, holy water plus f_42403_ brews nothing. null is written back in
        // finally.
        SZConfig.testHunters = false;
        try {
            assertTrue(BrewingRecipeRegistry.getOutput(holy, new ItemStack(Items.f_42403_)).m_41619_());
        } finally {
            SZConfig.testHunters = null;
        }
        Zombie z = still(Zombie.class, "zombie", 70, 3);
        run("tp @s 70 64 0");
        run("give @s zenrovel:lingering_holy_water");
        player().m_146926_(60);
        // The lingering bottle is used with the same 60 set through m_146926_, and 60 ticks are
        // given for its cloud to act. The zombie three blocks off is hurt, while the player keeps
        // 20 health.
        run("use");
        tick(60);
        player().m_146926_(0);
        assertTrue(z.m_21223_() < 20, "the cloud did not hurt the zombie");
        assertEquals(20, player().m_21223_());
    }

    @Test
    void bearTrapOnePerCellSparesVillagersAndDropsWithoutGround() {
        run("give @s zenrovel:bear_trap 2");
        run("useon 80 63 0");
        // A second trap aimed at the block above the first is refused, so there is one trap per
        // cell.
        assertFalse(run("useon 80 64 0").contains("CONSUME"), "a trap went on top of a trap");
        BearTrapBlockEntity trap = (BearTrapBlockEntity) level().m_7702_(new BlockPos(80, 64, 0));
        Villager v = still(Villager.class, "villager", 80, 0);
        tick(10);
        // The armed trap neither catches nor hurts a villager standing on it.
        assertTrue(trap.armed() && trap.caught() == null && v.m_21223_() == v.m_21233_());
        v.m_146870_();

        // With the ground below removed, the trap cell turns to air within two ticks and exactly
        // one trap item drops. The second given trap was never placed.
        run("setblock 80 63 0 minecraft:air");
        tick(2);
        assertTrue(level().m_8055_(new BlockPos(80, 64, 0)).m_60795_());
        int traps = nearby(ItemEntity.class, 80.5, 0.5, 3).stream()
                .filter(e -> e.m_32055_().m_150930_(ModItems.BEAR_TRAP.get())).mapToInt(e -> e.m_32055_().m_41613_()).sum();
        assertEquals(1, traps);
    }
}
