/*
 * Draws the mercenary container screen over a MercMenu: the background, an equipment grid with
 * slot frames and ghost icons that depend on the mercenary's kind, the mercenary model turning
 * toward the cursor, and text lines built from the menu's merit and hunger values. The dismiss
 * button sends menu button 0 on each click when the client objects are present, and it stores a
 * deadline in confirmUntil. m_181908_ reads that deadline every tick to swap the button to a red
 * confirm label. For a SAPPER, an extra satchel panel is drawn past the right edge, and m_7467_
 * treats clicks on it as inside the screen.
 */
package com.zenrovel.client.merc;

import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMenu;
import com.zenrovel.merc.Mercenary;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The mercenary inventory. Each empty equipment slot shows a ghost icon from
 * the {@code gui/mercenary.png} atlas and a tooltip naming what belongs there.
 * The info block lists rank and merit, mode and hunger, each line shrunk to
 * fit the panel.
 */
public class MercScreen extends AbstractContainerScreen<MercMenu> {

    /**
     * A single atlas holds the background, which is drawn from u=0, v=0, and also the ghost icons,
     * the slot frame, the banner icon and the satchel panel, all to the right of u=176.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("zenrovel", "textures/gui/mercenary.png");

    /**
     * Ghost icons sit in a 4-wide grid starting at u=176, v=0. A ghost index g is read at u = 176
     * + (g % 4) * 16 and v = (g / 4) * 16, so index 6 (the shield) is at u=208, v=16.
     */
    private static final int GHOST_U = 176;
    private static final int GHOST_HELMET = 0; // index 0..3 by inventory slot
    private static final int GHOST_CROSSBOW = 4; // grid cell of the ghost icons, 16px
    private static final int GHOST_SWORD = 5;
    private static final int GHOST_SHIELD = 6;
    private static final int GHOST_ARROWS = 7;

    private static final int FRAME_U = 176;
    private static final int FRAME_V = 32; // the slot frame, drawn under the hand and quiver slots

    /**
     * Indexed by equipment slot position 0..6. The tooltip builds the key
     * container.zenrovel.mercenary.slot.<entry>, so index 6 gives "...slot.quiver".
     */
    private static final String[] SLOT_KEYS = {"head", "chest", "legs", "feet", "main", "off", "quiver"};

    /**
     * The info lines, the dismiss button and the scaling in line() all share this left edge and
     * width.
     */
    private static final int INFO_X = 82;
    private static final int INFO_W = 88;

    private static final int BANNER_U = 196;
    private static final int BANNER_V = 32;

    private static final int SATCHEL_U = 176; // the satchel panel
    private static final int SATCHEL_V = 64;
    private static final int SATCHEL_W = 68;
    private static final int SATCHEL_H = 78;
    /**
     * 178 is 2 pixels past the 176-wide panel, so the satchel occupies x 178..245 and y 0..77
     * relative to the screen's top-left corner. m_7467_ tests exactly this rectangle.
     */
    private static final int SATCHEL_X = 178; // hangs off the panel's right edge
    private static final int SATCHEL_Y = 0;

    private Button dismiss;
    /**
     * A world-time tick up to which the dismiss label shows its confirm variant. The value -1
     * means not armed, because any real time of 0 or more is greater than it.
     */
    private long confirmUntil = -1L;

    public MercScreen(MercMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 176 wide and 184 tall (122 + 62). f_97731_ lands at 184 − 94 = 90.
        this.f_97726_ = 176;
        this.f_97727_ = 122 + 62;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // every click is sent; the first one arms the confirmation label for 60 ticks
        this.dismiss = Button.m_253074_(Component.m_237115_("container.zenrovel.mercenary.dismiss"),
                        button -> {
                            // The button press is only sent when both client objects exist. The
                            // label toggling below still runs without them.
                            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
                            }
                            long now = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                                    ? this.f_96541_.f_91073_.m_46467_() : 0L;
                            // The first click at time 1000 sets the deadline to 1060. A second
                            // click at 1030 is not past 1060, so it resets the deadline to -1 and
                            // clears the label. A click at 1070 arms it again, until 1130.
                            this.confirmUntil = now > this.confirmUntil ? now + 60L : -1L;
                        })
                .m_252987_(this.f_97735_ + INFO_X, this.f_97736_ + 74, INFO_W, 16)
                .m_253136_();
        m_142416_(this.dismiss);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        long now = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? this.f_96541_.f_91073_.m_46467_() : 0L;
        // With no world, now is 0. It can still be armed, because a click with no world sets the
        // deadline to 60.
        boolean armed = now <= this.confirmUntil;
        this.dismiss.m_93666_(Component.m_237115_("container.zenrovel.mercenary.dismiss"
                        + (armed ? ".confirm" : ""))
                .m_130940_(armed ? ChatFormatting.RED : ChatFormatting.RESET));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The background is drawn first so the superclass's slots and items paint over it. The
        // tooltip is drawn last so it stays on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        graphics.m_280218_(TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        Mercenary merc = this.f_97732_.merc();

