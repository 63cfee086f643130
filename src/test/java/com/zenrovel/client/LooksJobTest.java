/*
 * Spawns vanilla and mod mobs at spots 200 blocks apart and checks, through the textures each
 * drawing used, that the mod's looks follow their state: a captain's standard and rage eyes, a
 * cowboy's horse cloth, a villager's timed sign. Two tests compare camera angles with the player's
 * own angles to catch a blast shake and a stun sway. The last test calls WarriorLook.of directly,
 * without the client.
 */
package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.client.merc.VillagerSigns;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.WarriorLook;

import net.minecraft.client.Camera;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** C2: the looks the mod puts on vanilla zombies and on the view. */
class LooksJobTest extends ClientHostTest {
    /**
     * Returns the first mob of the type within 8 blocks of the player's box and throws if there is
     * none.
     */
    private static <T extends Mob> T near(Class<T> type) {
        return level().m_6443_(type, player().m_20191_().m_82400_(8), m -> true).get(0);
    }

    @Test
    void captainWearsHisStandardAndRagesRed() {
        run("tp @s 0 64 200");
        tick(1);
        run("give @s zenrovel:captain_spawn_egg");
        // The egg is used on the block below, so the captain stands at y 64 beside the player.
        run("useon 2 63 200");
        tick(1);
        Mob captain = near(net.minecraft.world.entity.monster.Zombie.class);
        // The captain is drawn as a vanilla zombie: his warrior texture and banner base show, with
        // no rage eyes yet.
        var look = textures(drawn("minecraft:zombie"));
        assertTrue(look.contains("zenrovel:textures/entity/warrior_looks.png"), look.toString());
        assertTrue(look.contains("minecraft:textures/entity/banner/base.png"), "no standard: " + look);
        assertFalse(look.contains(RageEyesLayer.EYES.toString()));
        run("give @s minecraft:diamond_sword");
        // His blows would kill the player before the rage: the player is made invulnerable.
        player().m_150110_().f_35934_ = true;
        // At most 8 rounds, each waiting 20 ticks, moving the player one block short of the
        // captain on x and attacking; the loop stops once health drops below half of m_21233_.
        for (int i = 0; i < 8 && captain.m_21223_() >= captain.m_21233_() / 2; i++) {
            tick(20);
            run("tp @s " + (captain.m_20185_() - 1) + " " + captain.m_20186_() + " " + captain.m_20189_());
            run("attack");
        }
        tick(1);
        // f_35934_ is set back to false so later tests run with it off.
        player().m_150110_().f_35934_ = false;
        assertTrue(RageClient.raging(captain), "the rage packet did not reach the client");
        assertTrue(textures(drawn("minecraft:zombie")).contains(RageEyesLayer.EYES.toString()), "no rage eyes");
    }

    @Test
    void aBigBlastShakesTheViewOnlyWithinReach() {
        run("tp @s 0 64 -200");
        tick(1);
        Camera camera = mc().f_91063_.m_109153_();
        // A shell of Kind 2 placed 40 blocks off must leave m_90589_ equal to m_146909_ after 12
        // ticks.
        run("summon zenrovel:mortar_shell 40 66 -200 {Kind:2b}");
        tick(12);
        assertEquals(player().m_146909_(), camera.m_90589_(), "a blast 40 blocks off shook the view");
        // At 12 blocks, the largest gap over the next 12 ticks must exceed 0.3.
        run("summon zenrovel:mortar_shell 12 66 -200 {Kind:2b}");
        float most = 0;
        for (int i = 0; i < 12; i++) {
            tick(1);
            most = Math.max(most, Math.abs(camera.m_90589_() - player().m_146909_()));
        }
        assertTrue(most > 0.3F, "the view did not shake: " + most);
    }

