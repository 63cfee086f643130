package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.BloaterZombie;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Bloater plus the arrows and swords stuck in it. The arrows come from the entity's arrow count
 * and are placed on parts of the model, so they ride along while the blob slams and waddles.
 */
public class BloaterRenderer extends MobRenderer<BloaterZombie, BloaterModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/bloater.png");

    public BloaterRenderer(EntityRendererProvider.Context context) {
        super(context, new BloaterModel(context.m_174023_(BloaterModel.LAYER)), 0.8f);
        this.m_115326_(new StuckArrowsLayer(this, context.m_174022_()));
        this.m_115326_(new StuckSwordsLayer(this, context.m_174025_()));
    }

    @Override
    public ResourceLocation m_5478_(BloaterZombie bloater) {
        return TEXTURE;
    }

    /**
     * Draws swords stuck in the Bloater: one in the torso, one in the side of the belly, or both, chosen
     * from the entity's UUID.
     */
    private static class StuckSwordsLayer extends RenderLayer<BloaterZombie, BloaterModel> {

        /** Sword model scale. */
        private static final float SCALE = 0.85f;
        /** How far the sword is sunk along its blade axis, so it looks anchored rather than resting on the surface. */
        private static final float BURY = 0.3f;
        /** Orientations for the two sword mounts, computed once. */
        private static final Quaternionf BACK = aim(new Vector3f(-0.2f, 0.45f, -1f), new Vector3f(1f, 0f, 0f));
        private static final Quaternionf SIDE = aim(new Vector3f(1f, 0.35f, 0.25f), new Vector3f(0f, 0f, 1f));

        private final ItemRenderer itemRenderer;
        /** The sword stack to draw, created on first render. */
        private ItemStack sword = ItemStack.f_41583_;

        StuckSwordsLayer(RenderLayerParent<BloaterZombie, BloaterModel> parent, ItemRenderer itemRenderer) {
            super(parent);
            this.itemRenderer = itemRenderer;
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, BloaterZombie bloater,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // The stack is created lazily instead of in a static field, so the item registry is
            // only touched once rendering starts.
            if (this.sword.m_41619_()) {
                this.sword = new ItemStack(Items.f_42383_);
            }

            // Derived from the UUID so the mounts stay the same every frame.
            int mount = Math.floorMod(bloater.m_20148_().hashCode(), 3);

            BloaterModel model = this.m_117386_();
            if (mount != 1) {
                draw(poseStack, buffer, packedLight, bloater, model.body(), 3f, -12f, 5f, BACK);
            }
            if (mount != 0) {
                draw(poseStack, buffer, packedLight, bloater, model.belly(), -11f, 0f, -1f, SIDE);
            }
        }

        /**
         * @param x the x of the point the sword sits at, in pixels
         * @param y the y of that point, in pixels
         * @param z the z of that point, in pixels
         * @param aim the rotation turning the sword's up-axis onto its blade direction
         */
        private void draw(PoseStack poseStack, MultiBufferSource buffer, int packedLight, BloaterZombie bloater,
                          ModelPart part, float x, float y, float z, Quaternionf aim) {
            poseStack.m_85836_();
            this.m_117386_().translateToPart(part, poseStack);
            // The mount point is in pixels and is converted to blocks because translateToPart
            // leaves the stack in block units.
            poseStack.m_252880_(x / 16f, y / 16f, z / 16f);
            poseStack.m_252781_(aim);
            poseStack.m_85841_(SCALE, SCALE, SCALE);
            // The bury offset comes after the scale, so it is measured in sword-model units along
            // the blade's own axis.
            poseStack.m_252880_(0f, -BURY, 0f);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(45f));
            this.itemRenderer.m_269491_(bloater, this.sword, ItemDisplayContext.NONE, false, poseStack, buffer,
                    bloater.m_9236_(), packedLight, OverlayTexture.f_118083_, bloater.m_19879_());
            poseStack.m_85849_();
        }

        /**
         * Quaternion carrying local +Y onto {@code up}, with {@code hint} deciding how the sword rolls around
         * that axis. All vector work runs here, never per frame.
         */
        private static Quaternionf aim(Vector3f up, Vector3f hint) {
            Vector3f y = up.normalize(new Vector3f());
            // The hint must not be parallel to up; otherwise the cross product is zero and
            // normalizing it gives NaN.
            Vector3f x = y.cross(hint, new Vector3f()).normalize();
            // x and y are already unit and at right angles, so z comes out as a unit vector and
            // the matrix is orthonormal, as setFromNormalized needs.
            Vector3f z = x.cross(y, new Vector3f());
            return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
        }
    }

    /**
     * Draws the entity's stuck arrows, placed deterministically from the arrow count and the entity id, so
     * they keep their spots from frame to frame.
     */
    private static class StuckArrowsLayer extends RenderLayer<BloaterZombie, BloaterModel> {

        private final EntityRenderDispatcher dispatcher;

        StuckArrowsLayer(RenderLayerParent<BloaterZombie, BloaterModel> parent, EntityRenderDispatcher dispatcher) {
            super(parent);
            this.dispatcher = dispatcher;
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, BloaterZombie bloater,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            int count = bloater.m_21234_();
            if (count <= 0) {
                return;
            }

            BloaterModel model = this.m_117386_();
            // The seed is the entity id, and parts and spots are drawn in a fixed order, so each
            // arrow keeps its spot every frame. Adding an arrow leaves the earlier ones in place.
            RandomSource random = RandomSource.m_216335_(bloater.m_19879_());
            for (int i = 0; i < count; i++) {
                ModelPart part = model.randomArrowPart(random);
                float[] spot = model.randomArrowSpot(part, random);

                poseStack.m_85836_();
                model.translateToPart(part, poseStack);
                poseStack.m_252880_(spot[0] / 16f, spot[1] / 16f, spot[2] / 16f);

                // Lie the arrow along the spot's direction by giving it the matching yaw and pitch,
                // then draw it at the translated origin.
                float dx = spot[3];
                float dy = spot[4];
                float dz = spot[5];
                Arrow deco = new Arrow(bloater.m_9236_(), bloater.m_20185_(), bloater.m_20186_(), bloater.m_20189_());
                // The yaw comes from atan2 of x over z and the pitch from the vertical part
                // against the horizontal length, converted to degrees; 57.295776 is 180/π.
                deco.m_146922_((float) (Math.atan2(dx, dz) * 57.295776f));
                deco.m_146926_((float) (Math.atan2(dy, Mth.m_14116_(dx * dx + dz * dz)) * 57.295776f));
                // The previous rotation is set to match, so interpolating with partialTick cannot
                // turn the arrow between frames.
                deco.f_19859_ = deco.m_146908_();
                deco.f_19860_ = deco.m_146909_();

                // The arrow is drawn at offset zero because the pose stack already holds the part
                // transform and the spot.
                this.dispatcher.m_114384_(deco, 0.0, 0.0, 0.0, 0.0f, partialTick, poseStack, buffer, packedLight);
                poseStack.m_85849_();
            }
        }
    }
}
