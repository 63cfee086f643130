// Stand-in for Minecraft's WebBlock: cobweb slows whatever moves through it.
package net.minecraft.world.level.block;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.phys.Vec3;
public class WebBlock extends Block {
  public WebBlock(BlockBehaviour.Properties p) { super(p); }
  public void m_7892_(BlockState s, Level l, BlockPos p, Entity e) { e.m_7601_(s, new Vec3(0.25, 0.05F, 0.25)); }
}
