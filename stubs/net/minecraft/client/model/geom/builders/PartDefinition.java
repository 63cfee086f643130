// Stand-in for Minecraft's PartDefinition: a named tree of box lists and poses, baked into ModelParts.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    PartDefinition(List<CubeDefinition> cubes, PartPose pose) { this.cubes = cubes; this.partPose = pose; }
    public PartDefinition m_171599_(String name, CubeListBuilder builder, PartPose pose) {
        // The child shares the builder's list, where the game copies it, so boxes added to that
        // builder afterwards still appear here.
        PartDefinition child = new PartDefinition(builder.cubes, pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }
    public PartDefinition m_171597_(String name) { return children.get(name); }
    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((n, c) -> baked.put(n, c.m_171583_(texWidth, texHeight)));
        ModelPart part = new ModelPart(cubes.stream().map(c -> c.m_171455_(texWidth, texHeight)).toList(), baked);
        part.m_233560_(partPose);
        part.m_171322_(partPose);
        return part;
    }
}
