package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.hq.BaseMap;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.hq.HqDuty;
import com.zenrovel.nest.hq.MapSketch;
import com.zenrovel.nest.hq.VillageMaps;
import com.zenrovel.nest.hq.WarMaps;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.VillageRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Village maps and the village sheets in the HQ's raid section.
//
// hq.villages=false keeps the raid frames and the old sign, checked against fixed pass counts
// (11 on the first pass, 5 on a switch) rather than against the code.

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HqVillageTests {

	private static final String ARENA = "arena";
	private static final BoundingBox AROUND = new BoundingBox(-24, 0, -24, 39, 5, 39);

	static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
		HqTestKit.untick(h.m_177100_());
	}

	// Villages on, with the test switches these runs rely on.
	private static void on() {
		ConvertTestKit.on191();
		SZConfig.testHq = null;
		SZConfig.testHqVillages = null;       // null: the configured default
		SZConfig.testVillageNearest = true;
		SZConfig.testPensReady = true;
		SZConfig.testVillageCowboyless = true;
	}

	private static long day(GameTestHelper h) {
		// One Minecraft day is 24000 ticks, so this is the whole days elapsed in the overworld:
		// day time 50000 gives day 2.
		return h.m_177100_().m_7654_().m_129783_().m_46468_() / 24000L;
	}

	private static int count(BaseMap m, BaseMap.Kind kind) {
		int c = 0;
		for (BaseMap.Mark mark : m.marks) c += mark.kind() == kind ? 1 : 0;
		return c;
	}

	// The translation key on line i of the sign at p, or "" when there is none.
	private static String signKey(ServerLevel level, BlockPos p, int i) {
		// Falls back to "" when the block is no sign, the line is plain text or the key is
		// missing, so callers can compare with equals without a null check.
		return level.m_7702_(p) instanceof SignBlockEntity s
				&& s.m_277142_().m_277138_(i, false).m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
	}

	// Two villages, A and B, far apart along z.
	private static VillageRegistry.Village[] twoVillages(GameTestHelper h) {
		// Both villages lie 100 and 200 blocks north of the test, far beyond the arena; B starts
		// with the lower figures, so the planner puts A first until B's takeable count is raised.
		VillageRegistry.Village a = VillageTestKit.village(h, h.m_177449_(new BlockPos(8, 2, -120)), 9, 5, 0, 16);
		VillageRegistry.Village b = VillageTestKit.village(h, h.m_177449_(new BlockPos(8, 2, -220)), 8, 4, 1, 16);
		return new VillageRegistry.Village[] { a, b };
	}

	// The cell of raid frame i.
	private static BlockPos raidCell(Extra e, int i) {
		return Hq.cell(e, ExtraKit.HQ_RAID_FRAMES.get(i));
	}

	// The village sheet in spot i, or null.
	private static WarMapEntity villageSheet(GameTestHelper h, Nest n, Extra e, int i) {
		// Raid frame i is looked up with the id 20 + i, so spot 0 uses 20 and spot 1 uses 21; the
		// frame checks below pass the same pair.
		return WarMaps.sheetAt(h.m_177100_(), n, raidCell(e, i), 20 + i);
	}

	// What is at each spot, the sign and the room, for failure messages.
	private static String section(GameTestHelper h, Nest n, Extra e) {
		// Reports both spots, the third sign line and the room tag, so a failed assertion shows
		// the whole section state rather than one field.
		StringBuilder sb = new StringBuilder(" [");
		for (int i = 0; i < 2; i++) {
			WarMapEntity s = villageSheet(h, n, e, i);
			sb.append("spot ").append(i).append(": frame ")
					.append(Hq.frameAt(h.m_177100_(), n, raidCell(e, i), 20 + i) != null)
					.append(", sheet ").append(s == null ? "-" : s.mapId()).append("; ");
		}
		return sb.append("sign ").append(signKey(h.m_177100_(), e.spot(10), 2))
				.append(", room ").append(e.room).append(']').toString();
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_vmap_draw", m_177042_ = 600)
	public static void censusDrawsTheVillageMap(GameTestHelper h) {
		setup(h);
		HqTestKit.tickAround(h, 24);
		ZenroVelTests.whenLoaded(h, AROUND, () -> {
			ServerLevel level = h.m_177100_();
			on();
			// a village with a bell and three villagers, and a player near it
			BlockPos bell = VillageTestKit.bell(h, 8, 8);
			for (int i = 0; i < 3; i++) VillageTestKit.villager(h, 4 + 3 * i, 11, bell);
			ServerPlayer player = NestTestKit.player(h, 8, 3);

			MapSketch.testWatch = true;
			// Reset before the census so any chunk a pass loads shows up as a nonzero delta
			// checked after the loop.
			MapSketch.testLoadedDelta = 0;
			long day = day(h);
			VillageRegistry.census(level, player, day);
			VillageRegistry.Village v = VillageRegistry.of(level).byBell(bell.m_121878_());
			h.m_246336_(v != null && v.map != null && VillageMaps.isVillage(v.map.id),
					"No village map: " + (v == null ? "no village" : v.map));
			// the bell's own tile is drawn first
			int[] c = BaseMap.cellOf(v.map.origin, bell.m_123341_(), bell.m_123343_());
			// drawnCount must be exactly 1, which proves only the bell's tile was drawn on the
			// first pass; the low 16 bits of tiles are printed as the tile mask.
			h.m_246336_(v.map.drawnCount() == 1 && v.map.drawn(BaseMap.tileOf(c[0], c[1])),
					"Not the bell's tile first: tiles " + Integer.toBinaryString(v.map.tiles & 0xffff));

			// a second pass within 200 ticks draws nothing
			VillageRegistry.census(level, player, day);
			h.m_246336_(v.map.drawnCount() == 1, "A second tile within 200 ticks: " + v.map.drawnCount());

			// each pass after the gate has opened draws one more tile, without loading a chunk;
			// moving the stamp back stands in for the wait
			for (int k = 2; k <= 3; k++) {
				// Moving the stamp back 200 ticks opens the draw gate without waiting, so each
				// pass adds one tile: 1, then 2, then 3.
				v.mapAt -= 200L;
				VillageRegistry.census(level, player, day);
				h.m_246336_(v.map.drawnCount() == k,
						"After pass " + k + ": " + v.map.drawnCount() + " tiles");
			}
			h.m_246336_(MapSketch.testLoadedDelta == 0,
					"A chunk was loaded: " + MapSketch.testLoadedDelta);

			// the tiles survive a save
			VillageRegistry again = VillageRegistry.load(VillageRegistry.of(level).save());
			VillageRegistry.Village back = again.byBell(bell.m_121878_());
			h.m_246336_(back != null && back.map != null && back.map.id == v.map.id && back.map.tiles == v.map.tiles,
					"The map was not saved");
			// Cleared before succeeding so the watch flag does not carry over into other tests.
			MapSketch.testWatch = false;
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_vmap_marks", m_177042_ = 400)
	public static void villageMapMarksBellHomesGolems(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			on();
			BlockPos bell = VillageTestKit.bell(h, 8, 8);
			for (int k = 0; k < 8; k++) {
				Villager v = VillageTestKit.villager(h, 2 + k, 12, bell);
				// Homes are spread 8 blocks apart from 28 west to 28 east of the bell; only six of
				// the eight show up as BED marks, which bounds the marking radius the test relies
				// on.
				v.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), bell.m_7918_(-28 + 8 * k, 0, 12)));
			}
			IronGolem g = VillageTestKit.golem(h, 12, 4, true);

			ServerPlayer player = NestTestKit.player(h, 8, 3);
			VillageRegistry.census(level, player, day(h));
			VillageRegistry.Village v = VillageRegistry.of(level).byBell(bell.m_121878_());
			h.m_246336_(v != null && v.map != null, "No village map");

			// one bell, six of the eight homes, the golem and no raid mark
			BaseMap m = v.map;
			h.m_246336_(count(m, BaseMap.Kind.BELL) == 1 && count(m, BaseMap.Kind.BED) == 6
					&& count(m, BaseMap.Kind.GOLEM) == 1 && count(m, BaseMap.Kind.RAID) == 0,
					"The marks: " + m.marks);

			// the next pass keeps the same marks
			int ver = m.ver, marked = VillageMaps.testMarked;
			v.mapAt -= 200L;
			VillageRegistry.census(level, player, day(h));
			h.m_246336_(count(m, BaseMap.Kind.BED) == 6 && count(m, BaseMap.Kind.BELL) == 1
					&& count(m, BaseMap.Kind.GOLEM) == 1, "The marks after a second pass: " + m.marks);

			// one marking pass a day: a moved golem and a new home change nothing the same day
			g.m_6027_(g.m_20185_() + 2, g.m_20186_(), g.m_20189_());
			Villager housemate = VillageTestKit.villager(h, 2, 12, bell);
			housemate.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), bell.m_7918_(-27, 0, 12)));
			v.mapAt -= 200L;
			VillageRegistry.census(level, player, day(h));
			// Comparing the counter, not the marks, shows that no marking pass ran at all on the
			// same day.
			h.m_246336_(VillageMaps.testMarked == marked, "The marks moved on the same day: " + m.marks);

			// a catch adds one RAID mark and bumps the version, and the marks stay at 12 or fewer
			VillageMaps.caught(level, bell.m_121878_(), bell.m_7918_(5, 0, -5));
			// The second catch lies 30 blocks out on both axes, yet only one RAID mark is
			// expected, so a village keeps a single raid mark rather than one per catch.
			VillageMaps.caught(level, bell.m_121878_(), bell.m_7918_(-30, 0, -30));
			h.m_246336_(count(m, BaseMap.Kind.RAID) == 1 && m.ver > ver && m.marks.size() <= 12,
					"The raid's mark: " + m.marks);

			// With villages off, a catch must not make a map for a village that has none yet.
			SZConfig.testHqVillages = false;
			VillageRegistry.Village other = VillageTestKit.village(h, h.m_177449_(new BlockPos(8, 2, -150)), 5, 3, 0, 8);
			VillageMaps.caught(level, other.bell, other.bellPos());
			h.m_246336_(other.map == null, "A map was made with hq.villages off");
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_sheets", m_177042_ = 400)
	public static void raidSectionShowsTwoVillageSheets(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = HqTestKit.hqMini(h);
			on();
			// Villages start off so the first pass builds the plain room with raid frames, giving
			// a known base for the switch.
			SZConfig.testHqVillages = false;
			Extra e = HqTestKit.withHq(h, n);

			// with villages off the first pass builds the room with the raid frames
			VillageRegistry.Village[] vs = twoVillages(h);
			int first = HqTestKit.hqPass(h, n);
			// 11 is the fixed pass count for building the room from nothing; the sheets checks
			// later expect 5 for the switch.
			h.m_246336_(first == 11 && Hq.frameAt(level, n, raidCell(e, 0), 20) != null,
					"The 1.9.0.1 room: " + first + section(h, n, e));

			// villages on, but a player in sight of the wall: nothing is changed
			SZConfig.testHqVillages = null;
			ServerPlayer watcher = NestTestKit.watcher(h, 1, 1);
			// A watcher in view of the wall blocks the change: the pass returns 0 and frames, sign
			// and missing sheets stay as they were.
			SecretTestKit.moveTo(watcher, HqTestKit.hqCell(e, -3, 0, 6));
			int watched = HqTestKit.hqPass(h, n);
			h.m_246336_(watched == 0 && villageSheet(h, n, e, 0) == null
							&& Hq.frameAt(level, n, raidCell(e, 0), 20) != null
							&& signKey(level, e.spot(10), 2).equals("zenrovel.hq.sign.soon"),
					"Set in a player's sight: " + watched + section(h, n, e));

			// the player moves away: the sheets replace the raid frames and the sign changes
			watcher.m_6027_(watcher.m_20185_(), watcher.m_20186_() + 60, watcher.m_20189_() + 200);
			// Sixty blocks up and two hundred along z takes the watcher out of sight of the wall,
			// so the held change goes through.
			int set = HqTestKit.hqPass(h, n);
			WarMapEntity s0 = villageSheet(h, n, e, 0), s1 = villageSheet(h, n, e, 1);
			h.m_246336_(set == 5 && s0 != null && s1 != null
							&& vs[0].map != null && vs[1].map != null
							&& s0.mapId() == vs[0].map.id && s1.mapId() == vs[1].map.id
							&& s0.variant() == 2,
					"The sheets: " + set + section(h, n, e));
			h.m_246336_(Hq.frameAt(level, n, raidCell(e, 0), 20) == null
							&& Hq.frameAt(level, n, raidCell(e, 1), 21) == null,
					"A raid frame is still up" + section(h, n, e));
			h.m_246336_(signKey(level, e.spot(10), 1).equals("zenrovel.hq.sign.villages")
							&& signKey(level, e.spot(10), 2).equals("zenrovel.hq.sign.plans"),
					"The sign" + section(h, n, e));
			// A further pass returning 0 shows the section has settled and is not rebuilt each
			// pass.
			h.m_246336_(e.room.m_128437_("Villages", 10).size() == 2
							&& HqTestKit.hqPass(h, n) == 0,
					"Not settled" + section(h, n, e));

			// the planner's order decides the spots: B first once it has more to take
			vs[1].takeable = 9;
			int swapped = HqTestKit.hqPass(h, n);
			h.m_246336_(swapped == 2 && villageSheet(h, n, e, 0).mapId() == vs[1].map.id
							&& villageSheet(h, n, e, 1).mapId() == vs[0].map.id
							&& level.m_45976_(WarMapEntity.class, new AABB(raidCell(e, 0)).m_82400_(3)).size() == 2,
					"The planner's order: " + swapped + section(h, n, e));

			// The sheets must come from hq.villages alone, not from the general map option.
			h.m_246336_(!SZConfig.hqMap(), "hq.map is on in this test");

			// the sheet stays up over the following ticks
			WarMapEntity kept = villageSheet(h, n, e, 0);
			// Waits 110 ticks to catch a later tick taking the sheet down or putting up a new
			// entity in its place.
			h.m_177306_(110L, () -> {
				h.m_246336_(kept.m_6084_() && villageSheet(h, n, e, 0) == kept,
						"A village sheet went away" + section(h, n, e));
				h.m_177412_();
			});
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_off", m_177042_ = 400)
	public static void hqVillagesOffKeepsTheFrames(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = HqTestKit.hqMini(h);
			on();
			SZConfig.testHqVillages = false;
			Extra e = HqTestKit.withHq(h, n);
			twoVillages(h);

			// off: both raid frames, the old sign and no village sheet
			int first = HqTestKit.hqPass(h, n);
			// Off must match the plain room exactly: both frames, the old sign, no sheet and no
			// Villages tag.
			h.m_246336_(first == 11 && villageSheet(h, n, e, 0) == null && villageSheet(h, n, e, 1) == null
							&& Hq.frameAt(level, n, raidCell(e, 0), 20) != null
							&& Hq.frameAt(level, n, raidCell(e, 1), 21) != null
							&& signKey(level, e.spot(10), 2).equals("zenrovel.hq.sign.soon")
							&& !e.room.m_128441_("Villages"),
					"Off is not 1.9.0.1: " + first + section(h, n, e));

			// on puts the sheets up; off takes them down and the frames come back
			SZConfig.testHqVillages = null;
			h.m_246336_(HqTestKit.hqPass(h, n) == 5 && villageSheet(h, n, e, 0) != null,
					"On: " + section(h, n, e));
			SZConfig.testHqVillages = false;
			// Switching back off also takes 5 changes: both sheets down, both frames up and the
			// sign restored.
			int back = HqTestKit.hqPass(h, n);
			h.m_246336_(back == 5 && villageSheet(h, n, e, 0) == null && villageSheet(h, n, e, 1) == null
							&& Hq.frameAt(level, n, raidCell(e, 0), 20) != null
							&& Hq.frameAt(level, n, raidCell(e, 1), 21) != null
							&& signKey(level, e.spot(10), 2).equals("zenrovel.hq.sign.soon")
							&& !e.room.m_128441_("Villages"),
					"Off again: " + back + section(h, n, e));
			h.m_246336_(HqTestKit.hqPass(h, n) == 0, "Not settled" + section(h, n, e));
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_book", m_177042_ = 400)
	public static void dossierBookHasTheVillagePlans(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = HqTestKit.hqMini(h);
			HqTestKit.onMaps();
			on();
			Extra e = HqTestKit.withHq(h, n);
			// five villages, more than the chapter gives pages to
			for (int i = 0; i < 5; i++)
				VillageTestKit.village(h, h.m_177449_(new BlockPos(8, 2, -100 - 40 * i)), 8, 5 - i % 3, i % 2, 16);
			// a captive in the pen
			NestBank bank = NestManager.bank(level, n);
			Captive c = ConvertTestKit.captive(h, n, VillagerProfession.f_35590_, 1, 0);
			// A captive due in two days gives the chapter page a pen to name.
			c.due = day(h) + 2;
			bank.captives.add(c);
			// Marks the dossier as stale so the next pass writes the book again.
			HqDuty.wrote(level, n);
			HqTestKit.hqPass(h, n);
			h.m_246336_(level.m_7702_(e.spot(4)) instanceof LecternBlockEntity, "No lectern");
			ItemStack book = ((LecternBlockEntity) level.m_7702_(e.spot(4))).m_59566_();
			h.m_246336_(book.m_41782_() && book.m_41783_().m_128441_("pages"), "No book: " + book);
			// Tag type 8 is a string tag, so each page is read as its raw JSON text and searched
			// for translation keys.
			List<String> pages = book.m_41783_().m_128437_("pages", 8).stream()
					.map(Tag::m_7916_).toList();
			// four village pages
			long villagePages = pages.stream().filter(p -> p.contains("zenrovel.dossier.v.at")).count();
			String all = String.join("\n", pages);
			h.m_246336_(villagePages == 4L, "Village pages: " + villagePages + " " + all);
			// the chapter page names the pen and the cowboys
			h.m_246336_(pages.stream().anyMatch(p -> p.contains("\"zenrovel.dossier.villages\"") && p.contains("\"zenrovel.dossier.v.pen\"") && p.contains("zenrovel.dossier.v.cowboys")),
					"No chapter page with the pen: " + all);
			// every village page has its plan
			h.m_246336_(pages.stream().filter(p -> p.contains("zenrovel.dossier.v.at"))
							.allMatch(p -> p.contains("zenrovel.dossier.v.go") || p.contains("zenrovel.dossier.v.tonight")
									|| p.contains("zenrovel.dossier.v.wait")),
					"A village page without its plan: " + all);
			// one village is planned and the rest wait for it
			h.m_246336_((all.contains("zenrovel.dossier.v.tonight") || all.contains("zenrovel.dossier.v.go"))
							&& all.contains("zenrovel.dossier.vwhy.next"),
					"Not one village planned and the rest after it: " + all);

			SZConfig.testHqVillages = false;
			// Rewritten with villages off, the book must lose the whole chapter, not just the
			// pages.
			HqDuty.wrote(level, n);
			HqTestKit.hqPass(h, n);
			ItemStack plain = ((LecternBlockEntity) level.m_7702_(e.spot(4))).m_59566_();
			h.m_246336_(!plain.m_41783_().m_128437_("pages", 8).toString()
							.contains("zenrovel.dossier.villages"),
					"A chapter with the key off");
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_packet", m_177042_ = 400)
	public static void villageMapReachesAWatcher(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = HqTestKit.hqMini(h);
			on();
			Extra e = HqTestKit.withHq(h, n);
			VillageRegistry.Village[] vs = twoVillages(h);
			HqTestKit.hqPass(h, n);
			WarMapEntity sheet = villageSheet(h, n, e, 0);
			h.m_246336_(sheet != null && sheet.mapId() == vs[0].map.id,
					"No sheet of A" + section(h, n, e));

			// a player who sees the sheet is sent the map
			int before = WarMaps.testSends;
			ServerPlayer p = NestTestKit.player(h, 8, 10);
			h.m_246336_(WarMaps.sees(p, sheet) && WarMaps.testSends > before,
					"The player does not see the village sheet");

			// a village pass sends the map once; a map nobody sees is not sent
			before = WarMaps.testSends;
			// Empty villager and golem lists are enough; the map is sent once, and only because a
			// player sees A's sheet.
			VillageMaps.seen(level, vs[0], List.of(), List.of(), day(h), level.m_46467_());
			h.m_246336_(WarMaps.testSends - before == 1 && WarMaps.testLastMap == vs[0].map.id,
					"Sends " + (WarMaps.testSends - before) + ", last " + WarMaps.testLastMap);
			// Village C has no sheet on the wall, so its map is updated (ver above 0) but sent to
			// nobody.
			VillageRegistry.Village c = VillageTestKit.village(h, h.m_177449_(new BlockPos(8, 2, -400)), 3, 1, 0, 8);
			before = WarMaps.testSends;
			VillageMaps.seen(level, c, List.of(), List.of(), day(h), level.m_46467_());
			h.m_246336_(c.map != null && c.map.ver > 0 && WarMaps.testSends == before,
					"A map nobody sees was sent");
			WarMaps.clear();

			// after clearing the watchers, a catch sends nothing
			VillageMaps.caught(level, vs[0].bell, vs[0].bellPos().m_7918_(3, 0, 3));
			// before still holds the count from C's pass, so any send after clearing the watchers
			// fails here.
			h.m_246336_(WarMaps.testSends == before, "Sent to nobody");
			h.m_177412_();
		});
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s191_hq_info", m_177042_ = 400)
	public static void infoShowsTheVillageSection(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, HqTestKit.HQ_COLUMNS, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = HqTestKit.hqMini(h);
			on();
			HqTestKit.withHq(h, n);
			twoVillages(h);
			HqTestKit.hqPass(h, n);
			NestBank bank = NestManager.bank(level, n);

			// hq: the wall line, the map line and a plan
			n.virtual.addTo("zenrovel:jailer#-", 1);
			Captive c = ConvertTestKit.captive(h, n, VillagerProfession.f_35594_, 1, 0);
			c.due = day(h) + 2;
			bank.captives.add(c);
			NestTestKit.CommandRun hq = NestTestKit.command(h, "zenrovel nest info " + n.id + " hq");
			h.m_246336_(hq.has("zenrovel.ui.hq.villages.wall") && hq.has("zenrovel.ui.hq.vmap")
					&& hq.said().toString().contains("zenrovel.ui.hq.vplan."), "hq: " + hq.said());

			// raids: the convert line
			NestTestKit.CommandRun raids = NestTestKit.command(h, "zenrovel nest info " + n.id + " raids");
			h.m_246336_(raids.has("zenrovel.ui.captives.convert"), "raids: " + raids.said());

			// villages: the map line
			NestTestKit.CommandRun villages = NestTestKit.command(h, "zenrovel villages");
			h.m_246336_(villages.has("zenrovel.cmd.villages.map"), "villages: " + villages.said());

			// off: the old wall line, and no map row
			SZConfig.testHqVillages = false;
			NestTestKit.CommandRun off = NestTestKit.command(h, "zenrovel nest info " + n.id + " hq");
			h.m_246336_(off.has("zenrovel.ui.hq.villages") && !off.has("zenrovel.ui.hq.vmap"),
					"hq off: " + off.said());
			h.m_177412_();
		});
	}
}
