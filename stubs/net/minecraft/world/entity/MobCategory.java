// Stand-in for Minecraft's MobCategory: spawn groups with their caps.
package net.minecraft.world.entity;
public enum MobCategory {
  MONSTER("monster", 70, false, false, 128), CREATURE("creature", 10, true, true, 128), AMBIENT("ambient", 15, true, false, 128), AXOLOTLS("axolotls", 5, true, false, 128), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false, 128), WATER_CREATURE("water_creature", 5, true, false, 128), WATER_AMBIENT("water_ambient", 20, true, false, 64), MISC("misc", -1, true, true, 128);
  private final String name; private final int max, despawnDistance; private final boolean friendly, persistent;
  MobCategory(String n, int m, boolean f, boolean p, int d) { name = n; max = m; friendly = f; persistent = p; despawnDistance = d; }
  public int m_21608_() { return max; }
  public boolean m_21609_() { return friendly; }
  public boolean m_21610_() { return persistent; }
  public int m_21611_() { return despawnDistance; }
  public int m_21612_() { return 32; }
}
