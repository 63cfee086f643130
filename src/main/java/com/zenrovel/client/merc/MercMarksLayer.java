package com.zenrovel.client.merc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zenrovel.merc.MercRank;
import com.zenrovel.merc.Mercenary;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The marks floating over a mercenary: a rank pennant, the standing order above it,
 * a small hunger mark beside the order, and a label for the current task.
 */
public final class MercMarksLayer {
    public static final ResourceLocation MARKS =
            new ResourceLocation("zenrovel", "textures/gui/merc_marks.png");

    /** How far off the marks are drawn, in blocks. */
    public static final double VIEW = 16.0D;
    /** Height of the marks above the head; ABOVE_NAME when the name tag shows. */
    private static final float ABOVE = 0.55F;
    private static final float ABOVE_NAME = 0.85F;
    private static final float ICON = 0.32F;
    /** Size of a rank pennant. */
    private static final float RANK = 0.22F;
    /** Offset of the order mark's centre above the rank pennant. */
    private static final float DROP = 0.16F;
    // One cell of the mark sheet: four to the row, two rows.
    private static final float CELL_U = 0.25F;
    private static final float CELL_V = 0.5F;
    /** Scale of the label text. */
    private static final float LABEL = 0.018F;
    /** Label colour per task code. */
    private static final int[] LABEL_COLOURS = {
            0xFFFFFF,
            0x9CFF8A,
            0xFFE27A,
            0xFFAA55,
            0xFF7070,
    };
    /** The sapper's labels, pale grey. */
    private static final int SAPPER_COLOUR = 0xE6E6E6;

    private MercMarksLayer() {
    }

    public static void render(Mercenary merc, PoseStack poseStack, MultiBufferSource buffer,
            boolean nameShown) {
        Minecraft mc = Minecraft.m_91087_();
        // No marks show for a sleeping or crouching mercenary, one whose shown() flag is set, or
        // one hidden from the player.
        if (merc.m_5803_() || merc.m_20163_() || merc.shown()
                || mc.f_91074_ == null || merc.m_20177_(mc.f_91074_)) {
            return;
        }
        // The distance is compared squared against VIEW squared.
        if (mc.m_91290_().m_114471_(merc) > VIEW * VIEW) {
            return;
        }
        MercRank rank = merc.rank();
        boolean hungry = merc.flag(1);

        float base = merc.m_20206_() + (nameShown ? ABOVE_NAME : ABOVE);
        float bob = Mth.m_14031_((merc.f_19797_ + mc.m_91296_()) * 0.1F) * 0.015F;
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, base + bob, 0.0F);
        poseStack.m_252781_(mc.m_91290_().m_253208_());

        VertexConsumer out = buffer.m_6299_(RenderType.m_110458_(MARKS));
        PoseStack.Pose pose = poseStack.m_85850_();

        // Rank pennant: one cell for Hero, another for the other ranks; novices show none.
        float y = 0.0F;
        if (rank != MercRank.NOVICE) {
            // The pennant uses the bottom row of the sheet: cell 1 for Hero, cell 0 for the
            // others.
            quad(out, pose, 0.0F, y + 0.11F, RANK / 2.0F, rank == MercRank.HERO ? 1 : 0, 1);
            // The pennant takes up space, so the order mark above it moves up; without a pennant
            // the order sits lower.
            y += 0.187F;
        }

        // The standing order above the rank, from the mode's own cell; hunger beside it.
        float iconY = y + DROP;
        // Each mode's ordinal selects its top-row cell, so the mode order must match the sheet.
        quad(out, pose, 0.0F, iconY, ICON / 2.0F, merc.mode().ordinal(), 0);
        if (hungry) {
            // Cell 3 of the top row is the hunger mark, drawn small to the left of the order.
            quad(out, pose, -0.176F, iconY + 0.096F, 0.08F, 3, 0);
        }

        poseStack.m_85849_();
        // The job, as words, floating above the icons.
        label(merc, poseStack, buffer, base + bob + y + ICON + 0.08F);
    }

    /**
     * The current task as text: the sapper's counters, or a translated label for the
     * task codes that have a colour; nothing otherwise.
     */
    private static void label(Mercenary merc, PoseStack poseStack, MultiBufferSource buffer, float height) {
        int task = merc.task();
        final net.minecraft.network.chat.Component text;
        final int colour;
        // Bit 0x100000 marks sapper work and 0x200000 adds the mine count. The bytes at bits 8 and
        // 0 give two counters, and the nibble at bit 16 gives the mines.
        if ((task & 0x100000) != 0 && (task & 0x200000) != 0) {
            text = net.minecraft.network.chat.Component.m_237110_(
                    "zenrovel.merc.task.sapper_mines",
                    new Object[]{task >> 8 & 0xFF, task & 0xFF, task >> 16 & 0xF});
            colour = SAPPER_COLOUR;
        } else if ((task & 0x100000) != 0) {
            // Sapper work without the mine count.
            text = net.minecraft.network.chat.Component.m_237110_(
                    "zenrovel.merc.task.sapper", new Object[]{task >> 8 & 0xFF, task & 0xFF});
            colour = SAPPER_COLOUR;
        } else if (task > 0 && task < LABEL_COLOURS.length) {
            text = net.minecraft.network.chat.Component.m_237115_("zenrovel.merc.task." + task);
            colour = LABEL_COLOURS[task];
        } else {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, height, 0.0F);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // The negative x and y scale flips the text so it reads upright and unmirrored toward the
        // camera.
        poseStack.m_85841_(-LABEL, -LABEL, LABEL);
        // A dark plate at the player's text background opacity, like a name tag.
        int background = (int) (mc.f_91066_.m_92141_(0.25F) * 255.0F) << 24;
        float x = -font.m_92852_(text) / 2.0F;
        // The colour is forced opaque, because the table holds RGB values only.
        font.m_272077_(text, x, 0.0F, 0xFF000000 | colour, false,
                poseStack.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL,
                background, 15728880);
        poseStack.m_85849_();
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose, float x, float y,
            float half, int cellU, int cellV) {
        Matrix4f matrix = pose.m_252922_();
        float u = cellU * CELL_U;
        float v = cellV * CELL_V;
        vertex(out, pose, matrix, x - half, y - half, u + CELL_U, v + CELL_V);
        vertex(out, pose, matrix, x - half, y + half, u + CELL_U, v);
        vertex(out, pose, matrix, x + half, y + half, u, v);
        vertex(out, pose, matrix, x + half, y - half, u, v + CELL_V);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, Matrix4f matrix,
            float x, float y, float u, float v) {
        out.m_252986_(matrix, x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
