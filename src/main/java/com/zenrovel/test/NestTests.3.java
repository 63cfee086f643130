package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.SiteCandidate;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /** Lava and a structure where the hall would go make the planner move
     *  the fortress; no part comes within 2 blocks of the lava or into the
     *  structure's margin, and flat ground gets no fortress at all. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_plan_avoid")
    public static void plannerReroutesAroundLavaAndStructures(GameTestHelper h) {
        setup(h);

        // Clean fortress, facing north: where does its hall sit?
        NestPlan clean = NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH);
        BoundingBox hall0 = room(clean, RoomType.GREAT_HALL).box();
        // Lava placed 12 to 14 blocks past the hall's min z, close enough to fall within 3 blocks
        // of the hall.
        BoundingBox lava = new BoundingBox(-1, hall0.m_162400_() - 1, hall0.m_162398_() + 12,
                1, hall0.m_162400_() + 1, hall0.m_162398_() + 14);
        // A small structure whose margin reaches into the hall.
        BoundingBox struct = new BoundingBox(-3, hall0.m_162400_() + 9, hall0.m_162398_() + 6,
                3, hall0.m_162400_() + 11, hall0.m_162398_() + 10);
        int margin = RockGrid.structureMargin();
        // Guard: the fixtures must actually collide with the clean hall, or the rerouting checks
        // below would pass trivially.
        h.m_246336_(hall0.m_191961_(3).m_71049_(lava)
                        && hall0.m_191961_(1).m_71049_(struct.m_191961_(margin)),
                "The test's lava and structure do not stand where the hall goes");

        RockGrid grid = RockGrid.synthetic(NestTestKit::hill, List.of(lava), List.of(struct));
        NestPlan plan = NestPlanner.plan(grid,
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);
        h.m_246336_(plan != null, "No fortress fits around the lava and the structure");

        // The hall moved, and no part comes within 2 blocks of the lava nor
        // into the structure's margin.
        h.m_277053_(room(plan, RoomType.GREAT_HALL).box().equals(hall0), "The Great Hall was not moved");
        List<BoundingBox> boxes = new ArrayList<>();
        plan.rooms().forEach(r -> boxes.add(r.box()));
        plan.corridors().forEach(c -> boxes.add(c.box()));
        for (BoundingBox box : boxes) {
            // Grow each box by 2 before testing, so a part merely adjacent to the lava counts as
            // too close.
            h.m_277053_(box.m_191961_(2).m_71049_(lava),
                    "A room or corridor comes within 2 blocks of the lava: " + box);
            h.m_277053_(box.m_191961_(margin).m_71049_(struct),
                    "A room or corridor comes within the structure margin: " + box);
        }
        h.m_246336_(plan.structs().size() == 1,
                "The structure's box is not kept in the plan: " + plan.structs());

        // On flat ground no fortress fits: the planner returns null.
        NestPlan flat = NestPlanner.plan(RockGrid.synthetic((x, z) -> -1, List.of(), List.of()),
                SiteCandidate.of(NestTestKit.FAR_ORIGIN, Direction.NORTH, SiteKind.HILLSIDE), 42L);
        h.m_246336_(flat == null, "A fortress was planned into flat ground");

        h.m_177412_();
    }

    /** The layout's stage boundaries, the work of each stage, the role
     *  anchors and the stage each lies in, the protected cells, and the
     *  same checks for the MINI. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_layout_anchors")
    public static void stagesAndAnchorsAreComplete(GameTestHelper h) {
        setup(h);
        NestLayout layout = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));

        // Stage boundaries that make the four stages.
        int[] end = layout.stageEnd();
        h.m_246336_(0 < end[0] && end[0] < end[1] && end[1] < end[2] && end[2] < end[3],
                "stageEnd is not strictly increasing: " + Arrays.toString(end));
        // Working ops per stage: kind 1 ops and the gate's apron (kind 0 in
        // front of the frame) are not work.
        int[] expected = {1900, 3850, 1300, 1800};
        int[] work = new int[4];
        for (BuildUnit u : layout.units()) {
            for (int i = u.start(); i < u.end(); i++) {
                int kind = layout.ops().kindId(i);
                // The gate's apron is the kind-0 ops in front of the frame (local z below 0),
                // counted as not being work.
                boolean apron = u.type() == RoomType.GATE && kind == 0
                        && layout.frame.toLocal(BlockPos.m_122022_(layout.ops().pos(i))).m_123343_() < 0;
                if (kind != 1 && !apron) {
                    work[u.stage() - 1]++;
                }
            }
        }
        for (int s = 0; s < 4; s++) {
            // Each stage may stray up to 30% from its expected count, so layout tweaks need not
            // retune these numbers.
            h.m_246336_(Math.abs(work[s] - expected[s]) <= expected[s] * 0.3,
                    "Stage " + (s + 1) + " has " + work[s] + " working ops, not about " + expected[s]
                            + ": " + Arrays.toString(work) + "\n" + layout);
        }
        // stageWork is cumulative: each entry is the sum of working ops up to and including that
        // stage.
        int[] cumulative = {work[0], work[0] + work[1], work[0] + work[1] + work[2],
                work[0] + work[1] + work[2] + work[3]};
        h.m_246336_(Arrays.equals(layout.stageWork(), cumulative),
                "The layout's stage work " + Arrays.toString(layout.stageWork())
                        + " is not the working ops " + Arrays.toString(cumulative));

        // Anchors: seal cells + 4 guard posts + lookout + stage-1 burrows in
        // stage 1; treasury chest cells + the hoard's and delivery's marks
        // with stage 2; trophy slots, the mine head and its burrows with
        // stage 3; the throne + the heart's place above it last.
        Anchors a = layout.anchors();
        h.m_246336_(a.sealCells.size() == 12
                        && stages(layout, a.sealCells).equals(Set.of(1)),
                "Stage 1 should have 12 seal cells");
        h.m_246336_(a.guardPosts.size() == 4
                        && stages(layout, a.guardPosts).equals(Set.of(1)),
                "Stage 1 should have 4 guard posts");
        h.m_246336_(a.lookout != null && stage(layout, a.lookout) == 1
                        && a.heartShrine != null && stage(layout, a.heartShrine) == 1,
                "Stage 1 should have the lookout and the shrine's heart");
        List<BlockPos> burrows1 = new ArrayList<>();
        List<BlockPos> burrows3 = new ArrayList<>();
        int gateHall = 0;
        // Burrows are split by the stage their cell falls in; any not in stage 1 are expected in
        // stage 3.
        for (Anchors.Burrow burrow : a.burrows) {
            (stage(layout, burrow.pos()) == 1 ? burrows1 : burrows3).add(burrow.pos());
            gateHall += burrow.gateHall() ? 1 : 0;
        }
        // The two gate-hall burrows must be the first two in the list, not just present.
        h.m_246336_(burrows1.size() == 10 && gateHall == 2
                        && a.burrows.get(0).gateHall() && a.burrows.get(1).gateHall(),
                "Stage 1 should have 10 burrows, the 2 gate-hall ones first: "
                        + burrows1.size() + ", " + gateHall);
        h.m_246336_(a.stashChests.size() == 2
                        && stages(layout, a.stashChests).equals(Set.of(1))
                        && a.graves.size() == 4
                        && stages(layout, a.graves).equals(Set.of(1)),
                "Stage 1 should have 2 stash chest cells and 4 graves");
        h.m_246336_(a.treasuryChests.size() == 8
                        && stages(layout, a.treasuryChests).equals(Set.of(2))
                        && a.hoard != null && stage(layout, a.hoard) == 2
                        && a.delivery != null && stage(layout, a.delivery) == 2,
                "Stage 2 should have 8 treasury chest cells, the hoard and the delivery spot");
        List<BlockPos> trophies = a.trophySlots.stream().map(Anchors.TrophySlot::pos).toList();
        h.m_246336_(trophies.size() == 6
                        && stages(layout, trophies).equals(Set.of(3))
                        && a.mineHead != null && stage(layout, a.mineHead) == 3
                        && burrows3.size() == 8
                        && stages(layout, burrows3).equals(Set.of(3)),
                "Stage 3 should have 6 trophy slots, the mine head and 8 more burrows");
        h.m_246336_(a.throneSeat != null && stage(layout, a.throneSeat) == 4
                        && a.heartThrone != null && stage(layout, a.heartThrone) == 4,
                "Stage 4 should have the throne seat and the heart's place above it");

        // The hearts' places, burrows, chests and light-giving blocks must be protected.
        LongSet safe = layout.protectedCells();
        // The two frame-local cells are fixed positions that must be protected along with the
        // hearts.
        List<BlockPos> mustBeSafe = new ArrayList<>(List.of(
                a.heartShrine, a.heartThrone, layout.frame.toWorld(-5, 3, 0), layout.frame.toWorld(5, 5, 0)));
        a.burrows.forEach(burrow -> mustBeSafe.add(burrow.pos()));
        mustBeSafe.addAll(a.stashChests);
        mustBeSafe.addAll(a.treasuryChests);
        for (int i = 0; i < layout.ops().size(); i++) {
            // Any op placing a block with light emission above 0 is a light source and must be
            // protected.
            if (layout.ops().state(i).m_60791_() > 0) {
                mustBeSafe.add(BlockPos.m_122022_(layout.ops().pos(i)));
            }
        }
        for (BlockPos pos : mustBeSafe) {
            h.m_246336_(safe.contains(pos.m_121878_()), "Not protected from zombies: " + pos);
        }
        // 2 stash plus 8 treasury chest cells give 10 treasury cells.
        h.m_246336_(layout.treasuryCells().size() == 10,
                "The stash and treasury chest cells are not all treasury cells");

        // The MINI has anchors of every kind.
        NestLayout mini = NestLayout.generate(NestTestKit.miniPlan(h));
        Anchors m = mini.anchors();
        h.m_246336_(m.sealCells.size() == 9 && m.guardPosts.size() == 4 && m.lookout != null
                        && m.burrows.size() == 4 && m.burrows.stream().filter(Anchors.Burrow::gateHall).count() == 2
                        && m.heartShrine != null && m.heartThrone != null
                        && m.stashChests.size() == 2 && m.treasuryChests.size() == 2
                        && m.hoard != null && m.delivery != null
                        && m.trophySlots.size() == 1 && m.graves.size() == 1
                        && m.greatHall != null && m.wagonYard != null
                        && m.trapSlots.size() == 1 && m.backDoor != null
                        && m.penCells.size() == 1 && m.throneSeat != null && m.mineHead != null,
                "The MINI lacks an anchor kind");
        // The MINI's stages increase, the heart's op falls in stage 1, and
        // every op stays inside the arena's stone.
        int[] miniEnd = mini.stageEnd();
        h.m_246336_(miniEnd[0] < miniEnd[1] && miniEnd[1] < miniEnd[2] && miniEnd[2] < miniEnd[3]
                        && mini.heartOp() > 0 && mini.heartOp() < miniEnd[0],
                "The MINI's stages are wrong: " + Arrays.toString(miniEnd) + "\n" + mini);
        for (int i = 0; i < mini.ops().size(); i++) {
            // Convert to arena-relative coordinates so the bounds below describe the arena's stone
            // block.
            BlockPos rel = BlockPos.m_122022_(mini.ops().pos(i))
                    .m_121996_(h.m_177449_(BlockPos.f_121853_));
            h.m_246336_(rel.m_123341_() >= 4 && rel.m_123341_() <= 14
                            && rel.m_123342_() >= 2 && rel.m_123342_() <= 8
                            && rel.m_123343_() >= 1 && rel.m_123343_() <= 14,
                    "A MINI op leaves the arena's stone: " + mini.ops().get(i) + " at " + rel);
        }

        h.m_177412_();
    }

    /** One day's work follows the swarm's points, 200 more days build the
     *  MINI within its population and mine caps, and a COLD nest never
     *  touches the world. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_sim", m_177042_ = 100)
    public static void virtualGrowthFollowsTheClock(GameTestHelper h) {
        setup(h);
        SZConfig.testRoles = true;
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        // Clear the founded swarm so the points come only from the hand-set 2 zombies.
        n.virtual.clear();
        n.virtual.put("minecraft:zombie#normal", 2); // a hand-set swarm: 2 zombies
        long g = n.lastSim;
        // Rounds up to the next whole day and adds 1000 ticks: the result falls in daytime, so the
        // first advance runs a day's work without crossing a night.
        long d = (level.m_46468_() / 24000L + 1L) * 24000L + 1000L; // a daytime tick: no night

        n.lastDay = d / 24000L;
        n.founded = n.lastDay;
        n.stageDay = n.lastDay;
        SimEnv env = NestTestKit.quietEnv(h);

        // One day of the swarm: its points give floor(300 × points × work
        // speed) work, by the marks and in working ops.
        NestSim.advance(n, env.at(g + 24000L, d + 24000L));
        double points = NestSim.points(n, env);
        NestLayout miniLayout = NestManager.layout(n);
        int working = 0;
        // Count ops up to planned that the layout marks as work, to compare with the work total by
        // the marks.
        for (int i = 0; i < n.planned; i++) {
            working += miniLayout.isWork(i) ? 1 : 0;
        }
        // Worked example: 0.5 points × 300 × work speed 1.0 gives floor(150) = 150 work, and the
        // assertions allow ±1 by the marks and ±15% in counted working ops.
        double expectedWork = Math.floor(points * 300.0 * env.workSpeed());
        h.m_246336_(points == 0.5
                        && Math.abs(NestSim.workAt(n, n.planned) - expectedWork) <= 1
                        && n.planned > expectedWork + 10
                        && Math.abs(working - expectedWork) <= expectedWork * 0.15,
                "One day of " + points + " points should do " + expectedWork
                        + " work: planned " + n.planned + " ops, " + NestSim.workAt(n, n.planned)
                        + " work by the marks, " + working + " working ops");
        BlockPos first = NestTestKit.firstCarve(miniLayout);
        // A COLD nest stays virtual: the first carve cell must still be the original stone.
        h.m_246336_(level.m_8055_(first).m_60713_(Blocks.f_50069_),
                "A COLD nest changed the world: " + first);

        // 200 more days build the MINI to its last op.
        SimEnv full = SimEnv.of(level);
        long gt = g + 24000L;
        long dt = d + 24000L;
        // 40 steps of 120,000 ticks (5 days each) make 200 days, each step within the catch-up
        // limit.
        for (int i = 0; i < 40; i++) {
            gt += 120000L;
            dt += 120000L;
            NestSim.advance(n, full.at(gt, dt));
        }
        int total = NestManager.layout(n).stageEnd()[3];
        h.m_246336_(n.planned == total && n.stage == 4,
                "After 200 days the MINI should be built: " + n.planned + " of " + total
                        + ", stage " + n.stage + ", population " + NestSim.population(n, full));
        h.m_246336_(NestSim.population(n, full) <= NestSim.cap(n, full),
                "The population passed its cap: " + NestSim.population(n, full));
        // The mines stay within their caps.
        h.m_246336_(n.minesDone <= n.mines.size()
                        && n.mines.size() <= (int) SZConfig.NEST_MAX_MINE_SEGMENTS.get()
                        && n.mineCredits <= 210.0,
                "The mines passed their caps: " + n.minesDone + "/" + n.mines.size()
                        + ", " + n.mineCredits);

        // The grown MINI is ACTIVE with its heart bound for the throne.
        h.m_246336_(n.state == NestState.ACTIVE && n.marks.throne() != null
                        && n.marks.throne().equals(n.heart),
                "The grown MINI should be ACTIVE with its heart bound for the throne: "
                        + n.state + " " + n.heart);

        // 40 ticks later the nest pinned COLD has still placed nothing in the world.
        h.m_177306_(40L, () -> {
            // After 40 ticks the world is still unchanged and unit 0 has placed no blocks.
            h.m_246336_(level.m_8055_(first).m_60713_(Blocks.f_50069_)
                            && n.unitPlaced.length > 0 && n.unitPlaced[0] == 0,
                    "A nest pinned COLD was materialised");
            h.m_177412_();
        });
    }

    /** Setting the time back runs no nights, the next day after it runs one,
     *  a 1000-day jump runs only 30 nights and 30 days' work, a skipped night
     *  is one night and no work, and a day passing with the day-time held
     *  still digs a day's work and runs no night. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_sim_time")
    public static void simSurvivesTimeTricks(GameTestHelper h) {
        setup(h);
        SZConfig.testRoles = true;
        Nest n = new Nest(9001, NestTestKit.dataPlan(
                h.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
        // Stage ends far off, so the nest never runs out of ops.
        n.stageEnd = new int[]{1000000, 2000000, 3000000, 4000000};
        n.virtual.put("minecraft:zombie#miner:iron", 2);
        NestBank bank = new NestBank();
        SimEnv env = NestTestKit.quietEnv(h).withBanks(nest -> bank);

        long g = 5_000_000L;
        long day = 100L;
        n.lastSim = g;
        n.lastDay = day;
        n.founded = day;
        // Same game tick as lastSim, so this call only syncs the day-time and should do nothing.
        NestSim.advance(n, env.at(g, day * 24000L + 6000L)); // same tick

        // Time set back by 3 days: nothing runs and the nest's day follows
        // the clock.
        int nights = n.nights;
        int planned = n.planned;
        // Only the day-time moves back; the game time stays at g, so no elapsed time means no
        // nights and no work, and the nest's day follows the clock down.
        NestSim.advance(n, env.at(g, (day - 3) * 24000L + 6000L));
        h.m_246336_(n.nights == nights && n.lastDay == day - 3 && n.planned == planned,
                "Setting the time back ran nights: " + (n.nights - nights));

        // The next day after that runs one night.
        NestSim.advance(n, env.at(g, (day - 2) * 24000L + 6000L));
        h.m_246336_(n.nights == nights + 1,
                "The next day after the time was set back should be one night, not "
                        + (n.nights - nights));

        // A 1000-day jump runs only 30 nights and 30 days' work.
        nights = n.nights;
        // A jump of 1000 days (24,000,000 ticks) is far past any catch-up limit, so at most 30
        // nights and 30 days' work may run; expected work is 600 × work speed × 30.
        long jump = 24000000L; // 1000 days
        NestSim.advance(n, env.at(g + jump, (day - 2) * 24000L + 6000L + jump));
        h.m_246336_(n.nights - nights == 30,
                "A 1000-day jump should run 30 nights, not " + (n.nights - nights));
        int expected = (int) (600.0 * env.workSpeed() * 30.0);
        h.m_246336_(Math.abs(n.planned - planned - expected) <= 1,
                "A 1000-day jump should dig 30 days' worth (" + expected + "), not "
                        + (n.planned - planned));

        // Skipping the night is one night and no work.
        nights = n.nights;
        planned = n.planned;
        long gNow = g + jump;
        long dNow = (day - 2) * 24000L + 6000L + jump;
        // Truncating to the day and adding 18000 gives tonight's dusk; adding 12000 more reaches
        // the next morning, so the whole night is skipped with no game-time passing.
        long evening = dNow / 24000L * 24000L + 18000L; // tonight's dusk
        NestSim.advance(n, env.at(gNow, evening)); // up to dusk
        nights = n.nights;
        planned = n.planned;
        NestSim.advance(n, env.at(gNow, evening + 12000L)); // the next morning
        h.m_246336_(n.nights == nights + 1 && n.planned == planned,
                "A skipped night should be one night and no work: "
                        + (n.nights - nights) + " nights, " + (n.planned - planned) + " ops");

        // A day passing with the day-time held still digs a day's work and
        // runs no night.
        nights = n.nights;
        planned = n.planned;
        // The game time moves a full day while the day-time stays put, so no night boundary is
        // crossed but a day's work still runs.
        NestSim.advance(n, env.at(gNow + 24000L, evening + 12000L));
        long day1 = Math.round(600.0 * env.workSpeed());
        h.m_246336_(n.nights == nights && Math.abs(n.planned - planned - day1) <= 1,
                "A frozen day should dig " + day1 + " ops and run no night: "
                        + (n.planned - planned) + " ops, " + (n.nights - nights) + " nights");

        h.m_177412_();
    }

    /** Passing the heart op makes the nest ACTIVE with its heart in the
     *  shrine; stage 2 needs 8 residents and 3 days; reaching the end of
     *  stage 4 makes the heart's move to the throne pending. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_stages")
    public static void stagesNeedResidentsAndDays(GameTestHelper h) {
        setup(h);
        NestTestKit.stoneSite(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(n, NestTemp.COLD);
        SimEnv env = NestTestKit.quietEnv(h);
        long g = level.m_46467_();
        long day0 = level.m_46468_() / 24000L;
        n.founded = day0;
        n.lastDay = day0;
        n.lastSim = g;

        // Plan up to the end of stage 1, past the heart op.
        n.planned = NestSim.stageEnd(n, 1);
        NestSim.onCrossedOps(n);
        h.m_246336_(n.state == NestState.ACTIVE && n.marks.shrine() != null
                        && n.marks.shrine().equals(n.heart) && !n.heartPlaced,
                "Passing the heart op should make the nest ACTIVE with its heart in the shrine: "
                        + n.state + " " + n.heart);

        // One day later with too few residents: still stage 1.
        NestSim.advance(n, env.at(g + 24000L, (day0 + 1) * 24000L + 1000L));
        // Only 4 residents after one day; stage 2 needs 8.
        h.m_246336_(n.stage == 1, "Stage 2 started with 4 residents");

        // More residents, but only 1 day since founding.
        n.virtual.addTo("minecraft:zombie#normal", 4);
        NestSim.advance(n, env.at(g + 24000L + 200, (day0 + 1) * 24000L + 1200L));
        h.m_246336_(n.stage == 1, "Stage 2 started 1 day after founding");

        // 3 days with 7 residents: still stage 1; with 8, stage 2 starts.
        n.virtual.addTo("minecraft:zombie#normal", -1);
        NestSim.advance(n, env.at(g + 3 * 24000L, (day0 + 3) * 24000L + 1000L));
        h.m_246336_(n.stage == 1, "Stage 2 started with 7 residents");
        n.virtual.addTo("minecraft:zombie#normal", 1);
        NestSim.advance(n, env.at(g + 3 * 24000L + 200, (day0 + 3) * 24000L + 1200L));
        // stageDay records the day stage 2 began.
        h.m_246336_(n.stage == 2 && n.stageDay == day0 + 3,
                "Stage 2 should start with 8 residents after 3 days: stage " + n.stage);
        // Reaching the end of stage 4 makes the heart's move from the shrine
        // to the throne pending.
        n.stage = 4;
        n.planned = NestSim.stageEnd(n, 4);
        NestSim.onCrossedOps(n);
        // The heart's move stays pending: heartFrom is the shrine, heart the throne, and nothing
        // is placed yet.
        h.m_246336_(n.marks.shrine().equals(n.heartFrom)
                        && n.marks.throne() != null && n.marks.throne().equals(n.heart)
                        && !n.heartPlaced,
                "The throne done should make the heart's move pending: from "
                        + n.heartFrom + " to " + n.heart);

        h.m_177412_();
    }

}
