/*
 * Removes the experience drop of any living entity whose persistent data carries the SzMowed flag.
 */
package com.zenrovel.hunter;

import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mobs flagged as mowed drop no experience. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class MowerEvents {
    private MowerEvents() {}

    /**
     * Lowest priority runs after other listeners, so their changes to the amount cannot bring the
     * experience back.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExperience(LivingExperienceDropEvent event) {
        // A missing flag reads as false, so unflagged mobs drop experience as normal.
        if (event.getEntity().getPersistentData().m_128471_("SzMowed")) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }
}
