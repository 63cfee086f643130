// Stand-in for Minecraft's PageButton: a book's forward or back arrow (drawn as the book texture).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PageButton extends Button {
    private final boolean isForward;
    public PageButton(int x, int y, boolean isForward, OnPress onPress, boolean playTurnSound) { super(x, y, 23, 13, Component.m_237119_(), onPress); this.isForward = isForward; }
    /**
     * playTurnSound and hovering are ignored, unlike Minecraft.
     */
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) { g.m_280218_(BookViewScreen.f_98252_, m_252754_(), m_252907_(), isForward ? 0 : 23, 192, 23, 13); }
}
