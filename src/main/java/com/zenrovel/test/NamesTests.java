/*
 * Game tests that check the mercenary name tables in the English and Russian language files, how a
 * saved name index and a mercenary kind become a displayed name, the hidden thanks page in the
 * handbook, and that the friends' nicks stay out of openly readable text while the mod credits
 * still carry them. Each test calls setup, then runs its body through ZenroVelTests.whenLoaded,
 * either collecting failures in a problems list or asserting step by step, and ends with a success
 * call. The helpers are shared: name reads one indexed key from a language map, crc fingerprints
 * names 0..23, loaded rebuilds a mercenary from a saved tag, and tickInventory advances a player
 * tick by tick.
 */
package com.zenrovel.test;

import com.zenrovel.book.Handbook;
import com.zenrovel.book.HandbookChapters;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.command.HelpCommands;
import com.zenrovel.merc.Friends;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.reward.ModAdvancements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.CRC32;

import net.minecraft.advancements.Advancement;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, the template name in each test is used as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NamesTests {

    /**
     * The single structure template that all five tests run in.
     */
    private static final String ARENA = "arena";

    // CRC32 of the names 0..23 as they were in 1.9.9.1.
    private static final long OLD_EN_CRC = 2_000_846_620L;
    /**
     * Paired with the English value above and compared with crc(); any edit, reorder or blank
     * among names 0..23 in either language changes the checksum and fails the test.
     */
    private static final long OLD_RU_CRC = 2_123_075_887L;

    /**
     * The 40 names expected at keys 24..63 in ru_ru: list position i belongs to key 24 + i, so
     * position 0 is key 24 and position 39 is key 63.
     */
    private static final List<String> NEW_RU = List.of(
            "Добрыня", "Ратибор", "Святослав", "Всеволод", "Ярополк",
            "Мстислав", "Борислав", "Велимир", "Любомир", "Остромир",
            "Гордей", "Елисей", "Евсей", "Аким", "Анисим",
            "Архип", "Варфоломей", "Власий", "Гаврила", "Ерофей",
            "Ермолай", "Исай", "Карп", "Климент", "Лаврентий",
            "Мефодий", "Нестор", "Пантелей", "Парамон", "Порфирий",
            "Савва", "Селиван", "Тихон", "Трифон", "Фрол",
            "Фома", "Ферапонт", "Филат", "Евстафий", "Пахом");

    /**
     * The English counterpart, also 40 entries, so that 24 + 40 fills the table up to index 63 and
     * no further.
     */
    private static final List<String> NEW_EN = List.of(
            "Ambrose", "Anselm", "Arnold", "Bartholomew", "Benedict",
            "Bertram", "Cuthbert", "Drogo", "Eustace", "Everard",
            "Fulk", "Gervase", "Guy", "Herbert", "Hubert",
            "Ingram", "Jocelin", "Lionel", "Mauger", "Nicholas",
            "Osmund", "Payn", "Ranulf", "Reginald", "Richard",
            "Rolf", "Serlo", "Theobald", "Thurstan", "Ulric",
            "Wymond", "Turold", "Alan", "Henry", "Stephen",
            "Thomas", "Martin", "Adam", "Humphrey", "Laurence");

    /**
     * Compared character for character with the "credits" element of the mod metadata, so case and
     * spacing both matter.
     */
    private static final String CREDITS = "Thanks to FROSTWICK and marrowby, who helped build and test the mod";

    // Words that no openly readable text may contain.
    private static final List<String> SECRET = List.of(
            "frostwick", "marrowby", "yang-zi", "тхэквондо", "taekwondo");

    /**
     * Every test calls this before its whenLoaded body.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * A missing key yields an empty string rather than null, so callers see a blank name; for
     * example, n = 64 returns "" when no name 64 exists.
     */
    private static String name(Map<String, String> lang, int n) {
        return lang.getOrDefault("zenrovel.merc.name." + n, "");
    }

    /**
     * Names are joined with "|" before hashing, so ["A", "B"] becomes "A|B"; the separator means
     * that moving a letter from one name to the next still changes the checksum, and a missing
     * name still takes a slot as an empty string.
     */
    private static long crc(Map<String, String> lang) {
        List<String> old = new ArrayList<>();
        for (int n = 0; n < 24; n++) old.add(name(lang, n));
        CRC32 crc = new CRC32();
        crc.update(String.join("|", old).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    // Builds a mercenary from saved NBT with the given Name index and kind, without spawning it.
    private static Mercenary loaded(GameTestHelper h, CompoundTag tag, int name, MercKind kind) {
        CompoundTag copy = tag.m_6426_();
        copy.m_128405_("Name", name);
        // Kind is stored as the enum's ordinal in a byte, so the kind that loads back depends on
        // MercKind's declaration order.
        copy.m_128344_("Kind", (byte) kind.ordinal());
        // A null entity fails the test here, before the load call below would use it.
        Mercenary merc = ModEntities.MERCENARY.get().m_20615_(h.m_177100_());
        h.m_246336_(merc != null, "No mercenary made");
        merc.m_20258_(copy);
        return merc;
    }

    // Ages the player and ticks his inventory, as server ticks would.
    private static void tickInventory(ServerPlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The age counter and the inventory tick advance once per loop, so they stay in step;
            // 60 iterations amount to three seconds at 20 ticks per second.
            player.f_19797_++;
            player.m_150109_().m_36068_();
        }
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_names", m_177042_ = 100)
    public static void mercNamesAreSixtyFour(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> problems = new ArrayList<>();
            h.m_246336_(true, "NAMES 64");

            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");

            // Each language has 64 names, none blank and none repeated.
            for (Map.Entry<String, Map<String, String>> lang : Map.of("en", en, "ru", ru).entrySet()) {
                // The set is rebuilt for each language, so the same name appearing in both en and
                // ru is allowed; only repeats within one language are reported.
                Set<String> seen = new HashSet<>();
                for (int n = 0; n < 64; n++) {
                    String v = name(lang.getValue(), n);
                    // A blank value skips the repeat check because of the else, but it still runs
                    // the alphabet test below, so a blank name produces two problems.
                    if (v.isBlank()) problems.add(lang.getKey() + " " + n + " blank");
                    else if (!seen.add(v)) problems.add(lang.getKey() + " " + n + " repeats " + v);
                    // The alphabet follows the locale: a Cyrillic "A" is not an "A".
                    if (!v.matches(lang.getKey().equals("ru") ? "[А-ЯЁ][а-яё]+" : "[A-Z][a-z]+"))
                        problems.add(lang.getKey() + " " + n + " not in its alphabet: " + v);
                    // No name may equal a kind's nick.
                    for (MercKind kind : MercKind.values())
                        if (kind.nick() != null && kind.nick().equalsIgnoreCase(v))
                            problems.add(lang.getKey() + " " + n + " is a nick");
                }
                // Names run 0..63; there is no 64.
                if (lang.getValue().containsKey("zenrovel.merc.name.64"))
                    problems.add(lang.getKey() + " has a name 64");
            }

            // The first 24 names are unchanged since 1.9.9.1.
            if (crc(en) != OLD_EN_CRC || crc(ru) != OLD_RU_CRC)
                problems.add("1.9.9.1's names 0..23 changed: " + Long.toHexString(crc(en)) + " / " + Long.toHexString(crc(ru)));

            // Entry i is compared with key 24 + i, so i = 0 checks key 24 against "Ambrose" and
            // "Добрыня"; a mismatch in either language reports both values.
            for (int i = 0; i < 40; i++) {
                if (!name(en, 24 + i).equals(NEW_EN.get(i)) || !name(ru, 24 + i).equals(NEW_RU.get(i)))
                    problems.add("name " + (24 + i) + ": " + name(en, 24 + i) + " / " + name(ru, 24 + i));
            }

            // 2000 draws out of 64 should reach nearly every index.
            RandomSource random = RandomSource.m_216335_(7L);
            // The fixed seed makes the draws repeatable, and each draw is an index below 64; a
            // threshold of 60 tolerates up to four indices that are never drawn.
            Set<Integer> picked = new HashSet<>();
            for (int i = 0; i < 2000; i++) picked.add(random.m_188503_(64));
            if (picked.size() < 60) problems.add("2000 picks cover " + picked.size());

            // Every collected problem is reported in one failure message, not just the first.
            h.m_246336_(problems.isEmpty(), "The names: " + problems);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_name_load", m_177042_ = 200)
    public static void savedNameIndexStaysValid(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            // The hired mercenary is saved once below, and each later load starts from that saved
            // tag with only Name and Kind replaced.
            Mercenary merc = MercTestKit.hire(h, owner, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 3, 5));

            CompoundTag tag = merc.m_20240_(new CompoundTag());
            Map<String, String> en = SecretTestKit.lang("en_us");

            // Saved indices outside 0..63 wrap around into the range.
            int[][] cases = {{23, 23}, {40, 40}, {63, 63}, {64, 0}, {-1, 63}};
            // Each pair is {saved index, expected index}: 64 becomes 0 and -1 becomes 63, which
            // matches a floor modulo of 64, while 23, 40 and 63 load unchanged.
            for (int[] c : cases) {
                Mercenary m = loaded(h, tag, c[0], MercKind.CROSSBOWMAN);
                String text = SecretTestKit.text(m.m_7755_(), en);
                // The blank check matters because a missing language key would make both sides
                // equal as empty strings.
                h.m_246336_(m.nameIndex() == c[1] && text.equals(name(en, c[1])) && !text.isBlank(),
                        "Name " + c[0] + " loads as " + m.nameIndex() + " «" + text + "», not " + c[1]);
                m.m_146870_();
            }

            // A friend kind shows its nick whatever its Name index.
            Mercenary friend = loaded(h, tag, 40, MercKind.NBHEV);
            // The friend kind keeps the saved index 40, but its displayed name is expected to be
            // the nick instead of name 40.
            h.m_246336_(friend.kind() == MercKind.NBHEV && friend.nameIndex() == 40
                            && friend.m_7755_().getString().equals("FROSTWICK"),
                    "FROSTWICK with Name 40: " + friend.kind() + " " + friend.m_7755_().getString());

            // A name tag wins over both a nick and a plain name.
            Mercenary plain = loaded(h, tag, 40, MercKind.CROSSBOWMAN);
            for (Mercenary m : List.of(friend, plain)) {
                // The same custom name is set on both the friend and the plain mercenary, and both
                // must then display it instead of a nick or an indexed name.
                m.m_6593_(Component.m_237113_("Tag Name"));
                h.m_246336_(m.m_7755_().getString().equals("Tag Name"),
                        "A name tag lost to " + m.m_7755_().getString());
                m.m_146870_();
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_thanks", m_177042_ = 200)
    public static void thanksPageAfterAFriendIsHired(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            MercTestKit.night(h);
            // The chapter count is recorded before any hire so that later checks can prove the
            // thanks page added no chapter.
            int chapters = Handbook.all().size();

            ServerPlayer owner = MercTestKit.owner(h, 1, 1, 8, 8);
            ItemStack first = new ItemStack(ModItems.HUNTER_HANDBOOK.get());
            ItemStack second = new ItemStack(ModItems.HUNTER_HANDBOOK.get());
            owner.m_150109_().m_6836_(5, first);
            owner.m_150109_().m_6836_(6, second);
            // Two books are in slots 5 and 6, and 60 ticks pass before the hire, so the first
            // check shows that ticking alone does not grant the page.
            tickInventory(owner, 60);
            h.m_246336_(!Handbook.thanks(first) && !Handbook.thanks(second)
                            && Handbook.known(first).size() == Handbook.BASIC.size()
                            && Handbook.all().size() == chapters,
                    "Before the hire: " + first.m_41783_() + ", " + second.m_41783_());

            ItemStack contract = MercTestKit.contract(MercKind.MAN_AT_ARMS);
            // The contract is for MAN_AT_ARMS, yet the friend's name on it should yield the BLIMEY
            // kind, which the next assertion checks.
            contract.m_41714_(Component.m_237113_("marrowby")); // A contract named after a friend hires that friend.
            Mercenary merc = MercTestKit.use(h, owner, contract, MercTestKit.bed(h, 3, 5));
            h.m_246336_(merc != null && merc.kind() == MercKind.BLIMEY,
                    "No marrowby: " + (merc != null ? merc.kind() : null));

            // Every handbook the owner carries now has the page.
            h.m_246336_(Handbook.thanks(first) && Handbook.thanks(second),
                    "After the hire: " + first.m_41783_() + ", " + second.m_41783_());

            // The page is not a chapter: the counts stay as they were.
            h.m_246336_(Handbook.known(first).size() == Handbook.BASIC.size()
                            && Handbook.all().size() == chapters
                            && !Handbook.all().contains("thanks")
                            && !Handbook.known(first).contains("thanks")
                            && !HandbookPages.CHAPTERS.contains("thanks"),
                    "The counts: " + Handbook.known(first) + ", " + Handbook.all().size());

            // A second attempt must change nothing: addThanks returns false on a book that already
            // has the page, and giveThanks reports zero books updated.
            h.m_246336_(!Handbook.addThanks(first) && Handbook.giveThanks(owner) == 0, "The page twice");

            // A book picked up later gets the page as well.
            ItemStack later = new ItemStack(ModItems.HUNTER_HANDBOOK.get());
            owner.m_150109_().m_6836_(7, later);
            // The book placed in slot 7 after the hire receives the page only through ticking,
            // which is what this test exercises.
            tickInventory(owner, 60);
            h.m_246336_(Handbook.thanks(later), "A later book: " + later.m_41783_());

            // Another player's books are left alone.
            ServerPlayer other = ZenroVelTests.realPlayer(h, 12, 12);
            ItemStack his = new ItemStack(ModItems.HUNTER_HANDBOOK.get());
            other.m_150109_().m_6836_(5, his);
            // The other player gets twice as many ticks, so a missing page cannot be blamed on too
            // little time; he has no friend marks, and his book must stay without the page.
            tickInventory(other, 120);
            h.m_246336_(Friends.marks(other) == 0 && !Handbook.thanks(his),
                    "Another player's book: " + his.m_41783_());

            // The thanks chapter exists but is not listed among the chapters.
            HandbookChapters.Chapter thanks = HandbookChapters.get("thanks");
            // The chapter found by id must be the THANKS constant itself, it must have five
            // entries, and it must be missing from the listed chapters.
            h.m_246336_(thanks != null && thanks.entries().size() == 5
                            && thanks == HandbookChapters.THANKS && !HandbookChapters.all().contains(thanks),
                    "The chapter: " + thanks);
            List<String> problems = new ArrayList<>();
            List<String> kinds = new ArrayList<>();
            for (HandbookChapters.Entry entry : thanks.entries()) {
                if (entry.kind() == HandbookChapters.Kind.MOB) {
                    // A mob entry id has the form "type#kind", so "a#b" splits into "a" and "b";
                    // the type must resolve to the mercenary entity, and any other shape is
                    // reported.
                    String[] parts = entry.id().split("#");
                    if (parts.length == 2 && EntityType.m_20632_(parts[0]).orElse(null) == ModEntities.MERCENARY.get())
                        kinds.add(parts[1]);
                    else problems.add("mob " + entry.id());
                }
            }
            // The order matters: NBHEV's kind must come before BLIMEY's.
            if (!kinds.equals(List.of(MercKind.NBHEV.id(), MercKind.BLIMEY.id())))
                problems.add("the two: " + kinds);

            // Title and texts exist in both languages and differ between them.
            Map<String, String> en = SecretTestKit.lang("en_us");
            Map<String, String> ru = SecretTestKit.lang("ru_ru");
            // The keys are the chapter title plus the five text keys, and each text key must also
            // be listed by textKeys().
            List<String> keys = new ArrayList<>(List.of("zenrovel.handbook.chapter.thanks"));
            for (int n = 0; n < 5; n++) {
                keys.add(HandbookChapters.textKey("thanks", n));
                if (!HandbookChapters.textKeys().contains(HandbookChapters.textKey("thanks", n)))
                    problems.add("textKeys lacks " + n);
            }
            for (String key : keys) {
                String e = en.getOrDefault(key, "");
                String r = ru.getOrDefault(key, "");
                // Missing keys read as "", so a text absent in either language fails, as does a
                // text left untranslated and identical in both.
                if (e.isBlank() || r.isBlank() || e.equals(r)) problems.add("the text " + key);
            }
            // Text 0 in English must open with one friend's nick, and text 2 in Russian with the
            // other's.
            if (!en.getOrDefault("zenrovel.handbook.text.thanks.0", "").startsWith("FROSTWICK")
                    || !ru.getOrDefault("zenrovel.handbook.text.thanks.2", "").startsWith("marrowby"))
                problems.add("the captions");

            // The thanks page never drops as a random page.
            RandomSource random = RandomSource.m_216335_(1992L);
            for (int i = 0; i < 1000; i++) {
                // Even draws pass the owner and odd draws pass null, so 500 picks cover each case;
                // the loop stops at the first thanks page so it is reported only once.
                String page = HandbookPages.pick(h.m_177100_(), i % 2 == 0 ? owner : null, random);
                if ("thanks".equals(page)) { problems.add("a page of thanks dropped"); break; }
            }

            h.m_246336_(problems.isEmpty(), "The thanks page: " + problems);
            h.m_177412_();
        });
    }

    // The nicks stay out of the help, the handbook, the tips and the open descriptions.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_secret", m_177042_ = 100)
    public static void friendsStayOutOfTheBookAndTheHelp(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            List<String> problems = new ArrayList<>();
            List<String> descs = new ArrayList<>();
            // Descriptions are checked only for kinds that are not secret; secret kinds'
            // descriptions may name the friends.
            for (MercKind kind : MercKind.values())
                if (!kind.secret()) descs.add("zenrovel.merc.kind." + kind.id() + ".desc");

            for (Map.Entry<String, Map<String, String>> lang : Map.of("en", SecretTestKit.lang("en_us"),
                    "ru", SecretTestKit.lang("ru_ru")).entrySet()) {
                int checked = 0;
                for (Map.Entry<String, String> e : lang.getValue().entrySet()) {
                    String key = e.getKey();
                    // && binds tighter than ||, so each prefix test is paired with its own
                    // exclusion; for example, "zenrovel.handbook.text.thanks.0" is skipped while
                    // any other handbook text key is checked.
                    boolean open = key.startsWith("zenrovel.help.")
                            || key.startsWith("zenrovel.handbook.text.") && !key.startsWith("zenrovel.handbook.text.thanks.")
                            || key.startsWith("zenrovel.handbook.chapter.") && !key.equals("zenrovel.handbook.chapter.thanks")
                            || key.startsWith("item.zenrovel.mercenary_contract")
                            || descs.contains(key);
                    if (!open) continue;
                    checked++;
                    // The value is lowercased with the root locale because every word in SECRET is
                    // lowercase, so a nick written in capitals is still caught.
                    String v = e.getValue().toLowerCase(Locale.ROOT);
                    for (String word : SECRET)
                        if (v.contains(word)) problems.add(lang.getKey() + " " + key + " says " + word);
                }
                // Requiring at least 100 checked keys per language stops the test from passing
                // when the prefixes above no longer match anything.
                if (checked < 100) problems.add(lang.getKey() + ": only " + checked + " keys checked");
            }

            for (String tip : HelpCommands.TIPS)
                for (String word : SECRET)
                    if (tip.toLowerCase(Locale.ROOT).contains(word)) problems.add("the tip " + tip);

            // A listed chapter must not draw any entry whose id contains "#" or "mercenary", the
            // form used by the thanks chapter's mob entries.
            for (HandbookChapters.Chapter chapter : HandbookChapters.all())
                for (HandbookChapters.Entry entry : chapter.entries())
                    if (entry.id().contains("#") || entry.id().contains("mercenary"))
                        problems.add("the chapter " + chapter.id() + " draws " + entry.id());

            // The secret advancement must stay hidden.
            Advancement yang = h.m_177100_().m_7654_().m_129889_()
                    .m_136041_(ModAdvancements.id("yang_zi"));
            // A missing advancement, one without display info, and one whose display is not hidden
            // all fail alike.
            if (yang == null || yang.m_138320_() == null || !yang.m_138320_().m_14997_())
                problems.add("yang_zi is not hidden");

            h.m_246336_(problems.isEmpty(), "The secret: " + problems);
            h.m_177412_();
        });
    }

    // The mod's credits thank both friends.
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1992_credits", m_177042_ = 100)
    public static void creditsNameTheTwoNicks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The Optional is empty if the mod container or its "credits" element is absent, and
            // that case fails the assertion below.
            Optional<Object> credits = ModList.get().getModContainerById("zenrovel")
                    .flatMap(c -> c.getModInfo().getConfig().getConfigElement("credits"));
            h.m_246336_(credits.isPresent() && CREDITS.equals(credits.get().toString()),
                    "The credits: " + credits);
            h.m_177412_();
        });
    }
}
