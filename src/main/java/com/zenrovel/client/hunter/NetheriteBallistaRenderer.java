/*
 * Renders the netherite ballista with NetheriteBallistaModel and its texture by filling in
 * BallistaRenderer hooks. The lens is drawn in renderTurretExtra through its own buffer, the
 * ballista is hidden from the local player while scoping, and half of a count is shown.
 */
package com.zenrovel.client.hunter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.hunter.Ballista;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class NetheriteBallistaRenderer extends BallistaRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "zenrovel", "textures/entity/netherite_ballista.png");

    private final NetheriteBallistaModel model;

    public NetheriteBallistaRenderer(EntityRendererProvider.Context context) {
        // Bakes the model from its layer once and passes that same instance to both the base class
        // and the model field.
        this(context, new NetheriteBallistaModel(context.m_174023_(NetheriteBallistaModel.LAYER)));
    }

    private NetheriteBallistaRenderer(EntityRendererProvider.Context context, NetheriteBallistaModel model) {
        super(context, model, TEXTURE, 0.7F);
        this.model = model;
    }

    /** Hidden from the local player while scoping through the sight. */
    @Override
    protected boolean hiddenFromRider(Ballista ball, Entity eyes) {
        // True only when the viewer is the local player and SightClient reports scoping.
        return eyes == Minecraft.m_91087_().f_91074_ && SightClient.scoping();
    }

    /** Shows half of the count, rounded up. */
    @Override
    protected int shownCount(Ballista ball, int count) {
        // Adding 1 before integer division rounds up: 5 gives 3, 4 gives 2, 0 gives 0.
        return (count + 1) / 2;
    }

    @Override
    protected void renderTurretExtra(Ballista ball, PoseStack pose,
                                     MultiBufferSource buffers, int light) {
        // The lens gets its own buffer from a render type built on the same texture, with no
        // overlay.
        model.renderLens(pose, buffers.m_6299_(RenderType.m_110488_(TEXTURE)),
                light, OverlayTexture.f_118083_);
    }

    @Override
    protected double cullUp() { return 0.8D; }
}
