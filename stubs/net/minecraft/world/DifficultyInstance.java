// Stand-in for Minecraft's DifficultyInstance: local difficulty from difficulty, day time, chunk inhabited time and moon.
package net.minecraft.world;
import net.minecraft.util.Mth;
public class DifficultyInstance {
  private final Difficulty base; private final float effective;
  public DifficultyInstance(Difficulty d, long dayTime, long inhabited, float moon) { base = d; effective = calc(d, dayTime, inhabited, moon); }
  private static float calc(Difficulty d, long day, long inh, float moon) {
    if (d == Difficulty.PEACEFUL) return 0f;
    boolean hard = d == Difficulty.HARD; float f = 0.75f;
    float t = Mth.m_14036_(((float)day - 72000f) / 1440000f, 0f, 1f) * 0.25f; f += t;
    float c = Mth.m_14036_((float)inh / 3600000f, 0f, 1f) * (hard ? 1f : 0.75f);
    c += Mth.m_14036_(moon * 0.25f, 0f, t);
    if (d == Difficulty.EASY) c *= 0.5f;
    return d.m_19028_() * (f + c);
  }
  public Difficulty m_19048_() { return base; }
  public float m_19056_() { return effective; }
  public boolean m_19049_(float v) { return effective > v; }
  public float m_19057_() { return effective < 2f ? 0f : effective > 4f ? 1f : (effective - 2f) / 2f; }
}
