/*
 * Tests when and how special zombies and zombie packs spawn, using SpecialsHost's all and summon
 * helpers. It covers natural spawns of both at night, a pack called by command rising from the
 * ground with one leader, spawn rules tied to the mod day and time of day, and biome spawn lists.
 * It also covers no biting while a zombie emerges, and sweeping pack members far from the player
 * by day. Tests that turn mob spawning on turn it off again once their waiting is done.
 */
package com.zenrovel.horde;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.SpecialsHost;
import com.zenrovel.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.Test;

class SpecialSpawnsJobTest extends SpecialsHost {
    @Test
    void nightBringsSpecialsAndPacks() {
        run("zenrovel day set 6");
        run("gamerule doMobSpawning true");
        player().m_150110_().f_35934_ = true;
        List<Entity> specials = List.of();
        // Ticks in steps of 20, at most 3000 ticks, until both a special zombie and a pack member
        // exist.
        for (int i = 0; i < 150 && (specials.isEmpty() || all(Zombie.class).stream().noneMatch(Packs::member)); i++) {
            tick(20);
            // Pack members are left out of specials, so the two checks below stay separate.
            specials = all(Entity.class).stream().filter(e -> e instanceof SpecialZombie && !Packs.member(e)).toList();
        }
        player().m_150110_().f_35934_ = false;
        run("gamerule doMobSpawning false");
        assertFalse(specials.isEmpty(), "no special zombie spawned at night");
        assertFalse(all(Zombie.class).stream().noneMatch(Packs::member), "no pack came at night");
    }

    @Test
    void packRisesOutOfTheGround() {
        run("zenrovel pack");
        List<Zombie> pack = all(Zombie.class).stream().filter(Packs::member).toList();
        // A pack has 3 to 6 zombies, exactly one of them the leader. Each is still emerging and no
        // closer to the player than NEAR - MEMBER_REACH - 1.
        assertTrue(pack.size() >= 3 && pack.size() <= 6, "pack of " + pack.size());
        assertEquals(1, pack.stream().filter(Packs::isLeader).count());
        for (Zombie z : pack) {
            assertTrue(Emerge.emerging(z) && z.m_20270_(player()) >= PackSpawner.NEAR - PackSpawner.MEMBER_REACH - 1, "member " + z);
        }
        // After ZOMBIE_TICKS + 1 ticks every member must be standing and done emerging.
        tick(Emerge.ZOMBIE_TICKS + 1);
        assertTrue(pack.stream().allMatch(z -> z.m_20089_() == Pose.STANDING && !Emerge.emerging(z)),
                pack.stream().map(z -> z + " " + z.m_20089_()).toList().toString());
    }

    @Test
    void specialsWaitForTheirDayAndPacksForTheNight() {
        // Air is set at y 30 and 31, giving a two-block gap for the brute's spawn check.
        BlockPos at = new BlockPos(20, 30, 20);
        run("setblock 20 30 20 air");
        run("setblock 20 31 20 air");
        run("zenrovel day set 0");
        // On day 0 a natural brute spawn is refused while a spawner spawn is allowed. On day 6 the
        // natural spawn is allowed too.
        assertFalse(SpawnPlacements.m_217074_(ModEntities.BRUTE.get(), level(), MobSpawnType.NATURAL, at, level().f_46441_));
        assertTrue(SpawnPlacements.m_217074_(ModEntities.BRUTE.get(), level(), MobSpawnType.SPAWNER, at, level().f_46441_));
        run("zenrovel day set 6");
        assertTrue(SpawnPlacements.m_217074_(ModEntities.BRUTE.get(), level(), MobSpawnType.NATURAL, at, level().f_46441_));
        run("gamerule doMobSpawning true");
        run("time set 1000");
        tick(1);
        // At time 1000 packs are closed for the reason "day", and at 18000 they are open.
        assertEquals("day", PackSpawner.closed(level()));
        run("time set 18000");
        tick(1);
        assertNull(PackSpawner.closed(level()));
        run("gamerule doMobSpawning false");
    }

    @Test
    void noSpecialsWhereNoZombieSpawns() {
        Biome plains = level().m_9598_().m_175515_(Registries.f_256952_).m_6246_(Biomes.f_48202_);
        Biome mushrooms = level().m_9598_().m_175515_(Registries.f_256952_).m_6246_(Biomes.f_48215_);
        // Plains keep the sapper among their monster spawns, while the mushroom fields list no
        // monsters at all.
        assertTrue(plains.m_47518_().m_151798_(MobCategory.MONSTER).m_146338_().stream().anyMatch(d -> d.f_48404_ == ModEntities.SAPPER.get()));
        assertTrue(mushrooms.m_47518_().m_151798_(MobCategory.MONSTER).m_146338_().isEmpty(), "specials in the mushroom fields");
    }

    @Test
    void noBiteWhileRisingFromTheGround() {
        run("setblock 5 63 5 oak_planks");
        Zombie onPlanks = summon("zombie", Zombie.class, 5.5, 64, 5.5);
        // A zombie on planks cannot begin emerging, and it is removed so it does not join the
        // test.
        assertFalse(Emerge.start(onPlanks, 40), "rose from planks");
        onPlanks.m_146870_();
        run("zenrovel pack");
        Zombie z = all(Zombie.class).stream().filter(Packs::isLeader).findFirst().orElseThrow();
        // Moves the player to 0.8 blocks from the leader along z and makes the player its target,
        // so only emerging can keep it from biting for 30 ticks.
        run("tp " + z.m_20185_() + " " + z.m_20186_() + " " + (z.m_20189_() + 0.8));
        z.m_6710_(player());
        tick(30);
        assertEquals(20.0F, player().m_21223_(), "bitten while still in the ground");
        // Only until the first bite, so the pack does not kill the player for the tests after this one.
        for (int i = 0; i < 60 && player().m_21223_() == 20.0F; i++) tick(1);
        assertTrue(player().m_21223_() < 20.0F, "never bit once out");
    }

    @Test
    void membersFarFromThePlayerByDayAreSwept() {
        run("zenrovel pack");
        List<Zombie> pack = all(Zombie.class).stream().filter(Packs::member).toList();
        run("time set 1000");
        // By day, and with the player moved about 110 blocks away, every pack member must be
        // removed within 201 ticks, and the swept counter must rise by the pack's size.
        run("tp 0 64 110");
        int swept = Packs.swept;
        tick(201);
        assertTrue(pack.stream().allMatch(Entity::m_213877_));
        assertEquals(swept + pack.size(), Packs.swept);
    }
}
