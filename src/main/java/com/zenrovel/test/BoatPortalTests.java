/*
 * Game tests for how zombies deal with boats, minecarts, nether portals and end portals. Each test
 * calls setup, waits for the arena to load, builds its scene in a 16 by 8 by 16 arena, and then
 * checks either at fixed ticks or with a condition that is retried until it holds or the time
 * limit runs out. Results come from the world (portal, obsidian and stone blocks counted, and
 * dropped items summed, inside the arena) and from the static test counters on Vehicles, Portals
 * and PortalGuard. The helpers at the bottom build portals, spawn zombies, count things and format
 * failure messages for all the tests.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.BlockBreaker;
import com.zenrovel.ai.DebugLabels;
import com.zenrovel.ai.PortalGuard;
import com.zenrovel.ai.Portals;
import com.zenrovel.ai.Vehicles;
import com.zenrovel.ai.ZombieMind;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for zombies in boats and minecarts, and near nether and end portals; the
 * {@link SZConfig#testNestFakePlayers} configuration is on for all of them.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class BoatPortalTests {

    /**
     * Structure name shared by every test in this class.
     */
    private static final String ARENA = "arena";

    /**
     * The flag is set after the shared setup, so it is the last value written before the scene is
     * built.
     */
    static void setup(final GameTestHelper h) {
        ZenroVelTests.setup(h);
        SZConfig.testNestFakePlayers = true;
    }

    /**
     * A zombie sat in a boat and one sat in a minecart jump out, the vehicles are broken and
     * dropped as items, and the zombies do not sit down again.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_boat_out", m_177042_ = 300)
    public static void zombieJumpsOutOfABoatAndBreaksIt(final GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ZenroVelTests.realPlayer(h, 13, 13);
            final Boat boat = h.m_177173_(EntityType.f_20552_, new Vec3(4.5, 2.0, 4.5));
            final Minecart cart = h.m_177173_(EntityType.f_20469_, new Vec3(9.5, 2.0, 4.5));
            final Zombie inBoat = zombie(h, 4, 7);
            final Zombie inCart = zombie(h, 9, 7);
            // The && chain short-circuits: if the zombie has no ZombieMind, neither zombie is
            // seated and the test fails at once with this message.
            h.m_246336_(ZombieMind.get(inBoat) != null
                            && inBoat.m_7998_(boat, true) && inCart.m_7998_(cart, true),
                "The zombies could not be sat in the boat and the minecart");
            // Tick at which both zombies were seated; the checks below are timed from it.
            final long seated = h.m_177436_();
            // This check runs once, exactly 30 ticks on, so both zombies must already be out of
            // their vehicles by then.
            h.m_177127_(seated + 30L, () -> h.m_246336_(!inBoat.m_20159_() && !inCart.m_20159_(),
                "Still seated 30 ticks on: boat " + inBoat.m_20159_()
                    + ", minecart " + inCart.m_20159_()));
            h.m_177361_(() -> {
                // Until the 30-tick check has run, this first assertion fails, so the retried
                // block cannot succeed before the dismount has been checked.
                h.m_246336_(h.m_177436_() > seated + 30L, "Waiting for the 30-tick check");
                h.m_246336_(boat.m_213877_() && cart.m_213877_(),
                    "Not broken yet: boat " + !boat.m_213877_() + ", minecart " + !cart.m_213877_()
                        + ", hits " + Vehicles.testBroken);
                // Requires exactly one boat and one minecart as items: a double drop fails as
                // surely as a missing one.
                h.m_246336_(dropped(h, Items.f_42453_) == 1 && dropped(h, Items.f_42449_) == 1,
                    "Broken but not dropped as items: boats " + dropped(h, Items.f_42453_)
                        + ", minecarts " + dropped(h, Items.f_42449_));
                // Two breaks are expected, one for each vehicle.
                h.m_246336_(!inBoat.m_20159_() && !inCart.m_20159_() && Vehicles.testBroken == 2,
                    "Seated again, or another count");
            });
        });
    }

    /** A ring of boats around the player does not stop the horde: he is reached and a boat is broken. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_boat_ring", m_177042_ = 900)
    public static void aRingOfBoatsDoesNotStopAHorde(final GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            final ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 8, 8);
            final List<Boat> boats = new ArrayList<>();
            // Rows of boats at z=5.5 and z=11.5 for each value, plus columns at x=5.5 and x=11.5
            // only for the three inner values, so corners are not placed twice: 5×2 + 3×2 = 16
            // boats in a square around the player at (8, 8).
            for (final double a : new double[] {5.5, 7.0, 8.5, 10.0, 11.5}) {
                boats.add(h.m_177173_(EntityType.f_20552_, new Vec3(a, 2.0, 5.5)));
                boats.add(h.m_177173_(EntityType.f_20552_, new Vec3(a, 2.0, 11.5)));
                if (a != 5.5 && a != 11.5) {
                    boats.add(h.m_177173_(EntityType.f_20552_, new Vec3(5.5, 2.0, a)));
                    boats.add(h.m_177173_(EntityType.f_20552_, new Vec3(11.5, 2.0, a)));
                }
            }
            final List<Zombie> horde = List.of(zombie(h, 2, 2), zombie(h, 13, 2),
                zombie(h, 2, 13), zombie(h, 13, 13));
            // Each zombie of the horde starts out targeting the player.
            horde.forEach(z -> z.m_6710_(player));
            h.m_177361_(() -> {
                final long left = boats.stream().filter(b -> !b.m_213877_()).count();
                // The player counts as reached once he has lost health or died.
                h.m_246336_(player.m_21223_() < player.m_21233_() || player.m_21224_(),
                    "The horde has not reached the player: boats left " + left
                        + ", jumped " + Vehicles.testJumped + ", broken " + Vehicles.testBroken
                        + describe(h, horde));
                // At least one of the 16 boats must have been removed.
                h.m_246336_(left < boats.size(),
                    "The player was reached, but no boat was broken");
            });
        });
    }

    /** With mob griefing off the zombie only jumps out: no boat is broken, and it does not stay seated. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_boat_nogrief", m_177042_ = 400)
    public static void withMobGriefingOffTheyOnlyJumpOut(final GameTestHelper h) {
        setup(h);
        // Mob griefing is turned off before the arena is used, so the zombie may still leave the
        // boat but should not break it.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_)
            .m_46246_(false, h.m_177100_().m_7654_());
        ZenroVelTests.whenLoaded(h, () -> {
            ZenroVelTests.realPlayer(h, 13, 13);
            final Boat boat = h.m_177173_(EntityType.f_20552_, new Vec3(4.5, 2.0, 4.5));
            final Zombie zombie = zombie(h, 4, 7);
            h.m_246336_(zombie.m_7998_(boat, true), "The zombie could not be sat in the boat");
            final long seated = h.m_177436_();
            // Current and longest run of ticks spent seated.
            final int[] run = {0, 0};
            h.m_177423_(() -> {
                run[0] = zombie.m_20159_() ? run[0] + 1 : 0;
                run[1] = Math.max(run[1], run[0]);
            });
            h.m_177127_(seated + 30L, () -> h.m_246336_(!zombie.m_20159_(),
                "Still seated 30 ticks on"));
            h.m_177127_(seated + 300L, () -> {
                h.m_246336_(!boat.m_213877_() && dropped(h, Items.f_42453_) == 0
                    && Vehicles.testBroken == 0, "The boat was broken with mobGriefing off");
                // Sitting down again is tolerated only if no single seated stretch lasts more than
                // 15 ticks.
                h.m_246336_(Vehicles.testJumped >= 1 && run[1] <= 15,
                    "Sat in the boat for " + run[1] + " ticks in a row");
                // Checks ran at a fixed tick, so success is declared here explicitly.
                h.m_177412_();
            });
        });
    }

    /** No smart zombie goes through a nether or end portal, nor breaks the nether portal's frame. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_portal_through", m_177042_ = 300)
    public static void noSmartZombieGoesThroughAPortal(final GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            final ServerLevel level = h.m_177100_();
            // If either dimension is missing, travel to it could not be attempted, so the test
            // fails instead of passing vacuously.
            h.m_246336_(level.m_7654_().m_129880_(Level.f_46429_) != null
                    && level.m_7654_().m_129880_(Level.f_46430_) != null,
                "The test server has no Nether or End: nothing to test");
            // Frame spans x=3..6 at z=4 along X; its six portal blocks are at x=4..5, y=2..4.
            netherPortal(h, 3, 4, Direction.Axis.X);
            h.m_177107_(10, 0, 10, Blocks.f_50069_);
            // The block at (10, 1, 10) rests on stone; the inEnd zombie stands right above it.
            h.m_177107_(10, 1, 10, Blocks.f_50257_);
            final Zombie inNether = zombie(h, 4, 4);
            final Zombie inEnd = zombie(h, 10, 10);
            // A zombie whose box only just reaches the portal block is refused travel too.
            final Zombie edge = h.m_177173_(EntityType.f_20501_, new Vec3(4.5, 2.0, 3.7005000000000003));
            // A zombie is 0.6 wide, so the box reaches 3.7005 + 0.3 = 4.0005, an overlap of 0.0005
            // with the portal block at z=4. The event post must return true (cancelled) and the
            // zombie's UUID must be in testRefusedBy.
            h.m_246336_(edge.m_20191_().f_82293_ - h.m_177449_(new BlockPos(4, 2, 4)).m_123343_()
                        < 0.001
                    && Portals.portalAt(edge) != null
                    && MinecraftForge.EVENT_BUS.post(
                        new EntityTravelToDimensionEvent(edge, Level.f_46429_))
                    && Portals.testRefusedBy.contains(edge.m_20148_()),
                "A zombie just touching the portal could travel");
            // The edge zombie is removed so it cannot affect the later counts or checks.
            edge.m_146870_();
            // The frame may not be broken, neither through the event nor in route planning;
            // a lone obsidian block is no frame.
            final BlockPos frame = h.m_177449_(new BlockPos(3, 3, 4));
            final BlockPos stone = h.m_177449_(new BlockPos(13, 1, 13));
            final BlockPos lone = h.m_177449_(new BlockPos(13, 2, 2));
            h.m_177107_(13, 2, 2, Blocks.f_50080_);
            // Stone at (13, 1, 13) serves as a control: breaking it must be allowed, so a refused
            // frame block is not a blanket refusal.
            h.m_246336_(!ForgeEventFactory.onEntityDestroyBlock(inNether, frame,
                    level.m_8055_(frame))
                    && ForgeEventFactory.onEntityDestroyBlock(inNether, stone,
                    level.m_8055_(stone)),
                "The frame may be broken");
            // The same frame block must also be refused by the quick break check used in route
            // planning, and the lone obsidian placed above must not count as a frame.
            h.m_246336_(!BlockBreaker.canBreakQuick(inNether, level, frame,
                    level.m_8055_(frame)) && Portals.isFrame(level, frame, level.m_8055_(frame))
                    && !Portals.isFrame(level, lone, level.m_8055_(lone)),
                "The route planning takes the frame for breakable, or a lone obsidian for a frame");
            final long from = h.m_177436_();
            h.m_177361_(() -> {
                // The final checks pass no earlier than 60 ticks after the scene was built.
                h.m_246336_(h.m_177436_() >= from + 60L, "Waiting");
                for (final Zombie z : List.of(inNether, inEnd)) {
                    // Each zombie must not be removed and must still be in this level.
                    h.m_246336_(!z.m_213877_() && z.m_9236_() == level,
                        "A zombie went through a portal: " + z.m_146911_());
                }
                h.m_246336_(Portals.testRefusedBy.contains(inNether.m_20148_())
                        && Portals.testRefusedBy.contains(inEnd.m_20148_()),
                    "A zombie never tried (nothing tested): nether "
                        + Portals.testRefusedBy.contains(inNether.m_20148_()) + ", end "
                        + Portals.testRefusedBy.contains(inEnd.m_20148_()));
                // Both portals must still be there: six nether portal blocks and one block of the
                // other kind.
                h.m_246336_(count(h, Blocks.f_50142_) == 6
                        && count(h, Blocks.f_50257_) == 1,
                    "A portal is gone");
            });
        });
    }

    /** A zombie's explosion breaks stone but leaves the portal and its frame whole. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_portal_blast", m_177042_ = 100)
    public static void aZombiesBlastLeavesThePortal(final GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Portal frame at x=6..9, z=8; the blast centre at (7.5, 2.5, 9.5) is one block in
            // front of its inner column.
            netherPortal(h, 6, 8, Direction.Axis.X);
            final int stoneBefore = count(h, Blocks.f_50069_);
            final Zombie sapper = zombie(h, 7, 12);
            final Vec3 at = h.m_177227_(new Vec3(7.5, 2.5, 9.5));
            h.m_177100_().m_254849_(sapper, at.f_82479_, at.f_82480_, at.f_82481_, 3F,
                Level.ExplosionInteraction.MOB);
            // Stone must drop, so the blast is known to have broken something.
            h.m_246336_(count(h, Blocks.f_50069_) < stoneBefore,
                "The blast broke nothing: nothing tested");
            // Ten obsidian: the two side columns give 3 each at y=2..4, and the top and bottom
            // rows give 2 each, corners left out.
            h.m_246336_(count(h, Blocks.f_50142_) == 6 && count(h, Blocks.f_50080_) == 10,
                "The zombie's blast broke the portal: " + count(h, Blocks.f_50142_)
                    + " portal blocks, " + count(h, Blocks.f_50080_) + " obsidian");
            // The explosion takes effect at once, so the test ends here.
            h.m_177412_();
        });
    }

    /**
     * A villager is shut in a stone room with a portal set into its wall: the zombie breaks
     * the wall to get in, leaves the portal whole and never walks into it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_portal_breach", m_177042_ = 1600)
    public static void aPortalDoorIsBreachedNextToIt(final GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A closed stone room with a roof at y=6; the portal goes into its x=6 wall.
            for (int x = 6; x <= 12; x++) {
                for (int z = 4; z <= 12; z++) {
                    for (int y = 2; y <= 6; y++) {
                        final boolean wall = x == 6 || x == 12 || z == 4 || z == 12;
                        h.m_177107_(x, y, z,
                            wall || y == 6 ? Blocks.f_50069_ : Blocks.f_50016_);
                    }
                }
            }
            // Portal set along Z at x=6, z=6..9, replacing part of the west wall with obsidian and
            // portal.
            netherPortal(h, 6, 6, Direction.Axis.Z);
            // Stone is counted after the portal is placed, so stone replaced by the portal does
            // not pass as a breach.
            final int stoneBefore = count(h, Blocks.f_50069_);
            final Villager villager = h.m_177321_(EntityType.f_20492_, 9, 2, 8);
            // The zombie starts outside, on the portal's side of the room.
            final Zombie zombie = zombie(h, 2, 7);
            zombie.m_6710_(villager);
            h.m_177361_(() -> {
                h.m_246336_(villager.m_213877_() || villager.m_21223_() < villager.m_21233_(),
                    "The zombie did not get in" + describe(h, List.of(zombie)));
                h.m_246336_(count(h, Blocks.f_50142_) == 6
                        && count(h, Blocks.f_50080_) == 10, "The portal was broken");
                h.m_246336_(count(h, Blocks.f_50069_) < stoneBefore,
                    "In without breaking the wall: through the portal?");
                // No travel at all may have been refused, so the zombie must not even have tried
                // to go through.
                h.m_246336_(zombie.m_9236_() == h.m_177100_() && Portals.testRefused == 0,
                    "The zombie walked into the portal");
            });
        });
    }

    /**
     * The player stands in a portal with four zombies after him and then leaves: three of
     * them wait around the portal, and they meet him when he comes back.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_19211_portal_guard", m_177042_ = 600)
    public static void zombiesWaitByThePortalForThePlayer(final GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            netherPortal(h, 6, 8, Direction.Axis.X);
            final ServerPlayer player = ZenroVelTests.vulnerablePlayer(h, 8, 8);
            final List<Zombie> chasers = List.of(zombie(h, 4, 12), zombie(h, 7, 13),
                zombie(h, 9, 13), zombie(h, 12, 12));
            chasers.forEach(z -> z.m_6710_(player));
            final long from = h.m_177436_();
            // Reference point for how far the guards stand from the portal block where the player
            // stands.
            final Vec3 portal = Vec3.m_82539_(h.m_177449_(new BlockPos(8, 2, 8)));
            // Holder the scheduled lambdas can write the returned player into.
            final ServerPlayer[] back = {null};
            h.m_177127_(from + 5L, () -> {
                // The player must be inside the portal, and his own travel event must not be
                // cancelled.
                h.m_246336_(Portals.portalAt(player) != null, "The player is not in the portal");
                h.m_246336_(!MinecraftForge.EVENT_BUS.post(
                        new EntityTravelToDimensionEvent(player, Level.f_46429_)),
                    "His travel was refused");
                ZenroVelTests.leave(h, player);
                // Exactly three guards must be posted, and none of the four chasers may still
                // target the player who left.
                h.m_246336_(PortalGuard.testPosted == 3
                        && chasers.stream().noneMatch(z -> z.m_5448_() == player),
                    "Guards posted " + PortalGuard.testPosted + ", still after him: "
                        + chasers.stream().filter(z -> z.m_5448_() == player).count());
            });
            h.m_177127_(from + 200L, () -> {
                final long now = h.m_177100_().m_46467_();
                // A chaser counts as waiting if PortalGuard reports it guarding at the current
                // game time and it is within 3.5 blocks horizontally of the portal.
                final long waiting = chasers.stream()
                    .filter(z -> PortalGuard.guarding(z, now)
                        && horizontal(z.m_20182_(), portal) <= 3.5).count();
                h.m_246336_(waiting == 3L, "Waiting by the portal: " + waiting
                    + describe(h, chasers));
                // A player appears again at the same spot, standing in for the one coming back.
                back[0] = ZenroVelTests.vulnerablePlayer(h, 8, 8);
            });
            h.m_177361_(() -> {
                // Fails until the player has been placed at tick 200, so the later check waits for
                // him.
                h.m_246336_(back[0] != null, "Waiting for him to come back");
                final long met = chasers.stream().filter(z -> z.m_5448_() == back[0]).count();
                // At least two chasers must have taken the returned player as their target.
                h.m_246336_(met >= 2L, "He was met by " + met + describe(h, chasers));
            });
        });
    }

    /**
     * Builds an obsidian frame four wide along the axis and from y=1 to y=5 (corners left
     * out), lights it and checks that six portal blocks appeared.
     */
    static void netherPortal(final GameTestHelper h, final int x, final int z,
                             final Direction.Axis axis) {
        // Exactly one of dx and dz is 1, giving the step along the chosen axis.
        final int dx = axis == Direction.Axis.X ? 1 : 0;
        final int dz = axis == Direction.Axis.Z ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            for (int y = 1; y <= 5; y++) {
                final boolean side = i == 0 || i == 3;
                final boolean edge = y == 1 || y == 5;
                // Frame blocks are the side columns off the top and bottom rows, and those rows
                // off the sides. Example: i=0,y=3 is obsidian; i=0,y=1 is a corner and is left
                // unchanged; i=1,y=3 is not frame and becomes air.
                if (side != edge) {
                    h.m_177107_(x + dx * i, y, z + dz * i, Blocks.f_50080_);
                } else if (!side) {
                    h.m_177107_(x + dx * i, y, z + dz * i, Blocks.f_50016_);
                }
            }
        }
        // First inner column, one above the bottom row, converted to absolute coordinates.
        final BlockPos inside = h.m_177449_(new BlockPos(x + dx, 2, z + dz));
        // If no valid shape is found, nothing is lit and the count below fails.
        PortalShape.m_77708_(h.m_177100_(), inside, axis)
            .ifPresent(PortalShape::m_77743_);
        // count scans the whole arena, so this holds only while the test has no other portal
        // blocks; a second lit portal would give 12.
        h.m_246336_(count(h, Blocks.f_50142_) == 6,
            "The test's portal did not light: " + count(h, Blocks.f_50142_));
    }

    private static Zombie zombie(final GameTestHelper h, final int x, final int z) {
        // Spawned at y=2, the same height used for every spawn in these tests.
        final Zombie zombie = h.m_177168_(EntityType.f_20501_, x, 2, z);
        // Every zombie from this helper gets this item in its head slot.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return zombie;
    }

    private static int dropped(final GameTestHelper h, final Item item) {
        // Box from the arena origin to relative (16, 8, 16), in absolute coordinates.
        final AABB box = new AABB(h.m_177449_(BlockPos.f_121853_),
            h.m_177449_(new BlockPos(16, 8, 16)));
        // Stack sizes are summed, so one item entity holding two items counts as 2.
        return h.m_177100_().m_6443_(ItemEntity.class, box,
                e -> e.m_32055_().m_150930_(item)).stream()
            .mapToInt(e -> e.m_32055_().m_41613_()).sum();
    }

    private static int count(final GameTestHelper h, final Block block) {
        int found = 0;
        // Scans relative x and z 0..15 and y 0..7: 16 × 8 × 16 = 2048 positions.
        for (int x = 0; x <= 15; x++) {
            for (int y = 0; y <= 7; y++) {
                for (int z = 0; z <= 15; z++) {
                    final BlockState state = h.m_177232_(new BlockPos(x, y, z));
                    if (state.m_60713_(block)) {
                        found++;
                    }
                }
            }
        }
        return found;
    }

    private static double horizontal(final Vec3 a, final Vec3 b) {
        // Height is ignored. Example: (3, 2, 4) against (0, 9, 0) gives sqrt(9 + 16) = 5.
        final double dx = a.f_82479_ - b.f_82479_;
        final double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Arena-relative position, seat, target, activity and running goals of each mob, for the failure messages. */
    private static String describe(final GameTestHelper h, final List<? extends Mob> mobs) {
        final StringBuilder out = new StringBuilder();
        for (final Mob mob : mobs) {
            final ZombieMind mind = ZombieMind.get(mob);
            // Simple class names of the goals currently running, joined by commas.
            final String running = mob.f_21345_.m_25386_()
                .map(g -> g.m_26015_().getClass().getSimpleName())
                .collect(Collectors.joining(","));
            out.append(String.format(" [at %s%s, seated %s, target %s, doing %s, goals %s]",
                mob.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_(),
                mob.m_213877_() ? " (gone)" : "", mob.m_20159_(),
                mob.m_5448_() == null ? "none" : mob.m_5448_().m_6095_().m_20675_(),
                mind == null ? "-" : DebugLabels.activity(mob, mind), running));
        }
        return out.toString();
    }
}
