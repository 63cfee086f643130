/*
 * Game tests for the warrior features: the warrior suffix on resident kind keys, Forge shield
 * planning and handout, berserk, trophies, shield blocking and bashing, sword lunges, parries,
 * trips and disarms, captains and their orders, raid and Blood Moon composition, and nest banners.
 * Each test calls setup first and most turn warriors on through WarriorTestKit. Pure checks such
 * as key parsing or planner output run straight away. Checks on live zombies and players wait for
 * the arena inside whenLoaded and then run a timed sequence of waits and steps. The private
 * helpers only tally planner orders or build failure messages.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.ai.ZombieBrains;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.effect.TrippedEffect;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.farm.LumberYard;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.registry.ModEffects;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.BreachFinder;
import com.zenrovel.warrior.CaptainOrders;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Parry;
import com.zenrovel.warrior.ShieldBash;
import com.zenrovel.warrior.Trophies;
import com.zenrovel.warrior.Warband;
import com.zenrovel.warrior.WarriorKind;
import com.zenrovel.warrior.WarriorLook;
import com.zenrovel.warrior.Warriors;
import com.zenrovel.warrior.goal.CaptainGoal;
import com.zenrovel.warrior.goal.ShieldGoal;
import com.zenrovel.warrior.goal.SwordGoal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for warriors: shieldbearers, swordsmen, captains, and their gear and banners. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class WarriorTests {

    /**
     * Structure template name shared by every test in this class; each GameTest annotation passes
     * it as the template, and the class-level PrefixGameTestTemplate(false) keeps that name as
     * written rather than prefixing it.
     */
    private static final String ARENA = "arena";

    /**
     * Runs the shared suite setup and then clears what ForgeTestKit has placed, so a test does not
     * start with Forge leftovers. Tests set their SZConfig overrides after calling this;
     * warriorsOffIsOneEightSeven relies on warriors and trophies being off right after it.
     */
    static void setup(GameTestHelper h) {
        ZenroVelTests.setup(h);
        ForgeTestKit.clearPlaced();
    }

    /**
     * Hands body to ZenroVelTests.whenLoaded, which defers it until the arena is ready; any code
     * that spawns entities or reads blocks in this file runs inside it, while pure checks run
     * before it or without it.
     */
    private static void whenLoaded(GameTestHelper h, Runnable body) {
        ZenroVelTests.whenLoaded(h, body);
    }

    // --- The keys ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_kind_keys", m_177042_ = 100)
    public static void warriorKindKeysRoundTrip(GameTestHelper h) {
        setup(h);
        // Warriors must be on before parsing: with them off, the '+shield' and '+captain' suffixes
        // read back as plain keys, as the end of warriorKindFromGear shows.
        WarriorTestKit.on();
        // A key is an entity id, '#', a role, ':' and a tier, and for warriors an optional '+'
        // suffix naming the kind; these two strings are the round-trip inputs for the checks that
        // follow.
        String shield = "minecraft:zombie#warrior:iron+shield";
        String captain = "minecraft:zombie#warrior:iron+captain";

        // For the shieldbearer, warrior() and warriorKind() must both report SHIELDBEARER and
        // key() must rebuild the exact input string, so parse and key undo each other on
        // well-formed keys.
        ResidentKind s = ResidentKind.parse(shield);
        h.m_246336_("warrior".equals(s.role()) && "iron".equals(s.tier())
                && s.warrior() == WarriorKind.SHIELDBEARER
                && s.warriorKind() == WarriorKind.SHIELDBEARER && shield.equals(s.key()),
                "The shieldbearer's key: " + s);

        // The captain key is checked for tier, kind and exact rebuild; its warrior() value is
        // covered below through RaidPlanner.Kind.
        ResidentKind c = ResidentKind.parse(captain);
        h.m_246336_("iron".equals(c.tier()) && c.warriorKind() == WarriorKind.CAPTAIN
                && captain.equals(c.key()), "The captain's key: " + c);

        // An unknown suffix is dropped and decodes as a plain warrior.
        ResidentKind odd = ResidentKind.parse("minecraft:zombie#warrior:iron+spear");
        // warrior() is the parsed suffix and is null here, while warriorKind() falls back to
        // SWORDSMAN for any warrior role; so an unrecognised suffix behaves exactly like no
        // suffix, and key() drops it from the rebuilt string.
        h.m_246336_(odd.warrior() == null && odd.warriorKind() == WarriorKind.SWORDSMAN
                && "minecraft:zombie#warrior:iron".equals(odd.key()),
                "An unknown suffix: " + odd);

        // '+' in some other role changes nothing.
        ResidentKind miner = ResidentKind.parse("minecraft:zombie#miner:iron+shield");
        // Outside the warrior role both accessors are null and the suffix is removed from key(),
        // so a stray '+' cannot make a miner count as a warrior of any kind.
        h.m_246336_(miner.warrior() == null && miner.warriorKind() == null
                && "minecraft:zombie#miner:iron".equals(miner.key()),
                "A miner's suffix: " + miner);

        // 1.8.7 keys, decoded unchanged.
        for (String old : List.of("minecraft:zombie#warrior:iron", "minecraft:zombie#normal",
                "minecraft:husk#digger:stone", "zenrovel:screamer#-",
                "zenrovel:brute#keeper", "minecraft:zombie#builder")) {
            // Every older key must survive parse and key unchanged and carry no suffix kind; the
            // list covers a plain zombie, roles with and without a tier, a '-' role, and entity
            // ids other than the vanilla zombie.
            ResidentKind k = ResidentKind.parse(old);
            h.m_246336_(old.equals(k.key()) && k.warrior() == null, "A 1.8.7 key changed: " + old + " -> " + k);
        }

        // The same fallback on the simplest warrior key: with no suffix at all, warriorKind()
        // still answers SWORDSMAN, so a suffix is only written for shieldbearers and captains.
        h.m_246336_(ResidentKind.parse("minecraft:zombie#warrior:iron").warriorKind()
                == WarriorKind.SWORDSMAN, "A plain warrior is no swordsman");

        // RaidPlanner reads the suffix too.
        RaidPlanner.Kind rs = RaidPlanner.Kind.of(shield);
        RaidPlanner.Kind rc = RaidPlanner.Kind.of(captain);
        RaidPlanner.Kind rw = RaidPlanner.Kind.of("minecraft:zombie#warrior:stone");
        RaidPlanner.Kind rm = RaidPlanner.Kind.of("minecraft:zombie#miner:iron");
        h.m_246336_("warrior".equals(rs.role()) && rs.warrior() == WarriorKind.SHIELDBEARER
                && "warrior".equals(rc.role()) && rc.warrior() == WarriorKind.CAPTAIN
                && rw.warrior() == WarriorKind.SWORDSMAN && rm.warrior() == null,
                "RaidPlanner.Kind: " + rs + " " + rc + " " + rw);

        // withHand keeps the suffix: a shieldbearer with a diamond sword stays a shieldbearer.
        h.m_246336_(shield.equals(ResidentKind.withHand(shield, new ItemStack(Items.f_42383_)))
                && "minecraft:zombie#warrior:diamond+shield".equals(
                ResidentKind.withHand(shield, new ItemStack(Items.f_42388_))),
                "withHand a sword: " + ResidentKind.withHand(shield, new ItemStack(Items.f_42383_)));
        // A main-hand item that belongs to another role moves the key into that role: the result
        // is the iron miner key, and the warrior suffix is dropped because suffixes exist only on
        // the warrior role. Just above, one sword keeps the key unchanged while the other moves
        // the tier to diamond and keeps '+shield'.
        h.m_246336_("minecraft:zombie#miner:iron".equals(
                ResidentKind.withHand(shield, new ItemStack(Items.f_42385_))),
                "withHand a pickaxe: " + ResidentKind.withHand(shield, new ItemStack(Items.f_42385_)));

        // withWarrior sets, replaces or strips the suffix on warrior keys only: it adds '+shield'
        // to a stone warrior, null strips the suffix from the iron shieldbearer, and a miner key
        // comes back untouched even when a kind is given.
        h.m_246336_("minecraft:zombie#warrior:stone+shield".equals(
                ResidentKind.withWarrior("minecraft:zombie#warrior:stone", WarriorKind.SHIELDBEARER))
                && "minecraft:zombie#warrior:iron".equals(ResidentKind.withWarrior(shield, null))
                && "minecraft:zombie#miner:iron".equals(
                ResidentKind.withWarrior("minecraft:zombie#miner:iron", WarriorKind.SHIELDBEARER)),
                "withWarrior");

        // A warrior of any kind counts as a quarter of a worker.
        h.m_246336_(s.workerWeight(true) == 0.25 && c.workerWeight(true) == 0.25,
                "A warrior's worker points");

        // nest add.
        Nest n = ForgeTestKit.dataNest(9900, 3, 9000000L, 400L);
        // forCommand turns a command word into a key for nest n; the fixed seed 1 makes any random
        // tier choice repeatable from run to run. The check only needs a non-null word that is
        // listed in COMMAND_KINDS and that parses back as a shieldbearer. Just before this,
        // workerWeight(true) must be 0.25 for both the shieldbearer and the captain.
        String word = ResidentKind.forCommand("shieldbearer", n, RandomSource.m_216335_(1L), 400L,
                Difficulty.NORMAL, true);
        h.m_246336_(ResidentKind.COMMAND_KINDS.contains("shieldbearer") && word != null
                && ResidentKind.parse(word).warriorKind() == WarriorKind.SHIELDBEARER,
                "nest add shieldbearer: " + word);
        // All checks in this test are synchronous and need no arena, so the test finishes at once
        // instead of waiting on the world.
        h.m_177412_();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_kind_gear", m_177042_ = 100)
    public static void warriorKindFromGear(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            // WarriorTestKit.warrior returns a zombie geared for the given kind at the given arena
            // x and z; the three sit three blocks apart on the same row.
            Zombie sword = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 2, 2);
            Zombie shield = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 5, 2);
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 8, 2);
            // The holder of the pickaxe used in the key test is the control that must read as no
            // warrior kind, since WarriorKind.of goes by gear.
            Zombie miner = WarriorTestKit.holding(h, new ItemStack(Items.f_42385_), 11, 2);
            // A brute, which is a SpecialZombie, holds the same main-hand item that keeps the iron
            // warrior key in the key test, yet must still read as no kind; the kind rule therefore
            // depends on the entity and not on gear alone.
            Mob brute = h.m_177168_(ModEntities.BRUTE.get(), 13, 2, 13);
            brute.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

            // WarriorKind.of reads the kind from live equipment; the expected outcomes are one
            // kind per warrior and null for both the tool holder and the brute.
            h.m_246336_(WarriorKind.of(sword) == WarriorKind.SWORDSMAN
                    && WarriorKind.of(shield) == WarriorKind.SHIELDBEARER
                    && WarriorKind.of(captain) == WarriorKind.CAPTAIN
                    && WarriorKind.of(miner) == null
                    && brute instanceof SpecialZombie && WarriorKind.of(brute) == null,
                    "The kinds from the gear");

            // ofGear is the same rule on gear that is not equipped yet.
            h.m_246336_(WarriorKind.ofGear(new ItemStack(Items.f_42383_), new ItemStack(Items.f_42740_),
                    captain.m_6844_(EquipmentSlot.CHEST)) == WarriorKind.CAPTAIN
                    && WarriorKind.ofGear(new ItemStack(Items.f_42425_), ItemStack.f_41583_, ItemStack.f_41583_)
                            == WarriorKind.SWORDSMAN
                    && WarriorKind.ofGear(ItemStack.f_41583_, new ItemStack(Items.f_42740_), ItemStack.f_41583_) == null,
                    "ofGear");

            // And the key agrees with the gear, live and from the save data.
            for (Zombie z : List.of(sword, shield, captain, miner)) {
                // For every zombie, the key read from the live entity must equal the key read from
                // a tag filled from that same entity, so residents described from saved NBT get
                // the same key as spawned ones.
                String live = ResidentKind.of(z, Job.GUARD);
                CompoundTag nbt = new CompoundTag();
                z.m_20086_(nbt);
                String saved = ResidentKind.ofSaved(nbt, Job.GUARD);
                h.m_246336_(live.equals(saved), "of and ofSaved differ: " + live + " / " + saved);
            }
            // Pins the exact strings: iron tier on all three, '+shield' and '+captain' on the two
            // special kinds, and no suffix on the swordsman.
            h.m_246336_(ResidentKind.of(shield, Job.GUARD)
                    .equals("minecraft:zombie#warrior:iron+shield")
                    && ResidentKind.of(captain, Job.GUARD)
                    .equals("minecraft:zombie#warrior:iron+captain")
                    && ResidentKind.of(sword, Job.GUARD).equals("minecraft:zombie#warrior:iron"),
                    "The live keys: " + ResidentKind.of(shield, Job.GUARD));

            // A wild shieldbearer carries the wild emblem.
            SZConfig.testWildShieldChance = 100;
            // With the wild shield chance forced to 100, dressWild is expected to put a shield on
            // this swordsman, which then reads as a shieldbearer, and the shield's design must
            // equal NestBanner.WILD.
            Zombie wild = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 2, 8);
            Warriors.dressWild(wild);
            CompoundTag emblem = NestBanner.designOf(wild.m_21206_());
            h.m_246336_(WarriorKind.of(wild) == WarriorKind.SHIELDBEARER
                    && NestBanner.WILD.equals(emblem), "The wild shield: " + emblem);

            // At 0 % no shields; the tunic still comes on some of them.
            SZConfig.testWildShieldChance = 0;
            // At chance 0 none of the 16 dressed zombies may get an off-hand item, yet the counted
            // chest item must appear on some and not all, so the tunic is rolled apart from the
            // shield. The check is random: all 16 or none would fail it.
            int tunics = 0;
            for (int i = 0; i < 16; i++) {
                Zombie bare = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 5, 8);
                Warriors.dressWild(bare);
                tunics += bare.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42408_) ? 1 : 0;
                h.m_246336_(bare.m_21206_().m_41619_(),
                        "A shield with the chance 0");
                // Each zombie is removed after its checks so the sixteen do not pile up on the
                // same spot and no dressed zombie lingers for the later steps.
                bare.m_146870_();
            }
            h.m_246336_(tunics > 0 && tunics < 16, "Tunics on half of them: " + tunics + " of 16");
            // The wild shield chance is set back to -1 after the forced values, the same reset the
            // later tests use, so the remaining checks and tests do not see a forced chance.
            SZConfig.testWildShieldChance = -1;

            // warriors=false: the keys read as 1.8.7 again.
            SZConfig.testWarriors = false;
            // Turning warriors off in the middle of the test shows the switch is read at call
            // time: the same shieldbearer, live or saved, now gives a null kind and the plain iron
            // warrior key.
            CompoundTag nbt = new CompoundTag();
            shield.m_20086_(nbt);
            h.m_246336_(WarriorKind.of(shield) == null
                    && ResidentKind.of(shield, Job.GUARD).equals("minecraft:zombie#warrior:iron")
                    && ResidentKind.ofSaved(nbt, Job.GUARD).equals("minecraft:zombie#warrior:iron"),
                    "Warriors off: " + ResidentKind.of(shield, Job.GUARD));
            h.m_177412_();
        });
    }

    // --- The Forge's shield ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_forge_shields", m_177042_ = 100)
    public static void forgeMakesShieldsFromPlanks(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        // The Forge is switched on for this test in addition to the warrior features that
        // WarriorTestKit.on turns on.
        SZConfig.testForge = true;
        whenLoaded(h, () -> {
            // Each test in this file passes its own nest id to the kit helpers: 9901 to 9904, 9941
            // to 9943 and 9951.
            Nest n = WarriorTestKit.forgeNest(9901, 9000000L, 400L);
            NestBank bank = new NestBank();
            List<ForgePlanner.Resident> residents = new ArrayList<>();
            // Five sleeping guards with the same starter weapon form the census; each sleeper's
            // kind, job and NBT go into a planner Resident record, and census.swords() must count
            // all five.
            for (int i = 0; i < 5; i++) {
                NestBank.Sleeper s = WarriorTestKit.sleeper(h, n, bank, Job.GUARD,
                        new ItemStack(Items.f_42425_));
                residents.add(new ForgePlanner.Resident(s.kind, s.job, s.nbt));
            }
            ForgePlanner.Census census = ForgePlanner.census(residents, n.id);

            // Warriors enabled with 40 as the second argument, and supply switched off with
            // withSupply(0, 0, false), so shields are the only orders; made[3] == 2 confirms
            // nothing else is planned.
            ForgeSettings on = ForgeSettings.get().withWarriors(true, 40).withSupply(0, 0, false);
            ForgeStock stock = new ForgeStock(() -> { });
            // Worked numbers: with iron 3 and planks 12 the plan makes 2 shields using 2 iron and
            // 12 planks, so a shield costs 1 iron and 6 planks, and here the planks, not the iron
            // or the five warriors, cap the count.
            stock.iron = 3;
            stock.planks = 12;

            // The same stock object is edited in place by the later steps and planned again, so
            // each step's numbers depend on the resets made after the step before.
            int[] made = shields(ForgePlanner.plan(census, stock, 0, on, 400L, -1L));
            h.m_246336_(census.swords() == 5 && made[0] == 2 && made[1] == 2
                    && made[2] == 12 && made[3] == 2,
                    "5 warriors, iron 3, planks 12: shields " + made[0]
                            + ", iron " + made[1] + ", planks " + made[2] + " of " + made[3] + " orders");

            // Too few planks for a single shield.
            stock.planks = 5;
            // With 5 planks, one short of the 6 a shield needs, no shield is ordered even though
            // iron is left.
            made = shields(ForgePlanner.plan(census, stock, 0, on, 400L, -1L));
            h.m_246336_(made[0] == 0, "Shields with 5 planks: " + made[0]);
            stock.planks = 12;

            // A shieldbearer already holds one: one fewer is ordered.
            CompoundTag nbt = residents.get(0).nbt();
            // The first resident's saved off hand gets a shield, with drop chance 0.085F, and the
            // census is rebuilt so it sees the edit: one shieldbearer counted, and a single shield
            // ordered for the other four swordsmen even though the stock would pay for two.
            SleeperGear.set(nbt, EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_), 0.085F);
            census = ForgePlanner.census(residents, n.id);
            made = shields(ForgePlanner.plan(census, stock, 0, on, 400L, -1L));
            h.m_246336_(census.shieldbearers() == 1 && made[0] == 1, "One shieldbearer already: " + made[0]);
            // The shield is taken out again and the census rebuilt, so later steps start from five
            // bare warriors.
            SleeperGear.set(nbt, EquipmentSlot.OFFHAND, ItemStack.f_41583_, 0.085F);
            census = ForgePlanner.census(residents, n.id);

            // 1.8.7: no crafting table, no shield.
            ForgeSettings off = on.withWarriors(false, 40);
            // off keeps every setting from on, including no supply, but reports warriors off; with
            // no station bits (0) the planner then orders no shield at all, even with planks and
            // iron in stock.
            made = shields(ForgePlanner.plan(census, stock, 0, off, 400L, -1L));
            h.m_246336_(made[0] == 0, "1.8.7 shields without a crafting table: " + made[0]);

            // With a crafting table, capped by the shieldStock budget and made of iron only.
            stock.iron = 10;
            // Station.CRAFTING.bit marks a crafting table as present. With iron raised to 10 the
            // expected count is min(2, shieldStock), each shield takes one iron and no planks;
            // with shieldStock of 2 or more that means 2 shields, 2 iron, 0 planks.
            made = shields(ForgePlanner.plan(census, stock, Station.CRAFTING.bit, off,
                    400L, -1L));
            h.m_246336_(made[0] == Math.min(2, off.shieldStock()) && made[1] == made[0]
                    && made[2] == 0, "1.8.7 shields with a crafting table: " + made[0]
                            + ", iron " + made[1] + ", planks " + made[2]);
            h.m_177412_();
        });
    }

    /** Shield orders: count, iron, planks, and the total number of orders. */
    private static int[] shields(List<ForgePlanner.Order> orders) {
        // Tallies shield orders only, summing their iron and planks, while out[3] counts every
        // order, so a caller can tell whether anything other than shields was planned.
        int[] out = {0, 0, 0, orders.size()};
        for (ForgePlanner.Order o : orders) {
            if (o.piece() == ForgePlanner.Piece.SHIELD) {
                out[0]++;
                out[1] += o.iron();
                out[2] += o.planks();
            }
        }
        return out;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_handout", m_177042_ = 100)
    public static void shieldsGoToWarriors(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testForge = true;
        // The shield share is forced to 100 for this test, and the handout below is expected to
        // reach both warriors, sleeping and virtual.
        SZConfig.testShieldShare = 100;
        whenLoaded(h, () -> {
            long g = 9000000L;
            long day = 400L;
            Nest n = WarriorTestKit.forgeNest(9902, g, day);
            NestBank bank = new NestBank();
            NestBank.Sleeper guard = WarriorTestKit.sleeper(h, n, bank, Job.GUARD,
                    new ItemStack(Items.f_42425_));
            NestBank.Sleeper miner = WarriorTestKit.sleeper(h, n, bank, Job.WORKER,
                    new ItemStack(Items.f_42427_));
            // A virtual stone warrior is added as a count of 1 under its key string; it has no
            // sleeper record, only this entry in n.virtual.
            n.virtual.put("minecraft:zombie#warrior:stone", 1);

            // Iron 2 and planks 12 pay for exactly two shields at 1 iron and 6 planks each, one
            // for the sleeping guard and one for the virtual warrior, which is why both stocks end
            // at zero below.
            bank.forge.iron = 2;
            bank.forge.planks = 12;
            // daily runs one day of Forge work on day + 1, with ForgeTestKit.quiet(h, bank) as its
            // collaborator and supply off, so shield making and handing out is the only work done.
            NestForge.daily(n, bank, day + 1L, ForgeTestKit.quiet(h, bank),
                    ForgeSettings.get().withSupply(0, 0, false));

            // Receiving the shield rewrites the guard's kind with the '+shield' suffix, so the
            // sleeper's key and its NBT gear agree; the worker, who holds a tool, must get nothing
            // in the off hand.
            ItemStack got = SleeperGear.get(guard.nbt, EquipmentSlot.OFFHAND);
            h.m_246336_(got.m_150930_(Items.f_42740_) && guard.kind.equals("minecraft:zombie#warrior:stone+shield"),
                    "The guard's off hand: " + got + ", kind " + guard.kind
                            + "; " + ForgeTestKit.gear(bank));
            h.m_246336_(SleeperGear.get(miner.nbt, EquipmentSlot.OFFHAND).m_41619_(),
                    "The miner got a shield");

            // The virtual warrior's key, and the stock spent.
            h.m_246336_(n.virtual.getInt("minecraft:zombie#warrior:stone+shield") == 1
                    && !n.virtual.containsKey("minecraft:zombie#warrior:stone"),
                    "The virtual warrior: " + n.virtual);
            // The Rack must be empty as well as the iron and planks, so both shields were handed
            // out the same day rather than left on the Rack.
            h.m_246336_(bank.forge.rack.isEmpty() && bank.forge.iron == 0 && bank.forge.planks == 0,
                    "The Rack " + bank.forge.rack + ", iron " + bank.forge.iron
                            + ", planks " + bank.forge.planks);

            // The shield carries the nest's emblem.
            CompoundTag design = Warband.design(n);
            // The handed-out shield carries the nest's Warband design, names this nest through
            // Forged.nestOf, and its stored off-hand drop chance must be at most 1.0.
            h.m_246336_(design.equals(NestBanner.designOf(got))
                    && Forged.nestOf(got) == n.id
                    && SleeperGear.dropChance(guard.nbt, EquipmentSlot.OFFHAND) <= 1.0F,
                    "The shield's emblem " + NestBanner.designOf(got) + " is not the nest's " + design);
            // After the handout the nest's save must contain a Warband tag.
            h.m_246336_(n.save().m_128441_("Warband"), "The nest saves no Warband");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_forge_planks", m_177042_ = 100)
    public static void lumberPileFeedsTheShields(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        // HarvestTestKit.lumberOn turns on the lumber features this test needs next to the warrior
        // ones.
        HarvestTestKit.lumberOn();
        whenLoaded(h, () -> {
            long g = 9000000L;
            long day = 400L;
            Nest n = WarriorTestKit.forgeNest(9903, g, day);
            NestBank bank = new NestBank();
            NestBank.Sleeper guard = WarriorTestKit.sleeper(h, n, bank, Job.GUARD,
                    new ItemStack(Items.f_42383_));
            // paperYard gives the nest a lumber yard record, returned as an Extra; LumberYard.logs
            // reads its log count for the checks below.
            Extra yard = HarvestTestKit.paperYard(n, (byte) 2, 4);

            bank.forge.iron = 1;   // planks are wanted and there are none in the store
            NestForge.daily(n, bank, day + 1L, ForgeTestKit.quiet(h, bank),
                    ForgeSettings.get().withSupply(0, 0, false));

            // One iron and no planks, so the shield is paid for from the pile. The pile must end
            // at 2 logs and 2 planks must remain; this fits the intake rate below of 4 planks per
            // log with a shield costing 6: two logs give 8 planks and 6 go into the shield.
            h.m_246336_(LumberYard.logs(yard) == 2
                    && SleeperGear.get(guard.nbt, EquipmentSlot.OFFHAND).m_150930_(Items.f_42740_)
                    && bank.forge.planks == 2,
                    "The pile " + LumberYard.logs(yard) + ", planks " + bank.forge.planks + "; "
                            + ForgeTestKit.gear(bank));

            // No shield is wanted now: the pile stays as it is.
            NestForge.daily(n, bank, day + 2L, ForgeTestKit.quiet(h, bank),
                    ForgeSettings.get().withSupply(0, 0, false));
            // On the second day the guard already holds a shield, so no shield order exists and
            // the pile must stay at 2 logs.
            h.m_246336_(LumberYard.logs(yard) == 2,
                    "Logs taken with no shield wanted: " + LumberYard.logs(yard));

            // Logs at the intake become planks, up to the cap.
            bank.forge.planks = 0;
            // Worked numbers for intake: 3 logs give 12 planks, 4 per log, with nothing handed
            // back. Then 9 more logs start from 12 planks; 5 logs add the 20 planks that reach the
            // cap of 32, and the 4 logs left over are returned.
            ItemStack rest = NestForge.intake(n, bank, new ItemStack(Items.f_41837_, 3));
            h.m_246336_(rest.m_41619_() && bank.forge.planks == 12,
                    "3 logs: planks " + bank.forge.planks + ", back " + rest);
            rest = NestForge.intake(n, bank, new ItemStack(Items.f_41838_, 9));
            h.m_246336_(rest.m_41613_() == 4 && bank.forge.planks == 32,
                    "9 more: planks " + bank.forge.planks + ", back " + rest);

            // Planks are taken as they are.
            bank.forge.planks = 30;
            // Ready planks count one for one: starting from 30, only 2 of the 5 fit under the cap
            // of 32, so 3 come back.
            rest = NestForge.intake(n, bank, new ItemStack(Items.f_42753_, 5));
            h.m_246336_(rest.m_41613_() == 3 && bank.forge.planks == 32,
                    "Planks: " + bank.forge.planks + ", back " + rest);

            // Survives a save cycle.
            ForgeStock copy = new ForgeStock(() -> { });
            // The saved stock is loaded into a fresh ForgeStock, whose planks and item count must
            // hold the 32; the original is then set to 0 and saved again, and that save must have
            // no Planks entry at all, so zero planks are not written.
            copy.load(bank.forge.save());
            bank.forge.planks = 0;
            h.m_246336_(copy.planks == 32 && copy.items() >= 32
                    && !bank.forge.save().m_128441_("Planks"), "Planks saved: " + copy.planks);
            h.m_177412_();
        });
    }

    // --- Berserk ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_berserk", m_177042_ = 200)
    public static void berserkAtLowHealth(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            // Three zombies: a shieldbearer meant to rage, a pickaxe holder that is no warrior,
            // and a swordsman hurt while berserkHealth is 0.
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 3, 3);
            Zombie miner = WarriorTestKit.holding(h, new ItemStack(Items.f_42385_), 8, 3);
            Zombie calm = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 12, 3);

            // berserkHealth=0 keeps even a warrior calm.
            SZConfig.testBerserkHealth = 0;
            // hurtTo brings a zombie to a quarter of its health. calm is hurt while the threshold
            // is 0, then -1 hands the threshold back before the other two are hurt, so only the
            // bearer and the miner face the normal rule.
            WarriorTestKit.hurtTo(h, calm, 0.25F);

            SZConfig.testBerserkHealth = -1;
            // The bearer is allowed to pick up loot first, so the checks can see berserk turn that
            // off and the end of berserk turn it back on.
            bearer.m_21553_(true);
            WarriorTestKit.hurtTo(h, bearer, 0.25F);
            WarriorTestKit.hurtTo(h, miner, 0.25F);

            // Berserk shows as attribute modifiers with fixed ids, one on speed and one on damage;
            // speed is kept in a local because the closing sequence checks that its modifier is
            // removed.
            AttributeInstance speed = bearer.m_21051_(Attributes.f_22279_);
            h.m_246336_(Berserk.is(bearer)
                    && speed != null && speed.m_22111_(Berserk.SPEED_ID) != null
                    && bearer.m_21051_(Attributes.f_22281_).m_22111_(Berserk.DAMAGE_ID) != null,
                    "Not berserk at " + bearer.m_21223_() + " of " + bearer.m_21233_());
            // The shield is thrown down.
            h.m_246336_(bearer.m_21206_().m_41619_()
                    && WarriorKind.of(bearer) == WarriorKind.SWORDSMAN
                    && !WarriorTestKit.dropped(bearer, Items.f_42740_, 3.0).isEmpty(),
                    "The shield was not thrown down");
            // calm must be alive and below 30 % of its maximum health, which shows it was hurt
            // into the berserk range and still did not rage under berserkHealth 0.
            h.m_246336_(!Berserk.is(miner) && !Berserk.is(calm) && calm.m_6084_()
                    && calm.m_21223_() < calm.m_21233_() * 0.3F,
                    "A miner or a warrior with berserkHealth 0 went berserk");
            // The berserker may not take a shield back.
            List<ItemEntity> thrown = WarriorTestKit.dropped(bearer, Items.f_42740_, 3.0);
            ItemStack spare = new ItemStack(Items.f_42740_);
            h.m_246336_(!thrown.isEmpty() && Parry.disarmed(thrown.get(0)) && !bearer.m_21531_()
                    && Scavenging.slotFor(bearer, spare) != EquipmentSlot.OFFHAND
                    && Trophies.slotFor(bearer, spare) == null,
                    "The berserker may take a shield back: loot " + bearer.m_21531_() + ", thrown " + thrown);
            // A shield is forced straight into the off hand; ShieldGoal must still refuse to raise
            // it at the current game time.
            bearer.m_8061_(EquipmentSlot.OFFHAND, spare);
            // The sequence then waits until that forced shield is gone from the hand, sets health
            // to 70 % of the maximum, and waits until berserk has ended with the speed and
            // knockback modifiers removed and loot pickup restored.
            h.m_246336_(!ShieldGoal.shielded(bearer, h.m_177100_().m_46467_()),
                    "A berserker fights under a shield");

            // A shield put in his hand is thrown aside; at 70 % the berserk ends.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bearer.m_21206_().m_41619_(),
                            "(a shield in his hand is not thrown aside yet)"))
                    .m_177562_(() -> bearer.m_21153_(bearer.m_21233_() * 0.7F))
                    .m_177552_(() -> h.m_246336_(!Berserk.is(bearer)
                            && speed.m_22111_(Berserk.SPEED_ID) == null
                            && bearer.m_21051_(Attributes.f_22278_).m_22111_(Berserk.KNOCKBACK_ID) == null
                            && bearer.m_21531_(),
                            "Still berserk at 70 %, or no loot pickup back: " + bearer.m_21531_()))
                    .m_177543_();
        });
    }

    // --- Trophies ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_trophies", m_177042_ = 100)
    public static void warriorTakesBetterTrophy(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            // The warrior is a diamond-sword holder in a tunic; holding the sword makes it a
            // swordsman, which may take trophies.
            Zombie w = WarriorTestKit.holding(h, new ItemStack(Items.f_42388_), 4, 4);
            w.m_8061_(EquipmentSlot.CHEST, Warriors.tunic(0x6B4A2B));
            // A diamond chestplate dropped one block away must get the chest slot from slotFor and
            // be put on by take, as it beats the tunic.
            ItemEntity plate = WarriorTestKit.drop(h, new ItemStack(Items.f_42473_), 5, 4);
            h.m_246336_(Scavenging.slotFor(w, plate.m_32055_()) == EquipmentSlot.CHEST
                    && Scavenging.take(w, plate),
                    "The warrior did not take the diamond chestplate");
            // A taken trophy is marked as a keepsake in its slot, and the displaced tunic is
            // dropped within 3 blocks instead of being lost.
            h.m_246336_(w.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                    && Keepsakes.isKeepsake(w, EquipmentSlot.CHEST)
                    // The tunic it replaced lands on the ground.
                    && !WarriorTestKit.dropped(w, Items.f_42408_, 3.0).isEmpty(),
                    "Worn as a keepsake, the tunic on the ground");

            // No downgrade.
            h.m_246336_(Scavenging.slotFor(w, new ItemStack(Items.f_42383_)) == null,
                    "An iron sword for a diamond one");
            // An enchanted sword of the same material is better.
            ItemStack sharp = new ItemStack(Items.f_42388_);
            // Same material with an enchantment counts as better, so the comparison weighs
            // enchantments as well as material.
            sharp.m_41663_(Enchantments.f_44977_, 2);
            h.m_246336_(Scavenging.slotFor(w, sharp) == EquipmentSlot.MAINHAND,
                    "An enchanted diamond sword is no better");

            // Bare slots take armor; the helmet only where the sun does not burn.
            h.m_246336_(Scavenging.slotFor(w, new ItemStack(Items.f_42463_)) == EquipmentSlot.FEET
                    && Scavenging.slotFor(w, new ItemStack(Items.f_42462_)) == EquipmentSlot.LEGS,
                    "The 1.8.7 rule for bare slots");
            // The helmet slot is offered exactly when burnsInDaylight is false, so the check
            // passes for either kind of zombie.
            h.m_246336_((Scavenging.slotFor(w, new ItemStack(Items.f_42472_)) == EquipmentSlot.HEAD)
                    == !ZombieBrains.burnsInDaylight(w), "A helmet for one the sun burns");

            // And a shield for the empty off hand.
            h.m_246336_(Scavenging.slotFor(w, new ItemStack(Items.f_42740_)) == EquipmentSlot.OFFHAND,
                    "No shield for the empty off hand");

            // A plain zombie takes no trophy; a captain only a better weapon.
            Zombie plain = WarriorTestKit.holding(h, ItemStack.f_41583_, 9, 4);
            // The holder of nothing with a chestplate stays a plain zombie; it and the captain
            // must both refuse a diamond chestplate, the captain also refuses a shield, yet the
            // captain still takes a better main-hand weapon.
            plain.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 12, 4);
            h.m_246336_(Scavenging.slotFor(plain, new ItemStack(Items.f_42473_)) == null
                    && Scavenging.slotFor(captain, new ItemStack(Items.f_42473_)) == null
                    && Scavenging.slotFor(captain, new ItemStack(Items.f_42740_)) == null
                    && Scavenging.slotFor(captain, new ItemStack(Items.f_42393_))
                            == EquipmentSlot.MAINHAND,
                    "The plain zombie's or the captain's slots");
            // Fill every empty slot so that only trophies remain of interest.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Every empty slot of w gets an item, one kind in the off hand and another
                // elsewhere, so needsGear turns false; Trophies.wants must still be true for w and
                // false for the plain zombie, which decides who answers a loot call.
                if (w.m_6844_(slot).m_41619_()) {
                    w.m_8061_(slot, new ItemStack(slot == EquipmentSlot.OFFHAND
                            ? Items.f_42406_ : Items.f_42467_));
                }
            }
            h.m_246336_(!Scavenging.needsGear(w) && Trophies.wants(w) && !Trophies.wants(plain),
                    "Who answers a loot call");

            // With trophies off, even a weapon offered as a main-hand upgrade to w gets no slot.
            SZConfig.testTrophies = false;
            h.m_246336_(Scavenging.slotFor(w, new ItemStack(Items.f_42393_)) == null,
                    "A trophy with trophies off");
            h.m_177412_();
        });
    }

    // --- warriors=false turns everything off ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_warriors_off", m_177042_ = 100)
    public static void warriorsOffIsOneEightSeven(GameTestHelper h) {
        setup(h);
        SZConfig.testForge = true;   // even with the Forge on, no shield exists with warriors off
        whenLoaded(h, () -> {
            // This test does not call WarriorTestKit.on, so it sees the state left by setup; the
            // first check fails if warriors or trophies are still on from an earlier test.
            h.m_246336_(!SZConfig.warriors() && !SZConfig.warriorTrophies(),
                    "Warriors are on in an older test");

            // Even geared as a shieldbearer and wearing a tunic, the zombie keeps the plain iron
            // warrior key, both live and from its save.
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 3, 3);
            bearer.m_8061_(EquipmentSlot.CHEST, Warriors.tunic(0x6B4A2B));
            CompoundTag nbt = new CompoundTag();
            bearer.m_20086_(nbt);
            h.m_246336_(ResidentKind.of(bearer, Job.GUARD).equals("minecraft:zombie#warrior:iron")
                    && ResidentKind.ofSaved(nbt, Job.GUARD).equals("minecraft:zombie#warrior:iron"),
                    "A suffix with warriors off");

            // No berserk...
            WarriorTestKit.hurtTo(h, bearer, 0.2F);
            // Hurt to 20 % of its health, the bearer must not rage and must still hold its shield.
            h.m_246336_(!Berserk.is(bearer)
                    && bearer.m_21206_().m_150930_(Items.f_42740_),
                    "Berserk with warriors off");

            // ...no trophies...
            Zombie sword = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 8, 3);
            sword.m_8061_(EquipmentSlot.CHEST, Warriors.tunic(0x6B4A2B));
            h.m_246336_(Scavenging.slotFor(sword, new ItemStack(Items.f_42473_)) == null
                    && Scavenging.slotFor(sword, new ItemStack(Items.f_42740_)) == null,
                    "A trophy with warriors off");

            // ...no shield from the spawn and none from the Forge...
            SZConfig.testWildShieldChance = 100;
            // A forced 100 % wild shield chance still leaves this zombie with neither shield nor
            // chest item while warriors are off.
            Zombie wild = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 12, 3);
            Warriors.dressWild(wild);
            h.m_246336_(wild.m_21206_().m_41619_()
                    && wild.m_6844_(EquipmentSlot.CHEST).m_41619_(),
                    "A wild warrior dressed");

            // The same five-guard census, iron 3 and planks 12 as forgeMakesShieldsFromPlanks, now
            // planned against the bank's own stock with settings that report warriors off, so no
            // shield is ordered without a crafting table.
            Nest n = WarriorTestKit.forgeNest(9904, 9000000L, 400L);
            NestBank bank = new NestBank();
            List<ForgePlanner.Resident> residents = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                NestBank.Sleeper s = WarriorTestKit.sleeper(h, n, bank, Job.GUARD,
                        new ItemStack(Items.f_42425_));
                residents.add(new ForgePlanner.Resident(s.kind, s.job, s.nbt));
            }
            bank.forge.iron = 3;
            bank.forge.planks = 12;
            ForgeSettings s = ForgeSettings.get().withSupply(0, 0, false);
            int[] made = shields(ForgePlanner.plan(ForgePlanner.census(residents, n.id),
                    bank.forge, 0, s, 400L, -1L));
            h.m_246336_(!s.warriors() && made[0] == 0,
                    "Shields without a crafting table: " + made[0]);

            // ...and no planks from logs.
            bank.forge.planks = 0;
            // Logs are refused whole: all 3 come back, no planks are added, and the stock's owns
            // check is false for the item tested.
            ItemStack rest = NestForge.intake(n, bank, new ItemStack(Items.f_41837_, 3));
            h.m_246336_(rest.m_41613_() == 3 && bank.forge.planks == 0
                    && !bank.forge.owns(new ItemStack(Items.f_42647_)),
                    "Planks taken with warriors off");

            // No Warband key without warriors.
            Warband.daily(n, bank, 401L);
            h.m_246336_(!Warband.hasDesign(n) && !n.save().m_128441_("Warband"),
                    "A Warband key with warriors off");
            h.m_177412_();
        });
    }

    // --- Blocking ---

    private static String shieldOf(Mob mob) {
        // Builds failure text for the shield tests: the ShieldGoal's own text and whether it runs,
        // the blocking and item-use flags, the mind's task, and the class names of all running
        // goals; the mind is checked for null since a mob may have none.
        String goal = mob.f_21345_.m_148105_().stream()
                .filter(g -> g.m_26015_() instanceof ShieldGoal)
                .map(g -> g.m_26015_() + (g.m_7620_() ? " running" : " idle"))
                .findFirst().orElse("no ShieldGoal");
        ZombieMind mind = ZombieMind.get(mob);
        return goal + ", blocking " + mob.m_21254_() + ", using " + mob.m_21211_()
                + ", task " + (mind != null ? mind.task : null) + ", running "
                + mob.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList();
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_arrow", m_177042_ = 200)
    public static void shieldBlocksArrowsFromTheFront(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        // berserkHealth 0 keeps a hurt bearer from raging and throwing its shield, which would
        // spoil the blocking checks.
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 7, 12);
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 4);
            // The bearer is held still, so the player stays on one side and the front and back
            // hits reach it from fixed directions.
            WarriorTestKit.still(h, bearer);
            bearer.m_6710_(player);

            // start is the game time when the arena is ready and the target has just been set; the
            // shield must be up within 12 ticks of it.
            long start = h.m_177100_().m_46467_();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bearer.m_21254_(),
                            "(the shield is not up yet: " + shieldOf(bearer) + ")"))
                    .m_177562_(() -> {
                        // Runs once the first wait sees the shield up; up measures how long that
                        // took.
                        long up = h.m_177100_().m_46467_() - start;
                        h.m_246336_(up <= 12L, "The shield came up only after " + up + " ticks");
                        // before is the health with the shield up; an arrow 2.0 ahead must leave
                        // it unchanged and one at -2.0, behind, must lower it. Both hits deal 4
                        // points with the arrow as the damage source owned by the player.
                        float before = bearer.m_21223_();

                        // From the front: blocked.
                        bearer.f_19802_ = 0;
                        bearer.m_6469_(h.m_177100_().m_269111_().m_269418_(
                                WarriorTestKit.arrowAt(h, bearer, 2.0, player), player), 4.0F);
                        h.m_246336_(bearer.m_21223_() == before, "An arrow from the front hurt: "
                                + bearer.m_21223_() + " of " + before
                                + " (" + shieldOf(bearer) + ", head yaw " + bearer.m_6080_() + ")");

                        // From behind: the arrow lands.
                        bearer.f_19802_ = 0;
                        bearer.m_6469_(h.m_177100_().m_269111_().m_269418_(
                                WarriorTestKit.arrowAt(h, bearer, -2.0, player), player), 4.0F);
                        h.m_246336_(bearer.m_21223_() < before, "An arrow from behind was blocked");
                        // ZenroVelTests.leave is called on the player before the test ends, as
                        // every player test in this file does.
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_rhythm", m_177042_ = 300)
    public static void shieldLowersToStrike(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            // The player must be able to take damage, since the first hit is found from health
            // dropping below the maximum.
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 8);
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 4);
            bearer.m_6710_(player);

            // Record the shield each tick and the tick of the first hit on the player.
            List<Boolean> blocking = new ArrayList<>();
            // hit[0] is an index into blocking, that is a count of recorded ticks, not a game
            // time; -1 means no hit yet.
            int[] hit = {-1};
            // Every tick appends the blocking flag and calls keepUp on the player, so the list
            // holds one entry per tick and the player stays available for further hits.
            h.m_177423_(() -> {
                blocking.add(bearer.m_21254_());
                if (hit[0] < 0 && player.m_21223_() < player.m_21233_()) {
                    hit[0] = blocking.size() - 1;
                }
                ZenroVelTests.keepUp(player);
            });

            // Retried until all checks pass: a hit no later than recorded tick 80, and at least 21
            // more records after it so indices up to hit + 20 exist.
            h.m_177361_(() -> {
                h.m_246336_(hit[0] >= 0, "(no hit yet: " + shieldOf(bearer) + ")");
                h.m_246336_(hit[0] <= 80, "The first hit came only at tick " + hit[0]);
                h.m_246336_(blocking.size() > hit[0] + 20, "(waiting for the shield to come up again)");

                // Down around the swing...
                int down = 0;
                // Worked example: with the hit at tick 30 the window runs from tick 27 to 36, ten
                // entries, and at least 7 of them must show the shield down, so the bearer lowers
                // it before the swing and keeps it down after.
                for (int i = Math.max(0, hit[0] - 3); i <= hit[0] + 6; i++) {
                    down += blocking.get(i) ? 0 : 1;
                }
                h.m_246336_(down >= 7, "The shield was up for the swing: "
                        + blocking.subList(Math.max(0, hit[0] - 3), hit[0] + 7));

                // ...and up again after it.
                boolean upAgain = false;
                // The next window runs from hit + 7 to hit + 19, thirteen ticks, and a single tick
                // with the shield up is enough to pass.
                for (int i = hit[0] + 7; i <= hit[0] + 19; i++) {
                    upAgain |= blocking.get(i);
                }
                h.m_246336_(upAgain, "The shield did not come up again: "
                        + blocking.subList(hit[0] + 7, hit[0] + 20));
                ZenroVelTests.leave(h, player);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_bash", m_177042_ = 300)
    public static void shieldBashAnswersAHit(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 7, 8);
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 4);
            WarriorTestKit.still(h, bearer);
            bearer.m_6710_(player);
            // southOf puts the player 2.8 blocks from the bearer; it is called again before each
            // blow so every bash starts from the same distance.
            WarriorTestKit.southOf(player, bearer, 2.8);
            // first holds the game time of the first bash; the cooldown wait later is measured
            // from it.
            long[] first = {-1L};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bearer.m_21254_(),
                            "(the shield is not up yet: " + shieldOf(bearer) + ")"))
                    .m_177562_(() -> {
                        // The player's blow on the raised shield must count exactly one bash and
                        // leave the player's attack strength below 0.5.
                        double before = player.m_20270_(bearer);
                        player.m_5706_(bearer);
                        first[0] = h.m_177100_().m_46467_();
                        h.m_246336_(ShieldBash.bashes == 1 && player.m_36403_(0.0F) < 0.5F,
                                "No bash: " + ShieldBash.bashes + " bashes, attack strength "
                                        + player.m_36403_(0.0F));
                        // The bash throws the player back.
                        WarriorTestKit.fly(player, 10);
                        // After WarriorTestKit.fly moves the player for 10 ticks, the distance to
                        // the bearer must have grown by at least one block.
                        h.m_246336_(player.m_20270_(bearer) >= before + 1.0,
                                "The bash did not throw the player back: " + before
                                        + " -> " + player.m_20270_(bearer));
                        WarriorTestKit.southOf(player, bearer, 2.8);
                    })
                    .m_177544_(10)
                    .m_177562_(() -> {
                        // Ten ticks after the bash the shield must be up again, yet a second blow
                        // must add no bash because the cooldown still runs; only after that is the
                        // cooldown set to 20.
                        h.m_246336_(bearer.m_21254_(), "The shield is down: " + shieldOf(bearer));
                        WarriorTestKit.southOf(player, bearer, 2.8);
                        player.m_5706_(bearer);
                        h.m_246336_(ShieldBash.bashes == 1, "A second bash within the cooldown");
                        SZConfig.testBashCooldown = 20;
                    })
                    .m_177552_(() -> h.m_246336_(
                            h.m_177100_().m_46467_() >= first[0] + 20L && bearer.m_21254_(),
                            "(waiting 20 ticks)"))
                    .m_177562_(() -> {
                        // The wait before this step needs at least 20 ticks since the first bash
                        // and the shield up; the third blow must then raise the count to 2.
                        WarriorTestKit.southOf(player, bearer, 2.8);
                        player.m_5706_(bearer);
                        h.m_246336_(ShieldBash.bashes == 2, "No bash after a cooldown of 20 ticks: "
                                + ShieldBash.bashes);
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_axe", m_177042_ = 300)
    public static void axeDisablesTheShield(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 7, 8);
            // The player holds the axe whose blow this test expects to knock the shield down.
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 7, 4);
            WarriorTestKit.still(h, bearer);
            bearer.m_6710_(player);
            WarriorTestKit.southOf(player, bearer, 2.8);
            // hit records when the axe blow landed, and health keeps the bearer's health before
            // it, for both later comparisons.
            long[] hit = {-1L};
            float[] health = {0.0F};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bearer.m_21254_(),
                            "(the shield is not up yet: " + shieldOf(bearer) + ")"))
                    .m_177562_(() -> {
                        // The axe's blow is blocked but knocks the shield down, with no bash.
                        health[0] = bearer.m_21223_();
                        player.m_5706_(bearer);
                        hit[0] = h.m_177100_().m_46467_();
                        // The axe blow is still blocked, so health is unchanged, but the shield is
                        // down and no bash answers it.
                        h.m_246336_(bearer.m_21223_() == health[0] && !bearer.m_21254_() && ShieldBash.bashes == 0,
                                "The axe's blow: health " + health[0] + " -> " + bearer.m_21223_() + ", "
                                        + shieldOf(bearer) + ", bashes " + ShieldBash.bashes);
                    })
                    .m_177544_(50)
                    .m_177562_(() -> {
                        // 50 ticks later the shield must still be down, and a fresh blow must now
                        // hurt.
                        h.m_246336_(!bearer.m_21254_(), "The shield is up 50 ticks after the axe: "
                                + shieldOf(bearer));
                        bearer.f_19802_ = 0;
                        WarriorTestKit.southOf(player, bearer, 2.8);
                        player.m_5706_(bearer);
                        h.m_246336_(bearer.m_21223_() < health[0], "A blow with the shield down did not hurt");
                    })
                    .m_177552_(() -> h.m_246336_(bearer.m_21254_(), "(the shield is still down)"))
                    .m_177562_(() -> {
                        // The shield must rise again 100 to 120 ticks after the axe blow, so it
                        // stays disabled for at least 100 ticks.
                        long up = h.m_177100_().m_46467_() - hit[0];
                        h.m_246336_(up >= 100L && up <= 120L, "The shield came up again " + up
                                + " ticks after the axe");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_cover", m_177042_ = 300)
    public static void shieldbearerCoversADigger(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 7, 12);
            Zombie digger = WarriorTestKit.holding(h, new ItemStack(Items.f_42384_), 7, 4);
            digger.m_21557_(true);
            // dug is the digger's ZombieMind; siegeActivity is set to TUNNEL on every tick, so the
            // digger counts as tunnelling whatever its goals do.
            ZombieMind dug = ZombieMind.get(digger);
            // Keep the digger tunnelling every tick.
            h.m_177423_(() -> dug.siegeActivity = ZombieMind.Activity.TUNNEL);
            // The bearer starts 5 blocks from the digger on the same row; covering means it must
            // move next to it.
            Zombie bearer = WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 2, 4);
            ZombieMind mind = ZombieMind.get(bearer);

            // The bearer stands by the digger, between it and the player, with the shield up.
            h.m_177361_(() -> {
                // Passes once the bearer is within 2.5 blocks of the digger, WarriorTestKit.cosine
                // over the digger, bearer and player positions is at least 0.5, that is an angle
                // of 60 degrees or less, its shield is up and its task is COVER.
                double d = bearer.m_20270_(digger);
                double cos = WarriorTestKit.cosine(digger.m_20182_(), bearer.m_20182_(), player.m_20182_());
                h.m_246336_(d <= 2.5 && cos >= 0.5 && bearer.m_21254_() && mind.task == ZombieMind.Activity.COVER,
                        "(not covering: " + d + " from the digger, cosine " + cos + ", " + shieldOf(bearer) + ")");
                ZenroVelTests.leave(h, player);
            });
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_breach", m_177042_ = 900)
    public static void shieldbearerHoldsTheBreach(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        // Raid scale, population caps and berserkHealth are overridden; the 900-tick limit leaves
        // room for the walk to the gap and 200 ticks of holding it.
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = WarriorTestKit.raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // cell is the gap block in the outer wall layer at x 7, inner the gap block in the x 6
            // layer; the player is put on inner later.
            BlockPos cell = h.m_177449_(new BlockPos(7, 2, 7));
            BlockPos inner = h.m_177449_(new BlockPos(6, 2, 7));
            // A two-thick wall with a one-wide gap at z=7.
            for (int x = 6; x <= 7; x++) {
                for (int z = 3; z <= 11; z++) {
                    for (int y = 2; y <= 3; y++) {
                        // Worked example: x 6 to 7 and z 3 to 11 give a wall two blocks thick and
                        // nine long, two high for y 2 to 3; at z 7 air is placed instead, leaving
                        // a gap one block wide between the camp at x 12 and the owner at x 3.
                        level.m_7731_(h.m_177449_(new BlockPos(x, y, z)),
                                (z == 7 ? Blocks.f_50016_ : Blocks.f_50705_).m_49966_(), 2);
                    }
                }
            }
            // The raid is built with the RaidTestKit helpers, targeted at the owner at 3,7, camped
            // at 12,7 and moved to assault.
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 7);
            RaidTestKit.assault(h, n, r);
            RaidView view = RaidDirector.view(n.id, r.id);
            // Both gap cells, each two blocks high, are noted as broken in the raid view, and the
            // breach flags and breachAt then tell the raid where the opening is.
            for (BlockPos p : List.of(cell, cell.m_7494_(), inner, inner.m_7494_())) {
                view.noteBroken(p);
            }
            r.breach = true;
            view.breach = true;
            view.breachAt = cell;
            // The bearer joins as a plain FIGHTER at 11,7, so holding the gap must come from it
            // being a shieldbearer, not from its raid role.
            Zombie bearer = RaidTestKit.member(h, n, r, WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 11, 7),
                    RaidRole.FIGHTER);
            ZombieMind mind = ZombieMind.get(bearer);
            // start marks the game time for the 400-tick limit on reaching the gap; bashes will
            // hold the bash counter before the player enters the gap.
            long start = level.m_46467_();
            int[] bashes = {0};

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(bearer.m_20183_().equals(cell),
                            "(not in the gap yet: at " + RaidTestKit.rel(h, bearer.m_20183_()) + ", "
                                    + shieldOf(bearer) + ", zone " + view.zone + ")"))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - start <= 400L
                                    && mind.task == ZombieMind.Activity.HOLD_BREACH
                                    && bearer.m_20148_().equals(view.breachHolder),
                            "Into the gap after " + (level.m_46467_() - start) + " ticks: " + shieldOf(bearer)
                                    + ", holder " + view.breachHolder))
                    .m_177544_(200)
                    .m_177562_(() -> {
                        // After 200 idle ticks the bearer must still stand in the gap with task
                        // HOLD_BREACH, and the raid must still be in ASSAULT.
                        h.m_246336_(bearer.m_20183_().equals(cell) && mind.task == ZombieMind.Activity.HOLD_BREACH
                                        && r.stage == RaidStage.ASSAULT,
                                "Left the gap: at " + RaidTestKit.rel(h, bearer.m_20183_()) + ", "
                                        + shieldOf(bearer) + ", raid " + r.stage);
                        // The counter is snapshotted before the player is moved, so the next wait
                        // needs a bash that happens after the player is in the gap.
                        bashes[0] = ShieldBash.bashes;
                        // Put the player into the gap, facing the bearer.
                        owner.m_7678_(inner.m_123341_() + 0.5, inner.m_123342_(), inner.m_123343_() + 0.5,
                                90.0F, 0.0F);
                    })
                    .m_177552_(() -> h.m_246336_(ShieldBash.bashes > bashes[0],
                            "(the player in the gap is not bashed yet: " + shieldOf(bearer) + ")"))
                    .m_177562_(() -> {
                        // After 10 ticks of flight the player must be more than 0.3 blocks on the
                        // low-x side of the inner cell, pushed back out of the gap toward the
                        // owner's side.
                        WarriorTestKit.fly(owner, 10);
                        h.m_246336_(owner.m_20185_() < inner.m_123341_() - 0.3,
                                "Not bashed out of the gap: x "
                                        + (owner.m_20185_() - h.m_177449_(BlockPos.f_121853_).m_123341_()));
                        ZenroVelTests.leave(h, owner);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_guards", m_177042_ = 100)
    public static void guardsAreShieldbearersFirst(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testForge = true;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // Unlike the other Forge tests, this uses a nest from ForgeTestKit.forgeNest(h, ...)
            // and its bank from NestManager, cleared of sleepers so that only the four added below
            // are assigned.
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestBank bank = NestManager.bank(level, n);
            bank.sleepers.clear();
            NestBank.Sleeper plain = WarriorTestKit.kindSleeper(h, n, bank, null);
            NestBank.Sleeper captain = WarriorTestKit.kindSleeper(h, n, bank, WarriorKind.CAPTAIN);
            NestBank.Sleeper sword = WarriorTestKit.kindSleeper(h, n, bank, WarriorKind.SWORDSMAN);
            NestBank.Sleeper shield = WarriorTestKit.kindSleeper(h, n, bank, WarriorKind.SHIELDBEARER);
            // posts is the number of guard posts NestJobs.guards reports for the nest's layout;
            // the checks below depend on it instead of assuming a number.
            int posts = NestJobs.guards(n, NestManager.layoutIfReady(n));
            NestJobs.assign(level, n);

            // With warriors on: shieldbearer first, then swordsman, then plain; never the captain.
            String jobs = "posts " + posts + ": plain " + plain.job + ", captain " + captain.job
                    + ", swordsman " + sword.job + ", shieldbearer " + shield.job;
            // Worked example: with 2 posts the shieldbearer and the swordsman guard and the plain
            // sleeper does not; with 3 the plain one joins; the captain is never a guard while
            // warriors are on.
            h.m_246336_(posts >= 1 && shield.job == Job.GUARD && captain.job != Job.GUARD
                            && (sword.job == Job.GUARD) == (posts >= 2)
                            && (plain.job == Job.GUARD) == (posts >= 3),
                    "Guards with warriors on: " + jobs);

            // All four are reset to FORAGER so the second assignment starts from the same point.
            for (NestBank.Sleeper s : List.of(plain, captain, sword, shield)) {
                s.job = Job.FORAGER;
            }
            SZConfig.testWarriors = false;
            NestJobs.assign(level, n);
            // With warriors off the captain must become a guard, and the plain sleeper guards only
            // when there are at least 4 posts, so it comes last of the four.
            h.m_246336_(captain.job == Job.GUARD && (plain.job == Job.GUARD) == (posts >= 4),
                    "Guards with warriors off: posts " + posts + ": plain " + plain.job + ", captain "
                            + captain.job + ", swordsman " + sword.job + ", shieldbearer " + shield.job);
            h.m_177412_();
        });
    }

    // --- The sword ---

    private static String swordOf(Mob mob, ServerPlayer player) {
        // Failure text for the sword tests: SwordGoal state, distance to the player, Parry.facing,
        // whether on the ground, the static lunge, parry and counter counters, and goalsOf.
        String goal = mob.f_21345_.m_148105_().stream()
                .filter(g -> g.m_26015_() instanceof SwordGoal)
                .map(g -> g.m_26015_() + (g.m_7620_() ? " running" : " idle"))
                .findFirst().orElse("no SwordGoal");
        return goal + ", " + mob.m_20270_(player) + " off, facing " + Parry.facing(mob, player)
                + ", on ground " + mob.m_20096_() + ", lunges " + SwordGoal.lunges
                + ", parries " + Parry.parries + ", counters " + Parry.counters
                + ", " + goalsOf(mob);
    }

    /**
     * Class names of the running goals, the target, and the mind's siege activity and task; each
     * mind field is null-checked for a mob with no mind.
     */
    private static String goalsOf(Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        return "running " + mob.f_21345_.m_25386_()
                        .map(g -> g.m_26015_().getClass().getSimpleName()).toList()
                + ", target " + mob.m_5448_()
                + ", siege " + (mind != null ? mind.siegeActivity : null)
                + ", task " + (mind != null ? mind.task : null);
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_sword_lunge", m_177042_ = 400)
    public static void swordsmanLunges(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;     // this test is about the lunge, not the parry
        // The warrior difficulty is pinned to NORMAL, so the timings checked below do not vary
        // with the world's difficulty.
        SZConfig.testWarriorDifficulty = Difficulty.NORMAL;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 10);
            Zombie sword = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 7, 4);
            sword.m_6710_(player);

            long start = h.m_177100_().m_46467_();
            // The array from WarriorTestKit.hurts is updated as the player is hurt; hurts[0] is
            // read as the number of hurts, and the parry test reads hurts[1] as the tick of the
            // last one.
            long[] hurts = WarriorTestKit.hurts(h, player);
            double[] fastest = {0.0};
            long[] first = {-1L};
            h.m_177425_()
                    .m_177552_(() -> {
                        // fastest keeps the highest horizontal speed per tick seen so far, and
                        // first records the tick when the lunge counter first rises above zero.
                        fastest[0] = Math.max(fastest[0], sword.m_20184_().m_165924_());
                        if (first[0] < 0L && SwordGoal.lunges > 0) {
                            first[0] = h.m_177100_().m_46467_();
                        }
                        // Waits until a lunge has happened, the player has been hurt and the
                        // swordsman is within 2 blocks.
                        h.m_246336_(SwordGoal.lunges >= 1 && hurts[0] > 0L && sword.m_20270_(player) <= 2.0,
                                "(no lunge home yet: " + swordOf(sword, player) + ", hurt " + hurts[0] + ")");
                    })
                    .m_177562_(() -> {
                        // The first lunge must come within 100 ticks of start and reach at least
                        // 0.6 blocks per tick.
                        h.m_246336_(first[0] - start <= 100L, "The lunge came only "
                                + (first[0] - start) + " ticks in");
                        h.m_246336_(fastest[0] >= 0.6, "The lunge was slow: " + fastest[0] + " a tick at most");
                        // The swordsman is held still, and the next wait needs it on the ground
                        // with horizontal speed below 0.01 per tick before the player is moved
                        // away.
                        WarriorTestKit.still(h, sword);
                    })
                    .m_177552_(() -> h.m_246336_(sword.m_20096_()
                            && sword.m_20184_().m_165924_() < 0.01, "(still landing)"))
                    // Put the player at a distance again for a second lunge.
                    .m_177562_(() -> player.m_7678_(sword.m_20185_(), sword.m_20186_(), sword.m_20189_() - 6.0,
                            0.0F, 0.0F))
                    .m_177552_(() -> {
                        // If the swordsman lost its target during the pause it is given the player
                        // again; the wait then needs a second lunge.
                        if (sword.m_5448_() == null) {
                            sword.m_6710_(player);
                        }
                        h.m_246336_(SwordGoal.lunges >= 2, "(no second lunge yet: " + swordOf(sword, player) + ")");
                    })
                    .m_177562_(() -> {
                        // The second lunge must come 120 to 150 ticks after the first, so at this
                        // difficulty lunges are spaced at least 120 ticks apart.
                        long gap = h.m_177100_().m_46467_() - first[0];
                        h.m_246336_(gap >= 120L && gap <= 150L,
                                "The second lunge came " + gap + " ticks after the first");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_sword_parry", m_177042_ = 500)
    public static void swordsmanParriesAndCounters(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 100;                 // every blow from the front is met
        SZConfig.testWarriorDifficulty = Difficulty.NORMAL;
        SZConfig.testTripChance = 0;
        SZConfig.testDisarmChance = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 8);
            // swordsmanBefore sets up a swordsman 2.0 blocks from the player at x 7; the empty
            // stack is given where rareDisarm gives the sword the player later loses.
            Zombie sword = WarriorTestKit.swordsmanBefore(h, player, 7, 2.0, ItemStack.f_41583_);
            long[] hurts = WarriorTestKit.hurts(h, player);

            long[] parried = {-1L};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Parry.facing(sword, player) >= 0.9,
                            "(not facing the player yet: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> {
                        // hit returns whether the blow did harm; false with one parry means the
                        // parry took it, and parried records the game time.
                        h.m_246336_(!WarriorTestKit.hit(player, sword) && Parry.parries == 1,
                                "A blow from the front was not parried: " + swordOf(sword, player));
                        parried[0] = h.m_177100_().m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(hurts[0] > 0L,
                            "(no counter yet: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> {
                        // The counter must hurt the player within 2 ticks of the parry, and a blow
                        // during the next 60 ticks must land while parries stays at 1.
                        h.m_246336_(hurts[1] - parried[0] <= 2L && Parry.counters == 1,
                                "The counter came " + (hurts[1] - parried[0]) + " ticks after the parry: "
                                        + swordOf(sword, player));
                        // Within the cooldown the next blow lands.
                        h.m_246336_(WarriorTestKit.hit(player, sword) && Parry.parries == 1,
                                "A second parry within 60 ticks");
                    })
                    .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_() > parried[0] + 60L,
                            "(waiting for the parry)"))
                    .m_177562_(() -> {
                        // From behind: no parry.
                        player.m_7678_(sword.m_20185_(), sword.m_20186_(), sword.m_20189_() - 2.0, 0.0F, 0.0F);
                        // The player is moved 2 blocks to the low-z side at yaw 0, and the blow
                        // from there must land with parries still 1.
                        h.m_246336_(WarriorTestKit.hit(player, sword) && Parry.parries == 1,
                                "A blow from behind was parried: " + swordOf(sword, player));
                    })
                    .m_177544_(3)
                    .m_177562_(() -> {
                        // Three ticks later the player must have been hurt exactly once in all, by
                        // the single counter.
                        h.m_246336_(hurts[0] == 1L && Parry.counters == 1,
                                "A counter without a parry: hurt " + hurts[0] + ", " + swordOf(sword, player));
                        // A berserker does not parry.
                        WarriorTestKit.hurtTo(h, sword, 0.25F);
                        // Berserk is started directly on the swordsman hurt to a quarter; with
                        // berserkHealth 0 it would not start on its own.
                        Berserk.start(h.m_177100_(), sword);
                        WarriorTestKit.southOf(player, sword, 2.0);
                    })
                    .m_177552_(() -> h.m_246336_(Parry.facing(sword, player) >= 0.9,
                            "(not facing the player again: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> {
                        // Facing the player again, the berserker must let the blow land, with
                        // parries still 1.
                        h.m_246336_(WarriorTestKit.hit(player, sword) && Parry.parries == 1,
                                "A berserker parried: " + swordOf(sword, player));
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_sword_trip", m_177042_ = 300)
    public static void counterTripsThePlayer(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 100;
        SZConfig.testWarriorDifficulty = Difficulty.NORMAL;
        SZConfig.testTripChance = 100;                  // every counter puts the player to the ground
        SZConfig.testTripTicks = 40;
        SZConfig.testDisarmChance = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 8);
            Zombie sword = WarriorTestKit.swordsmanBefore(h, player, 7, 2.0, ItemStack.f_41583_);
            WarriorTestKit.hurts(h, player);
            long[] tripped = {-1L};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Parry.facing(sword, player) >= 0.9,
                            "(not facing the player yet: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> h.m_246336_(!WarriorTestKit.hit(player, sword),
                            "Not parried: " + swordOf(sword, player)))
                    .m_177552_(() -> h.m_246336_(TrippedEffect.isTripped(player),
                            "(not tripped yet: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> {
                        // The trip must last 38 to 40 ticks, with testTripTicks 40 and a tick or
                        // two passed since it was applied.
                        tripped[0] = h.m_177100_().m_46467_();
                        MobEffectInstance trip = player.m_21124_(ModEffects.TRIPPED.get());
                        h.m_246336_(trip.m_19557_() >= 38 && trip.m_19557_() <= 40,
                                "Tripped for " + trip.m_19557_() + " ticks");
                        // A tripped player cannot sprint or jump.
                        player.m_6858_(true);
                        WarriorTestKit.fly(player, 1);
                        // Sprinting is switched on and one tick of flight must clear it.
                        h.m_246336_(!player.m_20142_(), "Still sprinting a tick later");
                        // Velocity is zeroed before the jump, so any upward speed could only come
                        // from the jump, which must not go up.
                        player.m_20334_(0.0, 0.0, 0.0);
                        player.m_6135_();
                        h.m_246336_(player.m_20184_().f_82480_ <= 0.0,
                                "A jump went up: " + player.m_20184_());
                        // No new trip while tripped, nor right after.
                        h.m_246336_(!TrippedEffect.trip(player, 40),
                                "Tripped again while tripped");
                        // The effect is removed, and a new trip must still fail because the
                        // immunity outlasts the effect.
                        player.m_21195_(ModEffects.TRIPPED.get());
                        h.m_246336_(!TrippedEffect.trip(player, 40),
                                "Tripped again right after a trip");
                        // Immunity must end 118 to 120 ticks after the tick when the trip was
                        // seen, so a player can be tripped about once per 120 ticks at most.
                        long immune = TrippedEffect.immuneUntil(player) - tripped[0];
                        h.m_246336_(immune >= 118L && immune <= 120L,
                                "Immune for " + immune + " ticks");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_sword_disarm", m_177042_ = 600)
    public static void rareDisarm(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 100;
        SZConfig.testWarriorDifficulty = Difficulty.NORMAL;
        SZConfig.testTripChance = 0;
        SZConfig.testDisarmChance = 100;

        // No disarm on easy or peaceful.
        h.m_246336_(Parry.disarmChance(Difficulty.EASY) == 0.0
                        && Parry.disarmChance(Difficulty.PEACEFUL) == 0.0
                        && Parry.disarmChance(Difficulty.NORMAL) == 100.0
                        && Parry.disarmChance(Difficulty.HARD) == 100.0,
                "The disarm's chances: easy " + Parry.disarmChance(Difficulty.EASY)
                        + ", normal " + Parry.disarmChance(Difficulty.NORMAL));
        // The hard chance is compared with a tolerance for floating-point rounding.
        h.m_246336_(Parry.chance(Difficulty.EASY, 25) == 12.5
                        && Parry.chance(Difficulty.NORMAL, 25) == 25.0
                        && Math.abs(Parry.chance(Difficulty.HARD, 25) - 35.0) < 1e-9
                        && Parry.chance(Difficulty.HARD, 90) == 100.0,
                "The chances by difficulty");

        // The chance checks above run before the arena loads since they need no world: disarm is 0
        // on easy and peaceful and the configured value on normal and hard, while Parry.chance
        // halves 25 on easy, keeps it on normal, raises it to 35 on hard, and caps 90 at 100.
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 8);
            Zombie sword = WarriorTestKit.swordsmanBefore(h, player, 7, 2.0,
                    new ItemStack(Items.f_42383_));
            // knocked, plain, at and early are one-element arrays so the lambdas can set them;
            // early turns true if, before at + 200, the knocked sword is gone or the plain zombie
            // holds anything in its main hand.
            ItemEntity[] knocked = {null};
            Zombie[] plain = {null};
            long[] at = {-1L};
            boolean[] early = {false};
            h.m_177423_(() -> {
                ZenroVelTests.keepUp(player);
                // Nobody may take the knocked-out sword within 200 ticks.
                if (plain[0] != null && h.m_177100_().m_46467_() < at[0] + 200L
                        && (!knocked[0].m_6084_() || !plain[0].m_21205_().m_41619_())) {
                    early[0] = true;
                }
            });

            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(Parry.facing(sword, player) >= 0.9,
                            "(not facing the player yet: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> h.m_246336_(!WarriorTestKit.hit(player, sword),
                            "Not parried: " + swordOf(sword, player)))
                    .m_177552_(() -> h.m_246336_(player.m_21205_().m_41619_(),
                            "(the sword is still in hand: " + swordOf(sword, player) + ")"))
                    .m_177562_(() -> {
                        // Exactly one sword item must lie within 3 blocks of the player, with a
                        // pickup delay and Parry's disarmed mark; the swordsman is then removed
                        // and the player let go, leaving the sword alone on the ground.
                        at[0] = h.m_177100_().m_46467_();
                        List<ItemEntity> items = h.m_177100_().m_6443_(ItemEntity.class,
                                player.m_20191_().m_82400_(3.0),
                                e -> e.m_32055_().m_150930_(Items.f_42383_));
                        h.m_246336_(items.size() == 1 && items.get(0).m_32063_()
                                && Parry.disarmed(items.get(0)), "The knocked-out sword: " + items);
                        knocked[0] = items.get(0);
                        sword.m_146870_();
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177552_(() -> h.m_246336_(knocked[0].m_20096_(),
                            "(the sword is still in the air)"))
                    .m_177562_(() -> {
                        // A bare-handed zombie beside the sword, called to it.
                        BlockPos rel = knocked[0].m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_));
                        // The item's position is turned into arena coordinates, and the
                        // bare-handed zombie is placed one block further along x from it.
                        plain[0] = WarriorTestKit.holding(h, ItemStack.f_41583_, rel.m_123341_() + 1, rel.m_123343_());
                        WarriorTestKit.still(h, plain[0]);
                        ZombieMind mind = ZombieMind.get(plain[0]);
                        // A loot call is set by hand: lootCallPos and lootCallTime point the
                        // zombie at the sword while the disarmed mark still holds.
                        mind.lootCallPos = knocked[0].m_20182_();
                        mind.lootCallTime = h.m_177100_().m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(h.m_177100_().m_46467_() >= at[0] + 200L,
                            "(waiting out the mark)"))
                    .m_177562_(() -> {
                        // The sword must still have been left alone for the whole 200-tick mark;
                        // the call is then repeated with a fresh time, and the last wait needs the
                        // zombie to hold the sword.
                        h.m_246336_(!early[0], "A zombie took the knocked-out sword within 200 ticks");
                        // Call it again now the mark is over.
                        ZombieMind mind = ZombieMind.get(plain[0]);
                        mind.lootCallPos = knocked[0].m_20182_();
                        mind.lootCallTime = h.m_177100_().m_46467_();
                    })
                    .m_177552_(() -> h.m_246336_(plain[0].m_21205_().m_150930_(Items.f_42383_),
                            "(the zombie has not taken the sword yet: item "
                                    + (knocked[0].m_6084_() ? "on the ground, delay " + knocked[0].m_32063_()
                                    : "gone") + ", " + plain[0].m_20270_(knocked[0]) + " off, free "
                                    + ItemClaims.isFree(knocked[0], plain[0]) + ", slot "
                                    + Scavenging.slotFor(plain[0], knocked[0].m_32055_()) + ", call "
                                    + ZombieMind.get(plain[0]).lootCallPos + " at "
                                    + ZombieMind.get(plain[0]).lootCallTime
                                    + ", " + goalsOf(plain[0]) + ")"))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_sword_off", m_177042_ = 300)
    public static void swordsmanOffIsOneEightSeven(GameTestHelper h) {
        setup(h);
        // Warriors stay off; these chances would otherwise parry, trip and disarm.
        SZConfig.testParryChance = 100;
        SZConfig.testWarriorDifficulty = Difficulty.NORMAL;
        SZConfig.testTripChance = 100;
        SZConfig.testTripTicks = 40;
        SZConfig.testDisarmChance = 100;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.vulnerable(h, 7, 10);
            Zombie zombie = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 7, 4);
            // Nothing in this test turns warriors on before this point, so the zombie geared as a
            // swordsman must behave like an ordinary one.
            WarriorTestKit.still(h, zombie);
            zombie.m_6710_(player);
            long[] hurts = WarriorTestKit.hurts(h, player);

            h.m_177425_()
                    .m_177544_(40)
                    .m_177562_(() -> {
                        // 40 idle ticks give a lunge time to happen; none may.
                        h.m_246336_(SwordGoal.lunges == 0, "A lunge with warriors off: " + swordOf(zombie, player));
                        WarriorTestKit.southOf(player, zombie, 2.0);
                    })
                    .m_177552_(() -> h.m_246336_(Parry.facing(zombie, player) >= 0.9,
                            "(not facing the player yet: " + swordOf(zombie, player) + ")"))
                    .m_177562_(() -> h.m_246336_(WarriorTestKit.hit(player, zombie) && Parry.parries == 0,
                            "A parry with warriors off: " + swordOf(zombie, player)))
                    .m_177544_(3)
                    .m_177562_(() -> {
                        // Three ticks after the blow: the player was not hurt, no counter was
                        // counted, and the player is not tripped.
                        h.m_246336_(hurts[0] == 0L && Parry.counters == 0 && !TrippedEffect.isTripped(player),
                                "A counter with warriors off: hurt " + hurts[0] + ", " + swordOf(zombie, player));
                        // With warriors on, an unarmed zombie still does not parry.
                        WarriorTestKit.on();
                        // Warriors are turned on and the main hand emptied, so the missing parry
                        // must come from the empty hand and not from the switch.
                        zombie.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                        h.m_246336_(WarriorTestKit.hit(player, zombie) && Parry.parries == 0,
                                "An unarmed zombie parried: " + swordOf(zombie, player));
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    // --- The captain ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_named", m_177042_ = 100)
    public static void nestNamesAVeteranCaptain(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            long g = 9000000L;
            long day = 400L;
            Nest n = WarriorTestKit.forgeNest(9941, g, day);
            NestBank bank = new NestBank();

            // Three swordsmen with 0, 2 and 3 raids behind them.
            NestBank.Sleeper[] s = new NestBank.Sleeper[3];
            // Raid counts per swordsman; WarriorTestKit.veteran writes each count into its
            // sleeper.
            int[] raids = {0, 2, 3};
            for (int i = 0; i < 3; i++) {
                s[i] = WarriorTestKit.kindSleeper(h, n, bank, WarriorKind.SWORDSMAN);
                WarriorTestKit.veteran(s[i], raids[i]);
            }

            // The veteran of 2 raids wears a tunic; the one of 3 a trophy chestplate.
            SleeperGear.set(s[1].nbt, EquipmentSlot.CHEST, Warriors.tunic(0x6B4A2B), 0.085F);
            // The trophy chestplate is stored with drop chance 2.0 and the tunic with 0.085; the
            // captain's chest later must have a drop chance above 1.0.
            SleeperGear.set(s[2].nbt, EquipmentSlot.CHEST, new ItemStack(Items.f_42473_), 2.0F);

            // Worked outcome: of the veterans with 0, 2 and 3 raids, the 3-raid one keeps his
            // trophy and is passed over, so the 2-raid one is named; his chest becomes a banner
            // with the nest's design and his key gains '+captain'.
            Warband.daily(n, bank, day);
            ItemStack chest = SleeperGear.get(s[1].nbt, EquipmentSlot.CHEST);
            h.m_246336_(WarriorKind.isBanner(chest)
                            && NestBanner.designOf(chest).equals(Warband.design(n))
                            && s[1].kind.endsWith("+captain")
                            && SleeperGear.dropChance(s[1].nbt, EquipmentSlot.CHEST) > 1.0F,
                    "The veteran of " + raids[1] + " raids is not the captain: chest " + chest
                            + ", kind " + s[1].kind + "; the others " + s[0].kind + ", " + s[2].kind);
            // His tunic goes to the Rack.
            h.m_246336_(bank.forge.rack.size() == 1
                            && bank.forge.rack.get(0).m_150930_(Items.f_42408_),
                    "His tunic is not on the Rack: " + bank.forge.rack);
            // The trophy wearer keeps his trophy and is not named.
            h.m_246336_(SleeperGear.get(s[2].nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42473_)
                            && !s[2].kind.endsWith("+captain"),
                    "The trophy wearer was named: " + s[2].kind + ", chest "
                            + SleeperGear.get(s[2].nbt, EquipmentSlot.CHEST));
            // Exactly one captain in the bank, and warband.named records the day of naming.
            h.m_246336_(Warband.captains(n, bank) == 1 && n.warband.named == day,
                    "Captains " + Warband.captains(n, bank) + ", named " + n.warband.named);

            // At most one.
            Warband.daily(n, bank, day + 1L);
            // A second daily pass on the next day must not add another captain.
            h.m_246336_(Warband.captains(n, bank) == 1, "A second captain the next day: " + Warband.captains(n, bank));

            // Two warriors are too few for a captain.
            Nest two = WarriorTestKit.forgeNest(9942, g, day);
            NestBank twoBank = new NestBank();
            WarriorTestKit.kindSleeper(h, two, twoBank, WarriorKind.SWORDSMAN);
            WarriorTestKit.kindSleeper(h, two, twoBank, WarriorKind.SHIELDBEARER);
            // One swordsman and one shieldbearer name no captain, so at least three warriors are
            // needed; the next nest gets exactly three.
            Warband.daily(two, twoBank, day);
            h.m_246336_(Warband.captains(two, twoBank) == 0, "Two warriors named a captain");

            // After a captain died, the next one is named only after captainDays.
            Nest late = WarriorTestKit.forgeNest(9943, g, day);
            NestBank lateBank = new NestBank();
            for (int i = 0; i < 3; i++) {
                WarriorTestKit.kindSleeper(h, late, lateBank, WarriorKind.SWORDSMAN);
            }
            // With died set to day, the daily passes on day and day + 1 name no one and the pass
            // on day + 2 names one, so the captainDays in force here is a two-day wait.
            late.warband.died = day;
            Warband.daily(late, lateBank, day);
            Warband.daily(late, lateBank, day + 1L);
            h.m_246336_(Warband.captains(late, lateBank) == 0, "A captain named before captainDays");
            Warband.daily(late, lateBank, day + 2L);
            h.m_246336_(Warband.captains(late, lateBank) == 1, "No captain after captainDays");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_morale", m_177042_ = 200)
    public static void captainDeathMakesTheSquadFalter(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ServerPlayer player = WarriorTestKit.player(h, 8, 9);
            // raidNest builds a cold nest from 150 and 0; the captain is linked to it as a FORAGER
            // so his death is recorded in n.warband.
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);

            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 8, 2);
            // The captain wears the nest banner in the chest slot, and that banner must drop when
            // he dies.
            captain.m_8061_(EquipmentSlot.CHEST, NestBanner.banner(Warband.design(n), n.id));
            NestPopulation.link(level, n, captain, Job.FORAGER, true);

            List<Zombie> plain = new ArrayList<>();
            for (int x : new int[]{5, 8, 11}) {
                plain.add(WarriorTestKit.holding(h, ItemStack.f_41583_, x, 6));
            }
            // The berserker does not falter.
            Zombie raging = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 8, 12);
            // The raging swordsman is berserk from the start and is the control that must keep its
            // target.
            Berserk.start(level, raging);

            long[] killed = {0L};
            h.m_177425_()
                    .m_177562_(() -> {
                        plain.forEach(z -> z.m_6710_(player));
                        raging.m_6710_(player);
                        captain.m_6710_(player);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        // killed marks the game time; 1000 points of damage from the player kill
                        // the captain outright.
                        killed[0] = level.m_46467_();
                        Vec3 at = captain.m_20182_();
                        captain.m_6469_(level.m_269111_().m_269075_(player), 1000.0F);
                        h.m_246336_(!captain.m_6084_(), "The captain lives");
                        h.m_246336_(!level.m_6443_(ItemEntity.class, new AABB(at, at).m_82400_(3.0),
                                e -> WarriorKind.isBanner(e.m_32055_())).isEmpty(),
                                "His banner did not drop");
                        // The nest's died day must equal Chronicle.day for the level on the tick
                        // of death.
                        h.m_246336_(n.warband.died == Chronicle.day(level), "The nest's Died: " + n.warband.died);
                    })
                    .m_177544_(5)
                    .m_177562_(() -> {
                        for (Zombie z : plain) {
                            ZombieMind mind = ZombieMind.get(z);
                            // Five ticks after the death each plain zombie must scatter until at
                            // least 60 ticks after it, have no target, and have a scatterFrom
                            // point.
                            h.m_246336_(mind.scatterUntil >= killed[0] + 60L && z.m_5448_() == null
                                            && mind.scatterFrom != null,
                                    "A squad member did not falter: until " + (mind.scatterUntil - killed[0])
                                            + ", target " + z.m_5448_() + ", task " + mind.task);
                        }
                        h.m_246336_(raging.m_5448_() == player && ZombieMind.get(raging).scatterFrom == null,
                                "The berserker faltered");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    // --- Captain's orders ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_mark", m_177042_ = 300)
    public static void captainMarksThePlayer(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 2, 8);
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 2, 3);
            WarriorTestKit.still(h, captain);

            // A wall between the player and the zombie behind it: it learns of her through the mark.
            RaidTestKit.wall(h, 9, 3, 13, Blocks.f_50069_.m_49966_());
            // RaidTestKit.wall puts a stone wall between the player and this zombie, which is held
            // still so it can only learn of her through the captain's mark.
            Zombie behind = WarriorTestKit.holding(h, ItemStack.f_41583_, 14, 8);
            WarriorTestKit.still(h, behind);
            ZombieMind mind = ZombieMind.get(behind);

            int[] marks = {0};
            h.m_177425_()
                    .m_177562_(() -> captain.m_6710_(player))
                    .m_177552_(() -> {
                        // Being told means either targeting the player or having LAST_SEEN
                        // interest within 1.5 blocks of her; she must also have the glowing
                        // effect.
                        boolean told = behind.m_5448_() == player
                                || (mind.interest() == ZombieMind.Interest.LAST_SEEN
                                && mind.interestPos().m_82554_(player.m_20182_()) <= 1.5);
                        h.m_246336_(told && player.m_21023_(MobEffects.f_19619_),
                                "(not marked yet: " + CaptainOrders.marks + " marks, target "
                                        + behind.m_5448_() + ", interest " + mind.interest()
                                        + ", glowing " + player.m_21023_(MobEffects.f_19619_) + ")");
                    })
                    .m_177562_(() -> {
                        // markGlow is turned off, her effects are cleared, and marks snapshots the
                        // counter, so the next wait needs a fresh mark.
                        SZConfig.testMarkGlow = false;
                        player.m_21219_();
                        marks[0] = CaptainOrders.marks;
                    })
                    .m_177552_(() -> h.m_246336_(CaptainOrders.marks > marks[0], "(no mark since)"))
                    // markGlow=false marks without the glow.
                    .m_177562_(() -> {
                        h.m_246336_(!player.m_21023_(MobEffects.f_19619_), "markGlow=false, and the player glows");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_breach", m_177042_ = 100)
    public static void captainPicksTheWeakestWall(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            BlockPos target = new BlockPos(0, 64, 0);
            // ringCell gives the block state of a test ring of wall columns around target, and
            // ringColumn names the material of the column at a position, which the checks compare.
            BreachFinder.Cells ring = pos -> WarriorTestKit.ringCell(pos, null);

            // The breach is never in the stone.
            BlockPos found = BreachFinder.find(ring, target, 6, 0.0, pos -> true);
            // find gets the cell source, target, 6, 0.0 and a zone test; here the zone admits
            // every position.
            String what = found == null ? "nothing" : found.m_123344_() + " "
                    + WarriorTestKit.ringColumn(found);
            h.m_246336_(found != null && !WarriorTestKit.ringColumn(found).equals("stone"),
                    "The breach is " + what);

            // Unloaded cells and cells out of the zone are skipped.
            BreachFinder.Cells hidden = pos -> WarriorTestKit.ringColumn(pos).equals("planks")
                    ? null : WarriorTestKit.ringCell(pos, null);
            // Worked case: planks cells answer null as unloaded and glass is outside the zone, so
            // stone is the only material left and becomes the breach; stone is passed over only
            // while a weaker column is usable.
            BlockPos other = BreachFinder.find(hidden, target, 6, 0.0,
                    pos -> !WarriorTestKit.ringColumn(pos).equals("glass"));
            h.m_246336_(other != null && WarriorTestKit.ringColumn(other).equals("stone"),
                    "With the glass out of the zone and the planks unloaded the breach is "
                            + (other == null ? "nothing" : other.m_123344_() + " "
                            + WarriorTestKit.ringColumn(other)));

            // No wall, no breach.
            h.m_246336_(BreachFinder.find(pos -> Blocks.f_50016_.m_49966_(),
                    target, 6, 0.0, pos -> true) == null, "A breach with no wall");
            h.m_177412_();
        });
    }

    /**
     * Failure text for raid members: task, target name, the class names of running goals and, if
     * riding, the vehicle; unlike the other message helpers it is package-private.
     */
    static String doing(Zombie z) {
        ZombieMind mind = ZombieMind.get(z);
        return "task " + (mind != null ? mind.task : null)
                + ", target " + (z.m_5448_() != null ? z.m_5448_().m_7755_().getString() : null)
                + ", goals " + z.f_21345_.m_25386_()
                .map(g -> g.m_26015_().getClass().getSimpleName()).toList()
                + (z.m_20159_() ? ", riding " + z.m_20202_() : "");
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_focus", m_177042_ = 1200)
    public static void breakersFocusOnTheBreach(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testBerserkHealth = 0;
        whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = WarriorTestKit.raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // A wall at x 6, covering z 1 to 14, stands between the owner at 3,7 and the camp at
            // 13,7; the breach point is on it at z 12, five blocks off the straight path along z
            // 7.
            RaidTestKit.wall(h, 6, 1, 14, Blocks.f_50705_.m_49966_());
            BlockPos breach = h.m_177449_(new BlockPos(6, 2, 12));

            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 7);
            // The breach point set on the raid carries over to the view.
            r.breachAt = breach;
            // The breach point is set on the raid before assault, and the view made for the
            // assault must carry the same breachAt.
            RaidTestKit.assault(h, n, r);
            RaidView view = RaidDirector.view(n.id, r.id);
            h.m_246336_(breach.equals(view.breachAt),
                    "The view's breach point: " + view.breachAt);

            // Two axe-holding breakers start at 12,5 and 12,9; each is nearer to the straight path
            // at z 7 than to the breach at z 12, so coming to the breach shows the focus.
            Zombie a = RaidTestKit.member(h, n, r, WarriorTestKit.holding(h, new ItemStack(Items.f_42386_), 12, 5),
                    RaidRole.BREAKER);
            Zombie b = RaidTestKit.member(h, n, r, WarriorTestKit.holding(h, new ItemStack(Items.f_42386_), 12, 9),
                    RaidRole.BREAKER);

            // Both breakers come to the breach, and the first broken cells are near it.
            boolean[] near = {false, false};
            List<BlockPos> first = new ArrayList<>();
            h.m_177425_()
                    .m_177552_(() -> {
                        // near records whether each breaker has ever come within 3 blocks of the
                        // breach in flat distance.
                        near[0] |= WarriorTestKit.flat(a, breach) <= 3.0;
                        near[1] |= WarriorTestKit.flat(b, breach) <= 3.0;
                        // Once any block is broken, scans the wall at x 6, z 1 to 14 and y 2 to 4,
                        // stopping at the lowest z that has broken cells; all broken cells in that
                        // column are kept, and since first is then non-empty the scan does not run
                        // again.
                        for (int z = 1; first.isEmpty() && view.brokenCount() > 0 && z <= 14; z++) {
                            for (int y = 2; y <= 4; y++) {
                                BlockPos pos = h.m_177449_(new BlockPos(6, y, z));
                                if (view.brokenAt(pos)) {
                                    first.add(pos);
                                }
                            }
                        }
                        h.m_246336_(near[0] && near[1] && view.brokenCount() > 0,
                                "(not yet: a " + WarriorTestKit.flat(a, breach) + ", b " + WarriorTestKit.flat(b, breach)
                                        + " from the breach, " + view.brokenCount() + " broken, a at "
                                        + RaidTestKit.rel(h, a.m_20183_()) + ", b at "
                                        + RaidTestKit.rel(h, b.m_20183_()) + ", " + r.stage
                                        + "; a " + doing(a) + ", b " + doing(b) + ")");
                    })
                    .m_177562_(() -> {
                        h.m_246336_(!first.isEmpty(), "No first break noted on the wall");
                        for (BlockPos pos : first) {
                            // Each first broken cell must lie within 9.0 of the breach by the
                            // BlockPos measure used here.
                            h.m_246336_(pos.m_123331_(breach) <= 9.0,
                                    "A breaker first broke " + RaidTestKit.rel(h, pos)
                                            + ", far from the breach at " + RaidTestKit.rel(h, breach));
                        }
                        ZenroVelTests.leave(h, owner);
                    })
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_orders", m_177042_ = 400)
    public static void captainOrdersFlankAndShieldWall(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testBerserkHealth = 0;
        SZConfig.testParryChance = 0;
        whenLoaded(h, () -> {
            ServerPlayer player = WarriorTestKit.player(h, 7, 14);
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42411_));
            // The captain at 7,1 faces the player at 7,14, thirteen blocks along z; two
            // shieldbearers at x 4 and 10 and three held-still swordsmen surround him.
            Zombie captain = WarriorTestKit.warrior(h, WarriorKind.CAPTAIN, 7, 1);
            WarriorTestKit.still(h, captain);

            List<Zombie> bearers = List.of(
                    WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 4, 2),
                    WarriorTestKit.warrior(h, WarriorKind.SHIELDBEARER, 10, 2));
            List<Zombie> swords = new ArrayList<>();
            for (int x : new int[]{2, 12, 5}) {
                Zombie z = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, x, 1);
                WarriorTestKit.still(h, z);
                swords.add(z);
            }

            ServerLevel level = h.m_177100_();
            long[] start = {0L};
            // Once seen, a bearer in the wall or all swords following stay counted.
            boolean[] seen = {false, false, false};
            // seen[0] and seen[1] belong to the two bearers in list order and seen[2] to all
            // swords following at once.
            h.m_177425_()
                    .m_177562_(() -> {
                        start[0] = level.m_46467_();
                        captain.m_6710_(player);
                        swords.forEach(z -> z.m_6710_(player));
                    })
                    .m_177552_(() -> {
                        long now = level.m_46467_();
                        Vec3 from = captain.m_20182_();
                        Vec3 to = player.m_20182_();
                        double dist = Math.sqrt(from.m_82557_(to));
                        StringBuilder why = new StringBuilder();
                        // A bearer is in the wall when he stands at his slot, between the captain and
                        // the player, with the shield up.
                        for (int i = 0; i < bearers.size(); i++) {
                            Zombie z = bearers.get(i);
                            ZombieMind m = ZombieMind.get(z);
                            Vec3 slot = m.wallSlot;
                            // along projects the bearer's slot onto the captain-to-player line in
                            // x and z: the dot product of slot minus captain and player minus
                            // captain, divided by dist. Worked example: captain at z 1, player at
                            // z 14, so dist 13; a slot at z 4 gives along 3, inside 0 to 13.
                            double along = slot == null ? -1.0
                                    : ((slot.f_82479_ - from.f_82479_) * (to.f_82479_ - from.f_82479_)
                                    + (slot.f_82481_ - from.f_82481_) * (to.f_82481_ - from.f_82481_)) / dist;
                            // flat is the horizontal distance from the bearer to its slot; with no
                            // slot it is 99, which fails the 1.2 limit.
                            double flat = slot == null ? 99.0
                                    : Math.hypot(slot.f_82479_ - z.m_20185_(), slot.f_82481_ - z.m_20189_());
                            boolean in = slot != null && now < m.wallUntil && flat <= 1.2
                                    && z.m_21254_() && along > 0.0 && along < dist
                                    && m.task == ZombieMind.Activity.SHIELD_WALL;
                            seen[i] |= in;
                            why.append(" bearer at ").append(RaidTestKit.rel(h, z.m_20183_()))
                                    .append(" slot ").append(slot).append(" blocking ").append(z.m_21254_())
                                    .append(" task ").append(m.task).append(";");
                        }
                        boolean all = true;
                        for (Zombie z : swords) {
                            ZombieMind m = ZombieMind.get(z);
                            // A sword follows when it has a follow spot that has not run out and
                            // its flank order has ended, so following and flanking do not overlap.
                            boolean follows = m.followSpot != null && now < m.followUntil && now >= m.flankOrderUntil;
                            all &= follows;
                            why.append(" sword follows ").append(follows).append(" flank ")
                                    .append(now < m.flankOrderUntil).append(";");
                        }
                        seen[2] |= all;
                        // The captain's CaptainGoal text, or '-' if he has none, goes into the
                        // failure message.
                        String goal = captain.f_21345_.m_148105_().stream()
                                .filter(g -> g.m_26015_() instanceof CaptainGoal).map(g -> g.m_26015_().toString())
                                .findFirst().orElse("-");
                        h.m_246336_(seen[0] && seen[1] && seen[2], "(no wall with its followers yet:" + why
                                + " ever: bearers " + seen[0] + " " + seen[1] + ", swords " + seen[2]
                                + ", " + goal + ", tick " + (now - start[0]) + ")");
                    })
                    .m_177562_(() -> {
                        long took = level.m_46467_() - start[0];
                        // The wall and all followers must have been seen within 120 ticks of the
                        // orders.
                        h.m_246336_(took <= 120L, "The wall took " + took + " ticks");
                        // Without shields there is no wall: the swordsmen flank instead.
                        bearers.forEach(z -> z.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_));
                        start[0] = level.m_46467_();
                    })
                    .m_177552_(() -> {
                        long now = level.m_46467_();
                        Set<Integer> sides = new HashSet<>();
                        for (Zombie z : swords) {
                            ZombieMind m = ZombieMind.get(z);
                            // A sword counts as flanking while its flank order runs and it is not
                            // following; flankSide is 1 or -1, and both sides must be taken,
                            // within 100 ticks after the shields are removed.
                            if (now < m.flankOrderUntil && (m.followSpot == null || now >= m.followUntil)) {
                                sides.add(m.flankSide);
                            }
                        }
                        h.m_246336_(sides.contains(1) && sides.contains(-1), "(no flank yet: sides " + sides + ")");
                    })
                    .m_177562_(() -> {
                        long took = level.m_46467_() - start[0];
                        h.m_246336_(took <= 100L, "The flank took " + took + " ticks after the wall");
                        ZenroVelTests.leave(h, player);
                    })
                    .m_177543_();
        });
    }

    // --- The captain in raids and waves ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_captain_raid", m_177042_ = 100)
    public static void raidTakesTheCaptain(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            RaidSettings s = RaidSettings.current();
            String captainKey = "minecraft:zombie#warrior:iron+captain";

            // Pool of one virtual captain, six iron swordsmen and six plain zombies; compose gets
            // size 8, lesson bits 0 and two flags, the first of which marks a probe, as the next
            // call shows.
            List<RaidPlanner.Candidate> pool = new ArrayList<>(RaidTestKit.virtual(captainKey, 1));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#warrior:iron", 6));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 6));

            List<RaidPlanner.Pick> party = RaidPlanner.compose(pool, 8, 0, false, true, s);
            // Exactly one CAPTAIN role, and it must go to the captain key, so the role follows the
            // key rather than any warrior being picked for it.
            h.m_246336_(RaidTestKit.count(party, RaidRole.CAPTAIN) == 1L
                            && party.stream().anyMatch(p -> p.role() == RaidRole.CAPTAIN
                            && p.kind().equals(captainKey)),
                    "Size 8: " + party);

            // Not in a probe, nor in a small party.
            List<RaidPlanner.Pick> probe = RaidPlanner.compose(pool, 8, 0, true, true, s);
            h.m_246336_(RaidTestKit.count(probe, RaidRole.CAPTAIN) == 0L, "A probe took the captain: " + probe);
            // A party of 3 is too small for a captain while 8 is enough.
            List<RaidPlanner.Pick> small = RaidPlanner.compose(pool, 3, 0, false, true, s);
            h.m_246336_(RaidTestKit.count(small, RaidRole.CAPTAIN) == 0L,
                    "A party of 3 took the captain: " + small);
            SZConfig.testCaptain = false;
            h.m_246336_(RaidTestKit.count(RaidPlanner.compose(pool, 8, 0, false, true, s),
                            RaidRole.CAPTAIN) == 0L, "warriors.captain=false");
            // null clears the captain override again after the check with false.
            SZConfig.testCaptain = null;

            // The captain's role and the breach point survive a save.
            Raid r = RaidTestKit.filledRaid();
            UUID who = UUID.randomUUID();
            r.members.add(new Raid.Member(who, RaidRole.CAPTAIN));
            r.breachAt = new BlockPos(10, 64, -3);
            // Saved and loaded, the raid must keep the member with its CAPTAIN role and the same
            // breach point.
            Raid back = Raid.load(r.save());
            h.m_246336_(back.members.stream().anyMatch(m -> m.uuid().equals(who)
                            && m.role() == RaidRole.CAPTAIN)
                    && r.breachAt.equals(back.breachAt),
                    "The raid saved its captain as " + back.members + ", breach " + back.breachAt);

            // An unknown role loads as a fighter.
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("R", "spearman");
            // getEnum falls back to the given default, FIGHTER, for a stored name that is not a
            // RaidRole constant.
            h.m_246336_(NestNbt.getEnum(tag, "R", RaidRole.class, RaidRole.FIGHTER) == RaidRole.FIGHTER,
                    "An unknown role loads as not a fighter");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_moon_captain", m_177042_ = 100)
    public static void bloodMoonWaveHasACaptain(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            // Find a seed whose wave has at least 5 warriors.
            long seed = -1L;
            // Seeds 1 to 199 are tried in order and the first whose wave (3, 4) has at least 5
            // warrior spawns is kept; 5 is enough to reach the captain and two shieldbearers.
            for (long i = 1L; i < 200L && seed < 0L; i++) {
                if (warriorsIn(BloodMoonWaves.compose(3, 4, RandomSource.m_216335_(i))) >= 5) {
                    seed = i;
                }
            }
            h.m_246336_(seed > 0L, "No seed gives 5 warriors");
            List<BloodMoonWaves.Spawn> wave = BloodMoonWaves.compose(3, 4, RandomSource.m_216335_(seed));

            // warriors=false: the same wave, spawn for spawn, without warrior kinds.
            SZConfig.testWarriors = false;
            // Composing again with the same seed and warriors off must give the same spawns, so
            // assigning warrior kinds does not change the rest of the wave.
            List<BloodMoonWaves.Spawn> plain = BloodMoonWaves.compose(3, 4, RandomSource.m_216335_(seed));
            SZConfig.testWarriors = true;
            h.m_246336_(wave.size() == plain.size(), "Sizes " + wave.size() + " / " + plain.size());
            // The first warrior is the captain, then every third a shieldbearer.
            int k = 0;
            for (int i = 0; i < wave.size(); i++) {
                BloodMoonWaves.Spawn s = wave.get(i);
                BloodMoonWaves.Spawn p = plain.get(i);
                h.m_246336_(s.type() == p.type() && s.role() == p.role() && s.carrier() == p.carrier()
                                && p.warrior() == null, "Spawn " + i + ": " + s + " / " + p);
                if (s.role() == Role.WARRIOR) {
                    // Worked sequence: warrior 0 is CAPTAIN, warriors 1, 4 and 7 are SHIELDBEARER,
                    // and warriors 2, 3, 5 and 6 have no kind.
                    WarriorKind want = k == 0 ? WarriorKind.CAPTAIN : k % 3 == 1 ? WarriorKind.SHIELDBEARER : null;
                    h.m_246336_(s.warrior() == want, "Warrior " + k + " is " + s.warrior() + ", not " + want);
                    k++;
                }
            }

            // With the ramp, no captain in wave 4, one in wave 5.
            BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(1, 3, 0.5);
            boolean early = false;
            boolean later = false;
            // Over seeds 1 to 59, wave 4 with ramp(1, 3, 0.5) must never have a captain and wave 5
            // must have one for at least one seed.
            for (long i = 1L; i < 60L; i += 1L) {
                early |= BloodMoonWaves.compose(1, 4, RandomSource.m_216335_(i), 0, ramp).stream()
                        .anyMatch(s1 -> s1.warrior() == WarriorKind.CAPTAIN);
                later |= BloodMoonWaves.compose(1, 5, RandomSource.m_216335_(i), 0, ramp).stream()
                        .anyMatch(s1 -> s1.warrior() == WarriorKind.CAPTAIN);
            }
            h.m_246336_(!early && later, "The ramp's captain: wave 4 " + early + ", wave 5 " + later);
            h.m_177412_();
        });
    }

    /**
     * Counts WARRIOR roles whatever their kind, for the seed search above.
     */
    private static int warriorsIn(List<BloodMoonWaves.Spawn> wave) {
        int count = 0;
        for (BloodMoonWaves.Spawn s : wave) {
            count += s.role() == Role.WARRIOR ? 1 : 0;
        }
        return count;
    }

    // --- Cart guards and banners ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_cart_guards", m_177042_ = 100)
    public static void cartGuardsAreShieldbearers(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            RaidSettings s = RaidSettings.current();
            String shield = "minecraft:zombie#warrior:iron+shield";
            String sword = "minecraft:zombie#warrior:iron";
            // Pool of four swordsmen, two shieldbearers and four plain zombies, all virtual.
            List<RaidPlanner.Candidate> pool = new ArrayList<>(RaidTestKit.virtual(sword, 4));
            pool.addAll(RaidTestKit.virtual(shield, 2));
            pool.addAll(RaidTestKit.virtual("minecraft:zombie#normal", 4));

            // The CART lesson's two guards are shieldbearers; a single guard otherwise.
            List<RaidPlanner.Pick> party = RaidPlanner.compose(pool, 8, Lesson.CART.bit, false, true, s);
            // With the CART lesson bit both guards are the two shieldbearers; without it there is
            // one guard, also a shieldbearer.
            List<String> guards = guardKinds(party);
            h.m_246336_(guards.equals(List.of(shield, shield)),
                    "The CART lesson's guards: " + guards + " of " + party);
            List<String> one = guardKinds(RaidPlanner.compose(pool, 8, 0, false, true, s));
            h.m_246336_(one.equals(List.of(shield)), "The guard: " + one);

            // Without shieldbearers the party is the same as with warriors off.
            List<RaidPlanner.Candidate> plain = new ArrayList<>(RaidTestKit.virtual("minecraft:zombie#normal", 3));
            plain.addAll(RaidTestKit.virtual(sword, 4));
            // A pool without shieldbearers is composed with warriors on and then off; the role=key
            // lists must match, and with warriors on both guards are plain sword warriors.
            List<String> now = picks(RaidPlanner.compose(plain, 8, Lesson.CART.bit, false, true, s));
            SZConfig.testWarriors = false;
            List<String> old = picks(RaidPlanner.compose(plain, 8, Lesson.CART.bit, false, true, s));
            List<String> offShields = guardKinds(RaidPlanner.compose(pool, 8, Lesson.CART.bit, false, true, s));
            SZConfig.testWarriors = true;
            h.m_246336_(now.equals(old) && guardKinds(RaidPlanner.compose(plain, 8, Lesson.CART.bit, false, true, s))
                            .equals(List.of(sword, sword)),
                    "Without shieldbearers: " + now + " / 1.8.7 " + old);
            // With warriors off, even the pool holding shieldbearers yields two sword guards.
            h.m_246336_(offShields.equals(List.of(sword, sword)), "Warriors off, the guards: " + offShields);
            h.m_177412_();
        });
    }

    /**
     * Keys of the GUARD picks in party order, so a list comparison checks both who guards and how
     * many.
     */
    private static List<String> guardKinds(List<RaidPlanner.Pick> party) {
        List<String> kinds = new ArrayList<>();
        for (RaidPlanner.Pick p : party) {
            if (p.role() == RaidRole.GUARD) {
                kinds.add(p.kind());
            }
        }
        return kinds;
    }

    /**
     * role=key strings in party order, so two compositions can be compared exactly.
     */
    private static List<String> picks(List<RaidPlanner.Pick> party) {
        List<String> list = new ArrayList<>();
        for (RaidPlanner.Pick p : party) {
            list.add(p.role() + "=" + p.kind());
        }
        return list;
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_cart_banner", m_177042_ = 200)
    public static void bannerOnTheCart(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = WarriorTestKit.raidNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 10, 10);
            RaidTestKit.holdCamp(r);

            // trainOut sends the raid cart out east from the camp; its banner must be a banner
            // item with the nest's design and the nest's id.
            RaidCart cart = RaidTestKit.trainOut(h, n, r, 10, 10, RaidTestKit.EAST).cart();
            CompoundTag design = Warband.design(n);
            ItemStack banner = cart.getBanner();
            h.m_246336_(banner.m_41720_() instanceof BannerItem
                            && design.equals(NestBanner.designOf(banner))
                            && NestBanner.nestOf(banner) == n.id,
                    "The cart's banner " + banner + " " + NestBanner.designOf(banner)
                            + " is not the nest's " + design);
            // The banner survives a save.
            CompoundTag saved = cart.m_20240_(new CompoundTag());
            // A fresh cart loaded from the save must read the same design back, and the save must
            // contain a Banner tag; the copy is removed afterwards.
            RaidCart copy = ModEntities.RAID_CART.get().m_20615_(level);
            copy.m_20258_(saved);
            h.m_246336_(saved.m_128441_("Banner")
                    && design.equals(NestBanner.designOf(copy.getBanner())), "Read back: " + copy.getBanner());
            copy.m_146870_();

            // banners=false: no banner on the cart and none in its save.
            SZConfig.testBanners = false;
            // dressCart is called again on the existing cart with banners off, and must clear its
            // banner, not only leave it off new carts.
            Warband.dressCart(cart, n);
            CompoundTag bare = cart.m_20240_(new CompoundTag());
            h.m_246336_(cart.getBanner().m_41619_() && !bare.m_128441_("Banner"),
                    "banners=false: " + cart.getBanner());
            // null clears the banners override.
            SZConfig.testBanners = null;
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_gate_banners", m_177042_ = 200)
    public static void gateBannersHang(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // hotMini builds a small nest whose gate room must be finished, unit state 2 in the
            // message below.
            Nest n = NestTestKit.hotMini(h, 1);
            NestLayout layout = NestManager.layout(n);
            int gate = layout.roomUnit(RoomType.GATE);
            h.m_246336_(gate >= 0 && n.unitState[gate] == 2,
                    "The mini's gate is not DONE: " + (gate >= 0 ? n.unitState[gate] : -1));
            long day = Warband.today(level);
            // The gate's outward side is the layout's north turned into world terms, and both
            // GATE_CELLS are converted through the same frame.
            Direction out = layout.frame.toWorld(Direction.NORTH);
            BlockPos[] cells = {
                    layout.frame.toWorld(Warband.GATE_CELLS.get(0)),
                    layout.frame.toWorld(Warband.GATE_CELLS.get(1))};

            // Nothing is hung while a player watches.
            ServerPlayer near = WarriorTestKit.player(h, 1, 7);
            // A player standing at 1,7 near the gate must stop any hanging: gateStep returns 0 and
            // both cells stay air.
            h.m_246336_(Warband.gateStep(level, n, layout, day) == 0
                            && level.m_8055_(cells[0]).m_60795_() && level.m_8055_(cells[1]).m_60795_(),
                    "Banners hung while a player watched");
            ZenroVelTests.leave(h, near);
            int hung = Warband.gateStep(level, n, layout, day);
            CompoundTag design = Warband.design(n);
            // Both cells, facing outward, with the nest's design, and protected from zombies.
            for (BlockPos c : cells) {
                BlockState state = level.m_8055_(c);
                // Each banner is a wall banner facing outward; its block entity holds the nest's
                // design and the zenrovel_gate_banner marker in its persistent data, and
                // NestProtection reports the cell protected.
                h.m_246336_(state.m_60734_() instanceof WallBannerBlock
                                && state.m_61143_(WallBannerBlock.f_57916_) == out,
                        "Hung " + hung + ": at " + RaidTestKit.rel(h, c) + " " + state
                                + " (out is " + out + ")");
                BannerBlockEntity be = (BannerBlockEntity) level.m_7702_(c);
                h.m_246336_(design.equals(NestBanner.designOf(be.m_155043_()))
                                && be.getPersistentData().m_128441_("zenrovel_gate_banner"),
                        "The gate banner's design " + NestBanner.designOf(be.m_155043_())
                                + " is not the nest's " + design);
                h.m_246336_(NestProtection.isProtected(level, c), "A zombie may break the gate banner");
            }
            // hung counts new banners: 2 the first time, then 0 on a repeat the same day.
            h.m_246336_(hung == 2 && Warband.gateStep(level, n, layout, day) == 0,
                    "Hung " + hung + ", then again");

            // A player may take one.
            ServerPlayer taker = WarriorTestKit.player(h, 1, 4);
            // The player removes the first banner through its game mode; the cell must then be
            // air.
            h.m_246336_(taker.f_8941_.m_9280_(cells[0]) && level.m_8055_(cells[0]).m_60795_(),
                    "The player could not take the banner");
            ZenroVelTests.leave(h, taker);

            // A taken banner is hung again only 3 days later.
            h.m_246336_(n.warband.gateTaken == day, "GateTaken " + n.warband.gateTaken + ", today " + day);
            // Worked days: the banner was taken on day, so a step on day + 2 hangs nothing and a
            // step on day + 3 hangs the one missing banner.
            h.m_246336_(Warband.gateStep(level, n, layout, day + 3L - 1L) == 0
                            && level.m_8055_(cells[0]).m_60795_(),
                    "Hung again before 3 days");
            h.m_246336_(Warband.gateStep(level, n, layout, day + 3L) == 1
                            && level.m_8055_(cells[0]).m_60734_() instanceof WallBannerBlock,
                    "Not hung again 3 days later");

            // banners=false hangs none.
            level.m_7731_(cells[0], Blocks.f_50016_.m_49966_(), 3);
            // The rehung banner is cleared by hand first, so the step with banners off faces an
            // empty cell and must leave it empty.
            SZConfig.testBanners = false;
            h.m_246336_(Warband.gateStep(level, n, layout, day + 9L) == 0
                            && level.m_8055_(cells[0]).m_60795_(),
                    "banners=false hung one");
            SZConfig.testBanners = null;
            h.m_177412_();
        });
    }

    // --- The shield's emblem ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_shield_emblem", m_177042_ = 100)
    public static void shieldEmblemIsTheNestBanner(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        SZConfig.testForge = true;
        SZConfig.testShieldShare = 100;
        whenLoaded(h, () -> {
            long g = 9000000L;
            long day = 400L;
            Nest n = WarriorTestKit.forgeNest(9951, g, day);
            NestBank bank = new NestBank();
            NestBank.Sleeper guard = WarriorTestKit.sleeper(h, n, bank, Job.GUARD,
                    new ItemStack(Items.f_42383_));
            // One iron and six planks pay for exactly one shield, for the one guard.
            bank.forge.iron = 1;
            bank.forge.planks = 6;
            NestForge.daily(n, bank, day + 1L, ForgeTestKit.quiet(h, bank),
                    ForgeSettings.get().withSupply(0, 0, false));

            // The forged shield carries the nest's emblem.
            ItemStack forged = SleeperGear.get(guard.nbt, EquipmentSlot.OFFHAND);
            CompoundTag design = Warband.design(n);
            h.m_246336_(forged.m_150930_(Items.f_42740_) && design.equals(NestBanner.designOf(forged)),
                    "The forged shield " + forged + ": " + NestBanner.designOf(forged)
                            + ", the nest's " + design);
            emblemDrawn(h, forged, design, "forged");

            // A wild shield carries the wild emblem.
            SZConfig.testWildShieldChance = 100;
            // The wild shield and the Blood Moon shield below are checked with emblemDrawn against
            // the fixed WILD and BLOOD designs, like the forged one against the nest's.
            Zombie wild = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 2, 8);
            Warriors.dressWild(wild);
            SZConfig.testWildShieldChance = -1;
            emblemDrawn(h, wild.m_21206_(), NestBanner.WILD, "wild");

            // A Blood Moon shield carries the blood emblem.
            Zombie moon = WarriorTestKit.warrior(h, WarriorKind.SWORDSMAN, 5, 8);
            // dressMoon gives this zombie Blood Moon shieldbearer gear.
            Warriors.dressMoon(moon, WarriorKind.SHIELDBEARER);
            emblemDrawn(h, moon.m_21206_(), NestBanner.BLOOD, "Blood Moon");

            // A banner item built from the nest's design must read back the same design.
            h.m_246336_(design.equals(NestBanner.designOf(NestBanner.banner(design, n.id))),
                    "The nest's banner item");
            h.m_177412_();
        });
    }

    /** Checks that the shield carries the design and draws the base plus one layer per pattern. */
    private static void emblemDrawn(GameTestHelper h, ItemStack shield, CompoundTag design, String what) {
        // The shield's base colour must equal NestBanner.base of the design, and the layer list
        // built from base colour and patterns must have one entry per pattern plus one for the
        // base.
        CompoundTag on = NestBanner.designOf(shield);
        h.m_246336_(shield.m_150930_(Items.f_42740_) && design.equals(on)
                        && ShieldItem.m_43102_(shield) == NestBanner.base(design),
                "The " + what + " shield " + shield + ": " + on + ", want " + design);
        int drawn = BannerBlockEntity.m_58484_(
                ShieldItem.m_43102_(shield), BannerBlockEntity.m_58487_(shield)).size();
        h.m_246336_(drawn == 1 + NestBanner.patterns(design).size(),
                "The " + what + " shield draws " + drawn + " layers of " + design);
    }

    // --- The look ---

    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s188_look_state", m_177042_ = 100)
    public static void warriorLookFromGear(GameTestHelper h) {
        setup(h);
        WarriorTestKit.on();
        whenLoaded(h, () -> {
            // Each case: the look computed from main hand, off hand, helmet and chest, and the expected value.
            ItemStack sword = new ItemStack(Items.f_42383_);
            ItemStack shield = new ItemStack(Items.f_42740_);
            ItemStack helmet = new ItemStack(Items.f_42468_);
            ItemStack banner = NestBanner.banner(NestBanner.BLOOD, -1);
            ItemStack none = ItemStack.f_41583_;
            int both = 12;
            // Each row pairs the computed look with its expected value; the pickaxe rows and the
            // empty row must be 0 whatever else is worn, and adding a helmet brings both the sword
            // and the sword-with-shield rows to 0.
            int[][] cases = {
                    {WarriorLook.of(sword, none, none, none), 1},
                    {WarriorLook.of(sword, none, helmet, none), 0},
                    {WarriorLook.of(sword, shield, none, none), 2},
                    {WarriorLook.of(sword, shield, helmet, none), 0},
                    {WarriorLook.of(sword, none, none, banner), both},
                    {WarriorLook.of(sword, shield, helmet, banner), 8},
                    {WarriorLook.of(new ItemStack(Items.f_42385_), none, none, none), 0},
                    {WarriorLook.of(new ItemStack(Items.f_42385_), shield, none, banner), 0},
                    {WarriorLook.of(none, none, none, none), 0},
            };
            for (int i = 0; i < cases.length; i++) {
                h.m_246336_(cases[i][0] == cases[i][1],
                        "Case " + i + ": look " + cases[i][0] + ", want " + cases[i][1]);
            }
            h.m_177412_();
        });
    }

}
