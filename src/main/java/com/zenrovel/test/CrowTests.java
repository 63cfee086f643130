package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Game tests for the crow flock: saving and loading its records, the lesson bits, the
// configured defaults, and the crows' flight over a wall.
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

    private static final String ARENA = "arena";

    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    // --- the flock records round-trip and load ------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_data", m_177042_ = 200)
    public static void crowRecordsRoundTrip(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Nest n = NestTestKit.filledNest(7, h.m_177449_(new BlockPos(7, 2, 7)));
            CrowFlock f = n.crows;
            f.home = 5;

            // A sortie mid-flight: a live target remembered by UUID.
            CrowOuting sortie = CrowTestKit.outing(n, CrowJob.SORTIE, 3, 1000L);
            sortie.live = 2;
            sortie.target = UUID.randomUUID();
            sortie.at = new BlockPos(10, 70, -4).m_121878_();
            sortie.arrive = 1200L;

            // A snatch run carrying two stacks.
            CrowOuting snatch = CrowTestKit.outing(n, CrowJob.SNATCH, 0, 2000L);
            snatch.live = 2;
            CrowTestKit.carry(snatch, new ItemStack(Items.f_42415_, 5));
            CrowTestKit.carry(snatch, new ItemStack(Items.f_42416_, 16));

            // A finished raid.
            CrowOuting raid = CrowTestKit.outing(n, CrowJob.RAID, 4, 3000L);
            raid.raid = 6;
            raid.done = true;
            raid.back = 5000L;

            // The tree, complete, with a lost day and a retry day.
            f.tree.pos = h.m_177449_(new BlockPos(3, 2, 3));
            f.tree.turn = 2;
            f.tree.placed = 11;
            f.tree.skipped = 4;
            f.tree.complete = true;
            f.tree.lostDay = 4L;
            f.tree.retryDay = 9L;

            f.scattered = 2L;
            f.grewDay = 8L;
            f.scoutDay = 7L;
            f.restUntil = 4321L;

            for (int i = 0; i < 2; i++) {
                CrowFlock.Report r = new CrowFlock.Report();
                r.at = 9000L + i;
                r.pos = new BlockPos(100 + i, 64, -50);
                r.owners.add(UUID.randomUUID());
                r.wealth = 300 + i;
                r.score = 40;
                r.extent = 18;
                f.reports.add(r);
            }
            f.gleaned.add(new CrowFlock.Gleaned(new BlockPos(64, 0, 64).m_121878_(), 6L));

            f.stats.lost = 1;
            f.stats.hits = 3;
            f.stats.scouted = 2;

            CompoundTag saved = n.save();
            CompoundTag crows = saved.m_128469_("Crows");
            // The extra "FutureKey" entries stand for keys a later save might add. The equality
            // check after the reload only passes if load keeps unknown keys at every level: the
            // flock, the tree, the stats, one outing, one report and one gleaned entry.
            crows.m_128359_("FutureKey", "crows");
            crows.m_128469_("Tree").m_128359_("FutureKey", "tree");
            crows.m_128469_("Stats").m_128359_("FutureKey", "stats");
            // Type 10 is the compound tag type. Outing index 1 is the snatch run, so the unknown
            // key has to survive next to its carried stacks.
            crows.m_128437_("Outs", 10).m_128728_(1).m_128359_("FutureKey", "out");
            crows.m_128437_("Reports", 10).m_128728_(0).m_128359_("FutureKey", "report");
            crows.m_128437_("Gleaned", 10).m_128728_(0).m_128359_("FutureKey", "gleaned");

            Nest back = Nest.load(saved);
            CompoundTag again = back.save();
            // The whole saved tree must come back equal. Any field that load drops, renames or
            // defaults differently shows up here, along with both versions of the "Crows" tag.
            h.m_246336_(again.equals(saved), "The nest's crow records do not round-trip:\n"
                    + saved.m_128423_("Crows") + "\n" + again.m_128423_("Crows"));

            CrowFlock b = back.crows;
            // The 21 is the snatch run's two stacks, 5 + 16. The flock-wide carrying() must match
            // it because no other outing carries anything. The list order (sortie, snatch, raid)
            // must survive loading, because outings are checked by index.
            h.m_246336_(b.home == 5
                            && b.outs.size() == 3 && b.outs.get(1).carry.size() == 2
                            && b.outs.get(1).carrying() == 21 && b.carrying() == 21
                            && b.total() == 16 && b.tree.pos != null && b.tree.complete
                            && b.reports.size() == 2 && b.reports.get(1).owners.size() == 1
                            && b.gleaned.size() == 1 && b.outs.get(2).raid == 6
                            && b.outs.get(0).job == CrowJob.SORTIE,
                    "The crow records loaded wrong: " + again.m_128423_("Crows"));

            // A 1.8.3 nest carries no Crows key at all, and loads with an empty flock.
            CompoundTag old = n.save();
            // The nest is saved again rather than reusing the tag already mutated above. Otherwise
            // the FutureKey entries would be inside what gets removed.
            old.m_128473_("Crows");
            Nest legacy = Nest.load(old);
            // An empty flock saves equal to a new CrowFlock. The unset markers it must show are -1
            // for scattered and 1 for nextOut.
            h.m_246336_(legacy.crows.save().equals(new CrowFlock().save())
                    && legacy.crows.tree.pos == null && legacy.crows.scattered == -1L
                    && legacy.crows.nextOut == 1, "A 1.8.3 nest does not load with an empty flock: "
                    + legacy.crows.save());

            // An unknown job that sneaks into a save loads as HOME.
            CompoundTag odd = sortie.save();
            // The job is written by name, so an unknown name is the realistic way a bad value
            // appears. It has to fall back to HOME rather than fail the whole load.
            odd.m_128359_("Job", "glide");
            h.m_246336_(CrowOuting.load(odd).job == CrowJob.HOME, "An unknown job did not load as HOME");

            // Raid.Crows, Raid.Tower, and Raid.Dives.
            Raid r = new Raid();
            r.id = 3;
            r.crows = 6;
            r.tower = 1220;
            r.dives = 2;
            CompoundTag raidTag = r.save();
            raidTag.m_128359_("FutureKey", "raid");
            Raid raidBack = Raid.load(raidTag);
            h.m_246336_(raidBack.crows == 6 && raidBack.tower == 1220 && raidBack.dives == 2
                            && raidBack.save().equals(raidTag),
                    "Raid.Crows/Tower/Dives do not round-trip: " + raidBack.save());

            // An ordinary raid writes no crow keys, and a 1.8.3 raid loads without them.
            r.crows = 0;
            r.tower = 0;
            r.dives = 0;
            CompoundTag none = r.save();
            h.m_246336_(!none.m_128441_("Crows") && !none.m_128441_("Tower") && !none.m_128441_("Dives"),
                    "A raid with no crows writes their keys: " + none);
            // This strips the keys from the tag that was saved with crows. The reload then checks
            // that missing keys read back as zero.
            raidTag.m_128473_("Crows");
            raidTag.m_128473_("Tower");
            raidTag.m_128473_("Dives");
            Raid oldRaid = Raid.load(raidTag);
            h.m_246336_(oldRaid.crows == 0 && oldRaid.tower == 0 && oldRaid.dives == 0,
                    "A 1.8.3 raid does not load with no crows");

            h.m_177412_();
        });
    }

    // --- the TOWER lesson bit -----------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_lesson", m_177042_ = 200)
    public static void towerBitIsKept(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // all() is 0x7F, seven lesson bits, and TOWER is the top one at 0x40. A new lesson
            // would change all(), and this check is meant to catch that.
            h.m_246336_(Lesson.all() == 0x7F && Lesson.TOWER.bit == 0x40 && Lesson.TOWER.in(0x40)
                            && !Lesson.TOWER.in(0x20) && "tower".equals(Lesson.TOWER.key()),
                    "The TOWER lesson: all() = " + Lesson.all());

            NestMemory m = new NestMemory();
            NestMemory.TargetMemory t = new NestMemory.TargetMemory(
                    new BlockPos(40, 70, -12), UUID.randomUUID(), 250, 0, 3L, 0L);
            t.lessons = Lesson.TOWER.bit | Lesson.WALLS.bit;
            t.src = "crow";
            m.targets.add(t);
            NestMemory back = NestMemory.load(m.save());
            NestMemory.TargetMemory b = back.targets.get(0);
            // 0x41 is TOWER 0x40 together with WALLS, which leaves WALLS at 0x01. The source
            // string must also survive as "crow".
            h.m_246336_(b.lessons == 0x41 && Lesson.TOWER.in(b.lessons) && Lesson.WALLS.in(b.lessons)
                            && "crow".equals(b.src) && back.save().equals(m.save()),
                    "The TOWER bit or the crow source did not round-trip: " + back.save());
            h.m_177412_();
        });
    }

    // --- the item tags, and the shipped defaults ----------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_tags", m_177042_ = 200)
    public static void crowTagsAndDefaults(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The shared setup is expected to leave crows off, so tests that don't want crows see
            // none.
            h.m_246336_(!CrowSettings.get().enabled(), "The crows are on after the shared setup");

            // The shiny tag, item by item.
            Item[] shiny = {
                    Items.f_42415_, Items.f_42616_, Items.f_42416_, Items.f_42417_,
                    Items.f_151052_, Items.f_42587_, Items.f_42418_,
                    Items.f_151053_, Items.f_42419_
            };
            for (Item item : shiny) {
                h.m_246336_(CrowRules.shiny(new ItemStack(item)), item + " is not a shiny");
            }
            Item[] kept = {
                    Items.f_42460_, Items.f_42691_, Items.f_42534_, Items.f_42692_,
                    Items.f_151049_, Items.f_42695_, Items.f_42749_, Items.f_151050_, Items.f_42413_, Items.f_42579_
            };
            for (Item item : kept) {
                h.m_246336_(!CrowRules.shiny(new ItemStack(item)), item + " is a shiny");
            }

            // The meat tag, and the crop tag.
            h.m_246336_(CrowRules.meat(new ItemStack(Items.f_42579_))
                            && CrowRules.meat(new ItemStack(Items.f_42486_))
                            && !CrowRules.meat(new ItemStack(Items.f_42406_)),
                    "The meat tag is wrong");
            h.m_246336_(CrowRules.crop(Blocks.f_50092_.m_49966_())
                            && CrowRules.crop(Blocks.f_50249_.m_49966_())
                            && CrowRules.crop(Blocks.f_50250_.m_49966_())
                            && CrowRules.crop(Blocks.f_50444_.m_49966_())
                            && !CrowRules.crop(Blocks.f_50190_.m_49966_())
                            && !CrowRules.crop(Blocks.f_50189_.m_49966_())
                            && !CrowRules.crop(Blocks.f_50093_.m_49966_()),
                    "The crow_crops tag is wrong");

            // Every setting reads its shipped default.
            SZConfig.testCrows = null;
            SZConfig.testCrowMoonMax = -1;
            CrowSettings s = CrowSettings.get();
            check(h, s.enabled(), SZConfig.CROWS_ENABLED, "enabled");
            check(h, s.dive(), SZConfig.CROWS_DIVE, "dive");
            check(h, s.bloodMoon(), SZConfig.CROWS_BLOOD_MOON, "bloodMoon");
            check(h, s.raids(), SZConfig.CROWS_RAIDS, "raids");
            check(h, s.scouts(), SZConfig.CROWS_SCOUTS, "scouts");
            check(h, s.shinies(), SZConfig.CROWS_SHINIES, "shinies");
            check(h, s.food(), SZConfig.CROWS_FOOD, "food");
            check(h, s.crops(), SZConfig.CROWS_CROPS, "crops");
            check(h, s.villages(), SZConfig.CROWS_VILLAGES, "villages");
            check(h, s.maxFlock(), SZConfig.CROWS_MAX_FLOCK, "maxFlock");
            check(h, s.growPerDay(), SZConfig.CROWS_GROW_PER_DAY, "growPerDay");
            check(h, s.range(), SZConfig.CROWS_RANGE, "range");
            check(h, s.towerHeight(), SZConfig.CROWS_TOWER_HEIGHT, "towerHeight");
            check(h, s.towerSeconds(), SZConfig.CROWS_TOWER_SECONDS, "towerSeconds");
            check(h, s.peckDamage(), SZConfig.CROWS_PECK_DAMAGE, "peckDamage");
            check(h, s.shove(), SZConfig.CROWS_SHOVE, "shove");
            check(h, s.health(), SZConfig.CROWS_HEALTH, "health");
            check(h, s.moonMax(), SZConfig.CROWS_MOON_MAX, "moonMax");
            check(h, s.raidCrows(), SZConfig.CROWS_RAID_CROWS, "raidCrows");
            check(h, s.snatchMax(), SZConfig.CROWS_SNATCH_MAX, "snatchMax");
            check(h, s.cropsPerVisit(), SZConfig.CROWS_CROPS_PER_VISIT, "cropsPerVisit");
            check(h, s.scarecrowRadius(), SZConfig.CROWS_SCARECROW_RADIUS, "scarecrowRadius");
            check(h, s.catRadius(), SZConfig.CROWS_CAT_RADIUS, "catRadius");
            check(h, s.scatterDays(), SZConfig.CROWS_SCATTER_DAYS, "scatterDays");
            check(h, s.maxPerPlayer(), SZConfig.CROWS_MAX_PER_PLAYER, "maxPerPlayer");
            check(h, s.maxLive(), SZConfig.CROWS_MAX_LIVE, "maxLive");
            // These pin the actual shipped numbers. Changing a default in SZConfig alone passes
            // the loop above but fails here. The shove is compared with a tolerance because it is
            // a double.
            h.m_246336_(s.enabled() && s.maxFlock() == 10 && s.towerSeconds() == 30
                            && Math.abs(s.shove() - 0.45) < 1.0e-9 && s.maxLive() == 32
                            && s.view() == 80 && s.arrive() == 48 && s.flightTicks() == -1,
                    "The shipped defaults: " + s);
            // The flock cap by stage: stage 1 gets 0, stage 2 gets 4, stage 3 gets 7 and stage 4
            // gets 10, the last matching maxFlock.
            h.m_246336_(CrowFlock.cap(1, s) == 0 && CrowFlock.cap(2, s) == 4
                            && CrowFlock.cap(3, s) == 7 && CrowFlock.cap(4, s) == 10,
                    "The flock caps: " + CrowFlock.cap(2, s) + " " + CrowFlock.cap(3, s)
                            + " " + CrowFlock.cap(4, s));

            // Crows are turned back off so later tests start from the state the shared setup
            // promises.
            SZConfig.testCrows = false;
            h.m_177412_();
        });
    }

    private static void check(GameTestHelper h, Object value, ForgeConfigSpec.ConfigValue<?> key, String name) {
        // key.getDefault() is generic, so the boxed value is compared with equals. An int default
        // stays an Integer and a double stays a Double.
        h.m_246336_(value.equals(key.getDefault()),
                "crows." + name + " = " + value + ", its default is " + String.valueOf((Object) key.getDefault()));
    }

    // --- the fast-forward moves the crows' day stamps -----------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_shift", m_177042_ = 200)
    public static void fastForwardKeepsCrowClocks(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long g = level.m_46467_();
            // Day stamps are counted in whole days of 24000 ticks. Game time is kept separately in
            // ticks and is not shifted.
            long day = level.m_46468_() / 24000L;
            Nest n = ForgeTestKit.dataNest(9530, 3, g, day);
            n.virtual.put("minecraft:zombie#normal", 6);

            CrowFlock f = n.crows;
            f.scattered = day - 4L;
            f.grewDay = day;
            // Setting scoutDay and retryDay to -1 checks that the fast-forward leaves unset stamps
            // alone instead of pushing them negative.
            f.scoutDay = -1L;
            f.tree.lostDay = day - 2L;
            f.tree.retryDay = -1L;
            f.restUntil = g + 500L;
            f.gleaned.add(new CrowFlock.Gleaned(new BlockPos(64, 0, 64).m_121878_(), day));
            // The two gleaned days differ so the check below can tell they were shifted one by
            // one. The expected results are day to day - 10, and day - 3 to day - 13.
            f.gleaned.add(new CrowFlock.Gleaned(new BlockPos(-64, 0, 64).m_121878_(), day - 3L));

            CrowOuting o = CrowTestKit.outing(n, CrowJob.SCOUT, 1, g);
            o.arrive = g + 40L;
            o.back = g + 900L;
            CrowFlock.Report r = new CrowFlock.Report();
            r.at = g + 100L;
            f.reports.add(r);

            // The fast-forward covers ten days. Every set day stamp should end up 10 lower, for
            // example scattered goes from day - 4 to day - 14.
            NestSim.fastForward(n, ForgeTestKit.quiet(h, new NestBank()).at(g, level.m_46468_()), 10);
            // Founded moving back is taken as proof that the shift really ran, so the unchanged
            // stamps below can't pass by the fast-forward doing nothing.
            h.m_246336_(n.founded == day - 20L, "The fast-forward did not run: founded "
                    + n.founded + " (day " + day + ")");

            // Every set crow day stamp moved back ten days; -1 stays unset.
            h.m_246336_(f.scattered == day - 14L && f.grewDay == day - 10L
                            && f.scoutDay == -1L && f.tree.lostDay == day - 12L
                            && f.tree.retryDay == -1L
                            && f.gleaned.get(0).day == day - 10L
                            && f.gleaned.get(1).day == day - 13L
                            && f.gleaned.get(0).key == new BlockPos(64, 0, 64).m_121878_(),
                    "The crows' day stamps were not shifted: " + f.save() + " (day " + day + ")");
            // The gameTime fields did not move.
            h.m_246336_(f.restUntil == g + 500L && o.since == g && o.arrive == g + 40L
                            && o.back == g + 900L && r.at == g + 100L,
                    "A gameTime field was shifted: " + f.save());
            h.m_177412_();
        });
    }

    // --- crows off leave the nest as it was ---------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_off", m_177042_ = 200)
    public static void crowsOffChangesNothing(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long g = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            // Both nests are built from the same seed and arguments, so any difference after the
            // nights comes from the crow switch alone.
            Nest on = ForgeTestKit.dataNest(9540, 3, g, day);
            Nest off = ForgeTestKit.dataNest(9540, 3, g, day);
            on.virtual.put("minecraft:zombie#normal", 6);
            off.virtual.put("minecraft:zombie#normal", 6);
            CompoundTag fresh = off.crows.save();

            SimEnv envOn = ForgeTestKit.quiet(h, new NestBank());
            SimEnv envOff = ForgeTestKit.quiet(h, new NestBank());
            // The switch is flipped before each night, so both nests run the same ten nights in
            // step. testCrows is left false afterwards.
            for (int k = 1; k <= 10; k++) {
                SZConfig.testCrows = true;
                ForgeTestKit.night(on, envOn, g, day, k);
                SZConfig.testCrows = false;
                ForgeTestKit.night(off, envOff, g, day, k);
            }
            h.m_246336_(on.lastDay >= day + 10L && off.lastDay == on.lastDay,
                    "The nights did not run: lastDay " + on.lastDay + " / " + off.lastDay);

            // Crows may only change their own flock. The zombies, forge, larder, plan and stage
            // must stay identical to the run without crows.
            h.m_246336_(on.virtual.equals(off.virtual)
                            && on.forge.save().equals(off.forge.save())
                            && on.larder.save().equals(off.larder.save())
                            && on.planned == off.planned && on.stage == off.stage,
                    "The crows changed the nest: " + on.virtual + " / " + off.virtual
                            + ", forge " + on.forge.save() + " / " + off.forge.save());
            // With crows off, the flock stays the fresh one.
            h.m_246336_(off.crows.save().equals(fresh),
                    "With crows off the flock changed: " + off.crows.save());
            // With crows on, the stage 3 flock grows to seven.
            h.m_246336_(on.crows.home == 7,
                    "With crows on the stage 3 flock did not grow to 7: " + on.crows.home);
            h.m_177412_();
        });
    }

    // --- the entity --------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c1_fly", m_177042_ = 400)
    public static void crowFliesOverAWall(GameTestHelper h) {
        setup(h);
        // Crows are switched on before the area loads, so the spawned crow is not held back by the
        // off default.
        CrowTestKit.on();
        // A six-block-high wall, fourteen blocks long, across the row the crow must fly.
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            for (int z = 1; z <= 14; z++) {
                for (int y = 1; y <= 6; y++) {
                    // The wall sits at x = 8, one block thick, covering z from 1 to 14 around the
                    // crow's row at z = 7.5. Its height of 6 forces a climb rather than a path
                    // around it.
                    level.m_7731_(h.m_177449_(new BlockPos(8, y, z)), Blocks.f_50069_.m_49966_(), 2);
                }
            }
            // The east face of the wall, in world coordinates. The crow must end more than 0.4
            // past it, which is more than half a crow's width, so touching the face does not count
            // as crossing.
            double wallEast = h.m_177449_(new BlockPos(9, 0, 0)).m_123341_();
            Vec3 goal = CrowTestKit.at(h, 12.5, 2.0, 7.5);
            CrowEntity crow = CrowTestKit.wild(h, CrowTestKit.at(h, 3.5, 2.5, 7.5));
            crow.setHome(goal);
            long start = level.m_46467_();
            int[] inside = {0};
            // Count the ticks in which the crow's slightly shrunk box overlaps a block.
            h.m_177423_(() -> {
                // The box is shrunk by 0.01 so grazing a face or resting on a block is not
                // counted. Only real overlap with a block counts as a tick inside one.
                if (!crow.m_213877_() && !level.m_45756_(crow, crow.m_20191_().m_82406_(0.01))) {
                    inside[0]++;
                }
            });
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(crow.m_20185_() > wallEast + 0.4
                                    && crow.m_20182_().m_82554_(goal) <= 4.0,
                            "The crow did not get over the wall: at " + crow.m_20182_()
                                    + ", the goal " + goal))
                    .m_177562_(() -> {
                        // The 200-tick limit is half the test's 400-tick timeout, which leaves
                        // room for the success check to fire before the test fails.
                        long took = level.m_46467_() - start;
                        h.m_246336_(took <= 200L, "Over the wall in " + took + " ticks");
                        h.m_246336_(inside[0] == 0,
                                "The crow was inside a block for " + inside[0] + " ticks");
                        // The crow is removed so it does not outlive the test and wander into the
                        // next one.
                        crow.m_146870_();
                    })
                    .m_177543_();
        });
    }

}
