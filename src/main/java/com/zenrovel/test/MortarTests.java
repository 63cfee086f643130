/*
 * Game tests for the mortar siege weapon. They cover crafting and placing it, the reload that only
 * a crank can advance, shell flight and blast effects on foes versus friendlies, and the firing
 * solver. They also cover sculk-sensor links to a scoping ballista, villager and mercenary
 * loaders, and hopper and comparator feeding. Each test first calls setup to pin the mortar
 * settings, then waits for the arena to load and either asserts at once or runs a timed sequence.
 * In the timed tests, per-tick hooks aim the gunner and crank the mortar while the sequence steps
 * read static counters on the mortar, blast and link classes.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.MortarCrews;
import com.zenrovel.hunter.AnalogEntity;
import com.zenrovel.hunter.HuntersCondition;
import com.zenrovel.hunter.Mortar;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.NetheriteBallista;
import com.zenrovel.hunter.SculkLink;
import com.zenrovel.hunter.SightMarks;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.EngineerGoal;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds every test under the zenrovel namespace; with template prefixing turned off, each template
 * name such as sz_199_mortar_crew is used as written rather than prefixed with the class name.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MortarTests {
    /**
     * Shared by every test below as the same annotation value, so all of them run in the same
     * arena setting.
     */
    private static final String ARENA = "arena";

    // Fixed mortar settings for these tests.
    static void setup(GameTestHelper h) {
        // Runs the shared setup first, so the mortar values below are written after it and
        // override whatever it leaves.
        ZenroVelTests.setup(h);
        // The blast test's damage bands around 15 depend on these exact damage, radius and falloff
        // values.
        SZConfig.testMortarDamage = 15.0;
        SZConfig.testMortarRadius = 3.0;
        SZConfig.testMortarFalloff = 0.6;
        // Stun is zeroed and the fire patch set to 0; the fire-shell step later expects no fire
        // block anywhere around the impact.
        SZConfig.testMortarStun = 0;
        SZConfig.testFirePatch = 0;
        SZConfig.testCrewFires = false;
        // Left false so the link test must place real sensors and read their back signals before
        // the mortar counts as linked.
        SZConfig.testLinkWithoutSensors = false;
    }

    /** Live, unspent shells around the arena. */
    private static List<MortarShell> shells(GameTestHelper h) {
        // Searches the arena box grown by 4 blocks sideways and 24 up and down, so shells high in
        // their arc are still found; the filter keeps only live shells that are not spent.
        return h.m_177100_().m_6443_(MortarShell.class,
                FortTestKit.arena(h).m_82377_(4.0, 24.0, 4.0),
                e -> e.m_6084_() && !e.spent());
    }

    /**
     * Overloads the query above by parameter type: shells(h) lists shells in flight while
     * shells(n) builds an item stack of n round shells.
     */
    private static ItemStack shells(int amount) {
        return new ItemStack(ModItems.MORTAR_SHELL.get(), amount);
    }

    /**
     * The recipe test has no sequence; it asserts straight through and passes the test itself at
     * the end.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_recipe", m_177042_ = 100)
    public static void mortarRecipesAndPlacing(GameTestHelper h) {
        setup(h);
        // Everything inside waits until the arena is loaded, since it reads and changes the live
        // level.
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A real player is needed to craft, to place the mortar by item use and to load the
            // racks.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 12, 12);
            var rim = new ItemStack(Items.f_41913_);
            var cap = new ItemStack(Items.f_42544_);
            var iron = new ItemStack(Items.f_42416_);
            var core = new ItemStack(Items.f_41869_);
            var foot = new ItemStack(Items.f_41999_);
            var powder = new ItemStack(Items.f_42403_);
            // The empty stack fills unused grid slots so each recipe list has nine entries, one
            // per crafting cell in row order.
            ItemStack none = ItemStack.f_41583_;

            // The mortar: one per craft, not stackable.
            var base = SiegeTestKit.craft(level, player, List.of(rim, cap, rim, iron, core, iron, foot, foot, foot));
            // Checks three things at once: the mortar item, one made per craft, and a maximum
            // stack size of one.
            h.m_246336_(base.m_150930_(ModItems.MORTAR.get()) && base.m_41613_() == 1 && base.m_41741_() == 1,
                    "The mortar's recipe makes " + base);
            // Shells: two per craft, sixteen to a stack.
            var round = SiegeTestKit.craft(level, player, List.of(iron, powder, powder, none, none, none, none, none, none));
            h.m_246336_(round.m_150930_(ModItems.MORTAR_SHELL.get()) && round.m_41613_() == 2 && round.m_41741_() == 16,
                    "Shells: " + round);
            // Fire shells: two per craft.
            var igniter = new ItemStack(Items.f_42613_);
            // Only the first two cells of the top two rows are used, so this is a two-by-two
            // pattern in the grid's corner.
            var sleeve = SiegeTestKit.craft(level, player, List.of(powder, igniter, none, iron, powder, none, none, none, none));
            h.m_246336_(sleeve.m_150930_(ModItems.FIRE_SHELL.get()) && sleeve.m_41613_() == 2, "Fire shells: " + sleeve);

            // The condition follows the setting both ways.
            h.m_246336_(new HuntersCondition("mortar").test(ICondition.IContext.EMPTY) && SZConfig.huntersMortar(),
                    "hunters.mortar is off");
            // The override is false for a single read of the condition and set back to null
            // straight after, so only the captured boolean sees the gated value.
            SZConfig.testHunters = false;
            boolean gated = new HuntersCondition("mortar").test(ICondition.IContext.EMPTY);
            SZConfig.testHunters = null;
            h.m_246336_(!gated, "The condition does not follow hunters.mortar");

            // Place one on the floor.
            BlockPos ground = h.m_177449_(new BlockPos(4, 1, 4));
            player.m_146922_(-90.0f); // facing east
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MORTAR.get()));
            // Builds a hit on the block's top face, half a block above its center, as if the
            // player clicked the floor.
            var hit = new BlockHitResult(Vec3.m_82512_(ground).m_231075_(Direction.UP, 0.5), Direction.UP, ground, false);
            // A result that consumes the action means the mortar was placed.
            h.m_246336_(player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).m_19077_(),
                    "The mortar did not go on the floor");
            // Expects exactly one live mortar in the arena, standing on the block above the
            // clicked one, with the player's hand emptied by placement.
            List<Mortar> placed = level.m_6443_(Mortar.class, FortTestKit.arena(h), Entity::m_6084_);
            h.m_246336_(placed.size() == 1 && placed.get(0).m_20183_().equals(ground.m_7494_())
                    && player.m_21205_().m_41619_(), "Placed: " + placed);
            var mortar = placed.get(0);
            // A fresh mortar starts unloaded, with a positive reload, and pitched at least 45
            // degrees upward, since a negative pitch points up.
            h.m_246336_(mortar.reload() > 0 && mortar.m_146909_() <= -45.0f,
                    "A new mortar: reload " + mortar.reload() + ", pitch " + mortar.m_146909_());
            // It faces the way the player looked.
            h.m_246336_(Math.abs(Mth.m_14177_(mortar.m_146908_() + 90.0f)) < 1.0f,
                    "Not aimed along the look: " + mortar.m_146908_());

            // Shells go into the racks, other things are refused; the container agrees.
            var in = shells(5);
            // load moves all five shells into rack 0 and leaves the player's stack empty.
            h.m_246336_(mortar.load(player, 0, in) && mortar.rack(0).m_41613_() == 5 && in.m_41619_(),
                    "Shells did not load: " + mortar.rack(0));
            var bolts = new ItemStack(ModItems.HEAVY_BOLT.get(), 4);
            // A heavy bolt is refused: load returns false, rack 1 stays empty and the stack keeps
            // its four bolts.
            h.m_246336_(!mortar.load(player, 1, bolts)
                    && mortar.rack(1).m_41619_() && bolts.m_41613_() == 4, "A heavy bolt went into the mortar");
            var into = new ItemStack(ModItems.FIRE_SHELL.get(), 3);
            // Rack 0 already holds round shells and refuses fire shells, while the empty rack 1
            // accepts them.
            h.m_246336_(!mortar.load(player, 0, into) && mortar.load(player, 1, into)
                    && mortar.rack(1).m_150930_(ModItems.FIRE_SHELL.get()),
                    "Fire shells: " + mortar.rack(1));
            // The container's slot check agrees with load: a shell fits slot 0 and a bolt does
            // not.
            h.m_246336_(mortar.m_7013_(0, shells(1)) && !mortar.m_7013_(0, new ItemStack(ModItems.HEAVY_BOLT.get())),
                    "The container takes the wrong things");

            // A second mortar right beside the first is refused.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MORTAR.get()));
            // One block east of the first mortar's floor block, so a second mortar here would
            // stand right beside the first.
            BlockPos ground2 = h.m_177449_(new BlockPos(5, 1, 4));
            var hit2 = new BlockHitResult(Vec3.m_82512_(ground2).m_231075_(Direction.UP, 0.5), Direction.UP, ground2, false);
            // This time the use must not consume the action, and no second mortar appears.
            h.m_246336_(!player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit2)).m_19077_(),
                    "A mortar went right next to another");
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_crew", m_177042_ = 400)
    public static void mortarNeedsACrewOfTwo(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A 20-tick reload that only cranking brings down; the later checks compare the
            // counter against this 20.
            SZConfig.testMortarReload = 20;
            SZConfig.testShellSpeed = 0.8;
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 1, 8);
            ServerPlayer loader = ZenroVelTests.realPlayer(h, 3, 9);
            // Mortar at arena (2, 8) with yaw -90, facing east toward the target at (10, 8), eight
            // blocks away.
            var mortar = FortTestKit.mortar(h, 2, 8, -90.0f);
            mortar.setRack(0, shells(4));
            SiegeTestKit.seat(h, gunner, mortar);

            Vec3 target = FortTestKit.floor(h, 10, 8);
            // One-element arrays let the tick hook and the sequence steps share flags and numbers
            // that lambdas cannot reassign as plain locals.
            boolean[] turning = {false};
            // Runs every tick: the seated gunner keeps looking at the target, and while turning is
            // set the loader uses the mortar on ticks divisible by four.
            h.m_177423_(() -> {
                if (gunner.m_20202_() == mortar) FortTestKit.look(gunner, target);
                // The loader cranks once every four ticks.
                if (turning[0] && h.m_177436_() % 4 == 0) mortar.m_6096_(loader, InteractionHand.MAIN_HAND);
            });

            int[] withLoader = {0};
            // Steps run in order: fixed waits, waits whose check retries until it passes or the
            // test times out, and plain actions.
            h.m_177425_()
                    // A gunner alone: no reload, no shell.
                    .m_177546_(5, () -> {
                        // fire returns null when it cannot shoot; no shell in flight and a zero
                        // shot counter confirm nothing left the tube.
                        h.m_246336_(mortar.fire(gunner) == null && shells(h).isEmpty() && Mortar.testShots == 0,
                                "Alone it fired");
                        // With no one cranking, the reload must still read the configured 20 after
                        // five ticks.
                        h.m_246336_(mortar.reload() == 20, "Alone, the reload went on: " + mortar.reload());
                        // Switches on the loader's cranking in the tick hook.
                        turning[0] = true;
                    })
                    // Then the loader cranks it full.
                    .m_177552_(() -> h.m_246336_(mortar.reload() == 0,
                            "Not loaded yet: " + mortar.reload() + ", crew " + mortar.crew()))
                    .m_177562_(() -> {
                        // The loader at the crank counts as crew.
                        h.m_246336_(mortar.crew() == loader.m_19879_() && mortar.loader() == loader,
                                "The loader is not counted: " + mortar.crew());
                        // One shot takes one shell from rack 0, from 4 down to 3, and puts exactly
                        // one shell in flight.
                        mortar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 1 && shells(h).size() == 1
                                        && mortar.rack(0).m_41613_() == 3,
                                "Not one shell: shots " + Mortar.testShots + ", shells " + shells(h).size()
                                        + ", solve " + mortar.solution());
                        // Firing restarts the reload at the full 20.
                        h.m_246336_(mortar.reload() == 20, "No reload after the shot: " + mortar.reload());
                        // Stops the cranking, so the next step sees a mortar with no one at the
                        // crank.
                        turning[0] = false;
                        // Remembers the reload right after the shot, 20, to compare against once
                        // the loader stops.
                        withLoader[0] = mortar.reload();
                    })
                    // Nobody at the crank: the reload hardly moves and it cannot fire.
                    .m_177546_(40, () -> {
                        // After 40 ticks without cranking the reload may drop by at most 6, so
                        // from 20 it must still read 14 or more, and stay above zero.
                        h.m_246336_(mortar.reload() >= withLoader[0] - 6 && mortar.reload() > 0,
                                "The reload went on with nobody at the crank: " + mortar.reload());
                        // Once cranking stops the loader no longer counts and crew falls back to a
                        // negative value.
                        h.m_246336_(mortar.loader() == null && mortar.crew() < 0,
                                "The loader is still counted");
                        // Firing now must leave the shot count at 1.
                        mortar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 1, "It fired with its loader gone");
                    })
                    .m_177562_(() -> {
                        ZenroVelTests.leave(h, gunner);
                        ZenroVelTests.leave(h, loader);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_blast", m_177042_ = 700)
    public static void shellLandsAndHurtsFoesOnly(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A short 5-tick reload; the tick hook below cranks every four ticks for the whole
            // test, so the mortar reloads between each pair of shots.
            SZConfig.testMortarReload = 5;
            SZConfig.testShellSpeed = 0.8;
            ServerLevel level = h.m_177100_();
            ServerPlayer gunner = ZenroVelTests.realPlayer(h, 1, 8);
            ServerPlayer loader = ZenroVelTests.realPlayer(h, 2, 10);
            var mortar = FortTestKit.mortar(h, 2, 8, -90.0f);
            // Rack 0 holds round shells and rack 1 fire shells; the test expects round shells
            // until switchSide is called near the end.
            mortar.setRack(0, shells(3));
            mortar.setRack(1, new ItemStack(ModItems.FIRE_SHELL.get(), 2));
            SiegeTestKit.seat(h, gunner, mortar);

            // Aim point nine blocks east of the mortar at (2, 8).
            Vec3 target = FortTestKit.floor(h, 11, 8);
            // Filled in later steps: the impact point, two zombies, a villager, a glass block, the
            // zombies' start positions and the largest speed each zombie reaches.
            Vec3[] landed = new Vec3[1];
            Zombie[] z = new Zombie[2];
            Villager[] villager = new Villager[1];
            BlockPos[] glass = new BlockPos[1];
            Vec3[] start = new Vec3[2];
            double[] moved = new double[2];
            h.m_177423_(() -> {
                if (gunner.m_20202_() == mortar) FortTestKit.look(gunner, target);
                // Cranking here has no flag, so the loader keeps turning the crank on every fourth
                // tick from start to end.
                if (h.m_177436_() % 4 == 0) mortar.m_6096_(loader, InteractionHand.MAIN_HAND);
                // Keep each zombie's fastest speed to see whether the blast threw it.
                for (int i = 0; i < 2; i++) {
                    // Speeds are tracked only after a zombie's start position is recorded, that is
                    // once both zombies exist.
                    if (z[i] != null && start[i] != null)
                        moved[i] = Math.max(moved[i], z[i].m_20184_().m_82553_());
                }
            });
            // Players' health before any shot, to check later that no blast hurt them.
            float gunnerHealth = gunner.m_21223_(), loaderHealth = loader.m_21223_();

            h.m_177425_().m_177552_(() -> h.m_246336_(mortar.reload() == 0,
                            "Not loaded: " + mortar.reload()))
                    .m_177562_(() -> {
                        mortar.fire(gunner);
                        h.m_246336_(Mortar.testShots == 1, "No shot: " + mortar.solution());
                    })
                    // Wait for the shell to land.
                    .m_177552_(() -> h.m_246336_(MortarBlast.testBursts >= 1, "The shell has not landed"))
                    .m_177562_(() -> {
                        // The blast records where it last burst; the first shell's landing point
                        // becomes the center for the zombies, villager and glass.
                        landed[0] = MortarBlast.testLast;
                        // Horizontal miss distance: landing 1 block east and 1 south of the aim
                        // point gives about 1.41, inside the 1.5 allowed; the height must be
                        // within one block.
                        double off = Math.sqrt(Math.pow(landed[0].f_82479_ - target.f_82479_, 2)
                                + Math.pow(landed[0].f_82481_ - target.f_82481_, 2));
                        h.m_246336_(off <= 1.5 && Math.abs(landed[0].f_82480_ - target.f_82480_) < 1.0,
                                "It landed " + off + " off the aim point (" + landed[0] + " for " + target + ")");
                        // Two still zombies, 0.5 and 2 blocks from where it landed.
                        z[0] = SiegeTestKit.still(h, EntityType.f_20501_, rel(h, landed[0].m_82520_(0.0, 0.0, 0.5)), 40.0f);
                        z[1] = SiegeTestKit.still(h, EntityType.f_20501_, rel(h, landed[0].m_82520_(0.0, 0.0, -2.0)), 40.0f);
                        // A villager beside the first zombie: untouched.
                        villager[0] = SiegeTestKit.still(h, EntityType.f_20492_, rel(h, landed[0].m_82520_(1.5, 0.0, 1.5)), 20.0f);
                        // A glass block within the blast: it must stay.
                        glass[0] = BlockPos.m_274446_(landed[0].m_82520_(-1.0, 0.2, 2.0));
                        // The glass sits at offset (-1, 2) from impact, about 2.24 blocks away and
                        // inside the 3-block radius, and must survive the blast.
                        level.m_46597_(glass[0], Blocks.f_50058_.m_49966_());
                        // Recording start positions last also turns on speed tracking in the tick
                        // hook.
                        start[0] = z[0].m_20182_();
                        start[1] = z[1].m_20182_();
                    })
                    .m_177552_(() -> h.m_246336_(mortar.reload() == 0, "Not loaded again: " + mortar.reload()))
                    .m_177562_(() -> mortar.fire(gunner))
                    // The second shell lands at the same aim point.
                    .m_177552_(() -> h.m_246336_(MortarBlast.testBursts >= 2, "The second shell has not landed"))
                    .m_177546_(10, () -> {
                        // The nearer zombie takes more damage than the farther one.
                        float near = 40.0f - z[0].m_21223_(), far = 40.0f - z[1].m_21223_();
                        // Bands for the 15 damage setting: the zombie half a block out loses 10.5
                        // to 15.5, the one two blocks out 4.5 to 10.5 and strictly less.
                        h.m_246336_(near >= 10.5f && near <= 15.5f, "The zombie 0.5 off took " + near);
                        h.m_246336_(far >= 4.5f && far <= 10.5f && far < near, "The zombie 2 off took " + far);
                        // The blast threw both.
                        h.m_246336_(moved[0] > 0.15 && moved[1] > 0.1,
                                "Not thrown: " + moved[0] + ", " + moved[1]);
                        // Friendlies untouched, blocks too.
                        h.m_246336_(villager[0].m_21223_() >= 20.0f,
                                "The villager was hurt: " + villager[0].m_21223_());
                        // Both players must be at or above their starting health, so neither the
                        // gunner nor the loader took blast damage.
                        h.m_246336_(gunner.m_21223_() >= gunnerHealth && loader.m_21223_() >= loaderHealth,
                                "A player was hurt");
                        h.m_246336_(level.m_8055_(glass[0]).m_60713_(Blocks.f_50058_), "The glass is gone");
                        // The block just under the impact; every block in the 7 by 7 square around
                        // it must still be the expected floor block.
                        BlockPos under = BlockPos.m_274446_(landed[0].m_82520_(0.0, -0.5, 0.0));
                        for (BlockPos around : BlockPos.m_121940_(under.m_7918_(-3, 0, -3), under.m_7918_(3, 0, 3)))
                            h.m_246336_(level.m_8055_(around).m_60713_(Blocks.f_50069_),
                                    "The floor changed at " + around + ": " + level.m_8055_(around));
                        // A round shell sets nothing on fire.
                        h.m_246336_(!z[0].m_6060_() && !z[1].m_6060_(), "A round shell set them on fire");
                        // Put zombie 0 out so only the fire shell can light it.
                        z[0].m_20095_();
                        // Switch to the fire shell rack.
                        mortar.switchSide();
                    })
                    .m_177552_(() -> h.m_246336_(mortar.reload() == 0,
                            "Not loaded for the fire shell: " + mortar.reload()))
                    .m_177562_(() -> mortar.fire(gunner))
                    .m_177552_(() -> h.m_246336_(MortarBlast.testBursts >= 3, "The fire shell has not landed"))
                    .m_177546_(3, () -> {
                        // The fire shell burns the zombie, spares the villager and leaves no fire blocks.
                        h.m_246336_(z[0].m_6060_() || !z[0].m_6084_(), "The fire shell did not set the zombie on fire");
                        // The villager must neither burn nor lose health from the fire shell.
                        h.m_246336_(!villager[0].m_6060_() && villager[0].m_21223_() >= 20.0f, "The fire shell hurt the villager");
                        // Around the impact, a 9 by 9 area from one below to three above must hold
                        // no fire block.
                        BlockPos c = BlockPos.m_274446_(landed[0]);
                        for (BlockPos around : BlockPos.m_121940_(c.m_7918_(-4, -1, -4), c.m_7918_(4, 3, 4)))
                            h.m_277053_(level.m_8055_(around).m_60713_(Blocks.f_50083_), "A fire block at " + around);
                        // Both players leave after the last checks; the sequence end then passes
                        // the test.
                        ZenroVelTests.leave(h, gunner);
                        ZenroVelTests.leave(h, loader);
                    })
                    .m_177543_();
        });
    }

    /** A world position relative to the arena, for the spawners. */
    private static Vec3 rel(GameTestHelper h, Vec3 at) {
        // Subtracts the absolute position of the arena origin: a world point at origin plus (9.5,
        // 1, 8.5) comes back as (9.5, 1, 8.5), the form the spawn helper takes.
        return at.m_82546_(Vec3.m_82528_(h.m_177449_(BlockPos.f_121853_)));
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_solve", m_177042_ = 100)
    public static void solveMatchesTheFlight(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The pivot is 0.5625 above the floor point at (2, 8); ground undoes that lift, so
            // each target lies on the floor straight east of the pivot.
            Vec3 pivot = FortTestKit.floor(h, 2, 8).m_82520_(0.0, 0.5625, 0.0);
            Vec3 ground = new Vec3(pivot.f_82479_, pivot.f_82480_ - 0.5625, pivot.f_82481_);
            var east = new Vec3(1.0, 0.0, 0.0);
            // The literal is a float, so the double holds the float value nearest 1.78, not the
            // double 1.78.
            double speed = 1.78f;
            // At this speed, 16 blocks east needs a steep lob of about 79 degrees, within 2.
            var s16 = Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(16)), speed);
            h.m_246336_(s16.status() != Mortar.Status.TOO_CLOSE && s16.status() != Mortar.Status.TOO_FAR
                    && Math.abs(s16.elevation() - 79.0f) <= 2.0f,
                    "16 blocks: " + s16.status() + " at " + s16.elevation());
            // 48 blocks comes out near 45 degrees, within 3; 49 still solves near 45, while 60 is
            // out of reach.
            var s48 = Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(48)), speed);
            h.m_246336_(s48.status() != Mortar.Status.TOO_CLOSE && s48.status() != Mortar.Status.TOO_FAR
                    && Math.abs(s48.elevation() - 45.0f) <= 3.0f,
                    "48 blocks: " + s48.status() + " at " + s48.elevation());

            // Just past 48 blocks is still in reach.
            var s49 = Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(49)), speed);
            h.m_246336_(s49.status() != Mortar.Status.TOO_FAR && Math.abs(s49.elevation() - 45.0f) <= 2.0f,
                    "49 blocks: " + s49.status() + " at " + s49.elevation());
            // 32 blocks lies between those distances, so its elevation must fall strictly between
            // 50 and 75 degrees.
            var s32 = Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(32)), speed);
            h.m_246336_(s32.elevation() > 50.0f && s32.elevation() < 75.0f,
                    "32 blocks at " + s32.elevation() + " (" + s32.status() + ")");
            // Reach is bounded on both sides: 60 blocks is too far and 10 is closer than the
            // shortest allowed shot.
            h.m_246336_(Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(60)), speed).status() == Mortar.Status.TOO_FAR,
                    "60 is not too far");
            h.m_246336_(Mortar.solve(level, pivot, ground.m_82549_(east.m_82490_(10)), speed).status() == Mortar.Status.TOO_CLOSE,
                    "10 is not too close");
            // A null target must come back as NO_TARGET.
            h.m_246336_(Mortar.solve(level, pivot, null, speed).status() == Mortar.Status.NO_TARGET,
                    "Nothing is a target");
            // The search stays bounded.
            for (var s : List.of(s16, s48, s32))
                h.m_246336_(s.runs() <= 40, "A solve flew " + s.runs() + " times");

            // A near shot at a slow speed: its flight path ends on the target.
            Vec3 near9 = FortTestKit.floor(h, 11, 8);
            // Nine blocks at the slower 0.8 speed; the result must be usable and carry its flight
            // path as a list of points.
            var s9 = Mortar.solve(level, pivot, near9, 0.8);
            h.m_246336_(s9.ok() && !s9.path().isEmpty(), "9 blocks at 0.8: " + s9.status());
            // The path's last point is where the simulated shell ended; it must be within 1.5
            // blocks of the target.
            Vec3 fell = s9.path().get(s9.path().size() - 1);
            h.m_246336_(fell.m_82554_(near9) <= 1.5, "Its flight lands " + fell.m_82554_(near9) + " off");
            // The arc has dots to draw.
            h.m_246336_(!Mortar.dots(s9, 2).isEmpty(), "No dots for the arc");
            // A roof over the arc blocks the shot.
            var mid = s9.path().get(s9.path().size() / 2);
            // The middle point of the path by index is where the roof goes.
            BlockPos over = BlockPos.m_274446_(mid);
            // Fills a 3 by 3 square, two blocks tall, starting at that point's block; solving
            // again must report BLOCKED.
            for (BlockPos b : BlockPos.m_121940_(over.m_7918_(-1, 0, -1), over.m_7918_(1, 1, 1)))
                level.m_46597_(b, Blocks.f_50069_.m_49966_());
            var blocked = Mortar.solve(level, pivot, near9, 0.8);
            h.m_246336_(blocked.status() == Mortar.Status.BLOCKED, "A roof over the arc does not block it");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_link", m_177042_ = 900)
    public static void sculkLinkFiresAtTheMark(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // A 10-tick reload and speed 0.8; the loader cranks every four ticks until cranking is
            // turned off.
            SZConfig.testMortarReload = 10;
            SZConfig.testShellSpeed = 0.8;
            ServerLevel level = h.m_177100_();
            ServerPlayer rider = ZenroVelTests.realPlayer(h, 2, 4);
            ServerPlayer loader = ZenroVelTests.realPlayer(h, 7, 9);
            // A netherite ballista at (2, 2) with the rider seated and scoping, so a signal marks
            // what the rider is looking at.
            var ballista = SiegeTestKit.ballista(h, ModEntities.NETHERITE_BALLISTA.get(), 2, 2, 2, 0.0f);
            SiegeTestKit.seat(h, rider, ballista);
            ballista.scope(rider, true);

            // One sensor by the ballista, one by the mortar.
            BlockPos t = FortTestKit.sensor(h, 4, 2, Direction.NORTH, 2);
            var mortar = FortTestKit.mortar(h, 8, 8, 0.0f);
            mortar.setRack(0, shells(6));
            // The last sensor argument sets the reading: with 2 both sensors read 14 from behind,
            // and later 3 makes this one read 13.
            BlockPos r = FortTestKit.sensor(h, 10, 8, Direction.NORTH, 2);
            // Both read 14 from behind, and one mortar is on the link.
            h.m_246336_(SculkLink.backSignal(level, t) == 14 && SculkLink.backSignal(level, r) == 14,
                    "The sensors' back signals: " + SculkLink.backSignal(level, t) + ", " + SculkLink.backSignal(level, r));
            // Exactly one mortar counts as on the ballista's link.
            h.m_246336_(SculkLink.count(level, ballista) == 1, "The mortars on the link: " + SculkLink.count(level, ballista));

            // Target zombie with 60 health; kept in an array so a later step can replace it.
            Zombie[] zombie = {SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(13.5, 2, 13.5), 60.0f)};
            // A villager beside the target must stay unhurt.
            Villager villager = SiegeTestKit.still(h, EntityType.f_20492_, new Vec3(13.5, 2, 11.5), 20.0f);
            // cranking gates the loader in the tick hook; the three tick values stay -1 until set.
            boolean[] cranking = {true};
            long[] activeT = {-1}, activeR = {-1}, sent = {-1};
            // Each tick the rider aims at the zombie's mid-height, and each sensor's first
            // activation after a mark is stored as ticks since the mark; the -1 checks keep only
            // the first.
            h.m_177423_(() -> {
                // Held on the target's middle, not its feet.
                FortTestKit.look(rider, zombie[0].m_20182_().m_82520_(0.0, zombie[0].m_20206_() * 0.5, 0.0));
                if (cranking[0] && h.m_177436_() % 4 == 0) mortar.crank(loader);
                if (sent[0] >= 0 && activeT[0] < 0 && FortTestKit.active(h, t))
                    activeT[0] = level.m_46467_() - sent[0];
                if (sent[0] >= 0 && activeR[0] < 0 && FortTestKit.active(h, r))
                    activeR[0] = level.m_46467_() - sent[0];
            });
            int[] autos = {0};
            h.m_177425_()
                    // Wait for the loader to crank it full.
                    .m_177552_(() -> h.m_246336_(mortar.reload() == 0, "The mortar is not loaded: " + mortar.reload()))
                    .m_177562_(() -> {
                        // Game time at the mark; the sensor delays and the 60-tick firing limit
                        // are measured from it.
                        sent[0] = level.m_46467_();
                        // One signal must send one mark and mark the zombie at once, with the
                        // ballista keeping its id.
                        ballista.signal(rider);
                        h.m_246336_(SculkLink.testSent == 1, "No mark sent");
                        h.m_246336_(SightMarks.marked(zombie[0]) && zombie[0].m_20148_().equals(ballista.marked()),
                                "The zombie was not marked at once");
                    })
                    // Both sensors pick up the mark, within 12 ticks.
                    .m_177552_(() -> h.m_246336_(activeT[0] >= 0 && activeR[0] >= 0 && mortar.linked(),
                            "The sensors: " + activeT[0] + ", " + activeR[0] + ", linked " + mortar.linked()))
                    .m_177562_(() -> h.m_246336_(activeT[0] <= 12 && activeR[0] <= 12,
                            "The sensors clicked after " + activeT[0] + " and " + activeR[0]))
                    // The mortar fires on its own, within 60 ticks of the mark.
                    .m_177552_(() -> h.m_246336_(Mortar.testAutoShots >= 1, "No automatic shell yet"))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - sent[0] <= 60,
                            "The shell left after " + (level.m_46467_() - sent[0])))
                    .m_177552_(() -> h.m_246336_(zombie[0].m_21223_() < 60.0f,
                            "The zombie was not hurt (bursts " + MortarBlast.testBursts + ")"))
                    .m_177562_(() -> {
                        // The villager stands two blocks from the zombie and must keep all 20
                        // health, and the ballista must not have fired on its own.
                        h.m_246336_(villager.m_21223_() >= 20.0f, "The villager beside it was hurt: " + villager.m_21223_());
                        h.m_246336_(NetheriteBallista.testAutoShots == 0, "The ballista fired on its own sensor's pulse");
                        // Remove the target and reset the mortar's sensor so it reads 13.
                        zombie[0].m_146870_();
                        // Same spot with 3: the mortar's sensor now reads 13, and the next step
                        // expects the link to drop.
                        FortTestKit.sensor(h, 10, 8, Direction.NORTH, 3);
                        h.m_246336_(SculkLink.backSignal(level, r) == 13,
                                "The mortar's sensor is not on 13: " + SculkLink.backSignal(level, r));
                    })
                    // The link drops and nothing is left in the air.
                    .m_177552_(() -> h.m_246336_(!mortar.linked() && mortar.reload() == 0 && shells(h).isEmpty(),
                            "The old link lasts: " + mortar.linked() + ", shells in the air " + shells(h).size()))
                    .m_177562_(() -> {
                        // A new zombie one block west of the old target, again with 60 health.
                        zombie[0] = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(12.5, 2, 13.5), 60.0f);
                    })
                    // Mark the new zombie.
                    .m_177546_(25, () -> {
                        // Saves the automatic shot count so the later steps can require that no
                        // new automatic shot happens.
                        autos[0] = Mortar.testAutoShots;
                        // A second signal must send a second mark; the failure message reports
                        // scope, aim, rider pose and zombie position.
                        ballista.signal(rider);
                        h.m_246336_(SculkLink.testSent == 2, "No second mark sent: scoping "
                                + ballista.scoping(rider) + ", aimed " + SightMarks.aimed(level, rider, 64.0)
                                + ", rider at " + rider.m_146892_() + " " + rider.m_146908_() + "/" + rider.m_146909_()
                                + ", zombie at " + zombie[0].m_20182_() + ", seated " + (rider.m_20202_() == ballista));
                    }).m_177546_(60, () -> {
                        // With the sensor on 13 the mortar stays unlinked for 60 ticks, fires
                        // nothing on its own and the new zombie keeps all 60 health.
                        h.m_246336_(!mortar.linked() && Mortar.testAutoShots == autos[0]
                                        && zombie[0].m_21223_() >= 60.0f,
                                "On 13 it fired: linked " + mortar.linked() + ", shots " + Mortar.testAutoShots);
                        // Back on the link, but with nobody at the crank: it must not fire.
                        FortTestKit.sensor(h, 10, 8, Direction.NORTH, 2);
                        // Turns the crank off, so the next mark finds the mortar linked but with
                        // no loader.
                        cranking[0] = false;
                    }).m_177546_(25, () -> {
                        // 25 ticks after cranking stops, the loader no longer counts.
                        h.m_246336_(mortar.loader() == null, "The loader is still counted");
                        ballista.signal(rider);
                    }).m_177546_(60, () -> {
                        // Linked again but with no loader, the mortar must still not fire.
                        h.m_246336_(mortar.linked() && Mortar.testAutoShots == autos[0]
                                        && zombie[0].m_21223_() >= 60.0f,
                                "With no loader: linked " + mortar.linked() + ", shots " + Mortar.testAutoShots);
                        ZenroVelTests.leave(h, rider);
                        ZenroVelTests.leave(h, loader);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_loaders", m_177042_ = 2600)
    public static void toolsmithAndEngineerLoad(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 7000);
            SiegeTestKit.on198(h);
            // A long 100-tick reload, so any loader's cranking shows as the reload dropping below
            // 100.
            SZConfig.testMortarReload = 100;
            h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 13, 2, 8, 8);
            // The first mortar at (6, 8), yaw 0, with eight round shells.
            var mortar = FortTestKit.mortar(h, 6, 8, 0.0f);
            mortar.setRack(0, shells(8));

            // A toolsmith nearby, and a zombie in the mortar's range.
            Villager smith = MercTestKit.walker(h, 2, 3, VillagerProfession.f_35598_, 2);
            // A still zombie with 200 health in the mortar's range keeps a foe present until the
            // test removes it.
            Zombie[] foe = {SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(13.5, 2, 13.5), 200.0f)};
            Mercenary[] engineer = new Mercenary[1];
            Mortar[] second = new Mortar[1];
            boolean[] sat = {false};

            // Tick a wait starts from: first the test start, later the moment the foe is removed.
            long[] at = {h.m_177436_()};
            int[] begun = {0};
            // Latches to true if the engineer is ever riding anything, so even one tick of sitting
            // fails the later checks.
            h.m_177423_(() -> { if (engineer[0] != null && engineer[0].m_20159_()) sat[0] = true; });

            h.m_177425_()
                    // The toolsmith walks over to the mortar and starts loading.
                    .m_177552_(() -> h.m_246336_(mortar.crew() == smith.m_19879_() && smith.m_20280_(mortar) <= 9.0,
                            "The toolsmith is not at the mortar: crew " + mortar.crew() + ", "
                                    + Math.sqrt(smith.m_20280_(mortar)) + " off, errands " + MortarCrews.errands))
                    .m_177562_(() -> {
                        // The toolsmith must have come within 400 ticks of the start, and the crew
                        // check needs him within 3 blocks, a squared distance of at most 9.
                        h.m_246336_(h.m_177436_() - at[0] <= 400, "He came after " + (h.m_177436_() - at[0]) + " ticks");
                        // A reload below 100 shows his cranking has begun.
                        h.m_246336_(MortarCrews.loading(smith) && mortar.reload() < 100,
                                "He does not load it: reload " + mortar.reload());
                        // A second mortar, an engineer on patrol, and night.
                        MercTestKit.on();
                        MercTestKit.night(h);
                        // A second mortar at (10, 4) with four shells, the one the engineer is
                        // expected to load.
                        second[0] = FortTestKit.mortar(h, 10, 4, 0.0f);
                        second[0].setRack(0, shells(4));
                        // The engineer is hired at night with a bed at (13, 3), then put on patrol
                        // at (12, 6).
                        engineer[0] = MercTestKit.hire(h, player, MercKind.ENGINEER, MercTestKit.bed(h, 13, 3));
                        MercTestKit.place(h, engineer[0], 12, 2, 6, MercMode.PATROL);
                    })
                    // The engineer loads the second mortar.
                    .m_177552_(() -> h.m_246336_(second[0].crew() == engineer[0].m_19879_(),
                            "The engineer does not load the other mortar: crew "
                                    + second[0].crew() + ", loads " + EngineerGoal.loads))
                    .m_177562_(() -> {
                        // He loads without sitting on either mortar.
                        h.m_246336_(!sat[0] && !second[0].m_20160_() && !mortar.m_20160_(),
                                "The engineer sat on a mortar");
                        // The toolsmith stays at the first.
                        h.m_246336_(MortarCrews.loading(smith),
                                "The toolsmith left the first mortar: crew " + mortar.crew());
                        // Remove the foe: once it is calm the toolsmith stops loading.
                        foe[0].m_146870_();
                        // Start of the calm period after the foe is gone.
                        at[0] = h.m_177436_();
                    })
                    .m_177552_(() -> h.m_246336_(!MortarCrews.loading(smith) && mortar.crew() != smith.m_19879_(),
                            "The toolsmith still loads after " + (h.m_177436_() - at[0]) + " calm ticks"))
                    .m_177562_(() -> {
                        // He must keep loading for at least 200 calm ticks before leaving.
                        h.m_246336_(h.m_177436_() - at[0] >= 200,
                                "He left after " + (h.m_177436_() - at[0]) + " ticks");
                        h.m_246336_(!sat[0], "The engineer sat on a mortar");
                        // With toolsmithLoads off, a new foe must not bring him back.
                        SZConfig.testDefenceOff.add("toolsmithLoads");
                        // The errand count before the new foe; it must not grow while
                        // toolsmithLoads is off.
                        begun[0] = MortarCrews.errands;
                        foe[0] = SiegeTestKit.still(h, EntityType.f_20501_, new Vec3(13.5, 2, 13.5), 200.0f);
                    })
                    .m_177546_(200, () -> {
                        // 200 ticks later there must be no new errand and no loading.
                        h.m_246336_(MortarCrews.errands == begun[0] && !MortarCrews.loading(smith),
                                "With toolsmithLoads off he came");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_199_mortar_feed", m_177042_ = 400)
    public static void mortarFeedAndComparator(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Mortar at (5, 5), read by a comparator set beside it facing west.
            var mortar = FortTestKit.mortar(h, 5, 5, 0.0f);
            // A comparator reading the mortar.
            BlockPos reading = SiegeTestKit.comparator(h, new BlockPos(6, 2, 5), Direction.WEST);
            // A hopper one block above the comparator's level at (5, 3, 5), pointing down, feeds
            // the mortar.
            BlockPos feeder = h.m_177449_(new BlockPos(5, 3, 5));
            level.m_46597_(feeder, Blocks.f_50332_.m_49966_().m_61124_(
                    HopperBlock.f_54021_, Direction.DOWN));
            // A chest of fire shells beside it, round shells from a hopper above.
            BlockPos stock = MercTestKit.chest(h, 4, 5, new ItemStack(ModItems.FIRE_SHELL.get(), 5));

            // Holds the first comparator reading.
            int[] lamp = {-1};
            h.m_177425_().m_177546_(3, () -> {
                // An empty mortar reads 0; then the hopper gets ten shells.
                lamp[0] = SiegeTestKit.comparatorOut(h, reading);
                // The empty reading is taken before the hopper gets its shells, so it cannot
                // include them.
                h.m_246336_(lamp[0] == 0, "An empty mortar reads " + lamp[0]);
                // Puts ten round shells in the hopper's first slot if the block entity there is a
                // hopper.
                if (level.m_7702_(feeder) instanceof HopperBlockEntity hb)
                    hb.m_6836_(0, shells(10));
            }).m_177552_(() -> {
                // Both kinds end up in the racks.
                int round = 0, fire = 0;
                // Sums both racks by kind, so the check holds whichever rack each kind ends in:
                // ten round from the hopper and five fire from the chest.
                for (int rack = 0; rack < 2; rack++) {
                    var held = mortar.rack(rack);
                    if (held.m_150930_(ModItems.MORTAR_SHELL.get())) round += held.m_41613_();
                    else if (held.m_150930_(ModItems.FIRE_SHELL.get())) fire += held.m_41613_();
                }
                h.m_246336_(round == 10 && fire == 5,
                        "The racks: " + mortar.rack(0) + " / " + mortar.rack(1));
            }).m_177552_(() -> {
                h.m_246336_(SiegeTestKit.comparatorOut(h, reading) > 0,
                        "The comparator reads " + SiegeTestKit.comparatorOut(h, reading));
            }).m_177562_(() -> {
                // The chest must end with no fire shells and the hopper empty, so all 15 shells
                // moved into the mortar.
                h.m_246336_(MercTestKit.count(level, stock, ModItems.FIRE_SHELL.get()) == 0,
                        "The chest keeps its fire shells");
                h.m_246336_(level.m_7702_(feeder) instanceof HopperBlockEntity hb
                        && hb.m_7983_(), "The hopper is not empty");
                // The signal for the filled racks, and the comparator shows the same.
                h.m_246336_(mortar.analog() == AnalogEntity.fill(15, 32), "Its signal: " + mortar.analog());
                // The 15 in the analog check is the ten round plus five fire shells counted above,
                // and 32 equals two racks of the sixteen-shell stack size checked in the recipe
                // test; the comparator must output exactly the mortar's analog value.
                int out = SiegeTestKit.comparatorOut(h, reading);
                h.m_246336_(out == mortar.analog(), "The comparator reads " + out + ", it says " + mortar.analog());
                // Empty both racks: the comparator drops to 0.
                mortar.m_7407_(0, mortar.rack(0).m_41613_());
                mortar.m_7407_(1, mortar.rack(1).m_41613_());
            }).m_177546_(4, () -> h.m_246336_(SiegeTestKit.comparatorOut(h, reading) == 0,
                    "Emptied, the comparator reads " + SiegeTestKit.comparatorOut(h, reading)))
                    .m_177543_();
        });
    }
}
