// Stand-in for Minecraft's LevelWriter: block writes and entity adds.
package net.minecraft.world.level;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
public interface LevelWriter {
 boolean m_6933_(BlockPos p,BlockState s,int flags,int recursion);
 default boolean m_7731_(BlockPos p,BlockState s,int flags){return m_6933_(p,s,flags,512);}
 boolean m_7471_(BlockPos p,boolean moving);
 default boolean m_46961_(BlockPos p,boolean drop){return m_7740_(p,drop,null,512);}
 default boolean m_46953_(BlockPos p,boolean drop,@Nullable Entity e){return m_7740_(p,drop,e,512);}
 boolean m_7740_(BlockPos p,boolean drop,@Nullable Entity e,int recursion);
 default boolean m_7967_(Entity e){return false;}
}
