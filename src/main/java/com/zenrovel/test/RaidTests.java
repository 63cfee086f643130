package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.Scaffolding;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.ai.goal.InvestigateGoal;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.CollectorZombie;
import com.zenrovel.entity.FireBottle;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.nest.AbandonCause;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.ai.HaulGoal;
import com.zenrovel.nest.ai.RaidGoal;
import com.zenrovel.nest.ai.ToCartGoal;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidLoot;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.nest.site.SiteRules;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.world.SpawnSpots;

import com.mojang.authlib.GameProfile;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.DifficultyChangeEvent;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.ItemStackHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import javax.annotation.Nullable;

/**
 * Game tests for raids: the shared setup that clears raid carts and their crew, and the tests for
 * dark spot selection, bringing a sleeper out of a nest, and spawning residents out of a nest.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // ---- 0. Fields ---------------------------------------------------------

    private static final String ARENA = "arena";

    private static final double SPRINT = 5.6;

    private static Rarity moddedRarity;

    /** Removes every raid cart, cart horse and cart driver around the test area, so each raid test
     *  starts with an empty stage. Carts are marked as leaving before they are discarded. */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // Claims are static and outlive a test, so they are cleared here or one test's claimed
        // items would block the next.
        ItemClaims.clear();
        // The box spans the structure plus 96 blocks each way, wide enough to catch carts and crew
        // that wandered off the test area.
        AABB around = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 12, 16))).m_82400_(96);
        for (Entity e : h.m_177100_().m_6443_(Entity.class, around,
                e -> e instanceof RaidCart || e instanceof CartHorse || e instanceof CartDriver)) {
            // The cart is flagged as leaving before discard so its own removal handling treats it
            // as a departure rather than a loss.
            if (e instanceof RaidCart cart) cart.markLeaving();
            e.m_146870_();
        }
    }

    // ---- 1. Tests ----------------------------------------------------------

    /** SpawnSpots.darkSpot refuses a lit spot, a spot over water and a spot next to a player, finds
     *  a dark spot and the same spot from three blocks up, refuses an unloaded column, and loads no
     *  chunk while doing so. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_raid_s0_darkspot", m_177042_ = 100)
    public static void darkSpotKeepsTheBloodMoonRules(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        BlockPos lit = h.m_177449_(new BlockPos(3, 2, 3));
        BlockPos wet = h.m_177449_(new BlockPos(11, 2, 3));
        BlockPos crowded = h.m_177449_(new BlockPos(11, 2, 12));
        BlockPos dark = h.m_177449_(new BlockPos(9, 2, 9));
        level.m_7731_(h.m_177449_(new BlockPos(3, 2, 4)), Blocks.f_50141_.m_49966_(), 3); // glowstone beside the lit spot
        // Stone two below holds up the slab, so the spot is refused for its fluid, not for lacking
        // ground.
        level.m_7731_(wet.m_6625_(2), Blocks.f_50069_.m_49966_(), 2); // stone two below
        level.m_7731_(wet.m_7495_(), Blocks.f_50404_.m_49966_() // a waterlogged top slab right below
            .m_61124_(SlabBlock.f_56353_, SlabType.TOP).m_61124_(SlabBlock.f_56354_, true), 2);
        ZenroVelTests.realPlayer(h, 12, 12);
        // The first step waits until the glowstone's block light exceeds 7 at the lit spot, since
        // light spreads a tick or more after the block is placed.
        h.m_177425_()
            .m_177552_(() -> h.m_246336_(level.m_45517_(LightLayer.BLOCK, lit) > 7,
                "The glowstone gives no light yet"))
            .m_177562_(() -> {
                // The loaded chunk count is taken before any search so the final check can tell
                // whether darkSpot loaded a chunk.
                int chunks = RaidTestKit.loadedChunks(level);
                String[] why = new String[1];
                BlockPos got = SpawnSpots.darkSpot(level, lit.m_123341_(), lit.m_123343_(), lit.m_123342_(), true, 3, why);
                h.m_246336_(got == null && ("light at " + lit.m_123344_()).equals(why[0]),
                    "The lit spot: " + got + ", " + why[0]);
                got = SpawnSpots.darkSpot(level, wet.m_123341_(), wet.m_123343_(), wet.m_123342_(), true, 3, why);
                h.m_246336_(got == null && ("fluid below at " + wet.m_123344_()).equals(why[0]),
                    "The spot over water: " + got + ", " + why[0]);
                got = SpawnSpots.darkSpot(level, crowded.m_123341_(), crowded.m_123343_(), crowded.m_123342_(), true, 3, why);
                h.m_246336_(got == null && ("player at " + crowded.m_123344_()).equals(why[0]),
                    "The spot next to a player: " + got + ", " + why[0]);
                // The earlier refusals left a reason in why[0]; clearing it lets the next check
                // prove an accepted spot writes no reason.
                why[0] = null;
                got = SpawnSpots.darkSpot(level, dark.m_123341_(), dark.m_123343_(), dark.m_123342_(), true, 3, why);
                h.m_246336_(dark.equals(got) && why[0] == null, "The dark spot was refused: " + got + ", " + why[0]);
                // Starting three blocks above the dark spot must still settle on the same spot, so
                // the search scans downward through the given range of 3.
                got = SpawnSpots.darkSpot(level, dark.m_123341_(), dark.m_123343_(), dark.m_123342_() + 3, true, 3, why);
                h.m_246336_(dark.equals(got), "The cave spot three blocks down was not found: " + got + ", " + why[0]);
                // A column 100000 blocks out is far past anything loaded; darkSpot must answer
                // "not loaded" instead of loading it, which the chunk count check below confirms.
                got = SpawnSpots.darkSpot(level, dark.m_123341_() + 100000, dark.m_123343_(), dark.m_123342_(), true, 3, why);
                h.m_246336_(got == null && "not loaded".equals(why[0]), "The unloaded column: " + got + ", " + why[0]);
                h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                    "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
            })
            .m_177543_();
    }

    /** A sleeper is brought out at the given spot with its pickaxe, linked to its nest and without
     *  the burrow's look, and its record is gone. A sleeper the world turns away goes back into the
     *  bank with a later wake time and leaves no trace. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_raid_s0_bringout", m_177042_ = 100)
    public static void bringOutPutsASleeperBackQuietly(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 2);
        NestBank bank = NestManager.bank(level, n);
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 7)));
        ZenroVelTests.whenLoaded(h, () -> bringOut(h, n, bank, at));
    }

    private static void bringOut(GameTestHelper h, Nest n, NestBank bank, Vec3 at) {
        ServerLevel level = h.m_177100_();
        h.m_246336_(NestAccess.entityTicking(level, BlockPos.m_274446_(at)), "The spot is not entity-ticking");
        UUID id = NestTestKit.sleeper(h, n, Items.f_42385_, Job.FORAGER, 2);
        NestBank.Sleeper s = sleeper(bank, id);
        // The id is queued for waking so the check below can show bringOut also drops it from the
        // wake queue.
        n.wakeQueue.add(id);

        Mob mob = NestPopulation.bringOut(level, n, s, at);
        // The mob must keep the sleeper's UUID and be the entity the level finds under that id, so
        // the link and records stay keyed to the same id.
        h.m_246336_(mob != null && mob.m_20148_().equals(id) && level.m_8791_(id) == mob,
            "The sleeper did not come out: " + mob);
        NestLink link = NestPopulation.linkOf(mob, n.id);
        h.m_246336_(link != null && link.job == Job.FORAGER && NestPopulation.liveEntry(n, id) != null,
            "It came out unlinked: " + link);
        // Within 0.01 of the target means the mob spawned at the requested point, not at a nearby
        // fallback.
        h.m_246336_(mob.m_21205_().m_150930_(Items.f_42385_) && mob.m_20182_().m_82554_(at) < 0.01,
            "It came out without its pickaxe, or elsewhere: " + mob.m_21205_() + " at " + mob.m_20182_());
        ZombieMind mind = ZombieMind.get(mob);
        h.m_246336_(!mob.m_21023_(MobEffects.f_19597_) && mind != null && mind.task != ZombieMind.Activity.GROGGY,
            "It came out with the burrow's look: slowed " + mob.m_21023_(MobEffects.f_19597_) + ", " + (mind != null ? mind.task : null));
        h.m_246336_(bank.sleepers.stream().noneMatch(x -> x.uuid.equals(id)) && !n.wakeQueue.contains(id),
            "Its record is still there");

        UUID other = NestTestKit.sleeper(h, n, null, Job.FORAGER, 3);
        NestBank.Sleeper t = sleeper(bank, other);
        Consumer<EntityJoinLevelEvent> turnAway = RaidTestKit.turnAway(e -> e.m_20148_().equals(other));
        Mob refused;
        // The join listener is removed in finally, so an exception in bringOut cannot leave it
        // turning away entities in later tests.
        try {
            refused = NestPopulation.bringOut(level, n, t, at);
        } finally {
            RaidTestKit.welcome(turnAway);
        }
        // A turned-away sleeper must stay in the bank with a wake time at least 600 ticks off, so
        // it is not retried at once.
        h.m_246336_(refused == null && bank.sleepers.contains(t) && t.availableAt >= level.m_46467_() + 600L,
            "The sleeper the world turned away was not put back (" + refused + ", due " + t.availableAt + ")");
        h.m_246336_(level.m_8791_(other) == null && NestPopulation.liveEntry(n, other) == null,
            "The turned-away sleeper left a trace");
        h.m_177412_();
    }

    /** A virtual resident spawned out as a raider comes out equipped, tagged and linked to the raid,
     *  without touching the nest's virtual counts. A newcomer the world turns away gets its count
     *  back and pushes out the next hatch; a welcome one comes out. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_raid_s0_spawnout", m_177042_ = 100)
    public static void spawnOutComesOutQuietly(GameTestHelper h) {
        setup(h);
        Nest n = NestTestKit.hotMini(h, 2);
        ZenroVelTests.whenLoaded(h, () -> spawnOut(h, n));
    }

    private static void spawnOut(GameTestHelper h, Nest n) {
        ServerLevel level = h.m_177100_();
        n.virtual.put("minecraft:zombie#miner:iron", 2);
        n.virtual.put("minecraft:zombie#digger:stone", 1);
        // The counts are copied before spawnOut so any change it makes to the virtual map shows up
        // as a difference.
        Object2IntOpenHashMap<String> before = new Object2IntOpenHashMap<>(n.virtual);
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 7)));
        h.m_246336_(NestAccess.entityTicking(level, BlockPos.m_274446_(at)), "The spot is not entity-ticking");

        Raid out = new Raid();
        out.id = 7;
        out.stage = RaidStage.CAMP;
        out.camp = BlockPos.m_274446_(at);
        out.target = out.camp;
        // The raid day is the day count from the day time at 24000 ticks per day; for example, day
        // time 50000 gives day 2.
        out.day = level.m_46468_() / 24000L;
        out.depart = level.m_46467_();
        // The raid is set on the bank before spawnOut so the spawned raider can link to raid 7.
        NestManager.bank(level, n).raid = out;

        Mob mob = NestPopulation.spawnOut(level, n, "minecraft:zombie#miner:iron", at, Job.RAIDER, 7);
        h.m_246336_(mob != null && level.m_8791_(mob.m_20148_()) == mob, "Nothing came out");
        NestLink link = NestPopulation.linkOf(mob, n.id);
        CompoundTag tag = NestLink.tag(mob);
        h.m_246336_(link != null && link.job == Job.RAIDER && link.raid == 7 && link.admitted,
            "Not linked as a raider: " + (link != null ? link.job + " raid " + link.raid : null));
        h.m_246336_(tag != null && tag.m_128451_("Raid") == 7 && "raider".equals(tag.m_128461_("Job")),
            "The nest tag: " + tag);
        Nest.LiveEntry entry = NestPopulation.liveEntry(n, mob.m_20148_());
        h.m_246336_(entry != null && entry.job == Job.RAIDER, "No Live entry: " + (entry != null ? entry.job : null));
        h.m_246336_(mob.m_21205_().m_150930_(Items.f_42385_), "The miner came out without its iron pickaxe: " + mob.m_21205_());
        ZombieMind mind = ZombieMind.get(mob);
        h.m_246336_(!mob.m_21023_(MobEffects.f_19597_) && mind != null && mind.task != ZombieMind.Activity.GROGGY,
            "It came out with the burrow's look: slowed " + mob.m_21023_(MobEffects.f_19597_) + ", " + (mind != null ? mind.task : null));
        h.m_246336_(n.virtual.equals(before), "spawnOut touched the virtual residents: " + before + " -> " + n.virtual);

        // The raid is cleared before adding residents so the newcomers below are handled as plain
        // hatchlings, not raiders.
        NestManager.bank(level, n).raid = null;
        String key = "minecraft:zombie#builder";
        Consumer<EntityJoinLevelEvent> turnAway =
            RaidTestKit.turnAway(e -> e instanceof Zombie z && z != mob && NestLink.tag(z) != null);
        NestPopulation.Added added;
        try {
            added = NestPopulation.addResidents(level, n, List.of(key));
        } finally {
            RaidTestKit.welcome(turnAway);
        }
        // The refused newcomer's count goes back to the virtual map as 1, and the next hatch is
        // pushed at least 100 ticks out so hatching is not retried at once.
        h.m_246336_(added.out() == 0 && n.virtual.getInt(key) == 1 && n.nextHatch >= level.m_46467_() + 100L,
            "A turned-away newcomer's count was not given back: out " + added.out() + ", " + n.virtual + ", next hatch " + n.nextHatch);
        // With the listener removed the same key is added again, and this time one newcomer comes
        // out while the virtual count stays at 1.
        added = NestPopulation.addResidents(level, n, List.of(key));
        h.m_246336_(added.out() == 1 && n.virtual.getInt(key) == 1, "A welcome newcomer: out " + added.out() + ", " + n.virtual);
        h.m_177412_();
    }

    // ---------------------------------------------------------------- data

    /** Nothing the raid path adds is lost on save, load or repeated save */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_data", m_177042_ = 100)
    public static void raidRecordsRoundTrip(GameTestHelper h) {
        // Set up first. Every check below works on records made in memory, not on the world.
        setup(h);

        // The raid, with every field set away from its default, plus unknown keys
        Raid raid = RaidTestKit.filledRaid();
        // Unknown keys are added to the saved tag, at the top level and inside Cart, before
        // loading. A second save must write them back unchanged.
        CompoundTag rs = raid.save();
        rs.m_128359_("FutureKey", "raid");
        rs.m_128469_("Cart").m_128359_("FutureKey", "cart");
        Raid raidRoundTripped = Raid.load(rs);
        CompoundTag rs2 = raidRoundTripped.save();
        h.m_246336_(rs.equals(rs2), "save -> load -> save changed the raid:\n" + rs + "\n" + rs2);
        h.m_246336_("raid".equals(rs2.m_128461_("FutureKey")) && "cart".equals(rs2.m_128469_("Cart").m_128461_("FutureKey")),
                "The raid lost an unknown key: " + rs2);

        // Values too, not just stable keys
        h.m_246336_(raidRoundTripped.reserve.equals(raid.reserve) && raidRoundTripped.members.equals(raid.members) && !raidRoundTripped.loot
                        && raidRoundTripped.moon && raidRoundTripped.stage == RaidStage.ASSAULT
                        && raidRoundTripped.end == RaidEnd.OWNER_AWAY && raidRoundTripped.cart.state == Raid.CartState.OUT
                        && raidRoundTripped.cart.gen == 3 && raidRoundTripped.owners.equals(raid.owners)
                        && raidRoundTripped.deaths.total() == 3 && raidRoundTripped.load.size() == 2 && raidRoundTripped.told
                        && EnchantmentHelper.m_44843_(Enchantments.f_44977_, raidRoundTripped.load.get(0)) == 4,
                "The raid did not come back as it was: " + rs2);

        // The load merges stacks and is capped
        Raid merging = new Raid();
        merging.addLoad(new ItemStack(Items.f_42416_, 32));
        merging.addLoad(new ItemStack(Items.f_42416_, 32));
        h.m_246336_(merging.load.size() == 1 && merging.load.get(0).m_41613_() == 64, "Two half stacks did not merge: " + merging.load);
        // 133 full stacks of a different item never merge with the first stack, so the load would
        // reach 134 entries. The check below expects only 128 to be kept, which proves the cap
        // drops the overflow instead of growing the list.
        for (int i = 0; i < 133; i++) merging.addLoad(new ItemStack(Items.f_42594_, 64));
        h.m_246336_(merging.load.size() == 128, "The load holds more than 128 stacks: " + merging.load.size());

        // The stable
        Wagon wagon = RaidTestKit.filledWagon();
        CompoundTag ws = wagon.save();
        ws.m_128359_("FutureKey", "wagon");
        CompoundTag ws2 = Wagon.load(ws).save();
        h.m_246336_(ws.equals(ws2) && "wagon".equals(ws2.m_128461_("FutureKey")),
                "save -> load -> save changed the stable:\n" + ws + "\n" + ws2);
        // An empty tag must load as a stable that was never lost, while the filled one keeps lost
        // day 12.
        h.m_246336_(!Wagon.load(new CompoundTag()).everLost() && Wagon.load(ws).lostDay == 12, "The stable's loss day did not load");

        // The bank carries all of it, and keeps the sleepers' raid
        NestBank bank = NestTestKit.filledBank(h);
        bank.sleepers.get(0).raid = 7;
        bank.raid = raid;
        bank.wagon = wagon;
        CompoundTag bs = bank.m_7176_(new CompoundTag());
        // The unknown key goes inside the first sleeper's compound, not on the bank itself. The
        // bs.equals(bs2) check then shows that nested sleeper records also carry keys they do not
        // read.
        bs.m_128437_("Sleepers", 10).m_128728_(0).m_128359_("FutureKey", "sleeper");
        NestBank bankRoundTripped = NestBank.load(bs);
        CompoundTag bs2 = bankRoundTripped.m_7176_(new CompoundTag());
        h.m_246336_(bs.equals(bs2), "save -> load -> save changed the bank:\n" + bs + "\n" + bs2);
        // Sleeper 0's raid value of 7 must survive the round trip. raidReserved() reads 2 from the
        // reserve of the filled raid.
        h.m_246336_(bankRoundTripped.sleepers.get(0).raid == 7 && bankRoundTripped.raid != null && bankRoundTripped.wagon != null
                        && bankRoundTripped.raidReserved() == 2 && "sleeper".equals(bs2.m_128437_("Sleepers", 10).m_128728_(0).m_128461_("FutureKey")),
                "The bank lost its raid, its stable, the sleeper's raid or an unknown key: " + bs2);

        // A bank with no raid writes no raid keys
        NestBank plain = NestTestKit.filledBank(h);
        CompoundTag ps = plain.m_7176_(new CompoundTag());
        // A bank without a raid must leave out the Raid and Wagon keys and each sleeper's Raid key
        // altogether. Writing empty defaults would make old and new saves look different, and the
        // message notes that 1.8.1 would keep such keys. Reserved must read back as 0.
        h.m_246336_(!ps.m_128441_("Raid") && !ps.m_128441_("Wagon") && !ps.m_128437_("Sleepers", 10).m_128728_(0).m_128441_("Raid")
                        && NestBank.load(ps).raidReserved() == 0,
                "A bank with no raid writes raid keys (1.8.1 would keep them): " + ps);

        // The memory, with its raid log capped and one target set away from its defaults
        NestMemory memory = new NestMemory();
        memory.decided = 40;
        memory.nextRaidDay = 43;
        memory.nextRaidId = 8;
        memory.lastRaidDay = 40;
        memory.anchors = new NestMemory.Anchors(new BlockPos(1, 60, 2), new BlockPos(3, 61, 4), null);
        // Even ids are WON and the rest BEATEN; every third entry has a null end. This puts a null
        // end through save and load, as well as both outcomes.
        for (int i = 1; i <= 9; i++) memory.log(new NestMemory.RaidLogEntry(i, 30 + i, new BlockPos(100, 64, i),
                i % 2 == 0 ? RaidOutcome.WON : RaidOutcome.BEATEN, i % 3 == 0 ? null : RaidEnd.DAWN, 6, 2, 50 * i));
        // Nine entries with ids 1 to 9 are logged into a log capped at 8. Passing requires exactly
        // 8 entries with id 2 at index 0, so the oldest entry is dropped from the front and order
        // is kept.
        h.m_246336_(memory.raidLog.size() == 8 && memory.raidLog.get(0).id() == 2,
                "The raid log keeps more than 8: " + memory.raidLog);
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(new BlockPos(120, -20, -840), UUID.randomUUID(), 300, 2, 38, 45);
        target.owners.add(UUID.randomUUID());
        target.ownersDay = 39;
        target.dangerDay = 37;
        target.protectedUntil = 41;
        target.score = 14;
        target.extent = 22;
        target.lessons = Lesson.WALLS.bit | Lesson.CART.bit;
        target.raids = 3;
        target.won = 1;
        target.streak = 2;
        target.lastRaid = 36;
        target.src = "theft";
        target.scouted = false;
        memory.targets.add(target);
        CompoundTag ms = memory.save();
        ms.m_128359_("FutureKey", "memory");
        ms.m_128437_("Targets", 10).m_128728_(0).m_128359_("FutureKey", "target");
        NestMemory memoryRoundTripped = NestMemory.load(ms);
        CompoundTag ms2 = memoryRoundTripped.save();
        h.m_246336_(ms.equals(ms2), "save -> load -> save changed the memory:\n" + ms + "\n" + ms2);
        NestMemory.TargetMemory back = memoryRoundTripped.targets.get(0);
        h.m_246336_("memory".equals(ms2.m_128461_("FutureKey")) && "target".equals(ms2.m_128437_("Targets", 10).m_128728_(0).m_128461_("FutureKey"))
                        && back.owners.size() == 2 && back.ownersDay == 39 && back.lessons == target.lessons && !back.scouted
                        && back.lastRaid == 36 && memoryRoundTripped.nextRaidId == 8 && memoryRoundTripped.anchors != null
                        && memoryRoundTripped.anchors.hall() == null && memoryRoundTripped.raidLog.size() == 8,
                "The memory did not come back as it was: " + ms2);

        // A 1.8.1 target has no lessons: it loads with the defaults
        CompoundTag oldTarget = new CompoundTag();
        UUID oldOwner = UUID.randomUUID();
        oldTarget.m_128356_("Pos", new BlockPos(10, 64, 10).m_121878_());
        oldTarget.m_128362_("Owner", oldOwner);
        oldTarget.m_128405_("Wealth", 55);
        oldTarget.m_128405_("Danger", 2);
        oldTarget.m_128356_("Seen", 10);
        oldTarget.m_128356_("AvoidUntil", 14);
        ListTag oldTargets = new ListTag();
        oldTargets.add(oldTarget);
        CompoundTag oldMemory = new CompoundTag();
        oldMemory.m_128365_("Targets", oldTargets);
        NestMemory oldMemoryLoaded = NestMemory.load(oldMemory);
        NestMemory.TargetMemory oldBack = oldMemoryLoaded.targets.get(0);
        // A target saved with only the 1.8.1 keys must fill its new fields from its old ones. The
        // single Owner becomes the owners list, and Seen (10) becomes dangerDay. Lessons and score
        // start at 0, lastRaid at -1, and scouted at true, so old targets stay raidable. The
        // memory-level defaults are -1 for days and 1 for the first raid id.
        h.m_246336_(oldBack.owners.equals(List.of(oldOwner)) && oldBack.lessons == 0 && oldBack.score == 0 && oldBack.lastRaid == -1L
                        && oldBack.scouted && oldBack.dangerDay == 10 && oldBack.wealth() == 55 && oldBack.avoidUntil() == 14
                        && oldMemoryLoaded.nextRaidDay == -1L && oldMemoryLoaded.decided == -1L
                        && oldMemoryLoaded.nextRaidId == 1 && oldMemoryLoaded.anchors == null,
                "A 1.8.1 target did not load with the defaults: " + oldBack.owners + ", lessons " + oldBack.lessons);

        // The home registry: a sampled place with its census set comes back as it was
        HomeRegistry homes = new HomeRegistry();
        UUID owner = UUID.randomUUID();
        // Twelve samples at the same point are expected to form one cluster. The test reads
        // clusters.get(0) and then sets its census fields by hand.
        for (int i = 0; i < 12; i++) homes.sample(owner, 500.5, -300.5, 40);
        HomeRegistry.Cluster place = homes.get(owner).clusters.get(0);
        place.y = -17;
        place.score = 9;
        place.scoreDay = 40;
        place.scoreY = -15;
        place.extent = 21;

        CompoundTag hs = homes.save();
        CompoundTag hp = hs.m_128437_("Players", 10).m_128728_(0);
        hp.m_128359_("FutureKey", "player");
        hp.m_128437_("Clusters", 10).m_128728_(0).m_128359_("FutureKey", "cluster");
        HomeRegistry homesRoundTripped = HomeRegistry.load(hs);
        CompoundTag hs2 = homesRoundTripped.save();
        HomeRegistry.Cluster placeBack = homesRoundTripped.get(owner).clusters.get(0);
        h.m_246336_(hs.equals(hs2), "save -> load -> save changed the registry:\n" + hs + "\n" + hs2);
        h.m_246336_(placeBack.y == -17 && placeBack.score == 9 && placeBack.scoreDay == 40 && placeBack.scoreY == -15 && placeBack.extent == 21
                        && "cluster".equals(hs2.m_128437_("Players", 10).m_128728_(0).m_128437_("Clusters", 10).m_128728_(0).m_128461_("FutureKey")),
                "A place lost its census or an unknown key: " + hs2);

        // A 1.8.1 place has no census: it loads with the defaults and is not a home
        CompoundTag oldPlace = new CompoundTag();
        oldPlace.m_128347_("X", 1.5D);
        oldPlace.m_128347_("Z", 2.5D);
        oldPlace.m_128347_("W", 12.0D);
        ListTag oldPlaces = new ListTag();
        oldPlaces.add(oldPlace);
        CompoundTag oldPlayer = new CompoundTag();
        oldPlayer.m_128362_("U", owner);
        oldPlayer.m_128365_("Clusters", oldPlaces);
        ListTag oldPlayers = new ListTag();
        oldPlayers.add(oldPlayer);
        CompoundTag oldRegistry = new CompoundTag();
        oldRegistry.m_128365_("Players", oldPlayers);
        HomeRegistry.Cluster oldPlaceBack = HomeRegistry.load(oldRegistry).get(owner).clusters.get(0);
        // The 1.8.1 place has no Y. y and scoreY load as Integer.MIN_VALUE, but pos() still
        // reports height 64. The place must not count as a home until it has been scored.
        h.m_246336_(oldPlaceBack.score == 0 && oldPlaceBack.scoreDay == -1L && oldPlaceBack.y == Integer.MIN_VALUE
                        && oldPlaceBack.scoreY == Integer.MIN_VALUE && oldPlaceBack.extent == 0 && !oldPlaceBack.isHome()
                        && oldPlaceBack.pos().m_123342_() == 64,
                "A 1.8.1 place did not load with the defaults");

        // This is only reached when every check above passed. A failed check ends the test first.
        h.m_177412_();
    }

    // ---------------------------------------------------------------- the schedule

    /** Won raids come every 2 or 3 nights; other outcomes move the schedule by their own rules */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_schedule", m_177042_ = 100)
    public static void raidScheduleEveryTwoOrThreeNights(GameTestHelper h) {
        setup(h);
        RaidSettings rs = RaidSettings.DEFAULTS;
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);

        // 30 nights, every raid won
        List<Long> raided = new ArrayList<>();
        // Days 100 to 129 are walked in order. Each raid night is learned from before the next day
        // is asked about, so nextRaidDay always reflects the last won raid.
        for (long day = 100; day < 130; day++) {
            if (!RaidPlanner.isRaidNight(day, memory.nextRaidDay, false, true)) continue;
            raided.add(day);
            Raid won = finished(20, 0, true);
            h.m_246336_(RaidPlanner.outcome(won) == RaidOutcome.WON, "A raid that brought 20 home is not WON");
            // The random source is seeded by day, so the 2-or-3-night gaps repeat on every run.
            // The test also needs both gap lengths to actually appear within these 30 days.
            RaidPlanner.learn(memory, target, won, RaidOutcome.WON, day, RaidPlanner.random(42, day), rs);
        }

        // The first raid on day 100, then gaps of 2 and 3 nights
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < raided.size(); i++) gaps.add(raided.get(i) - raided.get(i - 1));
        h.m_246336_(raided.get(0) == 100 && gaps.stream().allMatch(gap -> gap == 2 || gap == 3)
                        && gaps.contains(2L) && gaps.contains(3L),
                "30 days of won raids should be 2 or 3 nights apart, both: " + raided);
        // A won raid adds to raidsWon and the target's won count, resets the streak to 0, and
        // leaves the target's wealth at 500.
        h.m_246336_(memory.raidsWon == raided.size() && target.won == raided.size() && target.streak == 0 && target.wealth == 500,
                "The won raids were not counted: " + memory.raidsWon + " / " + raided.size());

        // An aborted raid: the next night
        RaidPlanner.learn(memory, target, finished(0, 0, false), RaidOutcome.ABORTED, 200, RandomSource.m_216335_(1), rs);
        h.m_246336_(memory.nextRaidDay == 201, "An aborted raid: the next day, not " + memory.nextRaidDay);

        // An empty-handed raid: two nights later
        RaidPlanner.learn(memory, target, finished(0, 0, true), RaidOutcome.EMPTY, 210, RandomSource.m_216335_(1), rs);
        h.m_246336_(memory.nextRaidDay == 212, "An empty-handed raid: two days later, not " + memory.nextRaidDay);

        // A night without a muster does not move the planned night
        memory.nextRaidDay = 220;
        h.m_246336_(RaidPlanner.isRaidNight(221, memory.nextRaidDay, false, true)
                        && RaidPlanner.isRaidNight(222, memory.nextRaidDay, false, true)
                        && memory.nextRaidDay == 220 && !RaidPlanner.isRaidNight(219, memory.nextRaidDay, false, true),
                "A night without a muster moved the schedule");

        // The outcomes are told apart by the raid's record
        h.m_246336_(RaidPlanner.outcome(finished(0, 0, false)) == RaidOutcome.ABORTED
                        && RaidPlanner.outcome(finished(5, 0, true)) == RaidOutcome.EMPTY
                        && RaidPlanner.outcome(finished(20, 3, true)) == RaidOutcome.BEATEN
                        && RaidPlanner.outcome(finished(20, 2, true)) == RaidOutcome.WON,
                "The outcomes are wrong");

        // A fight-only raid is judged by whether it broke in
        Raid quiet = finished(0, 0, true);
        // Turning loot off makes the raid fight-only. With delivered at 0, only broke decides
        // between EMPTY (0) and WON (3).
        quiet.loot = false;
        quiet.broke = 0;
        h.m_246336_(RaidPlanner.outcome(quiet) == RaidOutcome.EMPTY, "A fight-only raid that did nothing is not EMPTY");
        quiet.broke = 3;
        h.m_246336_(RaidPlanner.outcome(quiet) == RaidOutcome.WON, "A fight-only raid that broke in is not WON");

        // An assault nobody came out to is aborted and teaches no lessons
        Raid unseen = finished(0, 0, true);
        // With firstOut at -1, nobody came out to meet the assault. Together with broke at 0, this
        // must read as ABORTED even though the assault happened, and it must not set any lesson
        // bits.
        unseen.firstOut = -1L;
        unseen.broke = 0;
        h.m_246336_(RaidPlanner.outcome(unseen) == RaidOutcome.ABORTED, "An assault nobody came out to is " + RaidPlanner.outcome(unseen));
        NestMemory.TargetMemory unknown = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        RaidPlanner.learn(memory, unknown, unseen, RaidPlanner.outcome(unseen), 300, RandomSource.m_216335_(1), rs);
        // An aborted raid moves the next raid to the following day (300 becomes 301), whatever the
        // cause.
        h.m_246336_(memory.nextRaidDay == 301 && unknown.lessons == 0,
                "An assault nobody came out to: next day " + memory.nextRaidDay + ", lessons " + unknown.lessons);

        // As above, the test succeeds only after all the schedule checks have run.
        h.m_177412_();
    }

    /**
     * Builds a five-member raid with the given delivered and lost counts. Assaulted sets both the
     * assault time and the first-out time.
     */
    private static Raid finished(int delivered, int lost, boolean assaulted) {
        Raid raid = new Raid();
        raid.size = 5;
        raid.lost = lost;
        raid.delivered = delivered;
        // Without an assault, both time fields are -1, which is what outcome() reads as ABORTED.
        // broke is 1 so the default does not look like a fight-only raid that did nothing.
        raid.assaultAt = assaulted ? 1000 : -1L;
        raid.firstOut = assaulted ? 900 : -1L;
        raid.broke = 1;
        return raid;
    }

    // ---------------------------------------------------------------- the harder nights

    /** A Blood Moon is a raid night even during recovery, and waives the avoid-wait */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon", m_177042_ = 100)
    public static void raidAlwaysOnBloodMoon(GameTestHelper h) {
        setup(h);
        RaidSettings rs = RaidSettings.DEFAULTS;
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);

        // Being driven back: recovery and the base avoided on a normal night
        Raid driven = finished(0, 3, true);
        RaidPlanner.learn(memory, target, driven, RaidOutcome.BEATEN, 50, RandomSource.m_216335_(3), rs);
        // A BEATEN raid on day 50 sets recovery to day 52, 53 or 54 with seed 3. It counts one
        // loss, raises the streak to 1, and avoids the target until day 55, five days later.
        h.m_246336_(memory.nextRaidDay >= 52 && memory.nextRaidDay <= 54 && memory.raidsLost == 1 && target.streak == 1 && target.avoidUntil == 55,
                "A beaten raid: recovery 2-4 nights, the base avoided 5 days: next " + memory.nextRaidDay + ", avoid " + target.avoidUntil);

        // A Blood Moon during the recovery is still a raid night
        h.m_246336_(RaidPlanner.isRaidNight(51, memory.nextRaidDay, true, true)
                        && !RaidPlanner.isRaidNight(51, memory.nextRaidDay, false, true),
                "A Blood Moon is not a raid night during the recovery");
        // With onBloodMoon off, a Blood Moon is an ordinary night
        h.m_246336_(!RaidPlanner.isRaidNight(51, memory.nextRaidDay, true, false)
                        && RaidPlanner.isRaidNight(memory.nextRaidDay, memory.nextRaidDay, true, false),
                "onBloodMoon = false still follows the moon");

        // The stable's count of valuable stacks picks the loot mode
        Wagon wagon = new Wagon();
        // The valuable entries are put in directly, bypassing add, with day 0. The junk goes
        // through add, so both ways of filling the stable are counted.
        for (int i = 0; i < 64; i++) wagon.load.add(new Wagon.Entry(new ItemStack(Items.f_42415_), 0L));
        for (int i = 0; i < 100; i++) wagon.add(new ItemStack(Items.f_42594_, 64), 0L);
        h.m_246336_(wagon.valuableStacks() == 64 && wagon.junkStacks() == 100,
                "The stable's stacks were miscounted: " + wagon.valuableStacks() + " / " + wagon.junkStacks());
        // The gate is 64 valuable stacks: 63 still loots. A full treasury gives FIGHT_ONLY on a
        // moon and NONE on a normal night.
        h.m_246336_(RaidPlanner.lootMode(true, wagon.valuableStacks()) == RaidPlanner.LootMode.FIGHT_ONLY
                        && RaidPlanner.lootMode(false, wagon.valuableStacks()) == RaidPlanner.LootMode.NONE
                        && RaidPlanner.lootMode(false, 63) == RaidPlanner.LootMode.LOOT,
                "The treasury gate is wrong");

        // A fight-only party takes no looters and no cart guard
        List<RaidPlanner.Pick> party = RaidPlanner.compose(lessonPool(), 8, 0, false, true, false, rs);
        h.m_246336_(party.size() == 8 && RaidTestKit.count(party, RaidRole.THIEF) == 0 && RaidTestKit.count(party, RaidRole.COLLECTOR) == 0
                        && RaidTestKit.count(party, RaidRole.GUARD) == 0 && RaidTestKit.count(party, "zenrovel:griefer#-") == 0
                        && RaidTestKit.count(party, "zenrovel:marauder#-") == 0 && RaidTestKit.count(party, "zenrovel:collector#-") == 0,
                "A fight-only party took thieves, collectors or a cart guard: " + party);

        // AvoidUntil is waived on a moon, the claim is not
        NestMemory.TargetMemory avoided = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50, 60);
        NestMemory.TargetMemory claimed = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50, 0L);
        claimed.protectedUntil = 60;
        NestMemory.TargetMemory poor = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 10, 0, 50, 0L);
        NestMemory.TargetMemory unscouted = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50, 0L);
        unscouted.scouted = false;
        // AvoidUntil 60 is waived only when the night is a blood moon and onBloodMoon is on. It
        // stops blocking on day 60 itself. protectedUntil 60 blocks on day 55 even on a moon.
        h.m_246336_(RaidPlanner.open(avoided, 55, true, rs) && !RaidPlanner.open(avoided, 55, false, rs)
                        && !RaidPlanner.open(avoided, 55, true, rs.with(r -> r.onBloodMoon = false))
                        && !RaidPlanner.open(claimed, 55, true, rs) && RaidPlanner.open(avoided, 60, false, rs),
                "AvoidUntil not waived under the moon rules (or waived on a normal night, or with onBloodMoon off), or a claim overridden");
        // minWealth and the scout's rule hold on a normal night and are waived on a moon
        h.m_246336_(!RaidPlanner.open(poor, 55, false, rs) && RaidPlanner.open(poor, 55, true, rs)
                        && !RaidPlanner.open(unscouted, 55, false, rs) && RaidPlanner.open(unscouted, 55, true, rs),
                "minWealth or the scout's rule is wrong (or not waived on a moon)");
        h.m_177412_();
    }

    /** The candidates the fight-only party is composed from */
    private static List<RaidPlanner.Candidate> lessonPool() {
        List<RaidPlanner.Candidate> pool = new ArrayList<>();
        pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 4));
        pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:marauder#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:bloater#-", 1));
        pool.addAll(RaidTestKit.virtual("zenrovel:collector#-", 1));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 12));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 10));
        pool.addAll(RaidTestKit.virtual("zenrovel:spitter#-", 1));
        pool.addAll(RaidTestKit.virtual("zenrovel:butcher#-", 1));
        return pool;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_party", m_177042_ = 100)
    public static void raidPartyScalesAndKeepsTheNestGuarded(GameTestHelper h) {
        // Every test calls setup(h) before it builds anything, so each check runs against the same
        // prepared arena.
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;
        List<RaidPlanner.Candidate> all = new ArrayList<>();
        for (Job j : new Job[]{Job.GUARD, Job.LOOKOUT, Job.RECRUIT, Job.KEEPER, Job.RAIDER})
            all.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal", j, true, 5));
        all.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal", Job.FORAGER, false, 5));
        RaidPlanner.Candidate forager = RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal", Job.FORAGER, true, 5);
        RaidPlanner.Candidate thief   = RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "zenrovel:griefer#-", Job.THIEF, true, 5);
        RaidPlanner.Candidate worker  = RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#miner:iron", Job.WORKER, true, 5);
        RaidPlanner.Candidate plain   = RaidPlanner.Candidate.virtual("minecraft:zombie#normal");
        RaidPlanner.Candidate screamer = RaidPlanner.Candidate.virtual("zenrovel:screamer#-");
        all.addAll(List.of(forager, thief, worker, plain, screamer,
            RaidPlanner.Candidate.virtual("zenrovel:brute#keeper")));

        // The two flags to pool are hot and wide. The pool must equal the list in order, which
        // shows that pool keeps the input order. The sleeper built with false, the guard, lookout,
        // recruit, keeper and raider, and the virtual brute#keeper all stay home.
        List<RaidPlanner.Candidate> coldPool = RaidPlanner.pool(all, false, false);
        h.m_246336_(coldPool.equals(List.of(forager, thief, worker, plain)),
            "The pool of a COLD nest with no lookout: " + coldPool);
        List<RaidPlanner.Candidate> hotPool = RaidPlanner.pool(all, true, false);
        // The only change from the cold pool is the worker, so heat pulls back nothing but the
        // worker.
        h.m_246336_(hotPool.equals(List.of(forager, thief, plain)), "A HOT nest sent its workers");

        // The spare Screamer joins the pool and goes with the party as its scout.
        List<RaidPlanner.Candidate> wideCold = RaidPlanner.pool(all, false, true);
        h.m_246336_(wideCold.equals(List.of(forager, thief, worker, plain, screamer)),
            "A spare Screamer did not join the pool");
        // compose is called with a size of 5, no lessons, no probe and a cart, so a spare Screamer
        // and a Griefer are each given a role of their own.
        List<RaidPlanner.Pick> withScout = RaidPlanner.compose(wideCold, 5, 0, false, true, s);
        h.m_246336_(withScout.stream().anyMatch(p -> p.who() == screamer && p.role() == RaidRole.SCOUT)
                && withScout.stream().anyMatch(p -> p.who() == thief && p.role() == RaidRole.THIEF),
            "The spare Screamer did not go as the scout (or the Griefer as the thief): " + withScout);

        // Party sizes by pool size, with and without a Blood Moon.
        h.m_246336_(RaidPlanner.partySize(10, false, 0, 0, false, s) == 6
                && RaidPlanner.partySize(30, false, 0, 0, false, s) == 18
                && RaidPlanner.partySize(30, true, 0, 0, false, s) == 23
                && RaidPlanner.partySize(3, false, 0, 0, false, s) == 0,
            "Party sizes: 10 -> " + RaidPlanner.partySize(10, false, 0, 0, false, s)
                + ", 30 -> " + RaidPlanner.partySize(30, false, 0, 0, false, s)
                + ", 30 moon -> " + RaidPlanner.partySize(30, true, 0, 0, false, s)
                + ", 3 -> " + RaidPlanner.partySize(3, false, 0, 0, false, s));
        // Neither danger nor the WALLS lesson adds members.
        h.m_246336_(RaidPlanner.partySize(20, false, 6, 0, false, s) == 14
                && RaidPlanner.partySize(20, false, 0, Lesson.WALLS.bit, false, s) == 14,
            "Danger and the WALLS lesson do not add members");

        // The first raid on a base is a probe: 10 members, also on a Blood Moon, with one Brute
        // and no Sapper. On the second raid the probe is over.
        NestMemory.TargetMemory fresh = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        // The target is fresh, with raids = 0, so isProbe should be true. On the second raid the
        // probe is over, and that is checked further down by setting raids to 1.
        boolean probe = RaidPlanner.isProbe(fresh, s);
        List<RaidPlanner.Candidate> big = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 2));
        big.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        big.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 26));
        // With 30 candidates the plain size would be 18, and the probe caps it at 10. The moon
        // check that follows shows the cap also holds on a Blood Moon.
        int probeSize = RaidPlanner.partySize(big.size(), false, 0, 0, probe, s);
        List<RaidPlanner.Pick> probeParty = RaidPlanner.compose(big, probeSize, 0, probe, true, s);
        h.m_246336_(probe && probeSize == 10
                && RaidPlanner.partySize(big.size(), true, 0, 0, true, s) == 10
                && probeParty.size() == 10
                && RaidTestKit.count(probeParty, "zenrovel:brute#-") == 1L
                && RaidTestKit.count(probeParty, "zenrovel:sapper#-") == 0L,
            "The probe: " + probeSize + " " + probeParty);
        // probeFirst = false turns the probe off.
        RaidSettings noProbe = s.with(b -> b.probeFirst = false);
        // When probeFirst is off, the first raid is not a probe, and 30 candidates give the normal
        // 18 members.
        h.m_246336_(!RaidPlanner.isProbe(fresh, noProbe)
                && RaidPlanner.partySize(big.size(), false, 0, 0, RaidPlanner.isProbe(fresh, noProbe), noProbe) == 18,
            "probeFirst = false still capped the first raid");
        fresh.raids = 1;
        h.m_277053_(RaidPlanner.isProbe(fresh, s), "A second raid is still a probe");

        // A minParty above the probe cap or maxParty wins over the cap, but a pool smaller than
        // minParty sends no party.
        RaidSettings min11 = s.with(b -> b.minParty = 11);
        RaidSettings min12 = s.with(b -> b.minParty = 12);
        RaidSettings min24 = s.with(b -> b.minParty = 24);
        // minParty takes priority over both the probe cap of 10 and maxParty. For example,
        // minParty 24 with a pool of 30 gives 24 members. The exception is a pool smaller than
        // minParty: a pool of 23 against 24 gives 0.
        h.m_246336_(RaidPlanner.partySize(30, false, 0, 0, true, min11) == 11
                && RaidPlanner.partySize(30, true, 0, 0, true, min12) == 12
                && RaidPlanner.partySize(30, false, 0, 0, true, min12) == 12
                && RaidPlanner.partySize(30, false, 0, 0, false, min24) == 24
                && RaidPlanner.partySize(23, false, 0, 0, false, min24) == 0,
            "minParty above a cap: probe 11 -> " + RaidPlanner.partySize(30, false, 0, 0, true, min11)
                + ", moon probe 12 -> " + RaidPlanner.partySize(30, true, 0, 0, true, min12)
                + ", 24 over maxParty 20 -> " + RaidPlanner.partySize(30, false, 0, 0, false, min24)
                + ", pool 23 < 24 -> " + RaidPlanner.partySize(23, false, 0, 0, false, min24));
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_lessons", m_177042_ = 100)
    public static void raidLessonsShapeTheParty(GameTestHelper h) {
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;
        List<RaidPlanner.Candidate> pool = lessonPool();
        // The same pool is composed at sizes 8 and 10, so the effect of each lesson can be
        // compared against a baseline with no lesson.
        List<RaidPlanner.Pick> plain8  = RaidPlanner.compose(pool, 8, 0, false, true, s);
        List<RaidPlanner.Pick> plain10 = RaidPlanner.compose(pool, 10, 0, false, true, s);
        h.m_246336_(plain8.size() == 8
                && RaidTestKit.count(plain8, RaidRole.THIEF) == 2L
                && RaidTestKit.count(plain8, RaidRole.COLLECTOR) == 1L
                && RaidTestKit.count(plain8, RaidRole.BREAKER) == 2L
                && RaidTestKit.count(plain8, RaidRole.GUARD) == 1L
                && RaidTestKit.count(plain8, "zenrovel:bloater#-") == 0L
                && RaidTestKit.count(plain8, "zenrovel:marauder#-") == 0L,
            "The party of 8 with no lesson: " + plain8);

        // WALLS: more breakers, and the first is a Sapper.
        List<RaidPlanner.Pick> walls = RaidPlanner.compose(pool, 10, Lesson.WALLS.bit, false, true, s);
        // orElseThrow fails the test at once if a party has no breaker, rather than letting a null
        // slip through.
        RaidPlanner.Pick firstBreaker = walls.stream().filter(p -> p.role() == RaidRole.BREAKER).findFirst().orElseThrow();
        RaidPlanner.Pick plainBreaker = plain10.stream().filter(p -> p.role() == RaidRole.BREAKER).findFirst().orElseThrow();
        // At size 10 the party has 3 breakers without WALLS and 4 with it. With WALLS the first
        // breaker is a Sapper rather than a Brute, so the order of the breakers matters and not
        // only their number.
        h.m_246336_(RaidTestKit.count(walls, RaidRole.BREAKER) == 4L
                && firstBreaker.who().kind().equals("zenrovel:sapper#-")
                && RaidTestKit.count(plain10, RaidRole.BREAKER) == 3L
                && plainBreaker.who().kind().equals("zenrovel:brute#-"),
            "WALLS: breakers " + RaidTestKit.count(walls, RaidRole.BREAKER)
                + ", first " + firstBreaker + "; without: "
                + RaidTestKit.count(plain10, RaidRole.BREAKER) + ", first " + plainBreaker);

        // RANGED: +1 Bloater.
        List<RaidPlanner.Pick> ranged = RaidPlanner.compose(pool, 8, Lesson.RANGED.bit, false, true, s);
        h.m_246336_(RaidTestKit.count(ranged, "zenrovel:bloater#-") == 1L,
            "RANGED brought no Bloater: " + ranged);

        // GOLEMS: party +2, warriors +2.
        int base = RaidPlanner.partySize(20, false, 0, 0, false, s);
        // GOLEMS adds 2 to the party size. The extra two are warriors, and the thief and breaker
        // counts stay the same.
        int withG = RaidPlanner.partySize(20, false, 0, Lesson.GOLEMS.bit, false, s);
        List<RaidPlanner.Pick> golems = RaidPlanner.compose(pool, withG, Lesson.GOLEMS.bit, false, true, s);
        List<RaidPlanner.Pick> before = RaidPlanner.compose(pool, base, 0, false, true, s);
        h.m_246336_(withG == base + 2
                && RaidTestKit.count(golems, "minecraft:zombie#warrior:iron")
                    == RaidTestKit.count(before, "minecraft:zombie#warrior:iron") + 2L
                && RaidTestKit.count(golems, RaidRole.THIEF) == RaidTestKit.count(before, RaidRole.THIEF)
                && RaidTestKit.count(golems, RaidRole.BREAKER) == RaidTestKit.count(before, RaidRole.BREAKER),
            "GOLEMS: sizes " + base + " -> " + withG
                + ", warriors " + RaidTestKit.count(before, "minecraft:zombie#warrior:iron")
                + " -> " + RaidTestKit.count(golems, "minecraft:zombie#warrior:iron"));

        // CART: 2 cart guards; no cart, no guards.
        h.m_246336_(RaidTestKit.count(RaidPlanner.compose(pool, 8, Lesson.CART.bit, false, true, s), RaidRole.GUARD) == 2L
                && RaidTestKit.count(RaidPlanner.compose(pool, 8, 0, false, false, s), RaidRole.GUARD) == 0L,
            "CART did not bring 2 cart guards");

        // LIGHT: one Marauder more, and 3 thieves.
        List<RaidPlanner.Pick> light = RaidPlanner.compose(pool, 8, Lesson.LIGHT.bit, false, true, s);
        h.m_246336_(RaidTestKit.count(light, "zenrovel:marauder#-")
                    == RaidTestKit.count(plain8, "zenrovel:marauder#-") + 1L
                && RaidTestKit.count(light, RaidRole.THIEF) == 3L,
            "LIGHT did not bring a Marauder more: " + light);

        // collectors = false takes no collector but still fills the party.
        List<RaidPlanner.Pick> noCollectors = RaidPlanner.compose(pool, 30, 0, false, true, s.with(b -> b.collectors = false));
        // When collectors are turned off, the party still fills all 30 places from the rest of the
        // pool.
        h.m_246336_(RaidTestKit.count(noCollectors, "zenrovel:collector#-") == 0L && noCollectors.size() == 30,
            "collectors = false still took a collector: " + noCollectors);

        // Learning: NO_CAMP -> LIGHT; a lost cart -> CART; a won raid clears the older lessons.
        Raid lesson = finished(0, 3, true);
        lesson.broke = 0;
        lesson.deaths.ranged = 2;
        lesson.deaths.golem = 1;
        int bits = RaidPlanner.lessonsOf(lesson);
        h.m_246336_(Lesson.WALLS.in(bits) && Lesson.RANGED.in(bits) && Lesson.GOLEMS.in(bits),
            "The lessons of a beaten raid: " + bits);
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory target = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        Raid noCamp = finished(0, 0, false);
        noCamp.end = RaidEnd.NO_CAMP;
        // A fixed seed keeps learn repeatable, in case it draws from the random source.
        RaidPlanner.learn(memory, target, noCamp, RaidOutcome.ABORTED, 10L, RandomSource.m_216335_(1L), s);
        // A camp that was never set up teaches LIGHT, and that is the only lesson the target then
        // holds.
        h.m_246336_(target.lessons == Lesson.LIGHT.bit, "No camp did not teach LIGHT: " + target.lessons);
        Raid cartLost = finished(20, 0, true);
        cartLost.cart.state = Raid.CartState.LOST;
        // After a win, target.lessons holds only CART. The earlier LIGHT is cleared, and the lost
        // cart's lesson is added, so the clearing happens before the new lesson is set.
        RaidPlanner.learn(memory, target, cartLost, RaidOutcome.WON, 12L, RandomSource.m_216335_(1L), s);
        h.m_246336_(target.lessons == Lesson.CART.bit && target.won == 1,
            "A won raid did not clear the lessons, or a lost cart did not teach CART: " + target.lessons);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_feasible", m_177042_ = 100)
    public static void raidTargetScoreAndFeasibility(GameTestHelper h) {
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;

        // Feasibility by time of day and distance.
        h.m_246336_(RaidPlanner.feasible(14300L, 320.0, s) && !RaidPlanner.feasible(14400L, 320.0, s)
                && RaidPlanner.feasible(15900L, 150.0, s),
            "Feasibility: 320 blocks at 14300 and 14400, 150 blocks at 15900");

        // The camp ring follows the base's radius and the lessons.
        h.m_246336_(RaidPlanner.campMid(0, 0, s) == 35.0
                && RaidPlanner.campMin(30, 0, s) == 46 && RaidPlanner.campMax(30, 0, s) == 56
                && RaidPlanner.campMin(0, Lesson.CART.bit, s) == 38
                && RaidPlanner.campMax(0, Lesson.LIGHT.bit, s) == 56,
            "The camp ring does not follow the base's radius or the lessons");

        // Value: wealth wins, danger lowers 6 a point, and a lesson lowers 3.
        long day = 40L;
        NestMemory.TargetMemory rich   = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 1000, 0, day, 0L);
        NestMemory.TargetMemory poorer = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 100, 0, day, 0L);
        NestMemory.TargetMemory feared = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 1000, 3, day, 0L);
        NestMemory.TargetMemory taught = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 1000, 0, day, 0L);
        taught.lessons = Lesson.WALLS.bit;
        double r = RaidPlanner.score(rich, day);
        h.m_246336_(r > RaidPlanner.score(poorer, day), "A richer base does not win");
        // Danger 3 lowers the score by 18, which is 3 times 6. One lesson, WALLS, lowers it by 3.
        // Both are compared with a tolerance because score returns a double.
        h.m_246336_(Math.abs(r - RaidPlanner.score(feared, day) - 18.0) < 1e-6
                && Math.abs(r - RaidPlanner.score(taught, day) - 3.0) < 1e-6,
            "Danger (6 a point) and lessons (3) do not lower the score: "
                + r + " " + RaidPlanner.score(feared, day) + " " + RaidPlanner.score(taught, day));
        // The danger fades 1 per 3 days.
        h.m_246336_(feared.dangerEff(day + 3L) == 2 && feared.dangerEff(day + 9L) == 0
                && feared.dangerEff(day + 2L) == 3, "The danger does not fade 1 per 3 days");
        // A base raided 2 days ago is 8 points less wanted.
        rich.lastRaid = day - 2L;
        // Being raided 2 days ago lowers the score by 8, which points to 4 points per day since
        // the last raid.
        h.m_246336_(Math.abs(r - RaidPlanner.score(rich, day) - 8.0) < 1e-6, "A base raided 2 days ago is not 8 points less wanted");

        // Below minWealth a base is off-limits, except on a Blood Moon.
        NestMemory.TargetMemory mean = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 59, 0, day, 0L);
        // A wealth of 59 is below the minimum, and a wealth of 100 is not. The minimum wealth is
        // ignored on a Blood Moon.
        h.m_246336_(!RaidPlanner.open(mean, day, false, s) && RaidPlanner.open(mean, day, true, s)
                && RaidPlanner.open(poorer, day, false, s),
            "Below minWealth only on a Blood Moon");

        // The march itself: linear progress at 16 ticks a block.
        Vec3 from = new Vec3(0.5, 64.0, 0.5);
        Vec3 camp = new Vec3(300.5, 64.0, 0.5);
        // 1600 ticks at 16 ticks a block is 100 blocks.
        h.m_246336_(RaidPlanner.marchPos(from, camp, 1000L, 2600L, 16).m_82554_(new Vec3(100.5, 64.0, 0.5)) < 1e-6
                && RaidPlanner.marchPos(from, camp, 1000L, 500L, 16).equals(from)
                && RaidPlanner.marchPos(from, camp, 1000L, 999999L, 16).m_82554_(camp) < 1e-6
                && RaidPlanner.arrived(from, camp, 1000L, 5800L, 16)
                && !RaidPlanner.arrived(from, camp, 1000L, 5784L, 16) && RaidPlanner.arrived(from, camp, 1000L, 1000L, 0),
            "The paper march is not 16 ticks a block");

        // The camp point is on the nest's side.
        h.m_246336_(RaidPlanner.campPoint(new BlockPos(400, 70, 0), new BlockPos(0, 64, 0), 35.0)
                .equals(new BlockPos(35, 64, 0))
                && RaidPlanner.campPoint(new BlockPos(20, 70, 0), new BlockPos(0, 64, 0), 35.0)
                .equals(new BlockPos(20, 70, 0)),
            "The camp point is not 35 blocks out on the nest's side (or the nest itself, for a base that close)");

        // Retreat reasons.
        RaidPlanner.OwnerState home = RaidPlanner.OwnerState.HOME;
        // Dawn comes at 21800. With 24 cart slots, 10 taken counts as full and 5 does not. AWAY
        // triggers at 200 ticks and not at 199. DEAD allows more time: it does not trigger at 200
        // but does at 600. A stall triggers at 3600 ticks without progress, a timeout after 12001
        // ticks since departure, and admin forces the end.
        h.m_246336_(RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(21800L, 0, -1, 0, home, 0L, 0L, 0L, false)) == RaidEnd.DAWN
                && RaidPlanner.retreatReason(facts(15000L, 10, 24, 0, home, 0L, 0L, 0L, false)) == RaidEnd.CART_FULL
                && RaidPlanner.retreatReason(facts(15000L, 5, 24, 0, home, 0L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 4, home, 0L, 0L, 0L, false)) == RaidEnd.HALF_LOST
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.OFFLINE, 0L, 0L, 0L, false)) == RaidEnd.OWNER_OFFLINE
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.AWAY, 199L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.AWAY, 200L, 0L, 0L, false)) == RaidEnd.OWNER_AWAY
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.DEAD, 200L, 0L, 0L, false)) == null
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, RaidPlanner.OwnerState.DEAD, 600L, 0L, 0L, false)) == RaidEnd.OWNER_AWAY
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 3600L, 0L, false)) == RaidEnd.STALL
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 0L, 12001L, false)) == RaidEnd.TIMEOUT
                && RaidPlanner.retreatReason(facts(15000L, 0, -1, 0, home, 0L, 0L, 0L, true)) == RaidEnd.ADMIN,
            "The retreat rules are wrong");
        h.m_177412_();
    }

    // Raid facts for the retreat rules, with the fields these tests do not vary held fixed.
    private static RaidPlanner.RaidFacts facts(long tod, int taken, int cartSlots, int lost,
            RaidPlanner.OwnerState owners, long away, long sinceProgress, long sinceDepart, boolean admin) {
        // Only the arguments these tests vary are passed through. The rest stay fixed so that no
        // other retreat rule can fire by accident: a cart that is not full, no flag raised, a
        // party of 8 and a stall limit of 3600 ticks. With a party of 8, losing 4 members is
        // exactly half, which is the HALF_LOST case below.
        return new RaidPlanner.RaidFacts(tod, false, taken, cartSlots, false, 0, true, lost, 8, owners, false, away,
                sinceProgress, sinceDepart, admin, 3600);
    }

	/**
	 * The chest-protection rules between houses: an owner who is not home
	 * keeps his house protected by a circle that ends at the midline to his
	 * neighbour's house.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_protect_geom", m_177042_ = 100)
	public static void protectionSplitsAtTheMidline(GameTestHelper h) {
		setup(h);
		var s = RaidSettings.DEFAULTS;
		var a = UUID.randomUUID();
		var b = UUID.randomUUID();
		var c = UUID.randomUUID();
		var t = new BlockPos(0, 64, 0);
		var bHouse = new BlockPos(40, 64, 0);
		//C's house, away from both A's and B's
		var cHouse = new BlockPos(0, 64, 70);
		var houses = List.of(new RaidPlanner.House(a, t, 16), new RaidPlanner.House(b, bHouse, 16));
		// The centre of a block is its corner plus 0.5, so every distance below is measured from
		// B's house at x 40.
		double bx = 40.5, bz = 0.5; //the centre of B's house

		//If B is offline or away, his house gets a circle of 16 + 8 = 24, cut at the midline
		for(var away : new RaidPlanner.OwnerState[]{RaidPlanner.OwnerState.OFFLINE, RaidPlanner.OwnerState.AWAY}) {
			var zone = RaidPlanner.zone(t, houses, Map.of(a, RaidPlanner.OwnerState.HOME, b, away), s);
			var circle = zone.circles().get(0);
			// A circle's radius is the house extent plus 8, held at most 64. With an extent of 16
			// that gives 24, and since the houses are 40 apart, the midline at 20 from each cuts
			// it.
			h.m_246336_(zone.circles().size() == 1 && circle.player().equals(b) && Math.abs(circle.radius() - 24.0) < 1E-9,
					"B " + away + ": the circle should be min(64, 16 + 8) = 24, cut at the midline: " + zone.circles());
			//19 from B's house lies inside his circle
			h.m_246336_(!zone.breakable(bx - 19, bz) && !zone.collectable(bx - 19, bz), "B " + away + ": 19 from B's house is not protected");
			//21 from B's house is past the midline, on A's side
			h.m_246336_(zone.breakable(bx - 21, bz) && zone.breakable(5.5, 0.5) && zone.raidable(), "B " + away + ": A's own side of the midline is not breakable");
			//Off the line between the houses the circle still ends at the midline
			h.m_246336_(zone.inCircle(bx - 10, bz + 19.5) && !zone.inCircle(bx - 22, bz + 10), "B " + away + ": the circle does not end at the midline off the line between the houses");
			//60 from both houses: inside the zone, but outside A's disc
			double far = Math.sqrt(3200);
			h.m_246336_(!zone.breakable(20.5, 0.5 + far) && zone.inZone(20.5, 0.5 + far), "B " + away + ": 60 from both is outside A's disc, and refused");
		}

		//B's chest beside the line between the houses stays protected
		var beside = RaidPlanner.zone(t, List.of(new RaidPlanner.House(a, t, 14), new RaidPlanner.House(b, t.m_122030_(20), 16)),
				Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(!beside.breakable(18.5, 10.5) && !beside.collectable(18.5, 10.5) && beside.breakable(6.5, 6.5),
				"B's chest off the line between the houses may be robbed: " + beside);

		//With B home too, his house is a disc of its own, not a circle
		var bothHome = RaidPlanner.zone(t, houses, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.HOME), s);
		h.m_246336_(bothHome.circles().isEmpty() && bothHome.discs().size() == 2
				&& bothHome.breakable(bx - 19, bz) && bothHome.breakable(bx + 5, bz),
				"B home too: B's house should be a disc of its own: " + bothHome);

		//C, who is not among the owners, gets a circle of his own
		var withC = List.of(houses.get(0), houses.get(1), new RaidPlanner.House(c, cHouse, 16));
		var notOwner = RaidPlanner.zone(t, withC, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.HOME), s);
		h.m_246336_(notOwner.circles().size() == 1 && notOwner.circles().get(0).player().equals(c)
				&& Math.abs(notOwner.circles().get(0).radius() - 24.0) < 1E-9,
				"C, not an owner, at home: a circle of min(64, 16 + 8) = 24: " + notOwner.circles());

		//Two houses 2 apart are one shared base: not raided while one who lives there is away
		var shared = List.of(new RaidPlanner.House(a, t, 16), new RaidPlanner.House(b, t.m_122030_(2), 16));
		var strict = RaidPlanner.zone(t, shared, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(!strict.raidable() && !strict.breakable(5.5, 5.5), "A shared house was raided while one who lives there is away");
		//Unless sharedBaseOneOwner is set
		var relaxed = RaidPlanner.zone(t, shared, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE),
				s.with(x -> x.sharedBaseOneOwner = true));
		// Houses 2 apart meet at a midline 1 from each, so B's circle is cut to a radius of 1, and
		// A's side of it can be broken.
		h.m_246336_(relaxed.raidable() && Math.abs(relaxed.circles().get(0).radius() - 1.0) < 1E-9 && relaxed.breakable(0.5, 8.5),
				"sharedBaseOneOwner: the house should be enabled with B's circle 1: " + relaxed);

		//A village of three with B offline: A's house is raidable, B's and C's stay protected
		var row = List.of(new RaidPlanner.House(a, t, 17), new RaidPlanner.House(b, t.m_122030_(15), 17), new RaidPlanner.House(c, t.m_122030_(30), 17));
		var village = RaidPlanner.zone(t, row, Map.of(a, RaidPlanner.OwnerState.HOME, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(village.raidable() && village.breakable(2.5, 0.5) && !village.breakable(15.5, 0.5) && !village.breakable(30.5, 0.5),
				"A village's neighbour offline made A's own house a shared one, or opened his: " + village);

		//A dead owner's house may be collected from, but not broken
		var dead = RaidPlanner.zone(t, List.of(houses.get(0)), Map.of(a, RaidPlanner.OwnerState.DEAD), s);
		// The zone reaches 80 from the target, so x 90.5 is outside it even for collecting.
		h.m_246336_(!dead.raidable() && !dead.breakable(5.5, 0.5) && dead.collectable(5.5, 0.5) && !dead.collectable(90.5, 0.5),
				"A dead owner's house should be for collecting only (inside the zone of 80)");

		//Nobody home: every house is protected
		var nobody = RaidPlanner.zone(t, houses, Map.of(a, RaidPlanner.OwnerState.AWAY, b, RaidPlanner.OwnerState.OFFLINE), s);
		h.m_246336_(!nobody.raidable() && !nobody.collectable(5.5, 0.5) && nobody.circles().size() == 2 && Math.abs(nobody.circles().get(0).radius() - 24.0) < 1E-9,
				"Nobody home: every house is protected (extent + 8)");

		// takeJunk's arguments are shown here only by the results they must give: true for (false,
		// 9, 31), false for the other three combinations.
		h.m_246336_(RaidPlanner.takeJunk(false, 9, 31) && !RaidPlanner.takeJunk(true, 9, 0)
				&& !RaidPlanner.takeJunk(false, 8, 0) && !RaidPlanner.takeJunk(false, 20, 32),
				"The collectors' junk rule is wrong");
		h.m_177412_();
	}


	//A base without a bed: three filled chests and three blocks beside them;
	//returns the chests
	private static List<BlockPos> bedlessBase(GameTestHelper h) {
		var chests = new ArrayList<BlockPos>();
		for(int z : new int[]{3, 6, 9})
			chests.add(RaidTestKit.chest(h, 3, z, new ItemStack(Items.f_42416_, 16)));
		// A workstation and two lights beside the chests give the census its work and lights
		// counts, with no bed among them.
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 3)), Blocks.f_50094_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 6)), Blocks.f_50081_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 9)), Blocks.f_50081_.m_49966_(), 2);
		return chests;
	}

	/**
	 * A base without a bed becomes a home once the census has scored it.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_bedless", m_177042_ = 100)
	public static void censusFindsABedlessBase(GameTestHelper h) {
		setup(h);
		var level = h.m_177100_();
		// 0 lets the census count the place as lived in; Long.MAX_VALUE, used further down, makes
		// it never count as lived in.
		SZConfig.testCensusInhabited = 0;
		bedlessBase(h);
		var player = NestTestKit.player(h, 7, 7);
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 10);
		var homes = NestManager.data(level).homes;
		var place = homes.get(player.m_20148_()).clusters.get(0);
		//Ten minutes at a place make no home before the census
		h.m_246336_(!place.isHome() && homes.basesOf(player.m_20148_()).isEmpty(), "Ten minutes at a place made a home before the census");
		var survey = RaidScouting.survey(level, player, false);
		var c = survey.census();
		h.m_246336_(c.score() >= 8 && c.containers() >= 3 && c.work() >= 1 && c.lights() >= 1 && c.wealth() > 0 && c.livedIn(),
				"The census of a bed-less base: " + c);
		//The place keeps the census's score, day and height
		h.m_246336_(place.score == c.score() && place.scoreDay == level.m_46468_() / 24000L && place.y == player.m_146904_()
				&& place.extent >= 8 && place.isHome() && survey.placeHome(), "The place did not take the census: score " + place.score + ", y " + place.y + ", home " + place.isHome());
		var bases = homes.basesOf(player.m_20148_());
		//The base stands at the player's height
		h.m_246336_(bases.size() == 1 && bases.get(0).m_123342_() == player.m_146904_() && homes.isHome(level, player.m_20148_()),
				"The base does not stand at its real height: " + bases);

		//The player is the base's only owner
		h.m_246336_(homes.ownersOf(bases.get(0)).equals(List.of(player.m_20148_())), "The owner of the base: " + homes.ownersOf(bases.get(0)));
		h.m_177412_();
	}

	/**
	 * A village walked through is surveyed, its beds counted, and yet it
	 * becomes neither a home nor a raid target; a visitor at someone else's
	 * home does not become its owner.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_village", m_177042_ = 100)
	public static void censusIgnoresAVisitedVillage(GameTestHelper h) {
		setup(h);
		var level = h.m_177100_();
		var n = RaidTestKit.dataNest(h, 150);
		SZConfig.testCensusWitness = true;
		RaidTestKit.bed(h, 3, 4);
		RaidTestKit.bed(h, 5, 4);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 3)), Blocks.f_50094_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 5)), Blocks.f_50619_.m_49966_(), 2);
		h.m_177100_().m_7731_(h.m_177449_(new BlockPos(11, 2, 7)), Blocks.f_50624_.m_49966_(), 2);
		var loot = h.m_177449_(new BlockPos(7, 2, 12));
		level.m_7731_(loot, Blocks.f_50087_.m_49966_(), 2);
		((ChestBlockEntity) level.m_7702_(loot)).m_59626_(BuiltInLootTables.f_78755_, 42);
		var player = NestTestKit.player(h, 7, 7);
		var homes = NestManager.data(level).homes;

		//A place nobody lives in: its beds are counted, but it is no home
		SZConfig.testCensusInhabited = Long.MAX_VALUE;
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 10);
		var passing = RaidScouting.survey(level, player, false);
		var place = homes.get(player.m_20148_()).clusters.get(0);
		h.m_246336_(!passing.census().livedIn() && place.score == 0 && !place.isHome() && homes.basesOf(player.m_20148_()).isEmpty() && !passing.home(),
				"A village walked through became a home: " + passing.census());
		h.m_246336_(passing.census().beds() >= 2, "The beds were not counted: " + passing.census());
		// Dropping the player's record starts the next step from a fresh cluster, so the earlier
		// survey leaves no weight behind.
		homes.players().remove(player.m_20148_());

		//A lived-in place after nine minutes: scored, but not yet a home
		SZConfig.testCensusInhabited = 0;
		// Nine minutes of dwelling falls one minute short of the ten needed before a scored place
		// becomes a home.
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 9);
		var nine = RaidScouting.survey(level, player, false);
		var nineMinutes = homes.get(player.m_20148_()).clusters.get(0);
		h.m_246336_(nine.census().livedIn() && nineMinutes.score == nine.census().score() && !nineMinutes.isHome() && !nine.home(),
				"Nine minutes at a scored place made a home: weight " + nineMinutes.weight + ", score " + nineMinutes.score);
		h.m_246336_(n.memory.targets.isEmpty(), "A village nobody lives in was reported: " + n.memory.targets.size());
		//The census leaves the chest's loot unrolled
		h.m_246336_(level.m_7702_(loot).m_187482_().m_128441_("LootTable"), "The census rolled the structure chest's loot");
		homes.players().remove(player.m_20148_());

		//A visitor at an owner's home: the census scores the place, but the visitor's place keeps no score
		var owner = RaidTestKit.owner(h, 5, 7);
		var home = owner.m_20183_();
		RaidTestKit.dwell(h, player.m_20148_(), 7, 7, 10);
		var visit = RaidScouting.survey(level, player, false);
		var visitor = homes.get(player.m_20148_()).clusters.get(0);
		h.m_246336_(visit.census().livedIn() && visit.census().score() > 0 && visitor.score == 0 && !visitor.isHome() && !visit.home() && homes.ownersOf(home).equals(List.of(owner.m_20148_())) && n.memory.targets.isEmpty(),
				"A visitor at a bed became an owner: his place's score " + visitor.score + " (the census's " + visit.census().score() + "), owners " + homes.ownersOf(home));

		//The owner's home without a bed, after half an hour: the visitor is still no owner
		long day = level.m_46468_() / 24000;
		// Clearing the respawn point leaves the owner's home without a bed, so only the time spent
		// there keeps the owner.
		homes.get(owner.m_20148_()).respawn = null;
		RaidTestKit.dwell(h, owner.m_20148_(), 5, 7, 35);
		// The score is set in advance so the census below must actively reset it to 0 while the
		// owner is still present.
		visitor.score = 12;
		homes.census(player.m_20148_(), player.m_20185_(), player.m_20189_(), player.m_146904_(), true, 12, 16, day);
		h.m_246336_(visitor.score == 0 && !visitor.isHome() && homes.ownersOf(home).equals(List.of(owner.m_20148_())),
				"A visitor at a bed-less home of half an hour became an owner: score " + visitor.score + ", owners " + homes.ownersOf(home));
		//With the owner gone, the scored place becomes the visitor's home
		homes.players().remove(owner.m_20148_());
		homes.census(player.m_20148_(), player.m_20185_(), player.m_20189_(), player.m_146904_(), true, 12, 16, day);
		h.m_246336_(visitor.score == 12 && visitor.isHome() && homes.ownersOf(home).equals(List.of(player.m_20148_())),
				"Ten minutes alone at a scored place: score " + visitor.score + ", home " + visitor.isHome());
		h.m_177412_();
	}

	/**
	 * The census never loads a chunk: it reads the loaded chunks, counts the
	 * skipped ones, and where nothing is loaded it reads nothing.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_chunks", m_177042_ = 100)
	public static void censusNeverLoadsAChunk(GameTestHelper h) {
		setup(h);
		var level = h.m_177100_();
		bedlessBase(h);
		//A double chest, checked for loot to roll further down
		var left = RaidTestKit.doubleChest(h, 5, 12);
		int chunks = RaidTestKit.loadedChunks(level);
		var centre = h.m_177449_(new BlockPos(7, 2, 7));
		//Count the unloaded chunks in the 5x5 around the centre
		int unloaded = 0;
		for(int dx = -2; dx <= 2; dx++) for(int dz = -2; dz <= 2; dz++)
			unloaded += level.m_7726_().m_7131_((centre.m_123341_() >> 4) + dx, (centre.m_123343_() >> 4) + dz) == null ? 1 : 0;
		var here = RaidScouting.census(level, centre);
		h.m_246336_(here.skipped() == unloaded && here.containers() >= 3, "The census at the arena: " + here + ", unloaded " + unloaded);
		//Far away nothing is loaded: every chunk is skipped and the loot is unknown
		var far = centre.m_7918_(100000, 0, 0);
		var away = RaidScouting.census(level, far);
		// 25 is the whole 5x5 square of chunks around the centre, so at this distance every chunk
		// must be skipped.
		h.m_246336_(away.skipped() == 25 && away.score() == 0 && !away.livedIn(), "A census where nothing is loaded: " + away);
		// null means unknown: the chest's chunk is not loaded, so its loot table cannot be read
		// without loading it.
		h.m_246336_(Loot.hasUnrolledLootLoaded(level, far) == null, "An unloaded chest's loot is not unknown");
		//No census loaded a chunk
		h.m_246336_(RaidTestKit.loadedChunks(level) == chunks, "A census loaded a chunk: " + chunks + " -> " + RaidTestKit.loadedChunks(level));

		//Loot to roll in one half of a double chest is seen from either half
		var right = left.m_122029_();
		h.m_246336_(Boolean.FALSE.equals(Loot.hasUnrolledLootLoaded(level, right)) && !Loot.hasUnrolledLoot(level, right), "An opened double chest has loot to roll");
		((ChestBlockEntity) level.m_7702_(left)).m_59626_(BuiltInLootTables.f_78742_, 42);
		h.m_246336_(Boolean.TRUE.equals(Loot.hasUnrolledLootLoaded(level, right)) && Loot.hasUnrolledLoot(level, right) && Boolean.TRUE.equals(Loot.hasUnrolledLootLoaded(level, left)),
				"A double chest with loot to roll in its other half was not seen");

		//Reading one huge container stops at 432 stacks
		var huge = new ItemStackHandler(1000);
		for(int i = 0; i < huge.getSlots(); i++) huge.setStackInSlot(i, new ItemStack(Items.f_42594_, 64));
		var stacks = new int[]{0};
		// Every slot holds the same cheap item, so the worth stays 0 and only the stack budget can
		// end the read; the array is an in-out counter that the call advances.
		long junk = RaidScouting.worth(huge, 0, stacks);
		//With the budget already spent, nothing more is read
		var spent = new int[]{432};
		// Starting the counter at the budget checks that the limit covers all containers of one
		// census, not each container on its own.
		long none = RaidScouting.worth(huge, 0, spent);
		h.m_246336_(junk == 0 && stacks[0] == 432 && none == 0 && spent[0] == 432, "The census read " + stacks[0] + " stacks of one container (then " + spent[0] + " with its budget spent)");

		//Reading stops once the wealth reaches 5000
		var gems = new ItemStack(Items.f_42415_, 64);
		var rich = new ItemStackHandler(432);
		for(int i = 0; i < rich.getSlots(); i++) rich.setStackInSlot(i, gems.m_41777_());
		int each = Loot.value(gems);
		// A ceiling division: the number of whole stacks whose summed value first reaches 5000. If
		// one stack were worth 1200, needed would be (5000 + 1199) / 1200 = 5 stacks.
		int needed = (5000 + each - 1) / each;
		var richRead = new int[]{0};
		long wealth = RaidScouting.worth(rich, 0, richRead);
		h.m_246336_(each > 0 && needed < 432 && richRead[0] == needed && wealth >= 5000, "Stacks of " + each + " each: read " + richRead[0] + " (" + wealth + "), not " + needed + " to reach 5000");

		//An item whose rarity is changed, for a while, to one of another mod
		var modded = moddedRarity();
		h.m_246336_(Loot.rarityValue(Rarity.COMMON) == 0 && Loot.rarityValue(Rarity.UNCOMMON) == 25 && Loot.rarityValue(Rarity.RARE) == 50 && Loot.rarityValue(Rarity.EPIC) == 80, "The rarities' prices changed");
		RaidTestKit.chest(h, 9, 12, new ItemStack(Items.f_42398_)); //a chest whose only contents is a stick
		var plain = RaidScouting.census(level, centre);
		// The stick's rarity is a private field of Item, reached by its mapped name so the lookup
		// works outside a development environment; the field is written in place, so every
		// ItemStack of sticks sees the change until it is put back.
		Field rarity = ObfuscationReflectionHelper.findField(Item.class, "f_41369_");
		Object was = null;
		int price = -1, odd = -1;
		RaidScouting.Census withOdd = null;
		Throwable thrown = null;
		try {
			was = rarity.get(Items.f_42398_);
			rarity.set(Items.f_42398_, modded);
			odd = Loot.rarityValue(modded);
			price = Loot.value(new ItemStack(Items.f_42398_));
			withOdd = RaidScouting.census(level, centre);
		} catch(Throwable e) {
			thrown = e;
		} finally {
			// The rarity is restored in finally even when the census throws, since Items.f_42398_
			// is a shared singleton and a leaked rarity would reach every later test in the same
			// server; was stays null if the read itself failed, and then nothing is written back.
			try { if(was != null) rarity.set(Items.f_42398_, was); } catch(IllegalAccessException e) { thrown = e; }
		}
		//Another mod's rarity is priced 50, and the census adds it once
		h.m_246336_(thrown == null && odd == 50 && price == 50 && withOdd != null && withOdd.wealth() == plain.wealth() + 50,
				"An item of another mod's rarity: " + thrown + ", priced " + odd + " / " + price + ", the census's wealth " + (withOdd != null ? withOdd.wealth() : -1) + " (" + plain.wealth() + " without)");
		h.m_246336_(new ItemStack(Items.f_42398_).m_41791_() == Rarity.COMMON, "The stick's rarity was not put back");
		h.m_177412_();
	}
	/** A rarity none of the known ones, as another mod would add it. */
	private static Rarity moddedRarity() {
		// Rarity.create extends the enum at runtime, and a second call with the same name would
		// add another constant, so the value is made once and kept for the whole run.
		if(moddedRarity == null) moddedRarity = Rarity.create("ZENROVEL_TEST", ChatFormatting.DARK_RED);
		return moddedRarity;
	}
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_census_keeps", m_177042_ = 100)
    public static void censusScoreKeepsWhileAway(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        // Zero inhabited time lets the census score the place without waiting for chunk age.
        SZConfig.testCensusInhabited = 0L;
        bedlessBase(h);

        ServerPlayer p = NestTestKit.player(h, 7, 7);
        RaidTestKit.dwell(h, p.m_20148_(), 7, 7, 15);
        HomeRegistry homes = NestManager.data(level).homes;
        RaidScouting.Census first = RaidScouting.survey(level, p, false).census();
        HomeRegistry.Cluster place = homes.get(p.m_20148_()).clusters.get(0);
        h.m_246336_(first.score() >= 8
                        && place.score == first.score() && place.isHome(),
                "The first census did not make a home: " + first);

        // Three days of samples far away must not drop the place as a home.
        long now = level.m_46468_() / 24000L;
        BlockPos base = homes.basesOf(p.m_20148_()).get(0);
        for (int d = 1; d <= 3; d++) {
            for (int i = 0; i < 20; i++) {
                // Samples 1000 blocks east build up elsewhere but must not lower this cluster's
                // weight below 10 or its score.
                homes.sample(p.m_20148_(), base.m_123341_() + 1000.5, base.m_123343_() + 0.5, now + d);
            }
        }
        h.m_246336_(place.score == first.score() && place.weight >= 10.0
                        && place.isHome() && homes.basesOf(p.m_20148_()).contains(base),
                "Three days away, the base is no home any more: weight " + place.weight
                        + ", score " + place.score);
        // A gate 100 blocks east is close enough to the base that the site rules refuse it.
        BlockPos gate = base.m_7918_(100, 0, 0);
        h.m_246336_(SiteRules.distances(level, gate,
                        SiteRules.envelope(gate, Direction.NORTH), true).contains("base_near"),
                "A gate 100 blocks from the bed-less base was allowed");

        // A newer census with a lower score replaces the older one, with its day.
        homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(), p.m_146904_(), true, 5, 12, now + 3);
        h.m_246336_(place.score == 5 && place.scoreDay == now + 3 && !place.isHome()
                        && !homes.basesOf(p.m_20148_()).contains(base),
                "A lower score did not replace the higher one: the place " + place.score
                        + ", home " + place.isHome());

        // A census 40 blocks below leaves the place alone; one 40 blocks above that saw more
        // takes it, height included.
        int high = place.y;
        // A census 40 blocks below with a lower score must not move the place's height or replace
        // its newer result.
        homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(), high - 40, true, 1, 8, now + 4);
        h.m_246336_(place.score == 5 && place.scoreDay == now + 3 && place.y == high,
                "A census 40 blocks under the base changed it: score " + place.score
                        + ", height " + place.y + " (was " + high + ")");
        // A higher score from 40 blocks above wins and moves both the score's height and the
        // place's height.
        homes.census(p.m_20148_(), p.m_20185_(), p.m_20189_(), high + 40, true, 9, 8, now + 5);
        h.m_246336_(place.score == 9 && place.scoreDay == now + 5
                        && place.scoreY == high + 40 && place.y == high + 40,
                "A census 40 blocks up that saw more did not take the place: score "
                        + place.score + ", height " + place.y);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_scouting_off", m_177042_ = 100)
    public static void scoutingOffIsOneEightOne(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        SZConfig.testCensusInhabited = 0L;
        SZConfig.testCensusWitness = true;
        bedlessBase(h);
        Nest n = RaidTestKit.dataNest(h, 150);
        ServerPlayer p = NestTestKit.player(h, 7, 7);
        UUID id = p.m_20148_();
        HomeRegistry homes = NestManager.data(level).homes;
        RaidTestKit.dwell(h, id, 7, 7, 15);
        HomeRegistry.Cluster near = homes.get(id).clusters.get(0);
        long now = level.m_46468_() / 24000L;
        // A fresh score of 9 for today stands in for a census, so with scouting on the near place
        // counts as a home without a tick.
        near.score = 9;
        near.scoreDay = now;

        // A second cluster 500 blocks away.
        BlockPos here = p.m_20183_();
        // Thirty-five samples 500 blocks away form a second cluster; its height is set by hand
        // because sampling gives only x and z.
        for (int i = 0; i < 35; i++) {
            homes.sample(id, here.m_123341_() + 500.5, here.m_123343_() + 0.5, now);
        }
        HomeRegistry.Cluster far = homes.get(id).clusters.get(1);
        far.y = p.m_146904_();

        // The player's slot in the scouting cycle
        long slot = (id.hashCode() & 0x7fffffff) % 1200;

        // With scouting off only the 1.8.1 bases count: the bed-less place is no home.
        SZConfig.testRaidScouting = false;
        List<BlockPos> bases = homes.basesOf(id);
        // With scouting off only the far cluster, whose height was set to the player's, counts as
        // a base, and the player is not at home.
        h.m_246336_(!near.isHome() && far.isHome() && bases.size() == 1
                        && bases.get(0).m_123342_() == 64 && !homes.isHome(level, id),
                "scouting = false: the bases should be 1.8.1's: " + bases);

        RaidScouting.tick(level, slot); // the player's turn comes and does nothing
        // Integer.MIN_VALUE as the place's height means no census has set it; with scouting off
        // the tick must leave it and the nest's targets untouched.
        h.m_246336_(near.y == Integer.MIN_VALUE && near.scoreDay == now && near.score == 9
                        && n.memory.targets.isEmpty(),
                "scouting = false: a census ran (the place's height "
                        + near.y + ") or a base was reported");

        // On again: the same player's turn does its census, and a zombie may tell it.
        SZConfig.testRaidScouting = null;
        h.m_246336_(near.isHome() && homes.basesOf(id).size() == 2
                        && homes.basesOf(id).get(1).m_123342_() == p.m_146904_()
                        && homes.isHome(level, id),
                "scouting on: the bed-less place is not a home: " + homes.basesOf(id));
        RaidScouting.tick(level, slot);
        h.m_246336_(near.y == p.m_146904_() && near.score >= 8
                        && n.memory.targets.size() == 1,
                "scouting on: the census at the player's turn did not run or report: height "
                        + near.y + ", targets " + n.memory.targets.size());

        // A census that throws must not escape the tick, and the player's census backs off.
        BlockPos bad = RaidTestKit.chest(h, 5, 12, ItemStack.f_41583_);
        ChestBlockEntity be = (ChestBlockEntity) level.m_7702_(bad);
        // The chest's item list is read and set by reflection so a census that reads this chest
        // hits a null and throws inside the tick.
        Field f = ObfuscationReflectionHelper.findField(ChestBlockEntity.class, "f_59073_");
        // Score 0 and yesterday's day make the census due, so the tick at the player's slot does
        // try to run it.
        near.score = 0;
        near.scoreDay = now - 1;
        Throwable broke = null;
        Object save = null;
        // The saved field is put back in finally whether or not the tick threw, so later steps and
        // tests see a working chest; a failure to restore is reported like a thrown tick.
        try {
            save = f.get(be);
            f.set(be, null);
            RaidScouting.tick(level, slot);
        } catch (Throwable t) {
            broke = t;
        } finally {
            try {
                if (save != null) {
                    f.set(be, save);
                }
            } catch (IllegalAccessException e) {
                broke = e;
            }
        }
        h.m_246336_(broke == null, "A census that threw left the server's tick: " + broke);
        // The failed census must leave the score and day exactly as set before it, so nothing
        // half-written survives the throw.
        h.m_246336_(RaidScouting.backedOff(id, slot) && near.score == 0 && near.scoreDay == now - 1,
                "The failed census: skipped " + RaidScouting.backedOff(id, slot)
                        + ", the place's score " + near.score);
        // One cycle later the player is still backed off, so the score must stay at the 0 set
        // before the failure.
        RaidScouting.tick(level, slot + 1200L); // the player's next turn
        h.m_246336_(near.score == 0,
                "The player's census was taken again at their next turn after it failed: score "
                        + near.score);
        // At slot + 6000, five cycles after the failure, the census runs again and resets the
        // score and its day.
        RaidScouting.tick(level, slot + 6000L); // the pause has run
        h.m_246336_(near.score >= 8 && near.scoreDay == now
                        && !RaidScouting.backedOff(id, slot + 6000L),
                "The player's census was not taken again after the pause: score " + near.score);
        h.m_177412_();
    }

    // A smart zombie that sees the base at night tells the nearest nest.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_witness", m_177042_ = 100)
    public static void witnessTellsTheNearestNest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest near = RaidTestKit.dataNest(h, 150);
            Nest far = RaidTestKit.dataNest(h, 250);
            ServerPlayer p = RaidTestKit.owner(h, 7, 7);
            RaidTestKit.chest(h, 3, 3, new ItemStack(Items.f_42415_, 3)); // the site looks home

            RaidScouting.Survey alone = RaidScouting.survey(level, p, false);
            h.m_246336_(alone.home() && !alone.witness() && near.memory.targets.isEmpty()
                            && far.memory.targets.isEmpty(),
                    "Nobody saw the base, yet a nest learned it");

            // Of the smart zombies with a nest, the nearer may tell: nest 150 -- not 250.
            Zombie witness = h.m_177168_(EntityType.f_20501_, 13, 2, 13);
            h.m_246336_(ZombieMind.get(witness) != null, "The witness is not a smart zombie");
            RaidScouting.Survey seen = RaidScouting.survey(level, p, false);
            h.m_246336_(seen.witness() && seen.nest() == near.id
                            && near.memory.targets.size() == 1 && far.memory.targets.isEmpty(),
                    "Only the nearer nest should learn the base: near "
                            + near.memory.targets.size() + ", far " + far.memory.targets.size());
            NestMemory.TargetMemory t = near.memory.targets.get(0);
            // The census target takes the height of the census centre, not the plain ground height
            // 64.
            h.m_246336_(t.pos.m_123342_() == seen.census().centre().m_123342_()
                            && t.pos.m_123342_() != 64
                            && t.owners.equals(List.of(p.m_20148_())) && t.wealth > 0
                            && "census".equals(t.src),
                    "The target: " + t.pos + " owners " + t.owners + " wealth " + t.wealth);

            // A young nearer nest does not keep the base from a farther nest that can raid.
            near.memory.targets.clear();
            int nearStage = near.stage;
            int farStage = far.stage;
            // A stage-1 nearer nest still learns the base, but the stage-2 farther nest learns it
            // too.
            near.stage = 1;
            far.stage = 2;
            RaidScouting.Survey both = RaidScouting.survey(level, p, false);
            h.m_246336_(both.nest() == near.id && near.memory.targets.size() == 1
                            && far.memory.targets.size() == 1,
                    "A young nearer nest kept the base from the one that can raid: near "
                            + near.memory.targets.size() + ", far " + far.memory.targets.size());
            far.memory.targets.clear();
            near.stage = nearStage;
            far.stage = farStage;

            // By day a zombie sees nothing: it does not tell.
            near.memory.targets.clear();
            // Time 6000 is midday, when a witness sees nothing.
            NestTestKit.time(h, 6000);
            RaidScouting.Survey day = RaidScouting.survey(level, p, false);
            h.m_246336_(!day.witness() && near.memory.targets.isEmpty()
                            && far.memory.targets.isEmpty(),
                    "A base was reported by day");
            h.m_177412_();
        });
    }

    // Thieves and the survivors of a blood moon report bases too.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_reports", m_177042_ = 200)
    public static void thievesAndSurvivorsReportBases(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.dataNest(h, 150);
            ServerPlayer p = RaidTestKit.owner(h, 7, 7);
            BlockPos base = p.m_20183_();
            ItemStack diamond = new ItemStack(Items.f_42415_, 2);
            BlockPos home = RaidTestKit.chest(h, 4, 4, diamond.m_41777_()); // the site looks home

            // The thief remembers the chest it stole from, and saves it.
            GrieferZombie g = h.m_177168_(ModEntities.GRIEFER.get(), 5, 2, 5);
            steal(g, home);
            h.m_246336_(ItemStack.m_41728_(g.m_21205_(), diamond) && home.equals(g.lootFrom),
                    "The Griefer did not steal the diamond: " + g.m_21205_() + " from " + g.lootFrom);
            // The saved tag must hold the stolen-from position packed as a long.
            CompoundTag tag = g.m_20240_(new CompoundTag());
            h.m_246336_(tag.m_128454_("LootFrom") == home.m_121878_(),
                    "The Griefer does not save where it stole");

            h.m_246336_(NestThieves.deliverOutOfSight(level, n, g), "The Griefer could not deliver");
            h.m_246336_(n.memory.targets.size() == 1, "The thief's nest did not learn the base");
            NestMemory.TargetMemory t = n.memory.targets.get(0);
            h.m_246336_(t.pos.equals(base) && "theft".equals(t.src)
                            && t.wealth == Loot.value(diamond)
                            && t.owners.equals(List.of(p.m_20148_())),
                    "The thief's report: " + t.pos + " " + t.src + " " + t.wealth + " " + t.owners);

            // A second thief of the nest steals but is killed before it delivers.
            n.memory.targets.clear();
            GrieferZombie g2 = h.m_177168_(ModEntities.GRIEFER.get(), 9, 2, 5);
            // The second thief is linked to the nest as a thief so its delivery would count.
            NestPopulation.link(level, n, g2, Job.THIEF, true);
            RaidTestKit.chest(h, 4, 4, diamond.m_41777_()); // refill the chest
            steal(g2, home);
            h.m_246336_(NestPopulation.linkOf(g2, n.id) != null && home.equals(g2.lootFrom)
                    && !g2.m_21205_().m_41619_(), "The second thief is not the nest's, or stole nothing");

            // A killed thief does not report the home: no loot reaching the nest.
            g2.m_6074_();
            h.m_246336_(!g2.m_6084_() && n.memory.targets.isEmpty(),
                    "A killed thief reported the base");

            // A survivor taken in at blood moon dawn reports the base.
            Zombie survivor = NestTestKit.waveZombie(h, 9, 9, p);
            NestRecruiting.onBloodMoonDawn(level, List.of(survivor.m_20148_()));
            // Survivors are processed on later ticks; the queue emptying shows the survivor was
            // looked at before the report is checked.
            h.m_177425_().m_177552_(() -> h.m_246336_(NestRecruiting.survivorsQueued() == 0,
                    "The survivor was not looked at")).m_177562_(() -> {
                h.m_246336_(NestTestKit.link(survivor) != null
                                && n.memory.targets.size() == 1,
                        "The survivor's nest did not learn the base: " + n.memory.targets.size());
                NestMemory.TargetMemory s = n.memory.targets.get(0);
                h.m_246336_(s.pos.equals(base) && "survivor".equals(s.src)
                                && s.wealth == 60
                                && s.owners.equals(List.of(p.m_20148_())),
                        "The survivor's report: " + s.pos + " " + s.src + " " + s.wealth);
            }).m_177543_();
        });
    }

    // How targets merge, grow dangerous and are forgotten -- and the one limit on the memory:
    // a nest remembers at most 16 bases, and a new one only replaces a stale one.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_targets", m_177042_ = 100)
    public static void targetsMergeCapDecayAndForget(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        Nest n = RaidTestKit.dataNest(h, 150);
        long now = level.m_46468_() / 24000L;
        UUID ownerA = UUID.randomUUID();
        UUID ownerB = UUID.randomUUID();
        BlockPos p = new BlockPos(1000, 70, 1000);

        // Two reports within 48 blocks merge into one target.
        RaidScouting.note(level, n, p, List.of(ownerA), 100, 9, 20, "census", now);
        NestMemory.TargetMemory t = RaidScouting.note(level, n, p.m_7918_(20, 2, 10), List.of(ownerB), 60, 0, 0,
                "census", now + 1L);
        h.m_246336_(n.memory.targets.size() == 1 && t == n.memory.targets.get(0)
                        && t.pos.equals(new BlockPos(1010, 72, 1005)) && t.owners.equals(List.of(ownerB, ownerA))
                        && t.wealth == 80 && t.seenDay == now + 1L && t.score == 9 && t.extent == 20,
                "A report within 48 did not merge: " + t.pos + " " + t.owners + " wealth " + t.wealth
                        + " score " + t.score);
        // A theft raises wealth to the larger value, 90, instead of averaging.
        RaidScouting.note(level, n, p, List.of(ownerA), 90, 0, 0, "theft", now + 1L);
        h.m_246336_(t.wealth == 90, "A theft's wealth should merge by max: " + t.wealth);
        // Wealth -1 means unknown, so the survivor's report leaves 90 and adds no duplicate owner.
        RaidScouting.note(level, n, p, List.of(ownerA), -1, 0, 0, "survivor", now + 1L);
        h.m_246336_(t.wealth == 90 && t.owners.size() == 2,
                "A survivor's report changed the wealth: " + t.wealth);

        // Deaths near the base make it dangerous; the danger fades with the days.
        RaidScouting.reporting();
        NestEvents.onResidentLost(n, UUID.randomUUID(), t.pos.m_7918_(30, 0, 0), null);
        NestEvents.onResidentLost(n, UUID.randomUUID(), t.pos.m_7918_(30, 0, 0), null);
        // A death 70 blocks away is outside the danger radius; the two at 30 blocks count, giving
        // danger 2, lower by 1 every 3 days.
        NestEvents.onResidentLost(n, UUID.randomUUID(), t.pos.m_7918_(70, 0, 0), null);
        h.m_246336_(t.danger == 2 && t.dangerDay == now && t.dangerEff(now + 3L) == 1
                        && t.dangerEff(now + 6L) == 0,
                "Two deaths near the base: danger " + t.danger + " (day " + t.dangerDay
                        + "), read 1 lower per 3 days");

        // Sixteen bases fill the memory; the fourth is the poorest.
        n.memory.targets.clear();
        for (int i = 0; i < 16; i++) {
            // Bases 200 blocks apart never merge; the one at index 3 has wealth 1 so it is the
            // poorest.
            RaidScouting.note(level, n, p.m_7918_(200 * i, 0, 0), List.of(ownerA), i == 3 ? 1 : 1000, 9, 20,
                    "census", now);
        }
        BlockPos poorest = n.memory.targets.get(3).pos;
        BlockPos newcomer = p.m_7918_(0, 0, 5000);
        // Five days on nothing is stale, so a 17th base is refused and null returned.
        h.m_246336_(RaidScouting.note(level, n, newcomer, List.of(ownerB), 500, 9, 20, "census", now + 5L) == null
                        && n.memory.targets.size() == 16,
                "A 17th base was kept though none was stale");
        // At twelve days every base is stale, and the poorest one gives way to the newcomer.
        NestMemory.TargetMemory replaced = RaidScouting.note(level, n, newcomer, List.of(ownerB), 500, 9, 20,
                "census", now + 12L);
        h.m_246336_(replaced != null && n.memory.targets.size() == 16
                        && n.memory.targets.stream().noneMatch(x -> x.pos.equals(poorest))
                        && n.memory.targets.stream().anyMatch(x -> x.pos.equals(newcomer)),
                "The 17th did not replace the worst stale base");

        // A base without owners is forgotten at once; the others once they are long unseen.
        n.memory.targets.get(0).owners.clear();
        // An ownerless base goes at once, while others under 31 days unseen stay.
        int forgotNow = RaidScouting.forget(n, now + 30L);
        h.m_246336_(forgotNow == 1 && n.memory.targets.size() == 15,
                "An ownerless base was not forgotten: " + forgotNow);
        // At 31 days the 14 bases last seen on day now are forgotten; only the newcomer, seen on
        // now + 12, remains.
        int forgotLater = RaidScouting.forget(n, now + 31L);
        h.m_246336_(n.memory.targets.size() == 1 && n.memory.targets.get(0).pos.equals(newcomer)
                        && forgotLater == 14,
                "Bases not seen for 31 days were kept: " + n.memory.targets.size());
        h.m_177412_();
    }

    // A lived-in place without a bed keeps nests away once its census scores it as a home.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_home_found", m_177042_ = 100)
    public static void bedlessHomeKeepsNestsAway(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        UUID dweller = UUID.randomUUID();
        RaidTestKit.dwell(h, dweller, 7, 7, 10);
        HomeRegistry homes = NestManager.data(level).homes;
        HomeRegistry.Cluster place = homes.get(dweller).clusters.get(0);
        BlockPos gate = BlockPos.m_274561_(place.x, h.m_177449_(new BlockPos(7, 2, 7)).m_123342_(), place.z)
                .m_7918_(100, 0, 0);
        BoundingBox claim = SiteRules.envelope(gate, Direction.NORTH);
        // Before any census the bed-less place is no home, so the gate is allowed.
        h.m_277053_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "Without its census the place kept a nest away (1.8.1: not a home)");

        place.score = 9;
        place.scoreDay = level.m_46468_() / 24000L;
        h.m_246336_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "A bed-less lived-in base did not keep a nest 100 blocks away");

        // With scouting off the census score no longer makes the place a home.
        SZConfig.testRaidScouting = false;
        h.m_277053_(SiteRules.distances(level, gate, claim, true).contains("base_near"),
                "scouting = false: the block rule still kept the nest away");
        h.m_177412_();
    }

    /**
     * The raid scout, targets and forget commands: scouting tells a nest about a
     * base, targets lists what a nest knows, and forget drops one base by index,
     * all of them, or the only one. A flying player's scout neither moves his
     * place nor tells a nest, and scouting switched off is refused.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cmd_scout", m_177042_ = 100)
    public static void raidScoutTargetsForgetCommands(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        bedlessBase(h);
        Nest n = RaidTestKit.dataNest(h, 150);
        ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
        String scout = "zenrovel raid scout @p[distance=..128]";
        NestTestKit.CommandRun run = NestTestKit.command(h, scout);
        h.m_246336_(run.has("zenrovel.command.raid.scout")
                && n.memory.targets.size() == 1,
                "raid scout: " + run.said() + ", targets " + n.memory.targets.size());
        run = NestTestKit.command(h, "zenrovel raid targets " + n.id);
        h.m_246336_(run.result() == 1 && run.has("zenrovel.command.raid.targets.line")
                && run.has("zenrovel.command.raid.targets.home"),
                "raid targets: " + run.said());
        h.m_246336_(NestTestKit.command(h, "zenrovel raid targets 99999")
                .has("zenrovel.command.nest.unknown"), "raid targets of no nest");
        // Index 5 is past the single known base, so the forget is refused and the target stays.
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id + " 5");
        h.m_246336_(run.has("zenrovel.command.raid.forget.index")
                && n.memory.targets.size() == 1,
                "raid forget of no such base: " + run.said());
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id + " 1");
        h.m_246336_(run.has("zenrovel.command.raid.forget")
                && n.memory.targets.isEmpty(),
                "raid forget 1: " + run.said());
        h.m_246336_(NestTestKit.command(h, "zenrovel raid targets " + n.id)
                .has("zenrovel.command.raid.targets.none"), "raid targets of none");
        NestTestKit.command(h, scout);
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id + " all");
        h.m_246336_(run.has("zenrovel.command.raid.forget")
                && n.memory.targets.isEmpty(),
                "raid forget all: " + run.said());
        // Done without naming a base, where there is only one.
        NestTestKit.command(h, scout);
        // With no index the command forgets the only base; this relies on exactly one target after
        // the scout above.
        run = NestTestKit.command(h, "zenrovel raid forget " + n.id);
        h.m_246336_(run.has("zenrovel.command.raid.forget")
                && n.memory.targets.isEmpty(),
                "raid forget: " + run.said());
        // The owner gets a home place; a scout of him while flying must leave that
        // place unscored and tell no nest.
        SZConfig.testCensusInhabited = 0;
        RaidTestKit.dwell(h, owner.m_20148_(), 7, 7, 10);
        HomeRegistry.Cluster place = NestManager.data(level).homes.get(owner.m_20148_()).clusters.get(0);
        owner.m_150110_().f_35935_ = true;
        run = NestTestKit.command(h, scout);
        // Integer.MIN_VALUE height and score day -1 mark a place never scored; a flying scout must
        // leave both as they are.
        h.m_246336_(run.has("zenrovel.command.raid.scout")
                && place.y == Integer.MIN_VALUE && place.scoreDay == -1 && n.memory.targets.isEmpty(),
                "raid scout of a flying player changed his place (height " + place.y
                        + ", score day " + place.scoreDay + ") or told a nest (" + n.memory.targets.size() + ")");
        owner.m_150110_().f_35935_ = false;
        NestTestKit.command(h, scout);
        // On foot the scout records the owner's block height and a score day, and tells the nest.
        h.m_246336_(place.y == owner.m_146904_() && place.scoreDay >= 0
                && n.memory.targets.size() == 1,
                "raid scout on foot: height " + place.y + ", score day " + place.scoreDay
                        + ", targets " + n.memory.targets.size());
        // Scouting switched off.
        SZConfig.testRaidScouting = false;
        h.m_246336_(NestTestKit.command(h, scout)
                .has("zenrovel.command.raid.scout.off"), "raid scout with scouting off");
        h.m_177412_();
    }

    /** The muster's knobs off: it happens any time of day, and on paper. */
    private static void paper() {
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidTicksPerBlock = 0;
    }

    /**
     * A raid musters on paper: the sleepers join the party as raiders, the
     * reserved kinds come off the virtual counts, the nest's and the target's
     * records are written, and nothing is made, the population is unchanged and
     * nobody is told, up to the camp.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_muster", m_177042_ = 100)
    public static void raidMustersOnPaperInSilence(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42425_, Job.FORAGER, -1);
            RaidTestKit.Ear owner = RaidTestKit.ear(h, 7, 7);
            RaidTestKit.Ear neighbour = RaidTestKit.ear(h, 3, 12, false);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            int population = NestManager.population(level, n);
            int simPopulation = NestSim.population(n, SimEnv.of(level));
            int sleepers = bank.sleepers.size();
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            // A game day is 24000 ticks, so this is the day number the nest and target records
            // must hold after the muster.
            long day = level.m_46468_() / 24000L;

            Raid r = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(r != null && bank.raid == r, "No muster: " + n.raidWhy);
            // The sleepers joined the party: raiders without a burrow, held until
            // the raid's hold, tagged with the raid.
            List<NestBank.Sleeper> out = RaidTestKit.members(level, n, r.id);
            h.m_246336_(out.size() == 2
                    && out.stream().allMatch(s -> s.job == Job.RAIDER && s.burrow == -1
                            && s.availableAt == r.hold
                            && ("raider/" + r.id).equals(RaidTestKit.tagOf(s)))
                    && r.hold > level.m_46467_(),
                    "The sleepers out: " + out.stream()
                            .map(s -> s.job + " burrow " + s.burrow + " due " + s.availableAt
                                    + " tag " + RaidTestKit.tagOf(s)).toList()
                            + ", hold " + r.hold);
            // Size is sleepers plus reserves, so two banked sleepers and two reserved virtual
            // kinds give 4.
            h.m_246336_(r.members.size() == 2 && r.reserve.size() == 2 && r.size == 4,
                    "The party: " + r.members.size() + " sleepers, " + r.reserve
                            + " reserved, size " + r.size);
            // The reserved kinds are taken off the virtual counts.
            Object2IntOpenHashMap<String> expected = new Object2IntOpenHashMap<>(virtual);
            // Each reserved raider takes one off its home kind; for example a virtual count of 3
            // normal zombies with 2 reserved of that kind leaves 1.
            r.reserve.forEach(k -> expected.addTo(k.homeKind(), -1));
            // Counts that reach zero or below are dropped, since the nest's map holds only
            // positive counts; without this the equals check would fail on a zero entry the nest
            // leaves out.
            expected.object2IntEntrySet().removeIf(e -> e.getIntValue() <= 0);
            h.m_246336_(n.virtual.equals(expected),
                    "The reserved kinds are still virtual: " + virtual
                            + " -> " + n.virtual + ", reserve " + r.reserve);
            // Nothing was made: no sleeper, no resident, and the population is
            // unchanged.
            h.m_246336_(bank.sleepers.size() == sleepers && level.m_6443_(Mob.class,
                            new AABB(h.m_177449_(BlockPos.f_121853_)).m_82400_(64),
                            m -> NestPopulation.linkOf(m, n.id) != null).isEmpty(),
                    "A sleeper or a resident was made for the raid");
            h.m_246336_(NestManager.population(level, n) == population
                            && NestSim.population(n, SimEnv.of(level)) == simPopulation,
                    "The population changed: " + population + " -> " + NestManager.population(level, n)
                            + ", sim " + simPopulation + " -> " + NestSim.population(n, SimEnv.of(level)));
            // The nest's and the target's raid records.
            h.m_246336_(n.memory.decided == day && n.memory.lastRaidDay == day
                            && t.raids == 1 && t.lastRaid == day,
                    "The books: decided " + n.memory.decided + ", last raid " + n.memory.lastRaidDay
                            + ", the base's raids " + t.raids);
            // Stepping to the departure puts the raid in camp, and nobody is told.
            RaidTestKit.step(h, n, r.depart);
            h.m_246336_(r.stage == RaidStage.CAMP && bank.raid == r, "Not in camp: " + r.stage);
            h.m_246336_(owner.said.isEmpty() && neighbour.said.isEmpty(),
                    "Somebody was told: " + owner.said + " " + neighbour.said);
            h.m_177412_();
        });
    }

    /**
     * Raid members asleep at home never come out, never stay queued to wake and
     * never take a burrow, however often the burrows are woken and the alarms
     * sound; a member queued by hand is dropped from the queue and stays a raider.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_no_hatch", m_177042_ = 600)
    public static void raidMembersNeverHatchAtHome(GameTestHelper h) {
        setup(h);
        paper();
        Nest n = NestTestKit.hotMini(h, 2);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestLayout layout = NestManager.layout(n);
            NestBank bank = NestManager.bank(level, n);
            UUID a = NestTestKit.sleeper(h, n, null, Job.FORAGER, 0);
            UUID b = NestTestKit.sleeper(h, n, null, Job.FORAGER, 1);
            // Virtual zombies on the books besides the two sleepers.
            n.virtual.put("minecraft:zombie#normal", 3);
            BlockPos burrow = layout.anchors().burrows.get(0).pos();
            ServerPlayer owner = NestTestKit.player(h, 2, 2);
            owner.m_6027_(burrow.m_123341_() + 0.5, burrow.m_123342_() + 1.0, burrow.m_123343_() + 0.5);
            NestManager.data(level).homes.respawn(owner.m_20148_(), owner.m_20183_(), level.m_46468_() / 24000L);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, owner.m_20183_(), new UUID[]{owner.m_20148_()});
            // Wake the burrows and sound the heart alarm, so both sleepers are queued.
            NestPopulation.wakeNear(level, n, Vec3.m_82512_(burrow), 16, 8);
            NestPopulation.alarm(level, n, NestPopulation.Alarm.HEART,
                    Vec3.m_82512_(n.heart != null ? n.heart : n.gate()), null);
            h.m_246336_(n.wakeQueue.contains(a) && n.wakeQueue.contains(b) && !n.wakeBurrows.isEmpty(),
                    "Nobody was queued before the muster: " + n.wakeQueue + " " + n.wakeBurrows);
            Raid r = RaidTestKit.paperRaid(h, n, t);
            // Depart far past the run, so the members stay asleep at home through
            // every check.
            r.depart = level.m_46467_() + 100_000;
            Set<UUID> members = new HashSet<>();
            r.members.forEach(m -> members.add(m.uuid()));
            h.m_246336_(members.contains(a) && members.contains(b) && !r.reserve.isEmpty(),
                    "The party: " + r.members + " " + r.reserve);
            // Set once a member has been queued by hand.
            boolean[] queued = {false};
            // Runs every tick until the test ends, so a member waking or taking a burrow at any
            // moment fails the test, not just at the end.
            h.m_177423_(() -> {
                h.m_246336_(bank.raid == r, "The raid ended: " + NestTestKit.describe(h, n));
                for (Mob mob : NestTestKit.residents(level, n)) {
                    NestLink link = NestTestKit.link(mob);
                    // A resident that is a member or carries the raider job means a raid member
                    // hatched at home.
                    h.m_277053_(members.contains(mob.m_20148_())
                                    || (link != null && link.job == Job.RAIDER),
                            "A raider came out at home: " + NestTestKit.describe(h, n));
                }
                for (UUID m : members) {
                    h.m_246336_(level.m_8791_(m) == null
                                    && (!n.wakeQueue.contains(m) || (queued[0] && m.equals(a))),
                            "A member is out, or queued: " + NestTestKit.describe(h, n));
                }
                for (NestBank.Sleeper s : bank.sleepers) {
                    // A banked member must keep burrow -1 and the raid's id; losing either means
                    // it was released back to the nest.
                    h.m_277053_(members.contains(s.uuid)
                                    && (s.burrow != -1 || s.raid != r.id),
                            "A member took a burrow: " + NestTestKit.describe(h, n));
                }
                // No virtual count goes below zero.
                for (int v : n.virtual.values()) h.m_246336_(v >= 0,
                        "A virtual count went below 0: " + n.virtual);
            });
            // Every 20 ticks, wake every burrow and sound every alarm.
            for (int k = 20; k <= 400; k += 20)
                h.m_177306_(k, () -> {
                    for (Anchors.Burrow each : layout.anchors().burrows)
                        NestPopulation.wakeNear(level, n, Vec3.m_82512_(each.pos()), 4, 4);
                    Vec3 heart = Vec3.m_82512_(n.heart != null ? n.heart : n.gate());
                    for (NestPopulation.Alarm alarm : NestPopulation.Alarm.values())
                        NestPopulation.alarm(level, n, alarm, heart, null);
                });
            // A member queued by hand once its hold is over is dropped from the
            // queue and stays a raider.
            h.m_177306_(410, () -> {
                // Ends the hold now so the hand-queued member is otherwise eligible to wake; only
                // its raid membership should keep it asleep.
                sleeper(bank, a).availableAt = level.m_46467_();
                n.wakeQueue.add(a);
                queued[0] = true;
            });
            // Ninety ticks after the hand queueing, enough for the wake queue to be processed at
            // least once.
            h.m_177306_(500, () -> {
                NestBank.Sleeper s = sleeper(bank, a);
                h.m_246336_(!n.wakeQueue.contains(a) && s.raid == r.id
                                && s.job == Job.RAIDER && s.burrow == -1,
                        "The member queued by hand: still queued " + n.wakeQueue.contains(a)
                                + ", raid " + s.raid + ", " + s.job);
                h.m_177412_();
            });
        });
    }

    /**
     * On paper a raid of reserves only finalises no spawn and loads no chunk; it
     * goes to camp, ends at dawn, and its reserved kinds are back in the virtual
     * counts.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_no_finalise", m_177042_ = 100)
    public static void raidReservesAreNeverFinalisedOnPaper(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Far enough away that the nest's gate chunk is not loaded.
            Nest n = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            // The check on an unloaded gate is the point of the test: a raid that needed the
            // gate's chunk would have to load it, and the chunk count below would change.
            h.m_277053_(NestAccess.loaded(level, n.gate()), "The far nest's gate chunk is loaded");
            // The target's owner is absent.
            RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)});
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            List<BlockPos> finalised = new ArrayList<>();
            // Records every spawn finalised while the raid runs; on paper this list must stay
            // empty, so any entry shows a mob was really made.
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> finalised
                    .add(BlockPos.m_274561_(e.getX(), e.getY(), e.getZ()));
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, MobSpawnEvent.FinalizeSpawn.class,
                    listener);
            // Taken before the muster so any chunk the raid loads, even one unloaded again before
            // the end, shows as a changed count only if it is still held; the comparison is
            // against this snapshot.
            int chunks = RaidTestKit.loadedChunks(level);
            Raid r;
            try {
                r = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r != null && r.reserve.size() == 4 && r.members.isEmpty(),
                        "The founders did not go: " + (r != null ? r.reserve : n.raidWhy));
                // Step to the departure, into the camp.
                RaidTestKit.step(h, n, r.depart);
                h.m_246336_(r.stage == RaidStage.CAMP, "Not in camp: " + r.stage);
                // Move the clock on towards dawn and step the raid to its end.
                NestTestKit.time(h, 21800);
                RaidTestKit.step(h, n, level.m_46467_());
            } finally {
                // Unregistered in finally so a failed assertion inside the try does not leave the
                // listener on the global event bus, where it would record spawns from later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
                NestTestKit.time(h, 18000);
            }
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(NestManager.bank(level, n).raid == null && last.id() == r.id
                            && last.end() == RaidEnd.DAWN && last.outcome() == RaidOutcome.ABORTED,
                    "The raid did not end at dawn: " + last);
            // Not one thing was made on paper.
            h.m_246336_(finalised.isEmpty(),
                    "Something was made and finalised on paper at " + finalised);
            h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                    "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
            // The reserved kinds are back in the virtual counts.
            h.m_246336_(n.virtual.equals(virtual),
                    "The reserved kinds are not back: " + virtual + " -> " + n.virtual);
            h.m_177412_();
        });
    }

    /**
     * A raid musters only while its owner is home: in survival, near his base, in
     * the overworld and online. A visitor at the base does not stand in for him.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_owner", m_177042_ = 100)
    public static void raidNeedsItsOwnerHome(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            GameProfile profile = owner.m_36316_();
            BlockPos home = owner.m_20183_();
            RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});

            BiConsumer<String, String> none = (what, why) -> {
                Raid r1 = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r1 == null && bank.raid == null && why.equals(n.raidWhy),
                        what + ": " + (r1 != null ? "a muster" : n.raidWhy));
            };
            // An owner in creative or spectator mode does not count.
            owner.m_143403_(GameType.CREATIVE);
            none.accept("The owner in creative", "owner");
            owner.m_143403_(GameType.SPECTATOR);
            none.accept("The owner a spectator", "owner");
            owner.m_143403_(GameType.SURVIVAL);

            // Too far from his base.
            owner.m_6027_(home.m_123341_() + 70.5, home.m_123342_(), home.m_123343_() + 0.5);
            none.accept("The owner 70 blocks away", "owner");

            // A visitor at the base does not stand in for the owner.
            NestTestKit.player(h, 7, 7);
            none.accept("A visitor at the base", "owner");

            // Nor does the owner in the Nether, or logged out.
            ServerPlayer nether = RaidTestKit.toNether(h, owner);
            none.accept("The owner in the Nether", "owner");
            RaidTestKit.logout(h, nether);
            none.accept("The owner logged out", "owner");
            // Rejoins with the saved profile so the same UUID is the owner again, and the muster
            // must now go.
            RaidTestKit.rejoin(h, profile, 7, 7);

            Raid r = RaidDirector.check(level, n, level.m_46467_());
            // The raid's owners are exactly the one target owner, not the visitor also at the
            // base.
            h.m_246336_(r != null && bank.raid == r && r.owners.equals(List.of(profile.getId())),
                    "The owner home: no muster (" + n.raidWhy + ")");
            h.m_177412_();
        });
    }

    /**
     * One owner is raided by one nest at a time, and the raids at once are capped
     * by testRaidMaxConcurrent; an owner's logout ends only his own raid and
     * leaves the other raid's zone as it was.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_locks", m_177042_ = 300)
    public static void raidLocksOneBaseOneOwner(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest west = RaidTestKit.raidNest(h, -150, 0, NestTemp.COLD);
            Nest east = RaidTestKit.raidNest(h, 200, 0, NestTemp.COLD);
            Nest young = RaidTestKit.raidNest(h, -100, 0, NestTemp.COLD);
            // A nest at stage 1 sits between the other two; it is not expected to muster and must
            // not take either owner's raid.
            young.stage = 1;
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            BlockPos middle = h.m_177449_(new BlockPos(7, 2, 7));
            RaidTestKit.target(h, west, middle, new UUID[]{owner.m_20148_()});
            // The east target is 50 blocks from the west one but has the same owner, so the owner
            // lock, not the base, refuses it.
            RaidTestKit.target(h, east, middle.m_7918_(50, 0, 0), new UUID[]{owner.m_20148_()});

            Raid first = RaidDirector.check(level, west, level.m_46467_());
            h.m_246336_(first != null, "The first raid did not muster: " + west.raidWhy);
            // A second nest may not raid the same owner.
            h.m_246336_(RaidDirector.check(level, east, level.m_46467_()) == null
                            && "locked".equals(east.raidWhy),
                    "A second raid on the same owner: " + east.raidWhy);

            // The cap on raids at once, with a second owner for the east nest.
            SZConfig.testRaidMaxConcurrent = 1;
            BlockPos far = middle.m_7918_(150, 0, 100);
            ServerPlayer other = RaidTestKit.playerAt(h, far);
            NestManager.data(level).homes.respawn(other.m_20148_(), far, level.m_46468_() / 24000L);
            RaidTestKit.target(h, east, far, new UUID[]{other.m_20148_()});
            // Wait for the other base's chunk to load, so the check is about the
            // cap alone.
            h.m_177425_().m_177552_(() -> h.m_246336_(NestAccess.loaded(level, far),
                            "The other base's chunk is not loaded yet"))
                    .m_177562_(() -> {
                        h.m_246336_(RaidDirector.check(level, east, level.m_46467_()) == null
                                        && "concurrent".equals(east.raidWhy),
                                "maxConcurrent 1: the second owner's raid went (" + east.raidWhy + ")");
                        // Raising the cap to 2 lets the same check succeed, showing that the cap
                        // was the only bar.
                        SZConfig.testRaidMaxConcurrent = 2;
                        Raid second = RaidDirector.check(level, east, level.m_46467_());
                        h.m_246336_(second != null && second.owners.equals(List.of(other.m_20148_()))
                                        && RaidDirector.active() == 2,
                                "maxConcurrent 2: " + (second != null ? second.owners : east.raidWhy));
                        // Both raids reach their camps with a zone.
                        RaidTestKit.step(h, west, first.depart);
                        RaidTestKit.step(h, east, second.depart);
                        RaidView mine = RaidDirector.view(west.id, first.id);
                        RaidView theirs = RaidDirector.view(east.id, second.id);
                        h.m_246336_(first.stage == RaidStage.CAMP && second.stage == RaidStage.CAMP
                                        && mine != null && mine.zone != null
                                        && theirs != null && theirs.zone != null,
                                "Not both at their camps with a zone: " + first.stage + " " + second.stage);
                        RaidPlanner.Zone before = mine.zone;
                        // One owner's logout ends only his raid, and leaves the other
                        // raid's zone as it was.
                        RaidTestKit.logout(h, other);
                        h.m_246336_(NestManager.bank(level, east).raid == null
                                        && second.end == RaidEnd.OWNER_OFFLINE,
                                "The second owner's logout: " + second.stage + " " + second.end);
                        // The same zone object, not an equal one, shows the first raid's zone was
                        // not reworked by the other logout.
                        h.m_246336_(NestManager.bank(level, west).raid == first
                                        && mine.zone == before && mine.homeNow,
                                "Another player's logout re-worked the first raid's zone, or ended it: "
                                        + first.stage + ", the same zone " + (mine.zone == before));
                        // The first owner's logout ends his own raid.
                        RaidTestKit.logout(h, owner);
                        h.m_246336_(NestManager.bank(level, west).raid == null
                                        && first.end == RaidEnd.OWNER_OFFLINE,
                                "The first owner's logout: " + first.stage + " " + first.end);
                    })
                    .m_177543_();
        });
    }

    // -------- a raid decided before a restart --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_decided", m_177042_ = 100)
    public static void raidDecisionSurvivesARestart(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            RaidTestKit.target(h, n, 7, 7, new UUID[] { owner.m_20148_() });
            long now = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            Raid r = RaidDirector.check(level, n, now);
            h.m_246336_(r != null, "No muster: " + n.raidWhy);

            NestWorldData data = NestManager.data(level);
            // A save and load round trip of the nest and its bank stands in for a server restart,
            // and the loaded copies replace the live ones in the world data.
            Nest back = Nest.load(n.save());
            data.nests.set(data.nests.indexOf(n), back);
            data.changed();
            NestBank bank = NestBank.load(NestManager.bank(level, n).m_7176_(new CompoundTag()));
            level.m_8895_().m_164855_(NestBank.fileName(n.id), bank);
            NestTestKit.forceTemp(back, NestTemp.COLD);

            // The reset drops the director's in-memory views, so anything seen after it has to
            // come from the saved record.
            RaidDirector.testReset();
            h.m_246336_(RaidDirector.view(back.id, r.id) == null && !back.raidOut,
                "The raid's view outlived the reset");

            RaidDirector.tick(level, back, now, false);
            RaidView v = RaidDirector.view(back.id, r.id);
            // Rebuilding from the saved bank record must restore the same raid id, stage and
            // target, and must mark the nest as having a raid out again.
            h.m_246336_(v != null && bank.raid != null && bank.raid.id == r.id && back.raidOut
                    && v.stage == bank.raid.stage && v.target.equals(r.target),
                "The view was not rebuilt from the record: " + v);
            // The decided day and the next raid id live in the nest's memory, so they must come
            // back from Nest.load unchanged.
            h.m_246336_(back.memory.decided == day && back.memory.nextRaidId == r.id + 1,
                "Decided was not kept: " + back.memory.decided);

            // While a raid is out, check must not muster another one or use up a raid id.
            h.m_246336_(RaidDirector.check(level, back, now) == null && back.memory.nextRaidId == r.id + 1,
                "A second muster while one is out");
            RaidDirector.home(level, back);
            // Clearing nextRaidDay leaves only the decided day to stop a second muster on the same
            // night.
            back.memory.nextRaidDay = -1;
            h.m_246336_(bank.raid == null && RaidDirector.check(level, back, now) == null
                    && back.memory.nextRaidId == r.id + 1,
                "A second muster on a decided night");
            h.m_177412_();
        });
    }

    // -------- paper march and arrival --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_march", m_177042_ = 100)
    public static void raidPaperMarchIsArithmetic(GameTestHelper h) {
        setup(h);
        // The march position is pure arithmetic of the time since Depart
        Vec3 s = new Vec3(0.5, 64.0, 0.5);
        Vec3 k = new Vec3(300.5, 64.0, 400.5);
        long depart = 10000L;
        for (int step = 0; step <= 500; step += 25) {
            Vec3 at = RaidPlanner.marchPos(s, k, depart, depart + step * 16L, 16);
            // At 16 ticks per block, 25 * 16 ticks of marching puts the march exactly 25 blocks
            // from S, and the same inputs give the same point every time.
            h.m_246336_(Math.abs(at.m_82554_(s) - step) < 1.0e-6
                    && at.equals(RaidPlanner.marchPos(s, k, depart, depart + step * 16L, 16)),
                "After " + (step * 16) + " ticks the march is at " + at);
            // Re-basing Depart at the current position must not move the march
            long rebased = RaidPlanner.rebase(s, k, at, 50000L, 16);
            h.m_246336_(RaidPlanner.marchPos(s, k, rebased, 50000L, 16).m_82554_(at) < 1.0e-6,
                "Re-basing Depart moved the march: " + at);
        }
        // S to K is 500 blocks, so with 16 ticks per block the march arrives at 8000 ticks and not
        // one tick sooner.
        h.m_246336_(!RaidPlanner.arrived(s, k, depart, depart + 8000L - 1, 16)
                && RaidPlanner.arrived(s, k, depart, depart + 8000L, 16),
            "The march does not arrive after 500 blocks");

        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            Raid r = RaidTestKit.paperRaid(h, n,
                RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) }));
            RaidSettings rs = RaidSettings.current();
            double leg = RaidPlanner.leg(Vec3.m_82539_(r.from), Vec3.m_82539_(r.camp));
            double campMid = RaidPlanner.campMid(r.extent, r.lessons, rs);
            // The camp K sits campMid short of the target, on the nest's side, so the leg from S
            // to K is the flat distance to the target minus campMid, within 1.5 blocks.
            h.m_246336_(Math.abs(leg - (flat(r.from, r.target) - campMid)) < 1.5,
                "K is not " + campMid + " from the base on the nest's side: leg " + leg + " of " + flat(r.from, r.target));

            // Arrival is the first whole tick at or after leg * 16, matching arrived().
            long arrive = r.depart + (long) Math.ceil(leg * 16);
            RaidTestKit.step(h, n, r.depart - 1);
            h.m_246336_(r.stage == RaidStage.MUSTER, "Not mustering before Depart: " + r.stage);
            RaidTestKit.step(h, n, r.depart);
            h.m_246336_(r.stage == RaidStage.MARCH, "Not marching at Depart: " + r.stage);

            // 640 ticks after Depart the march is 40 blocks from S, the same on every call
            long mid = r.depart + 640;
            BlockPos a = RaidDirector.paperPos(r, mid, rs);
            BlockPos b = RaidDirector.paperPos(r, mid, rs);
            h.m_246336_(a.equals(b) && Math.abs(flat(a, r.from) - 40.0) < 1.5,
                "40 blocks on: " + a + ", " + flat(a, r.from) + " from S");

            RaidTestKit.step(h, n, arrive - 1);
            h.m_246336_(r.stage == RaidStage.MARCH, "At the camp too early: " + r.stage);
            RaidTestKit.step(h, n, arrive);
            // since records the tick at which the CAMP stage began, which must be the arrival tick
            // itself.
            h.m_246336_(r.stage == RaidStage.CAMP && r.since == arrive,
                "Not at the camp at " + arrive + ": " + r.stage);
            h.m_177412_();
        });
    }

    // -------- a paper raid loads no chunk --------

    /** A real muster at a nest 300 blocks away, walked on paper until dawn */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_no_chunks", m_177042_ = 100)
    public static void raidPaperRaidLoadsNoChunk(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The far chunk is not loaded before the raid
            Nest n = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) });
            // The nest is 300 blocks away, so its gate chunk must start out unloaded, or the chunk
            // count below would prove nothing.
            h.m_277053_(NestAccess.loaded(level, n.gate()), "The far nest's gate chunk is loaded");
            int chunks = RaidTestKit.loadedChunks(level);

            Raid r;
            try {
                // Time 13500 is early night, so the check can muster at once.
                NestTestKit.time(h, 13500L);
                r = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r != null, "No muster: " + n.raidWhy);
                RaidTestKit.step(h, n, r.depart);
                h.m_246336_(r.stage == RaidStage.MARCH, "Not marching: " + r.stage);

                long arrive = r.depart + (long) Math.ceil(
                    RaidPlanner.leg(Vec3.m_82539_(r.from), Vec3.m_82539_(r.camp)) * 16);
                RaidTestKit.step(h, n, (r.depart + arrive) / 2);
                h.m_246336_(r.stage == RaidStage.MARCH, "Not marching halfway: " + r.stage);

                // At the camp, then on past dawn
                RaidTestKit.step(h, n, arrive);
                h.m_246336_(r.stage == RaidStage.CAMP, "Not in camp: " + r.stage);
                // Time 21800 is past dawn, so the next step has to end the raid with RaidEnd.DAWN.
                NestTestKit.time(h, 21800L);
                RaidTestKit.step(h, n, arrive + 20);
            } finally {
                // Back to midnight for the rest of the batch
                NestTestKit.time(h, 18000L);
            }

            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(NestManager.bank(level, n).raid == null && last.id() == r.id
                    && last.end() == RaidEnd.DAWN,
                "Not finished at dawn: " + last);
            // A paper raid is simulated from positions and times alone, so the number of loaded
            // chunks must not change.
            h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
            h.m_177412_();
        });
    }

    // -------- an owner who logs off ends the raid --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_logout", m_177042_ = 100)
    public static void raidOwnerLogoutEndsItAtOnce(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            GameProfile profile = owner.m_36316_();
            RaidTestKit.target(h, n, 7, 7, new UUID[] { owner.m_20148_() });
            Raid r = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(r != null, "No muster: " + n.raidWhy);
            RaidTestKit.step(h, n, r.depart);
            h.m_246336_(r.stage == RaidStage.CAMP, "Not in camp: " + r.stage);

            // A logout while the server is stopping does not end the raid
            RaidDirector.stopping = true;
            RaidTestKit.logout(h, owner);
            RaidDirector.stopping = false;
            h.m_246336_(bank.raid == r && r.stage == RaidStage.CAMP,
                "A logout during the stop ended the raid");
            ServerPlayer back = RaidTestKit.rejoin(h, profile, 7, 7);
            // After rejoining, the owner has to count as home again, so the second logout is a
            // real one that calls the raid off.
            h.m_246336_(RaidRules.ownersHome(level, r.owners, r.target, 96.0, null) == RaidPlanner.OwnerState.HOME,
                "The owner is not home again");

            RaidTestKit.logout(h, back);
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            h.m_246336_(bank.raid == null && last.id() == r.id
                    && last.end() == RaidEnd.OWNER_OFFLINE && last.outcome() == RaidOutcome.ABORTED,
                "The logout did not call it off: " + (bank.raid != null ? bank.raid.stage : last));
            h.m_177412_();
        });
    }

    // -------- sleep and peaceful: nothing is discarded --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sleep_peaceful", m_177042_ = 100)
    public static void raidSleepAndPeacefulFinishOnPaper(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Two foragers to go along on the raid
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) });

            // Once ended by a night slept through, once by a switch to peaceful
            for (boolean sleep : new boolean[] { true, false }) {
                String what = sleep ? "A night slept through" : "Peaceful";
                long now = level.m_46467_();
                // Making every sleeper available now lets both of them join the raid on each pass
                // of the loop.
                bank.sleepers.forEach(s -> s.availableAt = now);
                // A copy of the virtual counts, taken before the raid reserves any, to check that
                // every reserved kind comes back.
                Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
                int sleepers = bank.sleepers.size();

                Raid r = RaidTestKit.paperRaid(h, n, t);
                // Setting Depart 640 ticks back puts the march 40 blocks out, so there is a walk
                // home to check.
                r.depart = now - 640;
                RaidTestKit.step(h, n, now);
                h.m_246336_(r.stage == RaidStage.MARCH, what + ": not marching (" + r.stage + ")");
                // Ticks needed to walk back to S from where the march is now
                long walk = Math.round(flat(RaidDirector.paperPos(r, now, RaidSettings.current()), r.from) * 16);
                List<UUID> members = r.members.stream().map(Raid.Member::uuid).toList();
                h.m_246336_(members.size() == 2, what + ": the sleepers did not go");

                // The sleep event jumps to the start of the next day, which is the next multiple
                // of 24000 ticks of day time.
                if (sleep) MinecraftForge.EVENT_BUS.post(new SleepFinishedTimeEvent(level,
                        (level.m_46468_() / 24000L + 1L) * 24000L, level.m_46468_()));
                else MinecraftForge.EVENT_BUS.post(new DifficultyChangeEvent(
                    Difficulty.PEACEFUL, level.m_46791_()));

                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                // An aborted raid moves the next raid to the following day, not to a later one.
                h.m_246336_(bank.raid == null && last.id() == r.id
                        && last.end() == (sleep ? RaidEnd.SLEEP : RaidEnd.PEACEFUL)
                        && last.outcome() == RaidOutcome.ABORTED && n.memory.nextRaidDay == r.day + 1,
                    what + ": not called off (" + last + ", next " + n.memory.nextRaidDay + ")");
                // The members are home again as foragers, due after the walk back
                for (UUID m : members) {
                    NestBank.Sleeper s = sleeper(bank, m);
                    // Rounding in walk allows a member to be due up to one tick off.
                    h.m_246336_(s.raid == 0 && s.job == Job.FORAGER
                            && "forager/0".equals(RaidTestKit.tagOf(s))
                            && Math.abs(s.availableAt - (now + walk)) <= 1L,
                        what + ": a member is not home as a traveller: " + s.job + " raid " + s.raid
                            + " due " + (s.availableAt - now) + " (" + walk + ")");
                }
                h.m_246336_(bank.sleepers.size() == sleepers && n.virtual.equals(virtual),
                    what + ": something was discarded, or a reserved kind is not back: " + sleepers
                        + " -> " + bank.sleepers.size() + ", " + virtual + " -> " + n.virtual);
            }
            h.m_177412_();
        });
    }

    // -------- finish: the load is delivered --------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_deliver", m_177042_ = 100)
    public static void raidFinishDeliversTheLoad(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        Nest mini = NestTestKit.hotMini(h, 3);
        ZenroVelTests.whenLoaded(h, () -> {
            deliver(h, mini, true);
            deliver(h, RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD), false);
            h.m_177412_();
        });
    }

    private static void deliver(GameTestHelper h, Nest n, boolean hot) {
        ServerLevel level = h.m_177100_();
        String which = (hot ? "HOT: " : "COLD: ");
        NestBank bank = NestManager.bank(level, n);
        NestLayout layout = NestManager.layout(n);
        // A nest without virtual members gets some zombies to raid with
        if (n.virtual.isEmpty()) n.virtual.put("minecraft:zombie#normal", 4);

        Raid r = RaidTestKit.paperRaid(h, n, RaidTestKit.target(h, n, 7, 7, new UUID[] { RaidTestKit.absent(h, 7, 7) }));
        BlockPos k = r.camp;
        RaidTestKit.step(h, n, r.depart);
        h.m_246336_(r.stage == RaidStage.CAMP, which + "not in camp: " + r.stage);
        // The camp is put back and campSet cleared after the step, so the finish uses the camp
        // that was planned.
        r.camp = k;
        r.campSet = false;

        r.addLoad(new ItemStack(Items.f_42415_));
        r.addLoad(new ItemStack(Items.f_41962_));
        for (int i = 0; i < 70; i++) r.addLoad(new ItemStack(Items.f_42594_, 64));
        r.addLoad(new ItemStack(Items.f_42416_, 32));
        r.addLoad(new ItemStack(Items.f_42416_, 32));
        // There are 1 + 1 + 70 + 1 stacks, because the two 32-iron stacks merge into one full
        // stack.
        h.m_246336_(r.load.size() == 73,
            which + "the two half stacks of iron did not merge: " + r.load.size() + " stacks");

        long now = level.m_46467_();
        // The inbox ETA is the walk from the camp to S at 16 ticks per block, and it never runs
        // past one day (24000 ticks).
        long eta = now + Math.min(24000L, Math.round(flat(r.camp, r.from) * 16));

        // What was loaded, by item
        Map<Item, Integer> sent = Map.of(
            Items.f_42415_, 1,
            Items.f_41962_, 1,
            Items.f_42594_, 70 * 64,
            Items.f_42416_, 64);

        // Sending the raid home delivers its load and writes a log entry whose value covers at
        // least the diamond.
        RaidDirector.home(level, n);
        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
        h.m_246336_(bank.raid == null && last.value() >= Loot.value(new ItemStack(Items.f_42415_)),
            which + "Delivered: " + last);

        for (Map.Entry<Item, Integer> e : sent.entrySet()) {
            int found = somewhere(level, n, layout, e.getKey());
            h.m_246336_(found == e.getValue(),
                which + e.getKey() + ": " + e.getValue() + " sent, " + found + " arrived");
        }

        // A hot nest's load goes into the chests, while a cold nest's goes to the inbox and the
        // overflow goes to the stable wagon.
        if (hot) {
            h.m_246336_(NestTestKit.inChests(level, NestTestKit.allChests(layout), Items.f_42415_) == 1,
                which + "the diamond is not in the chests");
            return;
        }
        h.m_246336_(!bank.inbox.isEmpty() && bank.inbox.stream().allMatch(e -> e.availableAt() == eta),
            which + "the inbox is not due at the ETA " + (eta - now) + ": "
                + bank.inbox.stream().map(e -> e.availableAt() - now).distinct().toList());
        Wagon stable = bank.wagon;
        h.m_246336_(stable != null && !stable.load.isEmpty(),
            which + "nothing went into the stable (the inbox holds " + bank.inbox.size() + ")");
        // No two stacks of the same item in the stable may both be short of full
        for (int i = 0; i < stable.load.size(); i++) for (int j = i + 1; j < stable.load.size(); j++) {
            ItemStack x = stable.load.get(i).stack, y = stable.load.get(j).stack;
            h.m_277053_(ItemStack.m_150942_(x, y)
                    && x.m_41613_() < x.m_41741_() && y.m_41613_() < y.m_41741_(),
                which + "two equal stacks in the stable are not merged: " + x + ", " + y);
        }

        // Free eight inbox entries and retry the overflow from the stable
        int inStable = stable.load.size();
        int took = 0;
        for (int i = 0; i < 8; i++) took += bank.inbox.remove(bank.inbox.size() - 1).item().m_41613_();
        int moved = RaidLoot.retryOverflow(level, n);
        h.m_246336_(moved == Math.min(8, inStable) && stable.load.size() == inStable - moved,
            which + "the overflow was not retried: " + moved + " moved of " + inStable);
        // The items taken out with the removed entries are added back, so the total cobblestone
        // still comes to 70 * 64.
        h.m_246336_(somewhere(level, n, layout, Items.f_42594_) + took == 70 * 64,
            which + "cobblestone lost in the retry");
    }

    /** Counts an item in the nest's chests, inbox, trophies and wagon */
    private static int somewhere(ServerLevel level, Nest n, NestLayout layout, Item item) {
        NestBank bank = NestManager.bank(level, n);
        int count = NestTestKit.inChests(level, NestTestKit.allChests(layout), item);
        for (NestBank.InboxEntry e : bank.inbox) count += e.item().m_150930_(item) ? e.item().m_41613_() : 0;
        for (NestBank.Trophy trophy : bank.trophies) count += trophy.item().m_150930_(item) ? trophy.item().m_41613_() : 0;
        if (bank.wagon != null) for (Wagon.Entry e : bank.wagon.load) {
            count += e.stack.m_150930_(item) ? e.stack.m_41613_() : 0;
        }
        return count;
    }

    // --- junk never stops the raids -----------------------------------------------------

    /**
     * Feeds the nest junk over twenty nights: the raids must keep coming every two or three
     * nights, and the stable must never hold more than 352 stacks. Then the treasury gate is
     * checked at 63 and 64 stacks of value.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_junk", m_177042_ = 100)
    public static void junkNeverStopsTheRaids(GameTestHelper helper) {
        setup(helper); paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);

            NestBank bank = NestManager.bank(level, n);
            RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            long day0 = level.m_46468_() / 24000L;
            List<Long>raids = new ArrayList<>();
            // Set the clock back whatever happens below.
            try {
            for (int d = 0; d < 20; d++) {
                long day = day0 + d;
                // Each night the director is asked at tick 14000 of that day.
                level.m_8615_(day * 24000L + 14000L);
                long now = level.m_46467_();
                Raid r = RaidDirector.check(level, n, now);
                // The treasury gate must not be what refuses the raid.
                helper.m_277053_(r == null && "treasury".equals(n.raidWhy),
                    "The treasury gate refused on night " + d);
                if (r != null) {
                    raids.add(day);
                    r.stage = RaidStage.ASSAULT;
                    r.assaultAt = now;
                    // Bring junk home whenever the planner would take it.
                    if (RaidPlanner.takeJunk(false, 9, bank.wagon != null ? bank.wagon.junkStacks() : 0)) {
                        for (int i = 0; i < 20; i++) r.addLoad(new ItemStack(Items.f_42594_, 64));
                    }
                    r.addLoad(new ItemStack(Items.f_42416_));
                    RaidDirector.finish(level, n, r, RaidEnd.DAWN, now);
                    int held = bank.wagon != null ? bank.wagon.load.size() : 0;
                    // The stable must stay at 352 stacks or fewer however much junk comes home.
                    helper.m_246336_(held <= 352,
                        "The stable holds " + held + " stacks on night " + d);
                }
            }
            } finally { level.m_8615_(day0 * 24000L + 18000L); }
            // The cadence: junk must leave the gaps between raids alone.
            helper.m_246336_(raids.size() >= 6, "Too few raids in 20 nights: " + raids);
            for (int i = 1; i < raids.size(); i++) {
                long gap = raids.get(i) - raids.get(i - 1);
                helper.m_246336_(gap == 2 || gap == 3,
                    "A gap of " + gap + " nights between raids: " + raids);
            }

            // The gate as the raid info command reports it: not at 63 stacks of value, but at 64.
            if (bank.wagon == null) bank.wagon = new Wagon();
            while (bank.wagon.valuableStacks() < 63) bank.wagon.add(new ItemStack(Items.f_42415_, 64), 0L);
            String info = "zenrovel raid info " + n.id;
            helper.m_277053_(NestTestKit.command(helper, info)
                .has("zenrovel.command.raid.why.treasury"), "The treasury is full at 63 stacks of value");
            bank.wagon.add(new ItemStack(Items.f_42415_, 64), 0L);
            helper.m_246336_(NestTestKit.command(helper, info)
                .has("zenrovel.command.raid.why.treasury"), "The treasury is not full at 64 stacks of value");
            helper.m_177412_();
        });
    }

    // --- the memory ---------------------------------------------------------------------

    /**
     * What the nest's memory makes of each outcome: a beaten raid, a won raid, a called-off
     * raid, and the raid log's size limit.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_learn", m_177042_ = 100)
    public static void raidLearnsFromItsOutcome(GameTestHelper helper) {
        setup(helper); paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestMemory m = n.memory;
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            long now = level.m_46467_();

            // Beaten three times running: the target is avoided longer each time, the streak
            // grows, and the walls are learnt.
            for (int k = 1; k <= 3; k++) {
                Raid r = RaidTestKit.paperRaid(helper, n, t);
                r.stage = RaidStage.ASSAULT; r.assaultAt = now;
                // Losing at least half the party, rounded up, is what makes this a beaten raid; a
                // party of 5 loses 3 and a party of 4 loses 2.
                r.lost = (r.size + 1) / 2;
                RaidDirector.finish(level, n, r, RaidEnd.HALF_LOST, now);
                long gap = m.nextRaidDay - r.day;
                // The avoid window grows by five days per beat: r.day + 5, then + 10, then + 15
                // for streaks of 1, 2 and 3.
                helper.m_246336_(gap >= 2 && gap <= 4 && t.avoidUntil == r.day + 5L * k
                    && t.streak == k && m.raidsLost == k && Lesson.WALLS.in(t.lessons)
                    && m.raidLog.get(m.raidLog.size() - 1).outcome() == RaidOutcome.BEATEN,
                    "Beaten " + k + ": next in " + gap + ", avoided until " + t.avoidUntil
                        + ", streak " + t.streak + ", lessons " + t.lessons);
            }

            // Won: the streak and the lessons are cleared.
            Raid won = RaidTestKit.paperRaid(helper, n, t);
            won.stage = RaidStage.ASSAULT; won.assaultAt = now;
            won.addLoad(new ItemStack(Items.f_42415_));
            RaidDirector.finish(level, n, won, RaidEnd.DAWN, now);
            long gap = m.nextRaidDay - won.day;
            // A win clears the streak and lessons, and the next raid comes two or three days
            // later.
            helper.m_246336_(gap >= 2 && gap <= 3 && t.streak == 0 && t.lessons == 0 && t.won == 1
                    && m.raidsWon == 1
                    && m.raidLog.get(m.raidLog.size() - 1).outcome() == RaidOutcome.WON,
                "Won: next in " + gap + ", streak " + t.streak + ", lessons " + t.lessons);

            // Called off: the next raid comes the next day.
            Raid aborted = RaidTestKit.paperRaid(helper, n, t);
            RaidDirector.finish(level, n, aborted, RaidEnd.ADMIN, now);
            // A called-off raid sets the next raid for the very next day, with no cooldown.
            helper.m_246336_(m.nextRaidDay == aborted.day + 1
                    && m.raidLog.get(m.raidLog.size() - 1).outcome() == RaidOutcome.ABORTED,
                "Called off: next on day " + m.nextRaidDay);

            // The raid log keeps only the last eight entries.
            int lastId = 0;
            for (int k = 0; k < 5; k++) {
                Raid r = RaidTestKit.paperRaid(helper, n, t);
                lastId = r.id;
                RaidDirector.finish(level, n, r, RaidEnd.ADMIN, now);
            }
            // Ten entries have been logged by now (three beaten, one won, one called off, then
            // five more), so the first two are dropped. With consecutive ids, the oldest entry
            // kept is lastId - 7.
            helper.m_246336_(m.raidLog.size() == 8
                    && m.raidLog.get(7).id() == lastId
                    && m.raidLog.get(0).id() == lastId - 8 + 1,
                "The RaidLog: " + m.raidLog.size() + " entries");
            helper.m_177412_();
        });
    }

    // --- a raid abandoned on the march loses nothing ------------------------------------

    /**
     * A raid abandoned mid-march, carrying far more than the chests hold: the reserved kinds
     * come back, the members come home as foragers, and the load goes into the inbox and the
     * stable. Then the nest itself is abandoned: its loot must reach the chests, and the nest
     * must stay while loot is still in the inbox.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_abandon", m_177042_ = 1600)
    public static void raidAbandonedMidRaidLosesNothing(GameTestHelper helper) {
        setup(helper);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        Nest n = NestTestKit.hotMini(helper, 2);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NestBank bank = NestManager.bank(level, n);
            NestLayout layout = NestManager.layout(n);
            NestWorldData data = NestManager.data(level);

            NestTestKit.sleeper(helper, n, null, Job.FORAGER, 0);
            NestTestKit.sleeper(helper, n, null, Job.FORAGER, 1);
            n.virtual.put("minecraft:zombie#normal", 2);
            Raid r = RaidTestKit.paperRaid(helper, n,
                RaidTestKit.target(helper, n, helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200),
                    new UUID[]{RaidTestKit.absent(helper, helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200))}));
            // The departure is set 16 ticks in the past so the first step already finds the raid
            // marching.
            r.depart = level.m_46467_() - 16L;
            RaidTestKit.step(helper, n, level.m_46467_());
            helper.m_246336_(r.stage == RaidStage.MARCH, "Not marching: " + r.stage);
            r.addLoad(new ItemStack(Items.f_42415_));
            // Far more than the chests can hold.
            for (int i = 0; i < 70; i++) r.addLoad(new ItemStack(Items.f_42594_, 64));
            List<UUID> members = r.members.stream().map(Raid.Member::uuid).toList();
            int reserved = r.reserve.size();
            int virtual = n.virtualTotal();

            // Fill every chest slot but ten.
            int free = 10;
            for (BlockPos chest : NestTestKit.allChests(layout)) {
                BlockEntity blockEntity = level.m_7702_(chest);
                if (blockEntity instanceof ChestBlockEntity c) {
                    for (int s = 0; s < c.m_6643_(); s++) {
                        if (free > 0) free--;
                        else c.m_6836_(s, new ItemStack(Items.f_41905_, 64));
                    }
                }
            }
            helper.m_246336_(members.size() == 2 && reserved == 2,
                "The party: " + members + " " + r.reserve);

            // ---- the raid is abandoned on the march --------------------------------------
            RaidDirector.onAbandon(level, n);

            // Abandoning gives back each reserved kind to the virtual count, so the total goes up
            // by exactly the reserve size.
            helper.m_246336_(bank.raid == null && n.virtualTotal() == virtual + reserved,
                "The raid is not over, or its reserved kinds are not back: " + n.virtual);
            for (UUID m : members) {
                NestBank.Sleeper s = sleeper(bank, m);
                helper.m_246336_(s.raid == 0 && s.job == Job.FORAGER,
                    "A member is still out: " + s.job + " raid " + s.raid);
            }
            // The inbox is expected to take exactly 64 stacks, and whatever is over goes to the
            // stable wagon. The 4480 and the single extra item must still add up across chests,
            // inbox and stable.
            helper.m_246336_(bank.inbox.size() == 64 && bank.wagon != null
                    && !bank.wagon.load.isEmpty()
                    && somewhere(level, n, layout, Items.f_42594_) == 4480
                    && somewhere(level, n, layout, Items.f_42415_) == 1,
                "The load did not go into the inbox and the stable: inbox " + bank.inbox.size()
                    + ", stable " + (bank.wagon != null ? bank.wagon.load.size() : -1));

            // ---- the nest is abandoned ---------------------------------------------------
            NestManager.abandon(level, n, AbandonCause.HEART_BROKEN, null);
            Set<UUID> out = new HashSet<>();
            // Record which members turn up in the world.
            helper.m_177423_(() -> members.forEach(m -> {
                if (level.m_8791_(m) != null) out.add(m);
            }));
            long[] waitFrom = new long[1];
            helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(bank.sleepers.isEmpty() && out.size() == 2
                        && (bank.wagon == null || bank.wagon.load.isEmpty()) && !bank.inbox.isEmpty(),
                    "Not all out yet: sleepers " + bank.sleepers.size() + ", out " + out.size()
                        + ", stable " + (bank.wagon != null ? bank.wagon.load.size() : 0)
                        + ", inbox " + bank.inbox.size()))
                .m_177562_(() -> {
                    helper.m_246336_(somewhere(level, n, layout, Items.f_42594_) == 4480
                            && somewhere(level, n, layout, Items.f_42415_) == 1,
                        "Loot lost on the way into the chests");
                    // Wait out a pruning pass.
                    waitFrom[0] = level.m_46467_();
                })
                .m_177552_(() -> helper.m_246336_(level.m_46467_() - waitFrom[0] > 610,
                    "(a pruning pass)"))
                .m_177562_(() -> {
                    helper.m_246336_(data.nests.contains(n),
                        "The nest went with its loot still in the inbox");
                    // A creative player stands at the stash.
                    BlockPos stash = Treasury.front(level, layout.anchors().stashChests.get(0));
                    ServerPlayer watcher = NestTestKit.player(helper, 2, 2);
                    watcher.m_143403_(GameType.CREATIVE);
                    watcher.m_6027_(stash.m_123341_() + 0.5, stash.m_123342_(), stash.m_123343_() + 0.5);
                })
                .m_177552_(() -> helper.m_277053_(data.nests.contains(n),
                        "The nest is still there: inbox " + bank.inbox.size()))
                .m_177543_();
        });
    }

    // --- a record that outlived its day --------------------------------------------------

    /**
     * A raid record left over from an earlier day is finished as stale, and its members come
     * home. A raid is only stale once 36000 ticks have passed since it departed.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_stale", m_177042_ = 100)
    public static void raidStaleRecordIsFinished(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.sleeper(helper, n, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(helper, n, Items.f_42383_, Job.FORAGER, -1);
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);

            // ---- a raid from yesterday -----------------------------------------------------
            Raid old = RaidTestKit.paperRaid(helper, n, t);
            // Moving the day back by one makes this a record from yesterday. The reset and the
            // single tick below are expected to finish it without any time passing.
            old.day -= 1;
            n.jobsDirty = false;
            RaidDirector.testReset();
            RaidDirector.tick(level, n, level.m_46467_(), false);
            stale(helper, n, bank, old, virtual);

            // ---- and only once it has been out long enough -----------------------------------
            long now = level.m_46467_();
            // The members of the first stale raid are made available right away, so the second
            // raid can take them.
            bank.sleepers.forEach(s -> s.availableAt = now);
            n.jobsDirty = false;
            Raid late = RaidTestKit.paperRaid(helper, n, t);
            // Twenty ticks before the 36000-tick limit the raid must still be running. Twenty
            // ticks after it, the raid must be finished as stale.
            RaidTestKit.step(helper, n, late.depart + 36000L - 20L);
            helper.m_246336_(bank.raid == late, "Finished before it was stale");
            RaidTestKit.step(helper, n, late.depart + 36000L + 20L);
            stale(helper, n, bank, late, virtual);
            helper.m_177412_();
        });
    }

    /** Asserts that the raid was logged as stale and that its members are home as foragers. */
    private static void stale(GameTestHelper h, Nest n, NestBank bank, Raid r,
                              Object2IntOpenHashMap<String> virtual) {
        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
        h.m_246336_(bank.raid == null && last.id() == r.id && last.end() == RaidEnd.STALE,
            "Raid " + r.id + " was not finished as stale: " + last);
        // A stale finish must hand both sleepers back as foragers with no raid. The virtual counts
        // must match the snapshot taken before the raid.
        h.m_246336_(bank.sleepers.size() == 2 && bank.sleepers.stream()
                .allMatch(s -> s.raid == 0 && s.job == Job.FORAGER) && n.jobsDirty
                && n.virtual.equals(virtual),
            "Raid " + r.id + "'s members are not home: "
                + bank.sleepers.stream().map(s -> s.job + "/" + s.raid).toList()
                + ", jobs dirty " + n.jobsDirty + ", " + virtual + " -> " + n.virtual);
    }

    // --- midnight ------------------------------------------------------------------------

    /**
     * A cart on its way home when the day turns over stays on its way, and arrives exactly
     * at its ETA.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_midnight", m_177042_ = 100)
    public static void raidReturnCrossesMidnight(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            long day = level.m_46468_() / 24000L;
            // Set the clock back whatever the assertions do.
            try {
            NestTestKit.time(helper, 22000L);
            Raid r = RaidTestKit.paperRaid(helper, n, t);
            long now = level.m_46467_();
            r.stage = RaidStage.RETURN;
            r.assaultAt = now - 2000L;
            r.end = RaidEnd.DAWN;
            r.cart.state = Raid.CartState.PAPER;
            r.back = now;
            r.backFrom = r.from.m_7918_(320, 0, 0);
            // The cart heads home from 320 blocks away, and its ETA is 5120 ticks after r.back.
            // The test steps to one tick before that and then to the exact tick.
            long eta = now + 5120L;
            // The clock is set into the next day while the cart is still on its way home. Turning
            // over the day must not end the return.
            level.m_8615_((day + 1) * 24000L + 100L);
            RaidTestKit.step(helper, n, now + 2100L);
            helper.m_246336_(bank.raid == r && r.stage == RaidStage.RETURN,
                "The cart's way home ended when the day turned over");
            // The first pass after a reset must not end the cart either.
            RaidDirector.testReset();
            RaidDirector.tick(level, n, now + 2200L, false);
            helper.m_246336_(bank.raid == r && r.stage == RaidStage.RETURN,
                "The first pass after a load ended yesterday's cart");
            RaidTestKit.step(helper, n, eta - 1L);
            helper.m_246336_(bank.raid == r, "Home before its ETA");
            RaidTestKit.step(helper, n, eta);
            NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
            helper.m_246336_(bank.raid == null && last.id() == r.id && last.end() == RaidEnd.DAWN,
                "Not home at its ETA: " + last);
            } finally { level.m_8615_(day * 24000L + 18000L); }
            helper.m_177412_();
        });
    }

    // --- the sweep -----------------------------------------------------------------------

    /**
     * The sweep turns raiders of no raid, or of another raid, back into their home jobs, and
     * leaves the running raid's own members alone.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sweep", m_177042_ = 100)
    public static void staleRaiderJobsAreSwept(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.paperRaid(helper, n,
                RaidTestKit.target(helper, n, 7, 7, new UUID[]{RaidTestKit.absent(helper, 7, 7)}));
            long now = level.m_46467_();

            // A raider of no raid.
            Zombie lost = NestTestKit.resident(helper, n, 5, 5, null, Job.RAIDER);
            UUID lostId = lost.m_20148_();
            helper.m_246336_(NestPopulation.bank(level, n, lost, -1, now), "The raider of no raid could not be banked");

            // A Griefer banked as a raider of another raid.
            GrieferZombie griefer = (GrieferZombie) helper.m_177168_((EntityType) ModEntities.GRIEFER.get(), 6, 2, 6);
            NestLink gl = NestPopulation.link(level, n, griefer, Job.RAIDER, true);
            // An id that is not the running raid's makes this Griefer a raider of another raid.
            gl.raid = r.id + 5;
            gl.write(griefer);
            CompoundTag saved = new CompoundTag();
            griefer.m_20086_(saved);
            griefer.m_146870_();
            NestBank.Sleeper other = new NestBank.Sleeper(griefer.m_20148_(), saved, "zenrovel:griefer#-",
                Job.RAIDER, -1, now);
            other.raid = r.id + 5;
            bank.sleepers.add(other);

            // A member of the running raid.
            Zombie member = NestTestKit.resident(helper, n, 7, 5, null, Job.RAIDER);
            NestLink ml = NestTestKit.link(member);
            ml.raid = r.id;
            ml.write(member);
            UUID memberId = member.m_20148_();
            helper.m_246336_(NestPopulation.bank(level, n, member, -2, now), "The raid's member could not be banked");
            NestBank.Sleeper paper = sleeper(bank, memberId);
            // A member banked during a raid keeps its raid id and its raider job. It stays away
            // until at least the raid's hold and has no burrow.
            helper.m_246336_(paper.raid == r.id && paper.job == Job.RAIDER && paper.availableAt >= r.hold
                    && paper.burrow == -1,
                "The member banked by bank(): raid " + paper.raid + ", " + paper.job + ", due " + paper.availableAt
                    + " (hold " + r.hold + ")");

            // The flag is cleared so the assertion below can show that the sweep set it again.
            n.jobsDirty = false;
            helper.m_246336_(RaidDirector.sweep(level, n), "The sweep changed nothing");
            NestBank.Sleeper swept = sleeper(bank, lostId);
            helper.m_246336_(swept.job == Job.FORAGER && swept.raid == 0 && "forager/0".equals(RaidTestKit.tagOf(swept)),
                "The raider of no raid: " + swept.job + " " + RaidTestKit.tagOf(swept));
            // A Griefer that is swept goes back to thief, its home job, and not to forager.
            helper.m_246336_(other.job == Job.THIEF && other.raid == 0 && "thief/0".equals(RaidTestKit.tagOf(other)),
                "The Griefer of another raid: " + other.job + " " + RaidTestKit.tagOf(other));
            // The running raid's own member is left alone, while the sweep still marks the jobs to
            // be handed out again.
            helper.m_246336_(paper.job == Job.RAIDER && paper.raid == r.id && n.jobsDirty,
                "The raid's own member was swept, or the jobs not handed out again");
            helper.m_177412_();
        });
    }

    // a server start clears the raids' state; the view is rebuilt from the raid record, and
    // a raider whose raid has no view is adopted back into it
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_lifecycle", m_177042_ = 100)
    public static void raidStateResetsWithTheServer(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);

            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            GameProfile profile = owner.m_36316_();
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            Raid r = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(r != null && RaidDirector.view(n.id, r.id) != null
                    && RaidDirector.active() == 1, "No raid out, or no view of it");

            // Setting the flag by hand checks that a server start clears it and does not only
            // leave it at its default.
            RaidDirector.stopping = true; // left over from a previous server run
            RaidDirector.onServerStarting(new ServerStartingEvent(
                    level.m_7654_()));
            h.m_246336_(!RaidDirector.stopping && RaidDirector.views().isEmpty()
                            && RaidDirector.active() == 0 && RaidDirector.hornsPlayed == 0,
                    "The start kept the raids' state: stopping " + RaidDirector.stopping
                            + ", views " + RaidDirector.views().size());

            // the first tick after the start rebuilds the view from the raid record
            RaidDirector.tick(level, n, level.m_46467_(), false);
            h.m_246336_(RaidDirector.view(n.id, r.id) != null && RaidDirector.active() == 1,
                    "The view was not rebuilt from the record");

            // With the view rebuilt, a logout of the only owner must clear the bank's raid, which
            // shows logouts are still handled after the start.
            RaidTestKit.logout(h, owner); // logouts are still tracked after the start
            h.m_246336_(bank.raid == null, "A logout after the start was ignored");
            // The owner comes back so that the next raid has a player at its target.
            RaidTestKit.rejoin(h, profile, 7, 7);

            // a raider whose raid has no view is adopted back into it
            Raid second = RaidTestKit.paperRaid(h, n, t);
            RaidTestKit.step(h, n, second.depart);
            h.m_246336_(second.stage == RaidStage.CAMP, "Not in camp: " + second.stage);
            Zombie member = NestTestKit.resident(h, n, 7, 9, null, Job.RAIDER);
            NestLink link = NestTestKit.link(member);
            link.raid = second.id;
            link.write(member);

            // The reset drops the view but leaves the raid in the bank and the link on the zombie,
            // like a save loaded after a restart.
            RaidDirector.testReset(); // a fresh start over a save that still holds this raid
            h.m_246336_(RaidDirector.view(n.id, second.id) == null, "The view outlived the reset");
            h.m_246336_(RaidDirector.adopt(level, n, member, link, true)
                    && RaidDirector.view(n.id, second.id) != null
                    && second.members.stream().anyMatch(m -> m.uuid().equals(member.m_20148_())),
                    "The member was not adopted into its raid");

            // a raider whose raid does not exist is let go back to foraging
            Zombie stray = NestTestKit.resident(h, n, 9, 9, null, Job.RAIDER);
            NestLink strayLink = NestTestKit.link(stray);
            // An id 7 past the live raid's id, so that no raid with it exists.
            strayLink.raid = second.id + 7;
            strayLink.write(stray);
            // A stray must be turned down, set back to a returning forager, and have its raid id
            // cleared in the entity's saved tag as well as in the link object.
            h.m_246336_(!RaidDirector.adopt(level, n, stray, strayLink, true)
                            && strayLink.raid == 0 && strayLink.job == Job.FORAGER
                            && strayLink.returning && NestLink.read(NestLink.tag(stray)).raid == 0,
                    "The stray raider was not let go: " + strayLink.job);

            h.m_177412_();
        });
    }

    // with raids off nothing musters and the nest's state stays as it was
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_off", m_177042_ = 400)
    public static void raidsOffIsOneEightOne(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaids = false;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            // A high wealth would draw a raid if raids were on, so its absence is down to the
            // setting.
            t.wealth = 5000; // a rich target, which the muster must still ignore
            // Snapshots of the memory and the virtual counts, compared 300 ticks later to show
            // that nothing changed with raids off.
            CompoundTag memory = n.memory.save();
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            NestTestKit.resident(h, n, 9, 9, null, Job.FORAGER);

            // No resident should be counted near the owner within 48 blocks for a COLD nest.
            h.m_246336_(NestManager.liveResidentsNear(owner, 48.0) == 0,
                    "A COLD nest's resident counted against the waves");
            // With raids off the check returns at once and leaves no reason on the nest.
            h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
                            && n.raidWhy == null,
                    "The muster check looked at something");

            h.m_177306_(300L, () -> {
                h.m_246336_(bank.raid == null && bank.raidReserved() == 0
                                && n.virtual.equals(virtual)
                                && n.memory.save().equals(memory),
                        "raids.enabled = false changed something: raid " + bank.raid
                                + ", " + n.virtual + ", memory " + n.memory.save());
                h.m_177412_();
            });
        });
    }

    // a COLD nest keeps its layout while a raid is out, and the raid's end does not
    // generate it again; the raid's loot still lands in the bank
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_layout", m_177042_ = 800)
    public static void raidKeepsItsNestsLayout(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            long from = level.m_46467_();

            // cold for longer than 12000 ticks
            n.coldSince = from - 12000L - 1L;

            h.m_246336_(LayoutCache.peek(n) != null, "No layout to keep");

            // the nest only acts on its 600-tick turn; wait until it has passed
            long turn = from + Math.floorMod(-(from + n.id), 600L);
            // The check waits for one tick past the turn, so the nest has acted on it before the
            // raid and layout are asserted.
            h.m_177425_().m_177552_(() -> h.m_246336_(level.m_46467_() > turn + 1L, "(the nest's 600-tick turn)"))
                    .m_177562_(() -> {
                h.m_246336_(n.raidOut && bank.raid == r && LayoutCache.peek(n) != null,
                        "The COLD nest let its layout go with a raid out");

                // drop the layout, give the raid loot and run it to its end
                LayoutCache.evict(n.id);
                r.addLoad(new ItemStack(Items.f_42415_));
                // The first step, then the jump to tick 21800 and a second step, carry the raid
                // through to its end; the time is then set back to 18000 for the checks.
                RaidTestKit.step(h, n, level.m_46467_());
                NestTestKit.time(h, 21800L);
                RaidTestKit.step(h, n, level.m_46467_());
                NestTestKit.time(h, 18000L);
                h.m_246336_(bank.raid == null && bank.inbox.stream()
                                .anyMatch(e -> e.item().m_150930_(Items.f_42415_)),
                        "The raid did not end, or its loot is lost");

                // ending the raid must not generate the layout again
                h.m_246336_(LayoutCache.peek(n) == null && !LayoutCache.pending(n.id),
                        "The raid made the COLD nest generate its layout");
            }).m_177543_();
        });
    }

    // the raid commands, with a raid out and with none
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cmd", m_177042_ = 100)
    public static void raidCommands(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);

            // "fast" brings the raid to its camp 100 ticks from now
            NestTestKit.CommandRun run = RaidTestKit.commandAs(h, owner,
                    "zenrovel raid start " + n.id + " here fast");
            Raid r = bank.raid;
            // The camp arrival is the departure plus the leg length times ticks per block,
            // rounded; "fast" must make this exactly 100 ticks from now.
            h.m_246336_(run.has("zenrovel.command.raid.start.ok") && r != null && r.forced
                            && r.owners.contains(owner.m_20148_())
                            && r.depart + Math.round(RaidPlanner.leg(
                                    net.minecraft.world.phys.Vec3.m_82539_(r.from),
                                    net.minecraft.world.phys.Vec3.m_82539_(r.camp))
                                    * RaidSettings.current().ticksPerBlock()) == level.m_46467_() + 100L,
                    "raid start here fast: " + run.said());

            // a second start is refused while one is out
            h.m_246336_(RaidTestKit.commandAs(h, owner, "zenrovel raid start " + n.id + " here")
                            .has("zenrovel.command.raid.start.busy"),
                    "A second start while one is out");

            // the global answers
            run = NestTestKit.command(h, "zenrovel raid list");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.command.raid.list.line"),
                    "raid list: " + run.said());
            run = NestTestKit.command(h, "zenrovel raid info " + n.id);
            h.m_246336_(run.has("zenrovel.command.raid.info.raid")
                            && run.has("zenrovel.command.raid.info.schedule")
                            && run.has("zenrovel.command.raid.why.raided"),
                    "raid info: " + run.said());

            // the nest commands show the raid too
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + n.id)
                            .has("message.zenrovel.nest.info.raid"),
                    "nest info shows no raid");
            h.m_246336_(NestTestKit.command(h, "zenrovel nest list")
                            .has("message.zenrovel.nest.list.raid"),
                    "nest list shows no raid");

            // stop ends the raid and logs it as ended by an admin
            run = NestTestKit.command(h, "zenrovel raid stop " + n.id);
            h.m_246336_(run.has("zenrovel.command.raid.stop")
                            && bank.raid == null
                            && n.memory.raidLog.get(n.memory.raidLog.size() - 1).end()
                            == RaidEnd.ADMIN,
                    "raid stop: " + run.said());
            h.m_246336_(NestTestKit.command(h, "zenrovel raid list")
                            .has("zenrovel.command.raid.list.none"),
                    "raid list with none out");
            h.m_246336_(NestTestKit.command(h, "zenrovel raid info " + n.id)
                            .has("zenrovel.command.raid.info.none"),
                    "raid info with none out");

            // a start at a player given by a selector
            h.m_246336_(RaidTestKit.commandAs(h, owner, "zenrovel raid start " + n.id
                            + " @p[distance=..128]").has("zenrovel.command.raid.start.ok")
                            && bank.raid != null,
                    "raid start <player>");

            // home ends the raid; with none out, stop says so
            run = NestTestKit.command(h, "zenrovel raid home " + n.id);
            h.m_246336_(run.has("zenrovel.command.raid.home") && bank.raid == null,
                    "raid home: " + run.said());
            h.m_246336_(NestTestKit.command(h, "zenrovel raid stop " + n.id)
                            .has("zenrovel.command.raid.none"),
                    "raid stop with none out");

            // a start is refused by day
            NestTestKit.time(h, 6000L);
            h.m_246336_(RaidTestKit.commandAs(h, owner, "zenrovel raid start " + n.id + " here")
                            .has("zenrovel.command.raid.start.day"),
                    "raid start by day");
            NestTestKit.time(h, 18000L);
            h.m_177412_();
        });
    }

    // a COLD raid nest with two foraging sleepers
    private static Nest bodiesNest(GameTestHelper h) {
        Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    // a camp must be dark, away from players and out of their sight
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_camp", m_177042_ = 100)
    public static void raidCampIsDarkAwayAndUnseen(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 10, Blocks.f_50069_.m_49966_());
            // The torch lights the spot at (12,2,4) so that it fails for light, while (11,2,10)
            // stays dark behind the stone wall.
            level.m_7731_(h.m_177449_(new BlockPos(12, 2, 3)), Blocks.f_50081_.m_49966_(), 3);
            // wait for the torch's light before checking the spots
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(level.m_45517_(LightLayer.BLOCK, h.m_177449_(new BlockPos(12, 2, 4)))
                            > 7, "(the torch's light is not worked out yet)"))
                    .m_177562_(() -> campChecks(h, n, owner))
                    .m_177543_();
        });
    }

    /**
     * Runs the camp-spot checks once the torch's light has been worked out.
     */
    private static void campChecks(GameTestHelper h, Nest n, ServerPlayer owner) {
        ServerLevel level = h.m_177100_();
        Raid r = RaidTestKit.paperRaid(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
        RaidSpots.Ref ref = RaidSpots.ref(level, r);
        h.m_246336_(ref.owner() == owner && ref.underground(),
                "The search does not look at the owner underground: " + ref);
        // Counted before the search, so that a chunk loaded by it would show up as a change in
        // this count.
        int chunks = RaidTestKit.loadedChunks(level);

        // each candidate is turned down for the given reason
        BiConsumer<BlockPos, String> rejected = (candidate, why) -> {
            RaidSpots.Check check = RaidSpots.check(level, h.m_177449_(candidate), ref, true, true);
            h.m_246336_(why.equals(check.why()),
                    "The candidate at " + candidate.m_123344_() + " is " + check.why() + ", not " + why);
        };
        rejected.accept(new BlockPos(12, 2, 4), "light");
        rejected.accept(new BlockPos(5, 2, 8), "player");
        rejected.accept(new BlockPos(8, 2, 13), "seen");
        h.m_246336_(RaidSpots.check(level, h.m_177449_(new BlockPos(11, 2, 10)), ref, true, true).ok(),
                "A dark spot behind the wall is no camp");

        // with the owner moved 30 blocks off, the same spot is too far to be seen
        BlockPos home = owner.m_20183_();
        owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5);
        RaidSpots.Check unseen = RaidSpots.check(level, h.m_177449_(new BlockPos(11, 2, 10)), ref, true, true);
        owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
        h.m_246336_("far".equals(unseen.why()), "A camp nobody is near enough to see come out: " + unseen.why());

        // the underground test against surface heights around the player
        h.m_246336_(!RaidSpots.underground(false, 90, List.of(97, 80, 76, 78, 75))
                        && RaidSpots.groundY(false, 90, 76) == 76,
                "A roofed house on a hill counts as underground");
        h.m_246336_(!RaidSpots.underground(false, 84, List.of(104, 64, 65, 64, 63))
                        && !RaidSpots.underground(false, 60, List.of(65, 64, 66, 64, 64)),
                "A tower's top floor or a basement counts as underground");
        // At y 30 under ground of about 70 the player counts as underground; with the flag set,
        // ground at 72 is out of reach from 30 and gives null, while 36 is close enough to count.
        h.m_246336_(RaidSpots.underground(false, 30, List.of(70, 72, 69, 71, 73))
                        && !RaidSpots.underground(true, 30, List.of(70))
                        && RaidSpots.groundY(true, 30, 72) == null && RaidSpots.groundY(true, 30, 36) == 36,
                "A mine is not underground, or its caves are looked for where the ground is in reach");

        BlockPos camp = RaidSpots.camp(level, r, 0);
        h.m_246336_(camp != null, "No camp found");
        BlockPos rel = camp.m_121996_(h.m_177449_(BlockPos.f_121853_));
        // The camp must be at x of 8 or more and z of 10 or less in the arena, with block light of
        // 7 or less, a sturdy top face below it, no fluid at it or below it, unseen, and more than
        // 4 blocks from the owner.
        h.m_246336_(rel.m_123341_() >= 8 && rel.m_123343_() <= 10 && level.m_45517_(LightLayer.BLOCK, camp) <= 7
                        && level.m_8055_(camp.m_7495_()).m_60783_(level, camp.m_7495_(), Direction.UP)
                        && level.m_6425_(camp).m_76178_() && level.m_6425_(camp.m_7495_()).m_76178_()
                        && !RaidSpots.seen(level, camp) && owner.m_20182_().m_82554_(Vec3.m_82539_(camp)) > 4.0,
                "The camp at " + rel.m_123344_() + " is not dark, sturdy, dry and hidden: light "
                        + level.m_45517_(LightLayer.BLOCK, camp) + ", seen " + RaidSpots.seen(level, camp));

        // the search works only in chunks that were already loaded
        h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
    }

    // with the whole base lit no camp is found, and the raid is called off with a LIGHT lesson
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_lit", m_177042_ = 400)
    public static void aLitBaseKeepsTheRaidAway(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidCamp = new int[]{2, 4};
        SZConfig.testRaidCampTimeout = 200;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            // This is Long.MAX_VALUE / 4, so the scheduled day never comes while the test runs.
            n.memory.nextRaidDay = 2305843009213693951L; // no scheduled raid gets in the way

            // a light source every four blocks across the arena
            for (int x = 2; x <= 14; x += 4) {
                for (int z = 2; z <= 14; z += 4) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50141_.m_49966_(), 3);
                }
            }
            // This probe sits between light sources; once it reads above 7, the light has spread.
            BlockPos probe = h.m_177449_(new BlockPos(4, 2, 4));
            Raid[] raid = new Raid[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(level.m_45517_(LightLayer.BLOCK, probe) > 7,
                            "(the light is not worked out yet)"))
                    .m_177562_(() -> {
                        raid[0] = RaidTestKit.inCamp(h, n, t);
                        h.m_246336_(!raid[0].campSet, "A camp in a lit base: " + RaidTestKit.rel(h, raid[0].camp));
                    })
                    .m_177552_(() -> {
                        h.m_246336_(raid[0] != null && RaidBodies.live(level, raid[0]).isEmpty(),
                                "A member came out of a lit base");
                        h.m_246336_(NestManager.bank(level, n).raid == null, "Still looking for a camp: " + raid[0].stage);
                    })
                    .m_177562_(() -> {
                        // The last log entry must be this raid, called off with NO_CAMP, and the
                        // target must have learned the LIGHT lesson.
                        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                        h.m_246336_(last.id() == raid[0].id && last.end() == RaidEnd.NO_CAMP
                                && last.outcome() == RaidOutcome.ABORTED, "Not called off for want of a camp: " + last);
                        h.m_246336_(Lesson.LIGHT.in(t.lessons), "The base did not teach LIGHT: " + t.lessons);
                        h.m_246336_(NestTestKit.residents(level, n).isEmpty(),
                                "Somebody came out: " + NestTestKit.describe(h, n));
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_out", m_177042_ = 400)
    public static void raidPartyComesOutOfTheDark(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            // Records, for every event spawn, whether it was finalised in an entity-ticking chunk.
            List<String> finalised = new ArrayList<>();
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> {
                if (e.getSpawnType() == MobSpawnType.EVENT) {
                    finalised.add(NestAccess.entityTicking(level, BlockPos.m_274561_(e.getX(), e.getY(), e.getZ()))
                            ? "ticking"
                            : "NOT TICKING at " + BlockPos.m_274561_(e.getX(), e.getY(), e.getZ()).m_123344_() + " ("
                            + EntityType.m_20613_(e.getEntity().m_6095_()) + ")");
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, MobSpawnEvent.FinalizeSpawn.class,
                    listener);
            // The first two raid members that try to join the level are refused.
            int[] refused = {0};
            Consumer<EntityJoinLevelEvent> turnAway = RaidTestKit.turnAway(e -> {
                NestLink link = NestLink.tag(e) != null ? NestLink.read(NestLink.tag(e)) : null;
                // Only raid-linked entities count, and only the first two are turned away, so the
                // wait for refused == 2 can end and later spawns are let through.
                if (link != null && link.raid != 0 && refused[0] < 2) {
                    refused[0]++;
                    return true;
                }
                return false;
            });
            SZConfig.testRaidMaxAlive = 1;
            Raid r = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.holdCamp(r);
            Set<UUID> sleepers = new HashSet<>();
            RaidTestKit.members(level, n, r.id).forEach(s -> sleepers.add(s.uuid));
            int reserved = r.reserve.size();
            // Two members start asleep and two are held in reserve, which gives the party of four
            // that the later paper-plus-reserve sums depend on.
            h.m_246336_(sleepers.size() == 2 && reserved == 2,
                    "The party: " + sleepers.size() + " sleepers, " + r.reserve);
            Map<UUID, Long> outAt = new HashMap<>();
            long[] lastOut = {-100L};
            h.m_177423_(() -> {
                long now = level.m_46467_();
                int fresh = 0;
                // Hatching is capped at two per tick no matter how many are eligible.
                h.m_246336_(NestPopulation.lastTickHatches <= 2, "More than 2 out in a tick");
                for (Mob mob : RaidBodies.live(level, r)) {
                    // putIfAbsent records each member's first live tick only once, so fresh counts
                    // only the members that appeared this tick.
                    if (outAt.putIfAbsent(mob.m_20148_(), now) != null) {
                        continue;
                    }
                    fresh++;
                    // Consecutive members must leave at least 5 ticks apart; lastOut starts at
                    // -100 so the first one always passes.
                    h.m_246336_(now - lastOut[0] >= 5L, "Two members out " + (now - lastOut[0]) + " ticks apart");
                    lastOut[0] = now;
                    ZombieMind mind = ZombieMind.get(mob);
                    // A member must appear more than 4 blocks from the owner, without the effect
                    // checked here and not GROGGY, so it comes out of sight rather than next to
                    // him.
                    h.m_246336_(mob.m_20270_(owner) > 4.0 && !mob.m_21023_(MobEffects.f_19597_)
                            && (mind == null || mind.task != ZombieMind.Activity.GROGGY),
                            "A member came out in sight, or groggy: " + RaidTestKit.rel(h, mob.m_20183_()) + " "
                            + (mind != null ? mind.task : null));
                    // This is a failure check: the message fires if a sleeper is live while the
                    // bank still lists it, so a hatched sleeper must leave the bank.
                    h.m_277053_(sleepers.contains(mob.m_20148_())
                            && bank.sleepers.stream().anyMatch(s -> s.uuid.equals(mob.m_20148_())),
                            "A sleeper is out and still in the bank");
                }
                h.m_246336_(fresh <= 1, fresh + " members of one raid out in one tick");
            });
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(refused[0] == 2, "(waiting for the two refusals: " + refused[0] + ")"))
                    .m_177562_(() -> {
                RaidTestKit.welcome(turnAway);
                // After the refusals nobody may be live, yet all four must still be counted on
                // paper or in reserve, so a refused join must not lose a member.
                h.m_246336_(RaidBodies.live(level, r).isEmpty()
                        && RaidTestKit.onPaper(level, n, r) + r.reserve.size() == 4,
                        "A refused member is lost: " + RaidTestKit.onPaper(level, n, r) + " on paper, reserve "
                        + r.reserve);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 1,
                    "(waiting for the first: " + NestTestKit.describe(h, n) + ")")).m_177544_(40).m_177562_(() -> {
                // After 40 more ticks the live count is still 1, which shows testRaidMaxAlive = 1
                // holds the second member back.
                h.m_246336_(RaidBodies.live(level, r).size() == 1,
                        "Over the cap of 1: " + RaidBodies.live(level, r).size());
                // Setting the cap to -1 lets the second member come out.
                SZConfig.testRaidMaxAlive = -1;
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 2, "(waiting for the second)"))
                    .m_177544_(40).m_177562_(() -> {
                MinecraftForge.EVENT_BUS.unregister(listener);
                // Members seen live but not among the original sleepers were newly made from the
                // reserve, and each should have drawn the reserve down by one.
                int spawned = (int) outAt.keySet().stream().filter(u -> !sleepers.contains(u)).count();
                h.m_246336_(RaidBodies.live(level, r).size() == 2
                        && RaidTestKit.onPaper(level, n, r) + r.reserve.size() == 2
                        && r.reserve.size() == reserved - spawned,
                        "After the refusals: live " + RaidBodies.live(level, r).size() + ", paper "
                        + RaidTestKit.onPaper(level, n, r) + ", reserve " + r.reserve + " (" + spawned + " made)");
                // Every EVENT spawn must have been finalised in an entity-ticking chunk, and there
                // must be at least one per member made.
                h.m_246336_(finalised.stream().allMatch(s -> "ticking".equals(s))
                        && finalised.size() >= spawned, "Finalised where nothing ticks: " + finalised);
                // Members plus reserve must still total four, and firstOut must be set once anyone
                // has left.
                h.m_246336_(r.members.size() + r.reserve.size() == 4 && r.firstOut != -1L,
                        "The members: " + r.members + " " + r.reserve);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_rally", m_177042_ = 300)
    public static void raidersAtCampIgnoreTheRally(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() >= 2, "(waiting for the party)"))
                    .m_177544_(12).m_177562_(() -> {
                for (Mob mob : RaidBodies.live(level, r)) {
                    // Interests are cleared first so that any interest seen after the rally can
                    // only have come from the rally.
                    ZombieMind.get(mob).clearInterest();
                }
                BloodMoon.rally(level, List.of(owner), level.m_46467_());
                for (Mob mob : RaidBodies.live(level, r)) {
                    h.m_246336_(ZombieMind.get(mob).interest() == null,
                            "A raider at the camp answered the rally: " + ZombieMind.get(mob).interest());
                }
                RaidTestKit.assault(h, n, r);
            }).m_177544_(12).m_177562_(() -> {
                // Mobs that already have a target keep their interest, and only the idle ones are
                // reset before the second rally.
                for (Mob mob : RaidBodies.live(level, r)) {
                    if (mob.m_5448_() == null) {
                        ZombieMind.get(mob).clearInterest();
                    }
                }
                BloodMoon.rally(level, List.of(owner), level.m_46467_());
                // In the assault at least one raider must take the HORDE_CALL interest, the
                // opposite of the camp result above.
                h.m_246336_(RaidBodies.live(level, r).stream()
                        .anyMatch(m -> ZombieMind.get(m).interest() == ZombieMind.Interest.HORDE_CALL),
                        "No raider answered the rally in the assault");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_spotted", m_177042_ = 300)
    public static void aSpottedCampStartsTheAssault(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            h.m_177425_().m_177552_(() -> h.m_246336_(!RaidBodies.live(level, r).isEmpty(), "(waiting for the party)"))
                    .m_177562_(() -> {
                // With nobody spotted, a director step must leave the raid in CAMP.
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.CAMP, "The assault began before anybody was spotted: " + r.stage);
                // Giving one member the owner as a target counts as the camp being spotted, and
                // the next step must switch to ASSAULT on that very tick.
                RaidBodies.live(level, r).get(0).m_6710_(owner);
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.ASSAULT && r.assaultAt == level.m_46467_(),
                        "A spotted camp did not attack: " + r.stage);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_quiet", m_177042_ = 400)
    public static void raidIsQuietUntilTheAssault(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // Zero caps stop the nest and raid from hatching anything, so only the mobs placed by hand
        // take part.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 13);
            RaidTestKit.holdCamp(r);
            ScreamerZombie screamer = RaidTestKit.member(h, n, r,
                    h.m_177168_(ModEntities.SCREAMER.get(), 12, 2, 10), RaidRole.SCOUT);
            Zombie raider = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 13, 2, 7),
                    RaidRole.FIGHTER);
            // This zombie is not in the raid and serves as the listener for any horde call from
            // the raider.
            Zombie free = h.m_177168_(EntityType.f_20501_, 13, 2, 13);
            Zombie picker = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 9, 2, 12),
                    RaidRole.FIGHTER);
            // The picker is allowed to pick up items, so an empty hand after 100 ticks shows the
            // camp rules stop it and not the entity setting.
            picker.m_21553_(true);
            // A sword dropped at the picker's feet, ready to be picked up at once.
            ItemEntity sword = new ItemEntity(level, picker.m_20185_(), picker.m_20186_(), picker.m_20189_(),
                    new ItemStack(Items.f_42383_));
            // Clearing the pickup delay makes the sword available at once.
            sword.m_32061_();
            level.m_7967_(sword);
            long since = screamer.nextScream;
            h.m_177425_().m_177559_(100, () -> {
                h.m_246336_(screamer.getState() == ScreamerZombie.State.IDLE && screamer.nextScream == since,
                        "The Screamer screamed at the camp");
                h.m_246336_(r.stage == RaidStage.CAMP, "The assault began: " + r.stage);
                h.m_246336_(picker.m_21205_().m_41619_(),
                        "A raider at the camp picked up the sword lying there: " + picker.m_21205_());
            }).m_177562_(() -> {
                ZombieMind.get(free).clearInterest();
                // A raider at the camp must reach nobody with a horde call, and the free zombie
                // must stay uninterested.
                h.m_246336_(HordeCall.call(raider, owner) == 0 && ZombieMind.get(free).interest() == null,
                        "A raider at the camp roared for the horde");
                // Moving the camp and starting the assault should free the screamer, which the
                // following wait checks.
                RaidTestKit.campAt(h, n, r, 12, 12);
                RaidTestKit.assault(h, n, r);
            }).m_177552_(() -> h.m_246336_(screamer.getState() != ScreamerZombie.State.IDLE
                    || screamer.nextScream > since,
                    "The Screamer is still quiet in the assault: " + r.stage + " " + r.end + ", quiet "
                    + RaidRules.quiet(screamer) + ", at " + RaidTestKit.rel(h, screamer.m_20183_()) + " "
                    + screamer.m_20270_(owner) + " from him, target " + screamer.m_5448_() + ", goals "
                    + screamer.f_21345_.m_25386_()
                    .map(g -> g.m_26015_().getClass().getSimpleName() + "/" + g.m_26012_()).toList()
                    + ", link " + NestTestKit.link(screamer).phase + " " + NestTestKit.link(screamer).raidStage))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_siege", m_177042_ = 1200)
    public static void raidAssaultKeepsTheSiegeGoing(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            List<BlockPos> planks = RaidTestKit.hut(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 7);
            RaidTestKit.assault(h, n, r);
            List<Zombie> fighters = List.of(RaidTestKit.member(h, n, r,
                    h.m_177168_(EntityType.f_20501_, 9, 2, 6), RaidRole.FIGHTER),
                    RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 9, 2, 8),
                    RaidRole.FIGHTER));
            // mobGriefing is turned off first, so the planks must survive the first stage while
            // the fighters still keep a fresh interest.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            // Every living fighter without a target must have a recent interest from the owner.
            Runnable fresh = () -> {
                for (Zombie z : fighters) {
                    ZombieMind mind = ZombieMind.get(z);
                    // A fighter passes if it is dead, has a target, or got an interest from the
                    // player fewer than 400 ticks ago.
                    h.m_246336_(!z.m_6084_() || z.m_5448_() != null
                            || mind.interestFromPlayer() && level.m_46467_() - mind.interestTime() < 400L,
                            "A fighter's interest from the owner is not fresh: " + mind.interest() + " "
                            + (level.m_46467_() - mind.interestTime()) + " ticks old");
                }
            };
            h.m_177425_().m_177544_(130).m_177562_(fresh).m_177544_(100).m_177562_(() -> {
                fresh.run();
                h.m_246336_(planks.stream().allMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50705_)),
                        "A plank broke with mobGriefing off");
                // With griefing back on, a director step must not end the assault; the wait then
                // needs a plank broken while the stage is still ASSAULT.
                level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: " + r.stage + " " + r.end);
            }).m_177552_(() -> {
                h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: " + r.stage + " " + r.end);
                h.m_246336_(planks.stream().anyMatch(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_)),
                        "(no plank broken yet)");
            }).m_177562_(fresh).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_zone", m_177042_ = 200)
    public static void raidNeverBreaksOutsideItsZone(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testRaidZone = 20;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // This clears the arena around (13, 2) so nothing else stands in the zone checks.
            RaidTestKit.absent(h, 13, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            RaidTestKit.assault(h, n, r);
            Zombie raider = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 6, 2, 9),
                    RaidRole.FIGHTER);
            ZombieMind mind = ZombieMind.get(raider);
            // Places a plank at the relative position and checks whether the raider may break it.
            BiConsumer<BlockPos, Boolean> breaks = (rel, allowed) -> {
                BlockPos pos = h.m_177449_(rel);
                level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
                boolean may = ForgeEventFactory.onEntityDestroyBlock(raider, pos, level.m_8055_(pos));
                h.m_246336_(may == allowed,
                        "The raider " + (may ? "may" : "may not") + " break " + rel.m_123344_() + " (zone "
                        + RaidRules.viewOf(raider).zone + ")");
            };
            // The assault must allow griefing before the per-block zone checks mean anything.
            h.m_246336_(SiegeRules.griefAllowed(raider, mind), "The raider may not grief in the assault");
            // With a zone of 20, a block near the owner's home may be broken, but blocks toward
            // the far corners may not.
            breaks.accept(new BlockPos(5, 2, 7), true);
            breaks.accept(new BlockPos(14, 2, 13), false);
            breaks.accept(new BlockPos(12, 2, 3), false);
            SZConfig.testRaidZone = 6;
            // After shrinking the zone, login and a step rebuild the raid's view, so only blocks
            // within about 6 of home stay breakable.
            RaidDirector.onLogin(owner);
            RaidTestKit.step(h, n, level.m_46467_());
            breaks.accept(new BlockPos(11, 2, 7), false);
            breaks.accept(new BlockPos(7, 2, 7), true);
            BlockPos home = owner.m_20183_();
            // Moving the owner 110 blocks away must stop griefing even at a block that was allowed
            // before.
            owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 110.5);
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_277053_(SiegeRules.griefAllowed(raider, mind), "The raider griefs with nobody home");
            breaks.accept(new BlockPos(5, 2, 7), false);
            // When the owner comes back, griefing resumes and the raid stays in ASSAULT.
            owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(r.stage == RaidStage.ASSAULT && SiegeRules.griefAllowed(raider, mind),
                    "Not griefing again with him back: " + r.stage);
            // Stopping the raid moves it to RETREAT, which must turn griefing off.
            RaidDirector.stop(level, n);
            h.m_246336_(r.stage == RaidStage.RETREAT && !SiegeRules.griefAllowed(raider, mind),
                    "The raider griefs in the retreat");
            breaks.accept(new BlockPos(5, 2, 7), false);
            h.m_177412_();
        });
    }

    /** A chest with five iron ingots and a short row of planks next door. */
    private static List<BlockPos> neighbourHouse(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The chest sits at (13, 9) and the planks run along x = 13 for z = 4 to 6; the list
        // returns absolute positions with the chest first.
        BlockPos chest = RaidTestKit.chest(h, 13, 9, new ItemStack(Items.f_42416_, 5));
        List<BlockPos> blocks = new ArrayList<>(List.of(chest));
        for (int z = 4; z <= 6; z++) {
            BlockPos pos = h.m_177449_(new BlockPos(13, 2, z));
            level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
            blocks.add(pos);
        }
        return blocks;
    }

	/** Asserts that the neighbour's chest, walls and the sword on his floor are all still intact. */
	private static void untouched(GameTestHelper h, List<BlockPos> blocks, ItemEntity sword,
			String what) {
		ServerLevel level = h.m_177100_();
		// The chest must still hold five of the item in slot 0; the first block in the list is the
		// chest, the rest are walls.
		h.m_246336_(level.m_8055_(blocks.get(0)).m_60713_(Blocks.f_50087_)
				&& level.m_7702_(blocks.get(0)) instanceof ChestBlockEntity c
				&& c.m_8020_(0).m_150930_(Items.f_42416_) && c.m_8020_(0).m_41613_() == 5,
				what + ": the neighbour's chest was opened or broken");
		for (BlockPos pos : blocks.subList(1, blocks.size())) {
			h.m_246336_(level.m_8055_(pos).m_60713_(Blocks.f_50705_),
					what + ": the neighbour's wall was broken at " + RaidTestKit.rel(h, pos));
		}
		// The failure message lists every mob within two blocks of the sword with its raider state
		// and whether it stands in the circle.
		h.m_246336_(sword.m_6084_() && sword.m_32055_().m_150930_(Items.f_42383_),
				what + ": the sword on the neighbour's floor was picked up (" + sword.m_146911_()
				+ " at " + RaidTestKit.rel(h, sword.m_20183_()) + ", " + sword.m_32055_() + "; near it "
				+ h.m_177100_().m_45976_(Mob.class, sword.m_20191_().m_82400_(2.0))
				.stream().map(m -> m.m_6095_().m_147048_() + " " + m.m_21205_()
						+ " raider " + RaidRules.raider(m) + " in circle "
						+ (RaidRules.viewOf(m) != null && RaidRules.viewOf(m).zone != null
						&& RaidRules.viewOf(m).zone.inCircle(m.m_20185_(), m.m_20189_()))).toList() + ")");
	}

	/**
	 * A neighbour who is logged out keeps his house, his chest and the sword on his floor out of
	 * the raid, while the owner's own house is broken into.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_neighbour_off", m_177042_ = 800)
	public static void raidSparesAnOfflineNeighbour(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		// Zero live and alive caps keep the nest from spawning its own bodies, so only the zombies
		// placed below act in the arena.
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
			ServerPlayer neighbour = RaidTestKit.owner(h, 12, 7);
			List<BlockPos> planks = RaidTestKit.hut(h, 2, 7);
			List<BlockPos> house = neighbourHouse(h);
			// A sword on the floor of the neighbour's house.
			ItemEntity sword = new ItemEntity(level,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123341_() + 0.5,
					h.m_177449_(BlockPos.f_121853_).m_123342_() + 2,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123343_() + 0.5,
					new ItemStack(Items.f_42383_));
			// The sword is spawned after being set to never despawn, so its loss can only come
			// from a pickup.
			sword.m_32061_();
			level.m_7967_(sword);
			RaidTestKit.logout(h, neighbour);
			// Only the owner is named as target; the neighbour was logged out first, so his house
			// must be spared as an offline player's.
			Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(h, n, r, 9, 13);
			RaidTestKit.assault(h, n, r);
			RaidPlanner.Zone zone = RaidDirector.view(n.id, r.id).zone;
			// The circle must contain the neighbour's side (x 9) and stop short of the owner's
			// side (x 6), so the midline falls between them.
			h.m_246336_(zone != null && zone.inCircle(h.m_177449_(new BlockPos(9, 2, 7)).m_123341_() + 0.5,
					h.m_177449_(new BlockPos(9, 2, 7)).m_123343_() + 0.5)
					&& !zone.inCircle(h.m_177449_(new BlockPos(6, 2, 7)).m_123341_() + 0.5,
					h.m_177449_(new BlockPos(6, 2, 7)).m_123343_() + 0.5),
					"The circle does not end at the midline: " + zone);
			RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 6, 2, 3), RaidRole.FIGHTER);
			RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 6, 2, 11), RaidRole.FIGHTER);
			RaidTestKit.member(h, n, r,
					h.m_177168_(ModEntities.GRIEFER.get(), 12, 2, 10),
					RaidRole.THIEF);
			// A fighter standing next to the sword, able to pick up loot.
			Zombie picker = RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 11, 2, 11), RaidRole.FIGHTER);
			// Only this fighter can pick up loot, so a missing sword points at a raider ignoring
			// the circle rather than the other bodies.
			picker.m_21553_(true);
			// For 600 ticks every tick checks that nothing of the neighbour's was touched and the
			// raid stayed in assault; the director is stepped every 100 ticks.
			h.m_177425_().m_177559_(600, () -> {
				untouched(h, house, sword, "The assault");
				h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: " + r.end);
				// Stepping on a tick multiple of 100 keeps the director moving without re-planning
				// every tick.
				if (level.m_46467_() % 100L == 0L) RaidTestKit.step(h, n, level.m_46467_());
			}).m_177562_(() -> h.m_246336_(
					planks.stream().anyMatch(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_))
							|| r.broke > 0,
					"The owner's own house was not broken into: " + NestTestKit.describe(h, n)
					+ " zone " + RaidDirector.view(n.id, r.id).zone + " broke " + r.broke
					+ ", homeNow " + RaidDirector.view(n.id, r.id).homeNow + siegeState(h, r))).m_177543_();
		});
	}

	/** Describes every live raider of the raid and its mind, for failure messages. */
	private static String siegeState(GameTestHelper h, Raid r) {
		StringBuilder sb = new StringBuilder();
		long now = h.m_177100_().m_46467_();
		// Only live raiders are listed; a mob without a mind shows only type and position.
		for (Mob mob : RaidBodies.live(h.m_177100_(), r)) {
			ZombieMind mind = ZombieMind.get(mob);
			sb.append(" {").append(mob.m_6095_().m_147048_())
					.append(' ').append(RaidTestKit.rel(h, mob.m_20183_()));
			if (mind != null) {
				sb.append(" interest ").append(mind.interest())
						.append(mind.interestPos() != null ? " at "
								+ RaidTestKit.rel(h, BlockPos.m_274446_(mind.interestPos())) : "")
						.append(" age ").append(now - mind.interestTime())
						.append(" player ").append(mind.interestFromPlayer())
						.append(" siege ").append(mind.siegeActivity)
						.append(" task ").append(mind.task)
						.append(" grief ").append(SiegeRules.griefAllowed(mob, mind))
						.append(" ground ").append(mob.m_20096_());
			}
			sb.append('}');
		}
		return sb.toString();
	}

	/**
	 * A neighbour in the Nether keeps his house out of the raid; once he is back home the verdict
	 * changes, and changes back when he walks 110 blocks off.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_neighbour_away", m_177042_ = 400)
	public static void raidSparesANeighbourInTheNether(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
			ServerPlayer neighbour = RaidTestKit.owner(h, 12, 7);
			GameProfile profile = neighbour.m_36316_();
			List<BlockPos> house = neighbourHouse(h);
			// A sword on the floor of the neighbour's house.
			ItemEntity sword = new ItemEntity(level,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123341_() + 0.5,
					h.m_177449_(BlockPos.f_121853_).m_123342_() + 2,
					h.m_177449_(new BlockPos(11, 2, 11)).m_123343_() + 0.5,
					new ItemStack(Items.f_42383_));
			sword.m_32061_();
			level.m_7967_(sword);
			NestMemory.TargetMemory t = RaidTestKit.target(h, n, 2, 7,
					new UUID[]{owner.m_20148_(), neighbour.m_20148_()});
			// The neighbour is moved to the Nether after being targeted, so the raid starts with
			// him away but listed as an owner.
			ServerPlayer away = RaidTestKit.toNether(h, neighbour);
			Raid r = RaidTestKit.paperRaid(h, n, t);
			// Stepping to the departure tick moves the paper raid out of camp before it is placed
			// and set to assault.
			RaidTestKit.step(h, n, r.depart);
			RaidTestKit.campAt(h, n, r, 9, 13);
			RaidTestKit.assault(h, n, r);
			Zombie raider = RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 6, 2, 3), RaidRole.FIGHTER);
			Zombie picker = RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 11, 2, 11), RaidRole.FIGHTER);
			picker.m_21553_(true);
			RaidTestKit.member(h, n, r,
					h.m_177168_(ModEntities.GRIEFER.get(), 12, 2, 10),
					RaidRole.THIEF);
			BlockPos plank = house.get(1);
			// While he is in the Nether the plank of his house must not be breakable.
			h.m_277053_(RaidRules.mayBreak(raider, plank),
					"The house of a neighbour in the Nether may be broken");
			// The neighbour comes back home, then walks 110 blocks off.
			ServerPlayer[] back = new ServerPlayer[1];
			h.m_177425_().m_177559_(200, () -> {
				untouched(h, house, sword, "With him in the Nether");
				if (level.m_46467_() % 20L == 0L) RaidTestKit.step(h, n, level.m_46467_());
			}).m_177562_(() -> {
				ZenroVelTests.leave(h, away);
				// He rejoins under the same profile at his house, and onLogin tells the director
				// he is back before the step.
				back[0] = RaidTestKit.rejoin(h, profile, 12, 7);
				RaidDirector.onLogin(back[0]);
				RaidTestKit.step(h, n, level.m_46467_());
				h.m_246336_(RaidRules.mayBreak(raider, plank),
						"His own house, with him home, may not be broken into");
				BlockPos at = back[0].m_20183_();
				// Moving him 110 blocks along z takes him away from home; the next check runs 20
				// ticks later to let that position count.
				back[0].m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 110.5);
			}).m_177544_(20).m_177562_(() -> {
				RaidTestKit.step(h, n, level.m_46467_());
				h.m_277053_(RaidRules.mayBreak(raider, plank),
						"His house is not protected again with him 110 blocks off");
			}).m_177543_();
		});
	}

	/**
	 * A house shared by two players: no muster while one of them is away, and its breakability
	 * follows who of them is home, also with sharedBaseOneOwner set.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_shared", m_177042_ = 100)
	public static void raidLeavesASharedHouseAlone(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			NestBank bank = NestManager.bank(level, n);
			ServerPlayer a = RaidTestKit.owner(h, 3, 7);
			UUID b = RaidTestKit.absent(h, 3, 9);
			RaidTestKit.target(h, n, 3, 8, new UUID[]{a.m_20148_(), b});
			// With one owner absent, check returns no raid and records "shared" as its reason.
			h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
					&& "shared".equals(n.raidWhy), "A house shared with somebody who is not home: " + n.raidWhy);

			// The second owner comes online.
			GameProfile profileB = new GameProfile(b, "sz-test-b");
			ServerPlayer playerB = RaidTestKit.rejoin(h, profileB, 3, 9);
			// Clearing the decision time lets check decide again at the same tick; without it the
			// earlier "shared" verdict would stand and no raid would muster.
			n.memory.decided = -1L;
			Raid r = RaidDirector.check(level, n, level.m_46467_());
			h.m_246336_(r != null, "Both home: no muster (" + n.raidWhy + ")");
			RaidTestKit.step(h, n, r.depart);
			RaidTestKit.campAt(h, n, r, 12, 12);
			RaidTestKit.assault(h, n, r);
			Zombie raider = RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 6, 2, 9), RaidRole.FIGHTER);
			BlockPos in = h.m_177449_(new BlockPos(4, 2, 8));
			// The raider was spawned at an in-box position but `in` is an absolute position, so
			// mayBreak is asked about the world block the house stands on.
			h.m_246336_(RaidRules.mayBreak(raider, in), "Both home: the house may not be broken into");

			RaidTestKit.logout(h, playerB);
			h.m_277053_(RaidRules.mayBreak(raider, in),
					"One of them gone: the house may be broken into");

			// A second raid with sharedBaseOneOwner set.
			RaidDirector.home(level, n);
			SZConfig.testRaidSharedBaseOneOwner = true;
			n.memory.decided = -1L;
			// Both the decision time and the next raid day are cleared, since the first raid was
			// just sent home and would otherwise hold off a second muster.
			n.memory.nextRaidDay = -1L;
			Raid second = RaidDirector.check(level, n, level.m_46467_());
			h.m_246336_(second != null && bank.raid == second, "sharedBaseOneOwner: no muster (" + n.raidWhy + ")");
			RaidTestKit.step(h, n, second.depart);
			RaidTestKit.campAt(h, n, second, 12, 12);
			RaidTestKit.assault(h, n, second);
			Zombie raider2 = RaidTestKit.member(h, n, second,
					h.m_177168_(EntityType.f_20501_, 6, 2, 10), RaidRole.FIGHTER);
			h.m_246336_(RaidRules.mayBreak(raider2, in),
					"sharedBaseOneOwner: the house may not be broken into with one of them home");
			h.m_177412_();
		});
	}

	/**
	 * Scaffolds, digging in, blasts and fire bottles of raiders keep out of the circle.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_fire_blast", m_177042_ = 400)
	public static void raidFireAndBlastsKeepOutOfCircles(GameTestHelper h) {
		setup(h);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		SZConfig.testDropBlocks = true;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = bodiesNest(h);
			ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
			RaidTestKit.absent(h, 12, 7);
			Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(h, n, r, 9, 13);
			RaidTestKit.assault(h, n, r);
			RaidPlanner.Zone zone = RaidDirector.view(n.id, r.id).zone;

			// Scaffolds and digging in: refused inside the circle, allowed outside it.
			Zombie builder = RaidTestKit.member(h, n, r,
					h.m_177168_(EntityType.f_20501_, 9, 2, 7), RaidRole.BREAKER);
			// Scaffolding.place must refuse inside the circle and leave the block as air; outside,
			// in the owner's disc, it must succeed.
			h.m_277053_(Scaffolding.place(level,
							h.m_177449_(new BlockPos(10, 2, 7)), builder),
					"A raider's scaffold went up inside the circle");
			h.m_246336_(level.m_8055_(h.m_177449_(new BlockPos(10, 2, 7))).m_60795_(),
					"The refused scaffold is still there");
			h.m_246336_(Scaffolding.place(level,
							h.m_177449_(new BlockPos(5, 2, 4)), builder),
					"A raider's scaffold was refused in the owner's disc");
			// mayMound is the opposite of what its message reads: inside the circle it must be
			// false and outside true.
			h.m_277053_(RaidRules.mayMound(builder, h.m_177449_(new BlockPos(11, 2, 7))),
					"A raider may dig in inside the circle");
			h.m_246336_(RaidRules.mayMound(builder, h.m_177449_(new BlockPos(4, 2, 7))),
					"A raider may not dig in outside the circle");

			// A layer of blocks across the midline, split into those inside the circle and the rest.
			List<BlockPos> theirs = new ArrayList<>();
			List<BlockPos> ours = new ArrayList<>();
			// A 5 by 5 plank layer one block up, spanning x 5 to 9, is split by whether each block
			// centre lies inside the circle.
			for (int z = 5; z <= 9; z++) {
				for (int x = 5; x <= 9; x++) {
					BlockPos pos = h.m_177449_(new BlockPos(x, 3, z));
					level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
					(zone.inCircle(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5) ? theirs : ours).add(pos);
				}
			}
			// Without blocks on both sides the blast checks below would pass trivially.
			h.m_246336_(!theirs.isEmpty() && !ours.isEmpty(),
					"The blast's planks are not on both sides of the midline");
			SapperZombie sapper = RaidTestKit.member(h, n, r,
					h.m_177168_(ModEntities.SAPPER.get(), 4, 2, 7), RaidRole.BREAKER);
			// The explosion, power 4, is caused by the sapper standing on the owner's side so the
			// blast reaches both groups.
			level.m_254849_(sapper, sapper.m_20185_(), sapper.m_20186_() + 1.0, sapper.m_20189_(), 4.0F,
					Level.ExplosionInteraction.MOB);
			h.m_246336_(theirs.stream().allMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50705_)),
					"The blast broke a plank inside the circle");
			h.m_246336_(ours.stream().anyMatch(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_)),
					"The blast broke nothing in the owner's disc");
			// The blocks the blast broke count as the raid's progress.
			long blown = ours.stream().filter(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_)).count();
			// Every blown block counts toward broke, sets breach and stamps lastProgress with this
			// tick.
			h.m_246336_(r.broke >= blown && r.breach && r.lastProgress == level.m_46467_(),
					"The blast's breaks did not count: broke " + r.broke + " (" + blown
							+ " planks blown), breach " + r.breach);

			// Griefer fire bottles: the wild one throws, the raider only smokes.
			GrieferZombie raiderGriefer = RaidTestKit.member(h, n, r,
					h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 3), RaidRole.THIEF);
			GrieferZombie wild = h.m_177168_(ModEntities.GRIEFER.get(), 6, 2, 12);
			// The raider Griefer is given an item in its main hand before the bottle listener is
			// added.
			raiderGriefer.m_8061_(EquipmentSlot.MAINHAND,
					new ItemStack(Items.f_42415_));
			List<String> thrown = new ArrayList<>();
			// Bottles are tagged by owner; bottles without an owner are ignored.
			Consumer<EntityJoinLevelEvent> bottles = e -> {
				Entity entity = e.getEntity();
				if (entity instanceof FireBottle bottle && bottle.m_19749_() != null) {
					thrown.add(bottle.m_19749_() == wild ? "wild"
							: bottle.m_19749_() == raiderGriefer ? "raider" : "other");
				}
			};
			// The listener runs at highest priority and skips cancelled events so no bottle join
			// is missed.
			MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
					EntityJoinLevelEvent.class, bottles);
			long smoke = raiderGriefer.nextSmoke;
			// The test waits until the wild Griefer threw a bottle and the raider's next smoke
			// time moved forward, meaning it used a smoke bomb instead.
			h.m_177425_().m_177552_(() -> h.m_246336_(thrown.contains("wild") && raiderGriefer.nextSmoke > smoke,
					"(waiting for a bottle from the wild Griefer and a smoke bomb from the raider: "
							+ thrown + ")")).m_177562_(() -> {
				// The listener is removed before the final check so it does not outlive this test.
				MinecraftForge.EVENT_BUS.unregister(bottles);
				h.m_277053_(thrown.contains("raider"), "A raider Griefer threw a fire bottle");
			}).m_177543_();
		});
	}

    /** A raider walking toward a far camp must stay in non-loading mode: no chunk gets loaded on its way. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_walk_chunks", m_177042_ = 400)
    public static void raidWalkersNeverLoadAChunk(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            // faultUntil is held at a far-future tick for the whole walk, and the last step sets
            // it back to 0 before any assertion can fail.
            n.faultUntil = 2305843009213693951L;
            r.stage = RaidStage.ASSAULT;
            r.assaultAt = level.m_46467_();
            // the camp lies 200 blocks away, far outside the loaded area
            r.camp = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(200, 0, 0);
            r.campSet = true;
            RaidTestKit.sync(n, r);
            GrieferZombie griefer = RaidTestKit.member(h, n, r,
                    (GrieferZombie) h.m_177168_((EntityType) ModEntities.GRIEFER.get(), 3, 2, 7), RaidRole.THIEF);
            griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            double fromX = griefer.m_20185_();
            // Both raid walking goals must already be in non-loading mode before the raider takes
            // a step. Checking them here means a failure names the goal instead of showing up
            // later as a stray chunk load.
            for (WrappedGoal g : griefer.f_21345_.m_148105_()) {
                if (g.m_26015_() instanceof ToCartGoal goal) {
                    h.m_246336_(goal.trek().noLoad(), "ToCartGoal walks in the default (loading) mode");
                    continue;
                }
                if (g.m_26015_() instanceof RaidGoal raidGoal) {
                    h.m_246336_(raidGoal.trek().noLoad(), "RaidGoal walks in the default (loading) mode");
                }
            }
            List<String> loads = new ArrayList<>();
            // Only loads in this test's level are recorded, because the listener sits on the
            // global bus and would also see other levels.
            Consumer<ChunkEvent.Load> listener = e -> {
                if (e.getLevel() == level) {
                    loads.add(e.getChunk().m_7697_().toString());
                }
            };
            ChunkPos origin = new ChunkPos(h.m_177449_(BlockPos.f_121853_));
            // This waits until every chunk from -3 to +5 on each axis around the structure origin
            // (a 9 by 9 square) is present. Chunks still arriving for the test batch would
            // otherwise be blamed on the raider.
            h.m_177425_().m_177552_(() -> {
                for (int x = origin.f_45578_ - 3; x <= origin.f_45578_ + 5; x++) {
                    for (int z = origin.f_45579_ - 3; z <= origin.f_45579_ + 5; z++) {
                        h.m_246336_(level.m_7726_().m_7131_(x, z) != null, "(the batch's chunks are still loading)");
                    }
                }
            }).m_177562_(() -> MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ChunkEvent.Load.class,
                    listener))
                    .m_177559_(300,
                    () -> h.m_246336_(NestAccess.entityTicking(level, griefer.m_20183_()),
                    "The walker left the ticking area")).m_177562_(() -> {
                // The listener is unregistered and the fault cleared before asserting, so a failed
                // assertion leaves neither behind on the shared bus or nest.
                MinecraftForge.EVENT_BUS.unregister(listener);
                n.faultUntil = 0L;
                h.m_246336_(loads.isEmpty(), "A chunk was loaded while the raider walked: " + loads);
                // The raider must have moved more than 3 blocks toward the camp and still be
                // running ToCartGoal. Merely standing in a ticking chunk would pass the load
                // check.
                h.m_246336_(griefer.m_20185_() > fromX + 3.0
                        && griefer.f_21345_.m_25386_().anyMatch(wrapped -> wrapped.m_26015_() instanceof ToCartGoal),
                        "The raider did not walk toward its camp: " + (griefer.m_20185_() - fromX) + " blocks, goals "
                        + griefer.f_21345_.m_25386_()
                        .map(wrapped -> wrapped.m_26015_().getClass().getSimpleName()).toList());
            }).m_177543_();
        });
    }

    /** A raiding thief carries its loot to the raid's camp, and going to paper it hands the loot to the raid's Load. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_thief", m_177042_ = 600)
    public static void raidThiefCarriesToTheCampNotHome(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 13);
            RaidTestKit.assault(h, n, r);
            GrieferZombie griefer = RaidTestKit.member(h, n, r,
                    (GrieferZombie) h.m_177168_((EntityType) ModEntities.GRIEFER.get(), 13, 2, 3), RaidRole.THIEF);
            griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            // A raider must have no nest to carry loot to; its loot goes to the raid's camp
            // instead.
            h.m_246336_(NestThieves.homeFor(griefer) == null, "A raider would take its loot home to the nest");
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(griefer.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.0,
                    "(the thief is not at the camp yet: " + RaidTestKit.rel(h, griefer.m_20183_()) + ")"))
                    .m_177562_(() -> {
                // Order matters here. First the raid is stopped, then the owner is moved 40 blocks
                // away, past the out-of-sight distance of 20, and only then one step is taken.
                // That step sends the thief to paper.
                RaidDirector.stop(level, n);
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 40.0);
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(level.m_8791_(griefer.m_20148_()) == null, "The thief is still in the world");
                // The diamond has to be both in the load and counted in taken at no less than its
                // own loot value.
                h.m_246336_(r.load.stream().anyMatch(stack -> stack.m_150930_(Items.f_42415_))
                        && r.taken >= Loot.value(new ItemStack(Items.f_42415_)),
                        "The diamond is not in the raid's Load: " + r.load + ", taken " + r.taken);
                // The sleeper's hands must be empty, so the diamond exists only in the raid's
                // load.
                NestBank.Sleeper s = sleeper(NestManager.bank(level, n), griefer.m_20148_());
                ListTag hands = s.nbt.m_128437_("HandItems", 10);
                h.m_246336_(hands.stream().allMatch(tag -> ItemStack.m_41712_((CompoundTag) tag).m_41619_()),
                        "The thief's sleeper holds its loot: " + hands);
            }).m_177543_();
        });
    }

    /** Raiders out of the owner's sight go to paper with the raid, and come out again at the camp when he is back. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_paper", m_177042_ = 600)
    public static void raidersOutOfSightGoToPaper(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // The stone wall at x 7 stands between the owner at x 3 and the camp, so line of sight
            // plays no part in which side is seen.
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            BlockPos home = owner.m_20183_();
            // This one-element array lets the lambdas below record the tick of the owner's return.
            long[] back = {0L};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                    "(waiting for the party: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177562_(() -> owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5))
                    .m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).isEmpty(), "(not all on paper yet)"))
                    .m_177562_(() -> {
                List<NestBank.Sleeper> paper = RaidTestKit.members(level, n, r.id);
                // On paper, every member must keep the raider job, be due exactly at the raid's
                // hold, and have no burrow (-1).
                h.m_246336_(paper.size() == 4 && paper.stream()
                        .allMatch(s -> s.job == Job.RAIDER && s.availableAt == r.hold && s.burrow == -1),
                        "The members are not on paper with the raid: "
                        + paper.stream().map(s -> s.job + " due " + s.availableAt).toList() + " (hold "
                        + r.hold + ")");
                // Paper must not go through the nest's bank queue, and no raider may be banked
                // with raid 0.
                h.m_246336_(NestPopulation.queuedBanks() == 0
                        && bank(level, n).sleepers.stream().noneMatch(s -> s.raid == 0 && s.job == Job.RAIDER),
                        "Rule U banked a raider home");
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                    "(not all out again: " + RaidBodies.live(level, r).size() + ")")).m_177562_(() -> {
                h.m_246336_(RaidBodies.live(level, r).stream()
                        .allMatch(m -> m.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) < 8.0),
                        "They did not come out again at the camp");
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).isEmpty(), "(not all on paper again)"))
                    .m_177562_(() -> {
                // The assault starts before the owner returns, so the party comes back into an
                // assault rather than a camp.
                RaidTestKit.assault(h, n, r);
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
                back[0] = level.m_46467_();
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                    "(not all out in the assault: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - back[0] <= 60L,
                    "The party came out in the assault one by one: " + (level.m_46467_() - back[0]) + " ticks for 4"))
                    .m_177543_();
        });
    }

    private static NestBank bank(ServerLevel level, Nest n) {
        return NestManager.bank(level, n);
    }

    /** A member loaded from disk stays in a running raid; once the raid is over it is let go and sent home. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_disk", m_177042_ = 100)
    public static void raidersLoadedFromDiskStayInTheirRaid(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 11, 11);
            Zombie member = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 10, 2, 10),
                    RaidRole.FIGHTER);
            ZombieMind mind = ZombieMind.get(member);
            int queued = NestPopulation.queuedBanks();
            // The true argument is the loaded-from-disk case. While the raid runs, nothing is
            // queued and the link stays in the RAID phase.
            NestPopulation.onJoin(level, member, mind, true);
            h.m_246336_(NestPopulation.queuedBanks() == queued && mind.home != null && mind.home.raid == r.id
                    && mind.home.phase == NestLink.Phase.RAID,
                    "A member loaded from disk was not kept in its raid: queued "
                    + (NestPopulation.queuedBanks() - queued) + ", "
                    + (mind.home != null ? mind.home.phase + " raid " + mind.home.raid : "no link"));
            RaidDirector.home(level, n);
            NestPopulation.onJoin(level, member, mind, true);
            // Once the raid has ended, the same join queues exactly one bank. It also rewrites the
            // link stored on the entity's own tag, not only the mind.
            h.m_246336_(NestPopulation.queuedBanks() == queued + 1 && mind.home != null && mind.home.raid == 0
                    && mind.home.job == Job.FORAGER && NestLink.read(NestLink.tag(member)).raid == 0,
                    "A member of a finished raid was not let go and sent home");
            long now = level.m_46467_();
            h.m_177425_().m_177552_(() -> h.m_246336_(level.m_8791_(member.m_20148_()) == null, "(not banked yet)"))
                    .m_177562_(() -> {
                NestBank.Sleeper s = sleeper(NestManager.bank(level, n), member.m_20148_());
                // A due time after now means the member travels home rather than being available
                // at once.
                h.m_246336_(s.raid == 0 && s.job == Job.FORAGER && s.availableAt > now,
                        "Not home as a traveller: " + s.job + " raid " + s.raid + " due " + (s.availableAt - now));
            }).m_177543_();
        });
    }

    /** Each way a raid turns back: half the party lost, dawn, a stall, no cart, and the owner away past the grace. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_retreat", m_177042_ = 600)
    public static void raidRetreatTriggers(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            GameProfile profile = owner.m_36316_();
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            // For each ending this checks the stage and the end reason. It then steps 40 ticks
            // past the later of now and the raid's since tick, expecting exactly one more horn.
            // Finally home clears the raid, so the next case starts with no raid running.
            BiConsumer<Raid, RaidEnd> retreated = (r, why) -> {
                int hornsBefore = RaidDirector.hornsPlayed;
                h.m_246336_((r.stage == RaidStage.RETREAT || r.stage == RaidStage.RETURN) && r.end == why,
                        "Not a retreat by " + why + ": " + r.stage + " " + r.end);
                RaidTestKit.step(h, n, Math.max(level.m_46467_(), r.since) + 40L);
                h.m_246336_(RaidDirector.hornsPlayed == hornsBefore + 1,
                        why + ": not two blasts (" + RaidDirector.hornsPlayed + ")");
                RaidDirector.home(level, n);
            };
            SZConfig.testNestMaxLive = 0;
            SZConfig.testRaidMaxAlive = 0;
            Raid lost = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, lost);
            int horns = RaidDirector.hornsPlayed;
            // (size + 1) / 2 rounds up: a party of 4 needs 2 lost, and a party of 5 needs 3.
            lost.lost = (lost.size + 1) / 2;
            RaidTestKit.step(h, n, level.m_46467_());
            // The first horn sounds on the very step that detects the loss, before the helper's
            // second horn.
            h.m_246336_(RaidDirector.hornsPlayed == horns + 1, "No horn");
            retreated.accept(lost, RaidEnd.HALF_LOST);
            Raid dawn = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, dawn);
            // The time is moved to 21800 for one step, then back to 18000, so the later cases do
            // not also end at dawn.
            NestTestKit.time(h, 21800L);
            RaidTestKit.step(h, n, level.m_46467_());
            NestTestKit.time(h, 18000L);
            retreated.accept(dawn, RaidEnd.DAWN);
            // With a stall of 100 ticks, 99 ticks after the assault is still an assault, and 100
            // ticks ends it.
            SZConfig.testRaidStall = 100;
            Raid stall = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, stall);
            RaidTestKit.step(h, n, level.m_46467_() + 99L);
            h.m_246336_(stall.stage == RaidStage.ASSAULT, "Stalled too early");
            RaidTestKit.step(h, n, level.m_46467_() + 100L);
            retreated.accept(stall, RaidEnd.STALL);
            // The stall override is set back to -1 so it cannot end the cases that follow.
            SZConfig.testRaidStall = -1;
            Raid noCart = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, noCart);
            // With no cart, losing half the party still ends the raid as HALF_LOST.
            noCart.cart.state = Raid.CartState.NONE;
            noCart.lost = (noCart.size + 1) / 2;
            RaidTestKit.step(h, n, level.m_46467_());
            retreated.accept(noCart, RaidEnd.HALF_LOST);
            // The live limits are set back to -1 so the away case can bring members out as bodies.
            SZConfig.testNestMaxLive = -1;
            SZConfig.testRaidMaxAlive = -1;
            Raid away = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.holdCamp(away);
            // This one-element array holds the player moved to the Nether so the lambda can set
            // it.
            ServerPlayer[] nether = new ServerPlayer[1];
            Set<UUID> out = new HashSet<>();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(RaidBodies.live(level, away).size() >= 2, "(waiting for the party)"))
                    .m_177562_(() -> {
                RaidBodies.live(level, away).forEach(m -> out.add(m.m_20148_()));
                RaidTestKit.assault(h, n, away);
                nether[0] = RaidTestKit.toNether(h, owner);
                RaidTestKit.step(h, n, level.m_46467_());
                // The owner being away does not end the raid on the same step, nor at 199 ticks;
                // it ends at 200 ticks as OWNER_AWAY.
                h.m_246336_(away.stage == RaidStage.ASSAULT, "Turned back at once with him only away: " + away.end);
                RaidTestKit.step(h, n, level.m_46467_() + 199L);
                h.m_246336_(away.stage == RaidStage.ASSAULT, "Turned back before the grace was over: " + away.end);
                RaidTestKit.step(h, n, level.m_46467_() + 200L);
                h.m_246336_((away.stage == RaidStage.RETREAT || away.stage == RaidStage.RETURN)
                        && away.end == RaidEnd.OWNER_AWAY, "Not OWNER_AWAY: " + away.stage + " " + away.end);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, away).isEmpty(),
                    "(the members are not all on paper yet)")).m_177562_(() -> {
                NestBank bank = NestManager.bank(level, n);
                // Every member that was out before the assault must be a sleeper in the bank
                // again.
                h.m_246336_(out.stream().allMatch(u -> bank.sleepers.stream().anyMatch(s -> s.uuid.equals(u))),
                        "A member that was out is not asleep again: " + out.size() + " out, "
                        + NestTestKit.describe(h, n));
                RaidDirector.home(level, n);
                // The owner is rejoined at 3, 7 using the profile saved before he left for the
                // Nether.
                RaidTestKit.rejoin(h, profile, 3, 7);
            }).m_177543_();
        });
    }

    /** Members of a stopped raid come home as travellers with their old jobs, due after the walk from the camp. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_home", m_177042_ = 100)
    public static void raidersComeHomeAsTravellers(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            GrieferZombie g = (GrieferZombie) h.m_177168_((EntityType) ModEntities.GRIEFER.get(), 9, 2, 7);
            NestPopulation.link(level, n, g, Job.THIEF, true);
            // The Griefer is banked with -1 so it becomes a sleeper that the raid can draw on.
            h.m_246336_(NestPopulation.bank(level, n, g, -1, level.m_46467_()), "The Griefer could not be banked");
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // n.virtual is copied before the raid so the kinds it reserves can be compared once
            // they are back.
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            RaidTestKit.assault(h, n, r);
            List<UUID> members = r.members.stream().map(Raid.Member::uuid).toList();
            h.m_246336_(members.size() == 2, "The sleepers did not go: " + r.members);
            RaidDirector.stop(level, n);
            // jobsDirty is cleared after the stop, so only the step below can set it again.
            n.jobsDirty = false;
            long now = level.m_46467_();
            RaidTestKit.step(h, n, now);
            // 16 ticks per block from camp to nest, at most one day
            long walk = Math.min(24000L, Math.round(flat(r.camp, r.from) * 16.0));
            for (UUID m : members) {
                NestBank.Sleeper s = sleeper(bank, m);
                // A Griefer goes home as a thief, and any other kind goes home as a forager.
                Job home = s.kind.startsWith("zenrovel:griefer") ? Job.THIEF : Job.FORAGER;
                h.m_246336_(s.raid == 0 && s.job == home && Math.abs(s.availableAt - (now + walk)) <= 1L
                        && s.availableAt - now <= 24000L,
                        "A member is not home as a traveller: " + s.kind + " " + s.job + " raid " + s.raid + " due "
                        + (s.availableAt - now) + " (" + walk + ")");
            }
            h.m_246336_(n.jobsDirty && n.virtual.equals(virtual),
                    "The jobs are not handed out again, or a reserved kind is not back: " + n.virtual);
            // Every check in this test runs at once, so it succeeds right away without waiting on
            // a sequence.
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_bm_room", m_177042_ = 100)
    public static void raidersDoNotTakeTheWavesRoom(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            BloodMoonData data = BloodMoonData.get(level);
            // The room left for the waves is recorded before the raider is added, so it can be
            // compared afterwards.
            int before = BloodMoon.room(data, owner, 20);
            h.m_246336_(NestManager.liveResidentsNear(owner, 48.0) == 0
                    , "A COLD nest with nobody out counts against the waves");
            RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 11, 2, 11), RaidRole.FIGHTER);
            // One step of the nest's clock recounts the raiders out in the world.
            RaidTestKit.step(h, n, level.m_46467_());
            // The raider counts as live near the owner but not as at home. The waves' room must
            // stay unchanged, so the raider does not take it.
            h.m_246336_(n.temp == NestTemp.COLD && n.raidLive == 1
                            && NestManager.liveResidentsNear(owner, 48.0) == 1
                            && NestManager.homeResidentsNear(owner, 48.0) == 0
                            && BloodMoon.room(data, owner, 20) == before,
                    "The raider takes the waves' room: live " + n.raidLive
                            + ", near " + NestManager.liveResidentsNear(owner, 48.0)
                            + ", at home " + NestManager.homeResidentsNear(owner, 48.0)
                            + ", room " + before + " -> " + BloodMoon.room(data, owner, 20));
            h.m_177412_();
        });
    }

    /** Posts a sleep-in-bed event for the player at the bed and returns the problem it ends with, if any. */
    @Nullable
    private static Player.BedSleepingProblem sleepResult(ServerPlayer player, BlockPos bed) {
        // A null result from the posted event means no handler set a sleeping problem for this
        // bed.
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(player, Optional.of(bed));
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResultStatus();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_repelled", m_177042_ = 100)
    public static void aBeatenRaidSaysSo(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            RaidTestKit.Ear owner = RaidTestKit.ear(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            RaidTestKit.Ear far = RaidTestKit.ear(h, 13, 13, false);
            // The second listener is moved 80 blocks along x, far from the base.
            far.m_6027_(far.m_20185_() + 80, far.m_20186_(), far.m_20189_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            String key = "message.zenrovel.raid.repelled";
            BooleanSupplier told = () -> owner.said.stream().anyMatch(c -> {
                ComponentContents contents = c.m_214077_();
                return contents instanceof TranslatableContents tc && key.equals(tc.m_237508_());
            });

            // The same steps run twice, once with nest messages on and once with them off. Both
            // message lists are cleared at the start of each pass.
            for (boolean messages : new boolean[]{true, false}) {
                SZConfig.testNestMessages = messages;
                owner.said.clear();
                far.said.clear();
                Raid r = RaidTestKit.atCamp(h, n, t);
                RaidTestKit.assault(h, n, r);
                h.m_246336_(owner.said.isEmpty() && far.said.isEmpty()
                        , "Something was said before the end: " + owner.said);
                // Losses are set to half the party, rounded up. For example, a size of 4 gives 2
                // and a size of 5 gives 3. The next step must then turn the raid back.
                r.lost = (r.size + 1) / 2;
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.RETREAT || r.stage == RaidStage.RETURN
                        , "No retreat: " + r.stage);
                // The defender hears exactly one message when messages are on and none when they
                // are off. The raid must also be clear of the base at that point.
                h.m_246336_(RaidDirector.clearOfBase(level, r) && told.getAsBoolean() == messages
                                && owner.said.size() == (messages ? 1 : 0)
                        , "nest.messages " + messages + ": a beaten raid with nobody at the base, the defender was told " + owner.said);
                RaidDirector.home(level, n);
                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                h.m_246336_(last.outcome() == RaidOutcome.BEATEN, "Not beaten: " + last);
                // Taking the raid home must not repeat a message that was already sent at the
                // retreat.
                h.m_246336_(owner.said.size() == (messages ? 1 : 0)
                        , "nest.messages " + messages + ": told again at the finish: " + owner.said);
                // A player moved 80 blocks away along x hears nothing, whether messages are on or
                // off.
                h.m_246336_(far.said.isEmpty(), "A player 80 blocks off was told: " + far.said);
                // The same for a raid stopped in the assault and beaten on its way home.
                n.memory.decided = -1L;
                n.memory.nextRaidDay = -1L;
                t.avoidUntil = -1L;
                owner.said.clear();
                Raid late = RaidTestKit.atCamp(h, n, t);
                RaidTestKit.assault(h, n, late);
                RaidDirector.stop(level, n);
                // A raid stopped by the director, before enough of it is lost, sends no message at
                // the horn.
                h.m_246336_(late.stage == RaidStage.RETREAT && owner.said.isEmpty()
                        , "Something was said at the horn of a raid not beaten: " + owner.said);
                // The losses are added after the stop, so the raid counts as beaten only at the
                // point it gets home.
                late.lost = (late.size + 1) / 2;
                RaidDirector.home(level, n);
                h.m_246336_(n.memory.raidLog.get(n.memory.raidLog.size() - 1).outcome() == RaidOutcome.BEATEN
                        && told.getAsBoolean() == messages && owner.said.size() == (messages ? 1 : 0)
                        , "nest.messages " + messages + ": a raid beaten on its way home: told " + owner.said);
                // The reset is repeated so the next pass of the loop can start a fresh raid on the
                // same target.
                n.memory.decided = -1L;
                n.memory.nextRaidDay = -1L;
                t.avoidUntil = -1L;
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_logout_live", m_177042_ = 400)
    public static void ownerLogoutInTheAssault(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // The steps wait until all 4 raiders of the party are live before the assault starts.
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4
                    , "(waiting for the party)"))
                    .m_177562_(() -> {
                        RaidTestKit.assault(h, n, r);
                        List<Mob> party = RaidBodies.live(level, r);
                        Mob watched = party.get(0);
                        // One raider is left near a player; the rest go back to the camp.
                        BlockPos spot = h.m_177449_(new BlockPos(14, 2, 12));
                        BlockPos camp = h.m_177449_(new BlockPos(9, 2, 7));
                        watched.m_6027_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                        // Every raider except the first is sent to the camp, away from the player
                        // at 14, 14.
                        for (Mob other : party.subList(1, party.size())) {
                            other.m_6027_(camp.m_123341_() + 0.5, camp.m_123342_(), camp.m_123343_() + 0.5);
                        }
                        NestTestKit.player(h, 14, 14);
                        SZConfig.testOutOfSight = 3;
                        ItemEntity item = new ItemEntity(level, watched.m_20185_(), watched.m_20186_(), watched.m_20189_(),
                                new ItemStack(Items.f_42417_));
                        level.m_7967_(item);

                        RaidTestKit.logout(h, owner);
                        List<Mob> live = RaidBodies.live(level, r);
                        // The owner logging out turns the raid back in the same tick, with the
                        // owner-offline end.
                        h.m_246336_(r.stage == RaidStage.RETREAT && r.end == RaidEnd.OWNER_OFFLINE
                                , "Not turned back at once: " + r.stage + " " + r.end);
                        // Every raider out of sight is taken out of the world at once. Only the
                        // one standing near a player stays live.
                        h.m_246336_(live.size() == 1 && live.get(0) == watched
                                , "Not every unwatched raider went to paper in the same tick: " + live.size() + " live");
                        // The raider left in the world may neither break blocks nor pick up items.
                        ZombieMind mind = ZombieMind.get(watched);
                        BlockPos plank = h.m_177449_(new BlockPos(4, 2, 7));
                        // A block is placed for the griefing check. Flag 2 sends the change to
                        // clients without a block update.
                        level.m_7731_(plank, Blocks.f_50705_.m_49966_(), 2);
                        h.m_246336_(
                                !SiegeRules.griefAllowed(watched, mind)
                                        && !ForgeEventFactory.onEntityDestroyBlock(watched, plank, level.m_8055_(plank))
                                        && !RaidRules.mayCollect(watched, item)
                                , "The raider left in the world may still break or pick up");
                    }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sleep", m_177042_ = 100)
    public static void noSleepNextToACamp(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            BlockPos near = h.m_177449_(new BlockPos(3, 2, 7));
            BlockPos far = near.m_7918_(0, 0, 60);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            // The camp flag is dropped and synced, so the first bed check below runs with no camp
            // at all.
            r.campSet = false;
            RaidTestKit.sync(n, r);
            // Without a camp the bed reports no problem.
            h.m_246336_(sleepResult(owner, near) == null, "No camp yet, and the bed refuses");

            RaidTestKit.campAt(h, n, r, 12, 12);
            // A bed next to the camp reports NOT_SAFE. A bed 60 blocks away along z reports no
            // problem.
            h.m_246336_(sleepResult(owner, near) == Player.BedSleepingProblem.NOT_SAFE
                    , "A bed next to the camp lets him sleep");
            h.m_246336_(sleepResult(owner, far) == null, "A bed 60 blocks from the camp refuses");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sleep_off", m_177042_ = 300)
    public static void noSleepNearCampOffAllowsSleep(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidNoSleepNearCamp = false;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // The checks wait until at least one raider is out, so the sleep end has live bodies
            // to bring back.
            h.m_177425_().m_177552_(() -> h.m_246336_(!RaidBodies.live(level, r).isEmpty()
                            , "(waiting for the party)"))
                    .m_177562_(() -> {
                        // A bed next to the camp lets him sleep once the option is off ...
                        h.m_246336_(sleepResult(owner, h.m_177449_(new BlockPos(3, 2, 7))) == null
                                , "noSleepNearCamp off, and the bed refuses");
                        // ... and sleeping through to the next morning ends the raid.
                        MinecraftForge.EVENT_BUS.post(new SleepFinishedTimeEvent(
                                level, (level.m_46468_() / 24000L + 1L) * 24000L, level.m_46468_()));
                        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                        // The bank no longer holds a raid, and the last log entry is this raid,
                        // ended by sleep.
                        h.m_246336_(bank.raid == null && last.id() == r.id && last.end() == RaidEnd.SLEEP
                                , "The raid did not end: " + last);
                        h.m_246336_(RaidBodies.live(level, r).isEmpty()
                                        && NestTestKit.residents(level, n).isEmpty()
                                , "A member is still in the world");
                        // At least 6 members are still accounted for, either as sleepers or as
                        // virtual count, and no sleeper still carries a raid id.
                        h.m_246336_(bank.sleepers.size() + n.virtualTotal() >= 6
                                        && bank.sleepers.stream().allMatch(s -> s.raid == 0)
                                , "A member is lost or still out: " + NestTestKit.describe(h, n));
                    }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_fault", m_177042_ = 300)
    public static void raidBodiesNeverStopTheServer(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            // Two stale trains, queued for removal.
            CartHorse first = RaidTestKit.trainTree(h, 12, 3, RaidTestKit.NORTH, n.id, 999, 1L);
            CartHorse second = RaidTestKit.trainTree(h, 12, 10, RaidTestKit.NORTH, n.id, 998, 1L);
            level.m_47205_(first);
            level.m_47205_(second);
            RaidCart firstCart = first.cart();
            RaidCart secondCart = second.cart();
            // The drivers are read only when the cart exists. The check below requires both
            // drivers to be non-null before the train is used.
            CartDriver throwing = firstCart != null ? firstCart.driver() : null;
            CartDriver secondDriver = secondCart != null ? secondCart.driver() : null;
            h.m_246336_(throwing != null && secondDriver != null
                            && RaidBodies.staleTrains() == 2
                            && firstCart.isStale() && secondCart.isStale()
                    , "The two trains are not stale: " + RaidBodies.staleTrains() + " queued");
            // Another mod's listener that throws once when the first train's driver leaves the level.
            boolean[] leaving = {false};
            // This stands in for a faulty third-party listener. It is registered at HIGHEST
            // priority so it runs before the mod's own handlers for the same event.
            Consumer<EntityLeaveLevelEvent> faultyLeave = leave -> {
                // The flag is cleared before throwing, so the listener throws only once even if
                // the same driver fires a second leave event.
                if (leaving[0] && leave.getEntity() == throwing) {
                    leaving[0] = false;
                    throw new IllegalStateException("another mod's bug (a test)");
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    EntityLeaveLevelEvent.class, faultyLeave);
            Throwable escaped = null;
            try {
                leaving[0] = true;
                RaidBodies.discardStale(level);
            } catch (Throwable e) {
                escaped = e;
            } finally {
                leaving[0] = false;
                MinecraftForge.EVENT_BUS.unregister(faultyLeave);
            }
            h.m_246336_(escaped == null && RaidBodies.staleTrains() == 0
                    , "A stale train whose removal threw: " + escaped
                            + ", " + RaidBodies.staleTrains() + " still queued");
            // And it did not merely not throw: every one of them went, not only the first.
            h.m_246336_(first.m_213877_() && firstCart.m_213877_()
                            && second.m_213877_() && secondCart.m_213877_() && secondDriver.m_213877_()
                    , "The stale trains did not go: "
                            + first.m_213877_() + " " + firstCart.m_213877_() + ", "
                            + second.m_213877_() + " " + secondCart.m_213877_() + " " + secondDriver.m_213877_());
            // The driver whose leave event threw may still be found in the level by its UUID. It
            // is discarded here so it does not stay in the arena for the rest of the test.
            if (level.m_8791_(throwing.m_20148_()) != null) throwing.m_146870_();
            // Another mod's listener that throws while a raider is spawned, once armed.
            boolean[] armed = {false};
            Consumer<MobSpawnEvent.FinalizeSpawn> faulty = spawn -> {
                if (armed[0]) throw new IllegalStateException("another mod's bug (a test)");
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    MobSpawnEvent.FinalizeSpawn.class, faulty);
            Raid r;
            try {
                r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
                RaidTestKit.holdCamp(r);
                int reserved = r.reserve.size();
                h.m_246336_(reserved > 0 && RaidBodies.live(level, r).isEmpty()
                        , "The party: " + r.reserve + ", " + RaidBodies.live(level, r).size() + " out");

                long now = level.m_46467_();
                // -1 stays in place only if tick throws, so the check below fails in that case
                // instead of passing on a default of zero.
                int made = -1;
                // The spawn listener is armed only around this one tick, so the raid setup above
                // ran without it.
                armed[0] = true;
                try {
                    // Any RuntimeException that escapes tick fails the test, because in the game
                    // it would reach the server's tick.
                    made = RaidBodies.tick(level, now, 2);
                } catch (RuntimeException e) {
                    h.m_177284_("A raider coming out let another mod's exception out to the server's tick: " + e);
                } finally {
                    armed[0] = false;
                }
                // After the throw, nothing came out, the nest is marked as left alone (faultUntil
                // lies after now), and the reserve is the same size as before, so no member was
                // lost to the failed spawn.
                h.m_246336_(made == 0 && n.faultUntil > now
                                && r.reserve.size() == reserved && RaidBodies.live(level, r).isEmpty()
                        , "After the throw: " + made + " out, nest left alone until "
                                + n.faultUntil + " (now " + now + "), reserve " + r.reserve);
                // Five ticks later the nest is still inside its fault window, and still nobody
                // comes out, even with the listener disarmed.
                h.m_246336_(RaidBodies.tick(level, now + 5L, 2) == 0
                                && RaidBodies.live(level, r).isEmpty()
                        , "A member of a nest left alone came out");
                // The fault window is cleared so the wait below can see the party come out once
                // the faulty listener is gone.
                n.faultUntil = 0L;
            } finally {
                MinecraftForge.EVENT_BUS.unregister(faulty);
            }
            // The test passes only when some tick finally brings a member of the party out into
            // the world.
            h.m_177361_(() -> h.m_246336_(!RaidBodies.live(level, r).isEmpty()
                    , "(waiting for the party)"));
        });
    }

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_leavers", m_177042_ = 300)
	public static void raidLetsGoOfMembersThatLeaveIt(GameTestHelper helper) {
		setup(helper);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;
		SZConfig.testOutOfSight = 20;

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			NestBank bank = NestManager.bank(level, nest);
			ServerPlayer owner = RaidTestKit.owner(helper, 2, 2);
			Raid raid = RaidTestKit.inCamp(helper, nest,
					RaidTestKit.target(helper, nest, 2, 2, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(helper, nest, raid, 13, 13);
			RaidTestKit.assault(helper, nest, raid);

			// A named Griefer carrying a diamond
			GrieferZombie pet = RaidTestKit.member(helper, nest, raid,
					helper.m_177168_(ModEntities.GRIEFER.get(), 14, 2, 14), RaidRole.THIEF);
			pet.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
			pet.m_6593_(Component.m_237113_("Pet"));
			Zombie portal = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20501_, 10, 2, 10),
					RaidRole.FIGHTER);
			Zombie drowning = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20501_, 11, 2, 10),
					RaidRole.BREAKER);
			Zombie husk = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20458_, 12, 2, 10),
					RaidRole.SCOUT);
			UUID portalId = portal.m_20148_();
			UUID drownedId = drowning.m_20148_();
			UUID huskId = husk.m_20148_();
			int lost = raid.lost;
			int other = raid.deaths.other;
			// Members leave through a portal, by turning Drowned and by turning from Husk to Zombie
			portal.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
			ForgeEventFactory.onLivingConvert(drowning,
					drowning.m_21406_(EntityType.f_20562_, true));
			// The Husk is converted by hand and then passed to the convert event, so the raid can
			// move the same role over to the new Zombie.
			Zombie converted = husk.m_21406_(EntityType.f_20501_, true);
			ForgeEventFactory.onLivingConvert(husk, converted);
			// Both the portal leaver and the one turned Drowned count as lost to the raid, in
			// other deaths, and drop out of the members.
			helper.m_246336_(raid.lost == lost + 2 && raid.deaths.other == other + 2
					&& raid.members.stream().noneMatch(m -> m.uuid().equals(portalId) || m.uuid().equals(drownedId)),
					"The members gone through a portal or turned Drowned are not lost to the raid: lost "
					+ raid.lost + " (was " + lost + "), members " + raid.members);
			// The Husk left the raid and the Zombie it turned into entered in its place
			NestLink convertedLink = NestTestKit.link(converted);
			helper.m_246336_(raid.members.stream().anyMatch(m -> m.uuid().equals(converted.m_20148_())
					&& m.role() == RaidRole.SCOUT)
					&& raid.members.stream().noneMatch(m -> m.uuid().equals(huskId))
					&& convertedLink != null && convertedLink.raid == raid.id,
					"The Husk turned Zombie is not in the raid in its place: " + raid.members);

			// Waits until the name tag has released the Griefer's nest link before stepping the
			// raid.
			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(
					NestTestKit.link(pet) == null, "(the name tag has not let it go yet)"))
					.m_177562_(() -> {
				RaidTestKit.step(helper, nest, level.m_46467_());
				// A named member leaves the raid but keeps its diamond; nothing it held may move
				// into the raid's load.
				helper.m_246336_(raid.members.stream().noneMatch(m -> m.uuid().equals(pet.m_20148_()))
						&& !RaidBodies.live(level, raid).contains(pet) && pet.m_6084_()
						&& pet.m_21205_().m_150930_(Items.f_42415_) && raid.load.stream().noneMatch(s -> s.m_150930_(Items.f_42415_)),
						"The named Griefer is still the raid's: member "
						+ raid.members.stream().anyMatch(m -> m.uuid().equals(pet.m_20148_()))
						+ ", hand " + pet.m_21205_() + ", load " + raid.load);

				// Everyone else gone: the raid waits for its named one
				converted.m_146870_();
				// Stopping the raid must bring it to RETURN, not hold it back on the named
				// Griefer.
				RaidDirector.stop(level, nest);
				RaidTestKit.step(helper, nest, level.m_46467_());
				helper.m_246336_(raid.stage == RaidStage.RETURN,
						"The retreat waits for the named Griefer: " + raid.stage);

				// Going home leaves the named Griefer and its diamond behind
				RaidDirector.home(level, nest);
				helper.m_246336_(pet.m_6084_() && pet.m_21205_().m_150930_(Items.f_42415_)
						&& bank.sleepers.stream().noneMatch(s -> s.uuid.equals(pet.m_20148_())),
						"The raid took the named Griefer home, or its diamond: hand " + pet.m_21205_());
			}).m_177543_();
		});
	}

	// While the nests are off a raid stands still; a pass on the next night ends it as stale.
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_nests_off", m_177042_ = 100)
	public static void raidsStandStillWhileTheNestsAreOff(GameTestHelper helper) {
		setup(helper);
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		SZConfig.testRaidMaxAlive = 0;

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			NestBank bank = NestManager.bank(level, nest);
			ServerPlayer owner = RaidTestKit.owner(helper, 3, 7);
			Raid raid = RaidTestKit.inCamp(helper, nest,
					RaidTestKit.target(helper, nest, 3, 7, new UUID[]{owner.m_20148_()}));
			RaidTestKit.campAt(helper, nest, raid, 12, 12);
			RaidTestKit.assault(helper, nest, raid);
			Zombie raider = RaidTestKit.member(helper, nest, raid, helper.m_177168_(EntityType.f_20501_, 6, 2, 9),
					RaidRole.FIGHTER);
			ZombieMind mind = ZombieMind.get(raider);

			BlockPos plank = helper.m_177449_(new BlockPos(4, 2, 7));
			level.m_7731_(plank, Blocks.f_50705_.m_49966_(), 2);
			helper.m_246336_(SiegeRules.griefAllowed(raider, mind) && RaidRules.mayBreak(raider, plank),
					"The raider may not grief in the assault");

			// Turning the nests off must drop every raid view and forbid griefing, yet leave the
			// raid and its members where they are.
			RaidDirector.nestsOff();
			helper.m_246336_(RaidDirector.views().isEmpty() && !SiegeRules.griefAllowed(raider, mind)
					&& !RaidRules.mayBreak(raider, plank)
					&& !ForgeEventFactory.onEntityDestroyBlock(raider, plank, level.m_8055_(plank)),
					"A raider griefs with the nests off");
			helper.m_246336_(bank.raid == raid && raid.stage == RaidStage.ASSAULT && mind.home != null
					&& mind.home.raid == raid.id,
					"The raid did not stand still: " + raid.stage + ", the raider's raid "
					+ (mind.home != null ? mind.home.raid : -1));

			// Before the nests' first pass a member tick lets go of no one
			RaidDirector.memberTick(level, nest, raider, mind, mind.home, level.m_46467_());
			helper.m_246336_(mind.home != null && mind.home.raid == raid.id && mind.home.phase == NestLink.Phase.RAID
					&& mind.home.job == Job.RAIDER
					&& raid.members.stream().anyMatch(m -> m.uuid().equals(raider.m_20148_()))
					&& RaidDirector.view(nest.id, raid.id) != null,
					"Before the nests' first pass the raider was let go of its raid: its raid "
					+ (mind.home != null ? mind.home.raid : -1) + ", a member "
					+ raid.members.stream().anyMatch(m -> m.uuid().equals(raider.m_20148_())));

			// A pass on the next night ends yesterday's raid as stale
			long day = level.m_46468_() / 24000L;
			try {
				// Jumps to 18000 ticks into the next day, night by the 24000-tick day, so the pass
				// sees a raid started on an earlier day. Example: at day 3 the clock is set to 4 *
				// 24000 + 18000 = 114000.
				level.m_8615_((day + 1L) * 24000L + 18000L);
				RaidDirector.tick(level, nest, level.m_46467_(), false);
				NestMemory.RaidLogEntry last = nest.memory.raidLog.get(nest.memory.raidLog.size() - 1);
				helper.m_246336_(bank.raid == null && last.id() == raid.id && last.end() == RaidEnd.STALE,
						"Yesterday's raid went on when the nests were on again: " + raid.stage + " " + raid.end
						+ ", record " + (bank.raid != null));
			} finally {
				// Puts the clock back to 18000 ticks into the day the test began on, even when an
				// assertion throws, so later tests in the batch do not start on a later day.
				level.m_8615_(day * 24000L + 18000L);
			}
			helper.m_177412_();
		});
	}

	/** A raid in the assault with its breach made. */
	private static Raid collectingRaid(GameTestHelper helper, Nest nest, ServerPlayer owner) {
		// The owner's position, relative to the test structure, is the raid's target.
		BlockPos at = owner.m_20183_().m_121996_(helper.m_177449_(BlockPos.f_121853_));
		Raid raid = RaidTestKit.inCamp(helper, nest,
				RaidTestKit.target(helper, nest, at.m_123341_(), at.m_123343_(), new UUID[]{owner.m_20148_()}));
		RaidTestKit.campAt(helper, nest, raid, 13, 13);
		RaidTestKit.assault(helper, nest, raid);
		// Marks the breach as made and syncs it, so the collectors in these tests work inside the
		// assault.
		raid.breach = true;
		RaidTestKit.sync(nest, raid);
		return raid;
	}

	private static void collectorScale() {
		RaidTestKit.arenaScale();
		SZConfig.testNestMaxLive = 0;
		// No live cap for the nest or the raid, so the spawned members are not culled.
		SZConfig.testRaidMaxAlive = 0;
		SZConfig.testOutOfSight = 20;
	}

	private static CollectorZombie collector(GameTestHelper helper, Nest nest, Raid raid, int x, int z) {
		return RaidTestKit.member(helper, nest, raid,
				helper.m_177168_(ModEntities.COLLECTOR.get(), x, 2, z), RaidRole.COLLECTOR);
	}

	private static ItemEntity lying(GameTestHelper helper, int x, int z, ItemStack stack, int pickupDelay) {
		BlockPos at = helper.m_177449_(new BlockPos(x, 2, z));
		ItemEntity item = new ItemEntity(helper.m_177100_(), at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
				stack, 0, 0, 0);
		// The delay is set before the item is added to the level, so it is in place on its first
		// tick.
		item.m_32010_(pickupDelay);
		helper.m_177100_().m_7967_(item);
		return item;
	}

	private static int inSack(CollectorZombie collector, Item item) {
		return collector.m_35311_().m_18947_(item);
	}

	/** Counts the items of a kind still lying in and about the arena. */
	private static int lyingAbout(GameTestHelper helper, Item item) {
		// Reaches a little past the arena on every side so items that are knocked aside are still
		// counted.
		AABB arena = new AABB(
				helper.m_177449_(new BlockPos(-2, -2, -2)), helper.m_177449_(new BlockPos(18, 14, 18)));
		return helper.m_177100_().m_6443_(ItemEntity.class, arena, e -> e.m_6084_() && e.m_32055_().m_150930_(item)).stream()
				.mapToInt(e -> e.m_32055_().m_41613_()).sum();
	}

	/** Describes what the collector is up to, for failure messages. */
	private static String doing(GameTestHelper helper, CollectorZombie collector) {
		ZombieMind mind = ZombieMind.get(collector);
		RaidView view = collector.view();
		return " [collector at " + RaidTestKit.rel(helper, collector.m_20183_())
				+ ", sack " + collector.m_35311_()
				+ ", wanted " + (collector.wanted() != null
						? collector.wanted().m_32055_() + " at " + RaidTestKit.rel(helper, collector.wanted().m_20183_())
						: null)
				+ ", collecting " + collector.collecting()
				+ ", stage " + (view != null ? view.stage + " " + view.end : null)
				+ ", task " + (mind != null ? mind.task : null)
				+ ", goals " + collector.f_21345_.m_25386_()
				.map(g -> g.m_26015_().getClass().getSimpleName()).toList() + "]";
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_col_pickup", m_177042_ = 700)
	public static void collectorPicksUpWhatLiesAround(GameTestHelper helper) {
		setup(helper);
		collectorScale();

		ZenroVelTests.whenLoaded(helper, () -> {
			Nest nest = bodiesNest(helper);
			ServerPlayer owner = RaidTestKit.owner(helper, 2, 7);
			Raid raid = collectingRaid(helper, nest, owner);
			CollectorZombie collector = collector(helper, nest, raid, 10, 8);

			// Items of value; the emerald may not be picked up for 200 ticks
			ItemEntity diamond = lying(helper, 12, 3, new ItemStack(Items.f_42415_), 0);
			ItemEntity iron = lying(helper, 9, 11, new ItemStack(Items.f_42416_, 5), 0);
			ItemEntity emerald = lying(helper, 12, 10, new ItemStack(Items.f_42616_), 200);
			// Junk, to be left lying
			lying(helper, 11, 6, new ItemStack(Items.f_42583_, 3), 0);
			// Gold by the owner, to be left lying
			lying(helper, 3, 9, new ItemStack(Items.f_42417_), 0);

			// Each tick, note the order in which the items first reach the sack
			List<Item> order = new ArrayList<>();
			helper.m_177423_(() -> {
				for (var item : List.of(Items.f_42415_, Items.f_42416_, Items.f_42616_, Items.f_42583_, Items.f_42417_)) {
					// Records only the first tick each kind shows up, so the order reflects which
					// item was picked up first, not how much of it.
					if (inSack(collector, item) > 0 && !order.contains(item)) order.add(item);
				}
				// Checked every tick: while the emerald's pick-up delay is running it must still
				// lie in the world and none may be in the sack.
				helper.m_246336_(!emerald.m_32063_() || (emerald.m_6084_() && inSack(collector, Items.f_42616_) == 0),
						"The emerald was taken while it could not be picked up yet" + doing(helper, collector));
				helper.m_246336_(inSack(collector, Items.f_42583_) == 0 && inSack(collector, Items.f_42417_) == 0,
						"It took the rotten flesh or the gold from under his feet: " + order + doing(helper, collector));
			});

			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42415_) == 1
					&& inSack(collector, Items.f_42416_) == 5 && inSack(collector, Items.f_42616_) == 1,
					"(not everything picked up yet: " + order + ")" + doing(helper, collector)))
					// The junk and the gold are still lying there 60 ticks on
					.m_177559_(60, () -> helper.m_246336_(
					lyingAbout(helper, Items.f_42583_) == 3 && lyingAbout(helper, Items.f_42417_) == 1,
					"The rotten flesh or the gold by him went" + doing(helper, collector)))
					.m_177562_(() -> {
				// Diamond before iron follows value; the emerald comes last only because of its
				// 200-tick delay, though it lies nearer than the diamond.
				helper.m_246336_(order.equals(List.of(Items.f_42415_, Items.f_42416_, Items.f_42616_)),
						"Not the most valuable first (the delayed one last): " + order);
				helper.m_246336_(!diamond.m_6084_() && !iron.m_6084_() && !emerald.m_6084_(),
						"An item it took is still lying there");
				helper.m_246336_(collector.getFill() == 3 && collector.getShown().m_150930_(Items.f_42415_),
						"The sack shows " + collector.getFill() + " slots and " + collector.getShown());
				// A valuable pick-up must not count as progress in the raid; the assault must stay
				// on while lastProgress has moved past assaultAt.
				helper.m_246336_(raid.stage == RaidStage.ASSAULT && raid.lastProgress > raid.assaultAt,
						"A pick-up of value is no progress: " + raid.stage);
			}).m_177543_();
		});
	}

	// A collector leaves junk lying while there is no room for it in the raid's load or the nest's wagon.
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_col_junk", m_177042_ = 900)
	public static void collectorLeavesJunkForLater(GameTestHelper helper) {
		setup(helper);
		collectorScale();

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			ServerPlayer owner = RaidTestKit.owner(helper, 2, 7);
			Raid raid = collectingRaid(helper, nest, owner);
			raid.cart.state = Raid.CartState.PAPER;
			// Nineteen full stacks leave free room in the load; the steps below expect 8 free
			// slots with these and 9 once one is removed, so changing the count shifts which step
			// lets the junk be taken.
			for (int i = 0; i < 19; i++) raid.load.add(new ItemStack(Items.f_42329_, 64));
			CollectorZombie collector = collector(helper, nest, raid, 10, 8);
			// Junk close by, the diamond further off
			ItemEntity cobble = lying(helper, 9, 10, new ItemStack(Items.f_42594_, 32), 0);
			lying(helper, 12, 3, new ItemStack(Items.f_42415_), 0);

			ItemEntity[] planks = new ItemEntity[1];
			helper.m_177425_()
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42415_) == 1,
					"(the diamond is not taken yet)" + doing(helper, collector)))
					.m_177562_(() -> helper.m_246336_(cobble.m_6084_() && cobble.m_32055_().m_41613_() == 32,
					"The junk went before the diamond"))
					// With 8 free slots in the load the junk stays lying
					.m_177559_(60, () -> helper.m_246336_(cobble.m_6084_() && inSack(collector, Items.f_42594_) == 0,
					"Junk taken with 8 free slots in what it hands to" + doing(helper, collector)))
					.m_177562_(() -> raid.load.remove(0))
					// With 9 free slots it takes the junk
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42594_) == 32,
					"(the junk is not taken with 9 free slots yet)" + doing(helper, collector)))
					.m_177562_(() -> {
				// A wagon full of junk in the nest's bank, and planks close by
				raid.load.clear();
				Wagon wagon = new Wagon();
				// Thirty-two full junk stacks are what the planks step below treats as a full
				// wagon.
				for (int k = 0; k < 32; k++) wagon.add(new ItemStack(Items.f_42594_, 64), level.m_46467_());
				NestManager.bank(level, nest).wagon = wagon;
				planks[0] = lying(helper, 11, 9, new ItemStack(Items.f_42647_, 16), 0);
			})
					// With the wagon full the planks stay lying
					.m_177559_(60, () -> helper.m_246336_(planks[0].m_6084_() && collector.wanted() == null,
					"Junk taken with 32 junk stacks in the stable" + doing(helper, collector)))
					.m_177562_(() -> {
				// A full load ends the raid only once enough was taken
				NestManager.bank(level, nest).wagon = null;
				while (raid.load.size() < 24) raid.load.add(new ItemStack(Items.f_41832_, 64));
				// Nine taken is one short of what a full load needs to end the raid; the next step
				// raises it to ten and expects the raid to turn back.
				raid.taken = 9;
				RaidTestKit.step(helper, nest, level.m_46467_());
				helper.m_246336_(raid.stage == RaidStage.ASSAULT,
						"A cart full of junk ended the raid: " + raid.stage + " " + raid.end);

				raid.taken = 10;
				RaidTestKit.step(helper, nest, level.m_46467_());
				helper.m_246336_(raid.stage == RaidStage.RETREAT && raid.end == RaidEnd.CART_FULL,
						"A full cart worth stealing: " + raid.stage + " " + raid.end);
			}).m_177543_();
		});
	}

	// A collector picks up a dead owner's drops once their pick-up delay is over.
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_col_player_drops", m_177042_ = 500)
	public static void collectorTakesADeadPlayersDrops(GameTestHelper helper) {
		setup(helper);
		collectorScale();

		ZenroVelTests.whenLoaded(helper, () -> {
			ServerLevel level = helper.m_177100_();
			Nest nest = bodiesNest(helper);
			ServerPlayer owner = RaidTestKit.owner(helper, 4, 7);
			Raid raid = collectingRaid(helper, nest, owner);
			CollectorZombie collector = collector(helper, nest, raid, 12, 9);

			List<ItemEntity> drops = new ArrayList<>();
			long[] died = {0L};
			// The owner drops two stacks and dies
			helper.m_177425_().m_177562_(() -> {
				// Dropped as by a player who dies, so the drops carry his ownership and the
				// default pick-up delay that the checks below rely on.
				drops.add(owner.m_7197_(new ItemStack(Items.f_42383_), true, false));
				drops.add(owner.m_7197_(new ItemStack(Items.f_42417_, 7), true, false));
				// Setting health to zero kills the owner, which RaidRules.ownersHome is then
				// expected to report as DEAD.
				owner.m_21153_(0.0F);
				died[0] = level.m_46467_();
				helper.m_246336_(drops.stream().allMatch(e -> e != null && e.m_32063_()),
						"The drops are not his: " + drops);
			})
					// The drops still lie there 30 ticks on
					.m_177559_(30, () -> helper.m_246336_(drops.stream().allMatch(Entity::m_6084_),
					"A dead player's drop was taken before its delay was up" + doing(helper, collector)))
					.m_177552_(() -> helper.m_246336_(inSack(collector, Items.f_42383_) == 1
					&& inSack(collector, Items.f_42417_) == 7,
					"(his drops are not in the sack yet: owners "
					+ RaidRules.ownersHome(level, raid.owners, raid.target, 96.0, null) + ")" + doing(helper, collector)))
					.m_177562_(() -> {
				// The collector must wait out the drops' delay; at least 40 ticks pass between the
				// death and the pick-up.
				helper.m_246336_(level.m_46467_() - died[0] >= 40L,
						"Taken after " + (level.m_46467_() - died[0]) + " ticks");
				helper.m_246336_(RaidRules.ownersHome(level, raid.owners, raid.target, 96.0, null)
						== RaidPlanner.OwnerState.DEAD && raid.stage == RaidStage.ASSAULT,
						"The owner is not DEAD, or the raid turned back: " + raid.stage + " " + raid.end);
				// With its only owner dead there is no one home, so the raid's view must not
				// report the owner as home.
				helper.m_246336_(!RaidDirector.view(nest.id, raid.id).homeNow,
						"With its only owner dead the raid may still break in");
			}).m_177543_();
		});
	}

    // ─────────────────────────────────────────────────────────────────────
    //  A collector only takes what lies outside the protection circles of
    //  other players, even when those players are offline.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_circle", m_177042_ = 500)
    public static void collectorRespectsProtectionCircles(GameTestHelper h) {
        // Every test begins with the shared setup and the collector tuning before the structure
        // loads.
        setup(h);
        collectorScale();

        // Everything runs only after the test area is loaded.
        ZenroVelTests.whenLoaded(h, () -> {
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);          // our raider
            ServerPlayer neighbour = RaidTestKit.owner(h, 12, 7);     // absent
            // The neighbour is logged out before the raid starts, so the circle has to hold for an
            // absent player.
            RaidTestKit.logout(h, neighbour);

            Raid r = collectingRaid(h, n, owner);

            // the sword lies in the neighbour's circle, the gold in the yard
            ItemEntity sword = lying(h, 11, 11, new ItemStack(Items.f_42383_), 0);
            ItemEntity yard = lying(h, 3, 11, new ItemStack(Items.f_42417_, 2), 0);

            CollectorZombie collector = collector(h, n, r, 4, 13);

            // Checked once before any tick, so a failure shows the raid zone.
            h.m_246336_(!RaidRules.mayCollect(collector, sword) && RaidRules.mayCollect(collector, yard),
                    "The circle: the sword " + RaidRules.mayCollect(collector, sword)
                            + ", the yard " + RaidRules.mayCollect(collector, yard) + " "
                            + RaidDirector.view(n.id, r.id).zone);

            // on every tick: the sword stays where it lies
            h.m_177423_(() -> h.m_246336_(sword.m_6084_() && inSack(collector, Items.f_42383_) == 0,
                    "The sword in the absent neighbour's circle was taken" + doing(h, collector)));

            // the gold is picked up, and 200 ticks later the raid is still on
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(inSack(collector, Items.f_42417_) == 2,
                            "(the yard's gold is not taken yet)" + doing(h, collector)))
                    .m_177559_(200, () -> {})
                    .m_177562_(() -> h.m_246336_(!yard.m_6084_() && r.stage == RaidStage.ASSAULT,
                            "The raid ended: " + r.stage + " " + r.end))
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  A retreating collector still picks things up on its way, but not
    //  once its owner has logged out.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_retreat", m_177042_ = 700)
    public static void collectorPicksUpDuringTheRetreat(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest a = bodiesNest(h);
            Nest b = RaidTestKit.raidNest(h, -150, 0, NestTemp.COLD);
            NestTestKit.sleeper(h, b, Items.f_42383_, Job.FORAGER, -1);
            NestTestKit.sleeper(h, b, Items.f_42383_, Job.FORAGER, -1);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            RaidTestKit.playerAt(h, h.m_177449_(new BlockPos(8, 2, 1)));

            Raid ra = collectingRaid(h, a, owner);
            Raid rb = collectingRaid(h, b, owner);
            CollectorZombie first = collector(h, a, ra, 10, 9);
            final CollectorZombie[] second = new CollectorZombie[1];
            final ItemEntity[] late = new ItemEntity[2];

            h.m_177425_().m_177562_(() -> {
                // no progress for 3600 ticks: the first raid stalls and retreats
                ra.lastProgress = level.m_46467_() - 3600L;
                // The step runs at once, so the stage can be checked in this same tick.
                RaidTestKit.step(h, a, level.m_46467_());
                h.m_246336_(ra.stage == RaidStage.RETREAT && ra.end == RaidEnd.STALL,
                        "Not a STALL retreat: " + ra.stage + " " + ra.end);
                // The diamond is dropped only after the retreat begins, so picking it up shows
                // collecting on the way back.
                late[0] = lying(h, 12, 11, new ItemStack(Items.f_42415_), 0);
            }).m_177552_(() -> h.m_246336_(inSack(first, Items.f_42415_) == 1,
                    "(the retreating collector did not pick the diamond up on its way)"
                            + doing(h, first)))
                    .m_177562_(() -> {
                        // the owner logs out: the second raid retreats for that
                        second[0] = collector(h, b, rb, 6, 12);
                        // Logging the owner out has to end the second raid at once with
                        // OWNER_OFFLINE; its collector must stay alive and not be removed.
                        RaidTestKit.logout(h, owner);

                        h.m_246336_(rb.stage == RaidStage.RETREAT && rb.end == RaidEnd.OWNER_OFFLINE,
                                "Not an OWNER_OFFLINE retreat: " + rb.stage + " " + rb.end);
                        h.m_246336_(second[0].m_6084_() && !second[0].m_213877_(),
                                "The second collector went to paper in front of the friend");
                        // Laid down after the logout; 100 ticks later it still has to lie there
                        // whole, all 3 items.
                        late[1] = lying(h, 5, 9, new ItemStack(Items.f_42616_, 3), 0);
                    }).m_177559_(100,
                            () -> h.m_246336_(late[1].m_6084_() && late[1].m_32055_().m_41613_() == 3,
                                    "Something was picked up after the owners logged out"
                                            + doing(h, second[0]) + doing(h, first)))
                    .m_177562_(() -> h.m_246336_(!RaidRules.mayCollect(second[0], late[1])
                            && !RaidRules.mayCollect(first, late[1]),
                            "Collecting is still allowed with the owner gone"))
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  mobGriefing off and a name tag stop a collector from taking things.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_griefing", m_177042_ = 600)
    public static void collectorTakesNothingWithoutGriefing(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie collector = collector(h, n, r, 10, 8);
            ItemEntity diamond = lying(h, 12, 4, new ItemStack(Items.f_42415_), 0);
            final ItemEntity[] emerald = new ItemEntity[1];

            // With mobGriefing off, the collector must neither want nor be allowed the diamond for
            // 100 ticks.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());

            h.m_177425_()
                    .m_177559_(100,
                            () -> h.m_246336_(diamond.m_6084_() && collector.wanted() == null
                                            && !RaidRules.mayCollect(collector, diamond),
                                    "It goes for things with mobGriefing off" + doing(h, collector)))
                    .m_177562_(() -> level.m_46469_().m_46170_(GameRules.f_46132_)
                            .m_46246_(true, level.m_7654_()))
                    .m_177552_(() -> h.m_246336_(inSack(collector, Items.f_42415_) == 1,
                            "(mobGriefing on: the diamond is not taken)" + doing(h, collector)))
                    .m_177562_(() -> {
                        // a name tag
                        collector.m_6593_(Component.m_237113_("Pet"));
                        // The emerald is laid only after naming, so the name tag alone has to stop
                        // the pickup.
                        emerald[0] = lying(h, 11, 10, new ItemStack(Items.f_42616_), 0);
                        h.m_246336_(!SiegeRules.baseGriefAllowed(collector, ZombieMind.get(collector))
                                        && !RaidRules.mayCollect(collector, emerald[0]),
                                "A name-tagged collector may pick things up");
                    }).m_177559_(100,
                            () -> h.m_246336_(emerald[0].m_6084_() && inSack(collector, Items.f_42616_) == 0,
                                    "A name-tagged collector took the emerald" + doing(h, collector)))
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  A collector attacks no one. Hit, it squeals, calls its party onto the
    //  attacker and runs.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_harmless", m_177042_ = 500)
    public static void collectorNeverHurtsAnyone(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 3);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie collector = collector(h, n, r, 5, 4);
            Villager villager = h.m_177168_(EntityType.f_20492_, 6, 2, 4);
            // Villager and fighter get no AI, so neither moves nor strikes during the check.
            villager.m_21557_(true);

            // a fighter of the same raid, to be called on the hit
            Zombie fighter = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 11, 2, 12),
                    RaidRole.FIGHTER);
            // Without AI the fighter stands still; the test reads only the interest set on its
            // mind.
            fighter.m_21557_(true);

            List<String> attacks = new ArrayList<>();
            List<Float> squeals = new ArrayList<>();
            Consumer<LivingAttackEvent> blows = e -> {
                if (e.getSource().m_7639_() == collector) attacks.add(e.getEntity().m_6095_().m_147048_());
            };
            Consumer<PlayLevelSoundEvent.AtPosition> sounds = e -> {
                if (e.getSound() != null && e.getSound().m_203334_() == SoundEvents.f_12608_
                        && e.getPosition().m_82557_(collector.m_20182_()) < 1.0) {
                    squeals.add(e.getNewPitch());
                }
            };
            // LOWEST priority, and cancelled events are skipped, so only blows and sounds that
            // actually go through are recorded.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                    false, LivingAttackEvent.class, blows);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                    false, PlayLevelSoundEvent.AtPosition.class, sounds);

            final Vec3[] hitAt = new Vec3[1];
            final double[] hitFrom = new double[1];

            h.m_177425_().m_177559_(200, () -> {
                // The target is forced onto the owner; the collector must drop it or never take it
                // up.
                collector.m_6710_(owner);
                h.m_246336_(collector.m_5448_() == null && !collector.m_6779_(owner) && !collector.m_6779_(villager),
                        "The collector has a target");
                h.m_246336_(attacks.isEmpty() && villager.m_21223_() >= villager.m_21233_(),
                        "The collector attacked: " + attacks);
                h.m_246336_(collector.f_21345_.m_25386_()
                                .noneMatch(g -> g.m_26015_() instanceof InvestigateGoal),
                        "The collector went to see a call or a noise");
            }).m_177562_(() -> {
                h.m_246336_(!collector.answersCalls() && !collector.callsHorde(),
                        "The collector answers calls or calls the horde");
                // the owner hits the collector from close by
                ZombieMind.get(fighter).clearInterest();
                // Placed 1.5 and 1 blocks off the owner, so the escape is measured from a close
                // start.
                collector.m_6021_(owner.m_20185_() + 1.5D, owner.m_20186_(), owner.m_20189_() + 1.0D);
                hitAt[0] = owner.m_20182_();
                // The start distance is kept, so the collector must end 4 or more blocks further
                // from the hit than it started.
                hitFrom[0] = collector.m_20182_().m_82554_(hitAt[0]);
                // One point of damage from the owner is enough to start the squeal, call and
                // escape.
                collector.m_6469_(level.m_269111_().m_269075_(owner), 1.0F);

                ZombieMind mind = ZombieMind.get(fighter);
                h.m_246336_(mind.interest() == ZombieMind.Interest.HELP
                                && mind.interestPos() != null && mind.interestPos().m_82554_(hitAt[0]) < 0.5D,
                        "The party was not called onto the attacker: " + mind.interest());
                // The squeal is told apart by its pitch, 1.7 within 0.1, among hurt sounds within
                // 1 block.
                h.m_246336_(squeals.stream().anyMatch(p -> Math.abs(p - 1.7F) < 0.1), "No squeal: " + squeals);
            }).m_177552_(() -> h.m_246336_(collector.m_20182_().m_82554_(hitAt[0]) >= hitFrom[0] + 4.0D
                            && collector.isEscaping(),
                    "(it does not run: " + collector.m_20182_().m_82554_(hitAt[0]) + " blocks, hit at "
                            + hitFrom[0] + ")" + doing(h, collector))).m_177562_(() -> {
                // The listeners are removed again, so they do not outlive the test on the shared
                // bus.
                MinecraftForge.EVENT_BUS.unregister(blows);
                MinecraftForge.EVENT_BUS.unregister(sounds);
                h.m_246336_(attacks.isEmpty(), "The collector attacked: " + attacks);
            }).m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  A collector never moves faster than a sprinting player, also not
    //  while it runs from a blow.
    // ─────────────────────────────────────────────────────────────────────

    // Blocks per second that a movement speed works out to on the ground
    private static double groundSpeed(double moveSpeed) {
        // Ground speed grows with the square of the move speed, scaled to 20 ticks a second; for
        // example 0.3 gives 0.09 / 0.454 * 20, about 4.0 blocks a second, under the 5.6 of a
        // sprinting player.
        return moveSpeed * moveSpeed / 0.45399999999999996 * 20.0D;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_speed", m_177042_ = 700)
    public static void collectorIsCaughtBySprinting(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie collector = collector(h, n, r, 4, 4);

            lying(h, 13, 5, new ItemStack(Items.f_42415_), 0);
            // The base movement attribute is read once; the wanted speed per tick is this times
            // the move control's modifier.
            double attribute = collector.m_21133_(Attributes.f_22279_);
            // the fastest speed it was asked to walk at, per task
            Map<String, Double> fastest = new TreeMap<>();
            double[] covered = {0.0};
            long[] hitAt = {-1L};
            Vec3[] last = {collector.m_20182_()};
            h.m_177423_(() -> {
                // Only ticks with a path are counted, so standing still records no task speed.
                if (!collector.m_21573_().m_26571_()) {
                    ZombieMind mind = ZombieMind.get(collector);
                    // Keyed by task name; a missing mind is recorded under "null" rather than
                    // skipped, and the key set must include ESCAPE once it runs.
                    fastest.merge(String.valueOf(mind != null ? mind.task : null),
                            collector.m_21566_().m_24999_() * attribute, Math::max);
                }
                // Stays -1 until the blow is struck, so nothing is summed before it.
                long since = hitAt[0] < 0L ? -1L : level.m_46467_() - hitAt[0];
                // the horizontal distance covered from 10 to 70 ticks after the blow
                if (since > 10L && since <= 70L) {
                    covered[0] += horizontal(collector.m_20182_(), last[0]);
                }
                last[0] = collector.m_20182_();
            });

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(inSack(collector, Items.f_42415_) == 1,
                            "(the diamond is not in its sack yet)" + doing(h, collector)))
                    .m_177562_(() -> {
                        collector.m_6021_(owner.m_20185_() + 1.5D, owner.m_20186_(), owner.m_20189_() + 1.0D);
                        collector.m_6469_(level.m_269111_().m_269075_(owner), 1.0F);
                        hitAt[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(level.m_46467_() - hitAt[0] > 80L, "(still running)"))
                    .m_177562_(() -> {
                        h.m_246336_(fastest.containsKey(String.valueOf(ZombieMind.Activity.ESCAPE))
                                        && covered[0] >= 3.0D,
                                "It did not run from the blow: " + fastest + ", " + covered[0] + " blocks"
                                        + doing(h, collector));
                        // 16.8 is 5.6 blocks a second over the 3 seconds that the 60 counted ticks
                        // make up.
                        h.m_246336_(covered[0] < SPRINT * 3,
                                "Running from a blow it covered " + String.format("%.1f", covered[0])
                                        + " blocks in 3 seconds: a sprinting player covers 16.799999999999997");

                        // fill the sack, so that it goes back to the camp
                        Item[] sack = {Items.f_42416_, Items.f_42417_, Items.f_42616_, Items.f_42534_,
                                Items.f_42451_, Items.f_42413_};
                        // Six kinds at two each fill the sack, which sends the collector back to
                        // the camp; the next step waits until it is within 3.5 blocks of it.
                        for (Item item : sack) {
                            collector.m_35311_().m_19173_(new ItemStack(item, 2));
                        }
                    })
                    .m_177552_(() -> h.m_246336_(collector.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.5,
                            "(not at the camp with its full sack yet)" + doing(h, collector)))
                    .m_177562_(() -> {
                        // Every task seen, not only the escape, has to stay under sprinting speed.
                        for (Map.Entry<String, Double> e : fastest.entrySet()) {
                            h.m_246336_(groundSpeed(e.getValue()) < SPRINT,
                                    "Doing " + e.getKey() + " it was asked to walk at "
                                            + String.format("%.3f", e.getValue())
                                            + " (" + String.format("%.1f", groundSpeed(e.getValue()))
                                            + " blocks/s): faster than a sprinting player 5.6 - all: " + fastest);
                        }
                    })
                    .m_177543_();
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  However a collector goes - killed with doMobLoot off, by /kill or
    //  removed on peaceful - its sack drops whole.
    // ─────────────────────────────────────────────────────────────────────

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_drops", m_177042_ = 200)
    public static void collectorDropsItsWholeSack(GameTestHelper h) {
        setup(h);

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Difficulty before = level.m_46791_();

            CollectorZombie killed = (CollectorZombie) h.m_177168_((EntityType) ModEntities.COLLECTOR.get(), 3, 2, 3);
            killed.m_35311_().m_19173_(new ItemStack(Items.f_42415_, 2));
            killed.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 30));
            killed.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 64));

            // The rule is set back in finally, so an exception in the kill cannot leave doMobLoot
            // off for later tests.
            GameRules.BooleanValue loot = level.m_46469_().m_46170_(GameRules.f_46135_);
            loot.m_46246_(false, level.m_7654_());
            try {
                // 1000 damage kills outright; the sack has to drop even with doMobLoot off.
                killed.m_6469_(level.m_269111_().m_287172_(), 1000.0F);
            } finally {
                loot.m_46246_(true, level.m_7654_());
            }
            h.m_246336_(!killed.m_6084_() && lyingAbout(h, Items.f_42415_) == 2
                            && lyingAbout(h, Items.f_42416_) == 30 && lyingAbout(h, Items.f_42594_) == 64,
                    "Killed with doMobLoot off, the sack did not drop whole");

            CollectorZombie commanded = (CollectorZombie) h.m_177168_((EntityType) ModEntities.COLLECTOR.get(), 12, 2,
                    3);
            commanded.m_35311_().m_19173_(new ItemStack(Items.f_42616_, 5));
            commanded.m_35311_().m_19173_(new ItemStack(Items.f_42417_, 3));
            // The entity is killed by its UUID; a result above 0 means the command hit something.
            NestTestKit.CommandRun run = NestTestKit.command(h, "kill " + commanded.m_20149_());
            h.m_246336_(run.result() > 0 && !commanded.m_6084_() && lyingAbout(h, Items.f_42616_) == 5
                            && lyingAbout(h, Items.f_42417_) == 3,
                    "/kill: the sack did not drop whole (" + run.result() + ")");

            // peaceful removes the collector
            CollectorZombie peaceful = (CollectorZombie) h.m_177168_((EntityType) ModEntities.COLLECTOR.get(), 7, 2,
                    12);
            peaceful.m_35311_().m_19173_(new ItemStack(Items.f_42534_, 9));
            peaceful.m_35311_().m_19173_(new ItemStack(Items.f_42419_));
            // Peaceful removes the collector; 10 ticks later the sack items have to be lying
            // about.
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            h.m_177306_(10L, () -> {
                // The old difficulty is restored, but NORMAL is used when it was already peaceful,
                // so later tests still have hostile mobs.
                level.m_7654_().m_129827_(before == Difficulty.PEACEFUL ? Difficulty.NORMAL : before, true);
                h.m_246336_(peaceful.m_213877_() && lyingAbout(h, Items.f_42534_) == 9
                        && lyingAbout(h, Items.f_42419_) == 1, "Peaceful: the sack vanished with the collector");
                // The test passes here explicitly, since it does not use a sequence.
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_save", m_177042_ = 300)
    public static void collectorSackIsNeverBankedWithLoot(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // One stack in the sack: it is the one shown.
            CollectorZombie z = h.m_177168_(ModEntities.COLLECTOR.get(), 3, 2, 12);
            z.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 4));
            h.m_246336_(z.getFill() == 1 && z.getShown().m_150930_(Items.f_42416_)
                    && z.m_21532_(), "One stack: " + z.getFill()
                    + " " + z.getShown());
            // The most valuable is the one shown.
            ItemStack blade = new ItemStack(Items.f_42388_);
            // The enchanted blade outranks the larger iron stack, so the most valuable item wins
            // over the item count.
            blade.m_41663_(Enchantments.f_44977_, 3);
            z.m_35311_().m_19173_(blade);
            z.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 20));
            h.m_246336_(z.getFill() == 3 && z.getShown().m_150930_(Items.f_42388_)
                    && z.getShown().m_41613_() == 1 && z.getShown().m_41793_(),
                    "The most valuable is not shown: " + z.getShown());

            // A save loads it whole: every stack, and the one shown again.
            CompoundTag tag = z.m_20240_(new CompoundTag());
            CollectorZombie again = ModEntities.COLLECTOR
                    .get().m_20615_(level);
            // A fresh collector loaded from the saved tag must rebuild both the stacks and the
            // choice of which one is shown.
            again.m_20258_(tag);
            h.m_246336_(again.m_35311_().m_18947_(Items.f_42416_) == 4
                            && again.m_35311_().m_18947_(Items.f_42388_) == 1
                            && again.m_35311_().m_18947_(Items.f_42594_) == 20
                            && again.getFill() == 3
                            && again.getShown().m_150930_(Items.f_42388_),
                    "The sack did not survive a save: " + again.m_35311_()
                    + " fill " + again.getFill());

            // Without the most valuable, the next one is shown.
            z.m_35311_().m_19170_(Items.f_42388_, 1);
            h.m_246336_(z.getFill() == 2
                    && z.getShown().m_150930_(Items.f_42416_), "Without the sword "
                    + "it shows " + z.getShown());
            // Empty, nothing is shown.
            z.m_35311_().m_6211_();
            h.m_246336_(z.getFill() == 0 && z.getShown().m_41619_(),
                    "Empty, it still shows " + z.getShown());
            // Junk only: nothing is shown.
            z.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 5));
            // Junk counts toward fill but is never shown: fill is 1 here while the shown stack is
            // empty.
            h.m_246336_(z.getFill() == 1 && z.getShown().m_41619_(),
                    "Junk only, it shows " + z.getShown());
            z.m_146870_();

            // Banking moves the sack into the inbox, due when the collector is home.
            Nest home = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, home);
            // 62 full stacks already sit in the inbox before banking. Part of the collector's sack
            // will therefore not fit, and the check below looks at where the rest goes.
            for (int i = 0; i < 62; i++) {
                bank.inbox.add(new NestBank.InboxEntry(
                        new ItemStack(Items.f_42329_, 64), 0));
            }
            CollectorZombie in = h.m_177168_(ModEntities.COLLECTOR.get(), 12, 2, 12);
            NestPopulation.link(level, home, in, Job.FORAGER, true);
            in.m_35311_().m_19173_(new ItemStack(Items.f_42415_));
            in.m_35311_().m_19173_(new ItemStack(Items.f_42416_, 5));
            in.m_35311_().m_19173_(new ItemStack(Items.f_42616_, 2));
            // Banked stacks become due 4000 ticks from now, when the collector is home, and not at
            // once.
            long home_at = level.m_46467_() + 4000;
            h.m_246336_(NestPopulation.bank(level, home, in, -2, home_at),
                    "The collector could not be banked");
            h.m_246336_(bank.inbox.stream().anyMatch(e -> e.item()
                            .m_150930_(Items.f_42415_)
                            && e.availableAt() == home_at)
                            && bank.inbox.stream().anyMatch(e -> e.item()
                            .m_150930_(Items.f_42416_) && e.item().m_41613_() == 5
                            && e.availableAt() == home_at),
                    "The sack did not go to the inbox, due when it is home: "
                            + bank.inbox.subList(62,
                            bank.inbox.size()));
            // What did not fit stays in the sleeper's sack, read back from its
            // Inventory tag.
            NestBank.Sleeper sleeper = sleeper(bank, in.m_20148_());
            // Tag type 10 is a compound, so this reads the list of stacks saved in the sleeper's
            // Inventory.
            ListTag sacked = sleeper.nbt.m_128437_("Inventory", 10);
            h.m_246336_(sacked.size() == 1 && ItemStack.m_41712_(sacked
                                    .m_128728_(0)).m_150930_(Items.f_42616_)
                            && ItemStack.m_41712_(sacked.m_128728_(0)).m_41613_()
                            == 2,
                    "What did not fit is not kept in the sack: " + sacked);

            // Gone to paper in a raid, the sack goes whole into the raid's load.
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            Raid r = collectingRaid(h, n, owner);
            CollectorZombie col = collector(h, n, r, 9, 10);
            col.m_35311_().m_19173_(new ItemStack(Items.f_42417_, 6));
            col.m_35311_().m_19173_(new ItemStack(Items.f_42594_, 64));
            // The count of taken items is kept from before, so the check below can see that going
            // to paper added the sack to it.
            int trophies = r.taken;
            h.m_246336_(RaidBodies.in(level, n, r, col),
                    "The collector could not go to paper");
            h.m_246336_(r.load.stream().anyMatch(s ->
                            s.m_150930_(Items.f_42417_) && s.m_41613_() == 6)
                    && r.load.stream().anyMatch(s -> s.m_150930_(Items.f_42594_)
                    && s.m_41613_() == 64) && r.taken > trophies,
                    "The sack is not in the raid's Load: " + r.load
                            + ", taken " + r.taken);
            // The paper collector holds nothing.
            NestBank.Sleeper body = sleeper(NestManager.bank(level, n), col.m_20148_());
            h.m_246336_(body.raid == r.id
                    && body.nbt.m_128437_("Inventory", 10).isEmpty(),
                    "The paper collector holds loot: " + body.nbt
                    .m_128437_("Inventory", 10));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_nightly", m_177042_ = 100)
    public static void nestRaisesCollectors(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        long g = 7_000_000L;
        long d = 300L;
        Nest[] pair = new Nest[2];
        NestBank[] banks = new NestBank[] { new NestBank(), new NestBank() };
        for (int i = 0; i < 2; i++) {
            pair[i] = simNest(h, 9300 + i, g, d);
        }
        Nest off = pair[0];
        Nest on = pair[1];
        // Two nights at stage 2, the third at stage 3; one nest without
        // collectors, one with them.
        SimEnv base = SimEnv.of(level).withNights(2, 0, false);
        SimEnv envOff = base.withCollectors(0).withBanks(nest -> banks[0]);
        SimEnv envOn = base.withCollectors(2).withBanks(nest -> banks[1]);
        for (int night = 1; night <= 3; night++) {
            // The stage is raised on both nests at once, so the night-3 comparison still holds
            // everything but collectors equal.
            if (night == 3) {
                off.stage = 3;
                on.stage = 3;
            }
            // Each night's day index moves on by one, and the sim time is set 1000 ticks into that
            // day. Night 1 is day 301, at 301 * 24000 + 1000 = 7,225,000.
            long dd = d + night;
            NestSim.advance(off, envOff.at(g + 24000L * night, dd * 24000L + 1000L));
            NestSim.advance(on, envOn.at(g + 24000L * night, dd * 24000L + 1000L));
            // Collectors added, everything else exactly the same.
            Object2IntOpenHashMap<String> rest =
                    new Object2IntOpenHashMap<>(on.virtual);
            // The collector key is taken out of a copy so the rest of the roster can be compared
            // key for key with the nest that raised none; the two sims must differ only in
            // collectors.
            rest.removeInt("zenrovel:collector#-");
            // Nights 1 and 2 run at stage 2, where one is wanted; night 3 runs at stage 3, where
            // two are wanted. The count grows by at most the wanted number and never past it.
            int collectors = night < 3 ? 1 : 2;
            h.m_246336_(on.virtual.getInt("zenrovel:collector#-") == collectors
                            && NestSim.collectors(on, banks[1]) == collectors,
                    "Night " + night + ": " + on.virtual.getInt(
                            "zenrovel:collector#-") + " collectors, not " + collectors
                            + ": " + on.virtual);
            h.m_246336_(rest.equals(off.virtual)
                            && off.virtual.getInt("zenrovel:collector#-") == 0,
                    "Night " + night + ": without collectors the night is not "
                            + "the same (" + off.virtual + " vs "
                            + on.virtual + ")");
        }
        // Wanted collectors by stage.
        h.m_246336_(NestSim.collectorsWanted(2) == 1
                        && NestSim.collectorsWanted(3) == 2
                        && NestSim.collectorsWanted(4) == 3,
                "1, 2, 3 by stage");

        // A reserved collector is out raiding: the next raise does not make a
        // second one.
        Nest out = simNest(h, 9310, g, d);
        NestBank inRaid = new NestBank();
        inRaid.raid = new Raid();
        inRaid.raid.reserve.add(new Raid.Reserved("zenrovel:collector#-",
                RaidRole.COLLECTOR));
        NestSim.advance(out, base.withCollectors(2)
                .withBanks(nest -> inRaid).at(g + 24000L, (d + 1L) * 24000L + 1000L));
        // A full nest raises none.
        Nest routine = simNest(h, 9311, g, d);
        NestBank home = new NestBank();
        SimEnv full = base.withNights(0, 0, false).withCollectors(2)
                .withBanks(nest -> home);
        // The normal zombies are filled to the nest's cap first, so a full nest has no room left
        // to raise a collector.
        routine.virtual.put("minecraft:zombie#normal",
                NestSim.cap(routine, full));
        NestSim.advance(routine, full.at(g + 24000L, (d + 1L) * 24000L + 1000L));
        h.m_246336_(out.virtual.getInt("zenrovel:collector#-") == 0
                        && routine.virtual.getInt("zenrovel:collector#-") == 0,
                "The reserved collector was not counted, or a full nest "
                        + "raised one: " + out.virtual + " / " + routine.virtual);

        // collectorsFrom follows the collectors key and the raids key; with
        // collectors off, the planner takes none.
        SZConfig.testRaidCollectors = false;
        // With collectors off, none are available at any stage, and the planner below must fill
        // its eight places with others.
        boolean byFlag = SimEnv.of(level).collectorsFrom() == 0;
        List<RaidPlanner.Candidate> cands =
                new ArrayList<>(RaidTestKit.virtual("zenrovel:collector#-", 3));
        cands.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 8));
        List<RaidPlanner.Pick> offParty = RaidPlanner.compose(cands, 8,
                0, false, true, RaidSettings.current());
        SZConfig.testRaidCollectors = true;
        // With collectors on, they become available from the stage where raids begin.
        boolean onByFlag = SimEnv.of(level).collectorsFrom() ==
                SZConfig.RAIDS_MIN_STAGE.get();
        SZConfig.testRaids = false;
        boolean noRaids = SimEnv.of(level).collectorsFrom() == 0;
        // The test flags are put back to null after use, so later tests read the real config and
        // not these settings.
        SZConfig.testRaids = null;
        SZConfig.testRaidCollectors = null;
        h.m_246336_(byFlag && onByFlag && noRaids,
                "collectorsFrom: off " + byFlag + ", on " + onByFlag
                        + ", raids off " + noRaids);
        h.m_246336_(RaidTestKit.count(offParty, RaidRole.COLLECTOR) == 0
                        && RaidTestKit.count(offParty, "zenrovel:collector#-") == 0
                        && offParty.size() == 8,
                "collectors = false: the party took a collector: " + offParty);
        h.m_177412_();
    }

    private static Nest simNest(GameTestHelper h, int id, long g, long d) {
        Nest n = new Nest(id, NestTestKit.dataPlan(
                h.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
        // The stage ends are far past the sim times used here, so no stage change happens on its
        // own during the sims; only the explicit stage = 3 moves it.
        n.stageEnd = new int[] { 1_000_000, 2_000_000, 3_000_000, 4_000_000 };
        n.state = NestState.ACTIVE;
        n.stage = 2;
        n.virtual.put("minecraft:zombie#normal", 6);
        n.lastSim = g;
        n.lastDay = d;
        // The nest was founded ten days before the last simulated day, so the sims run against a
        // nest that is already settled, not a new one.
        n.founded = d - 10;
        return n;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_col_raid", m_177042_ = 600)
    public static void collectorsGoRaiding(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Three collectors go in a party of twelve, two in a party of six.
            List<RaidPlanner.Candidate> cands =
                    new ArrayList<>(
                            RaidTestKit.virtual("zenrovel:collector#-", 4));
            cands.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 8));
            cands.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 2));
            List<RaidPlanner.Pick> party = RaidPlanner.compose(cands,
                    12, 0, false, true, RaidSettings.DEFAULTS);
            List<RaidPlanner.Pick> small = RaidPlanner.compose(cands,
                    6, 0, false, true, RaidSettings.DEFAULTS);
            h.m_246336_(RaidTestKit.count(party, RaidRole.COLLECTOR) == 3
                            && RaidTestKit.count(small, RaidRole.COLLECTOR) == 2,
                    "Collectors in the party: "
                            + RaidTestKit.count(party, RaidRole.COLLECTOR) + " of 12, "
                            + RaidTestKit.count(small, RaidRole.COLLECTOR) + " of 6");

            // The nest's collector goes: reserved for the raid, taken off the
            // roster.
            Nest n = bodiesNest(h);
            // The nest gets one collector of its own. Making the raid must reserve it and bring
            // the roster back to 0.
            n.virtual.addTo("zenrovel:collector#-", 1);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 7);
            Raid r = collectingRaid(h, n, owner);
            h.m_246336_(
                    r.reserve.stream().anyMatch(k -> k.kind()
                            .equals("zenrovel:collector#-")
                            && k.role() == RaidRole.COLLECTOR)
                            && n.virtual.getInt("zenrovel:collector#-") == 0,
                    "The nest's collector did not go: " + r.reserve);

            // No cart: the party marches.
            r.cart.state = Raid.CartState.NONE;
            CollectorZombie col = collector(h, n, r, 8, 10);
            // Seven stacks fill the sack.
            Item[] all = { Items.f_42416_, Items.f_42417_, Items.f_42616_,
                    Items.f_42415_, Items.f_42534_, Items.f_42451_,
                    Items.f_42413_ };
            for (Item item : all) {
                // One stack of each of seven items fills all seven slots. The sack is then full
                // and hands in its load during the assault.
                col.m_35311_().m_19173_(new ItemStack(item, 3));
            }
            h.m_246336_(col.full() && col.handsIn(RaidStage.ASSAULT),
                    "Seven slots: not full");

            Vec3 camp = Vec3.m_82539_(r.camp);
            // At the camp it waits with its sack.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(col.m_20182_()
                            .m_82554_(camp) <= 3.0,
                            "(not at the camp yet)" + doing(h, col)))
                    .m_177559_(60, () -> h.m_246336_(col.m_20182_()
                            .m_82554_(camp) <= 3.5 && col.used()
                            == all.length, "It did not wait at the camp with its sack"
                            + doing(h, col)))
                    .m_177562_(() -> {
                        // The raid stops and the owner walks off: the
                        // collector leaves the world with the party.
                        RaidDirector.stop(level, n);
                        // The owner steps 40 blocks away, so once the raid stops, the party is no
                        // longer held in the world by the owner.
                        owner.m_6027_(owner.m_20185_(), owner.m_20186_(),
                                owner.m_20189_() - 40);
                        long t0 = level.m_46467_();
                        RaidTestKit.step(h, n, t0);
                        h.m_246336_(level.m_8791_(col.m_20148_())
                                        == null,
                                "The collector is still in the world"
                                        + doing(h, col));
                        // Emptied into Load, whole.
                        for (Item item : all) {
                            // Each item must come back as a stack of exactly 3. The sack moves
                            // into the load whole, not split up or merged.
                            h.m_246336_(r.load.stream().anyMatch(s -> s.m_150930_(
                                            item) && s.m_41613_() == 3),
                                    "Not in the raid's Load: " + item
                                            + " " + r.load);
                        }
                        // The paper collector holds nothing.
                        NestBank.Sleeper s = sleeper(NestManager.bank(level, n),
                                col.m_20148_());
                        h.m_246336_(s.raid == r.id && s.nbt.m_128437_(
                                        "Inventory", 10).isEmpty(),
                                "The paper collector holds loot");
                    })
                    .m_177543_();
        });
    }

    // --- raid carts: the cart follows its horse ---

    /**
     * Horizontal distance from the cart to the hitch point, 0.95 behind the
     * horse along its body yaw.
     */
    private static double shafts(CartHorse horse, RaidCart cart) {
        // Degrees to radians; the hitch sits 0.95 blocks behind the horse, so in yaw terms it is x
        // + sin(yaw)*0.95 and z - cos(yaw)*0.95. At yaw 0 that puts it 0.95 toward -z from the
        // horse.
        float yaw = horse.f_20883_ * 0.017453292F;
        double hx = horse.m_20185_() + Mth.m_14031_(yaw) * 0.95;
        double hz = horse.m_20189_() - Mth.m_14089_(yaw) * 0.95;
        // Height is left out on purpose, so the gap stays comparable while the cart climbs or
        // comes down the one-block step.
        return Math.sqrt((hx - cart.m_20185_()) * (hx - cart.m_20185_())
                + (hz - cart.m_20189_()) * (hz - cart.m_20189_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_follow", m_177042_ = 600)
    public static void cartFollowsItsHorse(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A raised strip at x = 8..9 across the arena: a one-block step
            // for the cart to climb and come down.
            for (int hx = 8; hx <= 9; hx++) {
                for (int hz = 1; hz <= 14; hz++) {
                    level.m_7731_(h.m_177449_(new BlockPos(hx, 2, hz)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            CartHorse horse = RaidTestKit.looseTrain(h, 4, 4,
                    new Vec3(1, 0, 1).m_82541_());
            RaidCart cart = horse.cart();
            double lowest = cart.m_20186_();
            // One-element arrays let the tick lambda update these extremes over the whole run.
            double[] shortest = { Double.MAX_VALUE };
            double[] longest = { 0.0 };
            double[] highest = { lowest };
            Vec3 goal = Vec3.m_82539_(h.m_177449_(new BlockPos(13, 2, 13)));
            Vec3 home = Vec3.m_82539_(h.m_177449_(new BlockPos(2, 2, 2)));
            Vec3[] target = { goal };
            h.m_177423_(() -> {
                h.m_246336_(horse.cart() == cart && cart.m_20202_() == horse
                                && cart.driver() != null,
                        "The train came apart");
                double gap = shafts(horse, cart);
                shortest[0] = Math.min(shortest[0], gap);
                longest[0] = Math.max(longest[0], gap);
                highest[0] = Math.max(highest[0], cart.m_20186_());
                // Always behind the horse, on every tick.
                double[] bearing = RaidTestKit.behindTheHorse(horse, cart);
                h.m_246336_(bearing[1] < 0,
                        "The cart is not behind its horse: "
                                + String.format("%.2f", bearing[1])
                                + " ahead of the hitch, "
                                + String.format("%.0f", bearing[0])
                                + " degrees off straight behind ("
                                + (target[0] == home ? "on the way back"
                                : "on the way there") + ")");
                // Walk there, then walk back.
                if (target[0] == goal && horizontal(horse.m_20182_(), goal) <= 1.5) {
                    target[0] = home;
                    horse.m_21573_().m_26573_();
                }
                // A new path is only set once the last one is done and the horse is still more
                // than a block from the target, so paths are not replaced on every tick.
                if (horse.m_21573_().m_26571_()
                        && horizontal(horse.m_20182_(), target[0]) > 1.0) {
                    horse.m_21573_().m_26519_(target[0].f_82479_,
                            target[0].f_82480_, target[0].f_82481_, 1.0);
                }
            });
            h.m_177361_(() -> {
                // Through: there and back again.
                h.m_246336_(target[0] == home && horizontal(horse.m_20182_(), home) <= 3.0,
                        "(not there and back yet: "
                                + RaidTestKit.rel(h, horse.m_20183_()) + ")");
                // 2.2 +- 0.5 behind the hitch at every tick.
                h.m_246336_(shortest[0] >= 2.2 - 0.5
                                && longest[0] <= 2.2 + 0.5,
                        "The cart was not 2.2 +- 0.5 behind the hitch: "
                                + shortest[0] + " .. " + longest[0]);
                // Up the step: the cart climbed it, and came down off it.
                h.m_246336_(highest[0] >= lowest + 0.9,
                        "The cart never climbed the step: up "
                                + (highest[0] - lowest));
                // By the end the cart must be back within 0.1 of its starting height, so it came
                // down off the strip as well as going up it.
                h.m_246336_(Math.abs(cart.m_20186_() - lowest) < 0.1,
                        "The cart did not come down the step: "
                                + (cart.m_20186_() - lowest));
            });
        });
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        return Math.sqrt((a.f_82479_ - b.f_82479_)
                * (a.f_82479_ - b.f_82479_)
                + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_));
    }

    /**
     * A hitched train parked out in a camp: the horse never grazes or rears,
     * the train never comes apart, and the cart stays behind its horse on
     * every tick, also after the horse is hit.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_hitched", m_177042_ = 800)
    public static void cartHorseNeverThrowsItsCart(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A raid in camp, with the camp held where the train stands.
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n,
                    RaidTestKit.target(h, n, 2, 2, new UUID[] { owner.m_20148_() }));
            RaidTestKit.campAt(h, n, r, 10, 10);
            // The camp is held in place so the train stays parked where it stands, and the raid
            // does not move it on.
            RaidTestKit.holdCamp(r);
            // Relay the ground under the camp.
            for (int x = 5; x <= 14; x++) {
                for (int z = 8; z <= 12; z++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, 1, z)),
                            Blocks.f_50440_.m_49966_(), 2);
                }
            }
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.EAST);
            RaidCart cart = horse.cart();
            // The start tick is kept so the hit below lands exactly 100 ticks in, once.
            long moved[] = new long[1];
            moved[0] = level.m_46467_();
            h.m_177423_(() -> {
                h.m_246336_(horse.m_6084_()
                        && horse.cart() == cart && cart.m_20202_() == horse
                        && cart.driver() != null, "The train came apart");
                // Grazing or rearing would shake the hitch, so either one fails on any tick.
                h.m_277053_(horse.m_30617_()
                        || horse.m_30622_(), "The cart horse grazes or rears");
                // Always behind the horse, on every tick.
                double[] bearing = RaidTestKit.behindTheHorse(horse, cart);
                h.m_246336_(bearing[1] < 0,
                        "The parked cart is not behind its horse: "
                                + String.format("%.2f", bearing[1])
                                + " ahead of the hitch, "
                                + String.format("%.0f", bearing[0])
                                + " degrees off straight behind");
                // 100 ticks in, one hit from the owner on the horse.
                if (level.m_46467_() == moved[0] + 100) {
                    // One point of damage from the owner, to check that a hurt horse still keeps
                    // its cart behind it and does not throw it.
                    horse.m_6469_(level.m_269111_().m_269075_(owner), 1f);
                }
            });
            h.m_177306_(600, () -> {
                h.m_246336_(r.cart.state == Raid.CartState.OUT && cart
                                .isRaids() && RaidBodies.train(level, r) == horse,
                        "The train is not out with its raid: " + r.cart.state);
                // Standing still, the cart is straight behind its horse.
                double[] bearing = RaidTestKit.behindTheHorse(horse, cart);
                // After 600 ticks standing still, the cart must sit within 15 degrees of straight
                // behind the horse, not just somewhere behind it.
                h.m_246336_(bearing[0] <= 15.0, "The parked cart stands askew: "
                        + String.format("%.0f", bearing[0])
                        + " degrees off straight behind its horse");
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_drops", m_177042_ = 300)
    public static void cartDropRules(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);

            ItemStack diamond = new ItemStack(Items.f_42415_);
            ItemStack iron    = new ItemStack(Items.f_42416_, 5);

            // Broken by a player, with doEntityDrops on: the cart's own drops appear.
            RaidCart a = RaidTestKit.looseTrain(h, 10, 4, RaidTestKit.WEST).cart();
            RaidTestKit.load(a, diamond, iron);
            CartDriver driver = a.driver();
            a.m_6469_(level.m_269111_().m_269075_(owner), 40F);
            // A player break yields the load (one diamond, five iron) plus the cart's own drops:
            // three planks, two sticks and one wool.
            h.m_246336_(!a.m_6084_()
                    && RaidTestKit.lyingAround(h, Items.f_42415_) == 1
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 5
                    && RaidTestKit.lyingAround(h, Items.f_42647_) == 3
                    && RaidTestKit.lyingAround(h, Items.f_42398_) == 2
                    && RaidTestKit.lyingAround(h, Items.f_41870_) == 1,
                    "Broken by a player: diamond " + RaidTestKit.lyingAround(h, Items.f_42415_)
                            + ", iron "  + RaidTestKit.lyingAround(h, Items.f_42416_)
                            + ", planks " + RaidTestKit.lyingAround(h, Items.f_42647_)
                            + ", sticks " + RaidTestKit.lyingAround(h, Items.f_42398_)
                            + ", wool "   + RaidTestKit.lyingAround(h, Items.f_41870_));
            // The driver must survive the break and be off the cart, not removed with it.
            h.m_246336_(driver != null && driver.m_6084_() && !driver.m_20159_(),
                    "The driver did not jump off the broken cart");

            RaidTestKit.clearItems(h);

            // doEntityDrops off: the load still comes out, the cart's own drops do not.
            GameRules.BooleanValue entityDrops =
                    level.m_46469_().m_46170_(GameRules.f_46137_);
            boolean was = entityDrops.m_46223_();
            // The rule is switched off for this case only and restored in finally, so a failing
            // check cannot leave entity drops off for other tests on the server.
            entityDrops.m_46246_(false, level.m_7654_());
            try {
                RaidCart b = RaidTestKit.looseTrain(h, 10, 8, RaidTestKit.WEST).cart();
                RaidTestKit.load(b, diamond, iron);
                b.m_6469_(level.m_269111_().m_269075_(owner), 40F);
                // With entity drops off, the load still drops in full while the planks and wool
                // from the cart itself do not.
                h.m_246336_(!b.m_6084_()
                        && RaidTestKit.lyingAround(h, Items.f_42415_) == 1
                        && RaidTestKit.lyingAround(h, Items.f_42416_) == 5   // the loot is not the cart's drop table
                        && RaidTestKit.lyingAround(h, Items.f_42647_) == 0
                        && RaidTestKit.lyingAround(h, Items.f_41870_) == 0,
                        "doEntityDrops off: diamond " + RaidTestKit.lyingAround(h, Items.f_42415_)
                                + ", planks " + RaidTestKit.lyingAround(h, Items.f_42647_));
            } finally {
                entityDrops.m_46246_(was, level.m_7654_());
            }

            RaidTestKit.clearItems(h);

            // Killed: the load still comes out, the cart's own drops do not.
            CartHorse c = RaidTestKit.looseTrain(h, 10, 12, RaidTestKit.WEST);
            RaidTestKit.load(c.cart(), diamond, iron);
            // A kill, unlike a player break, drops the load but none of the cart's own items.
            c.cart().m_6074_();
            h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 1
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 5
                    && RaidTestKit.lyingAround(h, Items.f_42647_) == 0,
                    "/kill: diamond " + RaidTestKit.lyingAround(h, Items.f_42415_));

            RaidTestKit.clearItems(h);

            // Discarded, it drops nothing.
            CartHorse d = RaidTestKit.looseTrain(h, 10, 6, RaidTestKit.WEST);
            RaidTestKit.load(d.cart(), diamond, iron);
            // A discard removes the cart without any drops, load included.
            d.cart().m_146870_();
            h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 0,
                    "Discarded, it dropped its load");

            // Out of every player's sight, a raid's train goes to paper and its load comes home whole.
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);

            CartHorse e = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.WEST);
            RaidTestKit.load(e.cart(), diamond, iron);
            UUID horseId = e.m_20148_();
            UUID cartId  = e.cart().m_20148_();

            // The owner moves forty blocks away: nobody sees the train any more.
            owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);
            RaidTestKit.step(h, n, level.m_46467_());

            // On paper both entities are gone from the level, so lookups by their UUIDs return
            // null.
            h.m_246336_(r.cart.state == Raid.CartState.PAPER
                            && level.m_8791_(horseId) == null && level.m_8791_(cartId) == null,
                    "Unseen, the train is not on paper: " + r.cart.state);
            // The load must be held once in the raid's Load, not also lying around as dropped
            // items.
            h.m_246336_(RaidTestKit.inLoad(r, Items.f_42415_)     == 1
                    && RaidTestKit.inLoad(r, Items.f_42416_)   == 5
                    && RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                    && RaidTestKit.lyingAround(h, Items.f_42416_) == 0,
                    "To paper, the load is not in the Load once: " + r.load);

            RaidDirector.home(level, n);
            NestBank bank = NestManager.bank(level, n);
            int inbox = bank.inbox.stream().filter(x -> x.item().m_150930_(Items.f_42415_))
                    .mapToInt(x -> x.item().m_41613_()).sum();
            // After going home the raid is cleared, the diamond is in the inbox once, and the
            // wagon is stored with saved data.
            h.m_246336_(bank.raid == null
                            && inbox == 1
                            && RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                            && bank.wagon != null && bank.wagon.has && bank.wagon.nbt != null,
                    "Into the stable: the diamond in the inbox " + inbox
                            + ", the wagon " + (bank.wagon != null ? bank.wagon.has : null));

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_hurt", m_177042_ = 100)
    public static void cartOnlyPlayersHurtIt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 2, 2);
            DamageSources sources = level.m_269111_();

            CartHorse a = RaidTestKit.looseTrain(h, 10, 4, RaidTestKit.WEST);
            RaidCart cart = a.cart();

            // Nothing but a player hurts it: plain sources, a mob's blow and a mob's blast all miss.
            Mob brute  = h.m_177321_(ModEntities.BRUTE.get(), 13, 2, 13);
            Mob sapper = h.m_177321_(ModEntities.SAPPER.get(), 13, 2, 9);
            // Each of these calls must return false; one true from any source other than a player
            // fails the test.
            h.m_277053_(cart.m_6469_(sources.m_269387_(), 5F)
                    || cart.m_6469_(sources.m_269233_(), 5F)
                    || cart.m_6469_(sources.m_269549_(), 5F)
                    || cart.m_6469_(sources.m_269325_(), 5F)
                    || cart.m_6469_(sources.m_268989_(), 5F)
                    || cart.m_6469_(sources.m_269333_(brute), 20F)
                    || cart.m_6469_(sources.m_269036_(sapper, sapper), 20F), // explosion credited to a mob
                    "The cart took damage from something that is no player");
            h.m_246336_(cart.m_6084_() && cart.getDamage() == 0F,
                    "Its damage: " + cart.getDamage());

            // A player hurts it: three iron-axe blows leave it standing, the fourth breaks it.
            for (int i = 1; i <= 3; i++) {
                // Three blows of 9 must each register and leave the cart standing, so the break
                // point lies above 27 damage.
                h.m_246336_(cart.m_6469_(sources.m_269075_(player), 9F) && cart.m_6084_(),
                        "Broken by blow " + i + " (" + cart.getDamage() + ")");
            }
            cart.m_6469_(sources.m_269075_(player), 9F);
            // The fourth blow of 9, for 36 in all, must break it.
            h.m_277053_(cart.m_6084_(),
                    "Four iron-axe blows did not break it: " + cart.getDamage());

            // A creative player breaks it with a single blow.
            ServerPlayer creative = NestTestKit.watcher(h, 2, 12);
            RaidCart b = RaidTestKit.looseTrain(h, 10, 9, RaidTestKit.WEST).cart();
            // A creative player breaks it with a single blow of 1, whatever its damage.
            b.m_6469_(sources.m_269075_(creative), 1F);
            h.m_277053_(b.m_6084_(), "A creative player's blow did not break it");

            // A blast with no entity behind it does hurt it.
            CartHorse c = RaidTestKit.looseTrain(h, 10, 13, RaidTestKit.WEST);
            // A blast with no entity behind it lands; hurt by 5, the cart's damage reads 10.
            h.m_246336_(c.cart().m_6469_(sources.m_269036_(null, null), 5F)
                    && c.cart().getDamage() == 10F,
                    "A plain blast: " + c.cart().getDamage());

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_save", m_177042_ = 100)
    public static void cartTrainSavesAsOne(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);

            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.WEST);
            RaidCart cart = horse.cart();
            RaidTestKit.load(cart, new ItemStack(Items.f_42388_), new ItemStack(Items.f_42416_, 10));
            cart.setDamage(12F);
            UUID cartId   = cart.m_20148_();
            UUID driverId = cart.driver().m_20148_();

            // Saved from the horse: the cart with its driver come along.
            CompoundTag saved = new CompoundTag();
            // Saving from the horse must take the cart and its driver along as passengers.
            h.m_246336_(horse.m_20086_(saved), "The train would not save");

            // Loads the whole train back from the horse's tag alone.
            Entity loaded = EntityType.m_20645_(saved, level, e -> e);
            h.m_246336_(loaded instanceof CartHorse,
                    "The train does not load from its root: " + loaded);
            CartHorse back = (CartHorse) loaded;
            RaidCart again = back.cart();
            h.m_246336_(again != null && again.driver() != null
                            && again.driver().m_20202_() == again,
                    "The cart or its driver is not on the train");
            // The UUIDs must stay the same, or nest and raid links to the train would break.
            h.m_246336_(back.m_20148_().equals(horse.m_20148_())
                            && again.m_20148_().equals(cartId)
                            && again.driver().m_20148_().equals(driverId),
                    "The train's UUIDs changed");
            // The cart's load, damage, nest, raid and generation survive, and it is not marked
            // abandoned.
            h.m_246336_(RaidTestKit.inCart(again, Items.f_42388_)    == 1
                            && RaidTestKit.inCart(again, Items.f_42416_) == 10
                            && again.getDamage()  == 12F
                            && again.nestId == n.id
                            && again.raidId == r.id
                            && again.gen    == r.cart.gen
                            && !again.isAbandoned(),
                    "The cart's own data did not survive: damage " + again.getDamage()
                            + ", nest " + again.nestId + ", raid " + again.raidId + ", gen " + again.gen);

            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_sun", m_177042_ = 500)
    public static void cartDriverSunRule(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        // Pins the clock at noon so the sun check below has full daylight to test against.
        level.m_8615_(6000L); // noon
        level.m_46465_();

        // Sixteen blocks below the top of the world, relative to the test's origin.
        int y = level.m_151558_() - 16 - h.m_177449_(BlockPos.f_121853_).m_123342_();
        ZenroVelTests.whenLoaded(h, () -> {
            // A floor up there with a low rim around it, open to the sky.
            for (int x = 1; x <= 14; x++) {
                for (int z = 4; z <= 10; z++) {
                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                    if (x == 1 || x == 14 || z == 4 || z == 10) {
                        h.m_177245_(new BlockPos(x, y + 1, z), Blocks.f_50058_);
                        h.m_177245_(new BlockPos(x, y + 2, z), Blocks.f_50058_);
                    }
                }
            }
            CartHorse horse = RaidTestKit.looseTrain(h, 9, y + 1, 7, RaidTestKit.WEST);
            CartDriver driver = horse.cart().driver();
            // Kept from despawning so it is still there for the later checks.
            driver.m_21530_(); // keep it from despawning

            AABB sky = new AABB(
                    h.m_177449_(new BlockPos(0, y - 1, 3)),
                    h.m_177449_(new BlockPos(15, y + 4, 11)));

            h.m_177425_()
                    // On the cart, under its awning, the driver does not burn at noon.
                    .m_177559_(100, () -> h.m_277053_(driver.m_6060_(),
                            "Under the awning at noon, the driver burns"))
                    // Off the cart, in full sun, it burns.
                    .m_177562_(() -> {
                        driver.m_8127_();
                        h.m_277053_(driver.m_20159_(), "The driver is still on the cart");
                    })
                    .m_177552_(() -> h.m_246336_(driver.m_6060_() || !driver.m_6084_(),
                            "(off the cart, it does not burn yet)"))
                    .m_177562_(() -> {
                        // Clean up: remove everything but players, then the floor and its rim.
                        level.m_6443_(Entity.class, sky,
                                e -> !(e instanceof Player))
                                .forEach(Entity::m_146870_);
                        for (int x = 1; x <= 14; x++) for (int z = 4; z <= 10; z++) for (int dy = 0; dy <= 2; dy++) {
                            h.m_177245_(new BlockPos(x, y + dy, z), Blocks.f_50016_);
                        }
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_open", m_177042_ = 400)
    public static void cartOpensAndAHopperDrainsIt(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = NestTestKit.player(h, 6, 13);

            // Right-click opens it as a chest.
            CartHorse open = RaidTestKit.looseTrain(h, 6, 11, RaidTestKit.WEST);
            RaidTestKit.load(open.cart(), new ItemStack(Items.f_42415_, 2));
            // The interaction must succeed and leave the player with a chest menu open.
            h.m_246336_(open.cart().m_6096_(player, InteractionHand.MAIN_HAND).m_19077_()
                            && player.f_36096_ instanceof ChestMenu,
                    "The cart did not open as a chest: " + player.f_36096_);
            ChestMenu menu = (ChestMenu) player.f_36096_;
            // The menu must be backed by this cart's own container and still usable by the player.
            h.m_246336_(menu.m_39261_() == open.cart() && menu.m_6875_(player),
                    "Not the cart's own chest");
            menu.m_7648_(player, 0); // quick-take slot 0
            h.m_246336_(player.m_150109_().m_18947_(Items.f_42415_) == 2
                            && RaidTestKit.inCart(open.cart(), Items.f_42415_) == 0,
                    "The player could not take the diamonds: "
                            + player.m_150109_().m_18947_(Items.f_42415_));
            // Closes the menu so the open container does not carry into the hopper part of the
            // test.
            player.m_6915_();

            // A hopper near the parked cart drains it.
            BlockPos hopper = h.m_177449_(new BlockPos(10, 1, 4));
            // Flag 3 updates the block and notifies clients, so the hopper is created with its
            // block entity.
            level.m_7731_(hopper, Blocks.f_50332_.m_49966_(), 3);
            CartHorse parked = RaidTestKit.looseTrain(h, 7, 4, RaidTestKit.WEST);
            RaidTestKit.load(parked.cart(), new ItemStack(Items.f_42416_, 3),
                    new ItemStack(Items.f_42417_, 2));
            h.m_177361_(() -> {
                BlockEntity blockEntity = level.m_7702_(hopper);
                // A missing hopper block entity reports -1, so a check on it never passes by
                // chance.
                int pulled = blockEntity instanceof HopperBlockEntity hb
                        ? hb.m_18947_(Items.f_42416_) + hb.m_18947_(Items.f_42417_) : -1;
                // Passes only once all five items, three iron and two gold, are in the hopper and
                // the cart is empty.
                h.m_246336_(pulled == 5 && parked.cart().m_7983_(),
                        "(the hopper has " + pulled + " of 5)");
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_handin", m_177042_ = 800)
    public static void carriersHandIntoTheCart(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = collectingRaid(h, n, owner);

            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 12, RaidTestKit.WEST);
            RaidCart cart = horse.cart();
            int taken = r.taken;

            // Two thieves carry loot: the griefer in its hand, the Marauder a block it took.
            GrieferZombie griefer = RaidTestKit.member(h, n, r,
                    h.m_177168_(ModEntities.GRIEFER.get(), 13, 2, 3), RaidRole.THIEF);
            griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            MarauderZombie marauder = RaidTestKit.member(h, n, r,
                    h.m_177168_(ModEntities.MARAUDER.get(), 5, 2, 13), RaidRole.THIEF);
            marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

            // The collector's sack holds three of each of these.
            CollectorZombie collector = collector(h, n, r, 9, 6);
            Item[] sack = {
                    Items.f_42416_, Items.f_42417_, Items.f_42616_, Items.f_42534_,
                    Items.f_42451_, Items.f_42413_, Items.f_151049_,
            };
            // Worth starts from the two thieves' items and adds each sack stack below as it goes
            // in.
            int worth = Loot.value(new ItemStack(Items.f_42415_))
                    + Loot.value(new ItemStack(Items.f_41962_));
            for (Item item : sack) {
                collector.m_35311_().m_19173_(new ItemStack(item, 3));
                worth += Loot.value(new ItemStack(item, 3));
            }
            int sent = worth;

            // Waits until none of the three carriers holds loot, then checks where it went.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            !griefer.carriesLoot() && !marauder.carriesLoot() && !collector.carriesLoot(),
                            "(not all handed in: griefer " + griefer.m_21205_() + ", marauder " + marauder.carried()
                                    + ", collector " + collector.used() + doing(h, collector) + ")"))
                    .m_177562_(() -> {
                        h.m_246336_(RaidTestKit.inCart(cart, Items.f_42415_)      == 1
                                        && RaidTestKit.inCart(cart, Items.f_41962_) == 1,
                                "The thieves' loot is not in the cart");
                        for (Item item : sack) {
                            h.m_246336_(RaidTestKit.inCart(cart, item) == 3,
                                    "Not in the cart: " + item);
                        }

                        // "Taken" grows by the worth of what went into the cart.
                        h.m_246336_(r.taken - taken == sent,
                                "Taken grew by " + (r.taken - taken) + ", not " + sent);

                        // 24 full slots: the cart is full and the raid retreats.
                        for (int i = 0; i < 27 && cart.used() < 24; i++) {
                            if (cart.m_8020_(i).m_41619_()) {
                                cart.m_6836_(i, new ItemStack(Items.f_42594_, 64));
                            }
                        }
                        // The horn sounds once, at the cart.
                        List<Vec3> horns = new ArrayList<>();
                        Consumer<PlayLevelSoundEvent.AtPosition> horn = e -> {
                            if (e.getSound() != null
                                    && e.getSound().m_203334_() == SoundEvents.f_215702_.get(6).m_203334_()) {
                                horns.add(e.getPosition());
                            }
                        };
                        // The listener runs at the lowest priority and skips cancelled events, so
                        // it only records horns that actually play; it is unregistered in finally
                        // so a failed step cannot leave it on the shared bus for later tests.
                        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                                false, PlayLevelSoundEvent.AtPosition.class, horn);
                        try {
                            RaidTestKit.step(h, n, level.m_46467_());
                        } finally {
                            MinecraftForge.EVENT_BUS.unregister(horn);
                        }
                        h.m_246336_(r.stage == RaidStage.RETREAT && r.end == RaidEnd.CART_FULL,
                                "24 of 27 slots: " + r.stage + " " + r.end);
                        // Exactly one horn, within 1.5 blocks of the cart: a second sound or a
                        // horn played at the nest or camp instead fails this.
                        h.m_246336_(horns.size() == 1
                                        && horns.get(0).m_82554_(cart.m_20182_()) < 1.5,
                                "The horn: " + horns + ", the cart at " + cart.m_20182_());
                        // The train leaves the camp.
                        h.m_246336_(RaidDirector.view(n.id, r.id).trainGo,
                                "The train waits at the camp with nobody to wait for");

                        // Every slot full: a late Marauder's block does not fit and stays with it.
                        for (int i = 0; i < 27; i++) {
                            if (cart.m_8020_(i).m_41619_()) {
                                cart.m_6836_(i, new ItemStack(Items.f_42594_, 64));
                            }
                        }
                        MarauderZombie late = RaidTestKit.member(h, n, r,
                                h.m_177168_(ModEntities.MARAUDER.get(), 5, 2, 9), RaidRole.THIEF);
                        late.take(Blocks.f_50087_.m_49966_(), new ItemStack(Items.f_42009_));
                        boolean[] failed = new boolean[1];
                        // intoCart reports through the one-element array whether a hand-in failed;
                        // a return of 0 with failed set and the block still carried means the load
                        // was refused, not dropped.
                        h.m_246336_(RaidLoot.intoCart(late, cart, failed) == 0
                                        && failed[0] && late.carriesLoot()
                                        && RaidTestKit.inCart(cart, Items.f_42009_) == 0,
                                "A Marauder's block went into a full cart, or was lost");
                    })
                    .m_177543_();
        });
    }

    /** Only the cart the raid's record claims (or a player's) keeps its load;
     *  every stale train is emptied at its joining and goes. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_record", m_177042_ = 100)
    public static void cartRecordWins(GameTestHelper h) {
        setup(h);
        collectorScale();
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n,
                    RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // The raid's train is out, at gen 5.
            r.cart.state = Raid.CartState.OUT;
            r.cart.gen = 5;

            // Records what each cart looks like at its joining, after every other listener.
            Map<UUID, String> atJoin = new HashMap<>();
            // Runs at LOWEST with receiveCanceled true, so it sees each cart after every other
            // listener has acted, cancelled joins included; the string it stores is what the later
            // checks compare against.
            Consumer<EntityJoinLevelEvent> listener = e -> {
                if (e.getEntity() instanceof RaidCart c) {
                    atJoin.put(c.m_20148_(), (c.isStale() ? "stale" : "kept")
                            + " " + c.used() + " slots of " + c.m_6643_()
                            + (e.isCanceled() ? " CANCELLED" : ""));
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, EntityJoinLevelEvent.class, listener);
            CartHorse old, kept, over, mine, paper;
            try {
                old = RaidTestKit.trainTree(h, 6, 3, RaidTestKit.WEST, n.id, r.id, 4);    // an old gen
                kept = RaidTestKit.trainTree(h, 6, 6, RaidTestKit.WEST, n.id, r.id, 5);   // the train of this raid
                over = RaidTestKit.trainTree(h, 6, 9, RaidTestKit.WEST, n.id, r.id + 1, 5); // another raid's
                mine = RaidTestKit.trainTree(h, 6, 12, RaidTestKit.WEST, n.id, r.id, 1);  // the players'
                // Set before the train joins, so the cart is already abandoned at the moment it is
                // checked, even though its gen of 1 would otherwise make it stale.
                mine.cart().setAbandoned(true); // an abandoned cart belongs to the players
                // Pointing the record at this horse is what makes it the raid's one kept train;
                // the other trains of the same raid and gen are judged against this UUID.
                r.cart.horse = kept.m_20148_();
                for (CartHorse t : List.of(old, kept, over, mine)) {
                    RaidTestKit.load(t.cart(), new ItemStack(Items.f_42415_), new ItemStack(Items.f_42416_, 4));
                    level.m_47205_(t);
                    // The train must really be in the level, not cancelled. Otherwise an empty
                    // stale record could come from a cancelled join rather than from the emptying.
                    h.m_246336_(level.m_8791_(t.cart().m_20148_()) == t.cart(), "A train's joining was cancelled");
                }
                // And one put out while the raid's cart is still on paper.
                r.cart.state = Raid.CartState.PAPER;
                paper = RaidTestKit.trainTree(h, 11, 3, RaidTestKit.WEST, n.id, r.id, 5);
                RaidTestKit.load(paper.cart(), new ItemStack(Items.f_42415_));
                level.m_47205_(paper);
                r.cart.state = Raid.CartState.OUT;
            } finally {
                // Unregistered in finally so that a failing join cannot leave the listener on the
                // global bus, where it would go on recording carts for later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
            }

            // At its joining a stale cart is emptied and can be neither opened nor drained.
            for (CartHorse t : List.of(old, over, paper)) {
                // An emptied stale cart reports 0 used slots of 0; a kept cart keeps its full 27
                // slots and the 2 loaded stacks.
                h.m_246336_("stale 0 slots of 0".equals(atJoin.get(t.cart().m_20148_())),
                        "A stale cart, at its joining: " + atJoin.get(t.cart().m_20148_()));
                h.m_246336_(t.cart().m_7208_(1, owner.m_150109_(), owner) == null
                                && !t.cart().getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent(),
                        "A stale cart can still be opened or drained");
            }
            for (CartHorse t : List.of(kept, mine)) {
                h.m_246336_("kept 2 slots of 27".equals(atJoin.get(t.cart().m_20148_())),
                        "A cart the record claims (or a player's): " + atJoin.get(t.cart().m_20148_()));
            }

            // Waits 2 ticks so that stale trains, emptied at their joining, have had time to be
            // removed before the checks run.
            h.m_177306_(2L, () -> {
                for (CartHorse t : List.of(old, over, paper)) {
                    h.m_246336_(t.m_213877_(), "A stale train is still there");
                }
                // Only the two kept carts are left in the arena.
                h.m_246336_(level.m_6443_(RaidCart.class,
                            new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16))),
                            Entity::m_6084_).size() == 2
                                && kept.m_6084_() && mine.m_6084_(),
                        "The kept trains are gone, or a stale one is left");
                // A stale train drops nothing.
                h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 0
                                && RaidTestKit.lyingAround(h, Items.f_42416_) == 0,
                        "A stale train dropped its load");
                h.m_246336_(RaidTestKit.inCart(kept.cart(), Items.f_42415_) == 1
                                && RaidTestKit.inCart(mine.cart(), Items.f_42415_) == 1,
                        "A kept cart lost its load");

                // Unloaded with its chunk, the kept train strands its raid; loaded back
                // while the raid waits, it is the raid's train again.
                CompoundTag saved = new CompoundTag();
                // The kept train is saved before it is unloaded, so the same entity, with the same
                // UUID and load, can be loaded back twice later.
                kept.m_20086_(saved);
                unload(level, kept);
                // Unloading stamps since with the current game time, so the stranded time matches
                // the tick of the unload.
                h.m_246336_(r.cart.state == Raid.CartState.STRANDED && r.cart.since == level.m_46467_(),
                        "Unloaded with its chunk: " + r.cart.state);
                Entity back = EntityType.m_20645_(saved.m_6426_(), level, e -> e);
                level.m_47205_(back);
                h.m_246336_(r.cart.state == Raid.CartState.OUT
                                && back.m_20148_().equals(r.cart.horse)
                                && RaidBodies.train(level, r) == back,
                        "Back while its raid waits: " + r.cart.state);
                // The train is unloaded a second time before home, so the raid finishes while its
                // train is stranded and not while it is out.
                unload(level, (CartHorse) back);
                RaidDirector.home(level, n);
                var w = NestManager.bank(level, n).wagon;
                // The raid went home without its train: the wagon is lost and the train remembered.
                h.m_246336_(w != null && !w.has && w.everLost() && w.stranded.size() == 1,
                        "Finished without its stranded train: the wagon "
                                + (w != null ? w.has + ", stranded " + w.stranded.size() : null));
                // This is a second copy made from the same save. The nest now remembers this UUID
                // as stranded, so on joining it turns into an abandoned treasure cart and stranded
                // is cleared.
                Entity found = EntityType.m_20645_(saved.m_6426_(), level, e -> e);
                level.m_47205_(found);
                RaidCart treasure = ((CartHorse) found).cart();
                h.m_246336_(treasure.isAbandoned() && !treasure.isStale()
                                && RaidTestKit.inCart(treasure, Items.f_42415_) == 1
                                && w.stranded.isEmpty(),
                        "The stranded train found later is not a treasure cart: abandoned "
                                + treasure.isAbandoned() + ", stale " + treasure.isStale());

                // A train that does not come out leaves its raid as it was.
                Nest m = bodiesNestAt(h, -150, 0); // far from the first nest
                Raid q = RaidTestKit.paperRaid(h, m, RaidTestKit.target(h, m, 2, 2, new UUID[]{owner.m_20148_()}));
                q.addLoad(new ItemStack(Items.f_42616_, 7));
                long gen = q.cart.gen;
                int trains = RaidTestKit.trains(h).size();
                // The refuse listener is removed again in finally, because later steps in this
                // test need carts to be able to join.
                Consumer<EntityJoinLevelEvent> refuse = RaidTestKit.turnAway(e -> e instanceof RaidCart);
                try {
                    h.m_277053_(RaidBodies.cartOut(level, m, q,
                            RaidTestKit.trainSpot(h, 11, 2, 9, RaidTestKit.WEST)),
                            "A train turned away came out");
                } finally {
                    RaidTestKit.welcome(refuse);
                }
                // Another mod throwing at the joining counts the same.
                Consumer<EntityJoinLevelEvent> bug = e -> {
                    if (e.getEntity() instanceof CartDriver) {
                        throw new IllegalStateException("another mod's bug (a test)");
                    }
                };
                // receiveCanceled is false here; the throw is not caught by the bus, so it comes
                // out of cartOut as a RuntimeException.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class, bug);
                boolean thrown = false;
                try {
                    RaidBodies.cartOut(level, m, q, RaidTestKit.trainSpot(h, 11, 2, 12, RaidTestKit.WEST));
                } catch (RuntimeException e) {
                    thrown = true;
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(bug);
                }
                // A failed cartOut must leave no trace: still PAPER, no saved nbt, the gen
                // unchanged, all 7 emeralds still in the load, no extra train, and nothing
                // dropped.
                h.m_246336_(thrown
                                && q.cart.state == Raid.CartState.PAPER
                                && q.cart.nbt == null
                                && q.cart.gen == gen
                                && RaidTestKit.inLoad(q, Items.f_42616_) == 7
                                && RaidTestKit.trains(h).size() == trains
                                && RaidTestKit.lyingAround(h, Items.f_42616_) == 0,
                        "A train that did not come out left something: " + q.cart.state
                                + ", gen " + q.cart.gen + " (was " + gen + "), emeralds "
                                + RaidTestKit.inLoad(q, Items.f_42616_) + ", trains "
                                + RaidTestKit.trains(h).size() + " (were " + trains + ")"
                                + ", thrown " + thrown);
                RaidDirector.home(level, m);
                // Checked again 2 ticks after the second nest goes home, so that its cleanup did
                // not remove the treasure cart from the first nest.
                h.m_177306_(2L, () -> {
                    h.m_246336_(found.m_6084_() && treasure.m_6084_()
                                    && RaidTestKit.inCart(treasure, Items.f_42415_) == 1,
                            "The treasure cart went");
                    h.m_177412_();
                });
            });
        });
    }

    // Unloads a train as its chunk would: leave events for the whole tree, then the removal.
    private static void unload(ServerLevel level, CartHorse horse) {
        // The tree is copied to a list first, because removal detaches passengers and would change
        // the stream while it is being walked.
        List<Entity> tree = horse.m_20199_().toList();
        // All leave events are posted before any removal, as a chunk unload does, so the listeners
        // still see the whole train intact.
        for (Entity e : tree) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, level));
        }
        for (Entity e : tree) {
            e.m_142467_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
    }

    // Removes every cart, horse and driver in the chunk's whole column.
    private static void clearTrains(ServerLevel level, ChunkPos chunk) {
        // The box spans the chunk's full 16 by 16 area and the whole build height; the maximum
        // corners get +1 because the chunk's max block coordinate is inclusive.
        AABB column = new AABB(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45608_() + 1, level.m_151558_(), chunk.m_45609_() + 1);
        for (Entity e : level.m_6443_(Entity.class, column,
                e -> e instanceof RaidCart || e instanceof CartHorse || e instanceof CartDriver)) {
            if (e instanceof RaidCart cart) {
                // The cart is marked as leaving before it is discarded, so its removal is not
                // handled as a train that was lost or stranded.
                cart.markLeaving();
            }
            e.m_146870_();
        }
    }

    /** A train unloaded with its chunk strands its raid and, found again, is the
     *  players' treasure cart; so is the train of a nest abandoned meanwhile. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_stranded", m_177042_ = 800)
    public static void aStrandedTrainIsLeftToThePlayers(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // With no live nest bodies or raiders, only the train's own entities load or unload with
        // the chunk.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // A small out-of-sight distance keeps the owner, who stands outside the chunk, from
        // counting as watching the train there.
        SZConfig.testOutOfSight = 64;
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            // A chunk south of the arena, with a floor high in the sky for the train.
            int south = Math.max(h.m_177449_(BlockPos.f_121853_).m_123343_(), h.m_177449_(new BlockPos(15, 0, 15)).m_123343_());
            ChunkPos chunk = new ChunkPos(
                    SectionPos.m_123171_(h.m_177449_(new BlockPos(8, 0, 8)).m_123341_()),
                    SectionPos.m_123171_(south) + 1);
            // The floor sits 16 blocks below the build limit, high in the sky, so nothing on the
            // ground gets in the train's way.
            int y = level.m_151558_() - 16;
            // Entities from an earlier run would stay in this same chunk, since it is always at
            // the same offset from the arena.
            clearTrains(level, chunk); // whatever a previous test left behind
            for (int x = 1; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    level.m_7731_(new BlockPos(chunk.m_45604_() + x, y, chunk.m_45605_() + z),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            // The spot is placed in the middle of the floor, at 8.5 and 5.5 within the chunk, so
            // the train faces north and stays on the 1 to 14 floor.
            Vec3 at = new Vec3(chunk.m_45604_() + 8.5, y + 1, chunk.m_45605_() + 5.5);
            RaidSpots.TrainSpot spot = RaidTestKit.trainSpotAt(at, RaidTestKit.NORTH);
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 8, 13);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 8, 13, new UUID[]{owner.m_20148_()});
            Raid r = RaidTestKit.inCamp(h, n, t);
            skyCamp(h, n, r, at);
            // A second nest, for the train of an abandoned nest.
            Nest m = bodiesNestAt(h, -150, 0);
            Raid[] q = new Raid[1];
            CartHorse[] horse = new CartHorse[2];
            RaidCart[] cart = new RaidCart[2];
            long[] since = new long[1];

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(
                            level.m_143340_(BlockPos.m_274446_(at)) && level.m_143319_(chunk.m_45588_()),
                            "(the chunk in the sky does not tick entities yet)"))
                    .m_177562_(() -> {
                        // The owner stands outside the train's chunk.
                        h.m_246336_(owner.m_146902_().f_45579_ != chunk.f_45579_,
                                "The owner stands in the train's chunk");
                        // cartOut expects the raid's cart at least on paper, so a raid with no
                        // cart yet is promoted to PAPER first.
                        if (r.cart.state == Raid.CartState.NONE) {
                            r.cart.state = Raid.CartState.PAPER;
                        }
                        h.m_246336_(RaidBodies.cartOut(level, n, r, spot),
                                "The train did not come out in the sky: " + r.cart.state);
                        horse[0] = RaidBodies.train(level, r);
                        cart[0] = horse[0].cart();
                        RaidTestKit.load(cart[0], new ItemStack(Items.f_42415_));
                        // Hide and then show in the same tick lets the chunk drop the entity
                        // without any removal reason; this path is checked separately from a real
                        // unload.
                        RaidTestKit.hideChunk(level, chunk);
                        RaidTestKit.showChunk(level, chunk);
                        // Its chunk let go of it, with no removal reason: the raid's train is stranded.
                        h.m_246336_(
                                r.cart.state == Raid.CartState.STRANDED
                                        && horse[0].m_20148_().equals(r.cart.horse),
                                "Its chunk let go of it (no removal reason): " + r.cart.state);
                        // Tracked again, a raid step makes it the raid's train again.
                        RaidTestKit.step(h, n, level.m_46467_());
                        h.m_246336_(r.cart.state == Raid.CartState.OUT
                                        && RaidBodies.train(level, r) == horse[0],
                                "Tracked again, the train is not its raid's again: " + r.cart.state);
                        RaidTestKit.hideChunk(level, chunk);
                        // The tick of this hide becomes the since that is expected once the real
                        // unload is seen.
                        since[0] = level.m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(
                            horse[0].m_213877_() && cart[0].m_213877_(),
                            "(the train is not unloaded yet)"))
                    .m_177562_(() -> {
                        h.m_246336_(horse[0].m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                                        && level.m_8791_(horse[0].m_20148_()) == null,
                                "Not unloaded with its chunk: " + horse[0].m_146911_());
                        // A raid step leaves the unloaded train stranded.
                        RaidTestKit.step(h, n, level.m_46467_());
                        h.m_246336_(
                                r.cart.state == Raid.CartState.STRANDED && r.cart.since == since[0]
                                        && horse[0].m_20148_().equals(r.cart.horse),
                                "Unloaded with its chunk, a raid step made the train "
                                        + r.cart.state + " (since " + r.cart.since + ", was " + since[0] + ")");
                        RaidDirector.home(level, n);
                        var w = bank.wagon;
                        // lostDay is the in-game day count, game time divided by 24000.
                        h.m_246336_(w != null && !w.has && w.lostDay == level.m_46468_() / 24000
                                        && w.stranded.size() == 1
                                        // No cart lesson yet.
                                        && !Lesson.CART.in(t.lessons),
                                "The raid ended without its stranded train: the wagon "
                                        + (w != null ? w.has + ", stranded " + w.stranded.size() : null)
                                        + ", lessons " + t.lessons);
                        RaidTestKit.showChunk(level, chunk);
                    })
                    .m_177552_(() -> h.m_246336_(
                            level.m_8791_(cart[0].m_20148_()) instanceof RaidCart,
                            "(the chunk's train is not back yet)"))
                    .m_177546_(3, () -> {
                        // Found again, it is the players' treasure cart, and the nest forgets it.
                        RaidCart found = (RaidCart) level.m_8791_(cart[0].m_20148_());
                        h.m_246336_(found != null && found.m_6084_()
                                        && found.isAbandoned() && !found.isStale()
                                        && RaidTestKit.inCart(found, Items.f_42415_) == 1
                                        && bank.wagon.stranded.isEmpty(),
                                "The stranded train is not the player's treasure cart: "
                                        + (found == null ? null
                                        : "abandoned " + found.isAbandoned() + ", stale " + found.isStale()
                                        + ", diamonds " + RaidTestKit.inCart(found, Items.f_42415_)));
                        // The first treasure cart is cleared so that the second train can come out
                        // at the same spot.
                        clearTrains(level, chunk);
                        // The second nest's train, unloaded with the chunk the same way.
                        q[0] = RaidTestKit.inCamp(h, m, RaidTestKit.target(h, m, 8, 13, new UUID[]{owner.m_20148_()}));
                        skyCamp(h, m, q[0], at);
                        if (q[0].cart.state == Raid.CartState.NONE) {
                            q[0].cart.state = Raid.CartState.PAPER;
                        }
                        h.m_246336_(RaidBodies.cartOut(level, m, q[0], spot),
                                "The second train did not come out: " + q[0].cart.state);
                        horse[1] = RaidBodies.train(level, q[0]);
                        cart[1] = horse[1].cart();
                        RaidTestKit.load(cart[1], new ItemStack(Items.f_42616_, 3));
                        RaidTestKit.hideChunk(level, chunk);
                    })
                    .m_177552_(() -> h.m_246336_(
                            horse[1].m_213877_(), "(the second train is not unloaded yet)"))
                    .m_177562_(() -> {
                        // The nest is abandoned while its train is unloaded, and still remembers it.
                        NestManager.abandon(level, m, AbandonCause.HEART_BROKEN, null);
                        var w = NestManager.bank(level, m).wagon;
                        h.m_246336_(w != null && w.stranded.size() == 1,
                                "The dead nest does not remember its train out with its chunk: "
                                        + (w != null ? w.stranded.size() : null));
                        RaidTestKit.showChunk(level, chunk);
                    })
                    .m_177552_(() -> h.m_246336_(
                            level.m_8791_(cart[1].m_20148_()) instanceof RaidCart,
                            "(the second train is not back yet)"))
                    .m_177546_(3, () -> {
                        RaidCart found = (RaidCart) level.m_8791_(cart[1].m_20148_());
                        h.m_246336_(found != null && found.m_6084_()
                                        && found.isAbandoned()
                                        && RaidTestKit.inCart(found, Items.f_42616_) == 3,
                                "The abandoned nest's train out with its chunk is not a treasure cart: "
                                        + (found == null ? null
                                        : "abandoned " + found.isAbandoned() + ", stale " + found.isStale()
                                        + ", emeralds " + RaidTestKit.inCart(found, Items.f_42616_)));
                        // Trains and the floor are removed so that the next test in the same chunk
                        // starts clean.
                        clearTrains(level, chunk);
                        // Take the floor in the sky away again.
                        for (int x = 1; x <= 14; x++) {
                            for (int z = 1; z <= 14; z++) {
                                level.m_7731_(new BlockPos(chunk.m_45604_() + x, y, chunk.m_45605_() + z),
                                        Blocks.f_50016_.m_49966_(), 2);
                            }
                        }
                    })
                    .m_177543_();
        });
    }

    // Sets the raid's camp at the given spot, held there and synced with its nest.
    private static void skyCamp(GameTestHelper h, Nest n, Raid r, Vec3 at) {
        // The camp is put at the train spot so the train can come out in the sky chunk, and campAt
        // marks it as set this tick.
        r.camp = BlockPos.m_274446_(at);
        r.campSet = true;
        r.campAt = h.m_177100_().m_46467_();
        RaidTestKit.holdCamp(r);
        RaidTestKit.sync(n, r);
    }

    // ---- the cart, the paper and back ----

    /** A loaded train goes to paper when its owner moves away, with its load back in the Load, and comes out again, one generation on, when the owner returns. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_paper", m_177042_ = 600)
    public static void trainToPaperAndBack(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            Item[] load = {Items.f_41905_, Items.f_42329_, Items.f_42594_, Items.f_42647_, Items.f_41830_,
                    Items.f_41832_, Items.f_41904_, Items.f_42460_, Items.f_42461_, Items.f_42413_, Items.f_42416_,
                    Items.f_42417_, Items.f_42451_, Items.f_42534_, Items.f_42616_, Items.f_42415_, Items.f_42398_,
                    Items.f_42401_, Items.f_42402_, Items.f_42454_, Items.f_42516_, Items.f_42517_, Items.f_42500_,
                    Items.f_42412_, Items.f_42484_, Items.f_42405_, Items.f_42406_, Items.f_42410_, Items.f_42619_,
                    Items.f_42620_};
            // Thirty item kinds at 2 each make 30 stacks. A cart holds 27 of them, so 27 ride out
            // and 3 stay in the Load. On paper all 30 must be back in the Load.
            for (Item item : load) r.addLoad(new ItemStack(item, 2));
            BlockPos home = owner.m_20183_();
            final long[] gen = {0L};
            // Filled in the first step so the later steps can check that the horse, cart and
            // driver ids are all gone from the world once the train is on paper.
            final UUID[] ids = new UUID[3];   // horse, cart, driver
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.train(level, r) != null, "(the train is not out yet)"))
                    .m_177562_(() -> {
                CartHorse horse = RaidBodies.train(level, r);
                RaidCart cart = horse.cart();
                h.m_246336_(cart.used() == 27 && r.load.size() == load.length - 27 && cart.driver() != null,
                        "Out: " + cart.used() + " slots in the cart, " + r.load.size() + " stacks left in the Load");
                // The generation is recorded before the train goes to paper, so the return can be
                // checked to be exactly one generation on (gen + 1) and not a stale copy.
                gen[0] = r.cart.gen;
                ids[0] = horse.m_20148_();
                ids[1] = cart.m_20148_();
                ids[2] = cart.driver().m_20148_();
                // Thirty blocks south of home puts the owner out of range, and that is what sends
                // the train to paper. The 0.5 offsets centre the owner on the block.
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5);   // the owner away: the train goes to paper
            }).m_177552_(() -> h.m_246336_(r.cart.state == Raid.CartState.PAPER,
                    "(the train is not on paper yet: " + r.cart.state + ")")).m_177562_(() -> {
                for (UUID id : ids) h.m_246336_(level.m_8791_(id) == null, "A part of the train is still in the world");
                h.m_246336_(r.load.size() == load.length, "Its load is not back in the Load: " + r.load.size() + " stacks");
                // The saved tree is the horse, with the cart as its first passenger. The cart's
                // "Items" list must be empty because its load was moved back into the Load instead
                // of being saved with the body.
                ListTag items = r.cart.nbt.m_128437_("Passengers", 10)
                        .m_128728_(0).m_128437_("Items", 10);
                h.m_246336_(r.cart.nbt.m_128461_("id").equals("zenrovel:cart_horse") && items.isEmpty(),
                        "The paper train holds items: " + items.size());
                // Diamonds are one of the load items, so a loose diamond means the load was
                // dropped instead of being returned to the Load.
                h.m_246336_(RaidTestKit.lyingAround(h, Items.f_42415_) == 0, "Something dropped");
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            }).m_177552_(() -> h.m_246336_(RaidBodies.train(level, r) != null, "(the train is not out again)"))
                    .m_177562_(() -> {
                RaidCart cart = RaidBodies.train(level, r).cart();
                h.m_246336_(cart.used() == 27 && r.load.size() == load.length - 27,
                        "Out again: " + cart.used() + " in the cart, " + r.load.size() + " in the Load");
                // The driver must be riding the new cart itself. A driver that is merely present
                // but not seated would fail this check.
                h.m_246336_(r.cart.gen == gen[0] + 1L && cart.gen == r.cart.gen && cart.driver() != null && cart.driver().m_20202_() == cart,
                        "Generation " + r.cart.gen + " (was " + gen[0] + "), the cart's " + cart.gen + ", driver " + cart.driver());
            }).m_177543_();
        });
    }

    /** A train whose horse or driver is killed, or that is led away on a lead, is lost to its nest and stays in the world; a new wagon comes 3 nights later. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_capture", m_177042_ = 400)
    public static void aCapturedTrainStays(GameTestHelper h) {
        setup(h);
        collectorScale();
        // A lost wagon is rebuilt after 3 nights.
        SZConfig.testRaidCartRebuildNights = 3;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            ServerPlayer leader = NestTestKit.player(h, 5, 13);
            // The nests are 150 blocks apart on different axes so their raids and trains do not
            // share an area.
            Nest[] nests = {bodiesNestAt(h, 150, 0), bodiesNestAt(h, -150, 0), bodiesNestAt(h, 0, 150)};
            Raid[] raids = new Raid[3];
            NestMemory.TargetMemory[] targets = new NestMemory.TargetMemory[3];
            CartHorse[] trains = new CartHorse[3];
            for (int i = 0; i < 3; i++) {
                targets[i] = RaidTestKit.target(h, nests[i], 2, 2, new UUID[]{owner.m_20148_()});
                raids[i] = RaidTestKit.inCamp(h, nests[i], targets[i]);
                RaidTestKit.campAt(h, nests[i], raids[i], 10, 4 + 4 * i);
                RaidTestKit.holdCamp(raids[i]);
                // Each train is placed 4 blocks further along z (4, 8, 12) so that the three
                // trains do not overlap.
                trains[i] = RaidTestKit.trainOut(h, nests[i], raids[i], 9, 4 + 4 * i, RaidTestKit.WEST);
            }
            RaidCart killedHorse = trains[0].cart();
            RaidCart killedDriver = trains[1].cart();
            RaidCart led = trains[2].cart();
            // The driver is kept before the horse is killed, because after that the cart may no
            // longer point to it. The driver must then be alive and no longer riding.
            CartDriver jumped = killedHorse.driver();
            trains[0].m_6469_(level.m_269111_().m_269075_(owner), 100.0F);
            killedDriver.driver().m_6469_(level.m_269111_().m_269075_(owner), 100.0F);
            h.m_246336_(killedHorse.isAbandoned() && raids[0].cart.state == Raid.CartState.LOST
                    && jumped != null && jumped.m_6084_() && !jumped.m_20159_(),
                    "The horse killed: abandoned " + killedHorse.isAbandoned() + ", "
                            + raids[0].cart.state + ", driver off " + (jumped != null && !jumped.m_20159_()));
            h.m_246336_(killedDriver.isAbandoned() && raids[1].cart.state == Raid.CartState.LOST,
                    "The driver killed: " + raids[1].cart.state);
            // A train on a lead when its raid ends is abandoned with its load, and the raid's cart is lost with a lesson.
            Nest ending = bodiesNestAt(h, 0, -150);
            NestMemory.TargetMemory endingTarget = RaidTestKit.target(h, ending, 2, 2, new UUID[]{owner.m_20148_()});
            Raid endingRaid = RaidTestKit.inCamp(h, ending, endingTarget);
            RaidTestKit.campAt(h, ending, endingRaid, 3, 9);
            RaidTestKit.holdCamp(endingRaid);
            CartHorse onLead = RaidTestKit.trainOut(h, ending, endingRaid, 3, 6, RaidTestKit.NORTH);
            RaidCart held = onLead.cart();
            RaidTestKit.load(held, new ItemStack(Items.f_42415_, 2));
            onLead.m_21463_(leader, true);
            // The raid is ended while the train is still on the lead. The cart must stay in the
            // world with its 2 diamonds and belong to nobody. The wagon must be lost with no
            // stranded entries, and the target must learn the CART lesson.
            RaidDirector.home(level, ending);
            Wagon endingWagon = NestManager.bank(level, ending).wagon;
            h.m_246336_(NestManager.bank(level, ending).raid == null && held.isAbandoned() && !held.isRaids()
                    && onLead.cart() == held && RaidTestKit.inCart(held, Items.f_42415_) == 2
                    && endingRaid.cart.state == Raid.CartState.LOST,
                    "A train on a lead when its raid ended is not the player's: abandoned " + held.isAbandoned()
                            + ", " + endingRaid.cart.state + ", diamonds in it " + RaidTestKit.inCart(held, Items.f_42415_));
            h.m_246336_(endingWagon != null && endingWagon.stranded.isEmpty() && !endingWagon.has
                    && Lesson.CART.in(endingTarget.lessons),
                    "A train on a lead when its raid ended: stranded " + (endingWagon != null ? endingWagon.stranded.size() : -1)
                            + ", the wagon " + (endingWagon != null && endingWagon.has) + ", lessons " + endingTarget.lessons);
            trains[2].m_21463_(leader, true);
            // The train on the lead is still the raid's after 50 ticks, then it is captured.
            h.m_177425_().m_177544_(50)
                    .m_177562_(() -> h.m_246336_(led.isRaids() && raids[2].cart.state == Raid.CartState.OUT
                    && trains[2].m_21523_(), "Captured too soon, or the lead broke: " + raids[2].cart.state))
                    .m_177552_(() -> h.m_246336_(led.isAbandoned(), "(not captured yet)")).m_177562_(() -> {
                h.m_246336_(raids[2].cart.state == Raid.CartState.LOST && led.driver() == null && trains[2].cart() == led,
                        "Led away: " + raids[2].cart.state + ", the driver " + led.driver()
                                + ", the cart on the horse " + (trains[2].cart() == led));
                // Both players move 40 blocks away so that, when the nests are stepped, a train
                // that is still tied to a raid would go to paper. The check that follows requires
                // the captured carts to stay alive.
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);
                leader.m_6027_(leader.m_20185_(), leader.m_20186_(), leader.m_20189_() + 40.0);
                for (int i = 0; i < 3; i++) RaidTestKit.step(h, nests[i], level.m_46467_());
                h.m_246336_(killedHorse.m_6084_() && killedDriver.m_6084_() && led.m_6084_(),
                        "A captured cart went to paper");
                // The day number is the game time divided by 24000. Each lost wagon must record
                // this same day.
                long day = level.m_46468_() / 24000L;
                // Each nest's wagon is lost on the day of the capture.
                for (int i = 0; i < 3; i++) {
                    RaidDirector.home(level, nests[i]);
                    Wagon w = NestManager.bank(level, nests[i]).wagon;
                    h.m_246336_(w != null && !w.has && w.nbt == null && w.lostDay == day && Lesson.CART.in(targets[i].lessons),
                            "Nest " + i + "'s wagon is not lost: " + (w != null ? w.has + " day " + w.lostDay : null) + ", lessons " + targets[i].lessons);
                }
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 40.0);
                // The next raid right away gets no cart.
                Raid next = RaidTestKit.paperRaid(h, nests[0], targets[0]);
                h.m_246336_(next.cart.state == Raid.CartState.NONE,
                        "A cart the night after it was lost: " + next.cart.state);
                RaidDirector.home(level, nests[0]);
                // Three nights on, a raid gets a new wagon.
                level.m_8615_(level.m_46468_() + 72000L);
                try {
                    Raid later = RaidTestKit.paperRaid(h, nests[0], targets[0]);
                    // A rebuilt wagon starts on paper with no saved body, so a fresh train is
                    // built for it.
                    h.m_246336_(later.cart.state == Raid.CartState.PAPER && later.cart.nbt == null,
                            "No new wagon 3 nights later: " + later.cart.state);
                    RaidDirector.home(level, nests[0]);
                } finally {
                    level.m_8615_(level.m_46468_() - 72000L);
                }
            }).m_177543_();
        });
    }

    /** A cold raid nest at an offset, with two sleeping foragers. */
    private static Nest bodiesNestAt(GameTestHelper h, int dx, int dz) {
        Nest n = RaidTestKit.raidNest(h, dx, dz, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    /**
     * Home again: the cart is emptied into the treasury one stack every 10 ticks with a chest sound for each,
     * what does not fit goes into the stable, and once no player is near the train goes into the stable too.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_unload", m_177042_ = 600)
    public static void cartUnloadsIntoTheTreasury(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        Nest mini = NestTestKit.hotMini(h, 3);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A paper train coming home to a cold nest.
            Nest cold = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank coldBank = NestManager.bank(level, cold);
            Raid p = RaidTestKit.paperRaid(h, cold, RaidTestKit.target(h, cold,
                    h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200),
                    new UUID[]{RaidTestKit.absent(h, h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200))}));
            CompoundTag train = new CompoundTag();
            RaidTestKit.trainTree(h, 7, 7, RaidTestKit.WEST, cold.id, p.id, 1L)
                    .m_20086_(train);
            long now = level.m_46467_();
            p.stage = RaidStage.RETURN;
            p.cart.state = Raid.CartState.PAPER;
            p.cart.nbt = train;
            // The return is backdated by 10000 ticks so that a single step finds the paper train
            // already home.
            p.back = now - 10000L;
            p.backFrom = p.camp;
            RaidTestKit.sync(cold, p);
            p.addLoad(new ItemStack(Items.f_42415_));
            // One diamond plus 70 full stacks is more than the cart holds. The step must put part
            // of it into the inbox, made available immediately, and the rest into the stable's
            // wagon load.
            for (int i = 0; i < 70; i++) p.addLoad(new ItemStack(Items.f_42594_, 64));
            RaidTestKit.step(h, cold, now);
            h.m_246336_(coldBank.raid == null && !coldBank.inbox.isEmpty()
                    && coldBank.inbox.stream().allMatch(e -> e.availableAt() == now)
                    && coldBank.wagon != null && !coldBank.wagon.load.isEmpty()
                    && coldBank.wagon.has && coldBank.wagon.nbt != null,
                    "Home on paper: the raid " + coldBank.raid + ", inbox " + coldBank.inbox.size()
                            + ", stable " + (coldBank.wagon != null ? coldBank.wagon.load.size() : -1));
            NestBank bank = NestManager.bank(level, mini);
            NestLayout layout = NestManager.layout(mini);
            // The mini nest is given zombies so that it has bodies to carry out the unloading.
            mini.virtual.put("minecraft:zombie#normal", 4);   // the nest's bodies
            ServerPlayer watcher = NestTestKit.player(h, 2, 13);
            Raid r = RaidTestKit.paperRaid(h, mini, RaidTestKit.target(h, mini,
                    h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200),
                    new UUID[]{RaidTestKit.absent(h, h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200))}));
            r.stage = RaidStage.RETURN;
            r.from = h.m_177449_(new BlockPos(2, 2, 8));
            r.back = level.m_46467_();
            r.backFrom = r.from;
            RaidTestKit.sync(mini, r);
            CartHorse horse = RaidTestKit.trainOut(h, mini, r, 2, 8, RaidTestKit.SOUTH);
            RaidCart cart = horse.cart();
            ItemStack[] sent = {new ItemStack(Items.f_42415_), new ItemStack(Items.f_42416_, 20),
                    new ItemStack(Items.f_42417_, 10), new ItemStack(Items.f_42616_, 5),
                    new ItemStack(Items.f_42594_, 64), new ItemStack(Items.f_42406_, 16)};
            RaidTestKit.load(cart, sent);
            // The inbox filled to 62 stacks and only 2 free slots left in the treasury's chests.
            while (bank.inbox.size() < 62) Treasury.intoInbox(level, mini, new ItemStack(Items.f_41905_, 64), 0L);
            int free = 2;
            for (BlockPos chest : NestTestKit.allChests(layout)) {
                if (level.m_7702_(chest) instanceof ChestBlockEntity c)
                    for (int i = 0; i < c.m_6643_(); i++)
                        if (free > 0) free--;
                        else c.m_6836_(i, new ItemStack(Items.f_41905_, 64));
            }
            // Watched every tick: the moment each stack left the cart, and each chest sound at the cart.
            List<Long> unloadedAt = new ArrayList<>();
            // The cart's slot count is tracked tick by tick. Each drop in the count is logged as
            // one stack leaving at that tick, so several slots emptied at once would show up as
            // repeated times and break the 10-tick spacing check.
            final int[] used = {cart.used()};
            List<Long> sounds = new ArrayList<>();
            Consumer<PlayLevelSoundEvent.AtPosition> listener = e -> {
                // Only chest sounds within 1 block of the cart are counted, since the squared
                // distance must be under 1.0. Chest sounds elsewhere in the nest are ignored.
                if (e.getSound() != null && e.getSound().m_203334_() == SoundEvents.f_11747_
                        && e.getPosition().m_82557_(cart.m_20182_()) < 1.0) sounds.add(level.m_46467_());
            };
            // The listener is registered at the lowest priority and does not receive cancelled
            // events. It is removed once unloading ends, so it does not keep counting into later
            // tests.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlayLevelSoundEvent.AtPosition.class, listener);
            h.m_177423_(() -> {
                if (cart.m_6084_() && cart.used() < used[0]) {
                    for (int i = cart.used(); i < used[0]; i++) unloadedAt.add(level.m_46467_());
                    used[0] = cart.used();
                }
            });
            RaidView view = RaidDirector.view(mini.id, r.id);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(view != null && view.unloaded,
                    "(not unloaded yet: " + cart.used() + " slots left)")).m_177562_(() -> {
                MinecraftForge.EVENT_BUS.unregister(listener);
                h.m_246336_(unloadedAt.size() == sent.length && cart.m_7983_(),
                        "Unloaded " + unloadedAt.size() + " of " + sent.length);
                // Neighbouring unload times must differ by exactly 10 ticks. For example, times of
                // 100, 110 and 120 pass, but 100, 110 and 125 fail.
                for (int i = 1; i < unloadedAt.size(); i++)
                    h.m_246336_(unloadedAt.get(i) - unloadedAt.get(i - 1) == 10L,
                            "Not one stack every 10 ticks: " + unloadedAt);
                h.m_246336_(sounds.size() == sent.length, "Chest sounds: " + sounds.size());
                for (ItemStack s : sent) {
                    // Each kind must be found in full across the treasury, inbox and stable, so no
                    // part of a stack is lost, whichever of them it ended up in.
                    int found = somewhere(level, mini, layout, s.m_41720_());
                    h.m_246336_(found == s.m_41613_(),
                            s.m_41720_() + ": " + s.m_41613_() + " sent, " + found + " arrived");
                }
                // The raid must still be open here, because the watcher is within 32 blocks and
                // the train is not allowed into the stable while a player is near.
                h.m_246336_(bank.wagon != null && !bank.wagon.load.isEmpty() && bank.raid != null,
                        "Nothing went into the stable, or the raid ended with a player within 32");
                // The watcher leaves, so the train can go into the stable.
                watcher.m_6027_(watcher.m_20185_(), watcher.m_20186_(), watcher.m_20189_() + 40.0);
            }).m_177552_(() -> h.m_246336_(bank.raid == null, "(the train is not in the stable yet)"))
                    .m_177562_(() -> h.m_246336_(!horse.m_6084_() && bank.wagon.has && bank.wagon.nbt != null,
                    "The train is not in the stable")).m_177543_();
        });
    }

    /**
     * The train is minted once, at the camp, not at the muster; the next raid takes it
     * from the stable rather than a new one. A lost wagon is laid down again some nights on.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_wagon", m_177042_ = 800)
    public static void wagonIsMintedOnceAndRebuilt(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // A rebuild period of three nights, matching the clock jump further down.
        SZConfig.testRaidCartRebuildNights = 3;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            List<String> made = new ArrayList<>();
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> {
                if (e.getEntity() instanceof CartHorse || e.getEntity() instanceof CartDriver) {
                    // Each record is the entity type plus " NOT TICKING" when it spawned where
                    // entities do not tick. The camp check looks for the "NOT" in that text.
                    made.add(e.getEntity().m_6095_().m_20675_()
                            + (NestAccess.entityTicking(level, net.minecraft.core.BlockPos.m_274561_(
                            e.getX(), e.getY(), e.getZ())) ? "" : " NOT TICKING"));
                }
            };
            // Registered at HIGHEST priority with cancelled events skipped. Every driver and horse
            // spawn that goes ahead is recorded before any other handler acts on it.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    MobSpawnEvent.FinalizeSpawn.class, listener);

            Raid r = RaidTestKit.paperRaid(h, n, t);
            // A paper raid must hold no NBT, must have spawned no driver or horse, and must have
            // no train in the world. The train may only come into being at the camp.
            h.m_246336_(r.cart.state == Raid.CartState.PAPER && r.cart.nbt == null && made.isEmpty()
                    && RaidTestKit.trains(h).isEmpty(), "The muster made a train: " + r.cart.state + " " + made);

            r.depart = level.m_46467_();
            RaidTestKit.step(h, n, r.depart);
            RaidTestKit.holdCamp(r);
            // The second raid is stored in an array because the later steps are lambdas. They
            // cannot assign to a local variable.
            Raid[] second = new Raid[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(r.campSet && RaidBodies.train(level, r) != null,
                    "(the train has not come out at the camp yet)")).m_177562_(() -> {
                // Minted once, at the camp: driver and horse.
                h.m_246336_(made.size() == 2 && made.stream().noneMatch(s -> s.contains("NOT"))
                                && r.cart.nbt == null && r.cart.state == Raid.CartState.OUT,
                        "Minted at the camp: " + made);
                RaidDirector.home(level, n);
                // Going home stores the train in the stable wagon as NBT and removes it from the
                // world.
                h.m_246336_(bank.wagon != null && bank.wagon.has && bank.wagon.nbt != null
                                && RaidTestKit.trains(h).isEmpty(),
                        "The train is not in the stable");

                // The next raid takes the stable's train.
                made.clear();
                second[0] = RaidTestKit.paperRaid(h, n, t);
                // Taking the stable's train moves its NBT into the raid and clears has. A third
                // raid could not take the same train.
                h.m_246336_(second[0].cart.nbt != null && !bank.wagon.has,
                        "The next raid did not take the stable's train");
                second[0].depart = level.m_46467_();
                RaidTestKit.step(h, n, second[0].depart);
                RaidTestKit.holdCamp(second[0]);
            }).m_177552_(() -> h.m_246336_(second[0].campSet && RaidBodies.train(level, second[0]) != null,
                    "(the train is not out again)")).m_177562_(() -> {
                // Out again from the stable: nothing new is made.
                h.m_246336_(made.isEmpty(), "The stable's train was made anew: " + made);
                RaidDirector.home(level, n);

                // Another nest has no wagon of its own, and a raid that never camped
                // makes no train either.
                Nest other = bodiesNestAt(h, -150, 0);
                Raid p = RaidTestKit.paperRaid(h, other,
                        RaidTestKit.target(h, other, 3, 7, new UUID[]{owner.m_20148_()}));
                h.m_246336_(p.cart.state == Raid.CartState.PAPER,
                        "The other nest takes no wagon: " + p.cart.state);
                RaidDirector.home(level, other);
                Wagon w = NestManager.bank(level, other).wagon;
                // The other nest may have no wagon at all, or one with no NBT. Either is accepted,
                // as long as nothing spawned.
                h.m_246336_(made.isEmpty() && (w == null || w.nbt == null),
                        "A raid that never camped made a train: " + made);

                // The night the wagon is lost, a raid goes out without one.
                long day = level.m_46468_() / 24_000L;
                // Three fields are cleared together: lostDay, has and nbt. Clearing only some of
                // them could still leave the nest holding a wagon, and the raid below would not
                // come out NONE.
                bank.wagon.lostDay = day;
                bank.wagon.has = false;
                bank.wagon.nbt = null;
                Raid none = RaidTestKit.paperRaid(h, n, t);
                h.m_246336_(none.cart.state == Raid.CartState.NONE,
                        "A wagon the night it was lost: " + none.cart.state);
                RaidDirector.home(level, n);

                // Three nights on, a new wagon is laid down on paper.
                level.m_8615_(level.m_46468_() + 72_000L);
                try {
                    Raid again = RaidTestKit.paperRaid(h, n, t);
                    h.m_246336_(again.cart.state == Raid.CartState.PAPER && again.cart.nbt == null,
                            "No new wagon 3 nights on: " + again.cart.state);
                    RaidDirector.home(level, n);
                } finally {
                    // Put the clock back and drop the spawn listener.
                    level.m_8615_(level.m_46468_() - 72_000L);
                    MinecraftForge.EVENT_BUS.unregister(listener);
                }
            }).m_177543_();
        });
    }

    /**
     * A train stuck where the owner can see it is abandoned and its raid's cart is lost.
     * Stuck with nobody near, the train goes back on paper.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_stuck", m_177042_ = 500)
    public static void aStuckCartInSightIsAbandoned(GameTestHelper h) {
        setup(h);
        collectorScale();
        // 100 ticks without progress counts as stuck, well inside the 500-tick limit.
        SZConfig.testRaidCartStuck = 100;   // ticks

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            // Two walls, three blocks high, along x 10 and z 10.
            for (int x = 10; x <= 14; x++) {
                for (int z = 10; z <= 14; z++) {
                    if (x == 10 || z == 10) {
                        for (int y = 2; y <= 4; y++) {
                            level.m_7731_(h.m_177449_(new net.minecraft.core.BlockPos(x, y, z)),
                                    Blocks.f_50058_.m_49966_(), 2);
                        }
                    }
                }
            }
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            RaidTestKit.holdCamp(r);
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 6, 4, RaidTestKit.WEST);
            RaidCart cart = horse.cart();

            // A second nest, far off, for the train that nobody sees.
            Nest m = bodiesNestAt(h, -150, 0);
            Raid q = RaidTestKit.inCamp(h, m, RaidTestKit.target(h, m, 2, 2, new UUID[]{owner.m_20148_()}));

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(cart.isAbandoned(),
                    "(not abandoned yet: at " + RaidTestKit.rel(h, horse.m_20183_()) + ")")).m_177562_(() -> {
                // Stuck in sight: the cart is lost and the driver is off it.
                h.m_246336_(r.cart.state == Raid.CartState.LOST && cart.driver() == null,
                        "Stuck in sight: " + r.cart.state);

                // The other train, with the owner moved away, goes back on paper.
                RaidTestKit.campAt(h, m, q, 12, 12);
                RaidTestKit.holdCamp(q);
                CartHorse unseen = RaidTestKit.trainOut(h, m, q, 6, 9, RaidTestKit.WEST);
                // Moving the owner 40 blocks along z puts nobody near the second train.
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() + 40.0);
                RaidTestKit.step(h, m, level.m_46467_());
                // Going back on paper removes the horse and unlinks it from its cart.
                h.m_246336_(q.cart.state == Raid.CartState.PAPER
                                && !unseen.m_6084_() && unseen.cart() == null,
                        "Stuck with nobody near: " + q.cart.state);
            }).m_177543_();
        });
    }

    /**
     * A train at the edge of the ticking area waits there rather than being taken as stuck,
     * and drives on, still its raid's, once the ground ahead ticks again.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_edge", m_177042_ = 800)
    public static void aTrainWaitsAtTheTickingEdge(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // No live nest bodies or raiders, so only the train moves in this test.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        // Out-of-sight range 64 blocks; the owner stands nearby, so the train counts as seen.
        SZConfig.testOutOfSight = 64;
        // A train that stands still for 100 ticks counts as stuck. The 300-tick wait is well past
        // that, so waiting must not be taken as stuck.
        SZConfig.testRaidCartStuck = 100;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The train starts here, heading south; the edge is 8 blocks ahead.
            Vec3 at = Vec3.m_82539_(h.m_177449_(new net.minecraft.core.BlockPos(8, 2, 9)));
            // Plus z is south, so this is the block 8 ahead of the train along its heading.
            BlockPos ahead = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_ + 8.0);
            // The chunk that holds the test's origin block. The load checks are centred on it.
            ChunkPos origin = new ChunkPos(h.m_177449_(net.minecraft.core.BlockPos.f_121853_));
            Nest[] n = new Nest[1];
            Raid[] r = new Raid[1];
            CartHorse[] horse = new CartHorse[1];
            List<ChunkPos> edge = new ArrayList<>();
            double[] startZ = new double[1];
            long[] from = new long[1];

            h.m_177425_().m_177552_(() -> {
                // The window runs from chunk −3 to +5 on both axes around the origin, covering the
                // test area. Until every chunk in it exists, the setup would act on missing
                // ground.
                for (int x = origin.f_45578_ - 3; x <= origin.f_45578_ + 5; x++) {
                    for (int z = origin.f_45579_ - 3; z <= origin.f_45579_ + 5; z++) {
                        h.m_246336_(level.m_7726_().m_7131_(x, z) != null,
                                "(the batch's chunks are still loading)");
                    }
                }
                // The 3×3 chunks around the point ahead must be entity-ticking before the train is
                // placed. That way, only the row hidden later is what stops the train.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        h.m_246336_(level.m_143340_(ahead.m_7918_(dx * 16, 0, dz * 16)),
                                "(the ground 8 blocks ahead does not tick yet)");
                    }
                }
            }).m_177562_(() -> {
                n[0] = bodiesNest(h);
                ServerPlayer owner = RaidTestKit.owner(h, 12, 13);
                r[0] = RaidTestKit.inCamp(h, n[0],
                        RaidTestKit.target(h, n[0], 12, 13, new UUID[]{owner.m_20148_()}));
                RaidTestKit.campAt(h, n[0], r[0], 8, 9);
                RaidTestKit.holdCamp(r[0]);
                horse[0] = RaidTestKit.trainOut(h, n[0], r[0], 8, 9, RaidTestKit.SOUTH);
                RaidCart cart = horse[0].cart();
                long now = level.m_46467_();
                // On the way home.
                r[0].stage = RaidStage.RETURN;
                r[0].since = now;
                // The raid's from point lies far south, so the way home runs through the hidden
                // row.
                r[0].from = h.m_177449_(new net.minecraft.core.BlockPos(8, 2, 150));
                r[0].back = now;
                r[0].backFrom = horse[0].m_20183_();
                // Copies the edited raid fields into what the nest's director uses.
                RaidTestKit.sync(n[0], r[0]);

                // The chunk row 8 blocks ahead, 28 blocks to either side, is to stop ticking.
                int row = SectionPos.m_123171_(ahead.m_123343_());
                // The chunks covering 28 blocks either side of the train on x all stop ticking.
                // The train cannot find ticking ground ahead by turning aside.
                for (int cx = SectionPos.m_123171_(Mth.m_14107_(at.f_82479_ - 28.0));
                     cx <= SectionPos.m_123171_(Mth.m_14107_(at.f_82479_ + 28.0)); cx++) {
                    edge.add(new ChunkPos(cx, row));
                }
                // The row must hold neither the owner nor the train.
                h.m_246336_(owner.m_146902_().f_45579_ != row && horse[0].m_146902_().f_45579_ != row
                                && cart.m_146902_().f_45579_ != row,
                        "The row to let go of holds the owner or the train");
                edge.forEach(c -> RaidTestKit.hideChunk(level, c));

                startZ[0] = horse[0].m_20189_();
                from[0] = level.m_46467_();
            }).m_177559_(300, () -> {
                // 300 ticks at the edge, and still the raid's train.
                RaidCart cart = horse[0].cart();
                h.m_246336_(r[0].cart.state == Raid.CartState.OUT && cart != null && cart.isRaids()
                                && horse[0].m_6084_(),
                        "The train waiting at the edge of what ticks was taken as stuck: "
                                + r[0].cart.state
                                + ", abandoned " + (cart != null && cart.isAbandoned()));
                // The haul goal is only required once at least 5 ticks have passed since the row
                // was hidden.
                h.m_246336_(level.m_46467_() - from[0] < 5L
                                || horse[0].f_21345_.m_25386_()
                                .anyMatch(g -> g.m_26015_() instanceof HaulGoal),
                        "The horse does not haul");
            }).m_177562_(() -> {
                // With no ground ahead ticking, it has not gone on.
                h.m_246336_(Math.abs(horse[0].m_20189_() - startZ[0]) < 2.0,
                        "It went on with no ground ahead ticking: " + (horse[0].m_20189_() - startZ[0])
                                + " blocks");
                // Let the row tick again.
                edge.forEach(c -> RaidTestKit.showChunk(level, c));
            }).m_177552_(() -> h.m_246336_(horse[0].m_20189_() > startZ[0] + 2.0,
                    "(the ground ahead ticks again, and it does not go on: "
                            + (horse[0].m_20189_() - startZ[0]) + " blocks)")).m_177562_(() -> {
                // Driving on, it is still its raid's train.
                h.m_246336_(r[0].cart.state == Raid.CartState.OUT && horse[0].cart() != null
                                && horse[0].cart().isRaids(),
                        "Driving on, it is not its raid's: " + r[0].cart.state);
                // Sends the train home, so it is not left in the world for later tests.
                RaidDirector.home(level, n[0]);
            }).m_177543_();
        });
    }

    /**
     * A train driving home loads no chunks on the way, and once nobody is near it goes
     * back on paper.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_walk_chunks", m_177042_ = 500)
    public static void cartDrivesHomeWithoutLoadingChunks(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            // Keep the nest faulted while the train drives; cleared at the end.
            n.faultUntil = Long.MAX_VALUE / 4;
            r.stage = RaidStage.RETURN;
            r.back = level.m_46467_();
            r.backFrom = h.m_177449_(new net.minecraft.core.BlockPos(4, 2, 7));
            RaidTestKit.sync(n, r);
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 4, 7, RaidTestKit.EAST);

            // The haul goal must walk without loading chunks.
            for (var w : horse.f_21345_.m_148105_()) {
                if (w.m_26015_() instanceof HaulGoal goal) {
                    // The haul goal's trek must be in no-load mode. Otherwise driving home would
                    // pull chunks in.
                    h.m_246336_(goal.trek().noLoad(), "HaulGoal walks in the default (loading) mode");
                }
            }
            double fromX = horse.m_20185_();
            List<String> loads = new ArrayList<>();
            Consumer<ChunkEvent.Load> listener = e -> {
                // Only loads in this level are recorded; other dimensions do not count.
                if (e.getLevel() == level) loads.add(e.getChunk().m_7697_().toString());
            };
            // Wait for the test area's own chunks before listening for loads.
            ChunkPos origin = new ChunkPos(h.m_177449_(net.minecraft.core.BlockPos.f_121853_));
            // The test area's own chunks must finish loading before the listener is added, so
            // their loading is not counted as the train's.
            h.m_177425_().m_177552_(() -> {
                for (int x = origin.f_45578_ - 3; x <= origin.f_45578_ + 5; x++) {
                    for (int z = origin.f_45579_ - 3; z <= origin.f_45579_ + 5; z++) {
                        h.m_246336_(level.m_7726_().m_7131_(x, z) != null,
                                "(the batch's chunks are still loading)");
                    }
                }
            }).m_177562_(() -> MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    ChunkEvent.Load.class, listener))
                    .m_177559_(300, () -> {
                // 300 ticks of driving home, still in the ticking area.
                h.m_246336_(NestAccess.entityTicking(level, horse.m_20183_()),
                        "The train left the ticking area");
            }).m_177562_(() -> {
                // The listener is dropped before the assertions, so a failure does not leave it
                // registered.
                MinecraftForge.EVENT_BUS.unregister(listener);
                n.faultUntil = 0L;
                h.m_246336_(loads.isEmpty(), "A chunk was loaded while the train drove: " + loads);
                // It drove toward the nest, hauling.
                h.m_246336_(horse.m_20185_() > fromX + 3.0
                                && horse.f_21345_.m_25386_()
                                .anyMatch(g -> g.m_26015_() instanceof HaulGoal),
                        "The train did not drive toward the nest: " + (horse.m_20185_() - fromX) + " blocks");

                // With nobody near, a step puts the train back on paper.
                RaidTestKit.step(h, n, level.m_46467_());
                // Only the cart goes back on paper; the raid stays in RETURN.
                h.m_246336_(r.cart.state == Raid.CartState.PAPER && !horse.m_6084_()
                                && r.stage == RaidStage.RETURN,
                        "Unseen, the train is not on paper: " + r.cart.state + " " + r.stage);
            }).m_177543_();
        });
    }

    /**
     * When its nest is abandoned, the train's cart becomes the player's with its load in it,
     * while the raid's load and the stable wagon's go to the nest's inbox.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_abandon", m_177042_ = 300)
    public static void abandonedNestDeliversItsCartLoad(GameTestHelper h) {
        setup(h);
        collectorScale();

        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestWorldData data = NestManager.data(level);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Nest n = bodiesNestAt(h, 0, 0);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);
            CartHorse horse = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.WEST);
            RaidCart cart = horse.cart();
            CartDriver driver = cart.driver();
            // The cart holds one of one item and ten of another, and the assertions below check
            // both counts.
            RaidTestKit.load(cart, new ItemStack(Items.f_42415_), new ItemStack(Items.f_42417_, 10));
            r.addLoad(new ItemStack(Items.f_42616_, 5));
            // A stable wagon with a load of its own.
            bank.wagon = new Wagon();
            bank.wagon.add(new ItemStack(Items.f_42416_, 30), 0L);

            // Abandonment is run with a null final argument, straight from the test.
            NestManager.abandon(level, n, AbandonCause.HEART_BROKEN, null);
            // The driver must exist but no longer be riding. The cart keeps exactly the load put
            // in it.
            h.m_246336_(cart.isAbandoned() && driver != null && !driver.m_20159_()
                            && RaidTestKit.inCart(cart, Items.f_42415_) == 1
                            && RaidTestKit.inCart(cart, Items.f_42417_) == 10,
                    "The abandoned nest's train is not the player's: abandoned "
                            + cart.isAbandoned());
            h.m_246336_(bank.raid == null, "The raid is not over");
            // The raid's load and the wagon's end up in the inbox.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(inInbox(bank, Items.f_42616_) == 5
                            && inInbox(bank, Items.f_42416_) == 30 && bank.wagon.load.isEmpty(),
                    "(not in the inbox yet: emerald " + inInbox(bank, Items.f_42616_)
                            + ", iron " + inInbox(bank, Items.f_42416_) + ")")).m_177544_(40).m_177562_(() -> {
                // 40 ticks on, the nest is still there and the players' cart keeps its load.
                h.m_246336_(data.nests.contains(n), "The nest went with loot in its inbox");
                h.m_246336_(cart.m_6084_() && RaidTestKit.inCart(cart, Items.f_42415_) == 1,
                        "The players' cart was taken away");
            }).m_177543_();
        });
    }

    /**
     * Sums the stack counts of every inbox entry of this item; an empty inbox gives 0.
     */
    private static int inInbox(NestBank bank, Item item) {
        return bank.inbox.stream().filter(e -> e.item().m_150930_(item)).mapToInt(e -> e.item().m_41613_()).sum();
    }

    /** With raids.cart off, a raid goes out and brings its loot home without a wagon. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_off", m_177042_ = 700)
    public static void cartOffRaidsWithoutACart(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidCart = false;
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            var n = bodiesNest(h);
            var bank = NestManager.bank(level, n);
            var owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            var r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // With the cart off, there is no wagon in the raid or the bank, and no GUARD role
            // among the members or the reserve.
            h.m_246336_(r.cart.state == Raid.CartState.NONE && bank.wagon == null
                    && r.members.stream().noneMatch(m -> m.role() == RaidRole.GUARD)
                    && r.reserve.stream().noneMatch(k -> k.role() == RaidRole.GUARD),
                    "raids.cart off: a wagon or cart guards went: " + r.cart.state);
            BlockPos home = owner.m_20183_();
            GrieferZombie[] thief = new GrieferZombie[1];
            // The test waits until all four of the party are live in the world before the assault
            // starts.
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                        "(waiting for the party)"))
                    .m_177562_(() -> {
                h.m_246336_(RaidTestKit.trains(h).isEmpty(),
                        "A train came out with raids.cart off");
                RaidTestKit.assault(h, n, r);
                thief[0] = RaidTestKit.member(h, n, r,
                        h.m_177168_(ModEntities.GRIEFER.get(), 13, 2, 3),
                        RaidRole.THIEF);
                thief[0].m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            }).m_177552_(() -> h.m_246336_(
                    thief[0].m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.0,
                    "(the thief is not at the camp yet)")).m_177562_(() -> {
                RaidDirector.stop(level, n);
                // Puts the owner 40 blocks away along z from the spot where the owner started.
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 40.5);
                // Two steps at the current tick let the stopped raid gather its bodies back.
                RaidTestKit.step(h, n, level.m_46467_());
                RaidTestKit.step(h, n, level.m_46467_());
                // The thief's body must be gone from the level, and its one diamond must now be in
                // the raid's load.
                h.m_246336_(level.m_8791_(thief[0].m_20148_()) == null
                        && RaidTestKit.inLoad(r, Items.f_42415_) == 1,
                        "The diamond did not go home in the Load: " + r.load);
                // After coming home there must still be no wagon and no train, because no cart
                // ever went out.
                RaidDirector.home(level, n);
                h.m_246336_(bank.raid == null && bank.wagon == null
                        && RaidTestKit.trains(h).isEmpty(),
                        "A wagon after a raid with raids.cart off");
            }).m_177543_();
        });
    }

    // ==== The whole-raid end-to-end at arena scale ============================

    private static final Item[] E2E_LOOT = {
            Items.f_42415_, Items.f_42416_, Items.f_42417_, Items.f_42616_};
    /**
     * These counts line up by index with E2E_LOOT, for 31 items in all.
     */
    private static final int[] E2E_COUNTS = {2, 16, 8, 5};

    /** One raid from the start command to the loot in the inbox, with the loot counted at every step. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_e2e", m_177042_ = 3000)
    public static void aWholeRaidNightAtArenaScale(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // The owner is later moved 40 blocks away. That is beyond this out-of-sight value of 20,
        // and the test then expects the return to run as paper.
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidMinParty = 6;
        // The stall limit lets the raid end by itself. The check further down expects
        // RaidEnd.STALL.
        SZConfig.testRaidStall = 600;
        // With chest breaking off, the chest stays in place and the loot has to be taken out of
        // it, so e2eInChest can count it down to 0.
        SZConfig.testGrieferBreaksChests = false;

        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();

            // The hut, two blocks beside it cleared, and the loot in its chest.
            RaidTestKit.hut(h, 3, 3);
            // Clears two blocks beside the hut. Flag 2 sends the change to clients without
            // neighbour updates.
            level.m_7731_(h.m_177449_(new BlockPos(4, 2, 3)), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(h.m_177449_(new BlockPos(4, 3, 3)), Blocks.f_50016_.m_49966_(), 2);
            var chest = RaidTestKit.chest(h, 3, 3, ItemStack.f_41583_);
            if (level.m_7702_(chest) instanceof ChestBlockEntity box) {
                for (int i = 0; i < E2E_LOOT.length; i++) {
                    box.m_6836_(i, new ItemStack(E2E_LOOT[i], E2E_COUNTS[i]));
                }
            }
            // A stone wall along z 9.
            for (int x = 5; x <= 14; x++) {
                for (int y = 2; y <= 4; y++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, y, 9)),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
            var owner = RaidTestKit.owner(h, 3, 13);

            // The owner's respawn point is the hut, and the nest is founded far to the east.
            var hut = h.m_177449_(new BlockPos(3, 2, 3));
            NestManager.data(level).homes.respawn(
                    owner.m_20148_(), hut, level.m_46468_() / 24000L);
            RaidTestKit.livesHere(owner, hut);
            var n = NestManager.found(level, MiniPlan.at(
                    h.m_177449_(new BlockPos(154, 2, 7)), Direction.EAST, 42L), FoundReason.TEST);
            NestTestKit.plannedTo(n, 2);
            n.state = NestState.ACTIVE;
            NestTestKit.forceTemp(n, NestTemp.COLD);
            n.virtual.clear();
            // One Collector in the virtual reserve.
            n.virtual.put("zenrovel:collector#-", 1);
            var bank = NestManager.bank(level, n);

            // Four sleeping foragers and a banked Griefer.
            for (int i = 0; i < 4; i++) {
                NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            }
            // This Griefer is linked as THIEF and banked, so the raid has to take it back out of
            // the bank.
            var sleepy = h.m_177168_(ModEntities.GRIEFER.get(), 9, 2, 12);
            NestPopulation.link(level, n, sleepy, Job.THIEF, true);
            h.m_246336_(NestPopulation.bank(level, n, sleepy, -1, level.m_46467_()),
                    "The Griefer could not be banked");

            // A train saved into the stable's wagon.
            var train = new CompoundTag();
            RaidTestKit.trainTree(h, 12, 12, RaidTestKit.WEST, n.id, 0, 0L).m_20086_(train);
            // The bank may have no wagon yet. The stable is created here so that the saved train
            // has somewhere to sit.
            if (bank.wagon == null) bank.wagon = new Wagon();
            var stable = bank.wagon;
            stable.has = true;
            stable.nbt = train;

            var t = RaidTestKit.target(h, n, 3, 3, new UUID[]{owner.m_20148_()});
            // The horn count is read before the raid, so the retreat check can require at least
            // two new horns.
            int horns = RaidDirector.hornsPlayed;
            int population = NestManager.population(level, n);
            Raid[] raid = {null};

            h.m_177425_().m_177562_(() -> {
                var run = RaidTestKit.commandAs(
                        h, owner, "zenrovel raid start " + n.id + " @s fast");
                var r = bank.raid;
                h.m_246336_(run.has("zenrovel.command.raid.start.ok")
                                && r != null && r.forced && r.loot && r.target.equals(t.pos),
                        "raid start: " + run.said());
                raid[0] = r;
                // Six in the party: the Griefer as thief and four fighters; the Collector in reserve.
                long fighters = r.members.stream()
                        .filter(m -> m.role() == RaidRole.FIGHTER || m.role() == RaidRole.GUARD).count();
                // A minimum party of 6 is met by the Griefer as THIEF, four FIGHTER or GUARD
                // members, and the one Collector, which waits in the reserve.
                h.m_246336_(r.size == 6 && fighters == 4
                                && r.members.stream().anyMatch(m -> m.uuid().equals(sleepy.m_20148_())
                                        && m.role() == RaidRole.THIEF)
                                && r.reserve.size() == 1 && r.reserve.get(0).role() == RaidRole.COLLECTOR,
                        "The party is not the Griefer, the Collector and four fighters: "
                                + r.members + " " + r.reserve);
                // The muster takes the train out of the stable as PAPER. This leaves stable.has
                // false until the raid comes home.
                h.m_246336_(r.cart.state == Raid.CartState.PAPER && r.cart.nbt != null
                                && !stable.has,
                        "The stable's wagon did not go: " + r.cart.state);
                // Mustering sleepers and the banked Griefer into the party must leave the
                // population unchanged.
                h.m_246336_(NestManager.population(level, n) == population,
                        "The muster changed the population: " + population
                                + " -> " + NestManager.population(level, n));
                // The loot is counted against E2E_COUNTS at every stage, so nothing is lost or
                // duplicated between the chest, the cart, the load and the inbox.
                e2eConserved(h, n, chest, "at the muster");
            }).m_177552_(() -> h.m_246336_(
                    raid[0].stage == RaidStage.ASSAULT,
                    "(no assault yet: " + raid[0].stage + ", camp set " + raid[0].campSet
                            + ", out " + RaidBodies.live(level, raid[0]).size() + ")")).m_177562_(() -> {
                var r = raid[0];
                double camp = flat(r.camp, r.target);
                // The camp must lie 5 to 8 flat blocks from the target. The small margins absorb
                // floating-point error on the bounds. It must also be unseen, and the first member
                // must have gone out (firstOut >= 0).
                h.m_246336_(r.campSet && camp >= 4.999999 && camp <= 8.000001
                                && !RaidSpots.seen(level, r.camp) && r.firstOut >= 0,
                        "The camp: set " + r.campSet + " at " + RaidTestKit.rel(h, r.camp)
                                + ", " + camp + " from the base, seen " + RaidSpots.seen(level, r.camp));
                h.m_246336_(RaidBodies.train(level, r) != null
                                && r.cart.state == Raid.CartState.OUT,
                        "The wagon is not out at the camp: " + r.cart.state);
            }).m_177552_(() ->
                    h.m_246336_(e2eInChest(level, chest) == 0,
                            "(the chest is not robbed yet: " + e2eInChest(level, chest)
                                    + " left, " + raid[0].stage + ")"))
                    .m_177552_(() ->
                    h.m_246336_(raid[0].stage != RaidStage.ASSAULT
                                    && RaidDirector.hornsPlayed >= horns + 2,
                            "(no retreat yet: " + raid[0].stage
                                    + ", horns " + (RaidDirector.hornsPlayed - horns) + ")"))
                    // The raid ends itself by stalling.
                    .m_177562_(() ->
                    h.m_246336_(raid[0].end == RaidEnd.STALL && raid[0].stage == RaidStage.RETREAT,
                            "The raid did not turn back by itself: " + raid[0].stage + " " + raid[0].end))
                    // All the loot ends up in the cart.
                    .m_177552_(() -> {
                var train2 = RaidBodies.train(level, raid[0]);
                var cart = train2 != null ? train2.cart() : null;
                for (int j = 0; j < E2E_LOOT.length; j++) {
                    int in = cart != null ? RaidTestKit.inCart(cart, E2E_LOOT[j]) : -1;
                    h.m_246336_(in == E2E_COUNTS[j],
                            "(not all in the cart yet: " + E2E_LOOT[j] + " " + in + " of "
                                    + E2E_COUNTS[j]
                                    + ", lying " + RaidTestKit.lyingAround(h, E2E_LOOT[j])
                                    + ", " + raid[0].stage + ")");
                }
            }).m_177562_(() -> {
                e2eConserved(h, n, chest, "with the loot in the cart");
                h.m_246336_(raid[0].taken >= 10, "Taken: " + raid[0].taken);
                // Moves the owner 40 blocks back along z. The next wait expects the train to be
                // gone and the raid to be on its paper road.
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 40);
            })
                    // The return goes on as paper.
                    .m_177552_(() -> h.m_246336_(
                    raid[0].stage == RaidStage.RETURN && raid[0].cart.state == Raid.CartState.PAPER
                            && RaidTestKit.trains(h).isEmpty() && RaidBodies.live(level, raid[0]).isEmpty(),
                    "(not on its paper road home yet: " + raid[0].stage
                            + ", cart " + raid[0].cart.state
                            + ", trains " + RaidTestKit.trains(h).size()
                            + ", out " + RaidBodies.live(level, raid[0]).size() + ")")).m_177562_(() -> {
                var r = raid[0];
                // The cart is carried as a passenger in the train's saved tag, so an empty
                // "Passengers" list would mean the loot had no cart.
                h.m_246336_(r.cart.nbt != null && !r.cart.nbt.m_128437_("Passengers", 10).isEmpty(),
                        "The paper train lost its cart");
                for (int j = 0; j < E2E_LOOT.length; j++) {
                    h.m_246336_(RaidTestKit.inLoad(r, E2E_LOOT[j]) == E2E_COUNTS[j],
                            "Not in the paper load: " + E2E_LOOT[j] + " " + r.load);
                }
                e2eConserved(h, n, chest, "on the road home");

                // The arrival: not before the ETA, everything at it.
                long eta = r.back + Math.min(24000L, Math.round(flat(r.backFrom, r.from) * 16.0));
                // One tick before the ETA the raid must still be on its RETURN with the bank. This
                // shows the arrival is not early.
                RaidTestKit.step(h, n, eta - 1);
                h.m_246336_(bank.raid == r && r.stage == RaidStage.RETURN,
                        "Home before its ETA: " + r.stage);
                // At the ETA itself the bank's raid must be cleared. Together with the step
                // before, this pins the arrival to this exact tick.
                RaidTestKit.step(h, n, eta);
                h.m_246336_(bank.raid == null,
                        "Not home at its ETA (" + eta + "): " + r.stage);
                for (int j = 0; j < E2E_LOOT.length; j++) {
                    var item = E2E_LOOT[j];
                    h.m_246336_(inInbox(bank, item) == E2E_COUNTS[j],
                            "Not in the inbox: " + item + " " + inInbox(bank, item));
                    // Every inbox entry for this item must become available at the ETA, not before
                    // it and not after it.
                    h.m_246336_(bank.inbox.stream().filter(e -> e.item().m_150930_(item))
                                    .allMatch(e -> e.availableAt() == eta),
                            "Not due at the cart's ETA " + eta + ": " + item + " " + bank.inbox);
                }
                e2eConserved(h, n, chest, "home");

                // The raid log and the next raid day.
                var log = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                var s = RaidSettings.current();
                // The last raid log entry must be this raid, counted as WON.
                h.m_246336_(log.id() == r.id && log.outcome() == RaidOutcome.WON
                                && r.delivered >= 10 && n.memory.raidsWon == 1,
                        "The raid was not won: " + log + ", delivered " + r.delivered);
                // The next raid day has to fall within the settings' window of min to max nights
                // after this raid's day.
                h.m_246336_(n.memory.nextRaidDay >= r.day + s.minNights()
                                && n.memory.nextRaidDay <= r.day + s.maxNights(),
                        "NextRaidDay " + n.memory.nextRaidDay + " for a raid of day " + r.day);
                // The wagon is back in the stable and the party back among the sleepers.
                h.m_246336_(stable.has && stable.nbt != null
                                && n.virtual.getInt("zenrovel:collector#-") == 0
                                && bank.sleepers.stream().filter(x -> x.raid == 0
                                        && x.job != Job.RAIDER).count() == 6
                                && bank.sleepers.stream().anyMatch(x -> x.kind.equals("zenrovel:collector#-")),
                        "The wagon or the party is not home: stable " + stable.has
                                + ", collectors in reserve " + n.virtual.getInt("zenrovel:collector#-")
                                + ", sleepers " + bank.sleepers.stream().map(x -> x.kind + "/" + x.job + "/" + x.raid).toList());
                h.m_246336_(NestManager.population(level, n) == population,
                        "The raid changed the population: " + population
                                + " -> " + NestManager.population(level, n));
            }).m_177543_();
        });
    }

    // ==== Party composition: the real numbers, and the real lists ==============

    /** Party sizes and roles from a pool of seventy, and a paper raid out of a nest of seventy and home again. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_party70", m_177042_ = 100)
    public static void raidPartiesFromANestOfSeventy(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;

        // ---- The composition ----
        // A pool of seventy of many kinds.
        var s = RaidSettings.DEFAULTS;
        var pool = new ArrayList<RaidPlanner.Candidate>(
                RaidTestKit.virtual("minecraft:zombie#warrior:iron", 30));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 12));
        pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 12));
        pool.addAll(RaidTestKit.virtual("zenrovel:griefer#-", 4));
        pool.addAll(RaidTestKit.virtual("zenrovel:marauder#-", 2));
        pool.addAll(RaidTestKit.virtual("zenrovel:collector#-", 3));
        pool.addAll(RaidTestKit.virtual("zenrovel:brute#-", 3));
        pool.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 3));
        pool.addAll(RaidTestKit.virtual("zenrovel:screamer#-", 1));

        int normal = RaidPlanner.partySize(pool.size(), false, 0, 0, false, s);
        int moon = RaidPlanner.partySize(pool.size(), true, 0, 0, false, s);
        int probe = RaidPlanner.partySize(pool.size(), false, 0, 0, true, s);
        int moonProbe = RaidPlanner.partySize(pool.size(), true, 0, 0, true, s);
        // With danger and the walls lesson.
        int dangerous = RaidPlanner.partySize(pool.size(), true, 30, Lesson.WALLS.bit, false, s);
        // From a pool of 70, a normal party is 20 and a moon party is 32. A probe is 10 whether or
        // not there is a moon. Danger 30 with the walls lesson still gives 32, the same as a plain
        // moon party.
        h.m_246336_(pool.size() == 70 && normal == 20 && moon == 32 && probe == 10
                        && moonProbe == 10 && dangerous == 32,
                "Party sizes from 70: " + normal + ", moon " + moon + ", probe " + probe
                        + ", moon probe " + moonProbe + ", danger and walls " + dangerous);
        // The roles in a normal and in a moon party.
        for (int size : new int[]{normal, moon}) {
            var picks = RaidPlanner.compose(pool, size, 0, false, true, s);
            h.m_246336_(picks.size() == size
                            && RaidTestKit.count(picks, RaidRole.COLLECTOR) <= 3
                            && RaidTestKit.count(picks, RaidRole.GUARD) == 1
                            && RaidTestKit.count(picks, RaidRole.THIEF) == Math.min(6, (size + 3) / 4)
                            && RaidTestKit.count(picks, RaidRole.SCOUT) == 1,
                    "A party of " + size + " from 70: " + picks);
        }

        // ---- The live half: a paper raid out, and all of it home ----
        ZenroVelTests.whenLoaded(h, () -> {
            var level = h.m_177100_();
            var n = RaidTestKit.raidNest(h, 0, 300, NestTemp.COLD);
            n.stage = 4;
            n.virtual.clear();
            n.virtual.put("minecraft:zombie#warrior:iron", 50);
            n.virtual.put("minecraft:zombie#miner:iron", 14);
            n.virtual.put("zenrovel:griefer#-", 3);
            n.virtual.put("zenrovel:collector#-", 3);
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)});
            t.raids = 1;
            var bank = NestManager.bank(level, n);
            // The virtual counts set above add up to 70: 50 + 14 + 3 + 3.
            h.m_246336_(NestManager.population(level, n) == 70
                            && NestSim.population(n, SimEnv.of(level)) == 70,
                    "Not a nest of 70: " + NestManager.population(level, n));

            var r = RaidTestKit.paperRaid(h, n, t);
            // The paper raid takes 20 of the 70 into the reserve. That leaves 50 in the virtual
            // counts, and all 3 Collectors go along.
            h.m_246336_(r.size == 20 && r.reserve.size() == 20
                            && bank.raidReserved() == 20 && n.virtualTotal() == 50
                            && r.reserve.stream().filter(k -> k.role() == RaidRole.COLLECTOR).count() == 3,
                    "The party of a nest of 70: size " + r.size + ", reserved " + r.reserve);
            // Moving bodies into the raid reserve must not change the population, either in the
            // manager's count or in the simulated count.
            h.m_246336_(NestManager.population(level, n) == 70
                            && NestSim.population(n, SimEnv.of(level)) == 70,
                    "The raid out changed the population: " + NestManager.population(level, n));

            RaidDirector.home(level, n);
            // Coming home puts all 70 back into the virtual counts, including the 3 Collectors.
            h.m_246336_(bank.raid == null
                            && n.virtualTotal() == 70 && n.virtual.getInt("zenrovel:collector#-") == 3
                            && NestManager.population(level, n) == 70,
                    "Not all home: " + n.virtual);
            h.m_177412_();
        });
    }

    /**
     * Counts only the E2E_LOOT items across every slot of the chest. Returns 0 if the block at the
     * given position is not a chest.
     */
    private static int e2eInChest(ServerLevel level, BlockPos chest) {
        int count = 0;
        if (level.m_7702_(chest) instanceof ChestBlockEntity box) {
            for (int slot = 0; slot < box.m_6643_(); slot++) {
                for (var item : E2E_LOOT) {
                    // A slot adds its stack count only when it holds one of the loot items. Any
                    // other item adds 0.
                    count += box.m_8020_(slot).m_150930_(item) ? box.m_8020_(slot).m_41613_() : 0;
                }
            }
        }
        return count;
    }

    /** Counts every loot item wherever it may be -- lying around, in the inbox, the chest, the carts, the raid's
     *  load, the wagon, the sleepers and the live mobs -- and fails unless each count is exactly the expected one. */
    private static void e2eConserved(GameTestHelper h, Nest n, net.minecraft.core.BlockPos chest, String when) {
        net.minecraft.server.level.ServerLevel level = h.m_177100_();
        NestBank bank = com.zenrovel.nest.NestManager.bank(level, n);
        net.minecraft.world.phys.AABB around = new net.minecraft.world.phys.AABB(
                h.m_177449_(net.minecraft.core.BlockPos.f_121853_), h.m_177449_(new net.minecraft.core.BlockPos(16, 12, 16))).m_82400_(96.0);
        List<net.minecraft.world.entity.Mob> mobs = level.m_6443_(net.minecraft.world.entity.Mob.class,
                around, net.minecraft.world.entity.Entity::m_6084_);
        for (int i = 0; i < E2E_LOOT.length; i++) {
            net.minecraft.world.item.Item item = E2E_LOOT[i];
            // The count starts from loose items and the nest's inbox. Each later source adds to
            // it, so an item held in two places is counted twice and fails the check.
            int count = RaidTestKit.lyingAround(h, item) + inInbox(bank, item);
            if (level.m_7702_(chest) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c)
                for (int slot = 0; slot < c.m_6643_(); slot++)
                    count += c.m_8020_(slot).m_150930_(item) ? c.m_8020_(slot).m_41613_() : 0;
            for (com.zenrovel.entity.CartHorse horse : RaidTestKit.trains(h))
                count += horse.cart() != null ? RaidTestKit.inCart(horse.cart(), item) : 0;
            count += bank.raid != null ? RaidTestKit.inLoad(bank.raid, item) : 0;
            if (bank.wagon != null) count += bank.wagon.load.stream()
                    .filter(e -> e.stack.m_150930_(item)).mapToInt(e -> e.stack.m_41613_()).sum();
            for (NestBank.Sleeper s : bank.sleepers)
                for (String list : new String[]{"HandItems", "Inventory"}) for (net.minecraft.nbt.Tag tag : s.nbt.m_128437_(list, 10)) {
                    net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.m_41712_((net.minecraft.nbt.CompoundTag) tag);
                    count += stack.m_150930_(item) ? stack.m_41613_() : 0;
                }
            for (net.minecraft.world.entity.Mob mob : mobs) {
                count += mob.m_21205_().m_150930_(item) ? mob.m_21205_().m_41613_() : 0;
                count += mob.m_21206_().m_150930_(item) ? mob.m_21206_().m_41613_() : 0;
                if (mob instanceof com.zenrovel.entity.CollectorZombie collector)
                    count += collector.m_35311_().m_18947_(item);
            }
            // An exact match is required: a lower count means loot was lost, and a higher count
            // means loot was duplicated.
            h.m_246336_(count == E2E_COUNTS[i], "Loot lost or made twice " + when + ": " + item + " " + count + " of " + E2E_COUNTS[i]);
        }
    }

    /** Horizontal distance from the centre of one block to another. */
    private static double flat(net.minecraft.core.BlockPos from, net.minecraft.core.BlockPos to) {
        // Offsets by 0.5 so that the distance is measured from the block's centre on x and z.
        return Math.sqrt(HomeRegistry.horizontalSq(from.m_123341_() + 0.5, from.m_123343_() + 0.5, to));
    }

    /** Calls the goal's private steal on the chest directly, through reflection. */
    private static void steal(GrieferZombie griefer, net.minecraft.core.BlockPos chest) {
        try {
            java.lang.reflect.Method steal = com.zenrovel.entity.goal.GrieferRaidGoal.class
                    .getDeclaredMethod("steal", net.minecraft.server.level.ServerLevel.class, net.minecraft.core.BlockPos.class);
            steal.setAccessible(true);
            // A new goal is built for each call, so no state from the griefer's running goals is
            // shared.
            steal.invoke(new com.zenrovel.entity.goal.GrieferRaidGoal(griefer),
                    (net.minecraft.server.level.ServerLevel) griefer.m_9236_(), chest);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make the Griefer steal", e);
        }
    }

    private static NestBank.Sleeper sleeper(NestBank bank, java.util.UUID id) {
        // Fails with the id in the message when no sleeper has it, instead of returning null.
        return java.util.Objects.requireNonNull(bank.sleepers.stream()
                .filter(x -> x.uuid.equals(id)).findFirst().orElse(null), "no sleeper " + id);
    }

    // The config ships the 1.8.2.2 raid sizes, and the migration only changes files that still carry the old ones.

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cfg_1822", m_177042_ = 100)
    public static void configMigratesTheRaidSizesOnce(GameTestHelper h) {
        setup(h);

        // The defaults a fresh config gets...
        h.m_246336_(SZConfig.RAIDS_PARTY_SHARE.getDefault() == 0.6
                        && SZConfig.RAIDS_MAX_PARTY.getDefault() == 20
                        && SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.getDefault() == 32
                        && SZConfig.RAIDS_CART_REBUILD_NIGHTS.getDefault() == 0
                        && SZConfig.RAIDS_MAX_ALIVE.getDefault() == 25
                        && SZConfig.NEST_MAX_LIVE_TOTAL.getDefault() == 64,
                "The 1.8.2.2 defaults: " + SZConfig.RAIDS_PARTY_SHARE.getDefault() + " / " + SZConfig.RAIDS_MAX_PARTY.getDefault()
                        + " / " + SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.getDefault() + " / " + SZConfig.RAIDS_CART_REBUILD_NIGHTS.getDefault()
                        + ", maxAlive " + SZConfig.RAIDS_MAX_ALIVE.getDefault());

        // ...and no key is defined for the postponed wings or help.
        h.m_246336_(SZConfig.SPEC.getSpec().get("raids.bloodMoonWings") == null
                        && SZConfig.SPEC.getSpec().get("raids.bloodMoonHelp") == null,
                "1.8.2.2 defines a key for the postponed wings or help");

        // The server this test runs in has already loaded and migrated its own config file.
        h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
                        && SZConfig.RAIDS_PARTY_SHARE.get() == 0.6 && SZConfig.RAIDS_MAX_PARTY.get() == 20
                        && SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.get() == 32
                        && SZConfig.RAIDS_CART_REBUILD_NIGHTS.get() == 0
                        && SZConfig.RAIDS_MAX_ALIVE.get() == 25
                        && SZConfig.NEST_MAX_LIVE_TOTAL.get() == 64,
                "The server's config file was not migrated: version " + SZConfig.CONFIG_VERSION.get()
                        + ", " + SZConfig.RAIDS_PARTY_SHARE.get() + " / " + SZConfig.RAIDS_MAX_PARTY.get()
                        + " / " + SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.get() + " / " + SZConfig.RAIDS_CART_REBUILD_NIGHTS.get()
                        + ", maxLiveTotal " + SZConfig.NEST_MAX_LIVE_TOTAL.get());
        // The file's text mentions the postponed wings or help nowhere, in English or in Russian.
        try {
            // Reads the config file this server actually loaded, not a temporary copy.
            String file = java.nio.file.Files.readString(
                    net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get().resolve("zenrovel-common.toml"));
            java.util.List<String> promised = new java.util.ArrayList<>();
            // A single hit in either language fails the test; the words are searched as plain
            // substrings.
            for (String word : new String[]{"bloodMoonWings", "bloodMoonHelp", "крыл", "подмог"})
                if (file.contains(word)) promised.add(word);
            h.m_246336_(promised.isEmpty(), "The server's config file promises the postponed wings or help: " + promised);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }

        // Starts as null so the finally block can skip deletion when the directory was never
        // created.
        java.nio.file.Path dir = null;
        try {
            dir = java.nio.file.Files.createTempDirectory("sz-config-1822");

            // A version 1 file with the old shipped raid sizes, untouched by the admin.
            java.nio.file.Path v1 = dir.resolve("v1.toml");
            com.electronwill.nightconfig.core.file.CommentedFileConfig old = configFile(v1, """
                    [nest]
                    \tmaxResidents = 36
                    \tmaxLiveTotal = 64
                    [raids]
                    \tpartyShare = 0.4
                    \tmaxParty = 12
                    \tmaxPartyBloodMoon = 16
                    \tcartRebuildNights = 3
                    [internal]
                    \tconfigVersion = 1
                    """);
            java.util.List<String> changed = new java.util.ArrayList<>();
            // The return value is the version migrated from. The list gathers the changed keys:
            // the four raid sizes, with the version itself not counted.
            int from = SZConfig.migrate(old, changed);
            // Only values still equal to the old shipped 0.4 / 12 / 16 / 3 are replaced.
            // maxResidents 36 is kept at version 1, unlike in the unversioned file below.
            h.m_246336_(from == 1
                            && doubleAt(old, "raids.partyShare") == 0.6 && intAt(old, "raids.maxParty") == 20
                            && intAt(old, "raids.maxPartyBloodMoon") == 32 && intAt(old, "raids.cartRebuildNights") == 0
                            && intAt(old, "internal.configVersion") == 11 && intAt(old, "nest.maxResidents") == 36
                            && intAt(old, "nest.maxLiveTotal") == 64 && changed.size() == 4,
                    "1.8.2.1's untouched raid sizes: from " + from + ", " + raidSizes(old)
                            + ", maxResidents " + intAt(old, "nest.maxResidents") + ", changed " + changed);
            // Saved and read back: the migration sticks, and does not run again.
            old.save();
            old.close();

            com.electronwill.nightconfig.core.file.CommentedFileConfig again = configFile(v1, null);
            h.m_246336_(doubleAt(again, "raids.partyShare") == 0.6 && intAt(again, "raids.maxParty") == 20
                            && intAt(again, "internal.configVersion") == 11,
                    "The migrated file did not keep it: " + raidSizes(again));
            // -1 means nothing was migrated; a file already at version 11 is left as it is.
            h.m_246336_(SZConfig.migrate(again) == -1 && doubleAt(again, "raids.partyShare") == 0.6,
                    "The migration ran twice");
            // A value the admin sets after the migration is kept.
            again.set("raids.partyShare", 0.4);
            // Once at version 11, a later value equal to an old default is the admin's choice and
            // must survive.
            h.m_246336_(SZConfig.migrate(again) == -1 && doubleAt(again, "raids.partyShare") == 0.4,
                    "The admin's 0.4 after the update was changed");
            again.close();

            // The admin's own raid sizes are kept, and only the version is raised.
            com.electronwill.nightconfig.core.file.CommentedFileConfig own = configFile(
                    dir.resolve("own.toml"), """
                    [raids]
                    \tpartyShare = 0.5
                    \tmaxParty = 14
                    \tmaxPartyBloodMoon = 24
                    \tcartRebuildNights = 2
                    [internal]
                    \tconfigVersion = 1
                    """);
            // Values differing from the old defaults are kept, and only configVersion is raised to
            // 11.
            h.m_246336_(SZConfig.migrate(own) == 1
                            && doubleAt(own, "raids.partyShare") == 0.5 && intAt(own, "raids.maxParty") == 14
                            && intAt(own, "raids.maxPartyBloodMoon") == 24 && intAt(own, "raids.cartRebuildNights") == 2
                            && intAt(own, "internal.configVersion") == 11,
                    "The admin's 0.5 / 14 / 24 / 2 were changed: " + raidSizes(own));
            own.close();

            // A file without a version: the old residents default is raised and the raid sizes get the new defaults.
            com.electronwill.nightconfig.core.file.CommentedFileConfig v0 = configFile(dir.resolve("v0.toml"), """
                    [nest]
                    \tmaxResidents = 36
                    """);
            // An unversioned file migrates from 0. It raises the old maxResidents of 36 to 70 and
            // fills the raid sizes with the new defaults; a second run returns -1.
            h.m_246336_(SZConfig.migrate(v0) == 0 && intAt(v0, "nest.maxResidents") == 70
                            && doubleAt(v0, "raids.partyShare") == 0.6 && intAt(v0, "raids.maxParty") == 20
                            && intAt(v0, "raids.maxPartyBloodMoon") == 32 && intAt(v0, "raids.cartRebuildNights") == 0
                            && intAt(v0, "raids.maxAlive") == 25
                            && intAt(v0, "internal.configVersion") == 11 && SZConfig.migrate(v0) == -1,
                    "1.8.1's file: maxResidents " + intAt(v0, "nest.maxResidents") + ", " + raidSizes(v0));
            v0.close();

            // A file from a later version is left alone.
            com.electronwill.nightconfig.core.file.CommentedFileConfig later = configFile(
                    dir.resolve("later.toml"), """
                    [raids]
                    \tpartyShare = 0.4
                    \tmaxParty = 12
                    [internal]
                    \tconfigVersion = 12
                    """);
            // Versions above 11 are never migrated, so even the old-looking 0.4 / 12 stay.
            h.m_246336_(SZConfig.migrate(later) == -1 && doubleAt(later, "raids.partyShare") == 0.4
                            && intAt(later, "raids.maxParty") == 12,
                    "A later version's file was changed: " + raidSizes(later));
            later.close();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally {
            deleteDir(dir);
        }

        h.m_177412_();
    }

    // A config read from only part of its file is never migrated, and the migration never writes the file itself.

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cfg_race", m_177042_ = 100)
    public static void configMigrationNeverWritesAHalfFile(GameTestHelper h) {
        setup(h);
        java.nio.file.Path dir = null;
        try {
            dir = java.nio.file.Files.createTempDirectory("sz-config-race");
            java.nio.file.Path file = dir.resolve("zenrovel-common.toml");

            // A whole version 1 file with the admin's own maxResidents.
            com.electronwill.nightconfig.core.file.CommentedFileConfig written = configFile(file, """
                    [nest]
                    \tmaxResidents = 50
                    [raids]
                    \tpartyShare = 0.4
                    \tmaxParty = 12
                    [internal]
                    \tconfigVersion = 1
                    """);
            written.save();
            written.close();
            // These bytes are the reference for whether a migration touched the file.
            byte[] whole = java.nio.file.Files.readAllBytes(file);
            String text = new String(whole, java.nio.charset.StandardCharsets.UTF_8);

            // The same file, opened with Forge's settings: synced, in insertion order, autosaved, replaced on write.
            com.electronwill.nightconfig.core.file.CommentedFileConfig forge =
                    com.electronwill.nightconfig.core.file
                            .CommentedFileConfig.builder(file, com.electronwill.nightconfig.toml.TomlFormat.instance())
                            .sync().preserveInsertionOrder().autosave()
                            .writingMode(com.electronwill.nightconfig.core.io.WritingMode.REPLACE).build();
            forge.load();
            // The untouched file must count as whole, otherwise the refusal seen later would prove
            // nothing.
            h.m_246336_(SZConfig.whole(forge), "The whole file is not whole");

            // Cut out the first top-level table the migration does not read, up to the table after it.
            java.util.regex.Matcher top = java.util.regex.Pattern
                    .compile("(?m)^\\s*\\[([^.\\]]+)\\]").matcher(text);
            String half = null;
            int halfAt = -1;
            // The first header outside nest, raids and internal sets the start. The next header of
            // any kind ends the cut, so the cut text is exactly one foreign table. If no header
            // follows, half stays null.
            while (top.find())
                if (halfAt >= 0) {
                    half = text.substring(halfAt, top.start());
                    break;
                } else if (!java.util.List.of("nest", "raids", "internal")
                        .contains(top.group(1).trim())) halfAt = top.start();
            h.m_246336_(half != null, "The file has no table the migration does not read before another table");
            // From here on the file holds only that one table, with no [internal], [nest] or
            // [raids].
            java.nio.file.Files.writeString(file, half);
            // The config now holds only that table, while the file on disk is whole again.
            forge.load();
            // The file is rewritten whole only after the reload, so the config holds just the cut
            // table while the disk holds every value; this is the state in which migrate must
            // refuse and leave the disk alone.
            java.nio.file.Files.write(file, whole);
            int result = SZConfig.migrate(forge);
            // -2 is the refusal result: the half-read config is neither migrated nor written back,
            // and it gains no [internal] table.
            h.m_246336_(result == -2 && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole)
                            && forge.get("internal") == null,
                    "A half-read config was migrated (" + result + "), or the file written: "
                            + (java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole) ? "kept" : "written")
                            + ", [internal] " + (forge.get("internal") != null));
            // Setting a value autosaves the half-read config over the whole file, dropping the values it never read.
            forge.set("internal.configVersion", 11);
            com.electronwill.nightconfig.core.file.CommentedFileConfig hazard =
                    com.electronwill.nightconfig.core.file
                            .CommentedFileConfig.builder(file, com.electronwill.nightconfig.toml.TomlFormat.instance())
                            .sync().build();
            hazard.load();
            // Passes only while the danger still exists: the written file no longer satisfies the
            // spec and has lost maxResidents or partyShare. If the library stops writing on set,
            // this check fails and must be revisited.
            h.m_246336_(!SZConfig.SPEC.isCorrect(hazard)
                            && (hazard.get("nest.maxResidents") == null || hazard.get("raids.partyShare") == null),
                    "A set through Forge's config did not write the half-read config (the hazard this guards against is gone?)");
            hazard.close();
            // Restores the whole bytes, because the later checks compare the file against them.
            java.nio.file.Files.write(file, whole);

            // An empty config, and one holding only a few of the keys, are refused as well.
            com.electronwill.nightconfig.core.CommentedConfig empty = com.electronwill.nightconfig.core.CommentedConfig.inMemory();
            com.electronwill.nightconfig.core.CommentedConfig keysOnly = com.electronwill.nightconfig.core.CommentedConfig.inMemory();
            keysOnly.set("internal.configVersion", 1);
            keysOnly.set("nest.maxResidents", 36);
            keysOnly.set("raids.partyShare", 0.4);
            keysOnly.set("raids.maxParty", 12);
            keysOnly.set("raids.maxPartyBloodMoon", 16);
            keysOnly.set("raids.cartRebuildNights", 3);
            // An empty config and one holding only the keys the migration reads are both refused
            // (-2). Neither gains keys nor has its version raised, so "whole" needs more than the
            // migrated keys.
            h.m_246336_(SZConfig.migrate(empty) == -2 && empty.isEmpty()
                            && SZConfig.migrate(keysOnly) == -2
                            && intAt(keysOnly, "nest.maxResidents") == 36 && doubleAt(keysOnly, "raids.partyShare") == 0.4
                            && intAt(keysOnly, "internal.configVersion") == 1,
                    "An emptied or partial config was migrated: " + empty + " / " + keysOnly);

            // Read whole, the config is migrated in memory and the file is left untouched by the migration.
            forge.load();
            java.util.List<String> changed = new java.util.ArrayList<>();
            // Migration changes only the in-memory config; the file must still equal the original
            // bytes until the explicit save below.
            int from = SZConfig.migrate(forge, changed);
            h.m_246336_(from == 1 && java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole)
                            && doubleAt(forge, "raids.partyShare") == 0.6 && intAt(forge, "raids.maxParty") == 20
                            && intAt(forge, "internal.configVersion") == 11 && intAt(forge, "nest.maxResidents") == 50,
                    "The whole config: from " + from + ", " + raidSizes(forge) + ", the file "
                            + (java.util.Arrays.equals(java.nio.file.Files.readAllBytes(file), whole) ? "kept" : "written")
                            + " by the migration, changed " + changed);
            // The save afterwards keeps both the migrated sizes and the admin's maxResidents.
            forge.save();
            forge.close();
            com.electronwill.nightconfig.core.file.CommentedFileConfig saved = configFile(file, null);
            h.m_246336_(doubleAt(saved, "raids.partyShare") == 0.6 && intAt(saved, "raids.maxParty") == 20
                            && intAt(saved, "nest.maxResidents") == 50 && intAt(saved, "internal.configVersion") == 11
                            && SZConfig.migrate(saved) == -1,
                    "Forge's save after the migration: " + raidSizes(saved)
                            + ", maxResidents " + intAt(saved, "nest.maxResidents"));
            saved.close();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        } finally {
            deleteDir(dir);
        }
        h.m_177412_();
    }

    /** Writes the toml if one is given, then loads the file and corrects it against the mod's spec. */
    private static com.electronwill.nightconfig.core.file.CommentedFileConfig configFile(java.nio.file.Path path,
                                                                                         @javax.annotation.Nullable String toml) throws java.io.IOException {
        // With null the existing file is reused, so a file saved earlier can be read back.
        if (toml != null) java.nio.file.Files.writeString(path, toml);
        com.electronwill.nightconfig.core.file.CommentedFileConfig config = com.electronwill.nightconfig.core.file
                .CommentedFileConfig.builder(path, com.electronwill.nightconfig.toml.TomlFormat.instance()).sync().build();
        config.load();
        // Correcting against the spec fills in missing keys with defaults. This is why the
        // unversioned file gains raids.maxAlive and the raid sizes.
        SZConfig.SPEC.correct(config);
        return config;
    }

    private static int intAt(com.electronwill.nightconfig.core.Config config, String path) {
        // Missing or non-numeric values read as -1, which no asserted value equals, so a missing
        // key fails the check instead of throwing.
        return config.get(path) instanceof Number n ? n.intValue() : -1;
    }

    private static double doubleAt(com.electronwill.nightconfig.core.Config config, String path) {
        return config.get(path) instanceof Number n ? n.doubleValue() : -1;
    }

    private static String raidSizes(com.electronwill.nightconfig.core.Config config) {
        return doubleAt(config, "raids.partyShare") + " / " + intAt(config, "raids.maxParty") + " / "
                + intAt(config, "raids.maxPartyBloodMoon") + " / " + intAt(config, "raids.cartRebuildNights")
                + ", version " + intAt(config, "internal.configVersion");
    }

    /** Deletes the files in a temporary directory and the directory itself; failures are ignored. */
    private static void deleteDir(@javax.annotation.Nullable java.nio.file.Path dir) {
        if (dir == null) return;
        // Only the directory's own entries are listed, with no recursion into subdirectories; the
        // tests create only flat files there.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
            for (java.nio.file.Path file : files.toList()) java.nio.file.Files.deleteIfExists(file);
            java.nio.file.Files.deleteIfExists(dir);
        } catch (java.io.IOException ignored) {}
    }

    /** Party sizes, helpers and wings from the raid planner, on normal nights and on blood moons. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_party_1822", m_177042_ = 100)
    public static void raidPartySizesOf1822(GameTestHelper h) {
        setup(h);
        // Normal nights, and a probe.
        RaidSettings s = RaidSettings.DEFAULTS;
        // Normal parties: 10 gives 6 and 30 gives 18, while 40 gives 20. A probe from 40 gives
        // only 10.
        int p10 = RaidPlanner.partySize(10, false, 0, 0, false, s);
        int p30 = RaidPlanner.partySize(30, false, 0, 0, false, s);
        int p40 = RaidPlanner.partySize(40, false, 0, 0, false, s);
        int probe40 = RaidPlanner.partySize(40, false, 0, 0, true, s);
        h.m_246336_(p10 == 6 && p30 == 18 && p40 == 20 && probe40 == 10,
                "Normal nights: 10 -> " + p10 + ", 30 -> " + p30 + ", 40 -> " + p40 + ", a probe from 40 -> " + probe40);

        // Blood moon parties; wings and help are off by default.
        int m30 = RaidPlanner.partySize(30, true, 0, 0, false, false, s);
        int m60 = RaidPlanner.partySize(60, true, 0, 0, false, false, s);
        int m4 = RaidPlanner.partySize(4, true, 0, 0, false, false, s);
        h.m_246336_(m30 == 23 && m60 == 32 && m4 == 4 && !s.bloodMoonWings() && !s.bloodMoonHelp()
                        && RaidPlanner.helpers(m4, true, s) == 0 && RaidPlanner.wingCount(m30, true, s) == 1
                        && !RaidSettings.current().bloodMoonWings() && !RaidSettings.current().bloodMoonHelp(),
                "Moon parties: 30 -> " + m30 + ", 60 -> " + m60 + ", 4 -> " + m4 + "; help "
                        + RaidPlanner.helpers(m4, true, s) + ", wings " + RaidPlanner.wingCount(m30, true, s));
        // Small nests on a blood moon.
        h.m_246336_(RaidPlanner.small(3, true, s) && !RaidPlanner.small(4, true, s) && !RaidPlanner.small(0, true, s)
                        && !RaidPlanner.small(3, false, s),
                "Small nests: 3 " + RaidPlanner.small(3, true, s) + ", 4 " + RaidPlanner.small(4, true, s)
                        + ", 0 " + RaidPlanner.small(0, true, s));
        // A small nest only sends a party on its second check.
        int one = RaidPlanner.partySize(1, true, 0, 0, false, true, s);
        int three = RaidPlanner.partySize(3, true, 0, 0, false, true, s);
        h.m_246336_(one == 1 && three == 2
                        && RaidPlanner.partySize(1, true, 0, 0, false, false, s) == 0
                        && RaidPlanner.partySize(3, true, 0, 0, false, false, s) == 0,
                "A small nest's party: 1 -> " + one + ", 3 -> " + three
                        + ", without its second check " + RaidPlanner.partySize(1, true, 0, 0, false, false, s)
                        + " / " + RaidPlanner.partySize(3, true, 0, 0, false, false, s));

        // With blood moon wings and help turned on.
        RaidSettings later = s.with(b -> {
            b.bloodMoonWings = true;
            b.bloodMoonHelp = true;
        });
        // Moon helpers top a party up to 32: 23 + 9 = 32, 1 + 31 = 32, and 32 gets 0. On a moon 7
        // gives one wing and 8 gives two, but 8 on a normal night gets one.
        h.m_246336_(RaidPlanner.helpers(m30, true, later) == 9 && RaidPlanner.helpers(m60, true, later) == 0
                        && RaidPlanner.helpers(one, true, later) == 31 && RaidPlanner.wingCount(7, true, later) == 1
                        && RaidPlanner.wingCount(8, true, later) == 2 && RaidPlanner.wingCount(8, false, later) == 1,
                "The later update's planning: help " + RaidPlanner.helpers(m30, true, later) + ", wings of 8 "
                        + RaidPlanner.wingCount(8, true, later));

        // Under the moon rules a fresh target is not probed.
        NestMemory.TargetMemory fresh = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        h.m_246336_(RaidPlanner.moonRules(true, s) && !RaidPlanner.isProbe(fresh, true, s) && RaidPlanner.isProbe(fresh, false, s),
                "A probe under the moon rules");
        // With onBloodMoon off a moon night follows the normal rules.
        RaidSettings off = later.with(b -> b.onBloodMoon = false);
        // With onBloodMoon off a moon night matches a normal one. A fresh target is probed again,
        // and a probe from 40 is 10, as on line 56.
        h.m_246336_(!RaidPlanner.moonRules(true, off) && !RaidPlanner.small(3, true, off)
                        && RaidPlanner.partySize(3, true, 0, 0, false, false, off) == 0
                        && RaidPlanner.isProbe(fresh, true, off)
                        && RaidPlanner.partySize(40, true, 0, 0, true, off) == 10
                        && RaidPlanner.helpers(10, true, off) == 0 && RaidPlanner.wingCount(20, true, off) == 1,
                "onBloodMoon off on a moon: probe " + RaidPlanner.isProbe(fresh, true, off) + ", its size "
                        + RaidPlanner.partySize(40, true, 0, 0, true, off) + ", help "
                        + RaidPlanner.helpers(10, true, off) + ", wings " + RaidPlanner.wingCount(20, true, off));
        h.m_177412_();
    }

    /** A lost wagon is rebuilt for a later raid, after cartRebuildNights have passed. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_rebuild0", m_177042_ = 300)
    public static void aTakenCartComesWithTheNextRaid(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // With 0 rebuild nights the very next raid may take a wagon again.
        SZConfig.testRaidCartRebuildNights = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            level.m_8615_(1002000L);
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[] {owner.m_20148_()});
            // Records every cart horse and driver spawned, and whether its chunk was ticking.
            List<String> made = new ArrayList<>();
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> {
                if (e.getEntity() instanceof CartHorse || e.getEntity() instanceof CartDriver) {
                    made.add(e.getEntity().m_6095_().m_20675_() + (NestAccess.entityTicking(level,
                            BlockPos.m_274561_(e.getX(), e.getY(), e.getZ())) ? "" : " NOT TICKING"));
                }
            };
            // The listener is registered before either raid, so the spawns made by trainOut are
            // recorded.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, MobSpawnEvent.FinalizeSpawn.class, listener);
            try {
                // ── First raid: the horse is killed and the wagon lost. ────────────────────────
                Raid r = RaidTestKit.inCamp(h, n, t);
                RaidTestKit.campAt(h, n, r, 10, 7);
                RaidTestKit.holdCamp(r);
                CartHorse horse = RaidTestKit.trainOut(h, n, r, 9, 7, RaidTestKit.WEST);
                // 100 damage kills the horse outright, which is what turns the cart state to LOST.
                horse.m_6469_(level.m_269111_().m_269075_(owner), 100.0F);
                h.m_246336_(r.cart.state == Raid.CartState.LOST, "The horse killed: " + r.cart.state);
                RaidDirector.home(level, n);
                // The bank records the lost day and the target learns the cart lesson.
                Wagon w = bank.wagon;
                // lostDay is 41 because the time set above is 1002000 = 41 × 24000 + 18000, so the
                // loss falls on day 41.
                h.m_246336_(w != null && !w.has && w.nbt == null && w.lostDay == 41L
                                && Lesson.CART.in(t.lessons),
                        "The wagon is not lost today: " + (w != null ? w.has + " day " + w.lostDay : null)
                                + ", lessons " + t.lessons);
                NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel raid info " + n.id);
                h.m_246336_(info.said().stream().anyMatch(line ->
                                line.contains("zenrovel.command.raid.info.wagon") && line.contains("41")),
                        "raid info does not show the lost day: " + info.said());

                // ── Next raid: no wagon at first, then a new one is minted at the camp. ────────────────
                level.m_8615_(1026000L);
                // 1026000 = 42 × 24000 + 18000 is one day after the loss at the same hour. With
                // cartRebuildNights 0 the raid gets a wagon on paper, but nothing is spawned until
                // it trains out.
                made.clear();
                Raid next = RaidTestKit.inCamp(h, n, t);
                h.m_246336_(next.cart.state == Raid.CartState.PAPER && next.cart.nbt == null && made.isEmpty(),
                        "No wagon the night after it was taken: " + next.cart.state
                                + ", minted " + made);
                RaidTestKit.campAt(h, n, next, 10, 7);
                RaidTestKit.holdCamp(next);
                RaidTestKit.trainOut(h, n, next, 9, 7, RaidTestKit.WEST);
                // Horse and driver are minted at the camp, in ticking chunks.
                h.m_246336_(next.cart.state == Raid.CartState.OUT && made.size() == 2
                                && made.stream().noneMatch(m -> m.contains("NOT")),
                        "The new wagon was not minted at the camp: " + next.cart.state + " " + made);
                RaidDirector.home(level, n);
                h.m_246336_(bank.wagon.has && bank.wagon.nbt != null, "The new wagon is not in the stable");

                // ── cartRebuildNights 3, lost on day 42: no wagon until day 45. ──
                SZConfig.testRaidCartRebuildNights = 3;
                // The bank is forced into a lost state by hand, so the rebuild countdown can be
                // checked day by day without a second horse kill.
                bank.wagon.lostDay = 42L;
                bank.wagon.has = false;
                bank.wagon.nbt = null;
                for (long day = 42L; day <= 45L; day++) {
                    // Each pass puts the check at the same hour on the next day. Lost on day 42
                    // with 3 rebuild nights, days 42 to 44 give NONE and day 45 (42 + 3) gives
                    // PAPER again.
                    level.m_8615_(day * 24000L + 18000L);
                    Raid p = RaidTestKit.paperRaid(h, n, t);
                    Raid.CartState want = day < 45L ? Raid.CartState.NONE : Raid.CartState.PAPER;
                    h.m_246336_(p.cart.state == want,
                            "cartRebuildNights 3, lost on day 42: day " + day + " the raid's wagon is "
                                    + p.cart.state);
                    RaidDirector.home(level, n);
                }
            } finally {
                // The listener is removed in finally because the event bus is global. A failed
                // assertion would otherwise leave it recording spawns from later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
                // The time is reset even on failure so later tests start at the usual hour.
                level.m_8615_(18000L);
            }
            h.m_177412_();
        });
    }

    /** A blood moon skips the schedule, the concurrent limit and the target gates; a small nest still waits for its
     * second check. Without the moon each gate holds again. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_gates", m_177042_ = 100)
    public static void bloodMoonSkipsTheScheduleGates(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long now = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            // Two raids already out.
            SZConfig.testRaidOwnersHome = true;
            // Owners are treated as home only while these two raids are sent, so they leave
            // although their owners are absent. The null afterwards restores the normal rule for
            // the nest under test.
            for (int i = 0; i < 2; i++) {
                Nest other = RaidTestKit.raidNest(h, 400 + 200 * i, 400, NestTemp.COLD);
                BlockPos far = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(400 + 200 * i, 0, 300);
                RaidTestKit.paperRaid(h, other, RaidTestKit.target(h, other, far, new UUID[] {RaidTestKit.absent(h, far)}));
            }
            SZConfig.testRaidOwnersHome = null;
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            // The nest is emptied first so it holds exactly the two entries below. That makes it
            // small under the moon and below the normal party minimum.
            n.virtual.clear();
            n.virtual.put("zenrovel:brute#-", 1);
            n.virtual.put("minecraft:zombie#normal", 1);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[] {owner.m_20148_()});
            // Closes every gate: the schedule, an avoided base, and a poor, unscouted one.
            Runnable shut = () -> {
                n.memory.nextRaidDay = day + 3;
                t.avoidUntil = day + 10;
                t.wealth = 10;
                t.scouted = false;
            };
            // Every gate is shut before the moon checks. This proves the moon passes the schedule,
            // the avoided base and the poor unscouted base, and also the concurrent limit with two
            // raids already out.
            shut.run();
            h.m_246336_(RaidDirector.active() == 2 && RaidSettings.current().maxConcurrent() == 2 && t.raids == 0,
                    "Not two raids out under maxConcurrent 2: " + RaidDirector.active());
            // A small nest under the moon: the first check waits, the second, 200 ticks later, musters.
            SZConfig.testRaidMoon = true;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "party".equals(n.raidWhy)
                            && n.memory.decided != day && bank.raid == null,
                    "A small nest's first check: " + n.raidWhy + ", decided " + (n.memory.decided == day));
            h.m_246336_(RaidDirector.check(level, n, now + 200L - 1L) == null && "party".equals(n.raidWhy),
                    "A small nest went before its second check: " + n.raidWhy);
            // The first check at now and one at now + 199 both wait. Only now + 200 musters, so
            // the gap between the two checks of a small nest is exactly 200 ticks.
            Raid r = RaidDirector.check(level, n, now + 200L);
            // The size of 2 comes from the two entries put into n.virtual. The brute entry takes
            // the BREAKER role, and active() rises from the two raids sent earlier to 3.
            h.m_246336_(r != null && bank.raid == r && r.moon && !r.probe && r.size == 2 && r.reserve.size() == 2
                            && r.reserve.stream().anyMatch(k -> "zenrovel:brute#-".equals(k.kind()) && k.role() == RaidRole.BREAKER)
                            && r.reserve.stream().noneMatch(k -> k.was() != null)
                            && n.memory.decided == day && RaidDirector.active() == 3,
                    "No moon raid at the second check: " + (r != null
                            ? "probe " + r.probe + ", size " + r.size + ", " + r.reserve : n.raidWhy));
            RaidDirector.home(level, n);

            // Without the moon each gate holds again.
            SZConfig.testRaidMoon = false;
            // decided is cleared before each check so it is judged again and not skipped as
            // already decided today.
            n.memory.decided = -1L;
            shut.run();
            // The schedule gate marks the day as decided, while the concurrent gate below leaves
            // it unmarked. The assertions depend on that difference.
            h.m_246336_(RaidDirector.check(level, n, now) == null && "schedule".equals(n.raidWhy)
                            && n.memory.decided == day, "No moon, the schedule: " + n.raidWhy);
            n.memory.decided = -1L;
            n.memory.nextRaidDay = day;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "concurrent".equals(n.raidWhy)
                            && n.memory.decided != day, "No moon, two raids out: " + n.raidWhy);
            // Raising the limit to 3 lets the concurrent gate pass, so the next gate, the target,
            // becomes the reason.
            SZConfig.testRaidMaxConcurrent = 3;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "target".equals(n.raidWhy),
                    "No moon, the avoided base: " + n.raidWhy);
            // Only the avoidance is lifted, so the reason stays "target" because of the poor,
            // unscouted base alone.
            t.avoidUntil = -1L;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "target".equals(n.raidWhy),
                    "No moon, the poor base: " + n.raidWhy);
            t.wealth = 500;
            t.scouted = true;
            // With every gate open, a party of 2 still fails without the moon and gives "party".
            h.m_246336_(RaidDirector.check(level, n, now) == null && "party".equals(n.raidWhy)
                            && n.memory.decided == day && bank.raid == null,
                    "No moon, a nest of 2 (minParty 4): " + n.raidWhy);
            h.m_177412_();
        });
    }

    /** A blood moon keeps the safety rules: the owner, claims, griefing, difficulty, the nest's stage, raids being
     * enabled, locks, distance and shared homes. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_safety", m_177042_ = 100)
    public static void bloodMoonKeepsTheSafetyRules(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidMoon = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long day = level.m_46468_() / 24000L;
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            // The owner is kept in a one-element array so the lambdas still see the player after
            // the rejoin replaces it.
            ServerPlayer[] owner = {RaidTestKit.owner(h, 7, 7)};
            GameProfile profile = owner[0].m_36316_();
            BlockPos home = owner[0].m_20183_();
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[] {owner[0].m_20148_()});
            // Expects no raid for the given reason, then clears the decided day.
            BiConsumer<String, String> none = (what, why) -> {
                Raid r = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r == null && bank.raid == null && why.equals(n.raidWhy),
                        what + ": " + (r != null ? "a muster" : n.raidWhy));
                // The decided day is cleared so the next call to none is evaluated, not skipped
                // for the day.
                n.memory.decided = -1L;
            };
            // With nothing in the way a moon raid goes out.
            Raid ok = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(ok != null && ok.moon, "Nothing in the way and no moon raid: " + n.raidWhy);
            RaidDirector.home(level, n);
            n.memory.decided = -1L;
            owner[0].m_143403_(GameType.CREATIVE);
            none.accept("The owner in creative", "owner");
            owner[0].m_143403_(GameType.SURVIVAL);
            // The extra 70 blocks on x moves the owner 70 blocks from home, which must count as
            // away.
            owner[0].m_6027_(home.m_123341_() + 70.5, home.m_123342_(), home.m_123343_() + 0.5);
            none.accept("The owner 70 blocks away", "owner");
            owner[0].m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            ServerPlayer nether = RaidTestKit.toNether(h, owner[0]);
            none.accept("The owner in the Nether", "owner");
            RaidTestKit.logout(h, nether);
            none.accept("The owner logged out", "owner");
            owner[0] = RaidTestKit.rejoin(h, profile, 7, 7);

            // A claim: griefing is denied to the nest's phantom near the base.
            BlockPos base = t.pos;
            Consumer<EntityMobGriefingEvent> claim = e -> {
                if (e.getEntity() == NestManager.phantom(level)
                        && e.getEntity().m_20183_().m_123333_(base) <= 2) {
                    e.setResult(Event.Result.DENY);
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityMobGriefingEvent.class, claim);
            try {
                none.accept("A claim on the base", "target");
                // A denied claim protects the base until the next day, day + 1.
                h.m_246336_(t.protectedUntil == day + 1,
                        "The claimed base is not left alone tomorrow: " + t.protectedUntil);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            // The base is still refused on the following check while protectedUntil holds, with
            // the listener already gone.
            none.accept("A claimed base, the next check", "target");
            t.protectedUntil = -1L;

            // mobGriefing off, and peaceful difficulty.
            level.m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(false, level.m_7654_());
            // Makes the nest read the game rule again.
            n.griefingAt = Long.MIN_VALUE;
            try {
                none.accept("mobGriefing off", "off");
            } finally {
                level.m_46469_().m_46170_(GameRules.f_46132_)
                        .m_46246_(true, level.m_7654_());
                // The game rule is restored in finally, and griefingAt is reset again so the nest
                // rereads the restored rule.
                n.griefingAt = Long.MIN_VALUE;
            }
            Difficulty was = level.m_46791_();
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            try {
                none.accept("Peaceful", "off");
            } finally {
                // A world that started peaceful is restored to NORMAL, so the later checks in this
                // test can raid at all.
                level.m_7654_().m_129827_(was == Difficulty.PEACEFUL ? Difficulty.NORMAL : was, true);
            }

            // A nest at stage 1.
            n.stage = 1;
            // Stage 1 is refused with "stage". Setting it back to 2 lets the later checks reach
            // their own gates.
            none.accept("A nest at stage 1", "stage");
            n.stage = 2;

            // Raids disabled: no raid, and no reason is set.
            SZConfig.testRaids = false;
            // "-" is preset so the assertion can prove that check writes no reason when raids are
            // disabled.
            n.raidWhy = "-";
            h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null && bank.raid == null
                            && "-".equals(n.raidWhy), "raids.enabled off: " + n.raidWhy);
            // null hands raids.enabled back to the normal setting.
            SZConfig.testRaids = null;

            // Another nest's raid on the owner locks them.
            Nest other = RaidTestKit.raidNest(h, 250, 0, NestTemp.COLD);
            RaidTestKit.paperRaid(h, other, RaidTestKit.target(h, other, 7, 7, new UUID[] {owner[0].m_20148_()}));
            // A paper raid by another nest on the same owner locks them, and it is sent home at
            // once so the lock does not reach the later checks.
            none.accept("Another nest's raid on the owner", "locked");
            RaidDirector.home(level, other);

            // A base 340 blocks off is out of reach.
            Nest beyond = RaidTestKit.raidNest(h, 340, 0, NestTemp.COLD);
            RaidTestKit.target(h, beyond, 7, 7, new UUID[] {owner[0].m_20148_()});
            // The nest is 340 blocks off, and at that distance the refusal is the target gate, not
            // "far".
            h.m_246336_(RaidDirector.check(level, beyond, level.m_46467_()) == null
                            && "target".equals(beyond.raidWhy), "A base 340 off: " + beyond.raidWhy);
            // A base 315 blocks off is too far at time 15900.
            Nest late = RaidTestKit.raidNest(h, 315, 0, NestTemp.COLD);
            RaidTestKit.target(h, late, 7, 7, new UUID[] {owner[0].m_20148_()});
            n.memory.decided = day;
            SZConfig.testRaidTicksPerBlock = -1;
            // At time 15900 a nest 315 blocks off is refused as "far". Time and the
            // ticks-per-block setting are restored in finally.
            NestTestKit.time(h, 15900L);
            try {
                h.m_246336_(RaidDirector.check(level, late, level.m_46467_()) == null
                                && "far".equals(late.raidWhy), "315 blocks at 15900: " + late.raidWhy);
            } finally {
                NestTestKit.time(h, 18000L);
                SZConfig.testRaidTicksPerBlock = 0;
                n.memory.decided = -1L;
            }

            // A shared home with a co-owner away.
            UUID coOwner = RaidTestKit.absent(h, 7, 9);
            t.owners.add(coOwner);
            // Adding an absent co-owner to the base refuses the raid as "shared", even though the
            // main owner is home.
            none.accept("A shared house, the co-owner away", "shared");
            h.m_177412_();
        });
    }

    /** Number of picks that are a Brute or a Sapper. */
    private static long heavies(List<RaidPlanner.Pick> picks) {
        // Heavies are matched by exact kind string, variant suffix included, so a Brute or Sapper
        // written with any other suffix is not counted.
        return picks.stream().filter(p -> "zenrovel:brute#-".equals(p.kind())
                || "zenrovel:sapper#-".equals(p.kind())).count();
    }

    /** Number of picks re-kinded into the given kind. */
    private static long rekinded(List<RaidPlanner.Pick> picks, String kind) {
        // becomes is null for a pick that keeps its own kind; kind.equals(null) is false, so such
        // picks are never counted here.
        return picks.stream().filter(p -> kind.equals(p.becomes())).count();
    }

    /** On a normal night only the nearer nest raids; under the blood moon each base gets a raid of its own. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_nests", m_177042_ = 1200)
    public static void bloodMoonFindsANestForEveryBase(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long day = level.m_46468_() / 24000L;
            BlockPos baseA = helper.m_177449_(new BlockPos(7, 2, 7));
            BlockPos baseB = baseA.m_7918_(0, 0, 100);
            RaidTestKit.playerAt(helper, baseB);
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(NestAccess.loaded(level, baseB),
                            "(the base 100 south is not loaded yet)"))
                    .m_177562_(() -> {
                Nest x = RaidTestKit.raidNest(helper, -100, 0, NestTemp.COLD);
                Nest y = RaidTestKit.raidNest(helper, 250, 0, NestTemp.COLD);
                UUID ownerA = RaidTestKit.absent(helper, baseA);
                UUID ownerB = RaidTestKit.absent(helper, baseB);
                for (Nest n : new Nest[]{x, y}) {
                    RaidTestKit.target(helper, n, baseA, new UUID[]{ownerA});
                    RaidTestKit.target(helper, n, baseB, new UUID[]{ownerB});
                }
                // Sends any raid home and forgets the night's decision, so both nests can decide again.
                Runnable newNight = () -> {
                    for (Nest nest : new Nest[]{x, y}) {
                        if (NestManager.bank(level, nest).raid != null) {
                            // A nest still holding a raid from the last phase is sent home first,
                            // so its bank's raid slot is free before the next decision.
                            RaidDirector.home(level, nest);
                        }
                        // Clearing decided, nextRaidDay and every target's avoidUntil to -1 lets
                        // the next check treat the night as undecided; without it a nest that
                        // already decided today would answer from memory and the later asserts
                        // would test nothing.
                        nest.memory.decided = -1L;
                        nest.memory.nextRaidDay = -1L;
                        nest.memory.targets.forEach(t -> t.avoidUntil = -1L);
                    }
                };
                Raid one = RaidDirector.check(level, x, level.m_46467_());
                helper.m_246336_(one != null, "No raid from X on a normal night: " + x.raidWhy);
                helper.m_246336_(RaidDirector.check(level, y, level.m_46467_()) == null && "target".equals(y.raidWhy),
                        "Y raided a base nearer X on a normal night: " + y.raidWhy);
                newNight.run();
                SZConfig.testRaidMoon = true;
                // Under the moon Y must still decline while X, the nearer nest, has not yet
                // checked, and it must not mark its own day as decided, or it could never raid
                // later that night.
                helper.m_246336_(RaidDirector.check(level, y, level.m_46467_()) == null && "target".equals(y.raidWhy)
                        && y.memory.decided != day, "Y did not wait for the nearer X: " + y.raidWhy);
                // X is checked first so that Y's following check sees X already committed to one
                // base and is free to take the other.
                Raid rx = RaidDirector.check(level, x, level.m_46467_());
                Raid ry = RaidDirector.check(level, y, level.m_46467_());
                // Distinct targets and distinct owner sets show the moon gave each base its own
                // raid rather than two raids on one base.
                helper.m_246336_(rx != null && ry != null && !rx.target.equals(ry.target)
                                && !rx.owners.equals(ry.owners),
                        "Under the moon, not one raid on each base: X "
                                + (rx != null ? RaidTestKit.rel(helper, rx.target) : x.raidWhy) + ", Y "
                                + (ry != null ? RaidTestKit.rel(helper, ry.target) : y.raidWhy));
                // With Y at stage 1, X alone raids.
                newNight.run();
                // Stage 1 is below what a nest needs to raid, so Y must refuse with the reason
                // "stage" while X raids alone.
                y.stage = 1;
                Raid only = RaidDirector.check(level, x, level.m_46467_());
                // A second check by X on the same night must return null: a nest that has launched
                // does not launch twice.
                helper.m_246336_(only != null && RaidDirector.check(level, x, level.m_46467_()) == null
                                && RaidDirector.check(level, y, level.m_46467_()) == null && "stage".equals(y.raidWhy),
                        "One nest only: " + (only != null ? "one raid" : x.raidWhy) + ", Y " + y.raidWhy);
                // Y goes back to stage 2 before the reset so the out-of-reach case below isolates
                // distance, not stage.
                y.stage = 2;
                newNight.run();
                // A base 400 blocks off is out of reach for both nests.
                BlockPos far = baseA.m_7918_(0, 0, 400);
                UUID ownerFar = RaidTestKit.absent(helper, far);
                for (Nest n : new Nest[]{x, y}) {
                    // Targets are cleared so the only known base is the far one; otherwise a
                    // nearer remembered base would be picked.
                    n.memory.targets.clear();
                    RaidTestKit.target(helper, n, far, new UUID[]{ownerFar});
                    // At 400 blocks both nests must refuse with "target", showing the reach limit
                    // holds even with the moon on.
                    helper.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
                                    && "target".equals(n.raidWhy),
                            "A base 400 off was raided: " + n.raidWhy);
                }
            }).m_177543_();
        });
    }

    /** Under the moon a small nest waits, and a bigger one takes the base from it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_small", m_177042_ = 100)
    public static void aSmallNestLeavesTheBaseToABiggerOne(GameTestHelper helper) {
        setup(helper);
        paper();
        SZConfig.testRaidMoon = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            long now = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            Nest x = RaidTestKit.raidNest(helper, -100, 0, NestTemp.COLD);
            Nest y = RaidTestKit.raidNest(helper, 250, 0, NestTemp.COLD);
            x.virtual.clear();
            x.virtual.put("minecraft:zombie#normal", 2);
            y.virtual.clear();
            y.virtual.put("minecraft:zombie#warrior:iron", 20);
            ServerPlayer owner = RaidTestKit.owner(helper, 7, 7);
            RaidTestKit.target(helper, x, 7, 7, new UUID[]{owner.m_20148_()});
            RaidTestKit.target(helper, y, 7, 7, new UUID[]{owner.m_20148_()});
            // Y waits for the nearer X without deciding its day, so it can still act after X's own
            // check.
            helper.m_246336_(RaidDirector.check(level, y, now) == null && "target".equals(y.raidWhy)
                    && y.memory.decided != day, "Y did not wait for the nearer X: " + y.raidWhy);
            // X, with only two zombies, declines with "party" on its first check and stays
            // undecided, leaving the base open.
            helper.m_246336_(RaidDirector.check(level, x, now) == null && "party".equals(x.raidWhy)
                            && x.memory.decided != day && NestManager.bank(level, x).raid == null,
                    "X's first check: " + x.raidWhy);
            // One tick later the bigger Y takes the base; its raid size of 15 comes from twenty
            // iron warriors under the moon rules.
            Raid ry = RaidDirector.check(level, y, now + 1L);
            helper.m_246336_(ry != null && ry.size == 15,
                    "Y did not take the base from the small X: " + (ry != null ? ry.size : y.raidWhy));
            // With Y holding the base, X is refused as "locked" and still undecided, since the
            // night's window has not closed.
            helper.m_246336_(RaidDirector.check(level, x, now + 200L) == null && "locked".equals(x.raidWhy)
                    && x.memory.decided != day, "X's second check: " + x.raidWhy);
            // At the close of the raid window X's night gets decided.
            SZConfig.testRaidAnyTime = false;
            // Time is moved to 16000 and the finally block always restores 18000 and any-time
            // raiding, so a failed assert cannot leak these settings into later checks.
            NestTestKit.time(helper, 16000L);
            try {
                // The tick at the window's close is what settles an undecided nest's night to
                // today.
                RaidDirector.tick(level, x, level.m_46467_(), false);
                helper.m_246336_(x.memory.decided == day, "X's night not decided at the window's close");
            } finally {
                NestTestKit.time(helper, 18000L);
                SZConfig.testRaidAnyTime = true;
            }
            // Without Y, X goes at its second check with a re-kinded Sapper.
            RaidDirector.home(level, y);
            y.stage = 1;
            x.memory.decided = -1L;
            // Resetting the director's shared state clears Y's lock on the base, so X is judged as
            // if alone.
            RaidDirector.testReset();
            long later = level.m_46467_();
            // X's second chance comes exactly 200 ticks after its first check; at 199 ticks it
            // must still refuse.
            helper.m_246336_(RaidDirector.check(level, x, later) == null && "party".equals(x.raidWhy)
                            && RaidDirector.check(level, x, later + 200L - 1L) == null,
                    "Without Y, X went at its first check");
            // At the 200th tick X goes with both of its zombies, one of them re-kinded from a
            // normal zombie into a Sapper breaker.
            Raid rx = RaidDirector.check(level, x, later + 200L);
            helper.m_246336_(rx != null && rx.size == 2 && rx.reserve.size() == 2 && rx.reserve.stream()
                            .filter(k -> "zenrovel:sapper#-".equals(k.kind())
                                    && "minecraft:zombie#normal".equals(k.was()))
                            .count() == 1L,
                    "Without Y, X's second check: " + (rx != null ? rx.size + " " + rx.reserve : x.raidWhy));
            // With onBloodMoon off, a nest of 2 decides its night at once.
            RaidDirector.home(level, x);
            // With onBloodMoon off a small nest does not wait for a second check: its "party"
            // refusal also settles the day.
            SZConfig.testRaidOnBloodMoon = false;
            x.memory.decided = -1L;
            x.memory.nextRaidDay = -1L;
            RaidDirector.testReset();
            helper.m_246336_(RaidDirector.check(level, x, later) == null && "party".equals(x.raidWhy)
                            && x.memory.decided == day,
                    "onBloodMoon off, a nest of 2: " + x.raidWhy + ", decided " + (x.memory.decided == day));
            helper.m_177412_();
        });
    }

    /** Every composed party gets a breaker: a heavy when there is one, otherwise a re-kinded plain zombie. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_breaker", m_177042_ = 100)
    public static void everyPartyHasABreaker(GameTestHelper helper) {
        setup(helper);
        RaidSettings s = RaidSettings.DEFAULTS;
        // The Brute goes along as the breaker.
        List<RaidPlanner.Candidate> heavyPool = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 1));
        heavyPool.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        heavyPool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 10));
        // The plain compose call takes pool, party size, lesson bits, probe flag, guard flag and
        // settings; the longer form below also passes wing and stage values.
        List<RaidPlanner.Pick> plain = RaidPlanner.compose(heavyPool, 8, 0, false, true, s);
        helper.m_246336_(plain.stream().anyMatch(p -> p.role() == RaidRole.BREAKER
                        && "zenrovel:brute#-".equals(p.kind())),
                "The Brute stayed home: " + plain);
        // With the WALLS lesson the first breaker is a Sapper.
        RaidPlanner.Pick firstWalls = RaidPlanner.compose(heavyPool, 8, Lesson.WALLS.bit, false, true, s).stream()
                .filter(p -> p.role() == RaidRole.BREAKER).findFirst().orElseThrow();
        helper.m_246336_("zenrovel:sapper#-".equals(firstWalls.kind()),
                "WALLS: the first breaker is no Sapper: " + firstWalls);

        // A probe takes one heavy, the Brute, and re-kinds nobody.
        List<RaidPlanner.Candidate> big = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 2));
        big.addAll(RaidTestKit.virtual("zenrovel:sapper#-", 2));
        big.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 26));
        // A probe of 10 from 30 takes exactly one heavy, the Brute, and never re-kinds, even with
        // a second Brute and two Sappers to spare.
        List<RaidPlanner.Pick> probe = RaidPlanner.compose(big, 10, 0, true, true, s);
        helper.m_246336_(probe.size() == 10 && heavies(probe) == 1
                        && RaidTestKit.count(probe, "zenrovel:brute#-") == 1
                        && probe.stream().noneMatch(p -> p.becomes() != null),
                "A probe: " + probe);

        // A LIGHT party of four: a scout, the Brute as breaker and two thieves, no Collector.
        List<RaidPlanner.Candidate> five = new ArrayList<>();
        for (String k : new String[]{"zenrovel:screamer#-", "zenrovel:griefer#-", "zenrovel:marauder#-",
                "zenrovel:collector#-", "zenrovel:brute#-"}) five.add(RaidPlanner.Candidate.virtual(k));
        // Under the LIGHT lesson the order is fixed: scout first, breaker second, then thieves,
        // and the Collector is left out.
        List<RaidPlanner.Pick> four = RaidPlanner.compose(five, 4, Lesson.LIGHT.bit, false, true, s);
        helper.m_246336_(four.size() == 4
                        && four.get(0).role() == RaidRole.SCOUT
                        && four.get(1).role() == RaidRole.BREAKER
                        && "zenrovel:brute#-".equals(four.get(1).kind())
                        && four.get(2).role() == RaidRole.THIEF
                        && four.get(3).role() == RaidRole.THIEF
                        && RaidTestKit.count(four, "zenrovel:collector#-") == 0,
                "A LIGHT party of 4: " + four);

        // Two wings with one Brute: the other wing gets a re-kinded Sapper.
        List<RaidPlanner.Candidate> oneBrute = new ArrayList<>(RaidTestKit.virtual("zenrovel:brute#-", 1));
        oneBrute.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 12));
        // Two wings each need a breaker; with a single Brute, the second wing's breaker is one
        // normal zombie re-kinded a Sapper.
        List<RaidPlanner.Pick> wings = RaidPlanner.compose(oneBrute, 10, 0, false, true, true, 2, 2, false, s);
        helper.m_246336_(wings.size() == 10 && RaidTestKit.count(wings, "zenrovel:brute#-") == 1
                        && rekinded(wings, "zenrovel:sapper#-") == 1,
                "Two wings with one Brute: " + wings);

        // With the moon's help on, no plain zombie is re-kinded.
        List<RaidPlanner.Candidate> plains = new ArrayList<>(RaidTestKit.virtual("minecraft:zombie#normal", 8));
        plains.addAll(RaidTestKit.virtual("minecraft:zombie#miner:iron", 2));
        // With the moon's help on, the last argument true, the party keeps every zombie's own
        // kind.
        helper.m_246336_(RaidPlanner.compose(plains, 10, 0, false, true, true, 2, 2, true, s).stream()
                        .noneMatch(p -> p.becomes() != null),
                "A plain zombie re-kinded with the moon's help on");

        // A loot party with no fighter still gets a re-kinded Sapper.
        List<RaidPlanner.Candidate> thieves = new ArrayList<>();
        for (String k : new String[]{"zenrovel:screamer#-", "zenrovel:griefer#-", "zenrovel:griefer#-",
                "zenrovel:collector#-"}) thieves.add(RaidPlanner.Candidate.virtual(k));
        thieves.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 4));
        // partySize on this pool of 8 gives 5: a Screamer, two Griefers and the Collector, plus
        // one normal zombie re-kinded a Sapper, with no fighter role.
        List<RaidPlanner.Pick> noFighter = RaidPlanner.compose(thieves,
                RaidPlanner.partySize(thieves.size(), false, 0, 0, false, s), 0, false, true, s);
        helper.m_246336_(noFighter.size() == 5 && rekinded(noFighter, "zenrovel:sapper#-") == 1
                        && RaidTestKit.count(noFighter, "zenrovel:griefer#-") == 2
                        && RaidTestKit.count(noFighter, "zenrovel:collector#-") == 1
                        && noFighter.stream().noneMatch(p -> p.role() == RaidRole.FIGHTER),
                "A loot party of 5 with no fighter: " + noFighter);

        // No fighter, no guard: a plain zombie is re-kinded and the Iron Miner stays home.
        List<RaidPlanner.Candidate> tool = new ArrayList<>();
        for (String k : new String[]{"zenrovel:screamer#-", "zenrovel:griefer#-",
                "zenrovel:collector#-", "minecraft:zombie#miner:iron"}) tool.add(RaidPlanner.Candidate.virtual(k));
        tool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 2));
        // With guard off and no fighter, a normal zombie is re-kinded as the breaker and the Iron
        // Miner is not taken at all.
        List<RaidPlanner.Pick> noGuard = RaidPlanner.compose(tool, 4, 0, false, false, s);
        helper.m_246336_(noGuard.size() == 4
                        && rekinded(noGuard, "zenrovel:sapper#-") == 1
                        && RaidTestKit.count(noGuard, "minecraft:zombie#miner:iron") == 0
                        && noGuard.stream().filter(p -> p.role() == RaidRole.BREAKER).count() == 1,
                "No fighter, no guard: " + noGuard);

        // With no heavy, a plain zombie becomes the breaker: a Sapper at stage 2, a Brute at stage 3.
        for (int stage : new int[]{2, 3}) {
            // The stage sets what a normal zombie turns into: a Sapper at stage 2, a Brute from
            // stage 3 up.
            String as = stage >= 3 ? "zenrovel:brute#-" : "zenrovel:sapper#-";
            List<RaidPlanner.Pick> picks = RaidPlanner.compose(plains, 6, 0, false, true, true, 1, stage, false, s);
            RaidPlanner.Pick made = picks.stream().filter(p -> p.becomes() != null).findFirst().orElse(null);
            helper.m_246336_(picks.size() == 6 && rekinded(picks, as) == 1
                            && made != null && made.role() == RaidRole.BREAKER
                            && "minecraft:zombie#normal".equals(made.who().kind()) && as.equals(made.kind()),
                    "Stage " + stage + ", no heavy: " + picks);
        }

        // Warriors stay fighters; the one plain zombie is re-kinded a Sapper.
        List<RaidPlanner.Candidate> warriors = new ArrayList<>(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 6));
        warriors.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 1));
        // The one normal zombie becomes the Sapper and three iron warriors fill the rest as
        // fighters.
        List<RaidPlanner.Pick> swapped = RaidPlanner.compose(warriors, 4, 0, false, false, false, 1, 2, false, s);
        helper.m_246336_(swapped.size() == 4 && rekinded(swapped, "zenrovel:sapper#-") == 1
                        && RaidTestKit.count(swapped, "minecraft:zombie#warrior:iron") == 3,
                "No plain fighter: " + swapped);

        // Sleepers are never re-kinded: the Iron Miners break.
        List<RaidPlanner.Candidate> sleepers = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            sleepers.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#normal",
                    Job.FORAGER, true, 0));
        }
        for (int i = 0; i < 2; i++) {
            sleepers.add(RaidPlanner.Candidate.sleeper(UUID.randomUUID(), "minecraft:zombie#miner:iron",
                    Job.WORKER, true, 0));
        }
        // Sleepers are never re-kinded, so with no heavy present the Iron Miners serve as
        // breakers.
        List<RaidPlanner.Pick> tools = RaidPlanner.compose(sleepers, 6, 0, false, true, s);
        helper.m_246336_(tools.size() == 6
                        && tools.stream().noneMatch(p -> p.becomes() != null)
                        && heavies(tools) == 0
                        && tools.stream().filter(p -> p.role() == RaidRole.BREAKER)
                        .allMatch(p -> "minecraft:zombie#miner:iron".equals(p.kind())),
                "All sleepers: " + tools);

        // On a real nest: the re-kinded Sapper is mustered, sent home, and brought out.
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = RaidTestKit.raidNest(helper, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            n.virtual.clear();
            n.virtual.put("minecraft:zombie#normal", 6);
            NestMemory.TargetMemory t = RaidTestKit.target(helper, n, 7, 7,
                    new UUID[]{RaidTestKit.absent(helper, 7, 7)});
            t.raids = 1;
            int population = NestManager.population(level, n);
            // A copy of the virtual counts is taken to prove a raid sent home before anyone came
            // out leaves them unchanged.
            Object2IntOpenHashMap<String> before = new Object2IntOpenHashMap<>(n.virtual);
            Raid r = RaidTestKit.paperRaid(helper, n, t);
            // One plain zombie is mustered as a Sapper breaker; the population stays the same.
            List<Raid.Reserved> made = r.reserve.stream().filter(k -> k.was() != null).toList();
            // The muster moves r.size normal zombies out of the virtual count; re-kinding one into
            // a Sapper leaves the population the same.
            helper.m_246336_(made.size() == 1 && "zenrovel:sapper#-".equals(made.get(0).kind())
                            && "minecraft:zombie#normal".equals(made.get(0).was())
                            && made.get(0).role() == RaidRole.BREAKER
                            && n.virtual.getInt("minecraft:zombie#normal") == 6 - r.size
                            && NestManager.population(level, n) == population,
                    "The muster: " + r.reserve + ", virtual " + n.virtual
                            + ", population " + NestManager.population(level, n) + " of " + population);
            // Sent home before anyone came out, the nest is as it was.
            RaidDirector.home(level, n);
            helper.m_246336_(n.virtual.equals(before) && NestManager.population(level, n) == population,
                    "Home before it came out: " + n.virtual);
            // The night is cleared so inCamp can start a fresh raid on the same nest.
            n.memory.decided = -1;
            n.memory.nextRaidDay = -1;
            // Once it has come out, the Sapper stays a Sapper at home.
            Raid again = RaidTestKit.inCamp(helper, n, t);
            Raid.Reserved key = again.reserve.stream()
                    .filter(k -> k.was() != null).findFirst().orElseThrow();
            // Bringing the Sapper out makes its change of kind stick.
            helper.m_246336_(RaidBodies.outReserved(level, n, again, key,
                            Vec3.m_82539_(helper.m_177449_(new BlockPos(7, 2, 7)))),
                    "The Sapper did not come out");
            RaidDirector.home(level, n);
            long sappers = bank.sleepers.stream().filter(x -> "zenrovel:sapper#-".equals(x.kind)).count()
                    + n.live.stream().filter(e -> "zenrovel:sapper#-".equals(e.kind)).count();
            // After coming out the Sapper returns home as a Sapper, as a sleeper or a live one, so
            // only 5 normal zombies remain and the population is unchanged.
            helper.m_246336_(sappers == 1 && n.virtual.getInt("minecraft:zombie#normal") == 5
                            && NestManager.population(level, n) == population,
                    "Home after it came out: Sappers " + sappers
                            + ", virtual " + n.virtual
                            + ", population " + NestManager.population(level, n));
            // A moon raid with no heavy re-kinds a single Sapper as its breaker.
            Nest plainNest = RaidTestKit.raidNest(helper, 250, 0, NestTemp.COLD);
            plainNest.virtual.clear();
            plainNest.virtual.put("minecraft:zombie#normal", 20);
            plainNest.virtual.put("minecraft:zombie#miner:iron", 2);
            SZConfig.testRaidMoon = true;
            Raid moon = RaidTestKit.paperRaid(helper, plainNest, RaidTestKit.target(helper, plainNest,
                    7, 9, new UUID[]{RaidTestKit.absent(helper, 7, 9)}));
            List<Raid.Reserved> moonMade = moon.reserve.stream().filter(k -> k.was() != null).toList();
            // A moon raid of 8 or more with no heavy re-kinds exactly one zombie, and that one is
            // a Sapper breaker.
            helper.m_246336_(moon.moon && moon.size >= 8
                            && moonMade.size() == 1 && "zenrovel:sapper#-".equals(moonMade.get(0).kind())
                            && moonMade.get(0).role() == RaidRole.BREAKER,
                    "A moon raid of " + moon.size + " with no heavy: "
                            + moonMade.size() + " re-kinded, " + moon.reserve);
            RaidDirector.home(level, plainNest);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_fight", m_177042_ = 800)
    public static void noHalfLostRetreatOnABloodMoon(GameTestHelper h) {
        setup(h);
        // Each trigger on its own: under the moon only HALF_LOST and STALL keep the raid fighting.
        BiFunction<String, Boolean, RaidPlanner.RaidFacts> facts = (trigger, bloodMoon) -> new RaidPlanner.RaidFacts(
                trigger.equals("dawn") ? 21800L : 18000L, false,
                trigger.equals("cart") ? 10 : 0, trigger.equals("cart") ? 24 : -1, false, 0,
                trigger.equals("cart"), trigger.equals("half") ? 5 : 1, 10,
                trigger.equals("offline") ? RaidPlanner.OwnerState.OFFLINE : trigger.equals("away") ? RaidPlanner.OwnerState.AWAY : RaidPlanner.OwnerState.HOME,
                false, trigger.equals("away") ? 200L : 0L, trigger.equals("stall") ? 3600L : 0L,
                trigger.equals("timeout") ? 12001L : 1000L, trigger.equals("admin"), 3600,
                bloodMoon.booleanValue());
        Map<String, RaidEnd> ends = Map.of("dawn", RaidEnd.DAWN, "cart", RaidEnd.CART_FULL, "half", RaidEnd.HALF_LOST,
                "offline", RaidEnd.OWNER_OFFLINE, "away", RaidEnd.OWNER_AWAY, "stall", RaidEnd.STALL, "timeout", RaidEnd.TIMEOUT,
                "admin", RaidEnd.ADMIN);
        for (Map.Entry<String, RaidEnd> e : ends.entrySet()) {
            RaidEnd normal = RaidPlanner.retreatReason(facts.apply(e.getKey(), false));
            RaidEnd moon = RaidPlanner.retreatReason(facts.apply(e.getKey(), true));
            // Only HALF_LOST and STALL are ignored under the moon. Every other end must be
            // reported unchanged on both kinds of night.
            boolean fights = e.getValue() == RaidEnd.HALF_LOST || e.getValue() == RaidEnd.STALL;
            h.m_246336_(normal == e.getValue() && moon == (fights ? null : e.getValue()),
                    e.getKey() + ": a normal night " + normal + ", the moon " + moon);
        }
        h.m_246336_(RaidPlanner.retreatReason(facts.apply("none", true)) == null
                && RaidPlanner.retreatReason(facts.apply("none", false)) == null,
                "A raid with nothing wrong turned back");
        // With nobody left the raid turns back even under the moon.
        BiFunction<Long, Boolean, RaidPlanner.RaidFacts> nobody = (tod, bloodMoon) -> new RaidPlanner.RaidFacts(tod, false,
                0, -1, false, 0, true, 10, 10, RaidPlanner.OwnerState.HOME, false, 0L, 0L,
                1000L, false, 3600, bloodMoon.booleanValue(), true);
        // With nobody left, HALF_LOST applies on a moon night as on a normal one. At 21800 DAWN is
        // reported instead, so dawn takes precedence over HALF_LOST.
        h.m_246336_(RaidPlanner.retreatReason(nobody.apply(18000L, true)) == RaidEnd.HALF_LOST
                && RaidPlanner.retreatReason(nobody.apply(18000L, false)) == RaidEnd.HALF_LOST
                && RaidPlanner.retreatReason(nobody.apply(21800L, true)) == RaidEnd.DAWN,
                "Nobody left: the moon " + RaidPlanner.retreatReason(nobody.apply(18000L, true))
                        + ", a normal night " + RaidPlanner.retreatReason(nobody.apply(18000L, false))
                        + ", at dawn " + RaidPlanner.retreatReason(nobody.apply(21800L, true)));

        RaidTestKit.moonScale();
        SZConfig.testNestMessages = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            RaidTestKit.Ear owner = RaidTestKit.ear(h, 7, 7);
            RaidTestKit.wall(h, 10, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            Raid r = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, r);
            h.m_246336_(r.moon, "Not a moon raid");
            // With size 9 this marks 6 lost (9 - 9/3) and with 10 it marks 7, so always at least
            // two thirds are gone. On a normal night that is enough to turn back, but a moon raid
            // is expected to keep fighting.
            r.lost = r.size - (r.size / 3);
            int horns = RaidDirector.hornsPlayed;
            String key = "message.zenrovel.raid.repelled";
            BooleanSupplier told = () -> owner.said.stream().anyMatch(c ->
                    c.m_214077_() instanceof TranslatableContents tc && key.equals(tc.m_237508_()));
            // Two thirds lost: under the moon the raid keeps fighting.
            h.m_177425_().m_177559_(400, () -> h.m_246336_(NestManager.bank(level, n).raid == r && r.stage == RaidStage.ASSAULT
                            && RaidDirector.hornsPlayed == horns && !told.getAsBoolean(),
                    "Two thirds lost under the moon, and it turned back: " + r.stage + " " + r.end
                            + ", horns " + (RaidDirector.hornsPlayed - horns))).m_177562_(() -> {
                // Dawn still ends it.
                NestTestKit.time(h, 21800);
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.end == RaidEnd.DAWN && r.stage != RaidStage.ASSAULT,
                        "No retreat at dawn: " + r.stage + " " + r.end);
            }).m_177552_(() -> h.m_246336_(RaidDirector.hornsPlayed == horns + 2,
                    "(the horn's second blast not yet: " + (RaidDirector.hornsPlayed - horns) + ")")).m_177562_(() -> {
                // The defender is told only once the members are clear of the base.
                h.m_246336_(NestManager.bank(level, n).raid != r || RaidDirector.clearOfBase(level, r) || !told.getAsBoolean(),
                        "Told while the members are still at the base: " + owner.said);
                // The members are removed, not killed, so they clear the base and the report to
                // the defender can be checked on the next step.
                for (Mob mob : RaidBodies.live(level, r)) mob.m_146870_();
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(told.getAsBoolean(), "The defender was not told the raid was beaten back: " + owner.said);
                // Only the raid still held by the bank is sent home, so a raid that already ended
                // is not ended twice.
                if (NestManager.bank(level, n).raid == r) RaidDirector.home(level, n);

                // The newest log entry is the raid that just ended. It must be BEATEN with DAWN as
                // its end, not HALF_LOST.
                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                h.m_246336_(last.id() == r.id && last.outcome() == RaidOutcome.BEATEN && last.end() == RaidEnd.DAWN,
                        "Not beaten at dawn: " + last);

                // A moon raid with everyone fallen turns back as HALF_LOST.
                NestTestKit.time(h, 18000);
                Raid empty = RaidTestKit.atCamp(h, n, t);
                RaidTestKit.assault(h, n, empty);
                h.m_246336_(empty.moon, "The second raid is not a moon raid");
                int hornsBefore = RaidDirector.hornsPlayed;
                for (Mob mob : RaidBodies.live(level, empty)) mob.m_6074_();
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(empty.stage == RaidStage.ASSAULT
                                || empty.members.isEmpty() && empty.reserve.isEmpty(),
                        "Not all fallen and it turned back: " + empty.stage + " " + empty.end);
                // Killing the mobs may not empty the raid's lists within one step, so the check
                // above accepts either outcome. These lines move everyone still listed into lost
                // by hand, so the raid truly has nobody left before the next step.
                empty.lost += empty.members.size() + empty.reserve.size();
                empty.members.clear();
                empty.reserve.clear();
                RaidTestKit.step(h, n, level.m_46467_());
                // The single extra horn is the retreat signal for the empty moon raid.
                h.m_246336_(empty.end == RaidEnd.HALF_LOST && empty.stage != RaidStage.ASSAULT
                                && RaidDirector.hornsPlayed == hornsBefore + 1,
                        "A moon raid with nobody left: " + empty.stage + " " + empty.end
                                + ", horns " + (RaidDirector.hornsPlayed - hornsBefore));
                // The empty raid is sent home only if the bank still holds it.
                if (NestManager.bank(level, n).raid == empty) RaidDirector.home(level, n);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_learn", m_177042_ = 100)
    public static void aBloodMoonRaidTeachesButIsNotAvoided(GameTestHelper h) {
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory t = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50L, 40L);
        t.streak = 1;
        Raid moon = finished(0, 3, true);
        moon.moon = true;
        moon.deaths.ranged = 3;
        RaidPlanner.learn(memory, t, moon, RaidOutcome.BEATEN, 50L, RandomSource.m_216335_(3L), s);
        // A beaten moon raid still counts as lost and still teaches its lesson. It leaves streak
        // at 1 and avoidUntil at 40, the values set before the call. With seed 3 and day 50, the
        // next raid falls on day 52 to 54.
        h.m_246336_(memory.nextRaidDay >= 52L
                        && memory.nextRaidDay <= 54L && memory.raidsLost == 1
                        && Lesson.RANGED.in(t.lessons) && t.streak == 1 && t.avoidUntil == 40L,
                "A beaten moon raid: next " + memory.nextRaidDay + ", lost " + memory.raidsLost
                        + ", lessons " + t.lessons + ", streak " + t.streak + ", avoid " + t.avoidUntil);
        // On a normal night a beaten raid makes the nest avoid the target for a while.
        NestMemory normalMemory = new NestMemory();
        NestMemory.TargetMemory normalTarget = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50L, 0L);
        Raid normal = finished(0, 3, true);
        normal.deaths.ranged = 3;
        RaidPlanner.learn(normalMemory, normalTarget, normal, RaidOutcome.BEATEN, 50L, RandomSource.m_216335_(3L), s);
        // On a normal night the same loss moves the streak from 0 to 1 and sets avoidUntil to day
        // 55, five days after the raid day of 50.
        h.m_246336_(normalTarget.streak == 1 && normalTarget.avoidUntil == 55L
                        && Lesson.RANGED.in(normalTarget.lessons) && normalMemory.raidsLost == 1,
                "A beaten raid on a normal night: streak " + normalTarget.streak
                        + ", avoid " + normalTarget.avoidUntil);
        // The switch is honoured: off, the loss is a loss like any other.
        NestMemory.TargetMemory offTarget = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50L, 0L);
        Raid offMoon = finished(0, 3, true);
        offMoon.moon = true;
        RaidPlanner.learn(new NestMemory(), offTarget, offMoon, RaidOutcome.BEATEN, 50L, RandomSource.m_216335_(3L),
                s.with(b -> b.onBloodMoon = false));
        // With onBloodMoon switched off, the moon flag is ignored and the result matches the
        // normal-night case above.
        h.m_246336_(offTarget.streak == 1 && offTarget.avoidUntil == 55L,
                "onBloodMoon off: streak " + offTarget.streak + ", avoid " + offTarget.avoidUntil);
        // A won moon raid resets the streak and counts the win.
        t.streak = 2;
        Raid won = finished(20, 0, true);
        won.moon = true;
        RaidPlanner.learn(memory, t, won, RaidOutcome.WON, 60L, RandomSource.m_216335_(3L), s);
        h.m_246336_(t.streak == 0 && t.won == 1 && memory.raidsWon == 1,
                "A won moon raid: streak " + t.streak + ", won " + t.won);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_yesterday", m_177042_ = 200)
    public static void aMoonNightEndsYesterdaysRaid(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidOwnersHome = true;
        SZConfig.testRaidCartRebuildNights = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long day = 10L;
            // This is day 10 at tick 13000 of that day. The raid built below belongs to day 9, so
            // tonight is a new night.
            level.m_8615_(day * 24000L + 13000L);
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)});
            Function<Raid.CartState, Raid> yesterday = state -> {
                // The decision and next raid day are cleared so that building yesterday's raid is
                // not blocked. Afterwards decided is set to day - 1, which leaves tonight
                // undecided and lets the tick plan a new raid.
                n.memory.decided = -1;
                n.memory.nextRaidDay = -1;
                Raid r = RaidTestKit.paperRaid(h, n, t);
                r.day = day - 1;
                r.stage = RaidStage.RETURN;
                r.end = RaidEnd.DAWN;
                r.back = level.m_46467_();
                r.backFrom = r.camp;
                r.addLoad(new ItemStack(Items.f_42415_, 3));
                if (state == Raid.CartState.STRANDED) {
                    r.cart.state = Raid.CartState.STRANDED;
                    r.cart.since = level.m_46467_();
                    r.cart.horse = UUID.randomUUID();
                } else if (state == Raid.CartState.PAPER) {
                    r.cart.state = Raid.CartState.PAPER;
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128359_("id", "zenrovel:cart_horse");
                    r.cart.nbt = nbt;
                }
                n.memory.decided = day - 1;
                RaidTestKit.sync(n, r);
                return r;
            };
            try {
                // A stranded train: yesterday's raid is finished and its train is left stranded on the wagon.
                SZConfig.testRaidMoon = true;
                Raid stranded = yesterday.apply(Raid.CartState.STRANDED);
                // The generation is read before the tick because the stranded entry is matched on
                // both the raid id and this generation.
                long gen = stranded.cart.gen;
                RaidDirector.tick(level, n, level.m_46467_(), false);
                Wagon w = bank.wagon;
                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                h.m_246336_(last.id() == stranded.id && w != null
                                && w.stranded.stream().anyMatch(x -> x[0] == stranded.id && x[1] == gen),
                        "Yesterday's raid with a stranded train was not finished at the moon: " + last
                                + ", stranded " + (w == null ? null : w.stranded.stream().map(Arrays::toString).toList()));
                Raid tonight = bank.raid;
                h.m_246336_(tonight != null && tonight != stranded && tonight.moon && tonight.day == day,
                        "No moon raid tonight after it: " + n.raidWhy);

                RaidDirector.home(level, n);
                // A paper train: its load lands at home, and tonight's moon raid takes the same train.
                Raid paper = yesterday.apply(Raid.CartState.PAPER);
                // The train's tag is kept before the tick so it can be compared with the cart of
                // tonight's raid.
                CompoundTag train = paper.cart.nbt;
                // Diamonds are counted in both the inbox and the wagon load, so the three carried
                // home are found wherever they land.
                int diamonds = inInbox(bank, Items.f_42415_) + stableCount(bank, Items.f_42415_);
                RaidDirector.tick(level, n, level.m_46467_(), false);
                h.m_246336_(n.memory.raidLog.get(n.memory.raidLog.size() - 1).id() == paper.id
                                && inInbox(bank, Items.f_42415_) + stableCount(bank, Items.f_42415_) == diamonds + 3,
                        "Yesterday's raid with a paper train: diamonds "
                                + (inInbox(bank, Items.f_42415_) + stableCount(bank, Items.f_42415_) - diamonds));
                h.m_246336_(bank.raid != null && bank.raid != paper && bank.raid.moon
                                && train.equals(bank.raid.cart.nbt),
                        "No moon raid tonight with the train that came home: "
                                + (bank.raid == null ? n.raidWhy : bank.raid.cart.nbt));
                RaidDirector.home(level, n);
                // The moon is turned off for the next case only, then turned back on before the
                // train-out case.
                SZConfig.testRaidMoon = false;

                // Without the moon yesterday's raid is left as it is.
                Raid noMoon = yesterday.apply(Raid.CartState.PAPER);
                RaidDirector.tick(level, n, level.m_46467_(), false);
                h.m_246336_(bank.raid == noMoon && noMoon.stage == RaidStage.RETURN,
                        "Without the moon yesterday's raid was finished");
                RaidDirector.home(level, n);

                SZConfig.testRaidMoon = true;
                // A train still out on the road: the raid is not finished.
                Raid out = yesterday.apply(Raid.CartState.NONE);
                // The cart is marked PAPER with no tag, then the train is placed in the world. The
                // raid must see it as OUT and leave the raid unfinished.
                out.cart.state = Raid.CartState.PAPER;
                out.cart.nbt = null;
                RaidTestKit.playerAt(h, h.m_177449_(new BlockPos(9, 2, 10)));
                RaidTestKit.trainOut(h, n, out, 9, 7, RaidTestKit.WEST);
                RaidDirector.tick(level, n, level.m_46467_(), false);
                h.m_246336_(bank.raid == out && out.stage == RaidStage.RETURN && out.cart.state == Raid.CartState.OUT,
                        "A train out on the road: " + (bank.raid == out ? out.stage + " " + out.cart.state : "finished"));
                RaidDirector.home(level, n);
            } finally {
                // The finally block resets the time whatever happens, so a failed check does not
                // leave the level on day 10.
                level.m_8615_(18000L);
            }
            h.m_177412_();
        });
    }

    private static int stableCount(NestBank bank, Item item) {
        // With no wagon the count is 0, so callers can add it to the inbox count without a null
        // check.
        return bank.wagon == null ? 0 : bank.wagon.load.stream().filter(e -> e.stack.m_150930_(item)).mapToInt(e -> e.stack.m_41613_()).sum();
    }

    // raids.maxAlive caps how many raid members are out at once; the rest wait as reserves.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_alive_cap", m_177042_ = 900)
    public static void raidKeepsAtMostMaxAliveOut(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidCart = false;
        SZConfig.testRaidMaxAlive = 6;
        SZConfig.testNestMaxLive = 2;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // Twelve in reserve, more than the cap lets out.
            reserve(r,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "zenrovel:collector#-", RaidRole.COLLECTOR,
                    "zenrovel:griefer#-", RaidRole.THIEF,
                    "minecraft:zombie#warrior:iron", RaidRole.GUARD,
                    "zenrovel:water_carrier#-", RaidRole.QUENCHER,
                    "minecraft:zombie#miner:iron", RaidRole.BREAKER,
                    "zenrovel:brute#-", RaidRole.BREAKER,
                    "zenrovel:screamer#-", RaidRole.SCOUT,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "minecraft:zombie#normal", RaidRole.FIGHTER);
            // Role and kind of each member, in the order they first came out.
            List<String> order = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            // The cap the watcher checks against; lowered as the test goes on.
            int[] most = {6};
            h.m_177423_(() -> {
                List<Mob> live = RaidBodies.live(level, r);
                h.m_246336_(live.size() <= most[0], live.size() + " members out, over the cap of " + most[0]);
                // Each member is recorded only the first time it is seen, so the list keeps
                // release order and ignores repeat ticks.
                for (Mob mob : live) if (seen.add(mob.m_20148_())) order.add(roleOf(r, mob)
                            + "/" + EntityType.m_20613_(mob.m_6095_()).m_135815_());
            });
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 6,
                            "(waiting for six: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177544_(40).m_177562_(() -> {
                        // The six released first are expected in this order: the scout, both
                        // breakers (the brute first), the quencher, the guard and the thief.
                        // Fighters and collectors stay behind as reserves.
                        h.m_246336_(order.equals(List.of(
                                        "SCOUT/screamer", "BREAKER/brute", "BREAKER/zombie",
                                        "QUENCHER/water_carrier", "GUARD/zombie", "THIEF/griefer")),
                                "Not the scout, the breakers (the Brute first), the quencher, the guard, the thief: " + order);
                        h.m_246336_(RaidBodies.live(level, r).size() == 6 && r.reserve.size() == 6
                                        && r.reserve.stream().allMatch(k -> k.role() == RaidRole.FIGHTER || k.role() == RaidRole.COLLECTOR)
                                        && RaidDirector.view(n.id, r.id).capped,
                                "The rest are not reserves on paper: " + r.reserve + ", capped "
                                        + RaidDirector.view(n.id, r.id).capped);
                        // nest.maxLiveTotal 4 now caps the raid below raids.maxAlive.
                        SZConfig.testNestMaxLiveTotal = 4;
                        RaidBodies.live(level, r).forEach(LivingEntity::m_6074_);
                        most[0] = 4;
                    }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                            "(waiting for four: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177544_(60).m_177562_(() -> {
                        // Refilling four slots from six reserves leaves two.
                        h.m_246336_(RaidBodies.live(level, r).size() == 4 && r.reserve.size() == 2,
                                "nest.maxLiveTotal 4: " + RaidBodies.live(level, r).size()
                                        + " out, reserve " + r.reserve);
                        // Both limits are changed and everyone is killed, so with raids.maxAlive
                        // at 0 nobody should come back out.
                        SZConfig.testNestMaxLiveTotal = -1;
                        SZConfig.testRaidMaxAlive = 0;
                        RaidBodies.live(level, r).forEach(LivingEntity::m_6074_);
                        most[0] = 0;
                    }).m_177552_(() -> h.m_246336_(n.liveLoaded == 0,
                            "(the nest has not counted its dead yet: " + n.liveLoaded + ")"))
                    // Checked only once the nest has counted its dead.
                    .m_177544_(100).m_177562_(() -> h.m_246336_(
                            RaidBodies.live(level, r).isEmpty() && r.reserve.size() == 2,
                            "raids.maxAlive 0: " + RaidBodies.live(level, r).size()
                                    + " out, reserve " + r.reserve))
                    .m_177543_();
        });
    }

    /**
     * Reinforcements from the reserve come out in groups, never over the cap,
     * never while the camp is watched, and not before the next group's time.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_reinforce", m_177042_ = 1200)
    public static void reinforcementsComeInWaves(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidCart = false; // the raid walks
        // At most six out at once.
        SZConfig.testRaidMaxAlive = 6;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, owner.m_20148_()));
            RaidTestKit.holdCamp(r);
            // Twelve kind-and-role pairs packed flat, 24 slots in all, because reserve() reads its
            // arguments two at a time.
            Object[] twelve = new Object[24];
            for (int i = 0; i < 12; i++) {
                twelve[2 * i] = "minecraft:zombie#normal";
                twelve[2 * i + 1] = RaidRole.FIGHTER;
            }
            reserve(r, twelve);

            Vec3 camp = Vec3.m_82539_(r.camp);
            List<Long> out = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            // Starts at -100 so the first one out passes the 5-tick gap check whatever the current
            // tick is.
            long[] lastOut = new long[] {-100L};
            boolean[] watched = new boolean[] {false};

            // Checked every tick: at most two come out in a tick, at most six
            // are out, and each new one comes out at the camp, unwatched, at
            // least 5 ticks after the last and away from every player.
            h.m_177423_(() -> {
                long now = level.m_46467_();
                h.m_246336_(NestPopulation.lastTickHatches <= 2, "More than 2 out in a tick");
                List<Mob> live = RaidBodies.live(level, r);
                h.m_246336_(live.size() <= 6, live.size() + " out, over the cap of 6");
                for (Mob m : live) {
                    m.m_21557_(true);
                    // Only a first sighting is checked and timed; those already seen are counted
                    // once and then skipped on later ticks.
                    if (!seen.add(m.m_20148_())) continue; // one that has come out before
                    h.m_246336_(now - lastOut[0] >= 5, "Two out " + (now - lastOut[0]) + " ticks apart");
                    lastOut[0] = now;
                    h.m_277053_(watched[0], "One came out while a player saw the camp");
                    h.m_246336_(m.m_20182_().m_82554_(camp) <= 7.5, "One came out away from the camp: " + RaidTestKit.rel(h, m.m_20183_()));
                    for (ServerPlayer p : level.m_6907_())
                        h.m_246336_(m.m_20270_(p) > 4, "One came out within the watch radius of a player");
                    out.add(now);
                }
            });

            long[] killed = new long[] {0L};
            long[] group = new long[] {0L};
            ServerPlayer[] watcher = new ServerPlayer[] {null};

            h.m_177425_()
                .m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 6, "(the first wave: " + RaidBodies.live(level, r).size() + ")"))
                .m_177544_(20).m_177562_(() -> {
                    // Twelve were reserved and six came out, so six must remain and the raid must
                    // report itself capped.
                    h.m_246336_(RaidBodies.live(level, r).size() == 6 && r.reserve.size() == 6
                        && RaidDirector.view(n.id, r.id).capped,
                        "The first wave: " + RaidBodies.live(level, r).size() + " out, reserve " + r.reserve.size());
                    RaidTestKit.assault(h, n, r);
                    // Clears the first wave's times so the next step sees only what comes out
                    // after the assault starts.
                    out.clear();
                })
                .m_177544_(40).m_177562_(() -> {
                    h.m_246336_(out.isEmpty(), "One came out with nobody fallen: " + out);
                    // Three fall in the same tick, so their replacements form one group whose
                    // timing the next steps measure.
                    RaidBodies.live(level, r).subList(0, 3).forEach(LivingEntity::m_6074_);
                    killed[0] = level.m_46467_();
                })
                .m_177552_(() -> h.m_246336_(out.size() == 3, "(the group: " + out + ")"))
                .m_177562_(() -> {
                    // Three fell at once; all three are back within 200 ticks.
                    h.m_246336_(out.get(2) - killed[0] <= 200 && RaidBodies.live(level, r).size() == 6,
                        "The group of three: out at " + out + " (killed at " + killed[0] + ")");
                    // The first of the three sets the group's time; no new group may start before
                    // 200 ticks after it.
                    group[0] = out.get(0);
                    out.clear();
                    RaidBodies.live(level, r).get(0).m_6074_();
                })
                .m_177552_(() -> h.m_246336_(level.m_46467_() >= group[0] + 200 - 10, "(the next group's time)"))
                .m_177562_(() -> {
                    // ...and not before that time has come.
                    h.m_246336_(out.isEmpty(), "One came out before the next group's time: " + out + " (the group at " + group[0] + ")");
                    // Now a player watches the camp: not one more comes out.
                    BlockPos c = r.camp.m_121996_(h.m_177449_(BlockPos.f_121853_));
                    // Puts the watcher five blocks to one side of the camp in z, flipping to the
                    // other side when +5 would pass 14, so it stays in the arena.
                    watcher[0] = NestTestKit.watcher(h, c.m_123341_(), c.m_123343_() + 5 <= 14 ? c.m_123343_() + 5 : c.m_123343_() - 5);
                    // From here the per-tick check fails if anything at all comes out.
                    watched[0] = true;
                    // Checked at once: if the camp were not seen, the quiet 80 ticks that follow
                    // would prove nothing.
                    h.m_246336_(RaidSpots.seen(level, r.camp), "The watcher does not see the camp");
                })
                .m_177544_(80).m_177562_(() -> {
                    h.m_246336_(out.isEmpty(), "One came out while the camp was seen: " + out);
                    ZenroVelTests.leave(h, watcher[0]);
                    watched[0] = false;
                })
                .m_177552_(() -> h.m_246336_(out.size() == 1, "(the next group)"))
                .m_177544_(20).m_177562_(() -> h.m_246336_(
                        out.size() == 1 && out.get(0) >= group[0] + 200 && RaidBodies.live(level, r).size() == 6 && r.reserve.size() == 2,
                        "The next group: out at " + out + " (the last group at " + group[0] + "), "
                            + RaidBodies.live(level, r).size() + " out, reserve " + r.reserve.size()))
                .m_177543_();
        });
    }

    /**
     * The nest's own cap at home holds while the raid's six are out, as do
     * nest.maxLiveTotal and a full Live list.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_home_slots", m_177042_ = 900)
    public static void raidersDoNotTakeTheNestsHomeSlots(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 48;
        SZConfig.testRaidOwnersHome = true;
        SZConfig.testRaidCart = false; // they walk
        // Zero here, and -1 later, change the raid's own cap between steps, so the count at home
        // is checked against the nest's caps as they change.
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 2);
            n.state = NestState.ACTIVE;
            NestBank bank = NestManager.bank(level, n);
            NestTestKit.watcher(h, 2, 5);
            n.virtual.put("minecraft:zombie#normal", 4);
            // The target sits 200 blocks off in z, so the raid stays at its camp and does not
            // reach it.
            BlockPos base = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 200);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, base, RaidTestKit.absent(h, base)));
            RaidTestKit.campAt(h, n, r, 2, 13);
            RaidTestKit.holdCamp(r);
            reserve(r, "minecraft:zombie#normal", RaidRole.FIGHTER);
            for (int i = 0; i < 6; i++)
                RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 1 + i % 3, 2, 11 + i / 3), RaidRole.FIGHTER);
            // Set by hand because the members were added after reserve() worked out the size.
            r.size = 7; // six members and one in reserve
            // Runs the nest's update once so the next assertion sees the six members counted in
            // both liveLoaded and raidLive.
            NestPopulation.ruleU(level, n, level.m_46467_());
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(n.liveLoaded == 6 && n.raidLive == 6,
                    "The raid's six: loaded " + n.liveLoaded + ", the raid's " + n.raidLive);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
            NestTestKit.sleeper(h, n, null, Job.GUARD, 1);
            // Lowered only after the six are out, so the home cap of 2 is tested with raid members
            // already in the nest's counts.
            SZConfig.testNestMaxLive = 2; // the nest's own cap at home
            // Night.
            NestTestKit.time(h, 13000L);

            // MAX_VALUE turns the total-cap check off until a step sets a real cap.
            int[] cap = new int[] {Integer.MAX_VALUE};
            int[] homeCap = new int[] {2};
            Set<UUID> seenHome = new HashSet<>();
            int[] cameOutHome = new int[] {0};
            h.m_177423_(() -> {
                // Home slots are the nest's own, not the nest's minus whoever
                // is out, so those at home never exceed the cap.
                h.m_246336_(home(h, n).size() <= homeCap[0],
                        home(h, n).size() + " at home, over the nest's own cap of " + homeCap[0]);
                // The cap on every body of the nest's about.
                h.m_246336_(NestTestKit.live(h, n).size() <= cap[0],
                        NestTestKit.live(h, n).size() + " of the nest's about, over nest.maxLiveTotal " + cap[0]);
                // Count each one that comes out at home.
                for (Mob m : home(h, n)) if (seenHome.add(m.m_20148_())) cameOutHome[0]++;
            });

            h.m_177425_()
                .m_177552_(() -> h.m_246336_(home(h, n).size() == 2, "(the guards at home: " + home(h, n).size() + NestTestKit.describe(h, n) + ")"))
                .m_177544_(60).m_177562_(() -> {
                    h.m_246336_(home(h, n).size() == 2 && asleepAtHome(bank) == 1
                        && RaidBodies.live(level, r).size() == 6 && n.raidLive == 6,
                        "The nest's own cap 2 with the raid's six out: " + home(h, n).size() + " at home, "
                            + asleepAtHome(bank) + " asleep, " + RaidBodies.live(level, r).size() + " of the raid out");
                    // With two at home, nothing more is added.
                    NestPopulation.Added full = NestPopulation.addResidents(level, n, List.of("minecraft:zombie#normal"));
                    // Two at home fill the cap of 2, so the add is refused as CAPPED even though
                    // the raid's six are out.
                    h.m_246336_(full.out() == 0 && full.held() == NestPopulation.Held.CAPPED,
                            "nest add with 2 at home: " + full);
                    // One at home goes; now one more fits.
                    home(h, n).get(0).m_146870_();
                    NestPopulation.ruleU(level, n, level.m_46467_());
                    NestPopulation.Added one = NestPopulation.addResidents(level, n, List.of("minecraft:zombie#normal"));
                    // With one at home there is one free slot; the six out on the raid do not take
                    // it.
                    h.m_246336_(one.out() == 1 && one.held() == NestPopulation.Held.NONE && home(h, n).size() == 2,
                            "nest add with 1 at home and the raid's six out: " + one + ", " + home(h, n).size() + " at home");
                    // The total cap goes down to seven.
                    SZConfig.testNestMaxLiveTotal = 7;
                    // Kept in step with the config so the per-tick check uses the same limit.
                    cap[0] = 7;
                    home(h, n).get(0).m_146870_();
                    NestPopulation.ruleU(level, n, level.m_46467_());
                    // One more at home is removed and the raid's own cap is lifted, leaving only
                    // the total of 7 to limit how many come out.
                    SZConfig.testRaidMaxAlive = -1;
                })
                .m_177544_(100).m_177562_(() -> {
                    // Seven in all: the six raiders plus one at home, with the one reserved raider
                    // still waiting.
                    h.m_246336_(NestTestKit.live(h, n).size() == 7 && home(h, n).size() == 1 && r.reserve.size() == 1,
                        "nest.maxLiveTotal 7: " + NestTestKit.live(h, n).size() + " about, " + home(h, n).size()
                            + " at home, reserve " + r.reserve);
                    // Raising the cap to 8 should let exactly one more out, which the next step
                    // waits for.
                    cap[0] = 8;
                    SZConfig.testNestMaxLiveTotal = 8;
                })
                .m_177552_(() -> h.m_246336_(NestTestKit.live(h, n).size() == 8, "(the 8th: " + NestTestKit.live(h, n).size() + ")"))
                .m_177544_(40).m_177562_(() -> {
                    h.m_246336_(NestTestKit.live(h, n).size() == 8,
                        "Over nest.maxLiveTotal 8: " + NestTestKit.live(h, n).size());
                    // One more guard asleep at home.
                    NestTestKit.sleeper(h, n, null, Job.GUARD, 0);
                    // Open every cap and fill the Live list to 64.
                    SZConfig.testNestMaxLive = 24;
                    homeCap[0] = 24;
                    SZConfig.testNestMaxLiveTotal = -1;
                    cap[0] = Integer.MAX_VALUE;
                    // Tops the Live list up to exactly 64, whatever its size was before.
                    RaidTestKit.fillLive(h, n, 64 - n.live.size());
                    // Count afresh from here.
                    cameOutHome[0] = 0;
                    NestPopulation.Added full = NestPopulation.addResidents(level, n, List.of("minecraft:zombie#normal"));
                    // A refusal must leave nothing queued for banking; the add is simply held
                    // back.
                    h.m_246336_(full.out() == 0 && full.held() == NestPopulation.Held.CAPPED
                            && NestPopulation.queuedBanks() == 0,
                            "nest add with a full Live list: " + full + ", banks queued " + NestPopulation.queuedBanks());
                })
                .m_177559_(100, () -> h.m_246336_(NestPopulation.queuedBanks() == 0 && cameOutHome[0] == 0
                        && n.live.size() == 64,
                    "A full Live list: " + cameOutHome[0] + " came out at home, banks queued "
                        + NestPopulation.queuedBanks() + ", Live " + n.live.size()))
                // A guard is still asleep at home.
                .m_177562_(() -> {
                    // The sleeper added above must still be banked after 100 ticks with a full
                    // Live list.
                    h.m_246336_(asleepAtHome(bank) >= 1, "The guard asleep at home is gone: " + asleepAtHome(bank));
                    NestTestKit.time(h, 18000L);
                })
                .m_177543_();
        });
    }

    /** The nest's live ones that are not in a raid. */
    private static List<Mob> home(GameTestHelper h, Nest n) {
        // A mob with no link is left out, so only linked members outside a raid (raid 0) count as
        // home.
        return NestTestKit.live(h, n).stream()
            .filter(m -> NestTestKit.link(m) != null && NestTestKit.link(m).raid == 0).toList();
    }

    /** Sleepers in the bank that are not in a raid. */
    private static long asleepAtHome(NestBank bank) {
        // Raid 0 marks a sleeper that belongs to the nest and not to a raid.
        return bank.sleepers.stream().filter(s -> s.raid == 0).count();
    }

    /**
     * With the nest's Live list four short of 64, the raid brings out only
     * four and waits at the camp; when one falls, exactly one more comes out.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_live_list", m_177042_ = 1000)
    public static void raidStopsAtAFullLiveList(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidCart = false; // the raid walks
        // Set well above the ten reserved, so only the Live list can be what stops the raid.
        SZConfig.testRaidMaxAlive = 25; // the cap under test is the Live list's, not the raid's
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, owner.m_20148_()));
            RaidTestKit.holdCamp(r);
            Object[] ten = new Object[20];
            for (int i = 0; i < 10; i++) {
                ten[2 * i] = "minecraft:zombie#normal";
                ten[2 * i + 1] = RaidRole.FIGHTER;
            }
            reserve(r, ten);
            // Sixty plus the four places left makes the Live list's limit of 64.
            RaidTestKit.fillLive(h, n, 60); // four free places left in the Live list

            int[] bringOuts = new int[] {0};
            Set<UUID> before = new HashSet<>();
            boolean[] exact = new boolean[] {true};
            h.m_177423_(() -> {
                List<Mob> live = RaidBodies.live(level, r);
                // Counts a bring-out for each body not present on the previous tick, so a
                // replacement is counted even when the number out stays the same.
                for (Mob m : live) if (!before.contains(m.m_20148_())) bringOuts[0]++;
                before.clear();
                live.forEach(m -> before.add(m.m_20148_()));
                // At most four out and the Live list at most 64; none waits to
                // be banked, and while exact the counts match those out.
                h.m_246336_(live.size() <= 4 && n.live.size() <= 64,
                    live.size() + " out, the Live list " + n.live.size());
                h.m_246336_(NestPopulation.queuedBanks() == 0, "A raider waits to be banked (its Live list refused it)");
                if (exact[0]) h.m_246336_(n.raidLive == live.size() && n.liveLoaded == live.size(),
                    "The counts: the raid's " + n.raidLive + ", loaded " + n.liveLoaded + ", out " + live.size());
            });

            h.m_177425_()
                .m_177544_(600).m_177562_(() -> {
                    List<Mob> live = RaidBodies.live(level, r);
                    // Ten were reserved and four came out, so six remain and the raid must report
                    // itself capped.
                    h.m_246336_(bringOuts[0] == 4 && live.size() == 4 && r.reserve.size() == 6
                        && n.live.size() == 64 && RaidDirector.view(n.id, r.id).capped,
                        "A full Live list: " + bringOuts[0] + " brought out, " + live.size()
                            + " out, reserve " + r.reserve.size() + ", Live " + n.live.size()
                            + ", capped " + RaidDirector.view(n.id, r.id).capped);
                    // Turned off before the kill, because the raid's counts and the bodies out may
                    // differ while the fallen one is being removed.
                    exact[0] = false;
                    // One falls; one more comes out in its place.
                    live.get(0).m_6074_();
                })
                .m_177552_(() -> h.m_246336_(bringOuts[0] == 5, "(the next one: " + bringOuts[0] + ")"))
                .m_177544_(40).m_177562_(() -> h.m_246336_(
                    bringOuts[0] == 5 && RaidBodies.live(level, r).size() == 4
                        && r.reserve.size() == 5 && n.live.size() == 64,
                    "After one fell: " + bringOuts[0] + " brought out, " + RaidBodies.live(level, r).size()
                        + " out, reserve " + r.reserve.size() + ", Live " + n.live.size()))
                .m_177543_();
        });
    }

    /**
     * Arguments come in kind-and-role pairs. A lone trailing kind runs past the end of the array,
     * and a value of the wrong type fails its cast.
     */
    private static void reserve(Raid r, Object... kindsAndRoles) {
        // Any previous reserve is thrown away, so each call sets the whole reserve.
        r.reserve.clear();
        for (int i = 0; i < kindsAndRoles.length; i += 2)
            r.reserve.add(new Raid.Reserved((String) kindsAndRoles[i], (RaidRole) kindsAndRoles[i + 1]));
        // The raid's size is its members plus its reserve.
        r.size = r.members.size() + r.reserve.size();
    }

    @Nullable
    private static RaidRole roleOf(Raid r, Mob m) {
        // Gives null when the mob is not one of the raid's members.
        return r.members.stream().filter(x -> x.uuid().equals(m.m_20148_())).map(Raid.Member::role).findFirst().orElse(null);
    }
}
