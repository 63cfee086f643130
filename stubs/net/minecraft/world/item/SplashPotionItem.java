// Stand-in for Minecraft's SplashPotionItem.
package net.minecraft.world.item;
public class SplashPotionItem extends ThrowablePotionItem { public SplashPotionItem(Properties p) { super(p); } }
