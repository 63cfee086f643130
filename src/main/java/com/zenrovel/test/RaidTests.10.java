package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.HordeCall;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.registry.ModEntities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_out", m_177042_ = 400)
    public static void raidPartyComesOutOfTheDark(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            // Records, for every event spawn, whether it was finalised in an entity-ticking chunk.
            List<String> finalised = new ArrayList<>();
            Consumer<MobSpawnEvent.FinalizeSpawn> listener = e -> {
                if (e.getSpawnType() == MobSpawnType.EVENT) {
                    finalised.add(NestAccess.entityTicking(level, BlockPos.m_274561_(e.getX(), e.getY(), e.getZ()))
                            ? "ticking"
                            : "NOT TICKING at " + BlockPos.m_274561_(e.getX(), e.getY(), e.getZ()).m_123344_() + " ("
                            + EntityType.m_20613_(e.getEntity().m_6095_()) + ")");
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, MobSpawnEvent.FinalizeSpawn.class,
                    listener);
            // The first two raid members that try to join the level are refused.
            int[] refused = {0};
            Consumer<EntityJoinLevelEvent> turnAway = RaidTestKit.turnAway(e -> {
                NestLink link = NestLink.tag(e) != null ? NestLink.read(NestLink.tag(e)) : null;
                // Only raid-linked entities count, and only the first two are turned away, so the
                // wait for refused == 2 can end and later spawns are let through.
                if (link != null && link.raid != 0 && refused[0] < 2) {
                    refused[0]++;
                    return true;
                }
                return false;
            });
            SZConfig.testRaidMaxAlive = 1;
            Raid r = RaidTestKit.atCamp(h, n, t);
            RaidTestKit.holdCamp(r);
            Set<UUID> sleepers = new HashSet<>();
            RaidTestKit.members(level, n, r.id).forEach(s -> sleepers.add(s.uuid));
            int reserved = r.reserve.size();
            // Two members start asleep and two are held in reserve, which gives the party of four
            // that the later paper-plus-reserve sums depend on.
            h.m_246336_(sleepers.size() == 2 && reserved == 2,
                    "The party: " + sleepers.size() + " sleepers, " + r.reserve);
            Map<UUID, Long> outAt = new HashMap<>();
            long[] lastOut = {-100L};
            h.m_177423_(() -> {
                long now = level.m_46467_();
                int fresh = 0;
                // Hatching is capped at two per tick no matter how many are eligible.
                h.m_246336_(NestPopulation.lastTickHatches <= 2, "More than 2 out in a tick");
                for (Mob mob : RaidBodies.live(level, r)) {
                    // putIfAbsent records each member's first live tick only once, so fresh counts
                    // only the members that appeared this tick.
                    if (outAt.putIfAbsent(mob.m_20148_(), now) != null) {
                        continue;
                    }
                    fresh++;
                    // Consecutive members must leave at least 5 ticks apart; lastOut starts at
                    // -100 so the first one always passes.
                    h.m_246336_(now - lastOut[0] >= 5L, "Two members out " + (now - lastOut[0]) + " ticks apart");
                    lastOut[0] = now;
                    ZombieMind mind = ZombieMind.get(mob);
                    // A member must appear more than 4 blocks from the owner, without the effect
                    // checked here and not GROGGY, so it comes out of sight rather than next to
                    // him.
                    h.m_246336_(mob.m_20270_(owner) > 4.0 && !mob.m_21023_(MobEffects.f_19597_)
                            && (mind == null || mind.task != ZombieMind.Activity.GROGGY),
                            "A member came out in sight, or groggy: " + RaidTestKit.rel(h, mob.m_20183_()) + " "
                            + (mind != null ? mind.task : null));
                    // This is a failure check: the message fires if a sleeper is live while the
                    // bank still lists it, so a hatched sleeper must leave the bank.
                    h.m_277053_(sleepers.contains(mob.m_20148_())
                            && bank.sleepers.stream().anyMatch(s -> s.uuid.equals(mob.m_20148_())),
                            "A sleeper is out and still in the bank");
                }
                h.m_246336_(fresh <= 1, fresh + " members of one raid out in one tick");
            });
            h.m_177425_()
                    .m_177552_(() -> h.m_246336_(refused[0] == 2, "(waiting for the two refusals: " + refused[0] + ")"))
                    .m_177562_(() -> {
                RaidTestKit.welcome(turnAway);
                // After the refusals nobody may be live, yet all four must still be counted on
                // paper or in reserve, so a refused join must not lose a member.
                h.m_246336_(RaidBodies.live(level, r).isEmpty()
                        && RaidTestKit.onPaper(level, n, r) + r.reserve.size() == 4,
                        "A refused member is lost: " + RaidTestKit.onPaper(level, n, r) + " on paper, reserve "
                        + r.reserve);
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 1,
                    "(waiting for the first: " + NestTestKit.describe(h, n) + ")")).m_177544_(40).m_177562_(() -> {
                // After 40 more ticks the live count is still 1, which shows testRaidMaxAlive = 1
                // holds the second member back.
                h.m_246336_(RaidBodies.live(level, r).size() == 1,
                        "Over the cap of 1: " + RaidBodies.live(level, r).size());
                // Setting the cap to -1 lets the second member come out.
                SZConfig.testRaidMaxAlive = -1;
            }).m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 2, "(waiting for the second)"))
                    .m_177544_(40).m_177562_(() -> {
                MinecraftForge.EVENT_BUS.unregister(listener);
                // Members seen live but not among the original sleepers were newly made from the
                // reserve, and each should have drawn the reserve down by one.
                int spawned = (int) outAt.keySet().stream().filter(u -> !sleepers.contains(u)).count();
                h.m_246336_(RaidBodies.live(level, r).size() == 2
                        && RaidTestKit.onPaper(level, n, r) + r.reserve.size() == 2
                        && r.reserve.size() == reserved - spawned,
                        "After the refusals: live " + RaidBodies.live(level, r).size() + ", paper "
                        + RaidTestKit.onPaper(level, n, r) + ", reserve " + r.reserve + " (" + spawned + " made)");
                // Every EVENT spawn must have been finalised in an entity-ticking chunk, and there
                // must be at least one per member made.
                h.m_246336_(finalised.stream().allMatch(s -> "ticking".equals(s))
                        && finalised.size() >= spawned, "Finalised where nothing ticks: " + finalised);
                // Members plus reserve must still total four, and firstOut must be set once anyone
                // has left.
                h.m_246336_(r.members.size() + r.reserve.size() == 4 && r.firstOut != -1L,
                        "The members: " + r.members + " " + r.reserve);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_rally", m_177042_ = 300)
    public static void raidersAtCampIgnoreTheRally(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() >= 2, "(waiting for the party)"))
                    .m_177544_(12).m_177562_(() -> {
                for (Mob mob : RaidBodies.live(level, r)) {
                    // Interests are cleared first so that any interest seen after the rally can
                    // only have come from the rally.
                    ZombieMind.get(mob).clearInterest();
                }
                BloodMoon.rally(level, List.of(owner), level.m_46467_());
                for (Mob mob : RaidBodies.live(level, r)) {
                    h.m_246336_(ZombieMind.get(mob).interest() == null,
                            "A raider at the camp answered the rally: " + ZombieMind.get(mob).interest());
                }
                RaidTestKit.assault(h, n, r);
            }).m_177544_(12).m_177562_(() -> {
                // Mobs that already have a target keep their interest, and only the idle ones are
                // reset before the second rally.
                for (Mob mob : RaidBodies.live(level, r)) {
                    if (mob.m_5448_() == null) {
                        ZombieMind.get(mob).clearInterest();
                    }
                }
                BloodMoon.rally(level, List.of(owner), level.m_46467_());
                // In the assault at least one raider must take the HORDE_CALL interest, the
                // opposite of the camp result above.
                h.m_246336_(RaidBodies.live(level, r).stream()
                        .anyMatch(m -> ZombieMind.get(m).interest() == ZombieMind.Interest.HORDE_CALL),
                        "No raider answered the rally in the assault");
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_spotted", m_177042_ = 300)
    public static void aSpottedCampStartsTheAssault(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            h.m_177425_().m_177552_(() -> h.m_246336_(!RaidBodies.live(level, r).isEmpty(), "(waiting for the party)"))
                    .m_177562_(() -> {
                // With nobody spotted, a director step must leave the raid in CAMP.
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.CAMP, "The assault began before anybody was spotted: " + r.stage);
                // Giving one member the owner as a target counts as the camp being spotted, and
                // the next step must switch to ASSAULT on that very tick.
                RaidBodies.live(level, r).get(0).m_6710_(owner);
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.ASSAULT && r.assaultAt == level.m_46467_(),
                        "A spotted camp did not attack: " + r.stage);
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_quiet", m_177042_ = 400)
    public static void raidIsQuietUntilTheAssault(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        // Zero caps stop the nest and raid from hatching anything, so only the mobs placed by hand
        // take part.
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testOutOfSight = 20;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 2, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 2, 2, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 13, 13);
            RaidTestKit.holdCamp(r);
            ScreamerZombie screamer = RaidTestKit.member(h, n, r,
                    h.m_177168_(ModEntities.SCREAMER.get(), 12, 2, 10), RaidRole.SCOUT);
            Zombie raider = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 13, 2, 7),
                    RaidRole.FIGHTER);
            // This zombie is not in the raid and serves as the listener for any horde call from
            // the raider.
            Zombie free = h.m_177168_(EntityType.f_20501_, 13, 2, 13);
            Zombie picker = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 9, 2, 12),
                    RaidRole.FIGHTER);
            // The picker is allowed to pick up items, so an empty hand after 100 ticks shows the
            // camp rules stop it and not the entity setting.
            picker.m_21553_(true);
            // A sword dropped at the picker's feet, ready to be picked up at once.
            ItemEntity sword = new ItemEntity(level, picker.m_20185_(), picker.m_20186_(), picker.m_20189_(),
                    new ItemStack(Items.f_42383_));
            // Clearing the pickup delay makes the sword available at once.
            sword.m_32061_();
            level.m_7967_(sword);
            long since = screamer.nextScream;
            h.m_177425_().m_177559_(100, () -> {
                h.m_246336_(screamer.getState() == ScreamerZombie.State.IDLE && screamer.nextScream == since,
                        "The Screamer screamed at the camp");
                h.m_246336_(r.stage == RaidStage.CAMP, "The assault began: " + r.stage);
                h.m_246336_(picker.m_21205_().m_41619_(),
                        "A raider at the camp picked up the sword lying there: " + picker.m_21205_());
            }).m_177562_(() -> {
                ZombieMind.get(free).clearInterest();
                // A raider at the camp must reach nobody with a horde call, and the free zombie
                // must stay uninterested.
                h.m_246336_(HordeCall.call(raider, owner) == 0 && ZombieMind.get(free).interest() == null,
                        "A raider at the camp roared for the horde");
                // Moving the camp and starting the assault should free the screamer, which the
                // following wait checks.
                RaidTestKit.campAt(h, n, r, 12, 12);
                RaidTestKit.assault(h, n, r);
            }).m_177552_(() -> h.m_246336_(screamer.getState() != ScreamerZombie.State.IDLE
                    || screamer.nextScream > since,
                    "The Screamer is still quiet in the assault: " + r.stage + " " + r.end + ", quiet "
                    + RaidRules.quiet(screamer) + ", at " + RaidTestKit.rel(h, screamer.m_20183_()) + " "
                    + screamer.m_20270_(owner) + " from him, target " + screamer.m_5448_() + ", goals "
                    + screamer.f_21345_.m_25386_()
                    .map(g -> g.m_26015_().getClass().getSimpleName() + "/" + g.m_26012_()).toList()
                    + ", link " + NestTestKit.link(screamer).phase + " " + NestTestKit.link(screamer).raidStage))
                    .m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_siege", m_177042_ = 1200)
    public static void raidAssaultKeepsTheSiegeGoing(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            List<BlockPos> planks = RaidTestKit.hut(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 7);
            RaidTestKit.assault(h, n, r);
            List<Zombie> fighters = List.of(RaidTestKit.member(h, n, r,
                    h.m_177168_(EntityType.f_20501_, 9, 2, 6), RaidRole.FIGHTER),
                    RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 9, 2, 8),
                    RaidRole.FIGHTER));
            // mobGriefing is turned off first, so the planks must survive the first stage while
            // the fighters still keep a fresh interest.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            // Every living fighter without a target must have a recent interest from the owner.
            Runnable fresh = () -> {
                for (Zombie z : fighters) {
                    ZombieMind mind = ZombieMind.get(z);
                    // A fighter passes if it is dead, has a target, or got an interest from the
                    // player fewer than 400 ticks ago.
                    h.m_246336_(!z.m_6084_() || z.m_5448_() != null
                            || mind.interestFromPlayer() && level.m_46467_() - mind.interestTime() < 400L,
                            "A fighter's interest from the owner is not fresh: " + mind.interest() + " "
                            + (level.m_46467_() - mind.interestTime()) + " ticks old");
                }
            };
            h.m_177425_().m_177544_(130).m_177562_(fresh).m_177544_(100).m_177562_(() -> {
                fresh.run();
                h.m_246336_(planks.stream().allMatch(p -> level.m_8055_(p).m_60713_(Blocks.f_50705_)),
                        "A plank broke with mobGriefing off");
                // With griefing back on, a director step must not end the assault; the wait then
                // needs a plank broken while the stage is still ASSAULT.
                level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: " + r.stage + " " + r.end);
            }).m_177552_(() -> {
                h.m_246336_(r.stage == RaidStage.ASSAULT, "The assault ended: " + r.stage + " " + r.end);
                h.m_246336_(planks.stream().anyMatch(p -> !level.m_8055_(p).m_60713_(Blocks.f_50705_)),
                        "(no plank broken yet)");
            }).m_177562_(fresh).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_zone", m_177042_ = 200)
    public static void raidNeverBreaksOutsideItsZone(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        SZConfig.testRaidZone = 20;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            // This clears the arena around (13, 2) so nothing else stands in the zone checks.
            RaidTestKit.absent(h, 13, 2);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            RaidTestKit.assault(h, n, r);
            Zombie raider = RaidTestKit.member(h, n, r, h.m_177168_(EntityType.f_20501_, 6, 2, 9),
                    RaidRole.FIGHTER);
            ZombieMind mind = ZombieMind.get(raider);
            // Places a plank at the relative position and checks whether the raider may break it.
            BiConsumer<BlockPos, Boolean> breaks = (rel, allowed) -> {
                BlockPos pos = h.m_177449_(rel);
                level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
                boolean may = ForgeEventFactory.onEntityDestroyBlock(raider, pos, level.m_8055_(pos));
                h.m_246336_(may == allowed,
                        "The raider " + (may ? "may" : "may not") + " break " + rel.m_123344_() + " (zone "
                        + RaidRules.viewOf(raider).zone + ")");
            };
            // The assault must allow griefing before the per-block zone checks mean anything.
            h.m_246336_(SiegeRules.griefAllowed(raider, mind), "The raider may not grief in the assault");
            // With a zone of 20, a block near the owner's home may be broken, but blocks toward
            // the far corners may not.
            breaks.accept(new BlockPos(5, 2, 7), true);
            breaks.accept(new BlockPos(14, 2, 13), false);
            breaks.accept(new BlockPos(12, 2, 3), false);
            SZConfig.testRaidZone = 6;
            // After shrinking the zone, login and a step rebuild the raid's view, so only blocks
            // within about 6 of home stay breakable.
            RaidDirector.onLogin(owner);
            RaidTestKit.step(h, n, level.m_46467_());
            breaks.accept(new BlockPos(11, 2, 7), false);
            breaks.accept(new BlockPos(7, 2, 7), true);
            BlockPos home = owner.m_20183_();
            // Moving the owner 110 blocks away must stop griefing even at a block that was allowed
            // before.
            owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 110.5);
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_277053_(SiegeRules.griefAllowed(raider, mind), "The raider griefs with nobody home");
            breaks.accept(new BlockPos(5, 2, 7), false);
            // When the owner comes back, griefing resumes and the raid stays in ASSAULT.
            owner.m_6027_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            RaidTestKit.step(h, n, level.m_46467_());
            h.m_246336_(r.stage == RaidStage.ASSAULT && SiegeRules.griefAllowed(raider, mind),
                    "Not griefing again with him back: " + r.stage);
            // Stopping the raid moves it to RETREAT, which must turn griefing off.
            RaidDirector.stop(level, n);
            h.m_246336_(r.stage == RaidStage.RETREAT && !SiegeRules.griefAllowed(raider, mind),
                    "The raider griefs in the retreat");
            breaks.accept(new BlockPos(5, 2, 7), false);
            h.m_177412_();
        });
    }

    /** A chest with five iron ingots and a short row of planks next door. */
    private static List<BlockPos> neighbourHouse(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The chest sits at (13, 9) and the planks run along x = 13 for z = 4 to 6; the list
        // returns absolute positions with the chest first.
        BlockPos chest = RaidTestKit.chest(h, 13, 9, new ItemStack(Items.f_42416_, 5));
        List<BlockPos> blocks = new ArrayList<>(List.of(chest));
        for (int z = 4; z <= 6; z++) {
            BlockPos pos = h.m_177449_(new BlockPos(13, 2, z));
            level.m_7731_(pos, Blocks.f_50705_.m_49966_(), 2);
            blocks.add(pos);
        }
        return blocks;
    }
}
