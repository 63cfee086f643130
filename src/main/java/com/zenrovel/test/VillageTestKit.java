package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.Palette;
import com.zenrovel.nest.farm.FarmSurveyor;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Column;
import com.zenrovel.nest.village.Cowboys;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.VillageBodies;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.nest.village.Zoo;
import com.zenrovel.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Shared scaffolding for the village, pens and zoo tests */
final class VillageTestKit {
    /** The default village edge for arena raids */
    static final int EDGE = 9;

    /** The village bell cell, test-local */
    static final int BELL_X = 12;
    /**
     * The bell stands one block inside the default edge.
     */
    static final int BELL_Z = EDGE - 1;

    /** The pens patch: test-local x */
    static final int PENS_X = 8;

    static final int PENS_Z = 17;

    /** The nest's x offset for Cowboy raids */
    static final int GATE_DX = -150;

    private VillageTestKit() {}

    /** Nothing set: a village test turns on only what it proves */
    static void on190() {
        // Nulling the village settings leaves each test to switch on only what it checks.
        SZConfig.testVillages = null;
    }

    /** Arena raid defaults: no Cowboy, the nearest village, pens ready, the given edge */
    static void arenaRaid(int edge) {
        on190();
        // No Cowboy joins these raids unless a test adds one itself.
        SZConfig.testVillageCowboyless = true;
        SZConfig.testVillageNearest = true;
        SZConfig.testPensReady = true;
        SZConfig.testVillageEdge = edge;
    }

    /** A village bell at test-local (x, 2, z) */
    static BlockPos bell(GameTestHelper h, int x, int z) {
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        h.m_177100_().m_7731_(at, Blocks.f_50680_.m_49966_(), 3);
        return at;
    }

