package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the meat hook as its item, turned to hang along its chain, and draws sagging chains between points.
 */
public class MeatHookRenderer extends EntityRenderer<MeatHook> {

    /** Scale the hook item is drawn at. */
    public static final float SCALE = 0.55F;

    /**
     * Vanilla chain block texture, repeated along the drawn chain.
     */
    private static final ResourceLocation CHAIN_TEXTURE = new ResourceLocation("textures/block/chain.png");
    /** Width of the drawn chain, in blocks, and the chain length one texture repeat covers. */
    public static final float CHAIN_WIDTH = 0.140625F;
    public static final float CHAIN_REPEAT = 0.75F;

    private final ItemRenderer itemRenderer;
    /** Created on first render. */
    private ItemStack hook = ItemStack.f_41583_;

    public MeatHookRenderer(EntityRendererProvider.Context context) {
        super(context);
        itemRenderer = context.m_174025_();
    }

    @Override
    public void m_7392_(MeatHook meatHook, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // A hook stuck in the camera entity is not drawn in first person.
        Entity in = meatHook.getHookedIn();
        // Skipped only when the hook is stuck in the camera entity and the camera is in first
        // person.
        if (in != null && in == f_114476_.f_114358_.m_90592_() && f_114476_.f_114360_.m_92176_().m_90612_()) {
            return;
        }
        // The item stack is built lazily because the registered item may not exist when the
        // renderer is constructed.
        if (hook.m_41619_()) {
            hook = new ItemStack(ModItems.MEAT_HOOK.get());
        }

        Vec3 at = meatHook.renderPos(partialTick);
        Vec3 own = new Vec3(
                Mth.m_14139_(partialTick, meatHook.f_19854_, meatHook.m_20185_()),
                Mth.m_14139_(partialTick, meatHook.f_19855_, meatHook.m_20186_()),
                Mth.m_14139_(partialTick, meatHook.f_19856_, meatHook.m_20189_()));
        pose.m_85836_();
        // The pose starts at the interpolated entity position, so offsetting by the difference
        // draws the hook at its render position, which can differ from where the entity is.
        pose.m_85837_(at.f_82479_ - own.f_82479_, at.f_82480_ - own.f_82480_, at.f_82481_ - own.f_82481_);
        // The columns of the axes matrix are orthonormal, which setFromNormalized needs.
        pose.m_252781_(new Quaternionf().setFromNormalized(axes(meatHook, at, partialTick)));
        pose.m_85841_(SCALE, SCALE, SCALE);
        itemRenderer.m_269128_(hook, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_,
                pose, buffers, meatHook.m_9236_(), meatHook.m_19879_());
        pose.m_85849_();

        // The superclass call handles the name tag drawing.
        super.m_7392_(meatHook, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The hook's eye: the point along its local Y axis, out from its drawn position, where the chain meets it.
     */
    public static Vec3 eyePos(MeatHook meatHook, float partialTick) {
        Vec3 at = meatHook.renderPos(partialTick);
        Vector3f eye = axes(meatHook, at, partialTick).getColumn(1, new Vector3f())
                .mul(0.375F * SCALE);
        return at.m_82520_(eye.x(), eye.y(), eye.z());
    }

    /**
     * The hook's orientation: local +Y points back along the chain; while the hook is not stuck in anything,
     * local +Z faces the camera.
     */
    private static Matrix3f axes(MeatHook meatHook, Vec3 at, float partialTick) {
        Vec3 back = towardsChain(meatHook, at, partialTick);

        // A hooked hook keeps an upright orientation so it does not spin to follow the camera.
        if (meatHook.getState() != MeatHook.State.HOOKED) {
            Vec3 toCamera = Minecraft.m_91087_().f_91063_.m_109153_()
                    .m_90583_().m_82546_(at);
            // With the camera sitting on the hook, no facing direction exists, so the upright axes
            // are used.
            if (toCamera.m_82556_() > 1.0E-6) {
                return facing(back, toCamera);
            }
        }
        return upright(back);
    }

    /**
     * Unit direction from the hook to the butcher's hand, or straight up when there is no butcher.
     */
    private static Vec3 towardsChain(MeatHook meatHook, Vec3 at, float partialTick) {
        ButcherZombie butcher = meatHook.butcher();
        Vec3 fist = butcher == null
                ? at.m_82520_(0.0, 1.0, 0.0)
                : new Vec3(
                Mth.m_14139_(partialTick, butcher.f_19854_, butcher.m_20185_()),
                // Roughly the height of his hand.
                Mth.m_14139_(partialTick, butcher.f_19855_, butcher.m_20186_()) + 1.35,
                Mth.m_14139_(partialTick, butcher.f_19856_, butcher.m_20189_()));
        Vec3 back = fist.m_82546_(at);
        // Falls back to straight up when the hand and hook coincide, which avoids normalizing a
        // zero vector.
        return back.m_82556_() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : back.m_82541_();
    }

    /** Axes with Y along the chain and X as close to world up as Y allows. */
    private static Matrix3f upright(Vec3 back) {
        Vector3f y = new Vector3f((float) back.f_82479_, (float) back.f_82480_, (float) back.f_82481_);
        // Removes the part of world up that lies along Y, leaving X perpendicular to the chain.
        Vector3f x = new Vector3f(0.0F, 1.0F, 0.0F).sub(new Vector3f(y).mul(y.y()));
        if (x.lengthSquared() < 1.0E-4F) {
            // When the chain is vertical, the projection vanishes and world +X is used.
            x.set(1.0F, 0.0F, 0.0F);
        }
        x.normalize();
        Vector3f z = new Vector3f(x).cross(y);
        return new Matrix3f(x, y, z);
    }

    /** Axes with Z toward the camera and Y along the chain, made perpendicular to Z. */
    private static Matrix3f facing(Vec3 back, Vec3 toCamera) {
        Vector3f z = new Vector3f((float) toCamera.f_82479_, (float) toCamera.f_82480_, (float) toCamera.f_82481_).normalize();
        Vector3f y = new Vector3f((float) back.f_82479_, (float) back.f_82480_, (float) back.f_82481_);
        y.sub(new Vector3f(z).mul(y.dot(z)));
        if (y.lengthSquared() < 1.0E-4F) {
            // The chain points at the camera: fall back to world up, then to +Z.
            y.set(0.0F, 1.0F, 0.0F).sub(new Vector3f(z).mul(z.y()));
            if (y.lengthSquared() < 1.0E-4F) {
                y.set(0.0F, 0.0F, 1.0F);
            }
        }
        y.normalize();
        // X = Y × Z completes a right-handed orthonormal basis.
        return new Matrix3f(new Vector3f(y).cross(z), y, z);
    }

    /**
     * Draws a chain from {@code from} to {@code to} as two crossed textured strips, sagging by {@code sag}
     * blocks at the middle, with the light blended between the two ends.
     */
    public static void renderChain(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to,
                                   int lightFrom, int lightTo, float sag) {
        double length = to.m_82546_(from).m_82553_();
        // Chains shorter than a millimetre are not drawn, since they would yield no direction.
        if (length < 0.001) {
            return;
        }
        // Three segments per block, between 2 and 72; the texture repeats by arc length.
        int segments = Mth.m_14045_(Mth.m_14165_(length * 3.0), 2, 72);

        Vec3[] points = new Vec3[segments + 1];
        double walked = 0.0;
        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            // Parabolic sag, deepest at the middle.
            points[i] = from.m_165921_(to, t).m_82520_(0.0, -sag * 4.0F * t * (1.0F - t), 0.0);
            if (i > 0) {
                walked += points[i].m_82554_(points[i - 1]);
            }
        }

        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(CHAIN_TEXTURE));
        PoseStack.Pose last = pose.m_85850_();
        Vec3 previous = from;
        // V starts at minus the total arc length in repeats, so it reaches 0 at the far end; the
        // texture is anchored at the "to" end.
        float v = (float) -(walked / CHAIN_REPEAT);
        for (int i = 1; i <= segments; i++) {
            float t = (float) i / segments;
            Vec3 next = points[i];
            Vec3 dir = next.m_82546_(previous);
            double gap = dir.m_82553_();
            if (gap < 1.0E-5) {
                // Zero-length segments are skipped and keep the same V, avoiding division by zero.
                continue;
            }
            dir = dir.m_82490_(1.0 / gap);
            Vec3 across = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
            // Vertical segments make the cross product with up vanish, so X is used instead.
            across = across.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : across.m_82541_();
            // The second strip is perpendicular to both the direction and the first strip, which
            // gives the crossed look.
            Vec3 across2 = dir.m_82537_(across).m_82541_();
            float v2 = v + (float) (gap / CHAIN_REPEAT);

            int light0 = lerpLight((float) (i - 1) / segments, lightFrom, lightTo);
            int light1 = lerpLight(t, lightFrom, lightTo);
            // Each strip samples its own band of U (0–0.1875 and 0.1875–0.375) from the chain
            // texture.
            strip(buffer, last, previous, next, across, 0.00F, 0.1875F, v, v2, light0, light1);
            strip(buffer, last, previous, next, across2,
                    0.1875F, 0.375F, v, v2, light0, light1);

            previous = next;
            v = v2;
        }
    }

