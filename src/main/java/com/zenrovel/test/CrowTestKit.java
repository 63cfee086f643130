package com.zenrovel.test;

import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.crow.CrowBodies;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowJob;
import com.zenrovel.nest.crow.CrowOuting;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.registry.ModEntities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Shared fixtures for the crow game tests: nests, outings, crow bodies, sky rooms, players,
 * trees and farm fields.
 */
final class CrowTestKit {
    private CrowTestKit() {}

    /** Drops every outing and puts {@code home} crows at home. */
    static void flock(Nest nest, int home) {
        nest.crows.outs.clear();
        nest.crows.home = home;
    }

    /** A bare outing added to the nest's flock. It carries nothing until a test packs it. */
    static CrowOuting outing(Nest nest, CrowJob job, int crows, long gone) {
        // Outing ids come from the flock's counter, so each stays unique within the nest.
        var out = new CrowOuting(nest.crows.nextOut++, job, crows, gone);
        nest.crows.outs.add(out);
        return out;
    }

    /** Packs a stack onto the outing under a fresh body id and returns that id. */
    static UUID carry(CrowOuting out, ItemStack items) {
        var flesh = UUID.randomUUID();
        out.carry.add(new CrowOuting.Carry(flesh, items));
        return flesh;
    }

    /** The flock's total count of crows. */
    static int total(Nest nest) {
        CrowFlock flock = nest.crows;
        return flock.total();
    }

    /** Switches the crow test mode on. */
    static void on() {
        SZConfig.testCrows = true;
    }

    /** A data nest with its temperature forced to cold. */
    static Nest coldNest(GameTestHelper h, int x) {
        var nest = RaidTestKit.dataNest(h, x);
        NestTestKit.forceTemp(nest, NestTemp.COLD);
        return nest;
    }

    /** A wild crow, spawned as from a spawn egg and belonging to no nest. */
    static CrowEntity wild(GameTestHelper h, Vec3 pos) {
        var level = h.m_177100_();
        var crow = ModEntities.CROW.get().m_20615_(level);
        if (crow == null) throw new GameTestAssertException("No crow was made");
        crow.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        crow.m_6518_(level, level.m_6436_(crow.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        if (!level.m_7967_(crow)) throw new GameTestAssertException("The wild crow did not join the level");
        return crow;
    }

    /** A crow body on a fresh one-crow outing of the nest, spawned through CrowBodies.spawn. */
    static CrowEntity body(GameTestHelper h, Nest nest, CrowJob job, Vec3 at, @Nullable UUID target) {
        // The outing starts at the current game time, so it counts as just departed.
        var out = outing(nest, job, 1, h.m_177100_().m_46467_());
        out.target = target;
        var crow = CrowBodies.spawn(h.m_177100_(), at, job, nest.id, out.id, target);
        if (crow == null) throw new GameTestAssertException("No " + job + " body appeared at " + at);
        return crow;
    }

    /** The outing behind a body; fails the test if it is gone. */
    static CrowOuting outingOf(Nest nest, CrowEntity crow) {
        var out = nest.crows.outing(crow.outing());
        if (out == null) throw new GameTestAssertException("The crow's outing " + crow.outing() + " is gone");
        return out;
    }

    /** How many of that item lie on the ground within {@code r} of the spot. */
    static int lying(GameTestHelper h, Item item, Vec3 at, double r) {
        int count = 0;
        for (var entity : h.m_177100_().m_6443_(ItemEntity.class, new AABB(at, at).m_82400_(r),
                e -> e.m_6084_() && e.m_32055_().m_150930_(item)))
            count += entity.m_32055_().m_41613_();
        return count;
    }

    /** A spot counted from the test's origin. */
    static Vec3 at(GameTestHelper h, double x, double y, double z) {
        var corner = Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_));
        return corner.m_82520_(x, y, z);
    }

    static final BoundingBox SKY_COLUMNS = new BoundingBox(-6, 0, -6, 22, 5, 22);

    /** Height of a sky room above its floor. */
    static final int SKY_UP = 24;

