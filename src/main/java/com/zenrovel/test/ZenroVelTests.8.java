package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.ai.PortalGuard;
import com.zenrovel.ai.Portals;
import com.zenrovel.ai.Vehicles;
import com.zenrovel.ai.path.PathBudget;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.DefenceData;
import com.zenrovel.defence.Masons;
import com.zenrovel.defence.VillagerWalls;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.entity.ArcherZombie;
import com.zenrovel.entity.MutantHeadEntity;
import com.zenrovel.entity.MutantRock;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.NewspaperZombie;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.entity.goal.ArcherShootGoal;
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
import com.zenrovel.network.ShakePacket;
import com.zenrovel.registry.ModEntities;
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
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test in this class runs under the "zenrovel" namespace. Template names are not
 * prefixed with the class name, so structure files are looked up by their bare names.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    /** Test players still in the world; setup makes each one leave. */
    private static final List<ServerPlayer> TEST_PLAYERS = new ArrayList<>();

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

}