        // Equipment grid: slot frames plus ghost icons of what belongs there.
        // No ghost appears under a real item.
        for (int i = 0; i < 7; i++) {
            // Positions 0..6 of the menu's slot list are the equipment slots: four armor slots,
            // main hand, off-hand and quiver.
            Slot slot = this.f_97732_.f_38839_.get(i);
            // A slot for which m_6659_ is false gets neither a frame nor a ghost.
            if (!slot.m_6659_()) {
                continue;
            }
            // Only the hand and quiver slots get frames. The 18-pixel frame is shifted up and left
            // by 1 so it surrounds the 16-pixel slot.
            if (i >= 4) {
                graphics.m_280218_(TEXTURE, this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1,
                        FRAME_U, FRAME_V, 18, 18);
            }
            if (slot.m_6657_()) {
                continue;
            }
            // the standard bearer's off-hand shows the banner icon instead of the shield ghost
            if (i == 5 && hasBanner(merc)) {
                graphics.m_280218_(TEXTURE, this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_,
                        BANNER_U, BANNER_V, 16, 16);
                continue;
            }
            int ghost;
            // Armor positions 0..3 map straight to ghost indices 0..3, which form the atlas's
            // first row.
            if (i < 4) {
                ghost = GHOST_HELMET + i;
            } else if (i == 4) {
                // the crossbowman's ghost is his crossbow; other mercs show a sword
                ghost = merc != null && merc.kind() == MercKind.CROSSBOWMAN
                        ? GHOST_CROSSBOW : GHOST_SWORD;
            } else if (i == 5) {
                ghost = GHOST_SHIELD;
            } else {
                ghost = GHOST_ARROWS;
            }
            // For a CROSSBOWMAN's empty main hand, ghost 4 reads u=176, v=16. For other kinds,
            // ghost 5 reads u=192, v=16.
            graphics.m_280218_(TEXTURE, this.f_97735_ + slot.f_40220_, this.f_97736_ + slot.f_40221_,
                    GHOST_U + (ghost % 4) * 16, (ghost / 4) * 16, 16, 16);
        }

        // the sapper's satchel panel rides over the panel's right flank
        if (hasSatchel(merc)) {
            graphics.m_280218_(TEXTURE, this.f_97735_ + SATCHEL_X, this.f_97736_ + SATCHEL_Y,
                    SATCHEL_U, SATCHEL_V, SATCHEL_W, SATCHEL_H);
        }

        if (merc != null) {
            // the mercenary model, turning toward the cursor
            int cx = this.f_97735_ + 51;
            // The model is anchored at (51, 84) inside the panel at size 30. Its look offsets are
            // measured from x=51 and from y=34, so the head follows the cursor relative to a point
            // above the feet.
            int cy = this.f_97736_ + 84;
            InventoryScreen.m_274545_(graphics, cx, cy, 30, cx - mouseX,
                    this.f_97736_ + 34 - mouseY, merc);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title and the inventory label are drawn in the dark grey that the info block also
        // uses.
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0x404040, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);

