package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.SpecialZombie;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Render adjustment for plain zombies sleeping on a cot (bed orientation UP):
 * before rendering, the pose stack is shifted back along the zombie's facing
 * and turned to its yaw; after rendering, the same transform is undone.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class CotPose {
    private CotPose() {}

    /**
     * Only plain zombies count, not SpecialZombie types, and only when sleeping with bed
     * orientation UP.
     */
    private static boolean onCot(LivingEntity entity) {
        return entity instanceof Zombie
                && !(entity instanceof SpecialZombie)
                && entity.m_217003_(Pose.SLEEPING)
                && entity.m_21259_() == Direction.UP;
    }

    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (onCot(entity)) turn(event.getPoseStack(), entity, true);
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        if (onCot(entity)) turn(event.getPoseStack(), entity, false);
    }

    /**
     * Post undoes Pre exactly, with the rotation first and then the reverse shift, in mirror
     * order. The stack stays balanced only if onCot gives the same answer in both events.
     */
    private static void turn(PoseStack pose, LivingEntity entity, boolean on) {
        float yaw = entity.m_146908_();
        // (dx, dz) is the facing unit vector. Yaw 0 gives (0, 1).
        float dx = -Mth.m_14031_(yaw * 0.017453292F);
        float dz = Mth.m_14089_(yaw * 0.017453292F);
        // Shift distance: the standing eye height, less 0.1.
        float back = entity.m_20236_(Pose.STANDING) - 0.1F;
        if (on) {
            pose.m_252880_(-dx * back, 0.0F, -dz * back);
            pose.m_252781_(Axis.f_252436_.m_252977_(90.0F - yaw));
        } else {
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw - 90.0F));
            pose.m_252880_(dx * back, 0.0F, dz * back);
        }
    }
}
