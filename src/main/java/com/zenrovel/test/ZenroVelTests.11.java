package com.zenrovel.test;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests run unprefixed in the "arena" structure; each one sets the BloodMoon test spawn bounds or
 * world state it relies on, since these are static and shared between tests.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    /** The first wave of a Blood Moon waits until it is dark, and comes once it is. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_dark", m_177042_ = 200)
    public static void bloodMoonFirstWaveWaitsForTheDark(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);
        // Clearing the weather for 6000 ticks and zeroing rain and thunder keeps a storm from
        // darkening the sky early.
        level.m_8606_(6000, 0, false, false);   // already clear by day
        level.m_46734_(0.0F);
        level.m_46707_(0.0F);
        // A tiny horde: this is only about when it comes.
        BloodMoon.testSpawnMin = 3;
        BloodMoon.testSpawnMax = 7;
        BloodMoon.forceStart(level);

        // The moon rises and a wave is due at once, while it is still light.
        level.m_8615_(12_100L);
        level.m_46465_();
        BloodMoonData data = BloodMoonData.get(level);
        // Making the wave due right now means only the darkness rule can hold it back.
        data.nextWaveAt = level.m_46467_();

        // Still light a little later: no wave yet. Then it turns dark.
        helper.m_177127_(45, () -> {
            boolean stillDay = level.m_46461_();
            int wave = data.wave;
            // Time 18000 is the middle of the night, so the wave that has been due since 12100 can
            // now come within the remaining 45 ticks.
            level.m_8615_(18_000L);
            level.m_46465_();
            // Both values are read before the clock is moved to night, so the check reflects the
            // light period, not the dark one set just above.
            helper.m_246336_(stillDay && wave == 0,
                    "The first wave came while it was light: wave " + wave + ", light " + stillDay);
        });
        // Once it is dark, the first wave has come.
        helper.m_177127_(90, () -> {
            int wave = data.wave;
            leave(helper, player);
            helper.m_246336_(wave == 1, "No first wave once it was dark: wave " + wave + " why=" + BloodMoon.lastSpawnFailure);
            helper.m_177412_();
        });
    }

    /** A wave that brings nobody must not count, and the next try waits a while. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_empty")
    public static void bloodMoonWaveThatBringsNobodyDoesNotCount(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);   // someone for the wave to come to

        // Nothing can be placed this far from anyone, so every attempt comes back empty.
        BloodMoon.testSpawnMin = 30_000;
        BloodMoon.testSpawnMax = 30_001;
        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        data.nextWaveAt = level.m_46467_();

        BloodMoon.tick(level);

        int wave = data.wave;
        // Must be positive: a retry due at once would try again on every tick.
        long retryIn = data.nextWaveAt - level.m_46467_();
        leave(helper, player);
        helper.m_246336_(wave == 0 && data.mobs.isEmpty(),
                "A wave that brought nobody was counted: wave " + wave + " why=" + BloodMoon.lastSpawnFailure);
        helper.m_246336_(retryIn > 0, "It does not try again later");
        helper.m_177412_();
    }

    /** Whether the next wave comes is judged by the mobs of the last wave alone, not by every mob
     *  of the night. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_beaten")
    public static void bloodMoonNextWaveCountsOnlyTheLastOne(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);  // someone for the wave to come to
        BloodMoon.testSpawnMin = 3;
        BloodMoon.testSpawnMax = 7;
        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        data.wave = 1;
        data.waveSize = 10;
        // The wave began 600 ticks ago, so any minimum wave time has already passed and only the
        // mob count decides.
        data.waveStart = level.m_46467_() - 600L;
        // Twenty-two mobs in all against a wave size of ten: if every mob of the night were
        // counted the wave would look unbeaten, while the two of the last wave are few enough to
        // count as beaten.
        for (int i = 0; i < 22; i++) {
            UUID uuid = UUID.randomUUID();
            data.mobs.add(uuid);
            if (i < 2) data.waveMobs.add(uuid);   // only two of them belong to the last wave
        }

        BloodMoon.tick(level);

        int wave = data.wave;
        leave(helper, player);
        helper.m_246336_(wave == 2,
                "Wave 1 was beaten but no wave 2 came: wave " + wave + " why=" + BloodMoon.lastSpawnFailure);
        helper.m_177412_();
    }

    /** When the Blood Moon is off, the command must say why and do nothing. A forced moon still
     *  starts, but is not counted. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_peaceful")
    public static void bloodMoonCommandRefusedWhenItIsOff(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        BloodMoonData data = BloodMoonData.get(level);
        List<String> said = new ArrayList<>();
        // This sink keeps every message the command sends, so the test can check that a reason was
        // given. It takes success, failure and admin output, and does not broadcast to admins.
        CommandSource sink = new CommandSource() {
            @Override public void m_213846_(Component message) {
                said.add(message.toString());
            }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return false; }
        };
        // Permission level 4 rules out a lack of permission as the reason the command does
        // nothing.
        CommandSourceStack source = new CommandSourceStack(
                sink, Vec3.m_82512_(helper.m_177449_(BlockPos.f_121853_)),
                Vec2.f_82462_, level, 4, "sz-test",
                Component.m_237113_("sz-test"), server, null);

        Difficulty before = level.m_46791_();
        // The refusal is seen on Peaceful; the original difficulty is put back before forcing so
        // that the forced start is tested under normal play.
        server.m_129827_(Difficulty.PEACEFUL, true);
        int result = server.m_129892_().m_230957_(source, "zenrovel bloodmoon start");
        boolean rose = data.active;

        server.m_129827_(before, true);
        int moonsBefore = data.moons;
        boolean forced = BloodMoon.forceStart(level);   // forcing still works; only the command refuses
        // A forced moon must not raise the moon count.
        boolean counted = data.moons != moonsBefore;
        // Stopping it here keeps a live moon out of the tests that follow.
        BloodMoon.forceStop(level);

        helper.m_246336_(!rose && result == 0, "The Blood Moon rose on Peaceful");
        // The refusal is matched by its translation key in the component's text form, not by its
        // rendered wording.
        helper.m_246336_(said.stream().anyMatch(line -> line.contains("zenrovel.command.bloodmoon.off")),
                "Nobody was told why: " + said);
        helper.m_246336_(forced && !counted, "A forced moon: started " + forced + ", counted " + counted);
        helper.m_177412_();
    }

    /** The rally calls an empty-handed Marauder to the horde, but not one that sees the player
     *  close by, nor any zombie carrying something. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_rally")
    public static void bloodMoonRallyLetsTheThievesRunOff(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();

        // The player stands in one corner; "watching" is placed a few blocks away from it and
        // "empty" across the arena.
        ServerPlayer player = realPlayer(helper, 1, 14);
        // Carrying a furnace: stays.
        MarauderZombie loaded = helper.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 3);
        loaded.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

        // Empty-handed and far from the player: this is the one that should go.
        MarauderZombie empty = helper.m_177168_(ModEntities.MARAUDER.get(), 14, 2, 1);
        // Empty-handed but close by the player: stays.
        MarauderZombie watching = helper.m_177168_(ModEntities.MARAUDER.get(), 4, 2, 13);
        // A Griefer holding a diamond: stays.
        GrieferZombie griefer = helper.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 11);
        griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));

        // Rally gets only this player, so it alone decides which Marauders count as near.
        BloodMoon.rally(level, List.of(player), level.m_46467_());

        var emptyGoes = ZombieMind.get(empty).interest();
        var watchingGoes = ZombieMind.get(watching).interest();
        var loadedGoes = ZombieMind.get(loaded).interest();
        var grieferGoes = ZombieMind.get(griefer).interest();
        // Interests are read first, so the player is removed even when a check fails.
        leave(helper, player);
        helper.m_246336_(emptyGoes == ZombieMind.Interest.HORDE_CALL,
                "The rally did not call an empty-handed Marauder: " + emptyGoes);
        helper.m_246336_(watchingGoes != ZombieMind.Interest.HORDE_CALL,
                "The rally called a Marauder up to the player it sees close by");
        helper.m_246336_(loadedGoes != ZombieMind.Interest.HORDE_CALL,
                "The rally called back a Marauder with a furnace on its back");
        helper.m_246336_(grieferGoes != ZombieMind.Interest.HORDE_CALL,
                "The rally called back a Griefer with a diamond");
        helper.m_177412_();
    }

    /** Turning the clock back must not leave the last Blood Moon's day in the future, or no further
     *  moon would ever come. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_timeset")
    public static void bloodMoonComesAgainAfterTheClockIsTurnedBack(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        BloodMoonData data = BloodMoonData.get(level);
        // A night already paid for, ahead of the current day:
        data.moonDay = 7;
        data.warnedDay = 7;
        BloodMoon.tick(level);
        helper.m_246336_(data.moonDay < 0 && data.warnedDay < 0,
                "Day 7 would get no Blood Moon: moonDay " + data.moonDay + ", warned " + data.warnedDay);
        helper.m_177412_();
    }

    /** A Marauder dug out of its mound by day is marked, does not dig straight back in, burns in
     *  the sun and drops what it carries exactly once. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_mound_sun", m_177042_ = 600)
    public static void dugUpByDayItBurnsAndDropsTheLoot(GameTestHelper helper) {
        setup(helper);
        helper.m_177100_().m_8615_(6000L);
        helper.m_177100_().m_46465_();
        // High up, under open sky.
        int y = helper.m_177100_().m_151558_() - 16 - helper.m_177449_(BlockPos.f_121853_).m_123342_();
        BlockPos soil = new BlockPos(7, y, 8);
        BlockPos mound = soil.m_7494_();
        // The box runs from one block below the platform up to four above it, wide enough to hold
        // the zombie, the items it drops and the glass walls.
        AABB sky = new AABB(helper.m_177449_(soil.m_7918_(-3, -1, -3)), helper.m_177449_(soil.m_7918_(4, 4, 4)));
        clearSky(helper, soil, sky);
        skyPlatform(helper, soil);
        MarauderZombie marauder = helper.m_177321_(ModEntities.MARAUDER.get(),
                soil.m_123341_(), mound.m_123342_(), soil.m_123343_());
        marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        MarauderZombie[] dugUp = {null};
        boolean[] reburied = {false};
        helper.m_177423_(() -> {
            boolean buried = helper.m_177232_(mound).m_60713_(ModBlocks.ZOMBIE_MOUND.get());
            // Only the first burial is dug up; a burial seen after that means it dug straight back
            // in.
            if (dugUp[0] == null && buried) {
                // Dig it up the first time it is in.
                helper.m_177100_().m_46961_(helper.m_177449_(mound), true);
                List<MarauderZombie> out = helper.m_177100_().m_6443_(MarauderZombie.class, sky, LivingEntity::m_6084_);
                helper.m_246336_(out.size() == 1 && !out.get(0).hasLoot(),
                        "Dug up by day, no Marauder came out, or it kept the furnace: " + out.size());
                // The size check above passed, so exactly one Marauder is here.
                dugUp[0] = out.get(0);
                // At two health, burning in the sun kills it within the time limit.
                dugUp[0].m_21153_(2.0F);
                helper.m_246336_(dugUp[0].getPersistentData().m_128471_("zenrovel_dug_up"),
                        "Dug up by day, it is not marked");
                // A second load is given after digging up, to check that what it takes later also
                // drops when it burns, and only once.
                dugUp[0].take(Blocks.f_50091_.m_49966_(), new ItemStack(Items.f_41960_));
            } else if (dugUp[0] != null && buried) {
                reburied[0] = true;
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(!reburied[0], "Dug up by day, it dug straight back in");
            helper.m_246336_(dugUp[0] != null, "It never dug in" + describe(helper, marauder));
            MarauderZombie out = dugUp[0];
            helper.m_246336_(!out.m_6084_(),
                    "Out in the sun, it has not burned (on fire: " + out.m_6060_() + ", in the sun: "
                    + out.exposedToSun() + ")");
            // The last damage must have a fire damage type, so it is known the sun killed it and
            // not a fall or something else.
            helper.m_246336_(out.m_21225_() != null && out.m_21225_().m_269533_(DamageTypeTags.f_268745_),
                    "It died, but not by fire: " + String.valueOf(out.m_21225_()));
            int furnaces = helper.m_177100_()
                    .m_6443_(ItemEntity.class, sky, e -> e.m_6084_() && e.m_32055_().m_150930_(Items.f_41962_)).stream()
                    .mapToInt(e -> e.m_32055_().m_41613_()).sum();
            helper.m_246336_(furnaces == 1, "Dug up and burned, " + furnaces + " furnaces came out");
            int tables = helper.m_177100_()
                    .m_6443_(ItemEntity.class, sky, e -> e.m_6084_() && e.m_32055_().m_150930_(Items.f_41960_)).stream()
                    .mapToInt(e -> e.m_32055_().m_41613_()).sum();
            helper.m_246336_(tables == 1, "Burned with a crafting table on its back, " + tables + " came out");
            // The sky box lies outside the arena, so it is cleared here, or its blocks and items
            // would remain.
            clearSky(helper, soil, sky);
        });
    }

    /** A Marauder goes for the foot of a bed, takes the whole bed, and only one bed comes out. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_marauder_bed_foot", m_177042_ = 800)
    public static void marauderRipsABedOutByItsFootAndOnlyOneBedComesOut(GameTestHelper helper) {
        setup(helper);
        bed(helper, 8, 8);
        MarauderZombie marauder = helper.m_177168_(ModEntities.MARAUDER.get(), 8, 2, 3);
        BlockPos foot = helper.m_177449_(new BlockPos(8, 2, 8));
        boolean[] wentForTheFoot = {false};
        // Records whether the foot was ever its target during the run; the target may have changed
        // again by the end.
        helper.m_177423_(() -> wentForTheFoot[0] |= foot.equals(marauder.lootTarget));
        helper.m_177361_(() -> {
            helper.m_246336_(wentForTheFoot[0], "It did not go for the foot of the bed" + describe(helper, marauder));
            // A dead Marauder has dropped its load already; the count further down checks for that
            // case.
            helper.m_246336_(!marauder.m_6084_() || marauder.carried().m_150930_(Items.f_42570_),
                    "The Marauder did not take the bed" + describe(helper, marauder));
            helper.m_246336_(!helper.m_177232_(new BlockPos(8, 2, 8)).m_204336_(BlockTags.f_13038_)
                    && !helper.m_177232_(new BlockPos(8, 2, 9)).m_204336_(BlockTags.f_13038_), "Half a bed is left behind");
            // Killing it makes its carried bed drop, so exactly one bed item should be found,
            // whether it died before or not.
            if (marauder.m_6084_()) {
                marauder.m_6074_();
            }
            helper.m_246336_(itemsAround(helper, Items.f_42570_) == 1,
                    "Beds that came out: " + itemsAround(helper, Items.f_42570_));
        });
    }

    /** A furnace walled in on all sides cannot be taken: the Marauder comes up to the wall and
     *  leaves with nothing. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_marauder_wall", m_177042_ = 400)
    public static void marauderCannotRipAFurnaceOutThroughAWall(GameTestHelper helper) {
        setup(helper);
        cell(helper, 11, 8, Blocks.f_50080_);
        helper.m_177107_(11, 2, 8, Blocks.f_50094_);
        MarauderZombie marauder = helper.m_177168_(ModEntities.MARAUDER.get(), 7, 2, 8);
        double[] closest = {Double.MAX_VALUE};
        Vec3 furnace = helper.m_177227_(new Vec3(11.5, 2.5, 8.5));
        // Keeps the smallest distance from the Marauder to the furnace centre; 2.6 blocks means it
        // reached the wall face.
        helper.m_177423_(() -> closest[0] = Math.min(closest[0], marauder.m_20182_().m_82554_(furnace)));
        helper.m_177127_(300L, () -> {
            helper.m_246336_(closest[0] < 2.6, "It never came up to the wall: " + closest[0] + describe(helper, marauder));
            helper.m_246336_(helper.m_177232_(new BlockPos(11, 2, 8)).m_60713_(Blocks.f_50094_) && !marauder.hasLoot(),
                    "It ripped the furnace out through the wall" + describe(helper, marauder));
            helper.m_177412_();
        });
    }

    /** A Marauder puts out the torch it can see, but neither the torch nor the campfire behind a
     *  stone wall. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_marauder_lights_wall", m_177042_ = 200)
    public static void marauderPutsOutNoLightsBehindAWall(GameTestHelper helper) {
        setup(helper);
        // A stone wall at x=9, three high, lies between the Marauder at x=7 and the torch and
        // campfire at x=10; the torch at x=5 is in plain view.
        for (int z = 6; z <= 10; z++) {
            for (int y = 2; y <= 4; y++) {
                helper.m_177107_(9, y, z, Blocks.f_50069_);
            }
        }
        helper.m_177107_(10, 2, 8, Blocks.f_50081_);
        helper.m_177107_(10, 2, 7, Blocks.f_50683_);
        helper.m_177107_(5, 2, 8, Blocks.f_50081_);
        MarauderZombie marauder = helper.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 8);
        helper.m_177127_(100L, () -> {
            helper.m_246336_(!helper.m_177232_(new BlockPos(5, 2, 8)).m_60713_(Blocks.f_50081_),
                    "The torch in sight is still there" + describe(helper, marauder));
            helper.m_246336_(helper.m_177232_(new BlockPos(10, 2, 8)).m_60713_(Blocks.f_50081_),
                    "It knocked a torch off through the wall");
            // The campfire must still be lit.
            helper.m_246336_(helper.m_177232_(new BlockPos(10, 2, 7)).m_61143_(CampfireBlock.f_51227_),
                    "It put out a campfire through the wall");
            helper.m_177412_();
        });
    }

    /** Stolen things drop on death even with doMobLoot off; with it on, they drop as well. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_mob_loot", m_177042_ = 100)
    public static void stolenThingsDropEvenWithDoMobLootOff(GameTestHelper helper) {
        setup(helper);
        MarauderZombie marauder = helper.m_177321_(ModEntities.MARAUDER.get(), 4, 2, 8);
        marauder.take(Blocks.f_50028_.m_49966_(), new ItemStack(Items.f_42570_));
        GrieferZombie griefer = helper.m_177321_(ModEntities.GRIEFER.get(), 7, 2, 8);
        griefer.keepBest(new ItemStack(Items.f_42388_));
        MarauderZombie withMobLoot = helper.m_177321_(ModEntities.MARAUDER.get(), 10, 2, 8);
        withMobLoot.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        // Runs after two ticks, so the mobs have joined the level before they are killed.
        helper.m_177127_(2L, () -> {
            GameRules.BooleanValue mobLoot = helper.m_177100_().m_46469_().m_46170_(GameRules.f_46135_);
            mobLoot.m_46246_(false, helper.m_177100_().m_7654_());
            // The finally brings doMobLoot back even if a kill throws, so no later test runs with
            // it off.
            try {
                marauder.m_6074_();
                griefer.m_6074_();
            } finally {
                mobLoot.m_46246_(true, helper.m_177100_().m_7654_());
            }
            // Killed with doMobLoot on again, to show that stolen items drop once and not twice
            // when the rule is on.
            withMobLoot.m_6074_();
        });
        helper.m_177127_(6L, () -> {
            helper.m_246336_(itemsAround(helper, Items.f_42570_) == 1, "doMobLoot off: the Marauder's bed is gone");
            helper.m_246336_(itemsAround(helper, Items.f_42388_) == 1, "doMobLoot off: the Griefer's sword is gone");
            helper.m_246336_(itemsAround(helper, Items.f_41962_) == 1,
                    "doMobLoot on: " + itemsAround(helper, Items.f_41962_) + " furnaces");
            helper.m_177412_();
        });
    }

    /** A Marauder standing on a dirt path can dig in there. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_burrow_path", m_177042_ = 100)
    public static void digsInOnADirtPath(GameTestHelper helper) {
        setup(helper);
        // Puts the dirt path at floor level, one block beneath the Marauder's spawn point.
        helper.m_177107_(7, 1, 8, Blocks.f_152481_);
        MarauderZombie marauder = helper.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 8);
        helper.m_177127_(20L, () -> {
            // Burying only counts from the ground, so landing is checked first.
            helper.m_246336_(marauder.m_20096_(), "It has not landed on the path");
            helper.m_246336_(Burrowing.bury(marauder), "It could not dig in on a dirt path");
            // The mound must be at the Marauder's feet, above the path block.
            helper.m_177208_(ModBlocks.ZOMBIE_MOUND.get(), new BlockPos(7, 2, 8));
            helper.m_177412_();
        });
    }

    /** A dirt cell in a stone floor under open sky, walled in two blocks high with glass. */
    private static void skyPlatform(GameTestHelper helper, BlockPos soil) {
        // The square is 5 by 5 around the soil cell, so its edge is always at a distance of 2.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only the centre is dirt, so the only place to dig in is the cell the Marauder
                // starts on.
                helper.m_177245_(soil.m_7918_(dx, 0, dz),
                        dx == 0 && dz == 0 ? Blocks.f_50493_
                                           : Blocks.f_50069_);
                // Glass walls along the edge, so it stays on the platform and still sees the sky.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    helper.m_177245_(soil.m_7918_(dx, 1, dz), Blocks.f_50058_);
                    helper.m_177245_(soil.m_7918_(dx, 2, dz), Blocks.f_50058_);
                }
            }
        }
    }

    /** Air from the platform up, and no dropped items or Marauders left in the sky box. */
    private static void clearSky(GameTestHelper helper, BlockPos soil, AABB sky) {
        // Height 0 to 3 takes in the floor and the two glass rows, and one block above.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    helper.m_177245_(soil.m_7918_(dx, dy, dz), Blocks.f_50016_);
                }
            }
        }
        // Removes the entities without killing them, so no new drops appear during cleanup.
        helper.m_177100_().m_45976_(ItemEntity.class, sky)
              .forEach(Entity::m_146870_);
        helper.m_177100_().m_45976_(MarauderZombie.class, sky)
              .forEach(Entity::m_146870_);
    }
}
