package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.datafixers.util.Pair;
import com.mojang.math.Axis;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.RaidCart;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the cart model, the banner emblems, a displayed item and, when a horse and driver are
 * present, the reins between them.
 */
public class RaidCartRenderer extends EntityRenderer<RaidCart> {

    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/entity/raid_cart.png");

    /** Uniform scale of the shown item. */
    public static final float ITEM_SCALE = 0.75f;

    /** Vertical offset of the shown item from its anchor, in blocks. */
    public static final float ITEM_RAISE = 0.25f;

    /** Degrees of rock when hurt, scaled by sin(hurt) * hurt * wear. */
    private static final float WOBBLE = 2f;

    /** The damage at which the hurt rock reaches full strength. */
    private static final float BREAK_DAMAGE = 60f;

    /** How far the reins sag at their middle, in blocks. */
    private static final float REIN_SAG = 0.12f;

    /** Rein width, in blocks. */
    private static final float REIN_WIDTH = 1f / 16f;

    /** Horizontal inflation of the render bbox for frustum culling, in blocks. */
    public static final double CULL_REACH = 3.9;

    public static final float HAND_X = 11f;

    public static final float HAND_TOP = -2f;

    public static final float HAND_Z = -0.5f;

    public static final float HAND_HEIGHT = 10f;

    public static final float HAND_LENGTH = 11f;

    public static final float SHOULDER = 5.2f;

    /** The shoulder emblem panels' tilt, in radians. */
    public static final float SHOULDER_TILT = 0.31415927f;

    public static final float EMBLEM_OUT = 0.16f;

    private final RaidCartModel model;
    private final ItemRenderer itemRenderer;

    private final ModelPart emblemWall = emblemPart(16, 18);
    private final ModelPart emblemShoulder = emblemPart(7, 9);

