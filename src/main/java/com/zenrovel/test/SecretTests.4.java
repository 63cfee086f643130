package com.zenrovel.test;
import com.zenrovel.SZConfig;
import com.zenrovel.entity.GramoteyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestConstruction;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.RepairSweep;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.NestScribe;
import com.zenrovel.nest.secret.Secrets;
import com.zenrovel.registry.ModEntities;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Game tests for the nest secrets: the study, the chronicle and its lectern books,
// and the Gramotey zombie.
@PrefixGameTestTemplate(false)
@GameTestHolder("zenrovel")
public class SecretTests {

	// the study is not surveyed next to a cave, and the retry waits a day
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_study_none", m_177042_ = 300)
	public static void studyNeedsRock(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = NestTestKit.foundMini(h, 1);
			n.virtual.clear();
			SecretTestKit.studyAt(h);
			SZConfig.testSecretsStudy = true;
			NestLayout l = NestManager.layout(n);
			// Offset (2, 1, 3) in the study frame is a block the study needs as rock; making it
			// air must fail the survey with "no_rock".
			BlockPos cave = ExtraKit.frame(SZConfig.testStudyAt, SZConfig.testStudyOut).toWorld(2, 1, 3);
			level.m_7731_(cave, Blocks.f_50016_.m_49966_(), 2);
			long now = level.m_46467_();
			// Long.MAX_VALUE is passed so the survey is not held back by its own timing; only the
			// cave can stop it here.
			Secrets.survey(level, n, l, Long.MAX_VALUE);
			// The retry is set exactly one game day (24000 ticks) after the failed survey, not at
			// the next survey call.
			h.m_246336_(n.extras.isEmpty() && n.secrets.studyAt == now + 24000L
					&& "no_rock".equals(n.secrets.studyWhy),
					"A study by a cave: extras " + n.extras.size() + ", retry at " + n.secrets.studyAt
					+ " (now " + now + "), why "
					+ n.secrets.studyWhy);
			// rock now, but the retry day has not come yet
			level.m_7731_(cave, Blocks.f_50069_.m_49966_(), 2);
			// Stone is back at the same spot, so an empty extras list here can only come from the
			// retry day not having arrived.
			Secrets.survey(level, n, l, Long.MAX_VALUE);
			h.m_246336_(n.extras.isEmpty(), "The study was surveyed again before its day was up");
			// the command says why
			NestTestKit.CommandRun r = NestTestKit.command(h, "zenrovel nest secrets " + n.id);
			// The reply is checked for the translation key rather than its text, so the check does
			// not depend on the language loaded.
			h.m_246336_(r.result() > 0
					&& r.said().stream().anyMatch(s -> s.contains("zenrovel.secret.why.no_rock")),
					"nest secrets does not say why: " + r.said());
			// the chronicle writes the day's line
			Chronicle.note(n, 50L, "moon", 0, 0, "");
			Chronicle.dayEnd(n, 50L);
			h.m_246336_(n.chronicle.lines.size() == 1
					&& n.chronicle.lines.get(0).events().get(0).code().equals("moon"),
					"The chronicle did not record: " + n.chronicle.lines);
			// /zenrovel nest chronicle gives it
			ServerPlayer op = NestTestKit.player(h, 2, 7);
			NestTestKit.CommandRun give = NestTestKit.command(h, "zenrovel nest chronicle " + n.id, op);
			boolean has = false;
			for (int i = 0; i < op.m_150109_().m_6643_(); i++) {
				// The copy may land in any slot, so every inventory slot is scanned for volume 1
				// of this nest.
				has |= Chronicle.isVolume(op.m_150109_().m_8020_(i), n, 1);
			}
			h.m_246336_(give.result() > 0 && has, "nest chronicle gave no copy: " + give.said());
			ZenroVelTests.leave(h, op);
			h.m_177412_();
		});
	}

	// the chronicle keeps a line per eventful day and folds quiet days into runs
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_chron_days", m_177042_ = 100)
	public static void chronicleWritesEventfulDays(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		// Days 41 to 45 each dig 7 ore, so the quiet run below carries 5 x 7 = 35 as its count.
		Nest n = ForgeTestKit.dataNest(9843, 3, 9000000L, 400L);
		// day 40 has a raid, the days after are mined quietly, day 46 has a death
		Chronicle.note(n, 40L, "raid", 12, 1, "Steve");
		Chronicle.dayEnd(n, 40L);
		for (long d = 41; d <= 45; d++) {
			OreStore.dug(n, d, 7);
			Chronicle.dayEnd(n, d);
		}
		Chronicle.note(n, 46L, "smith_died", 0, 0, "Steve");
		Chronicle.dayEnd(n, 46L);
		// the run
		List<Chronicle.Line> lines = n.chronicle.lines;
		h.m_246336_(lines.size() == 3
				&& lines.get(0).from() == 40 && lines.get(0).events().get(0)
					.equals(new Chronicle.Event("raid", 12, 1, "Steve"))
				&& lines.get(1).from() == 41 && lines.get(1).to() == 45
					&& lines.get(1).events().get(0).equals(new Chronicle.Event("quiet", 35, 0, ""))
				&& lines.get(2).from() == 46 && lines.get(2).events().get(0).code().equals("smith_died"),
				"Days 40-46: " + lines);
		// the events of one day do not collapse into one
		for (String code : new String[] {"raid", "forged", "diamond_dug", "diamond_forged",
				"diamond_crow", "smith_died", "moon"}) {
			Chronicle.note(n, 47L, code, 3, 1, "Steve");
		}
		Chronicle.dayEnd(n, 47L);
		// Seven events are noted on day 47 but six are expected, so at least one of these codes is
		// not kept as a separate event; the test pins that count.
		h.m_246336_(lines.size() == 4 && lines.get(3).events().size() == 6,
				"Day 47: " + lines.get(lines.size() - 1));
		// both lang files hold every key the pages use
		Map<String, String> ru = SecretTestKit.lang("ru_ru");
		Map<String, String> en = SecretTestKit.lang("en_us");
		h.m_246336_(!ru.isEmpty() && !en.isEmpty(), "The lang files were not found");
		Set<String> keys = new HashSet<>(List.of("item.zenrovel.chronicle",
				"zenrovel.chronicle.someone"));
		for (String code : new String[] {"raid", "raid_none", "forged", "diamond_dug",
				"diamond_forged", "diamond_crow", "smith_died", "butcher_died", "stage", "moon",
				"rich", "volume"}) {
			keys.add("zenrovel.chronicle.e." + code);
		}
		List<Component> pages = Chronicle.pages(n);
		// One page per line plus one more, so a line count change always shows in the page count.
		h.m_246336_(pages.size() == lines.size() + 1, "Pages: " + pages.size());
		for (Component page : pages) {
			// each page is a tree of translatable components
			boolean tree = page.m_214077_() instanceof TranslatableContents
					|| (page.m_214077_() instanceof LiteralContents l && l.f_237368_().isEmpty());
			for (Component part : page.m_7360_()) {
				tree &= part.m_214077_() instanceof TranslatableContents
						|| (part.m_214077_() instanceof LiteralContents l
							&& l.f_237368_().equals("\n"));
			}
			h.m_246336_(tree, "A page is not a tree of translate components: " + page);
			SecretTestKit.keys(page, keys);
			String text = SecretTestKit.text(page, ru);
			// 256 characters is the cap each Russian page is held to, measured after translation
			// with the ru_ru file.
			h.m_246336_(text.length() <= 256, "A Russian page of " + text.length() + " characters: "
					+ text);
		}
		for (String key : keys) {
			h.m_246336_(ru.containsKey(key) && en.containsKey(key),
					"A key missing in a lang file: " + key);
		}
		// the chronicle as a written book
		ItemStack book = Chronicle.book(n);
		h.m_246336_(book.m_150930_(Items.f_42615_)
				&& book.m_41783_().m_128437_("pages", 8).size() == lines.size() + 1
				&& book.m_41783_().m_128451_("generation") == 3
				&& Chronicle.isVolume(book, n, 1) && !Chronicle.isVolume(book, n, 2),
				"The book: " + book.m_41783_());
		// after 130 days only the last 99 lines are kept
		for (long d = 100; d < 230; d++) {
			Chronicle.note(n, d, "forged", 1, 0, "");
			Chronicle.dayEnd(n, d);
		}
		h.m_246336_(lines.size() == 99 && lines.get(0).from() == 131
				&& lines.get(lines.size() - 1).from() == 229,
				"130 days: " + lines.size() + " lines from day " + lines.get(0).from());
		// a rich day says so
		OreStore.dug(n, 230L, 70);
		Chronicle.dayEnd(n, 230L);
		h.m_246336_(lines.get(lines.size() - 1).events().equals(
				List.of(new Chronicle.Event("rich", 70, 0, ""))),
				"A rich day: " + lines.get(lines.size() - 1));
		// 30 quiet days are one line
		for (long d = 231; d <= 260; d++) {
			Chronicle.dayEnd(n, d);
		}
		Chronicle.Line run = lines.get(lines.size() - 1);
		// A negative quietFrom means no quiet run is still open after the thirtieth day is closed.
		h.m_246336_(run.from() == 231 && run.to() == 260 && n.chronicle.quietFrom < 0,
				"30 quiet days: " + run);
		// secrets.chronicle = false does not write
		SZConfig.testChronicle = false;
		int rev = n.chronicle.rev;
		Chronicle.note(n, 261L, "moon", 0, 0, "");
		Chronicle.dayEnd(n, 261L);
		// With the chronicle off neither the revision counter nor today's list may change, so
		// nothing is later saved.
		h.m_246336_(n.chronicle.rev == rev && n.chronicle.today.isEmpty(),
				"secrets.chronicle = false still noted");
		h.m_177412_();
	}

	// a taken volume is followed by a new one on the lectern; a player's own book is left alone
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_chron_take", m_177042_ = 600)
	public static void chronicleNewVolumeWhenTaken(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			Nest n = SecretTestKit.builtStudy(h);
			NestLayout l = NestManager.layout(n);
			Extra study = NestExtras.of(n, "study");
			h.m_246336_(study != null && study.state == 2, "No study: " + n.secrets.studyWhy);
			BlockPos at = study.lecternPos();
			// the book is there, written, and sealed
			Chronicle.note(n, 40L, "raid", 3, 0, "Steve");
			Chronicle.dayEnd(n, 40L);
			Secrets.tick(level, n, l, level.m_46467_());
			LecternBlockEntity lectern = (LecternBlockEntity) level.m_7702_(at);
			h.m_246336_(lectern != null && lectern.m_59567_()
					&& Chronicle.isVolume(lectern.m_59566_(), n, 1), "Volume 1 is not on the lectern");
			// the player takes it
			lectern.m_6211_();
			// The lectern block state is updated to "no book" by hand, as a player taking the book
			// would leave it.
			LecternBlock.m_269306_(null, level, at, level.m_8055_(at), false);
			// the nest is kept warm
			NestTestKit.forceTemp(n, NestTemp.WARM);
			// wait until volume 2 is on the lectern
			long from = level.m_46467_();
			h.m_177425_().m_177552_(() -> h.m_246336_(lectern.m_59567_()
						&& Chronicle.isVolume(lectern.m_59566_(), n, 2), "No volume 2 yet"))
					.m_177562_(() -> {
				// Volume 2 has to appear within 200 ticks of the book being taken.
				h.m_246336_(level.m_46467_() - from <= 200,
						"Volume 2 took " + (level.m_46467_() - from) + " ticks");
				List<Chronicle.Line> lines = n.chronicle.lines;
				// A new volume starts with a single "volume" line, which makes a two-page book.
				h.m_246336_(n.chronicle.vol == 2 && lines.size() == 1
						&& lines.get(0).events().get(0).code().equals("volume")
						&& WrittenBookItem.m_43477_(lectern.m_59566_()) == 2,
						"Volume 2 does not start with its line: " + lines);
				// a player's own book on the lectern
				lectern.m_6211_();
				lectern.m_59536_(new ItemStack(Items.f_42614_));
				LecternBlock.m_269306_(null, level, at, level.m_8055_(at), true);
				// Two ticks are run so a replacement given a tick's delay would still be caught.
				Secrets.tick(level, n, l, level.m_46467_());
				Secrets.tick(level, n, l, level.m_46467_());
				h.m_246336_(lectern.m_59566_().m_150930_(Items.f_42614_),
						"A player's book was replaced");
				// the volume is back on the lectern and a new line is written
				lectern.m_59536_(Chronicle.book(n));
				// Setting bookRev to rev marks the lectern book as current, so the moon line below
				// is the only change it lacks.
				n.chronicle.bookRev = n.chronicle.rev;
				Chronicle.note(n, 60L, "moon", 0, 0, "");
				Chronicle.dayEnd(n, 60L);
				int pages = WrittenBookItem.m_43477_(lectern.m_59566_());
				// a player reads it : the book must not be swapped under their nose
				BlockPos rel = at.m_121996_(h.m_177449_(BlockPos.f_121853_));
				ServerPlayer reader = NestTestKit.player(h, rel.m_123341_(), rel.m_123343_() - 2);
				Secrets.tick(level, n, l, level.m_46467_());
				h.m_246336_(WrittenBookItem.m_43477_(lectern.m_59566_()) == pages,
						"The book was swapped under a reader's nose");
				ZenroVelTests.leave(h, reader);
				Secrets.tick(level, n, l, level.m_46467_());
				// Once the reader leaves, the book is brought up to date in place, gaining one
				// page and keeping its volume number.
				h.m_246336_(WrittenBookItem.m_43477_(lectern.m_59566_()) == pages + 1
						&& Chronicle.isVolume(lectern.m_59566_(), n, 2),
						"The book was not brought up to date: "
						+ WrittenBookItem.m_43477_(lectern.m_59566_())
						+ " pages");
			}).m_177543_();
		});
	}

	// the study and the chronicle off : nothing surveyed, nothing dug,
	// nothing written down, nothing saved
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_extra_off", m_177042_ = 300)
	public static void secretsOffIsOneEightFour(GameTestHelper h) {
		setup(h);
		SecretTestKit.on185();
		whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			SZConfig.testSecretsStudy = false;
			SZConfig.testChronicle = false;
			Nest n = NestTestKit.foundMini(h, 1);
			n.virtual.clear();
			SecretTestKit.studyAt(h);
			NestLayout l = NestManager.layout(n);
			BlockPos door = SZConfig.testStudyAt;
			Secrets.survey(level, n, l, Long.MAX_VALUE);
			NestMaterializer.flush(level, n, true);
			// The door block must still be stone: with the study off nothing is dug.
			h.m_246336_(n.extras.isEmpty() && !n.secrets.saved()
					&& level.m_8055_(door).m_60713_(Blocks.f_50069_)
					&& NestExtras.owned(n).isEmpty() && NestExtras.cells(n, l).isEmpty(),
					"study = false still surveyed or dug: " + n.extras.size());
			// a broken wall block is still queued and put back
			BlockPos wall = NestTestKit.mini(h, 5, 1, 2);
			BlockState was = level.m_8055_(wall);
			level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
			NestTestKit.clearItems(h);
			// Twenty sweeps give the repair sweep enough passes to reach the broken wall block.
			for (int k = 0; k < 20; k++) {
				RepairSweep.sweep(level, n);
			}
			h.m_246336_(NestConstruction.repairQueuedAt(n, wall),
					"The broken wall block was not queued");
			NestMaterializer.flush(level, n, true);
			h.m_246336_(level.m_8055_(wall).m_60713_(was.m_60734_()),
					"The broken wall block was not put back: " + level.m_8055_(wall));
			// the chronicle writes nothing and is not saved
			Chronicle.note(n, 40L, "moon", 0, 0, "");
			Chronicle.dayEnd(n, 40L);
			Chronicle.lectern(level, n, l, level.m_46467_());
			CompoundTag tag = n.save();
			// With both switches off none of the Chronicle, Extras or Secrets tags appear in the
			// save, so the save matches a nest without these features.
			h.m_246336_(!n.chronicle.saved() && !tag.m_128441_("Chronicle")
					&& !tag.m_128441_("Extras") && !tag.m_128441_("Secrets"),
					"The secrets off still saved: " + tag.m_128431_());
			// both are on by default, and off when the 1.8.5 fixes are off
			SZConfig.testSecretsStudy = null;
			SZConfig.testChronicle = null;
			h.m_246336_(SZConfig.secretsStudy() && SZConfig.secretsChronicle(),
					"secrets.study and secrets.chronicle are not on by default");
			// The secret switches depend on the 1.8.5 fixes switch; turning that off turns both
			// off.
			SZConfig.testFixes185 = false;
			h.m_246336_(!SZConfig.secretsStudy() && !SZConfig.secretsChronicle(),
					"The 1.8.5 switches off leave the secrets on");
			h.m_177412_();
		});
	}

	// ---- the Gramotey -------------------------------------------

	private static void gramoteyOn() {
		SecretTestKit.on185();
		SZConfig.testGramotey = true;
	}

	// never violent : he walks, giggles, and does no harm
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_peace", m_177042_ = 600)
	public static void gramoteyNeverAttacks(GameTestHelper h) {
		setup(h);
		gramoteyOn();
		whenLoaded(h, () -> {
			NestTestKit.time(h, 6000L);
			ServerPlayer player = NestTestKit.player(h, 7, 7);
			float health = player.m_21223_();
			GramoteyZombie g = (GramoteyZombie) h.m_177168_((EntityType) ModEntities.GRAMOTEY.get(), 9, 2, 7);
			// He must be baby-sized: under 0.4 wide and under 1.0 tall.
			h.m_246336_(g.m_6162_() && g.m_20205_() < 0.4F && g.m_20206_() < 1.0F,
					"Not baby-sized: " + g.m_20205_() + " x " + g.m_20206_());
			int[] tick = {0};
			double[] nearest = {Double.MAX_VALUE};
			h.m_177425_().m_177559_(400, () -> {
				// never violent : not at tick 1, not ever
				tick[0]++;
				h.m_246336_(g.m_6084_() && g.m_5448_() == null,
						"He took a target: " + g.m_5448_());
				h.m_246336_(player.m_21223_() >= health && !g.m_6060_(),
						"He hurt the player (" + player.m_21223_() + ") or burns: " + g.m_6060_());
				// The first 60 ticks are skipped when measuring distance, as the spawn point may
				// be close to the player.
				if (tick[0] > 60) {
					nearest[0] = Math.min(nearest[0], g.m_20270_(player));
				}
			}).m_177562_(() -> {
				// he keeps his distance from the player
				h.m_246336_(nearest[0] >= 5.0,
						"He came within 5 of the player after the first 60 ticks: " + nearest[0]);
				// but he does giggle
				h.m_246336_(SZConfig.testGiggles > 0, "He never giggled");
				// and he could never hit anybody
				h.m_246336_(!g.canHit(player) && !g.m_7327_(player), "He could hit somebody");
			}).m_177543_();
		});
	}

	// he comes only to a nest that raids, one at most; after his death the slot is held
	// until returnDays are up; at the cap he takes a plain zombie's place
	@GameTest(m_177046_ = "arena", m_177043_ = "sz_s185_gram_arrive", m_177042_ = 100)
	public static void gramoteyArrivesAndReturns(GameTestHelper h) {
		setup(h);
		gramoteyOn();
		whenLoaded(h, () -> {
			long g = 9000000L, day = 400;
			String kind = "zenrovel:gramotey#-";
			// a nest that does not raid gets none
			Nest first = ForgeTestKit.dataNest(9850, 1, g, day);
			ForgeTestKit.night(first, ForgeTestKit.quiet(h, new NestBank()), g, day, 1);
			// Kind "zenrovel:gramotey#-" is the virtual count of Gramoteys; a nest of this
			// kind, here in its data form, must not get one.
			h.m_246336_(first.virtual.getInt(kind) == 0,
					"A Gramotey came before the nest raids");
			NestBank bank = new NestBank();
			Nest n = ForgeTestKit.dataNest(9851, 3, g, day);
			// The forge is set not ready, so nights here do not go to the forge.
			n.forge.ready = false;
			SimEnv env = ForgeTestKit.quiet(h, bank);
			// the first night brings one, and the chronicle notes it
			ForgeTestKit.night(n, env, g, day, 1);
			h.m_246336_(n.virtual.getInt(kind) == 1,
					"No Gramotey on the first night: " + n.virtual);
			// The arrival may still sit in today's list if the day has not been closed, so both
			// places are checked.
			h.m_246336_(n.chronicle.lines.stream().anyMatch(l -> l.events().stream()
					.anyMatch(e -> e.code().equals("scribe_new")))
					|| n.chronicle.today.stream().anyMatch(e -> e.code().equals("scribe_new")),
					"The chronicle missed his arrival");
			for (int k = 2; k <= 4; k++) {
				ForgeTestKit.night(n, env, g, day, k);
			}
			h.m_246336_(n.virtual.getInt(kind) == 1,
					"Never two: " + n.virtual.getInt(kind));
			// after his death the slot is held for him until returnDays are up
			n.virtual.removeInt(kind);
			// He dies on day 404; nights 5 and 6 are still inside returnDays, and night 7 is the
			// first he may come back.
			n.scribe.died = day + 4;
			for (int k = 5; k <= 6; k++) {
				ForgeTestKit.night(n, env, g, day, k);
				h.m_246336_(n.virtual.getInt(kind) == 0
					&& NestScribe.held(n, bank) && !NestScribe.due(n, bank, day + k),
					"Back too soon, or the slot not held, on day " + (day + k));
			}
			ForgeTestKit.night(n, env, g, day, 7);
			h.m_246336_(n.virtual.getInt(kind) == 1
				&& !NestScribe.held(n, bank),
				"Not back after returnDays: " + n.virtual);
			// the death day survives a save and load
			Nest back = Nest.load(n.save());
			h.m_246336_(back.scribe.died == day + 4 && back.save().m_128441_("Scribe"),
					"The death day did not survive a save and load");
			// at the cap he takes a plain zombie's place
			NestBank cap = new NestBank();
			Nest full = ForgeTestKit.dataNest(9852, 3, g, day);
			full.forge.ready = false;
			// 500 plain zombies fill the nest to its cap, so his arrival must take one plain
			// zombie's place: 500 becomes 499.
			full.virtual.put("minecraft:zombie#normal", 500);
			ForgeTestKit.night(full, ForgeTestKit.quiet(h, cap), g, day, 1);
			h.m_246336_(full.virtual.getInt(kind) == 1
					&& full.virtual.getInt("minecraft:zombie#normal") == 499,
					"At the cap: " + full.virtual.getInt(kind) + " Gramotey, "
					+ full.virtual.getInt("minecraft:zombie#normal") + " plain");
			h.m_177412_();
		});
	}

}
