/*
 * Draws the rack menu for three engine kinds. It picks the background from the rack size and the
 * engine type, frames the outer slots of larger racks, ghosts empty rack slots, and gives empty
 * rack slots a tooltip naming their role. Rendering runs the three inherited drawing steps in
 * order, so the tooltip override draws last.
 */
package com.zenrovel.client.hunter;

import com.zenrovel.hunter.BallistaMenu;
import com.zenrovel.hunter.Mortar;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Rack screen shared by the ballista, mortar and soul brazier; empty rack slots are ghosted. */
public class BallistaScreen extends AbstractContainerScreen<BallistaMenu>
{
    private static final ResourceLocation TEXTURE = new ResourceLocation("zenrovel", "textures/gui/ballista.png");
    private static final ResourceLocation BRAZIER = new ResourceLocation("zenrovel", "textures/gui/soul_brazier.png");
    private static final ResourceLocation MORTAR = new ResourceLocation("zenrovel", "textures/gui/mortar.png");
    /** Ghost icon drawn in empty rack slots. */
    private static final int GHOST_U = 176;
    private static final int GHOST_V = 0;
    private static final String[] SIDES = {"left", "right"};
    private static final int FRAME_U = 34, FRAME_V = 34;

    public BallistaScreen(BallistaMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // Derived from the panel height: 166 - 94 = 72.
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
        ResourceLocation background = this.texture();
        guiGraphics.m_280218_(background, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Each frame comes from the background sheet at 34,34, is 18 pixels square, and sits one
        // pixel up and left of its slot so it surrounds the 16-pixel slot area.
        if(this.f_97732_.rackSlots() > 2)
        {
            // Frames behind slots 0 and 3 when the rack has more than two slots
            for(int side : new int[] {0, 3})
            {
                guiGraphics.m_280218_(background, this.f_97735_ + this.f_97732_.f_38839_.get(side).f_40220_ - 1, this.f_97736_ + this.f_97732_.f_38839_.get(side).f_40221_ - 1, FRAME_U, FRAME_V, 18, 18);
            }
        }

        // Only the first rackSlots menu slots belong to the rack, and each empty one gets the same
        // ghost icon at its own slot position.
        for(int i = 0; i < this.f_97732_.rackSlots(); ++i)
        {
            if(!this.f_97732_.f_38839_.get(i).m_6657_())
            {
                guiGraphics.m_280218_(background, this.f_97735_ + this.f_97732_.f_38839_.get(i).f_40220_, this.f_97736_ + this.f_97732_.f_38839_.get(i).f_40221_, GHOST_U, GHOST_V, 16, 16);
            }
        }
    }

    private ResourceLocation texture()
    {
        // A single-slot rack selects the brazier sheet before the engine type is checked;
        // otherwise a Mortar gets its own sheet and anything else gets the ballista sheet.
        return this.f_97732_.rackSlots() == 1 ? BRAZIER : this.f_97732_.ballista() instanceof Mortar ? MORTAR : TEXTURE;
    }

    @Override
    protected void m_280072_(GuiGraphics guiGraphics, int mouseX, int mouseY)
    {
        // The custom tooltip applies only when nothing is carried and the hovered slot is an empty
        // rack slot; filled slots and inventory slots fall through to the default tooltip.
        if(this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null && !this.f_97734_.m_6657_() && this.f_97734_.f_40219_ < this.f_97732_.rackSlots())
        {
            // sideOf must return 0 or 1 to index SIDES; a result of 1 gives the key
            // container.zenrovel.ballista.right.
            String key = this.f_97732_.rackSlots() == 1 ? "soul_brazier.fuel" : "ballista." + SIDES[this.f_97732_.sideOf(this.f_97734_.f_40219_)];
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("container.zenrovel." + key), mouseX, mouseY);
            // Returning here stops the default tooltip from drawing as well.
            return;
        }
        super.m_280072_(guiGraphics, mouseX, mouseY);
    }
}
