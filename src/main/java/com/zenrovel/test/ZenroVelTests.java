package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.ClimbingMoveControl;
import com.zenrovel.ai.ClimbingNavigation;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.DigPlanner;
import com.zenrovel.ai.Hearing;
import com.zenrovel.ai.PortalGuard;
import com.zenrovel.ai.Portals;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.ai.Vehicles;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.goal.EatGoal;
import com.zenrovel.ai.path.CachingWalkNodeEvaluator;
import com.zenrovel.ai.path.PathBudget;
import com.zenrovel.ai.path.PathMemory;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.DefenceData;
import com.zenrovel.defence.Masons;
import com.zenrovel.defence.VillagerWalls;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.AcidGlob;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.BruteNavigation;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.entity.MutantHeadEntity;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.entity.Shooters;
import com.zenrovel.entity.SpitterZombie;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.entity.goal.ArcherShootGoal;
import com.zenrovel.entity.goal.BruteThrowGoal;
import com.zenrovel.entity.goal.EmergeGoal;
import com.zenrovel.entity.goal.MutantBoneRipGoal;
import com.zenrovel.entity.goal.MutantChargeGoal;
import com.zenrovel.entity.goal.MutantDevourGoal;
import com.zenrovel.entity.goal.MutantGrabGoal;
import com.zenrovel.entity.goal.MutantMeleeGoal;
import com.zenrovel.entity.goal.MutantRoarGoal;
import com.zenrovel.entity.goal.MutantSlamGoal;
import com.zenrovel.entity.goal.MutantThrowGoal;
import com.zenrovel.entity.goal.ScoutGoal;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.event.CrowWatch;
import com.zenrovel.event.LavaWatch;
import com.zenrovel.event.ModDays;
import com.zenrovel.event.TowerWatch;
import com.zenrovel.fort.CopperPlates;
import com.zenrovel.fort.DecoyDummy;
import com.zenrovel.fort.DoorBar;
import com.zenrovel.fort.DoorBars;
import com.zenrovel.fort.Dummies;
import com.zenrovel.fort.FortBlasts;
import com.zenrovel.fort.FortConvert;
import com.zenrovel.fort.FortIndex;
import com.zenrovel.fort.FortWear;
import com.zenrovel.fort.IceGolems;
import com.zenrovel.fort.KegBlast;
import com.zenrovel.fort.LegacyFortEntity;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.fort.block.BarricadeBlockEntity;
import com.zenrovel.fort.block.BearTrapBlock;
import com.zenrovel.fort.block.BearTrapBlockEntity;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.ResonatorBlock;
import com.zenrovel.fort.block.StakesBlock;
import com.zenrovel.fort.block.WallShieldBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.horde.Emerge;
import com.zenrovel.horde.Fallen;
import com.zenrovel.horde.HordeArrows;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.horde.MutantLeap;
import com.zenrovel.horde.Packs;
import com.zenrovel.horde.Volley;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.CrystalBlast;
import com.zenrovel.hunter.Headshots;
import com.zenrovel.hunter.HolyWater;
import com.zenrovel.hunter.HunterArrow;
import com.zenrovel.hunter.Lawnmower;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.hunter.SculkLink;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.hunter.SoulBrazier;
import com.zenrovel.hunter.SoulBurn;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.liza.Liza;
import com.zenrovel.merc.ArmsSkills;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.Friends;
import com.zenrovel.merc.Hype;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.Sappers;
import com.zenrovel.merc.Standards;
import com.zenrovel.merc.Taekwondo;
import com.zenrovel.merc.WayHome;
import com.zenrovel.merc.goal.CrossbowGoal;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.merc.goal.GuardMeleeGoal;
import com.zenrovel.merc.goal.HuntMercenaryGoal;
import com.zenrovel.merc.goal.MarkHealerGoal;
import com.zenrovel.merc.goal.MedicGoal;
import com.zenrovel.merc.goal.MercPatrolGoal;
import com.zenrovel.merc.goal.MercPostGoal;
import com.zenrovel.music.BloodMoonScores;
import com.zenrovel.music.BloodMoonSequencer;
import com.zenrovel.music.BloodMoonTracks;
import com.zenrovel.music.BloodMoonTunes;
import com.zenrovel.nest.MineSurveyor;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowHollow;
import com.zenrovel.nest.crow.CrowScare;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.farm.Garden;
import com.zenrovel.nest.farm.Infirmary;
import com.zenrovel.nest.farm.Kennel;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.farm.RoomDoors;
import com.zenrovel.nest.farm.Stable;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.hq.MapSketch;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.learn.KegShotGoal;
import com.zenrovel.nest.learn.LaneGoal;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.nest.learn.TrampleStakesGoal;
import com.zenrovel.nest.raid.MortarSpot;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidMortar;
import com.zenrovel.nest.scout.Scouts;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.HandWork;
import com.zenrovel.nest.village.Handover;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.Settlers;
import com.zenrovel.nest.village.VillageDefence;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.network.ShakePacket;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModTags;
import com.zenrovel.reward.Hero;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.CaptainDash;
import com.zenrovel.warrior.CaptainDefence;
import com.zenrovel.warrior.CaptainLeap;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.Parry;
import com.zenrovel.warrior.ShieldBash;
import com.zenrovel.warrior.goal.SwordGoal;
import com.zenrovel.world.DifficultyLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * GameTests for the smart zombie AI. Most zombies here are given their prey (setTarget) and the
 * behaviour under test is how they act on it: through walls, up towers and across gaps.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    private static final String ARENA = "arena";

    /** A zombie breaks through the hut wall to reach prey inside. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_break", m_177042_ = 900)
    public static void breaksThroughWallToReachPrey(GameTestHelper h) {
        // Every test calls its setup helper first, so each arena starts from the same base state.
        setup(h);
        // Hut walls plus a roof at y 4.
        for (int x = 9; x <= 13; x++) for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) {
            // The walls stand on the hut's outline at y 2 and 3, and the roof covers the whole 5x5
            // square at y 4, so the villager inside is fully enclosed.
            if (isHutWall(x, z) || y == 4) {
                h.m_177107_(x, y, z, Blocks.f_50705_);
            }
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        // The zombie starts at x 3, outside the hut on the villager's row, so a wall block always
        // stands between them.
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The zombie did not break into the hut" + describe(h, zombie)));
    }

    /** A zombie builds a scaffold up to prey out of reach on a pillar. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_pillar", m_177042_ = 900)
    public static void buildsPillarUpToPrey(GameTestHelper h) {
        setup(h);
        // The pillar is four blocks tall (y 2 to 5), so the villager at y 6 stands on its top and
        // is out of reach from the ground.
        for (int y = 2; y <= 5; y++) h.m_177107_(8, y, 8, Blocks.f_50080_);
        // The villager stands on top of the pillar.
        Villager villager = h.m_177321_(EntityType.f_20492_, 8, 6, 8);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(villager);
        // At least three scaffold blocks are required, so reaching the villager any other way does
        // not pass this test.
        h.m_177361_(() -> h.m_246336_(
                count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) >= 3 && wasAttacked(villager),
                "The zombie did not climb up to its prey" + describe(h, zombie)
                        + " scaffold=" + count(h, ModBlocks.ROTTEN_SCAFFOLD.get())
                        + " villager removed=" + villager.m_213877_() + " hp=" + villager.m_21223_()
                        + " at " + villager.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()));
    }

    /** A zombie gets across a lava moat to reach prey. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_bridge", m_177042_ = 900)
    public static void bridgesOverLava(GameTestHelper h) {
        setup(h);
        // The lava strip is three blocks wide (x 7 to 9) and runs the full arena length (z 1 to
        // 14), so there is no way around it. Stone is laid underneath so the lava has a floor.
        for (int x = 7; x <= 9; x++) for (int z = 1; z <= 14; z++) {
            h.m_177107_(x, 0, z, Blocks.f_50069_);
            h.m_177107_(x, 1, z, Blocks.f_49991_);
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The zombie did not get across the lava" + describe(h, zombie)));
    }

    /** A zombie with no target comes over to a noise. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_hearing", m_177042_ = 400)
    public static void comesToCheckOutANoise(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 2, 2);
        // The noise is the centre of the block at relative (13, 2, 13), which is the opposite
        // corner from the zombie at (2, 2).
        Vec3 noise = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 13)));
        // The noise is emitted a few ticks in, after the zombie has spawned, so it is there to
        // hear it. The zombie has no target, so only the noise can draw it across.
        h.m_177306_(5, () -> Hearing.emit(h.m_177100_(), noise, 24, null));
        // The check is a squared distance, so 9 means within 3 blocks of the noise.
        h.m_177361_(() -> h.m_246336_(
                zombie.m_20238_(noise) < 9,
                "The zombie did not come to the noise" + describe(h, zombie)));
    }

    /** A zombie that has a target calls its horde mates. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_horde", m_177042_ = 400)
    public static void hordeAnswersTheCall(GameTestHelper h) {
        setup(h);
        Player bait = bait(h, 3, 3);
        // The friend spawns far away at (12, 12) and never gets a target. Only the caller's horde
        // call can bring it within 5 blocks of the bait (25 is the squared distance).
        Zombie friend = zombie(h, 12, 12);
        Zombie caller = zombie(h, 6, 3);
        caller.m_6710_(bait);
        h.m_177361_(() -> h.m_246336_(
                friend.m_20280_(bait) < 25.0,
                "The other zombie did not answer the horde call" + describe(h, friend)));
    }

    /** After losing sight of prey a zombie keeps searching the last known spot instead of wandering off. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_memory", m_177042_ = 400)
    public static void searchesWherePreyWasLastSeen(GameTestHelper h) {
        setup(h);
        Player bait = bait(h, 12, 12);
        // The bait's position is saved before it is moved, so this is the spot the zombie last saw
        // it.
        Vec3 seenAt = bait.m_20182_();
        Zombie zombie = zombie(h, 2, 2);
        zombie.m_6710_(bait);
        // After 20 ticks the zombie has had time to see its prey. The bait is then lifted 60
        // blocks up and the target is cleared, so only the zombie's memory of the spot can keep it
        // there.
        h.m_177306_(20, () -> {
            // The prey slips out of sight, far above the roof.
            bait.m_6034_(seenAt.f_82479_, seenAt.f_82480_ + 60, seenAt.f_82481_);
            zombie.m_6710_(null);
        });
        // Requiring more than 25 ticks means the check cannot pass before the prey vanished at
        // tick 20. It only passes once the zombie has been near the spot after the target was
        // dropped.
        h.m_177361_(() -> h.m_246336_(
                h.m_177436_() > 25 && zombie.m_20238_(seenAt) < 9.0,
                "The zombie gave up instead of searching" + describe(h, zombie)));
    }

    /** A zombie hears a block being broken nearby and comes to check it out. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_hearing_event", m_177042_ = 400)
    public static void hearsABlockBeingBroken(GameTestHelper h) {
        setup(h);
        BlockPos stone = new BlockPos(12, 2, 12);
        h.m_177245_(stone, Blocks.f_50069_);
        Zombie zombie = zombie(h, 4, 4);
        // The block is broken at tick 5, once the zombie exists. The breaking itself must be the
        // only thing that draws the zombie over.
        h.m_177306_(5, () -> h.m_177434_(stone));
        Vec3 noise = Vec3.m_82539_(h.m_177449_(stone));
        h.m_177361_(() -> h.m_246336_(zombie.m_20238_(noise) < 9.0,
                "The zombie did not hear the block break" + describe(h, zombie)));
    }

    /** A pack surrounds its prey instead of all taking the shortest path and blocking each other. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_flank", m_177042_ = 300)
    public static void packSurroundsItsPrey(GameTestHelper h) {
        setup(h);
        // Open ground; the bait stands at the far side.
        Player bait = bait(h, 13, 8);
        // Three zombies start close together on the same side, so without flanking they would all
        // take the same line.
        List<Zombie> pack = List.of(zombie(h, 3, 8), zombie(h, 2, 6), zombie(h, 2, 10));
        pack.forEach(z -> z.m_6710_(bait));
        // This only checks that some zombie switched to flanking, not where each one ended up.
        h.m_177361_(() -> h.m_246336_(
                pack.stream().anyMatch(z -> ZombieMind.get(z).flanking),
                "Nobody tried to flank" + describe(h, pack.get(1))));
    }

    /** An iron-block wall is beyond the zombie's strength - it does not get into the hut. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_iron", m_177042_ = 500)
    public static void ironWallsHold(GameTestHelper h) {
        setup(h);
        // Same hut as in the wall-breaking test, built of iron blocks.
        for (int x = 9; x <= 13; x++) for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) {
            if (isHutWall(x, z) || y == 4) {
                h.m_177107_(x, y, z, Blocks.f_50075_);
            }
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        // The check runs at a fixed tick instead of succeeding as soon as it can. The test has to
        // prove that nothing broke during the whole wait.
        h.m_177127_(400, () -> {
            // 57 is the number of iron blocks in the hut as built above. Any lower count means the
            // zombie broke one.
            h.m_246336_(count(h, Blocks.f_50075_) == 57 && !wasAttacked(villager),
                    "The zombie broke an iron wall" + describe(h, zombie));
            h.m_177412_();
        });
    }

    /** Scaffold placed by a zombie schedules its own crumbling. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_scaffold")
    public static void scaffoldCrumblesByItself(GameTestHelper h) {
        setup(h);
        Zombie builder = zombie(h, 3, 3);
        BlockPos pos = h.m_177449_(new BlockPos(7, 2, 7));
        // The scaffold is placed directly, without any AI running, so this only tests that placing
        // it schedules a block tick.
        h.m_246336_(Scaffolding.place(h.m_177100_(), pos, builder), "Could not place scaffold");
        h.m_246336_(h.m_177100_().m_183326_().m_183582_(pos, ModBlocks.ROTTEN_SCAFFOLD.get()),
                "Scaffold will never crumble");
        h.m_177412_();
    }

    /** A zombie tunnels under obsidian walls to reach a villager inside. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel", m_177042_ = 1200)
    public static void tunnelsUnderObsidianWalls(GameTestHelper h) {
        setup(h);
        // The arena is built only once its area is loaded, so the block edits and spawns land in
        // the level.
        whenLoaded(h, () -> {
            Villager villager = obsidianBox(h, false);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            // The box is 27 obsidian blocks minus the two hollow blocks in the middle column, so
            // 25. The count staying at 25 proves the zombie dug under the box and did not break
            // through it.
            h.m_177361_(() -> h.m_246336_(
                    wasAttacked(villager) && count(h, Blocks.f_50080_) == 25,
                    "The zombie did not dig its way in" + describe(h, zombie)));
        });
    }

    /** With obsidian under the villager's floor as well, the box is safe. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_sealed", m_177042_ = 800)
    public static void sealedObsidianBoxIsSafe(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            Villager villager = obsidianBox(h, true);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            h.m_177127_(700, () -> {
                // The sealed box has one more block under the villager, so 26. The count must stay
                // at 26, and the villager must be unhurt, right up to tick 700.
                h.m_246336_(!wasAttacked(villager) && count(h, Blocks.f_50080_) == 26,
                        "The zombie got into a sealed box" + describe(h, zombie));
                h.m_177412_();
            });
        });
    }

    /** The tunnel also works when the surface is a dirt path. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_path", m_177042_ = 1200)
    public static void tunnelsFromADirtPath(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The surface block here differs from the dirt beneath it, so the zombie must also dig
            // through the top layer.
            Villager villager = obsidianBox(h, false, Blocks.f_50493_, Blocks.f_152481_);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                    "The zombie did not dig in from a dirt path" + describe(h, zombie)));
        });
    }

    /** Digging through deepslate is slow, but the zombie keeps at it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_slow", m_177042_ = 2400)
    public static void tunnelsThroughHardStone(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Deepslate is used for the surface as well as the ground below it, so every block dug
            // is slow. That is why the time limit is 2400 ticks.
            Villager villager = obsidianBox(h, false, Blocks.f_152550_, Blocks.f_152550_);
            Zombie zombie = zombie(h, 4, 8);
            zombie.m_6710_(villager);
            h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                    "The zombie gave up digging through deepslate" + describe(h, zombie)));
        });
    }

    /** A zombie digs under a wall it cannot jump over. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_wall", m_177042_ = 1200)
    public static void tunnelsUnderAWallItCannotJump(GameTestHelper h) {
        setup(h);
        fillGround(h, Blocks.f_50493_, Blocks.f_50493_);
        // The wall runs the full arena length at x 8, so the zombie cannot walk around it.
        for (int z = 1; z <= 14; z++) {
            h.m_177107_(8, 2, z, Blocks.f_152554_); // wall between the zombie and the villager
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(villager);
        // The wall still has all 14 blocks, so the zombie got through underneath it, not through
        // the wall.
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager)
                        && count(h, Blocks.f_152554_) == 14,
                "The zombie did not get under the wall" + describe(h, zombie)));
    }

    /** With mobGriefing turned off mid-tunnel, the zombie stops digging. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_tunnel_griefing", m_177042_ = 1200)
    public static void tunnelStopsWhenMobGriefingIsTurnedOff(GameTestHelper h) {
        setup(h);
        Villager villager = obsidianBox(h, false, Blocks.f_50493_, Blocks.f_50493_);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(villager);
        // These are one-element arrays so the tick lambdas can change them.
        long[] switchedOffAt = {-1};
        int[] dirtLeft = {0};
        h.m_177423_(() -> {
            // The game rule is switched off only once, on the first tick the zombie is tunnelling.
            if (switchedOffAt[0] >= 0) return;
            if (ZombieMind.get(zombie).siegeActivity != ZombieMind.Activity.TUNNEL) return;
            h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(false, h.m_177100_().m_7654_());
            switchedOffAt[0] = h.m_177436_();
            // The dirt left at the moment of the switch is the baseline for the final check.
            dirtLeft[0] = countIn(h, Blocks.f_50493_, -2, 1);
        });
        h.m_177361_(() -> {
            // Until this holds, the check fails and is retried, so the test keeps waiting instead
            // of failing early.
            h.m_246336_(switchedOffAt[0] >= 0 && h.m_177436_() > switchedOffAt[0] + 300,
                    "Waiting for the tunnel to start");
            // Well after the switch: at most one more block dug and the villager untouched.
            h.m_246336_(countIn(h, Blocks.f_50493_, -2, 1) >= dirtLeft[0] - 1 && !wasAttacked(villager),
                    "The zombie kept digging with mobGriefing off" + describe(h, zombie));
        });
    }

    /** Fills x and z 1..14 from y -2 to 1 with the ground block, the top layer (y 1) with the surface block. */
    private static void fillGround(GameTestHelper h, Block ground, Block surface) {
        // y 1 gets the surface block and y -2 to 0 get the ground block, so the ground is four
        // layers deep.
        for (int x = 1; x <= 14; x++) for (int z = 1; z <= 14; z++) for (int y = -2; y <= 1; y++) {
            h.m_177107_(x, y, z, y == 1 ? surface : ground);
        }
    }

    /**
     * Fresh dirt ground with a 3x3 obsidian box at relative (9..11, 2..4, 7..9), hollow in the middle
     * column below the roof, and a villager inside. {@code sealed} also puts obsidian under the villager.
     */
    private static Villager obsidianBox(GameTestHelper h, boolean sealed) {
        return obsidianBox(h, sealed, Blocks.f_50493_, Blocks.f_50493_);
    }

    private static Villager obsidianBox(GameTestHelper h, boolean sealed, Block ground, Block surface) {
        fillGround(h, ground, surface);
        for (int x = 9; x <= 11; x++) for (int z = 7; z <= 9; z++) for (int y = 2; y <= 4; y++) {
            // The condition skips only x 10, z 8 at y 2 and 3. That leaves the space where the
            // villager stands and keeps the roof whole.
            if (y == 4 || x != 10 || z != 8) {
                h.m_177107_(x, y, z, Blocks.f_50080_);
            }
        }
        // Sealing fills the block the villager stands on, so there is no dirt left to tunnel up
        // through into the box.
        if (sealed) h.m_177107_(10, 1, 8, Blocks.f_50080_);
        return h.m_177321_(EntityType.f_20492_, 10, 2, 8);
    }

    // ----- Zombie roles -----

    /** A normal zombie breaks the hut door but never the planks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_door", m_177042_ = 900)
    public static void rolesNormalZombieBreaksTheDoorButNotThePlanks(GameTestHelper h) {
        setupRoles(h);
        whenLoaded(h, () -> {
            Villager villager = plankHut(h, true);
            Zombie zombie = zombie(h, 3, 8);
            zombie.m_6710_(villager);
            // 55 is two fewer than the 57 of the full hut. This allows for exactly the door being
            // broken and no planks.
            h.m_177361_(() -> h.m_246336_(
                    wasAttacked(villager) && count(h, Blocks.f_50705_) == 55,
                    "The normal zombie did not get in through the door (or broke planks)" + describe(h, zombie)));
        });
    }

    /** A zombie that cannot get in (planks) calls a breaker over. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_help", m_177042_ = 1000)
    public static void rolesStuckZombieCallsABreaker(GameTestHelper h) {
        setupRoles(h);
        plankHut(h, false);
        Player bait = bait(h, 11, 8);
        Zombie normal = zombie(h, 6, 8);
        normal.m_6710_(bait);
        // The breaker starts far off at (3, 13) with no target, so it only comes if the stuck
        // zombie calls it.
        Zombie breaker = zombieWith(h, 3, 13, new net.minecraft.world.item.ItemStack(Items.f_42428_));
        // Any block count below 57 passes, so it does not matter which zombie broke in.
        h.m_177361_(() -> h.m_246336_(
                count(h, Blocks.f_50705_) < 57,
                "Nobody broke into the hut" + describe(h, normal) + describe(h, breaker)));
    }

    /** A diamond miner cuts obsidian a normal zombie can never touch. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_diamond", m_177042_ = 2400)
    public static void rolesDiamondMinerBreaksObsidian(GameTestHelper h) {
        setupRoles(h);
        // The box is sealed, so there is no way in except by breaking obsidian.
        Villager villager = obsidianBox(h, true);
        Zombie miner = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(Items.f_42390_));
        miner.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The diamond miner did not break in" + describe(h, miner)));
    }

    /** A stone pickaxe is NOT good enough on obsidian. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_stone_pick", m_177042_ = 800)
    public static void rolesStonePickaxeCannotBreakObsidian(GameTestHelper h) {
        setupRoles(h);
        Villager villager = obsidianBox(h, true);
        Zombie miner = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(Items.f_42427_));
        miner.m_6710_(villager);
        h.m_177127_(700, () -> {
            // The 26 obsidian blocks of the sealed box must all remain at tick 700.
            h.m_246336_(!wasAttacked(villager) && count(h, Blocks.f_50080_) == 26,
                    "A stone pickaxe broke obsidian" + describe(h, miner));
            h.m_177412_();
        });
    }

    /** A digger tunnels into the obsidian box. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_digger", m_177042_ = 1200)
    public static void rolesDiggerTunnelsIntoTheBox(GameTestHelper h) {
        setupRoles(h);
        whenLoaded(h, () -> {
            Villager villager = obsidianBox(h, false);
            Zombie digger = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(Items.f_42421_));
            digger.m_6710_(villager);
            h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                    "The digger did not tunnel in" + describe(h, digger)));
        });
    }

    /** A Builder's scaffolding actually serves the zombies behind it: they climb the stairs up to prey. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_stairs", m_177042_ = 1200)
    public static void rolesBuilderMakesStairsForTheHorde(GameTestHelper h) {
        setupRoles(h);
        platform(h);
        Villager villager = sturdyVillager(h, 11, 5, 8);
        Zombie builder = zombieWith(h, 4, 8, new net.minecraft.world.item.ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
        List<Zombie> horde = List.of(zombie(h, 3, 4), zombie(h, 3, 12));
        builder.m_6710_(villager);
        horde.forEach(z -> z.m_6710_(villager));
        boolean[] climbed = trackClimb(h, horde, 6);
        h.m_177361_(() -> h.m_246336_(climbed[0],
                "No normal zombie climbed up" + describe(h, builder) + describe(h, horde.get(0)) + scaffoldMap(h) + describe(h, horde.get(1))
                        + " builderHand=" + builder.m_21205_()
                        + " villager removed=" + villager.m_213877_() + " hp=" + villager.m_21223_()
                        + " at " + villager.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()));
    }

    /** Tool wear: a pickaxe on its last durability breaks after one block. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_wear", m_177042_ = 800)
    public static void rolesToolWearsOut(GameTestHelper h) {
        setupRoles(h);
        // A two-high stone wall to dig through; the villager on its far side.
        for (int z = 1; z <= 14; z++) {
            h.m_177107_(8, 2, z, Blocks.f_50069_);
            h.m_177107_(8, 3, z, Blocks.f_50069_);
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        ItemStack pickaxe = new ItemStack(Items.f_42422_);
        // The damage is set one below the tool's maximum, so the next use breaks it.
        pickaxe.m_41721_(pickaxe.m_41776_() - 1); // one hit from breaking
        Zombie miner = zombieWith(h, 4, 8, pickaxe);
        miner.m_6710_(villager);
        // The wall has 2 x 14 = 28 stone blocks, and 27 means exactly one was dug before the
        // pickaxe broke.
        h.m_177361_(() -> h.m_246336_(
                miner.m_21205_().m_41619_() && countIn(h, Blocks.f_50069_, 2, 3) == 27,
                "The worn pickaxe did not break after one block" + describe(h, miner)));
    }

    /** Spawn-gear rolls match the expected specialist and builder rates. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_roles_balance")
    public static void rolesSpawnRatesMatchTheBalance(GameTestHelper h) {
        setupRoles(h);
        // A fixed seed makes the rolled shares repeatable from run to run.
        RandomSource random = RandomSource.m_216335_(42L);
        checkSpecialists(h, random, Difficulty.EASY, 0, 35.0);
        checkSpecialists(h, random, Difficulty.NORMAL, 0, 45.0);
        checkSpecialists(h, random, Difficulty.NORMAL, 30, 60.0);
        checkSpecialists(h, random, Difficulty.HARD, 100, 70.0);
        int builders = 0;
        int specialists = 0;
        // 4000 rolls keep the random spread of the builder share well inside the 3-point
        // allowance.
        for (int i = 0; i < 4000; i++) {
            // The first days wield no diamond, however high the difficulty.
            Roles.Loadout early = Roles.roll(random, Difficulty.HARD, i % 5, true);
            h.m_246336_(early.tier() != Roles.Tier.DIAMOND, "A diamond tool in the first days");
            Roles.Loadout late = Roles.roll(random, Difficulty.NORMAL, 20, true);
            if (late.role() != Role.NORMAL) {
                specialists++;
                if (late.role() == Role.BUILDER) builders++;
            }
        }
        // The share is taken among specialists only. For example, 90 builders out of 600
        // specialists is 15%.
        double builderShare = 100.0 * builders / specialists;
        h.m_246336_(Math.abs(builderShare - 15.0) < 3.0,
                "Builders are " + builderShare + "% of specialists, expected 15%");
        h.m_177412_();
    }

    /** In classic mode the dig planner never plans a route over laid floors. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_classic_planner", m_177042_ = 100)
    public static void classicPlannerNeverLaysFloors(GameTestHelper h) {
        setup(h);
        platform(h); // same ledge the Builder test climbs
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 5, 8);
        Zombie zombie = zombie(h, 4, 8);
        List<Zombie> others = List.of(zombie(h, 3, 6), zombie(h, 3, 10));
        // The route is planned directly after 10 ticks, without any AI tick. The other zombies are
        // there only so the level looks like the Builder test.
        h.m_177306_(10, () -> {
            LongOpenHashSet localNavBlocked = new LongOpenHashSet();
            List<BlockPos> route = DigPlanner.findRoute(zombie,
                    BlockPos.m_274446_(villager.m_20182_().m_82520_(0, 0.5, 0)), localNavBlocked, true);
            // A null route, meaning no route was found, also passes.
            h.m_246336_(route == null || layFloors(h, route).isEmpty(),
                    "Classic mode planned stairs or bridges: " + route + others.size());
            h.m_177412_();
        });
    }

    // --- Roles: where a stair is needed, somebody builds it ----------------

    /** With breaking off, the builder still lays the stairs, and the normal
     *  zombies of the horde climb up them. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_roles_stairs_no_breaking", m_177042_ = 1200
    )
    public static void rolesBuilderBuildsForTheHordeEvenWithBreakingOff(GameTestHelper h) {
        setupRoles(h);
        // This is set after setupRoles, so the test runs with breaking off.
        SZConfig.testBreaking = false;
        platform(h);
        Villager target = sturdyVillager(h, 11, 5, 8);
        Zombie builder = zombieWith(h, 4, 8, new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
        List<Zombie> horde = List.of(zombie(h, 3, 4), zombie(h, 3, 12));
        builder.m_6710_(target);
        horde.forEach(z -> z.m_6710_(target));

        boolean[] upstairs = trackClimb(h, horde, 6);
        h.m_177361_(() -> h.m_246336_(upstairs[0],
                "No normal zombie climbed up with breaking off"
                        + describe(h, builder) + describe(h, horde.get(0)) + describe(h, horde.get(1))
                        + scaffoldMap(h) + " scaffold=" + count(h, ModBlocks.ROTTEN_SCAFFOLD.get())));
    }

    /** Stairs up a thin tower: no step lays a block in the way of an earlier
     *  step, and the horde climbs them. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_roles_tower_stairs", m_177042_ = 1600
    )
    public static void rolesStairsToAThinTowerDoNotBlockThemselves(GameTestHelper h) {
        setupRoles(h);
        for (int y = 2; y <= 6; y++) {
            h.m_177107_(8, y, 8, Blocks.f_50493_);
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            h.m_177245_(new BlockPos(8, 7, 8).m_121945_(d), Blocks.f_50375_);
        }
        Villager target = sturdyVillager(h, 8, 7, 8);
        Zombie builder = zombieWith(h, 9, 8, new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 32));
        List<Zombie> horde = List.of(zombie(h, 12, 5), zombie(h, 12, 11));

        // Check the route the planner picks: no block laid for a step may fill
        // the cell of an earlier step, or one of the two cells above it.
        h.m_177306_(10L, () -> {
            List<BlockPos> route = DigPlanner.findRoute(builder,
                    BlockPos.m_274446_(target.m_20182_().m_82520_(0, 0.5, 0)), new LongOpenHashSet(), false);
            h.m_246336_(route != null, "No stairs found up the tower");
            List<BlockPos> floors = layFloors(h, route);
            for (int i = 1; i < route.size(); i++) {
                BlockPos prev = route.get(i - 1);
                BlockPos cell = route.get(i);
                BlockPos laid = null;
                // A step is a pillar step when it keeps x and z and only rises. The builder then
                // lays a block in the cell it just left, so the laid block is prev itself.
                boolean pillar = prev.m_123341_() == cell.m_123341_() && prev.m_123343_() == cell.m_123343_()
                        && cell.m_123342_() > prev.m_123342_();
                if (pillar) {
                    laid = prev;
                } else if (floors.contains(cell.m_7495_())) {
                    laid = cell.m_7495_();
                }
                if (laid == null) {
                    continue;
                }
                // For a pillar step, the route stops one entry short, at i - 1, because entry i -
                // 1 is prev, the very cell being filled. Comparing against it would always fail.
                // For other steps, every earlier entry is checked. A laid block may not be an
                // earlier cell or either of the two cells above it, since a zombie needs two clear
                // cells of headroom.
                for (int j = 0; j < (pillar ? i - 1 : i); j++) {
                    BlockPos done = route.get(j);
                    h.m_246336_(!laid.equals(done) && !laid.equals(done.m_7494_()) && !laid.equals(done.m_6630_(2)),
                            "Step " + i + " lays a block in the way of step " + j + ": " + route);
                }
            }
            builder.m_6710_(target);
            horde.forEach(z -> z.m_6710_(target));
        });

        boolean[] upstairs = trackClimb(h, horde, 7);
        h.m_177361_(() -> h.m_246336_(upstairs[0],
                "No normal zombie climbed the stairs"
                        + describe(h, builder) + describe(h, horde.get(0)) + " scaffold=" + count(h, ModBlocks.ROTTEN_SCAFFOLD.get())));
    }

    // --- The Brute: ramming, slabs, lava, towers, the little zombie --------

    /** The Brute rams a hole through a stone wall and gets at the villager
     *  behind it. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_ram", m_177042_ = 900
    )
    public static void bruteRamsThroughAStoneWall(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50069_, 5);
        Villager prey = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 3, 2, 8);
        brute.setHasImp(false);
        brute.m_6710_(prey);

        // Out of the 56 wall blocks in rows 2 to 5, the count must drop to 52 or lower, so at
        // least 4 blocks must be gone. The villager must also have been hit, which shows the hole
        // led through.
        h.m_177361_(() -> h.m_246336_(countIn(h, Blocks.f_50069_, 2, 5) <= 52 && wasAttacked(prey),
                "The Brute did not ram its way through" + describe(h, brute)
                        + " stone=" + countIn(h, Blocks.f_50069_, 2, 5)));
    }

    /** Obsidian stuns the Brute and stays whole. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_stun", m_177042_ = 900
    )
    public static void bruteIsStunnedByObsidian(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50080_, 5);
        Villager prey = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 3, 2, 8);
        brute.setHasImp(false);
        brute.m_6710_(prey);

        boolean[] wasStunned = {false};
        // Holder arrays let the tick lambdas change a flag. The |= latches it, so a stun seen on
        // any single tick counts even if the Brute has recovered by the end.
        h.m_177423_(() -> wasStunned[0] |= brute.isStunned());
        // The wall from rows 2 to 5 across z 1..14 holds 4 × 14 = 56 blocks, so exactly 56 means
        // no obsidian was broken.
        h.m_177361_(() -> h.m_246336_(wasStunned[0] && countIn(h, Blocks.f_50080_, 2, 5) == 56,
                "The Brute was not stunned by obsidian (or broke it)" + describe(h, brute)));
    }

    /** In the open the Brute charges and runs the villager down. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_charge", m_177042_ = 400
    )
    public static void bruteChargesAtPreyInTheOpen(GameTestHelper h) {
        setup(h);
        Villager prey = h.m_177321_(EntityType.f_20492_, 13, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 3, 2, 8);
        brute.setHasImp(false);
        brute.m_6710_(prey);

        boolean[] charged = {false};
        h.m_177423_(() -> charged[0] |= brute.getState() == BruteZombie.State.CHARGING);
        h.m_177361_(() -> h.m_246336_(charged[0] && wasAttacked(prey),
                "The Brute did not run its prey down" + describe(h, brute)));
    }

    /** A villager behind a high wall is out of reach, so the Brute takes the
     *  little zombie and flings it over, and it lands unhurt. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_throw", m_177042_ = 900
    )
    public static void bruteThrowsItsLittleOneOverAWall(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50375_, 6);
        Villager prey = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 4, 2, 8);
        brute.m_6710_(prey);

        // This is the world x of relative column 9, just past the wall. Only a baby zombie
        // standing on the ground beyond it counts as landed.
        double wallX = h.m_177227_(new Vec3(9, 0, 0)).f_82479_;
        AABB area = new AABB(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(15, 12, 15)));
        h.m_177361_(() -> {
            List<Zombie> loose = h.m_177100_().m_6443_(Zombie.class, area,
                    z -> z.m_6162_() && z.m_20096_() && z.m_20185_() > wallX);
            // Full health is required because the little zombie must land unhurt. A fall that
            // deals damage fails here even if it gets over the wall.
            h.m_246336_(!loose.isEmpty() && loose.get(0).m_21223_() >= loose.get(0).m_21233_(),
                    "No little zombie landed behind the wall unhurt" + describe(h, brute) + " imp=" + brute.hasImp());
        });
    }

    /** Losing his little zombie, the Brute scoops up another one nearby. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_reload", m_177042_ = 400
    )
    public static void bruteScoopsUpANewLittleOne(GameTestHelper h) {
        setup(h);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 4, 2, 8);
        brute.setHasImp(false);
        Zombie baby = plainBaby(h, 9, 8);
        h.m_177361_(() -> h.m_246336_(brute.hasImp() && baby.m_213877_(),
                "The Brute did not pick up the little zombie" + describe(h, brute)));
    }

    /** Only a plain little zombie will do - never a named pet or a little one
     *  with a weapon in hand. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_reload_pets", m_177042_ = 400
    )
    public static void bruteLeavesNamedAndArmedLittleOnesAlone(GameTestHelper h) {
        setup(h);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 4, 2, 8);
        brute.setHasImp(false);
        Zombie pet = plainBaby(h, 9, 5);
        pet.m_6593_(Component.m_237113_("Tiny"));
        Zombie armed = plainBaby(h, 9, 11);
        armed.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42388_));

        // This test proves something does not happen, so it waits the full 300 ticks and then
        // passes explicitly instead of passing on the first tick.
        h.m_177127_(300L, () -> {
            h.m_246336_(!brute.hasImp() && pet.m_6084_() && armed.m_6084_(),
                    "The Brute took a named or armed little zombie" + describe(h, brute));
            h.m_177412_();
        });
    }

    /** Standing on slabs, the Brute rams the wall and leaves the slab floor
     *  whole. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_slabs", m_177042_ = 900
    )
    public static void bruteOnSlabsRamsTheWallNotTheFloor(GameTestHelper h) {
        setup(h);
        // Blocks and mobs are placed only once the test area is loaded, so the blocks set here are
        // not lost.
        whenLoaded(h, () -> {
            for (int x = 1; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    h.m_177107_(x, 2, z, Blocks.f_50405_);
                }
            }
            for (int z = 1; z <= 14; z++) {
                for (int y = 3; y <= 6; y++) {
                    h.m_177107_(8, y, z, Blocks.f_50069_);        // 4 tall: ram it down
                }
            }
            Villager prey = h.m_177321_(EntityType.f_20492_, 12, 3, 8);
            BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 3, 3, 8);
            brute.setHasImp(false);
            brute.m_6710_(prey);

            h.m_177361_(() -> {
                // The slab floor covers x and z 1..14, so 14 × 14 = 196 slabs must remain.
                h.m_246336_(countIn(h, Blocks.f_50405_, 2, 2) == 196,
                        "The Brute broke the slab floor" + describe(h, brute));
                // The stone rows 3 to 6 hold 4 × 14 = 56 blocks. At most 50 left means at least 6
                // were broken, which is enough for a hole the Brute fits through.
                h.m_246336_(countIn(h, Blocks.f_50069_, 3, 6) <= 50 && wasAttacked(prey),
                        "The Brute did not ram a hole it fits through"
                                + describe(h, brute) + " stone=" + countIn(h, Blocks.f_50069_, 3, 6));
            });
        });
    }

    /** The Brute does not charge across a lava moat. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_lava", m_177042_ = 400
    )
    public static void bruteDoesNotChargeIntoLava(GameTestHelper h) {
        setup(h);
        for (int z = 1; z <= 14; z++) {           // a lava moat across the arena
            for (int x = 7; x <= 8; x++) {
                // The moat floor sits under the lava so the lava has a base and does not spread
                // below.
                h.m_177107_(x, 0, z, Blocks.f_50375_);
                h.m_177107_(x, 1, z, Blocks.f_49991_);
            }
        }
        Villager prey = h.m_177321_(EntityType.f_20492_, 13, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 2, 2, 8);
        brute.setHasImp(false);
        brute.m_6710_(prey);

        boolean[] charged = {false};
        h.m_177423_(() -> charged[0] |= brute.getState() == BruteZombie.State.CHARGING);
        // The test waits 200 ticks and then requires no charge, no contact with lava and full
        // health, so even a brief brush with the moat fails.
        h.m_177127_(200L, () -> {
            h.m_246336_(!charged[0] && !brute.m_20077_() && brute.m_21223_() >= brute.m_21233_(),
                    "The Brute charged across the lava moat" + describe(h, brute));
            h.m_177412_();
        });
    }

    /** A villager on top of a tower is reached by the little zombie the Brute
     *  throws up. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_tower", m_177042_ = 900
    )
    public static void bruteStepsBackAndThrowsUpATower(GameTestHelper h) {
        setup(h);
        for (int x = 8; x <= 10; x++) {           // a 3x3 tower, five blocks tall
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 6; y++) {
                    h.m_177107_(x, y, z, Blocks.f_50375_);
                }
            }
        }
        Villager prey = h.m_177321_(EntityType.f_20492_, 9, 7, 8);    // up top
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 6, 2, 8);
        brute.m_6710_(prey);

        h.m_177361_(() -> h.m_246336_(wasAttacked(prey),
                "No little zombie got up the tower" + describe(h, brute) + " imp=" + brute.hasImp()));
    }

    /** The throw arc, stepped with drag and gravity, lands within 0.3 blocks
     *  of where it aims, over a spread of distances, heights and lobs. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_arc"
    )
    public static void bruteThrowArcLandsOnTheSpot(GameTestHelper h) {
        setup(h);
        double[] distances = {4, 8, 12, 17};
        double[] heights = {-3, 0, 4};
        for (double dist : distances) {
            for (double dy : heights) {
                Vec3 launch = new Vec3(0, 64, 0);
                // The 0.6 and 0.8 split makes a 3-4-5 triangle, so the horizontal distance is
                // exactly dist. For example, dist 17 lands at x 10.2, z 13.6.
                Vec3 land = new Vec3(dist * 0.6, 64 + dy, dist * 0.8);
                // Each distance and height is thrown both with no lob and with 18 extra ticks of
                // flight. That gives 4 × 3 × 2 = 24 throws in all.
                for (int lob : new int[]{0, 18}) {
                    int duration = BruteThrowGoal.flightTicks(dist) + lob;
                    Vec3 pos = launch;
                    Vec3 motion = BruteThrowGoal.launchVelocity(launch, land, duration);
                    // Each tick this moves by the motion first and then applies drag and gravity.
                    // Horizontal speed is multiplied by 0.91. Vertical speed first loses 0.08 for
                    // gravity and is then multiplied by 0.98. If launchVelocity assumes a
                    // different order or different factors, the landing drifts past the 0.3 limit.
                    for (int i = 0; i < duration; i++) {
                        pos = pos.m_82549_(motion);
                        motion = new Vec3(motion.f_82479_ * 0.91, (motion.f_82480_ - 0.08) * 0.98, motion.f_82481_ * 0.91);
                    }
                    h.m_246336_(pos.m_82554_(land) < 0.3,
                            "Throw of " + dist + " / " + dy + " / lob " + lob
                                    + " lands " + pos.m_82554_(land) + " off");
                }
            }
        }
        // This check runs entirely within one tick and spawns nothing, so it passes at once.
        h.m_177412_();
    }

    /** The Brute rams through a wall of iron bars. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_bars", m_177042_ = 1200
    )
    public static void bruteRamsThroughIronBars(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50183_, 5);
        Villager prey = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 2, 2, 8);
        brute.setHasImp(false);
        brute.m_6710_(prey);

        h.m_177361_(() -> h.m_246336_(countIn(h, Blocks.f_50183_, 2, 5) <= 52 && wasAttacked(prey),
                "The Brute did not ram through the iron bars" + describe(h, brute)
                        + " bars=" + countIn(h, Blocks.f_50183_, 2, 5)));
    }

    /** A door set in the wall, facing west, does not keep the Brute out. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_door", m_177042_ = 1200
    )
    public static void bruteRamsADoorHungFromInside(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            wall(h, Blocks.f_50069_, 5);
            // Both halves share the same facing. Only the half property differs, so the two blocks
            // form one door.
            BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.WEST);
            h.m_177112_(8, 2, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            h.m_177112_(8, 3, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
            Villager prey = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
            BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 3, 2, 8);
            brute.setHasImp(false);
            brute.m_6710_(prey);

            h.m_177361_(() -> h.m_246336_(wasAttacked(prey),
                    "The Brute did not get through the door" + describe(h, brute)
                            + " door=" + h.m_177232_(new BlockPos(8, 2, 8)).m_60734_()));
        });
    }

    /** Starting off a raised step, the Brute still rams through the wall. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_step", m_177042_ = 1200
    )
    public static void bruteRamsOffAStep(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            for (int x = 1; x <= 4; x++) {
                for (int z = 1; z <= 14; z++) {
                    h.m_177107_(x, 2, z, Blocks.f_50652_);
                }
            }
            wall(h, Blocks.f_50069_, 6);
            Villager prey = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
            BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 6, 2, 8);
            brute.setHasImp(false);
            brute.m_6710_(prey);

            // This wall spans rows 2 to 6, which is 5 × 14 = 70 blocks. At most 66 left means at
            // least 4 were broken.
            h.m_177361_(() -> h.m_246336_(countIn(h, Blocks.f_50069_, 2, 6) <= 66 && wasAttacked(prey),
                    "The Brute did not break the wall charging off the step" + describe(h, brute)
                            + " stone=" + countIn(h, Blocks.f_50069_, 2, 6)));
        });
    }

    /** A villager on a one-block pillar: the little zombie is thrown onto the
     *  pillar top. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_pillar", m_177042_ = 900
    )
    public static void bruteLandsItsLittleOneOnAPillar(GameTestHelper h) {
        setup(h);
        for (int y = 2; y <= 5; y++) {
            h.m_177107_(10, y, 8, Blocks.f_50375_);
        }
        Villager prey = h.m_177321_(EntityType.f_20492_, 10, 6, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 4, 2, 8);
        brute.m_6710_(prey);

        // This is the world y of the pillar top. The 0.01 allowance absorbs rounding in an
        // entity's resting height.
        double top = h.m_177227_(new Vec3(0, 6, 0)).f_82480_;
        AABB area = new AABB(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(15, 12, 15)));
        boolean[] landed = {false};
        // The check is latched on every tick, because the little zombie may land on the pillar and
        // then step or fall off before the test ends.
        h.m_177423_(() -> landed[0] |= !h.m_177100_().m_6443_(Zombie.class, area,
                z -> z.m_6162_() && z.m_20096_() && z.m_20186_() >= top - 0.01).isEmpty());
        h.m_177361_(() -> h.m_246336_(landed[0],
                "The little zombie missed the pillar top" + describe(h, brute) + " imp=" + brute.hasImp()));
    }

    /** Right in front of an obsidian wall, the Brute cannot hit the villager
     *  on the other side. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_brute_nosmash", m_177042_ = 400
    )
    public static void bruteCannotSmashThroughAWall(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50080_, 6);
        Villager prey = h.m_177321_(EntityType.f_20492_, 9, 2, 8);
        BruteZombie brute = h.m_177168_(ModEntities.BRUTE.get(), 6, 2, 8);
        brute.setHasImp(false);
        brute.m_6710_(prey);

        // The villager stands three blocks away, just behind the obsidian. After 300 ticks it must
        // still be unhurt, so the Brute's reach does not pass through the wall.
        h.m_177127_(300L, () -> {
            h.m_246336_(!wasAttacked(prey),
                    "The Brute hit the villager through the wall" + describe(h, brute));
            h.m_177412_();
        });
    }

    // --- The Griefer: chests ------------------------------------------------

    /** The Griefer breaks the chest, keeps the best item and spills the rest
     *  onto the ground. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_griefer_break", m_177042_ = 900
    )
    public static void grieferBreaksAChestAndKeepsTheBest(GameTestHelper h) {
        setup(h);
        BlockPos where = lootChest(h, 12, 8,
                new ItemStack(Items.f_42594_, 64),
                new ItemStack(Items.f_42416_, 5),
                new ItemStack(Items.f_42415_, 3));
        GrieferZombie griefer =
                h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> {
            h.m_246336_(!h.m_177232_(where).m_60713_(Blocks.f_50087_),
                    "The chest is still there" + describe(h, griefer));
            h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                    "The Griefer holds " + griefer.m_21205_());
            h.m_246336_(itemsAround(h, Items.f_42594_) > 0,
                    "The rest of the chest did not spill out");
        });
    }

    /** With chest breaking off, the Griefer opens the chest, empties it, keeps
     *  the best item and throws the rest out. */
    @GameTest(
            m_177046_ = "arena", m_177043_ = "sz_griefer_open", m_177042_ = 900
    )
    public static void grieferEmptiesAChestWhenSetToOpenIt(GameTestHelper h) {
        setup(h);
        // This is set after setup, so the Griefer opens the chest instead of breaking it.
        SZConfig.testGrieferBreaksChests = false;
        BlockPos where = lootChest(h, 12, 8,
                new ItemStack(Items.f_42594_, 64),
                new ItemStack(Items.f_42417_, 2),
                new ItemStack(Items.f_42616_, 4));
        GrieferZombie griefer =
                h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> {
            h.m_246336_(h.m_177232_(where).m_60713_(Blocks.f_50087_),
                    "The chest was broken");
            ChestBlockEntity chest = (ChestBlockEntity) h.m_177347_(where);
            h.m_246336_(chest.m_7983_(),
                    "The chest was not emptied" + describe(h, griefer));
            h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42616_),
                    "The Griefer holds " + griefer.m_21205_());
            // Both other stacks must show up as dropped items near the chest, not just one of
            // them.
            h.m_246336_(itemsAround(h, Items.f_42594_) > 0 && itemsAround(h, Items.f_42417_) > 0,
                    "The rest was not thrown out");
        });
    }

    // =====================================================================
    // The Griefer
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_door", m_177042_ = 1800)
    public static void grieferBreaksInThroughTheDoor(GameTestHelper h) {
        setup(h);

        // A closed house with a roof. The doorway is the only way in.
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 2; y <= 4; y++) {
                    if (isHutWall(x, z) || y == 4) {
                        h.m_177107_(x, y, z, Blocks.f_50222_);
                    }
                }
            }
        }
        // The door has two halves.
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        // The door sits in the west wall at x=9. Both halves are placed separately, so it is a
        // complete, closed door.
        h.m_177112_(9, 2, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177112_(9, 3, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // The chest at (11, 8) is in the middle of the hut, two blocks behind the door.
        lootChest(h, 11, 8, new ItemStack(Items.f_42415_, 1));

        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> h.m_246336_(
                griefer.m_21205_().m_150930_(Items.f_42415_),
                "The Griefer did not get into the hut" + describe(h, griefer)
                        + " door=" + h.m_177232_(new BlockPos(9, 2, 8)).m_60734_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_rules", m_177042_ = 400)
    public static void grieferLeavesChestsAloneWithoutMobGriefing(GameTestHelper h) {
        setup(h);
        // This game rule is world-wide, not per test. It is switched back on in the delayed check
        // below so later Griefer tests can still rob chests.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());

        BlockPos chest = lootChest(h, 7, 8, new ItemStack(Items.f_42415_, 1));
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        // The chest must still stand, still hold its loot, and the Griefer's hand must be empty
        // after 300 ticks, well inside the 400-tick limit.
        h.m_177127_(300L, () -> {
            h.m_246336_(h.m_177232_(chest).m_60713_(Blocks.f_50087_)
                            && !((ChestBlockEntity) h.m_177347_(chest)).m_7983_() && griefer.m_21205_().m_41619_(),
                    "The Griefer robbed a chest with mobGriefing off");
            // The rule is restored only after the assertion passes, so a failing check leaves mob
            // griefing off for the tests that run after it.
            h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, h.m_177100_().m_7654_());
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_junk", m_177042_ = 900)
    public static void grieferDoesNotBotherWithJunk(GameTestHelper h) {
        setup(h);
        // Nothing in this chest is worth keeping.
        BlockPos chest = lootChest(h, 10, 8, new ItemStack(Items.f_42594_, 64),
                new ItemStack(Items.f_42329_, 32));
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> {
            // The junk chest has to be gone, yet the Griefer's hand must stay empty: it breaks the
            // chest but keeps none of the junk.
            h.m_246336_(!h.m_177232_(chest).m_60713_(Blocks.f_50087_),
                    "The chest is still there" + describe(h, griefer));
            h.m_246336_(griefer.m_21205_().m_41619_(),
                    "The Griefer kept junk: " + griefer.m_21205_());
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_death")
    public static void grieferAlwaysDropsWhatItStole(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 7, 2, 8);
        // Stolen loot is handed over directly so the test does not depend on any chest-robbing
        // behaviour.
        griefer.keepBest(new ItemStack(Items.f_42388_));
        // A Griefer carrying loot must be kept from despawning, or the loot would vanish with it.
        h.m_246336_(griefer.m_21532_(), "A Griefer with loot could despawn");

        griefer.m_6074_();
        h.m_177361_(() -> h.m_246336_(
                itemsAround(h, Items.f_42388_) == 1,
                "The stolen sword did not drop"));
    }

    // =====================================================================
    // Scavenging
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_scavenge", m_177042_ = 1200)
    public static void zombiesPickThroughTheLoot(GameTestHelper h) {
        setup(h);
        // The Griefer takes the valuables; the zombie picks the sword and the chestplate out of the rest.
        whenLoaded(h, () -> {
            // The loot holds two diamonds for the Griefer; the sword and chestplate are left for
            // the scavenger, and the bread is meant for neither.
            lootChest(h, 8, 8,
                    new ItemStack(Items.f_42415_, 2), new ItemStack(Items.f_42383_),
                    new ItemStack(Items.f_42469_), new ItemStack(Items.f_42406_, 10));
            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);
            // The scavenger starts away from the chest, so it has to come over to the loot that
            // gets spilled.
            Zombie scavenger = zombie(h, 12, 3);

            h.m_177361_(() -> {
                h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                        "The Griefer holds " + griefer.m_21205_());
                h.m_246336_(scavenger.m_21205_().m_150930_(Items.f_42383_)
                                && scavenger.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_),
                        "The zombie did not take the sword and the chestplate"
                                + describe(h, scavenger)
                                + " hand=" + scavenger.m_21205_()
                                + " chest=" + scavenger.m_6844_(EquipmentSlot.CHEST)
                                + " swords around=" + itemsAround(h, Items.f_42383_)
                                + " chestplates around=" + itemsAround(h, Items.f_42469_));
            });
        });
    }

    // =====================================================================
    // The Butcher
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_cow", m_177042_ = 900)
    public static void butcherSlaughtersACowAndKeepsTheMeat(GameTestHelper h) {
        setup(h);
        Cow cow = h.m_177168_(EntityType.f_20557_, 12, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);

        h.m_177361_(() -> h.m_246336_(
                !cow.m_6084_() && butcher.hasMeat() && itemsAround(h, Items.f_42579_) == 0,
                "The Butcher did not slaughter the cow and keep the beef"
                        + describe(h, butcher) + " off=" + butcher.m_21206_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_pets", m_177042_ = 400)
    public static void butcherSparesPetsBabiesAndNamedAnimals(GameTestHelper h) {
        setup(h);
        Cow named = h.m_177168_(EntityType.f_20557_, 12, 2, 4);
        named.m_6593_(Component.m_237113_("Burenka"));
        Pig piglet = h.m_177168_(EntityType.f_20510_, 12, 2, 8);
        // A negative age makes the pig a baby; -24000 keeps it a baby for the whole test.
        piglet.m_146762_(-24000);
        Cat cat = h.m_177168_(EntityType.f_20553_, 12, 2, 12);
        // The cat is tamed and given a random owner so it counts as a pet rather than a stray.
        cat.m_7105_(true);
        cat.m_21816_(UUID.randomUUID());

        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);

        // After 300 ticks each animal must still be at full health. Any damage at all fails the
        // test, not just a kill.
        h.m_177127_(300L, () -> {
            h.m_246336_(named.m_21223_() >= named.m_21233_()
                            && piglet.m_21223_() >= piglet.m_21233_()
                            && cat.m_21223_() >= cat.m_21233_(),
                    "The Butcher hurt a pet, a baby or a named animal" + describe(h, butcher));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_pen", m_177042_ = 1500)
    public static void butcherBreaksIntoAPen(GameTestHelper h) {
        setup(h);
        // A fence around the cow. The way in is through the fence.
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                // A fence ring on the hut outline at y=2 only, with no gap. The only way to the
                // cow at (11, 8) is through the fence.
                if (isHutWall(x, z)) {
                    h.m_177107_(x, 2, z, Blocks.f_50132_);
                }
            }
        }
        Cow cow = h.m_177168_(EntityType.f_20557_, 11, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);
        // The cow is given as the target directly, so this test covers only getting through the
        // fence, not finding the cow.
        butcher.m_6710_(cow);

        h.m_177361_(() -> h.m_246336_(!cow.m_6084_(),
                "The Butcher did not get into the pen" + describe(h, butcher)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_feed", m_177042_ = 600)
    public static void butcherFeedsAWoundedZombie(GameTestHelper h) {
        setup(h);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);
        butcher.stashMeat(new ItemStack(Items.f_42579_, 3));

        Zombie patient = zombie(h, 10, 8);
        patient.m_21153_(8.0F);

        // The patient starts at 8 HP. One beef must lift it to at least 15, and the Butcher's
        // stash goes from 3 to 2, so exactly one piece is handed over.
        h.m_177361_(() -> h.m_246336_(
                patient.m_21223_() >= 15.0F && butcher.m_21206_().m_41613_() == 2,
                "The wounded zombie was not fed" + describe(h, patient)
                        + " hp=" + patient.m_21223_() + " off=" + patient.m_21206_()
                        + describe(h, butcher)));
    }

    // =====================================================================
    // Food during the day
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat", m_177042_ = 300)
    public static void woundedZombieEatsWhenItIsQuiet(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Spawned only once the arena is loaded.
            Zombie zombie = zombie(h, 7, 8);
            zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
            zombie.m_21153_(6.0F);

            // Starting at 6 HP, one bread must bring the zombie to at least 13, and the offhand
            // stack drops from 2 to 1, so exactly one loaf is eaten.
            h.m_177361_(() -> h.m_246336_(zombie.m_21223_() >= 13.0F && zombie.m_21206_().m_41613_() == 1,
                    "The zombie did not eat" + describe(h, zombie)
                            + " hp=" + zombie.m_21223_() + " off=" + zombie.m_21206_()));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat_fight", m_177042_ = 300)
    public static void zombieDoesNotEatInAFight(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 7, 8);
        zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
        zombie.m_21153_(6.0F);
        // Giving the zombie a target puts it in a fight. Both health and bread must stay unchanged
        // for 200 ticks.
        zombie.m_6710_(bait(h, 9, 8));

        h.m_177127_(200L, () -> {
            h.m_246336_(zombie.m_21223_() <= 6.0F && zombie.m_21206_().m_41613_() == 2,
                    "The zombie ate in the middle of a fight");
            h.m_177412_();
        });
    }

    // =====================================================================
    // Conscience — the AI is not allowed to do unacceptable things
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_keepsakes")
    public static void grieferGivesBackTotemsAndCursedLoot(GameTestHelper h) {
        setup(h);

        // A stolen Totem of Undying must not save the Griefer; it has to drop.
        GrieferZombie withTotem = h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 8);
        withTotem.keepBest(new ItemStack(Items.f_42747_));

        // A stolen cursed sword has to drop as well.
        GrieferZombie withCursed = h.m_177168_(ModEntities.GRIEFER.get(), 10, 2, 8);
        ItemStack sword = new ItemStack(Items.f_42388_);
        // The curse makes this a different case from the plain sword in the death test, though
        // both must drop exactly once.
        sword.m_41663_(Enchantments.f_44963_, 1);
        withCursed.keepBest(sword);

        // 1000 damage is far more than any health pool. The test is whether the stolen totem
        // prevents the death, not whether the hit kills.
        withTotem.m_6469_(withTotem.m_269291_().m_269264_(), 1000.0F);
        withCursed.m_6469_(withCursed.m_269291_().m_269264_(), 1000.0F);

        h.m_177361_(() -> {
            h.m_246336_(withTotem.m_21224_(),
                    "The stolen totem brought the Griefer back to life");
            // Each item is counted across the whole test area. One totem and one sword means each
            // dropped once and neither was used up.
            h.m_246336_(itemsAround(h, Items.f_42747_) == 1,
                    "The stolen totem did not drop");
            h.m_246336_(itemsAround(h, Items.f_42388_) == 1,
                    "The stolen cursed sword vanished");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_unexplored", m_177042_ = 400)
    public static void grieferLeavesUnexploredStructureChestsAlone(GameTestHelper h) {
        setup(h);
        BlockPos pos = new BlockPos(7, 2, 8);
        // The chest has a loot table but has never been opened, so its contents are not generated
        // yet. The Griefer must leave it alone even though it looks like loot.
        h.m_177245_(pos, Blocks.f_50087_);
        ((ChestBlockEntity) h.m_177347_(pos)).m_59626_(BuiltInLootTables.f_78742_, 42L);

        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177127_(300L, () -> {
            h.m_246336_(h.m_177232_(pos).m_60713_(Blocks.f_50087_)
                            && griefer.m_21205_().m_41619_(),
                    "The Griefer robbed a chest nobody had opened yet" + describe(h, griefer));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_barrel", m_177042_ = 900)
    public static void grieferClosesTheBarrelItEmptied(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The Griefer has to open the barrel rather than break it.
            SZConfig.testGrieferBreaksChests = false;
            BlockPos pos = new BlockPos(11, 2, 8);
            h.m_177245_(pos, Blocks.f_50618_);
            BarrelBlockEntity barrel = h.m_177347_(pos);
            barrel.m_6836_(0, new ItemStack(Items.f_42616_, 3));
            // The bread goes in slot 5 rather than next to the emeralds, so the Griefer has to
            // look through the whole barrel instead of stopping at the first slot.
            barrel.m_6836_(5, new ItemStack(Items.f_42406_, 6));

            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);
            Zombie scavenger = zombie(h, 12, 3);

            h.m_177361_(() -> {
                h.m_246336_(barrel.m_7983_() && griefer.m_21205_().m_150930_(Items.f_42616_),
                        "The barrel was not emptied" + describe(h, griefer));
                // The barrel must end up closed as well as empty.
                h.m_246336_(!h.m_177232_(pos).m_61143_(BarrelBlock.f_49043_),
                        "The barrel was left open");
                // The thrown-out bread lies nearby - the zombies come over like for ordinary loot
                h.m_246336_(scavenger.m_21206_().m_150930_(Items.f_42406_),
                        "Nobody came for the thrown-out bread" + describe(h, scavenger));
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_door_close", m_177042_ = 1800)
    public static void grieferBreaksTheDoorRightInFrontOfTheChest(GameTestHelper h) {
        setup(h);
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 2; y <= 4; y++) {
                    if (isHutWall(x, z) || y == 4) {
                        h.m_177107_(x, y, z, Blocks.f_50222_);
                    }
                }
            }
        }
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        h.m_177112_(9, 2, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177112_(9, 3, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // The chest stands right behind the door.
        lootChest(h, 10, 8, new ItemStack(Items.f_42415_, 1));
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                "The Griefer did not break the door to the chest"
                        + describe(h, griefer)
                        + " door=" + h.m_177232_(new BlockPos(9, 2, 8)).m_60734_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_keepsake_wear")
    public static void playersToolsDoNotWearOut(GameTestHelper h) {
        // This test uses setupRoles, not setup, because it calls Roles.wearTool directly.
        setupRoles(h);
        // Both hold the same pickaxe; only the second one is marked as a guaranteed drop.
        Zombie issued = zombieWith(h, 4, 8, new ItemStack(Items.f_42385_));
        Zombie scavenger = zombieWith(h, 8, 8, new ItemStack(Items.f_42385_));
        // Only this zombie's tool is marked as a guaranteed drop. That marking alone is what must
        // stop the wear.
        scavenger.m_21508_(EquipmentSlot.MAINHAND);

        Roles.wearTool(issued, Blocks.f_50069_.m_49966_());
        Roles.wearTool(scavenger, Blocks.f_50069_.m_49966_());

        // One wear call must cost the unmarked pickaxe exactly 1 durability and the marked one
        // none.
        h.m_246336_(issued.m_21205_().m_41773_() == 1, "A zombie's own tool did not wear");
        h.m_246336_(scavenger.m_21205_().m_41773_() == 0,
                "The player's pickaxe wore down in a zombie's hands");
        h.m_177412_();
    }

    // =====================================================================
    // The edges where things fall through
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_nametag", m_177042_ = 400)
    public static void aNameTagSavesTheCowMidChase(GameTestHelper h) {
        setup(h);
        Cow cow = h.m_177168_(EntityType.f_20557_, 13, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 2, 2, 8);
        butcher.m_6710_(cow);

        // The cow gets its name a few ticks into the chase.
        h.m_177127_(5L, () -> cow.m_6593_(Component.m_237113_("Burenka")));
        h.m_177127_(300L, () -> {
            // The cow must be alive and no longer the Butcher's target; merely not having caught
            // it yet is not enough.
            h.m_246336_(cow.m_6084_() && butcher.m_5448_() != cow,
                    "The Butcher kept hunting the named cow" + describe(h, butcher));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat_small", m_177042_ = 300)
    public static void aSmallWoundStillUsesUpTheFood(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 7, 8);
        zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
        // With only 3 HP to restore, the zombie must still eat a whole loaf: health ends at its
        // maximum and the stack drops from 2 to 1. No partial use is allowed.
        zombie.m_21153_(17.0F); // missing 3 HP

        h.m_177361_(() -> h.m_246336_(
                zombie.m_21223_() >= zombie.m_21233_() && zombie.m_21206_().m_41613_() == 1,
                "Healing did not use up the bread" + describe(h, zombie)
                        + " hp=" + zombie.m_21223_() + " off=" + zombie.m_21206_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat_golden")
    public static void zombiesDoNotEatGoldenApples(GameTestHelper h) {
        setup(h);
        // Ordinary food counts; golden apples and other precious food do not.
        h.m_246336_(EatGoal.isFood(new ItemStack(Items.f_42406_))
                        && EatGoal.isFood(new ItemStack(Items.f_42579_)),
                "Bread and beef are food");
        // Golden apples and other precious food must be rejected while ordinary food is accepted,
        // so both directions are checked.
        h.m_246336_(!EatGoal.isFood(new ItemStack(Items.f_42436_))
                        && !EatGoal.isFood(new ItemStack(Items.f_42437_))
                        && !EatGoal.isFood(new ItemStack(Items.f_42677_)),
                "Precious food got eaten");

        // A zombie that burns in the sun takes no helmet, the husk does.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, 4, 2, 8);
        Husk husk = h.m_177168_(EntityType.f_20458_, 8, 2, 8);
        // A helmet gives no slot to a zombie that burns in daylight, but gives a husk the head
        // slot. Null means the item is refused.
        h.m_246336_(Scavenging.slotFor(zombie, new ItemStack(Items.f_42468_)) == null,
                "A zombie that burns in the sun took a helmet");
        h.m_246336_(Scavenging.slotFor(husk, new ItemStack(Items.f_42468_)) == EquipmentSlot.HEAD,
                "A husk could not take a helmet");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_keepsake_peaceful", m_177042_ = 100)
    public static void peacefulGivesBackThePlayersThings(GameTestHelper h) {
        setup(h);
        Difficulty before = h.m_177100_().m_46791_();
        Zombie zombie = zombieWith(h, 7, 8, new ItemStack(Items.f_42390_));
        zombie.m_21508_(EquipmentSlot.MAINHAND);

        // The world is switched to Peaceful for this test only; the original difficulty was read
        // just above so it can be put back.
        h.m_177100_().m_7654_().m_129827_(Difficulty.PEACEFUL, true);
        h.m_177127_(10L, () -> {
            // Difficulty is restored before the assertion, so a failing check still leaves the
            // shared world on its original difficulty for the tests that follow.
            h.m_177100_().m_7654_().m_129827_(before, true);
            // The zombie must be gone and exactly one pickaxe must lie nearby: the marked tool
            // drops instead of vanishing with the removed zombie.
            h.m_246336_(zombie.m_213877_() && itemsAround(h, Items.f_42390_) == 1,
                    "The pickaxe vanished with the zombie on Peaceful");
            h.m_177412_();
        });
    }

	// ===== Aisle loot stealing =====

	/**
	 * A stack of two chests at the end of a one-block-wide aisle: the Griefer must still reach
	 * the bottom chest's loot.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_aisle", m_177042_ = 900)
	public static void grieferReachesTheBottomChestOfAStackFromAnAisle(GameTestHelper h) {
		setup(h);

		for (int x = 3; x <= 12; x++)
			for (int y = 2; y <= 3; y++) {
				h.m_177107_(x, y, 7, Blocks.f_50222_);
				// Leaving x 8 out of the z 9 wall opens a gap where the chest stack sits at the
				// aisle's end.
				if (x != 8)
					h.m_177107_(x, y, 9, Blocks.f_50222_);
			}

		// Bottom of the stack – the chest with the loot – with a second chest on top.
		lootChest(h, 8, 9, new ItemStack(Items.f_42415_, 1));
		// Placed after the loot chest so it lands on top and the Griefer has to get to the bottom
		// chest beneath it.
		h.m_177245_(new BlockPos(8, 3, 9), Blocks.f_50087_);

		GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

		h.m_177361_(() -> h.m_246336_(
			griefer.m_21205_().m_150930_(Items.f_42415_),
			"The Griefer could not reach the bottom chest of the stack" + describe(h, griefer)));
	}

	// ===== Butcher and sheep =====

	/**
	 * A sheep in a closed pen: the Butcher, set on it, gets in while the sheep runs around.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_sheep_pen", m_177042_ = 1800)
	public static void butcherBreaksIntoAPenWhileTheSheepRunsAround(GameTestHelper h) {
		setup(h);

		// A closed 6x6 pen on top of the floor.
		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 10; z++)
				if (x == 8 || x == 13 || z == 5 || z == 10)
					h.m_177107_(x, 2, z, Blocks.f_50132_);

		Sheep sheep = h.m_177168_(EntityType.f_20520_, 10, 2, 7);
		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 2, 2, 13);
		butcher.m_6710_(sheep);

		h.m_177361_(() -> h.m_246336_(!sheep.m_6084_(),
			"The Butcher did not get into the pen" + describe(h, butcher)));
	}


	// ===== Back doors =====

	/**
	 * A house whose only door is on the far side: the Griefer walks around to it and goes in.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_back_door", m_177042_ = 3000)
	public static void grieferFindsTheDoorAroundTheBack(GameTestHelper h) {
		setup(h);
		woodenHouse(h);
		lootChest(h, 12, 10, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42579_, 5));

		GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 13);

		h.m_177361_(() -> h.m_246336_(
			griefer.m_21205_().m_150930_(Items.f_42388_),
			"The Griefer did not find its way in" + describe(h, griefer)
				+ " door=" + h.m_177232_(new BlockPos(10, 2, 5)).m_60734_()));
	}

	/**
	 * A player shelters in the house: the Griefer does not break the door down to get at them.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_player_house", m_177042_ = 600)
	public static void grieferNeverBreaksInForAPlayer(GameTestHelper h) {
		setup(h);
		woodenHouse(h);
		Player player = bait(h, 11, 8);

		GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 13);
		griefer.pickFight(player);

		h.m_177127_(500L, () -> {
			h.m_246336_(h.m_177232_(new BlockPos(10, 2, 5)).m_60713_(Blocks.f_50154_),
				"The Griefer broke in to get at a player" + describe(h, griefer));
			// Passes once the door is still standing after 500 ticks; the Griefer may give up at
			// any time before.
			h.m_177412_();
		});
	}

	/**
	 * The Butcher comes at the pen from its corner and still gets in to the sheep.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_pen_corner", m_177042_ = 2400)
	public static void butcherComingAtTheCornerOfThePenStillGetsIn(GameTestHelper h) {
		setup(h);

		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 10; z++)
				if (x == 8 || x == 13 || z == 5 || z == 10)
					h.m_177107_(x, 2, z, Blocks.f_50132_);

		// The sheep stays put in the corner of the pen.
		Sheep sheep = h.m_177321_(EntityType.f_20520_, 9, 2, 6);
		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 4, 2, 1);
		butcher.m_6710_(sheep);

		h.m_177361_(() -> h.m_246336_(!sheep.m_6084_(),
			"The Butcher got stuck at the corner of the pen" + describe(h, butcher)));
	}

	// ===== Spotting =====

	/**
	 * No target given: the Butcher spots the sheep in the pen by itself and gets in.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_spots_pen", m_177042_ = 2400)
	public static void butcherSpotsTheSheepInAPenAndGetsIn(GameTestHelper h) {
		setup(h);

		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 10; z++)
				if (x == 8 || x == 13 || z == 5 || z == 10)
					h.m_177107_(x, 2, z, Blocks.f_50132_);

		Sheep sheep = h.m_177168_(EntityType.f_20520_, 10, 2, 7);
		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 2, 2, 13);

		h.m_177361_(() -> h.m_246336_(!sheep.m_6084_(),
			"The Butcher did not get the sheep in the pen" + describe(h, butcher)));
	}

	// ===== Daylight =====

	/**
	 * By day, under a stone roof: the Griefer is in the shade and still raids the chest.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_day_indoors", m_177042_ = 900)
	public static void grieferRaidsInTheShadeByDay(GameTestHelper h) {
		setup(h);

		for (int x = 1; x <= 14; x++)
			for (int z = 1; z <= 14; z++)
				h.m_177107_(x, 6, z, Blocks.f_50069_);

		// Noon.
		h.m_177100_().m_8615_(6000L);
		// Pushes the changed time to clients; the server time has already been set.
		h.m_177100_().m_46465_();

		lootChest(h, 11, 8, new ItemStack(Items.f_42415_, 2));
		GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

		h.m_177361_(() -> {
			h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
				"The Griefer idled all day in the shade" + describe(h, griefer));
			// Back to midnight.
			h.m_177100_().m_8615_(18000L);
			h.m_177100_().m_46465_();
		});
	}

	// ===== Helpers =====

	/**
	 * A closed plank house with a glass pane window on the west wall and a single oak door in
	 * the north wall at (10, 2, 5).
	 */
	private static void woodenHouse(GameTestHelper h) {
		for (int x = 8; x <= 13; x++)
			for (int z = 5; z <= 11; z++) {
				// Walls go up to y 4 and y 5 is the roof over the whole footprint, so the inside
				// is shut but for the door and window.
				boolean wall = x == 8 || x == 13 || z == 5 || z == 11;
				for (int y = 2; y <= 5; y++)
					if (wall && y <= 4 || y == 5)
						h.m_177107_(x, y, z, Blocks.f_50705_);
			}

		h.m_177107_(8, 3, 8, Blocks.f_50185_);

		// Both halves need the same facing and only differ in half, or the door will not stay as
		// one block.
		BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.SOUTH);
		h.m_177112_(10, 2, 5, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
		h.m_177112_(10, 3, 5, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
	}

	// ===== Meat hooks =====

	/**
	 * A vulnerable player catches the hook and is dragged in to the Butcher.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_pull", m_177042_ = 240)
	public static void butcherHooksAPlayerAndDragsThemIn(GameTestHelper h) {
		setup(h);
		// A stun chance of zero keeps a cleaver hit from stunning the player and blurring the drag
		// being checked.
		SZConfig.testButcherStunChance = 0D;
		ServerPlayer player = vulnerablePlayer(h, 7, 12);

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		HookWatch watch = new HookWatch(butcher, player);

		h.m_177423_(() -> {
			keepUp(player);
			player.m_9240_();
			watch.tick(h);
		});

		h.m_177361_(() -> {
			watch.assertDraggedIn(h);
			leave(h, player);
		});
	}

	/**
	 * <b>A lagging player.</b>
	 * <p>
	 * The player's motion reaches the server a few ticks late, and a tick with no packet keeps
	 * the motion the player had. The hook must still drag them in.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_lag", m_177042_ = 240)
	public static void theHookAllowsForThePlayersPing(GameTestHelper h) {
		setup(h);
		SZConfig.testButcherStunChance = 0D;
		ServerPlayer player = vulnerablePlayer(h, 7, 12);
		// Latency here is in milliseconds; the delay the hook actually sees comes from the queue
		// of motion below.
		player.f_8943_ = 150; // A few ticks behind.

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		HookWatch watch = new HookWatch(butcher, player);
		List<Vec3> wire = new ArrayList<>();
		// A one-element array, because the tick lambda can only capture effectively final locals
		// but has to rewrite this value each tick.
		var own = new Vec3[] { Vec3.f_82478_ };

		h.m_177423_(() -> {
			keepUp(player);
			// Each tick pushes the motion the player generated locally, or null when nothing moved
			// them (f_19864_ unset), onto a queue standing for the wire to the server; the flag is
			// cleared straight after so the next tick only records new motion.
			wire.add(player.f_19864_ ? player.m_20184_() : null);
			player.f_19864_ = false;
			// Entries are applied only once more than four are queued, so motion reaches the
			// player about five ticks late; before that every tick falls through to the player's
			// own motion.
			Vec3 arriving = wire.size() > 4 ? wire.remove(0) : null;
			player.m_20256_(arriving != null ? arriving : own[0]); // No packet: the player keeps its own motion.
			player.m_9240_();
			// Remembered after the tick so that a tick with nothing arriving carries the last
			// motion forward instead of zeroing it.
			own[0] = player.m_20184_();

			watch.tick(h);
		});

		h.m_177361_(() -> {
			watch.assertDraggedIn(h);
			leave(h, player);
		});
	}

	/**
	 * <b>The chain catching on a block.</b>
	 * <p>
	 * Once the hook has caught the player, a post goes up between the Butcher and the player:
	 * the chain catches on it and lets go within two ticks, and the player is not dragged on
	 * past the post.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_snag", m_177042_ = 240)
	public static void theChainCatchesOnABlock(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		// Ticks are stored in one-element arrays so the tick lambda can set them; -1 means the
		// event has not happened yet.
		long[] placedAt = { -1 };
		long[] letGoAt = { -1 };
		double[] closestZ = { Double.MAX_VALUE };

		h.m_177423_(() -> {
			player.m_9240_();
			MeatHook hook = butcher.hook();

			// Only the first tick on which the hook holds the player places the post; the early
			// return keeps that tick out of the let-go and distance checks.
			if (placedAt[0] < 0 && hook != null && hook.getHookedIn() == player) {
				// The post goes up between the Butcher and the player once the hook has caught.
				h.m_177107_(7, 2, 7, Blocks.f_50069_);
				h.m_177107_(7, 3, 7, Blocks.f_50069_);
				placedAt[0] = h.m_177436_();
				return;
			}

			if (placedAt[0] >= 0) {
				// A hook that is gone or holds nobody both count as letting go, and only the first
				// such tick is kept.
				if (letGoAt[0] < 0 && (hook == null || hook.getHookedIn() == null))
					letGoAt[0] = h.m_177436_();
				// How far the player gets toward the Butcher.
				closestZ[0] = Math.min(closestZ[0], h.m_247203_(player.m_20182_()).f_82481_);
			}
		});

		h.m_177361_(() -> {
			h.m_246336_(placedAt[0] >= 0, "The Butcher's hook has not caught the player"
				+ describe(h, butcher));
			// Placed at tick T, the chain must let go by tick T + 2 at the latest; a later release
			// counts as not catching on the post.
			h.m_246336_(letGoAt[0] >= 0 && letGoAt[0] - placedAt[0] <= 2,
				"The chain did not catch on the post" + describe(h, butcher));
			// Makes the closest-distance check cover at least 20 ticks after the post went up, so
			// a pull that comes late is still seen.
			h.m_246336_(h.m_177436_() - placedAt[0] >= 20,
				"(watching the player for a second)");
			// The post stands at z 7 and the Butcher at z 3; a player who ever reached z 8 or less
			// was pulled up against or past the post.
			h.m_246336_(closestZ[0] > 8,
				"The player was dragged on past the post: z " + closestZ[0]);

			leave(h, player);
		});
	}

	/**
	 * <b>The chain does not go through walls.</b>
	 * <p>
	 * A wall stands between the Butcher and the player: the hook is never thrown and stays on
	 * its belt.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_wall", m_177042_ = 240)
	public static void butcherThrowsNoHookThroughAWall(GameTestHelper h) {
		setup(h);
		for (int x = 1; x <= 14; x++)
			for (int y = 2; y <= 4; y++)
				h.m_177107_(x, y, 8, Blocks.f_50069_);

		ServerPlayer player = realPlayer(h, 7, 12);
		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		boolean[] tried = { false };
		h.m_177423_(() -> {
			player.m_9240_();
			// Either the windup or a live hook counts as going for it, so a hook that is refused
			// or comes back at once is still caught.
			tried[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP || butcher.hook() != null;
		});

		h.m_177127_(200L, () -> {
			leave(h, player);
			// m_277053_ asserts the condition is false.
			h.m_277053_(tried[0],
				"The Butcher went for its hook with a wall between them" + describe(h, butcher));
			h.m_246336_(butcher.getHookState() == ButcherZombie.HookState.READY,
				"The hook is not on its belt: " + butcher.getHookState());
			h.m_177412_();
		});
	}

	/**
	 * <b>The hook does not latch into a raised shield.</b>
	 * <p>
	 * A player holds a shield up toward the Butcher: the thrown hook is knocked away and comes
	 * back without having caught them.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_shield", m_177042_ = 240)
	public static void aRaisedShieldKnocksTheHookAway(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		// The player faces the Butcher, shield raised.
		face(player, 180);
		player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
		player.m_6672_(InteractionHand.OFF_HAND);

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		Vec3 playerAt = player.m_20182_();
		boolean[] thrown = { false };
		boolean[] hooked = { false };

		h.m_177423_(() -> {
			player.m_9240_();
			// Keep it facing the Butcher, shield up.
			face(player, 180);

			MeatHook hook = butcher.hook();
			thrown[0] |= hook != null;
			hooked[0] |= hook != null && hook.getHookedIn() != null;
		});

		h.m_177361_(() -> {
			h.m_246336_(player.m_21254_(), "The test player is not holding the shield up");
			h.m_277053_(hooked[0],
				"The hook caught the player through the raised shield" + describe(h, butcher));
			h.m_246336_(thrown[0] && butcher.hook() == null,
				"The hook was not thrown, or is not back yet" + describe(h, butcher));
			h.m_246336_(player.m_20182_().m_82554_(playerAt) < 1,
				"The player was dragged anyway: " + player.m_20182_().m_82554_(playerAt));

			leave(h, player);
		});
	}

	/**
	 * With the hook switched off, the Butcher never goes for it and has none on its belt.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_off", m_177042_ = 240)
	public static void noHookWhenItIsSwitchedOff(GameTestHelper h) {
		setup(h);
		SZConfig.testButcherHook = false;

		ServerPlayer player = realPlayer(h, 7, 12);
		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		boolean[] tried = { false };
		h.m_177423_(() -> {
			player.m_9240_();
			tried[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP || butcher.hook() != null;
		});

		h.m_177127_(160L, () -> {
			leave(h, player);
			h.m_277053_(tried[0],
				"The Butcher threw its hook with the hook switched off" + describe(h, butcher));
			h.m_246336_(butcher.getHookState() == ButcherZombie.HookState.NONE,
				"Still a hook on its belt: " + butcher.getHookState());
			h.m_177412_();
		});
	}

	/**
	 * <b>A player who cannot be grabbed is not hunted with a hook.</b>
	 * <p>
	 * The Butcher never goes for its hook at a player in creative mode.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_creative", m_177042_ = 200)
	public static void noHookForACreativePlayer(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);
		player.m_143403_(GameType.CREATIVE);

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		boolean[] tried = { false };
		h.m_177423_(() -> {
			player.m_9240_();
			tried[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP || butcher.hook() != null;
		});

		h.m_177127_(100L, () -> {
			leave(h, player);
			h.m_277053_(tried[0],
				"The Butcher went for its hook at a player in creative mode" + describe(h, butcher));
			h.m_177412_();
		});
	}

	/**
	 * <b>A hook that never leaves must not leave the Butcher rooted to the spot.</b>
	 * <p>
	 * Every hook the Butcher throws is refused as it joins the level. The Butcher must still
	 * wind up, end up with its hook back on its belt, and keep closing in on the player.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_refused", m_177042_ = 300)
	public static void aButcherWhoseHookIsTurnedAwayGetsOnWithIt(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		// Every hook of this Butcher is refused as it joins the level.
		Consumer<EntityJoinLevelEvent> refuse = event -> {
			Entity entity = event.getEntity();
			// Only hooks owned by this Butcher are refused, so other entities joining the level
			// during the test are left alone.
			if (entity instanceof MeatHook hook && hook.m_19749_() == butcher)
				event.setCanceled(true);
		};
		// The listener is on the global Forge bus and outlives the test unless unregistered; the
		// delayed check below removes it before its assertions so a failure cannot leave it
		// behind.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, refuse);

		boolean[] wound = { false };
		double[] closest = { Double.MAX_VALUE };
		h.m_177423_(() -> {
			player.m_9240_();
			// Sticky once true: distance is only tracked from the first windup, so the approach
			// counts only after the refused throw.
			wound[0] |= butcher.getHookState() == ButcherZombie.HookState.WINDUP;
			if (wound[0])
				closest[0] = Math.min(closest[0], butcher.m_20270_(player));
		});

		h.m_177127_(200L, () -> {
			MinecraftForge.EVENT_BUS.unregister(refuse);
			leave(h, player);

			h.m_246336_(wound[0], "The Butcher never went for its hook" + describe(h, butcher));
			h.m_246336_(butcher.hook() == null && butcher.getHookState() == ButcherZombie.HookState.READY,
				"The Butcher still waits on a hook that never left: " + butcher.getHookState());
			// Spawned at z 3 and z 12, about nine blocks apart, the Butcher has to get within
			// three blocks of the player after winding up.
			h.m_246336_(closest[0] < 3D,
				"The Butcher stood rooted to the spot after its hook was turned away: "
					+ String.format("%.1f", closest[0]) + describe(h, butcher));
			h.m_177412_();
		});
	}

	/** <b>The hook goes with the Butcher.</b> Killing the Butcher while its hook is out removes the hook. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_hook_death", m_177042_ = 240)
	public static void theHookGoesWithTheButcher(GameTestHelper h) {
		setup(h);
		ServerPlayer player = realPlayer(h, 7, 12);

		ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 3);
		butcher.m_6710_(player);

		MeatHook[] out = { null };
		h.m_177423_(() -> {
			// The Butcher is killed on the first tick its hook is out, while the hook is still in
			// flight or attached.
			if (out[0] == null && butcher.hook() != null) {
				out[0] = butcher.hook();
				butcher.m_6074_();
			}
		});

		h.m_177361_(() -> {
			h.m_246336_(out[0] != null, "No hook was thrown" + describe(h, butcher));
			// If no hook was thrown, the previous assertion has already failed, so out[0] is not
			// null here.
			h.m_246336_(out[0].m_213877_(), "The hook is still out with its Butcher dead");
			// The arena box grown by eight blocks also catches a hook that flew outside the
			// structure.
			h.m_246336_(h.m_177100_().m_45976_(MeatHook.class, arenaBox(h).m_82400_(8)).isEmpty(),
				"A hook is left lying about");
			leave(h, player);
		});
	}

	// ===== Stun =====

	/**
	 * A blow to a vulnerable player stuns them, but a blow into a raised shield does not. The
	 * stun chance is pinned to certainty, so the test does not hang on the roll.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_stun_player", m_177042_ = 100)
	public static void butcherStunsAPlayerButNotThroughAShield(GameTestHelper h) {
		setup(h);
		// Pinned to one so the single landed blow always stuns and the test does not depend on the
		// roll.
		SZConfig.testButcherStunChance = 1D;
		ServerPlayer player = vulnerablePlayer(h, 7, 8);

		// Facing the Butcher, shield raised.
		face(player, 180);
		player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
		player.m_6672_(InteractionHand.OFF_HAND);

		// A few ticks for the shield to come up before the Butcher arrives.
		for (int i = 0; i < 6; i++)
			player.m_9240_();

		// Spawned one block from the player, who stands at z 8, so the attacks below are in reach
		// without the Butcher walking.
		ButcherZombie butcher = h.m_177321_(ModEntities.BUTCHER.get(), 7, 2, 7);

		h.m_177423_(() -> {
			keepUp(player);
			player.m_9240_();
			face(player, 180);
		});

		// The first blow goes into the raised shield.
		boolean[] intoShield = new boolean[3];
		h.m_177127_(5L, () -> {
			h.m_246336_(player.m_21254_(), "The test player is not holding the shield up");
			// A blow into the shield should not land but should wear the shield, which is checked
			// through its damage value.
			intoShield[0] = butcher.m_7327_(player);
			intoShield[1] = player.m_21206_().m_41773_() > 0;
			intoShield[2] = StunnedEffect.isStunned(player);

			player.m_5810_(); // Lower the shield for the second blow.
			// Without clearing the hurt cooldown, the second blow five ticks later could be
			// ignored by invulnerability.
			player.f_19802_ = 0; // No hurt cooldown: the second blow must land.
		});

		// The blow that lands: no shield this time.
		h.m_177127_(10L, () -> {
			boolean landed = butcher.m_7327_(player);
			boolean stunned = StunnedEffect.isStunned(player);
			double speed = player.m_21133_(Attributes.f_22279_);

			// Try to jump from the ground: a stunned player must not go up.
			player.m_6853_(true);
			player.m_6135_();
			Vec3 jump = player.m_20184_();

			leave(h, player);

			h.m_246336_(!intoShield[0] && intoShield[1], "The blow did not go into the raised shield"
				+ ": landed " + intoShield[0] + ", shield worn " + intoShield[1]);
			h.m_277053_(intoShield[2], "A blow into the raised shield stunned");

			h.m_246336_(landed && stunned, "The cleaver did not stun: landed " + landed
				+ ", stunned " + stunned);

			// A stun has to bring the movement speed attribute down to about zero, not just slow
			// it.
			h.m_246336_(speed < 1e-6D, "Stunned, the player can still walk: speed " + speed);
			h.m_246336_(jump.f_82480_ <= 0D, "Stunned, the player can still jump: " + jump);

			h.m_177412_();
		});
	}

    /**
     * The players these tests created.
     */
    private static final List<ServerPlayer> TEST_PLAYERS = new ArrayList<>();

    /**
     * The pig is driven away every tick: while stunned it must stay put, once the stun wears off it
     * must move again, and it must not be stunned again right away.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_stun_mob", m_177042_ = 400)
    public static void aStunnedAnimalCannotMoveUntilItWearsOff(GameTestHelper h) {
        setup(h);
        SZConfig.testButcherStunChance = 1.0; // this test is about the stun, not the dice
        Pig pig = h.m_177168_(EntityType.f_20510_, 7, 2, 7);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 7, 2, 5);
        butcher.m_6710_(pig);
        // Read the duration off the ability itself, so this test can grow with the tuning.
        int stun = ButcherZombie.stunTicks();

        long[] stunnedAt = {-1};
        Vec3[] held = {null};
        double[] movedWhileStunned = {0};
        Vec3[] freed = {null};
        boolean[] stunnedAgainTooSoon = {false};

        // Try to run the pig the whole time: far side of the arena, and re-fed its path every tick.
        Vec3 away = h.m_177227_(new Vec3(7.5, 2, 13.5));
        h.m_177423_(() -> {
            long now = h.m_177436_();
            // Nothing is measured until the stun lands; the tick it shows up becomes tick zero for
            // the timings below.
            if (stunnedAt[0] < 0) {
                if (StunnedEffect.isStunned(pig)) {
                    stunnedAt[0] = now;
                    // Later cleaver hits would knock the pig about and could restart the stun,
                    // which would spoil both the movement and the re-stun checks.
                    butcher.m_21557_(true); // no more hits from here on
                }
                return;
            }
            long in = now - stunnedAt[0];
            // The path is given again every tick, so a stun that only clears the path once would
            // still let the pig walk off.
            pig.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, 1.2);
            // Sixteen ticks give the knockback from the hit time to settle before the held
            // position is taken.
            if (in == 16) {
                held[0] = pig.m_20182_(); // settled from the hit
            } else if (in > 16 && in < stun - 2) {
                movedWhileStunned[0] = Math.max(movedWhileStunned[0], pig.m_20182_().m_82554_(held[0]));
            } else if (in == stun + 5) {
                freed[0] = pig.m_20182_();
                // Five ticks after the stun ends the pig is free but should still be immune, so
                // this call must return false.
                stunnedAgainTooSoon[0] = StunnedEffect.stun(pig, stun); // expected to be refused
            }
        });

        h.m_177361_(() -> {
            h.m_246336_(stunnedAt[0] >= 0, "The cleaver did not stun the pig" + describe(h, butcher));
            h.m_246336_(freed[0] != null, "The stun has not worn off yet");
            h.m_246336_(movedWhileStunned[0] < 0.25, "The stunned pig still moved " + movedWhileStunned[0] + " blocks");
            h.m_277053_(stunnedAgainTooSoon[0], "Stunned again right after a stun");
            // More than 1.5 blocks since being freed shows that the movement speed was really put
            // back.
            h.m_246336_(pig.m_20182_().m_82554_(freed[0]) > 1.5, "The pig can't move after the stun wore off: " + pig.m_20182_().m_82554_(freed[0]) + " speed " + pig.m_21133_(Attributes.f_22279_));
        });
    }

    /**
     * A stunned player can neither walk nor swim, both speeds come back once the stun is removed,
     * and a player in creative mode cannot be stunned.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_stun_swim", m_177042_ = 100)
    public static void aStunnedPlayerCannotSwimOffEither(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 7, 8);
        ServerPlayer creative = realPlayer(h, 9, 8);
        creative.m_143403_(GameType.CREATIVE);

        // Thirty ticks is far longer than this test, which reads the attributes in the same tick
        // and then removes the effect by hand.
        boolean stunned = StunnedEffect.stun(player, 30);
        double walk = player.m_21133_(Attributes.f_22279_);
        double swim = player.m_21133_(ForgeMod.SWIM_SPEED.get());
        player.m_21195_(ModEffects.STUNNED.get());
        double swimAfter = player.m_21133_(ForgeMod.SWIM_SPEED.get());

        boolean creativeStunned = StunnedEffect.stun(creative, 30);
        leave(h, player);
        leave(h, creative);

        h.m_246336_(stunned, "Could not stun the player");
        h.m_246336_(walk < 1e-6 && swim < 1e-6, "Stunned, the player can still walk (" + walk + ") or swim (" + swim + ")");
        // Swim speed must come back to exactly 1.0, so a modifier left behind by the stun fails
        // here.
        h.m_246336_(Math.abs(swimAfter - 1.0) < 1e-6, "The player swims at " + swimAfter + " after the stun");
        h.m_277053_(creativeStunned, "A player in creative mode was stunned");
        h.m_177412_();
    }

    // ---- MEAT HOOK ----

    /**
     * Watches one player against the Butcher's hook: when it was caught, how far the catch pushed
     * it away first, how close it was dragged in, when the hook let go and when the Butcher chopped it.
     * Distances while held are measured against where the Butcher stood at the catch.
     */
    private static final class HookWatch {
        private final ButcherZombie butcher;
        private final ServerPlayer player;
        private double lastDist = -1;
        private long caughtAt = -1;
        private Vec3 butcherAt;
        private double before;
        private double hop = Double.NEGATIVE_INFINITY;
        private double closest = Double.MAX_VALUE;
        private long letGoAt = -1;
        private long choppedAt = -1;

        HookWatch(ButcherZombie butcher, ServerPlayer player) {
            this.butcher = butcher;
            this.player = player;
        }

        void tick(GameTestHelper h) {
            long now = h.m_177436_();
            MeatHook hook = butcher.hook();
            boolean held = hook != null && hook.getHookedIn() == player;
            if (caughtAt < 0 && held) {
                caughtAt = now;
                butcherAt = butcher.m_20182_();
                // The distance from the tick before the catch, since this tick's position may
                // already show the pull.
                before = lastDist;
            }
            if (caughtAt >= 0) {
                // Distances are measured flat, ignoring height, from where the Butcher stood at
                // the catch, so a Butcher that walks or the player bobbing up and down does not
                // skew how far the player was dragged.
                double dist = flatDistance(player.m_20182_(), butcherAt);
                // Only the first two ticks after the catch count toward the hop, so the drag that
                // follows never reads as being knocked away.
                if (now - caughtAt <= 2) {
                    hop = Math.max(hop, dist - before);
                }
                if (letGoAt < 0 && !held) {
                    letGoAt = now;
                }
                // The closest approach keeps updating for ten ticks after the hook lets go, so
                // momentum left over from the drag still counts.
                if (letGoAt < 0 || now - letGoAt <= 10) {
                    closest = Math.min(closest, dist);
                }
                DamageSource last = player.m_21225_();
                // Only the first hit whose source is the Butcher is recorded; any later damage
                // leaves the chop time as it was.
                if (choppedAt < 0 && last != null && last.m_7640_() == butcher) {
                    choppedAt = now;
                }
            }
            // Updated last, so on the next tick it still holds this tick's distance as the
            // "before" value for a catch.
            lastDist = flatDistance(player.m_20182_(), butcher.m_20182_());
        }

        void assertDraggedIn(GameTestHelper h) {
            h.m_246336_(caughtAt >= 0, "The Butcher's hook has not caught the player" + describe(h, butcher));
            h.m_246336_(hop < 0.1, "The catch knocked the player " + String.format("%.2f", hop) + " away from the Butcher first");
            // Requires more than ten ticks since the let-go, so the closest-approach window above
            // has fully closed before the distances are judged.
            h.m_246336_(letGoAt >= 0 && h.m_177436_() - letGoAt > 10, "Still being dragged in");
            // The player must end up at least 5 blocks closer than at the catch and within 2.8
            // blocks, so a small tug or a far stop both fail.
            h.m_246336_(before - closest >= 5 && closest <= 2.8, "The hook did not drag the player in: from " + String.format("%.1f to %.1f", before, closest) + describe(h, butcher));
            // A floor of 1.2 blocks catches a drag that overshoots and pulls the player into the
            // Butcher's body.
            h.m_246336_(closest >= 1.2, "The player was dragged into the Butcher: " + String.format("%.2f", closest) + " from it");
            // The cleaver must land within ten ticks of the let-go; a late hit from ordinary
            // chasing does not count.
            h.m_246336_(choppedAt >= 0 && choppedAt - letGoAt <= 10, "No cleaver for the player dragged in (chopped at " + choppedAt + ", let go at " + letGoAt + ")" + describe(h, butcher));
        }

        private static double flatDistance(Vec3 a, Vec3 b) {
            return Math.sqrt(Mth.m_144952_(a.f_82479_ - b.f_82479_) + Mth.m_144952_(a.f_82481_ - b.f_82481_));
        }
    }

    /**
     * Counts the player's hurt cooldown down by one tick and puts it back at full health.
     */
    static void keepUp(ServerPlayer player) {
        // Lowering the cooldown by hand lets the next hit land instead of being ignored while the
        // player is still counted as just hurt.
        if (player.f_19802_ > 0) {
            player.f_19802_--;
        }
        // Healing to full keeps the player alive through a long test.
        player.m_21153_(player.m_21233_());
    }

    /**
     * Turns the player's body and head to the given yaw, looking straight ahead.
     */
    private static void face(ServerPlayer player, float yaw) {
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        // The head yaw is set through its field as well, since the position of the head decides
        // which side counts as the back.
        player.f_20886_ = yaw;
        player.m_146926_(0f);
    }

    /**
     * A fake player that takes damage like a real one and has no spawn protection, placed at the
     * given spot and added to the level.
     */
    static ServerPlayer vulnerablePlayer(GameTestHelper h, int x, int z) {
        FakePlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "sz-test-player")) {
            @Override
            public boolean m_6673_(DamageSource source) {
                return false; // a plain fake player is invulnerable to everything
            }
        };
        // Spawn protection is a private field, so it is switched off by reflection.
        try {
            // The field name is looked up as a string, so renaming it in the game makes this fail
            // with the exception below instead of quietly leaving the protection on.
            Field spawnProtection = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            spawnProtection.setAccessible(true);
            spawnProtection.setInt(p, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't take the test player's spawn protection away", e);
        }
        place(h, p, x, z);
        // The player has to be added to the level, or mobs can't see it or target it.
        h.m_177100_().m_8834_(p);
        // Recorded so the players can be found again after the test.
        TEST_PLAYERS.add(p);
        return p;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_weak_tag")
    public static void theBreakableBasicsAreInTheWeakTag(GameTestHelper h) {
        for (Block b : new Block[]{Blocks.f_50132_, Blocks.f_50154_, Blocks.f_50192_, Blocks.f_50058_,
                Blocks.f_50185_, Blocks.f_50214_, Blocks.f_50050_, Blocks.f_50217_}) {
            h.m_246336_(b.m_49966_().m_204336_(ModTags.WEAK), b + " is missing from zenrovel:weak");
        }
        h.m_177412_();
    }

    // ---- BUTCHER: hands only reach the breakable ----
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_hands_stone", m_177042_ = 6000)
    public static void butcherBreaksAStoneCellByHand(GameTestHelper h) {
        setup(h);
        cell(h, 11, 8, Blocks.f_50069_);
        Cow cow = h.m_177321_(EntityType.f_20557_, 11, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 5, 2, 8);
        butcher.m_6710_(cow);
        h.m_177361_(() -> h.m_246336_(!cow.m_6084_(),
                "The Butcher did not break into the stone cell" + describe(h, butcher) + " stone left=" + countIn(h, Blocks.f_50069_, 2, 4)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_hands_iron", m_177042_ = 700)
    public static void specialZombiesNeverBreakIron(GameTestHelper h) {
        setup(h);
        cell(h, 11, 8, Blocks.f_50075_);
        int iron = countIn(h, Blocks.f_50075_, 2, 4);
        Cow cow = h.m_177321_(EntityType.f_20557_, 11, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 5, 2, 8);
        butcher.m_6710_(cow);
        h.m_177127_(600, () -> {
            h.m_246336_(countIn(h, Blocks.f_50075_, 2, 4) == iron, "The Butcher broke an iron block" + describe(h, butcher));
            h.m_177412_();
        });
    }

    // ---- MINER: needs the pickaxe ----

    /**
     * A zombie holding a pickaxe can break dirt and sand, and digs through a dirt cell to reach
     * the villager inside.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_miner_soil", m_177042_ = 1200)
    public static void minerDigsThroughDirt(GameTestHelper h) {
        setupRoles(h);
        cell(h, 11, 8, Blocks.f_50493_);
        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        // The miner is a plain zombie; only the pickaxe it holds sets its role.
        Zombie miner = zombieWith(h, 5, 8, new ItemStack(Items.f_42427_));
        miner.m_6710_(villager);
        h.m_246336_(Roles.canBreak(miner, Blocks.f_50493_.m_49966_()) && Roles.canBreak(miner, Blocks.f_49992_.m_49966_()),
                "A pickaxe can't dig dirt and sand");
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager), "The miner did not dig through the dirt" + describe(h, miner)));
    }

    // ---- GRIEFER: weapons ----

    /**
     * The dagger poisons, and a villager hit from behind takes at least 1.4 times the damage of
     * one hit from the front.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_dagger")
    public static void grieferDaggerPoisonsAndStabsInTheBack(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 6, 2, 8);
        Villager facing = h.m_177321_(EntityType.f_20492_, 8, 2, 8);
        Villager turned = h.m_177321_(EntityType.f_20492_, 8, 2, 10);
        face(facing, 90f);  // facing west, toward the Griefer
        face(turned, -90f); // facing east, its back to the Griefer
        griefer.m_7327_(facing);
        griefer.m_7327_(turned);
        // Both villagers start at full health, so the health lost is the damage taken from one
        // hit.
        float front = facing.m_21233_() - facing.m_21223_();
        float back = turned.m_21233_() - turned.m_21223_();
        h.m_246336_(facing.m_21023_(MobEffects.f_19614_) && turned.m_21023_(MobEffects.f_19614_), "The dagger did not poison");
        // Front damage must be above zero, or a ratio against a zero front hit would pass without
        // proving anything.
        h.m_246336_(front > 0 && back >= front * 1.4f, "No stab in the back: front " + front + ", back " + back);
        h.m_177412_();
    }

    /**
     * With a player in range the Griefer throws fire bottles. Fire is looked for every tick, since
     * it may burn out before the test ends.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_bottle", m_177042_ = 400)
    public static void grieferThrowsFireBottles(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);
        ServerPlayer player = realPlayer(h, 11, 8); // something to throw at
        boolean[] fire = {false};
        // Checked and added up every tick, since fire that landed can burn out before the end.
        h.m_177423_(() -> fire[0] |= countIn(h, Blocks.f_50083_, 1, 4) > 0);
        h.m_177361_(() -> {
            h.m_246336_(fire[0], "No fire bottle landed" + describe(h, griefer));
            leave(h, player);
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_smoke")
    public static void grieferSmokeBombBlinds(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 7, 2, 8);
        griefer.throwSmokeBomb();
        // Blocks 0 to 16 on each side and 0 to 12 up cover the whole arena template.
        AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
        h.m_277053_(h.m_177100_().m_45976_(AreaEffectCloud.class, arena).isEmpty(), "No smoke cloud");
        h.m_246336_(griefer.m_21023_(MobEffects.f_19596_), "The Griefer did not sprint off");
        h.m_177412_();
    }

    /**
     * The Griefer raises the dagger before it stabs, so the first hit must not land before tick 5,
     * and it must poison.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_stab", m_177042_ = 300)
    public static void grieferStabsAfterRaisingTheDagger(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 6, 2, 8);
        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 8); // one block away
        griefer.pickFight(villager);
        long[] firstHit = {-1};
        h.m_177423_(() -> {
            // The first tick the villager falls below full health is when the first hit landed;
            // that tick is measured against the start of the test.
            if (firstHit[0] < 0 && villager.m_21223_() < villager.m_21233_()) {
                firstHit[0] = h.m_177436_();
            }
        });
        h.m_177361_(() -> {
            h.m_246336_(firstHit[0] >= 0 && villager.m_21023_(MobEffects.f_19614_), "The Griefer never stabbed" + describe(h, griefer));
            h.m_246336_(firstHit[0] >= 5, "The stab landed with no wind-up, at tick " + firstHit[0]);
        });
    }

    /**
     * Hitting with the dagger item poisons the target, and a Griefer stays right-handed even when
     * told to be left-handed.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_dagger_item")
    public static void theDaggerPoisonsAndTheGrieferIsRightHanded(GameTestHelper h) {
        setup(h);
        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 8);
        Zombie zombie = zombie(h, 5, 8); // the attacker argument
        ItemStack dagger = new ItemStack(ModItems.GRIEFER_DAGGER.get());
        // The zombie only fills the attacker argument; the item's hit effect is called directly,
        // with no real swing.
        dagger.m_41720_().m_7579_(dagger, villager, zombie);
        h.m_246336_(villager.m_21023_(MobEffects.f_19614_), "The dagger item did not poison");
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 9, 2, 8);
        griefer.m_21559_(true); // try to make it left-handed
        h.m_246336_(griefer.m_5737_() == HumanoidArm.RIGHT, "A left-handed Griefer would hold its loot in the dagger hand");
        h.m_177412_();
    }

    // ---- BLOATER ----
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_arrows")
    public static void bloaterTakesHalfDamageFromArrows(GameTestHelper h) {
        setup(h);
        BloaterZombie bloater = h.m_177321_(ModEntities.BLOATER.get(), 7, 2, 8);
        Player shooter = bait(h, 12, 8);
        Zombie puncher = zombie(h, 5, 8);
        float before = bloater.m_21223_();
        bloater.m_6469_(h.m_177100_().m_269111_().m_269418_(new Arrow(h.m_177100_(), shooter), shooter), 10);
        float shot = before - bloater.m_21223_();
        // Without resetting the hurt cooldown, the punch in the same tick would be thrown away,
        // and the punch damage would read zero.
        bloater.f_19802_ = 0; // so the second hit in the same tick is not ignored
        float mid = bloater.m_21223_();
        bloater.m_6469_(h.m_177100_().m_269111_().m_269333_(puncher), 10);
        float punched = mid - bloater.m_21223_();
        // The punch has to do more than 9 of its 10 damage, so a punch that was cut down for some
        // other reason does not turn the ratio into a false pass.
        h.m_246336_(punched > 9 && Math.abs(shot / punched - 0.5f) < 0.01f,
                "An arrow should do half the damage of a punch: arrow " + shot + ", punch " + punched);
        h.m_246336_(bloater.m_21133_(Attributes.f_22278_) >= 1.0,
                "The Bloater can be knocked back");
        // Taking damage from an arrow also marks whoever shot it as a shooter.
        h.m_246336_(Shooters.isShooting(shooter), "Hurting it with an arrow did not count as shooting");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_burst", m_177042_ = 100)
    public static void bloaterBurstsIntoPoisonAndLittleZombies(GameTestHelper h) {
        setup(h);
        BloaterZombie bloater = h.m_177321_(ModEntities.BLOATER.get(), 7, 2, 8);
        bloater.m_6074_(); // dies -> burst
        h.m_177127_(5, () -> {
            AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
            // Only clouds with a radius of about 3 count, so a smaller cloud is not taken for the
            // burst, and exactly one is allowed.
            h.m_246336_(h.m_177100_().m_6443_(AreaEffectCloud.class, arena, c -> c.m_19743_() >= 2.9F).size() == 1, "No poison cloud where it burst");
            // Only living baby zombies are counted, and the number has to fall inside the range
            // set in the config.
            int babies = h.m_177100_().m_6443_(Zombie.class, arena, z -> z.m_6162_() && z.m_6084_()).size();
            h.m_246336_(babies >= SZConfig.BLOATER_MIN_BABIES.get() && babies <= SZConfig.BLOATER_MAX_BABIES.get(), "Wrong number of little zombies: " + babies);
            h.m_246336_(bloater.m_213877_(), "The burst Bloater's body is still there");
            h.m_177412_();
        });
    }

    // --- bloater wall-shield -------------------------------------------------

    /** When a player shoots, the Bloater steps in front of the zombies between it and the shooter. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_shield", m_177042_ = 400)
    public static void bloaterStepsInFrontOfTheHordeWhenShotAt(GameTestHelper h) {
        setup(h);
        for (int z = 7; z <= 9; z++) {
            Zombie zombie = h.m_177321_(EntityType.f_20501_, 4, 2, z);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        }
        BloaterZombie bloater = h.m_177168_(ModEntities.BLOATER.get(), 2, 2, 3);
        Player shooter = bait(h, 14, 8);
        bloater.m_6710_(shooter);
        // A real arrow coming into the world - as a bow fires it - must count.
        Arrow arrow = new Arrow(h.m_177100_(), shooter);
        h.m_177100_().m_7967_(arrow);
        h.m_246336_(Shooters.isShooting(shooter),
                "A player's arrow coming into the world did not count as shooting");
        // The arrow is removed straight away; from here on the shooter is kept marked as shooting
        // every tick instead.
        arrow.m_146870_();
        // Marks the shooter every tick so the shooting state does not lapse while the Bloater
        // moves into position.
        h.m_177423_(() -> Shooters.markShot(shooter));

        // Absolute x of the test origin, taken away from the Bloater's x to get its x inside the
        // test.
        int originX = h.m_177449_(BlockPos.f_121853_).m_123341_();
        h.m_177127_(300L, () -> {
            double x = bloater.m_20185_() - originX;
            ZombieMind mind = ZombieMind.get(bloater);
            h.m_246336_(mind != null && mind.task == ZombieMind.Activity.SHIELD,
                    "The Bloater is not shielding" + describe(h, bloater));
            Path path = bloater.m_21573_().m_26570_();
            List<Mob> pack = h.m_177100_()
                    .m_6443_(Mob.class, bloater.m_20191_().m_82400_(10.0),
                            m -> m != bloater && ZombieMind.get(m) != null);
            String packInfo = " pack=" + pack.size() + " at " + pack.stream()
                    .map(m -> m.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_())
                    .collect(Collectors.joining("; "))
                    + " players=" + h.m_177100_().m_6907_().size()
                    + " shooting=" + Shooters.isShooting(shooter)
                    + " inWater=" + bloater.m_20069_();
            // The zombies stand at x=4 and the shooter at x=14, so in front of the horde means
            // strictly between 5.5 and 10.
            h.m_246336_(x > 5.5 && x < 10.0, "The Bloater is not standing in front of the horde, at x=" + x
                    + describe(h, bloater) + " path="
                    + (path == null ? "none" : "next " + (path.m_77392_() ? "-"
                            : path.m_77400_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_())
                            + " end " + path.m_77406_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                            + " reached=" + path.m_77403_()) + packInfo);
            h.m_177412_();
        });
    }

    /** A Bloater does not bite a villager on the other side of a stone wall. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bloater_wall", m_177042_ = 400)
    public static void bloaterDoesNotBiteThroughAWall(GameTestHelper h) {
        setup(h);
        // A stone wall at x=8, from y=2 to 6 and z=1 to 14, splits the villager at x=9 from the
        // Bloater at x=5.
        for (int y = 2; y <= 6; y++) {
            for (int z = 1; z <= 14; z++) h.m_177107_(8, y, z, Blocks.f_50069_);
        }
        Villager villager = h.m_177321_(EntityType.f_20492_, 9, 2, 8);
        BloaterZombie bloater = h.m_177168_(ModEntities.BLOATER.get(), 5, 2, 8);
        bloater.m_6710_(villager);

        h.m_177127_(300L, () -> {
            h.m_246336_(!wasAttacked(villager),
                    "The Bloater bit through the wall" + describe(h, bloater));
            h.m_177412_();
        });
    }

    // --- griefer barrage -----------------------------------------------------

    /** The Griefer keeps stabbing a target that stands still - roughly
     *  one attack every 15 ticks. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_rhythm", m_177042_ = 400)
    public static void grieferKeepsStabbingAStandingTarget(GameTestHelper h) {
        setup(h);
        // The golem and Griefer are spawned only once the area is loaded, so the stab count does
        // not start on an unloaded arena.
        whenLoaded(h, () -> {
            IronGolem golem = h.m_177321_(EntityType.f_20460_, 8, 2, 8);
            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 5, 2, 8);
            griefer.pickFight(golem);

            // Health is sampled every tick; a drop of at least 2.5 from the last tick counts as
            // one stab, so smaller losses are not counted.
            float[] last = {golem.m_21223_()};
            int[] stabs = {0};
            h.m_177423_(() -> {
                if (last[0] - golem.m_21223_() >= 2.5F) stabs[0]++; // a drop of 2.5 health or more is a stab
                last[0] = golem.m_21223_();
            });
            h.m_177306_(300L, () -> {
                // 300 ticks at one stab per 15 ticks is 20 stabs.
                h.m_246336_(stabs[0] >= 15, "Only " + stabs[0] + " stabs in 15 seconds "
                        + "(one every 0.75 s would be 20)" + describe(h, griefer));
                h.m_177412_();
            });
        });
    }

    // --- scream --------------------------------------------------------------

    /** Casting a fishing rod does not count as shooting. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_not_a_shot")
    public static void fishingIsNotShooting(GameTestHelper h) {
        setup(h);
        Player angler = bait(h, 7, 8);
        FishingHook hook = new FishingHook(angler, h.m_177100_(), 0, 0);
        h.m_177100_().m_7967_(hook);
        h.m_246336_(!Shooters.isShooting(angler), "Casting a fishing rod counted as shooting");
        hook.m_146870_();
        h.m_177412_();
    }

    /** The Screamer screams, enrages the zombies around it and sends them to the player. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_screamer_call", m_177042_ = 200)
    public static void screamerCallsAndRagesTheHorde(GameTestHelper h) {
        setup(h);
        Zombie near = zombie(h, 3, 4);
        Zombie far = zombie(h, 3, 12);
        ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 5, 2, 8);
        Player prey = bait(h, 12, 8);
        screamer.m_6710_(prey);

        // Note the game time of the first tick the Screamer is screaming.
        long[] screamedAt = {Long.MAX_VALUE};
        h.m_177423_(() -> {
            // Only the first tick in SCREAM state is recorded; later ticks keep the earliest time,
            // which the interest-time check below compares against.
            if (screamedAt[0] == Long.MAX_VALUE && screamer.getState() == ScreamerZombie.State.SCREAM) {
                screamedAt[0] = h.m_177100_().m_46467_();
            }
        });

        h.m_177361_(() -> {
            h.m_246336_(screamedAt[0] != Long.MAX_VALUE, "No scream yet" + describe(h, screamer));
            for (Zombie zombie : List.of(near, far)) {
                ZombieMind mind = ZombieMind.get(zombie);
                h.m_246336_(zombie.m_21023_(MobEffects.f_19600_)
                                && zombie.m_21023_(MobEffects.f_19596_),
                        "A zombie was not fired up by the scream" + describe(h, zombie) + describe(h, screamer));
                h.m_246336_(mind != null && mind.interest() == ZombieMind.Interest.HORDE_CALL
                                && mind.interestPos() != null
                                && mind.interestPos().m_82554_(prey.m_20182_()) < 1.0
                                && mind.interestTime() >= screamedAt[0],
                        "A zombie was not sent to the player by the scream" + describe(h, zombie));
            }
        });
    }

    /** A hit while the Screamer draws breath chokes the scream. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_screamer_choke", m_177042_ = 200)
    public static void aHitChokesTheScream(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 3, 4);
        ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 5, 2, 8);
        Player prey = bait(h, 12, 8);
        screamer.m_6710_(prey);

        boolean[] hit = {false};
        boolean[] called = {false};
        h.m_177423_(() -> {
            // The hit lands once, five ticks into the inhale, so the scream is choked mid-breath
            // rather than before it starts or after it fires.
            if (!hit[0] && screamer.getState() == ScreamerZombie.State.INHALE && screamer.stateTicks >= 5) {
                hit[0] = true;
                // An arrow hit from the player.
                screamer.m_6469_(h.m_177100_().m_269111_().m_269418_(new Arrow(h.m_177100_(), prey), prey), 1.0F);
            }
            ZombieMind mind = ZombieMind.get(zombie);
            // Either the strength effect or a horde-call interest counts as the horde being
            // called; the flag is sticky, so one tick of either fails the test.
            called[0] |= zombie.m_21023_(MobEffects.f_19600_)
                    || (mind != null && mind.interest() == ZombieMind.Interest.HORDE_CALL);
        });

        h.m_177127_(60L, () -> {
            h.m_246336_(hit[0], "The Screamer never started to draw breath" + describe(h, screamer));
            h.m_246336_(!called[0], "The horde was called although the hit should have choked the scream"
                    + describe(h, zombie));
            h.m_246336_(screamer.getState() == ScreamerZombie.State.IDLE,
                    "The Screamer is stuck mid-scream: " + screamer.getState());
            h.m_177412_();
        });
    }

    /** Between screams the Screamer keeps its distance instead of walking in for a bite. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_screamer_keep_away", m_177042_ = 200)
    public static void screamerKeepsAwayBetweenScreams(GameTestHelper h) {
        setup(h);
        ScreamerZombie screamer = h.m_177168_(ModEntities.SCREAMER.get(), 6, 2, 8);
        Player prey = bait(h, 10, 8);
        screamer.m_6710_(prey);
        // Pushes the next scream 1000 ticks out, past the 80-tick check, so only the keep-away
        // behaviour is seen.
        screamer.nextScream = h.m_177100_().m_46467_() + 1000L; // not until the test is over

        h.m_177127_(80L, () -> {
            double dist = screamer.m_20270_(prey);
            h.m_246336_(dist >= 6.0, "Between screams the Screamer did not back off: "
                    + dist + " blocks" + describe(h, screamer));
            // Any damage to the player, even a single bite, fails this check.
            h.m_246336_(prey.m_21223_() >= prey.m_21233_(), "It went in to bite");
            h.m_177412_();
        });
    }

    // --- griefer -------------------------------------------------------------

    /** The Griefer lobs a fire bottle at a player in range but never targets a player who did not touch it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_no_fight", m_177042_ = 400)
    public static void grieferLobsABottleButNeverPicksAFight(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 11, 8);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 8);
        boolean[] fire = {false};
        boolean[] targeted = {false};
        h.m_177423_(() -> {
            // Fire anywhere within the counted area is taken as a thrown bottle; the flag stays
            // set once seen.
            fire[0] |= countIn(h, Blocks.f_50083_, 1, 4) > 0; // fire left by a bottle
            targeted[0] |= griefer.m_5448_() != null;
        });
        h.m_177127_(300L, () -> {
            leave(h, player);
            h.m_246336_(!targeted[0], "The Griefer went for a player that never touched it" + describe(h, griefer));
            h.m_246336_(fire[0], "The Griefer did not lob a fire bottle at a player in range" + describe(h, griefer));
            h.m_177412_();
        });
    }

    /** While a player stands by the chest the Griefer lies in wait; once the
     *  player has left, it robs the chest. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_waits", m_177042_ = 1400)
    public static void grieferWaitsForThePlayerToLeaveTheChest(GameTestHelper h) {
        setup(h);
        lootChest(h, 12, 8, new ItemStack(Items.f_42415_, 3));
        ServerPlayer player = realPlayer(h, 12, 10);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        // At 300 ticks the Griefer must not have looted yet and must be lurking; only then is the
        // player moved away from the chest.
        h.m_177127_(300L, () -> {
            h.m_246336_(!griefer.hasLoot(), "The Griefer robbed a chest right under the player's nose" + describe(h, griefer));
            ZombieMind mind = ZombieMind.get(griefer);
            h.m_246336_(mind != null && mind.task == ZombieMind.Activity.LURK,
                    "The Griefer is not lying in wait" + describe(h, griefer));
            place(h, player, 2, 2); // away from the chest
        });
        h.m_177361_(() -> {
            // The loot must show up after tick 300, that is after the player left, and is checked
            // by the diamonds in the Griefer's main hand.
            h.m_246336_(h.m_177436_() > 300L && griefer.m_21205_().m_150930_(Items.f_42415_),
                    "The Griefer did not rob the chest once the player had left" + describe(h, griefer));
            leave(h, player);
        });
    }

    /** A player comes by while it is at the chest: the Griefer grabs the diamonds,
     *  leaves the chest standing, and runs. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_caught", m_177042_ = 800)
    public static void grieferCaughtAtTheChestGrabsAndRuns(GameTestHelper h) {
        setup(h);
        BlockPos chest = lootChest(h, 11, 8, new ItemStack(Items.f_42415_, 3),
                new ItemStack(Items.f_42594_, 32));
        ServerPlayer player = realPlayer(h, 2, 2);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 6, 2, 8);
        BlockPos chestAbs = h.m_177449_(chest);
        long[] reached = {-1};
        h.m_177423_(() -> {
            // Records the first tick the Griefer can reach into the chest; ten ticks later the
            // player is moved next to it, so it is caught at the chest.
            if (reached[0] < 0 && griefer.canReachInto(chestAbs)) {
                reached[0] = h.m_177436_();
            } else if (reached[0] >= 0 && h.m_177436_() == reached[0] + 10L) {
                place(h, player, 8, 8);
            }
        });
        h.m_177361_(() -> {
            // At least 12 ticks after the reach gives the player's arrival two ticks to take
            // effect.
            h.m_246336_(reached[0] >= 0 && h.m_177436_() > reached[0] + 12L,
                    "The Griefer never got to the chest" + describe(h, griefer));
            h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                    "Caught, the Griefer did not grab the diamonds" + describe(h, griefer));
            // The chest block must still be there, so being caught has to stop the Griefer from
            // breaking it.
            h.m_246336_(h.m_177232_(chest).m_60713_(Blocks.f_50087_),
                    "Caught, the Griefer still finished breaking the chest");
            h.m_246336_(griefer.isEscaping(), "Caught, the Griefer did not run" + describe(h, griefer));
            leave(h, player);
        });
    }

    /** The Griefer does not join a fight between a player and another zombie. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_other_fight", m_177042_ = 300)
    public static void grieferStaysOutOfOtherZombiesFights(GameTestHelper h) {
        setup(h);
        ServerPlayer player = realPlayer(h, 7, 8);
        Zombie zombie = zombie(h, 8, 8);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 12);
        boolean[] targeted = {false};
        h.m_177423_(() -> targeted[0] |= griefer.m_5448_() != null);
        // The player hits the other zombie at tick 5, starting a fight the Griefer must keep out
        // of.
        h.m_177127_(5L, () -> zombie.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1.0F));
        h.m_177127_(200L, () -> {
            leave(h, player);
            h.m_246336_(!targeted[0], "The Griefer joined another zombie's fight" + describe(h, griefer));
            h.m_177412_();
        });
    }

    /** Hit by a player, the Griefer throws smoke, runs, and does not come back for the player. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_thief_hit", m_177042_ = 400)
    public static void grieferHitThrowsSmokeAndRuns(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerPlayer player = realPlayer(h, 2, 8);
            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

            h.m_177306_(5L, () -> {
                griefer.m_6469_(h.m_177100_().m_269111_().m_269075_(player), 1.0F);
                // The smoke cloud is searched for in the whole arena box, from (0,0,0) to
                // (16,12,16) in test coordinates.
                AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
                h.m_246336_(!h.m_177100_().m_45976_(AreaEffectCloud.class, arena).isEmpty(),
                        "Hit, the Griefer threw no smoke");
                h.m_246336_(griefer.isEscaping(), "Hit, the Griefer is not running");
            });

            // The farthest the Griefer has been from the player so far.
            float[] farthest = {0};
            // Keeps the largest distance seen, so a Griefer that gets away and later comes closer
            // still passes the 105-tick check; the 205-tick check covers a return.
            h.m_177423_(() -> farthest[0] = Math.max(farthest[0], griefer.m_20270_(player)));
            h.m_177306_(105L, () -> h.m_246336_(farthest[0] >= 4,
                    "The Griefer did not get away: at most " + farthest[0] + " blocks" + describe(h, griefer)));

            h.m_177306_(125L, () -> {
                h.m_246336_(griefer.m_5448_() == null, "The Griefer still bears a grudge after getting away" + describe(h, griefer));
                ZombieMind mind = ZombieMind.get(griefer);
                // A Griefer with no mind passes; one with a mind must not be heading to where it
                // last saw the player.
                h.m_246336_(mind == null || mind.interest() != ZombieMind.Interest.LAST_SEEN,
                        "The Griefer is going back to where it last saw the player" + describe(h, griefer));
            });

            h.m_177306_(205L, () -> {
                leave(h, player);
                h.m_246336_(griefer.m_20270_(player) >= 4, "The Griefer came back to the player" + describe(h, griefer));
                h.m_177412_();
            });
        });
    }

    // --- helpers -------------------------------------------------------------

    /**
     * Places a fake {@link ServerPlayer} at (x, z) in the test, adds it to the
     * level and remembers it in {@link #TEST_PLAYERS}.
     */
    static ServerPlayer realPlayer(GameTestHelper h, int x, int z) {
        // Each call makes a fresh profile with a random UUID, so every test player is a separate
        // fake player.
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "sz-test-player"));
        place(h, player, x, z);
        // Adding to the level is what lets the zombies see this player as a player in the world.
        h.m_177100_().m_8834_(player);
        // Every player made here is remembered in the list; nothing in this class ever removes one
        // from it.
        TEST_PLAYERS.add(player);
        return player;
    }

    static void track(ServerPlayer player) {
        TEST_PLAYERS.add(player);
    }

    private static void place(GameTestHelper h, ServerPlayer player, int x, int z) {
        // Centres the player on the block at height 2 of the test, facing yaw and pitch zero.
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
    }

    /** Take a player out of the level, unless it is already gone. */
    static void leave(GameTestHelper h, ServerPlayer player) {
        // Discarding a player already removed is skipped, so calling this twice for one player is
        // harmless.
        if (!player.m_213877_()) player.m_284548_().m_143261_(player, Entity.RemovalReason.DISCARDED);
    }

    // --- blood moon waves -----------------------------------------------------

    /** The make-up of the blood moon waves on the first and third moon, and the
     *  blood moon days following the configured first day and interval. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bm_schedule")
    public static void bloodMoonWavesFollowTheSchedule(GameTestHelper h) {
        setup(h);
        // Turns off smoothing of special spawns, so the wave counts below are exact numbers
        // instead of spread out over waves.
        SZConfig.testSmoothSpecials = false;
        // A fixed seed of 7 makes every compose call below draw the same sequence each run; the
        // calls share this one source, so reordering or adding a call changes what later waves
        // draw.
        RandomSource random = RandomSource.m_216335_(7L);

        // First moon, wave 1: 9 plain zombies, no warriors.
        List<BloodMoonWaves.Spawn> w1 = BloodMoonWaves.compose(1, 1, random);
        h.m_246336_(w1.size() == 9 && w1.stream().allMatch(s -> s.type() == EntityType.f_20501_ && s.role() != Role.WARRIOR),
                "Wave 1 should be 9 plain zombies and professionals: " + waveSummary(w1));
        // Wave 2: 11 plain zombies.
        List<BloodMoonWaves.Spawn> w2 = BloodMoonWaves.compose(1, 2, random);
        h.m_246336_(w2.size() == 11 && w2.stream().allMatch(s -> s.type() == EntityType.f_20501_),
                "Wave 2: " + waveSummary(w2));
        // Wave 3: a Screamer and a Spitter, no Butcher yet.
        List<BloodMoonWaves.Spawn> w3 = BloodMoonWaves.compose(1, 3, random);
        h.m_246336_(w3.size() == 13 && count(w3, ModEntities.SCREAMER.get()) == 1
                        && count(w3, ModEntities.SPITTER.get()) == 1
                        && count(w3, ModEntities.BUTCHER.get()) == 0,
                "Wave 3: " + waveSummary(w3));
        // Wave 4: a Butcher, a Griefer and a Marauder, no Bloater yet.
        List<BloodMoonWaves.Spawn> w4 = BloodMoonWaves.compose(1, 4, random);
        h.m_246336_(w4.size() == 18 && count(w4, ModEntities.BUTCHER.get()) == 1
                        && count(w4, ModEntities.GRIEFER.get()) == 1
                        && count(w4, ModEntities.MARAUDER.get()) == 1
                        && count(w4, ModEntities.BLOATER.get()) == 0,
                "Wave 4: " + waveSummary(w4));
        // Wave 5: a Bloater and a Sapper, no Brute yet.
        List<BloodMoonWaves.Spawn> w5 = BloodMoonWaves.compose(1, 5, random);
        h.m_246336_(w5.size() == 20 && count(w5, ModEntities.BLOATER.get()) == 1
                        && count(w5, ModEntities.SAPPER.get()) == 1
                        && count(w5, ModEntities.BRUTE.get()) == 0,
                "Wave 5: " + waveSummary(w5));
        // Later waves: one Brute.
        List<BloodMoonWaves.Spawn> w9 = BloodMoonWaves.compose(1, 9, random);
        // Wave 9 stands for every wave from 6 on: 23 spawns with a single Brute.
        h.m_246336_(w9.size() == 23 && count(w9, ModEntities.BRUTE.get()) == 1, "Wave 6 and on: " + waveSummary(w9));
        // Third moon, wave 1: a bigger wave with two Screamers.
        List<BloodMoonWaves.Spawn> third = BloodMoonWaves.compose(3, 1, random);
        h.m_246336_(third.size() == 17 && count(third, ModEntities.SCREAMER.get()) == 2,
                "Third moon, wave 1: " + waveSummary(third));
        // Third moon, wave 6: two Brutes.
        h.m_246336_(count(BloodMoonWaves.compose(3, 6, random), ModEntities.BRUTE.get()) == 2, "Third moon: two Brutes");

        // Days: the first blood moon on the configured first day, then every configured interval.
        ServerLevel level = h.m_177100_();
        // The blood moon days are checked against the configured values rather than fixed numbers,
        // so the assertion holds for whatever first day and interval the config carries.
        int first = (int) SZConfig.BLOOD_MOON_FIRST_DAY.get();
        // An interval below one is raised to one, so the day arithmetic below never steps by zero
        // or backwards; with an interval of one every day after the first is a blood moon, which
        // is why the next-day check is skipped then.
        int every = Math.max(1, (int) SZConfig.BLOOD_MOON_INTERVAL.get());
        h.m_246336_(BloodMoon.isBloodMoonDay(level, first)
                        && BloodMoon.isBloodMoonDay(level, first + every)
                        && BloodMoon.isBloodMoonDay(level, first + 2L * every)
                        && (first == 0 || !BloodMoon.isBloodMoonDay(level, first - 1))
                        && (every == 1 || !BloodMoon.isBloodMoonDay(level, first + 1)),
                "Not every " + every + "th night from day " + first);
        h.m_177412_();
    }

    // ---------------------------------------------------- the Blood Moon

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_bm_night", m_177042_ = 200)
    public static void bloodMoonSendsAWaveAndKeepsYouAwake(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        ServerPlayer player = realPlayer(h, 7, 7);

        // A zombie whose experience drop is checked under the Blood Moon.
        Zombie zombie = zombie(h, 3, 3);

        // Force the Blood Moon and make its first wave due right away.
        BloodMoon.testSpawnMin = 3.0;
        BloodMoon.testSpawnMax = 7.0;
        BloodMoon.forceStart(level);
        // The next wave time is set to the current game time, so the first wave is due at once
        // instead of after the normal wait.
        BloodMoonData.get(level).nextWaveAt = level.m_46467_();

        h.m_177127_(60L, () -> {
            // Only mobs carrying the zenrovel_bloodmoon tag within 12 blocks of the player
            // count as the wave.
            AABB around = player.m_20191_().m_82400_(12.0);
            int wave = level.m_6443_(Mob.class, around,
                    m -> m.getPersistentData().m_128471_("zenrovel_bloodmoon")).size();

            BloodMoonData data = BloodMoonData.get(level);
            // This state is only used in the failure message, to show why a short wave came up
            // short.
            String state = " [active=" + data.active + " wave=" + data.wave
                    + " tracked=" + data.mobs.size()
                    + " players=" + level.m_6907_().size()
                    + " creative=" + player.m_7500_()
                    + " day=" + level.m_46468_()
                    + " moonDay=" + data.moonDay
                    + " why=" + BloodMoon.lastSpawnFailure
                    + " player at " + player.m_20183_().m_123344_() + "]";

            Either<Player.BedSleepingProblem, Unit> sleep =
                    player.m_7720_(h.m_177449_(new BlockPos(7, 2, 9)));

            // Experience is doubled under the Blood Moon.
            LivingExperienceDropEvent xp = new LivingExperienceDropEvent(zombie, player, 5);
            BloodMoon.onExperience(xp);

            // The moon is stopped and the player removed before the assertions. A failing
            // assertion throws, and this order means it cannot leave the moon running or the
            // player in the level.
            BloodMoon.forceStop(level);
            leave(h, player);

            h.m_246336_(wave >= 5, "The first wave brought only " + wave + " zombies" + state);
            // Refusal alone is not enough: the refusal must be OTHER_PROBLEM.
            h.m_246336_(sleep.left().orElse(null) == Player.BedSleepingProblem.OTHER_PROBLEM,
                    "Could sleep under the Blood Moon: " + sleep);
            h.m_246336_(xp.getDroppedExperience() == 10,
                    "No double experience: " + xp.getDroppedExperience());

            h.m_177412_();
        });
    }

    // ---------------------------------------------------- carried loot (the Marauder)

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_bed", m_177042_ = 800)
    public static void marauderTakesTheBedFirst(GameTestHelper h) {
        setup(h);

        // A furnace closer than the bed: the bed must still go first.
        h.m_177107_(8, 2, 8, Blocks.f_50094_);
        bed(h, 11, 11);

        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);

        h.m_177361_(() -> {
            h.m_246336_(marauder.carried().m_150930_(Items.f_42570_),
                    "The Marauder did not take the bed" + describe(h, marauder));
            // bed() places the foot at z and the head at z+1, so both 11,2,11 and 11,2,12 must
            // have lost their bed.
            h.m_246336_(!h.m_177232_(new BlockPos(11, 2, 11)).m_204336_(BlockTags.f_13038_)
                    && !h.m_177232_(new BlockPos(11, 2, 12)).m_204336_(BlockTags.f_13038_),
                    "Half a bed is left behind");
            // The furnace must still stand when the test passes, so taking it at any point before
            // success fails this check.
            h.m_246336_(h.m_177232_(new BlockPos(8, 2, 8)).m_60713_(Blocks.f_50094_),
                    "It took the furnace before the bed");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_furnace", m_177042_ = 800)
    public static void marauderRipsOutAFurnaceAndItsContentsSpill(GameTestHelper h) {
        setup(h);

        h.m_177107_(11, 2, 8, Blocks.f_50094_);
        ((AbstractFurnaceBlockEntity) h.m_177347_(new BlockPos(11, 2, 8)))
                .m_6836_(1, new ItemStack(Items.f_42413_, 8));

        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);

        h.m_177361_(() -> {
            // Both the carried item and the carried block state must be set. An item with no block
            // fails.
            h.m_246336_(marauder.carried().m_150930_(Items.f_41962_) && marauder.getCarriedBlock() != null,
                    "No furnace on its back" + describe(h, marauder));
            // Exactly the 8 coal placed in slot 1 must lie on the ground. Duplicated or lost items
            // both fail.
            h.m_246336_(itemsAround(h, Items.f_42413_) == 8, "The coal did not spill");
        });
    }

    // ---------------------------------------------------- lights (the Marauder)

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_marauder_lights", m_177042_ = 200)
    public static void marauderPutsOutTheLights(GameTestHelper h) {
        setup(h);

        // A torch, a lantern and a campfire, all within reach of a Marauder standing at 7,8.
        h.m_177107_(6, 2, 7, Blocks.f_50081_);
        h.m_177107_(8, 2, 9, Blocks.f_50681_);
        h.m_177107_(7, 2, 6, Blocks.f_50683_);

        MarauderZombie marauder = h.m_177321_(
                ModEntities.MARAUDER.get(), 7, 2, 8);

        h.m_177127_(100L, () -> {
            h.m_246336_(!h.m_177232_(new BlockPos(6, 2, 7)).m_60713_(Blocks.f_50081_)
                    && !h.m_177232_(new BlockPos(8, 2, 9)).m_60713_(Blocks.f_50681_),
                    "The torch or the lantern is still there" + describe(h, marauder));
            h.m_246336_(!h.m_177232_(new BlockPos(7, 2, 6)).m_61143_(CampfireBlock.f_51227_),
                    "The campfire still burns");
            h.m_177412_();
        });
    }

    // ---------------------------------------------------- buried loot (any Burrower)

    /** A buried Marauder stays in its mound by day and climbs out at night with its loot. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mound_day", m_177042_ = 300)
    public static void buriedLootWaitsForNightfall(GameTestHelper h) {
        setup(h);
        // Time is set to 6000 here and changed to 18000 only after 60 ticks. The first 60 ticks
        // run in daylight.
        h.m_177100_().m_8615_(6000L);
        h.m_177100_().m_46465_();

        h.m_177107_(7, 1, 8, Blocks.f_50440_);
        MarauderZombie marauder = h.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 8);
        marauder.take(Blocks.f_50028_.m_49966_(), new ItemStack(Items.f_42570_));
        h.m_246336_(Burrowing.bury(marauder), "It could not dig in");
        // A successful bury must also have removed the entity from the world.
        h.m_246336_(marauder.m_213877_(), "It is still above ground");

        // The mound must replace the Marauder's position at once, before any tick passes.
        h.m_177208_(ModBlocks.ZOMBIE_MOUND.get(), new BlockPos(7, 2, 8));

        // Still buried by day; then night falls.
        h.m_177127_(60L, () -> {
            // The mound is still required after 60 ticks of daylight, before night is set.
            h.m_177208_(ModBlocks.ZOMBIE_MOUND.get(), new BlockPos(7, 2, 8));
            h.m_177100_().m_8615_(18000L);
            h.m_177100_().m_46465_();
        });

        h.m_177127_(120L, () -> {
            List<MarauderZombie> back = h.m_177100_()
                    .m_45976_(MarauderZombie.class, arenaBox(h));
            // Exactly one Marauder must reappear and still carry the bed, so digging out twice or
            // dropping the bed both fail.
            h.m_246336_(back.size() == 1 && back.get(0).carried().m_150930_(Items.f_42570_),
                    "It did not climb out at night with the bed: " + back.size());
            h.m_246336_(!h.m_177232_(new BlockPos(7, 2, 8)).m_60713_(ModBlocks.ZOMBIE_MOUND.get()),
                    "The mound is still there");
            h.m_177412_();
        });
    }

    /** A Griefer dug out of its mound by day drops its loot. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mound_dig_griefer", m_177042_ = 100)
    public static void aGrieferDugUpByDayLetsGoOfItsLoot(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
        h.m_177100_().m_8615_(6000L);
        h.m_177100_().m_46465_();

        h.m_177107_(7, 1, 8, Blocks.f_50493_);
        GrieferZombie griefer = h.m_177321_(ModEntities.GRIEFER.get(), 7, 2, 8);
        griefer.keepBest(new ItemStack(Items.f_42415_));
        // The Griefer must hold loot before burying. Otherwise the drop check below would prove
        // nothing.
        h.m_246336_(griefer.hasLoot() && Burrowing.bury(griefer),
                "The Griefer could not dig in with its diamond");

        // The mound block is destroyed with drops enabled, as a player digging it up.
        h.m_177100_().m_46961_(h.m_177449_(new BlockPos(7, 2, 8)), true);

        h.m_177306_(2L, () -> {
            List<GrieferZombie> back = h.m_177100_()
                    .m_45976_(GrieferZombie.class, arenaBox(h));
            // Exactly one Griefer, and its loot is gone from it. The single diamond must then be
            // found on the ground.
            h.m_246336_(back.size() == 1 && !back.get(0).hasLoot(),
                    "Dug up by day, the Griefer kept its loot: " + back.size());
            h.m_246336_(itemsAround(h, Items.f_42415_) == 1,
                    "The diamond did not drop: " + itemsAround(h, Items.f_42415_));
            h.m_177412_();
        });
        });
    }

    /** Dug up by day, the Marauder comes out without its furnace, and killing it drops no second one. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_mound_dig", m_177042_ = 100)
    public static void diggingUpAMoundLetsTheZombieOut(GameTestHelper h) {
        setup(h);
        h.m_177100_().m_8615_(6000L);
        h.m_177100_().m_46465_();

        h.m_177107_(7, 1, 8, Blocks.f_50493_);
        MarauderZombie marauder = h.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 8);
        marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        h.m_246336_(Burrowing.bury(marauder), "It could not dig in");

        h.m_177100_().m_46961_(h.m_177449_(new BlockPos(7, 2, 8)), true);

        h.m_177127_(2L, () -> {
            List<MarauderZombie> back = h.m_177100_()
                    .m_45976_(MarauderZombie.class, arenaBox(h));
            h.m_246336_(back.size() == 1, "Dug up, no Marauder came out: " + back.size());
            // Daylight: it lets go at once, and a kill right now must not pop two furnaces.
            h.m_246336_(!back.get(0).hasLoot() && itemsAround(h, Items.f_41962_) == 1,
                    "Dug up by day, it did not let go of the furnace");
            // It is killed right away. Ten ticks later the count must still be one, so a death
            // drop of the released furnace would make two.
            back.get(0).m_6074_();
        });
        h.m_177127_(10L, () -> {
            h.m_246336_(itemsAround(h, Items.f_41962_) == 1,
                    "Killed, one furnace became " + itemsAround(h, Items.f_41962_));
            h.m_177412_();
        });
    }

    /** Everything inside the test arena, in absolute coordinates. */
    private static AABB arenaBox(GameTestHelper h) {
        // The box runs from the structure's origin to 16,12,16, converted to absolute coordinates
        // for world queries.
        return new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 12, 16)));
    }

    // ---------------------------------------------------- helpers

    private static void bed(GameTestHelper h, int x, int z) {
        BlockState foot = Blocks.f_50028_.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        h.m_177252_(new BlockPos(x, 2, z), foot);
        // Both halves share the SOUTH facing. Only the part changes from FOOT to HEAD.
        h.m_177252_(new BlockPos(x, 2, z + 1), foot.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    private static int count(List<BloodMoonWaves.Spawn> wave, EntityType<?> type) {
        return (int) wave.stream().filter(sp -> sp.type() == type).count();
    }

    private static String waveSummary(List<BloodMoonWaves.Spawn> wave) {
        return wave.stream()
                .map(sp -> sp.type().m_20675_().replace("entity.", "")
                        + (sp.role() == null ? "" : ":" + sp.role().key()))
                .collect(Collectors.joining(", "));
    }

    private static void cell(GameTestHelper h, int x, int z, Block block) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 2; y <= 4; y++) {
                    // This builds a 3×3 shell from y=2 to y=4. The centre column is open at y=2
                    // and y=3 and roofed at y=4, which leaves a one-block space two high inside.
                    if (y == 4 || dx != 0 || dz != 0) {
                        h.m_177107_(x + dx, y, z + dz, block);
                    }
                }
            }
        }
    }

    private static void face(LivingEntity entity, float yaw) {
        // All three yaws are set, so body, head and movement facing agree from the first tick.
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    private static BlockPos lootChest(GameTestHelper h, int x, int z, ItemStack... stacks) {
        BlockPos pos = new BlockPos(x, 2, z);
        h.m_177245_(pos, Blocks.f_50087_);
        ChestBlockEntity chest = (ChestBlockEntity) h.m_177347_(pos);
        for (int i = 0; i < stacks.length; i++) {
            // Stacks go into slots 0, 4, 8 and so on. A chest has 27 slots (0–26), so seven stacks
            // reach slot 24, and an eighth would need slot 28.
            chest.m_6836_(i * 4, stacks[i]);
        }
        return pos;
    }

    /** Total count of items of this type lying on the ground inside the arena. */
    private static int itemsAround(GameTestHelper h, Item item) {
        AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)),
                h.m_177449_(new BlockPos(16, 12, 16)));
        return h.m_177100_()
                .m_6443_(ItemEntity.class, arena,
                        e -> e.m_6084_() && e.m_32055_().m_150930_(item))
                .stream().mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    private static Zombie plainBaby(GameTestHelper h, int x, int z) {
        Zombie baby = EntityType.f_20501_.m_20615_(h.m_177100_());
        baby.m_6863_(true);
        // Adding 0.5 centres the baby on the block. The relative position is then made absolute.
        Vec3 pos = h.m_177227_(new Vec3(x + 0.5, 2.0, z + 0.5));
        baby.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        h.m_177100_().m_7967_(baby);
        return baby;
    }

    private static void wall(GameTestHelper h, Block block, int topY) {
        for (int z = 1; z <= 14; z++) {
            for (int y = 2; y <= topY; y++) {
                h.m_177107_(8, y, z, block);
            }
        }
    }

    /** The positions under the route's sideways steps that have nothing to stand on. */
    private static List<BlockPos> layFloors(GameTestHelper h, List<BlockPos> route) {
        List<BlockPos> floors = new ArrayList<>();
        for (int i = 1; i < route.size(); i++) {
            BlockPos from = route.get(i - 1);
            BlockPos to = route.get(i);
            // Purely vertical steps are skipped. Only a change in x or z needs a floor under the
            // target.
            boolean sideways = from.m_123341_() != to.m_123341_()
                    || from.m_123343_() != to.m_123343_();
            // A floor is reported when the block under the target has an empty collision shape,
            // meaning nothing to stand on.
            if (sideways && h.m_177100_().m_8055_(to.m_7495_())
                    .m_60812_(h.m_177100_(), to.m_7495_()).m_83281_()) {
                floors.add(to.m_7495_());
            }
        }
        return floors;
    }

    private static String scaffoldMap(GameTestHelper h) {
        StringBuilder out = new StringBuilder(" blocks:");
        for (int y = 1; y <= 8; y++) {
            for (int x = 1; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    if (h.m_177232_(new BlockPos(x, y, z)).m_60713_(ModBlocks.ROTTEN_SCAFFOLD.get())) {
                        out.append(" (").append(x).append(',').append(y).append(',').append(z).append(')');
                    }
                }
            }
        }
        return out.toString();
    }

    /** A three-by-three pillar from y=2 to y=5, with the middle of its top left open. */
    private static void platform(GameTestHelper h) {
        for (int x = 10; x <= 12; x++) {
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 5; y++) {
                    // The hole at 11,5,8 is the only air in the pillar, in the middle of its top
                    // layer.
                    h.m_177107_(x, y, z, x == 11 && z == 8 && y == 5
                            ? Blocks.f_50016_ : Blocks.f_50080_);
                }
            }
        }
    }

    private static boolean[] trackClimb(GameTestHelper h, List<Zombie> zombies, int y) {
        // The 0.01 margin lets a zombie standing exactly on top of layer y count as having
        // climbed.
        double top = h.m_177227_(new Vec3(0.0, y, 0.0)).f_82480_ - 0.01;
        boolean[] climbed = {false};
        // The flag is OR-ed on every tick, so once any zombie reaches the top it stays true. A
        // one-element array lets the lambda change it.
        h.m_177423_(() -> climbed[0] |= zombies.stream().anyMatch(z -> z.m_20186_() >= top));
        return climbed;
    }

    /** A villager that cannot be hurt or knocked back. */
    private static Villager sturdyVillager(GameTestHelper h, int x, int y, int z) {
        Villager villager = h.m_177321_(EntityType.f_20492_, x, y, z);
        // The villager is made invulnerable so it cannot be hurt.
        villager.m_20331_(true);
        // Knockback resistance is set to 1.0, so it is not pushed back.
        villager.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        return villager;
    }

    private static void checkSpecialists(GameTestHelper h, RandomSource random, Difficulty difficulty, long day, double expected) {
        int specialists = 0;
        // 4000 rolls, and dividing the count by 40 gives a percentage. For example, 1000
        // specialists is 25.0%. The check allows less than 3 points either way.
        for (int i = 0; i < 4000; i++) {
            specialists += Roles.roll(random, difficulty, day, true).role() != Role.NORMAL ? 1 : 0;
        }
        double share = specialists / 40.0;
        h.m_246336_(Math.abs(share - expected) < 3.0, difficulty + " day " + day
                + ": " + share + "% specialists, expected " + expected + "%");
    }

    /** A plank hut with a villager inside and, if asked, a door at 9,8. */
    private static Villager plankHut(GameTestHelper h, boolean door) {
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 2; y <= 4; y++) {
                    // Only the walls and the roof at y=4 are placed. The inside from y=2 to y=3
                    // stays as it was.
                    if (isHutWall(x, z) || y == 4) {
                        h.m_177107_(x, y, z, Blocks.f_50705_);
                    }
                }
            }
        }
        if (door) {
            // The door faces east. Both halves are set explicitly, the lower at y=2 and the upper
            // at y=3, in the wall at x=9.
            BlockState lower = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
            h.m_177112_(9, 2, 8, lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
            h.m_177112_(9, 3, 8, lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        }
        // The villager stands in the hut's centre at 11,2,8.
        return h.m_177321_(EntityType.f_20492_, 11, 2, 8);
    }

    /** A zombie holding the given item in its main hand. */
    private static Zombie zombieWith(GameTestHelper h, int x, int z, ItemStack hand) {
        Zombie zombie = zombie(h, x, z);
        zombie.m_8061_(EquipmentSlot.MAINHAND, hand);
        return zombie;
    }

    private static void setupRoles(GameTestHelper h) {
        setup(h);
        // Set after setup, so the role flag is on when the test body runs.
        SZConfig.testRoles = true;
    }

    /** Resets the shared static test state and the world before a test runs. */
    static void setup(GameTestHelper h) {
        // Each player left over from an earlier test leaves first. The list is cleared only after
        // the loop, so no player is handled twice and the list is never changed while it is being
        // walked.
        TEST_PLAYERS.forEach(p -> leave(h, p));
        TEST_PLAYERS.clear();
        // Chunks first, then the blood moon.
        RaidTestKit.showHiddenChunks(h.m_177100_());
        BloodMoon.forceStop(h.m_177100_());
        // Every override below goes back to the value a fresh test expects. These are usually -1
        // for numbers and null for optional ones, but some are concrete values such as 6, 16, 20
        // or 100. A test that needs anything else must set it after setup returns.
        BloodMoon.testSpawnMin = -1;
        BloodMoon.testSpawnMax = -1;
        BloodMoon.testSpawnBox = null;
        CrowBodies.clear();
        TowerWatch.clear();
        CrowTestKit.cleanSkies(h.m_177100_());
        CrowDirector.testReset();
        CrowWatch.clear();
        CrowTree.clear();
        // Stray entities are removed before the config overrides are reset, so nothing left over
        // reacts to the flags as they change.
        clearStrays(h);
        SZConfig.testRoles = false;
        SZConfig.testBreaking = true;
        SZConfig.testDropBlocks = null;
        SZConfig.testGrieferBreaksChests = null;
        SZConfig.testButcherHook = null;
        SZConfig.testButcherStunChance = null;
        SZConfig.testClimbLadders = true;
        // Breaking, ladder climbing and sieging any target start enabled, unlike most switches
        // here. Tests that check the disabled path must turn them off themselves.
        SZConfig.testSiegeAnyTarget = true;
        PathBudget.INVESTIGATE.testPerTick = -1;
        ((GameRules.BooleanValue) (Object) h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_))
                .m_46246_(true, h.m_177100_().m_7654_());
        ((GameRules.BooleanValue) (Object) h.m_177100_().m_46469_().m_46170_(GameRules.f_46131_))
                .m_46246_(true, h.m_177100_().m_7654_());
        // From here the world clock and weather are pinned, so every test starts at the same time
        // of night with no rain or thunder.
        ModDays.testVanilla = true;
        h.m_177100_().m_8615_(18000L);   // midnight
        h.m_177100_().m_8606_(1000000, 0, false, false);
        h.m_177100_().m_46734_(0f);
        h.m_177100_().m_46707_(0f);
        h.m_177100_().m_46465_();
        // Fluids are sealed after the weather is fixed and before any nest, raid or water override
        // is reset.
        sealFluids(h);
        SZConfig.testNestFounding = false;
        SZConfig.testNestFakePlayers = false;
        SZConfig.testNestForceTemp = null;
        SZConfig.testNestMaterializeOps = -1;
        SZConfig.testOutOfSight = -1;
        SZConfig.testMaxNests = -1;
        SZConfig.testRuinKeepOut = -1;
        SZConfig.testRecruitChance = 0;
        SZConfig.testNestRises = false;
        SZConfig.testNestLayout = null;
        SZConfig.testNestWatchRadius = -1;
        SZConfig.testNestMaxLive = -1;
        SZConfig.testNestMaxLiveTotal = -1;
        SZConfig.testBreakBlockEntities = null;
        SZConfig.testNestRepairOps = -1;
        SZConfig.testNestSpawnDistance = -1;
        SZConfig.testNestVillageDistance = -1;
        SZConfig.testNestSiteArea = null;
        SZConfig.testNestWorkSpeed = -1;
        SZConfig.testRaids = null;
        SZConfig.testRaidScouting = null;
        SZConfig.testRaidAnyTime = false;
        SZConfig.testRaidOwnersHome = null;
        SZConfig.testRaidHouseExtent = -1;
        SZConfig.testRaidTicksPerBlock = -1;
        SZConfig.testRaidCamp = null;
        SZConfig.testRaidMinParty = -1;
        SZConfig.testRaidMaxConcurrent = -1;
        SZConfig.testRaidZone = -1;
        SZConfig.testRaidStall = -1;
        SZConfig.testRaidCampTimeout = -1;
        SZConfig.testRaidCollectors = null;
        SZConfig.testRaidCart = null;
        SZConfig.testRaidCartStuck = -1;
        SZConfig.testRaidSharedBaseOneOwner = null;
        SZConfig.testRaidNoSleepNearCamp = null;
        SZConfig.testNestMessages = null;
        SZConfig.testCensusWitness = null;
        SZConfig.testCensusInhabited = -1;
        SZConfig.testRaidMoon = null;
        SZConfig.testRaidMaxAlive = -1;
        SZConfig.testRaidWings = null;
        SZConfig.testRaidHelp = null;
        SZConfig.testRaidStagger = -1;
        SZConfig.testRaidCartRebuildNights = -1;
        SZConfig.testRaidOnBloodMoon = null;
        SZConfig.testRaidSleepRange = -1;
        SZConfig.testRaidSleepGuard = false;
        SZConfig.testWaterCarrier = null;
        SZConfig.testWaterSplashes = -1;
        SZConfig.testWaterRefillRadius = -1;
        SZConfig.testWaterRainSeconds = -1;
        SZConfig.testWaterUltraWarm = null;
        SZConfig.testBridgeLava = null;
        SZConfig.testLavaCells = -1;
        SZConfig.testLivedIn = null;
        SZConfig.testWaterDousesFire = null;
        SZConfig.testWaterRain = null;
        SZConfig.testThrowBucket = null;
        SZConfig.testBruteThrow = null;
        SZConfig.testBruteThrowChance = null;
        SZConfig.testBruteThrowError = null;
        SZConfig.testThrowCooldown = -1;
        SZConfig.testWaterRememberDays = -1;
        SZConfig.testWaterInRaids = null;
        SZConfig.testWaterPerWave = -1;
        SZConfig.testWaterMaxPerPlayer = -1;
        SZConfig.testWaterNestCarriers = -1;
        SZConfig.testForge = false;
        SZConfig.testForgeArmour = null;
        SZConfig.testForgeTools = null;
        SZConfig.testForgeStations = null;
        SZConfig.testForgeFromTreasury = null;
        SZConfig.testForgeAlarmBell = null;
        SZConfig.testForgeMaxTier = null;
        SZConfig.testForgeDropChance = -1;
        SZConfig.testForgePiecesPerDay = -1;
        SZConfig.testForgeRackSize = -1;
        SZConfig.testForgeSmeltPerDay = -1;
        SZConfig.testForgeDiamondEveryDays = -1;
        SZConfig.testForgeMaxDiamondPieces = -1;
        SZConfig.testStealsBells = false;
        SZConfig.testStealsVillageBells = null;
        SZConfig.testStealsEnchantingTables = null;
        SZConfig.testAnvilSlowdown = -1;
        SZConfig.testMinesEndless = false;
        SZConfig.testMineCap = -1;
        SZConfig.testMineBlocksPerDay = -1;
        SZConfig.testFixes184 = false;
        SZConfig.testFixes1841 = false;
        SZConfig.testCrowHunt = null;
        SZConfig.testCrowRaidEscort = -1;
        // This is a concrete cap rather than a sentinel. Crow tests that rely on a different moon
        // maximum must override it.
        SZConfig.testCrowMoonMax = 6;
        SZConfig.testCrowAttackers = 0;
        SZConfig.testCrowHuntOnMoon = true;
        SZConfig.testCrowShieldStun = 0;
        SZConfig.testCrowBell = false;
        SZConfig.testCrowBellTicks = -1;
        SZConfig.testCrowBellRadius = -1;
        CrowScare.clear();
        SZConfig.testButcherDayWork = false;
        SZConfig.testHq = false;
        SZConfig.testHqCaptain = null;
        SZConfig.testHqMap = false;
        SZConfig.testDossiers = false;
        SZConfig.testHqWriteTicks = -1;
        SZConfig.testVillages = false;
        SZConfig.testVillageAnyTime = false;
        SZConfig.testVillageCowboyless = false;
        SZConfig.testVillageNearest = false;
        SZConfig.testPensReady = null;
        SZConfig.testVillageEdge = -1;
        SZConfig.testWhipDisarms = null;
        SZConfig.testCowboyArrivals = null;
        Cowboys.clear();
        Captives.clear();
        Freed.clear();
        SZConfig.testZoo = null;
        SZConfig.testWarden = null;
        SZConfig.testPens = null;
        Handover.clear();
        Pens.testAlarms = 0;
        // The village registry is tied to the level, so it is cleared through the level rather
        // than as a plain static.
        VillageRegistry.testClear(h.m_177100_());
        VillageDefence.rings = 0;
        WarMaps.testSends = 0;
        WarMaps.clear();
        MapSketch.testWatch = false;
        MapSketch.testLoadedDelta = 0;
        SZConfig.testButcherRun = -1;
        SZConfig.testBloodMoonRampMoons = 0;
        SZConfig.testBloodMoonFirstStrength = -1;
        SZConfig.testBloodMoonGrowthCap = 0;
        SZConfig.testBloodMoonSpecialShare = 100;
        // Crows held by the crow fix tests are released before the collector settings below are
        // reset.
        CrowFixTests.release(h.m_177100_());
        SZConfig.testExtraCollectors = 0;
        SZConfig.testCollectorsPerRaid = 0;
        SZConfig.testCollectorRange = 16;
        SZConfig.testCollectorSweep = 0;
        SZConfig.testCollectorsBold = false;
        SZConfig.testForgePaperOre = -1;
        SZConfig.testMinesMinMiners = -1;
        SZConfig.testMinesDigWhileWatched = null;
        SZConfig.testMinesMaxSegments = -1;
        SZConfig.testFixes185 = false;
        SZConfig.testMinesBlocksPerMiner = -1;
        SZConfig.testMinesSaveDays = -1;
        SZConfig.testOreStoreChests = -1;
        SZConfig.testOreStore = null;
        SZConfig.testSecretsStudy = false;
        SZConfig.testChronicle = null;
        SZConfig.testStudyAt = null;
        SZConfig.testGramotey = false;
        SZConfig.testSecretsTraps = false;
        SZConfig.testCrowHollow = false;
        SZConfig.testHollowUnloaded = false;
        CrowHollow.clear();
        SZConfig.testSecretsPits = null;
        SZConfig.testSecretsGravel = null;
        SZConfig.testPitSpikes = null;
        SZConfig.testTrapsNeedLookout = null;
        SZConfig.testBaitChest = null;
        SZConfig.testGravelRearmDays = -1;
        SZConfig.testTrapResetTicks = -1;
        SZConfig.testTrapKind = null;
        TrapControl.clearCounters();
        SZConfig.testGramoteyWithRaids = null;
        SZConfig.testGramoteyReturnDays = -1;
        SZConfig.testGiggles = 0;
        // Study rooms face south by default. This is a direction, not a sentinel, so it can never
        // be left unset.
        SZConfig.testStudyOut = net.minecraft.core.Direction.SOUTH;
        SZConfig.testFarm = false;
        SZConfig.testFarmSlaughter = null;
        SZConfig.testFarmInfirmary = null;
        SZConfig.testFarmStable = null;
        SZConfig.testFarmTrophy = null;
        SZConfig.testRoomsInCaves = null;
        TrophyRoom.clear();
        Stable.clear();
        SZConfig.testInfirmaryHeal = -1;
        Infirmary.clear();
        // The farm and claimed-cell collections are cleared in place rather than replaced, so any
        // code already holding a reference sees them empty.
        SZConfig.testFarmAt.clear();
        SZConfig.testChops = 0;
        SZConfig.testHarvest = false;
        SZConfig.testHarvestMushroom = null;
        SZConfig.testMushroomsPerDay = -1;
        SZConfig.testHarvestGarden = null;
        SZConfig.testGardenCrops = -1;
        SZConfig.testGardenAt = null;
        SZConfig.testGardenCold = null;
        Garden.clear();
        SZConfig.testHarvestLumber = null;
        SZConfig.testTimberProps = null;
        SZConfig.testLumberRadius = -1;
        SZConfig.testLumberLogsPerDay = -1;
        SZConfig.testClaimedCells.clear();
        LumberYard.clear();
        SZConfig.testGardenAlways = false;
        SZConfig.testLumberPlants = 0;
        SZConfig.testLumberGrove = -1;
        SZConfig.testWarriors = false;
        SZConfig.testTrophies = null;
        SZConfig.testShieldShare = -1;
        SZConfig.testWildShieldChance = -1;
        SZConfig.testBerserkHealth = -1;
        SZConfig.testBashCooldown = -1;
        ShieldBash.bashes = 0;
        SZConfig.testParryChance = -1;
        SZConfig.testTripChance = -1;
        SZConfig.testTripTicks = -1;
        SZConfig.testDisarmChance = -1;
        SZConfig.testWarriorDifficulty = null;
        SZConfig.testCaptain = null;
        SZConfig.testMarkGlow = null;
        SZConfig.testBanners = null;
        SZConfig.testCaptainDays = -1;
        SZConfig.testCaptainMin = -1;
        SZConfig.testFalterTicks = -1;
        SZConfig.testShieldSpeed = -1;
        SZConfig.testShieldStrikeBonus = -1;
        SZConfig.testLungeOver = null;
        SZConfig.testCaptainRage = false;
        SZConfig.testCaptainRageHealth = -1;
        SZConfig.testCaptainExecutes = null;
        SZConfig.testCaptainHealth = 20;
        SZConfig.testScout = false;
        SZConfig.testScoutEveryDays = -1;
        SZConfig.testScoutMaxTicks = -1;
        SZConfig.testStableAlways = false;
        SZConfig.testHqDecor = false;
        SZConfig.testHomeCaptives = 0;
        SZConfig.testPaperRaids = false;
        SZConfig.testConvert = false;
        Conversion.clear();
        Conversion.testLive = 0;
        Conversion.testPaper = 0;
        Conversion.testOpened = 0;
        Conversion.testPutOut = 0;
        SZConfig.testTrades = false;
        Hands.clear();
        SZConfig.testHqVillages = false;
        VillageMaps.clear();
        HandWork.clear();
        NestLarder.testHuntMax = -1;
        Scouts.testReset();
        ScoutGoal.testSee = -1;
        ScoutGoal.testHide = -1;
        CaptainRage.resetCounts();
        RoomDoors.testRemoved = 0;
        SZConfig.testSettle = false;
        SZConfig.testFreedGrace = false;
        SZConfig.testRewards = false;
        SZConfig.testAdvancements = false;
        ModAdvancements.testGrants.clear();
        // Settlers is cleared against the level, because its state lives with the world and not
        // only in static fields.
        Settlers.clear(h.m_177100_());
        Hero.clear();
        SZConfig.testGiftChance = -1;
        SZConfig.testMushroomRooms = 1;
        SZConfig.testGardenPlots = 1;
        SZConfig.testWellFed = false;
        SZConfig.testRoomsGrow = false;
        SZConfig.testGarden2At = null;
        SZConfig.testRoomLook = false;
        SZConfig.testRoomsAlways = false;
        SZConfig.testRoomsInSight = false;
        SZConfig.testRoomBlocksPerSecond = -1;
        Rooms.clear();
        SZConfig.testBreakBoats = null;
        SZConfig.testPortalGuard = null;
        SZConfig.testPortalGuardTicks = -1;
        Vehicles.clear();
        PortalGuard.clear();
        Portals.testRefused = 0;
        Portals.testRefusedBy.clear();
        SZConfig.testCaptainLeap = false;
        SZConfig.testCaptainDash = false;
        SZConfig.testCaptainDefence = false;
        SZConfig.testCaptainParry = -1;
        SZConfig.testCaptainDodge = -1;
        SZConfig.testCaptainArrowDodge = -1;
        CaptainDash.resetCounts();
        CaptainDefence.clear();
        SZConfig.testHunters = null;
        HunterArrow.testCalls = 0;
        SZConfig.testBallistaReload = -1;
        NetheriteBallista.testDeflected = 0;
        SZConfig.testSightRange = -1;
        SightMarks.clear();
        Headshots.reset();
        SZConfig.testCrewReload = -1;
        NetheriteBallista.testAutoShots = 0;
        NetheriteBallista.testAutoDir = null;
        SZConfig.testCrystalBreaks = null;
        CrystalBlast.testExplosions = 0;
        SoulBrazier.testCones = 0;
        SoulBurn.clear();
        Lawnmower.testKills = 0;
        Lawnmower.testRideTicks = -1;
        Lawnmower.testLastRun = -1;
        Lawnmower.testPushed.clear();
        SZConfig.testMowerCutsGrass = null;
        SZConfig.testMowerRideJump = null;
        Lawnmower.testHops = 0;
        // The query result is copied before each entity is discarded, so the removal never runs
        // against the list being walked. The same pattern is used for every entity sweep below.
        new ArrayList<>(h.m_177100_()
                .m_143280_(EntityTypeTest.m_156916_(Lawnmower.class), e -> true))
                .forEach(Entity::m_146870_);
        SZConfig.testMortarReload = -1;
        SZConfig.testShellSpeed = -1;
        Mortar.testShots = 0;
        Mortar.testAutoShots = 0;
        Mortar.testRuns = 0;
        Mortar.testCrewShots = 0;
        Mortar.testCrewAim = null;
        Mortar.testLine = null;
        SZConfig.testMortarDamage = -1;
        SZConfig.testMortarRadius = -1;
        SZConfig.testMortarFalloff = -1;
        SZConfig.testMortarStun = -1;
        SZConfig.testFirePatch = -1;
        SZConfig.testLinkMarkSeconds = -1;
        SZConfig.testCrewFires = null;
        SZConfig.testLinkWithoutSensors = null;
        SZConfig.testTsarReload = -1;
        SZConfig.testTsarLoad = -1;
        TsarMortar.clear();
        SZConfig.testBallistaConverge = null;
        SZConfig.testSafeFooting = null;
        SZConfig.testStayInside = null;
        SZConfig.testSapperSafeTraps = null;
        SZConfig.testWallPosts = null;
        SZConfig.testErrandsInside = null;
        SZConfig.testChestFeed = null;
        SZConfig.testReturnSeconds = -1;
        SZConfig.testAmmoRange = -1;
        SZConfig.testSapperCounter = false;
        SZConfig.testSapperCounterTicks = -1;
        SZConfig.testSapperCounterRange = -1;
        SZConfig.testSapperMines = 0;
        SZConfig.testSapperBarricades = 0;
        SZConfig.testVillagersInside = false;
        SZConfig.testVillagerFooting = false;
        SZConfig.testVillagerReturnTicks = -1;
        VillagerWalls.reset();
        BaseInside.clear();
        BaseInside.testSky = true;
        WayHome.reset();
        EngineerGoal.resetAmmo();
        MercPostGoal.stepUps = 0;
        MercPatrolGoal.testPoints = null;
        MercPatrolGoal.testQuick = false;
        SZConfig.testBallistaRedstone = null;
        Ballista.testDropAim = null;
        Ballista.testFireKeys = 0;
        Ballista.testBoltSpeed = 0;
        Ballista.testLastShot = null;
        MortarBlast.clear();
        SculkLink.clear();
        // Live shells are removed after the mortar counters reset, so a shell landing late cannot
        // add to a fresh test's counts.
        new ArrayList<>(h.m_177100_().m_143280_(
                        EntityTypeTest.m_156916_(MortarShell.class), e -> true))
                .forEach(Entity::m_146870_);
        DoorBars.clear();
        StakesBlock.testHurts = 0;
        StakesBlock.testBroken = 0;
        WallShieldBlock.testStopped = 0;
        WallShieldBlock.testBroken = 0;
        SZConfig.testPitchBoil = -1;
        SZConfig.testBrazierReach = -1;
        SZConfig.testBrazierFright = null;
        SZConfig.testSoulFireInRain = null;
        SZConfig.testSolidEngines = null;
        SZConfig.testPitchDamage = -1;
        SZConfig.testPitchPool = -1;
        WatchFireBlockEntity.testHallowed = 0;
        PitchPools.testPoolHurt = 0;
        PitchCauldronBlockEntity.testFeeds = 0;
        PitchPools.clear();
        PitchCauldronBlockEntity.testPours = 0;
        PitchPools.testHurt = 0;
        WatchFireBlockEntity.testPushes = 0;
        WatchFireBlockEntity.testBurns = 0;
        WatchFireBlockEntity.testTipped = 0;
        // The test index is cleared before the sweep. The loop then replaces every position the
        // index still reports, across the whole level, with the given block state. Flag 2 updates
        // clients without neighbour updates, so neighbouring blocks do not react during cleanup.
        FortIndex.clearTests();
        for (var pos : FortIndex.all(h.m_177100_(), null))
            h.m_177100_().m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
        FortWear.clear();
        FortConvert.clear();
        FortBlasts.testReached = 0;
        BearTrapBlock.testSnaps = 0;
        BearTrapBlockEntity.testTicks = 0;
        WatchFireBlockEntity.testTicks = 0;
        PitchCauldronBlockEntity.testTicks = 0;
        KegBlast.clear();
        SZConfig.testThunder = null;
        CopperPlates.testShocks = 0;
        CopperPlates.testBolts = 0;
        CopperPlates.testLastShock = 0;
        IceGolems.testFrozen = 0;
        IceGolems.testSpared = 0;
        ResonatorBlock.clear();
        SZConfig.testResonatorSignal = null;
        BlockBreaker.testForgotten = 0;
        BarricadeBlockEntity.testLooks = 0;
        Dummies.clear();
        Lessons.clear();
        LaneGoal.testLanes = 0;
        TrampleStakesGoal.testTramples = 0;
        KegShotGoal.testShots = 0;
        ArcherShootGoal.testFlanks = 0;
        StakesBlock.testDamage.clear();
        WatchFireBlockEntity.testLearnedBurns = 0;
        CopperPlates.testCircled = 0;
        // This switch starts enabled, unlike the surrounding feature flags.
        SZConfig.test199Off = true;
        SZConfig.testBodyTicks = -1;
        Fallen.clear();
        WitchDoctorZombie.testHeals = 0;
        WitchDoctorZombie.testPlayerThrows = 0;
        SZConfig.testWolvesPerPlayer = -1;
        SZConfig.testWolvesKennel = null;
        Kennel.clear();
        com.zenrovel.nest.raid.RaidWolves.clear();
        com.zenrovel.horde.Sniff.clear();
        new ArrayList<>(h.m_177100_().m_143280_(
                        ModEntities.ROT_WOLF.get(), e -> true))
                .forEach(Entity::m_146870_);
        // These fort entity classes are swept together because each one can outlive a test in the
        // world.
        for (Class<? extends Entity> fort : java.util.List.of(
                DoorBar.class, LegacyFortEntity.class, DecoyDummy.class))
            new ArrayList<>(h.m_177100_().m_143280_(EntityTypeTest.m_156916_(fort), e -> true))
                    .forEach(Entity::m_146870_);
        // The set is cleared before it is filled, so kinds switched off by an earlier test do not
        // build up. Engineer, standard bearer and sapper start disabled, and tests that use them
        // must remove them from the set.
        SZConfig.testMercKindsOff.clear();
        SZConfig.testMercKindsOff.addAll(EnumSet.of(
                MercKind.ENGINEER, MercKind.STANDARD_BEARER, MercKind.SAPPER));
        SZConfig.testBannerBonus = -1;
        Sappers.clear();
        EngineerGoal.reset();
        Standards.raised = 0;
        Mercenary.clearBaseFights();
        // Crew fixes start switched off, so a crew test must turn them on itself.
        SZConfig.testCrewFixesOff = true;
        EngineerPosts.clear();
        new ArrayList<>(h.m_177100_().m_143280_(
                        EntityTypeTest.m_156916_(Ballista.class), b -> true))
                .forEach(Entity::m_146870_);
        SZConfig.testMercs = false;
        SZConfig.testMaxPerBase = -1;
        SZConfig.testContractPrice = -1;
        // The registry entry is cleared before the entities are discarded, so no registry entry is
        // left pointing at a removed mercenary.
        MercRegistry.of(h.m_177100_()).clear();
        new ArrayList<>(h.m_177100_()
                .m_143280_(ModEntities.MERCENARY.get(), m -> true))
                .forEach(Entity::m_146870_);
        SZConfig.testVeteranMerit = -1;
        SZConfig.testHeroMerit = -1;
        SZConfig.testMercRaidReaction = null;
        MarkHealerGoal.marked = 0;
        CrossbowGoal.shots = 0;
        MedicGoal.heals = 0;
        GuardMeleeGoal.taunts = 0;
        GuardMeleeGoal.blocks = 0;
        // Saved mercenaries are ignored by default, so each test starts with no restored
        // mercenaries.
        Mercenary.testNoSaved = true;
        HuntMercenaryGoal.scans = 0;
        SZConfig.testDefence = false;
        // The clear must come before both additions, or disabled defences from earlier tests would
        // linger. After setup, every defence in DEFENCE_197 plus "toolsmithLoads" is disabled.
        SZConfig.testDefenceOff.clear();
        Defence.clear();
        SZConfig.testDefenceOff.addAll(SZConfig.DEFENCE_197);
        SZConfig.testDefenceOff.add("toolsmithLoads");
        SZConfig.testManAtArms = false;
        SZConfig.testManAtArmsHealth = -1;
        ArmsSkills.reset();
        // The roll is fixed to false rather than left unset, so friend checks are deterministic
        // unless a test overrides them.
        Friends.testRoll = Boolean.FALSE;
        Friends.heard = null;
        Taekwondo.reset();
        Hype.reset();
        Liza.reset();
        BridgeTests.reset();
        DifficultyLevel.reset();
        // The level is set after the reset call, so the reset cannot overwrite NORMAL.
        DifficultyLevel.testLevel = DifficultyLevel.NORMAL;
        SZConfig.testBraceSlowdown = -1;
        SZConfig.testBraceHits = -1;
        Masons.testHoldTicks = -1;
        SZConfig.testMercWear = false;
        SZConfig.testQuiverFromChest = false;
        WallHoles.testHoles = 0;
        // Defence data is cleared before the brace, mine, barricade, flask and dog entities are
        // removed.
        DefenceData.of(h.m_177100_()).clear();
        new ArrayList<>(h.m_177100_()
                .m_143280_(ModEntities.WALL_BRACE.get(), b -> true))
                .forEach(Entity::m_146870_);
        new ArrayList<>(h.m_177100_()
                .m_143280_(ModEntities.SAPPER_MINE.get(), m -> true))
                .forEach(Entity::m_146870_);
        new ArrayList<>(h.m_177100_()
                .m_143280_(ModEntities.SAPPER_BARRICADE.get(), s -> true))
                .forEach(Entity::m_146870_);
        new ArrayList<>(h.m_177100_()
                .m_143280_(ModEntities.SAPPER_FLASK.get(), f -> true))
                .forEach(Entity::m_146870_);
        new ArrayList<>(h.m_177100_()
                .m_143280_(ModEntities.SHEPHERD_DOG.get(), d -> true))
                .forEach(Entity::m_146870_);
        SZConfig.testWhipThrow = false;
        SZConfig.testPacks = false;
        SZConfig.testPackMultiplier = -1;
        Packs.testSpotBox = null;
        Packs.testNight = null;
        Packs.testTick = false;
        Packs.resetCounts();
        SZConfig.testArchersInWaves = false;
        SZConfig.testVolley = false;
        SZConfig.testVolleyEvery = -1;
        Volley.clear();
        ArcherZombie.shots = 0;
        ArcherZombie.testInaccuracy = -1;
        HordeArrows.testArcherBlocked = 0;
        SZConfig.testMutant = false;
        SZConfig.testMutantArrival = -1;
        SZConfig.testMutantLeaveTicks = -1;
        SZConfig.testMutantBallista = -1;
        MutantArrival.clear();
        SZConfig.testBloodMoonWaves = 0;
        SZConfig.testTrickle = 0;
        SZConfig.testTrickleTicks = -1;
        SZConfig.testMoonGuard = false;
        SZConfig.testSmoothSpecials = null;
        SZConfig.testExtraPlayerShare = -1;
        SZConfig.testWaitAliveShare = -1;
        SZConfig.testLongestWaveSeconds = -1;
        SZConfig.testMutantPerBase = null;
        SZConfig.testCarriersPerBase = null;
        SZConfig.testPackArcherDay = -1;
        SZConfig.testNewspaperInWaves = false;
        SZConfig.testNewspaperPackChance = 0;
        NewspaperZombie.tears = 0;
        NewspaperZombie.pagesDropped = 0;
        // This is a float counter, so it resets to 0f.
        NewspaperZombie.soaked = 0f;
        SZConfig.testMutantArrows = false;
        com.zenrovel.entity.MutantZombie.deflects = 0;
        SZConfig.testEmerge = false;
        SZConfig.testEmergePacks = false;
        Emerge.started = 0;
        Emerge.finished = 0;
        EmergeGoal.digs = 0;
        EmergeGoal.starts = 0;
        EmergeGoal.roars = 0;
        MutantSlamGoal.testHits.clear();
        MutantSlamGoal.slams = 0;
        MutantChargeGoal.charges = 0;
        MutantChargeGoal.lastOutcome = null;
        MutantRock.testHits.clear();
        MutantRock.thrown = 0;
        MutantZombie.testSpecials = null;
        MutantZombie.testLeap = false;
        MutantZombie.testFireImmune = null;
        MutantLeap.clear();
        ZombieMortar.clear();
        ZombieMortar.testMuster = false;
        RaidMortar.clear();
        MortarSpot.clear();
        SZConfig.testZombieMortarOn = null;
        ShakePacket.testSent = 0;
        SZConfig.testGreatLeap = null;
        SZConfig.testLeapStuckTicks = -1;
        SZConfig.testLeapCooldownTicks = -1;
        MutantZombie.slain = 0;
        MutantZombie.heads = 0;
        MutantBoneRipGoal.rips = 0;
        MutantRoarGoal.roars = 0;
        MutantDevourGoal.devours = 0;
        MutantDevourGoal.spared = 0;
        MutantThrowGoal.throwsDone = 0;
        MutantThrowGoal.lastThrown = null;
        MutantGrabGoal.grabs = 0;
        MutantGrabGoal.throwsDone = 0;
        MutantGrabGoal.broken = 0;
        MutantGrabGoal.lastFling = null;
        // The reset value is an empty string, not null, so code that appends to it or compares it
        // can run without a null check.
        MutantGrabGoal.lastSides = "";
        MutantGrabGoal.offHand = 0;
        MutantGrabGoal.lastLift = 0;
        MutantMeleeGoal.testClubbed.clear();
        MutantHeadEntity.roars = 0;
        RapidCrossbow.testShots = 0;
        HolyWater.testHurts = 0;
        CaptainLeap.resetCounts();
        SZConfig.testDeathPile = null;
        SZConfig.testCarryHome = null;
        DeathPile.clear();
        CaptainOrders.gestures = 0;
        CaptainOrders.lastTakers = 0;
        CaptainOrders.marks = 0;
        Parry.clear();
        SwordGoal.lunges = 0;
        SZConfig.testLarder = false;
        SZConfig.testLarderHookAnimals = null;
        NestForge.testStaleThrows = false;
        SZConfig.testLarderStew = null;
        SZConfig.testLarderHuntRadius = -1;
        SZConfig.testLarderPaperHunt = -1;
        SZConfig.testLarderMeals = -1;
        SZConfig.testLarderStewSpeed = -1;
        SZConfig.testCrows = false;
        SZConfig.testCrowDive = null;
        SZConfig.testCrowBloodMoon = null;
        SZConfig.testCrowRaids = null;
        SZConfig.testCrowScouts = null;
        SZConfig.testCrowShinies = null;
        SZConfig.testCrowFood = null;
        SZConfig.testCrowCrops = null;
        SZConfig.testCrowVillages = null;
        SZConfig.testCrowArrive = -1;
        SZConfig.testCrowFlightTicks = -1;
        SZConfig.testCrowViewRange = -1;
        SZConfig.testTowerSeconds = -1;
        SZConfig.testTowerHeight = -1;
        SZConfig.testCrowMaxLive = -1;
        SZConfig.testCrowMaxPerPlayer = -1;
        SZConfig.testCrowScarecrowRadius = -1;
        SZConfig.testCrowCatRadius = -1;
        SZConfig.testCrowScatterDays = -1;
        SZConfig.testCrowHealth = -1;
        SZConfig.testCrowPeckDamage = -1;
        SZConfig.testCrowShove = -1;
        SZConfig.testCrowTreeAt = null;
        SZConfig.testCrowVillageChunks = null;
        SZConfig.testCrowScoutTicks = -1;
        CrowTestKit.refusePecks = false;
        SZConfig.testCrowApproach = null;
        SZConfig.testTowerForce = null;
        SZConfig.testCensusFault = false;
        SZConfig.testCrowCropsPerVisit = -1;
        CrowTestKit.throwOnLeave = false;
        // Water claims are cleared before the lava, nest and raid resets that follow.
        WaterTestKit.Claims.clear();
        // The final resets take the level, so they run last, after every static flag they may read
        // has been restored.
        LavaWatch.testReset(h.m_177100_());
        NestManager.testReset(h.m_177100_());
        RaidDirector.testReset();
        // Loaded structures are not ignored by default. Mine tests that need them skipped must set
        // this flag themselves.
        MineSurveyor.testIgnoreLoadedStructures = false;
    }

    /** Removes mobs that have a zombie mind, crows and dropped items anywhere near the arena. */
    private static void clearStrays(GameTestHelper h) {
        // The search box reaches six chunks (96 blocks) beyond the arena on each side, far wider
        // than the cleared box.
        AABB around = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 12, 16)))
                .m_82400_(6.0 * 16);
        // Only mobs that have a zombie mind are removed this far out, so unrelated mobs in
        // neighbouring arenas stay.
        h.m_177100_().m_6443_(Mob.class, around, mob -> ZombieMind.get(mob) != null)
                .forEach(Entity::m_146870_);
        h.m_177100_().m_45976_(CrowEntity.class, around).forEach(Entity::m_146870_);
        h.m_177100_().m_45976_(ItemEntity.class, around).forEach(Entity::m_146870_);
    }

    private static final BoundingBox ARENA_BOX = new BoundingBox(0, 0, 0, 15, 5, 15);
    // The box around the arena whose entities are removed before a test starts.
    private static final BoundingBox CLEARED = new BoundingBox(-2, -3, -3, 18, 25, 18);

    /** A test that cares only about arena (0..15, 0..5, 0..15). */
    static void whenLoaded(GameTestHelper h, Runnable body) {
        whenLoaded(h, ARENA_BOX, body);
    }

    /**
     * Run {@code body} only once every chunk under {@code rel} and the arena has its entities
     * loaded AND is ticking, clearing leftovers from earlier tests first.
     */
    static void whenLoaded(GameTestHelper h, BoundingBox rel, Runnable body) {
        // An empty string means every chunk under rel and the arena has its entities loaded and is
        // ticking, so the body runs at once with no wait.
        String first = unready(h, rel);
        if (first.isEmpty()) {
            clearLeftovers(h);
            body.run();
            return;
        }
        // The game time before waiting, so the log can report how many ticks loading took.
        long from = h.m_177100_().m_46467_();
        h.m_177425_()
         .m_177552_(() -> {
             // Re-checked every tick; the assertion fails until every chunk is ready, and the
             // helper retries it until it passes or the test times out.
             String why = unready(h, rel);
             h.m_246336_(why.isEmpty(), "The arena's chunks never finished loading:" + why);
         })
         .m_177562_(() -> {
             ZenroVel.LOGGER.info("The arena at x {} waited {} ticks for its chunks:{}",
                     h.m_177449_(BlockPos.f_121853_).m_123341_(),
                     h.m_177100_().m_46467_() - from, first);
             clearLeftovers(h);
             // Any other exception is reported as a test failure.
             try {
                 body.run();
             } catch (GameTestAssertException e) {
                 throw e;
             } catch (RuntimeException e) {
                 GameTestAssertException failure = new GameTestAssertException(e.toString());
                 failure.initCause(e);
                 throw failure;
             }
         });
    }

    /** Names the chunks that are not loaded and ticking yet; empty once all of them are. */
    private static String unready(GameTestHelper h, BoundingBox rel) {
        ServerLevel level = h.m_177100_();
        StringBuilder why = new StringBuilder();
        // The corners are taken on the union of rel and the arena, so a box smaller than the arena
        // still waits for all of the arena's chunks.
        BlockPos a = h.m_177449_(new BlockPos(Math.min(rel.m_162395_(), ARENA_BOX.m_162395_()), 0,
                Math.min(rel.m_162398_(), ARENA_BOX.m_162398_())));
        BlockPos b = h.m_177449_(new BlockPos(Math.max(rel.m_162399_(), ARENA_BOX.m_162399_()), 0,
                Math.max(rel.m_162401_(), ARENA_BOX.m_162401_())));
        // After the relative-to-absolute conversion either corner may have the larger coordinate,
        // so each axis loops from the min chunk to the max chunk.
        for (int cx = SectionPos.m_123171_(Math.min(a.m_123341_(), b.m_123341_()));
                cx <= SectionPos.m_123171_(Math.max(a.m_123341_(), b.m_123341_())); cx++) {
            for (int cz = SectionPos.m_123171_(Math.min(a.m_123343_(), b.m_123343_()));
                    cz <= SectionPos.m_123171_(Math.max(a.m_123343_(), b.m_123343_())); cz++) {
                boolean entities = level.m_143319_(ChunkPos.m_45589_(cx, cz));
                // Ticking is tested at the chunk's minimum corner at the arena's floor height; one
                // block stands for the whole chunk.
                boolean ticking = level.m_143340_(new BlockPos(SectionPos.m_123223_(cx), a.m_123342_(),
                        SectionPos.m_123223_(cz)));
                if (!entities || !ticking) {
                    why.append(" chunk ").append(cx).append(", ").append(cz)
                            .append(entities ? "" : " (entities not loaded)")
                            .append(ticking ? "" : " (not ticking)");
                }
            }
        }
        return why.toString();
    }

    /** Removes every entity but players from the cleared box, then the strays further out. */
    private static void clearLeftovers(GameTestHelper h) {
        BoundingBox cleared = BoundingBox.m_162375_(
                h.m_177449_(new BlockPos(CLEARED.m_162395_(), CLEARED.m_162396_(), CLEARED.m_162398_())),
                h.m_177449_(new BlockPos(CLEARED.m_162399_(), CLEARED.m_162400_(), CLEARED.m_162401_())));
        // Players are kept; every other entity inside the cleared box is discarded, including any
        // this test spawned before the body runs.
        h.m_177100_().m_6443_(Entity.class, AABB.m_82321_(cleared), e -> !(e instanceof Player))
                .forEach(Entity::m_146870_);

        clearStrays(h);
    }

    /**
     * Replaces every fluid around the arena: with air inside the arena's room, with stone
     * everywhere else.
     */
    private static void sealFluids(GameTestHelper h) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This loop covers 29 × 35 × 29 positions, well past the arena on every side.
        for (int x = -6; x <= 22; x++)
            for (int y = -4; y <= 30; y++)
                for (int z = -6; z <= 22; z++) {
                    pos.m_122190_(h.m_177449_(new BlockPos(x, y, z)));
                    // Positions without fluid are left as they are.
                    if (h.m_177100_().m_6425_(pos).m_76178_())
                        continue;
                    // Fluid inside the arena's room becomes air so nothing blocks the mobs;
                    // outside the room it becomes stone so nothing can flow back in.
                    boolean inside = x >= 1 && x <= 14 && z >= 1 && z <= 14 && y >= 2 && y <= 6;
                    // Flag 2 sends the change to clients without block updates, so neighbouring
                    // fluid is not told to flow into the gap.
                    h.m_177100_().m_7731_(pos,
                            inside ? Blocks.f_50016_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                }
    }

    private static Zombie zombie(GameTestHelper h, int x, int z) {
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        // The helmet item in the head slot is equipped on every zombie this helper spawns.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    private static Player bait(GameTestHelper h, int x, int z) {
        BlockPos pos = h.m_177449_(new BlockPos(x, 2, z));
        // Spectators and creative players are skipped when mobs pick a target, so both are forced
        // off to make this a valid target.
        Player bait = new Player(h.m_177100_(), pos, 0, new GameProfile(UUID.randomUUID(), "bait")) {
            @Override public boolean m_5833_() { return false; } // never a spectator
            @Override public boolean m_7500_() { return false; } // never in creative mode
        };
        bait.m_146884_(Vec3.m_82539_(pos));
        // Made invulnerable so the bait survives the whole test.
        bait.m_20331_(true);
        return bait;
    }

    private static String describe(GameTestHelper h, Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        // Running goals only.
        String running = mob.f_21345_.m_25386_()
                .map(g -> g.m_26015_().getClass().getSimpleName())
                .collect(Collectors.joining(","));
        return String.format(" [%s at %s, smart=%s, target=%s, interest=%s, doing=%s, goals=%s]",
                mob.m_6095_().m_20675_(),
                mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_(),
                mind != null, mob.m_5448_() == null ? "none" : mob.m_5448_().m_6095_().m_20675_(),
                mind == null ? "-" : mind.interest(),
                mind == null ? "-" : DebugLabels.activity(mob, mind),
                running);
    }

    private static boolean wasAttacked(Villager villager) {
        // A villager that is removed counts as attacked too, since a dead one has no health left
        // to compare.
        return villager.m_213877_() || villager.m_21223_() < villager.m_21233_();
    }

    /** Whether (x, z) lies on one of the hut's walls. */
    private static boolean isHutWall(int x, int z) {
        // The hut's walls lie on x=9, x=13, z=6 and z=10.
        return x == 9 || x == 13 || z == 6 || z == 10;
    }

    private static int count(GameTestHelper h, Block block) {
        // Counts from y=1 to y=6 over the arena interior, x and z 1..14; the floor is included.
        return countIn(h, block, 1, 6);
    }

    private static int countIn(GameTestHelper h, Block block, int minY, int maxY) {
        int found = 0;
        for (int x = 1; x <= 14; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = 1; z <= 14; z++)
                    if (h.m_177232_(new BlockPos(x, y, z)).m_60713_(block))
                        found++;
        return found;
    }

    /**
     * Places a stone wall at x=8, lets the Sapper at x=4 reach a villager at x=11 only through it,
     * and passes once the Sapper is gone, lit its fuse past x=6.5 and left a two-high gap.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_wall", m_177042_ = 400)
    public static void sapperBlowsAHoleInTheWall(GameTestHelper h) {
        setup(h);
        wall(h, Blocks.f_50069_, 5);

        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        SapperZombie sapper = h.m_177168_(ModEntities.SAPPER.get(), 4, 2, 8);
        sapper.m_6710_(villager);

        int stoneBefore = countIn(h, Blocks.f_50069_, 2, 5);
        // Where along x the Sapper stood when it lit its fuse.
        double[] litAtX = {Double.NaN};
        h.m_177423_(() -> {
            if (Double.isNaN(litAtX[0]) && sapper.isFuseLit())
                litAtX[0] = sapper.m_20185_() - h.m_177449_(BlockPos.f_121853_).m_123341_();
        });

        h.m_177361_(() -> {
            h.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(h, sapper));
            // 6.5 is in arena coordinates; a larger value means the Sapper was beside the wall at
            // x=8 and not still near its start at x=4.
            h.m_246336_(litAtX[0] > 6.5,
                    "The Sapper lit its fuse away from the wall, at x=" + litAtX[0]);
            // A hole is two blocks of air, one above the other, in the wall at x=8.
            boolean hole = false;
            for (int z = 1; z <= 14 && !hole; z++)
                hole = h.m_177232_(new BlockPos(8, 2, z)).m_60795_()
                        && h.m_177232_(new BlockPos(8, 3, z)).m_60795_();
            h.m_246336_(hole, "No hole a zombie could walk through: "
                    + (stoneBefore - countIn(h, Blocks.f_50069_, 2, 5)) + " stone gone");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_wall_no_griefing", m_177042_ = 300)
    public static void sapperLeavesTheWallAloneWithMobGriefingOff(GameTestHelper h) {
        setup(h);
        // mobGriefing is turned off on the shared level, and later tests depend on setup restoring
        // it.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());
        wall(h, Blocks.f_50069_, 5);

        Villager villager = h.m_177321_(EntityType.f_20492_, 11, 2, 8);
        SapperZombie sapper = h.m_177168_(ModEntities.SAPPER.get(), 4, 2, 8);
        sapper.m_6710_(villager);

        boolean[] lit = {false};
        // Once true it stays true, so a fuse lit and then put out still fails the test.
        h.m_177423_(() -> lit[0] |= sapper.isFuseLit());
        h.m_177127_(200L, () -> {
            h.m_246336_(!lit[0] && sapper.m_6084_(),
                    "The Sapper lit its fuse at a wall it may not break" + describe(h, sapper));
            // 56 is the stone count in y 2..5 right after wall(..., 5); any drop means a block
            // broke.
            h.m_246336_(countIn(h, Blocks.f_50069_, 2, 5) == 56, "The wall is damaged");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_killed", m_177042_ = 100)
    public static void sapperKilledBlowsUpWhereItFell(GameTestHelper h) {
        setup(h);
        // Planks beside the Sapper show whether its keg went off.
        for (int z = 7; z <= 9; z++)
            for (int y = 2; y <= 3; y++)
                h.m_177107_(9, y, z, Blocks.f_50705_);

        SapperZombie sapper = h.m_177321_(ModEntities.SAPPER.get(), 8, 2, 8);
        Zombie neighbour = h.m_177321_(EntityType.f_20501_, 6, 2, 8);
        Player archer = bait(h, 2, 8);

        h.m_177127_(5L, () -> {
            // An arrow shot by the bait player, with 100 damage, is meant to kill the Sapper
            // outright.
            sapper.m_6469_(h.m_177100_().m_269111_().m_269418_(new Arrow(h.m_177100_(), archer), archer), 100);
            h.m_246336_(sapper.m_21224_(), "The arrow did not kill the Sapper");
        });

        h.m_177127_(8L, () -> {
            // Six planks are placed at x=9 (three z × two y); fewer than six means the blast broke
            // some.
            h.m_246336_(count(h, Blocks.f_50705_) < 6,
                    "The keg did not go off: the planks beside it are whole");
            h.m_246336_(!neighbour.m_6084_() || neighbour.m_21223_() < neighbour.m_21233_(),
                    "The zombie next to it was not hurt" + describe(h, neighbour));
            h.m_246336_(sapper.m_213877_(),
                    "The Sapper's body is still there: its keg should have blown it apart");
            h.m_246336_(itemsAround(h, Items.f_42403_) >= 1, "Its gunpowder was lost in the blast");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_no_griefing", m_177042_ = 200)
    public static void sapperBreaksNothingWithMobGriefingOff(GameTestHelper h) {
        setup(h);
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());

        for (int z = 7; z <= 9; z++)
            for (int y = 2; y <= 3; y++)
                h.m_177107_(4, y, z, Blocks.f_50705_);
        // The floor block type is read under the Sapper so the count works whatever the template's
        // floor is made of.
        Block floor = h.m_177232_(new BlockPos(6, 1, 8)).m_60734_();
        int floorBefore = countIn(h, floor, 1, 1);

        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SapperZombie sapper = h.m_177168_(ModEntities.SAPPER.get(), 5, 2, 8);
        sapper.m_6710_(villager);

        h.m_177361_(() -> {
            h.m_246336_(sapper.m_213877_(),
                    "The Sapper has not blown up" + describe(h, sapper));
            h.m_246336_(wasAttacked(villager), "The blast did not hurt the villager next to it");
            h.m_246336_(count(h, Blocks.f_50705_) == 6 && countIn(h, floor, 1, 1) == floorBefore,
                    "The blast broke blocks with mobGriefing off: planks " + count(h, Blocks.f_50705_)
                            + "/6, floor " + countIn(h, floor, 1, 1) + "/" + floorBefore);
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_committed", m_177042_ = 200)
    public static void sapperFuseBurnsOnWhenThePreyRunsOff(GameTestHelper h) {
        setup(h);
        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SapperZombie sapper = h.m_177168_(ModEntities.SAPPER.get(), 5, 2, 8);
        sapper.m_6710_(villager);

        // Once the fuse is lit the villager is moved to the far corner; after that the test
        // tracks how far the Sapper walks from where it lit the fuse.
        long[] litAt = {-1L};
        Vec3[] litPos = {null};
        double[] moved = {0.0};
        h.m_177423_(() -> {
            // The tick the fuse lights, the villager is teleported to the far corner so the Sapper
            // no longer has prey nearby.
            if (litAt[0] < 0 && sapper.isFuseLit()) {
                litAt[0] = h.m_177436_();
                litPos[0] = sapper.m_20182_();
                Vec3 far = h.m_177227_(new Vec3(13.5, 2, 13.5));
                villager.m_6021_(far.f_82479_, far.f_82480_, far.f_82481_);
            } else if (litPos[0] != null && !sapper.m_213877_())
                moved[0] = Math.max(moved[0], Math.sqrt(Mth.m_144952_(sapper.m_20185_() - litPos[0].f_82479_)
                        + Mth.m_144952_(sapper.m_20189_() - litPos[0].f_82481_)));
        });

        h.m_177361_(() -> {
            h.m_246336_(litAt[0] >= 0, "The Sapper never lit its fuse" + describe(h, sapper));
            h.m_246336_(sapper.m_213877_(), "Waiting for the bang" + describe(h, sapper));
            // A lit fuse must burn at least 28 ticks before the Sapper explodes.
            h.m_246336_(h.m_177436_() - litAt[0] >= 28,
                    "It blew up only " + (h.m_177436_() - litAt[0]) + " ticks after lighting");
            // Less than half a block of drift means the Sapper stayed put with its fuse burning.
            h.m_246336_(moved[0] < 0.5,
                    "It went after its prey with the fuse burning: " + moved[0] + " blocks");
            h.m_246336_(!wasAttacked(villager), "The villager that got away was hurt");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_chain", m_177042_ = 100)
    public static void sappersGoOffInAChainOnceEach(GameTestHelper h) {
        setup(h);
        SapperZombie first = h.m_177321_(ModEntities.SAPPER.get(), 6, 2, 8);
        SapperZombie second = h.m_177321_(ModEntities.SAPPER.get(), 8, 2, 8);
        // Low enough for the first blast to kill the second.
        second.m_21153_(4.0F);

        int[] blasts = {0, 0};
        // Explosions are counted per exploder, so a Sapper that went off twice shows up as a 2.
        Consumer<ExplosionEvent.Start> counter = e -> {
            if (e.getExplosion().getExploder() == first) blasts[0]++;
            else if (e.getExplosion().getExploder() == second) blasts[1]++;
        };
        // The listener is on the global bus and sees every explosion in the game; only the two
        // Sappers are counted.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ExplosionEvent.Start.class, counter);

        h.m_177127_(5L, first::m_6074_);

        h.m_177127_(10L, () -> {
            // Unregistered before the assertions so a failing check cannot leave the listener
            // attached.
            MinecraftForge.EVENT_BUS.unregister(counter);
            h.m_246336_(first.m_213877_() && second.m_213877_(),
                    "Both Sappers should be gone: first " + first.m_213877_() + ", second " + second.m_213877_());
            h.m_246336_(blasts[0] == 1 && blasts[1] == 1,
                    "Expected one blast from each Sapper, got " + blasts[0] + " and " + blasts[1]);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_sapper_help", m_177042_ = 1200)
    public static void sapperAnswersACallForHelp(GameTestHelper h) {
        setupRoles(h);
        wall(h, Blocks.f_50069_, 5);

        // A zombie kept from its bait by the wall; the Sapper has no target of its own.
        Player bait = bait(h, 12, 8);
        // The normal zombie's path to the bait at x=12 is blocked by the wall at x=8.
        Zombie normal = zombie(h, 6, 8);
        normal.m_6710_(bait);

        // The Sapper is given no target; passing relies on it coming over to help.
        SapperZombie sapper = h.m_177168_(ModEntities.SAPPER.get(), 2, 2, 13);

        int stoneBefore = countIn(h, Blocks.f_50069_, 2, 5);
        h.m_177361_(() -> h.m_246336_(sapper.m_213877_()
                        && countIn(h, Blocks.f_50069_, 2, 5) < stoneBefore,
                "The Sapper did not come and blow up the wall" + describe(h, sapper)
                        + describe(h, normal)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_spit", m_177042_ = 400)
    public static void spitterSpitsAcidFromADistance(GameTestHelper h) {
        setup(h);
        Villager villager = h.m_177321_(EntityType.f_20492_, 13, 2, 8);
        SpitterZombie spitter = h.m_177168_(ModEntities.SPITTER.get(), 3, 2, 8);
        spitter.m_6710_(villager);

        double[] hitFrom = {-1};
        boolean[] spitting = {false};
        h.m_177423_(() -> {
            // The last damage source on the villager, checked every tick, catches the first acid
            // hit.
            DamageSource source = villager.m_21225_();
            // The distance from the Spitter when the first glob hit.
            if (hitFrom[0] < 0 && source != null && source.m_7640_() instanceof AcidGlob)
                hitFrom[0] = spitter.m_20270_(villager);
            ZombieMind mind = ZombieMind.get(spitter);
            // Once set, stays set, so a single tick of the spit activity is enough.
            spitting[0] |= mind != null && mind.task == ZombieMind.Activity.SPIT;
        });

        h.m_177361_(() -> {
            h.m_246336_(hitFrom[0] >= 0, "No glob of acid hit the villager" + describe(h, spitter));
            h.m_246336_(villager.m_21023_(MobEffects.f_19614_) && villager.m_21223_() < villager.m_21233_(),
                    "The acid did not hurt and poison the villager");
            h.m_246336_(hitFrom[0] >= 6.0, "The Spitter came in close instead: it hit from " + hitFrom[0] + " blocks");
            h.m_246336_(spitting[0], "The debug label never said it was spitting");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_glass", m_177042_ = 100)
    public static void acidEatsThroughAGlassWall(GameTestHelper h) {
        setup(h);
        glassWall(h);
        SpitterZombie spitter = h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);

        // A glob fired straight at the glass, so the hit does not depend on aiming.
        acidGlob(h, spitter, new Vec3(6.5, 3.5, 8.5), new Vec3(.6, 0, 0));

        h.m_177127_(20L, () -> {
            h.m_246336_(h.m_177232_(new BlockPos(8, 3, 8)).m_60795_(),
                    "The acid did not eat the glass it splashed on");
            int glass = countIn(h, Blocks.f_50058_, 2, 4);
            // 15 panes minus 5 leaves 10: the splash should eat the pane it hits and the four
            // around it.
            h.m_246336_(glass == 10, "The splash should eat the pane it hit and the four around it: "
                    + glass + " of 15 left");

            AABB arena = new AABB(h.m_177449_(new BlockPos(0, 0, 0)), h.m_177449_(new BlockPos(16, 12, 16)));
            h.m_246336_(!h.m_177100_().m_45976_(AreaEffectCloud.class, arena).isEmpty(),
                    "No acid puddle at the foot of the wall");
            h.m_177412_();
        });
    }

    // =====================================================================
    //  Spitter
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_spitter_back_off", m_177042_ = 200)
    public static void spitterBacksAwayFromACloseTarget(GameTestHelper helper) {
        setup(helper);
        SpitterZombie spitter = helper.m_177168_(ModEntities.SPITTER.get(), 8, 2, 8);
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

        Villager villager = helper.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SpitterZombie spitter = helper.m_177168_(ModEntities.SPITTER.get(), 5, 2, 8);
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

        SpitterZombie spitter = helper.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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
        Villager villager = helper.m_177321_(EntityType.f_20492_, 10, 2, 8);
        villager.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        villager.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));

        SpitterZombie spitter = helper.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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

        SapperZombie sapper = helper.m_177321_(ModEntities.SAPPER.get(), 7, 2, 7);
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
        Villager bystander = helper.m_177321_(EntityType.f_20492_, 7, 2, 8);
        SapperZombie sapper = helper.m_177168_(ModEntities.SAPPER.get(), 5, 2, 8);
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

        Villager bystander = helper.m_177321_(EntityType.f_20492_, 5, 2, 8);
        SapperZombie sapper = helper.m_177321_(ModEntities.SAPPER.get(), 7, 2, 8);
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
        SapperZombie sapper = helper.m_177168_(ModEntities.SAPPER.get(), 2, 2, 13);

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

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_fix_acid_depth", m_177042_ = 100)
    public static void acidDoesNotEatIntoTheLayerBehind(GameTestHelper h) {
        setup(h);
        glassWall(h);
        for (int z = 6; z <= 10; z++) for (int y = 2; y <= 4; y++) h.m_177107_(9, y, z, Blocks.f_50058_);
        // Obsidian with glass behind it.
        h.m_177107_(8, 3, 12, Blocks.f_50080_);
        h.m_177107_(9, 3, 12, Blocks.f_50058_);
        SpitterZombie spitter = h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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
        SpitterZombie spitter = h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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
        Villager villager = h.m_177321_(EntityType.f_20492_, 10, 2, 8);
        ItemStack worn = new ItemStack(Items.f_42741_);
        // Damage set to its maximum less three, so the elytra is three points from its last usable
        // point; after the acid it must sit exactly one below the maximum.
        worn.m_41721_(worn.m_41776_() - 3);
        villager.m_8061_(EquipmentSlot.CHEST, worn);
        SpitterZombie spitter = h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 8);
        SpitterZombie spitter = h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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
        SpitterZombie spitter = h.m_177321_(ModEntities.SPITTER.get(), 3, 2, 8);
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
        Villager villager = h.m_177321_(EntityType.f_20492_, 13, 2, 11);
        // Spawned with the helper's mob spawn, unlike the villager, and placed in the corner, shut
        // in by the three blocks above.
        SpitterZombie spitter = h.m_177168_(ModEntities.SPITTER.get(), 1, 2, 1);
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
        Villager villager = h.m_177321_(EntityType.f_20492_, 12, 2, 12);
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
        SpitterZombie spitter = h.m_177168_(ModEntities.SPITTER.get(), 3, 2, 8);
        Skeleton skeleton = h.m_177321_(EntityType.f_20524_, 10, 2, 8);
        IronGolem golem = h.m_177321_(EntityType.f_20460_, 10, 2, 12);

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
        Villager villager = h.m_177321_(EntityType.f_20492_, 7, 2, 11);
        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 8, 2, 8);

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
        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 5, 2, 5);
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
        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 9);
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

    // ------------------------------------------------------------- performance

    /**
     * A repeated request is answered from memory, but once lava is poured across the way the
     * next request must search again and find a path around the lava, the same one vanilla finds.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_path_memory_lava")
    public static void rememberedPathIsForgottenWhenLavaIsPoured(GameTestHelper h) {
        setup(h);
        Zombie zombie = h.m_177321_(EntityType.f_20501_, 2, 2, 7);
        zombie.m_6853_(true);
        PathNavigation nav = zombie.m_21573_();
        BlockPos target = h.m_177449_(new BlockPos(12, 2, 7));

        // The counters are static and shared by every navigation, so only differences taken around
        // the calls are meaningful.
        long s0 = SmartNavigation.searches, h0 = SmartNavigation.memoHits;
        Path storm = nav.m_7864_(target, 0);
        Path memory = nav.m_7864_(target, 0);
        long coldSearches = SmartNavigation.searches - s0, coldHits = SmartNavigation.memoHits - h0;

        // pour lava across the arena between the zombie and the prey
        for (int z = 5; z <= 9; z++) h.m_177107_(7, 2, z, Blocks.f_49991_);

        long s1 = SmartNavigation.searches;
        Path demolition = nav.m_7864_(target, 0);
        long searchesStaleAfter = SmartNavigation.searches - s1;
        // vanilla's navigation on the same problem
        Path vanilla = new GroundPathNavigation(zombie, h.m_177100_()).m_7864_(target, 0);

        // does the new path cross the lava row?
        boolean throughLava = false;
        for (int i = 0; demolition != null && i < demolition.m_77398_(); i++) {
            // Path nodes are absolute, so they are shifted back to test-relative coordinates to
            // compare with the lava row at x=7, z=5..9.
            BlockPos p = demolition.m_77396_(i).m_121996_(h.m_177449_(BlockPos.f_121853_));
            throughLava |= p.m_123341_() == 7 && p.m_123343_() >= 5 && p.m_123343_() <= 9;
        }

        // The lava is cleared before the assertions, since a failed assertion ends the test and
        // the next tests reuse the arena.
        for (int z = 5; z <= 9; z++) h.m_177107_(7, 2, z, Blocks.f_50016_);
        h.m_246336_(storm != null && storm.m_77403_(), "No way across the open arena: " + describePath(storm));
        // The first ask must search once and the second must be answered from memory, giving the
        // same path.
        h.m_246336_(coldSearches == 1 && coldHits == 1 && samePath(storm, memory),
                "Asked twice: " + coldSearches + " searches, " + coldHits + " from memory, " + describePath(memory));
        // Exactly one search after the lava shows the remembered path was dropped rather than
        // reused.
        h.m_246336_(searchesStaleAfter == 1,
                "After the lava came, the old answer came from memory: " + describePath(demolition));
        h.m_246336_(!throughLava && demolition != null && demolition.m_77403_(),
                "The way leads through the lava: " + describePath(demolition));
        h.m_246336_(samePath(demolition, vanilla),
                "Not vanilla's path: " + describePath(demolition) + " vs " + describePath(vanilla));
        h.m_177412_();
    }

    /**
     * The Marauder climbs with its own navigation, which still plans before it has landed,
     * remembers repeated requests and finds vanilla's path.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_marauder_navigation")
    public static void marauderKeepsItsOwnHookOnTheSmartNavigation(GameTestHelper h) {
        setup(h);
        MarauderZombie marauder = h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
        PathNavigation nav = marauder.m_21573_();
        BlockPos target = h.m_177449_(new BlockPos(12, 2, 8));

        // Clearing the ground flag and the motion puts the Marauder in the state of a mob not yet
        // landed, where a plain navigation may refuse to plan.
        marauder.m_6853_(false);
        marauder.m_20256_(Vec3.f_82478_);
        Path floating = nav.m_7864_(target, 0);
        // a navigation without its hook, on the same problem
        Path blind = new ClimbingNavigation(marauder, h.m_177100_()).m_7864_(target, 0);
        // Back on the ground, the counters are read only around the two asks that follow.
        marauder.m_6853_(true);
        long s0 = SmartNavigation.searches, h0 = SmartNavigation.memoHits;
        Path marauderPath = nav.m_7864_(target, 0);
        Path asked = nav.m_7864_(target, 0);
        long searched = SmartNavigation.searches - s0, reused = SmartNavigation.memoHits - h0;
        Path vanillaPath = new GroundPathNavigation(marauder, h.m_177100_()).m_7864_(target, 0);
        // The Marauder is removed before asserting, so it cannot wander and disturb the arena if
        // the test fails early.
        marauder.m_146870_();

        h.m_246336_(nav instanceof ClimbingNavigation && marauder.m_21566_() instanceof ClimbingMoveControl,
                "The Marauder walks with " + nav.getClass().getName() + ", " + marauder.m_21566_().getClass().getSimpleName());
        h.m_246336_(floating != null && floating.m_77403_(),
                "Standing on the floor before it had landed, it found no way: " + describePath(floating));
        h.m_246336_(blind == null,
                "A navigation without its hook plans there too (the check tells nothing): " + describePath(blind));
        h.m_246336_(searched == 1 && reused == 1 && samePath(marauderPath, asked),
                "Asked twice: " + searched + " searches, " + reused + " from memory, " + describePath(asked));
        h.m_246336_(samePath(marauderPath, vanillaPath),
                "Not vanilla's path: " + describePath(marauderPath) + " vs " + describePath(vanillaPath));
        h.m_177412_();
    }

    /**
     * Simulates zombies asking a budget for search turns, {@code spawnPerTick} new ones each tick
     * until there are {@code total}. Returns how many were never served, the longest wait and the
     * most searches in one tick.
     */
    private static int[] simulateSearchTurns(int total, int spawnPerTick, int ticks) {
        // A budget of 12 searches per tick, the same base the wave limit is built on.
        PathBudget budget = new PathBudget(12);
        // A fixed seed keeps the simulation, and so the reported numbers, the same on every run.
        RandomSource rng = RandomSource.m_216335_(1234L);
        List<PathBudget.Turn> turns = new ArrayList<>();
        int[] cooldown = new int[total];   // starts at zero: a new zombie asks on the next tick
        long[] waitingSince = new long[total];
        int[] got = new int[total];
        int worstWait = 0, worstPerTick = 0;
        for (long t = 0; t < ticks; t++) {
            int searches = 0;
            for (int i = 0; i < turns.size(); i++) {
                // The cooldown counts down every tick, and a zombie asks only when it reaches zero
                // or below, so a fresh zombie with a zero cooldown asks on its first tick.
                if (--cooldown[i] > 0) continue;
                int r = turns.get(i).ask(budget, Level.f_46428_, t, rng);
                // A zero answer is a granted turn; any other value is how many ticks to wait
                // before asking again.
                if (r == 0) {
                    searches++;
                    got[i]++;
                    // The wait is measured from the first refused ask; a zombie served on its
                    // first ask has waitingSince below zero and counts as no wait.
                    worstWait = (int) Math.max(worstWait, waitingSince[i] < 0 ? 0 : t - waitingSince[i]);
                    waitingSince[i] = -1;
                    // After a search the zombie rests 30 ticks, as a real zombie would before
                    // asking for a new path.
                    cooldown[i] = 30;
                } else {
                    // Only the first refusal starts the clock, so repeated refusals keep measuring
                    // the whole wait.
                    if (waitingSince[i] < 0) waitingSince[i] = t;
                    cooldown[i] = r;
                }
            }
            worstPerTick = Math.max(worstPerTick, searches);
            // Spawns come after the asking loop, so zombies added this tick first ask on the next
            // one.
            for (int s = 0; s < spawnPerTick && turns.size() < total; s++) {
                // A new slot starts with waitingSince at -1, meaning it is not waiting; zero would
                // read as waiting since tick 0.
                waitingSince[turns.size()] = -1;
                turns.add(new PathBudget.Turn());
            }
        }
        int unserved = 0;
        for (int i = 0; i < total; i++) {
            if (got[i] == 0) unserved++;
            // Zombies still waiting when the run ends count their wait up to the last tick, so a
            // starved zombie cannot hide a long wait.
            if (waitingSince[i] >= 0) worstWait = (int) Math.max(worstWait, ticks - waitingSince[i]);
        }
        return new int[]{unserved, worstWait, worstPerTick};
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_budget_sim")
    public static void everyZombieOfAHugeHordeGetsItsTurnToSearch(GameTestHelper h) {
        StringBuilder report = new StringBuilder();
        boolean ok = true;
        for (int total : new int[]{368, 500, 1000}) {
            for (int spawnPerTick : new int[]{8, total}) {   // a wave, and everyone at once
                int[] k = simulateSearchTurns(total, spawnPerTick, 900);
                int never = k[0], wait = k[1], burst = k[2];
                // A wave of 8 per tick may reach 12 searches plus one per 16 zombies in a tick
                // (1000 gives 74); a rally of everyone at once may reach a quarter of the horde
                // (1000 gives 250).
                int limit = spawnPerTick < total ? 12 + total / 16 : total / 4;
                report.append(" ").append(total).append(spawnPerTick < total ? " wave" : " rally")
                        .append(": never ").append(never).append(", longest wait ").append(wait)
                        .append(", most in a tick ").append(burst).append(";");
                // A wait of 30 or more would mean a zombie outlasted a whole search cooldown
                // without a turn, so 18 is the real bound and the second check only guards against
                // the bound being raised past it.
                ok &= never == 0 && wait <= 18 && wait < 30 && burst <= limit;
            }
        }
        h.m_246336_(ok, "Search turns:" + report);
        h.m_177412_();
    }

    /** A band of forty zombies, called together under a budget of one search per tick, all set off soon. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_perf_budget", m_177042_ = 100)
    public static void everyZombieSetsOffForTheCallSoon(GameTestHelper h) {
        setup(h);
        List<Zombie> band = new ArrayList<>();
        for (int x = 1; x <= 4; x++)
            for (int z = 1; z <= 10; z++) band.add(zombie(h, x, z));
        Vec3 call = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 8)));
        // one search per tick while the whole band is called at once
        h.m_177127_(5L, () -> {
            // One search per tick for forty zombies forces them to queue; the test then expects
            // all of them to have a path within 23 ticks.
            PathBudget.INVESTIGATE.testPerTick = 1;
            long t = h.m_177100_().m_46467_();
            for (Zombie z : band) {
                // Stopping each navigation first ensures any path seen at tick 28 came from the
                // horde call rather than earlier wandering.
                z.m_21573_().m_26573_();
                ZombieMind mind = ZombieMind.get(z);
                if (mind != null) mind.offerInterest(ZombieMind.Interest.HORDE_CALL, call, 1.0F, false, t);
            }
        });
        h.m_177127_(28L, () -> {
            // The per-tick limit is reset to -1 before any assertion, so a failure does not leave
            // later tests throttled.
            PathBudget.INVESTIGATE.testPerTick = -1;
            List<String> idle = new ArrayList<>();
            for (Zombie z : band)
                if (z.m_6084_() && z.m_21573_().m_26570_() == null) idle.add(describe(h, z));
            band.forEach(Zombie::m_146870_);
            h.m_246336_(idle.isEmpty(), idle.size() + " of " + band.size()
                    + " zombies have not set off yet:" + String.join(";", idle.subList(0, Math.min(3, idle.size()))));
            h.m_177412_();
        });
    }

    // ----------------------------------------------------------------- climbing

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_up", m_177042_ = 600)
    public static void climbsALadderUpToItsPrey(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, ladder(Direction.EAST));
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        double[] highest = trackHeight(h, zombie);
        // No rotten scaffold may appear, so a ladder climb is not mistaken for building.
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0
                && count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) == 0,
                "The zombie did not climb the ladder to its prey: highest y=" + highest[1] + describe(h, zombie)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_vines", m_177042_ = 600)
    public static void climbsVinesUpToItsPrey(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true));
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        double[] highest = trackHeight(h, zombie);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0,
                "The zombie did not climb the vines to its prey: highest y=" + highest[1] + describe(h, zombie)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_scaffolding", m_177042_ = 600)
    public static void climbsUpInsideScaffolding(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, Blocks.f_50616_.m_49966_().m_61124_(ScaffoldingBlock.f_56012_, 0));
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        double[] highest = trackHeight(h, zombie);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0,
                "The zombie did not climb the scaffolding to its prey: highest y=" + highest[1] + describe(h, zombie)));
    }

    /** A zombie carrying scaffold climbs the ladder rather than building its own way up. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_builder", m_177042_ = 600)
    public static void builderTakesTheLadderInsteadOfBuilding(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, ladder(Direction.EAST));
        Zombie builder = zombieWith(h, 3, 8, new ItemStack(ModItems.ROTTEN_SCAFFOLD.get(), 24));
        builder.m_6710_(villager);
        // Pausing the builder's mind for 40 ticks keeps it from acting before the ladder tower is
        // in place.
        ZombieMind.get(builder).pauseUntil = h.m_177100_().m_46467_() + 40L;
        h.m_177361_(() -> {
            // The stack must still hold all 24 scaffold, proving none was placed even if broken
            // again.
            h.m_246336_(count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) == 0 && builder.m_21205_().m_41613_() == 24,
                    "The builder built instead of climbing the ladder" + scaffoldMap(h) + describe(h, builder));
            h.m_246336_(wasAttacked(villager), "The builder did not get up to its prey" + describe(h, builder));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_down", m_177042_ = 700)
    public static void climbsDownALadderIntoAPit(GameTestHelper h) {
        setupRoles(h);
        ladderShaft(h);
        Villager villager = prey(h, 12, 2, 8);
        Zombie zombie = zombieAt(h, 5, 16, 8);
        zombie.m_6710_(villager);
        double[] height = trackHeight(h, zombie);
        h.m_177361_(() -> {
            h.m_246336_(wasAttacked(villager) && height[0] < 3.0,
                    "The zombie did not climb down to its prey: lowest y=" + height[0] + describe(h, zombie));
            // Full health shows it climbed down rather than dropping into the pit.
            h.m_246336_(zombie.m_21223_() >= zombie.m_21233_(), "It got hurt on the way down: hp=" + zombie.m_21223_());
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_off", m_177042_ = 400)
    public static void ignoresLaddersWhenClimbingIsOff(GameTestHelper h) {
        setupRoles(h);
        // Climbing is switched off only in this test; the zombie must then stay at the top, lowest
        // y 15 or above, for 300 ticks.
        SZConfig.testClimbLadders = false;
        ladderShaft(h);
        Villager villager = prey(h, 12, 2, 8);
        Zombie zombie = zombieAt(h, 5, 16, 8);
        zombie.m_6710_(villager);
        double[] height = trackHeight(h, zombie);
        h.m_177127_(300L, () -> {
            h.m_246336_(!wasAttacked(villager) && height[0] >= 15.0,
                    "With climbing off the zombie went down the ladder: lowest y=" + height[0] + describe(h, zombie));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_hatch_wood", m_177042_ = 900)
    public static void plainZombieBreaksAWoodenHatchOverALadder(GameTestHelper h) {
        setupRoles(h);
        Villager villager = hatchTower(h, Blocks.f_50216_);
        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(villager);
        h.m_177361_(() -> {
            BlockState hatch = h.m_177232_(new BlockPos(11, 6, 8));
            // The hatch passes if it is gone or replaced, or if it is still there but open.
            h.m_246336_(!hatch.m_60713_(Blocks.f_50216_) || hatch.m_61143_(TrapDoorBlock.f_57514_),
                    "The hatch is still shut" + describe(h, zombie));
            h.m_246336_(wasAttacked(villager), "The zombie did not climb out onto the roof" + describe(h, zombie));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_hatch_iron", m_177042_ = 600)
    public static void ironHatchOverALadderStopsAPlainZombie(GameTestHelper h) {
        setupRoles(h);
        // The tower is built only once the area is loaded, and the check runs 500 ticks later.
        whenLoaded(h, () -> {
            Villager villager = hatchTower(h, Blocks.f_50376_);
            Zombie zombie = zombie(h, 3, 8);
            zombie.m_6710_(villager);
            double[] height = trackHeight(h, zombie);
            h.m_177127_(500L, () -> {
                BlockState hatch = h.m_177232_(new BlockPos(11, 6, 8));
                h.m_246336_(hatch.m_60713_(Blocks.f_50376_) && !hatch.m_61143_(TrapDoorBlock.f_57514_),
                        "The iron hatch was broken or opened");
                h.m_246336_(!wasAttacked(villager) && height[1] < 6.0,
                        "The zombie got past the iron hatch: highest y=" + height[1] + describe(h, zombie)
                        + ", the villager " + (villager.m_213877_() ? "removed" : "health " + villager.m_21223_())
                        + " hurt by "
                        + (villager.m_21188_() != null ? villager.m_21188_().m_6095_().m_20675_() : "no mob"));
                // The zombie must at least reach y 3 on the ladder, so the iron-hatch result is
                // not simply a zombie that never tried.
                h.m_246336_(height[1] >= 3.0,
                        "The zombie did not even climb the ladder: highest y=" + height[1] + describe(h, zombie));
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_hatch_miner", m_177042_ = 900)
    public static void minerBreaksAnIronHatchOverALadder(GameTestHelper h) {
        setupRoles(h);
        Villager villager = hatchTower(h, Blocks.f_50376_);
        Zombie miner = zombieWith(h, 3, 8, new ItemStack(Items.f_42427_));
        miner.m_6710_(villager);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager),
                "The miner did not get through the iron hatch" + describe(h, miner)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_drowned", m_177042_ = 600)
    public static void drownedClimbsALadderOnLand(GameTestHelper h) {
        setupRoles(h);
        Villager villager = climbTower(h, ladder(Direction.EAST));
        Drowned drowned = h.m_177168_(EntityType.f_20562_, 3, 2, 8);
        // A head item keeps the drowned from burning in daylight on land.
        drowned.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        drowned.m_6710_(villager);
        double[] highest = trackHeight(h, drowned);
        h.m_177361_(() -> h.m_246336_(wasAttacked(villager) && highest[1] >= 7.0,
                "The drowned did not climb the ladder: highest y=" + highest[1] + describe(h, drowned)));
    }

    /**
     * Zombie-sized mobs get the climbing navigation and move control, fitted out only once; the
     * Brute, the Bloater and a vanilla mob do not climb.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_who")
    public static void climbingIsForZombieSizedZenroVel(GameTestHelper h) {
        setup(h);
        List<EntityType<? extends Mob>> climbers = List.of(EntityType.f_20501_, EntityType.f_20458_,
                EntityType.f_20530_, EntityType.f_20562_, ModEntities.BUTCHER.get(),
                ModEntities.GRIEFER.get(), ModEntities.MARAUDER.get(),
                ModEntities.SPITTER.get(), ModEntities.SCREAMER.get(),
                ModEntities.SAPPER.get());
        int x = 2;
        for (EntityType<? extends Mob> type : climbers) {
            Mob mob = h.m_177168_(type, x++, 2, 4);
            h.m_246336_(mob.m_21573_() instanceof ClimbingNavigation && mob.m_21566_() instanceof ClimbingMoveControl,
                    type.m_20675_() + " can't climb: " + mob.m_21573_().getClass().getSimpleName() + ", "
                    + mob.m_21566_().getClass().getSimpleName());
            PathNavigation navigation = mob.m_21573_();
            MoveControl moveControl = mob.m_21566_();
            // a second install must leave the mob as it is
            SmartNavigation.install(mob);
            h.m_246336_(navigation instanceof SmartNavigation && mob.m_21573_() == navigation
                    && mob.m_21566_() == moveControl, type.m_20675_() + " was fitted out twice");
        }
        x = 3;
        for (EntityType<? extends Mob> type : List.<EntityType<? extends Mob>>of(ModEntities.BRUTE.get(),
                ModEntities.BLOATER.get(), EntityType.f_20524_)) {
            Mob mob = h.m_177168_(type, x, 2, 10);
            x += 4;
            h.m_246336_(!(mob.m_21573_() instanceof ClimbingNavigation)
                    && !(mob.m_21566_() instanceof ClimbingMoveControl), type.m_20675_() + " should not climb");
            // Brute and Bloater must still have BruteNavigation; the vanilla mob is exempt from
            // that check.
            h.m_246336_(type == EntityType.f_20524_ || mob.m_21573_() instanceof BruteNavigation,
                    type.m_20675_() + " lost its footing: " + mob.m_21573_().getClass().getSimpleName());
        }
        // made directly from the type, without spawning
        for (EntityType<? extends Mob> type : List.<EntityType<? extends Mob>>of(ModEntities.BUTCHER.get(),
                ModEntities.GRIEFER.get(), ModEntities.MARAUDER.get(),
                ModEntities.SPITTER.get(), ModEntities.SCREAMER.get(),
                ModEntities.SAPPER.get(), ModEntities.BRUTE.get(),
                ModEntities.BLOATER.get())) {
            // Mobs made straight from the type must be fitted out too, without being spawned into
            // the level.
            Mob made = type.m_20615_(h.m_177100_());
            boolean climber = type != ModEntities.BRUTE.get() && type != ModEntities.BLOATER.get();
            h.m_246336_(made != null && made.m_21573_() instanceof ClimbingNavigation == climber
                    && made.m_21566_() instanceof ClimbingMoveControl == climber,
                    type.m_20675_() + " as made: " + (made == null ? "nothing"
                    : made.m_21573_().getClass().getSimpleName() + ", "
                    + made.m_21566_().getClass().getSimpleName()));
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_jockey", m_177042_ = 300)
    public static void jockeyWalksOnceItsChickenIsGone(GameTestHelper h) {
        setup(h);
        jockeyLosesItsChicken(h);
    }

    /**
     * With ladder climbing switched off, a baby zombie that loses its chicken
     * still has to walk to its prey.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_jockey_off", m_177042_ = 300)
    public static void jockeyWalksOnceItsChickenIsGoneClimbingOff(GameTestHelper h) {
        setup(h);
        // The switch is set after setup, which may reset config, so climbing stays off for this
        // test.
        SZConfig.testClimbLadders = false;
        jockeyLosesItsChicken(h);
    }

    private static void jockeyLosesItsChicken(GameTestHelper h) {

        whenLoaded(h, () -> {
            Villager target = prey(h, 12, 2, 8);
            Chicken chicken = h.m_177168_(EntityType.f_20555_, 3, 2, 8);
            Zombie rider = EntityType.f_20501_.m_20615_(h.m_177100_());
            rider.m_6863_(true);
            BlockPos at = h.m_177449_(new BlockPos(3, 2, 8));
            rider.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            rider.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The rider is placed on the chicken before being added to the level, so it enters the
            // world already mounted.
            rider.m_7998_(chicken, true);
            h.m_177100_().m_7967_(rider);

            // Dismount and chicken removal come at tick 5, before the target is set at tick 8, so
            // the rider chases only after losing its mount.
            h.m_177306_(5L, () -> {
                rider.m_8127_();
                chicken.m_146870_();
            });
            h.m_177306_(8L, () -> rider.m_6710_(target));

            h.m_177361_(() -> {
                // Once unmounted the rider must have its own climbing navigation and move control,
                // not ones left from riding.
                h.m_246336_(rider.m_21573_() instanceof ClimbingNavigation
                                && rider.m_21566_() instanceof ClimbingMoveControl,
                        "The jockey got no climbing of its own: " + rider.m_21573_().getClass().getSimpleName()
                                + ", " + rider.m_21566_().getClass().getSimpleName());
                h.m_246336_(wasAttacked(target), "The jockey did not walk after losing its chicken"
                        + describe(h, rider));
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_nowhere", m_177042_ = 600)
    public static void aLadderToNowhereDoesNotStopThePillar(GameTestHelper h) {
        setup(h);
        // A four-high pillar with a two-rung ladder on its east face.
        for (int y = 2; y <= 5; y++) {
            h.m_177107_(8, y, 8, Blocks.f_50080_);
        }
        for (int y = 2; y <= 3; y++) {
            h.m_177252_(new BlockPos(9, y, 8), ladder(Direction.EAST));
        }

        // The prey stands on top of the pillar, above the ladder's top.
        Villager airPrey = prey(h, 8, 6, 8);
        Zombie zombie = zombie(h, 4, 8);
        zombie.m_6710_(airPrey);

        // The current and the longest run of ticks spent hanging on a climbable block off the ground.
        int[] stuck = {0, 0};
        h.m_177423_(() -> {
            // The run resets whenever the zombie is on the ground or off a climbable block, so
            // only unbroken hanging counts.
            stuck[0] = (zombie.m_6147_() && !zombie.m_20096_()) ? stuck[0] + 1 : 0;
            stuck[1] = Math.max(stuck[1], stuck[0]);
        });

        h.m_177361_(() -> {
            // Sixty ticks is the longest continuous hang allowed before it counts as stuck on the
            // ladder that leads nowhere.
            h.m_246336_(stuck[1] < 60, "The zombie hung on the ladder to nowhere for " + stuck[1]
                    + " ticks" + describe(h, zombie));

            h.m_246336_(wasAttacked(airPrey), "The zombie did not get up to its prey: scaffold="
                    + count(h, ModBlocks.ROTTEN_SCAFFOLD.get()) + describe(h, zombie));
        });
    }

    /**
     * A zombie hit while high up a ladder is knocked away from it.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_knockback", m_177042_ = 600)
    public static void aHitKnocksAZombieOffTheLadder(GameTestHelper h) {
        setupRoles(h);
        Villager tower = climbTower(h, ladder(Direction.EAST));

        Zombie zombie = zombie(h, 3, 8);
        zombie.m_6710_(tower);
        // The test's origin height, in world coordinates.
        double ground = h.m_177227_(Vec3.f_82478_).f_82480_;

        // World x of the ladder column's centre, 13.5 in test coordinates, used as the zero for
        // how far east the zombie is pushed.
        double column = h.m_177227_(new Vec3(13.5, 0, 8.5)).f_82479_;

        // Once the zombie is 3.5 blocks up the ladder it is hit, and for 12 ticks
        // the farthest it gets east of the ladder's column is tracked.
        int[] airborne = {-1};
        double[] pushed = {0};
        h.m_177423_(() -> {
            if (airborne[0] < 0) {
                // The hit fires once, when the zombie is on the ladder, off the ground and at
                // least 3.5 blocks above the test origin.
                if (zombie.m_6147_() && !zombie.m_20096_() && zombie.m_20186_() - ground >= 3.5) {
                    // Setting hurt time marks the zombie as just hit, as a real attack would,
                    // before the knockback is applied.
                    zombie.f_20916_ = 10;
                    zombie.m_147240_(1, -1, 0); // a hit pushing it east, away from the tower
                    airborne[0] = 0;
                }
            } else if (airborne[0]++ < 12) {
                pushed[0] = Math.max(pushed[0], zombie.m_20185_() - column);
            } else {
                // More than half a block east of the column counts as knocked off; less means it
                // stayed on the ladder.
                h.m_246336_(pushed[0] > 0.5, "The zombie clung to the ladder: pushed only "
                        + pushed[0] + " off it" + describe(h, zombie));
                h.m_177412_();
            }
        });
    }

    /**
     * A zombie with no target, put in vines, gets down instead of hanging in them.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_idle_vines", m_177042_ = 200)
    public static void anIdleZombieDoesNotHangInVines(GameTestHelper h) {
        setup(h);
        // A seven-high pillar with vines on its east face down to the ground.
        for (int y = 2; y <= 8; y++) {
            h.m_177107_(8, y, 8, Blocks.f_50080_);
        }
        for (int y = 2; y <= 6; y++) {
            h.m_177252_(new BlockPos(9, y, 8), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true));
        }

        Zombie idler = zombieAt(h, 9, 5, 8);
        double[] lowest = trackHeight(h, idler);

        h.m_177127_(80L, () -> {
            // The zombie starts at y 5 among vines reaching y 6 and must get below 2.5, near the
            // ground, within 80 ticks.
            h.m_246336_(lowest[0] < 2.5,
                    "The idle zombie hung in the vines: lowest y=" + lowest[0] + describe(h, idler));
            h.m_177412_();
        });
    }

    /**
     * A zombie on a plateau whose edge has only two blocks of vines, high above
     * the ground, still gets down to its prey.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_ladder_vine_ledge", m_177042_ = 500)
    public static void shortVinesOverADropDontStrandIt(GameTestHelper h) {
        setupRoles(h);
        // A plateau with a two-high wall along every side but the east one.
        for (int x = 1; x <= 7; x++) {
            for (int z = 1; z <= 14; z++) {
                for (int y = 2; y <= 6; y++) {
                    h.m_177107_(x, y, z, Blocks.f_50080_);
                }
                // The west, north and south edges get a two-high wall on the plateau top, leaving
                // east, over the vines, as the only way down.
                if (x == 1 || z == 1 || z == 14) {
                    h.m_177107_(x, 7, z, Blocks.f_50080_);
                    h.m_177107_(x, 8, z, Blocks.f_50080_);
                }
            }
        }

        // Vines along the plateau's east face, only its top two blocks.
        for (int z = 1; z <= 14; z++) {
            // Vines cover only y 5 and 6 of a plateau reaching y 6, leaving a drop below them to
            // the ground at y 2.
            for (int y = 5; y <= 6; y++) {
                h.m_177252_(new BlockPos(8, y, z), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true));
            }
        }

        Villager target = prey(h, 12, 2, 8);
        Zombie zombie = zombieAt(h, 4, 7, 8);
        zombie.m_6710_(target);

        double[] lowest = trackHeight(h, zombie);

        h.m_177361_(() -> {
            h.m_246336_(wasAttacked(target), "The zombie never got down past the vines:"
                    + " lowest y=" + lowest[0] + " onClimbable=" + zombie.m_6147_() + describe(h, zombie));
        });
    }

    // ---------- the smart navigation remembers the climbing answer too ----------

    /**
     * A remembered climbing path is searched afresh once the vines it climbs are
     * gone, and again once they are back; with climbing switched off the climbing
     * answer is never given.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_integ_climb_memory")
    public static void rememberedClimbIsForgottenWhenTheVinesGo(GameTestHelper h) {
        setupRoles(h);
        BlockState vines = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true);
        climbTower(h, vines);
        Zombie zombie = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
        zombie.m_6853_(true);

        PathNavigation navigation = zombie.m_21573_();
        BlockPos goal = h.m_177449_(new BlockPos(10, 6, 8));

        // once: found
        long[] before = pathCounts();
        Path climb = navigation.m_7864_(goal, 0);
        Path climbAgain = navigation.m_7864_(goal, 0);
        long[] asked = pathCountsSince(before);
        Path fresh = freshClimbingPath(zombie, goal);

        // the vines go
        for (int y = 2; y <= 6; y++) {
            h.m_177107_(13, y, 8, Blocks.f_50016_);
        }
        before = pathCounts();
        Path stale = navigation.m_7864_(goal, 0);
        long[] afterVinesGo = pathCountsSince(before);
        Path freshStale = freshClimbingPath(zombie, goal);

        // the vines come back
        for (int y = 2; y <= 6; y++) {
            h.m_177252_(new BlockPos(13, y, 8), vines);
        }
        before = pathCounts();
        Path back = navigation.m_7864_(goal, 0);
        long[] afterVinesBack = pathCountsSince(before);

        // with ladder climbing switched off
        SZConfig.testClimbLadders = false;
        // The climbing switch is flipped back on straight after these asks, before any assertion
        // can fail, so later tests see climbing enabled.
        before = pathCounts();
        Path down = navigation.m_7864_(goal, 0);
        Path downAgain = navigation.m_7864_(goal, 0);
        long[] climbingOff = pathCountsSince(before);
        // A plain smart navigation built afresh gives the non-climbing answer to compare against;
        // the zombie's own navigation must match it once climbing is off.
        Path plainDown = new SmartNavigation(zombie, h.m_177100_()).m_7864_(goal, 0);
        SZConfig.testClimbLadders = true;

        h.m_246336_(climb != null && climb.m_77403_() && climbsColumn(h, climb, 13, 8),
                "No way up the vines: " + describePath(climb));

        // ...and it is the climbing pathfinder's own answer, not some other path.
        h.m_246336_(samePath(climb, fresh), "Not the climbing pathfinder's path: "
                + describePath(climb) + " vs " + describePath(fresh));

        // the second ask is the memory's answer
        h.m_246336_(asked[0] == 1 && asked[1] == 1 && samePath(climb, climbAgain),
                "Asked twice: " + asked[0] + " searches, " + asked[1] + " from memory, "
                        + describePath(climbAgain));

        // the vines went, and the memory forgot that they were there
        h.m_246336_(afterVinesGo[0] == 1 && afterVinesGo[1] == 0,
                "The vines went, but the old answer came from memory: " + describePath(stale));
        // With the vines gone the path must be incomplete and must not rise up column 13, 8, yet
        // still equal what an uncached, memory-free search finds.
        h.m_246336_(stale != null && !stale.m_77403_() && !climbsColumn(h, stale, 13, 8)
                        && samePath(stale, freshStale),
                "Without the vines: " + describePath(stale) + " vs " + describePath(freshStale));

        // ...and searches afresh when they come back, finding the first path again
        h.m_246336_(afterVinesBack[0] == 1 && back != null && back.m_77403_()
                        && samePath(back, climb),
                "The vines came back: " + afterVinesBack[0] + " searches, " + describePath(back));

        // climbing off: one fresh search, then the memory
        h.m_246336_(climbingOff[0] == 1 && climbingOff[1] == 1 && samePath(down, downAgain),
                "Climbing off: " + climbingOff[0] + " searches, " + climbingOff[1]
                        + " from memory (the climbing answer must not be given)");
        h.m_246336_(down != null && !down.m_77403_() && samePath(down, plainDown),
                "Climbing off, not the plain smart navigation's path: " + describePath(down)
                        + " vs " + describePath(plainDown));
        h.m_177412_();
    }

    /**
     * A remembered path is searched afresh when the hatch over the ladder opens,
     * and again when it shuts.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_integ_climb_memory_hatch")
    public static void rememberedClimbIsForgottenWhenTheHatchOpens(GameTestHelper h) {
        setupRoles(h);
        hatchTower(h, Blocks.f_50216_);

        Zombie zombie = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
        zombie.m_6853_(true);

        PathNavigation navigation = zombie.m_21573_();
        BlockPos goal = h.m_177449_(new BlockPos(12, 7, 9));
        BlockPos hatch = h.m_177449_(new BlockPos(11, 6, 8));
        // The shut state is captured before opening so the same state can be restored exactly when
        // the hatch shuts again.
        BlockState closed = h.m_177100_().m_8055_(hatch);

        // once with the hatch shut, twice over
        long[] before = pathCounts();
        Path door = navigation.m_7864_(goal, 0);
        Path doorAgain = navigation.m_7864_(goal, 0);
        long[] asked = pathCountsSince(before);

        // the hatch opens
        h.m_177100_().m_7731_(hatch, closed.m_61124_(TrapDoorBlock.f_57514_, true), 2);
        before = pathCounts();
        Path open = navigation.m_7864_(goal, 0);
        long[] afterOpening = pathCountsSince(before);
        Path freshOpen = freshClimbingPath(zombie, goal);

        // and shuts again
        h.m_177100_().m_7731_(hatch, closed, 2);
        before = pathCounts();
        Path shutAgain = navigation.m_7864_(goal, 0);
        long[] afterShutting = pathCountsSince(before);

        h.m_246336_(door != null && !door.m_77403_(), "Out through a shut hatch: " + describePath(door));
        h.m_246336_(asked[0] == 1 && asked[1] == 1 && samePath(door, doorAgain),
                "Asked twice: " + asked[0] + " searches, " + asked[1] + " from memory");
        h.m_246336_(afterOpening[0] == 1 && open != null && open.m_77403_()
                        && samePath(open, freshOpen),
                "The hatch opened: " + afterOpening[0] + " searches, " + describePath(open)
                        + " vs " + describePath(freshOpen));
        h.m_246336_(afterShutting[0] == 1 && shutAgain != null && !shutAgain.m_77403_(),
                "The hatch shut again: " + afterShutting[0] + " searches, " + describePath(shutAgain));
        h.m_177412_();
    }

    /**
     * A chicken jockey, whose navigation is not the smart one, is the only mob
     * about when a wall goes up: the path remembered from before the wall must
     * not be given afterwards.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_integ_rider_memory", m_177042_ = 100)
    public static void aJockeyAloneDoesNotKeepRememberedPathsAlive(GameTestHelper h) {
        setup(h);
        Chicken mount = h.m_177168_(EntityType.f_20555_, 14, 2, 14);
        Zombie rider = EntityType.f_20501_.m_20615_(h.m_177100_());
        rider.m_6863_(true);
        BlockPos over = h.m_177449_(new BlockPos(14, 2, 14));
        rider.m_7678_(over.m_123341_() + 0.5, over.m_123342_(), over.m_123343_() + 0.5, 0, 0);
        rider.m_7998_(mount, true);
        h.m_177100_().m_7967_(rider);

        BlockPos beyond = h.m_177449_(new BlockPos(12, 2, 8));

        Path[] paths = new Path[4];
        long[][] asked = new long[2][];
        // Two zombies on the same block ask the same way before the wall is there.
        h.m_177127_(3L, () -> {
            long[] before = pathCounts();
            Zombie one = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
            one.m_6853_(true);
            // Both zombies stand on the same block and ask for the same goal, so the second ask
            // should be served by the memory; both are then removed so only the jockey stays
            // about.
            paths[0] = one.m_21573_().m_7864_(beyond, 0);
            Zombie two = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
            two.m_6853_(true);
            paths[1] = two.m_21573_().m_7864_(beyond, 0);
            asked[0] = pathCountsSince(before);
            one.m_146870_();
            two.m_146870_();
        });

        // the wall goes up
        h.m_177127_(5L, () -> {
            // The wall spans z 3 to 13 at x 8 and is two high, matching the range throughWall
            // checks, so any pre-wall path crosses it.
            for (int z = 3; z <= 13; z++) {
                h.m_177107_(8, 2, z, Blocks.f_50080_);
                h.m_177107_(8, 3, z, Blocks.f_50080_);
            }
        });

        h.m_177127_(8L, () -> {
            // The jockey must still be alive, on its chicken, and using a navigation other than
            // the smart one, or the test would not show that a non-smart mob alone leaves the
            // memory unrefreshed.
            boolean mounted = rider.m_6084_() && rider.m_20202_() == mount && rider.m_21573_() != null
                    && !(rider.m_21573_() instanceof SmartNavigation);

            long[] before = pathCounts();
            Zombie walking = h.m_177321_(EntityType.f_20501_, 3, 2, 8);
            walking.m_6853_(true);
            paths[2] = walking.m_21573_().m_7864_(beyond, 0);
            asked[1] = pathCountsSince(before);

            // vanilla's own answer from the same spot
            paths[3] = new GroundPathNavigation(walking, h.m_177100_()).m_7864_(beyond, 0);
            walking.m_146870_();
            rider.m_146870_();
            mount.m_146870_();

            h.m_246336_(mounted, "The jockey was not riding its chicken the whole time");
            h.m_246336_(asked[0][0] == 1 && asked[0][1] == 1 && samePath(paths[0], paths[1])
                            && throughWall(h, paths[0]),
                    "Two zombies from the same block: " + asked[0][0] + " searches, " + asked[0][1] + " from memory, " + describePath(paths[0]) + " / " + describePath(paths[1]));
            // After the wall the new zombie must search afresh: zero memory hits show the wall
            // went up even though only the jockey was near.
            h.m_246336_(asked[1][0] == 1 && asked[1][1] == 0, "With only the jockey about the wall went up unheard, and the old answer came from memory: "
                            + asked[1][0] + " searches, " + asked[1][1] + " from memory, " + describePath(paths[2]));
            h.m_246336_(!throughWall(h, paths[2]) && samePath(paths[2], paths[3]),
                    "Not vanilla's way round the wall: " + describePath(paths[2]) + " vs " + describePath(paths[3]));
            h.m_177412_();
        });
    }

    private static boolean throughWall(GameTestHelper h, Path path) {
        for (int i = 0; path != null && i < path.m_77398_(); i++) {
            // Path nodes are absolute; subtracting the test origin gives coordinates in the
            // structure's own frame used when building the wall.
            BlockPos relative = path.m_77396_(i).m_121996_(h.m_177449_(BlockPos.f_121853_));
            if (relative.m_123341_() == 8 && relative.m_123343_() >= 3 && relative.m_123343_() <= 13) {
                return true;
            }
        }
        return false;
    }

    private static long[] pathCounts() {
        return new long[] { SmartNavigation.searches, SmartNavigation.memoHits };
    }

    private static long[] pathCountsSince(long[] before) {
        long[] now = pathCounts();
        return new long[] { now[0] - before[0], now[1] - before[1] };
    }

    /**
     * The path a new climbing navigation finds for the mob, with node caching
     * and the path memory switched off.
     */
    private static Path freshClimbingPath(Mob behalf, BlockPos goal) {
        // The static flags are global test switches, so they are reset in finally; a thrown search
        // would otherwise leave caching and the memory off for every later test.
        CachingWalkNodeEvaluator.testUncached = true;
        PathMemory.testDisabled = true;
        try {
            ClimbingNavigation navigation = new ClimbingNavigation(behalf, behalf.m_9236_());
            // The fresh navigation copies the mob's door-opening and door-passing settings, so its
            // answer is comparable with the mob's own navigation rather than differing on doors
            // alone.
            navigation.m_26477_(behalf.m_21573_().m_26575_().m_77360_());
            navigation.m_7008_(behalf.m_21573_().m_26575_().m_77361_());
            return navigation.m_7864_(goal, 0);
        } finally {
            CachingWalkNodeEvaluator.testUncached = false;
            PathMemory.testDisabled = false;
        }
    }

    /** Does this path get up a column at x/z high enough to be climbing? */
    private static boolean climbsColumn(GameTestHelper h, Path path, int x, int z) {
        for (int i = 0; path != null && i < path.m_77398_(); i++) {
            BlockPos relative = path.m_77396_(i).m_121996_(h.m_177449_(BlockPos.f_121853_));
            // Height 4 or above on the column counts as climbing, since the tower floor is at y 2
            // and walking alone cannot reach two blocks up it.
            if (relative.m_123341_() == x && relative.m_123343_() == z && relative.m_123342_() >= 4) {
                return true;
            }
        }
        return false;
    }

    /** Spawns the prey and removes every other villager in and around the test. */
    private static Villager prey(GameTestHelper h, int x, int y, int z) {
        Villager villager = h.m_177321_(EntityType.f_20492_, x, y, z);
        // Removal covers the structure plus 64 blocks around it, so villagers from neighbouring
        // tests or the template cannot be chosen as targets.
        AABB room = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 20, 16))).m_82400_(64);
        h.m_177100_().m_6443_(Villager.class, room, other -> other != villager).forEach(Entity::m_146870_);
        return villager;
    }

    private static BlockState ladder(Direction facing) {
        return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing);
    }

    /**
     * A 3x3 tower five blocks high with a notch on top for the prey, and a column
     * of the given climbable block on the middle of its east face.
     */
    private static Villager climbTower(GameTestHelper h, BlockState way) {
        for (int x = 10; x <= 12; x++) {
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 6; y++) {
                    // The air block at 10, 6, 8 is the notch the prey stands in on top of the
                    // tower.
                    h.m_177107_(x, y, z, x == 10 && z == 8 && y == 6 ? Blocks.f_50016_ : Blocks.f_50080_);
                }
            }
        }
        // only the middle of it has anything to climb on
        for (int y = 2; y <= 6; y++) {
            h.m_177252_(new BlockPos(13, y, 8), way);
        }

        return prey(h, 10, 6, 8);
    }

    /**
     * A floor at height 15 walled round its edge, and a ladder up a pillar that
     * comes through a hole in that floor.
     */
    private static void ladderShaft(GameTestHelper h) {
        for (int x = 3; x <= 9; x++) {
            for (int z = 5; z <= 11; z++) {
                if (x == 3 || x == 9 || z == 5 || z == 11) {
                    h.m_177107_(x, 16, z, Blocks.f_50080_);
                    h.m_177107_(x, 17, z, Blocks.f_50080_);
                } else if (x != 8 || z != 8) { // leaves the hole the ladder comes up through
                    h.m_177107_(x, 15, z, Blocks.f_50080_);
                }
            }
        }

        for (int y = 2; y <= 14; y++) {
            h.m_177107_(7, y, 8, Blocks.f_50080_);
        }
        for (int y = 2; y <= 15; y++) {
            h.m_177252_(new BlockPos(8, y, 8), ladder(Direction.EAST));
        }
    }

    /**
     * A tower with a doorway at its west foot, a ladder shaft inside shut at the
     * top by a hatch of the given type, and the prey on its roof.
     */
    private static Villager hatchTower(GameTestHelper h, Block type) {
        for (int x = 10; x <= 12; x++) {
            for (int z = 7; z <= 9; z++) {
                for (int y = 2; y <= 6; y++) {
                    // Column 11, 8 is hollow for the ladder shaft, and 10, 8 is open for its
                    // lowest two blocks to form the doorway at the west foot.
                    boolean window = x == 11 && z == 8 || x == 10 && z == 8 && y <= 3;
                    h.m_177107_(x, y, z, window ? Blocks.f_50016_ : Blocks.f_50080_);
                }
            }
        }

        for (int y = 2; y <= 5; y++) {
            h.m_177252_(new BlockPos(11, y, 8), ladder(Direction.WEST));
        }

        // The hatch sits on the top half of the shaft's top block, facing west, and is placed
        // shut, as the default state is.
        h.m_177252_(new BlockPos(11, 6, 8), type.m_49966_()
                .m_61124_(TrapDoorBlock.f_54117_, Direction.WEST)
                .m_61124_(TrapDoorBlock.f_57515_, Half.TOP));

        return prey(h, 12, 7, 9);
    }

    private static Zombie zombieAt(GameTestHelper h, int x, int y, int z) {
        Zombie zombie = h.m_177168_(EntityType.f_20501_, x, y, z);
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    /** One note or song heard by an {@link Ear}, with the call it came on. */
    private record Heard(int call, int instrument, int note, float volume) {}

    /** A sequencer sink that records everything it is given. */
    private static final class Ear implements BloodMoonSequencer.Sink {
        /**
         * Notes and songs are kept apart so tests can count notes without songs getting in the
         * way.
         */
        final List<Heard> notes = new ArrayList<>();
        final List<Heard> songs = new ArrayList<>();
        int call;

        @Override
        public void note(int instrument, int note, float volume) {
            notes.add(new Heard(call, instrument, note, volume));
        }

        @Override
        public void track(int song) {
            // A song has no pitch or volume of its own, so it is stored with note 0 and volume 1.
            songs.add(new Heard(call, song, 0, 1.0F));
        }

        List<Heard> at(int call) {
            // Selects only the notes recorded on the given call.
            return notes.stream().filter(n -> n.call() == call).toList();
        }
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_range")
    public static void bloodMoonScoresArePlayableByNoteBlocks(GameTestHelper helper) {
        setup(helper);
        int tunes = BloodMoonScores.IDS.length;
        helper.m_246336_(BloodMoonScores.EVENTS.length == tunes && BloodMoonScores.LOOP_TICKS.length == tunes
                && BloodMoonScores.TICKS_PER_16TH.length == tunes
                && BloodMoonScores.SIXTEENTHS_PER_BAR.length == tunes
                && BloodMoonScores.TUNE_GAIN.length == tunes && BloodMoonScores.LOOPS_PER_SET.length == tunes
                && BloodMoonScores.HASHES.length == tunes,
            "The per-tune arrays have different lengths (" + tunes + " ids)");
        helper.m_246336_(BloodMoonScores.INSTRUMENTS.length == 16
                && new HashSet<>(Arrays.asList(BloodMoonScores.INSTRUMENTS)).size() == 16,
            "Not 16 different instruments: " + Arrays.toString(BloodMoonScores.INSTRUMENTS));
        List<String> bad = new ArrayList<>();
        for (String name : BloodMoonScores.INSTRUMENTS) {
            // An instrument is looked up by its serialized name; a name that matches nothing, or
            // an instrument that fails the check below, is reported.
            NoteBlockInstrument instrument = Arrays.stream(NoteBlockInstrument.values())
                .filter(i -> i.m_7912_().equals(name)).findFirst().orElse(null);
            if (instrument == null || !instrument.m_262503_()) {
                bad.add("\"" + name + "\" is not a tunable note block instrument");
            }
        }
        for (int tune = 0; tune < tunes; tune++) {
            helper.m_246336_(BloodMoonScores.TUNE_GAIN[tune] > 0.0F && BloodMoonScores.TUNE_GAIN[tune] <= 1.0F
                    && BloodMoonScores.LOOPS_PER_SET[tune] >= 1,
                BloodMoonScores.IDS[tune] + ": gain " + BloodMoonScores.TUNE_GAIN[tune] + ", "
                    + BloodMoonScores.LOOPS_PER_SET[tune] + " loops a set");
            for (int event : BloodMoonScores.EVENTS[tune]) {
                int tick = BloodMoonScores.tick(event);
                int note = BloodMoonScores.note(event);
                int velocity = BloodMoonScores.velocity(event);
                // Pitch must stay between 0.5 and 2.0, the values of notes 0 and 24.
                float pitch = BloodMoonScores.pitch(note);
                // Every note must lie in the loop, in a note block's two octaves and on a known instrument
                if (tick < 0 || tick >= BloodMoonScores.LOOP_TICKS[tune] || note < 0 || note > 24 || velocity < 1
                        || velocity > 100 || BloodMoonScores.instrument(event) >= BloodMoonScores.INSTRUMENTS.length
                        || pitch < 0.5F || pitch > 2.0F) {
                    bad.add(BloodMoonScores.IDS[tune] + " " + describeNote(event));
                }
            }
        }
        // At most five faults are shown so the failure message stays readable when a whole score
        // is off.
        helper.m_246336_(bad.isEmpty(), "Not playable by note blocks: " + bad.subList(0, Math.min(5, bad.size())));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_grid")
    public static void bloodMoonScoresStayOnTheirGrid(GameTestHelper helper) {
        setup(helper);
        // The loop lengths are pinned, in tune order, so a changed score fails here before the
        // grid checks run.
        helper.m_246336_(Arrays.equals(BloodMoonScores.LOOP_TICKS, new int[] {768, 432, 512, 1024, 512}),
            "Loop lengths " + Arrays.toString(BloodMoonScores.LOOP_TICKS));
        List<String> bad = new ArrayList<>();
        for (int tune = 0; tune < BloodMoonScores.IDS.length; tune++) {
            int[] events = BloodMoonScores.EVENTS[tune];
            int step = BloodMoonScores.TICKS_PER_16TH[tune];
            String id = BloodMoonScores.IDS[tune];
            // The loop must be a whole number of bars: a step of 6 ticks with 16 sixteenths a bar
            // gives 96-tick bars, which a 768-tick loop fills exactly 8 times.
            if (BloodMoonScores.LOOP_TICKS[tune] % (step * BloodMoonScores.SIXTEENTHS_PER_BAR[tune]) != 0) {
                bad.add(id + ": the loop is not whole bars");
            }
            if (events.length == 0 || BloodMoonScores.tick(events[0]) != 0) {
                bad.add(id + ": the first note is not on tick 0");
            }
            Set<Integer> notes = new HashSet<>();
            for (int i = 0; i < events.length; i++) {
                int tick = BloodMoonScores.tick(events[i]);
                if (tick % step != 0) {
                    bad.add(id + ": off the grid of " + step + " ticks: " + describeNote(events[i]));
                }
                if (i > 0 && tick < BloodMoonScores.tick(events[i - 1])) {
                    bad.add(id + ": back in time at note " + i + ": " + describeNote(events[i]));
                }
                // Events that differ only in their low seven bits count as the same note
                if (!notes.add(events[i] >>> 7)) {
                    bad.add(id + ": twice: " + describeNote(events[i]));
                }
            }
        }
        helper.m_246336_(bad.isEmpty(), "Off the grid: " + bad.subList(0, Math.min(5, bad.size())));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_hash")
    public static void bloodMoonScoresAreIntact(GameTestHelper helper) {
        setup(helper);
        String[] ids = {"march", "waltz", "assault", "night", "battle"};
        int[] notes = {393, 144, 500, 251, 436};
        int[] loops = {768, 432, 512, 1024, 512};
        int[] hashes = {-1232233575, 20607897, -662430867, 1619054607, 303833849};
        int[] perSet = {3, 5, 4, 2, 4};
        float[] gains = {0.7F, 1.0F, 0.3F, 0.95F, 0.34F};
        helper.m_246336_(Arrays.equals(BloodMoonScores.IDS, ids),
            "The tunes are " + Arrays.toString(BloodMoonScores.IDS));
        for (int tune = 0; tune < ids.length; tune++) {
            int[] events = BloodMoonScores.EVENTS[tune];
            // The hash is compared both with the one stored next to the score and with a copy kept
            // here, so editing the score and its stored hash together still fails.
            helper.m_246336_(Arrays.hashCode(events) == BloodMoonScores.HASHES[tune]
                    && BloodMoonScores.HASHES[tune] == hashes[tune],
                ids[tune] + ": hash " + Arrays.hashCode(events) + ", recorded " + BloodMoonScores.HASHES[tune]
                    + ", expected " + hashes[tune]);
            helper.m_246336_(events.length == notes[tune] && BloodMoonScores.LOOP_TICKS[tune] == loops[tune],
                ids[tune] + ": " + events.length + " notes in " + BloodMoonScores.LOOP_TICKS[tune]
                    + " ticks, expected " + notes[tune] + " in " + loops[tune]);
            helper.m_246336_(BloodMoonScores.LOOPS_PER_SET[tune] == perSet[tune]
                    && BloodMoonScores.TUNE_GAIN[tune] == gains[tune],
                ids[tune] + ": " + BloodMoonScores.LOOPS_PER_SET[tune] + " loops a set at gain "
                    + BloodMoonScores.TUNE_GAIN[tune]);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_rotation")
    public static void bloodMoonTunesRotate(GameTestHelper helper) {
        setup(helper);
        int[] order = BloodMoonTunes.ROTATION;
        int count = order.length;
        helper.m_246336_(Arrays.equals(order, new int[] {0, 5, 1, 6, 2, 7, 3, 8, 4, 9})
                && BloodMoonTunes.COUNT == 10,
            "Not all ten tunes in turn, a score then a song: " + Arrays.toString(order));
        // Moons at the default rhythm fall on days 7, 14, 21, ... turn by turn
        for (int k = 0; k <= 2 * count; k++) {
            long day = 7L + 7L * k;
            // Here the day before each moon plays the tune of moon k, so the rotation advances
            // exactly once per moon.
            int tune = BloodMoonTunes.forMoon(day, 7, 7);
            helper.m_246336_(tune == order[k % count],
                "Moon " + k + " (day " + day + ") plays " + tune + ", not " + order[k % count]);
        }
        // A moon forced between two moons plays the last moon's tune
        helper.m_246336_(BloodMoonTunes.forMoon(10L, 7, 7) == order[0],
            "A moon forced on day 10 does not play the last moon's tune");
        // The moon rhythm follows the settings: every so many nights, and from day 0 on every night
        for (int every : new int[] {3, 5, 10}) {
            for (int k = 0; k <= count; k++) {
                // The first moon falls on day every, then every every days after it, so moon k
                // lands on every + every * k.
                int tune = BloodMoonTunes.forMoon(every + (long) every * k, every, every);
                helper.m_246336_(tune == order[k % count],
                    "Every " + every + " nights: moon " + k + " plays " + tune);
            }
        }
        for (int day = 0; day <= 2 * count; day++) {
            // From day 0 with a moon every night, day d is moon d and plays rotation entry d % 10.
            helper.m_246336_(BloodMoonTunes.forMoon(day, 0, 1) == order[day % count],
                "Every night from day 0: day " + day);
        }
        // Any day, also before the first moon or below zero, gives a valid tune
        for (long day : new long[] {0, 1, 6, -1, -100, 123456789L}) {
            int tune = BloodMoonTunes.forMoon(day, 7, 7);
            helper.m_246336_(tune >= 0 && tune < BloodMoonTunes.COUNT,
                "Day " + day + " gives tune " + tune);
        }
        // The setting: auto or a pinned tune
        helper.m_246336_(BloodMoonTunes.resolve("auto", 3) == 3
                && BloodMoonTunes.resolve("waltz", 3) == 1
                && BloodMoonTunes.resolve("battle", 0) == 4
                && BloodMoonTunes.resolve("nonsense", 2) == 2,
            "The tune setting is not applied");
        helper.m_246336_(BloodMoonTunes.validSetting("auto") && BloodMoonTunes.validSetting("night")
                && !BloodMoonTunes.validSetting("custom") && !BloodMoonTunes.validSetting(2),
            "The tune setting's validator lets the wrong values through");
        // The songs can be pinned too
        helper.m_246336_(BloodMoonTunes.resolve("song_moon", 0) == 8
                && BloodMoonTunes.validSetting("song_fight"),
            "A song cannot be pinned");
        // Every tune has a translatable name key
        helper.m_246336_(BloodMoonTunes.nameKey(4).equals("zenrovel.music.battle")
                && BloodMoonTunes.nameKey(5).equals("zenrovel.music.song_night"),
            "Name keys " + BloodMoonTunes.nameKey(4)
                + ", " + BloodMoonTunes.nameKey(5));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_packet")
    public static void bloodMoonPacketCarriesTheTune(GameTestHelper helper) {
        setup(helper);
        // Every tune survives a round trip through the wire, with no bytes left over
        for (int tune = 0; tune < BloodMoonScores.IDS.length; tune++) {
            // The second flag alternates between tunes so both of its values make the round trip.
            ModNetwork.BloodMoonPacket sent = new ModNetwork.BloodMoonPacket(true, tune % 2 == 0, (byte) tune);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            sent.encode(buf);
            ModNetwork.BloodMoonPacket got = ModNetwork.BloodMoonPacket.decode(buf);
            // The leftover count is read before the buffer is released; a non-zero value means
            // decode reads fewer bytes than encode wrote.
            int left = buf.readableBytes();
            buf.release();
            helper.m_246336_(got.equals(sent) && left == 0,
                "Sent " + sent + ", got " + got + " with " + left + " bytes left");
        }
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = realPlayer(helper, 7, 7);
        int first = SZConfig.BLOOD_MOON_FIRST_DAY.get();
        int every = SZConfig.BLOOD_MOON_INTERVAL.get();
        // The night of the third moon, a day late where the rhythm allows it
        long day = first + 2L * every + (every > 1 ? 1 : 0);
        level.m_8615_(day * 24000L + 18000L);
        BloodMoonData counted = BloodMoonData.get(level);
        // Both fields are cleared so forceStart has to work out the moon day and the tune turn
        // afresh instead of reusing what an earlier test left in the level data.
        counted.tuneTurn = -1;
        counted.moonDay = -1L;
        boolean started = BloodMoon.forceStart(level);
        long moonDay = BloodMoonData.get(level).moonDay;
        ModNetwork.BloodMoonPacket up = ModNetwork.packet(level.m_7654_(), true);
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        up.encode(wire);
        ModNetwork.BloodMoonPacket received = ModNetwork.BloodMoonPacket.decode(wire);
        wire.release();
        // A whole interval later the tune still follows the moon's day, not the clock's
        level.m_8615_((day + every) * 24000L + 18000L);
        ModNetwork.BloodMoonPacket later = ModNetwork.packet(level.m_7654_(), true);
        ModNetwork.BloodMoonPacket down = ModNetwork.packet(level.m_7654_(), false);
        BloodMoon.forceStop(level);
        leave(helper, player);
        // The moon is stopped, the player removed and the clock set back to night before any
        // assertion, so a failed check cannot leave a running moon or a stray player behind for
        // the next test.
        level.m_8615_(18000L);
        helper.m_246336_(started && moonDay == day,
            "The Blood Moon did not start on day " + day + ": day " + moonDay);
        int expected = BloodMoonTunes.ROTATION[2];
        // The expected tune must differ from 0, because 0 is also what a packet carries with the
        // moon down, and a match on 0 would prove nothing.
        helper.m_246336_(expected != 0 && up.active() && up.tune() == expected && received.equals(up),
            "The moon of day " + day + " sends tune " + up.tune() + " (received " + received.tune() + "), not "
                + expected);
        helper.m_246336_(later.tune() == expected && !down.active() && down.tune() == 0,
            "Tune " + later.tune() + " a whole interval later (the clock's day, not the moon's?), " + down.tune()
                + " with the moon down");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_pitch")
    public static void bloodMoonMusicPitchIsANoteBlocks(GameTestHelper helper) {
        setup(helper);
        // Every note plays at the same pitch as on a placed note block
        for (int note = 0; note <= 24; note++) {
            // Exact float equality is intended: the score must play the very value a placed note
            // block would.
            helper.m_246336_(BloodMoonScores.pitch(note) == NoteBlock.m_276981_(note),
                "Note " + note + ": pitch " + BloodMoonScores.pitch(note)
                    + ", a note block's " + NoteBlock.m_276981_(note));
        }
        // Note 0 is half pitch, note 12 normal pitch, note 24 two octaves above note 0
        helper.m_246336_(BloodMoonScores.pitch(0) == 0.5F && BloodMoonScores.pitch(12) == 1.0F
                && BloodMoonScores.pitch(24) == 2.0F,
            "Pitches " + BloodMoonScores.pitch(0) + " / " + BloodMoonScores.pitch(12)
                + " / " + BloodMoonScores.pitch(24));
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_play")
    public static void bloodMoonSequencerPlaysTheScore(GameTestHelper helper) {
        setup(helper);
        for (int tune = 0; tune < BloodMoonScores.IDS.length; tune++) {
            // Each tune is played once with a rest setting of 600 and once with 0, the two cases
            // named in the messages.
            String loops = playsTheScore(tune, 600);
            helper.m_246336_(loops == null, BloodMoonScores.IDS[tune] + " with rests: " + loops);
            loops = playsTheScore(tune, 0);
            helper.m_246336_(loops == null, BloodMoonScores.IDS[tune] + " without rests: " + loops);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_fade")
    public static void bloodMoonSequencerFadesAndStops(GameTestHelper helper) {
        setup(helper);
        // The dawn ramp by the time of day: full at night, half just before dawn, silent from dawn on
        helper.m_246336_(BloodMoonSequencer.dawn(13000) == 1.0F
                && BloodMoonSequencer.dawn(22700) == 1.0F
                && BloodMoonSequencer.dawn(22850) == 0.5F
                && BloodMoonSequencer.dawn(23000) == 0.0F
                && BloodMoonSequencer.dawn(23999) == 0.0F
                && BloodMoonSequencer.dawn(238850) == 0.5F
                && BloodMoonSequencer.dawn(5000) == 1.0F,
            "The dawn fade is off");
        // One loop of the first tune at night, one just before dawn at half volume, and none at dawn
        int loop = BloodMoonScores.LOOP_TICKS[0];
        // The lead-in lasts this many calls; the restart check further down expects tick 0 on call
        // night + 2, after one call on, one call off and this many calls on again.
        int night = 61;
        BloodMoonSequencer full = new BloodMoonSequencer();
        BloodMoonSequencer half = new BloodMoonSequencer();
        BloodMoonSequencer silent = new BloodMoonSequencer();
        Ear fullEar = new Ear();
        Ear halfEar = new Ear();
        Ear silentEar = new Ear();
        playTune(full, fullEar, night + loop, true, 0, 600, 13000);
        playTune(half, halfEar, night + loop, true, 0, 600, 22850);
        // The silent run is split so the clock crosses from the dawn tick into later morning while
        // the loop is still going; it must stay quiet on both sides.
        playTune(silent, silentEar, night + loop / 2, true, 0, 600, 23000);
        playTune(silent, silentEar, loop - loop / 2, true, 0, 600, 23500);
        helper.m_246336_(fullEar.notes.size() == BloodMoonScores.EVENTS[0].length
                && halfEar.notes.size() == fullEar.notes.size(),
            "Notes at night " + fullEar.notes.size() + ", before dawn " + halfEar.notes.size());
        for (int j = 0; j < fullEar.notes.size(); j++) {
            Heard a = fullEar.notes.get(j);
            Heard b = halfEar.notes.get(j);
            helper.m_246336_(b.call() == a.call() && b.note() == a.note()
                    && Math.abs(b.volume() - a.volume() * 0.5F) < 1.0e-6,
                "Before dawn " + b + " is not half of " + a);
        }
        helper.m_246336_(silentEar.notes.isEmpty() && silent.suppressesMusic(),
            "At dawn: " + silentEar.notes.size() + " notes, " + silent.state());
        // Switched off, it fades out over 40 calls and then goes idle
        BloodMoonSequencer playing = new BloodMoonSequencer();
        BloodMoonSequencer fading = new BloodMoonSequencer();
        Ear playingEar = new Ear();
        Ear fadingEar = new Ear();
        playTune(playing, playingEar, night + 100, true, 0, 600, 13000);
        playTune(fading, fadingEar, night + 100, true, 0, 600, 13000);
        // The call number at the moment of switching off, which all fade checks below count from.
        int lowered = fadingEar.call;
        int seen = fadingEar.notes.size();
        playTune(playing, playingEar, 40, true, 0, 600, 13000);
        playTune(fading, fadingEar, 40, false, 0, 600, 13000);
        helper.m_246336_(fading.state() == BloodMoonSequencer.State.IDLE
                && !fading.suppressesMusic(), "Not idle after the fade: " + fading.state());
        // The last of the 40 fade calls would play at factor 0 / 40, so it must sound nothing at
        // all.
        helper.m_246336_(fadingEar.at(lowered + 40 - 1).isEmpty(), "A note on the last call of the fade");
        for (int j = 0; j < 39; j++) {
            List<Heard> got = fadingEar.at(lowered + j);
            List<Heard> want = playingEar.at(lowered + j);
            // The factor falls one fortieth per call: call 0 of the fade plays at 39/40, call 38
            // at 1/40.
            float factor = (39 - j) / 40.0F;
            helper.m_246336_(got.size() == want.size(),
                "Fading, call " + j + ": " + got.size() + " notes of " + want.size());
            for (int k = 0; k < got.size(); k++) {
                helper.m_246336_(got.get(k).note() == want.get(k).note()
                        && Math.abs(got.get(k).volume() - want.get(k).volume() * factor) < 1.0e-6,
                    "Fading, call " + j + ": " + got.get(k) + " is not " + factor + " of " + want.get(k));
            }
        }
        // Without a note inside the fade window the loop above compares empty lists and passes
        // without checking anything.
        helper.m_246336_(fadingEar.notes.size() > seen,
            "No note sounded while it faded (nothing was checked)");
        // Switched back on while fading, it plays on as if it had never been switched off
        BloodMoonSequencer rising = new BloodMoonSequencer();
        Ear risingEar = new Ear();
        playTune(rising, risingEar, night + 100, true, 0, 600, 13000);
        playTune(rising, risingEar, 5, false, 0, 600, 13000);
        int turned = risingEar.call;
        playTune(rising, risingEar, 30, true, 0, 600, 13000);
        List<Heard> risen = risingEar.notes.stream().filter(h -> h.call() >= turned).toList();
        // The reference is the sequencer that was never switched off, over the same 30 calls, so
        // the rising one must match it note for note and volume for volume.
        List<Heard> expected = playingEar.notes.stream().filter(h -> h.call() >= turned && h.call() < turned + 30).toList();
        helper.m_246336_(rising.state() == BloodMoonSequencer.State.PLAYING
                && !risen.isEmpty() && risen.equals(expected),
            "Back while fading: " + rising.state() + ", " + risen.size()
                + " notes, expected " + expected.size());
        // Switched off in the lead-in, it goes idle at once and starts over with a full lead-in
        BloodMoonSequencer napping = new BloodMoonSequencer();
        Ear nappingEar = new Ear();
        playTune(napping, nappingEar, 1, true, 0, 600, 13000);
        playTune(napping, nappingEar, 1, false, 0, 600, 13000);
        helper.m_246336_(napping.state() == BloodMoonSequencer.State.IDLE && !napping.suppressesMusic(),
            "Gone in the lead-in: " + napping.state());
        playTune(napping, nappingEar, night, true, 0, 600, 13000);
        helper.m_246336_(nappingEar.notes.isEmpty() && napping.state() == BloodMoonSequencer.State.LEAD_IN,
            "Again: " + napping.state());
        playTune(napping, nappingEar, 1, true, 0, 600, 13000);
        helper.m_246336_(nappingEar.notes.size() == firstTickNotes(0)
                && nappingEar.notes.stream().allMatch(h -> h.call() == night + 2),
            "Again: tick 0 did not come right after the lead-in: " + nappingEar.notes);
        // After a set of loops it rests; switched off in a rest, it goes idle
        BloodMoonSequencer sleeping = new BloodMoonSequencer();
        Ear sleepingEar = new Ear();
        // Ten calls past the end of the last loop of the set, so the sequencer is inside its rest
        // and not on the boundary.
        playTune(sleeping, sleepingEar, night + BloodMoonScores.LOOPS_PER_SET[0] * loop + 10, true, 0, 600, 13000);
        helper.m_246336_(sleeping.state() == BloodMoonSequencer.State.RESTING
                && sleeping.suppressesMusic(), "Not resting after a set: " + sleeping.state());
        playTune(sleeping, sleepingEar, 1, false, 0, 600, 13000);
        helper.m_246336_(sleeping.state() == BloodMoonSequencer.State.IDLE,
            "Gone in a rest: " + sleeping.state());
        helper.m_177412_();
    }

    /** Records the lowest and highest height of the mob above the structure's floor on every tick. */
    private static double[] trackHeight(GameTestHelper helper, Mob mob) {
        // The absolute height of the structure's origin, so the recorded heights are relative to
        // the floor.
        double floor = helper.m_177227_(Vec3.f_82478_).f_82480_;
        // Starts at the widest sentinels; if no tick runs, the minimum stays above the maximum.
        double[] height = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
        // The returned array is filled in by this callback on every tick, so it is only meaningful
        // after the test has run for a while.
        helper.m_177423_(() -> {
            height[0] = Math.min(height[0], mob.m_20186_() - floor);
            height[1] = Math.max(height[1], mob.m_20186_() - floor);
        });
        return height;
    }

    // ---- the blood moon music ----------------------------------------------

    /** The latch: the tune taken at the start of a blood moon holds for the whole moon, and the
     *  next moon latches the tune asked for then. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_latch")
    public static void bloodMoonSequencerKeepsTheTuneAllNight(GameTestHelper h) {
        setup(h);
        int start = 61;
        BloodMoonSequencer seq = new BloodMoonSequencer();
        BloodMoonSequencer one = new BloodMoonSequencer();
        Ear ear = new Ear();
        Ear oneEar = new Ear();

        // The tune is played in unison, loop after loop.
        playTune(seq, ear, start, true, 1, 0, 13000L);
        // A second sequencer that only ever asks for tune 1 gives the reference notes, so the
        // mid-moon request for tune 2 must leave the first sequencer's output identical to it.
        playTune(one, oneEar, start, true, 1, 0, 13000L);
        // Two full loops of tune 1 are played here, which together with the 61 lead-in calls is
        // why exactly twice the score's note count is expected.
        playTune(seq, ear, 2 * BloodMoonScores.LOOP_TICKS[1], true, 2, 0,
                13000L); // asking for another tune mid-moon changes nothing
        playTune(one, oneEar, 2 * BloodMoonScores.LOOP_TICKS[1], true, 1, 0,
                13000L);
        h.m_246336_(seq.tune() == 1 && ear.notes.size() == 2 * BloodMoonScores.EVENTS[1].length
                        && ear.notes.equals(oneEar.notes),
                "The tune changed mid-moon: now " + seq.tune() + ", " + ear.notes.size() + " notes");

        // The moon ends.
        playTune(seq, ear, 40, false, 2, 0, 13000L);
        h.m_246336_(seq.state() == BloodMoonSequencer.State.IDLE, "Not idle after the stop: " + seq.state());

        // The next moon latches the tune asked for.
        Ear next = new Ear();
        // This runs the 61-call lead-in plus one loop of tune 2, so the notes must be exactly one
        // loop starting at call 61 of the new ear.
        playTune(seq, next, start + BloodMoonScores.LOOP_TICKS[2], true, 2, 0,
                13000L);
        h.m_246336_(seq.tune() == 2 && sameAsScore(next.notes, 2, start),
                "The next moon did not play tune 2: " + seq.tune() + ", " + next.notes.size() + " notes");

        // Tunes out of range wrap around the tune count.
        for (int wanted : new int[]{7, -1, 5}) {
            BloodMoonSequencer any = new BloodMoonSequencer();
            // A single tick with the moon on is enough to latch the tune; the empty sink ignores
            // any notes.
            any.tick(true, wanted, 0, 13000L, 1f, (instrument, note, volume) -> {});
            // floorMod keeps the result non-negative, so -1 latches the last tune instead of a
            // negative index.
            int expected = Math.floorMod(wanted, BloodMoonTunes.COUNT);
            h.m_246336_(any.tune() == expected,
                    "Wanted " + wanted + ", latched " + any.tune() + ", not " + expected);
        }
        h.m_177412_();
    }

    /** Every blood moon sound rides {@code music.blood_moon.<name>} with no subtitle: the songs
     *  stream their own files, the instruments alias the note block sounds. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_sounds")
    public static void bloodMoonMusicSoundsHaveNoSubtitles(GameTestHelper h) {
        setup(h);
        JsonObject sounds = null;
        try (InputStream in = soundsJson()) {
            h.m_246336_(in != null, "assets/zenrovel/sounds.json is not on the classpath");
            // getAsJsonObject throws IllegalStateException when the top level is not an object,
            // which is why that exception is caught as well.
            sounds = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // Failing here ends the test, so sounds is never dereferenced while still null.
            h.m_177284_("sounds.json could not be read: " + e);
        }

        // Every music entry must be either a song or an instrument alias, so any extra or missing
        // music sound breaks the count.
        long music = sounds.keySet().stream().filter(k -> k.startsWith("music.")).count();
        h.m_246336_(music == BloodMoonScores.INSTRUMENTS.length + BloodMoonTracks.IDS.length,
                "sounds.json has " + music + " music entries: " + sounds.keySet());
        // The songs are streamed straight from the mod's files.
        for (String song : BloodMoonTracks.IDS) {
            JsonElement entry = sounds.get("music.blood_moon." + song);
            h.m_246336_(entry != null && entry.isJsonObject()
                            && !entry.getAsJsonObject().has("subtitle"),
                    "No sound music.blood_moon." + song);
            // Only the first sound in the list is checked for the songs, unlike the instruments,
            // which must have exactly one.
            JsonObject sound = entry.getAsJsonObject().getAsJsonArray("sounds").get(0).getAsJsonObject();
            h.m_246336_(sound.get("name").getAsString().equals("zenrovel:music/" + song)
                            && sound.get("stream").getAsBoolean(),
                    "music.blood_moon." + song + ": " + sound);
            try (InputStream ogg = ZenroVelTests.class.getResourceAsStream(
                    "/assets/zenrovel/sounds/music/" + song + ".ogg")) {
                // available() greater than zero only shows that the stream has some bytes; it is
                // used as the sign that the file exists and is not empty.
                h.m_246336_(ogg != null && ogg.available() > 0,
                        "No file sounds/music/" + song + ".ogg");
            } catch (IOException e) {
                h.m_177284_(song + ".ogg could not be read: " + e);
            }
        }
        for (String name : BloodMoonScores.INSTRUMENTS) {
            JsonElement entry = sounds.get("music.blood_moon." + name);
            h.m_246336_(entry != null && entry.isJsonObject(), "No sound music.blood_moon." + name);
            JsonObject alias = entry.getAsJsonObject();
            h.m_246336_(!alias.has("subtitle"), "music.blood_moon." + name + " has a subtitle");
            JsonArray list = alias.getAsJsonArray("sounds");
            h.m_246336_(list != null && list.size() == 1 && list.get(0).isJsonObject(),
                    "music.blood_moon." + name + ": " + alias);
            JsonObject sound = list.get(0).getAsJsonObject();
            // The alias has type event, so it points at the vanilla note block sound event rather
            // than at a sound file.
            h.m_246336_(sound.has("name")
                            && sound.get("name").getAsString().equals("minecraft:block.note_block." + name)
                            && sound.has("type") && sound.get("type").getAsString().equals("event"),
                    "music.blood_moon." + name + ": " + sound);
        }
        h.m_177412_();
    }

    /** The song: a tune past the scores plays a recorded song, which starts after the lead-in,
     *  rests after its length, fades with the moon and can be previewed. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_song")
    public static void bloodMoonSequencerPlaysASong(GameTestHelper h) {
        setup(h);
        int start = 61;
        // Tunes past the number of scores select songs, so this is song index 3.
        int tune = BloodMoonScores.IDS.length + 3;
        int length = BloodMoonTracks.LENGTH_TICKS[3];
        h.m_246336_(BloodMoonTracks.LENGTH_TICKS.length == BloodMoonTracks.IDS.length
                        && BloodMoonTracks.GAIN.length == BloodMoonTracks.IDS.length,
                "The per-song arrays have different lengths");

        BloodMoonSequencer seq = new BloodMoonSequencer();
        Ear ear = new Ear();
        // The song starts once, right after the lead-in, at full volume.
        playTune(seq, ear, start + 1, true, tune, 600, 13000L);
        int run = seq.songRun();
        h.m_246336_(ear.songs.equals(List.of(new Heard(start, 3, 0, 1f)))
                        && ear.notes.isEmpty() && run >= 0 && seq.trackVolume() == 1f,
                "The song did not start after the lead-in: " + ear.songs + ", run " + run);
        // After its length the sequencer rests and still holds off other music.
        playTune(seq, ear, length - 1, true, tune, 600, 13000L);
        h.m_246336_(ear.songs.size() == 1 && seq.state() == BloodMoonSequencer.State.RESTING
                        && seq.songRun() == -1 && seq.suppressesMusic(),
                "Not resting after the song: " + seq.state() + ", " + ear.songs.size() + " starts");

        // With no rest the song starts again at its end, as a new run.
        BloodMoonSequencer again = new BloodMoonSequencer();
        Ear againEar = new Ear();
        playTune(again, againEar, start + 1, true, tune, 0, 13000L);
        int first = again.songRun();
        // With a rest of zero, playing the full length again has to start a second run, which gets
        // a new run number.
        playTune(again, againEar, length, true, tune, 0, 13000L);
        h.m_246336_(againEar.songs.size() == 2 && again.songRun() != first
                        && again.songRun() >= 0,
                "Not again: " + againEar.songs);

        // Close to dawn the song plays at half volume.
        BloodMoonSequencer late = new BloodMoonSequencer();
        Ear lateEar = new Ear();
        // Day time 22850 is close to dawn; the song's volume there must be half, within float
        // rounding.
        playTune(late, lateEar, start + 10, true, tune, 600, 22850L);
        h.m_246336_(Math.abs(late.trackVolume() - 0.5f) < 1e-6,
                "Before dawn the song is at " + late.trackVolume());

        // When the moon ends the song fades, then stops.
        BloodMoonSequencer off = new BloodMoonSequencer();
        Ear offEar = new Ear();
        playTune(off, offEar, start + 10, true, tune, 600, 13000L);
        // Ten calls after the moon goes off the song is still fading, so its volume is between 0
        // and 1 and its run is still live.
        playTune(off, offEar, 10, false, tune, 600, 13000L);
        float fading = off.trackVolume();
        int fadingRun = off.songRun();
        // After 40 more calls the fade has finished and the sequencer is idle.
        playTune(off, offEar, 40, false, tune, 600, 13000L);
        h.m_246336_(fading > 0f && fading < 1f && fadingRun >= 0
                        && off.songRun() == -1 && off.state() == BloodMoonSequencer.State.IDLE,
                "The moon went: volume " + fading + " while fading, then " + off.state()
                        + ", run " + off.songRun());

        // A preview of a song plays it once from the start, then goes idle.
        BloodMoonSequencer preview = new BloodMoonSequencer();
        Ear previewEar = new Ear();
        // A preview index equal to the number of scores is song 0, which is why instrument 0 of
        // the song record is checked.
        preview.startPreview(BloodMoonScores.IDS.length);
        // The moon is off and the time is outside the night here, so the single start can only
        // come from the preview, on the very first call.
        playTune(preview, previewEar, BloodMoonTracks.LENGTH_TICKS[0], false, 0, 600, 23500L);
        h.m_246336_(previewEar.songs.size() == 1 && previewEar.songs.get(0).call() == 0
                        && previewEar.songs.get(0).instrument() == 0
                        && preview.state() == BloodMoonSequencer.State.IDLE,
                "The preview of a song: " + previewEar.songs + ", " + preview.state());

        // Stopping a song preview ends its run.
        preview.startPreview(BloodMoonScores.IDS.length + 1);
        playTune(preview, previewEar, 5, false, 0, 600, 6000L);
        preview.stopPreview();
        h.m_246336_(preview.songRun() == -1, "The song plays on after /szmusic stop");
        h.m_177412_();
    }

    /** {@code /szmusic preview}: one loop of a tune then silence, also in the middle of a moon,
     *  which keeps its own tune. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_music_preview")
    public static void bloodMoonSequencerPreviewsOneLoop(GameTestHelper h) {
        setup(h);
        int start = 61;
        BloodMoonSequencer seq = new BloodMoonSequencer();
        Ear ear = new Ear();

        // A preview plays one loop and then only silence: the sequencer sits in IDLE.
        seq.startPreview(2);
        h.m_246336_(seq.suppressesMusic() && seq.previewing(),
                "The preview did not start: " + seq.state());
        // The preview has no lead-in: one loop of calls from call 0 has to give exactly the score
        // of tune 2.
        playTune(seq, ear, BloodMoonScores.LOOP_TICKS[2], false, 0, 600, 23500L);
        h.m_246336_(sameAsScore(ear.notes, 2, 0),
                "The preview is not one loop of the assault: " + ear.notes.size() + " notes");
        h.m_246336_(seq.state() == BloodMoonSequencer.State.IDLE
                        && !seq.suppressesMusic() && !seq.previewing(),
                "Not idle after one loop: " + seq.state());
        // Calling on after the preview must add nothing.
        playTune(seq, ear, 200, false, 0, 600, 23500L);
        h.m_246336_(ear.notes.size() == BloodMoonScores.EVENTS[2].length,
                "Notes after the preview ended");

        // /szmusic stop ends it at once and lets other music play again.
        BloodMoonSequencer stopped = new BloodMoonSequencer();
        Ear stoppedEar = new Ear();
        stopped.startPreview(3);
        playTune(stopped, stoppedEar, 100, false, 0, 600, 6000L);
        int heard = stoppedEar.notes.size();
        stopped.stopPreview();
        h.m_246336_(heard > 0 && stopped.state() == BloodMoonSequencer.State.IDLE
                        && !stopped.suppressesMusic(),
                "Stopped: " + heard + " notes, " + stopped.state());
        playTune(stopped, stoppedEar, 200, false, 0, 600, 6000L);
        h.m_246336_(stoppedEar.notes.size() == heard, "Notes after the stop");

        // A tune can be previewed even in the middle of a blood moon. It plays from its first
        // loop, without touching the tune the moon is on, and the whole tune comes back when
        // the preview ends.
        BloodMoonSequencer moon = new BloodMoonSequencer();
        Ear moonEar = new Ear();
        playTune(moon, moonEar, start + 50, true, 4, 600, 13000L);
        moon.startPreview(1);
        Ear previewEar = new Ear();
        // The preview ear carries on the call count, so the notes are checked against the call on
        // which the preview began.
        previewEar.call = moonEar.call;
        playTune(moon, previewEar, BloodMoonScores.LOOP_TICKS[1], true, 4, 600, 13000L);
        h.m_246336_(sameAsScore(previewEar.notes, 1, moonEar.call)
                        && moon.state() == BloodMoonSequencer.State.IDLE,
                "The preview in a moon: " + previewEar.notes.size() + " notes, " + moon.state());
        Ear againEar = new Ear();
        // After the preview, a lead-in plus one loop of tune 4 must again match tune 4's score
        // from call 61.
        playTune(moon, againEar, start + BloodMoonScores.LOOP_TICKS[4], true, 4, 600, 13000L);
        h.m_246336_(moon.tune() == 4 && sameAsScore(againEar.notes, 4, start),
                "The moon's tune did not come back after the preview: " + moon.tune() + ", "
                        + againEar.notes.size() + " notes");
        h.m_177412_();
    }

    private static void playTune(BloodMoonSequencer seq, Ear ear, int calls, boolean on, int tune, int rest,
                                 long dayTime) {
        for (int i = 0; i < calls; i++) {
            // Loudness is fixed at 1 so the volumes heard depend only on the score, the tune gain,
            // the time of day and any fade.
            seq.tick(on, tune, rest, dayTime, 1f, ear);
            // The call counter moves after the tick, so every note and song is stamped with the
            // index of the tick that produced it.
            ear.call++;
        }
    }

    /** Whether the notes are exactly one loop of the tune's score, starting at the given call,
     *  each on its own tick, instrument, note and loudness. */
    private static boolean sameAsScore(List<Heard> notes, int tune, int firstCall) {
        int[] events = BloodMoonScores.EVENTS[tune];
        if (notes.size() != events.length) {
            return false;
        }
        for (int i = 0; i < events.length; i++) {
            if (!heardAs(notes.get(i), events[i], tune, firstCall)) {
                return false;
            }
        }
        return true;
    }

    private static boolean heardAs(Heard heard, int event, int tune, int firstCall) {
        // Velocity is a percentage scaled by the tune's gain, so a velocity of 80 with a gain of
        // 0.5 gives 0.4.
        float volume = BloodMoonScores.velocity(event) / 100f * BloodMoonScores.TUNE_GAIN[tune];
        // The call count is relative to firstCall, so the same check serves a loop starting at any
        // call; notes quieter than 0.005 are treated as wrong even if they match the score's
        // volume.
        return heard.call() == firstCall + BloodMoonScores.tick(event)
                && heard.instrument() == BloodMoonScores.instrument(event)
                && heard.note() == BloodMoonScores.note(event)
                && Math.abs(heard.volume() - volume) < 1e-6
                && heard.volume() >= 0.005f;
    }

    /** The number of notes on the first tick of the tune's score. */
    private static int firstTickNotes(int tune) {
        int count = 0;
        // The score's events are in tick order, so counting stops at the first event past tick 0.
        while (count < BloodMoonScores.EVENTS[tune].length
                && BloodMoonScores.tick(BloodMoonScores.EVENTS[tune][count]) == 0) {
            count++;
        }
        return count;
    }

    /** What a set should play: the lead-in, the tune in full loop after loop, the rest, and the
     *  start of the next set under the same tune. Returns null if all of it matches, otherwise
     *  what went wrong. */
    private static String playsTheScore(int tune, int rest) {
        int[] events = BloodMoonScores.EVENTS[tune];
        int loop = BloodMoonScores.LOOP_TICKS[tune];
        int set = BloodMoonScores.LOOPS_PER_SET[tune];
        int start = 61;
        BloodMoonSequencer seq = new BloodMoonSequencer();
        Ear ear = new Ear();

        // Lead-in: nothing until the set's downbeat.
        playTune(seq, ear, start, true, tune, rest, 13000L);
        if (!ear.notes.isEmpty() || seq.state() != BloodMoonSequencer.State.LEAD_IN) {
            return "the lead-in: " + ear.notes.size() + " notes, " + seq.state();
        }

        // The tune, every loop at the latched tune's volume.
        playTune(seq, ear, set * loop, true, tune, rest, 13000L);
        if (ear.notes.size() != set * events.length) {
            return set + " loops gave " + ear.notes.size() + " notes, not " + set * events.length;
        }
        for (int k = 0; k < set; k++) {
            for (int i = 0; i < events.length; i++) {
                Heard heard = ear.notes.get(k * events.length + i);
                if (!heardAs(heard, events[i], tune, start + k * loop)) {
                    return "loop " + k + ": " + heard + " is not " + describeNote(events[i]);
                }
            }
        }
        int heard = ear.notes.size();

        // The rest: no notes, and other music is still held off.
        playTune(seq, ear, rest, true, tune, rest, 13000L);
        // With no rest there is no resting state: the sequencer is expected to stay in PLAYING.
        BloodMoonSequencer.State resting = rest > 0 ? BloodMoonSequencer.State.RESTING
                : BloodMoonSequencer.State.PLAYING;
        if (ear.notes.size() != heard || seq.state() != resting || !seq.suppressesMusic()) {
            return "the rest: " + (ear.notes.size() - heard) + " notes, " + seq.state();
        }

        // The next set starts right after the rest, under the same tune.
        playTune(seq, ear, 1, true, tune, rest, 13000L);
        List<Heard> next = ear.notes.subList(heard, ear.notes.size());
        if (next.size() != firstTickNotes(tune)) {
            return "the next set began with " + next.size() + " notes, not " + firstTickNotes(tune);
        }
        for (int i = 0; i < next.size(); i++) {
            // The next set begins after the lead-in, all loops of the set and the rest, with no
            // new lead-in.
            if (!heardAs(next.get(i), events[i], tune, start + set * loop + rest)) {
                return "the next set began with " + next.get(i);
            }
        }
        return null;
    }

    private static String describeNote(int event) {
        return BloodMoonScores.tick(event) + ":" + BloodMoonScores.INSTRUMENTS[BloodMoonScores.instrument(event)]
                + ":" + BloodMoonScores.note(event) + "@" + BloodMoonScores.velocity(event);
    }

    /**
     * The mod's {@code sounds.json}: from the classpath, or else from the mod file, or null if
     * neither has it.
     */
    @Nullable
    private static InputStream soundsJson() throws IOException {
        // The test looks for the file on the classpath first; the mod file is only searched when
        // it is not found there.
        InputStream in = ZenroVel.class.getResourceAsStream("/assets/zenrovel/sounds.json");
        if (in == null) {
            java.nio.file.Path path = ModList.get().getModFileById("zenrovel")
                    .getFile().findResource("assets", "zenrovel", "sounds.json");
            in = Files.exists(path) ? Files.newInputStream(path) : null;
        }
        return in;
    }
}
