/*
 * Registers and runs two chat commands that look up a nest by id and then report on its scout,
 * send its scout toward a player's base, or draw its war map at once. Each handler first resolves
 * the nest through nest(), which reports an unknown id itself, so a handler only returns 0 on
 * null. Status text comes from lines(), which combines the current visit stage with why(), next()
 * and whose(). Command results are 0 on any failure, 1 on success, or the drawn tile count for
 * map.
 */
package com.zenrovel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.ScoutZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.scout.ScoutNotes;
import com.zenrovel.nest.scout.Scouts;
import com.zenrovel.nest.secret.Chronicle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code scout} and {@code map} commands.
 */
final class ScoutCommands {
    /**
     * No instances; the class only holds static builders and helpers.
     */
    private ScoutCommands() {
    }

    /**
     * {@code scout <id>} prints the scout status of a nest. With a player it
     * sends the nest's scout to that player's base.
     */
    static LiteralArgumentBuilder<CommandSourceStack> scout() {
        // The id must be at least 1. With only an id the command prints the scout status, and
        // adding a player argument sends the scout instead.
        return Commands.m_82127_("scout")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> info(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> send(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"),
                                        EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * {@code map <id>} draws the nest's war map right now, for the player who
     * ran it or the one named after.
     */
    static LiteralArgumentBuilder<CommandSourceStack> map() {
        // Without a player argument the map is drawn for the player who ran the command.
        return Commands.m_82127_("map")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> map(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"),
                                ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> map(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"),
                                        EntityArgument.m_91474_(ctx, "player")))));
    }

    /**
     * The number of drawn tiles is the command result, so a run that finds a target but draws
     * nothing also yields 0.
     */
    private static int map(CommandSourceStack source, int id, ServerPlayer player) {
        Nest n = nest(source, id);
        if (n == null) {
            return 0;
        }
        ServerLevel level = source.m_81377_().m_129783_();
        // Reasons are checked in a fixed order: a dead or dissolved nest comes before maps being
        // off, which comes before the level check. That check compares player.m_9236_() with level
        // by reference. A null reason means every check passed.
        String why = !n.isAlive() || n.dissolved
                ? "zenrovel.command.scout.dead_nest"
                : (!WarMaps.on()
                        ? "zenrovel.command.map.off"
                        : (player.m_9236_() == level ? null : "zenrovel.command.scout.dimension"));
        if (why != null) {
            source.m_81352_(Component.m_237115_(why));
            return 0;
        }
        WarMaps.MapRun run = WarMaps.mapNow(level, n, player);
        // A null target is reported with the map.full key and nothing is counted.
        if (run.target() == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.map.full", n.id));
            return 0;
        }
        BlockPos at = run.target().pos;
        int drawn = run.drawn();
        // Blank is the remainder out of 16 that the message shows; for example, 11 drawn gives 5
        // blank.
        int blank = 16 - drawn;
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.map.done", n.id,
                player.m_5446_(), at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(), drawn, 16, blank), true);
        return drawn;
    }

    @Nullable
    private static Nest nest(CommandSourceStack source, int id) {
        // An unknown id is reported to the source here before null is returned, so callers must
        // not send a second error.
        Nest n = NestManager.byId(source.m_81372_(), id);
        if (n == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.nest.unknown", id));
        }
        return n;
    }

    private static int info(CommandSourceStack source, int id) {
        Nest n = nest(source, id);
        if (n == null) {
            return 0;
        }
        // The heading comes first, followed by the three status lines from lines().
        List<Component> lines = new ArrayList<>();
        lines.add(ChatUi.heading("zenrovel.ui.head", Component.m_237115_("zenrovel.ui.scout.head"), n.id));
        lines.addAll(lines(source.m_81377_().m_129783_(), n));
        ChatUi.send(source, lines);
        return 1;
    }

    private static int send(CommandSourceStack source, int id, ServerPlayer player) {
        Nest n = nest(source, id);
        if (n == null) {
            return 0;
        }
        ServerLevel level = source.m_81377_().m_129783_();
        // Scouts.send runs only if whyNot gives no reason and the player is in level, so no scout
        // leaves on failure. When v is null and whyNot gave no reason, the message falls back to
        // the dimension key.
        String why = Scouts.whyNot(n);
        Scouts.Visit v = why == null && player.m_9236_() == level ? Scouts.send(level, n, player) : null;
        if (v == null) {
            source.m_81352_(Component.m_237115_(why != null ? why : "zenrovel.command.scout.dimension"));
            return 0;
        }
        BlockPos at = v.base;
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.scout.sent", n.id, player.m_5446_(),
                at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(), 5L), true);
        return 1;
    }

    /**
     * The scout block of a nest's UI entry: where the scout is right now (or
     * whether it is dead), the next target a scout would be sent to, and the
     * scout's record.
     *
     * @param level where the clock is
     * @param n     the nest
     * @return the status lines
     */
    static List<Component> lines(ServerLevel level, Nest n) {
        // The list always holds exactly three lines: the state, the next target and the record.
        List<Component> lines = new ArrayList<>(3);
        long day = Chronicle.day(level);
        long now = level.m_46467_();
        // The reason is computed apart from the visit, so a scout already out is still marked with
        // a reason if scouting is currently disallowed.
        Component why = why(n, day);
        Scouts.Visit v = n.scout.visit;
        MutableComponent state;
        // No visit means the scout is home or dead. Both keys receive died and died + RETURN_DAYS;
        // for example, died 7 with RETURN_DAYS 3 shows 7 and 10.
        if (v == null) {
            state = Component.m_237110_(
                    Scouts.dead(n, day) ? "zenrovel.ui.scout.dead" : "zenrovel.ui.scout.home",
                    n.scout.died, n.scout.died + Scouts.RETURN_DAYS);
        } else {
            Component whose = whose(level, n, v.base, v.owner);
            String where = v.base.m_123341_() + " " + v.base.m_123342_() + " " + v.base.m_123343_();
            int tiles = v.sketch.tileIds.size();
            // Any stage other than GOING or THERE falls into the back branch. Remaining times are
            // tick differences divided by 20 and clamped at 0; for example, due - now = 130 gives
            // 6.
            state = switch (v.stage) {
            case Scouts.GOING -> Component.m_237110_("zenrovel.ui.scout.going", whose, where,
                    ChatUi.num(Math.max(0L, (v.due - now) / 20L)));
            case Scouts.THERE -> {
                ScoutZombie body = Scouts.body(n);
                // Time left at the base counts from arrival plus the configured maximum stay, so a
                // scout past that limit shows 0 rather than a negative number.
                long left = Math.max(0L, (v.arrived + SZConfig.scoutMaxTicks() - now) / 20L);
                yield Component.m_237110_("zenrovel.ui.scout.there", whose, where, ChatUi.num(tiles), 16,
                        Component.m_237115_(body != null ? "zenrovel.ui.scout.out" : "zenrovel.ui.scout.paper"),
                        ChatUi.num(left), v.fled);
            }
            default -> Component.m_237110_("zenrovel.ui.scout.back", ChatUi.num(tiles), 16,
                    ChatUi.num(Math.max(0L, (v.due - now) / 20L)));
            };
            // Every visit, whatever its stage, gets a teleport link to its base.
            state.m_130946_(" ").m_7220_(ChatUi.teleport(v.base, "zenrovel.ui.tp.base"));
        }
        lines.add(why == null ? ChatUi.ok(state) : ChatUi.no(state, why));
        lines.add(next(level, n, day));
        lines.add(Component.m_237110_("zenrovel.ui.scout.record", n.scout.done, n.scout.lost));
        return lines;
    }

    /**
     * Why a scout can't go out for this nest, or {@code null} if it is
     * ready to.
     *
     * @param n   the nest
     * @param day today
     * @return the reason, or null
     */
    @Nullable
    static Component why(Nest n, long day) {
        // Checks stop at the first failure: the config switch, then war maps, then the nest's
        // stage against the current raid settings' minimum.
        if (!SZConfig.scoutEnabled()) {
            return Component.m_237110_("zenrovel.ui.why.off", "scout.enabled");
        }
        if (!WarMaps.on()) {
            return Component.m_237115_("zenrovel.ui.scout.why.map");
        }
        int stage = RaidSettings.current().minStage();
        if (n.stage < stage) {
            return Component.m_237110_("zenrovel.ui.scout.why.stage", stage);
        }
        return null;
    }

    /**
     * The target a scout goes to next: the one with the earliest next
     * scouting day, pushed back while the scout is dead.
     */
    private static Component next(ServerLevel level, Nest n, long day) {
        // Every remembered target is scanned for the smallest next day. Strict less-than keeps the
        // earlier target on ties, and an empty list leaves best null.
        NestMemory.TargetMemory best = null;
        long bestDay = Long.MAX_VALUE;
        for (NestMemory.TargetMemory t : n.memory.targets) {
            long d = Scouts.nextDay(n, t, day);
            if (d < bestDay) {
                best = t;
                bestDay = d;
            }
        }
        if (best == null) {
            return Component.m_237115_("zenrovel.ui.scout.next.none");
        }
        // While the scout is dead, the shown day is never before its return. For example, a best
        // day of 9 with died 7 and RETURN_DAYS 3 becomes 10, while a best day of 12 stays 12.
        if (Scouts.dead(n, day)) {
            bestDay = Math.max(bestDay, n.scout.died + Scouts.RETURN_DAYS);
        }
        BlockPos at = best.pos;
        return Component.m_237110_("zenrovel.ui.scout.next", whose(level, n, at, best.owner()),
                at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(), ChatUi.num(bestDay),
                ChatUi.num(SZConfig.scoutEveryDays()));
    }

    /** Whose base it is, by name, or "???" if no name is known. */
    private static Component whose(ServerLevel level, Nest n, BlockPos base, @Nullable UUID owner) {
        // An explicit owner wins; otherwise the remembered target that WarMaps.near finds for base
        // supplies one. A missing target, owner or name each ends in "???".
        UUID who = owner;
        if (who == null) {
            NestMemory.TargetMemory t = WarMaps.near(n, base);
            who = t != null ? t.owner() : null;
        }
        String name = who != null ? ScoutNotes.name(level, who) : null;
        return Component.m_237113_(name != null ? name : "???");
    }
}
