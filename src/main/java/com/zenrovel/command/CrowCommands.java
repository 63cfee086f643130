/*
 * Builds two command trees, "crows" for per-nest flock status and actions and "tower" for a
 * player's tower check. Each crows handler first resolves a nest through nest(), by id or by the
 * nearest gate. Most handlers then check the global crow switch and any feature switch, hand the
 * work to CrowDirector, CrowTree or TowerWatch, and report the outcome to the source. A handler
 * returns 0 when it stops early; add returns the number of crows added, and the others return 1 on
 * success. lines() and why() are package-visible so other status screens can reuse the flock rows.
 */
package com.zenrovel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowHollow;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.CrowTree;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** {@code crows [id]} — per-nest flock status and actions · {@code tower [player]} — tower check. */
final class CrowCommands {
    private CrowCommands() {}

    /**
     * Without an id the handlers get -1, which nest() reads as "use the nearest nest". A typed id
     * has a minimum of 1, so it never collides with that marker. The parser keeps n for add
     * between 1 and 24, and add() clamps it further.
     */
    static LiteralArgumentBuilder<CommandSourceStack> crows() {
        return Commands.m_82127_("crows")
                .executes(ctx -> info(ctx.getSource(), -1))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> info(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))
                        .then(Commands.m_82127_("send").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> send(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"),
                                        EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("scout").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> scout(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"),
                                        EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("tree")
                                .executes(ctx -> tree(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"))))
                        .then(Commands.m_82127_("add").then(Commands
                                .m_82129_("n", IntegerArgumentType.integer(1, 24))
                                .executes(ctx -> add(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id"),
                                        IntegerArgumentType.getInteger(ctx, "n")))))
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> reset(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));
    }

    /**
     * Without a player argument the check runs on the player behind the command source itself.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tower() {
        return Commands.m_82127_("tower")
                .executes(ctx -> tower(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> tower(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))));
    }

    // ───── flock status ───────────────────────────────────────────────────

    private static int info(CommandSourceStack source, int id) {
        // A null nest has already been reported by nest(), so the handler only returns 0.
        Nest n = nest(source, id);
        if (n == null) return 0;
        List<Component> lines = new ArrayList<>();
        lines.add(ChatUi.heading("zenrovel.ui.head", Component.m_237115_("zenrovel.ui.section.crows"), n.id));
        lines.addAll(lines(source.m_81372_(), n));
        ChatUi.send(source, lines);
        return 1;
    }

    /** Why this flock stands idle, {@code null} when it works (disabled/scattered). */
    @Nullable
    static Component why(net.minecraft.server.level.ServerLevel level, Nest n) {
        // The global switch is checked before scattering, so a disabled config always wins. The
        // scatter reason shows the day the scatter ends: scattered on day 10 with scatterDays 3
        // shows 13.
        CrowSettings s = CrowSettings.get();
        if (!SZConfig.crowsEnabled())
            return Component.m_237110_("zenrovel.ui.why.off", "crows.enabled");
        long day = ModDays.day(level);
        if (n.crows.scattered(day, s))
            return Component.m_237110_("zenrovel.ui.why.scattered", n.crows.scattered + s.scatterDays());
        return null;
    }

    /** Flock rows for one nest. */
    static java.util.List<Component> lines(net.minecraft.server.level.ServerLevel level, Nest n) {
        // Rows are built in this order: the main line, one row per outing, two stats rows, an
        // optional hollow row, a rules row, and an off notice when crows are disabled.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        CrowSettings s = CrowSettings.get();
        CrowFlock f = n.crows;
        long now = level.m_46467_();
        long day = com.zenrovel.event.ModDays.day(level);
        CrowFlock.Tree tree = f.tree;
        // The count uses cells that are placed, not skipped, and inside ALL. For example, placed
        // 0b1011 and skipped 0b0010 leave 0b1001, which is 2 standing.
        Component where = tree.pos == null
                ? Component.m_237115_("zenrovel.command.crows.tree.none")
                : Component.m_237110_("zenrovel.command.crows.tree.at",
                        tree.pos.m_123341_(), tree.pos.m_123342_(), tree.pos.m_123343_(),
                        Integer.bitCount(tree.placed & ~tree.skipped & CrowFlock.Tree.ALL));
        // Shows the end day only while the flock is scattered, and "-" otherwise.
        String scattered = f.scattered(day, s) ? Long.toString(f.scattered + s.scatterDays()) : "-";
        // The rest time is restUntil minus the game time, divided by 20 ticks per second and
        // clamped at 0. A rest ending 130 ticks ahead shows 6, and a rest already over shows 0.
        Component line = Component.m_237110_("zenrovel.command.crows.line", n.id,
                ChatUi.num(f.home), ChatUi.num(CrowFlock.cap(n.stage, s)), f.total(), where,
                scattered, Math.max(0, (f.restUntil - now) / 20));
        Component why = why(level, n);
        // The main line is marked as failing, with its reason, whenever why() returns one.
        lines.add(why == null ? ChatUi.ok(line) : ChatUi.no(line, why));
        for (CrowOuting o : f.outs) {
            // An outing marked done counts down the seconds to o.back, again clamped at 0. Any
            // other outing just reads as away.
            Component when = o.done
                    ? Component.m_237110_("zenrovel.command.crows.back", Math.max(0, (o.back - now) / 20))
                    : Component.m_237115_("zenrovel.command.crows.away");
            lines.add(Component.m_237110_("zenrovel.command.crows.out", o.id,
                    Component.m_237115_("zenrovel.crow.job." + o.job.key()), o.n, o.live, when));
        }
        lines.add(Component.m_237110_("zenrovel.command.crows.stats",
                f.stats.lost, f.stats.scattered, f.stats.dives, f.stats.hits));
        lines.add(Component.m_237110_("zenrovel.command.crows.stats.day",
                f.stats.stolen, f.stats.meat, f.stats.pecked, f.stats.scouted));
        // The hollow row shows while the hollow is on or something is still held.
        if (s.hollow() || !f.hollowHold.isEmpty()) {
            // A negative stack count from CrowHollow is shown as "-".
            int stacks = CrowHollow.stacks(level.m_7654_().m_129783_(), n);
            lines.add(Component.m_237110_("zenrovel.command.crows.hollow",
                    stacks < 0 ? "-" : Integer.toString(stacks), f.hollowHold.size()));
        }
        // An attackers value of 0 or less shows "-". Stun and bell times are converted from ticks
        // to whole seconds, and the bell time appears only when the bell is on.
        lines.add(Component.m_237110_("zenrovel.command.crows.rules",
                s.attackers() > 0 ? Integer.toString(s.attackers()) : "-",
                Component.m_237115_(s.huntOnMoon() ? "gui.yes" : "gui.no"),
                s.shieldStunTicks() / 20,
                s.bell() ? Integer.toString(s.bellTicks() / 20) : "-"));
        if (!SZConfig.crowsEnabled())
            lines.add(Component.m_237115_("zenrovel.command.crows.off"));
        return lines;
    }

    /** Sends a diving party from the nest at the player. */
    private static int send(CommandSourceStack source, int id, ServerPlayer player) {
        // The checks run in order: nest, global switch, dive setting, crows at home. Only when
        // crows are home is the director asked to form a party.
        Nest n = nest(source, id);
        if (n == null) return 0;
        if (!SZConfig.crowsEnabled()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.crows.off"));
            return 0;
        }
        if (!CrowSettings.get().dive()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.crows.dive.off"));
            return 0;
        }
        boolean none = n.crows.home <= 0;
        CrowOuting o = none ? null
                : CrowDirector.send(source.m_81372_(), n, player, source.m_81372_().m_46467_());
        // A null result with crows at home means the director refused, so the message says busy.
        // With no crows home it says none.
        if (o == null) {
            source.m_81352_(Component.m_237110_(none
                    ? "zenrovel.command.crows.send.none" : "zenrovel.command.crows.send.busy", n.id));
            return 0;
        }
        int size = o.size;
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.crows.send",
                n.id, size, player.m_5446_()), true);
        return 1;
    }

    /** Sends a scout from the nest to watch the player. */
    private static int scout(CommandSourceStack source, int id, ServerPlayer player) {
        // Follows the same steps as send(), but gated by the scouts setting. It reuses the send
        // none/busy messages.
        Nest n = nest(source, id);
        if (n == null) return 0;
        if (!SZConfig.crowsEnabled()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.crows.off"));
            return 0;
        }
        if (!CrowSettings.get().scouts()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.crows.scouts.off"));
            return 0;
        }
        boolean none = n.crows.home <= 0;
        CrowOuting o = none ? null
                : CrowDirector.scout(source.m_81372_(), n, player, source.m_81372_().m_46467_());
        if (o == null) {
            source.m_81352_(Component.m_237110_(none
                    ? "zenrovel.command.crows.send.none" : "zenrovel.command.crows.send.busy", n.id));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.crows.scout",
                n.id, player.m_5446_()), true);
        return 1;
    }