    public RaidCartRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new RaidCartModel(ctx.m_174023_(RaidCartModel.LAYER));
        this.itemRenderer = ctx.m_174025_();
        this.f_114477_ = 1f;
    }

    @Override
    public boolean m_5523_(RaidCart cart, Frustum camera, double camX, double camY, double camZ) {
        // distance check first, then the frustum against the widened box
        if (!cart.m_6000_(camX, camY, camZ)) return false;
        // The box grows by CULL_REACH (3.9) on x and z and by 0.5 on y, so anything drawn outside
        // the entity's own box is not culled while that box is just off screen.
        return cart.f_19811_ || camera.m_113029_(cart.m_6921_().m_82377_(CULL_REACH, 0.5, CULL_REACH));
    }

    @Override
    public void m_7392_(RaidCart cart, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Hurt time and damage both have the partial tick taken off, so the rock eases down within
        // the frame instead of stepping once per tick.
        cartTransform(pose, yaw, cart.getPitch(partialTick), cart.getHurtTime() - partialTick,
                cart.getDamage() - partialTick, cart.getHurtDir());

        Entity passenger = cart.m_20202_();

        // the front wheels steer by the horse's body yaw relative to the cart
        float steerYaw = 0f;
        if (passenger instanceof AbstractHorse horse)
            steerYaw = RaidCartModel.steerFor(Mth.m_14189_(partialTick, horse.f_20884_, horse.f_20883_) - yaw);
        model.pose(cart.getWheelRot(partialTick), steerYaw, cart.getFill(), passenger instanceof AbstractHorse);

        VertexConsumer buffer = buffers.m_6299_(model.m_103119_(TEXTURE));
        model.m_7695_(pose, buffer, light, OverlayTexture.f_118083_, 1, 1, 1, 1);

        // the banner's patterns on both sides, wall and shoulder panels; no patterns, no emblems
        List<Pair<Holder<BannerPattern>, DyeColor>> patterns = BannerPatterns.of(cart.getBanner());
        if (!patterns.isEmpty()) {
            for (int side = -1; side <= 1; side += 2)
                for (boolean shoulder : new boolean[]{false, true}) {
                    pose.m_85836_();
                    emblemTransform(pose, side, shoulder);
                    BannerRenderer.m_112065_(pose, buffers, light, OverlayTexture.f_118083_,
                            shoulder ? emblemShoulder : emblemWall, ModelBakery.f_119224_, true, patterns);
                    pose.m_85849_();
                }
        }

        // the shown item, only while the fill has props on display
        ItemStack shown = cart.getShown();
        // The item needs both a non-empty stack and a fill that shows at least one prop.
        if (!shown.m_41619_() && RaidCartModel.loadProps(cart.getFill()) > 0) {
            // turned toward the camera, measured from the item's anchor in world space
            Vec3 eye = f_114476_.f_114358_.m_90583_();
            pose.m_85836_();
            model.translateToShown(pose);
            // The camera vector is taken from the item's world anchor, and anchorOffset repeats
            // cartTransform's math to find it. If cartTransform changes, anchorOffset must change
            // with it or the item will face the wrong way.
            shownItemTransform(pose, faceYaw(yaw, eye.m_82546_(cart.m_20318_(partialTick)
                    .m_82549_(anchorOffset(yaw, RaidCartModel.shownAnchor(cart.getFill()))))));
            itemRenderer.m_269128_(shown, ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                    pose, buffers, cart.m_9236_(), cart.m_19879_());
            pose.m_85849_();
        }

        // The cart pose is popped first because the rein points are offsets from the cart position
        // and must not go through the cart's rotation or mirror.
        pose.m_85849_();

        // outside the cart's pose: the rein endpoints are computed relative to the cart position
        if (passenger instanceof AbstractHorse horse && cart.m_146895_() instanceof CartDriver driver)
            renderReins(cart, horse, driver, partialTick, pose, buffers, light);

        super.m_7392_(cart, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Turns to the cart's heading, tilts by its pitch, rocks it while hurt, then mirrors x and y
     * and drops into the model's origin.
     */
    public static void cartTransform(PoseStack pose, float yaw, float pitch, float hurtTicks, float damage, int hurtDir) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));

        if (pitch != 0) pose.m_252781_(Axis.f_252529_.m_252961_(pitch));

        if (hurtTicks > 0) {
            // Damage is clamped to 0..60 and divided by 60. At damage 30 and 5 hurt ticks, the
            // roll is sin(5) * 5 * 0.5 * 2 degrees, times hurtDir.
            float shake = Mth.m_14036_(damage, 0, BREAK_DAMAGE) / BREAK_DAMAGE;
            pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(hurtTicks) * hurtTicks * shake * WOBBLE * hurtDir));
        }

        // The x and y mirror and the 1.501 drop are repeated in fist, bit and anchorOffset, so all
        // four must stay in step.
        pose.m_85841_(-1, -1, 1);
        pose.m_252880_(0, -1.501f, 0);
    }

    /**
     * Places one emblem panel on the given side: the wall panel stands upright, the shoulder panel
     * is tilted by {@link #SHOULDER_TILT}.
     */
    public static void emblemTransform(PoseStack pose, int side, boolean shoulder) {
        pose.m_252880_(side * 11.16f / 16f, -0.125f, -1f / 32f);
        // The -side sign turns the two sides' panels in opposite directions.
        pose.m_252781_(Axis.f_252436_.m_252977_(-side * 90f));
        if (shoulder) {
            pose.m_252781_(Axis.f_252529_.m_252961_(-SHOULDER_TILT));
            pose.m_85841_(0.55f, 0.57777774f, 1);
        } else {
            pose.m_252880_(0, 10 / 16f, 0);
            pose.m_85841_(0.55f, 0.5555556f, 1);
        }
    }

    /** One emblem panel: a single north face, 20 wide and the given rows tall, textured from row texV. */
    static ModelPart emblemPart(int texV, int rows) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("emblem", CubeListBuilder.m_171558_().m_171514_(1, texV)
                .m_271786_(-10, -rows, 0, 20, rows, 0, EnumSet.of(Direction.NORTH)), PartPose.f_171404_);
        // 64 by 64 is the texture size the UVs from texV are measured against.
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_().m_171324_("emblem");
    }

    /** The shown item: turned by the given yaw and scaled by {@link #ITEM_SCALE}. */
    public static void shownItemTransform(PoseStack pose, float yaw) {
        shownItemBase(pose);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_85841_(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE);
    }

    /** Mirrors back out of the model frame and applies {@link #ITEM_RAISE}. */
    public static void shownItemBase(PoseStack pose) {
        pose.m_85841_(-1, -1, 1);
        pose.m_252880_(0, ITEM_RAISE, 0);
    }

    /**
     * The yaw that turns the shown item toward the camera. With the camera straight above or below
     * there is no horizontal direction, so the cart's own yaw is used.
     */
    public static float faceYaw(float cartYaw, Vec3 toCamera) {
        // The 1.0E-6 limit on squared horizontal length is about 0.001 blocks. Below it, atan2
        // would give an arbitrary angle.
        if (toCamera.f_82479_ * toCamera.f_82479_ + toCamera.f_82481_ * toCamera.f_82481_ < 1.0E-6)
            return cartYaw;
        // atan2(x, z) is in radians, and 57.2957… converts it to degrees before the cart yaw is
        // added.
        return (float) (Mth.m_14136_(toCamera.f_82479_, toCamera.f_82481_) * 57.2957763671875) + cartYaw;
    }

    /**
     * A model-pixel anchor moved through {@link #cartTransform}'s yaw, mirror and drop, giving its
     * offset from the cart's position in blocks.
     */
    public static Vec3 anchorOffset(float yaw, float[] anchorPx) {
        // Pixels are divided by 16 to get blocks, x is negated and y is measured from 1.501,
        // matching the mirror and drop. For example, anchor y = 8 px gives 1.001.
        double x = -anchorPx[0] / 16.0, y = 1.501 - anchorPx[1] / 16.0, z = anchorPx[2] / 16.0;
        // This is the same 180 - yaw turn as the first rotation in cartTransform, in radians.
        float a = (180f - yaw) * 0.017453292f;
        return new Vec3(x * Mth.m_14089_(a) + z * Mth.m_14031_(a), y,
                -x * Mth.m_14031_(a) + z * Mth.m_14089_(a));
    }

    /** The reins: one strap per side, from the driver's hand to the horse's bit. */
    private void renderReins(RaidCart cart, AbstractHorse horse, CartDriver driver, float partialTick,
                             PoseStack pose, MultiBufferSource buffers, int light) {
        Vec3 pos = cart.m_20318_(partialTick);
        Vec3 hands = driver.m_20318_(partialTick).m_82546_(pos);
        Vec3 teeth = horse.m_20318_(partialTick).m_82546_(pos);

        // the hands follow the driver's body yaw, the bit the horse's body and head yaw
        float handYaw = Mth.m_14189_(partialTick, driver.f_20884_, driver.f_20883_);
        float mouthYaw = Mth.m_14189_(partialTick, horse.f_20884_, horse.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, horse.f_20886_, horse.f_20885_);

        // entity ticks plus the frame fraction, for the hands' idle sway
        float age = driver.f_19797_ + partialTick;

        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));

        for (boolean right : new boolean[]{true, false})
            renderStrap(pose, buffer, hands.m_82549_(fist(handYaw, right, age)),
                    teeth.m_82549_(bit(mouthYaw, headYaw, right)), light, REIN_SAG);
    }

    /** Where the driver's hand is, relative to the driver's position, with a slow idle sway. */
    public static Vec3 fist(float bodyYaw, boolean right, float age) {
        float side = right ? 1 : -1;
        // The arm hangs at about -80° (-1.396 rad), and the sway adds at most ±0.05 rad.
        float pitch = -1.3962635f + side * Mth.m_14031_(age * 0.067f) * 0.05f;
        float roll = -side * 0.1f;
        float yaw = side * (Mth.m_14089_(age * 0.09f) * 0.05f + 0.05f);

        PoseStack pose = new PoseStack();
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
        pose.m_85841_(-1, -1, 1);
        pose.m_252880_(0, -1.501f, 0);
        pose.m_252880_(-side * 5 / 16f, 0.125f, 0); // the arm's pivot: 5 px to the side
        pose.m_252781_(new Quaternionf().rotationZYX(yaw, roll, pitch));

        Vector3f hand = pose.m_85850_().m_252922_()
                .transformPosition(new Vector3f(-side / 16f, 10 / 16f, 0)); // the hand, 10 px down the arm
        return new Vec3(hand.x(), hand.y(), hand.z());
    }

    /** The bit ring, relative to the horse's position; the head turn is clamped to 20°. */
    public static Vec3 bit(float bodyYaw, float headYaw, boolean right) {
        float side = right ? -1 : 1;
        // The wrapped head-minus-body angle is clamped to ±20° before it is converted to radians.
        float neckYaw = Mth.m_14036_(Mth.m_14177_(headYaw - bodyYaw), -20f, 20f) * 0.017453292f;
        float headRoll = 0.5235988f; // the head's fixed downward tilt

        PoseStack pose = new PoseStack();
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - bodyYaw));
        pose.m_85841_(-1, -1, 1);
        pose.m_252880_(0, -1.501f, 0);
        pose.m_252880_(0, 0.25f, -0.75f);
        pose.m_252781_(new Quaternionf().rotationZYX(0, neckYaw, headRoll));

        // the ring, off the mouth centerline on each side
        Vector3f ring = pose.m_85850_().m_252922_()
                .transformPosition(new Vector3f(side * 2.6f / 16f, -0.5f, -0.34375f));
        return new Vec3(ring.x(), ring.y(), ring.z());
    }

    /** A strap with a parabolic sag between two points, drawn as two crossed quads per segment. */
    static void renderStrap(PoseStack pose, VertexConsumer buffer, Vec3 from, Vec3 to, int light, float sag) {
        double length = to.m_82546_(from).m_82553_();
        // Shorter than 0.001 blocks, nothing is drawn, since the direction could not be
        // normalized.
        if (length < 1e-3) return;

        // The strap gets four segments per block, clamped to 2..32. A length of 2.5 gives ceil(10)
        // = 10 segments.
        int segments = Mth.m_14045_(Mth.m_14165_(length * 4), 2, 32);

        PoseStack.Pose view = pose.m_85850_();
        float u0 = 55 / 64f, du = 1 / 64f, v0 = 0.6171875f, dv = 1 / 16f;

        Vec3 prev = from;
        for (int i = 1; i <= segments; i++) {
            float t = i / (float) segments;
            // 4t(1-t) reaches 1 at t = 0.5, so the midpoint drops by exactly sag (0.12 blocks for
            // the reins).
            Vec3 next = from.m_165921_(to, t).m_82520_(0, -sag * 4 * t * (1 - t), 0);

            Vec3 dir = next.m_82546_(prev);
            // A zero-length step is skipped without moving prev, so the next segment starts from
            // the last drawn point.
            if (dir.m_82556_() < 1e-10) continue;
            dir = dir.m_82541_();

            // any stable perpendicular frame around the strap
            Vec3 binormal = dir.m_82537_(new Vec3(0, 1, 0));
            // When the strap runs vertically, the cross product with up is near zero, so the x
            // axis is used instead.
            binormal = binormal.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : binormal.m_82541_();
            Vec3 normal = dir.m_82537_(binormal).m_82541_();

            // the same texture strip, offset half a row on every other segment
            float va = v0 + (i % 2 == 0 ? 0 : dv / 2);
            // Two crossed quads keep the strap visible from any side.
            quad(buffer, view, prev, next, binormal, u0, u0 + du, va, va + dv / 2, light);
            quad(buffer, view, prev, next, normal, u0 + du, u0 + 2 * du, va, va + dv / 2, light);

            prev = next;
        }
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, Vec3 near, Vec3 far,
                             Vec3 across, float u0, float u1, float v0, float v1, int light) {
        Vec3 half = across.m_82490_(REIN_WIDTH * 0.5);

        vertex(buffer, pose, near.m_82546_(half), u0, v0, light);
        vertex(buffer, pose, near.m_82549_(half), u1, v0, light);
        vertex(buffer, pose, far.m_82549_(half), u1, v1, light);
        vertex(buffer, pose, far.m_82546_(half), u0, v1, light);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 pos, float u, float v, int light) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();

        // Every vertex gets a fixed upward normal, whatever the strap's direction.
        buffer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normals, 0, 1, 0)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(RaidCart cart) {
        return TEXTURE;
    }
}
