// Stand-in for Minecraft's Rarity: the name colour of an item; create() adds a modded rarity as Forge's extensible enum does.
package net.minecraft.world.item;
import net.minecraft.ChatFormatting;
public final class Rarity {
  public static final Rarity COMMON = new Rarity("COMMON", ChatFormatting.WHITE), UNCOMMON = new Rarity("UNCOMMON", ChatFormatting.YELLOW), RARE = new Rarity("RARE", ChatFormatting.AQUA), EPIC = new Rarity("EPIC", ChatFormatting.LIGHT_PURPLE);
  public final ChatFormatting f_43022_; private final String name;
  private Rarity(String name, ChatFormatting c) { this.name = name; f_43022_ = c; }
  public static Rarity create(String name, ChatFormatting c) { return new Rarity(name, c); }
  public String name() { return name; }
  public String toString() { return name; }
}