    /**
     * Surveys a tree now if the nest has none, reports it, and shows its cells
     * to the calling player. Says why when no tree can be found.
     */
    private static int tree(CommandSourceStack source, int id) {
        // Runs a survey only when the nest has no tree yet. If a tree already exists, it goes
        // straight to the report and the particles.
        Nest n = nest(source, id);
        if (n == null) return 0;
        ServerLevel level = source.m_81372_();
        CrowSettings s = CrowSettings.get();
        long day = ModDays.day(level);
        CrowFlock.Tree tree = n.crows.tree;
        if (tree.pos == null) {
            // Ignore the saved retry day for this check; put it back if the
            // survey cannot run.
            long retry = tree.retryDay;
            tree.retryDay = -1L;
            // The failure message is the off text when crow settings are disabled, and the
            // unwanted text otherwise.
            if (!CrowTree.wanted(n, day, s)) {
                tree.retryDay = retry;
                source.m_81352_(Component.m_237110_(s.enabled()
                        ? "zenrovel.command.crows.tree.unwanted" : "zenrovel.command.crows.off", n.id));
                return 0;
            }
            // The candidate spots must be loaded before surveying.
            if (!CrowTree.candidatesLoaded(level, n)) {
                // The saved retry day is restored on both early exits, so a refused manual check
                // leaves the scheduled retry untouched.
                tree.retryDay = retry;
                source.m_81352_(Component.m_237110_("zenrovel.command.crows.tree.unloaded", n.id));
                return 0;
            }
            n.crowTry = 0;
            // Once survey has run, the retry day is not restored. The not-found message reports
            // whatever value it now holds.
            if (!CrowTree.survey(level, n, Long.MAX_VALUE)) {
                source.m_81352_(Component.m_237110_("zenrovel.command.crows.tree.notfound", n.id, tree.retryDay));
                return 0;
            }
        }
        net.minecraft.core.BlockPos at = tree.pos;
        // The standing count uses the same mask as the main status line.
        int standing = Integer.bitCount(tree.placed & ~tree.skipped & CrowFlock.Tree.ALL);
        send(source, Component.m_237110_("zenrovel.command.crows.tree.found", n.id,
                at.m_123341_(), at.m_123342_(), at.m_123343_(), standing));
        if (com.zenrovel.nest.farm.Garden.on())
            send(source, com.zenrovel.nest.farm.Garden.line(n, day));
        // Show the cells: standing green, missing red, skipped grey, perches yellow.
        if (source.m_81373_() instanceof ServerPlayer player) {
            java.util.List<net.minecraft.core.BlockPos> cells = CrowTree.cells(tree);
            // Bit i of the placed and skipped masks belongs to cell i. Skipped is tested first, so
            // a cell both placed and skipped shows grey.
            for (int bit = 0; bit < cells.size(); bit++) {
                DustParticleOptions dust = (tree.skipped & (1 << bit)) != 0 ? SKIPPED
                        : (tree.placed & (1 << bit)) != 0 ? STANDING : MISSING;
                net.minecraft.core.BlockPos c = cells.get(bit);
                // Adding 0.5 centres the burst of 6 particles in the block, spread 0.25 on each
                // axis.
                level.m_8624_(player, dust, true, c.m_123341_() + 0.5, c.m_123342_() + 0.5, c.m_123343_() + 0.5,
                        6, 0.25, 0.25, 0.25, 0.0);
            }
            for (int i = 0; i < CrowTree.PERCHES; i++) {
                // Each perch is marked at the position m_7494_ gives for its cell, 0.3 up inside
                // that block, with a smaller burst of 3.
                net.minecraft.core.BlockPos c = CrowTree.cell(tree, CrowTree.perchOn(i)).m_7494_();
                level.m_8624_(player, PERCH, true, c.m_123341_() + 0.5, c.m_123342_() + 0.3, c.m_123343_() + 0.5,
                        3, 0.1, 0.1, 0.1, 0.0);
            }
        }
        return 1;
    }

