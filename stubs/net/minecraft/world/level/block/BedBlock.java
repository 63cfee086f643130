// Stand-in for Minecraft's BedBlock: a two-part bed (foot placed, head added); halves break together, only the head drops the bed; use lets a player sleep.
package net.minecraft.world.level.block;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.*;
public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
  public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.f_61391_;
  public static final BooleanProperty f_49441_ = BlockStateProperties.f_61445_;
  private final DyeColor color;
  public BedBlock(DyeColor c, BlockBehaviour.Properties p) { super(p); color = c; m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_49440_, BedPart.FOOT).m_61124_(f_49441_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_54117_, f_49440_, f_49441_); }
  public DyeColor m_49554_() { return color; }
  public static Direction m_49557_(BlockState s) { Direction d = s.m_61143_(f_54117_); return s.m_61143_(f_49440_) == BedPart.HEAD ? d.m_122424_() : d; }
  @Nullable public static Direction m_49485_(BlockGetter l, BlockPos p) { BlockState s = l.m_8055_(p); return s.m_60734_() instanceof BedBlock ? s.m_61143_(f_54117_) : null; }
  /**
   * One solid box; Minecraft's bed shape is a raised base on corner legs, varying with facing.
   */
  public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return Block.m_49796_(0, 0, 0, 16, 9, 16); }
  public RenderShape m_7514_(BlockState s) { return RenderShape.ENTITYBLOCK_ANIMATED; }
  public BlockEntity m_142194_(BlockPos p, BlockState s) { return new BedBlockEntity(p, s); }
  public boolean m_7357_(BlockState s, BlockGetter l, BlockPos p, PathComputationType t) { return false; }
  @Nullable public BlockState m_5573_(BlockPlaceContext c) {
    Direction d = c.m_8125_(); BlockPos head = c.m_8083_().m_121945_(d);
    return c.m_43725_().m_8055_(head).m_60629_(c) && c.m_43725_().m_6857_().m_61937_(head) ? m_49966_().m_61124_(f_54117_, d) : null;
  }
  public void m_6402_(Level l, BlockPos p, BlockState s, @Nullable LivingEntity by, ItemStack st) {
    if (!l.f_46443_) { l.m_7731_(p.m_121945_(s.m_61143_(f_54117_)), s.m_61124_(f_49440_, BedPart.HEAD), 3); l.m_6289_(p, Blocks.f_50016_); s.m_60701_(l, p, 3); }
  }
  public BlockState m_7417_(BlockState s, Direction d, BlockState o, LevelAccessor l, BlockPos p, BlockPos op) {
    if (d != m_49557_(s)) return s;
    return o.m_60713_(this) && o.m_61143_(f_49440_) != s.m_61143_(f_49440_) ? s.m_61124_(f_49441_, o.m_61143_(f_49441_)) : Blocks.f_50016_.m_49966_();
  }
  public InteractionResult m_6227_(BlockState s, Level l, BlockPos p, Player pl, InteractionHand h, BlockHitResult hit) {
    // The client side gets CONSUME here; Minecraft returns SUCCESS there.
    if (l.f_46443_) return InteractionResult.CONSUME;
    if (s.m_61143_(f_49440_) != BedPart.HEAD) { p = p.m_121945_(s.m_61143_(f_54117_)); s = l.m_8055_(p); if (!s.m_60713_(this)) return InteractionResult.CONSUME; }
    // Skips Minecraft's explosion where spawn can't be set, and its kicking of a sleeping villager
    // from an occupied bed.
    if (s.m_61143_(f_49441_)) { pl.m_5661_(Component.m_237115_("block.minecraft.bed.occupied"), true); return InteractionResult.SUCCESS; }
    pl.m_7720_(p).ifLeft(r -> { if (r.m_36423_() != null) pl.m_5661_(r.m_36423_(), true); });
    return InteractionResult.SUCCESS;
  }
  /**
   * Drops are filtered here by half; Minecraft leaves that to the bed loot table's half condition.
   */
  public java.util.List<ItemStack> m_49635_(BlockState s, net.minecraft.world.level.storage.loot.LootParams.Builder b) { return s.m_61143_(f_49440_) == BedPart.HEAD ? super.m_49635_(s, b) : new java.util.ArrayList<>(); }
  public boolean isBed(BlockState s, BlockGetter l, BlockPos p, @Nullable LivingEntity e) { return true; }
}
