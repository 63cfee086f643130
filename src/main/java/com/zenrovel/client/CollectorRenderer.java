package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.CollectorZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders the Collector with its sack (and the loot inside), held at 0.7 scale. */
public class CollectorRenderer extends HumanoidMobRenderer<CollectorZombie, CollectorModel> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/collector.png");

    public CollectorRenderer(EntityRendererProvider.Context context) {
        // Shadow radius 0.35 is half the vanilla 0.7 and matches the 0.7 body scale.
        super(context, new CollectorModel(context.m_174023_(CollectorModel.LAYER)), 0.35F);

        // The sack and its loot are separate layers; both share the sack model's pose.
        CollectorSackModel sack = new CollectorSackModel(context.m_174023_(CollectorSackModel.LAYER));
        // The sack layer is added before the loot layer, because the loot layer reads the stage
        // that the sack layer's pose() call selected in this same frame.
        m_115326_(new CollectorSackLayer(this, sack));
        m_115326_(new CollectorLootLayer(this, sack, context.m_174025_()));
    }

    @Override
    protected void m_7546_(CollectorZombie collector, PoseStack poseStack, float partialTick) {
        // Scaling here reduces the body and every layer together.
        poseStack.m_85841_(CollectorModel.SCALE, CollectorModel.SCALE, CollectorModel.SCALE);
    }

    @Override
    public ResourceLocation m_5478_(CollectorZombie collector) {
        return TEXTURE;
    }
}
