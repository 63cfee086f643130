/*
 * Summons every mod entity type, each with a renderer, and checks that the last frame drew it with
 * vertices; door bar and meat hook need their own setup and are placed separately. Further tests
 * check block entity textures, golem layers that show only once fitted, and that the client holds
 * its own copy of the mutant head and receives its roar.
 */
package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.client.fort.LegacyFortRenderer;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MutantHeadEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** C1: every entity of the mod has a renderer, model and layers, and draws. */
class RenderJobTest extends ClientHostTest {
    @Test
    void everyModEntityDraws() {
        List<String> ids = new ArrayList<>();
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Only types in the zenrovel namespace count.
            if (!id.m_135827_().equals("zenrovel")) continue;
            EntityRenderer<?> r = mc().m_91290_().getRenderers().get(type);
            assertNotNull(r, "no renderer for " + id);
            // The old fort entities only wait to turn into blocks: their renderer draws nothing.
            if (r instanceof LegacyFortRenderer || List.of("meat_hook", "door_bar").contains(id.m_135815_())) continue;
            ids.add(id.toString());
            // In the air, so that thrown things are still flying when the frame is drawn.
            run("summon " + id + " " + (3 + ids.size() % 8 * 3) + " 70 " + ids.size() / 8 * 3);
        }
        // 59 mod entity types minus the 11 skipped ones leave 48 summoned here.
        assertEquals(59 - 11, ids.size());
        // A door bar stays only on a door, and the meat hook only while its butcher holds the chain.
        run("setblock -2 64 0 minecraft:oak_door[half=lower,facing=west]");
        run("setblock -2 65 0 minecraft:oak_door[half=upper,facing=west]");
        run("give @s zenrovel:door_bar");
        // The door bar is used on the lower half of the door just set.
        run("useon -2 64 0");
        ids.add("zenrovel:door_bar");
        run("summon zenrovel:butcher -4 64 4");
        ButcherZombie butcher = level().m_6443_(ButcherZombie.class, player().m_20191_().m_82400_(9), b -> true).get(0);
        // get(0) throws if no butcher is within 9 blocks; the hook is thrown at the player before
        // the tick.
        butcher.throwHook(player());
        ids.add("zenrovel:meat_hook");
        tick(1);
        // Every id, including the two added afterwards, must be drawn with more than zero vertices
        // in the frame of that one tick.
        for (String id : ids) {
            var d = drawn(id);
            assertNotNull(d, id + " was not drawn");
            assertTrue(d.vertices() > 0, id + " drew nothing");
        }
    }

    @Test
    void blockEntitiesDrawThroughTheirRenderers() {
        run("tp @s 300 64 0");
        tick(1);
        run("setblock 302 64 -6 zenrovel:pitch_pot");
        run("setblock 304 64 -6 zenrovel:resonator");
        run("setblock 306 64 -6 zenrovel:sapper_mine");
        tick(1);
        // Block entity drawings are keyed by block id plus " (block entity)".
        assertTrue(textures(drawn("zenrovel:pitch_pot (block entity)")).contains("zenrovel:textures/entity/pitch_pot.png"));
        assertTrue(textures(drawn("zenrovel:resonator (block entity)")).contains("zenrovel:textures/entity/resonator.png"));
        assertTrue(textures(drawn("zenrovel:sapper_mine (block entity)")).contains("zenrovel:textures/entity/sapper_mine.png"));
    }

    @Test
    void golemsWearTheirLayersOnlyWhenFitted() {
        run("tp @s -300 64 0");
        tick(1);
        run("summon minecraft:snow_golem -302 64 0.5");
        tick(1);
        // A plain snow golem's drawing has one part; after blue ice is used on it, some texture
        // path contains "ice".
        assertEquals(1, drawn("minecraft:snow_golem").parts().size(), "a plain snow golem has no ice");
        run("give @s minecraft:blue_ice");
        run("interact");
        tick(1);
        assertTrue(textures(drawn("minecraft:snow_golem")).stream().anyMatch(t -> t.contains("ice")), "no ice layer");
        run("summon minecraft:iron_golem -298 64 0.5");
        run("give @s zenrovel:copper_golem_armor");
        run("interact");
        tick(1);
        // The interaction with the armor in hand must add a texture containing "copper".
        assertTrue(textures(drawn("minecraft:iron_golem")).stream().anyMatch(t -> t.contains("copper")), "no copper plates");
    }

    @Test
    void theMutantHeadGapesWhenItsRoarReachesTheClient() {
        run("tp @s 0 64 300");
        tick(1);
        player().m_150109_().m_6211_();
        run("give @s zenrovel:mutant_head");
        run("useon 2 63 300");
        run("setblock 3 64 300 minecraft:lever[face=floor]");
        tick(10);
        MutantHeadEntity head = level().m_6443_(MutantHeadEntity.class, player().m_20191_().m_82400_(8), h -> true).get(0);
        // The client's entity is looked up by id through f_91073_ and must be a separate object
        // from the server's.
        MutantHeadEntity copy = (MutantHeadEntity) mc().f_91073_.m_6815_(head.m_19879_());
        assertNotSame(head, copy, "the client draws the server's head");
        // Using the lever beside the head makes it roar; up to 20 ticks are allowed for roarTicks
        // on the client copy to rise above 0.
        run("useon 3 64 300");
        for (int i = 0; i < 20 && copy.roarTicks == 0; i++) tick(1);
        assertTrue(copy.roarTicks > 0, "the roar event did not reach the client's head");
        assertNotNull(drawn("zenrovel:mutant_head"));
    }
}
