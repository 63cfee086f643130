package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_sortie", m_177042_ = 2000)
    public static void nightSortieFromTheNearestNest(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.force(player, true);
            Nest a = CrowTestKit.coldNest(h, 250);
            Nest b = CrowTestKit.coldNest(h, 120);
            CrowTestKit.flock(a, 6);
            CrowTestKit.flock(b, 6);
            CrowOuting[] sortie = { null };
            // Day time (6000) must send nothing for 100 ticks; after switching to night (18000),
            // only the nearer nest b (120 away, against 250 for a) should answer.
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                h.m_246336_(a.crows.outs.isEmpty() && b.crows.outs.isEmpty(),
                        "A sortie set out by day");
                NestTestKit.time(h, 18000L);
            }).m_177552_(() -> h.m_246336_(
                    CrowDirector.sortieOf(b, player.m_20148_()) != null, "No sortie from the nearer nest"))
                    .m_177562_(() -> {
                sortie[0] = CrowDirector.sortieOf(b, player.m_20148_());
                h.m_246336_(a.crows.outs.isEmpty() && a.crows.home == 6,
                        "The farther nest sent crows too");
                // The whole flock of 6 leaves, leaving none at home, and the player is tagged with
                // b's id.
                h.m_246336_(sortie[0].size == 6 && b.crows.home == 0
                                && TowerWatch.sortieNest(player) == b.id,
                        "The sortie: size " + sortie[0].size + ", home " + b.crows.home);
            }).m_177552_(() -> h.m_246336_(sortie[0].live >= 2,
                    "The sortie's crows did not arrive: Live " + sortie[0].live)).m_177562_(() -> {
                CrowTestKit.force(player, false);
                // A view range of 24 with the player no longer forced lets the sortie lose him,
                // which ends it.
                SZConfig.testCrowViewRange = 24;
            }).m_177552_(() -> h.m_246336_(sortie[0].done, "The sortie did not end")).m_177562_(() -> {
                CrowTestKit.force(player, true);
                long now = level.m_46467_();
                // The rest is about 1200 ticks; 40 ticks of slack cover the steps between the end
                // and this check.
                h.m_246336_(TowerWatch.restUntil(player) >= now + 1200L - 40L
                                && TowerWatch.sortieNest(player) == 0,
                        "He does not rest: until " + TowerWatch.restUntil(player)
                                + ", now " + now);
            }).m_177544_(60)
                    .m_177552_(() -> h.m_246336_(
                    b.crows.outs.isEmpty() && b.crows.home == 6, "The flock is not home: home "
                            + b.crows.home + ", outings " + b.crows.outs.size()
                            + ", bodies " + CrowBodies.liveTotal())).m_177562_(() -> {
                h.m_246336_(a.crows.outs.isEmpty() && a.crows.home == 6,
                        "The farther nest sent a sortie while he rested");
                h.m_246336_(b.crows.stats.lost == 0 && CrowBodies.liveTotal() == 0,
                        "Crows lost: " + b.crows.stats.lost);
                // Five day scout errands from b are taken out while rest is cleared; a new sortie
                // must still gather all six crows, the five errands plus the one left home.
                for (int i = 0; i < 5; i++) {
                    CrowTestKit.outing(b, CrowJob.SCOUT, 0, level.m_46467_());
                }
                b.crows.restUntil = 0L;
                TowerWatch.rest(player.m_20148_(), 0L);
                // A view range of -1 puts it back to its default before the next sortie.
                SZConfig.testCrowViewRange = -1;
            }).m_177552_(() -> h.m_246336_(
                    CrowDirector.sortieOf(b, player.m_20148_()) != null,
                    "No sortie with five day errands out")).m_177562_(() -> {
                h.m_246336_(b.crows.outs.size() == 6 && a.crows.outs.isEmpty(),
                        "Outings: " + b.crows.outs.size()
                                + ", the farther nest's " + a.crows.outs.size());
                // Crow bodies are removed by hand so they do not outlive the test.
                CrowBodies.bodiesOf(b.id, -1).forEach(Entity::m_146870_);
                sky.clear();
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_down", m_177042_ = 1600)
    public static void sortieEndsWhenHeComesDown(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testTowerSeconds = 3;
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.horde(h, sky, player, 3);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);
            CrowOuting[] sortie = { null };
            long[] downAt = { 0L };
            h.m_177425_().m_177552_(() -> {
                sortie[0] = CrowDirector.sortieOf(n, player.m_20148_());
                h.m_246336_(sortie[0] != null && sortie[0].live >= 2,
                        "The sortie's crows are not there yet");
            }).m_177562_(() -> {
                // Coming off the pillar must end the sortie within 300 ticks and send every crow
                // home.
                Vec3 down = sky.stand(16.5, 1, 16.5);
                player.m_6027_(down.f_82479_, down.f_82480_, down.f_82481_);
                downAt[0] = level.m_46467_();
            }).m_177552_(() -> h.m_246336_(
                    sortie[0].done && CrowBodies.bodiesOf(n.id, -1).stream()
                            .allMatch(c -> c.job() == CrowJob.HOME),
                    "The crows are not going home: done " + sortie[0].done)).m_177562_(() -> {
                long now = level.m_46467_();
                h.m_246336_(now - downAt[0] <= 300L,
                        "The sortie ended " + (now - downAt[0]) + " ticks after he came down");
                // The nest itself rests after the sortie, not only the player.
                h.m_246336_(n.crows.restUntil >= now + 1200L - 40L,
                        "The nest does not rest: until " + n.crows.restUntil + ", now " + now);
                SZConfig.testCrowViewRange = 24;
            }).m_177552_(() -> h.m_246336_(
                    n.crows.home == 4 && n.crows.outs.isEmpty() && CrowBodies.liveTotal() == 0,
                    "Not banked: home " + n.crows.home + ", bodies " + CrowBodies.liveTotal())).m_177562_(() -> {
                h.m_246336_(n.crows.stats.lost == 0, "Crows lost: " + n.crows.stats.lost);
                // Back on the pillar while the nest still rests.
                Vec3 up = sky.top(7);
                player.m_6027_(up.f_82479_, up.f_82480_, up.f_82481_);
                // While the nest rests, a call from the pillar top must bring no sortie.
                h.m_277053_(CrowDirector.callFor(level, player, level.m_46467_()),
                        "A resting nest sent a sortie");
                sky.clear();
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_send", m_177042_ = 1200)
    public static void sentSortieNeedsNoTower(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), true);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);
            // A sortie sent directly starts while the player is not on a tower and moves all 4
            // crows out at once.
            CrowOuting o = CrowDirector.send(level, n, player, level.m_46467_());
            h.m_246336_(o != null && o.size == 4 && n.crows.home == 0
                            && TowerWatch.sortieNest(player) == n.id,
                    "The command sent no sortie");
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 1L,
                    "No peck yet: done " + o.done + ", Live " + o.live)).m_177562_(() -> {
                h.m_246336_(TowerWatch.lastPeck(player)[1] == 1L && !o.done
                                && !TowerWatch.outOfReach(player),
                        "The sent sortie: hit " + TowerWatch.lastPeck(player)[1]
                                + ", done " + o.done);
                CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                sky.clear();
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_off", m_177042_ = 1000)
    public static void crowsOffIsOneEightThree(GameTestHelper h) {
        setup(h);
        SZConfig.testTowerSeconds = 3;
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            NestTestKit.time(h, 18000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.horde(h, sky, player, 3);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);
            // The saved flock state is compared later; with crows off, nothing in it may change,
            // and no bodies or watch appear.
            CompoundTag before = n.crows.save();
            h.m_177425_().m_177544_(200).m_177562_(() -> {
                h.m_246336_(n.crows.save().equals(before),
                        "With crows off the flock changed: " + n.crows.save());
                h.m_246336_(CrowBodies.liveTotal() == 0
                                && TowerWatch.peek(player) == null
                                && !TowerWatch.outOfReach(player),
                        "With crows off something ran: " + CrowBodies.liveTotal()
                                + " bodies, watched " + (TowerWatch.peek(player) != null));
                // Turn them back on: the same situation now sends a sortie.
                CrowTestKit.on();
            }).m_177552_(() -> h.m_246336_(
                    CrowDirector.sortieOf(n, player.m_20148_()) != null,
                    "With crows on no sortie came")).m_177562_(() -> {
                CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                sky.clear();
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_survey", m_177042_ = 400)
    public static void treeSurveyNeverLoadsChunks(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.player(h, 7, 7);
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                BlockPos mid = h.m_177449_(new BlockPos(8, 0, 8));
                ChunkPos home = new ChunkPos(mid);
                // The horizontal direction in which the loaded area ends nearest.
                Direction best = null;
                int bestNull = Integer.MAX_VALUE;
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    // Walks outward chunk by chunk up to 48 and stops at the first unloaded one;
                    // the direction with the smallest such k wins.
                    for (int k = 1; k <= 48; k++) {
                        if (level.m_7726_().m_7131_(home.f_45578_ + dir.m_122429_() * k,
                                home.f_45579_ + dir.m_122431_() * k) == null) {
                            if (k < bestNull) {
                                bestNull = k;
                                best = dir;
                            }
                            break;
                        }
                    }
                }
                h.m_246336_(best != null, "No edge of the loaded area within 48 chunks");
                ChunkPos edge = new ChunkPos(home.f_45578_ + best.m_122429_() * bestNull,
                        home.f_45579_ + best.m_122431_() * bestNull);
                // The border block of the first unloaded chunk, on the home axis.
                int ex = best.m_122434_() == Direction.Axis.X
                        ? (best.m_122429_() > 0 ? edge.m_45604_() : edge.m_45608_())
                        : mid.m_123341_();
                int ez = best.m_122434_() == Direction.Axis.Z
                        ? (best.m_122431_() > 0 ? edge.m_45605_() : edge.m_45609_())
                        : mid.m_123343_();
                BlockPos rim = new BlockPos(ex, 0, ez);
                Direction side = best.m_122427_();
                // Loaded columns in a corridor back from the rim, and the highest
                // ground among them.
                List<BlockPos> columns = new ArrayList<>();
                int top = level.m_141937_();
                for (int a = 1; a <= 26; a++) {
                    for (int b = -22; b <= 22; b++) {
                        // Steps back into the loaded side up to 26 blocks and sideways 22 blocks
                        // each way, which gives a corridor of up to 26 by 45 columns.
                        BlockPos c = rim.m_5484_(best.m_122424_(), a).m_5484_(side, b);
                        LevelChunk chunk = level.m_7726_().m_7131_(c.m_123341_() >> 4, c.m_123343_() >> 4);
                        // Columns in unloaded chunks are skipped so that building the floor itself
                        // loads nothing.
                        if (chunk == null) continue;
                        columns.add(c);
                        top = Math.max(top, chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING,
                                c.m_123341_() & 15, c.m_123343_() & 15));
                    }
                }
                // A stone floor above that ground.
                int floor = Math.min(top + 3, level.m_151558_() - 24);
                for (BlockPos c : columns) {
                    // Flag 18 combines 2, which notifies clients, with 16, which skips neighbour
                    // updates, so the floor and water do not spread or change around the columns.
                    level.m_7731_(c.m_175288_(floor), Blocks.f_50069_.m_49966_(), 18);
                }
                // The gate is 16 blocks back from the rim, so candidate boxes near it can reach
                // across the edge.
                BlockPos gate = rim.m_5484_(best.m_122424_(), 16).m_175288_(floor + 1);
                Nest n = NestManager.found(level, NestTestKit.dataPlan(gate, best.m_122424_(), 24),
                        FoundReason.TEST);
                n.state = NestState.ACTIVE;
                n.stage = 2;
                NestTestKit.forceTemp(n, NestTemp.COLD);
                // At least one candidate's box has to reach unloaded chunks.
                int out = 0;
                for (CrowTree.Spot spot : CrowTree.candidates(n)) {
                    out += anyUnloaded(level, CrowTree.box(spot.pos(), spot.turn()).m_191961_(2)) ? 1 : 0;
                }
                h.m_246336_(out > 0, "No candidate reaches the unloaded chunks: "
                        + "the test proves nothing (edge " + edge + " loaded "
                        + (level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) != null)
                        + ", dir " + best + ", rim " + rim + ", gate " + gate
                        + ", first candidate " + CrowTree.candidates(n).get(0) + ")");
                int loaded = level.m_7726_().m_8482_();
                long day = level.m_46468_() / 24000;
                boolean found = CrowTree.survey(level, n, Long.MAX_VALUE);
                CrowFlock.Tree tree = n.crows.tree;
                h.m_246336_(found && tree.pos != null && tree.pos.m_123342_() == floor + 1,
                        "No spot found on the floor: " + tree.pos + ", floor " + floor);
                h.m_277053_(anyUnloaded(level, CrowTree.box(tree.pos, tree.turn).m_191961_(2)),
                        "The spot " + tree.pos + " lies in unloaded chunks");
                // The loaded chunk count may not grow and the edge chunk must stay unloaded;
                // together these show the survey only read chunks that were already loaded.
                h.m_246336_(level.m_7726_().m_8482_() <= loaded
                                && level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null,
                        "The survey loaded a chunk: " + loaded
                                + " -> " + level.m_7726_().m_8482_());
                // Flood the floor and survey again.
                tree.pos = null;
                n.crowTry = 0;
                for (BlockPos c : columns) {
                    level.m_7731_(c.m_175288_(floor + 1), Blocks.f_49990_.m_49966_(), 18);
                }
                // With this set to null the survey must wait rather than judge, because some
                // candidate boxes touch unloaded chunks: no spot, no retry day and no try counted.
                SZConfig.testFixes1841 = null;
                boolean wetNow = CrowTree.survey(level, n, Long.MAX_VALUE);
                // A retryDay of -1 together with crowTry still 0 shows the waiting survey left no
                // trace that would delay the next attempt.
                h.m_246336_(!wetNow && tree.pos == null && tree.retryDay == -1 && n.crowTry == 0,
                        "With some spots unloaded the survey waits: found " + wetNow
                                + ", retry day " + tree.retryDay);
                // With this set to false the same flooded survey rejects every candidate and sets
                // the retry day three days after today.
                SZConfig.testFixes1841 = false;
                boolean wet = CrowTree.survey(level, n, Long.MAX_VALUE);
                for (BlockPos c : columns) {
                    level.m_7731_(c.m_175288_(floor + 1), Blocks.f_50016_.m_49966_(), 18);
                    level.m_7731_(c.m_175288_(floor), Blocks.f_50016_.m_49966_(), 18);
                }
                h.m_246336_(!wet && tree.pos == null && tree.retryDay == day + 3,
                        "A spot under water: found " + wet + ", retry day "
                                + tree.retryDay + " (today " + day + ")");
                h.m_246336_(level.m_7726_().m_8482_() <= loaded
                                && level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null,
                        "The survey of every candidate loaded a chunk");
                // A survey before the retry day must do nothing and report no spot.
                h.m_277053_(CrowTree.survey(level, n, Long.MAX_VALUE),
                        "The survey ran again before its retry day");
            }).m_177543_();
        });
    }

    private static boolean anyUnloaded(ServerLevel level, BoundingBox box) {
        // Block coordinates shifted right by 4 give chunk coordinates; every chunk the box
        // overlaps is checked without loading it.
        for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; cx++) {
            for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) return true;
            }
        }
        return false;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_blocks", m_177042_ = 200)
    public static void treeNeverReplacesABlock(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            long day = level.m_46468_() / 24000;
            // Two cells of the tree already hold a block.
            BlockPos trunk = CrowTree.cell(tree, 5);
            BlockPos branch = CrowTree.cell(tree, 20);
            level.m_7731_(trunk, Blocks.f_50652_.m_49966_(), 3);
            level.m_7731_(branch, Blocks.f_50652_.m_49966_(), 3);
            int set = CrowTestKit.grow(h, n, 40);
            // Bits 5 and 20 are the two pre-blocked cells, so 0x100020 is the expected skip mask;
            // 0x1FFFFFFF covers 29 cells, and 29 minus the 2 skipped gives the 27 set and
            // standing.
            h.m_246336_(set == 27 && tree.skipped == 0x100020 && tree.placed == (0x1FFFFFFF & ~0x100020) && tree.complete,
                    "Set " + set + ", skipped " + Integer.toBinaryString(tree.skipped)
                            + ", complete " + tree.complete);
            h.m_246336_(level.m_8055_(trunk).m_60713_(Blocks.f_50652_)
                            && level.m_8055_(branch).m_60713_(Blocks.f_50652_)
                            && CrowTestKit.standing(h, n) == 27,
                    "A player's block was replaced (standing "
                            + CrowTestKit.standing(h, n) + ")");
            // A new tree with its cells 14 to 28 blocked.
            CrowTestKit.newTree(h, n);
            List<BlockPos> blocked = new ArrayList<>();
            // Cells 14 to 28 are 15 of the 29, enough that the spot is dropped rather than grown
            // with gaps; the test expects a retry three days on and no protection for the old
            // origin.
            for (int bit = 14; bit < 29; bit++) {
                BlockPos c = CrowTree.cell(tree, bit);
                level.m_7731_(c, Blocks.f_50652_.m_49966_(), 3);
                blocked.add(c);
            }
            BlockPos origin = tree.pos;
            int turn = tree.turn;
            CrowTestKit.grow(h, n, 40);
            h.m_246336_(tree.pos == null && !tree.complete && tree.retryDay == day + 3,
                    "15 blocked cells did not drop the spot: " + tree.pos
                            + ", retry day " + tree.retryDay);
            h.m_246336_(blocked.stream().allMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50652_)),
                    "A blocked cell was replaced");
            // The dropped tree's origin must no longer count as a tree, or its cells would stay
            // guarded after the spot is abandoned.
            h.m_277053_(CrowTree.isTree(n, origin.m_121878_()),
                    "A dropped tree is still protected");
            CrowTestKit.clearTree(h, origin, turn);
            h.m_177412_();
        });
    }
}