    /**
     * Shared dust options of size 1.0 whose colours are RGB parts in the 0 to 1 range.
     */
    private static final DustParticleOptions STANDING =
            new DustParticleOptions(new org.joml.Vector3f(0.2f, 0.9f, 0.2f), 1.0f);
    private static final DustParticleOptions MISSING =
            new DustParticleOptions(new org.joml.Vector3f(0.95f, 0.2f, 0.2f), 1.0f);
    private static final DustParticleOptions SKIPPED =
            new DustParticleOptions(new org.joml.Vector3f(0.55f, 0.55f, 0.55f), 1.0f);
    private static final DustParticleOptions PERCH =
            new DustParticleOptions(new org.joml.Vector3f(1.0f, 0.9f, 0.1f), 1.0f);

    /** Adds crows to the nest's home count, within the flock cap. */
    private static int add(CommandSourceStack source, int id, int count) {
        // Unlike reset, add refuses to run while crows are disabled.
        Nest n = nest(source, id);
        if (n == null) return 0;
        if (!SZConfig.crowsEnabled()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.crows.off"));
            return 0;
        }
        CrowFlock f = n.crows;
        // Never exceed the flock cap, nor 24 at home.
        int added = Math.max(0, Math.min(count, Math.min(CrowFlock.cap(n.stage, CrowSettings.get()) - f.total(), CrowFlock.MAX_HOME - f.home)));
        f.home += added;
        // Called after home changes, so the manager's data records the modification.
        NestManager.data(source.m_81372_()).m_77762_();
        // The count is copied so the message shows home as of this call.
        int home = f.home;
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.crows.add", n.id, added, home), true);
        // The command result is the number actually added, which is 0 when nothing fits.
        return added;
    }

