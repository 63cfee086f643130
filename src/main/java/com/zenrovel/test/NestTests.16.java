package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.ai.NestWorkGoal;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.plan.RoomType;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class NestTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_add_cold", m_177042_ = 100)
    public static void nestAddWaitsInReserveAndKeepsToTheCap(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            // COLD sends every added resident to the reserve, so none are spawned where they could
            // be counted or seen.
            NestTestKit.forceTemp(n, NestTemp.COLD); // cold: everybody queues in the reserve
            int max = SZConfig.NEST_MAX_RESIDENTS.get();

            // Five by hand: they wait in reserve
            NestTestKit.CommandRun five = NestTestKit.command(h, "zenrovel nest add " + n.id + " 5");
            h.m_246336_(five.result() == 5 && n.virtualTotal() == 5
                    && five.has("zenrovel.command.nest.add.away")
                    && !five.has("zenrovel.command.nest.add.over_cap"),
                    "5 new residents should wait in reserve: " + five + " " + n.virtual);
            // Nobody comes out of a nest nobody is near
            h.m_246336_(NestTestKit.live(h, n).isEmpty(), "Somebody came out of a nest nobody is near");
            // And on paper they dig with the rest
            h.m_246336_(NestSim.points(n, SimEnv.of(level)) > 0.0,
                    "The residents in reserve do not dig on paper");

            // 64 more: the cap holds, and the rest are said to be over it
            NestTestKit.CommandRun many = NestTestKit.command(h, "zenrovel nest add " + n.id + " 64");
            // 5 residents are already there, so 64 more fill only max - 5 places and the rest are
            // reported as over the cap.
            h.m_246336_(many.result() == max - 5
                    && many.has("zenrovel.command.nest.add.room")
                    && many.has("zenrovel.command.nest.add.over_cap")
                    && NestManager.population(level, n) == max,
                    "nest add 64 should fill the nest up to maxResidents (" + max + "): " + many
                            + ", population " + NestManager.population(level, n));

            // A full nest and an unknown kind are both said
            NestTestKit.CommandRun full = NestTestKit.command(h, "zenrovel nest add " + n.id + " 1");
            h.m_246336_(full.result() == 0 && full.has("zenrovel.command.nest.add.full")
                    && NestManager.population(level, n) == max,
                    "A full nest took one more: " + full);
            NestTestKit.CommandRun dragon = NestTestKit.command(h, "zenrovel nest add " + n.id + " 1 dragon");
            h.m_246336_(dragon.result() == 0 && dragon.has("zenrovel.command.nest.add.kind"),
                    "An unknown kind was not refused: " + dragon);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_revive", m_177042_ = 60)
    public static void nestAddRevivesANestThatDiedOut(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            NestTestKit.stoneSite(h);
            Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
            NestTestKit.forceTemp(n, NestTemp.COLD);
            // The reserve is emptied so the nest dies out with no residents; the bank entry added
            // next is the only thing it still holds.
            n.virtual.clear();
            // Something in the bank's inbox before the nest dies out
            NestBank bank = NestManager.bank(level, n);
            bank.inbox.add(new NestBank.InboxEntry(new ItemStack(Items.f_42583_, 3), level.m_46467_()));
            NestManager.dissolve(level, n);
            int id = n.id;

            // Nest info tells it died out, and nest wake refuses it
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + id)
                    .has("zenrovel.nest.state.dissolved"),
                    "nest info does not say that the nest died out");
            NestTestKit.CommandRun wake = NestTestKit.command(h, "zenrovel nest wake " + id);
            h.m_246336_(wake.has("zenrovel.command.nest.dissolved"),
                    "nest wake did not refuse a nest that died out");

            // A save without FoundersBack loads dissolved with no returns used
            CompoundTag saved = n.save();
            saved.m_128473_("FoundersBack");
            Nest old = Nest.load(saved);
            h.m_246336_(old.dissolved && old.foundersBack == 0,
                    "A 1.8.0 nest did not load dissolved with its founders' returns left");

            // Clocks three days old, then nest add 2 brings it back
            n.lastSim = level.m_46467_() - 72000;
            n.lastDay = level.m_46468_() / 24000 - 3;
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest add " + id
                    + " 2 digger");
            long today = level.m_46468_() / 24000;
            long g = level.m_46467_();
            h.m_246336_(run.result() == 2 && run.has("zenrovel.command.nest.add.revived")
                    && run.has("zenrovel.command.nest.add.done"),
                    "nest add did not bring the nest back: " + run);
            h.m_246336_(!n.dissolved && !n.letGo && NestManager.nestAt(level, n.gate()) == n,
                    "The nest is not alive and back in the index");
            // The clocks must equal the game time and day of the revive itself; with the old
            // clocks kept, the next advance would run the three dead days.
            h.m_246336_(NestManager.population(level, n) == 2
                            && n.lastDay == today && n.lastSim == g,
                    "The nest should have 2 residents and its clocks from now: "
                            + NestManager.population(level, n) + ", day " + n.lastDay + " of "
                            + today + ", last worked " + (g - n.lastSim) + " ticks ago");
            // The clock is current: the days it was dead do not make it dig
            int planned = n.planned;
            // With the clocks current, an advance at the same moment has no time to work through,
            // so the planned count must not change.
            NestSim.advance(n, NestTestKit.quietEnv(h));
            h.m_246336_(n.planned == planned,
                    "The nest brought back dug the days it was dead at once: "
                            + (n.planned - planned) + " ops");
            // Nest info tells a young nest's founders' returns
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + id)
                    .has("message.zenrovel.nest.info.founders"),
                    "nest info does not tell a young nest's founders' returns");
            // And once none are left, nest info says so instead
            n.foundersBack = 2;
            NestTestKit.CommandRun noneLeft = NestTestKit.command(h, "zenrovel nest info " + id);
            h.m_246336_(noneLeft.has("message.zenrovel.nest.info.founders.none")
                    && !noneLeft.has("message.zenrovel.nest.info.founders"),
                    "nest info should say that no founders are left to come back: " + noneLeft);
            n.foundersBack = 0;
            // It survives the next dawn
            NestSim.advance(n, NestTestKit.quietEnv(h).at(g + 24000L, (today + 1) * 24000L + 1000L));
            h.m_246336_(!n.dissolved && n.isAlive(),
                    "The nest brought back died out again at the next dawn");

            // Later: the revived nest stays in the data, a nest that died out empty is removed,
            // and nest add on it is refused
            int[] gone = {-1};
            // The dissolve of an empty nest is checked on later ticks, and the command after that;
            // the steps of the sequence run in order.
            h.m_177425_().m_177544_(20).m_177562_(() -> {
                h.m_246336_(NestManager.byId(level, id) == n,
                        "The nest brought back was taken out of the data");
                Nest empty = NestManager.found(level,
                        NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 2000),
                                Direction.NORTH, 8), FoundReason.TEST);
                gone[0] = empty.id;
                NestManager.dissolve(level, empty);
            }).m_177552_(() -> h.m_246336_(NestManager.byId(level, gone[0]) == null,
                    "A nest that died out empty is still in the data"))
              .m_177562_(() -> {
                NestTestKit.CommandRun none = NestTestKit.command(h, "zenrovel nest add " + gone[0] + " 1");
                h.m_246336_(none.result() == 0 && none.has("zenrovel.command.nest.add.unknown"),
                        "nest add on a nest that is gone: " + none);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_entry", m_177042_ = 120)
    public static void aNestWithoutBurrowsLetsItsResidentsOutAtItsGate(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.miniUpTo(h, RoomType.GATE_HALL);
            NestTestKit.watcher(h, 2, 13);
            NestLayout layout = NestManager.layout(n);
            h.m_277053_(NestPopulation.anyBurrowBuilt(n, layout),
                    "The young nest should have no burrow built yet");
            BlockPos outside = layout.anchors().gateOutside;
            BlockPos inside = layout.anchors().gateInside;

            // One resident in reserve; note where and who comes out first
            n.virtual.put("minecraft:zombie#normal", 1);
            Vec3[] first = {null};
            UUID[] firstId = {null};
            // The watcher stores only the first resident seen, and its place and id. Once first[0]
            // is set, later ticks skip the search.
            h.m_177423_(() -> {
                List<Mob> up = first[0] == null ? NestTestKit.residents(level, n) : List.of();
                if (!up.isEmpty()) { first[0] = up.get(0).m_20182_(); firstId[0] = up.get(0).m_20148_(); }
            });
            h.m_177425_().m_177552_(() -> h.m_246336_(first[0] != null,
                    "Nobody came out of the nest with no burrow at night"
                            + NestTestKit.describe(h, n)))
                    .m_177562_(() -> {
                h.m_246336_(atGate(first[0], outside, inside),
                        "The resident did not come out at the gate but at "
                                + BlockPos.m_274446_(first[0]).m_121996_(h.m_177449_(BlockPos.f_121853_))
                                .m_123344_());
                // A resident added by command comes out at the gate too
                NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest add " + n.id + " 1 digger_stone");
                List<Mob> up = NestTestKit.residents(level, n);
                // The new resident is the one whose id differs from the first resident's.
                Mob added = up.stream().filter(m -> !m.m_20148_().equals(firstId[0])).findFirst().orElse(null);
                h.m_246336_(run.result() == 1 && up.size() == 2 && added != null,
                        "nest add brought nobody out at the gate: " + run + NestTestKit.describe(h, n));
                h.m_246336_(atGate(added.m_20182_(), outside, inside),
                        "The new resident did not come out at the gate but at "
                                + added.m_20183_().m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_());
                // The residents are removed so they do not stay in the arena after the test.
                up.forEach(Entity::m_146870_);
            }).m_177543_();
        });
    }

    /** Within 2.5 blocks of either end of the gate. */
    private static boolean atGate(Vec3 pos, BlockPos outside, BlockPos inside) {
        // 2.5 blocks is measured from the block centre of either end of the gate.
        return pos.m_82554_(Vec3.m_82539_(outside)) <= 2.5 || pos.m_82554_(Vec3.m_82539_(inside)) <= 2.5;
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_cmd_adopt", m_177042_ = 400)
    public static void nestAdoptTakesZombiesInAndSaysWhoNot(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.watcher(h, 2, 13);
            // A plain zombie in a helmet, a named one, a drowned, a skeleton, and one that
            // already lives here
            Zombie plain = h.m_177168_(EntityType.f_20501_, 2, 2, 3);
            plain.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            Zombie named = h.m_177168_(EntityType.f_20501_, 2, 2, 5);
            named.m_6593_(Component.m_237113_("Bob"));
            Drowned drowned = h.m_177168_(EntityType.f_20562_, 2, 2, 9);
            Mob skeleton = h.m_177168_(EntityType.f_20524_, 2, 2, 11);
            Zombie resident = NestTestKit.resident(h, n, 9, 7, null, Job.FORAGER);

            List<Mob> all = List.of(plain, named, drowned, skeleton, resident);
            all.forEach(m -> m.m_20049_("sz_adopt"));
            NestTestKit.CommandRun run = NestTestKit.command(h, "zenrovel nest adopt " + n.id + " @e[tag=sz_adopt]");
            // Only the plain one: everybody else is said
            h.m_246336_(run.result() == 1 && run.has("zenrovel.command.nest.adopt.done"),
                    "nest adopt should take the plain zombie only: " + run);
            // Each refused zombie must be reported with its own reason key.
            for (String reason : List.of("named", "drowned", "not_smart", "here"))
                h.m_246336_(run.has("zenrovel.command.nest.adopt.reason." + reason),
                        "nest adopt did not say who was not taken for " + reason + ": " + run);
            NestLink link = NestTestKit.link(plain);
            h.m_246336_(link != null && link.job == Job.RECRUIT && link.phase == NestLink.Phase.JOINING
                            && !link.admitted,
                    "The adopted zombie is not a recruit walking in: "
                            + (link != null ? link.job + "/" + link.phase + " " + link.admitted : null));
            // Adopting counts in the nest's recruit total but leaves tonight's quota untouched.
            h.m_246336_(n.stats.recruits == 1 && n.tonight.recruits == 0,
                    "An adopted zombie should count as a recruit, not against tonight's quota: "
                            + n.stats.recruits + " / " + n.tonight.recruits);
            h.m_246336_(NestLink.tag(named) == null && NestLink.tag(drowned) == null && NestLink.tag(skeleton) == null,
                    "Somebody refused was linked");

            // The walk in: it is admitted inside the gate with a job of its own
            h.m_177361_(() -> {
                NestLink l = NestTestKit.link(plain);
                h.m_246336_(l != null && l.admitted && l.job != Job.RECRUIT && l.inside,
                        "The adopted zombie was not admitted inside the gate"
                                + NestTestKit.describe(h, n));
                // All spawned mobs are removed once the last check has run.
                all.forEach(Entity::m_146870_);
            });
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_founding_recruit", m_177042_ = 100)
    public static void aFoundingNestTakesRecruitsToo(GameTestHelper h) {
        setup(h);
        whenLoaded(h, () -> {
            // Recruiting always succeeds in this test
            SZConfig.testRecruitChance = 1.0;
            ServerLevel level = h.m_177100_();
            // Built up to the burrows: still founding, without a heart
            Nest n = NestTestKit.miniUpTo(h, RoomType.BURROWS);
            BlockPos gate = n.gate();
            h.m_246336_(n.state == NestState.FOUNDING,
                    "The young nest should have no heart yet: " + n.state);
            Zombie first = h.m_177168_(EntityType.f_20501_, 2, 2, 7);
            first.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
            // The spawn point is 60 blocks west of the gate; the same offset is used after the
            // dissolve, so only the nest's state differs.
            boolean joined = NestRecruiting.considerNatural(level, first, MobSpawnType.NATURAL,
                    gate.m_7918_(-60, 0, 0));
            h.m_246336_(joined, "A natural zombie did not join a young nest");
            NestLink link = NestTestKit.link(first);
            h.m_246336_(link != null && link.job == Job.RECRUIT && n.state == NestState.FOUNDING,
                    "The young nest's recruit is not joining: "
                            + (link != null ? link.job : null) + " " + n.state);
            // A nest that died out takes no recruits
            NestManager.dissolve(level, n);
            Zombie second = h.m_177168_(EntityType.f_20501_, 2, 2, 9);
            h.m_277053_(NestRecruiting.considerNatural(level, second, MobSpawnType.NATURAL,
                            gate.m_7918_(-60, 0, 0)),
                    "A zombie joined a nest that died out");
            h.m_246336_(NestLink.tag(second) == null, "A zombie was tagged for a nest that died out");
            level.m_45976_(Zombie.class, AABB.m_82321_(NestTestKit.arena(h)))
                    .forEach(Entity::m_146870_);
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_founders_back", m_177042_ = 20)
    public static void anEmptyFoundingNestGetsItsFoundersBackTwice(GameTestHelper h) {
        setup(h);
        // The days are simulated by direct calls, so this test needs no wait for loading or ticks.
        ServerLevel level = h.m_177100_(); // nothing here waits for ticks: the days are simulated
        SimEnv env = NestTestKit.quietEnv(h);
        long day = level.m_46468_() / 24000L;
        long t = level.m_46467_();
        int ruins = NestManager.data(level).ruins.size();
        // Far from the arena, so no other nest is near
        BlockPos far = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(0, 0, 2000);
        Nest n = NestManager.found(level, NestTestKit.dataPlan(far, Direction.NORTH, 8), FoundReason.TEST);
        n.virtual.clear(); // no residents

        // The first empty dawn brings back a digger and a miner
        n.lastDay = day;
        n.lastSim = t;
        // Each advance goes one day further and 1000 ticks past that day's start, so each call
        // runs exactly one dawn.
        NestSim.advance(n, env.at(t + 24000L, (day + 1L) * 24000L + 1000L));
        int diggers = 0, miners = 0;
        // Resident keys hold the job after '#', so the counts are summed by substring.
        for (Object2IntMap.Entry<String> e : n.virtual.object2IntEntrySet()) {
            diggers += e.getKey().contains("#digger") ? e.getIntValue() : 0;
            miners += e.getKey().contains("#miner") ? e.getIntValue() : 0;
        }
        h.m_246336_(!n.dissolved && n.foundersBack == 1 && NestManager.population(level, n) == 2
                        && diggers == 1 && miners == 1,
                "The first empty dawn should bring a digger and a miner back: dissolved "
                        + n.dissolved + ", returns " + n.foundersBack + ", " + n.virtual);

        // The second empty dawn brings two founders back again
        n.virtual.clear();
        NestSim.advance(n, env.at(t + 48000L, (day + 2L) * 24000L + 1000L));
        h.m_246336_(!n.dissolved && n.foundersBack == 2 && NestManager.population(level, n) == 2,
                "The second empty dawn should bring two founders back: dissolved "
                        + n.dissolved + ", returns " + n.foundersBack + ", " + n.virtual);

        // The third empty dawn ends the nest quietly, with no ruin left behind
        n.virtual.clear();
        NestSim.advance(n, env.at(t + 72000L, (day + 3L) * 24000L + 1000L));
        // A nest that dies out while still FOUNDING must leave the ruin count as it was before the
        // test.
        h.m_246336_(n.dissolved && n.state == NestState.FOUNDING && NestManager.data(level).ruins.size() == ruins,
                "The third empty dawn should end the nest quietly (no ruin): dissolved "
                        + n.dissolved + ", " + n.state);

        // With a night's recruit, the founders and the recruit make three
        Nest other = NestManager.found(level, NestTestKit.dataPlan(far.m_7918_(0, 0, 1000), Direction.NORTH, 8), FoundReason.TEST);
        other.virtual.clear();
        other.lastDay = day;
        other.lastSim = t;
        // One night's recruit on top of the two founders gives the population of 3 checked below.
        NestSim.advance(other, env.withNights(1, 0, false).at(t + 24000L, (day + 1L) * 24000L + 1000L));
        h.m_246336_(!other.dissolved && other.foundersBack == 1 && NestManager.population(level, other) == 3,
                "The founders and the night's recruit should make 3: " + other.virtual);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_nest_work_speed", m_177042_ = 20)
    public static void workSpeedSpeedsUpTheWork(GameTestHelper h) {
        setup(h);
        SZConfig.testRoles = true;
        ServerLevel level = h.m_177100_();
        // The test reads the configured default, not any override, so a change to the default
        // shows up here.
        h.m_246336_(SZConfig.NEST_WORK_SPEED.getDefault() == 1.5,
                "workSpeed should be 1.5 by default: " + SZConfig.NEST_WORK_SPEED.getDefault());
        try {
            // Digging stone: workSpeed 2 digs twice as fast as 1
            BlockPos cell = h.m_177449_(new BlockPos(7, 1, 7));
            BlockState stone = Blocks.f_50069_.m_49966_();
            Zombie miner = EntityType.f_20501_.m_20615_(level);
            miner.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
            // The override replaces the configured work speed; the same miner, block and position
            // are used for both readings, so their ratio shows the speed alone.
            SZConfig.testNestWorkSpeed = 1.0;
            float slow = NestWorkGoal.progressPerTick(miner, level, cell, stone);
            SZConfig.testNestWorkSpeed = 2.0;
            float fast = NestWorkGoal.progressPerTick(miner, level, cell, stone);
            h.m_246336_(slow > 0.0f && Math.abs(fast / slow - 2.0f) <= 0.01f,
                    "workSpeed 2 should dig twice as fast as 1: " + slow + " -> " + fast);
            // Placing a block: at 1.5 a block goes in every 10 ticks
            SZConfig.testNestWorkSpeed = 1.5;
            // At 1.5 one block goes in every 10 ticks; this pins the work speed to a fixed place
            // interval.
            h.m_246336_(NestWorkGoal.placeTicks(miner) == 10,
                    "At workSpeed 1.5 a block should go in every 10 ticks, not " + NestWorkGoal.placeTicks(miner));
            // And on paper the same: two simulated days dig twice as many ops at 2.0 as at 1.0
            double[] speeds = {1.0, 2.0};
            int[] dug = new int[2];
            for (int i = 0; i < 2; i++) {
                SZConfig.testNestWorkSpeed = speeds[i];
                Nest n = new Nest(9100 + i, NestTestKit.dataPlan(h.m_177449_(new BlockPos(7, 2, 7)), Direction.EAST, 24));
                // Stage ends far beyond any op count, so neither run stops at a stage boundary and
                // the two dig counts can be compared.
                n.stageEnd = new int[]{1_000_000, 2_000_000, 3_000_000, 4_000_000};
                n.virtual.put("minecraft:zombie#miner:iron", 2);
                NestBank bank = new NestBank();
                SimEnv env = SimEnv.of(level).withNights(0, 0, false).withBanks(nest -> bank);
                // Fixed clocks rather than the level's clocks make both runs simulate the same
                // span from the same start, so only the work speed differs.
                long g = 5_000_000L;
                long day = 100;
                n.lastSim = g;
                n.lastDay = day;
                n.founded = day;
                NestSim.advance(n, env.at(g, day * 24000L + 6000L));
                NestSim.advance(n, env.at(g + 24000L, (day + 1) * 24000L + 6000L)); // a second day
                dug[i] = n.planned;
            }
            // Allows one op of rounding, since an op only counts once it is whole: 2 * 37 must
            // come within 1 of the fast run's count.
            h.m_246336_(dug[0] > 0 && Math.abs(dug[1] - 2 * dug[0]) <= 1,
                    "workSpeed 2 should dig twice the ops of 1 on paper: " + Arrays.toString(dug));
        } finally {
            // The finally block puts the override back to -1 even when a check throws, so later
            // tests never run at a work speed set here.
            SZConfig.testNestWorkSpeed = -1.0;
        }
        h.m_177412_();
    }
}
