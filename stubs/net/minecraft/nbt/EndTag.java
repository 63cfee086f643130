// Stand-in for Minecraft's EndTag: the end marker.
package net.minecraft.nbt;
import java.io.DataOutput;
public class EndTag implements Tag {
  public static final EndTag f_128534_ = new EndTag();
  public void m_6434_(DataOutput o) {}
  public byte m_7060_() { return 0; }
  public Tag m_6426_() { return this; }
  public String m_7916_() { return "END"; }
  public String toString() { return m_7916_(); }
}
