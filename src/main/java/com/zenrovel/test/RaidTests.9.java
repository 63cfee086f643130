package com.zenrovel.test;
import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.build.LayoutCache;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.raid.RaidSettings;
import com.zenrovel.nest.raid.RaidSpots;
import com.zenrovel.nest.raid.RaidStage;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the raid side of nests; each test builds its own nest and raid in the "arena"
 * template and fails through assertions on the helper.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    // a server start clears the raids' state; the view is rebuilt from the raid record, and
    // a raider whose raid has no view is adopted back into it
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_lifecycle", m_177042_ = 100)
    public static void raidStateResetsWithTheServer(GameTestHelper h) {
        setup(h);
        paper();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);

            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            GameProfile profile = owner.m_36316_();
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            Raid r = RaidDirector.check(level, n, level.m_46467_());
            h.m_246336_(r != null && RaidDirector.view(n.id, r.id) != null
                    && RaidDirector.active() == 1, "No raid out, or no view of it");

            // Setting the flag by hand checks that a server start clears it and does not only
            // leave it at its default.
            RaidDirector.stopping = true; // left over from a previous server run
            RaidDirector.onServerStarting(new ServerStartingEvent(
                    level.m_7654_()));
            h.m_246336_(!RaidDirector.stopping && RaidDirector.views().isEmpty()
                            && RaidDirector.active() == 0 && RaidDirector.hornsPlayed == 0,
                    "The start kept the raids' state: stopping " + RaidDirector.stopping
                            + ", views " + RaidDirector.views().size());

            // the first tick after the start rebuilds the view from the raid record
            RaidDirector.tick(level, n, level.m_46467_(), false);
            h.m_246336_(RaidDirector.view(n.id, r.id) != null && RaidDirector.active() == 1,
                    "The view was not rebuilt from the record");

            // With the view rebuilt, a logout of the only owner must clear the bank's raid, which
            // shows logouts are still handled after the start.
            RaidTestKit.logout(h, owner); // logouts are still tracked after the start
            h.m_246336_(bank.raid == null, "A logout after the start was ignored");
            // The owner comes back so that the next raid has a player at its target.
            RaidTestKit.rejoin(h, profile, 7, 7);

            // a raider whose raid has no view is adopted back into it
            Raid second = RaidTestKit.paperRaid(h, n, t);
            RaidTestKit.step(h, n, second.depart);
            h.m_246336_(second.stage == RaidStage.CAMP, "Not in camp: " + second.stage);
            Zombie member = NestTestKit.resident(h, n, 7, 9, null, Job.RAIDER);
            NestLink link = NestTestKit.link(member);
            link.raid = second.id;
            link.write(member);

            // The reset drops the view but leaves the raid in the bank and the link on the zombie,
            // like a save loaded after a restart.
            RaidDirector.testReset(); // a fresh start over a save that still holds this raid
            h.m_246336_(RaidDirector.view(n.id, second.id) == null, "The view outlived the reset");
            h.m_246336_(RaidDirector.adopt(level, n, member, link, true)
                    && RaidDirector.view(n.id, second.id) != null
                    && second.members.stream().anyMatch(m -> m.uuid().equals(member.m_20148_())),
                    "The member was not adopted into its raid");

            // a raider whose raid does not exist is let go back to foraging
            Zombie stray = NestTestKit.resident(h, n, 9, 9, null, Job.RAIDER);
            NestLink strayLink = NestTestKit.link(stray);
            // An id 7 past the live raid's id, so that no raid with it exists.
            strayLink.raid = second.id + 7;
            strayLink.write(stray);
            // A stray must be turned down, set back to a returning forager, and have its raid id
            // cleared in the entity's saved tag as well as in the link object.
            h.m_246336_(!RaidDirector.adopt(level, n, stray, strayLink, true)
                            && strayLink.raid == 0 && strayLink.job == Job.FORAGER
                            && strayLink.returning && NestLink.read(NestLink.tag(stray)).raid == 0,
                    "The stray raider was not let go: " + strayLink.job);

            h.m_177412_();
        });
    }

    // with raids off nothing musters and the nest's state stays as it was
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_off", m_177042_ = 400)
    public static void raidsOffIsOneEightOne(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaids = false;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            // A high wealth would draw a raid if raids were on, so its absence is down to the
            // setting.
            t.wealth = 5000; // a rich target, which the muster must still ignore
            // Snapshots of the memory and the virtual counts, compared 300 ticks later to show
            // that nothing changed with raids off.
            CompoundTag memory = n.memory.save();
            Object2IntOpenHashMap<String> virtual = new Object2IntOpenHashMap<>(n.virtual);
            NestTestKit.resident(h, n, 9, 9, null, Job.FORAGER);

            // No resident should be counted near the owner within 48 blocks for a COLD nest.
            h.m_246336_(NestManager.liveResidentsNear(owner, 48.0) == 0,
                    "A COLD nest's resident counted against the waves");
            // With raids off the check returns at once and leaves no reason on the nest.
            h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
                            && n.raidWhy == null,
                    "The muster check looked at something");

            h.m_177306_(300L, () -> {
                h.m_246336_(bank.raid == null && bank.raidReserved() == 0
                                && n.virtual.equals(virtual)
                                && n.memory.save().equals(memory),
                        "raids.enabled = false changed something: raid " + bank.raid
                                + ", " + n.virtual + ", memory " + n.memory.save());
                h.m_177412_();
            });
        });
    }

    // a COLD nest keeps its layout while a raid is out, and the raid's end does not
    // generate it again; the raid's loot still lands in the bank
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_layout", m_177042_ = 800)
    public static void raidKeepsItsNestsLayout(GameTestHelper h) {
        setup(h);
        paper();
        SZConfig.testRaidOwnersHome = true;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            Raid r = RaidTestKit.paperRaid(h, n,
                    RaidTestKit.target(h, n, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));
            long from = level.m_46467_();

            // cold for longer than 12000 ticks
            n.coldSince = from - 12000L - 1L;

            h.m_246336_(LayoutCache.peek(n) != null, "No layout to keep");

            // the nest only acts on its 600-tick turn; wait until it has passed
            long turn = from + Math.floorMod(-(from + n.id), 600L);
            // The check waits for one tick past the turn, so the nest has acted on it before the
            // raid and layout are asserted.
            h.m_177425_().m_177552_(() -> h.m_246336_(level.m_46467_() > turn + 1L, "(the nest's 600-tick turn)"))
                    .m_177562_(() -> {
                h.m_246336_(n.raidOut && bank.raid == r && LayoutCache.peek(n) != null,
                        "The COLD nest let its layout go with a raid out");

                // drop the layout, give the raid loot and run it to its end
                LayoutCache.evict(n.id);
                r.addLoad(new ItemStack(Items.f_42415_));
                // The first step, then the jump to tick 21800 and a second step, carry the raid
                // through to its end; the time is then set back to 18000 for the checks.
                RaidTestKit.step(h, n, level.m_46467_());
                NestTestKit.time(h, 21800L);
                RaidTestKit.step(h, n, level.m_46467_());
                NestTestKit.time(h, 18000L);
                h.m_246336_(bank.raid == null && bank.inbox.stream()
                                .anyMatch(e -> e.item().m_150930_(Items.f_42415_)),
                        "The raid did not end, or its loot is lost");

                // ending the raid must not generate the layout again
                h.m_246336_(LayoutCache.peek(n) == null && !LayoutCache.pending(n.id),
                        "The raid made the COLD nest generate its layout");
            }).m_177543_();
        });
    }

    // the raid commands, with a raid out and with none
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_cmd", m_177042_ = 100)
    public static void raidCommands(GameTestHelper h) {
        setup(h);
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);

            // "fast" brings the raid to its camp 100 ticks from now
            NestTestKit.CommandRun run = RaidTestKit.commandAs(h, owner,
                    "zenrovel raid start " + n.id + " here fast");
            Raid r = bank.raid;
            // The camp arrival is the departure plus the leg length times ticks per block,
            // rounded; "fast" must make this exactly 100 ticks from now.
            h.m_246336_(run.has("zenrovel.command.raid.start.ok") && r != null && r.forced
                            && r.owners.contains(owner.m_20148_())
                            && r.depart + Math.round(RaidPlanner.leg(
                                    net.minecraft.world.phys.Vec3.m_82539_(r.from),
                                    net.minecraft.world.phys.Vec3.m_82539_(r.camp))
                                    * RaidSettings.current().ticksPerBlock()) == level.m_46467_() + 100L,
                    "raid start here fast: " + run.said());

            // a second start is refused while one is out
            h.m_246336_(RaidTestKit.commandAs(h, owner, "zenrovel raid start " + n.id + " here")
                            .has("zenrovel.command.raid.start.busy"),
                    "A second start while one is out");

            // the global answers
            run = NestTestKit.command(h, "zenrovel raid list");
            h.m_246336_(run.result() == 1 && run.has("zenrovel.command.raid.list.line"),
                    "raid list: " + run.said());
            run = NestTestKit.command(h, "zenrovel raid info " + n.id);
            h.m_246336_(run.has("zenrovel.command.raid.info.raid")
                            && run.has("zenrovel.command.raid.info.schedule")
                            && run.has("zenrovel.command.raid.why.raided"),
                    "raid info: " + run.said());

            // the nest commands show the raid too
            h.m_246336_(NestTestKit.command(h, "zenrovel nest info " + n.id)
                            .has("message.zenrovel.nest.info.raid"),
                    "nest info shows no raid");
            h.m_246336_(NestTestKit.command(h, "zenrovel nest list")
                            .has("message.zenrovel.nest.list.raid"),
                    "nest list shows no raid");

            // stop ends the raid and logs it as ended by an admin
            run = NestTestKit.command(h, "zenrovel raid stop " + n.id);
            h.m_246336_(run.has("zenrovel.command.raid.stop")
                            && bank.raid == null
                            && n.memory.raidLog.get(n.memory.raidLog.size() - 1).end()
                            == RaidEnd.ADMIN,
                    "raid stop: " + run.said());
            h.m_246336_(NestTestKit.command(h, "zenrovel raid list")
                            .has("zenrovel.command.raid.list.none"),
                    "raid list with none out");
            h.m_246336_(NestTestKit.command(h, "zenrovel raid info " + n.id)
                            .has("zenrovel.command.raid.info.none"),
                    "raid info with none out");

            // a start at a player given by a selector
            h.m_246336_(RaidTestKit.commandAs(h, owner, "zenrovel raid start " + n.id
                            + " @p[distance=..128]").has("zenrovel.command.raid.start.ok")
                            && bank.raid != null,
                    "raid start <player>");

            // home ends the raid; with none out, stop says so
            run = NestTestKit.command(h, "zenrovel raid home " + n.id);
            h.m_246336_(run.has("zenrovel.command.raid.home") && bank.raid == null,
                    "raid home: " + run.said());
            h.m_246336_(NestTestKit.command(h, "zenrovel raid stop " + n.id)
                            .has("zenrovel.command.raid.none"),
                    "raid stop with none out");

            // a start is refused by day
            NestTestKit.time(h, 6000L);
            h.m_246336_(RaidTestKit.commandAs(h, owner, "zenrovel raid start " + n.id + " here")
                            .has("zenrovel.command.raid.start.day"),
                    "raid start by day");
            NestTestKit.time(h, 18000L);
            h.m_177412_();
        });
    }

    // a COLD raid nest with two foraging sleepers
    private static Nest bodiesNest(GameTestHelper h) {
        Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
        return n;
    }

    // a camp must be dark, away from players and out of their sight
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_camp", m_177042_ = 100)
    public static void raidCampIsDarkAwayAndUnseen(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 10, Blocks.f_50069_.m_49966_());
            // The torch lights the spot at (12,2,4) so that it fails for light, while (11,2,10)
            // stays dark behind the stone wall.
            level.m_7731_(h.m_177449_(new BlockPos(12, 2, 3)), Blocks.f_50081_.m_49966_(), 3);
            // wait for the torch's light before checking the spots
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(level.m_45517_(LightLayer.BLOCK, h.m_177449_(new BlockPos(12, 2, 4)))
                            > 7, "(the torch's light is not worked out yet)"))
                    .m_177562_(() -> campChecks(h, n, owner))
                    .m_177543_();
        });
    }

    /**
     * Runs the camp-spot checks once the torch's light has been worked out.
     */
    private static void campChecks(GameTestHelper h, Nest n, ServerPlayer owner) {
        ServerLevel level = h.m_177100_();
        Raid r = RaidTestKit.paperRaid(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
        RaidSpots.Ref ref = RaidSpots.ref(level, r);
        h.m_246336_(ref.owner() == owner && ref.underground(),
                "The search does not look at the owner underground: " + ref);
        // Counted before the search, so that a chunk loaded by it would show up as a change in
        // this count.
        int chunks = RaidTestKit.loadedChunks(level);

        // each candidate is turned down for the given reason
        BiConsumer<BlockPos, String> rejected = (candidate, why) -> {
            RaidSpots.Check check = RaidSpots.check(level, h.m_177449_(candidate), ref, true, true);
            h.m_246336_(why.equals(check.why()),
                    "The candidate at " + candidate.m_123344_() + " is " + check.why() + ", not " + why);
        };
        rejected.accept(new BlockPos(12, 2, 4), "light");
        rejected.accept(new BlockPos(5, 2, 8), "player");
        rejected.accept(new BlockPos(8, 2, 13), "seen");
        h.m_246336_(RaidSpots.check(level, h.m_177449_(new BlockPos(11, 2, 10)), ref, true, true).ok(),
                "A dark spot behind the wall is no camp");

        // with the owner moved 30 blocks off, the same spot is too far to be seen
        BlockPos home = owner.m_20183_();
        owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 30.5);
        RaidSpots.Check unseen = RaidSpots.check(level, h.m_177449_(new BlockPos(11, 2, 10)), ref, true, true);
        owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
        h.m_246336_("far".equals(unseen.why()), "A camp nobody is near enough to see come out: " + unseen.why());

        // the underground test against surface heights around the player
        h.m_246336_(!RaidSpots.underground(false, 90, List.of(97, 80, 76, 78, 75))
                        && RaidSpots.groundY(false, 90, 76) == 76,
                "A roofed house on a hill counts as underground");
        h.m_246336_(!RaidSpots.underground(false, 84, List.of(104, 64, 65, 64, 63))
                        && !RaidSpots.underground(false, 60, List.of(65, 64, 66, 64, 64)),
                "A tower's top floor or a basement counts as underground");
        // At y 30 under ground of about 70 the player counts as underground; with the flag set,
        // ground at 72 is out of reach from 30 and gives null, while 36 is close enough to count.
        h.m_246336_(RaidSpots.underground(false, 30, List.of(70, 72, 69, 71, 73))
                        && !RaidSpots.underground(true, 30, List.of(70))
                        && RaidSpots.groundY(true, 30, 72) == null && RaidSpots.groundY(true, 30, 36) == 36,
                "A mine is not underground, or its caves are looked for where the ground is in reach");

        BlockPos camp = RaidSpots.camp(level, r, 0);
        h.m_246336_(camp != null, "No camp found");
        BlockPos rel = camp.m_121996_(h.m_177449_(BlockPos.f_121853_));
        // The camp must be at x of 8 or more and z of 10 or less in the arena, with block light of
        // 7 or less, a sturdy top face below it, no fluid at it or below it, unseen, and more than
        // 4 blocks from the owner.
        h.m_246336_(rel.m_123341_() >= 8 && rel.m_123343_() <= 10 && level.m_45517_(LightLayer.BLOCK, camp) <= 7
                        && level.m_8055_(camp.m_7495_()).m_60783_(level, camp.m_7495_(), Direction.UP)
                        && level.m_6425_(camp).m_76178_() && level.m_6425_(camp.m_7495_()).m_76178_()
                        && !RaidSpots.seen(level, camp) && owner.m_20182_().m_82554_(Vec3.m_82539_(camp)) > 4.0,
                "The camp at " + rel.m_123344_() + " is not dark, sturdy, dry and hidden: light "
                        + level.m_45517_(LightLayer.BLOCK, camp) + ", seen " + RaidSpots.seen(level, camp));

        // the search works only in chunks that were already loaded
        h.m_246336_(RaidTestKit.loadedChunks(level) == chunks,
                "A chunk was loaded: " + chunks + " -> " + RaidTestKit.loadedChunks(level));
    }

    // with the whole base lit no camp is found, and the raid is called off with a LIGHT lesson
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_lit", m_177042_ = 400)
    public static void aLitBaseKeepsTheRaidAway(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidCamp = new int[]{2, 4};
        SZConfig.testRaidCampTimeout = 200;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 7, 7);
            var t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
            // This is Long.MAX_VALUE / 4, so the scheduled day never comes while the test runs.
            n.memory.nextRaidDay = 2305843009213693951L; // no scheduled raid gets in the way

            // a light source every four blocks across the arena
            for (int x = 2; x <= 14; x += 4) {
                for (int z = 2; z <= 14; z += 4) {
                    level.m_7731_(h.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50141_.m_49966_(), 3);
                }
            }
            // This probe sits between light sources; once it reads above 7, the light has spread.
            BlockPos probe = h.m_177449_(new BlockPos(4, 2, 4));
            Raid[] raid = new Raid[1];
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(level.m_45517_(LightLayer.BLOCK, probe) > 7,
                            "(the light is not worked out yet)"))
                    .m_177562_(() -> {
                        raid[0] = RaidTestKit.inCamp(h, n, t);
                        h.m_246336_(!raid[0].campSet, "A camp in a lit base: " + RaidTestKit.rel(h, raid[0].camp));
                    })
                    .m_177552_(() -> {
                        h.m_246336_(raid[0] != null && RaidBodies.live(level, raid[0]).isEmpty(),
                                "A member came out of a lit base");
                        h.m_246336_(NestManager.bank(level, n).raid == null, "Still looking for a camp: " + raid[0].stage);
                    })
                    .m_177562_(() -> {
                        // The last log entry must be this raid, called off with NO_CAMP, and the
                        // target must have learned the LIGHT lesson.
                        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                        h.m_246336_(last.id() == raid[0].id && last.end() == RaidEnd.NO_CAMP
                                && last.outcome() == RaidOutcome.ABORTED, "Not called off for want of a camp: " + last);
                        h.m_246336_(Lesson.LIGHT.in(t.lessons), "The base did not teach LIGHT: " + t.lessons);
                        h.m_246336_(NestTestKit.residents(level, n).isEmpty(),
                                "Somebody came out: " + NestTestKit.describe(h, n));
                    })
                    .m_177543_();
        });
    }
}
