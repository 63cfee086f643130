/*
 * Builds the in-game help for the main command and its alias. A typed topic is normalised and then
 * matched, in a fixed order, to one page kind: the contents, all commands, a section, the defence
 * tips, one command's detail, search results, or an unknown-topic notice. Each page is returned as
 * a list of chat components that ChatUi sends. The entries a source may see come from walking the
 * live Brigadier tree under the main command with that source's permissions, so the static ENTRIES
 * table is filtered on every call. Detail pages also read argument ranges and completion choices
 * from that tree. Entries the source cannot run can still be listed, greyed and unclickable.
 */
package com.zenrovel.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.merc.MercKind;
import com.zenrovel.music.BloodMoonTunes;
import com.zenrovel.world.DifficultyLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * The help system: {@code /zenrovel help} and the {@code /sz} alias.
 *
 * <p>Descriptions are lang keys with {@code .full} (a readable explanation) and {@code .out}
 * (what the command reports) suffixes. Command names, syntax and examples stay hard-coded
 * English — they are identifiers.
 */
public final class HelpCommands {

    /** Entries per help page. */
    public static final int PER_PAGE = 10;
    /**
     * The alias is registered only when the name is free, and root() shows it in printed commands
     * only while it redirects to the main node.
     */
    public static final String ALIAS = "sz";

    /**
     * Click events always run help through this name, so the links keep working even when the
     * alias belongs to something else.
     */
    private static final String CMD = "/zenrovel";

    /** Above this many completions an argument only says that there are many. */
    private static final int MAX_CHOICES = 40;

    /**
     * Captures bare placeholder names made of lower-case letters and underscores. In
     * "<player>|here" the match is "player", and group 1 holds the name without the angle
     * brackets.
     */
    private static final Pattern ARG = Pattern.compile("<([a-z_]+)>");

    /** Help sections; each answers to its id and its aliases. */
    public enum Section {
        /**
         * Declaration order is the order sections appear in the contents and the all-commands
         * list. Some aliases contain spaces; they can only match when lines() compares a
         * multi-word topic joined with single spaces.
         */
        DEFEND("defend", "защита", "защититься", "как защититься", "советы", "tips", "protect"),
        NESTS("nests", "логова", "логово"),
        RAIDS("raids", "набеги", "набег"),
        VILLAGE("village", "деревни", "деревня", "villagers"),
        CROWS("crows", "вороны", "вороньё", "воронье"),
        FORGE("forge", "farm", "кузница", "хозяйство"),
        BLOODMOON("bloodmoon", "moon", "луна", "кровавая"),
        TOOLS("tools", "отладка");

        public final String id;
        private final List<String> words;

        /**
         * The id is placed first, followed by the aliases. The list is copied into an immutable
         * list, so byWord always checks the id as one of the words.
         */
        Section(String id, String... aliases) {
            this.id = id;
            List<String> all = new ArrayList<>();
            all.add(id);
            all.addAll(Arrays.asList(aliases));
            this.words = List.copyOf(all);
        }

        public String nameKey() {
            return "zenrovel.help.section." + id;
        }

        /**
         * For RAIDS this gives "zenrovel.help.section.raids.desc".
         */
        public String descKey() {
            return nameKey() + ".desc";
        }

