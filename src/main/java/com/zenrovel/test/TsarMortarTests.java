/*
 * Game tests for the Tsar Mortar entity and its items, run by the Forge game-test framework in the
 * zenrovel namespace. Every test calls setup first. All but the recipe test then run their body
 * through ZenroVelTests.whenLoaded. They build a Tsar Mortar with the tsar helper, drive it with
 * real players, zombies or hired engineers, and check counts, timings and positions against fixed
 * numbers. Several tests write static override fields on SZConfig, or read static counters on
 * Mortar, MortarBlast, TsarMortar and ShakePacket, so those fields are state shared between the
 * code under test and the checks.
 */
package com.zenrovel.test;

import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.ShellKind;
import com.zenrovel.hunter.TsarCrew;
import com.zenrovel.hunter.TsarMortar;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the Tsar Mortar: it places on a 2 x 2, takes nothing
 *  but big shells, needs a crew of three, flies its own arc, bursts
 *  wide, is crewed by engineers and breaks to ten player blows. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class TsarMortarTests {

    /**
     * The structure name every test passes in its GameTest annotation; all seven tests share this
     * one arena.
     */
    private static final String ARENA = "arena";

    /**
     * Every test calls this first. It only delegates to the shared ZenroVelTests.setup, so
     * suite-wide preparation is changed in one place.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Builds a Tsar Mortar from its registered entity type and puts it in the test level at the
     * block the helper resolves from x, 2, z. Callers therefore pass arena cells rather than
     * absolute coordinates. The yaw is handed straight to place, together with a null last
     * argument.
     */
    static TsarMortar tsar(GameTestHelper h, int x, int z, float yaw) {
        // Height 2 is fixed: it is the layer above the arena floor at y 1, which the placement
        // test also hits.
        BlockPos corner = h.m_177449_(new BlockPos(x, 2, z));
        TsarMortar tsar = ModEntities.TSAR_MORTAR.get().m_20615_(h.m_177100_());
        tsar.place(corner.m_123341_(), corner.m_123342_(), corner.m_123343_(), yaw, null);
        h.m_177100_().m_7967_(tsar);
        return tsar;
    }

    /**
     * A stack of n big shells, used for loading, for filling the hopper and for setting racks
     * directly; 8 is one full rack.
     */
    private static ItemStack big(int n) {
        return new ItemStack(ModItems.BIG_SHELL.get(), n);
    }

    /**
     * Totals both racks, so an empty Tsar reads 0 and a full one reads 16 (two racks of 8). Racks
     * 0 and 1 are the only shell storage these tests look at.
     */
    private static int shells(Ballista b) {
        return b.rack(0).m_41613_() + b.rack(1).m_41613_();
    }

    /**
     * Records block states for the 16 x 16 columns from y 1 up to top, in x, y, z order; with top
     * 8 that is 16 * 8 * 16 = 2048 entries. Because the order is fixed, two snapshots compare
     * equal only if every position holds an equal state.
     */
    private static List<BlockState> snapshot(GameTestHelper h, int top) {
        List<BlockState> out = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int y = 1; y <= top; y++) {
                for (int z = 0; z < 16; z++) {
                    out.add(h.m_177100_().m_8055_(
                            h.m_177449_(new BlockPos(x, y, z))));
                }
            }
        }
        return out;
    }

    /** The barrel, the smithing upgrade from the mortar and the big
     *  shell are real recipes, and the hunter gate follows
     *  hunters.tsarMortar. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_recipes", m_177042_ = 100)
    public static void tsarRecipesShowInJei(GameTestHelper h) {
        setup(h);
        ServerLevel level = h.m_177100_();
        // Each failed recipe check adds a line here instead of stopping the test, so one run
        // reports every broken recipe at once, joined with semicolons at the end.
        List<String> problems = new ArrayList<>();

        Recipe<?> barrel = level.m_7465_().m_44043_(
                new ResourceLocation("zenrovel", "tsar_barrel")).orElse(null);
        // The barrel must be a shaped 3 x 3 recipe whose result is the Tsar barrel. An unknown id
        // yields null, which fails the instanceof and is logged as null.
        if (!(barrel instanceof ShapedRecipe shaped)
                || !shaped.m_8043_(level.m_9598_())
                        .m_150930_(ModItems.TSAR_BARREL.get())
                || shaped.m_44220_() != 3 || shaped.m_44221_() != 3) {
            problems.add("tsar_barrel: " + barrel);
        } else {
            // The expected item for each grid cell, in row order with the top row first;
            // ingredient i of the recipe is tested against want[i].
            Item[] want = {
                    Items.f_41913_, Items.f_42418_, Items.f_41913_,
                    Items.f_41869_, Items.f_42770_, Items.f_41869_,
                    Items.f_41999_, Items.f_41999_, Items.f_41999_};
            List<Ingredient> cells = shaped.m_7527_();
            // The loop runs over nine cells because width and height were both checked to be 3
            // above; any other size fails earlier and never reaches this loop.
            for (int i = 0; i < 9; i++) {
                if (!cells.get(i).test(new ItemStack(want[i]))) {
                    problems.add("tsar_barrel's cell " + i + " takes no " + want[i]);
                }
            }
        }

        // The Tsar Mortar is the smithing transform of template + mortar + barrel.
        ResourceLocation id = new ResourceLocation("zenrovel", "tsar_mortar");
        Recipe<?> upgrade = level.m_7465_().m_44043_(id).orElse(null);
        // The recipe is checked by class, by recipe type and by serializer. Each of its three
        // slots is then probed with one item, and the result item is checked last.
        if (!(upgrade instanceof SmithingTransformRecipe transform)
                || upgrade.m_6671_() != RecipeType.f_44113_
                || upgrade.m_7707_() != RecipeSerializer.f_266093_
                || !transform.m_266166_(new ItemStack(Items.f_265918_))
                || !transform.m_266343_(new ItemStack(ModItems.MORTAR.get()))
                || !transform.m_266253_(new ItemStack(ModItems.TSAR_BARREL.get()))
                || !transform.m_8043_(level.m_9598_())
                        .m_150930_(ModItems.TSAR_MORTAR.get())) {
            problems.add("tsar_mortar is not the vanilla smithing transform of "
                    + "template + mortar + barrel: " + upgrade);
        }
        // Looks the recipe up by matching three filled slots, as a smithing table would. Another
        // recipe that matched the same inputs ahead of tsar_mortar would fail here, even though
        // the lookup by id above passed.
        net.minecraft.world.SimpleContainer slots = new net.minecraft.world.SimpleContainer(
                new ItemStack(Items.f_265918_),
                new ItemStack(ModItems.MORTAR.get()),
                new ItemStack(ModItems.TSAR_BARREL.get()));
        java.util.Optional<SmithingRecipe> found = level.m_7465_().m_44015_(
                RecipeType.f_44113_, slots, level);
        if (found.isEmpty() || !found.get().m_6423_().equals(id)
                || !found.get().m_5874_(slots,
                        level.m_9598_()).m_150930_(ModItems.TSAR_MORTAR.get())) {
            problems.add("the smithing table's three slots find "
                    + found.map(Recipe::m_6423_).orElse(null));
        }

        Recipe<?> shell = level.m_7465_().m_44043_(
                new ResourceLocation("zenrovel", "big_shell")).orElse(null);
        // The big shell recipe needs five ingredients: four match one item, one matches another,
        // and the result is a single big shell. Counting matches instead of checking positions
        // fits a shapeless recipe, where order has no meaning.
        if (!(shell instanceof ShapelessRecipe shapeless)
                || shapeless.m_7527_().size() != 5
                || shapeless.m_7527_().stream()
                        .filter(i -> i.test(new ItemStack(Items.f_42403_))).count() != 4
                || shapeless.m_7527_().stream()
                        .filter(i -> i.test(new ItemStack(Items.f_41913_))).count() != 1
                || shapeless.m_8043_(level.m_9598_()).m_41613_() != 1
                || !shapeless.m_8043_(level.m_9598_()).m_150930_(ModItems.BIG_SHELL.get())) {
            problems.add("big_shell: " + shell);
        }

        // The big shell stacks to 8 and reads as the big kind.
        if (new ItemStack(ModItems.BIG_SHELL.get()).m_41741_() != 8
                || ShellKind.of(big(1)) != ShellKind.BIG) {
            // The message reports only the stack limit, but this branch is also taken when
            // ShellKind.of does not read the stack as BIG.
            problems.add("the big shell stacks to "
                    + new ItemStack(ModItems.BIG_SHELL.get()).m_41741_());
        }

        // With no override set, both the recipe condition and the config getter must report the
        // gate as on.
        if (!new com.zenrovel.hunter.HuntersCondition("tsarMortar")
                .test(net.minecraftforge.common.crafting.conditions.ICondition
                        .IContext.EMPTY)
                || !com.zenrovel.SZConfig.huntersTsarMortar()) {
            problems.add("hunters.tsarMortar is off");
        }
        // Forces the hunters override off for a single read, so the condition must now refuse.
        com.zenrovel.SZConfig.testHunters = false;
        boolean off = new com.zenrovel.hunter.HuntersCondition("tsarMortar")
                .test(net.minecraftforge.common.crafting.conditions.ICondition
                        .IContext.EMPTY);
        // Clears the override straight after that read. The result is already held in off, so the
        // check below no longer depends on the override.
        com.zenrovel.SZConfig.testHunters = null;
        if (off) problems.add("the condition does not follow hunters.tsarMortar");

        // Reports every gathered problem in one message; an empty list passes.
        h.m_246336_(problems.isEmpty(), String.join("; ", problems));
        h.m_177412_();
    }

    /** Item-in-hand placement on a 2 x 2: a block over one cell stops
     *  it, it may not go right next to a mortar, and a zombie led at it
     *  neither walks into it nor moves it. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_place", m_177042_ = 300)
    public static void tsarPlacesOnTwoByTwo(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A real player at 8,13 with yaw 180, given one Tsar Mortar item to place by hand.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 8, 13);
            player.m_146922_(180.0F);
            player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.TSAR_MORTAR.get(), 1));

            // The hit lands on the top face of floor cell 8,1,8, aimed at the centre of that face.
            BlockPos floor = h.m_177449_(new BlockPos(8, 1, 8));
            BlockHitResult hit = new BlockHitResult(
                    Vec3.m_82512_(floor).m_231075_(Direction.UP, 0.5),
                    Direction.UP, floor, false);
            h.m_246336_(player.m_21205_().m_41661_(
                    new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_(),
                    "It did not go on the floor");

            // Exactly one live Tsar Mortar must appear in the arena, and the held stack must be
            // used up.
            List<TsarMortar> set = level.m_6443_(TsarMortar.class,
                    FortTestKit.arena(h), Entity::m_6084_);
            h.m_246336_(set.size() == 1 && player.m_21205_().m_41619_(), "Placed: " + set);
            TsarMortar tsar = set.get(0);
            // The expected centre is the point taken from cell 9,2,9, where the cells 8..9 on x
            // and 8..9 on z meet. The checks compare the entity's position to that point, and two
            // box edges to one block on either side of it, which holds for a 2-wide footprint
            // centred there.
            Vec3 centre = Vec3.m_82528_(h.m_177449_(new BlockPos(9, 2, 9)));
            net.minecraft.world.phys.AABB box = tsar.m_20191_();
            h.m_246336_(tsar.m_20182_().m_82554_(centre) < 1e-6
                            && Math.abs(tsar.m_20205_() - 2.0F) < 1e-6
                            && Math.abs(box.f_82288_ - (centre.f_82479_ - 1.0)) < 1e-6
                            && Math.abs(box.f_82293_ - (centre.f_82481_ + 1.0)) < 1e-6,
                    "Not centred on the 2 x 2: " + tsar.m_20182_()
                            + ", box " + box + ", the corner " + centre);
            // The occupied cells must include the cell above the hit floor and a second cell two
            // one-block steps away from it. This shows the footprint grows from the hit cell
            // rather than being centred on it.
            h.m_246336_(tsar.cells().contains(floor.m_7494_())
                            && tsar.cells().contains(floor.m_7494_().m_122019_().m_122029_()),
                    "Its cells: " + tsar.cells());

            // A block over one cell: it stays in the hand.
            BlockPos floor2 = h.m_177449_(new BlockPos(3, 1, 3));
            // A solid block at 4,3,4 sits above cell 4,2,4, which lies inside the 3..4 by 3..4
            // footprint a hit on 3,1,3 would take. Placement must fail and leave the item in the
            // hand.
            BlockPos high = h.m_177449_(new BlockPos(4, 3, 4));
            level.m_46597_(high, Blocks.f_50069_.m_49966_());
            player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.TSAR_MORTAR.get(), 1));
            BlockHitResult hit2 = new BlockHitResult(
                    Vec3.m_82512_(floor2).m_231075_(Direction.UP, 0.5),
                    Direction.UP, floor2, false);
            h.m_246336_(!player.m_21205_().m_41661_(new UseOnContext(
                            player, InteractionHand.MAIN_HAND, hit2)).m_19077_(),
                    "It went under a block");
            // The block is removed again, so the next two attempts test only the rule about
            // neighbouring mortars.
            level.m_46597_(high, Blocks.f_50016_.m_49966_());

            // Right next to a mortar it may not go.
            Mortar mortar = FortTestKit.mortar(h, 6, 4, 0.0F);
            // A plain mortar at 6,4 stands next to the 3..4 footprint and must block the same hit
            // that had room a moment ago.
            h.m_246336_(!player.m_21205_().m_41661_(new UseOnContext(
                            player, InteractionHand.MAIN_HAND, hit2)).m_19077_(),
                    "It went right next to a mortar");
            // Once the mortar is gone, the same hit must succeed, which shows the earlier refusal
            // came from the neighbour.
            mortar.m_146870_();
            h.m_246336_(player.m_21205_().m_41661_(new UseOnContext(
                            player, InteractionHand.MAIN_HAND, hit2)).m_19077_(),
                    "With room it did not go there");

            // The placing player leaves before the zombie part, so the zombie's target is the bait
            // player.
            ZenroVelTests.leave(h, player);

            // A zombie led at it does not walk into it, nor move it.
            ServerPlayer bait = ZenroVelTests.realPlayer(h, 9, 14);
            // The zombie starts at 9,2,3.5 and the bait stands at 9,14, so the straight path along
            // x 9 runs through the Tsar's cells at 8..9.
            Zombie zombie = h.m_177173_(EntityType.f_20501_, new Vec3(9, 2, 3.5));
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            Vec3 at = tsar.m_20182_();
            // The Tsar's box is grown by 0.1 on each side, so merely brushing the hull also counts
            // as walking into it.
            net.minecraft.world.phys.AABB solid = tsar.m_20191_().m_82406_(0.1);
            // The AI walks one into it on purpose.
            h.m_177423_(() -> {
                // The path to the bait is re-issued every 10 ticks of the test counter, keeping
                // the zombie pressed against the Tsar for the whole run, while the overlap check
                // runs on every call.
                if (h.m_177436_() % 10 == 0) {
                    zombie.m_21573_().m_5624_(bait, 1.0);
                }
                h.m_246336_(!zombie.m_20191_().m_82381_(solid),
                        "The zombie walked into it at " + zombie.m_20182_());
            });
            h.m_177306_(140, () -> {
                // In the final check the Tsar must still be alive, within 1e-6 of where it
                // started, and solid.
                h.m_246336_(tsar.m_6084_() && tsar.m_20182_().m_82554_(at) < 1e-6,
                        "It was moved: " + tsar.m_20182_());
                h.m_246336_(tsar.m_5829_(), "Not solid");
                zombie.m_146870_();
                ZenroVelTests.leave(h, bait);
                h.m_177412_();
            });
        });
    }

    /** Only big shells go in: the mortar shell and the fire shell turn
     *  away, a full rack takes no more, the plain mortar takes none, and
     *  a hopper fills both racks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_shells", m_177042_ = 400)
    public static void tsarTakesOnlyBigShells(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 12, 4);
            // A Tsar at 5,5 with empty racks.
            TsarMortar tsar = tsar(h, 5, 5, 0.0F);

            // Each of the two other shell kinds is offered as a stack of 6. load must refuse, all
            // 6 must stay in the stack, both racks must stay at 0, and the slot check for rack 1
            // must refuse a single one as well.
            for (Item other : new Item[] {ModItems.MORTAR_SHELL.get(), ModItems.FIRE_SHELL.get()}) {
                ItemStack held = new ItemStack(other, 6);
                h.m_246336_(!tsar.load(player, 0, held) && held.m_41613_() == 6
                                && shells(tsar) == 0 && !tsar.m_7013_(1, new ItemStack(other)),
                        "It took " + other);
            }

            // Eight fill a rack; a full rack takes no more.
            ItemStack bigs = big(8);
            // Eight shells fill rack 0 and use up the stack, so a rack holds 8. A further 3 are
            // then refused and stay 3.
            h.m_246336_(tsar.load(player, 0, bigs) && tsar.rack(0).m_41613_() == 8
                    && bigs.m_41619_(), "8 big shells in a rack: " + tsar.rack(0));
            ItemStack more = big(3);
            h.m_246336_(!tsar.load(player, 0, more) && more.m_41613_() == 3,
                    "A full rack took more");

            // The plain mortar takes no big shell.
            Mortar mortar = FortTestKit.mortar(h, 12, 12, 0.0F);
            ItemStack forMortar = big(2);
            // The plain mortar is checked both through load and through its slot check on slot 0.
            h.m_246336_(!mortar.load(player, 0, forMortar) && forMortar.m_41613_() == 2
                            && !mortar.m_7013_(0, big(1)),
                    "The plain mortar took a big shell");
            // Rack 0 is emptied and the mortar removed, so the hopper part starts from 0 shells.
            tsar.setRack(0, ItemStack.f_41583_);
            mortar.m_146870_();
            ZenroVelTests.leave(h, player);

            // A chest and a hopper fill both racks, 16 in all, and the
            // comparator then reads a full 15.
            BlockPos comparator = SiegeTestKit.comparator(
                    h, new BlockPos(6, 2, 4), Direction.WEST);
            // The chest holds 5 big shells and the hopper at 3,2,4 faces east. The hopper is later
            // given 8 + 3 more, so 5 + 8 + 3 = 16 shells exist in all, exactly two full racks.
            BlockPos chest = MercTestKit.chest(h, 3, 5, big(5));
            BlockPos hopper = h.m_177449_(new BlockPos(3, 2, 4));
            level.m_46597_(hopper, Blocks.f_50332_.m_49966_()
                    .m_61124_(HopperBlock.f_54021_, Direction.EAST));
            h.m_177425_()
                    .m_177546_(3, () -> {
                        // The comparator must read 0 for the empty Tsar before any shells are put
                        // into the hopper.
                        h.m_246336_(SiegeTestKit.comparatorOut(h, comparator) == 0,
                                "An empty one reads " + SiegeTestKit.comparatorOut(h, comparator));
                        if (level.m_7702_(hopper) instanceof net.minecraft.world.level.block
                                .entity.HopperBlockEntity hb) {
                            hb.m_6836_(0, big(8));
                            hb.m_6836_(1, big(3));
                        }
                    })
                    .m_177552_(() -> h.m_246336_(shells(tsar) == 16,
                            "The racks: " + tsar.rack(0) + " / " + tsar.rack(1)))
                    .m_177552_(() -> h.m_246336_(
                            SiegeTestKit.comparatorOut(h, comparator) == 15,
                            "The comparator reads " + SiegeTestKit.comparatorOut(h, comparator)))
                    .m_177562_(() -> {
                        // At the end the chest and the hopper must both be empty, so all 16 shells
                        // went into the racks. With 8 in each rack the signal must be 15.
                        h.m_246336_(MercTestKit.count(level, chest, ModItems.BIG_SHELL.get()) == 0,
                                "The chest keeps its big shells");
                        h.m_246336_(level.m_7702_(hopper) instanceof net
                                        .minecraft.world.level.block
                                        .entity.HopperBlockEntity hb && hb.m_7983_(),
                                "The hopper is not empty");
                        h.m_246336_(tsar.analog() == 15 && tsar.rack(0).m_41613_() == 8
                                        && tsar.rack(1).m_41613_() == 8,
                                "Its signal " + tsar.analog());
                    })
                    .m_177543_();
        });
    }

    /** The crew of three: the wheel reloads it in 400 ticks, without the
     *  loader nothing fires, the loader's crate takes about 60 ticks,
     *  and after the shot the reload starts over. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_crew", m_177042_ = 1500)
    public static void tsarNeedsThreeCrew(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Sets the shared shell-speed override to 0.8 before any shot is fired.
            com.zenrovel.SZConfig.testShellSpeed = 0.8;
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 8, 6);
            ServerPlayer wheel = ZenroVelTests.realPlayer(h, 10, 8);
            ServerPlayer loader = ZenroVelTests.realPlayer(h, 6, 7);
            TsarMortar tsar = tsar(h, 8, 8, 0.0F);
            // Rack 0 gets 8 big shells, so one shot leaves 7.
            tsar.setRack(0, big(8));
            // A new Tsar starts with reload equal to reloadOf, which must match the configured
            // value and be 400. Counting reload down to 0 is the wheel crew's work.
            h.m_246336_(tsar.reload() == tsar.reloadOf()
                            && tsar.reloadOf() == com.zenrovel.SZConfig.huntersTsarReloadTicks()
                            && tsar.reloadOf() == 400,
                    "A new one is not set to reload 400: " + tsar.reload()
                            + " of " + tsar.reloadOf());
            // Only the gunner is seated; the wheel and the loader act by right-clicking from where
            // they stand.
            SiegeTestKit.seat(h, gunner, tsar);
            Vec3 target = FortTestKit.floor(h, 8, 14);
            // The wheel and the loader hold right-click: it is pressed
            // again every four ticks.
            boolean[] carrying = {false};
            long[] carryFrom = {-1};
            // The seated gunner aims at floor 8,14 on every call. On every fourth tick the wheel
            // clicks, and the loader clicks too, but only once carrying is set.
            h.m_177423_(() -> {
                if (gunner.m_20202_() == tsar) FortTestKit.look(gunner, target);
                if (h.m_177436_() % 4 == 0) {
                    tsar.m_6096_(wheel, InteractionHand.MAIN_HAND);
                    if (carrying[0]) tsar.m_6096_(loader, InteractionHand.MAIN_HAND);
                }
            });

            // The wheel's reload is timed from here.
            long start = h.m_177100_().m_46467_();
            int[] shotsAt = {0};
            h.m_177425_()
                    .m_177546_(5, () -> h.m_246336_(tsar.loader() == wheel
                                    && wheel.m_20202_() == null && tsar.carrier() == null,
                            "The wheel: loader " + tsar.loader()
                                    + ", seated " + wheel.m_20202_()))
                    .m_177552_(() -> h.m_246336_(tsar.reload() == 0,
                            "Not turned yet: " + tsar.reload()))
                    .m_177562_(() -> {
                        // Elapsed time from start to the moment reload reached 0.
                        long took = h.m_177100_().m_46467_() - start;
                        h.m_246336_(took >= 395 && took <= 420,
                                "The wheel's reload took " + took + " ticks");

                        // The first shot comes with the wheel done but no loader. No shot may be
                        // counted, the message key must be the crew line, LOADER must be the only
                        // missing role, and load must stay 0.
                        tsar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 0
                                        && "zenrovel.tsar.crew".equals(Mortar.testLine)
                                        && List.of(TsarCrew.Role.LOADER).equals(TsarMortar.testMissing)
                                        && tsar.load() == 0,
                                "Without the loader: shots " + Mortar.testShots
                                        + ", line " + Mortar.testLine
                                        + ", missing " + TsarMortar.testMissing);

                        // Now the loader carries the crate.
                        carrying[0] = true;
                        // Carry timing starts here. The next step waits for load to reach 100, and
                        // that must take 55 to 70 ticks.
                        carryFrom[0] = h.m_177100_().m_46467_();
                        tsar.m_6096_(loader, InteractionHand.MAIN_HAND);
                        h.m_246336_(tsar.carrier() == loader && loader.m_20202_() == null,
                                "The crate: carrier " + tsar.carrier());
                    })
                    .m_177552_(() -> h.m_246336_(tsar.load() >= 100,
                            "Not carried yet: " + tsar.load()))
                    .m_177562_(() -> {
                        long took = h.m_177100_().m_46467_() - carryFrom[0];
                        h.m_246336_(took >= 55 && took <= 70,
                                "The carry took " + took + " ticks");
                        // With the Tsar charged and nobody missing, this fire must count exactly
                        // one shot, reset load to 0 and reload to full, and use one shell, leaving
                        // 7 of 8.
                        h.m_246336_(tsar.charged() && tsar.missing(gunner).isEmpty(),
                                "Not ready: missing " + tsar.missing(gunner));

                        tsar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 1 && tsar.load() == 0
                                        && tsar.reload() == tsar.reloadOf()
                                        && shells(tsar) == 7,
                                "The shot: shots " + Mortar.testShots
                                        + ", line " + Mortar.testLine
                                        + ", load " + tsar.load() + ", reload " + tsar.reload());
                        shotsAt[0] = (int) h.m_177100_().m_46467_();
                    })
                    // Through the next reload no other shot goes off.
                    .m_177559_(380, () -> {
                        // Fire is tried whenever the tick counter is a multiple of 20, and the
                        // shot count must stay at 1. A 400-tick reload outlasts the 380 given
                        // here.
                        if (h.m_177436_() % 20 == 0) tsar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 1,
                                "Another shot " + (h.m_177100_().m_46467_() - shotsAt[0])
                                        + " ticks after the first");
                    })
                    .m_177562_(() -> {
                        // All three crew players leave at the end.
                        ZenroVelTests.leave(h, gunner);
                        ZenroVelTests.leave(h, wheel);
                        ZenroVelTests.leave(h, loader);
                    })
                    .m_177543_();
        });
    }

    /** The Tsar Mortar's arc reaches 24 to 64 blocks between 77° and
     *  45°, nearer is too close and farther too far; the plain mortar
     *  keeps its own arc, and a placed one carries the arc, a 2.08
     *  speed, a pivot a block up and a barrel inside its arc. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_arc", m_177042_ = 100)
    public static void tsarArcs(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The Tsar's own arc. The pivot sits pivotY above floor cell 2,8, and ground is that
            // same point back on the floor, so every target distance is measured eastward along
            // the floor.
            com.zenrovel.hunter.Mortar.Arc arc = TsarMortar.ARC;
            Vec3 pivot = FortTestKit.floor(h, 2, 8).m_82520_(0.0, arc.pivotY(), 0.0);
            Vec3 ground = new Vec3(pivot.f_82479_, pivot.f_82480_ - arc.pivotY(), pivot.f_82481_);
            Vec3 east = new Vec3(1.0, 0.0, 0.0);

            List<String> problems = new ArrayList<>();
            // 24, 40 and 64 are the near end, the middle and the far end of the reachable band.
            // Each must solve as neither too close nor too far, and the range at the solved
            // elevation must land within 1.5 blocks of the target.
            for (double d : new double[] {24.0, 40.0, 64.0}) {
                com.zenrovel.hunter.Mortar.Solution s =
                        com.zenrovel.hunter.Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(d)), arc);
                double landed = com.zenrovel.hunter.Mortar.range(pivot, s.elevation(), arc);
                if (s.status() == com.zenrovel.hunter.Mortar.Status.TOO_CLOSE
                        || s.status() == com.zenrovel.hunter.Mortar.Status.TOO_FAR
                        || Math.abs(landed - d) > 1.5) {
                    problems.add(d + ": " + s.status() + " at " + s.elevation()
                            + "°, landing " + landed);
                }
            }

            // 45° lands at 64 and 77° at 24.
            double r45 = com.zenrovel.hunter.Mortar.range(pivot, 45.0, arc);
            // The tolerance is 1.0 at the far end and 1.5 at the near end.
            double r77 = com.zenrovel.hunter.Mortar.range(pivot, 77.0, arc);
            if (Math.abs(r45 - 64.0) > 1.0 || Math.abs(r77 - 24.0) > 1.5) {
                problems.add("45° lands " + r45 + ", 77° lands " + r77);
            }

            // Just outside each end of the band: 20 must report TOO_CLOSE and 70 must report
            // TOO_FAR.
            if (com.zenrovel.hunter.Mortar.solve(level, pivot,
                            ground.m_82549_(east.m_82490_(20.0)), arc).status()
                    != com.zenrovel.hunter.Mortar.Status.TOO_CLOSE) {
                problems.add("20 is not too close");
            }
            if (com.zenrovel.hunter.Mortar.solve(level, pivot,
                            ground.m_82549_(east.m_82490_(70.0)), arc).status()
                    != com.zenrovel.hunter.Mortar.Status.TOO_FAR) {
                problems.add("70 is not too far");
            }

            // The plain mortar keeps its own arc.
            Vec3 plain = FortTestKit.floor(h, 2, 8).m_82520_(0.0, 0.5625, 0.0);
            // The plain mortar, with its pivot 0.5625 above the floor and a speed of 1.78 (the
            // float widened to a double), must land about 48 at 45° and about 16 at 79°. This
            // shows the shared solver still gives the plain mortar its own numbers.
            double m45 = com.zenrovel.hunter.Mortar.range(plain, 45.0,
                    com.zenrovel.hunter.Mortar.arc(1.7799999713897705));
            double m79 = com.zenrovel.hunter.Mortar.range(plain, 79.0,
                    com.zenrovel.hunter.Mortar.arc(1.7799999713897705));
            if (Math.abs(m45 - 48.0) > 2.0 || Math.abs(m79 - 16.0) > 1.0) {
                problems.add("the mortar's 45° " + m45 + ", 79° " + m79);
            }

            // A placed Tsar must expose the same arc, a speed of 2.08 and a pivot exactly one
            // block above its own y. Its starting barrel angle, negated, must lie between 45 and
            // 77.
            TsarMortar tsar = tsar(h, 8, 8, 0.0F);
            if (!tsar.arc().equals(arc)
                    || Math.abs(tsar.shellSpeed() - 2.08) > 1e-6
                    || Math.abs(tsar.pivot().f_82480_ - tsar.m_20186_() - 1.0) > 1e-6
                    || -tsar.m_146909_() < 45.0F || -tsar.m_146909_() > 77.0F) {
                problems.add("the entity's arcs " + tsar.arc()
                        + ", its barrel at " + tsar.m_146909_());
            }

            h.m_246336_(problems.isEmpty(), String.join("; ", problems));
            h.m_177412_();
        });
    }

    /** The big shell's blast: zombies within the radius lose the damage,
     *  falling off with distance, are stunned and thrown, the one beyond
     *  is untouched, a villager and a player take nothing, no block
     *  changes and a shake is sent. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_blast", m_177042_ = 100)
    public static void bigShellBlast(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The burst point is cell 4,2,8 taken as a point.
            Vec3 at = Vec3.m_82528_(h.m_177449_(new BlockPos(4, 2, 8)));

            // Distances east of the burst: the centre, two inside the 7-block radius, and one just
            // beyond it at 7.5.
            double[] off = {0.0, 3.0, 6.5, 7.5};
            List<Zombie> zombies = new ArrayList<>();
            for (double d : off) {
                // Each zombie is set to 200 health, its head slot is cleared and one attribute is
                // set to 0, and then it is moved to exactly d east of the burst. Its loss can then
                // be compared against the formula alone.
                Zombie z = h.m_177173_(EntityType.f_20501_,
                        at.m_82520_(d, 0, 0).m_82546_(Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_))));
                z.m_21557_(true);
                z.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
                z.m_21051_(Attributes.f_22284_).m_22100_(0.0);
                z.m_21051_(Attributes.f_22276_).m_22100_(200.0);
                z.m_21153_(200.0F);
                z.m_6034_(at.f_82479_ + d, at.f_82480_, at.f_82481_);
                zombies.add(z);
            }
            // A villager beside it takes no blast.
            Villager villager = h.m_177173_(EntityType.f_20492_,
                    at.m_82520_(-2, 0, 0).m_82546_(Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_))));
            villager.m_21557_(true);
            // Health is saved before the burst and must be unchanged afterwards.
            float villagerHealth = villager.m_21223_();
            // Nor does a player.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 4, 6);
            float playerHealth = player.m_21223_();

            // Blocks up to y 8 are recorded before the burst, to show the burst changes none of
            // them.
            List<BlockState> before = snapshot(h, 8);

            // A big shell bursts at the spot.
            MortarShell shell = MortarShell.shot(level, null,
                    ShellKind.BIG, at, new Vec3(0, -1, 0), 1.0F, false);
            // The shell is made with no owner and a downward vector and then burst directly, so no
            // flight takes place.
            MortarBlast.at(level, at, shell);

            // The defaults: 40 damage over 7 blocks, falling off by 0.4, a 40-tick stun.
            double r = com.zenrovel.SZConfig.huntersTsarRadius();
            double falloff = com.zenrovel.SZConfig.huntersMortarFalloff();
            float dmg = com.zenrovel.SZConfig.huntersTsarDamage();
            // The formula below uses these values, so the defaults must be as expected for the
            // hard-coded expectations to hold.
            h.m_246336_(r == 7.0 && dmg == 40.0F && falloff == 0.4
                            && com.zenrovel.SZConfig.huntersTsarStunTicks() == 40,
                    "The defaults: " + dmg + " / " + r);

            for (int i = 0; i < off.length; i++) {
                Zombie z = zombies.get(i);
                float lost = 200.0F - z.m_21223_();
                // The expected loss is dmg * (1 - falloff * d / r) inside the radius and 0 beyond
                // it. That gives 40 at 0, 40 * (1 - 0.4 * 3 / 7) ≈ 33.14 at 3, ≈ 25.14 at 6.5, and
                // 0 at 7.5. Each loss must match within 0.01.
                float want = off[i] > r ? 0.0F
                        : (float) (dmg * (1.0 - falloff * off[i] / r));
                h.m_246336_(Math.abs(lost - want) < 0.01F,
                        "The zombie " + off[i] + " off lost " + lost + ", not " + want);
                MobEffectInstance stun = z.m_21124_(ModEffects.STUNNED.get());
                if (off[i] <= r) {
                    // A range of 38..40 allows the stun to have ticked down slightly before the
                    // check.
                    h.m_246336_(stun != null && stun.m_19557_() >= 38
                                    && stun.m_19557_() <= 40,
                            "Not stunned 40: " + stun);
                } else {
                    // The zombie beyond the radius must have no stun and almost no horizontal
                    // motion.
                    h.m_246336_(stun == null && z.m_20184_().m_165924_() < 0.01,
                            "The far one was touched");
                }
            }

            // The one 3 off is thrown outward.
            Vec3 thrown = zombies.get(1).m_20184_();
            // The zombie 3 blocks east must move east by more than 0.5 and upward by more than
            // 0.1.
            h.m_246336_(thrown.f_82479_ > 0.5 && thrown.f_82480_ > 0.1,
                    "The zombie 3 off was not thrown: " + thrown);
            // 3 matches the zombies at 0, 3 and 6.5 that lie inside the radius; the villager and
            // the player are not counted.
            h.m_246336_(MortarBlast.testBigHurt == 3, "Big hurts " + MortarBlast.testBigHurt);

            h.m_246336_(villager.m_21223_() == villagerHealth
                            && player.m_21223_() == playerHealth,
                    "A villager or a player was hurt");
            h.m_246336_(snapshot(h, 8).equals(before), "A block changed");
            h.m_246336_(com.zenrovel.network.ShakePacket.testSent >= 1, "No shake sent");

            for (Zombie z : zombies) z.m_146870_();
            villager.m_146870_();
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /** Three engineers crew it by themselves: posted in turn as the
     *  wheel, the loader and the gunner, they turn, carry and fire at a
     *  zombie without sitting on it, and once the gunner leaves his post
     *  no shot follows. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_engineers", m_177042_ = 2000)
    public static void tsarEngineerCrew(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            SiegeTestKit.on198(h);
            // Fast shells and a short reload and load.
            com.zenrovel.SZConfig.testShellSpeed = 0.9;
            com.zenrovel.SZConfig.testTsarReload = 40;
            com.zenrovel.SZConfig.testTsarLoad = 20;
            ServerLevel level = h.m_177100_();
            level.m_8615_(37100);

            // The owner stands at 14,8. Three engineers are hired with beds at x 13, 11 and 9 on z
            // 11, then placed on patrol at x - 4, which is 9, 7 and 5.
            ServerPlayer player = MercTestKit.owner(h, 14, 8, 8, 8);
            List<Mercenary> mercs = new ArrayList<>();
            for (int x : new int[] {13, 11, 9}) {
                Mercenary m = MercTestKit.hire(h, player, MercKind.ENGINEER,
                        MercTestKit.bed(h, x, 11));
                MercTestKit.place(h, m, x - 4, 2, 7, MercMode.PATROL);
                mercs.add(m);
            }
            // A Tsar at 5,3 with 8 shells in rack 0.
            TsarMortar tsar = tsar(h, 5, 3, 0.0F);
            tsar.setRack(0, big(8));

            // Posted in order: the wheel, then the loader, last the
            // gunner. The owner holds nothing.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The roles expected as engineers are posted one by one, so the Tsar hands out wheel,
            // loader and gunner in that order.
            TsarCrew.Role[] want = {TsarCrew.Role.WHEEL, TsarCrew.Role.LOADER, TsarCrew.Role.GUNNER};
            for (int i = 0; i < 3; i++) {
                Mercenary m = mercs.get(i);
                // The owner picks the engineer, then the Tsar Mortar.
                m.m_6096_(player, InteractionHand.MAIN_HAND);
                tsar.m_6096_(player, InteractionHand.MAIN_HAND);
                h.m_246336_(tsar.m_20148_().equals(m.engineId())
                                && tsar.posted().roleOf(m) == want[i]
                                && !player.m_20159_(),
                        "Engineer " + i + " not posted as the " + want[i]
                                + ": post " + m.engineId() + ", role "
                                + tsar.posted().roleOf(m));
            }

            // The foe it fires at.
            Zombie foe = SiegeTestKit.still(h, EntityType.f_20501_,
                    new Vec3(5.5, 2, 14), 200.0F);
            // Sticky flags: |= keeps each one true once any engineer has shown act 8 or act 9,
            // even if the act lasts only briefly.
            boolean[] wheel = {false};
            boolean[] carry = {false};
            // Acts 8 and 9: turning the wheel and carrying a crate.
            h.m_177423_(() -> {
                for (Mercenary m : mercs) {
                    wheel[0] |= m.act() == 8;
                    carry[0] |= m.act() == 9;
                }
            });

            int[] shots = {0};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Mortar.testCrewShots >= 1,
                            "Not fired on its own: missing "
                                    + tsar.missing(null) + ", reload " + tsar.reload()
                                    + ", load " + tsar.load() + ", target "
                                    + tsar.crewFoe() + ", engineers at "
                                    + mercs.stream().map(m -> m.m_20183_()
                                    .m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()).toList()))
                    .m_177562_(() -> {
                        // The shot count at the moment the gunner is removed; no later shot may
                        // raise it.
                        shots[0] = Mortar.testCrewShots;
                        // The gunner leaves his post.
                        mercs.get(2).postAt(null);
                        // Both acts must have been seen before the first crew shot was checked,
                        // and no engineer may be riding the Tsar.
                        h.m_246336_(wheel[0] && carry[0],
                                "The acts: wheel " + wheel[0] + ", carry " + carry[0]);
                        h.m_246336_(mercs.stream().noneMatch(Entity::m_20159_),
                                "An engineer sat on it");
                    })
                    .m_177552_(() -> h.m_246336_(MortarBlast.testBigHurt >= 1 && foe.m_21223_() < 200.0F,
                            "The foe untouched: " + foe.m_21223_()
                                    + ", bursts " + MortarBlast.testBursts))
                    .m_177559_(160, () -> h.m_246336_(Mortar.testCrewShots == shots[0],
                            "A shot with no gunner: aimer " + tsar.aimerId()
                                    + " (the mercs "
                                    + mercs.stream().map(m -> m.m_19879_() + "@"
                                        + m.engineId() + "/" + tsar.posted().roleOf(m) + "/"
                                        + m.task()).toList()
                                    + "), missing " + tsar.missing(null)
                                    + ", holders " + tsar.posted().holder(TsarCrew.Role.GUNNER)
                                    + ", the aimer's uuid " + mercs.get(2).m_20148_()))
                    .m_177562_(() -> {
                        // With the gunner gone, the Tsar must have no aimer and must list GUNNER
                        // as missing.
                        h.m_246336_(tsar.aimer() == null
                                        && tsar.missing(null).contains(TsarCrew.Role.GUNNER),
                                "Still a gunner: " + tsar.aimer());
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /** Ten player blows break it, other damage does not, and it drops
     *  itself and its eight big shells. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s4_breaks", m_177042_ = 100)
    public static void tsarBreaksAndGivesItselfBack(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 8, 11);
            TsarMortar tsar = tsar(h, 8, 8, 0.0F);
            // 5 + 3 = 8 shells in the racks, all of which are expected among the drops.
            tsar.setRack(0, big(5));
            tsar.setRack(1, big(3));

            // Nine blows of 1 damage from the player must each count, leaving the Tsar alive with
            // hits at 9.
            for (int i = 0; i < 9; i++) {
                h.m_246336_(tsar.m_6469_(level.m_269111_().m_269075_(player), 1.0F),
                        "A blow " + i + " did not count");
            }
            h.m_246336_(tsar.m_6084_() && tsar.hits() == 9,
                    "Broken before ten: " + tsar.hits());
            // Nothing but a player breaks it.
            h.m_246336_(!tsar.m_6469_(level.m_269111_().m_269264_(), 50.0F) && tsar.m_6084_(),
                    "Something but a player broke it");

            // The tenth blow from the player must break it.
            tsar.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
            h.m_246336_(!tsar.m_6084_(), "Ten blows did not break it");

            int items = 0;
            int bigs = 0;
            // Sums the dropped Tsar Mortar items and big shells over every live item entity in the
            // arena; the result must be one Tsar and 8 shells.
            for (ItemEntity e : level.m_6443_(ItemEntity.class,
                    FortTestKit.arena(h), Entity::m_6084_)) {
                if (e.m_32055_().m_150930_(ModItems.TSAR_MORTAR.get())) items += e.m_32055_().m_41613_();
                else if (e.m_32055_().m_150930_(ModItems.BIG_SHELL.get())) bigs += e.m_32055_().m_41613_();
            }
            h.m_246336_(items == 1 && bigs == 8,
                    "Dropped: " + items + " Tsar Mortar, " + bigs + " big shells");

            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }
}
