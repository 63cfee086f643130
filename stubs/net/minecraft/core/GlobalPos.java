// Stand-in for Minecraft's GlobalPos: a block position in a named dimension.
package net.minecraft.core;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
public final class GlobalPos {
  private final ResourceKey<Level> dim; private final BlockPos pos;
  private GlobalPos(ResourceKey<Level> d, BlockPos p) { dim = d; pos = p; }
  public static GlobalPos m_122643_(ResourceKey<Level> d, BlockPos p) { return new GlobalPos(d, p); }
  public ResourceKey<Level> m_122640_() { return dim; }
  public BlockPos m_122646_() { return pos; }
  public boolean equals(Object o) { return o instanceof GlobalPos g && g.dim.equals(dim) && g.pos.equals(pos); }
  public int hashCode() { return dim.hashCode() * 31 + pos.hashCode(); }
  public String toString() { return dim + " " + pos; }
}
