// Stand-in for Minecraft's FishingRodItem: casting a hook is not stood in.
package net.minecraft.world.item;
/**
 * No Forge fishing-rod tool actions here, unlike the game.
 */
public class FishingRodItem extends Item implements Vanishable { public FishingRodItem(Properties p) { super(p); } public int m_6473_() { return 1; } }
