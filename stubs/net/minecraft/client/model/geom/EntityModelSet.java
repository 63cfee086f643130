// Stand-in for Minecraft's EntityModelSet: bakes a fresh ModelPart tree from each registered layer definition.
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private Map<ModelLayerLocation, LayerDefinition> roots = Map.of();
    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition def = roots.get(layer);
        if (def == null) throw new IllegalArgumentException("No model for layer " + layer);
        return def.m_171564_();
    }
    public void reload() { roots = Map.copyOf(LayerDefinitions.m_171110_()); }
}
