// Stand-in for Minecraft's SweetBerryBushBlock: a bush that slows and scratches living things moving through it.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.Vec3;
public class SweetBerryBushBlock extends BushBlock {
  public SweetBerryBushBlock(BlockBehaviour.Properties p) { super(p); }
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) {
    if (!(e instanceof LivingEntity)) return; e.m_7601_(s, new Vec3(0.8, 0.75, 0.8));
    // Any moving living entity is hurt here, while the real bush spares foxes, bees and age-0
    // bushes.
    if (!l.f_46443_ && (e.f_19790_ != e.m_20185_() || e.f_19792_ != e.m_20189_()) && Math.max(Math.abs(e.m_20185_() - e.f_19790_), Math.abs(e.m_20189_() - e.f_19792_)) >= 0.003) e.m_6469_(l.m_269111_().m_269325_(), 1);
  }
}
