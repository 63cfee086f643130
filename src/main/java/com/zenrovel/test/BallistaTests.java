/*
 * Game tests for the ballista entity and its items, run in a shared arena structure. They cover
 * placing it from the item onto wall tops, the refused spots, the ballista and fletching recipes,
 * loading its two racks by right-click and through its menu, and switching racks with the
 * swap-hands event while seated. They also cover shooting heavy, fire and explosive bolts at still
 * mobs, the crank reload timed in ticks with a config hook, and breaking by blows or by losing the
 * block beneath. Each test calls setup, then runs its body inside ZenroVelTests.whenLoaded with a
 * player from realPlayer, and calls ZenroVelTests.leave for that player before finishing. The
 * private helpers build stone columns, stand ballistas on them, spawn still mobs with a chosen
 * health, and fire bolts along +z, so every target sits at a larger z than its shot's start.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.BallistaItem;
import com.zenrovel.hunter.BallistaMenu;
import com.zenrovel.hunter.BoltKind;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModRecipes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class BallistaTests {
    /**
     * Structure template used by every test here; with the template prefix turned off, the name is
     * used as written.
     */
    private static final String ARENA = "arena";
    /**
     * Delegates to the shared setup in ZenroVelTests, so every ballista test starts from the same
     * prepared arena.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    // ---- Helpers ---------------------------------------------------------

    /** A wall column at (x,z) from y=2 up to the block `top`; returns its top. */
    private static BlockPos wall(GameTestHelper h, int x, int top, int z) {
        // Fills y from 2 up to and including top, so top = 3 gives two blocks; a top below 2
        // places nothing but still returns the position at top.
        for (int y = 2; y <= top; y++)
            h.m_177100_().m_46597_(h.m_177449_(new BlockPos(x, y, z)), Blocks.f_50069_.m_49966_());
        return h.m_177449_(new BlockPos(x, top, z));
    }

    /**
     * Builds a column, then spawns a ballista centred on the block above its top: for a column at
     * (7, 3, 7) it stands at x + 0.5, top + 1.0, z + 0.5, facing the given yaw.
     */
    private static Ballista ballista(GameTestHelper h, int x, int top, int z, float yaw) {
        BlockPos wallTop = wall(h, x, top, z);
        Ballista b = ModEntities.BALLISTA.get().m_20615_(h.m_177100_());
        b.place(wallTop.m_123341_() + 0.5, wallTop.m_123342_() + 1.0, wallTop.m_123343_() + 0.5,
                yaw, null);
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Collects the ballistas in the box from the structure origin to (16, 10, 16) that pass the
     * predicate, so broken ones drop out of the count.
     */
    private static List<Ballista> ballistas(GameTestHelper h) {
        AABB box = new AABB(h.m_177449_(BlockPos.f_121853_),
                h.m_177449_(new BlockPos(16, 10, 16)));
        return h.m_177100_().m_6443_(Ballista.class, box, b -> b.m_6084_());
    }

    /**
     * Spawns a mob at a relative point and holds it in place so shots and blasts land where the
     * test expects; zombies also get an item in the head slot.
     */
    private static <T extends LivingEntity> T still(GameTestHelper h, EntityType<T> type, Vec3 at,
            float health) {
        T mob = h.m_177173_(type, at);
        if (mob instanceof Mob m) m.m_21557_(true);
        if (mob instanceof Zombie z) z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        // The maximum is set before the current health, so a value above the default maximum (100
        // on a zombie) is not cut down to the old maximum.
        mob.m_21051_(Attributes.f_22276_).m_22100_(health);
        mob.m_21153_(health);
        return mob;
    }

    /**
     * Each bolt flies along (0, 0, 1), straight toward +z from the given relative point, with the
     * player as shooter so owner rules such as sparing the player's tamed wolf apply.
     */
    private static BallistaBolt shoot(GameTestHelper h, BoltKind kind, Vec3 from,
            net.minecraft.server.level.ServerPlayer shooter) {
        BallistaBolt bolt = BallistaBolt.shot(h.m_177100_(), shooter, kind, h.m_177227_(from),
                new Vec3(0, 0, 1));
        h.m_177100_().m_7967_(bolt);
        return bolt;
    }

    /**
     * Uses a fresh ballista item from the main hand on one face of a block, replacing whatever the
     * hand held, and reports whether the use took effect.
     */
    private static boolean place(GameTestHelper h, net.minecraft.server.level.ServerPlayer player,
            BlockPos block, Direction face) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BALLISTA.get()));
        // The hit point is the centre of the clicked face: the block centre moved 0.5 toward that
        // face.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(block).m_231075_(face, 0.5),
                face, block, false);
        return player.m_21205_().m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                hit)).m_19077_();
    }

    // ---- Placing -----------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_place", m_177042_ = 100)
    public static void ballistaGoesOnAWallTop(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 7, 3);
            // The player's yaw of 30 is what the placed ballista should take as its aim, while its
            // base yaw stays 0.
            player.m_146922_(30);

            // A column with top 3 at (7, 7); the ballista should stand on the block above it.
            BlockPos top = wall(h, 7, 3, 7);
            h.m_246336_(place(h, player, top, Direction.UP), "The ballista did not go on a wall top");
            List<Ballista> placed = ballistas(h);
            h.m_246336_(placed.size() == 1, "Ballistas after one placing: " + placed.size());
            Ballista b = placed.get(0);
            // Position, aim within 0.01 of the player's 30 degrees, and a base yaw of 0 are
            // checked together; the message prints all three to show which one failed.
            h.m_246336_(b.m_20183_().equals(top.m_7494_())
                    && Math.abs(b.m_146908_() - 30) < 0.01F && b.baseYaw() == 0,
                    "The ballista stands at " + b.m_20183_() + " (wanted " + top.m_7494_()
                    + "), aim " + b.m_146908_() + ", base " + b.baseYaw());
            // Placing uses up the one item in the hand, so the hand must be empty afterwards.
            h.m_246336_(player.m_21205_().m_41619_(), "A survival player keeps the ballista");

            // The guards: right next to another one, on a wall's side, under
            // a block, and in water.
            h.m_246336_(!place(h, player, wall(h, 8, 3, 7), Direction.UP),
                    "A ballista went right next to another");
            h.m_246336_(!place(h, player, wall(h, 11, 3, 7), Direction.NORTH),
                    "A ballista went on a wall's side");
            // A block set above the column top leaves no room to stand.
            BlockPos covered = wall(h, 11, 3, 11);
            level.m_46597_(covered.m_7494_(), Blocks.f_50705_.m_49966_());
            h.m_246336_(!place(h, player, covered, Direction.UP),
                    "A ballista went under a block");
            // A column with top 2, so only one block, with water set in the space above it.
            BlockPos wet = wall(h, 3, 2, 11);
            level.m_46597_(wet.m_7494_(), Blocks.f_49990_.m_49966_());
            h.m_246336_(!place(h, player, wet, Direction.UP),
                    "A ballista went into water");
            // Asked directly, the item's fit test refuses the first wall's top now that a ballista
            // stands on it.
            h.m_246336_(!BallistaItem.fits(level, top, Direction.UP),
                    "A second ballista fits on the first one's wall");
            // None of the refused placings may have spawned a ballista anyway.
            h.m_246336_(ballistas(h).size() == 1,
                    "Ballistas after the refused placings: " + ballistas(h).size());

            // The recipe is in the server's recipe list.
            h.m_246336_(level.m_7465_().m_44043_(new ResourceLocation("zenrovel", "ballista"))
                    .map(r -> r.m_8043_(level.m_9598_()).m_150930_(ModItems.BALLISTA.get()))
                    .orElse(false), "No ballista recipe");

            // The fletching recipes in turn.
            bolts(h, Items.f_42416_, ModItems.HEAVY_BOLT.get(), 4);
            // Explosive tips yield only 2 bolts per craft, against 4 for the heavy and fire tips.
            bolts(h, Items.f_42613_, ModItems.FIRE_BOLT.get(), 4);
            // Third and last fletching check; a wrong item or count fails the test at once with
            // the tip named in the message.
            bolts(h, Items.f_41996_, ModItems.EXPLOSIVE_BOLT.get(), 2);

            // Leaving before finishing lets ZenroVelTests clear up the player; the same call ends
            // every test here.
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /**
     * Puts the tip, bamboo and a feather in that order into a three-slot container and asks the
     * server for the first fletching recipe that matches. It checks both the item and the count of
     * what it makes; with no match the result is the empty stack, which fails the check.
     */
    private static void bolts(GameTestHelper h, Item tip, Item bolt, int n) {
        SimpleContainer c = new SimpleContainer(new ItemStack(tip), new ItemStack(Items.f_41911_),
                new ItemStack(Items.f_42402_));
        ItemStack made = h.m_177100_().m_7465_()
                .m_44015_(ModRecipes.FLETCHING.get(), c, h.m_177100_())
                .map(r -> r.m_5874_(c, h.m_177100_().m_9598_())).orElse(ItemStack.f_41583_);
        h.m_246336_(made.m_150930_(bolt) && made.m_41613_() == n,
                tip + ", bamboo and a feather make " + made + " (wanted " + n + " " + bolt + ")");
    }

    // ---- Loading ------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_load", m_177042_ = 100)
    public static void ballistaLoadsTwoRacks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 7, 4);
            Ballista b = ballista(h, 7, 3, 7, 0);
            // Hit points relative to the ballista: with yaw 0, x = +0.4 should map to rack 0
            // (left) and x = -0.4 to rack 1 (right).
            Vec3 left = new Vec3(0.4, 0.5, 0), right = new Vec3(-0.4, 0.5, 0);
            h.m_246336_(b.sideAt(left) == 0 && b.sideAt(right) == 1, "The sides are mixed up");

            // Right-clicking the left side tops its rack up from the hand.
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HEAVY_BOLT.get(), 16));
            b.m_7111_(player, left, InteractionHand.MAIN_HAND);
            h.m_246336_(b.rack(0).m_41613_() == 16 && player.m_21205_().m_41613_() == 4,
                    "Loading the left: rack " + b.rack(0) + ", hand " + player.m_21205_());

            // Right-clicking the right side loads the other rack with another kind.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FIRE_BOLT.get(), 5));
            b.m_7111_(player, right, InteractionHand.MAIN_HAND);
            h.m_246336_(b.rack(1).m_150930_(ModItems.FIRE_BOLT.get()) && b.rack(1).m_41613_() == 5
                    && player.m_21205_().m_41619_(), "Loading the right: " + b.rack(1));

            // Bolts of another kind do not go into a loaded rack.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FIRE_BOLT.get(), 3));
            b.m_7111_(player, left, InteractionHand.MAIN_HAND);
            h.m_246336_(b.rack(0).m_150930_(ModItems.HEAVY_BOLT.get()) && player.m_21205_().m_41613_() == 3,
                    "Fire bolts went into the heavy rack: " + b.rack(0));

            // The menu, straight from its class: the two racks are its first
            // two slots, and they take bolts only.
            BallistaMenu menu = new BallistaMenu(1, player.m_150109_(), b);
            h.m_246336_(menu.m_6875_(player), "The window is not valid next to the ballista");
            // Slot 0 must refuse an item that is not a bolt, and slot 1 must accept explosive
            // bolts.
            h.m_246336_(!menu.f_38839_.get(0).m_5857_(new ItemStack(Items.f_42412_))
                            && menu.f_38839_.get(1).m_5857_(new ItemStack(ModItems.EXPLOSIVE_BOLT.get())),
                    "The racks' slots take the wrong things");

            // Shift-click: bolts move into the rack as much as fits, the rest
            // stays; a rack shift-clicked goes back into the inventory.
            b.setRack(1, ItemStack.f_41583_);
            player.m_150109_().m_6211_();
            player.m_150109_().m_6836_(9, new ItemStack(ModItems.EXPLOSIVE_BOLT.get(), 8));
            player.m_150109_().m_6836_(10, new ItemStack(ModItems.EXPLOSIVE_BOLT.get(), 10));
            // Shift-clicking the 8-bolt stack moves all of it into the only rack that matches, the
            // now empty rack 1, giving 8.
            menu.m_7648_(player, 2);
            h.m_246336_(b.rack(1).m_150930_(ModItems.EXPLOSIVE_BOLT.get()) && b.rack(1).m_41613_() == 8,
                    "A shift-click into the racks: " + b.rack(1));
            // Shift-clicking the 10-bolt stack moves only 8, to fill rack 1 to 16, and leaves 2 in
            // inventory slot 10.
            menu.m_7648_(player, 3);
            h.m_246336_(b.rack(1).m_41613_() == 16 && player.m_150109_().m_8020_(10).m_41613_() == 2,
                    "Topping a rack up: " + b.rack(1) + ", left in the inventory "
                    + player.m_150109_().m_8020_(10));
            // Shift-clicking slot 0 sends the 16 heavy bolts back to the cleared inventory, so the
            // inventory must now hold exactly 16.
            menu.m_7648_(player, 0);
            h.m_246336_(b.rack(0).m_41619_()
                            && player.m_150109_().m_18947_(ModItems.HEAVY_BOLT.get()) == 16,
                    "Emptying a rack: " + b.rack(0));

            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_swap", m_177042_ = 100)
    public static void swapKeySwitchesTheRack(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 7, 4);
            Ballista b = ballista(h, 7, 3, 7, 0);

            // Known items in both hands let the test prove they are not swapped while seated.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_));
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42402_));
            // Seats the player with the forced flag and checks that the ballista is the vehicle
            // before firing the swap event.
            h.m_246336_(player.m_7998_(b, true) && player.m_20202_() == b,
                    "The player could not sit on the ballista");

            // The event the keybind fires: seated, the hands do not swap but
            // the ballista changes racks.
            LivingSwapItemsEvent.Hands seated = ForgeHooks.onLivingSwapHandItems(player);
            h.m_246336_(seated.isCanceled() && b.side() == 1,
                    "Seated: cancelled " + seated.isCanceled() + ", side " + b.side());
            h.m_246336_(player.m_21205_().m_150930_(Items.f_42398_)
                            && player.m_21206_().m_150930_(Items.f_42402_),
                    "Seated: the hands swapped");

            // Pressed again: back to the left rack.
            ForgeHooks.onLivingSwapHandItems(player);
            h.m_246336_(b.side() == 0, "The second press did not switch back");

            // Off the ballista the key does what it does to a player anyway.
            player.m_8127_();
            LivingSwapItemsEvent.Hands standing = ForgeHooks.onLivingSwapHandItems(player);
            h.m_246336_(!standing.isCanceled() && b.side() == 0,
                    "Not seated: cancelled " + standing.isCanceled() + ", side " + b.side());

            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    // ---- Shooting -------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_heavy", m_177042_ = 120)
    public static void heavyBoltPiercesFiveFoesOnly(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 1, 1);

            // A still line of six zombies, one tamed wolf in it, and three
            // 100-health zombies off to the side to check the damage.
            Zombie[] line = new Zombie[6];
            // Six zombies along x = 5.5. The wolf at z = 8 sits between the third (6.5) and the
            // fourth (9.5), so a bolt that counted or hurt it would fall short of five zombie
            // kills.
            double[] zs = {3.5, 5.0, 6.5, 9.5, 11.0, 12.5};
            for (int i = 0; i < 6; i++)
                line[i] = still(h, EntityType.f_20501_, new Vec3(5.5, 2, zs[i]), 20);
            Wolf wolf = still(h, EntityType.f_20499_, new Vec3(5.5, 2, 8), 20);
            // The wolf is tamed and owned by the same player who fires the bolts.
            wolf.m_7105_(true);
            wolf.m_21816_(player.m_20148_());
            net.minecraft.world.entity.monster.Zombie[] tough = new Zombie[3];
            for (int i = 0; i < 3; i++)
                tough[i] = still(h, EntityType.f_20501_, new Vec3(10.5, 2, 5.5 + 2.5 * i), 100);

            // Both bolts start at z = 1.5 and fly toward +z, one down each line.
            shoot(h, BoltKind.HEAVY, new Vec3(5.5, 2.9, 1.5), player);
            shoot(h, BoltKind.HEAVY, new Vec3(10.5, 2.9, 1.5), player);

            double[] pushed = new double[3];
            // Runs every tick and keeps each tough zombie's largest z velocity, to show the bolt
            // pushed it along its path.
            h.m_177423_(() -> {
                for (int i = 0; i < 3; i++)
                    pushed[i] = Math.max(pushed[i], tough[i].m_20184_().f_82481_);
            });

            // By tick 20 both bolts have had time to pass through all their targets.
            h.m_177306_(20, () -> {
                StringBuilder s = new StringBuilder();
                // Writes each zombie's health, or -1 if it is gone, so a failure shows how far the
                // bolt went.
                for (Zombie z : line) s.append(' ').append(z.m_6084_() ? z.m_21223_() : -1);
                h.m_246336_(!line[0].m_6084_() && !line[1].m_6084_() && !line[2].m_6084_()
                        && !line[3].m_6084_() && !line[4].m_6084_(),
                        "A heavy bolt did not kill the first five:" + s);
                // Five kills are the limit: the sixth zombie, at z = 12.5, keeps its full 20
                // health.
                h.m_246336_(line[5].m_6084_() && line[5].m_21223_() == 20,
                        "The sixth was hurt:" + s);
                h.m_246336_(wolf.m_6084_() && wolf.m_21223_() == 20,
                        "The tamed wolf in the line was hurt: " + wolf.m_21223_());
                // One heavy bolt takes 28 to 30 health from each of the three tough zombies and
                // pushes each faster than 0.3 along z.
                for (int i = 0; i < 3; i++) {
                    float lost = 100 - tough[i].m_21223_();
                    h.m_246336_(lost >= 28 && lost <= 30 && pushed[i] > 0.3,
                            "A 100-health zombie lost " + lost + ", pushed " + pushed[i]);
                }
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_fire", m_177042_ = 160)
    public static void fireBoltSpreadsTwoHops(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The existing comment gives the reason: the call clears the weather so rain does not
            // put the fire out.
            level.m_8606_(1000000, 0, false, false);   // clear, so fire is not rained out
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 1, 1);

            // A chain at 0.8-block spacing: the bolt hits the first, and its
            // fire spreads two hops but not a third.
            Zombie[] chain = new Zombie[4];
            // Chain along x at z = 8.5: x = 5.5, 6.3, 7.1, 7.9. The bolt, flying along z at x =
            // 5.5, only crosses the first.
            for (int i = 0; i < 4; i++)
                chain[i] = still(h, EntityType.f_20501_, new Vec3(5.5 + 0.8 * i, 2, 8.5), 100);
            shoot(h, BoltKind.FIRE, new Vec3(5.5, 2.9, 1.5), player);

            // Checked at tick 45, giving the burning time to spread.
            h.m_177306_(45, () -> {
                StringBuilder s = new StringBuilder();
                for (Zombie z : chain)
                    s.append(' ').append(z.m_20094_()).append(z.m_21223_() < 100 ? "/hurt" : "");
                // A first zombie at 71 or less has lost at least 29 of its 100, so the bolt struck
                // it.
                h.m_246336_(chain[0].m_21223_() <= 71, "The fire bolt did not hit the first:" + s);
                h.m_246336_(chain[0].m_6060_() && chain[1].m_6060_() && chain[2].m_6060_(),
                        "The fire did not reach two hops:" + s);
                h.m_246336_(!chain[3].m_6060_(), "The fire went a third hop:" + s);
                // Above 90 on the second zombie means it only took burn damage, not the bolt
                // itself.
                h.m_246336_(chain[1].m_21223_() > 90, "The bolt itself hit the second:" + s);

                // And no block of fire was left behind: the spread is burn
                // ticks, not fire blocks.
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // Scans relative x and z 0 to 15 and y 1 to 7 for any fire block.
                for (int x = 0; x < 16; x++)
                    for (int y = 1; y < 8; y++)
                        for (int z = 0; z < 16; z++)
                            h.m_246336_(!level.m_8055_(pos.m_122190_(h.m_177449_(new BlockPos(x, y, z))))
                                    .m_60713_(Blocks.f_50083_), "A fire block at " + x + " " + y + " " + z);
                for (Zombie z : chain) z.m_20095_();
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_blast", m_177042_ = 120)
    public static void explosiveBoltBlastsNoBlocks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 1, 1);

            // The struck zombie sits in the bolt's path at x = 5.5; the near one is 2 blocks off
            // along x and the far one 5 blocks off.
            Zombie struck = still(h, EntityType.f_20501_, new Vec3(5.5, 2, 8.5), 100);
            Zombie near = still(h, EntityType.f_20501_, new Vec3(7.5, 2, 8.5), 100);
            Zombie far = still(h, EntityType.f_20501_, new Vec3(10.5, 2, 8.5), 100);
            // Villagers are mobs too: the blast hurts them like any other.
            // A tamed wolf next to the blast, and blocks of glass around it:
            // the blast leaves both alone.
            net.minecraft.world.entity.npc.Villager villager =
                    still(h, EntityType.f_20492_, new Vec3(4, 2, 8.5), 20);
            // The wolf is 1.5 off in x and 1.5 off in z from the struck zombie, tamed and owned by
            // the shooter.
            Wolf wolf = still(h, EntityType.f_20499_, new Vec3(4, 2, 7), 20);
            wolf.m_7105_(true);
            wolf.m_21816_(player.m_20148_());
            // Glass in four spots around the struck zombie, the nearest one 1 block up.
            BlockPos[] glass = {new BlockPos(5, 2, 10), new BlockPos(6, 2, 10),
                    new BlockPos(5, 4, 8), new BlockPos(3, 2, 9)};
            for (BlockPos g : glass) level.m_46597_(h.m_177449_(g), Blocks.f_50058_.m_49966_());

            double[] moved = new double[1];
            // Each tick keeps the near zombie's largest x velocity, which is the push away from
            // the blast at x = 5.5.
            h.m_177423_(() -> moved[0] = Math.max(moved[0],
                    near.m_20184_().f_82479_));

            shoot(h, BoltKind.EXPLOSIVE, new Vec3(5.5, 2.9, 1.5), player);

            h.m_177306_(20, () -> {
                float lostStruck = 100 - struck.m_21223_();
                float lostNear = 100 - near.m_21223_();
                // Explosive bolt: at least 30 lost on the zombie struck.
                h.m_246336_(lostStruck >= 30,
                        "The zombie struck lost only " + lostStruck);
                // The zombie 2 off takes splash damage of 1 to 16 and is pushed faster than 0.05
                // along x.
                h.m_246336_(lostNear >= 1 && lostNear <= 16 && moved[0] > 0.05,
                        "The zombie 2 off lost " + lostNear + ", moved " + moved[0]);
                h.m_246336_(far.m_21223_() == 100,
                        "The zombie 5 off was hurt: " + far.m_21223_());
                h.m_246336_(villager.m_21223_() < 20,
                        "The villager 1.5 off was not hurt (1.9.4: every mob is): "
                                + villager.m_21223_());
                h.m_246336_(wolf.m_21223_() == 20,
                        "The tamed wolf 2 off was hurt: " + wolf.m_21223_());
                // Every glass block must still be in place, so the blast breaks no blocks.
                for (BlockPos g : glass)
                    h.m_246336_(level.m_8055_(h.m_177449_(g)).m_60713_(Blocks.f_50058_),
                            "The glass at " + g + " broke");
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_reload", m_177042_ = 260)
    public static void ballistaReloadsWithTheCrank(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 1, 1);
            // A column with top 2, so a single block, at (7, 3); the ballista stands on it.
            Ballista b = ballista(h, 7, 2, 3, 0);
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 4));

            // The configured reload must be 80 ticks, which the timings below depend on.
            h.m_246336_(SZConfig.huntersBallistaReloadTicks() == 80,
                    "The reload is not 4 s: " + SZConfig.huntersBallistaReloadTicks());

            // The first shot needs no wait and takes one bolt from rack 0, leaving 3.
            h.m_246336_(b.fire(player) != null && b.rack(0).m_41613_() == 3,
                    "The first shot did not go");
            // Still cranking 2 s in.
            h.m_177306_(40, () -> h.m_246336_(b.fire(player) == null,
                    "A shot went 2 s into the crank's reload"));
            // Cranked: the second shot comes out, and the hook sets a 40-tick reload.
            h.m_177306_(81, () -> {
                SZConfig.testBallistaReload = 40;
                h.m_246336_(b.fire(player) != null && b.reload() == 40,
                        "No shot after the reload, or the hook's reload not 40: " + b.reload());
            });
            // With the hook at 40 ticks, 38 ticks on is not cranked yet.
            h.m_177306_(119, () -> h.m_246336_(b.fire(player) == null,
                    "A shot went before the 40-tick reload ended"));
            // Tick 123 is 42 ticks on, past the reload, so a shot goes.
            h.m_177306_(123, () -> {
                h.m_246336_(b.fire(player) != null, "No shot after the 40-tick reload");
                // An empty rack does not fire at all.
                b.setRack(0, ItemStack.f_41583_);
            });
            // By tick 168, 45 ticks after the last shot, the reload is over, so only the empty
            // rack can stop the shot.
            h.m_177306_(168, () -> {
                h.m_246336_(b.fire(player) == null, "An empty rack fired");
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }

    // ---- Breaking --------------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_ballista_break", m_177042_ = 120)
    public static void ballistaBreaksIntoItsParts(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            net.minecraft.server.level.ServerPlayer player =
                    ZenroVelTests.realPlayer(h, 1, 1);
            Ballista b = ballista(h, 4, 3, 7, 0);
            // Both racks are loaded, with 5 heavy and 3 fire bolts, so the drops can be counted
            // once it breaks.
            b.setRack(0, new ItemStack(ModItems.HEAVY_BOLT.get(), 5));
            b.setRack(1, new ItemStack(ModItems.FIRE_BOLT.get(), 3));

            // A zombie's blow does nothing; the explosion does not either.
            Zombie zombie = still(h, EntityType.f_20501_, new Vec3(4.5, 2, 9.5), 20);
            // A blow from a zombie does not count: the damage call returns false and the hit count
            // stays 0.
            h.m_246336_(!b.m_6469_(level.m_269111_().m_269333_(zombie), 5) && b.hits() == 0,
                    "A zombie's blow counts");
            // A power-3 explosion at the ballista, set to break no blocks, must not add a hit or
            // break it.
            level.m_254849_(null, b.m_20185_(), b.m_20186_() + 0.5, b.m_20189_(), 3,
                    Level.ExplosionInteraction.NONE);
            h.m_246336_(b.m_6084_() && b.hits() == 0, "A blast hurt the ballista");

            // Two blows: still standing. The third breaks it, and the
            // ballista and both racks drop.
            for (int i = 0; i < 2; i++) b.m_6469_(level.m_269111_().m_269075_(player), 1);
            h.m_246336_(b.m_6084_() && b.hits() == 2, "Two hits broke it, or did not count: " + b.hits());
            b.m_6469_(level.m_269111_().m_269075_(player), 1);
            h.m_246336_(!b.m_6084_(), "Three hits did not break it");

            // With the wall block under it gone: broken, and everything drops
            // with it, though it had not been hit once this time.
            Ballista unsupported = ballista(h, 10, 3, 7, 0);
            unsupported.setRack(0, new ItemStack(ModItems.EXPLOSIVE_BOLT.get(), 2));
            // Removes the column's top block, leaving the ballista with nothing beneath it.
            level.m_7471_(h.m_177449_(new BlockPos(10, 3, 7)), false);
            h.m_177306_(30, () -> {
                h.m_246336_(!unsupported.m_6084_(),
                        "A ballista with no wall under it stands");
                // Two ballista items must drop, one from each broken ballista.
                int items = HunterTestKit.dropped(h, ModItems.BALLISTA.get());
                h.m_246336_(items == 2, "Ballistas dropped: " + items);
                // Each rack's bolts drop in full: 5 heavy and 3 fire from the first ballista, 2
                // explosive from the second.
                h.m_246336_(HunterTestKit.dropped(h, ModItems.HEAVY_BOLT.get()) == 5
                                && HunterTestKit.dropped(h, ModItems.FIRE_BOLT.get()) == 3
                                && HunterTestKit.dropped(h, ModItems.EXPLOSIVE_BOLT.get()) == 2,
                        "The racks' bolts did not all drop");
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }
}
