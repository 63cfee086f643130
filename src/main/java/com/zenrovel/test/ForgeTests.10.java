package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.MeatHook;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.registry.ModEntities;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_hook", m_177042_ = 1600)
    public static void butcherHooksLivestockForTheLarder(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            // A slowed cow at the far end of the arena
            Cow sick = (Cow) h.m_177168_(EntityType.f_20557_, 1, 2, 13);
            sick.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 9));
            // Without a nest the Butcher never hooks, whatever stands in front of it
            ButcherZombie farmer = (ButcherZombie) h.m_177168_((EntityType) ModEntities.BUTCHER.get(), 1, 2, 5);
            farmer.m_6710_(sick);
            boolean[] noHook = new boolean[1];
            boolean[] hurl = new boolean[1];
            boolean[] stuck = new boolean[1];
            // Lambdas can only capture effectively final locals, so state shared between the steps
            // of the sequence lives in one-element arrays and a context array.
            Object[] ctx = new Object[3];
            h.m_177425_().m_177552_(() -> {
                // succeedWhen polls every tick, so |= latches any tick on which the hook left
                // READY; a single late check could miss a short throw.
                noHook[0] |= farmer.getHookState() != ButcherZombie.HookState.READY;
                // This step passes only once the cow is dead. The test thus waits for whichever
                // comes first, the kill or the timeout, while the latch above watches the hook.
                h.m_246336_(!sick.m_6084_(), "The Butcher with no nest has not killed its cow yet");
            }).m_177562_(() -> {
                // Checked only after the cow died, so the latch covers the whole chase without a
                // nest.
                h.m_246336_(!noHook[0], "A Butcher with no nest threw its hook at a cow");
                // The nestless Butcher is removed before the larder setup so it cannot take the
                // second cow or crowd the new one.
                farmer.m_146870_();
                NestTestKit.clearItems(h);
                // Now the same range on the forge's grounds
                Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
                ForgeTestKit.setUp(h, n);
                NestTestKit.watcher(h, 3, 1);
                NestLarder.survey(level, n);
                Cow meat = (Cow) h.m_177168_(EntityType.f_20557_, 1, 2, 13);
                meat.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 9));
                ctx[0] = n;
                // The new Butcher starts 8 blocks from the cow, the same distance the nestless one
                // had.
                ctx[1] = butcher(h, n, 1, 5, Job.BUTCHER);
                ctx[2] = meat;
            }).m_177552_(() -> {
                ButcherZombie z = (ButcherZombie) ctx[1];
                Cow meat = (Cow) ctx[2];
                ButcherZombie.HookState hook = z.getHookState();
                // Any of the three active hook states counts as a throw, but only while the target
                // is this cow, so a throw at something else does not pass.
                hurl[0] |= z.m_5448_() == meat && (hook == ButcherZombie.HookState.WINDUP
                        || hook == ButcherZombie.HookState.THROWN || hook == ButcherZombie.HookState.PULLING);
                // Recorded only for the failure message; the assertion below does not require that
                // the hook was seen stuck.
                stuck[0] |= z.hook() != null && z.hook().getHookedIn() == meat;
                // The kill must also leave the meat item in the off hand, which shows that the
                // hook brought the carcass back rather than the cow dying some other way.
                h.m_246336_(!meat.m_6084_() && z.m_21206_().m_150930_(Items.f_42579_),
                        "The larder's Butcher has not killed the cow: hook " + hook
                                + ", off hand " + z.m_21206_() + NestTestKit.describe(h, (Nest) ctx[0]));
            }).m_177562_(() -> {
                Nest n = (Nest) ctx[0];
                h.m_246336_(hurl[0], "The hook was never thrown at the cow (caught " + stuck[0] + ")");
                // The hunt day is the level day index. At day time 14000 it is 14000 / 24000 = 0,
                // and exactly one kill must have been counted for it.
                h.m_246336_(n.larder.huntDay == level.m_46468_() / 24000L && n.larder.hunted == 1,
                        "The kill was not counted: day " + n.larder.huntDay + ", " + n.larder.hunted);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_spare", m_177042_ = 300)
    public static void butcherSparesPlayersAnimals(GameTestHelper h) {
        setup(h);
        larderOn();
        // The house disc around the owner's home is given a small extent, so the marked cow at (1,
        // 4) falls inside it and the others further out do not.
        SZConfig.testRaidHouseExtent = 2;
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);
            // A player owns a home here and leaves the game
            ServerPlayer owner = RaidTestKit.owner(h, 1, 1);
            RaidTestKit.logout(h, owner);

            Cow marked = still(h, 1, 4);     // in the logged-out player's house disc
            Cow wild = still(h, 2, 14);      // outside the walls
            Cow calf = still(h, 3, 12);      // a wild calf
            Cow named = still(h, 1, 12);     // a wild cow with a name
            // A negative age makes the cow a baby; calves must never be prey.
            calf.m_146762_(-24000);
            named.m_6593_(Component.m_237113_("Burenka"));

            ButcherZombie butcher = butcher(h, n, 2, 8, Job.BUTCHER);
            ButcherZombie forager = butcher(h, n, 1, 8, Job.FORAGER);

            // Before the first survey there are no discs: nothing is prey
            h.m_246336_(!NestLarder.mayHunt(level, n, wild) && !butcher.isPrey(wild) && !forager.isPrey(wild),
                    "Prey before the discs were built");

            NestLarder.survey(level, n);

            h.m_246336_(!butcher.isPrey(marked) && !forager.isPrey(marked) && !NestLarder.mayHunt(level, n, marked),
                    "A cow in an offline player's house disc is prey");
            h.m_246336_(butcher.isPrey(wild) && forager.isPrey(wild) && NestLarder.mayHunt(level, n, wild),
                    "A cow in the wild is not prey");
            h.m_246336_(!butcher.isPrey(calf) && !butcher.isPrey(named)
                            && !forager.isPrey(calf) && !forager.isPrey(named),
                    "A calf or a named cow is prey");

            // A lead makes anything somebody's
            wild.m_21463_(calf, true);
            h.m_246336_(!butcher.isPrey(wild) && !forager.isPrey(wild) && !NestLarder.mayHunt(level, n, wild),
                    "A cow on a lead is prey");
            // The lead is dropped again, without an item, so the later checks see a free wild cow.
            wild.m_21455_(true, false);

            // And lived-in land is never the Butcher's ground
            SZConfig.testLivedIn = true;
            h.m_246336_(!butcher.isPrey(wild) && !forager.isPrey(wild) && !NestLarder.mayHunt(level, n, wild),
                    "A cow in lived-in land is prey");
            // The flag is reset at once and then re-checked, which proves that prey status follows
            // the flag both ways and is not cached.
            SZConfig.testLivedIn = false;
            h.m_246336_(butcher.isPrey(wild) && forager.isPrey(wild),
                    "The wild cow is not prey again");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_hook_past", m_177042_ = 900)
    public static void hookFliesPastSparedAnimals(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.time(h, 14000L);
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            ForgeTestKit.setUp(h, n);
            NestTestKit.watcher(h, 3, 1);
            NestLarder.survey(level, n);

            // Spared cows in the hook's way, with a slowed wild cow further out
            Cow leashed = still(h, 1, 9);
            Cow calf = still(h, 1, 11);
            calf.m_146762_(-24000);
            // The leashed cow and the calf stand between the Butcher at z 5 and the target at z
            // 13, directly in the hook's line.
            leashed.m_21463_(calf, true);

            Cow sick = (Cow) h.m_177168_(EntityType.f_20557_, 1, 2, 13);
            sick.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 4000, 9));
            ButcherZombie butcher = butcher(h, n, 1, 5, Job.BUTCHER);
            // The test only makes sense if the spare rules hold here, so they are asserted before
            // any hunting starts.
            h.m_246336_(butcher.isPrey(sick) && !butcher.isPrey(leashed) && !butcher.isPrey(calf),
                    "Prey: the wild cow " + butcher.isPrey(sick) + ", the leashed one "
                            + butcher.isPrey(leashed) + ", the calf " + butcher.isPrey(calf));

            boolean[] hurl = new boolean[1];
            String[] spared = new String[1];
            h.m_177425_().m_177552_(() -> {
                hurl[0] |= butcher.getHookState() != ButcherZombie.HookState.READY;
                MeatHook hook = butcher.hook();
                // The hook may be null between throws; then nothing counts as hooked.
                Entity stuckIn = hook == null ? null : hook.getHookedIn();
                for (Cow s : List.of(leashed, calf)) {
                    // The first spared animal that is hooked, hurt or dead is recorded
                    if (spared[0] == null && (stuckIn == s || !s.m_6084_()
                            || s.m_21223_() < s.m_21233_())) {
                        spared[0] = (s == calf ? "the calf" : "the leashed cow")
                                + (stuckIn == s ? " hooked" : " hurt") + " at " + level.m_46467_();
                    }
                }
                h.m_246336_(!sick.m_6084_() && butcher.m_21206_().m_150930_(Items.f_42579_),
                        "The larder's Butcher has not killed the wild cow: hook "
                                + butcher.getHookState() + ", off hand " + butcher.m_21206_()
                                + ", spared harmed: " + spared[0]);
            }).m_177562_(() -> {
                h.m_246336_(hurl[0], "The hook was never thrown");
                // Judged after the kill, so any harm to a spared cow during the whole hunt fails
                // the test.
                h.m_246336_(spared[0] == null, "The hook did not fly past the spared animals: " + spared[0]);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_fence", m_177042_ = 300)
    public static void butcherSparesFencedAnimals(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);

            // A fence with a gate, and a wall block further along
            h.m_177107_(1, 2, 3, Blocks.f_50132_);
            h.m_177107_(2, 2, 3, Blocks.f_50192_);
            h.m_177107_(3, 2, 3, Blocks.f_50132_);
            // The wall block at (3, 2, 11) is the only obstacle near the walled cow at (2, 12).
            h.m_177107_(3, 2, 11, Blocks.f_50274_);

            Cow penned = still(h, 1, 1);   // behind the fence
            Cow atGate = still(h, 2, 2);   // right by the gate
            Cow walled = still(h, 2, 12);  // by the wall
            // The open cow stands three blocks from the fence line at z 3 and must still be prey.
            // That sets how far the fence's protection reaches.
            Cow open = still(h, 1, 6);     // 3 blocks from the fence

            ButcherZombie butcher = butcher(h, n, 3, 8, Job.BUTCHER);
            ButcherZombie forager = butcher(h, n, 3, 13, Job.FORAGER);

            // Any other livestock in hunting range would skew the herd count: remove it
            List<Cow> intruders = List.of(penned, atGate, walled, open);
            // The search box is the hunt radius plus 2 blocks wide on each side and 24 blocks up
            // and down from the gate, a little more than the larder can see. Any extra livestock
            // there would change the herd count.
            List<Animal> foreign = level.m_6443_(Animal.class, new AABB(n.gate())
                    .m_82377_(SZConfig.larderHuntRadius() + 2, 24.0, SZConfig.larderHuntRadius() + 2),
                    a -> ButcherZombie.isLivestock(a) && !intruders.contains(a));
            for (Animal stray : foreign) {
                ZenroVel.LOGGER.info("butcherSparesFencedAnimals: a stray {} at {} removed",
                        stray.m_6095_().m_147048_(), stray.m_20183_());
                stray.m_146870_();
            }

            NestLarder.survey(level, n);
            Runnable check = () -> {
                for (Cow c : List.of(penned, atGate, walled)) {
                    h.m_246336_(!butcher.isPrey(c) && !forager.isPrey(c) && !NestLarder.mayHunt(level, n, c),
                            "A cow by a fence or a wall is prey at " + rel(h, c.m_20183_()));
                }
                h.m_246336_(butcher.isPrey(open) && forager.isPrey(open) && NestLarder.mayHunt(level, n, open),
                        "The cow 3 blocks from the fence is spared");
            };
            check.run();
            // The herd counts only huntable animals, so of the four cows only the open one counts.
            h.m_246336_(n.larder.herd == 1, "The herd counted " + n.larder.herd + ", not 1"
                    + " (the fenced cows count on paper)");

            // A player nearby changes nothing
            NestTestKit.watcher(h, 2, 7);
            NestLarder.survey(level, n);
            check.run();
            h.m_246336_(n.larder.herd == 1, "With a player near the herd counted " + n.larder.herd);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_when", m_177042_ = 900)
    public static void noHuntBeforeDiscsOrByDay(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            ForgeTestKit.setUp(h, n);
            NestTestKit.time(h, 14000L);
            NestTestKit.watcher(h, 3, 1);
            // A fresh start of the hunting: no discs exist yet
            NestLarder.clear();

            Cow cow = still(h, 1, 12);
            ButcherZombie butcher = butcher(h, n, 1, 4, Job.BUTCHER);

            boolean[] beforeDiscs = new boolean[1];
            h.m_177425_().m_177552_(() -> {
                boolean built = NestLarder.discsBuilt(n);
                beforeDiscs[0] |= !built && (butcher.m_5448_() == cow || !cow.m_6084_());
                h.m_246336_(built, "The discs are not built yet");
            }).m_177562_(() -> {
                h.m_246336_(!beforeDiscs[0], "The cow was hunted before the discs were built");
                h.m_246336_(NestLarder.mayHunt(level, n, cow) && butcher.isPrey(cow),
                        "Not prey at night once the discs are built");
                // By day the Butcher will not do his work
                NestTestKit.time(h, 6000L);
                h.m_246336_(!NestLarder.mayHunt(level, n, cow) && !butcher.isPrey(cow),
                        "The larder's Butcher hunts by day");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_griefing", m_177042_ = 300)
    public static void noHuntingWithoutGriefing(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestTestKit.time(h, 14000L);
            Cow cow = still(h, 1, 12);
            ButcherZombie butcher = butcher(h, n, 1, 4, Job.BUTCHER);
            NestLarder.survey(level, n);

            // The default rule: hunting needs mobGriefing
            h.m_246336_(NestLarder.mayHunt(level, n, cow) && butcher.isPrey(cow),
                    "The wild cow is not prey with mobGriefing on");

            // mobGriefing is switched off here and switched back on before success, so the rule
            // does not leak into other tests in the same level.
            level.m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(false, level.m_7654_());
            // The read is throttled; make the turn of the switch visible at once
            n.griefingAt = Long.MIN_VALUE;
            h.m_246336_(!NestLarder.mayHunt(level, n, cow) && !butcher.isPrey(cow),
                    "The larder's Butcher hunts with mobGriefing off");

            // And the paperwork stays shut as well: nothing is killed, nothing comes in
            long dayLen = 9_200_000L;
            long dayTicks = 600L;
            NestBank bank = new NestBank();
            // The paper nest gets one virtual Butcher and a herd of 5. Only the griefing rule can
            // then explain a catch of zero.
            Nest dn = ForgeTestKit.dataNest(9530, 3, dayLen, dayTicks);
            dn.virtual.put("zenrovel:butcher#-", 1);
            dn.larder.herd = 5;
            SimEnv env = ForgeTestKit.quiet(h, bank);
            // Six simulated nights, numbered from 1, each of which could bring meat if hunting
            // were allowed.
            for (int d = 1; d <= 6; d++) ForgeTestKit.night(dn, env, dayLen, dayTicks, d);
            h.m_246336_(bank.larder.count() == 0,
                    "The paper hunt brought " + bank.larder.count() + " meat with mobGriefing off");

            level.m_46469_().m_46170_(GameRules.f_46132_)
                    .m_46246_(true, level.m_7654_());
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_larder_stock", m_177042_ = 900)
    public static void meatGoesToTheLarder(GameTestHelper h) {
        setup(h);
        larderOn();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
            ForgeTestKit.setUp(h, n);
            // Day time, so the Butcher carries meat home instead of hunting.
            NestTestKit.time(h, 6000L);
            NestTestKit.watcher(h, 1, 3);
            NestBank bank = NestManager.bank(level, n);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.m_7702_(ForgeTestKit.cell(n, 4));

            // A Butcher carrying meat must walk it to the larder spot
            ButcherZombie ginger = butcher(h, n, 7, 7, Job.BUTCHER);
            ginger.stashMeat(new ItemStack(Items.f_42579_, 6));

            boolean[] walking = new boolean[1];
            BlockPos spot = NestManager.layout(n).anchors().larderSpot;
            h.m_177425_().m_177552_(() -> {
                // Within 1.5 blocks of the larder spot's centre counts as arriving. This is
                // latched because the Butcher leaves again after dropping the meat.
                walking[0] |= ginger.m_6084_() && ginger.m_20182_().m_82554_(Vec3.m_82539_(spot)) < 1.5;
                h.m_246336_(!ginger.hasMeat() && NestLarder.meat(level, n, bank) == 6,
                        "The meat is not in the larder: hand " + ginger.m_21206_()
                                + ", larder " + NestLarder.meat(level, n, bank) + NestTestKit.describe(h, n));
            }).m_177562_(() -> h.m_246336_(walking[0], "The Butcher did not walk to the larder spot"))
              .m_177552_(() -> h.m_246336_(bank.larder.shown()
                            && ForgeTestKit.count(barrel, new ItemStack(Items.f_42579_)) == 6
                            && bank.larder.count() == 0,
                    "The meat is not shown in the barrel: paper " + bank.larder.count()))
              .m_177562_(() -> {
                  // A Butcher banked with meat in hand hands it to the larder
                  ButcherZombie ghost = butcher(h, n, 7, 8, Job.BUTCHER);
                  ghost.stashMeat(new ItemStack(Items.f_42485_, 4));
                  UUID gone = ghost.m_20148_();
                  // Banking takes the ghost out of the world. Its meat must then move to the
                  // larder and not stay in the sleeper's off hand.
                  h.m_246336_(NestPopulation.bank(level, n, ghost, -2, level.m_46467_()), "Not banked");
                  NestBank.Sleeper sleeper = bank.sleepers.stream()
                          .filter(s -> s.uuid.equals(gone)).findFirst().orElseThrow();
                  h.m_246336_(SleeperGear.isEmpty(sleeper.nbt, EquipmentSlot.OFFHAND),
                          "The sleeper still holds its meat");
                  // Worked total: 6 in the barrel plus 4 on paper makes 10. No meat of either kind
                  // may lie dropped on the ground.
                  h.m_246336_(bank.larder.count() == 4 && NestLarder.meat(level, n, bank) == 10
                                  && lying(h, Items.f_42579_) == 0 && lying(h, Items.f_42485_) == 0,
                          "The larder holds " + NestLarder.meat(level, n, bank) + ", not 10");
              })
              .m_177543_();
        });
    }
}