    private static int reset(CommandSourceStack source, int id) {
        // Reset has no config checks, so it still runs with crows disabled. The reply shows the
        // home count left after CrowDirector.reset.
        Nest n = nest(source, id);
        if (n == null) return 0;
        ServerLevel level = source.m_81372_();
        CrowDirector.reset(level, n);
        int home = n.crows.home;
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.crows.reset", n.id, home), true);
        return 1;
    }

    // ───── tower check ────────────────────────────────────────────────────

    private static int tower(CommandSourceStack source, ServerPlayer player) {
        if (!SZConfig.crowsEnabled()) {
            source.m_81352_(Component.m_237115_("zenrovel.command.crows.off"));
            return 0;
        }
        // The verdict's height may be NaN and its edge null; both are shown as "-". The height is
        // formatted with the ROOT locale so its decimal separator does not change with the server
        // locale. Unreached ticks become whole seconds, and the edge name is lowercased into a
        // translation key.
        TowerWatch.Verdict v = TowerWatch.verdict(source.m_81372_(), player);
        send(source, Component.m_237110_("zenrovel.command.tower.line",
                player.m_5446_(), Component.m_237115_(v.out() ? "gui.yes" : "gui.no"),
                Double.isNaN(v.height()) ? "-" : String.format(java.util.Locale.ROOT, "%.1f", v.height()),
                Component.m_237115_(v.sky() ? "gui.yes" : "gui.no"),
                v.hunters(), v.unreached() / 20,
                v.edge() == null ? "-" : Component.m_237115_("zenrovel.command.tower.edge."
                        + v.edge().toLowerCase(java.util.Locale.ROOT))));
        return 1;
    }

    // ───── shared ─────────────────────────────────────────────────────────

    /** The nest with this id, or the one with the nearest gate when no id is given;
     *  reports a failure when there is none. */
    @Nullable
    private static Nest nest(CommandSourceStack source, int id) {
        // A positive id is looked up directly, and anything else falls back to the nearest gate.
        // The failure message follows the same choice.
        Nest nest = id > 0 ? NestManager.byId(source.m_81372_(), id) : nearest(source);
        if (nest == null)
            source.m_81352_(id > 0
                    ? Component.m_237110_("zenrovel.command.nest.unknown", id)
                    : Component.m_237115_("zenrovel.command.nest.none"));
        return nest;
    }

    @Nullable
    private static Nest nearest(CommandSourceStack source) {
        // Compares each gate's centre point with the source position through m_82557_. The strict
        // less-than keeps the first nest on ties, and an empty nest list returns null.
        Nest best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Nest nest : NestManager.nests(source.m_81372_())) {
            double distance = source.m_81371_().m_82557_(net.minecraft.world.phys.Vec3.m_82539_(nest.gate()));
            if (distance < bestDistance) { best = nest; bestDistance = distance; }
        }
        return best;
    }

    private static void send(CommandSourceStack source, Component line) {
        // Sends a single row to the source with the broadcast flag set to false.
        source.m_288197_(() -> line, false);
    }
}
