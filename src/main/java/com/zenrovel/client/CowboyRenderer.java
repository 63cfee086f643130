/*
 * Renders the CowboyZombie with a humanoid CowboyModel baked from CowboyModel.LAYER and one fixed
 * texture. The constructor swaps the inherited held-item layer for one that draws the held item
 * only while cowboyPose() reports 4 or 5. It then adds an armour layer built from two humanoid
 * model layers.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.CowboyZombie;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class CowboyRenderer extends HumanoidMobRenderer<CowboyZombie, CowboyModel> {
    private static final ResourceLocation TEXTURE =
        new ResourceLocation("zenrovel", "textures/entity/cowboy.png");

    public CowboyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CowboyModel(ctx.m_174023_(CowboyModel.LAYER)), 0.5F);
        // Any ItemInHandLayer already in the layer list is dropped first, so the pose-gated layer
        // added next is the only one that draws held items.
        this.f_115291_.removeIf(layer -> layer instanceof ItemInHandLayer);
        this.m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()) {
            @Override
            public void m_6494_(PoseStack stack, MultiBufferSource buffer, int light,
                               CowboyZombie cowboy, float limbSwing, float limbSwingAmount, float partialTick,
                               float age, float netHeadYaw, float headPitch) {
                byte act = cowboy.cowboyPose();
                // the held item is only drawn in poses 4 and 5
                if (act == 4 || act == 5) {
                    super.m_6494_(stack, buffer, light, cowboy, limbSwing, limbSwingAmount, partialTick, age,
                        netHeadYaw, headPitch);
                }
            }
        });
        // Added after the held-item layer, so it runs after that layer in list order.
        this.m_115326_(new HumanoidArmorLayer<>(this,
            new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171226_)),
            new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171227_)),
            ctx.m_266367_()));
    }

    /**
     * Every cowboy gets the same texture whatever its state.
     */
    @Override
    public ResourceLocation m_5478_(CowboyZombie cowboy) {
        return TEXTURE;
    }
}
