// Stand-in for Minecraft's BlockAndTintGetter: light reads (no tint on a server).
package net.minecraft.world.level;
import net.minecraft.core.BlockPos;
public interface BlockAndTintGetter extends BlockGetter {
 /**
  * Block light is always 0 and sky light is only 15 or 0 here, whereas Minecraft reads both from
  * its light engine.
  */
 default int m_45517_(LightLayer l,BlockPos p){return l==LightLayer.SKY?(m_45527_(p)?15:0):0;}
 default int m_45524_(BlockPos p,int darken){return Math.max(m_45517_(LightLayer.BLOCK,p),m_45517_(LightLayer.SKY,p)-darken);}
 default boolean m_45527_(BlockPos p){
  for(BlockPos.MutableBlockPos m=p.m_122032_().m_122173_(net.minecraft.core.Direction.UP);m.m_123342_()<m_151558_();m.m_122173_(net.minecraft.core.Direction.UP))
   if(m_8055_(m).m_60739_(this,m)>0)return false;
  return true;
 }
}
