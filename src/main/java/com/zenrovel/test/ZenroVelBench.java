/*
 * Runs a tick-time benchmark inside one gametest. The benchmark test creates a Bench and registers
 * it on the Forge event bus. From then on, the Bench's tick listeners work through a phase list
 * parsed from a system property or from DEFAULT_PHASES. For each phase, step builds the arena and
 * fake players, spawns mobs after IDLE_TICKS and respawns them as they die, then records server
 * and level tick durations that report appends to ticks.csv and summary.csv. Blood-moon phases
 * follow stepBloodMoon, and kinds NestBench accepts go to NestBench. The constructor saves game
 * rules, difficulty and blood-moon state, and finish puts them back.
 */
package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.path.CachingWalkNodeEvaluator;
import com.zenrovel.ai.path.PathMemory;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Performance measurement harness, run through the gametest runner and enabled with
 * {@code -Dsz.bench=true}. It is not a pass/fail test: each phase builds a scene, spawns
 * zombies, records server and level tick times and writes the results to
 * {@code ticks.csv} and {@code summary.csv} in the output directory.
 *
 * <p>Overrides: {@code -Dsz.bench.phases}, {@code -Dsz.bench.warm}, {@code -Dsz.bench.rec},
 * {@code -Dsz.bench.out} and {@code -Dsz.bench.topup}.</p>
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "zenrovel")
public class ZenroVelBench {
    /**
     * Namespace that onServerStarted copies the arena template into and that the benchmark
     * gametest names as its template namespace.
     */
    public static final String NAMESPACE = "szbench";
    /**
     * Each comma-separated entry is KIND:n with an optional third field of options joined by '+';
     * the option "warm" sets Phase.warm. For BM, n is the player count; for other kinds it is the
     * mob count, so MIX:200 spawns 200 mobs across 4 fake players. The sizes step up to 400 and
     * back down, so every size is measured once on the way up and once on the way down.
     */
    private static final String DEFAULT_PHASES =
            "VAN:200:warm,MIX:200:warm,"
                    + "EMPTY:50,IDLE:50,VAN:50,SMART:50,MIX:50,"
                    + "EMPTY:100,IDLE:100,VAN:100,SMART:100,MIX:100,"
                    + "EMPTY:200,IDLE:200,VAN:200,SMART:200,MIX:200,"
                    + "EMPTY:400,IDLE:400,VAN:400,SMART:400,MIX:400,"
                    + "BM:1,BM:2,BM:4,BM:8,MIX:400,SMART:400,VAN:400,IDLE:400,EMPTY:400,"
                    + "MIX:200,SMART:200,VAN:200,IDLE:200,EMPTY:200,"
                    + "MIX:100,SMART:100,VAN:100,IDLE:100,EMPTY:100,"
                    + "MIX:50,SMART:50,VAN:50,IDLE:50,EMPTY:50,"
                    + "BM:8,BM:4,BM:2,BM:1";
    /** Room layout relative to the test origin. */
    private static final int ROOM_X = -40,
                             ROOM_Z = -24,
                             SIZE_X = 112,
                             SIZE_Z = 64,
                             FLOOR_Y = 1,
                             TOP_Y = 7,
                             PER_PLAYER = 50,
                             IDLE_TICKS = 20,
                             BM_TICKS = 160;
    /** Marks bench-spawned mobs so onDeath tallies their causes of death. */
    private static final String BENCH_TAG = "szbench_mob";

    /** Copies the mod's arena template under the bench namespace so the gametest can load it. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Without -Dsz.bench the server start is left alone and no template is copied.
        if (!Boolean.getBoolean("sz.bench")) return;
        // Looks up the zenrovel arena template and, if it is present, moves its contents through a
        // fresh CompoundTag into a template of the same path under NAMESPACE; when it is absent
        // nothing is copied.
        var manager = event.getServer().m_236738_();
        manager.m_230407_(new ResourceLocation("zenrovel", "arena"))
                .ifPresent(template -> manager.m_230359_(new ResourceLocation(NAMESPACE, "arena"))
                        .m_246595_(BuiltInRegistries.f_256975_.m_255303_(), template.m_74618_(new CompoundTag())));
    }

    /**
     * Single entry point for the whole run; the timing work happens in Bench's event listeners,
     * not in this method.
     */
    @GameTest(templateNamespace = NAMESPACE, m_177046_ = "arena", m_177043_ = NAMESPACE,
              m_177042_ = 2_000_000, m_177045_ = false)
    public static void benchmark(GameTestHelper h) {
        // Without -Dsz.bench the method makes one helper call and returns, so no Bench is created
        // and nothing is written.
        if (!Boolean.getBoolean("sz.bench")) {h.m_177412_(); return;}
        var bench = new Bench(h);
        // Registering the instance lets its @SubscribeEvent methods receive tick and death events;
        // finish unregisters it again.
        MinecraftForge.EVENT_BUS.register(bench);
        // The check reads the volatile finished flag, which only finish sets, and carries the
        // message shown while the phases are still running.
        h.m_177361_(() -> h.m_246336_(bench.finished, "benchmark still running"));
    }

