package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.ai.goal.EatGoal;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.registry.ModEntities;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests — the AI run for real, in a world.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZenroVelTests {

    // =====================================================================
    // The Griefer
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_door", m_177042_ = 1800)
    public static void grieferBreaksInThroughTheDoor(GameTestHelper h) {
        setup(h);

        // A closed house with a roof. The doorway is the only way in.
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 2; y <= 4; y++) {
                    if (isHutWall(x, z) || y == 4) {
                        h.m_177107_(x, y, z, Blocks.f_50222_);
                    }
                }
            }
        }
        // The door has two halves.
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        // The door sits in the west wall at x=9. Both halves are placed separately, so it is a
        // complete, closed door.
        h.m_177112_(9, 2, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177112_(9, 3, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // The chest at (11, 8) is in the middle of the hut, two blocks behind the door.
        lootChest(h, 11, 8, new ItemStack(Items.f_42415_, 1));

        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> h.m_246336_(
                griefer.m_21205_().m_150930_(Items.f_42415_),
                "The Griefer did not get into the hut" + describe(h, griefer)
                        + " door=" + h.m_177232_(new BlockPos(9, 2, 8)).m_60734_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_rules", m_177042_ = 400)
    public static void grieferLeavesChestsAloneWithoutMobGriefing(GameTestHelper h) {
        setup(h);
        // This game rule is world-wide, not per test. It is switched back on in the delayed check
        // below so later Griefer tests can still rob chests.
        h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, h.m_177100_().m_7654_());

        BlockPos chest = lootChest(h, 7, 8, new ItemStack(Items.f_42415_, 1));
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        // The chest must still stand, still hold its loot, and the Griefer's hand must be empty
        // after 300 ticks, well inside the 400-tick limit.
        h.m_177127_(300L, () -> {
            h.m_246336_(h.m_177232_(chest).m_60713_(Blocks.f_50087_)
                            && !((ChestBlockEntity) h.m_177347_(chest)).m_7983_() && griefer.m_21205_().m_41619_(),
                    "The Griefer robbed a chest with mobGriefing off");
            // The rule is restored only after the assertion passes, so a failing check leaves mob
            // griefing off for the tests that run after it.
            h.m_177100_().m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, h.m_177100_().m_7654_());
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_junk", m_177042_ = 900)
    public static void grieferDoesNotBotherWithJunk(GameTestHelper h) {
        setup(h);
        // Nothing in this chest is worth keeping.
        BlockPos chest = lootChest(h, 10, 8, new ItemStack(Items.f_42594_, 64),
                new ItemStack(Items.f_42329_, 32));
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> {
            // The junk chest has to be gone, yet the Griefer's hand must stay empty: it breaks the
            // chest but keeps none of the junk.
            h.m_246336_(!h.m_177232_(chest).m_60713_(Blocks.f_50087_),
                    "The chest is still there" + describe(h, griefer));
            h.m_246336_(griefer.m_21205_().m_41619_(),
                    "The Griefer kept junk: " + griefer.m_21205_());
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_death")
    public static void grieferAlwaysDropsWhatItStole(GameTestHelper h) {
        setup(h);
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 7, 2, 8);
        // Stolen loot is handed over directly so the test does not depend on any chest-robbing
        // behaviour.
        griefer.keepBest(new ItemStack(Items.f_42388_));
        // A Griefer carrying loot must be kept from despawning, or the loot would vanish with it.
        h.m_246336_(griefer.m_21532_(), "A Griefer with loot could despawn");

        griefer.m_6074_();
        h.m_177361_(() -> h.m_246336_(
                itemsAround(h, Items.f_42388_) == 1,
                "The stolen sword did not drop"));
    }

    // =====================================================================
    // Scavenging
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_scavenge", m_177042_ = 1200)
    public static void zombiesPickThroughTheLoot(GameTestHelper h) {
        setup(h);
        // The Griefer takes the valuables; the zombie picks the sword and the chestplate out of the rest.
        whenLoaded(h, () -> {
            // The loot holds two diamonds for the Griefer; the sword and chestplate are left for
            // the scavenger, and the bread is meant for neither.
            lootChest(h, 8, 8,
                    new ItemStack(Items.f_42415_, 2), new ItemStack(Items.f_42383_),
                    new ItemStack(Items.f_42469_), new ItemStack(Items.f_42406_, 10));
            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);
            // The scavenger starts away from the chest, so it has to come over to the loot that
            // gets spilled.
            Zombie scavenger = zombie(h, 12, 3);

            h.m_177361_(() -> {
                h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                        "The Griefer holds " + griefer.m_21205_());
                h.m_246336_(scavenger.m_21205_().m_150930_(Items.f_42383_)
                                && scavenger.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_),
                        "The zombie did not take the sword and the chestplate"
                                + describe(h, scavenger)
                                + " hand=" + scavenger.m_21205_()
                                + " chest=" + scavenger.m_6844_(EquipmentSlot.CHEST)
                                + " swords around=" + itemsAround(h, Items.f_42383_)
                                + " chestplates around=" + itemsAround(h, Items.f_42469_));
            });
        });
    }

    // =====================================================================
    // The Butcher
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_cow", m_177042_ = 900)
    public static void butcherSlaughtersACowAndKeepsTheMeat(GameTestHelper h) {
        setup(h);
        Cow cow = h.m_177168_(EntityType.f_20557_, 12, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);

        h.m_177361_(() -> h.m_246336_(
                !cow.m_6084_() && butcher.hasMeat() && itemsAround(h, Items.f_42579_) == 0,
                "The Butcher did not slaughter the cow and keep the beef"
                        + describe(h, butcher) + " off=" + butcher.m_21206_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_pets", m_177042_ = 400)
    public static void butcherSparesPetsBabiesAndNamedAnimals(GameTestHelper h) {
        setup(h);
        Cow named = h.m_177168_(EntityType.f_20557_, 12, 2, 4);
        named.m_6593_(Component.m_237113_("Burenka"));
        Pig piglet = h.m_177168_(EntityType.f_20510_, 12, 2, 8);
        // A negative age makes the pig a baby; -24000 keeps it a baby for the whole test.
        piglet.m_146762_(-24000);
        Cat cat = h.m_177168_(EntityType.f_20553_, 12, 2, 12);
        // The cat is tamed and given a random owner so it counts as a pet rather than a stray.
        cat.m_7105_(true);
        cat.m_21816_(UUID.randomUUID());

        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);

        // After 300 ticks each animal must still be at full health. Any damage at all fails the
        // test, not just a kill.
        h.m_177127_(300L, () -> {
            h.m_246336_(named.m_21223_() >= named.m_21233_()
                            && piglet.m_21223_() >= piglet.m_21233_()
                            && cat.m_21223_() >= cat.m_21233_(),
                    "The Butcher hurt a pet, a baby or a named animal" + describe(h, butcher));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_pen", m_177042_ = 1500)
    public static void butcherBreaksIntoAPen(GameTestHelper h) {
        setup(h);
        // A fence around the cow. The way in is through the fence.
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                // A fence ring on the hut outline at y=2 only, with no gap. The only way to the
                // cow at (11, 8) is through the fence.
                if (isHutWall(x, z)) {
                    h.m_177107_(x, 2, z, Blocks.f_50132_);
                }
            }
        }
        Cow cow = h.m_177168_(EntityType.f_20557_, 11, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);
        // The cow is given as the target directly, so this test covers only getting through the
        // fence, not finding the cow.
        butcher.m_6710_(cow);

        h.m_177361_(() -> h.m_246336_(!cow.m_6084_(),
                "The Butcher did not get into the pen" + describe(h, butcher)));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_feed", m_177042_ = 600)
    public static void butcherFeedsAWoundedZombie(GameTestHelper h) {
        setup(h);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 8);
        butcher.stashMeat(new ItemStack(Items.f_42579_, 3));

        Zombie patient = zombie(h, 10, 8);
        patient.m_21153_(8.0F);

        // The patient starts at 8 HP. One beef must lift it to at least 15, and the Butcher's
        // stash goes from 3 to 2, so exactly one piece is handed over.
        h.m_177361_(() -> h.m_246336_(
                patient.m_21223_() >= 15.0F && butcher.m_21206_().m_41613_() == 2,
                "The wounded zombie was not fed" + describe(h, patient)
                        + " hp=" + patient.m_21223_() + " off=" + patient.m_21206_()
                        + describe(h, butcher)));
    }

    // =====================================================================
    // Food during the day
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat", m_177042_ = 300)
    public static void woundedZombieEatsWhenItIsQuiet(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Spawned only once the arena is loaded.
            Zombie zombie = zombie(h, 7, 8);
            zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
            zombie.m_21153_(6.0F);

            // Starting at 6 HP, one bread must bring the zombie to at least 13, and the offhand
            // stack drops from 2 to 1, so exactly one loaf is eaten.
            h.m_177361_(() -> h.m_246336_(zombie.m_21223_() >= 13.0F && zombie.m_21206_().m_41613_() == 1,
                    "The zombie did not eat" + describe(h, zombie)
                            + " hp=" + zombie.m_21223_() + " off=" + zombie.m_21206_()));
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat_fight", m_177042_ = 300)
    public static void zombieDoesNotEatInAFight(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 7, 8);
        zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
        zombie.m_21153_(6.0F);
        // Giving the zombie a target puts it in a fight. Both health and bread must stay unchanged
        // for 200 ticks.
        zombie.m_6710_(bait(h, 9, 8));

        h.m_177127_(200L, () -> {
            h.m_246336_(zombie.m_21223_() <= 6.0F && zombie.m_21206_().m_41613_() == 2,
                    "The zombie ate in the middle of a fight");
            h.m_177412_();
        });
    }

    // =====================================================================
    // Conscience — the AI is not allowed to do unacceptable things
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_keepsakes")
    public static void grieferGivesBackTotemsAndCursedLoot(GameTestHelper h) {
        setup(h);

        // A stolen Totem of Undying must not save the Griefer; it has to drop.
        GrieferZombie withTotem = h.m_177168_(ModEntities.GRIEFER.get(), 4, 2, 8);
        withTotem.keepBest(new ItemStack(Items.f_42747_));

        // A stolen cursed sword has to drop as well.
        GrieferZombie withCursed = h.m_177168_(ModEntities.GRIEFER.get(), 10, 2, 8);
        ItemStack sword = new ItemStack(Items.f_42388_);
        // The curse makes this a different case from the plain sword in the death test, though
        // both must drop exactly once.
        sword.m_41663_(Enchantments.f_44963_, 1);
        withCursed.keepBest(sword);

        // 1000 damage is far more than any health pool. The test is whether the stolen totem
        // prevents the death, not whether the hit kills.
        withTotem.m_6469_(withTotem.m_269291_().m_269264_(), 1000.0F);
        withCursed.m_6469_(withCursed.m_269291_().m_269264_(), 1000.0F);

        h.m_177361_(() -> {
            h.m_246336_(withTotem.m_21224_(),
                    "The stolen totem brought the Griefer back to life");
            // Each item is counted across the whole test area. One totem and one sword means each
            // dropped once and neither was used up.
            h.m_246336_(itemsAround(h, Items.f_42747_) == 1,
                    "The stolen totem did not drop");
            h.m_246336_(itemsAround(h, Items.f_42388_) == 1,
                    "The stolen cursed sword vanished");
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_unexplored", m_177042_ = 400)
    public static void grieferLeavesUnexploredStructureChestsAlone(GameTestHelper h) {
        setup(h);
        BlockPos pos = new BlockPos(7, 2, 8);
        // The chest has a loot table but has never been opened, so its contents are not generated
        // yet. The Griefer must leave it alone even though it looks like loot.
        h.m_177245_(pos, Blocks.f_50087_);
        ((ChestBlockEntity) h.m_177347_(pos)).m_59626_(BuiltInLootTables.f_78742_, 42L);

        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177127_(300L, () -> {
            h.m_246336_(h.m_177232_(pos).m_60713_(Blocks.f_50087_)
                            && griefer.m_21205_().m_41619_(),
                    "The Griefer robbed a chest nobody had opened yet" + describe(h, griefer));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_barrel", m_177042_ = 900)
    public static void grieferClosesTheBarrelItEmptied(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // The Griefer has to open the barrel rather than break it.
            SZConfig.testGrieferBreaksChests = false;
            BlockPos pos = new BlockPos(11, 2, 8);
            h.m_177245_(pos, Blocks.f_50618_);
            BarrelBlockEntity barrel = h.m_177347_(pos);
            barrel.m_6836_(0, new ItemStack(Items.f_42616_, 3));
            // The bread goes in slot 5 rather than next to the emeralds, so the Griefer has to
            // look through the whole barrel instead of stopping at the first slot.
            barrel.m_6836_(5, new ItemStack(Items.f_42406_, 6));

            GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);
            Zombie scavenger = zombie(h, 12, 3);

            h.m_177361_(() -> {
                h.m_246336_(barrel.m_7983_() && griefer.m_21205_().m_150930_(Items.f_42616_),
                        "The barrel was not emptied" + describe(h, griefer));
                // The barrel must end up closed as well as empty.
                h.m_246336_(!h.m_177232_(pos).m_61143_(BarrelBlock.f_49043_),
                        "The barrel was left open");
                // The thrown-out bread lies nearby - the zombies come over like for ordinary loot
                h.m_246336_(scavenger.m_21206_().m_150930_(Items.f_42406_),
                        "Nobody came for the thrown-out bread" + describe(h, scavenger));
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_griefer_door_close", m_177042_ = 1800)
    public static void grieferBreaksTheDoorRightInFrontOfTheChest(GameTestHelper h) {
        setup(h);
        for (int x = 9; x <= 13; x++) {
            for (int z = 6; z <= 10; z++) {
                for (int y = 2; y <= 4; y++) {
                    if (isHutWall(x, z) || y == 4) {
                        h.m_177107_(x, y, z, Blocks.f_50222_);
                    }
                }
            }
        }
        BlockState door = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        h.m_177112_(9, 2, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177112_(9, 3, 8, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // The chest stands right behind the door.
        lootChest(h, 10, 8, new ItemStack(Items.f_42415_, 1));
        GrieferZombie griefer = h.m_177168_(ModEntities.GRIEFER.get(), 3, 2, 8);

        h.m_177361_(() -> h.m_246336_(griefer.m_21205_().m_150930_(Items.f_42415_),
                "The Griefer did not break the door to the chest"
                        + describe(h, griefer)
                        + " door=" + h.m_177232_(new BlockPos(9, 2, 8)).m_60734_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_keepsake_wear")
    public static void playersToolsDoNotWearOut(GameTestHelper h) {
        // This test uses setupRoles, not setup, because it calls Roles.wearTool directly.
        setupRoles(h);
        // Both hold the same pickaxe; only the second one is marked as a guaranteed drop.
        Zombie issued = zombieWith(h, 4, 8, new ItemStack(Items.f_42385_));
        Zombie scavenger = zombieWith(h, 8, 8, new ItemStack(Items.f_42385_));
        // Only this zombie's tool is marked as a guaranteed drop. That marking alone is what must
        // stop the wear.
        scavenger.m_21508_(EquipmentSlot.MAINHAND);

        Roles.wearTool(issued, Blocks.f_50069_.m_49966_());
        Roles.wearTool(scavenger, Blocks.f_50069_.m_49966_());

        // One wear call must cost the unmarked pickaxe exactly 1 durability and the marked one
        // none.
        h.m_246336_(issued.m_21205_().m_41773_() == 1, "A zombie's own tool did not wear");
        h.m_246336_(scavenger.m_21205_().m_41773_() == 0,
                "The player's pickaxe wore down in a zombie's hands");
        h.m_177412_();
    }

    // =====================================================================
    // The edges where things fall through
    // =====================================================================

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_butcher_nametag", m_177042_ = 400)
    public static void aNameTagSavesTheCowMidChase(GameTestHelper h) {
        setup(h);
        Cow cow = h.m_177168_(EntityType.f_20557_, 13, 2, 8);
        ButcherZombie butcher = h.m_177168_(ModEntities.BUTCHER.get(), 2, 2, 8);
        butcher.m_6710_(cow);

        // The cow gets its name a few ticks into the chase.
        h.m_177127_(5L, () -> cow.m_6593_(Component.m_237113_("Burenka")));
        h.m_177127_(300L, () -> {
            // The cow must be alive and no longer the Butcher's target; merely not having caught
            // it yet is not enough.
            h.m_246336_(cow.m_6084_() && butcher.m_5448_() != cow,
                    "The Butcher kept hunting the named cow" + describe(h, butcher));
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat_small", m_177042_ = 300)
    public static void aSmallWoundStillUsesUpTheFood(GameTestHelper h) {
        setup(h);
        Zombie zombie = zombie(h, 7, 8);
        zombie.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42406_, 2));
        // With only 3 HP to restore, the zombie must still eat a whole loaf: health ends at its
        // maximum and the stack drops from 2 to 1. No partial use is allowed.
        zombie.m_21153_(17.0F); // missing 3 HP

        h.m_177361_(() -> h.m_246336_(
                zombie.m_21223_() >= zombie.m_21233_() && zombie.m_21206_().m_41613_() == 1,
                "Healing did not use up the bread" + describe(h, zombie)
                        + " hp=" + zombie.m_21223_() + " off=" + zombie.m_21206_()));
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_eat_golden")
    public static void zombiesDoNotEatGoldenApples(GameTestHelper h) {
        setup(h);
        // Ordinary food counts; golden apples and other precious food do not.
        h.m_246336_(EatGoal.isFood(new ItemStack(Items.f_42406_))
                        && EatGoal.isFood(new ItemStack(Items.f_42579_)),
                "Bread and beef are food");
        // Golden apples and other precious food must be rejected while ordinary food is accepted,
        // so both directions are checked.
        h.m_246336_(!EatGoal.isFood(new ItemStack(Items.f_42436_))
                        && !EatGoal.isFood(new ItemStack(Items.f_42437_))
                        && !EatGoal.isFood(new ItemStack(Items.f_42677_)),
                "Precious food got eaten");

        // A zombie that burns in the sun takes no helmet, the husk does.
        Zombie zombie = h.m_177168_(EntityType.f_20501_, 4, 2, 8);
        Husk husk = h.m_177168_(EntityType.f_20458_, 8, 2, 8);
        // A helmet gives no slot to a zombie that burns in daylight, but gives a husk the head
        // slot. Null means the item is refused.
        h.m_246336_(Scavenging.slotFor(zombie, new ItemStack(Items.f_42468_)) == null,
                "A zombie that burns in the sun took a helmet");
        h.m_246336_(Scavenging.slotFor(husk, new ItemStack(Items.f_42468_)) == EquipmentSlot.HEAD,
                "A husk could not take a helmet");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_keepsake_peaceful", m_177042_ = 100)
    public static void peacefulGivesBackThePlayersThings(GameTestHelper h) {
        setup(h);
        Difficulty before = h.m_177100_().m_46791_();
        Zombie zombie = zombieWith(h, 7, 8, new ItemStack(Items.f_42390_));
        zombie.m_21508_(EquipmentSlot.MAINHAND);

        // The world is switched to Peaceful for this test only; the original difficulty was read
        // just above so it can be put back.
        h.m_177100_().m_7654_().m_129827_(Difficulty.PEACEFUL, true);
        h.m_177127_(10L, () -> {
            // Difficulty is restored before the assertion, so a failing check still leaves the
            // shared world on its original difficulty for the tests that follow.
            h.m_177100_().m_7654_().m_129827_(before, true);
            // The zombie must be gone and exactly one pickaxe must lie nearby: the marked tool
            // drops instead of vanishing with the removed zombie.
            h.m_246336_(zombie.m_213877_() && itemsAround(h, Items.f_42390_) == 1,
                    "The pickaxe vanished with the zombie on Peaceful");
            h.m_177412_();
        });
    }
}
