// Stand-in for Minecraft's GuiGraphics: records the text, textures and filled boxes drawn (items and status effect icons as their ids) instead of painting pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public class GuiGraphics {
    public final List<String> texts = new ArrayList<>();
    public final List<String> textures = new ArrayList<>();
    public final List<int[]> fills = new ArrayList<>();
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) { this.minecraft = minecraft; this.buffers = buffers; }
    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    private int text(Font font, String s, int x) { if (!s.isEmpty()) texts.add(s); return x + font.m_92895_(s); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return text(font, text.getString(), x); }
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return text(font, Font.text(text), x); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { m_280614_(font, text, x - font.m_92852_(text) / 2, y, color, true); }
    public void m_280509_(int x0, int y0, int x1, int y1, int color) { fills.add(new int[] {x0, y0, x1, y1, color}); }
    public void m_285944_(RenderType type, int x0, int y0, int x1, int y1, int color) { m_280509_(x0, y0, x1, y1, color); }
    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) { textures.add(tex.toString()); }
    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) { textures.add(tex.toString()); }
    void effectIcon(ResourceLocation effect) { textures.add("effect " + effect); }
    public void m_280480_(ItemStack stack, int x, int y) { if (!stack.m_41619_()) textures.add("item " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())); }
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        // Only the count and Forge's decorations are drawn in this stub, unlike Minecraft, which
        // also draws the durability bar and the cooldown shading.
        if (stack.m_41613_() != 1) text(font, String.valueOf(stack.m_41613_()), x);
        ForgeHooksClient.renderItemDecorations(this, font, stack, x, y);
    }
    public void m_280557_(Font font, Component text, int x, int y) { text(font, text.getString(), x); }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { for (Component c : lines) text(font, c.getString(), x); }
    public void m_280153_(Font font, ItemStack stack, int x, int y) { m_280666_(font, net.minecraft.client.gui.screens.Screen.m_280152_(minecraft, stack), x, y); }
}
