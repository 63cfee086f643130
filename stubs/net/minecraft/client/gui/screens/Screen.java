// Stand-in for Minecraft's Screen: widgets, init on open, render (records through GuiGraphics), clicks reach widgets, Escape closes.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_, f_96544_;
    private final List<Renderable> renderables = new ArrayList<>();
    protected Screen(Component title) { f_96539_ = title; }
    public final void m_6575_(Minecraft mc, int w, int h) {
        f_96541_ = mc; f_96547_ = mc.f_91062_; f_96543_ = w; f_96544_ = h;
        renderables.clear();
        m_7856_();
    }
    protected void m_7856_() {}
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) { for (Renderable r : renderables) r.m_88315_(g, mouseX, mouseY, pt); }
    public void m_280273_(GuiGraphics g) {}
    protected <T extends AbstractWidget> T m_142416_(T widget) { renderables.add(widget); return widget; }
    public boolean m_6375_(double mx, double my, int button) {
        for (Renderable r : new ArrayList<>(renderables)) if (r instanceof AbstractWidget w && w.m_6375_(mx, my, button)) return true;
        return false;
    }
    /**
     * Always false in this stub, unlike Minecraft, which passes the scroll to the child under the
     * mouse.
     */
    public boolean m_6050_(double mx, double my, double delta) { return false; }
    /**
     * Escape always closes in this stub and other keys do nothing, unlike Minecraft, which asks
     * shouldCloseOnEsc first and uses Tab and the arrow keys to move focus.
     */
    public boolean m_7933_(int key, int scan, int mods) {
        if (key != 256) return false;
        m_7379_();
        return true;
    }
    public void m_7379_() { f_96541_.m_91152_(null); }
    public boolean m_7043_() { return true; }
    public void m_86600_() {}
    public void m_7861_() {}
    public static List<Component> m_280152_(Minecraft mc, ItemStack stack) { return stack.m_41651_(mc.f_91074_, TooltipFlag.f_256752_); }
}
