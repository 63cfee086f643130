// Stand-in for Minecraft's CubeDefinition: one box of a part definition, baked into a ModelPart.Cube.
package net.minecraft.client.model.geom.builders;

import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    private final int u, v;
    private final float x, y, z, w, h, d;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final Set<Direction> faces;
    CubeDefinition(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow, boolean mirror, Set<Direction> faces) {
        this.u = u; this.v = v; this.x = x; this.y = y; this.z = z; this.w = w; this.h = h; this.d = d;
        this.grow = grow; this.mirror = mirror; this.faces = faces;
    }
    public ModelPart.Cube m_171455_(int texWidth, int texHeight) {
        // The game's bake scales texture size by each cube's texture scale; this stub passes it as
        // given.
        return new ModelPart.Cube(u, v, x, y, z, w, h, d, grow.growX, grow.growY, grow.growZ, mirror, texWidth, texHeight, faces);
    }
}
