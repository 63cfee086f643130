package com.zenrovel.nest.secret;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.Tags;

/**
 * Chronicle: a book on the study lectern, written day by day while the nest lives. Quiet days are gathered
 * into one "quiet" line with the ore dug meanwhile; a day on which something happens gets its own line with
 * a limited number of events; a volume keeps at most 99 lines. When the placed book is taken away, the next
 * volume begins.
 */
public final class Chronicle {
    private Chronicle() {
    }

    /** how many lines one volume keeps */
    public static final int MAX_LINES = 99;
    /** base limit of events for one day (scribes raise it) */
    public static final int MAX_EVENTS = 6;
    public static final int QUIET_MAX_DAYS = 30;
    /** from how many ore a day is "rich" */
    public static final int RICH = 64;
    /** hard ceiling when loading, to not swell nbt */
    public static final int MAX_EVENTS_ALL = 10;

    public static final String TAG = "zenrovel_chronicle";
    public static final double READER_RADIUS = 8.0;
    public static final long LECTERN_BACK = 24000L;
    public static final String QUIET = "quiet";
    public static final String VOLUME = "volume";

    /** raw events, not text: the book builds its lines from them when it is written */
    public record Event(String code, int a, int b, String s) {
    }

    public record Line(long from, long to, List<Event> events) {
    }

    public static boolean on() {
        return SZConfig.secretsChronicle();
    }

    public static final class State {
        /** our keys, the rest is foreign nbt, saved as-is @see NestNbt */
        private static final Set<String> KEYS = Set.of("Vol", "Rev", "Lines", "Today", "Quiet", "Book");

        public int vol = 1;
        /** grows with every added line; compared cheaply with the revision of the book on the lectern */
        public int rev;
        public final List<Line> lines = new ArrayList<>();
        /** current open day; -1 = no events yet */
        public long todayDay = -1;
        public final List<Event> today = new ArrayList<>();
        /** current quiet stretch; -1 = none */
        public long quietFrom = -1;
        public long quietTo = -1;
        public int quietOre;
        /** last revision we put on the lectern; -1 = there is no book */
        public int bookRev = -1;
        /** whether our book was put on the lectern */
        public boolean bookPut;
        /** since when the lectern spot stands empty; the lectern is put back after LECTERN_BACK */
        public long bookMissing = -1;
        /** NBT of unknown mods; saved as-is @see NestNbt */
        private CompoundTag unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            // Missing or non-positive volume numbers fall back to 1, so the title page never shows
            // volume 0.
            this.vol = Math.max(1, tag.m_128441_("Vol") ? tag.m_128451_("Vol") : 1);
            this.rev = tag.m_128451_("Rev");
            this.lines.clear();
            // Type 10 reads only compound entries; entries of any other type are skipped.
            for (Tag t : tag.m_128437_("Lines", 10)) {
                CompoundTag line = (CompoundTag) t;
                this.lines.add(new Line(line.m_128454_("D"), line.m_128454_("To"), events(line)));
            }
            // Trims saved data to MAX_LINES, keeping the newest lines, in case the list was saved
            // longer.
            while (this.lines.size() > MAX_LINES) {
                lines.remove(0);
            }
            CompoundTag today = tag.m_128469_("Today");
            this.todayDay = today.m_128441_("Day") ? today.m_128454_("Day") : -1;
            this.today.clear();
            this.today.addAll(events(today));
            CompoundTag quiet = tag.m_128469_("Quiet");
            this.quietFrom = quiet.m_128441_("From") ? quiet.m_128454_("From") : -1;
            this.quietTo = quiet.m_128441_("To") ? quiet.m_128454_("To") : -1;
            this.quietOre = Math.max(0, quiet.m_128451_("Ore"));
            CompoundTag book = tag.m_128469_("Book");
            this.bookRev = book.m_128441_("Ver") ? book.m_128451_("Ver") : -1;
            this.bookPut = book.m_128471_("Put");
            this.bookMissing = book.m_128441_("Missing") ? book.m_128454_("Missing") : -1;
            // Keys not in KEYS are kept so that save() writes them back unchanged.
            this.unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            tag.m_128405_("Vol", vol);
            tag.m_128405_("Rev", rev);
            ListTag LINES = new ListTag();
            for (Line line : lines) {
                CompoundTag tag1 = new CompoundTag();
                tag1.m_128356_("D", line.from());
                tag1.m_128356_("To", line.to());
                putEvents(tag1, line.events());
                LINES.add(tag1);
            }
            tag.m_128365_("Lines", LINES);
            CompoundTag today = new CompoundTag();
            today.m_128356_("Day", todayDay);
            putEvents(today, this.today);
            tag.m_128365_("Today", today);
            CompoundTag quiet = new CompoundTag();
            quiet.m_128356_("From", quietFrom);
            quiet.m_128356_("To", quietTo);
            quiet.m_128405_("Ore", quietOre);
            tag.m_128365_("Quiet", quiet);
            CompoundTag book = new CompoundTag();
            book.m_128405_("Ver", bookRev);
            book.m_128379_("Put", bookPut);
            book.m_128356_("Missing", bookMissing);
            tag.m_128365_("Book", book);
            return tag;
        }

