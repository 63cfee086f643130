package com.zenrovel.test;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidRole;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    // A recruit adopted at a nest whose gate is not dug yet slips in: it joins the
    // sleepers, leaves the recruit job and gets no burrow.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_slip_in", m_177042_ = 700)
    public static void aRecruitAtAnUndugGateSlipsIn(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE);
            NestTestKit.watcher(h, 2, 13);
            NestTestKit.time(h, 6000L);
            // The helmet is put on before adoption, in the same way as the resident in the ground
            // test.
            Zombie recruit = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
            recruit.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The recruit is adopted while the gate is still undug, which is the case under test.
            NestRecruiting.adoptByCommand(level, n, recruit);
            UUID id = recruit.m_20148_();
            h.m_177361_(() -> {
                // The recruit counts as slipped in only if it has left the world and a sleeper
                // with its UUID is in the bank.
                NestBank.Sleeper s = NestManager.bank(level, n).sleepers.stream()
                        .filter(sl -> sl.uuid.equals(id)).findFirst().orElse(null);
                h.m_246336_(recruit.m_213877_() && s != null,
                        "The recruit at the gate of rock did not slip in: it is at "
                                + recruit.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                                + NestTestKit.describe(h, n));
                // A slipped-in sleeper must have left the recruit job and have burrow -1. This
                // line runs only once the check above has passed, so s is not null here.
                h.m_246336_(s.job != Job.RECRUIT && s.burrow == -1,
                        "The recruit that slipped in was not admitted (or got a burrow): "
                                + s.job + " " + s.burrow);
            });
        });
    }

    // nest add brings some newcomers out at the gate and keeps the rest as a reserve. It
    // also says why the rest wait, and says so when the live cap is full.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_add_spread", m_177042_ = 100)
    public static void nestAddSpreadsItsNewcomersAndSaysWhyTheRestWait(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestTestKit.watcher(h, 2, 13);
            NestLayout layout = NestManager.layout(n);
            BlockPos outside = layout.anchors().gateOutside;
            BlockPos inside = layout.anchors().gateInside;
            NestTestKit.CommandRun ten = NestTestKit.command(h,
                    "zenrovel nest add " + n.id + " 10 normal");
            List<Mob> out = NestTestKit.residents(level, n);
            // Of 10 newcomers, 2 come out at this young nest and the other 8 go into the reserve
            // as a count. So virtualTotal must equal 10 minus those out.
            h.m_246336_(ten.result() == 10 && out.size() == 2
                            // The rest stay as a number in the reserve.
                            && n.virtualTotal() == 10 - out.size(),
                    "nest add 10 at a young nest should bring 2 out at its gate and keep 8 in"
                            + " reserve: " + ten + ", out " + out.size() + NestTestKit.describe(h, n));
            h.m_246336_(out.stream().allMatch(m -> atGate(m.m_20182_(), outside, inside)),
                    "The newcomers did not come out at the gate");
            // The watcher is near, so the message about the rest coming out later must appear and
            // the message for a nest with nobody near must not.
            h.m_246336_(ten.has("zenrovel.command.nest.add.later")
                            && !ten.has("zenrovel.command.nest.add.away"),
                    "nest add should say that the rest come out later (a player is near): " + ten);

            // With the live cap at what is already out, nothing more spawns, and the command says so.
            SZConfig.testNestMaxLive = n.liveLoaded;
            NestTestKit.CommandRun capped = NestTestKit.command(h,
                    "zenrovel nest add " + n.id + " 2 normal");
            h.m_246336_(capped.result() == 2
                            && NestTestKit.residents(level, n).size() == out.size()
                            && capped.has("zenrovel.command.nest.add.capped")
                            && !capped.has("zenrovel.command.nest.add.away"),
                    "With the live cap full nest add should say so: " + capped);
            // The residents are removed before the test succeeds so that they do not stay in the
            // arena.
            NestTestKit.residents(level, n).forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    // A nest of one or two residents still digs: a lone resident becomes the worker, and of
    // two residents exactly one does.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_small_crew", m_177042_ = 100)
    public static void aNestOfOneOrTwoStillDigs(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestTestKit.watcher(h, 2, 13);
            NestLayout layout = NestManager.layout(n);
            Zombie first = NestTestKit.resident(h, n, 2, 5, null, Job.FORAGER);
            // An array, because the second resident is created inside a later step's lambda.
            Zombie[] second = new Zombie[1];
            h.m_177425_().m_177552_(() -> {
                // The survey must find work first, or assign would have nothing to hand out.
                NestConstruction.survey(level, n, layout, level.m_46467_());
                h.m_246336_(NestJobs.workAvailable(n),
                        "The young nest has no work while a player watches" + NestTestKit.describe(h, n));
            }).m_177562_(() -> {
                NestJobs.assign(level, n);
                h.m_246336_(NestTestKit.link(first).job == Job.WORKER,
                    "A nest's only resident should dig: " + NestTestKit.link(first).job);

            // Two residents: one of them works.
                second[0] = NestTestKit.resident(h, n, 2, 9, null, Job.FORAGER);
                NestJobs.assign(level, n);
            // Exactly one of the two residents may be a worker after assign runs again.
            long workers = List.of(first, second[0]).stream()
                    .filter(z -> NestTestKit.link(z).job == Job.WORKER).count();
            h.m_246336_(workers == 1L,
                    "Two residents should give one worker, not " + workers + ": "
                            + NestTestKit.link(first).job + " " + NestTestKit.link(second[0]).job);
                first.m_146870_();
                second[0].m_146870_();
            }).m_177543_();
        });
    }

    // A resident that comes out on the ground above a nest whose gate is not dug yet (on top
    // of a block of stone 16 high) still gets home.
    @GameTest(m_177046_ = "arena", m_177042_ = 900, m_177043_ = "sz_nest_entry_ground")
    public static void aResidentOnTheGroundAboveAnUndugPitGetsHome(GameTestHelper h) {
        setup(h);
        whenLoaded(h, new BoundingBox(2, 0, 20, 34, 0, 34), () -> {
            ServerLevel level = h.m_177100_();
            // The first layer above the ground, relative to the test.
            int ry = NestTestKit.surface(h, 2, 20, 34, 34) + 1 - h.m_177449_(BlockPos.f_121853_).m_123342_();
            // A floor over the site.
            BoundingBox floor = NestTestKit.sky(h, new BoundingBox(2, ry, 20, 34, ry, 34));
            // A block of stone 16 high over the east part of the site, where the nest lies.
            BoundingBox rock = NestTestKit.sky(h, new BoundingBox(16, ry + 1, 20, 34, ry + 16, 34));
            Nest n = NestManager.found(level, MiniPlan.at(
                            h.m_177449_(new BlockPos(24, ry + 1, 27)), Direction.EAST, 42L),
                    FoundReason.TEST);
            NestLayout layout = NestManager.layout(n);
            // Exactly one resident is held in reserve, so at most one can come out, and up[0]
            // names it.
            n.virtual.clear();
            n.virtual.put("minecraft:zombie#normal", 1);
            NestTestKit.forceTemp(n, NestTemp.HOT);

            BlockPos outside = layout.anchors().gateOutside;
            // The gate must sit at y ry+1 in world space, which is the foot of the stone. With no
            // burrow built, the resident has no dug way in.
            h.m_246336_(outside.m_123342_() == h.m_177449_(new BlockPos(0, ry + 1, 0)).m_123342_()
                            && !NestPopulation.anyBurrowBuilt(n, layout),
                    "The gate should lie at the foot of the stone, with no burrow built");

            // A watcher beside the site.
            ServerPlayer watcher = NestTestKit.watcher(h, 10, 31);
            watcher.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(10, ry + 1, 31))));

            // Holders of length one, because the lambdas can only capture effectively final
            // locals.
            Mob[] up = new Mob[1];
            Vec3[] first = new Vec3[1];
            h.m_177423_(() -> {
                // Only the first resident seen is recorded. Once up[0] is set, the list stays
                // empty and first[0] keeps the spot where it came out.
                List<Mob> out = up[0] == null ? NestTestKit.residents(level, n) : List.of();
                if (!out.isEmpty()) {
                    up[0] = out.get(0);
                    first[0] = up[0].m_20182_();
                    // The helmet is put on at once so the resident can stay outside long enough to
                    // be watched heading home.
                    up[0].m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
                }
            });
            // The first step only asserts that someone came out. The position check follows in a
            // later step, once first[0] is known to be set.
            h.m_177425_().m_177552_(() -> h.m_246336_(up[0] != null,
                    "Nobody came out of the young nest at night" + NestTestKit.describe(h, n))
            ).m_177562_(() -> {
            // It came out on top of the stone, above the gate's spot.
                double across = Math.hypot(first[0].f_82479_ - (outside.m_123341_() + 0.5),
                    first[0].f_82481_ - (outside.m_123343_() + 0.5));
                // The stone fills ry+1 through ry+16, so its top face is 16 above the gate's y of
                // ry+1. The resident must stand within 0.6 of the gate block's centre horizontally
                // and within 0.1 of that height.
                h.m_246336_(across <= 0.6
                            && Math.abs(first[0].f_82480_ - (outside.m_123342_() + 16)) < 0.1,
                    "The resident should have come out on the stone 16 above the gate's spot, not at "
                        + BlockPos.m_274446_(first[0]).m_121996_(outside).m_123344_());
                NestTestKit.time(h, 21800L);
            }).m_177552_(() -> {
            UUID id = up[0].m_20148_();
                h.m_246336_(up[0].m_213877_() && NestManager.bank(level, n).sleepers.stream()
                                .anyMatch(s -> s.uuid.equals(id)),
                        "The resident on the ground above the pit did not get home: it is "
                            + up[0].m_20183_().m_121996_(outside).m_123344_() + " from the gate's spot"
                            + NestTestKit.describe(h, n));
            }).m_177562_(() -> {
                // The stone and the floor are cleared again so that later tests in the same arena
                // do not start on them.
                NestTestKit.fill(level, rock, Blocks.f_50016_.m_49966_());
                NestTestKit.fill(level, floor, Blocks.f_50016_.m_49966_());
            }).m_177543_();
        });
    }

    // A config file that still holds the old default of 36 residents is migrated to 70,
    // once; a value the admin chose and a later version's file are left alone. The test
    // works on files in a temporary directory.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_pop_config", m_177042_ = 100)
    public static void configMigratesTheOldPopulationOnce(GameTestHelper h) {
        setup(h);
        // The default population caps per stage.
        h.m_246336_(SZConfig.NEST_MAX_RESIDENTS.getDefault() == 70
                        && Nest.basePopulationCap(1) == 20 && Nest.basePopulationCap(2) == 35
                        && Nest.basePopulationCap(3) == 50 && Nest.basePopulationCap(4) == 70
                        && Nest.baseStagePopulation(2) == 8 && Nest.baseStagePopulation(3) == 14
                        && Nest.baseStagePopulation(4) == 20,
                "The population defaults: maxResidents " + SZConfig.NEST_MAX_RESIDENTS.getDefault()
                        + ", caps " + Nest.basePopulationCap(1) + " / " + Nest.basePopulationCap(2)
                        + " / " + Nest.basePopulationCap(3) + " / " + Nest.basePopulationCap(4));
        // The server's own config file is at the current version.
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                        && SZConfig.SPEC.getSpec().contains("internal.configVersion"),
                "The server's config file was not migrated: version " + SZConfig.CONFIG_VERSION.get());

        Path dir = null;
        try {
            dir = Files.createTempDirectory("sz-config");

            // A file without the version key: correcting it against the spec sets version 0.
            Path oldFile = dir.resolve("old.toml");
            CommentedFileConfig old = configFile(oldFile,
                    "[nest]\n\tmaxResidents = 36\n\tpopulationMultiplier = 1.0\n");
            h.m_246336_(intAt(old, "internal.configVersion") == 0
                            && intAt(old, "nest.maxResidents") == 36,
                    "Forge's own correction of a 1.8.1 file: " + intAt(old, "internal.configVersion")
                            + ", " + intAt(old, "nest.maxResidents"));
            // migrate returns the version it migrated from, and -1 when it changed nothing. Here
            // the corrected file has version 0, so 0 comes back.
            int from = SZConfig.migrate(old);
            h.m_246336_(from == 0 && intAt(old, "nest.maxResidents") == 70
                            && intAt(old, "internal.configVersion") == 11,
                    "An untouched 36 did not become 70: from " + from + ", "
                            + intAt(old, "nest.maxResidents"));

            // Written back, it stays migrated, and the admin's later choices are left alone.
            old.save();
            old.close();
            CommentedFileConfig again = configFile(oldFile, null);
            h.m_246336_(intAt(again, "nest.maxResidents") == 70
                            && intAt(again, "internal.configVersion") == 11,
                    "The migrated file did not keep it: " + intAt(again, "nest.maxResidents"));
            // A second run on a file already at version 11 must return -1, so an admin who sets 36
            // again afterwards keeps it.
            h.m_246336_(SZConfig.migrate(again) == -1
                            && intAt(again, "nest.maxResidents") == 70,
                    "The migration ran twice");
            again.set("nest.maxResidents", 36);
            h.m_246336_(SZConfig.migrate(again) == -1
                            && intAt(again, "nest.maxResidents") == 36,
                    "The admin's 36 after the update was changed");
            again.close();

            // A value other than the old default stays.
            CommentedFileConfig own = configFile(dir.resolve("own.toml"),
                    "[nest]\n\tmaxResidents = 50\n");
            // The file has no version key, so it counts as version 0 and migrate runs. Only the
            // exact old default of 36 is replaced, so 50 stays while the version still moves to
            // 11.
            h.m_246336_(SZConfig.migrate(own) == 0
                            && intAt(own, "nest.maxResidents") == 50
                            && intAt(own, "internal.configVersion") == 11,
                    "The admin's 50 was changed: " + intAt(own, "nest.maxResidents"));
            own.close();

            // An empty file gets the new default and is migrated once.
            CommentedFileConfig fresh = configFile(dir.resolve("fresh.toml"), "");
            // An empty file is filled from the spec with 70 before migrate runs. The first call
            // returns 0 and the second returns -1.
            h.m_246336_(intAt(fresh, "nest.maxResidents") == 70 && SZConfig.migrate(fresh) == 0
                            && intAt(fresh, "nest.maxResidents") == 70
                            && SZConfig.migrate(fresh) == -1,
                    "A new file: " + intAt(fresh, "nest.maxResidents"));
            fresh.close();

            // A later version's file is left alone.
            CommentedFileConfig later = configFile(dir.resolve("later.toml"),
                    "[nest]\n\tmaxResidents = 36\n[internal]\n\tconfigVersion = 12\n");
            // Version 12 is newer than 11, so migrate must return -1 and leave even the old 36
            // untouched.
            h.m_246336_(SZConfig.migrate(later) == -1
                            && intAt(later, "nest.maxResidents") == 36,
                    "A later version's file was changed");
            later.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (dir != null) {
                // Only the files directly in the directory are deleted, which is all configFile
                // ever writes. A failure to delete is swallowed so that it cannot hide the outcome
                // of the assertions above.
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : files.toList()) Files.deleteIfExists(f);
                    Files.deleteIfExists(dir);
                } catch (IOException ignored) {}
            }
        }
        h.m_177412_();
    }

    // A config file loaded from path (written first when toml is given) and corrected
    // against the spec.
    private static CommentedFileConfig configFile(Path path, @Nullable String toml)
            throws IOException {
        // With toml null, the file on disk is reused as it is. This is how the test reads back
        // what save() wrote.
        if (toml != null) Files.writeString(path, toml);
        CommentedFileConfig config = CommentedFileConfig.builder(path,
                TomlFormat.instance()).sync().build();
        config.load();
        // Correcting against the spec adds missing keys with their defaults. That is how a file
        // without a version key ends up with version 0.
        SZConfig.SPEC.correct(config);
        return config;
    }

    private static int intAt(Config config, String path) {
        // A key that is absent or holds no number reads as -1. That makes a missing value fail
        // every equality check in the config test instead of throwing.
        return config.get(path) instanceof Number n ? n.intValue() : -1;
    }

    // The same environment with another population multiplier and resident cap.
    private static SimEnv residents(SimEnv base, double multiplier, int max) {
        // Every field is copied from base except the population multiplier and the resident cap,
        // which take their values from the arguments.
        return new SimEnv(base.gameTime(), base.dayTime(), base.growthSpeed(), base.workSpeed(),
                multiplier, max, base.griefing(), base.peaceful(), base.roles(), base.coldRecruits(),
                base.graveyard(), base.keeper(), base.bruteMinDay(), base.screamerMinDay(),
                base.maxMineSegments(), base.difficulty(), base.diamonds(), base.banks(),
                base.dissolve(), base.collectorsFrom());
    }

    // The population caps grow with the stage, scale with the multiplier and stay under the
    // resident cap; a nest near its cap grows to it and no further, and a nest of 69 gets
    // one keeper and stays at 70.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_pop_sim", m_177042_ = 100)
    public static void aNestOfSeventyGrowsWithinItsCaps(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        SimEnv base = SimEnv.of(level);

        // The caps across the four stages.
        Nest n = new Nest(9400, NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)),
                Direction.EAST, 24));
        // The stage is set by hand in the loop below. These ends only give the nest stage
        // boundaries to read.
        n.stageEnd = new int[]{1_000_000, 2_000_000, 3_000_000, 4_000_000};
        n.state = NestState.ACTIVE;
        int[] caps = new int[4];
        int[] doubled = new int[4];
        int[] half = new int[4];
        int[] bounded = new int[4];
        for (int i = 1; i <= 4; i++) {
            n.stage = i;
            // Worked caps at multiplier 1 and cap 70 are 20, 35, 50 and 70. At x2 these become 40,
            // 70, 100, and 140 cut to 128. At x0.5, 35 gives 17.5, which rounds down to 17. With
            // x2 and cap 70, every stage from 2 on is held at 70.
            caps[i - 1] = NestSim.cap(n, residents(base, 1.0, 70));
            doubled[i - 1] = NestSim.cap(n, residents(base, 2.0, 128));
            half[i - 1] = NestSim.cap(n, residents(base, 0.5, 70));
            bounded[i - 1] = NestSim.cap(n, residents(base, 2.0, 70));
        }
        h.m_246336_(Arrays.equals(caps, new int[]{20, 35, 50, 70})
                        && Arrays.equals(doubled, new int[]{40, 70, 100, 128})
                        && Arrays.equals(half, new int[]{10, 17, 25, 35})
                        // ...and the resident cap stays the ceiling under any multiplier.
                        && Arrays.equals(bounded, new int[]{40, 70, 70, 70}),
                "Caps " + Arrays.toString(caps) + ", x2 " + Arrays.toString(doubled)
                        + ", x0.5 " + Arrays.toString(half)
                        + ", x2 at most 70 " + Arrays.toString(bounded));

        // A stage 4 nest with 60 in reserve, two live residents and two away on a raid.
        NestBank bank = new NestBank();
        // Two fighters away on a raid are kept in the bank's raid reserve. The bank is handed to
        // the simulation through withBanks, so they are part of the nest's count.
        bank.raid = new Raid();
        bank.raid.reserve.add(new Raid.Reserved("minecraft:zombie#normal", RaidRole.FIGHTER));
        bank.raid.reserve.add(new Raid.Reserved("minecraft:zombie#normal", RaidRole.FIGHTER));
        long g = 8_000_000L;
        long day = 400;
        n.stage = 4;
        // lastSim and lastDay anchor the simulation, so each advance below covers exactly one
        // day's step: g plus 24000 per night, at tick 1000 of day day+i.
        n.lastSim = g;
        n.lastDay = day;
        n.founded = day - 30;
        n.stageDay = day - 20;
        n.virtual.put("minecraft:zombie#normal", 60);
        n.live.add(new Nest.LiveEntry(java.util.UUID.randomUUID(), "minecraft:zombie#normal",
                Job.FORAGER, day));
        n.live.add(new Nest.LiveEntry(java.util.UUID.randomUUID(), "minecraft:zombie#normal",
                Job.FORAGER, day));
        // Four nights at a resident cap of 70: 68 after the first, then 70.
        SimEnv env = residents(base, 1.0, 70).withNights(4, 2, false).withCollectors(0)
                .withBanks(kf -> bank);
        int[] nights = new int[4];
        for (int i = 1; i <= 4; i++) {
            // One advance per night.
            NestSim.advance(n, env.at(g + 24_000L * i, (day + i) * 24_000L + 1000));
            nights[i - 1] = NestSim.population(n, env);
        }
        // The count rises to 68 after the first night and then stops at the resident cap of 70,
        // never above it.
        h.m_246336_(Arrays.equals(nights, new int[]{68, 70, 70, 70}),
                "Night by night: " + Arrays.toString(nights) + " " + n.virtual);

        // The keeper: a cold nest of 69 gets one keeper and stays at 70.
        Nest mini = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
        NestTestKit.forceTemp(mini, NestTemp.COLD);
        NestTestKit.plannedTo(mini, 4);
        mini.state = NestState.ACTIVE;
        mini.virtual.clear();
        mini.virtual.put("minecraft:zombie#normal", 69);
        mini.lastSim = g;
        mini.lastDay = day;
        // Cold, planned to stage 4 and at 69 in reserve, the nest gains exactly one keeper on the
        // first night and reaches 70. The second advance must not add another keeper or any
        // residents.
        SimEnv keeperEnv = residents(base, 1.0, 70).withNights(0, 0, true).withCollectors(0);
        NestSim.advance(mini, keeperEnv.at(g + 24_000L, (day + 1) * 24_000L + 1000));
        int first = NestSim.population(mini, keeperEnv);
        int keeper = mini.virtual.getInt("zenrovel:brute#keeper");
        NestSim.advance(mini, keeperEnv.at(g + 48_000L, (day + 2) * 24_000L + 1000));
        h.m_246336_(first == 70 && keeper == 1
                        && NestSim.population(mini, keeperEnv) == 70
                        && mini.virtual.getInt("zenrovel:brute#keeper") == 1,
                "The keeper of a nest of 69: " + first + " residents, " + keeper
                        + " keeper, then " + NestSim.population(mini, keeperEnv));
        h.m_177412_();
    }
}
