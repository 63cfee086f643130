package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.secret.TrapSurveyor;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DripstoneThickness;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {
    /**
     * The diary pages are translatable: three or four distinct notes and a closing hint, every key a line in both lang files,
     * and no coordinate in the hint: the direction and the ground are in words.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_diary_pages", m_177042_ = 100)
    public static void diaryPagesAreTranslatable(final GameTestHelper h) {
        setup(h);
        gramoteyOn();
        whenLoaded(h, () -> {
            final Nest n = ForgeTestKit.dataNest(9860, 3, 9000000L, 400L);
            final BlockPos gate = n.gate();
            final BlockPos drop = gate.m_7918_(120, -10, 0);
            final Map<String, String> en = SecretTestKit.lang("en_us");
            final Map<String, String> ru = SecretTestKit.lang("ru_ru");
            final Set<String> keys = new HashSet<>();
            // Every coordinate of the gate and the drop is kept as text so the hint's arguments
            // can be checked against all of them.
            final Set<String> coords = new HashSet<>(List.of(String.valueOf(gate.m_123341_()), String.valueOf(gate.m_123342_()),
                    String.valueOf(gate.m_123343_()), String.valueOf(drop.m_123341_()), String.valueOf(drop.m_123342_()),
                    String.valueOf(drop.m_123343_())));

            // Forty seeds are walked so the count of notes, from three to four, is checked across
            // many draws.
            for (long seed = 0; seed < 40; seed++) {
                final List<Component> pages = Diary.pages(n, drop, seed);
                final long notes = pages.stream().filter(p -> p.m_214077_() instanceof TranslatableContents t
                        && t.m_237508_().startsWith("zenrovel.diary.note.")).count();
                final Set<String> distinct = new HashSet<>();
                for (final Component page : pages) {
                    h.m_246336_(page.m_214077_() instanceof TranslatableContents, "A page that is not translatable: " + page);
                    distinct.add(((TranslatableContents) page.m_214077_()).m_237508_());
                    SecretTestKit.keys(page, keys);
                }
                // Pages must be all distinct keys, and exactly one page more than the notes, that
                // one being the hint.
                h.m_246336_(notes >= 3 && notes <= 4 && distinct.size() == pages.size() && pages.size() == notes + 1,
                        "Seed " + seed + ": " + notes + " notes in " + pages.size() + " pages");
                // The last page is the hint and gives the way only in words.
                final Component hint = pages.get(pages.size() - 1);
                final TranslatableContents hintText = (TranslatableContents) hint.m_214077_();
                h.m_246336_(hintText.m_237508_().equals("zenrovel.diary.hint")
                        && hintText.m_237523_().length == 3, "The last page is not the hint: " + hint);
                // The drop lies 120 east of the gate, so the hint reads west and a distance of
                // 100, as 120 rounds down to 100.
                h.m_246336_(((TranslatableContents) ((Component) hintText.m_237523_()[0]).m_214077_()).m_237508_()
                        .equals("zenrovel.diary.dir.w") && "100".equals(hintText.m_237523_()[1])
                        && ((TranslatableContents) ((Component) hintText.m_237523_()[2]).m_214077_()).m_237508_()
                        .equals("zenrovel.diary.where." + Diary.where(n)), "The hint: " + hint);
                for (final Object arg : hintText.m_237523_())
                    h.m_246336_(!coords.contains(String.valueOf(arg)), "A coordinate in the hint: " + arg);
            }

            // A chronicle line adds a chronicle page just before the hint.
            Chronicle.note(n, 40, "moon", 0, 0, "");
            // The day has to end before the noted line shows as a chronicle page.
            Chronicle.dayEnd(n, 40);
            final List<Component> withLines = Diary.pages(n, drop, 7);
            // The chronicle page sits second from last, just before the hint.
            final Component chroniclePage = withLines.get(withLines.size() - 2);
            h.m_246336_(chroniclePage.m_214077_() instanceof TranslatableContents t
                    && t.m_237508_().equals("zenrovel.diary.chronicle"), "No chronicle page: " + withLines);
            SecretTestKit.keys(chroniclePage, keys);

            // The distances are rounded to coarse steps.
            h.m_246336_(Diary.distance(7) == 10 && Diary.distance(54) == 50 && Diary.distance(96) == 100
                    && Diary.distance(120) == 100 && Diary.distance(130) == 150 && Diary.distance(1000) == 1000,
                    "The distances are not rounded as planned");
            // Compass words: north is -z, east is +x.
            h.m_246336_(Diary.direction(0, -50).equals("n") && Diary.direction(50, -50).equals("ne")
                    && Diary.direction(50, 0).equals("e") && Diary.direction(0, 50).equals("s")
                    && Diary.direction(-50, 50).equals("sw"), "The directions are wrong");
            // The ground word from the site kind and height.
            final BoundingBox claim = new BoundingBox(0, 0, 0, 1, 1, 1);
            // A hillside at 110 reads mountain and at 80 hill, so height splits the hillside
            // words.
            h.m_246336_(Diary.where(new Nest(9861, NestPlan.of(new BlockPos(0, 110, 0), Direction.EAST, SiteKind.HILLSIDE, 1, claim))).equals("mountain")
                    && Diary.where(new Nest(9862, NestPlan.of(new BlockPos(0, 80, 0), Direction.EAST, SiteKind.HILLSIDE, 1, claim))).equals("hill")
                    && Diary.where(new Nest(9863, NestPlan.of(new BlockPos(0, 40, 0), Direction.EAST, SiteKind.RAVINE, 1, claim))).equals("ravine")
                    && Diary.where(new Nest(9864, NestPlan.of(new BlockPos(0, 50, 0), Direction.EAST, SiteKind.CAVE_MOUTH, 1, claim))).equals("cave")
                    && Diary.where(new Nest(9865, NestPlan.of(new BlockPos(0, 60, 0), Direction.EAST, SiteKind.SUNKEN, 1, claim))).equals("plain"),
                    "The ground words are wrong");

            // Every key is in both lang files, and the notes stay short.
            for (int i = 1; i <= 26; i++) keys.add("zenrovel.diary.note." + i);
            for (final String d : Diary.DIRS) keys.add("zenrovel.diary.dir." + d);
            for (final String w : new String[]{"hill", "mountain", "ravine", "cave", "plain"})
                keys.add("zenrovel.diary.where." + w);
            keys.addAll(List.of("item.zenrovel.diary", "entity.zenrovel.gramotey",
                    "item.zenrovel.gramotey_spawn_egg", "zenrovel.job.scribe", "zenrovel.raid.role.scribe",
                    "zenrovel.state.scribe_write", "zenrovel.chronicle.e.scribe_died",
                    "zenrovel.chronicle.e.scribe_new", "zenrovel.command.diary.given",
                    "zenrovel.command.diary.player"));
            for (final String key : keys)
                h.m_246336_(en.containsKey(key) && ru.containsKey(key), "A key missing in a lang file: " + key);
            for (int i = 1; i <= 26; i++) {
                final String key = "zenrovel.diary.note." + i;
                // Each note must stay within 200 characters in both lang files.
                h.m_246336_(en.get(key).length() <= 200 && ru.get(key).length() <= 200, "Note " + i + " is too long");
            }

            // The book: a written book of the same pages, marked as this nest's diary.
            final ItemStack book = Diary.make(n, drop, 3);
            // The generation tag is the seed passed to make, and the nest id marks the book as
            // this nest's diary.
            h.m_246336_(book.m_150930_(Items.f_42615_) && book.m_41783_().m_128451_("generation") == 3
                    && book.m_41783_().m_128451_("zenrovel_diary") == n.id
                    && WrittenBookItem.m_43477_(book)
                    == Diary.pages(n, drop, 3).size() && Diary.isDiary(book), "The book: " + book.m_41783_());
            h.m_177412_();
        });
    }

    /** With the Gramotey disabled, no Gramotey comes to a nest, the raid party is unchanged and no diary drops. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_off", m_177042_ = 100)
    public static void gramoteyOffIsOneEightFour(final GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        // The Gramotey is forced off for the test; true and null below are set back in turn.
        SZConfig.testGramotey = false;
        whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            final long g = 9000000L;
            final long day = 400L;
            final NestBank bank = new NestBank();

            // Three nights: no Gramotey arrives and his slot is not held.
            final Nest n = ForgeTestKit.dataNest(9870, 3, g, day);
            for (int k = 1; k <= 3; k++)
                ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, k);
            // No Gramotey may come in three nights, nor his slot be held or saved.
            h.m_246336_(n.virtual.getInt("zenrovel:gramotey#-") == 0 && !NestScribe.held(n, bank)
                            && !n.save().m_128441_("Scribe"),
                    "enabled = false: a Gramotey came, or his slot is held");

            // The raid party is the same as with the Gramotey on, with or without a Gramotey candidate.
            final RaidSettings s = RaidSettings.current();
            final List<RaidPlanner.Candidate> without = new ArrayList<>(RaidTestKit.virtual(
                    "minecraft:zombie#normal", 8));
            without.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            final List<RaidPlanner.Candidate> with = new ArrayList<>(without);
            with.add(RaidPlanner.Candidate.virtual("zenrovel:gramotey#-"));
            final List<RaidPlanner.Pick> off = RaidPlanner.compose(without, 6, 0, false, true, true, 1, 3, false, false, s);
            final List<RaidPlanner.Pick> offWith = RaidPlanner.compose(with, 6, 0, false, true, true, 1, 3, false, false, s);
            // The party with the Gramotey on is composed from the same list without him, so both
            // must match.
            SZConfig.testGramotey = true;
            final List<RaidPlanner.Pick> on = RaidPlanner.compose(without, 6, 0, false, true, true, 1, 3, false, false, s);
            h.m_246336_(off.equals(on) && offWith.equals(off), "enabled = false changed the party: " + offWith + " / " + off);
            SZConfig.testGramotey = false;

            // A Gramotey killed by a player drops no diary.
            final ServerPlayer player = NestTestKit.player(h, 3, 3);
            final GramoteyZombie gram = (GramoteyZombie) h.m_177168_(ModEntities.GRAMOTEY.get(), 7, 2, 7);
            NestPopulation.link(level, RaidTestKit.dataNest(h, 120), gram, Job.SCRIBE, true);
            gram.m_6469_(level.m_269111_().m_269075_(player), 100);
            h.m_246336_(level.m_6443_(ItemEntity.class,
                    new AABB(gram.m_20183_()).m_82400_(3),
                    e -> Diary.isDiary(e.m_32055_())).isEmpty(),
                    "enabled = false: a diary dropped");

            // Null returns to the config defaults, which must be on, with raids and three days.
            SZConfig.testGramotey = null;
            h.m_246336_(SZConfig.gramoteyEnabled() && SZConfig.gramoteyWithRaids()
                    && SZConfig.gramoteyReturnDays() == 3, "The [gramotey] defaults are not enabled, withRaids, 3 days");
            // With the 1.8.5 fixes off the Gramotey must be off as well.
            SZConfig.testFixes185 = false;
            h.m_246336_(!SZConfig.gramoteyEnabled(), "The 1.8.5 switches off leave the Gramotey on");
            h.m_177412_();
        });
    }

    /**
     * The pit is dug under the floor: with pitSpikes off its fill is four bottom slabs, otherwise the cells hold the stone cover,
     * dripstone tips, a stone stair and air. Digging loads no chunk, the closed pit has no spawning space, and the gate hall's
     * trap slots are its layout's trap anchors.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_dig", m_177042_ = 300)
    public static void pitIsDugUnderTheFloor(final GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            final Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            final NestLayout layout = NestManager.layout(n);
            final TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");
            // The loaded chunk count is read before digging and compared after, so any chunk the
            // pit loaded would show.
            final int chunks = level.m_7726_().m_8482_();

            // pitSpikes off: the four fill cells are bottom slabs.
            SZConfig.testPitSpikes = false;
            // Long.MAX_VALUE is passed to survey so the pit is placed at once whatever the time.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            final Extra slabs = TrapControl.trap(n, "pit");
            h.m_246336_(slabs != null && slabs.fill.size() == 4 && slabs.fill.stream().allMatch(f ->
                            f.state().m_60713_(Blocks.f_50404_) && f.state().m_61143_(SlabBlock.f_56353_) == SlabType.BOTTOM),
                    "pitSpikes off: not 4 bottom slabs: " + (slabs != null ? slabs.fill : n.secrets.pitWhy));
            // The slab-filled trap is dropped and the change marked so that armedTrap below builds
            // a fresh pit with the default fill.
            n.extras.remove(slabs);
            NestExtras.changed(n);
            // Null puts pitSpikes back to its config value for the rest of the test.
            SZConfig.testPitSpikes = null;

            final Extra pit = SecretTestKit.armedTrap(h, n, "pit");
            // The record holds 12 cells (3 × 4 × 2 less the cover layer... 3 × 2 × 2 below it), 4
            // fill cells and 6 cover blocks.
            h.m_246336_(pit.cells.length == 12 && pit.fill.size() == 4 && pit.cover.length == 6, "The pit's record: "
                    + pit.cells.length + " cells, " + pit.fill.size() + " fill, " + pit.cover.length + " cover");

            // The cells: the stone cover on top, dripstone tips pointing up, stone for the stair, air in the rest.
            for (int x = -1; x <= 1; x++) {
                for (int y = -4; y <= -1; y++) {
                    for (int z = 0; z <= 1; z++) {
                        final BlockState at = level.m_8055_(s.at(x, y, z));
                        // Two tips are expected: one at the bottom of the front row, one at x = -1
                        // one layer up in the back row.
                        final boolean tip = (y == -4 && z == 0) || (x == -1 && y == -3 && z == 1);
                        // Open cells are the whole front row, the x = -1 column from -3 up and x =
                        // 0 at -2; the rest of the back row is the stone stair.
                        final boolean open = z == 0 || (x == -1 && y >= -3) || (x == 0 && y == -2);
                        final String want = y == -1 ? "stone (the cover)" : tip ? "a dripstone tip"
                                : open ? "air" : "stone (the stair)";
                        // The top layer at y = -1 is checked as the stone cover before tip or
                        // open, so it wins over both.
                        final boolean ok = y == -1 ? at.m_60713_(Blocks.f_50069_)
                                : tip ? at.m_60713_(Blocks.f_152588_) && at.m_61143_(PointedDripstoneBlock.f_154009_) == Direction.UP
                                && at.m_61143_(PointedDripstoneBlock.f_154010_) == DripstoneThickness.TIP
                                : open ? at.m_60795_() : at.m_60713_(Blocks.f_50069_);
                        h.m_246336_(ok, "Pit cell (" + x + ", " + y + ", " + z + "): " + at + ", want " + want);
                    }
                }
            }
            // Digging loads no chunk.
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The pit loaded a chunk");
            // No spawning space in the closed pit.
            h.m_246336_(spawnSpaces(level, s).isEmpty(), "Spawning spaces in the closed pit: " + spawnSpaces(level, s));
            // Nor with slabs in the fill cells.
            for (final Extra.Fill f : pit.fill)
                level.m_7731_(BlockPos.m_122022_(f.pos()), Blocks.f_50404_.m_49966_(), 2);
            h.m_246336_(spawnSpaces(level, s).isEmpty(), "Spawning spaces in the closed pit with slabs: "
                    + spawnSpaces(level, s));

            // The gate hall's trap slots are its layout's trap anchors.
            final NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            final List<TrapSurveyor.Slot> slots = TrapSurveyor.slots(full);
            // The gate hall is expected to hold two slots in order, the pit then the gravel, each
            // at its layout anchor, with the pit six blocks high.
            h.m_246336_(slots.size() == 2 && slots.get(0).kind().equals("pit") && slots.get(1).kind().equals("gravel")
                            && slots.get(0).at(0, 0, 0).equals(full.anchors().trapSlots.get(0))
                            && slots.get(1).at(0, 0, 0).equals(full.anchors().trapSlots.get(1))
                            && slots.get(0).height() == 6, "The gate hall's slots are not its trap anchors: "
                            + slots + " / " + full.anchors().trapSlots);
            h.m_177412_();
        });
    }

    /** The pit cells with a sturdy top face and no collision in the two blocks above. */
    private static List<BlockPos> spawnSpaces(final ServerLevel level, final TrapSurveyor.Slot s) {
        final List<BlockPos> out = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            // The floor blocks sit from y = -5 to -2, one below each pit cell from -4 to -1, so a
            // mob would stand inside the pit.
            for (int y = -5; y <= -2; y++) {
                for (int z = 0; z <= 1; z++) {
                    final BlockPos p = s.at(x, y, z);
                    // A space counts only with a sturdy top face and the two blocks above it free
                    // of collision.
                    if (level.m_8055_(p).m_60783_(level, p, Direction.UP)
                            && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                            && level.m_8055_(p.m_6630_(2)).m_60812_(level, p.m_6630_(2)).m_83281_())
                        out.add(p);
                }
            }
        }
        return out;
    }

    /** Once sprung, the pit can be climbed out of from every floor cell, with dripstone tips and with slabs in the fill cells. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_exit", m_177042_ = 300)
    public static void pitHasAWayOut(final GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            final Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            final NestLayout layout = NestManager.layout(n);
            final TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");
            final Extra pit = SecretTestKit.armedTrap(h, n, "pit");

            // Springing takes the six cover blocks, so the count and the open cover both must be
            // 6.
            final int taken = TrapControl.spring(level, n, layout, pit, null, level.m_46467_(), false);
            h.m_246336_(taken == 6 && SecretTestKit.coverOpen(level, pit) == 6 && pit.trap.is("sprung"),
                    "The pit did not open: " + taken);

            // The dripstone tips are tested first, then the fill cells are replaced with slabs and
            // every start is tested again.
            for (final boolean spikes : new boolean[]{true, false}) {
                if (!spikes)
                    for (final Extra.Fill f : pit.fill)
                        level.m_7731_(BlockPos.m_122022_(f.pos()), Blocks.f_50404_.m_49966_(), 2);
                for (int x = -1; x <= 1; x++)
                    for (int z = 0; z <= 1; z++) {
                        // The x = 1, z = 1 cell is skipped as the start because it is the upper
                        // step of the way out.
                        if (x == 1 && z == 1) continue; // the upper cell itself
                        final String path = climb(level, s, x, z);
                        h.m_246336_(path.startsWith("out"), "No way out of the pit from (" + x + ", " + z + ") with "
                                + (spikes ? "tips" : "slabs") + ": " + path);
                    }
            }
            h.m_177412_();
        });
    }

    /** The standing height in a column: the top of the highest collision shape from y = 0 down to y = -5. */
    private static double stand(final ServerLevel level, final TrapSurveyor.Slot s, final int x, final int z) {
        // The scan runs from slot height 0 down to -5, one below the pit's deepest cells at -4, so
        // the top of the first shape met is the floor.
        for (int y = 0; y >= -5; y--) {
            final BlockPos p = s.at(x, y, z);
            final VoxelShape shape
                    = level.m_8055_(p).m_60812_(level, p);
            // The floor is the block's y plus the shape's top, so a bottom slab at y = -4 gives
            // -3.5 and a full block gives -3.0.
            if (!shape.m_83281_()) return y + shape.m_83297_(Direction.Axis.Y);
        }
        return Double.NaN; // nothing to stand on
    }

    /** The free height above a floor up to the bottom of the next collision shape, at most 4 blocks. */
    private static double headroom(final ServerLevel level, final TrapSurveyor.Slot s, final int x, final int z,
                                   final double from) {
        // The scan starts at the block holding the floor, so a slab or dripstone tip whose top is
        // the floor counts only when its bottom lies above the floor; the 0.001 keeps a floor at a
        // whole number from catching the block it stands on.
        for (int y = (int) Math.floor(from + 0.001); y <= (int) Math.floor(from) + 4; y++) {
            final BlockPos p = s.at(x, y, z);
            final VoxelShape shape = level.m_8055_(p).m_60812_(level, p);
            // The result is the gap from the floor to the lowest solid face above it, so a bottom
            // slab at y = 2 over a floor at 0 gives 2.0.
            if (!shape.m_83281_() && y + shape.m_83288_(Direction.Axis.Y) > from + 0.001) return y
                    + shape.m_83288_(Direction.Axis.Y) - from;
        }
        // Four blocks of free height is reported as 4.0 even when more is free, which is enough
        // for the 1.8 test in climb.
        return 4.0;
    }

    /**
     * A breadth-first walk from one pit cell: steps of at most one block up, with at least 1.8 blocks of headroom. Returns
     * "out" and the path once a cell outside the pit stands at floor level, otherwise every path walked.
     */
    private static String climb(final ServerLevel level, final TrapSurveyor.Slot s, final int x0, final int z0) {
        final ArrayDeque<int[]> queue = new ArrayDeque<>();
        final Map<Long, String> seen = new HashMap<>();
        queue.add(new int[]{x0, z0});
        // Cells are keyed by packing x and z with y fixed at 0, so each column is visited once,
        // and the map also keeps the path that first reached it.
        seen.put(BlockPos.m_121882_(x0, 0, z0), "(" + x0 + "," + z0 + ")");
        while (!queue.isEmpty()) {
            final int[] c = queue.poll();
            final String path = seen.get(BlockPos.m_121882_(c[0], 0, c[1]));
            final double h0 = stand(level, s, c[0], c[1]);
            // A cell outside the pit is the way out when it stands at floor level; the walk does not go on from it.
            if (c[0] < -1 || c[0] > 1 || c[1] < 0 || c[1] > 1) {
                // Only a floor at slot height 0, within 0.01, counts as out; an outside cell lower
                // or higher ends that branch without leading on.
                if (Math.abs(h0) < 0.01) return "out " + path;
                continue;
            }
            for (final int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                final int x = c[0] + d[0], z = c[1] + d[1];
                final long key = BlockPos.m_121882_(x, 0, z);
                final double h1 = stand(level, s, x, z);
                // A step may rise at most one block, with 1e-6 of slack for shape rounding, and
                // may drop any distance; a column with nothing to stand on (NaN) is never entered.
                if (!seen.containsKey(key) && !Double.isNaN(h1) && !(h1 - h0 > 1.0 + 1e-6)
                        && headroom(level, s, x, z, h1) >= 1.8) {
                    seen.put(key, path + " -> (" + x + "," + z + ") " + String.format("%.2f", h1));
                    queue.add(new int[]{x, z});
                }
            }
        }
        // When no way out is found the message lists every path walked and the start's standing
        // height, to show where the climb stopped.
        return "stuck at " + String.join(" | ", seen.values()) + ", standing " + stand(level, s, x0, z0);
    }

}
