/*
 * Draws a mortar shell in flight as one of two 4×4×4 cubes cut from a shared sheet, or nothing
 * once the shell is spent. createLayer defines the cubes "round" and "fire", and the constructor
 * fetches both from the baked layer. Each frame, the draw method picks a cube by shell kind, lifts
 * it, spins it by age, and doubles its size for big shells. It draws the fire cube fullbright and
 * the other with the supplied light.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.ShellKind;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a shell in flight: a tumbling round, drawn larger for big shells, or
 * its fire variant drawn fullbright for the fire shell.
 */
public class MortarShellRenderer extends EntityRenderer<MortarShell> {
    /**
     * The context resolves this key to the root built by createLayer, and the constructor reads
     * both parts from it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "mortar_shell"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/mortar_shell.png");

    private final ModelPart round;
    private final ModelPart fire;

    /**
     * Applied uniformly after the lift and rotations, so a big shell spans 8 px instead of 4.
     */
    public static final float BIG_SCALE = 2.0F;

    public MortarShellRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        ModelPart root = ctx.m_174023_(LAYER);
        this.round = root.m_171324_("round");
        this.fire = root.m_171324_("fire");
        // A small shadow to match the 4 px shell.
        this.f_114477_ = 0.15F;
    }

    /**
     * Both cubes are centred on the origin and offset 16 columns apart, so their sheet regions sit
     * side by side within the 32×16 size passed below.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("round", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F), PartPose.f_171404_);
        root.m_171599_("fire", CubeListBuilder.m_171558_().m_171514_(16, 0)
                .m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 4.0F, 4.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 32, 16);
    }

    @Override
    public void m_7392_(MortarShell shell, float entityYaw, float partialTick,
                        PoseStack ps, MultiBufferSource bufferSource, int packedLight) {
        // Returning before the push leaves the pose stack unchanged and skips the base call.
        if (shell.spent()) return; // nothing to draw once spent
        boolean fire = shell.kind() == ShellKind.FIRE;
        // Tumble angle in flight.
        float spin = shell.f_19797_ + partialTick;
        ps.m_85836_();
        // Lift the model by its half-height so it sits on its origin.
        boolean big = shell.kind() == ShellKind.BIG;
        // A 4 px cube is 0.25 of a block tall, so half is 0.125; at double size it is 0.25. The
        // lift comes before the scale, so it is not doubled.
        ps.m_252880_(0.0F, big ? 0.25F : 0.125F, 0.0F);
        ps.m_252781_(Axis.f_252436_.m_252977_(spin * 7.0F));
        ps.m_252781_(Axis.f_252529_.m_252977_(spin * 11.0F));
        // Big shells are drawn at twice the size.
        if (big) ps.m_85841_(BIG_SCALE, BIG_SCALE, BIG_SCALE);
        // Only FIRE uses the fire cube. BIG and every other kind use round, and only BIG is
        // scaled.
        ModelPart part = fire ? this.fire : this.round;
        // Fire shells are drawn fullbright.
        part.m_104301_(ps, bufferSource.m_6299_(RenderType.m_110452_(TEXTURE)),
                fire ? 0xF000F0 : packedLight, OverlayTexture.f_118083_);
        // The pop comes before the base call, so the base renderer sees the stack without the spin
        // or scale.
        ps.m_85849_();
        super.m_7392_(shell, entityYaw, partialTick, ps, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(MortarShell shell) {
        return TEXTURE;
    }
}