    /** The room's horizontal reach, relative to the test's origin. */
    static final int SKY_MIN = -6;
    static final int SKY_MAX = 22;

    /** A sky room: positions counted from the test's origin, y from the room's floor. */
    static final class Sky {
        final GameTestHelper h;
        final int x0, z0, floor;

        Sky(GameTestHelper h, int x0, int z0, int floor) {
            this.h = h;
            this.x0 = x0;
            this.z0 = z0;
            this.floor = floor;
        }

        BlockPos at(int x, int y, int z) {
            return new BlockPos(x0 + x, floor + y, z0 + z);
        }

        Vec3 stand(double x, int y, double z) {
            return new Vec3(x0 + x, floor + y, z0 + z);
        }

        void set(int x, int y, int z, BlockState state) {
            h.m_177100_().m_7731_(at(x, y, z), state, 2);
        }

        /** Fills x/z 4..12, y 1..20: stone in a centred square {@code spread} wide up to
         * {@code top}, air everywhere else. */
        void pillar(int top, int spread) {
            // The square is centred on 8: spread 3 gives lo 7, hi 9; spread 4 gives lo 7, hi 10,
            // so even widths lean toward higher x and z.
            int lo = 8 - (spread - 1) / 2, hi = lo + spread - 1;
            for (int x = 4; x <= 12; x++)
                for (int z = 4; z <= 12; z++)
                    for (int y = 1; y <= 20; y++) {
                        // Every cell of 4..12 by 1..20 is written, so a lower pillar also removes
                        // what a taller earlier one left.
                        boolean centre = x >= lo && x <= hi && z >= lo && z <= hi && y <= top;
                        set(x, y, z, centre ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_());
                    }
        }

        /** Where to stand on top of a pillar of that height. */
        Vec3 top(int top) { return stand(8.5D, top + 1, 8.5D); }

        /** Turns the whole room, floor included, back to air. */
        void clear() { fillAir(h.m_177100_(), new int[]{x0 - 6, floor, z0 - 6, x0 + 22, floor + 24, z0 + 22}); }
    }

    /** Every sky room made so far, so cleanSkies can clear them. */
    private static final List<int[]> SKIES = new ArrayList<>();

    /** Claims a sky room: removes mobs, items and armor stands around it, clears it to air and
     * lays a glass floor. */
    static Sky sky(GameTestHelper h) {
        var level = h.m_177100_();
        var at = h.m_177449_(BlockPos.f_121853_);
        int local = NestTestKit.surface(h, SKY_MIN, SKY_MIN, SKY_MAX, SKY_MAX);
        // The floor is capped so the room, SKY_UP high, plus 8 more blocks still fits under the
        // level's build height; a high surface would otherwise push the room past the top.
        int floor = Math.min(local, level.m_151558_() - SKY_UP - 8);
        // The entity sweep reaches 16 blocks beyond the room on each side, one block more on the
        // far edges, and from 8 below the floor to 24 above the roof, so nothing left from an
        // earlier test wanders in.
        var around = new AABB(at.m_123341_() - 6 - 16, floor - 8,
                at.m_123343_() - 6 - 16, at.m_123341_() + SKY_MAX + 17, floor + SKY_UP + 24,
                at.m_123343_() + SKY_MAX + 17);
        level.m_6443_(Entity.class, around,
            e -> e instanceof Mob
                || e instanceof ItemEntity
                || e instanceof ArmorStand)
            .forEach(Entity::m_146870_);
        // The box is {minX, minY, minZ, maxX, maxY, maxZ}, inclusive, spanning SKY_MIN..SKY_MAX
        // from the origin: 29 by 29 columns and SKY_UP + 1 layers.
        int[] box = {at.m_123341_() - 6, floor, at.m_123343_() - 6,
                at.m_123341_() + SKY_MAX, floor + SKY_UP, at.m_123343_() + SKY_MAX};
        // Recorded before clearing so cleanSkies finds the room even if a later step throws.
        SKIES.add(box);
        // Clear first, then lay the floor.
        fillAir(level, box);
        // The glass floor is laid only after fillAir, which would otherwise turn it back to air,
        // since the box includes the floor layer.
        for (int x = box[0]; x <= box[3]; x++)
            for (int z = box[2]; z <= box[5]; z++)
                level.m_7731_(new BlockPos(x, floor, z), Blocks.f_50141_.m_49966_(), 2);
        return new Sky(h, at.m_123341_(), at.m_123343_(), floor);
    }