        /** whether there is anything to save */
        public boolean saved() {
            // A state still at its defaults reports false, so it need not be written at all.
            return vol != 1 || rev != 0 || !lines.isEmpty() || todayDay >= 0 || quietFrom >= 0 || bookPut
                    || bookMissing >= 0 || !unknown.m_128456_();
        }

        /** moves every stored day back by the given number of days */
        public void shift(int days) {
            // Events keep their data; only their days move. Days that become negative stay as they
            // are.
            this.lines.replaceAll(line -> new Line(line.from() - days, line.to() - days, line.events()));
            if (todayDay >= 0) {
                todayDay -= days;
            }
            if (quietFrom >= 0) {
                quietFrom -= days;
                // quietTo moves together with quietFrom, so the length of the stretch stays the
                // same.
                quietTo -= days;
            }
        }

        /** the last day whose fate we already closed: the end of the last line that tells about a day, not about a volume */
        long rolledTo() {
            long last = -1;
            // Scans from the newest line back and stops at the first line that is not a lone
            // "volume" marker, so a fresh volume still remembers which days were already written.
            for (int i = lines.size() - 1; i >= 0 && last < 0; i--) {
                List<Event> events = lines.get(i).events();
                if (events.size() != 1 || !"volume".equals(events.get(0).code())) {
                    last = lines.get(i).to();
                }
            }
            // The open quiet stretch also counts as closed, so a day already added to it is not
            // counted twice; -1 means nothing is written yet.
            return Math.max(last, quietTo);
        }

        private static List<Event> events(CompoundTag tag) {
            ListTag codes = tag.m_128437_("E", 8);
            ListTag texts = tag.m_128437_("S", 8);
            int[] amounts = tag.m_128465_("A");
            List<Event> events = new ArrayList<>();
            // Loading keeps at most MAX_EVENTS_ALL events per entry, however many were saved.
            for (int i = 0; i < codes.size() && events.size() < MAX_EVENTS_ALL; i++) {
                // The amounts are packed in pairs: event i reads a from slot 2i and b from slot
                // 2i+1. A short array gives 0, and a missing text gives "".
                events.add(new Event(codes.m_128778_(i), 2 * i < amounts.length ? amounts[2 * i] : 0,
                        2 * i + 1 < amounts.length ? amounts[2 * i + 1] : 0,
                        i < texts.size() ? texts.m_128778_(i) : ""));
            }
            return events;
        }

