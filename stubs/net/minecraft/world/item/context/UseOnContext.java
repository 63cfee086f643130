// Stand-in for Minecraft's UseOnContext: who used which stack on which block face.
package net.minecraft.world.item.context;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
public class UseOnContext {
  private final Player player; private final InteractionHand hand; private final BlockHitResult hit; private final Level level; private final ItemStack stack;
  public UseOnContext(Player p, InteractionHand hand, BlockHitResult hit) { this(p.m_9236_(), p, hand, p.m_21120_(hand), hit); }
  public UseOnContext(Level level, Player p, InteractionHand hand, ItemStack stack, BlockHitResult hit) { player = p; this.hand = hand; this.hit = hit; this.stack = stack; this.level = level; }
  protected final BlockHitResult m_43718_() { return hit; }
  public BlockPos m_8083_() { return hit.m_82425_(); }
  public Direction m_43719_() { return hit.m_82434_(); }
  public Vec3 m_43720_() { return hit.m_82450_(); }
  public boolean m_43721_() { return hit.m_82436_(); }
  public ItemStack m_43722_() { return stack; }
  public Player m_43723_() { return player; }
  public InteractionHand m_43724_() { return hand; }
  public Level m_43725_() { return level; }
  public Direction m_8125_() { return player == null ? Direction.NORTH : player.m_6350_(); }
  public boolean m_7078_() { return player != null && player.m_36341_(); }
  public float m_7074_() { return player == null ? 0.0F : player.m_146908_(); }
}
