package com.zenrovel.test;
import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.Wagon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for nest raids. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /** Party sizes, helpers and wings from the raid planner, on normal nights and on blood moons. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_party_1822", m_177042_ = 100)
    public static void raidPartySizesOf1822(GameTestHelper h) {
        setup(h);
        // Normal nights, and a probe.
        RaidSettings s = RaidSettings.DEFAULTS;
        // Normal parties: 10 gives 6 and 30 gives 18, while 40 gives 20. A probe from 40 gives
        // only 10.
        int p10 = RaidPlanner.partySize(10, false, 0, 0, false, s);
        int p30 = RaidPlanner.partySize(30, false, 0, 0, false, s);
        int p40 = RaidPlanner.partySize(40, false, 0, 0, false, s);
        int probe40 = RaidPlanner.partySize(40, false, 0, 0, true, s);
        h.m_246336_(p10 == 6 && p30 == 18 && p40 == 20 && probe40 == 10,
                "Normal nights: 10 -> " + p10 + ", 30 -> " + p30 + ", 40 -> " + p40 + ", a probe from 40 -> " + probe40);

        // Blood moon parties; wings and help are off by default.
        int m30 = RaidPlanner.partySize(30, true, 0, 0, false, false, s);
        int m60 = RaidPlanner.partySize(60, true, 0, 0, false, false, s);
        int m4 = RaidPlanner.partySize(4, true, 0, 0, false, false, s);
        h.m_246336_(m30 == 23 && m60 == 32 && m4 == 4 && !s.bloodMoonWings() && !s.bloodMoonHelp()
                        && RaidPlanner.helpers(m4, true, s) == 0 && RaidPlanner.wingCount(m30, true, s) == 1
                        && !RaidSettings.current().bloodMoonWings() && !RaidSettings.current().bloodMoonHelp(),
                "Moon parties: 30 -> " + m30 + ", 60 -> " + m60 + ", 4 -> " + m4 + "; help "
                        + RaidPlanner.helpers(m4, true, s) + ", wings " + RaidPlanner.wingCount(m30, true, s));
        // Small nests on a blood moon.
        h.m_246336_(RaidPlanner.small(3, true, s) && !RaidPlanner.small(4, true, s) && !RaidPlanner.small(0, true, s)
                        && !RaidPlanner.small(3, false, s),
                "Small nests: 3 " + RaidPlanner.small(3, true, s) + ", 4 " + RaidPlanner.small(4, true, s)
                        + ", 0 " + RaidPlanner.small(0, true, s));
        // A small nest only sends a party on its second check.
        int one = RaidPlanner.partySize(1, true, 0, 0, false, true, s);
        int three = RaidPlanner.partySize(3, true, 0, 0, false, true, s);
        h.m_246336_(one == 1 && three == 2
                        && RaidPlanner.partySize(1, true, 0, 0, false, false, s) == 0
                        && RaidPlanner.partySize(3, true, 0, 0, false, false, s) == 0,
                "A small nest's party: 1 -> " + one + ", 3 -> " + three
                        + ", without its second check " + RaidPlanner.partySize(1, true, 0, 0, false, false, s)
                        + " / " + RaidPlanner.partySize(3, true, 0, 0, false, false, s));

        // With blood moon wings and help turned on.
        RaidSettings later = s.with(b -> {
            b.bloodMoonWings = true;
            b.bloodMoonHelp = true;
        });
        // Moon helpers top a party up to 32: 23 + 9 = 32, 1 + 31 = 32, and 32 gets 0. On a moon 7
        // gives one wing and 8 gives two, but 8 on a normal night gets one.
        h.m_246336_(RaidPlanner.helpers(m30, true, later) == 9 && RaidPlanner.helpers(m60, true, later) == 0
                        && RaidPlanner.helpers(one, true, later) == 31 && RaidPlanner.wingCount(7, true, later) == 1
                        && RaidPlanner.wingCount(8, true, later) == 2 && RaidPlanner.wingCount(8, false, later) == 1,
                "The later update's planning: help " + RaidPlanner.helpers(m30, true, later) + ", wings of 8 "
                        + RaidPlanner.wingCount(8, true, later));

        // Under the moon rules a fresh target is not probed.
        NestMemory.TargetMemory fresh = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 0L, 0L);
        h.m_246336_(RaidPlanner.moonRules(true, s) && !RaidPlanner.isProbe(fresh, true, s) && RaidPlanner.isProbe(fresh, false, s),
                "A probe under the moon rules");
        // With onBloodMoon off a moon night follows the normal rules.
        RaidSettings off = later.with(b -> b.onBloodMoon = false);
        // With onBloodMoon off a moon night matches a normal one. A fresh target is probed again,
        // and a probe from 40 is 10, as on line 56.
        h.m_246336_(!RaidPlanner.moonRules(true, off) && !RaidPlanner.small(3, true, off)
                        && RaidPlanner.partySize(3, true, 0, 0, false, false, off) == 0
                        && RaidPlanner.isProbe(fresh, true, off)
                        && RaidPlanner.partySize(40, true, 0, 0, true, off) == 10
                        && RaidPlanner.helpers(10, true, off) == 0 && RaidPlanner.wingCount(20, true, off) == 1,
                "onBloodMoon off on a moon: probe " + RaidPlanner.isProbe(fresh, true, off) + ", its size "
                        + RaidPlanner.partySize(40, true, 0, 0, true, off) + ", help "
                        + RaidPlanner.helpers(10, true, off) + ", wings " + RaidPlanner.wingCount(20, true, off));
        h.m_177412_();
    }

    /** A lost wagon is rebuilt for a later raid, after cartRebuildNights have passed. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_cart_rebuild0", m_177042_ = 300)
    public static void aTakenCartComesWithTheNextRaid(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // With 0 rebuild nights the very next raid may take a wagon again.
        SZConfig.testRaidCartRebuildNights = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            level.m_8615_(1002000L);
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[] {owner.m_20148_()});
            // Records every cart horse and driver spawned, and whether its chunk was ticking.
            List<String> made = new ArrayList<>();
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> {
                if (e.getEntity() instanceof CartHorse || e.getEntity() instanceof CartDriver) {
                    made.add(e.getEntity().m_6095_().m_20675_() + (NestAccess.entityTicking(level,
                            BlockPos.m_274561_(e.getX(), e.getY(), e.getZ())) ? "" : " NOT TICKING"));
                }
            };
            // The listener is registered before either raid, so the spawns made by trainOut are
            // recorded.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, MobSpawnEvent.FinalizeSpawn.class, listener);
            try {
                // ── First raid: the horse is killed and the wagon lost. ────────────────────────
                Raid r = RaidTestKit.inCamp(h, n, t);
                RaidTestKit.campAt(h, n, r, 10, 7);
                RaidTestKit.holdCamp(r);
                CartHorse horse = RaidTestKit.trainOut(h, n, r, 9, 7, RaidTestKit.WEST);
                // 100 damage kills the horse outright, which is what turns the cart state to LOST.
                horse.m_6469_(level.m_269111_().m_269075_(owner), 100.0F);
                h.m_246336_(r.cart.state == Raid.CartState.LOST, "The horse killed: " + r.cart.state);
                RaidDirector.home(level, n);
                // The bank records the lost day and the target learns the cart lesson.
                Wagon w = bank.wagon;
                // lostDay is 41 because the time set above is 1002000 = 41 × 24000 + 18000, so the
                // loss falls on day 41.
                h.m_246336_(w != null && !w.has && w.nbt == null && w.lostDay == 41L
                                && Lesson.CART.in(t.lessons),
                        "The wagon is not lost today: " + (w != null ? w.has + " day " + w.lostDay : null)
                                + ", lessons " + t.lessons);
                NestTestKit.CommandRun info = NestTestKit.command(h, "zenrovel raid info " + n.id);
                h.m_246336_(info.said().stream().anyMatch(line ->
                                line.contains("zenrovel.command.raid.info.wagon") && line.contains("41")),
                        "raid info does not show the lost day: " + info.said());

                // ── Next raid: no wagon at first, then a new one is minted at the camp. ────────────────
                level.m_8615_(1026000L);
                // 1026000 = 42 × 24000 + 18000 is one day after the loss at the same hour. With
                // cartRebuildNights 0 the raid gets a wagon on paper, but nothing is spawned until
                // it trains out.
                made.clear();
                Raid next = RaidTestKit.inCamp(h, n, t);
                h.m_246336_(next.cart.state == Raid.CartState.PAPER && next.cart.nbt == null && made.isEmpty(),
                        "No wagon the night after it was taken: " + next.cart.state
                                + ", minted " + made);
                RaidTestKit.campAt(h, n, next, 10, 7);
                RaidTestKit.holdCamp(next);
                RaidTestKit.trainOut(h, n, next, 9, 7, RaidTestKit.WEST);
                // Horse and driver are minted at the camp, in ticking chunks.
                h.m_246336_(next.cart.state == Raid.CartState.OUT && made.size() == 2
                                && made.stream().noneMatch(m -> m.contains("NOT")),
                        "The new wagon was not minted at the camp: " + next.cart.state + " " + made);
                RaidDirector.home(level, n);
                h.m_246336_(bank.wagon.has && bank.wagon.nbt != null, "The new wagon is not in the stable");

                // ── cartRebuildNights 3, lost on day 42: no wagon until day 45. ──
                SZConfig.testRaidCartRebuildNights = 3;
                // The bank is forced into a lost state by hand, so the rebuild countdown can be
                // checked day by day without a second horse kill.
                bank.wagon.lostDay = 42L;
                bank.wagon.has = false;
                bank.wagon.nbt = null;
                for (long day = 42L; day <= 45L; day++) {
                    // Each pass puts the check at the same hour on the next day. Lost on day 42
                    // with 3 rebuild nights, days 42 to 44 give NONE and day 45 (42 + 3) gives
                    // PAPER again.
                    level.m_8615_(day * 24000L + 18000L);
                    Raid p = RaidTestKit.paperRaid(h, n, t);
                    Raid.CartState want = day < 45L ? Raid.CartState.NONE : Raid.CartState.PAPER;
                    h.m_246336_(p.cart.state == want,
                            "cartRebuildNights 3, lost on day 42: day " + day + " the raid's wagon is "
                                    + p.cart.state);
                    RaidDirector.home(level, n);
                }
            } finally {
                // The listener is removed in finally because the event bus is global. A failed
                // assertion would otherwise leave it recording spawns from later tests.
                MinecraftForge.EVENT_BUS.unregister(listener);
                // The time is reset even on failure so later tests start at the usual hour.
                level.m_8615_(18000L);
            }
            h.m_177412_();
        });
    }

    /** A blood moon skips the schedule, the concurrent limit and the target gates; a small nest still waits for its
     * second check. Without the moon each gate holds again. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_gates", m_177042_ = 100)
    public static void bloodMoonSkipsTheScheduleGates(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long now = level.m_46467_();
            long day = level.m_46468_() / 24000L;
            // Two raids already out.
            SZConfig.testRaidOwnersHome = true;
            // Owners are treated as home only while these two raids are sent, so they leave
            // although their owners are absent. The null afterwards restores the normal rule for
            // the nest under test.
            for (int i = 0; i < 2; i++) {
                Nest other = RaidTestKit.raidNest(h, 400 + 200 * i, 400, NestTemp.COLD);
                BlockPos far = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(400 + 200 * i, 0, 300);
                RaidTestKit.paperRaid(h, other, RaidTestKit.target(h, other, far, new UUID[] {RaidTestKit.absent(h, far)}));
            }
            SZConfig.testRaidOwnersHome = null;
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            // The nest is emptied first so it holds exactly the two entries below. That makes it
            // small under the moon and below the normal party minimum.
            n.virtual.clear();
            n.virtual.put("zenrovel:brute#-", 1);
            n.virtual.put("minecraft:zombie#normal", 1);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[] {owner.m_20148_()});
            // Closes every gate: the schedule, an avoided base, and a poor, unscouted one.
            Runnable shut = () -> {
                n.memory.nextRaidDay = day + 3;
                t.avoidUntil = day + 10;
                t.wealth = 10;
                t.scouted = false;
            };
            // Every gate is shut before the moon checks. This proves the moon passes the schedule,
            // the avoided base and the poor unscouted base, and also the concurrent limit with two
            // raids already out.
            shut.run();
            h.m_246336_(RaidDirector.active() == 2 && RaidSettings.current().maxConcurrent() == 2 && t.raids == 0,
                    "Not two raids out under maxConcurrent 2: " + RaidDirector.active());
            // A small nest under the moon: the first check waits, the second, 200 ticks later, musters.
            SZConfig.testRaidMoon = true;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "party".equals(n.raidWhy)
                            && n.memory.decided != day && bank.raid == null,
                    "A small nest's first check: " + n.raidWhy + ", decided " + (n.memory.decided == day));
            h.m_246336_(RaidDirector.check(level, n, now + 200L - 1L) == null && "party".equals(n.raidWhy),
                    "A small nest went before its second check: " + n.raidWhy);
            // The first check at now and one at now + 199 both wait. Only now + 200 musters, so
            // the gap between the two checks of a small nest is exactly 200 ticks.
            Raid r = RaidDirector.check(level, n, now + 200L);
            // The size of 2 comes from the two entries put into n.virtual. The brute entry takes
            // the BREAKER role, and active() rises from the two raids sent earlier to 3.
            h.m_246336_(r != null && bank.raid == r && r.moon && !r.probe && r.size == 2 && r.reserve.size() == 2
                            && r.reserve.stream().anyMatch(k -> "zenrovel:brute#-".equals(k.kind()) && k.role() == RaidRole.BREAKER)
                            && r.reserve.stream().noneMatch(k -> k.was() != null)
                            && n.memory.decided == day && RaidDirector.active() == 3,
                    "No moon raid at the second check: " + (r != null
                            ? "probe " + r.probe + ", size " + r.size + ", " + r.reserve : n.raidWhy));
            RaidDirector.home(level, n);

            // Without the moon each gate holds again.
            SZConfig.testRaidMoon = false;
            // decided is cleared before each check so it is judged again and not skipped as
            // already decided today.
            n.memory.decided = -1L;
            shut.run();
            // The schedule gate marks the day as decided, while the concurrent gate below leaves
            // it unmarked. The assertions depend on that difference.
            h.m_246336_(RaidDirector.check(level, n, now) == null && "schedule".equals(n.raidWhy)
                            && n.memory.decided == day, "No moon, the schedule: " + n.raidWhy);
            n.memory.decided = -1L;
            n.memory.nextRaidDay = day;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "concurrent".equals(n.raidWhy)
                            && n.memory.decided != day, "No moon, two raids out: " + n.raidWhy);
            // Raising the limit to 3 lets the concurrent gate pass, so the next gate, the target,
            // becomes the reason.
            SZConfig.testRaidMaxConcurrent = 3;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "target".equals(n.raidWhy),
                    "No moon, the avoided base: " + n.raidWhy);
            // Only the avoidance is lifted, so the reason stays "target" because of the poor,
            // unscouted base alone.
            t.avoidUntil = -1L;
            h.m_246336_(RaidDirector.check(level, n, now) == null && "target".equals(n.raidWhy),
                    "No moon, the poor base: " + n.raidWhy);
            t.wealth = 500;
            t.scouted = true;
            // With every gate open, a party of 2 still fails without the moon and gives "party".
            h.m_246336_(RaidDirector.check(level, n, now) == null && "party".equals(n.raidWhy)
                            && n.memory.decided == day && bank.raid == null,
                    "No moon, a nest of 2 (minParty 4): " + n.raidWhy);
            h.m_177412_();
        });
    }

    /** A blood moon keeps the safety rules: the owner, claims, griefing, difficulty, the nest's stage, raids being
     * enabled, locks, distance and shared homes. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_safety", m_177042_ = 100)
    public static void bloodMoonKeepsTheSafetyRules(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidMoon = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long day = level.m_46468_() / 24000L;
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            // The owner is kept in a one-element array so the lambdas still see the player after
            // the rejoin replaces it.
            ServerPlayer[] owner = {RaidTestKit.owner(h, 7, 7)};
            GameProfile profile = owner[0].m_36316_();
            BlockPos home = owner[0].m_20183_();
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[] {owner[0].m_20148_()});
            // Expects no raid for the given reason, then clears the decided day.
            BiConsumer<String, String> none = (what, why) -> {
                Raid r = RaidDirector.check(level, n, level.m_46467_());
                h.m_246336_(r == null && bank.raid == null && why.equals(n.raidWhy),
                        what + ": " + (r != null ? "a muster" : n.raidWhy));
                // The decided day is cleared so the next call to none is evaluated, not skipped
                // for the day.
                n.memory.decided = -1L;
            };
            // With nothing in the way a moon raid goes out.
            Raid ok = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(ok != null && ok.moon, "Nothing in the way and no moon raid: " + n.raidWhy);
            RaidDirector.home(level, n);
            n.memory.decided = -1L;
            owner[0].m_143403_(GameType.CREATIVE);
            none.accept("The owner in creative", "owner");
            owner[0].m_143403_(GameType.SURVIVAL);
            // The extra 70 blocks on x moves the owner 70 blocks from home, which must count as
            // away.
            owner[0].m_6027_(home.m_123341_() + 70.5, home.m_123342_(), home.m_123343_() + 0.5);
            none.accept("The owner 70 blocks away", "owner");
            owner[0].m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            ServerPlayer nether = RaidTestKit.toNether(h, owner[0]);
            none.accept("The owner in the Nether", "owner");
            RaidTestKit.logout(h, nether);
            none.accept("The owner logged out", "owner");
            owner[0] = RaidTestKit.rejoin(h, profile, 7, 7);

            // A claim: griefing is denied to the nest's phantom near the base.
            BlockPos base = t.pos;
            Consumer<EntityMobGriefingEvent> claim = e -> {
                if (e.getEntity() == NestManager.phantom(level)
                        && e.getEntity().m_20183_().m_123333_(base) <= 2) {
                    e.setResult(Event.Result.DENY);
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, EntityMobGriefingEvent.class, claim);
            try {
                none.accept("A claim on the base", "target");
                // A denied claim protects the base until the next day, day + 1.
                h.m_246336_(t.protectedUntil == day + 1,
                        "The claimed base is not left alone tomorrow: " + t.protectedUntil);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            // The base is still refused on the following check while protectedUntil holds, with
            // the listener already gone.
            none.accept("A claimed base, the next check", "target");
            t.protectedUntil = -1L;

            // mobGriefing off, and peaceful difficulty.
            ((GameRules.BooleanValue) level.m_46469_().m_46170_(GameRules.f_46132_))
                    .m_46246_(false, level.m_7654_());
            // Makes the nest read the game rule again.
            n.griefingAt = Long.MIN_VALUE;
            try {
                none.accept("mobGriefing off", "off");
            } finally {
                ((GameRules.BooleanValue) level.m_46469_().m_46170_(GameRules.f_46132_))
                        .m_46246_(true, level.m_7654_());
                // The game rule is restored in finally, and griefingAt is reset again so the nest
                // rereads the restored rule.
                n.griefingAt = Long.MIN_VALUE;
            }
            Difficulty was = level.m_46791_();
            level.m_7654_().m_129827_(Difficulty.PEACEFUL, true);
            try {
                none.accept("Peaceful", "off");
            } finally {
                // A world that started peaceful is restored to NORMAL, so the later checks in this
                // test can raid at all.
                level.m_7654_().m_129827_(was == Difficulty.PEACEFUL ? Difficulty.NORMAL : was, true);
            }

            // A nest at stage 1.
            n.stage = 1;
            // Stage 1 is refused with "stage". Setting it back to 2 lets the later checks reach
            // their own gates.
            none.accept("A nest at stage 1", "stage");
            n.stage = 2;

            // Raids disabled: no raid, and no reason is set.
            SZConfig.testRaids = false;
            // "-" is preset so the assertion can prove that check writes no reason when raids are
            // disabled.
            n.raidWhy = "-";
            h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null && bank.raid == null
                            && "-".equals(n.raidWhy), "raids.enabled off: " + n.raidWhy);
            // null hands raids.enabled back to the normal setting.
            SZConfig.testRaids = null;

            // Another nest's raid on the owner locks them.
            Nest other = RaidTestKit.raidNest(h, 250, 0, NestTemp.COLD);
            RaidTestKit.paperRaid(h, other, RaidTestKit.target(h, other, 7, 7, new UUID[] {owner[0].m_20148_()}));
            // A paper raid by another nest on the same owner locks them, and it is sent home at
            // once so the lock does not reach the later checks.
            none.accept("Another nest's raid on the owner", "locked");
            RaidDirector.home(level, other);

            // A base 340 blocks off is out of reach.
            Nest beyond = RaidTestKit.raidNest(h, 340, 0, NestTemp.COLD);
            RaidTestKit.target(h, beyond, 7, 7, new UUID[] {owner[0].m_20148_()});
            // The nest is 340 blocks off, and at that distance the refusal is the target gate, not
            // "far".
            h.m_246336_(RaidDirector.check(level, beyond, level.m_46467_()) == null
                            && "target".equals(beyond.raidWhy), "A base 340 off: " + beyond.raidWhy);
            // A base 315 blocks off is too far at time 15900.
            Nest late = RaidTestKit.raidNest(h, 315, 0, NestTemp.COLD);
            RaidTestKit.target(h, late, 7, 7, new UUID[] {owner[0].m_20148_()});
            n.memory.decided = day;
            SZConfig.testRaidTicksPerBlock = -1;
            // At time 15900 a nest 315 blocks off is refused as "far". Time and the
            // ticks-per-block setting are restored in finally.
            NestTestKit.time(h, 15900L);
            try {
                h.m_246336_(RaidDirector.check(level, late, level.m_46467_()) == null
                                && "far".equals(late.raidWhy), "315 blocks at 15900: " + late.raidWhy);
            } finally {
                NestTestKit.time(h, 18000L);
                SZConfig.testRaidTicksPerBlock = 0;
                n.memory.decided = -1L;
            }

            // A shared home with a co-owner away.
            UUID coOwner = RaidTestKit.absent(h, 7, 9);
            t.owners.add(coOwner);
            // Adding an absent co-owner to the base refuses the raid as "shared", even though the
            // main owner is home.
            none.accept("A shared house, the co-owner away", "shared");
            h.m_177412_();
        });
    }

}
