package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.GrieferZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestProtection;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.crow.CrowHollow;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.nest.secret.TrapControl;
import com.zenrovel.nest.secret.TrapSurveyor;
import com.zenrovel.registry.ModEntities;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {

    /** A trap does nothing while mobGriefing is off, takes nothing a claim refuses, and leaves
     *  the blocks a player set on or over its cover where they are. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_rules", m_177042_ = 300)
    public static void trapsRespectGriefingAndClaims(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            NestLayout layout = NestManager.layout(n);
            TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");
            Extra pit = SecretTestKit.armedTrap(h, n, "pit");
            ServerPlayer joe = NestTestKit.player(h, 3, 3);
            SecretTestKit.onTrap(joe, s);
            long t = level.m_46467_();

            // mobGriefing off: the trap stays armed and gives no warning.
            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(false, level.m_7654_());
            // Cleared after each change of the rule, here and below, so the next tick works from
            // the rule as it now stands rather than from a griefing state noted before the change.
            n.griefingAt = Long.MIN_VALUE;
            // Four ticks ten apart, t to t+30, give the trap every chance to warn or spring while
            // griefing is off.
            for (int k = 0; k <= 3; k++) TrapControl.tick(level, n, layout, t + 10L * k);
            // Read before the rule is switched back on, since the result must describe the ticks
            // that ran with griefing off.
            boolean inert = pit.trap.is("armed") && TrapControl.warnings == 0;

            level.m_46469_().m_46170_(GameRules.f_46132_).m_46246_(true, level.m_7654_());
            n.griefingAt = Long.MIN_VALUE;
            // The assertion comes after the rule is restored: a failing assertion throws, and
            // checking first would leave mobGriefing off for every later test in the level.
            h.m_246336_(inert, "mobGriefing off: the trap worked");

            // mobGriefing on, but a claim refuses the block: nothing is taken and the cover stays shut.
            Consumer<LivingDestroyBlockEvent> claim = e -> { if (NestManager.isPhantom(e.getEntity())) e.setCanceled(true); };
            // Registered just around the one spring call and removed in the finally block, so a
            // throw inside spring cannot leave the refusal active for the steps below or for other
            // tests.
            MinecraftForge.EVENT_BUS.addListener(claim);
            int taken;
            try {
                taken = TrapControl.spring(level, n, layout, pit, joe, t + 100L, false);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(claim);
            }
            // Both must hold: nothing counted as taken and no cover tile open.
            h.m_246336_(taken == 0 && SecretTestKit.coverOpen(level, pit) == 0, "A claim's refusal was not respected: " + taken);
            // The pit must be re-armed before the second spring, or that spring would act on a
            // trap that is still sprung.
            h.m_246336_(TrapControl.reset(level, n, layout, pit, t + 110L, true), "Not reset");
            // Blocks a player set on the cover, and a carpet over it.
            level.m_7731_(BlockPos.m_122022_(pit.cover[0]), Blocks.f_50705_.m_49966_(), 3);
            level.m_7731_(BlockPos.m_122022_(pit.cover[1]), Blocks.f_50741_.m_49966_(), 3);
            // The carpet goes on the block above the third cover tile, not in it, so the third
            // tile itself still belongs to the trap.
            BlockPos carpet = BlockPos.m_122022_(pit.cover[2]).m_7494_();
            level.m_7731_(carpet, Blocks.f_50350_.m_49966_(), 3);

            // mobGriefing ON: defences placed by a PLAYER on the very tiles hold, untouched.
            taken = TrapControl.spring(level, n, layout, pit, joe, t + 200L, false);
            // Three blocks are still counted as taken, yet both tiles a player set and the carpet
            // stay where they were, and the third tile is expected to hold the block checked here.
            h.m_246336_(taken == 3 && level.m_8055_(BlockPos.m_122022_(pit.cover[0])).m_60713_(Blocks.f_50705_)
                    && level.m_8055_(BlockPos.m_122022_(pit.cover[1])).m_60713_(Blocks.f_50741_)
                    && level.m_8055_(carpet).m_60713_(Blocks.f_50350_)
                    && level.m_8055_(BlockPos.m_122022_(pit.cover[2])).m_60713_(Blocks.f_50069_),
                    "A player's block was taken: " + taken);

            ZenroVelTests.leave(h, joe);
            h.m_177412_();
        });
    }

    /** The trap record round-trips, and with the traps or the pits switched off no trap is
     *  surveyed or worked; a pit sprung while switched off still closes after the reset time. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_off", m_177042_ = 300)
    public static void trapsOffIsOneEightFour(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = SecretTestKit.raisedMini(h, "pit", 1);
            NestLayout layout = NestManager.layout(n);
            TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "pit");

            // Round-trip: a key the record does not know is kept.
            Extra saved = new Extra("pit", 1, new long[]{ s.at(0, -2, 0).m_121878_() });
            saved.cover = new long[]{ s.at(0, -1, 0).m_121878_(), s.at(1, -1, 0).m_121878_() };
            saved.trap = new Extra.Trap();
            saved.trap.state = "sprung";
            saved.trap.at = 1234L;
            saved.trap.mask = 3;
            saved.trap.was[1] = Blocks.f_50069_.m_49966_();
            saved.trap.hold = UUID.randomUUID();
            saved.trap.day = 7L;
            saved.trap.used = 12;
            CompoundTag tag = saved.save();
            // The unknown key is added after saving. Comparing the whole re-saved tag with this
            // one then proves that load keeps keys it does not read.
            tag.m_128469_("Trap").m_128359_("FutureKey", "kept");
            Extra loaded = Extra.load(tag);
            h.m_246336_(loaded.save().equals(tag) && loaded.trap.hold.equals(saved.trap.hold)
                            && loaded.trap.was[1] == saved.trap.was[1] && loaded.cover.length == 2,
                    "The trap record did not round-trip: " + tag + " / " + loaded.save());
            // A WARNED trap loads back as ARMED.
            tag.m_128469_("Trap").m_128359_("State", "warned");
            h.m_246336_(Extra.load(tag).trap.is("armed"), "A WARNED trap did not load as ARMED");

            // traps off: the survey finds nothing.
            SZConfig.testSecretsTraps = false;
            // Long.MAX_VALUE is passed as the time.
            Secrets.survey(level, n, layout, Long.MAX_VALUE);
            // Nothing may appear in the nest's extras, in the positions it owns, or in the pit
            // record.
            h.m_246336_(n.extras.isEmpty() && NestExtras.owned(n).isEmpty() && n.secrets.pitAt == 0L,
                    "traps off: a trap was surveyed");
            // Setting an override back to null returns the switch to its configured value. Each
            // override in this file is cleared this way before the test moves on.
            SZConfig.testSecretsTraps = null;

            // With the 1.8.5 fixes off the traps are off too; then the defaults.
            SZConfig.testFixes185 = false;
            h.m_246336_(!SZConfig.secretsTraps(), "The 1.8.5 switches off leave the traps on");
            SZConfig.testFixes185 = null;
            // With every override cleared these are the shipped defaults, including a reset time
            // of 1200 ticks and re-arming gravel after one day.
            h.m_246336_(SZConfig.secretsTraps() && SZConfig.secretsPits() && SZConfig.secretsGravel()
                            && SZConfig.secretsPitSpikes() && SZConfig.secretsBaitChest()
                            && !SZConfig.secretsTrapsNeedLookout() && SZConfig.secretsTrapResetTicks() == 1200
                            && SZConfig.secretsGravelRearmDays() == 1,
                    "The [secrets] trap defaults");

            // traps off: an armed pit neither warns nor opens.
            SZConfig.testSecretsTraps = true;
            // Traps are switched on only long enough to arm the pit, then off again, so the pit is
            // armed when the switch goes off.
            Extra pit = SecretTestKit.armedTrap(h, n, "pit");
            SZConfig.testSecretsTraps = false;
            ServerPlayer joe = NestTestKit.player(h, 3, 3);
            SecretTestKit.onTrap(joe, s);
            long t = level.m_46467_();
            for (int k = 0; k <= 3; k++) TrapControl.tick(level, n, layout, t + 10L * k);
            h.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0
                    && SecretTestKit.coverOpen(level, pit) == 0 && !NestExtras.owns(n, pit.cover[0]),
                    "traps off: the pit worked");

            // pits off: the pit stays armed.
            SZConfig.testSecretsTraps = true;
            SZConfig.testSecretsPits = false;
            // Ticks t+40 to t+60 carry on from the loop above without going back in time.
            for (int k = 4; k <= 6; k++) TrapControl.tick(level, n, layout, t + 10L * k);
            h.m_246336_(pit.trap.is("armed") && TrapControl.warnings == 0,
                    "pits off: the pit worked");
            ZenroVelTests.leave(h, joe);

            // A pit sprung while switched off closes once the reset time has passed.
            TrapControl.spring(level, n, layout, pit, null, t + 100L, false);
            // One tick at exactly spring time plus the reset time must be enough for the pit to
            // close while still switched off.
            TrapControl.tick(level, n, layout, t + 100L + SZConfig.secretsTrapResetTicks());
            h.m_246336_(pit.trap.is("armed") && SecretTestKit.coverOpen(level, pit) == 0,
                    "An open pit switched off never closed");
            h.m_177412_();
        });
    }

    /** A gravel trap's bait chest is stocked with iron paid from the forge. A creative player
     *  trips nothing; anyone else opening it raises the gate alarm, rings the bell and brings the
     *  gravel down at once. Re-arming refills the chest from the forge, and with
     *  [secrets.baitChest] off no chest is set. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_trap_bait", m_177042_ = 300)
    public static void baitChestRingsAndDrops(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = SecretTestKit.raisedMini(h, "gravel", 3);
            NestLayout layout = NestManager.layout(n);
            TrapSurveyor.Slot s = SecretTestKit.slot(h, layout, "gravel");
            NestBank bank = NestManager.bank(level, n);
            // Five iron in the forge. The chest takes three, so two are left, as checked below.
            bank.forge.iron = 5;
            Extra gravel = SecretTestKit.armedTrap(h, n, "gravel");

            // The bait chest is set in its cell with three iron taken from the forge.
            BlockPos cell = s.at(ExtraKit.BAIT);
            // The chest must be at the bait cell, be a container, carry this nest's bait mark,
            // hold three iron, and leave two in the forge.
            boolean placed = gravel.bait == cell.m_121878_() && level.m_7702_(cell) instanceof Container c
                    && TrapControl.isBait(level.m_7702_(cell), n.id)
                    && c.m_18947_(Items.f_42416_) == 3
                    && bank.forge.iron == 2;
            h.m_246336_(placed, "The bait chest: " + level.m_8055_(cell) + ", forge iron " + bank.forge.iron);
            Container chest = (Container) level.m_7702_(cell);

            // A creative player opening it trips nothing.
            ServerPlayer joe = NestTestKit.watcher(h, 3, 3);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                    joe, InteractionHand.MAIN_HAND, cell, new BlockHitResult(
                    Vec3.m_82512_(cell), Direction.UP, cell, false)));
            h.m_246336_(TrapControl.alarms == 0 && gravel.trap.is("armed"),
                    "A creative player sprang the bait");
            ZenroVelTests.leave(h, joe);
            // The forge switch is turned on and the bell station bit set before the bell is
            // placed. Both are turned back off once the alarm is checked.
            SZConfig.testForge = true;
            n.forge.stations |= Station.BELL.bit;
            // A bell in the first trophy alcove.
            Anchors.TrophySlot alcove = layout.anchors().trophySlots.get(0);
            // The bell faces the way the alcove does.
            level.m_7731_(alcove.pos(),
                    Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49679_, alcove.facing()), 3);
            n.bellAt = -2305843009213693952L;
            ServerPlayer mort = NestTestKit.player(h, 3, 3);
            // The second player stands beside the chest, not on the gravel cover, so the drop can
            // only come from opening the bait.
            SecretTestKit.moveTo(mort, s.at(-1, 0, 1));
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(
                    mort, InteractionHand.MAIN_HAND, cell, new BlockHitResult(
                    Vec3.m_82512_(cell), Direction.UP, cell, false)));
            // Exactly one alarm, placed at the centre of the chest's block.
            h.m_246336_(TrapControl.alarms == 1 && Vec3.m_82512_(cell).equals(TrapControl.lastAlarm),
                    "No GATE alarm at the chest: " + TrapControl.lastAlarm);
            // The bell rang, and the gravel came down at once, without a warning.
            BlockEntity bell = level.m_7702_(alcove.pos());
            h.m_246336_(bell instanceof BellBlockEntity rung && rung.f_58814_,
                    "The bell did not ring");
            // The gravel is sprung with six cover tiles open and no warning counted, so the alarm
            // skipped the warning step.
            h.m_246336_(gravel.trap.is("sprung") && SecretTestKit.coverOpen(level, gravel) == 6
                            && TrapControl.warnings == 0,
                    "The gravel did not come down at once: " + gravel.trap.state + ", warnings " + TrapControl.warnings);
            SZConfig.testForge = false;
            ZenroVelTests.leave(h, mort);

            // Empty the chest and the forge.
            chest.m_6211_();
            bank.forge.iron = 0;

            long t = level.m_46467_();
            // Each step runs 40 ticks after the one before, leaving time for blocks to settle.
            h.m_177425_().m_177544_(40).m_177562_(() -> {
                // Re-armed with no iron in the forge: the chest stays empty.
                SecretTestKit.clearAisle(level, s);
                // A day after the alarm and again five ticks later, giving the trap the time to
                // re-arm and then stock its bait.
                TrapControl.tick(level, n, layout, t + 24000L);
                TrapControl.tick(level, n, layout, t + 24005L);
                // With no iron in the forge the trap still re-arms, no bait is left owing, the
                // chest stays empty and keeps its mark.
                h.m_246336_(gravel.trap.is("armed") && !gravel.trap.baitDue && chest.m_7983_()
                                && bank.forge.iron == 0
                                && TrapControl.isBait(level.m_7702_(cell), n.id),
                        "Re-armed: " + gravel.trap.state + ", the chest empty " + chest.m_7983_());
                bank.forge.iron = 5;
                TrapControl.spring(level, n, layout, gravel, null, t + 24010L, false);
            }).m_177544_(40).m_177562_(() -> {
                // A day on, re-armed again: the chest is refilled from the forge.
                SecretTestKit.clearAisle(level, s);
                // The recorded day is moved back one so the one-day re-arm interval counts as
                // passed.
                gravel.trap.day -= 1L;
                TrapControl.tick(level, n, layout, t + 48020L);
                TrapControl.tick(level, n, layout, t + 48025L);
                // Three iron again, leaving two of the five in the forge.
                h.m_246336_(gravel.trap.is("armed") && chest.m_18947_(Items.f_42416_) == 3
                                && bank.forge.iron == 2,
                        "Not refilled from the forge: " + chest.m_18947_(Items.f_42416_) + ", forge " + bank.forge.iron);
                // The chest is removed and [secrets.baitChest] switched off.
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
                NestTestKit.clearItems(h);
                SZConfig.testBaitChest = false;
                TrapControl.spring(level, n, layout, gravel, null, t + 48030L, false);
            }).m_177544_(40).m_177562_(() -> {
                // Re-armed with baitChest off: no chest is set.
                SecretTestKit.clearAisle(level, s);
                gravel.trap.day -= 1L;
                TrapControl.tick(level, n, layout, t + 72040L);
                TrapControl.tick(level, n, layout, t + 72045L);
                h.m_246336_(gravel.trap.is("armed") && level.m_8055_(cell).m_60795_(),
                        "baitChest off: a chest was set");
                h.m_177412_();
            });
        });
    }

    /**
     * Places a container of the given type at height 2 of the grid position and puts the stack in
     * slot 0. The spot is checked to be air first, so a clash with the hall fails the test at
     * once.
     */
    private static BlockPos container(GameTestHelper h, int gx, int gz, Block type, ItemStack inside) {
        BlockPos pos = h.m_177449_(new BlockPos(gx, 2, gz));
        h.m_246336_(h.m_177100_().m_8055_(pos).m_60795_(),
                "Not free in the hall: " + gx + ", " + gz + ": " + h.m_177100_().m_8055_(pos));
        h.m_177100_().m_7731_(pos, type.m_49966_(), 3);
        ((Container) h.m_177100_().m_7702_(pos)).m_6836_(0, inside);
        return pos;
    }

    /** How many of the item the container at pos holds, or 0 where there is no container. */
    private static int count(GameTestHelper h, BlockPos pos, Item item) {
        return h.m_177100_().m_7702_(pos) instanceof Container c ? c.m_18947_(item) : 0;
    }

    /** A Griefer robs a player's chest but leaves the containers marked as the nest's own. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_griefer_marks", m_177042_ = 600)
    public static void griefersLeaveTheNestsContainers(GameTestHelper h) {
        setup(h);
        SecretTestKit.on185();
        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest n = NestTestKit.hotMini(h, 1);
            NestTestKit.watcher(h, 2, 13);
            NestTestKit.time(h, 18000L);

            // Four containers marked as the nest's own, and a plain one.
            BlockPos store = container(h, 10, 9, Blocks.f_50087_, new ItemStack(Items.f_151050_, 16));
            BlockPos bait = container(h, 12, 9, Blocks.f_50087_, new ItemStack(Items.f_42416_, 3));
            BlockPos hollow = container(h, 11, 7, Blocks.f_50618_, new ItemStack(Items.f_42417_, 2));
            BlockPos stock = container(h, 9, 8, Blocks.f_50618_, new ItemStack(Items.f_42416_, 5));
            BlockPos plain = container(h, 8, 5, Blocks.f_50087_, new ItemStack(Items.f_42415_, 2));
            OreStore.mark(level.m_7702_(store), n.id);
            TrapControl.mark(level.m_7702_(bait), n.id);
            CrowHollow.mark(level.m_7702_(hollow), n.id);
            Stockpile.mark(level.m_7702_(stock), n.id, "forge");
            for (BlockPos p : List.of(store, bait, hollow, stock)) {
                h.m_246336_(NestProtection.isNestContainer(level, level.m_7702_(p)), "Not the nest's own: " + p);
            }
            h.m_277053_(NestProtection.isNestContainer(level, level.m_7702_(plain)),
                    "A player's chest counts as the nest's");
            // A mark naming no living nest does not count.
            level.m_7702_(plain).getPersistentData().m_128405_("zenrovel_ore", n.id + 7777);
            h.m_277053_(NestProtection.isNestContainer(level, level.m_7702_(plain)),
                    "A mark of no living nest counts");
            // The mark is removed again, so the plain chest is a player's chest for the Griefer.
            level.m_7702_(plain).getPersistentData().m_128473_("zenrovel_ore");
            GrieferZombie thief = h.m_177168_(ModEntities.GRIEFER.get(), 11, 2, 9);
            NestPopulation.link(level, n, thief, Job.THIEF, true);
            // The Griefer gets 400 ticks, inside the 600-tick limit, to rob what it can.
            h.m_177306_(400L, () -> {
                h.m_246336_(count(h, store, Items.f_151050_) == 16
                                && count(h, bait, Items.f_42416_) == 3
                                && count(h, hollow, Items.f_42417_) == 2
                                && count(h, stock, Items.f_42416_) == 5,
                        "The Griefer robbed the nest: store " + count(h, store, Items.f_151050_)
                                + ", bait " + count(h, bait, Items.f_42416_)
                                + ", hollow " + count(h, hollow, Items.f_42417_)
                                + ", stock " + count(h, stock, Items.f_42416_));
                // The plain chest must end up empty, which shows the Griefer was working and left
                // the nest's containers alone.
                h.m_246336_(count(h, plain, Items.f_42415_) == 0,
                        "The Griefer never robbed the player's chest (it looked for none): " + count(h, plain, Items.f_42415_)
                                + ", it holds " + thief.m_21205_());
                // Removed before success, so the Griefer does not outlive the test.
                thief.m_146870_();
                h.m_177412_();
            });
        });
    }

    /**
     * NORTH turned by the tree's quarter turns.
     */
    private static Direction lid(CrowFlock.Tree tree) {
        return LocalFrame.quarter(tree.turn).m_55954_(Direction.NORTH);
    }
}
