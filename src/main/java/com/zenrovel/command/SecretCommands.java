/*
 * Builds the nest chat commands for secrets, traps, diaries and chronicles, and the status lines
 * behind them. Each command first resolves a nest through nest(): a typed id looks the nest up
 * directly, and a bare command falls back to the nest closest to the asker. Read-only commands
 * gather translated lines, colour them by state and send them to the asker. The trap actions
 * change at most one trap per call. lines(), farmLines() and roomLines() are not private, so other
 * commands can reuse the same lines.
 */
package com.zenrovel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.MushroomFarm;
import com.zenrovel.nest.farm.Slaughterhouse;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.farm.StableAlways;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.secret.TrapControl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Secret, trap, diary and chronicle commands for a nest. */
final class SecretCommands {

    private SecretCommands() {
    }

    /**
     * A bare `secrets` passes -1, which nest() reads as "no id" and answers with the nearest nest.
     * The id argument has a minimum of 1, so a typed id is always positive and can never take that
     * branch.
     */
    static LiteralArgumentBuilder<CommandSourceStack> secrets() {
        return Commands.m_82127_("secrets")
                .executes(c -> info(c.getSource(), -1))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(c -> info(c.getSource(), IntegerArgumentType.getInteger(c, "id"))));
    }

    /**
     * Unlike `secrets` and `trap`, there is no bare form here, so a chronicle book always names
     * its nest explicitly.
     */
    static LiteralArgumentBuilder<CommandSourceStack> chronicle() {
        return Commands.m_82127_("chronicle")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(c -> chronicle(c.getSource(), IntegerArgumentType.getInteger(c, "id"))));
    }

    /** `diary <id>`: gives the player a diary for that nest. */
    static LiteralArgumentBuilder<CommandSourceStack> diary() {
        return Commands.m_82127_("diary")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(c -> diary(c.getSource(), IntegerArgumentType.getInteger(c, "id"))));
    }

    /** `trap [id]` - status; `trap <id> spring|reset` - actions on the nest's traps. */
    static LiteralArgumentBuilder<CommandSourceStack> trap() {
        return Commands.m_82127_("trap")
                .executes(c -> traps(c.getSource(), -1))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(c -> traps(c.getSource(), IntegerArgumentType.getInteger(c, "id")))
                        .then(Commands.m_82127_("spring")
                                .executes(c -> spring(c.getSource(), IntegerArgumentType.getInteger(c, "id"))))
                        .then(Commands.m_82127_("reset")
                                .executes(c -> resetTrap(c.getSource(), IntegerArgumentType.getInteger(c, "id")))));
    }

    /**
     * Prints the trap header, then one line per trap kind, pit and gravel in that order. When
     * traps are off in the config, it prints only the "off" line and still returns 1, because the
     * nest was found and the command succeeded.
     */
    private static int traps(CommandSourceStack source, int id) {
        Nest n = nest(source, id);
        if (n == null) return 0;
        ServerLevel level = source.m_81372_();
        send(source, ChatUi.heading("zenrovel.ui.head", Component.m_237115_(
            "zenrovel.ui.section.traps"), n.id));
        if (!SZConfig.secretsTraps()) {
            send(source, Component.m_237110_("zenrovel.command.trap.off", n.id));
            return 1;
        }
        int count = 0;
        // Counts every trap extra of any kind, so this total can differ from the two kind lines
        // printed below.
        for (Extra e : n.extras) count += e.isTrap() ? 1 : 0;
        send(source, Component.m_237110_("zenrovel.command.trap.line", n.id, count));
        for (String kind : new String[]{"pit", "gravel"}) {
            Extra e = TrapControl.trap(n, kind);
            Component name = Component.m_237115_("zenrovel.secret." + kind);
            if (e == null) {
                // no trap yet: say why and how long until the next try
                boolean on = "pit".equals(kind) ? SZConfig.secretsPits() : SZConfig.secretsGravel();
                // A kind that is switched off always reports "kind_off" and ignores any stored
                // reason. Otherwise the stored reason is used, and a null one becomes "wait".
                String why = !on ? "kind_off" : "pit".equals(kind)
                    ? n.secrets.pitWhy : n.secrets.gravelWhy;
                long at = "pit".equals(kind) ? n.secrets.pitAt : n.secrets.gravelAt;
                Component reason = Component.m_237115_(
                    "zenrovel.secret.why." + (why != null ? why : "wait"));
                // The wait is the stored time minus the current level time, divided by 20 and
                // clamped at zero. For example, a target 100 ahead prints 5, and one already
                // passed prints 0 instead of a negative number.
                send(source, ChatUi.no(Component.m_237110_("zenrovel.command.trap.none",
                    name, reason, Math.max(0, (at - level.m_46467_()) / 20)), reason));
                continue;
            }
            // A live trap object's own state name wins. Without one, the byte state is mapped
            // through state().
            Component state = e.trap != null
                ? Component.m_237115_("zenrovel.secret.state." + e.trap.state)
                : Component.m_237115_("zenrovel.secret.state." + state(e.state));
            UUID hold = TrapControl.hold(e);
            // Shows who holds the trap by the chronicle's name for that UUID, falling back to the
            // raw UUID text when the name is empty. The holder part is left empty when nobody
            // holds it.
            Component held = hold == null ? Component.m_237119_()
                : Component.m_237110_("zenrovel.command.trap.hold", Chronicle.name(
                    level.m_7654_(), hold).isEmpty() ? hold.toString()
                    : Chronicle.name(level.m_7654_(), hold));
            // Reports the first cover cell, or a fixed fallback position when the trap has no
            // cover cells.
            BlockPos at = e.cover.length > 0 ? BlockPos.m_122022_(e.cover[0]) : BlockPos.f_121853_;
            send(source, Component.m_237110_("zenrovel.command.trap.entry", name, state, held,
                at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_()));
        }
        return 1;
    }

    /**
     * Springs only the first extra that is a finished trap (state 2) whose trap object is armed,
     * then returns at once. Later armed traps are left for later calls. It returns 0 without a
     * message of its own when the layout is not ready.
     */
    private static int spring(CommandSourceStack source, int id) {
        Nest n = nest(source, id);
        NestLayout layout = n == null ? null : NestManager.layoutIfReady(n);
        if (n == null || layout == null) return 0;
        for (Extra e : n.extras) {
            if (!e.isTrap() || e.state != 2 || e.trap == null || !e.trap.is("armed")) continue;
            // The number returned is reported as how many were taken in the "sprung" message.
            int taken = TrapControl.spring(source.m_81372_(), n, layout, e, null,
                source.m_81372_().m_46467_(), true);
            send(source, Component.m_237110_("zenrovel.command.trap.sprung",
                Component.m_237115_("zenrovel.secret." + e.kind), n.id, taken));
            return 1;
        }
        source.m_81352_(Component.m_237110_("zenrovel.command.trap.noarmed", n.id));
        return 0;
    }

    /**
     * Finds the first trap that is sprung or broken and tries to reset it. If reset() refuses, it
     * reports "busy" and stops, without going on to any other sprung trap.
     */
    private static int resetTrap(CommandSourceStack source, int id) {
        Nest n = nest(source, id);
        NestLayout layout = n == null ? null : NestManager.layoutIfReady(n);
        if (n == null || layout == null) return 0;

        for (Extra e : n.extras) {
            if (!e.isTrap() || e.trap == null
                || !e.trap.is("sprung") && !e.trap.is("broken")) continue;
            Component name = Component.m_237115_("zenrovel.secret." + e.kind);
            if (TrapControl.reset(source.m_81372_(), n, layout, e,
                    source.m_81372_().m_46467_(), true)) {
                send(source, Component.m_237110_("zenrovel.command.trap.reset", name, n.id));
                return 1;
            }
            source.m_81352_(Component.m_237110_("zenrovel.command.trap.busy",
                    name, n.id));
            return 0;
        }
        source.m_81352_(Component.m_237110_("zenrovel.command.trap.nosprung", n.id));
        return 0;
    }

    /** Gives the player a diary for that nest, dropped if the inventory is full. */
    private static int diary(CommandSourceStack source, int id) {
        // The nest is resolved before the player check, so a console caller with a bad id sees the
        // unknown-nest error, not the player-only one.
        Nest n = nest(source, id);
        if (n == null) return 0;
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("zenrovel.command.diary.player"));
            return 0;
        }
        ItemStack book = Diary.make(n, player.m_20183_(), source.m_81372_().m_46467_());
        // When adding the book to the inventory fails, the same stack is dropped at the player
        // instead, so the book is never lost.
        if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
        send(source, Component.m_237110_("zenrovel.command.diary.given", n.id));
        return 1;
    }

    /**
     * Puts the header first and hands the whole list to ChatUi.send in one call, not one send per
     * line.
     */
    private static int info(CommandSourceStack source, int id) {
        Nest n = nest(source, id);
        if (n == null) return 0;
        List<Component> lines = new ArrayList<>();
        lines.add(ChatUi.heading("zenrovel.ui.head", Component.m_237115_(
            "zenrovel.ui.section.secrets"), n.id));
        lines.addAll(lines(source.m_81372_(), n));
        ChatUi.send(source, lines);
        return 1;
    }

    /** Every extra with its progress and where it is, plus the study, the farm rooms and the chronicle. */
    static List<Component> lines(ServerLevel level, Nest n) {
        // The first line shows the nest id and the total number of extras, whatever their state.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("zenrovel.command.secrets.line",
            n.id, ChatUi.num(n.extras.size())));
        // unit sizes are only known once the layout is ready
        NestLayout layout = NestManager.layoutIfReady(n);
        // Built units are worked out only when the layout is ready. Otherwise every size below
        // shows "?".
        NestExtras.Built built = layout == null ? null : NestExtras.built(n, layout);
        for (int i = 0; i < n.extras.size(); i++) {
            Extra e = n.extras.get(i);
            // Kinds without a translation key are shown by their raw kind string.
            Component kind = e.known() ? Component.m_237115_("zenrovel.secret." + e.kind)
                : Component.m_237113_(e.kind);
            // The units array is indexed in the same order as n.extras. An index past its end, or
            // a null entry, also prints "?" rather than failing.
            String size = built == null || i >= built.units.length || built.units[i] == null
                ? "?" : Integer.toString(built.units[i].unit().size());
            BlockPos at = e.cells.length > 0 ? BlockPos.m_122022_(e.cells[0]) : BlockPos.f_121853_;
            lines.add(mark(Component.m_237110_("zenrovel.command.secrets.extra",
                kind, Component.m_237115_("zenrovel.secret.state." + state(e.state)),
                e.placed, size, at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_()), e.state));
        }
        // no study yet: say why and how long until the next try
        if (NestExtras.of(n, "study") == null && !Rooms.on()) {
            String why = !SZConfig.secretsStudy() ? "off"
                : n.secrets.studyWhy != null ? n.secrets.studyWhy : "wait";
            long next = Math.max(0, (n.secrets.studyAt - level.m_46467_()) / 20);
            Component reason = Component.m_237115_("zenrovel.secret.why." + why);
            lines.add(ChatUi.no(Component.m_237110_(
                "zenrovel.command.secrets.nostudy", reason, next), reason));
        }
        // where is true here, so with rooms on, roomLines() runs with all false and lists only
        // annex and waiting rooms.
        lines.addAll(farmLines(level, n, layout, true));
        if (Chronicle.on()) {
            Chronicle.State c = n.chronicle;
            // The quiet span counts both ends, so quietFrom 3 and quietTo 5 give 3. A negative
            // quietFrom means no span and gives 0.
            long quiet = c.quietFrom < 0 ? 0 : c.quietTo - c.quietFrom + 1;
            lines.add(Component.m_237110_("zenrovel.command.secrets.chronicle",
                c.vol, c.lines.size(), c.today.size(),
                quiet, Component.m_237115_(c.bookPut
                    ? "zenrovel.command.secrets.book.put" : "zenrovel.command.secrets.book.none")));
        } else {
            lines.add(Component.m_237115_("zenrovel.command.secrets.chronicle_off"));
        }
        return lines;
    }

    // green for done, red for blocked, plain otherwise
    private static Component mark(Component line, byte state) {
        // The state bytes follow state(): 2 is done and 3 is blocked. Blocked lines carry the
        // "blocked" reason alongside the red mark.
        return state == 2 ? ChatUi.ok(line)
            : state == 3
            ? ChatUi.no(line, Component.m_237115_("zenrovel.secret.state.blocked"))
            : line;
    }

    /** The farmstead rooms: waiting ones by why and when, then the lines of the built ones.
     *  With rooms on, the room status lines come first instead of the waiting lines. */
    static List<Component> farmLines(ServerLevel level, Nest n, @Nullable NestLayout layout,
                                     boolean where) {
        List<Component> lines = new ArrayList<>();
        // With rooms on, roomLines() gets all as the opposite of where. The kind loop below then
        // runs over an empty list, so the stored waiting lines are skipped completely.
        if (Rooms.on()) lines.addAll(roomLines(level, n, layout, !where));
        for (String kind : Rooms.on() ? List.<String>of() : Farmstead.KINDS) {
            int k = Farmstead.index(kind);
            // Lists only kinds that are enabled for this nest but have no extra yet. Built rooms
            // get their own lines further down.
            if (!Farmstead.on(n, kind) || NestExtras.of(n, kind) != null) continue;
            // the hq and the zoo only show when locations are asked for
            if (!where && ("hq".equals(kind) || "zoo".equals(kind))) continue;
            Component reason = Component.m_237115_(
                "zenrovel.secret.why." + farmWhy(n, kind));
            // The time left until the next try uses the same divide-by-20 and clamp as the trap
            // and study lines, read from the slot given by Farmstead.index.
            lines.add(ChatUi.no(Component.m_237110_("zenrovel.command.secrets.noroom",
                Component.m_237115_("zenrovel.secret." + kind), reason,
                Math.max(0, (n.secrets.farmAt[k] - level.m_46467_()) / 20)), reason));
        }
        // The slaughterhouse location is added only when locations are asked for and the larder
        // reports ready for this layout.
        if (where && NestLarder.ready(n, layout)) lines.add(Slaughterhouse.where(n));
        // infirmary - patients left and lying
        Extra infirmary = Infirmary.room(n);
        if (infirmary != null) {
            // Patients left is four minus the set bits of the gone mask. For example, a mask of
            // 0b0101 gives 4 - 2 = 2.
            lines.add(Component.m_237110_("zenrovel.command.secrets.patients",
                4 - Integer.bitCount(Infirmary.gone(infirmary)), Infirmary.lying(infirmary).size()));
        }
        // stable - its line and where it stands
        Extra stable = Stable.room(n);
        if (stable != null) {
            lines.add(Stable.line(level, n));
            lines.add(StableAlways.where(stable));
        }
        if (Kennel.room(n) != null) {
            lines.add(Kennel.line(level, n));
        }
        Extra trophies = TrophyRoom.room(n);
        if (trophies != null) lines.add(TrophyRoom.line(level, n, trophies));
        long today = ModDays.day(level);
        for (Extra shrooms : MushroomFarm.rooms(n)) {
            // The daily yield is the configured base plus the farm's bonus for today, or 0 when
            // mushroom harvesting is off.
            int perDay = SZConfig.harvestMushroom()
                ? SZConfig.mushroomsPerDay() + MushroomFarm.bonus(shrooms, today) : 0;
            int seen = MushroomFarm.seen(shrooms);
            // The plain "mushroom" kind gets the short line when rooms do not grow. Every other
            // case gets the longer line, which adds the kind name and what is kept today.
            lines.add("mushroom".equals(shrooms.kind) && !SZConfig.roomsGrow()
                ? Component.m_237110_("zenrovel.command.secrets.mushrooms", seen, perDay)
                : Component.m_237110_("zenrovel.command.secrets.mushrooms.room",
                    Component.m_237115_("zenrovel.secret." + shrooms.kind), seen,
                    MushroomFarm.keep(shrooms, today), perDay));
        }
        // garden - the first row always, the second one only if there is one
        if (Garden.on()) {
            lines.add(Garden.line(n, today));
            Component at = Garden.where(n);
            if (at != null) lines.add(at);
            Component row = Garden.line2(n, today);
            if (row != null) {
                lines.add(row);
                lines.add(Garden.where2(n));
            }
        }
        // lumber yard - its line, plus the grove when it is always on
        Extra grove = LumberYard.room(n);
        if (grove != null) {
            lines.add(LumberYard.line(grove));
            if (LumberYard.always()) {
                // Prints the grove size, the configured grove value and what was planted tonight,
                // only when the yard is always on.
                lines.add(Component.m_237110_("zenrovel.command.secrets.grove",
                    LumberYard.grove(grove).length, SZConfig.lumberGrove(),
                    LumberYard.plantedTonight(level, grove)));
            }
        }
        return lines;
    }

    /** Rooms on: each room's status - built, digging or waiting with its reason.
     *  Without {@code all}, only annex rooms and waiting rooms are shown. */
    static List<Component> roomLines(ServerLevel level, Nest n, @Nullable NestLayout layout,
                                     boolean all) {
        List<Component> lines = new ArrayList<>();
        NestExtras.Built built = layout == null ? null : NestExtras.built(n, layout);
        // rooms inside the annex that are not blocked
        int inAnnex = 0;
        // Counts extras placed in the annex that are not annex kinds themselves and are not
        // blocked (state 3). This count appears on the annex's own built line.
        for (Extra e : n.extras) inAnnex += e.annex && !Extra.annexKind(e.kind)
            && e.state != 3 ? 1 : 0;
        Component sight = SZConfig.roomsInSight()
            ? Component.m_237110_("zenrovel.rooms.sight", SZConfig.roomBlocksPerSecond())
            : Component.m_237115_("zenrovel.rooms.unwatched");
        for (Rooms.Status s : Rooms.status(level, n)) {
            Component name = Component.m_237115_("zenrovel.secret." + s.kind());
            Extra e = s.extra();
            // The "in annex" marker applies only to ordinary rooms placed in the annex, never to
            // the annex kind itself.
            Component annex = e != null && e.annex && !Extra.annexKind(s.kind())
                ? Component.m_237115_("zenrovel.rooms.in_annex") : Component.m_237119_();
            switch (s.show()) {
                case BUILT -> {
                    // A built annex is always listed with its room count. Other built rooms are
                    // listed only when all is set.
                    if (Extra.annexKind(s.kind())) {
                        lines.add(ChatUi.ok(Component.m_237110_(
                            "zenrovel.rooms.annex", name, inAnnex)));
                    } else if (all) lines.add(ChatUi.ok(Component.m_237110_(
                        "zenrovel.rooms.built", name, annex)));
                }
                case DIGGING -> {
                    // This continue skips to the next status, since it sits inside the for loop.
                    if (!all && !Extra.annexKind(s.kind())) continue;
                    Extra digging = s.extra();
                    // The size lookup goes through the extra's position in n.extras. When the
                    // extra is not in the list, indexOf gives -1 and the size falls back to "?".
                    int i = n.extras.indexOf(digging);
                    String size = built == null || i < 0 || i >= built.units.length
                        || built.units[i] == null ? "?" : Integer.toString(built.units[i]
                            .unit().size());
                    BlockPos at = BlockPos.m_122022_(digging.cells[0]);
                    lines.add(Component.m_237110_("zenrovel.rooms.digging", name,
                        digging.placed, size, at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_(),
                        annex, sight));
                }
                // Waiting and any other status are always shown with their reason, whatever all
                // is.
                default -> {
                    Component reason = Component.m_237115_(
                        "zenrovel.secret.why." + s.why());
                    lines.add(ChatUi.no(Component.m_237110_("zenrovel.rooms.waiting",
                        name, reason), reason));
                }
            }
        }
        return lines;
    }

    /** Why a farm room waits - the room's reason when rooms are on, the stored one otherwise. */
    static String farmWhy(Nest n, String kind) {
        // With rooms on, the reason comes live from Rooms. Otherwise the stored reason for the
        // kind's slot is used, and a negative index or a null entry yields "wait".
        if (Rooms.on()) return Rooms.why(n, kind);
        int k = Farmstead.index(kind);
        return k >= 0 && n.secrets.farmWhy[k] != null ? n.secrets.farmWhy[k] : "wait";
    }

    private static int chronicle(CommandSourceStack source, int id) {
        Nest n = nest(source, id);
        if (n == null) return 0;
        // The chronicle switch is checked before the caller type, so with chronicles off even a
        // console caller gets the "off" error.
        if (!Chronicle.on()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.secrets.chronicle_off"));
            return 0;
        }
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237115_("zenrovel.command.chronicle.player"));
            return 0;
        }
        ItemStack book = Chronicle.book(n);
        if (!player.m_150109_().m_36054_(book)) player.m_36176_(book, false);
        // The message reports the volume and the current line count plus one. For example, 4
        // stored lines print 5.
        send(source, Component.m_237110_("zenrovel.command.chronicle.given",
            n.id, n.chronicle.vol, n.chronicle.lines.size() + 1));
        return 1;
    }

    /**
     * Any byte other than 1, 2 or 3, including 0 and negative values, maps to "pending".
     */
    static String state(byte state) {
        return switch (state) {
            case 2 -> "done";
            case 3 -> "blocked";
            case 1 -> "building";
            default -> "pending";
        };
    }

    /** Resolves a typed id, or - without one - the nest nearest the asker. */
    @Nullable
    private static Nest nest(CommandSourceStack source, int id) {
        // Only a positive id is looked up directly. The bare commands pass -1, which routes to
        // nearest().
        Nest nest = id > 0 ? NestManager.byId(source.m_81372_(), id) : nearest(source);
        if (nest == null) {
            source.m_81352_(id > 0 ? Component.m_237110_("zenrovel.command.nest.unknown", id)
                : Component.m_237115_("zenrovel.command.nest.none"));
        }
        return nest;
    }

    @Nullable
    private static Nest nearest(CommandSourceStack source) {
        Nest best = null;
        double bestDistance = Double.MAX_VALUE;
        // Keeps the nest whose gate is closest to the source position. The strict comparison keeps
        // the earlier nest on a tie, and an empty nest list leaves the result null, so nest()
        // reports "none".
        for (Nest nest : NestManager.nests(source.m_81372_())) {
            double distance = source.m_81371_().m_82557_(Vec3.m_82539_(nest.gate()));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = nest;
            }
        }
        return best;
    }

    private static void send(CommandSourceStack source, Component line) {
        // Wraps a single line for the source's feedback call.
        source.m_288197_(() -> line, false);
    }
}
