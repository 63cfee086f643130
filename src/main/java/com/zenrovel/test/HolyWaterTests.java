/*
 * Game tests for holy water, each built on the shared arena template. Every test runs setup,
 * defers its body through ZenroVelTests.whenLoaded, checks outcomes with boolean assertions that
 * carry diagnostic messages, and then marks itself passed. The tests cover the brewing chain
 * against Forge's BrewingRecipeRegistry, the splash against a fixed layout of undead and spared
 * entities, crows knocked down by distance, a frightened mob tracked tick by tick, the lingering
 * cloud's lifetime, and the cleric and wandering trader listings. Some tests share static state:
 * they turn the SZConfig.testHunters override off and then back to null, and they reset the
 * HolyWater.testHurts counter before counting.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.hunter.Fright;
import com.zenrovel.hunter.HolyWater;
import com.zenrovel.hunter.HunterTrades;
import com.zenrovel.hunter.ThrownHolyWater;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;
import com.zenrovel.warrior.CaptainRage;
import com.zenrovel.warrior.WarriorKind;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holy water: it is brewed without taking vanilla's recipes away; a splash
 * burns and frightens the undead and knocks down nearby crows; a frightened
 * zombie backs away, and a Captain's rage is still there afterwards; a
 * lingering cloud burns a zombie for ten seconds and leaves nothing behind;
 * and the cleric and the wandering trader sell it.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HolyWaterTests {
    private static final String ARENA = "arena";

    /**
     * Delegates to the shared ZenroVelTests setup; each test calls it before anything else.
     */
    static void setup(GameTestHelper helper) { ZenroVelTests.setup(helper); }

    /** A helmet on the head and no AI: these bodies are compared for plain HP. */
    private static <T extends Mob> T still(GameTestHelper helper, EntityType<T> type, int x, int z) {
        // Positions are relative to the test structure; adding 0.5 to x and z puts the mob at the
        // centre of its block, at relative height 2.
        T mob = helper.m_177173_(type, new Vec3(x + 0.5D, 2.0D, z + 0.5D));
        mob.m_21557_(true);
        // Undead wearing something on the head do not catch fire in daylight, so any fire or lost
        // health seen later comes from the holy water.
        mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        return mob;
    }

    /**
     * Uses >= rather than ==, so a mob holding more than its maximum health still counts as
     * unhurt.
     */
    private static boolean full(LivingEntity entity) {
        return entity.m_21223_() >= entity.m_21233_();
    }

    /**
     * Builds the failure text: type id, health over max health, and flags for burning and
     * frightened.
     */
    private static String about(LivingEntity entity) {
        return entity.m_6095_().m_147048_() + " " + entity.m_21223_() + "/" + entity.m_21233_()
                + (entity.m_6060_() ? " burning" : "") + (Fright.is(entity) ? " frightened" : "");
    }

    /**
     * Converts the helper-relative point to world coordinates and throws a fresh ThrownHolyWater
     * owned by the player. It returns the count that HolyWater.splash reports, which one test
     * compares with the number of undead it expects to be hit.
     */
    private static int splash(GameTestHelper helper, Vec3 at, ServerPlayer player) {
        return HolyWater.splash(helper.m_177100_(), helper.m_177227_(at),
                new ThrownHolyWater(helper.m_177100_(), player), player);
    }

    // ---- brewing ---------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_brew", m_177042_ = 100)
    public static void holyWaterIsBrewedVanillaStays(GameTestHelper helper) {
        setup(helper);
        // Deferred until the test world is loaded; each assertion inside fails the test on the
        // spot.
        ZenroVelTests.whenLoaded(helper, () -> {
            // Thick and awkward potions are the two inputs. Only the thick one should lead to holy
            // water, and the awkward one should keep its vanilla result.
            ItemStack thick = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43601_);
            ItemStack awkward = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43602_);
            ItemStack holy = new ItemStack(ModItems.HOLY_WATER.get());
            ItemStack splash = new ItemStack(ModItems.SPLASH_HOLY_WATER.get());

            // Walks the whole chain step by step: thick plus ghast tear gives holy water, plus
            // gunpowder gives the splash form, plus dragon's breath gives the lingering form.
            ItemStack made = BrewingRecipeRegistry.getOutput(thick, new ItemStack(Items.f_42586_));
            helper.m_246336_(made.m_150930_(ModItems.HOLY_WATER.get()),
                    "A thick potion and a ghast tear make " + made);

            made = BrewingRecipeRegistry.getOutput(holy, new ItemStack(Items.f_42403_));
            helper.m_246336_(made.m_150930_(ModItems.SPLASH_HOLY_WATER.get()),
                    "Holy water and gunpowder make " + made);

            made = BrewingRecipeRegistry.getOutput(splash, new ItemStack(Items.f_42735_));
            helper.m_246336_(made.m_150930_(ModItems.LINGERING_HOLY_WATER.get()),
                    "Splash holy water and dragon's breath make " + made);

            // The awkward potion with the same ghast tear must still brew Regeneration, so the new
            // recipe sits beside the vanilla one and does not replace it.
            made = BrewingRecipeRegistry.getOutput(awkward, new ItemStack(Items.f_42586_));
            helper.m_246336_(made.m_150930_(Items.f_42589_)
                    && PotionUtils.m_43579_(made) == Potions.f_43587_,
                    "An awkward potion and a ghast tear are no longer Regeneration: " + made
                    + " " + PotionUtils.m_43579_(made).m_43492_(""));
            // Both bottles must be accepted as brewing-stand inputs; otherwise the splash and
            // lingering steps could not be reached in play.
            helper.m_246336_(BrewingRecipeRegistry.isValidInput(holy)
                    && BrewingRecipeRegistry.isValidInput(splash),
                    "The brewing stand does not take the holy water bottles");
            // An unrelated ingredient on holy water gives an empty stack, and gunpowder on the
            // lingering bottle does too, so the chain ends at lingering.
            helper.m_246336_(BrewingRecipeRegistry.getOutput(holy, new ItemStack(Items.f_42525_)).m_41619_()
                    && BrewingRecipeRegistry.getOutput(
                    new ItemStack(ModItems.LINGERING_HOLY_WATER.get()),
                    new ItemStack(Items.f_42403_)).m_41619_(),
                    "Holy water brews with the wrong things");

            // Forces the hunters switch off. The recipes must then return empty and holy water
            // must stop being a valid input.
            SZConfig.testHunters = false;
            helper.m_246336_(BrewingRecipeRegistry.getOutput(thick, new ItemStack(Items.f_42586_)).m_41619_()
                    && BrewingRecipeRegistry.getOutput(holy, new ItemStack(Items.f_42403_)).m_41619_()
                    && !BrewingRecipeRegistry.isValidInput(holy),
                    "Holy water brews with the switch off");
            // Turning the switch off must not take the vanilla Regeneration recipe with it.
            made = BrewingRecipeRegistry.getOutput(awkward, new ItemStack(Items.f_42586_));
            helper.m_246336_(PotionUtils.m_43579_(made) == Potions.f_43587_,
                    "Regeneration went with the switch: " + made);
            // Null hands control back to the configured value. This is a static field, so leaving
            // it false would switch holy water off for the tests that run after this one.
            SZConfig.testHunters = null;
            helper.m_177412_();
        });
    }

    // ---- splash ----------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_splash", m_177042_ = 100)
    public static void splashHurtsOnlyTheUndead(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            // The player stands at 9,9, inside the splash radius, so the test also shows that the
            // thrower is not hurt.
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 9, 9);

            // Three undead placed around the splash point at 7.5,7.5. Their starting health is
            // recorded in the same order, so index i pairs each mob with its own value.
            List<Mob> undead = List.of(
                    still(helper, EntityType.f_20501_, 7, 9),
                    still(helper, EntityType.f_20524_, 9, 7),
                    still(helper, ModEntities.BRUTE.get(), 5, 7));
            List<Float> before = new ArrayList<>();
            undead.forEach(mob -> before.add(mob.m_21223_()));

            Villager villager = still(helper, EntityType.f_20492_, 7, 5);
            Villager captive = still(helper, EntityType.f_20492_, 5, 9);
            // This villager is marked as held by Captives and must be spared just like a free
            // villager.
            Captives.testHold(captive, 1, level.m_46467_());
            Cow cow = still(helper, EntityType.f_20557_, 5, 5);
            Wolf wolf = still(helper, EntityType.f_20499_, 9, 5);
            // The wolf is tamed and owned by the splashing player, so friendly pets are tested as
            // well.
            wolf.m_7105_(true);
            wolf.m_21816_(player.m_20148_());
            ZombieHorse horse = still(helper, EntityType.f_20502_, 6, 9);
            // A zombie horse is undead by type, yet it is in the spared list and is not counted
            // among the three touched.
            horse.m_30651_(true);
            List<LivingEntity> spared = List.of(villager, captive, cow, wolf, horse, player);

            int touched = splash(helper, new Vec3(7.5D, 2.0D, 7.5D), player);
            // splashDamage works in world coordinates, so the centre is converted the same way
            // splash converts it.
            Vec3 middle = helper.m_177227_(new Vec3(7.5D, 2.0D, 7.5D));
            for (int i = 0; i < undead.size(); i++) {
                Mob mob = undead.get(i);
                // The expected damage falls off with each mob's distance from the centre. It must
                // stay above 8 and below the configured full damage, and the health lost must
                // match it within 0.01 to allow for float rounding.
                float wanted = HolyWater.splashDamage(mob, middle);
                helper.m_246336_(wanted > 8.0F && wanted < SZConfig.huntersHolyWaterDamage()
                        && Math.abs(before.get(i) - mob.m_21223_() - wanted) < 0.01F
                        && mob.m_20094_() > 100 && Fright.is(mob),
                        "An undead mob was not hurt by " + wanted + ", set ablaze for 6 s and"
                        + " frightened: " + about(mob) + " (was " + before.get(i)
                        + ", fire " + mob.m_20094_() + ")");
            }
            // Every spared entity must have full health, no fire and no fright.
            for (LivingEntity entity : spared) {
                helper.m_246336_(full(entity) && !entity.m_6060_() && !Fright.is(entity),
                        "Holy water touched " + about(entity));
            }
            // Only the three undead may be counted. The villagers, cow, wolf, horse and player add
            // nothing.
            helper.m_246336_(touched == 3, "Touched " + touched + " (wanted the 3 undead)");
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_crow", m_177042_ = 100)
    public static void splashKnocksCrowsDown(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 7, 12);
            // Crows are named by their distance from the splash at 7.5,7.5. "two" sits at x 9.5
            // and is 2 blocks off, "three" sits at z 10.5 and is 3 blocks off, and "six" sits at x
            // 1.5 and is 6 blocks off.
            CrowEntity two = CrowTestKit.wild(helper, helper.m_177227_(new Vec3(9.5D, 2.0D, 7.5D)));
            CrowEntity three = CrowTestKit.wild(helper, helper.m_177227_(new Vec3(7.5D, 2.0D, 10.5D)));
            CrowEntity six = CrowTestKit.wild(helper, helper.m_177227_(new Vec3(1.5D, 2.0D, 7.5D)));

            splash(helper, new Vec3(7.5D, 2.0D, 7.5D), player);
            for (CrowEntity crow : List.of(two, three)) {
                // The nearby crows must be downed but not hurt at all: the splash grounds crows
                // without damaging them.
                helper.m_246336_(crow.downed() && full(crow),
                        "A crow near the splash: downed " + crow.downed() + ", " + about(crow));
            }
            // Six blocks is outside the reach, so that crow must stay airborne and unhurt.
            helper.m_246336_(!six.downed() && full(six), "A crow 6 blocks off was knocked down");
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    // ---- fright ----------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_fright", m_177042_ = 200)
    public static void frightenedZombieBacksAway(GameTestHelper helper) {
        setup(helper);
        WarriorTestKit.on();
        // Clears any rage override left by another test, so the captain later in this test uses
        // the configured behaviour.
        SZConfig.testCaptainRage = null;
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 7, 13);
            Zombie zombie = HunterTestKit.zombie(helper, 7, 10);
            // The zombie is given the player as its target first, so that clearing the target on
            // fright can be seen.
            zombie.m_6710_(player);
            Vec3 at = new Vec3(7.5D, 2.0D, 13.5D);
            // One-element arrays so the tick callback and the delayed checks can share and update
            // these values. start holds the distance before the splash and far holds the largest
            // distance seen since.
            double[] start = { zombie.m_20270_(player) };
            double[] far = { 0.0D };

            // The splash lands on the player's own block (7.5,13.5), three blocks from the zombie
            // at 7,10.
            splash(helper, at, player);
            // Fright must take effect at once: the flag is set and the target is already cleared
            // in the same tick.
            helper.m_246336_(Fright.is(zombie) && zombie.m_5448_() == null,
                    "The zombie is not frightened: " + about(zombie)
                    + ", target " + zombie.m_5448_());

            // who lets the same tick callback follow the zombie first and the captain later; tick
            // counts that mob's ticks since its splash.
            final Mob[] who = { zombie };
            final int[] tick = { 0 };
            // For the first 36 ticks the frightened mob takes no target; track how far it gets.
            helper.m_177423_(() -> {
                Mob mob = who[0];
                // Short-circuiting means tick only advances while a live mob is tracked. After 36
                // counted ticks the callback does nothing, so the no-target rule covers only that
                // window.
                if (mob == null || !mob.m_6084_() || ++tick[0] > 36) return;
                helper.m_246336_(mob.m_5448_() == null,
                        "A frightened " + mob.m_6095_().m_147048_() + " took a target at tick "
                        + tick[0]);
                // Keeps the greatest distance, so a mob that backs off and then drifts back still
                // passes.
                far[0] = Math.max(far[0], mob.m_20270_(player));
            });
            helper.m_177306_(40L, () -> {
                // After 40 ticks the mob must have got at least 2 blocks further than it started.
                // A start of 3.0 needs a farthest distance of 5.0 or more.
                helper.m_246336_(far[0] >= start[0] + 2.0, String.format(
                        "The zombie did not back away: %.1f -> at most %.1f", start[0], far[0]));
                // The removed zombie is no longer alive, so the tick callback skips it until who
                // is switched to the captain.
                zombie.m_146870_();

                Zombie captain = WarriorTestKit.warrior(helper, WarriorKind.CAPTAIN, 7, 10);
                // Maximum and current health are both set to 60, so hurtTo's 0.40 works on a known
                // total and rage is checked before any fright.
                captain.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
                captain.m_21153_(60.0F);
                WarriorTestKit.hurtTo(helper, captain, 0.40F);
                helper.m_246336_(CaptainRage.is(captain),
                        "The captain did not fly into his rage: " + about(captain));
                captain.m_6710_(player);
                // Tracking is reset for the captain: a new starting distance, far back to zero,
                // and tick back to zero so the captain gets its own 36-tick window.
                start[0] = captain.m_20270_(player);
                far[0] = 0.0D;
                tick[0] = 0;
                who[0] = captain;
                splash(helper, at, player);
                helper.m_246336_(Fright.is(captain) && captain.m_5448_() == null,
                        "The captain is not frightened: " + about(captain));

                helper.m_177306_(40L, () -> {
                    helper.m_246336_(far[0] >= start[0] + 2.0, String.format(
                            "The captain did not back away: %.1f -> at most %.1f",
                            start[0], far[0]));
                    // Rage must survive the fright: the captain is still enraged after backing
                    // away.
                    helper.m_246336_(CaptainRage.is(captain),
                            "The captain's rage went with his fright");
                    // Clears who before the captain is removed, so the tick callback stops making
                    // checks.
                    who[0] = null;
                    captain.m_146870_();
                    ZenroVelTests.leave(helper, player);
                    helper.m_177412_();
                });
            });
        });
    }

    // ---- the cloud -------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_cloud", m_177042_ = 300)
    public static void lingeringCloudForTenSeconds(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            // 100 HP, so the zombie outlives the cloud.
            Zombie zombie = still(helper, EntityType.f_20501_, 7, 7);
            // The maximum health attribute and current health are both raised to 100, so three
            // cloud hurts cannot kill the zombie before the checks run.
            zombie.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
            zombie.m_21153_(100.0F);
            Villager villager = still(helper, EntityType.f_20492_, 8, 7);

            // Lingering cloud placed at the arena centre with no owner.
            AreaEffectCloud cloud = HolyWater.cloud(helper.m_177100_(),
                    helper.m_177227_(new Vec3(7.5D, 2.0D, 7.5D)), null);
            // The static hurt counter is zeroed right after the cloud is made, so only this
            // cloud's hurts are counted.
            HolyWater.testHurts = 0;
            // The ten-second lifetime is bracketed: the cloud must still be alive at 195 ticks
            // (9.75 s) and gone at 222 ticks (11.1 s).
            helper.m_177306_(195L, () -> helper.m_246336_(cloud.m_6084_(),
                    "The cloud is gone before its ten seconds"));
            helper.m_177306_(222L, () -> {
                // The box spans the structure from relative 0,0,0 to 16,10,16 in world
                // coordinates. Any cloud left inside it fails the test, not only the one that was
                // spawned.
                AABB box = new AABB(helper.m_177449_(BlockPos.f_121853_),
                        helper.m_177449_(new BlockPos(16, 10, 16)));
                helper.m_246336_(!cloud.m_6084_()
                        && helper.m_177100_().m_45976_(AreaEffectCloud.class, box).isEmpty(),
                        "A cloud is left after 11 seconds");
                // At least three hurts, and the health lost must be at least three times the
                // configured cloud damage: health must be at or below 100 − 3 × damage.
                helper.m_246336_(HolyWater.testHurts >= 3 && zombie.m_21223_()
                        <= 100.0F - 3.0F * SZConfig.huntersHolyWaterCloudDamage(),
                        "The zombie in the cloud: " + HolyWater.testHurts + " hurts, "
                        + about(zombie));
                // The villager one block away must come out of the cloud unhurt and not burning.
                helper.m_246336_(full(villager) && !villager.m_6060_(),
                        "The cloud touched the villager: " + about(villager));
                helper.m_177412_();
            });
        });
    }

    // ---- the trades ------------------------------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_trades", m_177042_ = 100)
    public static void clericAndWandererSellIt(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            Villager cleric = still(helper, EntityType.f_20492_, 7, 7);
            WanderingTrader trader = still(helper, EntityType.f_20494_, 9, 7);
            // A fixed seed makes the generated offers repeatable from run to run.
            RandomSource random = RandomSource.m_216335_(3L);

            // The cleric's level-3 pool is read straight from the static trade table, so the holy
            // water listing must already be there, next to at least two others.
            List<VillagerTrades.ItemListing> level3 = List.of(
                    VillagerTrades.f_35627_.get(VillagerProfession.f_35589_).get(3));
            List<VillagerTrades.ItemListing> generic = List.of(
                    VillagerTrades.f_35628_.get(1));
            List<VillagerTrades.ItemListing> ours = level3.stream()
                    .filter(listing -> listing instanceof HunterTrades.Sale).toList();
            // Exactly one Sale in the pool; more would mean the listing was added twice.
            helper.m_246336_(ours.size() == 1 && level3.size() >= 3,
                    "The cleric's level 3 has " + ours.size()
                    + " holy water listings of " + level3.size());
            // The cleric must sell one splash holy water for 5 emeralds with 8 uses; the wandering
            // trader's offer below asks 6 emeralds with 4 uses.
            offer(helper, ours.get(0).m_213663_(cleric, random), 5, 8, "The cleric");

            ours = generic.stream().filter(listing -> listing instanceof HunterTrades.Sale).toList();
            helper.m_246336_(ours.size() == 1,
                    "The wandering trader has " + ours.size() + " holy water listings");
            offer(helper, ours.get(0).m_213663_(trader, random), 6, 4, "The wandering trader");

            // With the switch off the trade events add nothing; vanilla's own
            // listings are put in first, so they are counted.
            SZConfig.testHunters = false;
            // Both of the mod's listing types count as its own, so vanilla counts only what
            // neither type covers.
            Predicate<VillagerTrades.ItemListing> mine = listing ->
                    listing instanceof HunterTrades.Sale
                    || listing instanceof HunterTrades.HallowingSale;
            int vanilla = (int) level3.stream().filter(mine.negate()).count();
            // Rebuilds a level-keyed pool for levels 1 to 5, like the one the trade event carries,
            // with only vanilla's level-3 listings in it, so anything the handler adds can be
            // counted.
            Int2ObjectMap<List<VillagerTrades.ItemListing>> map = new Int2ObjectOpenHashMap<>();
            for (int i = 1; i < 6; i++) map.put(i, new ArrayList<>());
            level3.stream().filter(mine.negate()).forEach(map.get(3)::add);
            // With the switch off, neither handler may add anything: level 3 keeps its vanilla
            // count and the wanderer list stays empty.
            HunterTrades.onVillagerTrades(
                    new VillagerTradesEvent(map, VillagerProfession.f_35589_));
            List<VillagerTrades.ItemListing> wanderer = new ArrayList<>();
            List<VillagerTrades.ItemListing> rare = new ArrayList<>();
            HunterTrades.onWandererTrades(new WandererTradesEvent(wanderer, rare));
            helper.m_246336_(map.get(3).size() == vanilla && wanderer.isEmpty(),
                    "With the switch off the pools still get a listing: cleric "
                    + map.get(3).size() + " of vanilla's " + vanilla
                    + ", wanderer " + wanderer.size());

            // Switch back to the configured value, then fire both events again on the same lists.
            // Cleric level 3 must grow by one Sale, plus one more listing when fort hallowing
            // trades are on; with v vanilla listings that is v + 2. The wanderer must get one
            // listing in its common pool and none in its rare pool.
            SZConfig.testHunters = null;
            HunterTrades.onVillagerTrades(
                    new VillagerTradesEvent(map, VillagerProfession.f_35589_));
            HunterTrades.onWandererTrades(new WandererTradesEvent(wanderer, rare));
            int books = SZConfig.fortHallowingTrades() ? 1 : 0;
            helper.m_246336_(map.get(3).size() == vanilla + 1 + books
                    && wanderer.size() == 1 && rare.isEmpty(),
                    "With the switch on: cleric " + map.get(3).size() + ", wanderer "
                    + wanderer.size() + " + " + rare.size());
            helper.m_177412_();
        });
    }

    /**
     * Checks one offer in full: a single splash holy water as the result, exactly the given number
     * of emeralds as the first cost, no second cost, and the given maximum uses. Null is allowed
     * for so the message still prints.
     */
    private static void offer(GameTestHelper helper, MerchantOffer offer, int emeralds, int uses,
                              String who) {
        helper.m_246336_(offer != null
                && offer.m_45368_().m_150930_(ModItems.SPLASH_HOLY_WATER.get())
                && offer.m_45368_().m_41613_() == 1
                && offer.m_45352_().m_150930_(Items.f_42616_)
                && offer.m_45352_().m_41613_() == emeralds
                && offer.m_45364_().m_41619_() && offer.m_45373_() == uses,
                who + " offers " + (offer == null ? null
                : offer.m_45352_() + " -> " + offer.m_45368_() + ", " + offer.m_45373_() + " uses")
                + " (wanted " + emeralds + " emeralds -> 1 splash holy water, " + uses + " uses)");
    }

    // ---- converts and curing villagers -----------------------------------

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_193_holy_spare", m_177042_ = 100)
    public static void holyWaterSparesConverts(GameTestHelper helper) {
        setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerPlayer player = ZenroVelTests.realPlayer(helper, 7, 12);
            Zombie convert = still(helper, EntityType.f_20501_, 7, 9);
            // Tags the zombie as a convert under the mod's persistent data key, with a trade and a
            // nest number, so the splash must leave it alone.
            CompoundTag mark = new CompoundTag();
            mark.m_128359_("Trade", "cleric");
            mark.m_128405_("Nest", 1);
            convert.getPersistentData().m_128365_("zenrovel_converted", mark);

            ZombieVillager curing = still(helper, EntityType.f_20530_, 9, 7);
            CompoundTag cure = new CompoundTag();
            // The villager is saved to a tag first so that its other fields survive. Only
            // ConversionTime is set, and the tag is loaded back to start a cure.
            curing.m_7380_(cure);
            cure.m_128405_("ConversionTime", 6000);
            curing.m_7378_(cure);

            Zombie plain = still(helper, EntityType.f_20501_, 5, 7);
            // Guards the test's own setup: if the villager is not curing, the spare check below
            // would prove nothing.
            helper.m_246336_(curing.m_34408_(),
                    "(the test's zombie villager is not being cured)");

            splash(helper, new Vec3(7.5D, 2.0D, 7.5D), player);
            // Both the convert and the curing villager must keep full health, no fire and no
            // fright.
            for (Mob mob : List.of(convert, curing)) {
                helper.m_246336_(full(mob) && !mob.m_6060_()
                        && !Fright.is(mob),
                        "Holy water touched a convert or a curing villager: "
                        + about(mob));
            }
            // The plain zombie nearby must be hurt and burning, which shows that the splash did
            // reach this area.
            helper.m_246336_(!full(plain) && plain.m_6060_(),
                    "The plain zombie beside them was spared: " + about(plain));
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }
}
