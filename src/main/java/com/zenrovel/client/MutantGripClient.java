package com.zenrovel.client;

import com.zenrovel.entity.MutantGrip;
import com.zenrovel.entity.MutantZombie;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws a player held by a mutant at the mutant's grip position, when that spot is close to where the player
 * is drawn and the player's box fits there.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class MutantGripClient {

    private MutantGripClient() {
    }

    /**
     * Largest distance, in blocks, between the drawn position and the grip position at which the player's
     * model is moved to the grip.
     */
    public static final double FOLLOW = 1.5;

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        // Leave the local player alone while a screen is open, such as the inventory preview.
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player is skipped while a screen is open; other held players are still
        // moved.
        if (player == mc.f_91074_ && mc.f_91080_ != null) {
            return;
        }
        // A player not held by any mutant is drawn normally.
        MutantZombie mutant = MutantGrip.holder(player);
        if (mutant == null) {
            return;
        }
        float partial = event.getPartialTick();
        Vec3 feet = mutant.gripFeet(partial);
        Vec3 drawn = player.m_20318_(partial);
        // Only move the model when the grip position is near and the player's box, raised slightly, fits there.
        if (feet.m_82557_(drawn) > FOLLOW * FOLLOW
                || !player.m_9236_().m_45756_(player,
                player.m_20191_().m_82386_(feet.f_82479_ - player.m_20185_(), feet.f_82480_ - player.m_20186_()
                        + 0.02, feet.f_82481_ - player.m_20189_()))) {
            return;
        }
        // The shift is relative to the drawn (interpolated) position, because the pose stack is
        // already placed there.
        event.getPoseStack().m_85837_(feet.f_82479_ - drawn.f_82479_, feet.f_82480_ - drawn.f_82480_, feet.f_82481_ - drawn.f_82481_);
    }
}
