/*
 * Game tests that run a mounted cowboy zombie and a nest's zoo through real server ticks and check
 * what they do from the outside. Each test registers per-tick observers that record events into
 * lists, sets and single-element arrays. A sequence on the helper then waits for a condition,
 * checks the recorded state and logs it. The first test logs reloads, shots and whip poses as
 * letter-plus-tick events and checks their order. The second compares a plain toss from the
 * doorway with the warden's tosses and follows where each tagged food item lands, and the third
 * blocks every throw and checks that food appears only once the watcher steps away.
 */
package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.JailerZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Zoo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are named as written, without a class prefix, so all three tests use the plain arena
 * template.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class CowboyZooTests {

    private static final String ARENA = "arena";

    /** The reload is seen whole and always ends in a bolt, then a shot, then the whip, in turn. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_cowboy_turns", m_177042_ = 800)
    public static void aCowboyFinishesHisReloadThenWhips(GameTestHelper helper) {
        VillageTests.setup(helper);
        // Test-relative bounds of the area that is loaded and later cleared; arrows are also
        // searched for inside it.
        final int x0 = -10, z0 = -10, x1 = 26, z1 = 26;
        ZenroVelTests.whenLoaded(helper, new BoundingBox(x0, 0, z0, x1, 6, z1), () -> {
            ServerLevel level = helper.m_177100_();
            VillageTestKit.on190();
            int y = VillageTestKit.skyFloor(helper, x0, z0, x1, z1);
            RaidTestKit.Ear you = RaidTestKit.ear(helper, 8, 8, false);
            BlockPos here = helper.m_177449_(new BlockPos(8, y + 1, 8));
            // The target stands at the centre of its block, ten blocks along x from where the
            // cowboy is spawned (8 against 18).
            you.m_7678_(here.m_123341_() + 0.5, here.m_123342_(), here.m_123343_() + 0.5, 0F, 0F);
            you.m_150110_().f_35934_ = true;                       // the target must survive his bolts

            CowboyZombie c = VillageTestKit.mounted(helper, 18, y + 1, 8);
            // The argument is a game time 40 ticks past the current one.
            c.holdWhip(level.m_46467_() + 40L);
            c.m_6710_(you);

            List<String> events = new ArrayList<>();
            List<Double> windups = new ArrayList<>();
            // Counters live in one-element arrays so the tick lambda can change them while the
            // captured variables stay effectively final.
            int[] tick = {0};
            int[] charge = {0};
            int[] firstCharge = {-1};
            boolean[] reloading = {false};
            byte[] pose = {c.cowboyPose()};
            Set<java.util.UUID> arrows = new HashSet<>();
            AABB sky = new AABB(helper.m_177449_(new BlockPos(x0, y, z0)),
                    helper.m_177449_(new BlockPos(x1, y + 8, z1)));

            helper.m_177423_(() -> {
                tick[0]++;
                boolean now = c.m_6117_();
                // charge counts the ticks of the current charge and is reset only when the charge
                // ends, so firstCharge holds the full length of the first finished charge, which
                // must reach 45 ticks.
                charge[0] = now ? charge[0] + 1 : charge[0];
                if (reloading[0] && !now) {             // the charge ended: loaded (R) or cut off (A)
                    // Each event is one kind letter followed by the tick, e.g. "R57"; count and
                    // kinds read only the first character.
                    events.add((CrossbowItem.m_40932_(c.m_21205_()) ? "R" : "A") + tick[0]);
                    if (firstCharge[0] < 0) firstCharge[0] = charge[0];
                    charge[0] = 0;
                }
                reloading[0] = now;
                // Only arrows owned by the cowboy inside the area count, and the UUID set makes
                // each arrow log a single S, on the first tick it is seen.
                for (AbstractArrow a : level.m_6443_(AbstractArrow.class, sky,
                        candidate -> candidate.m_19749_() == c))
                    if (arrows.add(a.m_20148_())) events.add("S" + tick[0]);
                byte p = c.cowboyPose();
                // Poses other than 2 and 3 are stored but not logged, so a return to rest between
                // whips leaves no event.
                if (p != pose[0]) {                      // the pose changed: wind-up (2) or crack (3)
                    if (p == 2) {
                        events.add("W" + tick[0]);
                        windups.add((double) c.m_20270_(you));
                    } else if (p == 3) events.add("C" + tick[0]);
                    pose[0] = p;
                }
            });

            // The first wait ends early on any cut-off reload so that failure is reported at once;
            // otherwise it needs two cracks and two shots, enough for two full cycles.
            helper.m_177425_()
                    .m_177552_(() -> {
                        boolean aShot = count(events, 'C') >= 2 && count(events, 'S') >= 2;
                        helper.m_246336_(aShot || count(events, 'A') > 0, "(watching: " + events + ")");
                    })
                    .m_177562_(() -> {
                        String state = " (" + events + ", first charge " + firstCharge[0]
                                + ", wind-ups at " + windups + ", riding " + c.m_20159_() + ")";
                        // The sky is cleared before the assertions, so a failing check still
                        // leaves the area cleared.
                        VillageTestKit.clearSky(helper, x0, z0, x1, z1, y);
                        helper.m_246336_(count(events, 'A') == 0, "A reload ended without a bolt (cut off)" + state);
                        helper.m_246336_(firstCharge[0] >= 45, "The first reload was not seen whole" + state);
                        // Two full cycles, e.g. R50 S51 W70 C78 R130 S131 W150 C158, give kinds
                        // "RSWCRSWC"; any extra or reordered event before that breaks the prefix.
                        helper.m_246336_(kinds(events).startsWith("RSWCRSWC"), "Not reload, shot, whip, in turn" + state);
                        // Each distance was measured from the cowboy to the target on the tick
                        // pose 2 appeared.
                        for (double d : windups)
                            helper.m_246336_(d <= 4.51,
                                    "A wind-up began " + d + " blocks off" + state);
                        ZenroVel.LOGGER.info("Cowboy test: {}", state);
                    })
                    .m_177543_();
        });
    }

    /**
     * Counts events whose first character is kind; for ["R50","S51","S70"] and 'S' it returns 2,
     * and an empty list gives 0.
     */
    private static int count(List<String> events, char kind) {
        int n = 0;
        for (String e : events) n += e.charAt(0) == kind ? 1 : 0;
        return n;
    }

    /**
     * Joins the first letters of the events in order, so ["R50","S51","W70"] becomes "RSW".
     */
    private static String kinds(List<String> events) {
        StringBuilder sb = new StringBuilder();
        for (String e : events) sb.append(e.charAt(0));
        return sb.toString();
    }

    /**
     * Digs a zoo for the nest, fails the test if the zoo has no room, stocks the larder with a
     * stack of the given size and adds one captive placed in the zoo. Returns the dug extra, whose
     * frame the other helpers use.
     */
    private static Extra zoo(GameTestHelper helper, Nest n, int bread) {
        ServerLevel level = helper.m_177100_();
        Extra e = FarmTestKit.dug(helper, n, "zoo");
        helper.m_246336_(Zoo.room(n) != null, "The zoo does not work");
        NestBank bank = NestManager.bank(level, n);
        bank.larder.meat.add(new ItemStack(Items.f_42406_, bread));
        Captive c = VillageTestKit.captive(helper, n, VillagerProfession.f_35585_, 0);
        c.where = Captive.Where.ZOO;
        bank.captives.add(c);
        // Called once, after both the larder and the captive list have changed.
        bank.m_77762_();
        return e;
    }

    /** A villager held as a captive in the yard, without a brain until someone wakes him. */
    private static Villager eater(GameTestHelper helper, Nest n, Extra e, int bread, double x, double z) {
        // Adds a stack to the larder, spawns a villager at the point (x, 0, z) of the zoo's frame,
        // records him as a captive held out in the zoo with his saved data, and only then adds the
        // entity to the level.
        ServerLevel level = helper.m_177100_();
        NestBank bank = NestManager.bank(level, n);
        bank.larder.meat.add(new ItemStack(Items.f_42406_, bread));
        Villager v = EntityType.f_20492_.m_20615_(level);
        helper.m_246336_(v != null, "No villager could be made");
        // Zoo.point turns local coordinates of the zoo's frame into a world position.
        Vec3 at = Zoo.point(Zoo.frame(e), x, 0, z);
        v.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        v.m_21530_();
        v.m_21557_(true);                   // no brain: he stays where he was put
        v.m_21553_(false);
        Captives.testHold(v, n.id, level.m_46467_());
        CompoundTag nbt = new CompoundTag();
        // The tag is saved after the position and flags are set, so the captive record carries
        // them.
        v.m_20086_(nbt);
        Captive c = new Captive(v.m_20148_(), nbt, 0L, level.m_46467_());
        c.where = Captive.Where.ZOO;
        c.out = true;
        bank.captives.add(c);
        bank.m_77762_();
        level.m_7967_(v);
        return v;
    }

    /**
     * Reverses the two flags set in eater so the villager can act again; the second test calls it
     * once the tosses are checked.
     */
    private static void wake(Villager v) {
        v.m_21557_(false);
        v.m_21553_(true);
    }

    /** A warden in the hall just before the zoo's doorway. */
    private static JailerZombie warden(GameTestHelper helper, Nest n, Extra e) {
        // The hall is the block one step back from the frame's origin, at z = -1, and the test
        // fails if that block is not open.
        LocalFrame f = Zoo.frame(e);
        BlockPos hall = f.toWorld(0, 0, -1);
        helper.m_246336_(helper.m_177100_().m_8055_(hall).m_60795_(),
                "The hall before the zoo's doorway is not open: " + helper.m_177100_().m_8055_(hall));
        return VillageTestKit.warden(helper, n, hall);
    }

    /**
     * Collects live items in a box from (-6, -2, -4) to (6, 5, 11) in the zoo's frame whose
     * persistent data holds this nest's id under "SzZooFood", so items of other nests are left
     * out.
     */
    private static List<ItemEntity> food(ServerLevel level, Nest n, Extra e) {
        LocalFrame f = Zoo.frame(e);
        AABB box = new AABB(Zoo.point(f, -6, -2, -4), Zoo.point(f, 6, 5, 11));
        return level.m_6443_(ItemEntity.class, box,
                i -> i.m_6084_() && i.getPersistentData().m_128451_("SzZooFood") == n.id);
    }

    /**
     * How many of the zoo's food items the nest's larder still holds, used as the stock left after
     * tosses.
     */
    private static int larder(ServerLevel level, Nest n) {
        return NestLarder.countWanted(level, n, NestManager.bank(level, n), Zoo.FOOD);
    }

    /** The Warden feeds the zoo from the doorway, and the food lands in the yard. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_zoo_toss", m_177042_ = 1600)
    public static void theWardensFoodLandsInTheZoo(GameTestHelper helper) {
        VillageTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = VillageTestKit.zooMini(helper);
            Extra e = FarmTestKit.dug(helper, n, "zoo");
            LocalFrame f = Zoo.frame(e);
            // The comparison toss starts 1.44 up and 0.2 behind the doorway line and aims at depth
            // 5 in the yard.
            Vec3 from = Zoo.point(f, 0, 1.44, -0.2);
            Vec3 into = Zoo.point(f, 0, 0, 5);
            double dx = into.f_82479_ - from.f_82479_;
            double dz = into.f_82481_ - from.f_82481_;
            // d is the horizontal distance floored at 1: a 5.2-block gap gives a horizontal speed
            // of 0.32, while a 0.5-block gap keeps d at 1 and the speed at 0.16; upward speed is
            // always 0.32.
            double d = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
            Vec3 v = new Vec3(dx / d * 0.32, 0.32, dz / d * 0.32);

            // Where the throw's check expects this toss to come down (null if blocked).
            Vec3 foreseen = Zoo.landing(level, from, v);

            // The old toss from the same doorway, for comparison.
            ItemEntity old = new ItemEntity(level, from.f_82479_, from.f_82480_, from.f_82481_,
                    new ItemStack(Items.f_42620_));
            old.m_20256_(v);
            old.m_32062_();
            level.m_7967_(old);
            Vec3[] oldLanding = {null};
            int[] tick = {0};
            helper.m_177423_(() -> {
                tick[0]++;
                // The landing is taken once, on the first tick after the second where the item is
                // alive and on the ground, and kept even if the item moves later.
                if (oldLanding[0] == null && old.m_6084_() && old.m_20096_() && tick[0] > 2)
                    oldLanding[0] = old.m_20182_();
            });

            Map<java.util.UUID, Vec3> landed = new HashMap<>();
            List<Double> tossedFrom = new ArrayList<>();
            JailerZombie[] w = {null};
            Villager[] eater = {null};
            ItemEntity[] stray = {null};
            boolean[] strayIn = {false};

            // The sequence waits for the comparison item to land, then five ticks later checks
            // that it is outside the yard and that the prediction agrees, before setting up the
            // eater, the watcher and the warden.
            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(oldLanding[0] != null,
                            "(1.9.1's toss still flying)"))
                    .m_177546_(5, () -> {
                        Vec3 at = old.m_20182_();
                        ZenroVel.LOGGER.info("Zoo test: 1.9.1's toss from the doorway came down at"
                                        + " depth {} (the fence at 2), foreseen {}",
                                Zoo.depth(f, oldLanding[0]),
                                foreseen == null ? "blocked" : Zoo.depth(f, foreseen));
                        helper.m_246336_(!Zoo.inYard(e, at),
                                "1.9.1's toss from the doorway came down in the yard (depth "
                                        + Zoo.depth(f, at) + "): the cause is not the doorway");
                        helper.m_246336_(foreseen == null || !Zoo.landsInside(e, foreseen),
                                "The throw's check saw 1.9.1's toss land in the yard: "
                                        + (foreseen == null ? "-" : Zoo.depth(f, foreseen)));
                        old.m_146870_();
                        // The eater's four pieces go into the larder, so the later count of taken
                        // pieces is 4 minus what remains.
                        eater[0] = eater(helper, n, e, 4, 2.0, 6.0);
                        NestTestKit.watcher(helper, 1, 8);
                        w[0] = warden(helper, n, e);
                    })
                    .m_177562_(() -> helper.m_177423_(() -> {
                        // A tagged item first seen at an age of two ticks or less counts as a new
                        // toss, and the warden's depth on that tick is stored; older items found
                        // later add no toss.
                        for (ItemEntity item : food(level, n, e))
                            if (!landed.containsKey(item.m_20148_())) {
                                // A null value marks a piece still flying; the next loop stores
                                // its position on the first tick it is on the ground.
                                landed.put(item.m_20148_(), null);
                                if (item.f_19797_ <= 2 && w[0] != null)
                                    tossedFrom.add(Zoo.depth(f, w[0].m_20182_()));
                            }
                        for (Map.Entry<java.util.UUID, Vec3> en : landed.entrySet())
                            if (en.getValue() == null) for (ItemEntity item : food(level, n, e))
                                if (item.m_20148_().equals(en.getKey()) && item.m_20096_())
                                    landed.put(en.getKey(), item.m_20182_());
                    }))
                    .m_177552_(() -> {
                        List<ItemEntity> food = food(level, n, e);
                        int pieces = food.stream().mapToInt(i -> i.m_32055_().m_41613_()).sum();
                        // E.g. a larder left with 1 gives taken 3, and the wait passes only when
                        // the items near the yard add up to 3 pieces and none is in the air.
                        int taken = 4 - larder(level, n);
                        boolean flying = food.stream().anyMatch(i -> !i.m_20096_());
                        helper.m_246336_(taken >= 2 && pieces == taken && !flying,
                                "(food: " + pieces + " of " + taken + " taken down, flying " + flying + ")");
                    })
                    .m_177562_(() -> {
                        String state = " (landed at depths " + depths(f, landed)
                                + ", tossed from depths " + tossedFrom
                                + ", larder " + larder(level, n) + ")";
                        for (ItemEntity item : food(level, n, e)) {
                            Vec3 p = landed.get(item.m_20148_());
                            // Each piece is judged by the position recorded when it first touched
                            // the ground, so a piece that rolled inside afterwards still fails.
                            helper.m_246336_(p != null && Zoo.landsInside(e, p),
                                    "A piece came down outside the yard or short of 1.5 in" + state);
                        }
                        helper.m_246336_(!tossedFrom.isEmpty(), "No toss was seen" + state);
                        // Every recorded toss must come from a depth between 0.6 and 1.4 in the
                        // zoo's frame.
                        for (double z : tossedFrom)
                            helper.m_246336_(z >= 0.6 && z <= 1.4, "He tossed from outside the passage" + state);
                        helper.m_246336_(n.village.zooFed != -1L, "The zoo is not fed" + state);
                        ZenroVel.LOGGER.info("Zoo test: the Warden's toss{}", state);
                        // Once awake the eater can take bread, and the next wait needs bread in
                        // his inventory.
                        wake(eater[0]);
                    })
                    .m_177552_(() -> helper.m_246336_(
                            eater[0].m_35311_().m_18947_(Items.f_42406_) > 0,
                            "(no villager has the bread yet)"))
                    .m_177562_(() -> {
                        Vec3 at = Zoo.point(f, 0, 0, 0);   // the doorway line
                        stray[0] = new ItemEntity(level, at.f_82479_, at.f_82480_, at.f_82481_,
                                new ItemStack(Items.f_42619_));
                        stray[0].m_20256_(Vec3.f_82478_);
                        stray[0].getPersistentData().m_128405_("SzZooFood", n.id);
                        level.m_7967_(stray[0]);
                        // The tick callback registered for the comparison toss still advances
                        // tick[0], so resetting it here counts the ticks since the stray was
                        // placed; the last check allows at most 1200.
                        tick[0] = 0;
                        helper.m_177423_(() -> {
                            for (ItemEntity item : food(level, n, e))
                                strayIn[0] |= item.m_32055_().m_150930_(Items.f_42619_) && item.m_20096_()
                                        && Zoo.landsInside(e, item.m_20182_());
                            // Holding the stray's kind of item also counts, since a hand is the
                            // other place the stray is allowed to end up.
                            strayIn[0] |= eater[0].m_35311_().m_18947_(Items.f_42619_) > 0;
                        });
                    })
                    // The piece left in the doorway must be taken and end up in the yard or in a hand.
                    .m_177552_(() -> helper.m_246336_(!stray[0].m_6084_() && strayIn[0],
                            "(the carrot: picked up " + !stray[0].m_6084_() + ", in the yard "
                                    + strayIn[0] + ", " + tick[0] + " ticks)"))
                    .m_177562_(() -> helper.m_246336_(tick[0] <= 1200,
                            "The piece outside the fence was tossed again only after " + tick[0]
                                    + " ticks"))
                    .m_177562_(() -> ZenroVel.LOGGER.info("Zoo test: the carrot in the doorway"
                            + " was back in the yard after {} ticks", tick[0]))
                    .m_177543_();
        });
    }

    /**
     * One entry per tracked piece, "depth/across" with two decimals, e.g. "5.13/-0.40", or
     * "flying" while no landing is stored; the order follows the HashMap, not the toss order.
     */
    private static List<String> depths(LocalFrame f, Map<java.util.UUID, Vec3> landed) {
        List<String> out = new ArrayList<>();
        for (Vec3 p : landed.values())
            out.add(p == null ? "flying" : String.format("%.2f/%.2f",
                    Zoo.depth(f, p), Zoo.across(f, p)));
        return out;
    }

    /** With no throw possible, food appears in the yard only while nobody watches. */
    @GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_zoo_place", m_177042_ = 1200)
    public static void withNoThrowTheFoodAppearsOnlyUnwatched(GameTestHelper helper) {
        VillageTests.setup(helper);
        ZenroVelTests.whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest n = VillageTestKit.zooMini(helper);
            Extra e = zoo(helper, n, 4);
            LocalFrame f = Zoo.frame(e);
            for (int x = -3; x <= 3; x++)                    // blocks along depth 2 bar every throw
                for (int y = 1; y <= 2; y++)
                    level.m_7731_(f.toWorld(x, y, 2), Blocks.f_50058_.m_49966_(), 3);

            // The watch radius is set to 4 blocks before the watcher is placed at depth 5 inside
            // the yard.
            SZConfig.testNestWatchRadius = 4.0;
            ServerPlayer watcher = NestTestKit.watcher(helper, 1, 8);
            Vec3 in = Zoo.point(f, 0, 0, 5);
            watcher.m_7678_(in.f_82479_, in.f_82480_, in.f_82481_, 0F, 0F);
            JailerZombie w = warden(helper, n, e);
            List<BlockPos> spots = Zoo.tossSpots(n);
            List<Integer> visits = new ArrayList<>();
            int[] at = {-1};
            // Each tick measures the warden's horizontal distance to the centre of every toss
            // spot; within 0.45 blocks he is at that spot, the last matching index wins, and -1
            // means he is between spots.
            helper.m_177423_(() -> {
                int now = -1;
                for (int i = 0; i < spots.size(); i++) {
                    Vec3 s = Vec3.m_82539_(spots.get(i));
                    if (Math.sqrt(Math.pow(w.m_20185_() - s.f_82479_, 2) + Math.pow(w.m_20189_() - s.f_82481_, 2))
                            <= 0.45) now = i;
                }
                // A visit is logged only on arrival, so standing on one spot for many ticks adds
                // it once; e.g. visits [0, 1, 2, 0] pass the wait with four visits over three
                // spots.
                if (now >= 0 && now != at[0]) visits.add(now);
                at[0] = now;
            });

            helper.m_177425_()
                    .m_177552_(() -> helper.m_246336_(visits.size() >= 4 && new HashSet<>(visits).size() == 3,
                            "(his spots so far: " + visits + ")"))
                    .m_177562_(() -> {                             // watched all the while: nothing
                        helper.m_246336_(food(level, n, e).isEmpty(), "Food appeared while watched: "
                                + food(level, n, e).size());
                        helper.m_246336_(larder(level, n) == 4 && n.village.zooFed == -1L,
                                "The larder was touched while watched: " + larder(level, n));
                        helper.m_246336_(w.m_6084_(), "The Warden is gone");
                        // Moving the watcher out of the yard ends the watching, after which food
                        // is expected to appear.
                        BlockPos off = helper.m_177449_(new BlockPos(1, 2, 8));
                        watcher.m_7678_(off.m_123341_() + 0.5, off.m_123342_(), off.m_123343_() + 0.5, 0F, 0F);
                    })
                    .m_177552_(() -> helper.m_246336_(!food(level, n, e).isEmpty(),
                            "(nothing in the yard yet; spots " + visits + ")"))
                    .m_177546_(5, () -> {
                        List<ItemEntity> food = food(level, n, e);
                        for (ItemEntity item : food)
                            helper.m_246336_(Zoo.inYard(e, item.m_20182_()),
                                    "A piece appeared outside the yard: depth " + Zoo.depth(f, item.m_20182_()));
                        int pieces = food.stream().mapToInt(i -> i.m_32055_().m_41613_()).sum();
                        // At least two pieces must have appeared, and pieces plus larder must
                        // still total the four stocked by zoo, so no piece was lost or added.
                        helper.m_246336_(pieces >= 2 && pieces + larder(level, n) == 4
                                        && n.village.zooFed != -1L,
                                "Pieces " + pieces + ", larder " + larder(level, n) + ", fed "
                                        + n.village.zooFed);
                    })
                    .m_177543_();
        });
    }
}
