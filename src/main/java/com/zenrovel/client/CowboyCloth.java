package com.zenrovel.client;

import com.zenrovel.network.ModNetwork;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.DyeColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side store: horse entity id -> cloth color, filled from
 * {@link ModNetwork.MountClothPacket}. The cowboy-zombie fallback color
 * is decided at render time, not stored.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class CowboyCloth {
    private CowboyCloth() {}

    /** Cap so abandoned ids can't grow the map. */
    public static final int MAX = 256;

    /**
     * Insertion order, not access order, so get() does not refresh an entry; accept() re-inserts
     * to move an id to the tail. Once 256 is exceeded, the oldest entry is evicted.
     */
    private static final Map<Integer, DyeColor> CLOTHS =
            new LinkedHashMap<>(64, 0.75F, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, DyeColor> eldest) {
                    return size() > MAX;
                }
            };

    public static void accept(ModNetwork.MountClothPacket packet) {
        // An out-of-range dye clears the horse's cloth. Only 0..15 map to a DyeColor id.
        if (packet.dye() < 0 || packet.dye() > 15) {
            CLOTHS.remove(packet.horse());
        } else {
            CLOTHS.remove(packet.horse()); // refresh to the tail
            CLOTHS.put(packet.horse(), DyeColor.m_41053_(packet.dye()));
        }
    }

    /** @return the color, or null when no cloth state arrived. */
    @Nullable
    public static DyeColor of(int horseId) {
        return CLOTHS.get(horseId);
    }

    public static int size() {
        return CLOTHS.size();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids repeat across relogs; stale colors must not carry over.
        CLOTHS.clear();
    }
}
