package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.raid.Wagon;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Shared helpers for the raid gametests: staging nests, targets, raids,
 * players and trains, and hiding or freezing chunks.
 */
final class RaidTestKit {

    private RaidTestKit() {}

    /** Cancels the joining of every entity that matches {@code which}
     *  until {@link #welcome} removes the returned listener. */
    static Consumer<EntityJoinLevelEvent> turnAway(
            Predicate<Entity> which) {
        // Lowest priority: runs after the other listeners.
        Consumer<EntityJoinLevelEvent> listener = e -> {
            if (which.test(e.getEntity())) e.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                false, EntityJoinLevelEvent.class, listener);
        return listener;
    }

    /** Removes a listener added by {@link #turnAway}. */
    static void welcome(Consumer<EntityJoinLevelEvent> listener) {
        // Must receive the same listener instance that turnAway returned; a different lambda is
        // not registered and removes nothing.
        MinecraftForge.EVENT_BUS.unregister(listener);
    }

    /** How many chunks a level currently keeps loaded. */
    static int loadedChunks(ServerLevel level) {
        return level.m_7726_().m_8482_();
    }

    /** A player logs out the way the world hears it --
     *  {@code PlayerLoggedOutEvent} on the bus -- and then leaves the test. */
    static void logout(GameTestHelper h, ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(
                new PlayerEvent.PlayerLoggedOutEvent(player));
        ZenroVelTests.leave(h, player);
    }

    /** A player at {@code x,z} whose home and respawn point are where it
     *  stands. */
    static ServerPlayer owner(GameTestHelper h, int x, int z) {
        ServerPlayer p = NestTestKit.player(h, x, z);
        ServerLevel level = h.m_177100_();
        // Day index is game time divided by 24000 ticks per day. For example, tick 984000 is day
        // 41.
        NestManager.data(level).homes.respawn(p.m_20148_(), p.m_20183_(), level.m_46468_() / 24000L);
        // Both the mod's home registry and the vanilla respawn point are set, so either source
        // places the player's home where it stands.
        livesHere(p, p.m_20183_());
        return p;
    }

    /** Sets the player's forced overworld respawn point to {@code at},
     *  without a message. */
    static void livesHere(ServerPlayer player, BlockPos at) {
        // The arguments are: overworld, angle 0, forced, and no message.
        player.m_9158_(Level.f_46428_, at, 0f, true, false);
    }