    @Test
    void stunSwaysTheViewAndHoldsTheLegs() {
        run("tp @s 200 64 0");
        tick(1);
        // The key is held so that f_108567_ reads 1 before the stun.
        mc().f_91066_.f_92085_.m_7249_(true);
        tick(1);
        assertEquals(1F, mc().f_91074_.f_108618_.f_108567_, "walking forward");
        // The 60-tick effect outlasts the 10 checked ticks; in each one f_108567_ must stay 0
        // while the largest yaw gap between camera and player is kept.
        player().m_7292_(new MobEffectInstance(ModEffects.STUNNED.get(), 60));
        float sway = 0;
        String seen = "";
        for (int i = 0; i < 10; i++) {
            seen += tick(1);
            assertEquals(0F, mc().f_91074_.f_108618_.f_108567_, "a stunned player walked");
            sway = Math.max(sway, Math.abs(mc().f_91063_.m_109153_().m_90590_() - player().m_146908_()));
        }
        // Released before the assertions, so a failure does not leave the key held.
        mc().f_91066_.f_92085_.m_7249_(false);
        assertTrue(sway > 0.5F, "the view did not sway: " + sway);
        assertTrue(seen.contains("[hud] effect zenrovel:stunned"), "no stun icon on the HUD: " + seen);
    }

    @Test
    void aCowboysHorseWearsItsCloth() {
        run("tp @s -200 64 0");
        tick(1);
        run("summon minecraft:zombie_horse -198 64 0");
        run("summon zenrovel:cowboy -198 64 2");
        tick(1);
        String cloth = "zenrovel:textures/entity/cowboy_cloth.png";
        assertFalse(textures(drawn("minecraft:zombie_horse")).contains(cloth), "a wild horse wears no cloth");
        ZombieHorse horse = near(ZombieHorse.class);
        // m_7998_ must return true; before it, the same horse is drawn without the cloth.
        assertTrue(near(CowboyZombie.class).m_7998_(horse, true));
        tick(1);
        assertTrue(textures(drawn("minecraft:zombie_horse")).contains(cloth), "a cowboy's horse wears its cloth");
    }

    @Test
    void aWarningVillagerShowsHisSignUntilItRunsOut() {
        run("tp @s 200 64 200");
        tick(1);
        run("summon minecraft:villager 202 64 200");
        tick(1);
        String warn = VillagerSigns.WARN.toString();
        assertFalse(textures(drawn("minecraft:villager")).contains(warn));
        // As a librarian's warning sends it.
        ModNetwork.sendVillagerSign(near(Villager.class), (byte) 0, 30);
        String seen = tick(1);
        assertTrue(textures(drawn("minecraft:villager")).contains(warn), "no warning sign");
        assertTrue(seen.lines().anyMatch(l -> l.startsWith("[render] minecraft:villager by VillagerRenderer now:") && l.contains(warn)), "the sign's look was not printed: " + seen);
        // Thirty more ticks, 31 after sending, must be enough for the sign to end and the plain
        // look to be printed.
        seen = tick(30);
        assertFalse(textures(drawn("minecraft:villager")).contains(warn), "the sign outlived its time");
        assertTrue(seen.lines().anyMatch(l -> l.startsWith("[render] minecraft:villager by VillagerRenderer now:") && !l.contains(warn)), "the plain look was not printed again: " + seen);
    }

    @Test
    void theLookFollowsTheGear() {
        ItemStack sword = new ItemStack(Items.f_42383_), none = ItemStack.f_41583_;
        ItemStack banner = NestBanner.banner(NestBanner.WAR_BANNER, -2), helmet = new ItemStack(Items.f_42468_);
        // The arguments are held item, m_7998_-free gear slots as passed here: second slot,
        // helmet, and back banner.
        assertEquals(WarriorLook.BANDANA, WarriorLook.of(sword, none, none, none));
        assertEquals(WarriorLook.HAT, WarriorLook.of(sword, new ItemStack(Items.f_42740_), none, none));
        assertEquals(0, WarriorLook.of(sword, none, helmet, none), "a helmet hides the headgear");
        // The flags add up: a banner with no helmet gives BACK_BANNER plus TRICORN, while a helmet
        // keeps only BACK_BANNER.
        assertEquals(WarriorLook.BACK_BANNER + WarriorLook.TRICORN, WarriorLook.of(sword, none, none, banner));
        assertEquals(WarriorLook.BACK_BANNER, WarriorLook.of(sword, none, helmet, banner));
        // With f_42385_ held, even a banner gives 0.
        assertEquals(0, WarriorLook.of(new ItemStack(Items.f_42385_), none, none, banner), "a miner is no warrior");
    }
}
