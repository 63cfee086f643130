// Stand-in for Minecraft's WorldBorder: a fixed square border around the centre.
package net.minecraft.world.level.border;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
public class WorldBorder {
 public boolean m_61937_(BlockPos p){return p.m_123341_()+1>m_61955_()&&p.m_123341_()<m_61957_()&&p.m_123343_()+1>m_61956_()&&p.m_123343_()<m_61958_();}
 public boolean m_61927_(ChunkPos p){return p.m_45608_()>m_61955_()&&p.m_45604_()<m_61957_()&&p.m_45609_()>m_61956_()&&p.m_45605_()<m_61958_();}
 public boolean m_156093_(double x,double z){return x>=m_61955_()&&x<m_61957_()&&z>=m_61956_()&&z<m_61958_();}
 /**
  * Fixed here; Minecraft's border moves and resizes.
  */
 public double m_61955_(){return -2.9999984E7;} public double m_61956_(){return -2.9999984E7;}
 public double m_61957_(){return 2.9999984E7;} public double m_61958_(){return 2.9999984E7;}
}
