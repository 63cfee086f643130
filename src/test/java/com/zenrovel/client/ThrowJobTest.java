package com.zenrovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrovel.hunter.ThrownHolyWater;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** P8 from the client launcher: the client's use spends its own copy, so the server throws the bottle and the client hears it. */
class ThrowJobTest extends ClientHostTest {
    @Test
    void aSplashHolyWaterIsThrownAndHeard() {
        run("give @s zenrovel:splash_holy_water");
        // The same live list is read again after use, so the sublist from before holds only the
        // sounds the throw caused.
        List<ResourceLocation> heard = mc().m_91106_().engine().played;
        int before = heard.size();
        run("use");
        assertEquals(1, level().m_6443_(ThrownHolyWater.class, player().m_20191_().m_82400_(4), e -> true).size(), "no bottle thrown");
        assertTrue(player().m_21205_().m_41619_(), "the bottle is still in hand");
        // Only sounds added after the count are searched, so earlier throws cannot satisfy this
        // check.
        assertTrue(heard.subList(before, heard.size()).contains(new ResourceLocation("entity.splash_potion.throw")), "the throw was not heard: " + heard);
    }
}
