// Stand-in for Minecraft's BellBlockEntity: a struck bell shakes for 50 ticks.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.state.BlockState;
public class BellBlockEntity extends BlockEntity {
  public int f_58813_; public boolean f_58814_; public Direction f_58815_;
  public BellBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58909_, p, s); }
  public boolean m_7531_(int id, int param) {
    if (id != 1) return super.m_7531_(id, param);
    f_58815_ = Direction.m_122376_(param); f_58813_ = 0; f_58814_ = true;
    if (f_58857_ != null && !f_58857_.f_46443_) for (LivingEntity e : f_58857_.m_45976_(LivingEntity.class, new AABB(f_58858_).m_82400_(48)))
      if (e.m_6084_() && f_58858_.m_203195_(e.m_20182_(), 32)) e.m_6274_().m_21879_(MemoryModuleType.f_26325_, f_58857_.m_46467_());
    return true;
  }
  public void m_58834_(Direction d) { f_58815_ = d; if (f_58814_) f_58813_ = 0; else f_58814_ = true; if (f_58857_ != null) f_58857_.m_7696_(f_58858_, m_58900_().m_60734_(), 1, d.m_122411_()); }
  /**
   * Only counts down the 50-tick shake, unlike vanilla, whose ticker also makes nearby raiders
   * glow after the bell has rung.
   */
  public static void m_155207_(Level l, BlockPos p, BlockState s, BellBlockEntity b) { if (b.f_58814_ && ++b.f_58813_ >= 50) { b.f_58814_ = false; b.f_58813_ = 0; } }
}