    /**
     * step drives BM through stepBloodMoon and passes any kind whose name NestBench.handles
     * accepts to NestBench. Every other kind follows the spawn, top-up and record path: EMPTY
     * spawns nothing, VAN and IDLE spawn brainless plain zombies, IDLE leaves them without a
     * target, SEALED also builds obsidian under each bunker, and MIX seeds its plan with a larger
     * composed group.
     */
    private enum Kind { EMPTY, IDLE, VAN, SMART, MIX, SEALED, BM,
                        NESTS, ROAM, DUSK, MAT, SITE, RPAPER, ROUT, CENSUS, RFIGHT, RLOGOUT,
                        WATER, FORGE, CATCHUP, SHOW, MINES, CROWS, TOWERS }
    /**
     * index is the position among the accepted spec entries, so a size that appears twice in the
     * list still gets a distinct label.
     */
    private record Phase(Kind kind, int n, boolean warm, int index, String opts) {
        /**
         * For example, SMART with n=100, opts "off" and index 7 gives "SMART:100:off#7"; with
         * empty opts the middle field is dropped, giving "SMART:100#7".
         */
        String label() {return kind + ":" + n + (opts.isEmpty() ? "" : ":" + opts) + "#" + index;}
        /**
         * Options are compared as whole '+'-separated tokens, so has("mem") does not match
         * "nomem".
         */
        boolean has(String opt) {return java.util.Arrays.asList(opts.split("\\+")).contains(opt);}
    }

    /**
     * One instance lives for the whole run as a state machine driven by the server tick events. It
     * advances one phase at a time and keeps per-phase lists that cleanup empties between phases.
     */
    public static final class Bench {
        private final GameTestHelper h;
        private final ServerLevel level;
        private final MinecraftServer server;
        private final BlockPos origin;
        private final List<Phase> phases = new ArrayList<>();
        private final NestBench nestBench;
        /**
         * Ticks after the spawn before recording begins; defaults to 100 and is read once per run.
         */
        private final int warmTicks = Integer.getInteger("sz.bench.warm", 100);
        /**
         * Number of samples recorded per non-BM phase, and so the length of the sample arrays; BM
         * phases use BM_TICKS instead.
         */
        private final int recTicks = Integer.getInteger("sz.bench.rec", 400);
        /**
         * Relative path, so with the default the files land in a szbench folder under the server's
         * working directory.
         */
        private final Path outDir = Path.of(System.getProperty("sz.bench.out", "szbench"));
        /**
         * Set only by finish; volatile because the gametest check polls it.
         */
        volatile boolean finished;
        /**
         * Starts at -1 so the first step moves it to 0.
         */
        private int phaseIndex = -1;
        /**
         * Null between phases; the next step then builds the following phase instead of sampling.
         */
        @Nullable private Phase phase;
        private int phaseTick;
        /**
         * levelNs is zeroed at every server tick start, so a tick in which this level does not
         * tick records 0 rather than the previous value.
         */
        private long tickStart, levelStart, levelNs;
        private final List<ServerPlayer> players = new ArrayList<>();
        /**
         * mobs, slotSpawn and slotPlayer are parallel lists: index i in each describes the same
         * slot, and topUp replaces entries in place to keep them aligned.
         */
        private final List<Mob> mobs = new ArrayList<>();
        /** The spawn each mob was created from; top-up respawns replay it. */
        private final List<BloodMoonWaves.Spawn> slotSpawn = new ArrayList<>();
        /**
         * Index into players of the fake player whose bunker the slot's mob surrounds.
         */
        private final List<Integer> slotPlayer = new ArrayList<>();
        /** Hold mob pressure constant by respawning dead mobs in their slot. */
        private final boolean topUp = !"false".equalsIgnoreCase(System.getProperty("sz.bench.topup"));
        /**
         * Fixed seed 4242 so respawn positions repeat between runs. It is never reseeded, so its
         * sequence carries on across phases.
         */
        private final RandomSource topUpRandom = RandomSource.m_216335_(4242);
        /**
         * Keys are "<damage source id>/<attacker type path>", counted only while recording; the
         * TreeMap keeps the logged order stable.
         */
        private final Map<String, Integer> deaths = new TreeMap<>();
        /**
         * Counts only respawns made while recording, and resets in cleanup.
         */
        private int respawned;
        private long[] serverNs = new long[0], levelTickNs = new long[0];
        /**
         * bmSpawnTick stays -1 until the blood moon reaches wave 6; after that it holds the sample
         * index where wave 6 was first seen.
         */
        private int samples, bmSpawnTick = -1, bmSpawned;
        /**
         * SmartNavigation counters are global, so their values at recording start are saved and
         * report subtracts them.
         */
        private long searchesAtStart, memoHitsAtStart;
        private long recStartMillis;
        /**
         * Values captured before any phase changes them; finish writes them back.
         */
        private final Difficulty oldDifficulty;
        private final boolean oldMobSpawning, oldMobGriefing;
        private final int oldMoons;
        private final long oldMoonDay, oldWarnedDay;
        /**
         * Holds {collection count, collection ms} from gcTotals at recording start, so report can
         * give GC activity for the recorded window only.
         */
        private long[] gcAtStart = new long[2];

