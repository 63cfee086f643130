package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.DigPlanner;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.goal.BruteThrowGoal;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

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

}
