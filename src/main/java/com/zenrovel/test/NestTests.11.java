package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Keepsakes;
import com.zenrovel.ai.Role;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.ai.PostGoal;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.MiniPlan;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for zombie nests.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    /** A Marauder's furnace is set up in the workshop alcove, facing the room; a nest
     *  without a workshop gets it as an item in one of its chests. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_marauder", m_177042_ = 1800)
public static void aMarauderPutsTheFurnaceInTheWorkshop(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 3);
        NestTestKit.watcher(h, 2, 13);
        NestLayout lay = NestManager.layout(n);
        Anchors.TrophySlot slot = lay.anchors().trophySlots.get(0);
        // The trophy slot has to be empty first, otherwise a furnace found there later would not
        // prove the Marauder placed it.
        h.m_246336_(l.m_8055_(slot.pos()).m_60795_()
                && n.unitState[lay.roomUnit(RoomType.WORKSHOP)] == 2,
                "The MINI's workshop alcove should be built and empty");

        // Held in a one-element array, so the lambdas of later steps can swap in a new Marauder.
        MarauderZombie[] m = new MarauderZombie[]{
                (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 2, 2, 7)};
        m[0].take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        Nest[] mini2 = new Nest[1];

        h.m_177425_().m_177552_(() -> {
            BlockState at = l.m_8055_(slot.pos());
            h.m_246336_(at.m_60713_(Blocks.f_50094_) && m[0].carried().m_41619_()
                            && m[0].getCarriedBlock() == null,
                    "The furnace is not in the workshop: " + at + ", carried " + m[0].carried()
                            + " at " + m[0].m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_()
                            + " goals " + m[0].f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList());
            // The furnace has to be turned so it faces the room, following the slot's facing.
            h.m_246336_(at.m_61143_(FurnaceBlock.f_48683_) == slot.facing(),
                    "The furnace does not face the room: " + at);
            h.m_246336_(NestTestKit.link(m[0]) != null && NestTestKit.link(m[0]).job == Job.THIEF,
                    "The Marauder did not join the nest");
            // and the nest's own place is off limits to its own thieves
            h.m_246336_(NestManager.isProtected(l, slot.pos()),
                    "The nest's trophy is not safe from its own thieves");
        }).m_177562_(() -> {
            // A nest WITHOUT a workshop: the furnace becomes an item the Marauder
            // carries in, and nobody sets up a workshop alcove where none is wanted.
            m[0].m_146870_();
            // Clears the nests between steps, so the MINI with two workshops is gone before the
            // second, workshop-free nest is founded.
            NestManager.testReset(l);
            Nest mini = NestTestKit.hotMini(h, 2);
            mini2[0] = mini;
            // A fresh Marauder is spawned with the same furnace, so the second step starts from
            // the same load as the first.
            m[0] = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 2, 2, 7);
            m[0].take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));
        }).m_177552_(() -> {
            NestLayout lay2 = NestManager.layout(mini2[0]);
            h.m_246336_(NestTestKit.inChests(l, NestTestKit.allChests(lay2), Items.f_41962_) == 1
                            && m[0].carried().m_41619_(),
                    "The furnace item is not in a chest of the nest without a workshop: "
                            + "carried " + m[0].carried()
                            + " at " + m[0].m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
            // The old workshop slot must still be air here: a nest without a workshop puts no
            // furnace block there.
            h.m_246336_(l.m_8055_(slot.pos()).m_60713_(Blocks.f_50069_),
                    "A furnace was set up where no workshop is");
            m[0].m_146870_();
        }).m_177543_();
    });
}

/** A thief that cannot be back at its nest before dawn makes off with its loot as before. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_too_late", m_177042_ = 100)
public static void aThiefThatCannotMakeItBeforeDawnHidesAsBefore(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();

        // The MINI is founded 200 blocks east of the test area, so the distance to it decides
        // whether the thief can get home before dawn.
        Nest n = NestManager.found(
                l, MiniPlan.at(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(200, 0, 0),
                        Direction.EAST, 42L), FoundReason.TEST);
        NestTestKit.plannedTo(n, 1);
        // Its virtual entries are cleared, so no banked residents play a part in this nest's
        // state.
        n.virtual.clear();
        // A second nest is founded 300 blocks south and set ACTIVE, so it exists as another
        // possible home, farther away than the first.
        Nest bare = NestManager.found(
                l, NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 300),
                        Direction.NORTH, 8), FoundReason.TEST);
        bare.state = NestState.ACTIVE;

        MarauderZombie marauder = (MarauderZombie) h.m_177168_(
                ModEntities.MARAUDER.get(), 7, 2, 7);
        marauder.take(Blocks.f_50094_.m_49966_(), new ItemStack(Items.f_41962_));

        // At 14000 there is still enough night to cover the 200 blocks to the nest.
        NestTestKit.time(h, 14000L);
        h.m_246336_(n.state == NestState.ACTIVE
                        && NestThieves.homeFor(marauder) == n,
                "At 14000 a Marauder 200 blocks from an ACTIVE nest should take its loot there: "
                        + NestThieves.homeFor(marauder));

        // At 22900 there is too little night left to travel 200 blocks, so homeFor must give no
        // nest even though the nest is still ACTIVE.
        NestTestKit.time(h, 22900L);
        h.m_246336_(NestThieves.homeFor(marauder) == null,
                "At 22900 it can't get 200 blocks before dawn, but still goes home");

        h.m_177306_(60L, () -> {
            List<String> running = marauder.f_21345_.m_25386_()
                    .map(g -> g.m_26015_().getClass().getSimpleName()).toList();
            // Taking the loot home at this hour would be too late, so that goal must not be
            // running.
            h.m_277053_(running.contains("DeliverLootGoal"),
                    "The Marauder is taking its loot home, too late: " + running);
            // The Marauder has to be fleeing with the loot still in hand, not dropping it.
            h.m_246336_(running.contains("MarauderGetawayGoal") && !marauder.carried().m_41619_(),
                    "The Marauder is not making off as before: " + running);
            marauder.m_146870_();
            h.m_177412_();
        });
    });
}

    /** A Griefer never robs its nest's stash. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_no_rob", m_177042_ = 500)
public static void griefersNeverRobTheTreasury(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 1);
        NestTestKit.forceTemp(n, NestTemp.WARM);
        NestLayout lay = NestManager.layout(n);
        BlockPos stash = lay.anchors().stashChests.get(0);
        BlockEntity be = l.m_7702_(stash);
        // The diamonds are set in the stash, so the test can check after 400 ticks that all three
        // are still there.
        if (be instanceof ChestBlockEntity c) c.m_6836_(0, new ItemStack(Items.f_42415_, 3));

        h.m_246336_(NestManager.isTreasury(l, stash),
                "The stash chest should count as the nest's treasury");
        GrieferZombie g = (GrieferZombie) h.m_177168_(ModEntities.GRIEFER.get(), 11, 2, 9);

        h.m_177306_(400L, () -> {
            h.m_246336_(NestTestKit.inChests(l, lay.anchors().stashChests, Items.f_42415_) == 3,
                    "The Griefer robbed the nest's stash");
            // The Griefer must not be holding a diamond, and the stash chest block must still be
            // in place.
            h.m_246336_(!g.m_21205_().m_150930_(Items.f_42415_)
                    && l.m_8055_(stash).m_60713_(Blocks.f_50087_), "The Griefer took the diamonds");
            g.m_146870_();
            h.m_177412_();
        });
    });
}

    /** An unobserved thief is banked and its loot reaches the chest only when it is due;
     *  a full inbox takes no loot. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_thief_virtual", m_177042_ = 700)
public static void unobservedThiefIsBankedAndItsLootArrivesLater(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        // Set for the test, so the Griefer counts as out of sight soon enough to be banked within
        // the test's time limit.
        SZConfig.testOutOfSight = 6;

        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.foundMini(h, 1);
        n.virtual.clear();
        NestTestKit.clearItems(h);
        NestLayout lay = NestManager.layout(n);
        List<BlockPos> stash = lay.anchors().stashChests;
        NestBank bank = NestManager.bank(l, n);
    GrieferZombie g = (GrieferZombie) h.m_177168_(
            ModEntities.GRIEFER.get(), 2, 2, 7);
    g.keepBest(new ItemStack(Items.f_42415_));
    UUID id = g.m_20148_();

    // Stays at -1 until the first step records the sleeper's due tick, so the per-tick check below
    // cannot fire before the loot has been banked.
    long[] due = new long[]{-1};
    List<String> wrong = new ArrayList<>();
    // This runs on every tick, not just at the end, so the diamond reaching the chest even a
    // single tick early gets caught.
    h.m_177423_(() -> {
        if (due[0] >= 0 && l.m_46467_() < due[0]
                && NestTestKit.inChests(l, stash, Items.f_42415_) > 0) {
            wrong.add("the diamond was in the chest at " + l.m_46467_()
                            + ", before it was due at " + due[0]);
        }
    });
    GrieferZombie[] orphan = new GrieferZombie[1];

    h.m_177425_().m_177552_(() -> {
            NestBank.Sleeper s = bank.sleepers.stream()
                    .filter(x -> x.uuid.equals(id)).findFirst().orElse(null);
            h.m_246336_(s != null && g.m_213877_(), "The unobserved Griefer was not banked");
            // A traveller thief is due at a later tick, and this check relies on s being non-null,
            // which the check just before it asserts.
            h.m_246336_(s.job == Job.THIEF && s.availableAt > l.m_46467_(),
                    "Not a traveller thief: " + s.job + " due " + s.availableAt);
            // The loot has to wait in the inbox with exactly the same due tick as the sleeper that
            // carried it.
            h.m_246336_(bank.inbox.size() == 1
                    && bank.inbox.get(0).item().m_150930_(Items.f_42415_)
                    && bank.inbox.get(0).availableAt() == s.availableAt,
                    "Its loot is not in the inbox, due when it is: " + bank.inbox.size());
            h.m_246336_(NestTestKit.inChests(l, stash, Items.f_42415_) == 0,
                    "The loot was put straight into the chest");
            due[0] = s.availableAt;
    }).m_177552_(() -> {
            h.m_246336_(wrong.isEmpty(), String.join(", ", wrong));
            h.m_246336_(NestTestKit.inChests(l, stash, Items.f_42415_) == 1
                    && bank.inbox.isEmpty(),
                    "The loot never got into the chest after it was due");
    }).m_177562_(() -> {
            // A full inbox keeps the loot.
            int i = 0;
            // Tops the inbox up to 64 entries with named junk, so the nest's inbox counts as full
            // when the next thief tries to hand in its loot.
            while (bank.inbox.size() < 64) {
                ItemStack junk = new ItemStack(Items.f_42398_);
                // Each junk stack gets its own name, so no two of them can be merged into one
                // entry.
                junk.m_41714_(Component.m_237113_("junk " + (i++)));
                // The due tick is pushed so far into the future that the junk never becomes due
                // and never drains into a chest while the step runs.
                bank.inbox.add(new NestBank.InboxEntry(junk, 4611686018427387903L));
            }
            orphan[0] = (GrieferZombie) h.m_177168_(
                    ModEntities.GRIEFER.get(), 2, 2, 7);
            orphan[0].keepBest(new ItemStack(Items.f_42616_));
            // With the inbox full, handing in the emerald out of sight has to fail, which leaves
            // the thief in the world still holding it.
            h.m_277053_(NestThieves.deliverOutOfSight(l, n, orphan[0]),
                    "A thief handed its loot to a full inbox");
            h.m_246336_(NestThieves.homeFor(orphan[0]) == null,
                    "A thief takes loot to a nest whose inbox is full");
    }).m_177544_(60).m_177562_(() -> {
            // Checked 60 ticks after the refusal: by then the thief must not have been banked and
            // must still be holding the emerald.
            h.m_246336_(!orphan[0].m_213877_()
                            && orphan[0].m_21205_().m_150930_(Items.f_42616_)
                            && bank.sleepers.stream().noneMatch(s -> s.uuid.equals(orphan[0].m_20148_())),
                    "With a full inbox the thief was banked or lost its loot");
            orphan[0].m_146870_();
            // Empties the inbox, so the never-due junk does not stay behind in the nest's bank.
            bank.inbox.clear();
    }).m_177543_();
    });
}

    /** Residents arm themselves from the stash: a recruit takes a pickaxe and mines,
     *  another takes a sword and fights. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_arm", m_177042_ = 900)
public static void recruitsTakeAPickaxeFromTheTreasury(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 1);
        NestTestKit.watcher(h, 2, 13);
        NestLayout lay = NestManager.layout(n);
        BlockPos stash = lay.anchors().stashChests.get(0);
        BlockEntity be = l.m_7702_(stash);
        if (be instanceof ChestBlockEntity c) {
            c.m_6836_(0, new ItemStack(Items.f_42385_));
            c.m_6836_(1, new ItemStack(Items.f_42476_));
        }

        // Two armed guards fill the guard slots, so the next zombie comes in as a recruit who arms
        // himself from the stash.
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.GUARD, 0);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.GUARD, 1);
        Zombie z = (Zombie) h.m_177168_(EntityType.f_20501_, 9, 2, 7);
        NestLink link = NestPopulation.link(l, n, z, Job.RECRUIT, false);
        NestPopulation.admit(l, n, z, link);

        Zombie[] later = new Zombie[1];

        h.m_177425_().m_177552_(() -> {
            h.m_246336_(z.m_21205_().m_150930_(Items.f_42385_),
                    "The recruit did not take the pickaxe" + NestTestKit.describe(h, n));
            h.m_246336_(Keepsakes.isKeepsake(z, EquipmentSlot.MAINHAND),
                    "The pickaxe is not a keepsake");
            h.m_246336_(Role.of(z) == Role.MINER
                            && NestPopulation.liveEntry(n, z.m_20148_()).kind.contains("miner"),
                    "The recruit is not a miner now: " + NestPopulation.liveEntry(n, z.m_20148_()).kind);
            h.m_246336_(NestTestKit.inChests(l, lay.anchors().stashChests, Items.f_42385_) == 0
                            && NestTestKit.inChests(l, lay.anchors().stashChests, Items.f_42476_) == 1,
                    "The chest's contents are wrong");
            // A zombie that burns by day must not take a helmet from the stash.
            h.m_246336_(z.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                    "A zombie that burns by day took a helmet");
        }).m_177562_(() -> {
            // a forager takes the sword from the stash and becomes a warrior
            BlockEntity b = l.m_7702_(stash);
            // A sword goes in the stash here, for the forager who joins next.
            if (b instanceof ChestBlockEntity c) c.m_6836_(2, new ItemStack(Items.f_42383_));

            later[0] = (Zombie) h.m_177168_(EntityType.f_20501_, 8, 2, 5);
            NestPopulation.link(l, n, later[0], Job.FORAGER, true);
        }).m_177552_(() -> h.m_246336_(
                    later[0].m_21205_().m_150930_(Items.f_42383_) && Role.of(later[0]) == Role.WARRIOR,
                    "The second resident did not take the sword" + NestTestKit.describe(h, n)))
                // A killed miner drops its pickaxe.
                .m_177562_(z::m_6074_)
                .m_177552_(() -> h.m_246336_(!l.m_6443_(
                        ItemEntity.class, AABB.m_82321_(NestTestKit.arena(h)).m_82400_(4.0),
                        i -> i.m_32055_().m_150930_(Items.f_42385_)).isEmpty(),
                "The killed miner did not drop the pickaxe")).m_177562_(() -> {
            NestTestKit.clearItems(h);
            NestTestKit.live(h, n).forEach(Entity::m_146870_);
        }).m_177543_();
    });
}

    /** A bare-handed guard leaves its post for a sword in the stash and goes back armed. */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_arm_guard", m_177042_ = 700)
