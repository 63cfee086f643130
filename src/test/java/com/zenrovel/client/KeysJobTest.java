/*
 * Presses keys through "key" console lines on a netherite ballista and checks that the sneak key
 * opens the scope, the signal key marks a foe under the sight, and the scoped shot is reported as
 * a headshot. A second test reads tint colours from the client's itemColors for the captain egg,
 * both holy waters, and a vanilla sword.
 */
package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.client.hunter.HunterClient;
import com.zenrovel.hunter.HolyWaterItem;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.item.CaptainEggItem;
import com.zenrovel.registry.ModItems;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** C5 and P2: the sight and signal keys on a netherite ballista, typed as keys, and the item colours. */
class KeysJobTest extends ClientHostTest {
    @Test
    void theScopeKeyAndSignalKeyMarkTheFoeAndTheScopedShotTakesItsHead() {
        // SIGNAL must be among the f_92059_ mappings and be bound to R by default.
        assertTrue(Arrays.asList(mc().f_91066_.f_92059_).contains(HunterClient.SIGNAL), "not in the controls");
        assertEquals("R", HunterClient.SIGNAL.m_90863_().getString());
        String noFoe = Component.m_237115_("zenrovel.link.no_foe").getString();
        run("summon zenrovel:netherite_ballista 2 64 0");
        tick(1);
        run("give @s zenrovel:heavy_bolt 8");
        run("interact");
        run("interact");
        // Before the scope opens, a signal press must not print the no-foe message.
        assertFalse(run("key signal press").contains(noFoe), "signalled without the sight");
        // Held, the sneak key opens the scope.
        run("key sneak down");
        // Twelve held ticks, the same hold that opens the sight in HudJobTest; after that a press
        // with nothing in view prints no-foe.
        tick(12);
        assertTrue(run("key signal press").contains(noFoe));
        run("summon minecraft:zombie 2.5 64 14");
        // The zombie stands 14 blocks along z from the ballista; get(0) throws if none is within
        // 20 blocks.
        Zombie zombie = level().m_6443_(Zombie.class, player().m_20191_().m_82400_(20), z -> true).get(0);
        zombie.m_21557_(true);
        tick(40);
        run("key signal press");
        assertTrue(SightMarks.marked(zombie), "the foe under the sight was not marked");
        String seen = run("attack");
        // Ticks up to 40 times while m_6084_ holds, collecting output in which the headshot
        // message must show.
        for (int i = 0; i < 40 && zombie.m_6084_(); i++) seen += tick(1);
        assertTrue(seen.contains(Component.m_237115_("zenrovel.sight.headshot").getString()), "no headshot, zombie health " + zombie.m_21223_());
        // Releasing sneak keeps the key from staying held for the next test in the class.
        run("key sneak up");
    }

    @Test
    void eggsAndHolyWaterAreTinted() {
        // Tint index 0 must give SHELL and index 1 SPOTS.
        assertEquals(CaptainEggItem.SHELL, mc().itemColors.m_92676_(new ItemStack(ModItems.CAPTAIN_SPAWN_EGG.get()), 0));
        assertEquals(CaptainEggItem.SPOTS, mc().itemColors.m_92676_(new ItemStack(ModItems.CAPTAIN_SPAWN_EGG.get()), 1));
        for (var water : new ItemStack[] {new ItemStack(ModItems.HOLY_WATER.get()), new ItemStack(ModItems.LINGERING_HOLY_WATER.get())})
            assertEquals(HolyWaterItem.color(0), mc().itemColors.m_92676_(water, 0));
        // ItemColors gives -1 for an item with no tint registered, so a plain sword proves the mod
        // adds no tint to it.
        assertEquals(-1, mc().itemColors.m_92676_(new ItemStack(Items.f_42383_), 0));
    }
}
