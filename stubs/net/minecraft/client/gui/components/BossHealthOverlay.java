// Stand-in for Minecraft's BossHealthOverlay: the boss bars the server has sent, drawn at the top of the HUD as their name and a bar of bars.png filled to their progress.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.resources.ResourceLocation;

public class BossHealthOverlay {
    private static final ResourceLocation BARS = new ResourceLocation("textures/gui/bars.png");
    private final Minecraft minecraft;
    private final Map<UUID, ClientboundBossEventPacket.Bar> events = new LinkedHashMap<>();
    public BossHealthOverlay(Minecraft mc) { minecraft = mc; }
    public void update(ClientboundBossEventPacket p) { if (p.bar() == null) events.remove(p.id()); else events.put(p.id(), p.bar()); }
    public void render(GuiGraphics g) {
        int x = g.m_280182_() / 2 - 91, y = 12;
        for (ClientboundBossEventPacket.Bar bar : events.values()) {
            if (y >= g.m_280206_() / 3) break;
            int row = bar.color().ordinal() * 10;
            g.m_280218_(BARS, x, y, 0, row, 182, 5);
            g.m_280218_(BARS, x, y, 0, row + 5, (int) (bar.progress() * 183F), 5);
            g.m_280653_(minecraft.f_91062_, bar.name(), g.m_280182_() / 2, y - 9, 0xFFFFFF);
            y += 19;
        }
    }
    public void reset() { events.clear(); }
}
