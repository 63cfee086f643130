package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.ContractItem;
import com.zenrovel.merc.ExtraOffers;
import com.zenrovel.merc.Hiring;
import com.zenrovel.merc.MercKind;
import com.zenrovel.merc.MercMenu;
import com.zenrovel.merc.MercMode;
import com.zenrovel.merc.MercRegistry;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@code /gametest run zenrovel} — mercenary contracts, hiring, modes, gear, upkeep and sleep.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MercTests {
    /**
     * The template these tests run in.
     */
    private static final String ARENA = "arena";

    /**
     * Shared setup — see {@link ZenroVelTests#setup}.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
    }

    // ---- contract trades ---------------------------------------------------------------

    /**
     * How many contract offers the villager has on its books.
     */
    private static int contracts(Villager villager) {
        int n = 0;
        // Counts every contract offer rather than stopping at the first, so a duplicate added by
        // ensure shows up as two.
        for (MerchantOffer offer : villager.m_6616_()) {
            n += offer.m_45368_().m_150930_(ModItems.MERCENARY_CONTRACT.get()) ? 1 : 0;
        }
        return n;
    }

    /**
     * The villager's contract offer, or null.
     */
    private static MerchantOffer contractOffer(Villager villager) {
        for (MerchantOffer offer : villager.m_6616_()) {
            if (offer.m_45368_().m_150930_(ModItems.MERCENARY_CONTRACT.get())) {
                return offer;
            }
        }
        return null;
    }

    /**
     * The hover name's lang key, or its plain text when it has none.
     */
    private static String key(ItemStack stack) {
        // Comparing lang keys rather than rendered text keeps the checks independent of the
        // server's language; a custom name has no key, so its plain text is compared instead and
        // will not match.
        return stack.m_41786_().m_214077_() instanceof TranslatableContents contents
               ? contents.m_237508_() : stack.m_41786_().getString();
    }

    /**
     * The weaponsmith and the armorer deal one contract each; the farmer and a captive don't; the
     * config's {@code testMercs} switches it off and {@code testContractPrice} sets its price.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_contract_trade", m_177042_ = 100)
    public static void contractTradeAtWeaponsmithAndArmorer(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();

            Villager smith = MercTestKit.villager(h, 3, 3, VillagerProfession.f_35599_, 1);
            Villager armorer = MercTestKit.villager(h, 6, 3, VillagerProfession.f_35586_, 1);
            Villager farmer = MercTestKit.villager(h, 9, 3, VillagerProfession.f_35590_, 1);
            Villager captive = MercTestKit.villager(h, 12, 3, VillagerProfession.f_35599_, 1);
            CompoundTag dat = captive.getPersistentData();
            // The mere presence of the zenrovel_captive tag, even empty, is what marks the
            // villager as a captive here, so ensure must leave its offers alone.
            dat.m_128365_("zenrovel_captive", new CompoundTag());

            h.m_246336_(ExtraOffers.ensure(smith) && ExtraOffers.ensure(armorer), "No contract added");
            // A second ensure on the same villager must add nothing and report false; together
            // with the count check below this pins the offer at exactly one per villager.
            h.m_246336_(!ExtraOffers.ensure(smith) && !ExtraOffers.ensure(armorer), "A second contract added");
            ExtraOffers.ensure(farmer);
            ExtraOffers.ensure(captive);
            h.m_246336_(contracts(smith) == 1 && contracts(armorer) == 1
                        && contracts(farmer) == 0 && contracts(captive) == 0,
                    "Contracts: smith " + contracts(smith) + ", armorer " + contracts(armorer)
                    + ", farmer " + contracts(farmer) + ", captive " + contracts(captive));

            // the smith's offer: 20 emeralds, two uses
            MerchantOffer offer = contractOffer(smith);
            h.m_246336_(offer != null && offer.m_45352_().m_150930_(Items.f_42616_)
                        && offer.m_45352_().m_41613_() == 20 && offer.m_45373_() == 2,
                    "The smith's offer: " + (offer != null ? offer.m_45352_() + " x" + offer.m_45373_() : null));

            // testMercs off → no trade at all
            SZConfig.testMercs = false;
            Villager off = MercTestKit.villager(h, 3, 9, VillagerProfession.f_35599_, 1);
            ExtraOffers.ensure(off);
            h.m_246336_(contracts(off) == 0, "A contract with the mercenaries off");
            // The config is static and shared by every test in the run, so the switch is put back
            // before anything else reads it.
            SZConfig.testMercs = true;

            // contractPrice follows the config
            SZConfig.testContractPrice = 7;
            Villager cheap = MercTestKit.villager(h, 6, 9, VillagerProfession.f_35586_, 1);
            ExtraOffers.ensure(cheap);
            MerchantOffer seven = contractOffer(cheap);
            h.m_246336_(seven != null && seven.m_45352_().m_41613_() == 7,
                    "contractPrice 7: " + (seven != null ? seven.m_45352_() : null));

            h.m_177412_();
        });
    }

    // ---- contract items ----------------------------------------------------------------

    /**
     * The contract's name shows its kind; using it while sneaking cycles the kind.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_contract_kind", m_177042_ = 100)
    public static void contractKindCycles(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();

            ServerPlayer player = ZenroVelTests.realPlayer(h, 8, 8);
            ItemStack stack = new ItemStack(ModItems.MERCENARY_CONTRACT.get());
            player.m_21008_(InteractionHand.MAIN_HAND, stack);
            h.m_246336_(ContractItem.kind(stack) == MercKind.CROSSBOWMAN
                            && key(stack).equals("item.zenrovel.mercenary_contract.kind.0"),
                    "A new contract: " + ContractItem.kind(stack) + " " + key(stack));

            // a plain use doesn't turn it
            player.m_21205_().m_41682_(h.m_177100_(), player, InteractionHand.MAIN_HAND);
            h.m_246336_(ContractItem.kind(player.m_21205_()) == MercKind.CROSSBOWMAN, "Turned without sneaking");

            // a sneaking use cycles the kind: 1, 2, then back to 0
            player.m_20260_(true);
            for (int expected : new int[]{1, 2, 0}) {
                player.m_21205_().m_41682_(h.m_177100_(), player, InteractionHand.MAIN_HAND);
                ItemStack now = player.m_21205_();
                h.m_246336_(ContractItem.kind(now).ordinal() == expected
                        && key(now).equals("item.zenrovel.mercenary_contract.kind." + expected),
                        "Expected kind " + expected + ": " + ContractItem.kind(now) + " " + key(now));
            }

            h.m_177412_();
        });
    }

    // ---- hiring ------------------------------------------------------------------------

    /**
     * A contract used at a free bed near your base raises a mercenary of its kind there and is used
     * up. A taken bed, a bed far from the base, your own respawn bed or a peaceful world refuse it.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_hire_bed", m_177042_ = 100)
    public static void hireNeedsAFreeBedAtYourBase(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 8, 12, 8, 8);

            // a contract in the main hand is used up, and the new man takes the bed
            BlockPos a = MercTestKit.bed(h, 3, 3);
            BlockPos b = MercTestKit.bed(h, 12, 3);
            Mercenary merc = MercTestKit.use(h, player, MercKind.MAN_AT_ARMS, a);
            // 12.25 is a squared distance, so he must stand within 3.5 blocks of the bed's centre,
            // allowing a short walk after spawning.
            h.m_246336_(merc != null && merc.kind() == MercKind.MAN_AT_ARMS && merc.isOwner(player)
                            && a.equals(merc.bed()) && merc.mode() == MercMode.PATROL && merc.m_20275_(a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 0.5) <= 12.25,
                    "No man-at-arms at bed A: " + merc);
            h.m_246336_(player.m_21205_().m_41619_(), "The contract was not used up");
            MercRegistry.Record rec = MercRegistry.of(level).get(merc.m_20148_());
            h.m_246336_(rec != null && rec.bed.equals(a) && rec.owner.equals(player.m_20148_())
                            && rec.kind == MercKind.MAN_AT_ARMS,
                    "No record of him");

            // his bed is taken now — another contract is refused and kept
            h.m_246336_("bed_taken".equals(Hiring.check(player, a)), "Bed A again: " + Hiring.check(player, a));
            // Using a refused contract returns the mercenary already on the bed, and the contract
            // stays in hand.
            h.m_246336_(MercTestKit.use(h, player, MercKind.MEDIC, a) == merc
                            && !player.m_21205_().m_41619_(),
                    "The refused contract was used up");

            // the base 200 blocks away: the bed is not at home
            MercTestKit.base(h, player, 208, 8);
            h.m_246336_("not_home".equals(Hiring.check(player, b)), "A bed 200 from the base: " + Hiring.check(player, b));

            // the player's own respawn bed counts as taken
            MercTestKit.respawn(h, player, b);
            h.m_246336_("bed_taken".equals(Hiring.check(player, b)), "His own respawn bed: " + Hiring.check(player, b));
            // The base goes back next to the beds so the remaining checks on bed B fail only for
            // the reason they test.
            MercTestKit.base(h, player, 8, 8);

            // a peaceful world you can't raise them in
            Difficulty was = level.m_46791_();
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            String peaceful = Hiring.check(player, b);
            // Difficulty is restored before the assertion, so a failing check still leaves the
            // server out of peaceful; if the world was already peaceful it goes to NORMAL so bed B
            // can be hired on.
            level.m_7654_().m_129827_(was == Difficulty.PEACEFUL ? Difficulty.NORMAL : was, true);
            h.m_246336_("peaceful".equals(peaceful), "Peaceful: " + peaceful);

            // Bed B passes once the base is home, the world is not peaceful and the respawn bed
            // has been set elsewhere, so every earlier refusal is shown to have had one cause.
            h.m_246336_(Hiring.check(player, b) == null, "Bed B is free now: " + Hiring.check(player, b));
            h.m_177412_();
        });
    }

    /**
     * At most {@code testMaxPerBase} mercenaries per base; a discarded one frees his place, and a
     * hiring drops a stale record.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_hire_limit", m_177042_ = 100)
    public static void limitPerBase(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            SZConfig.testMaxPerBase = 2;
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 8, 8, -55, 8);

            // Base 1 sits at x -55 in the arena, so beds a, b and c near the west edge fall within
            // 64 blocks of it while bed d, near x 14, belongs to the second home at x 70.
            BlockPos base1 = h.m_177449_(new BlockPos(-55, 2, 8));
            MercTestKit.home(h, player.m_20148_(), 70, 8);

            BlockPos a = MercTestKit.bed(h, 1, 1);
            BlockPos b = MercTestKit.bed(h, 1, 5);
            BlockPos c = MercTestKit.bed(h, 1, 9);
            BlockPos d = MercTestKit.bed(h, 14, 3);

            // two are hired, the third at base 1 is refused as full
            MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, a);
            Mercenary second = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, b);
            // Only two may serve per base, so with a and b hired the third bed at base 1 is
            // refused as full even though it is free.
            h.m_246336_("full".equals(Hiring.check(player, c)), "The third at base 1: " + Hiring.check(player, c));

            // Bed d counts against the other base, so this hire succeeds and must not change base
            // 1's count below.
            MercTestKit.hire(h, player, MercKind.MEDIC, d);

            MercRegistry reg = MercRegistry.of(level);

            // a discarded man loses his record and his place
            second.m_146870_();
            // Discarding the entity removes its record at once; the count for base 1 drops from 2
            // to 1.
            h.m_246336_(reg.get(second.m_20148_()) == null && reg.countNear(base1, 64.0) == 1,
                    "A discarded mercenary kept his record");

            // a stale record with no mercenary counts until a hiring drops it
            MercRegistry.Record stale = new MercRegistry.Record(UUID.randomUUID(), player.m_20148_());
            stale.bed = h.m_177449_(new BlockPos(5, 2, 13));
            stale.base = base1;
            stale.pos = h.m_177449_(new BlockPos(5, 2, 13));
            reg.put(stale);
            h.m_246336_(reg.countNear(base1, 64.0) == 2, "The stale record is not counted");
            // Although the stale record fills the base, the hire at bed c succeeds because hiring
            // first drops records without a living mercenary; the count stays at 2 with the new
            // man replacing the stale entry.
            Mercenary third = MercTestKit.use(h, player, MercKind.CROSSBOWMAN, c);
            h.m_246336_(third != null && reg.get(stale.id) == null && reg.countNear(base1, 64.0) == 2,
                    "The stale record was not dropped by the hiring: " + third + ", " + reg.countNear(base1, 64.0));
            h.m_177412_();
        });
    }

    // ---- modes -------------------------------------------------------------------------

    /**
     * The owner's click cycles PATROL, STAND, FOLLOW and back to PATROL; the record keeps the mode,
     * and a stranger's click changes nothing.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_modes", m_177042_ = 100)
    public static void clickCyclesModes(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerPlayer player = MercTestKit.owner(h, 8, 12, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, MercTestKit.bed(h, 3, 3));
            h.m_246336_(merc.mode() == MercMode.PATROL, "A new hire is not patrolling");

            // stand at his cell …
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            // STAND must pin him to his post at once, not after a walk.
            h.m_246336_(merc.mode() == MercMode.STAND && merc.m_20183_().equals(merc.post()),
                    "Not standing at his cell: " + merc.mode());

            // … then follow, then patrol again
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            h.m_246336_(merc.mode() == MercMode.FOLLOW, "Not following: " + merc.mode());
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            h.m_246336_(merc.mode() == MercMode.PATROL, "Not patrolling: " + merc.mode());

            // a stranger's click moves nothing, the record included
            ServerPlayer stranger = ZenroVelTests.realPlayer(h, 10, 12);
            merc.m_6096_(stranger, InteractionHand.MAIN_HAND);
            h.m_246336_(merc.mode() == MercMode.PATROL, "A stranger's click changed his mode");
            // The stranger's click must leave the stored record as well as the entity's mode.
            h.m_246336_(MercRegistry.of(h.m_177100_()).get(merc.m_20148_()).mode == MercMode.PATROL, "The record's mode");

            h.m_177412_();
        });
    }

    // ---- gear and death ----------------------------------------------------------------

    /**
     * Gear handed to him is worn and adds to his armour; the window gives it back while his kit
     * stays with him. When he dies only the given gear drops, and his record goes with him.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_gear", m_177042_ = 100)
    public static void ownGearWornAndDropped(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerPlayer player = MercTestKit.owner(h, 8, 12, 8, 8);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, MercTestKit.bed(h, 3, 3));
            int armor = merc.m_21230_();

            // his kit: sword and shield
            h.m_246336_(merc.m_21205_().m_150930_(Items.f_42383_) && merc.m_21206_().m_150930_(Items.f_42740_),
                    "No kit sword and shield");

            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42469_));
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
            // The first click hands over the chestplate, the second the sword; both are worn and
            // each sets one bit in givenBits, so two bits are expected and the player's hands end
            // empty.
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            h.m_246336_(merc.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
                            && merc.m_21205_().m_150930_(Items.f_42388_)
                            && Integer.bitCount(merc.givenBits()) == 2 && player.m_21205_().m_41619_()
                            && player.m_150109_().m_18947_(Items.f_42383_) == 0,
                    "Not worn: chest " + merc.m_6844_(EquipmentSlot.CHEST) + ", hand " + merc.m_21205_());
            // The armour value is read two ticks later because attribute changes from new gear
            // apply on the next tick; an iron chestplate adds 6.
            h.m_177306_(2, () -> {
                h.m_246336_(merc.m_21230_() == armor + 6, "Armour " + merc.m_21230_() + " (was " + armor + ")");

                // the window shows the given sword, not his kit; taking it out rearms him with his kit
                MercMenu menu = new MercMenu(0, player.m_150109_(), merc);
                // Slot 4 is the main hand and slot 5 the offhand; the window shows only given
                // gear, so the kit shield's slot looks empty.
                h.m_246336_(menu.m_38853_(4).m_7993_().m_150930_(Items.f_42388_)
                                && menu.m_38853_(5).m_7993_().m_41619_(),
                        "The window shows his kit or not the player's sword");
                // Shift-clicking slot 4 moves the given sword to the player and re-equips his kit
                // sword, clearing bit 0.
                menu.m_7648_(player, 4);
                h.m_246336_(merc.m_21205_().m_150930_(Items.f_42383_)
                                && menu.m_38853_(4).m_7993_().m_41619_()
                                && player.m_150109_().m_18947_(Items.f_42388_) == 1
                                && (merc.givenBits() & 1) == 0,
                        "The sword back: his hand " + merc.m_21205_() + ", the slot "
                        + menu.m_38853_(4).m_7993_());

                // his kit shield can't be taken
                menu.m_7648_(player, 5);
                h.m_246336_(merc.m_21206_().m_150930_(Items.f_42740_)
                        && player.m_150109_().m_18947_(Items.f_42740_) == 0, "His kit shield left him");
                // The inventory is emptied before he dies so the drop counts below see only what
                // he drops.
                player.m_150109_().m_6211_();
                merc.m_6074_();
            });
            // Drops are counted four ticks after death to let the item entities spawn.
            h.m_177306_(6, () -> {
                h.m_246336_(HunterTestKit.dropped(h, Items.f_42469_) == 1, "The chestplate did not drop");
                h.m_246336_(HunterTestKit.dropped(h, Items.f_42383_) == 0
                                && HunterTestKit.dropped(h, Items.f_42740_) == 0, "His kit dropped");
                h.m_246336_(MercRegistry.of(h.m_177100_()).get(merc.m_20148_()) == null,
                        "A dead mercenary kept his record");
                h.m_177412_();
            });
        });
    }

    // ---- food and desertion ------------------------------------------------------------

    /**
     * He eats from the chest at dusk; a dusk without food makes him hungry, and bread from the
     * owner's hand feeds him.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_food", m_177042_ = 900)
    public static void eatsFromTheChestAtDusk(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 12, 13, 8, 8);
            BlockPos bed = MercTestKit.bed(h, 3, 3);
            BlockPos chest = MercTestKit.chest(h, 7, 4, new ItemStack(Items.f_42406_, 3));
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, bed);

            // a little before dusk
            level.m_8615_(35000L);
            long[] t0 = {h.m_177436_()};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(MercTestKit.count(level, chest, Items.f_42406_) == 1,
                            "He did not eat: bread " + MercTestKit.count(level, chest, Items.f_42406_)))
                    .m_177562_(() -> {
                        h.m_246336_(h.m_177436_() - t0[0] <= 40 * 10L,
                                "He ate only after " + (h.m_177436_() - t0[0]) + " ticks");
                        h.m_246336_(merc.lastMeal() == ModDays.day(level) && chest.equals(merc.foodChest()) && merc.hungry() == 0,
                                "The meal: " + merc.lastMeal() + " " + merc.foodChest());

                        // empty the chest and let the next dusk pass
                        ((ChestBlockEntity) level.m_7702_(chest)).m_6211_();
                        // Time is moved to just before the next dusk with the chest now empty, and
                        // 41 ticks later past it, so that dusk finds no food.
                        level.m_8615_(60900L);
                    })
                    .m_177546_(41, () -> level.m_8615_(61100L))
                    .m_177552_(() -> h.m_246336_(merc.hungry() == 1 && merc.m_21023_(MobEffects.f_19613_),
                            "Not hungry: " + merc.hungry()))
                    // bread from the owner's hand feeds him
                    .m_177562_(() -> {
                        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42406_, 2));
                        merc.m_6096_(player, InteractionHand.MAIN_HAND);
                        // Two breads in hand are all eaten, which clears hunger and the weakness
                        // effect.
                        h.m_246336_(merc.hungry() == 0 && !merc.m_21023_(MobEffects.f_19613_) && player.m_21205_().m_41619_(),
                                "Fed by hand: hungry " + merc.hungry() + ", hand " + player.m_21205_());
                    })
                    .m_177543_();
        });
    }

    /**
     * Hungry for two dusks, he leaves at the next one and puts the gear he was given into the chest;
     * his record goes and his bed is free for a new hire.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_leave", m_177042_ = 600)
    public static void hungryMercenaryLeaves(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 12, 13, 8, 8);
            BlockPos bed = MercTestKit.bed(h, 3, 3);
            BlockPos chest = MercTestKit.chest(h, 7, 4);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, bed);

            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42468_));
            merc.m_6096_(player, InteractionHand.MAIN_HAND);
            h.m_246336_(merc.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42468_), "The helmet is not on him");
            // Two skipped dusks already on record mean the next foodless dusk is his third, which
            // makes him leave.
            merc.setHungry(2); // two skipped dusks behind him

            level.m_8615_(36950L);
            h.m_177425_()
                    .m_177546_(41, () -> level.m_8615_(37100L))
                    .m_177552_(() -> h.m_246336_(merc.m_213877_(),
                            "He has not left: hungry " + merc.hungry() + ", leaving " + merc.leaving()))
                    .m_177562_(() -> {
                        h.m_246336_(MercTestKit.count(level, chest, Items.f_42468_) == 1, "The helmet is not in his chest");
                        h.m_246336_(MercRegistry.of(level).get(merc.m_20148_()) == null, "His record stayed");
                        // Once he leaves, his bed must count as free again and a new contract must
                        // raise a man there.
                        h.m_246336_(Hiring.check(player, bed) == null, "His bed is not free: " + Hiring.check(player, bed));
                        h.m_246336_(MercTestKit.use(h, player, MercKind.MEDIC, bed) != null, "No new hire in his bed");
                    })
                    .m_177543_();
        });
    }

    /**
     * While his owner is offline, a dusk counts as fed without taking food from the chest, and
     * neither hunger nor a missing bed counts against him.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_owner_away", m_177042_ = 600)
    public static void noUpkeepWhileTheOwnerIsAway(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 12, 13, 8, 8);
            BlockPos bed = MercTestKit.bed(h, 3, 3);
            BlockPos chest = MercTestKit.chest(h, 7, 4, new ItemStack(Items.f_42406_, 3));
            Mercenary merc = MercTestKit.hire(h, player, MercKind.MAN_AT_ARMS, bed);
            merc.setHungry(2); // two skipped dusks behind him

            ZenroVelTests.leave(h, player);
            // The mercenary must no longer see his owner as present, or the test would measure the
            // ordinary upkeep path.
            h.m_246336_(merc.owner() == null, "(the test's owner is still online)");
            // Removing the bed checks that a missing bed, too, counts nothing against him while
            // the owner is away.
            level.m_7471_(bed, false);

            h.m_177425_()
                    .m_177546_(105, () -> level.m_8615_(36950L)) // the owner away — a dusk passes without him
                    .m_177546_(41, () -> level.m_8615_(37100L))
                    .m_177546_(45, () -> {
                        h.m_246336_(merc.lastMeal() == ModDays.day(level),
                                "The dusk did not count as fed: meal " + merc.lastMeal() + ", day " + ModDays.day(level));
                        h.m_246336_(!merc.m_213877_() && !merc.leaving(), "He left while his owner was away");
                        // Hunger stays at the 2 it was set to; it neither rises nor is reset while
                        // the owner is away.
                        h.m_246336_(merc.hungry() == 2 && merc.bedless() == 0,
                                "Upkeep counted: hungry " + merc.hungry() + ", bedless " + merc.bedless());
                        h.m_246336_(MercTestKit.count(level, chest, Items.f_42406_) == 3,
                                "He ate from the chest: bread " + MercTestKit.count(level, chest, Items.f_42406_));
                    })
                    .m_177543_();

        });
    }

    /**
     * By day he sleeps in his bed, a zombie nearby wakes him, and in FOLLOW he doesn't sleep.
     */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_194_sleep", m_177042_ = 900)
    public static void sleepsInHisBedByDay(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            MercTestKit.on();
            ServerLevel level = h.m_177100_();
            ServerPlayer player = MercTestKit.owner(h, 12, 13, 8, 8);
            BlockPos bed = MercTestKit.bed(h, 3, 3);
            Mercenary merc = MercTestKit.hire(h, player, MercKind.CROSSBOWMAN, bed);
            // 31000 is daytime here, when a patrolling mercenary goes to bed.
            level.m_8615_(31000); // daytime

            Zombie[] zombie = new Zombie[1];
            boolean[] slept = new boolean[1];
            long[] t0 = {h.m_177436_()};
            h.m_177425_()
                    // by day he lies down in his own bed
                    .m_177552_(() -> h.m_246336_(merc.m_5803_()
                                    && merc.m_21257_().map(bed::equals).orElse(false),
                            "Not asleep in his bed: " + merc.m_5803_() + " at " + merc.m_20183_()))
                    // a zombie 8 blocks off wakes him
                    .m_177562_(() -> {
                        h.m_246336_(h.m_177436_() - t0[0] <= 30 * 10L,
                                "He lay down only after " + (h.m_177436_() - t0[0]) + " ticks");
                        // The zombie stands 8 blocks from the bed; he must wake within 20 ticks.
                        zombie[0] = MercTestKit.zombie(h, 11, 4);
                        t0[0] = h.m_177436_();
                    })
                    .m_177552_(() -> h.m_246336_(!merc.m_5803_(), "Still asleep with a zombie 8 off"))
                    // he woke quickly; in FOLLOW he must not lie down again
                    .m_177562_(() -> {
                        h.m_246336_(h.m_177436_() - t0[0] <= 2 * 10L,
                                "He woke only after " + (h.m_177436_() - t0[0]) + " ticks");
                        // The zombie goes before FOLLOW is set so nothing but the mode keeps him
                        // awake over the next 200 ticks.
                        zombie[0].m_146870_();
                        merc.setMode(MercMode.FOLLOW);
                    })
                    .m_177559_(200, () -> slept[0] |= merc.m_5803_())
                    .m_177562_(() -> h.m_246336_(!slept[0], "He slept in FOLLOW"))
                    .m_177543_();
        });
    }
}
