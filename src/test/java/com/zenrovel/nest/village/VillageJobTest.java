/*
 * Checks raids on villages and villager kills by a grown nest, through game commands, ticks and
 * the mod's registries. Setup grows one nest that both tests share. The raid test builds an
 * eight-villager village and a two-villager hamlet, starts a raid at night and polls the raid held
 * in NestManager.bank. The kill test has a nest raider strike an adult and a baby villager.
 */
package com.zenrovel.nest.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.nest.GrownNest;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** N13: a village found by its bell, raided by the nest; villagers a nest zombie kills. */
class VillageJobTest extends GrownNest {
    static Nest n;
    /**
     * bell is fixed in setup; hamlet is set only by the raid test, offset from the bell.
     */
    static BlockPos bell, hamlet;

    @BeforeAll
    static void nest() {
        n = grow(30, 5);
        // With its pens dug, the nest's next nights bring a cowboy and a jailer.
        run("zenrovel nest grow " + n.id + " 2");
        bell = new BlockPos(n.claim().m_162399_() + 70, 64, n.gate().m_123343_());
    }

    @Test
    void villagersMeetAtTheirBellAndTheNestRaidsThem() {
        // The raiders come out at the village's edge, in the sight of a player in the village.
        run("tp @s " + bell.m_123341_() + " 64 " + (bell.m_123343_() - 3));
        tick(20);
        run("setblock " + bell.m_123341_() + " 64 " + bell.m_123343_() + " minecraft:bell");
        // Eight villagers stand in a row beside the bell, at offsets 3 to 10; the registry must
        // count exactly these eight as adults.
        for (int i = 0; i < 8; i++) {
            run("summon minecraft:villager " + (bell.m_123341_() + 3 + i) + " 64 " + (bell.m_123343_() + 2));
        }
        // Two villagers at a bell of their own are too few to count as a village.
        hamlet = bell.m_7918_(-20, 0, 30);
        run("setblock " + hamlet.m_123341_() + " 64 " + hamlet.m_123343_() + " minecraft:bell");
        for (int i = 0; i < 2; i++) {
            run("summon minecraft:villager " + (hamlet.m_123341_() + 2) + " 64 " + (hamlet.m_123343_() + i));
        }
        // The village must be learned before the raid command runs; the checks below expect it
        // from this bell and none from the hamlet's.
        tick(60);
        run("time set 14000");
        String out = run("zenrovel raid village fast");
        assertTrue(out.contains("raids the village") && out.contains(bell.m_123341_() + " 64 " + bell.m_123343_()), out);
        VillageRegistry.Village v = VillageRegistry.of(level()).byBell(bell.m_121878_());
        assertNull(VillageRegistry.of(level()).byBell(hamlet.m_121878_()), "Two villagers made a village");
        assertNotNull(v, "The village was not learned");
        assertEquals(8, v.adults);
        VillageRaid raid = NestManager.bank(level(), n).village;
        assertNotNull(raid, "No raid out");
        // Cowboys that come home empty-handed leave the village unraided: the nest is sent again.
        for (int a = 0; a < 3 && raid.taken == 0; a++) {
            for (int i = 0; i < 40 && raid.taken == 0 && NestManager.bank(level(), n).village == raid; i++) {
                tick(100);
            }
            if (raid.taken == 0 && a < 2) {
                run("zenrovel raid village fast");
                if (NestManager.bank(level(), n).village != null) raid = NestManager.bank(level(), n).village;
            }
        }
        assertTrue(raid.taken > 0, "The cowboys took nobody: " + raid.stage);
    }

    @Test
    void aNestZombieKillsAVillagerIntoAZombieButNotABaby() {
        // On hard difficulty vanilla zombies always turn a villager they kill; on normal they do
        // so only sometimes, which would make the count below unreliable.
        run("difficulty hard");
        BlockPos at = player().m_20183_().m_7918_(0, 0, -20);
        Zombie z = EntityType.f_20501_.m_20615_(level());
        z.m_7678_(at.m_123341_(), at.m_123342_(), at.m_123343_(), 0, 0);
        z.m_21557_(true);
        level().m_7967_(z);
        // Linking as a RAIDER makes this zombie one of the nest's.
        NestPopulation.link(level(), n, z, Job.RAIDER, true);
        Villager adult = villager(at, false), baby = villager(at, true);
        adult.m_6469_(level().m_269111_().m_269333_(z), 100);
        baby.m_6469_(level().m_269111_().m_269333_(z), 100);
        AABB box = new AABB(at).m_82400_(4);
        // Exactly one zombie villager must be within 4 of the spot: the adult's, and none from the
        // baby.
        assertEquals(1, level().m_45976_(ZombieVillager.class, box).size(), "Not one zombie villager");
        assertTrue(!adult.m_6084_() && !baby.m_6084_());
    }

    private static Villager villager(BlockPos at, boolean baby) {
        Villager v = EntityType.f_20492_.m_20615_(level());
        v.m_7678_(at.m_123341_() + 1, at.m_123342_(), at.m_123343_(), 0, 0);
        // The baby flag is set before the villager joins the level.
        v.m_6863_(baby);
        level().m_7967_(v);
        return v;
    }
}
