// Stand-in for Minecraft's CollisionContext: who is colliding (an entity or nobody).
package net.minecraft.world.phys.shapes;
import net.minecraft.world.entity.Entity;
public interface CollisionContext {
  static CollisionContext m_82749_() { return EntityCollisionContext.f_82868_; }
  static CollisionContext m_82750_(Entity e) { return new EntityCollisionContext(e); }
  boolean m_6226_();
  boolean m_7142_(net.minecraft.world.item.Item item);
}
