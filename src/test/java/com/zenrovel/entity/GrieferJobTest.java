/*
 * Checks the griefer zombie against a loot chest holding dirt, diamonds and iron. It breaks an
 * unguarded chest, keeps the diamonds and spills the rest, lies in wait while the player is near
 * and robs the chest once they leave, and leaves chests alone when mob griefing is off. Other
 * tests cover the fire bottles it throws, the smoke and flight when it is hit, back-stab damage
 * with poison, and a stolen totem that does not save it.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.ai.ZombieMind;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class GrieferJobTest extends SpecialsHost {
    /**
     * A chest holding 64 dirt, 3 diamonds and 5 iron ingots, used by the robbery tests.
     */
    private static final String LOOT = "chest{Items:[{Slot:0b,id:\"minecraft:dirt\",Count:64b},"
            + "{Slot:1b,id:\"minecraft:diamond\",Count:3b},{Slot:2b,id:\"minecraft:iron_ingot\",Count:5b}]}";

    /**
     * Counts dropped item entities holding the item, not the number of items in them.
     */
    private static long dropped(Item item) {
        return all(ItemEntity.class).stream().filter(e -> e.m_32055_().m_150930_(item)).count();
    }

    @Test
    void breaksAnUnguardedChestKeepsTheBestAndSpillsTheRest() {
        run("tp 0 64 100");
        run("setblock 8 64 0 " + LOOT);
        GrieferZombie griefer = summon("zenrovel:griefer", GrieferZombie.class, 2.5, 64, 0.5);
        // Ticks until the chest block is gone, for at most 400 ticks, then five more for the
        // drops.
        for (int i = 0; i < 400 && level().m_8055_(new net.minecraft.core.BlockPos(8, 64, 0)).m_60713_(Blocks.f_50087_); i++) tick(1);
        tick(5);
        // The diamond is kept in hand, while the dirt and iron must lie on the ground.
        assertTrue(griefer.m_21205_().m_150930_(Items.f_42415_), "holds " + griefer.m_21205_());
        assertTrue(dropped(Items.f_42329_) > 0 && dropped(Items.f_42416_) > 0, "the rest did not spill");
        assertTrue(griefer.m_21532_(), "a griefer with loot may despawn");
    }

    @Test
    void liesInWaitWhileThePlayerGuardsTheChest() {
        run("setblock 12 64 8 " + LOOT);
        run("tp 19.5 64 8.5"); // guards the chest from out of bottle range
        GrieferZombie griefer = summon("zenrovel:griefer", GrieferZombie.class, 3.5, 64, 8.5);
        // After 300 ticks with the player near, the griefer must have no loot and be lurking.
        tick(300);
        ZombieMind mind = ZombieMind.get(griefer);
        assertFalse(griefer.hasLoot(), "robbed under the player's nose");
        assertTrue(mind != null && mind.task == ZombieMind.Activity.LURK, "not lying in wait");
        run("tp 0 64 100");
        // With the player gone it gets up to 600 ticks to rob the chest.
        for (int i = 0; i < 600 && !griefer.hasLoot(); i++) tick(1);
        assertTrue(griefer.m_21205_().m_150930_(Items.f_42415_), "did not rob the chest once the player left");
    }

    @Test
    void leavesChestsAloneWithoutMobGriefing() {
        run("gamerule mobGriefing false");
        run("tp 0 64 100");
        run("setblock 8 64 -20 " + LOOT);
        GrieferZombie griefer = summon("zenrovel:griefer", GrieferZombie.class, 5.5, 64, -19.5);
        tick(300);
        // Mob griefing is turned back on before the assertions so a failure does not leave it off.
        run("gamerule mobGriefing true");
        assertFalse(((ChestBlockEntity) level().m_7702_(new net.minecraft.core.BlockPos(8, 64, -20))).m_7983_());
        assertTrue(griefer.m_21205_().m_41619_());
    }

    @Test
    void lobsFireAtAPlayerInRange() {
        run("tp 10 64 0");
        summon("zenrovel:griefer", GrieferZombie.class, 2.5, 64, 0.5);
        boolean fire = false;
        for (int i = 0; i < 200 && !fire; i++) {
            tick(1);
            // Ticks until a fire block appears near the griefer, for at most 200 ticks.
            fire = count(0, 63, -6, 16, 66, 6, Blocks.f_50083_) > 0;
        }
        assertTrue(fire, "no fire bottle landed");
    }

    @Test
    void hitItThrowsSmokeAndRuns() {
        GrieferZombie griefer = summon("zenrovel:griefer", GrieferZombie.class, 2, 64, 0.5);
        tick(5);
        // The player attacks the griefer 2 blocks away.
        run("attack");
        assertFalse(all(AreaEffectCloud.class).isEmpty(), "no smoke");
        assertTrue(griefer.isEscaping() && griefer.m_21023_(MobEffects.f_19596_), "not running");
        tick(100);
        // After 100 ticks it must be at least 4 blocks from the player.
        assertTrue(griefer.m_20270_(player()) >= 4, "did not get away");
    }

    @Test
    void stabsHarderInTheBackAndPoisons() {
        GrieferZombie griefer = summon("zenrovel:griefer", GrieferZombie.class, 6.5, 64, 8.5);
        Villager facing = summon("villager", Villager.class, 8.5, 64, 8.5);
        Villager turned = summon("villager", Villager.class, 8.5, 64, 10.5);
        // The griefer is on the -x side of both villagers; a yaw of 90 turns the first toward it
        // and -90 turns the second away.
        facing.m_146922_(90f); facing.m_5616_(90f); facing.m_5618_(90f);
        turned.m_146922_(-90f); turned.m_5616_(-90f); turned.m_5618_(-90f);
        griefer.m_7327_(facing);
        griefer.m_7327_(turned);
        float front = facing.m_21233_() - facing.m_21223_(), back = turned.m_21233_() - turned.m_21223_();
        assertTrue(facing.m_21023_(MobEffects.f_19614_) && turned.m_21023_(MobEffects.f_19614_), "no poison");
        // A stab in the back must do at least 1.4 times the front stab.
        assertTrue(front > 0 && back >= front * 1.4f, "front " + front + ", back " + back);
    }

    @Test
    void aStolenTotemSavesNoGriefer() {
        GrieferZombie griefer = summon("zenrovel:griefer", GrieferZombie.class, 4.5, 64, 8.5);
        // The griefer is given a totem as its kept item, then takes 1000 damage.
        griefer.keepBest(new ItemStack(Items.f_42747_));
        griefer.m_6469_(level().m_269111_().m_269075_(player()), 1000.0F);
        tick(2);
        assertTrue(griefer.m_21224_(), "the totem brought it back");
        // The totem drops once instead of being used.
        assertEquals(1, dropped(Items.f_42747_));
    }
}
