// Stand-in for Minecraft's AxeItem: a digger over its block tag with Forge's default tool actions.
package net.minecraft.world.item;
/**
 * Using it on a block strips nothing here, unlike Minecraft's axe.
 */
public class AxeItem extends DiggerItem {
  public AxeItem(Tier tier, float damage, float speed, Properties p) { super((float) damage, speed, tier, net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, new net.minecraft.resources.ResourceLocation("mineable/axe")), p); }
  public boolean canPerformAction(ItemStack s, net.minecraftforge.common.ToolAction a) { return net.minecraftforge.common.ToolActions.DEFAULT_AXE_ACTIONS.contains(a); }
}
