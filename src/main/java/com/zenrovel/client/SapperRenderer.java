package com.zenrovel.client;

import com.zenrovel.entity.SapperZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class SapperRenderer extends MobRenderer<SapperZombie, SapperModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/sapper.png");

    public SapperRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SapperModel(ctx.m_174023_(SapperModel.LAYER)), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(SapperZombie e) {
        return TEXTURE;
    }

    // White flash while the fuse burns.
    @Override
    protected float m_6931_(SapperZombie entity, float partialTicks) {
        // Progress is taken unclamped here.
        float f = entity.getFuseProgress(partialTicks);
        // Blinks on every other tenth of the fuse progress, brighter as it nears the end
        int phase = (int) (f * 10.0F);
        // The flash is never dimmer than 0.5 while it is on.
        return phase % 2 == 0 ? 0.0F : Mth.m_14036_(f, 0.5F, 1.0F);
    }
}
