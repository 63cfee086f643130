package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.BuildUnit;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Op;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.plan.NestPlan;
import com.zenrovel.nest.plan.NestPlanner;
import com.zenrovel.nest.plan.PlannedRoom;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.nest.site.SiteCandidate;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests
{
    /**
     * A nest of seventy: the population counts them all, the burrows hold no more than two each,
     * the wake keeps to its caps and sending everyone home brings all seventy back.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_pop_hatch", m_177042_ = 600)
    public static void aNestOfSeventySleepsAndWakesWithinItsCaps(GameTestHelper h)
    {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 4);
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            List<Anchors.Burrow> burrows = layout.anchors().burrows;
            // Each burrow sleeps at most two, so places is twice the burrow count; with four
            // burrows that is 8, which check 2 expects every non-deeper sleeper to fill exactly.
            int places = burrows.size() * 2;

            // thirty banked sleepers and forty virtual ones make seventy
            for (int i = 0; i < 30; i++)
            {
                NestTestKit.sleeper(h, n, null, Job.FORAGER, -2);
            }
            n.virtual.put("minecraft:zombie#normal", 40);

            Set<UUID> deeper = new HashSet<>();
            // Sleepers with a negative burrow index have no burrow place; they are collected so
            // check 4 can prove that at least one of them was woken as well.
            bank.sleepers.stream().filter(s -> s.burrow < 0).forEach(s -> deeper.add(s.uuid));

            // 1. The population counts the seventy exactly
            h.m_246336_(NestManager.population(level, n) == 70
                    && NestSim.cap(n, residents(SimEnv.of(level), 1.0, 70)) == 70, "Not a full nest of 70: " + NestManager.population(level, n));

            // 2. The burrows: two places to a burrow, all taken, no burrow holding a third
            h.m_246336_(places == 8 && bank.sleepers.size() - deeper.size() == places
                    && burrowsHold(bank, burrows.size())
                    && NestPopulation.pickBurrow(level, n, layout, Vec3.m_82512_(layout.anchors().gateInside), Job.FORAGER) == -1,
                    "The burrows: " + (bank.sleepers.size() - deeper.size()) + " in " + places + " places");

            // 3. A full fortress has 36 burrow places
            NestLayout full = NestLayout.generate(NestTestKit.fullPlan(NestTestKit.FAR_ORIGIN, Direction.NORTH));
            h.m_246336_(full.anchors().burrows.size() * 2 == 36,
                    "The fortress's burrow places: " + full.anchors().burrows.size() * 2);

            // 4. The caps: at most twelve out at once, at most two new ones in a tick, each
            // coming out at a burrow and none lost from the count
            SZConfig.testNestMaxLive = 12;
            NestTestKit.watcher(h, 2, 13);
            NestTestKit.time(h, 13000L);
            // sampled on every tick while the sequence runs
            int[] most = {0, 0};
            boolean[] lost = {false};
            Set<UUID> seen = new HashSet<>();
            List<String> far = new ArrayList<>();
            h.m_177423_(() -> {
                List<Mob> out = NestTestKit.residents(level, n);
                most[0] = Math.max(most[0], out.size());
                int fresh = 0;
                for (Mob mob : out)
                {
                    // Only a mob's first appearance counts as fresh, so most[1] measures new
                    // arrivals in one tick, not how many are out.
                    if (seen.add(mob.m_20148_()))
                    {
                        fresh++;
                        double nearest = burrows.stream().mapToDouble(b -> mob.m_20182_().m_82554_(Vec3.m_82539_(b.front()))).min().orElse(99.0);
                        // A mob first seen more than 2.5 blocks from every burrow front counts as
                        // coming out away from the burrows; with no burrows at all the 99.0
                        // fallback always counts it.
                        if (nearest > 2.5)
                        {
                            // Recorded relative to the test's origin so the failure message shows
                            // structure-local positions.
                            far.add(mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
                        }
                    }
                }
                most[1] = Math.max(most[1], fresh);
                // Sticky flag: one tick with a population other than 70 fails the test, even if
                // the count recovers later.
                lost[0] |= NestManager.population(level, n) != 70;
            });
            // First waits until at least twelve are out, then lets 40 more ticks pass so the caps
            // are sampled while the cap is held full.
            h.m_177425_()
            .m_177552_(() -> h.m_246336_(NestTestKit.residents(level, n).size() >= 12,
                    "(only " + NestTestKit.residents(level, n).size() + " out)" + NestTestKit.describe(h, n)))
            .m_177544_(40).m_177562_(() -> {
                long now = level.m_46467_();
                h.m_246336_(most[0] <= 12 && most[1] <= 2,
                        "The caps did not hold: " + most[0] + " out, " + most[1] + " in one tick");
                // faultUntil at or before now means the nest is not in a fault window at the end
                // of the sequence.
                h.m_246336_(!lost[0] && far.isEmpty() && n.faultUntil <= now && seen.stream().anyMatch(deeper::contains),
                        "Lost one " + lost[0] + ", came out away from the burrows " + far
                        + ", faulted " + (n.faultUntil > now) + ", a deeper sleeper out " + seen.stream().anyMatch(deeper::contains));

                // 5. Sent home: nobody left out, all seventy counted and the burrows still hold
                NestPopulation.sendHome(level, n, layout, -1, now);
                h.m_246336_(NestTestKit.residents(level, n).isEmpty() && NestManager.population(level, n) == 70
                        && bank.sleepers.stream().filter(s -> s.burrow >= 0).count() <= places && burrowsHold(bank, burrows.size()),
                        "Home again: " + NestTestKit.residents(level, n).size() + " out, population " + NestManager.population(level, n));
            }).m_177543_();
        });
    }

    private static boolean burrowsHold(NestBank bank, int burrows)
    {
        int[] in = new int[burrows];
        for (NestBank.Sleeper s : bank.sleepers)
        {
            // Indices outside 0 to burrows - 1 are ignored rather than counted, so only real
            // burrows are checked for a third sleeper.
            if (s.burrow >= 0 && s.burrow < burrows && ++in[s.burrow] > 2)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Opt-in export: builds a hill, founds a fortress on it, grows it day by day, materialises it
     * and dumps the blocks, the layout meta and a report. Runs only when nest_export.txt exists in
     * the working directory; its trimmed content is the output directory.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_export", m_177042_ = 2400, m_177045_ = false)
    public static void exportAGrownFortress(GameTestHelper h)
    {
        setup(h);
        Path flag = Path.of("nest_export.txt");
        // Without the flag file the test passes at once and does nothing, so ordinary runs never
        // export.
        if (!Files.isRegularFile(flag))
        {
            h.m_177412_();
            return;
        }
        Path out;
        try
        {
            // The output directory is the trimmed file content, so a trailing newline in the file
            // does no harm; a relative path resolves against the working directory.
            out = Path.of(Files.readString(flag).trim());
            Files.createDirectories(out);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        ServerLevel level = h.m_177100_();
        BlockPos gate = h.m_177449_(new BlockPos(8, 120, 8));
        LocalFrame frame = LocalFrame.of(gate, Direction.NORTH);
        BoundingBox grid = frame.toWorld(new BoundingBox(-40, -32, -36, 40, 24, 90));
        // Inflating the grid by 24 blocks gives the margin of chunks that is forced loaded and
        // cleared; >> 4 turns block coordinates into chunk coordinates.
        BoundingBox loaded = grid.m_191961_(24);

        // the chunks around the grid are kept loaded while the test runs
        List<ChunkPos> forced = new ArrayList<>();
        for (int cx = loaded.m_162395_() >> 4; cx <= loaded.m_162399_() >> 4; cx++)
        {
            for (int cz = loaded.m_162398_() >> 4; cz <= loaded.m_162401_() >> 4; cz++)
            {
                forced.add(new ChunkPos(cx, cz));
            }
        }

        Nest[] nest = {null};
        StringBuilder report = new StringBuilder();
        // Chunks are forced first and given five ticks to load before any block is set.
        h.m_177425_().m_177562_(() -> forced.forEach(c -> level.m_8602_(c.f_45578_, c.f_45579_, true))).m_177544_(5)
        .m_177562_(() -> {

            // clear every block left around the hill, outside the grid
            BoundingBox around = new BoundingBox(loaded.m_162395_(), grid.m_162396_(), loaded.m_162398_(),
                    loaded.m_162399_(), grid.m_162400_(), loaded.m_162401_());
            int left = 0;
            for (BlockPos p : BlockPos.m_121976_(around.m_162395_(), around.m_162396_(), around.m_162398_(),
                    around.m_162399_(), around.m_162400_(), around.m_162401_()))
            {
                if (!grid.m_71051_(p) && !level.m_8055_(p).m_60795_())
                {
                    left++;
                    // Flag 18 is 2 | 16: clients are told of the change but neighbours are not
                    // updated, so clearing and building cause no block physics.
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
                }
            }
            report.append("cleared ").append(left).append(" blocks left around the hill\n");
        }).m_177562_(() -> {
            // the hill: a top layer, three layers below it, then stone and deeper down another rock
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = -40; x <= 40; x++)
            {
                for (int z = -36; z <= 90; z++)
                {
                    // The same hill function decides the surface in the dump, so building and
                    // dumping stay consistent.
                    int top = NestTestKit.hill(x, z);
                    for (int y = -32; y <= 24; y++)
                    {
                        BlockState state = y > top ? Blocks.f_50016_.m_49966_()
                         : y == top ? Blocks.f_50440_.m_49966_()
                         : y >= top - 3 ? Blocks.f_50493_.m_49966_()
                         : y < -16 ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
                        level.m_7731_(pos.m_122190_(frame.toWorld(x, y, z)), state, 18);
                    }
                }
            }
        }).m_177544_(20).m_177562_(() -> {
            long start = System.nanoTime();
            SiteCandidate site = new SiteCandidate(gate, Direction.NORTH, SiteKind.HILLSIDE, 0.0, "minecraft:plains");
            // A fixed seed of 42 keeps the plan repeatable from run to run on the same hill.
            NestPlan plan = NestPlanner.plan(RockGrid.fromLevel(new LevelSiteProbe(level), site), site, 42L);
            // If the assertion fails the sequence stops here, so the plan.rooms() call below is
            // never reached with null.
            h.m_246336_(plan != null, "No fortress fits the hill");
            report.append("planned in ").append((System.nanoTime() - start) / 1_000_000).append(" ms, ")
            .append(plan.rooms().size()).append(" rooms\n");
            Nest n = NestManager.found(level, plan, FoundReason.COMMAND);
            nest[0] = n;
            // grow a day at a time until the fourth stage is fully planned, for at most 200 days
            SZConfig.testRoles = true;
            int days = 0;
            StringBuilder stages = new StringBuilder();
            int stage = n.stage;
            boolean alive = false;
            // Grows until stage 4 is reached and all of its planned work up to stageEnd[3] is
            // done, capped at 200 days so a stalled nest cannot loop forever.
            while (days < 200 && (n.stage < 4 || n.planned < n.stageEnd[3]))
            {
                NestManager.grow(level, n, 1);
                if (!alive && n.state == NestState.ACTIVE)
                {
                    alive = true;
                    stages.append(" heart (ACTIVE) on day ").append(days + 1).append(';');
                }
                if (n.stage != stage)
                {
                    stage = n.stage;
                    stages.append(" stage ").append(stage).append(" on day ").append(days + 1).append(';');
                }
                days++;
            }
            SZConfig.testRoles = false;
            report.append("timeline:").append(stages).append('\n');
            report.append("grown in ").append(days).append(" days: stage ").append(n.stage)
            .append(", planned ").append(n.planned).append(" of ").append(n.stageEnd[3])
            .append(", population ").append(NestManager.population(level, n))
            .append(", ").append(n.virtual).append('\n');
        }).m_177562_(() -> {

            // place the grown fortress, survey up to three mines, place again and report each unit
            Nest n = nest[0];
            long start = System.nanoTime();
            int changed = NestMaterializer.flush(level, n, true);
            // Credits are set before surveying so that up to three mine segments can be afforded.
            n.mineCredits = 210;
            NestLayout layout = NestManager.layout(n);
            MineSegment seg;
            for (int i = 0; i < 3 && MineSurveyor.survey(level, n, layout); i++)
            {
                // The retry time is cleared so the next survey in the loop is not held back by the
                // one just done.
                n.mineRetryAt = 0;
                seg = n.mines.get(n.mines.size() - 1);
                long rock = MineKit.cells(seg).stream().filter(c -> OpSafety.natural(level, c, level.m_8055_(c))).count();
                report.append("mine ").append(seg).append(" local from ").append(frame.toLocal(seg.from()))
                .append(": ").append(rock).append(" of ").append(MineKit.cells(seg).size()).append(" cells natural rock\n");
            }
            // A second flush places the mines surveyed after the first flush; both counts are
            // summed.
            changed += NestMaterializer.flush(level, n, true);
            report.append("materialised ").append(changed).append(" blocks in ")
            .append((System.nanoTime() - start) / 1_000_000).append(" ms; mines ").append(n.mines)
            .append("\nheart ").append(n.heart != null ? frame.toLocal(n.heart) : null)
            .append(" placed ").append(n.heartPlaced).append(" pending ").append(n.heartFrom).append('\n');
            for (int u = 0; u < n.unitState.length; u++)
            {
                BuildUnit unit = NestManager.unit(n, u);
                // Unit states index this table, 0 pending to 3 BLOCKED; any other value would
                // throw.
                report.append("  ").append(unit).append(": ").append((new String[] {"pending", "building", "done", "BLOCKED"})[n.unitState[u]])
                .append(" placed ").append(n.unitPlaced[u]).append('/').append(unit.size())
                .append(" skips ").append(n.unitSkips[u]).append(" hazards ").append(n.unitHazards[u]);
                // Only units that belong to the layout's own list are looked up for a waiting op;
                // units past that list are only reported by their counts.
                if (u < layout.units().size() && n.unitPlaced[u] < unit.size())
                {
                    // The next op of a unit is at its start offset plus the number it has placed
                    // so far.
                    Op waiting = layout.ops().get(unit.start() + n.unitPlaced[u]);
                    report.append(" waiting on ").append(waiting)
                    .append(" (the world has ").append(level.m_8055_(waiting.blockPos()))
                    .append(", below ").append(level.m_8055_(waiting.blockPos().m_7495_()))
                    .append(", above ").append(level.m_8055_(waiting.blockPos().m_7494_())).append(')');
                }
                report.append('\n');
            }
        }).m_177562_(() -> {
            try
            {
                dump(level, nest[0], frame, grid, out, report);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }).m_177562_(() -> {
            // clear the arena and release the chunks
            NestTestKit.fill(level, new BoundingBox(loaded.m_162395_(), grid.m_162396_() - 8, loaded.m_162398_(),
                    loaded.m_162399_(), grid.m_162400_(), loaded.m_162401_()), Blocks.f_50016_.m_49966_());
            forced.forEach(c -> level.m_8602_(c.f_45578_, c.f_45579_, false));
            ZenroVel.LOGGER.info("Nest export:\n{}", report);
        }).m_177543_();
    }

    /**
     * Writes nest_blocks.csv, nest_meta.json and nest_report.txt into out; the report file gets
     * the text gathered so far plus the block count, and the same count is then appended to report
     * for the log.
     */
    private static void dump(ServerLevel level, Nest n, LocalFrame frame, BoundingBox grid, Path out, StringBuilder report) throws IOException
    {

        // The blocks in frame-local coordinates: air only below the hill's surface, and the
        // hill's own ground only where it touches air.
        StringBuilder csv = new StringBuilder("x,y,z,block\n");
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cells = 0;
        for (BlockPos p : BlockPos.m_121976_(grid.m_162395_(), grid.m_162396_(), grid.m_162398_(),
                grid.m_162399_(), grid.m_162400_(), grid.m_162401_()))
        {
            BlockState state = level.m_8055_(p);

            if (state.m_60795_())
            {
                BlockPos l = frame.toLocal(p);
                // Air is kept only at or below the hill's surface for its column, so the sky above
                // the hill is left out of the dump and only dug-out cells appear.
                if (l.m_123342_() <= NestTestKit.hill(l.m_123341_(), l.m_123343_()))
                {
                    csv.append(l.m_123341_()).append(',').append(l.m_123342_()).append(',').append(l.m_123343_()).append(",air\n");
                }
                continue;
            }
            // Only the four blocks the hill was built from count as ground; any other block is
            // always written out, buried or not.
            boolean ground = state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_152550_)
             || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_);
            if (ground)
            {
                boolean open = false;
                for (Direction d : Direction.values())
                {
                    // The result is open if any of the six neighbours is air; the mutable pos is
                    // reused, so each neighbour is read before the next one overwrites it.
                    open |= level.m_8055_(pos.m_122159_(p, d)).m_60795_();
                }
                if (!open)
                {
                    continue;
                }
            }
            BlockPos l = frame.toLocal(p);
            csv.append(l.m_123341_()).append(',').append(l.m_123342_()).append(',').append(l.m_123343_()).append(',')
            .append(BlockStateParser.m_116769_(state)).append('\n');
            cells++;
        }
        Files.writeString(out.resolve("nest_blocks.csv"), csv.toString());

        // The layout and its anchors, in frame-local coordinates.
        NestLayout layout = NestManager.layout(n);
        StringBuilder json = new StringBuilder("{\n");
        json.append("  \"facing\": \"").append(n.plan.facing().m_122433_()).append("\",\n");
        json.append("  \"stageEnd\": ").append(Arrays.toString(n.stageEnd)).append(",\n");
        json.append("  \"planned\": ").append(n.planned).append(",\n");
        json.append("  \"heart\": ").append(local(frame, n.heart)).append(",\n");
        json.append("  \"rooms\": [\n");
        List<String> rooms = new ArrayList<>();
        layout.anchors().rooms.forEach((type, boxes) -> boxes.forEach(roomBox -> {
            BlockPos lo = frame.toLocal(BlockPos.m_274561_(roomBox.f_82288_, roomBox.f_82289_, roomBox.f_82290_));
            // Room boxes have exclusive maxima, hence the minus one; the local frame may flip
            // axes, so min and max are taken per axis afterwards.
            BlockPos hi = frame.toLocal(BlockPos.m_274561_(roomBox.f_82291_ - 1, roomBox.f_82292_ - 1, roomBox.f_82293_ - 1));
            rooms.add("    {\"type\": \"" + type + "\", \"min\": ["
             + Math.min(lo.m_123341_(), hi.m_123341_()) + ", " + Math.min(lo.m_123342_(), hi.m_123342_()) + ", " + Math.min(lo.m_123343_(), hi.m_123343_())
             + "], \"max\": ["
             + Math.max(lo.m_123341_(), hi.m_123341_()) + ", " + Math.max(lo.m_123342_(), hi.m_123342_()) + ", " + Math.max(lo.m_123343_(), hi.m_123343_()) + "]}");
        }));
        json.append(String.join(",\n", rooms)).append("\n  ],\n");
        Anchors a = layout.anchors();
        json.append("  \"anchors\": {")
        .append("\"gateOutside\": ").append(local(frame, a.gateOutside))
        .append(", \"gateInside\": ").append(local(frame, a.gateInside))
        .append(", \"heartShrine\": ").append(local(frame, a.heartShrine))
        .append(", \"heartThrone\": ").append(local(frame, a.heartThrone))
        .append(", \"hoard\": ").append(local(frame, a.hoard))
        .append(", \"throneSeat\": ").append(local(frame, a.throneSeat))
        .append(", \"mineHead\": ").append(local(frame, a.mineHead))
        .append(", \"lookout\": ").append(local(frame, a.lookout))
        .append(", \"greatHall\": ").append(local(frame, a.greatHall)).append("},\n");
        List<String> units = new ArrayList<>();
        for (int u = 0; u < n.unitState.length; u++)
        {
            BuildUnit unit = NestManager.unit(n, u);
            BoundingBox box = frame.toLocal(unit.box());
            units.add("    {\"index\": " + u + ", \"type\": \"" + unit.type() + "\", \"kind\": \"" + unit.kind()
            + "\", \"stage\": " + unit.stage() + ", \"state\": " + n.unitState[u] + ", \"placed\": " + n.unitPlaced[u]
            + ", \"size\": " + unit.size() + ", \"min\": [" + box.m_162395_() + ", " + box.m_162396_() + ", " + box.m_162398_()
            + "], \"max\": [" + box.m_162399_() + ", " + box.m_162400_() + ", " + box.m_162401_() + "]}");
        }
        json.append("  \"units\": [\n").append(String.join(",\n", units)).append("\n  ]\n}\n");
        Files.writeString(out.resolve("nest_meta.json"), json.toString());
        Files.writeString(out.resolve("nest_report.txt"), report + "dumped " + cells + " blocks\n");
        report.append("dumped ").append(cells).append(" blocks to ").append(out).append('\n');
    }

    private static String local(LocalFrame frame, @Nullable BlockPos pos)
    {
        if (pos == null)
        {
            return "null";
        }
        BlockPos l = frame.toLocal(pos);
        return "[" + l.m_123341_() + ", " + l.m_123342_() + ", " + l.m_123343_() + "]";
    }

    /**
     * The state the layout's last op at a position places there, ops of kinds 0 and 1 left out;
     * air if there is none.
     */
    private static BlockState placedAt(NestLayout layout, BlockPos pos)
    {
        // Later ops at the same position overwrite earlier ones, so the result is the last
        // matching state.
        BlockState state = Blocks.f_50016_.m_49966_();
        for (int i = 0; i < layout.ops().size(); i++)
        {
            int kind = layout.ops().kindId(i);
            if (layout.ops().pos(i) == pos.m_121878_() && kind != 0 && kind != 1)
            {
                state = layout.ops().state(i);
            }
        }
        return state;
    }

    /**
     * Per unit, how many of the reached cells lie in its box, with one example each.
     */
    private static String reachedRooms(NestLayout layout, LongOpenHashSet reached)
    {
        StringBuilder sb = new StringBuilder();
        for (BuildUnit u : layout.units())
        {
            int n = 0;
            BlockPos last = null;
            for (LongIterator i = reached.iterator(); i.hasNext();)
            {
                long cell = i.nextLong();
                // Reached cells are stored in frame-local packed form and are turned to world
                // positions to test against the unit's world box; the example is printed in local
                // coordinates.
                BlockPos w = layout.frame.toWorld(BlockPos.m_122022_(cell));
                if (u.box().m_71051_(w))
                {
                    n++;
                    last = BlockPos.m_122022_(cell);
                }
            }
            sb.append(u.index()).append(' ').append(u.type()).append(':').append(n)
            .append(last != null ? " e.g. " + last.m_123344_() : "").append("; ");
        }
        return sb.toString();
    }

    private static PlannedRoom room(NestPlan plan, RoomType type)
    {
        // Throws if the plan has no room of this type.
        return plan.rooms().stream().filter(r -> type.name().equals(r.type())).findFirst().orElseThrow();
    }

    private static int floor(PlannedRoom room)
    {
        RoomType type = RoomType.byName(room.type());
        // A room with an unknown type name gets floor 0 instead of failing.
        return type == null ? 0 : NestLayout.roomFrame(room, type).origin().m_123342_();
    }

    private static int stage(NestLayout layout, BlockPos anchor)
    {
        int unit = layout.anchors().unitOf(anchor);
        // -1 marks an anchor that lies in no unit.
        return unit < 0 ? -1 : layout.units().get(unit).stage();
    }

    private static Set<Integer> stages(NestLayout layout, List<BlockPos> anchors)
    {
        Set<Integer> set = new HashSet<>();
        anchors.forEach(anchor -> set.add(stage(layout, anchor)));
        return set;
    }
}
