package com.zenrovel.test;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.world.SpawnSpots;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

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

}
