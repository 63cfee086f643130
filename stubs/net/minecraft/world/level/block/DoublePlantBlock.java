// Stand-in for Minecraft's DoublePlantBlock: a two-high plant whose halves go together.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
public class DoublePlantBlock extends BushBlock {
  public static final EnumProperty<DoubleBlockHalf> f_52858_ = BlockStateProperties.f_61401_;
  public DoublePlantBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_52858_, DoubleBlockHalf.LOWER)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_52858_); }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) {
    DoubleBlockHalf h = s.m_61143_(f_52858_);
    if (d.m_122434_() == Direction.Axis.Y && (h == DoubleBlockHalf.LOWER) == (d == Direction.UP) && (!o.m_60713_(this) || o.m_61143_(f_52858_) == h)) return Blocks.f_50016_.m_49966_();
    return h == DoubleBlockHalf.LOWER && d == Direction.DOWN && !s.m_60710_(l, p) ? Blocks.f_50016_.m_49966_() : s;
  }
  @Nullable public BlockState m_5573_(BlockPlaceContext c) { BlockPos p = c.m_8083_(); return p.m_123342_() < c.m_43725_().m_151558_() - 1 && c.m_43725_().m_8055_(p.m_7494_()).m_60629_(c) ? m_49966_() : null; }
  public void m_6402_(Level l, BlockPos p, BlockState s, @Nullable LivingEntity by, ItemStack st) { l.m_7731_(p.m_7494_(), s.m_61124_(f_52858_, DoubleBlockHalf.UPPER), 3); }
  /**
   * An upper half survives here over any block of this type, while Minecraft also requires the
   * block below to be the lower half.
   */
  public boolean m_7898_(BlockState s, LevelReader l, BlockPos p) { return s.m_61143_(f_52858_) == DoubleBlockHalf.UPPER ? l.m_8055_(p.m_7495_()).m_60713_(this) : super.m_7898_(s, l, p); }
}
