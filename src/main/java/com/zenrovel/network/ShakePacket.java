package com.zenrovel.network;

import com.zenrovel.client.EmergeClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** A ground shake: kicks the screen of players near a point. */
public record ShakePacket(float x, float y, float z, float strength, int ticks) {

    /** Players farther than this from the shake do not receive it. */
    public static final double RANGE = 32.0;

    /** How many players within range a shake was counted for, fake players
     * included. */
    public static int testSent;

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(x);
        buf.writeFloat(y);
        buf.writeFloat(z);
        buf.writeFloat(strength);
        buf.m_130130_(ticks);
    }

    public static ShakePacket decode(FriendlyByteBuf buf) {
        return new ShakePacket(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EmergeClient
                .kick(x, y, z, strength, ticks));
    }

    /** Sends the shake to every real player within {@link #RANGE} of {@code where}. */
    public static void send(ServerLevel world, Vec3 where, float strength, int ticks) {
        var pkt = new ShakePacket((float) where.f_82479_, (float) where.f_82480_, (float) where.f_82481_, strength, ticks);
        for (ServerPlayer p : world.m_6907_()) {
            // Squared distances are compared to avoid a square root. Example: a player 33 blocks
            // away gives 1089, above 1024, so they are skipped.
            if (p.m_20238_(where) > RANGE * RANGE) {
                continue;
            }
            testSent++;
            // Fake players have no client connection, so sending to them is skipped even though
            // they are counted above.
            if (!(p instanceof FakePlayer)) {
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }
}
