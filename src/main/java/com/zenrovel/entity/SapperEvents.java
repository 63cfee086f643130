package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.hunter.KeptBarrels;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks a {@link SapperZombie}'s block-breaking blast: door bars and kept
 * barrels get their say about the affected blocks, then the sapper takes
 * the rubble.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class SapperEvents {

    private SapperEvents() {
    }

    /**
     * LOWEST priority, so every other listener has already changed the affected-block list before
     * door bars, barrels and the sapper see it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getExplosion().getExploder() instanceof SapperZombie sapper)) return;
        // Only blasts that break blocks, and only when blocks are not set to drop.
        if (!event.getExplosion().m_254884_() || SZConfig.dropBlocks()) return;
        if (event.getLevel() instanceof ServerLevel level) {
            DoorBars.holdBlast(level, event.getExplosion(), event.getAffectedBlocks());
            KeptBarrels.spillBlast(level, event.getExplosion(), event.getAffectedBlocks());
        }
        // This runs even when the level is not a ServerLevel, and it takes whatever blocks are
        // left in the list after the two hooks above.
        sapper.takeRubble(event.getAffectedBlocks());
    }
}
