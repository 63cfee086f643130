package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.CowboyZombie;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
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
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.DyeColor;

/**
 * Dyed cloth laid over a horse that has a {@link CowboyCloth} color, or a red
 * one when a {@link CowboyZombie} rides it without a synced color. The cloth
 * texture is tinted by the dye; the trim texture draws untinted on top.
 */
public class CowboyClothLayer extends RenderLayer<AbstractHorse, HorseModel<AbstractHorse>> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("zenrovel", "cowboy_cloth"), "main");

    public static final ResourceLocation CLOTH =
            new ResourceLocation("zenrovel", "textures/entity/cowboy_cloth.png");

    /** The untinted trim pass. */
    public static final ResourceLocation TRIM =
            new ResourceLocation("zenrovel", "textures/entity/cowboy_cloth_trim.png");

    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    /** Inflation of the cloth shell over the horse model. */
    public static final float INFLATE = 0.3F;

    private final HorseModel<AbstractHorse> model;

    public CowboyClothLayer(RenderLayerParent<AbstractHorse, HorseModel<AbstractHorse>> parent,
                            EntityModelSet models) {
        super(parent);
        // A separate model baked from LAYER, so the cloth inflation does not affect the horse's
        // own model.
        this.model = new HorseModel<>(models.m_171103_(LAYER));
    }

    public static LayerDefinition createLayer() {
        // The base horse mesh is inflated by 0.3. The body, tail and saddle added after this
        // replace the base parts of those names with cloth shapes.
        MeshDefinition mesh = HorseModel.m_170669_(new CubeDeformation(INFLATE));
        PartDefinition root = mesh.m_171576_();
        // Body cloth over the horse torso.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 32)
                .m_171488_(-5.0F, -8.0F, -17.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(INFLATE)),
                PartPose.m_171419_(0.0F, 11.0F, 5.0F));
        // Tail cloth, tilted down from the body.
        body.m_171599_("tail", CubeListBuilder.m_171558_()
                .m_171514_(42, 36)
                .m_171488_(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 4.0F, new CubeDeformation(INFLATE)),
                PartPose.m_171423_(0.0F, -5.0F, 2.0F, 0.5235988F, 0.0F, 0.0F));
        // The saddle uses a 0.5 deformation rather than INFLATE, so it sits outside the body
        // cloth.
        body.m_171599_("saddle", CubeListBuilder.m_171558_()
                .m_171514_(26, 0)
                .m_171488_(-5.0F, -8.0F, -9.0F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.5F)), PartPose.f_171404_);
        // UVs like (0,32) and (42,36) assume this 64x64 texture size.
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractHorse horse,
                        float limbSwing, float limbSwingAmount, float partialTick,
                        float age, float netHeadYaw, float headPitch) {
        DyeColor dye = CowboyCloth.of(horse.m_19879_());
        if (dye == null) {
            // Without a synced color, only a horse ridden by a cowboy zombie
            // gets a cloth, in red.
            if (!(horse.m_146895_() instanceof CowboyZombie)) return;
            dye = DyeColor.RED;
        }
        // This copies the parent's animation state, such as riding and baby flags, before the
        // model sets its own pose and animation.
        m_117386_().m_102624_(model);
        model.m_6839_(horse, limbSwing, limbSwingAmount, partialTick);
        model.m_6973_(horse, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);
        // The cloth is tinted by the dye; the trim draws untinted.
        float[] c = dye.m_41068_();
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(CLOTH)),
                light, OverlayTexture.f_118083_, c[0], c[1], c[2], 1.0F);
        // The trim is drawn after the cloth with the same geometry and a white tint, so it
        // overlays unchanged.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(TRIM)),
                light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
