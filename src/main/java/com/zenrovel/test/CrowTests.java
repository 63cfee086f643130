/*
 * Game tests for the crow feature, from end to end. They cover the NBT of flocks, outings and
 * raids, the lesson bits and config defaults, and the shifting of day stamps. They also cover live
 * crow bodies, the tower watch and dives, the nest tree, roosts, errands, raid and Blood Moon
 * crows, the commands, and code paths that throw. Every test calls setup first, usually turns
 * crows on through CrowTestKit and the static SZConfig.test overrides, and then runs its body
 * through whenLoaded or whenSky. Tests with several steps chain waits and actions on one helper
 * sequence. Values that one step hands to a later step, or that a per-tick callback gathers, are
 * kept in one-element arrays or maps the lambdas capture. The overrides are process-wide statics,
 * so many tests put back what they changed before they pass: the view range and shove to -1,
 * testCrows to false, game rules, and the day time.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.CrowMoveControl;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.CrowWatch;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.crow.DiveTurns;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

// Game tests for the crow flock: saving and loading its records, the lesson bits, the
// configured defaults, and the crows' flight over a wall.
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CrowTests {

    /**
     * The structure template every test here runs in. The first six tests use this constant, and
     * the later ones write the same name as the literal "arena".
     */
    private static final String ARENA = "arena";

    /**
     * Shared preparation from ZenroVelTests, called first by every test. The defaults test checks
     * that crows are off right after it. That is why tests that need live crows call
     * CrowTestKit.on() or errands() next, and why the SZConfig overrides a test sets after this
     * call are the ones its body sees.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Hands the body to ZenroVelTests.whenLoaded. Tests that build on the sky fixture use whenSky
     * instead, which passes CrowTestKit.SKY_COLUMNS to the same helper.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    // --- the flock records round-trip and load ------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_data", m_177042_ = 200)
    public static void crowRecordsRoundTrip(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Every field set below differs from what a fresh CrowFlock holds. A key that the
            // saver drops or the loader ignores therefore shows up in the round-trip comparison,
            // instead of being hidden behind an equal default.
            Nest n = NestTestKit.filledNest(7, h.m_177449_(new BlockPos(7, 2, 7)));
            CrowFlock f = n.crows;
            // home is the count of crows at the nest on paper. It is one of the terms of the
            // total() checked after the reload.
            f.home = 5;

            // A sortie mid-flight: a live target remembered by UUID.
            CrowOuting sortie = CrowTestKit.outing(n, CrowJob.SORTIE, 3, 1000L);
            // live and the target UUID describe bodies in the world. Setting them on an outing
            // that is only saved checks that they are written even though no entity exists here.
            sortie.live = 2;
            sortie.target = UUID.randomUUID();
            sortie.at = new BlockPos(10, 70, -4).m_121878_();
            sortie.arrive = 1200L;

            // A snatch run carrying two stacks.
            CrowOuting snatch = CrowTestKit.outing(n, CrowJob.SNATCH, 0, 2000L);
            snatch.live = 2;
            // Two stacks of 5 and 16. The reloaded outing must keep both entries, and carrying()
            // must sum them to 21.
            CrowTestKit.carry(snatch, new ItemStack(Items.f_42415_, 5));
            CrowTestKit.carry(snatch, new ItemStack(Items.f_42416_, 16));

            // A finished raid.
            CrowOuting raid = CrowTestKit.outing(n, CrowJob.RAID, 4, 3000L);
            // raid ties the outing to raid id 6, and done plus a back tick mark it finished. The
            // raid id is checked again at outs.get(2) after the reload, which also confirms that
            // the outings keep the order they were created in.
            raid.raid = 6;
            raid.done = true;
            raid.back = 5000L;

            // The tree, complete, with a lost day and a retry day.
            f.tree.pos = h.m_177449_(new BlockPos(3, 2, 3));
            // placed and skipped are the cell bitmasks the tree tests further down read, while
            // lostDay and retryDay are day numbers. The fast-forward test relies on these day
            // fields being among those that shift.
            f.tree.turn = 2;
            f.tree.placed = 11;
            f.tree.skipped = 4;
            f.tree.complete = true;
            f.tree.lostDay = 4L;
            f.tree.retryDay = 9L;

            // scattered, grewDay and scoutDay are day numbers and restUntil is a game-time tick.
            // The round trip only needs each of them to differ from its default, for example -1
            // for scattered.
            f.scattered = 2L;
            f.grewDay = 8L;
            f.scoutDay = 7L;
            f.restUntil = 4321L;

            // Two reports with different at, pos and wealth values, so the reload has to keep
            // their order. Only the second report's owner list is checked by index.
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
            // A gleaned entry pairs a position key with the day it was visited.
            f.gleaned.add(new CrowFlock.Gleaned(new BlockPos(64, 0, 64).m_121878_(), 6L));

            f.stats.lost = 1;
            f.stats.hits = 3;
            f.stats.scouted = 2;

            // Extra keys that the loader does not know are written at every level of the saved
            // crow tag: the flock, the tree, the stats and single list entries. The equality check
            // below passes only if load and then save carry all of them through.
            CompoundTag saved = n.save();
            CompoundTag crows = saved.m_128469_("Crows");
            crows.m_128359_("FutureKey", "crows");
            crows.m_128469_("Tree").m_128359_("FutureKey", "tree");
            crows.m_128469_("Stats").m_128359_("FutureKey", "stats");
            // List type 10 is the NBT compound type. Outs element 1 is the snatch outing, the
            // second one created.
            crows.m_128437_("Outs", 10).m_128728_(1).m_128359_("FutureKey", "out");
            crows.m_128437_("Reports", 10).m_128728_(0).m_128359_("FutureKey", "report");
            crows.m_128437_("Gleaned", 10).m_128728_(0).m_128359_("FutureKey", "gleaned");

            Nest back = Nest.load(saved);
            CompoundTag again = back.save();
            // Saving the reloaded nest must give a tag equal to the one loaded, extra keys
            // included. On failure both Crows subtrees are printed one after the other so the
            // difference can be read.
            h.m_246336_(again.equals(saved), "The nest's crow records do not round-trip:\n"
                    + saved.m_128423_("Crows") + "\n" + again.m_128423_("Crows"));

            CrowFlock b = back.crows;
            // The expected 16 is home 5 plus each outing's N and Live: 3+2 for the sortie, 0+2 for
            // the snatch and 4+0 for the raid. The flock's carrying() equals the snatch's 21
            // because no other outing carries anything.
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
            // Removing the whole Crows compound gives a save with no crow data at all. The loaded
            // flock must then save exactly like new CrowFlock(), with no tree position, scattered
            // at -1 and nextOut at 1.
            old.m_128473_("Crows");
            Nest legacy = Nest.load(old);
            h.m_246336_(legacy.crows.save().equals(new CrowFlock().save())
                    && legacy.crows.tree.pos == null && legacy.crows.scattered == -1L
                    && legacy.crows.nextOut == 1, "A 1.8.3 nest does not load with an empty flock: "
                    + legacy.crows.save());

            // An unknown job that sneaks into a save loads as HOME.
            CompoundTag odd = sortie.save();
            // A job string the enum does not know must not fail the load. The outing loads, and
            // its job falls back to HOME.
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
            raidTag.m_128473_("Crows");
            raidTag.m_128473_("Tower");
            raidTag.m_128473_("Dives");
            Raid oldRaid = Raid.load(raidTag);
            h.m_246336_(oldRaid.crows == 0 && oldRaid.tower == 0 && oldRaid.dives == 0,
                    "A 1.8.3 raid does not load with no crows");

            // Passes the test. Any failed check above throws before this line is reached.
            h.m_177412_();
        });
    }

    // --- the TOWER lesson bit -----------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_lesson", m_177042_ = 200)
    public static void towerBitIsKept(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // 0x7F means seven lesson bits in all, with TOWER the highest at 0x40. in() must
            // behave as a bit test: true for 0x40 and false for 0x20. key() supplies the
            // lower-case name.
            h.m_246336_(Lesson.all() == 0x7F && Lesson.TOWER.bit == 0x40 && Lesson.TOWER.in(0x40)
                            && !Lesson.TOWER.in(0x20) && "tower".equals(Lesson.TOWER.key()),
                    "The TOWER lesson: all() = " + Lesson.all());

            NestMemory m = new NestMemory();
            NestMemory.TargetMemory t = new NestMemory.TargetMemory(
                    new BlockPos(40, 70, -12), UUID.randomUUID(), 250, 0, 3L, 0L);
            // The reload check below expects TOWER | WALLS to be 0x41, which puts WALLS at 0x01.
            t.lessons = Lesson.TOWER.bit | Lesson.WALLS.bit;
            // src records where the target came from. The reload must keep the "crow" source next
            // to the lesson bits.
            t.src = "crow";
            m.targets.add(t);
            // The whole memory goes through save and load. Both the fields of the first target and
            // the saved tags of the original and the copy are compared.
            NestMemory back = NestMemory.load(m.save());
            NestMemory.TargetMemory b = back.targets.get(0);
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
            // The shared setup leaves crows disabled. Tests that need them switch them on
            // themselves.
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
            // Items that must stay out of the shiny rule. The last one is also the first meat item
            // checked below, so the shiny and meat rules are tested apart on the same item.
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
            // Default states of four blocks that must pass the crop rule and three that must not,
            // so the rule is checked on both sides.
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
            // Each getter is compared with the default of its own config key, so a getter that
            // reads the wrong key, or ignores the config, fails under its own name.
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
            // Some shipped values are also pinned as plain numbers. view, arrive and flightTicks
            // have no key checked above, so this line is their only coverage. The shove is a
            // double and is compared with a tolerance.
            h.m_246336_(s.enabled() && s.maxFlock() == 10 && s.towerSeconds() == 30
                            && Math.abs(s.shove() - 0.45) < 1.0e-9 && s.maxLive() == 32
                            && s.view() == 80 && s.arrive() == 48 && s.flightTicks() == -1,
                    "The shipped defaults: " + s);
            // With the shipped settings, cap(stage, s) gives 0 at stage 1, 4 at stage 2, 7 at
            // stage 3 and 10 at stage 4, the last one equal to maxFlock. Later tests rely on these
            // numbers, such as the stage 3 flock growing to 7.
            h.m_246336_(CrowFlock.cap(1, s) == 0 && CrowFlock.cap(2, s) == 4
                            && CrowFlock.cap(3, s) == 7 && CrowFlock.cap(4, s) == 10,
                    "The flock caps: " + CrowFlock.cap(2, s) + " " + CrowFlock.cap(3, s)
                            + " " + CrowFlock.cap(4, s));

            // Puts the crows override back to off, the state the shared setup left, before the
            // test passes.
            SZConfig.testCrows = false;
            h.m_177412_();
        });
    }

    /**
     * Compares with equals on the boxed value, so the getter's type must match the default's type:
     * an Integer value against a Double default fails even when the numbers agree. String.valueOf
     * keeps a null default printable in the message.
     */
    private static void check(GameTestHelper h, Object value, ForgeConfigSpec.ConfigValue<?> key, String name) {
        h.m_246336_(value.equals(key.getDefault()),
                "crows." + name + " = " + value + ", its default is " + String.valueOf((Object) key.getDefault()));
    }

    // --- the fast-forward moves the crows' day stamps -----------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_crow_c0_shift", m_177042_ = 200)
    public static void fastForwardKeepsCrowClocks(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // g is the game time in ticks and day is the current day number taken from the day
            // time. dataNest receives both.
            long g = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            // A stage 3 nest on paper with six virtual zombies, which gives the fast-forward a
            // populated nest to run on.
            Nest n = ForgeTestKit.dataNest(9530, 3, g, day);
            n.virtual.put("minecraft:zombie#normal", 6);

            CrowFlock f = n.crows;
            // Day stamps are set relative to today. scoutDay and retryDay are -1, which the shift
            // must leave alone. restUntil is a tick value and must not move at all.
            f.scattered = day - 4L;
            f.grewDay = day;
            f.scoutDay = -1L;
            f.tree.lostDay = day - 2L;
            f.tree.retryDay = -1L;
            f.restUntil = g + 500L;
            f.gleaned.add(new CrowFlock.Gleaned(new BlockPos(64, 0, 64).m_121878_(), day));
            f.gleaned.add(new CrowFlock.Gleaned(new BlockPos(-64, 0, 64).m_121878_(), day - 3L));

            // An outing whose since, arrive and back are ticks, and a report stamped with a tick.
            // These are the fields that must stay put while the day fields shift.
            CrowOuting o = CrowTestKit.outing(n, CrowJob.SCOUT, 1, g);
            o.arrive = g + 40L;
            o.back = g + 900L;
            CrowFlock.Report r = new CrowFlock.Report();
            r.at = g + 100L;
            f.reports.add(r);

            // Runs the nest 10 days forward in a quiet environment set at the current time. The
            // founded check right after it shows that the run actually happened before the stamps
            // are judged.
            NestSim.fastForward(n, ForgeTestKit.quiet(h, new NestBank()).at(g, level.m_46468_()), 10);
            // founded landing at day - 20 is how the test knows the fast-forward ran at all, so a
            // later failure about the stamps is not a run that never started.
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
            // The flock, outing and report are read through references taken before the run, so
            // the checks only pass if fastForward changed these objects in place.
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
            // Two nests built from the same id, stage, time and day, so they start the same. Any
            // difference after the nights must come from the crows flag.
            Nest on = ForgeTestKit.dataNest(9540, 3, g, day);
            Nest off = ForgeTestKit.dataNest(9540, 3, g, day);
            on.virtual.put("minecraft:zombie#normal", 6);
            off.virtual.put("minecraft:zombie#normal", 6);
            // The flock of the nest run with crows off, saved before any night, to compare against
            // at the end.
            CompoundTag fresh = off.crows.save();

            SimEnv envOn = ForgeTestKit.quiet(h, new NestBank());
            SimEnv envOff = ForgeTestKit.quiet(h, new NestBank());
            // The two nests advance in lockstep. The flag is flipped right before each night call,
            // so both see every night number k and differ only in whether crows were on.
            for (int k = 1; k <= 10; k++) {
                SZConfig.testCrows = true;
                ForgeTestKit.night(on, envOn, g, day, k);
                SZConfig.testCrows = false;
                ForgeTestKit.night(off, envOff, g, day, k);
            }
            // Both nests must have passed ten nights and reached the same lastDay before the
            // comparisons below mean anything.
            h.m_246336_(on.lastDay >= day + 10L && off.lastDay == on.lastDay,
                    "The nights did not run: lastDay " + on.lastDay + " / " + off.lastDay);

            // With crows on, the zombies, forge, larder, plan and stage must end exactly as with
            // crows off.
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
        // Crows are switched on before the body, so the crow spawned there runs its flight logic.
        CrowTestKit.on();
        // A six-block-high wall, fourteen blocks long, across the row the crow must fly.
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A wall at relative x 8 that fills z 1 to 14 and y 1 to 6. Flag 2 sends the change to
            // clients without neighbour updates.
            for (int z = 1; z <= 14; z++) {
                for (int y = 1; y <= 6; y++) {
                    level.m_7731_(h.m_177449_(new BlockPos(8, y, z)), Blocks.f_50069_.m_49966_(), 2);
                }
            }
            // World x of the wall's east face. Relative x 9 is the first column past the wall.
            double wallEast = h.m_177449_(new BlockPos(9, 0, 0)).m_123341_();
            // The goal is east of the wall at x 12.5 and the crow starts west of it at 3.5, both
            // on row z 7.5, so the wall stands in the straight line between them.
            Vec3 goal = CrowTestKit.at(h, 12.5, 2.0, 7.5);
            CrowEntity crow = CrowTestKit.wild(h, CrowTestKit.at(h, 3.5, 2.5, 7.5));
            crow.setHome(goal);
            long start = level.m_46467_();
            // One-element array, so the per-tick lambda can keep its count.
            int[] inside = {0};
            // Count the ticks in which the crow's slightly shrunk box overlaps a block.
            h.m_177423_(() -> {
                // A removed crow is skipped. Shrinking the box by 0.01 keeps mere contact with a
                // block face from counting, so only real clipping into the wall adds a tick.
                if (!crow.m_213877_() && !level.m_45756_(crow, crow.m_20191_().m_82406_(0.01))) {
                    inside[0]++;
                }
            });
            // Waits until the crow is more than 0.4 past the wall's east face and within 4 blocks
            // of its goal. The next step then checks the time taken and the clipping count.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(crow.m_20185_() > wallEast + 0.4
                                    && crow.m_20182_().m_82554_(goal) <= 4.0,
                            "The crow did not get over the wall: at " + crow.m_20182_()
                                    + ", the goal " + goal))
                    .m_177562_(() -> {
                        // Ticks from the spawn to the step after the wait succeeded. 200 ticks is
                        // the time allowed for crossing the wall.
                        long took = level.m_46467_() - start;
                        h.m_246336_(took <= 200L, "Over the wall in " + took + " ticks");
                        h.m_246336_(inside[0] == 0,
                                "The crow was inside a block for " + inside[0] + " ticks");
                        // The crow is discarded so it does not linger in the arena for later
                        // tests.
                        crow.m_146870_();
                    })
                    .m_177543_();
        });
    }

	/**
	 * A crow flying home to a nest beyond the loaded area is banked inside a loaded
	 * chunk and loads no chunk on the way; a ray cast into an unloaded chunk reports a
	 * hit and loads nothing.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_chunks", m_177042_ = 3000)
	public static void crowNeverLoadsAChunk(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		// A view range of 1000 keeps the player's view from ending the flight, so the banking the
		// test waits for has to come from the crow's flight itself.
		SZConfig.testCrowViewRange = 1000;
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// A player near the test centre keeps the chunks around it loaded. The 100-tick idle
			// below gives them time to finish loading.
			NestTestKit.player(h, 7, 7);

			// The edge of the loaded area is looked for once the chunks around the
			// player have had time to load.
			final Object[] state = new Object[6];
			h.m_177425_().m_177544_(100).m_177562_(() -> {
				ChunkPos home = new ChunkPos(h.m_177449_(new BlockPos(8, 0, 8)));

				// For each horizontal direction, walks chunk by chunk from the home chunk for up
				// to 48 steps and stops at the first chunk the chunk source does not have. The
				// direction with the shortest walk wins. For example, east unloaded at step 5 and
				// north at step 7 gives best = east and bestNull = 5.
				Direction best = null;
				int bestNull = Integer.MAX_VALUE;
				for (Direction dir : Direction.Plane.HORIZONTAL) {
					for (int k = 1; k <= 48; k++) {
						if (level.m_7726_()
								.m_7131_(home.f_45578_ + dir.m_122429_() * k, home.f_45579_ + dir.m_122431_() * k) == null) {
							if (k < bestNull) {
								bestNull = k;
								best = dir;
							}
							break;
						}
					}
				}
				// With no unloaded chunk within 48 steps the nest cannot be put beyond the loaded
				// area, so the test fails here.
				h.m_246336_(best != null, "No edge of the loaded area within 48 chunks");
				// The first chunk along the winning direction that is not loaded.
				ChunkPos edge = new ChunkPos(home.f_45578_ + best.m_122429_() * bestNull, home.f_45579_ + best.m_122431_() * bestNull);

				int top = NestTestKit.surface(h, 0, 0, 15, 15);
				// The nest lies 400 blocks past the edge, in unloaded land.
				BlockPos gate = h.m_177449_(new BlockPos(8, 1, 8)).m_5484_(best, bestNull * 16 + 400);
				// Founded through NestManager, then forced active and cold, so the crow has a real
				// nest far away to fly home to.
				Nest n = NestManager.found(level, NestTestKit.dataPlan(gate, Direction.EAST, 8), FoundReason.TEST);
				n.state = NestState.ACTIVE;
				NestTestKit.forceTemp(n, NestTemp.COLD);
				// How many chunks are loaded before the crow flies. The final check allows no
				// increase over this number.
				int loaded = level.m_7726_().m_8482_();
				Vec3 centre = CrowTestKit.at(h, 8.5, 0, 8.5);
				// A HOME crow of that nest, 12 blocks above the surface over the test centre, so
				// it flies outward over the edge.
				CrowEntity crow = CrowTestKit.body(h, n, CrowJob.HOME, new Vec3(centre.f_82479_, top + 12.0, centre.f_82481_), null);
				CrowOuting o = CrowTestKit.outingOf(n, crow);
				// Spawning the body takes it off paper: N drops to 0 and Live rises to 1.
				h.m_246336_(o.n == 0 && o.live == 1, "The body was not taken off paper: N " + o.n + ", Live " + o.live);
				state[0] = n;
				state[1] = o;
				state[2] = crow;
				state[3] = loaded;
				state[4] = edge;
				state[5] = best;
			}).m_177552_(() -> {
				CrowOuting o = (CrowOuting) state[1];
				CrowEntity crow = (CrowEntity) state[2];
				// The wait ends once the outing has no live body, meaning the crow was banked
				// somewhere on its way.
				h.m_246336_(o.live == 0, "The crow is still flying at " + crow.m_20182_());
			}).m_177562_(() -> {
				CrowOuting o = (CrowOuting) state[1];
				CrowEntity crow = (CrowEntity) state[2];
				ChunkPos edge = (ChunkPos) state[4];
				Direction dir = (Direction) state[5];
				// The chunk the crow was banked in.
				ChunkPos last = new ChunkPos(crow.m_20183_());
				// Banking put the crow back on paper (N 1, Live 0) and removed its entity.
				h.m_246336_(o.n == 1 && o.live == 0 && crow.m_213877_(),
						"Banked wrong: N " + o.n + ", Live " + o.live + ", removed " + crow.m_213877_());
				// The crow must have been banked in a chunk that is loaded.
				h.m_246336_(level.m_7726_().m_7131_(last.f_45578_, last.f_45579_) != null,
						"The crow was banked in a chunk that is not loaded: " + last);
				// No more chunks are loaded than before the flight, and the edge chunk in
				// particular is still absent.
				h.m_246336_(level.m_7726_().m_8482_() <= (int) state[3] && level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null,
						"A chunk was loaded: " + state[3] + " -> " + level.m_7726_().m_8482_() + ", the edge " + edge);

				// A ray leaving a loaded chunk for the unloaded one beyond it reports a
				// hit and loads nothing.
				int bx = edge.m_45604_() + 8 - dir.m_122429_() * 9;
				int bz = edge.m_45605_() + 8 - dir.m_122431_() * 9;
				// The ray starts 20 blocks above the surface height measured over the test area.
				Vec3 from = new Vec3(bx + 0.5, NestTestKit.surface(h, 0, 0, 15, 15) + 20.0, bz + 0.5);
				// The start itself has to be in a loaded chunk, or the hit below would say nothing
				// about crossing into the unloaded one.
				h.m_246336_(level.m_7726_().m_7131_(SectionPos.m_123171_(bx), SectionPos.m_123171_(bz)) != null,
						"The ray's start is not in a loaded chunk");
				// ahead casts from the start along the direction's unit vector, with no entity
				// passed. It must report a hit where the ray enters the unloaded chunk.
				h.m_246336_(CrowMoveControl.ahead(level, null, from, Vec3.m_82528_(dir.m_122436_())),
						"The ray into an unloaded chunk reports no hit");
				// The cast must not have loaded the edge chunk.
				h.m_246336_(level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null, "The ray loaded the chunk " + edge);
			}).m_177543_();
		});
	}

	/**
	 * A crow has 4 max health and a mob type that Smite counts against: one arrow or
	 * one sword hit kills it, and the configured health reaches wild crows and a
	 * nest's crows alike.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_fragile", m_177042_ = 300)
	public static void crowIsFragile(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// The player is the arrow's owner and the attacker in the damage sources below.
			ServerPlayer player = NestTestKit.player(h, 2, 2);

			// An arrow shot level at the crow.
			CrowEntity shot = CrowTestKit.wild(h, CrowTestKit.at(h, 8.5, 3, 8.5));
			// No AI, so the crow stays where it was put.
			shot.m_21557_(true);
			// Max health must be 4. The mob type is the one whose Smite bonus is checked after the
			// sword hit.
			h.m_246336_(Math.abs(shot.m_21233_() - 4.0F) < 1e-4 && shot.m_6336_() == MobType.f_21641_,
					"A crow has " + shot.m_21233_() + " max health, type " + shot.m_6336_());
			Arrow arrow = new Arrow(level, player);
			// The arrow starts 4 blocks west of the crow and a quarter block above its feet.
			arrow.m_6034_(shot.m_20185_() - 4.0, shot.m_20186_() + 0.25, shot.m_20189_());
			// Shot along +x with power 3 and no inaccuracy, so it flies straight at the crow.
			arrow.m_6686_(1.0, 0.0, 0.0, 3.0F, 0.0F);
			level.m_7967_(arrow);
			// Waits until the single arrow has killed the crow.
			h.m_177425_().m_177552_(() -> h.m_246336_(!shot.m_6084_(), "The arrow did not kill the crow (health " + shot.m_21223_() + ")"))

					// One sword hit kills a crow.
					.m_177562_(() -> {
						CrowEntity cut = CrowTestKit.wild(h, CrowTestKit.at(h, 10.5, 3, 10.5));
						cut.m_21557_(true);
						// One 6-point player attack against 4 max health must kill the crow.
						cut.m_6469_(level.m_269111_().m_269075_(player), 6.0F);
						h.m_246336_(!cut.m_6084_(), "One sword hit did not kill the crow");

						ItemStack smite = new ItemStack(Items.f_42383_);
						// Level 1 of the enchantment. Its damage bonus against the crow's mob type
						// must be above 0, which holds only if that mob type is one the
						// enchantment targets.
						smite.m_41663_(Enchantments.f_44978_, 1);
						h.m_246336_(EnchantmentHelper.m_44833_(smite, cut.m_6336_()) > 0.0F, "Smite does nothing to a crow");

						// The configured health applies to a newly spawned wild crow and to
						// a nest's crow.
						SZConfig.testCrowHealth = 10.0;
						CrowEntity tough = CrowTestKit.wild(h, CrowTestKit.at(h, 5.5, 3, 10.5));
						Nest n = CrowTestKit.coldNest(h, 300);
						CrowEntity body = CrowTestKit.body(h, n, CrowJob.SORTIE, CrowTestKit.at(h, 5.5, 3, 5.5), null);
						h.m_246336_(Math.abs(tough.m_21233_() - 10.0F) < 1e-4
								&& Math.abs(tough.m_21223_() - 10.0F) < 1e-4
								&& Math.abs(body.m_21233_() - 10.0F) < 1e-4,
								"crows.health 10: an egg crow has " + tough.m_21233_() + ", a nest's " + body.m_21233_());
						// The wild crow is discarded directly, and bankAll takes the nest's body
						// back onto paper.
						tough.m_146870_();
						CrowBodies.bankAll(level);
					}).m_177543_();
		});
	}

	/**
	 * A killed crow drops exactly what it carries, enchanted items included, also with
	 * doMobLoot off, and its outing counts it as lost.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_drop", m_177042_ = 300)
	public static void crowDropsWhatItCarries(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);

			// A stack of 3 that carries an enchantment. Its full count must come to the ground
			// too.
			ItemStack cursed = new ItemStack(Items.f_42417_, 3);
			cursed.m_41663_(Enchantments.f_44963_, 1);
			// The doMobLoot rule object. It is flipped off for the second crow only.
			GameRules.BooleanValue mobLoot = level.m_46469_().m_46170_(GameRules.f_46135_);
			// One stack per crow. The first two are equal, so the only difference between crows 0
			// and 1 is the loot rule.
			ItemStack[] stacks = { new ItemStack(Items.f_42415_, 5), new ItemStack(Items.f_42415_, 5), cursed };
			// One crow per stack, three blocks apart.
			for (int i = 0; i < stacks.length; i++) {
				boolean loot = i != 1;
				ItemStack stack = stacks[i];
				// The crows sit 3 blocks apart along x: 4.5, 7.5 and 10.5.
				Vec3 at = CrowTestKit.at(h, 4.5 + 3 * i, 3, 8.5);
				CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, at, player.m_20148_());
				CrowOuting o = CrowTestKit.outingOf(n, crow);
				// give puts the stack in the crow's hand and into the outing's carry. The check
				// right after requires both to agree with the stack size.
				CrowBodies.give(level, crow, stack);
				h.m_246336_(o.carry.size() == 1 && o.carrying() == stack.m_41613_() && crow.m_21205_().m_41613_() == stack.m_41613_(),
						"The carry is not mirrored: " + o.save());

				// The lost count before this kill, so each death must add exactly one.
				int lost = n.crows.stats.lost;
				// The second crow dies with doMobLoot off; the rule is turned back on afterwards.
				mobLoot.m_46246_(loot, level.m_7654_());
				// finally turns the rule back on even if the damage call throws, so a failure here
				// cannot leave doMobLoot off for other tests.
				try {
					crow.m_6469_(level.m_269111_().m_269075_(player), 100.0F);
				} finally {
					mobLoot.m_46246_(true, level.m_7654_());
				}
				// Counts items of this kind within 3 blocks of where the crow was put. The count
				// must equal the carried count whatever the loot rule says.
				int lying = CrowTestKit.lying(h, stack.m_41720_(), at, 3.0);
				h.m_246336_(!crow.m_6084_() && lying == stack.m_41613_(),
						"Killed (doMobLoot " + loot + ") carrying " + stack + ": " + lying + " lie on the ground");
				// The death empties the carry and takes the crow out of Live without putting it
				// back in N. It is counted as lost instead.
				h.m_246336_(o.carry.isEmpty() && o.live == 0 && o.n == 0 && n.crows.stats.lost == lost + 1,
						"After the death: carry " + o.carry.size() + ", Live " + o.live + ", N " + o.n + ", Lost " + n.crows.stats.lost);
				// Clears the drops so the next crow, only 3 blocks away, does not count this
				// crow's items inside its own 3-block radius.
				NestTestKit.clearItems(h);
			}
			h.m_177412_();
		});
	}

	/**
	 * A killed crow gives up its dive turn, counts as lost and stays dead: once out of
	 * view, only the living crow is banked back into N.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_dead", m_177042_ = 300)
	public static void deadCrowStaysDead(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// Daytime. The dive turn below is claimed directly, not earned by a tower.
			NestTestKit.time(h, 6000L);
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);
			CrowEntity dead = CrowTestKit.body(h, n, CrowJob.SORTIE, CrowTestKit.at(h, 8.5, 3, 8.5), player.m_20148_());
			CrowEntity alive = CrowTestKit.body(h, n, CrowJob.SORTIE, CrowTestKit.at(h, 12.5, 3, 12.5), player.m_20148_());
			// No AI, so both crows stay where they were put.
			dead.m_21557_(true);
			alive.m_21557_(true);
			CrowOuting od = CrowTestKit.outingOf(n, dead);
			CrowOuting oa = CrowTestKit.outingOf(n, alive);

			long now = level.m_46467_();
			// The crow that is about to die takes the player's dive turn.
			h.m_246336_(DiveTurns.claim(player.m_20148_(), dead.m_20148_(), now)
					&& dead.m_20148_().equals(DiveTurns.holder(player.m_20148_(), now)), "The crow did not get the dive turn");
			// 100 damage kills the crow at once, in the same tick as the checks that follow.
			dead.m_6469_(level.m_269111_().m_269075_(player), 100.0F);
			// The death must free the turn right away, without waiting for the claim to run out.
			h.m_246336_(!dead.m_6084_() && DiveTurns.holder(player.m_20148_(), now) == null,
					"The dead crow still holds the dive turn");

			// The dead crow's outing has neither Live nor N and counts one lost. Only the other
			// crow still has a body.
			h.m_246336_(od.live == 0 && od.n == 0 && n.crows.stats.lost == 1 && CrowBodies.liveTotal() == 1,
					"At the death: Live " + od.live + ", N " + od.n + ", Lost " + n.crows.stats.lost);

			// A small view range puts both crows out of view.
			SZConfig.testCrowViewRange = 4;
			// Waits for the sweep to bank the living crow and for the dead crow's entity to be
			// gone.
			h.m_177425_().m_177552_(() ->
					h.m_246336_(oa.live == 0 && dead.m_213877_(),
							"Waiting: the live crow banked " + (oa.live == 0) + ", the dead one removed " + dead.m_213877_()))
			// Later on, only the living crow is back in N.
					.m_177544_(25).m_177562_(() ->
					h.m_246336_(oa.n == 1 && od.n == 0 && od.live == 0 && n.crows.stats.lost == 1 && CrowBodies.liveTotal() == 0,
							"After the sweep: the live crow's N " + oa.n + "; the dead one's N " + od.n
									+ ", Live " + od.live + ", Lost " + n.crows.stats.lost))
					.m_177543_();
		});
	}

	/**
	 * A carrier stays in the air while in view; out of view it is banked, and its
	 * carry goes to the nest's inbox, due when the crow would have arrived.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_bank", m_177042_ = 300)
	public static void bankedCarrierDeliversOnPaper(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);
			// The nest's bank. Its inbox receives the carry when the crow is banked.
			NestBank bank = NestManager.bank(level, n);

			Vec3 at = CrowTestKit.at(h, 12.5, 3, 12.5);
			CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, at, player.m_20148_());
			crow.m_21557_(true);
			CrowOuting o = CrowTestKit.outingOf(n, crow);
			CrowBodies.give(level, crow, new ItemStack(Items.f_42415_, 5));
			// eta is the flight time from the crow's spot to the nest under the current settings.
			// It must exceed 100 ticks so the due time is clearly in the future.
			long eta = CrowBodies.eta(n, crow.m_20182_(), CrowSettings.get());
			h.m_246336_(bank.inbox.isEmpty() && eta > 100,
					"The inbox is not empty or the nest is too near: eta " + eta);

			h.m_177425_()
					// While in view, the crow is not banked.
					.m_177544_(30).m_177562_(() -> h.m_246336_(o.live == 1, "The crow was banked in view"))

					// A view range of 8 leaves the crow out of view.
					.m_177562_(() -> SZConfig.testCrowViewRange = 8)
					.m_177552_(() -> h.m_246336_(o.live == 0, "The carrier out of view was not banked"))
					.m_177562_(() -> {
						// Sums every inbox entry of the carried item and keeps the due tick of the
						// last one found.
						long t = level.m_46467_();
						int diamonds = 0;
						long due = -1;
						for (NestBank.InboxEntry e : bank.inbox) {
							if (e.item().m_150930_(Items.f_42415_)) {
								diamonds += e.item().m_41613_();
								due = e.availableAt();
							}
						}
						// The carry is due eta ticks after banking, and the window allows the
						// banking to have happened up to two ticks before this step. Banked at
						// 1000 with an eta of 300 and checked at 1002 gives a due tick of 1300,
						// inside [1300, 1302].
						h.m_246336_(diamonds == 5 && due >= t - 2 + eta && due <= t + eta,
								"The inbox holds " + diamonds + " diamonds due at " + due + " (now " + t + ", eta " + eta + ")");
						// The carry went to the inbox, nothing lies on the ground near where the
						// crow was, and the crow is back in N with its entity removed.
						h.m_246336_(o.n == 1 && o.carry.isEmpty() && crow.m_213877_() && CrowTestKit.lying(h, Items.f_42415_, at, 8.0) == 0,
								"After banking: N " + o.n + ", carry " + o.carry.size() + ", removed " + crow.m_213877_());
					}).m_177543_();
		});
	}

	/**
	 * A full inbox does not fit a full snatch, and a carrier banked while the inbox is
	 * full leaves its carry in the wagon instead of the inbox.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_full", m_177042_ = 200)
	public static void fullInboxKeepsTheLoot(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.player(h, 2, 2);
			Nest n = CrowTestKit.coldNest(h, 300);
			NestBank bank = NestManager.bank(level, n);

			// Fill the inbox with entries that fall due long after the test.
			long later = level.m_46467_() + 100000;
			// The test treats 64 entries as a full inbox. The check below also requires the size
			// still to be 64 after banking.
			while (bank.inbox.size() < 64)
				bank.inbox.add(new NestBank.InboxEntry(new ItemStack(Items.f_42594_, 64), later));
			// inboxFits must refuse a single stack of the full snatch size.
			h.m_246336_(!Treasury.inboxFits(bank, new ItemStack(Items.f_42415_, CrowSettings.get().snatchMax())),
					"A full inbox fits a full snatch (C4's snatchScan asks this before it starts one)");

			// Banking a carrier while the inbox is full puts its carry in the wagon.
			CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, CrowTestKit.at(h, 8.5, 3, 8.5), null);
			CrowOuting o = CrowTestKit.outingOf(n, crow);
			CrowBodies.give(level, crow, new ItemStack(Items.f_42415_, 16));
			// Banks the carrier at once, without waiting for the sweep.
			CrowBodies.bank(level, crow, false);
			// Sums the carried item across the wagon's load. A bank with no wagon leaves the sum
			// at 0 and fails the check.
			int inStable = 0;
			if (bank.wagon != null)
				for (Wagon.Entry e : bank.wagon.load)
					if (e.stack.m_150930_(Items.f_42415_))
						inStable += e.stack.m_41613_();
			boolean inInbox = bank.inbox.stream().anyMatch(e -> e.item().m_150930_(Items.f_42415_));
			// All 16 items went to the wagon, none to the inbox, and the inbox did not grow past
			// 64.
			h.m_246336_(inStable == 16 && !inInbox && bank.inbox.size() == 64,
					"The stable holds " + inStable + " diamonds, the inbox " + inInbox);
			// Banking still puts the crow back in N and removes its entity, and nothing was
			// dropped.
			h.m_246336_(o.n == 1 && o.live == 0 && o.carry.isEmpty() && crow.m_213877_()
							&& CrowTestKit.lying(h, Items.f_42415_, crow.m_20182_(), 8.0) == 0,
					"After banking: N " + o.n + ", Live " + o.live);
			h.m_177412_();
		});
	}

	// ---- The crow's body ------------------------------------------------------------------

	/**
	 * A nest's crows are never saved: the wild egg crow is saved, a moon crow is not. The moon crow still
	 * writes its job into the "Crow" tag and reads it back in place, and a copy of it cannot join the level.
	 * A snatch body whose chunk goes away is banked with its carry, and when the chunk comes back it is
	 * discarded.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_saved", m_177042_ = 300)
	public static void crowsAreNeverSaved(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.player(h, 8, 40);
			Nest n = CrowTestKit.coldNest(h, 300);
			NestBank b = NestManager.bank(level, n);
			Vec3 at = CrowTestKit.at(h, 8.5, 3, 8.5);

			// A crow spawned the way a wild one is, and a MOON crow with nest 0, outing 0 and no
			// target.
			CrowEntity egg = CrowTestKit.wild(h, CrowTestKit.at(h, 4.5, 3, 4.5));
			CrowEntity moon = CrowBodies.spawn(level, CrowTestKit.at(h, 12.5, 3, 4.5), CrowJob.MOON, 0, 0, null);
			// The save flag must be on for the wild crow and off for the moon crow.
			h.m_246336_(moon != null && egg.m_142391_() && !moon.m_142391_(),
					"Saved: the egg crow's " + egg.m_142391_() + ", the moon crow's " + (moon != null && moon.m_142391_()));
			// Writing the moon crow's data still puts its job key inside a "Crow" compound.
			CompoundTag tag = moon.m_20240_(new CompoundTag());
			h.m_246336_(CrowJob.MOON.key().equals(tag.m_128469_("Crow").m_128461_("Job")),
					"The moon crow's job is not written: " + tag.m_128469_("Crow"));

			// Loading the tag in place keeps the job
			moon.m_20258_(tag);
			h.m_246336_(moon.job() == CrowJob.MOON && CrowBodies.isLive(moon),
					"Loaded in place, the moon crow is " + moon.job());
			// A fresh crow entity that will take on a copy of the moon crow's state.
			CrowEntity copy = ModEntities.CROW.get().m_20615_(level);
			h.m_246336_(copy != null, "No crow was made");
			copy.m_20361_(moon);
			// A new UUID, so a refusal to join the level cannot come from a UUID clash.
			copy.m_20084_(UUID.randomUUID());
			// The copy holds a job other than WILD, the level refuses to add it, and no entity
			// with its UUID can be found.
			h.m_246336_(copy.job() != CrowJob.WILD && !level.m_7967_(copy) && level.m_8791_(copy.m_20148_()) == null,
					"A copy of the moon crow joined the level as " + copy.job());

			egg.m_146870_();
			// Discards the wild crow and banks the moon crow, so neither affects the carrier
			// checks that follow.
			CrowBodies.bank(level, moon, false);

			// A nest's body is never saved
			CrowEntity carrier = CrowTestKit.body(h, n, CrowJob.SNATCH, at, null);
			carrier.m_21557_(true);
			CrowOuting o = CrowTestKit.outingOf(n, carrier);
			// Raising N by one makes the counts easy to tell apart: after this body is banked, N
			// must read 2 and not 1.
			o.n++;
			CrowBodies.give(level, carrier, new ItemStack(Items.f_42415_, 5));
			h.m_246336_(!carrier.m_142391_(), "A nest's crow would be saved");

			// Hide the chunk: the body is banked and its carry goes to the inbox
			ChunkPos chunk = new ChunkPos(carrier.m_20183_());
			// Hiding the chunk must bank the body straight away: Live 0, N 2, the carry moved to
			// the inbox, the hand empty and the body no longer live.
			RaidTestKit.hideChunk(level, chunk);
			h.m_246336_(o.live == 0 && o.n == 2 && o.carry.isEmpty() && inbox(b, Items.f_42415_) == 5
					&& !CrowBodies.isLive(carrier) && carrier.m_21205_().m_41619_(),
					"Hidden: Live " + o.live + ", N " + o.n + ", inbox " + inbox(b, Items.f_42415_));
			// Showing the chunk again brings the old entity back into the level, where it can be
			// found by its UUID.
			RaidTestKit.showChunk(level, chunk);
			h.m_246336_(level.m_8791_(carrier.m_20148_()) == carrier, "The ghost is not back in the level");
			// Once the chunk is back, the ghost is discarded
			Object[] second = new Object[1];
			// Waits until the returning ghost has been discarded.
			h.m_177425_().m_177552_(() -> h.m_246336_(carrier.m_213877_(), "The ghost was not discarded"))
					// A second body is banked when its chunk goes as well
					.m_177562_(() -> {
						// The discard neither dropped the carry on the ground nor delivered it
						// again: the inbox still holds 5 and N is still 2.
						h.m_246336_(CrowTestKit.lying(h, Items.f_42415_, at, 8) == 0 && inbox(b, Items.f_42415_) == 5
								&& o.n == 2 && o.live == 0,
								"After the ghost: lying " + CrowTestKit.lying(h, Items.f_42415_, at, 8)
										+ ", inbox " + inbox(b, Items.f_42415_) + ", N " + o.n);
						// A second body for the same outing takes one crow off paper: N goes from
						// 2 to 1 and Live from 0 to 1.
						CrowEntity again = CrowBodies.spawn(level, at, CrowJob.SNATCH, n.id, o.id, null);
						h.m_246336_(again != null && o.n == 1 && o.live == 1, "The second body did not appear");
						again.m_21557_(true);
						second[0] = again;
						// Hiding the chunk with the second body in it must bank that body at once
						// too.
						RaidTestKit.hideChunk(level, chunk);
						h.m_246336_(o.n == 2 && o.live == 0, "The second body was not banked when its chunk went");
					})
					.m_177544_(5).m_177562_(() -> RaidTestKit.showChunk(level, chunk))
					// After the chunk is back, no crow came back with it and N is kept
					.m_177544_(10).m_177562_(() -> {
						CrowEntity again = (CrowEntity) second[0];
						// Neither the second body, looked up by UUID, nor any crow within 16
						// blocks of the spot is in the level.
						h.m_246336_(level.m_8791_(again.m_20148_()) == null
								&& level.m_45976_(CrowEntity.class, new AABB(at, at).m_82400_(16)).isEmpty(),
								"A crow came back with its chunk");
						// N stays 2 and nothing is live, so the reloaded chunk brought no second
						// copy of a crow.
						h.m_246336_(o.n == 2 && o.live == 0 && CrowBodies.liveTotal() == 0,
								"Afterwards: N " + o.n + ", Live " + o.live);
					})
					.m_177543_();
		});
	}

	/**
	 * Total count of one item across a bank's inbox entries, or 0 when none match.
	 */
	private static int inbox(NestBank bank, Item item) {
		int c = 0;
		for (NestBank.InboxEntry e : bank.inbox) if (e.item().m_150930_(item)) c += e.item().m_41613_();
		return c;
	}

	/**
	 * A crow flees a cat. With the cat radius forced to 0 the crow keeps within 5 blocks of its centre;
	 * with the radius back at -1 it ends more than 16 blocks from the cat.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_cat", m_177042_ = 500)
	public static void crowFleesACat(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		// Set before the body, so the crow has a cat radius of 0 from its first tick.
		SZConfig.testCrowCatRadius = 0;
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			// Surface height over the given area, used to lift the crow and the perch clear of the
			// ground.
			int top = NestTestKit.surface(h, -2, 0, 22, 16);
			// The crow's centre is 8 blocks above that surface, over the test centre.
			Vec3 centre = new Vec3(CrowTestKit.at(h, 8.5, 0, 8.5).f_82479_, top + 8, CrowTestKit.at(h, 8.5, 0, 8.5).f_82481_);
			CrowEntity crow = CrowTestKit.wild(h, centre);
			// A cat on a block 10 blocks out
			BlockPos perch = BlockPos.m_274561_(centre.f_82479_ + 10, top + 7, centre.f_82481_);
			level.m_7731_(perch, Blocks.f_50069_.m_49966_(), 2);
			Cat cat = EntityType.f_20553_.m_20615_(level);
			h.m_246336_(cat != null, "No cat");
			cat.m_7678_(perch.m_123341_() + 0.5, perch.m_123342_() + 1, perch.m_123343_() + 0.5, 0f, 0f);
			// With no AI the cat stays on its perch.
			cat.m_21557_(true);
			level.m_7967_(cat);
			double[] far = {0};
			// Keeps the largest distance from the centre the crow has reached.
			h.m_177423_(() -> far[0] = Math.max(far[0], crow.m_20182_().m_82554_(centre)));
			h.m_177425_().m_177544_(100)
					.m_177562_(() -> {
						// With the radius at 0 the crow must have stayed within 5 blocks of its
						// centre for 100 ticks, even with the cat 10 blocks away.
						h.m_246336_(far[0] <= 5, "With catRadius 0 the crow left its circle: " + far[0] + " from it");
						SZConfig.testCrowCatRadius = -1; // now it must flee
					})
					.m_177552_(() -> h.m_246336_(crow.m_20270_(cat) > 16,
							"The crow is " + crow.m_20270_(cat) + " from the cat"))
					.m_177562_(() -> {
						crow.m_146870_();
						cat.m_146870_();
						// Sets the perch cell back to the block the tests use elsewhere for
						// clearing.
						level.m_7731_(perch, Blocks.f_50016_.m_49966_(), 2);
					})
					.m_177543_();
		});
	}

	/**
	 * Nested crows never exceed crows.maxPerPlayer bodies per player or maxLive overall.
	 * Over-nesting never loses a crow.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c1_caps", m_177042_ = 200)
	public static void crowCapsHold(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer player = NestTestKit.player(h, 8, 8);
			Nest n = CrowTestKit.coldNest(h, 300);
			// An outing of 14 crows on paper. Bodies are requested for it below.
			CrowOuting o = CrowTestKit.outing(n, CrowJob.SORTIE, 14, level.m_46467_());
			// Per-player cap of 10: request 14 bodies, get 10
			int s = spawnAll(h, n, o, player.m_20148_(), 14);
			h.m_246336_(s == 10 && o.live == 10 && o.n == 4 && CrowBodies.liveTotal() == 10,
					"crows.maxPerPlayer 10: " + s + " bodies, Live " + o.live + ", N " + o.n);
			// Banking frees the slots
			CrowBodies.bankAll(level);
			h.m_246336_(o.live == 0 && o.n == 14 && CrowBodies.liveTotal() == 0,
					"bankAll left Live " + o.live + ", N " + o.n);
			// Overall cap: maxLive 6
			SZConfig.testCrowMaxLive = 6;
			s = spawnAll(h, n, o, player.m_20148_(), 14);
			// 6 bodies, leaving N at 14 - 6 = 8.
			h.m_246336_(s == 6 && o.live == 6 && o.n == 8 && CrowBodies.liveTotal() == 6,
					"crows.maxLive 6: " + s + " bodies, Live " + o.live + ", N " + o.n);
			CrowBodies.bankAll(level);
			// After banking again the nest's total must still be 14.
			h.m_246336_(CrowTestKit.total(n) == 14, "A crow was lost: " + CrowTestKit.total(n));
			h.m_177412_();
		});
	}

	/**
	 * Requests bodies one by one for the same outing and player and counts those spawn returns. A
	 * null return is a refused body.
	 */
	private static int spawnAll(GameTestHelper h, Nest n, CrowOuting o, UUID player, int requests) {
		int s = 0;
		for (int i = 0; i < requests; i++) {
			// Twelve bodies per row along x, from 2.5 to 13.5, with each further row two blocks
			// higher. Request 13 sits at x 3.5, y 5.
			Vec3 at = CrowTestKit.at(h, 2.5 + (i % 12), 3 + 2 * (i / 12), 4.5);
			if (CrowBodies.spawn(h.m_177100_(), at, CrowJob.SORTIE, n.id, o.id, player) != null) s++;
		}
		return s;
	}

	// ---- The tower watch ------------------------------------------------------------------

	// Waits for the sky columns the tower tests build in
	private static void whenSky(GameTestHelper h, Runnable body) {
		// Tests that build on CrowTestKit.sky go through this instead of whenLoaded.
		ZenroVelTests.whenLoaded(h, CrowTestKit.SKY_COLUMNS, body);
	}

	/**
	 * The watch clock: on a 7-high pillar the player is out of reach 60 to 120 ticks after the start
	 * (towerSeconds 3). On a 5-high pillar and on the ground the player is never out of reach, and with a
	 * single zombie left the 7-high tower is still looked at.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_watch", m_177042_ = 1200)
	public static void towerWatchSeesOutOfReach(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		// 3 seconds is 60 ticks at 20 ticks a second. The 60 to 120 window checked below is built
		// around that number.
		SZConfig.testTowerSeconds = 3;
		whenSky(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			// A 7-high pillar for the player to stand on. The horde of three is set on him next.
			sky.pillar(7, 3);
			ServerPlayer p = CrowTestKit.player(h, sky.top(7), false);
			List<Zombie> horde = CrowTestKit.horde(h, sky, p, 3);
			long start = level.m_46467_();
			// outAt is the first tick p counts as out of reach, watched holds the player being
			// judged now, and wrong keeps the first verdict for a later player who must never be
			// out of reach.
			long[] outAt = {-1};
			ServerPlayer[] watched = {p};
			String[] wrong = {null};
			// While p is watched, records the first tick he is out of reach. After the switch, any
			// out-of-reach moment of the watched player is kept together with the verdict that
			// explains it.
			h.m_177423_(() -> {
				if (watched[0] == p) {
					if (outAt[0] < 0 && TowerWatch.outOfReach(p)) outAt[0] = level.m_46467_();
				} else if (TowerWatch.outOfReach(watched[0]) && wrong[0] == null)
					wrong[0] = "out of reach: " + TowerWatch.verdict(level, watched[0]);
			});
			h.m_177425_()
					// Wait until the player on the 7-high pillar is out of reach
					.m_177552_(() -> h.m_246336_(outAt[0] >= 0,
							"Not out of reach on a 7-high pillar: " + TowerWatch.verdict(level, p)))
					.m_177562_(() -> {
						// Measured from the start, the time must be no shorter than the 60-tick
						// clock and no longer than twice it.
						long took = outAt[0] - start;
						h.m_246336_(took >= 60 && took <= 120,
								"Out of reach after " + took + " ticks (towerSeconds 3)");
						// Then a 5-high pillar
						ZenroVelTests.leave(h, p);
						sky.pillar(5, 3);
						ServerPlayer low = CrowTestKit.player(h, sky.top(5), false);
						horde.forEach(z -> z.m_6710_(low));
						watched[0] = low;
					})
					.m_177544_(140)
					.m_177562_(() -> {
						// 140 ticks, more than twice the clock, passed with no out-of-reach moment
						// on the 5-high pillar.
						h.m_246336_(wrong[0] == null, "On a 5-high pillar: " + wrong[0]);
						TowerWatch.Verdict v = TowerWatch.verdict(level, watched[0]);
						// A height of 5 in the verdict shows the pillar was measured, so the
						// result cannot come from the player being ignored.
						h.m_246336_(Math.abs(v.height() - 5) < 0.01, "The 5-high pillar was not looked at: " + v);
						ZenroVelTests.leave(h, watched[0]);
						// The next player stands on the floor, where the verdict must read height
						// 0.
						ServerPlayer ground = CrowTestKit.player(h, sky.stand(16.5, 1, 16.5), false);
						horde.forEach(z -> z.m_6710_(ground));
						watched[0] = ground;
					})
					.m_177544_(140)
					.m_177562_(() -> {
						h.m_246336_(wrong[0] == null, "On the ground: " + wrong[0]);
						TowerWatch.Verdict v = TowerWatch.verdict(level, watched[0]);
						h.m_246336_(Math.abs(v.height()) < 0.01, "The player on the ground was not looked at: " + v);
						ZenroVelTests.leave(h, watched[0]);
						// Back to a 7-high pillar, with two of the three zombies discarded and the
						// last one aimed at the new player.
						sky.pillar(7, 3);
						ServerPlayer lone = CrowTestKit.player(h, sky.top(7), false);
						horde.get(1).m_146870_();
						horde.get(2).m_146870_();
						horde.get(0).m_6710_(lone);
						watched[0] = lone;
					})
					.m_177544_(140)
					.m_177562_(() -> {
						h.m_246336_(wrong[0] == null, "With one zombie: " + wrong[0]);
						TowerWatch.Verdict v = TowerWatch.verdict(level, watched[0]);
						// With one hunter left, the verdict sees the 7-high pillar, open sky and
						// that one hunter, and the check above shows that no out-of-reach moment
						// came in 140 ticks.
						h.m_246336_(Math.abs(v.height() - 7) < 0.01 && v.sky() && v.hunters() == 1,
								"The lone zombie's tower was not looked at: " + v);
						sky.clear();
					})
					.m_177543_();
		});
	}

	/**
	 * A zombie's blow restarts the tower clock: the player goes out of reach no sooner than 60 ticks after
	 * it. Under a slab over the pillar the player has no sky and is never out of reach.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_reach", m_177042_ = 1000)
	public static void reachResetsTheClock(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		SZConfig.testTowerSeconds = 3;
		whenSky(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			sky.pillar(7, 3);
			ServerPlayer p = CrowTestKit.player(h, sky.top(7), true);
			List<Zombie> horde = CrowTestKit.horde(h, sky, p, 3);
			// outAt is p's first out-of-reach tick, hurtAt the tick of the blow, roofed the player
			// under the slab, and roofedOut whether he was ever out of reach.
			long[] outAt = {-1};
			long[] hurtAt = {-1};
			ServerPlayer[] roofed = {null};
			boolean[] roofedOut = {false};
			h.m_177423_(() -> {
				// The first out-of-reach tick of p is kept. The roofed player's flag can only turn
				// true, never back to false.
				if (outAt[0] < 0 && TowerWatch.outOfReach(p)) outAt[0] = level.m_46467_();
				// Any tick out of reach under the roof counts
				roofedOut[0] |= roofed[0] != null && TowerWatch.outOfReach(roofed[0]);
			});
			h.m_177425_()
					.m_177544_(40)
					.m_177562_(() -> {
						// At 40 ticks, before the 60-tick clock runs out, p must not be out of
						// reach yet.
						h.m_246336_(outAt[0] < 0,
								"Out of reach before the clock ran out");
						// The blow lands at this tick. If the clock did not restart it would run
						// out about 20 ticks later, 60 ticks after the start.
						hurtAt[0] = level.m_46467_();
						// A zombie's blow lands on the player
						h.m_246336_(p.m_6469_(level.m_269111_().m_269333_(horde.get(0)), 1f),
								"The zombie's blow did not land");
					})
					// Wait until the player is out of reach again
					.m_177552_(() -> h.m_246336_(outAt[0] >= 0,
							"Never out of reach after the blow: " + TowerWatch.verdict(level, p)))
					.m_177562_(() -> {
						// At least 60 ticks from the blow to the first out-of-reach tick shows the
						// clock began again at the blow.
						h.m_246336_(outAt[0] - hurtAt[0] >= 60,
								"Out of reach " + (outAt[0] - hurtAt[0]) + " ticks after the blow: the clock did not restart");
						ZenroVelTests.leave(h, p);
						// A slab over the same spot: no sky there
						sky.set(8, 10, 8, Blocks.f_50404_.m_49966_());
						roofed[0] = CrowTestKit.player(h, sky.top(7), false);
						horde.forEach(z -> z.m_6710_(roofed[0]));
					})
					// Well past the 60-tick clock
					.m_177544_(160)
					.m_177562_(() -> {
						TowerWatch.Verdict v = TowerWatch.verdict(level, roofed[0]);
						// Across all 160 ticks the player under the slab must never have been out
						// of reach.
						h.m_277053_(roofedOut[0], "Out of reach under a slab: " + v);
						// The verdict still measures the 7-high pillar but reports no sky, so the
						// slab is what kept him in reach.
						h.m_246336_(!v.sky() && Math.abs(v.height() - 7) < 0.01, "The slab is not a roof: " + v);
						sky.clear();
					})
					.m_177543_();
		});
	}

	/**
	 * The tower clock waits while zombies build or climb: a builder placing blocks near the tower and a
	 * climber half way up keep the player from going out of reach. Once they stop, the player is out of
	 * reach within 200 ticks.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_build", m_177042_ = 1200)
	public static void towerClockWaitsForBuilders(GameTestHelper h) {
		setup(h);
		CrowTestKit.on();
		SZConfig.testTowerSeconds = 3;
		whenSky(h, () -> {
			ServerLevel level = h.m_177100_();
			NestTestKit.time(h, 6000);
			CrowTestKit.Sky sky = CrowTestKit.sky(h);
			sky.pillar(7, 3);
			ServerPlayer p = CrowTestKit.player(h, sky.top(7), false);
			List<Zombie> horde = CrowTestKit.horde(h, sky, p, 3);
			boolean[] wasOut = {false};
			long[] stop = {Long.MAX_VALUE};
			// Records whether p was out of reach on any tick before stop. stop stays at
			// Long.MAX_VALUE until the builder and the climber are done.
			h.m_177423_(() -> wasOut[0] |= TowerWatch.outOfReach(p) && level.m_46467_() < stop[0]);
			// The builder places a row of blocks at (13, 1, 7 + i)
			int[] placed = {0};
			// Each run places one block at (13, 1, 7 + n) with horde zombie 1 as the builder, then
			// moves n on by one. The placement must succeed.
			Runnable place = () -> {
				BlockPos at = sky.at(13, 1, 7 + placed[0]++);
				h.m_246336_(Scaffolding.place(level, at, horde.get(1)),
						"The builder's block was not placed at " + at);
			};
			// Four placements 60, 60, 60 and 20 ticks apart keep the building going for about 200
			// ticks, over three times the 60-tick clock.
			h.m_177425_()
					.m_177562_(place).m_177544_(60)
					.m_177562_(place).m_177544_(60)
					.m_177562_(place).m_177544_(60)
					.m_177562_(place).m_177544_(20)
					.m_177562_(() -> {
						// Through all the building, p must never have gone out of reach.
						h.m_277053_(wasOut[0], "Out of reach while a builder worked 4 blocks from his tower");
						// A climber half way up the tower
						Vec3 half = sky.stand(11.5, 5, 8.5);
						// Zombie 2 is moved half way up, 5 blocks high beside the tower.
						horde.get(2).m_6021_(half.f_82479_, half.f_82480_, half.f_82481_);
					})
					.m_177544_(160)
					.m_177562_(() -> {
						// 160 more ticks with the climber half way up, and still no out-of-reach
						// moment.
						h.m_277053_(wasOut[0], "Out of reach while a climber was half way up");
						// The climber comes down: from here the clock may run
						Vec3 down = sky.stand(12.5, 1, 12.5);
						horde.get(2).m_6021_(down.f_82479_, down.f_82480_, down.f_82481_);
						// From this tick on, out-of-reach moments no longer count against the
						// test, and the time to the verdict is measured from here.
						stop[0] = level.m_46467_();
					}).m_177552_(() -> h.m_246336_(TowerWatch.outOfReach(p),
							"Not out of reach once the builder and the climber stopped: "
									+ TowerWatch.verdict(level, p)))
					.m_177562_(() -> {
						// With the clock no longer held, it must run out within 200 ticks.
						long took = level.m_46467_() - stop[0];
						h.m_246336_(took <= 200, "Out of reach only " + took + " ticks after they stopped");
						sky.clear();
					})
					.m_177543_();
		});
	}

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_shove", m_177042_ = 1400)
    public static void diveShovesTowardTheEdge(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        // Crows approach from the north, while the shove checked below must point east toward the
        // edge. So the push follows the edge and not the crow's path.
        SZConfig.testCrowApproach = Direction.NORTH;
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            // The player is put at (9.5, 8, 8.5) rather than at sky.top(7). The edge check below
            // expects east from this spot.
            var player = CrowTestKit.player(h, sky.stand(9.5, 8, 8.5), true);
            CrowTestKit.force(player, true);

            Nest n = CrowTestKit.coldNest(h, 300);
            // A sortie body 16 blocks up over the pillar, aimed at the player.
            var crow = CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(8.5, 16, 8.5), player.m_20148_());
            // Full health before any peck, the base for the 1.5 comparisons.
            float max = player.m_21233_();

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 1, "No peck yet"))
                    .m_177562_(() -> {
                        long[] peck = TowerWatch.lastPeck(player);
                        Vec3 v = player.m_20184_();

                        // the first peck hurt exactly 1.5
                        h.m_246336_(peck[1] == 1 && Math.abs(player.m_21223_() - (max - 1.5f)) < 0.01f,
                                "The peck did not hurt 1.5: hit "
                                        + peck[1] + ", health " + player.m_21223_());
                        // the shove pushed him toward the edge side
                        h.m_246336_(TowerWatch.edge(level, player) == Direction.EAST,
                                "The edge is " + TowerWatch.edge(level, player));
                        h.m_246336_(v.f_82479_ > 0.3 && Math.abs(v.f_82481_) < 0.1, "Not shoved east (the edge): " + v);
                        // turn the shove off and reset him for the next peck
                        SZConfig.testCrowShove = 0.0;
                        player.m_20256_(Vec3.f_82478_);
                        player.f_19802_ = 0;
                        player.m_21153_(max);
                    })
                    // SZConfig.testCrowShove=0 set above — from here he must not be pushed at all
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 2, "No second peck yet"))
                    .m_177562_(() -> {
                        long[] peck = TowerWatch.lastPeck(player);
                        Vec3 v = player.m_20184_();
                        // The second peck still hurts, so a shove of 0 removes only the push.
                        h.m_246336_(peck[1] == 1 && player.m_21223_() < max,
                                "With shove 0 the peck did not hurt: health " + player.m_21223_());
                        // The velocity stays zero in x and z after the peck that hurt.
                        h.m_246336_(Math.abs(v.f_82479_) < 1.0e-6 && Math.abs(v.f_82481_) < 1.0e-6, "With shove 0 he was pushed: " + v);
                        // -1 puts the shove back to its config value for the third peck.
                        SZConfig.testCrowShove = -1.0;
                        player.m_20256_(Vec3.f_82478_);
                        player.f_19802_ = 20; // this peck lands in the protection time
                    })
                    // and now a peck that does NOT hurt — the crow must not push (shove belongs to the hurt)
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 3, "No third peck yet"))
                    .m_177562_(() -> {
                        long[] peck = TowerWatch.lastPeck(player);
                        Vec3 v = player.m_20184_();
                        // Health is still max - 1.5: the second peck hurt from full health, and
                        // the third one, landing in the protection time, did not hurt.
                        h.m_246336_(peck[1] == 0 && Math.abs(player.m_21223_() - (max - 1.5f)) < 0.01f,
                                "A peck in the protection time hurt: hit " + peck[1]
                                        + ", health " + player.m_21223_());
                        // A peck that did not hurt also did not push, even with the shove back on.
                        h.m_246336_(Math.abs(v.f_82479_) < 1.0e-6 && Math.abs(v.f_82481_) < 1.0e-6, "A peck that did not hurt pushed him: " + v);

                        // and the flock saw it: 2 hits among >= 3 dives
                        h.m_246336_(n.crows.stats.hits == 2 && n.crows.stats.dives >= 3,
                                "Stats: hits " + n.crows.stats.hits + ", dives " + n.crows.stats.dives);
                        crow.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- dive turns ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_turns", m_177042_ = 1000)
    public static void oneDiverAtATime(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.force(player, true);
            Nest n = CrowTestKit.coldNest(h, 300);
            // four crows circling the one tower — they must take turns diving
            List<CrowEntity> crows = new ArrayList<>();
            // Four sortie bodies 16 blocks up, at x 4.5, 7.5, 10.5 and 13.5, all aimed at the same
            // player.
            for (int i = 0; i < 4; i++) {
                crows.add(CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(4.5 + 3 * i, 16, 4.5),
                        player.m_20148_()));
            }
            // poses holds each crow's pose from the previous tick, and started the tick of each
            // crow's last dive start.
            Map<UUID, Byte> poses = new HashMap<>();
            Map<UUID, Long> started = new HashMap<>();
            // Half of Long.MIN_VALUE, so now - lastStart cannot overflow on the first start. With
            // Long.MIN_VALUE itself the difference would wrap to a negative number and count as
            // two starts under 40 ticks apart.
            long[] lastStart = { Long.MIN_VALUE / 2 };
            int[] starts = { 0 };
            int[] claims = { 0 }; // holder changes only
            // bad keeps only the first broken rule seen. Later ones are ignored.
            String[] bad = { null };
            UUID[] claimer = { null };
            long[] claimedAt = { 0 };
            // Each tick, counts living crows in pose 2, which is read as diving, and spots new
            // dives: a crow in pose 2 that was not in pose 2 the tick before.
            h.m_177423_(() -> {
                long now = level.m_46467_();
                int diving = 0;
                for (CrowEntity crow : crows) {
                    if (!crow.m_6084_())
                        continue;
                    byte pose = crow.crowPose();
                    var before = poses.put(crow.m_20148_(), pose);
                    if (pose != 2)
                        continue;
                    diving++;
                    if (before != null && before == 2)
                        continue; // mid-dive, not a new start
                    var mine = started.put(crow.m_20148_(), now);
                    // Any two dive starts, by any crows, must be at least 40 ticks apart.
                    if (now - lastStart[0] < 40L && bad[0] == null)
                        bad[0] = "two dives started " + (now - lastStart[0]) + " ticks apart";
                    // the same crow must not start another dive too soon after its last one
                    if (mine != null && now - mine < 100L && bad[0] == null)
                        bad[0] = "a crow dived again after " + (now - mine) + " ticks";
                    // Every new start updates the shared last start and adds to the count of
                    // starts.
                    lastStart[0] = now;
                    starts[0]++;
                }
                // More than one crow in pose 2 during the same tick breaks the one-diver rule.
                if (diving > 1 && bad[0] == null)
                    bad[0] = diving + " crows dived at once";

                // A holder that differs from last tick's counts as a new turn and stamps the tick
                // of its claim.
                UUID holder = DiveTurns.holder(player.m_20148_(), now);
                if (holder != null && !holder.equals(claimer[0])) {
                    claims[0]++;
                    claimedAt[0] = now;
                }
                // a holder that lapses long after its claim, without having been
                // replaced, is a turn nobody let go of
                else if (holder == null && claimer[0] != null
                        && now - claimedAt[0] >= 60L && bad[0] == null) {
                    bad[0] = "a claim lapsed after " + (now - claimedAt[0]) + " ticks instead of being let go";
                }
                // Keeps this tick's holder for the next tick's comparison.
                claimer[0] = holder;
            });
            h.m_177425_()
                    .m_177544_(400)
                    .m_177562_(() -> {
                        // After 400 ticks no rule was broken, and at least three dives and three
                        // turns happened.
                        h.m_246336_(bad[0] == null, "The dive turns broke: " + bad[0]);
                        h.m_246336_(starts[0] >= 3 && claims[0] >= 3,
                                "Only " + starts[0] + " dives (" + claims[0]
                                        + " turns) in 400 ticks");
                    })
                    .m_177552_(() -> h.m_246336_(crows.stream().anyMatch(c -> c.m_6084_() && c.crowPose() == 2),
                            "Nobody dives"))
                    .m_177562_(() -> {
                        // the turn goes with the diver — a dead one may not block it
                        long now = level.m_46467_();
                        // Picks a crow diving right now. The wait above made sure at least one is.
                        var diver = crows.stream().filter(c -> c.m_6084_() && c.crowPose() == 2)
                                .findFirst().orElseThrow();
                        // The diver must be the one holding the turn.
                        h.m_246336_(diver.m_20148_().equals(DiveTurns.holder(player.m_20148_(), now)),
                                "The diver does not hold the turn");
                        // Killing the diver must free the turn within the same tick.
                        diver.m_6469_(level.m_269111_().m_269075_(player), 100.0F);

                        h.m_246336_(DiveTurns.holder(player.m_20148_(), now) == null, "The dead diver still holds the turn");
                        // Discards every crow of the test, living or dead.
                        crows.forEach(Entity::m_146870_);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- no dive under a roof ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_roof", m_177042_ = 1400)
    public static void noDiveUnderARoof(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testTowerSeconds = 3;
        // The same arrive and flightTicks overrides are set in the other sortie tests of this
        // file.
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.horde(h, sky, player, 3);
            Nest n = CrowTestKit.coldNest(h, 300);
            // Four crows on paper, the flock a sortie can take.
            CrowTestKit.flock(n, 4);

            // closest tracks the nearest any body came after the roof went on. roofAt and doneAt
            // are the ticks of the roof and of the sortie's end.
            double[] closest = { Double.MAX_VALUE };
            long[] roofAt = { -1 };
            long[] doneAt = { -1 };
            CrowOuting[] sortie = { null };
            // Nothing is measured before the roof. From then on the nearest body distance and the
            // first tick the sortie is done are kept.
            h.m_177423_(() -> {
                if (roofAt[0] < 0)
                    return;
                for (var crow : CrowBodies.bodiesOf(n.id, -1))
                    closest[0] = Math.min(closest[0], crow.m_20270_(player));
                // the sortie notices the cover itself and ends
                if (doneAt[0] < 0 && sortie[0].done)
                    doneAt[0] = level.m_46467_();
            });
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowBodies.bodiesOf(n.id, -1).stream()
                            .filter(c -> c.m_20270_(player) <= 12.0).count() >= 2,
                            "No crows circling him yet: " + n.crows.outs.size()
                                    + " outings, "
                                    + CrowBodies.liveTotal() + " bodies"))
                    // now the roof: a glass layer over the whole tower
                    .m_177562_(() -> {
                        // The sortie out for this player. The per-tick callback reads its done
                        // flag.
                        sortie[0] = CrowDirector.sortieOf(n, player.m_20148_());
                        h.m_246336_(sortie[0] != null, "No sortie out for him");
                        // A 5 by 5 layer at sky height 10, over x and z 6 to 10, covers the
                        // pillar.
                        for (int x = 6; x <= 10; x++)
                            for (int z = 6; z <= 10; z++)
                                sky.set(x, 10, z, Blocks.f_50058_.m_49966_());
                        roofAt[0] = level.m_46467_();
                    })
                    // 15s: no crow comes close, and the sortie ends in time
                    .m_177544_(300)
                    .m_177562_(() -> {
                        // No body came within 1.5 blocks of the player under the roof.
                        h.m_246336_(closest[0] > 1.5, "A crow came within " + closest[0] + " of him under the glass roof");
                        // The sortie must have ended by itself within 260 ticks of the roof going
                        // on.
                        h.m_246336_(doneAt[0] >= 0 && doneAt[0] - roofAt[0] <= 260L,
                                "The sortie was not done in time: " + (doneAt[0] < 0 ? "never" : (doneAt[0] - roofAt[0]) + " ticks"));
                        // bodiesOf(n.id, -1) is used throughout as the nest's bodies from all its
                        // outings. All of them are discarded here.
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- the scarecrow ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_scarecrow", m_177042_ = 1600)
    public static void scarecrowStopsDives(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenSky(h, () -> {
            var level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), true);
            CrowTestKit.force(player, true);
            Nest n = CrowTestKit.coldNest(h, 300);

            // the scarecrow: an armor stand with an item on its head
            var stand = EntityType.f_20529_.m_20615_(level);
            h.m_246336_(stand != null, "No armor stand");
            Vec3 at = sky.stand(18.5, 1, 8.5);
            stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            // The head item is what makes the stand count as a scarecrow. Removing it later
            // switches the scarecrow off.
            stand.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42047_));
            level.m_7967_(stand);

            // two crows already out for him above the tower
            List<CrowEntity> crows = List.of(
                    CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(6.5, 16, 6.5), player.m_20148_()),
                    CrowTestKit.body(h, n, CrowJob.SORTIE, sky.stand(10.5, 16, 10.5), player.m_20148_()));

            // Each tick, counts the hurt-protection ticks down by hand and refills health, so
            // pecks can neither kill the player nor be swallowed by protection.
            h.m_177423_(() -> {
                if (player.f_19802_ > 0)
                    player.f_19802_--;
                player.m_21153_(player.m_21233_()); // keep him at full health
            });

            h.m_177425_()
                    // 15s next to the scarecrow: nobody dives in, nobody is hurt
                    .m_177544_(300)
                    .m_177562_(() -> {
                        // After 15 seconds beside the scarecrow: no peck and no hit.
                        h.m_246336_(TowerWatch.lastPeck(player)[3] == 0 && n.crows.stats.hits == 0,
                                "A crow dived at him next to the scarecrow: "
                                        + TowerWatch.lastPeck(player)[3] + " pecks");
                        // Empties the head slot, which leaves a plain armor stand.
                        stand.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_); // the head item comes off
                    })
                    // …and now the same crows go at him
                    .m_177552_(() -> h.m_246336_(n.crows.stats.hits >= 1,
                            "No hit next to the bare-headed stand"))
                    .m_177562_(() -> {
                        crows.forEach(Entity::m_146870_);
                        stand.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- the shield ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_shield", m_177042_ = 800)
    public static void shieldBlocksThePeck(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowApproach = Direction.NORTH;
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 18000L);
            var sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            var player = CrowTestKit.player(h, sky.top(7), true);
            CrowTestKit.force(player, true);

            // A shield in the off hand. The next line raises it by starting to use it.
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
            // raise the shield
            player.m_6672_(InteractionHand.OFF_HAND);
            CrowTestKit.face(player, 180.0F); // facing north, toward the coming dive

            Nest n = CrowTestKit.coldNest(h, 300);
            // The crow starts at z 2.5, north of the player, so its dive meets the raised shield
            // from the front.
            var crow = CrowTestKit.body(h, n, CrowJob.SORTIE,
                    sky.stand(8.5, 16, 2.5), player.m_20148_());
            float max = player.m_21233_();
            // Snapshot of the first peck: velocity, health, stunned, hit flag, shield flag and
            // blocking.
            Object[] seen = { null };

            h.m_177423_(() -> {
                long[] peck = TowerWatch.lastPeck(player);
                // Taken only once, on the first tick the peck count reaches 1, so later ticks
                // cannot overwrite it.
                if (seen[0] == null && peck[3] >= 1)
                    seen[0] = new Object[] {
                            player.m_20184_(),
                            player.m_21223_(),
                            crow.stunned(),
                            peck[1],
                            peck[2],
                            player.m_21254_()
                    };
                // refresh him and keep him facing north every tick
                player.m_9240_();
                CrowTestKit.face(player, 180.0F);
            });

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(seen[0] != null, "No peck yet"))
                    .m_177562_(() -> {
                        var s = (Object[]) seen[0];
                        Vec3 v = (Vec3) s[0];
                        // The player was blocking, and the peck's shield flag is 1.
                        h.m_246336_((boolean) s[5] && (long) s[4] == 1,
                                "The shield was not up, or did not take the peck: blocking "
                                        + s[5] + ", shield " + s[4]);
                        // The hit flag is 0 and health did not fall below full.
                        h.m_246336_((long) s[3] == 0 && (float) s[1] >= max,
                                "The peck hurt through the shield: health " + s[1]);
                        // The blocked peck left no sideways velocity.
                        h.m_246336_(Math.abs(v.f_82479_) < 0.01 && Math.abs(v.f_82481_) < 0.01, "The peck on the shield pushed him: " + v);
                        // A peck on the shield stuns the crow.
                        h.m_246336_((boolean) s[2], "The crow was not stunned");
                        crow.m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // ---- flock growth on paper ----

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c2_grow", m_177042_ = 200)
    public static void flockGrowsOnPaper(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            var level = h.m_177100_();
            long g = level.m_46467_();
            long day = level.m_46468_() / 24000;
            // Expected flock per stage after 10 nights: 0, 4, 7, 10, the cap(stage) values the
            // defaults test pins.
            int[] want = { 0, 4, 7, 10 };

            for (int stage = 1; stage <= 4; stage++) {
                // A fresh paper nest per stage, each with its own id from 9601 to 9604.
                Nest n = growing(9600 + stage, stage, g, day);
                SimEnv env = ForgeTestKit.quiet(h, new NestBank());
                for (int k = 1; k <= 10; k++)
                    ForgeTestKit.night(n, env, g, day, k);
                // The stage stays as set and the flock reaches its cap with no tree placed, so
                // growth on paper needs no tree.
                h.m_246336_(n.stage == stage && n.crows.home == want[stage - 1] && n.crows.tree.pos == null,
                        "Stage " + stage + " (stage now " + n.stage + "): "
                                + n.crows.home
                                + " crows after 10 nights, not " + want[stage - 1]);
            }

            // a scattered flock does NOT grow back on paper
            Nest scattered = growing(9610, 3, g, day);
            // Scattered today, so the next four nights must not grow it.
            scattered.crows.scattered = day;
            SimEnv env = ForgeTestKit.quiet(h, new NestBank());
            for (int k = 1; k <= 4; k++)
                ForgeTestKit.night(scattered, env, g, day, k);
            h.m_246336_(scattered.crows.home == 0, "A scattered flock grew: " + scattered.crows.home);
            // five days later it is allowed to — and grows by one
            ForgeTestKit.night(scattered, env, g, day, 5);
            h.m_246336_(scattered.crows.home == 1, "The flock did not grow again after 5 days: "
                    + scattered.crows.home);

            // a flock whose tree has only 14 of its 29 cells does not grow
            Nest felled = growing(9611, 3, g, day);
            // A complete tree with only bits 0 to 13 placed.
            felled.crows.tree.pos = h.m_177449_(new BlockPos(3, 2, 3));
            felled.crows.tree.complete = true;
            felled.crows.tree.placed = 0x3FFF; // bits 0..13 = 14 cells
            SimEnv felledEnv = ForgeTestKit.quiet(h, new NestBank());
            for (int k = 1; k <= 3; k++)
                ForgeTestKit.night(felled, felledEnv, g, day, k);
            h.m_246336_(felled.crows.home == 0, "A flock whose tree has 14 of 29 cells grew: " + felled.crows.home);
            // the fifteenth cell is grown — now it counts
            felled.crows.tree.placed = 0x7FFF;
            ForgeTestKit.night(felled, felledEnv, g, day, 4);
            h.m_246336_(felled.crows.home == 1, "A flock whose tree has 15 of 29 cells did not grow: "
                    + felled.crows.home);
            h.m_177412_();
        });
    }

    private static Nest growing(int id, int stage, long g, long day) {
        Nest n = ForgeTestKit.dataNest(id, stage, g, day);
        // planned sits in the middle of the stage's million band: stage 3 gives 2,500,000, between
        // 2,000,000 and 3,000,000. The loop checks that the stage has not changed after the
        // nights.
        n.planned = stage * 1_000_000 - 500_000;
        return n;
    }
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
            // Two nests with six crows each. b is the one expected to send, and a must stay at
            // home.
            Nest a = CrowTestKit.coldNest(h, 250);
            Nest b = CrowTestKit.coldNest(h, 120);
            CrowTestKit.flock(a, 6);
            CrowTestKit.flock(b, 6);
            CrowOuting[] sortie = { null };
            // 100 daytime ticks must pass with no outing from either nest.
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                h.m_246336_(a.crows.outs.isEmpty() && b.crows.outs.isEmpty(),
                        "A sortie set out by day");
                NestTestKit.time(h, 18000L);
            }).m_177552_(() -> h.m_246336_(
                    CrowDirector.sortieOf(b, player.m_20148_()) != null, "No sortie from the nearer nest"))
                    .m_177562_(() -> {
                sortie[0] = CrowDirector.sortieOf(b, player.m_20148_());
                // The farther nest still has all six at home and no outing.
                h.m_246336_(a.crows.outs.isEmpty() && a.crows.home == 6,
                        "The farther nest sent crows too");
                // b sends its whole flock of six, leaving none at home, and the watch records b as
                // the player's sortie nest.
                h.m_246336_(sortie[0].size == 6 && b.crows.home == 0
                                && TowerWatch.sortieNest(player) == b.id,
                        "The sortie: size " + sortie[0].size + ", home " + b.crows.home);
            }).m_177552_(() -> h.m_246336_(sortie[0].live >= 2,
                    "The sortie's crows did not arrive: Live " + sortie[0].live)).m_177562_(() -> {
                // Lifting force and shortening the view range lets the sortie end and its bodies
                // be banked.
                CrowTestKit.force(player, false);
                SZConfig.testCrowViewRange = 24;
            }).m_177552_(() -> h.m_246336_(sortie[0].done, "The sortie did not end")).m_177562_(() -> {
                // Force back on, so it is the rest that keeps sorties away rather than the missing
                // force.
                CrowTestKit.force(player, true);
                long now = level.m_46467_();
                // He rests about 1200 ticks from the sortie's end, with 40 ticks of slack for the
                // wait that noticed it, and is no longer tied to a sortie nest.
                h.m_246336_(TowerWatch.restUntil(player) >= now + 1200L - 40L
                                && TowerWatch.sortieNest(player) == 0,
                        "He does not rest: until " + TowerWatch.restUntil(player)
                                + ", now " + now);
            }).m_177544_(60)
                    .m_177552_(() -> h.m_246336_(
                    b.crows.outs.isEmpty() && b.crows.home == 6, "The flock is not home: home "
                            + b.crows.home + ", outings " + b.crows.outs.size()
                            + ", bodies " + CrowBodies.liveTotal())).m_177562_(() -> {
                // While he rests, a, which still has its whole flock, sends nothing either.
                h.m_246336_(a.crows.outs.isEmpty() && a.crows.home == 6,
                        "The farther nest sent a sortie while he rested");
                h.m_246336_(b.crows.stats.lost == 0 && CrowBodies.liveTotal() == 0,
                        "Crows lost: " + b.crows.stats.lost);
                // Five SCOUT outings with no crows fill b's outing list with day errands.
                for (int i = 0; i < 5; i++) {
                    CrowTestKit.outing(b, CrowJob.SCOUT, 0, level.m_46467_());
                }
                // Both rest marks are cleared and the view range goes back to its config value.
                b.crows.restUntil = 0L;
                TowerWatch.rest(player.m_20148_(), 0L);
                SZConfig.testCrowViewRange = -1;
            }).m_177552_(() -> h.m_246336_(
                    CrowDirector.sortieOf(b, player.m_20148_()) != null,
                    "No sortie with five day errands out")).m_177562_(() -> {
                // The sortie comes in spite of the five errands, making six outings, and a still
                // sends nothing.
                h.m_246336_(b.crows.outs.size() == 6 && a.crows.outs.isEmpty(),
                        "Outings: " + b.crows.outs.size()
                                + ", the farther nest's " + a.crows.outs.size());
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
                // Waits for the sortie and at least two of its bodies.
                sortie[0] = CrowDirector.sortieOf(n, player.m_20148_());
                h.m_246336_(sortie[0] != null && sortie[0].live >= 2,
                        "The sortie's crows are not there yet");
            }).m_177562_(() -> {
                Vec3 down = sky.stand(16.5, 1, 16.5);
                // The player is moved off the tower, onto the floor.
                player.m_6027_(down.f_82479_, down.f_82480_, down.f_82481_);
                downAt[0] = level.m_46467_();
            }).m_177552_(() -> h.m_246336_(
                    sortie[0].done && CrowBodies.bodiesOf(n.id, -1).stream()
                            .allMatch(c -> c.job() == CrowJob.HOME),
                    "The crows are not going home: done " + sortie[0].done)).m_177562_(() -> {
                long now = level.m_46467_();
                // The sortie must end within 300 ticks of his coming down.
                h.m_246336_(now - downAt[0] <= 300L,
                        "The sortie ended " + (now - downAt[0]) + " ticks after he came down");
                // The nest rests for at least 1200 ticks, with 40 ticks of slack.
                h.m_246336_(n.crows.restUntil >= now + 1200L - 40L,
                        "The nest does not rest: until " + n.crows.restUntil + ", now " + now);
                // A short view range lets the bodies flying home be banked.
                SZConfig.testCrowViewRange = 24;
            }).m_177552_(() -> h.m_246336_(
                    n.crows.home == 4 && n.crows.outs.isEmpty() && CrowBodies.liveTotal() == 0,
                    "Not banked: home " + n.crows.home + ", bodies " + CrowBodies.liveTotal())).m_177562_(() -> {
                // All four crows are home and none was lost.
                h.m_246336_(n.crows.stats.lost == 0, "Crows lost: " + n.crows.stats.lost);
                // Back on the pillar while the nest still rests.
                Vec3 up = sky.top(7);
                player.m_6027_(up.f_82479_, up.f_82480_, up.f_82481_);
                // callFor must refuse while the nest rests, even with him back on the pillar.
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
            // Daytime and no horde, so the player is never out of reach in this test.
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), true);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);
            // send starts a sortie at once and takes the whole flock of four.
            CrowOuting o = CrowDirector.send(level, n, player, level.m_46467_());
            h.m_246336_(o != null && o.size == 4 && n.crows.home == 0
                            && TowerWatch.sortieNest(player) == n.id,
                    "The command sent no sortie");
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[3] >= 1L,
                    "No peck yet: done " + o.done + ", Live " + o.live)).m_177562_(() -> {
                // The peck hurt while the sortie is still running and the player is not out of
                // reach, so a sent sortie does not wait for the watch.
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
        // No CrowTestKit.on() here, so crows stay off as the shared setup leaves them. The tower,
        // arrive and flight overrides match the sortie tests.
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
            // The flock before 200 ticks of the situation that would otherwise send a sortie.
            CompoundTag before = n.crows.save();
            h.m_177425_().m_177544_(200).m_177562_(() -> {
                h.m_246336_(n.crows.save().equals(before),
                        "With crows off the flock changed: " + n.crows.save());
                // No bodies, no watch entry for the player, no out-of-reach verdict: with crows
                // off, none of the crow code ran.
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
                // Discards the sortie's bodies.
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
            // After 100 ticks, once the player's chunks have loaded, finds the nearest edge of the
            // loaded area the same way crowNeverLoadsAChunk does.
            h.m_177425_().m_177544_(100).m_177562_(() -> {
                BlockPos mid = h.m_177449_(new BlockPos(8, 0, 8));
                ChunkPos home = new ChunkPos(mid);
                // The horizontal direction in which the loaded area ends nearest.
                Direction best = null;
                int bestNull = Integer.MAX_VALUE;
                for (Direction dir : Direction.Plane.HORIZONTAL) {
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
                // side is the corridor's cross axis, used with offsets -22 to 22.
                Direction side = best.m_122427_();
                // Loaded columns in a corridor back from the rim, and the highest
                // ground among them.
                List<BlockPos> columns = new ArrayList<>();
                int top = level.m_141937_();
                for (int a = 1; a <= 26; a++) {
                    for (int b = -22; b <= 22; b++) {
                        BlockPos c = rim.m_5484_(best.m_122424_(), a).m_5484_(side, b);
                        // >> 4 gives the chunk coordinate and & 15 the column inside the chunk,
                        // both correct for negative coordinates.
                        LevelChunk chunk = level.m_7726_().m_7131_(c.m_123341_() >> 4, c.m_123343_() >> 4);
                        if (chunk == null) continue;
                        columns.add(c);
                        top = Math.max(top, chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING,
                                c.m_123341_() & 15, c.m_123343_() & 15));
                    }
                }
                // A stone floor above that ground.
                int floor = Math.min(top + 3, level.m_151558_() - 24);
                for (BlockPos c : columns) {
                    // Flag 18 is 2 | 16: clients are told, and neighbours get no shape updates.
                    level.m_7731_(c.m_175288_(floor), Blocks.f_50069_.m_49966_(), 18);
                }
                // The gate stands 16 blocks back from the rim, on top of the floor.
                BlockPos gate = rim.m_5484_(best.m_122424_(), 16).m_175288_(floor + 1);
                Nest n = NestManager.found(level, NestTestKit.dataPlan(gate, best.m_122424_(), 24),
                        FoundReason.TEST);
                // Active, stage 2 and cold, as the tree tests set their nests.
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
                // Surveys with Long.MAX_VALUE as the last argument. It must find a spot on the
                // floor.
                boolean found = CrowTree.survey(level, n, Long.MAX_VALUE);
                CrowFlock.Tree tree = n.crows.tree;
                h.m_246336_(found && tree.pos != null && tree.pos.m_123342_() == floor + 1,
                        "No spot found on the floor: " + tree.pos + ", floor " + floor);
                // The chosen spot's box, grown by 2, must lie wholly in loaded chunks.
                h.m_277053_(anyUnloaded(level, CrowTree.box(tree.pos, tree.turn).m_191961_(2)),
                        "The spot " + tree.pos + " lies in unloaded chunks");
                // The survey loaded no chunk, and the edge chunk is still absent.
                h.m_246336_(level.m_7726_().m_8482_() <= loaded
                                && level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null,
                        "The survey loaded a chunk: " + loaded
                                + " -> " + level.m_7726_().m_8482_());
                // Flood the floor and survey again.
                tree.pos = null;
                n.crowTry = 0;
                for (BlockPos c : columns) {
                    // Every floor column gets the flooding block one above the floor, where the
                    // spots stand.
                    level.m_7731_(c.m_175288_(floor + 1), Blocks.f_49990_.m_49966_(), 18);
                }
                SZConfig.testFixes1841 = null;
                // With testFixes1841 null the survey returns false and leaves no retry day, with
                // crowTry still 0.
                boolean wetNow = CrowTree.survey(level, n, Long.MAX_VALUE);
                h.m_246336_(!wetNow && tree.pos == null && tree.retryDay == -1 && n.crowTry == 0,
                        "With some spots unloaded the survey waits: found " + wetNow
                                + ", retry day " + tree.retryDay);
                SZConfig.testFixes1841 = false;
                // With testFixes1841 false the same survey sets the retry day checked below.
                boolean wet = CrowTree.survey(level, n, Long.MAX_VALUE);
                // Clears both layers so the arena is left empty.
                for (BlockPos c : columns) {
                    level.m_7731_(c.m_175288_(floor + 1), Blocks.f_50016_.m_49966_(), 18);
                    level.m_7731_(c.m_175288_(floor), Blocks.f_50016_.m_49966_(), 18);
                }
                // The flooded floor gives no spot and a retry day of today + 3.
                h.m_246336_(!wet && tree.pos == null && tree.retryDay == day + 3,
                        "A spot under water: found " + wet + ", retry day "
                                + tree.retryDay + " (today " + day + ")");
                // Surveying every candidate loaded no chunk either.
                h.m_246336_(level.m_7726_().m_8482_() <= loaded
                                && level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_) == null,
                        "The survey of every candidate loaded a chunk");
                // Before its retry day the survey must not run again, and it returns false.
                h.m_277053_(CrowTree.survey(level, n, Long.MAX_VALUE),
                        "The survey ran again before its retry day");
            }).m_177543_();
        });
    }

    /**
     * Walks every chunk the box spans, from min >> 4 to max >> 4 in x and z, and returns true at
     * the first one the chunk source lacks. A box from x -3 to 20 spans chunks -1 to 1.
     */
    private static boolean anyUnloaded(ServerLevel level, BoundingBox box) {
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
            // A stage 3 cold nest with a tree spot already chosen.
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            long day = level.m_46468_() / 24000;
            // Two cells of the tree already hold a block.
            BlockPos trunk = CrowTree.cell(tree, 5);
            BlockPos branch = CrowTree.cell(tree, 20);
            level.m_7731_(trunk, Blocks.f_50652_.m_49966_(), 3);
            level.m_7731_(branch, Blocks.f_50652_.m_49966_(), 3);
            // Growth sets 27 of the 29 cells and skips the two occupied ones.
            int set = CrowTestKit.grow(h, n, 40);
            // skipped 0x100020 is bits 5 and 20. placed is the 29-bit mask 0x1FFFFFFF without
            // those two, and the tree still counts as complete.
            h.m_246336_(set == 27 && tree.skipped == 0x100020 && tree.placed == (0x1FFFFFFF & ~0x100020) && tree.complete,
                    "Set " + set + ", skipped " + Integer.toBinaryString(tree.skipped)
                            + ", complete " + tree.complete);
            // Both blocks are unchanged and 27 cells stand.
            h.m_246336_(level.m_8055_(trunk).m_60713_(Blocks.f_50652_)
                            && level.m_8055_(branch).m_60713_(Blocks.f_50652_)
                            && CrowTestKit.standing(h, n) == 27,
                    "A player's block was replaced (standing "
                            + CrowTestKit.standing(h, n) + ")");
            // A new tree with its cells 14 to 28 blocked.
            CrowTestKit.newTree(h, n);
            List<BlockPos> blocked = new ArrayList<>();
            // Blocks cells 14 to 28, fifteen of the 29, before growth.
            for (int bit = 14; bit < 29; bit++) {
                BlockPos c = CrowTree.cell(tree, bit);
                level.m_7731_(c, Blocks.f_50652_.m_49966_(), 3);
                blocked.add(c);
            }
            BlockPos origin = tree.pos;
            int turn = tree.turn;
            CrowTestKit.grow(h, n, 40);
            // With over half the cells blocked, the spot is dropped and retried in three days.
            h.m_246336_(tree.pos == null && !tree.complete && tree.retryDay == day + 3,
                    "15 blocked cells did not drop the spot: " + tree.pos
                            + ", retry day " + tree.retryDay);
            // No blocked cell was replaced.
            h.m_246336_(blocked.stream().allMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50652_)),
                    "A blocked cell was replaced");
            // After the drop, the old origin no longer counts as part of the tree.
            h.m_277053_(CrowTree.isTree(n, origin.m_121878_()),
                    "A dropped tree is still protected");
            // Removes what the tree left in the arena.
            CrowTestKit.clearTree(h, origin, turn);
            h.m_177412_();
        });
    }

    /**
     * Cells the server refuses are given up after 20 refusals; the flush sets nothing next to a
     * player or with mobGriefing off. The materialiser then finishes the tree, and the commands
     * show it, fill the flock to its cap and reset the tree.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_place", m_177042_ = 200)
    public static void treeIsPlacedUnwatched(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            final CrowFlock.Tree t = n.crows.tree;
            // A mob from NestManager used as the placer for every flush here.
            final Mob phantom = NestManager.phantom(level);

            // an anti-grief claim over the first cell: the server refuses to set it, every time.
            final BlockPos first = CrowTree.cell(t, 0);
            // The claim makes the server refuse any placement at the first cell.
            WaterTestKit.Claims.denyPlace(first);
            // it gives up on the 20th refusal, not before, and leaves the cell clean.
            for (int i = 1; i < 20; i++) {
                h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 0
                                && level.m_8055_(first).m_60795_() && (t.skipped & 1) == 0,
                        "A refused cell was set or given up early (call " + i + ")");
            }
            // The 20th refusal sets bit 0 of skipped, and still nothing is placed.
            h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 0 && (t.skipped & 1) != 0
                            && level.m_8055_(first).m_60795_(),
                    "20 refusals did not give the cell up: skipped "
                    + Integer.toBinaryString(t.skipped));
            // Removes the claim for the rest of the test.
            WaterTestKit.Claims.clear();

            // a watched tree: no placement while a player is around.
            final ServerPlayer near = NestTestKit.player(h, 3, 3);
            // The nest's watchers include the player, and a flush given them places nothing.
            final List<ServerPlayer> watchers = NestManager.watchers(level, n);
            h.m_246336_(!watchers.isEmpty() && CrowTree.flush(level, n, watchers, phantom) == 0
                            && t.placed == 0, "A cell appeared next to a player");
            // The player leaves before the next check.
            ZenroVelTests.leave(h, near);

            // a level where mobGriefing is off: the flush must not set anything here.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            n.griefingAt = Long.MIN_VALUE;
            // Nothing is placed with the rule off.
            h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 0 && t.placed == 0,
                    "A cell was set with mobGriefing off");
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            n.griefingAt = Long.MIN_VALUE;

            // five calls, one cell each: bits 1 to 5. Cell 4 is the torn bark.
            for (int i = 1; i <= 5; i++) {
                final int call = i;
                h.m_246336_(CrowTree.flush(level, n, List.of(), phantom) == 1
                                && Integer.bitCount(t.placed) == call
                                && (t.placed & (1 << call)) != 0,
                        "Call " + call + ": placed " + Integer.toBinaryString(t.placed));
            }
            // Cell 4 holds a different block from the other cells.
            h.m_246336_(level.m_8055_(CrowTree.cell(t, 4)).m_60713_(Blocks.f_50009_),
                    "The torn bark is not there");

            // one materialiser flush finishes the tree.
            NestMaterializer.flush(level, n, true);
            // 536870910 is 0x1FFFFFFE, bits 1 to 28: every cell except the skipped bit 0, so 28
            // stand.
            h.m_246336_(t.complete && t.placed == 536870910
                            && CrowTestKit.standing(h, n) == 28,
                    "The materialiser did not finish the tree: placed "
                    + Integer.bitCount(t.placed) + ", standing " + CrowTestKit.standing(h, n));
            // isTree is true for the top cell 28 and false for the skipped cell 0.
            h.m_246336_(CrowTree.isTree(n, CrowTree.cell(t, 28).m_121878_())
                            && !CrowTree.isTree(n, first.m_121878_()),
                    "isTree is wrong about the top twig or the skipped cell");

            // the commands show the tree, grow the flock to the cap, and reset the tree.
            final BlockPos origin = t.pos;
            final int turn = t.turn;
            // The tree command finds the tree and returns 1.
            final NestTestKit.CommandRun tree =
                    NestTestKit.command(h, "zenrovel nest crows " + n.id + " tree");
            h.m_246336_(tree.result() == 1 && tree.has("zenrovel.command.crows.tree.found"),
                    "nest crows tree: " + tree.said());
            // add 20 stops at cap(3), 7 with the defaults.
            final NestTestKit.CommandRun add =
                    NestTestKit.command(h, "zenrovel nest crows " + n.id + " add 20");
            h.m_246336_(n.crows.home == CrowFlock.cap(3, CrowSettings.get())
                            && add.has("zenrovel.command.crows.add"),
                    "nest crows add: home " + n.crows.home + ", " + add.said());
            // reset drops the tree but keeps the home count at the cap, and the old origin stops
            // counting as tree.
            final NestTestKit.CommandRun reset =
                    NestTestKit.command(h, "zenrovel nest crows " + n.id + " reset");
            h.m_246336_(reset.result() == 1 && t.pos == null
                            && n.crows.home == CrowFlock.cap(3, CrowSettings.get())
                            && !CrowTree.isTree(n, origin.m_121878_()),
                    "nest crows reset: tree " + t.pos + ", home " + n.crows.home);
            CrowTestKit.clearTree(h, origin, turn);
            h.m_177412_();
        });
    }

    /**
     * A fire next to a complete tree scatters the flock and every roosting crow flies off. The
     * scattered flock does not grow, the tree does not grow back until the flock is back, and the
     * flock then grows again from zero.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_fire", m_177042_ = 1000)
    public static void treeBurnsAndTheFlockScatters(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            // The fire-tick rule is saved and turned off so the fire stays in its cell. It is
            // restored at the end.
            final boolean wasBurn = level.m_46469_().m_46207_(GameRules.f_46131_);
            level.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(false, level.m_7654_());

            // A warm stage 3 nest whose tree grows fully, 29 cells.
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.WARM);
            final CrowFlock.Tree t = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            h.m_246336_(t.complete && CrowTestKit.standing(h, n) == 29,
                    "The tree did not grow");
            // Seven crows, all of which roost on the tree while the player is near.
            CrowTestKit.flock(n, 7);
            CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 27.5), false);
            final long day = level.m_46468_() / 24000L;
            // a free cell beside the tree; with the fire tick off the fire cannot spread.
            final BlockPos fire = CrowTree.world(t.pos, t.turn, -1, 4, 0);
            final long[] lit = {0L};
            final List<CrowEntity> roost = new ArrayList<>();
            final CrowSettings s = CrowSettings.get();

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 7,
                            "The roost is not shown: " + CrowDirector.roosting(n).size()))
                    .m_177562_(() -> {
                        // Keeps the roosting bodies to check after the scatter.
                        roost.addAll(CrowDirector.roosting(n));
                        h.m_246336_(level.m_8055_(fire).m_60795_(), "The fire's cell is not free");
                        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 2);
                        lit[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(n.crows.scattered == day,
                            "The flock did not scatter"))
                    .m_177562_(() -> {
                        final long took = level.m_46467_() - lit[0];
                        // The fire was noticed within 41 ticks of being lit.
                        h.m_246336_(took <= 41L,
                                "The fire was seen after " + took + " ticks");
                        level.m_7731_(fire, Blocks.f_50016_.m_49966_(), 2);
                        // The scatter empties home, counts one scatter and marks the tree as no
                        // longer complete.
                        h.m_246336_(n.crows.home == 0 && n.crows.stats.scattered == 1 && !t.complete,
                                "Not scattered: home " + n.crows.home);
                        // Each roosting crow is either gone or leaving with no nest.
                        h.m_246336_(roost.stream().allMatch(c ->
                                        c.m_213877_() || (c.job() == CrowJob.LEAVE && c.nestId() == 0)),
                                "A roosting crow did not fly off");
                        // it stays scattered for the scatter days.
                        for (int d = 1; d < s.scatterDays(); d++) {
                            CrowFlock.daily(n, day + d, s);
                        }
                        h.m_246336_(n.crows.home == 0, "A scattered flock grew: " + n.crows.home);
                        // three cells are removed and the check sees them lost.
                        for (final int bit : new int[] {16, 27, 28}) {
                            level.m_7731_(CrowTree.cell(t, bit), Blocks.f_50016_.m_49966_(), 2);
                        }
                        // The check notices the loss and stamps lostDay with today.
                        CrowTree.check(level, n, level.m_46467_());
                        h.m_246336_(Integer.bitCount(t.placed) == 26 && t.lostDay == day,
                                "The lost cells were not seen: " + Integer.bitCount(t.placed));
                        // regrowth is refused until the flock is back.
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 0,
                                "The tree grew back while the flock is scattered");
                        // Both stamps are moved back a whole scatter period, so the flock counts
                        // as back.
                        n.crows.scattered = day - s.scatterDays();
                        t.lostDay = day - s.scatterDays();
                        // Regrowth sets exactly the three missing cells: 29 stand and the tree is
                        // complete again.
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 3
                                        && CrowTestKit.standing(h, n) == 29 && t.complete,
                                "The tree did not grow back: standing " + CrowTestKit.standing(h, n));
                        // the day after, the flock grows again from zero.
                        CrowFlock.daily(n, day + 1L, s);
                        h.m_246336_(n.crows.home == 1, "The flock did not grow from 0: " + n.crows.home);
                        level.m_46469_().m_46170_(GameRules.f_46131_)
                                .m_46246_(wasBurn, level.m_7654_());
                        // Discards the kept bodies that are still there.
                        roost.forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, t.pos, t.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * Breaking three cells of a complete tree is seen but does not scatter the flock; felling 15
     * of its 29 cells does.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_fell", m_177042_ = 400)
    public static void fellingHalfScatters(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.WARM);
            final CrowFlock.Tree t = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            CrowTestKit.flock(n, 4);
            final ServerPlayer me = CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 13.5), false);
            final long day = level.m_46468_() / 24000L;
            final CrowSettings s = CrowSettings.get();

            h.m_177425_()
                    .m_177562_(() -> {
                        h.m_246336_(t.complete, "The tree is not complete");
                        for (final int bit : new int[] {16, 27, 28}) {
                            // Breaks three cells through the player's game mode, as a real player
                            // would.
                            h.m_246336_(me.f_8941_.m_9280_(CrowTree.cell(t, bit)),
                                    "The player could not break cell " + bit);
                        }
                    })
                    .m_177544_(2)
                    .m_177562_(() -> {
                        // Two ticks later, three broken cells have not scattered the flock, which
                        // still has four at home.
                        h.m_246336_(n.crows.scattered == -1L && n.crows.home == 4,
                                "Three broken cells scattered the flock");
                        // The loss is seen today, 26 cells are placed, and the tree still counts
                        // as complete.
                        h.m_246336_(t.lostDay == day && Integer.bitCount(t.placed) == 26
                                        && t.complete,
                                "The loss was not seen: lost day " + t.lostDay
                                + ", placed " + Integer.bitCount(t.placed));
                        // the roost took off.
                        h.m_246336_(level.m_46467_() < n.crowAlarmUntil,
                                "The roost did not take off");
                        // no regrowth on the day of the loss.
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 0,
                                "The tree grew back at once");
                        // Moving lostDay back a scatter period lets regrowth run, and the three
                        // cells come back.
                        t.lostDay = day - s.scatterDays();
                        h.m_246336_(CrowTestKit.grow(h, n, 10) == 3
                                        && CrowTestKit.standing(h, n) == 29,
                                "The three cells did not come back");
                        // Clears the items the broken cells dropped.
                        NestTestKit.clearItems(h);
                        // now fell cells 14 to 28, 15 of the 29.
                        for (int bit = 14; bit < 29; bit++) {
                            // Breaks cells 14 to 28, fifteen of 29, more than half.
                            h.m_246336_(me.f_8941_.m_9280_(CrowTree.cell(t, bit)),
                                    "The player could not break cell " + bit);
                        }
                    })
                    .m_177544_(2)
                    .m_177562_(() -> {
                        // Now the flock scatters today: home 0 and a scatter count of 1.
                        h.m_246336_(n.crows.scattered == day && n.crows.home == 0
                                        && n.crows.stats.scattered == 1,
                                "Felling 15 of 29 did not scatter: scattered "
                                + n.crows.scattered + ", home " + n.crows.home);
                        // Removes what is left of the tree.
                        CrowTestKit.clearTree(h, t.pos, t.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * A half-built tree does not scatter the flock when a player comes near, and its flock still
     * grows. Breaking one cell of a complete 15-cell tree is seen but does not scatter; a fire at
     * a half-built tree does.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_half", m_177042_ = 800)
    public static void halfBuiltTreeDoesNotScatter(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Fire tick is saved and turned off, and restored at the end.
            final boolean wasBurn = level.m_46469_().m_46207_(GameRules.f_46131_);
            level.m_46469_().m_46170_(GameRules.f_46131_).m_46246_(false, level.m_7654_());

            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.WARM);
            final CrowFlock.Tree t = n.crows.tree;
            final CrowSettings s = CrowSettings.get();
            final long day = level.m_46468_() / 24000L;
            // Six cells of 29: the tree is half built and not complete.
            h.m_246336_(CrowTestKit.grow(h, n, 6) == 6, "The tree did not grow 6 cells");

            // push the next check far off; a player's arrival must bring it forward.
            n.crowCheckAt = 4611686018427387903L;
            // The player arrives next to the tree, and arrived records the tick.
            final ServerPlayer me = CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 13.5), false);
            final long[] arrived = {level.m_46467_()};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(n.crowCheckAt <= arrived[0] + 80L,
                            "No check since the player arrived"))
                    .m_177544_(45)
                    .m_177562_(() -> {
                        // 45 ticks on, the check neither scattered the flock nor lost any of the
                        // six cells.
                        h.m_246336_(n.crows.scattered == -1L && Integer.bitCount(t.placed) == 6 && !t.complete,
                                "A half-built tree scattered the flock, or lost cells: placed "
                                + Integer.bitCount(t.placed));
                        // The next day grows the flock to 1 even with the tree half built.
                        CrowFlock.daily(n, day + 1L, s);
                        h.m_246336_(n.crows.home == 1, "The flock of a half-built tree did not grow");
                        // a new tree with cells 15 to 28 skipped: 15 cells make it complete.
                        CrowTestKit.newTree(h, n);
                        // With cells 15 to 28 skipped, cells 0 to 14 are left: 15 to grow.
                        t.skipped = CrowTestKit.bits(15, 28);
                        h.m_246336_(CrowTestKit.grow(h, n, 20) == 15 && t.complete,
                                "The 15 cells did not make a complete tree");
                        // The player breaks cell 3.
                        h.m_246336_(me.f_8941_.m_9280_(CrowTree.cell(t, 3)),
                                "The player could not break the log");
                    })
                    .m_177544_(2)
                    .m_177562_(() -> {
                        // One loss out of 15 is seen but does not scatter the flock.
                        h.m_246336_(n.crows.scattered == -1L && t.lostDay == day
                                        && Integer.bitCount(t.placed) == 14,
                                "14 of 15 standing scattered the flock (or the loss was not seen): placed "
                                + Integer.bitCount(t.placed));
                        CrowTestKit.newTree(h, n);
                        h.m_246336_(CrowTestKit.grow(h, n, 6) == 6 && !t.complete,
                                "The tree did not grow 6 cells again");
                        // a fire beside the half-built tree, and a check at once.
                        final BlockPos fire = CrowTree.world(t.pos, t.turn, -1, 0, 0);
                        level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 2);
                        n.crowCheckAt = 0L;
                    })
                    .m_177552_(() -> h.m_246336_(n.crows.scattered == day,
                            "Fire at a half-built tree did not scatter"))
                    .m_177562_(() -> {
                        // Removes the fire, then restores the fire-tick rule.
                        level.m_7731_(CrowTree.world(t.pos, t.turn, -1, 0, 0),
                                Blocks.f_50016_.m_49966_(), 2);
                        level.m_46469_().m_46170_(GameRules.f_46131_)
                                .m_46246_(wasBurn, level.m_7654_());
                        CrowTestKit.clearTree(h, t.pos, t.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * Regrowth sets no cell in the disc of a house that came after the tree; the spot is dropped
     * and retried three days later.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_house", m_177042_ = 200)
    public static void treeRegrowthRespectsNewHouses(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            final CrowFlock.Tree t = n.crows.tree;
            final CrowSettings s = CrowSettings.get();
            final long day = level.m_46468_() / 24000L;
            CrowTestKit.grow(h, n, 40);
            // scatter the flock and remove three cells.
            CrowDirector.scatter(level, n, day, "test");
            for (final int bit : new int[] {16, 27, 28}) {
                level.m_7731_(CrowTree.cell(t, bit), Blocks.f_50016_.m_49966_(), 2);
            }
            CrowTree.check(level, n, level.m_46467_());
            // Both stamps are moved back a scatter period so regrowth may run.
            n.crows.scattered = day - s.scatterDays();
            t.lostDay = day - s.scatterDays();
            final BlockPos origin = t.pos;
            final int turn = t.turn;
            // With no house near, one cell is set, taking the tree from 26 to 27.
            h.m_246336_(CrowTestKit.grow(h, n, 1) == 1, "Regrowth set nothing with no house near");
            // A house extent of 4 gives the size of the new house's disc.
            SZConfig.testRaidHouseExtent = 4;
            // A home registered today at (7, 2, 20), after the tree had grown.
            NestManager.data(level).homes.respawn(UUID.randomUUID(), h.m_177449_(new BlockPos(7, 2, 20)),
                    day);
            // not one cell is set inside the new house's disc, and the spot is dropped for three days.
            h.m_246336_(CrowTestKit.grow(h, n, 5) == 0, "Regrowth set a cell in a new house's disc");
            // The spot is dropped and retried in three days.
            h.m_246336_(t.pos == null && t.retryDay == day + 3L,
                    "The spot was not dropped: " + t.pos);
            // 27 cells still stand at the old origin, the count from before the house.
            h.m_246336_(CrowTestKit.standing(h, origin, turn) == 27,
                    "Cells were set after the house came");
            CrowTestKit.clearTree(h, origin, turn);
            h.m_177412_();
        });
    }

    /**
     * A zombie may not break a cell of the tree and an explosion beside it spares the tree, while
     * a block next to the tree can still be broken.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_protect", m_177042_ = 200)
    public static void treeIsSafeFromZombies(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            final Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            final CrowFlock.Tree t = n.crows.tree;
            CrowTestKit.grow(h, n, 40);

            // A zombie with no AI, used only as the source of the break and the blast.
            final Zombie zombie = EntityType.f_20501_.m_20615_(level);
            final Vec3 spot = CrowTestKit.at(h, 12.5, 2.0, 12.5);
            zombie.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
            zombie.m_21557_(true);
            level.m_7967_(zombie);

            // the direct break of a tree cell is denied.
            final BlockPos branch = CrowTree.cell(t, 18);
            // Forge's destroy-block event for the zombie on a tree cell must return false.
            h.m_277053_(ForgeEventFactory.onEntityDestroyBlock(zombie, branch,
                            level.m_8055_(branch)),
                    "A zombie may break the crow tree");
            // a block next to the tree may still be broken, otherwise the test proves nothing.
            final BlockPos dirt = CrowTree.world(t.pos, t.turn, -2, 0, 1);
            level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 3);
            h.m_246336_(ForgeEventFactory.onEntityDestroyBlock(zombie, dirt, level.m_8055_(dirt)),
                    "A zombie may not break a block next to the tree (the test proves nothing)");
            // an explosion beside the tree breaks the dirt but no cell of the tree.
            final Vec3 blast = Vec3.m_82512_(CrowTree.world(t.pos, t.turn, -1, 0, 0));
            level.m_254849_(zombie, blast.f_82479_, blast.f_82480_, blast.f_82481_, 2.5F,
                    Level.ExplosionInteraction.MOB);
            // All 29 cells still stand, while the nearby block broke.
            h.m_246336_(CrowTestKit.standing(h, n) == 29,
                    "The blast broke the tree: " + CrowTestKit.standing(h, n) + " stand");
            h.m_246336_(level.m_8055_(dirt).m_60795_(),
                    "The blast broke nothing (the test proves nothing)");

            zombie.m_146870_();
            CrowTestKit.clearTree(h, t.pos, t.turn);
            h.m_177412_();
        });
    }

    // ---- A roost ----

    /**
     * Roosting crows have bodies only while a player is near: they sit on their perches by day,
     * circle over the tree at night, vanish when the player leaves and come back when the player
     * returns; a sortie takes off from the roost.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c3_roost", m_177042_ = 1600)
    public static void roostShowsOnlyNearPlayers(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            // A stage 4 cold nest with a full tree and twelve crows.
            Nest n = CrowTestKit.treeNest(h, 4, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;

            CrowTestKit.grow(h, n, 40);
            CrowTestKit.flock(n, 12);
            Vec3 near = CrowTestKit.at(h, 8.5, 2.0, 14.5);
            ServerPlayer player = CrowTestKit.player(h, near, false);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 10,
                            "Roosting: " + CrowDirector.roosting(n).size()))
                    .m_177552_(() -> {
                        // Each roosting crow sits within 0.3 of its perch seat, in pose 3, and
                        // hushed.
                        for (CrowEntity crow : CrowDirector.roosting(n)) {
                            Vec3 seat = CrowTree.stand(level, n, crow.perch());
                            h.m_246336_(seat != null && crow.m_20182_().m_82554_(seat) < 0.3
                                            && crow.crowPose() == 3 && crow.hushed(),
                                    "A crow is not sitting on its perch: " + crow.m_20182_() + " / " + seat
                                            + ", pose " + crow.crowPose());
                        }
                    })
                    .m_177562_(() -> h.m_246336_(n.crows.home == 12 && CrowBodies.liveTotal() == 10,
                            "Home " + n.crows.home + ", bodies " + CrowBodies.liveTotal()))
                    .m_177562_(() -> NestTestKit.time(h, 18000L))
                    .m_177552_(() -> {
                        // At night the roosting crows circle high over the tree.
                        for (CrowEntity crow : CrowDirector.roosting(n)) {
                            // At night, pose 0 or 1 counts as circling, and each crow must be more
                            // than 8.5 above the tree's base.
                            h.m_246336_((crow.crowPose() == 1
                                            || crow.crowPose() == 0)
                                            && crow.m_20186_() > tree.pos.m_123342_() + 8.5,
                                    "A crow is not circling at night: pose " + crow.crowPose() + ", y "
                                            + crow.m_20186_());
                        }
                    })
                    .m_177562_(() -> {
                        // All ten are still roosting at night.
                        h.m_246336_(CrowDirector.roosting(n).size() == 10, "Crows left the roost at night");
                        // Moves the player 100 blocks east.
                        player.m_6027_(near.f_82479_ + 100.0, near.f_82480_, near.f_82481_);
                    })
                    .m_177552_(() -> h.m_246336_(CrowBodies.liveTotal() == 0,
                            "Bodies left with the player 100 away: " + CrowBodies.liveTotal()))
                    .m_177562_(() -> {
                        // Banking lost nothing and started no outing.
                        h.m_246336_(n.crows.home == 12 && n.crows.outs.isEmpty() && n.crows.stats.lost == 0,
                                "Home " + n.crows.home + " after banking");
                        NestTestKit.time(h, 6000L);
                        player.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
                    })
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 10,
                            "The roost did not come back"))

                    // A sortie takes off from the roost.
                    .m_177562_(() -> {
                        // A sortie of six takes off from the roosting bodies: all six live, none
                        // on paper.
                        CrowOuting o = CrowDirector.send(level, n, player, level.m_46467_());
                        h.m_246336_(o != null && o.size == 6 && o.live == 6 && o.n == 0,
                                "The sortie did not take off from the roost: "
                                        + (o == null ? "none" : "N " + o.n + ", Live " + o.live));
                        // Home drops to 6, four stay roosting, and the total is still 12.
                        h.m_246336_(n.crows.home == 6 && CrowDirector.roosting(n).size() == 4
                                        && CrowTestKit.total(n) == 12,
                                "After the take-off: home " + n.crows.home
                                        + ", roosting " + CrowDirector.roosting(n).size());

                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, tree.pos, tree.turn);
                    })
                    .m_177543_();
        });
    }

    // ---- Errands ----

    /** Enables crow errands together with crow scouts, raids and raid scouting. */
    private static void errandsOn() {
        CrowTestKit.errands();
        SZConfig.testCrowScouts = true;
        SZConfig.testRaids = true;
        SZConfig.testRaidScouting = true;
    }

    /**
     * A scout circles over the owner's base; the nest learns the base only once the scout
     * is back home.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_scout", m_177042_ = 1200)
    public static void scoutReportsOnlyIfItGetsHome(GameTestHelper h) {
        setup(h);
        errandsOn();
        // An 80-tick circle keeps the scout's trip short.
        SZConfig.testCrowScoutTicks = 80;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            // An owner at (8, 8) whose base the scout is sent over.
            ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            long day = level.m_46468_() / 24000L;

            // The survey offers the scout.
            RaidScouting.survey(level, owner, false);
            CrowOuting o = CrowTestKit.errand(n, CrowJob.SCOUT);
            // The scout takes one crow, leaving three at home. scoutDay is today and the memory is
            // still empty.
            h.m_246336_(o != null && o.n == 1 && n.crows.home == 3
                            && n.crows.scoutDay == day && n.memory.targets.isEmpty(),
                    "No scout set out: outings " + n.crows.outs.size() + ", home "
                            + n.crows.home + ", targets " + n.memory.targets.size());

            // Waits for the scout's body and a report on it.
            h.m_177425_().m_177552_(() -> {
                List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, o.id);
                h.m_246336_(!bodies.isEmpty() && bodies.get(0).report() != null,
                        "The scout is not circling over the base: bodies " + bodies.size());
            }).m_177562_(() -> h.m_246336_(n.memory.targets.isEmpty(),
                    "The nest knew the base while its scout still circled"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The scout is not home: outings " + n.crows.outs.size()
                              + ", bodies " + CrowBodies.liveTotal()))
              .m_177562_(() -> {
                NestMemory.TargetMemory t = n.memory.targets.isEmpty() ? null : n.memory.targets.get(0);
                // The first target has the crow source, lists the owner, and is within 48 blocks
                // horizontally, i.e. a squared distance of at most 2304.
                h.m_246336_(t != null && "crow".equals(t.src)
                                && t.owners.contains(owner.m_20148_())
                                && HomeRegistry.horizontalSq(owner.m_20185_(), owner.m_20189_(), t.pos) <= 48.0 * 48.0,
                        "The nest did not learn the base: "
                                + (t == null ? "nothing" : t.src + " at " + t.pos + ", owners " + t.owners));
                // scouted counts one, no crow was lost, and the reports list is empty again.
                h.m_246336_(n.crows.stats.scouted == 1 && n.crows.stats.lost == 0
                                && n.crows.reports.isEmpty(),
                        "Scouted " + n.crows.stats.scouted + ", lost " + n.crows.stats.lost
                                + ", reports " + n.crows.reports.size());
                sky.clear();
            }).m_177543_();
        });
    }

    /** A scout killed while circling teaches the nest nothing and counts as lost. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_shot", m_177042_ = 1200)
    public static void shotScoutTeachesNothing(GameTestHelper h) {
        setup(h);
        errandsOn();
        // A 400-tick circle keeps the scout over the base long enough to be shot.
        SZConfig.testCrowScoutTicks = 400;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer owner = CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            RaidScouting.survey(level, owner, false);
            CrowOuting o = CrowTestKit.errand(n, CrowJob.SCOUT);
            h.m_246336_(o != null, "No scout set out");
            final CrowEntity[] scout = {null};

            h.m_177425_().m_177552_(() -> {
                List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, o.id);
                scout[0] = bodies.isEmpty() ? null : bodies.get(0);
                h.m_246336_(scout[0] != null && scout[0].report() != null,
                        "The scout is not circling over the base");
            }).m_177562_(() -> scout[0].m_6469_(level.m_269111_().m_269264_(), 20.0F))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty(), "The dead scout's outing is still out"))
              .m_177544_(40)
              .m_177562_(() -> {
                // 40 ticks later: the scout is dead and the nest has no target, no report and no
                // scouted count.
                h.m_246336_(scout[0].m_21224_() && n.memory.targets.isEmpty()
                                && n.crows.reports.isEmpty() && n.crows.stats.scouted == 0,
                        "The nest learned from a dead scout: targets " + n.memory.targets.size()
                                + ", reports " + n.crows.reports.size());
                // One lost, three at home, no bodies.
                h.m_246336_(n.crows.stats.lost == 1 && n.crows.home == 3 && CrowBodies.liveTotal() == 0,
                        "Lost " + n.crows.stats.lost + ", home " + n.crows.home);
                sky.clear();
            }).m_177543_();
        });
    }

    /**
     * No scout sets out at night, for a base whose owner is away, or for a base the nest
     * saw only yesterday.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_noscout", m_177042_ = 400)
    public static void noScoutAtNightOrForAnAbsentOwner(GameTestHelper h) {
        setup(h);
        errandsOn();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer a = CrowTestKit.owner(h, sky, 4, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            RaidScouting.survey(level, a, false);
            // By day at his base, one scout has started.
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1,
                    "By day at his base: no scout (the setup does not act)");

            // Night: no scout.
            CrowTestKit.calm(h, n, 4);
            NestTestKit.time(h, 18000L);
            // At night the survey starts no scout: the count stays at 1 and there are no outings.
            RaidScouting.survey(level, a, false);
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1 && n.crows.outs.isEmpty(),
                    "A scout set out at night");

            // Day, but the owner has logged out: no scout for his base.
            NestTestKit.time(h, 6000L);
            RaidTestKit.logout(h, a);
            ServerPlayer b = CrowTestKit.player(h, sky.stand(14.5, 1, 4.5), false);
            // Three tries from player b at the absent owner's base, with offerScout false each
            // time.
            for (int i = 0; i < 3; i++) {
                RaidScouting.survey(level, b, false);
                h.m_246336_(!CrowDirector.offerScout(level, b, RaidScouting.census(level, b),
                                level.m_46468_() / 24000L),
                        "A scout was offered at the absent owner's base");
            }
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1, "A scout set out for the absent owner's base");

            // A base the nest saw yesterday is not scouted again; one seen 3 days ago is.
            ServerPlayer c = CrowTestKit.owner(h, sky, 16, 16);
            long day = level.m_46468_() / 24000L;
            // A target for c's base already in the nest's memory.
            NestMemory.TargetMemory seen = RaidTestKit.target(h, n, c.m_20183_(), new UUID[]{c.m_20148_()});
            // Seen yesterday, so the base is not scouted.
            seen.seenDay = day - 1;
            RaidScouting.survey(level, c, false);
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 1, "A scout set out for a base the nest saw yesterday");
            // Seen three days ago, so it is scouted, and the count reaches 2.
            seen.seenDay = day - 3;
            RaidScouting.survey(level, c, false);
            h.m_246336_(CrowTestKit.started(CrowJob.SCOUT) == 2, "No scout for a base the nest last saw 3 days ago");

            CrowTestKit.calm(h, n, 4);
            sky.clear();
            h.m_177412_();
        });
    }

    /** Dropped diamonds older than 2 s are snatched and end up in the nest bank's inbox. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_shiny", m_177042_ = 1000)
    public static void shiniesGoToTheTreasury(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            NestBank bank = NestManager.bank(level, n);

            // Five items with no thrower, on the floor near the owner.
            ItemEntity diamonds = CrowTestKit.drop(h, sky.stand(10.5, 1, 8.5),
                    new ItemStack(Items.f_42415_, 5), null);
            // After 35 ticks, less than 2 seconds at 20 ticks a second, no snatcher has set out.
            h.m_177425_().m_177544_(35)
              .m_177562_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 0,
                      "A snatcher set out for a drop younger than 2 s"))
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1,
                      "No snatcher set out"))
              .m_177552_(() -> h.m_246336_(!diamonds.m_6084_(), "The diamonds were not taken"))
              .m_177562_(() -> {
                  // The outing carries all five, and none lie on the sky floor.
                  CrowOuting o = n.crows.outs.isEmpty() ? null : n.crows.outs.get(0);
                  h.m_246336_(o != null && o.carrying() == 5 && CrowTestKit.lyingOnSky(h, sky, Items.f_42415_) == 0,
                          "The carry mirror holds " + (o == null ? "-" : o.carrying()));
              })
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The snatcher is not home: " + CrowTestKit.where(h, sky, n)))
              .m_177562_(() -> {
                  // All five are in the inbox and counted as stolen.
                  int inbox = 0;
                  for (NestBank.InboxEntry e : bank.inbox) {
                      if (e.item().m_150930_(Items.f_42415_)) inbox += e.item().m_41613_();
                  }
                  h.m_246336_(inbox == 5 && CrowTestKit.lyingOnSky(h, sky, Items.f_42415_) == 0
                                  && n.crows.stats.stolen == 5,
                          "The inbox holds " + inbox + " diamonds, stolen " + n.crows.stats.stolen);
                  sky.clear();
              })
              .m_177543_();
        });
    }

    /** Snatched raw beef goes to the nest's larder, not to the inbox. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_meat", m_177042_ = 1000)
    public static void meatGoesToTheLarder(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        // Forge and larder on, so the nest has a larder to fill.
        SZConfig.testForge = true;
        SZConfig.testLarder = true;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 8, 8);
            Nest n = CrowTestKit.larderNest(h, 250);
            CrowTestKit.flock(n, 4);
            NestBank bank = NestManager.bank(level, n);
            // The larder must be ready before the drop.
            h.m_246336_(NestLarder.ready(n, null), "The nest's larder is not ready");
            // The larder's count before the snatch.
            int before = bank.larder.count();

            // Three of the meat item, with no thrower.
            ItemEntity beef = CrowTestKit.drop(h, sky.stand(10.5, 1, 8.5),
                    new ItemStack(Items.f_42579_, 3), null);
            h.m_177425_()
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1 && !beef.m_6084_(),
                      "The beef was not taken"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The snatcher is not home"))
              .m_177562_(() -> {
                  boolean inInbox = bank.inbox.stream().anyMatch(e -> e.item().m_150930_(Items.f_42579_));
                  // The larder grew by three, nothing went to the inbox, and the meat counter
                  // reads 3.
                  h.m_246336_(bank.larder.count() == before + 3 && !inInbox
                                  && n.crows.stats.meat == 3 && CrowTestKit.lyingOnSky(h, sky, Items.f_42579_) == 0,
                          "The larder holds " + bank.larder.count() + " (was " + before + "), inbox " + inInbox
                                  + ", meat " + n.crows.stats.meat);
                  sky.clear();
              })
              .m_177543_();
        });
    }

    /**
     * Snatchers leave alone items lying in an absent player's yard, items on land players
     * lived in and items the absent player threw; they take items on wild land and in the
     * yard of an owner who is present.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_absent", m_177042_ = 2400)
    public static void snatchSparesAnAbsentPlayersBase(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        // A house extent of 4 sets the size of the yard.
        SZConfig.testRaidHouseExtent = 4;
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            // Player A never joins; only his house is registered.
            UUID a = UUID.randomUUID();
            BlockPos house = sky.at(2, 1, 2);
            CrowTestKit.lives(h, a, house);   // A's house, while A is away
            // Player b is present, away from A's yard.
            ServerPlayer b = CrowTestKit.player(h, sky.stand(12.5, 1, 4.5), false);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // An ingot in A's yard.
            ItemEntity[] ingot = {CrowTestKit.drop(h, sky.stand(4.5, 1, 4.5),
                    new ItemStack(Items.f_42416_), null)};

            // 400 ticks pass with no snatch of the ingot in A's yard.
            h.m_177425_().m_177544_(400)
              .m_177562_(() -> {
                  h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 0 && ingot[0].m_6084_(),
                          "A snatcher came for the ingot in the absent owner's yard");
                  // Move the ingot to wild land, but mark the land as lived in.
                  Vec3 wild = sky.stand(20.5, 1, 20.5);
                  // The ingot moves to open land, b moves next to it, and the land is marked as
                  // lived in.
                  ingot[0].m_6034_(wild.f_82479_, wild.f_82480_, wild.f_82481_);
                  Vec3 by = sky.stand(12.5, 1, 20.5);
                  b.m_6027_(by.f_82479_, by.f_82480_, by.f_82481_);
                  SZConfig.testLivedIn = true;
              }).m_177544_(200).m_177562_(() -> {
                  // 200 ticks with no snatch on lived-in land, then the mark is lifted.
                  h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 0 && ingot[0].m_6084_(),
                          "A snatcher came for an ingot on land players lived in");
                  SZConfig.testLivedIn = false;
              })
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1 && !ingot[0].m_6084_(),
                      "The ingot on wild land was not taken"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty(), "The snatcher is not home"))
              .m_177562_(() -> {
                  // Same place, but the ingot was thrown by the absent player A.
                  ingot[0] = CrowTestKit.drop(h, sky.stand(20.5, 1, 20.5), new ItemStack(Items.f_42416_), a);
                  // b's snatch rest is cleared, so only the thrower rule can keep crows off this
                  // ingot.
                  CrowDirector.snatchRest(b.m_20148_(), 0L);
              })
              .m_177544_(200)
              .m_177562_(() -> {
                  // 200 ticks on, that ingot is still untouched.
                  h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 1 && ingot[0].m_6084_(),
                          "A snatcher came for what the absent player threw");
                  // A is back: a fresh ingot in A's yard.
                  ingot[0].m_146870_();
                  // A is back at his house, and a fresh ingot lies in his yard.
                  CrowTestKit.playerAs(h, a, Vec3.m_82539_(house));
                  ingot[0] = CrowTestKit.drop(h, sky.stand(4.5, 1, 4.5), new ItemStack(Items.f_42416_), null);
                  CrowDirector.snatchRest(b.m_20148_(), 0L);
              })
              .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.SNATCH) == 2 && !ingot[0].m_6084_(),
                      "The present owner's yard ingot was not taken"))
              .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty() && n.crows.home == 4,
                      "The snatcher is not home"))
              .m_177562_(() -> {
                  // Two items stolen in all.
                  h.m_246336_(n.crows.stats.stolen == 2, "Stolen " + n.crows.stats.stolen);
                  sky.clear();
              })
              .m_177543_();
        });
    }

    // --- the farm ----------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_crops", m_177042_ = 3000)
      public static void cropsPeckedBareAtAHomeOwnersFarm(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer owner = CrowTestKit.owner(h, sky, 6, 6);
            // A field of 16 crops.
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            Nest[] other = {null};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners set out"))
                    .m_177562_(() -> {
                        // Three of the four go, one stays home, and one gleaned entry is recorded.
                        CrowOuting o = CrowTestKit.errand(n, CrowJob.GLEAN);
                        h.m_246336_(o != null && o.size == 3 && n.crows.home == 1
                                        && n.crows.gleaned.size() == 1,
                                "The gleaners: " + (o == null ? "none" : o.size)
                                        + ", home " + n.crows.home);
                    })
                    // the ripe heads gone, the soil standing
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                                    && n.crows.home == 4,
                            "The gleaners are not home: bodies " + CrowBodies.liveTotal()
                                    + ", wheat " + CrowTestKit.wheat(h, crops)))
                    .m_177562_(() -> {
                        // Some heads were pecked, at most 12: cropsPerVisit 12 leaves at least 16
                        // - 12 = 4. All the farmland is intact.
                        int left = CrowTestKit.wheat(h, crops);
                        h.m_246336_(left < 16 && left >= 4
                                        && CrowTestKit.farmland(h, crops) == 16,
                                "Wheat left " + left + ", farmland " + CrowTestKit.farmland(h, crops));
                        // The pecked crops dropped nothing.
                        h.m_246336_(CrowTestKit.lyingOnSky(h, sky, Items.f_42405_) == 0
                                        && CrowTestKit.lyingOnSky(h, sky, Items.f_42404_) == 0,
                                "The pecked wheat dropped something");
                        // pecked equals 16 - left, and no crow was lost.
                        h.m_246336_(n.crows.stats.pecked == 16 - left && n.crows.stats.lost == 0,
                                "Pecked " + n.crows.stats.pecked);

                        // replant, move the owner off the field and add a second flock
                        CrowTestKit.replant(h, crops);
                        Vec3 across = sky.stand(16.5, 1, 16.5);
                        owner.m_6027_(across.f_82479_, across.f_82480_, across.f_82481_);
                        n.crowGleanDay = -1L;
                        n.crowGleanAt = 0L;
                        other[0] = CrowTestKit.coldNest(h, 230);
                        CrowTestKit.flock(other[0], 4);
                    })
                    .m_177544_(100)
                    // his base, not just his own presence, keeps the gleaners off
                    .m_177562_(() -> {
                        // 100 ticks with no new visit to the same base, even from the other nest.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "A second visit to his base the same day (the other nest's gleaned "
                                        + other[0].crows.gleaned.size() + ")");

                        // now every peck is refused
                        CrowTestKit.flock(other[0], 0);
                        CrowTestKit.refusePecks = true;
                        n.crows.gleaned.clear();
                        n.crowGleanAt = 0L;
                        n.crowGleanDay = -1L;
                    })
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 2,
                            "No gleaners set out the second time"))
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                                    && n.crows.home == 4,
                            "The refused gleaners are not home"))
                    .m_177562_(() -> {
                        // At least one peck was refused and all 16 crops remain.
                        h.m_246336_(CrowTestKit.refused >= 1 && CrowTestKit.wheat(h, crops) == 16,
                                "Refused pecks " + CrowTestKit.refused + ", wheat " + CrowTestKit.wheat(h, crops)
                                        + ", farmland " + CrowTestKit.farmland(h, crops) + ", pecked "
                                        + n.crows.stats.pecked);

                        // with mobGriefing off no gleaners set out
                        CrowTestKit.refusePecks = false;
                        // mobGriefing off, with the glean record reset again.
                        level.m_46469_().m_46170_(GameRules.f_46132_)
                                .m_46246_(false, level.m_7654_());
                        n.crows.gleaned.clear();
                        n.crowGleanAt = 0L;
                        n.crowGleanDay = -1L;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // No gleaners set out with mobGriefing off.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 2 && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners set out with mobGriefing off");
                        // Restores mobGriefing.
                        level.m_46469_().m_46170_(GameRules.f_46132_)
                                .m_46246_(true, level.m_7654_());
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- the owner is away -------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_away", m_177042_ = 1200)
      public static void cropsSparedWhenTheOwnerIsAway(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            ServerPlayer farmer = CrowTestKit.owner(h, sky, 6, 6);
            BlockPos house = farmer.m_20183_();
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners with the owner home (the setup does not act)"))
                    .m_177562_(() -> {
                        // Calms the flock, replants, and logs the owner out.
                        CrowTestKit.calm(h, n, 4);
                        CrowTestKit.replant(h, crops);
                        RaidTestKit.logout(h, farmer);
                        // another player stands in the clearing
                        CrowTestKit.player(h, sky.stand(10.5, 1, 15.5), false);
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // No gleaners come to the absent owner's farm.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners came to the absent owner's farm");

                        // the owner returns in creative
                        ServerPlayer back = CrowTestKit.playerAs(h,
                                farmer.m_20148_(), Vec3.m_82539_(house));
                        back.m_143403_(GameType.CREATIVE);
                        CrowTestKit.calm(h, n, 4);
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // Still no gleaners.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners came while the owner is in creative");
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- the village -------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_village", m_177042_ = 2000)
      public static void villageFarmIsFairGame(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.player(h, sky.stand(8.5, 1, 8.5), false);
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            // The sky fixture's chunks are marked as a village.
            SZConfig.testCrowVillageChunks = CrowTestKit.skyChunks(h);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);

            h.m_177425_()
                    // the village is fair game, whoever is nearby
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners on the village farm"))
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                            && n.crows.home == 4, "The gleaners are not home"))
                    .m_177562_(() -> {
                        int left = CrowTestKit.wheat(h, crops);
                        // The village farm was pecked, between 4 and 15 crops left.
                        h.m_246336_(left < 16 && left >= 4,
                                "Village wheat left " + left);
                        CrowTestKit.replant(h, crops);
                        CrowTestKit.calm(h, n, 4);

                        // and a village players lived in
                        SZConfig.testLivedIn = true;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // No gleaners on a village farm marked as lived in.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners on a village farm players lived in");

                        SZConfig.testLivedIn = false;
                        // crows.villages off.
                        SZConfig.testCrowVillages = false;
                        CrowTestKit.calm(h, n, 4);
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // No gleaners with villages off.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners on a village farm with crows.villages off");
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_breeder", m_177042_ = 1200)
      public static void breederIsNoVillage(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            // Someone lives 32 blocks west of the fixture.
            CrowTestKit.lives(h, UUID.randomUUID(), sky.at(-32, 1, 10));
            CrowTestKit.player(h, sky.stand(9.5, 1, 8.5), false);
            List<BlockPos> crops = CrowTestKit.field(sky, 8, 9, 4);

            // a few villagers standing by the field
            List<Villager> villagers = new ArrayList<>();
            // Three villagers with no AI, marked persistent.
            for (int i = 0; i < 3; i++) {
                Villager v = EntityType.f_20492_.m_20615_(level);
                Vec3 at = sky.stand(8.5 + i, 2, 12.5);
                v.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                v.m_21557_(true);
                v.m_21530_();
                level.m_7967_(v);
                villagers.add(v);
            }
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // The village chunks are set after the nest.
            SZConfig.testCrowVillageChunks = CrowTestKit.skyChunks(h);

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners even on a village farm"))
                    .m_177562_(() -> {
                        CrowTestKit.calm(h, n, 4);
                        CrowTestKit.replant(h, crops);
                        // Without the village mark, the villagers alone do not make the farm fair
                        // game.
                        SZConfig.testCrowVillageChunks = null;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // No gleaners on the breeder's farm.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners on a breeder's farm");
                        villagers.forEach(Entity::m_146870_);
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- guards ------------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_guard", m_177042_ = 1600)
      public static void catAndScarecrowGuardTheField(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 9500L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 6, 6);
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);

            // a cat in the middle of the field
            Cat cat = EntityType.f_20553_.m_20615_(level);
            Vec3 middle = sky.stand(11, 2, 11);
            cat.m_7678_(middle.f_82479_, middle.f_82480_, middle.f_82481_, 0, 0);
            cat.m_21557_(true);
            cat.m_21530_();
            level.m_7967_(cat);

            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            ArmorStand[] scarecrow = {null};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                            "No gleaners set out (the setup does not act)"))
                    .m_177552_(() -> h.m_246336_(n.crows.outs.isEmpty()
                                    && n.crows.home == 4,
                            "The gleaners did not flee home: bodies " + CrowBodies.liveTotal()
                                    + ", wheat " + CrowTestKit.wheat(h, crops)))
                    .m_177562_(() -> {
                        // At most one crop pecked and no crow lost.
                        h.m_246336_(CrowTestKit.wheat(h, crops) >= 15 && n.crows.stats.lost == 0,
                                "The cat did not guard the field: wheat " + CrowTestKit.wheat(h, crops));
                        // The cat goes, the field is replanted, and the flock is calmed.
                        cat.m_146870_();
                        CrowTestKit.replant(h, crops);
                        CrowTestKit.calm(h, n, 4);

                        // a scarecrow standing watch over the field
                        ArmorStand stand = EntityType.f_20529_.m_20615_(level);
                        Vec3 at = sky.stand(2.5, 1, 18.5);
                        stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
                        stand.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42047_));
                        level.m_7967_(stand);
                        scarecrow[0] = stand;
                        // Clears the state CrowRules holds before the scarecrow round.
                        CrowRules.clear();
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // No gleaners came by the scarecrow.
                        h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1
                                        && CrowTestKit.wheat(h, crops) == 16,
                                "Gleaners came by the scarecrow");
                        scarecrow[0].m_146870_();
                        sky.clear();
                    })
                    .m_177543_();
        });
    }

    // --- the no-preload discipline -----------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_noload", m_177042_ = 200)
      public static void gleanerNeverLoadsAChunk(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // a crop position in a chunk far from the test area that is not loaded
            BlockPos far = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
            ChunkPos chunk = new ChunkPos(far);
            // The far chunk must not be loaded to begin with.
            h.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                    "The far chunk is loaded (the test proves nothing)");

            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // A gleaner body.
            CrowEntity crow = CrowTestKit.body(h, n, CrowJob.GLEAN,
                    CrowTestKit.at(h, 7.5, 3.0, 7.5), null);
            // hand the gleaner a visit whose only crop lies in the unloaded chunk
            CrowRules.Visit v = new CrowRules.Visit(far.m_121878_(), far,
                    List.of(), new ArrayList<>(List.of(far)));
            // The visit is handed to the gleaner's outing.
            CrowDirector.testVisit(n, CrowTestKit.outingOf(n, crow), v);

            // every decision the gleaner asks of the world on this chunk
            boolean may = CrowRules.mayPeck(level, far, v, crow);
            h.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                    "mayPeck loaded the crop's chunk");
            // nextCrop is asked for the gleaner's next crop.
            BlockPos next = CrowDirector.nextCrop(level, crow);
            h.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                    "nextCrop loaded the crop's chunk");
            // The peck is refused, nothing is returned, and the crop stays listed and unclaimed.
            h.m_246336_(!may && next == null && v.crops.contains(far) && v.claimed.isEmpty(),
                    "The crop in an unloaded chunk: may peck " + may + ", next " + next
                            + ", still listed " + v.crops.contains(far));
            crow.m_146870_();
            h.m_177412_();
        });
    }

    // --- the crows on the tree ---------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c4_roostout", m_177042_ = 1200)
      public static void errandTakesItsRoostingCrows(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000L);
            Nest n = CrowTestKit.treeNest(h, 4, NestTemp.COLD);
            CrowFlock.Tree tree = n.crows.tree;
            CrowTestKit.grow(h, n, 40);
            // Three crows.
            CrowTestKit.flock(n, 3);

            ServerPlayer player = CrowTestKit.player(h, CrowTestKit.at(h, 8.5, 2.0, 14.5), false);

            h.m_177425_()
                    // the tree holds the whole flock
                    .m_177552_(() -> h.m_246336_(CrowDirector.roosting(n).size() == 3,
                            "Roosting: " + CrowDirector.roosting(n).size()))
                    .m_177562_(() -> {
                        // The scout takes one crow, leaving two at home.
                        CrowOuting o = CrowDirector.scout(level, n, player, level.m_46467_());
                        h.m_246336_(o != null && n.crows.home == 2,
                                "The scout did not set out: home " + n.crows.home);
                        // Three bodies in all: two roosting and the scout.
                        List<CrowEntity> bodies = CrowBodies.bodiesOf(n.id, -1);
                        h.m_246336_(bodies.size() == 3, "Bodies " + bodies.size());
                        for (CrowEntity crow : bodies) {
                            // Each body is killed.
                            crow.m_6469_(level.m_269111_().m_269075_(player), 100);
                        }
                        // Three lost and a total of 0: roosting bodies count as the flock's crows.
                        h.m_246336_(n.crows.stats.lost == 3 && CrowTestKit.total(n) == 0,
                                "Three crows of three killed: lost " + n.crows.stats.lost
                                        + ", still in the flock " + CrowTestKit.total(n)
                                        + " (home " + n.crows.home + ", the scout's N "
                                        + o.n + ", Live " + o.live + ")");
                        CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                        CrowTestKit.clearTree(h, tree.pos, tree.turn);
                    })
                    .m_177543_();
        });
    }

    /**
     * Fixed raid fields shared by the lesson checks. Only tower and dives change from call to
     * call.
     */
    private static Raid towerRaid(int tower, int dives) {
        Raid r = new Raid();
        r.size = 6;
        r.assaultAt = 1000L;
        r.firstOut = 900L;
        r.broke = 1;
        r.tower = tower;
        r.dives = dives;
        return r;
    }
    /** What raids teach about TOWER, and whether a raid takes crows to a base with TOWER. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_learn", m_177042_ = 200)
    public static void towerLessonIsLearned(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            RaidSettings s = RaidSettings.DEFAULTS;
            NestMemory memory = new NestMemory();
            NestMemory.TargetMemory t = new NestMemory.TargetMemory(BlockPos.f_121853_,
                    UUID.randomUUID(), 500, 0, 0L, 0L);
            // The raid built with tower 1200 and no dives counts as EMPTY.
            h.m_246336_(RaidPlanner.outcome(CrowTests.towerRaid(1200, 0)) == RaidOutcome.EMPTY,
                    "The test raid is not EMPTY");
            // Each learn call gets the same seed and a later day.
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(1200, 0),
                    RaidOutcome.EMPTY, 10L, RandomSource.m_216335_(1L), s);
            // 1200 tower ticks teach TOWER.
            h.m_246336_(Lesson.TOWER.in(t.lessons),
                    "1200 ticks on a tower taught no TOWER: " + t.lessons);

            // just under the bar: no TOWER
            t.lessons = 0;
            // 1180 tower ticks do not, so the threshold lies between 1180 and 1200.
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(1180, 0),
                    RaidOutcome.EMPTY, 12L, RandomSource.m_216335_(1L), s);
            h.m_277053_(Lesson.TOWER.in(t.lessons),
                    "1180 ticks taught TOWER: " + t.lessons);

            // a beaten raid teaches TOWER too
            Raid beaten = CrowTests.towerRaid(1500, 0);
            // A beaten raid with losses.
            beaten.lost = 3;
            RaidPlanner.learn(memory, t, beaten,
                    RaidOutcome.BEATEN, 14L, RandomSource.m_216335_(1L), s);
            // A beaten raid also teaches TOWER.
            h.m_246336_(Lesson.TOWER.in(t.lessons),
                    "A beaten raid taught no TOWER: " + t.lessons);

            // a won raid whose crows hit keeps TOWER and drops WALLS...
            t.lessons = Lesson.TOWER.bit | Lesson.WALLS.bit;
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(0, 2), RaidOutcome.WON,
                    16L, RandomSource.m_216335_(1L), s);
            // Dives with no tower ticks keep TOWER and drop WALLS.
            h.m_246336_(t.lessons == Lesson.TOWER.bit,
                    "A won raid whose crows hit: lessons " + t.lessons);

            // ...and a won raid whose crows never hit drops both
            t.lessons = Lesson.TOWER.bit | Lesson.WALLS.bit;
            RaidPlanner.learn(memory, t, CrowTests.towerRaid(1500, 0), RaidOutcome.WON,
                    18L, RandomSource.m_216335_(1L), s);
            // A won raid with no dives drops both.
            h.m_246336_(t.lessons == 0,
                    "A won raid whose crows never hit kept " + t.lessons);

            // ABORTED is not EMPTY
            t.lessons = 0;
            Raid aborted = CrowTests.towerRaid(1500, 0);
            // assaultAt -1 makes the raid ABORTED.
            aborted.assaultAt = -1L;
            h.m_246336_(RaidPlanner.outcome(aborted) == RaidOutcome.ABORTED,
                    "The test raid is not ABORTED");
            RaidPlanner.learn(memory, t, aborted, RaidOutcome.ABORTED, 20L,
                    RandomSource.m_216335_(1L), s);
            // An aborted raid teaches no TOWER.
            h.m_277053_(Lesson.TOWER.in(t.lessons), "An aborted raid taught TOWER");

            // crows join a raid only on a base with TOWER, and come home once the raid is gone
            Nest n = CrowTestKit.coldNest(h, 300);
            NestBank bank = NestManager.bank(level, n);
            // Seven crows.
            CrowTestKit.flock(n, 7);
            long now = level.m_46467_();
            Raid r = new Raid();
            // Raid 41, aimed at the test centre.
            r.id = 41;
            r.day = level.m_46468_() / 24000L;
            r.since = now;
            r.target = h.m_177449_(new BlockPos(7, 2, 7));
            NestMemory.TargetMemory base = new NestMemory.TargetMemory(r.target,
                    UUID.randomUUID(), 500, 0, 0L, 0L);
            // The base has no TOWER, so nothing joins.
            CrowDirector.joinRaid(n, r, base);
            h.m_246336_(r.crows == 0 && n.crows.home == 7 && n.crows.outs.isEmpty(),
                    "Crows went with a raid on a base with no TOWER");
            base.lessons = Lesson.TOWER.bit;
            // With TOWER set, six join and one stays home.
            CrowDirector.joinRaid(n, r, base);
            CrowOuting o = CrowDirector.raidOuting(n, r.id);
            // Six crows on paper, not done, no back time.
            h.m_246336_(o != null && r.crows == 6 && o.n == 6 && o.size == 6 && n.crows.home == 1
                            && !o.done && o.back == -1L,
                    "The raid did not take its crows: Crows " + r.crows + ", home " + n.crows.home);
            // While the bank holds raid 41, the outing does not end.
            bank.raid = r;
            CrowDirector.tick(level, n, now);
            h.m_277053_(o.done, "The RAID outing of the raid out ended");
            // A different raid, 42, in the bank.
            Raid other = new Raid();
            other.id = 42;
            bank.raid = other;
            CrowDirector.tick(level, n, now + 20L);
            // Outing done, due back at or after now + 20.
            h.m_246336_(o.done && o.back >= now + 20L,
                    "The RAID outing of a raid that is gone did not end: done " + o.done);
            bank.raid = null;
            // A tick at the back time brings all seven home, none lost.
            CrowDirector.tick(level, n, o.back);
            h.m_246336_(n.crows.home == 7 && n.crows.outs.isEmpty() && n.crows.stats.lost == 0,
                    "Not home: " + n.crows.home);
            h.m_177412_();
        });
    }

    /** A cold nest ready to raid, with six virtual zombies and a flock of crows at home. */
    private static Nest raidingNest(GameTestHelper h, int dx, int home) {
        // A cold raiding nest with six virtual zombies and home crows.
        Nest n = RaidTestKit.raidNest(h, dx, 0, NestTemp.COLD);
        n.virtual.put("minecraft:zombie#normal", 6);
        CrowTestKit.flock(n, home);
        return n;
    }

    /** A target owned by one player that has already taught TOWER. */
    private static NestMemory.TargetMemory towerBase(GameTestHelper h, Nest n, BlockPos pos, UUID owner) {
        // A target with one owner and the TOWER bit set.
        NestMemory.TargetMemory t = RaidTestKit.target(h, n, pos, new UUID[]{owner});
        t.lessons = Lesson.TOWER.bit;
        return t;
    }

    /** The raid's party as kind/role strings, with the suffix after the variant cut off. */
    private static List<String> party(Raid r) {
        List<String> list = new ArrayList<>();
        // Strips the ":suffix" after the variant: "minecraft:zombie#normal:extra" becomes
        // "minecraft:zombie#normal". The leading namespace is not touched, since the pattern needs
        // the # group right before the colon.
        r.reserve.forEach(x -> list.add(x.kind().replaceAll("(#[a-z_]+):[a-z_]+$", "$1") + "/" + x.role()));
        r.members.forEach(m -> list.add("member/" + m.role()));
        return list;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_muster", m_177042_ = 300)
    public static void towerRaidTakesCrows(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        // arenaScale and the two zero overrides apply to both raids.
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 7));

            // one nest raids with crow raids off, one with them on
            Nest plain = CrowTests.raidingNest(h, 150, 7);
            Nest crows = CrowTests.raidingNest(h, 160, 7);

            // with crow raids off no crows go
            SZConfig.testCrowRaids = false;
            // With crow raids off, no crows go.
            Raid without = RaidTestKit.paperRaid(h, plain, CrowTests.towerBase(h, plain, at, owner.m_20148_()));
            h.m_246336_(without.crows == 0 && plain.crows.home == 7 && plain.crows.outs.isEmpty(),
                    "Crows went with crows.raids off");

            SZConfig.testCrowRaids = true;
            // With them on, the raid takes six.
            Raid r = RaidTestKit.paperRaid(h, crows, CrowTests.towerBase(h, crows, at, owner.m_20148_()));
            CrowOuting o = CrowDirector.raidOuting(crows, r.id);
            // Six on paper, one home, tied to the raid, not done.
            h.m_246336_(r.crows == 6 && crows.crows.home == 1 && o != null && o.n == 6
                            && o.live == 0 && o.raid == r.id && !o.done && o.back == -1L,
                    "The muster took " + r.crows + " crows, home " + crows.crows.home);
            // the crows do not change the party
            h.m_246336_(r.size == without.size && CrowTests.party(r).equals(CrowTests.party(without))
                            && r.lessons == without.lessons,
                    "The crows changed the party: " + CrowTests.party(r) + " / " + CrowTests.party(without));
            // the crow count survives a save
            h.m_246336_(Raid.load(r.save()).crows == 6, "Raid.Crows was not saved");

            // finishing the raid ends the outing and brings the crows home
            RaidDirector.home(level, crows);
            h.m_246336_(o.done && o.back >= level.m_46467_(),
                    "The finish did not bring the crows home: done " + o.done);
            // The crows are home at the back time.
            CrowDirector.tick(level, crows, o.back);
            h.m_246336_(crows.crows.home == 7 && crows.crows.outs.isEmpty(),
                    "Not home after the raid: " + crows.crows.home);

            // Also finishes the plain nest's raid.
            RaidDirector.home(level, plain);
            // an empty roost sends no crows
            crows.crows.home = 0;
            Raid none = RaidTestKit.paperRaid(h, crows, CrowTests.towerBase(h, crows, at, owner.m_20148_()));
            h.m_246336_(none.crows == 0 && crows.crows.outs.isEmpty(), "Crows went from an empty roost");
            // Finishes the last raid.
            RaidDirector.home(level, crows);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_raid", m_177042_ = 1600)
    public static void raidCrowsDiveAtTheTowerOwner(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer owner = CrowTestKit.player(h, sky.top(7), true);
            CrowTestKit.lives(h, owner.m_20148_(), owner.m_20183_());
            // The owner's home is registered with both kits.
            RaidTestKit.livesHere(owner, owner.m_20183_());
            CrowTestKit.force(owner, true);
            // Rests the player far into the future, so no sortie comes and only the raid's crows
            // can.
            TowerWatch.rest(owner.m_20148_(), 2305843009213693951L);

            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            // Two sleepers in the nest.
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            CrowTestKit.flock(n, 7);
            NestBank bank = NestManager.bank(level, n);
            // A raid in camp.
            Raid r = RaidTestKit.inCamp(h, n, CrowTests.towerBase(h, n,
                    BlockPos.m_274446_(sky.stand(8.5, 1, 8.5)), owner.m_20148_()));

            // the raid launches and takes its crows from the roost
            RaidTestKit.campAt(h, n, r, 21, 8);
            CrowOuting o = CrowDirector.raidOuting(n, r.id);
            h.m_246336_(o != null && r.crows == 6 && n.crows.home == 1 && o.live == 0,
                    "The raid took no crows: " + r.crows);
            // No bodies before the assault.
            h.m_246336_(CrowBodies.liveTotal() == 0, "Crows came before the assault");

            // a raid member standing still near the tower
            Zombie member = EntityType.f_20501_.m_20615_(level);
            Vec3 foot = sky.stand(5.5, 1, 8.5);
            member.m_7678_(foot.f_82479_, foot.f_82480_, foot.f_82481_, 0.0F, 0.0F);
            member.m_21557_(true);
            member.m_21530_();
            level.m_7967_(member);
            RaidTestKit.member(h, n, r, member, RaidRole.FIGHTER);

            // The assault starts.
            RaidTestKit.assault(h, n, r);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(r.dives >= 1,
                            "No raid crow hit him yet: Live " + o.live + ", N " + o.n
                                    + ", pecks " + TowerWatch.lastPeck(owner)[3] + ", stage " + r.stage))
                    .m_177562_(() -> {
                // In ASSAULT, the hit hurt.
                h.m_246336_(r.stage == RaidStage.ASSAULT
                                && TowerWatch.lastPeck(owner)[1] == 1L
                                && owner.m_21223_() < owner.m_21233_(),
                        "The hit did not hurt: health " + owner.m_21223_());
                // Aimed at the owner, with tower at least 20.
                h.m_246336_(o.live >= 1 && owner.m_20148_().equals(o.target)
                                && r.tower >= 20,
                        "The raid's crows: Live " + o.live + ", tower " + r.tower);
                // Every body is a RAID crow after the owner.
                h.m_246336_(CrowBodies.bodiesOf(n.id, -1).stream().allMatch(c ->
                                c.job() == CrowJob.RAID && owner.m_20148_().equals(c.target())),
                        "A raid crow is not after the owner");
                // At least one hit and no loss.
                h.m_246336_(n.crows.stats.hits >= 1 && n.crows.stats.lost == 0,
                        "Stats: hits " + n.crows.stats.hits);

                // the finish recalls the crows: they are due home at the members' time
                RaidDirector.home(level, n);
                h.m_246336_(bank.raid == null && o.done,
                        "The finish left the crows out");
                // The sleepers' due time.
                long home = bank.sleepers.isEmpty() ? -1L : bank.sleepers.get(0).availableAt;
                // The crows are due back at that same time.
                h.m_246336_(home > level.m_46467_() && o.back == home,
                        "The crows are not home at the members' time: back " + o.back
                                + ", members " + home);
                // All bodies are going home.
                h.m_246336_(CrowBodies.bodiesOf(n.id, -1).stream()
                                .allMatch(c -> c.job() == CrowJob.HOME),
                        "A raid crow is not going home");
                // Short view range, member discarded.
                SZConfig.testCrowViewRange = 2;
                member.m_146870_();
            })
                    .m_177552_(() -> h.m_246336_(o.live == 0 && CrowBodies.liveTotal() == 0,
                            "Not banked: Live " + o.live))
                    .m_177562_(() -> {
                // Banking did not move the back time.
                h.m_246336_(o.back == bank.sleepers.get(0).availableAt,
                        "Banking moved the crows' time home: " + o.back);
                // At the back time, all seven are home.
                CrowDirector.tick(level, n, o.back);
                h.m_246336_(n.crows.home == 7 && n.crows.outs.isEmpty()
                                && n.crows.stats.lost == 0,
                        "Not home again: " + n.crows.home + ", lost " + n.crows.stats.lost);
                sky.clear();
            }).m_177543_();
        });
    }

    /** In a Blood Moon the second wave sends moon crows at the player up a tower, not at the one below. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_moon", m_177042_ = 600)
    public static void moonCrowsComeForATowerPlayer(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer up = CrowTestKit.player(h, sky.top(7), false);
            ServerPlayer down = CrowTestKit.player(h, sky.stand(18.5, 1, 18.5), false);
            CrowTestKit.force(up, true);
            CrowTestKit.force(down, false);

            // the first wave brings none
            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);
            data.nextWaveAt = 2305843009213693951L;   // only the waves called here
            // Counts before the waves.
            int mobs = data.mobs.size();
            int size = data.waveSize;
            int waveMobs = data.waveMobs.size();
            List<ServerPlayer> players = List.of(up, down);
            // Wave 1 brings no crows.
            CrowWatch.wave(level, data, players, 1);
            h.m_246336_(CrowBodies.liveTotal() == 0, "The first wave brought crows");

            // wave two: moon crows come for him and are not counted in the wave
            CrowWatch.wave(level, data, players, 2);
            // min(1 + moonNumber, 6): moon 2 gives 3, moon 7 gives 6.
            int want = Math.min(1 + data.moonNumber(), 6);
            // Nest 0 bodies.
            List<CrowEntity> crows = CrowBodies.bodiesOf(0, -1);
            h.m_246336_(crows.size() == want, "Moon crows: " + crows.size() + ", not " + want
                    + " (moon " + data.moonNumber() + ")");
            for (CrowEntity crow : crows) {
                // MOON crows aimed at him, within 32.
                h.m_246336_(crow.job() == CrowJob.MOON && up.m_20148_().equals(crow.target())
                                && crow.m_20270_(up) < 32.0F,
                        "A moon crow is " + crow.job() + " at " + crow.m_20270_(up) + " from him");
            }
            // The wave counts are unchanged.
            h.m_246336_(data.mobs.size() == mobs && data.waveSize == size
                            && data.waveMobs.size() == waveMobs,
                    "The crows went into the wave: mobs " + data.mobs.size()
                            + ", size " + data.waveSize);

            // the same wave again sends no more
            CrowWatch.wave(level, data, players, 2);
            h.m_246336_(CrowBodies.liveTotal() == want,
                    "The same wave sent more: " + CrowBodies.liveTotal());

            // 120 ticks later.
            h.m_177425_().m_177544_(120).m_177562_(() -> {
                // All still MOON.
                h.m_246336_(CrowBodies.bodiesOf(0, -1).stream()
                                .allMatch(c -> c.job() == CrowJob.MOON),
                        "A moon crow left while he stays up there");
                // nothing came for the player on the ground
                h.m_246336_(CrowBodies.liveNear(down.m_20182_(), 6.0) == 0
                                && TowerWatch.lastPeck(down)[3] == 0L,
                        "Crows came for the player on the ground");
                // Stops the moon, cleans up, daytime.
                BloodMoon.forceStop(level);
                CrowBodies.bodiesOf(0, -1).forEach(Entity::m_146870_);
                NestTestKit.time(h, 6000L);
                sky.clear();
            }).m_177543_();
        });
    }

    /** Moon crows leave when the Blood Moon ends, and none is banked into a nest. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_dawn", m_177042_ = 800)
    public static void moonCrowsLeaveAtDawn(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            ServerPlayer up = CrowTestKit.player(h, sky.top(7), false);
            CrowTestKit.force(up, true);
            Nest n = CrowTestKit.coldNest(h, 300);
            CrowTestKit.flock(n, 4);
            // Rests the player so the nest stays home.
            TowerWatch.rest(up.m_20148_(), 2305843009213693951L);

            h.m_246336_(BloodMoon.forceStart(level), "The Blood Moon would not rise");
            BloodMoonData data = BloodMoonData.get(level);
            data.nextWaveAt = 2305843009213693951L;
            // Wave 2 crows.
            CrowWatch.wave(level, data, List.of(up), 2);
            int want = Math.min(1 + data.moonNumber(), 6);
            h.m_246336_(CrowBodies.liveTotal() == want, "Moon crows: " + CrowBodies.liveTotal());
            // hold the moon crows still
            CrowBodies.bodiesOf(0, -1).forEach(c -> c.m_21557_(true));
            // find a chunk next to his, over the sky floor, with no crow in it
            ChunkPos his = up.m_146902_();
            Vec3 at = null;
            for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                ChunkPos c = new ChunkPos(his.f_45578_ + d[0], his.f_45579_ + d[1]);
                // Clamps his x and z into that chunk's bounds.
                int bx = Math.max(c.m_45604_(), Math.min(c.m_45608_(), up.m_146903_()));
                int bz = Math.max(c.m_45605_(), Math.min(c.m_45609_(), up.m_146907_()));
                // Inside the sky area, with no crow in it.
                if (at == null &&
                        bx >= sky.x0 - 6 && bx <= sky.x0 + 22
                        && bz >= sky.z0 - 6 && bz <= sky.z0 + 22
                        && CrowBodies.bodiesOf(0, -1).stream()
                                .noneMatch(b -> new ChunkPos(b.m_20183_()).equals(c))) {
                    at = new Vec3(bx + 0.5, sky.floor + 12.0, bz + 0.5);
                }
            }
            h.m_246336_(at != null, "No free chunk next to his");
            // A moon crow there.
            CrowEntity frozen = CrowBodies.spawn(level, at, CrowJob.MOON, 0, 0, up.m_20148_());
            h.m_246336_(frozen != null, "No moon crow in the next chunk");
            frozen.m_21557_(true);
            ChunkPos chunk = new ChunkPos(frozen.m_20183_());
            // The chunk is frozen.
            RaidTestKit.freezeChunk(level, chunk);
            // The chunk no longer ticks entities, and the crow is still live.
            h.m_246336_(!level.m_143340_(frozen.m_20183_())
                            && CrowBodies.isLive(frozen),
                    "The chunk still ticks entities");
            List<CrowEntity> crows = new ArrayList<CrowEntity>();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(frozen.m_213877_(),
                            "The crow in the frozen chunk was not discarded"))
                    .m_177562_(() -> {
                // Shows the chunk.
                RaidTestKit.showChunk(level, chunk);
                // Back to want.
                h.m_246336_(CrowBodies.liveTotal() == want && !CrowBodies.isLive(frozen),
                        "The sweep took " + (want + 1 - CrowBodies.liveTotal()));
                crows.addAll(CrowBodies.bodiesOf(0, -1));
                // Moon stops.
                BloodMoon.forceStop(level);

                // at dawn every moon crow leaves
                h.m_246336_(crows.stream().allMatch(c -> c.job() == CrowJob.LEAVE),
                        "A moon crow stays after dawn");
                // Short view range.
                SZConfig.testCrowViewRange = 2;
            })
                    .m_177552_(() -> h.m_246336_(CrowBodies.liveTotal() == 0
                                    && crows.stream().allMatch(Entity::m_213877_),
                            "Moon crows left: " + CrowBodies.liveTotal()))
                    .m_177562_(() -> {
                // Nothing was banked into the nest.
                h.m_246336_(n.crows.home == 4 && n.crows.outs.isEmpty()
                                && n.crows.stats.lost == 0
                                && NestManager.bank(level, n).inbox.isEmpty(),
                        "A moon crow was banked into a nest: home " + n.crows.home);
                // leave the level at day for the tests that follow
                NestTestKit.time(h, 6000L);
                sky.clear();
            }).m_177543_();
        });
    }

    /**
     * A paper raid on the owner's tower base that took six crows: a snatcher carrying 5 gold is put at
     * {@code carrierAt}, and the raid outing carries 3 wheat.
     */
    private static CrowOuting goingNest(GameTestHelper h, Nest n, ServerPlayer owner, Vec3 carrierAt,
            CrowEntity[] carrier) {
        // A paper raid on the owner's tower base.
        Raid r = RaidTestKit.paperRaid(h, n, towerBase(h, n, h.m_177449_(new BlockPos(3, 2, 7)), owner.m_20148_()));
        CrowOuting raid = CrowDirector.raidOuting(n, r.id);
        // Only with six crows.
        if (raid != null && r.crows == 6) {
            // Carrier snatch.
            carrier[0] = CrowTestKit.body(h, n, CrowJob.SNATCH, carrierAt, null);
            carrier[0].m_21557_(true);
            // Five to the carrier.
            CrowBodies.give(h.m_177100_(), carrier[0], new ItemStack(Items.f_42417_, 5));
            // Three to the raid outing.
            CrowTestKit.carry(raid, new ItemStack(Items.f_42616_, 3));
            return raid;
        }
        // Throws otherwise.
        throw new GameTestAssertException("The raid took no crows");
    }

    /**
     * A nest that is abandoned or dissolved lets its crows go: its raid outing ends, its carrier drops
     * what it holds, and the nest itself stays until its inbox is empty.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c5_gone", m_177042_ = 2000)
    public static void goneNestLetsItsCrowsGo(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 18000L);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // Two raiding nests, each with a crow carrying gold: one is abandoned, the other dissolved.
            Nest a = raidingNest(h, 150, 7);
            // Nests at 150 and 170.
            Nest d = raidingNest(h, 170, 7);
            CrowEntity[] ca = {null}, cd = {null};
            Vec3 atA = CrowTestKit.at(h, 10.5, 4, 4.5), atD = CrowTestKit.at(h, 10.5, 4, 11.5);
            CrowOuting ra = goingNest(h, a, owner, atA, ca);
            CrowOuting rd = goingNest(h, d, owner, atD, cd);
            NestBank ba = NestManager.bank(level, a), bd = NestManager.bank(level, d);
            // 8 = 5 + 3.
            h.m_246336_(a.crows.carrying() == 8 && d.crows.carrying() == 8,
                    "The carries: " + a.crows.carrying() + ", " + d.crows.carrying());
            // The ids are kept to look the nests up after they go.
            int ida = a.id, idd = d.id;
            // One abandoned, one dissolved.
            NestManager.abandon(level, a, AbandonCause.COMMAND, null);
            NestManager.dissolve(level, d);
            // Picks each nest's objects.
            for (Nest n : List.of(a, d)) {
                NestBank bank = n == a ? ba : bd;
                CrowOuting raid = n == a ? ra : rd;
                CrowEntity carrier = n == a ? ca[0] : cd[0];
                Vec3 at = n == a ? atA : atD;
                String which = n == a ? "abandoned" : "dissolved";
                // Checked right away, not some ticks later.
                h.m_246336_(bank.raid == null && raid.done && raid.n == 0 && raid.live == 0
                        && n.crows.outs.isEmpty() && n.crows.home == 0, "The " + which + " nest's RAID outing: done "
                        + raid.done + ", N " + raid.n + ", outings " + n.crows.outs.size());
                // Its carrier leaves and drops its gold where it was.
                h.m_246336_(carrier.m_21205_().m_41619_() && carrier.job() == CrowJob.LEAVE && carrier.nestId() == 0
                        && CrowTestKit.lying(h, Items.f_42417_, at, 3) == 5, "The " + which + " nest's carrier did not "
                        + "drop its gold: lying " + CrowTestKit.lying(h, Items.f_42417_, at, 3));
                // ...and what it brought home is in the inbox, no longer counted as carried.
                h.m_246336_(inbox(bank, Items.f_42616_) == 3 && n.crows.carrying() == 0,
                        "The " + which + " nest's stale carry: inbox " + inbox(bank, Items.f_42616_) + ", carrying "
                        + n.crows.carrying());
            }
            // The carriers go once out of view; the nests stay until their inboxes are emptied.
            SZConfig.testCrowViewRange = 2;
            // Waits until discarded.
            h.m_177425_()
             .m_177552_(() -> {
                 h.m_246336_(ca[0].m_213877_() && cd[0].m_213877_() && CrowBodies.liveTotal() == 0,
                         "The carriers were not discarded");
             })
             .m_177562_(() -> {
                 // The nests still exist with full inboxes.
                 h.m_246336_(NestManager.byId(level, idd) != null && NestManager.byId(level, ida) != null,
                         "A nest went with its inbox full");
                 h.m_246336_(CrowTestKit.lying(h, Items.f_42417_, atA, 3) == 5
                         && CrowTestKit.lying(h, Items.f_42417_, atD, 3) == 5, "The dropped gold went with its crow");
                 // Clears the inboxes.
                 ba.inbox.clear();
                 bd.inbox.clear();
             })
             .m_177552_(() -> h.m_246336_(NestManager.byId(level, ida) == null && NestManager.byId(level, idd) == null,
                     "The nests were not removed: abandoned " + (NestManager.byId(level, ida) != null) + ", dissolved "
                     + (NestManager.byId(level, idd) != null)))
             .m_177562_(() -> RaidTestKit.clearItems(h))
             .m_177543_();
        });
    }

    /** The crows on their default settings: they arrive, sortie, peck, scout, and the command lists them. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c6_smoke", m_177042_ = 3000)
    public static void crowsDefaultsSmoke(GameTestHelper h) {
        setup(h);
        // The crows setting left at its default.
        SZConfig.testCrows = null;
        SZConfig.testCrowArrive = 6;
        SZConfig.testRaids = true;
        SZConfig.testRaidScouting = true;
        // On by default.
        h.m_246336_(SZConfig.crowsEnabled() && SZConfig.CROWS_ENABLED.getDefault(),
                "Crows are off by default");
        whenSky(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 6000);
            // The sky fixture, with a pillar for the player to stand on.
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            // A fresh nest has no crows; seven days fill it.
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            h.m_246336_(n.crows.home == 0, "A new nest has crows: " + n.crows.home);
            // Seven days.
            NestTestKit.days(h, n, 7);
            h.m_246336_(n.crows.home == 7 && n.stage >= 3, "7 nights: " + n.crows.home + " crows, not 7 (stage "
                        + n.stage + ")");
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), true);
            // Horde.
            List<Zombie> horde = CrowTestKit.horde(h, sky, player, 3);
            NestTestKit.time(h, 18000L);
            final CrowOuting[] sortie = {null};
            h.m_177425_()
             .m_177552_(() -> {
                 sortie[0] = CrowDirector.sortieOf(n, player.m_20148_());
                 h.m_246336_(sortie[0] != null, "No sortie yet: out of reach "
                             + TowerWatch.outOfReach(player));
             })
             .m_177562_(() -> h.m_246336_(sortie[0].size == 6 && n.crows.home == 1,
                     "The sortie: size " + sortie[0].size + ", home " + n.crows.home))
             .m_177552_(() -> h.m_246336_(TowerWatch.lastPeck(player)[1] == 1,
                     "No peck has hit yet: pecks " + TowerWatch.lastPeck(player)[3] + ", Live " + sortie[0].live
                     + ", done " + sortie[0].done + ", out of reach " + TowerWatch.outOfReach(player) + ", sky "
                     + TowerWatch.openSky(level, player) + ", bodies " + CrowBodies.bodiesOf(n.id, -1).stream()
                     .map(c -> c.job() + "@" + String.format(Locale.ROOT, "%.0f/%.0f%s", c.m_20270_(player),
                             c.m_20186_() - player.m_20186_(), level.m_143340_(c.m_20183_()) ? "" : " frozen"))
                     .toList()))
             .m_177562_(() -> {
                 horde.forEach(Entity::m_146870_);
                 // The next morning: the scout goes out for the player's base.
                 long day = level.m_46468_() / 24000L + 1;
                 level.m_8615_(day * 24000L + 6000L);
                 level.m_46465_();
                 // Home registered.
                 CrowTestKit.lives(h, player.m_20148_(), player.m_20183_());
                 RaidTestKit.livesHere(player, player.m_20183_());
                 RaidScouting.survey(level, player, false);
                 // The scout.
                 CrowOuting scout = CrowTestKit.errand(n, CrowJob.SCOUT);
                 h.m_246336_(scout != null && scout.n == 1 && n.crows.scoutDay == day, "No scout for his base: outings "
                             + n.crows.outs.size() + ", home " + n.crows.home);
                 // The command lists the nest's crows and their outings.
                 NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel nest crows " + n.id);
                 h.m_246336_(info.result() == 1 && info.has("zenrovel.command.crows.line")
                             && info.has("zenrovel.crow.job.scout")
                             && info.has("zenrovel.command.crows.stats"), "nest crows: " + info.said());
                 CrowBodies.bodiesOf(n.id, -1).forEach(Entity::m_146870_);
                 sky.clear();
             })
             .m_177543_();
        });
    }

    /** Every crows sub-command and the tower command do what they say. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_c6_commands", m_177042_ = 400)
    public static void crowCommandsWork(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        SZConfig.testCrowArrive = 6;
        // A short tower time, so the player counts as out of reach soon.
        SZConfig.testTowerSeconds = 3;
        whenSky(h, () -> {
            NestTestKit.time(h, 6000L);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            sky.pillar(7, 3);
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            ServerPlayer player = CrowTestKit.player(h, sky.top(7), false);
            List<Zombie> horde = CrowTestKit.horde(h, sky, player, 3);
            String cmd = "zenrovel nest crows " + n.id;
            // No crows yet: the line is said all the same...
            NestTestKit.CommandRun empty = NestTestKit.command(h, cmd);
            h.m_246336_(empty.result() == 1 && empty.has("zenrovel.command.crows.line"),
                    "nest crows: " + empty.said());
            // ...and send finds none to send.
            NestTestKit.CommandRun none = NestTestKit.command(h, cmd + " send @s", player);
            h.m_246336_(none.result() == 0 && none.has("zenrovel.command.crows.send.none"),
                    "send with no crows: " + none.said());
            // add, up to the cap.
            NestTestKit.CommandRun added = NestTestKit.command(h, cmd + " add 5");
            h.m_246336_(added.result() == 5 && n.crows.home == 5 && added.has("zenrovel.command.crows.add"),
                    "add 5: home " + n.crows.home + ", " + added.said());
            // Capped.
            NestTestKit.CommandRun capped = NestTestKit.command(h, cmd + " add 20");
            h.m_246336_(n.crows.home == CrowFlock.cap(3, CrowSettings.get()), "add 20: home " + n.crows.home + ", "
                        + capped.said());
            // The output differs.
            NestTestKit.CommandRun full = NestTestKit.command(h, cmd);
            h.m_246336_(!full.said().equals(empty.said()), "nest crows says the same with " + n.crows.home
                        + " crows: " + full.said());
            // The orders, at the player.
            NestTestKit.CommandRun sent = NestTestKit.command(h, cmd + " send @s", player);
            h.m_246336_(sent.result() == 1 && sent.has("zenrovel.command.crows.send")
                        && CrowDirector.sortieOf(n, player.m_20148_()) != null, "send: " + sent.said());
            // scout.
            NestTestKit.CommandRun scouted = NestTestKit.command(h, cmd + " scout @s", player);
            h.m_246336_(scouted.result() == 1 && scouted.has("zenrovel.command.crows.scout")
                        && CrowTestKit.errand(n, CrowJob.SCOUT) != null, "scout: " + scouted.said());
            // Both listed.
            NestTestKit.CommandRun out = NestTestKit.command(h, cmd);
            h.m_246336_(out.has("zenrovel.crow.job.sortie") && out.has("zenrovel.crow.job.scout"),
                        "nest crows does not list the outings: " + out.said());
            // tree.
            NestTestKit.CommandRun tree = NestTestKit.command(h, cmd + " tree", player);
            h.m_246336_(tree.result() == 1 && tree.has("zenrovel.command.crows.tree.found"),
                    "tree: " + tree.said());
            // tower, for himself and by selector, says the same line while he is out of reach.
            final NestTestKit.CommandRun[] towers = {null};
            h.m_177425_()
             .m_177552_(() -> h.m_246336_(TowerWatch.outOfReach(player),
                     "Not out of reach yet"))
             .m_177562_(() -> {
                 NestTestKit.CommandRun mine = NestTestKit.command(h, "zenrovel tower", player);
                 // By selector.
                 NestTestKit.CommandRun his = NestTestKit.command(h, "zenrovel tower @p[distance=..2]", player);
                 h.m_246336_(mine.result() == 1 && mine.has("zenrovel.command.tower.line") && his.result() == 1
                             && his.said().equals(mine.said()), "tower: " + mine.said() + " / " + his.said());
                 // Kept.
                 towers[0] = mine;
                 // The horde gone, the player is put down on the floor.
                 horde.forEach(Entity::m_146870_);
                 Vec3 down = sky.stand(16.5, 1, 16.5);
                 player.m_6027_(down.f_82479_, down.f_82480_, down.f_82481_);
             })
             .m_177544_(45)
             .m_177562_(() -> {
                 // Later.
                 NestTestKit.CommandRun later = NestTestKit.command(h, "zenrovel tower", player);
                 h.m_246336_(later.result() == 1 && !later.said().equals(towers[0].said()) && !TowerWatch.outOfReach(player),
                         "tower says the same down on the floor: " + later.said());
                 // reset: the outings, bodies and tree go, and the home count is back at the cap.
                 NestTestKit.CommandRun reset = NestTestKit.command(h, cmd + " reset");
                 h.m_246336_(reset.result() == 1 && reset.has("zenrovel.command.crows.reset")
                             && n.crows.outs.isEmpty() && n.crows.home == CrowFlock.cap(3, CrowSettings.get())
                             && n.crows.tree.pos == null && CrowBodies.bodiesOf(n.id, -1).isEmpty(),
                             "reset: outings " + n.crows.outs.size() + ", home " + n.crows.home + ", tree "
                             + n.crows.tree.pos);
                 // After reset.
                 NestTestKit.CommandRun after = NestTestKit.command(h, cmd);
                 h.m_246336_(!after.has("zenrovel.crow.job.sortie")
                             && after.has("zenrovel.command.crows.tree.none"), "nest crows after reset: "
                             + after.said());
                 sky.clear();
             })
             .m_177543_();
        });
    }

    /**
     * A scout's census that throws does not throw out of the scout's tick: it gives no report and backs
     * the player off, and once the back-off is cleared the census is taken.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_census", m_177042_ = 200)
    public static void scoutCensusThatThrowsTeachesNothing(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            Nest n = CrowTestKit.coldNest(h, 300);
            // Scout body.
            CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SCOUT, CrowTestKit.at(h, 8.5, 6, 8.5), player.m_20148_());
            crow.m_21557_(true);
            // Errand at the player.
            crow.setErrandAt(player.m_20183_());
            crow.setSent(true);
            // Fault on.
            SZConfig.testCensusFault = true;
            try {
                // The throw would fail.
                CrowDirector.scoutCircling(level, crow);
            } catch (RuntimeException e) {
                throw new GameTestAssertException("The scout's census threw out of its tick: " + e);
            }
            long now = level.m_46467_();
            // No report, backed off.
            h.m_246336_(crow.report() == null && RaidScouting.backedOff(player.m_20148_(), now),
                        "A census that threw: report " + crow.report() + ", backed off "
                        + RaidScouting.backedOff(player.m_20148_(), now));
            SZConfig.testCensusFault = false;
            // Backed off, still none.
            CrowDirector.scoutCircling(level, crow);
            h.m_246336_(crow.report() == null, "The scout took a census while his was backed off");
            // Cleared.
            RaidScouting.clear();
            // Report.
            CrowDirector.scoutCircling(level, crow);
            h.m_246336_(crow.report() != null && crow.report().owners.contains(player.m_20148_()),
                        "No census once the back-off is over");
            h.m_177412_();
        });
    }

    /**
     * A crow that throws while being banked does not stop the banking: every body is still removed,
     * by bankAll and by the sweep alike.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_bank", m_177042_ = 200)
    public static void bankingThatThrowsGoesOn(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            Nest n = CrowTestKit.coldNest(h, 300);
            // Pass 0 banks through bankAll, pass 1 through the sweep.
            for (int pass = 0; pass < 2; pass++) {
                List<CrowEntity> bodies = new ArrayList<>();
                // Three snatch bodies.
                for (int i = 0; i < 3; i++) {
                    CrowEntity crow = CrowTestKit.body(h, n, CrowJob.SNATCH, CrowTestKit.at(h, 4.5 + 3 * i, 5, 12.5),
                                                       player.m_20148_());
                    crow.m_21557_(true);
                    bodies.add(crow);
                }
                String what = pass == 0 ? "bankAll" : "the sweep";
                // Leaving throws.
                CrowTestKit.leaveThrows();
                try {
                    if (pass == 0) CrowBodies.bankAll(level);
                    else {
                        // Short view range.
                        SZConfig.testCrowViewRange = 1;
                        CrowBodies.sweep(level, level.m_46467_());
                    }
                } catch (RuntimeException e) {
                    throw new GameTestAssertException(what + " threw at a body: " + e);
                } finally {
                    CrowTestKit.throwOnLeave = false;
                    SZConfig.testCrowViewRange = -1;
                }
                // All removed.
                h.m_246336_(CrowBodies.liveTotal() == 0 && bodies.stream().allMatch(Entity::m_213877_),
                            what + ": live " + CrowBodies.liveTotal() + ", removed "
                            + bodies.stream().filter(Entity::m_213877_).count() + " of 3");
            }
            h.m_177412_();
        });
    }

    /**
     * cropsPerVisit is the cap on a visit's take: it is shared among the gleaners, and at 0 no
     * gleaners set out.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_crops", m_177042_ = 3000)
    public static void cropsPerVisitIsTheVisitsCap(GameTestHelper h) {
        setup(h);
        CrowTestKit.errands();
        whenSky(h, () -> {
            NestTestKit.time(h, 9500);
            CrowTestKit.Sky sky = CrowTestKit.sky(h);
            CrowTestKit.owner(h, sky, 6, 6);
            List<BlockPos> crops = CrowTestKit.field(sky, 9, 9, 4);
            Nest n = CrowTestKit.coldNest(h, 250);
            CrowTestKit.flock(n, 4);
            // cropsPerVisit, and what each gleaner may peck of it.
            int[][] shares = {{12, 4}, {30, 10}, {64, 22}, {1, 1}, {2, 1}};
            for (int[] s : shares) {
                SZConfig.testCrowCropsPerVisit = s[0];
                int each = CrowDirector.perGleaner(CrowSettings.get());
                h.m_246336_(each == s[1], "cropsPerVisit " + s[0] + ": a gleaner pecks " + each + ", not " + s[1]);
            }
            // 0: no visit is started.
            SZConfig.testCrowCropsPerVisit = 0;
            h.m_177425_()
             .m_177544_(200)
             .m_177562_(() -> {
                 // None.
                 h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 0 && CrowTestKit.wheat(h, crops) == 16,
                             "Gleaners set out with cropsPerVisit 0: " + CrowTestKit.started(CrowJob.GLEAN));
                 // -1.
                 SZConfig.testCrowCropsPerVisit = -1;
             })
             // ...and back on the default, one sets out.
             .m_177552_(() -> h.m_246336_(CrowTestKit.started(CrowJob.GLEAN) == 1,
                        "No gleaners set out with cropsPerVisit 12"))
             .m_177562_(sky::clear)
             .m_177543_();
        });
    }

    /**
     * The crows commands say why nothing comes: a tree too far from the nest, crows.dive off, and
     * crows.scouts off each get their own line, and leave the flock's state alone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_crow_rv_commands", m_177042_ = 200)
    public static void crowCommandsSayWhyNothingComes(GameTestHelper h) {
        setup(h);
        CrowTestKit.on();
        whenLoaded(h, () -> {
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            Nest n = CrowTestKit.treeNest(h, 3, NestTemp.COLD);
            CrowTestKit.flock(n, 4);
            String cmd = "zenrovel nest crows " + n.id;
            // treeNest set a tree; clear it and put the only tree far from the nest.
            CrowFlock.Tree tree = n.crows.tree;
            // Clears the tree.
            tree.pos = null;
            tree.retryDay = 0;
            // 4000 away.
            SZConfig.testCrowTreeAt = h.m_177449_(CrowTestKit.TREE).m_7918_(0, 0, 4000);
            NestTestKit.CommandRun away = NestTestKit.command(h, cmd + " tree", player);
            // Unloaded line.
            h.m_246336_(away.result() == 0 && away.has("zenrovel.command.crows.tree.unloaded")
                        && tree.pos == null && tree.retryDay == 0,
                        "tree away from the nest: retry day " + tree.retryDay + ", " + away.said());
            // Near the nest the tree is found.
            SZConfig.testCrowTreeAt = h.m_177449_(CrowTestKit.TREE);
            NestTestKit.CommandRun near = NestTestKit.command(h, cmd + " tree", player);
            // Found.
            h.m_246336_(near.result() == 1 && near.has("zenrovel.command.crows.tree.found") && tree.pos != null,
                        "tree near: " + near.said());
            // Switched off, send and scout say so and start nothing.
            SZConfig.testCrowDive = false;
            NestTestKit.CommandRun sent = NestTestKit.command(h, cmd + " send @s", player);
            // Says so.
            h.m_246336_(sent.result() == 0 && sent.has("zenrovel.command.crows.dive.off")
                        && n.crows.outs.isEmpty() && n.crows.home == 4,
                        "send with crows.dive off: " + sent.said());
            // Scouts off.
            SZConfig.testCrowScouts = false;
            NestTestKit.CommandRun scouted = NestTestKit.command(h, cmd + " scout @s", player);
            // Says so.
            h.m_246336_(scouted.result() == 0 && scouted.has("zenrovel.command.crows.scouts.off")
                        && n.crows.outs.isEmpty(), "scout with crows.scouts off: " + scouted.said());
            h.m_177412_();
        });
    }
}