    /** Sets every non-air block in the box {minX, minY, minZ, maxX, maxY, maxZ} to air. */
    private static void fillAir(ServerLevel level, int[] box) {
        var m = new BlockPos.MutableBlockPos();
        for (int x = box[0]; x <= box[3]; x++)
            for (int z = box[2]; z <= box[5]; z++)
                for (int y = box[1]; y <= box[4]; y++) {
                    m.m_122178_(x, y, z);
                    if (!level.m_8055_(m).m_60795_())
                        level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                }
    }

    /** Clears every sky room made so far and forgets them. */
    static void cleanSkies(ServerLevel level) {
        for (var box : SKIES) fillAir(level, box);
        SKIES.clear();
    }

    /** A fake survival player at the spot, tracked for cleanup. */
    static ServerPlayer player(GameTestHelper h, Vec3 spot, boolean vulnerable) {
        SZConfig.testNestFakePlayers = true;
        var profile = new GameProfile(UUID.randomUUID(), "sz-test-player");
        // A vulnerable player is invulnerable to nothing and loses its spawn protection.
        FakePlayer player = vulnerable
            ? new FakePlayer(h.m_177100_(), profile) { @Override public boolean m_6673_(DamageSource s) { return false; } }
            : new FakePlayer(h.m_177100_(), profile);
        // Spawn protection is a private countdown with no setter used here, so it is zeroed by
        // reflection; the override above alone does not make early hits land.
        if (vulnerable) try { var f = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
                 f.setAccessible(true); f.setInt(player, 0); }
            catch (ReflectiveOperationException e) { throw new IllegalStateException("Can't take the test player's spawn protection away", e); }
        player.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
        h.m_177100_().m_8834_(player);
        ZenroVelTests.track(player);
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /** {@code n} helmeted, persistent zombies placed round the room and targeting the player. */
    static List<Zombie> horde(GameTestHelper h, Sky s, ServerPlayer who, int n) {
        // Spots cycle through these six, so with more than six zombies several share a spot.
        int[][] ring = {{8,4},{12,8},{8,12},{4,8},{5,5},{11,11}};
        var out = new ArrayList<Zombie>(n);
        for (int i = 0; i < n; i++) {
            var z = EntityType.f_20501_.m_20615_(h.m_177100_());
            if (z == null) throw new GameTestAssertException("No zombie was made");
            // Adding 0.5 puts each zombie in the middle of its block, one above the glass floor.
            var at = s.stand(ring[i % ring.length][0] + 0.5D, 1, ring[i % ring.length][1] + 0.5D);
            z.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // Persistent zombies do not despawn while the test runs; with no AI they stay where
            // they are put and keep the player as their target.
            z.m_21557_(true);
            z.m_21530_();
            h.m_177100_().m_7967_(z);
            z.m_6710_(who);
            out.add(z);
        }
        return out;
    }

    /** Turns the player, head and body, to the yaw with a level pitch. */
    static void face(ServerPlayer player, float yaw) {
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.f_20886_ = yaw;
        player.m_146926_(0.0F);
    }

    static void force(ServerPlayer player, boolean called) {
        // The map is created lazily because the config may hold null until a test forces a tower
        // decision.
        if (SZConfig.testTowerForce == null) SZConfig.testTowerForce = new HashMap<>();
        SZConfig.testTowerForce.put(player.m_20148_(), called);
    }

    /** Where the tree grows, relative to the test's origin. */
    static final BlockPos TREE = new BlockPos(7, 2, 7);
    /** While set, a listener throws whenever a crow leaves the level. */
    static boolean throwOnLeave;
    private static boolean leaveListened;
    /** While set, crows' block breaking is cancelled and counted in {@link #refused}. */
    static boolean refusePecks;
    static int refused;
    private static boolean pecksListened;

    /** An active nest whose crow tree is surveyed at TREE; fails the test if the spot does not fit. */
    static Nest treeNest(GameTestHelper h, int stage, NestTemp temp) {
        SZConfig.testCrowTreeAt = h.m_177449_(TREE);
        var gate = h.m_177449_(new BlockPos(-8, 2, 7));
        var nest = NestManager.found(h.m_177100_(), NestTestKit.dataPlan(gate, Direction.EAST, 24), FoundReason.TEST);
        nest.state = NestState.ACTIVE;
        nest.stage = stage;
        NestTestKit.forceTemp(nest, temp);
        NestManager.layout(nest);
        // The survey is given Long.MAX_VALUE as its time so a retry day never holds it back; a
        // nest is returned only when a tree spot was actually chosen.
        if (CrowTree.survey(h.m_177100_(), nest, Long.MAX_VALUE) && nest.crows.tree.pos != null) return nest;
        throw new GameTestAssertException("The tree's spot " + SZConfig.testCrowTreeAt + " does not fit: "
                + CrowTree.lastMisfit);
    }

    /** Flushes the tree {@code calls} times and returns how many blocks were set. */
    static int grow(GameTestHelper h, Nest nest, int calls) {
        Mob phantom = NestManager.phantom(h.m_177100_());
        int set = 0;
        for (int i = 0; i < calls; i++)
            set += CrowTree.flush(h.m_177100_(), nest, List.of(), phantom);
        return set;
    }

    /** How many of the tree's 29 cells hold their block. */
    static int standing(GameTestHelper h, Nest nest) {
        int count = 0;
        // A tree has 29 cells; bit indexes each one against the block CrowTree expects there.
        for (int bit = 0; bit < 29; bit++)
            if (h.m_177100_().m_8055_(CrowTree.cell(nest.crows.tree, bit)).m_60713_(CrowTree.block(bit)))
                count++;
        return count;
    }

    /** How many of the 29 cells of a tree at that origin and turn hold their block. */
    static int standing(GameTestHelper h, BlockPos origin, int turn) {
        int count = 0;
        for (int bit = 0; bit < 29; bit++)
            if (h.m_177100_().m_8055_(CrowTree.cell(origin, turn, bit)).m_60713_(CrowTree.block(bit)))
                count++;
        return count;
    }

    /** A mask with bits {@code from} through {@code to} set. */
    static int bits(int from, int to) {
        int mask = 0;
        // Bits beyond 31 wrap in an int shift, so to should stay below 32.
        for (int bit = from; bit <= to; bit++) mask |= 1 << bit;
        return mask;
    }

    /** Clears the tree's box, grown by one, to air from the origin's height up, leaving one kind of
     * block in place, then clears items. */
    static void clearTree(GameTestHelper h, BlockPos origin, int turn) {
        BoundingBox box = CrowTree.box(origin, turn).m_191961_(1);
        ServerLevel level = h.m_177100_();
        // Blocks below the origin's height are kept, so the ground the tree stands on stays.
        for (BlockPos pos : BlockPos.m_121976_(box.m_162395_(), Math.max(box.m_162396_(), origin.m_123342_()),
                box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_()))
            if (!level.m_8055_(pos).m_60795_() && !level.m_8055_(pos).m_60713_(Blocks.f_50375_))
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        NestTestKit.clearItems(h);
    }

    /** Clears the nest's tree, resets its state and surveys again. */
    static void newTree(GameTestHelper h, Nest nest) {
        clearTree(h, nest.crows.tree.pos, nest.crows.tree.turn);
        // The tree state is reset before surveying so the survey treats the nest as having no tree
        // and no pending retry.
        nest.crows.tree.pos = null;
        nest.crows.tree.retryDay = -1L;
        nest.crows.tree.complete = false;
        nest.crows.scattered = -1L;
        if (!CrowTree.survey(h.m_177100_(), nest, Long.MAX_VALUE))
            throw new GameTestAssertException("The tree's spot does not fit any more");
    }

    /** Makes a highest-priority listener throw whenever a crow leaves the level. */
    static void leaveThrows() {
        throwOnLeave = true;
        // The listener is registered once per run; later calls only flip throwOnLeave, because the
        // event bus keeps every listener added and a second one would throw twice.
        if (!leaveListened) {
            leaveListened = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityLeaveLevelEvent.class, e -> {
                if (throwOnLeave && e.getEntity() instanceof CrowEntity)
                    throw new IllegalStateException("test: another mod's leave listener throws");
            });
        }
    }

