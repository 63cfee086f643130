// Stand-in for Minecraft's ServerLevelAccessor: a level that runs on the server.
package net.minecraft.world.level;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
public interface ServerLevelAccessor extends LevelAccessor {
 ServerLevel m_6018_();
 default void m_47205_(Entity e){e.m_142429_().forEach(this::m_7967_);}
}
