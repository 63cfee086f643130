// Stand-in for Minecraft's CubeListBuilder: collects box definitions with texture offsets and mirroring.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Direction;

/**
 * Only unnamed boxes can be added; the game's builder also takes named boxes with their own
 * texture offsets, which this stub lacks.
 */
public class CubeListBuilder {
    final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs, yTexOffs;
    private boolean mirror;
    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }
    public CubeListBuilder m_171514_(int u, int v) { xTexOffs = u; yTexOffs = v; return this; }
    public CubeListBuilder m_171480_() { return m_171555_(true); }
    public CubeListBuilder m_171555_(boolean mirror) { this.mirror = mirror; return this; }
    private CubeListBuilder add(float x, float y, float z, float w, float h, float d, CubeDeformation grow, Set<Direction> faces) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror, faces));
        return this;
    }
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        return add(x, y, z, w, h, d, CubeDeformation.f_171458_, EnumSet.allOf(Direction.class));
    }
    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return add(x, y, z, w, h, d, grow, EnumSet.allOf(Direction.class));
    }
    public CubeListBuilder m_271786_(float x, float y, float z, float w, float h, float d, Set<Direction> faces) {
        return add(x, y, z, w, h, d, CubeDeformation.f_171458_, faces);
    }
}
