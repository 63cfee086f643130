// Stand-in for Minecraft's Block: state definition, default state, numeric state ids, drops and the static shape/update helpers.
package net.minecraft.world.level.block;
import java.util.*;
import javax.annotation.Nullable;
import net.minecraft.Util;
import net.minecraft.core.*;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.*;
import net.minecraft.world.phys.shapes.*;
public class Block extends BlockBehaviour implements ItemLike {
  private static final List<BlockState> STATES = new ArrayList<>();
  private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();
  protected final StateDefinition<Block, BlockState> f_49792_;
  private BlockState defaultState;
  public Block(BlockBehaviour.Properties p) {
    super(p);
    StateDefinition.Builder<Block, BlockState> b = new StateDefinition.Builder<>(this);
    m_7926_(b);
    f_49792_ = b.m_61101_(Block::m_49966_, BlockState::new);
    // Ids follow construction order here; Minecraft fills its state ids from the block registry
    // during startup.
    synchronized (STATES) { for (BlockState s : f_49792_.m_61056_()) { IDS.put(s, STATES.size()); STATES.add(s); } }
    m_49959_(f_49792_.m_61090_());
  }
  /**
   * Unknown states give -1 here; Minecraft gives 0 for them, as for null.
   */
  public static int m_49956_(@Nullable BlockState s) { if (s == null) return 0; Integer i = IDS.get(s); return i == null ? -1 : i; }
  public static Block m_49814_(@Nullable Item i) { return i instanceof BlockItem b ? b.m_40614_() : Blocks.f_50016_; }
  public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) { return Shapes.m_83048_(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16); }
  public static boolean m_49916_(VoxelShape s) {
    // True only when one box alone covers the cube; Minecraft compares the whole shape with a full
    // block, so joined pieces also count.
    for (AABB b : s.m_83299_()) if (b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1) return true;
    return false;
  }
  public static boolean m_49936_(BlockGetter l, BlockPos p) { return l.m_8055_(p).m_60783_(l, p, Direction.UP); }
  public static boolean m_49863_(LevelReader l, BlockPos p, Direction d) { return l.m_8055_(p).m_60783_(l, p, d); }
  public static BlockState m_49931_(BlockState s, LevelAccessor l, BlockPos p) {
    BlockState r = s;
    // Walks Direction.values() order; Minecraft uses a fixed order of west, east, north, south,
    // down, up.
    for (Direction d : Direction.values()) { BlockPos o = p.m_121945_(d); r = r.m_60728_(d, l.m_8055_(o), l, p, o); }
    return r;
  }
  public static void m_49908_(BlockState old, BlockState now, LevelAccessor l, BlockPos p, int flags, int depth) {
    if (now == old) return;
    if (now.m_60795_()) { if (!l.m_5776_()) l.m_7740_(p, (flags & 32) == 0, null, depth); }
    else l.m_6933_(p, now, flags & -33, depth);
  }
  private static LootParams.Builder loot(ServerLevel l, BlockPos p, @Nullable BlockEntity be, @Nullable Entity e, ItemStack tool) {
    return new LootParams.Builder(l).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(p)).m_287286_(LootContextParams.f_81463_, tool)
      .m_287289_(LootContextParams.f_81455_, e).m_287289_(LootContextParams.f_81462_, be);
  }
  public static List<ItemStack> m_49869_(BlockState s, ServerLevel l, BlockPos p, @Nullable BlockEntity be) { return s.m_287290_(loot(l, p, be, null, ItemStack.f_41583_)); }
  public static List<ItemStack> m_49874_(BlockState s, ServerLevel l, BlockPos p, @Nullable BlockEntity be, @Nullable Entity e, ItemStack tool) { return s.m_287290_(loot(l, p, be, e, tool)); }
  public static void m_49950_(BlockState s, Level l, BlockPos p) { if (l instanceof ServerLevel sl) { m_49869_(s, sl, p, null).forEach(i -> m_49840_(l, p, i)); s.m_222967_(sl, p, ItemStack.f_41583_, true); } }
  public static void m_49892_(BlockState s, LevelAccessor l, BlockPos p, @Nullable BlockEntity be) { if (l instanceof ServerLevel sl) { m_49869_(s, sl, p, be).forEach(i -> m_49840_(sl, p, i)); s.m_222967_(sl, p, ItemStack.f_41583_, true); } }
  public static void m_49881_(BlockState s, Level l, BlockPos p, @Nullable BlockEntity be, @Nullable Entity e, ItemStack tool) { if (l instanceof ServerLevel sl) { m_49874_(s, sl, p, be, e, tool).forEach(i -> m_49840_(l, p, i)); s.m_222967_(sl, p, tool, true); } }
  public void m_49805_(ServerLevel l, BlockPos p, int xp) { if (xp > 0 && l.m_46469_().m_46207_(GameRules.f_46136_)) ExperienceOrb.m_147082_(l, Vec3.m_82512_(p), xp); }
  public static void m_49840_(Level l, BlockPos p, ItemStack stack) {
    if (l.f_46443_ || stack.m_41619_() || !l.m_46469_().m_46207_(GameRules.f_46136_)) return;
    RandomSource r = l.f_46441_; double x = p.m_123341_() + 0.25 + r.m_188500_() * 0.5, y = p.m_123342_() + 0.125 + r.m_188500_() * 0.5, z = p.m_123343_() + 0.25 + r.m_188500_() * 0.5;
    ItemEntity e = new ItemEntity(l, x, y, z, stack); e.m_32010_(10); l.m_7967_(e);
  }
  public Holder<Block> m_204297_() { return BuiltInRegistries.f_256975_.m_263177_(this); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {}
  public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }
  protected final void m_49959_(BlockState s) { defaultState = s; }
  public final BlockState m_49966_() { return defaultState; }
  @Nullable public BlockState m_5573_(BlockPlaceContext c) { return m_49966_(); }
  public void m_6402_(Level l, BlockPos p, BlockState s, @Nullable LivingEntity by, ItemStack stack) {}
  /**
   * Only sends the break effect; Minecraft also angers piglins for guarded blocks and emits a
   * block-destroy game event.
   */
  public void m_5707_(Level l, BlockPos p, BlockState s, Player pl) { l.m_5898_(pl, 2001, p, m_49956_(s)); }
  /**
   * Skips the mined-block stat and the hunger cost that Minecraft applies before dropping.
   */
  public void m_6240_(Level l, Player pl, BlockPos p, BlockState s, @Nullable BlockEntity be, ItemStack tool) { m_49881_(s, l, p, be, pl, tool); }
  public void m_7592_(Level l, BlockPos p, Explosion e) {}
  public void m_6786_(LevelAccessor l, BlockPos p, BlockState s) {}
  public void m_141947_(Level l, BlockPos p, BlockState s, Entity e) {}
  public void m_214162_(BlockState s, Level l, BlockPos p, RandomSource r) {}
  public boolean m_6724_(BlockState s) { return f_60445_; }
  public ItemStack m_7397_(BlockGetter l, BlockPos p, BlockState s) { return new ItemStack(this); }
  public SoundType m_49962_(BlockState s) { return f_60446_; }
  public float m_49958_() { return f_60447_; }
  public String m_7705_() { return Util.m_137492_("block", BuiltInRegistries.f_256975_.m_7981_(this)); }
  public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }
  public Item m_5456_() { return Item.f_41373_.getOrDefault(this, Items.f_41852_); }
  protected Block m_7374_() { return this; }
  public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
