// Stand-in for Minecraft's LayerDefinitions: the vanilla layer definitions this stand-in draws, plus those the mod registered through Forge.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IronGolemModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SnowGolemModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.ZombieVillagerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraftforge.client.ForgeHooksClient;

public class LayerDefinitions {
    public static Map<ModelLayerLocation, LayerDefinition> m_171110_() {
        Map<ModelLayerLocation, LayerDefinition> out = new LinkedHashMap<>();
        LayerDefinition inner = LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0F), 64, 32);
        LayerDefinition outer = LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1F), 0F), 64, 32);
        LayerDefinition humanoid = LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0F), 64, 64);
        for (String mob : new String[] {"player", "player_slim", "zombie", "husk", "zombie_villager"}) {
            out.put(ModelLayers.make(mob, "inner_armor"), inner);
            out.put(ModelLayers.make(mob, "outer_armor"), outer);
        }
        out.put(ModelLayers.make("player", "main"), LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        out.put(ModelLayers.make("player_slim", "main"), LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        out.put(ModelLayers.f_171223_, humanoid);
        out.put(ModelLayers.make("husk", "main"), humanoid);
        out.put(ModelLayers.make("zombie_villager", "main"), ZombieVillagerModel.m_170815_());
        out.put(ModelLayers.f_171225_, LayerDefinition.m_171565_(HorseModel.m_170669_(CubeDeformation.f_171458_), 64, 64));
        out.put(ModelLayers.f_171221_, WolfModel.m_170793_());
        out.put(ModelLayers.make("iron_golem", "main"), IronGolemModel.m_170697_());
        out.put(ModelLayers.make("snow_golem", "main"), SnowGolemModel.m_170709_());
        out.put(ModelLayers.make("villager", "main"), LayerDefinition.m_171565_(VillagerModel.m_171051_(), 64, 64));
        out.put(ModelLayers.f_171264_, BannerRenderer.m_173663_());
        ForgeHooksClient.loadLayerDefinitions(out);
        // The game's createRoots builds an immutable map and throws if any known vanilla layer
        // lacks a definition; this stub returns a mutable LinkedHashMap holding only the layers
        // above, makes no such check, and lets a repeated key overwrite.
        return out;
    }
}
