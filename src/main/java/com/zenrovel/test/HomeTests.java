/*
 * Game tests for where a nest's stable goes and for captives from far lands. The first two tests
 * check stable placement: a freestanding stall when no apron place fits, and a room off the gate
 * hall judged from a generated layout with no world blocks. The other three check captives: the
 * daily top-up of built pens, the once-a-night paper raid, and a real village that loses nobody.
 * Every test calls setup first and then runs its body through whenLoaded. The tests switch
 * behaviour by writing static SZConfig test fields, and they reset to -1 or null the ones they
 * change mid-test.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.build.kits.GateKit;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.farm.Farmstead;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.farm.StableAlways;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.RoomFit;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.FarCaptives;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the stable and for captives brought home from far lands.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HomeTests {

    /**
     * The same annotation value on all five tests below.
     */
    private static final String ARENA = "arena";

    /**
     * Runs the village tests' setup, then clears what ForgeTestKit placed, so each test starts
     * without placements left by an earlier one.
     */
    static void setup(GameTestHelper h) {
        VillageTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    /**
     * Only delegates, so every test in this class waits for loading the same way as ZenroVelTests.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    /**
     * Integer division by the 24000 ticks of a day gives a whole day number: 17000 gives day 0 and
     * 30000 gives day 1. The tests compare it with homeDay, villageDecided and nextVillageDay.
     */
    private static long day(GameTestHelper h) {
        return h.m_177100_().m_46468_() / 24000L;
    }

    /** Gives the nest a cowboy and banks a horse for it. */
    private static void cowboy(GameTestHelper h, Nest n) {
        // Adds one to the nest's virtual count under this key and banks a horse tag with 30
        // health. The paper raid test shows that a tick decides the night but brings nobody until
        // this has run.
        n.virtual.addTo("zenrovel:cowboy#-", 1);
        CompoundTag horse = new CompoundTag();
        horse.m_128350_("Health", 30.0F);
        NestManager.bank(h.m_177100_(), n).horses.add(horse);
    }

    /** Sets the night's reason for the given day and marks the previous day as the last decided. */
    private static void waited(Nest n, long day, String why) {
        // Setting villageDecided to day - 1 makes the current day look undecided, so the next
        // VillageRaids.tick decides it again. This is how one test can re-arm the same night
        // several times.
        n.villageWhy = why;
        n.villageWhyDay = day;
        n.memory.villageDecided = day - 1;
    }

    /**
     * A freestanding stable is built beside the apron when none of the apron's stall places fit.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_stable_free", m_177042_ = 200)
    public static void freestandingStableBesideTheApron(GameTestHelper h) {
        setup(h);
        // The freestanding path is exercised with the stable feature on and an empty set of crow
        // village chunks.
        FarmTestKit.stableOn();
        SZConfig.testCrowVillageChunks = new HashSet<>();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            CrowTestKit.Sky sky = HarvestTestKit.lumberSky(h);
            Nest n = FarmAlwaysTests.openApron(h, sky);
            NestLayout layout = NestManager.layout(n);
            // Index of the stable in farmWhy, where the survey writes its refusal reason or null.
            int i = Farmstead.index("stable");
            // Taken before any survey, and compared at the end to show that surveying and building
            // loaded no chunk.
            int chunks = level.m_7726_().m_8482_();

            // The stall's places at the apron: four, all in the open air.
            StudySurveyor.Context ctx = FarmSurveyor.context(level, n, layout, "stable");
            h.m_246336_(ctx != null, "No survey context");
            // All four apron places must be refused with ROCK. That rules out the apron route and
            // forces the freestanding route tested below.
            List<StudySurveyor.Candidate> apron = FarmSurveyor.stable(layout);
            h.m_246336_(apron.size() == 4, "The stall's places at the apron: " + apron.size());
            for (StudySurveyor.Candidate c : apron) {
                StudySurveyor.Why why = RoomFit.check(c, ctx, FarmSurveyor.STABLE,
                        LongSets.EMPTY_SET);
                h.m_246336_(why == StudySurveyor.Why.ROCK, "A stall place in the open air: " + why
                        + " at " + layout.frame.toLocal(c.doorway()).m_123344_());
            }

            // With stableAlways off, the survey records "no_rock" and builds nothing.
            SZConfig.testStableAlways = false;
            // The survey still returns true when it builds nothing. Its only traces are the
            // missing extra and the "no_rock" reason.
            h.m_246336_(FarmSurveyor.survey(level, n, layout, "stable", Long.MAX_VALUE)
                            && NestExtras.of(n, "stable") == null
                            && "no_rock".equals(n.secrets.farmWhy[i]),
                    "1.9.0's stable: " + n.secrets.farmWhy[i]);

            // With the default, the survey finds a freestanding stable.
            SZConfig.testStableAlways = null;
            h.m_246336_(SZConfig.FARM_STABLE_ALWAYS.getDefault(),
                    "farmstead.stableAlways is off by default");
            h.m_246336_(FarmSurveyor.survey(level, n, layout, "stable", Long.MAX_VALUE),
                    "No survey");
            Extra e = NestExtras.of(n, "stable");
            // Reached only when the default survey built nothing. It gathers reasons so the
            // failure message says why each candidate failed.
            if (e == null) {
                // Count the reasons each freestanding place was refused, and report them.
                Map<String, Integer> why = new TreeMap<>();
                String first = null;
                for (StudySurveyor.Candidate c : StableAlways.freeCandidates(n, layout)) {
                    // lastMisfit is read right after each refused call, so its first word is that
                    // candidate's reason. A TreeMap keeps the reported tally in sorted order.
                    String w = StableAlways.free(level, n, layout, c) != null ? "FITS"
                            : StableAlways.lastMisfit.split(" ")[0];
                    why.merge(w, 1, Integer::sum);
                    // Refusals for "claim" are skipped so the one detailed example shows a more
                    // telling reason, with its position relative to the sky's origin.
                    if (first == null && !w.equals("claim")) {
                        first = c.doorway().m_121996_(sky.at(0, 0, 0)).m_123344_() + " "
                                + c.out() + " " + StableAlways.lastMisfit;
                    }
                }
                h.m_177284_("No freestanding stable: " + n.secrets.farmWhy[i] + " " + why
                        + " first: " + first);
            }
            // Form 1 is what this test expects from a freestanding stall, while the hall test
            // expects 2. A successful survey also clears farmWhy back to null.
            h.m_246336_(StableAlways.form(e) == 1 && n.secrets.farmWhy[i] == null,
                    "Not freestanding: " + StableAlways.form(e));
            // 175 cells matches the length of ExtraKit.freeStallCells checked in the hall test.
            // The record has 80 fill blocks and 2 train spots, and its doorway index is 0.
            h.m_246336_(e.cells.length == 175 && e.fill.size() == 80 && e.spots.length == 2
                            && NestExtras.doorway(e) == 0,
                    "The stall's record: " + e.cells.length + " cells, " + e.fill.size()
                            + " fill, " + e.spots.length + " spots");

            // The mouth is on the ground, outside the gate's footprint.
            BoundingBox gate = layout.frame.toWorld(GateKit.FOOTPRINT);
            // The first packed cell is the stall's mouth. The freeStallCells list also starts at
            // the origin.
            BlockPos mouth = BlockPos.m_122022_(e.cells[0]);
            // The gate box is grown by 1 and tested at its own minimum Y, so only the mouth's x
            // and z decide whether it overlaps. The block below the mouth must be the ground
            // block.
            h.m_246336_(!gate.m_191961_(1).m_260866_(
                            mouth.m_123341_(), gate.m_162396_(), mouth.m_123343_())
                            && level.m_8055_(mouth.m_7495_()).m_60713_(Blocks.f_50440_),
                    "The stall's mouth " + mouth + " is not on the ground beside the apron");

            // Dug, the stall is done and is the nest's stable room.
            FarmAlwaysTests.dig(h, n, e);
            // Digging must take the extra to state 2, and only then does Stable.room return it as
            // the nest's stable room.
            h.m_246336_(e.state == 2 && Stable.room(n) == e, "The stall is not done: " + e.state);

            // Posts and rails along both sides, a roof of slabs.
            int posts = 0, rails = 0, slabs = 0;
            // Scans both side walls, x of -2 and 2, over z 0 to 6 and y 0 to 3, which is 2×7×4 =
            // 56 cells.
            for (int x : new int[]{-2, 2}) {
                for (int z = 0; z <= 6; z++) {
                    for (int y = 0; y < 4; y++) {
                        BlockState s = level.m_8055_(FarmTestKit.cell(e, x, y, z));
                        // A post counts only when the block is upright, with its pillar axis on Y.
                        // A sideways log would not count.
                        posts += s.m_60713_(Blocks.f_49999_)
                                && s.m_61143_(RotatedPillarBlock.f_55923_) == Direction.Axis.Y ? 1 : 0;
                        rails += s.m_60713_(Blocks.f_50132_) ? 1 : 0;
                    }
                }
            }
            for (int x = -2; x <= 2; x++) {
                for (int z = 0; z <= 6; z++) {
                    // The roof layer at y 4 covers x -2 to 2 and z 0 to 6, which is 5×7 = 35
                    // cells.
                    slabs += level.m_8055_(FarmTestKit.cell(e, x, 4, z)).m_60734_() instanceof SlabBlock ? 1 : 0;
                }
            }
            // Posts and rails together are 24 + 16 = 40 of the 56 wall cells, so 16 side cells
            // hold something else. The 35 slabs mean every roof cell is a slab.
            h.m_246336_(posts == 24 && rails == 16 && slabs == 35,
                    "The stall's posts, rails or roof: " + posts + " posts, " + rails + " rails, " + slabs + " slabs");
            // The back row at z 6 holds the trough at x 0, filled to a layered-cauldron level of
            // 3, with matching blocks on both sides at y 0 and y 1.
            BlockState trough = level.m_8055_(FarmTestKit.cell(e, 0, 0, 6));
            h.m_246336_(level.m_8055_(FarmTestKit.cell(e, -1, 0, 6)).m_60713_(Blocks.f_50335_)
                            && level.m_8055_(FarmTestKit.cell(e, 1, 0, 6)).m_60713_(Blocks.f_50335_)
                            && trough.m_60713_(Blocks.f_152476_)
                            && trough.m_61143_(LayeredCauldronBlock.f_153514_) == 3
                            && level.m_8055_(FarmTestKit.cell(e, -1, 1, 6)).m_60713_(Blocks.f_50681_)
                            && level.m_8055_(FarmTestKit.cell(e, 1, 1, 6)).m_60713_(Blocks.f_50681_),
                    "The manger and the trough: " + trough);
            // The core at x -1 to 1, y 0 to 3 and z 0 to 5 is 3×4×6 = 72 cells, and each must be
            // open for the train.
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y <= 3; y++) {
                    for (int z = 0; z <= 5; z++) {
                        h.m_246336_(level.m_8055_(FarmTestKit.cell(e, x, y, z)).m_60795_(),
                                "The stall's inside is not open at " + x + ", " + y + ", " + z);
                    }
                }
            }

            // The horse and the cart fit in the stall: the horse facing the manger, the cart
            // behind it, nothing in the way.
            CartHorse horse = RaidTestKit.trainTree(h, 7, 7, RaidTestKit.EAST, n.id, -1, 1);
            RaidBodies.place(horse, Stable.spot(e));
            RaidCart cart = horse.cart();
            Vec3 facing = Vec3.m_82528_(e.face.m_122436_());
            AABB inside = AABB.m_82321_(Stable.box(e));
            // Both the horse and the cart are checked against the level with their own boxes.
            h.m_246336_(cart != null && level.m_45756_(horse, horse.m_20191_())
                            && level.m_45756_(cart, cart.m_20191_()),
                    "Something of the stall is in the train's way");
            // Both the min and the max corner of each box must lie inside the stall's box, so
            // neither body sticks out on any axis.
            for (AABB box : new AABB[]{horse.m_20191_(), cart.m_20191_()}) {
                h.m_246336_(inside.m_82393_(box.f_82288_, box.f_82289_, box.f_82290_)
                                && inside.m_82393_(box.f_82291_, box.f_82292_, box.f_82293_),
                        "The train sticks out of the stall: " + box);
            }
            // The cart must be more than 2.5 blocks behind the horse along the facing, because the
            // dot product is negative behind. The wrapped angle gap between the horse and the face
            // must be under 1.0.
            h.m_246336_(cart.m_20182_().m_82546_(horse.m_20182_()).m_82526_(facing) < -2.5
                            && Math.abs(Mth.m_14177_(horse.m_146908_() - e.face.m_122435_())) < 1.0F,
                    "The horse does not face the manger, or the cart is not behind it");

            // The command says where the stable is and that it is freestanding.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
            h.m_246336_(run.has("zenrovel.command.secrets.stable.where")
                            && run.has("zenrovel.stable.kind.free"),
                    "nest secrets does not say which stable: " + run.said());

            // The record round-trips, and no chunk was loaded.
            Nest back = Nest.load(n.save());
            Extra b = NestExtras.of(back, "stable");
            h.m_246336_(b != null && StableAlways.form(b) == 1 && b.fill.size() == 80,
                    "The stall's record did not round-trip");
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "The stable loaded a chunk");

            // Clears the sky that lumberSky set up for this test.
            sky.clear();
            h.m_177412_();
        });
    }

    /**
     * A stable room off the gate hall fits the train and its manger; the freestanding stall's
     * cells and fill are consistent.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_stable_hall", m_177042_ = 100)
    public static void stableRoomOffTheGateHall(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The layout is built from a full plan at the far origin facing north. The context
            // reads rock from the layout and blocks from EmptyBlockGetter, so the fit is judged
            // without the live world.
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            StudySurveyor.Reader rock = SecretTestKit.rockReader(full);
            StudySurveyor.Context ctx = new StudySurveyor.Context(full, full.carveCells()::contains,
                    u -> true, full.plan.claim(), rock, EmptyBlockGetter.INSTANCE, null);
            List<StudySurveyor.Candidate> list = StableAlways.hallCandidates(full);
            h.m_246336_(!list.isEmpty(), "No place off the gate hall");
            Extra e = null;
            StringBuilder why = new StringBuilder();
            // The first candidate that fits is kept. Each refusal adds its local doorway position
            // and lastMisfit to the message.
            for (StudySurveyor.Candidate c : list) {
                e = StableAlways.hall(c, ctx, LongSets.EMPTY_SET, false);
                if (e != null) {
                    break;
                }
                why.append(' ').append(full.frame.toLocal(c.doorway()).m_123344_())
                        .append('=').append(StableAlways.lastMisfit);
            }
            h.m_246336_(e != null, "No stable room off the gate hall:" + why);
            // A hall room is smaller than the freestanding stall, 86 cells with only 5 fill
            // blocks. Its doorway index is 2, its form is 2, and it is not marked as a cave.
            h.m_246336_(e.cells.length == 86 && NestExtras.doorway(e) == 2 && e.fill.size() == 5
                            && e.spots.length == 2 && StableAlways.form(e) == 2 && !e.cave,
                    "The room's record: " + e.cells.length + " cells, " + e.fill.size() + " fill, doorway "
                            + NestExtras.doorway(e));

            // A hash set of the packed cells makes the membership checks below fast.
            LongOpenHashSet cells = new LongOpenHashSet(e.cells);
            RaidSpots.TrainSpot spot = Stable.spot(e);
            Vec3 along = Vec3.m_82528_(e.face.m_122436_());
            // The horse's position and two points 0.7 before and behind the cart along the facing
            // must each fall in a room cell. This shows the whole train fits lengthwise.
            h.m_246336_(cells.contains(BlockPos.m_274446_(spot.horse()).m_121878_())
                            && cells.contains(BlockPos.m_274446_(spot.cart().m_82549_(along.m_82490_(-0.7))).m_121878_())
                            && cells.contains(BlockPos.m_274446_(spot.cart().m_82549_(along.m_82490_(0.7))).m_121878_()),
                    "The train does not fit in the room");
            // Every manger block must be one of the room's own cells.
            for (Extra.Fill f : e.fill) {
                h.m_246336_(cells.contains(f.pos()), "A manger block outside the room: "
                        + BlockPos.m_122022_(f.pos()));
            }

            // The room's build unit covers every cell and fill block.
            NestLayout.ExtraUnit unit = full.extraUnit(e);
            h.m_246336_(unit != null && unit.ops().size() >= e.cells.length + e.fill.size(),
                    "The room's unit: " + (unit != null ? unit.ops().size() : -1));

            // The freestanding stall: 175 distinct cells starting at the origin, and no fill
            // block inside the open space.
            List<BlockPos> stall = ExtraKit.freeStallCells();
            Set<BlockPos> distinct = new HashSet<>(stall);
            // The cell list must have no duplicates, so its length and its set size are both 175.
            h.m_246336_(stall.size() == 175 && distinct.size() == 175
                            && stall.get(0).equals(BlockPos.f_121853_),
                    "The stall's cells: " + distinct.size());
            for (ExtraKit.Piece p : ExtraKit.freeStallFill()) {
                // Every fill piece must be a stall cell and lie outside the open core of |x| ≤ 1,
                // y ≤ 3 and z ≤ 5. That core is the same 72-cell space the first test requires to
                // be open.
                h.m_246336_(distinct.contains(p.cell()) && (Math.abs(p.cell().m_123341_()) > 1
                                || p.cell().m_123342_() > 3 || p.cell().m_123343_() > 5),
                        "A stall block in the way or outside it: " + p.cell());
            }

            h.m_177412_();
        });
    }

    /**
     * Built pens get two grown villagers from far lands a day, held at home by the nest.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_home_pens", m_177042_ = 400)
    public static void builtPensGetCaptivesFromFarLands(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            VillageTestKit.on190();
            // -1 leaves the number of captives at the default, which this test checks to be 2.
            SZConfig.testHomeCaptives = -1;
            Nest n = VillageTestKit.nest(h, -150, 1, 0);
            NestBank bank = NestManager.bank(level, n);
            long day = day(h);
            int chunks = level.m_7726_().m_8482_();

            // No pens, no captives.
            SZConfig.testPensReady = false;
            // With the pens not ready, home adds nothing and returns 0.
            h.m_246336_(FarCaptives.home(level, n) == 0 && bank.captives.isEmpty(),
                    "Captives before the pens are built");

            // The pens built: two captives, the default.
            SZConfig.testPensReady = true;
            // home returns how many captives it added. Here it adds both, because the bank started
            // empty.
            h.m_246336_(SZConfig.VILLAGES_HOME_CAPTIVES.getDefault().intValue() == 2
                            && FarCaptives.home(level, n) == 2 && bank.captives.size() == 2,
                    "Not 2 captives in the built pens: " + bank.captives.size());
            Set<UUID> seen = new HashSet<>();
            for (Captive c : bank.captives) {
                // Each captive must be marked far, have home 0, not be out, and sit in the PEN as
                // a villager tag.
                h.m_246336_(c.far && c.home == 0L && !c.out && c.where == Captive.Where.PEN
                                && "minecraft:villager".equals(c.nbt.m_128461_("id")),
                        "Not a villager from far lands in the pen: far " + c.far + ", home " + c.home
                                + ", " + c.where + ", " + c.nbt.m_128461_("id"));
                // The entity is rebuilt from the stored tag. The checks rule out a young villager
                // and two professions, and require a level of at least 1, as the message says.
                Entity made = EntityType.m_20642_(c.nbt, level).orElse(null);
                h.m_246336_(made instanceof Villager v && !v.m_6162_()
                                && v.m_7141_().m_35571_() != VillagerProfession.f_35585_
                                && v.m_7141_().m_35571_() != VillagerProfession.f_35596_
                                && v.m_7809_() >= 1,
                        "Not a grown villager with a trade: " + made);
                // The mark must name this nest, with raid 0 and home 0.
                Captives.Mark m = Captives.mark(made);
                h.m_246336_(m != null && m.nest() == n.id && m.raid() == 0 && m.home() == 0L,
                        "Not held at home by the nest: " + m);
                seen.add(c.uuid);
            }
            // Two distinct UUIDs mean two separate villagers, and homeDay must record today.
            h.m_246336_(seen.size() == 2 && n.village.homeDay == day,
                    "Two of the same, or no day noted");

            // A lost captive is replaced the next day, not the same day.
            bank.captives.remove(1);
            h.m_246336_(FarCaptives.home(level, n) == 0 && bank.captives.size() == 1,
                    "Replaced the same day");
            // Moving homeDay back one day lets the next call add exactly the one missing captive
            // to reach 2.
            n.village.homeDay = day - 1;
            h.m_246336_(FarCaptives.home(level, n) == 1 && bank.captives.size() == 2,
                    "Not replaced the next day: " + bank.captives.size());

            // The records round-trip.
            Nest back = Nest.load(n.save());
            // homeDay must survive the nest's round trip, and the far flag must survive the
            // captive's round trip.
            h.m_246336_(back.village.homeDay == day && Captive.load(bank.captives.get(0).save()).far,
                    "The records did not round-trip");

            // homeCaptives 0 brings nobody.
            bank.captives.clear();
            // homeDay is reset to -1 so only the 0 setting can explain why nobody is added.
            n.village.homeDay = -1;
            SZConfig.testHomeCaptives = 0;
            h.m_246336_(FarCaptives.home(level, n) == 0 && bank.captives.isEmpty(),
                    "homeCaptives 0 is not 1.9.0");
            SZConfig.testHomeCaptives = -1;
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "A chunk was loaded");

            // The queued steps first require the bank to still hold two captives, and then check
            // that raid info lists the captives from far lands.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bank.captives.size() == 2,
                            "(no captives from the nest's step yet)"))
                    .m_177562_(() -> {
                        NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel raid info " + n.id);
                        h.m_246336_(run.has("zenrovel.ui.captives.far"),
                                "raid info does not show the captives from far lands: " + run.said());
                    })
                    .m_177543_();
        });
    }

    /**
     * A paper raid brings one or two captives from far lands once a night, only with a cowboy,
     * only on schedule, not with paperRaids off and not into full pens.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_home_paper", m_177042_ = 100)
    public static void paperRaidBringsCaptivesFromFarLands(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            VillageTestKit.on190();
            // Pens are ready and the raid moon is off, and paperRaids is set to null, so the
            // default is used. The line below checks that default is on.
            SZConfig.testPensReady = true;
            SZConfig.testPaperRaids = null;
            SZConfig.testRaidMoon = false;
            SZConfig.testChronicle = true;
            h.m_246336_(SZConfig.VILLAGES_PAPER_RAIDS.getDefault(), "villages.paperRaids is off by default");
            Nest n = VillageTestKit.nest(h, -150, 1, 0);
            NestBank bank = NestManager.bank(level, n);
            // At 17000 ticks the day number is still the current day, and t is the tick passed to
            // every VillageRaids.tick below.
            NestTestKit.time(h, 17000);
            long day = day(h);
            long t = level.m_46467_();

            // No cowboy: the night is decided, but nobody is brought.
            waited(n, day, "target");
            // tick returns true when it decides the night, and villageDecided moves to today even
            // though nobody is brought.
            h.m_246336_(VillageRaids.tick(level, n, t, false) && n.memory.villageDecided == day
                            && bank.captives.isEmpty(),
                    "Captives with no Cowboy");

            // With a cowboy, the paper raid brings captives.
            cowboy(h, n);
            waited(n, day, "target");
            h.m_246336_(VillageRaids.tick(level, n, t, false) && n.memory.villageDecided == day,
                    "The night was not decided");
            int got = bank.captives.size();
            // A paper raid brings one or two captives. All of them must be far, with home 0.
            h.m_246336_(got >= 1
                            && got <= 2
                            && bank.captives.stream().allMatch(c -> c.far && c.home == 0L),
                    "Not 1-2 captives from far lands: " + got);
            // The night's reason becomes "paper". The next raid day is today plus the configured
            // number of nights, and no real village becomes the target.
            h.m_246336_("paper".equals(n.villageWhy)
                            && n.memory.nextVillageDay == day + SZConfig.villagesEveryNights()
                            && bank.village == null,
                    "The paper raid's night: " + n.villageWhy + ", next " + n.memory.nextVillageDay);
            // The chronicle must log a far_captives entry whose count equals the number brought.
            h.m_246336_(n.chronicle.today.stream().anyMatch(x -> x.code().equals("far_captives")
                            && x.a() == got),
                    "The chronicle missed it");

            // raid info shows it, and the night does not raid twice.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel raid info " + n.id);
            h.m_246336_(run.has("zenrovel.ui.vraid.why.paper"),
                    "raid info does not say tonight's paper raid: " + run.said());
            // With villageDecided already at today, a second tick returns false and adds nobody.
            h.m_246336_(!VillageRaids.tick(level, n, t, false) && bank.captives.size() == got,
                    "Twice a night");

            // No paper raid off the schedule, and none with paperRaids off.
            waited(n, day, "nobody");
            // Reason "nobody" with nextVillageDay still in the future brings no paper raid.
            VillageRaids.tick(level, n, t, false);
            h.m_246336_(bank.captives.size() == got, "A paper raid off the schedule");
            // With the schedule cleared, paperRaids false is the only thing left to block the
            // raid.
            n.memory.nextVillageDay = -1;
            SZConfig.testPaperRaids = false;
            waited(n, day, "nobody");
            VillageRaids.tick(level, n, t, false);
            h.m_246336_(bank.captives.size() == got, "paperRaids false is not 1.9.0");
            SZConfig.testPaperRaids = null;

            // Full pens get no paper raid.
            for (int k = VillageRaids.room(n, bank); k > 0; k--) {
                Captive c = FarCaptives.make(level, n, level.f_46441_, level.m_46467_());
                h.m_246336_(c != null, "No villager could be made");
                bank.captives.add(c);
            }
            int full = bank.captives.size();
            waited(n, day, "nobody");
            VillageRaids.tick(level, n, t, false);
            // With room at 0, the tick must leave the bank at exactly the full count.
            h.m_246336_(VillageRaids.room(n, bank) == 0 && bank.captives.size() == full,
                    "A paper raid into full pens: " + bank.captives.size() + " of " + full);

            h.m_177412_();
        });
    }

    /**
     * With a real village near, a paper raid brings captives from far lands and the village
     * loses nobody.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s1901_home_village", m_177042_ = 100)
    public static void noRealVillageLosesAnyone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            VillageTestKit.on190();
            SZConfig.testPensReady = true;
            // testVillageNearest is set so a real village near the nest can be considered.
            SZConfig.testVillageNearest = true;
            SZConfig.testHomeCaptives = -1;
            SZConfig.testPaperRaids = null;
            SZConfig.testRaidMoon = false;

            // A nest with a cowboy, and a village of four villagers beside it.
            Nest n = VillageTestKit.nest(h, -150, 1, 4);
            NestBank bank = NestManager.bank(level, n);
            cowboy(h, n);
            // Four villagers are spawned around a bell, and the village record is built with 4
            // adults and 2 takeable, the values checked at the end.
            BlockPos bell = VillageTestKit.bell(h, 12, 8);
            List<Villager> folk = new ArrayList<>();
            for (int[] at : new int[][] {{10, 6}, {14, 6}, {10, 10}, {14, 10}}) {
                folk.add(VillageTestKit.villager(h, at[0], at[1], bell));
            }
            VillageRegistry.Village v = VillageTestKit.village(h, bell, 4, 2, 0, 16);
            // raidedDay is saved so the end can show that no raid was recorded against the
            // village.
            long raided = v.raidedDay;
            int chunks = level.m_7726_().m_8482_();

            // No real raid on the village.
            NestTestKit.time(h, 14000);
            long day = day(h);
            // At 14000 ticks, check picks no target, the reason is "nobody", and the village is
            // not claimed by anyone.
            h.m_246336_(VillageRaids.check(level, n, level.m_46467_()) == null
                            && "nobody".equals(n.villageWhy) && bank.village == null
                            && v.by == 0,
                    "A real raid with nobody near the village: " + n.villageWhy);
            NestTestKit.time(h, 17000);
            // At 17000 the paper raid runs, and the home call then tops up the pens. That is why
            // at least 2 captives are expected.
            VillageRaids.tick(level, n, level.m_46467_(), false);
            FarCaptives.home(level, n);
            h.m_246336_(n.memory.villageDecided == day && "paper".equals(n.villageWhy)
                            && bank.captives.size() >= 2,
                    "No captives from far lands: " + n.villageWhy + ", " + bank.captives.size());
            Set<UUID> theirs = new HashSet<>();
            folk.forEach(x -> theirs.add(x.m_20148_()));
            for (Captive c : bank.captives) {
                // No captive may have the bell's packed position as its home or carry one of the
                // real villagers' UUIDs.
                h.m_246336_(c.far && c.home == 0L && c.home != bell.m_121878_() && !theirs.contains(c.uuid),
                        "A captive from the real village: " + c.uuid);
            }
            for (Villager x : folk) {
                // Each real villager must be alive, still found by its UUID as the same entity,
                // not be a captive, and have its last checked value still null.
                h.m_246336_(x.m_6084_() && level.m_8791_(x.m_20148_()) == x
                                && !Captives.isCaptive(x) && x.m_21524_() == null,
                        "The village lost a villager: " + x);
            }
            // The village record must be unchanged: 4 adults, 2 takeable, no one claiming it, and
            // the same raided day.
            h.m_246336_(v.adults == 4 && v.takeable == 2 && v.by == 0 && v.raidedDay == raided
                            && bank.village == null,
                    "The village's record changed: adults " + v.adults + ", takeable " + v.takeable
                            + ", by " + v.by + ", raided " + v.raidedDay);
            h.m_246336_(level.m_7726_().m_8482_() == chunks, "A chunk was loaded");

            h.m_177412_();
        });
    }
}
