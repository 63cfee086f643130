// Stand-in for Minecraft's AbstractButton: a widget pressed by a click; draws its message centred.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int w, int h, Component message) { super(x, y, w, h, message); }
    public abstract void m_5691_();
    public void m_5716_(double mx, double my) { m_5691_(); }
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Only the label is drawn in this stub, unlike Minecraft, which first draws the button's
        // background texture.
        g.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }
}
