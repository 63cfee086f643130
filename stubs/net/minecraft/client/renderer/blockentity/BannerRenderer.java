// Stand-in for Minecraft's BannerRenderer: the banner layer (flag, pole, bar) and the flag drawn once per pattern, tinted by its dye.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPattern;

public class BannerRenderer {
    public static LayerDefinition m_173663_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("flag", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-10F, 0F, -2F, 20F, 40F, 1F), PartPose.f_171404_);
        root.m_171599_("pole", CubeListBuilder.m_171558_().m_171514_(44, 0).m_171481_(-1F, -30F, -1F, 2F, 42F, 2F), PartPose.f_171404_);
        root.m_171599_("bar", CubeListBuilder.m_171558_().m_171514_(0, 42).m_171481_(-10F, -32F, -1F, 20F, 2F, 2F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
    public static void m_112065_(PoseStack pose, MultiBufferSource buffers, int light, int overlay, ModelPart flag, Material base, boolean banner,
                                 List<Pair<Holder<BannerPattern>, DyeColor>> patterns) {
        flag.m_104301_(pose, base.m_119194_(buffers, RenderType::m_110446_), light, overlay);
        for (Pair<Holder<BannerPattern>, DyeColor> p : patterns) {
            float[] c = p.getSecond().m_41068_();
            // A pattern whose holder has no key falls back to the base id here, while Minecraft
            // skips that pattern.
            ResourceLocation id = p.getFirst().m_203543_().map(k -> k.m_135782_()).orElse(new ResourceLocation("base"));
            ResourceLocation tex = new ResourceLocation(id.m_135827_(), "textures/entity/" + (banner ? "banner/" : "shield/") + id.m_135815_() + ".png");
            // Patterns are drawn here with entity_translucent straight from a texture file, unlike
            // Minecraft, which uses the pattern's atlas material with entityNoOutline.
            flag.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(tex)), light, overlay, c[0], c[1], c[2], 1F);
        }
    }
}
