package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Lesson;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the nest forge: smith arrival and return, the smith at work, a blocked smith
 * spot, furnace glow, repair sweeps and stale stock barrels. Each test calls setup and forgeOn
 * before its body, which runs only once the arena is loaded.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

	/**
	 * A nest with a forge gets a smith over the nights: in a free slot or at the cap, not again once it has one,
	 * and a replacement only some days after the smith died. With the forge switched off the night is the same
	 * as for a nest without a forge.
	 */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_days", m_177042_ = 200)
	public static void smithArrivesAndComesBack(GameTestHelper h) {
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			// g and day are the sim clock and day the nights are counted from; night k runs on day
			// + k.
			long g = 9_000_000L; long day = 400L;
			NestBank bank = new NestBank();
			SimEnv env = SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> bank);

			// One free slot: the smith takes it and the nest is at the cap afterwards.
			Nest n = ForgeTestKit.dataNest(9510, 3, g, day);
			// The cap is read once with this env. The population checks below compare against it,
			// so the env must not change between nights.
			int cap = NestSim.cap(n, env);
			// One slot short of the cap, so a smith can only fit into exactly one free slot.
			n.virtual.put("minecraft:zombie#normal", cap - 1);
			ForgeTestKit.night(n, env, g, day, 1);
			h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1 && NestSim.population(n, env) == cap,
				"Night 1 with one free slot: " + n.virtual + " (cap " + cap + ")");

			// More free slots: still only one smith.
			n.virtual.put("minecraft:zombie#normal", cap - 3);
			ForgeTestKit.night(n, env, g, day, 2);
			h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1, "A second smith came: " + n.virtual);

			// The smith died on day d: no new one on the following nights, then one comes back.
			long d = day + 2;
			// Clearing virtual drops the smith made earlier, so the nights below start from
			// zombies only.
			n.virtual.clear(); n.forge.smithDied = d;
			n.virtual.put("minecraft:zombie#normal", cap - 1);
			// Population must stay at cap - 1 on these nights, which shows that nothing else fills
			// the smith's slot.
			for (int k = 3; k <= 6; k++) {
				ForgeTestKit.night(n, env, g, day, k);
				h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 0
						&& NestSim.population(n, env) == cap - 1,
					"Day " + (day + k) + " (the smith died on " + d + "): " + n.virtual + ", population " + NestSim.population(n, env));
			}
			ForgeTestKit.night(n, env, g, day, 7);
			h.m_246336_(n.virtual.getInt("zenrovel:blacksmith#-") == 1 && NestSim.population(n, env) == cap,
				"Day d+5: no smith: " + n.virtual);

			// At the cap the smith is still made and the population stays at the cap.
			NestBank fullBank = new NestBank();
			SimEnv quiet = ForgeTestKit.quiet(h, fullBank);
			Nest full = ForgeTestKit.dataNest(9511, 3, g, day);
			// Exactly at the cap: the smith is still made, and the population must not go over the
			// cap.
			full.virtual.put("minecraft:zombie#normal", NestSim.cap(full, quiet));
			ForgeTestKit.night(full, quiet, g, day, 1);
			h.m_246336_(full.virtual.getInt("zenrovel:blacksmith#-") == 1
					&& NestSim.population(full, quiet) == NestSim.cap(full, quiet),
				"At the cap: " + full.virtual);

			// At the cap with everyone armed there is no smith; with a slot free there is.
			NestBank armedBank = new NestBank();
			SimEnv armedEnv = SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> armedBank);
			Nest armed = ForgeTestKit.dataNest(9512, 3, g, day);
			int armedCap = NestSim.cap(armed, armedEnv);
			// Every member armed at the cap means nothing is left for the forge to equip. The
			// expected result is no smith, and no one is replaced.
			armed.virtual.put("minecraft:zombie#warrior:iron", armedCap);
			ForgeTestKit.night(armed, armedEnv, g, day, 1);
			h.m_246336_(armed.virtual.getInt("zenrovel:blacksmith#-") == 0 && NestSim.population(armed, armedEnv) == armedCap,
				"At the cap, all armed: " + armed.virtual);
			// Freeing one slot is enough for the smith to come, bringing the nest back to the cap.
			armed.virtual.clear(); armed.virtual.put("minecraft:zombie#warrior:iron", armedCap - 1);
			ForgeTestKit.night(armed, armedEnv, g, day, 2);
			h.m_246336_(armed.virtual.getInt("zenrovel:blacksmith#-") == 1 && NestSim.population(armed, armedEnv) == armedCap,
				"A slot free: " + armed.virtual);

			// A target with a known lava lesson: the smith and the water carriers both fit at the cap.
			NestBank lavaBank = new NestBank();
			SimEnv lava = ForgeTestKit.quiet(h, lavaBank).withCarriers(1);
			Nest lavaNest = ForgeTestKit.dataNest(9513, 3, g, day);
			// A known target 200 blocks from the gate whose lesson bits include LAVA. With one
			// carrier allowed in this env, the check expects two water carriers alongside the
			// smith, all within the cap.
			NestMemory.TargetMemory known = new NestMemory.TargetMemory(lavaNest.gate().m_7918_(0, 0, 200), UUID.randomUUID(), 500, 0, day, 0L);
			known.lessons = Lesson.LAVA.bit; lavaNest.memory.targets.add(known);
			lavaNest.virtual.put("minecraft:zombie#normal", NestSim.cap(lavaNest, lava));
			ForgeTestKit.night(lavaNest, lava, g, day, 1);
			h.m_246336_(lavaNest.virtual.getInt("zenrovel:blacksmith#-") == 1
					&& lavaNest.virtual.getInt("zenrovel:water_carrier#-") == 2
					&& NestSim.population(lavaNest, lava) == NestSim.cap(lavaNest, lava),
				"The smith and the carriers at the cap: " + lavaNest.virtual);

			// A nest without a forge makes no smith.
			NestBank youngBank = new NestBank();
			Nest young = ForgeTestKit.dataNest(9514, 2, g, day);
			ForgeTestKit.night(young, ForgeTestKit.quiet(h, youngBank), g, day, 1);
			h.m_246336_(young.virtual.getInt("zenrovel:blacksmith#-") == 0, "A nest without a forge got a smith");

			// Switched off, a nest with a forge has the same nights as one built from a plain plan.
			SZConfig.testForge = false;
			NestBank offBank = new NestBank(); NestBank noForge = new NestBank();
			Nest off = ForgeTestKit.dataNest(9515, 3, g, day);
			// The comparison nest copies off's stage ends, stage, plan, clock and founding day, so
			// the only difference between the two is the forge.
			Nest bareTree = new Nest(9516, NestTestKit.dataPlan(NestTestKit.FAR_ORIGIN, Direction.EAST, 24));
			bareTree.stageEnd = off.stageEnd.clone(); bareTree.state = NestState.ACTIVE; bareTree.stage = 3;
			bareTree.planned = off.planned; bareTree.lastSim = g; bareTree.lastDay = day; bareTree.founded = day - 10;
			off.virtual.put("minecraft:zombie#normal", 3); bareTree.virtual.put("minecraft:zombie#normal", 3);
			// Both nests run the same four nights with fresh envs of equal settings; their virtual
			// maps must then be equal and hold no smith.
			for (int k = 1; k <= 4; k++) {
				ForgeTestKit.night(off, SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> offBank), g, day, k);
				ForgeTestKit.night(bareTree, SimEnv.of(h.m_177100_()).withNights(2, 0, false).withCollectors(0).withCarriers(0).withBanks(id -> noForge), g, day, k);
			}
			h.m_246336_(off.virtual.equals(bareTree.virtual) && off.virtual.getInt("zenrovel:blacksmith#-") == 0,
				"forge.enabled = false is not 1.8.2.1's night: " + off.virtual + " vs " + bareTree.virtual);
			// Everything above runs in one call, so the test succeeds right away.
			h.m_177412_();
		});
	}

	/** The smith comes out onto its spot while the nest is HOT, hammers with the furnace lit, and is banked
	 *  once the nest cools to WARM, after which the furnace goes out. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_work", m_177042_ = 900)
	public static void smithWorksAtTheForge(GameTestHelper h) {
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			var level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			// Setting the time to 6000 puts the world at noon.
			NestTestKit.time(h, 6000);
			UUID smithId = ForgeTestKit.smithAsleep(h, n);
			NestLayout layout = NestManager.layout(n);
			BlockPos spot = layout.anchors().smithSpot, furnace = ForgeTestKit.cell(n, 0);

			// Arrays let the sequence lambdas carry state from one step to the next.
			boolean[] hammered = new boolean[1]; long[] outSince = new long[1];
			h.m_177425_()
				// the smith hatches onto its spot with the forge job
				.m_177552_(() -> h.m_246336_(level.m_8791_(smithId) instanceof Mob,
					"The smith was not hatched" + NestTestKit.describe(h, n)))
				.m_177562_(() -> {
					Mob smith = (Mob) level.m_8791_(smithId);
					NestLink link = NestTestKit.link(smith);
					// A hatched smith must be linked to the nest with job SMITH in the FORGE
					// phase.
					h.m_246336_(link != null && link.job == Job.SMITH && link.phase == NestLink.Phase.FORGE,
						"The smith is " + (link != null ? link.job + "/" + link.phase : "unlinked"));
					h.m_246336_(smith.m_20182_().m_82554_(Vec3.m_82539_(spot)) < 1.5,
						"The smith came out at " + rel(h, smith.m_20183_()));
					// Work time is counted from the tick the smith was first seen on its spot.
					outSince[0] = level.m_46467_();
				})
				// it stays on its spot for 200 ticks of work and swings at some point
				.m_177552_(() -> {
					Mob smith = (Mob) level.m_8791_(smithId);
					h.m_246336_(smith != null && smith.m_6084_(), "The smith was banked while HOT");
					h.m_246336_(smith.m_20182_().m_82554_(Vec3.m_82539_(spot)) <= 2.0,
						"The smith left its spot: " + rel(h, smith.m_20183_()));
					// A swing counts if it happens on any tick while the step is retried, so the
					// flag is OR-ed and never reset.
					hammered[0] |= smith.f_20911_ || smith.f_20913_ > 0;
					h.m_246336_(level.m_46467_() - outSince[0] >= 200, "working");
				})
				.m_177562_(() -> {
					h.m_246336_(hammered[0], "The smith never swung its hammer");
					// This is checked after the 200 ticks of work, so the furnace must stay lit
					// for the whole shift.
					h.m_246336_(level.m_8055_(furnace).m_61143_(FurnaceBlock.f_48684_), "The furnace is not lit while the smith works");

					// cool the nest to WARM: the smith is banked
					NestTestKit.forceTemp(n, NestTemp.WARM);
					// The clock restarts so the bank delay is measured from the moment the nest
					// cools.
					outSince[0] = level.m_46467_();
				})
				.m_177552_(() -> {
					Entity e = level.m_8791_(smithId);
					h.m_246336_(!(e instanceof Mob m && m.m_6084_()), "The smith was not banked when WARM");
				})
				// banked within 100 ticks, and then the furnace goes out
				.m_177562_(() -> h.m_246336_(level.m_46467_() - outSince[0] <= 100, "The smith was banked too late"))
				.m_177552_(() -> h.m_246336_(!level.m_8055_(furnace).m_61143_(FurnaceBlock.f_48684_), "The furnace still glows"))
				.m_177543_();
		});
	}

	/** A player standing on the Smith's Spot keeps the smith in, while the forge's daily work still runs;
	 *  once the player has left the smith comes out, even with an item lying on the spot. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smith_spot", m_177042_ = 600)
	public static void smithSpotTaken(GameTestHelper h) {
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			NestTestKit.time(h, 6000);
			BlockPos spot = NestManager.layout(n).anchors().smithSpot;

			// a player stands on the spot before the smith is placed
			BlockPos rel = spot.m_121996_(h.m_177449_(BlockPos.f_121853_));
			ServerPlayer player = NestTestKit.player(h, rel.m_123341_(), rel.m_123343_());
			player.m_143403_(GameType.CREATIVE);
			// The player is placed before the smith, so the smith finds its spot already taken.
			UUID smithId = ForgeTestKit.smithAsleep(h, n);
			long departed = level.m_46467_();
			h.m_177425_()
				.m_177552_(() -> h.m_246336_(level.m_46467_() - departed >= 60, "waiting"))
				.m_177562_(() -> {
					// After at least 60 ticks the smith must still not be present.
					h.m_246336_(level.m_8791_(smithId) == null, "The smith came out onto a player");
					// the day's work still runs: two made from four
					NestBank bank = NestManager.bank(level, n);
					n.virtual.put("minecraft:zombie#normal", 4);
					// Day number = game time / 24000. The daily forge work must run even while the
					// smith stays in: from 4 plain zombies it makes 2, leaving 2.
					NestForge.daily(n, bank, level.m_46468_() / 24000L, SimEnv.of(level), ForgeSettings.get());
					h.m_246336_(n.forge.made == 2 && n.virtual.getInt("minecraft:zombie#normal") == 2,
						"The forge made " + n.forge.made + ": " + n.virtual);
					// The zombies were added only for the daily check, so they are removed again.
					n.virtual.clear();
					ZenroVelTests.leave(h, player);
					// an item dropped onto the spot does not block it
					ItemEntity dropped = new ItemEntity(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, new ItemStack(Items.f_42583_));
					level.m_7967_(dropped);
				})
				// the smith now comes out
				.m_177552_(() -> h.m_246336_(level.m_8791_(smithId) instanceof Mob,
					"The smith did not come out" + NestTestKit.describe(h, n)))
				.m_177543_();
		});
	}

	/** A furnace in the trophy alcove that holds a player's smelting keeps its lit state whether or not the smith
	 *  works; empty furnaces glow while the smith works and go out when it stops. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_lit", m_177042_ = 200)
	public static void playersSmeltingIsLeftAlone(GameTestHelper h) {
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
			ForgeTestKit.setUp(h, n);
			NestLayout layout = NestManager.layout(n);
			BlockPos alcove = layout.anchors().trophySlots.get(0).pos();

			// A player's furnace with ore and fuel in it.
			level.m_7731_(alcove, Blocks.f_50094_.m_49966_(), 3);
			AbstractFurnaceBlockEntity furnace = (AbstractFurnaceBlockEntity) level.m_7702_(alcove);
			furnace.m_6836_(0, new ItemStack(Items.f_151050_, 4));
			furnace.m_6836_(1, new ItemStack(Items.f_42413_, 2));
			long now = level.m_46467_();
			// All four mixes of smith working and player lit state: while the furnace holds ore
			// and fuel, the forge must leave its lit flag as the player set it.
			for (boolean smithAwake : new boolean[] {true, false})
				for (boolean playerLit : new boolean[] {false, true}) {
					level.m_7731_(alcove, level.m_8055_(alcove).m_61124_(FurnaceBlock.f_48684_, playerLit), 2);
					// smithAt one tick ago marks the smith as working. 1000 ticks in the past
					// marks it as stopped.
					n.smithAt = smithAwake ? now : now - 1000;
					NestForge.tick(level, n, layout, now);
					h.m_246336_(level.m_8055_(alcove).m_61143_(FurnaceBlock.f_48684_) == playerLit,
						"A player's furnace was set " + (playerLit ? "out" : "alight") + " (smith working: " + smithAwake + ")");
				}
			// Emptied, the alcove furnace is handled like the forge's own.
			furnace.m_6836_(0, ItemStack.f_41583_);
			furnace.m_6836_(1, ItemStack.f_41583_);
			n.smithAt = now;
			NestForge.tick(level, n, layout, now);
			h.m_246336_(level.m_8055_(alcove).m_61143_(FurnaceBlock.f_48684_) && level.m_8055_(ForgeTestKit.cell(n, 0)).m_61143_(FurnaceBlock.f_48684_),
				"The empty furnaces do not glow while the smith works");
			n.smithAt = now - 1000;
			NestForge.tick(level, n, layout, now);
			h.m_246336_(!level.m_8055_(alcove).m_61143_(FurnaceBlock.f_48684_) && !level.m_8055_(ForgeTestKit.cell(n, 0)).m_61143_(FurnaceBlock.f_48684_),
				"The furnaces glow after the smith stopped");
			h.m_177412_();
		});
	}

	/** Repair sweeps over the gate hall leave the forge's furniture alone and queue no repairs for it,
	 *  while rubble elsewhere in the hall is still queued. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_sweep", m_177042_ = 200)
	public static void furnitureSurvivesRepairSweep(GameTestHelper h) {
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
			ForgeTestKit.setUp(h, n);
			// The low four bits of furniture are the forge's four pieces; 15 means all of them are
			// in place.
			h.m_246336_((n.forge.furniture & 0x0F) == 15, "The forge is not set up");
			NestLayout layout = NestManager.layout(n);
			int hall = layout.roomUnit(RoomType.GATE_HALL);

			// Rubble in the hall that the sweep should queue for repair.
			BlockPos rare = NestTestKit.mini(h, 0, 1, 3);
			level.m_7731_(rare, Blocks.f_50069_.m_49966_(), 2);

			// Each piece's block state is saved so it can be compared after the sweeps.
			Map<BlockPos, BlockState> before = new HashMap<>();
			for (NestFurniture.Piece p : NestFurniture.pieces(n, layout, false)) before.put(p.pos(), level.m_8055_(p.pos()));
			// A large repair budget and 40 sweeps, so a piece left unqueued is not just down to a
			// small budget.
			SZConfig.testNestRepairOps = 1024;
			for (int i = 0; i < 40; i++) RepairSweep.sweep(level, n);

			for (NestFurniture.Piece p : NestFurniture.pieces(n, layout, false)) {
				// A negative op means the position is not in the hall's plan. Otherwise the op is
				// made relative to the unit's start before asking whether a repair is queued.
				int op = NestTestKit.opAt(layout, hall, 0, p.pos());
				h.m_246336_(op < 0 || !n.site.repairQueued(hall, op - layout.units().get(hall).start()),
					"A repair was queued at the forge's " + p.bit());
				h.m_246336_(level.m_8055_(p.pos()) == before.get(p.pos()), "The sweep changed the forge's piece " + p.bit());
			}
			// the rubble was queued
			int op = NestTestKit.opAt(layout, hall, 0, rare);
			h.m_246336_(op >= 0 && n.site.repairQueued(hall, op - layout.units().get(hall).start()), "The rubble was not queued as in 1.8.2");
			h.m_177412_();
		});
	}

	/** A stock barrel whose display is stale is not looted twice: opening it shows nothing but is not cancelled,
	 *  the WARM pass clears it, and a chunk load queues it so a hopper below takes nothing. */
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_stale", m_177042_ = 400)
	public static void staleBarrelCannotBeLootedTwice(GameTestHelper h) {
		setup(h); forgeOn();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.WARM);
			ForgeTestKit.setUp(h, n);
			NestBank bank = NestManager.bank(level, n);
			ForgeStock stock = bank.forge;
			BlockPos barrel = ForgeTestKit.cell(n, 3);
			BarrelBlockEntity be = (BarrelBlockEntity) level.m_7702_(barrel);
			// This puts 12 iron and 4 coal on show in the barrel, then bumps the generation by 7
			// and clears the shown flag, so the barrel's contents no longer match the stock.
			Runnable stale = () -> { // shows 12 iron and 4 coal in the barrel, then moves the stock on so the display is stale
				stock.iron = 12; stock.coal = 4; Stockpile.show(level, n, barrel, stock);
				stock.iron = 12; stock.coal = 4; stock.gen(stock.gen() + 7); stock.shown(false);
			};
			stale.run();

			ServerPlayer player = NestTestKit.player(h, 3, 7);
			player.m_143403_(GameType.CREATIVE);
			var click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, barrel,
				new BlockHitResult(Vec3.m_82512_(barrel), Direction.UP, barrel, false));
			MinecraftForge.EVENT_BUS.post(click);
			// Opening must not be cancelled, the barrel must show nothing, and the stock must
			// still hold 12 iron and 4 coal.
			h.m_246336_(!click.isCanceled() && ForgeTestKit.items(be) == 0 && stock.iron == 12 && stock.coal == 4,
				"Opened: the barrel holds " + ForgeTestKit.items(be) + ", the paper " + stock.items());

			ZenroVelTests.leave(h, player);
			stale.run();
			// Set to COLD and forced to WARM, so the WARM pass runs on a temperature change.
			n.temp = NestTemp.COLD; SZConfig.testNestForceTemp.put(n.id, NestTemp.WARM);
			h.m_177425_()
				.m_177552_(() -> h.m_246336_(n.temp == NestTemp.WARM, "Not WARM yet"))
				.m_177562_(() -> {
					// The pass empties the stale barrel while the stock keeps 16 items (12 + 4).
					h.m_246336_(ForgeTestKit.items(be) == 0 && stock.items() == 16,
						"The first WARM pass: the barrel holds " + ForgeTestKit.items(be) + ", the paper " + stock.items());
					stale.run();
					// a hopper below the stale barrel, then a chunk load
					level.m_7731_(barrel.m_7495_(), Blocks.f_50332_.m_49966_(), 3);
					NestForge.onChunkLoad(level.m_46745_(barrel));
					h.m_246336_(NestForge.staleQueued(n.id), "The chunk's stock barrel was not queued");
				})
				.m_177544_(1)
				.m_177562_(() -> {
					HopperBlockEntity hopper = (HopperBlockEntity) level.m_7702_(barrel.m_7495_());
					h.m_246336_(ForgeTestKit.items(hopper) == 0 && ForgeTestKit.items(be) == 0 && stock.items() == 16,
						"After the load: the hopper took " + ForgeTestKit.items(hopper) + ", the barrel holds " + ForgeTestKit.items(be));
					// Replacing the hopper with stone stops it from pulling items later in the
					// test.
					level.m_7731_(barrel.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
				})
				.m_177543_();
		});
	}

}
