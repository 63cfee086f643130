package com.zenrovel.command;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * The clickable chat vocabulary shared by command screens: result lines
 * (✔/✖), status text, and overworld teleport buttons.
 */
public final class ChatUi {
    /** Default number of entries per page. */
    public static final int PER_PAGE = 8;

    static final String OK = "✔ ";
    static final String NO = "✖ ";

    /** Prefix for teleport commands so they always run in the overworld. */
    static final String OVERWORLD = "/execute in minecraft:overworld ";

    private ChatUi() {
    }

    public static MutableComponent heading(String key, Object... args) {
        return Component.m_237110_(key, args).m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    public static MutableComponent ok(Component text) {
        return Component.m_237119_().m_7220_(Component.m_237113_(OK).m_130940_(ChatFormatting.GREEN)).m_7220_(text);
    }

    /** @param why shown on hover, when given. */
    public static MutableComponent no(Component text, @Nullable Component why) {
        MutableComponent line = Component.m_237119_().m_130940_(ChatFormatting.RED);
        if (why != null) {
            // Hover text is set on the outer line, so it applies to the mark and the text
            // together.
            line.m_130938_(style -> style.m_131144_(
                    new HoverEvent(HoverEvent.Action.f_130831_, why)));
        }
        return line.m_7220_(Component.m_237113_(NO)).m_7220_(text);
    }

    /** A value highlighted in aqua. */
    public static MutableComponent num(Object value) {
        // A Component is copied before styling, so the caller's instance keeps its own style.
        Component num = value instanceof Component comp ? comp : Component.m_237113_(String.valueOf(value));
        return num.m_6881_().m_130940_(ChatFormatting.AQUA);
    }

    public static MutableComponent button(String labelKey, String command, String hoverKey, Object... hoverArgs) {
        // Italic is switched off explicitly so the button does not inherit italics from
        // surrounding text.
        return Component.m_237113_("[").m_7220_(Component.m_237115_(labelKey)).m_130946_("]").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN).m_131136_(false)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237110_(hoverKey, hoverArgs))));
    }

    /** Like {@link #button} but fills the chat box instead of running — for fill-in-the-rest templates. */
    public static MutableComponent suggest(String labelKey, String command, String hoverKey, Object... hoverArgs) {
        // Same look as button; the command is only placed in the chat box, so it may end
        // unfinished for the player to complete.
        return Component.m_237113_("[").m_7220_(Component.m_237115_(labelKey)).m_130946_("]").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN).m_131136_(false)
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237110_(hoverKey, hoverArgs))));
    }

    /** A teleport button that always sends the player to the overworld, wherever the command was run. */
    public static MutableComponent teleport(BlockPos at, String hoverKey) {
        String where = at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
        // The coordinates are passed as the hover argument so the tooltip can show the
        // destination.
        return button("zenrovel.ui.tp", OVERWORLD + "run tp @s " + where, hoverKey, where);
    }

    /** A teleport button to the highest motion-blocking, non-leaf block at (x, z), overworld-side. */
    public static MutableComponent surface(int x, int z, String hoverKey) {
        // Y 0 is only a placeholder; positioned over replaces it with the surface height at x, z
        // before the teleport runs.
        String cmd = OVERWORLD + "positioned " + x + " 0 " + z + " positioned over motion_blocking_no_leaves run tp @s ~ ~ ~";
        return button("zenrovel.ui.tp", cmd, hoverKey, x + " " + z);
    }

    // --- shared pagination ---

    public static int pages(int size) {
        return pages(size, PER_PAGE);
    }

    public static int pages(int size, int perPage) {
        // Ceiling division with a floor of 1, so an empty list still has one page; for example 17
        // items at 8 per page give 3 pages.
        return Math.max(1, (size + perPage - 1) / perPage);
    }

    public static <T> List<T> page(List<T> list, int page) {
        return page(list, page, PER_PAGE);
    }

    /** One page of an in-memory list; out-of-range pages clamp to the ends. */
    public static <T> List<T> page(List<T> list, int page, int perPage) {
        // Clamps the page into 1..pages, so 0 or negative gives the first page and too-large
        // values give the last.
        int p = Math.max(1, Math.min(page, pages(list.size(), perPage)));
        int from = Math.min(list.size(), (p - 1) * perPage);
        // Returns a subList view backed by the input list, not a copy, so later changes to the
        // list affect it.
        return list.subList(from, Math.min(list.size(), from + perPage));
    }

    /** Page line with clickable back/next buttons; null when there is only one page. */
    @Nullable
    public static MutableComponent pager(String baseCommand, int page, int pages) {
        if (pages <= 1) return null;
        // Clamped like page, so the back and next targets always stay within 1..pages.
        int p = Math.max(1, Math.min(page, pages));
        MutableComponent line = Component.m_237119_();
        if (p > 1) {
            line.m_7220_(button("zenrovel.ui.back", baseCommand + " " + (p - 1), "zenrovel.ui.page", p - 1, pages)).m_130946_(" ");
        }
        line.m_7220_(Component.m_237110_("zenrovel.ui.page", num(p), num(pages)).m_130940_(ChatFormatting.GRAY));
        if (p < pages) {
            line.m_130946_(" ").m_7220_(button("zenrovel.ui.next", baseCommand + " " + (p + 1), "zenrovel.ui.page", p + 1, pages));
        }
        return line;
    }

    public static void send(CommandSourceStack source, List<? extends Component> lines) {
        for (Component line : lines) {
            // Each line is sent separately without broadcasting to operators.
            source.m_288197_(() -> line, false);
        }
    }
}