    /** Test settings for crow errands, plus a listener that can refuse crows' pecks. */
    static void errands() {
        on();
        SZConfig.testCrowScouts = false;
        SZConfig.testCrowArrive = 6;
        SZConfig.testCrowFlightTicks = 0;
        SZConfig.testCrowViewRange = 24;
        SZConfig.testLivedIn = false;
        refusePecks = false;
        refused = 0;
        // Like leaveThrows, the listener is added once and steered by refusePecks and refused,
        // which every call resets.
        if (!pecksListened) {
            pecksListened = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingDestroyBlockEvent.class, e -> {
                if (refusePecks && e.getEntity() instanceof CrowEntity) {
                    e.setCanceled(true);
                    refused++;
                }
            });
        }
    }

    /** A player standing in the room who lives where they stand. */
    static ServerPlayer owner(GameTestHelper h, Sky s, int x, int z) {
        var player = player(h, s.stand(x + 0.5, 1, z + 0.5), false);
        lives(h, player.m_20148_(), player.m_20183_());
        RaidTestKit.livesHere(player, player.m_20183_());
        return player;
    }

    /** Records the spot as the player's home for today. */
    static void lives(GameTestHelper h, UUID id, BlockPos at) {
        // Game time divided by 24000 ticks gives the day number, so the home counts for the
        // current day only.
        NestManager.data(h.m_177100_()).homes.respawn(id, at, h.m_177100_().m_46468_() / 24000L);
    }

    /** A fake survival player with the given id. */
    static ServerPlayer playerAs(GameTestHelper h, UUID id, Vec3 at) {
        SZConfig.testNestFakePlayers = true;
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(id, "sz-test-owner"));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        h.m_177100_().m_8834_(player);
        ZenroVelTests.track(player);
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /** A motionless item entity at the spot, optionally with a thrower. */
    static ItemEntity drop(GameTestHelper h, Vec3 at, ItemStack stack, @Nullable UUID thrower) {
        var item = new ItemEntity(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, stack);
        // Zero motion keeps the item where it was placed, so counts by distance stay predictable.
        item.m_20256_(Vec3.f_82478_);
        item.m_32061_();
        if (thrower != null) item.m_32052_(thrower);
        h.m_177100_().m_7967_(item);
        return item;
    }

    /** A w-by-w field of ripe wheat on farmland with a walled water block beside it; returns the
     * crop positions. */
    static List<BlockPos> field(Sky s, int x0, int z0, int w) {
        var crops = new ArrayList<BlockPos>(w * w);
        s.set(x0 - 2, 1, z0 + 1, Blocks.f_50069_.m_49966_());
        s.set(x0 - 1, 1, z0, Blocks.f_50069_.m_49966_());
        s.set(x0 - 1, 1, z0 + 2, Blocks.f_50069_.m_49966_());
        // The water sits at x0 - 1 with stone on three sides so it stays in place and keeps the
        // farmland hydrated.
        s.set(x0 - 1, 1, z0 + 1, Blocks.f_49990_.m_49966_());
        // Age 7 is the wheat's ripe stage.
        BlockState ripe = ((CropBlock) Blocks.f_50092_).m_52289_(7);
        for (int x = x0; x < x0 + w; x++)
            for (int z = z0; z < z0 + w; z++) {
                s.set(x, 1, z, Blocks.f_50093_.m_49966_());
                s.set(x, 2, z, ripe);
                crops.add(s.at(x, 2, z));
            }
        return crops;
    }

    /** How many of the crop spots still hold wheat. */
    static int wheat(GameTestHelper h, List<BlockPos> crops) {
        int count = 0;
        for (var pos : crops)
            if (h.m_177100_().m_8055_(pos).m_60713_(Blocks.f_50092_)) count++;
        return count;
    }

    /** How many of the crop spots still stand on farmland. */
    static int farmland(GameTestHelper h, List<BlockPos> crops) {
        int count = 0;
        for (var pos : crops)
            if (h.m_177100_().m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50093_)) count++;
        return count;
    }

    /** Puts farmland and ripe wheat back on every crop spot. */
    static void replant(GameTestHelper h, List<BlockPos> crops) {
        BlockState ripe = ((CropBlock) Blocks.f_50092_).m_52289_(7);
        for (var pos : crops) {
            h.m_177100_().m_7731_(pos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
            h.m_177100_().m_7731_(pos, ripe, 2);
        }
    }

    /** Banks every body of the nest and resets its flock, gleaning and scouting state. */
    static void calm(GameTestHelper h, Nest nest, int home) {
        // Bodies are banked before the flock is reset, since banking looks up their outings, which
        // flock then drops.
        CrowBodies.bodiesOf(nest.id, -1).forEach(c -> CrowBodies.bank(h.m_177100_(), c, false));
        flock(nest, home);
        nest.crows.gleaned.clear();
        nest.crows.reports.clear();
        // A value of -1 marks scouting and gleaning as never done, so the next director pass may
        // start them again.
        nest.crows.scoutDay = -1L;
        nest.crowGleanDay = -1L;
        nest.crowGleanAt = 0L;
    }

    /** How many outings of that job the director has started. */
    static int started(CrowJob job) {
        return CrowDirector.STARTED[job.ordinal()];
    }

    /** The nest's first unfinished outing of that job, or null. */
    @Nullable
    static CrowOuting errand(Nest nest, CrowJob job) {
        for (var out : nest.crows.outs)
            if (out.job == job && !out.done) return out;
        return null;
    }

    /** How many of that item lie within 24 blocks of the room's centre. */
    static int lyingOnSky(GameTestHelper h, Sky s, Item item) {
        var centre = s.stand(8.5, 1, 8.5);
        return lying(h, item, centre, 24.0);
    }

    /** A description of the nest's live bodies, relative to the room's centre. */
    static String where(GameTestHelper h, Sky s, Nest nest) {
        var b = new StringBuilder("bodies ").append(CrowBodies.liveTotal());
        var mid = s.stand(8.5, 1, 8.5);
        for (var c : CrowBodies.bodiesOf(nest.id, -1))
            b.append(String.format(Locale.ROOT, "; %s %d at %.1f %.1f %.1f, pose %d, hand %s", c.job(),
                    c.outing(), c.m_20185_() - mid.f_82479_, c.m_20186_() - mid.f_82480_,
                    c.m_20189_() - mid.f_82481_, c.crowPose(), c.m_21205_()));
        return b.toString();
    }

    /** The chunks the room's columns cover. */
    static Set<Long> skyChunks(GameTestHelper h) {
        Set<Long> chunks = new HashSet<>();
        var o = h.m_177449_(BlockPos.f_121853_);
        for (int x = o.m_123341_() + SKY_MIN; x <= o.m_123341_() + SKY_MAX; x++)
            for (int z = o.m_123343_() + SKY_MIN; z <= o.m_123343_() + SKY_MAX; z++)
                chunks.add(ChunkPos.m_45589_(x >> 4, z >> 4));
        return chunks;
    }

    /** An active stage-3 nest on a mini plan with its forge ready and the temperature forced cold. */
    static Nest larderNest(GameTestHelper h, int x) {
        var plan = MiniPlan.at(h.m_177449_(TREE).m_7918_(x, 0, 0), Direction.EAST, 42L);
        var nest = NestManager.found(h.m_177100_(), plan, FoundReason.TEST);
        nest.state = NestState.ACTIVE;
        nest.stage = 3;
        nest.forge.ready = true;
        NestTestKit.forceTemp(nest, NestTemp.COLD);
        return nest;
    }
}
