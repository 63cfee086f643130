/*
 * Benchmarks the nest system inside a game test by building one of seventeen named scenes,
 * stepping it once per server tick and reducing the recorded tick times to one CSV row. A caller
 * runs setUp with a kind, a size n, a label and '+'-separated options. setUp first calls cleanup,
 * then parses the options into flags and hands off to a scene builder. The caller then passes each
 * tick's duration to step until it returns true; step decides per kind when recording starts and
 * when report writes the row. Scene builders set test overrides on SZConfig and fill shared fields
 * (players, forced chunks, moat cells, nests), which cleanup undoes, so cleanup has to run between
 * scenes.
 */
package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Stock;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.site.SiteFinder;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Server-tick benchmarks for the nest system, run from a game test: each kind builds a
 * scene, is stepped tick by tick while server and nest tick times are recorded, and
 * appends one CSV row when done.
 */
final class NestBench {

    /**
     * The kinds that handles accepts. setUp and step each switch on these same strings, and setUp
     * throws for any other string.
     */
    static final List<String> KINDS = List.of(
            "NESTS", "ROAM", "DUSK",
            "MAT", "SITE",
            "RPAPER", "ROUT", "CENSUS", "RFIGHT", "RLOGOUT",
            "WATER",
            "FORGE", "CATCHUP", "SHOW", "MINES",
            "CROWS", "TOWERS");

    /**
     * Offset of the yard's corner from the test origin. shell builds a barrier box YARD blocks
     * square from here, so inner yard cells run from x 80 to 151 and z -30 to 41 relative to the
     * origin. YARD_TOP is the top height of the raid wall.
     */
    private static final int YARD_X = 80;
    private static final int YARD_Z = -30;
    private static final int YARD = 72;
    private static final int YARD_TOP = 11;
    /**
     * The hill gate sits HILL_X and HILL_Z from the origin, and HILL_UP plus 32 above the highest
     * sampled ground.
     */
    private static final int HILL_X = 0;
    private static final int HILL_Z = 160;
    private static final int HILL_UP = 40;

    private final GameTestHelper helper;
    private final ServerLevel level;
    private final BlockPos origin;
    /**
     * log receives progress and result lines; csv receives finished rows.
     */
    private final Consumer<String> log;
    private final Csv csv;

    /**
     * The current scene's kind, size and label, set by setUp. tick counts step calls since setUp.
     */
    private String kind = "";
    private int n;
    private String label = "";
    private int tick;
    // Fake players placed by the scene, removed again on cleanup.
    private final List<ServerPlayer> players = new ArrayList<>();
    // Force-loaded chunks to release, and each chunk's inhabited time to restore.
    private final List<ChunkPos> forced = new ArrayList<>();
    /**
     * Keyed by the chunk position packed into a long, so cleanup can rebuild the chunk coordinates
     * from the key alone.
     */
    private final Map<Long, Long> inhabited = new HashMap<>();
    // The box the mountain was built in, cleared again on cleanup.
    @Nullable
    private BoundingBox hill;
    // The fortress founded on the mountain (MAT).
    @Nullable
    private Nest big;

    // Server and nest tick durations per recorded sample.
    private long[] server = new long[8000];
    /**
     * Each array holds at most 8000 samples. record stores nothing past that, and no stop
     * condition in step asks for more than 6000.
     */
    private long[] nests = new long[8000];
    private int samples;
    // DUSK: the sample at which the clock first read dusk.
    private int duskAt = -1;
    // MAT: the last seen block-change counter, and for how many ticks it has not moved.
    private long changes;
    /**
     * quiet goes back to 0 whenever NestAccess.changes differs from the value seen on the previous
     * tick.
     */
    private int quiet;

    // WATER: the bunker's owner, the carriers, the moat's lava cells and the bunker centre.
    private static final java.util.UUID WATER_OWNER =
            java.util.UUID.nameUUIDFromBytes("szwater-owner".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private final List<net.minecraft.world.entity.Mob> carriers = new ArrayList<>();
    private final List<BlockPos> moat = new ArrayList<>();
    @Nullable
    private BlockPos bunker;
    /**
     * One tick's carrier time per recorded sample, indexed like server and nests.
     */
    private final long[] carrierNanos = new long[8000];

    // Raids: the started raids, the raiding nest, the base's owner and when recording starts.
    private final List<Raid> raids = new ArrayList<>();
    @Nullable
    private Nest raider;
    @Nullable
    private ServerPlayer owner;
    /**
     * The tick at which recording begins, -1 while not yet chosen. ROUT, RFIGHT, WATER and MINES
     * use it.
     */
    private int recordFrom = -1;
    private int recordTicks;
    /**
     * Logout timings for RLOGOUT, left at -1 until massLogout has run.
     */
    private long logoutNanos = -1L;
    /**
     * GC count and total milliseconds taken at the first recorded sample, subtracted in report.
     */
    private long[] gcAtStart = {0L, 0L};
    /**
     * Option flags. plain adds non-targeting hunters when ROUT starts recording; keep leaves one
     * resident per base logged in.
     */
    private boolean plain;
    private boolean keep;
    private long logoutEventNanos = -1L;
    private long logLinesNanos = -1L;
    private final List<Nest> yardNests = new ArrayList<>();
    /**
     * MINES rebuild timer. rebuildFrom is the nanoTime when the layout was dropped (-1 before
     * that). rebuildMs is -1 until measured, and -2 when the mines were still not ready after tick
     * 2000.
     */
    private long rebuildFrom = -1L;
    private double rebuildMs = -1.0;
    /**
     * The far, fully placed nest built for MINES. cleanup evicts its layout from the cache.
     */
    @Nullable
    private Nest fortress;
    /**
     * Air boxes cleared for CROWS and TOWERS, refilled with air on cleanup, and the data nests
     * whose crows are sent.
     */
    private final List<BoundingBox> crowSkies = new ArrayList<>();
    private final List<Nest> crowNests = new ArrayList<>();

    /**
     * Keeps the level and the test's absolute origin. Every abs offset and yard coordinate is
     * relative to that origin.
     */
    NestBench(GameTestHelper helper, Consumer<String> log, Csv csv) {
        this.helper = helper;
        this.level = helper.m_177100_();
        this.origin = helper.m_177449_(BlockPos.f_121853_);
        this.log = log;
        this.csv = csv;
    }

    static boolean handles(String kind) {
        return KINDS.contains(kind);
    }

    /**
     * The yard, house and base layouts are all written in these origin-relative coordinates.
     */
    private BlockPos abs(int x, int y, int z) {
        return origin.m_7918_(x, y, z);
    }

    void setUp(String kind, int n, String label) {
        setUp(kind, n, label, "");
    }

    /**
     * Builds one scene from nothing. cleanup runs first, so the previous scene's players, blocks,
     * forced chunks and config overrides are gone. Per-run counters are reset, and options are
     * parsed before the switch because the builders read off, seventy and door.
     */
    void setUp(String kind, int n, String label, String opts) {
        long t0 = System.nanoTime();
        cleanup();
        this.kind = kind;
        this.n = n;
        this.label = label;
        tick = 0;
        samples = 0;
        duskAt = -1;
        extra = "";
        // Each flag is true only if its exact word is one of the '+'-separated parts. For example,
        // 'off+keep' sets off and keep and leaves plain, p70 and door false.
        off = java.util.Arrays.asList(opts.split("\\+")).contains("off");
        plain = java.util.Arrays.asList(opts.split("\\+")).contains("plain");
        recordFrom = -1;
        logoutNanos = -1L;
        logoutEventNanos = -1L;
        keep = java.util.Arrays.asList(opts.split("\\+")).contains("keep");
        seventy = java.util.Arrays.asList(opts.split("\\+")).contains("p70");
        door = java.util.Arrays.asList(opts.split("\\+")).contains("door");
        // These two overrides hold for every kind, and cleanup restores both.
        com.zenrovel.SZConfig.testNestFakePlayers = true;
        com.zenrovel.SZConfig.testNestFounding = false;
        switch (kind) {
            // ROAM builds the yard with count 0, so there are no founded nests and no far nests,
            // at time of day 13000; its zombies come later in step. NESTS and DUSK found n nests
            // at 12900, just before the 13000 mark that DUSK watches for.
            case "NESTS", "ROAM", "DUSK" -> yard(kind.equals("ROAM") ? 0 : n, kind.equals("ROAM") ? 13000 : 12900);
            case "MAT" -> mountain(true);
            case "SITE" -> mountain(false);
            case "RPAPER" -> raidsOnPaper();
            case "ROUT", "RFIGHT" -> raidAtTheBase();
            case "CENSUS" -> censusBases();
            case "RLOGOUT" -> raidsOnBases();
            case "WATER" -> moatAtTheBunker();
            // forgeHooks runs first so its overrides see the parsed off flag. seventy is forced on
            // before yard, so each forge nest gets 70 residents.
            case "FORGE" -> {
                forgeHooks();
                seventy = true;
                yard(n, 12900);
                stockForges();
            }
            // SHOW starts its nests warm and moves the players to z 38, away from the z 6 row that
            // yard puts them on.
            case "SHOW" -> {
                forgeHooks();
                yard(n, 6000);
                stockForges();
                for (Nest nest : yardNests) NestTestKit.forceTemp(nest, NestTemp.WARM);
                for (int i = 0; i < players.size(); i++) {
                    BlockPos at = abs(86 + 8 * i, 2, 38);
                    players.get(i).m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0F, 0F);
                }
            }
            // CATCHUP builds nothing in the world here; catchUp builds its own detached nests at
            // tick 20.
            case "CATCHUP" -> forgeHooks();
            case "CROWS", "TOWERS" -> crowSky(n, kind.equals("TOWERS"));
            // MINES uses one yard nest. The gallery count is n - 24, so n counts all segments: n
            // 64 gives 24 ordinary segments plus 40 galleries. With off, only the 24 remain.
            case "MINES" -> {
                yard(1, 6000);
                galleries(yardNests.get(0), off ? 0 : n - 24);
                fortress = fortress(off ? 0 : n - 24);
            }
            default -> throw new IllegalArgumentException(kind);
        }
        // Setup wall time in whole milliseconds. It is logged with the number of nests the manager
        // holds at that point.
        setupMs = (System.nanoTime() - t0) / 1_000_000;
        log.accept("phase " + label + " nest scene ready in " + setupMs + " ms; nests "
                + NestManager.nests(level).size());
    }

    // Option "off": the baseline run, with the feature under test switched off.
    private boolean off;

