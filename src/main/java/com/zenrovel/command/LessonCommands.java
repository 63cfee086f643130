/*
 * Builds the lessons command tree and the chat lines that show what a nest's or the moon's
 * LessonBook holds. The "who" word goes through book(), which returns either the moon's book or a
 * nest's book, or reports an error and returns null. list, show and the renderers read every level
 * against today's day from ModDays and Lessons.fadeDays(), so the same book can show a lower level
 * on a later day. set writes a level stamped with today's day, then marks the owning saved data as
 * dirty so the change is kept.
 */
package com.zenrovel.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.LessonBook;
import com.zenrovel.nest.learn.Lessons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * Inspect and tune {@link LessonBook}s — what each nest, and the moon, has learned. Uses
 * {@link ChatUi} so a lesson's level, day and count all read alike.
 *
 * <pre>lessons                                lessons everyone — and the moon — knows now
 * lessons &lt;who&gt;                            who: a nest number, or {@code moon}
 * lessons &lt;who&gt; set &lt;lesson&gt; &lt;0-3&gt;      teach a lesson / take one back (0 forgets)</pre>
 *
 * Levels are read against today's day and {@link Lessons#fadeDays()}, so a lesson fades with time.
 */
public final class LessonCommands {

    /**
     * The word that picks the moon's book instead of a nest id. It is compared ignoring case
     * everywhere, so "Moon" works too, and it is always the first suggestion.
     */
    public static final String MOON = "moon";

