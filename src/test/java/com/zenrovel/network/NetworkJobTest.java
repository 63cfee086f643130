/*
 * Sends packets over the mod's channel in both directions inside one process and checks the state
 * each handler leaves. Setup starts the client launcher in a temporary game directory and confirms
 * the client side, so packets the server sends to the player are handled in this JVM. The tests
 * cover server-to-client packets, a rider's key sent to the server, and the size caps in the
 * packet codecs.
 */
package com.zenrovel.network;

import static org.junit.jupiter.api.Assertions.*;

import com.zenrovel.HostTest;
import com.zenrovel.client.CommandClient;
import com.zenrovel.client.CowboyCloth;
import com.zenrovel.client.RageClient;
import com.zenrovel.client.WarMapClient;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.network.ModNetwork.BallistaPacket;
import com.zenrovel.network.ModNetwork.CommandPacket;
import com.zenrovel.network.ModNetwork.WarMapPacket;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The zenrovel:main channel, with the client launcher on the other side of it. */
class NetworkJobTest extends HostTest {
    /**
     * JUnit creates this directory once for the class, before the static setup that uses it.
     */
    @TempDir
    static Path game;

    /** Hides HostTest's start: the client launcher loads the mod for the client and starts the server under it. */
    @BeforeAll
    static void startHost() {
        net.minecraft.client.main.Main.start(game);
        assertEquals(Dist.CLIENT, FMLEnvironment.dist);
    }

    private static Entity summon(String type) {
        run("summon " + type + " 3 64 0");
        // Finds the first entity within 8 of the player whose m_20675_ string ends with the part
        // after the colon, such as zombie for minecraft:zombie; get(0) throws if none is found.
        return level().m_6443_(Entity.class, player().m_20191_().m_82400_(8),
                e -> e.m_6095_().m_20675_().endsWith(type.substring(type.indexOf(':') + 1))).get(0);
    }

    @Test
    void serverPacketsReachTheClient() {
        run("zenrovel bloodmoon start");
        // This is checked with no tick after the command, so the packet must be handled before run
        // returns.
        assertTrue(ModNetwork.clientBloodMoon, "blood moon packet");
        run("zenrovel bloodmoon stop");
        assertFalse(ModNetwork.clientBloodMoon);

        Entity zombie = summon("minecraft:zombie");
        ModNetwork.sendRage(zombie, true, (byte) 2);
        assertTrue(RageClient.raging(zombie));
        assertEquals(2, RageClient.pose(zombie));
        ModNetwork.sendCommand(zombie, new Vec3(5.5, 64, -2), new int[] {zombie.m_19879_()});
        assertEquals(new Vec3(5.5, 64, -2), CommandClient.target(zombie));

        Entity horse = summon("minecraft:horse");
        ModNetwork.sendMountCloth(horse, DyeColor.RED.m_41060_());
        assertEquals(DyeColor.RED, CowboyCloth.of(horse.m_19879_()));

        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player()),
                new WarMapPacket(4, 2, 7, new byte[WarMapPacket.CELLS], (short) 3, new byte[6], "Steve"));
        assertEquals("Steve", WarMapClient.sheet(4, 2).owner());
    }

    @Test
    void riderKeysReachTheServer() {
        Ballista ballista = (Ballista) summon("zenrovel:ballista");
        player().m_20329_(ballista);
        int side = ballista.side();
        ModNetwork.sendBallista(BallistaPacket.SWITCH);
        assertNotEquals(side, ballista.side());
        player().m_8127_();
        ModNetwork.sendBallista(BallistaPacket.SWITCH);
        // If SWITCH flips between two sides, an accepted second key would bring back the starting
        // side and fail this check.
        assertNotEquals(side, ballista.side(), "a key from a player on foot is ignored");
    }

    @Test
    void codecsCapWhatTheyCarry() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        new CommandPacket(1, 0, 0, 0, new int[11]).encode(buf);
        // Eleven takers come back capped at MAX_TAKERS.
        assertEquals(CommandPacket.MAX_TAKERS, CommandPacket.decode(buf).takers().length);
        new WarMapPacket(1, 1, 1, new byte[WarMapPacket.CELLS], (short) 0, new byte[40], "x").encode(buf);
        WarMapPacket map = WarMapPacket.decode(buf);
        // The 40 mark bytes come back as MAX_MARKS triples.
        assertEquals(WarMapPacket.MAX_MARKS * 3, map.marks().length);
        assertEquals("x", map.owner());
        // Both decodes read exactly what was encoded, so no bytes are left behind the dropped
        // takers and marks.
        assertEquals(0, buf.readableBytes());
        // A 33-character owner makes encode throw.
        assertThrows(RuntimeException.class, () -> new WarMapPacket(1, 1, 1, new byte[WarMapPacket.CELLS],
                (short) 0, new byte[0], "n".repeat(33)).encode(buf));
    }
}
