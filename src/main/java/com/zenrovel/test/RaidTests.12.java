package com.zenrovel.test;
import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.entity.Loot;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.ai.RaidGoal;
import com.zenrovel.nest.ai.ToCartGoal;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    /** A raider walking toward a far camp must stay in non-loading mode: no chunk gets loaded on its way. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_walk_chunks", m_177042_ = 400)
    public static void raidWalkersNeverLoadAChunk(GameTestHelper h) {
        setup(h);
        SZConfig.testRaidAnyTime = true;
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            // faultUntil is held at a far-future tick for the whole walk, and the last step sets
            // it back to 0 before any assertion can fail.
            n.faultUntil = 2305843009213693951L;
            r.stage = RaidStage.ASSAULT;
            r.assaultAt = level.m_46467_();
            // the camp lies 200 blocks away, far outside the loaded area
            r.camp = h.m_177449_(new BlockPos(7, 2, 7)).m_7918_(200, 0, 0);
            r.campSet = true;
            RaidTestKit.sync(n, r);
            GrieferZombie griefer = RaidTestKit.member(h, n, r,
                    (GrieferZombie) h.m_177168_((EntityType) ModEntities.GRIEFER.get(), 3, 2, 7), RaidRole.THIEF);
            griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            double fromX = griefer.m_20185_();
            // Both raid walking goals must already be in non-loading mode before the raider takes
            // a step. Checking them here means a failure names the goal instead of showing up
            // later as a stray chunk load.
            for (WrappedGoal g : griefer.f_21345_.m_148105_()) {
                if (g.m_26015_() instanceof ToCartGoal goal) {
                    h.m_246336_(goal.trek().noLoad(), "ToCartGoal walks in the default (loading) mode");
                    continue;
                }
                if (g.m_26015_() instanceof RaidGoal raidGoal) {
                    h.m_246336_(raidGoal.trek().noLoad(), "RaidGoal walks in the default (loading) mode");
                }
            }
            List<String> loads = new ArrayList<>();
            // Only loads in this test's level are recorded, because the listener sits on the
            // global bus and would also see other levels.
            Consumer<ChunkEvent.Load> listener = e -> {
                if (e.getLevel() == level) {
                    loads.add(e.getChunk().m_7697_().toString());
                }
            };
            ChunkPos origin = new ChunkPos(h.m_177449_(BlockPos.f_121853_));
            // This waits until every chunk from -3 to +5 on each axis around the structure origin
            // (a 9 by 9 square) is present. Chunks still arriving for the test batch would
            // otherwise be blamed on the raider.
            h.m_177425_().m_177552_(() -> {
                for (int x = origin.f_45578_ - 3; x <= origin.f_45578_ + 5; x++) {
                    for (int z = origin.f_45579_ - 3; z <= origin.f_45579_ + 5; z++) {
                        h.m_246336_(level.m_7726_().m_7131_(x, z) != null, "(the batch's chunks are still loading)");
                    }
                }
            }).m_177562_(() -> MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ChunkEvent.Load.class,
                    listener))
                    .m_177559_(300,
                    () -> h.m_246336_(NestAccess.entityTicking(level, griefer.m_20183_()),
                    "The walker left the ticking area")).m_177562_(() -> {
                // The listener is unregistered and the fault cleared before asserting, so a failed
                // assertion leaves neither behind on the shared bus or nest.
                MinecraftForge.EVENT_BUS.unregister(listener);
                n.faultUntil = 0L;
                h.m_246336_(loads.isEmpty(), "A chunk was loaded while the raider walked: " + loads);
                // The raider must have moved more than 3 blocks toward the camp and still be
                // running ToCartGoal. Merely standing in a ticking chunk would pass the load
                // check.
                h.m_246336_(griefer.m_20185_() > fromX + 3.0
                        && griefer.f_21345_.m_25386_().anyMatch(wrapped -> wrapped.m_26015_() instanceof ToCartGoal),
                        "The raider did not walk toward its camp: " + (griefer.m_20185_() - fromX) + " blocks, goals "
                        + griefer.f_21345_.m_25386_()
                        .map(wrapped -> wrapped.m_26015_().getClass().getSimpleName()).toList());
            }).m_177543_();
        });
    }

    /** A raiding thief carries its loot to the raid's camp, and going to paper it hands the loot to the raid's Load. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_thief", m_177042_ = 600)
    public static void raidThiefCarriesToTheCampNotHome(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 13);
            RaidTestKit.assault(h, n, r);
            GrieferZombie griefer = RaidTestKit.member(h, n, r,
                    (GrieferZombie) h.m_177168_((EntityType) ModEntities.GRIEFER.get(), 13, 2, 3), RaidRole.THIEF);
            griefer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            // A raider must have no nest to carry loot to; its loot goes to the raid's camp
            // instead.
            h.m_246336_(NestThieves.homeFor(griefer) == null, "A raider would take its loot home to the nest");
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(griefer.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) <= 3.0,
                    "(the thief is not at the camp yet: " + RaidTestKit.rel(h, griefer.m_20183_()) + ")"))
                    .m_177562_(() -> {
                // Order matters here. First the raid is stopped, then the owner is moved 40 blocks
                // away, past the out-of-sight distance of 20, and only then one step is taken.
                // That step sends the thief to paper.
                RaidDirector.stop(level, n);
                owner.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_() - 40.0);
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(level.m_8791_(griefer.m_20148_()) == null, "The thief is still in the world");
                // The diamond has to be both in the load and counted in taken at no less than its
                // own loot value.
                h.m_246336_(r.load.stream().anyMatch(stack -> stack.m_150930_(Items.f_42415_))
                        && r.taken >= Loot.value(new ItemStack(Items.f_42415_)),
                        "The diamond is not in the raid's Load: " + r.load + ", taken " + r.taken);
                // The sleeper's hands must be empty, so the diamond exists only in the raid's
                // load.
                NestBank.Sleeper s = sleeper(NestManager.bank(level, n), griefer.m_20148_());
                ListTag hands = s.nbt.m_128437_("HandItems", 10);
                h.m_246336_(hands.stream().allMatch(tag -> ItemStack.m_41712_((CompoundTag) tag).m_41619_()),
                        "The thief's sleeper holds its loot: " + hands);
            }).m_177543_();
        });
    }

    /** Raiders out of the owner's sight go to paper with the raid, and come out again at the camp when he is back. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_paper", m_177042_ = 600)
    public static void raidersOutOfSightGoToPaper(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // The stone wall at x 7 stands between the owner at x 3 and the camp, so line of sight
            // plays no part in which side is seen.
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            BlockPos home = owner.m_20183_();
            // This one-element array lets the lambdas below record the tick of the owner's return.
            long[] back = {0L};
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                    "(waiting for the party: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177562_(() -> owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5))
                    .m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).isEmpty(), "(not all on paper yet)"))
                    .m_177562_(() -> {
                List<NestBank.Sleeper> paper = RaidTestKit.members(level, n, r.id);
                // On paper, every member must keep the raider job, be due exactly at the raid's
                // hold, and have no burrow (-1).
                h.m_246336_(paper.size() == 4 && paper.stream()
                        .allMatch(s -> s.job == Job.RAIDER && s.availableAt == r.hold && s.burrow == -1),
                        "The members are not on paper with the raid: "
                        + paper.stream().map(s -> s.job + " due " + s.availableAt).toList() + " (hold "
                        + r.hold + ")");
                // Paper must not go through the nest's bank queue, and no raider may be banked
                // with raid 0.
                h.m_246336_(NestPopulation.queuedBanks() == 0
                        && bank(level, n).sleepers.stream().noneMatch(s -> s.raid == 0 && s.job == Job.RAIDER),
                        "Rule U banked a raider home");
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                    "(not all out again: " + RaidBodies.live(level, r).size() + ")")).m_177562_(() -> {
                h.m_246336_(RaidBodies.live(level, r).stream()
                        .allMatch(m -> m.m_20182_().m_82554_(Vec3.m_82539_(r.camp)) < 8.0),
                        "They did not come out again at the camp");
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).isEmpty(), "(not all on paper again)"))
                    .m_177562_(() -> {
                // The assault starts before the owner returns, so the party comes back into an
                // assault rather than a camp.
                RaidTestKit.assault(h, n, r);
                owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
                back[0] = level.m_46467_();
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4,
                    "(not all out in the assault: " + RaidBodies.live(level, r).size() + ")"))
                    .m_177562_(() -> h.m_246336_(level.m_46467_() - back[0] <= 60L,
                    "The party came out in the assault one by one: " + (level.m_46467_() - back[0]) + " ticks for 4"))
                    .m_177543_();
        });
    }

    private static NestBank bank(ServerLevel level, Nest n) {
        return NestManager.bank(level, n);
    }

    /** A member loaded from disk stays in a running raid; once the raid is over it is let go and sent home. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_disk", m_177042_ = 100)
    public static void raidersLoadedFromDiskStayInTheirRaid(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 11, 11);
            Zombie member = RaidTestKit.member(h, n, r, (Zombie) h.m_177168_(EntityType.f_20501_, 10, 2, 10),
                    RaidRole.FIGHTER);
            ZombieMind mind = ZombieMind.get(member);
            int queued = NestPopulation.queuedBanks();
            // The true argument is the loaded-from-disk case. While the raid runs, nothing is
            // queued and the link stays in the RAID phase.
            NestPopulation.onJoin(level, member, mind, true);
            h.m_246336_(NestPopulation.queuedBanks() == queued && mind.home != null && mind.home.raid == r.id
                    && mind.home.phase == NestLink.Phase.RAID,
                    "A member loaded from disk was not kept in its raid: queued "
                    + (NestPopulation.queuedBanks() - queued) + ", "
                    + (mind.home != null ? mind.home.phase + " raid " + mind.home.raid : "no link"));
            RaidDirector.home(level, n);
            NestPopulation.onJoin(level, member, mind, true);
            // Once the raid has ended, the same join queues exactly one bank. It also rewrites the
            // link stored on the entity's own tag, not only the mind.
            h.m_246336_(NestPopulation.queuedBanks() == queued + 1 && mind.home != null && mind.home.raid == 0
                    && mind.home.job == Job.FORAGER && NestLink.read(NestLink.tag(member)).raid == 0,
                    "A member of a finished raid was not let go and sent home");
            long now = level.m_46467_();
            h.m_177425_().m_177552_(() -> h.m_246336_(level.m_8791_(member.m_20148_()) == null, "(not banked yet)"))
                    .m_177562_(() -> {
                NestBank.Sleeper s = sleeper(NestManager.bank(level, n), member.m_20148_());
                // A due time after now means the member travels home rather than being available
                // at once.
                h.m_246336_(s.raid == 0 && s.job == Job.FORAGER && s.availableAt > now,
                        "Not home as a traveller: " + s.job + " raid " + s.raid + " due " + (s.availableAt - now));
            }).m_177543_();
        });
    }

    /** Each way a raid turns back: half the party lost, dawn, a stall, no cart, and the owner away past the grace. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_retreat", m_177042_ = 600)
    public static void raidRetreatTriggers(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            GameProfile profile = owner.m_36316_();
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            // For each ending this checks the stage and the end reason. It then steps 40 ticks
            // past the later of now and the raid's since tick, expecting exactly one more horn.
            // Finally home clears the raid, so the next case starts with no raid running.
            BiConsumer<Raid, RaidEnd> retreated = (r, why) -> {
                int hornsBefore = RaidDirector.hornsPlayed;
                h.m_246336_((r.stage == RaidStage.RETREAT || r.stage == RaidStage.RETURN) && r.end == why,
                        "Not a retreat by " + why + ": " + r.stage + " " + r.end);
                RaidTestKit.step(h, n, Math.max(level.m_46467_(), r.since) + 40L);
                h.m_246336_(RaidDirector.hornsPlayed == hornsBefore + 1,
                        why + ": not two blasts (" + RaidDirector.hornsPlayed + ")");
                RaidDirector.home(level, n);
            };
            SZConfig.testNestMaxLive = 0;
            SZConfig.testRaidMaxAlive = 0;
            Raid lost = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, lost);
            int horns = RaidDirector.hornsPlayed;
            // (size + 1) / 2 rounds up: a party of 4 needs 2 lost, and a party of 5 needs 3.
            lost.lost = (lost.size + 1) / 2;
            RaidTestKit.step(h, n, level.m_46467_());
            // The first horn sounds on the very step that detects the loss, before the helper's
            // second horn.
            h.m_246336_(RaidDirector.hornsPlayed == horns + 1, "No horn");
            retreated.accept(lost, RaidEnd.HALF_LOST);
            Raid dawn = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, dawn);
            // The time is moved to 21800 for one step, then back to 18000, so the later cases do
            // not also end at dawn.
            NestTestKit.time(h, 21800L);
            RaidTestKit.step(h, n, level.m_46467_());
            NestTestKit.time(h, 18000L);
            retreated.accept(dawn, RaidEnd.DAWN);
            // With a stall of 100 ticks, 99 ticks after the assault is still an assault, and 100
            // ticks ends it.
            SZConfig.testRaidStall = 100;
            Raid stall = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, stall);
            RaidTestKit.step(h, n, level.m_46467_() + 99L);
            h.m_246336_(stall.stage == RaidStage.ASSAULT, "Stalled too early");
            RaidTestKit.step(h, n, level.m_46467_() + 100L);
            retreated.accept(stall, RaidEnd.STALL);
            // The stall override is set back to -1 so it cannot end the cases that follow.
            SZConfig.testRaidStall = -1;
            Raid noCart = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.assault(h, n, noCart);
            // With no cart, losing half the party still ends the raid as HALF_LOST.
            noCart.cart.state = Raid.CartState.NONE;
            noCart.lost = (noCart.size + 1) / 2;
            RaidTestKit.step(h, n, level.m_46467_());
            retreated.accept(noCart, RaidEnd.HALF_LOST);
            // The live limits are set back to -1 so the away case can bring members out as bodies.
            SZConfig.testNestMaxLive = -1;
            SZConfig.testRaidMaxAlive = -1;
            Raid away = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.holdCamp(away);
            // This one-element array holds the player moved to the Nether so the lambda can set
            // it.
            ServerPlayer[] nether = new ServerPlayer[1];
            Set<UUID> out = new HashSet<>();
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(RaidBodies.live(level, away).size() >= 2, "(waiting for the party)"))
                    .m_177562_(() -> {
                RaidBodies.live(level, away).forEach(m -> out.add(m.m_20148_()));
                RaidTestKit.assault(h, n, away);
                nether[0] = RaidTestKit.toNether(h, owner);
                RaidTestKit.step(h, n, level.m_46467_());
                // The owner being away does not end the raid on the same step, nor at 199 ticks;
                // it ends at 200 ticks as OWNER_AWAY.
                h.m_246336_(away.stage == RaidStage.ASSAULT, "Turned back at once with him only away: " + away.end);
                RaidTestKit.step(h, n, level.m_46467_() + 199L);
                h.m_246336_(away.stage == RaidStage.ASSAULT, "Turned back before the grace was over: " + away.end);
                RaidTestKit.step(h, n, level.m_46467_() + 200L);
                h.m_246336_((away.stage == RaidStage.RETREAT || away.stage == RaidStage.RETURN)
                        && away.end == RaidEnd.OWNER_AWAY, "Not OWNER_AWAY: " + away.stage + " " + away.end);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, away).isEmpty(),
                    "(the members are not all on paper yet)")).m_177562_(() -> {
                NestBank bank = NestManager.bank(level, n);
                // Every member that was out before the assault must be a sleeper in the bank
                // again.
                h.m_246336_(out.stream().allMatch(u -> bank.sleepers.stream().anyMatch(s -> s.uuid.equals(u))),
                        "A member that was out is not asleep again: " + out.size() + " out, "
                        + NestTestKit.describe(h, n));
                RaidDirector.home(level, n);
                // The owner is rejoined at 3, 7 using the profile saved before he left for the
                // Nether.
                RaidTestKit.rejoin(h, profile, 3, 7);
            }).m_177543_();
        });
    }

    /** Members of a stopped raid come home as travellers with their old jobs, due after the walk from the camp. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_home", m_177042_ = 100)
    public static void raidersComeHomeAsTravellers(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            GrieferZombie g = (GrieferZombie) h.m_177168_((EntityType) ModEntities.GRIEFER.get(), 9, 2, 7);
            NestPopulation.link(level, n, g, Job.THIEF, true);
            // The Griefer is banked with -1 so it becomes a sleeper that the raid can draw on.
            h.m_246336_(NestPopulation.bank(level, n, g, -1, level.m_46467_()), "The Griefer could not be banked");
            NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // n.virtual is copied before the raid so the kinds it reserves can be compared once
            // they are back.
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            RaidTestKit.assault(h, n, r);
            List<UUID> members = r.members.stream().map(Raid.Member::uuid).toList();
            h.m_246336_(members.size() == 2, "The sleepers did not go: " + r.members);
            RaidDirector.stop(level, n);
            // jobsDirty is cleared after the stop, so only the step below can set it again.
            n.jobsDirty = false;
            long now = level.m_46467_();
            RaidTestKit.step(h, n, now);
            // 16 ticks per block from camp to nest, at most one day
            long walk = Math.min(24000L, Math.round(flat(r.camp, r.from) * 16.0));
            for (UUID m : members) {
                NestBank.Sleeper s = sleeper(bank, m);
                // A Griefer goes home as a thief, and any other kind goes home as a forager.
                Job home = s.kind.startsWith("zenrovel:griefer") ? Job.THIEF : Job.FORAGER;
                h.m_246336_(s.raid == 0 && s.job == home && Math.abs(s.availableAt - (now + walk)) <= 1L
                        && s.availableAt - now <= 24000L,
                        "A member is not home as a traveller: " + s.kind + " " + s.job + " raid " + s.raid + " due "
                        + (s.availableAt - now) + " (" + walk + ")");
            }
            h.m_246336_(n.jobsDirty && n.virtual.equals(virtual),
                    "The jobs are not handed out again, or a reserved kind is not back: " + n.virtual);
            // Every check in this test runs at once, so it succeeds right away without waiting on
            // a sequence.
            h.m_177412_();
        });
    }
}
