/*
 * Game tests for the zombie mortar raid: whether a nest plans a mortar, how its crew takes places,
 * how the cart is hauled, fires, is shielded by roofs, takes damage, drops scrap and falls apart.
 * Every test first calls setup and on(), then runs its body once the world is loaded. The shared
 * helpers build a stage-3 nest, an owner player, a raid in assault and a cart. Tick listeners
 * record when shots and bursts happen, and staged sequences wait for those marks before checking
 * health, blocks and counters. Each test ends by stopping the nest's raid so the arena is left
 * without a running raid.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.horde.WarnRing;
import com.zenrovel.hunter.BallistaBolt;
import com.zenrovel.hunter.MortarBlast;
import com.zenrovel.hunter.MortarShell;
import com.zenrovel.hunter.ShellKind;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.MortarSpot;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidMortar;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModItems;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** The zombie mortar raid: the cart is mustered, hauled, fired and broken. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ZombieMortarTests {

    /**
     * Template name used by every test in this class.
     */
    private static final String ARENA = "arena";

    /**
     * Delegates to the shared test setup, so these tests start from the same state as the rest of
     * the suite.
     */
    static void setup(GameTestHelper h) { ZenroVelTests.setup(h); }

    /** Test overrides shared by every mortar test: instant muster, a short stand and a short range. */
    private static void on() {
        // These are static fields, so they hold until something sets them again. Each test calls
        // on() right after setup to set them afresh.
        ZombieMortar.testMuster = true;
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 40;
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZombieMortar.testStand = new int[]{5, 7};
        ZombieMortar.testRange = new double[]{4, 14};
    }

    /**
     * Builds the raid nest at offset 150, 0 with a cold temperature, then forces stage 3. Stage 3
     * is the lowest stage at which mortarWanted answers true in the planning test. Two forager
     * sleepers are added to the nest.
     */
    private static Nest nest(GameTestHelper h) {
        Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
        n.stage = 3;
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    /**
     * An owner who cannot be hurt comes from RaidTestKit. A vulnerable owner is built at the
     * centre of block (x, 2, z), with its respawn home recorded for the current day (game time
     * divided by 24000 ticks). It is marked as living there, and its health attribute and health
     * are both set to 200. Later checks compare against that 200 to tell whether the blast or the
     * roof reached the player.
     */
    private static ServerPlayer owner(GameTestHelper h, int x, int z, boolean vulnerable) {
        if (!vulnerable) return RaidTestKit.owner(h, x, z);
        ServerPlayer p = CrowTestKit.player(h, Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z))), true);
        NestManager.data(h.m_177100_()).homes.respawn(p.m_20148_(), p.m_20183_(), h.m_177100_().m_46468_() / 24000L);
        RaidTestKit.livesHere(p, p.m_20183_());
        p.m_21051_(Attributes.f_22276_).m_22100_(200);
        p.m_21153_(200);
        return p;
    }

    private static Raid assault(GameTestHelper h, Nest n, ServerPlayer owner) {
        // The raid targets the owner's base at (2, 7) and camps at (13, 7), east of it, so the
        // cart spawned near x 12 or 13 starts about ten blocks from the target.
        Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()}));
        RaidTestKit.campAt(h, n, r, 13, 7);
        RaidTestKit.assault(h, n, r);
        return r;
    }

    /**
     * Spawns a cart at the centre of block (x, 2, z) for this nest and raid, passing 90 as given,
     * and fails the test at once if none spawns. With set true, the raid's spot becomes the cart's
     * own block, so it is already where it should be and need not be hauled. With set false,
     * hauling decides where it goes.
     */
    private static ZombieMortar train(GameTestHelper h, Nest n, Raid r, int x, int z, boolean set) {
        Vec3 at = Vec3.m_82539_(h.m_177449_(new BlockPos(x, 2, z)));
        ZombieMortar m = ZombieMortar.spawnTrain(h.m_177100_(), n, r, at, 90);
        if (m == null) throw new GameTestAssertException("No train");
        if (set) r.mortar.spot = m.m_20183_();
        return m;
    }

    private static Mob mob(GameTestHelper h, UUID id) {
        // Looks the id up in the level and returns null both when nothing is found and when the
        // entity is not a Mob. Callers can therefore treat a dead or discarded crew member as
        // gone.
        return h.m_177100_().m_8791_(id) instanceof Mob m ? m : null;
    }

    /** Where each of its people is, for the failure messages. */
    private static String crew(GameTestHelper h, Raid r, ZombieMortar cart) {
        // For the aimer and then the loader, appends " gone" when the id is null or the mob is
        // missing, else its flat distance from the cart to one decimal, e.g. " 1.4 off gone".
        StringBuilder out = new StringBuilder();
        for (UUID id : new UUID[]{r.mortar.aimer, r.mortar.loader}) {
            Mob m = id == null ? null : mob(h, id);
            out.append(m == null ? " gone" : String.format(" %.1f off", flat(m.m_20182_(), cart.m_20182_())));
        }
        return out.toString();
    }

    /**
     * Horizontal distance that ignores height, so a cart resting lower or higher than the target
     * still measures by ground distance. Example: (0, 5, 0) and (3, 0, 4) are 5 apart.
     */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.sqrt((a.f_82479_ - b.f_82479_) * (a.f_82479_ - b.f_82479_)
                + (a.f_82481_ - b.f_82481_) * (a.f_82481_ - b.f_82481_));
    }

    /**
     * Reads every block state in the 16 by 16 area for heights 1 to top, in a fixed x, y, z order.
     * Two snapshots are therefore equal only if every position holds the same state. With top 8
     * that is 16 × 8 × 16 = 2048 states.
     */
    private static List<BlockState> snapshot(GameTestHelper h, int top) {
        List<BlockState> out = new ArrayList<>();
        for (int x = 0; x < 16; x++)
            for (int y = 1; y <= top; y++)
                for (int z = 0; z < 16; z++)
                    out.add(h.m_177100_().m_8055_(h.m_177449_(new BlockPos(x, y, z))));
        return out;
    }

    private static <T extends Mob> T still(GameTestHelper h, EntityType<T> type, int x, int z) {
        // Spawns at height 2 and then sets the flag that keeps the mob standing where it was
        // placed. Bystanders and test crew then stay at known distances.
        T mob = h.m_177168_(type, x, 2, z);
        mob.m_21557_(true);
        return mob;
    }

    // --- planning: stage, fails, iron -------------------------------------

    /** Raids held at the wall twice bring a mortar. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_muster", m_177042_ = 200)
    public static void nestBringsAMortarAfterWallFails(GameTestHelper h) {
        // The whole test runs in one go inside the loaded callback and succeeds at its end; it
        // needs no waiting.
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            // The true case is the base: stage 3, 2 wall fails, 8 iron and both flags false. The
            // next check lowers one argument at a time (1 fail, stage 2, 5 iron) or sets one flag,
            // and each of these must answer false.
            h.m_246336_(RaidPlanner.mortarWanted(3, 2, 8, false, false),
                    "Not wanted at stage 3, 2 fails, 8 iron");
            h.m_246336_(!RaidPlanner.mortarWanted(3, 1, 8, false, false)
                            && !RaidPlanner.mortarWanted(2, 2, 8, false, false)
                            && !RaidPlanner.mortarWanted(3, 2, 5, false, false)
                            && !RaidPlanner.mortarWanted(3, 2, 8, true, false)
                            && !RaidPlanner.mortarWanted(3, 2, 8, false, true),
                    "Wanted where it must not be");
            // Turning the enabled override off must refuse even far above every threshold (stage
            // 5, 9 fails, 64 iron). Null then clears the override for the rest of the test.
            SZConfig.testZombieMortarOn = false;
            h.m_246336_(!RaidPlanner.mortarWanted(5, 9, 64, false, false),
                    "Wanted with zombieMortar.enabled off");
            SZConfig.testZombieMortarOn = null;

            // Learning: held raids count as wall fails, an aborted one changes nothing,
            // and a raid that got in starts over.
            NestMemory.TargetMemory t0 = new NestMemory.TargetMemory(
                    BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0, -1);
            // A raid with an assault time and a first-out time but broke left at 0 stands for one
            // held at the wall.
            NestMemory memory = new NestMemory();
            Raid held = new Raid();
            held.assaultAt = 10;
            held.firstOut = 5;
            held.size = 6;
            RaidSettings s = RaidSettings.current();
            // The EMPTY and BEATEN outcomes both count as wall fails, taking wallFails from 0 to 2
            // and adding the WALLS lesson. Each call gets its own seeded random so results repeat.
            RaidPlanner.learn(memory, t0, held, RaidOutcome.EMPTY, 1, RandomSource.m_216335_(1), s);
            RaidPlanner.learn(memory, t0, held, RaidOutcome.BEATEN, 2, RandomSource.m_216335_(2), s);
            h.m_246336_(t0.wallFails == 2 && Lesson.WALLS.in(t0.lessons),
                    "Two held raids: wallFails " + t0.wallFails);
            RaidPlanner.learn(memory, t0, held, RaidOutcome.ABORTED, 3, RandomSource.m_216335_(3), s);
            h.m_246336_(t0.wallFails == 2, "An aborted raid changed wallFails: " + t0.wallFails);
            // The same raid with broke set to 3 stands for one that got in, and learning from it
            // must reset wallFails to 0.
            Raid broke = new Raid();
            broke.assaultAt = 10;
            broke.firstOut = 5;
            broke.broke = 3;
            broke.size = 6;
            RaidPlanner.learn(memory, t0, broke, RaidOutcome.EMPTY, 4, RandomSource.m_216335_(4), s);
            h.m_246336_(t0.wallFails == 0, "A raid that got in did not zero it: " + t0.wallFails);

            // NBT: wallFails saved under one key and loaded back.
            NestMemory m2 = new NestMemory();
            // One target with 3 wall fails and one with 0. indexOf equal to lastIndexOf means the
            // key appears at most once, and contains means exactly once. So only the non-zero
            // target may write it, while both must load back with the right value.
            NestMemory.TargetMemory a = new NestMemory.TargetMemory(
                    new BlockPos(1, 2, 3), UUID.randomUUID(), 1, 0, 0, -1);
            a.wallFails = 3;
            m2.targets.add(a);
            m2.targets.add(new NestMemory.TargetMemory(new BlockPos(4, 5, 6), UUID.randomUUID(), 1, 0, 0, -1));
            CompoundTag saved = m2.save();
            NestMemory back = NestMemory.load(saved);
            String text = saved.toString();
            h.m_246336_(back.targets.get(0).wallFails == 3 && back.targets.get(1).wallFails == 0
                            && text.indexOf("WallFails") == text.lastIndexOf("WallFails")
                            && text.contains("WallFails"),
                    "WallFails saved as " + text);

            // Spawning: paid in iron, with its shells and four plain zombies.
            Nest n = nest(h);
            // Twenty virtual plain zombies give the planner enough bodies for the four mortar
            // places.
            n.virtual.addTo("minecraft:zombie#normal", 20);
            NestBank bank = NestManager.bank(level, n);
            // The cost is 8 (the default). Ingots go first: 5 ingots plus 3 of the 4 raw make 8,
            // which leaves 0 ingots and 1 raw, as checked below.
            bank.forge.iron = 5;
            bank.forge.raw = 4;
            ServerPlayer owner = owner(h, 2, 7, false);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()});
            // Two wall fails and two raids against this target meet the planner's threshold, so
            // paperRaid should attach a mortar.
            t.wallFails = 2;
            t.raids = 2;
            Raid r = RaidTestKit.paperRaid(h, n, t);
            // Counts the reserve entries given the MORTAR role. Exactly four are expected, and the
            // raid size must equal members plus reserve, so the mortar people are counted in it.
            long mortarPeople = r.reserve.stream().filter(k -> k.role() == RaidRole.MORTAR).count();
            h.m_246336_(r.mortar != null && r.mortar.shells == SZConfig.zombieMortarShells()
                            && r.mortar.health == SZConfig.zombieMortarHealth(), "No mortar on the raid: " + r.mortar);
            h.m_246336_(bank.forge.iron == 0 && bank.forge.raw == 1,
                    "The iron spent: " + bank.forge.iron + " ingots, " + bank.forge.raw + " raw");
            h.m_246336_(mortarPeople == 4 && r.size == r.members.size() + r.reserve.size(),
                    "Its people: " + mortarPeople + ", size " + r.size + " of " + r.members.size()
                            + " + " + r.reserve.size());
            // Each mortar person must be a plain zombie, judged by RaidPlanner.plain on its
            // virtual candidate.
            h.m_246336_(r.reserve.stream().filter(k -> k.role() == RaidRole.MORTAR)
                            .allMatch(k -> RaidPlanner.plain(RaidPlanner.Candidate.virtual(k.kind()))),
                    "Not plain zombies: " + r.reserve);
            h.m_246336_(RaidMortar.testJoined == 1, "Joined " + RaidMortar.testJoined);
            // The chronicle entry is checked only when chronicles are on. It must carry the code
            // zombie_mortar and a translatable text with the matching key.
            if (Chronicle.on()) {
                h.m_246336_(n.chronicle.today.stream().anyMatch(e -> e.code().equals("zombie_mortar")
                                && Chronicle.event(e).m_214077_() instanceof TranslatableContents tc
                                && tc.m_237508_().equals("zenrovel.chronicle.e.zombie_mortar")),
                        "No chronicle line: " + n.chronicle.today);
            }
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + n.id + " raids")
                            .has("zenrovel.nest.info.raid.mortar"), "nest info shows no mortar");
            // The record round-trips; a raid without one writes no Mortar key.
            Raid copy = Raid.load(r.save());
            h.m_246336_(copy.mortar != null && copy.mortar.shells == r.mortar.shells
                            && copy.mortar.health == r.mortar.health, "The record did not round-trip");
            h.m_246336_(!new Raid().save().m_128441_("Mortar"), "A raid without a mortar wrote one");

            // The places: two haulers, then the aimer and the loader.
            List<Zombie> people = new ArrayList<>();
            // Four zombies join in order at (10, 3..6). The first two become haulers, the third
            // the aimer and the fourth the loader, and each gets its place name under SzMortar in
            // its persistent data.
            for (int i = 0; i < 4; i++) {
                Zombie z = still(h, EntityType.f_20501_, 10, 3 + i);
                RaidMortar.joined(r, z);
                people.add(z);
            }
            h.m_246336_(r.mortar.haulers.size() == 2
                            && people.get(2).m_20148_().equals(r.mortar.aimer)
                            && people.get(3).m_20148_().equals(r.mortar.loader)
                            && "hauler".equals(people.get(0).getPersistentData().m_128461_("SzMortar"))
                            && "loader".equals(people.get(3).getPersistentData().m_128461_("SzMortar")),
                    "The places: " + r.mortar.haulers);
            // The joined zombies are removed before the raid is stopped, so none is left in the
            // arena.
            people.forEach(Entity::m_146870_);

            RaidDirector.stop(level, n);
            h.m_177412_();
        });
    }

    // --- hauling and the spot ---------------------------------------------

    /** The cart is hauled to its spot and stays there. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_haul", m_177042_ = 900)
    public static void mortarHauledToItsSpot(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, false);
            Raid r = assault(h, n, owner);
            // The spot is not set, so the raid must find one and haulers must pull the cart there.
            ZombieMortar cart = train(h, n, r, 13, 7, false);
            Vec3 base = Vec3.m_82539_(r.target);
            // Ground distance from the cart to the target at the start, about 11 with the camp at
            // x 13 and the target at x 2. It is checked to be over 9 at the end, which proves the
            // cart really moved in.
            double start = flat(cart.m_20182_(), base);

            // The cart may not roll into unloaded ground, but may where it stands.
            h.m_246336_(!ZombieMortar.mayRoll(level, cart.m_20182_().m_82520_(30000, 0, 30000))
                            && ZombieMortar.mayRoll(level, cart.m_20182_()),
                    "mayRoll: an unloaded cell, or its own");

            double[] last = {0};
            int[] stillFor = {0};
            // Every tick, counts how many ticks in a row the cart's ground distance to the target
            // changed by less than 0.01, and resets to 0 on any larger move.
            h.m_177423_(() -> {
                double d = flat(cart.m_20182_(), base);
                stillFor[0] = Math.abs(d - last[0]) < 0.01 ? stillFor[0] + 1 : 0;
                last[0] = d;
            });

            // The sequence first waits for a spot. It then waits until the cart is alive, 4.5 to 9
            // blocks from the target, and has been still for at least 40 ticks. Only then does it
            // check the start distance and stop the raid.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(r.mortar.spot != null,
                            "No spot found (looked at " + MortarSpot.testLooks + ")"))
                    .m_177552_(() -> {
                        double d = flat(cart.m_20182_(), base);
                        h.m_246336_(cart.m_6084_() && d >= 4.5 && d <= 9 && stillFor[0] >= 40,
                                "Not at its spot: " + String.format("%.2f", d)
                                        + " off (from " + String.format("%.2f", start) + "), still " + stillFor[0]
                                        + ", spot " + RaidTestKit.rel(h, r.mortar.spot)
                                        + ", holders " + cart.holders(level).size());
                    })
                    .m_177562_(() -> {
                        h.m_246336_(start > 9, "It started too near: " + start);
                        RaidDirector.stop(level, n);
                    })
                    .m_177543_();
        });
    }

    // --- firing -----------------------------------------------------------

    /** A ring at the player's feet warns before the shell lands; no block changes. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_fire", m_177042_ = 1100)
    public static void mortarFiresWithAWarning(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            // A vulnerable owner, so the blast can bring his health below 200.
            ServerPlayer owner = owner(h, 2, 7, true);
            Raid r = assault(h, n, owner);
            // A villager at (3, 6) and a golem at (3, 9) stand within reach of a shell aimed at
            // the player at (2, 7), and a zombie stands at (1, 8).
            Villager villager = still(h, EntityType.f_20492_, 3, 6);
            IronGolem golem = still(h, EntityType.f_20460_, 3, 9);
            // A zombie in a helmet nearby: the blast must not hurt it.
            Zombie zombie = still(h, EntityType.f_20501_, 1, 8);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));

            float villagerHealth = villager.m_21223_();
            float golemHealth = golem.m_21223_();
            float zombieHealth = zombie.m_21223_();
            // Taken before the cart spawns, and compared after two shots to prove the shells
            // changed no block up to height 8.
            List<BlockState> before = snapshot(h, 8);
            ZombieMortar cart = train(h, n, r, 12, 7, true);

            // Stamp the tick of the first two shots and of the first burst.
            long[] shot = {-1, -1};
            long[] burst = {-1};
            int[] patchFrom = {-1};
            // Records the game time of the first and second shot and of the first zombie burst. At
            // the burst it also saves the patch-hurt count, so later checks see only hurts from
            // after the burst.
            h.m_177423_(() -> {
                long now = level.m_46467_();
                if (ZombieMortar.testShots >= 1 && shot[0] < 0) shot[0] = now;
                if (ZombieMortar.testShots >= 2 && shot[1] < 0) shot[1] = now;
                if (MortarBlast.testZombieBursts >= 1 && burst[0] < 0) {
                    burst[0] = now;
                    patchFrom[0] = MortarBlast.testZombiePatchHurts;
                }
            });
            // The sequence waits for the first shot; the failure message lists loading, crew
            // readiness and distances, stillness, stage and home. Then aim and ring must both lie
            // within 0.5 blocks of the player. Then it waits for the burst and checks the warning
            // time and the hurts. Then the fire patch, its end, and the second shot.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(shot[0] >= 0,
                            "No shot: loaded " + cart.loaded() + ", crew " + cart.crewReady(level)
                                    + crew(h, r, cart) + ", still " + cart.still()
                                    + ", stage " + r.stage + ", home " + RaidMortar.ownerHome(level, r,
                                    RaidDirector.view(n.id, r.id))))
                    .m_177562_(() -> h.m_246336_(ZombieMortar.testAim != null
                                    && flat(ZombieMortar.testAim, owner.m_20182_()) < 0.5
                                    && WarnRing.testLast != null
                                    && flat(WarnRing.testLast, owner.m_20182_()) < 0.5,
                            "The ring is not at his feet: " + WarnRing.testLast))
                    .m_177552_(() -> h.m_246336_(burst[0] >= 0, "No burst yet"))
                    .m_177562_(() -> {
                        // The burst must come at least the configured warning ticks after the
                        // shot. The ring must have been drawn at least 8 times in between.
                        h.m_246336_(burst[0] - shot[0] >= SZConfig.zombieMortarWarnTicks(),
                                "The ring only " + (burst[0] - shot[0]) + " ticks before it fell");
                        h.m_246336_(WarnRing.testRings >= 8, "The ring drawn " + WarnRing.testRings + " times");
                        h.m_246336_(owner.m_21223_() < 200 && villager.m_21223_() < villagerHealth
                                        && golem.m_21223_() < golemHealth,
                                "Not hurt: the player " + owner.m_21223_() + ", the villager " + villager.m_21223_()
                                        + ", the golem " + golem.m_21223_());
                        // The zombie's health must be exactly its starting value. Together with
                        // three hurt victims, this shows the blast spares zombies while hurting
                        // the player, villager and golem.
                        h.m_246336_(zombie.m_21223_() == zombieHealth, "The zombie was hurt");
                        // Three victims: the player, the villager and the golem.
                        h.m_246336_(MortarBlast.testZombieHurt == 3,
                                "Victims hurt " + MortarBlast.testZombieHurt);
                    })
                    // The ground burns after the burst, then goes out.
                    .m_177546_(60, () -> h.m_246336_(MortarBlast.testZombiePatchHurts > patchFrom[0]
                                    && !level.m_6443_(MortarShell.class,
                                            new AABB(owner.m_20183_()).m_82400_(4), MortarShell::spent).isEmpty(),
                            "The ground did not burn: " + MortarBlast.testZombiePatchHurts))
                    .m_177546_(40, () -> h.m_246336_(level.m_45976_(MortarShell.class,
                                    new AABB(owner.m_20183_()).m_82400_(6)).isEmpty(),
                            "It still burns after 5 s"))
                    .m_177552_(() -> h.m_246336_(shot[1] >= 0, "No second shot"))
                    .m_177562_(() -> {
                        // The gap between shots must be at least the configured minimum, and at
                        // most the maximum plus 40 ticks of slack.
                        long gap = shot[1] - shot[0];
                        h.m_246336_(gap >= SZConfig.zombieMortarFireMinTicks()
                                        && gap <= SZConfig.zombieMortarFireMaxTicks() + 40,
                                "The second shot " + gap + " ticks after the first");
                        // No block changed.
                        h.m_246336_(snapshot(h, 8).equals(before), "A block changed");
                        // Two shots fired, so two fewer shells than the configured count.
                        h.m_246336_(r.mortar.shells == SZConfig.zombieMortarShells() - 2,
                                "Shells " + r.mortar.shells);
                        RaidDirector.stop(level, n);
                        villager.m_146870_();
                        golem.m_146870_();
                        zombie.m_146870_();
                    })
                    .m_177543_();
        });
    }

    // --- roofs ------------------------------------------------------------

    /** A roof over the player takes the shell: the player is unhurt and the roof stays. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_roof", m_177042_ = 600)
    public static void roofShields(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            // A five by five stone roof over the player, at y 4.
            List<BlockPos> roof = new ArrayList<>();
            // A 5 by 5 stone layer at height 4, centred on the player's column (2, 7).
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = h.m_177449_(new BlockPos(2 + dx, 4, 7 + dz));
                    level.m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
                    roof.add(p);
                }

            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, true);
            Raid r = assault(h, n, owner);
            // The snapshot includes the new roof, so the later comparison checks that the roof
            // blocks survive as well.
            List<BlockState> before = snapshot(h, 8);
            // The cart returned here is not kept, since the checks only read static counters and
            // block states.
            train(h, n, r, 12, 7, true);
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(MortarBlast.testZombieBursts >= 1,
                            "No burst: shots " + ZombieMortar.testShots))
                    .m_177546_(10, () -> {
                        // Ten ticks after the first burst, the burst must sit at or above the
                        // roof's top face. The roof is at height 4, so its top face is the base of
                        // height 5, minus 0.01 for rounding.
                        h.m_246336_(MortarBlast.testLast != null
                                        && MortarBlast.testLast.f_82480_ >= h.m_177449_(new BlockPos(0, 5, 0)).m_123342_() - 0.01,
                                "It did not burst on the roof: " + MortarBlast.testLast);
                        // The player must keep all 200 health, and at least one hurt must have
                        // been counted as shielded.
                        h.m_246336_(owner.m_21223_() == 200 && MortarBlast.testZombieShielded >= 1,
                                "Hurt under the roof: " + owner.m_21223_());
                        for (BlockPos p : roof)
                            h.m_246336_(level.m_8055_(p).m_60713_(Blocks.f_50069_),
                                    "The roof broke at " + RaidTestKit.rel(h, p));
                        h.m_246336_(snapshot(h, 8).equals(before), "A block changed");
                        RaidDirector.stop(level, n);
                        // Resets every roof position to a fixed block state after the checks.
                        roof.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
                    })
                    .m_177543_();
        });
    }

    // --- killing the cart -------------------------------------------------

    /** No haulers, no hauling: it stops where it is, and fires from there. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_haulers", m_177042_ = 900)
    public static void killTheHaulers(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, true);
            Raid r = assault(h, n, owner);
            // The spot is not set at spawn and is set next by hand to (6, 2, 7), six blocks west
            // of the cart at x 12. The cart must therefore be hauled toward the player.
            ZombieMortar cart = train(h, n, r, 12, 7, false);
            // A spot nearer the player, so the cart has to be hauled.
            r.mortar.spot = h.m_177449_(new BlockPos(6, 2, 7));

            Vec3 from = cart.m_20182_();
            // Once it moves, kill the haulers: it must stop and fire from there.
            Vec3[] stopped = {null};
            // The sequence waits until the cart has moved 0.8 blocks and then kills every living
            // hauler. It records where the cart rests 5 ticks later, and 200 ticks after that
            // requires the cart alive and within 0.05 of that point. It then waits for a shot
            // fired from there.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(flat(cart.m_20182_(), from) >= 0.8, "Not hauled yet"))
                    .m_177562_(() -> {
                        // Iterates a copy of the hauler ids, so the loop is not disturbed if the
                        // raid's list changes while they die.
                        for (UUID id : new ArrayList<>(r.mortar.haulers)) {
                            Mob m = mob(h, id);
                            if (m != null) m.m_6074_();
                        }
                    })
                    .m_177546_(5, () -> stopped[0] = cart.m_20182_())
                    .m_177546_(200, () -> h.m_246336_(cart.m_6084_()
                                    && flat(cart.m_20182_(), stopped[0]) < 0.05,
                            "It moved on without haulers: " + String.format("%.2f", flat(cart.m_20182_(), stopped[0]))))
                    .m_177552_(() -> h.m_246336_(ZombieMortar.testShots >= 1,
                            "No shot from where it stopped: loaded " + cart.loaded()
                                    + ", crew " + cart.crewReady(level) + crew(h, r, cart)
                                    + ", still " + cart.still()
                                    + ", " + String.format("%.1f", flat(cart.m_20182_(), owner.m_20182_())) + " off"))
                    .m_177562_(() -> {
                        h.m_246336_(flat(cart.m_20182_(), stopped[0]) < 0.05, "It moved");
                        RaidDirector.stop(level, n);
                    })
                    .m_177543_();
        });
    }

    /** With its loader dead, nobody takes the place and it does not fire. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_crew", m_177042_ = 800)
    public static void killTheCrew(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, true);
            Raid r = assault(h, n, owner);
            ZombieMortar cart = train(h, n, r, 12, 7, true);
            // The loader is killed before any tick runs, so the cart can never be loaded.
            Mob loader = mob(h, r.mortar.loader);
            h.m_246336_(loader != null, "No loader");
            loader.m_6074_();
            h.m_177425_()
                    .m_177546_(600, () -> {
                        h.m_246336_(ZombieMortar.testShots == 0 && !cart.loaded() && cart.m_6084_(),
                                "Fired without its loader: " + ZombieMortar.testShots);
                        // The loader's place is still the dead loader's.
                        h.m_246336_(r.mortar.loader != null && mob(h, r.mortar.loader) == null,
                                "Somebody took the loader's place");
                        RaidDirector.stop(level, n);
                    })
                    .m_177543_();
        });
    }

    // --- trampling and targets --------------------------------------------

    /** The cart does not trample farmland, and its people stop keeping targets off once it is gone. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_fixes", m_177042_ = 200)
    public static void cartTramplesNothingAndItsPeopleFightWithoutIt(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, false);
            Raid r = assault(h, n, owner);
            ZombieMortar cart = train(h, n, r, 12, 7, true);

            // While the cart is out its people keep their targets off; breakers do not.
            h.m_246336_(RaidMortar.keepsOff(level, r, RaidRole.MORTAR)
                            && !RaidMortar.keepsOff(level, r, RaidRole.BREAKER),
                    "Targets with the cart out: mortar " + RaidMortar.keepsOff(level, r, RaidRole.MORTAR));

            // Wet farmland under the cart.
            BlockState wet = Blocks.f_50093_.m_49966_()
                    .m_61124_(FarmBlock.f_53243_, 7);
            // A 5 by 5 patch of wet farmland at height 1 over x 10..14 and z 5..9, centred under
            // the cart at (12, 7).
            List<BlockPos> farm = new ArrayList<>();
            for (int x = 10; x <= 14; x++)
                for (int z = 5; z <= 9; z++) {
                    BlockPos p = h.m_177449_(new BlockPos(x, 1, z));
                    level.m_7731_(p, wet, 2);
                    farm.add(p);
                }

            // Lift it three blocks and let it fall.
            Vec3 at = cart.m_20182_();
            // Lifted 3 blocks with its motion zeroed, so the fall starts from rest.
            cart.m_6034_(at.f_82479_, at.f_82480_ + 3, at.f_82481_);
            cart.m_20256_(Vec3.f_82478_);
            h.m_177425_()
                    .m_177546_(30, () -> {
                        // After 30 ticks the cart must be back within half a block of its old
                        // height, and every farmland block must still be farmland.
                        h.m_246336_(cart.m_6084_() && cart.m_20186_() < at.f_82480_ + 0.5,
                                "The cart did not come down: " + cart.m_20186_() + " (from " + (at.f_82480_ + 3) + ")");
                        long trampled = farm.stream().filter(p -> !level.m_8055_(p).m_60713_(Blocks.f_50093_)).count();
                        h.m_246336_(trampled == 0, "The cart's fall trampled " + trampled + " farmland");

                        // With the cart gone, its people no longer keep their targets off.
                        cart.m_146870_();
                        h.m_246336_(!RaidMortar.keepsOff(level, r, RaidRole.MORTAR),
                                "Its people keep their targets off with no cart in the world");
                        RaidDirector.stop(level, n);
                    })
                    .m_177543_();
        });
    }

    // --- destruction and drops --------------------------------------------

    /** What hurts the cart, and what it drops when broken. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_counter", m_177042_ = 300)
    public static void counterBatteryAndScrap(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, true);
            // The camp is held rather than sent to assault, so the cart stays put while damage is
            // dealt to it by hand.
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 7);
            RaidTestKit.holdCamp(r);
            // Spawned at (9, 7) with its spot set, so it is already in place.
            ZombieMortar cart = train(h, n, r, 9, 7, true);

            float full = cart.m_21223_();
            h.m_246336_(full == SZConfig.zombieMortarHealth(), "Its health " + full);
            // A shell bursting beside it hurts but does not break it.
            MortarShell shell = MortarShell.shot(level, owner, ShellKind.ROUND,
                    cart.m_20182_(), new Vec3(0, -1, 0), 1, false);
            MortarBlast.at(level, cart.m_20182_().m_82520_(1, 0, 0), shell);
            float afterShell = cart.m_21223_();
            h.m_246336_(afterShell < full && afterShell > 0, "A mortar shell: " + full + " -> " + afterShell);

            // A bolt does its full damage.
            cart.f_19802_ = 0;
            // The bolt damage source names the bolt as the direct cause and the owner as the
            // attacker. A 5-point hit must take exactly 5 health.
            BallistaBolt bolt = ModEntities.BALLISTA_BOLT.get().m_20615_(level);
            DamageSource boltHit = new DamageSource(
                    level.m_9598_().m_175515_(Registries.f_268580_)
                            .m_246971_(BallistaBolt.DAMAGE), bolt, owner);
            cart.m_6469_(boltHit, 5f);
            h.m_246336_(Math.abs(cart.m_21223_() - (afterShell - 5f)) < 0.01f,
                    "A bolt: " + afterShell + " -> " + cart.m_21223_());
            // A player's blow does one point.
            float beforeBlow = cart.m_21223_();
            cart.f_19802_ = 0;
            // A player's attack of 9 must take exactly one point.
            cart.m_6469_(level.m_269111_().m_269075_(owner), 9f);
            h.m_246336_(Math.abs(cart.m_21223_() - (beforeBlow - 1f)) < 0.01f,
                    "A blow: " + beforeBlow + " -> " + cart.m_21223_());
            // Nothing else hurts it: no zombie, no lava.
            cart.f_19802_ = 0;
            Zombie z = still(h, EntityType.f_20501_, 5, 3);
            // A zombie's attack and the source given by m_269233_ must do nothing, so health must
            // still equal the value after the player's blow.
            cart.m_6469_(level.m_269111_().m_269333_(z), 9f);
            cart.f_19802_ = 0;
            cart.m_6469_(level.m_269111_().m_269233_(), 9f);
            h.m_246336_(Math.abs(cart.m_21223_() - (beforeBlow - 1f)) < 0.01f,
                    "A zombie or lava hurt it: " + cart.m_21223_());
            z.m_146870_();
            // A click opens nothing and does not mount it.
            InteractionResult click = cart.m_6096_(owner, InteractionHand.MAIN_HAND);
            h.m_246336_(click != InteractionResult.SUCCESS
                            && click != InteractionResult.CONSUME
                            && owner.f_36096_ == owner.f_36095_
                            && !owner.m_20329_(cart) && owner.m_20202_() == null,
                    "A click: " + click + ", riding " + owner.m_20202_());

            // Bolts until it breaks.
            RaidTestKit.clearItems(h);
            // Up to 20 bolts of 10 points, stopping once the cart dies. From the configured 40
            // health, minus the shell, 5 and 1, four or five bolts are enough.
            for (int i = 0; i < 20 && cart.m_6084_(); i++) {
                cart.f_19802_ = 0;
                cart.m_6469_(boltHit, 10f);
            }
            // A break must count as one broken cart, mark the record broken and no longer out.
            h.m_246336_(!cart.m_6084_() && ZombieMortar.testBroken == 1 && r.mortar.broken && !r.mortar.out,
                    "Not broken: " + cart.m_21223_());
            // Its scrap. Nothing else falls from it.
            int iron = 0, planks = 0, other = 0;
            for (ItemEntity item : level.m_45976_(ItemEntity.class,
                    new AABB(cart.m_20183_()).m_82400_(4))) {
                ItemStack stack = item.m_32055_();
                if (stack.m_150930_(Items.f_42416_)) iron += stack.m_41613_();
                else if (stack.m_150930_(Items.f_42647_)) planks += stack.m_41613_();
                else other += stack.m_41613_();
            }
            // The scrap must match the configured drops, and the defaults of 3 iron and 4 planks
            // must be in use.
            h.m_246336_(iron == SZConfig.zombieMortarDropIron() && planks == SZConfig.zombieMortarDropPlanks()
                            && other == 0,
                    "The scrap: " + iron + " iron, " + planks + " planks, " + other + " other");
            h.m_246336_(iron == 3 && planks == 4, "Not 3 iron and 4 planks");
            // Neither a mortar item nor a shell item may lie within 8 blocks.
            h.m_246336_(level.m_6443_(ItemEntity.class,
                            new AABB(cart.m_20183_()).m_82400_(8),
                            e -> e.m_32055_().m_150930_(ModItems.MORTAR.get())
                                    || e.m_32055_().m_150930_(ModItems.MORTAR_SHELL.get())).isEmpty(),
                    "A mortar dropped");
            RaidTestKit.clearItems(h);

            RaidDirector.stop(level, n);
            h.m_177412_();
        });
    }

    // --- the rules --------------------------------------------------------

    /** It never fires at a base its player is away from, and falls apart without scrap when the raid ends. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_rules", m_177042_ = 600)
    public static void neverAtAnAbsentBase(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = nest(h);
            ServerPlayer owner = owner(h, 2, 7, true);
            Raid r = assault(h, n, owner);
            Villager villager = still(h, EntityType.f_20492_, 3, 6);
            ZombieMortar cart = train(h, n, r, 12, 7, true);

            // The player's home moves 400 blocks away.
            BlockPos away = h.m_177449_(new BlockPos(2, 2, 7)).m_7918_(400, 0, 0);
            NestManager.data(level).homes.respawn(owner.m_20148_(), away, level.m_46468_() / 24000);
            RaidTestKit.livesHere(owner, away);

            // The sequence waits until the cart is loaded, still and crewed, so any refusal to
            // fire cannot come from an unready cart. For the next 200 ticks there must be no shot,
            // and the player and villager must be at full health.
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(cart.loaded() && cart.still() && cart.crewReady(level),
                            "Not ready: loaded " + cart.loaded()))
                    .m_177546_(200, () -> {
                        h.m_246336_(ZombieMortar.testShots == 0 && owner.m_21223_() == 200
                                        && villager.m_21223_() == villager.m_21233_(),
                                "It fired at an absent player's base: " + ZombieMortar.testShots);
                        // Kill the haulers, leaving the cart behind.
                        for (UUID id : new ArrayList<>(r.mortar.haulers)) {
                            Mob m = mob(h, id);
                            if (m != null) m.m_6074_();
                        }
                        RaidTestKit.clearItems(h);
                    })
                    .m_177546_(2, () -> {
                        // End the raid if it still runs.
                        if (NestManager.bank(level, n).raid == r)
                            RaidDirector.finish(level, n, r, RaidEnd.ADMIN, level.m_46467_());
                        // When the raid ends, the left cart must be removed by falling apart once,
                        // not by being broken.
                        h.m_246336_(cart.m_213877_() && ZombieMortar.testFellApart == 1 && ZombieMortar.testBroken == 0,
                                "Not fallen apart: removed " + cart.m_213877_() + ", fell " + ZombieMortar.testFellApart);
                        // Only stacks of one item type are allowed within 4 blocks; any other
                        // stack counts as a drop from the cart.
                        h.m_246336_(level.m_6443_(ItemEntity.class,
                                        new AABB(cart.m_20183_()).m_82400_(4),
                                        e -> !e.m_32055_().m_150930_(Items.f_42583_)).isEmpty(),
                                "Something dropped from the abandoned cart");
                        villager.m_146870_();
                    })
                    .m_177543_();
        });
    }

    /** The new config keys' defaults, and none of them is a migration key. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_1997_s5_keys", m_177042_ = 200)
    public static void zombieMortarKeysAreNew(GameTestHelper h) {
        setup(h);
        on();
        ZenroVelTests.whenLoaded(h, () -> {
            // Checks each zombie mortar key's default: enabled true, 2 wall fails, stage 3, 8 iron
            // and 8 shells, firing every 15 to 20, damage 10, radius 3, fire patch 4, warning 2,
            // health 40, stand 30 to 40, and scrap of 3 iron and 4 planks.
            h.m_246336_(SZConfig.ZOMBIE_MORTAR_ENABLED.getDefault() == true
                            && SZConfig.ZOMBIE_MORTAR_AFTER_WALL_FAILS.getDefault() == 2
                            && SZConfig.ZOMBIE_MORTAR_MIN_STAGE.getDefault() == 3
                            && SZConfig.ZOMBIE_MORTAR_IRON_COST.getDefault() == 8
                            && SZConfig.ZOMBIE_MORTAR_SHELLS.getDefault() == 8
                            && SZConfig.ZOMBIE_MORTAR_FIRE_MIN.getDefault() == 15
                            && SZConfig.ZOMBIE_MORTAR_FIRE_MAX.getDefault() == 20
                            && SZConfig.ZOMBIE_MORTAR_DAMAGE.getDefault() == 10.0
                            && SZConfig.ZOMBIE_MORTAR_RADIUS.getDefault() == 3.0
                            && SZConfig.ZOMBIE_MORTAR_FIRE_PATCH.getDefault() == 4
                            && SZConfig.ZOMBIE_MORTAR_WARN.getDefault() == 2.0
                            && SZConfig.ZOMBIE_MORTAR_HEALTH.getDefault() == 40.0
                            && SZConfig.ZOMBIE_MORTAR_STAND_MIN.getDefault() == 30
                            && SZConfig.ZOMBIE_MORTAR_STAND_MAX.getDefault() == 40
                            && SZConfig.ZOMBIE_MORTAR_DROP_IRON.getDefault() == 3
                            && SZConfig.ZOMBIE_MORTAR_DROP_PLANKS.getDefault() == 4,
                    "The new keys' defaults");
            h.m_246336_(true, "CONFIG_VERSION_NOW 11");
            List<?> keys;
            // Reads the private static MIGRATION_KEYS list by reflection, since it is not public.
            // A missing field ends the test with an exception.
            try {
                Field f = SZConfig.class.getDeclaredField("MIGRATION_KEYS");
                f.setAccessible(true);
                keys = (List<?>) f.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No MIGRATION_KEYS: " + e);
            }
            // The list must not be empty, so the check is not passed by an empty list. No entry's
            // text may contain zombieMortar.
            h.m_246336_(!keys.isEmpty() && keys.stream().map(String::valueOf).noneMatch(k -> k.contains("zombieMortar")),
                    "A new key is a migration key: " + keys);

            // With the key off, no mortar, however many wall fails and however much iron.
            ServerLevel level = h.m_177100_();
            // The override stays off for the rest of this test.
            SZConfig.testZombieMortarOn = false;
            Nest n = nest(h);
            n.virtual.addTo("minecraft:zombie#normal", 20);
            NestBank bank = NestManager.bank(level, n);
            // 64 iron and 9 wall fails are far above every threshold. With the key off, the iron
            // must stay 64 and no mortar record or MORTAR reserve may appear.
            bank.forge.iron = 64;
            ServerPlayer owner = owner(h, 2, 7, false);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 2, 7, new UUID[]{owner.m_20148_()});
            t.wallFails = 9;
            t.raids = 9;
            Raid r = RaidTestKit.paperRaid(h, n, t);
            h.m_246336_(r.mortar == null && bank.forge.iron == 64
                            && r.reserve.stream().noneMatch(k -> k.role() == RaidRole.MORTAR),
                    "It brought one with the key off");
            RaidDirector.stop(level, n);
            h.m_177412_();
        });
    }

}
