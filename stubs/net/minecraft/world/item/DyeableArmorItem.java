// Stand-in for Minecraft's DyeableArmorItem: leather armour that takes a colour.
package net.minecraft.world.item;
public class DyeableArmorItem extends ArmorItem implements DyeableLeatherItem {
  public DyeableArmorItem(ArmorMaterial m, ArmorItem.Type t, Properties p) { super(m, t, p); }
}
