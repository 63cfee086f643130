// Stand-in for Minecraft's Gui: the in-game HUD; drawn are the hotbar (items, with Forge's decorations), the spyglass scope (as its texture), the boss bars, the status effect icons (as "effect <id>") and the title and subtitle the server sends, for their fade-in, stay and fade-out ticks.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public class Gui {
    private static final ResourceLocation SPYGLASS_SCOPE = new ResourceLocation("textures/misc/spyglass_scope.png");
    private static final ResourceLocation INVENTORY = new ResourceLocation("textures/gui/container/inventory.png");
    protected final Minecraft f_92986_;
    private final BossHealthOverlay bossOverlay;
    @Nullable private Component title, subtitle;
    private int titleTime, fadeIn = 10, stay = 70, fadeOut = 20;
    public Gui(Minecraft mc) { f_92986_ = mc; bossOverlay = new BossHealthOverlay(mc); }
    public void m_280421_(GuiGraphics g, float partialTick) {}
    public void m_280518_(float partialTick, GuiGraphics g) {
        Player player = f_92986_.f_91074_;
        if (player == null) return;
        int x = g.m_280182_() / 2 - 88, y = g.m_280206_() - 19;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            g.m_280480_(stack, x + i * 20, y);
            if (!stack.m_41619_()) ForgeHooksClient.renderItemDecorations(g, f_92986_.f_91062_, stack, x + i * 20, y);
        }
    }
    /**
     * The scope scale is ignored in this stub and the screen around the scope is not blacked out,
     * unlike Minecraft, which sizes the scope by that scale and fills the edges.
     */
    public void m_280278_(GuiGraphics g, float scopeScale) { g.m_280218_(SPYGLASS_SCOPE, 0, 0, 0, 0, 256, 256); }
    public BossHealthOverlay bossOverlay() { return bossOverlay; }
    public void effects(GuiGraphics g) {
        if (f_92986_.f_91074_ == null) return;
        List<MobEffectInstance> shown = new ArrayList<>(f_92986_.f_91074_.m_21220_());
        shown.sort(Collections.reverseOrder());
        int good = 0, bad = 0;
        for (MobEffectInstance e : shown) {
            if (!e.m_19575_()) continue;
            boolean beneficial = e.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL;
            int x = g.m_280182_() - 25 * (beneficial ? ++good : ++bad), y = beneficial ? 1 : 27;
            g.m_280218_(INVENTORY, x, y, e.m_19571_() ? 165 : 141, 166, 24, 24);
            g.effectIcon(BuiltInRegistries.f_256974_.m_7981_(e.m_19544_()));
        }
    }
    public void setTitle(Component text) { title = text; titleTime = fadeIn + stay + fadeOut; }
    public void setSubtitle(Component text) { subtitle = text; }
    public void setTimes(int in, int stay, int out) {
        if (in >= 0) fadeIn = in;
        if (stay >= 0) this.stay = stay;
        if (out >= 0) fadeOut = out;
        if (titleTime > 0) titleTime = fadeIn + this.stay + fadeOut;
    }
    public void titles(GuiGraphics g) {
        if (title == null || titleTime <= 0) return;
        // Titles are always drawn fully opaque at normal size in this stub, unlike Minecraft,
        // which fades them in and out and draws the title four times and the subtitle twice normal
        // size.
        g.m_280653_(f_92986_.f_91062_, title, g.m_280182_() / 8, g.m_280206_() / 8 - 10, 0xFFFFFF);
        if (subtitle != null) g.m_280653_(f_92986_.f_91062_, subtitle, g.m_280182_() / 4, g.m_280206_() / 4 + 5, 0xFFFFFF);
    }
    public void tick() { if (titleTime > 0 && --titleTime <= 0) { title = null; subtitle = null; } }
    public void clear() { title = subtitle = null; titleTime = 0; bossOverlay.reset(); }
}
