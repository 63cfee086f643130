/*
 * Game tests that check the village crafts and the mercenaries' gear wear. Each test calls setup,
 * then runs its body through ZenroVelTests.whenLoaded, which calls MastersTestKit.on197 with a
 * per-test long and places an owning player, mercenaries, villagers and blocks. The fletcher,
 * smiths, food and bell tests then run a GameTestHelper sequence that waits for static counters on
 * Fletchers, Smiths, FoodRuns, BellRingers and VillageDefence and checks them again after a delay
 * to show a round is not repeated. The wear and quiver tests drive the code with direct calls and
 * succeed at once. Several tests also switch static SZConfig test flags off partway through their
 * body.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.defence.BaseAlarm;
import com.zenrovel.defence.BellRingers;
import com.zenrovel.defence.Defence;
import com.zenrovel.defence.Fletchers;
import com.zenrovel.defence.FoodRuns;
import com.zenrovel.defence.Smiths;
import com.zenrovel.hunter.Ballista;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.MercWear;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.merc.goal.CrossbowGoal;
import com.zenrovel.nest.village.VillageDefence;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the villager crafts and the mercenaries' gear on the {@code sz_197} plan.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CraftsTests {

    /**
     * Structure template used by every test here; because of PrefixGameTestTemplate(false) the
     * name is used as is, without the class name in front.
     */
    private static final String ARENA = "arena";

    /**
     * Each test calls this first, and it only hands off to the shared ZenroVelTests setup.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    /**
     * Creates a ballista of the mod's entity type in the test level and fails the test at once if
     * creation gives null, so callers never see a null.
     */
    private static Ballista ballista(GameTestHelper h, int x, int z) {
        Ballista b = ModEntities.BALLISTA.get().m_20615_(h.m_177100_());
        if (b == null) {
            throw new GameTestAssertException("No ballista was made");
        }
        BlockPos at = MastersTestKit.at(h, x, z);
        // Places it at the centre of the block from MastersTestKit.at, with 0.5 added to x and z,
        // passing 0f and null as the last two arguments, before adding it to the level.
        b.place(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, null);
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Counts the heavy bolts over both racks, sides 0 and 1; a rack holding any other item adds
     * nothing. Rack 0 with 4 fire bolts and rack 1 with 4 heavy bolts gives 4.
     */
    private static int heavy(Ballista b) {
        int n = 0;
        for (int side : new int[] {0, 1}) {
            if (b.rack(side).m_150930_(ModItems.HEAVY_BOLT.get())) {
                n += b.rack(side).m_41613_();
            }
        }
        return n;
    }

    private static ItemStack worn(Item item, double left) {
        ItemStack s = new ItemStack(item);
        // Damage is set so the fraction `left` of the durability remains: damage = round(max * (1
        // - left)). For left 0.4 and a max of 250 this is round(150.0) = 150, which leaves 100 of
        // 250.
        s.m_41721_((int) Math.round(s.m_41776_() * (1 - left)));
        return s;
    }

    // --- craft 1: the fletcher ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_crafts_fletch", m_177042_ = 1500)
    public static void fletcherRefillsBallistasAndQuivers(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            // The long given to on197 differs per test; the checks' messages tie this one to the
            // morning and 11500 to the evening.
            MastersTestKit.on197(h, 2000L);
            ServerPlayer player = MercTestKit.owner(h, 13, 13, 8, 8);

            // Racks are read by side 0 and 1, and a ballista made here starts with both empty.
            Ballista a = ballista(h, 4, 4);   // empty racks
            Ballista b = ballista(h, 12, 4);  // four fire bolts on one side
            // Only side 0 of B is filled, so the fletcher has three empty racks to fill: both of
            // A's and B's side 1.
            b.setRack(0, new ItemStack(ModItems.FIRE_BOLT.get(), 4));

            // A crossbowman whose quiver is to be filled, and one with tipped arrows.
            var c = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 2, 10, 3, 13, MercMode.STAND);
            var d = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 13, 9, 12, 12, MercMode.STAND);
            // D's ten tipped arrows are later compared against this same stack, so the fletcher
            // must leave a tipped quiver as it is.
            ItemStack tipped = PotionUtils.m_43549_(new ItemStack(Items.f_42738_, 10), Potions.f_43584_);
            d.setQuiver(tipped);

            // A walker is a villager with the given profession, spawned at grid cell (8, 7).
            Villager fletcher = MercTestKit.walker(h, 8, 7, VillagerProfession.f_35592_, 2);

            // Waits until the fletcher's counters reach 8 bolts and 16 arrows, runs the checks
            // once, then checks again 200 ticks later before succeeding.
            h.m_177425_().m_177552_(() -> {
                h.m_246336_(Fletchers.bolts == 8 && Fletchers.arrows == 16, "Bolts " + Fletchers.bolts
                        + ", arrows " + Fletchers.arrows + "; rounds " + Fletchers.rounds
                        + ", the fletcher at " + fletcher.m_20183_());
            }).m_177562_(() -> {
                // The total over A and B must be 8 heavy bolts with all three empty racks holding
                // them, but the split between racks is not fixed.
                h.m_246336_(heavy(a) + heavy(b) == 8
                        && a.rack(0).m_150930_(ModItems.HEAVY_BOLT.get())
                        && a.rack(1).m_150930_(ModItems.HEAVY_BOLT.get())
                        && b.rack(1).m_150930_(ModItems.HEAVY_BOLT.get()), "The racks: A " + a.rack(0)
                        + " / " + a.rack(1) + ", B " + b.rack(0) + " / " + b.rack(1));
                h.m_246336_(b.rack(0).m_150930_(ModItems.FIRE_BOLT.get()) && b.rack(0).m_41613_() == 4,
                        "B's fire bolts: " + b.rack(0));
                // All 16 arrows from the fletcher's counter must be in C's quiver; D's tipped
                // quiver takes none.
                h.m_246336_(c.quiver().m_150930_(Items.f_42412_) && c.quiver().m_41613_() == 16,
                        "C's quiver: " + c.quiver());
                h.m_246336_(ItemStack.m_150942_(d.quiver(), tipped) && d.quiver().m_41613_() == 10,
                        "D's quiver: " + d.quiver());
                h.m_246336_(Fletchers.rounds == 1, "Rounds " + Fletchers.rounds);
            }).m_177546_(200, () -> {
                // Nothing may have changed after 200 ticks, so the fletcher makes a single round
                // per morning.
                h.m_246336_(Fletchers.rounds == 1 && Fletchers.bolts == 8 && Fletchers.arrows == 16,
                        "A second round the same morning: rounds " + Fletchers.rounds + ", bolts "
                                + Fletchers.bolts + ", arrows " + Fletchers.arrows);
            }).m_177543_();
        });
    }

    // --- craft 2: the smiths ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_crafts_smiths", m_177042_ = 1500)
    public static void smithsRepairInTheEvening(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 11500L);
            ServerPlayer player = MercTestKit.owner(h, 13, 13, 8, 8);

            // A man-at-arms with sword and chestplate at 40%: the toolsmith mends the sword, the armorer the plate.
            var m = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 2, 2, 3, 6, MercMode.STAND);
            // Both pieces are left with 40% of their durability, as worn computes it.
            m.wear(EquipmentSlot.MAINHAND, worn(Items.f_42383_, 0.4));
            m.wear(EquipmentSlot.CHEST, worn(Items.f_42469_, 0.4));
            // Damage values are read before any mending, to compare with after the round and to
            // restore afterwards.
            int swordWas = m.m_21205_().m_41773_();
            int chestWas = m.m_6844_(EquipmentSlot.CHEST).m_41773_();

            // A man-at-arms with a worn kit sword, which the smiths leave alone.
            var k = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 13, 2, 12, 6, MercMode.STAND);
            // The kit sword is set to damage 100 and must still read 100 after the round, as the
            // smiths skip kit gear.
            k.m_21205_().m_41721_(100);

            Villager toolsmith = MercTestKit.walker(h, 8, 11, VillagerProfession.f_35598_, 2);
            Villager armorer = MercTestKit.walker(h, 10, 11, VillagerProfession.f_35586_, 2);

            // Two mended items are expected: the toolsmith's sword and the armorer's chestplate.
            h.m_177425_().m_177552_(() -> {
                h.m_246336_(Smiths.mended == 2, "Mended " + Smiths.mended + "; rounds " + Smiths.toolRounds
                        + "/" + Smiths.armorRounds + ", the toolsmith at " + toolsmith.m_20183_()
                        + ", the armorer at " + armorer.m_20183_());
            }).m_177562_(() -> {
                ItemStack sword = m.m_21205_();
                ItemStack chest = m.m_6844_(EquipmentSlot.CHEST);
                // Each item's damage drops by Smiths.share of that item. With a max of 250, share
                // is 250 / 4 = 62 in integer division, so a damage of 150 becomes 88.
                h.m_246336_(sword.m_41773_() == swordWas - Smiths.share(sword)
                        && chest.m_41773_() == chestWas - Smiths.share(chest),
                        "The sword " + swordWas + " -> " + sword.m_41773_() + ", the chestplate "
                                + chestWas + " -> " + chest.m_41773_());
                h.m_246336_(Smiths.share(sword) == sword.m_41776_() / 4,
                        "A quarter of the sword: " + Smiths.share(sword));
                h.m_246336_(k.m_21205_().m_41773_() == 100, "The kit's sword was mended: "
                        + k.m_21205_().m_41773_());
                h.m_246336_(Smiths.toolRounds == 1 && Smiths.armorRounds == 1, "Rounds "
                        + Smiths.toolRounds + "/" + Smiths.armorRounds);
                // Wear the gear again, so a second round would show.
                m.m_21205_().m_41721_(swordWas);
                // With both items worn back to their old damage, a second mending round would
                // lower the sword's damage; the check 200 ticks later needs it to still equal
                // swordWas.
                m.m_6844_(EquipmentSlot.CHEST).m_41721_(chestWas);
            }).m_177546_(200, () -> {
                h.m_246336_(Smiths.mended == 2 && Smiths.toolRounds == 1 && Smiths.armorRounds == 1
                        && m.m_21205_().m_41773_() == swordWas, "A second round the same evening: "
                        + "mended " + Smiths.mended + ", rounds " + Smiths.toolRounds + "/"
                        + Smiths.armorRounds);
            }).m_177543_();
        });
    }

    // --- the wear: blows wear the gear, but never past its last tenth ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_crafts_wear", m_177042_ = 200)
    public static void mercGearWearsButNeverBreaks(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 14000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 13, 13, 8, 8);

            // M gets a fresh sword, C a helmet and a crossbow, while K keeps the kit gear given by
            // MastersTestKit.merc.
            var m = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 2, 2, 4, 8, MercMode.STAND);
            m.wear(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            var c = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 13, 2, 12, 8, MercMode.STAND);
            c.wear(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            c.wear(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
            var k = MastersTestKit.merc(h, player, MercKind.MAN_AT_ARMS, 6, 12, 6, 10, MercMode.STAND);

            // A zombie to hit, and mercenaries that stand still.
            Zombie zombie = MastersTestKit.idleZombie(h, 5.5, 8.5, 500f);
            // With their AI off the mercenaries take no action of their own, so each blow below
            // comes only from a direct call.
            m.m_21557_(true);
            c.m_21557_(true);
            k.m_21557_(true);

            // A first hit on a fresh sword must wear it by exactly one point.
            h.m_246336_(m.m_7327_(zombie), "The blow did not hit");
            h.m_246336_(m.m_21205_().m_41773_() == 1, "The sword after a blow: " + m.m_21205_().m_41773_());
            // Called again at once, the blow is expected to fail while the zombie's invulnerable
            // time from the first hit is still running, and the damage must stay 1; later blows
            // set f_19802_ to 0 first for this reason.
            h.m_246336_(!m.m_7327_(zombie) && m.m_21205_().m_41773_() == 1,
                    "A blow that missed wore it");

            // An 8-point mob attack from the zombie on C must wear the helmet by 2 points.
            c.m_6469_(level.m_269111_().m_269333_(zombie), 8f);
            h.m_246336_(c.m_6844_(EquipmentSlot.HEAD).m_41773_() == 2,
                    "The helmet after a blow: " + c.m_6844_(EquipmentSlot.HEAD).m_41773_());

            // A shot fired through CrossbowGoal.shoot directly must wear the crossbow by one
            // point.
            CrossbowGoal.shoot(c, zombie);
            h.m_246336_(c.m_21205_().m_41773_() == 1, "The crossbow after a shot: "
                    + c.m_21205_().m_41773_());

            // The kit's own sword does not wear.
            zombie.f_19802_ = 0;
            // K's hit must land and its kit sword must stay at damage 0.
            h.m_246336_(k.m_7327_(zombie) && k.m_21205_().m_41773_() == 0,
                    "The kit's sword wore: " + k.m_21205_().m_41773_());

            // At its last tenth the sword wears no further.
            ItemStack sword = m.m_21205_();
            // Damage is set so exactly MercWear.floor points remain. With a max of 250 and a floor
            // of 25 this is 225, and after the hit it must still be 225.
            sword.m_41721_(sword.m_41776_() - MercWear.floor(sword));
            zombie.f_19802_ = 0;
            h.m_246336_(m.m_7327_(zombie) && sword.m_41773_() == sword.m_41776_() - MercWear.floor(sword),
                    "The sword went below a tenth: " + sword.m_41773_() + " of " + sword.m_41776_());

            // The helmet, one point above its last tenth, wears down to it and no further.
            ItemStack helmet = c.m_6844_(EquipmentSlot.HEAD);
            // One point above the floor: the 8-point blow that wore 2 points before may take only
            // this last one, and the helmet must stay the same stack in the head slot.
            helmet.m_41721_(helmet.m_41776_() - MercWear.floor(helmet) - 1); // one left
            // C was hurt at the earlier blow, so its invulnerable time is cleared before it is hit
            // again.
            c.f_19802_ = 0;
            c.m_6469_(level.m_269111_().m_269333_(zombie), 8f);
            h.m_246336_(helmet.m_41773_() == helmet.m_41776_() - MercWear.floor(helmet)
                            && c.m_6844_(EquipmentSlot.HEAD) == helmet, "The helmet at its last tenth: "
                    + helmet.m_41773_() + " of " + helmet.m_41776_());

            // With the wear switched off, nothing wears.
            SZConfig.testMercWear = false;
            // The sword is set back to damage 0 so that any wear shows. SZConfig.testMercWear is a
            // static field, so it stays off for the rest of this body.
            sword.m_41721_(0);
            zombie.f_19802_ = 0;
            h.m_246336_(m.m_7327_(zombie) && sword.m_41773_() == 0,
                    "gearWears off, the sword wore: " + sword.m_41773_());
            helmet.m_41721_(0);
            c.f_19802_ = 0;
            c.m_6469_(level.m_269111_().m_269333_(zombie), 8f);
            h.m_246336_(helmet.m_41773_() == 0,
                    "gearWears off, the helmet wore: " + helmet.m_41773_());
            // Every check here ran in the same tick, so the test succeeds right away.
            h.m_177412_();
        });
    }

    // --- craft 3: the fisherman and the butcher ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_crafts_food", m_177042_ = 1500)
    public static void fishermanAndButcherBringCookedFood(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 3000L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 2, 2, 8, 8);

            // The crossbowman and his chest.
            var merc = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 12, 10, 13, 13,
                    MercMode.STAND);
            // The mercenary's chest is at grid cell (11, 11), beside his post.
            BlockPos chest = MercTestKit.chest(h, 11, 11);

            Villager fisher = MercTestKit.walker(h, 3, 10, VillagerProfession.f_35591_, 2);
            Villager butcher = MercTestKit.walker(h, 3, 6, VillagerProfession.f_35587_, 2);

            // Waits until the chest holds 2 cod, 2 salmon and 4 meat. The meat is summed over four
            // items, so any mix of them passes.
            h.m_177425_().m_177552_(() -> {
                int meat = 0;
                for (var meats : new Item[] {Items.f_42486_, Items.f_42580_,
                        Items.f_42659_, Items.f_42582_}) {
                    meat += MercTestKit.count(level, chest, meats);
                }
                h.m_246336_(MercTestKit.count(level, chest, Items.f_42530_) == 2
                        && MercTestKit.count(level, chest, Items.f_42531_) == 2 && meat == 4,
                        "The chest: " + MercTestKit.count(level, chest, Items.f_42530_) + " cod, "
                                + MercTestKit.count(level, chest, Items.f_42531_) + " salmon, "
                                + meat + " meat; trips " + FoodRuns.trips);
            }).m_177546_(120, () -> {
                // After 120 more ticks the counters must show one trip each, 4 fish and 4 meat,
                // and no more.
                h.m_246336_(FoodRuns.trips == 2 && FoodRuns.fish == 4 && FoodRuns.meat == 4,
                        "Trips " + FoodRuns.trips + ", fish " + FoodRuns.fish
                                + ", meat " + FoodRuns.meat);

                // A full chest is a trip not taken.
                fill(level, chest, new ItemStack(Items.f_42329_, 64));
                // Removing the SzFoodDay key from both villagers' persistent data lets them go out
                // again the same day, so only the full chest can stop a trip.
                fisher.getPersistentData().m_128473_("SzFoodDay");
                butcher.getPersistentData().m_128473_("SzFoodDay");
            }).m_177546_(120, () -> {
                h.m_246336_(FoodRuns.trips == 2, "A trip to a full chest: " + FoodRuns.trips);

                // With no mercenary left at the base there is no trip.
                fill(level, chest, ItemStack.f_41583_);
                // The chest is emptied, the mercenary is discarded and the mercenary registry and
                // Defence are cleared. The next check expects FoodRuns.trips to read 0 and no cod
                // in the chest.
                merc.m_146870_();
                MercRegistry.of(level).clear();
                Defence.clear();
            }).m_177546_(120, () -> {
                h.m_246336_(FoodRuns.trips == 0 && MercTestKit.count(level, chest, Items.f_42530_) == 0,
                        "A trip with no mercenary at the base: " + FoodRuns.trips);
            }).m_177543_();
        });
    }

    /**
     * A position without a Container is skipped silently. Each slot gets its own copy of the
     * stack, so no slot shares an instance with another; passing the empty stack clears the chest,
     * and setChanged marks the block entity changed.
     */
    private static void fill(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (!(level.m_7702_(pos) instanceof Container c)) return;
        for (int i = 0; i < c.m_6643_(); i++) c.m_6836_(i, stack.m_41777_());
        c.m_6596_();
    }

    // --- craft 4: the nitwit ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_crafts_bell", m_177042_ = 1800)
    public static void nitwitRingsTheBellWhenZombiesCome(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 7000L);
            ServerLevel level = h.m_177100_();
            // The base cell (2, 2) is where BellRingers looks for zombies and where BaseAlarm
            // records an alarm.
            ServerPlayer player = MercTestKit.owner(h, 2, 2, 2, 2);
            BlockPos base = MastersTestKit.at(h, 2, 2);

            // A closed cell around the zombie's spot at (14, 14).
            for (int x = 13; x <= 15; x++) {
                for (int z = 13; z <= 15; z++) {
                    for (int y = 2; y <= 4; y++) {
                        if (x != 14 || z != 14 || y == 4) {
                            h.m_177245_(new BlockPos(x, y, z), Blocks.f_50058_);
                        }
                    }
                }
            }

            // A still zombie with no target does not count, nor a name-tagged one; a Blood Moon's zombie does.
            Zombie zombie = MercTestKit.zombie(h, 14, 14);
            // A zombie with no target and no mark must not count as near.
            h.m_277053_(BellRingers.zombieNear(level, base), "A still zombie with no target counts");
            // Both the Blood Moon flag and a name are set, and the name alone must keep it from
            // counting.
            zombie.getPersistentData().m_128379_("zenrovel_bloodmoon", true);
            zombie.m_6593_(Component.m_237113_("Pet"));
            h.m_277053_(BellRingers.zombieNear(level, base), "A name-tagged zombie counts");
            // With the name removed the Blood Moon flag alone makes the zombie count.
            zombie.m_6593_(null);
            h.m_246336_(BellRingers.zombieNear(level, base), "A Blood Moon's zombie does not count");

            // A zombie after the player comes at the village; one from a spawner does not.
            Zombie hunter = EntityType.f_20501_.m_20615_(level);
            Zombie farmed = EntityType.f_20501_.m_20615_(level);
            h.m_246336_(hunter != null && farmed != null, "No zombie was made");
            // The spawner's zombie is saved to a tag, given forge:spawn_type SPAWNER and loaded
            // back, so getSpawnType reports SPAWNER, which the assertion checks too.
            var tag = farmed.m_20240_(new CompoundTag());
            tag.m_128359_("forge:spawn_type", MobSpawnType.SPAWNER.name());
            farmed.m_20258_(tag);
            hunter.m_6710_(player);
            farmed.m_6710_(player);
            h.m_246336_(BellRingers.comesAt(hunter) && !BellRingers.comesAt(farmed)
                            && farmed.getSpawnType() == MobSpawnType.SPAWNER,
                    "After the player: a zombie " + BellRingers.comesAt(hunter) + ", a spawner's "
                            + BellRingers.comesAt(farmed));

            // The bell, a mercenary and the nitwit.
            h.m_177245_(new BlockPos(2, 2, 13), Blocks.f_50680_);
            // The bell block was set at (2, 2, 13), and this turns grid cell (2, 13) into a
            // position for the distance check below.
            BlockPos bell = MastersTestKit.at(h, 2, 13);
            var merc = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 5, 2, 5, 6, MercMode.STAND);
            Villager nitwit = MercTestKit.walker(h, 2, 8, VillagerProfession.f_35596_, 1);
            // The ring counter is static, so the checks use the difference from this start value.
            int r0 = VillageDefence.rings;
            // One-element arrays let the later lambdas set and read villagers and mercenaries that
            // are only made partway through the sequence.
            final Villager[] idle = new Villager[1];
            final Mercenary[] second = new Mercenary[1];

            // The first ring must have recorded an alarm for the base and told exactly one
            // mercenary.
            h.m_177425_().m_177552_(() -> {
                h.m_246336_(VillageDefence.rings - r0 >= 1 && BaseAlarm.last(base) != null
                                && BellRingers.told == 1,
                        "Rings " + (VillageDefence.rings - r0) + ", errands " + BellRingers.errands
                                + ", told " + BellRingers.told + ", the nitwit at " + nitwit.m_20183_());
            }).m_177552_(() -> {
                h.m_246336_(VillageDefence.rings - r0 == 3, "Rings " + (VillageDefence.rings - r0));
            }).m_177562_(() -> {
                // After three rings the mercenary must be alarmed, from a single errand.
                h.m_246336_(merc.alarmed() && BellRingers.errands == 1, "The mercenary alarmed: "
                        + merc.alarmed() + ", errands " + BellRingers.errands);
            }).m_177546_(120, () -> {
                // 120 ticks later the counts must be unchanged, as no new errand or ring may
                // happen so soon.
                h.m_246336_(BellRingers.errands == 1 && VillageDefence.rings - r0 == 3
                        && BellRingers.told == 1, "A new ring within 2 minutes: errands "
                        + BellRingers.errands + ", rings " + (VillageDefence.rings - r0));

                // With the nitwit gone, an unemployed villager answers the next ring.
                nitwit.m_146870_();
                // With the nitwit discarded and the base alarm cleared, the next ring has to come
                // from the new unemployed villager.
                BaseAlarm.clear();
                idle[0] = MercTestKit.walker(h, 3, 8, VillagerProfession.f_35585_, 1);
            }).m_177552_(() -> {
                // The unemployed villager must have run a second errand and be within 5 blocks of
                // the bell's centre, a squared distance of 25 or less.
                h.m_246336_(BellRingers.errands == 2 && VillageDefence.rings - r0 > 3
                        && idle[0].m_20275_(bell.m_123341_() + 0.5, bell.m_123342_(),
                                bell.m_123343_() + 0.5) <= 25,
                        "The unemployed: errands " + BellRingers.errands
                                + ", rings " + (VillageDefence.rings - r0)
                                + ", at " + idle[0].m_20183_());
            }).m_177562_(() -> {
                // The caged zombie is discarded, so no zombie is left to raise the alarm again.
                zombie.m_146870_();
            }).m_177546_(160, () -> {
                // 160 ticks on, the mercenary must still be alarmed and awake and not allowed to
                // rest.
                h.m_246336_(merc.alarmed() && !merc.m_5803_() && !merc.mayRest(),
                        "The alarmed mercenary: " + why(merc));

                // Clear the enemies and bring a new mercenary who has heard no alarm.
                level.m_6443_(Mob.class, new AABB(base).m_82400_(40),
                        m -> m instanceof Enemy).forEach(Entity::m_146870_);
                // After every Mob that is an Enemy within 40 blocks of the base is discarded, a
                // second mercenary who heard no alarm is added at (9, 2).
                second[0] = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 9, 2, 9, 6, MercMode.STAND);
            }).m_177552_(() -> {
                // The new mercenary goes to sleep.
                h.m_246336_(second[0].m_5803_(), "The new mercenary does not sleep: " + why(second[0]));
            }).m_177562_(() -> {
                h.m_246336_(!merc.m_5803_(), "The alarmed mercenary lay down");
            }).m_177543_();
        });
    }

    /** Describes what decides whether a mercenary may rest. */
    private static String why(Mercenary m) {
        // Builds a one-line report for failure messages; the block state at the bed is read only
        // when a bed is set, otherwise null is printed.
        return "may rest " + m.mayRest() + ", alarmed " + m.alarmed() + ", foe near " + m.foeNear()
                + ", target " + m.m_5448_() + ", hurt lately " + m.recentlyHurt()
                + ", time " + m.timeOfDay() + ", mode " + m.mode() + ", bed " + m.bed() + " "
                + (m.bed() != null ? m.m_9236_().m_8055_(m.bed()) : null) + ", at " + m.m_20183_();
    }

    // --- craft 5: he takes his own arrows ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_197_crafts_quiver", m_177042_ = 200)
    public static void crossbowmanTakesArrowsFromHisChest(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MastersTestKit.on197(h, 11500L);
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 13, 13, 8, 8);

            // C: a chest with supper and a stack of arrows.
            var c = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 3, 3, 4, 6, MercMode.STAND);
            // The chest holds 5 food items and 20 plain arrows. eatAt must return true, and
            // afterwards the whole 20 must be in his quiver and none left in the chest.
            BlockPos chest = MercTestKit.chest(h, 5, 3, new ItemStack(Items.f_42406_, 5),
                    new ItemStack(Items.f_42412_, 20));
            h.m_246336_(c.eatAt(chest), "He did not eat");
            h.m_246336_(c.quiver().m_150930_(Items.f_42412_) && c.quiver().m_41613_() == 20
                            && MercTestKit.count(level, chest, Items.f_42412_) == 0,
                    "His quiver after the meal: " + c.quiver() + ", the chest "
                            + MercTestKit.count(level, chest, Items.f_42412_));

            // D: a tipped quiver is kept, and the plain arrows stay in the chest.
            var d = MastersTestKit.merc(h, player, MercKind.CROSSBOWMAN, 12, 3, 11, 6, MercMode.STAND);
            // D is given a copy, so tipped stays unchanged for the comparison below.
            ItemStack tipped = PotionUtils.m_43549_(new ItemStack(Items.f_42738_, 10), Potions.f_43584_);
            d.setQuiver(tipped.m_41777_());
            BlockPos chest2 = MercTestKit.chest(h, 10, 3, new ItemStack(Items.f_42406_, 5),
                    new ItemStack(Items.f_42412_, 20));
            h.m_246336_(d.eatAt(chest2), "D did not eat");
            // D must keep his 10 tipped arrows while all 20 plain arrows stay in the second chest.
            h.m_246336_(ItemStack.m_150942_(d.quiver(), tipped) && d.quiver().m_41613_() == 10
                            && MercTestKit.count(level, chest2, Items.f_42412_) == 20,
                    "D's quiver: " + d.quiver() + ", the chest "
                            + MercTestKit.count(level, chest2, Items.f_42412_));

            // With quiverFromChest off he eats but takes no arrows.
            SZConfig.testQuiverFromChest = false;
            // After the flag is switched off, 10 arrows are put straight into slot 1 of C's chest;
            // he must still eat, his quiver must stay at 20 and the chest must keep all 10.
            BlockEntity be = level.m_7702_(chest);
            if (be instanceof Container cont) {
                cont.m_6836_(1, new ItemStack(Items.f_42412_, 10));
            }
            h.m_246336_(c.eatAt(chest), "He did not eat the second time");
            h.m_246336_(c.quiver().m_41613_() == 20 && MercTestKit.count(level, chest, Items.f_42412_) == 10,
                    "quiverFromChest off: his quiver " + c.quiver() + ", the chest "
                            + MercTestKit.count(level, chest, Items.f_42412_));
            // Every check ran in the same tick, so the test succeeds right away.
            h.m_177412_();
        });
    }
}
