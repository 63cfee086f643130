// Stand-in for Minecraft's CriterionProgress: when a criterion was obtained, if it was.
package net.minecraft.advancements;
import java.util.Date;
public class CriterionProgress {
  private Date obtained;
  public boolean m_8516_() { return obtained != null; }
  public void m_8518_() { obtained = new Date(); }
  public void m_8519_() { obtained = null; }
  public Date m_8520_() { return obtained; }
}
