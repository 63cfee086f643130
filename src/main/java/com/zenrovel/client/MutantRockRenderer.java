/*
 * Draws the thrown rock entity as its block, lifted 0.4 above the entity's position, tumbling
 * about two axes and scaled to 0.8 to match the rock held by the mutant. The transforms are pushed
 * and popped around the block draw before the base renderer runs.
 */
package com.zenrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.zenrovel.entity.MutantRock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** The thrown rock: tumbling, block-textured, scaled 0.8. */
public class MutantRockRenderer extends EntityRenderer<MutantRock> {
    private final BlockRenderDispatcher blocks;

    public MutantRockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blocks = ctx.m_234597_();
        this.f_114477_ = 0.4f;
    }

    @Override
    public void m_7392_(MutantRock rock, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        pose.m_85836_();
        pose.m_252880_(0f, 0.4f, 0f);
        // Tumble over time; the entity id offsets the yaw so rocks don't spin in sync.
        float spin = (rock.f_19797_ + pt) * 17f;
        pose.m_252781_(Axis.f_252529_.m_252977_(spin));
        pose.m_252781_(Axis.f_252436_.m_252977_(spin * 0.6f + rock.m_19879_() * 37f));
        pose.m_85841_(0.8f, 0.8f, 0.8f);
        // Applied after the 0.8 scale, so the tumbling pivots on the block's centre.
        pose.m_252880_(-0.5f, -0.5f, -0.5f); // centre the unit block
        blocks.m_110912_(rock.block(), pose, buf, light, OverlayTexture.f_118083_);
        pose.m_85849_();
        super.m_7392_(rock, yaw, pt, pose, buf, light);
    }

    @Override
    public ResourceLocation m_5478_(MutantRock rock) {
        // This points to the block atlas that the block quads are drawn from.
        return InventoryMenu.f_39692_; // block atlas
    }
}