        Mercenary merc = this.f_97732_.merc();
        // The title and inventory labels are drawn even when the menu has no mercenary, but the
        // satchel heading and all info lines are skipped.
        if (merc == null) {
            return;
        }
        if (hasSatchel(merc)) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("container.zenrovel.satchel"),
                    185, 6, 0x404040, false);
        }
        Component rank = Component.m_237115_("zenrovel.merc.rank." + merc.rank().id());
        // A positive nextMerit selects the "merit" key with three arguments: rank, merit and next.
        // Zero or less selects the ".max" key with only rank and merit.
        int next = this.f_97732_.nextMerit();
        line(graphics, next > 0
                        ? Component.m_237110_("container.zenrovel.mercenary.merit",
                        rank, this.f_97732_.merit(), next)
                        : Component.m_237110_("container.zenrovel.mercenary.merit.max",
                        rank, this.f_97732_.merit()),
                18, 0x404040);
        line(graphics, Component.m_237115_("zenrovel.merc.mode." + merc.mode().id()),
                29, 0x8A5A00);
        // A positive hungry value is shown in red with the count as an argument. Zero or less
        // shows the fed text in green.
        int hungry = this.f_97732_.hungry();
        line(graphics, hungry > 0
                        ? Component.m_237110_("container.zenrovel.mercenary.hungry", hungry)
                        : Component.m_237115_("container.zenrovel.mercenary.fed"),
                40, hungry > 0 ? 0xA02020 : 0x2E6B1E);
    }

    /**
     * Draws an info line at {@link #INFO_X}; a line wider than {@link #INFO_W}
     * is scaled down to fit.
     */
    private void line(GuiGraphics graphics, Component text, int baselineY, int color) {
        int width = this.f_96547_.m_92852_(text);
        // Lines up to 88 pixels wide are drawn unscaled at their baseline.
        if (width <= INFO_W) {
            graphics.m_280614_(this.f_96547_, text, INFO_X, baselineY, color, false);
            return;
        }
        // A 110-pixel line gets s = 0.8. It is moved down by (1 − 0.8) × 4 = 0.8 pixels, which
        // keeps the shrunk text centred on an 8-pixel line height, and then drawn at the scaled
        // origin.
        float s = INFO_W / (float) width;
        // The pose is pushed here and popped after drawing, so the translation and scale do not
        // leak into later text.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(INFO_X, baselineY + (1 - s) * 4, 0);
        graphics.m_280168_().m_85841_(s, s, 1F);
        graphics.m_280614_(this.f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The slot-name tooltip appears only when nothing is held on the cursor and the hovered
        // slot is an empty one with index below 7. Every other case falls through to the normal
        // tooltip.
        if (this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null
                && !this.f_97734_.m_6657_() && this.f_97734_.f_40219_ < 7) {
            // the standard bearer's empty off-hand is named as the banner slot
            String offhand = 5 == this.f_97734_.f_40219_
                    && hasBanner(this.f_97732_.merc()) ? null
                    : SLOT_KEYS[this.f_97734_.f_40219_];
            // When the off-hand belongs to a standard bearer, the key ends in "banner"; otherwise
            // it ends in the SLOT_KEYS entry.
            String slot = offhand == null ? "banner" : offhand;
            graphics.m_280557_(this.f_96547_, Component.m_237115_(
                    "container.zenrovel.mercenary.slot." + slot), mouseX, mouseY);
            return;
        }
        super.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected boolean m_7467_(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        // clicks on the satchel panel don't count as outside the screen
        if (hasSatchel(this.f_97732_.merc())
                && mouseX >= guiLeft + SATCHEL_X && mouseX < guiLeft + SATCHEL_X + SATCHEL_W
                && mouseY >= guiTop + SATCHEL_Y && mouseY < guiTop + SATCHEL_Y + SATCHEL_H) {
            // Returning false marks clicks inside the satchel rectangle as not outside the screen.
            // Without this, clicks there would be judged against the main panel alone.
            return false;
        }
        return super.m_7467_(mouseX, mouseY, guiLeft, guiTop, button);
    }

    /**
     * Standard bearers get the banner icon and the banner tooltip on their off-hand slot. A null
     * mercenary has neither a banner nor a satchel.
     */
    private static boolean hasBanner(Mercenary merc) {
        return merc != null && merc.kind() == MercKind.STANDARD_BEARER;
    }

    private static boolean hasSatchel(Mercenary merc) {
        return merc != null && merc.kind() == MercKind.SAPPER;
    }
}
