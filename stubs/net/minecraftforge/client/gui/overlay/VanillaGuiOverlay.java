// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD elements in drawing order; of these the stand-in draws the hotbar (items and their decorations), the boss bars, the effect icons and the titles.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;
import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE, SPYGLASS, HELMET, FROSTBITE, PORTAL, HOTBAR((gui, g, pt, w, h) -> gui.m_280518_(pt, g)), CROSSHAIR, BOSS_EVENT_PROGRESS((gui, g, pt, w, h) -> gui.bossOverlay().render(g)), PLAYER_HEALTH,
    ARMOR_LEVEL, FOOD_LEVEL, AIR_LEVEL, MOUNT_HEALTH, JUMP_BAR, EXPERIENCE_BAR, ITEM_NAME, SLEEP_FADE, POTION_ICONS((gui, g, pt, w, h) -> gui.effects(g)), DEBUG_TEXT, FPS_GRAPH,
    RECORD_OVERLAY, TITLE_TEXT((gui, g, pt, w, h) -> gui.titles(g)), SUBTITLES, SCOREBOARD, CHAT_PANEL, PLAYER_LIST;
    private final ResourceLocation id = new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT));
    private final IGuiOverlay overlay;
    VanillaGuiOverlay(IGuiOverlay overlay) { this.overlay = overlay; }
    /**
     * Elements without a lambda draw nothing here; Forge draws every one.
     */
    VanillaGuiOverlay() { this((gui, g, pt, w, h) -> {}); }
    public ResourceLocation id() { return id; }
    public IGuiOverlay overlay() { return overlay; }
}
