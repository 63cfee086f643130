/*
 * Renders the mortar cart and the ropes to its haulers. The model is posed from the turret's yaw
 * relative to the body, pitch, recoil, wheel turn and whether shells remain. It is then drawn
 * inside a pushed pose, with a sideways shudder while f_20916_ is positive and a slow roll once
 * worn past 0.4. Afterwards, each of two lanes whose rope target resolves to an entity gets a
 * rope, with both ends expressed relative to the cart's interpolated position. rope builds each
 * ribbon section by section through pair.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zenrovel.entity.ZombieMortar;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the zombie mortar and the two ropes running from its shafts to its haulers.
 */
public class ZombieMortarRenderer extends EntityRenderer<ZombieMortar> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/zombie_mortar.png");

    /** Shaft centreline height above the cart origin — the rope's attach point. */
    public static final double SHAFT_Y = 0.65;
    /** Rope's attach point on a hauler's neck, above the hauler's own origin. */
    public static final double HAULER_Y = 0.95;
    /** Neck sits 0.25 back along the hauler's facing. */
    public static final double HAULER_BACK = 0.25;
    /** Wheel radius. */
    public static final float WHEEL_R = 0.375F;

    private final ZombieMortarModel model;

    public ZombieMortarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new ZombieMortarModel(ctx.m_174023_(ZombieMortarModel.LAYER));
        this.f_114477_ = 0.9F;
        this.f_114478_ = 0.8F;
    }

    @Override
    public void m_7392_(ZombieMortar cart, float yaw, float partialTicks, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        float bodyYaw = Mth.m_14189_(partialTicks, cart.f_20884_, cart.f_20883_);
        float headYaw = Mth.m_14189_(partialTicks, cart.f_20886_, cart.f_20885_);
        float pitch = Mth.m_14179_(partialTicks, cart.f_19860_, cart.m_146909_());
        // The recoil counter is smoothed by partialTicks, clamped at 0 and divided by 8; for
        // example, recoil 4 at partialTicks 0.5 gives 0.4375.
        float recoil = Math.max(0.0F, cart.recoil - partialTicks) / 8.0F;

        // The factor 0.017453292 is π/180, turning the degree angles into radians; the head yaw is
        // taken relative to bodyYaw before conversion.
        model.pose(Mth.m_14177_(headYaw - bodyYaw) * 0.017453292F, pitch * 0.017453292F,
                recoil, Mth.m_14179_(partialTicks, cart.wheelO, cart.wheel), cart.shells() > 0);

        VertexConsumer verts = buffers.m_6299_(model.m_103119_(TEXTURE));
        int overlay = OverlayTexture.m_118090_(0.0F, cart.f_20916_ > 0 || cart.f_20919_ > 0);

        pose.m_85836_();
        if (cart.f_20916_ > 0) {
            // shudder scales the side jitter down as f_20916_ runs out; for example, 5 at
            // partialTicks 0 gives 0.5, so the x offset peaks at 0.015.
            float shudder = (cart.f_20916_ - partialTicks) / 10.0F;
            pose.m_252880_(Mth.m_14031_((cart.f_19797_ + partialTicks) * 2.3F) * 0.03F * shudder,
                    0, 0);
        }
        // A badly damaged cart wobbles slowly from side to side, harder the more worn it is.
        float lame = 1.0F - cart.m_21223_() / Math.max(1.0F, cart.m_21233_());
        // lame is the missing fraction of m_21233_, and max(1, …) keeps a zero maximum from
        // dividing by zero. The roll starts only above 0.4 and grows with wear; at lame 0.7 its
        // amplitude is 1.75.
        if (lame > 0.4F) {
            pose.m_252781_(Axis.f_252403_.m_252977_(
                    Mth.m_14031_((cart.f_19797_ + partialTicks) * 0.35F) * 2.5F * lame));
        }
        // Shudder and wobble are applied before the body transform and the draw, and they are
        // popped afterwards so the ropes below do not inherit them.
        LawnmowerRenderer.transform(pose, bodyYaw);
        model.m_7695_(pose, verts, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        pose.m_85849_();

        // Ropes run from the front of each shaft to its hauler's neck, relative to the cart.
        Vec3 tail = new Vec3(
                Mth.m_14139_(partialTicks, cart.f_19854_, cart.m_20185_()),
                Mth.m_14139_(partialTicks, cart.f_19855_, cart.m_20186_()),
                Mth.m_14139_(partialTicks, cart.f_19856_, cart.m_20189_()));
        float rad = bodyYaw * 0.017453292F;
        // side is forward turned a quarter turn in the xz plane; at yaw 0, forward is (0,0,1) and
        // side is (1,0,0).
        Vec3 forward = new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
        Vec3 side = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
        for (int lane = 0; lane < 2; lane++) {
            // A lane whose rope target does not resolve to an entity is skipped, so the cart may
            // draw one rope or none.
            Entity hauler = cart.m_9236_().m_6815_(cart.ropeTo(lane));
            if (hauler == null) {
                continue;
            }
            // Each rope starts 1.6 ahead along forward, 0.45 to the lane's side, at SHAFT_Y.
            Vec3 from = forward.m_82490_(1.6)
                    .m_82549_(side.m_82490_(lane == 0 ? 0.45 : -0.45))
                    .m_82520_(0, SHAFT_Y, 0);
            float haulerYaw = Mth.m_14189_(partialTicks, hauler.f_19859_, hauler.m_146908_()) * 0.017453292F;
            // The hitch is the hauler's interpolated position raised by HAULER_Y and offset by
            // HAULER_BACK along its yaw; subtracting tail below makes it cart-relative, like from.
            Vec3 hitch = new Vec3(
                    Mth.m_14139_(partialTicks, hauler.f_19854_, hauler.m_20185_()),
                    Mth.m_14139_(partialTicks, hauler.f_19855_, hauler.m_20186_()),
                    Mth.m_14139_(partialTicks, hauler.f_19856_, hauler.m_20189_()))
                    .m_82520_(Mth.m_14031_(haulerYaw) * HAULER_BACK, HAULER_Y, -Mth.m_14089_(haulerYaw) * HAULER_BACK);
            rope(pose, buffers, from, hitch.m_82546_(tail), light);
        }
        super.m_7392_(cart, yaw, partialTicks, pose, buffers, light);
    }

    /**
     * Draws a sagging rope from {@code from} to {@code to} as a ribbon of 24 sections,
     * once for each face.
     */
    private static void rope(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to,
                             int light) {
        float dx = (float) (to.f_82479_ - from.f_82479_);
        float dy = (float) (to.f_82480_ - from.f_82480_);
        float dz = (float) (to.f_82481_ - from.f_82481_);
        float horizontalSq = dx * dx + dz * dz;
        // Ends closer than 0.001 horizontally are skipped, because the width offsets are derived
        // from the horizontal span.
        if (horizontalSq < 1.0E-6F) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(from.f_82479_, from.f_82480_, from.f_82481_);
        VertexConsumer verts = buffers.m_6299_(RenderType.m_110475_());
        Matrix4f m = pose.m_85850_().m_252922_();

        final int segments = 24;
        final float thickness = 0.025F;
        // ox and oz swap dx and dz to point across the rope, and droop sets their size from the
        // squared span and half the thickness.
        float droop = Mth.m_264536_(horizontalSq) * thickness / 2.0F;
        float ox = dz * droop;
        float oz = dx * droop;

        int block = LightTexture.m_109883_(light);
        int sky = LightTexture.m_109894_(light);
        // The first pass runs 0 to 24 with raise equal to thickness. The second runs back with
        // raise 0 and back set, so the edge heights swap and the second strip faces the other way.
        for (int i = 0; i <= segments; ++i) {
            pair(verts, m, dx, dy, dz, block, sky, thickness, thickness, ox, oz, i, false);
        }
        for (int i = segments; i >= 0; --i) {
            pair(verts, m, dx, dy, dz, block, sky, thickness, 0.0F, ox, oz, i, true);
        }
        pose.m_85849_();
    }

    /** Emits the two vertices of rope section {@code i}; {@code raise} lifts the near edge. */
    private static void pair(VertexConsumer verts, Matrix4f m, float dx, float dy, float dz,
                             int block, int sky, float thickness, float raise,
                             float ox, float oz, int i, boolean back) {
        // Dividing by 24 must match segments in rope, so that t spans 0 to 1.
        float t = i / 24.0F;
        int cell = LightTexture.m_109885_(block, sky);
        // Alternate two shades per section so the rope reads as braided.
        float shade = (((i % 2) == (back ? 1 : 0)) ? 0.7F : 1.0F);
        float r = 0.55F * shade;
        float g = 0.42F * shade;
        float b = 0.26F * shade;
        float x = dx * t;
        float z = dz * t;
        // Rising ropes start flat and falling ropes end flat, and both meet 0 at t=0 and dy at
        // t=1; for example, dy=-1 at t=0.5 gives -0.75.
        float y = dy > 0 ? dy * t * t : dy - dy * (1 - t) * (1 - t);
        verts.m_252986_(m, x - ox, y + raise, z + oz).m_85950_(r, g, b, 1.0F).m_85969_(cell).m_5752_();
        verts.m_252986_(m, x + ox, y + thickness - raise, z - oz).m_85950_(r, g, b, 1.0F).m_85969_(cell).m_5752_();
    }

    @Override
    public boolean m_5523_(ZombieMortar cart, Frustum frustum, double x, double y, double z) {
        // Culling needs m_6000_ to pass and the bounding box, widened 1.2 horizontally and 0.4
        // vertically, to be in the frustum.
        return cart.m_6000_(x, y, z)
                && frustum.m_113029_(cart.m_20191_().m_82377_(1.2, 0.4, 1.2));
    }

    @Override
    public ResourceLocation m_5478_(ZombieMortar entity) {
        return TEXTURE;
    }
}
