package com.zenrovel.test;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Tests of the {@code /zenrovel help} guide: that it covers every command of Smart Zombies with an explanation, shows examples and allowed values, speaks two languages and is navigated by clicks. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false) // the template name is used without a class prefix
public class HelpTests {
    private static final String ARENA = "arena";

    private static CommandDispatcher<CommandSourceStack> dispatcher(GameTestHelper h) {
        return h.m_177100_().m_7654_().m_129892_().m_82094_();
    }

    private static CommandSourceStack op(GameTestHelper h) {
        return h.m_177100_().m_7654_().m_129893_().m_81327_(h.m_177100_());
    }

    /** Visits every node that runs a command, with the literals and the argument names on the path to it. */
    private static void walk(CommandNode<CommandSourceStack> from, List<String> literals, List<String> args,
                             BiConsumer<List<String>, List<String>> visit) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            // Each child gets fresh copies of the lists, so sibling branches never share path
            // entries.
            List<String> l = new ArrayList<>(literals), a = new ArrayList<>(args);
            if (child instanceof LiteralCommandNode<?>) l.add(child.getName());
            else if (child instanceof ArgumentCommandNode<?, ?>) a.add(child.getName());
            // Only nodes that carry a command are visited, but the walk still goes on into their
            // children, because an executable node may have longer forms below it.
            if (child.getCommand() != null) visit.accept(l, a);
            walk(child, l, a, visit);
        }
    }

    /** Collects the click events of a component, of its translation arguments and of its siblings. */
    private static void clicks(net.minecraft.network.chat.Component c, List<ClickEvent> out) {
        if (c.m_7383_().m_131182_() != null) out.add(c.m_7383_().m_131182_());
        // Click events nested in translation arguments would be missed by walking the siblings
        // alone, so the arguments are searched as well.
        if (c.m_214077_() instanceof TranslatableContents t)
            for (Object arg : t.m_237523_()) if (arg instanceof net.minecraft.network.chat.Component a) clicks(a, out);
        c.m_7360_().forEach(s -> clicks(s, out));
    }

    private static List<ClickEvent> clicks(net.minecraft.network.chat.Component c) {
        List<ClickEvent> out = new ArrayList<>();
        clicks(c, out);
        return out;
    }

    /** The component that appears as a tooltip on this line, if any. */
    private static net.minecraft.network.chat.Component hover(net.minecraft.network.chat.Component c) {
        HoverEvent hover = c.m_7383_().m_131186_();
        // Only tooltips that show text are taken. The depth-first search over siblings returns the
        // first one found.
        if (hover != null && hover.m_130823_(HoverEvent.Action.f_130831_) != null)
            return hover.m_130823_(HoverEvent.Action.f_130831_);
        for (net.minecraft.network.chat.Component s : c.m_7360_()) {
            net.minecraft.network.chat.Component found = hover(s);
            if (found != null) return found;
        }
        return null;
    }

    /** The translation keys of all the lines of a page. */
    private static Set<String> keys(List<net.minecraft.network.chat.Component> lines) {
        Set<String> out = new HashSet<>();
        lines.forEach(line -> SecretTestKit.keys(line, out));
        return out;
    }

    /** The text of a whole page in a language, its lines joined by newlines. */
    private static String text(List<net.minecraft.network.chat.Component> lines, Map<String, String> lang) {
        return lines.stream().map(line -> SecretTestKit.text(line, lang)).collect(Collectors.joining("\n"));
    }

    /** The colour of a literal passage in a line, {@code null} if the passage has no colour or is not found. */
    private static ChatFormatting colour(net.minecraft.network.chat.Component c, String literal) {
        // A passage matches with or without one leading space, since a word in the command line
        // may be written with its separating space.
        if (c.m_214077_() instanceof LiteralContents l && l.f_237368_().equals(literal)
                || c.m_214077_() instanceof LiteralContents m && m.f_237368_().equals(" " + literal))
            return c.m_7383_().m_131135_() == null ? null : ChatFormatting.m_126657_(c.m_7383_().m_131135_().m_131274_());
        for (net.minecraft.network.chat.Component s : c.m_7360_()) {
            ChatFormatting found = colour(s, literal);
            if (found != null) return found;
        }
        return null;
    }

    /** Completeness: every command of the tree is shown by a help entry, and what help writes about it exists in both languages. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_help_cover", m_177042_ = 100)
    public static void helpCoversEveryCommand(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            CommandDispatcher<CommandSourceStack> d = dispatcher(h);
            CommandNode<CommandSourceStack> root = d.getRoot().getChild("zenrovel");
            h.m_246336_(root != null, "No /zenrovel");
            List<String> problems = new ArrayList<>();
            Set<HelpCommands.Entry> used = new HashSet<>();
            // A one-element array is used so the lambda passed to walk can increment the count.
            int[] commands = {0};

            // Every command in the tree must be covered by a help entry that shows its literals and arguments.
            walk(root, new ArrayList<>(), new ArrayList<>(), (lits, args) -> {
                commands[0]++;
                // Only the literals choose the covering entry. The argument names are appended for
                // the failure messages and are checked against the syntax as <name> below.
                String path = String.join(" ", lits) + " " + args;
                HelpCommands.Entry entry = HelpCommands.covering(lits);
                if (entry == null) { problems.add("no help entry for: " + path); return; }
                used.add(entry);
                // Splitting on everything but lowercase letters and underscores leaves the bare
                // words of the syntax, so a literal must appear as a whole word and not just as
                // part of another one.
                Set<String> words = new HashSet<>(List.of(entry.syntax().split("[^a-z_]+")));
                for (String literal : lits)
                    if (!words.contains(literal)) problems.add("'" + entry.syntax() + "' does not show '" + literal + "' of " + path);
                for (String arg : args)
                    if (!entry.syntax().contains("<" + arg + ">"))
                        problems.add("'" + entry.syntax() + "' does not show <" + arg + "> of " + path);
            });
            // The lower bound guards against an empty or half-built tree passing the coverage
            // check with nothing to cover.
            h.m_246336_(commands[0] >= 50, "Only " + commands[0] + " commands found under /zenrovel");

            Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");
            List<String> keys = new ArrayList<>(HelpCommands.UI_KEYS);
            for (HelpCommands.Section s : HelpCommands.Section.values()) { keys.add(s.nameKey()); keys.add(s.descKey()); }
            CommandSourceStack op = op(h);
            Set<String> seen = new HashSet<>();
            for (HelpCommands.Entry e : HelpCommands.ENTRIES) {
                if (!seen.add(e.key())) problems.add("two entries for " + e.key());
                keys.add(e.langKey()); keys.add(e.langKey() + ".full"); keys.add(e.langKey() + ".out");
                e.args().forEach(a -> keys.add(e.argKey(a)));
                // The check skips entries with no English full text, because a missing text is
                // already reported by the key check below.
                if (!en.getOrDefault(e.langKey() + ".full", "").isEmpty()
                        && en.get(e.langKey() + ".full").equals(ru.get(e.langKey() + ".full")))
                    problems.add("not translated: " + e.langKey() + ".full");
                if (e.examples().isEmpty()) problems.add("no example: " + e.key());
                // Client commands are not in the server dispatcher, so they cannot be matched to a
                // node or parsed here.
                if (e.client()) continue;

                // A server entry must match a real command, and each of its examples must parse to a command it covers.
                if (HelpCommands.node(root, e.words(), null) == null || !used.contains(e))
                    problems.add("an entry with no command: " + e.key());
                for (String example : e.examples()) {
                    ParseResults<CommandSourceStack> parse = d.parse("zenrovel " + example, op);
                    List<String> literals = new ArrayList<>();
                    for (ParsedCommandNode<CommandSourceStack> node : parse.getContext().getNodes())
                        if (node.getNode() instanceof LiteralCommandNode<?> && node.getNode() != root)
                            literals.add(node.getNode().getName());
                    // An example must consume all of its input, raise no errors and end on an
                    // executable node. Otherwise it merely prefixes a command.
                    if (parse.getReader().canRead() || !parse.getExceptions().isEmpty()
                            || parse.getContext().getCommand() == null)
                        problems.add("the example does not parse: " + example + " " + parse.getExceptions());
                    else if (HelpCommands.covering(literals) != e)
                        problems.add("the example " + example + " is not of " + e.key());
                }
            }

            // Both languages have everything the guide writes.
            for (String key : keys) {
                if (en.getOrDefault(key, "").isBlank()) problems.add("en_us has no " + key);
                if (ru.getOrDefault(key, "").isBlank()) problems.add("ru_ru has no " + key);
            }
            // Only the first twelve problems are joined into the message, which keeps the failure
            // readable.
            h.m_246336_(problems.isEmpty(), problems.size() + " problems: " + String.join("; ", problems.subList(0, Math.min(12, problems.size()))));
            h.m_177412_();
        });
    }

    /** The guide itself: the /sz alias, that it lists all the commands for an operator, that its links run help pages or suggest commands, that it explains the commands on hover, and that it pages through the long sections. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_help_menu", m_177042_ = 100)
    public static void helpMenuIsClickableAndPaged(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            CommandDispatcher<CommandSourceStack> d = dispatcher(h);
            CommandNode<CommandSourceStack> root = d.getRoot().getChild("zenrovel"), sz = d.getRoot().getChild("sz");
            // The alias must redirect to the same node, so both roots share one tree.
            h.m_246336_(sz != null && sz.getRedirect() == root, "No /sz alias: " + sz);

            // An operator sees everything, and the root is /sz.
            CommandSourceStack op = op(h);
            h.m_246336_(HelpCommands.root(op).equals("/sz"), "The guide shows " + HelpCommands.root(op));
            List<HelpCommands.Entry> visible = HelpCommands.visible(op);
            h.m_246336_(visible.size() == HelpCommands.ENTRIES.size(), "An operator sees " + visible.size() + " of " + HelpCommands.ENTRIES.size());

            // The contents are short, and every section has a heading that opens it.
            List<net.minecraft.network.chat.Component> contents = HelpCommands.lines(op, "");
            h.m_246336_(keys(contents).contains("zenrovel.help.title") && contents.size() <= 12, "Contents: " + contents);
            Set<String> runs = new HashSet<>();
            contents.forEach(line -> clicks(line).forEach(c -> runs.add(c.m_130622_() + " " + c.m_130623_())));
            for (HelpCommands.Section s : HelpCommands.Section.values())
                h.m_246336_(runs.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help " + s.id), "No heading for " + s.id + ": " + runs);

            // help all lists every visible command exactly once across its pages, ten lines to a page.
            Set<String> listed = new HashSet<>();
            long withCommands = Arrays.stream(HelpCommands.Section.values())
                    .filter(section -> visible.stream().anyMatch(entry -> entry.section() == section)).count();
            // Pages of help all are counted as ceiling division by ten of the visible entries plus
            // one heading line per section that has any of them. For example, 57 entries in 6
            // sections give (57 + 6 + 9) / 10 = 7 pages.
            int pages = (int) ((visible.size() + withCommands + 10L - 1L) / 10L);
            for (int page = 1; page <= pages; page++) {
                List<net.minecraft.network.chat.Component> lines = HelpCommands.lines(op, "all " + page);
                int items = 0;
                // The first and last lines of a page are skipped as its header and footer, so only
                // the listed items in between are counted.
                for (net.minecraft.network.chat.Component line : lines.subList(1, lines.size() - 1)) {
                    items++;
                    for (ClickEvent c : clicks(line))
                        if (c.m_130622_() == ClickEvent.Action.RUN_COMMAND && c.m_130623_().startsWith("/zenrovel help ")) {
                            String key = c.m_130623_().substring("/zenrovel help ".length());
                            // Only keys of visible entries count, since page links and section
                            // headings also run help commands. Set.add returns false on a second
                            // add, which is what makes a repeat fail.
                            if (visible.stream().anyMatch(entry -> entry.key().equals(key))) h.m_246336_(listed.add(key), "Listed twice: " + key + " (page " + page + ")");
                        }
                }
                // The bound is eleven rather than ten, so a section heading carried onto a page
                // may sit beside up to ten entry lines.
                h.m_246336_(items <= 11, "Page " + page + " of all has " + items + " lines");
            }
            h.m_246336_(listed.size() == visible.size(), "help all lists " + listed.size() + " of " + visible.size() + " commands");

            // The nests section spans two pages, with a footer that links to the next page and back to the contents.
            List<net.minecraft.network.chat.Component> nests = HelpCommands.lines(op, "nests");
            // Entry lines are recognised by their suggest-command click, since headings and
            // footers only run commands.
            long entries = nests.stream().filter(line -> clicks(line).stream().anyMatch(c -> c.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND)).count();
            long all = visible.stream().filter(entry -> entry.section() == HelpCommands.Section.NESTS).count();
            // The nests section has more than ten entries, so its first page is full at exactly
            // ten suggested commands.
            h.m_246336_(all > 10L && entries == 10L, "Nests page 1: " + entries + " of " + all);
            Set<String> footer = new HashSet<>();
            clicks(nests.get(nests.size() - 1)).forEach(c -> footer.add(c.m_130622_() + " " + c.m_130623_()));
            h.m_246336_(footer.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help nests 2")
                    && footer.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help"), "Nests' footer: " + footer);
            List<net.minecraft.network.chat.Component> nests2 = HelpCommands.lines(op, "nests 2");
            long entries2 = nests2.stream().filter(line -> clicks(line).stream().anyMatch(c -> c.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND)).count();
            // The second page holds exactly the rest.
            h.m_246336_(entries2 == all - 10L, "Nests page 2: " + entries2);

            // Every entry's line suggests its command in chat, runs nothing but its own help page, and explains it on hover.
            for (HelpCommands.Entry e : visible) {
                net.minecraft.network.chat.Component line = HelpCommands.line("/sz", e);
                List<ClickEvent> cs = clicks(line);
                ClickEvent suggest = cs.stream().filter(c -> c.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND).findFirst().orElse(null);
                h.m_246336_(suggest != null && cs.stream().noneMatch(c -> c.m_130622_() == ClickEvent.Action.RUN_COMMAND
                        && !c.m_130623_().equals("/zenrovel help " + e.key())), "The line of " + e.key() + " runs something: " + cs);
                // suggest is non-null here because the assertion above fails the test otherwise.
                String value = suggest.m_130623_();
                h.m_246336_(value.startsWith(e.client() ? "/" + e.words().get(0) : "/sz " + e.words().get(0)), "It suggests " + value);
                if (!e.client()) {
                    // The leading slash is dropped so the suggestion parses as the dispatcher
                    // expects.
                    ParseResults<CommandSourceStack> parse = d.parse(value.substring(1).trim(), op);
                    h.m_246336_(!parse.getReader().canRead() && parse.getExceptions().isEmpty(), "The suggestion '" + value + "' is no command");
                }
                net.minecraft.network.chat.Component hover = hover(line);
                Set<String> hk = new HashSet<>();
                if (hover != null) SecretTestKit.keys(hover, hk);
                h.m_246336_(hk.contains(e.langKey() + ".full") && hk.contains("zenrovel.help.example"), "The hover of " + e.key() + ": " + hover);
            }

            // The parts of a command line are coloured: literals gold, required arguments yellow, optional ones gray.
            HelpCommands.Entry add = visible.stream().filter(e -> e.key().equals("nest add")).findFirst().orElseThrow();
            net.minecraft.network.chat.Component addLine = HelpCommands.line("/sz", add);
            h.m_246336_(colour(addLine, "nest") == ChatFormatting.GOLD
                    && colour(addLine, "<id>") == ChatFormatting.YELLOW
                    && colour(addLine, "[<kind>]") == ChatFormatting.GRAY, "The colours of nest add: " + addLine);
            h.m_177412_();
        });
    }

    /** The {@code help <command>} page and search: what an entry's page shows, how values and limits are shown, that examples are links, and that an unknown topic falls back to the contents. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_help_detail", m_177042_ = 100)
    public static void helpCommandPageAndLookups(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            CommandSourceStack op = op(h);
            Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");

            // The command's page shows what it does, its output, its arguments with ranges and choices, and examples that are links.
            List<net.minecraft.network.chat.Component> add = HelpCommands.lines(op, "nest add");
            Set<String> k = keys(add);
            h.m_246336_(k.containsAll(List.of("zenrovel.help.cmd.nest.add.full", "zenrovel.help.cmd.nest.add.out",
                    "zenrovel.help.cmd.nest.add.arg.count", "zenrovel.help.arg.id", "zenrovel.help.arg.kind",
                    "zenrovel.help.range", "zenrovel.help.choices")), "nest add's page: " + k);
            String text = text(add, en);
            h.m_246336_(text.contains("1–128") && text.contains("cowboy") && text.contains("jailer")
                    && text.contains("/sz nest add 1 5"), "nest add's page:\n" + text);
            String russian = text(add, ru);
            h.m_246336_(russian.contains("Аргументы") && russian.contains("сколько новых жителей"), "nest add's page in Russian:\n" + russian);
            Set<String> suggested = new HashSet<>();
            add.forEach(line -> clicks(line).stream().filter(c -> c.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND)
                    .forEach(c -> suggested.add(c.m_130623_())));
            h.m_246336_(suggested.contains("/sz nest add 1 5") && suggested.contains("/sz nest add 1 1 cowboy"), "nest add's examples: " + suggested);

            // A topic with trailing arguments or a leading slash still finds the command's page.
            h.m_246336_(keys(HelpCommands.lines(op, "nest crows 3 send @p")).contains("zenrovel.help.cmd.nest.crows.send.full"), "nest crows 3 send");
            h.m_246336_(keys(HelpCommands.lines(op, "/zenrovel raid start 1 here fast")).contains("zenrovel.help.cmd.raid.start.full"), "raid start");

            // A keyword, in either language, lists every command it matches.
            Set<String> village = keys(HelpCommands.lines(op, "деревни"));
            h.m_246336_(village.contains("zenrovel.help.cmd.villages") && village.contains("zenrovel.help.cmd.raid.village"), "деревни: " + village);
            Set<String> scout = keys(HelpCommands.lines(op, "scout"));
            h.m_246336_(scout.containsAll(List.of("zenrovel.help.cmd.nest.scout", "zenrovel.help.cmd.raid.scout", "zenrovel.help.cmd.nest.crows.scout")),
                    "Search for scout: " + scout);

            // An unknown topic shows the contents; a client command has its own page.
            Set<String> unknown = keys(HelpCommands.lines(op, "xyzzy"));
            h.m_246336_(unknown.contains("zenrovel.help.unknown") && unknown.contains("zenrovel.help.title"), "Unknown: " + unknown);
            String music = text(HelpCommands.lines(op, "szmusic"), en);
            h.m_246336_(music.contains("march") && music.contains("stop") && music.contains("/szmusic"), "szmusic:\n" + music);

            // A player with no rights sees only the client commands, help and mercs as his own.
            CommandSourceStack nobody = op.m_81325_(0);
            List<HelpCommands.Entry> seen = HelpCommands.visible(nobody);
            h.m_246336_(!seen.isEmpty() && seen.stream().allMatch(e -> e.client() || e.key().equals("help") || e.key().equals("mercs")),
                    "With no rights: " + seen.size());

            // /zenrovel and its /sz alias open the help, alone or with a topic.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel help");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.help.title"), "/zenrovel help: " + run.said());
            run = NestTestKit.command(h, "zenrovel");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.help.title"), "/zenrovel alone: " + run.said());
            run = NestTestKit.command(h, "sz help raids");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.help.cmd.raid.start"), "/sz help raids: " + run.said());
            run = NestTestKit.command(h, "sz help nest add");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.help.cmd.nest.add.full"), "/sz help nest add: " + run.said());
            run = NestTestKit.command(h, "sz");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.help.title"), "/sz alone: " + run.said());
            h.m_177412_();
        });
    }

    /** Every click event of the lines, as "action value". */
    private static Set<String> clickSet(List<net.minecraft.network.chat.Component> lines) {
        Set<String> out = new HashSet<>();
        lines.forEach(line -> clicks(line).forEach(c -> out.add(c.m_130622_() + " " + c.m_130623_())));
        return out;
    }

    /** Is there anything a click would put into chat in these lines. */
    private static boolean suggests(List<net.minecraft.network.chat.Component> lines) {
        return lines.stream().anyMatch(line -> clicks(line).stream().anyMatch(c -> c.m_130622_() == ClickEvent.Action.SUGGEST_COMMAND));
    }

    /** Help works for a player with no rights: he may use only help and mercs, he sees the whole guide with the operator commands marked, none of them is suggested to him, and none of them runs for him. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_help_everyone", m_177042_ = 100)
    public static void helpOpensForEveryPlayer(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            CommandDispatcher<CommandSourceStack> d = dispatcher(h);
            CommandSourceStack op = op(h), nobody = op.m_81325_(0);
            Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");

            // Both roots are open to everyone, but of the subcommands only help and mercs.
            CommandNode<CommandSourceStack> root = d.getRoot().getChild("zenrovel"), sz = d.getRoot().getChild("sz");
            h.m_246336_(root != null && root.canUse(nobody) && sz != null && sz.canUse(nobody) && sz.getRedirect() == root,
                    "The root or /sz is not for everyone");
            List<String> his = new ArrayList<>();
            for (CommandNode<CommandSourceStack> child : root.getChildren()) {
                h.m_246336_(child.canUse(op), "An operator may not use " + child.getName());
                if (child.canUse(nobody)) his.add(child.getName());
            }
            h.m_246336_(his.size() == 2 && his.containsAll(List.of("help", "mercs")), "A player with no rights may use: " + his);

            // Help opens for him from either root, with the contents, the operator notice and the Blood Moon countdown.
            for (String command : List.of("zenrovel", "sz", "zenrovel help", "sz help")) {
                NestTestKit.CommandRun run = NestTestKit.command(h, command, null, 0);
                h.m_246336_(run.result() == 1 && run.has("zenrovel.help.title") && run.has("zenrovel.help.section.defend")
                        && run.has("zenrovel.help.ops")
                        && run.said().stream().anyMatch(line -> line.contains("key='zenrovel.help.moon.")),
                        "/" + command + " for a player with no rights: " + run.said());
            }
            List<net.minecraft.network.chat.Component> contents = HelpCommands.lines(nobody, "");
            Set<String> runs = clickSet(contents);
            h.m_246336_(runs.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help defend")
                    && runs.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help bloodmoon")
                    && runs.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help tools")
                    && !runs.contains(ClickEvent.Action.RUN_COMMAND + " /zenrovel help nests"), "His contents: " + runs);
            h.m_246336_(runs.stream().allMatch(r -> r.startsWith(ClickEvent.Action.RUN_COMMAND + " /zenrovel help")),
                    "His contents run: " + runs);
            String text = text(contents, ru);
            int locked = HelpCommands.locked(HelpCommands.visible(nobody)).size();
            // The three entries open to him are help, mercs and the client commands, and every
            // other entry is locked. The contents show that count in the notice.
            h.m_246336_(locked == HelpCommands.ENTRIES.size() - 3
                    && text.contains("Как защититься") && text.contains("(" + locked + ") — для оператора"),
                    "His contents:\n" + text);

            // The defence page, found by English or Russian words, has every tip and suggests no command.
            for (String topic : List.of("defend", "как защититься", "защита")) {
                NestTestKit.CommandRun run = NestTestKit.command(h, "sz help " + topic, null, 0);
                h.m_246336_(run.result() == 1 && run.has("zenrovel.help.defend.head"),
                        "help " + topic + ": " + run.said());
                for (String tip : HelpCommands.TIPS)
                    h.m_246336_(run.has("zenrovel.help.tip." + tip) && run.has("zenrovel.help.tip." + tip + ".text"),
                            "help " + topic + " has no " + tip);
            }
            List<net.minecraft.network.chat.Component> defend = HelpCommands.lines(nobody, "defend");
            h.m_246336_(defend.size() <= 20
                    && defend.size() == HelpCommands.TIPS.size() + 2 - HelpCommands.SHARED.size()
                    && !suggests(defend), "«Как защититься»: " + defend.size() + " lines");
            // The bell's tip uses the radius from the config.
            net.minecraft.network.chat.Component bell = hover(HelpCommands.tip("bell"));
            String bellText = bell == null ? "" : SecretTestKit.text(bell, ru);
            // The radius is read from the config at run time, so the text stays right when the
            // setting changes.
            h.m_246336_(bellText.contains("ближе " + SZConfig.crowsBellRadius() + " блоков"),
                    "The bell's hover: " + bellText);
            String defendText = text(defend, ru);
            // The defence page names each of these means of defence.
            for (String word : List.of("Пугало", "щит", "Колокол", "Крыша", "Сердце-камень", "Пленники", "Наблюдатель", "Обоз", "Дневник"))
                h.m_246336_(defendText.contains(word), "«Как защититься» says nothing of " + word + ":\n" + defendText);

            // Operator commands are explained to him too, but marked and with nothing to suggest.
            List<net.minecraft.network.chat.Component> add = HelpCommands.lines(nobody, "nest add");
            Set<String> k = keys(add);
            h.m_246336_(k.contains("zenrovel.help.cmd.nest.add.full") && k.contains("zenrovel.help.op.tag")
                    && k.contains("zenrovel.help.op.only") && !suggests(add), "nest add for a player with no rights: " + k);
            List<net.minecraft.network.chat.Component> nests = HelpCommands.lines(nobody, "nests");
            h.m_246336_(keys(nests).contains("zenrovel.help.ops.section") && !suggests(nests), "nests for a player with no rights: " + keys(nests));
            List<net.minecraft.network.chat.Component> scout = HelpCommands.lines(nobody, "scout");
            h.m_246336_(keys(scout).contains("zenrovel.help.cmd.raid.scout") && keys(scout).contains("zenrovel.help.op.tag")
                    && !suggests(scout), "Search for scout for a player with no rights: " + keys(scout));
            // His own commands stay clickable.
            h.m_246336_(suggests(HelpCommands.lines(nobody, "szmusic")) && suggests(HelpCommands.lines(nobody, "help")),
                    "His own commands are not clickable");

            // Operator commands fail for him and change nothing.
            boolean moonBefore = BloodMoon.isActive(h.m_177100_().m_7654_().m_129783_()), debugBefore = DebugLabels.enabled;
            for (String cheat : List.of("zenrovel nest list", "sz raid list", "zenrovel bloodmoon start",
                    "zenrovel debug", "sz nest add 1 5", "zenrovel raid start 1", "sz noise",
                    "zenrovel villages", "sz tower")) {
                NestTestKit.CommandRun run = NestTestKit.command(h, cheat, null, 0);
                // No message under the zenrovel.command keys may appear, which shows that no
                // command body ran.
                h.m_246336_(run.result() == 0 && run.said().stream().noneMatch(line -> line.contains("zenrovel.command")),
                        "/" + cheat + " ran for him: " + run.said());
            }
            h.m_246336_(BloodMoon.isActive(h.m_177100_().m_7654_().m_129783_()) == moonBefore && DebugLabels.enabled == debugBefore,
                    "A cheat changed something");

            // An operator's guide has no operator notice and no marks, and his commands are suggested.
            List<net.minecraft.network.chat.Component> opContents = HelpCommands.lines(op, "");
            h.m_246336_(!keys(opContents).contains("zenrovel.help.ops") && keys(opContents).contains("zenrovel.help.section.defend"),
                    "An operator's contents: " + keys(opContents));
            h.m_246336_(!keys(HelpCommands.lines(op, "nest add")).contains("zenrovel.help.op.tag")
                    && suggests(HelpCommands.lines(op, "nest add")), "nest add for an operator is marked");

            // Every UI and tip text exists in both languages, and the longer tip texts are translated.
            List<String> problems = new ArrayList<>();
            List<String> all = new ArrayList<>(HelpCommands.UI_KEYS);
            all.addAll(HelpCommands.tipKeys());
            for (String key : all)
                if (en.getOrDefault(key, "").isBlank() || ru.getOrDefault(key, "").isBlank()) problems.add(key);
            for (String tip : HelpCommands.TIPS)
                if (en.getOrDefault("zenrovel.help.tip." + tip + ".more", "").equals(ru.get("zenrovel.help.tip." + tip + ".more")))
                    problems.add("not translated: zenrovel.help.tip." + tip + ".more");
            h.m_246336_(problems.isEmpty(), "Missing texts: " + problems);
            h.m_177412_();
        });
    }

    /** The line of the Blood Moon counts the days down to the next one, and the word reads well in Russian, whatever the number. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_help_moon", m_177042_ = 100)
    public static void helpCountsDownToTheBloodMoon(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The count itself: day, whether tonight's moon is over, first day, interval, expected days.
            int[][] cases = {
                    {0, 0, 7, 7, 7}, {3, 0, 7, 7, 4}, {6, 1, 7, 7, 1}, {7, 0, 7, 7, 0},
                    {7, 1, 7, 7, 7}, {8, 0, 7, 7, 6}, {13, 1, 7, 7, 1}, {14, 0, 7, 7, 0},
                    {14, 1, 7, 7, 7}, {100, 0, 7, 7, 5}, {0, 0, 0, 5, 0}, {0, 1, 0, 5, 5},
                    {12, 0, 10, 3, 1}, {13, 1, 10, 3, 3}};
            for (int[] c : cases) {
                int got = BloodMoon.daysToNext(c[0], c[1] == 1, c[2], c[3]);
                h.m_246336_(got == c[4],
                        "Day " + c[0] + (c[1] == 1 ? " (tonight over)" : "") + ", first " + c[2] + ", every " + c[3]
                                + ": " + got + ", not " + c[4]);
            }

            // The Russian plural forms: 1 «день», 2 «дня», 5 «дней»; the teens take the «many» form.
            h.m_246336_(HelpCommands.plural(1).equals("one") && HelpCommands.plural(21).equals("one")
                    && HelpCommands.plural(2).equals("few") && HelpCommands.plural(24).equals("few")
                    && HelpCommands.plural(5).equals("many") && HelpCommands.plural(11).equals("many")
                    && HelpCommands.plural(12).equals("many") && HelpCommands.plural(112).equals("many"),
                    "The Russian plural forms");

            // The countdown line reads right in both languages, including tonight, tomorrow, a risen moon and an off one.
            Map<String, String> en = SecretTestKit.lang("en_us"), ru = SecretTestKit.lang("ru_ru");
            // Zero and one get the tonight and tomorrow wording. The special values -2 and -1
            // stand for a risen moon and a moon that is switched off.
            Map<Integer, String> russian = Map.of(2, "Кровавая луна через 2 дня", 5, "Кровавая луна через 5 дней",
                    21, "Кровавая луна через 21 день", 0, "сегодня ночью", 1, "завтра ночью", -2, "взошла", -1, "выключена");
            for (Map.Entry<Integer, String> e : russian.entrySet()) {
                String line = SecretTestKit.text(HelpCommands.moonLine(e.getKey(), 7, 7), ru);
                h.m_246336_(line.contains(e.getValue()), e.getKey() + " days: " + line);
            }
            h.m_246336_(SecretTestKit.text(HelpCommands.moonLine(5, 7, 7), en).contains("Blood Moon in 5 days"), "In English");

            /* The hover explains the schedule, and the countdown agrees with the world's clock. */
            net.minecraft.network.chat.Component hover = hover(HelpCommands.moonLine(5, 7, 7));
            h.m_246336_(hover != null && SecretTestKit.text(hover, ru).contains("Ночь 7-го дня, потом каждая 7-я ночь"),
                    "The countdown's hover: " + hover);
            ServerLevel overworld = h.m_177100_().m_7654_().m_129783_();
            int days = BloodMoon.daysToNext(overworld);
            // Negative results are the special states, -1 for off and -2 for risen, so they have
            // no clock-based count to compare with.
            if (days >= 0) {
                long time = overworld.m_46468_();
                BloodMoonData data = BloodMoonData.get(overworld);
                // The expected count is rebuilt from the raw clock. A day is 24000 ticks, and the
                // moon counts as over from tick 23000 of the day or once the stored moon day is
                // today. The interval is raised to at least 1 to match the guard used against a
                // zero setting.
                int expected = BloodMoon.daysToNext(time / 24000L, time % 24000L >= 23000L || data.moonDay == time / 24000L,
                        SZConfig.BLOOD_MOON_FIRST_DAY.get(), Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get()));
                h.m_246336_(days == expected, "Now: " + days + ", the clock says " + expected);
            }

            // The countdown is in the contents, the bloodmoon topic and the defence page for a player with no rights.
            String key = days == -1 ? "zenrovel.help.moon.off"
                    : days == -2 ? "zenrovel.help.moon.up"
                    : days == 0 ? "zenrovel.help.moon.tonight"
                    : days == 1 ? "zenrovel.help.moon.tomorrow"
                    : "zenrovel.help.moon.days." + HelpCommands.plural(days);
            CommandSourceStack nobody = op(h).m_81325_(0);
            h.m_246336_(keys(HelpCommands.lines(nobody, "")).contains(key) && keys(HelpCommands.lines(nobody, "bloodmoon")).contains(key)
                            && keys(HelpCommands.lines(nobody, "defend")).contains(key),
                    "No line " + key + " (" + days + " days) for a player with no rights");
            h.m_177412_();
        });
    }
}