    // Eight stone blocks in the yard, the first `count` of them holding a founded nest
    // with a virtual roster; sixteen more nests far away; eight creative fake players.
    private void yard(int count, long tod) {
        shell(tod);
        BlockState stone = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each stone block is 11 x 8 x 14 (x0..x0+10, y 2..9, z0..z0+13). The blocks sit four
        // across and two deep: for k 5, x0 = 86 + 17 = 103 and z0 = -24 + 44 = 20.
        for (int k = 0; k < 8; k++) {
            int x0 = 86 + 17 * (k % 4), z0 = -24 + 44 * (k / 4);
            for (int x = x0; x <= x0 + 10; x++)
                for (int y = 2; y <= 9; y++)
                    for (int z = z0; z <= z0 + 13; z++) {
                        level.m_7731_(pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y,
                                origin.m_123343_() + z), stone, 18);
                    }
            // Blocks at index count and above stay bare stone. The nest for block k gets seed 42 +
            // k, with its gate at the block's x0, height 2 and middle depth z0 + 6.
            if (k >= count) continue;
            Nest nest = NestManager.found(level,
                    com.zenrovel.nest.plan.MiniPlan.at(abs(x0, 2, z0 + 6), Direction.EAST, 42L + k),
                    FoundReason.TEST);
            NestTestKit.plannedTo(nest, 4);
            NestMaterializer.flush(level, nest, true);
            yardNests.add(nest);
            // The nest is planned to four and flushed, then its virtual roster is emptied so the
            // loop below alone defines it.
            nest.virtual.clear();
            // 24 residents (70 with "p70"), the roles in turn; all but normal and builder get iron.
            Role[] roles = {Role.NORMAL, Role.DIGGER, Role.MINER, Role.WARRIOR, Role.BREAKER, Role.BUILDER};
            // Roles cycle through six. With 24 residents, each role gets four and 16 get iron.
            // With 70, normal, digger, miner and warrior get 12 while breaker and builder get 11,
            // so 47 get iron.
            for (int i = 0; i < (seventy ? 70 : 24); i++) {
                Role role = roles[i % roles.length];
                boolean rich = role != Role.NORMAL && role != Role.BUILDER;
                nest.virtual.addTo(ResidentKind.key(EntityType.f_20501_, role,
                        rich ? Roles.Tier.IRON : null), 1);
            }
        }
        // Sixteen nests far from any player, so they are only simulated.
        if (count > 0) {
            Direction[] facings = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
            // The low bits of i pick the quadrant and i / 4 the distance. For i 5, sx is -1 and sz
            // is 1, giving gate (-10200, 64, 10100) facing EAST. Each far nest is grown by 20 in a
            // single call.
            for (int i = 0; i < 16; i++) {
                int sx = (i & 1) == 0 ? 1 : -1, sz = (i & 2) == 0 ? 1 : -1;
                BlockPos gate = new BlockPos(sx * (10000 + 200 * (i / 4)), 64, sz * (10000 + 100 * (i / 4)));
                NestManager.grow(level,
                        NestManager.found(level,
                                com.zenrovel.nest.plan.MiniPlan.at(gate, facings[i % 4], 42L + i),
                                FoundReason.TEST), 20);
            }
        }
        // Eight creative players stand in a row 8 apart at z 6. They are placed whether or not any
        // nest was founded, and cleanup removes them.
        for (int i = 0; i < 8; i++) {
            ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                    new GameProfile(java.util.UUID.randomUUID(), "sznest" + i));
            BlockPos at = abs(86 + 8 * i, 2, 6);
            player.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0F, 0F);
            player.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
            level.m_8834_(player);
            players.add(player);
        }
    }

    /**
     * Set by the p70 option and always for FORGE: 70 residents per yard nest instead of 24.
     */
    private boolean seventy;
    /**
     * Set by the door option: WATER leaves a two-high gap in the bunker's east wall.
     */
    private boolean door;

    // Walls the yard in barrier blocks over a stone floor, sets the time of day and
    // clears dropped items.
    private void shell(long tod) {
        BlockState barrier = net.minecraft.world.level.block.Blocks.f_50375_.m_49966_();
        BlockState stone = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The box runs from -1 to YARD on x and z and from -1 to 12 in height. Its faces are
        // barrier, layers 0 and 1 inside are stone, and the rest is air. Only cells that differ
        // are written, so rebuilding an unchanged yard costs reads only.
        for (int x = -1; x <= YARD; x++)
            for (int z = -1; z <= YARD; z++)
                for (int y = -1; y <= 12; y++) {
                    boolean shell = x == -1 || z == -1 || x == YARD || z == YARD || y == -1 || y == 12;
                    BlockState want = shell ? barrier : y <= 1 ? stone : air;
                    pos.m_122178_(origin.m_123341_() + YARD_X + x, origin.m_123342_() + y, origin.m_123343_() + YARD_Z + z);
                    if (level.m_8055_(pos) != want) level.m_7731_(pos, want, 18);
                }
        // Keeps the current day and replaces the time of day. At a day time of 30000, day is 1 and
        // the clock is set to 24000 + tod.
        long day = level.m_46468_() / 24_000L;
        level.m_8615_(day * 24_000L + tod);
        level.m_46465_();
        // The removal box covers the whole yard with a margin of a few blocks.
        level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(abs(78, -2, -32), abs(154, 13, 44))).forEach(net.minecraft.world.entity.Entity::m_146870_);
    }

    // A generated hill south of the test: either a fortress is planned and grown on it
    // (MAT), or a fake player stands by while the site finder searches it (SITE).
    private void mountain(boolean fortress) {
        // The highest ground around sets the gate's height.
        int top = level.m_141937_();
        // Ground height is sampled every 4 blocks over x -64..64 and z 120..280. top starts at the
        // level's minimum height, so the maximum is defined even if no sample is higher.
        for (int x = -64; x <= 64; x += 4)
            for (int z = 120; z <= 280; z += 4) {
                BlockPos p = abs(x, 0, z);
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, p.m_123341_(), p.m_123343_()));
            }
        // The gate rises 72 above that ground (HILL_UP + 32) but is capped 30 below the level's
        // upper height.
        BlockPos gate = new BlockPos(origin.m_123341_() + HILL_X,
                Math.min(level.m_151558_() - 30, top + HILL_UP + 32), origin.m_123343_() + HILL_Z);
        com.zenrovel.nest.build.LocalFrame frame =
                com.zenrovel.nest.build.LocalFrame.of(gate, Direction.SOUTH);
        // grid is the rock area in frame coordinates (x -40..40, y -32..24, z -36..90), turned
        // into world coordinates for a gate facing SOUTH.
        BoundingBox grid = frame.toWorld(new BoundingBox(-40, -32, -36, 40, 24, 90));
        // Every chunk near the hill stays force-loaded with its inhabited time zeroed;
        // both are put back on cleanup.
        BoundingBox loaded = grid.m_191961_(40);
        // Chunk coordinates come from block coordinates shifted right by 4. Each chunk's previous
        // inhabited time is saved under its packed key before it is zeroed.
        for (int cx = loaded.m_162395_() >> 4; cx <= loaded.m_162399_() >> 4; cx++)
            for (int cz = loaded.m_162398_() >> 4; cz <= loaded.m_162401_() >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new ChunkPos(cx, cz));
                net.minecraft.world.level.chunk.LevelChunk chunk = level.m_6325_(cx, cz);
                inhabited.put(chunk.m_7697_().m_45588_(), chunk.m_6319_());
                chunk.m_6141_(0);
            }
        // hill is larger than grid on its sides and top, so clearing it also clears the ground
        // around the raised columns.
        hill = new BoundingBox(grid.m_162395_() - 8, grid.m_162396_(), grid.m_162398_() - 20,
                grid.m_162399_() + 8, grid.m_162400_() + 4, grid.m_162401_());
        // Clear the box, then raise the hill column by column.
        NestTestKit.fill(level, hill, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each column of the 81 x 127 frame area is filled from -32 up to the surface given by
        // NestTestKit.hill. The surface block sits on top, a second block fills the three layers
        // below it, stone comes next, and a deeper block fills everything under -16. For surface 5
        // that is y 5, y 2..4, y -16..1 and y -32..-17.
        for (int x = -40; x <= 40; x++)
            for (int z = -36; z <= 90; z++) {
                int surface = NestTestKit.hill(x, z);
                for (int y = -32; y <= surface; y++) {
                    BlockState state = y == surface
                            ? net.minecraft.world.level.block.Blocks.f_50440_.m_49966_()
                            : y >= surface - 3 ? net.minecraft.world.level.block.Blocks.f_50493_.m_49966_()
                            : y < -16
                                    ? net.minecraft.world.level.block.Blocks.f_152550_.m_49966_()
                                    : net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
                    level.m_7731_(pos.m_122190_(frame.toWorld(x, y, z)), state, 18);
                }
            }
        // Spawn distance 0 is set for both variants; cleanup resets it to -1.
        com.zenrovel.SZConfig.testNestSpawnDistance = 0;
        if (fortress) {
            com.zenrovel.nest.site.SiteCandidate site = new com.zenrovel.nest.site.SiteCandidate(
                    gate, Direction.SOUTH, com.zenrovel.nest.SiteKind.HILLSIDE, 0, "minecraft:plains");
            com.zenrovel.nest.plan.NestPlan plan = com.zenrovel.nest.plan.NestPlanner.plan(
                    com.zenrovel.nest.plan.RockGrid.fromLevel(
                            new com.zenrovel.nest.site.LevelSiteProbe(level), site), site, 42L);
            // When the planner finds no plan, big stays null and step reports at once with this
            // note.
            if (plan == null) {
                extra = "no fortress fits the mountain";
                return;
            }
            big = NestManager.found(level, plan, FoundReason.TEST);
            // Grow a day at a time until the plan reaches the end of stage four.
            com.zenrovel.SZConfig.testRoles = true;
            // At most 40 one-day grows. The loop ends as soon as stage is 4 and planned has
            // reached the fourth stage end, and extra records how far it got.
            for (int d = 0; d < 40 && (big.stage < 4 || big.planned < big.stageEnd[3]); d++) {
                NestManager.grow(level, big, 1);
            }
            com.zenrovel.SZConfig.testRoles = null;
            extra = "planned " + big.planned + " of " + big.stageEnd[3];
        } else {
            // The site player stands 80 out in front of the gate along the frame, with a home
            // recorded 220 out. The finder's search area is pinned to the frame box -32..32 by
            // -36..60, over the level's full height.
            ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                    new GameProfile(java.util.UUID.randomUUID(), "sznestsite"));
            BlockPos at = frame.toWorld(0, 0, -80);
            player.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0F, 0F);
            level.m_8834_(player);
            players.add(player);
            NestManager.data(level).homes.respawn(player.m_20148_(),
                    frame.toWorld(0, 0, -220), level.m_46468_() / 24_000L);
            BoundingBox area = frame.toWorld(new BoundingBox(-32, 0, -36, 32, 0, 60));
            com.zenrovel.SZConfig.testNestSiteArea = new BoundingBox(
                    area.m_162395_(), level.m_141937_(), area.m_162398_(), area.m_162399_(),
                    level.m_151558_(), area.m_162401_());
        }
    }

    // A far-away, data-only nest: active, stage two, cold, with `count` plain zombies.
    private Nest farNest(BlockPos gate, int count) {
        // Built from a data plan facing EAST. State, stage and temperature are set directly rather
        // than grown.
        Nest far = NestManager.found(level, NestTestKit.dataPlan(gate, Direction.EAST, 8), FoundReason.TEST);
        far.state = NestState.ACTIVE;
        far.stage = 2;
        NestTestKit.forceTemp(far, NestTemp.COLD);
        far.virtual.addTo("minecraft:zombie#normal", count);
        return far;
    }

    // Notes `base` as a target of `far` and starts a raid on it; why none started goes to `extra`.
    private void muster(Nest far, BlockPos base, List<UUID> owners, boolean fast) {
        // With off, no target is noted and no raid starts, so the baseline keeps the same scene
        // without raids. A null target skips start. A start that yields no raid appends its result
        // and reason to extra.
        if (off) return;
        NestMemory.TargetMemory t = RaidScouting.note(level, far, base, owners, 500, 9, 16, "census",
                level.m_46468_() / 24_000L);
        RaidDirector.Started started = t == null ? null : RaidDirector.start(level, far, t, null, fast);
        if (started != null && started.raid() != null) {
            raids.add(started.raid());
        } else {
            extra += " no muster (" + (started == null ? "no target"
                    : started.result() + " " + started.why()) + ")";
        }
    }

    // A survival fake player whose spawn point and home are `home`.
    private ServerPlayer resident(String name, BlockPos at, BlockPos home) {
        // The home is recorded both as the player's spawn point and in the nest data's homes for
        // the current day.
        ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new GameProfile(java.util.UUID.randomUUID(), name));
        player.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0F, 0F);
        player.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        player.m_9158_(net.minecraft.world.level.Level.f_46428_, home, 0F, true, false);
        level.m_8834_(player);
        players.add(player);
        NestManager.data(level).homes.respawn(player.m_20148_(), home, level.m_46468_() / 24_000L);
        return player;
    }

    // The yard's nests, plus two raids between far nests and bases nobody is near.
    private void raidsOnPaper() {
        // The far nests sit at x 20000 and 21000, z 20000, each with 8 zombies. Their targets are
        // 300 blocks west, and each owner is only a UUID with a home, not a player.
        yard(n, 13000);
        com.zenrovel.SZConfig.testRaids = off ? false : null;
        com.zenrovel.SZConfig.testRaidOwnersHome = true;
        long day = level.m_46468_() / 24_000L;
        for (int i = 0; i < 2; i++) {
            BlockPos gate = new BlockPos(20000 + 1000 * i, 64, 20000);
            Nest far = farNest(gate, 8);
            BlockPos base = gate.m_7918_(-300, 0, 0);
            java.util.UUID who = java.util.UUID.randomUUID();
            NestManager.data(level).homes.respawn(who, base, day);
            muster(far, base, List.of(who), false);
        }
    }

    // A raid on a small plank house with two chests inside the yard; half the raiders
    // are live zombies banked in the raiding nest, the rest virtual.
    private void raidAtTheBase() {
        // For this scene only, raids may start at any time, ticks per block is 0 and the minimum
        // party is n; cleanup resets each of these.
        shell(14000);
        com.zenrovel.SZConfig.testRaids = off ? false : null;
        com.zenrovel.SZConfig.testRaidAnyTime = true;
        com.zenrovel.SZConfig.testRaidTicksPerBlock = 0;
        com.zenrovel.SZConfig.testRaidMinParty = n;
        BlockState stone = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        // The wall at x 102 spans z YARD_Z + 4 to YARD_Z + 67 and heights 2 to YARD_TOP, cutting
        // the yard between the house side and the hunters' side to the east.
        BlockState planks = net.minecraft.world.level.block.Blocks.f_50705_.m_49966_();
        // A stone wall across the yard.
        for (int z = 4; z < 68; z++)
            for (int y = 2; y <= YARD_TOP; y++)
                level.m_7731_(abs(102, y, YARD_Z + z), stone, 18);
        // The house: plank walls, a roof, and a doorway on the east side.
        BlockPos home = abs(88, 2, 6);
        // The house is 5 x 5 around home. The layer at y 2 is the roof and the ring at distance 2
        // is wall, except the cell at dx 2, dz 0, which stays open for y 0 and 1.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int y = 0; y <= 2; y++) {
                    boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    boolean door = dx == 2 && dz == 0 && y < 2;
                    if (y == 2 || (wall && !door)) {
                        level.m_7731_(home.m_7918_(dx, y, dz), planks, 18);
                    }
                }
        // Two chests full of goods to plunder.
        for (int dz : new int[] {-1, 1}) {
            // Chests stand at dx -1 with dz -1 and 1. Their slots alternate between two items, 16
            // each, and are filled only if the placed block yields a chest block entity.
            BlockPos chest = home.m_7918_(-1, 0, dz);
            level.m_7731_(chest, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 2);
            if (level.m_7702_(chest) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
                for (int slot = 0; slot < c.m_6643_(); slot++) {
                    c.m_6836_(slot, new ItemStack(slot % 2 == 0
                            ? net.minecraft.world.item.Items.f_42416_ : net.minecraft.world.item.Items.f_42406_, 16));
                }
            }
        }
        // The owner stands just outside the doorway at dx 3. The raiding nest is 300 east, created
        // with no zombies and then with its roster cleared.
        owner = resident("sznestowner", home.m_7918_(3, 0, 0), home);
        raider = farNest(home.m_7918_(300, 0, 0), 0);
        raider.virtual.clear();
        // Half of n are real zombies at the house, equipped, linked to the raider as foragers and
        // banked. The rest are virtual: 4 iron miners, 2 griefers, a marauder, a collector, then
        // plain zombies to fill. With n 40 that is 20 banked, 8 special and 12 plain.
        int asleep = n / 2;
        for (int i = 0; i < asleep; i++) {
            net.minecraft.world.entity.monster.Zombie zombie =
                    EntityType.f_20501_.m_20615_(level);
            if (zombie == null) continue;
            zombie.m_7678_(home.m_123341_() + 0.5D, home.m_123342_(),
                    home.m_123343_() + 0.5D, 0F, 0F);
            zombie.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new ItemStack(net.minecraft.world.item.Items.f_42383_));
            zombie.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                    new ItemStack(net.minecraft.world.item.Items.f_42407_));
            level.m_7967_(zombie);
            NestPopulation.link(level, raider, zombie, Job.FORAGER, true);
            NestPopulation.bank(level, raider, zombie, -1, level.m_46467_());
        }
        raider.virtual.addTo(ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.IRON), 4);
        raider.virtual.addTo("zenrovel:griefer#-", 2);
        raider.virtual.addTo("zenrovel:marauder#-", 1);
        raider.virtual.addTo("zenrovel:collector#-", 1);
        if (n - asleep > 8) raider.virtual.addTo("minecraft:zombie#normal", n - asleep - 8);
        // fast is true here, unlike RPAPER.
        muster(raider, home, List.of(owner.m_20148_()), true);
    }

    // `n` plain zombies with role loadouts east of the house; with `hunt` they target the owner.
    private void spawnHunters(boolean hunt) {
        // Seed 77 makes positions, facings and loadouts repeat between runs. Each mob lands within
        // an 8 x 8 patch at x 120..127, z 2..9, east of the wall.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(77);
        long day = level.m_46468_() / 24_000L;
        // Out of each eight mobs, five are warriors, two are miners and one is normal.
        Role[] roles = {Role.WARRIOR, Role.WARRIOR, Role.MINER, Role.WARRIOR,
                Role.NORMAL, Role.WARRIOR, Role.MINER, Role.WARRIOR};
        for (int i = 0; i < n; i++) {
            BlockPos at = abs(120 + random.m_188503_(8), 2, 2 + random.m_188503_(8));
            net.minecraft.world.entity.Mob mob = EntityType.f_20501_.m_20615_(level);
            if (mob == null) continue;
            mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D,
                    random.m_188501_() * 360F, 0F);
            // The role flag is set before the spawn finalization call; the loadout from this role
            // table is then applied with Roles.equip.
            mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
            mob.m_6518_(level, level.m_6436_(at),
                    net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
            com.zenrovel.ai.Roles.equip(mob, com.zenrovel.ai.Roles.loadoutFor(
                    roles[i % roles.length], random, day), level.m_46791_());
            mob.m_21530_();
            level.m_47205_(mob);
            // The target is set only when hunt is true and an owner exists.
            if (hunt && owner != null) mob.m_6710_(owner);
        }
    }

    // `n` bases, each with a bed, six full chests, a few work blocks and a resident;
    // the census is timed once per player before the run.
    private void censusBases() {
        // Scouting is forced off for the baseline, and testCensusInhabited is 0 for this scene.
        shell(14000);
        com.zenrovel.SZConfig.testRaidScouting = off ? false : null;
        com.zenrovel.SZConfig.testCensusInhabited = 0L;
        Item[] goods = {net.minecraft.world.item.Items.f_42416_,
                net.minecraft.world.item.Items.f_42417_, net.minecraft.world.item.Items.f_42413_,
                net.minecraft.world.item.Items.f_42406_, net.minecraft.world.item.Items.f_41837_,
                net.minecraft.world.item.Items.f_42616_};
        for (int i = 0; i < n; i++) {
            // Bases sit four across, 18 apart: base 5 is at x 107, z -3. The bed's foot is at (-3,
            // 0, -3) and its head one block north, both facing north.
            BlockPos base = abs(89 + 18 * (i % 4), 2, -21 + 18 * (i / 4));
            level.m_7731_(base.m_7918_(-3, 0, -3),
                    net.minecraft.world.level.block.Blocks.f_50028_.m_49966_()
                            .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, Direction.NORTH)
                            .m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                                    net.minecraft.world.level.block.state.properties.BedPart.FOOT), 2);
            level.m_7731_(base.m_7918_(-3, 0, -4),
                    net.minecraft.world.level.block.Blocks.f_50028_.m_49966_()
                            .m_61124_(net.minecraft.world.level.block.BedBlock.f_54117_, Direction.NORTH)
                            .m_61124_(net.minecraft.world.level.block.BedBlock.f_49440_,
                                    net.minecraft.world.level.block.state.properties.BedPart.HEAD), 2);
            // Six chests stand in a row at z + 4, all stacks of 32. The chest index shifts which
            // item each slot starts on, so neighbouring chests differ.
            for (int cdx = 0; cdx < 6; cdx++) {
                BlockPos box = base.m_7918_(-2 + cdx, 0, 4);
                level.m_7731_(box, net.minecraft.world.level.block.Blocks.f_50087_.m_49966_(), 2);
                if (level.m_7702_(box) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
                    for (int slot = 0; slot < c.m_6643_(); slot++) {
                        c.m_6836_(slot, new ItemStack(goods[(slot + cdx) % goods.length], 32));
                    }
                }
            }
            BlockState lid = net.minecraft.world.level.block.Blocks.f_50094_.m_49966_();
            level.m_7731_(base.m_7918_(4, 0, -3),
                    net.minecraft.world.level.block.Blocks.f_50094_.m_49966_(),
                    2);
            level.m_7731_(base.m_7918_(4, 0, -2), lid, 2);
            level.m_7731_(base.m_7918_(4, 0, -1), net.minecraft.world.level.block.Blocks.f_50091_.m_49966_(), 2);
            BlockState logs = net.minecraft.world.level.block.Blocks.f_50081_.m_49966_();
            // The low bits of corner pick the signs: corner 2 puts a log at (-5, 0, 5).
            for (int corner = 0; corner < 4; corner++) {
                level.m_7731_(base.m_7918_((corner & 1) == 0 ? -5 : 5, 0, (corner & 2) == 0 ? -5 : 5),
                        logs, 2);
            }
            resident("szcensus" + i, base, base.m_7918_(-3, 0, -3));
        }
        // Each player's census is timed once, alone, before any tick runs. The mean divides by at
        // least 1, so an empty player list gives 0.
        if (!off) {
            double worst = 0, total = 0;
            for (ServerPlayer player : players) {
                long t0 = System.nanoTime();
                RaidScouting.census(level, player);
                double ms = (System.nanoTime() - t0) / 1e6;
                worst = Math.max(worst, ms);
                total += ms;
            }
            extra += String.format(java.util.Locale.ROOT, " censusAloneMeanMs=%.3f censusAloneMaxMs=%.3f",
                    total / Math.max(1, players.size()), worst);
        }
    }

    // Eight bases with n/8 residents each, every base raided by its own far nest; the
    // residents log out at tick 200.
    private void raidsOnBases() {
        // Eight concurrent raids are allowed so every base's raid can start. Base b sits 18 apart
        // across and 44 apart in depth. Its n/8 residents stand in a row starting at offset -2,
        // and its raiding nest, with 8 zombies, is 400 + 40b east. With n 32 that is four
        // residents per base, 32 in all.
        shell(14000);
        com.zenrovel.SZConfig.testRaids = off ? false : null;
        com.zenrovel.SZConfig.testRaidAnyTime = true;
        com.zenrovel.SZConfig.testRaidTicksPerBlock = 0;
        com.zenrovel.SZConfig.testRaidMaxConcurrent = 8;
        for (int b = 0; b < 8; b++) {
            BlockPos base = abs(88 + 18 * (b % 4), 2, -18 + 44 * (b / 4));
            List<java.util.UUID> owners = new ArrayList<>();
            for (int k = 0; k < n / 8; k++) {
                owners.add(resident("szlogout" + (b * 8 + k), base.m_7918_(k - 2, 0, 0), base).m_20148_());
            }
            muster(farNest(base.m_7918_(400 + 40 * b, 0, 0), 8), base, owners, true);
        }
    }

    /**
     * Receives one finished row for the named file, with the header line passed alongside on every
     * call.
     */
    interface Csv {
        void append(String name, String header, String row);
    }

    // Sums the wall time spent ticking water carriers: a window opens when a carrier's
    // living tick starts and closes at the next entity's tick or at the level tick's end.
    private static final class CarrierClock {

        /**
         * Static because the Forge listeners are registered once for the JVM; listening guards
         * that. on selects the level being measured, and null means idle. open holds the nanoTime
         * at which a carrier's tick began, or -1 when no window is open.
         */
        private static boolean listening;
        @Nullable
        private static ServerLevel on;
        private static long open = -1;
        private static long sum;

        /**
         * Registers both listeners on the first call only. Every call then points the clock at
         * this level and clears any open window and sum.
         */
        static void start(ServerLevel level) {
            if (!listening) {
                listening = true;
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                        net.minecraftforge.eventbus.api.EventPriority.HIGHEST, false,
                        net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent.class,
                        CarrierClock::onLivingTick);
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                        net.minecraftforge.eventbus.api.EventPriority.HIGHEST, false,
                        net.minecraftforge.event.TickEvent.LevelTickEvent.class,
                        CarrierClock::onLevelTick);
            }
            on = level;
            open = -1;
            sum = 0;
        }

        /**
         * The listeners stay registered but ignore every event while on is null.
         */
        static void stop() {
            on = null;
            open = -1;
            sum = 0;
        }

        /**
         * Returns the time summed since the last take and starts a new sum. step calls it on every
         * WATER tick, so each sample holds one tick's carrier time.
         */
        static long take() {
            long s = sum;
            sum = 0;
            return s;
        }

        /**
         * Any living tick in the level first closes the open window, then opens a new one if this
         * entity is a carrier. With a carrier ticking at 1000 ns and the next entity at 1400 ns,
         * 400 ns are added.
         */
        private static void onLivingTick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
            if (on == null || event.getEntity().m_9236_() != on) return;
            long now = System.nanoTime();
            close(now);
            if (event.getEntity() instanceof com.zenrovel.entity.WaterCarrierZombie) {
                open = now;
            }
        }

        /**
         * At the end of the level's tick, the last open window is closed, so a carrier ticked last
         * does not run on into the next tick.
         */
        private static void onLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
            if (on == null || event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
            if (event.level != on) return;
            close(System.nanoTime());
        }

        private static void close(long now) {
            if (open >= 0) {
                sum += now - open;
                open = -1;
            }
        }
    }

    /**
     * Carriers stand 4 blocks either side of the centre line on each side of the bunker.
     */
    private static final int PEN = 4;

    // An obsidian bunker ringed by a lava moat, with its owner inside; the carriers
    // come at tick 20.
    private void moatAtTheBunker() {
        // The carrier override is on unless off is set; lava bridging and the lived-in setting are
        // forced false.
        shell(14000);
        com.zenrovel.SZConfig.testWaterCarrier = off ? false : true;
        com.zenrovel.SZConfig.testBridgeLava = false;
        com.zenrovel.SZConfig.testLivedIn = false;
        BlockPos centre = abs(116, 2, 6);
        bunker = centre;
        BlockState obsidian = net.minecraft.world.level.block.Blocks.f_50080_.m_49966_();
        BlockState lava = net.minecraft.world.level.block.Blocks.f_49991_.m_49966_();
        // A low obsidian pen in the yard's corner.
        for (int x = 3; x <= 16; x++)
            for (int z = 3; z <= 16; z++)
                if (x == 3 || x == 16 || z == 3 || z == 16) {
                    // The pen is a three-high obsidian ring over yard cells 3..16, enclosing where
                    // the 24 escorts spawn.
                    for (int y = 2; y <= 4; y++) level.m_7731_(abs(YARD_X + x, y, YARD_Z + z), obsidian, 18);
                }
        // Lava in the outer rings, a roofed obsidian bunker in the middle.
        for (int dx = -8; dx <= 8; dx++)
            for (int dz = -8; dz <= 8; dz++) {
                // ring is the Chebyshev distance from the centre. Rings 6 to 8 become lava one
                // below the centre (168 cells), rings 3 to 5 stay open floor, and ring 2 with a
                // roof at height 3 forms the bunker. For dx 7, dz -3 the ring is 7, so the cell
                // becomes lava.
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                if (ring >= 6) {
                    BlockPos cell = centre.m_7918_(dx, -1, dz);
                    level.m_7731_(cell, lava, 18);
                    moat.add(cell);
                } else if (ring <= 2) {
                    for (int y = 0; y <= 3; y++) {
                        if (door && dx == 2 && dz == 0 && y < 2) continue; // doorway
                        if (ring == 2 || y == 3) level.m_7731_(centre.m_7918_(dx, y, dz), obsidian, 18);
                    }
                }
            }
        // A FakePlayer with the fixed WATER_OWNER profile stands at the centre, with its spawn and
        // home both set there.
        owner = new net.minecraftforge.common.util.FakePlayer(level,
                new GameProfile(WATER_OWNER, "szwater"));
        owner.m_7678_(centre.m_123341_() + 0.5D, centre.m_123342_(), centre.m_123343_() + 0.5D, 0F, 0F);
        owner.m_143403_(net.minecraft.world.level.GameType.SURVIVAL);
        owner.m_9158_(net.minecraft.world.level.Level.f_46428_, centre, 0F, true, false);
        level.m_8834_(owner);
        players.add(owner);
        NestManager.data(level).homes.respawn(WATER_OWNER, centre, level.m_46468_() / 24_000L);

        // The clock starts at setup, but step keeps its sums only from tick 80.
        CarrierClock.start(level);
    }

    // Blood moon water carriers on the four sides of the bunker, plus 24 zombies
    // that target the owner.
    private void spawnWater() {
        // Returns without spawning if the bunker or owner was not set up. Carrier i takes side i %
        // 4 (+x, +z, -x, -z), 12 out from the centre, and alternates between -PEN and PEN every
        // four carriers. Carrier 0 is at (12, 0, -4) and carrier 5 at (4, 0, 12).
        if (bunker == null || owner == null) return;
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(99);
        long day = level.m_46468_() / 24_000L;
        long now = level.m_46467_();
        int[][] sides = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for (int i = 0; i < n; i++) {
            int[] side = sides[i % 4];
            int along = (i / 4) % 2 == 0 ? -PEN : PEN;
            BlockPos at = bunker.m_7918_(side[0] * 12 + side[1] * along, 0,
                    side[1] * 12 + side[0] * along);
            net.minecraft.world.entity.Mob carrier = com.zenrovel.registry.ModEntities.WATER_CARRIER
                    .get().m_20615_(level);
            if (carrier == null) continue;
            carrier.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D,
                    random.m_188501_() * 360F, 0F);
            carrier.m_6518_(level, level.m_6436_(at), net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
            carrier.m_21530_();
            // These tags mark each carrier as wave 2 for the owner on today's day. The horde-call
            // interest at the owner's position is offered only if the mob has a mind.
            carrier.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
            carrier.getPersistentData().m_128356_("zenrovel_bloodmoon_day", day);
            carrier.getPersistentData().m_128405_("zenrovel_bloodmoon_wave", 2);
            carrier.getPersistentData().m_128362_("zenrovel_bloodmoon_player", WATER_OWNER);
            level.m_7967_(carrier);
            com.zenrovel.ai.ZombieMind carrierMind = com.zenrovel.ai.ZombieMind.get(carrier);
            if (carrierMind != null) {
                carrierMind.offerInterest(com.zenrovel.ai.ZombieMind.Interest.HORDE_CALL,
                        owner.m_20182_(), 100F, true, now);
            }
            carriers.add(carrier);
        }
        // 24 escorts in a 6 x 4 grid, 2 apart, inside the pen. They alternate between warriors and
        // normals, and each targets the owner.
        for (int i = 0; i < 24; i++) {
            BlockPos at = abs(85 + 2 * (i % 6), 2, -25 + 2 * (i / 6));
            net.minecraft.world.entity.monster.Zombie escort = EntityType.f_20501_.m_20615_(level);
            if (escort == null) continue;
            escort.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D,
                    random.m_188501_() * 360F, 0F);
            escort.getPersistentData().m_128379_("zenrovel_role_rolled", true);
            escort.m_6518_(level, level.m_6436_(at),
                    net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
            com.zenrovel.ai.Roles.equip(escort, com.zenrovel.ai.Roles.loadoutFor(
                    i % 2 == 0 ? Role.WARRIOR : Role.NORMAL, random, day),
                    level.m_46791_());
            escort.m_21530_();
            level.m_47205_(escort);
            escort.m_6710_(owner);
        }
    }

    /**
     * A moat cell counts as quenched when its fluid no longer has the tag tested here. alive and
     * water count only living carriers. inside counts living non-carrier mobs within 6 blocks
     * across and 3 up or down of the bunker centre.
     */
    private String waterState() {
        int quenched = 0, alive = 0, water = 0, inside = 0;
        for (BlockPos cell : moat) if (!level.m_6425_(cell).m_205070_(net.minecraft.tags.FluidTags.f_13132_)) {
            quenched++;
        }
        for (net.minecraft.world.entity.Mob carrier : carriers) {
            if (carrier.m_6084_() && carrier instanceof com.zenrovel.entity.WaterCarrierZombie c) {
                alive++;
                water += c.getWater();
            }
        }
        if (bunker != null) {
            for (net.minecraft.world.entity.Mob mob : level.m_6443_(net.minecraft.world.entity.Mob.class,
                    new net.minecraft.world.phys.AABB(bunker).m_82377_(6, 3, 6),
                    m -> m.m_6084_() && !(m instanceof com.zenrovel.entity.WaterCarrierZombie))) {
                inside++;
            }
        }
        return String.format(java.util.Locale.ROOT,
                " quenched=%d/%d carriers=%d water=%d zombiesInside=%d", quenched, moat.size(),
                alive, water, inside);
    }

    // Logs out every player (keeping one per base with "keep"), timing the logout
    // events, then times eight log lines shaped like a raid's end report.
    private void massLogout() {
        // With keep, the player at every multiple of n / 8 stays. Residents are added base by
        // base, so for n 32 indices 0, 4, 8 and so on remain, one per base. Each logout event is
        // posted before its player is removed, and the event time is summed apart from the total.
        long t0 = System.nanoTime();
        long events = 0L;
        List<ServerPlayer> leaving = new ArrayList<>();
        for (int i = 0; i < players.size(); i++) {
            if (!keep || i % (n / 8) != 0) leaving.add(players.get(i));
        }
        for (ServerPlayer player : leaving) {
            long e0 = System.nanoTime();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            events += System.nanoTime() - e0;
            level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        logoutNanos = System.nanoTime() - t0;
        logoutEventNanos = events;
        // Removed after the loop, so the index-based selection is never shifted while it runs.
        players.removeAll(leaving);
        long l0 = System.nanoTime();
        // The eight lines carry fixed values; only the time taken to log them is kept.
        for (int i = 0; i < 8; i++) {
            ZenroVel.LOGGER.info("SZBENCH log line {} of 8 (as a raid's end: Nest {} raid {} on {} ({}): {}, {} out, {} lost, {} stacks worth {}, ended by {})",
                    i + 1, 100 + i, 1, "88 -58 6", "szlogout" + i, "ABORTED", 12, 0, 0, 0, "OWNER_OFFLINE");
        }
        logLinesNanos = System.nanoTime() - l0;
    }

    /**
     * Each raid prints as its stage, then /end if it has ended, its live raider count and its
     * cart's state.
     */
    private String raidState() {
        StringBuilder sb = new StringBuilder(" raids=" + raids.size());
        for (Raid r : raids) {
            sb.append(' ').append(r.stage).append(r.end != null ? "/" + r.end : "").append(":out")
                    .append(RaidBodies.live(level, r).size()).append(":cart").append(r.cart.state);
        }
        return sb.toString();
    }

    // One server tick of the running kind; true once it has reported.
    boolean step(long dt) {
        // tick counts calls since setUp, and dt is the server tick time handed in. Each case
        // decides when to record and when to report. CATCHUP and unknown kinds return true without
        // recording.
        tick++;
        switch (kind) {
            case "NESTS", "ROAM" -> {
                if (tick == 20 && kind.equals("ROAM")) spawnRoamers();
                // NESTS waits 900 ticks and ROAM 200; both then take 400 samples.
                int warm = kind.equals("NESTS") ? 900 : 200;
                if (tick > warm) record(dt);
                if (samples >= 400) {
                    report();
                    return true;
                }
            }
            case "DUSK" -> {
                record(dt);
                // DUSK records from the first tick and notes the sample at which the day time
                // first reaches 13000. It reports 200 samples after that, or once it has more than
                // 600 if dusk never comes.
                if (duskAt < 0 && level.m_46468_() % 24_000L >= 13_000L) duskAt = samples;
                if (duskAt >= 0 && samples >= duskAt + 200 || samples > 600) {
                    report();
                    return true;
                }
            }
            case "MAT" -> {
                // MAT records only once big exists and more than 5 ticks have passed. It ends when
                // no plan fitted, after tick 60 with 40 quiet ticks, or at 6000 samples.
                if (tick > 5 && big != null) record(dt);
                // Settled once no block has changed for 40 ticks.
                quiet = NestAccess.changes == changes ? quiet + 1 : 0;
                changes = NestAccess.changes;
                if (big == null || tick > 60 && quiet >= 40 || samples >= 6000) {
                    report();
                    return true;
                }
            }
            case "SITE" -> {
                // SITE starts a fresh search for the first player at tick 20. It reports once the
                // finder is no longer busy, or after 3000 samples.
                if (tick == 20) {
                    SiteFinder.clear();
                    SiteFinder.start(level, players.get(0), true, null);
                }
                if (tick >= 20) record(dt);
                if (tick > 20 && !SiteFinder.busy() || samples >= 3000) {
                    report();
                    return true;
                }
            }
            case "RPAPER", "FORGE" -> {
                // RPAPER and FORGE skip 900 ticks of warm-up, then take 400 samples.
                if (tick > 900) record(dt);
                if (samples >= 400) {
                    report();
                    return true;
                }
            }
            case "ROUT" -> {
                // Recording begins when the first raid has reached CAMP or later, when there is no
                // raid, or at tick 600; the baseline begins at tick 110. With plain, the n hunters
                // arrive at that moment, not aimed at the owner.
                if (recordFrom < 0 && (off ? tick >= 110
                        : raids.isEmpty() || raids.get(0).stage.ordinal() >= RaidStage.CAMP.ordinal() || tick >= 600)) {
                    recordFrom = tick;
                    if (plain) spawnHunters(false);
                }
                if (recordFrom >= 0) record(dt);
                if (samples >= 200) {
                    report();
                    return true;
                }
            }
            case "RFIGHT" -> {
                // RFIGHT triggers when the first raid is in ASSAULT, when no raid exists, or at
                // tick 900. The baseline triggers at tick 300 and spawns hunters aimed at the
                // owner. Samples start 100 ticks after the trigger.
                if (recordFrom < 0 && (off ? tick >= 300
                        : raids.isEmpty() || raids.get(0).stage == RaidStage.ASSAULT || tick >= 900)) {
                    if (off) spawnHunters(true);
                    recordFrom = tick + 100;
                }
                if (recordFrom >= 0 && tick >= recordFrom) record(dt);
                if (samples >= 400) {
                    report();
                    return true;
                }
            }
            case "CENSUS" -> {
                // CENSUS takes 1240 samples starting at tick 21.
                if (tick > 20) record(dt);
                if (samples >= 1240) {
                    report();
                    return true;
                }
            }
            case "RLOGOUT" -> {
                // The raid state is captured before the logout. Recording covers ticks 150 to 259,
                // so 50 samples come before the logout tick and 60 from it on.
                if (tick == 200) {
                    extra += raidState();
                    massLogout();
                }
                if (tick >= 150) record(dt);
                if (samples >= 110) {
                    report();
                    return true;
                }
            }
            case "WATER" -> {
                // Carriers arrive at tick 20 and recording starts at tick 80. take is called on
                // every tick, before and during recording, so each sample holds only that tick's
                // carrier time.
                if (tick == 20) {
                    spawnWater();
                    recordFrom = 80;
                }
                long carrierTick = CarrierClock.take();
                if (recordFrom >= 0 && tick >= recordFrom) {
                    if (samples == 0) log.accept("rec-start " + label + " epochMs=" + System.currentTimeMillis());
                    if (samples < carrierNanos.length) carrierNanos[samples] = carrierTick;
                    // A tick over 25 ms is logged with its sample index, its carrier share and the
                    // wall-clock time.
                    if (dt > 25_000_000L) {
                        log.accept(String.format(Locale.ROOT,
                                "long tick %s sample %d %.1f ms, carriers %.2f ms, ended epochMs=%d", label,
                                samples, dt / 1e6, carrierTick / 1e6, System.currentTimeMillis()));
                    }
                    record(dt);
                }
                if (samples >= 600) {
                    log.accept("rec-end " + label + " epochMs=" + System.currentTimeMillis());
                    report();
                    return true;
                }
            }
            case "CATCHUP" -> {
                // catchUp writes its own row to forge.csv, so report is not called.
                if (tick == 20) {
                    catchUp();
                    return true;
                }
            }
            case "CROWS", "TOWERS" -> {
                boolean dives = kind.equals("CROWS");
                // Two nests send their crows at each player.
                if (tick == 20 && dives) {
                    for (int i = 0; i < players.size(); i++) {
                        for (int k = 0; k < 2 && 2 * i + k < crowNests.size(); k++) {
                            Nest nest = crowNests.get(2 * i + k);
                            nest.crows.home = 4;
                            CrowDirector.send(level, nest, players.get(i), level.m_46467_());
                        }
                    }
                }
                // CROWS skip 300 ticks and take 600 samples; TOWERS skip 100 ticks and take 400.
                if (tick > (dives ? 300 : 100)) record(dt);
                if (samples >= (dives ? 600 : 400)) {
                    report();
                    return true;
                }
            }
            case "SHOW" -> {
                // At tick 300 the nests go hot and their stock is shown; at tick 600 they go warm
                // and the stock is hidden. With off, only the temperature changes. Recording
                // covers ticks 201 to 800.
                if (tick == 300 || tick == 600) {
                    for (Nest nest : yardNests) {
                        NestTestKit.forceTemp(nest, tick == 300 ? NestTemp.HOT : NestTemp.WARM);
                    }
                    if (!off) showOrHide(tick == 300);
                }
                if (tick > 200) record(dt);
                if (samples >= 600) {
                    extra += shown();
                    report();
                    return true;
                }
            }
            case "MINES" -> {
                Nest nest = yardNests.get(0);
                // Drop the cached layout and time how long the mines take to be ready again.
                if (tick == 20) {
                    LayoutCache.evict(nest.id);
                    NestMaterializer.minesChanged(nest);
                    rebuildFrom = System.nanoTime();
                }
                // Polled every tick until measured. Once a layout is ready and its mines are
                // ready, rebuildMs is fixed and recording starts 20 ticks later. Past tick 2000,
                // recording starts anyway and rebuildMs becomes -2.
                if (rebuildFrom >= 0L && rebuildMs < 0.0) {
                    NestLayout again = NestManager.layoutIfReady(nest);
                    if (again != null && NestMaterializer.minesReady(nest, again)) {
                        rebuildMs = (System.nanoTime() - rebuildFrom) / 1e6;
                        recordFrom = tick + 20;
                    } else if (tick > 2000) {
                        recordFrom = tick;
                        rebuildMs = -2.0;
                    }
                }
                // Recording stops at 400 samples, even while the report still waits for the
                // fortress.
                if (recordFrom >= 0 && tick >= recordFrom && samples < 400) record(dt);
                // The report waits for the fortress's mines too, up to tick 4000, because rounds
                // measures only a ready fortress.
                boolean fortressReady = fortress == null
                        || NestMaterializer.minesReady(fortress, NestManager.layout(fortress)) || tick > 4000;
                if (samples >= 400 && fortressReady) {
                    // Galleries are the mine segments beyond the 24 ordinary ones.
                    extra += String.format(Locale.ROOT, " segments=%d galleries=%d rebuildMs=%.1f",
                            nest.mines.size(), Math.max(0, nest.mines.size() - 24), rebuildMs)
                            + rounds(fortress);
                    report();
                    return true;
                }
            }
            default -> {
                return true;
            }
        }
        return false;
    }

    private void record(long dt) {
        // The first sample snapshots the GC counters. Past 8000 samples nothing more is stored,
        // and samples stays at 8000.
        if (samples == 0) gcAtStart = gc();
        if (samples < server.length) {
            server[samples] = dt;
            // NestManager.lastTickNanos is read as this tick's nest time.
            nests[samples] = NestManager.lastTickNanos;
            samples++;
        }
    }

    // `n` zombies spread over the yard with role loadouts, for the nest-free ROAM run.
    private void spawnRoamers() {
        // Seed 77 repeats the layout. Zombie i goes to stone block k = i % 8, at x 82 + 17(k % 4),
        // with its z jittered by 0..9. Its role is i % 6 from the six-role table.
        RandomSource random = RandomSource.m_216335_(77L);
        long day = level.m_46468_() / 24_000L;
        Role[] roles = {Role.NORMAL, Role.DIGGER, Role.MINER, Role.WARRIOR, Role.BREAKER, Role.BUILDER};
        for (int i = 0; i < n; i++) {
            int k = i % 8;
            BlockPos at = abs(82 + 17 * (k % 4), 2, -22 + 44 * (k / 4) + random.m_188503_(10));
            Mob mob = EntityType.f_20501_.m_20615_(level);
            if (mob == null) continue;
            mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D,
                    random.m_188501_() * 360F, 0F);
            mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
            mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            Role role = roles[i % 6];
            if (mob.m_21205_().m_41619_()) {
                Roles.equip(mob, Roles.loadoutFor(role, random, day), level.m_46791_());
            }
            mob.m_21530_();
            level.m_47205_(mob);
        }
    }

    /**
     * Converts the samples to ms and sums live-loaded counts and live entries over all nests. It
     * then adds the GC count and milliseconds since the first sample, and appends the per-kind
     * notes.
     */
    private void report() {
        int count = samples;
        double[] ms = new double[count];
        double[] nestMs = new double[count];
        for (int i = 0; i < count; i++) {
            ms[i] = server[i] / 1e6;
            nestMs[i] = nests[i] / 1e6;
        }
        int live = 0, residents = 0;
        for (Nest nest : NestManager.nests(level)) {
            live += nest.liveLoaded;
            residents += nest.live.size();
        }
        long[] gcNow = gc();
        StringBuilder more = new StringBuilder(extra).append(String.format(Locale.ROOT, " gc=%d/%dms",
                gcNow[0] - gcAtStart[0], gcNow[1] - gcAtStart[1]));
        switch (kind) {
            case "DUSK" -> {
                // The after-dusk figures cover samples from duskAt to the end. With no dusk the
                // array is empty, so both come out NaN.
                double[] after = duskAt >= 0 ? Arrays.copyOfRange(ms, duskAt, count) : new double[0];
                more.append(String.format(Locale.ROOT, " duskSample=%d afterDuskMaxMs=%.2f afterDuskMeanMs=%.2f",
                        duskAt, max(after), mean(after)));
            }
            case "MAT" -> {
                if (big != null) {
                    more.append(String.format(Locale.ROOT, " placed=%d planned=%d ticks=%d heart=%s",
                            NestManager.placedOps(big), big.planned, count, big.heartPlaced));
                }
            }
            case "RPAPER", "ROUT", "RFIGHT" -> more.append(raidState())
                    .append(off ? " baseline (raids off" + (plain ? ", " + n + " plain zombies)" : ")") : "");
            case "CENSUS" -> more.append(off ? " baseline (scouting off)" : "");
            case "FORGE", "SHOW", "MINES" -> more.append(off ? " baseline (forge, larder, endless mines off)" : "");
            case "CROWS", "TOWERS" -> {
                int dives = 0;
                for (Nest nest : crowNests) dives += nest.crows.stats.dives;
                more.append(off ? " baseline (crows off)"
                        : " crowsLive=" + CrowBodies.liveTotal() + " dives=" + dives);
            }
            case "WATER" -> {
                double[] own = new double[count];
                // Only the first count carrier slots are read, matching the recorded samples.
                for (int i = 0; i < count; i++) own[i] = carrierNanos[i] / 1e6;
                more.append(String.format(Locale.ROOT,
                        " carriersOwnMeanMs=%.4f carriersOwnP95Ms=%.4f carriersOwnMaxMs=%.3f",
                        mean(own), pct(own, 95.0), max(own)))
                        .append(waterState()).append(door ? " with a doorway" : " sealed bunker")
                        .append(off ? " baseline (carrier off)" : "");
            }
            case "RLOGOUT" -> more.append(String.format(Locale.ROOT,
                    " logoutMs=%.3f (events %.3f; 8 log lines alone %.3f)%s after:%s",
                    logoutNanos / 1e6, logoutEventNanos / 1e6, logLinesNanos / 1e6,
                    keep ? " one a base stays" : "", raidState()))
                    .append(off ? " baseline (raids off)" : "");
            case "SITE" -> {
                // Site figures come from the finder's last result. The gate's coordinate string
                // loses its commas, and the failure rules are joined with semicolons and no
                // spaces.
                SiteFinder.Result r = SiteFinder.last;
                if (r != null) {
                    more.append(String.format(Locale.ROOT,
                            " founded=%s site=%s jobTicks=%d jobWorstMs=%.3f (%s) jobTotalMs=%.1f gatesSeen=%d failures=%s",
                            r.founded(),
                            r.site() == null ? "-"
                                    : r.site().kind() + "@" + r.site().gate().m_123344_().replace(",", "") + "/"
                                    + r.site().facing(),
                            r.ticks(), r.worstNanos() / 1e6, r.worstPhase(), r.totalNanos() / 1e6, r.sitesSeen(),
                            r.failures().stream().map(SiteFinder.Failure::rule).toList().toString()
                                    .replace(",", ";").replace(" ", "")));
                }
            }
            default -> {
            }
        }
        // Twelve columns. Commas inside the notes become semicolons, so the notes stay in the last
        // column.
        String line = String.format(Locale.ROOT, "%s,%d,%.3f,%.3f,%.3f,%.4f,%.4f,%.3f,%d,%d,%d,%s", label,
                count, mean(ms), pct(ms, 95.0), max(ms), mean(nestMs), pct(nestMs, 95.0), max(nestMs),
                live, residents, entities(), more.toString().replace(",", ";"));
        csv.append("nests.csv",
                "phase,ticks,server_mean_ms,server_p95_ms,server_max_ms,nest_mean_ms,nest_p95_ms,nest_max_ms,live_loaded,live_entries,mobs,extra\n",
                line + "\n");
        log.accept("result " + label
                + " [ticks,serverMean,serverP95,serverMax,nestMean,nestP95,nestMax,liveLoaded,liveEntries,mobs]=" + line);
    }

    // Garbage collections so far: count and total milliseconds.
    private static long[] gc() {
        // Sums over every collector. A collector that reports -1, meaning undefined, contributes
        // 0.
        long count = 0L;
        long ms = 0L;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += Math.max(0L, bean.getCollectionCount());
            ms += Math.max(0L, bean.getCollectionTime());
        }
        return new long[] {count, ms};
    }

    /**
     * Counts Mob instances among the level's entities; report writes this as the mobs column.
     */
    private int entities() {
        int mobs = 0;
        for (Entity e : level.m_8583_()) {
            if (e instanceof Mob) mobs++;
        }
        return mobs;
    }

    // A cleared sky at night with `count` survival players in it: on one shared floor
    // when `standing`, otherwise each on a pillar in a sky of its own; eight cold
    // data nests keep crows.
    private void crowSky(int count, boolean standing) {
        // Crows are on unless off is set, with the arrival setting at 6, and the clock jumps to
        // 18000 of the current day. With standing, one 48-wide floor holds the players 12 apart
        // from +6, on a 4 x 4 grid. Otherwise player i gets its own 24-wide sky, 136 apart in two
        // columns (player 3 at x0 + 136, z0 + 136), and stands at floor + 9 on a 3 x 3 stone
        // pillar eight high.
        SZConfig.testCrows = !off;
        SZConfig.testCrowArrive = 6;
        int x0 = origin.m_123341_() + YARD_X;
        int z0 = origin.m_123343_() + YARD_Z;
        long day = level.m_46468_() / 24_000L;
        level.m_8615_(day * 24_000L + 18_000L);
        level.m_46465_();
        int floor = standing ? skyFloor(x0, z0, 48) : 0;
        for (int i = 0; i < count; i++) {
            int px, pz, py;
            if (standing) {
                px = x0 + 6 + 12 * (i % 4);
                pz = z0 + 6 + 12 * (i / 4 % 4);
                py = floor + 1;
            } else {
                int fx = x0 + 136 * (i % 2);
                int fz = z0 + 136 * (i / 2);
                floor = skyFloor(fx, fz, 24);
                px = fx + 12;
                pz = fz + 12;
                py = floor + 9;
                NestTestKit.fill(level, new BoundingBox(px - 1, floor + 1, pz - 1, px + 1, floor + 8, pz + 1),
                        Blocks.f_50069_.m_49966_());
            }
            ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "szcrow" + i));
            player.m_7678_(px + 0.5D, py, pz + 0.5D, 0F, 0F);
            player.m_143403_(GameType.SURVIVAL);
            level.m_8834_(player);
            players.add(player);
        }
        // Eight data nests from RaidTestKit, with arguments 150 + 20i. Each is set to stage 4 and
        // forced cold, with crows.home set to 10.
        for (int i = 0; i < 8; i++) {
            Nest nest = RaidTestKit.dataNest(helper, 150 + 20 * i);
            nest.stage = 4;
            NestTestKit.forceTemp(nest, NestTemp.COLD);
            nest.crows.home = 10;
            crowNests.add(nest);
        }
    }

    // Force-loads the area, clears an air box above the highest ground and lays a
    // floor at its bottom; returns the floor's height.
    private int skyFloor(int x0, int z0, int size) {
        // Chunks within 16 blocks of the square are force-loaded and listed for cleanup, and
        // ground height is sampled every 4 blocks. The floor sits 4 above the highest ground but
        // at least 40 below the upper height, and the air box reaches 28 above it.
        for (int cx = x0 - 16 >> 4; cx <= x0 + size + 16 >> 4; cx++) {
            for (int cz = z0 - 16 >> 4; cz <= z0 + size + 16 >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new ChunkPos(cx, cz));
            }
        }
        int top = level.m_141937_();
        for (int x = x0; x < x0 + size; x += 4) {
            for (int z = z0; z < z0 + size; z += 4) {
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z));
            }
        }
        int floor = Math.min(top + 4, level.m_151558_() - 40);
        BoundingBox box = new BoundingBox(x0, floor, z0, x0 + size - 1, floor + 28, z0 + size - 1);
        crowSkies.add(box);
        NestTestKit.fill(level, box, Blocks.f_50016_.m_49966_());
        NestTestKit.fill(level, new BoundingBox(x0, floor, z0, x0 + size - 1, floor, z0 + size - 1),
                Blocks.f_50141_.m_49966_());
        return floor;
    }

    private String setupMsUnused() {
        return "";
    }

    private long setupMs;
    private String extra = "";

    /**
     * Forge, larder and endless mines are forced off for the baseline and otherwise set to null.
     * This reads off, so it must run after setUp has parsed the options.
     */
    private void forgeHooks() {
        com.zenrovel.SZConfig.testForge = off ? false : null;
        com.zenrovel.SZConfig.testLarder = off ? false : null;
        com.zenrovel.SZConfig.testMinesEndless = off ? false : null;
    }

    // Readies each yard nest's forge, hires a blacksmith and a butcher, fills the
    // forge stock and larder, queues the stations and gives the larder a herd.
    private void stockForges() {
        // Rack pieces cycle through six items, 12 per nest, each marked with the nest's id.
        Item[] pieces = {net.minecraft.world.item.Items.f_42383_, net.minecraft.world.item.Items.f_42425_,
                net.minecraft.world.item.Items.f_42428_, net.minecraft.world.item.Items.f_42465_,
                net.minecraft.world.item.Items.f_42469_, net.minecraft.world.item.Items.f_42470_};
        for (Nest nest : yardNests) {
            // Each nest's forge is readied against its layout and flushed, and the blacksmith and
            // butcher counts are set to exactly 1.
            NestForge.ready(nest, NestManager.layout(nest));
            NestMaterializer.flush(level, nest, true);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            nest.virtual.put("zenrovel:butcher#-", 1);
            NestBank bank = NestManager.bank(level, nest);
            ForgeStock f = bank.forge;
            f.iron = 64; f.raw = 64; f.coal = 64; f.leather = 32; f.diamond = 2;
            for (int i = 0; i < 12; i++) {
                f.rack.add(Forged.mark(new ItemStack(pieces[i % pieces.length]), nest.id));
            }
            // Four 64-stacks go into the larder, four station blocks are queued as pending, and
            // the herd is set to 6.
            for (int i = 0; i < 4; i++) bank.larder.absorb(new ItemStack(net.minecraft.world.item.Items.f_42579_, 64));
            for (net.minecraft.world.level.block.Block station : List.of(
                    net.minecraft.world.level.block.Blocks.f_50322_,
                    net.minecraft.world.level.block.Blocks.f_50619_,
                    net.minecraft.world.level.block.Blocks.f_50623_,
                    net.minecraft.world.level.block.Blocks.f_50625_)) {
                ForgeTestKit.pending(bank, station);
            }
            nest.larder.herd = 6;
        }
    }

    // Shows every nest's forge and larder stock in its barrel, or hides it again, and
    // records how long that took.
    private void showOrHide(boolean show) {
        // Pieces 3 and 4 map to the forge and larder stock. A piece is skipped if its barrel cell
        // is null, if its furniture bit (1 << piece, so 8 or 16) is clear, or if the stock is
        // already in the requested state. Stacks are counted only when showing.
        long t0 = System.nanoTime();
        int stacks = 0;
        for (Nest nest : yardNests) {
            NestLayout layout = NestManager.layout(nest);
            NestBank bank = NestManager.bank(level, nest);
            for (int piece : new int[] {3, 4}) {
                Stock stock = piece == 3 ? bank.forge : bank.larder;
                BlockPos barrel = NestFurniture.cell(nest, layout, piece);
                if (barrel == null || (nest.forge.furniture & 1 << piece) == 0) continue;
                if (show == stock.shown()) continue;
                stacks += show ? stock.asStacks().size() : 0;
                if (show) Stockpile.show(level, nest, barrel, stock);
                else Stockpile.hide(level, nest, barrel, stock);
            }
        }
        extra += String.format(java.util.Locale.ROOT, " %sMs=%.3f%s", show ? "show" : "hide",
                (System.nanoTime() - t0) / 1e6, show ? " stacks=" + stacks : "");
    }

    /**
     * Counts the nests whose forge and larder stock is shown. It prints the first nest's furniture
     * bits, for example 11000 when bits 3 and 4 are set.
     */
    private String shown() {
        int forge = 0, larder = 0;
        for (Nest nest : yardNests) {
            NestBank bank = NestManager.bank(level, nest);
            forge += bank.forge.shown() ? 1 : 0;
            larder += bank.larder.shown() ? 1 : 0;
        }
        return " shownAtEnd=" + forge + "/" + larder
                + " furniture=" + (yardNests.isEmpty() ? "-"
                : Integer.toBinaryString(yardNests.get(0).forge.furniture));
    }

    // Replaces the nest's mines with 24 ordinary segments plus `galleries` more, all
    // marked as placed.
    private void galleries(Nest nest, int galleries) {
        // Segments are laid 40 per row, 4 apart, 30 below the far origin; segment 45 sits at (4,
        // 0, 20). The first 24 take -2 as their last argument and the galleries take 0. minesDone
        // equals the count, and mineBase is 24 only when galleries exist. Each mine unit after the
        // main units is marked placed at its full size with state 2.
        NestLayout layout = NestManager.layout(nest);
        int main = layout.units().size();
        BlockPos far = NestTestKit.FAR_ORIGIN.m_6625_(30);
        nest.mines.clear();
        for (int i = 0; i < 24 + galleries; i++) {
            nest.mines.add(new com.zenrovel.nest.plan.MineSegment(
                    far.m_7918_(4 * (i / 40), 0, 4 * (i % 40)), Direction.EAST, 6,
                    i < 24 ? -2 : 0));
        }
        nest.minesDone = nest.mines.size();
        nest.mineBase = galleries > 0 ? 24 : -1;
        nest.ensureUnits(main + nest.mines.size());
        for (int u = main; u < main + nest.mines.size(); u++) {
            nest.unitPlaced[u] = NestManager.unit(nest, u).size();
            nest.unitState[u] = 2;
        }
    }

    // A full-plan nest far away, entirely placed, with 24 + `galleries` mine segments.
    private Nest fortress(int galleries) {
        // Built directly with the fixed id 991100, 4096 along from the far origin. Unlike
        // galleries, it marks every unit placed, main units included, and then
        // NestMaterializer.minesChanged is called on the new nest.
        BlockPos origin = NestTestKit.FAR_ORIGIN.m_7918_(4096, 0, 0);
        Nest f = new Nest(991100, NestTestKit.fullPlan(origin, Direction.NORTH));
        f.state = NestState.ACTIVE;
        f.stage = 4;
        NestLayout layout = NestManager.layout(f);
        int main = layout.units().size();
        BlockPos far = origin.m_6625_(40);
        for (int i = 0; i < 24 + galleries; i++) {
            f.mines.add(new com.zenrovel.nest.plan.MineSegment(
                    far.m_7918_(4 * (i / 40), 0, 4 * (i % 40)), Direction.EAST, 6,
                    i < 24 ? -2 : 0));
        }
        f.minesDone = f.mines.size();
        f.mineBase = galleries > 0 ? 24 : -1;
        f.ensureUnits(main + f.mines.size());
        for (int u = 0; u < main + f.mines.size(); u++) {
            f.unitPlaced[u] = NestManager.unit(f, u).size();
            f.unitState[u] = 2;
        }
        NestMaterializer.minesChanged(f);
        return f;
    }

    // Counts the repair sweeps in each of the fortress's first sixteen sweep cycles.
    private String rounds(@Nullable Nest f) {
        // Sweeps until the sweep cycle has moved 16 past its start, at most a million times,
        // counting the sweeps in each cycle. waitMean is the sum of squares over twice the sum:
        // with per 4 and 2 that is 20 / 12, about 1.7.
        if (f == null || !NestMaterializer.minesReady(f, NestManager.layout(f))) return " fortress=not-ready";
        NestConstruction.Site s = NestConstruction.site(f);
        double[] per = new double[16];
        int start = s.sweepCycle();
        for (int i = 0; i < 1_000_000; i++) {
            int round = s.sweepCycle() - start;
            if (round >= per.length) break;
            RepairSweep.sweep(level, f);
            per[round] += 1;
        }
        double sum = 0, squares = 0;
        for (double v : per) {
            sum += v;
            squares += v * v;
        }
        return String.format(java.util.Locale.ROOT,
                " fortressUnits=%d fortressRoundMean=%.1f longest=%.0f waitMean=%.1f rounds=%s",
                NestManager.layout(f).units().size(), mean(per), max(per),
                squares / (2 * sum), java.util.Arrays.toString(per).replace(",", ";").replace(" ", ""));
    }

    // Five stocked nests with forty sleepers each, every one advanced through up to
    // thirty days of offline simulation and timed.
    private void catchUp() {
        // Five detached nests (ids 990000 + rep, 64 apart) at stage 4, with planned set between
        // the third and fourth stage ends. Each was founded 40 days back and last simulated now.
        long g = level.m_46467_();
        long day = level.m_46468_() / 24_000L;
        double[] ms = new double[5];
        int made = 0, meals = 0, nights = 0;
        Job[] jobs = {Job.GUARD, Job.WORKER, Job.FORAGER, Job.FORAGER};
        for (int rep = 0; rep < ms.length; rep++) {
            Nest nest = new Nest(990000 + rep,
                    MiniPlan.at(NestTestKit.FAR_ORIGIN.m_7918_(rep * 64, 0, 0), Direction.EAST, 42L + rep));
            nest.stageEnd = new int[] {1_000_000, 2_000_000, 3_000_000, 4_000_000};
            nest.state = NestState.ACTIVE;
            nest.stage = 4;
            nest.planned = 3_500_000;
            nest.forge.ready = true;
            nest.lastSim = g;
            nest.lastDay = day;
            nest.founded = day - 40L;
            NestBank bank = new NestBank();
            // Each bank holds 40 sleepers. Jobs cycle guard, worker, forager, forager (10, 10,
            // 20), and every even-indexed sleeper has health 8.
            for (int i = 0; i < 40; i++) {
                NestBank.Sleeper s = ForgeTestKit.sleeper(helper, nest, EntityType.f_20501_, jobs[i % jobs.length], null);
                if (i % 2 == 0) SleeperGear.setHealth(s.nbt, 8F);
                bank.sleepers.add(s);
            }
            nest.virtual.put("minecraft:zombie#normal", 28);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            nest.virtual.put("zenrovel:butcher#-", 1);
            bank.forge.iron = 64;
            bank.forge.raw = 64;
            bank.forge.coal = 64;
            bank.forge.leather = 32;
            bank.forge.diamond = 4;
            bank.larder.absorb(new ItemStack(Items.f_42579_, 40));
            nest.larder.herd = 6;
            for (Block station : List.of(Blocks.f_50322_, Blocks.f_50619_, Blocks.f_50623_, Blocks.f_50625_,
                    Blocks.f_50091_, Blocks.f_50620_)) {
                ForgeTestKit.pending(bank, station);
            }
            // The environment returns this nest's bank for any lookup, and nights is capped at 30
            // or the environment's own limit. The advance targets 720000 ticks ahead (30 days of
            // 24000) and day + 30 at time 1000, and only that call is timed.
            SimEnv env = SimEnv.of(level).withBanks(x -> bank);
            nights = (int) Math.min(30L, env.maxCatchUpDays());
            long t0 = System.nanoTime();
            NestSim.advance(nest, env.at(g + 720_000L, (day + 30L) * 24_000L + 1000L));
            ms[rep] = (System.nanoTime() - t0) / 1e6;
            made += nest.forge.made;
            meals += nest.larder.meals;
        }
        // The min, mean and max of the five runs go to forge.csv, with nights taken from the last
        // nest.
        String line = String.format(Locale.ROOT, "%s,%.3f,%.3f,%.3f,%d,%d,%d,%s", label,
                Arrays.stream(ms).min().orElse(0.0), mean(ms), max(ms), nights, made, meals,
                off ? "baseline (forge; larder; endless mines off)" : "");
        csv.append("forge.csv", "phase,catchup_min_ms,catchup_mean_ms,catchup_max_ms,nights,pieces_made,meals,extra\n",
                line + "\n");
        log.accept("result " + label + " [catchupMin,Mean,Max ms,nights,made,meals]=" + line + " each="
                + Arrays.toString(ms));
    }

    // Undoes every scene: entities, blocks, forced chunks, test config and state.
    void cleanup() {
        // Crow bodies, and crow entities within 64 of each sky box, go first; then the boxes are
        // refilled with air.
        for (Nest nest : crowNests) {
            CrowBodies.bodiesOf(nest.id, -1).forEach(Entity::m_146870_);
        }
        crowNests.clear();
        for (BoundingBox box : crowSkies) {
            for (Entity e : level.m_6249_((Entity) null, AABB.m_82321_(box).m_82400_(64.0),
                    e1 -> e1 instanceof CrowEntity)) {
                e.m_146870_();
            }
            NestTestKit.fill(level, box, Blocks.f_50016_.m_49966_());
        }
        crowSkies.clear();
        SZConfig.testCrows = null;
        SZConfig.testCrowArrive = -1;
        // Players are discarded unless the check shows them already gone. Then non-player entities
        // in a box around the yard, and any entity found by a nest's live-entry UUID, are removed
        // ahead of testReset.
        for (ServerPlayer player : players) {
            if (!player.m_213877_()) level.m_143261_(player, Entity.RemovalReason.DISCARDED);
        }
        players.clear();
        AABB yard = new AABB(abs(76, -4, -34), abs(156, 15, 46));
        for (Entity e : level.m_6249_((Entity) null, yard, e1 -> !(e1 instanceof Player))) {
            e.m_146870_();
        }
        for (Nest nest : NestManager.nests(level)) {
            for (Nest.LiveEntry entry : nest.live) {
                Entity e = level.m_8791_(entry.uuid);
                if (e != null) e.m_146870_();
            }
        }
        SiteFinder.clear();
        NestManager.testReset(level);
        if (hill != null) {
            for (Entity e : level.m_6249_((Entity) null, AABB.m_82321_(hill), e1 -> !(e1 instanceof Player))) {
                e.m_146870_();
            }
            NestTestKit.fill(level, hill, Blocks.f_50016_.m_49966_());
            hill = null;
        }
        // An inhabited time is restored only if the lookup returns a chunk. This happens before
        // the chunks are released from force-loading.
        inhabited.forEach((key, time) -> {
            LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (chunk != null) chunk.m_6141_(time);
        });
        inhabited.clear();
        for (ChunkPos c : forced) {
            level.m_8602_(c.f_45578_, c.f_45579_, false);
        }
        forced.clear();
        big = null;
        SZConfig.testNestFakePlayers = false;
        SZConfig.testNestSpawnDistance = -1;
        SZConfig.testNestSiteArea = null;
        SZConfig.testNestFounding = null;
        SZConfig.testRoles = null;
        raids.clear();
        raider = null;
        owner = null;
        RaidDirector.testReset();
        // The config overrides go back to null, false or -1 as their unset values.
        SZConfig.testRaids = null;
        SZConfig.testRaidScouting = null;
        SZConfig.testRaidOwnersHome = null;
        SZConfig.testRaidAnyTime = false;
        SZConfig.testRaidTicksPerBlock = -1;
        SZConfig.testRaidMinParty = -1;
        SZConfig.testRaidMaxConcurrent = -1;
        SZConfig.testCensusInhabited = -1L;
        // Moat cells become stone again, not air.
        for (BlockPos cell : moat) {
            level.m_7731_(cell, Blocks.f_50069_.m_49966_(), 18);
        }
        moat.clear();
        carriers.clear();
        bunker = null;
        SZConfig.testWaterCarrier = null;
        SZConfig.testBridgeLava = null;
        SZConfig.testLivedIn = null;
        CarrierClock.stop();
        yardNests.clear();
        rebuildFrom = -1L;
        rebuildMs = -1.0;
        if (fortress != null) {
            LayoutCache.evict(fortress.id);
            fortress = null;
        }
        SZConfig.testForge = null;
        SZConfig.testLarder = null;
        SZConfig.testMinesEndless = null;
        SZConfig.testNestForceTemp = null;
    }

    /**
     * Returns NaN for an empty array, so missing data shows up in the row.
     */
    private static double mean(double[] v) {
        if (v.length == 0) return Double.NaN;
        double s = 0;
        for (double d : v) s += d;
        return s / v.length;
    }

    /**
     * Returns NaN when the array is empty; otherwise the first value seeds the maximum.
     */
    private static double max(double[] v) {
        double m = Double.NaN;
        for (double d : v) m = Double.isNaN(m) ? d : Math.max(m, d);
        return m;
    }

    // Nearest-rank percentile.
    private static double pct(double[] v, double p) {
        // Sorts a copy and takes index ceil(p% of the length) - 1, clamped to the array. For 10
        // values at p 50 that is index 4, the fifth smallest.
        if (v.length == 0) return Double.NaN;
        double[] s = v.clone();
        Arrays.sort(s);
        return s[Math.max(0, Math.min(s.length - 1, (int) Math.ceil(p / 100.0 * s.length) - 1))];
    }
}
