/*
 * Shows the fletching menu on a fixed background, drawing part-specific ghost icons in the first
 * three menu slots while they are empty. Those empty slots also get a tooltip naming the part they
 * take. Rendering runs the three inherited drawing steps in order, and the tooltip override
 * replaces the default tooltip only for empty part slots.
 */
package com.zenrovel.client.hunter;

import com.zenrovel.hunter.FletchingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Fletching table screen: the tip, shaft and fletching slots show ghost icons while empty. */
public class FletchingScreen extends AbstractContainerScreen<FletchingMenu>
{
    private static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/gui/fletching.png");
    private static final int GHOST_U = 176;
    private static final int GHOST_V = 0;
    private static final String[] PARTS = {"tip", "shaft", "fletching"};

    public FletchingScreen(FletchingMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY)
    {
        guiGraphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Slot positions are fixed here rather than read from the slots, at x 48 and y 17, 35 and
        // 53, and the icon U steps by 16: tip 176, shaft 192, fletching 208.
        for(int i = 0; i < 3; ++i)
        {
            if(!this.f_97732_.f_38839_.get(i).m_6657_())
            {
                guiGraphics.m_280218_(TEXTURE, this.f_97735_ + 48, this.f_97736_ + 17 + i * 18, GHOST_U + i * 16, GHOST_V, 16, 16);
            }
        }
    }

    @Override
    protected void m_280072_(GuiGraphics guiGraphics, int mouseX, int mouseY)
    {
        // Applies only when nothing is carried and the hovered slot is empty and below index 3,
        // which also keeps the PARTS lookup in range; slot 1, for example, gives
        // container.zenrovel.fletching.shaft.
        if(this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null && !this.f_97734_.m_6657_() && this.f_97734_.f_40219_ < 3)
        {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("container.zenrovel.fletching." + PARTS[this.f_97734_.f_40219_]), mouseX, mouseY);
            return;
        }
        super.m_280072_(guiGraphics, mouseX, mouseY);
    }
}
