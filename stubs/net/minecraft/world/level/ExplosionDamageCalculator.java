// Stand-in for Minecraft's ExplosionDamageCalculator: how much a block resists a blast and whether it breaks.
package net.minecraft.world.level;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
public class ExplosionDamageCalculator {
 public Optional<Float> m_6617_(Explosion e,BlockGetter g,BlockPos p,BlockState s,FluidState f){
  return s.m_60795_()&&f.m_76178_()?Optional.empty():Optional.of(Math.max(s.getExplosionResistance(g,p,e),f.getExplosionResistance(g,p,e)));}
 public boolean m_6714_(Explosion e,BlockGetter g,BlockPos p,BlockState s,float power){return true;}
}
