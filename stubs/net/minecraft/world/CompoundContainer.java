// Stand-in for Minecraft's CompoundContainer: two containers seen as one (double chests).
package net.minecraft.world;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
public class CompoundContainer implements Container {
  private final Container f_18910_, f_18911_;
  public CompoundContainer(Container a, Container b) { f_18910_ = a; f_18911_ = b; }
  public int m_6643_() { return f_18910_.m_6643_() + f_18911_.m_6643_(); }
  public boolean m_7983_() { return f_18910_.m_7983_() && f_18911_.m_7983_(); }
  public boolean m_18927_(Container c) { return f_18910_ == c || f_18911_ == c; }
  private int n() { return f_18910_.m_6643_(); }
  public ItemStack m_8020_(int i) { return i >= n() ? f_18911_.m_8020_(i - n()) : f_18910_.m_8020_(i); }
  public ItemStack m_7407_(int i, int k) { return i >= n() ? f_18911_.m_7407_(i - n(), k) : f_18910_.m_7407_(i, k); }
  public ItemStack m_8016_(int i) { return i >= n() ? f_18911_.m_8016_(i - n()) : f_18910_.m_8016_(i); }
  public void m_6836_(int i, ItemStack s) { if (i >= n()) f_18911_.m_6836_(i - n(), s); else f_18910_.m_6836_(i, s); }
  public int m_6893_() { return f_18910_.m_6893_(); }
  public void m_6596_() { f_18910_.m_6596_(); f_18911_.m_6596_(); }
  public boolean m_6542_(Player p) { return f_18910_.m_6542_(p) && f_18911_.m_6542_(p); }
  public void m_5856_(Player p) { f_18910_.m_5856_(p); f_18911_.m_5856_(p); }
  public void m_5785_(Player p) { f_18910_.m_5785_(p); f_18911_.m_5785_(p); }
  public boolean m_7013_(int i, ItemStack s) { return i >= n() ? f_18911_.m_7013_(i - n(), s) : f_18910_.m_7013_(i, s); }
  public void m_6211_() { f_18910_.m_6211_(); f_18911_.m_6211_(); }
}
