package com.zenrovel.test;
import com.mojang.datafixers.util.Either;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.registry.ModBlocks;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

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

        MarauderZombie marauder = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);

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

        MarauderZombie marauder = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);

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

        MarauderZombie marauder = (MarauderZombie) h.m_177321_(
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
        MarauderZombie marauder = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 8);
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
        GrieferZombie griefer = (GrieferZombie) h.m_177321_(ModEntities.GRIEFER.get(), 7, 2, 8);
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
        MarauderZombie marauder = (MarauderZombie) h.m_177321_(ModEntities.MARAUDER.get(), 7, 2, 8);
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
        Villager villager = (Villager) h.m_177321_(EntityType.f_20492_, x, y, z);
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
        return (Villager) h.m_177321_(EntityType.f_20492_, 11, 2, 8);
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
}
