/*
 * Registers the "defence" command, which prints the DefenceReport rows for the calling player or
 * for a named one. lines() gathers the rows from the server level, the player and two values taken
 * from the command source, and report() sends them through ChatUi.
 */
package com.zenrovel.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.defence.DefenceReport;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code defence [player]} — defence report for a player. */
public final class DefenceCommands {
    private DefenceCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> defence() {
        return Commands.m_82127_("defence")
                .executes(ctx -> report(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> report(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    /** The report lines for one player. Public so callers can compose further sections. */
    public static List<Component> lines(CommandSourceStack source, ServerPlayer player) {
        // Passes the source's m_230896_ value and the result of m_6761_(2) to DefenceReport, so
        // the rows can depend on who runs the command.
        return DefenceReport.lines(source.m_81377_().m_129783_(), player, source.m_230896_(),
                source.m_6761_(2));
    }

    private static int report(CommandSourceStack source, ServerPlayer player) {
        // Always returns 1, whatever rows the report produced.
        ChatUi.send(source, lines(source, player));
        return 1;
    }
}
