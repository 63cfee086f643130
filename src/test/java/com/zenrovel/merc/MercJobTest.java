/*
 * Checks hired mercenaries: hiring one with a contract used on a bed, equipping him through his
 * menu, and having him kill a zombie for merit. It also checks that a melee mercenary's guard goal
 * backs away from a swelling creeper. The first test goes entirely through player commands. The
 * second calls GuardMeleeGoal's own methods by hand in a fixed order, so that a finished fight
 * already lies behind the goal when the creeper appears.
 */
package com.zenrovel.merc;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.merc.goal.GuardMeleeGoal;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** P14: a contract used on a bed hires a mercenary, who fights for his merit. */
class MercJobTest extends HostTest {
    /**
     * Places a two-part bed facing south, with the foot at z and the head at z+1, so bed(3, 3)
     * covers z 3 and 4.
     */
    static void bed(int x, int z) {
        run("setblock " + x + " 64 " + z + " minecraft:red_bed[facing=south,part=foot]");
        run("setblock " + x + " 64 " + (z + 1) + " minecraft:red_bed[facing=south,part=head]");
    }

    @Test
    void aHiredCrossbowmanShootsTheZombieAndEarnsMerit() {
        bed(0, 3);
        bed(3, 3);
        // At night the player first uses the bed at (0, 64, 4), then the contract goes onto (3,
        // 64, 4), the head of the second bed.
        run("time set night");
        run("tp @s 1.5 64 2");
        run("useon 0 64 4");
        player().m_150109_().m_6211_();
        run("give @s zenrovel:mercenary_contract");
        Friends.testRoll = false; // no secret kind comes in the crossbowman's place
        assertTrue(run("useon 3 64 4").contains("joins you as a Crossbowman"));
        // The hook goes back to null straight after the hire, so later code no longer sees the
        // forced value.
        Friends.testRoll = null;
        Mercenary merc = level().m_45976_(Mercenary.class, player().m_20191_().m_82400_(8)).get(0);
        assertEquals(player().m_20148_(), merc.ownerId().orElse(null));
        assertTrue(run("zenrovel mercs").contains("Crossbowman, Novice"));
        // His menu opens on a sneaking click; a shift-click hands him the helmet.
        run("give @s minecraft:iron_helmet");
        run("sneak on");
        assertTrue(run("interact").contains("Opened"));
        run("sneak off");
        // Walks forward to the first inventory slot holding the helmet; the helmet was just given,
        // so the loop finds one.
        int inv = 0;
        while (!player().m_150109_().m_8020_(inv).m_150930_(Items.f_42468_)) inv++;
        // Inventory slots 0 to 8 map from HOTBAR_START and the rest from INV_START minus 9; for
        // example, inventory slot 12 becomes INV_START + 3.
        int helmet = inv < 9 ? MercMenu.HOTBAR_START + inv : MercMenu.INV_START + inv - 9;
        // The quick move must report the helmet in menu slot 0, and after close it must sit in his
        // head slot.
        assertTrue(run("click " + helmet + " quick_move").startsWith("MercMenu: 0=1 iron_helmet"));
        run("close");
        assertTrue(merc.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42468_));
        run("give @s minecraft:arrow 64");
        run("summon zombie 3 64 16");
        Zombie z = level().m_45976_(Zombie.class, new AABB(0, 60, 13, 7, 70, 20)).get(0);
        z.m_21557_(true);
        // Up to 60 rounds of 10 ticks for the zombie to die.
        for (int i = 0; i < 60 && z.m_6084_(); i++) tick(10);
        assertFalse(z.m_6084_(), "zombie health " + z.m_21223_());
        // The merit read back through data get must equal the query message built with
        // MercMerit.KILL, so the stored merit is the kill's value.
        assertEquals(text("commands.data.entity.query", merc.m_5446_(), MercMerit.KILL),
                run("data get entity @e[type=zenrovel:mercenary,limit=1] Merit").trim());
    }

    @Test
    void aMeleeMercenaryBacksAwayFromASwellingCreeperAfterAFight() {
        // The Kind tag chooses this mercenary's kind, and two ticks pass before he is searched
        // for.
        run("summon zenrovel:mercenary 40 64 40 {Kind:1b}");
        tick(2);
        Mercenary merc = nearby(Mercenary.class, 40.5, 40.5, 2).get(0);
        run("summon zombie 46 64 40");
        Zombie zombie = nearby(Zombie.class, 46.5, 40.5, 2).get(0);
        // The goal is built by hand, so only this test drives it. Three m_8037_ calls against the
        // zombie follow, then m_8041_ once his target is cleared, leaving a fight behind him.
        GuardMeleeGoal goal = new GuardMeleeGoal(merc);
        merc.m_6710_(zombie);
        goal.m_8056_();
        for (int i = 0; i < 3; i++) goal.m_8037_();
        merc.m_6710_(null);
        goal.m_8041_();
        run("summon creeper 42 64 40");
        Creeper creeper = nearby(Creeper.class, 42.5, 40.5, 2).get(0);
        // The creeper is given the mercenary as target and one m_8119_, and only then is m_8036_
        // asked whether the goal should run.
        creeper.m_6710_(merc);
        creeper.m_8119_();
        assertTrue(goal.m_8036_());
        // A fixed seed, so the random escape spot lands on the ground rather than in the air.
        merc.m_217043_().m_188584_(0);
        goal.m_8056_();
        goal.m_8037_();
        boolean fled = goal.m_8045_();
        // m_146870_ runs on all three mobs before the assertion, so it happens whether or not he
        // fled.
        List.of(merc, zombie, creeper).forEach(Entity::m_146870_);
        assertTrue(fled, "he did not flee the creeper");
    }
}
