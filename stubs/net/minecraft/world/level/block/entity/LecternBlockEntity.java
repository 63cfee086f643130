// Stand-in for Minecraft's LecternBlockEntity: the book on the lectern and its open page.
package net.minecraft.world.level.block.entity;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
public class LecternBlockEntity extends BlockEntity {
  private ItemStack book = ItemStack.f_41583_; private int page;
  public LecternBlockEntity(BlockPos p, BlockState s) { super(BlockEntityType.f_58908_, p, s); }
  public ItemStack m_59566_() { return book; }
  public void m_6211_() { m_59536_(ItemStack.f_41583_); }
  public boolean m_59567_() { return !book.m_41619_(); }
  /**
   * Stores the stack as given and keeps no page count, unlike vanilla, which resolves written-book
   * text and caches its page count.
   */
  public void m_59536_(ItemStack s) { book = s; page = 0; m_6596_(); }
  public int m_59568_() { return page; }
  private int pages() { CompoundTag t = book.m_41783_(); return t == null ? 0 : t.m_128437_("pages", 8).size(); }
  public void m_142466_(CompoundTag t) { super.m_142466_(t); book = t.m_128425_("Book", 10) ? ItemStack.m_41712_(t.m_128469_("Book")) : ItemStack.f_41583_; page = t.m_128451_("Page"); }
  protected void m_183515_(CompoundTag t) { super.m_183515_(t); if (m_59567_()) { t.m_128365_("Book", book.m_41739_(new CompoundTag())); t.m_128405_("Page", page); } }
}
