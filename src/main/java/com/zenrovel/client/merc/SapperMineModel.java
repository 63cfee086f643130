/*
 * Builds and renders the mine's mesh: a square frame of four 2-unit-tall bars with a 1-unit pin in
 * the middle, all textured from a 32×16 map. createBodyLayer defines the parts named "frame" and
 * "pin", and the constructor looks them up by those names, so the two must stay in step. m_7695_
 * draws both parts with the same pose, light and colour.
 */
package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * A sapper mine: a square frame with a pressure pin. {@link SapperMineRenderer}
 * flips this model onto the ground.
 */
public class SapperMineModel extends Model {

    /**
     * The layer must be registered with createBodyLayer's definition before the constructor's root
     * is baked from it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "sapper_mine"), "main");

    public static final int TEXTURE_WIDTH = 32;
    public static final int TEXTURE_HEIGHT = 16;

    /** Half the frame's width, in model units. */
    public static final float HALF = 6F;
    /** The frame's height, in model units. */
    public static final float FRAME = 2F;

    /**
     * These are texture offsets (u, v) within the 32×16 map. Both front and back bars share T_BAR,
     * and both sides share T_SIDE.
     */
    private static final int[] T_BAR = {0, 0};
    private static final int[] T_SIDE = {0, 3};
    private static final int[] T_PIN = {24, 3};

    private final ModelPart frame;
    private final ModelPart pin;

    public SapperMineModel(ModelPart root) {
        // The render type comes from this factory, fed the texture the renderer passes in.
        super(RenderType::m_110458_);
        this.frame = root.m_171324_("frame");
        this.pin = root.m_171324_("pin");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // the frame bars span y=22..24; the pin sits half a unit above them
        float top = 22F;
        // The two 12-unit bars lie at z −6..−5 and 5..6. The two side bars at x −6..−5 and 5..6
        // are only 10 deep, from z −5 to 5, so they fill the gap without overlapping the corners.
        root.m_171599_("frame", CubeListBuilder.m_171558_()
                .m_171514_(T_BAR[0], T_BAR[1]).m_171481_(-HALF, top, -HALF, HALF * 2, FRAME, 1F)
                .m_171514_(T_BAR[0], T_BAR[1]).m_171481_(-HALF, top, HALF - 1F, HALF * 2, FRAME, 1F)
                .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(-HALF, top, -HALF + 1F, 1F, FRAME, HALF * 2 - 2F)
                .m_171514_(T_SIDE[0], T_SIDE[1]).m_171481_(HALF - 1F, top, -HALF + 1F, 1F, FRAME, HALF * 2 - 2F),
                PartPose.f_171404_);

        // The pin box spans x and z from −0.5 to 0.5 and y from 20.5 to 22.5, so it overlaps the
        // frame's top by half a unit.
        root.m_171599_("pin", CubeListBuilder.m_171558_()
                .m_171514_(T_PIN[0], T_PIN[1]).m_171481_(-1F / 2, top - 1.5F, -1F / 2, 1F, FRAME, 1F),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    @Override
    public void m_7695_(PoseStack poses, VertexConsumer buffer, int light, int overlay,
                        float r, float g, float b, float a) {
        // The frame and pin share one pose, so any transform the caller applies moves them
        // together.
        this.frame.m_104306_(poses, buffer, light, overlay, r, g, b, a);
        this.pin.m_104306_(poses, buffer, light, overlay, r, g, b, a);
    }
}
