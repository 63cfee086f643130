/*
 * Draws an ice shell over snow golems for which IceGolems.ice returns true. createLayer builds a
 * three-part mesh on the snow golem's head, upper body and lower body layout, registered under
 * LAYER and baked in the constructor. On each render the layer copies the vanilla parts' poses
 * onto its own three parts. It then draws the whole shell with the ice texture in one call.
 */
package com.zenrovel.client.fort;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.fort.IceGolems;

import net.minecraft.client.model.SnowGolemModel;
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
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.SnowGolem;

/** Ice shell drawn over snow golems that IceGolems marks as ice. */
public class IceGolemLayer extends RenderLayer<SnowGolem, SnowGolemModel<SnowGolem>> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "ice_golem"), "main");

    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/ice_golem.png");

    /**
     * Root of the baked shell; rendering it draws all three parts.
     */
    private final ModelPart root;

    private final ModelPart head;

    private final ModelPart upperBody;

    private final ModelPart lowerBody;

    public IceGolemLayer(RenderLayerParent<SnowGolem, SnowGolemModel<SnowGolem>> parent,
                         EntityModelSet models) {
        super(parent);
        ModelPart shell = models.m_171103_(LAYER);
        this.root = shell;
        // These names must match the ones created in createLayer.
        this.head = shell.m_171324_("head");
        this.upperBody = shell.m_171324_("upper_body");
        this.lowerBody = shell.m_171324_("lower_body");
    }

    /** The snow golem's own 0,0 / 0,16 / 0,36 texture cells, every cube shrunk
     *  by 0.25. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // A negative deformation pulls every face in by 0.25, so the 8-unit head cube becomes 7.5
        // wide and the 12-unit lower body 11.5.
        CubeDeformation shell = new CubeDeformation(-0.25F);

        // The head cell unwraps to 32 by 16 from v 0, the 10x10x10 upper body to 40 by 20 from v
        // 16 to 36, and the 12x12x12 lower body to 48 by 24 from v 36 to 60, so all three fit the
        // 64x64 atlas.
        root.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, shell),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        root.m_171599_("upper_body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 16)
                        .m_171488_(-5.0F, -10.0F, -5.0F, 10.0F, 10.0F, 10.0F, shell),
                PartPose.m_171419_(0.0F, 13.0F, 0.0F));

        root.m_171599_("lower_body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 36)
                        .m_171488_(-6.0F, -12.0F, -6.0F, 12.0F, 12.0F, 12.0F, shell),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                        SnowGolem golem, float swing, float swingAmount,
                        float pt, float ageInTicks, float headYaw, float headPitch) {
        // Invisible golems and golems not marked as ice get no shell.
        if (golem.m_20145_() || !IceGolems.ice(golem)) return;
        ModelPart vanilla = m_117386_().m_142109_();
        // Copying position and rotation from the vanilla parts on every render makes the shell
        // move with the golem; the pivots set in createLayer are replaced here before drawing.
        this.head.m_104315_(vanilla.m_171324_("head"));
        this.upperBody.m_104315_(vanilla.m_171324_("upper_body"));
        this.lowerBody.m_104315_(vanilla.m_171324_("lower_body"));

        // Drawn untinted at full alpha, with the same hurt overlay as the golem body.
        root.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(TEXTURE)),
                light, LivingEntityRenderer.m_115338_(golem, 0.0F),
                1.0F, 1.0F, 1.0F, 1.0F);
    }
}
