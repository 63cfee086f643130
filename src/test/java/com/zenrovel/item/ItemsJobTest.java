/*
 * Drives the mod's items through a running host: a dagger hit on a villager, two spawn eggs and
 * the mutant head used on blocks, and the listings of the mod's own creative tab and the tab held
 * as eggs. Each test acts through text commands from HostTest, then looks for what it spawned with
 * around. Each box is keyed on the block the item was used on, and the spots used (x 0, 10, 20 and
 * -10) are far enough apart that no box reaches another test's mob.
 */
package com.zenrovel.item;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantHeadEntity;
import com.zenrovel.registry.ModCreativeTab;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.WarriorKind;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** P15: the dagger, the eggs, the mutant head and the creative tab. */
class ItemsJobTest extends HostTest {
    /**
     * Searches a box from x-2 to x+3 and z-2 to z+3, heights 60 to 70, with a predicate that
     * accepts every entity; for x 10, z 0 that is x 8 to 13 and z -2 to 3.
     */
    static <T extends net.minecraft.world.entity.Entity> List<T> around(Class<T> c, int x, int z) {
        return level().m_6443_(c, new net.minecraft.world.phys.AABB(x - 2, 60, z - 2, x + 3, 70, z + 3), e -> true);
    }

    @Test
    void theDaggerPoisonsAndTheEggsSpawnTheirMobs() {
        player().m_150109_().m_6211_();
        run("give @s zenrovel:griefer_dagger");
        run("summon villager 0 64 2");
        Villager v = around(Villager.class, 0, 2).get(0);
        run("attack");
        // Both conditions sit in one assertion, so a hit that did only one of the two things still
        // fails, with no message saying which.
        assertTrue(v.m_21023_(MobEffects.f_19614_) && v.m_21223_() < 20);
        v.m_146870_();
        player().m_150109_().m_6211_();
        run("give @s zenrovel:brute_spawn_egg");
        run("useon 10 63 0");
        assertEquals(1, around(BruteZombie.class, 10, 0).size());
        run("give @s zenrovel:captain_spawn_egg");
        // The reply to the captain egg is kept so the test can check that it did not report a
        // captain that already exists.
        String said = run("useon 20 63 0");
        List<Zombie> captains = around(Zombie.class, 20, 0);
        assertEquals(1, captains.size());
        // The single zombie in the box must be classed as a captain by WarriorKind.of, not merely
        // be any zombie.
        assertEquals(WarriorKind.CAPTAIN, WarriorKind.of(captains.get(0)));
        assertFalse(said.contains("already exists"), said);
        assertTrue(player().m_21205_().m_41619_(), "the egg was not used up");
    }

    @Test
    void theMutantHeadRoarsOnARisingSignal() {
        player().m_150109_().m_6211_();
        run("give @s zenrovel:mutant_head");
        assertTrue(run("useon -10 63 0").contains("CONSUME"));
        assertEquals(1, around(MutantHeadEntity.class, -10, 0).size());
        // The lever is placed one block west of the head at x -11. After 10 ticks the roar count
        // is read as a baseline, so any roar from placing the head does not count.
        run("setblock -11 64 0 minecraft:lever[face=floor]");
        tick(10);
        int roars = MutantHeadEntity.roars;
        player().m_150109_().m_6211_();
        // Using the lever gives the rising signal, and exactly one new roar must follow within 10
        // ticks.
        run("useon -11 64 0");
        tick(10);
        assertEquals(roars + 1, MutantHeadEntity.roars);
        // Another 40 ticks with the lever left as it is must add no roar, so the head answers the
        // change in signal, not a steady one.
        tick(40);
        assertEquals(roars + 1, MutantHeadEntity.roars, "a held signal roared again");
    }

    @Test
    void theTabsListTheModsItems() {
        // The display parameters come from the level, with the permissions flag false; each tab is
        // rebuilt with them before its contents are read.
        CreativeModeTab.ItemDisplayParameters params =
                new CreativeModeTab.ItemDisplayParameters(level().m_246046_(), false, level().m_9598_());
        CreativeModeTab own = ModCreativeTab.SMART_ZOMBIES.get();
        own.m_269498_(params);
        // The second tab, held as eggs, is fetched from the built-in creative tab registry by key
        // and must list the brute spawn egg.
        CreativeModeTab eggs = BuiltInRegistries.f_279662_.m_123013_(CreativeModeTabs.f_256731_);
        eggs.m_269498_(params);
        assertTrue(has(own.m_260957_(), ModItems.MUTANT_HEAD.get()) && has(own.m_260957_(), ModItems.STAKES.get()));
        // The ice core must be kept out of the mod's own tab even though the other items are in
        // it.
        assertFalse(has(own.m_260957_(), ModItems.ICE_CORE.get()));
        assertTrue(has(eggs.m_260957_(), ModItems.BRUTE_SPAWN_EGG.get()));
        // Counts matching stacks, not item amounts, so the tab must hold exactly one handbook page
        // stack per chapter; a missing or doubled chapter fails.
        long pages = own.m_260957_().stream().filter(s -> s.m_150930_(ModItems.HANDBOOK_PAGE.get())).count();
        assertEquals(com.zenrovel.book.HandbookPages.CHAPTERS.size(), pages);
    }

    /**
     * True as soon as any stack in the tab matches the item; an empty tab gives false.
     */
    static boolean has(Collection<ItemStack> tab, Item item) {
        return tab.stream().anyMatch(s -> s.m_150930_(item));
    }
}