        Bench(GameTestHelper h) {
            this.h = h; this.level = h.m_177100_(); this.server = level.m_7654_();
            this.origin = h.m_177449_(BlockPos.f_121853_);
            // Blood-moon fields are read before any phase forces or stops a moon.
            BloodMoonData state = BloodMoonData.get(level);
            oldDifficulty = level.m_46791_();
            oldMobSpawning = level.m_46469_().m_46207_(GameRules.f_46134_);
            oldMobGriefing = level.m_46469_().m_46207_(GameRules.f_46132_);
            oldMoons = state.moons; oldMoonDay = state.moonDay; oldWarnedDay = state.warnedDay;
            // NestBench shares this class's log and file appender, so its results land in the same
            // files.
            nestBench = new NestBench(h, Bench::log, this::append);
            // An empty property, or a bare -Dsz.bench.phases=true, falls back to DEFAULT_PHASES.
            String spec = System.getProperty("sz.bench.phases", "");
            if (spec.isBlank() || spec.equalsIgnoreCase("true")) spec = DEFAULT_PHASES;
            int i = 0;
            // Entries with fewer than two fields are skipped without using an index. An unknown
            // kind or a non-numeric count throws here and stops construction. For example
            // "smart:100:off+nomem" becomes SMART, n=100, opts "off+nomem", warm=false.
            for (String part : spec.split(",")) {
                String[] q = part.trim().split(":");
                if (q.length >= 2) {
                    String opts = q.length > 2 ? q[2].toLowerCase(Locale.ROOT) : "";
                    phases.add(new Phase(Kind.valueOf(q[0].toUpperCase(Locale.ROOT)), Integer.parseInt(q[1]),
                            java.util.Arrays.asList(opts.split("\\+")).contains("warm"), i++, opts));
                }
            }
            // A directory that cannot be created aborts the run before any phase starts.
            try {Files.createDirectories(outDir);} catch (IOException e) {throw new UncheckedIOException(e);}
            // Turns off the rule saved as oldMobSpawning before the first phase; setUpScene sets
            // it again for each phase.
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
            log("start: " + phases.size() + " phases, warm=" + warmTicks + " rec=" + recTicks
                    + " origin=" + origin.m_123344_()
                    + " cpus=" + Runtime.getRuntime().availableProcessors()
                    + " maxHeapMB=" + Runtime.getRuntime().maxMemory() / (1 << 20));
        }

        /**
         * HIGHEST priority so the start stamp is taken before other mods' tick-start listeners,
         * which are then counted in dt.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onServerTickStart(TickEvent.ServerTickEvent event) {
            if (event.phase == TickEvent.Phase.START) {tickStart = System.nanoTime(); levelNs = 0;}
        }

        /**
         * Only this test level is timed; other dimensions' ticks count towards the server time
         * alone.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onLevelTickStart(TickEvent.LevelTickEvent event) {
            if (event.phase == TickEvent.Phase.START && event.level == level) levelStart = System.nanoTime();
        }

        /**
         * LOWEST priority puts other listeners' end-of-level work inside the measured window.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onLevelTickEnd(TickEvent.LevelTickEvent event) {
            if (event.phase == TickEvent.Phase.END && event.level == level) levelNs = System.nanoTime() - levelStart;
        }

        /**
         * LOWEST priority lets dt include the other end-of-tick listeners. Once finished is set,
         * the remaining events before unregistration are ignored.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onServerTickEnd(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || finished) return;
            long dt = System.nanoTime() - tickStart;
            // Any runtime failure ends the whole run, not just the phase: the scene is cleared and
            // the saved settings are restored so the server is not left altered.
            try {step(dt);} catch (RuntimeException e) {ZenroVel.LOGGER.error("SZBENCH failed", e); cleanup(); finish();}
        }

        /**
         * Advances by one tick of the current phase. The tick that builds a phase is never
         * sampled; its dt includes the scene setup cost.
         */
        private void step(long dt) {
            if (phase == null) {
                if (++phaseIndex >= phases.size()) {finish(); return;}
                phase = phases.get(phaseIndex); phaseTick = 0; samples = 0; bmSpawnTick = -1; bmSpawned = 0;
                // BM phases record a fixed BM_TICKS samples; every other kind records recTicks.
                int rows = phase.kind == Kind.BM ? BM_TICKS : recTicks;
                serverNs = new long[rows]; levelTickNs = new long[rows];
                setUpScene();
                return;
            }
            // The first tick after setup is phaseTick 1, so the spawn tick is exactly IDLE_TICKS
            // ticks later.
            phaseTick++;
            // NestBench phases run their own lifecycle.
            if (NestBench.handles(phase.kind.name())) {
                // nestBench.step returns true when its phase is done; phase is then cleared so the
                // next tick builds the next one.
                if (nestBench.step(dt)) {nestBench.cleanup(); phase = null;}
                return;
            }
            if (phase.kind == Kind.BM) {stepBloodMoon(dt); return;}
            // The spawn tick returns at once, so top-up and recording never run on it.
            if (phaseTick == IDLE_TICKS) {spawnZombies(); return;}
            // Top-up runs during warm-up and recording alike, so warm-up absorbs the churn of
            // early deaths.
            if (phaseTick > IDLE_TICKS) topUp();
            // With the defaults (warm 100, rec 400), mobs spawn at tick 20, the snapshots are
            // taken at tick 120, samples cover ticks 121 to 520, and the report is written on tick
            // 520.
            if (phaseTick == IDLE_TICKS + warmTicks) {
                // Wall-clock epoch of the recording start goes to the log.
                recStartMillis = System.currentTimeMillis();
                gcAtStart = gcTotals();
                searchesAtStart = SmartNavigation.searches; memoHitsAtStart = SmartNavigation.memoHits;
                log("rec-start " + phase.label() + " epochMs=" + recStartMillis + " " + worldStats());
            }
            // The length check stops sampling once the array is full, in case report leaves phase
            // set.
            if (phaseTick > IDLE_TICKS + warmTicks && samples < serverNs.length) {
                serverNs[samples] = dt; levelTickNs[samples] = levelNs; samples++;
                if (samples == serverNs.length) {
                    log("rec-end " + phase.label() + " epochMs=" + System.currentTimeMillis());
                    // report must run before cleanup, because it reads mobs, players, deaths and
                    // respawned, which cleanup clears.
                    report(); cleanup(); phase = null;
                }
            }
        }