        @Nullable
        public static Section byWord(String word) {
            // Sections are scanned in declaration order, so a word listed under two sections
            // resolves to the earlier one. The match is exact and case-sensitive, which is why
            // lines() lowercases the topic first.
            for (Section s : values()) {
                if (s.words.contains(word)) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * One row in the help.
     *
     * <p>{@code key} is made of the literal words of {@code syntax}; {@code ownArgs} names the
     * arguments described under this row's own lang keys.
     */
    public record Entry(Section section, String key, String syntax, List<String> examples, Set<String> ownArgs,
                        boolean client) {

        /** Lang key of this row's description. */
        public String langKey() {
            // Spaces become dots, so "nest forge work" gives "zenrovel.help.cmd.nest.forge.work".
            // The suffixes ".full", ".out" and ".arg.<name>" are appended to it elsewhere.
            return "zenrovel.help.cmd." + key.replace(' ', '.');
        }

        /** Argument names, in syntax order. */
        public List<String> args() {
            // "nest info [<id> [<section>]]" gives [id, section], and "raid start <id>
            // [<player>|here] [fast]" gives [id, player]. A name that appears twice in the syntax
            // is listed twice.
            List<String> out = new ArrayList<>();
            Matcher m = ARG.matcher(syntax);
            while (m.find()) {
                out.add(m.group(1));
            }
            return out;
        }

        /** True for {@code [<arg>]} — may be omitted. */
        public boolean optional(String arg) {
            // Only the first space-separated token that contains "<arg>" decides. In "nest info
            // [<id> [<section>]]" the tokens "[<id>" and "[<section>]]" both start with a bracket,
            // so both arguments count as optional. An argument absent from the syntax is reported
            // as required.
            for (String token : syntax.split(" ")) {
                if (token.contains("<" + arg + ">")) {
                    return token.startsWith("[");
                }
            }
            return false;
        }

        /** The lang key describing an argument: this row's own one, or the shared one. */
        public String argKey(String arg) {
            // For "nest add", the own argument "count" maps to
            // "zenrovel.help.cmd.nest.add.arg.count", while "id" falls back to the shared
            // "zenrovel.help.arg.id".
            return ownArgs.contains(arg) ? langKey() + ".arg." + arg : "zenrovel.help.arg." + arg;
        }

        /** Literal tokens of the key. */
        public List<String> words() {
            // The key always uses single spaces because e() builds it that way, so splitting on
            // one space gives clean tokens.
            return List.of(key.split(" "));
        }

        /** The same row with the given arguments described under its own keys. */
        Entry own(String... args) {
            // This replaces ownArgs rather than adding to it, so chained calls keep only the last
            // set. Set.of rejects duplicate names with an exception. The client flag is carried
            // over unchanged.
            return new Entry(section, key, syntax, examples, Set.of(args), client);
        }

        /** The same row marked as a client-side command. */
        Entry onClient() {
            // The ownArgs are kept, so own(...) and onClient() can be combined in either order.
            return new Entry(section, key, syntax, examples, ownArgs, true);
        }
    }

    /** Builds a row whose key is the literal tokens of its syntax. */
    private static Entry e(Section section, String syntax, String... examples) {
        // Only tokens made entirely of lower-case letters and underscores count as literals.
        // Literals that follow arguments stay in the key, so "nest crows <id> send <player>" gets
        // the key "nest crows send".
        StringBuilder key = new StringBuilder();
        for (String token : syntax.split(" ")) {
            // Tokens carrying brackets, pipes or angle brackets are dropped. "nest trap [<id>
            // [spring|reset]]" gives the key "nest trap", and "nest here north|south|east|west"
            // gives "nest here".
            if (token.matches("[a-z_]+")) {
                key.append(key.length() > 0 ? " " : "").append(token);
            }
        }
        // The examples list must not be empty, because line() reads its first element for the
        // hover text.
        return new Entry(section, key.toString(), syntax, List.of(examples), Set.of(), false);
    }

    /**
     * The order within each section is the listing order. Lookups by key take the first entry that
     * matches, and each key must name a literal path that node() can resolve for the entry to be
     * visible.
     */
    public static final List<Entry> ENTRIES = List.of(
            e(Section.NESTS, "nest list [<page>]", "nest list", "nest list 2"),
            e(Section.NESTS, "nest info [<id> [<section>]]", "nest info", "nest info 1 raids", "nest info 1 all"),
            e(Section.NESTS, "nest add <id> <count> [<kind>]",
                    "nest add 1 5", "nest add 1 1 cowboy", "nest add 1 2 miner_iron").own("count"),
            e(Section.NESTS, "nest adopt <id> <targets>", "nest adopt 1 @e[type=zombie,distance=..10]"),
            e(Section.NESTS, "nest captain <id>", "nest captain 1"),
            e(Section.NESTS, "nest convert <id> [all]", "nest convert 1", "nest convert 1 all"),
            e(Section.NESTS, "nest found", "nest found"),
            e(Section.NESTS, "nest here north|south|east|west", "nest here north"),
            e(Section.NESTS, "nest grow <id> <days>", "nest grow 1 20").own("days"),
            e(Section.NESTS, "nest wake <id>", "nest wake 1"),
            e(Section.NESTS, "nest sleep <id>", "nest sleep 1"),
            e(Section.NESTS, "nest alarm <id>", "nest alarm 1"),
            e(Section.NESTS, "nest abandon <id>", "nest abandon 1"),
            e(Section.NESTS, "nest secrets [<id>]", "nest secrets", "nest secrets 1"),
            e(Section.NESTS, "nest chronicle <id>", "nest chronicle 1"),
            e(Section.NESTS, "nest diary <id>", "nest diary 1"),
            e(Section.NESTS, "nest trap [<id> [spring|reset]]",
                    "nest trap 1", "nest trap 1 spring", "nest trap 1 reset"),
            e(Section.NESTS, "nest scout <id> [<player>]", "nest scout 1", "nest scout 1 Steve").own("player"),
            e(Section.NESTS, "nest map <id> [<player>]", "nest map 1", "nest map 1 Steve").own("player"),

            e(Section.RAIDS, "raid list [<page>]", "raid list"),
            e(Section.RAIDS, "raid info [<id>]", "raid info", "raid info 1"),
            e(Section.RAIDS, "raid targets [<id> [<page>]]", "raid targets 1", "raid targets 1 2"),
            e(Section.RAIDS, "raid scout [<player>]", "raid scout", "raid scout Steve"),
            e(Section.RAIDS, "raid start <id> [<player>|here] [fast]",
                    "raid start 1", "raid start 1 here fast", "raid start 1 Steve").own("player"),
            e(Section.RAIDS, "raid stop [<id>]", "raid stop 1"),
            e(Section.RAIDS, "raid home [<id>]", "raid home 1"),
            e(Section.RAIDS, "raid forget <id> [all|<index>]", "raid forget 1 2", "raid forget 1 all"),
            e(Section.RAIDS, "lessons [<who>]", "lessons", "lessons 1", "lessons moon"),
            e(Section.RAIDS, "lessons <who> set <lesson> <level>",
                    "lessons 1 set dummy 3", "lessons moon set mower 0").own("level"),

            e(Section.VILLAGE, "villages", "villages"),
            e(Section.VILLAGE, "mercs [<player>]", "mercs", "mercs Steve"),
            e(Section.VILLAGE, "raid village [<id>] [fast]",
                    "raid village", "raid village fast", "raid village 1", "raid village 1 fast"),

            e(Section.CROWS, "nest crows [<id>]", "nest crows", "nest crows 1"),
            e(Section.CROWS, "nest crows <id> send <player>", "nest crows 1 send Steve"),
            e(Section.CROWS, "nest crows <id> scout <player>", "nest crows 1 scout Steve"),
            e(Section.CROWS, "nest crows <id> tree", "nest crows 1 tree"),
            e(Section.CROWS, "nest crows <id> add <n>", "nest crows 1 add 3"),
            e(Section.CROWS, "nest crows <id> reset", "nest crows 1 reset"),
            e(Section.CROWS, "tower [<player>]", "tower", "tower Steve"),

            e(Section.FORGE, "nest forge [<id>]", "nest forge", "nest forge 1"),
            e(Section.FORGE, "nest forge work <id> [<days>]", "nest forge work 1", "nest forge work 1 5").own("days"),
            e(Section.FORGE, "nest forge give <id> <item> [<count>]",
                    "nest forge give 1 iron_ingot 5", "nest forge give 1 coal").own("count"),
            e(Section.FORGE, "nest forge reset <id>", "nest forge reset 1"),
            e(Section.FORGE, "nest larder [<id>]", "nest larder", "nest larder 1"),

            e(Section.BLOODMOON, "difficulty [<level>]", "difficulty", "difficulty hard").own("level"),
            e(Section.BLOODMOON, "bloodmoon start", "bloodmoon start"),
            e(Section.BLOODMOON, "bloodmoon stop", "bloodmoon stop"),
            e(Section.BLOODMOON, "bloodmoon lava [<player>]", "bloodmoon lava", "bloodmoon lava Steve"),
            e(Section.BLOODMOON, "szmusic <tune>|stop", "szmusic march", "szmusic stop").onClient(),

            e(Section.TOOLS, "debug [<enabled>]", "debug", "debug false"),
            e(Section.TOOLS, "noise [<radius>]", "noise", "noise 64"),
            e(Section.TOOLS, "day", "day"),
            e(Section.TOOLS, "day set <day>", "day set 120"),
            e(Section.TOOLS, "nest site", "nest site"),
            e(Section.TOOLS, "nest show <id>", "nest show 1"),
            e(Section.TOOLS, "nest materialize <id>", "nest materialize 1"),
            e(Section.TOOLS, "raid cart", "raid cart"),
            e(Section.TOOLS, "pack [<player>]", "pack", "pack Steve"),
            e(Section.TOOLS, "mutant [<player>]", "mutant", "mutant Steve"),
            e(Section.TOOLS, "defence [<player>]", "defence", "defence Steve"),
            e(Section.TOOLS, "help [<topic>]", "help", "help defend", "help raids", "help nest add"));

    /** The defence tips, in display order. */
    public static final List<String> TIPS = List.of(
            "scarecrow", "shield", "bell", "roof", "heart", "captives",
            "warden", "cart", "diary", "newspaper", "arrows", "rapid", "ballista",
            "mower", "holywater", "handbook", "trap", "brace", "barrel",
            "fort", "mercs", "villagers", "volley", "mutant");

    /** Tips shown on the same line as the tip before them. */
    public static final Set<String> SHARED = Set.of("roof", "brace", "newspaper", "handbook", "mower", "fort");

    /** Every UI lang key the help builds itself; command descriptions come from {@link #ENTRIES}. */
    public static final List<String> UI_KEYS = List.of(
            "zenrovel.help.title", "zenrovel.help.hint", "zenrovel.help.tail",
            "zenrovel.help.alias", "zenrovel.help.all",
            "zenrovel.help.all.hover", "zenrovel.help.all.head",
            "zenrovel.help.contents", "zenrovel.help.contents.hover",
            "zenrovel.help.section.hover", "zenrovel.help.section.head",
            "zenrovel.help.section.more", "zenrovel.help.example",
            "zenrovel.help.click", "zenrovel.help.more",
            "zenrovel.help.more.hover", "zenrovel.help.detail.head",
            "zenrovel.help.args", "zenrovel.help.range",
            "zenrovel.help.min", "zenrovel.help.choices",
            "zenrovel.help.choices.many", "zenrovel.help.out",
            "zenrovel.help.examples", "zenrovel.help.back.hover",
            "zenrovel.help.client", "zenrovel.help.unknown",
            "zenrovel.help.found", "zenrovel.help.none",
            "zenrovel.help.defend.head", "zenrovel.help.defend.hint",
            "zenrovel.help.moon.up", "zenrovel.help.moon.tonight",
            "zenrovel.help.moon.tomorrow", "zenrovel.help.moon.days.one",
            "zenrovel.help.moon.days.few", "zenrovel.help.moon.days.many",
            "zenrovel.help.moon.off", "zenrovel.help.moon.hover",
            "zenrovel.help.ops", "zenrovel.help.ops.section",
            "zenrovel.help.ops.hover", "zenrovel.help.op.tag",
            "zenrovel.help.op.only");

    /** Every tip's lang keys, derived — the paragraph {@code .more} hover included. */
    public static List<String> tipKeys() {
        // Each tip yields three keys, its name, ".text" and ".more", in TIPS order. The 24 tips
        // therefore give 72 keys.
        List<String> out = new ArrayList<>();
        for (String tip : TIPS) {
            String key = "zenrovel.help.tip." + tip;
            out.addAll(List.of(key, key + ".text", key + ".more"));
        }
        return out;
    }

    /**
     * Only static members are used; no instances are made.
     */
    private HelpCommands() {
    }

    // ---------------- registration ----------------

    /** {@code help} as a subcommand of {@code /zenrovel}. */
    static LiteralArgumentBuilder<CommandSourceStack> help() {
        // With no topic the contents page is shown. The greedy string lets multi-word topics such
        // as "nest add" or "nest add 2" reach lines() as one string, and completions come from
        // topics().
        return Commands.m_82127_("help")
                .executes(ctx -> help(ctx.getSource(), ""))
                .then(Commands.m_82129_("topic", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                topics(ctx.getSource()), builder))
                        .executes(ctx -> help(ctx.getSource(),
                                StringArgumentType.getString(ctx, "topic"))));
    }

    /**
     * Registers {@code /sz} as a redirect to the main command; a name that is already taken
     * is left alone.
     */
    static void alias(CommandDispatcher<CommandSourceStack> dispatcher,
                      LiteralCommandNode<CommandSourceStack> node) {
        // If another registration already owns the name, nothing is added. root() then keeps
        // printing the main command.
        if (dispatcher.getRoot().getChild(ALIAS) != null) {
            return;
        }
        // Typed bare, the alias shows help. With more input, the redirect hands the rest to the
        // main node, so "/sz nest list" behaves like the main command.
        dispatcher.register(Commands.m_82127_(ALIAS)
                .executes(ctx -> help(ctx.getSource(), ""))
                .redirect(node));
    }

    // ---------------- help ----------------

    static int help(CommandSourceStack source, String topic) {
        // Always reports one success, whichever page was built.
        ChatUi.send(source, lines(source, topic));
        return 1;
    }

    /** The help lines answering a typed topic. */
    public static List<Component> lines(CommandSourceStack source, String topic) {
        // The topic is trimmed, lowercased with the root locale and split on runs of whitespace.
        // An empty topic splits to one empty string, which is dropped, so words ends up empty.
        List<String> words = new ArrayList<>();
        for (String w : topic.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        // A leading slash on the first word is removed so that a pasted "/zenrovel nest add" is
        // understood.
        if (!words.isEmpty() && words.get(0).startsWith("/")) {
            words.set(0, words.get(0).substring(1));
        }
        // Only the first word is checked for the main name or the alias, so "zenrovel nest add"
        // and "sz nest add" both become "nest add".
        if (!words.isEmpty() && (words.get(0).equals("zenrovel") || words.get(0).equals(ALIAS))) {
            words.remove(0);
        }

        // Computed once and passed on, so every part of the answer agrees on what this source may
        // see.
        List<Entry> visible = visible(source);
        if (visible.isEmpty()) {
            // Reached only when no entry passes the filter in visible().
            return List.of(Component.m_237115_("zenrovel.help.none").m_130940_(ChatFormatting.RED));
        }

        // A trailing number is a page, unless the words before it name a command.
        int page = 1;
        // "raids 2": no entry key contains "raids" or "2", so find returns null and page 2 of
        // RAIDS is shown. "nest list 2": find matches "nest list", so the number stays a word and
        // the detail of "nest list" is shown. A lone "2" is always taken as a page.
        if (!words.isEmpty() && number(words.get(words.size() - 1)) > 0) {
            if (words.size() == 1 || find(visible, words) == null) {
                page = number(words.remove(words.size() - 1));
            }
        }

        // With nothing left to match, page 1 is the contents, while a higher page number pages
        // through the all-commands list; "help 1" is therefore the same as bare help.
        if (words.isEmpty()) {
            return page > 1 ? all(source, visible, page) : contents(source, visible);
        }
        String joined = String.join(" ", words);

        if (joined.equals("all")) {
            return all(source, visible, page);
        }
        // An exact key match wins over everything else, so "nest add" always opens that command's
        // detail.
        for (Entry e : visible) {
            if (e.key.equals(joined)) {
                return detail(source, e, false);
            }
        }

        // After an exact command, a section name wins over partial command matches.
        Section section = Section.byWord(words.size() == 1 ? words.get(0) : joined);
        if (section == Section.DEFEND) {
            return defend(source);
        }
        if (section != null) {
            return section(source, visible, section, page);
        }
        // Unknown words are skipped here, so "please nest info" and the example "nest add 1 5"
        // both open the detail of "nest add" or "nest info".
        Entry best = find(visible, words);
        if (best != null) {
            return detail(source, best, false);
        }
        // Reached when nothing names a command fully. "for" lists every entry with a key word
        // starting with "for", here the nest forge commands and "raid forget".
        List<Entry> found = search(visible, words);
        if (!found.isEmpty()) {
            return paged(source, ChatUi.heading("zenrovel.help.found", joined),
                    new ArrayList<>(found), page, HelpCommands.CMD + " help " + joined, false, false);
        }

        // Commands this source may not run are still described, marked as locked.
        List<Entry> locked = locked(visible);
        Entry own = find(locked, words);
        if (own != null) {
            return detail(source, own, true);
        }
        List<Entry> lockedFound = search(locked, words);
        if (!lockedFound.isEmpty()) {
            return paged(source, ChatUi.heading("zenrovel.help.found", joined),
                    new ArrayList<>(lockedFound), page, HelpCommands.CMD + " help " + joined, false, true);
        }

        // An unmatched topic gets a red notice with the typed text, followed by the full contents
        // page.
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237110_("zenrovel.help.unknown", joined).m_130940_(ChatFormatting.RED));
        out.addAll(contents(source, visible));
        return out;
    }

    // ---------------- pages ----------------

    static List<Component> contents(CommandSourceStack source, List<Entry> visible) {
        String root = root(source);
        List<Component> out = new ArrayList<>();
        out.add(ChatUi.heading("zenrovel.help.title"));
        out.add(Component.m_237115_("zenrovel.help.hint").m_130940_(ChatFormatting.GRAY));
        out.add(moonLevelLine(source));
        for (Section s : Section.values()) {
            // DEFEND owns no entries, so its count is the number of tips. Any other section with
            // no visible entries is left out of the contents.
            int count = s == Section.DEFEND ? TIPS.size() : count(visible, s);
            if (count > 0) {
                out.add(sectionLine(s, count, false, true));
            }
        }
        // The note counts every entry in the table that this source may not run.
        int locked = locked(visible).size();
        if (locked > 0) {
            out.add(ops("zenrovel.help.ops", locked));
        }
        MutableComponent tail = Component.m_237119_()
                .m_7220_(run(Component.m_237115_("zenrovel.help.all"), CMD + " help all",
                        Component.m_237115_("zenrovel.help.all.hover")))
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("zenrovel.help.tail").m_130940_(ChatFormatting.GRAY));
        // The alias note appears only when root() resolved to the alias, which means the alias
        // redirects to the main node.
        if (!root.equals(CMD)) {
            tail.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237110_("zenrovel.help.alias", root)
                            .m_130940_(ChatFormatting.GRAY));
        }
        out.add(tail);
        return out;
    }

