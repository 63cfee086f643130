/*
 * Tests fort blocks placed by the console player: stakes that hurt and wear, powder kegs that
 * chain from fire and go off from TNT, a watch fire blessed by holy water and a book, a pitch pot
 * poured on a zombie, a lever-rung resonator, wall shields against arrows, a decoy, a door bar,
 * and an old stakes entity turned into its block. Each test works in its own area so blocks and
 * mobs from one stay out of another's search boxes. hold() empties the inventory before giving so
 * the next use holds that item, and several tests compare static counters with the value read
 * before the action.
 */
package com.zenrovel.fort;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.SZConfig;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** P11: the fort blocks, placed and used by the console player. */
class FortJobTest extends HostTest {
    /**
     * A box 3 wide and 4 high around the point, used to find a mob or entity placed at a block.
     */
    static <T extends Entity> List<T> near(Class<T> c, double x, double y, double z) {
        return level().m_6443_(c, new AABB(x - 1.5, y - 2, z - 1.5, x + 1.5, y + 2, z + 1.5), e -> true);
    }

    static Zombie zombie(int x, int y, int z, boolean still) {
        run("summon zombie " + x + " " + y + " " + z);
        // The search is centred half a block in on x and z; its 1.5 half-width still covers a mob
        // summoned at the block corner.
        Zombie zombie = near(Zombie.class, x + 0.5, y, z + 0.5).get(0);
        zombie.m_21557_(still);
        return zombie;
    }

    /** Empties the hands and gives one item, so the next use holds it. */
    static void hold(String item) {
        player().m_150109_().m_6211_();
        run("give @s " + item);
    }

    static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Test
    void stakesHurtAZombieAndWear() {
        run("tp @s 0 64 -20");
        hold("zenrovel:stakes");
        // useon targets the ground block at y 63; the stakes land on top of it at y 64, where
        // FortIndex finds them.
        assertTrue(run("useon 3 63 -20").contains("CONSUME"));
        assertEquals(FortIndex.Kind.STAKES, FortIndex.at(level(), at(3, 64, -20)));
        Zombie z = zombie(3, 64, -20, false);
        // In 45 ticks, with the zombie free to move, the stakes must hurt it and record at least
        // two hits.
        tick(45);
        assertTrue(z.m_21223_() < 20, "zombie health " + z.m_21223_());
        assertTrue(StakesBlock.hits(level(), at(3, 64, -20)) >= 2);
    }

    @Test
    void kegsChainFromFireAndATntBlastLightsOne() {
        run("tp @s 40 64 0");
        // Two kegs two blocks apart at x 44 and 46; fire at x 43 must set off both, counted as two
        // bursts.
        for (int x : new int[] {44, 46}) {
            hold("zenrovel:powder_keg");
            run("useon " + x + " 63 0");
        }
        int bursts = KegBlast.testBursts;
        run("setblock 43 64 0 minecraft:fire");
        tick(10);
        assertEquals(bursts + 2, KegBlast.testBursts);
        // After both burst no keg remains indexed within 10 blocks of the player.
        assertTrue(FortIndex.near(level(), FortIndex.Kind.KEG, player().m_20182_(), 10).isEmpty());
        run("setblock 50 63 0 minecraft:bedrock");
        hold("zenrovel:powder_keg");
        run("useon 50 63 0");
        // The TNT two blocks from the third keg must add a third burst and leave the keg's spot at
        // y 64 empty.
        run("summon minecraft:tnt 52 64 0");
        tick(100);
        assertEquals(bursts + 3, KegBlast.testBursts);
        assertTrue(level().m_46859_(at(50, 64, 0)));
    }

    @Test
    void holyWaterAndAHallowingBookBlessTheWatchFire() {
        run("tp @s 0 64 40");
        hold("zenrovel:brazier");
        run("useon 0 63 44");
        WatchFireBlockEntity fire = (WatchFireBlockEntity) level().m_7702_(at(0, 64, 44));
        // A fresh brazier is lit with blessing 0; holy water gives level I, and a Hallowing III
        // book raises it to 3, so the radius is the configured base plus 3.
        assertTrue(fire.lit() && fire.blessing() == 0);
        hold("zenrovel:holy_water");
        assertTrue(run("useon 0 64 44").contains("hallowed (level I)"));
        hold("minecraft:enchanted_book{StoredEnchantments:[{id:\"zenrovel:hallowing\",lvl:3s}]}");
        run("useon 0 64 44");
        assertEquals(3, fire.blessing());
        assertEquals(SZConfig.fortBlessingRadiusBase() + 3, fire.radius());
    }

    @Test
    void aBoilingPitchPotPoursOnTheZombieBelow() {
        // Shortens the boil time for this test; set back to -1 at the end.
        SZConfig.testPitchBoil = 10;
        run("tp @s 0 66 -40");
        run("setblock 0 64 -38 minecraft:stone");
        run("setblock 0 65 -38 minecraft:stone");
        hold("zenrovel:pitch_pot");
        run("useon 0 65 -38");
        hold("minecraft:honey_bottle");
        run("useon 0 66 -38");
        hold("minecraft:coal");
        // Honey and then coal load the pot, which the console reports as 1 of 8 loads.
        assertTrue(run("useon 0 66 -38").contains("1 of 8 loads"));
        Zombie z = zombie(0, 64, -37, true);
        tick(30);
        PitchCauldronBlockEntity pot = (PitchCauldronBlockEntity) level().m_7702_(at(0, 66, -38));
        assertTrue(pot.boiling());
        player().m_150109_().m_6211_();
        // An empty-handed use of the boiling pot pours it; two ticks later the still zombie must
        // be hurt, burning and in burning pitch.
        run("useon 0 66 -38");
        tick(2);
        assertTrue(z.m_21223_() < 20 && z.m_20094_() > 0 && PitchPools.inBurningPitch(z));
        SZConfig.testPitchBoil = -1;
    }

