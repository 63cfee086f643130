/*
 * Adds bracer cuffs to humanoid models. createLayer defines one right part and one left part, and
 * the constructor looks them up from the baked model set under LAYER. On each render the parent
 * model's arm poses are copied onto the cuffs before they are drawn with the bracer texture.
 * Invisible entities and entities without bracers are skipped, and poseAs and renderCuffs stay
 * public so the parts can follow and draw for another model.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.hunter.Bracers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Archer bracers drawn on both arms of any humanoid wearing them. */
public class BracersLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M>
{
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("zenrovel", "archer_bracers"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/models/armor/archer_bracers.png");

    /**
     * Texture U,V origins for each piece inside the 64 by 32 sheet.
     */
    private static final int[] T_CUFF = {0, 0}, T_STRAP = {0, 10}, T_STUD = {16, 0}, T_BUCKLE = {20, 0};

    private final ModelPart right;
    private final ModelPart left;

    public BracersLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet)
    {
        super(parent);
        ModelPart root = modelSet.m_171103_(LAYER);
        this.right = root.m_171324_("right");
        this.left = root.m_171324_("left");
    }

    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Pass 0 builds the right arm and pass 1 the left arm, with the per-arm values mirrored;
        // the right cuff spans x -3 to 1 and the left cuff -1 to 3.
        for(int i = 0; i < 2; ++i)
        {
            boolean leftArm = i == 1;
            float x = leftArm ? -1F : -3F;                              // Minimum x of the cuff
            float out = leftArm ? 1F : -1F;                             // Outward direction along x
            float face = leftArm ? 3.5F : -3.5F;                        // Outer face of the arm
            // The cuff covers y 4 to 10, and the strap is a one-high band at y 7, inflated 0.72
            // sideways so it stands out past the cuff's 0.5 inflation.
            CubeListBuilder builder = CubeListBuilder.m_171558_().m_171555_(leftArm)
                    .m_171514_(T_CUFF[0], T_CUFF[1]).m_171488_(x, 4F, -2F, 4F, 6F, 4F, new CubeDeformation(0.5F, -0.1F, 0.5F))
                    .m_171514_(T_STRAP[0], T_STRAP[1]).m_171488_(x, 7F, -2F, 4F, 1F, 4F, new CubeDeformation(0.72F, 0.15F, 0.72F));

            for(float[] stud : new float[][] {{5.2F, -1.2F}, {5.2F, 1.2F}, {9.3F, 0F}})
            {
                // Each one-unit stud is centred by the -0.5 shift and sits 0.1 past the outer
                // face; for the right arm -3.5 - 0.1 - 0.5 = -4.1, so the cube spans x -4.1 to
                // -3.1.
                builder.m_171514_(T_STUD[0], T_STUD[1]).m_171488_(face + out * 0.1F - 0.5F, stud[0] - 0.5F, stud[1] - 0.5F, 1F, 1F, 1F, new CubeDeformation(-0.2F));
            }

            // The buckle sits 0.3 outward and covers y 6.5 to 8.5 and z -1 to 1, across the strap
            // band.
            builder.m_171514_(T_BUCKLE[0], T_BUCKLE[1]).m_171488_(face + out * 0.3F - 0.5F, 6.5F, -1F, 1F, 2F, 2F, new CubeDeformation(-0.3F, -0.25F, -0.2F));
            root.m_171599_(leftArm ? "left" : "right", builder.m_171555_(false), PartPose.f_171404_);
        }

        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /** Copies the arm poses and visibility from the given model. */
    public void poseAs(HumanoidModel<?> model)
    {
        this.right.m_104315_(model.f_102811_);
        this.left.m_104315_(model.f_102812_);
        // Visibility is copied too, so a hidden arm also hides its cuff; this must run before
        // renderCuffs for the cuffs to follow the arms.
        this.right.f_104207_ = model.f_102811_.f_104207_;
        this.left.f_104207_ = model.f_102812_.f_104207_;
    }

    /** Renders both cuffs with their current pose. */
    public void renderCuffs(PoseStack poseStack, VertexConsumer buffer, int light)
    {
        this.right.m_104301_(poseStack, buffer, light, OverlayTexture.f_118083_);
        this.left.m_104301_(poseStack, buffer, light, OverlayTexture.f_118083_);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch)
    {
        if(entity.m_20145_() || !Bracers.has(entity))
        {
            return;
        }

        M model = this.m_117386_();
        this.poseAs(model);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110431_(TEXTURE));
        poseStack.m_85836_();
        // When the parent model's f_102610_ flag is set, the cuffs are drawn at half scale and
        // shifted 1.5 along y.
        if(model.f_102610_)
        {
            poseStack.m_85841_(0.5F, 0.5F, 0.5F);
            poseStack.m_252880_(0, 1.5F, 0);
        }

        this.renderCuffs(poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
