// Stand-in for Minecraft's EntityHitResult: a hit on an entity.
package net.minecraft.world.phys;
import net.minecraft.world.entity.Entity;
public class EntityHitResult extends HitResult {
  private final Entity entity;
  public EntityHitResult(Entity e) { this(e, e.m_20182_()); }
  public EntityHitResult(Entity e, Vec3 at) { super(at); entity = e; }
  public Entity m_82443_() { return entity; }
  public Type m_6662_() { return Type.ENTITY; }
}