        /**
         * Blood-moon timeline: nothing happens for IDLE_TICKS ticks, a forced moon starts on that
         * tick, and every later tick is sampled with no warm-up until BM_TICKS samples exist.
         */
        private void stepBloodMoon(long dt) {
            if (phaseTick == IDLE_TICKS) {
                // The test spawn bounds 6 and 13 stay in place until cleanup resets them to -1.
                BloodMoon.testSpawnMin = 6; BloodMoon.testSpawnMax = 13; BloodMoon.forceStart(level);
                BloodMoonData state = BloodMoonData.get(level);
                // Puts the moon at wave 5 with an empty wave list and a start 10000 ticks back, so
                // the change to wave 6 falls inside the recording.
                state.moons = 5; state.forced = false; state.wave = 5; state.waveSize = 0;
                state.waveMobs.clear(); state.waveStart = level.m_46467_() - 10000L;
                return;
            }
            if (phaseTick <= IDLE_TICKS || samples >= serverNs.length) return;
            // Snapshots are taken on the first sample rather than on a fixed tick, because this
            // path has no warm-up tick to take them on.
            if (samples == 0) {gcAtStart = gcTotals(); searchesAtStart = SmartNavigation.searches;
                memoHitsAtStart = SmartNavigation.memoHits; log("rec-start " + phase.label()
                        + " epochMs=" + System.currentTimeMillis());}
            serverNs[samples] = dt; levelTickNs[samples] = levelNs;
            BloodMoonData state = BloodMoonData.get(level);
            // Records the first sample at which wave 6 is seen; for example, if the wave changes
            // during the third recorded tick, bmSpawnTick is 2.
            if (bmSpawnTick < 0 && state.wave == 6) bmSpawnTick = samples;
            // Keeps the largest waveSize seen, because the wave can grow over several ticks.
            if (state.wave == 6) bmSpawned = Math.max(bmSpawned, state.waveSize);
            samples++;
            if (samples == serverNs.length) {
                log("rec-end " + phase.label() + " epochMs=" + System.currentTimeMillis());
                report(); cleanup(); phase = null;
            }
        }

        /**
         * Only the rules, difficulty and blood-moon fields saved in the constructor are restored.
         * Scene cleanup happens at the end of each phase or on the failure path before this is
         * called.
         */
        private void finish() {
            finished = true;
            MinecraftForge.EVENT_BUS.unregister(this);
            server.m_129827_(oldDifficulty, true);
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(oldMobSpawning, server);
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(oldMobGriefing, server);
            BloodMoonData state = BloodMoonData.get(level);
            state.moons = oldMoons; state.moonDay = oldMoonDay; state.warnedDay = oldWarnedDay;
            state.forced = false; state.wave = 0; state.m_77762_();
            log("done");
        }

        /**
         * For BM, n is the player count. Otherwise it is the ceiling of n/50 with a minimum of
         * one, so EMPTY:50 and MIX:50 get 1 player, 120 gets 3 and 400 gets 8.
         */
        private int playersFor(Phase phase) {return phase.kind == Kind.BM ? phase.n : Math.max(1, (phase.n + PER_PLAYER - 1) / PER_PLAYER);}

        /** Bunker centre for a player slot: four bunkers per row, two rows. */
        private static int[] bunker(int player) {return new int[]{14 + 28 * (player % 4), 16 + 32 * (player / 4)};}

        /**
         * Converts room coordinates to world positions; abs(0, 1, 0) is origin offset by (-40, 1,
         * -24).
         */
        private BlockPos abs(int x, int y, int z) {return origin.m_7918_(ROOM_X + x, y, ROOM_Z + z);}

