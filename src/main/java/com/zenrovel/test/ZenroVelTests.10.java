package com.zenrovel.test;
import com.mojang.datafixers.util.Either;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.registry.ModEntities;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for Smart Zombies: the Spitter and its acid, the Sapper's
 * blast, and the Blood Moon.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("zenrovel")
public class ZenroVelTests {

    // =====================================================================
    //  Spitter
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_back_off", m_177042_ = 200)
    public static void spitterBacksAwayFromACloseTarget(GameTestHelper helper) {
        setup(helper);
        SpitterZombie spitter = (SpitterZombie) helper.m_177168_(ModEntities.SPITTER.get(), 8, 2, 8);
        Player prey = bait(helper, 12, 8);
        spitter.m_6710_(prey);

        helper.m_177127_(100L, () -> {
            double distance = spitter.m_20270_(prey);

            helper.m_246336_(distance >= 6.5,
                    "The Spitter did not back off: " + distance + " blocks"
                    + describe(helper, spitter));
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_cornered", m_177042_ = 300)
    public static void corneredSpitterBites(GameTestHelper helper) {
        setup(helper);
        // A closed corridor along z = 8 with walls at both ends and a roof:
        // the Spitter has no room to back away from the villager.
        for (int x = 4; x <= 8; x++) {
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 4; y++) {
                    // A block is wall if it is in the roof row (y = 4), at an end (x = 4 or 8), or
                    // on a side (z = 7 or 9). This leaves air only at x 5 to 7, y 2 to 3, z = 8.
                    boolean wall = y == 4 || x == 4 || x == 8 || z != 8;
                    if (wall) {
                        helper.m_177107_(x, y, z, Blocks.f_50069_);
                    }
                }
            }
        }

        Villager villager = (Villager) helper.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SpitterZombie spitter = (SpitterZombie) helper.m_177168_(ModEntities.SPITTER.get(), 5, 2, 8);
        spitter.m_6710_(villager);

        helper.m_177361_(() -> {
            DamageSource lastHit = villager.m_21225_();

            helper.m_246336_(wasAttacked(villager)
                            && lastHit != null
                            && lastHit.m_7640_() == spitter,
                    "The cornered Spitter did not bite" + describe(helper, spitter));
        });
    }

    // =====================================================================
    //  Acid
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_corrosion")
    public static void acidEatsGlassWoodAndStoneButNotMetal(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(7, 2, 7));

        // Expected corrosion per splash for each block's default state. The comparison below uses
        // exact float equality, so each value must match what AcidGlob.corrosion returns, bit for
        // bit.
        Object[][] expected = {
                {Blocks.f_50058_,  1.0F},
                {Blocks.f_50185_,  1.0F},
                {Blocks.f_50050_,  1.0F},
                {Blocks.f_50041_,  1.0F},
                {Blocks.f_50705_,  0.34F},
                {Blocks.f_50154_,  0.34F},
                {Blocks.f_50479_,  0.34F},
                {Blocks.f_49999_,  0.34F},
                {Blocks.f_50069_,  0.1F},
                {Blocks.f_50652_,  0.1F},
                {Blocks.f_152550_, 0.1F},
                {Blocks.f_50076_,  0.1F},
                {Blocks.f_152551_, 0.0F},
                {Blocks.f_50075_,  0.0F},
                {Blocks.f_50166_,  0.0F},
                {Blocks.f_50183_,  0.0F},
                {Blocks.f_50080_,  0.0F},
                {Blocks.f_50752_,  0.0F},
                {Blocks.f_50087_,  0.0F},
                {Blocks.f_50493_,  0.0F},
                {Blocks.f_50016_,  0.0F},
        };

        for (Object[] row : expected) {
            Block block = (Block) row[0];
            float corrosion = AcidGlob.corrosion(level, pos, block.m_49966_());
            helper.m_246336_(corrosion == ((Float) row[1]).floatValue(),
                    block + " takes " + corrosion + " per splash, expected " + row[1]);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_glass_rules", m_177042_ = 100)
    public static void acidLeavesBlocksAloneWithoutMobGriefing(GameTestHelper helper) {
        setup(helper);
        helper.m_177100_().m_46469_().m_46170_(GameRules.f_46132_)
                .m_46246_(false, helper.m_177100_().m_7654_());
        glassWall(helper);

        SpitterZombie spitter = (SpitterZombie) helper.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        AcidGlob glob = acidGlob(helper, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(0.6, 0.0, 0.0));

        helper.m_177127_(20L, () -> {
            helper.m_246336_(glob.m_213877_(), "The glob never splashed");
            // 15 is the full glassWall: 5 z positions times 3 heights (y 2 to 4). So not a single
            // block may be lost.
            helper.m_246336_(countIn(helper, Blocks.f_50058_, 2, 4) == 15,
                    "The acid ate glass with mobGriefing off");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_armor", m_177042_ = 100)
    public static void acidEatsWornArmor(GameTestHelper helper) {
        setup(helper);
        Villager villager = (Villager) helper.m_177321_(EntityType.f_20492_, 10, 2, 8);
        villager.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        villager.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));

        SpitterZombie spitter = (SpitterZombie) helper.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
        acidGlob(helper, spitter, new Vec3(8.5, 3.0, 8.5), new Vec3(0.5, 0.0, 0.0));

        helper.m_177361_(() -> {
            ItemStack chest = villager.m_6844_(EquipmentSlot.CHEST);
            ItemStack head = villager.m_6844_(EquipmentSlot.HEAD);

            helper.m_246336_(villager.m_21023_(MobEffects.f_19614_), "The glob did not hit the villager");
            // The expected chestplate damage is exactly 4 and the cap damage exactly 1, from a
            // single hit.
            helper.m_246336_(chest.m_41773_() == 4 && head.m_41773_() == 1,
                    "The acid did not eat the armour right: chestplate " + chest.m_41773_()
                    + ", cap " + head.m_41773_());
        });
    }

    // A glass wall at x = 8, z 6 to 10, three blocks high.
    private static void glassWall(GameTestHelper helper) {
        for (int z = 6; z <= 10; z++) {
            for (int y = 2; y <= 4; y++) {
                helper.m_177107_(8, y, z, Blocks.f_50058_);
            }
        }
    }

    // Fires an acid glob owned by the spitter from a test-relative position.
    private static AcidGlob acidGlob(GameTestHelper helper, SpitterZombie spitter, Vec3 at, Vec3 velocity) {
        AcidGlob glob = new AcidGlob(helper.m_177100_(), spitter);
        Vec3 pos = helper.m_177227_(at);
        glob.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        glob.m_20256_(velocity);
        helper.m_177100_().m_7967_(glob);
        return glob;
    }

    // =====================================================================
    //  Sapper
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_sapper_metal", m_177042_ = 100)
    public static void sapperBlastSparesIronButBreaksPlanks(GameTestHelper helper) {
        setup(helper);
        // A wall in front of it: iron blocks on one side of an iron door,
        // planks on the other.
        for (int z = 4; z <= 11; z++) {
            for (int y = 2; y <= 3; y++) {
                if (z == 7) {
                    continue; // the doorway
                }
                // One block kind fills z 4 to 6 and the other fills z 8 to 11, two rows high. This
                // gives the 6 and 8 totals counted later.
                helper.m_177107_(8, y, z, z < 7 ? Blocks.f_50075_ : Blocks.f_50705_);
            }
        }
        BlockState irondoor = Blocks.f_50166_.m_49966_()
                .m_61124_(DoorBlock.f_52726_, Direction.EAST);
        // Each half of the door is placed on its own, with the same facing, so the door is whole
        // before the Sapper spawns.
        helper.m_177112_(8, 2, 7, irondoor.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        helper.m_177112_(8, 3, 7, irondoor.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));

        SapperZombie sapper = (SapperZombie) helper.m_177321_(ModEntities.SAPPER.get(), 7, 2, 7);
        ServerLevel level = helper.m_177100_();
        BlockPos doorPos = helper.m_177449_(new BlockPos(8, 2, 7));
        BlockPos plankPos = helper.m_177449_(new BlockPos(8, 2, 8));
        // blastBreaks is checked on both blocks before the fuse is lit, while they still stand.
        helper.m_246336_(!sapper.blastBreaks(doorPos, level.m_8055_(doorPos)),
                "The Sapper would blow up an iron door");

        BlockState plank = level.m_8055_(plankPos);
        helper.m_246336_(sapper.blastBreaks(plankPos, plank),
                "The Sapper thinks it can't blow up planks");
        sapper.lightFuse();

        helper.m_177361_(() -> {
            helper.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(helper, sapper));
            helper.m_246336_(countIn(helper, Blocks.f_50075_, 2, 3) == 6,
                    "The blast broke iron blocks: " + countIn(helper, Blocks.f_50075_, 2, 3) + "/6 left");
            helper.m_246336_(helper.m_177232_(new BlockPos(8, 2, 7)).m_60713_(Blocks.f_50166_)
                            && helper.m_177232_(new BlockPos(8, 3, 7)).m_60713_(Blocks.f_50166_),
                    "The iron door is gone (the floor under it: "
                            + helper.m_177232_(new BlockPos(8, 1, 7)).m_60734_() + ")");
            boolean holeInPlanks = false;
            // The loop stops at the first z where both rows are air, meaning a hole a zombie could
            // walk through.
            for (int z = 8; z <= 11 && !holeInPlanks; z++) {
                holeInPlanks = helper.m_177232_(new BlockPos(8, 2, z)).m_60795_()
                        && helper.m_177232_(new BlockPos(8, 3, z)).m_60795_();
            }
            helper.m_246336_(holeInPlanks,
                    "No hole in the planks: " + countIn(helper, Blocks.f_50705_, 2, 3) + "/8 left");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_sapper_breaking_off", m_177042_ = 200)
    public static void sapperBreaksNothingWithBreakingOff(GameTestHelper helper) {
        setup(helper);
        // With breaking off, the blast must still happen and still hurt the villager, but must
        // leave every block in place.
        SZConfig.testBreaking = false;
        // Planks next to the blast: with breaking off they have to stay,
        // and so does the floor.
        for (int z = 7; z <= 9; z++) {
            for (int y = 2; y <= 3; y++) {
                helper.m_177107_(4, y, z, Blocks.f_50705_);
            }
        }
        Block floor = helper.m_177232_(new BlockPos(6, 1, 8)).m_60734_();
        // The floor is counted before the blast, so the later count shows whether the explosion
        // took any of it.
        int floorBefore = countIn(helper, floor, 1, 1);

        // A villager next to it: it has to blow up, not fizzle out.
        Villager bystander = (Villager) helper.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SapperZombie sapper = (SapperZombie) helper.m_177168_(ModEntities.SAPPER.get(), 5, 2, 8);
        sapper.m_6710_(bystander);

        helper.m_177361_(() -> {
            helper.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(helper, sapper));
            helper.m_246336_(wasAttacked(bystander),
                    "The blast did not hurt the villager next to it");
            helper.m_246336_(count(helper, Blocks.f_50705_) == 6
                            && countIn(helper, floor, 1, 1) == floorBefore,
                    "The blast broke blocks with breaking off: planks "
                            + count(helper, Blocks.f_50705_) + "/6, floor "
                            + countIn(helper, floor, 1, 1) + "/" + floorBefore);
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_sapper_no_drops", m_177042_ = 100)
    public static void sapperBlastDropsNothingWithDropBlocksOff(GameTestHelper helper) {
        setup(helper);
        SZConfig.testDropBlocks = false;

        // A plank wall with two doors in it, and two more blocks near it.
        for (int z = 6; z <= 10; z++) {
            for (int y = 2; y <= 3; y++) {
                // The doorways are at z 8 and 10, so planks sit at z 6, 7 and 9 on two rows: 6
                // planks in all.
                if (z == 8 || z == 10) {
                    continue; // the doorways
                }
                helper.m_177107_(8, y, z, Blocks.f_50705_);
            }
        }
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        for (int z : new int[]{8, 10}) {
            helper.m_177112_(8, 2, z, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            helper.m_177112_(8, 3, z, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        }
        helper.m_177107_(6, 2, 10, Blocks.f_50132_);
        helper.m_177107_(6, 3, 10, Blocks.f_50081_);

        Villager bystander = (Villager) helper.m_177321_(EntityType.f_20492_, 5, 2, 8);
        SapperZombie sapper = (SapperZombie) helper.m_177321_(ModEntities.SAPPER.get(), 7, 2, 8);
        sapper.lightFuse();

        // This box spans the arena from corner (0,0,0) to (16,12,16). Any item entity inside it
        // counts as a drop from the blast.
        AABB area = new AABB(helper.m_177449_(new BlockPos(0, 0, 0)), helper.m_177449_(new BlockPos(16, 12, 16)));

        helper.m_177361_(() -> {
            helper.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(helper, sapper));
            helper.m_246336_(wasAttacked(bystander),
                    "The blast did not hurt the villager next to it");
            helper.m_246336_(!helper.m_177232_(new BlockPos(8, 2, 8)).m_60713_(Blocks.f_50154_)
                            && count(helper, Blocks.f_50705_) < 6,
                    "The blast did not break the wall: planks "
                            + count(helper, Blocks.f_50705_) + "/6");

            List<ItemEntity> stray = helper.m_177100_()
                    .m_45976_(ItemEntity.class, area);
            helper.m_246336_(stray.isEmpty(),
                    "The blast dropped blocks with dropBlocks off: " + stray.stream()
                            .map(item -> item.m_32055_().toString())
                            .collect(Collectors.joining(", ")));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_sapper_classic_help", m_177042_ = 1200)
    public static void sapperAnswersACallForHelpInClassicMode(GameTestHelper helper) {
        setup(helper);
        fillGround(helper, Blocks.f_50080_, Blocks.f_50080_);
        wall(helper, Blocks.f_152589_, 7);

        Player bait = bait(helper, 12, 8);
        Zombie normal = zombie(helper, 6, 8);
        normal.m_6710_(bait);
        // The Sapper starts far from the wall, at (2,13), and has no target of its own. It can
        // only reach the wall by answering the plain zombie's call.
        SapperZombie sapper = (SapperZombie) helper.m_177168_(ModEntities.SAPPER.get(), 2, 2, 13);

        // The bricks are counted before the blast, so any loss proves the Sapper reached the wall
        // and blew it up.
        int bricksBefore = countIn(helper, Blocks.f_152589_, 2, 7);
        helper.m_177361_(() ->
                helper.m_246336_(sapper.m_213877_()
                                && countIn(helper, Blocks.f_152589_, 2, 7) < bricksBefore,
                        "The Sapper did not come and blow up the wall"
                                + describe(helper, sapper) + describe(helper, normal)));
    }

    // =====================================================================
    //  Blood Moon
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_unloaded")
    public static void bloodMoonKeepsCountingZombiesThatAreOnlyUnloaded(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);

        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        // Long.MAX_VALUE puts the next wave out of reach, so the ticks below only exercise the
        // tracking of wave zombies and never spawn a new wave.
        data.nextWaveAt = Long.MAX_VALUE;

        // A wave zombie whose chunk is not loaded: only its UUID is tracked.
        UUID frozen = UUID.randomUUID();
        // A random UUID matches no entity in the level, so the tracker sees it exactly as it would
        // see a wave zombie whose chunk is not loaded.
        data.mobs.add(frozen);

        // A loaded wave zombie that gets discarded must stop counting at once.
        Zombie unloaded = zombie(helper, 3, 3);
        unloaded.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
        data.mobs.add(unloaded.m_20148_());
        // One ordinary tick runs before the discard, so "kept" shows the untracked UUID surviving
        // a normal pass.
        BloodMoon.tick(level);
        boolean kept = data.mobs.contains(frozen);
        // No tick runs between the discard and the check, so the zombie must leave the tracked set
        // as part of the discard itself.
        unloaded.m_146870_();
        boolean forgottenAtOnce = !data.mobs.contains(unloaded.m_20148_());

        // The unloaded one still counts after a long while.
        for (int i = 0; i < 100; i++) {
            BloodMoon.tick(level);
        }
        boolean stillKept = data.mobs.contains(frozen);

        // One of tonight's zombies joins the level again.
        Zombie reloaded = zombie(helper, 11, 3);
        reloaded.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
        // Tagging the zombie with the current moonDay marks it as one of tonight's zombies, so
        // onJoin has to track it again.
        reloaded.getPersistentData().m_128356_("zenrovel_bloodmoon_day", data.moonDay);
        BloodMoon.onJoin(new EntityJoinLevelEvent(reloaded, level, true));

        // A zombie left over from an older moon is not tonight's.
        Zombie strayed = zombie(helper, 11, 11);
        strayed.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
        // moonDay - 7 marks a zombie from an earlier moon, which onJoin must not add to tonight's
        // count.
        strayed.getPersistentData().m_128356_("zenrovel_bloodmoon_day", data.moonDay - 7L);
        BloodMoon.onJoin(new EntityJoinLevelEvent(strayed, level, true));

        // The player leaves before any assertion, because a failing assertion throws and would
        // otherwise leave the player in the level.
        leave(helper, player);
        helper.m_246336_(kept, "A wave zombie that is only not loaded was forgotten at once");
        helper.m_246336_(forgottenAtOnce, "A discarded wave zombie still counts");
        helper.m_246336_(stillKept,
                "A wave zombie that stayed unloaded for over a minute was forgotten "
                + "(the cap would break when it comes back)");
        helper.m_246336_(data.mobs.contains(reloaded.m_20148_()) && !data.mobs.contains(strayed.m_20148_()),
                "Loaded again: tonight's counts " + data.mobs.contains(reloaded.m_20148_())
                        + ", an earlier moon's counts " + data.mobs.contains(strayed.m_20148_()));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_cap")
    public static void bloodMoonCapCutsThePlainZombiesNotTheSpecials(GameTestHelper helper) {
        setup(helper);

        List<BloodMoonWaves.Spawn> wave = BloodMoonWaves.compose(1, 6, RandomSource.m_216335_(3L));
        // Specials are the spawns with a null role. With seed 3 and these arguments, compose must
        // give 8 of them, listed first and led by a Brute.
        int specials = (int) wave.stream().filter(s -> s.role() == null).count();
        helper.m_246336_(wave.get(0).type() == ModEntities.BRUTE.get()
                        && specials == 8
                        && wave.subList(0, specials).stream().allMatch(s -> s.role() == null),
                "The specials don't come first: " + waveSummary(wave));

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);

        int cap = SZConfig.BLOOD_MOON_MAX_ZOMBIES.get();

        BloodMoon.testSpawnMin = 3.0;
        BloodMoon.testSpawnMax = 7.0;
        BloodMoon.forceStart(level);
        BloodMoonData data = BloodMoonData.get(level);
        data.moons = 0;
        data.wave = 5;
        data.waveSize = 20;
        // The wave start is set 10 000 ticks back, and waveAfter == 6 below checks that this one
        // tick moved the wave from 5 to 6.
        data.waveStart = level.m_46467_() - 10_000L;

        // Only four slots left under the cap: the next wave must fill them
        // with specials, not with plain zombies.
        for (int i = 0; i < cap - 4; i++) {
            data.track(UUID.randomUUID(), player.m_20148_());
        }

        BloodMoon.tick(level);
        int waveAfter = data.wave;

        List<Mob> came = level.m_6443_(Mob.class,
                arenaBox(helper).m_82400_(16.0),
                m -> m.getPersistentData().m_128471_("zenrovel_bloodmoon"));

        String names = came.stream().map(m -> m.m_6095_().m_20675_())
                .collect(Collectors.joining(", "));

        // Everything the wave brought is discarded before the assertions, so no spawned mob
        // outlives a failing test.
        came.forEach(Entity::m_146870_);
        leave(helper, player);

        // The wave must bring at least one mob and no more than the four free slots.
        helper.m_246336_(waveAfter == 6 && !came.isEmpty() && came.size() <= 4,
                "Wave " + waveAfter + " brought " + came.size() + ": " + names
                        + " why=" + BloodMoon.lastSpawnFailure);
        helper.m_246336_(came.stream().noneMatch(m -> m.m_6095_() == EntityType.f_20501_),
                "The cap let plain zombies in before the specials: " + names);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_spawn")
    public static void bloodMoonBedStillSetsTheSpawnPoint(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);
        bed(helper, 7, 9);

        BloodMoon.forceStart(level);

        // Sleeping is refused under the Blood Moon, but the bed still sets
        // the spawn point.
        BlockPos head = helper.m_177449_(new BlockPos(7, 2, 10));
        // The head position is passed one block past the bed's given coordinates.
        Either<Player.BedSleepingProblem, Unit> slept = player.m_7720_(head);
        BlockPos spawn = player.m_8961_();
        boolean overworld = player.m_8963_() == Level.f_46428_;

        leave(helper, player);

        // The refusal must be OTHER_PROBLEM in particular, not just any refusal.
        helper.m_246336_(slept.left().orElse(null) == Player.BedSleepingProblem.OTHER_PROBLEM,
                "Could sleep under the Blood Moon: " + slept);
        // The spawn must be the exact head position passed in above, and it must be in the
        // overworld.
        helper.m_246336_(head.equals(spawn) && overworld,
                "The bed did not set the spawn point: " + spawn);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_bm_storm")
    public static void bloodMoonDayNoSleepingThroughAStorm(GameTestHelper helper) {
        setup(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);
        bed(helper, 7, 9);
        BloodMoonData.get(level).moonDay = -1L;

        // Midday of the first Blood Moon day, in a thunderstorm.
        level.m_8615_(SZConfig.BLOOD_MOON_FIRST_DAY.get() * 24000L + 6000L);
        level.m_46465_();
        level.m_8606_(0, 6000, true, true);
        // Rain and thunder are both forced to full strength, and the sleep check runs after a
        // 5-tick delay, so the storm's darkness applies when sleeping is tried.
        level.m_46734_(1.0F);
        level.m_46707_(1.0F);

        helper.m_177127_(5L, () -> {
            boolean dark = !level.m_46461_();
            Either<Player.BedSleepingProblem, Unit> slept =
                    player.m_7720_(helper.m_177449_(new BlockPos(7, 2, 10)));

            // Put the weather and the time back before leaving.
            level.m_8606_(6000, 0, false, false);
            level.m_46734_(0.0F);
            level.m_46707_(0.0F);
            level.m_8615_(18000L);
            level.m_46465_();

            leave(helper, player);

            helper.m_246336_(dark, "The storm did not make it dark enough to sleep");
            helper.m_246336_(slept.left().orElse(null) == Player.BedSleepingProblem.OTHER_PROBLEM,
                    "Slept the Blood Moon's day away in a storm: " + slept);
            helper.m_177412_();
        });
    }

}
