// Stand-in for Minecraft's BlockEntity (with Forge's additions): position, state, level link and NBT save/load.
package net.minecraft.world.level.block.entity;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;
public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
  private final BlockEntityType<?> type; @Nullable protected Level f_58857_; protected final BlockPos f_58858_; protected boolean f_58859_; private BlockState blockState;
  @Nullable private CompoundTag persistentData;
  public BlockEntity(BlockEntityType<?> t, BlockPos p, BlockState s) { super(BlockEntity.class); type = t; f_58858_ = p.m_7949_(); blockState = s; }
  @Nullable public Level m_58904_() { return f_58857_; }
  public void m_142339_(Level l) { f_58857_ = l; }
  /**
   * Reads only ForgeData, unlike Forge, which also restores capability data from ForgeCaps when
   * the tag has it.
   */
  public void m_142466_(CompoundTag t) { if (t.m_128425_("ForgeData", 10)) persistentData = t.m_128469_("ForgeData"); }
  protected void m_183515_(CompoundTag t) { if (persistentData != null) t.m_128365_("ForgeData", persistentData.m_6426_()); }
  public final CompoundTag m_187480_() { CompoundTag t = m_187482_(); saveMeta(t); return t; }
  public final CompoundTag m_187482_() { CompoundTag t = new CompoundTag(); m_183515_(t); return t; }
  private void saveId(CompoundTag t) { ResourceLocation id = BlockEntityType.m_58954_(type); if (id == null) throw new RuntimeException(getClass() + " is missing a mapping! This is a bug!"); t.m_128359_("id", id.toString()); }
  private void saveMeta(CompoundTag t) { saveId(t); t.m_128405_("x", f_58858_.m_123341_()); t.m_128405_("y", f_58858_.m_123342_()); t.m_128405_("z", f_58858_.m_123343_()); }
  public static void m_187468_(CompoundTag t, BlockEntityType<?> ty) { t.m_128359_("id", BlockEntityType.m_58954_(ty).toString()); }
  /**
   * Exceptions thrown while creating or loading the block entity propagate here, unlike vanilla,
   * which logs them and returns null.
   */
  @Nullable public static BlockEntity m_155241_(BlockPos p, BlockState s, CompoundTag t) {
    BlockEntityType<?> ty = BuiltInRegistries.f_257049_.m_7745_(ResourceLocation.m_135820_(t.m_128461_("id")));
    if (ty == null) return null;
    BlockEntity be = ty.m_155264_(p, s); if (be == null) return null;
    be.m_142466_(t); return be;
  }
  public void m_6596_() { if (f_58857_ != null) m_155232_(f_58857_, f_58858_, blockState); }
  protected static void m_155232_(Level l, BlockPos p, BlockState s) { l.m_151543_(p); if (!s.m_60795_()) l.m_46717_(p, s.m_60734_()); }
  public BlockPos m_58899_() { return f_58858_; }
  public BlockState m_58900_() { return blockState; }
  public void m_155250_(BlockState s) { blockState = s; }
  public BlockEntityType<?> m_58903_() { return type; }
  @Nullable public Packet<ClientGamePacketListener> m_58483_() { return null; }
  public CompoundTag m_5995_() { return new CompoundTag(); }
  public boolean m_58901_() { return f_58859_; }
  public void m_7651_() { f_58859_ = true; invalidateCaps(); }
  public void m_6339_() { f_58859_ = false; reviveCaps(); }
  public boolean m_7531_(int id, int param) { return false; }
  public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
  public void handleUpdateTag(CompoundTag t) { m_142466_(t); }
  public void onLoad() {}
  public void onChunkUnloaded() {}
  public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
  public void requestModelDataUpdate() {}
  public String toString() { return getClass().getSimpleName() + "{" + BlockEntityType.m_58954_(type) + " @ " + f_58858_ + "}"; }
}