        /**
         * Clearing first removes the previous phase's leftovers, even when that phase ended
         * through an exception.
         */
        private void setUpScene() {
            long started = System.nanoTime();
            cleanup();
            // NestBench phases build their own scene.
            if (NestBench.handles(phase.kind.name())) {
                // NestBench phases get the same rules, difficulty and weather, but skip the time
                // change and the arena rebuild.
                level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
                level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, server);
                server.m_129827_(Difficulty.NORMAL, true);
                level.m_8606_(1_000_000, 0, false, false); // clear weather for 1M ticks
                nestBench.setUp(phase.kind.name(), phase.n, phase.label(), phase.opts());
                return;
            }
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, server);
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, server);
            server.m_129827_(Difficulty.NORMAL, true);
            level.m_8615_(18_000);
            level.m_8606_(1_000_000, 0, false, false); // clear weather for 1M ticks
            // Reset test overrides a previous phase may have left behind.
            SZConfig.testRoles = null; SZConfig.testBreaking = null; SZConfig.testDropBlocks = null;
            SZConfig.testSiegeAnyTarget = false;
            SZConfig.testNoBrains = false;
            // "off" disables both the node cache and path memory, "nomem" disables path memory
            // only, and "noclimb" forces ladder climbing off; without it the override is null.
            CachingWalkNodeEvaluator.testUncached = phase.has("off");
            PathMemory.testDisabled = phase.has("off") || phase.has("nomem");
            SZConfig.testClimbLadders = phase.has("noclimb") ? Boolean.FALSE : null;
            // The room and all eight bunkers are rebuilt in every phase, whatever the player
            // count, so each phase starts from the same geometry. Only blocks that differ are
            // written, so blocksChanged shows how much the previous phase altered.
            int changed = buildRoom();
            for (int d = 0; d < 8; d++) changed += buildBunker(bunker(d), phase.kind == Kind.SEALED);
            int count = playersFor(phase);
            for (int i = 0; i < count; i++) {
                int[] bunker = bunker(i);
                BlockPos at = abs(bunker[0], FLOOR_Y + 1, bunker[1]);
                // Each fake player gets a random UUID per phase and is placed at the centre of its
                // bunker's floor block.
                ServerPlayer fake = FakePlayerFactory.get(level, new GameProfile(
                        UUID.randomUUID(), "szbench" + i));
                fake.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                level.m_8834_(fake);
                players.add(fake);
            }
            log("phase " + phase.label() + " scene: players=" + count + " blocksChanged=" + changed
                    + " setupMs=" + (System.nanoTime() - started) / 1_000_000
                    + " " + worldStats());
        }

        /**
         * Resets the room to barrier walls, floor and ceiling around a dirt floor two blocks thick
         * with air above. The outer loops run from -1 to SIZE, giving a one-block shell around the
         * 112 by 64 interior.
         */
        private int buildRoom() {
            BlockState barrier = Blocks.f_50375_.m_49966_(), dirt = Blocks.f_50493_.m_49966_(),
                    air = Blocks.f_50016_.m_49966_();
            int changed = 0;
            var pos = new BlockPos.MutableBlockPos();
            // Pass 0 writes only shell blocks and pass 1 only interior blocks, so the enclosure is
            // complete before the inside changes.
            for (int pass = 0; pass < 2; pass++) { // shell first, then the interior
                for (int x = -1; x <= SIZE_X; x++) for (int z = -1; z <= SIZE_Z; z++) {
                    boolean boundary = x == -1 || z == -1 || x == SIZE_X || z == SIZE_Z;
                    for (int y = -1; y <= TOP_Y + 1; y++) {
                        boolean shell = boundary || y == -1 || y == TOP_Y + 1;
                        if (shell != (pass == 0)) continue;
                        pos.m_122178_(origin.m_123341_() + ROOM_X + x, origin.m_123342_() + y,
                                origin.m_123343_() + ROOM_Z + z);
                        // The test origin block itself is never overwritten.
                        if (pos.equals(origin)) continue;
                        // Interior layers y 0 and 1 become dirt and y 2 to 7 become air; every
                        // shell position becomes barrier.
                        BlockState want = shell ? barrier : y <= FLOOR_Y ? dirt : air;
                        if (level.m_8055_(pos) != want) {level.m_7731_(pos, want, 18); changed++;}
                    }
                }
            }
            return changed;
        }

        /**
         * Builds a 5 by 5 obsidian bunker around the centre: a ring wall at offset 2, a roof at y
         * 5, and air inside. Open bunkers start at y 2 and rest on the room's dirt; sealed ones
         * also fill y 0 and 1 with obsidian under the whole footprint.
         */
        private int buildBunker(int[] bunker, boolean sealed) {
            BlockState obsidian = Blocks.f_50080_.m_49966_();
            int changed = 0;
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                boolean wall = Math.abs(x) == 2 || Math.abs(z) == 2;
                for (int y = sealed ? 0 : 2; y <= 5; y++) {
                    BlockPos pos = abs(bunker[0] + x, y, bunker[1] + z);
                    boolean shell = wall || y == 5 || y <= FLOOR_Y;
                    BlockState want = shell ? obsidian : Blocks.f_50016_.m_49966_();
                    if (level.m_8055_(pos) != want) {level.m_7731_(pos, want, 18); changed++;}
                }
            }
            return changed;
        }

        /**
         * The seed is built before the EMPTY check, and for EMPTY it is unused. For MIX:200 it is
         * 1000*200 + 4 = 200004.
         */
        private void spawnZombies() {
            long started = System.nanoTime();
            // Fixed seed per phase size and kind, for repeatability.
            RandomSource source = RandomSource.m_216335_(1000L * phase.n + phase.kind.ordinal());
            if (phase.kind == Kind.EMPTY) return;
            // VAN and IDLE spawn plain zombies without brains.
            boolean vanilla = phase.kind == Kind.VAN || phase.kind == Kind.IDLE;
            // testNoBrains is on only while vanilla kinds spawn, and is turned off again after the
            // loop.
            SZConfig.testNoBrains = vanilla;
            if (!vanilla) {
                // Non-vanilla kinds need a running moon for their bloodmoon tags; nextWaveAt is
                // set to Long.MAX_VALUE so it is never reached during the phase.
                BloodMoon.forceStart(level); BloodMoonData.get(level).nextWaveAt = Long.MAX_VALUE;
            }
            long day = level.m_46468_() / 24000L;
            int remaining = phase.n;
            // Each player takes up to 50 mobs; for n=120 the three players get 50, 50 and 20. Each
            // player gets a fresh composition, and only its first entries are used.
            for (int p = 0; p < players.size() && remaining > 0; p++, remaining -= PER_PLAYER) {
                ServerPlayer player = players.get(p);
                List<BloodMoonWaves.Spawn> plan = composition(phase.kind, source);
                for (int i = 0; i < Math.min(PER_PLAYER, remaining); i++) {
                    BloodMoonWaves.Spawn spec = plan.get(i);
                    Mob created = spawnOne(spec, ringPos(p, source), player, day, vanilla, source);
                    // A failed spawn gets no slot, so the spawned count can fall short of n.
                    if (created != null) {mobs.add(created); slotSpawn.add(spec); slotPlayer.add(p);}
                }
            }
            SZConfig.testNoBrains = false;
            // smart counts the spawned mobs that have a ZombieMind.
            long smart = mobs.stream().filter(m -> ZombieMind.get(m) != null).count();
            log("phase " + phase.label() + " spawned=" + mobs.size() + " smart=" + smart
                    + " spawnMs=" + (System.nanoTime() - started) / 1_000_000 + " mix=" + mixOf(mobs));
        }

        /**
         * Picks a uniform angle and a radius in [7, 13) around the bunker centre, then floors it
         * to a block on the floor surface. For example, player 0 at angle 0 and radius 10 gives
         * room x = floor(14.5 + 10) = 24.
         */
        private BlockPos ringPos(int player, RandomSource random) {
            int[] bunker = bunker(player);
            double angle = random.m_188500_() * Math.PI * 2;
            double radius = 7 + random.m_188500_() * 6;
            return abs(Mth.m_14107_(bunker[0] + 0.5 + Math.cos(angle) * radius), FLOOR_Y + 1,
                    Mth.m_14107_(bunker[1] + 0.5 + Math.sin(angle) * radius));
        }

        /** Respawns dead non-sapper mobs on a 7-13 block ring around their player's bunker. */
        private void topUp() {
            // Skipped when disabled, and in EMPTY phases, which never fill mobs.
            if (!topUp || mobs.isEmpty()) return;
            boolean vanilla = phase.kind == Kind.VAN || phase.kind == Kind.IDLE;
            long day = level.m_46468_() / 24000L;
            boolean recording = phaseTick > IDLE_TICKS + warmTicks;
            SZConfig.testNoBrains = vanilla;
            for (int i = 0; i < mobs.size(); i++) {
                // Slots whose mob is still alive are left alone, and sapper slots never respawn,
                // so their numbers can only fall.
                if (mobs.get(i).m_6084_() || slotSpawn.get(i).type() == ModEntities.SAPPER.get()) continue;
                int player = slotPlayer.get(i);
                // Replays the slot's original spawn spec near the same player, using topUpRandom
                // so the phase's own seed sequence is untouched.
                Mob created = player < players.size()
                        ? spawnOne(slotSpawn.get(i), ringPos(player, topUpRandom), players.get(player), day, vanilla, topUpRandom)
                        : null;
                // On success the slot is reused in place; if spawning fails, the dead mob stays in
                // the slot and the spawn is tried again next tick.
                if (created != null) {mobs.set(i, created); if (recording) respawned++;}
            }
            SZConfig.testNoBrains = false;
        }

        @SubscribeEvent
        public void onDeath(LivingDeathEvent event) {
            // Only tagged bench mobs are counted, and only after recording starts, so warm-up
            // deaths are left out.
            if (phase == null || !event.getEntity().getPersistentData().m_128471_(BENCH_TAG)
                    || phaseTick <= IDLE_TICKS + warmTicks) return;
            DamageSource source = event.getSource();
            // With no attacker the cause is "-"; for example a death from a source with no entity
            // yields "<source id>/-".
            String cause = source.m_7639_() == null ? "-"
                    : ForgeRegistries.ENTITY_TYPES.getKey(source.m_7639_().m_6095_()).m_135815_();
            deaths.merge(source.m_19385_() + "/" + cause, 1, Integer::sum);
        }

        /**
         * Vanilla kinds get exactly 50 plain zombies with no role. MIX starts with one compose(5,
         * 6) group, and every other kind starts empty; both then add compose(1, 2) groups until
         * there are at least 50 entries. The list can exceed 50, and callers use only its first
         * entries.
         */
        private static List<BloodMoonWaves.Spawn> composition(Kind kind, RandomSource source) {
            List<BloodMoonWaves.Spawn> spawns = new ArrayList<>();
            if (kind == Kind.VAN || kind == Kind.IDLE) { // plain zombies only
                for (int i = 0; i < PER_PLAYER; i++) spawns.add(new BloodMoonWaves.Spawn(EntityType.f_20501_, null));
            } else {
                if (kind == Kind.MIX) spawns.addAll(BloodMoonWaves.compose(5, 6, source));
                while (spawns.size() < PER_PLAYER)
                    spawns.addAll(BloodMoonWaves.compose(1, 2, source));
            }
            return spawns;
        }

        @Nullable
        private Mob spawnOne(BloodMoonWaves.Spawn spec, BlockPos pos, ServerPlayer player, long day,
                             boolean vanilla, RandomSource source) {
            // Returns null when the type cannot create an entity; callers then skip the slot.
            Mob mob = (Mob) spec.type().m_20615_(level);
            if (mob == null) return null;
            mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, source.m_188501_() * 360, 0);
            // Non-vanilla mobs are tagged as wave 6 of the current moon, tied to their player,
            // with the role marked as already rolled.
            if (!vanilla) {
                BloodMoonData state = BloodMoonData.get(level);
                mob.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
                mob.getPersistentData().m_128356_("zenrovel_bloodmoon_day", state.moonDay);
                mob.getPersistentData().m_128405_("zenrovel_bloodmoon_wave", 6);
                mob.getPersistentData().m_128362_("zenrovel_bloodmoon_player", player.m_20148_());
                mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
            }
            // Spawn finalisation runs before the role loadout, so the role gear is applied
            // afterwards, and only to Zombie instances with a role whose checked stack is empty.
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            if (!vanilla && spec.role() != null && mob instanceof Zombie && mob.m_21205_().m_41619_())
                Roles.equip(mob, Roles.loadoutFor(spec.role(), source, day), level.m_46791_());
            mob.m_21530_(); // never despawn
            // The tag lets onDeath separate bench mobs from anything else dying in the level.
            mob.getPersistentData().m_128379_(BENCH_TAG, true);
            level.m_47205_(mob);
            // IDLE mobs get no target, which keeps them idle; every other kind is aimed at its
            // slot's player.
            if (phase.kind != Kind.IDLE) mob.m_6710_(player);
            // Registers the mob with its player in the blood-moon state, matching the tags set
            // above.
            if (!vanilla) BloodMoonData.get(level).track(mob.m_20148_(), player.m_20148_());
            return mob;
        }

        /**
         * Zombies of the plain zombie type that have a ZombieMind are counted as "zombie/<role
         * key>"; everything else is counted by registry path. Spaces are stripped so the map
         * prints as one token.
         */
        private static String mixOf(List<Mob> mobs) {
            Map<String, Integer> exact = new TreeMap<>();
            for (Mob mob : mobs) {
                String family = mob.m_6095_() == EntityType.f_20501_ && ZombieMind.get(mob) != null
                        ? "zombie/" + Role.of(mob).key()
                        : ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).m_135815_();
                exact.merge(family, 1, Integer::sum);
            }
            return exact.toString().replace(" ", "");
        }

        /**
         * Must stay safe to call with nothing set up, because setUpScene and the failure path both
         * call it first.
         */
        private void cleanup() {
            nestBench.cleanup();
            // Discards every non-player entity in a box around the room, including dropped items
            // and mobs. Fake players are removed separately because the filter skips them.
            AABB area = new AABB(abs(-2, FLOOR_Y - 3, -2), abs(SIZE_X + 2, TOP_Y + 3, SIZE_Z + 2)).m_82400_(32);
            for (Entity entity : level.m_6249_(null, area, e -> !(e instanceof Player))) entity.m_146870_();
            for (ServerPlayer player : players)
                if (!player.m_213877_()) level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            // deaths and respawned are cleared here, so report must run before cleanup.
            players.clear(); mobs.clear(); slotSpawn.clear(); slotPlayer.clear();
            deaths.clear(); respawned = 0;
            // Stops any forced moon and resets the test spawn bounds and path overrides to their
            // defaults.
            BloodMoon.forceStop(level); BloodMoon.testSpawnMin = -1; BloodMoon.testSpawnMax = -1;
            SZConfig.testNoBrains = false;
            CachingWalkNodeEvaluator.testUncached = false;
            PathMemory.testDisabled = false;
            SZConfig.testClimbLadders = null;
        }

        /**
         * Appends one row per sample to ticks.csv in raw nanoseconds, and one summary row per
         * phase in milliseconds.
         */
        private void report() {
            int n = samples;
            double[] server = new double[n], level = new double[n];
            for (int i = 0; i < n; i++) {server[i] = serverNs[i] / 1e6; level[i] = levelTickNs[i] / 1e6;}
            StringBuilder csv = new StringBuilder();
            for (int i = 0; i < n; i++)
                csv.append(phase.label()).append(',').append(i).append(',')
                        .append(serverNs[i]).append(',').append(levelTickNs[i]).append('\n');
            append("ticks.csv", "phase,tick,server_ns,level_ns\n", csv.toString());
            long[] gc = gcTotals();
            // Ticks over the 50 ms budget.
            int lag = 0;
            // Counts ticks over the 50 ms budget of a 20 tps server.
            for (double v : server) if (v > 50.0) lag++;
            String base = String.format(Locale.ROOT,
                    "%d,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d",
                    n, mean(server), pct(server, 50), pct(server, 95), max(server), mean(level),
                    lag, gc[0] - gcAtStart[0], gc[1] - gcAtStart[1]);
            // searches and memoHits are deltas over the recording; pathChecks and
            // pathCheckFailures are written as running totals.
            String tail = " searches=" + (SmartNavigation.searches - searchesAtStart)
                    + " memoHits=" + (SmartNavigation.memoHits - memoHitsAtStart)
                    + " pathChecks=" + SmartNavigation.checks
                    + " pathCheckFailures=" + SmartNavigation.checkFailures;
            String extra;
            // With n = 160 and bmSpawnTick = 30: baseline covers samples 0-29, the spike is sample
            // 30, next20 covers 31-50 and the tail covers 51-130. Indices are clamped to n, so a
            // late spawn gives empty ranges and NaN.
            if (phase.kind == Kind.BM) {
                int spawn = bmSpawnTick;
                // The baseline needs at least one sample before the spawn; a spawn at sample 0
                // gives NaN.
                double baseline = spawn > 0 ? mean(Arrays.copyOfRange(server, 0, spawn)) : Double.NaN;
                double spike = spawn >= 0 ? server[spawn] : Double.NaN;
                double after20 = spawn >= 0 ? mean(Arrays.copyOfRange(server, Math.min(n, spawn + 1), Math.min(n, spawn + 21))) : Double.NaN;
                double card = spawn >= 0 ? max(Arrays.copyOfRange(server, Math.min(n, spawn + 1), Math.min(n, spawn + 21))) : Double.NaN;
                double tail20 = spawn >= 0 ? mean(Arrays.copyOfRange(server, Math.min(n, spawn + 21), Math.min(n, spawn + 101))) : Double.NaN;
                // Spaces and commas are replaced so the failure text stays inside the single extra
                // column.
                String failure = BloodMoon.lastSpawnFailure.replace(' ', '_').replace(',', ';');
                extra = String.format(Locale.ROOT,
                        "spawnTick=%d spawned=%d spawnTickMs=%.2f beforeMeanMs=%.3f next20MeanMs=%.2f next20MaxMs=%.2f next21to100MeanMs=%.2f lastFailure=%s",
                        spawn, bmSpawned, spike, baseline, after20, card, tail20, failure) + tail;
            } else {
                // Only living mobs are classed: mobs without a ZombieMind count as "vanilla", the
                // rest by their debug activity name.
                Map<String, Integer> activity = new TreeMap<>();
                int alive = 0, attacking = 0;
                for (Mob mob : mobs) {
                    if (!mob.m_6084_()) continue;
                    alive++;
                    ZombieMind mind = ZombieMind.get(mob);
                    activity.merge(mind == null ? "vanilla" : DebugLabels.activity(mob, mind).name(), 1, Integer::sum);
                    // atPrey counts living mobs whose target is closer than 2.5 blocks.
                    if (mob.m_5448_() != null && mob.m_20270_(mob.m_5448_()) < 2.5) attacking++;
                }
                int[] worldChanges = worldChanges();
                // Commas inside the maps become semicolons so the whole extra text stays one CSV
                // field.
                extra = String.format(Locale.ROOT,
                        "alive=%d atPrey=%d dug=%d scaffold=%d respawned=%d %s activities=%s deaths=%s",
                        alive, attacking, worldChanges[0], worldChanges[1], respawned, worldStats(),
                        activity.toString().replace(" ", "").replace(",", ";"),
                        deaths.toString().replace(" ", "").replace(",", ";")) + tail;
            }
            // The header is written only when the file does not exist yet, so repeated runs append
            // to the same table.
            append("summary.csv", "phase,kind,n,players,ticks,mean_ms,median_ms,p95_ms,max_ms,"
                            + "level_mean_ms,lag_ticks_over_50ms,gc_count,gc_ms,extra\n",
                    phase.label() + "," + phase.kind + "," + phase.n + "," + players.size() + "," + base + "," + extra + "\n");
            log("result " + phase.label() + " players=" + players.size()
                    + " [ticks,mean,median,p95,max,levelMean,lag>50,gcCount,gcMs]=" + base + " " + extra);
        }

        /**
         * Adds up every collector; a count or time reported as -1 (unavailable) counts as 0.
         */
        private static long[] gcTotals() {
            long collections = 0, milliseconds = 0;
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                collections += Math.max(0, bean.getCollectionCount());
                milliseconds += Math.max(0, bean.getCollectionTime());
            }
            return new long[]{collections, milliseconds};
        }

        /**
         * Counts every entity in the level, not just those in the room, along with chunk-loading
         * pressure.
         */
        private String worldStats() {
            int entities = 0, mobs = 0;
            for (Entity entity : level.m_8583_()) {entities++; if (entity instanceof Mob) mobs++;}
            return "levelEntities=" + entities + " levelMobs=" + mobs
                    + " loadedChunks=" + level.m_7726_().m_8482_()
                    + " pendingChunkTasks=" + level.m_7726_().m_8480_();
        }

        /**
         * Scans the room interior from y 0 to 7. dug counts floor-layer blocks (y 0-1) that are no
         * longer dirt, and scaffold counts ROTTEN_SCAFFOLD blocks anywhere in that range.
         */
        private int[] worldChanges() {
            int dug = 0, scaffold = 0;
            var pos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < SIZE_X; x++) for (int z = 0; z < SIZE_Z; z++) for (int y = FLOOR_Y - 1; y <= FLOOR_Y + 6; y++) {
                pos.m_122178_(origin.m_123341_() + ROOM_X + x, origin.m_123342_() + y, origin.m_123343_() + ROOM_Z + z);
                BlockState state = level.m_8055_(pos);
                if (y <= FLOOR_Y && !state.m_60713_(Blocks.f_50493_)) dug++;
                if (state.m_60713_(ModBlocks.ROTTEN_SCAFFOLD.get())) scaffold++;
            }
            return new int[]{dug, scaffold};
        }

        /**
         * A write failure is logged and the row is lost, but the run continues.
         */
        private void append(String file, String header, String text) {
            Path path = outDir.resolve(file);
            try {
                if (!Files.exists(path))
                    Files.writeString(path, header, StandardCharsets.UTF_8);
                Files.writeString(path, text, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            } catch (IOException e) {ZenroVel.LOGGER.warn("SZBENCH can't write {}", path, e);}
        }

        /**
         * NaN for an empty array, so empty slices show up as NaN instead of 0.
         */
        private static double mean(double[] values) {
            if (values.length == 0) return Double.NaN;
            double total = 0; for (double value : values) total += value;
            return total / values.length;
        }

        /**
         * The first value seeds the result; an empty array gives NaN.
         */
        private static double max(double[] values) {
            double result = Double.NaN;
            for (double value : values) result = Double.isNaN(result) ? value : Math.max(result, value);
            return result;
        }

        /**
         * Nearest-rank percentile: for 400 samples, p95 takes index ceil(380) - 1 = 379 and p50
         * takes index 199, the lower of the two middle values.
         */
        private static double pct(double[] values, double percentile) {
            if (values.length == 0) return Double.NaN;
            double[] sorted = values.clone(); Arrays.sort(sorted);
            int index = (int) Math.ceil(percentile / 100 * sorted.length) - 1;
            return sorted[Mth.m_14045_(index, 0, sorted.length - 1)];
        }

        /**
         * The SZBENCH prefix marks every line from this harness and from NestBench in the server
         * log.
         */
        private static void log(String message) {ZenroVel.LOGGER.info("SZBENCH {}", message);}
    }
}
