// Stand-in for Minecraft's HoeItem: a digger over its block tag with Forge's default tool actions.
package net.minecraft.world.item;
/**
 * Tills nothing on use, unlike the game.
 */
public class HoeItem extends DiggerItem {
  public HoeItem(Tier tier, int damage, float speed, Properties p) { super((float) damage, speed, tier, net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, new net.minecraft.resources.ResourceLocation("mineable/hoe")), p); }
  public boolean canPerformAction(ItemStack s, net.minecraftforge.common.ToolAction a) { return net.minecraftforge.common.ToolActions.DEFAULT_HOE_ACTIONS.contains(a); }
}
