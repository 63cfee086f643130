// Stand-in for Forge's ForgeGui: draws the registered HUD overlays in order into a recording GuiGraphics.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ForgeGui extends Gui {
    private static final Map<ResourceLocation, IGuiOverlay> overlays = new LinkedHashMap<>();
    public static Map<ResourceLocation, IGuiOverlay> overlays() { return overlays; }
    public ForgeGui(Minecraft mc) { super(mc); }
    /**
     * Empty here; Forge's version sets the blend, depth test, shader and shader colour.
     */
    public void setupOverlayRenderState(boolean blend, boolean depthTest) {}
    public void m_280421_(GuiGraphics g, float partialTick) {
        int w = f_92986_.m_91268_().m_85445_(), h = f_92986_.m_91268_().m_85446_();
        for (IGuiOverlay o : overlays.values()) o.render(this, g, partialTick, w, h);
    }
}
