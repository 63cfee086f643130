/*
 * Checks the archer's bracers from end to end. The fit helper looks up a recipe of the queried
 * type for bracers, a chest piece and an addition. loadsIn times an 18-tick crossbow draw and
 * reports whether it charged. The main test smiths bracers onto an iron chestplate through menu
 * clicks, puts the chestplate on, and expects the same 18-tick draw to charge now where before it
 * did not. The other tests probe which inputs the fit accepts and the tick rule in
 * Bracers.extraTick.
 */
package com.zenrovel.hunter;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.registry.ModItems;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

import org.junit.jupiter.api.Test;

/** P10: archer's bracers fitted at the smithing table speed up loading a crossbow. */
class BracersJobTest extends HostTest {
    /**
     * Slot order matters: bracers first, then the piece to fit, then the addition. When no recipe
     * matches, f_41583_ comes back, and the tests detect that with m_41619_.
     */
    static ItemStack fit(ItemStack chest, ItemStack addition) {
        SimpleContainer slots = new SimpleContainer(new ItemStack(ModItems.ARCHER_BRACERS.get()), chest, addition);
        return level().m_7465_().m_44015_(RecipeType.f_44113_, slots, level())
                .map(r -> r.m_5874_(slots, level().m_9598_())).orElse(ItemStack.f_41583_);
    }

    /** Holds a crossbow for {@code ticks} ticks of loading, lets go and says whether it loaded. */
    static boolean loadsIn(int ticks) {
        // Each call gives a fresh crossbow and one arrow, so every draw starts uncharged whatever
        // the previous call left.
        run("give @s minecraft:crossbow");
        run("give @s minecraft:arrow");
        run("use");
        tick(ticks);
        run("release");
        // The charge is read while the crossbow is still held, because the next step empties the
        // inventory so that the following call starts bare.
        boolean charged = CrossbowItem.m_40932_(player().m_21205_());
        player().m_150109_().m_6211_();
        return charged;
    }

    @Test
    void fittedBracersLoadTheCrossbowFaster() {
        // Starts from an empty inventory so the first draw has no bracers anywhere on the player.
        player().m_150109_().m_6211_();
        // Eighteen ticks is the chosen threshold: too short without bracers but enough with them,
        // which the final assertion relies on.
        assertFalse(loadsIn(18), "a crossbow loads in 18 ticks without bracers");
        run("setblock 2 64 0 minecraft:smithing_table");
        run("give @s zenrovel:archer_bracers");
        run("give @s minecraft:iron_chestplate");
        run("give @s minecraft:leather");
        run("useon 2 64 0");
        // Quick-moves each of the three given items out of the inventory and into the table's
        // inputs.
        for (int slot = 31; slot <= 33; slot++) run("click " + slot + " quick_move");
        // Picks the smithed result up from slot 3 and drops it on slot 31, so it ends up in the
        // hand that m_21205_ reads.
        run("click 3");
        run("click 31");
        run("close");
        ItemStack chest = player().m_21205_();
        assertTrue(chest.m_150930_(Items.f_42469_) && Bracers.on(chest), "smithing made " + chest);
        // The fitted chestplate is the same item as the plain one, so a count of exactly one means
        // the input was used up rather than kept beside the result.
        assertEquals(1, player().m_150109_().m_18947_(Items.f_42469_), "the plain chestplate was kept");
        // Using the held chestplate puts it on, and Bracers.has then finds the bracers on the worn
        // piece.
        run("use");
        assertTrue(Bracers.has(player()), "the chestplate was not put on");
        assertTrue(loadsIn(18), "the bracers did not speed the loading");
    }

    @Test
    void theFitTakesOnlyAChestplateWithoutBracersAndLeather() {
        // Leggings are refused, and so is a chestplate with no addition.
        assertTrue(fit(new ItemStack(Items.f_42470_), new ItemStack(Items.f_42454_)).m_41619_(), "leggings");
        assertTrue(fit(new ItemStack(Items.f_42469_), ItemStack.f_41583_).m_41619_(), "no leather");
        ItemStack once = fit(new ItemStack(Items.f_42481_), new ItemStack(Items.f_42454_));
        assertTrue(Bracers.on(once), "netherite");
        // A chestplate that already has bracers cannot be fitted again, even though netherite took
        // the first fit.
        assertTrue(fit(once, new ItemStack(Items.f_42454_)).m_41619_(), "fitted twice");
    }

    @Test
    void bowsGainEveryFifthTickCrossbowsEveryThirdUntilLoaded() {
        ItemStack bow = new ItemStack(Items.f_42411_), crossbow = new ItemStack(Items.f_42717_);
        // Worked ticks: a bow gains at 3 and at 8, which are five apart, but not at 1. A crossbow
        // gains at 1 but not at 3.
        assertTrue(Bracers.extraTick(bow, 3) && !Bracers.extraTick(bow, 1) && Bracers.extraTick(bow, 8));
        assertTrue(Bracers.extraTick(crossbow, 1) && !Bracers.extraTick(crossbow, 3));
        // Once the crossbow is marked charged it stops gaining, so the bonus only applies while
        // loading.
        CrossbowItem.m_40884_(crossbow, true);
        assertFalse(Bracers.extraTick(crossbow, 1), "a loaded crossbow still gains");
        assertFalse(Bracers.extraTick(new ItemStack(Items.f_42383_), 1));
        // A plain chestplate with no bracers gives the neutral factor 1.0.
        player().m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        assertEquals(1.0f, Bracers.reloadFactor(player()));
    }
}
