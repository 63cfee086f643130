// Stand-in for Minecraft's Font: every glyph 6 pixels wide (9 high); word wrapping; world text drawn as one quad per glyph.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    private static final ResourceLocation GLYPHS = new ResourceLocation("textures/font/ascii.png");
    public final int f_92710_ = 9;
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
    public static String text(FormattedCharSequence s) {
        StringBuilder b = new StringBuilder();
        s.accept((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }
    /**
     * A § formatting code counts as two 6-wide glyphs in this stub, whereas Minecraft skips such
     * codes when measuring width.
     */
    public int m_92895_(String s) { return s == null ? 0 : (int) s.codePoints().count() * 6; }
    public int m_92852_(Component c) { return m_92895_(c.getString()); }
    public int m_92724_(FormattedCharSequence s) { return m_92895_(text(s)); }
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<int[]> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.m_7532_().accept((i, style, cp) -> { cps.add(new int[] {cp}); styles.add(style); return true; });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0, n = cps.size(), per = Math.max(1, maxWidth / 6);
        while (start < n) {
            int end = start, lastSpace = -1;
            while (end < n && cps.get(end)[0] != '\n' && end - start < per) { if (cps.get(end)[0] == ' ') lastSpace = end; end++; }
            if (end < n && cps.get(end)[0] != '\n' && lastSpace > start) end = lastSpace;
            int from = start, to = end;
            lines.add(sink -> { for (int k = from; k < to; k++) if (!sink.accept(k - from, styles.get(k), cps.get(k)[0])) return false; return true; });
            start = end < n && (cps.get(end)[0] == ' ' || cps.get(end)[0] == '\n') ? end + 1 : end;
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.f_13691_);
        return lines;
    }
    /**
     * Shadow draws no extra glyphs in this stub and only adds 1 to the returned x, unlike
     * Minecraft, which first draws a darker copy offset by one pixel.
     */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f m, MultiBufferSource buffers, DisplayMode mode, int bg, int light) {
        String s = text.getString();
        VertexConsumer out = buffers.m_6299_(RenderType.m_181444_(GLYPHS));
        int w = m_92895_(s);
        if ((bg >>> 24) != 0) quad(out, m, x - 1, y - 1, x + w, y + 8, bg, light);
        int i = 0;
        for (int cp : s.codePoints().toArray()) {
            if (cp != ' ') quad(out, m, x + i * 6, y, x + i * 6 + 5, y + 7, color, light);
            i++;
        }
        return (int) x + w + (shadow ? 1 : 0);
    }
    private static void quad(VertexConsumer out, Matrix4f m, float x0, float y0, float x1, float y1, int argb, int light) {
        float[][] c = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        for (float[] p : c) out.m_252986_(m, p[0], p[1], 0F).m_193479_(argb).m_7421_(0F, 0F).m_85969_(light).m_5752_();
    }
}
