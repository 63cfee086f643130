package com.zenrovel.test;

import com.zenrovel.book.Handbook;
import com.zenrovel.book.HandbookChapters;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.hunter.HolyWaterBrewing;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@link com.zenrovel.book.Handbook}: its recipe, the chapters a book knows,
 * pages written into it, its coverage of the mod's crafts and the pages a
 * newspaper zombie drops for its killer.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HandbookTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    private static ItemStack book() { return new ItemStack(ModItems.HUNTER_HANDBOOK.get()); }

    /**
     * The 3×3 grid of the workbench, with the non-null cells of {@code cells}
     * (row by row) filled and the rest left empty.
     */
    private static TransientCraftingContainer grid(Item... cells) {
        // The menu exists only because the container needs an owner. Its type is null and its id
        // is -1, shift-click moves nothing, and it is always valid, so nothing else sees it.
        TransientCraftingContainer grid = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack m_7648_(Player p, int i) { return ItemStack.f_41583_; }
            @Override public boolean m_6875_(Player p) { return true; }
        }, 3, 3);
        // Cells past the end of the argument list stay empty. More than nine arguments would index
        // past the 3×3 grid.
        for (int i = 0; i < cells.length; i++) {
            grid.m_6836_(i, cells[i] == null ? ItemStack.f_41583_ : new ItemStack(cells[i]));
        }
        return grid;
    }

    /** The book is crafted from leather around a column of three ordinary items. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_book_recipe", m_177042_ = 100)
    public static void handbookIsCraftedFromLeatherPotatoFleshAndPaper(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Optional<? extends Recipe<?>> found = level.m_7465_()
                .m_44043_(new ResourceLocation("zenrovel", "hunter_handbook"));
        h.m_246336_(found.isPresent() && found.get().m_6671_() == RecipeType.f_44107_, "No hunter_handbook recipe");
        ItemStack out = found.get().m_8043_(level.m_9598_());
        h.m_246336_(out.m_150930_(ModItems.HUNTER_HANDBOOK.get()) && out.m_41613_() == 1 && out.m_41741_() == 1,
                "The recipe makes " + out);

        // Every cell is read from the recipe itself, not from its JSON.
        List<Ingredient> cells = found.get().m_7527_();
        // Nine ingredients means the recipe is a full 3×3 shape, so cell indices map to grid
        // positions row by row.
        h.m_246336_(cells.size() == 9, "Not a 3x3 recipe: " + cells.size());
        // These are the left and right columns, leaving cells 1, 4 and 7 for the middle column.
        for (int i : new int[]{0, 2, 3, 5, 6, 8}) {
            h.m_246336_(cells.get(i).test(new ItemStack(Items.f_42454_)), "Cell " + i + " takes no leather");
        }
        h.m_246336_(cells.get(1).test(new ItemStack(Items.f_42675_))
                && cells.get(4).test(new ItemStack(Items.f_42583_))
                && cells.get(7).test(new ItemStack(Items.f_42516_)),
                "The middle column: " + cells.get(1) + ", " + cells.get(4) + ", " + cells.get(7));

        // The grid itself, not the JSON around it.
        Item leather = Items.f_42454_;
        Optional<CraftingRecipe> crafted = level.m_7465_().m_44015_(RecipeType.f_44107_,
                grid(leather, Items.f_42675_, leather,
                     leather, Items.f_42583_, leather,
                     leather, Items.f_42516_, leather), level);
        h.m_246336_(crafted.isPresent()
                && crafted.get().m_5874_(grid(leather, Items.f_42675_, leather,
                     leather, Items.f_42583_, leather,
                     leather, Items.f_42516_, leather), level.m_9598_()).m_150930_(ModItems.HUNTER_HANDBOOK.get()),
                "The grid makes " + crafted);

        // And not with a plain potato on top.
        Optional<CraftingRecipe> other = level.m_7465_().m_44015_(RecipeType.f_44107_,
                grid(leather, Items.f_42620_, leather,
                     leather, Items.f_42583_, leather,
                     leather, Items.f_42516_, leather), level);
        // This passes if no recipe matches the changed grid, or if one does but makes something
        // other than the book.
        h.m_246336_(other.isEmpty()
                || !other.get().m_8043_(level.m_9598_()).m_150930_(ModItems.HUNTER_HANDBOOK.get()),
                "A plain potato makes the book");
        h.m_177412_();
    }

    /**
     * The basic chapters stand in the book from the start, for a tag that does
     * not exist yet, and a book reads no farther than its tag says.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_book_known", m_177042_ = 100)
    public static void handbookKnowsTheBasicChaptersAndItsPages(GameTestHelper h) {
        setup(h);

        // The six chapters the hunter starts with, and every other one.
        List<String> all = Handbook.all();
        // The full list is the basics plus the page chapters with no overlap. Six plus at least 26
        // gives at least 32 distinct ids.
        h.m_246336_(all.size() == Handbook.BASIC.size() + HandbookPages.CHAPTERS.size()
                && new HashSet<>(all).size() == all.size()
                && Handbook.BASIC.size() == 6 && HandbookPages.CHAPTERS.size() >= 26, "The chapters: " + all);

        // A book that has never been written in
        ItemStack book = book();
        // A fresh book has no tag at all. Reading what it knows must return the basics without
        // creating one.
        h.m_246336_(List.copyOf(Handbook.known(book)).equals(Handbook.BASIC)
                && book.m_41783_() == null, "A new book knows " + Handbook.known(book));
        for (String basic : Handbook.BASIC) {
            // Adding a basic chapter reports false, because the book already knows it.
            h.m_246336_(Handbook.knows(book, basic) && !Handbook.add(book, basic), "The basic chapter " + basic);
        }
        h.m_246336_(!Handbook.knows(book, "ballista")
                && Handbook.add(book, "ballista") && !Handbook.add(book, "ballista"),
                "ballista added twice");
        // An id outside the chapter list is refused rather than stored.
        h.m_246336_(Handbook.add(book, "beast.mutant") && !Handbook.add(book, "no_such_chapter"),
                "The mutant or a foreign id");

        // The list is in the tag, and what is not a chapter is not in the book.
        ListTag list = book.m_41783_().m_128437_("Chapters", 8);
        // Only the two added chapters are stored. The six basic ones are implied and never
        // written, and the foreign id was refused.
        h.m_246336_(list.size() == 2, "The tag: " + list);
        // A string that is no chapter is written straight into the stored list. The next check
        // shows that known() skips it instead of failing, and keeps the book's own order.
        list.add(StringTag.m_129297_("foreign"));
        book.m_41783_().m_128365_("Chapters", list);
        List<String> known = List.copyOf(Handbook.known(book));
        List<String> expected = new ArrayList<>(Handbook.BASIC);
        expected.add("ballista");
        expected.add("beast.mutant");
        h.m_246336_(known.equals(expected), "The book knows " + known + " (in the book's order: " + expected + ")");
        // A copied stack carries the same tag, so it must know exactly the same chapters.
        h.m_246336_(Handbook.known(book.m_41777_()).equals(Handbook.known(book)), "A copy forgets");
        h.m_177412_();
    }

    /**
     * A page is written into a book the player carries, the off hand's first,
     * and each chapter only once. Without a book, or blank, a page is not used.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_book_pages", m_177042_ = 100)
    public static void pageIsWrittenIntoTheBookOnce(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 7, 7);

            String chapter = "beast.brute";
            // A stack of three shows that a single use takes exactly one sheet.
            ItemStack page = HandbookPages.page(chapter).m_255036_(3);
            player.m_21008_(InteractionHand.MAIN_HAND, page);

            // With no book the page is not used.
            InteractionResultHolder<ItemStack> r =
                    page.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // A refused use must leave the stack untouched.
            h.m_246336_(!r.m_19089_().m_19077_() && page.m_41613_() == 3,
                    "No book: " + r.m_19089_() + ", pages " + page.m_41613_());

            // One book on the belt: one sheet is fixed into it, even if the whole
            // stack is in their hand.
            ItemStack book = book();
            // The book sits in an ordinary inventory slot, not a hand, and is still found.
            player.m_150109_().m_6836_(8, book);
            r = page.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            h.m_246336_(r.m_19089_().m_19077_() && page.m_41613_() == 2
                    && Handbook.knows(book, chapter)
                    && book.m_41783_().m_128437_("Chapters", 8).size() == 1,
                    "Written in: " + r.m_19089_() + ", pages " + page.m_41613_()
                    + ", book " + book.m_41783_());

            // The same sheet again is nothing: the chapter is already in the book.
            r = page.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // A page for a chapter the book already has is refused and not consumed.
            h.m_246336_(!r.m_19089_().m_19077_() && page.m_41613_() == 2
                    && book.m_41783_().m_128437_("Chapters", 8).size() == 1,
                    "The same page again: " + r.m_19089_() + ", pages " + page.m_41613_()
                    + ", book " + book.m_41783_());

            // A second book in the off hand is written in first; the first book
            // stays as it was.
            ItemStack second = book();
            // With a book in the off hand, that book takes the page before the one in the
            // inventory.
            player.m_8061_(EquipmentSlot.OFFHAND, second);
            r = page.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            h.m_246336_(r.m_19089_().m_19077_() && page.m_41613_() == 1
                    && Handbook.knows(second, chapter)
                    && Handbook.known(book).size() == Handbook.BASIC.size() + 1,
                    "The second book: " + r.m_19089_() + ", " + second.m_41783_());

            // Another chapter goes into the off hand's book too.
            ItemStack other = HandbookPages.page("brazier");
            player.m_21008_(InteractionHand.MAIN_HAND, other);
            r = other.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // The single sheet is used up, so the stack ends empty.
            h.m_246336_(r.m_19089_().m_19077_() && other.m_41619_()
                    && Handbook.knows(second, "brazier")
                    && !Handbook.knows(book, "brazier"),
                    "The off hand's book first: " + second.m_41783_() + " / " + book.m_41783_());

            // A blank page is not a chapter, and is not taken into a book.
            ItemStack blank = new ItemStack(ModItems.HANDBOOK_PAGE.get());
            player.m_21008_(InteractionHand.MAIN_HAND, blank);
            // A blank page is refused and keeps its count of one.
            r = blank.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            h.m_246336_(!r.m_19089_().m_19077_() && blank.m_41613_() == 1,
                    "A blank page: " + r.m_19089_());

            // The player knows the chapters of all the books he carries.
            h.m_246336_(Handbook.knownBy(player).containsAll(List.of(chapter, "brazier"))
                    && Handbook.books(player).size() == 2, "He knows " + Handbook.knownBy(player));

            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /**
     * Every recipe of the mod has its place in the book and every recipe the
     * book names exists; brewing entries have a brewing step, mob entries a mob,
     * and the book's text is translated.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_book_crafts", m_177042_ = 100)
    public static void handbookHasEveryCraftOfTheMod(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();

        // The two lists, against each other, in both directions.
        Set<String> named = new HashSet<>(HandbookChapters.recipes());
        List<String> problems = new ArrayList<>();
        int mine = 0;
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            // Only this mod's namespace counts, so vanilla and other mods' recipes are ignored.
            if (recipe.m_6423_().m_135827_().equals("zenrovel")) {
                mine++;
                if (!named.contains(recipe.m_6423_().toString())) {
                    problems.add("not in the book: " + recipe.m_6423_());
                }
            }
        }
        for (String id : named) {
            // The book stores full ids, so they are parsed as-is, namespace included.
            if (level.m_7465_().m_44043_(new ResourceLocation(id)).isEmpty()) {
                problems.add("no such recipe: " + id);
            }
        }
        // Equal sizes mean recipes() holds no duplicates, since the set would have collapsed them.
        h.m_246336_(mine >= 22 && named.size() == HandbookChapters.recipes().size(),
                "The mod's recipes: " + mine + ", the book's " + named.size());

        // Every chapter has entries, every way of brewing is a brewing step, every mob is a mob.
        Map<String, String> en = SecretTestKit.lang("en_us");
        Map<String, String> ru = SecretTestKit.lang("ru_ru");
        for (String chapter : Handbook.all()) {
            HandbookChapters.Chapter c = HandbookChapters.get(chapter);
            // A chapter without a definition is reported the same way as one with no entries, and
            // the loop moves on.
            if (c == null || c.entries().isEmpty()) {
                problems.add("no entries: " + chapter);
                continue;
            }
            for (HandbookChapters.Entry entry : c.entries()) {
                switch (entry.kind()) {
                    case MOB -> {
                        if (EntityType.m_20632_(entry.id()).isEmpty()) problems.add("no mob " + entry.id());
                    }
                    case BREW -> {
                        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.id()));
                        if (item == null || HolyWaterBrewing.step(item) == null) {
                            problems.add("no brewing step for " + entry.id());
                        }
                    }
                    // Only mob and brewing entries have something to look up. Any other kind
                    // passes unchecked.
                    default -> {}
                }
            }
        }
        h.m_246336_(HandbookChapters.all().size() == Handbook.all().size(),
                "Chapters: " + HandbookChapters.all().size());

        // And the book is translated too.
        List<String> keys = new ArrayList<>(HandbookChapters.textKeys());
        for (String basic : Handbook.BASIC) keys.add("zenrovel.handbook.chapter." + basic);
        keys.addAll(List.of(
                "item.zenrovel.hunter_handbook", "item.zenrovel.hunter_handbook.chapters",
                "item.zenrovel.hunter_handbook.desc",
                "item.zenrovel.handbook_page.use", "item.zenrovel.handbook_page.added",
                "item.zenrovel.handbook_page.known", "item.zenrovel.handbook_page.no_book",
                "item.zenrovel.handbook_page.blank",
                "zenrovel.handbook.title", "zenrovel.handbook.count", "zenrovel.handbook.contents",
                "zenrovel.handbook.page", "zenrovel.handbook.unknown",
                "zenrovel.handbook.unknown.hover", "zenrovel.handbook.group.crafts",
                "zenrovel.handbook.group.defenders", "zenrovel.handbook.group.beasts",
                "zenrovel.handbook.off", "zenrovel.handbook.slot.template",
                "zenrovel.handbook.slot.base", "zenrovel.handbook.slot.addition",
                "zenrovel.handbook.slot.empty", "zenrovel.handbook.slot.bottle",
                "zenrovel.handbook.slot.ingredient", "zenrovel.handbook.slot.price",
                "zenrovel.help.tip.handbook", "zenrovel.help.tip.handbook.text",
                "zenrovel.help.tip.handbook.more"));
        for (String key : keys) {
            // A key absent from either file reads as empty, so it is counted as missing rather
            // than throwing.
            String e = en.getOrDefault(key, ""), r = ru.getOrDefault(key, "");
            if (e.isBlank() || r.isBlank()) problems.add("missing " + key);
            else if (e.equals(r) && !key.endsWith(".page") && !key.endsWith(".unknown")) {
                problems.add("not translated " + key);
            }
        }
        h.m_246336_(problems.isEmpty(), "The book: " + problems);
        h.m_177412_();
    }

    /**
     * A newspaper zombie's pages are for chapters the killer's book lacks, each
     * at most once; without a killer, any chapter can come.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_book_drop", m_177042_ = 200)
    public static void newspaperPagesFillTheKillersBookFirst(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 7, 12);

            // His book already holds nearly everything; only the mutant and the
            // ballista are left.
            ItemStack book = book();
            Set<String> missing = Set.of("beast.mutant", "ballista");
            for (String chapter : HandbookPages.CHAPTERS) {
                if (!missing.contains(chapter)) Handbook.add(book, chapter);
            }
            player.m_150109_().m_6836_(4, book);
            // A fixed seed keeps the sixty and four hundred picks the same on every run.
            RandomSource random = RandomSource.m_216335_(198L);

            Set<String> seen = new HashSet<>();
            // Sixty rounds make it near certain that both remaining chapters turn up if the pick
            // is random between them.
            for (int i = 0; i < 60; i++) {
                String c = HandbookPages.pick(level, player, random);
                h.m_246336_(missing.contains(c), "Picked " + c + " though the book has it");
                seen.add(c);

                // A chapter dropped already is not picked again; with both
                // dropped, some other chapter is.
                h.m_246336_(HandbookPages.pick(level, player, random, Set.of("ballista"))
                        .equals("beast.mutant"), "With ballista dropped already");
                // With both missing chapters already dropped, the pick falls back to some other
                // page chapter, not to nothing.
                String rest = HandbookPages.pick(level, player, random, missing);
                h.m_246336_(HandbookPages.CHAPTERS.contains(rest) && !missing.contains(rest),
                        "With both dropped: " + rest);
            }
            h.m_246336_(seen.equals(missing), "Not both: " + seen);

            // Without a killer the picks spread over the chapters.
            Set<String> any = new HashSet<>();
            // Four hundred unguided picks over at least 26 chapters should reach more than 20
            // distinct ones.
            for (int i = 0; i < 400; i++) any.add(HandbookPages.pick(level, null, random));
            h.m_246336_(any.size() > 20,
                    "No killer: only " + any.size() + " chapters");

            // And with it really happening: the chapters he did not know, on the ground.
            NewspaperZombie z = h.m_177168_(ModEntities.NEWSPAPER.get(), 7, 2, 7);
            z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            z.m_21557_(true);
            z.f_19802_ = 0;
            // The damage is attributed to the player so the drop logic has a killer whose book it
            // can read.
            z.m_6469_(level.m_269111_().m_269075_(player), 100.0F);
            h.m_246336_(z.m_21224_(), "100 did not kill him: " + z.m_21223_());

            // The drops are checked two ticks later, so the death has been processed before the
            // ground is searched.
            h.m_177306_(2L, () -> {
                AABB around = new AABB(h.m_177449_(new BlockPos(7, 2, 7))).m_82400_(3.0);
                List<ItemEntity> pages =
                        level.m_6443_(ItemEntity.class, around,
                                e -> e.m_32055_().m_150930_(ModItems.HANDBOOK_PAGE.get()));
                List<String> chapters = new ArrayList<>();
                pages.forEach(e -> {
                    // Each item in a stack is counted, so two identical pages in one stack still
                    // show as a duplicate.
                    for (int i = 0; i < e.m_32055_().m_41613_(); i++) {
                        chapters.add(HandbookPages.chapter(e.m_32055_()));
                    }
                });
                // At least one page must drop. Every page must be a chapter the book lacked, and
                // none may repeat.
                h.m_246336_(!chapters.isEmpty() && missing.containsAll(chapters)
                        && new HashSet<>(chapters).size() == chapters.size(), "His pages: " + chapters);
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }
}
