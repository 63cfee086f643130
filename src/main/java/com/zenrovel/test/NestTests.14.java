package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.Ruin;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.site.BiomeRules;
import com.zenrovel.nest.site.HillScorer;
import com.zenrovel.nest.site.SiteRules;
import com.zenrovel.nest.site.StructureGuard;
import com.zenrovel.registry.ModTags;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.IntBinaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for nest siting: the hill scorer, the distance and claim rules, structure boxes read
 * from chunk data, and biome masks. Each test calls setup first and ends with succeed, so an
 * assertion that throws fails the test before it can succeed.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    // Synthetic terrain for the hill scorer, from a height function and a wetness test.
    private static HillScorer.Heights heights(IntBinaryOperator h,
                                              BiPredicate<Integer, Integer> wet) {
        // The scorer reads terrain only through surface and wet, so a lambda pair stands in for a
        // real level and the tests never touch world blocks.
        return new HillScorer.Heights() {
            @Override public int surface(int x, int z) { return h.applyAsInt(x, z); }
            @Override public boolean wet(int x, int z) { return wet.test(x, z); }
        };
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site_hill")
    public static void hillScorerFindsTheSlope(GameTestHelper h) {
        setup(h);
        // The hill is shifted to be centred on x = 100000, z = 100000, so the synthetic terrain
        // sits far from the arena's real chunks. The third argument, a position north of the hill,
        // is the one other thing this scorer gets that the later ones do not.
        HillScorer south = new HillScorer(
                heights((x, z) -> 70 + NestTestKit.hill(x - 100_000, z - 100_000), (x, z) -> false), 63,
                new BlockPos(100_000, 70, 99_800), null);
        // The list is read best first: the checks below take the head as the best site.
        List<HillScorer.Score> found = south.window(100_000, 99_994);
        // Checked before get(0), so an empty list fails with a message and not an index error.
        h.m_277053_(found.isEmpty(), "No hillside found in front of a slope");
        HillScorer.Score best = found.get(0);
        h.m_246336_(best.kind() == SiteKind.HILLSIDE && best.facing() == Direction.SOUTH
                        && best.score() >= 4.0,
                "The best site should be a hillside facing into the hill (south), score 4+: " + best);
        // The foot of the face is the hill's edge at z = 100000 on the 70 baseline, so the gate
        // sits on flat ground and not up the slope.
        h.m_246336_(best.gate().m_123343_() == 100_000 && best.gate().m_123342_() == 70,
                "The gate is not at the foot of the face: " + best.gate());
        // Every site in the window must face south. A single gate facing away from the hill fails
        // the test, even if the best site is right.
        for (HillScorer.Score s : found) {
            h.m_246336_(s.facing() == Direction.SOUTH, "A gate facing away from the hill: " + s);
        }
        // The hillside formula, checked directly at one gate.
        HillScorer.Score direct = south.hillside(100_000, 99_998, Direction.SOUTH);
        // The expected 9.5 is exact for this hill at this one gate. Any change to the hillside
        // formula or to NestTestKit.hill will move it, and the 1e-6 tolerance only absorbs
        // floating-point noise.
        h.m_246336_(direct.ok() && Math.abs(direct.score() - 9.5) < 1e-6,
                "The hillside formula: " + direct);
        // Facing east runs along the contour, so no face rises ahead of the gate. The reject code
        // is compared as the string "no_face".
        h.m_246336_("no_face".equals(south.hillside(100_000, 99_998, Direction.EAST).reject()),
                "Facing along the slope should find no face: "
                        + south.hillside(100_000, 99_998, Direction.EAST));
        // A slope rising to the west: the gate faces west at its foot.
        HillScorer west = new HillScorer(
                heights((x, z) -> 90 + NestTestKit.hill(z - 100_000, 100_000 - x), (x, z) -> false), 63, null, null);
        // The same hill is turned so it rises to the west, on a 90 baseline. This checks that
        // facing and gate placement follow the slope's direction and do not assume south.
        HillScorer.Score w = west.window(100_008, 100_000).get(0);
        h.m_246336_(w.kind() == SiteKind.HILLSIDE && w.facing() == Direction.WEST
                        && w.score() >= 4.0 && w.gate().m_123341_() == 100_000,
                "A slope rising to the west should give a gate facing west at its foot: " + w);
        h.m_177412_();
    }

    // — on flat ground no window yields a hillside, a wet apron or a ledge over a drop
    //   rejects one, and a trench gives a ravine —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site_reject")
    public static void hillScorerRejectsFlatWetAndCliffs(GameTestHelper h) {
        setup(h);
        // Sea level 63 lies below the flat 70 surface, so nothing here is wet and only the
        // flatness is tested.
        HillScorer flat = new HillScorer(heights((x, z) -> 70, (x, z) -> false), 63, null, null);
        List<HillScorer.Score> found = flat.window(100_000, 100_000);
        h.m_246336_(!found.isEmpty() && found.stream()
                        .noneMatch(s -> s.kind() == SiteKind.HILLSIDE),
                "Flat ground gave a hillside: " + found);
        // This relies on the emptiness check above. If found were empty, that assertion fails
        // before this get runs.
        HillScorer.Score sunken = found.get(0);
        // Flat ground falls back to a sunken site 8 down.
        h.m_246336_(sunken.kind() == SiteKind.SUNKEN && sunken.gate().m_123342_() == 61
                        && sunken.score() == 1.0,
                "Flat ground should give a SUNKEN site 8 down: " + sunken);

        // A hill with water in front of it: the wet apron disqualifies the hillside.
        HillScorer wet = new HillScorer(
                heights((x, z) -> 70 + NestTestKit.hill(x - 100_000, z - 100_000), (x, z) -> z < 100_000), 63, null, null);
        // The wet test covers all of z < 100000, the apron in front of the south-facing gate. The
        // scoring itself is the same as in the hill test, so only the wetness differs.
        h.m_246336_("wet".equals(wet.hillside(100_000, 99_998, Direction.SOUTH).reject()),
                "A wet apron was not rejected: " + wet.hillside(100_000, 99_998, Direction.SOUTH));
        h.m_246336_(wet.window(100_000, 99_994).stream()
                        .noneMatch(s -> s.kind() == SiteKind.HILLSIDE),
                "A hillside behind water was accepted");

        // A gate on a ledge over a drop.
        HillScorer cliff = new HillScorer(
                heights((x, z) -> z < 99_998 ? 50 : 70 + NestTestKit.hill(x - 100_000, z - 100_000) + 1, (x, z) -> false),
                63, null, null);
        // The ground drops to 50 for z < 99998, so the gate at 99999 stands on a ledge. The hill
        // is raised by 1 so the ledge edge is not level with the plain.
        HillScorer.Score onLedge = cliff.hillside(100_000, 99_999, Direction.SOUTH);
        h.m_246336_("cliff".equals(onLedge.reject()),
                "A gate on a ledge over a drop was not rejected: " + onLedge);
        // A narrow trench gives a ravine facing one of its walls.
        HillScorer trench = new HillScorer(
                heights((x, z) -> Math.abs(x - 100_000) <= 2 ? 70 : 90, (x, z) -> false), 63, null, null);
        // The trench is 5 wide (|x - 100000| <= 2) with walls 20 high. The gate is expected one
        // above the floor at 71, facing a wall along the X axis.
        List<HillScorer.Score> inTrench = trench.window(100_000, 100_000);
        h.m_246336_(!inTrench.isEmpty() && inTrench.get(0).kind() == SiteKind.RAVINE
                        && inTrench.get(0).score() == 3.0
                        && inTrench.get(0).facing().m_122434_() == Direction.Axis.X
                        && inTrench.get(0).gate().m_123342_() == 71,
                "A trench should be a RAVINE facing a wall: "
                        + (inTrench.isEmpty() ? "nothing" : inTrench.get(0)));
        h.m_246336_(inTrench.stream().noneMatch(s -> s.kind() == SiteKind.HILLSIDE),
                "A trench gave a hillside");
        h.m_177412_();
    }

    // — the rules: each refusal in turn, then that a good site passes —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site_rules", m_177042_ = 100)
    public static void siteRulesKeepTheirDistance(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        // Day number from the game time, at 24000 ticks per day. The home and ruin ages below are
        // measured in these days.
        long day = level.m_46468_() / 24000L;
        BlockPos spawn = level.m_220360_();
        // Placed 3000 blocks from spawn on both axes so the spawn rule cannot fire for this gate.
        BlockPos gate = new BlockPos(spawn.m_123341_() + 3000, 64, spawn.m_123343_() + 3000);
        BoundingBox claim = new BoundingBox(gate).m_191961_(40);

        // A respawn point 200 blocks away leaves the site good
        UUID owner = UUID.randomUUID();
        // Homes are recorded in the shared world data and persist for the rest of the test. The
        // later cases clear or override each one they add.
        data.homes.respawn(owner, gate.m_7918_(200, 0, 0), day);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "A good site broke rules: " + SiteRules.distances(level, gate, claim, true));

        // 100 blocks away from their respawn — too close
        UUID other = UUID.randomUUID();
        data.homes.respawn(other, gate.m_7918_(100, 0, 0), day);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "A respawn point 100 blocks away was allowed");
        // Clearing the respawn with null undoes the too-close home, so the dwelling case below
        // starts from a site that is good again.
        data.homes.respawn(other, null, day);

        // 120 blocks away, found by dwelling: the 30th sample makes it a home
        UUID dweller = UUID.randomUUID();
        // Exactly 29 samples, one short of the 30 that make a dwelling spot a home. The boundary
        // is checked on both sides.
        for (int i = 0; i < 29; i++) {
            data.homes.sample(dweller, gate.m_123341_() + 0.5, gate.m_123343_() + 120.5, day);
        }
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "29 samples already made a home");
        data.homes.sample(dweller, gate.m_123341_() + 0.5, gate.m_123343_() + 120.5, day);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "A dwell home 120 blocks away was allowed");
        // The dweller's entry is removed directly so its home does not leak into the later
        // distance checks.
        data.homes.players().remove(dweller);

        // Too far from every base
        BlockPos lonely = gate.m_7918_(1000, 0, 0);
        h.m_246336_(SiteRules.distances(level, lonely, new BoundingBox(lonely), true)
                        .contains("base_far"),
                "A site 800 blocks from every base was allowed");

        // Near the world spawn
        h.m_246336_(SiteRules.distances(level, spawn.m_7918_(100, 0, 0),
                        new BoundingBox(spawn.m_7918_(100, 0, 0)), true).contains("spawn"),
                "A site 100 blocks from the world spawn was allowed");
        // At 280 blocks from spawn the site must pass both the spawn rule and the far-from-base
        // rule. This assumes the homes set up earlier still count as bases within range.
        List<String> atSpawn =
                SiteRules.distances(level, spawn.m_7918_(280, 0, 0), new BoundingBox(spawn.m_7918_(280, 0, 0)), true);
        h.m_246336_(!atSpawn.contains("spawn") && !atSpawn.contains("base_far"),
                "280 blocks from the spawn: " + atSpawn);

        // Another nest nearby — too close; one further off is fine
        Nest near = NestManager.found(level,
                NestTestKit.dataPlan(gate.m_7918_(300, 0, -300), Direction.NORTH, 20), FoundReason.TEST);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("nest"),
                "Another nest 300 blocks away was allowed");
        // The nest is abandoned, then dropped from nests, and the ruin it left is cleared. Without
        // all three the nearby-nest or ruin rule would still hold the site out in the 600-block
        // check. changed() marks the data dirty.
        NestManager.abandon(level, near, AbandonCause.COMMAND, null);
        data.nests.remove(near);
        data.ruins.clear();
        data.changed();
        NestManager.found(level, NestTestKit.dataPlan(gate.m_7918_(600, 0, 0), Direction.NORTH, 20), FoundReason.TEST);
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "A nest 600 blocks away kept the site out");

        // Ruins: a fresh one 300 blocks away keeps the site out, one older than the
        // refound cooldown does not; one 100 blocks away always does
        int cooldown = SZConfig.NEST_REFOUND_COOLDOWN.get();
        // One day past the refound cooldown ages the ruin out of ruin_recent, but a ruin at 100
        // blocks is refused at any age.
        data.addRuin(new Ruin(gate.m_7918_(-300, 0, 0), day));
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("ruin_recent"),
                "A fresh ruin 300 blocks away was allowed");
        data.ruins.clear();
        data.addRuin(new Ruin(gate.m_7918_(-300, 0, 0), day - cooldown - 1));
        h.m_246336_(SiteRules.distances(level, gate, claim, true).isEmpty(),
                "An old ruin 300 blocks away still keeps the site out");
        data.addRuin(new Ruin(gate.m_7918_(-100, 0, 0), day - 1000));
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("ruin"),
                "A ruin 100 blocks away was allowed, however old");
        data.ruins.clear();

        // The world border
        double edge = level.m_6857_().m_61957_();
        // The world border's edge is read at run time. A 20-block inflate around a point 30 inside
        // the edge brings the claim to 10 from the border.
        BlockPos border = new BlockPos((int) edge - 30, 64, 0);
        h.m_246336_(SiteRules.distances(level, border, new BoundingBox(border).m_191961_(20),
                        true).contains("border"),
                "A claim 10 blocks from the world border was allowed");

        // A player near the site
        ServerPlayer player = NestTestKit.player(h, 7, 7);
        BlockPos underFoot = player.m_20183_().m_7918_(20, 0, 0);
        h.m_246336_(SiteRules.distances(level, underFoot, new BoundingBox(underFoot), true)
                        .contains("player"),
                "A site 20 blocks from a player was allowed");

        // The inhabited time of the claim's chunk, restored afterwards
        BoundingBox arena = NestTestKit.arena(h);
        BlockPos middle = h.m_177449_(new BlockPos(7, 2, 7));
        // The chunk holding the arena centre (block coordinates >> 4). Its inhabited time is
        // changed below and put back in finally, even when an assertion throws, so other tests see
        // the original value.
        LevelChunk chunk = level.m_7726_().m_7131_(middle.m_123341_() >> 4, middle.m_123343_() >> 4);
        long before = chunk.m_6319_();
        try {
            // The box is inset 2 blocks inside the chunk so the claim touches only this one loaded
            // chunk.
            BoundingBox inChunk = new BoundingBox(
                    chunk.m_7697_().m_45604_() + 2, arena.m_162396_(), chunk.m_7697_().m_45605_() + 2,
                    chunk.m_7697_().m_45608_() - 2, arena.m_162400_(), chunk.m_7697_().m_45609_() - 2);
            chunk.m_6141_(0L);
            List<String> clean = SiteRules.claim(level, inChunk,
                    SiteRules.probes(inChunk, h.m_177449_(new BlockPos(7, 2, 7)), List.of()), true);
            h.m_246336_(clean.isEmpty(), "A loaded, uninhabited claim broke rules: " + clean);
            // Past the inhabited limit
            chunk.m_6141_(SiteRules.inhabitedLimit() + 1200L);
            h.m_246336_(SiteRules.claim(level, inChunk, List.of(), true).contains("inhabited"),
                    "A chunk players lived in for 61 minutes was allowed");
        } finally {
            chunk.m_6141_(before);
        }

        // Unloaded chunks
        BoundingBox far = new BoundingBox(gate).m_191961_(8);
        h.m_246336_(SiteRules.claim(level, far, List.of(), true).contains("unloaded"),
                "A claim in unloaded chunks was allowed");
        h.m_177412_();
    }

    // — structure piece boxes are read from the chunk data and marked in the rock grid,
    //   and a chunk column with a missing start counts as foreign —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_structs")
    public static void structureGuardReadsPieceBoxes(GameTestHelper h) {
        setup(h);
        // A chunk tag with one mineshaft start of one piece
        LocalFrame frame = LocalFrame.of(NestTestKit.FAR_ORIGIN, Direction.SOUTH);
        // The piece is given in frame-local coordinates and converted to world coordinates. The
        // assertions on the grid below check it in local terms again.
        BoundingBox pieceLocal = new BoundingBox(10, -10, 30, 14, -6, 34);
        BoundingBox piece = frame.toWorld(pieceLocal);
        CompoundTag chunk = new CompoundTag();
        CompoundTag structures = new CompoundTag();
        CompoundTag starts = new CompoundTag();
        CompoundTag start = new CompoundTag();
        start.m_128359_("id", "minecraft:mineshaft");
        ListTag children = new ListTag();
        CompoundTag child = new CompoundTag();
        // "BB" holds the six ints min x, y, z, then max x, y, z, matching BoundingBox's corner
        // order.
        child.m_128385_("BB", new int[]{
                piece.m_162395_(), piece.m_162396_(), piece.m_162398_(),
                piece.m_162399_(), piece.m_162400_(), piece.m_162401_()});
        children.add(child);
        start.m_128365_("Children", children);
        starts.m_128365_("minecraft:mineshaft", start);
        // An INVALID start
        CompoundTag invalid = new CompoundTag();
        invalid.m_128359_("id", "INVALID");
        starts.m_128365_("minecraft:desert_pyramid", invalid);
        structures.m_128365_("starts", starts);
        chunk.m_128365_("structures", structures);

        // The contract shown here: a list of boxes for a start that is present, an empty list for
        // an INVALID start, and null for a start or chunk tag that is missing.
        List<BoundingBox> boxes = StructureGuard.piecesFromNbt(chunk, "minecraft:mineshaft");
        h.m_246336_(boxes != null && boxes.size() == 1 && boxes.get(0).equals(piece),
                "The piece box was not read: " + boxes);
        h.m_246336_(StructureGuard.piecesFromNbt(chunk, "minecraft:stronghold") == null
                        && StructureGuard.piecesFromNbt(null, "minecraft:mineshaft") == null,
                "A start that isn't there must read as missing (null)");
        h.m_246336_(StructureGuard.piecesFromNbt(chunk, "minecraft:desert_pyramid").isEmpty(),
                "An INVALID start has no pieces");
        // Into the grid: the piece plus a margin is bad, and so is the column of a
        // chunk marked foreign
        RockGrid grid = NestTestKit.hillGrid();
        RockGrid fresh = RockGrid.synthetic(NestTestKit::hill, List.of(), List.of());
        BoundingBox gridWorld = frame.toWorld(new BoundingBox(-40, -32, -36, 40, 24, 90));
        ChunkPos column = new ChunkPos(frame.toWorld(-20, 0, 60));
        LongSet foreign = new LongOpenHashSet();
        foreign.add(column.m_45588_());
        // The margin 8 and the world's y range of -64 to 320 are passed explicitly. The foreign
        // chunk marks its whole column bad, from top to bottom.
        StructureGuard.mark(fresh, frame, gridWorld, boxes, foreign, 8, -64, 320);
        fresh.build();
        int margin = RockGrid.structureMargin();
        h.m_246336_(margin == 8, "structureMargin is not the default 8: " + margin);
        // The piece's local x runs 10 to 14, so x = 2 is exactly 8 out and bad, while x = 1 is 9
        // out and good. Its z runs 30 to 34, so z = 43 is 9 past 34 and good.
        h.m_246336_(fresh.bad(new BoundingBox(2, -8, 32, 2, -8, 32)) == 1
                        && fresh.bad(new BoundingBox(12, 2, 32, 12, 2, 32)) == 1,
                "The margin around the piece is not bad");
        h.m_246336_(fresh.bad(new BoundingBox(1, -8, 32, 1, -8, 32)) == 0
                        && fresh.bad(new BoundingBox(12, -8, 43, 12, -8, 43)) == 0,
                "Beyond the margin the rock should be good");
        h.m_246336_(fresh.structs().contains(pieceLocal), "The raw piece is not kept for the mines: " + fresh.structs());
        // Local x of -32 and -17 lie in the foreign column; -16 is across the 16-block chunk edge,
        // in the next column, and is good.
        h.m_246336_(fresh.bad(new BoundingBox(-32, -30, 60, -32, -30, 60)) == 1
                        && fresh.bad(new BoundingBox(-17, 20, 50, -17, 20, 50)) == 1,
                "The column of a missing start is not foreign");
        h.m_246336_(fresh.bad(new BoundingBox(-16, -20, 60, -16, -20, 60)) == 0,
                "The next chunk column should be good");
        h.m_246336_(grid.bad(new BoundingBox(12, -8, 32, 12, -8, 32)) == 0,
                "The plain hill has no structure in it");
        h.m_177412_();
    }

    // — biomes: the config's pattern, the override tag, and the quarts in the mask —

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_biomes")
    public static void biomePatternsMatch(GameTestHelper h) {
        setup(h);
        // The patterns in isolation…
        List<String> patterns = List.of("alexscaves:*", "minecraft:deep_dark");
        h.m_246336_(BiomeRules.matches("alexscaves:primordial_caves", patterns)
                        && BiomeRules.matches("minecraft:deep_dark", patterns),
                "A mod's wildcard or an exact id did not match");
        h.m_277053_(BiomeRules.matches("alexscavesplus:caves", patterns)
                        || BiomeRules.matches("minecraft:deep_darkness", patterns)
                        || BiomeRules.matches("minecraft:plains", patterns),
                "A pattern matched too much");

        // …and against the registry's biomes
        Registry<Biome> biomes = h.m_177100_().m_9598_().m_175515_(Registries.f_256952_);
        Holder.Reference<Biome> deepDark = biomes.m_246971_(Biomes.f_220594_);
        Holder.Reference<Biome> plains = biomes.m_246971_(Biomes.f_48202_);
        // the tag
        h.m_246336_(deepDark.m_203656_(ModTags.NEST_FORBIDDEN) && BiomeRules.forbidden(deepDark),
                "The deep dark is not forbidden (tag)");
        // mushroom fields carry no tag and are forbidden by the config's pattern
        Holder.Reference<Biome> mushrooms = biomes.m_246971_(Biomes.f_48215_);
        h.m_246336_(BiomeRules.forbidden(mushrooms)
                        && !mushrooms.m_203656_(ModTags.NEST_FORBIDDEN),
                "Mushroom fields are not forbidden by the config's pattern");
        h.m_277053_(BiomeRules.forbidden(plains), "Plains are forbidden");

        // In the mask: the forbidden quart and a margin around it are bad
        LocalFrame frame = LocalFrame.of(NestTestKit.FAR_ORIGIN, Direction.SOUTH);
        RockGrid grid = RockGrid.synthetic(NestTestKit::hill, List.of(), List.of());
        // Block coordinates >> 2 give biome quarts, the 4×4×4 cells of biome storage. The + binds
        // before >>, so the offset is added first.
        int qx = NestTestKit.FAR_ORIGIN.m_123341_() + 20 >> 2, qy = NestTestKit.FAR_ORIGIN.m_123342_() >> 2,
                qz = NestTestKit.FAR_ORIGIN.m_123343_() + 40 >> 2;
        BiomeRules.mask(grid, frame, qx, qy, qz);
        grid.build();
        // A 4×4×4 box that exactly covers the quart gives 64 bad cells.
        h.m_246336_(grid.bad(new BoundingBox(20, 0, 40, 23, 3, 43)) == 64,
                "The forbidden quart is not bad");
        // 8 blocks around it are bad, 9 blocks off the rock is good again
        h.m_246336_(grid.bad(new BoundingBox(12, 1, 41, 12, 1, 41)) == 1
                        && grid.bad(new BoundingBox(21, 11, 41, 21, 11, 41)) == 1
                        && grid.bad(new BoundingBox(21, 1, 51, 21, 1, 51)) == 1,
                "8 blocks around the quart are not bad");
        h.m_246336_(grid.bad(new BoundingBox(11, 1, 41, 11, 1, 41)) == 0
                        && grid.bad(new BoundingBox(21, 12, 41, 21, 12, 41)) == 0
                        && grid.bad(new BoundingBox(21, 1, 52, 21, 1, 52)) == 0,
                "9 blocks from the quart the rock should be good");
        h.m_177412_();
    }

    // ====================================================================================
    // Helpers
    // ====================================================================================

    record SkyHill(int y0, BoundingBox plate, BoundingBox hill, BoundingBox all) {}

    /**
     * Builds the boxes for a hill raised above the arena. y0 is 12 above the highest surface in
     * the -16 to 47 square, relative to the test origin, so the hill and its plate clear the real
     * terrain.
     */
    static SkyHill skyHill(GameTestHelper h) {
        int top = NestTestKit.surface(h, -16, -16, 47, 47);
        int y0 = top + 12 - h.m_177449_(BlockPos.f_121853_).m_123342_();
        BoundingBox plate = BoundingBox.m_162375_(h.m_177449_(new BlockPos(21, y0 - 2, 12)),
                h.m_177449_(new BlockPos(29, y0 - 1, 46)));
        BoundingBox hill = BoundingBox.m_162375_(h.m_177449_(new BlockPos(30, y0 - 2, 12)),
                h.m_177449_(new BlockPos(47, y0 + 11, 46)));
        BoundingBox all = BoundingBox.m_162375_(h.m_177449_(new BlockPos(17, y0 - 3, 8)),
                h.m_177449_(new BlockPos(47, y0 + 16, 47)));
        return new SkyHill(y0, plate, hill, all);
    }
}
