// Stand-in for Minecraft's EntityDimensions: width and height of an entity's box.
package net.minecraft.world.entity;
import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.Vec3;
public class EntityDimensions {
  public final float f_20377_, f_20378_; public final boolean f_20379_;
  public EntityDimensions(float w, float h, boolean fixed) { f_20377_ = w; f_20378_ = h; f_20379_ = fixed; }
  public static EntityDimensions m_20398_(float w, float h) { return new EntityDimensions(w, h, false); }
  public static EntityDimensions m_20395_(float w, float h) { return new EntityDimensions(w, h, true); }
  public EntityDimensions m_20388_(float s) { return m_20390_(s, s); }
  public EntityDimensions m_20390_(float sw, float sh) { return f_20379_ || sw == 1 && sh == 1 ? this : m_20398_(f_20377_ * sw, f_20378_ * sh); }
  public AABB m_20393_(Vec3 p) { return m_20384_(p.f_82479_, p.f_82480_, p.f_82481_); }
  public AABB m_20384_(double x, double y, double z) { double r = f_20377_ / 2.0; return new AABB(x - r, y, z - r, x + r, y + f_20378_, z + r); }
  public String toString() { return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_; }
}
