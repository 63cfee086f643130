package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MeatHook;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renderer for the butcher: its own texture, an armor layer, the hook layer,
 * and a held-item layer that keeps the left hand empty while the hook is in
 * use. While the chain is out, it draws the chain from the left fist to the
 * hook (the hook itself renders as its own entity).
 */
public class ButcherRenderer extends HumanoidMobRenderer<ButcherZombie, ButcherModel> {

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/butcher.png");

    /** The fist's offset in the left arm's frame, in blocks. */
    private static final float FIST_X = 0.0625f;
    private static final float FIST_Y = 0.625f;

    /** Chain sag per block of span while THROWN; the chain is taut while PULLING. */
    private static final float THROWN_SLACK = 0.04f;

    public ButcherRenderer(EntityRendererProvider.Context context) {
        super(context,
                new ButcherModel(context.m_174023_(ButcherModel.LAYER)), 0.55f);
        // Replace the stock held-item layer with one that hides the left
        // hand's item while the hook is in use.
        for (int i = 0; i < f_115291_.size(); i++) {
            if (f_115291_.get(i) instanceof ItemInHandLayer) {
                f_115291_.set(i, new MeatHandLayer(this, context.m_234598_()));
            }
        }
        // HumanoidMobRenderer adds no armor layer of its own.
        m_115326_(new HumanoidArmorLayer(this,
                new HumanoidModel(context.m_174023_(ModelLayers.f_171226_)),
                new HumanoidModel(context.m_174023_(ModelLayers.f_171227_)),
                context.m_266367_()));
        m_115326_(new ButcherHookLayer(this, context.m_174025_()));
    }

    @Override
    public ResourceLocation m_5478_(ButcherZombie entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(ButcherZombie entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        MeatHook hook = entity.clientHook();
        // The hook entity may be absent on the client even when the state says the chain is out;
        // without it there is nothing to draw to.
        if (hook == null || !chainOut(entity)) {
            return;
        }
        // Interpolated entity position; the chain is drawn relative to it.
        Vec3 origin = new Vec3(
                Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
        Vec3 eye = MeatHookRenderer.eyePos(hook, partialTick);
        Vec3 fist = fist(entity, partialTick);
        // Slack grows with the hook's distance, 0.04 per block, capped at 0.6; e.g. a 10-block
        // span sags 0.4 and anything past 15 blocks sags 0.6.
        float slack = entity.getHookState() == ButcherZombie.HookState.PULLING
                ? 0f : (float) Math.min(0.6, eye.m_82554_(origin) * THROWN_SLACK);
        // The chain's far end takes the light at the hook's block so it does not stay lit by the
        // butcher's position when the hook is in the dark.
        int eyeLight = LevelRenderer.m_109541_(entity.m_9236_(), BlockPos.m_274446_(eye));
        // Both ends are passed relative to the interpolated entity position, matching the pose
        // stack the entity render was drawn in.
        MeatHookRenderer.renderChain(poseStack, buffer, fist,
                eye.m_82546_(origin), packedLight, eyeLight, slack);
    }

    /**
     * The left fist relative to the entity position: replays the renderer's
     * body rotation, flip and offset, then the left arm's pose, and transforms
     * the fist offset through it.
     */
    private Vec3 fist(ButcherZombie entity, float partialTick) {
        PoseStack pose = new PoseStack();
        // These steps mirror the living-entity renderer's transform: body yaw turn, the -1,-1 flip
        // and the 1.501 lift, so the fist lands where the arm is drawn.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                180f - Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_)));
        pose.m_85841_(-1f, -1f, 1f);
        pose.m_252880_(0f, -1.501f, 0f);
        // Reads the left arm's pose from the model's last setup, so this must run after super has
        // posed it for this frame.
        m_7200_().f_102812_.m_104299_(pose);
        Vector3f fist = pose.m_85850_().m_252922_()
                .transformPosition(new Vector3f(FIST_X, FIST_Y, 0f));
        return new Vec3(fist.x(), fist.y(), fist.z());
    }

    /**
     * Keeps rendering while the chain is in view, even when the butcher
     * himself is not.
     */
    @Override
    public boolean m_5523_(ButcherZombie entity, Frustum camera, double x, double y, double z) {
        // The frustum test is widened to the box between butcher and hook, grown by one block, so
        // a chain crossing the view still draws when both ends are off-screen.
        if (super.m_5523_(entity, camera, x, y, z)) {
            return true;
        }
        MeatHook hook = entity.clientHook();
        return hook != null && chainOut(entity)
                && camera.m_113029_(
                        new AABB(entity.m_20182_(), hook.m_20182_()).m_82400_(1.0));
    }

    /** Whether the chain is out: thrown or being pulled in. */
    private static boolean chainOut(ButcherZombie entity) {
        ButcherZombie.HookState state = entity.getHookState();
        return state == ButcherZombie.HookState.THROWN
                || state == ButcherZombie.HookState.PULLING;
    }

    /** Held-item layer that hides the left hand's item while the hook is wound up or out. */
    private static class MeatHandLayer extends ItemInHandLayer<ButcherZombie, ButcherModel> {
        MeatHandLayer(RenderLayerParent<ButcherZombie, ButcherModel> parent,
                      ItemInHandRenderer itemInHandRenderer) {
            super(parent, itemInHandRenderer);
        }

        @Override
        protected void m_117184_(LivingEntity entity, ItemStack stack,
                                 ItemDisplayContext displayContext, HumanoidArm arm,
                                 PoseStack poseStack, MultiBufferSource buffer, int light) {
            // The left hand works the hook, so it draws no item during the
            // wind-up or while the chain is out.
            if (arm == HumanoidArm.LEFT && entity instanceof ButcherZombie butcher
                    && (butcher.getHookState() == ButcherZombie.HookState.WINDUP
                            || ButcherRenderer.chainOut(butcher))) {
                return;
            }
            super.m_117184_(entity, stack, displayContext, arm,
                    poseStack, buffer, light);
        }
    }
}
