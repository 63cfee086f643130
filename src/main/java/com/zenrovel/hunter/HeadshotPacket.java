/*
 * Carries a headshot effect to clients as an entity id plus a direction of three floats. encode
 * and decode must keep one field order, and handle gives the decoded record to the client-side
 * effect.
 */
package com.zenrovel.hunter;

import com.zenrovel.client.hunter.HeadshotFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A headshot kill: the head of {@code entity} flies off along (dx, dy, dz) on tracking clients. */
public record HeadshotPacket(int entity, float dx, float dy, float dz) {

    public void encode(FriendlyByteBuf buf) {
        // decode reads the fields back in this exact order; changing one side alone shifts every
        // later value.
        buf.m_130130_(entity);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
    }

    public static HeadshotPacket decode(FriendlyByteBuf buf) {
        return new HeadshotPacket(buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The effect code is reached only on the client distribution, so a dedicated server never
        // touches it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeadshotFx.accept(this));
    }
}
