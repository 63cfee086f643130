/*
 * Game tests that build small fort setups in the shared arena and drive them through chains of
 * timed or waiting steps, checking the pitch pot, the hallowed brazier and the powder keg. Each
 * test calls setup first, does its work inside ZenroVelTests.whenLoaded, and overrides SZConfig
 * test values where it needs shorter timings. Each assertion fails with a message that reports the
 * observed numbers. Several checks read static counters on the mod classes, such as
 * PitchCauldronBlockEntity.testPours, PitchPools.testHurt and KegBlast.testBursts, and compare
 * them with absolute counts, so a count includes every event earlier in the same test. Small
 * helpers scan the arena for fire, snapshot its blocks, click the pot as a player, and judge
 * whether a mob was pitched or whether a brazier gives full light.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.fort.BrazierItem;
import com.zenrovel.fort.KegBlast;
import com.zenrovel.fort.PitchPools;
import com.zenrovel.fort.PitchPotItem;
import com.zenrovel.fort.block.PitchCauldronBlockEntity;
import com.zenrovel.fort.block.WatchFireBlock;
import com.zenrovel.fort.block.WatchFireBlockEntity;
import com.zenrovel.hunter.Fright;
import com.zenrovel.hunter.HunterTrades;
import com.zenrovel.registry.ModEnchantments;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.WarriorKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the pitch pot, the hallowed brazier and the powder keg, run in {@code zenrovel:arena}.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HearthTests {

    /**
     * Template name used by every test here, so all relative positions in the tests index into the
     * same arena structure.
     */
    private static final String ARENA = "arena";

    /**
     * Delegates to ZenroVelTests.setup; every test calls it before waiting for the arena to load.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Fills the pitch pot with honey and coal, lets it boil and pours it onto the strip under the wall,
     * first by hand and then by lever. Only the zombies on the strip are hurt, and no fire is left behind.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_pitch_pour", m_177042_ = 400)
    public static void pitchPotFillsBoilsAndPours(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The boil time is cut to 20 ticks, so the first timed step, at testPitchBoil + 2 = 22
            // ticks, lands just after the pot should be boiling. testPitchPool is zeroed too, and
            // a later step expects no fire block anywhere in the arena.
            SZConfig.testPitchBoil = 20;
            SZConfig.testPitchDamage = 2.0;
            SZConfig.testPitchPool = 0.0;
            FortTestKit.wall(h, 3, 13, 8, 9, 5);
            // The pot is at (8, 6, 8) facing north. The lever placed later at (7, 6, 8) sits in
            // the cell beside it.
            PitchCauldronBlockEntity pot = FortTestKit.pot(h, 8, 6, 8, Direction.NORTH);
            ServerPlayer player = ZenroVelTests.realPlayer(h, 6, 9);
            player.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(6, 6, 9))));
            // Placement rule at the wall's edge, checked on cell (10, 5, 8) with the up face:
            // facing north fits and facing south does not, which the message calls the drop side
            // against the wall's thickness.
            h.m_246336_(PitchPotItem.fits(level, h.m_177449_(new BlockPos(10, 5, 8)), Direction.UP,
                                    Direction.NORTH)
                            && !PitchPotItem.fits(level, h.m_177449_(new BlockPos(10, 5, 8)), Direction.UP,
                            Direction.SOUTH), "The wall's edge: the drop side fits, the wall's thickness does not");

            // Clicking the unfilled pot must neither pour nor start boiling, so testPours stays at
            // 0.
            click(pot, player, ItemStack.f_41583_);
            h.m_246336_(PitchCauldronBlockEntity.testPours == 0 && !pot.boiling(), "An empty pot poured");
            click(pot, player, new ItemStack(Items.f_42787_)); // honey; the bottle comes back
            // One honey click raises honey to SZConfig.fortPitchHoneyLoads() but adds no load;
            // loads appear only once fuel is added as well.
            h.m_246336_(pot.honey() == SZConfig.fortPitchHoneyLoads() && pot.loads() == 0
                            && player.m_21205_().m_150930_(Items.f_42590_),
                    "Honey: " + pot.honey() + ", hand " + player.m_21205_());
            click(pot, player, new ItemStack(Items.f_42414_)); // one coal load
            // After the coal, coal and loads are both 1 and the hand is empty, yet the pot is not
            // boiling at once; boiling waits for the testPitchBoil ticks that the next step
            // counts.
            h.m_246336_(pot.coal() == 1 && pot.loads() == 1 && !pot.boiling() && player.m_21205_().m_41619_(),
                    "Coal: " + pot.coal() + ", loads " + pot.loads());

            // Zombies a at (8, 6) and b at (9, 5) stand on the strip, while out at (8, 3) and the
            // villager at (7, 7) must come through untouched. Together with testHurt == 2, this
            // pins the hits to exactly the two strip zombies.
            Zombie a = FortTestKit.still(h, EntityType.f_20501_, 8, 6, 20.0F);
            Zombie b = FortTestKit.still(h, EntityType.f_20501_, 9, 5, 20.0F);
            Zombie out = FortTestKit.still(h, EntityType.f_20501_, 8, 3, 20.0F);
            Villager villager = FortTestKit.still(h, EntityType.f_20492_, 7, 7, 20.0F);
            BlockPos lever = new BlockPos(7, 6, 8);
            // First step, testPitchBoil + 2 ticks on: the hand click pours the single load, which
            // leaves loads at 0 and testPours at 1.
            h.m_177425_().m_177546_(SZConfig.testPitchBoil + 2, () -> {
                h.m_246336_(pot.boiling(), "Not boiling after " + SZConfig.testPitchBoil + " ticks");
                click(pot, player, ItemStack.f_41583_);
                h.m_246336_(PitchCauldronBlockEntity.testPours == 1 && pot.loads() == 0
                                && PitchPools.testHurt == 2,
                        "The click: pours " + PitchCauldronBlockEntity.testPours + ", hurt "
                                + PitchPools.testHurt);
                // pitched needs both the fire value and the effect, so a zombie that was only
                // damaged fails here.
                h.m_246336_(pitched(a) && pitched(b) && a.m_21223_() < 20.0F && b.m_21223_() < 20.0F,
                        "The strip's zombies: fire " + a.m_20094_() + "/" + b.m_20094_()
                                + ", health " + a.m_21223_() + "/" + b.m_21223_());
                h.m_246336_(out.m_20094_() <= 0 && !out.m_21023_(MobEffects.f_19597_)
                                && out.m_21223_() == 20.0F, "The zombie outside was touched");
                h.m_246336_(villager.m_20094_() <= 0 && villager.m_21223_() == 20.0F
                        && !villager.m_21023_(MobEffects.f_19597_), "The villager was touched");

                // Refilled; a lever is placed to pour the next load.
                click(pot, player, new ItemStack(Items.f_42787_));
                // The pot is refilled with honey and a second fuel item before the lever goes in,
                // so the lever step has a load to pour once the pot boils again.
                click(pot, player, new ItemStack(Items.f_42413_));
                // The lever is set on the floor face at (7, 6, 8). Thirty ticks later the arena
                // must hold no fire block and testPours must still be 1, so neither the pour nor
                // placing the lever caused a second pour.
                level.m_46597_(h.m_177449_(lever), Blocks.f_50164_.m_49966_()
                        .m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR));
            }).m_177546_(30, () -> h.m_246336_(!anyFire(h) && PitchCauldronBlockEntity.testPours == 1,
                    "Fire blocks " + anyFire(h) + ", pours " + PitchCauldronBlockEntity.testPours))
                    .m_177546_(60, () -> {
                        // Sixty ticks after that, the refilled pot must be boiling with cooldown
                        // 0, that is, ready. Only then is the lever worked, so a pour seen
                        // afterwards comes from the lever.
                        h.m_246336_(pot.boiling() && pot.cooldown() == 0, "Not ready again: boiling "
                                + pot.boiling() + ", rest " + pot.cooldown());
                        h.m_177421_(lever);
                    })
                    .m_177546_(4, () -> {
                        // Four ticks after the lever, testPours reaches 2 and zombie a passes
                        // pitched again, its fire refreshed by the second pour.
                        h.m_246336_(PitchCauldronBlockEntity.testPours == 2 && pitched(a), "The lever: pours "
                                + PitchCauldronBlockEntity.testPours + ", fire " + a.m_20094_());
                        // The lever spent the only load, so a further click leaves testPours at 2
                        // and still no fire.
                        click(pot, player, ItemStack.f_41583_);
                        h.m_246336_(PitchCauldronBlockEntity.testPours == 2 && pot.loads() == 0
                                && !anyFire(h), "Empty: pours " + PitchCauldronBlockEntity.testPours);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * Scans the arena's 16 by 16 columns at relative heights 1 to 7, which is at most 1792 cells,
     * for a block whose type is a BaseFireBlock. It returns at the first hit; height 0 is not
     * scanned.
     */
    private static boolean anyFire(GameTestHelper h) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = 1; y < 8; y++) {
                    if (h.m_177100_().m_8055_(h.m_177449_(new BlockPos(x, y, z))).m_60734_()
                            instanceof BaseFireBlock) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Snapshots the block state of every cell in the 16 by 16 area at relative heights 0 to 7,
     * which is 2048 entries. The keys are absolute positions, so a later snapshot of the same area
     * can be compared entry by entry.
     */
    private static Map<BlockPos, BlockState> blocks(GameTestHelper h) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = 0; y < 8; y++) {
                    BlockPos at = h.m_177449_(new BlockPos(x, y, z));
                    out.put(at, h.m_177100_().m_8055_(at));
                }
            }
        }
        return out;
    }

    /**
     * Uses the stack on the pot's block through FortTestKit.useBlock, so filling, pouring and
     * clicking an empty pot all go through the block's normal use handling.
     */
    private static void click(PitchCauldronBlockEntity pot, ServerPlayer player, ItemStack stack) {
        FortTestKit.useBlock(player, pot.m_58899_(), stack);
    }

    /**
     * Pitched means a fire value of at least 140, as the messages label it, together with the
     * effect; the pour tests expect both from a single pour.
     */
    private static boolean pitched(LivingEntity e) {
        return e.m_20094_() >= 140 && e.m_21023_(MobEffects.f_19597_);
    }


    /**
     * The poured strip is the 3x3 floor at the wall's foot, and only zombies standing on it are hit.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_pitch_reach", m_177042_ = 200)
    public static void pitchReachesTheWallFoot(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            FortTestKit.wall(h, 2, 14, 4, 5, 5);
            PitchCauldronBlockEntity pot = FortTestKit.pot(h, 8, 6, 5, Direction.SOUTH);
            // floors gives the cells the pot pours onto. Nine are expected, each at relative
            // height 2 with x in 7..9 and z in 6..8, a 3 by 3 patch. The right flag starts from
            // the size check and is ANDed with each cell's bounds, so one stray cell fails it,
            // while cells collects every cell for the message.
            List<BlockPos> floors = pot.floors(level);
            BlockPos origin = h.m_177449_(BlockPos.f_121853_);
            List<String> cells = new ArrayList<>();
            boolean right = floors.size() == 9;
            for (BlockPos f : floors) {
                // Each cell is made relative to the arena origin, so the bounds and the message
                // use template coordinates.
                BlockPos r = f.m_121996_(origin);
                cells.add(r.m_123341_() + "," + r.m_123342_() + "," + r.m_123343_());
                right &= r.m_123342_() == 2 && r.m_123341_() >= 7 && r.m_123341_() <= 9
                        && r.m_123343_() >= 6 && r.m_123343_() <= 8;
            }
            h.m_246336_(right, "The strip's floors: " + cells);

            // Two on the strip, two just outside it.
            Zombie foot = FortTestKit.still(h, EntityType.f_20501_, 8, 6, 20.0F);
            // edge at (9, 8) is the strip's far corner. beyond at (8, 9) lies one cell past z = 8
            // and aside at (10, 7) lies one cell past x = 9, so a strip even one cell too large
            // would hit them.
            Zombie edge = FortTestKit.still(h, EntityType.f_20501_, 9, 8, 20.0F);
            Zombie beyond = FortTestKit.still(h, EntityType.f_20501_, 8, 9, 20.0F);
            Zombie aside = FortTestKit.still(h, EntityType.f_20501_, 10, 7, 20.0F);
            // One load is filled directly and testPitchBoil is set to 0, so the pot should boil
            // within the 3 ticks before the step. There pour is called with no player and must
            // return true.
            pot.fill(1, 1);
            SZConfig.testPitchBoil = 0;
            h.m_177425_().m_177546_(3, () -> {
                h.m_246336_(pot.boiling() && pot.pour(null), "It did not pour");
                h.m_246336_(pitched(foot) && pitched(edge), "The foot " + foot.m_20094_()
                        + ", the corner " + edge.m_20094_());
                h.m_246336_(beyond.m_20094_() <= 0 && aside.m_20094_() <= 0
                                && beyond.m_21223_() == 20.0F && aside.m_21223_() == 20.0F, "Outside the strip: beyond "
                        + beyond.m_20094_() + ", aside " + aside.m_20094_());
            })
                    .m_177543_();
        });
    }

    /**
     * Hallowing is put on a brazier at the anvil, not at the enchanting table; the cleric sells it and
     * the dungeon loot holds it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_holy_anvil", m_177042_ = 100)
    public static void hallowingAtTheAnvil(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Enchantment hallowing = ModEnchantments.HALLOWING.get();
            ItemStack brazier = new ItemStack(ModItems.BRAZIER.get());
            // One rule check compares against 3, which matches the three book levels sold and
            // rolled below. The brazier must accept the enchantment, while the two other items
            // must not.
            h.m_246336_(hallowing.m_6586_() == 3 && hallowing.m_6591_() && !hallowing.m_6592_()
                    && !hallowing.m_6594_() && hallowing.m_6081_(brazier)
                    && !hallowing.m_6081_(new ItemStack(Items.f_42383_))
                    && !hallowing.m_6081_(new ItemStack(Items.f_42517_)), "The enchantment's rules");
            // Enchanting-table options are generated at level 30 for the brazier and for another
            // item, and hallowing must appear in neither, so it reaches a brazier only through
            // books.
            h.m_246336_(EnchantmentHelper.m_44817_(30, brazier, true).stream()
                            .noneMatch(e -> e.f_44947_ == hallowing)
                    && EnchantmentHelper.m_44817_(30, new ItemStack(Items.f_42517_), true).stream()
                    .noneMatch(e -> e.f_44947_ == hallowing), "The enchanting table offers it");

            ServerPlayer player = ZenroVelTests.realPlayer(h, 4, 4);
            // The anvil result has to come from a player without the creative flag, so this check
            // guards the setup itself.
            h.m_246336_(!player.m_150110_().f_35937_, "A creative test player");
            // A standalone anvil menu on the player's inventory: slot 0 takes a copy of the
            // brazier, slot 1 the level II book, and slot 2 is the output that is read back.
            AnvilMenu anvil = new AnvilMenu(0, player.m_150109_());
            ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(hallowing, 2));
            anvil.m_38853_(0).m_5852_(brazier.m_41777_());
            anvil.m_38853_(1).m_5852_(book.m_41777_());
            ItemStack result = anvil.m_38853_(2).m_7993_();
            h.m_246336_(result.m_150930_(ModItems.BRAZIER.get()) && BrazierItem.blessing(result) == 2,
                    "The anvil made " + result + " (" + EnchantmentHelper.m_44831_(result) + ")");
            // Taking the output as the player stamps a BlessedDay tag that must equal
            // ModDays.day(level); the brazier tests below rely on that day to make blessings run
            // out.
            anvil.m_38853_(2).m_142406_(player, result);
            h.m_246336_(result.m_41782_() && result.m_41783_().m_128441_("BlessedDay")
                            && result.m_41783_().m_128454_("BlessedDay") == ModDays.day(level),
                    "Not stamped: " + result.m_41783_());

            // The guard: the book belongs on the brazier and on nothing else.
            AnvilMenu sword = new AnvilMenu(0, player.m_150109_());
            // The same book on another item must leave the output slot empty.
            sword.m_38853_(0).m_5852_(new ItemStack(Items.f_42383_));
            sword.m_38853_(1).m_5852_(book.m_41777_());
            h.m_246336_(sword.m_38853_(2).m_7993_().m_41619_(),
                    "A sword took it: " + sword.m_38853_(2).m_7993_());

            // The cleric sells one hallowing book at each of the levels 3 to 5.
            Villager cleric = h.m_177321_(EntityType.f_20492_, 8, 2, 8);
            // A fixed seed of 5 makes the generated offers reproducible from run to run.
            RandomSource random = RandomSource.m_216335_(5L);
            // lvl runs over book levels 1 to 3 and reads the cleric's trades at level lvl + 2, so
            // levels 3 to 5. Each level must hold exactly one HallowingSale, whose offer sells a
            // book of hallowing lvl at a price of HallowingSale.PRICES[lvl - 1]. For example, lvl
            // 2 reads cleric level 4 and PRICES[1].
            for (int lvl = 1; lvl <= 3; lvl++) {
                List<VillagerTrades.ItemListing> ours = new ArrayList<>();
                for (VillagerTrades.ItemListing l : VillagerTrades.f_35627_.get(VillagerProfession.f_35589_).get(lvl + 2)) {
                    if (l instanceof HunterTrades.HallowingSale) {
                        ours.add(l);
                    }
                }
                h.m_246336_(ours.size() == 1, "The cleric's level " + (lvl + 2) + " sales: " + ours.size());
                MerchantOffer offer = ours.get(0).m_213663_(cleric, random);
                ItemStack sold = offer.m_45368_();
                h.m_246336_(sold.m_150930_(Items.f_42690_)
                                && EnchantmentHelper.m_44831_(sold).getOrDefault(hallowing, 0) == lvl
                                && offer.m_45352_().m_150930_(Items.f_42616_)
                                && offer.m_45352_().m_41613_() == HunterTrades.HallowingSale.PRICES[lvl - 1]
                                && offer.m_45364_().m_150930_(Items.f_42517_), "The cleric's book " + lvl
                        + ": " + sold + " for " + offer.m_45352_() + " + " + offer.m_45364_());
            }
            // The dungeon pool gives only hallowing books, level I more often than level III.
            LootPool pool = level.m_7654_().m_278653_().m_278676_(BuiltInLootTables.f_78742_)
                    .getPool("zenrovel:hallowing");
            // The zenrovel:hallowing pool is looked up by name in the dungeon chest table; the
            // rolls below need it to exist.
            h.m_246336_(pool != null, "No pool in simple_dungeon");
            // The roll context carries only an origin at arena cell (8, 2, 8) and the chest
            // parameter set.
            LootContext context = new LootContext.Builder(new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(h.m_177449_(new BlockPos(8, 2, 8))))
                    .m_287235_(LootContextParamSets.f_81411_)).m_287259_(null);
            // got is indexed by hallowing level, so index 0 stays unused and indexes 1 to 3 count
            // books; any stack that is not a hallowing book goes to other.
            int[] got = new int[4];
            List<ItemStack> other = new ArrayList<>();
            for (int i = 0; i < 400; i++) {
                pool.m_79053_(stack -> {
                    int lvl = EnchantmentHelper.m_44831_(stack).getOrDefault(hallowing, 0);
                    if (stack.m_150930_(Items.f_42690_) && lvl > 0) {
                        got[lvl]++;
                    } else {
                        other.add(stack);
                    }
                }, context);
            }
            int books = got[1] + got[2] + got[3];
            h.m_246336_(other.isEmpty() && books >= 30 && books <= 95
                            && got[1] > got[3], "400 rolls: I " + got[1] + ", II " + got[2]
                    + ", III " + got[3] + ", other " + other);
            ZenroVelTests.leave(h, player);
            // Marks success directly, since this test schedules no steps.
            h.m_177412_();
        });
    }

    /**
     * A hallowed brazier keeps plain zombies off, but not brutes or warriors. Once its blessing runs out
     * it stays lit but stops guarding, and the zombie reaches the player.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_holy_ring", m_177042_ = 800)
    public static void hallowedBrazierKeepsPlainZombiesOff(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // testWarriors is switched on so WarriorTestKit can make the swordsman and the
            // captain.
            SZConfig.testWarriors = true;
            WatchFireBlockEntity brazier = FortTestKit.brazier(h, 8, 8, 2);
            // A fresh brazier must have radius 5, be guarding, and give full light 15 at its cell.
            h.m_246336_(brazier.radius() == 5 && brazier.guarding() && lit15(h, brazier),
                    "Radius " + brazier.radius() + ", light " + level.m_8055_(brazier.m_58899_()));

            // A plain zombie chasing the player.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 8, 9);
            // The chaser starts at (2.5, 2.0, 2.5) with a head item and the player as its target,
            // so it heads for the player at (8, 9) beside the brazier.
            Zombie zombie = h.m_177173_(EntityType.f_20501_, new Vec3(2.5, 2.0, 2.5));
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            zombie.m_6710_(player);
            Zombie plainStill = FortTestKit.still(h, EntityType.f_20501_, 5, 8, 20.0F);
            BruteZombie brute = FortTestKit.still(h, ModEntities.BRUTE.get(), 11, 8, 80.0F);
            Zombie warrior = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 8, 11);
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 8, 5);
            for (Mob m : List.of(warrior, captain)) {
                m.m_21557_(true);    // no AI: they stay where they were put
            }
            // closest is a one-element array so that the tick lambda can update it. It records the
            // distance only while the blessing lasts, because the zombie is meant to close in
            // afterwards.
            double[] closest = {99.0};
            h.m_177423_(() -> {
                if (brazier.blessing() > 0) {
                    closest[0] = Math.min(closest[0],
                            FortTestKit.flat(zombie, brazier.m_58899_()));
                }
            });
            h.m_177425_().m_177546_(200, () -> {
                // With radius 5, the chaser's nearest approach must be at least 4.5 and below 7.0,
                // which shows that it came close and was held at about the radius; it must also
                // still be alive.
                h.m_246336_(closest[0] >= 4.5
                                && closest[0] < 7.0
                                && zombie.m_6084_(), "The plain zombie came " + closest[0]
                        + " near (pushes " + WatchFireBlockEntity.testPushes + ")");
                // The still plain zombie must be frightened and must count as plain.
                h.m_246336_(Fright.is(plainStill) && WatchFireBlock.plain(plainStill),
                        "The still plain zombie was not kept off");
                h.m_246336_(WarriorKind.of(warrior) == WarriorKind.SWORDSMAN
                                && WarriorKind.of(captain) == WarriorKind.CAPTAIN, "Warrior kinds: "
                        + WarriorKind.of(warrior) + ", " + WarriorKind.of(captain));
                // Brutes and warriors are not plain, so none of them may be frightened, and each
                // must stay within 4.0 of the brazier.
                for (Mob m : List.of(brute, warrior, captain)) {
                    h.m_246336_(!Fright.is(m) && !WatchFireBlock.plain(m)
                                    && FortTestKit.flat(m, brazier.m_58899_()) < 4.0,
                            m.m_6095_().m_147048_() + " was kept off");
                }

                // A blessing stamped too many nights ago runs out.
                brazier.bless(2, ModDays.day(level) - SZConfig.fortBlessingNights());
                // The bless call above dates the blessing exactly fortBlessingNights() days back.
                // Twenty-one ticks later the blessing must read 0 while the brazier stays lit and
                // no longer guards, and the step after that waits until the chaser is within 2.0
                // of the player. plainStill is removed before that.
                plainStill.m_146870_();
            }).m_177546_(21, () ->
                            h.m_246336_(brazier.blessing() == 0 && brazier.lit()
                                            && !brazier.guarding(), "Still blessed: " + brazier.blessing()))
                    .m_177552_(() -> h.m_246336_(FortTestKit.flat(zombie, player) < 2.0,
                            "The zombie is still " + FortTestKit.flat(zombie, player) + " from the player"))
                    .m_177562_(() -> ZenroVelTests.leave(h, player))
                    .m_177543_();
        });
    }

    /**
     * A Brute tips a burning brazier. Tipped, it keeps its blessing; flint and steel relights it, a
     * shovel puts it out, and picked up it keeps the blessing on the item.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_holy_tip", m_177042_ = 1000)
    public static void bruteTipsTheBrazier(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            WatchFireBlockEntity brazier = FortTestKit.brazier(h, 8, 8, 2);
            BlockPos cell = brazier.m_58899_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 8, 9);
            // Three zombies start at the other corners, (2.5, 13.5), (13.5, 13.5) and (13.5, 2.5),
            // each with a head item and the player as its target.
            for (Vec3 at : List.of(new Vec3(2.5, 2.0, 13.5), new Vec3(13.5, 2.0, 13.5),
                    new Vec3(13.5, 2.0, 2.5))) {
                Zombie z = h.m_177173_(EntityType.f_20501_, at);
                z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
                z.m_6710_(player);
            }

            // brute is a one-element array so that later steps can reach the Brute spawned inside
            // a lambda.
            BruteZombie[] brute = new BruteZombie[1];
            // The test waits until the brazier has held for at least 100 ticks, then confirms full
            // light and no tip, and spawns the Brute at (1.5, 2.0, 1.5), the corner left free. The
            // next wait lasts until the brazier is tipped.
            h.m_177425_().m_177552_(() -> h.m_246336_(brazier.heldTicks() >= 100,
                    "Held " + brazier.heldTicks())).m_177562_(() -> {
                h.m_246336_(lit15(h, brazier) && !brazier.tipped(), "No light while it burns");
                brute[0] = h.m_177173_(ModEntities.BRUTE.get(), new Vec3(1.5, 2.0, 1.5));
            }).m_177552_(() -> h.m_246336_(brazier.tipped(), "Not tipped yet (the Brute at "
                    + HordeTestKit.at(h, brute[0]) + ")"))
                    .m_177562_(() -> {
                        // Tipping puts the brazier out and stops its guarding but keeps blessing
                        // 2, and testTipped must be exactly 1.
                        h.m_246336_(!brazier.lit() && !brazier.guarding() && brazier.blessing() == 2
                                        && WatchFireBlockEntity.testTipped == 1 && !lit15(h, brazier),
                                "Tipped: lit " + brazier.lit() + ", blessing " + brazier.blessing()
                                        + ", light " + level.m_8055_(cell));
                        // The Brute is removed so it cannot tip the brazier again once it is
                        // relit.
                        brute[0].m_146870_();
                        // Relit with flint and steel: still blessed, still guarding.
                        h.m_246336_(FortTestKit.useBlock(player, cell,
                                new ItemStack(Items.f_42409_)).m_19077_(), "Flint and steel did nothing");
                        // The flint and steel use must succeed and bring back the lit state, the
                        // guarding and light 15, with tipped cleared and blessing still 2.
                        h.m_246336_(brazier.lit() && !brazier.tipped() && brazier.blessing() == 2
                                        && brazier.guarding() && lit15(h, brazier),
                                "Relit: lit " + brazier.lit() + ", tipped " + brazier.tipped()
                                        + ", light " + level.m_8055_(cell));

                        // Put out with a shovel, then picked up with the blessing kept.
                        FortTestKit.useBlock(player, cell, new ItemStack(Items.f_42384_));
                        // The shovel use must put the brazier out, so the light check fails as
                        // well.
                        h.m_246336_(!brazier.lit() && !lit15(h, brazier),
                                "The shovel: lit " + brazier.lit());
                        // The inventory is cleared before the sneak use, so the search below can
                        // find only the brazier that was just picked up; with none found, the
                        // fallback stack fails the blessing check.
                        player.m_150109_().m_6211_();
                        FortTestKit.sneakUse(player, cell);
                        ItemStack back = player.m_150109_().f_35974_.stream()
                                .filter(s -> s.m_150930_(ModItems.BRAZIER.get())).findFirst()
                                .orElse(ItemStack.f_41583_);
                        // The block must be gone from the cell, and the item must carry blessing 2
                        // and a BlessedDay tag.
                        h.m_246336_(!(level.m_8055_(cell).m_60734_() instanceof WatchFireBlock)
                                        && BrazierItem.blessing(back) == 2
                                        && back.m_41783_().m_128441_("BlessedDay"),
                                "Taken back: " + back + " " + back.m_41783_());
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * An arrow bursts a powder keg: the zombie beside it is hurt and thrown, the near keg follows on a
     * short fuse, the far keg and the blocks around are left alone, and the player is not hurt.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_keg_shot", m_177042_ = 200)
    public static void powderKegBurstsWhenShot(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The kegs stand on x 8.5 at z 4.5, 6.5 and 10.5, so near is 2 blocks past first and
            // far is 6 blocks past it.
            BlockPos first = FortTestKit.keg(h, new Vec3(8.5, 2.0, 4.5));
            BlockPos near = FortTestKit.keg(h, new Vec3(8.5, 2.0, 6.5));
            BlockPos far = FortTestKit.keg(h, new Vec3(8.5, 2.0, 10.5));
            Zombie zombie = FortTestKit.standing(h, EntityType.f_20501_, 8, 5);
            // Between the first and the near keg, on the arrow's line.
            zombie.m_20219_(h.m_177227_(new Vec3(8.5, 2.0, 5.5)));
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The player stands two columns to the side of the first keg and must still be at full
            // health after the burst.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 10, 4);
            Vec3 start = zombie.m_20182_();
            // The block snapshot is taken before the arrow flies, for the comparison at the end.
            Map<BlockPos, BlockState> before = blocks(h);
            long[] burstAt = {-1};
            float[] lost = {-1.0F};
            boolean[] nearAlive = {false};
            // The tick listener acts once, on the first tick that testBursts reaches 1. It records
            // the game time, the zombie's health lost out of 20, and whether the near keg was lit
            // at that moment.
            h.m_177423_(() -> {
                if (burstAt[0] < 0 && KegBlast.testBursts >= 1) {
                    burstAt[0] = level.m_46467_();
                    lost[0] = 20.0F - zombie.m_21223_();
                    nearAlive[0] = FortTestKit.kegLit(h, near);
                }
            });

            // The arrow starts at z 1.8 and height 2.45 and moves +z at 1.2 per tick with no
            // sideways motion, so it reaches the first keg at z 4.5 after about 2 to 3 ticks.
            Vec3 from = h.m_177227_(new Vec3(8.5, 2.45, 1.8));
            Arrow arrow = new Arrow(level, from.f_82479_, from.f_82480_, from.f_82481_);
            arrow.m_20334_(0.0, 0.0, 1.2);
            level.m_7967_(arrow);

            h.m_177425_().m_177552_(() -> h.m_246336_(burstAt[0] >= 0, "Not burst yet"))
                    .m_177562_(() -> {
                        // The first keg must be gone, and the zombie must have lost 12 to 16.5
                        // health.
                        h.m_246336_(!FortTestKit.kegAt(h, first) && lost[0] >= 12.0F && lost[0] <= 16.5F,
                                "The burst: keg removed " + !FortTestKit.kegAt(h, first)
                                        + ", the zombie lost " + lost[0]);
                        // The near keg must already be lit when the first one bursts, which shows
                        // it started a fuse rather than bursting in the same tick.
                        h.m_246336_(nearAlive[0], "The near keg did not wait for its fuse");
                        h.m_246336_(player.m_21223_() == player.m_21233_(), "The player was hurt");
                    })
                    .m_177546_(2, () ->
                            h.m_246336_(!zombie.m_6084_() || zombie.m_20182_().m_82554_(start) >= 0.5,
                                    "Not thrown: moved " + zombie.m_20182_().m_82554_(start)))
                    .m_177552_(() -> h.m_246336_(!FortTestKit.kegAt(h, near), "The near keg is still there"))
                    .m_177562_(() -> {
                        // Once the near keg disappears, its burst must fall 2 to 6 ticks after the
                        // first one, with testBursts at 2. For example, a first burst at tick 100
                        // and the near keg gone at tick 104 give an after value of 4.
                        long after = level.m_46467_() - burstAt[0];
                        h.m_246336_(after >= 2 && after <= 6 && KegBlast.testBursts == 2,
                                "The near keg burst " + after + " ticks later (bursts "
                                        + KegBlast.testBursts + ")");
                    })
                    // The far keg is untouched and no other block changed.
                    .m_177546_(10, () -> {
                        // Ten ticks later the far keg must still stand unlit, and the burst count
                        // must still be 2.
                        h.m_246336_(FortTestKit.kegAt(h, far) && !FortTestKit.kegLit(h, far)
                                        && KegBlast.testBursts == 2, "The far keg: there "
                                + FortTestKit.kegAt(h, far) + ", lit " + FortTestKit.kegLit(h, far));
                        Map<BlockPos, BlockState> now = blocks(h);
                        List<BlockPos> changed = new ArrayList<>();
                        before.forEach((p, s) -> {
                            // States are compared by reference, which works because each block
                            // state is a shared instance. The cells of the two burst kegs are
                            // skipped, and any other change is reported relative to the origin.
                            if (now.get(p) != s && !p.equals(first) && !p.equals(near)) {
                                changed.add(p.m_121996_(h.m_177449_(BlockPos.f_121853_)));
                            }
                        });
                        h.m_246336_(changed.isEmpty(), "Blocks changed: " + changed);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /**
     * A powder keg draws no zombie. It is crafted from a barrel and gunpowder, a creative break does not
     * burst it, and a small fireball does.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_keg_bait", m_177042_ = 400)
    public static void kegIsNoBait(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The keg stands at (8.5, 8.5), and the zombie spawns 2 blocks west of it.
            BlockPos keg = FortTestKit.keg(h, new Vec3(8.5, 2.0, 8.5));
            Zombie zombie = h.m_177173_(EntityType.f_20501_, new Vec3(6.5, 2.0, 8.5));
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            boolean[] baited = {false};
            // baited is set if the living zombie has a target on any tick of the first 200.
            h.m_177423_(() -> {
                if (zombie.m_6084_() && zombie.m_5448_() != null) {
                    baited[0] = true;
                }
            });
            BlockPos[] second = new BlockPos[1];
            h.m_177425_().m_177546_(200, () -> {
                h.m_246336_(FortTestKit.kegAt(h, keg) && !FortTestKit.kegLit(h, keg)
                                && KegBlast.testBursts == 0 && !baited[0], "The keg: "
                        + FortTestKit.kegAt(h, keg) + ", bursts " + KegBlast.testBursts
                        + ", baited " + baited[0]);
                // The zombie is removed before crafting, so it plays no part in the later steps.
                zombie.m_146870_();

                ServerPlayer player = ZenroVelTests.realPlayer(h, 4, 4);
                ItemStack b = new ItemStack(Items.f_42768_);
                ItemStack g = new ItemStack(Items.f_42403_);
                // The grid is read row by row: the top row is g, b, g, the middle row has g in its
                // centre, and the rest is empty. Per the message, a barrel and three gunpowder
                // must make one keg that stacks to 16.
                ItemStack made = SiegeTestKit.craft(level, player,
                        List.of(g, b, g, ItemStack.f_41583_, g, ItemStack.f_41583_, ItemStack.f_41583_,
                                ItemStack.f_41583_, ItemStack.f_41583_));
                h.m_246336_(made.m_150930_(ModItems.POWDER_KEG.get()) && made.m_41613_() == 1
                        && made.m_41741_() == 16, "A barrel and 3 gunpowder make " + made);

                // The creative flag is on only for the break, and it is cleared afterwards so
                // later steps see a normal player.
                player.m_150110_().f_35937_ = true;
                // The two calls break the keg as the player; it must be gone with testBursts still
                // at 0.
                level.m_8055_(keg).m_60686_(level, keg, player);
                level.m_46953_(keg, false, player);
                h.m_246336_(!FortTestKit.kegAt(h, keg) && KegBlast.testBursts == 0,
                        "A creative break: removed " + !FortTestKit.kegAt(h, keg)
                                + ", bursts " + KegBlast.testBursts);
                player.m_150110_().f_35937_ = false;
                ZenroVelTests.leave(h, player);
            }).m_177562_(() -> {
                // A second keg, hit by a small fireball.
                second[0] = FortTestKit.keg(h, new Vec3(8.5, 2.0, 8.5));
                // The fireball starts at z 6.0, 2.5 blocks short of the second keg at z 8.5, and
                // moves +z. The final wait lasts until that keg is gone and testBursts reads 1.
                Vec3 from = h.m_177227_(new Vec3(8.5, 2.45, 6.0));
                SmallFireball fireball = new SmallFireball(level, from.f_82479_, from.f_82480_,
                        from.f_82481_, 0.0, 0.0, 1.0);
                level.m_7967_(fireball);
            }).m_177552_(() -> h.m_246336_(!FortTestKit.kegAt(h, second[0]) && KegBlast.testBursts == 1, "The fire charge: removed "
                            + !FortTestKit.kegAt(h, second[0]) + ", bursts " + KegBlast.testBursts))
                    .m_177543_();
        });
    }

    /**
     * Returns false when the cell no longer holds a WatchFireBlock, for example after it was
     * picked up; otherwise it checks WatchFireBlock.lightOf for exactly 15.
     */
    private static boolean lit15(GameTestHelper h, WatchFireBlockEntity fire) {
        BlockState state = h.m_177100_().m_8055_(fire.m_58899_());
        return state.m_60734_() instanceof WatchFireBlock && WatchFireBlock.lightOf(state) == 15;
    }
}
