/*
 * Checks that the item a zombie holds sets its Role, and what that role lets it do: breakers get
 * through planks, builders pile scaffold, diggers tunnel, and miners are limited by tool tier.
 * Behavior is tested by targeting the player and waiting for him to be hurt. The Roles helpers and
 * the loadout roll are also called directly with fixed inputs.
 */
package com.zenrovel.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.registry.ModBlocks;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Z17: the roles a zombie's tool gives it, and the rolled loadouts. */
class RolesJobTest extends ZombieHost {
    @Test
    void onlyTheAxeManBreaksIntoAPlankHut() {
        hut(20, "oak_planks");
        Zombie plain = zombie(10.5, 0.5, null);
        assertEquals(Role.NORMAL, Role.of(plain));
        plain.m_6710_(player());
        assertFalse(hurtWithin(300), "a normal zombie broke planks");
        // 73 is the plank count of the untouched hut, in the same box the breaker must later bring
        // below it.
        assertEquals(73, count(18, 64, -2, 22, 67, 2, Blocks.f_50705_));
        // Removed so that any hurt in the next phase comes from the breaker alone.
        plain.m_146870_();
        Zombie breaker = zombie(10.5, 0.5, "minecraft:iron_axe");
        assertEquals(Role.BREAKER, Role.of(breaker));
        breaker.m_6710_(player());
        assertTrue(hurtWithin(900), "the breaker never got in: " + breaker.m_20182_() + " " + ZombieMind.get(breaker).siegeActivity);
        assertTrue(count(18, 64, -2, 22, 67, 2, Blocks.f_50705_) < 73);
    }

    @Test
    void aBuilderTowersUpOnRottenScaffold() {
        fill(10, 64, -30, 10, 67, -30, "obsidian", false);
        // The player stands on top of the four-high obsidian pillar, out of reach until something
        // is built up to him.
        run("tp 10.5 68 -29.5");
        Zombie builder = zombie(4.5, -29.5, "zenrovel:rotten_scaffold");
        assertEquals(Role.BUILDER, Role.of(builder));
        builder.m_6710_(player());
        assertTrue(hurtWithin(600), "never reached the pillar top");
        // Summoned with a full stack of 64, so a smaller stack means at least one block was
        // placed.
        assertTrue(builder.m_21205_().m_41613_() < 64, "no block was used");
        int scaffold = count(0, 64, -34, 14, 70, -26, ModBlocks.ROTTEN_SCAFFOLD.get());
        assertTrue(scaffold >= 3, scaffold + " scaffolds");
        // Moving the player away and removing the builder leaves the scaffold alone for 1300
        // ticks, long enough for the count to drop.
        run("tp 40 64 40");
        builder.m_146870_();
        tick(1300);
        assertTrue(count(0, 64, -34, 14, 70, -26, ModBlocks.ROTTEN_SCAFFOLD.get()) < scaffold, "the scaffold never crumbled");
    }

    @Test
    void aDiggerTunnelsUnderObsidian() {
        run("tp 20 64 30");
        fill(19, 64, 29, 21, 66, 31, "obsidian", false);
        // The two cleared cells make room for the player and leave 25 obsidian, which the digger
        // must reach around without breaking.
        run("setblock 20 64 30 air");
        run("setblock 20 65 30 air");
        Zombie digger = zombie(12.5, 30.5, "minecraft:iron_shovel");
        assertEquals(Role.DIGGER, Role.of(digger));
        digger.m_6710_(player());
        boolean tunnelled = false;
        for (int i = 0; i < 120 && player().m_21223_() >= 20.0F; i++) {
            tick(10);
            // Sampled every 10 ticks, so a TUNNEL phase is only seen if it is still on at a
            // sample.
            tunnelled |= ZombieMind.get(digger).siegeActivity == ZombieMind.Activity.TUNNEL;
        }
        assertTrue(tunnelled && player().m_21223_() < 20.0F, "never dug in");
        assertEquals(25, count(19, 64, 29, 21, 66, 31, Blocks.f_50080_), "broke the obsidian");
    }

    @Test
    void onlyADiamondPickaxeTakesObsidianAndToolsWear() {
        Zombie stone = zombie(3.5, 3.5, "minecraft:stone_pickaxe");
        Zombie diamond = zombie(-3.5, 3.5, "minecraft:diamond_pickaxe");
        assertEquals(Role.MINER, Role.of(stone));
        assertFalse(Roles.canBreak(stone, Blocks.f_50080_.m_49966_()));
        assertTrue(Roles.canBreak(diamond, Blocks.f_50080_.m_49966_()));
        assertTrue(Roles.canBreak(stone, Blocks.f_50493_.m_49966_()), "a miner leaves soil");
        assertTrue(Roles.ticksPerHardness(diamond, Blocks.f_50069_.m_49966_())
                < Roles.ticksPerHardness(stone, Blocks.f_50069_.m_49966_()));
        // A fresh tool, so its damage starts at 0 and one wearTool call shows as 1.
        stone.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42427_));
        Roles.wearTool(stone, Blocks.f_50069_.m_49966_());
        assertEquals(1, stone.m_21205_().m_41773_());
        Roles.wearTool(stone, Blocks.f_50705_.m_49966_());
        assertEquals(1, stone.m_21205_().m_41773_(), "wore on a block it does not work");
    }

    @Test
    void aNaturalZombieHasItsRoleRolled() {
        run("gamerule doMobSpawning true");
        // Spawning stays on for up to 120 steps of 20 ticks and stops as soon as one plain zombie
        // exists.
        for (int i = 0; i < 120 && plain().isEmpty(); i++) tick(20);
        run("gamerule doMobSpawning false");
        assertFalse(plain().isEmpty(), "nothing spawned");
        for (Zombie z : plain())
            assertTrue(z.getPersistentData().m_128471_(Roles.ROLLED_KEY), z.m_6095_() + " " + z.getSpawnType() + " " + ZombieMind.get(z));
    }

    private static java.util.List<Zombie> plain() {
        // Keeps only entities of the exact zombie type, leaving out Zombie subclasses.
        return all(Zombie.class).stream().filter(z -> z.m_6095_() == net.minecraft.world.entity.EntityType.f_20501_).toList();
    }

    @Test
    void earlyDaysAndDiamondsOffRollNoDiamondTools() {
        RandomSource rng = RandomSource.m_216335_(7L);
        Set<Role> seen = EnumSet.noneOf(Role.class);
        for (int i = 0; i < 3000; i++) {
            // Each pass rolls one loadout with the arguments 2 and true and one with 40 and false,
            // all from the same seeded source.
            Roles.Loadout early = Roles.roll(rng, Difficulty.HARD, 2, true);
            Roles.Loadout late = Roles.roll(rng, Difficulty.HARD, 40, false);
            seen.add(late.role());
            assertNotEquals(Roles.Tier.DIAMOND, early.tier());
            assertNotEquals(Roles.Tier.DIAMOND, late.tier());
            // NORMAL and BUILDER come without a tier, and every other role comes with one.
            assertEquals(late.role() == Role.NORMAL || late.role() == Role.BUILDER, late.tier() == null);
        }
        // Over 3000 late rolls, every role must turn up at least once.
        assertEquals(EnumSet.allOf(Role.class), seen);
    }
}
