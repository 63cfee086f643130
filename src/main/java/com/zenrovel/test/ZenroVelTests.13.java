package com.zenrovel.test;
import com.zenrovel.ai.Hearing;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.registry.ModEntities;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    // Counts the path searches that produced a new path.
    private static final class CountingNavigation extends GroundPathNavigation {
        int searches;

        CountingNavigation(Mob mob, Level level) {
            super(mob, level);
        }

        @Override
        protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int reach,
                float maxDistance) {
            // Read before the search, since the call that follows may replace the current path.
            Path before = m_26570_();
            Path path = super.m_148222_(targets, regionOffset, offsetUpward, reach, maxDistance);
            // Only a path distinct from the one already held counts, so a call that hands back the
            // current path again is not taken as a search.
            if (path != null && path != before) searches++;
            return path;
        }
    }

    // A Marauder with fresh loot runs off to a hiding place far from the theft and farther
    // still from the player, without hitting anyone.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_getaway", m_177042_ = 700)
    public static void marauderMakesOffWithTheLootAwayFromWhereItStoleIt(GameTestHelper helper) {
        setup(helper);
        // A layer 40 blocks under the world's build limit, given relative to the test origin, so
        // the arena's own blocks cannot give the Marauder shade, cover or a shortcut.
        int y = helper.m_177100_().m_151558_() - 40 - helper.m_177449_(BlockPos.f_121853_).m_123342_();
        BlockPos furnace = new BlockPos(-8, y + 1, -8);
        AABB area = new AABB(helper.m_177449_(new BlockPos(-13, y - 1, -13)),
                helper.m_177449_(new BlockPos(46, y + 5, 46)));
        // Runs both before the floor is laid and after the verdict, so blocks and mobs left by an
        // earlier or a failed run are cleared and none is left hanging over the world.
        Runnable clean = () -> {
            for (int x = -12; x <= 44; x++) {
                for (int z = -12; z <= 44; z++) {
                    helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // Marauders and dropped items are removed from the whole floor area, one block wider
            // than the floor on each side.
            helper.m_177100_().m_45976_(MarauderZombie.class, area).forEach(Entity::m_146870_);
            helper.m_177100_().m_45976_(ItemEntity.class, area).forEach(Entity::m_146870_);
        };
        clean.run();
        // The floor it runs on, high above the arena.
        for (int x = -12; x <= 44; x++) {
            for (int z = -12; z <= 44; z++) {
                helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                        Blocks.f_50069_.m_49966_(), 2);
            }
        }
        // Placed first at the spawn column and then moved up onto the high floor, about 22 blocks
        // diagonally from the furnace.
        ServerPlayer hero = realPlayer(helper, -24, -24);
        Vec3 heroPos = helper.m_177227_(new Vec3(-23.5, y + 1, -23.5));
        hero.m_7678_(heroPos.f_82479_, heroPos.f_82480_, heroPos.f_82481_, 0.0F, 0.0F);

        MarauderZombie sneak = helper.m_177176_(ModEntities.MARAUDER.get(), furnace);
        // The Marauder starts already holding the loot, so the test measures the getaway and not
        // the theft.
        sneak.take(Blocks.f_50091_.m_49966_(), new ItemStack(Items.f_41960_));
        // Centre of the furnace block; distances from the theft are measured in the horizontal
        // plane only.
        Vec3 stolen = helper.m_177227_(Vec3.m_82539_(furnace));

        // Single-element arrays let the tick lambdas update these values.
        int[] attacks = {0};
        var attackCounter = countMarauderBlows(attacks);
        double[] farthest = {0};
        BlockPos[] escape = {null};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) return;
            // Only the first hiding place is kept, so a later change of choice does not move the
            // goal the test judges.
            if (escape[0] == null && sneak.getaway != null) {
                escape[0] = sneak.getaway;
            }
            farthest[0] = Math.max(farthest[0], Math.sqrt(Mth.m_144952_(sneak.m_20185_() - stolen.f_82479_)
                    + Mth.m_144952_(sneak.m_20189_() - stolen.f_82481_)));
            // Judge once it has a hiding place and has got well away from the theft.
            if (farthest[0] < 20.0 || escape[0] == null) {
                return;
            }
            // Set first, so the check that runs on every tick cannot reach the verdict a second
            // time.
            finished[0] = true;
            MinecraftForge.EVENT_BUS.unregister(attackCounter);
            leave(helper, hero);
            clean.run();
            Vec3 hideout = Vec3.m_82539_(escape[0]);
            double fromTheft = Math.sqrt(Mth.m_144952_(hideout.f_82479_ - stolen.f_82479_)
                    + Mth.m_144952_(hideout.f_82481_ - stolen.f_82481_));
            double fromHero = hideout.m_82554_(heroPos);
            // Worked range: a hideout 40 blocks east and 20 south of the theft lies √(1600+400) ≈
            // 44.7 blocks off and passes; 30 blocks or 70 blocks fails.
            helper.m_246336_(fromTheft >= 38.5 && fromTheft <= 65.5,
                    "Its hiding place is " + fromTheft + " blocks from where it stole");
            // And farther from the player than from the theft.
            helper.m_246336_(fromHero >= 24.0 && fromHero > fromTheft,
                    "Its hiding place is " + fromHero + " blocks from the player ("
                            + fromTheft + " from the theft)");
            helper.m_246336_(attacks[0] == 0, "The Marauder hit someone");
            helper.m_177412_();
        });
        // Deadline 100 ticks before the 700-tick timeout, so the failure carries the best distance
        // and the hiding place and not just a timeout.
        helper.m_177127_(600L, () -> {
            if (finished[0]) return;
            finished[0] = true;
            String where = " (hiding place " + (escape[0] == null ? "none"
                    : helper.m_177452_(escape[0]).m_123344_()) + ")" + describe(helper, sneak);
            MinecraftForge.EVENT_BUS.unregister(attackCounter);
            leave(helper, hero);
            clean.run();
            helper.m_177284_("With its loot it got only " + farthest[0] + " blocks from where it stole it" + where);
        });
    }

    // A Marauder with loot caught by the sun on open stone gets into the shade under a
    // small roof and keeps its loot.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_shade", m_177042_ = 400)
    public static void marauderWithLootCaughtByTheSunOnStoneHidesInTheShade(GameTestHelper helper) {
        setup(helper);
        // Time 6000 is noon, and clearing the weather keeps the sun out at full strength, so a
        // Marauder in the open burns.
        helper.m_177100_().m_8615_(6000L);
        helper.m_177100_().m_46465_();
        int y = helper.m_177100_().m_151558_() - 40 - helper.m_177449_(BlockPos.f_121853_).m_123342_();
        // A stone slab high above the arena, with a small roof three blocks above part of it.
        AABB area = new AABB(helper.m_177449_(new BlockPos(-1, y - 4, -1)),
                helper.m_177449_(new BlockPos(15, y + 5, 15)));
        Runnable clean = () -> {
            for (int x = 0; x <= 14; x++) {
                for (int z = 0; z <= 14; z++) {
                    for (int h = -3; h <= 3; h++) {
                        helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y + h, z)),
                                Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
            helper.m_177100_().m_45976_(MarauderZombie.class, area).forEach(Entity::m_146870_);
            helper.m_177100_().m_45976_(ItemEntity.class, area).forEach(Entity::m_146870_);
        };
        clean.run();
        for (int x = 0; x <= 14; x++) {
            for (int z = 0; z <= 14; z++) {
                for (int h = -3; h <= 0; h++) {
                    helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y + h, z)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
                // The roof: the only shade on the slab.
                if (x >= 9 && x <= 12 && z >= 5 && z <= 8) {
                    helper.m_177100_().m_7731_(helper.m_177449_(new BlockPos(x, y + 3, z)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }

        MarauderZombie sneak = helper.m_177176_(ModEntities.MARAUDER.get(), new BlockPos(3, y + 1, 7));
        sneak.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

        boolean[] finished = {false};
        helper.m_177423_(() -> {
            // The first five ticks are skipped, so the spawn tick cannot count as reaching shade.
            if (finished[0] || helper.m_177436_() < 5L) return;
            // Shade means the block at its eyes does not see the sky; a dead Marauder never
            // passes.
            if (!sneak.m_6084_() || helper.m_177100_().m_45527_(BlockPos.m_274561_(
                    sneak.m_20185_(), sneak.m_20188_(), sneak.m_20189_()))) return; // not in the shade yet
            finished[0] = true;
            // Read before cleaning removes the Marauder.
            boolean keptLoot = sneak.carried().m_150930_(Items.f_41962_);
            clean.run();
            helper.m_246336_(keptLoot, "It lost the furnace on the way into the shade");
            helper.m_177412_();
        });
        helper.m_177127_(300L, () -> {
            if (finished[0]) return;
            finished[0] = true;
            // Alive, burning and burrowed show which way it failed.
            String where = " (alive " + sneak.m_6084_() + ", on fire " + sneak.m_6060_()
                    + ", burrowed " + sneak.m_213877_() + ")" + describe(helper, sneak);
            clean.run();
            helper.m_177284_("Caught by the sun on stone with its loot, it did not get into the shade" + where);
        });
    }

    // A player stands by the loot: the Marauder keeps away from them and does not go for
    // them. Once they have gone, it takes the loot.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_waits_out_a_guard", m_177042_ = 600)
    public static void marauderKeepsAwayFromAPlayerGuardingTheLootAndTakesItOnceTheyGo(GameTestHelper helper) {
        setup(helper);
        // A furnace with a player standing right by it.
        helper.m_177107_(12, 2, 8, Blocks.f_50094_);
        ServerPlayer hero = realPlayer(helper, 13, 8);
        MarauderZombie sneak = helper.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
        int[] attacks = {0};
        var attackCounter = countMarauderBlows(attacks);

        boolean[] wentForHero = {false};
        boolean[] heroGone = {false};
        float[] closest = {99.0F};
        // The tick it took the furnace; -1 until then.
        long[] backToTheFurnace = {-1L};
        helper.m_177423_(() -> {
            // Any target at all counts as going for the player, even without a blow.
            if (sneak.m_5448_() != null) wentForHero[0] = true;
            // The closest approach is tracked only while the player guards; after they leave,
            // nearness no longer counts.
            if (!heroGone[0]) closest[0] = Math.min(closest[0], sneak.m_20270_(hero));
            if (backToTheFurnace[0] < 0 && sneak.hasLoot()) backToTheFurnace[0] = helper.m_177436_();
        });
        // The player guards the furnace until tick 140 and then goes up out of the way.
        helper.m_177127_(140L, () -> {
            heroGone[0] = true;
            // Twelve blocks straight up, out of reach and sight, while the player stays in the
            // level.
            hero.m_7678_(hero.m_20185_(), hero.m_20186_() + 12.0, hero.m_20189_(), 0.0F, 0.0F);
        });
        // Unregistered one tick before the timeout; the end check unregisters again in case the
        // test ends sooner.
        helper.m_177127_(599L, () -> MinecraftForge.EVENT_BUS.unregister(attackCounter));
        helper.m_177361_(() -> {
            helper.m_246336_(backToTheFurnace[0] >= 0,
                    "It never took the furnace once the player had gone" + describe(helper, sneak));
            MinecraftForge.EVENT_BUS.unregister(attackCounter);
            leave(helper, hero);
            // It took the furnace only after the player had gone.
            helper.m_246336_(backToTheFurnace[0] > 140, "It took the furnace from under the nose of the player standing by it (tick " + backToTheFurnace[0] + ")");
            // It kept away from them, or at least did not walk up to within a blow.
            helper.m_246336_(closest[0] >= 3.5F,
                    "It came within " + closest[0] + " blocks of the player guarding the furnace");
            // And did not go for the player - not once, and did not take them as its target.
            helper.m_246336_(attacks[0] == 0 && !wentForHero[0],
                    "It went for the player (" + attacks[0] + " blows, target " + wentForHero[0] + ")");
        });
    }

    // The Marauder does not keep walking up to a player it has heard.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_no_stalking", m_177042_ = 800)
    public static void marauderDoesNotKeepWalkingUpToAPlayerItHears(GameTestHelper helper) {
        setup(helper);
        ServerPlayer hero = realPlayer(helper, 3, 8);
        MarauderZombie sneak = helper.m_177168_(ModEntities.MARAUDER.get(), 13, 2, 8);

        int[] bites = {0};
        boolean[] close = {false};
        float[] closest = {99.0F};
        helper.m_177423_(() -> {
            // The player makes a noise every second.
            if (helper.m_177436_() % 20L == 0L) {
                Hearing.emit(helper.m_177100_(), hero.m_20182_(), 10.0D, hero);
            }
            // An approach: coming within 5.5 blocks, counted again only after moving off beyond 7.
            float distance = sneak.m_20270_(hero);
            closest[0] = Math.min(closest[0], distance);
            if (!close[0] && distance < 5.5F) {
                bites[0]++;
                close[0] = true;
            } else if (close[0] && distance > 7.0F) {
                close[0] = false;
            }
        });
        helper.m_177127_(700L, () -> {
            leave(helper, hero);
            // The pass rule is the closest distance, at least 7.5, not the count; the count only
            // explains a failure.
            helper.m_246336_(closest[0] >= 7.5, "It walked up to the player it heard (" + bites[0] + " times within 5.5 blocks, closest " + closest[0] + ")" + describe(helper, sneak));
            helper.m_177412_();
        });
    }

    // By day a Marauder that has stolen something creeps away from the theft, keeping its loot.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_day_creeps_off", m_177042_ = 400)
    public static void marauderThatStoleInTheShadeByDayCreepsAwayFromTheTheft(GameTestHelper helper) {
        setup(helper);
        helper.m_177100_().m_8615_(6000L);
        helper.m_177100_().m_46465_();
        MarauderZombie sneak = helper.m_177168_(ModEntities.MARAUDER.get(), 2, 2, 2);
        sneak.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        // The block it stole from, at the spawn point; distance is horizontal.
        Vec3 stolen = helper.m_177227_(new Vec3(2.5, 2.0, 2.5));
        helper.m_177361_(() -> {
            double away = Math.sqrt(Mth.m_144952_(sneak.m_20185_() - stolen.f_82479_) + Mth.m_144952_(sneak.m_20189_() - stolen.f_82481_));
            helper.m_246336_(helper.m_177100_().m_46461_(), "It is not day");
            helper.m_246336_(sneak.m_6084_() && sneak.carried().m_150930_(Items.f_41962_), "It lost the furnace" + describe(helper, sneak));
            helper.m_246336_(away >= 8.0, "By day in the shade it stays by the theft: " + away + " blocks off" + describe(helper, sneak));
        });
    }

    // A Marauder whose hiding place cannot be reached neither searches for a path to it
    // every tick nor keeps that hiding place for ever.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_getaway_repath", m_177042_ = 300)
    public static void marauderDoesNotSearchForAPathToAnUnreachableHidingPlaceEveryTick(GameTestHelper helper) {
        setup(helper);
        // Built by hand, not with the helper's spawn, so the navigation override is used and the
        // searches can be counted.
        MarauderZombie sneak = new MarauderZombie(ModEntities.MARAUDER.get(), helper.m_177100_()) {
            @Override
            protected PathNavigation m_6037_(Level level) {
                return new CountingNavigation(this, level);
            }
        };
        Vec3 pos = helper.m_177227_(new Vec3(3.5, 2.0, 8.5));
        sneak.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        // Kept from despawning while it stands still during the test.
        sneak.m_21530_();
        helper.m_177100_().m_7967_(sneak);
        sneak.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        // A hiding place outside the arena that it cannot get to.
        BlockPos forgotten = helper.m_177449_(new BlockPos(40, 2, 8));
        sneak.getaway = forgotten;

        CountingNavigation navigation = (CountingNavigation) sneak.m_21573_();
        boolean[] chased = {false};
        // Sticky: any moment when its hiding place differs from the one given counts as giving up.
        helper.m_177423_(() -> chased[0] |= !forgotten.equals(sneak.getaway));
        // Searches during the first 100 ticks are ignored, so the startup search is not counted.
        helper.m_177127_(100L, () -> navigation.searches = 0); // count only from tick 100 on

        helper.m_177127_(200L, () -> {
            // Ticks 100 to 200 make five seconds; at most 30 searches allows one about every three
            // ticks, not one per tick.
            helper.m_246336_(navigation.searches <= 30, "It looked for a path " + navigation.searches + " times in 5 seconds" + describe(helper, sneak));
            // It has to drop a hiding place it cannot reach.
            helper.m_246336_(chased[0], "It never gave up on a hiding place it cannot get to" + describe(helper, sneak));
            helper.m_177412_();
        });
    }

    // A Marauder with its back to a wall still steps away from a player close by.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_wall_wary", m_177042_ = 200)
    public static void marauderWithItsBackToAWallStillStepsAway(GameTestHelper helper) {
        setup(helper);
        // The Marauder stands at z 1 against the arena's edge, with the player three blocks in
        // front.
        ServerPlayer hero = realPlayer(helper, 7, 4); // 3 blocks from it
        MarauderZombie sneak = helper.m_177168_(ModEntities.MARAUDER.get(), 7, 2, 1);
        // Facing the player, whatever yaw the spawn gave it.
        face(sneak, 0.0F);

        float[] farthest = {0.0F};
        helper.m_177423_(() -> farthest[0] = Math.max(farthest[0], sneak.m_20270_(hero)));
        helper.m_177127_(140L, () -> {
            leave(helper, hero);
            // It must reach at least 5 blocks, two more than where it started, so it has to step
            // sideways along the wall.
            helper.m_246336_(farthest[0] >= 5.0F, "With its back to a wall it did not step away: at most " + farthest[0] + " blocks" + describe(helper, sneak));
            helper.m_177412_();
        });
    }

    // A zombie shut in a cell asks the same way twice: the second answer comes from memory.
    // Once the cell is opened, the remembered answer must not be reused. Both answers must
    // match vanilla's.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_path_memory")
    public static void rememberedPathIsForgottenWhenTheWallOpens(GameTestHelper helper) {
        setup(helper);
        // A one-block cell two blocks high around (2, 2, 2), with the middle column left open.
        for (int x = 1; x <= 3; x++) {
            for (int z = 1; z <= 3; z++) {
                for (int y = 2; y <= 3; y++) {
                    if (x != 2 || z != 2) {
                        helper.m_177107_(x, y, z, Blocks.f_50080_);
                    }
                }
            }
        }
        Zombie zombie = helper.m_177321_(EntityType.f_20501_, 2, 2, 2);
        // With this set, the zombie's path search may plan routes across doors.
        zombie.m_6853_(true);
        PathNavigation navigation = zombie.m_21573_();
        BlockPos prey = helper.m_177449_(new BlockPos(11, 2, 11));
        // Static counters that run across tests are read as differences.
        long searches = SmartNavigation.searches;
        long hits = SmartNavigation.memoHits;
        Path first = navigation.m_7864_(prey, 0);
        // A plain ground navigator on the same zombie gives the reference answer.
        Path vanillaFirst = new GroundPathNavigation(zombie, helper.m_177100_()).m_7864_(prey, 0);
        Path again = navigation.m_7864_(prey, 0);
        long searched = SmartNavigation.searches - searches;
        long remembered = SmartNavigation.memoHits - hits;
        // Open the cell.
        helper.m_177107_(3, 2, 2, Blocks.f_50016_);
        helper.m_177107_(3, 3, 2, Blocks.f_50016_);
        Path opened = navigation.m_7864_(prey, 0);
        Path vanillaOpened = new GroundPathNavigation(zombie, helper.m_177100_()).m_7864_(prey, 0);
        helper.m_246336_(navigation instanceof SmartNavigation,
                "The zombie walks with " + navigation.getClass().getSimpleName());
        helper.m_246336_(first != null && !first.m_77403_(), "Shut in, it still found a way: " + describePath(first));
        helper.m_246336_(samePath(first, vanillaFirst),
                "Not vanilla's path: " + describePath(first) + " vs " + describePath(vanillaFirst));
        // Exactly one real search and one answer from memory over the two identical requests.
        helper.m_246336_(searched == 1L && remembered == 1L && samePath(first, again),
                "Asked twice: " + searched + " searches, " + remembered + " from memory, " + describePath(again));
        helper.m_246336_(opened != null && opened.m_77403_(),
                "The cell was opened, but it kept the old answer: " + describePath(opened));
        helper.m_246336_(samePath(opened, vanillaOpened),
                "Not vanilla's path: " + describePath(opened) + " vs " + describePath(vanillaOpened));
        helper.m_177412_();
    }

    // Two paths are the same if both are missing, or they reach alike through the same nodes.
    private static boolean samePath(Path left, Path right) {
        // Two missing paths are equal; one missing and one present are not.
        if (left == null || right == null) {
            return left == right;
        }
        // Node count and reach are compared before the nodes, so the index loop stays within both
        // paths.
        if (left.m_77398_() != right.m_77398_() || left.m_77403_() != right.m_77403_()) {
            return false;
        }
        for (int i = 0; i < left.m_77398_(); i++) {
            if (!left.m_77396_(i).equals(right.m_77396_(i))) {
                return false;
            }
        }
        return true;
    }

    private static String describePath(Path path) {
        return path == null ? "no path"
                : path.m_77398_() + " nodes to " + path.m_77395_()
                + (path.m_77403_() ? " (reaches)" : " (partial)");
    }

    // A blood moon wave for two players does not all come in the first tick, but over the
    // next ticks, for both players, and every mob that came is counted in the wave.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_wave_spread", m_177042_ = 100)
    public static void bloodMoonWaveComesOutOverAFewTicks(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer one = realPlayer(helper, 5, 5);
        ServerPlayer two = realPlayer(helper, 11, 11);
        // Testing spawn range of 3 to 7 blocks, so spawned mobs land within the arena box grown by
        // 16.
        BloodMoon.testSpawnMin = 3.0;
        BloodMoon.testSpawnMax = 7.0;
        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        // Makes the next wave due now, so the tick below starts it.
        data.nextWaveAt = level.m_46467_();
        BloodMoon.tick(level);
        // Only mobs carrying the blood moon tag are counted, not other mobs nearby.
        int first = level.m_6443_(Mob.class, arenaBox(helper).m_82400_(16.0),
                mob -> mob.getPersistentData().m_128471_("zenrovel_bloodmoon")).size();
        int firstWave = data.wave;
        helper.m_177127_(40L, () -> {
            List<Mob> came = level.m_6443_(Mob.class, arenaBox(helper).m_82400_(16.0),
                    mob -> mob.m_6084_() && mob.getPersistentData().m_128471_("zenrovel_bloodmoon"));
            long forOne = came.stream().filter(mob -> one.m_20148_().equals(ownerOf(mob))).count();
            long forTwo = came.stream().filter(mob -> two.m_20148_().equals(ownerOf(mob))).count();
            boolean allCounted = came.stream().allMatch(mob -> data.waveMobs.contains(mob.m_20148_()));
            int wave = data.wave;
            int size = data.waveSize;
            // Removed before the asserts, so a failed check leaves no wave mobs behind.
            came.forEach(Entity::m_146870_);
            BloodMoon.forceStop(level);
            leave(helper, one);
            leave(helper, two);
            // Both reads must show one wave: the spawns that follow belong to the first wave and
            // start no second one.
            helper.m_246336_(firstWave == 1 && wave == 1, "Waves: " + firstWave + " at once, " + wave + " later");
            // Between 1 and 8 in the first tick shows the wave has begun without coming out all at
            // once.
            helper.m_246336_(first >= 1 && first <= 8,
                    first + " came in the first tick (why=" + BloodMoon.lastSpawnFailure + ")");
            helper.m_246336_(came.size() > first && forOne > 0L && forTwo > 0L,
                    came.size() + " came in all (" + forOne + " + " + forTwo + "), " + first + " of them at once (why="
                    + BloodMoon.lastSpawnFailure + ")");
            // The recorded size may run ahead of the living mobs, since some may not have come yet
            // or may have died; it must never be smaller.
            helper.m_246336_(size >= came.size() && allCounted,
                    "The wave counts " + size + " for the " + came.size() + " that came (all counted: " + allCounted
                    + ")");
            helper.m_177412_();
        });
    }
}
