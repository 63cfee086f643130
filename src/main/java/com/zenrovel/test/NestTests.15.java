package com.zenrovel.test;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.SiteKind;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RockGrid;
import com.zenrovel.nest.site.LevelSiteProbe;
import com.zenrovel.nest.site.SiteFinder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end tests of the nest system.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /** A hill built in the arena: its base height and the boxes of its plate, its hill and both together. */
    record SkyHill(int y0, BoundingBox plate, BoundingBox hill, BoundingBox all) {}

    /**
     * Diagnostics for the failure messages: the arena's surfaces and, for the first failed site,
     * how its cells were classed and which rooms were found bad or under open sky.
     */
    static String siteDebug(GameTestHelper h, SkyHill sky, @Nullable SiteFinder.Result r) {
        ServerLevel level = h.m_177100_();
        LevelSiteProbe probe = new LevelSiteProbe(level);
        BlockPos plate = h.m_177449_(new BlockPos(25, 0, 30));
        BlockPos hill = h.m_177449_(new BlockPos(35, 0, 30));
        StringBuilder sb = new StringBuilder("; origin ").append(h.m_177449_(BlockPos.f_121853_).m_123344_())
                .append(", y0 (abs) ").append(h.m_177449_(new BlockPos(0, sky.y0(), 0)).m_123342_())
                .append(", plate surface ").append(probe.surface(plate.m_123341_(), plate.m_123343_()))
                .append(" wet ").append(probe.wet(plate.m_123341_(), plate.m_123343_()))
                .append(", hill surface ").append(probe.surface(hill.m_123341_(), hill.m_123343_()));
        if (r != null && !r.failures().isEmpty() && r.failures().get(0).site() != null) {
            com.zenrovel.nest.site.SiteCandidate site = r.failures().get(0).site();
            RockGrid.Scan scan = new RockGrid.Scan(probe, site, MiniPlan.CLAIM.m_191961_(3));
            scan.step(Long.MAX_VALUE);
            com.zenrovel.nest.plan.RockGrid grid = scan.grid();
            int[] counts = new int[6];
            for (int x = -10; x <= 9; x++) for (int y = -4; y <= 10; y++) for (int z = -6; z <= 13; z++) {
                counts[grid.cls(x, y, z)]++;
            }
            // unknown, sky, air, fluid, rock, foreign
            sb.append("; first site's cells unknown/sky/air/fluid/rock/foreign ").append(java.util.Arrays.toString(counts));
            grid.build();
            for (com.zenrovel.nest.plan.PlannedRoom room : MiniPlan.at(site.gate(), site.facing(), 1L).rooms()) {
                sb.append(' ').append(room.type()).append(" bad ").append(grid.bad(room.box().m_191961_(1)))
                        .append(" sky ").append(grid.sky(room.box().m_191961_(1)));
            }
        }
        return sb.toString();
    }

    /**
     * A search founds a hillside nest facing into the hill without loading chunks or spending long
     * ticks, blocks a second founding that day, and with chests in the way finds no fit and leaves
     * a cooldown.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_site", m_177042_ = 1600)
    public static void siteFinderFoundsANestInASkyHill(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        SkyHill sky = skyHill(h);
        long dayTime = level.m_46468_();
        com.zenrovel.SZConfig.testNestLayout = "MINI";
        com.zenrovel.SZConfig.testNestSpawnDistance = 0;
        com.zenrovel.SZConfig.testNestVillageDistance = 0;
        net.minecraft.world.level.levelgen.structure.BoundingBox area =
                net.minecraft.world.level.levelgen.structure.BoundingBox.m_162375_(
                        h.m_177449_(new BlockPos(22, 0, 13)), h.m_177449_(new BlockPos(46, 0, 45)));
        com.zenrovel.SZConfig.testNestSiteArea = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                area.m_162395_(), -64, area.m_162398_(),
                area.m_162399_(), 320, area.m_162401_());
        NestTestKit.fill(level, sky.all(), Blocks.f_50016_.m_49966_());
        NestTestKit.fill(level, sky.plate(), Blocks.f_50069_.m_49966_());
        NestTestKit.fill(level, sky.hill(), Blocks.f_50069_.m_49966_());
        // Zero the inhabited time of every loaded chunk around the arena, remembering it for the cleanup.
        Map<Long, Long> inhabited = new HashMap<>();
        BlockPos from = h.m_177449_(new BlockPos(-16, 0, -16));
        BlockPos to = h.m_177449_(new BlockPos(63, 0, 63));
        // Chunk coordinates are block coordinates shifted right by 4, so the box from -16 to 63
        // relative to the arena covers one chunk of margin on each side beyond the 0..47 area.
        for (int cx = from.m_123341_() >> 4; cx <= to.m_123341_() >> 4; cx++)
            for (int cz = from.m_123343_() >> 4; cz <= to.m_123343_() >> 4; cz++) {
                // Only chunks already loaded are touched; a null chunk is skipped, so the sweep
                // itself loads nothing and leaves the chunk count that the search is later
                // measured against unchanged.
                LevelChunk c = level.m_7726_().m_7131_(cx, cz);
                // The old inhabited time is kept by packed chunk position so the cleanup can put
                // back exactly what was there.
                if (c != null) { inhabited.put(c.m_7697_().m_45588_(), c.m_6319_()); c.m_6141_(0L); }
            }
        ServerPlayer player = NestTestKit.player(h, -15, -15);
        // The respawn point is set 200 blocks away so the player counts as roaming and can anchor
        // a search; the day passed is the game day, day time divided by 24000.
        data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(-200, 0, 30), level.m_46468_() / 24000L);
        // Founding is refused before the configured first day, so the clock is moved to that day
        // plus 6000 ticks, the same time of day the other tests use.
        if (level.m_46468_() / 24000L < com.zenrovel.SZConfig.NEST_FIRST_DAY.get()) {
            level.m_8615_(com.zenrovel.SZConfig.NEST_FIRST_DAY.get() * 24000L + 6000L);
        }
        NestTestKit.time(h, 6000L);

        // Restores the arena, the chunks' inhabited time, the config and the clock; the last step
        // runs it before reporting any failure recorded by an earlier step.
        int[] chunks = {0};
        // The cleanup runs as the last step even after a failure, because guarded steps record
        // failures instead of throwing; reporting first would leave the arena, chunks, config and
        // clock altered.
        Runnable cleanup = () -> {
            NestTestKit.fill(level, sky.all(), Blocks.f_50016_.m_49966_());
            inhabited.forEach((key, time) -> {
                // The packed key is split back into its x and z chunk coordinates; chunks unloaded
                // since then are skipped.
                LevelChunk c = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
                if (c != null) c.m_6141_(time);
            });
            com.zenrovel.SZConfig.testNestFounding = false;
            level.m_8615_(dayTime);
        };
        // One-element arrays let the step lambdas share state: error holds the first failure,
        // chunks the loaded-chunk count before the measured search.
        String[] error = {null};
        h.m_177425_().m_177544_(60)
                .m_177562_(guarded(error, () -> {
                    SiteFinder.clear();
                    com.zenrovel.SZConfig.testNestFounding = true;
                    h.m_246336_(NestManager.foundingBlocked(level, false) == null,
                            "Founding is blocked: " + NestManager.foundingBlocked(level, false));
                    h.m_246336_(NestManager.nextAnchor(level) == player, "The roaming player is not the anchor");
                    h.m_246336_(NestManager.tryFounding(level) && SiteFinder.busy(), "No site search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(), "Still searching"))
                .m_177562_(guarded(error, () -> {
                    SiteFinder.Result warm = SiteFinder.last;
                    h.m_246336_(warm != null && warm.founded(), "No nest was founded: " + (warm == null ? "no result" : warm.failures() + " (gates seen: " + warm.sitesSeen() + ")") + siteDebug(h, sky, warm));

                    // The first search warms up; the nest is reset and a second search is measured.
                    NestManager.testReset(level);
                    data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(-200, 0, 30), level.m_46468_() / 24000L);
                    // The loaded-chunk count is taken just before the measured search starts, so
                    // any chunk it loads shows up as a higher count afterwards.
                    chunks[0] = level.m_7726_().m_8482_();
                    h.m_246336_(NestManager.tryFounding(level) && SiteFinder.busy(), "No site search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(), "Still searching"))
                .m_177562_(guarded(error, () -> {
                    SiteFinder.Result r = SiteFinder.last;
                    h.m_246336_(r != null && r.founded(), "No nest was founded: " + (r == null ? "no result" : r.failures() + " (gates seen: " + r.sitesSeen() + ")") + siteDebug(h, sky, r));
                    Nest n = NestManager.byId(level, r.nestId());
                    // The gate is made relative to the arena origin so it can be compared with the
                    // hill's arena coordinates: x 30 is the foot of the hill face and z 12 to 46
                    // its span.
                    BlockPos gate = n.gate().m_121996_(h.m_177449_(BlockPos.f_121853_));
                    h.m_246336_(n.plan.facing() == Direction.EAST && gate.m_123341_() == 30
                        && gate.m_123342_() == sky.y0() && gate.m_123343_() >= 12 && gate.m_123343_() <= 46,
                        "The nest should face into the hill (east) with its gate at the foot of the face: " + gate + " " + n.plan.facing());
                    h.m_246336_(n.plan.site() == SiteKind.HILLSIDE && n.state == NestState.FOUNDING, "Not a founding hillside nest");

                    // The search must not have loaded any chunks.
                    int after = level.m_7726_().m_8482_();
                    h.m_246336_(after <= chunks[0], "The search loaded chunks: " + chunks[0] + " -> " + after);

                    // No tick of the search may take longer than 3 ms.
                    h.m_246336_(r.worstNanos() <= 3_000_000L,
                            "The search's longest tick: " + r.worstNanos() / 1e6 + " ms (" + r.worstPhase() + ", " + r.ticks() + " ticks)");

                    // One nest a day.
                    h.m_246336_("today".equals(NestManager.foundingBlocked(level, false)), "A second nest could be founded today");

                    // With chests placed along the hill's foot, a second search must find no fit.
                    NestManager.testReset(level);
                    data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(-200, 0, 30), level.m_46468_() / 24000L);
                    // A chest every 4 blocks along the foot, z 12 to 46, one block above the base,
                    // leaves no stretch of face wide enough for the plan.
                    for (int z = 12; z <= 46; z += 4)
                        level.m_7731_(h.m_177449_(new BlockPos(34, sky.y0() + 1, z)), Blocks.f_50087_.m_49966_(), 2);
                    h.m_246336_(NestManager.tryFounding(level), "No second search started");
                }))
                .m_177552_(() -> h.m_277053_(SiteFinder.busy(), "Still searching"))
                .m_177562_(guarded(error, () -> {
                    SiteFinder.Result r = SiteFinder.last;
                    h.m_246336_(r != null && !r.founded() && NestManager.nests(level).isEmpty(),
                            "A nest was founded around the chests: " + (r == null ? "no result" : r.founded() + " " + r.failures()) + " nests " + NestManager.nests(level).stream().map(n -> n.id + "@" + n.gate().m_123344_() + " " + n.state).toList());
                    h.m_246336_(r.failures().stream().anyMatch(f -> f.rule().equals("no_fit")), "The chests should leave no fit: " + r.failures());
                    // A search that found nothing puts its anchor on cooldown.
                    h.m_246336_(SiteFinder.onCooldown(player.m_20148_(), level.m_46467_()), "A search that found nothing leaves no cooldown");
                }))
                .m_177562_(() -> { cleanup.run(); if (error[0] != null) h.m_177284_(error[0]); })
                .m_177543_();
    }

    /** Runs the body only while no earlier step failed, recording an assertion failure instead of throwing it. */
    static Runnable guarded(String[] error, Runnable body) {
        return () -> {
            // Once a step has failed, later steps do nothing, so only the first failure is
            // reported and no step runs on a broken state.
            if (error[0] != null) return;
            try {
                body.run();
            } catch (net.minecraft.gametest.framework.GameTestAssertException e) {
                error[0] = e.getMessage();
            }
        };
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_homes", m_177042_ = 100)
    public static void homesKnowWhoIsHome(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        long day = level.m_46468_() / 24000L;

        // An online player is at home near the respawn point, and not far from it.
        ServerPlayer player = NestTestKit.player(h, 7, 7);
        // The respawn point is set 40 blocks east, inside the home radius, and the later 100-block
        // move is outside it.
        BlockPos home = player.m_20183_().m_7918_(40, 0, 0);
        player.m_9158_(Level.f_46428_, home, 0.0f, true, false);
        h.m_246336_(data.homes.get(player.m_20148_()) != null
                && home.equals(data.homes.get(player.m_20148_()).respawn), "The respawn point was not stored: " + data.homes.basesOf(player.m_20148_()));
        h.m_246336_(data.homes.isHome(level, player.m_20148_()), "40 blocks from home should be at home");
        player.m_9158_(Level.f_46428_, player.m_20183_().m_7918_(100, 0, 0), 0.0f, true, false);
        h.m_277053_(data.homes.isHome(level, player.m_20148_()), "100 blocks from home should not be at home");
        player.m_9158_(Level.f_46428_, home, 0.0f, true, false);

        // A stored respawn point is a base.
        UUID traveller = UUID.randomUUID();
        data.homes.respawn(traveller, home, day);
        h.m_246336_(data.homes.basesOf(traveller).size() == 1, "A respawn point is a base");

        // One sampling tick counts the online player.
        HomeRegistry.tick(level, 1200L);
        HomeRegistry.Entry entry = data.homes.get(player.m_20148_());
        h.m_246336_(entry.clusters.size() == 1 && entry.clusters.get(0).weight == 1.0,
                "The sampling did not count the player: " + entry.clusters.size());

        // 29 samples at one spot are not yet a home.
        UUID dweller = UUID.randomUUID();
        // 29 samples at one spot stay one below the 30 needed for a home.
        for (int i = 0; i < 29; i++) data.homes.sample(dweller, 500.5, 500.5, day);
        h.m_246336_(data.homes.basesOf(dweller).isEmpty(), "29 samples made a home");
        // A thirtieth sample ten blocks off still counts for the same spot.
        data.homes.sample(dweller, 510.5, 500.5, day);
        List<BlockPos> dwell = data.homes.basesOf(dweller);
        h.m_246336_(dwell.size() == 1 && Math.abs(dwell.get(0).m_123341_() - 500) <= 1,
                "30 samples at one spot should make a home: " + dwell);
        // Ten more samples at the first spot make it outweigh the single samples that follow.
        for (int i = 0; i < 10; i++)
            data.homes.sample(dweller, 500.5, 500.5, day);

        // Single samples 200 blocks apart each seed a cluster but make no new home.
        for (int i = 1; i <= 6; i++)
            data.homes.sample(dweller, 500.5 + 200 * i, 500.5, day);
        h.m_246336_(data.homes.get(dweller).clusters.size() == 6
                && data.homes.basesOf(dweller).size() == 1, "Clusters: " + data.homes.get(dweller).clusters.size());

        // Homes survive a save.
        HomeRegistry copy = HomeRegistry.load(data.homes.save());
        h.m_246336_(copy.basesOf(dweller).equals(data.homes.basesOf(dweller))
                && copy.basesOf(player.m_20148_()).equals(data.homes.basesOf(player.m_20148_())),
                "The homes did not survive saving");

        // After logging out the home stays known, but the player is no longer at home.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS
                .post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        // The logout event alone does not take the player out of the level; discarding the entity
        // makes the player offline for isHome.
        level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        h.m_246336_(home.equals(data.homes.get(player.m_20148_()).respawn), "The home was forgotten at logout");
        h.m_277053_(data.homes.isHome(level, player.m_20148_()), "An offline player is at home");

        // Players not seen for 31 days are pruned.
        data.homes.prune(day + 30L + 1L);
        h.m_246336_(data.homes.players().isEmpty(), "Players not seen for 31 days were kept");
        h.m_177412_();
    }


    /**
     * Founding needs a roaming player to anchor a search, and is blocked, without starting a
     * search, by each of mob griefing off, peaceful difficulty, the config switch, the first day,
     * the nest cap and the day's founding; with every condition restored it is open again.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_found_rules", m_177042_ = 100)
    public static void foundingRespectsTheRules(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        NestWorldData data = NestManager.data(level);
        long dayTime = level.m_46468_();
        net.minecraft.world.Difficulty difficulty = level.m_46791_();
        boolean griefing = level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_);
        int firstDay = com.zenrovel.SZConfig.NEST_FIRST_DAY.get();
        // The finally block puts back the game rule, difficulty, clock and config overrides, so a
        // failure here does not block founding in later tests.
        try {
            com.zenrovel.SZConfig.testNestFounding = true;
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(true, level.m_7654_());
            // Peaceful difficulty is itself a blocking rule, so it is lifted to normal for the
            // open-founding checks.
            if (difficulty == net.minecraft.world.Difficulty.PEACEFUL) level.m_7654_().m_129827_(net.minecraft.world.Difficulty.NORMAL, true);
            // Move to the first day on which nests may be founded.
            if (level.m_46468_() / 24000L < firstDay) level.m_8615_(firstDay * 24000L + 6000L);
            long day = level.m_46468_() / 24000L;

            h.m_246336_(NestManager.foundingBlocked(level, false) == null, "Founding is blocked: " + NestManager.foundingBlocked(level, false));

            // Without a roaming player no search starts.
            h.m_277053_(NestManager.tryFounding(level) || SiteFinder.busy(), "A search started with nobody about");
            ServerPlayer player = NestTestKit.player(h, 7, 7);
            // A respawn 50 blocks away counts as home, so the player anchors nothing; at 150
            // blocks the player is roaming.
            data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(50, 0, 0), day);
            h.m_246336_(NestManager.nextAnchor(level) == null, "A player 50 blocks from home anchored a search");
            data.homes.respawn(player.m_20148_(), player.m_20183_().m_7918_(150, 0, 0), day);
            h.m_246336_(NestManager.nextAnchor(level) == player, "A roaming player did not anchor a search");

            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(false, level.m_7654_());
            expectBlocked(h, "mob_griefing");
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(true, level.m_7654_());

            level.m_7654_().m_129827_(net.minecraft.world.Difficulty.PEACEFUL, true);
            expectBlocked(h, "peaceful");
            // If the saved difficulty was peaceful, normal is restored instead so the later rules
            // are tested with founding otherwise open; the finally block puts the saved difficulty
            // back.
            level.m_7654_().m_129827_(difficulty == net.minecraft.world.Difficulty.PEACEFUL ? net.minecraft.world.Difficulty.NORMAL : difficulty, true);

            com.zenrovel.SZConfig.testNestFounding = false;
            expectBlocked(h, "disabled");
            com.zenrovel.SZConfig.testNestFounding = true;

            long now = level.m_46468_();
            // The day before the first day blocks founding; the time is put back at once so the
            // later checks run on an allowed day.
            level.m_8615_((firstDay - 1) * 24000L + 6000L);
            expectBlocked(h, "first_day");
            level.m_8615_(now);

            // A cap of 0 blocks any founding; -1 turns the override off again.
            com.zenrovel.SZConfig.testMaxNests = 0;
            expectBlocked(h, "max_nests");
            com.zenrovel.SZConfig.testMaxNests = -1;

            // One nest counted on today's day is what makes foundingBlocked answer "today"; -1 and
            // 0 clear it.
            data.foundedDay = day;
            data.foundedCount = 1;
            expectBlocked(h, "today");
            data.foundedDay = -1;
            data.foundedCount = 0;

            // With every condition restored, founding is open again.
            h.m_246336_(NestManager.foundingBlocked(level, false) == null, "Founding is still blocked: " + NestManager.foundingBlocked(level, false));
        } finally {
            com.zenrovel.SZConfig.testNestFounding = false;
            com.zenrovel.SZConfig.testMaxNests = -1;
            SiteFinder.clear();
            level.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46132_).m_46246_(griefing, level.m_7654_());
            level.m_7654_().m_129827_(difficulty, true);
            level.m_8615_(dayTime);
        }
        h.m_177412_();
    }

    /**
     * Checks both that foundingBlocked names this exact reason and that tryFounding refuses
     * without starting a search.
     */
    private static void expectBlocked(GameTestHelper h, String why) {
        ServerLevel level = h.m_177100_();
        String blocked = NestManager.foundingBlocked(level, false);
        h.m_246336_(why.equals(blocked), "Founding should be blocked by " + why + ", not " + blocked);
        h.m_277053_(NestManager.tryFounding(level) || SiteFinder.busy(), "A search started although founding is blocked (" + why + ")");
    }


    /** {@code /zenrovel nest add} brings the new residents out at once: admitted, holding iron
     *  pickaxes, at a burrow's front and alerted. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_add", m_177042_ = 200)
    public static void nestAddBringsNewResidentsOut(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.watcher(h, 2, 13);
            com.zenrovel.nest.build.NestLayout layout = NestManager.layout(n);

            // The command's result is the number of residents added, so 3 means all three miners
            // were taken.
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest add " + n.id + " 3 miner_iron");
            h.m_246336_(run.result() == 3 && run.has("zenrovel.command.nest.add.done"),
                    "nest add did not add 3 miners: " + run);

            long now = level.m_46467_();
            List<Mob> out = NestTestKit.residents(level, n);
            h.m_246336_(out.size() == 3, "3 new residents should have come out at once, not " + out.size()
                    + " (" + run + ")" + NestTestKit.describe(h, n));
            for (Mob mob : out) {
                NestLink link = NestTestKit.link(mob);
                boolean atBurrow = layout.anchors().burrows.stream()
                        .anyMatch(b -> mob.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82539_(b.front())) <= 2.5);
                h.m_246336_(link != null && link.admitted && mob.m_21205_().m_150930_(net.minecraft.world.item.Items.f_42385_)
                        && atBurrow, "A new resident is not an admitted iron miner at a burrow's front: "
                        + mob.m_21205_() + " at " + mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
                // New residents are woken as by a noise.
                h.m_246336_(link.alertUntil > now, "A new resident was not woken as by a noise");
            }
            // Residents brought out at once leave no virtual reserve and are all counted in the
            // population.
            h.m_246336_(n.virtual.isEmpty() && NestManager.population(level, n) == 3,
                    "The nest should have its 3 residents, none in reserve: "
                            + NestManager.population(level, n) + " " + n.virtual);

            // Remove the new residents.
            out.forEach(net.minecraft.world.entity.Entity::m_146870_);
            h.m_177412_();
        });
    }
}
