// Stand-in for Minecraft's ComparatorBlockEntity: the comparator's last output signal.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
public class ComparatorBlockEntity extends BlockEntity {
  private int output;
  public ComparatorBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58934_, p, s); }
  public int m_59182_() { return output; }
  public void m_59175_(int o) { output = o; }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); output = t.m_128451_("OutputSignal"); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); t.m_128405_("OutputSignal", output); }
}
