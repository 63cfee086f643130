// Stand-in for Minecraft's LevelEntityGetter: a level's entities by id, UUID and box.
package net.minecraft.world.level.entity;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.world.phys.AABB;
public interface LevelEntityGetter<T> {
 @Nullable T m_142597_(int id);
 @Nullable T m_142694_(UUID id);
 Iterable<T> m_142273_();
 void m_142232_(AABB b,Consumer<T> c);
}
