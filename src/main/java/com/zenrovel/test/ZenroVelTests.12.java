package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.registry.ModEntities;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_acid_depth", m_177042_ = 100)
    public static void acidDoesNotEatIntoTheLayerBehind(GameTestHelper h) {
        setup(h);
        glassWall(h);
        for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) h.m_177107_(9, y, z, Blocks.f_50058_);
        // Obsidian with glass behind it.
        h.m_177107_(8, 3, 12, Blocks.f_50080_);
        h.m_177107_(9, 3, 12, Blocks.f_50058_);
        SpitterZombie spitter = (SpitterZombie) h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        // One splash on the glass wall, one on the obsidian. Neither may reach the layer behind.
        acidGlob(h, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(0.6, 0.0, 0.0));
        acidGlob(h, spitter, new Vec3(6.5, 3.5, 12.5), new Vec3(0.6, 0.0, 0.0));
        h.m_177127_(20, () -> {
            h.m_246336_(h.m_177232_(new BlockPos(8, 3, 8)).m_60795_(),
                    "The acid did not eat the glass it splashed on");
            // Each of the fifteen blocks in the back pane (x = 9, z 6 to 10, y 2 to 4) must still
            // be glass.
            int back = 0;
            for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) {
                back += h.m_177232_(new BlockPos(9, y, z)).m_60713_(Blocks.f_50058_) ? 1 : 0;
            }
            h.m_246336_(back == 15,
                    "The splash ate into the second pane behind the one it hit: "
                            + back + " of 15 left");
            h.m_246336_(h.m_177232_(new BlockPos(8, 3, 12)).m_60713_(Blocks.f_50080_)
                            && h.m_177232_(new BlockPos(9, 3, 12)).m_60713_(Blocks.f_50058_),
                    "The splash on the obsidian ate the glass behind it");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_acid_fluid", m_177042_ = 100)
    public static void acidLeavesGlassHoldingBackWater(GameTestHelper h) {
        setup(h);
        glassWall(h);
        // Water walled in with stone behind one pane of the wall.
        h.m_177107_(9, 2, 8, Blocks.f_50069_);
        h.m_177107_(9, 4, 8, Blocks.f_50069_);
        h.m_177107_(9, 3, 7, Blocks.f_50069_);
        h.m_177107_(9, 3, 9, Blocks.f_50069_);
        h.m_177107_(10, 3, 8, Blocks.f_50069_);
        h.m_177107_(9, 3, 8, Blocks.f_49990_);
        SpitterZombie spitter = (SpitterZombie) h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        acidGlob(h, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(0.6, 0.0, 0.0));
        h.m_177127_(20, () -> {
            // The pane with water right behind it must stay, and the water too.
            h.m_246336_(h.m_177232_(new BlockPos(8, 3, 8)).m_60713_(Blocks.f_50058_)
                            && h.m_177232_(new BlockPos(9, 3, 8)).m_60713_(Blocks.f_49990_),
                    "The acid ate the pane that holds back the water");
            // The pane just below, with nothing behind it, must be eaten by the same splash.
            h.m_246336_(h.m_177232_(new BlockPos(8, 2, 8)).m_60795_(),
                    "The splash did not eat the panes around it that hold nothing back");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_acid_elytra", m_177042_ = 100)
    public static void acidLeavesAnElytraAtItsLastPoint(GameTestHelper h) {
        setup(h);
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 10, 2, 8);
        ItemStack worn = new ItemStack(Items.f_42741_);
        // Damage set to its maximum less three, so the elytra is three points from its last usable
        // point; after the acid it must sit exactly one below the maximum.
        worn.m_41721_(worn.m_41776_() - 3);
        villager.m_8061_(EquipmentSlot.CHEST, worn);
        SpitterZombie spitter = (SpitterZombie) h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        acidGlob(h, spitter, new Vec3(8.5, 3.0, 8.5), new Vec3(0.5, 0.0, 0.0));
        h.m_177361_(() -> {
            h.m_246336_(villager.m_21023_(MobEffects.f_19614_),
                    "The glob did not hit the villager");
            ItemStack chest = villager.m_6844_(EquipmentSlot.CHEST);
            h.m_246336_(chest.m_150930_(Items.f_42741_)
                            && chest.m_41773_() == chest.m_41776_() - 1,
                    "The acid should leave the elytra broken, not gone: "
                            + chest + " at " + chest.m_41773_() + "/" + chest.m_41776_());
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_acid_only_players", m_177042_ = 100)
    public static void acidEatsBlocksOnlyInAFightWithAPlayer(GameTestHelper h) {
        setup(h);
        // Only a fight with a player may let the acid eat blocks; restored at the end.
        SZConfig.testSiegeAnyTarget = false;
        h.m_246336_(SZConfig.siegeOnlyPlayers(), "This test needs siege.onlyForPlayers on (the default)");
        glassWall(h);
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        SpitterZombie spitter = (SpitterZombie) h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        spitter.m_6710_(villager);
        acidGlob(h, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(0.6, 0.0, 0.0));
        h.m_177127_(20, () -> {
            // All fifteen panes of the wall column must still stand after a splash in a villager
            // fight.
            h.m_246336_(countIn(h, Blocks.f_50058_, 2, 4) == 15, "The acid ate glass in a fight with a villager");
            // Switch to bait (built in setup) as the target, and splash again.
            spitter.m_6710_(bait(h, 12, 8));
            acidGlob(h, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(0.6, 0.0, 0.0));
        });
        h.m_177127_(40, () -> {
            SZConfig.testSiegeAnyTarget = true;
            // Ten left means the splash took five panes.
            h.m_246336_(countIn(h, Blocks.f_50058_, 2, 4) == 10, "The acid did not eat the glass in a fight with a player");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_acid_crack", m_177042_ = 400)
    public static void acidCracksLastUntilTheNextSpit(GameTestHelper h) {
        setup(h);
        h.m_177107_(8, 2, 8, Blocks.f_50705_);
        SpitterZombie spitter = (SpitterZombie) h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        // Planks take three splashes. The gap stays under how long a crack is kept,
        // so the cracks must last from one splash to the next.
        int gap = Math.min(AcidGlob.crackKeepTicks() - 10, 150);
        for (int i = 0; i < 3; i++) {
            h.m_177127_(1 + i * gap,
                    () -> acidGlob(h, spitter, new Vec3(6.5, 2.5, 8.5), new Vec3(0.6, 0.0, 0.0)));
        }
        // At tick 2 * gap the third splash has not gone out yet, so the planks must still stand
        // after two.
        h.m_177127_(2 * gap, () -> h.m_246336_(
                h.m_177232_(new BlockPos(8, 2, 8)).m_60713_(Blocks.f_50705_),
                "Two splashes ate the planks: they take three"));
        h.m_177127_(2 * gap + 20, () -> {
            h.m_246336_(h.m_177232_(new BlockPos(8, 2, 8)).m_60795_(),
                    "The crack healed between splashes " + gap + " ticks apart");
            // Planks take three splashes: the first goes out at tick 1, the last at 1 + 2 * gap,
            // and the planks must be gone within 20 ticks of that.
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_spit_unreachable", m_177042_ = 200)
    public static void spitterSpitsAtPreyItCannotGetTo(GameTestHelper h) {
        setup(h);
        // Pen it into the corner so it cannot walk to its prey.
        h.m_177107_(2, 2, 1, Blocks.f_50132_);
        h.m_177107_(2, 2, 2, Blocks.f_50132_);
        h.m_177107_(1, 2, 2, Blocks.f_50132_);
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 13, 2, 11);
        // Spawned with the helper's mob spawn, unlike the villager, and placed in the corner, shut
        // in by the three blocks above.
        SpitterZombie spitter = (SpitterZombie) h.m_177168_(ModEntities.SPITTER.get(), 1, 2, 1);
        spitter.m_6710_(villager);
        // A positive nextSpit shows a spit cooldown was set, which the test takes as a spit.
        h.m_177361_(() -> h.m_246336_(spitter.nextSpit > 0,
                "The Spitter never spat at prey it sees but can't get to, "
                        + spitter.m_20270_(villager) + " blocks away" + describe(h, spitter)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_spit_repath", m_177042_ = 300)
    public static void spitterDoesNotSearchForAPathEveryTick(GameTestHelper h) {
        setup(h);
        // Shut it in a stone box, so no path ever reaches its prey.
        for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++) for (int y = 2; y <= 4; y++) {
            // Leave the two lower blocks of the middle column open: that is the pocket the Spitter
            // is spawned in at (2, 2, 2).
            if (x == 2 && z == 2 && y != 4) continue;
            h.m_177107_(x, y, z, Blocks.f_50069_);
        }
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 12, 2, 12);
        SpitterZombie spitter = countingSpitter(h, 2, 2);
        spitter.m_6710_(villager);
        CountingNavigation navigation = (CountingNavigation) spitter.m_21573_();
        // Count the searches over ten seconds, after the first second.
        h.m_177127_(20, () -> navigation.searches = 0);
        h.m_177127_(220, () -> {
            // Twenty searches in ten seconds is at most one every ten ticks on average.
            h.m_246336_(navigation.searches <= 20,
                    "It looked for a path " + navigation.searches + " times in 10 seconds"
                            + describe(h, spitter));
            h.m_177412_();
        });
    }

    /**
     * Hit by a skeleton, the Spitter must not turn on it; hit by a golem, it must.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_spitter_hurt_by", m_177042_ = 100)
    public static void spitterPaysBackOnlyWhatItsAcidCanHit(GameTestHelper h) {
        setup(h);
        SpitterZombie spitter = (SpitterZombie) h.m_177168_(ModEntities.SPITTER.get(), 3, 2, 8);
        Skeleton skeleton = (Skeleton) h.m_177321_(EntityType.f_20524_, 10, 2, 8);
        IronGolem golem = (IronGolem) h.m_177321_(EntityType.f_20460_, 10, 2, 12);

        // The skeleton is made the attacker a few ticks in, after spawn settles.
        h.m_177127_(5, () -> spitter.m_6469_(h.m_177100_().m_269111_().m_269333_(skeleton), 1.0f));
        h.m_177127_(30, () -> {
            // Its acid flies through skeletons, so it should not take the skeleton as its target.
            h.m_246336_(spitter.m_5448_() != skeleton,
                    "The Spitter turned on a skeleton its acid flies through" + describe(h, spitter));

            // The golem hit is given 25 more ticks to turn the Spitter.
            spitter.m_6469_(h.m_177100_().m_269111_().m_269333_(golem), 1.0f);
        });
        h.m_177127_(55, () -> {
            h.m_246336_(spitter.m_5448_() == golem,
                    "The Spitter did not turn on the golem that hit it" + describe(h, spitter));
            h.m_177412_();
        });
    }

    /** A Spitter whose navigation counts its path searches. */
    private static SpitterZombie countingSpitter(GameTestHelper h, int x, int z) {
        // The subclass swaps in the counting navigation when the mob is built, so the navigation
        // can be cast to CountingNavigation afterwards.
        SpitterZombie spitter = new SpitterZombie(ModEntities.SPITTER.get(), h.m_177100_()) {
            @Override protected PathNavigation m_6037_(Level level) {
                return new CountingNavigation(this, level);
            }
        };
        Vec3 pos = h.m_177227_(new Vec3(x + 0.5, 2, z + 0.5));
        spitter.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0f, 0f);
        // Set up as if freshly spawned, in the same manner as the helper's other spawns.
        spitter.m_21530_();
        h.m_177100_().m_7967_(spitter);
        return spitter;
    }

    /** Counts each search that gives a new path. */
    private static final class CountingNavigation extends GroundPathNavigation {
        int searches;
        CountingNavigation(Mob mob, Level level) {
            super(mob, level);
        }
        @Override protected Path m_148222_(
                Set<BlockPos> targets, int regionOffset,
                boolean offsetUpward, int reach, float maxDistance) {
            // Read the current path before the search, so a search that returns it unchanged can
            // be told apart from a fresh one.
            Path before = m_26570_();
            Path path = super.m_148222_(targets, regionOffset, offsetUpward, reach, maxDistance);
            // A search that hands back the path already followed, or no path, is not counted; only
            // a new path adds one.
            if (path != null && path != before) searches++;
            return path;
        }
    }

    /** The Blood Moon zombie limit holds for each player, not for all of them together. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bm_cap_per_player")
    public static void bloodMoonLimitIsForEachPlayer(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        ServerPlayer busy = realPlayer(h, 3, 3);
        ServerPlayer other = realPlayer(h, 12, 12);

        BloodMoon.testSpawnMin = 3;
        BloodMoon.testSpawnMax = 7;
        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        // Due at the current game time, so the next tick starts a wave at once.
        data.nextWaveAt = level.m_46467_();

        // One player's army is already standing, at their own limit.
        int cap = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();
        // Fill the busy player's own count up to the limit with made-up mob ids tied to their
        // UUID; no real mobs stand behind them.
        for (int i = 0; i < cap; i++) data.track(UUID.randomUUID(), busy.m_20148_());

        // One tick must bring the first wave: none for the busy player, at least one for the
        // other.
        BloodMoon.tick(level);
        List<Mob> came = level.m_6443_(Mob.class, arenaBox(h).m_82400_(16),
                m -> m.getPersistentData().m_128471_("zenrovel_bloodmoon"));
        long forBusy = came.stream().filter(m -> busy.m_20148_().equals(ownerOf(m))).count();
        long forOther = came.stream().filter(m -> other.m_20148_().equals(ownerOf(m))).count();
        int wave = data.wave;
        // Take the wave's mobs and both players out before asserting, so a failed assertion does
        // not leave them in the level.
        came.forEach(Entity::m_146870_);
        leave(h, busy);
        leave(h, other);

        h.m_246336_(wave == 1 && forBusy == 0 && forOther > 0,
                "Wave " + wave + ": " + forBusy
                        + " came for the player whose limit is full, " + forOther
                        + " for the other one (why=" + BloodMoon.lastSpawnFailure + ")");
        h.m_177412_();
    }

    private static UUID ownerOf(Mob mob) {
        // Null when the tag is absent, so a mob with no owner matches neither player.
        return mob.getPersistentData().m_128403_("zenrovel_bloodmoon_player")
                ? mob.getPersistentData().m_128342_("zenrovel_bloodmoon_player") : null;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_never_fights", m_177042_ = 300)
    public static void marauderNeverFightsAPlayerStandingNextToIt(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 7, 8);
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, 7, 2, 11);
        MarauderZombie marauder = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 8, 2, 8);

        // One-element arrays let the lambdas change the counts.
        int[] blows = { 0 };
        Consumer<LivingAttackEvent> counter = countMarauderBlows(blows);

        boolean[] targeted = { false };
        float[] farthest = { 0 };
        h.m_177423_(() -> {
            targeted[0] |= marauder.m_5448_() != null;
            // Only the first 60 ticks, before it is given targets and hit, count for how far it
            // stepped away.
            if (h.m_177436_() < 60) {
                farthest[0] = Math.max(farthest[0], marauder.m_20270_(player));
            }
        });
        // Try to give it targets, and hit it.
        h.m_177127_(60, () -> {
            marauder.m_6710_(player);
            // The second call would replace the first; both must be refused, since it may never
            // have a target at all.
            marauder.m_6710_(villager);
            marauder.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1.0f);
        });
        h.m_177127_(220, () -> {
            // The listener is global, so it must be taken off before the test ends, or it would
            // keep counting in later tests.
            MinecraftForge.EVENT_BUS.unregister(counter);
            leave(h, player);

            h.m_246336_(blows[0] == 0,
                    "The Marauder hit someone " + blows[0] + " times" + describe(h, marauder));
            h.m_246336_(!targeted[0], "The Marauder had a target" + describe(h, marauder));
            h.m_246336_(villager.m_21223_() == villager.m_21233_(),
                    "The villager got hurt");
            h.m_246336_(farthest[0] >= 5,
                    "It never stepped away from the player next to it: at most " + farthest[0]
                            + " blocks in the first 3 s" + describe(h, marauder));

            h.m_177412_();
        });
    }

    /** Counts every attack by a Marauder until the returned listener is unregistered. */
    private static Consumer<LivingAttackEvent> countMarauderBlows(int[] blows) {
        Consumer<LivingAttackEvent> counter = event -> {
            if (event.getSource().m_7639_() instanceof MarauderZombie
                    || event.getSource().m_7640_() instanceof MarauderZombie) {
                blows[0]++;
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                LivingAttackEvent.class, counter);
        return counter;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_flees_with_loot", m_177042_ = 300)
    public static void marauderWithLootRunsFromThePlayer(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 3, 3);
        MarauderZombie marauder = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 5, 2, 5);
        // Giving it the furnace as loot up front should make it flee at once.
        marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

        int[] blows = { 0 };
        Consumer<LivingAttackEvent> counter = countMarauderBlows(blows);

        float start = marauder.m_20270_(player);
        boolean[] targeted = { false };
        float[] farthest = { 0 };
        float[] at10 = { 0 };
        float[] at40 = { 0 };
        boolean[] fleeing = { false };
        h.m_177423_(() -> {
            targeted[0] |= marauder.m_5448_() != null;
            farthest[0] = Math.max(farthest[0], marauder.m_20270_(player));
            // It has to start fleeing within the first ten ticks.
            if (h.m_177436_() <= 10) {
                // The flee goal is found by its class name, checked among the goals that are
                // running.
                fleeing[0] |= marauder.f_21345_.m_25386_().anyMatch(g -> g.m_26015_().getClass()
                        .getSimpleName().equals("FleeWithLootGoal"));
            }
        });
        h.m_177127_(10, () -> at10[0] = marauder.m_20270_(player));
        h.m_177127_(40, () -> at40[0] = marauder.m_20270_(player));

        h.m_177127_(200, () -> {
            float end = marauder.m_20270_(player);
            MinecraftForge.EVENT_BUS.unregister(counter);
            leave(h, player);

            h.m_246336_(blows[0] == 0,
                    "The Marauder hit someone " + blows[0] + " times" + describe(h, marauder));
            h.m_246336_(!targeted[0], "The Marauder had a target" + describe(h, marauder));
            // At least 1.4 blocks farther within ten ticks, and the flee goal running by then.
            h.m_246336_(fleeing[0] && at10[0] >= start + 1.4f,
                    "It did not run from the player at once: " + start + " -> " + at10[0]
                            + " blocks in 10 ticks, running from them: " + fleeing[0]
                            + describe(h, marauder));
            h.m_246336_(at40[0] >= start + 4.0f,
                    "It did not run from the player with the furnace: " + start + " -> "
                            + at40[0] + " blocks in 2 s" + describe(h, marauder));
            // It must get at least ten blocks away at some point and end no nearer than eight.
            h.m_246336_(farthest[0] >= 10.0f && end >= 8.0f,
                    "It did not keep away from the player: at most " + farthest[0]
                            + " blocks, " + end + " at the end" + describe(h, marauder));
            h.m_246336_(marauder.carried().m_150930_(Items.f_41962_),
                    "It lost the furnace");

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_hit_runs", m_177042_ = 900)
    public static void marauderHitRunsOffThenComesBackToSteal(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 2, 8);
        h.m_177107_(10, 2, 8, Blocks.f_50094_);
        MarauderZombie marauder = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 9);
        int[] blows = { 0 };
        Consumer<LivingAttackEvent> counter = countMarauderBlows(blows);

        boolean[] targeted = { false };
        boolean[] escaping = { false };
        // -1 means not yet; the tick checks below skip until these are set.
        long[] hitAt = { -1 };
        long[] tookAt = { -1 };
        float[] farthest = { 0 };
        h.m_177127_(3, () -> {
            marauder.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1.0f);
            hitAt[0] = h.m_177436_();
            // Read right after the hit, to see the hit itself set it running.
            escaping[0] = marauder.isEscaping();
        });
        // How far it gets in the 100 ticks after the hit, and when it first takes the loot.
        h.m_177423_(() -> {
            targeted[0] |= marauder.m_5448_() != null;
            // Only the hundred ticks after the hit count toward how far it ran.
            if (hitAt[0] >= 0 && h.m_177436_() <= hitAt[0] + 100) {
                farthest[0] = Math.max(farthest[0], marauder.m_20270_(player));
            }
            // The first tick it holds loot is kept, and later ticks leave it as it is.
            if (tookAt[0] < 0 && marauder.hasLoot()) tookAt[0] = h.m_177436_();
        });
        // Unregistering one tick before the limit means the listener comes off even if the success
        // check never passes; doing it again later is harmless.
        h.m_177127_(899, () -> MinecraftForge.EVENT_BUS.unregister(counter));
        h.m_177361_(() -> {
            h.m_246336_(tookAt[0] >= 0,
                    "It never came back to rip out the furnace" + describe(h, marauder));
            MinecraftForge.EVENT_BUS.unregister(counter);
            leave(h, player);

            h.m_246336_(escaping[0], "Hit, it did not run");
            h.m_246336_(farthest[0] >= 8.0f,
                    "Hit, it did not get away: at most " + farthest[0] + " blocks from the player");
            // It may take the furnace only once the hundred ticks of running are over.
            h.m_246336_(tookAt[0] >= hitAt[0] + 100,
                    "It went for the furnace while still running away (tick " + tookAt[0]
                            + ", hit at " + hitAt[0] + ")");

            h.m_246336_(blows[0] == 0, "The Marauder hit someone " + blows[0] + " times");
            h.m_246336_(!targeted[0], "The Marauder had a target");
        });
    }

}