    private LessonCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> lessons() {
        // Three forms: bare lists everyone, "who" alone shows one book, and "who set lesson level"
        // changes one. Suggestions hide dissolved nests, but book() does not filter them, so a
        // typed dissolved id still resolves. Brigadier limits level to 0..3, so set() never sees a
        // value outside that range.
        return Commands.m_82127_("lessons")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.m_82129_("who", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                Stream.concat(Stream.of(MOON),
                                        NestManager.nests(ctx.getSource().m_81372_()).stream()
                                                .filter(n -> !n.dissolved)
                                                .map(n -> String.valueOf(n.id))),
                                b))
                        .executes(ctx -> show(ctx.getSource(), StringArgumentType.getString(ctx, "who")))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("lesson", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                                Arrays.stream(DefenceKind.values())
                                                        .map(DefenceKind::key), b))
                                        .then(Commands.m_82129_("level",
                                                IntegerArgumentType.integer(0, 3))
                                                .executes(ctx -> set(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "who"),
                                                        StringArgumentType.getString(ctx, "lesson"),
                                                        IntegerArgumentType.getInteger(ctx, "level")))))));
    }

    // ---- resolving -------------------------------------------------------------------------

    @Nullable
    private static LessonBook book(CommandSourceStack source, String who) {
        ServerLevel level = source.m_81372_();
        // The moon is checked first, so "moon" never reaches parseInt.
        if (MOON.equalsIgnoreCase(who)) return Lessons.moonBook(level);
        try {
            // A word that is not a number throws and is swallowed, so "abc" and an id with no nest
            // both fall through to the same unknown message.
            Nest n = NestManager.byId(level, Integer.parseInt(who));
            if (n != null) return n.memory.lessons;
        } catch (NumberFormatException ignored) {}
        // Callers treat null as already reported and return 0 without printing anything more.
        source.m_81352_(Component.m_237110_("zenrovel.command.lessons.unknown", who));
        return null;
    }

    private static Component who(String who) {
        // Anything that is not the moon is labelled as a nest with the raw text, so "07" is shown
        // as typed, not as 7.
        return MOON.equalsIgnoreCase(who)
                ? Component.m_237115_("zenrovel.command.lessons.moon")
                : Component.m_237110_("zenrovel.command.lessons.nest", who);
    }

    // ---- rendering -------------------------------------------------------------------------

    /** Only what is known at all, comma-separated. */
    public static Component summary(LessonBook book, long today) {
        MutableComponent out = Component.m_237119_();
        // The counter also controls the separator: a comma goes before every entry except the
        // first. Two known kinds at levels 2 and 1 render as "A 2, B 1".
        int n = 0;
        for (DefenceKind kind : DefenceKind.values()) {
            int lvl = book.level(kind, today, Lessons.fadeDays());
            // Levels of 0 or below, whether forgotten or faded by today, are left out entirely.
            if (lvl <= 0) continue;
            if (n++ > 0) out.m_130946_(", ");
            out.m_7220_(Component.m_237110_("zenrovel.command.lessons.entry",
                    Component.m_237115_(kind.nameKey()), ChatUi.num(lvl)));
        }
        // An empty result gives a grey "none" text rather than a blank component.
        return n == 0 ? Component.m_237115_("zenrovel.command.lessons.none").m_130940_(ChatFormatting.GRAY) : out;
    }

    /** The one-line form for a nest. */
    public static Component line(ServerLevel level, Nest n) {
        // Uses the nest's own level to get today's day for the fade.
        return Component.m_237110_("zenrovel.command.lessons.line",
                summary(n.memory.lessons, ModDays.day(level)));
    }

    /** The multi-line section: every lesson, with its level, last day, count and threshold. */
    public static List<Component> lines(ServerLevel level, LessonBook book) {
        long today = ModDays.day(level);
        List<Component> lines = new ArrayList<>();
        // When learning is switched off, a grey note is added at the top, but the book is still
        // listed in full.
        if (!Lessons.on()) lines.add(Component.m_237110_("zenrovel.ui.why.off", "learning.enabled")
                .m_130940_(ChatFormatting.GRAY));
        // Unlike summary, every kind gets a row, including those at level 0.
        for (DefenceKind kind : DefenceKind.values()) {
            // A negative day means the kind was never met; it is shown as "-".
            long day = book.day(kind);
            lines.add(Component.m_237110_("zenrovel.command.lessons.kind",
                    Component.m_237115_(kind.nameKey()),
                    ChatUi.num(book.level(kind, today, Lessons.fadeDays())),
                    day >= 0 ? ChatUi.num(day) : Component.m_237113_("-"),
                    ChatUi.num(book.met(kind)),
                    ChatUi.num(kind.threshold)));
        }
        return lines;
    }

    static List<Component> lines(ServerLevel level, Nest n) {
        return lines(level, n.memory.lessons);
    }

    // ---- commands --------------------------------------------------------------------------

    private static int list(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        long today = ModDays.day(level);
        List<Component> lines = new ArrayList<>();
        // The heading carries the fade length, so readers know how long a lesson lasts.
        lines.add(ChatUi.heading("zenrovel.command.lessons.head", Lessons.fadeDays()));

        int found = 0;
        for (Nest n : NestManager.nests(level)) {
            // Dissolved nests and nests that know nothing as of today are skipped, so only live
            // knowledge is listed.
            if (n.dissolved || !n.memory.lessons.knowsAny(today, Lessons.fadeDays())) continue;
            lines.add(Component.m_237110_("zenrovel.command.lessons.of",
                    who(String.valueOf(n.id)), summary(n.memory.lessons, today)));
            found++;
        }
        // The moon is always checked, after all nests, and is listed only if it still knows
        // something today.
        LessonBook moon = Lessons.moonBook(level);
        if (moon.knowsAny(today, Lessons.fadeDays())) {
            lines.add(Component.m_237110_("zenrovel.command.lessons.of", who(MOON), summary(moon, today)));
            found++;
        }
        if (found == 0) lines.add(Component.m_237115_("zenrovel.command.lessons.nobody")
                .m_130940_(ChatFormatting.GRAY));
        ChatUi.send(source, lines);
        // Returns the number of entries listed, but at least 1: three nests plus the moon give 4,
        // and nobody gives 1, so an empty list still counts as success.
        return Math.max(1, found);
    }

    private static int show(CommandSourceStack source, String who) {
        LessonBook book = book(source, who);
        // book() has already sent the error, so nothing more is printed here.
        if (book == null) return 0;
        List<Component> lines = new ArrayList<>();
        lines.add(ChatUi.heading("zenrovel.command.lessons.of.head", who(who), Lessons.fadeDays()));
        lines.addAll(lines(source.m_81372_(), book));
        ChatUi.send(source, lines);
        return 1;
    }

    private static int set(CommandSourceStack source, String who, String lesson, int lvl) {
        // The lesson is checked before the target, so a bad lesson name lists the valid keys and
        // never touches a book.
        DefenceKind kind = DefenceKind.byKey(lesson);
        if (kind == null) {
            source.m_81352_(Component.m_237110_("zenrovel.command.lessons.kinds", lesson,
                    String.join(", ", Arrays.stream(DefenceKind.values())
                            .map(DefenceKind::key).toList())));
            return 0;
        }
        LessonBook book = book(source, who);
        if (book == null) return 0;
        ServerLevel level = source.m_81372_();
        // Today's day is stored with the level, so the lesson starts fading from today; level 0
        // forgets it.
        book.set(kind, lvl, ModDays.day(level));
        // The moon's book is saved with the overworld's blood moon data; a nest's with the nest data.
        if (MOON.equalsIgnoreCase(who)) BloodMoonData.get(level.m_7654_().m_129783_()).m_77762_();
        else NestManager.data(level).m_77762_();
        // The true flag lets this change be relayed to other operators, unlike the read-only
        // replies.
        source.m_288197_(() -> Component.m_237110_("zenrovel.command.lessons.set", who(who),
                Component.m_237115_(kind.nameKey()), lvl), true);
        return 1;
    }
}
