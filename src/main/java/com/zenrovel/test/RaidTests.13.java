package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.SiegeRules;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CartDriver;
import com.zenrovel.entity.CartHorse;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidBodies;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class RaidTests {

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_bm_room", m_177042_ = 100)
    public static void raidersDoNotTakeTheWavesRoom(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.campAt(h, n, r, 12, 12);
            BloodMoonData data = BloodMoonData.get(level);
            // The room left for the waves is recorded before the raider is added, so it can be
            // compared afterwards.
            int before = BloodMoon.room(data, owner, 20);
            h.m_246336_(NestManager.liveResidentsNear(owner, 48.0) == 0
                    , "A COLD nest with nobody out counts against the waves");
            RaidTestKit.member(h, n, r, (Zombie) h.m_177168_(EntityType.f_20501_, 11, 2, 11), RaidRole.FIGHTER);
            // One step of the nest's clock recounts the raiders out in the world.
            RaidTestKit.step(h, n, level.m_46467_());
            // The raider counts as live near the owner but not as at home. The waves' room must
            // stay unchanged, so the raider does not take it.
            h.m_246336_(n.temp == NestTemp.COLD && n.raidLive == 1
                            && NestManager.liveResidentsNear(owner, 48.0) == 1
                            && NestManager.homeResidentsNear(owner, 48.0) == 0
                            && BloodMoon.room(data, owner, 20) == before,
                    "The raider takes the waves' room: live " + n.raidLive
                            + ", near " + NestManager.liveResidentsNear(owner, 48.0)
                            + ", at home " + NestManager.homeResidentsNear(owner, 48.0)
                            + ", room " + before + " -> " + BloodMoon.room(data, owner, 20));
            h.m_177412_();
        });
    }

    /** Posts a sleep-in-bed event for the player at the bed and returns the problem it ends with, if any. */
    @Nullable
    private static Player.BedSleepingProblem sleepResult(ServerPlayer player, BlockPos bed) {
        // A null result from the posted event means no handler set a sleeping problem for this
        // bed.
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(player, Optional.of(bed));
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResultStatus();
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_repelled", m_177042_ = 100)
    public static void aBeatenRaidSaysSo(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            RaidTestKit.Ear owner = RaidTestKit.ear(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            RaidTestKit.Ear far = RaidTestKit.ear(h, 13, 13, false);
            // The second listener is moved 80 blocks along x, far from the base.
            far.m_6027_(far.m_20185_() + 80, far.m_20186_(), far.m_20189_());
            NestMemory.TargetMemory t = RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()});
            String key = "message.zenrovel.raid.repelled";
            BooleanSupplier told = () -> owner.said.stream().anyMatch(c -> {
                ComponentContents contents = c.m_214077_();
                return contents instanceof TranslatableContents tc && key.equals(tc.m_237508_());
            });

            // The same steps run twice, once with nest messages on and once with them off. Both
            // message lists are cleared at the start of each pass.
            for (boolean messages : new boolean[]{true, false}) {
                SZConfig.testNestMessages = messages;
                owner.said.clear();
                far.said.clear();
                Raid r = RaidTestKit.atCamp(h, n, t);
                RaidTestKit.assault(h, n, r);
                h.m_246336_(owner.said.isEmpty() && far.said.isEmpty()
                        , "Something was said before the end: " + owner.said);
                // Losses are set to half the party, rounded up. For example, a size of 4 gives 2
                // and a size of 5 gives 3. The next step must then turn the raid back.
                r.lost = (r.size + 1) / 2;
                RaidTestKit.step(h, n, level.m_46467_());
                h.m_246336_(r.stage == RaidStage.RETREAT || r.stage == RaidStage.RETURN
                        , "No retreat: " + r.stage);
                // The defender hears exactly one message when messages are on and none when they
                // are off. The raid must also be clear of the base at that point.
                h.m_246336_(RaidDirector.clearOfBase(level, r) && told.getAsBoolean() == messages
                                && owner.said.size() == (messages ? 1 : 0)
                        , "nest.messages " + messages + ": a beaten raid with nobody at the base, the defender was told " + owner.said);
                RaidDirector.home(level, n);
                NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                h.m_246336_(last.outcome() == RaidOutcome.BEATEN, "Not beaten: " + last);
                // Taking the raid home must not repeat a message that was already sent at the
                // retreat.
                h.m_246336_(owner.said.size() == (messages ? 1 : 0)
                        , "nest.messages " + messages + ": told again at the finish: " + owner.said);
                // A player moved 80 blocks away along x hears nothing, whether messages are on or
                // off.
                h.m_246336_(far.said.isEmpty(), "A player 80 blocks off was told: " + far.said);
                // The same for a raid stopped in the assault and beaten on its way home.
                n.memory.decided = -1L;
                n.memory.nextRaidDay = -1L;
                t.avoidUntil = -1L;
                owner.said.clear();
                Raid late = RaidTestKit.atCamp(h, n, t);
                RaidTestKit.assault(h, n, late);
                RaidDirector.stop(level, n);
                // A raid stopped by the director, before enough of it is lost, sends no message at
                // the horn.
                h.m_246336_(late.stage == RaidStage.RETREAT && owner.said.isEmpty()
                        , "Something was said at the horn of a raid not beaten: " + owner.said);
                // The losses are added after the stop, so the raid counts as beaten only at the
                // point it gets home.
                late.lost = (late.size + 1) / 2;
                RaidDirector.home(level, n);
                h.m_246336_(n.memory.raidLog.get(n.memory.raidLog.size() - 1).outcome() == RaidOutcome.BEATEN
                        && told.getAsBoolean() == messages && owner.said.size() == (messages ? 1 : 0)
                        , "nest.messages " + messages + ": a raid beaten on its way home: told " + owner.said);
                // The reset is repeated so the next pass of the loop can start a fresh raid on the
                // same target.
                n.memory.decided = -1L;
                n.memory.nextRaidDay = -1L;
                t.avoidUntil = -1L;
            }
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_logout_live", m_177042_ = 400)
    public static void ownerLogoutInTheAssault(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // The steps wait until all 4 raiders of the party are live before the assault starts.
            h.m_177425_().m_177552_(() -> h.m_246336_(RaidBodies.live(level, r).size() == 4
                    , "(waiting for the party)"))
                    .m_177562_(() -> {
                        RaidTestKit.assault(h, n, r);
                        List<Mob> party = RaidBodies.live(level, r);
                        Mob watched = party.get(0);
                        // One raider is left near a player; the rest go back to the camp.
                        BlockPos spot = h.m_177449_(new BlockPos(14, 2, 12));
                        BlockPos camp = h.m_177449_(new BlockPos(9, 2, 7));
                        watched.m_6027_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                        // Every raider except the first is sent to the camp, away from the player
                        // at 14, 14.
                        for (Mob other : party.subList(1, party.size())) {
                            other.m_6027_(camp.m_123341_() + 0.5, camp.m_123342_(), camp.m_123343_() + 0.5);
                        }
                        NestTestKit.player(h, 14, 14);
                        SZConfig.testOutOfSight = 3;
                        ItemEntity item = new ItemEntity(level, watched.m_20185_(), watched.m_20186_(), watched.m_20189_(),
                                new ItemStack(Items.f_42417_));
                        level.m_7967_(item);

                        RaidTestKit.logout(h, owner);
                        List<Mob> live = RaidBodies.live(level, r);
                        // The owner logging out turns the raid back in the same tick, with the
                        // owner-offline end.
                        h.m_246336_(r.stage == RaidStage.RETREAT && r.end == RaidEnd.OWNER_OFFLINE
                                , "Not turned back at once: " + r.stage + " " + r.end);
                        // Every raider out of sight is taken out of the world at once. Only the
                        // one standing near a player stays live.
                        h.m_246336_(live.size() == 1 && live.get(0) == watched
                                , "Not every unwatched raider went to paper in the same tick: " + live.size() + " live");
                        // The raider left in the world may neither break blocks nor pick up items.
                        ZombieMind mind = ZombieMind.get(watched);
                        BlockPos plank = h.m_177449_(new BlockPos(4, 2, 7));
                        // A block is placed for the griefing check. Flag 2 sends the change to
                        // clients without a block update.
                        level.m_7731_(plank, Blocks.f_50705_.m_49966_(), 2);
                        h.m_246336_(
                                !SiegeRules.griefAllowed(watched, mind)
                                        && !ForgeEventFactory.onEntityDestroyBlock(watched, plank, level.m_8055_(plank))
                                        && !RaidRules.mayCollect(watched, item)
                                , "The raider left in the world may still break or pick up");
                    }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sleep", m_177042_ = 100)
    public static void noSleepNextToACamp(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testNestMaxLive = 0;
        SZConfig.testRaidMaxAlive = 0;
        ZenroVelTests.whenLoaded(h, () -> {
            h.m_177100_();
            Nest n = bodiesNest(h);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            BlockPos near = h.m_177449_(new BlockPos(3, 2, 7));
            BlockPos far = near.m_7918_(0, 0, 60);
            Raid r = RaidTestKit.inCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            // The camp flag is dropped and synced, so the first bed check below runs with no camp
            // at all.
            r.campSet = false;
            RaidTestKit.sync(n, r);
            // Without a camp the bed reports no problem.
            h.m_246336_(sleepResult(owner, near) == null, "No camp yet, and the bed refuses");

            RaidTestKit.campAt(h, n, r, 12, 12);
            // A bed next to the camp reports NOT_SAFE. A bed 60 blocks away along z reports no
            // problem.
            h.m_246336_(sleepResult(owner, near) == Player.BedSleepingProblem.NOT_SAFE
                    , "A bed next to the camp lets him sleep");
            h.m_246336_(sleepResult(owner, far) == null, "A bed 60 blocks from the camp refuses");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_sleep_off", m_177042_ = 300)
    public static void noSleepNearCampOffAllowsSleep(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        SZConfig.testRaidNoSleepNearCamp = false;
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = bodiesNest(h);
            NestBank bank = NestManager.bank(level, n);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());
            Raid r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
            RaidTestKit.holdCamp(r);
            // The checks wait until at least one raider is out, so the sleep end has live bodies
            // to bring back.
            h.m_177425_().m_177552_(() -> h.m_246336_(!RaidBodies.live(level, r).isEmpty()
                            , "(waiting for the party)"))
                    .m_177562_(() -> {
                        // A bed next to the camp lets him sleep once the option is off ...
                        h.m_246336_(sleepResult(owner, h.m_177449_(new BlockPos(3, 2, 7))) == null
                                , "noSleepNearCamp off, and the bed refuses");
                        // ... and sleeping through to the next morning ends the raid.
                        MinecraftForge.EVENT_BUS.post(new SleepFinishedTimeEvent(
                                level, (level.m_46468_() / 24000L + 1L) * 24000L, level.m_46468_()));
                        NestMemory.RaidLogEntry last = n.memory.raidLog.get(n.memory.raidLog.size() - 1);
                        // The bank no longer holds a raid, and the last log entry is this raid,
                        // ended by sleep.
                        h.m_246336_(bank.raid == null && last.id() == r.id && last.end() == RaidEnd.SLEEP
                                , "The raid did not end: " + last);
                        h.m_246336_(RaidBodies.live(level, r).isEmpty()
                                        && NestTestKit.residents(level, n).isEmpty()
                                , "A member is still in the world");
                        // At least 6 members are still accounted for, either as sleepers or as
                        // virtual count, and no sleeper still carries a raid id.
                        h.m_246336_(bank.sleepers.size() + n.virtualTotal() >= 6
                                        && bank.sleepers.stream().allMatch(s -> s.raid == 0)
                                , "A member is lost or still out: " + NestTestKit.describe(h, n));
                    }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_raid_fault", m_177042_ = 300)
    public static void raidBodiesNeverStopTheServer(GameTestHelper h) {
        setup(h);
        RaidTestKit.arenaScale();
        ZenroVelTests.whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
            ServerPlayer owner = RaidTestKit.owner(h, 3, 7);
            RaidTestKit.wall(h, 7, 1, 14, Blocks.f_50069_.m_49966_());

            // Two stale trains, queued for removal.
            CartHorse first = RaidTestKit.trainTree(h, 12, 3, RaidTestKit.NORTH, n.id, 999, 1L);
            CartHorse second = RaidTestKit.trainTree(h, 12, 10, RaidTestKit.NORTH, n.id, 998, 1L);
            level.m_47205_(first);
            level.m_47205_(second);
            RaidCart firstCart = first.cart();
            RaidCart secondCart = second.cart();
            // The drivers are read only when the cart exists. The check below requires both
            // drivers to be non-null before the train is used.
            CartDriver throwing = firstCart != null ? firstCart.driver() : null;
            CartDriver secondDriver = secondCart != null ? secondCart.driver() : null;
            h.m_246336_(throwing != null && secondDriver != null
                            && RaidBodies.staleTrains() == 2
                            && firstCart.isStale() && secondCart.isStale()
                    , "The two trains are not stale: " + RaidBodies.staleTrains() + " queued");
            // Another mod's listener that throws once when the first train's driver leaves the level.
            boolean[] leaving = {false};
            // This stands in for a faulty third-party listener. It is registered at HIGHEST
            // priority so it runs before the mod's own handlers for the same event.
            Consumer<EntityLeaveLevelEvent> faultyLeave = leave -> {
                // The flag is cleared before throwing, so the listener throws only once even if
                // the same driver fires a second leave event.
                if (leaving[0] && leave.getEntity() == throwing) {
                    leaving[0] = false;
                    throw new IllegalStateException("another mod's bug (a test)");
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    EntityLeaveLevelEvent.class, faultyLeave);
            Throwable escaped = null;
            try {
                leaving[0] = true;
                RaidBodies.discardStale(level);
            } catch (Throwable e) {
                escaped = e;
            } finally {
                leaving[0] = false;
                MinecraftForge.EVENT_BUS.unregister(faultyLeave);
            }
            h.m_246336_(escaped == null && RaidBodies.staleTrains() == 0
                    , "A stale train whose removal threw: " + escaped
                            + ", " + RaidBodies.staleTrains() + " still queued");
            // And it did not merely not throw: every one of them went, not only the first.
            h.m_246336_(first.m_213877_() && firstCart.m_213877_()
                            && second.m_213877_() && secondCart.m_213877_() && secondDriver.m_213877_()
                    , "The stale trains did not go: "
                            + first.m_213877_() + " " + firstCart.m_213877_() + ", "
                            + second.m_213877_() + " " + secondCart.m_213877_() + " " + secondDriver.m_213877_());
            // The driver whose leave event threw may still be found in the level by its UUID. It
            // is discarded here so it does not stay in the arena for the rest of the test.
            if (level.m_8791_(throwing.m_20148_()) != null) throwing.m_146870_();
            // Another mod's listener that throws while a raider is spawned, once armed.
            boolean[] armed = {false};
            Consumer<MobSpawnEvent.FinalizeSpawn> faulty = spawn -> {
                if (armed[0]) throw new IllegalStateException("another mod's bug (a test)");
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false,
                    MobSpawnEvent.FinalizeSpawn.class, faulty);
            Raid r;
            try {
                r = RaidTestKit.atCamp(h, n, RaidTestKit.target(h, n, 3, 7, new UUID[]{owner.m_20148_()}));
                RaidTestKit.holdCamp(r);
                int reserved = r.reserve.size();
                h.m_246336_(reserved > 0 && RaidBodies.live(level, r).isEmpty()
                        , "The party: " + r.reserve + ", " + RaidBodies.live(level, r).size() + " out");

                long now = level.m_46467_();
                // -1 stays in place only if tick throws, so the check below fails in that case
                // instead of passing on a default of zero.
                int made = -1;
                // The spawn listener is armed only around this one tick, so the raid setup above
                // ran without it.
                armed[0] = true;
                try {
                    // Any RuntimeException that escapes tick fails the test, because in the game
                    // it would reach the server's tick.
                    made = RaidBodies.tick(level, now, 2);
                } catch (RuntimeException e) {
                    h.m_177284_("A raider coming out let another mod's exception out to the server's tick: " + e);
                } finally {
                    armed[0] = false;
                }
                // After the throw, nothing came out, the nest is marked as left alone (faultUntil
                // lies after now), and the reserve is the same size as before, so no member was
                // lost to the failed spawn.
                h.m_246336_(made == 0 && n.faultUntil > now
                                && r.reserve.size() == reserved && RaidBodies.live(level, r).isEmpty()
                        , "After the throw: " + made + " out, nest left alone until "
                                + n.faultUntil + " (now " + now + "), reserve " + r.reserve);
                // Five ticks later the nest is still inside its fault window, and still nobody
                // comes out, even with the listener disarmed.
                h.m_246336_(RaidBodies.tick(level, now + 5L, 2) == 0
                                && RaidBodies.live(level, r).isEmpty()
                        , "A member of a nest left alone came out");
                // The fault window is cleared so the wait below can see the party come out once
                // the faulty listener is gone.
                n.faultUntil = 0L;
            } finally {
                MinecraftForge.EVENT_BUS.unregister(faulty);
            }
            // The test passes only when some tick finally brings a member of the party out into
            // the world.
            h.m_177361_(() -> h.m_246336_(!RaidBodies.live(level, r).isEmpty()
                    , "(waiting for the party)"));
        });
    }

}
