// Stand-in for Minecraft's Gui: the in-game HUD; only the hotbar (items, with Forge's decorations) and the spyglass scope (as its texture) are drawn.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public class Gui {
    private static final ResourceLocation SPYGLASS_SCOPE = new ResourceLocation("textures/misc/spyglass_scope.png");
    protected final Minecraft f_92986_;
    public Gui(Minecraft mc) { f_92986_ = mc; }
    public void m_280421_(GuiGraphics g, float partialTick) {}
    public void m_280518_(float partialTick, GuiGraphics g) {
        Player player = f_92986_.f_91074_;
        if (player == null) return;
        int x = g.m_280182_() / 2 - 88, y = g.m_280206_() - 19;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            g.m_280480_(stack, x + i * 20, y);
            if (!stack.m_41619_()) ForgeHooksClient.renderItemDecorations(g, f_92986_.f_91062_, stack, x + i * 20, y);
        }
    }
    public void m_280278_(GuiGraphics g, float scopeScale) { g.m_280218_(SPYGLASS_SCOPE, 0, 0, 0, 0, 256, 256); }
}
