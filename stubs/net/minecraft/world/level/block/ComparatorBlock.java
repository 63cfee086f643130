// Stand-in for Minecraft's ComparatorBlock: outputs the analog reading of the block (or entity, via the mod's mixin) behind it.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
public class ComparatorBlock extends DiodeBlock implements EntityBlock {
  /**
   * There is no mode property or use handler, so the plain reading is always output, whereas
   * Minecraft's comparator can be switched to subtract mode.
   */
  public ComparatorBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_52496_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_52496_); }
  protected int m_6112_(BlockState s) { return 2; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new ComparatorBlockEntity(p, s); }
  protected int m_7487_(BlockGetter l, BlockPos p, BlockState s) { return l.m_7702_(p) instanceof ComparatorBlockEntity c ? c.m_59182_() : 0; }
  protected int m_7312_(Level l, BlockPos p, BlockState s) {
    int i = super.m_7312_(l, p, s); Direction d = s.m_61143_(f_54117_); BlockPos b = p.m_121945_(d); BlockState bs = l.m_8055_(b);
    if (bs.m_60807_()) i = bs.m_60674_(l, b);
    else if (i < 15 && bs.m_60796_(l, b)) { b = b.m_121945_(d); bs = l.m_8055_(b); if (bs.m_60807_()) i = bs.m_60674_(l, b); }
    return org.spongepowered.asm.mixin.MixinHooks.atReturn(ComparatorBlock.class, "m_7312_", i, l, p, s);
  }
  private int output(Level l, BlockPos p, BlockState s) { return Math.max(0, m_7312_(l, p, s)); }
  protected void m_7321_(Level l, BlockPos p, BlockState s) { int now = m_7487_(l, p, s); if (output(l, p, s) != now || s.m_61143_(f_52496_) != m_7320_(l, p, s)) l.m_186460_(p, this, 2); }
  public void m_213897_(BlockState s, ServerLevel l, BlockPos p, RandomSource r) {
    int out = output(l, p, s), old = 0;
    if (l.m_7702_(p) instanceof ComparatorBlockEntity c) { old = c.m_59182_(); c.m_59175_(out); }
    boolean on = out > 0;
    if (old != out || s.m_61143_(f_52496_) != on) { if (s.m_61143_(f_52496_) != on) l.m_7731_(p, s.m_61124_(f_52496_, on), 2); updateFront(l, p, s); }
  }
  public boolean m_8133_(BlockState s, Level l, BlockPos p, int id, int param) { BlockEntity be = l.m_7702_(p); return be != null && be.m_7531_(id, param); }
}
