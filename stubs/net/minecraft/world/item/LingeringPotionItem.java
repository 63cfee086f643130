// Stand-in for Minecraft's LingeringPotionItem.
package net.minecraft.world.item;
public class LingeringPotionItem extends ThrowablePotionItem { public LingeringPotionItem(Properties p) { super(p); } }
