// Stand-in for Minecraft's EquipmentSlot: hand and armour slots with their indexes.
package net.minecraft.world.entity;
public enum EquipmentSlot {
  MAINHAND(Type.HAND, 0, 0, "mainhand"), OFFHAND(Type.HAND, 1, 5, "offhand"), FEET(Type.ARMOR, 0, 1, "feet"), LEGS(Type.ARMOR, 1, 2, "legs"), CHEST(Type.ARMOR, 2, 3, "chest"), HEAD(Type.ARMOR, 3, 4, "head");
  public enum Type { HAND, ARMOR }
  /**
   * The filter flag has no getter here and slots cannot be looked up by name, unlike Minecraft's
   * enum.
   */
  private final Type type; private final int index, filterFlag; private final String name;
  EquipmentSlot(Type t, int i, int f, String n) { type = t; index = i; filterFlag = f; name = n; }
  public Type m_20743_() { return type; }
  public int m_20749_() { return index; }
  public String m_20753_() { return name; }
  public static EquipmentSlot m_20744_(Type t, int i) { for (EquipmentSlot s : values()) if (s.type == t && s.index == i) return s; throw new IllegalArgumentException("Invalid slot '" + t + "': " + i); }
}
