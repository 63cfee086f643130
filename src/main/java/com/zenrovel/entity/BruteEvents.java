package com.zenrovel.entity;

import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cancels fall damage for entities flagged as thrown, clearing the flag on landing.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BruteEvents {
    private BruteEvents() {}

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Forge persistent data survives saves, so a thrown mob keeps its flag until it next
        // lands.
        net.minecraft.nbt.CompoundTag tag = event.getEntity().getPersistentData();
        if (tag.m_128471_("zenrovel_thrown")) {
            // The flag is removed on the first fall event, so only one landing is forgiven per
            // throw.
            tag.m_128473_("zenrovel_thrown");
            // Cancel the fall damage entirely.
            event.setDamageMultiplier(0.0F);
        }
    }
}
