// Stand-in for Minecraft's SignBlockEntity: front and back text and the waxed flag.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
public class SignBlockEntity extends BlockEntity {
  private SignText front = new SignText(), back = new SignText(); private boolean waxed;
  public SignBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58924_, p, s); }
  public SignText m_277142_() { return front; }
  /**
   * Always returns true, unlike vanilla, which returns false when given the text it already holds
   * and also notifies clients.
   */
  public boolean m_276956_(SignText t, boolean isFront) { if (isFront) front = t; else back = t; m_6596_(); return true; }
  public boolean m_277031_(boolean w) { if (waxed == w) return false; waxed = w; m_6596_(); return true; }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); if (t.m_128441_("front_text")) front = SignText.load(t.m_128469_("front_text")); if (t.m_128441_("back_text")) back = SignText.load(t.m_128469_("back_text")); waxed = t.m_128471_("is_waxed"); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); t.m_128365_("front_text", front.save()); t.m_128365_("back_text", back.save()); t.m_128379_("is_waxed", waxed); }
}
