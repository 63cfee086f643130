/*
 * Checks what a zombie gets on joining the level and how it then acts in set scenes: a stone hut
 * door, an iron hut, a bell, a ladder to a tower, a pack hunt, a boat, and eating from its
 * offhand. Each scene summons zombies near the player, sets their target or an interest, and ticks
 * the host. It then reads ZombieMind fields, or the blocks and health that are left.
 */
package com.zenrovel.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.ai.goal.InvestigateGoal;
import com.zenrovel.ai.goal.SiegeGoal;
import com.zenrovel.ai.path.SmartNavigation;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.Test;

/** Z16: a zombie joining the level gets its mind, navigation and goals, and acts on them. */
class SmartZombiesJobTest extends ZombieHost {
    @Test
    void aJoiningZombieGetsItsMindOnceAndACowNone() {
        Zombie z = zombie(3.5, 0.5, null);
        ZombieMind mind = ZombieMind.get(z);
        assertNotNull(mind);
        assertInstanceOf(SmartNavigation.class, z.m_21573_());
        int goals = z.f_21345_.m_148105_().size();
        assertTrue(z.f_21345_.m_148105_().stream().anyMatch(g -> g.m_26015_() instanceof SiegeGoal)
                && z.f_21345_.m_148105_().stream().anyMatch(g -> g.m_26015_() instanceof InvestigateGoal));
        // A second join event for the same zombie must keep its mind and add no goals.
        ZombieBrains.onJoinLevel(new EntityJoinLevelEvent(z, level(), true));
        assertSame(mind, ZombieMind.get(z));
        assertEquals(goals, z.f_21345_.m_148105_().size(), "a second join added goals again");
        run("summon cow 5 64 5");
        assertNull(ZombieMind.get(all(Cow.class).get(0)));
    }

    @Test
    void breaksTheDoorOfAStoneHutButNotAnIronOne() {
        hut(20, "stone");
        // The door sits in the hut's west wall, the side facing the zombie at x 10.5.
        run("setblock 18 64 0 oak_door[half=lower,facing=east]");
        run("setblock 18 65 0 oak_door[half=upper,facing=east]");
        zombie(10.5, 0.5, null).m_6710_(player());
        assertTrue(hurtWithin(600), "the zombie never got in");
        assertEquals(Blocks.f_50016_, level().m_8055_(new net.minecraft.core.BlockPos(18, 64, 0)).m_60734_());
        // Runs the per-test reset between the two halves.
        clean();
        hut(-20, "iron_block");
        Zombie z = zombie(-10.5, 0.5, null);
        z.m_6710_(player());
        assertFalse(hurtWithin(400), "got through iron " + z.m_20182_() + " " + player().m_20182_() + " " + player().m_21223_()
                + " " + count(-22, 64, -2, -18, 67, 2, Blocks.f_50075_) + " " + player().m_21225_());
        // 73 matches the untouched hut, so no iron block was broken.
        assertEquals(73, count(-22, 64, -2, -18, 67, 2, Blocks.f_50075_));
    }

    @Test
    void comesToABellACreativePlayerRings() {
        player().m_143403_(GameType.CREATIVE);
        try {
            run("tp 0 64 20");
            Zombie z = zombie(0.5, 0.5, null);
            run("setblock 0 64 18 bell[attachment=floor]");
            // The interest is checked right after the ring, before any tick.
            run("useon 0 64 18");
            assertEquals(ZombieMind.Interest.NOISE, ZombieMind.get(z).interest());
            Vec3 bell = new Vec3(0.5, 64, 18.5);
            // A squared distance below 9 means within 3 blocks of the bell.
            for (int i = 0; i < 150 && z.m_20238_(bell) >= 9; i++) tick(10);
            assertTrue(z.m_20238_(bell) < 9, "never came to the bell");
            assertNull(z.m_5448_(), "a creative player was hunted");
        } finally {
            // Restored in finally so a failure here does not leave later tests in creative.
            player().m_143403_(GameType.SURVIVAL);
        }
    }

    @Test
    void climbsALadderToThePlayersTower() {
        fill(10, 64, -31, 12, 68, -29, "stone", false);
        // Ladder from 64 to 69 on the west face of the stone column, up to the level where the
        // player stands on top.
        for (int y = 64; y <= 69; y++) run("setblock 9 " + y + " -30 ladder[facing=west]");
        run("tp 11.5 69 -29.5");
        zombie(3.5, -29.5, null).m_6710_(player());
        assertTrue(hurtWithin(400), "never climbed up");
    }

    @Test
    void aPackGoesRoundItsPrey() {
        run("tp 14 64 0");
        List<Zombie> pack = List.of(zombie(4.5, 0.5, null), zombie(3.5, -2.5, null), zombie(3.5, 3.5, null));
        pack.forEach(z -> z.m_6710_(player()));
        boolean flanked = false;
        // Stops at the first sample where any of the three is flanking, after at most 100 ticks.
        for (int i = 0; i < 20 && !flanked; i++) {
            tick(5);
            flanked = pack.stream().anyMatch(z -> ZombieMind.get(z).flanking);
        }
        assertTrue(flanked, "nobody flanked");
    }

    @Test
    void jumpsOutOfABoatAndBreaksItUnlessGriefingIsOff() {
        // Both griefing settings run in one test, and the boat must break only when griefing is
        // on.
        for (boolean grief : new boolean[] {true, false}) {
            run("tp 60 64 60");
            run("gamerule mobGriefing " + grief);
            run("summon boat 4.5 64 4.5 {Passengers:[{id:\"minecraft:zombie\"}]}");
            Boat boat = all(Boat.class).get(0);
            Zombie z = all(Zombie.class).get(0);
            assertSame(boat, z.m_20202_());
            tick(30);
            assertFalse(z.m_20159_(), "still seated");
            tick(200);
            assertEquals(grief, boat.m_213877_(), "boat broken: " + boat.m_213877_());
            // Reset so the next pass again finds exactly one boat and one zombie at index 0.
            clean();
        }
        // Puts griefing back on for the tests that follow.
        run("gamerule mobGriefing true");
    }

    @Test
    void eatsFromItsOffhandOnlyWhenQuiet() {
        run("tp 30 64 30");
        Zombie z = zombie(0.5, 0.5, null);
        z.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
        // Health 6 leaves room to see healing; after eating, one of the two items is gone and
        // health is over 9.
        z.m_21153_(6.0F);
        tick(45);
        assertEquals(ZombieMind.Activity.EAT, ZombieMind.get(z).task);
        assertEquals(1, z.m_21206_().m_41613_());
        assertTrue(z.m_21223_() > 9.0F, "hp " + z.m_21223_());
        Zombie fighter = zombie(3.5, 0.5, null);
        fighter.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
        fighter.m_21153_(6.0F);
        // With a target, the fighter must keep both items through 60 ticks.
        fighter.m_6710_(player());
        tick(60);
        assertEquals(2, fighter.m_21206_().m_41613_(), "ate in a fight");
    }
}
