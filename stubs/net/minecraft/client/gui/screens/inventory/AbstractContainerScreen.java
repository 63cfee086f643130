// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu; draws background, slot items (as recorded item ids), labels and the hovered slot's tooltip.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176, f_97727_ = 166;
    protected int f_97728_, f_97729_, f_97730_, f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected Slot f_97734_;
    protected int f_97735_, f_97736_;
    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        f_97732_ = menu;
        f_169604_ = inventory.m_5446_();
        f_97728_ = 8; f_97729_ = 6; f_97730_ = 8; f_97731_ = f_97727_ - 94;
    }
    public T m_6262_() { return f_97732_; }
    protected void m_7856_() { f_97735_ = (f_96543_ - f_97726_) / 2; f_97736_ = (f_96544_ - f_97727_) / 2; }
    /**
     * Neither a highlight on the hovered slot nor the item held on the cursor is drawn in this
     * stub, unlike Minecraft, which draws both.
     */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        m_7286_(g, pt, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, pt);
        f_97734_ = null;
        for (Slot s : f_97732_.f_38839_) {
            if (!s.m_6659_()) continue;
            g.m_280480_(s.m_7993_(), f_97735_ + s.f_40220_, f_97736_ + s.f_40221_);
            g.m_280370_(f_96547_, s.m_7993_(), f_97735_ + s.f_40220_, f_97736_ + s.f_40221_);
            if (mouseX >= f_97735_ + s.f_40220_ - 1 && mouseX < f_97735_ + s.f_40220_ + 17 && mouseY >= f_97736_ + s.f_40221_ - 1 && mouseY < f_97736_ + s.f_40221_ + 17) f_97734_ = s;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_97735_, f_97736_, 0F);
        m_280003_(g, mouseX, mouseY);
        g.m_280168_().m_85849_();
    }
    protected abstract void m_7286_(GuiGraphics g, float pt, int mouseX, int mouseY);
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 0x404040, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }
    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) g.m_280153_(f_96547_, f_97734_.m_7993_(), mouseX, mouseY);
    }
    /**
     * Clicks on slots move no items in this stub because mouseClicked is not overridden, unlike
     * Minecraft, which picks up and places stacks on a click.
     */
    protected boolean m_7467_(double mx, double my, int left, int top, int button) { return mx < left || my < top || mx >= left + f_97726_ || my >= top + f_97727_; }
    protected void m_181908_() {}
    public final void m_86600_() { m_181908_(); }
    public boolean m_7043_() { return false; }
}
