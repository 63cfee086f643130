/*
 * Spawns zombies with chosen gear near the shared player and checks the warrior kind each is given
 * and the behaviour that kind brings. Each test runs against a player raised to 500 before it and
 * put back after it. The tests cover an egg-spawned captain marking the player for a zombie past a
 * wall, a swordsman's lunge, and a shieldbearer's berserk state and its end.
 */
package com.zenrovel.warrior;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.ai.ZombieHost;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.warrior.goal.SwordGoal;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Z18: warriors by their gear, and captains from the egg. */
class WarriorsJobTest extends ZombieHost {
    /** A tough player, so a fight does not end the test. */
    @BeforeEach
    void tough() {
        player().m_21051_(Attributes.f_22276_).m_22100_(500.0);
        player().m_21153_(500.0F);
        player().m_21219_();
    }

    @AfterEach
    void plain() {
        // Put back to the vanilla 20 so later tests do not inherit the 500.
        player().m_21051_(Attributes.f_22276_).m_22100_(20.0);
    }

    @Test
    void anEggCaptainMarksThePlayerForTheZombiesBehindAWall() {
        fill(10, 64, -3, 10, 66, 3, "stone", false);
        Zombie behind = zombie(14.5, 0.5, null);
        run("give Player zenrovel:captain_spawn_egg");
        run("useon 5 63 0");
        // The captain is whichever zombie is not the one placed beforehand; orElseThrow fails the
        // test if the egg made none.
        Zombie captain = all(Zombie.class).stream().filter(z -> z != behind).findFirst().orElseThrow();
        assertEquals(WarriorKind.CAPTAIN, WarriorKind.of(captain));
        assertEquals(60.0F, captain.m_21233_());
        assertTrue(WarriorKind.isBanner(captain.m_6844_(EquipmentSlot.CHEST)));
        assertTrue(player().m_21205_().m_41619_(), "the egg was not used up");
        boolean told = false;
        // Polls for up to 20 × 5 = 100 ticks until the player has the effect and the zombie either
        // targets them or has an interest.
        for (int i = 0; i < 20 && !told; i++) {
            tick(5);
            ZombieMind mind = ZombieMind.get(behind);
            told = player().m_21023_(MobEffects.f_19619_)
                    && (behind.m_5448_() == player() || mind.interest() != null);
        }
        assertTrue(told, "marks " + CaptainOrders.marks + ", glowing " + player().m_21023_(MobEffects.f_19619_));
    }

    @Test
    void aSwordsmanLungesHome() {
        Zombie sword = zombie(7.5, 0.5, "minecraft:iron_sword");
        assertEquals(WarriorKind.SWORDSMAN, WarriorKind.of(sword));
        sword.m_6710_(player());
        // lunges is a static count that outlives tests, so only a rise above this starting value
        // proves a lunge here.
        int before = SwordGoal.lunges;
        double fastest = 0;
        for (int i = 0; i < 100 && SwordGoal.lunges == before; i++) {
            tick(1);
            fastest = Math.max(fastest, sword.m_20184_().m_165924_());
        }
        // Ten more ticks let the lunge land before health is compared with the 500 set before each
        // test.
        tick(10);
        fastest = Math.max(fastest, sword.m_20184_().m_165924_());
        assertTrue(SwordGoal.lunges > before, "no lunge");
        assertTrue(player().m_21223_() < 500.0F, "the lunge missed");
    }

    @Test
    void aWoundedShieldbearerGoesBerserkAndCalmsAtSeventyPercent() {
        Zombie bearer = zombie(6.5, 6.5, "minecraft:iron_sword");
        bearer.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        assertEquals(WarriorKind.SHIELDBEARER, WarriorKind.of(bearer));
        bearer.m_6469_(level().m_269111_().m_269264_(), 15.0F);
        assertTrue(Berserk.is(bearer), "not berserk at " + bearer.m_21223_());
        assertNotNull(bearer.m_21051_(Attributes.f_22281_).m_22111_(Berserk.DAMAGE_ID));
        // Going berserk drops the shield, so the kind falls back to SWORDSMAN.
        assertEquals(WarriorKind.SWORDSMAN, WarriorKind.of(bearer), "kept the shield");
        assertFalse(level().m_6443_(ItemEntity.class, bearer.m_20191_().m_82400_(3),
                e -> e.m_32055_().m_150930_(Items.f_42740_)).isEmpty(), "the shield was not thrown down");
        // With a maximum of 20, 14 is the seventy percent in the test's name; calming is polled
        // for up to 60 ticks.
        bearer.m_21153_(14.0F);
        for (int i = 0; i < 6 && Berserk.is(bearer); i++) tick(10);
        assertFalse(Berserk.is(bearer), "still berserk at 70%");
        assertNull(bearer.m_21051_(Attributes.f_22279_).m_22111_(Berserk.SPEED_ID));
    }
}