        private static void putEvents(CompoundTag tag, List<Event> events) {
            ListTag codes = new ListTag();
            ListTag texts = new ListTag();
            // Two ints per event, in the same order that events() reads them back.
            int[] amounts = new int[2 * events.size()];
            for (int i = 0; i < events.size(); i++) {
                Event event = events.get(i);
                codes.add(StringTag.m_129297_(event.code()));
                texts.add(StringTag.m_129297_(event.s()));
                amounts[2 * i] = event.a();
                amounts[2 * i + 1] = event.b();
            }
            tag.m_128365_("E", codes);
            tag.m_128385_("A", amounts);
            tag.m_128365_("S", texts);
        }
    }

    /* --- recording: raw codes, not text */

    /** records an event for the given day; a new day first writes out the previous open one. day: full ModDays.day. */
    public static void note(Nest nest, long day, String code, int amount, int second, String text) {
        if (!on() || nest.dissolved || !nest.isAlive()) {
            return;
        }
        State c = nest.chronicle;
        // A note for an older day than the open one also replaces the open day, and its events are
        // dropped unwritten because the close only runs for an earlier day.
        if (c.todayDay != day) {
            // the previous open day is written before its events are cleared
            if (!c.today.isEmpty() && c.todayDay >= 0 && c.todayDay < day) {
                close(c, c.todayDay);
            }
            c.today.clear();
            c.todayDay = day;
        }
        // at most maxEvents per day; otherwise the book swells in one place
        if (c.today.size() < maxEvents(nest)) {
            // the text is stored as-is (usually a player name), null as empty
            c.today.add(new Event(code, amount, second, text == null ? "" : text));
        }
    }

    /** how many events a nest writes per day: base {@link #MAX_EVENTS}, plus one per scribe while the study is in state 2 */
    public static int maxEvents(Nest nest) {
        Extra study = NestExtras.of(nest, "study");
        // Scribes add to the limit only while the study is in state 2; with 3 scribes a day holds
        // 9 events.
        return MAX_EVENTS + (study != null && study.state == 2
                ? Hands.count(nest, Trade.SCRIBE) : 0);
    }

    /** adds to the amount of today's event with this code, or notes a new one */
    public static void bump(Nest nest, long day, String code, int more) {
        if (!on() || nest.dissolved || !nest.isAlive()) {
            return;
        }
        State c = nest.chronicle;
        // Only today's open day is searched; for any other day this falls through to note(), which
        // opens that day.
        if (c.todayDay == day) {
            for (int i = 0; i < c.today.size(); i++) {
                Event event = c.today.get(i);
                if (event.code().equals(code)) {
                    // Only the first event with this code grows; a and b are added without an
                    // overflow check.
                    c.today.set(i, new Event(code, event.a() + more, event.b(), event.s()));
                    return;
                }
            }
        }
        note(nest, day, code, more, 0, "");
    }

    public static void note(ServerLevel level, Nest nest, String code, int amount, int second, String text) {
        note(nest, day(level), code, amount, second, text);
    }

    public static long day(ServerLevel level) {
        return ModDays.day(level);
    }

    /* --- hooks */

    public static void raid(ServerLevel level, Nest nest, List<UUID> stole, int stones, int bread) {
        if (!on()) return;
        // Only the first thief is named; with nobody listed the text is empty and the book shows
        // "someone".
        String who = stole.isEmpty() ? "" : name(level.m_7654_(), stole.get(0));
        note(level, nest, stones > 0 ? "raid" : "raid_none", stones, bread, who);
    }

    public static void forged(Nest nest, long day, int want, int draw) {
        if (want > 0) note(nest, day, "forged", want, 0, "");
        if (draw > 0) note(nest, day, "diamond_forged", draw, 0, "");
    }

    public static void dug(Nest nest, long day, ItemStack gift) {
        if (gift.m_204117_(Tags.Items.GEMS_DIAMOND)) {
            note(nest, day, "diamond_dug", gift.m_41613_(), 0, "");
        }
    }

    public static void crowBrought(ServerLevel level, Nest nest, ItemStack stack) {
        if (stack.m_204117_(Tags.Items.GEMS_DIAMOND)) {
            note(level, nest, "diamond_crow", stack.m_41613_(), 0, "");
        }
    }

    public static void died(ServerLevel level, Nest nest, boolean zombie, @Nullable UUID killedBy) {
        if (!on()) return;
        note(level, nest, zombie ? "smith_died" : "butcher_died", 0, 0,
                killedBy == null ? "" : name(level.m_7654_(), killedBy));
    }

    public static void stage(Nest nest) {
        note(nest, nest.stageDay, "stage", nest.stage, 0, "");
    }

    public static void moon(ServerLevel level) {
        if (!on()) return;
        long day = day(level);
        for (Nest nest : NestManager.nests(level)) {
            if (nest.state == NestState.ACTIVE && !nest.dissolved) {
                note(nest, day, "moon", 0, 0, "");
            }
        }
    }

    /** player name by uuid: online - as is, otherwise from the profile cache; "" when unknown or there is no uuid. */
    public static String name(MinecraftServer server, @Nullable UUID who) {
        // Returns "" instead of failing when the server or the uuid is missing.
        if (who == null || server == null) return "";
        ServerPlayer online = server.m_6846_().m_11259_(who);
        if (online != null) return online.m_6302_();
        GameProfileCache cache = server.m_129927_();
        return cache == null ? "" : cache.m_11002_(who).map(GameProfile::getName).orElse("");
    }

    /**
     * The nest is being destroyed: writes "destroyed by X" as the last event of the day and closes the day.
     * X is a player name, or empty.
     */
    public static void last(ServerLevel level, Nest nest, String byWhom) {
        if (!on() || nest.dissolved || !nest.isAlive()) return;
        long day = day(level);
        // note() may drop the event when the day is full; the code below makes sure it ends up as
        // the last entry anyway.
        note(nest, day, "destroyed", nest.stage, 0, byWhom);
        State c = nest.chronicle;
        Event destroyed = new Event("destroyed", nest.stage, 0, byWhom == null ? "" : byWhom);
        // When today is empty or belongs to another day, note() has just opened this day with
        // "destroyed" as its only event, and nothing is closed here.
        if (c.todayDay == day && !c.today.isEmpty()) {
            // "destroyed" must be the last event of the day, even when the day was already full
            if (!c.today.get(c.today.size() - 1).equals(destroyed)) {
                c.today.set(c.today.size() - 1, destroyed);
            }
            close(c, day);
            c.today.clear();
            // if our volume lies on the study lectern, refresh it right away with the final day
            Extra study = NestExtras.of(nest, "study");
            BlockPos at = study != null && study.state == 2 ? study.lecternPos() : null;
            // The book is rewritten only if our current volume is the one on the lectern and no
            // player is reading nearby, the same rules as the upkeep in lectern().
            if (at != null && NestAccess.loadedAround(level, at) && !readerNear(level, at)
                    && NestAccess.blockEntity(level, at) instanceof LecternBlockEntity lectern
                    && lectern.m_59567_() && isVolume(lectern.m_59566_(), nest, c.vol)) {
                lectern.m_59536_(book(nest));
                c.bookRev = c.rev;
            }
        }
    }

    /* --- the flow: day by day; what does not happen is counted ----------------------------------- */

    /**
     * Ends a day: writes the day's events as a line, or adds the day to the quiet stretch. A day that is
     * already written is skipped. day - full ModDays.day.
     */
    public static void dayEnd(Nest nest, long day) {
        if (!on() || day < 0) return;
        State c = nest.chronicle;
        // Guards against a day being ended twice, for example after a reload or a repeated tick,
        // which would add a duplicate line or double the quiet ore.
        if (day <= c.rolledTo()) {
            // this day is already written
            return;
        }
        // Only an earlier day is written here; a today list already holding this same day stays
        // open, so its events and a "rich" entry land in one line.
        if (!c.today.isEmpty() && c.todayDay >= 0 && c.todayDay < day) {
            // an earlier day is still open: write it first
            close(c, c.todayDay);
            c.today.clear();
        }
        // a day with at least RICH ore dug counts as an event
        int dug = nest.oreStore.day == day ? nest.oreStore.dayDug : 0;
        if (dug >= RICH) {
            if (c.todayDay != day) {
                c.today.clear();
                c.todayDay = day;
            }
            // The "rich" entry obeys the same per-day limit, so a full day keeps its events and
            // drops the ore note.
            if (c.today.size() < maxEvents(nest)) {
                c.today.add(new Event("rich", dug, 0, ""));
            }
        }
        if (c.todayDay == day && !c.today.isEmpty()) {
            close(c, day);
            c.today.clear();
        } else {
            if (c.quietFrom < 0) {
                c.quietFrom = day;
                c.quietOre = 0;
            }
            c.quietTo = day;
            // Widened to long and capped, so a long stretch of heavy digging stays at
            // Integer.MAX_VALUE instead of wrapping negative.
            c.quietOre = (int) Math.min(Integer.MAX_VALUE, (long) c.quietOre + dug);
            // The stretch is inclusive: from day 10 to day 39 is 30 days, so it closes on the 30th
            // quiet day and the next one starts a new stretch.
            if (c.quietTo - c.quietFrom + 1 >= QUIET_MAX_DAYS) {
                closeQuiet(c);
            }
        }
    }

    /** closes day d: first the open quiet stretch (if it exists), then d itself. the order is respected: there it was quiet, and then something happened on d. */
    private static void close(State c, long day) {
        // The quiet stretch goes first so the lines stay in day order: quiet days 5 to 9, then the
        // eventful day 10.
        closeQuiet(c);
        add(c, new Line(day, day, List.copyOf(c.today)));
    }

    /** the open quiet stretch closed into a full line (quiet a - quiet b, ore count). */
    private static void closeQuiet(State c) {
        if (c.quietFrom >= 0) {
            // The max guards against a stretch whose end was never set, so a line never runs
            // backwards.
            add(c, new Line(c.quietFrom, Math.max(c.quietFrom, c.quietTo),
                    List.of(new Event("quiet", c.quietOre, 0, ""))));
        }
        // The fields are reset even when no stretch was open, so a half-set stretch never
        // survives.
        c.quietFrom = -1;
        c.quietTo = -1;
        c.quietOre = 0;
    }

    private static void add(State c, Line line) {
        c.lines.add(line);
        // The oldest lines are dropped first; the book keeps only the newest MAX_LINES days.
        while (c.lines.size() > MAX_LINES) {
            c.lines.remove(0);
        }
        // rev counts added lines, so the lectern book is rewritten only when it changed
        c.rev++;
    }

    /* --- a new volume ---------------- */

    public static void newVolume(Nest nest, long day) {
        State c = nest.chronicle;
        c.vol++;
        c.lines.clear();
        // The volume marker is itself a line, so it also bumps rev and shows as the first page
        // after the title; rolledTo skips it.
        add(c, new Line(day, day, List.of(new Event("volume", c.vol, 0, ""))));
    }

    /* --- the book: a title page, then one page per line --------- */

    public static List<Component> pages(Nest nest) {
        State c = nest.chronicle;
        List<Component> pages = new ArrayList<>(c.lines.size() + 1);
        pages.add(Component.m_237110_("zenrovel.chronicle.title", String.valueOf(c.vol)));
        for (Line line : c.lines) {
            pages.add(page(line));
        }
        return pages;
    }

    public static Component page(Line line) {
        MutableComponent page = Component.m_237113_("");
        page.m_7220_(line.from() == line.to()
                ? Component.m_237110_("zenrovel.chronicle.day", String.valueOf(line.from()))
                : Component.m_237110_("zenrovel.chronicle.days",
                String.valueOf(line.from()), String.valueOf(line.to())));
        for (Event event : line.events()) {
            page.m_130946_("\n").m_7220_(event(event));
        }
        return page;
    }

    public static Component event(Event e) {
        Component name = e.s().isEmpty()
                ? Component.m_237115_("zenrovel.chronicle.someone") : Component.m_237113_(e.s());
        String a = String.valueOf(e.a());
        String b = String.valueOf(e.b());
        return switch (e.code()) {
            case "raid" -> Component.m_237110_("zenrovel.chronicle.e.raid", name, a, b);
            case "raid_none" -> Component.m_237110_("zenrovel.chronicle.e.raid_none", name, b);
            case "escaped" -> e.s().isEmpty()
                    ? Component.m_237110_("zenrovel.chronicle.e.escaped.nobody", a)
                    : Component.m_237110_("zenrovel.chronicle.e.escaped", a, name);
            case "moon" -> Component.m_237115_("zenrovel.chronicle.e.moon");
            case "quiet" -> Component.m_237110_("zenrovel.chronicle.quiet", a);
            case "smith_died", "butcher_died", "destroyed"
                    -> Component.m_237110_("zenrovel.chronicle.e." + e.code(), name);
            case "hollow", "trophy_taken", "scribe_died", "captain_slain", "cowboy_died", "warden_died",
                 "cart_lost_home", "garden_robbed"
                    -> Component.m_237110_("zenrovel.chronicle.e." + e.code(), name);
            case "captain_named" -> Component.m_237115_("zenrovel.chronicle.e.captain_named");
            case "scribe_new", "room_slaughter", "room_infirmary", "room_stable", "room_trophy",
                 "room_mushroom", "room_lumber", "garden_planted", "hq_built", "cowboy_new", "warden_new",
                    "vraid_none"
                    -> Component.m_237115_("zenrovel.chronicle.e." + e.code());
            case "trap" -> Component.m_237110_("zenrovel.chronicle.e.trap", name,
                    Component.m_237115_("zenrovel.chronicle.trap."
                            + (e.a() == Extra.KINDS.indexOf("gravel") ? "gravel" : "pit")));
            case "pile" -> Component.m_237110_("zenrovel.chronicle.e.pile", name);
            case "cured" -> Component.m_237110_("zenrovel.chronicle.e.cured", name);
            case "zombie_mortar" -> Component.m_237110_("zenrovel.chronicle.e.zombie_mortar",
                    Component.m_237115_("zenrovel.side." + (e.s().isEmpty() ? "n" : e.s())));
            // a learned lesson: the defence kind is stored by id, shown by its translated name
            case "lesson" -> {
                DefenceKind kind = DefenceKind.byId(e.a());
                yield Component.m_237110_("zenrovel.chronicle.e.lesson",
                        kind != null ? Component.m_237115_(kind.nameKey()) : Component.m_237113_(a));
            }
            // every other event shows its amount
            default -> Component.m_237110_("zenrovel.chronicle.e." + e.code(), a);
        };
    }

    /**
     * Builds the written book of the nest's current volume. It is marked with the nest id and the volume,
     * so that {@link #isVolume} recognises it on the lectern and a book of another nest is left alone.
     */
    public static ItemStack book(Nest nest) {
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", "Nest Chronicle");
        tag.m_128359_("author", "???");
        tag.m_128405_("generation", 3); // tattered
        ListTag pages = new ListTag();
        for (Component page : pages(nest)) {
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(page)));
        }
        tag.m_128365_("pages", pages);
        CompoundTag mark = new CompoundTag();
        mark.m_128405_("Nest", nest.id);
        mark.m_128405_("Vol", nest.chronicle.vol);
        tag.m_128365_(TAG, mark);
        // the custom name shows the volume, not in italics
        stack.m_41714_(Component.m_237110_("item.zenrovel.chronicle", String.valueOf(nest.chronicle.vol))
                .m_130938_(s -> s.m_131155_(false)));
        return stack;
    }

    /** recognize our book by its mark: the key of the correct nest and volume. */
    public static boolean isVolume(ItemStack stack, Nest nest, int vol) {
        CompoundTag tag = stack.m_41783_();
        // Type 10 requires the mark to be a compound; a book without it is never taken for ours.
        if (tag == null || !tag.m_128425_(TAG, 10)) {
            return false;
        }
        CompoundTag mark = tag.m_128469_(TAG);
        // A book of the same nest but an older volume does not match, so it is left on the lectern
        // as a foreign book.
        return mark.m_128451_("Nest") == nest.id && mark.m_128451_("Vol") == vol;
    }

    /* --- lectern upkeep ---------------------------------------- */

    /**
     * Keeps the chronicle on the study lectern: puts the book on an empty lectern, rewrites our volume when
     * new lines were added, begins a new volume when our placed book was taken, and puts the lectern back
     * some time after it disappeared. A foreign book on the lectern is left alone. Nothing is done while a
     * player is near.
     */
    public static void lectern(ServerLevel level, Nest nest, NestLayout layout, long from) {
        if (!on()) return;
        Extra study = NestExtras.of(nest, "study");
        BlockPos at = study != null && study.state == 2 ? study.lecternPos() : null;
        if (at == null || !NestAccess.loadedAround(level, at) || readerNear(level, at)) {
            return;
        }
        State c = nest.chronicle;
        BlockState made = NestAccess.state(level, at);
        BlockEntity be = NestAccess.blockEntity(level, at);
        if (made == null) {
            return;
        }
        if (!(made.m_60734_() instanceof LecternBlock) || !(be instanceof LecternBlockEntity lectern)) {
            // no lectern here
            if (!OpSafety.airLike(made) || be != null) {
                // something else stands there: leave it
                c.bookMissing = -1;
                return;
            }
            // the spot is empty: after LECTERN_BACK put the lectern back, placed as if by a mob
            if (c.bookMissing < 0) {
                // The first empty sighting only starts the timer; the lectern returns after
                // LECTERN_BACK more ticks.
                c.bookMissing = from;
                return;
            }
            BlockState want = study.fillAt(at.m_121878_());
            if (from - c.bookMissing < LECTERN_BACK || want == null
                    || !level.m_45752_(want, at, CollisionContext.m_82749_())) {
                return;
            }
            if (NestMaterializer.watched(NestManager.watchers(level, nest), new BoundingBox(at))) {
                // never place it while someone watches
                return;
            }
            Mob phantom = NestManager.phantom(level);
            phantom.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            if (OpSafety.placeWithEvent(level, at, want, phantom)) {
                c.bookMissing = -1;
            }
            return;
        }
        c.bookMissing = -1;
        if (lectern.m_59567_()) {
            if (isVolume(lectern.m_59566_(), nest, c.vol)) {
                // our volume: rewrite it only when new lines were added
                c.bookPut = true;
                if (c.bookRev != c.rev) {
                    lectern.m_59536_(book(nest));
                    c.bookRev = c.rev;
                }
            }
            // a foreign book is left alone
            return;
        }
        // the lectern is empty
        if (c.bookPut) {
            // our book was taken: the taken volume stays with whoever has it, a new one begins
            c.bookPut = false;
            // The new volume is not placed on this pass; the next pass finds the lectern empty
            // with bookPut false and places it.
            newVolume(nest, day(level));
            return;
        }
        lectern.m_59536_(book(nest));
        // mark the lectern block as holding a book, so its state and the neighbours see it
        LecternBlock.m_269306_(null, level, at, made, true);
        c.bookPut = true;
        c.bookRev = c.rev;
    }

    /** whether a real player is within READER_RADIUS of the lectern */
    private static boolean readerNear(ServerLevel level, BlockPos at) {
        double r2 = READER_RADIUS * READER_RADIUS;
        for (ServerPlayer player : level.m_6907_()) {
            if (NestManager.isRealPlayer(player) && player.m_20275_(
                    at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5) <= r2) {
                return true;
            }
        }
        return false;
    }
}
