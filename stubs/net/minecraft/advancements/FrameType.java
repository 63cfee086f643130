// Stand-in for Minecraft's FrameType: task, challenge or goal.
package net.minecraft.advancements;
public enum FrameType {
  TASK("task"), CHALLENGE("challenge"), GOAL("goal");
  private final String name;
  FrameType(String n) { name = n; }
  public String m_15548_() { return name; }
  public static FrameType m_15549_(String n) { for (FrameType f : values()) if (f.name.equals(n)) return f; throw new IllegalArgumentException("Unknown frame type '" + n + "'"); }
}
