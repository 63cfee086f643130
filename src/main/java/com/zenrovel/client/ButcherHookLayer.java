package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.registry.ModItems;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** Renders the butcher's meat hook: hung from the body while ready, held in the arm during the wind-up. */
public class ButcherHookLayer extends RenderLayer<ButcherZombie, ButcherModel> {

    /** Hook placement on the body and on the arm. */
    private static final float BELT_SCALE = 0.55F;
    private static final float FIST_SCALE = 0.5F;
    private static final float BELT_X = 0.3375F;
    private static final float BELT_Y = 7.0F / 16.0F;
    private static final float BELT_Z = 1.0F / 16.0F;
    private static final float FIST_X = 1.0F / 16.0F;
    private static final float FIST_Y = 19.0F / 32.0F;
    /** Half-turn about the diagonal axis so the hook hangs down. */
    private static final Quaternionf HANG = new Quaternionf()
            .rotationAxis((float) Math.PI, 0.70710677F, 0.0F, -0.70710677F);
    /** Offset that seats the hook's grip at the attachment point. */
    public static final float EYE_X = -0.03F;
    public static final float EYE_Y = 0.375F;

    private final ItemRenderer itemRenderer;
    /**
     * The stack is built lazily on the first render, which keeps registry lookup out of the
     * constructor.
     */
    private ItemStack hook = ItemStack.f_41583_;

    public ButcherHookLayer(RenderLayerParent<ButcherZombie, ButcherModel> parent, ItemRenderer itemRenderer) {
        super(parent);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        ButcherZombie butcher, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        var hookState = butcher.getHookState();
        // In every other hook state nothing is drawn here.
        if (hookState != ButcherZombie.HookState.READY && hookState != ButcherZombie.HookState.WINDUP) return;
        if (hook.m_41619_()) hook = new ItemStack(ModItems.MEAT_HOOK.get());
        poseStack.m_85836_();
        float scale;
        if (hookState == ButcherZombie.HookState.READY) {
            // On the body, swaying with the walk.
            m_117386_().f_102810_.m_104299_(poseStack);
            poseStack.m_252880_(BELT_X, BELT_Y, BELT_Z);
            poseStack.m_252781_(Axis.f_252529_
                    .m_252961_(Mth.m_14089_(limbSwing * 0.6662F) * 0.4F * limbSwingAmount));
            scale = BELT_SCALE;
        } else {
            // In the arm, swung back and forth as the wind-up builds.
            m_117386_().f_102812_.m_104299_(poseStack);
            poseStack.m_252880_(FIST_X, FIST_Y, 0.0F);
            poseStack.m_252781_(Axis.f_252529_
                    .m_252961_(Mth.m_14031_(ageInTicks * 1.7F) * 0.4F * butcher.getWindup(partialTick)));
            scale = FIST_SCALE;
        }
        // Rotation, then scale, then offset: the offset is therefore in the item's scaled, rotated
        // space, so changing the order moves the grip away from the attachment point.
        poseStack.m_252781_(HANG);
        poseStack.m_85841_(scale, scale, scale);
        // Seat the grip at the attachment point, after the hang rotation and scale.
        poseStack.m_252880_(-EYE_X, -EYE_Y, 0.0F);
        // The entity id is the seed, so each butcher's hook renders the same from one frame to the
        // next.
        itemRenderer.m_269491_(butcher, hook, ItemDisplayContext.NONE, false, poseStack,
                bufferSource, butcher.m_9236_(), packedLight, OverlayTexture.f_118083_, butcher.m_19879_());
        poseStack.m_85849_();
    }
}