    static List<Component> section(CommandSourceStack source, List<Entry> visible, Section s, int page) {
        // The items are typed as objects because paged() also accepts section markers. Here only
        // this section's entries are passed, and no markers.
        List<Object> items = new ArrayList<>(visible.stream().filter(e -> e.section == s).toList());
        List<Component> out = new ArrayList<>(paged(source,
                ChatUi.heading("zenrovel.help.section.head", Component.m_237115_(s.nameKey())),
                items, page, CMD + " help " + s.id, false, false));
        if (s == Section.BLOODMOON) {
            // Index 1 is directly under the heading, which paged() always puts first.
            out.add(1, moonLevelLine(source));
        }
        // The locked-commands note goes above the footer line.
        long locked = locked(visible).stream().filter(e -> e.section == s).count();
        if (locked > 0L) {
            // paged() always ends with the footer, so size minus one places the note just above
            // it. This insert runs after the moon line, so the footer is still last.
            out.add(out.size() - 1, ops("zenrovel.help.ops.section", locked));
        }
        return out;
    }

    static List<Component> defend(CommandSourceStack source) {
        List<Component> out = new ArrayList<>();
        // The hint shares the heading line, restyled grey so it does not take on the heading's
        // look.
        out.add(ChatUi.heading("zenrovel.help.defend.head").m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237115_("zenrovel.help.defend.hint").m_130938_(style -> style
                        .m_131136_(false)
                        .m_131140_(ChatFormatting.GRAY))));
        // A tip listed in SHARED joins the line of the tip before it.
        MutableComponent line = null;
        // The first tip can never join another line, because line is still null then. With the
        // current lists, roof joins bell, newspaper joins diary, mower joins ballista, handbook
        // joins holywater, brace joins trap and fort joins barrel, so the 24 tips fill 18 lines.
        for (String tip : TIPS) {
            if (line != null && SHARED.contains(tip)) {
                line.m_7220_(Component.m_237113_("   ")).m_7220_(tip(tip));
                continue;
            }
            // The finished line is flushed only when a tip starts a new one, so each line holds
            // every shared tip that follows it.
            if (line != null) {
                out.add(line);
            }
            line = tip(tip);
        }
        // The loop leaves the last line unflushed, so it is added here.
        if (line != null) {
            out.add(line);
        }
        // The footer puts the blood moon countdown beside a button that runs the bare help.
        out.add(Component.m_237119_().m_7220_(moonLine(source)).m_7220_(Component.m_237113_("   "))
                .m_7220_(run(Component.m_237115_("zenrovel.help.contents"), CMD + " help",
                        Component.m_237115_("zenrovel.help.contents.hover"))));
        return out;
    }

    /** One tip line; its hover shows the tip's longer text. */
    public static MutableComponent tip(String tip) {
        String key = "zenrovel.help.tip." + tip;
        // The numbers are filled in at render time from the current config, so a changed setting
        // shows at once. A tip with no numbers gets an empty argument array.
        Component more = Component.m_237110_(key + ".more", tipArgs(tip));
        return Component.m_237119_()
                .m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, more)))
                .m_7220_(Component.m_237113_("▪ ").m_130940_(ChatFormatting.DARK_GREEN))
                .m_7220_(Component.m_237115_(key).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237115_(key + ".text"));
    }

    /** Format arguments of a tip's longer text, read from config. */
    private static Object[] tipArgs(String tip) {
        // Each array must list its values in the order of the placeholders in that tip's ".more"
        // text. Dividing by 20.0 turns game ticks into seconds with the fraction kept, so 30 ticks
        // become 1.5 and print as "1.5".
        return switch (tip) {
            case "scarecrow" -> new Object[]{SZConfig.crowsScarecrowRadius(), SZConfig.crowsCatRadius()};
            case "shield" -> new Object[]{SZConfig.crowsShieldStunTicks() / 20};
            case "bell" -> new Object[]{SZConfig.crowsBellRadius(), SZConfig.crowsBellTicks() / 20};
            case "warden" -> new Object[]{SZConfig.villagesConvertNights()};
            case "arrows" -> new Object[]{SZConfig.huntersDecoyRange()};
            // Values that may be fractional go through seconds() so that whole values print
            // without ".0".
            case "newspaper" -> new Object[]{seconds(SZConfig.newspaperPaperHealth()), seconds(SZConfig.newspaperRageSpeed()),
                    SZConfig.newspaperFirstWave(), SZConfig.newspaperMinPages(), SZConfig.newspaperMaxPages()};
            case "mercs" -> new Object[]{SZConfig.mercsContractPrice(), SZConfig.mercsMaxPerBase(),
                    SZConfig.mercsMealFood(), SZConfig.mercsHungryDaysToLeave(), SZConfig.mercsVeteranMerit(),
                    SZConfig.mercsHeroMerit(), seconds(SZConfig.mercsHealthOf(MercKind.MAN_AT_ARMS)),
                    SZConfig.mercsBannerRange(), SZConfig.mercsBannerBonus(), SZConfig.mercsSapperOwnTraps(),
                    SZConfig.mercsSapperOwnBraces()};
            case "rapid" -> new Object[]{SZConfig.huntersRapidMagazine(), SZConfig.huntersRapidShotsPerSecond(),
                    seconds(SZConfig.huntersRapidReloadSeconds())};
            case "ballista" -> new Object[]{seconds(SZConfig.huntersBallistaDamage()), SZConfig.huntersBallistaPierce(),
                    seconds(SZConfig.huntersBallistaBlast()), seconds(SZConfig.huntersBallistaReloadTicks() / 20.0),
                    seconds(SZConfig.huntersHeadshotMultiplier()), seconds(SZConfig.huntersCrewReload()),
                    seconds(SZConfig.huntersCrystalDamage()), SZConfig.huntersFrostTicks() / 20,
                    seconds(SZConfig.huntersMortarDamage()), seconds(SZConfig.huntersMortarRadius()),
                    SZConfig.huntersMortarReloadTicks() / 20, SZConfig.huntersLinkFrequency(),
                    SZConfig.huntersLinkRange(), seconds(SZConfig.huntersTsarDamage()),
                    seconds(SZConfig.huntersTsarRadius())};
            case "cart" -> new Object[]{SZConfig.zombieMortarStandMin(), SZConfig.zombieMortarStandMax()};
            case "mower" -> new Object[]{SZConfig.huntersMowerRange(), SZConfig.huntersMowerRideSeconds()};
            // The blessing radius appears twice, as base + 1 and base + 3. Copper protection is a
            // fraction turned into a rounded percent, so 0.25 prints as 25.
            case "fort" -> new Object[]{SZConfig.fortDoorBarBruteBlows(), seconds(SZConfig.fortStakesDamage()),
                    SZConfig.fortStakesHits(), SZConfig.fortWallShieldHits(), SZConfig.fortPitchLoads(),
                    SZConfig.fortPitchBurnSeconds(), SZConfig.fortBlessingRadiusBase() + 1, SZConfig.fortBlessingRadiusBase() + 3,
                    SZConfig.fortBlessingNights(), seconds(SZConfig.fortKegDamage()), seconds(SZConfig.fortKegRadius()),
                    Math.round(SZConfig.fortCopperProtection() * 100.0f), SZConfig.fortCopperOxidiseDays(),
                    seconds(SZConfig.fortGolemShockDamage()), seconds(SZConfig.fortIceFreezeTicks() / 20.0),
                    seconds(SZConfig.fortResonatorStrikeTicks() / 20.0), SZConfig.fortResonatorWaveRange(),
                    SZConfig.fortDummyRange(), SZConfig.fortDummyCallOffTicks() / 20};
            case "holywater" -> new Object[]{seconds(SZConfig.huntersHolyWaterRadius()),
                    seconds(SZConfig.huntersHolyWaterDamage()), SZConfig.huntersHolyWaterCloudSeconds(),
                    seconds(SZConfig.huntersHolyWaterCloudDamage()), SZConfig.huntersHolyWaterPrice()};
            case "trap" -> new Object[]{seconds(SZConfig.huntersBearTrapDamage()),
                    SZConfig.huntersBearTrapTicks() / 20};
            // The brace slowdown is passed twice because the text uses it in two places.
            case "brace" -> new Object[]{seconds(SZConfig.defenceBraceSlowdown()), SZConfig.defenceBraceHits(),
                    seconds(SZConfig.defenceBraceSlowdown()), SZConfig.defenceMasonBlocksPerDay()};
            case "villagers" -> new Object[]{seconds(SZConfig.defenceWeaponsmithDamage()),
                    SZConfig.defenceClericCooldownMinutes(), SZConfig.defenceNestMapPrice(),
                    SZConfig.defenceFletcherBolts(), SZConfig.defenceFletcherArrows(),
                    SZConfig.defenceSmithsRepairPercent(), SZConfig.defenceFishPerDay(),
                    SZConfig.defenceMeatPerDay(), SZConfig.defenceDogReturnDays()};
            case "volley" -> new Object[]{SZConfig.warriorVolleyEveryTicks() / 20,
                    seconds(SZConfig.warriorVolleyWarnTicks() / 20.0), SZConfig.warriorVolleyArrows(),
                    seconds(SZConfig.warriorVolleyDamage())};
            // The first mutant moon depends on the difficulty level that is current when the help
            // is built.
            case "mutant" -> new Object[]{DifficultyLevel.now().mutantMoon(SZConfig.mutantFirstMoon()),
                    seconds(SZConfig.mutantHealth()), seconds(SZConfig.mutantArmor())};
            // Tips without numbers take no arguments.
            default -> new Object[0];
        };
    }

    /** A number as text: whole values without a fraction, others to one decimal. */
    private static String seconds(double s) {
        // 3.0 equals its rint and prints "3". 2.25 becomes round(22.5) = 23, then 2.3. 2.04
        // becomes round(20.4) = 20, then 2.0, which prints as "2.0".
        return s == Math.rint(s) ? String.valueOf((long) s)
                : String.valueOf(Math.round(s * 10.0) / 10.0);
    }

    /** The blood moon countdown and the difficulty level on one line. */
    public static MutableComponent moonLevelLine(CommandSourceStack source) {
        // Shown on the contents page and, just under the heading, on the BLOODMOON section page.
        return Component.m_237119_().m_7220_(moonLine(source)).m_7220_(Component.m_237113_("   "))
                .m_7220_(levelLine(source));
    }

    public static MutableComponent levelLine(CommandSourceStack source) {
        // The source is ignored; the level line is built the same way for every caller.
        return LevelCommands.line();
    }

    /** The blood moon countdown of the overworld. */
    public static MutableComponent moonLine(CommandSourceStack source) {
        // The countdown always comes from the overworld, whatever dimension the source is in. The
        // interval is raised to at least 1 for the hover, so a configured 0 is shown as 1.
        ServerLevel overworld = source.m_81377_().m_129783_();
        return moonLine(BloodMoon.daysToNext(overworld),
                SZConfig.BLOOD_MOON_FIRST_DAY.get(), Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get()));
    }

    /**
     * The countdown line: {@link BloodMoon#OFF} is off, {@link BloodMoon#UP} is a moon that is up now; the hover
     * names the first day and the interval.
     */
    public static MutableComponent moonLine(int days, int first, int every) {
        // OFF is tested first and gets a plain grey line with no hover.
        if (days == BloodMoon.OFF) {
            return Component.m_237113_("☾ ")
                    .m_7220_(Component.m_237115_("zenrovel.help.moon.off"))
                    .m_130940_(ChatFormatting.GRAY);
        }
        // UP shows "up", 0 "tonight" and 1 "tomorrow". Any other count uses a plural key, so 3
        // gives "zenrovel.help.moon.days.few" and 5 gives "...many".
        Component text = days == BloodMoon.UP
                ? Component.m_237115_("zenrovel.help.moon.up")
                : days == 0
                ? Component.m_237115_("zenrovel.help.moon.tonight")
                : days == 1
                ? Component.m_237115_("zenrovel.help.moon.tomorrow")
                : Component.m_237110_("zenrovel.help.moon.days." + plural(days), ChatUi.num(days));
        // The hover holds the configured first day and the clamped interval as format arguments.
        Component hover = Component.m_237110_("zenrovel.help.moon.hover", first, every);
        // A moon that is up or due tonight is coloured darker red than a later one.
        return Component.m_237113_("☾ ").m_7220_(text).m_130938_(style -> style
                .m_131140_(days == BloodMoon.UP || days == 0 ? ChatFormatting.DARK_RED : ChatFormatting.RED)
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
    }

    /** Russian plural category of {@code n}: {@code one}, {@code few} or {@code many}. */
    public static String plural(int n) {
        // Negative counts are treated as their absolute value. 1 and 21 give one; 11 gives many
        // because of the teens check; 3 and 22 give few; 12 and 112 give many.
        int a = Math.abs(n);
        return a % 10 == 1 && a % 100 != 11 ? "one"
                : a % 10 >= 2 && a % 10 <= 4 && (a % 100 < 12 || a % 100 > 14) ? "few" : "many";
    }

    /** How many listed commands this source may not run, with an explaining hover. */
    private static MutableComponent ops(String key, long count) {
        // The count fills the key's placeholder, and the hover explains why the commands are
        // withheld.
        return Component.m_237110_(key, count).m_130938_(style -> style
                .m_131140_(ChatFormatting.GRAY)
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_("zenrovel.help.ops.hover"))));
    }

    /** Every visible command, grouped by section and paged. */
    static List<Component> all(CommandSourceStack source, List<Entry> visible, int page) {
        // Each section with visible entries adds itself as a marker, then its entries. paged()
        // draws the markers as section headings, and they count toward the ten items per page.
        // DEFEND has no entries, so it never appears.
        List<Object> items = new ArrayList<>();
        for (Section s : Section.values()) {
            List<Entry> of = visible.stream().filter(e -> e.section == s).toList();
            if (of.isEmpty()) {
                continue;
            }
            items.add(s);
            items.addAll(of);
        }
        List<Component> out = new ArrayList<>(paged(source, ChatUi.heading("zenrovel.help.all.head"),
                items, page, CMD + " help all", true, false));
        // The locked-commands note goes above the footer line.
        int locked = locked(visible).size();
        if (locked > 0) {
            // The footer is always the last line, so size minus one puts the note just above it.
            out.add(out.size() - 1, ops("zenrovel.help.ops", locked));
        }
        return out;
    }

    private static List<Component> paged(CommandSourceStack source, Component heading, List<Object> items, int page,
                                         String base, boolean sectioned, boolean locked) {
        String root = root(source);
        // The page is clamped into range, so "help all 99" shows the last page. Even if the page
        // count came out as 0, the page would still be 1.
        int pages = ChatUi.pages(items.size(), PER_PAGE);
        page = Math.max(1, Math.min(page, pages));

        List<Component> out = new ArrayList<>();
        out.add(heading);
        List<Object> shown = ChatUi.page(items, page, PER_PAGE);
        // When a page begins partway through a section, its heading is repeated in "continued"
        // form, so entries never appear without a heading. This extra line does not count toward
        // PER_PAGE.
        if (sectioned && page > 1 && !shown.isEmpty() && shown.get(0) instanceof Entry first) {
            out.add(sectionLine(first.section, 0, true, false));
        }
        for (Object item : shown) {
            // Items must be either Section markers or entries, because anything else fails the
            // cast to Entry.
            out.add(item instanceof Section s ? sectionLine(s, 0, false, false)
                    : locked ? lockedLine(root, (Entry) item) : line(root, (Entry) item));
        }

        MutableComponent footer = ChatUi.pager(base, page, pages);
        MutableComponent home = run(Component.m_237115_("zenrovel.help.contents"), CMD + " help",
                Component.m_237115_("zenrovel.help.contents.hover"));
        // When ChatUi.pager returns null, only the contents button is shown. In both cases the
        // footer is the last line, which section() and all() rely on when they insert notes above
        // it.
        out.add(footer == null ? home : footer.m_130946_("  ").m_7220_(home));
        return out;
    }

    /** The page of one command: syntax, description, arguments, output and examples. */
    static List<Component> detail(CommandSourceStack source, Entry e, boolean locked) {
        String root = root(source);
        // Client entries start with "/" because they are typed on their own; server entries start
        // with the resolved root and a space.
        String head = head(root, e);
        List<Component> out = new ArrayList<>();

        MutableComponent heading = ChatUi.heading("zenrovel.help.detail.head", head + e.key);
        if (locked) {
            heading = Component.m_237119_().m_7220_(heading).m_7220_(Component.m_237113_(" (")
                    .m_7220_(Component.m_237115_("zenrovel.help.op.tag")).m_130946_(")")
                    .m_130940_(ChatFormatting.GRAY));
        }
        // A locked command gets a grey tag after the heading, but the key in the heading is the
        // same.
        out.add(heading);
        // A locked command shows its syntax as plain, unclickable text.
        if (locked) {
            out.add(Component.m_237113_(head + e.syntax).m_130940_(ChatFormatting.GRAY));
            out.add(Component.m_237115_("zenrovel.help.op.only").m_130940_(ChatFormatting.GRAY));
        } else {
            // Clicking the coloured syntax puts the literal prefix into the chat box for the
            // player to finish; it does not run anything.
            out.add(Component.m_237119_().m_7220_(syntax(root, e)).m_130938_(style -> style
                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestion(root, e)))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237115_("zenrovel.help.click")))));
        }
        out.add(Component.m_237115_(e.langKey() + ".full"));
        if (e.client) {
            out.add(Component.m_237115_("zenrovel.help.client").m_130940_(ChatFormatting.GRAY));
        }

        List<String> args = e.args();
        if (!args.isEmpty()) {
            out.add(Component.m_237115_("zenrovel.help.args").m_130940_(ChatFormatting.GRAY));
            // Ranges and choices are read from the registered command tree.
            CommandNode<CommandSourceStack> node = e.client ? null : node(top(source), e.words(), null);
            for (String a : args) {
                boolean optional = e.optional(a);
                MutableComponent line = Component.m_237113_("  ")
                        .m_7220_(Component.m_237113_(optional ? "[<" + a + ">]" : "<" + a + ">")
                                .m_130940_(optional ? ChatFormatting.GRAY : ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY))
                        .m_7220_(Component.m_237115_(e.argKey(a)));
                // The search looks only below the node that the key named, breadth first, so the
                // shallowest argument with that name is used.
                ArgumentCommandNode<CommandSourceStack, ?> arg = node != null ? argument(node, a) : null;
                // An upper bound of Integer.MAX_VALUE means there is no maximum, so integer(1)
                // shows a minimum of 1, while integer(1, 64) shows the range 1 to 64.
                if (arg != null && arg.getType() instanceof IntegerArgumentType range) {
                    line.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                            .m_7220_((range.getMaximum() == Integer.MAX_VALUE
                                            ? Component.m_237110_("zenrovel.help.min", range.getMinimum())
                                            : Component.m_237110_("zenrovel.help.range",
                                            range.getMinimum(), range.getMaximum()))
                                    .m_130940_(ChatFormatting.AQUA));
                }
                out.add(line);

                // The argument's completions; a long list is only said to be long.
                List<String> choices = arg != null ? suggestions(source, arg)
                        : e.client && a.equals("tune") ? tunes() : List.of();
                // With more than 40 completions, only a note that there are many is shown instead
                // of the list.
                if (!choices.isEmpty()) {
                    out.add(Component.m_237113_("    ")
                            .m_7220_(choices.size() > MAX_CHOICES
                                    ? Component.m_237115_("zenrovel.help.choices.many")
                                    : Component.m_237110_("zenrovel.help.choices", String.join(", ", choices)))
                            .m_130940_(ChatFormatting.GRAY));
                }
            }
        }

        Component output = Component.m_237115_(e.langKey() + ".out").m_130940_(ChatFormatting.WHITE);
        // The command's ".out" text is placed inside the grey "output" line, kept white so it
        // stands out.
        out.add(Component.m_237110_("zenrovel.help.out", output).m_130940_(ChatFormatting.GRAY));

        out.add(Component.m_237115_("zenrovel.help.examples").m_130940_(ChatFormatting.GRAY));
        for (String example : e.examples) {
            // Each example gets the same head as the syntax, so alias users see "/sz ..." and
            // client commands see a bare slash.
            String text = head + example;
            // Examples of a locked command are not clickable.
            if (locked) {
                out.add(Component.m_237113_("  " + text).m_130940_(ChatFormatting.GRAY));
                continue;
            }
            // Clicking an example suggests the whole example into chat, arguments included,
            // without running it.
            out.add(Component.m_237113_("  ").m_7220_(Component.m_237113_(text).m_130938_(style -> style
                    .m_131140_(ChatFormatting.GOLD)
                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, text))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                            Component.m_237115_("zenrovel.help.click"))))));
        }

        Component name = Component.m_237115_(e.section.nameKey());
        // The back link runs the help for the entry's section by id, and a contents button sits
        // beside it.
        out.add(Component.m_237119_().m_7220_(run(Component.m_237113_("◀ ").m_7220_(name),
                        CMD + " help " + e.section.id,
                        Component.m_237110_("zenrovel.help.back.hover", name)))
                .m_130946_("  ")
                .m_7220_(run(Component.m_237115_("zenrovel.help.contents"), CMD + " help",
                        Component.m_237115_("zenrovel.help.contents.hover"))));
        return out;
    }

    // ---------------- parts ----------------

    /** Shown for a command the executor is not allowed to run; the command itself is not clickable. */
    public static MutableComponent lockedLine(String root, Entry e) {
        // The hover shows the full description and the operator-only notice. There is no click
        // event, so the syntax cannot be suggested.
        MutableComponent hover = Component.m_237119_().m_7220_(Component.m_237115_(e.langKey() + ".full"))
                .m_130946_("\n").m_7220_(Component.m_237115_("zenrovel.help.op.only").m_130940_(ChatFormatting.GRAY));
        MutableComponent body = Component.m_237119_().m_130938_(style -> style
                .m_131140_(ChatFormatting.GRAY)
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
        body.m_7220_(Component.m_237113_(head(root, e) + e.syntax))
                .m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237115_(e.langKey()))
                .m_7220_(Component.m_237113_(" (").m_7220_(Component.m_237115_("zenrovel.help.op.tag"))
                        .m_130946_(")").m_130940_(ChatFormatting.DARK_GRAY));
        // The "more" button still runs help with this entry's key.
        return Component.m_237119_().m_7220_(body).m_130946_(" ")
                .m_7220_(ChatUi.button("zenrovel.help.more", CMD + " help " + e.key,
                        "zenrovel.help.more.hover", e.key));
    }

    public static MutableComponent line(String root, Entry e) {
        // The hover text uses the first example, so every entry needs at least one.
        MutableComponent hover = Component.m_237119_().m_7220_(Component.m_237115_(e.langKey() + ".full"))
                .m_130946_("\n").m_7220_(Component.m_237110_("zenrovel.help.example",
                        Component.m_237113_(head(root, e) + e.examples.get(0)).m_130940_(ChatFormatting.GOLD)))
                .m_130946_("\n").m_7220_(Component.m_237115_("zenrovel.help.click").m_130940_(ChatFormatting.GRAY));

        // Clicking anywhere in the body suggests the literal prefix of the command into chat.
        MutableComponent body = Component.m_237119_().m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestion(root, e)))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
        body.m_7220_(syntax(root, e))
                .m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237115_(e.langKey()));

        // The "more" button sits outside the body, so its own click runs help for this key rather
        // than suggesting the command.
        return Component.m_237119_()
                .m_7220_(body).m_130946_(" ")
                .m_7220_(ChatUi.button("zenrovel.help.more", CMD + " help " + e.key, "zenrovel.help.more.hover", e.key));
    }

    /** Literal tokens gold, optional tokens grey, placeholders yellow. */
    static MutableComponent syntax(String root, Entry e) {
        // The head is gold, and each token is coloured in turn.
        MutableComponent out = Component.m_237119_().m_7220_(Component.m_237113_(head(root, e)).m_130940_(ChatFormatting.GOLD));
        String[] tokens = e.syntax.split(" ");
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // "[<id>" is grey, "<id>" and "<tune>|stop" are yellow, and "north|south|east|west" is
            // gold because it has neither a bracket nor an angle bracket.
            ChatFormatting colour = token.startsWith("[") ? ChatFormatting.GRAY
                    : token.contains("<") ? ChatFormatting.YELLOW : ChatFormatting.GOLD;
            out.m_7220_(Component.m_237113_((i > 0 ? " " + token : token)).m_130940_(colour));
        }
        return out;
    }

    /** The command up to its first non-literal token, for suggesting into chat. */
    public static String suggestion(String root, Entry e) {
        // With the root "/zenrovel", "nest forge work <id> [<days>]" gives "/zenrovel nest forge
        // work " and "szmusic <tune>|stop" gives "/szmusic ".
        StringBuilder out = new StringBuilder(head(root, e));
        String[] tokens = e.syntax.split(" ");
        for (int i = 0; i < tokens.length; i++) {
            // The trailing space added at the first non-literal token lets the player type the
            // argument at once. A syntax made only of literals ends without one, so "nest found"
            // gives "/zenrovel nest found".
            if (!tokens[i].matches("[a-z_]+")) {
                return out.append(i > 0 ? " " : "").toString();
            }
            out.append(i > 0 ? " " : "").append(tokens[i]);
        }
        return out.toString();
    }

    /** Client commands are typed bare, not under the main command. */
    private static String head(String root, Entry e) {
        return e.client ? "/" : root + " ";
    }

    /** A section heading; clicking it opens the section's page. */
    private static MutableComponent sectionLine(Section s, int count, boolean continued, boolean described) {
        // The count and description are added only when the contents page asks for them; paged()
        // passes 0 and false.
        Component name = Component.m_237115_(s.nameKey());
        MutableComponent label = Component.m_237113_("▸ ")
                .m_7220_(continued ? Component.m_237110_("zenrovel.help.section.more", name) : name);
        // Clicking the heading runs the section's help page, so the heading doubles as a link.
        MutableComponent line = Component.m_237119_()
                .m_7220_(label.m_130938_(style -> style
                        .m_131140_(ChatFormatting.GOLD)
                        .m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, CMD + " help " + s.id))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237110_("zenrovel.help.section.hover", name)))));
        if (count > 0) {
            line.m_7220_(Component.m_237113_(" (" + count + ")").m_130940_(ChatFormatting.GRAY));
        }
        if (described) {
            line.m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_(s.descKey()).m_130940_(ChatFormatting.GRAY));
        }
        return line;
    }

    private static MutableComponent run(Component label, String command, Component hover) {
        // The label is shown as green "[label]" and runs its command when clicked, unlike command
        // lines, which only suggest.
        return Component.m_237113_("[").m_7220_(label).m_130946_("]").m_130938_(style -> style
                .m_131140_(ChatFormatting.GREEN)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
    }

    // ---------------- Brigadier walking ----------------

    private static CommandDispatcher<CommandSourceStack> dispatcher(CommandSourceStack source) {
        // The server's command dispatcher, so help sees the same tree that the server executes.
        return source.m_81377_().m_129892_().m_82094_();
    }

    @Nullable
    private static CommandNode<CommandSourceStack> top(CommandSourceStack source) {
        // Null when the main command is not in the tree. Callers then treat every server entry as
        // unavailable.
        return dispatcher(source).getRoot().getChild("zenrovel");
    }

    /** The alias when it redirects to the main command, otherwise the main command's name. */
    public static String root(CommandSourceStack source) {
        CommandNode<CommandSourceStack> sz = dispatcher(source).getRoot().getChild(ALIAS);
        CommandNode<CommandSourceStack> top = top(source);
        // The alias is used only when its node redirects to this exact main node. If the alias
        // name belongs to something else, the main command's name is printed.
        return sz != null && top != null && sz.getRedirect() == top ? "/" + ALIAS : CMD;
    }

    /** Entries this source can use; client commands are always included. */
    public static List<Entry> visible(CommandSourceStack source) {
        CommandNode<CommandSourceStack> top = top(source);
        // Server entries need both the main node and the full literal path of their key to be
        // usable by this source. Client entries pass regardless.
        boolean root = top != null && top.canUse(source);
        return ENTRIES.stream()
                .filter(e -> e.client || (root && node(top, e.words(), source) != null))
                .toList();
    }

    /** Entries not in {@code visible}: commands this source is not allowed to run. */
    public static List<Entry> locked(List<Entry> visible) {
        // Entries are records, so contains compares them by their components. Every table entry
        // not in the visible list counts as locked.
        return ENTRIES.stream().filter(e -> !visible.contains(e)).toList();
    }

    /** The node a token sequence names, or {@code null} when the tree does not have it. */
    @Nullable
    public static CommandNode<CommandSourceStack> node(@Nullable CommandNode<CommandSourceStack> from,
                                                       List<String> words, @Nullable CommandSourceStack source) {
        // With no words left, the current node is the answer, so the walk ends at the node of the
        // last literal.
        if (from == null || words.isEmpty()) {
            return from;
        }
        // The walk is depth first in child order and returns the first full match. A literal child
        // consumes one word. An argument child consumes none and is walked through, so "nest crows
        // send" reaches "send" via the <id> argument under "crows".
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            // Branches the source cannot use are skipped; argument nodes are walked through.
            if (source != null && !child.canUse(source)) {
                continue;
            }
            CommandNode<CommandSourceStack> found = null;
            if (child instanceof LiteralCommandNode && child.getName().equals(words.get(0))) {
                found = node(child, words.subList(1, words.size()), source);
            } else if (child instanceof ArgumentCommandNode) {
                found = node(child, words, source);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---------------- suggestions ----------------

    @Nullable
    private static ArgumentCommandNode<CommandSourceStack, ?> argument(CommandNode<CommandSourceStack> from, String name) {
        // The seen set stops a node that can be reached by several paths from being expanded
        // twice. Redirects are not followed, because only child lists are read.
        Deque<CommandNode<CommandSourceStack>> queue = new ArrayDeque<>(from.getChildren());
        Set<CommandNode<CommandSourceStack>> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            CommandNode<CommandSourceStack> n = queue.poll();
            if (!seen.add(n)) {
                continue;
            }
            if (n instanceof ArgumentCommandNode<CommandSourceStack, ?> a && a.getName().equals(name)) {
                return a;
            }
            queue.addAll(n.getChildren());
        }
        return null;
    }

    /** Real completions, so the help cannot drift from what the command accepts. */
    private static List<String> suggestions(CommandSourceStack source, ArgumentCommandNode<CommandSourceStack, ?> arg) {
        // Only arguments with their own suggestion provider are queried, so built-in types such as
        // integers show their range but no choices.
        if (arg.getCustomSuggestions() == null) {
            return List.of();
        }
        // Asked with an empty context; providers that fail or are not ready give no choices.
        try {
            CommandDispatcher<CommandSourceStack> d = dispatcher(source);
            // The context is built at the root with empty input at cursor 0. getNow(null) takes
            // the result only if it has already finished, so a provider that answers later gives
            // no choices.
            Suggestions s = arg.listSuggestions(new CommandContextBuilder<>(d, source, d.getRoot(), 0)
                    .build(""), new SuggestionsBuilder("", 0)).getNow(null);
            return s == null ? List.of() : s.getList().stream().map(Suggestion::getText).toList();
        } catch (Exception ex) {
            return List.of();
        }
    }

    private static List<String> tunes() {
        List<String> out = new ArrayList<>();
        // Tune ids are listed in index order from 0 to COUNT - 1, followed by "stop", which
        // matches the "<tune>|stop" syntax.
        for (int i = 0; i < BloodMoonTunes.COUNT; i++) {
            out.add(BloodMoonTunes.id(i));
        }
        out.add("stop");
        return out;
    }

    private static List<String> topics(CommandSourceStack source) {
        // Insertion order is kept, with section ids first, then "all", then the visible keys.
        // Duplicates are dropped, and section aliases are not offered.
        Set<String> out = new LinkedHashSet<>();
        for (Section s : Section.values()) {
            out.add(s.id);
        }
        out.add("all");
        visible(source).forEach(e -> out.add(e.key));
        return List.copyOf(out);
    }

    // ---------------- matching ----------------

    /**
     * The longest entry key made of the typed words that occur in any entry key; other words
     * are ignored.
     */
    @Nullable
    public static Entry find(List<Entry> entries, List<String> typed) {
        // Words that appear in no key are dropped, then the longest leading run is tried first.
        // "please nest info 1" becomes ["nest", "info"] and matches "nest info". Only leading runs
        // are tried, so "info nest" matches nothing.
        Set<String> known = new HashSet<>();
        entries.forEach(e -> known.addAll(e.words()));
        List<String> words = typed.stream().filter(known::contains).toList();
        for (int k = words.size(); k > 0; k--) {
            String key = String.join(" ", words.subList(0, k));
            for (Entry e : entries) {
                if (e.key.equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The server-side entry whose key is the longest prefix of the given literals. */
    @Nullable
    public static Entry covering(List<String> literals) {
        // Client entries are skipped. Given ["nest", "forge", "work", "extra"], it tries the
        // four-word key and then finds "nest forge work".
        for (int k = literals.size(); k > 0; k--) {
            String key = String.join(" ", literals.subList(0, k));
            for (Entry e : ENTRIES) {
                if (!e.client && e.key.equals(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    private static List<Entry> search(List<Entry> entries, List<String> typed) {
        // Numeric words are dropped first, so page numbers do not block a match. Every remaining
        // word must be the start of some key word, so "raid sc" finds "raid scout".
        List<String> words = typed.stream().filter(w -> number(w) <= 0).toList();
        if (words.isEmpty()) {
            return List.of();
        }
        return entries.stream()
                .filter(e -> words.stream().allMatch(w -> e.words().stream().anyMatch(k -> k.startsWith(w))))
                .toList();
    }

    private static int count(List<Entry> entries, Section s) {
        // Used only by the contents page to show each section's count.
        return (int) entries.stream().filter(e -> e.section == s).count();
    }

    private static int number(String word) {
        // Only one to three digits count, so "007" gives 7 while "1000" and "-1" give 0. Callers
        // test for a value above 0, so "0" is never taken as a page.
        if (!word.matches("\\d{1,3}")) {
            return 0;
        }
        return Integer.parseInt(word);
    }
}
