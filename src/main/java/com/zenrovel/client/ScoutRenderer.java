/*
 * Renders the ScoutZombie with the humanoid renderer base, a ScoutModel baked from its own layer,
 * one fixed texture and a shadow radius of 0.4. It also removes every ItemInHandLayer that the
 * base added, and it shrinks the model uniformly on every frame.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.ScoutZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class ScoutRenderer extends HumanoidMobRenderer<ScoutZombie, ScoutModel> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/scout.png");

    /**
     * This uniform factor is applied on all three axes in m_7546_, which draws the scout at about
     * 77% of its built size.
     */
    public static final float SCALE = 0.7692307f;

    public ScoutRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ScoutModel(ctx.m_174023_(ScoutModel.LAYER)), 0.4f);
        // Remove the item-in-hand layer.
        this.f_115291_.removeIf(layer -> layer instanceof ItemInHandLayer);
    }

    @Override
    public ResourceLocation m_5478_(ScoutZombie entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(ScoutZombie entity, PoseStack pose, float partialTick) {
        pose.m_85841_(SCALE, SCALE, SCALE);
    }
}
