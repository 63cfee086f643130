/*
 * Builds the mercs command and renders a player's hired mercenaries as chat lines, one per record.
 * The records come from the MercRegistry stored on the overworld and are looked up by the player's
 * UUID. Each line combines the name, kind, rank, mode and base side taken from the record with a
 * hunger flag, a live state from state() and, for operators, a teleport link. list() only sends
 * what lines() builds.
 */
package com.zenrovel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Sappers;
import com.zenrovel.reward.Sides;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * {@code mercs [player]} — the roster of a player's hired mercenaries: name, kind, rank, mode
 * and where their base is, with hungry ones flagged.
 */
public final class MercCommands {

    private MercCommands() {}

    /** Naming someone is for operators; a player reads their own. */
    static LiteralArgumentBuilder<CommandSourceStack> mercs() {
        // The bare form reads the source's own player, while naming another player needs
        // permission level 2.
        return Commands.m_82127_("mercs")
                .executes(ctx -> list(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> list(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    /** A player's mercs, one line each, as components. */
    public static List<Component> lines(CommandSourceStack source, ServerPlayer player) {
        // The registry is always read from the overworld, whichever level the source is in.
        ServerLevel overworld = source.m_81377_().m_129783_();
        List<MercRegistry.Record> mine = MercRegistry.of(overworld).of(player.m_20148_());

        List<Component> lines = new ArrayList<>();
        lines.add(ChatUi.heading("zenrovel.cmd.mercs.head", player.m_36316_().getName(), mine.size()));
        if (mine.isEmpty()) lines.add(Component.m_237115_("zenrovel.cmd.mercs.none")
                .m_130940_(ChatFormatting.GRAY));

        // With no player reading, as on the console, the base falls back to plain "x z" text
        // instead of a Sides component.
        ServerPlayer reader = source.m_230896_();
        // Checked once for the reader, not per line; this decides whether teleport links are
        // added.
        boolean op = source.m_6761_(2);
        for (MercRegistry.Record r : mine) {
            Component side = reader != null ? Sides.of(reader, Level.f_46428_, r.base)
                    : Component.m_237113_(r.base.m_123341_() + " " + r.base.m_123343_());

            MutableComponent line = Component.m_237110_("zenrovel.cmd.mercs.line",
                    (r.kind.nick() != null ? Component.m_237113_(r.kind.nick())
                            : Component.m_237115_("zenrovel.merc.name." + r.name)).m_130940_(ChatFormatting.GOLD),
                    Component.m_237115_("zenrovel.merc.kind." + r.kind.id()),
                    Component.m_237115_("zenrovel.merc.rank." + r.rank.id()),
                    Component.m_237115_("zenrovel.merc.mode." + r.mode.id()),
                    side);
            // Only a positive hunger count adds the red flag.
            if (r.hungry > 0) line.m_130946_(" ").m_7220_(Component.m_237110_(
                    "zenrovel.cmd.mercs.hungry", r.hungry).m_130940_(ChatFormatting.RED));

            Component state = state(overworld, r);
            if (state != null) line.m_130946_(" ").m_7220_(state);
            if (op) line.m_130946_(" ").m_7220_(ChatUi.teleport(r.pos, "zenrovel.ui.tp.hover"));
            lines.add(line);
        }
        return lines;
    }

    /** What an engineer is up to, or a sapper's traps and braces. Loaded mercs only: an
     *  unloaded one's entity is simply not here. */
    @Nullable
    static Component state(ServerLevel overworld, MercRegistry.Record r) {
        // Only engineers and sappers have a state; every other kind gets null and no suffix.
        if (r.kind != MercKind.ENGINEER && r.kind != MercKind.SAPPER) return null;
        // The entity is looked up by id on the overworld; if it is not loaded or is not a
        // Mercenary, there is no state.
        if (!(overworld.m_8791_(r.id) instanceof Mercenary m)) return null;
        MutableComponent out = Component.m_237119_();
        int task = m.task();
        if (r.kind == MercKind.SAPPER) {
            // A task with the TASK_SAPPER flag carries packed trap and brace counts; otherwise the
            // satchel is counted.
            int traps = (task & Mercenary.TASK_SAPPER) != 0 ? (task >> 8) & 0xFF : m.inSatchel(Sappers.TRAP);
            int braces = (task & Mercenary.TASK_SAPPER) != 0 ? task & 0xFF : m.inSatchel(Sappers.BRACE);
            out.m_7220_(Component.m_237110_("zenrovel.merc.task.sapper", traps, braces));
            if (m.sapperJob != null) out.m_130946_(" \u00b7 ").m_7220_(Component.m_237115_("zenrovel.cmd.mercs.sapping"));
            return out.m_130940_(ChatFormatting.GRAY);
        }
        // For an engineer, the post is shown as "x y z" or as a no-post text when it is unset.
        BlockPos post = m.enginePos();
        out.m_7220_(post != null
                ? Component.m_237110_("zenrovel.cmd.mercs.post", post.m_123341_() + " " + post.m_123342_() + " " + post.m_123343_())
                : Component.m_237115_("zenrovel.cmd.mercs.no_post"));
        // A task code is named only when it is positive and not sapper-flagged; the translation
        // key is built from the raw number.
        if (task > 0 && (task & Mercenary.TASK_SAPPER) == 0)
            out.m_130946_(" \u00b7 ").m_7220_(Component.m_237115_("zenrovel.merc.task." + task));
        return out.m_130940_(ChatFormatting.GRAY);
    }

    private static int list(CommandSourceStack source, ServerPlayer player) {
        // Always returns 1, even when the roster is empty.
        ChatUi.send(source, lines(source, player));
        return 1;
    }
}
