/*
 * Game tests for the netherite ballista, each using the ARENA setting and the shared setup, with
 * every check run only after ZenroVelTests reports the area loaded. They cover the gunner sight
 * recipe, the smithing upgrade and its config gate, placing, spacing, breaking and drops, a lava
 * pool test for the item, double-size racks and the halved reload, faster and harder bolts, and a
 * front shield against arrows. Each test builds its own ballistas, players and targets through
 * SiegeTestKit, ZenroVelTests and HunterTestKit, drives them directly, and checks results through
 * the helper with messages that print the measured values. Each test removes the players it added.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.Fletchers;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BallistaMenu;
import com.zenrovel.hunter.HuntersCondition;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NetheriteTests {

    /**
     * Every test's annotation names this value, so all five share one layout, and the block
     * coordinates used in the tests are relative to it.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first, before waiting for the world to load: the common ZenroVelTests
     * setup, then the SiegeTestKit step for this group.
     */
    static void setup(GameTestHelper helper) {
        ZenroVelTests.setup(helper);
        SiegeTestKit.on198(helper);
    }

    /**
     * Replaces whatever the player holds in the main hand with one netherite ballista item and
     * uses it on the UP face of ground, at a hit point moved half a block along UP. The return
     * value is whether the use reported success, which the tests read as placed or refused.
     */
    private static boolean place(ServerPlayer player, BlockPos ground) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETHERITE_BALLISTA.get()));
        return player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(ground).m_231075_(Direction.UP, 0.5),
                        Direction.UP, ground, false))).m_19077_();
    }

    /**
     * The box runs from the test origin to relative (16, 10, 16). The same predicate that the
     * tests print as "alive" filters it, so broken ballistas drop out of the list.
     */
    private static List<NetheriteBallista> netherite(GameTestHelper helper) {
        AABB box = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(16, 10, 16)));
        return helper.m_177100_().m_6443_(NetheriteBallista.class, box, Entity::m_6084_);
    }

    /**
     * Passes the damage to CombatRules with two values read from the zombie itself. The expected
     * losses in the bolt test then follow that zombie's own protection and do not assume none.
     */
    private static float afterArmour(LivingEntity zombie, float damage) {
        return CombatRules.m_19272_(damage, zombie.m_21230_(),
                (float) zombie.m_21133_(Attributes.f_22285_));
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_neth_recipe", m_177042_ = 100)
    public static void gunnerSightRecipeAndUpgrade(GameTestHelper helper) {
        setup(helper);
        // Every check below runs inside this callback, so nothing is asserted before the area is
        // ready.
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 7, 7);

            // Six ingredients for a 3x3 grid, laid out row by row below as r g r, d s d, i n i.
            // The same stack objects fill several positions and are reused across several crafts.
            ItemStack r = new ItemStack(Items.f_42451_);
            ItemStack g = new ItemStack(Items.f_151056_);
            ItemStack d = new ItemStack(Items.f_42415_);
            ItemStack s = new ItemStack(Items.f_151059_);
            ItemStack i = new ItemStack(Items.f_42522_);
            ItemStack n = new ItemStack(Items.f_42418_);
            // The nine stacks must make exactly one gunner sight, not a stack of them.
            ItemStack sight = SiegeTestKit.craft(level, player,
                    List.of(r, g, r,  d, s, d,  i, n, i));
            helper.m_246336_(sight.m_150930_(ModItems.GUNNER_SIGHT.get()) && sight.m_41613_() == 1,
                    "The nine items make " + sight);

            // The same grid with the n position swapped for another item. The message names it an
            // iron ingot, and the result must no longer be the sight.
            ItemStack iron = SiegeTestKit.craft(level, player,
                    List.of(r, g, r,  d, s, d,  i, new ItemStack(Items.f_42416_), i));
            helper.m_246336_(!iron.m_150930_(ModItems.GUNNER_SIGHT.get()),
                    "An iron ingot for the netherite one makes " + iron);

            // The centre position left as the empty stack, which the message calls no spyglass,
            // must also fail.
            ItemStack noSpyglass = SiegeTestKit.craft(level, player,
                    List.of(r, g, r,  d, ItemStack.f_41583_, d,  i, n, i));
            helper.m_246336_(!noSpyglass.m_150930_(ModItems.GUNNER_SIGHT.get()),
                    "No spyglass makes " + noSpyglass);

            // The container holds template, ballista and sight in that order, matching the three
            // slots that the recipe's per-slot checks below are asked about.
            ItemStack template = new ItemStack(Items.f_265918_);
            SimpleContainer slots = new SimpleContainer(template.m_41777_(),
                    new ItemStack(ModItems.BALLISTA.get()), new ItemStack(ModItems.GUNNER_SIGHT.get()));
            // The recipe manager is asked for a smithing recipe matching the container. Anything
            // found must be a SmithingTransformRecipe, because the result below is built from it.
            Optional<SmithingRecipe> upgrade = level.m_7465_()
                    .m_44015_(RecipeType.f_44113_, slots, level);
            helper.m_246336_(upgrade.isPresent() && upgrade.get() instanceof SmithingTransformRecipe,
                    "The template, a ballista and the sight match no vanilla smithing recipe");
            // If no recipe matched, upgrade.get() would throw here. The check just above fails the
            // test first, which stops the callback.
            ItemStack made = upgrade.get().m_5874_(slots, level.m_9598_());
            helper.m_246336_(made.m_150930_(ModItems.NETHERITE_BALLISTA.get()) && made.m_41613_() == 1,
                    "The upgrade made " + made);
            // Each part must also pass the recipe's own test for its slot, so a smithing table
            // accepts it there and not only the recipe lookup.
            helper.m_246336_(upgrade.get().m_266166_(template)
                            && upgrade.get().m_266343_(new ItemStack(ModItems.BALLISTA.get()))
                            && upgrade.get().m_266253_(new ItemStack(ModItems.GUNNER_SIGHT.get())),
                    "The table's slots do not take the parts");

            // Two near misses must find no smithing recipe at all: a diamond in place of the
            // sight, and the empty stack in place of the template.
            SimpleContainer diamonds = new SimpleContainer(template.m_41777_(),
                    new ItemStack(ModItems.BALLISTA.get()), new ItemStack(Items.f_42415_));
            helper.m_246336_(level.m_7465_().m_44015_(RecipeType.f_44113_, diamonds, level).isEmpty(),
                    "A diamond for the sight upgrades the ballista");
            SimpleContainer bare = new SimpleContainer(ItemStack.f_41583_,
                    new ItemStack(ModItems.BALLISTA.get()), new ItemStack(ModItems.GUNNER_SIGHT.get()));
            helper.m_246336_(level.m_7465_().m_44015_(RecipeType.f_44113_, bare, level).isEmpty(),
                    "The upgrade needs no template");

            // The recipe condition keyed "netheriteBallista" must pass, and SZConfig must report
            // the switch on, when no test override is set; the message treats this as the default.
            HuntersCondition gate = new HuntersCondition("netheriteBallista");
            helper.m_246336_(gate.test(ICondition.IContext.EMPTY)
                            && SZConfig.huntersNetheriteBallista(),
                    "hunters.netheriteBallista is off by default");
            // Forcing the static test override to false must make the same condition fail, which
            // proves the recipes follow the switch.
            SZConfig.testHunters = false;
            helper.m_246336_(!gate.test(ICondition.IContext.EMPTY),
                    "The switch off does not switch the recipes off");
            // Put back to null before finishing, so the forced value does not stay set for tests
            // that run after this one.
            SZConfig.testHunters = null;

            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    // --- the place ----------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_neth_place", m_177042_ = 200)
    public static void netheriteBallistaPlacesAndBreaks(GameTestHelper helper) {
        // Places a netherite ballista and checks its spacing, fire checks and pick result. It then
        // breaks it by hits and counts the drops, checks that a creative hit drops nothing, and
        // leaves both ballista items in lava for 100 ticks.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 2, 2);

            // SiegeTestKit.wall builds a wall at relative (4, 3, 7) and returns its top. Placing
            // on it must succeed and put exactly one entity one block above that top.
            BlockPos top = SiegeTestKit.wall(helper, 4, 3, 7);
            helper.m_246336_(place(player, top), "The netherite ballista did not go on a wall top");
            List<NetheriteBallista> ballistas = netherite(helper);
            helper.m_246336_(ballistas.size() == 1 && ballistas.get(0).m_20183_().equals(top.m_7494_()),
                    "Netherite ballistas placed: " + ballistas);
            // The placement must use up the survival player's item, leaving the main hand empty.
            helper.m_246336_(player.m_21205_().m_41619_(), "A survival player keeps the netherite ballista");
            // The wall at x 5 sits right beside the first one, so placing there must be refused.
            // This enforces a minimum gap between netherite ballistas.
            helper.m_246336_(!place(player, SiegeTestKit.wall(helper, 5, 3, 7)),
                    "A netherite ballista went right next to another");

            NetheriteBallista ballista = ballistas.get(0);
            // Three checks that the message groups as fire-proofing: the entity's own flag, plus
            // immunity to two damage sources taken from the level's source list.
            helper.m_246336_(ballista.m_5825_()
                            && ballista.m_6673_(level.m_269111_().m_269233_())
                            && ballista.m_6673_(level.m_269111_().m_269387_()),
                    "The netherite ballista is not fire-proof");
            // Picking the entity must give the netherite item, not the ordinary ballista item.
            helper.m_246336_(ballista.m_142340_().m_150930_(ModItems.NETHERITE_BALLISTA.get()),
                    "Its pick result: " + ballista.m_142340_());

            // Both racks are filled before breaking: 20 heavy bolts in rack 0 and 3 crystal bolts
            // in rack 1. The drop count can then show that both racks spill.
            ballista.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 20));
            ballista.setRack(1, new ItemStack(ModItems.CRYSTAL_BOLT.get(), 3));
            // Four player hits of 1 each must leave it standing with hits() at 4, and the fifth
            // must break it. A survival player therefore needs exactly five hits.
            for (int hit = 0; hit < 4; hit++) {
                ballista.m_6469_(level.m_269111_().m_269075_(player), 1f);
            }
            helper.m_246336_(ballista.m_6084_() && ballista.hits() == 4,
                    "Four hits broke it, or did not count: " + ballista.hits());
            ballista.m_6469_(level.m_269111_().m_269075_(player), 1f);
            helper.m_246336_(!ballista.m_6084_(), "Five hits did not break it");

            // The break must drop one ballista item and every bolt from both racks, 20 heavy and 3
            // crystal, as counted by HunterTestKit.dropped over the area.
            int drops = HunterTestKit.dropped(helper, ModItems.NETHERITE_BALLISTA.get());
            int heavy = HunterTestKit.dropped(helper, ModItems.HEAVY_BOLT.get());
            int crystals = HunterTestKit.dropped(helper, ModItems.CRYSTAL_BOLT.get());
            helper.m_246336_(drops == 1 && heavy == 20 && crystals == 3,
                    "Dropped: " + drops + " ballistas, " + heavy + " heavy, " + crystals + " crystal");

            // No dropped item entity may hold more than its own maximum stack size, so the rack
            // contents must come out split into legal stacks.
            AABB arena = new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(16, 10, 16)));
            helper.m_246336_(level.m_6443_(ItemEntity.class, arena,
                            drop -> drop.m_32055_().m_41613_() > drop.m_32055_().m_41741_()).isEmpty(),
                    "An oversized stack dropped");
            // All item entities in the arena are removed, so the creative break below is counted
            // from zero.
            level.m_45976_(ItemEntity.class, arena).forEach(Entity::m_146870_);

            // A second player with the ability flag that the message calls creative. One hit from
            // them must remove the new ballista and drop no ballista item.
            ServerPlayer master = ZenroVelTests.realPlayer(helper, 12, 2);
            master.m_150110_().f_35937_ = true;
            NetheriteBallista struck = SiegeTestKit.ballista(helper, ModEntities.NETHERITE_BALLISTA.get(),
                    10, 3, 7, 0f);
            struck.m_6469_(level.m_269111_().m_269075_(master), 1f);
            helper.m_246336_(!struck.m_6084_()
                            && HunterTestKit.dropped(helper, ModItems.NETHERITE_BALLISTA.get()) == 0,
                    "A creative hit: alive " + struck.m_6084_() + ", dropped "
                            + HunterTestKit.dropped(helper, ModItems.NETHERITE_BALLISTA.get()));

            // Two identical pools at relative (4, 2, 12) and (10, 2, 12). Each is boxed by a block
            // on all four horizontal sides, two layers high, with the centre set to a fluid block
            // that the messages call lava. Only the item differs between the two pools.
            BlockPos[] pools = new BlockPos[] { new BlockPos(4, 2, 12), new BlockPos(10, 2, 12) };
            for (BlockPos pool : pools) {
                for (Direction sides : Direction.Plane.HORIZONTAL) {
                    for (int depth = 0; depth < 2; depth++) {
                        level.m_46597_(helper.m_177449_(pool.m_121945_(sides).m_6630_(depth)), Blocks.f_50069_.m_49966_());
                    }
                }
                level.m_46597_(helper.m_177449_(pool), Blocks.f_49991_.m_49966_());
            }
            // Each spawn point is 0.3 above the vector made from its pool position, turned into
            // absolute coordinates through the helper.
            Vec3 netherPool = helper.m_177227_(Vec3.m_82539_(pools[0]).m_82520_(0, 0.3, 0));
            Vec3 ordinaryPool = helper.m_177227_(Vec3.m_82539_(pools[1]).m_82520_(0, 0.3, 0));
            ItemEntity netheriteItem = new ItemEntity(level, netherPool.f_82479_, netherPool.f_82480_, netherPool.f_82481_,
                    new ItemStack(ModItems.NETHERITE_BALLISTA.get()));
            ItemEntity ordinaryItem = new ItemEntity(level, ordinaryPool.f_82479_, ordinaryPool.f_82480_, ordinaryPool.f_82481_,
                    new ItemStack(ModItems.BALLISTA.get()));
            netheriteItem.m_20256_(Vec3.f_82478_);
            ordinaryItem.m_20256_(Vec3.f_82478_);
            level.m_7967_(netheriteItem);
            level.m_7967_(ordinaryItem);
            // After 100 ticks the netherite item must still be alive and not burning, while the
            // ordinary one must be gone. The second check proves the pool really destroys items,
            // which is what gives the first one meaning.
            helper.m_177306_(100, () -> {
                helper.m_246336_(netheriteItem.m_6084_() && !netheriteItem.m_6060_(),
                        "The netherite ballista's item burnt in lava");
                helper.m_246336_(!ordinaryItem.m_6084_(),
                        "The ordinary ballista's item did not burn in the same lava (the pool is no pool)");
                // The pool centres are overwritten before the test ends.
                for (BlockPos pool : pools) {
                    level.m_46597_(helper.m_177449_(pool), Blocks.f_50016_.m_49966_());
                }
                ZenroVelTests.leave(helper, player);
                ZenroVelTests.leave(helper, master);
                helper.m_177412_();
            });
        });
    }

    // --- the racks ----------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_neth_racks", m_177042_ = 100)
    public static void netheriteRacksHoldTwiceAndReloadFaster(GameTestHelper helper) {
        // Compares a netherite and an ordinary ballista: rack capacity, loading, crystal bolt
        // acceptance, reload after a shot, the menu's split of a 32-bolt rack into 16-item halves,
        // and the room that fletchers see.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 7, 2);
            NetheriteBallista netherite = SiegeTestKit.ballista(helper, ModEntities.NETHERITE_BALLISTA.get(),
                    4, 2, 7, 0f);
            Ballista ordinary = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(),
                    11, 2, 7, 0f);
            // Netherite racks hold 32, twice the ordinary 16.
            helper.m_246336_(netherite.rackSize() == 32 && ordinary.rackSize() == 16,
                    "Rack sizes: netherite " + netherite.rackSize() + ", ordinary " + ordinary.rackSize());

            // Each ballista is offered 40 heavy bolts in at most three stacks of up to 16, and the
            // amount accepted is counted as before minus after. Netherite takes 16, 16 and 8,
            // ending at 32. Ordinary takes 16 and then nothing twice, ending at 16.
            int[] put = new int[2];
            Ballista[] all = new Ballista[] { netherite, ordinary };
            for (int which = 0; which < 2; which++) {
                int left = 40;
                ItemStack two = null;
                for (int loads = 0; loads < 3 && left > 0; loads++) {
                    two = new ItemStack(ModItems.HEAVY_BOLT.get(), Math.min(16, left));
                    int before = two.m_41613_();
                    all[which].load(player, 0, two);
                    left -= before - two.m_41613_();
                }
                put[which] = all[which].rack(0).m_41613_();
            }
            helper.m_246336_(put[0] == 32 && put[1] == 16,
                    "40 heavy bolts loaded: netherite " + put[0] + ", ordinary " + put[1]);

            // Rack 1 is the crystal rack. The ordinary ballista must reject crystal bolts through
            // both accepts and load, leaving its rack 1 empty.
            ItemStack crystal = new ItemStack(ModItems.CRYSTAL_BOLT.get(), 5);
            helper.m_246336_(!ordinary.accepts(crystal, 1)
                            && !ordinary.load(player, 1, crystal.m_41777_())
                            && ordinary.rack(1).m_41619_(),
                    "The ordinary ballista took crystal bolts: " + ordinary.rack(1));
            // The netherite ballista must take all five crystal bolts into rack 1.
            helper.m_246336_(netherite.load(player, 1, crystal)
                            && netherite.rack(1).m_150930_(ModItems.CRYSTAL_BOLT.get())
                            && netherite.rack(1).m_41613_() == 5,
                    "The netherite ballista refused crystal bolts: " + netherite.rack(1));
            // Fletchers must see no room in rack 0, which is full at 32, and none in the crystal
            // rack either, even though it holds only 5.
            helper.m_246336_(Fletchers.rackRoom(netherite, 0) == 0 && Fletchers.rackRoom(netherite, 1) == 0,
                    "The fletcher's room in full and crystal racks: " + Fletchers.rackRoom(netherite, 0)
                            + ", " + Fletchers.rackRoom(netherite, 1));

            // With the reload override at 80, one shot must leave the ordinary ballista at 80 and
            // the netherite one at half that, 40, with reloadOf reporting the same 40.
            SZConfig.testBallistaReload = 80;
            helper.m_246336_(netherite.fire(player) != null
                            && netherite.reload() == 40 && netherite.reloadOf() == 40,
                    "The netherite reload after a shot: " + netherite.reload());
            helper.m_246336_(ordinary.fire(player) != null && ordinary.reload() == 80,
                    "The ordinary reload after a shot: " + ordinary.reload());
            // The shot must take one heavy bolt: 32 - 1 = 31.
            helper.m_246336_(netherite.rack(0).m_41613_() == 31,
                    "The shot did not take a bolt: " + netherite.rack(0));

            // A menu on the netherite ballista shows four rack slots and one on the ordinary
            // ballista shows two. Each netherite rack appears as two halves.
            BallistaMenu menu = new BallistaMenu(1, player.m_150109_(), netherite);
            helper.m_246336_(menu.rackSlots() == 4 && new BallistaMenu(2, player.m_150109_(), ordinary).rackSlots() == 2,
                    "Rack slots: netherite " + menu.rackSlots());
            // Rack 0 at 31 must show as 16 and 15, and rack 1 at 5 crystal bolts as 5 and 0. A
            // half fills to 16 before the second half starts.
            int[] shown = new int[4];
            for (int slot = 0; slot < 4; slot++) {
                shown[slot] = menu.f_38839_.get(slot).m_7993_().m_41613_();
            }
            helper.m_246336_(shown[0] == 16 && shown[1] == 15 && shown[2] == 5 && shown[3] == 0,
                    "The halves show " + shown[0] + ", " + shown[1] + ", " + shown[2] + ", " + shown[3]);
            // The second crystal half must refuse heavy bolts but take crystal ones, and the first
            // heavy half must refuse an unrelated vanilla item.
            helper.m_246336_(!menu.f_38839_.get(3).m_5857_(new ItemStack(ModItems.HEAVY_BOLT.get()))
                            && menu.f_38839_.get(3).m_5857_(new ItemStack(ModItems.CRYSTAL_BOLT.get()))
                            && !menu.f_38839_.get(0).m_5857_(new ItemStack(Items.f_42412_)),
                    "A half takes the wrong things");

            // After the inventory call, moving menu slot 0 out must take that half's 16 bolts: the
            // rack goes from 31 to 15 and the inventory holds 16.
            player.m_150109_().m_6211_();
            menu.m_7648_(player, 0);
            helper.m_246336_(netherite.rack(0).m_41613_() == 15
                            && player.m_150109_().m_18947_(ModItems.HEAVY_BOLT.get()) == 16,
                    "Taking a half: rack " + netherite.rack(0) + ", inventory "
                            + player.m_150109_().m_18947_(ModItems.HEAVY_BOLT.get()));
            // Finds the inventory slot holding the moved bolts. If several slots hold them, the
            // last match wins.
            int bag = -1;
            for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
                if (player.m_150109_().f_35974_.get(slot).m_150930_(ModItems.HEAVY_BOLT.get())) {
                    bag = slot;
                }
            }
            // The screen's own mapping: the hotbar lands after the bag.
            int shownSlot = bag < 9 ? menu.rackSlots() + 27 + bag : menu.rackSlots() + bag - 9;
            // With four rack slots, bolts in hotbar slot 0 map to 4 + 27 + 0 = 31, and bolts in
            // bag slot 9 map to 4 + 9 - 9 = 4. Moving them back must refill rack 0 to 31 and leave
            // no heavy bolts in the inventory.
            menu.m_7648_(player, shownSlot);
            helper.m_246336_(netherite.rack(0).m_41613_() == 31
                            && player.m_150109_().m_18947_(ModItems.HEAVY_BOLT.get()) == 0,
                    "Putting them back: rack " + netherite.rack(0));
            // No half may ever show more than 16, whatever its rack holds.
            for (int slot = 0; slot < 4; slot++) {
                helper.m_246336_(menu.f_38839_.get(slot).m_7993_().m_41613_() <= 16,
                        "A half holds " + menu.f_38839_.get(slot).m_7993_());
            }

            // An empty rack gives fletchers its whole capacity: 32 for the netherite rack 0, and
            // 16 for the ordinary ballista's still-empty rack 1.
            netherite.setRack(0, ItemStack.f_41583_);
            helper.m_246336_(Fletchers.rackRoom(netherite, 0) == 32 && Fletchers.rackRoom(ordinary, 1) == 16,
                    "The fletcher's room in an empty rack: netherite " + Fletchers.rackRoom(netherite, 0)
                            + ", ordinary " + Fletchers.rackRoom(ordinary, 1));
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    // --- the bolts ----------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_neth_damage", m_177042_ = 120)
    public static void netheriteBoltsHitHarderAndFlyFaster(GameTestHelper helper) {
        // Fires four ballistas once each and checks launch speed and damage factor. Twenty ticks
        // later it compares each zombie's lost health with an armour-reduced expectation.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 1, 1);
            // Indexes 0 and 2 are ordinary, 1 and 3 netherite. The first two get heavy bolts and
            // the last two explosive ones, matching the order of the expected losses below.
            Ballista[] guns = new Ballista[] {
                    SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 3, 2, 1, 0f),
                    SiegeTestKit.ballista(helper, ModEntities.NETHERITE_BALLISTA.get(), 9, 2, 1, 0f),
                    SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(), 6, 2, 1, 0f),
                    SiegeTestKit.ballista(helper, ModEntities.NETHERITE_BALLISTA.get(), 12, 2, 1, 0f)
            };

            // Each zombie stands at its gun's x plus 0.5, with 300 as the value that losses are
            // measured from. The explosive targets stand further off, at z 10.5 against 6.5.
            Zombie[] targets = new Zombie[4];
            targets[0] = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(3.5, 2, 6.5), 300f);
            targets[1] = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(9.5, 2, 6.5), 300f);
            targets[2] = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(6.5, 2, 10.5), 300f);
            targets[3] = SiegeTestKit.still(helper, EntityType.f_20501_, new Vec3(12.5, 2, 10.5), 300f);

            // Each gun gets two bolts of its kind and is fired once by the player. A null bolt
            // means the gun did not fire.
            List<BallistaBolt> hurled = new ArrayList<>();
            for (int gun = 0; gun < 4; gun++) {
                guns[gun].setRack(0, new ItemStack(gun < 2 ? ModItems.HEAVY_BOLT.get()
                        : ModItems.EXPLOSIVE_BOLT.get(), 2));
                BallistaBolt bolt = guns[gun].fire(player);
                helper.m_246336_(bolt != null, "Ballista " + gun + " did not fire");
                hurled.add(bolt);
            }
            // Launch speed is the length of each bolt's motion: 3.5 for ordinary and 5.0 for
            // netherite within 0.01. The mult factor must be 1 and 1.4.
            double ordinarySpeed = hurled.get(0).m_20184_().m_82553_();
            double netheriteSpeed = hurled.get(1).m_20184_().m_82553_();
            helper.m_246336_(Math.abs(ordinarySpeed - 3.5) < 0.01
                            && Math.abs(netheriteSpeed - 5.0) < 0.01,
                    "The bolts leave at " + ordinarySpeed + " and " + netheriteSpeed);
            helper.m_246336_(hurled.get(0).mult() == 1f
                            && Math.abs(hurled.get(1).mult() - 1.4f) < 1e-4f,
                    "Damage factors: " + hurled.get(0).mult() + ", " + hurled.get(1).mult());

            // Expected losses apply the armour reduction to the configured heavy damage, times 1.4
            // for netherite. Explosive targets add the configured blast damage, also times 1.4 for
            // netherite, with each part reduced on its own. Example: heavy damage 10 on a target
            // with zero armour gives 10 ordinary and 14 netherite.
            helper.m_177306_(20, () -> {
                float heavy = SZConfig.huntersBallistaDamage();
                float blast = SZConfig.huntersBallistaBlast();
                float[] perfect = new float[] {
                        afterArmour(targets[0], heavy),
                        afterArmour(targets[1], heavy * 1.4f),
                        afterArmour(targets[2], heavy) + afterArmour(targets[2], blast),
                        afterArmour(targets[3], heavy * 1.4f) + afterArmour(targets[3], blast * 1.4f)
                };
                // All four readings go into one message first, so any failing target prints the
                // whole table of lost against wanted health.
                StringBuilder read = new StringBuilder();
                for (int t = 0; t < 4; t++) {
                    read.append(String.format(" %.2f/%.2f", 300f - targets[t].m_21223_(), perfect[t]));
                }
                for (int t = 0; t < 4; t++) {
                    // Each target may be off by less than 0.3.
                    helper.m_246336_(Math.abs((300f - targets[t].m_21223_()) - perfect[t]) < 0.3f,
                            "Lost/wanted (ordinary heavy, netherite heavy, ordinary explosive, netherite explosive):" + read);
                }
                ZenroVelTests.leave(helper, player);
                helper.m_177412_();
            });
        });
    }

    // --- the shield ---------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_198_neth_shield", m_177042_ = 120)
    public static void frontShieldStopsArrowsAndVolleys(GameTestHelper helper) {
        // Seats a player on each ballista and fires arrows at them from chosen directions. Front
        // and plunging arrows must be turned away from the netherite rider and counted in
        // NetheriteBallista.testDeflected. The arrow from behind, and the arrow at the ordinary
        // rider, must hurt.
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            NetheriteBallista netherite = SiegeTestKit.ballista(helper, ModEntities.NETHERITE_BALLISTA.get(),
                    4, 2, 7, 0f);
            Ballista ordinary = SiegeTestKit.ballista(helper, ModEntities.BALLISTA.get(),
                    11, 2, 7, 0f);
            ServerPlayer netheriteRider = ZenroVelTests.vulnerablePlayer(helper, 4, 3);
            ServerPlayer ordinaryRider = ZenroVelTests.vulnerablePlayer(helper, 11, 3);
            SiegeTestKit.seat(helper, netheriteRider, netherite);
            SiegeTestKit.seat(helper, ordinaryRider, ordinary);

            // position + travel direction, five blocks upwind
            BiFunction<ServerPlayer, Vec3, Arrow> arrow = (rider, drive) -> {
                // The arrow starts five blocks back along the normalised drive from the rider's
                // eye position, then is launched along drive with the arguments 2f and 0f.
                Vec3 eyes = rider.m_146892_();
                Vec3 mouth = eyes.m_82546_(drive.m_82541_().m_82490_(5));
                Arrow shot = new Arrow(level, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_);
                shot.m_6686_(drive.f_82479_, drive.f_82480_, drive.f_82481_, 2f, 0f);
                level.m_7967_(shot);
                return shot;
            };

            // Three drives: level toward negative z, the same dipped 55 degrees, and toward
            // positive z. The plunging vector is (0, -sin 55°, -cos 55°), about (0, -0.819,
            // -0.574), already of unit length. The messages treat negative z as the front.
            Vec3 straightOn = new Vec3(0, 0, -1);
            double dip = Math.toRadians(55);
            Vec3 plunging = new Vec3(0, -Math.sin(dip), -Math.cos(dip));
            Vec3 fromBehind = new Vec3(0, 0, 1);

            // The steps are separated by waits of 3 and then 10 ticks, so each arrow has landed
            // before its check runs. The deflection count must rise by one for each front arrow.
            helper.m_177425_().m_177544_(3)
                    .m_177562_(() -> arrow.apply(netheriteRider, straightOn))
                    .m_177544_(10)
                    .m_177562_(() -> {
                        // Front arrow: the rider is at full health and one deflection is counted.
                        helper.m_246336_(netheriteRider.m_21223_() == netheriteRider.m_21233_()
                                        && NetheriteBallista.testDeflected == 1,
                                "An arrow from the front: health " + netheriteRider.m_21223_()
                                        + ", deflected " + NetheriteBallista.testDeflected);
                        arrow.apply(netheriteRider, plunging);
                    })
                    .m_177544_(10)
                    .m_177562_(() -> {
                        // The arrow dipping 55 degrees still counts as front: full health and two
                        // deflections.
                        helper.m_246336_(netheriteRider.m_21223_() == netheriteRider.m_21233_()
                                        && NetheriteBallista.testDeflected == 2,
                                "An arrow dropping at 55° from the front: health " + netheriteRider.m_21223_()
                                        + ", deflected " + NetheriteBallista.testDeflected);
                        arrow.apply(netheriteRider, fromBehind);
                        arrow.apply(ordinaryRider, straightOn);
                    })
                    .m_177544_(10)
                    .m_177562_(() -> {
                        // From behind, the netherite rider is hurt and the count stays at 2. The
                        // ordinary rider, hit from the front, is hurt too, so the shield belongs
                        // to the netherite ballista alone.
                        helper.m_246336_(netheriteRider.m_21223_() < netheriteRider.m_21233_()
                                        && NetheriteBallista.testDeflected == 2,
                                "An arrow from behind: health " + netheriteRider.m_21223_()
                                        + ", deflected " + NetheriteBallista.testDeflected);
                        helper.m_246336_(ordinaryRider.m_21223_() < ordinaryRider.m_21233_(),
                                "The ordinary ballista's rider was shielded: " + ordinaryRider.m_21223_());
                        // Both riders leave in the last step of the sequence.
                        ZenroVelTests.leave(helper, netheriteRider);
                        ZenroVelTests.leave(helper, ordinaryRider);
                    })
                    .m_177543_();
        });
    }
}
