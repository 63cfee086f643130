package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BoltKind;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The bolt is a model: shaft, nock, three vanes and one tip per kind. Light is sampled at points
 * along the shaft so it does not go black when half-buried in a wall, and culling uses where the
 * shaft actually is rather than only the entity's box.
 */
public class BallistaBoltRenderer extends EntityRenderer<BallistaBolt> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "ballista_bolt"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/ballista_bolt.png");

    /**
     * Row order must match BoltKind ordinals, because render picks the tip by comparing ordinal to
     * index. T_TIP and T_POINT rows follow the same order.
     */
    private static final String[] KIND = {"h", "f", "e", "c", "i"};

    // Texture offsets on the 64×32 sheet.
    private static final int[] T_SHAFT = {0, 0};
    private static final int[] T_NOCK = {58, 0};
    private static final int[] T_VANE = {20, 4};
    /**
     * One row per KIND entry: the tip's texture offset on the sheet.
     */
    private static final int[][] T_TIP = {
            {48, 0},
            { 0, 4},
            {10, 4},
            { 0, 8},
            {10, 8},
    };
    /**
     * One row per KIND entry: the offset of the small point cube in front of that tip.
     */
    private static final int[][] T_POINT = {
            {30, 4},
            {34, 4},
            {38, 4},
            {20, 8},
            {24, 8},
    };

    public static final float POINT = 0.3F;
    private static final float TIP = 0.953125F;
    private static final float NOCK = 0.7625F;

    private final ModelPart root;
    private final ModelPart[] tips = new ModelPart[KIND.length];

    public BallistaBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The tips are looked up by the same "tip_" names createLayer gives them, so those names
        // must stay in step.
        this.root = ctx.m_174023_(LAYER);
        for (int i = 0; i < KIND.length; i++) {
            this.tips[i] = this.root.m_171324_("tip_" + KIND[i]);
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Shaft and nock, laid along +x so the bolt's yaw and pitch aim it directly.
        root.m_171599_("shaft", CubeListBuilder.m_171558_()
                        .m_171514_(T_SHAFT[0], T_SHAFT[1])
                        .m_171481_(-11F, -1F, -1F, 22, 2, 2)
                        .m_171514_(T_NOCK[0], T_NOCK[1])
                        .m_171488_(-12F, -1F, -1F, 1, 2, 2, new CubeDeformation(0.2F)),
                PartPose.f_171404_);
        // Three flat vanes spaced a third of a turn apart about the shaft, so one always shows.
        for (int i = 0; i < 3; i++) {
            root.m_171599_("vane" + i, CubeListBuilder.m_171558_()
                    .m_171514_(T_VANE[0], T_VANE[1])
                    .m_171481_(-10.5F, 1F, 0F, 5, 2, 0),
                    PartPose.m_171430_(i * 6.2831855F / 3F, 0F, 0F));
        }
        // One tip per kind; only the bolt's own is switched on when rendering.
        for (int i = 0; i < KIND.length; i++) {
            root.m_171599_("tip_" + KIND[i], CubeListBuilder.m_171558_()
                            .m_171514_(T_TIP[i][0], T_TIP[i][1])
                            .m_171488_(11F, -1F, -1F, 3, 2, 2, new CubeDeformation(0.25F))
                            .m_171514_(T_POINT[i][0], T_POINT[i][1])
                            .m_171481_(14.25F, -0.5F, -0.5F, 1, 1, 1),
                    PartPose.f_171404_);
        }
        // The 64 by 32 size must match the offsets above and the texture file.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_7392_(BallistaBolt bolt, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Both angles are blended from last tick to this one by partialTicks, so the bolt turns
        // smoothly between ticks.
        float facing = Mth.m_14189_(partialTicks, bolt.f_19859_, bolt.m_146908_());
        float tilt = Mth.m_14179_(partialTicks, bolt.f_19860_, bolt.m_146909_());
        // Light comes from points along the shaft, not from packedLight, so a bolt whose origin is
        // inside a block still renders lit.
        int light = light(bolt, bolt.m_20318_(partialTicks), facing, tilt);

        pose.m_85836_();
        // Yaw about y, then pitch about z — the model lies along +x.
        pose.m_252781_(Axis.f_252436_.m_252977_(facing - 90F));
        pose.m_252781_(Axis.f_252403_.m_252977_(tilt));
        // A bolt that just hit shakes about the pitch axis for a few ticks.
        float hit = bolt.f_36706_ - partialTicks;
        if (hit > 0F) {
            // The swing is scaled by hit, so it shrinks to nothing as hit reaches 0.
            pose.m_252781_(Axis.f_252403_.m_252977_(-Mth.m_14031_(hit * 3F) * hit));
        }
        // This shift comes after the rotations, so it moves the model along its own aimed axis,
        // whatever the facing.
        pose.m_252880_(-0.653125F, 0F, 0F);

        BoltKind kind = bolt.kind();
        // Every tip is set on every frame, because the model is shared by all bolts. A tip left
        // visible by the previous bolt would otherwise carry over.
        for (int i = 0; i < KIND.length; i++) {
            tips[i].f_104207_ = kind.ordinal() == i;
        }
        root.m_104301_(pose, buffers.m_6299_(RenderType.m_110452_(TEXTURE)), light, OverlayTexture.f_118083_);
        pose.m_85849_();

        // The base renderer gets the sampled light too, so anything it draws matches the bolt.
        super.m_7392_(bolt, yaw, partialTicks, pose, buffers, light);
    }

    /** The brightest sky and block light at the sample points along the shaft. */
    static int light(BallistaBolt bolt, Vec3 point, float facing, float tilt) {
        Level level = bolt.m_9236_();
        int sky = 0;
        // When this check holds, block light starts at the full 15, whatever the samples read.
        int block = bolt.m_6060_() ? 15 : 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each channel keeps its highest reading. One sample in the open is enough to light the
        // whole bolt.
        for (double back : BallistaBolt.LIGHT_BACK) {
            Vec3 at = BallistaBolt.shaftPoint(point, facing, tilt, back);
            pos.m_122169_(at.f_82479_, at.f_82480_, at.f_82481_);
            sky = Math.max(sky, level.m_45517_(LightLayer.SKY, pos));
            block = Math.max(block, level.m_45517_(LightLayer.BLOCK, pos));
        }
        return LightTexture.m_109885_(block, sky);
    }

    @Override
    public boolean m_5523_(BallistaBolt bolt, Frustum frustum,
                                double camX, double camY, double camZ) {
        // If the base distance check rejects the bolt, it is culled before any frustum test.
        if (!bolt.m_6000_(camX, camY, camZ)) {
            return false;
        }
        // Stretch the culling box out to the nock so the whole shaft counts, not just the origin.
        Vec3 nock = BallistaBolt.shaftPoint(Vec3.f_82478_, bolt.m_146908_(), bolt.m_146909_(), 1.4156250953674316);
        // The padded entity box is stretched to take in the nock offset, so a bolt whose origin is
        // off-screen but whose shaft shows is still drawn.
        AABB box = bolt.m_6921_().m_82400_(0.5).m_82369_(nock);
        return frustum.m_113029_(box);
    }

    @Override
    public ResourceLocation m_5478_(BallistaBolt bolt) {
        return TEXTURE;
    }
}
