/*
 * Builds and draws a client-side book screen for a handbook item: contents pages that list every
 * chapter, then pages for each chapter the book knows, and the thanks chapter when the book has
 * it. Each chapter entry starts a new page, which may carry a visual (crafting grid, fletching
 * column, smithing row, brew, trade or a live mob model) above its wrapped text. The page list and
 * the chapter-to-page map are rebuilt in init, so they must exist before render, click, scroll and
 * key handlers run. All of those read them through the current page index, which turn keeps in
 * range and uses to show or hide the page buttons. Tooltips are gathered into one field while a
 * frame draws and shown once after the widgets.
 */
package com.zenrovel.client.book;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.book.Handbook;
import com.zenrovel.book.HandbookChapters;
import com.zenrovel.book.HandbookPages;
import com.zenrovel.book.SmithingParts;
import com.zenrovel.hunter.FletchingRecipe;
import com.zenrovel.hunter.HolyWaterBrewing;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.PageButton;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.registries.ForgeRegistries;

// The Hunter's Handbook: contents pages linking to chapters, followed by the
// pages of every known chapter, each entry with an optional visual above its text.
public class HandbookScreen extends Screen {
    // Slot, output, arrow, plus and rule sprites for the visuals.
    private static final ResourceLocation PARTS = new ResourceLocation("zenrovel",
                                                                       "textures/gui/handbook.png");
    /**
     * Width and height of the sprite sheet in pixels, passed to every blit so its u/v offsets are
     * read against a 128 px square.
     */
    private static final int TEX = 128;
    // The 18 px slot square.
    private static final int SLOT_U = 0, SLOT_V = 0;
    // The 26 px output square.
    private static final int OUT_U = 18, OUT_V = 0;
    // Arrow (22x15) and plus (13x13).
    private static final int ARROW_U = 44, ARROW_V = 0;
    private static final int PLUS_U = 44, PLUS_V = 16;
    // The rule drawn under a heading.
    private static final int RULE_U = 0, RULE_V = 32;

    /**
     * Width of the text column in pixels; wrapping, centring, rule width and row hit boxes all use
     * it.
     */
    private static final int TEXT_W = 114;
    /**
     * Height of one text line or contents row, in pixels.
     */
    private static final int LINE = 9;
    /**
     * Screen y of the first heading line on every page.
     */
    private static final int TOP = 32;
    /**
     * Text lines are only laid out while they start above this y, just over the page buttons at
     * 159. A page without a heading starts at 32, so it holds (158 - 32) / 9 = 14 lines.
     */
    private static final int BOTTOM = 158;
    private static final int INK = 0x000000;
    /**
     * Colour for unknown contents rows, the missing-visual note and the unhovered contents link.
     */
    private static final int FADED = 0x8C8476;
    /**
     * Colour of a hovered link: a known contents row or the contents link.
     */
    private static final int LINK = 0x2C4C9C;

    /**
     * Private copy taken by open, so the known chapters and thanks flag are read from a snapshot
     * when build runs.
     */
    private final ItemStack book;
    private final List<Page> pages = new ArrayList<>();
    /** Chapter id to the first page it owns, turned by a click on its line. */
    private final Map<String, Integer> chapterStart = new HashMap<>();
    /** Mobs built for display, by chapter and id. */
    private final Map<String, LivingEntity> mobs = new HashMap<>();
    /** Mobs that failed to build or draw; they are not tried again. */
    private final Set<String> broken = new HashSet<>();

    /**
     * Index into pages of the page on screen; build and turn both clamp it to 0..pages.size() - 1.
     */
    private int current;
    /**
     * Both buttons stay null until init adds them, which is why turn checks for null before
     * touching their visibility.
     */
    private PageButton forward;
    private PageButton back;
    @Nullable
    private List<Component> tooltip;

    /**
     * Only stores the stack; the pages are laid out later in init, once the font and size are set.
     */
    public HandbookScreen(ItemStack book) {
        super(Component.m_237115_("zenrovel.handbook.title"));
        this.book = book;
    }

    /** Opens the handbook screen on a copy of the given book. */
    public static void open(ItemStack book) {
        Minecraft.m_91087_().m_91152_(new HandbookScreen(book.m_41777_()));
    }

