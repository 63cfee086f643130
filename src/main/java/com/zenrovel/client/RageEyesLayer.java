/*
 * Draws glowing eyes over any humanoid mob that RageClient marks as raging, provided the mob is
 * visible and the client config enables warrior looks. Zombie villagers get their own eye texture,
 * and all other mobs share one.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.SZClientConfig;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ZombieVillager;

/**
 * Fullbright eyes drawn over raging mobs when warrior looks are enabled.
 */
public class RageEyesLayer<T extends Mob, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    public static final ResourceLocation EYES =
            new ResourceLocation("zenrovel", "textures/entity/rage_eyes.png");

    public static final ResourceLocation VILLAGER_EYES =
            new ResourceLocation("zenrovel", "textures/entity/rage_eyes_villager.png");

    public RageEyesLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, T mob,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (mob.m_20145_()) return;
        // raging() is true only when RageClient holds an entry for this entity id with its rage
        // flag set; entries arrive by packet and are removed when the entity leaves the client
        // level or on logout.
        if (!RageClient.raging(mob)) return;
        if (!SZClientConfig.WARRIOR_LOOKS.get()) return;

        // The render type is built on every call from whichever of the two textures applies.
        RenderType type = RenderType.m_110488_(mob instanceof ZombieVillager ? VILLAGER_EYES : EYES);
        // The same full-light value as the newspaper eyes makes them ignore world lighting, drawn
        // white at full alpha.
        this.m_117386_().m_7695_(stack, buffers.m_6299_(type), 15728640,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }

}
