package com.zenrovel.hunter;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player input on the siege engines: the swap-hands key switches the ridden ballista's side,
 * and clicking a mortar's gunner cranks the mortar.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BallistaEvents {
    private BallistaEvents() {
    }

    @SubscribeEvent
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        if (event.getEntity() instanceof Player player && player.m_20202_() instanceof Ballista ballista && ballista.m_6084_()) {
            // Cancelled on both sides so the hands never swap while riding a live ballista. Only
            // the server switches the side.
            event.setCanceled(true);
            if (!player.m_9236_().f_46443_) {
                ballista.switchSide(); // server side only
            }
        }
    }

    @SubscribeEvent
    public static void onClickGunner(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        // Not while riding the mortar, sneaking, or holding something it loads.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getTarget() instanceof Player gunner
                && gunner.m_20202_() instanceof Mortar seat
                && seat.m_6084_()
                && player.m_20202_() != seat
                && !player.m_36341_()
                && !seat.loads(player.m_21205_())
                && seat.mayCrank(player)) {
            if (!player.m_9236_().f_46443_) {
                seat.crank(player);
            }
            // Cancelled on the client too, so the normal interaction with the gunner does not run.
            event.setCanceled(true);
            // The client reports success so the arm swings. The server reports consume.
            event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().f_46443_));
            return;
        }
    }

}
