// Stand-in for Minecraft's CraftingBookCategory.
package net.minecraft.world.item.crafting;
public enum CraftingBookCategory { BUILDING, REDSTONE, EQUIPMENT, MISC;
  /**
   * Names match here in any case; Minecraft matches only the exact lowercase name, so "BUILDING"
   * would give MISC there.
   */
  static CraftingBookCategory of(String s) { for (CraftingBookCategory c : values()) if (c.name().equalsIgnoreCase(s)) return c; return MISC; } }