public static void aGuardLeavesItsPostToArmItself(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 3);
        NestTestKit.watcher(h, 2, 13);
        NestLayout lay = NestManager.layout(n);
        // Two armed guards take the first posts, which puts the bare-handed guard at the third
        // post.
        NestTestKit.resident(h, n, 7, 6, Items.f_42383_, Job.GUARD);
        NestTestKit.resident(h, n, 7, 8, Items.f_42383_, Job.GUARD);
        Zombie bare = NestTestKit.resident(h, n, 8, 8, null, Job.GUARD);
        BlockPos post = lay.anchors().guardPosts.get(2);

        h.m_177425_().m_177552_(() -> {
            NestLink link = NestTestKit.link(bare);
            // The guard has to be standing within 2 blocks of its post, inside, with PostGoal
            // running, before the sword shows up.
            h.m_246336_(link != null && link.job == Job.GUARD && link.inside
                            && bare.m_20183_().m_123314_(post, 2.0)
                            && bare.f_21345_.m_25386_().anyMatch(g -> g.m_26015_() instanceof PostGoal),
                    "The bare-handed guard is not at its post inside" + NestTestKit.describe(h, n));
        }).m_177562_(() -> {
            // A sword is put in the stash.
            BlockEntity b = l.m_7702_(lay.anchors().stashChests.get(0));
            if (b instanceof ChestBlockEntity c) c.m_6836_(0, new ItemStack(Items.f_42383_));
        }).m_177552_(() -> h.m_246336_(
                        bare.m_21205_().m_150930_(Items.f_42383_) && Role.of(bare) == Role.WARRIOR,
                    "The guard never left its post for the sword" + NestTestKit.describe(h, n)))
                .m_177552_(() -> h.m_246336_(
                        bare.f_21345_.m_25386_().anyMatch(g -> g.m_26015_() instanceof PostGoal),
                    "The armed guard did not go back to its post"))
                .m_177562_(() -> NestTestKit.live(h, n).forEach(Entity::m_146870_)).m_177543_();
    });
}

    //  NestRecruiting — natural zombies near a nest
    /**
     * Natural zombies near a nest join it at night, at most four a night, and are admitted inside.
     */
@GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_recruit", m_177042_ = 500)
public static void naturalZombiesNearTheNestJoinIt(GameTestHelper h) {
    setup(h);
    whenLoaded(h, () -> {
        // A recruit chance of 1.0 removes chance from the test, so every joining check that should
        // pass does pass.
        SZConfig.testRecruitChance = 1.0;

        ServerLevel l = h.m_177100_();
        Nest n = NestTestKit.hotMini(h, 1);
        NestTestKit.watcher(h, 2, 13);
        BlockPos gate = n.gate();

    // One close by, at night: he joins.
        Zombie z = (Zombie) h.m_177168_(EntityType.f_20501_, 2, 2, 7);
        // The helmets stop these natural zombies burning in daylight, so they live until the test
        // is done.
        z.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
    // This zombie is 60 blocks from the gate at night, which is inside the range where it may
    // join.
    h.m_246336_(NestRecruiting.considerNatural(
            l, z, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
            "A natural zombie 60 blocks off did not join");
        NestLink link = NestTestKit.link(z);
        h.m_246336_(link != null && link.job == Job.RECRUIT && !link.admitted
                        && link.phase == NestLink.Phase.JOINING,
                "The recruit is not joining: " + (link != null ? link.job + "/" + link.phase : null));

        // One 150 blocks away does not.
        Zombie far = (Zombie) h.m_177168_(EntityType.f_20501_, 2, 2, 3);
    // At 150 blocks the zombie is too far to join.
    h.m_277053_(NestRecruiting.considerNatural(
            l, far, MobSpawnType.NATURAL, gate.m_7918_(-150, 0, 0)),
            "A zombie 150 blocks off joined");

        // By day nothing joins.
        NestTestKit.time(h, 6000L);
    h.m_277053_(NestRecruiting.considerNatural(
            l, far, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
            "A zombie joined by day");

        // Four join in one night; a fifth does not.
        NestTestKit.time(h, 18000L);
        List<Zombie> more = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Zombie z2 = (Zombie) h.m_177168_(EntityType.f_20501_, 2, 2, 9 + i);
            z2.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            more.add(z2);
            h.m_246336_(NestRecruiting.considerNatural(
                    l, z2, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
                    "Recruit " + (i + 2) + " did not join");
        }
        h.m_277053_(NestRecruiting.considerNatural(
                    l, far, MobSpawnType.NATURAL, gate.m_7918_(-60, 0, 0)),
                "A fifth recruit joined in one night");
        // The refused zombie must carry no nest tag, and both tonight's count and the total count
        // stop at four.
        h.m_246336_(NestLink.tag(far) == null
                        && n.tonight.recruits == 4
                        && n.stats.recruits == 4,
                "Tonight's recruits: " + n.tonight.recruits);
        far.m_146870_();

        // He goes home into the nest and is admitted as a resident.
        h.m_177361_(() -> {
            NestLink l2 = NestTestKit.link(z);
            h.m_246336_(l2 != null && l2.admitted && l2.job != Job.RECRUIT && l2.inside,
                            "The first recruit was not admitted inside the gate" + NestTestKit.describe(h, n));
                    z.m_146870_();
                    more.forEach(Entity::m_146870_);
        });
    });
}

}