    /**
     * Runs when the screen opens and again whenever it is resized, so build starts by clearing old
     * pages and keeps the current index when it is still in range.
     */
    @Override
    protected void m_7856_() {
        build();
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                                  .m_252987_(this.f_96543_ / 2 - 100, 196, 200, 20)
                                  .m_253136_());
        // The book texture is 192 px wide and centred, so both page buttons and the text column
        // are placed from this left edge.
        int left = (this.f_96543_ - 192) / 2;
        forward = m_142416_(new PageButton(left + 116, 159, true,
                                                     b -> turn(current + 1, false), true));
        back = m_142416_(new PageButton(left + 43, 159, false,
                                                  b -> turn(current - 1, false), true));
        // Turning to the page already shown plays no sound but sets the buttons' visibility for
        // the first or last page.
        turn(current, false);
    }

    /** A contents line: its text, the chapter it links to, and whether that chapter is known. */
    private record Row(FormattedCharSequence text, @Nullable String chapter, boolean known) {}

    /** One page of the book: heading, optional visual, text lines and contents rows. */
    private static final class Page {
        /** Heading lines, centred above the rest. */
        final List<FormattedCharSequence> heading = new ArrayList<>();
        /**
         * Null for a plain text entry and for every contents page.
         */
        @Nullable
        Visual visual;
        /**
         * Wrapped text lines; on the first contents page this holds the known/total count.
         */
        final List<FormattedCharSequence> lines = new ArrayList<>();
        /** Contents rows; a long chapter name may span several. */
        final List<Row> rows = new ArrayList<>();
        /** Whether this is a contents page. */
        boolean contents;
    }

    /** The graphic above a page's text; it draws itself and knows its height. */
    private interface Visual {
        /**
         * Pixels the visual takes; build and render both add 5 px of space below it, so their y
         * positions match.
         */
        int height();

        /** Heading for an entry that is not a chapter's first; null for none. */
        @Nullable
        Component title();

        /**
         * Draws with its top left at the text column's left edge and the y below the heading;
         * hovered parts write the screen's tooltip field.
         */
        void render(GuiGraphics g, int x, int y, int mouseX, int mouseY);
    }

    /** Lays out the contents and the known chapters into pages. */
    private void build() {
        // Both collections are refilled from scratch, since init may call build more than once on
        // the same screen.
        pages.clear();
        chapterStart.clear();
        // Chapters the book knows get titled, clickable rows and their own pages; the rest show a
        // placeholder name.
        Set<String> known = Handbook.known(book);
        List<String> all = Handbook.all();
        List<Row> rows = new ArrayList<>();
        // Group of the previous chapter; a heading row is added each time a chapter's group
        // differs, so the order of Handbook.all() decides how often headings appear.
        String group = null;
        for (String chapter : all) {
            String g = groupOf(chapter);
            if (!g.equals(group)) {
                group = g;
                // An empty row separates groups; the first heading gets none because no rows exist
                // yet.
                if (!rows.isEmpty()) rows.add(new Row(FormattedCharSequence.f_13691_, null, false));
                rows.add(new Row(Component.m_237115_("zenrovel.handbook.group." + g)
                                         .m_130940_(ChatFormatting.BOLD).m_7532_(),
                                 null, false));
            }
            // Each wrapped piece of one chapter's line becomes its own row carrying the chapter
            // id, so any piece is a link.
            boolean has = known.contains(chapter);
            MutableComponent line = Component.m_237113_("\u25AA ") // a small ▪
                                     .m_7220_(has ? HandbookPages.title(chapter)
                                                  : Component.m_237115_("zenrovel.handbook.unknown"));
            // Chapter rows are drawn 2 px to the right, so they wrap 2 px early.
            for (FormattedCharSequence piece : this.f_96547_.m_92923_(line, TEXT_W - 2)) {
                rows.add(new Row(piece, chapter, has));
            }
        }
        // The thanks chapter is listed last when the book has it.
        boolean thanks = Handbook.thanks(book);
        // The thanks row is always known and linked, after an empty separator row.
        if (thanks) {
            rows.add(new Row(FormattedCharSequence.f_13691_, null, false));
            for (FormattedCharSequence piece : this.f_96547_.m_92923_(
                                     Component.m_237113_("\u25AA ").m_7220_(HandbookPages.title("thanks")), TEXT_W - 2)) {
                rows.add(new Row(piece, "thanks", true));
            }
        }

        // The first contents page has a heading and one count line. With a one-line heading its
        // text starts at 32 + 9 + 4 = 45, and (158 - 45) / 9 - 1 = 11 rows fit on it.
        Page page = contentsPage(true, known.size(), all.size());
        int room = (BOTTOM - top(page)) / LINE - page.lines.size();
        for (Row row : rows) {
            // When the page is full, later contents pages have no heading and no lines, so they
            // hold 14 rows each.
            if (page.rows.size() >= room) {
                page = contentsPage(false, 0, 0);
                room = (BOTTOM - top(page)) / LINE - page.lines.size(); // no heading, no text
            }
            page.rows.add(row);
        }

        // Lay out the entries of every shown chapter.
        List<String> shown = new ArrayList<>(known);
        // Chapter pages follow the order of the known set, then thanks.
        if (thanks) shown.add("thanks");
        for (String chapter : shown) {
            HandbookChapters.Chapter c = HandbookChapters.get(chapter);
            // Skipping here leaves no start page for the chapter, so its contents row draws as a
            // link but a click on it does nothing.
            if (c == null) continue; // unknown chapter id
            // The chapter's first page is the next one added, which is where a contents click
            // jumps.
            chapterStart.put(chapter, pages.size());
            for (int n = 0; n < c.entries().size(); n++) {
                HandbookChapters.Entry entry = c.entries().get(n);
                Visual visual = visual(chapter, entry);
                // Only the chapter's first entry shows the chapter title; later entries show the
                // visual's title, and that is the result item's name for grid, fletching,
                // smithing, brew and trade. Smithing's title is taken once here from the items
                // cycled in at that moment.
                Component head = n == 0 ? HandbookPages.title(chapter).m_6881_().m_130940_(ChatFormatting.BOLD)
                                         : (visual == null ? null : visual.title());
                List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
                        Component.m_237115_(HandbookChapters.textKey(chapter, n)), TEXT_W);
                page = new Page();
                if (head != null) page.heading.addAll(this.f_96547_.m_92923_(head, TEXT_W));
                page.visual = visual;
                pages.add(page);
                // Example: a one-line heading and a grid visual give y = 45 + 54 + 5 = 104,
                // leaving room for (158 - 104) / 9 = 6 lines on the entry's page.
                int y = top(page) + (visual != null ? visual.height() + 5 : 0);
                // Clamped at zero so that a visual filling the page pushes the whole text onto the
                // next page.
                int a = Math.max(0, (BOTTOM - y) / LINE);
                for (FormattedCharSequence line : lines) {
                    // Overflow goes to continuation pages with no heading or visual.
                    if (page.lines.size() >= a) {
                        page = new Page();
                        pages.add(page);
                        // A continuation page has no heading, so it starts at TOP and holds (158 -
                        // 32) / 9 = 14 lines.
                        a = 14;
                    }
                    page.lines.add(line);
                }
            }
        }
        // A rebuild can leave fewer pages than before, so the saved index is pulled back into
        // range.
        current = Math.max(0, Math.min(current, pages.size() - 1));
    }

    /** Adds a contents page; the first one carries the title and the known/total count. */
    private Page contentsPage(boolean first, int known, int all) {
        // Every contents page is appended at once, which keeps contents pages first and in order.
        Page page = new Page();
        page.contents = true;
        if (first) {
            page.heading.addAll(this.f_96547_.m_92923_(
                    Component.m_237115_("zenrovel.handbook.title").m_130940_(ChatFormatting.BOLD), TEXT_W));
            page.lines.add(Component.m_237110_("zenrovel.handbook.count", known, all)
                                   .m_130940_(ChatFormatting.ITALIC).m_7532_());
        }
        pages.add(page);
        return page;
    }

    /** Where a page's first text line is drawn. */
    private static int top(Page page) {
        // Heading lines plus 4 px for the rule drawn under them; render and the click handler both
        // start from this y.
        return TOP + (page.heading.isEmpty() ? 0 : page.heading.size() * LINE + 4);
    }

    /** Sorts a chapter into its contents group: beasts, defenders or crafts. */
    private static String groupOf(String chapter) {
        // Any chapter not matched by these tests falls into crafts.
        if (chapter.startsWith("beast.")) return "beasts";
        return (chapter.equals("mercenaries") || chapter.equals("villagers")) ? "defenders" : "crafts";
    }

    /**
     * Clamps the target so scroll, keys and buttons can ask for one page past either end without
     * failing; the sound plays only on a real change of page.
     */
    private void turn(int page, boolean sound) {
        int to = Math.max(0, Math.min(page, pages.size() - 1));
        // The page buttons call with no sound, so only clicks on links, scrolling and keys play
        // the page-turn sound.
        if (sound && to != current) {
            this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
        }
        current = to;
        if (forward != null) {
            forward.f_93624_ = current < pages.size() - 1;
            back.f_93624_ = current > 0;
        }
    }

    /**
     * Draws the background, book texture, page number, contents link and page body, then the
     * widgets, then any tooltip collected during this frame.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        // Cleared each frame so a tooltip lasts only while its element is hovered; when several
        // elements set it, the last one wins.
        tooltip = null;
        int left = (this.f_96543_ - 192) / 2;
        int x0 = left + 36; // left edge of the text column
        // The vanilla book background.
        g.m_280218_(BookViewScreen.f_98252_, left, 2, 0, 0, 192, 192);

        // Build always adds at least one contents page, but an empty list is still handled by
        // drawing no page body.
        Page page = pages.isEmpty() ? null : pages.get(current);
        // Page number, right-aligned at the top of the page.
        Component num = Component.m_237110_("zenrovel.handbook.page", current + 1,
                                               Math.max(1, pages.size()));
        // Right-aligns the page number so it ends at left + 148.
        g.m_280614_(this.f_96547_, num, left - this.f_96547_.m_92852_(num) + 192 - 44, 18, INK, false);

        if (page != null && !page.contents) {
            // Link back to the contents.
            Component back = Component.m_237115_("zenrovel.handbook.contents");
            // Same hit box as the click handler uses, so the underline appears exactly where a
            // click turns to the contents.
            boolean over = inside(mouseX, mouseY, x0, 17, this.f_96547_.m_92852_(back), 10);
            g.m_280614_(this.f_96547_, over ? back.m_6881_().m_130940_(ChatFormatting.UNDERLINE) : back,
                         x0, 18, over ? LINK : FADED, false);
        }
        if (page != null) {
            // The order here (heading, rule, visual, lines, rows) must match top() and build's
            // layout and the click handler's y, or rows would not line up with their hit boxes.
            int y = TOP;
            for (FormattedCharSequence line : page.heading) {
                g.m_280649_(this.f_96547_, line, x0 + (TEXT_W - this.f_96547_.m_92724_(line)) / 2, y, INK, false);
                y += LINE;
            }
            if (!page.heading.isEmpty()) {
                // The 4 px step below equals the 4 px that top() adds for a heading.
                g.m_280163_(PARTS, x0, y, RULE_U, RULE_V, 114, 3, TEX, TEX);
                y += 4;
            }
            if (page.visual != null) {
                // A visual is drawn at the y where build reserved its height plus 5 px.
                page.visual.render(g, x0, y, mouseX, mouseY);
                y += page.visual.height() + 5;
            }
            for (FormattedCharSequence line : page.lines) {
                g.m_280649_(this.f_96547_, line, x0, y, INK, false);
                y += LINE;
            }
            // Rows with no chapter are group headings or blank separators and stay plain; unknown
            // chapter rows stay faded even when hovered and show a hint tooltip instead.
            for (Row row : page.rows) {
                int color = INK;
                if (row.chapter() != null) {
                    // Starts 1 px above the text so the 9 px hit box covers the glyphs; the click
                    // handler uses the same box.
                    boolean over = inside(mouseX, mouseY, x0, y - 1, TEXT_W, LINE);
                    if (!row.known()) color = FADED;
                    else if (over) color = LINK;
                    if (over && !row.known()) {
                        tooltip = List.of(Component.m_237115_("zenrovel.handbook.unknown.hover"));
                    }
                }
                // Chapter rows are indented by 2 px.
                g.m_280649_(this.f_96547_, row.text(), x0 + (row.chapter() != null ? 2 : 0), y, color, false);
                y += LINE;
            }
        }

        // Widgets are drawn after the page so the buttons sit on top.
        super.m_88315_(g, mouseX, mouseY, partial);
        // The tooltip is drawn last so it covers the widgets too.
        if (tooltip != null) g.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
    }

    /**
     * Half-open box: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks on a laid-out page are handled here; anything else goes to the widgets
        // through super.
        if (button == 0 && !pages.isEmpty()) {
            int x0 = (this.f_96543_ - 192) / 2 + 36;
            Page page = pages.get(current);
            // The contents link at the top of a non-contents page.
            if (!page.contents && inside(mouseX, mouseY, x0, 17,
                                          this.f_96547_.m_92852_(Component.m_237115_("zenrovel.handbook.contents")), 10)) {
                turn(0, true);
                return true;
            }
            // Contents rows start below the heading and the text lines; only known chapters are links.
            int y = top(page) + page.lines.size() * LINE;
            for (Row row : page.rows) {
                if (row.chapter() != null && row.known() && inside(mouseX, mouseY, x0, y - 1, TEXT_W, LINE)) {
                    // Known chapters with no defined entries have no start page, so the click
                    // falls through to super.
                    Integer to = chapterStart.get(row.chapter());
                    if (to != null) {
                        turn(to, true);
                        return true;
                    }
                }
                y += LINE;
            }
        }
        // Also reached by clicks on the page buttons and Done, which the default handler passes to
        // the widgets.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        // Scrolling down (negative) moves forward; turn clamps at the ends, and the event is
        // always consumed.
        turn(current + (scroll < 0 ? 1 : -1), true);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Unlisted keys go to super, which still handles closing the screen.
        switch (key) {
            case 266 -> turn(current - 1, true); // page up
            case 267 -> turn(current + 1, true); // page down
            case 268 -> turn(0, true); // home
            default -> { return super.m_7933_(key, scan, modifiers); }
        }
        // Reached only after one of the three page keys was handled.
        return true;
    }

    @Nullable
    private Visual visual(String chapter, HandbookChapters.Entry entry) {
        // May be null while no world is loaded; recipe visuals then cannot be looked up.
        ClientLevel level = this.f_96541_.f_91073_;
        return switch (entry.kind()) {
            case TEXT -> null;
            // Entry ids for recipes are parsed as resource locations.
            case RECIPE -> level == null ? new Missing() : recipe(level, new ResourceLocation(entry.id()));
            case BREW -> brew(entry.id());
            case TRADE -> trade(entry.id());
            // The mob is only created on first draw, so no world is needed here.
            case MOB -> new Mob(chapter, entry.id());
        };
    }

    private Visual recipe(ClientLevel level, ResourceLocation id) {
        // An unknown id yields null, which fails every type test below and ends as the
        // missing-visual note.
        Recipe<?> recipe = level.m_7465_().m_44043_(id).orElse(null);
        RegistryAccess access = level.m_9598_();
        if (recipe instanceof ShapedRecipe shaped) {
            // Grid cell r * 3 + c takes ingredient r * w + c. For a 2 x 2 recipe, ingredients 0..3
            // go to cells 0, 1, 3 and 4; cells left null draw as empty slots.
            Ingredient[] grid = new Ingredient[9];
            int w = shaped.m_44220_(), h = shaped.m_44221_();
            for (int r = 0; r < h && r < 3; r++) {
                for (int c = 0; c < w && c < 3; c++) {
                    grid[r * 3 + c] = shaped.m_7527_().get(r * w + c);
                }
            }
            return new Grid(grid, shaped.m_8043_(access));
        }
        if (recipe instanceof ShapelessRecipe shapeless) {
            Ingredient[] grid = new Ingredient[9];
            // Shapeless ingredients fill the grid in order, left to right and then down, up to
            // nine.
            for (int i = 0; i < shapeless.m_7527_().size() && i < 9; i++) {
                grid[i] = shapeless.m_7527_().get(i);
            }
            return new Grid(grid, shapeless.m_8043_(access));
        }
        if (recipe instanceof FletchingRecipe fletching) {
            return new Fletch(fletching, fletching.m_8043_(access));
        }
        // Any other recipe type is checked for smithing parts last.
        SmithingParts smithing = SmithingParts.of(recipe);
        if (smithing != null) return new Smithing(smithing, access);
        // Missing or unsupported recipe types.
        return new Missing();
    }

    @Nullable
    private Visual brew(String id) {
        // Both an unknown item and one with no brewing step give the missing-visual note.
        Item out = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        HolyWaterBrewing.Step step = out == null ? null : HolyWaterBrewing.step(out);
        if (step == null) return new Missing();
        return new Brew(step.example().get(), new ItemStack(step.ingredient()), new ItemStack(out));
    }

    private Visual trade(String name) {
        return switch (name) {
            // The configured price is clamped to 1..64 so the stack is a valid size, e.g. 0
            // becomes 1 and 100 becomes 64.
            case "holy_water" -> new Trade(new ItemStack(Items.f_42616_,
                                                         Math.max(1, Math.min(64, SZConfig.huntersHolyWaterPrice()))),
                                           new ItemStack(ModItems.SPLASH_HOLY_WATER.get()));
            case "contract" -> new Trade(new ItemStack(Items.f_42616_,
                                                       Math.max(1, Math.min(64, SZConfig.mercsContractPrice()))),
                                         new ItemStack(ModItems.MERCENARY_CONTRACT.get()));
            default -> new Missing();
        };
    }

    /** An 18 px slot with its item and tooltip. */
    private void slot(GuiGraphics g, int x, int y, ItemStack stack, int mouseX, int mouseY,
                      @Nullable Component role) {
        // The item is inset by 1 px so it sits inside the 18 px frame.
        g.m_280163_(PARTS, x, y, SLOT_U, SLOT_V, 18, 18, TEX, TEX);
        item(g, x + 1, y + 1, stack, mouseX, mouseY, role);
    }

    /** The 26 px result slot. */
    private void output(GuiGraphics g, int x, int y, ItemStack stack, int mouseX, int mouseY) {
        // A 5 px inset centres the 16 px item in the 26 px frame.
        g.m_280163_(PARTS, x, y, OUT_U, OUT_V, 26, 26, TEX, TEX);
        item(g, x + 5, y + 5, stack, mouseX, mouseY, null);
    }

    /** Draws an item with its count and, when hovered, sets its tooltip with the slot's role below. */
    private void item(GuiGraphics g, int x, int y, ItemStack stack, int mouseX, int mouseY,
                      @Nullable Component role) {
        if (!stack.m_41619_()) {
            g.m_280480_(stack, x, y);
            g.m_280370_(this.f_96547_, stack, x, y);
        }
        // The hover box is the 18 px slot around the item. A slot with a role but no item still
        // gives a tooltip, such as the empty smithing addition.
        if (inside(mouseX, mouseY, x - 1, y - 1, 18, 18) && (!stack.m_41619_() || role != null)) {
            List<Component> lines = new ArrayList<>();
            // The item's normal tooltip lines come first, then the role line.
            if (!stack.m_41619_()) lines.addAll(Screen.m_280152_(this.f_96541_, stack));
            if (role != null) lines.add(role.m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
            tooltip = lines;
        }
    }

    private void arrow(GuiGraphics g, int x, int y) {
        g.m_280163_(PARTS, x, y, ARROW_U, ARROW_V, 22, 15, TEX, TEX);
    }

    /** Cycles through an ingredient's items, one per second. */
    private static ItemStack shown(@Nullable Ingredient ingredient) {
        // Null cells from the grid and empty ingredients both draw as empty slots.
        if (ingredient == null) return ItemStack.f_41583_;
        ItemStack[] items = ingredient.m_43908_();
        // Index is whole seconds since an arbitrary start, modulo the item count: at 7,500 ms with
        // 3 items it picks 7 % 3 = item 1.
        return items.length == 0 ? ItemStack.f_41583_
                                  : items[(int) ((Util.m_137550_() / 1000L) % items.length)];
    }

    /**
     * Three columns of 18 px slots make the 54 px height; the arrow and the output are centred on
     * the middle row.
     */
    private final class Grid implements Visual {
        private final Ingredient[] grid;
        private final ItemStack result;

        Grid(Ingredient[] grid, ItemStack result) { this.grid = grid; this.result = result; }

        /**
         * Three stacked 18 px rows.
         */
        @Override public int height() { return 54; }
        /**
         * Gives the entry's heading when it is not a chapter's first entry.
         */
        @Override public Component title() { return result.m_41786_(); }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            for (int i = 0; i < 9; i++) {
                slot(g, x0 + 3 + (i % 3) * 18, y + (i / 3) * 18, shown(grid[i]), mouseX, mouseY, null);
            }
            // The arrow sits at y + 20 and the 26 px output at y + 14, so both line up with the
            // middle slot row.
            arrow(g, x0 + 61, y + 20);
            output(g, x0 + 87, y + 14, result, mouseX, mouseY);
        }
    }

    /** Tip, shaft and fletching stacked in a column, then the result. */
    private final class Fletch implements Visual {
        private final FletchingRecipe recipe;
        private final ItemStack result;

        Fletch(FletchingRecipe recipe, ItemStack result) { this.recipe = recipe; this.result = result; }

        @Override public int height() { return 54; }
        @Override public Component title() { return result.m_41786_(); }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            // Cycles through the tip's items like every other slot.
            ItemStack tip = shown(recipe.tip);
            // Only a real item gets the recipe's tip count.
            if (!tip.m_41619_()) tip = tip.m_255036_(recipe.tipCount);
            slot(g, x0 + 21, y, tip, mouseX, mouseY,
                 Component.m_237115_("container.zenrovel.fletching.tip"));
            slot(g, x0 + 21, y + 18, shown(recipe.shaft), mouseX, mouseY,
                 Component.m_237115_("container.zenrovel.fletching.shaft"));
            slot(g, x0 + 21, y + 36, shown(recipe.fletching), mouseX, mouseY,
                 Component.m_237115_("container.zenrovel.fletching.fletching"));
            arrow(g, x0 + 61, y + 20);
            output(g, x0 + 87, y + 14, result, mouseX, mouseY);
        }
    }

    /** Template, base and addition, then the assembled result. */
    private final class Smithing implements Visual {
        private final SmithingParts recipe;
        private final RegistryAccess access;

        Smithing(SmithingParts recipe, RegistryAccess access) { this.recipe = recipe; this.access = access; }

        @Override public int height() { return 26; }
        /**
         * Computed from the items cycled in when build calls it, so the heading stays on that one
         * result.
         */
        @Override public Component title() { return result(shown(recipe.base()), shown(recipe.addition())).m_41786_(); }

        private ItemStack result(ItemStack base, ItemStack addition) {
            try {
                // Assembles from the cycled template, base and addition so the result follows the
                // items shown in the slots.
                ItemStack out = recipe.recipe().m_5874_(new SimpleContainer(shown(recipe.template()), base, addition),
                                                         access);
                // An empty assembled stack falls back to the recipe's plain result as well.
                return out.m_41619_() ? recipe.recipe().m_8043_(access) : out;
            } catch (RuntimeException e) {
                // Fall back to the recipe's plain result.
                return recipe.recipe().m_8043_(access);
            }
        }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            // Base and addition are taken once so the slots and the result use the same cycled
            // items in one frame.
            ItemStack base = shown(recipe.base());
            ItemStack addition = shown(recipe.addition());
            slot(g, x0 + 3, y + 4, shown(recipe.template()), mouseX, mouseY,
                 Component.m_237115_("zenrovel.handbook.slot.template"));
            slot(g, x0 + 21, y + 4, base, mouseX, mouseY,
                 Component.m_237115_("zenrovel.handbook.slot.base"));
            // The role line says whether the addition slot is empty for the item shown.
            slot(g, x0 + 39, y + 4, addition, mouseX, mouseY,
                 Component.m_237115_(addition.m_41619_() ? "zenrovel.handbook.slot.empty"
                                                            : "zenrovel.handbook.slot.addition"));
            arrow(g, x0 + 61, y + 5);
            output(g, x0 + 87, y, result(base, addition), mouseX, mouseY);
        }
    }

    /** Bottle, plus sign and ingredient, then an arrow and the result. */
    private final class Brew implements Visual {
        private final ItemStack bottle;
        private final ItemStack ingredient;
        private final ItemStack result;

        Brew(ItemStack bottle, ItemStack ingredient, ItemStack result) {
            this.bottle = bottle;
            this.ingredient = ingredient;
            this.result = result;
        }

        @Override public int height() { return 26; }
        @Override public Component title() { return result.m_41786_(); }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            slot(g, x0 + 3, y + 4, bottle, mouseX, mouseY,
                 Component.m_237115_("zenrovel.handbook.slot.bottle"));
            // Plus sprite between the bottle and the ingredient slot.
            g.m_280163_(PARTS, x0 + 23, y + 6, PLUS_U, PLUS_V, 13, 13, TEX, TEX);
            slot(g, x0 + 39, y + 4, ingredient, mouseX, mouseY,
                 Component.m_237115_("zenrovel.handbook.slot.ingredient"));
            arrow(g, x0 + 61, y + 5);
            output(g, x0 + 87, y, result, mouseX, mouseY);
        }
    }

    /** The price in emeralds, an arrow and the bought item. */
    private final class Trade implements Visual {
        private final ItemStack cost;
        private final ItemStack result;

        Trade(ItemStack cost, ItemStack result) { this.cost = cost; this.result = result; }

        @Override public int height() { return 26; }
        @Override public Component title() { return result.m_41786_(); }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            // The price stands alone in the third slot column so its arrow and output line up with
            // the other one-row visuals.
            slot(g, x0 + 39, y + 4, cost, mouseX, mouseY,
                 Component.m_237115_("zenrovel.handbook.slot.price"));
            arrow(g, x0 + 61, y + 5);
            output(g, x0 + 87, y, result, mouseX, mouseY);
        }
    }

    /** Stand-in line when an entry's visual cannot be built. */
    private final class Missing implements Visual {
        /**
         * One text line high, so the entry's text still follows right below the note.
         */
        @Override public int height() { return LINE; }
        @Override public Component title() { return null; }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            g.m_280614_(HandbookScreen.this.f_96547_,
                         Component.m_237115_("zenrovel.handbook.off").m_130940_(ChatFormatting.ITALIC),
                         x0, y, FADED, false);
        }
    }

    /**
     * A mob model that follows the mouse. The entity is built once and cached;
     * one that fails to build or draw is skipped from then on.
     */
    private final class Mob implements Visual {
        private final String chapter;
        private final String id;
        private final String type;
        private final String key;
        @Nullable
        private final String kind;

        /**
         * Cache key combines chapter and id, so the same mob shown in two chapters is built
         * separately and can be equipped differently.
         */
        Mob(String chapter, String id) {
            this.chapter = chapter;
            this.id = id;
            // An id may carry a mercenary kind after '#'.
            int hash = id.indexOf('#');
            // Without '#' the whole id is the entity type id and no kind is set.
            this.type = hash < 0 ? id : id.substring(0, hash);
            this.kind = hash < 0 ? null : id.substring(hash + 1);
            this.key = chapter + "|" + id;
        }

        @Override public int height() { return 58; }
        @Override public Component title() { return null; }

        @Override
        public void render(GuiGraphics g, int x0, int y, int mouseX, int mouseY) {
            LivingEntity mob = mob();
            if (mob == null) return;
            // The larger of height and 1.2 times width, so wide mobs shrink too.
            float size = Math.max(mob.m_20206_(), mob.m_20205_() * 1.2F);
            // Scale 50 / size, clamped to 8..28 and with size at least 0.5. Size 1.95 gives 25,
            // size 0.3 gives 100 and then 28, size 8 gives 6.25 and then 8.
            int scale = (int) Math.max(8.0F, Math.min(28.0F, 50.0F / Math.max(0.5F, size)));
            // Model centred in the 114 px column with its feet 54 px below the top of the 58 px
            // visual.
            int cx = x0 + 57, feet = y + 54;
            try {
                // Look offsets are measured from about 60% up the scaled model toward the mouse,
                // so the mob turns to follow it.
                InventoryScreen.m_274545_(g, cx, feet, scale, (float) (cx - mouseX),
                                                        (float) (feet - scale * size * 0.6F - mouseY), mob);
            } catch (RuntimeException e) {
                // Marked broken, so mob() returns null from the next frame and the draw is not
                // tried again.
                broken.add(key);
                ZenroVel.LOGGER.warn("Hunter's Handbook: cannot draw {}: {}", id, e.toString());
            }
            // Hover box of 56 px square centred on the model.
            if (inside(mouseX, mouseY, cx - 28, y, 56, 56)) {
                // With a kind, the mob's own name is shown; otherwise the name of its entity type.
                tooltip = List.of(kind != null ? mob.m_7755_() : mob.m_6095_().m_20676_());
            }
        }

        @Nullable
        private LivingEntity mob() {
            // No world gives null without marking the key broken, so the mob is built later once a
            // world exists.
            if (broken.contains(key) || f_96541_.f_91073_ == null) return null;
            LivingEntity cached = mobs.get(key);
            // Each key is built only once; later frames reuse the same entity.
            if (cached != null) return cached;
            Entity made = null;
            try {
                // An unknown type id gives an empty lookup and so null; a thrown error is logged
                // and also ends as null.
                made = EntityType.m_20632_(type).map(t -> t.m_20615_(f_96541_.f_91073_)).orElse(null);
            } catch (RuntimeException e) {
                ZenroVel.LOGGER.warn("Hunter's Handbook: cannot make {}: {}", id, e.toString());
            }
            // Null or non-living entities are marked broken and never built again.
            if (!(made instanceof LivingEntity living)) {
                broken.add(key);
                return null;
            }
            if (kind != null && living instanceof Mercenary merc) {
                // Every kind whose id matches is applied; an unmatched kind leaves the mercenary
                // as built.
                for (MercKind k : MercKind.values()) if (k.id().equals(kind)) merc.showKind(k);
            }
            // The warriors page shows its mob armed with sword and shield.
            if (chapter.equals("beast.warriors")) {
                living.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                living.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            }
            // Cached only once fully set up, so a failed build is never cached.
            mobs.put(key, living);
            return living;
        }
    }
}
