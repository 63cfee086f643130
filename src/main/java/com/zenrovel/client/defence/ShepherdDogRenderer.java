package com.zenrovel.client.defence;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.WolfCollarLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/**
 * {@link ShepherdDogModel} skinned with the shepherd dog texture. Reuses vanilla's
 * {@link WolfCollarLayer}, so the collar (and any dye) is drawn as on an ordinary wolf.
 * {@link DogMouthLayer} draws the held item in the mouth.
 */
public class ShepherdDogRenderer extends MobRenderer<Wolf, WolfModel<Wolf>> {
    public static final ResourceLocation TEXTURE =
        new ResourceLocation("zenrovel", "textures/entity/shepherd_dog.png");

    public ShepherdDogRenderer(EntityRendererProvider.Context ctx) {
        // Shepherd model on the vanilla wolf layer geometry, shadow radius 0.5.
        super(ctx, new ShepherdDogModel(ctx.m_174023_(ModelLayers.f_171221_)), 0.5f);
        // Collar first, then the mouth item, which is drawn over it.
        m_115326_(new WolfCollarLayer(this));
        m_115326_(new DogMouthLayer(this, ctx.m_234598_()));
    }

    /** Tail angle taken from the wolf. */
    @Override
    protected float m_6930_(Wolf dog, float partialTick) {
        return dog.m_30427_();
    }

    /**
     * Darkens the dog with the vanilla wet shade while it is wet, and resets the tint afterwards.
     */
    @Override
    public void m_7392_(Wolf dog, float yaw, float partialTick,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // Read once so the tint reset below matches the tint set, even if the wet state changes
        // during this frame.
        boolean shadingWet = dog.m_30426_();
        if (shadingWet) {
            float shade = dog.m_30446_(partialTick);
            // The tint stays on the shared model until reset, so it must be cleared after drawing.
            this.f_115290_.m_102419_(shade, shade, shade);
        }

        // Layers run inside this call, so the collar and mouth layers are drawn with the wet shade
        // too.
        super.m_7392_(dog, yaw, partialTick, pose, buffers, light);

        if (shadingWet) {
            // Without this reset a dry dog drawn next would keep the previous dog's wet shade.
            this.f_115290_.m_102419_(1.0f, 1.0f, 1.0f);
        }
    }

    @Override
    public ResourceLocation m_5478_(Wolf wolf) {
        return TEXTURE;
    }
}
