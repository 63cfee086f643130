/*
 * Checks the bloater through SpecialsHost helpers. Killing it leaves one poison cloud and a number
 * of babies within the configured bounds. A defused bloater bursts with babies but no gas. Arrows
 * do half the damage of a punch and mark the player as a shooter. Being shot at sends it to shield
 * a nearby pack.
 */
package com.zenrovel.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class BloaterJobTest extends SpecialsHost {
    @Test
    void burstsIntoAPoisonCloudAndLittleOnes() {
        // The player is moved away from where the bloater bursts.
        run("tp 0 64 30");
        BloaterZombie bloater = summon("zenrovel:bloater", BloaterZombie.class, 7.5, 64, 8.5);
        run("kill @e[type=zenrovel:bloater]");
        tick(5);
        List<AreaEffectCloud> clouds = all(AreaEffectCloud.class);
        assertEquals(1, clouds.size(), "no poison cloud");
        // The cloud must be at least 2.9 across its radius.
        assertTrue(clouds.get(0).m_19743_() >= 2.9F);
        long babies = all(Zombie.class).stream().filter(Zombie::m_6162_).count();
        assertTrue(babies >= SZConfig.BLOATER_MIN_BABIES.get() && babies <= SZConfig.BLOATER_MAX_BABIES.get(), "babies " + babies);
        // The bloater must be gone after bursting.
        assertTrue(bloater.m_213877_(), "the body stays");
    }

    @Test
    void aDefusedBloaterBurstsWithoutGas() {
        BloaterZombie bloater = summon("zenrovel:bloater", BloaterZombie.class, 7.5, 64, 8.5);
        // defuse succeeds once and refuses a second time.
        assertTrue(bloater.defuse());
        assertFalse(bloater.defuse(), "defused twice");
        run("kill @e[type=zenrovel:bloater]");
        tick(5);
        assertTrue(all(AreaEffectCloud.class).isEmpty(), "gas from a defused bloater");
        // Babies still come out even though the gas does not.
        assertFalse(all(Zombie.class).stream().noneMatch(Zombie::m_6162_), "no little ones");
    }

    @Test
    void arrowsDoHalfAPunch() {
        BloaterZombie bloater = summon("zenrovel:bloater", BloaterZombie.class, 7.5, 64, 8.5);
        float before = bloater.m_21223_();
        // An arrow hit of 10 is taken first.
        bloater.m_6469_(level().m_269111_().m_269418_(new Arrow(level(), player()), player()), 10);
        float shot = before - bloater.m_21223_();
        // The hurt cooldown is cleared so the punch of 10 that follows is not ignored.
        bloater.f_19802_ = 0;
        float mid = bloater.m_21223_();
        bloater.m_6469_(level().m_269111_().m_269075_(player()), 10);
        float punched = mid - bloater.m_21223_();
        // The punch must do more than 9, and the arrow about half of it, for example 5 against 10.
        assertTrue(punched > 9 && Math.abs(shot / punched - 0.5f) < 0.01f, "arrow " + shot + ", punch " + punched);
        assertTrue(Shooters.isShooting(player()), "the arrow did not mark a shooter");
    }

    @Test
    void goesToShieldThePackWhenShotAt() {
        for (int z = 7; z <= 9; z++) {
            // Three zombies stand in a row with something on their heads.
            summon("zombie", Zombie.class, 4.5, 64, z + 0.5).m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        BloaterZombie bloater = summon("zenrovel:bloater", BloaterZombie.class, 2.5, 64, 3.5);
        run("tp 14.5 64 8.5");
        player().m_150110_().f_35934_ = true; // the zombies stand and look rather than close in
        boolean shielding = false;
        for (int i = 0; i < 300 && !shielding; i++) {
            // The player is marked as shooting every tick until the bloater's mind turns to
            // SHIELD, for at most 300 ticks.
            Shooters.markShot(player());
            tick(1);
            ZombieMind mind = ZombieMind.get(bloater);
            shielding = mind != null && mind.task == ZombieMind.Activity.SHIELD;
        }
        player().m_150110_().f_35934_ = false;
        assertTrue(shielding, "never went to shield the pack");
    }
}
