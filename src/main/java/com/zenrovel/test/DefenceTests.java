/*
 * Game tests check that villagers at a player's base help with defence: a farmer carries surplus
 * crops to a chest, a smith strikes back at the zombie that hit him, a cleric heals after a fight,
 * a cleric and a cartographer gain extra trades, and a librarian warns of a mustered raid. Each
 * test runs the shared setup, waits for loading, then calls on() to switch on mercenary mode and
 * defence, set the clock and remove nearby villagers. Timed checks are chained as a sequence of
 * waits and assertions on the helper. The results are read from static counters such as
 * FarmerRun.trips and ClericCare.visits, which each test expects to start at zero.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.ClericCare;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.FarmerRun;
import com.zenrovel.defence.Librarians;
import com.zenrovel.defence.NestMapTrade;
import com.zenrovel.defence.SmithFight;
import com.zenrovel.merc.ExtraOffers;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The defence jobs of the village's own people: a farmer carries crops to the
 * food chest, a librarian warns of a mustered raid, a cleric heals the wounded
 * after a fight, and the weaponsmith hits back when a zombie hits him.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class DefenceTests {

    /**
     * Name of the structure template that every test here is built on.
     */
    private static final String ARENA = "arena";

    /**
     * Delegates to the shared suite setup, and every test calls it before anything else.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /** Full mercenary mode, defence on, the time of day set, nearby villagers removed. */
    private static void on(GameTestHelper h, long time) {
        // Both flags are static and outlive a test, so a test that switches one off, as
        // clericSellsHolyWater does, relies on on() to turn it back on in the next test.
        MercTestKit.on();
        SZConfig.testDefence = true;
        // One day is 24000 ticks, so the clock lands on the given time of day, one day later.
        h.m_177100_().m_8615_(24000 + time);
        // Clear out the villagers around the arena
        for (var v : new java.util.ArrayList<>(
                h.m_177100_().m_45976_(net.minecraft.world.entity.npc.Villager.class,
                        new AABB(at(h, 8, 8)).m_82400_(80)))) {
            // The list is copied first so that discarding a villager does not disturb the
            // collection being walked; the box reaches 80 blocks each way from the arena's middle
            // column.
            v.m_146870_();
        }
    }

    private static BlockPos at(GameTestHelper h, int x, int z) {
        // Turns a column given relative to the test structure, at height 2, into an absolute world
        // position, as respawn, the search box and the Librarians calls need.
        return h.m_177449_(new BlockPos(x, 2, z));
    }

    /** A farmer takes the surplus to the food chest; with no mercenary at the base he makes no trip. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_farmer", m_177042_ = 900)
    public static void farmerCarriesHarvestToTheFoodChest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 3000);
            var level = h.m_177100_();
            var player = MercTestKit.owner(h, 2, 2, 8, 8);

            // The crossbowman at the base is what lets the farmer run; removing him later is the
            // negative case.
            var merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 12, 10));
            MercTestKit.place(h, merc, 13, 2, 13, MercMode.STAND);

            var chest = MercTestKit.chest(h, 11, 11);
            // A level-2 walking farmer, given 20 carrots, 6 wheat and 5 seeds below.
            var farmer = MercTestKit.walker(h, 3, 10, VillagerProfession.f_35590_, 2);
            farmer.m_35311_().m_19173_(new ItemStack(Items.f_42619_, 20));  // carrots
            farmer.m_35311_().m_19173_(new ItemStack(Items.f_42405_, 6)); // wheat
            farmer.m_35311_().m_19173_(new ItemStack(Items.f_42404_, 5)); // seeds to keep

            h.m_177425_().m_177552_(() -> {
                // Waits until the chest holds 8 carrots and 2 bread: of the 20 carrots 12 stay
                // with the farmer, and the 6 wheat arrive as 2 bread, three wheat each.
                h.m_246336_(MercTestKit.count(level, chest, Items.f_42619_) == 8
                        && MercTestKit.count(level, chest, Items.f_42406_) == 2,
                        "The chest: " + MercTestKit.count(level, chest, Items.f_42619_)
                        + " carrots, " + MercTestKit.count(level, chest, Items.f_42406_)
                        + " bread; trips " + FarmerRun.trips
                        + ", the farmer " + farmer.m_20183_());
            }).m_177562_(() -> {
                // Once the chest is filled, the farmer holds 20 - 8 = 12 carrots, no wheat or
                // bread, and all 5 seeds untouched.
                h.m_246336_(farmer.m_35311_().m_18947_(Items.f_42619_) == 12
                        && farmer.m_35311_().m_18947_(Items.f_42405_) == 0
                        && farmer.m_35311_().m_18947_(Items.f_42404_) == 5
                        && farmer.m_35311_().m_18947_(Items.f_42406_) == 0,
                        "The farmer keeps " + farmer.m_35311_().m_18947_(Items.f_42619_)
                        + " carrots, " + farmer.m_35311_().m_18947_(Items.f_42405_)
                        + " wheat, " + farmer.m_35311_().m_18947_(Items.f_42404_) + " seeds");
                // Exactly one trip with one load, so he did not keep running after the drop.
                h.m_246336_(FarmerRun.trips == 1 && FarmerRun.deliveries == 1,
                        "Trips " + FarmerRun.trips + ", loads " + FarmerRun.deliveries);
                // No mercenary at the base any more: no further trips
                merc.m_146870_();
                // With the mercenary gone and the registry and defence state cleared, no base
                // remains; the next check expects trips back at 0 after this reset.
                MercRegistry.of(level).clear();
                Defence.clear();
                // New carrots give him a reason to run, so a missing trip can only be down to the
                // absent mercenary.
                farmer.m_35311_().m_19173_(new ItemStack(Items.f_42619_, 10));
            }).m_177546_(120, () -> {
                // After 120 ticks there was no trip and the chest still has its 8 carrots.
                h.m_246336_(FarmerRun.trips == 0
                        && MercTestKit.count(level, chest, Items.f_42619_) == 8,
                        "A trip with no mercenary at the base: " + FarmerRun.trips
                        + ", the chest " + MercTestKit.count(level, chest, Items.f_42619_));
            }).m_177543_();
        });
    }

    /** The smith hits back at the zombie that hit him, and only at a base. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_smith", m_177042_ = 700)
    public static void weaponsmithHitsBack(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 18000);
            var player = MercTestKit.owner(h, 2, 2, 8, 8);

            // The smith stands at (7,7) with the attacker next to him at (8,7) and a second zombie
            // at (13,7) that never attacks, to check that he picks the right target.
            var smith = MercTestKit.villager(h, 7, 7, VillagerProfession.f_35599_, 2);
            var zombie = MercTestKit.zombie(h, 8, 7);
            var other = MercTestKit.zombie(h, 13, 7);
            // No helmet and no armour
            for (var z : List.of(zombie, other)) {
                z.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, ItemStack.f_41583_);
                // Armour set to 0 as well, so the damage check below counts the smith's blows
                // without reduction.
                z.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                        .m_22100_(0);
            }

            // Away from the base the smith does not fight back
            MercTestKit.respawn(h, player, at(h, 8, 8).m_7918_(200, 0, 0));
            // The first hit lands while the owner is 200 blocks east, too far for the arena to
            // count as his base.
            zombie.m_7327_(smith);
            // A one-element array lets the lambdas below record and then read the tick of the
            // second hit.
            final long[] hit = new long[1];

            h.m_177425_().m_177546_(30, () -> {
                // After 30 ticks: an empty hand, no blows counted and the zombie at full health.
                h.m_246336_(smith.m_21205_().m_41619_() && SmithFight.blows == 0
                        && zombie.m_21223_() == zombie.m_21233_(),
                        "Away from a base he fought: " + smith.m_21205_()
                        + ", blows " + SmithFight.blows);
                // The owner returns to the base and the zombie hits again; the tick saved here is
                // the reference for all the timing checks that follow.
                MercTestKit.respawn(h, player, at(h, 8, 8));
                smith.f_19802_ = 0;
                zombie.m_7327_(smith);
                hit[0] = h.m_177436_();
            }).m_177546_(1, () -> {
                // Only one tick later the smith must already hold a sword.
                h.m_246336_(SmithFight.isSword(smith.m_21205_()),
                        "No sword in his hand: " + smith.m_21205_());
            }).m_177552_(() -> {
                // The zombie lost at least six health, or died
                h.m_246336_(zombie.m_21233_() - zombie.m_21223_() >= 6 || !zombie.m_6084_(),
                        "The zombie lost only " + (zombie.m_21233_() - zombie.m_21223_()));
            }).m_177562_(() -> {
                // Once the zombie has lost 6 health or died, no more than 40 ticks may have passed
                // since the hit.
                h.m_246336_(h.m_177436_() - hit[0] <= 40,
                        "His first blow came after " + (h.m_177436_() - hit[0]) + " ticks");
            }).m_177552_(() -> {
                // The sword is put away again
                h.m_246336_(smith.m_21205_().m_41619_(),
                        "The sword is still out " + (h.m_177436_() - hit[0]) + " ticks on");
            }).m_177562_(() -> {
                // He stands still, and hits the right one
                h.m_246336_(h.m_177436_() - hit[0] >= 200,
                        "The sword went after only " + (h.m_177436_() - hit[0]) + " ticks");
                h.m_246336_(other.m_21223_() == other.m_21233_(),
                        "He hit a zombie that never hit him: " + other.m_21223_());
                // Compares his position with the spot where he was spawned; less than one block of
                // drift is allowed.
                h.m_246336_(smith.m_20182_().m_82554_(net.minecraft.world.phys.Vec3.m_82539_(at(h, 7, 7)))
                        < 1, "He moved");
            }).m_177543_();
        });
    }
    /** After a fight at a base the cleric heals the wounded, once per cooldown, and not with a foe near. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_cleric", m_177042_ = 1500)
    public static void clericHealsAfterAFight(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 3000);
            var level = h.m_177100_();
            // The owner stands at (7,3), so the zombie spawned later at (7,13) is 10 blocks from
            // him, the distance quoted in the failure message.
            var player = MercTestKit.owner(h, 7, 3, 8, 8);
            player.m_21153_(10); // wounded

            var merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 12, 10));
            MercTestKit.place(h, merc, 9, 2, 4, MercMode.STAND);
            merc.m_21153_(merc.m_21233_() / 2); // wounded too

            // The cleric starts at (3,12), away from the player, so a visit means walking over.
            var cleric = MercTestKit.walker(h, 3, 12, VillagerProfession.f_35589_, 2);
            Defence.noteFight(player.m_20148_(), level.m_46467_() - 300); // a fight 300 ticks ago
            // One-element holder so that the zombie made in one step can be removed in a later
            // one.
            final var zombie = new net.minecraft.world.entity.monster.Zombie[1];

            h.m_177425_().m_177552_(() -> {
                // Both get Regeneration
                h.m_246336_(player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_)
                        && merc.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_),
                        "Regeneration: the player " + player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_)
                        + ", the mercenary " + merc.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_)
                        + "; visits " + ClericCare.visits
                        + ", the cleric " + cleric.m_20270_(player) + " off");
            }).m_177562_(() -> {
                // One visit healed two, the player and the mercenary, and the mercenary carries a
                // ClericAt tag in its persistent data.
                h.m_246336_(ClericCare.visits == 1 && ClericCare.healed == 2,
                        "Visits " + ClericCare.visits + ", healed " + ClericCare.healed);
                h.m_246336_(merc.getPersistentData().m_128441_("ClericAt"),
                        "No mark on the mercenary");

                // The cooldown: a second fight within it brings no visit
                Defence.noteFight(player.m_20148_(), level.m_46467_() - 300);
            }).m_177546_(100, () -> {
                // 100 ticks later the count is still 1, so the cooldown held back the second
                // fight.
                h.m_246336_(ClericCare.visits == 1,
                        "A second visit within the cooldown: " + ClericCare.visits);
                // A zombie near the player: no visit either
                merc.m_146870_();
                // Clearing the defence state resets the counters, since the next check expects
                // visits at 0; effects are removed and health set to 10 so that a new heal would
                // show.
                Defence.clear();
                player.m_21219_();
                player.m_21153_(10);
                zombie[0] = MercTestKit.zombie(h, 7, 13);
                // The fight is noted with the zombie already in place, so only the nearby foe can
                // hold the cleric back.
                Defence.noteFight(player.m_20148_(), level.m_46467_() - 300);
            }).m_177546_(100, () -> {
                // No visit and no Regeneration while the zombie stands 10 blocks from the player.
                h.m_246336_(ClericCare.visits == 0
                        && !player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_),
                        "The cleric came with a foe 10 off: visits " + ClericCare.visits);
                // Once the zombie is gone, the same noted fight should bring the cleric.
                zombie[0].m_146870_();
            }).m_177552_(() -> {
                h.m_246336_(player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_),
                        "No Regeneration after the foe went: visits " + ClericCare.visits);
            }).m_177543_();
        });
    }

    /**
     * The cleric sells splash holy water from level 3: a level-2 cleric does
     * not list it, a level-3 one lists it once, and with the defence off it
     * is not added at all.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_cleric_trade", m_177042_ = 100)
    public static void clericSellsHolyWater(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 3000);
            // Named junior but at level 3, the level from which the offer appears; the apprentice
            // is at level 2.
            var junior = MercTestKit.villager(h, 5, 5, VillagerProfession.f_35589_, 3);
            var apprentice = MercTestKit.villager(h, 9, 9, VillagerProfession.f_35589_, 2);

            // Calling ensure twice shows that a repeated refresh adds no second offer.
            for (int i = 0; i < 2; i++) { // two refreshes each
                ExtraOffers.ensure(junior);
                ExtraOffers.ensure(apprentice);
            }
            h.m_246336_(holyWater(junior) == 1,
                    "A level-3 cleric's holy water offers: " + holyWater(junior));
            h.m_246336_(holyWater(apprentice) == 0,
                    "A level-2 cleric's holy water offers: " + holyWater(apprentice));

            // Turned off only for this check; on() sets it back at the start of the next test.
            SZConfig.testDefence = false;
            var fresh = MercTestKit.villager(h, 11, 5, VillagerProfession.f_35589_, 3);
            // Counting before and after, rather than expecting 0, keeps the check valid whatever
            // the villager already sells.
            int before = holyWater(fresh);
            ExtraOffers.ensure(fresh);
            h.m_246336_(holyWater(fresh) == before, "Added with the [defence] off");
            // Marks the test passed at once, since every check above ran within this tick.
            h.m_177412_();
        });
    }

    /**
     * Counts the offers whose sold item is splash holy water; this count feeds both the
     * exactly-one and the zero checks.
     */
    private static int holyWater(net.minecraft.world.entity.npc.Villager v) {
        int n = 0;
        for (var offer : v.m_6616_()) {
            n += offer.m_45368_().m_150930_(
                    com.zenrovel.registry.ModItems.SPLASH_HOLY_WATER.get()) ? 1 : 0;
        }
        return n;
    }

    /**
     * A cartographer from level 2 sells a map of the nearest live nest, with a
     * red cross at its gate; once that nest is abandoned the next one is sold.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_map", m_177042_ = 100)
    public static void cartographerSellsANestMap(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 3000);
            var cartographer = MercTestKit.villager(h, 7, 7, VillagerProfession.f_35588_, 2);
            var novice = MercTestKit.villager(h, 9, 9, VillagerProfession.f_35588_, 1);

            ExtraOffers.ensure(cartographer);
            // With no nest in the world the cartographer gets no nest map.
            h.m_246336_(maps(cartographer).isEmpty(), "A nest map with no nest: "
                    + maps(cartographer).size());

            // Two nests are made; the test treats the first as the nearer one, so the map must
            // point to it.
            var near = RaidTestKit.dataNest(h, 300);
            var far = RaidTestKit.dataNest(h, 700);

            ExtraOffers.ensure(cartographer);
            ExtraOffers.ensure(cartographer); // a repeated refresh adds no second map
            ExtraOffers.ensure(novice);
            // A level-1 cartographer is below the level at which the offer starts.
            h.m_246336_(maps(novice).isEmpty(), "A level-1 cartographer sells it");

            var offers = maps(cartographer);
            h.m_246336_(offers.size() == 1, "Nest map offers: " + offers.size());
            var offer = offers.get(0);
            var map = offer.m_45368_();
            // The sold item must be a filled map with map data, and its nest id must be the nearer
            // nest's.
            h.m_246336_(map.m_150930_(Items.f_42573_)
                    && MapItem.m_151131_(map) != null
                    && NestMapTrade.nestOf(map) == near.id,
                    "The map: " + map + " of nest " + NestMapTrade.nestOf(map)
                    + " (the nearest is " + near.id + ")");
            // Paid for in emeralds, with the count taken from the config price.
            h.m_246336_(offer.m_45358_().m_150930_(Items.f_42616_)
                    && offer.m_45358_().m_41613_() == SZConfig.defenceNestMapPrice(),
                    "Its price: " + offer.m_45358_());

            // The map carries a red cross at the nest's gate
            var decor = map.m_41783_() != null
                    ? map.m_41783_().m_128437_("Decorations", 10)
                    : new net.minecraft.nbt.ListTag();
            // Decorations are read as a list of compound tags (tag type 10); with no tag at all
            // the list is empty and the loop finds no cross.
            boolean cross = false;
            for (int i = 0; i < decor.size(); i++) {
                var d = decor.m_128728_(i);
                // A decoration counts when its type byte is the red X and its x and z, cut to
                // ints, match the gate; a stored 12.0 matches a gate at x = 12.
                cross |= d.m_128445_("type") == net.minecraft.world.level.saveddata.maps.MapDecoration.Type.RED_X.m_77853_()
                        && (int) d.m_128459_("x") == near.gate().m_123341_()
                        && (int) d.m_128459_("z") == near.gate().m_123343_();
            }
            h.m_246336_(cross, "No red cross at the gate " + near.gate() + ": " + decor);
            // The map must carry a custom name given as the translation key item.zenrovel.nest_map
            // rather than as fixed text.
            h.m_246336_(map.m_41788_() && map.m_41786_().m_214077_() instanceof
                    net.minecraft.network.chat.contents.TranslatableContents t
                    && t.m_237508_().equals("item.zenrovel.nest_map"),
                    "Its name: " + map.m_41786_());

            // The nest dies off -> the next one is sold instead
            near.state = com.zenrovel.nest.NestState.ABANDONED;
            // With the near nest abandoned, a refresh swaps its map for one offer of the far nest,
            // not a second offer.
            ExtraOffers.ensure(cartographer);
            offers = maps(cartographer);
            h.m_246336_(offers.size() == 1
                    && NestMapTrade.nestOf(offers.get(0).m_45368_()) == far.id,
                    "After its nest died: " + offers.size() + " offers");

            // Both dead: no map is sold at all
            far.state = com.zenrovel.nest.NestState.ABANDONED;
            // With both nests abandoned, the refresh removes the map offer entirely.
            ExtraOffers.ensure(cartographer);
            h.m_246336_(maps(cartographer).isEmpty(), "A dead nest's map is still sold");
            h.m_177412_();
        });
    }

    private static java.util.List<MerchantOffer> maps(
            net.minecraft.world.entity.npc.Villager v) {
        // nestOf gives a negative value for any item that is not a nest map, so only nest-map
        // offers pass the filter.
        return v.m_6616_().stream()
                .filter(o -> com.zenrovel.defence.NestMapTrade.nestOf(o.m_45368_()) >= 0)
                .toList();
    }

    /** A librarian walks to the player and warns once of a raid mustered against the base. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_librarian", m_177042_ = 700)
    public static void librarianWarnsOfARaid(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 13500); // night
            var level = h.m_177100_();
            var player = MercTestKit.owner(h, 3, 3, 8, 8);
            var base = at(h, 8, 8);
            var librarian = MercTestKit.walker(h, 12, 12,
                    VillagerProfession.f_35594_, 2);

            var owners = List.of(player.m_20148_());
            // The muster point lies 300 blocks toward negative z and 10 east of the base; a true
            // result means a librarian set out.
            h.m_246336_(Librarians.raidMustered(level, base, base.m_7918_(10, 0, -300), owners),
                    "No librarian set out");

            // Waits until the librarian is within 4 blocks of the player and has left one warning.
            h.m_177425_().m_177552_(() -> {
                // He walks to the player and leaves one warning
                h.m_246336_(librarian.m_20270_(player) < 4
                        && Librarians.testWarnings == 1,
                        "The librarian is " + librarian.m_20270_(player)
                        + " off, warnings " + Librarians.testWarnings);
            }).m_177546_(40, () -> {
                // 40 ticks on, the counts have not grown, and the side reported is north, matching
                // the negative z offset of the muster point.
                h.m_246336_(Librarians.testWarnings == 1 && Librarians.testSigns == 1,
                        "Warnings " + Librarians.testWarnings
                        + ", signs " + Librarians.testSigns);
                h.m_246336_("zenrovel.side.from.n".equals(Librarians.testLastSide),
                        "The side: " + Librarians.testLastSide);

                // With librarianWarns off: no warning
                SZConfig.testDefenceOff.add("librarianWarns");
                h.m_246336_(!Librarians.raidMustered(level, base,
                        base.m_7918_(0, 0, -300), owners),
                        "Warned with librarianWarns off");
                // Removed straight after the check: the set is static, and a key left in it would
                // silence warnings in later tests.
                SZConfig.testDefenceOff.remove("librarianWarns");

                // No librarian: no warning
                librarian.m_146870_();
                // With the librarian discarded there is no one to carry the warning, so the call
                // returns false.
                h.m_246336_(!Librarians.raidMustered(level, base,
                        base.m_7918_(0, 0, -300), owners),
                        "Warned with no librarian");
            }).m_177546_(20, () -> {
                // No further signs or warnings
                h.m_246336_(Librarians.testSigns == 1 && Librarians.testWarnings == 1,
                        "Signs " + Librarians.testSigns
                        + ", warnings " + Librarians.testWarnings);
            }).m_177543_();
        });
    }

    /**
     * Away from the player's base the farmer, the cleric and the librarian
     * do nothing.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_defence_away", m_177042_ = 400)
    public static void defenceOnlyAtABase(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            on(h, 3000);
            var level = h.m_177100_();
            var player = MercTestKit.owner(h, 7, 3, 8, 8);
            var merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 12, 10));
            MercTestKit.place(h, merc, 13, 2, 13, MercMode.STAND);
            var chest = MercTestKit.chest(h, 11, 11);
            // The same layout as the farmer test, plus a cleric and a librarian, so each of the
            // three has what it needs except an owner at the base.
            var farmer = MercTestKit.walker(h, 3, 10, VillagerProfession.f_35590_, 2);
            farmer.m_35311_().m_19173_(new ItemStack(Items.f_42619_, 20));
            MercTestKit.walker(h, 3, 12, VillagerProfession.f_35589_, 2);
            MercTestKit.walker(h, 12, 3, VillagerProfession.f_35594_, 2);

            // 200 blocks away from the base
            var far = at(h, 8, 8).m_7918_(200, 0, 0);
            // The owner is moved 200 blocks east of the arena, where the base no longer counts.
            MercTestKit.respawn(h, player, far);
            player.m_21153_(10);
            Defence.noteFight(player.m_20148_(), level.m_46467_() - 300);

            // Neither a base at the owner's new spot nor the arena base may produce a warning.
            h.m_246336_(!Librarians.raidMustered(level, far, far.m_7918_(0, 0, -300),
                    List.of(player.m_20148_()))
                    && !Librarians.raidMustered(level, at(h, 8, 8), far.m_7918_(0, 0, -300),
                            List.of(player.m_20148_())),
                            "A warning away from the base");
            // After 200 ticks none of the three has acted: no trip, no visit or heal, and no sign
            // or warning.
            h.m_177425_().m_177546_(200, () -> {
                h.m_246336_(FarmerRun.trips == 0
                        && MercTestKit.count(level, chest, Items.f_42619_) == 0,
                        "The farmer's trips " + FarmerRun.trips);
                h.m_246336_(ClericCare.visits == 0
                        && !player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_),
                        "The cleric's visits " + ClericCare.visits);
                h.m_246336_(Librarians.testSigns == 0 && Librarians.testWarnings == 0,
                        "The librarian's signs " + Librarians.testSigns);
            }).m_177543_();
        });
    }
}
