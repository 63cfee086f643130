package com.zenrovel.test;
import com.mojang.authlib.GameProfile;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.secret.TrapSurveyor;
import com.zenrovel.registry.ModEntities;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The traps (see {@link com.zenrovel.nest.secret.TrapControl}): what springs them, how long
 * they wait, how the pit comes open and shuts, and how the gravel chambers drop and re-arm.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {
    /** Only a survival player springs the pit; residents and creative players do not. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_spring", m_177042_ = 300)
    public static void pitSpringsOnlyForPlayers(GameTestHelper helper) {
        setup(helper);
        // Each test runs only after the arena chunks have loaded, so the nest, the layout and the
        // trap slot are built inside the callback rather than straight after setup.
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            long now = level.m_46467_();
            // A resident standing on the trap does not spring it.
            Zombie foreman = NestTestKit.resident(helper, nest, 9, 7, null, Job.FORAGER);
            SecretTestKit.moveTo(foreman, trap.at(0, 0, 0));
            TrapControl.tick(level, nest, layout, now);
            // Warnings and alarms are counters kept across the whole run, so each check here
            // compares them with the exact number this test should have caused so far, and a test
            // that springs more traps must expect the higher numbers.
            helper.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0, "A resident sprang the pit");
            foreman.m_146870_();
            // Nor does a creative player.
            ServerPlayer guard = NestTestKit.watcher(helper, 3, 3);
            // The watcher is treated as a creative player, which is why it leaves the trap armed;
            // the survival player is placed on the same spot only after the watcher has left.
            SecretTestKit.onTrap(guard, trap);
            TrapControl.tick(level, nest, layout, now);
            helper.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0, "A creative player sprang the pit");
            ZenroVelTests.leave(helper, guard);
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.tick(level, nest, layout, now);
            // A warning first: the cover holds until it is over.
            helper.m_246336_(pit.trap.is("warned") && TrapControl.warnings == 1
                    && SecretTestKit.coverOpen(level, pit) == 0,
                    "No warning first: " + pit.trap.state + ", warnings " + TrapControl.warnings);
            // One tick before its time is up.
            TrapControl.tick(level, nest, layout, now + 10L - 1L);
            helper.m_246336_(pit.trap.is("warned") && SecretTestKit.coverOpen(level, pit) == 0,
                    "It sprang before its warning was over");
            // The pit's warning runs ten ticks from the tick that warned, so exactly now + 10
            // springs it; the previous tick at now + 9 still left it warned.
            TrapControl.tick(level, nest, layout, now + 10L);
            NestTestKit.clearItems(helper);
            // The cover is open, and the nest raises an alarm at the trap.
            helper.m_246336_(pit.trap.is("sprung")
                    && SecretTestKit.coverOpen(level, pit) == 6,
                    "It did not spring: " + pit.trap.state + ", open " + SecretTestKit.coverOpen(level, pit));
            // The alarm must fall inside the trap's box grown by one block on every side, so an
            // alarm raised at the nest centre or at the player would fail this check.
            helper.m_246336_(TrapControl.alarms == 1 && TrapControl.lastAlarm != null
                            && TrapControl.box(pit).m_82400_(1.0).m_82390_(TrapControl.lastAlarm),
                    "No GATE alarm at the trap: " + TrapControl.alarms + " at " + TrapControl.lastAlarm);
            // Opening the cover drops no items.
            helper.m_246336_(level.m_45976_(ItemEntity.class, TrapControl.box(pit).m_82400_(2.0)).isEmpty(),
                    "The cover dropped items");
            ZenroVelTests.leave(helper, player);
            helper.m_177412_();
        });
    }

    /**
     * The lid does not close over a player in the pit, nor while a player who logged out inside
     * still holds it; once he is out of the pit, it closes.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_lid", m_177042_ = 300)
    public static void pitNeverClosesOverAPlayer(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            // A long reset, so that it is the player holding the lid and not the clock.
            SZConfig.testTrapResetTicks = 24 * 50;
            long now = level.m_46467_();
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.spring(level, nest, layout, pit, player, now, true);
            SecretTestKit.moveTo(player, trap.at(0, -4, 0));
            // While he is in the pit the cover stays open and no repair is queued in it.
            for (int i = 1; i <= 30; i++) {
                TrapControl.tick(level, nest, layout, now + i * 100L);
                // Running the repair sweep along with the trap checks that the open cover cells
                // stay owned by the trap and are never queued as damage to be rebuilt.
                RepairSweep.sweep(level, nest);
            }
            helper.m_246336_(pit.trap.is("sprung")
                    && SecretTestKit.coverOpen(level, pit) == 6,
                    "The pit closed over the player");
            for (long cell : pit.cover) {
                helper.m_246336_(!NestConstruction.repairQueuedAt(nest, BlockPos.m_122022_(cell))
                                && NestExtras.owns(nest, cell),
                        "A repair was queued in the open cover");
            }
            ZenroVelTests.leave(helper, player);
            // The player has left and 3010 is past the 1200-tick reset, so the lid shuts on this
            // tick and the trap gives up ownership of its cover cells.
            TrapControl.tick(level, nest, layout, now + 3010L);
            helper.m_246336_(pit.trap.is("armed")
                    && SecretTestKit.coverOpen(level, pit) == 0
                    && !NestExtras.owns(nest, pit.cover[0]),
                    "The cover did not come back: " + pit.trap.state
                            + ", open " + SecretTestKit.coverOpen(level, pit));
            // A player who logs out inside the pit keeps a hold on it.
            long after = now + 4000L;
            ServerPlayer walker = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(walker, trap);
            TrapControl.spring(level, nest, layout, pit, walker, after, true);
            SecretTestKit.moveTo(walker, trap.at(0, -4, 0));
            UUID walkerId = walker.m_20148_();
            // Logging out removes the player entity but keeps his UUID as the hold, so the lid
            // stays open while no one is standing in the pit.
            RaidTestKit.logout(helper, walker);
            helper.m_246336_(walkerId.equals(pit.trap.hold),
                    "No hold for the player who logged out inside: " + pit.trap.hold);
            for (int i = 1; i <= 30; i++) {
                TrapControl.tick(level, nest, layout, after + i * 100L);
            }
            helper.m_246336_(pit.trap.is("sprung")
                    && SecretTestKit.coverOpen(level, pit) == 6,
                    "The pit closed over a logged-out player");
            // He comes back standing in the hole: still held.
            FakePlayer returned = new FakePlayer(level, new GameProfile(walkerId, "sz-test-player"));
            SecretTestKit.moveTo(returned, trap.at(0, -4, 0));
            level.m_8834_(returned);
            ZenroVelTests.track(returned);
            TrapControl.tick(level, nest, layout, after + 3100L);
            helper.m_246336_(walkerId.equals(pit.trap.hold) && pit.trap.is("sprung"),
                    "The hold went while he was still in the pit");
            // Out of it: the lids come back not long after.
            SecretTestKit.moveTo(returned, trap.at(3, 0, 1));
            // Once he stands outside the pit, the hold clears on the next tick but the trap stays
            // sprung; the cover only shuts on a later tick, once nobody is in the pit.
            TrapControl.tick(level, nest, layout, after + 3110L);
            helper.m_246336_(pit.trap.hold == null && pit.trap.is("sprung"),
                    "Out of the pit: hold " + pit.trap.hold + ", " + pit.trap.state);
            ZenroVelTests.leave(helper, returned);
            TrapControl.tick(level, nest, layout, after + 3120L);
            helper.m_246336_(pit.trap.is("armed")
                    && SecretTestKit.coverOpen(level, pit) == 0,
                    "The cover did not come back after the hold");
            helper.m_177412_();
        });
    }

    /** A reset banks the residents trapped in the pit, and waits while a wild zombie is in it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_pit_bank", m_177042_ = 300)
    public static void pitResetBanksTrappedResidents(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            // A 200-tick reset is over by now + 300, so the only thing left holding the cover open
            // there is the player below.
            SZConfig.testTrapResetTicks = 200;
            long now = level.m_46467_();
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.spring(level, nest, layout, pit, player, now, true);
            SecretTestKit.moveTo(player, trap.at(-1, -4, 0));
            Zombie resident = NestTestKit.resident(helper, nest, 9, 7, null, Job.FORAGER);
            SecretTestKit.moveTo(resident, trap.at(1, -4, 0));
            UUID residentId = resident.m_20148_();
            TrapControl.tick(level, nest, layout, now + 300L);
            helper.m_246336_(pit.trap.is("sprung") && resident.m_6084_(),
                    "The pit closed with the player in it");
            // Once the player is gone, the cover shuts and the resident below is banked.
            ZenroVelTests.leave(helper, player);
            // When the cover shuts, a resident still in the pit is taken out of the world and kept
            // in the nest's bank as a sleeper under the same UUID, so it is not crushed or left
            // trapped.
            TrapControl.tick(level, nest, layout, now + 310L);
            helper.m_246336_(!resident.m_6084_()
                            && com.zenrovel.nest.NestManager.bank(level, nest).sleepers.stream()
                            .anyMatch(s -> s.uuid.equals(residentId)),
                    "The resident in the pit was not banked");
            helper.m_246336_(pit.trap.is("armed") && SecretTestKit.coverOpen(level, pit) == 0,
                    "The cover did not come back: " + pit.trap.state);
            // A wild zombie in the pit keeps the cover open until it is gone.
            long later = now + 1000L;
            // A spring with no player and the last flag false opens the pit without a warning or a
            // player hold. A wild zombie then holds the lid open only by being in the pit.
            TrapControl.spring(level, nest, layout, pit, null, later, false);
            Zombie wanderer = (Zombie) helper.m_177168_(EntityType.f_20501_, 9, 7, 7);
            SecretTestKit.moveTo(wanderer, trap.at(0, -4, 0));
            TrapControl.tick(level, nest, layout, later + 300L);
            helper.m_246336_(pit.trap.is("sprung")
                            && SecretTestKit.coverOpen(level, pit) == 6
                            && wanderer.m_6084_(),
                    "The pit closed over a wild zombie");
            wanderer.m_146870_();
            TrapControl.tick(level, nest, layout, later + 310L);
            helper.m_246336_(pit.trap.is("armed"),
                    "The cover did not come back once the zombie was gone");
            helper.m_177412_();
        });
    }

    /** The gravel trap warns for 20 ticks, then drops its chamber on the player. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_gravel", m_177042_ = 300)
    public static void gravelTrapWarnsThenDrops(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "gravel", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "gravel");
            Extra gravel = SecretTestKit.armedTrap(helper, nest, "gravel");
            // A two-row chamber of twelve gravel, held up by stone supports.
            helper.m_246336_(gravel.cells.length == 12 && gravel.fill.size() == 12,
                    "Not a two-row chamber: " + gravel.cells.length);
            for (long cell : gravel.cells) {
                helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_49994_),
                        "A chamber cell holds " + level.m_8055_(BlockPos.m_122022_(cell)));
            }
            for (long cell : gravel.cover) {
                helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_50069_),
                        "A support cell holds " + level.m_8055_(BlockPos.m_122022_(cell)));
            }
            long now = level.m_46467_();
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            TrapControl.tick(level, nest, layout, now);
            // The gravel trap warns for 20 ticks, so at now + 10 it is still warned. The warnings
            // counter reads 2 because the two ticks at now and at now + 10 each counted one.
            TrapControl.tick(level, nest, layout, now + 10L);
            // Halfway through the warning nothing has dropped yet.
            helper.m_246336_(gravel.trap.is("warned") && TrapControl.warnings == 2
                            && SecretTestKit.coverOpen(level, gravel) == 0,
                    "No 20 ticks of dust first: " + gravel.trap.state
                            + ", warnings " + TrapControl.warnings);
            TrapControl.tick(level, nest, layout, now + 20L);
            // For the gravel trap, "open" counts the stone supports that have been removed; six
            // open means every support is gone and the chamber above is free to fall.
            helper.m_246336_(gravel.trap.is("sprung")
                            && SecretTestKit.coverOpen(level, gravel) == 6
                            && TrapControl.alarms == 1,
                    "The support did not go: " + gravel.trap.state
                            + ", open " + SecretTestKit.coverOpen(level, gravel));
            BlockPos underAttic = player.m_20183_();
            // Once the gravel has fallen: the aisle is full, the player buried, the chamber empty.
            helper.m_177361_(() -> {
                for (int x = -1; x <= 1; x++) {
                    for (int y = 0; y <= 1; y++) {
                        for (int z = 0; z <= 1; z++) {
                            helper.m_246336_(level.m_8055_(trap.at(x, y, z)).m_60713_(Blocks.f_49994_),
                                    "No gravel at (" + x + ", " + y + ", " + z + ") yet");
                        }
                    }
                }
                BlockState head = level.m_8055_(underAttic.m_7494_());
                helper.m_246336_(level.m_8055_(underAttic).m_60713_(Blocks.f_49994_)
                                && head.m_60713_(Blocks.f_49994_)
                                && head.m_60800_(level, underAttic.m_7494_()) < 1.0F,
                        "The player is not buried in gravel he can dig");
                for (long cell : gravel.cells) {
                    helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60795_(),
                            "Gravel left in the chamber");
                }
                ZenroVelTests.leave(helper, player);
                // The repair sweep queues the gravel in the aisle.
                for (int i = 0; i < 20; i++) {
                    RepairSweep.sweep(level, nest);
                }
                helper.m_246336_(NestConstruction.repairQueuedAt(nest, trap.at(0, 0, 0))
                                || NestConstruction.repairQueuedAt(nest, trap.at(0, 1, 0)),
                        "No repair queued for the gravel in the aisle");
            });
        });
    }

    /**
     * A sprung chamber re-arms once a day, not next to a player, and not while its support
     * block has been replaced.
     */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_gravel_rearm", m_177042_ = 300)
    public static void gravelReArmsOnceADay(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "gravel", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "gravel");
            Extra gravel = SecretTestKit.armedTrap(helper, nest, "gravel");
            long now = level.m_46467_();
            TrapControl.spring(level, nest, layout, gravel, null, now, false);
            // Left to settle.
            helper.m_177425_().m_177544_(40).m_177562_(() -> {
                SecretTestKit.clearAisle(level, trap);
                for (long cell : gravel.cells) {
                    helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60795_(),
                            "The chamber's gravel did not fall");
                }
                // Ten ticks short of a day: still sprung.
                TrapControl.tick(level, nest, layout, now + 24000L - 10L);
                helper.m_246336_(gravel.trap.is("sprung"), "Re-armed before a day");
                // And not with a player nearby.
                ServerPlayer walker = NestTestKit.watcher(helper, 3, 3);
                SecretTestKit.moveTo(walker, trap.at(0, 0, -2));
                TrapControl.tick(level, nest, layout, now + 24000L);
                helper.m_246336_(gravel.trap.is("sprung"), "Re-armed next to a player");
                ZenroVelTests.leave(helper, walker);
                // A day on, with nobody near, the chamber fills again.
                TrapControl.tick(level, nest, layout, now + 24000L);
                helper.m_246336_(gravel.trap.is("armed")
                                && SecretTestKit.coverOpen(level, gravel) == 0
                                && gravel.trap.used == 12,
                        "Not re-armed a day later: " + gravel.trap.state
                                + ", used " + gravel.trap.used);
                for (long cell : gravel.cells) {
                    helper.m_246336_(level.m_8055_(BlockPos.m_122022_(cell)).m_60713_(Blocks.f_49994_),
                            "The chamber was not filled again");
                }
                // Setting the re-arm days to 0 takes out the wait but not the 12-a-day cap, so the
                // next refill is refused only because this day's gravel is used up.
                SZConfig.testGravelRearmDays = 0;
                TrapControl.spring(level, nest, layout, gravel, null, now + 24010L, false);
            }).m_177544_(40).m_177562_(() -> {
                SecretTestKit.clearAisle(level, trap);
                // The same day it stays sprung: twelve gravel a day at most.
                TrapControl.tick(level, nest, layout, now + 24100L);
                helper.m_246336_(gravel.trap.is("sprung") && gravel.trap.used == 12,
                        "More than 12 gravel in a day: " + gravel.trap.used);
                // The next day it re-arms.
                gravel.trap.day -= 1;
                TrapControl.tick(level, nest, layout, now + 24110L);
                helper.m_246336_(gravel.trap.is("armed") && gravel.trap.used == 12,
                        "Not re-armed the next day: " + gravel.trap.state);
                TrapControl.spring(level, nest, layout, gravel, null, now + 24120L, false);
            }).m_177544_(40).m_177562_(() -> {
                SecretTestKit.clearAisle(level, trap);
                // Planks in place of a support break the trap.
                BlockPos cell = BlockPos.m_122022_(gravel.cover[0]);
                // Flag 3 updates neighbours and sends the change to clients, so the trap sees the
                // planks the way it would see a block a player placed.
                level.m_7731_(cell, Blocks.f_50705_.m_49966_(), 3);
                gravel.trap.day -= 1;
                TrapControl.tick(level, nest, layout, now + 24200L);
                // While something other than air or stone stands in a support cell, the trap stays
                // broken and does not re-arm, and the foreign block is left where it is.
                helper.m_246336_(gravel.trap.is("broken") && level.m_8055_(cell).m_60713_(Blocks.f_50705_),
                        "Not BROKEN: " + gravel.trap.state);
                // It stays broken while the planks are there.
                TrapControl.tick(level, nest, layout, now + 24210L + 600L);
                helper.m_246336_(gravel.trap.is("broken"), "BROKEN went while the planks were there");
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                // Two ticks are needed once the planks are removed: the first clears the broken
                // state and the second refills the chamber.
                TrapControl.tick(level, nest, layout, now + 24220L + 1200L);
                TrapControl.tick(level, nest, layout, now + 24230L + 1200L);
                helper.m_246336_(gravel.trap.is("armed")
                                && SecretTestKit.coverOpen(level, gravel) == 0,
                        "Not re-armed once the planks were gone: " + gravel.trap.state);
                helper.m_177412_();
            });
        });
    }

    /** A lookout that sees the player springs the trap at once, with no warning. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_lookout", m_177042_ = 300)
    public static void lookoutSpringsTrapsAtOnce(GameTestHelper helper) {
        setup(helper);
        SecretTestKit.on185();
        whenLoaded(helper, () -> {
            ServerLevel level = helper.m_177100_();
            Nest nest = SecretTestKit.raisedMini(helper, "pit", 1);
            NestLayout layout = NestManager.layout(nest);
            TrapSurveyor.Slot trap = SecretTestKit.slot(helper, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(helper, nest, "pit");
            // A lookout posted at the nest's lookout anchor.
            ScreamerZombie eyes = (ScreamerZombie) ModEntities.SCREAMER.get().m_20615_(level);
            SecretTestKit.moveTo(eyes, layout.anchors().lookout);
            // With its AI off the lookout stays at its anchor, so it cannot walk out of sight of
            // the trap between the sight check and the tick.
            eyes.m_21557_(true);
            level.m_7967_(eyes);
            NestPopulation.link(level, nest, eyes, Job.LOOKOUT, true);
            // The link's phase is set by hand to the lookout post, because only a lookout on its
            // post fires traps without a warning.
            NestPopulation.linkOf(eyes, nest.id).phase = NestLink.Phase.LOOKOUT_POST;
            ServerPlayer player = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(player, trap);
            helper.m_246336_(eyes.m_142582_(player), "The lookout does not see the trap");
            long now = level.m_46467_();
            TrapControl.tick(level, nest, layout, now);
            helper.m_246336_(pit.trap.is("sprung")
                            && SecretTestKit.coverOpen(level, pit) == 6
                            && TrapControl.warnings == 0
                            && TrapControl.lookoutSprang == 1,
                    "The lookout did not spring it at once: " + pit.trap.state
                            + ", warnings " + TrapControl.warnings);
            eyes.m_146870_();
            // With trapsNeedLookout set, the traps do not fire without a lookout.
            SZConfig.testTrapsNeedLookout = true;
            ZenroVelTests.leave(helper, player);
            // The reset call returns whether the pit closed; the player leaves first so that no
            // hold keeps the lid open.
            helper.m_246336_(TrapControl.reset(level, nest, layout, pit, now + 10L, true) && pit.trap.is("armed"),
                    "The pit was not reset");
            ServerPlayer second = NestTestKit.player(helper, 3, 3);
            SecretTestKit.onTrap(second, trap);
            for (int i = 1; i <= 5; i++) {
                // These ticks run from now + 30 to now + 70, more than enough time for a warning
                // to start and run out, so an armed trap here shows the missing lookout stopped
                // it.
                TrapControl.tick(level, nest, layout, now + 10L * i + 20L);
            }
            helper.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0,
                    "trapsNeedLookout without a lookout: " + pit.trap.state);
            ZenroVelTests.leave(helper, second);
            helper.m_177412_();
        });
    }

}
