// Stand-in for Minecraft's AbstractWidget: a positioned widget with a message; clicks inside it activate it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable {
    protected int f_93618_, f_93619_;
    private int x, y;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    private Component message;
    public AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; f_93618_ = width; f_93619_ = height; this.message = message; }
    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_93666_(Component message) { this.message = message; }
    public Component m_6035_() { return message; }
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) { if (f_93624_) m_87963_(g, mouseX, mouseY, pt); }
    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt);
    /**
     * No click sound plays in this stub, unlike Minecraft, which plays the button press sound
     * before calling onClick.
     */
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || mx < x || my < y || mx >= x + f_93618_ || my >= y + f_93619_) return false;
        m_5716_(mx, my);
        return true;
    }
    public void m_5716_(double mx, double my) {}
}
