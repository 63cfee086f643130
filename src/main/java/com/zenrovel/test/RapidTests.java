/*
 * Game tests that check the rapid crossbow end to end: fitting the module onto a crossbow by
 * smithing, the held-use burst, bolt piercing, shields, the magazine reload and which enchantments
 * apply. Each test calls setup first and does its work inside ZenroVelTests.whenLoaded. Tests that
 * create a real player release it with ZenroVelTests.leave. The helpers rapid, hold and tick build
 * a stack, put it in the selected hotbar slot and drive one tick of held use, so the burst and
 * reload tests step the item by hand. Bolt counts come from the static RapidCrossbow.testShots,
 * and the burst and reload checks compare it with absolute values, so they rely on it starting
 * each test at zero.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.FitRecipe;
import com.zenrovel.hunter.RapidCrossbow;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.WarriorKind;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the rapid crossbow: the module, the burst, the bolts, the reload and the
 * enchantments.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RapidTests {

    /**
     * Structure template used by every test here; with the prefix annotation set to false, the
     * name is used as it stands and not prefixed by the class name.
     */
    private static final String ARENA = "arena";

    /**
     * Shared setup from ZenroVelTests; every test calls it before any overrides of its own.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /**
     * Builds a new rapid crossbow. For a positive count it also writes an ammo entry under the
     * "SzAmmo" tag and then sets the magazine to that count. Zero or less gives a crossbow with no
     * ammo entry, which is what the reload and enchantment tests start from.
     */
    private static ItemStack rapid(int bolts) {
        ItemStack stack = new ItemStack(ModItems.RAPID_CROSSBOW.get());
        if (bolts > 0) {
            // The ammo kind is one stack of the same item the reload test counts as plain arrows,
            // saved into a fresh compound tag.
            stack.m_41784_().m_128365_("SzAmmo", new ItemStack(Items.f_42412_).m_41739_(new CompoundTag()));
            RapidCrossbow.setMag(stack, bolts);
        }
        return stack;
    }

    /** Clears the inventory and puts the stack in the selected first hotbar slot. */
    private static void hold(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_6211_();
        // After this call the tests keep using their own reference to the stack. Their checks on
        // the magazine and the damage only see the item's changes if slot 0 holds that same object
        // and is the selected slot.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, stack);
    }

    /** One tick of holding use: the item's use tick, then the inventory tick of the
     *  selected stack. */
    private static void tick(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // Every call passes the same remaining use count, 72000, rather than one that falls. The
        // inventory tick then runs for slot 0 with the selected flag true, matching where hold put
        // the stack.
        stack.m_41720_().m_5929_(level, player, stack, 72000);
        stack.m_41666_(level, player, 0, true);
    }

    // =====================================================================================
    // The module
    // =====================================================================================

    /** The module turns a crossbow into a rapid one keeping the allowed enchantments and
     *  the damage. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_smith", m_177042_ = 100)
    public static void moduleFitsACrossbow(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // The base carries two enchantments, one at level 2 and one at level 1, and damage
            // 100. The checks below expect the first to stay at 2, the second to be gone (level 0)
            // and the damage to be unchanged.
            ItemStack crossbow = new ItemStack(Items.f_42717_);
            crossbow.m_41663_(Enchantments.f_44986_, 2);
            crossbow.m_41663_(Enchantments.f_44959_, 1);
            crossbow.m_41721_(100);
            // Slots in order: module, crossbow, empty third slot. The crossbow goes in through
            // m_41777_, here and again on the real table, so the same original stack serves both.
            SimpleContainer slots = new SimpleContainer(new ItemStack(ModItems.RAPID_MODULE.get()),
                    crossbow.m_41777_(), ItemStack.f_41583_);
            Optional<SmithingRecipe> recipe = level.m_7465_()
                    .m_44015_(RecipeType.f_44113_, slots, level);
            h.m_246336_(recipe.isPresent() && recipe.get() instanceof FitRecipe,
                    "The module and a crossbow match no fitting recipe");
            // Assembles from the container the lookup just matched, using the level's registry
            // access; the result must be exactly one rapid crossbow.
            ItemStack out = recipe.get().m_5874_(slots, level.m_9598_());
            h.m_246336_(out.m_150930_(ModItems.RAPID_CROSSBOW.get()) && out.m_41613_() == 1,
                    "The upgrade made " + out);
            h.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44986_, out) == 2
                            && EnchantmentHelper.m_44843_(Enchantments.f_44959_, out) == 0
                            && out.m_41773_() == 100,
                    "The made-over crossbow: " + EnchantmentHelper.m_44831_(out)
                            + ", damage " + out.m_41773_());

            // Anything in the third slot stops the match.
            slots.m_6836_(2, new ItemStack(Items.f_220224_));
            // With slot 2 filled, no recipe of the smithing type may match at all, not only the
            // fitting one.
            h.m_246336_(level.m_7465_().m_44015_(RecipeType.f_44113_, slots, level).isEmpty(),
                    "Something in the third slot still matches");

            // A crossbow charged with three copies of one projectile must become a rapid crossbow
            // whose magazine holds 1 of that projectile, not 3, with its ChargedProjectiles tag
            // removed.
            ItemStack charged = new ItemStack(Items.f_42717_);
            charge(charged, new ItemStack(Items.f_42737_), 3);
            SimpleContainer c2 = new SimpleContainer(new ItemStack(ModItems.RAPID_MODULE.get()),
                    charged, ItemStack.f_41583_);
            // Assembles with the recipe found earlier without first asking it to match c2.
            ItemStack loaded = recipe.get().m_5874_(c2, level.m_9598_());
            h.m_246336_(RapidCrossbow.mag(loaded) == 1
                            && RapidCrossbow.ammo(loaded).m_150930_(Items.f_42737_)
                            && !loaded.m_41784_().m_128441_("ChargedProjectiles"),
                    "A charged crossbow became mag " + RapidCrossbow.mag(loaded)
                            + " of " + RapidCrossbow.ammo(loaded));

            // A crossbow charged with a firework does not match.
            ItemStack rocket = new ItemStack(Items.f_42717_);
            charge(rocket, new ItemStack(Items.f_42688_), 1);
            h.m_246336_(!recipe.get().m_5818_(new SimpleContainer(new ItemStack(ModItems.RAPID_MODULE.get()),
                    rocket, ItemStack.f_41583_), level),
                    "A crossbow charged with a firework is made over (the rocket would be lost)");

            // Through the real smithing table: shift-click takes the module, the result shows
            // up, and taking it uses one module and the base.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 7);
            // Empties the player's inventory so that the menu's player slots start empty.
            player.m_150109_().m_6211_();
            // The table goes at relative (7, 2, 9), converted to an absolute position before the
            // block is set.
            BlockPos at = h.m_177449_(new BlockPos(7, 2, 9));
            level.m_46597_(at, Blocks.f_50625_.m_49966_());
            SmithingMenu menu = new SmithingMenu(1, player.m_150109_(),
                    ContainerLevelAccess.m_39289_(level, at));
            h.m_246336_(menu.m_5861_(new ItemStack(ModItems.RAPID_MODULE.get())),
                    "Shift-click does not put the module in");

            // Two modules go in, so exactly one left after the take shows that only one was used.
            menu.f_38839_.get(0).m_5852_(new ItemStack(ModItems.RAPID_MODULE.get(), 2));
            menu.f_38839_.get(1).m_5852_(crossbow.m_41777_());
            // Filling the two input slots alone must put a rapid crossbow in slot 3, the result
            // slot, without any click.
            h.m_246336_(menu.f_38839_.get(3).m_7993_().m_150930_(ModItems.RAPID_CROSSBOW.get()),
                    "The table shows " + menu.f_38839_.get(3).m_7993_());

            // A pickup click on slot 3 takes the result onto the cursor, which must consume one
            // module and the base.
            menu.m_150399_(3, 0, ClickType.PICKUP, player);
            h.m_246336_(menu.m_142621_().m_150930_(ModItems.RAPID_CROSSBOW.get())
                            && menu.f_38839_.get(0).m_7993_().m_41613_() == 1
                            && menu.f_38839_.get(1).m_7993_().m_41619_()
                            && menu.f_38839_.get(3).m_7993_().m_41619_(),
                    "Taking: carried " + menu.m_142621_() + ", modules left "
                            + menu.f_38839_.get(0).m_7993_() + ", base "
                            + menu.f_38839_.get(1).m_7993_() + ", result "
                            + menu.f_38839_.get(3).m_7993_());
            // The carried result and the leftover module are cleared before the player leaves, so
            // the menu holds none of them.
            menu.m_142503_(ItemStack.f_41583_);
            menu.f_38839_.get(0).m_5852_(ItemStack.f_41583_);

            // The module's own crafting recipe, cell by cell.
            Optional<? extends Recipe<?>> craft = level.m_7465_()
                    .m_44043_(new ResourceLocation("zenrovel", "rapid_module"));
            h.m_246336_(craft.isPresent()
                            && craft.get().m_6671_() == RecipeType.f_44107_
                            && craft.get().m_8043_(level.m_9598_()).m_150930_(ModItems.RAPID_MODULE.get()),
                    "The module's recipe: " + craft);
            // The expected 3 by 3 grid in row order. The four corners share one item, the middle
            // row has a pair around a centre item, and the bottom centre differs from the top
            // centre.
            List<Item> want = List.of(Items.f_42415_, Items.f_220224_, Items.f_42415_,
                    Items.f_42524_, Items.f_41913_, Items.f_42524_,
                    Items.f_42415_, Items.f_42416_, Items.f_42415_);
            // Each ingredient i must accept one stack of want.get(i). The ingredient list is read
            // by index, so it needs at least nine entries.
            for (int i = 0; i < 9; i++) {
                h.m_246336_(craft.get().m_7527_().get(i).test(new ItemStack(want.get(i))),
                        "The module's recipe, cell " + i);
            }

            // Forcing the hunters override to false must make huntersFeature("rapidCrossbow")
            // report off; the override is put back to null straight after the check.
            SZConfig.testHunters = false;
            h.m_246336_(!SZConfig.huntersFeature("rapidCrossbow"),
                    "hunters.rapidCrossbow off does not switch the recipes off");
            SZConfig.testHunters = null;
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /**
     * Writes the charged state the fitting test reads: a Charged flag set to true and a
     * ChargedProjectiles list with one saved entry of count 1 per copy. With copies 3 the list has
     * three entries, from which the fitting recipe is expected to make a magazine of 1.
     */
    private static void charge(ItemStack crossbow, ItemStack arrow, int copies) {
        CompoundTag tag = crossbow.m_41784_();
        ListTag list = new ListTag();
        for (int i = 0; i < copies; i++) list.add(arrow.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128379_("Charged", true);
        tag.m_128365_("ChargedProjectiles", list);
    }

    // =====================================================================================
    // The burst
    // =====================================================================================

    /** Loaded with 10 and held: 3 to 5 bolts in the first second, all 10 within three
     *  seconds. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_burst", m_177042_ = 160)
    public static void burstFiresFourASecondUpToTen(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 2);
            // Sets the player's pitch to 45 before firing; the final check needs every one of the
            // ten bolts to still be inside the arena box.
            player.m_146926_(45f);
            ItemStack stack = rapid(10);
            hold(player, stack);
            // Use starts on the main hand, where hold put the crossbow.
            player.m_6672_(InteractionHand.MAIN_HAND);

            // The box runs from the relative origin to (16, 8, 16) in absolute positions. The
            // first-bolt search widens it by 4 and the final count does not.
            AABB arena = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16)));
            // One-element arrays let the per-tick lambda keep the tick count, the shots after one
            // second and the first-bolt report.
            int[] ticks = { 0 };
            int[] first20 = { -1 };
            String[] flying = { null };
            // Runs on every test tick. Each run drives at most one use tick, so the shots fired
            // and the ticks counted stay in step.
            h.m_177423_(() -> {
                if (ticks[0] < 60) tick(level, player, stack);   // use is held for the first 60 ticks
                // On the first run, right after one use tick, exactly one rapid bolt must exist.
                // flying becomes "" if it has pierce of at least 2, is critical, is owned by the
                // player and allows pickup; otherwise it describes every bolt found.
                if (ticks[0] == 0) {
                    // The first bolt: pierce at least 2, critical, owned by the player,
                    // pickup allowed.
                    List<AbstractArrow> bolts = level.m_6443_(AbstractArrow.class, arena.m_82400_(4),
                            a -> a.getPersistentData().m_128471_("zenrovel_rapid"));
                    flying[0] = bolts.size() == 1 && bolts.get(0).m_36796_() >= 2
                            && bolts.get(0).m_36792_() && bolts.get(0).m_19749_() == player
                            && bolts.get(0).f_36705_ == AbstractArrow.Pickup.ALLOWED
                            ? "" : "The first bolt: " + bolts.stream().map(a -> "pierce "
                            + a.m_36796_() + " crit " + a.m_36792_() + " pickup "
                            + a.f_36705_).toList();
                }
                ticks[0]++;
                // Read after the increment at 20, one second in, so it counts the shots from the
                // first 20 use ticks; 3 to 5 fits a rate of about four a second.
                if (ticks[0] == 20) first20[0] = RapidCrossbow.testShots;
            });
            // The success check is retried until all its assertions pass. The tick assertion comes
            // first, so nothing else is judged until use has stopped at 60 ticks and two more
            // ticks have passed.
            h.m_177361_(() -> {
                h.m_246336_(ticks[0] >= 62, "(tick " + ticks[0] + ")");
                h.m_246336_(first20[0] >= 3 && first20[0] <= 5,
                        "Bolts in the first second: " + first20[0]);
                h.m_246336_(RapidCrossbow.testShots == 10,
                        "Bolts in 3 seconds: " + RapidCrossbow.testShots);
                // Ten bolts must leave the magazine at 0 and the stack at damage 10, one point per
                // bolt.
                h.m_246336_(RapidCrossbow.mag(stack) == 0 && stack.m_41773_() == 10,
                        "After the burst: mag " + RapidCrossbow.mag(stack)
                                + ", damage " + stack.m_41773_());
                // flying stays null if the tick-0 check never ran, and is "" only if the first
                // bolt passed it.
                h.m_246336_("".equals(flying[0]), String.valueOf(flying[0]));
                // All ten bolts are still in the arena.
                int landed = level.m_6443_(AbstractArrow.class, arena,
                        a -> a.getPersistentData().m_128471_("zenrovel_rapid")).size();
                h.m_246336_(landed == 10, "Bolts in the arena: " + landed);
                ZenroVelTests.leave(h, player);
            });
        });
    }

    /** A bolt fired down a line of four zombies hurts the first three and not the fourth. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_pierce", m_177042_ = 120)
    public static void boltPiercesTwoZombies(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Four zombies on x 7 at z 4, 6, 8 and 10, two blocks apart, straight in the bolt's
            // path.
            Zombie[] line = new Zombie[4];
            for (int i = 0; i < 4; i++) {
                line[i] = HunterTestKit.zombie(h, 7, 4 + 2 * i);
                line[i].m_21557_(true);    // no AI, so the line stays put
            }
            ServerPlayer player = ZenroVelTests.realPlayer(h, 2, 1);
            // The bolt comes from RapidCrossbow.bolt for the player. It starts at relative (7.5,
            // 3.2, 1.5) and is sent along +z at speed 3.15 with no spread, so it meets the zombies
            // in order.
            AbstractArrow bolt = RapidCrossbow.bolt(level, player, new ItemStack(Items.f_42412_));
            Vec3 from = h.m_177227_(new Vec3(7.5, 3.2, 1.5));
            bolt.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            bolt.m_6686_(0, 0, 1, 3.15f, 0);
            level.m_7967_(bolt);
            // After 15 ticks, the zombies' health and the positions of every arrow near the arena
            // are gathered for the failure messages.
            h.m_177306_(15, () -> {
                StringBuilder health = new StringBuilder();
                for (Zombie z : line) health.append(' ').append(z.m_21223_())
                        .append(" at ").append(h.m_177452_(z.m_20183_()));
                AABB box = new AABB(h.m_177449_(BlockPos.f_121853_), h.m_177449_(new BlockPos(16, 8, 16)))
                        .m_82400_(8);
                for (AbstractArrow a : level.m_6443_(AbstractArrow.class, box, any -> true)) {
                    health.append("; bolt at ").append(h.m_247203_(a.m_20182_()))
                            .append(" pierce ").append(a.m_36796_())
                            .append(a.m_213877_() ? " removed" : "");
                }
                // The first three must be below 20 health and the fourth still at 20, so the bolt
                // passes through two zombies and stops in the third.
                h.m_246336_(line[0].m_21223_() < 20 && line[1].m_21223_() < 20 && line[2].m_21223_() < 20,
                        "One bolt did not hurt the first three:" + health);
                h.m_246336_(line[3].m_21223_() == 20, "One bolt hurt the fourth too:" + health);
                ZenroVelTests.leave(h, player);
                h.m_177412_();
            });
        });
    }

    // =====================================================================================
    // The warrior and the shield
    // =====================================================================================

    /** A raised shield stops a bolt from the front; a bolt from behind hurts, and so does an
     *  armour-piercing bolt from the front. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_shield", m_177042_ = 240)
    public static void shieldStopsBoltsFromTheFront(GameTestHelper h) {
        setup(h);
        // Warriors are switched on, and the berserk health setting is forced to 0 for this test.
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = WarriorTestKit.player(h, 7, 12);
            // The shieldbearer stands at (7, 4) and the player at (7, 12), so the player is on the
            // +z side and a bolt from +z comes from the player's direction.
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 4);
            WarriorTestKit.still(h, bearer);
            // The bearer targets the player. The first sequence step waits until its shield is up
            // and facesShield accepts a point 2.5 toward +z and 1.2 up.
            bearer.m_6710_(player);
            float[] before = { 0 };
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bearer.m_21254_() && RapidCrossbow.facesShield(
                            bearer, bearer.m_20182_().m_82520_(0, 1.2, 2.5)),
                            "(the shield is not up yet)"))
                    .m_177562_(() -> {
                        // Health before the front shot. The shot from behind is compared with this
                        // same value, so a blocked front shot must have left it unchanged.
                        before[0] = bearer.m_21223_();
                        shoot(level, player, bearer, Items.f_42412_, 2.5);   // from the player's side
                    })
                    .m_177544_(4)
                    .m_177562_(() -> h.m_246336_(bearer.m_21223_() == before[0],
                            "A bolt from the front went through the raised shield: "
                                    + bearer.m_21223_() + " of " + before[0]))
                    .m_177562_(() -> shoot(level, player, bearer, Items.f_42412_, -2.5))   // from behind
                    .m_177544_(4)
                    .m_177562_(() -> h.m_246336_(bearer.m_21223_() < before[0],
                            "A bolt from behind did not hurt the shieldbearer"))
                    // An armour-piercing bolt from the front gets through the shield.
                    .m_177552_(() -> h.m_246336_(bearer.m_21254_() && RapidCrossbow.facesShield(
                            bearer, bearer.m_20182_().m_82520_(0, 1.2, 2.5)),
                            "(the shield is not up again)"))
                    .m_177562_(() -> {
                        // Health is read again here because the bolt from behind lowered it.
                        before[0] = bearer.m_21223_();
                        shoot(level, player, bearer, ModItems.PIERCING_ARROW.get(), 2.5);
                    })
                    .m_177544_(4)
                    .m_177562_(() -> {
                        h.m_246336_(bearer.m_21223_() < before[0],
                                "An armour-piercing bolt from the front was blocked");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    /** Fires a bolt at the bearer from dz blocks away along the z axis, 1.2 above its feet. */
    private static void shoot(ServerLevel level, ServerPlayer player, Zombie bearer,
                              Item arrow, double dz) {
        bearer.f_19802_ = 0;    // no invulnerability left from the previous bolt
        AbstractArrow bolt = RapidCrossbow.bolt(level, player, new ItemStack(arrow));
        // The bolt starts dz blocks from the bearer along z and 1.2 above its feet, the same point
        // facesShield is checked against for dz 2.5.
        bolt.m_6034_(bearer.m_20185_(), bearer.m_20186_() + 1.2, bearer.m_20189_() + dz);
        // The direction is -sign(dz). A dz of 2.5 gives -1, so the bolt flies back toward the
        // bearer from +z; a dz of -2.5 gives +1, so it comes in from behind.
        bolt.m_6686_(0, 0, -Math.signum(dz), 3.15f, 0);
        level.m_7967_(bolt);
    }

    // =====================================================================================
    // The reload
    // =====================================================================================

    /** An empty magazine reloads from the inventory's arrows in 60 ticks while the crossbow
     *  is used from the selected slot. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_reload", m_177042_ = 100)
    public static void emptyMagazineReloadsFromArrows(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 2);
            // Starts with an empty magazine and 15 arrows in slot 5 to reload from.
            ItemStack stack = rapid(0);
            hold(player, stack);
            player.m_150109_().m_6836_(5, new ItemStack(Items.f_42412_, 15));

            // A use with an empty magazine must start the reload counter at 60 ticks.
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            h.m_246336_(RapidCrossbow.reload(stack) == 60,
                    "The reload: " + RapidCrossbow.reload(stack) + " ticks");
            // After 60 ticks: 10 arrows loaded, 15 - 10 = 5 left, no bolt fired and the counter
            // back at 0.
            crank(level, player, stack, 60);
            h.m_246336_(RapidCrossbow.testShots == 0, "A bolt was fired during the reload");
            h.m_246336_(RapidCrossbow.mag(stack) == 10
                            && arrows(player, Items.f_42412_) == 5
                            && RapidCrossbow.reload(stack) == 0,
                    "After the reload: mag " + RapidCrossbow.mag(stack)
                            + ", arrows left " + arrows(player, Items.f_42412_));

            // The first tick after the reload fires.
            tick(level, player, stack);
            // That single tick must fire one bolt, taking the magazine from 10 to 9.
            h.m_246336_(RapidCrossbow.testShots == 1 && RapidCrossbow.mag(stack) == 9,
                    "No bolt right after the reload");

            // Fewer arrows than the magazine holds: all of them go in.
            RapidCrossbow.setMag(stack, 0);
            player.m_150109_().m_6836_(5, new ItemStack(Items.f_42412_, 4));
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            crank(level, player, stack, 60);
            h.m_246336_(RapidCrossbow.mag(stack) == 4 && arrows(player, Items.f_42412_) == 0,
                    "4 arrows: mag " + RapidCrossbow.mag(stack));

            // Sneaking tops up without emptying.
            player.m_150109_().m_6836_(6, new ItemStack(Items.f_42412_, 3));
            // With sneaking, use must start a reload even though the magazine holds 4; 3 more
            // arrows give 4 + 3 = 7, with none left.
            player.m_20260_(true);
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            h.m_246336_(RapidCrossbow.reload(stack) == 60, "Sneak + use did not start a top-up");
            crank(level, player, stack, 60);
            h.m_246336_(RapidCrossbow.mag(stack) == 7 && arrows(player, Items.f_42412_) == 0,
                    "The top-up: mag " + RapidCrossbow.mag(stack));

            // Another kind of arrow replaces the loaded ones, which go back to the inventory.
            player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42737_, 5));
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);   // top up
            crank(level, player, stack, 60);
            // Sneaking is switched off again before the checks and the remaining steps.
            player.m_20260_(false);
            h.m_246336_(RapidCrossbow.mag(stack) == 5
                            && RapidCrossbow.ammo(stack).m_150930_(Items.f_42737_)
                            && arrows(player, Items.f_42412_) == 7
                            && player.m_21206_().m_41619_(),
                    "Another kind: mag " + RapidCrossbow.mag(stack)
                            + " of " + RapidCrossbow.ammo(stack)
                            + ", plain arrows back " + arrows(player, Items.f_42412_));

            // The crank only turns while the crossbow is the selected item.
            RapidCrossbow.setMag(stack, 0);
            player.m_150109_().m_6836_(5, new ItemStack(Items.f_42412_, 20));
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            // With slot 1 selected and false passed as the selected flag, 80 ticks (more than a
            // full reload) must leave the counter at 60: it waits, neither running nor restarting.
            player.m_150109_().f_35977_ = 1;     // another hotbar slot
            for (int i = 0; i < 80; i++) stack.m_41666_(level, player, 0, false);
            h.m_246336_(RapidCrossbow.reload(stack) == 60,
                    "The crank turned in another slot: " + RapidCrossbow.reload(stack));
            player.m_150109_().f_35977_ = 0;
            // Back in slot 0, 60 ticks finish the reload, and 10 of the 20 arrows go in.
            crank(level, player, stack, 60);
            h.m_246336_(RapidCrossbow.mag(stack) == 10, "After the pause: mag " + RapidCrossbow.mag(stack));

            // In creative the magazine fills without spending arrows.
            player.m_150110_().f_35937_ = true;
            RapidCrossbow.setMag(stack, 0);
            player.m_150109_().m_6836_(5, new ItemStack(Items.f_42412_, 3));  // none of it is spent
            stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
            crank(level, player, stack, 60);
            player.m_150110_().f_35937_ = false;
            h.m_246336_(RapidCrossbow.mag(stack) == 10 && arrows(player, Items.f_42412_) == 3,
                    "Creative: mag " + RapidCrossbow.mag(stack)
                            + ", arrows " + arrows(player, Items.f_42412_));

            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /** Ticks n times and fails if a bolt is fired while the reload runs. */
    private static void crank(ServerLevel level, ServerPlayer player, ItemStack stack, int n) {
        // The shot count at the start. A change seen after a tick while the counter is still above
        // 0 means a bolt was fired mid-reload. A shot on the tick that ends the reload is not
        // caught here; the reload test checks testShots itself after its first crank.
        int shots = RapidCrossbow.testShots;
        for (int i = 0; i < n; i++) {
            tick(level, player, stack);
            if (RapidCrossbow.reload(stack) > 0 && RapidCrossbow.testShots != shots) {
                throw new IllegalStateException("A bolt was fired during the reload");
            }
        }
    }

    /** How many of the item the player's inventory holds. */
    private static int arrows(ServerPlayer player, Item item) {
        // Used with the plain arrow item to check how many arrows a reload took or gave back.
        return player.m_150109_().m_18947_(item);
    }

    /** Quick Charge shortens the reload: 60 − 15 × level ticks. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_quick", m_177042_ = 100)
    public static void quickChargeSpeedsTheReload(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // Expected ticks for levels 0 to 3 follow 60 - 15 × level; for example, level 2 gives
            // 60 - 30 = 30.
            int[] want = { 60, 45, 30, 15 };
            for (int level = 0; level <= 3; level++) {
                ItemStack stack = rapid(0);
                if (level > 0) stack.m_41663_(Enchantments.f_44960_, level);
                // reloadTicks gets null as its second argument, so here the result depends only on
                // the stack.
                int ticks = RapidCrossbow.reloadTicks(stack, null);
                h.m_246336_(ticks == want[level],
                        "Quick Charge " + level + ": " + ticks + " ticks, not " + want[level]);
            }
            h.m_177412_();
        });
    }

    // =====================================================================================
    // The enchanting table
    // =====================================================================================

    /** Only three enchantments apply, at the table, directly and from a book. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_rapid_ench", m_177042_ = 100)
    public static void onlyThreeEnchantments(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ItemStack stack = rapid(0);
            // Each of these three must pass all three checks: the enchanting table check, the
            // direct applicability check and book enchanting with a level-1 book.
            for (Enchantment e : List.of(Enchantments.f_44986_, Enchantments.f_44962_,
                    Enchantments.f_44960_)) {
                h.m_246336_(e.canApplyAtEnchantingTable(stack) && e.m_6081_(stack)
                                && stack.isBookEnchantable(book(e)),
                        e.m_44704_() + " does not apply");
            }
            // Five others, Multishot among them, must fail all three checks.
            for (Enchantment e : List.of(Enchantments.f_44959_, Enchantments.f_44961_,
                    Enchantments.f_44952_, Enchantments.f_44988_, Enchantments.f_44963_)) {
                h.m_246336_(!e.canApplyAtEnchantingTable(stack) && !e.m_6081_(stack)
                                && !stack.isBookEnchantable(book(e)),
                        e.m_44704_() + " applies");
            }

            // Everything the enchanting table offers is allowed.
            List<EnchantmentInstance> table = EnchantmentHelper.m_44817_(30, stack, false);
            // Options for an enchanting level of 30 with the false flag. The list must not be
            // empty, and each option must pass RapidCrossbow.allowed.
            h.m_246336_(!table.isEmpty() && table.stream()
                            .allMatch(i -> RapidCrossbow.allowed(i.f_44947_)),
                    "The enchanting table offers "
                            + table.stream().map(i -> i.f_44947_.m_44704_()).toList());

            // Through the real anvil: a Multishot book gives no result, a Quick Charge one
            // goes on.
            ServerPlayer player = ZenroVelTests.realPlayer(h, 7, 7);
            // The anvil goes at the same relative spot the smithing test used.
            BlockPos at = h.m_177449_(new BlockPos(7, 2, 9));
            h.m_177100_().m_46597_(at, Blocks.f_50322_.m_49966_());
            AnvilMenu anvil = new AnvilMenu(1, player.m_150109_(),
                    ContainerLevelAccess.m_39289_(h.m_177100_(), at));
            // Slot 0 takes an empty rapid crossbow and slot 1 a book; slot 2 holds the result,
            // which the menu recomputes when an input changes.
            anvil.f_38839_.get(0).m_5852_(rapid(0));
            anvil.f_38839_.get(1).m_5852_(book(Enchantments.f_44959_));
            h.m_246336_(anvil.f_38839_.get(2).m_7993_().m_41619_(),
                    "The anvil puts Multishot on: " + anvil.f_38839_.get(2).m_7993_());
            // Replacing the book with a level-1 Quick Charge book must produce a result carrying
            // Quick Charge at level 1.
            anvil.f_38839_.get(1).m_5852_(book(Enchantments.f_44960_));
            h.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44960_,
                            anvil.f_38839_.get(2).m_7993_()) == 1,
                    "The anvil does not put Quick Charge on: "
                            + anvil.f_38839_.get(2).m_7993_());

            // Both inputs are cleared before the player leaves.
            anvil.f_38839_.get(0).m_5852_(ItemStack.f_41583_);
            anvil.f_38839_.get(1).m_5852_(ItemStack.f_41583_);
            ZenroVelTests.leave(h, player);
            h.m_177412_();
        });
    }

    /**
     * An enchanted book carrying e at level 1, used for the book checks and the anvil.
     */
    private static ItemStack book(Enchantment e) {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(e, 1));
    }
}
