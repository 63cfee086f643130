// Stand-in for Minecraft's Mth: the math helpers the mod calls, computed with java.lang.Math.
package net.minecraft.util;
public class Mth {
  public static final float PI = (float)Math.PI, f_14361_ = PI;
  /**
   * This uses Math.sin directly, while the game's Mth reads a 65536-entry lookup table, so results
   * can differ slightly. The cosine below works the same way.
   */
  public static float m_14031_(float a) { return (float)Math.sin(a); }
  public static float m_14089_(float a) { return (float)Math.cos(a); }
  public static float m_14116_(float a) { return (float)Math.sqrt(a); }
  public static float m_264536_(float a) { return 1f / (float)Math.sqrt(a); }
  public static int m_14107_(double v) { return (int)Math.floor(v); }
  public static int m_14143_(float v) { return (int)Math.floor(v); }
  public static int m_14165_(double v) { return (int)Math.ceil(v); }
  public static int m_14167_(double v) { return (int)Math.ceil(v); }
  public static float m_14154_(float v) { return Math.abs(v); }
  public static int m_14040_(int v) { return Math.abs(v); }
  public static int m_14045_(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }
  public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
  public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
  public static long m_14053_(long v, long lo, long hi) { return v < lo ? lo : Math.min(v, hi); }
  public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
  public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
  /**
   * This is plain Math.atan2, while the game's Mth computes atan2 with its own table-based
   * approximation.
   */
  public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
  public static double m_144952_(double v) { return v * v; }
  public static int m_144944_(int v) { return v * v; }
  public static float m_144943_(float v) { return v * v; }
  public static float m_14177_(float d) { float r = d % 360f; if (r >= 180f) r -= 360f; if (r < -180f) r += 360f; return r; }
  public static double m_14175_(double d) { double r = d % 360.0; if (r >= 180.0) r -= 360.0; if (r < -180.0) r += 360.0; return r; }
  public static float m_14118_(float a, float b) { return m_14177_(b - a); }
  public static float m_14145_(float a, float b) { return Math.abs(m_14118_(a, b)); }
  public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
  public static float m_14121_(float v, float to, float step) { step = Math.abs(step); return v < to ? m_14036_(v + step, v, to) : m_14036_(v - step, to, v); }
  public static float m_14148_(float v, float to, float step) { float d = m_14118_(v, to); return m_14121_(v, v + d, step); }
  public static boolean m_14082_(double a, double b) { return Math.abs(b - a) < 1.0E-5; }
  public static boolean m_14033_(float a, float b) { return Math.abs(b - a) < 1.0E-5f; }
  public static int m_14205_(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }
  public static java.util.UUID m_14002_() { return java.util.UUID.randomUUID(); }
}