    /** Records {@code samples} home samples for the player at relative
     *  {@code x,z} on the current day. */
    static void dwell(GameTestHelper h, UUID player, int x, int z, int samples) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        long day = h.m_177100_().m_46468_() / 24000L;
        for (int i = 0; i < samples; i++) {
            NestManager.data(h.m_177100_()).homes.sample(player,
                    at.m_123341_() + 0.5, at.m_123343_() + 0.5, day);
        }
    }

    /** An ACTIVE data-model nest offset by {@code dx} blocks from the
     *  usual spot. */
    static Nest dataNest(GameTestHelper h, int dx) {
        Nest n = NestManager.found(h.m_177100_(),
                NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7))
                        .m_7918_(dx, 0, 0), Direction.EAST, 8),
                FoundReason.TEST);
        n.state = NestState.ACTIVE;
        return n;
    }

    /** A single chest at relative {@code x,z} with one stack in its first slot. */
    static BlockPos chest(GameTestHelper h, int x, int z, ItemStack stack) {
        BlockPos pos = h.m_177449_(new BlockPos(x, 2, z));
        // Flag 2 sends the block change to clients without notifying neighbours.
        h.m_177100_().m_7731_(pos, Blocks.f_50087_.m_49966_(), 2);
        if (h.m_177100_().m_7702_(pos) instanceof ChestBlockEntity chest) {
            // The instanceof check guards the case where no chest block entity exists at the
            // position; the stack is then simply not placed.
            chest.m_6836_(0, stack);
        }
        return pos;
    }

    /** A double chest facing north (LEFT half at the returned pos). */
    static BlockPos doubleChest(GameTestHelper h, int x, int z) {
        BlockPos left = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(left, Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, Direction.NORTH)
                .m_61124_(ChestBlock.f_51479_, ChestType.LEFT), 2);
        // The RIGHT half goes one block east of the LEFT half, which is the pairing a north-facing
        // double chest needs.
        h.m_177100_().m_7731_(left.m_122029_(), Blocks.f_50087_.m_49966_()
                .m_61124_(ChestBlock.f_51478_, Direction.NORTH)
                .m_61124_(ChestBlock.f_51479_, ChestType.RIGHT), 2);
        return left;
    }

    /** A bed facing north, its foot at {@code x,z} and its head one block
     *  north. */
    static void bed(GameTestHelper h, int x, int z) {
        BlockPos foot = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(foot, Blocks.f_50028_.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.NORTH)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), 2);
        // The head goes one block north of the foot, matching the north facing.
        h.m_177100_().m_7731_(foot.m_122012_(), Blocks.f_50028_.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.NORTH)
                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), 2);
    }

    /** A fully-populated live raid for round-trip tests. */
    static Raid filledRaid() {
        Raid r = new Raid();
        // Every field gets a value that differs from its default, so a round trip that drops any
        // field changes the result.
        r.id = 7; r.kind = "raid"; r.day = 41; r.stage = RaidStage.ASSAULT;
        r.since = 984000; r.moon = true; r.forced = true; r.probe = true;
        r.target = new BlockPos(120, -12, -840); r.extent = 22;
        r.owners.add(UUID.randomUUID()); r.owners.add(UUID.randomUUID());
        r.from = new BlockPos(400, 70, -600);
        r.camp = new BlockPos(150, 64, -820); r.campSet = true;
        r.campAt = 983000; r.firstOut = 983100; r.assaultAt = 983900;
        r.depart = 980000; r.back = 990000; r.backFrom = new BlockPos(151, 64, -821);
        r.hold = 1010000; r.size = 9; r.loot = false;
        r.reserve.add(new Raid.Reserved(MINER, RaidRole.BREAKER));
        r.reserve.add(new Raid.Reserved(GRIEFER, RaidRole.THIEF));
        r.members.add(new Raid.Member(UUID.randomUUID(), RaidRole.FIGHTER));
        r.members.add(new Raid.Member(UUID.randomUUID(), RaidRole.SCOUT));
        r.lost = 3;
        r.deaths.melee = 1; r.deaths.ranged = 1; r.deaths.golem = 1; r.deaths.other = 0;
        r.broke = 12; r.breach = true; r.hurt = true; r.taken = 140; r.delivered = 90;
        r.lastProgress = 984500;
        ItemStack sword = new ItemStack(Items.f_42388_);
        sword.m_41663_(Enchantments.f_44977_, 4);
        sword.m_41714_(Component.m_237113_("Stolen"));
        r.addLoad(sword);
        r.addLoad(new ItemStack(Items.f_42416_, 40));
        // A train out, with its saved horse data.
        r.cart.state = Raid.CartState.OUT; r.cart.gen = 3;
        r.cart.horse = UUID.randomUUID();
        CompoundTag train = new CompoundTag();
        train.m_128359_("id", "zenrovel:cart_horse");
        r.cart.nbt = train;
        r.cart.pos = new BlockPos(152, 64, -818);
        r.awaySince = 984200;
        r.end = RaidEnd.OWNER_AWAY; r.lessons = 5; r.told = true;
        return r;
    }

    /** A full wagon for round-trip tests. */
    static Wagon filledWagon() {
        Wagon w = new Wagon();
        w.has = true;
        CompoundTag train = new CompoundTag();
        train.m_128359_("id", "zenrovel:cart_horse");
        w.nbt = train; w.lostDay = 12;
        w.add(new ItemStack(Items.f_42616_, 20), 500000);
        w.add(new ItemStack(Items.f_42594_, 64), 500100);
        return w;
    }

    /** {@code count} virtual candidates of one kind key, in list order. */
    static List<RaidPlanner.Candidate> virtual(String kind, int count) {
        List<RaidPlanner.Candidate> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(RaidPlanner.Candidate.virtual(kind));
        }
        return list;
    }

    static long count(List<RaidPlanner.Pick> picks, String kindKey) {
        return picks.stream().filter(p -> p.who().kind().equals(kindKey)).count();
    }

    static long count(List<RaidPlanner.Pick> picks, RaidRole role) {
        return picks.stream().filter(p -> p.role() == role).count();
    }

    /** An ACTIVE nest at stage 2, offset by {@code dx,dz}, with its
     *  temper forced. */
    static Nest raidNest(GameTestHelper h, int dx, int dz, NestTemp temp) {
        Nest n = NestManager.found(h.m_177100_(),
                NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7))
                        .m_7918_(dx, 0, dz), Direction.EAST, 8),
                FoundReason.TEST);
        n.state = NestState.ACTIVE;
        n.stage = 2;
        NestTestKit.forceTemp(n, temp);
        return n;
    }

    /** A target entry for a base at relative {@code x,z}, noted as the
     *  census would. */
    static NestMemory.TargetMemory target(GameTestHelper h, Nest n, int x, int z, UUID... owners) {
        return target(h, n, h.m_177449_(new BlockPos(x, 2, z)), owners);
    }

    /** The same at an absolute position. */
    static NestMemory.TargetMemory target(GameTestHelper h, Nest n, BlockPos pos,
                                          UUID... owners) {
        NestMemory.TargetMemory t = RaidScouting.note(h.m_177100_(), n, pos,
                List.of(owners), 500, 9, 16, "census",
                h.m_177100_().m_46468_() / 24000L);
        // A null from note means the nest did not record the base; the test fails here instead of
        // passing a null target on.
        if (t == null) throw new GameTestAssertException("The nest did not take the base");
        return t;
    }

    /** Musters on paper; fails the test if no raid starts. */
    static Raid paperRaid(GameTestHelper h, Nest n, NestMemory.TargetMemory t) {
        RaidDirector.Started started =
                RaidDirector.start(h.m_177100_(), n, t, null, false);
        // A raid exists only when the result is OK and the raid is non-null; the failure message
        // includes the reason and the size of the available pool.
        if (started.result() != RaidDirector.Start.OK || started.raid() == null) {
            throw new GameTestAssertException("No muster: " + started.result()
                    + " " + started.why() + " (" + started.pool() + " could go)");
        }
        return started.raid();
    }

    /** One director pass at {@code now}. */
    static void step(GameTestHelper h, Nest n, long now) {
        RaidDirector.step(h.m_177100_(), n, now);
    }

    /** The muster as filed: every sleeper in the bank tagged with it. */
    static List<NestBank.Sleeper> members(ServerLevel level, Nest n, int raid) {
        List<NestBank.Sleeper> list = new ArrayList<>();
        for (NestBank.Sleeper s : NestManager.bank(level, n).sleepers) {
            if (s.raid == raid) list.add(s);
        }
        return list;
    }

    static String tagOf(NestBank.Sleeper s) {
        // Missing compounds read as empty, so an untagged sleeper gives the empty job string and a
        // raid of 0.
        CompoundTag tag = s.nbt.m_128469_("ForgeData").m_128469_("zenrovel_nest");
        return tag.m_128461_("Job") + "/" + tag.m_128451_("Raid");
    }

    /** An ear: a fake player that keeps the messages it is sent. */
    static final class Ear extends FakePlayer {
        final List<Component> said = new ArrayList<>();
        Ear(ServerLevel level, GameProfile profile) { super(level, profile); }
        @Override public void m_5661_(Component m, boolean bar) { said.add(m); }
        public void m_240418_(Component m, boolean bar) { said.add(m); }
    }

    /** An ear at {@code x,z} that lives there. */
    static Ear ear(GameTestHelper h, int x, int z) {
        return ear(h, x, z, true);
    }

    /** An ear at {@code x,z}; when {@code lives}, its home and respawn
     *  point are where it stands. */
    static Ear ear(GameTestHelper h, int x, int z, boolean lives) {
        // This is set before the fake player is created, so the nest logic counts fake players as
        // players.
        SZConfig.testNestFakePlayers = true;
        ServerLevel level = h.m_177100_();
        Ear ear = new Ear(level, new GameProfile(UUID.randomUUID(), "sz-test-ear"));
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        ear.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        level.m_8834_(ear);
        ZenroVelTests.track(ear);
        if (lives) {
            NestManager.data(level).homes.respawn(ear.m_20148_(), ear.m_20183_(),
                    level.m_46468_() / 24000L);
            livesHere(ear, ear.m_20183_());
        }
        return ear;
    }

    /** A player with no body in the world, whose home is at relative
     *  {@code x,z}. */
    static UUID absent(GameTestHelper h, int x, int z) {
        return absent(h, h.m_177449_(new BlockPos(x, 2, z)));
    }

    static UUID absent(GameTestHelper h, BlockPos at) {
        UUID id = UUID.randomUUID();
        NestManager.data(h.m_177100_()).homes.respawn(id, at,
                h.m_177100_().m_46468_() / 24000L);
        return id;
    }

    /** A player with a known profile joining again at {@code x,z}, its
     *  respawn point taken from the home registry. */
    static ServerPlayer rejoin(GameTestHelper h, GameProfile profile, int x, int z) {
        SZConfig.testNestFakePlayers = true;
        FakePlayer player = new FakePlayer(h.m_177100_(), profile);
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        // The respawn point is restored before the player is added to the level.
        keepRespawn(h, player);
        h.m_177100_().m_8834_(player);
        ZenroVelTests.track(player);
        return player;
    }

    /** Restores the respawn point the home registry knows for the player. */
    private static void keepRespawn(GameTestHelper h, ServerPlayer player) {
        HomeRegistry.Entry known = NestManager.data(h.m_177100_()).homes.get(player.m_20148_());
        if (known != null && known.respawn != null) {
            livesHere(player, known.respawn);
        }
    }

    /** A fresh fake player at an absolute position. */
    static ServerPlayer playerAt(GameTestHelper h, BlockPos at) {
        SZConfig.testNestFakePlayers = true;
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "sz-test-player"));
        player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        h.m_177100_().m_8834_(player);
        ZenroVelTests.track(player);
        return player;
    }

    /** Moves the player to the Nether: it leaves here and a fake player
     *  with its profile and respawn point appears there. */
    static ServerPlayer toNether(GameTestHelper h, ServerPlayer player) {
        ServerLevel nether = h.m_177100_().m_7654_().m_129880_(Level.f_46429_);
        if (nether == null) throw new GameTestAssertException("The test server has no Nether");
        ZenroVelTests.leave(h, player);
        // FakePlayerFactory hands out a player for this profile in the Nether. The original player
        // leaves before the Nether one appears, so both never exist at once.
        FakePlayer there = FakePlayerFactory.get(nether, player.m_36316_());
        there.m_7678_(0.5, 70, 0.5, 0f, 0f);
        keepRespawn(h, there);
        nether.m_8834_(there);
        ZenroVelTests.track(there);
        return there;
    }

    /** Runs a command as the player at permission level 4: the result
     *  the server returns and every line it said. */
    static NestTestKit.CommandRun commandAs(GameTestHelper h, ServerPlayer player, String command) {
        List<String> said = new ArrayList<>();
        CommandSource sink = new CommandSource() {
            @Override public void m_213846_(Component message) { said.add(message.toString()); }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return false; }
        };
        // The output is routed to the sink at permission level 4. The sink accepts success and
        // failure output and does not inform admins.
        CommandSourceStack source = player
                .m_20203_().m_165484_(sink).m_81325_(4);
        int result = h.m_177100_().m_7654_().m_129892_().m_230957_(source, command);
        return new NestTestKit.CommandRun(result, said);
    }

    // Raid tunings scaled down to the test arena.
    static void arenaScale() {
        SZConfig.testRaidAnyTime = true;
        // Zero ticks per block drops travel time entirely.
        SZConfig.testRaidTicksPerBlock = 0;
        SZConfig.testRaidCamp = new int[]{5, 8};
        SZConfig.testOutOfSight = 12;
        SZConfig.testNestWatchRadius = 4;
        SZConfig.testNestFakePlayers = true;
        SZConfig.testRaidHouseExtent = 3;
    }

    /** The arena scale with moon raids on. */
    static void moonScale() {
        arenaScale();
        SZConfig.testRaidMoon = true;
        SZConfig.testRaidCamp = new int[]{5, 7};
        SZConfig.testRaidStagger = 100;
    }

    /** Adds {@code k} live roster entries of plain zombie foragers. */
    static void fillLive(GameTestHelper h, Nest n, int k) {
        long day = h.m_177100_().m_46468_() / 24000L;
        for (int i = 0; i < k; i++) {
            n.live.add(new Nest.LiveEntry(UUID.randomUUID(), PLAIN,
                    Job.FORAGER, day));
        }
    }

    /** A vertical plane of blocks at {@code x}, {@code z0..z1}, y 2..4. */
    static void wall(GameTestHelper h, int x, int z0, int z1, BlockState state) {
        for (int z = z0; z <= z1; z++) {
            for (int y = 2; y <= 4; y++) {
                h.m_177100_().m_7731_(h.m_177449_(new BlockPos(x, y, z)), state, 2);
            }
        }
    }

    /** A 3x3 plank hut at {@code x,z}, hollow in the middle below the roof. */
    static List<BlockPos> hut(GameTestHelper h, int x, int z) {
        List<BlockPos> planks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 2; y <= 4; y++) {
                    if (dx == 0 && dz == 0 && y < 4) continue;
                    BlockPos pos = h.m_177449_(new BlockPos(x + dx, y, z + dz));
                    h.m_177100_().m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
                    planks.add(pos);
                }
            }
        }
        return planks;
    }

    /** The mustered raid departing now and stepped once; fails the test
     *  unless it is in camp. */
    static Raid inCamp(GameTestHelper h, Nest n, NestMemory.TargetMemory t) {
        Raid r = paperRaid(h, n, t);
        // Setting depart to now makes the next step leave at once.
        r.depart = h.m_177100_().m_46467_();
        step(h, n, r.depart);
        if (r.stage != RaidStage.CAMP) {
            throw new GameTestAssertException(
                    "Not in camp: " + r.stage + " " + r.end);
        }
        return r;
    }

    /** In camp with its camp spot set; fails the test otherwise. */
    static Raid atCamp(GameTestHelper h, Nest n, NestMemory.TargetMemory t) {
        Raid r = inCamp(h, n, t);
        if (!r.campSet) {
            // campSet is always false on this path, so the message always reads "not found". The
            // camp position shown is relative to the test origin.
            throw new GameTestAssertException(
                    "No camp: " + r.stage + ", the camp " + (r.campSet ? "set" : "not found")
                            + " at " + r.camp.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
        }
        return r;
    }

    /** Camp placed by hand at {@code x,z}, clock set, view refreshed. */
    static void campAt(GameTestHelper h, Nest n, Raid r, int x, int z) {
        r.camp = h.m_177449_(new BlockPos(x, 2, z));
        r.campSet = true;
        r.campAt = h.m_177100_().m_46467_();
        sync(n, r);
    }

    /** Pushes the raid's fields to the director's view of it, if any. */
    static void sync(Nest n, Raid r) {
        RaidView view = RaidDirector.view(n.id, r.id);
        if (view != null) view.update(r);
    }

    /** The camp clock moved back and one pass taken; fails the test
     *  unless the raid assaults. */
    static void assault(GameTestHelper h, Nest n, Raid r) {
        long now = h.m_177100_().m_46467_();
        // Setting the clock back 300 ticks puts the camp deadline in the past. firstOut is moved
        // only when it is set, meaning it is non-negative.
        r.campAt = now - 300;
        if (r.firstOut >= 0) r.firstOut = now - 300;
        step(h, n, now);
        if (r.stage != RaidStage.ASSAULT) {
            throw new GameTestAssertException(
                    "No assault: " + r.stage + " (camp set " + r.campSet + ")");
        }
    }

    /** Keeps the raid in camp by pushing its camp clocks far ahead. */
    static void holdCamp(Raid r) {
        // A quarter of Long.MAX_VALUE is far ahead of any game time, and it leaves room for added
        // delays without overflowing.
        r.firstOut = Long.MAX_VALUE / 4; r.campAt = Long.MAX_VALUE / 4;
    }

    /** Puts a mob into the raid with a role and, if it has a mind, runs
     *  one member tick for it. */
    static <T extends Mob> T member(GameTestHelper h, Nest n, Raid r, T mob,
                                    RaidRole role) {
        ServerLevel level = h.m_177100_();
        NestLink link = NestPopulation.link(level, n, mob, Job.RAIDER, true);
        // The link is written back to the mob so the raid tag persists on the entity itself.
        link.raid = r.id; link.write(mob);
        r.members.add(new Raid.Member(mob.m_20148_(), role));
        ZombieMind mind = ZombieMind.get(mob);
        if (mind != null) RaidDirector.memberTick(level, n, mob, mind, link,
                level.m_46467_());
        return mob;
    }

    /** How many of the bank's sleepers are filed with the raid. */
    static int onPaper(ServerLevel level, Nest n, Raid r) {
        return members(level, n, r.id).size();
    }

    /** A block position shown relative to the test's origin, for messages. */
    static String rel(GameTestHelper h, BlockPos pos) {
        return pos.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_();
    }

    // The four facings as horizontal unit vectors.
    static final Vec3 EAST = new Vec3(1, 0, 0);
    static final Vec3 WEST = new Vec3(-1, 0, 0);
    static final Vec3 SOUTH = new Vec3(0, 0, 1);
    static final Vec3 NORTH = new Vec3(0, 0, -1);

    /** A spot whose horse sits at {@code x,y,z} with its cart behind it,
     *  facing {@code facing}; yaw follows the facing. */
    static RaidSpots.TrainSpot trainSpot(GameTestHelper h, int x, int y, int z, Vec3 facing) {
        Vec3 horse = Vec3.m_82539_(h.m_177449_(new BlockPos(x, y, z)));
        // The cart sits 3.15 blocks behind the horse along the facing. For EAST at horse x = 10.5,
        // the cart is at x = 7.35. The facing must be a unit vector, or the gap scales with its
        // length.
        Vec3 cart = horse.m_82546_(facing.m_82490_(3.1500000000000004));
        // The yaw is atan2(-x, z) in degrees. This gives 0 for SOUTH, -90 for EAST, 90 for WEST
        // and 180 for NORTH, matching the body-yaw convention behindTheHorse reads back.
        return new RaidSpots.TrainSpot(horse, cart, (float) Math.toDegrees(
                Math.atan2(-facing.f_82479_, facing.f_82481_)));
    }

    /** Brings the raid's train out at {@code x,z} and returns its horse;
     *  fails the test if it does not come out or is not the raid's. */
    static CartHorse trainOut(GameTestHelper h, Nest n, Raid r, int x, int z, Vec3 facing) {
        // A train that has never come out is first moved to PAPER, the state cartOut starts from.
        if (r.cart.state == Raid.CartState.NONE) r.cart.state = Raid.CartState.PAPER;
        if (!RaidBodies.cartOut(h.m_177100_(), n, r, trainSpot(h, x, 2, z, facing))) {
            throw new GameTestAssertException(
                    "The train did not come out at " + x + ", " + z
                            + " (" + r.cart.state + ")");
        }
        // cartOut can succeed while the horse found afterwards belongs to another raid, so the
        // returned horse is checked separately.
        CartHorse horse = RaidBodies.train(h.m_177100_(), r);
        if (horse == null) {
            throw new GameTestAssertException(
                    "The train came out, but is not the raid's: " + r.cart.state);
        }
        return horse;
    }

    /** An abandoned train at {@code x,y,z}, with cart and driver. */
    static CartHorse looseTrain(GameTestHelper h, int x, int y, int z, Vec3 facing) {
        CartHorse horse = RaidBodies.abandonedTrain(h.m_177100_(), trainSpot(h, x, y, z, facing));
        if (horse == null || horse.cart() == null || horse.cart().driver() == null) {
            throw new GameTestAssertException(
                    "No loose train at " + x + ", " + y + ", " + z);
        }
        return horse;
    }

    /** Same at y 2. */
    static CartHorse looseTrain(GameTestHelper h, int x, int z, Vec3 facing) {
        return looseTrain(h, x, 2, z, facing);
    }

    /** A train built by hand -- horse at {@code x,z}, cart behind it,
     *  driver aboard -- with the cart tagged for the given nest, raid
     *  and generation. */
    static CartHorse trainTree(GameTestHelper h, int x, int z, Vec3 facing,
                                        int nestId, int raidId, long gen) {
        ServerLevel level = h.m_177100_();
        CartHorse horse = ModEntities.CART_HORSE.get().m_20615_(level);
        RaidCart cart = ModEntities.RAID_CART.get().m_20615_(level);
        CartDriver driver = ModEntities.CART_DRIVER.get().m_20615_(level);
        if (horse == null || cart == null || driver == null) {
            throw new GameTestAssertException(
                    "The train's types cannot be made");
        }
        RaidSpots.TrainSpot spot = trainSpot(h, x, 2, z, facing);
        horse.m_7678_(spot.horse().f_82479_, spot.horse().f_82480_,
                spot.horse().f_82481_, spot.yaw(), 0f);
        cart.m_7678_(spot.cart().f_82479_, spot.cart().f_82480_,
                spot.cart().f_82481_, spot.yaw(), 0f);
        driver.m_7678_(spot.cart().f_82479_, spot.cart().f_82480_,
                spot.cart().f_82481_, spot.yaw(), 0f);
        cart.nestId = nestId;
        cart.raidId = raidId;
        cart.gen = gen;
        // The cart is hitched to the horse first and then the driver to the cart. Either refusal
        // fails the test.
        if (!cart.m_7998_(horse, true) || !driver.m_7998_(cart, true)) {
            throw new GameTestAssertException(
                    "The train would not hitch");
        }
        return horse;
    }

    /** Fill a wagon directly, in slot order. */
    static void load(RaidCart cart, ItemStack... stacks) {
        for (int i = 0; i < stacks.length; i++) {
            // Each stack is copied, so the caller's stacks are not mutated by the cart. More than
            // 27 stacks would run past the wagon's slots.
            cart.m_6836_(i, stacks[i].m_41777_());
        }
    }

    /** What the wagon's 27 slots hold, by total count of one item. */
    static int inCart(RaidCart cart, Item item) {
        int count = 0;
        for (int i = 0; i < 27; i++) {
            // Only slots 0 to 26 are counted.
            count += cart.m_8020_(i).m_150930_(item) ? cart.m_8020_(i).m_41613_() : 0;
        }
        return count;
    }

    /** Total count of one item lying as live item entities in the arena. */
    static int lyingAround(GameTestHelper h, Item item) {
        // The box extends two blocks beyond the 16-block arena on each side, so items thrown just
        // outside it are still counted.
        AABB arena = new AABB(
                h.m_177449_(new BlockPos(-2, -2, -2)), h.m_177449_(new BlockPos(18, 14, 18)));
        return h.m_177100_().m_6443_(ItemEntity.class, arena,
                        e -> e.m_6084_() && e.m_32055_().m_150930_(item)).stream()
                .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    /** Discards every item entity in the arena. */
    static void clearItems(GameTestHelper h) {
        AABB arena = new AABB(
                h.m_177449_(new BlockPos(-2, -2, -2)), h.m_177449_(new BlockPos(18, 14, 18)));
        // Unlike lyingAround, this does not filter on the alive flag; every item entity in the box
        // is discarded.
        h.m_177100_().m_45976_(ItemEntity.class, arena).forEach(Entity::m_146870_);
    }

    /** What the raid carries, by total count of one item. */
    static int inLoad(Raid r, Item item) {
        return r.load.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    /** Every live train horse within 96 blocks of the arena. */
    static List<CartHorse> trains(GameTestHelper h) {
        AABB around = new AABB(
                h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 12, 16)))
                .m_82400_(96.0);
        return h.m_177100_().m_6443_(CartHorse.class, around, Entity::m_6084_);
    }

    /** Chunks hidden or frozen by the tests, and how each was before. */
    private static final Map<Long, Visibility> HIDDEN = new LinkedHashMap<>();

    static final String WARRIOR = "minecraft:zombie#warrior:iron";
    static final String PLAIN = "minecraft:zombie#normal";
    static final String MINER = "minecraft:zombie#miner:iron";
    static final String BRUTE = "zenrovel:brute#-";
    static final String KEEPER = "zenrovel:brute#keeper";
    static final String SAPPER = "zenrovel:sapper#-";
    static final String GRIEFER = "zenrovel:griefer#-";
    static final String MARAUDER = "zenrovel:marauder#-";
    static final String BLOATER = "zenrovel:bloater#-";
    static final String SCREAMER = "zenrovel:screamer#-";
    static final String SPITTER = "zenrovel:spitter#-";
    static final String BUTCHER = "zenrovel:butcher#-";
    static final String COLLECTOR = "zenrovel:collector#-";
    static final String WATER_CARRIER = "zenrovel:water_carrier#-";

    private static PersistentEntitySectionManager<Entity> entityManager(ServerLevel level) {
        try {
            // The field is reached by its SRG name through Forge's reflection helper. An
            // IllegalAccessException becomes an unchecked exception, so callers never see a
            // checked one.
            return (PersistentEntitySectionManager<Entity>) ObfuscationReflectionHelper
                    .findField(ServerLevel.class, "f_143244_")
                    .get(level); // entityManager
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("The level's entity manager cannot be reached", e);
        }
    }

    /** Hides a loaded chunk's entities, recording its visibility so
     *  {@link #showChunk} can restore it; an already recorded or
     *  unloaded chunk is left alone. Fails the test if a player stands
     *  in it. */
    static void hideChunk(ServerLevel level, ChunkPos pos) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_146902_().equals(pos)) {
                throw new GameTestAssertException("A player stands in the chunk to hide: " + pos);
            }
        }
        // A chunk already in HIDDEN keeps its first recorded visibility, so hiding or freezing it
        // twice cannot overwrite the state showChunk restores. A chunk that is not loaded is
        // skipped and never recorded.
        if (HIDDEN.containsKey(pos.m_45588_())
                || level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) return;
        PersistentEntitySectionManager<Entity> manager = entityManager(level);
        // Only TICKING or TRACKED is recorded, depending on whether the chunk's entities were
        // ticking. Restoring never brings back a HIDDEN state.
        HIDDEN.put(pos.m_45588_(), manager.m_202165_(pos)
                ? Visibility.TICKING : Visibility.TRACKED);
        // The player check above must run first: hiding the chunk a player stands in would hide
        // that player too.
        manager.m_157527_(pos, Visibility.HIDDEN);
    }

    /** Stops a loaded chunk's entities from ticking while keeping them
     *  tracked. Same protocol as {@link #hideChunk}. */
    static void freezeChunk(ServerLevel level, ChunkPos pos) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_146902_().equals(pos)) {
                throw new GameTestAssertException("A player stands in the chunk to freeze: " + pos);
            }
        }
        if (HIDDEN.containsKey(pos.m_45588_())
                || level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) return;
        PersistentEntitySectionManager<Entity> manager = entityManager(level);
        HIDDEN.put(pos.m_45588_(), manager.m_202165_(pos)
                ? Visibility.TICKING : Visibility.TRACKED);
        // Freezing shares the HIDDEN record with hideChunk. A chunk that is frozen and then hidden
        // keeps its pre-freeze visibility and stays frozen rather than hidden, because the second
        // call returns early.
        manager.m_157527_(pos, Visibility.TRACKED);
    }

    /** Bring a hidden chunk back as it was; a chunk never hidden is
     *  left alone. */
    static void showChunk(ServerLevel level, ChunkPos pos) {
        // Removing the entry before restoring means a second showChunk on the same chunk does
        // nothing.
        Visibility was = HIDDEN.remove(pos.m_45588_());
        if (was != null) entityManager(level).m_157527_(pos, was);
    }

    /** Show every chunk still recorded as hidden or frozen. */
    static void showHiddenChunks(ServerLevel level) {
        // Iterates over a copy, because showChunk removes keys from HIDDEN while the loop runs.
        for (Long key : new ArrayList<>(HIDDEN.keySet())) {
            showChunk(level, new ChunkPos(key));
        }
    }

    /** A spot from an exact horse position and a facing, with the cart
     *  behind it as in {@link #trainSpot}. */
    static RaidSpots.TrainSpot trainSpotAt(Vec3 horse, Vec3 facing) {
        // Uses the same 3.15-block gap and yaw formula as trainSpot, so spots built either way
        // agree.
        Vec3 cart = horse.m_82546_(facing.m_82490_(3.1500000000000004));
        return new RaidSpots.TrainSpot(horse, cart,
                (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_)));
    }

    /** Where the cart sits relative to the horse's body: the angle in
     *  degrees between the cart and straight behind, and the distance
     *  along the horse's facing (negative when behind). */
    static double[] behindTheHorse(CartHorse horse, RaidCart cart) {
        // Converts the body yaw from degrees to radians; 0.017453292 is pi/180. The facing (fx,
        // fz) is (-sin, cos), the same convention trainSpot uses in reverse, so a yaw of 0 faces
        // +z (south) and 90 faces -x (west).
        float body = horse.f_20883_ * 0.017453292F;
        double fx = -Mth.m_14031_(body), fz = Mth.m_14089_(body);
        // The reference point is 0.95 blocks behind the horse's centre along its facing, not the
        // centre itself. Angles and distances are measured from there, so a cart sitting exactly
        // on that point reports length 0.
        double hx = horse.m_20185_() - fx * 0.95;
        double hz = horse.m_20189_() - fz * 0.95;
        double bx = cart.m_20185_() - hx, bz = cart.m_20189_() - hz;
        double length = Math.sqrt(bx * bx + bz * bz);
        // Dot product of the cart offset with the unit facing: positive when the cart is ahead of
        // the reference point, negative when behind. For a cart 2.2 blocks straight behind it,
        // ahead is -2.2 and the angle is 0.
        double ahead = bx * fx + bz * fz;
        // The cosine is clamped to [-1, 1] because rounding can push -ahead/length slightly
        // outside that range, and acos would then give NaN. A zero-length offset reports an angle
        // of 0 rather than dividing by zero.
        return new double[]{length < 1e-6 ? 0
                : Math.toDegrees(Math.acos(Math.max(-1.0,
                        Math.min(1.0, -ahead / length)))), ahead};
    }
}
