package com.zenrovel.nest.scout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.nest.GrownNest;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.hq.Dossiers;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** N12: a scout sketches the player's base and the headquarters hangs the war map. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScoutJobTest extends GrownNest {
    static Nest n;
    static BlockPos base;

    @BeforeAll
    static void nest() {
        n = grow(30, 5);
        // The player's base, a hundred blocks off the claim: a stone hut with a chest and a furnace.
        base = new BlockPos(n.claim().m_162399_() + 100, 64, n.gate().m_123343_());
        int x = base.m_123341_(), z = base.m_123343_();
        run("tp @s " + x + " 64 " + z);
        tick(20);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The outer ring has walls from y 64 to 66. The inner 3 by 3 gets only y 66, a
                // roof over two hollow layers.
                for (int y = Math.abs(dx) == 2 || Math.abs(dz) == 2 ? 64 : 66; y <= 66; y++) {
                    run("setblock " + (x + dx) + " " + y + " " + (z + dz) + " minecraft:cobblestone");
                }
            }
        }
        // The chest and furnace stand inside the hollow, one block either side of the centre.
        run("setblock " + (x + 1) + " 64 " + z + " minecraft:chest");
        run("setblock " + (x - 1) + " 64 " + z + " minecraft:furnace");
    }

    @Test
    @Order(1)
    void aScoutSketchesTheBaseUnseenAndHandsItIn() {
        // How much he draws in a stay depends on where he comes out unseen and how often he is
        // frightened off: his stay is lengthened so that luck cannot cut the sketch short.
        SZConfig.testScoutMaxTicks = 12000;
        String out = run("zenrovel nest scout " + n.id + " Player");
        assertTrue(out.contains("sends a scout to Player's base"), out);
        // The visit is kept here because n.scout.visit is cleared when the scout goes home.
        Scouts.Visit v = n.scout.visit;
        // The player sits in the hut: the scout comes out where he is unseen, sketches, leaves and walks home.
        for (int i = 0; i < 120 && n.scout.visit != null; i++) tick(100);
        assertTrue(Scouts.testOut >= 1, "No scout came out");
        // The stay is set back before the sketch checks, so a failed check there does not lengthen
        // later stays.
        SZConfig.testScoutMaxTicks = -1;
        // A whole sketch is 16 tiles, the same "16 of 16 tiles" that the map command reports in
        // test 3.
        assertEquals(16, v.sketch.tileIds.size(), "The sketch is not whole");
        assertEquals(1, n.scout.done, run("zenrovel nest scout " + n.id));
        NestMemory.TargetMemory t = WarMaps.near(n, base);
        assertTrue(t != null && t.map != null && t.map.drawnCount() == 16, "The sketch was not handed to the war maps");
        Dossiers.Entry e = n.dossiers.find(player().m_20148_());
        assertTrue(e != null && e.mapped >= 0, "The dossier does not note the visit");
    }

    @Test
    @Order(2)
    void aKilledScoutIsLostDropsItsNotesAndTheNestWaits() {
        run("zenrovel nest scout " + n.id + " Player");
        // This waits at most 100 rounds of 20 ticks for the scout's body to appear.
        for (int i = 0; i < 100 && Scouts.body(n) == null; i++) tick(20);
        // The box is taken before the kill because the body is gone afterwards.
        AABB around = Scouts.body(n).m_20191_().m_82400_(4);
        run("kill @e[type=zenrovel:scout]");
        tick(2);
        assertTrue(n.scout.visit == null && n.scout.lost == 1, run("zenrovel nest scout " + n.id));
        assertTrue(level().m_6443_(ItemEntity.class, around, i -> ScoutNotes.is(i.m_32055_())).size() == 1, "No notes dropped");
        String out = run("zenrovel nest scout " + n.id);
        // A lost scout leaves the nest with no scout for today.
        assertTrue(out.contains("The scout died on day") && !Scouts.has(n, Chronicle.day(level())), out);
    }

    @Test
    @Order(3)
    void theWarMapOfTheBaseHangsInTheHeadquarters() {
        String out = run("zenrovel nest map " + n.id);
        assertTrue(out.contains("drew a war map of Player's base") && out.contains("16 of 16 tiles"), out);
        // The hall's rooms find their places and are dug while a player keeps the nest warm from nearby.
        run("tp @s " + (n.claim().m_162399_() + 40) + " 64 " + n.gate().m_123343_());
        // This waits at most 200 rounds of 100 ticks for the headquarters to hang the map.
        for (int i = 0; i < 200 && !sheetUp(); i++) tick(100);
        assertTrue(sheetUp(), run("zenrovel nest info " + n.id + " hq"));
    }

    /**
     * The map is up when the hq extra exists, its state is 2 and a war map entity lies within 32
     * blocks of its first cell.
     */
    static boolean sheetUp() {
        Extra hq = NestExtras.of(n, "hq");
        return hq != null && hq.state == 2 && !level().m_45976_(WarMapEntity.class,
                new AABB(BlockPos.m_122022_(hq.cells[0])).m_82400_(32)).isEmpty();
    }
}
