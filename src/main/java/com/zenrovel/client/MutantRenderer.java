/*
 * Draws the mutant zombie from MutantModel at 1.22 times size with its texture, then stacks an
 * eyes layer and a held-rock layer on top. The held-rock layer reads the zombie's current act and
 * actTicks every frame and draws the zombie's rock block at the carry point the model reports, but
 * only in the late pick-up and early throw window. Its scale cancels the 1.22 entity scale so the
 * held rock appears at 0.8, the same size MutantRockRenderer gives the thrown rock.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenrovel.entity.MutantZombie;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** Renders the mutant zombie with its eyes layer and the rock it carries while picking up and throwing. */
public class MutantRenderer extends MobRenderer<MutantZombie, MutantModel> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/entity/mutant.png");

    public MutantRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MutantModel(ctx.m_174023_(MutantModel.LAYER)), 1.5f);
        // Layers are added in this order, so the held rock is drawn after the eyes.
        this.m_115326_(new MutantEyesLayer(this));
        this.m_115326_(new HeldRockLayer(this, ctx.m_234597_()));
    }

    @Override
    public ResourceLocation m_5478_(MutantZombie zombie) { return TEXTURE; }

    @Override
    protected void m_7546_(MutantZombie zombie, PoseStack pose, float pt) {
        // HeldRockLayer divides by this same 1.22, so changing one without the other changes the
        // held rock's size relative to the thrown rock.
        pose.m_85841_(1.22f, 1.22f, 1.22f);
    }

    @Override
    protected boolean m_5936_(MutantZombie z) {
        return super.m_5936_(z) || z.isStunned(); // shakes while stunned
    }

    /** Held rock: drawn from the later ROCK_PICK frames until early in
     *  ROCK_THROW. Scaled so it matches the thrown-rock renderer. */
    private static final class HeldRockLayer extends RenderLayer<MutantZombie, MutantModel> {
        private final BlockRenderDispatcher blocks;

        HeldRockLayer(RenderLayerParent<MutantZombie, MutantModel> parent, BlockRenderDispatcher blocks) {
            super(parent);
            this.blocks = blocks;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buf, int light, MutantZombie z,
                            float ls, float lp, float pt, float age, float ny, float np) {
            MutantZombie.Act act = z.act();
            // Pick-up shows the rock from tick 12 on, and the throw shows it only below tick 6;
            // for example, at ROCK_THROW actTicks 5 it is drawn, and at 6 it is not.
            boolean pickFrame = act == MutantZombie.Act.ROCK_PICK && z.actTicks >= 12;
            boolean throwFrame = act == MutantZombie.Act.ROCK_THROW && z.actTicks < 6;
            if (!pickFrame && !throwFrame) return;
            Vector3f at = m_117386_().between();
            // 0.8 / 1.22 is about 0.656, and the outer 1.22 brings it back to 0.8.
            final float S = 0.8f / 1.22f;               // entity's 1.22 scale applies before us
            pose.m_85836_();
            pose.m_252880_(at.x, at.y, at.z);           // carry point from the model
            pose.m_85841_(S, S, S);
            // This shift comes after the scale, so the block's centre rather than its corner sits
            // on the carry point.
            pose.m_252880_(-0.5f, -0.5f, -0.5f);        // centre the unit block
            blocks.m_110912_(z.rock(), pose, buf, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }
}
