package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.FoundReason;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestSim;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.OpList;
import com.zenrovel.nest.build.kits.MiniKit;
import com.zenrovel.nest.build.kits.WorkshopKit;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.plan.RoomType;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class SecretTests {

	/**
	 * Checks every ore-store anchor of one room against the layout's ops; returns null when all
	 * hold, else the first broken rule as text. With lined true each anchor must stand on a kind-2
	 * op; with lined false nothing may be planned under it.
	 */
	private static String cellsWhy(NestLayout layout, RoomType room, boolean lined) {
		Anchors a = layout.anchors();
		int unit = layout.roomUnit(room);
		int want = room == RoomType.WORKSHOP ? WorkshopKit.ORE_STORE.length : MiniKit.ORE_STORE.length;
		// A room without a unit (negative) or an anchor count that differs from the kit's
		// ORE_STORE table fails before any op is indexed, so the loop below may assume one anchor
		// per kit piece.
		if (unit < 0 || a.oreStore.size() != want) return "unit " + unit + ", " + a.oreStore.size() + " anchors";
		OpList ops = layout.ops();
		// Index of every op by packed block position; each entry holds {kindId, unit}. A position
		// can carry several ops, so the lists keep them all and the checks below look at the whole
		// list.
		Long2ObjectOpenHashMap<List<int[]>> at = new Long2ObjectOpenHashMap<>();
		for (int i = 0; i < ops.size(); i++)
			at.computeIfAbsent(ops.pos(i), k -> new ArrayList<>(1)).add(new int[]{ops.kindId(i), layout.unitOf(i)});
		Set<BlockPos> others = SecretTestKit.otherAnchors(a);
		Set<BlockPos> seen = new HashSet<>();
		for (int i = 0; i < a.oreStore.size(); i++) {
			Anchors.Furniture f = a.oreStore.get(i);
			BlockPos p = f.pos();
			List<int[]> here = at.get(p.m_121878_());
			List<int[]> under = at.get(p.m_7495_().m_121878_());
			List<int[]> front = at.get(p.m_121945_(f.facing()).m_121878_());
			// Anchors must be listed in piece order with no position repeated; the set catches two
			// pieces placed on the same block.
			if (f.piece() != i || !seen.add(p)) return p + ": piece " + f.piece() + " at " + i;
			if (a.unitOf(p) != unit) return p + " is marked to unit " + a.unitOf(p) + ", not " + unit;
			// Kind 0 is treated here as a carve: the anchor's own cell must be carved, and only by
			// this room's unit, so no other op may overwrite it.
			if (here == null || here.stream().anyMatch(op -> op[0] != 0 || op[1] != unit))
				return p + " is not a CARVE of unit " + unit + " alone: " + describe(here);
			if (lined ? under == null || under.stream().noneMatch(op -> op[0] == 2) : under != null)
				return p + ": under it " + describe(under);
			if (others.contains(p)) return p + " is another anchor too";
			// The block the chest faces must be carved too, or the chest would open into solid
			// rock.
			if (front == null || front.stream().noneMatch(op -> op[0] == 0))
				return p + " faces " + f.facing() + " into " + describe(front);
			// A carve of another unit next to the anchor marks a doorway; a chest there would
			// stand in the path. Negative units are skipped, so only carves that belong to a unit
			// count.
			for (var d : Direction.Plane.HORIZONTAL) {
				var next = at.get(p.m_121945_(d).m_121878_());
				if (next != null && next.stream().anyMatch(op -> op[0] == 0 && op[1] != unit && op[1] >= 0))
					return p + " touches the carve of unit " + describe(next) + " (a doorway) to the " + d;
			}
			// The test point is the block's centre, so an anchor on the edge of a room box still
			// counts as inside it.
			boolean inRoom = a.rooms.getOrDefault(room, List.of()).stream()
					.anyMatch(b -> b.m_82393_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5));
			if (!inRoom) return p + " is not in the " + room + "'s volume";
		}
		return null;
	}

	private static String describe(List<int[]> ops) {
		if (ops == null) return "no op";
		StringBuilder sb = new StringBuilder();
		ops.forEach(op -> sb.append("[kind ").append(op[0]).append(" unit ").append(op[1]).append("]"));
		return sb.toString();
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_ore_fetch", m_177042_ = 300)
	public static void smithLeavesHalf(GameTestHelper h) {
		// The forge settings are set before the level loads so that ForgeSettings.get() below sees
		// diamond tier, one diamond day every 7 days and a cap of 2 diamond pieces.
		setup(h);
		SecretTestKit.on185();
		SZConfig.testForgeMaxTier = "diamond";
		SZConfig.testForgeDiamondEveryDays = 7;
		SZConfig.testForgeMaxDiamondPieces = 2;
		whenLoaded(h, () -> {
			var level = h.m_177100_();
			Nest n = NestTestKit.foundMini(h, 1);
			n.virtual.clear();
			NestLayout layout = NestManager.layout(n);
			NestBank bank = NestManager.bank(level, n);
			// With dug at 1 the flush should place exactly one chest, the first anchor; the checks
			// below read and write that chest alone.
			n.oreStore.dug = 1;
			h.m_246336_(OreStore.flush(level, n, layout, List.of(), NestManager.phantom(level)) == 1,
					"The store's first chest was not set");
			var chest = (Container) level.m_7702_(layout.anchors().oreStore.get(0).pos());
			chest.m_6836_(0, new ItemStack(Items.f_151050_, 20));
			chest.m_6836_(1, new ItemStack(Items.f_42413_, 10));
			chest.m_6836_(2, new ItemStack(Items.f_42415_, 3));
			bank.orePaper.put("minecraft:raw_iron", 20);
			bank.orePaper.put("minecraft:coal", 10);
			bank.orePaper.put("minecraft:diamond", 3);
			ForgeSettings s = ForgeSettings.get();
			long day = 1000;
			// diamondDay one below day makes the first fetch fall short of the 7-day gap, so it
			// takes 20 raw and 10 coal (30) and leaves the diamonds.
			n.forge.diamondDay = day - 1;
			int taken = OreStore.fetch(level, n, layout, day, s);
			h.m_246336_(taken == 30 && bank.forge.raw == 20 && bank.forge.coal == 10 && bank.forge.diamond == 0,
					"The first fetch: took " + taken + ", raw " + bank.forge.raw
							+ ", coal " + bank.forge.coal + ", diamonds " + bank.forge.diamond);
			// The store counts 6 diamonds after the first fetch because stored() adds what is in
			// the chest to the paper count of 3 for the same item.
			h.m_246336_(stored(level, n, layout, bank, Items.f_151050_) == 20
							&& stored(level, n, layout, bank, Items.f_42413_) == 10
							&& stored(level, n, layout, bank, Items.f_42415_) == 6,
					"The store after the first fetch: raw " + stored(level, n, layout, bank, Items.f_151050_)
							+ ", coal " + stored(level, n, layout, bank, Items.f_42413_)
							+ ", diamonds " + stored(level, n, layout, bank, Items.f_42415_));
			// A second fetch on the same day returns -1 and moves nothing; the bank keeps 20 raw
			// and 10 coal.
			h.m_246336_(OreStore.fetch(level, n, layout, day, s) == -1
							&& bank.forge.raw == 20 && bank.forge.coal == 10,
					"A second fetch the same day took more: raw " + bank.forge.raw);
			bank.forge.raw = 0;
			bank.forge.coal = 0;
			n.forge.diamondsHeld = 1;
			// Six days on, with the bank emptied and one diamond piece held, the fetch takes half
			// of what is left: 10 raw + 5 coal + 3 diamonds = 18.
			taken = OreStore.fetch(level, n, layout, day + 6, s);
			h.m_246336_(taken == 18 && bank.forge.raw == 10 && bank.forge.coal == 5 && bank.forge.diamond == 3,
					"A week later: took " + taken + ", raw " + bank.forge.raw
							+ ", coal " + bank.forge.coal + ", diamonds " + bank.forge.diamond);
			n.forge.diamondsHeld = 2;
			// With diamondsHeld at the cap of 2 no more diamonds move; raw and coal still take
			// half of the rest, 5 and 2, giving 15 and 7.
			taken = OreStore.fetch(level, n, layout, day + 13, s);
			h.m_246336_(bank.forge.diamond == 3 && bank.forge.raw == 15 && bank.forge.coal == 7
							&& stored(level, n, layout, bank, Items.f_42415_) == 3,
					"At maxDiamondPieces: took " + taken + ", diamonds " + bank.forge.diamond
							+ ", raw " + bank.forge.raw + ", coal " + bank.forge.coal);
			// The bank's raw stack holds at most 64, so starting from 63 only one more is taken
			// and 4 stay in the store.
			bank.forge.raw = 63;
			taken = OreStore.fetch(level, n, layout, day + 14, s);
			h.m_246336_(bank.forge.raw == 64
							&& stored(level, n, layout, bank, Items.f_151050_) == 4,
					"At the cap: raw " + bank.forge.raw + ", the store "
							+ stored(level, n, layout, bank, Items.f_151050_));
			h.m_177412_();
		});
	}

	private static int stored(ServerLevel level, Nest n, NestLayout layout, NestBank bank, Item item) {
		return SecretTestKit.stored(level, n, layout, bank, item);
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_config", m_177042_ = 100)
	public static void configMigratesTheMinesBoostOnce(GameTestHelper h) {
		setup(h);
		h.m_246336_(((Integer) SZConfig.MINES_MIN_MINERS.getDefault()) == 5
						&& ((Integer) SZConfig.MINES_MAX_SEGMENTS.getDefault()) == 400
						&& ((Integer) SZConfig.FORGE_PAPER_ORE.getDefault()) == 5
						&& ((Integer) SZConfig.MINES_BLOCKS_PER_MINER.getDefault()) == 12
						&& ((Integer) SZConfig.MINES_SAVE_DAYS.getDefault()) == 7
						&& (Boolean) SZConfig.MINES_ORE_STORE.getDefault()
						&& ((Integer) SZConfig.MINES_ORE_STORE_CHESTS.getDefault()) == 6,
				"The 1.8.5 defaults: version 11, minMiners " + SZConfig.MINES_MIN_MINERS.getDefault());
		h.m_246336_(((Integer) SZConfig.CONFIG_VERSION.get()) == 11
						&& ((Integer) SZConfig.MINES_MIN_MINERS.get()) == 5
						&& ((Integer) SZConfig.MINES_MAX_SEGMENTS.get()) == 400
						&& ((Integer) SZConfig.FORGE_PAPER_ORE.get()) == 5,
				"The server's config: version " + SZConfig.CONFIG_VERSION.get()
						+ ", " + SZConfig.MINES_MIN_MINERS.get()
						+ " / " + SZConfig.MINES_MAX_SEGMENTS.get()
						+ " / " + SZConfig.FORGE_PAPER_ORE.get());
		java.nio.file.Path dir = null;
		try {
			dir = java.nio.file.Files.createTempDirectory("sz-config-185");
			// A file written by 1.8.4 (version 4) with the old stock values; migration should
			// raise each stock value to the new default and record it in changed, while leaving
			// the values it has no rule for.
			var v4 = SecretTestKit.cfgFile(dir.resolve("v4.toml"), """
					[mines]
					\tminMiners = 2
					\tmaxSegments = 160
					\tblocksPerDay = 12
					[forge]
					\tpaperOre = 2
					[internal]
					\tconfigVersion = 4
					""");
			List<String> changed = new ArrayList<>();
			int from = SZConfig.migrate(v4, changed);
			h.m_246336_(from == 4 && number(v4, "mines.minMiners") == 5
							&& number(v4, "mines.maxSegments") == 400
							&& number(v4, "forge.paperOre") == 5
							&& number(v4, "internal.configVersion") == 11
							&& number(v4, "mines.blocksPerDay") == 12
							&& changed.equals(List.of("mines.minMiners 5", "mines.maxSegments 400", "forge.paperOre 5")),
					"1.8.4's file: from " + from + ", changed " + changed);
			// Once the version reads 11, migrate returns -1 and touches nothing; this is what
			// keeps an admin's later edit, as the next check shows.
			h.m_246336_(SZConfig.migrate(v4) == -1,
					"The migration ran twice");
			v4.set("mines.minMiners", 2);
			h.m_246336_(SZConfig.migrate(v4) == -1 && number(v4, "mines.minMiners") == 2,
					"The admin's 2 after the update was changed");
			v4.close();
			// Values that are not the old defaults are the admin's own; the migration bumps only
			// the version and lists no change.
			var own = SecretTestKit.cfgFile(dir.resolve("own.toml"), """
					[mines]
					\tminMiners = 3
					\tmaxSegments = 900
					[forge]
					\tpaperOre = 4
					[internal]
					\tconfigVersion = 4
					""");
			List<String> ownChanged = new ArrayList<>();
			h.m_246336_(SZConfig.migrate(own, ownChanged) == 4
							&& number(own, "mines.minMiners") == 3
							&& number(own, "mines.maxSegments") == 900
							&& number(own, "forge.paperOre") == 4
							&& number(own, "internal.configVersion") == 11
							&& ownChanged.isEmpty(),
					"The admin's 3 / 900 / 4: " + number(own, "mines.minMiners")
							+ " / " + number(own, "mines.maxSegments")
							+ " / " + number(own, "forge.paperOre")
							+ ", changed " + ownChanged);
			own.close();
			var torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"), """
					[mines]
					\tminMiners = 2
					\tmaxSegments = 160
					[forge]
					\tpaperOre = 2
					[internal]
					\tconfigVersion = 4
					""");
			// With one of the migrated keys gone the file is taken as torn: migrate returns -2 and
			// leaves every value, the version too, as it was.
			torn.remove("forge.paperOre");
			h.m_246336_(SZConfig.migrate(torn) == -2
							&& number(torn, "mines.minMiners") == 2
							&& number(torn, "mines.maxSegments") == 160
							&& number(torn, "internal.configVersion") == 4,
					"A torn file was migrated");
			torn.close();
			// From version 3, blocksPerDay 4 is also raised; the keys that are missing are filled
			// with defaults without being listed in changed.
			var v3 = SecretTestKit.cfgFile(dir.resolve("v3.toml"), """
					[mines]
					\tblocksPerDay = 4
					\tmaxSegments = 160
					[internal]
					\tconfigVersion = 3
					""");
			List<String> v3Changed = new ArrayList<>();
			h.m_246336_(SZConfig.migrate(v3, v3Changed) == 3
							&& number(v3, "mines.blocksPerDay") == 12
							&& number(v3, "mines.maxSegments") == 400
							&& number(v3, "mines.minMiners") == 5
							&& number(v3, "forge.paperOre") == 5
							&& number(v3, "internal.configVersion") == 11
							&& v3Changed.equals(List.of("mines.blocksPerDay 12", "mines.maxSegments 400")),
					"1.8.3's file: changed " + v3Changed);
			v3.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// Runs on every path; dir can still be null here if the temp directory was never made.
			SecretTestKit.deleteDir(dir);
		}
		h.m_177412_();
	}

	private static double number(com.electronwill.nightconfig.core.Config c, String path) {
		return SecretTestKit.number(c, path);
	}

	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_ore_off", m_177042_ = 300)
	public static void oreStoreOffIsOneEightFour(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			var level = h.m_177100_();
			SZConfig.testOreStore = false;
			NestTestKit.stoneSite(h);
			Nest n = NestManager.found(level, NestTestKit.miniPlan(h), FoundReason.TEST);
			NestLayout layout = NestManager.layout(n);
			List<BlockPos> hall = NestTestKit.carveCells(layout, layout.roomUnit(RoomType.GATE_HALL));
			// Places 20 blocks of the listed type in every third cell of the gate hall so the
			// miners dig them; the stash check below expects 16 raw iron from them.
			for (int i = 0; i < 20; i++) level.m_7731_(hall.get(i * 3), Blocks.f_49996_.m_49966_(), 2);
			NestTestKit.plannedTo(n, 1);
			NestMaterializer.flush(level, n, true);
			n.virtual.clear();
			NestTestKit.clearItems(h);
			NestBank bank = NestManager.bank(level, n);
			// The 1.8.4 stash: the raw iron lands in the stash chests, the ore store stays empty.
			int iron = NestTestKit.inChests(level, layout.anchors().stashChests, Items.f_151050_);
			h.m_246336_(iron == 16 && n.ore.carry == 0 && bank.orePaper.isEmpty()
							&& n.oreStore.placed == 0 && n.oreStore.dug == 0
							&& SecretTestKit.inStore(level, layout, Items.f_151050_) == 0,
					"oreStore off: the stash got " + iron + ", left " + n.ore.carry
							+ ", paper " + bank.orePaper + ", chests " + n.oreStore.placed);
			// The 1.8.4 treasury: ten days saved up.
			long day = 100;
			n.ore.day = day - 10;
			n.ore.carry = 0;
			// With the store off the treasury still saves ore across days: ten days back, oreLeft
			// reports 64.
			h.m_246336_(Treasury.oreLeft(n, day) == 64, "Ten days saved up: " + Treasury.oreLeft(n, day));
			// And the whole 1.8.5 off at once: a 1.8.4 server, miners and all.
			SZConfig.testOreStore = null;
			SZConfig.testFixes185 = false;
			h.m_246336_(!OreStore.on() && SZConfig.minesBlocksPerMiner() == 0
							&& SZConfig.minesSaveDays() == 0 && SZConfig.minesMinMiners() == 2
							&& SZConfig.minesMaxSegments() == 160 && SZConfig.forgePaperOre() == 2,
					"1.8.5 off: store " + OreStore.on() + ", "
							+ SZConfig.minesMinMiners() + " / " + SZConfig.minesMaxSegments() + " / " + SZConfig.forgePaperOre());
			SZConfig.testMinesEndless = null;
			long g = 9_000_000L;
			NestBank oldBank = new NestBank();
			Nest old = minerNest(9830, 5, g, 400);
			NestSim.accrueMines(old, oldBank, ForgeTestKit.quiet(h, oldBank));
			int one = old.mineExtend;
			for (int k = 0; k < 5; k++) NestSim.accrueMines(old, oldBank, ForgeTestKit.quiet(h, oldBank));
			// With 1.8.5 off, 5 miners extend the mine 12 in one day and 36 after six, not 12 a
			// day.
			h.m_246336_(one == 12 && old.mineExtend == 36,
					"1.8.5 off, 5 miners: one day " + one + ", six days " + old.mineExtend);
			// Setting testFixes185 back to null brings the 1.8.5 values back for the tests that
			// run after this one.
			SZConfig.testFixes185 = null;
			h.m_246336_(OreStore.on() && SZConfig.minesMinMiners() == 5
							&& SZConfig.minesMaxSegments() == 400 && SZConfig.forgePaperOre() == 5,
					"1.8.5 on: " + SZConfig.minesMinMiners() + " / " + SZConfig.minesMaxSegments() + " / " + SZConfig.forgePaperOre());
			h.m_177412_();
		});
	}

}
