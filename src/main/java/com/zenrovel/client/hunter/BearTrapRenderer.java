package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.hunter.BearTrap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a {@link BearTrap} with its {@link BearTrapModel}; the model rattles
 * while the trap has snapped and is not armed.
 */
public class BearTrapRenderer extends EntityRenderer<BearTrap> {

    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/bear_trap.png");

    /**
     * Applied in transform(), so the model is drawn at 85% size.
     */
    public static final float SCALE = 0.85F;

    private final BearTrapModel model;

    public BearTrapRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new BearTrapModel(context.m_174023_(BearTrapModel.LAYER));
        // Shadow radius and strength.
        this.f_114477_ = 0.35F;
        this.f_114478_ = 0.6F;
    }

    @Override
    public void m_7392_(BearTrap trap, float entityYaw, float partialTicks,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Rattle is all or nothing: full rage while the trap has snapped and is not armed, none
        // otherwise.
        float snap = trap.snap() > 0 && !trap.armed() ? 1.0F : 0.0F;
        // Posed before drawing on every frame; the model instance is shared by all traps.
        model.pose(trap.closing(partialTicks), snap, trap.f_19797_ + partialTicks);
        // The push and pop keep the model transform away from the shadow and name tag drawn by the
        // super call.
        pose.m_85836_();
        transform(pose, trap.m_146908_());
        model.m_7695_(pose, buffers.m_6299_(model.m_103119_(TEXTURE)), packedLight,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();
        super.m_7392_(trap, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    /**
     * Maps the model frame into the world: turns it to the trap's yaw, flips x and y
     * while scaling by {@link #SCALE}, and lifts it so the base rests on the ground.
     */
    public static void transform(PoseStack pose, float yaw) {
        // Model space faces the other way from entity yaw, hence 180° minus the yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        // Negative x and y flip the model's downward y axis up while scaling; x is flipped too so
        // the handedness stays right.
        pose.m_85841_(-SCALE, -SCALE, SCALE);
        // Runs after the scale, so -1.501 is in model units. It lifts the model by about 1.28
        // blocks: the base bottom at y 24 × 0.85 = 20.4 units, plus that lift, ends just above the
        // feet.
        pose.m_252880_(0.0F, -1.501F, 0.0F);
    }

    @Override
    public boolean m_5523_(BearTrap trap, Frustum frustum, double camX, double camY, double camZ) {
        // The box is widened so the chain and jaws, which reach outside the hitbox, are not culled
        // while still in view.
        return trap.m_6000_(camX, camY, camZ) && frustum.m_113029_(trap.m_20191_().m_82377_(0.6, 0.4, 0.6));
    }

    @Override
    public ResourceLocation m_5478_(BearTrap trap) {
        return TEXTURE;
    }
}
