// Stand-in for Minecraft's DyeItem: a dye of one colour; byColor finds it.
package net.minecraft.world.item;
import java.util.*;
/**
 * Dyes no sheep here, unlike the game.
 */
public class DyeItem extends Item {
  private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);
  private final DyeColor color;
  public DyeItem(DyeColor c, Properties p) { super(p); color = c; BY_COLOR.put(c, this); }
  public DyeColor m_41089_() { return color; }
  public static DyeItem m_41082_(DyeColor c) { return BY_COLOR.get(c); }
}
