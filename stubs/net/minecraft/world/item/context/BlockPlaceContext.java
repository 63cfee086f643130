// Stand-in for Minecraft's BlockPlaceContext: where a block would go (the clicked block if replaceable, else its neighbour).
package net.minecraft.world.item.context;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
public class BlockPlaceContext extends UseOnContext {
  private final BlockPos pos; protected boolean f_43628_ = true;
  public BlockPlaceContext(Player p, InteractionHand hand, ItemStack s, BlockHitResult hit) { this(p.m_9236_(), p, hand, s, hit); }
  public BlockPlaceContext(UseOnContext c) { this(c.m_43725_(), c.m_43723_(), c.m_43724_(), c.m_43722_(), c.m_43718_()); }
  public BlockPlaceContext(Level level, Player p, InteractionHand hand, ItemStack s, BlockHitResult hit) {
    super(level, p, hand, s, hit); pos = hit.m_82425_().m_121945_(hit.m_82434_()); f_43628_ = level.m_8055_(hit.m_82425_()).m_60629_(this);
  }
  public static BlockPlaceContext m_43644_(BlockPlaceContext c, BlockPos pos, Direction d) {
    return new BlockPlaceContext(c.m_43725_(), c.m_43723_(), c.m_43724_(), c.m_43722_(), new BlockHitResult(new net.minecraft.world.phys.Vec3(pos.m_123341_() + 0.5 + d.m_122429_() * 0.5, pos.m_123342_() + 0.5 + d.m_122430_() * 0.5, pos.m_123343_() + 0.5 + d.m_122431_() * 0.5), d, pos, false));
  }
  public BlockPos m_8083_() { return f_43628_ ? super.m_8083_() : pos; }
  public boolean m_7059_() { return f_43628_ || m_43725_().m_8055_(m_8083_()).m_60629_(this); }
  public boolean m_7058_() { return f_43628_; }
  public Direction m_7820_() { return m_43723_() == null ? Direction.DOWN : Direction.m_122382_(m_43723_())[0]; }
  public Direction[] m_6232_() {
    Direction[] ds = m_43723_() == null ? Direction.values() : Direction.m_122382_(m_43723_());
    if (f_43628_) return ds;
    Direction face = m_43719_(); int i = 0; while (i < ds.length && ds[i] != face.m_122424_()) i++;
    if (i > 0 && i < ds.length) { System.arraycopy(ds, 0, ds, 1, i); ds[0] = face.m_122424_(); }
    return ds;
  }
  public Direction m_151260_() { return m_43723_() != null && m_43723_().m_146909_() < 0 ? Direction.UP : Direction.DOWN; }
}
