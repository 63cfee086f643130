// Stand-in for Minecraft's DyeColor: the sixteen dye colours with their ids, names and colours.
package net.minecraft.world.item;
import net.minecraft.util.StringRepresentable;
/**
 * No firework or map colour here, unlike the game's enum.
 */
public enum DyeColor implements StringRepresentable {
  WHITE("white", 16383998, 16777215), ORANGE("orange", 16351261, 16738335), MAGENTA("magenta", 13061821, 16711935), LIGHT_BLUE("light_blue", 3847130, 10141901),
  YELLOW("yellow", 16701501, 16776960), LIME("lime", 8439583, 12582656), PINK("pink", 15961002, 16738740), GRAY("gray", 4673362, 8421504),
  LIGHT_GRAY("light_gray", 10329495, 13882323), CYAN("cyan", 1481884, 65535), PURPLE("purple", 8991416, 10494192), BLUE("blue", 3949738, 255),
  BROWN("brown", 8606770, 9127187), GREEN("green", 6192150, 65280), RED("red", 11546150, 16711680), BLACK("black", 1908001, 0);
  private final String name; private final int color, text; private final float[] diffuse;
  DyeColor(String name, int color, int text) { this.name = name; this.color = color; this.text = text; diffuse = new float[]{(color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F}; }
  public int m_41060_() { return ordinal(); }
  public String m_41065_() { return name; }
  public float[] m_41068_() { return diffuse; }
  public int m_41070_() { return color; }
  public int m_41071_() { return text; }
  public static DyeColor m_41053_(int id) { return id < 0 || id >= 16 ? WHITE : values()[id]; }
  public static DyeColor m_41057_(String name, DyeColor dflt) { for (DyeColor c : values()) if (c.name.equals(name)) return c; return dflt; }
  public String m_7912_() { return name; }
  public String toString() { return name; }
}
