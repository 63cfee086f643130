package com.zenrovel.client.defence;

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
import net.minecraft.util.Mth;

/**
 * The mason's trowel: a small rectangular blade on a handle, joined by a short shank.
 * The single part is pivoted at ({@link #PIVOT_Y}, {@link #PIVOT_Z}) and animated by {@link #pose}.
 */
public class TrowelModel extends Model {
    public static final ModelLayerLocation LAYER =
        new ModelLayerLocation(new ResourceLocation("zenrovel", "mason_trowel"), "main");
    public static final ResourceLocation TEXTURE =
        new ResourceLocation("zenrovel", "textures/entity/mason_trowel.png");

    public static final int TEXTURE_WIDTH = 32;
    public static final int TEXTURE_HEIGHT = 16;

    /** Pivot of the trowel part. */
    public static final float PIVOT_Y = 5f;
    public static final float PIVOT_Z = -5.5f;
    /** Side-to-side stroke amplitude, in degrees. */
    public static final float STROKE  = 25f;
    /** Resting downward tilt of the blade, in degrees. */
    public static final float DIP     = 20f;

    // Texture offsets of the trowel's pieces.
    private static final int[]    T_BLADE = {0, 0};
    /**
     * These U,V offsets must fit the 32×16 texture; the blade's box (4×1×5) uses the top rows,
     * handle and shank the row from V=8.
     */
    private static final int[]    T_HANDLE = {0, 8};
    private static final int[]    T_SHANK  = {10, 8};

    private final ModelPart trowel;

    public TrowelModel(ModelPart root) {
        // Every part is drawn with the render type chosen here for whatever texture the caller
        // passes.
        super(RenderType::m_110458_);
        this.trowel = root.m_171324_("trowel");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // One part at the pivot.
        //  handle  — runs along +Z from the pivot
        //  shank   — short neck in front of the handle, reaching down to the blade
        //  blade   — the flat rectangular blade, thin in Y, broad in X, projecting along -Z
        root.m_171599_("trowel", CubeListBuilder.m_171558_()
                .m_171514_(T_HANDLE[0], T_HANDLE[1])
                .m_171481_(-0.5f, -0.5f, 0f, 1f, 1f, 3f)
                .m_171514_(T_SHANK[0], T_SHANK[1])
                .m_171481_(-0.5f, -0.5f, -1f, 1f, 2f, 1f)
                .m_171514_(T_BLADE[0], T_BLADE[1])
                .m_171481_(-2f, 1.5f, -6f, 4f, 1f, 5f),
            PartPose.m_171419_(0F, PIVOT_Y, PIVOT_Z));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Per-frame pose: the blade sweeps side to side by up to {@link #STROKE} degrees and bobs
     * around a {@link #DIP}-degree tilt at twice that rate.
     */
    public void pose(float age) {
        trowel.f_104204_ = STROKE * 0.017453292F * Mth.m_14031_(age * 0.45F);   // STROKE in radians
        // Tilt swings 8 degrees either side of DIP, so 12 to 28 degrees, at twice the sweep rate
        // (0.9 against 0.45); the sum is then converted to radians.
        trowel.f_104203_ = (DIP + 8.0F * Mth.m_14031_(age * 0.9F)) * 0.017453292F;
    }

    public void m_7695_(PoseStack pose, VertexConsumer buffer, int packedLight,
                        int packedOverlay, float red, float green, float blue, float alpha) {
        trowel.m_104306_(pose, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
