// Stand-in for Minecraft's EntityAnchorArgument: feet or eyes as the point an entity looks from/at.
package net.minecraft.commands.arguments;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
public class EntityAnchorArgument {
  public enum Anchor {
    FEET("feet"), EYES("eyes");
    private final String name;
    Anchor(String n) { name = n; }
    public static Anchor m_90384_(String n) { for (Anchor a : values()) if (a.name.equals(n)) return a; return null; }
    public Vec3 m_90377_(Entity e) { return m_90378_(e.m_20182_(), e); }
    public Vec3 m_90378_(Vec3 p, Entity e) { return this == EYES ? new Vec3(p.f_82479_, p.f_82480_ + e.m_20192_(), p.f_82481_) : p; }
  }
}
