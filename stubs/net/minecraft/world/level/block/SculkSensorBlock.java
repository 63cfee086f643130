// Stand-in for Minecraft's SculkSensorBlock: a sensor whose phase shows whether it fired; redstone out while active.
package net.minecraft.world.level.block;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.phys.shapes.*;
public class SculkSensorBlock extends Block {
  public static final EnumProperty<SculkSensorPhase> f_154385_ = BlockStateProperties.f_155999_;
  public static final IntegerProperty f_154386_ = BlockStateProperties.f_61426_;
  public static final BooleanProperty f_154387_ = BlockStateProperties.f_61362_;
  public SculkSensorBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_154385_, SculkSensorPhase.INACTIVE).m_61124_(f_154386_, 0).m_61124_(f_154387_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_154385_, f_154386_, f_154387_); }
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 8, 16); }
  public static SculkSensorPhase m_154487_(BlockState s) { return s.m_61143_(f_154385_); }
  public static boolean m_154489_(BlockState s) { return m_154487_(s) == SculkSensorPhase.INACTIVE; }
  public void m_277033_(@javax.annotation.Nullable net.minecraft.world.entity.Entity e, Level l, BlockPos p, BlockState s, int power, int freq) { l.m_7731_(p, s.m_61124_(f_154385_, SculkSensorPhase.ACTIVE).m_61124_(f_154386_, power), 3); l.m_186460_(p, this, 30); l.m_46672_(p, this); }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    if (m_154487_(s) == SculkSensorPhase.ACTIVE) { l.m_7731_(p, s.m_61124_(f_154385_, SculkSensorPhase.COOLDOWN).m_61124_(f_154386_, 0), 3); l.m_186460_(p, this, 10); l.m_46672_(p, this); }
    else if (m_154487_(s) == SculkSensorPhase.COOLDOWN) l.m_7731_(p, s.m_61124_(f_154385_, SculkSensorPhase.INACTIVE), 3);
  }
  public boolean m_7899_(BlockState s) { return true; }
  public int m_6378_(BlockState s, BlockGetter l, BlockPos p, Direction d) { return s.m_61143_(f_154386_); }
  public boolean m_7278_(BlockState s) { return true; }
  /**
   * This outputs the stored power, but Minecraft's sensor outputs the last vibration frequency,
   * which the activation here discards.
   */
  public int m_6782_(BlockState s, Level l, BlockPos p) { return m_154487_(s) == SculkSensorPhase.ACTIVE ? s.m_61143_(f_154386_) : 0; }
}