    private static void strip(VertexConsumer buffer, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 across,
                              float u0, float u1, float v0, float v1, int light0, int light1) {
        Vec3 half = across.m_82490_(0.5 * CHAIN_WIDTH);
        vertex(buffer, pose, a.m_82546_(half), u0, v0, light0);
        vertex(buffer, pose, a.m_82549_(half), u1, v0, light0);
        vertex(buffer, pose, b.m_82549_(half), u1, v1, light1);
        vertex(buffer, pose, b.m_82546_(half), u0, v1, light1);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 at,
                               float u, float v, int light) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        buffer.m_252986_(matrix, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /** Interpolates block and sky light separately between two packed light values. */
    private static int lerpLight(float t, int from, int to) {
        // Block and sky light are unpacked, blended, and repacked separately, because blending the
        // packed int directly would mix the two fields.
        int block = Math.round(Mth.m_14179_(t, LightTexture.m_109883_(from), LightTexture.m_109883_(to)));
        int sky = Math.round(Mth.m_14179_(t, LightTexture.m_109894_(from), LightTexture.m_109894_(to)));
        return LightTexture.m_109885_(block, sky);
    }

    @Override
    public ResourceLocation m_5478_(MeatHook meatHook) {
        // The block atlas is returned because the hook is drawn as an item from that atlas.
        return InventoryMenu.f_39692_;
    }
}