    /** A persistent villager at (x, z) that remembers the bell */
    static Villager villager(GameTestHelper h, int x, int z, BlockPos bell) {
        ServerLevel level = h.m_177100_();
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) { throw new GameTestAssertException("No villager could be made"); }
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        v.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        v.m_21557_(true);
        v.m_21530_();
        // The bell, so the raid finds the home
        v.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), bell));
        level.m_7967_(v);
        return v;
    }

    /** A persistent Iron Golem at (x, z), optionally kept unhurt */
    static IronGolem golem(GameTestHelper h, int x, int z, boolean unhurt) {
        IronGolem g = EntityType.f_20460_.m_20615_(h.m_177100_());
        if (g == null) { throw new GameTestAssertException("No golem could be made"); }
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        g.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        g.m_21557_(true);
        // Resistance at amplifier 4 for a million ticks keeps the golem from taking damage through
        // the test.
        if (unhurt) { g.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1000000, 4)); } // Resistance V
        g.m_21530_();
        h.m_177100_().m_7967_(g);
        return g;
    }

    /** A hut whose closed door stands on the given side of its center cell; returns the door's lower half */
    static BlockPos hut(GameTestHelper h, int x, int z, Direction side, Block door) {
        RaidTestKit.hut(h, x, z);
        BlockPos lower = h.m_177449_(new BlockPos(x, 2, z).m_121945_(side));
        BlockState state = door.m_49966_().m_61124_(DoorBlock.f_52726_, side).m_61124_(DoorBlock.f_52727_, false);
        // Both halves are set with flag 2 and no neighbour updates, so the lower half is not
        // dropped before the upper half exists; the door is set closed and faces the given side.
        h.m_177100_().m_7731_(lower, state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 2);
        h.m_177100_().m_7731_(lower.m_7494_(), state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 2);
        return lower;
    }

    /** A cold raid nest at stage 3 with some zombies on hand */
    static Nest nest(GameTestHelper h, int dx, int dz, int zombies) {
        Nest n = RaidTestKit.raidNest(h, dx, dz, NestTemp.COLD);
        n.stage = 3;
        // Zombies are added to the nest's virtual stock only for a positive count.
        if (zombies > 0) { n.virtual.addTo("minecraft:zombie#normal", zombies); }
        return n;
    }

    /** The village registered at a bell */
    static VillageRegistry.Village village(GameTestHelper h, BlockPos bell, int adults, int takeable, int golems, int radius) {
        return VillageRegistry.testPut(h.m_177100_(), bell, adults, takeable, golems, radius);
    }

    /** Starts a village raid; fails the test, saying why, when none mustered */
    static VillageRaid start(GameTestHelper h, Nest n, VillageRegistry.Village v) {
        VillageRaid r = VillageRaids.start(h.m_177100_(), n, v, true);
        // The nest's reason is put in the message so a failed muster says why.
        if (r == null) { throw new GameTestAssertException("No village raid could muster (" + n.villageWhy + ")"); }
        return r;
    }

    /** A live Cowboy at a test-local spot */
    static CowboyZombie cowboy(GameTestHelper h, int x, int y, int z) {
        CowboyZombie c = ModEntities.COWBOY.get().m_20615_(h.m_177100_());
        if (c == null) { throw new GameTestAssertException("No Cowboy could be made"); }
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        c.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        c.m_21530_();
        h.m_177100_().m_7967_(c);
        return c;
    }

    /** A live Cowboy already aboard his horse: dressed, spawned, mounted */
    static CowboyZombie mounted(GameTestHelper h, int x, int y, int z) {
        ServerLevel level = h.m_177100_();
        ZombieHorse horse = EntityType.f_20502_.m_20615_(level);
        if (horse == null) { throw new GameTestAssertException("No horse could be made"); }
        BlockPos at = h.m_177449_(new BlockPos(x, y, z));
        // The Cowboy is spawned before the horse is dressed because dressing takes the Cowboy's
        // UUID as the owner.
        CowboyZombie c = cowboy(h, x, y, z);
        horse.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        Cowboys.dress(horse, new CompoundTag(), 0, c.m_20148_());
        level.m_7967_(horse);
        // Riding is forced; if it still fails the test stops here rather than leaving a Cowboy on
        // foot.
        if (!c.m_7998_(horse, true)) { throw new GameTestAssertException("The Cowboy did not get on his horse"); }
        // The mount id is recorded so the Cowboy's link to this horse matches the one just
        // boarded.
        c.mountId = horse.m_20148_();
        return c;
    }

    /**
     * A stone floor 16 blocks below the build limit with a low rim wall, cleared above.
     *
     * @return the floor's test-local y
     */
    static int skyFloor(GameTestHelper h, int x0, int z0, int x1, int z1) {
        ServerLevel level = h.m_177100_();
        // The floor sits 16 below the build limit in world terms, then the test origin's world y
        // is subtracted so the returned y is test-local; with a limit of 320 and an origin at
        // world y 64, y is 240.
        int y = level.m_151558_() - 16 - h.m_177449_(BlockPos.f_121853_).m_123342_();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                level.m_7731_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_(), 2); // floor
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                for (int dy = 1; dy <= 3; dy++) { // clear the stage above
                    level.m_7731_(h.m_177449_(new BlockPos(x, y + dy, z)),
                            edge && dy <= 2 ? Blocks.f_50058_.m_49966_() : Blocks.f_50016_.m_49966_(), 2); // the rim, two high
                }
            }
        }
        return y;
    }

    /** Removes non-player entities around a sky floor, then clears the floor and the three layers above it */
    static void clearSky(GameTestHelper h, int x0, int z0, int x1, int z1, int y) {
        ServerLevel level = h.m_177100_();
        // The box reaches one block past the floor on every side and from one below to six above,
        // so bodies standing or mounted on the stage are caught; players are spared.
        AABB box = new AABB(h.m_177449_(new BlockPos(x0 - 1, y - 1, z0 - 1)), h.m_177449_(new BlockPos(x1 + 1, y + 6, z1 + 1)));
        level.m_6443_(Entity.class, box, e -> !(e instanceof Player)).forEach(e -> e.m_146870_());
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int dy = 0; dy <= 3; dy++) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, y + dy, z)), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /** An arena raid nest holding a Cowboy and a banked horse */
    static Nest cowboyNest(GameTestHelper h, int dz, int guards) {
        arenaRaid(EDGE);
        Nest n = nest(h, GATE_DX, dz, guards);
        // One Cowboy is added to the virtual stock and a horse tag with 30 health is put in the
        // nest's bank for him.
        n.virtual.addTo("zenrovel:cowboy#-", 1);
        CompoundTag horse = new CompoundTag();
        horse.m_128350_("Health", 30f);
        NestManager.bank(h.m_177100_(), n).horses.add(horse);
        return n;
    }

    /** The live Cowboy in a raid's roster, if any */
    static @Nullable CowboyZombie liveCowboy(ServerLevel level, VillageRaid r) {
        for (Mob m : VillageBodies.live(level, r)) {
            // The first Cowboy found in the roster is returned; null when none is live.
            if (m instanceof CowboyZombie c) { return c; }
        }
        return null;
    }

    /** A villager spawned beside the Cowboy, dx off along x, then tied to his horse */
    static Villager tied(GameTestHelper h, CowboyZombie cowboy, BlockPos bell, double dx) {
        Villager v = villager(h, 0, 0, bell);
        Entity horse = cowboy.m_20202_(); // the mount, if he rides
        // The villager is set at the horse's height when the Cowboy rides, else at his own, so the
        // tie sees both at one level.
        v.m_7678_(cowboy.m_20185_() + dx, horse != null ? horse.m_20186_() : cowboy.m_20186_(), cowboy.m_20189_(), 0f, 0f);
        if (!Column.testTie(h.m_177100_(), cowboy, v)) { throw new GameTestAssertException("The villager could not be tied to the Cowboy's horse"); }
        return v;
    }

    /** The pens at the shared patch: a stone-walled room with a row of bars across it */
    static Pens pens(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        LocalFrame f = LocalFrame.of(h.m_177449_(new BlockPos(PENS_X, 2, PENS_Z)), Direction.SOUTH);
        // Old bodies in and around the patch are removed first so a rerun starts with an empty
        // room.
        level.m_6443_(Entity.class, new AABB(f.toWorld(-8, -2, -3), f.toWorld(8, 6, 12)), e -> !(e instanceof Player)).forEach(Entity::m_146870_);
        BlockState stone = Blocks.f_50069_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        for (int x = -6; x <= 6; x++) {
            for (int y = -1; y <= 4; y++) {
                for (int z = -1; z <= 10; z++) {
                    // Cells within four of the center line and from y 0 to 3 are air up to z 8,
                    // leaving a stone shell one thick around them; z 9 and 10 stay stone, while z
                    // -1 is stone only at y -1 and 4 and beyond x 4, so the near end stays open.
                    boolean room = Math.abs(x) <= 4 && y >= 0 && y <= 3 && z <= 8; // the room, open at its near end
                    level.m_7731_(f.toWorld(x, y, z), room ? air : stone, 2);
                }
            }
        }
        // Bars along x across the room at z 5
        BlockState bars = f.toWorld(Palette.barsAlongX());
        // The bars span the full room width and height at z 5, splitting the room into a near part
        // and a far part; flag 3 also sends neighbour updates so the bars join up.
        for (int x = -4; x <= 4; x++) {
            for (int y = 0; y <= 3; y++) { level.m_7731_(f.toWorld(x, y, 5), bars, 3); }
        }
        // The new pens are also set in the config so the code under test uses this patch.
        Pens pens = new Pens(f, false, -1);
        SZConfig.testPens = pens;
        return pens;
    }

    /** Installs the pen gates and asserts every cell has one */
    static void gates(GameTestHelper h, Nest n, Pens pens) {
        Pens.gates(h.m_177100_(), n, pens);
        for (int i = 0; i < pens.cells(); i++) {
            // Every cell is checked after installing, so a missing gate fails with its index and
            // the block found.
            if (!Pens.isGate(h.m_177100_().m_8055_(pens.gate(i)))) {
                throw new GameTestAssertException("No gate at cell " + i + ": " + h.m_177100_().m_8055_(pens.gate(i)));
            }
        }
    }

    /** A Warden linked to the nest, at a world position */
    static JailerZombie warden(GameTestHelper h, Nest n, BlockPos at) {
        JailerZombie w = ModEntities.JAILER.get().m_20615_(h.m_177100_());
        if (w == null) { throw new GameTestAssertException("No Warden could be made"); }
        w.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        w.m_21530_();
        h.m_177100_().m_7967_(w);
        // The Warden is spawned before it is linked to the nest as its Warden.
        NestPopulation.link(h.m_177100_(), n, w, Job.WARDEN, true);
        return w;
    }

    /** A captive record of a villager with the given profession and age, held through {@link Captives#testHold} */
    static Captive captive(GameTestHelper h, Nest n, VillagerProfession profession, int age) {
        ServerLevel level = h.m_177100_();
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) { throw new GameTestAssertException("No villager could be made"); }
        // The level is set to 2 along with the profession and plains type.
        v.m_34375_(v.m_7141_().m_35567_(VillagerType.f_35819_).m_35565_(profession).m_35561_(2));
        v.m_146762_(age);
        v.m_6616_();
        // Holding goes before the save so the captive mark is written into the saved tag.
        Captives.testHold(v, n.id, level.m_46467_());
        CompoundTag nbt = new CompoundTag();
        v.m_20086_(nbt);
        // The living body is discarded at once; only the saved tag carries the villager from here
        // on.
        v.m_146870_(); // the record stands in for the body
        // The record keeps the villager's UUID and saved tag, with the current game time as its
        // last field.
        return new Captive(v.m_20148_(), nbt, 0L, level.m_46467_());
    }

    /** The mini farm with only the zoo pass on, over a stone-filled block */
    static Nest zooMini(GameTestHelper h) {
        h.m_177100_().m_6443_(Entity.class,
                new AABB(h.m_177449_(new BlockPos(0, 0, 10)), h.m_177449_(new BlockPos(18, 16, 28))),
                x -> !(x instanceof Player)).forEach(Entity::m_146870_);
        FarmTestKit.on();
        // Village settings are cleared after the farm defaults are on, and the other farm passes
        // are then turned off so only the zoo runs.
        on190();
        SZConfig.testFarmSlaughter = false;
        SZConfig.testFarmInfirmary = false;
        SZConfig.testFarmStable = false;
        SZConfig.testFarmTrophy = false;
        SZConfig.testZoo = true;
        SZConfig.testPensReady = true;
        // The stone fills the block under the mini farm before it is raised, so the farm stands on
        // solid ground.
        NestTestKit.fill(h.m_177100_(), BoundingBox.m_162375_(h.m_177449_(new BlockPos(2, 3, 11)), h.m_177449_(new BlockPos(16, 12, 25))),
                Blocks.f_50069_.m_49966_());
        return FarmTestKit.raisedMini(h, 3, "zoo");
    }

    /** A zoo record on paper at (8, 40), state 2, with the given bed count */
    static Extra paperZoo(GameTestHelper h, Nest n, int beds) {
        Extra e = FarmSurveyor.record("zoo", new StudySurveyor.Candidate(h.m_177449_(new BlockPos(8, 2, 40)), Direction.SOUTH, -1));
        e.state = 2;
        e.room.m_128344_("Beds", (byte) beds);
        if (!NestExtras.add(n, e)) { throw new GameTestAssertException("The zoo record could not be added"); }
        SZConfig.testZoo = true;
        return e;
    }

    /** A captive record whose home is the given bell */
    static Captive captive(GameTestHelper h, Nest n, VillagerProfession profession, int age, BlockPos bell) {
        Captive c = captive(h, n, profession, age);
        // The home is set both on the record and in the saved tag, so a body rebuilt from the tag
        // keeps the same bell.
        c.home = bell.m_121878_();
        c.nbt.m_128469_("ForgeData").m_128469_("zenrovel_captive").m_128356_("Home", bell.m_121878_());
        return c;
    }

    /** Ticks the pens six times and asserts every captive is out with a live body */
    static void show(GameTestHelper h, Nest n, List<Captive> captives) {
        ServerLevel level = h.m_177100_();
        long t = level.m_46467_();
        // Six ticks, twenty game ticks apart from the current time, give the pens time to bring
        // every captive out.
        for (int k = 0; k < 6; k++) { Pens.tick(level, n, t + 1 + k * 20L, false); }
        for (Captive c : captives) {
            // A captive passes only when flagged out and its UUID resolves to a living mob in the
            // level.
            if (!c.out || !(level.m_8791_(c.uuid) instanceof Mob)) {
                throw new GameTestAssertException("A captive was not shown: out " + c.out);
            }
        }
    }

    /** Returning registrations naming a villager */
    static int returning(ServerLevel level, UUID uuid) {
        int n = 0;
        for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
            // Every village is searched, so a villager registered at two villages counts twice.
            for (VillageRegistry.Returning r : v.returning) { n += uuid.equals(r.uuid()) ? 1 : 0; }
        }
        return n;
    }

    /** Places a villager is counted in: -1 while held captive, else a live body plus its returning registrations */
    static int places(ServerLevel level, UUID uuid) {
        Entity e = level.m_8791_(uuid);
        // A held captive counts as -1 so a test can tell it apart from zero places and from one.
        if (e != null && Captives.isCaptive(e)) { return -1; }
        // A dead body still found by UUID adds nothing; each returning registration adds one, so a
        // count of 2 means a villager is both alive and still registered to return.
        return (e != null && e.m_6084_() ? 1 : 0) + returning(level, uuid);
    }

    /** A zoo record at {@code (x, z)}, state 2 with two beds, its side columns floored over */
    static Extra zooAt(GameTestHelper h, Nest n, int x, int z) {
        Extra e = FarmSurveyor.record("zoo", new StudySurveyor.Candidate(h.m_177449_(new BlockPos(x, 2, z)), Direction.SOUTH, -1));
        e.state = 2;
        e.room.m_128344_("Beds", (byte) 2);
        if (!NestExtras.add(n, e)) { throw new GameTestAssertException("The zoo record could not be added"); }
        SZConfig.testZoo = true;
        LocalFrame f = Zoo.frame(e);
        // Seven blocks from dx -3 to 3 at depth 2 in the zoo's frame are floored over.
        for (int dx = -3; dx <= 3; dx++) { h.m_177100_().m_7731_(f.toWorld(dx, 0, 2), Blocks.f_50132_.m_49966_(), 3); }
        return e;
    }

    /** Chat component hits for a translation key */
    static long said(List<Component> said, String key) {
        // Only translatable components whose key matches exactly are counted; plain text never
        // counts.
        return said.stream().filter(c -> { ComponentContents d = c.m_214077_(); return d instanceof TranslatableContents t && t.m_237508_().equals(key); }).count();
    }

}