    @Test
    void aLeverRingsTheResonatorAndStunsTheZombie() {
        run("tp @s -40 64 0");
        hold("zenrovel:resonator");
        run("useon -44 63 0");
        run("setblock -44 64 -1 minecraft:lever[face=floor]");
        zombie(-44, 64, 3, true);
        int stunned = ResonatorBlock.testStunned;
        player().m_150109_().m_6211_();
        // An empty-handed use flips the lever, and within 5 ticks the resonator must stun the
        // still zombie three blocks away.
        run("useon -44 64 -1");
        tick(5);
        assertEquals(stunned + 1, ResonatorBlock.testStunned);
    }

    @Test
    void theWallShieldStopsAnArrowAtThePlayerBehindIt() {
        run("setblock -40 64 -40 minecraft:stone");
        run("setblock -40 65 -40 minecraft:stone");
        run("setblock -40 64 -41 minecraft:stone");
        hold("zenrovel:wall_shield");
        run("tp @s -39.5 66 -41.5");
        assertTrue(run("useon -40 65 -40").contains("CONSUME"));
        BlockPos shield = FortIndex.all(level(), FortIndex.Kind.SHIELD).get(0);
        // Placed from the north against the stone at -40, 65, -40, the shield is indexed one block
        // south at z -39.
        assertEquals(at(-40, 65, -39), shield);
        run("tp @s -39.5 65 -40.8");
        // The arrow starts 0.7 blocks south of the player and flies north at 1.5 per tick; the
        // player must keep 20 health and the shield must record one hit.
        Arrow arrow = new Arrow(level(), -39.5, 65.8, -40.1);
        arrow.m_20334_(0, 0, -1.5);
        level().m_7967_(arrow);
        tick(3);
        assertEquals(20, player().m_21223_());
        assertEquals(1, WallShieldBlock.hits(level(), shield));
    }

    @Test
    void theWallShieldCoversAPlayerAtTheFrontOfTheParapet() {
        run("setblock -60 64 -60 minecraft:stone");
        hold("zenrovel:wall_shield");
        run("tp @s -59.5 65 -61.5");
        assertTrue(run("useon -60 64 -60").contains("CONSUME"));
        // The player stands at z -59.3, in front of the stone at z -60, and the arrow from z -57.5
        // flies north at him; his health must be unchanged after it.
        run("tp @s -59.5 65 -59.3");
        float health = player().m_21223_();
        Arrow arrow = new Arrow(level(), -59.5, 66.2, -57.5);
        arrow.m_20334_(0, 0, -1.5);
        level().m_7967_(arrow);
        tick(3);
        run("setblock -60 64 -59 minecraft:air");
        assertEquals(health, player().m_21223_());
    }

    @Test
    void aDecoyDummyLuresAZombieAway() {
        run("tp @s 80 64 80");
        hold("zenrovel:decoy_dummy");
        run("useon 88 63 80");
        DecoyDummy dummy = near(DecoyDummy.class, 88.5, 64, 80.5).get(0);
        Zombie z = zombie(88, 64, 90, false);
        // Sixty ticks for the zombie ten blocks south of the dummy to take it as its target.
        tick(60);
        assertSame(dummy, z.m_5448_());
    }

    @Test
    void aDoorBarKeepsTheDoorShut() {
        run("setblock 80 64 -80 minecraft:oak_door[half=lower,facing=north]");
        run("setblock 80 65 -80 minecraft:oak_door[half=upper,facing=north]");
        run("tp @s 80.5 64 -78.5");
        hold("zenrovel:door_bar");
        assertTrue(run("useon 80 64 -80").contains("CONSUME"));
        assertTrue(DoorBars.holds(level(), at(80, 64, -80)));
        player().m_150109_().m_6211_();
        assertTrue(run("useon 80 64 -80").contains("The door is barred"));
        // With the bar on, even an empty-handed use is refused with a barred message and the
        // door's f_52727_ property stays false.
        assertFalse(level().m_8055_(at(80, 64, -80)).m_61143_(net.minecraft.world.level.block.DoorBlock.f_52727_));
    }

    @Test
    void anOldStakesEntityTurnsIntoItsBlock() {
        // Hits 5 on the old entity carry over to the block's hit count, and its WEAR state reads
        // 1.
        run("summon zenrovel:stakes -80 64 80 {Hits:5,Facing:5b}");
        tick(2);
        assertTrue(near(LegacyFortEntity.class, -80, 64, 80).isEmpty());
        assertEquals(5, StakesBlock.hits(level(), at(-80, 64, 80)));
        assertEquals(1, level().m_8055_(at(-80, 64, 80)).m_61143_(StakesBlock.WEAR));
    }
}
