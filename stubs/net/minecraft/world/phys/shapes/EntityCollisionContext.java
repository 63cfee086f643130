// Stand-in for Minecraft's EntityCollisionContext: the collision context of one entity (or the empty one).
package net.minecraft.world.phys.shapes;
import net.minecraft.world.entity.*;
import net.minecraft.world.item.Item;
public class EntityCollisionContext implements CollisionContext {
  protected static final CollisionContext f_82868_ = new EntityCollisionContext(null);
  private final Entity entity;
  protected EntityCollisionContext(Entity e) { entity = e; }
  public Entity m_193113_() { return entity; }
  public boolean m_6226_() { return entity != null && entity.m_20164_(); }
  public boolean m_7142_(Item item) { return entity instanceof LivingEntity l && l.m_21205_().m_150930_(item); }
}
