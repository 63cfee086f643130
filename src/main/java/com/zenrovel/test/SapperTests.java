/*
 * Game tests that drive the Sapper mercenary through his work around a walled test base. He throws
 * flasks that defuse Sapper and Bloater zombies, sets field mines outside the gate in the evening,
 * fills a wall breach with a barricade during a fight, and loses mines and barricades at dawn or
 * when switches are off. Each test clears old mercenaries, waits for the arena to load, sets the
 * test switches through on, builds the wall, places owner and sapper, and then runs a sequence of
 * steps that wait for a condition, act once, or idle for a number of ticks. Results are read from
 * static counters on CounterSappers, Sappers, SapperZombie and WallHoles, and from the arena's
 * blocks and entities. Several assertions compare those shared static counters against absolute
 * values such as zero throws or one barricade down.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.WallHoles;
import com.zenrovel.entity.BloaterZombie;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.block.BarricadeBlockEntity;
import com.zenrovel.fort.block.SapperMineBlockEntity;
import com.zenrovel.merc.BaseInside;
import com.zenrovel.merc.CounterSappers;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.SapperLand;
import com.zenrovel.merc.Sappers;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Sapper mercenary: the counter charge against Sappers and Bloaters, the field
 * mines at the gate, their bursts under a zombie, the barricade in a breach, the Brute on it, and
 * what the dawn and the switches take away.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SapperTests {
    /**
     * Structure template that every test below loads; the wall, owner and sapper are placed on top
     * of it in test-relative coordinates.
     */
    private static final String ARENA = "arena";

    /**
     * Runs the common setup, then discards every mercenary in the level so none from an earlier
     * test can throw, mine or build here and skew the shared counters.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        // The lookup result is copied into a new list before each entity is discarded, so the loop
        // walks a snapshot rather than the collection the level returned.
        new ArrayList<>(h.m_177100_().m_143280_(
                ModEntities.MERCENARY.get(), m -> true)).forEach(Entity::m_146870_);
    }

    /** Puts the world at night and turns the sapper test switches on. */
    private static void on(GameTestHelper h) {
        MastersTestKit.on197(h, 14000);     // night
        SiegeTestKit.on198(h);
        SZConfig.testSapperCounter = true;
        // -1 is the same value the reach test uses to return the counter range to its configured
        // one; the off test sets these two switches to 0, and the dawn test sets mines to a fixed
        // 2.
        SZConfig.testSapperMines = -1;
        SZConfig.testSapperBarricades = -1;
    }

    /** A wall of the given block at x=9, z 1-14, y 2-5, optionally with a door at (9, 7) facing east. */
    private static void wall(GameTestHelper h, Block block, boolean door) {
        // The wall runs along z from 1 to 14 at x=9 and is four blocks high, splitting the owner's
        // side (small x) from the outside where zombies are placed (x 11 and up).
        for (int z = 1; z <= 14; z++) {
            for (int y = 2; y <= 5; y++) h.m_177245_(new BlockPos(9, y, z), block);
        }
        if (door) {
            // The two wall cells at z=7 are cleared first so the door can take both of its blocks
            // there.
            h.m_177245_(new BlockPos(9, 2, 7), Blocks.f_50016_);
            h.m_177245_(new BlockPos(9, 3, 7), Blocks.f_50016_);
            FortTestKit.door(h, 9, 7, Direction.EAST, DoorHingeSide.LEFT);
        }
    }

    private static ServerPlayer owner(GameTestHelper h) {
        return MercTestKit.owner(h, 3, 7, 4, 7);
    }

    /**
     * Creates the sapper and asks for his base's inside, which is only requested here; every test
     * that needs the base therefore waits on known before acting.
     */
    private static Mercenary sapper(GameTestHelper h, ServerPlayer owner) {
        Mercenary s = MastersTestKit.merc(h, owner, MercKind.SAPPER, 2, 11, 5, 7, MercMode.STAND);
        MercTestKit.chest(h, 2, 3, new ItemStack(Items.f_42406_, 16));
        BaseInside.want(h.m_177100_(), s.base());                    // asks for the base's inside to be found
        return s;
    }

    /** Holds until the base's inside is known. */
    private static void known(GameTestHelper h, Mercenary m) {
        // Used inside a waiting step, so this assertion is retried each tick until it passes or
        // the test times out; the build count and reason in the message show why the search has
        // not finished.
        h.m_246336_(BaseInside.known(h.m_177100_(), m.base()), "The base's inside is not known yet"
                + " (builds " + BaseInside.testBuilds + ", why: " + BaseInside.testWhy + ")");
    }

    /** Records the first tick that catches the Sapper off his base's ground. */
    private static void watchGround(GameTestHelper h, Mercenary m, String[] bad) {
        // Runs every tick for the whole test. Only the first offending position is kept, and only
        // once the base's inside is known and while the sapper is alive, so a test can end by
        // asserting bad[0] is still null.
        h.m_177423_(() -> {
            if (bad[0] == null && m.m_6084_() && BaseInside.known(h.m_177100_(), m.base())
                    && !BaseInside.ours(h.m_177100_(), m.base(), m.m_20183_())) {
                bad[0] = "The sapper stood off the base's ground at " + h.m_177452_(m.m_20183_());
            }
        });
    }

    /**
     * Turns a position given relative to the test structure into the absolute position the level
     * and the mod's classes expect.
     */
    private static BlockPos abs(GameTestHelper h, int x, int y, int z) {
        return h.m_177449_(new BlockPos(x, y, z));
    }

    private static <T extends Entity> List<T> inArena(GameTestHelper h, Class<T> type) {
        // Searches the arena box grown by 4 blocks up and down, keeping only living entities, so
        // items or mobs just above or below the floor are also found.
        return h.m_177100_().m_6443_(type, FortTestKit.arena(h).m_82377_(0, 4, 0), e -> e.m_6084_());
    }

    private static BarricadeBlockEntity barricade(GameTestHelper h, int x, int z, boolean tall, UUID owner) {
        return FortTestKit.barricade(h, x, z, Direction.EAST, tall, owner);
    }

    /** True if the block at c is a mine set by this sapper, with its day set. */
    private static boolean hisOwnMine(GameTestHelper h, BlockPos c, UUID sapper) {
        // A mine entity whose day is still negative counts as not his own, so this also proves the
        // sapper stamped the day when he set it.
        return h.m_177100_().m_7702_(c) instanceof SapperMineBlockEntity m && sapper.equals(m.sapper())
                && m.day() >= 0;
    }

    /** Sets the clock to a time of day on the current day, or on the next one. */
    private static void clock(GameTestHelper h, boolean next, long time) {
        // Keeps the time of day and changes only the day. For example, at day time 30000 with next
        // true the day becomes floorDiv(30000, 24000) + 1 = 2, and time 11200 gives 2 * 24000 +
        // 11200 = 59200.
        long day = Math.floorDiv(h.m_177100_().m_46468_(), 24000L) + (next ? 1 : 0);
        h.m_177100_().m_8615_(day * 24000L + time);
    }

    // ---------- the counter charge ----------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_counter", m_177042_ = 500)
    public static void counterSoaksASapperBeforeTheWall(GameTestHelper h) {
        // With no door in the wall, the only way to keep the wall whole is to defuse the Sapper
        // outside before he reaches it.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50069_, false);    // no door
            ServerPlayer owner = owner(h);
            Mercenary s = sapper(h, owner);
            String[] bad = {null};
            watchGround(h, s, bad);
            SapperZombie[] z = {null};
            // Waits for the base, places a motionless Sapper outside the wall at (14, 7), then
            // waits for the counter flasks to defuse him before checking the results.
            h.m_177425_().m_177552_(() -> known(h, s))
                    .m_177562_(() -> z[0] = FortTestKit.still(h, ModEntities.SAPPER.get(), 14, 7, 20))
                    .m_177552_(() -> h.m_246336_(z[0].isDefused(),
                            "Not soaked yet: " + CounterSappers.testThrows + " flasks thrown"))
                    .m_177562_(() -> {
                        // At least one flask must have been thrown and at least one zombie counted
                        // as soaked; a defused state reached some other way would fail here.
                        h.m_246336_(CounterSappers.testThrows >= 1 && CounterSappers.testSoaked >= 1,
                                "Flasks " + CounterSappers.testThrows + ", soaked " + CounterSappers.testSoaked);
                        // Lighting the fuse by hand on a soaked keg must have no effect, which is
                        // checked right after.
                        z[0].lightFuse();
                        h.m_246336_(!z[0].isFuseLit(), "A soaked keg's fuse was lit");
                        // 1000 damage kills the Sapper at once, so a keg that could still blow up
                        // would do so within the 10 idle ticks that follow.
                        z[0].m_6469_(level.m_269111_().m_269264_(), 1000);
                    })
                    .m_177544_(10)
                    .m_177562_(() -> {
                        h.m_246336_(!z[0].m_6084_(), "The soaked Sapper is not dead");
                        // Zero blasts is required in total, so any keg that went off during the
                        // test fails it, not only this one.
                        h.m_246336_(SapperZombie.testBlasts == 0,
                                "A soaked keg blew up: " + SapperZombie.testBlasts);
                        // the wall is whole
                        for (int zz = 1; zz <= 14; zz++) {
                            for (int y = 2; y <= 5; y++) {
                                h.m_246336_(level.m_8055_(abs(h, 9, y, zz)).m_60713_(Blocks.f_50069_),
                                        "The wall lost a block at (9, " + y + ", " + zz + ")");
                            }
                        }
                        // The per-tick ground watch must not have caught the sapper stepping off
                        // his base's ground at any point in the test.
                        h.m_246336_(bad[0] == null, bad[0]);
                    })
                    .m_177543_();
        });
    }

    /** A defused Bloater leaves no gas cloud, only its little zombies. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_bloater", m_177042_ = 500)
    public static void counterDefusesABloater(GameTestHelper h) {
        // The Bloater is placed at (13, 7), outside the doorless wall, and must be defused by
        // flasks before it is killed.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50069_, false);
            ServerPlayer owner = owner(h);
            Mercenary s = sapper(h, owner);
            BloaterZombie[] b = {null};
            int[] before = {0};
            h.m_177425_().m_177552_(() -> known(h, s))
                    .m_177562_(() -> b[0] = FortTestKit.still(h, ModEntities.BLOATER.get(), 13, 7, 20))
                    .m_177552_(() -> h.m_246336_(b[0].isDefused(),
                            "Its gas is not out yet: " + CounterSappers.testThrows + " flasks thrown"))
                    .m_177562_(() -> {
                        // little zombies already near, so only new ones are counted
                        before[0] = level.m_6443_(Zombie.class,
                                new AABB(b[0].m_20183_()).m_82400_(8), Zombie::m_6162_).size();
                        // Killed outright once defused; the next check runs five ticks later.
                        b[0].m_6469_(level.m_269111_().m_269264_(), 1000);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // Any gas cloud within 8 blocks of the Bloater's last block position fails
                        // the test.
                        h.m_246336_(level.m_45976_(AreaEffectCloud.class,
                                new AABB(b[0].m_20183_()).m_82400_(8)).isEmpty(),
                                "A put-out Bloater left a gas cloud");
                        // Only the little zombies that appeared after the kill are counted, by
                        // subtracting the count taken just before it.
                        int babies = level.m_6443_(Zombie.class, new AABB(b[0].m_20183_()).m_82400_(8),
                                Zombie::m_6162_).size() - before[0];
                        int min = SZConfig.BLOATER_MIN_BABIES.get();
                        // The upper bound is raised to at least the lower one, so a config with
                        // max below min still gives a valid range; min 3 and max 1 allows exactly
                        // 3.
                        int max = Math.max(min, SZConfig.BLOATER_MAX_BABIES.get());
                        h.m_246336_(babies >= min && babies <= max,
                                "Little zombies out: " + babies + " (" + min + "-" + max + ")");
                    })
                    .m_177543_();
        });
    }

    /** The counter keeps its pace between flasks, throws nothing out of its range, and needs a line of sight. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_reach", m_177042_ = 900)
    public static void counterKeepsItsReachAndPace(GameTestHelper h) {
        // Checks three rules in order: the pace between two flasks, no throw beyond a shortened
        // range, and no throw without a line of sight.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            // Sets the pace between flasks to 40 ticks; the gap check below expects at least that.
            SZConfig.testSapperCounterTicks = 40;   // the pace between flasks
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50069_, false);
            ServerPlayer owner = owner(h);
            Mercenary s = sapper(h, owner);
            List<SapperZombie> two = new ArrayList<>();
            int[] at = {0};
            SapperZombie[] far = {null};
            h.m_177425_().m_177552_(() -> known(h, s))
                    .m_177562_(() -> {
                        // Two motionless Sappers at z 4 and z 10 give the counter two targets, so
                        // it must throw twice and show its pace between them.
                        two.add(FortTestKit.still(h, ModEntities.SAPPER.get(), 12, 4, 20));
                        two.add(FortTestKit.still(h, ModEntities.SAPPER.get(), 12, 10, 20));
                    })
                    .m_177552_(() -> h.m_246336_(CounterSappers.testThrows >= 2,
                            "Flasks: " + CounterSappers.testThrows))
                    .m_177562_(() -> {
                        // The gap is measured between the last throw and the one before it; if the
                        // second came before 40 ticks had passed, the message shows who threw each
                        // one.
                        long gap = CounterSappers.testLastThrow - CounterSappers.testThrowBefore;
                        h.m_246336_(gap >= 40, "The second flask came " + gap + " ticks after the first"
                                + " (the pace is 40): " + CounterSappers.testBeforeBy + ", then "
                                + CounterSappers.testLastBy + "; flasks " + CounterSappers.testThrows);
                        // Both targets are removed so only the far Sapper placed next can draw a
                        // flask.
                        two.forEach(Entity::m_146870_);
                        // out of a six-block range: nothing thrown at all
                        SZConfig.testSapperCounterRange = 6;
                        far[0] = FortTestKit.still(h, ModEntities.SAPPER.get(), 13, 7, 20);
                        // The throw count is saved so only throws made after this point are
                        // counted.
                        at[0] = CounterSappers.testThrows;
                    })
                    .m_177544_(120)
                    .m_177562_(() -> {
                        // After 120 idle ticks, three times the pace, no new flask may have been
                        // thrown and the Sapper must not be defused.
                        h.m_246336_(CounterSappers.testThrows == at[0] && !far[0].isDefused(),
                                "A flask thrown at a Sapper out of his range: "
                                        + (CounterSappers.testThrows - at[0]));
                        far[0].m_146870_();
                        // back to the configured range, but the Sapper shut in a stone box
                        SZConfig.testSapperCounterRange = -1;
                        // Builds a 3x3x3 stone box around (12, 7) from y 2 to 4, leaving out only
                        // the two cells the Sapper stands in, so 25 blocks are placed and the roof
                        // at y 4 closes him in.
                        for (int x = 11; x <= 13; x++) {
                            for (int z = 6; z <= 8; z++) {
                                for (int y = 2; y <= 4; y++) {
                                    if (x == 12 && z == 7 && y <= 3) continue;   // the cell he stands in
                                    h.m_177245_(new BlockPos(x, y, z), Blocks.f_50069_);
                                }
                            }
                        }
                        far[0] = FortTestKit.still(h, ModEntities.SAPPER.get(), 12, 7, 20);
                        // The count is saved again so only throws at the boxed Sapper are counted
                        // in the last check.
                        at[0] = CounterSappers.testThrows;
                    })
                    .m_177544_(120)
                    .m_177562_(() -> h.m_246336_(CounterSappers.testThrows == at[0] && !far[0].isDefused(),
                            "A flask thrown at a Sapper in a closed stone box: "
                                    + (CounterSappers.testThrows - at[0])))
                    .m_177543_();
        });
    }

    // ---------- the field mines ----------

    /** In the evening the Sapper sets his mines outside the gate, off the lava, on free land, all his
     *  own, and his owner is told; his task label counts the mines left. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_mines", m_177042_ = 2400)
    public static void minesAtTheGateAndOnTheRaidSide(GameTestHelper h) {
        // The wall has a door so an outer gate exists, and lava is laid outside where mines must
        // not be set.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50222_, true);
            // lava outside, where no mine may go
            h.m_177245_(new BlockPos(13, 1, 12), Blocks.f_49991_);
            h.m_177245_(new BlockPos(13, 1, 13), Blocks.f_49991_);
            ServerPlayer owner = owner(h);
            BaseInside.testBound = 9;
            Mercenary s = sapper(h, owner);
            // Registers a home with a random id at (16, 2, 17), stamped with the day number from
            // the level's day time.
            SZConfig.testRaidHouseExtent = 1;
            NestManager.data(level).homes.respawn(UUID.randomUUID(), abs(h, 16, 2, 17),
                    level.m_46468_() / 24000L);
            // the side the raid comes from
            Sappers.testFrom = abs(h, 44, 2, 7);
            // Waits for the base, checks the door counts as an outer gate, moves the clock to
            // evening and sends the sapper to eat; then waits until an evening has passed, his job
            // is finished and at least one mine is set.
            h.m_177425_().m_177552_(() -> known(h, s))
                    .m_177562_(() -> {
                        // Without an outer gate there is no gate for the mines to cluster at, so
                        // the test stops here.
                        h.m_246336_(!BaseInside.outerGates(level, s.base()).isEmpty(),
                                "The door is not an outer gate");
                        clock(h, false, 11200);     // evening
                        // The sapper is sent to eat at (2, 2, 3) once the clock reads evening; the
                        // next step waits until his evening has run and his job is done.
                        s.eatAt(abs(h, 2, 2, 3));
                    })
                    .m_177552_(() -> h.m_246336_(Sappers.testEvenings >= 1 && s.sapperJob == null
                                    && Sappers.testMines >= 1,
                            "Not done: evenings " + Sappers.testEvenings
                                    + ", job " + (s.sapperJob != null)
                                    + ", mines " + Sappers.testMines
                                    + ", why " + Sappers.testMineWhy))
                    .m_177562_(() -> {
                        List<BlockPos> mines = FortTestKit.mines(h);
                        // Between one and six mines, matching the count Sappers reports. The label
                        // check after this uses six as the total: with four mines set, bit 21 must
                        // be set and bits 16-19 must read 6 - 4 = 2.
                        h.m_246336_(mines.size() >= 1 && mines.size() <= 6 && mines.size() == Sappers.testMines,
                                "Mines: " + mines.size() + " (set " + Sappers.testMines + ")");
                        // The centre of the cell two blocks east of the door; at least one mine
                        // must lie within 3 blocks of it.
                        Vec3 gate = Vec3.m_82539_(abs(h, 11, 2, 7));        // just out of the door
                        h.m_246336_(mines.stream().anyMatch(m -> Vec3.m_82539_(m).m_82554_(gate) <= 3),
                                "No mine out of the gate");
                        // Each mine must be outside the base, away from heat, on land free for
                        // this owner, and hold this sapper's id with its day stamped.
                        for (BlockPos c : mines) {
                            String where = h.m_177452_(c).toString();
                            h.m_246336_(!BaseInside.inside(level, s.base(), c), "A mine on the inside at " + where);
                            h.m_246336_(!Sappers.nearHeat(level, c), "A mine by the lava at " + where);
                            h.m_246336_(SapperLand.landFree(level, owner.m_20148_(), c),
                                    "A mine in another player's circle at " + where);
                            h.m_246336_(hisOwnMine(h, c, s.m_20148_()), "A mine not his own at " + where);
                        }
                        // The owner must have been sent the message with this exact key.
                        h.m_246336_("zenrovel.merc.sapper.mines".equals(Sappers.testLine),
                                "His owner heard " + Sappers.testLine);
                    })
                    // the task label carries the mines flag and the count left
                    .m_177552_(() -> h.m_246336_((s.task() & (1 << 21)) != 0
                                    && ((s.task() >> 16) & 0xF) == 6 - Sappers.testMines,
                            "His label: " + Integer.toHexString(s.task())
                                    + " (mines left " + (6 - Sappers.testMines) + ")"))
                    .m_177543_();
        });
    }

    /** A mine goes off under a zombie only, not under its owner or a villager; the burst hurts no
     *  player two off, lights no keg, breaks no block and drops nothing. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_burst", m_177042_ = 300)
    public static void mineBurstsOnlyUnderAZombie(GameTestHelper h) {
        // No wall or sapper here; one mine owned by the player is placed by hand, with no sapper
        // id.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = owner(h);
            BlockPos mine = FortTestKit.mine(h, 7, 7, owner.m_20148_(), null);
            // The keg sits two blocks east of the mine's centre (7.5 versus 9.5), so the burst
            // must not reach that far.
            BlockPos keg = FortTestKit.keg(h, new Vec3(9.5, 2, 7.5));   // two off the mine
            List<BlockState> blocks = new ArrayList<>();
            // Snapshots 9 x 5 x 9 = 405 block states around the mine in x, y, z order; the final
            // check walks the same order with a running index, so both loops must keep the same
            // bounds and nesting.
            for (int x = 3; x <= 11; x++) {
                for (int y = 1; y <= 5; y++) for (int z = 3; z <= 11; z++) blocks.add(level.m_8055_(abs(h, x, y, z)));
            }
            Vec3 on = Vec3.m_82539_(abs(h, 7, 2, 7));
            Villager[] v = {null};
            Zombie[] z = {null};
            h.m_177425_().m_177562_(() -> {
                // The owner stands on the mine for 40 ticks, which must not set it off.
                owner.m_6021_(on.f_82479_, on.f_82480_, on.f_82481_);   // the owner on the mine
            }).m_177544_(40).m_177562_(() -> {
                h.m_246336_(FortTestKit.mineAt(h, mine) && Sappers.testMineBursts == 0,
                        "The mine went off under its owner");
                // The owner is moved two blocks west of the mine and stays there, so the later
                // burst can be checked to leave him unhurt.
                owner.m_6021_(on.f_82479_ - 2, on.f_82480_, on.f_82481_);
                v[0] = MercTestKit.villager(h, 7, 7, VillagerProfession.f_35590_, 1); // a villager on the mine
            }).m_177544_(20).m_177562_(() -> {
                h.m_246336_(FortTestKit.mineAt(h, mine) && Sappers.testMineBursts == 0,
                        "The mine went off under a villager");
                v[0].m_146870_();
                // The mine then gets a zombie, the only one of the three that should trigger it,
                // and the burst is checked four ticks later.
                z[0] = FortTestKit.idle(h, EntityType.f_20501_, 7, 7, 20);    // a zombie on the mine
            }).m_177544_(4).m_177562_(() -> {
                // The mine must be gone and exactly one burst counted in total, so a burst under
                // the owner or villager earlier also fails here.
                h.m_246336_(!FortTestKit.mineAt(h, mine) && Sappers.testMineBursts == 1,
                        "No burst under the zombie");
                // The zombie must have lost at least 6 health from the burst.
                h.m_246336_(z[0].m_21223_() <= z[0].m_21233_() - 6,
                        "The zombie's health: " + z[0].m_21223_());
                h.m_246336_(owner.m_21223_() >= owner.m_21233_(),
                        "The player 2 off was hurt: " + owner.m_21223_());
                h.m_246336_(FortTestKit.kegAt(h, keg) && !FortTestKit.kegLit(h, keg),
                        "The mine lit a powder keg 2 off");
                // no block changed but the mine's own
                int i = 0;
                for (int x = 3; x <= 11; x++) {
                    for (int y = 1; y <= 5; y++) for (int zz = 3; zz <= 11; zz++) {
                        BlockState was = blocks.get(i++);
                        // The mine's own cell may change, since it is used up; every other block
                        // must hold the same state as in the snapshot.
                        h.m_246336_(abs(h, x, y, zz).equals(mine)
                                        || level.m_8055_(abs(h, x, y, zz)) == was,
                                "A block changed at (" + x + ", " + y + ", " + zz + ")");
                    }
                }
                // Any item in the arena counts as a drop from the mine.
                h.m_246336_(inArena(h, ItemEntity.class).isEmpty(),
                        "The mine dropped an item");
                z[0].m_146870_();
            }).m_177543_();
        });
    }

    /** The mines come back to the Sapper in the morning, and a mine whose sapper is gone is cleared;
     *  neither drops an item. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_dawn", m_177042_ = 2400)
    public static void minesComeBackInTheMorning(GameTestHelper h) {
        // The mine count is fixed at two so the test can check exact numbers set and taken back.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            SZConfig.testSapperMines = 2;
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50222_, true);
            ServerPlayer owner = owner(h);
            BaseInside.testBound = 9;
            Mercenary s = sapper(h, owner);
            Sappers.testFrom = abs(h, 44, 2, 7);
            BlockPos[] stray = {null};
            h.m_177425_().m_177552_(() -> known(h, s))
                    .m_177562_(() -> {
                        clock(h, false, 11200);
                        s.eatAt(abs(h, 2, 2, 3));
                    })
                    .m_177552_(() -> {
                        // Waits for both mines to be set, counted by Sappers and also found in the
                        // arena, with the sapper's job finished.
                        h.m_246336_(s.sapperJob == null && Sappers.testMines == 2
                                        && FortTestKit.mines(h).size() == 2,
                                "Mines set: " + Sappers.testMines + ", job " + (s.sapperJob != null)
                                        + ", why " + Sappers.testMineWhy);
                    }).m_177562_(() -> {
                        // Jumps to 1000 on the following day; both mines must then leave the arena
                        // and be counted as taken back.
                        clock(h, true, 1000);   // the next morning
                    }).m_177552_(() -> {
                        h.m_246336_(FortTestKit.mines(h).isEmpty() && Sappers.testOwnBack == 2,
                                "Not taken back: out " + FortTestKit.mines(h).size() + ", back " + Sappers.testOwnBack);
                    }).m_177562_(() -> {
                        // Taking mines back must not leave items behind.
                        h.m_246336_(inArena(h, ItemEntity.class).isEmpty(),
                                "A mine taken back dropped an item");
                        // a mine of some other sapper, set the day before
                        stray[0] = FortTestKit.mine(h, 12, 4, owner.m_20148_(), UUID.randomUUID());
                        ((SapperMineBlockEntity) level.m_7702_(stray[0])).setDay(ModDays.day(level) - 1);
                        clock(h, false, 4100);
                    })
                    .m_177552_(() -> h.m_246336_(!FortTestKit.mineAt(h, stray[0]),
                                    "A mine whose sapper is gone outlived its morning"))
                    .m_177562_(() -> h.m_246336_(inArena(h, ItemEntity.class).isEmpty(),
                                    "The stray mine dropped an item"))
                    .m_177543_();
        });
    }

    // ---------- the barricade in the breach ----------

    /** Opens a two-block hole at (9, 7) in the wall, reported to WallHoles as broken by a zombie. */
    private static void breach(GameTestHelper h) {
        // The zombie is spawned only to be named as the breaker of the two cells and is discarded
        // at the end.
        ServerLevel level = h.m_177100_();
        Zombie breaker = MastersTestKit.zombie(h, 12, 3);
        for (int y = 2; y <= 3; y++) {
            BlockPos p = abs(h, 9, y, 7);
            // Each cell is reported with its current state before it is set to air, so the report
            // carries the wall block rather than the empty cell.
            WallHoles.broken(level, p, level.m_8055_(p), breaker);
            level.m_46597_(p, Blocks.f_50016_.m_49966_());
        }
        // Removed so it cannot join the fight the tests set up after the breach.
        breaker.m_146870_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_breach", m_177042_ = 900)
    public static void barricadeFillsABreachInAFight(GameTestHelper h) {
        // The wall has no door, so the breach is the only way in, and the sapper must close it
        // while a fight is going on.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50222_, false);    // no door
            ServerPlayer owner = owner(h);
            Mercenary s = sapper(h, owner);
            String[] bad = {null};
            watchGround(h, s, bad);
            Zombie[] z = {null};
            // Starts above any x in the arena and tracks the smallest relative x the zombie
            // reaches, checked after 100 ticks.
            double[] minX = {99};
            BarricadeBlockEntity[] b = {null};
            // a fight at the base every second, and the zombie kept walking at the owner
            h.m_177423_(() -> {
                // Marks a fight at the base once every 20 ticks of game time, which the barricade
                // work needs during the whole test.
                if (h.m_177100_().m_46467_() % 20 == 0) Mercenary.noteBaseFight(s.base(), h.m_177100_().m_46467_());
                if (z[0] != null && z[0].m_6084_()) {
                    // Each tick the zombie is sent at the owner's position at speed 1.0, so it
                    // keeps pushing at the breach rather than wandering.
                    z[0].m_21566_().m_6849_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), 1.0);
                    minX[0] = Math.min(minX[0], h.m_247203_(z[0].m_20182_()).f_82479_);
                }
            });
            // Waits for the base, opens the breach, waits for a barricade, then checks its place
            // and shape before sending a zombie at it.
            h.m_177425_().m_177552_(() -> known(h, s))
                    .m_177562_(() -> breach(h))
                    .m_177552_(() -> h.m_246336_(Sappers.testBarricades >= 1,
                            "No barricade yet (holes " + WallHoles.testHoles + ")"))
                    .m_177562_(() -> {
                        List<BarricadeBlockEntity> all = FortTestKit.barricades(h);
                        // Exactly one barricade must exist; a second one elsewhere fails the test.
                        h.m_246336_(all.size() == 1, "Barricades: " + all.size());
                        b[0] = all.get(0);
                        // The single barricade must sit at the bottom cell of the breach and be
                        // tall, so one barricade covers both holes.
                        h.m_246336_(b[0].m_58899_().equals(abs(h, 9, 2, 7)) && b[0].tall(),
                                "The barricade at " + h.m_177452_(b[0].m_58899_())
                                        + ", tall " + b[0].tall());
                        // both blocks of the breach are barricade
                        h.m_246336_(FortTestKit.barricadeAt(h, abs(h, 9, 2, 7))
                                        && FortTestKit.barricadeAt(h, abs(h, 9, 3, 7)),
                                "Not the barricade in the breach: "
                                        + level.m_8055_(abs(h, 9, 2, 7)) + " / " + level.m_8055_(abs(h, 9, 3, 7)));
                        // solid to a player, but arrows pass through it
                        BlockPos low = abs(h, 9, 2, 7);
                        BlockState bs = level.m_8055_(low);
                        // The arrow is only a probe for the collision context and is never added
                        // to the level.
                        Arrow probe = new Arrow(level, 0, 0, 0);
                        // The shape must block the owner but be empty for the arrow, which is how
                        // arrows pass through it.
                        h.m_246336_(!bs.m_60742_(level, low, CollisionContext.m_82750_(owner)).m_83281_()
                                        && bs.m_60742_(level, low, CollisionContext.m_82750_(probe)).m_83281_(),
                                "Not solid, or arrows stop at it");
                        // The zombie starts at (12, 2, 7), just outside the breach, and is driven
                        // at the owner by the tick hook.
                        z[0] = MastersTestKit.still(h.m_177168_(EntityType.f_20501_, 12, 2, 7));
                        z[0].m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // A smallest x of 9.6 or less means the zombie's centre got into the
                        // breach's column at x 9.
                        h.m_246336_(minX[0] > 9.6, "The zombie got into the breach: x " + minX[0]);
                        h.m_246336_(FortTestKit.barricadeAt(h, b[0].m_58899_()),
                                "The barricade went down under a plain zombie");
                        h.m_246336_(bad[0] == null, bad[0]);
                    })
                    .m_177543_();
        });
    }

    /** A plain zombie barely hurts a barricade, a Brute breaks one in a few blows, and a Sapper's blast
     *  takes one two off; none of them drops wood. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_brute", m_177042_ = 400)
    public static void bruteBreaksABarricadeInAFewBlows(GameTestHelper h) {
        // Three barricades are not involved; two are placed by hand, a tall one at (7, 7) and a
        // low one at (7, 12).
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            ServerPlayer owner = owner(h);
            BarricadeBlockEntity b = barricade(h, 7, 7, true, owner.m_20148_());
            // a low one for the Sapper's blast
            BarricadeBlockEntity b2 = barricade(h, 7, 12, false, owner.m_20148_());
            Zombie zombie = FortTestKit.still(h, EntityType.f_20501_, 7, 7, 20);
            BruteZombie[] brute = {null};
            // the zombie right against the barricade's east face
            BlockPos cell = abs(h, 7, 2, 7);
            // Puts the zombie flush against the barricade's east face: the face lies at the cell's
            // x + 1, 0.30 is half the zombie's width and 0.05 a small gap, so a cell at absolute x
            // 107 gives x 108.35.
            zombie.m_6027_(cell.m_123341_() + 1.0 + 0.30 + 0.05,
                    cell.m_123342_(), cell.m_123343_() + 0.5);
            int[] down = {0};
            h.m_177425_().m_177544_(100)
                    .m_177562_(() -> {
                        // After 100 ticks against it, a plain zombie must have left the barricade
                        // standing with at least 24 health.
                        h.m_246336_(FortTestKit.barricadeAt(h, cell) && b.health() >= 24,
                                "A plain zombie took it to " + b.health());
                        zombie.m_146870_();
                        // a Brute against the same face
                        brute[0] = FortTestKit.still(h, ModEntities.BRUTE.get(), 7, 7, 80);
                        // The same placement as the zombie's, using the Brute's own width, so its
                        // edge also sits 0.05 from the face.
                        brute[0].m_6027_(cell.m_123341_() + 1.0 + brute[0].m_20205_() / 2.0 + 0.05,
                                cell.m_123342_(), cell.m_123343_() + 0.5);
                    })
                    .m_177544_(80)
                    .m_177562_(() -> {
                        // Both cells of the tall barricade must be gone within 80 ticks and
                        // exactly one barricade counted down so far.
                        h.m_246336_(!FortTestKit.barricadeAt(h, cell)
                                        && !FortTestKit.barricadeAt(h, cell.m_7494_())
                                        && Sappers.testBarricadesDown == 1,
                                "The Brute did not take it down in 80 ticks: " + b.health());
                        brute[0].m_146870_();
                        // a Sapper blowing up two off the low barricade
                        down[0] = Sappers.testBarricadesDown;
                        // The Sapper stands two blocks east of the low barricade at (7, 12) and
                        // his fuse is lit by hand.
                        SapperZombie keg = FortTestKit.still(h, ModEntities.SAPPER.get(), 9, 12, 20);
                        keg.lightFuse();
                    })
                    .m_177552_(() -> h.m_246336_(SapperZombie.testBlasts >= 1,
                            "The Sapper has not blown up yet"))
                    .m_177562_(() -> {
                        // The low barricade must be gone after the blast and exactly one more
                        // barricade counted down.
                        h.m_246336_(!FortTestKit.barricadeAt(h, b2.m_58899_())
                                        && Sappers.testBarricadesDown == down[0] + 1,
                                "A barricade stood a Sapper's blast 2 off");
                        // Looks for two kinds of item within 8 blocks of the first barricade,
                        // which also covers the low one five blocks away.
                        h.m_246336_(level.m_6443_(ItemEntity.class, new AABB(cell).m_82400_(8),
                                        e -> e.m_32055_().m_150930_(Items.f_42647_)
                                                || e.m_32055_().m_150930_(Items.f_42398_)).isEmpty(),
                                "A barricade dropped wood");
                    })
                    .m_177543_();
        });
    }

    // ---------- the off switch ----------

    /** The dawn takes the barricade, and with the switches off nothing is thrown, built or mined. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1996_sapper_off", m_177042_ = 2400)
    public static void barricadeGoesAtDawnAndKeysOff(GameTestHelper h) {
        // The barricade at (12, 12) is placed by hand, not in a breach, so the dawn alone must
        // take it.
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h);
            ServerLevel level = h.m_177100_();
            wall(h, Blocks.f_50222_, false);
            ServerPlayer owner = owner(h);
            Mercenary s = sapper(h, owner);
            BarricadeBlockEntity b = barricade(h, 12, 12, true, owner.m_20148_());
            SapperZombie[] outside = {null};
            boolean[] fight = {false};
            // Fights are only marked once the flag is set after the breach, so nothing before then
            // counts as a base fight.
            h.m_177423_(() -> {
                if (fight[0] && level.m_46467_() % 20 == 0) Mercenary.noteBaseFight(s.base(), level.m_46467_());
            });
            h.m_177425_().m_177562_(() -> {
                // Jumps to 100 on the next day; the barricade must then be gone.
                clock(h, true, 100);            // dawn
            }).m_177552_(() -> {
                h.m_246336_(!FortTestKit.barricadeAt(h, b.m_58899_()),
                        "The barricade outlived the dawn");
            }).m_177562_(() -> {
                // Taking the barricade apart must leave no item in the arena.
                h.m_246336_(inArena(h, ItemEntity.class).isEmpty(),
                        "A barricade taken apart dropped an item");
                // every sapper switch off
                SZConfig.testSapperCounter = false;
                SZConfig.testSapperMines = 0;
                SZConfig.testSapperBarricades = 0;
                SZConfig.testCrewFixesOff = false;
                Sappers.testFrom = abs(h, 44, 2, 7);
                // Back to night on the same day, with a Sapper placed outside where a flask would
                // normally hit him.
                clock(h, false, 14000);         // night
                outside[0] = FortTestKit.still(h, ModEntities.SAPPER.get(), 14, 7, 20);
            }).m_177544_(120)
                    .m_177562_(() -> {
                        // The total throw count must still be zero, so any flask thrown at any
                        // point in this test fails it.
                        h.m_246336_(CounterSappers.testThrows == 0 && !outside[0].isDefused(),
                                "A flask with sapperCounter off");
                        outside[0].m_146870_();
                        // The breach and the fights start only now, so the barricade switch is
                        // tested with a real hole and a fight going on.
                        breach(h);
                        fight[0] = true;
                    })
                    .m_177544_(100)
                    .m_177562_(() -> {
                        // After 100 ticks of fighting no barricade may have been built.
                        h.m_246336_(Sappers.testBarricades == 0,
                                "A barricade with sapperBarricades 0");
                        // Moves to the next evening and sends the sapper to eat so his evening
                        // runs; the wait that follows needs it to finish with his job cleared.
                        clock(h, true, 11200);
                        s.eatAt(abs(h, 2, 2, 3));
                    })
                    .m_177552_(() -> {
                        h.m_246336_(Sappers.testEvenings >= 1 && s.sapperJob == null && Sappers.testOwnSet >= 1,
                                "His evening: " + Sappers.testEvenings + ", job " + (s.sapperJob != null)
                                        + ", his own set " + Sappers.testOwnSet);
                    })
                    .m_177562_(() -> {
                        // With mines off, none may be counted or found in the arena.
                        h.m_246336_(Sappers.testMines == 0
                                        && FortTestKit.mines(h).isEmpty(),
                                "A mine with sapperMines 0");
                        h.m_246336_(Sappers.testBarricades == 0 && FortTestKit.barricades(h).isEmpty(),
                                "A barricade with the key off");
                        // With mines off, the mines flag (bit 21) in his task label must be clear.
                        h.m_246336_((s.task() & (1 << 21)) == 0,
                                "His label counts mines with the key off");
                    })
                    .m_177543_();
        });
    }
}
