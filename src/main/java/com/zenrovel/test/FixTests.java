/*
 * Game tests that each check one behaviour of the nest, forge, mine, blood moon and config code,
 * most comparing the result with the testFixes184 switch on and off. Every test calls setup first
 * and then turns on the SZConfig static test overrides it needs; those overrides are shared static
 * state, so a test that flips one mid-run sets it back before the next case relies on it. Forge
 * tests either build data-only nests with ForgeTestKit.dataNest and advance them night by night on
 * paper against a NestBank, or build a live nest in the arena and watch spawned residents over
 * ticks. The config tests write small TOML files to a temp directory, load and correct them
 * against SZConfig.SPEC, migrate or read them, then delete the directory.
 */
package com.zenrovel.test;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.entity.ButcherEvents;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.music.BloodMoonTunes;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestWorldData;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.Ruin;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.WorkOrder;
import com.zenrovel.nest.ai.CarryOreGoal;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.MineKit;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.ForgeStock;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.Stockpile;
import com.zenrovel.nest.plan.MineSegment;
import com.zenrovel.nest.site.SiteRules;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 1.8.4's fixes, one test per fix. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class FixTests {

	private static final String ARENA = "arena";
	/**
	 * Resident key in the "id#suffix" form that Nest.virtual counts; putting it in virtual gives a
	 * data nest one smith.
	 */
	private static final String SMITH = "zenrovel:blacksmith#-";
	/**
	 * Resident key for a plain zombie; it is the non-miner in the paper ore switches and the
	 * wearer in the armour tests.
	 */
	private static final String PLAIN = "minecraft:zombie#normal";
	/**
	 * Blocks added beyond the arena's 0..15 footprint on every side: with 32 the span runs from
	 * -32 to 47, 80 blocks, which covers five or six chunks per axis depending on alignment.
	 */
	private static final int MINE_MARGIN = 32;

	/**
	 * Every test calls this before anything else, so the shared setup runs before
	 * ForgeTestKit.clearPlaced.
	 */
	static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ForgeTestKit.clearPlaced();
	}

	/** Turns on the forge and the 1.8.4 fixes. */
	private static void fixesOn() {
		// Tests that need the behaviour without the fixes set testFixes184 back to false later,
		// after this call.
		SZConfig.testForge = true;
		SZConfig.testFixes184 = true;
	}

	/**
	 * Distance in the horizontal plane only, so height differences at the spot are ignored; dx 3
	 * and dz 4 give 5.
	 */
	private static double horizontal(Mob mob, Vec3 at) {
		double dx = mob.m_20185_() - at.f_82479_, dz = mob.m_20189_() - at.f_82481_;
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Gives pos as an offset from the helper's position for the zero offset, so failure messages
	 * read in arena coordinates.
	 */
	private static String rel(GameTestHelper h, BlockPos pos) {
		return pos.m_121996_(h.m_177449_(BlockPos.f_121853_)).m_123344_();
	}

	/**
	 * A smith drawn away from its anvil by a fight walks back once the player is lost and goes back to work.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_smith_return", m_177042_ = 900)
	public static void smithReturnsToItsAnvil(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			// The time is set before the smith is put to sleep at its anvil.
			NestTestKit.time(h, 6000);
			UUID uuid = ForgeTestKit.smithAsleep(h, n);
			BlockPos spot = NestManager.layout(n).anchors().smithSpot;
			Vec3 at = Vec3.m_82539_(spot);

			// One-element arrays, because the step lambdas below can only capture effectively
			// final locals; lost stays -1 until the player is gone.
			ServerPlayer[] player = new ServerPlayer[1];
			long[] lost = {-1};
			// the smith at its anvil, then a player for it to fight, drawn away from its spot
			h.m_177425_().m_177552_(() -> {
				Entity entity = level.m_8791_(uuid);
				h.m_246336_(entity instanceof Mob m && m.m_20182_().m_82554_(at) < 1.5,
						"The smith is not at its anvil" + NestTestKit.describe(h, n));
			}).m_177562_(() -> player[0] = NestTestKit.player(h, 8, 2))
					.m_177552_(() -> h.m_246336_(((Mob) level.m_8791_(uuid)).m_5448_() == player[0],
							"The smith does not go for the player")).m_177562_(() -> {
						Mob smith = (Mob) level.m_8791_(uuid);
						// The smith is moved onto the player so the return has real distance to
						// cover; the next check insists on at least 5 blocks.
						smith.m_6021_(player[0].m_20185_(), player[0].m_20186_(), player[0].m_20189_());
						h.m_246336_(horizontal(smith, at) >= 5, "The fight drew it only " + horizontal(smith, at)
								+ " from its spot");
						// Switching the player to spectator is how the smith loses its target;
						// lost stores the game time of that moment for the later checks.
						player[0].m_143403_(GameType.SPECTATOR);
						lost[0] = level.m_46467_();
					})
					// the player gone, the smith walks back to its anvil and strikes it again
					.m_177552_(() -> {
						Mob smith = (Mob) level.m_8791_(uuid);
						// The null and alive checks come first so the distance call never runs on
						// a missing smith.
						h.m_246336_(smith != null && smith.m_6084_() && smith.m_5448_() == null,
								"The smith is gone or still fights");
						h.m_246336_(horizontal(smith, at) <= 1.2, "The smith stands "
								+ String.format("%.2f", horizontal(smith, at)) + " from its spot");
						// smithAt is compared with the game time stored at the moment the player
						// was lost, so only a blow struck after the fight passes.
						h.m_246336_(n.smithAt > lost[0], "The smith is back, but no blow at the anvil since the fight");
					})
					// and back at work soon after the fight
					.m_177562_(() -> {
						// 400 ticks is the budget from losing the player to being back at work, 20
						// seconds at the normal 20 ticks a second.
						h.m_246336_(level.m_46467_() - lost[0] <= 400L,
								"Back at work only after " + (level.m_46467_() - lost[0]) + " ticks");
						ZenroVelTests.leave(h, player[0]);
					}).m_177543_();
		});
	}

	/**
	 * Data nest at stage 3 whose smith is marked dead on the given day, so nights run without
	 * smith work and only deliveries change the stock.
	 */
	private static Nest noSmith(int id, long g, long day) {
		Nest n = ForgeTestKit.dataNest(id, 3, g, day);
		n.forge.smithDied = day;
		return n;
	}

	/**
	 * A miner brings raw iron and coal to the forge on paper; no miner, no mines, paperOre 0 and 1.8.3.1 bring none,
	 * and maxTier stone brings coal only.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_paper_ore", m_177042_ = 200)
	public static void paperOreFeedsTheForge(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			// g and day are the game time and day number that every ForgeTestKit.night call in
			// this test is measured from.
			long g = 9000000, day = 400;
			// Key of a stone-tier zombie miner, the resident whose presence lets paper ore flow.
			String miner = ResidentKind.key(EntityType.f_20501_, Role.MINER, Roles.Tier.STONE);

			// a miner brings in two raw and one coal a night
			NestBank bank = new NestBank();
			// One miner and no smith: each night is expected to add 2 raw and 1 coal.
			Nest n = noSmith(9800, g, day);
			n.virtual.put(miner, 1);
			ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 1);
			h.m_246336_(bank.forge.raw == 2 && bank.forge.coal == 1,
					"Night 1 with a miner: raw " + bank.forge.raw + ", coal " + bank.forge.coal);
			ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 2);
			h.m_246336_(bank.forge.raw == 4 && bank.forge.coal == 2,
					"Night 2: raw " + bank.forge.raw + ", coal " + bank.forge.coal);
			// capped at the pile's size
			bank.forge.raw = 63;
			ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 3);
			h.m_246336_(bank.forge.raw == 64 && bank.forge.coal == 3,
					"At the cap: raw " + bank.forge.raw + ", coal " + bank.forge.coal);

			// an idle smith with a full rack and full iron still gets the paper ore
			NestBank idle = new NestBank();
			Nest m = ForgeTestKit.dataNest(9807, 3, g, day);
			m.virtual.put(SMITH, 1);
			m.virtual.put(miner, 1);
			idle.forge.iron = 64;
			// The rack is filled to rackSize and iron to 64 so the smith has nothing to do; the
			// paper ore must still arrive.
			while (idle.forge.rack.size() < ForgeSettings.get().rackSize()) {
				idle.forge.rack.add(new ItemStack(Items.f_42463_));
			}
			// Clears the flag printed as "dirty" so the check afterwards shows that the daily run
			// set it again.
			idle.m_77760_(false);
			NestForge.daily(m, idle, day + 1, ForgeTestKit.quiet(h, idle), ForgeSettings.get());
			// the iron stays as it was
			h.m_246336_(idle.forge.raw == 2 && idle.forge.iron == 64 && idle.m_77764_(),
					"Paper ore with an idle smith: raw " + idle.forge.raw + ", iron " + idle.forge.iron + ", dirty "
					+ idle.m_77764_());

			// the switches: no miner, no mine, paperOre 0, and the version before all stop the flow
			String[] cases = {"no miner", "no mines", "paperOre 0", "1.8.3.1"};
			// One case per switch: case 0 swaps the miner for PLAIN, 1 sets the mine cap to 0, 2
			// sets paperOre to 0, 3 turns testFixes184 off; the other switches are put back each
			// turn, so only one is off per case.
			for (int c = 0; c < cases.length; c++) {
				NestBank b = new NestBank();
				// A fresh nest id and bank per case, so no stock carries over from one case to the
				// next.
				Nest m2 = noSmith(9801 + c, g, day);
				m2.virtual.put(c == 0 ? PLAIN : miner, 1);
				SZConfig.testMineCap = c == 1 ? 0 : -1;
				SZConfig.testForgePaperOre = c == 2 ? 0 : -1;
				SZConfig.testFixes184 = c != 3;
				ForgeTestKit.night(m2, ForgeTestKit.quiet(h, b), g, day, 1);
				h.m_246336_(b.forge.raw == 0 && b.forge.coal == 0, cases[c] + ": raw " + b.forge.raw
						+ ", coal " + b.forge.coal);
			}

			// maxTier stone: coal only
			SZConfig.testMineCap = -1;
			SZConfig.testForgePaperOre = 3;
			SZConfig.testFixes184 = true;
			SZConfig.testForgeMaxTier = "stone";
			NestBank cb = new NestBank();
			Nest cn = noSmith(9806, g, day);
			cn.virtual.put(miner, 1);
			ForgeTestKit.night(cn, ForgeTestKit.quiet(h, cb), g, day, 1);
			h.m_246336_(cb.forge.raw == 0 && cb.forge.coal == 2, "maxTier stone: raw " + cb.forge.raw
					+ ", coal " + cb.forge.coal);
			h.m_177412_();
		});
	}

	/**
	 * The butcher's hides go to the forge: the beef of a paper hunt counts as leather, and a live kill's drops are
	 * taken in unless the forge is full.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_leather", m_177042_ = 200)
	public static void butcherHidesGoToTheForge(GameTestHelper h) {
		setup(h);
		fixesOn();
		// The larder must be on for paper hunts; paperHunt 8 is the hunt setting the five nights
		// below run with.
		SZConfig.testLarder = true;
		SZConfig.testLivedIn = false;
		SZConfig.testLarderPaperHunt = 8;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			long g = 9000000, day = 400;
			// five paper hunts, no smith: a hide for every beef
			NestBank bank = new NestBank();
			Nest n = noSmith(9810, g, day);
			n.virtual.put("zenrovel:butcher#-", 1);
			// herd 16 gives the paper hunts animals to take.
			n.larder.herd = 16;
			for (int k = 1; k <= 5; k++) {
				ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, k);
			}
			// Beef is counted out of the larder's meat stacks; beef > 0 is required so the
			// equality with leather is not a trivial 0 == 0.
			int beef = 0;
			for (ItemStack meat : bank.larder.meat) {
				beef += meat.m_150930_(Items.f_42579_) ? meat.m_41613_() : 0;
			}
			h.m_246336_(beef > 0 && bank.forge.leather == beef,
					"Five paper hunts: beef " + beef + ", leather " + bank.forge.leather);
			// 1.8.3.1's paper hunt gives no leather
			SZConfig.testFixes184 = false;
			NestBank oldBank = new NestBank();
			Nest old = noSmith(9811, g, day);
			old.virtual.put("zenrovel:butcher#-", 1);
			old.larder.herd = 16;
			for (int k = 1; k <= 5; k++) {
				ForgeTestKit.night(old, ForgeTestKit.quiet(h, oldBank), g, day, k);
			}
			h.m_246336_(oldBank.forge.leather == 0, "1.8.3.1's hunt gave leather: " + oldBank.forge.leather);

			// a live kill by a linked butcher
			SZConfig.testFixes184 = true;
			Nest live = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			NestBank liveBank = NestManager.bank(level, live);
			// The butcher is spawned and linked as the nest's butcher so ButcherEvents recognises
			// its kill.
			Mob butcher = (Mob) h.m_177168_(ModEntities.BUTCHER.get(), 3, 2, 3);
			NestPopulation.link(level, live, butcher, Job.BUTCHER, true);
			Cow cow = h.m_177168_(EntityType.f_20557_, 4, 2, 4);
			List<ItemEntity> drops = new ArrayList<>();
			// Two drops, a stack of 2 of one item and a stack of 5 of another; the handler is
			// expected to take both out of the list, add 3 to the forge's leather and leave one
			// hide waiting in the larder.
			drops.add(new ItemEntity(level, cow.m_20185_(), cow.m_20186_(), cow.m_20189_(),
					new ItemStack(Items.f_42454_, 2)));
			drops.add(new ItemEntity(level, cow.m_20185_(), cow.m_20186_(), cow.m_20189_(),
					new ItemStack(Items.f_42649_, 5)));
			int before = liveBank.forge.leather;
			// The damage source is built from the butcher, which is what marks this as a live kill
			// by a linked butcher.
			ButcherEvents.onDrops(new LivingDropsEvent(cow, level.m_269111_().m_269333_(butcher), drops, 0, true));
			h.m_246336_(drops.isEmpty() && liveBank.forge.leather == before + 3 && live.larder.hides == 1,
					"A live kill: drops left " + drops.size() + ", leather " + (liveBank.forge.leather - before)
					+ ", hides waiting " + live.larder.hides);
			// a full forge leaves the drop where it is
			liveBank.forge.leather = 32;
			List<ItemEntity> more = new ArrayList<>();
			more.add(new ItemEntity(level, cow.m_20185_(), cow.m_20186_(), cow.m_20189_(),
					new ItemStack(Items.f_42454_, 1)));
			ButcherEvents.onDrops(new LivingDropsEvent(cow, level.m_269111_().m_269333_(butcher), more, 0, true));
			h.m_246336_(more.size() == 1 && more.get(0).m_32055_().m_41613_() == 1
					&& liveBank.forge.leather == 32,
					"A full forge took the leather");
			// The spawned entities are removed, as nothing else in this test clears them.
			butcher.m_146870_();
			cow.m_146870_();
			h.m_177412_();
		});
	}

	/**
	 * The forge plans armour for virtual residents too; zombies the sun burns get no helmet, and 1.8.3.1 makes none.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_armour_plan", m_177042_ = 200)
	public static void virtualResidentsGetArmour(GameTestHelper h) {
		setup(h);
		fixesOn();
		// minMiners 0 lets the nest work without any miners; two pieces a day sets the pace the
		// counts below rely on.
		SZConfig.testMinesMinMiners = 0;
		SZConfig.testForgePiecesPerDay = 2;
		ZenroVelTests.whenLoaded(h, () -> {
			long g = 9000000, day = 400;
			NestBank bank = new NestBank();
			Nest n = ForgeTestKit.dataNest(9820, 3, g, day);
			n.virtual.put(SMITH, 1);
			n.virtual.put(PLAIN, 8);
			bank.forge.leather = 32;
			// one day
			ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, 1);
			// A sword is counted either in the bank or as a warrior among the virtual residents,
			// and the two are summed.
			int swords = ForgeTestKit.count(bank, Items.f_42425_) + withRole(n, Role.WARRIOR);
			h.m_246336_(swords == 1 && ForgeTestKit.count(bank, Items.f_42408_) == 1,
					"Day 1: swords " + swords + ", " + ForgeTestKit.gear(bank) + " " + n.virtual);
			// seven more days
			for (int k = 2; k <= 8; k++) {
				ForgeTestKit.night(n, ForgeTestKit.quiet(h, bank), g, day, k);
			}
			// After eight days two of each of two pieces, and none of the third, which the message
			// names as the helmet.
			h.m_246336_(ForgeTestKit.count(bank, Items.f_42408_) == 2
					&& ForgeTestKit.count(bank, Items.f_42462_) == 2
					&& ForgeTestKit.count(bank, Items.f_42407_) == 0,
					"After 8 days (zombies burn: no helmet): " + ForgeTestKit.gear(bank));
			// 1.8.3.1 makes no armour for virtual residents
			SZConfig.testFixes184 = false;
			NestBank oldBank = new NestBank();
			Nest old = ForgeTestKit.dataNest(9821, 3, g, day);
			old.virtual.put(SMITH, 1);
			old.virtual.put(PLAIN, 8);
			oldBank.forge.leather = 32;
			ForgeTestKit.night(old, ForgeTestKit.quiet(h, oldBank), g, day, 1);
			h.m_246336_(ForgeTestKit.count(oldBank, Items.f_42408_) == 0,
					"1.8.3.1 made armour for virtual residents");

			// the plan for six husks outside: a sword, then a chestplate
			SZConfig.testFixes184 = true;
			// A census of six husks working as foragers; outsideHead must come out as 6, all of
			// them.
			ForgePlanner.Census c = ForgePlanner.census(List.of(
					new ForgePlanner.Resident("minecraft:husk#normal", Job.FORAGER, null, 6)), 1);
			// A stock with a no-op callback and 32 leather, planned on its own without a nest; the
			// order must be exactly a sword and then a chestplate.
			ForgeStock s = new ForgeStock(() -> {});
			s.leather = 32;
			var order = ForgePlanner.plan(c, s, 0, ForgeSettings.get(), day, -1);
			h.m_246336_(order.size() == 2 && order.get(0).piece() == ForgePlanner.Piece.SWORD
					&& order.get(1).piece() == ForgePlanner.Piece.CHESTPLATE && c.outsideHead() == 6,
					"The plan for six husks: " + order);
			h.m_177412_();
		});
	}

	/**
	 * Sums the counts of virtual entries whose parsed role is role; an entry with a null role
	 * never matches, so PLAIN with 8 adds 0 when counting miners.
	 */
	private static int withRole(Nest n, Role role) {
		int count = 0;
		for (var e : n.virtual.object2IntEntrySet()) {
			count += ResidentKind.parse(e.getKey()).roleOrNull() == role ? e.getIntValue() : 0;
		}
		return count;
	}

	/**
	 * Residents that come out take the forge's armour from the rack; a zombie the sun burns takes no helmet.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_armour_worn", m_177042_ = 300)
	public static void residentsComeOutInTheForgesArmour(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			NestTestKit.time(h, 13000);
			NestBank bank = NestManager.bank(level, n);
			// Four pieces marked with this nest's id, which Forged.nestOf reads back to tell the
			// forge's pieces from any others.
			Item[] pieces = {Items.f_42408_, Items.f_42407_, Items.f_42463_, Items.f_42466_};
			for (Item piece : pieces) {
				bank.forge.rack.add(Forged.mark(new ItemStack(piece), n.id));
			}
			// Adding the two residents to the live nest is what brings them out; both must be
			// spawned for the counts below to mean anything.
			NestPopulation.addResidents(level, n, List.of(PLAIN, "minecraft:husk#normal"));
			List<Mob> out = NestTestKit.live(h, n);
			h.m_246336_(out.size() == 2, "Not both came out: " + out.size());
			int worn = 0;
			for (Mob mob : out) {
				// Only the four armour slots are scanned, and a piece counts only if it carries
				// this nest's id.
				for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
						EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
					ItemStack piece = mob.m_6844_(slot);
					if (Forged.nestOf(piece) == n.id) {
						worn++;
						// a zombie the sun burns does not wear a helmet
						h.m_277053_(slot == EquipmentSlot.HEAD && mob.m_6095_() == EntityType.f_20501_,
								"A zombie the sun burns took a helmet");
					}
				}
			}
			// worn + what is left on the rack must equal 4, so no piece is lost or duplicated; at
			// least 3 must be worn.
			h.m_246336_(worn >= 3 && worn + bank.forge.rack.size() == pieces.length, "Worn " + worn
					+ ", left on the rack " + bank.forge.rack.size() + " (of " + pieces.length + ")");
			out.forEach(Entity::m_146870_);
			h.m_177412_();
		});
	}

	/**
	 * The forge says why it makes no armour: nobody to wear it, no materials, ok, or off; leather shown in the barrel
	 * still counts.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_armour_why", m_177042_ = 200)
	public static void forgeSaysWhyNoArmour(GameTestHelper h) {
		setup(h);
		fixesOn();
		SZConfig.testMinesMinMiners = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			long g = 9000000, day = 400;
			NestBank bank = new NestBank();
			Nest n = ForgeTestKit.dataNest(9825, 3, g, day);
			n.virtual.put(SMITH, 1);
			// armourWhy gives one of "nobody", "materials", "ok" or "off"; one smith and no other
			// resident gives "nobody".
			h.m_246336_(NestForge.armourWhy(h.m_177100_(), n, bank, day).equals("nobody"),
					"Nobody to wear it: " + NestForge.armourWhy(h.m_177100_(), n, bank, day));
			// Four wearers and no stock gives "materials".
			n.virtual.put(PLAIN, 4);
			h.m_246336_(NestForge.armourWhy(h.m_177100_(), n, bank, day).equals("materials"),
					"No materials: " + NestForge.armourWhy(h.m_177100_(), n, bank, day));
			// on paper: leather for a chestplate
			bank.forge.leather = 8;
			h.m_246336_(NestForge.armourWhy(h.m_177100_(), n, bank, day).equals("ok"),
					"Leather for a chestplate: " + NestForge.armourWhy(h.m_177100_(), n, bank, day));
			// a live nest, on paper and then shown in the barrel
			ServerLevel level = h.m_177100_();
			Nest live = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, live);
			NestBank shown = NestManager.bank(level, live);
			live.virtual.put(PLAIN, 4);
			shown.forge.leather = 8;
			h.m_246336_(NestForge.armourWhy(level, live, shown, day).equals("ok"),
					"Live, on paper: " + NestForge.armourWhy(level, live, shown, day));
			// Stockpile.show moves the paper stock into the barrel cell: it must report more than
			// 0, leave paper leather at 0 and mark the stock shown.
			h.m_246336_(Stockpile.show(level, live, ForgeTestKit.cell(live, 3), shown.forge) > 0
					&& shown.forge.leather == 0 && shown.forge.shown(),
					"The stock was not shown: leather " + shown.forge.leather);
			// Leather that sits only in the barrel must still count, so the answer stays "ok".
			h.m_246336_(NestForge.armourWhy(level, live, shown, day).equals("ok"),
					"Shown in the barrel: " + NestForge.armourWhy(level, live, shown, day));
			// and the off switch
			SZConfig.testForgeArmour = false;
			h.m_246336_(NestForge.armourWhy(h.m_177100_(), n, bank, day).equals("off"),
					"forge.armour off: " + NestForge.armourWhy(h.m_177100_(), n, bank, day));
			h.m_177412_();
		});
	}

	/**
	 * The forge keeps two miners out of its residents without changing the population; no mines and 1.8.3.1 keep none.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_miners", m_177042_ = 200)
	public static void forgeKeepsTwoMiners(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			long g = 9000000, day = 400;
			NestBank bank = new NestBank();
			// One env is used for the nights and both population counts, so the before and after
			// numbers are measured the same way.
			SimEnv env = ForgeTestKit.quiet(h, bank);
			Nest n = ForgeTestKit.dataNest(9830, 3, g, day);
			n.virtual.put(SMITH, 1);
			n.virtual.put(PLAIN, 6);
			// The population before any night; miners must come out of the existing residents, so
			// this number must not change.
			int population = NestSim.population(n, env);
			for (int k = 1; k <= 4; k++) {
				ForgeTestKit.night(n, env, g, day, k);
			}
			h.m_246336_(miners(n) == 2 && NestSim.population(n, env) == population,
					"Four days: miners " + miners(n) + " " + n.virtual);
			// a fifth night adds no third miner
			ForgeTestKit.night(n, env, g, day, 5);
			h.m_246336_(miners(n) == 2, "A third miner: " + n.virtual);
			// the switches
			for (int c = 0; c < 2; c++) {
				SZConfig.testMineCap = c == 0 ? 0 : -1;
				SZConfig.testFixes184 = c != 1;
				NestBank b = new NestBank();
				Nest m = ForgeTestKit.dataNest(9831 + c, 3, g, day);
				m.virtual.put(SMITH, 1);
				m.virtual.put(PLAIN, 6);
				for (int k = 1; k <= 4; k++) {
					ForgeTestKit.night(m, ForgeTestKit.quiet(h, b), g, day, k);
				}
				h.m_246336_(miners(m) == 0, (c == 0 ? "No mines" : "1.8.3.1") + ": miners " + miners(m)
						+ " " + m.virtual);
			}
			h.m_177412_();
		});
	}

	/**
	 * Miners are counted by role across all virtual entries, whatever the entity type or tier.
	 */
	private static int miners(Nest n) {
		return withRole(n, Role.MINER);
	}

	/**
	 * A HOT nest at stage 3 earns mine credits on paper while its main stream stays put; stage 2 and 1.8.3.1 earn none.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_hot_mines", m_177042_ = 200)
	public static void hotNestsMinesKeepGrowing(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			long g = 9000000, day = 400;
			// Three cases: 0 is HOT at stage 3 with testFixes184 on, 1 is the same with it off, 2
			// is stage 2 with it on; only case 0 may earn mine credits.
			for (int c = 0; c < 3; c++) {
				SZConfig.testFixes184 = c != 1;
				NestBank bank = new NestBank();
				Nest n = ForgeTestKit.dataNest(9840 + c, c == 2 ? 2 : 3, g, day);
				n.virtual.put(PLAIN, 8);
				n.temp = NestTemp.HOT;
				n.burrowsBuilt = true;
				// planned is saved before the advance so the check can prove the main stream did
				// not move on paper.
				int planned = n.planned;
				// Advances to game time g + 12000 and to tick 12000 of day 400, i.e. 400 × 24000 +
				// 12000 = 9,612,000.
				NestSim.advance(n, SimEnv.of(h.m_177100_()).withBanks(x -> bank).at(g + 12000, day * 24000 + 12000));
				String what = c == 0 ? "HOT, stage 3" : c == 1 ? "1.8.3.1" : "HOT, stage 2";
				h.m_246336_(n.planned == planned, what + ": the main stream moved on paper");
				h.m_246336_(c == 0 ? n.mineCredits > 0 : n.mineCredits == 0,
						what + ": mine credits " + n.mineCredits);
			}
			h.m_177412_();
		});
	}

	/**
	 * A live miner digs the gallery in sight and carries the coal it finds to the forge.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_hot_dig", m_177042_ = 1600)
	public static void minersDigInSightAndCarryTheOre(GameTestHelper h) {
		setup(h);
		fixesOn();
		// keep the chunks around the arena ticking, whatever the view distance
		List<ChunkPos> ticking = tickAround(h, MINE_MARGIN);
		ZenroVelTests.whenLoaded(h, new BoundingBox(-MINE_MARGIN, 0, -MINE_MARGIN,
				15 + MINE_MARGIN, 5, 15 + MINE_MARGIN), () -> {
			ServerLevel level = h.m_177100_();
			// Endless mines, a cap of one and a watch radius of 0.5 so the dig happens with the
			// player in sight.
			SZConfig.testRoles = true;
			SZConfig.testMinesEndless = true;
			SZConfig.testMineCap = 1;
			SZConfig.testNestWatchRadius = 0.5;

			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			NestLayout layout = NestManager.layout(n);
			// The unit count before any mine segment, so ensureUnits below can add exactly one
			// unit per segment.
			int main = layout.units().size();
			NestBank bank = NestManager.bank(level, n);
			Direction dir = layout.anchors().mineDir;
			// planned begins one step from mineHead along mineDir; the gallery begins one step
			// past planned's end, so the two run on in a line.
			MineSegment planned = new MineSegment(layout.anchors().mineHead.m_121945_(dir), dir, 2, 0);
			MineSegment gallery = new MineSegment(MineKit.end(planned).m_121945_(dir), dir, 2, 0);
			// stone around both segments, up to the arena's edge
			BlockPos arenaMin = h.m_177449_(BlockPos.f_121853_);
			List<BlockPos> rock = new ArrayList<>();
			List<BlockPos> both = new ArrayList<>(MineKit.cells(planned));
			both.addAll(MineKit.cells(gallery));
			// The box around both segments, grown by one, is walked; only positions whose z is
			// below the arena's minimum z plus one get stone, and a copy of each is kept for
			// cleanup.
			BlockPos.m_121919_(BoundingBox.m_162378_(both).orElseThrow().m_191961_(1))
					.forEach(p -> {
						if (p.m_123343_() < arenaMin.m_123343_() + 1) {
							level.m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
							rock.add(p.m_7949_());
						}
					});
			// the planned segment is dug by the flush
			n.mines.add(planned);
			n.minesDone = 1;
			NestMaterializer.flush(level, n, true);
			h.m_246336_(level.m_8055_(planned.from()).m_60795_(), "The planned segment was not dug");
			// the gallery, with coal at its far end
			List<BlockPos> cells = MineKit.cells(gallery);
			// The gallery's last cell gets the block the test calls coal, so the miner meets it
			// only after digging the whole gallery.
			BlockPos coal = cells.get(cells.size() - 1);
			level.m_7731_(coal, Blocks.f_49997_.m_49966_(), 2);
			// The gallery becomes the second mine, minesDone 2 and mineBase 1, and the nest gets
			// one unit per segment beyond the main ones.
			n.mines.add(gallery);
			n.minesDone = 2;
			n.mineBase = 1;
			n.ensureUnits(main + 2);
			NestTestKit.time(h, 18000);
			n.burrowsBuilt = true;
			// A watcher at (2, 2) plus the 0.5 watch radius puts the dig in sight of a player.
			NestTestKit.watcher(h, 2, 2);
			NestTestKit.crew(h, n, 1);
			Zombie worker = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.WORKER);

			// Coal before the dig, so the forge's gain from the carried ore can be seen.
			int coalBefore = bank.forge.coal;
			boolean[] seen = {false, false};
			// The flags only go from false to true, so something seen once still counts at the
			// final check.
			h.m_177423_(() -> {
				WorkOrder o = NestConstruction.orderOf(n, worker.m_20148_());
				seen[0] |= o != null && cells.contains(o.pos());
				// Carrying is confirmed both by CarryOreGoal and by the coal item in the worker's
				// offhand.
				seen[1] |= CarryOreGoal.carrying(worker) && worker.m_21206_().m_150930_(Items.f_42413_);
			});
			h.m_177361_(() -> {
				for (BlockPos cell : cells) {
					h.m_246336_(level.m_8055_(cell).m_60795_(),
							"The gallery is not dug at " + rel(h, cell) + NestTestKit.describe(h, n));
				}
				h.m_246336_(seen[0], "The gallery was dug, but not by the live miner");
				h.m_246336_(seen[1], "The miner never carried the coal");
				// The coal must have reached the forge and the carry mark must be gone.
				h.m_246336_(bank.forge.coal > coalBefore && !CarryOreGoal.carrying(worker),
						"The coal did not reach the forge: " + bank.forge.coal + ", carried "
						+ worker.m_21206_());
				BlockPos spot = layout.anchors().smithSpot;
				// The hand-in must happen within 4 blocks of the smith spot, which is where the
				// forge's stock is fed.
				h.m_246336_(worker.m_20182_().m_82554_(Vec3.m_82539_(spot)) <= 4.0,
						"The miner handed the coal in away from the forge, at "
						+ rel(h, worker.m_20183_()));
				// Cleanup: the worker is removed, the stone is turned back to air, and each ticket
				// is removed with the same level and position it was added with.
				worker.m_146870_();
				rock.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
				ticking.forEach(c -> level.m_7726_().m_8438_(TICKING, c, 2, c));
			});
		});
	}

	/** Ticket that keeps the chunks around a mining test ticking; removed again when the test ends. */
	private static final TicketType<ChunkPos> TICKING = TicketType
			.m_9462_("zenrovel_test_ticking", Comparator.comparingLong(ChunkPos::m_45588_));

	/**
	 * Both corners are turned to absolute positions and min/max is taken per axis, as the mapping
	 * can reverse an axis; >> 4 floors to chunk coordinates also for negatives (-1 >> 4 is -1).
	 * Each chunk gets a level-2 ticket, and the list is returned so the caller can remove the same
	 * ones.
	 */
	private static List<ChunkPos> tickAround(GameTestHelper h, int margin) {
		ServerLevel level = h.m_177100_();
		BlockPos a = h.m_177449_(new BlockPos(-margin, 0, -margin));
		BlockPos b = h.m_177449_(new BlockPos(15 + margin, 0, 15 + margin));
		List<ChunkPos> ticking = new ArrayList<>();
		for (int cx = Math.min(a.m_123341_(), b.m_123341_()) >> 4; cx <= Math.max(a.m_123341_(), b.m_123341_()) >> 4; cx++) {
			for (int cz = Math.min(a.m_123343_(), b.m_123343_()) >> 4; cz <= Math.max(a.m_123343_(), b.m_123343_()) >> 4; cz++) {
				ChunkPos c = new ChunkPos(cx, cz);
				level.m_7726_().m_8387_(TICKING, c, 2, c);
				ticking.add(c);
			}
		}
		return ticking;
	}

	/**
	 * A HOT nest's gallery in a chunk that is loaded but not ticking, out of the miners' reach, is still carved.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_hot_frozen", m_177042_ = 400)
	public static void hotMinesOutOfTheMinersReachAreCarved(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			SZConfig.testMinesEndless = true;
			SZConfig.testMineCap = 1;

			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			NestLayout layout = NestManager.layout(n);
			int main = layout.units().size();
			Direction dir = layout.anchors().mineDir;
			MineSegment planned = new MineSegment(layout.anchors().mineHead.m_121945_(dir), dir, 2, 0);
			MineSegment gallery = new MineSegment(MineKit.end(planned).m_121945_(dir), dir, 2, 0);
			List<BlockPos> both = new ArrayList<>(MineKit.cells(planned));
			both.addAll(MineKit.cells(gallery));
			// Stone is placed with the same rule as the dig test, so the frozen chunk holds rock
			// to carve.
			List<BlockPos> rock = stoneAround(h, both);
			n.mines.add(planned);
			n.minesDone = 1;
			// The flush carves planned now, while it is reachable; only the gallery is left for
			// the frozen chunk.
			NestMaterializer.flush(level, n, true);
			n.mines.add(gallery);
			n.minesDone = 2;
			n.mineBase = 1;
			n.ensureUnits(main + 2);
			n.burrowsBuilt = true;
			// the gallery's chunk loaded but frozen
			List<BlockPos> cells = MineKit.cells(gallery);
			// The chunk that holds the gallery's far end is the one frozen.
			ChunkPos chunk = new ChunkPos(cells.get(cells.size() - 1));
			RaidTestKit.freezeChunk(level, chunk);
			// The chunk must not tick, yet must still be loaded, otherwise the test would check
			// something else.
			h.m_246336_(!level.m_143340_(cells.get(cells.size() - 1))
					&& level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null,
					"The gallery's chunk is not loaded-but-frozen");
			// All gallery cells must be carved by the end, although no miner can reach them; the
			// chunk is shown again and the stone cleared afterwards.
			h.m_177361_(() -> {
				for (BlockPos cell : cells) {
					h.m_246336_(level.m_8055_(cell).m_60795_(), "The gallery out of the miners' reach is not"
							+ " carved at " + rel(h, cell));
				}
				RaidTestKit.showChunk(level, chunk);
				rock.forEach(p -> level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2));
			});
		});
	}

	/** Stone around the given cells, up to the arena's edge; returns where it was placed. */
	private static List<BlockPos> stoneAround(GameTestHelper h, List<BlockPos> cells) {
		// Same rule as the inline walk in the dig test: the box around the cells grown by one,
		// stone only where z is below the arena's minimum z plus one.
		BlockPos arenaMin = h.m_177449_(BlockPos.f_121853_);
		List<BlockPos> rock = new ArrayList<>();
		BlockPos.m_121919_(BoundingBox.m_162378_(cells).orElseThrow().m_191961_(1))
				.forEach(p -> {
					if (p.m_123343_() < arenaMin.m_123343_() + 1) {
						h.m_177100_().m_7731_(p, Blocks.f_50069_.m_49966_(), 2);
						rock.add(p.m_7949_());
					}
				});
		return rock;
	}

	/**
	 * A miner whose ore the full treasury refuses lets go of it at the forge instead of holding it for good.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_ore_refused", m_177042_ = 900)
	public static void oreTheTreasuryRefusesIsLost(GameTestHelper h) {
		setup(h);
		fixesOn();
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			SZConfig.testRoles = true;
			Nest n = ForgeTestKit.forgeNest(h, NestTemp.HOT);
			ForgeTestKit.setUp(h, n);
			NestLayout layout = NestManager.layout(n);
			NestBank bank = NestManager.bank(level, n);
			// full deposit chests and a full inbox: nothing takes the ore
			List<BlockPos> chests = Treasury.depositChests(n, layout);
			for (BlockPos pos : chests) {
				BlockEntity entity = level.m_7702_(pos);
				if (entity instanceof Container chest) {
					for (int i = 0; i < chest.m_6643_(); i++) {
						chest.m_6836_(i, new ItemStack(Items.f_41905_, 64));
					}
				}
			}
			// The inbox is padded to 64 entries that expire a million ticks from now, so none drop
			// out during the test.
			while (bank.inbox.size() < 64) {
				bank.inbox.add(new NestBank.InboxEntry(new ItemStack(Items.f_41905_, 64),
						level.m_46467_() + 1000000L));
			}
			NestTestKit.time(h, 18000);
			n.burrowsBuilt = true;
			NestTestKit.crew(h, n, 1);
			Zombie worker = NestTestKit.resident(h, n, 9, 7, Items.f_42385_, Job.WORKER);
			// a miner already carrying ore
			worker.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_151051_, 4));
			worker.getPersistentData().m_128356_("zenrovel_ore", level.m_46467_());
			Vec3 spot = Vec3.m_82539_(layout.anchors().smithSpot);
			boolean[] handed = {false};
			// Handed in means alive, empty offhand, tag removed and within 4 blocks of the smith
			// spot, all in the same tick.
			h.m_177423_(() -> handed[0] |= worker.m_6084_() && worker.m_21206_().m_41619_()
					&& !worker.getPersistentData().m_128441_("zenrovel_ore")
					&& worker.m_20182_().m_82554_(spot) <= 4.0);
			h.m_177361_(() -> {
				h.m_246336_(handed[0],
						"The miner still holds the copper nothing takes: " + worker.m_21206_() + " at "
						+ rel(h, worker.m_20183_()) + ", marked "
						+ worker.getPersistentData().m_128441_("zenrovel_ore"));
				// Cleanup empties the inbox and the chests so their full contents do not remain in
				// the arena.
				worker.m_146870_();
				bank.inbox.clear();
				for (BlockPos pos : chests) {
					BlockEntity entity = level.m_7702_(pos);
					if (entity instanceof Container chest) {
						chest.m_6211_();
					}
				}
			});
		});
	}

	/**
	 * The mine pace's defaults, and the migration of older config files: an old default is lifted, an admin's own
	 * number is kept.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_config", m_177042_ = 100)
	public static void configMigratesTheMinePace(GameTestHelper h) {
		setup(h);
		// Defaults are checked on the spec itself, independent of what the server's file holds.
		h.m_246336_(SZConfig.MINES_BLOCKS_PER_DAY.getDefault() == 12
				&& SZConfig.FORGE_PAPER_ORE.getDefault() == 5
				&& SZConfig.MINES_MIN_MINERS.getDefault() == 5
				&& SZConfig.MINES_DIG_WHILE_WATCHED.getDefault(),
				"The 1.8.4 defaults: blocksPerDay " + SZConfig.MINES_BLOCKS_PER_DAY.getDefault());
		// The running server's file must already be at config version 11 with the new pace.
		h.m_246336_(SZConfig.CONFIG_VERSION.get() == 11
				&& SZConfig.MINES_BLOCKS_PER_DAY.get() == 12,
				"The server's config: version " + SZConfig.CONFIG_VERSION.get() + ", blocksPerDay "
						+ SZConfig.MINES_BLOCKS_PER_DAY.get());

		Path dir = null;
		try {
			dir = Files.createTempDirectory("sz-config-184");
			// the 1.8.3 default still standing: lifted
			CommentedFileConfig v3 = cfgFile(dir.resolve("v3.toml"),
					"[mines]\n\tblocksPerDay = 4\n[waterCarrier]\n\tmaxPerPlayer = 2\n"
					+ "[internal]\n\tconfigVersion = 3\n");
			List<String> changed = new ArrayList<>();
			// migrate returns the version it started from and appends "key value" entries to
			// changed; only the blocksPerDay entry must appear.
			int from = SZConfig.migrate(v3, changed);
			h.m_246336_(from == 3 && number(v3, "mines.blocksPerDay") == 12
					&& number(v3, "internal.configVersion") == 11
					&& number(v3, "waterCarrier.maxPerPlayer") == 2
					&& changed.equals(List.of("mines.blocksPerDay 12")),
					"1.8.3's file: from " + from + ", blocksPerDay " + number(v3, "mines.blocksPerDay")
					+ ", changed " + changed);
			// ...and a number the admin sets after the update is kept
			v3.set("mines.blocksPerDay", 4);
			h.m_246336_(SZConfig.migrate(v3) == -1 && number(v3, "mines.blocksPerDay") == 4,
					"The admin's 4 after the update was changed");
			v3.close();
			// an admin's own number: kept
			CommentedFileConfig own = cfgFile(dir.resolve("own.toml"),
					"[mines]\n\tblocksPerDay = 7\n[internal]\n\tconfigVersion = 3\n");
			h.m_246336_(SZConfig.migrate(own) == 3 && number(own, "mines.blocksPerDay") == 7
					&& number(own, "internal.configVersion") == 11,
					"The admin's 7: " + number(own, "mines.blocksPerDay"));
			own.close();
			// and a 1.8.2.2 file gets every step at once
			CommentedFileConfig v2 = cfgFile(dir.resolve("v2.toml"), "[internal]\n\tconfigVersion = 2\n");
			h.m_246336_(SZConfig.migrate(v2) == 2 && number(v2, "mines.blocksPerDay") == 12
					&& number(v2, "forge.paperOre") == 5 && number(v2, "mines.minMiners") == 5,
					"1.8.2.2's file: blocksPerDay " + number(v2, "mines.blocksPerDay"));
			v2.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (dir != null) {
				// Deleted in reverse order, so files go before their directory; a failed delete is
				// ignored.
				try (Stream<Path> walk = Files.walk(dir)) {
					walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				} catch (IOException ignored) {
				}
			}
		}
		h.m_177412_();
	}

	/**
	 * Every blood moon plays the next tune of the rotation, and a moon that is up keeps its tune, also after a save
	 * and in what is sent to clients; an older world without a saved turn keeps its moon's tune too.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_moon_tune", m_177042_ = 100)
	public static void moonTuneChangesEveryMoon(GameTestHelper h) {
		setup(h);
		ServerLevel level = h.m_177100_();
		MinecraftServer server = level.m_7654_();
		// Stopped first so the loop below starts with no moon up.
		BloodMoon.forceStop(level);
		BloodMoonData data = BloodMoonData.get(level);
		int first = SZConfig.BLOOD_MOON_FIRST_DAY.get();
		int every = SZConfig.BLOOD_MOON_INTERVAL.get();
		int length = BloodMoonTunes.ROTATION.length;

		long before = level.m_46468_();
		// Three intervals past the first moon; when every > 1 the day is one past a scheduled
		// moon, e.g. first 10 and every 5 give 26.
		long day = first + 3L * every + (every > 1 ? 1 : 0);
		level.m_8615_(day * 24000L + 6000L);
		// tuneTurn and moonDay start at -1, so the first forced start must choose a turn itself.
		data.tuneTurn = -1;
		data.moonDay = -1;

		int[] turns = new int[3];
		int[] tunes = new int[3];
		String wrong = null;
		for (int k = 0; k < 3; k++) {
			// Each round starts a moon, records its turn and tune, starts it again, reads back a
			// saved copy and builds the client packet; every one of these must agree with the
			// recorded tune.
			boolean up = BloodMoon.forceStart(level);
			turns[k] = data.tuneTurn;
			tunes[k] = ModNetwork.moonTune(server);
			BloodMoon.forceStart(level);                   // starting it again while it is up changes nothing
			BloodMoonData reloaded = BloodMoonData.read(data.m_7176_(new CompoundTag()));
			int sent = ModNetwork.packet(server, true).tune();
			// Only the first mismatch is kept, so the message names the round that went wrong.
			if (wrong == null && (!up || !data.active || data.moonDay != day || data.tuneTurn != turns[k]
					|| ModNetwork.moonTune(server) != tunes[k] || reloaded.tuneTurn != turns[k]
					|| reloaded.tune(first, every) != tunes[k] || sent != tunes[k])) {
				wrong = "moon " + k + ": up " + up + ", day " + data.moonDay + ", turn " + turns[k] + " -> "
						+ data.tuneTurn + ", reloaded " + reloaded.tuneTurn + ", sent " + sent + " of " + tunes[k];
			}
			BloodMoon.forceStop(level);
		}
		// The world time is put back before the checks, which run after the rounds.
		level.m_8615_(before);
		h.m_246336_(wrong == null, "The moon that was up changed its tune: " + wrong);

		// three moons, three turns in a row
		int start = BloodMoonTunes.turn(day, first, every);
		for (int k = 0; k < 3; k++) {
			int turn = (start + k) % length;
			h.m_246336_(turns[k] == turn && tunes[k] == BloodMoonTunes.ROTATION[turn],
					"Forced moon " + k + " of day " + day + ": turn " + turns[k] + ", tune " + tunes[k] + " (turns "
							+ Arrays.toString(turns) + "), not turn " + turn);
		}
		// All three must differ, which the rotation can only give if it has at least three
		// entries.
		h.m_246336_(tunes[0] != tunes[1] && tunes[1] != tunes[2] && tunes[0] != tunes[2],
				"Three moons, tunes " + Arrays.toString(tunes));

		// an older world with no saved turn: the moon that is up keeps its tune...
		CompoundTag none = new BloodMoonData().m_7176_(new CompoundTag());
		BloodMoonData old = BloodMoonData.read(none);
		h.m_246336_(!none.m_128441_("TuneTurn") && old.tuneTurn == -1, "A world with no count saved one: " + none);
		// With no saved turn, a moon up on day last must play what forMoon gives for that day.
		long last = first + 4L * every;
		old.moonDay = last;
		h.m_246336_(old.tune(first, every) == BloodMoonTunes.forMoon(last, first, every),
				"An older world's moon that is up changed its tune");
		// ...and the next moon takes the next turn
		old.nextTune(last + every, first, every);
		int then = BloodMoonTunes.turn(last + every, first, every);
		h.m_246336_(old.tuneTurn == then && old.tuneTurn == (BloodMoonTunes.turn(last, first, every) + 1) % length,
				"An older world's next moon: turn " + old.tuneTurn + ", 1.8.3.1 would play turn " + then);
		h.m_177412_();
	}

	/**
	 * ruinKeepOut keeps new nests away from ruins, apart from the refound cooldown, and is added to older config
	 * files and clamped there.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_fix_ruin_keep_out", m_177042_ = 100)
	public static void ruinKeepOutIsAKey(GameTestHelper h) {
		setup(h);
		ServerLevel level = h.m_177100_();
		// Both the spec default and the server's value must be 150.
		h.m_246336_(SZConfig.NEST_RUIN_KEEP_OUT.getDefault() == 150 && SZConfig.nestRuinKeepOut() == 150,
				"ruinKeepOut's default " + SZConfig.NEST_RUIN_KEEP_OUT.getDefault() + ", the server's "
						+ SZConfig.nestRuinKeepOut());

		NestWorldData data = NestManager.data(level);
		data.ruins.clear();
		long today = level.m_46468_() / 24000L;
		int cooldown = SZConfig.NEST_REFOUND_COOLDOWN.get();
		// The gate at (7, 2, 7) is well inside the arena; a one-block box stands in as the claim
		// for SiteRules.
		BlockPos gate = h.m_177449_(new BlockPos(7, 2, 7));   // well inside the arena
		BoundingBox claim = new BoundingBox(gate);

		// an old ruin 100 blocks out: the default keeps the nest away
		data.addRuin(new Ruin(gate.m_7918_(100, 0, 0), today - cooldown - 1000L));
		boolean byDefault = NestManager.canFoundAt(level, gate);
		List<String> rules = SiteRules.distances(level, gate, claim, true);
		// ruinKeepOut 0: the old ruin no longer counts
		SZConfig.testRuinKeepOut = 0;
		boolean zero = NestManager.canFoundAt(level, gate);
		List<String> zeroRules = SiteRules.distances(level, gate, claim, true);
		// a fresh ruin 60 blocks out: only the cooldown keeps the nest away
		data.addRuin(new Ruin(gate.m_7918_(0, 0, -60), today));
		boolean fresh = NestManager.canFoundAt(level, gate);
		List<String> freshRules = SiteRules.distances(level, gate, claim, true);
		// The fresh ruin is removed again, so the next check measures from the old one only.
		data.ruins.remove(data.ruins.size() - 1);
		// ruinKeepOut 300, measured from the old ruin
		SZConfig.testRuinKeepOut = 300;
		boolean far = NestManager.canFoundAt(level, gate.m_7918_(399, 0, 0));
		boolean farther = NestManager.canFoundAt(level, gate.m_7918_(401, 0, 0));
		// -1 and a cleared list put the override and the ruins back before the checks, which run
		// afterwards.
		SZConfig.testRuinKeepOut = -1;
		data.ruins.clear();

		h.m_246336_(!byDefault && rules.contains("ruin"),
				"By default a nest was let in 100 from a ruin: " + byDefault + ", " + rules);
		h.m_246336_(zero && !zeroRules.contains("ruin") && !zeroRules.contains("ruin_recent"),
				"ruinKeepOut 0 kept a nest 100 from an old ruin: " + zero + ", " + zeroRules);
		// With a cooldown of 0 there is nothing to check for the fresh ruin, so that case passes
		// on its own.
		h.m_246336_(cooldown == 0 || !fresh && freshRules.contains("ruin_recent"),
				"ruinKeepOut 0 let a nest in 60 from a fresh ruin: " + freshRules);
		h.m_246336_(!far && farther, "ruinKeepOut 300: 299 from the ruin " + far + ", 301 from it " + farther);

		// the key in older config files: added, kept, clamped
		Path dir = null;
		try {
			dir = Files.createTempDirectory("sz-config-ruin");
			// cfgFile already corrects each file against the spec: a missing key must come back as
			// 150, an admin's 0 must stay, and 5000 must come back as 1000.
			CommentedFileConfig v4 = cfgFile(dir.resolve("v4.toml"),
					"[nest]\n\trefoundCooldownDays = 5\n[internal]\n\tconfigVersion = 4\n");
			CommentedFileConfig own = cfgFile(dir.resolve("own.toml"),
					"[nest]\n\truinKeepOut = 0\n[internal]\n\tconfigVersion = 4\n");
			CommentedFileConfig wild = cfgFile(dir.resolve("wild.toml"),
					"[nest]\n\truinKeepOut = 5000\n[internal]\n\tconfigVersion = 4\n");
			h.m_246336_(number(v4, "nest.ruinKeepOut") == 150 && number(own, "nest.ruinKeepOut") == 0
					&& number(wild, "nest.ruinKeepOut") == 1000,
					"ruinKeepOut in the files: added " + number(v4, "nest.ruinKeepOut") + ", the admin's 0 -> "
							+ number(own, "nest.ruinKeepOut") + ", 5000 -> " + number(wild, "nest.ruinKeepOut"));
			v4.close();
			own.close();
			wild.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (dir != null) {
				try (Stream<Path> walk = Files.walk(dir)) {
					walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				} catch (IOException ignored) {
				}
			}
		}
		h.m_177412_();
	}

	/**
	 * Writes the TOML, builds a synced config for it, loads it and corrects it against
	 * SZConfig.SPEC before returning it open; the caller must close it.
	 */
	private static CommentedFileConfig cfgFile(Path path, String toml) throws IOException {
		Files.writeString(path, toml);
		CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
				.sync().build();
		config.load();
		SZConfig.SPEC.correct(config);
		return config;
	}

	private static double number(Config config, String path) {
		// Missing keys and non-numbers give -1, so a check on a missing key fails instead of
		// throwing; doubles let integer and decimal values compare alike.
		return config.get(path) instanceof Number n ? n.doubleValue() : -1;
	}


}
