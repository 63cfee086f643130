package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.Wagon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_fight", m_177042_ = 800)
    public static void noHalfLostRetreatOnABloodMoon(GameTestHelper h) {
        setup(h);
        // Each trigger on its own: under the moon only HALF_LOST and STALL keep the raid fighting.
        BiFunction<String, Boolean, RaidPlanner.RaidFacts> facts = (trigger, bloodMoon) -> new RaidPlanner.RaidFacts(
                trigger.equals("dawn") ? 21800L : 18000L, false,
                trigger.equals("cart") ? 10 : 0, trigger.equals("cart") ? 24 : -1, false, 0,
                trigger.equals("cart"), trigger.equals("half") ? 5 : 1, 10,
                trigger.equals("offline") ? RaidPlanner.OwnerState.OFFLINE : trigger.equals("away") ? RaidPlanner.OwnerState.AWAY : RaidPlanner.OwnerState.HOME,
                false, trigger.equals("away") ? 200L : 0L, trigger.equals("stall") ? 3600L : 0L,
                trigger.equals("timeout") ? 12001L : 1000L, trigger.equals("admin"), 3600,
                bloodMoon.booleanValue());
        Map<String, RaidEnd> ends = Map.of("dawn", RaidEnd.DAWN, "cart", RaidEnd.CART_FULL, "half", RaidEnd.HALF_LOST,
                "offline", RaidEnd.OWNER_OFFLINE, "away", RaidEnd.OWNER_AWAY, "stall", RaidEnd.STALL, "timeout", RaidEnd.TIMEOUT,
                "admin", RaidEnd.ADMIN);
        for (Map.Entry<String, RaidEnd> e : ends.entrySet()) {
            RaidEnd normal = RaidPlanner.retreatReason(facts.apply(e.getKey(), false));
            RaidEnd moon = RaidPlanner.retreatReason(facts.apply(e.getKey(), true));
            // Only HALF_LOST and STALL are ignored under the moon. Every other end must be
            // reported unchanged on both kinds of night.
            boolean fights = e.getValue() == RaidEnd.HALF_LOST || e.getValue() == RaidEnd.STALL;
            h.m_246336_(normal == e.getValue() && moon == (fights ? null : e.getValue()),
                    e.getKey() + ": a normal night " + normal + ", the moon " + moon);
        }
        h.m_246336_(RaidPlanner.retreatReason(facts.apply("none", true)) == null
                && RaidPlanner.retreatReason(facts.apply("none", false)) == null,
                "A raid with nothing wrong turned back");
        // With nobody left the raid turns back even under the moon.
        BiFunction<Long, Boolean, RaidPlanner.RaidFacts> nobody = (tod, bloodMoon) -> new RaidPlanner.RaidFacts(tod, false,
                0, -1, false, 0, true, 10, 10, RaidPlanner.OwnerState.HOME, false, 0L, 0L,
                1000L, false, 3600, bloodMoon.booleanValue(), true);
        // With nobody left, HALF_LOST applies on a moon night as on a normal one. At 21800 DAWN is
        // reported instead, so dawn takes precedence over HALF_LOST.
        h.m_246336_(RaidPlanner.retreatReason(nobody.apply(18000L, true)) == RaidEnd.HALF_LOST
                && RaidPlanner.retreatReason(nobody.apply(18000L, false)) == RaidEnd.HALF_LOST
                && RaidPlanner.retreatReason(nobody.apply(21800L, true)) == RaidEnd.DAWN,
                "Nobody left: the moon " + RaidPlanner.retreatReason(nobody.apply(18000L, true))
                        + ", a normal night " + RaidPlanner.retreatReason(nobody.apply(18000L, false))
                        + ", at dawn " + RaidPlanner.retreatReason(nobody.apply(21800L, true)));

        RaidTestKit.moonScale();
        SZConfig.testNestMessages = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            RaidTestKit.Ear owner = RaidTestKit.ear(h, 7, 7);
            RaidTestKit.wall(h, 10, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            Raid r = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, r);
            h.m_246336_(r.moon, "Not a moon raid");
            // With size 9 this marks 6 lost (9 - 9/3) and with 10 it marks 7, so always at least
            // two thirds are gone. On a normal night that is enough to turn back, but a moon raid
            // is expected to keep fighting.
            r.lost = r.size - (r.size / 3);
            int horns = RaidDirector.hornsPlayed;
            String key = "message.zenrovel.raid.repelled";
            BooleanSupplier told = () -> owner.said.stream().anyMatch(c ->
                    c.m_214077_() instanceof TranslatableContents tc && key.equals(tc.m_237508_()));
            // Two thirds lost: under the moon the raid keeps fighting.
            h.m_177425_().m_177559_(400, () -> h.m_246336_(NestManager.bank(level, n).raid == r && r.stage == RaidStage.ASSAULT
                            && RaidDirector.hornsPlayed == horns && !told.getAsBoolean(),
                    "Two thirds lost under the moon, and it turned back: " + r.stage + " " + r.end
                            + ", horns " + (RaidDirector.hornsPlayed - horns))).m_177562_(() -> {
                // Dawn still ends it.
                NestTestKit.time(h, 21800);
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.end == RaidEnd.DAWN && r.stage != RaidStage.ASSAULT,
                        "No retreat at dawn: " + r.stage + " " + r.end);
            }).m_177552_(() -> h.m_246336_(RaidDirector.hornsPlayed == horns + 2,
                    "(the horn's second blast not yet: " + (RaidDirector.hornsPlayed - horns) + ")")).m_177562_(() -> {
                // The defender is told only once the members are clear of the base.
                h.m_246336_(NestManager.bank(level, n).raid != r || RaidDirector.clearOfBase(level, r) || !told.getAsBoolean(),
                        "Told while the members are still at the base: " + owner.said);
                // The members are removed, not killed, so they clear the base and the report to
                // the defender can be checked on the next step.
                for (Mob mob : RaidBodies.live(level, r)) mob.m_146870_();
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(told.getAsBoolean(), "The defender was not told the raid was beaten back: " + owner.said);
                // Only the raid still held by the bank is sent home, so a raid that already ended
                // is not ended twice.
                if (NestManager.bank(level, n).raid == r) RaidDirector.home(level, n);

                // The newest log entry is the raid that just ended. It must be BEATEN with DAWN as
                // its end, not HALF_LOST.
                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                h.m_246336_(last.id() == r.id && last.outcome() == RaidOutcome.BEATEN && last.end() == RaidEnd.DAWN,
                        "Not beaten at dawn: " + last);

                // A moon raid with everyone fallen turns back as HALF_LOST.
                NestTestKit.time(h, 18000);
                Raid empty = RaidTestKit.atCamp(h, n, t);
                RaidTestKit.assault(h, n, empty);
                h.m_246336_(empty.moon, "The second raid is not a moon raid");
                int hornsBefore = RaidDirector.hornsPlayed;
                for (Mob mob : RaidBodies.live(level, empty)) mob.m_6074_();
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(empty.stage == RaidStage.ASSAULT
                                || empty.members.isEmpty() && empty.reserve.isEmpty(),
                        "Not all fallen and it turned back: " + empty.stage + " " + empty.end);
                // Killing the mobs may not empty the raid's lists within one step, so the check
                // above accepts either outcome. These lines move everyone still listed into lost
                // by hand, so the raid truly has nobody left before the next step.
                empty.lost += empty.members.size() + empty.reserve.size();
                empty.members.clear();
                empty.reserve.clear();
                RaidTestKit.step(h, n, level.m_46467_());
                // The single extra horn is the retreat signal for the empty moon raid.
                h.m_246336_(empty.end == RaidEnd.HALF_LOST && empty.stage != RaidStage.ASSAULT
                                && RaidDirector.hornsPlayed == hornsBefore + 1,
                        "A moon raid with nobody left: " + empty.stage + " " + empty.end
                                + ", horns " + (RaidDirector.hornsPlayed - hornsBefore));
                // The empty raid is sent home only if the bank still holds it.
                if (NestManager.bank(level, n).raid == empty) RaidDirector.home(level, n);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_learn", m_177042_ = 100)
    public static void aBloodMoonRaidTeachesButIsNotAvoided(GameTestHelper h) {
        setup(h);
        RaidSettings s = RaidSettings.DEFAULTS;
        NestMemory memory = new NestMemory();
        NestMemory.TargetMemory t = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50L, 40L);
        t.streak = 1;
        Raid moon = finished(0, 3, true);
        moon.moon = true;
        moon.deaths.ranged = 3;
        RaidPlanner.learn(memory, t, moon, RaidOutcome.BEATEN, 50L, RandomSource.m_216335_(3L), s);
        // A beaten moon raid still counts as lost and still teaches its lesson. It leaves streak
        // at 1 and avoidUntil at 40, the values set before the call. With seed 3 and day 50, the
        // next raid falls on day 52 to 54.
        h.m_246336_(memory.nextRaidDay >= 52L
                        && memory.nextRaidDay <= 54L && memory.raidsLost == 1
                        && Lesson.RANGED.in(t.lessons) && t.streak == 1 && t.avoidUntil == 40L,
                "A beaten moon raid: next " + memory.nextRaidDay + ", lost " + memory.raidsLost
                        + ", lessons " + t.lessons + ", streak " + t.streak + ", avoid " + t.avoidUntil);
        // On a normal night a beaten raid makes the nest avoid the target for a while.
        NestMemory normalMemory = new NestMemory();
        NestMemory.TargetMemory normalTarget = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50L, 0L);
        Raid normal = finished(0, 3, true);
        normal.deaths.ranged = 3;
        RaidPlanner.learn(normalMemory, normalTarget, normal, RaidOutcome.BEATEN, 50L, RandomSource.m_216335_(3L), s);
        // On a normal night the same loss moves the streak from 0 to 1 and sets avoidUntil to day
        // 55, five days after the raid day of 50.
        h.m_246336_(normalTarget.streak == 1 && normalTarget.avoidUntil == 55L
                        && Lesson.RANGED.in(normalTarget.lessons) && normalMemory.raidsLost == 1,
                "A beaten raid on a normal night: streak " + normalTarget.streak
                        + ", avoid " + normalTarget.avoidUntil);
        // The switch is honoured: off, the loss is a loss like any other.
        NestMemory.TargetMemory offTarget = new NestMemory.TargetMemory(BlockPos.f_121853_, UUID.randomUUID(), 500, 0, 50L, 0L);
        Raid offMoon = finished(0, 3, true);
        offMoon.moon = true;
        RaidPlanner.learn(new NestMemory(), offTarget, offMoon, RaidOutcome.BEATEN, 50L, RandomSource.m_216335_(3L),
                s.with(b -> b.onBloodMoon = false));
        // With onBloodMoon switched off, the moon flag is ignored and the result matches the
        // normal-night case above.
        h.m_246336_(offTarget.streak == 1 && offTarget.avoidUntil == 55L,
                "onBloodMoon off: streak " + offTarget.streak + ", avoid " + offTarget.avoidUntil);
        // A won moon raid resets the streak and counts the win.
        t.streak = 2;
        Raid won = finished(20, 0, true);
        won.moon = true;
        RaidPlanner.learn(memory, t, won, RaidOutcome.WON, 60L, RandomSource.m_216335_(3L), s);
        h.m_246336_(t.streak == 0 && t.won == 1 && memory.raidsWon == 1,
                "A won moon raid: streak " + t.streak + ", won " + t.won);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_moon_yesterday", m_177042_ = 200)
    public static void aMoonNightEndsYesterdaysRaid(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidOwnersHome = true;
        SZConfig.testRaidCartRebuildNights = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            long day = 10L;
            // This is day 10 at tick 13000 of that day. The raid built below belongs to day 9, so
            // tonight is a new night.
            level.m_8615_(day * 24000L + 13000L);
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)});
            Function<Raid.CartState, Raid> yesterday = state -> {
                // The decision and next raid day are cleared so that building yesterday's raid is
                // not blocked. Afterwards decided is set to day - 1, which leaves tonight
                // undecided and lets the tick plan a new raid.
                n.memory.decided = -1;
                n.memory.nextRaidDay = -1;
                Raid r = RaidTestKit.paperRaid(h, n, t);
                r.day = day - 1;
                r.stage = RaidStage.RETURN;
                r.end = RaidEnd.DAWN;
                r.back = level.m_46467_();
                r.backFrom = r.camp;
                r.addLoad(new ItemStack(Items.f_42415_, 3));
                if (state == Raid.CartState.STRANDED) {
                    r.cart.state = Raid.CartState.STRANDED;
                    r.cart.since = level.m_46467_();
                    r.cart.horse = UUID.randomUUID();
                } else if (state == Raid.CartState.PAPER) {
                    r.cart.state = Raid.CartState.PAPER;
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128359_("id", "zenrovel:cart_horse");
                    r.cart.nbt = nbt;
                }
                n.memory.decided = day - 1;
                RaidTestKit.sync(n, r);
                return r;
            };
            try {
                // A stranded train: yesterday's raid is finished and its train is left stranded on the wagon.
                SZConfig.testRaidMoon = true;
                Raid stranded = yesterday.apply(Raid.CartState.STRANDED);
                // The generation is read before the tick because the stranded entry is matched on
                // both the raid id and this generation.
                long gen = stranded.cart.gen;
                RaidDirector.tick(level, n, level.m_46467_(), false);
                Wagon w = bank.wagon;
                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                h.m_246336_(last.id() == stranded.id && w != null
                                && w.stranded.stream().anyMatch(x -> x[0] == stranded.id && x[1] == gen),
                        "Yesterday's raid with a stranded train was not finished at the moon: " + last
                                + ", stranded " + (w == null ? null : w.stranded.stream().map(Arrays::toString).toList()));
                Raid tonight = bank.raid;
                h.m_246336_(tonight != null && tonight != stranded && tonight.moon && tonight.day == day,
                        "No moon raid tonight after it: " + n.raidWhy);

                RaidDirector.home(level, n);
                // A paper train: its load lands at home, and tonight's moon raid takes the same train.
                Raid paper = yesterday.apply(Raid.CartState.PAPER);
                // The train's tag is kept before the tick so it can be compared with the cart of
                // tonight's raid.
                CompoundTag train = paper.cart.nbt;
                // Diamonds are counted in both the inbox and the wagon load, so the three carried
                // home are found wherever they land.
                int diamonds = inInbox(bank, Items.f_42415_) + stableCount(bank, Items.f_42415_);
                RaidDirector.tick(level, n, level.m_46467_(), false);
                h.m_246336_(n.memory.raidLog.get(n.memory.raidLog.size() - 1).id() == paper.id
                                && inInbox(bank, Items.f_42415_) + stableCount(bank, Items.f_42415_) == diamonds + 3,
                        "Yesterday's raid with a paper train: diamonds "
                                + (inInbox(bank, Items.f_42415_) + stableCount(bank, Items.f_42415_) - diamonds));
                h.m_246336_(bank.raid != null && bank.raid != paper && bank.raid.moon
                                && train.equals(bank.raid.cart.nbt),
                        "No moon raid tonight with the train that came home: "
                                + (bank.raid == null ? n.raidWhy : bank.raid.cart.nbt));
                RaidDirector.home(level, n);
                // The moon is turned off for the next case only, then turned back on before the
                // train-out case.
                SZConfig.testRaidMoon = false;

                // Without the moon yesterday's raid is left as it is.
                Raid noMoon = yesterday.apply(Raid.CartState.PAPER);
                RaidDirector.tick(level, n, level.m_46467_(), false);
                h.m_246336_(bank.raid == noMoon && noMoon.stage == RaidStage.RETURN,
                        "Without the moon yesterday's raid was finished");
                RaidDirector.home(level, n);

                SZConfig.testRaidMoon = true;
                // A train still out on the road: the raid is not finished.
                Raid out = yesterday.apply(Raid.CartState.NONE);
                // The cart is marked PAPER with no tag, then the train is placed in the world. The
                // raid must see it as OUT and leave the raid unfinished.
                out.cart.state = Raid.CartState.PAPER;
                out.cart.nbt = null;
                RaidTestKit.playerAt(h, h.m_177449_(new BlockPos(9, 2, 10)));
                RaidTestKit.trainOut(h, n, out, 9, 7, RaidTestKit.WEST);
                RaidDirector.tick(level, n, level.m_46467_(), false);
                h.m_246336_(bank.raid == out && out.stage == RaidStage.RETURN && out.cart.state == Raid.CartState.OUT,
                        "A train out on the road: " + (bank.raid == out ? out.stage + " " + out.cart.state : "finished"));
                RaidDirector.home(level, n);
            } finally {
                // The finally block resets the time whatever happens, so a failed check does not
                // leave the level on day 10.
                level.m_8615_(18000L);
            }
            h.m_177412_();
        });
    }

    private static int stableCount(NestBank bank, Item item) {
        // With no wagon the count is 0, so callers can add it to the inbox count without a null
        // check.
        return bank.wagon == null ? 0 : bank.wagon.load.stream().filter(e -> e.stack.m_150930_(item)).mapToInt(e -> e.stack.m_41613_()).sum();
    }

    // raids.maxAlive caps how many raid members are out at once; the rest wait as reserves.
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_alive_cap", m_177042_ = 900)
    public static void raidKeepsAtMostMaxAliveOut(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testOutOfSight = 20;
        SZConfig.testRaidCart = false;
        SZConfig.testRaidMaxAlive = 6;
        SZConfig.testNestMaxLive = 2;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // Twelve in reserve, more than the cap lets out.
            reserve(r,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "zenrovel:collector#-", RaidRole.COLLECTOR,
                    "zenrovel:griefer#-", RaidRole.THIEF,
                    "minecraft:zombie#warrior:iron", RaidRole.GUARD,
                    "zenrovel:water_carrier#-", RaidRole.QUENCHER,
                    "minecraft:zombie#miner:iron", RaidRole.BREAKER,
                    "zenrovel:brute#-", RaidRole.BREAKER,
                    "zenrovel:screamer#-", RaidRole.SCOUT,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "minecraft:zombie#normal", RaidRole.FIGHTER,
                    "minecraft:zombie#normal", RaidRole.FIGHTER);
            // Role and kind of each member, in the order they first came out.
            List<String> order = new ArrayList<>();
            Set<UUID> seen = new HashSet<>();
            // The cap the watcher checks against; lowered as the test goes on.
            int[] most = {6};
            h.m_177423_(() -> {
                List<Mob> live = RaidBodies.live(level, r);
                h.m_246336_(live.size() <= most[0], live.size() + " members out, over the cap of " + most[0]);
                // Each member is recorded only the first time it is seen, so the list keeps
                // release order and ignores repeat ticks.
                for (Mob mob : live) if (seen.add(mob.m_20148_())) order.add(roleOf(r, mob)
                            + "/" + EntityType.m_20613_(mob.m_6095_()).m_135815_());
            });
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 6,
                            "(waiting for six: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177544_(40).m_177562_(() -> {
                        // The six released first are expected in this order: the scout, both
                        // breakers (the brute first), the quencher, the guard and the thief.
                        // Fighters and collectors stay behind as reserves.
                        h.m_246336_(order.equals(List.of(
                                        "SCOUT/screamer", "BREAKER/brute", "BREAKER/zombie",
                                        "QUENCHER/water_carrier", "GUARD/zombie", "THIEF/griefer")),
                                "Not the scout, the breakers (the Brute first), the quencher, the guard, the thief: " + order);
                        h.m_246336_(RaidBodies.live(level, r).size() == 6 && r.reserve.size() == 6
                                        && r.reserve.stream().allMatch(k -> k.role() == RaidRole.FIGHTER || k.role() == RaidRole.COLLECTOR)
                                        && RaidDirector.view(n.id, r.id).capped,
                                "The rest are not reserves on paper: " + r.reserve + ", capped "
                                        + RaidDirector.view(n.id, r.id).capped);
                        // nest.maxLiveTotal 4 now caps the raid below raids.maxAlive.
                        SZConfig.testNestMaxLiveTotal = 4;
                        RaidBodies.live(level, r).forEach(LivingEntity::m_6074_);
                        most[0] = 4;
                    }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                            "(waiting for four: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177544_(60).m_177562_(() -> {
                        // Refilling four slots from six reserves leaves two.
                        h.m_246336_(RaidBodies.live(level, r).size() == 4 && r.reserve.size() == 2,
                                "nest.maxLiveTotal 4: " + RaidBodies.live(level, r).size()
                                        + " out, reserve " + r.reserve);
                        // Both limits are changed and everyone is killed, so with raids.maxAlive
                        // at 0 nobody should come back out.
                        SZConfig.testNestMaxLiveTotal = -1;
                        SZConfig.testRaidMaxAlive = 0;
                        RaidBodies.live(level, r).forEach(LivingEntity::m_6074_);
                        most[0] = 0;
                    }).m_177552_(() -> h.m_246336_(n.liveLoaded == 0,
                            "(the nest has not counted its dead yet: " + n.liveLoaded + ")"))
                    // Checked only once the nest has counted its dead.
                    .m_177544_(100).m_177562_(() -> h.m_246336_(
                            RaidBodies.live(level, r).isEmpty() && r.reserve.size() == 2,
                            "raids.maxAlive 0: " + RaidBodies.live(level, r).size()
                                    + " out, reserve " + r.reserve))
                    .m_177543_();
        });
    }

}
