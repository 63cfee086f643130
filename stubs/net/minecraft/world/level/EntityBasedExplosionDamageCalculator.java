// Stand-in for Minecraft's EntityBasedExplosionDamageCalculator: lets the exploding entity adjust resistance and breaking.
package net.minecraft.world.level;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
 private final Entity f_45892_;
 public EntityBasedExplosionDamageCalculator(Entity e){f_45892_=e;}
 public Optional<Float> m_6617_(Explosion e,BlockGetter g,BlockPos p,BlockState s,FluidState f){return super.m_6617_(e,g,p,s,f).map(r->f_45892_.m_7077_(e,g,p,s,f,r));}
 public boolean m_6714_(Explosion e,BlockGetter g,BlockPos p,BlockState s,float power){return f_45892_.m_7349_(e,g,p,s,power);}
}
