/*
 * Game tests for what freeing village captives rewards and for several nest texts: the Hero of the
 * Village effect, a thrown gift, chronicle entries, the diary's tip page, the death-pile message,
 * and the sound and network setup. Each test calls ZenroVelTests.setup first and then puts its
 * body in ZenroVelTests.whenLoaded. Bodies set the static SZConfig test switches they rely on,
 * build fixtures through the test kits, drive the game code directly and check the results with
 * h.m_246336_ calls, each carrying a failure message. Because SZConfig fields are static, every
 * test sets its own gift chance, chronicle and reward switches rather than relying on values left
 * by another test.
 */
package com.zenrovel.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrovel.SZConfig;
import com.zenrovel.ai.DeathPile;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Diary;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Captives;
import com.zenrovel.nest.village.Column;
import com.zenrovel.nest.village.Freed;
import com.zenrovel.nest.village.Pens;
import com.zenrovel.nest.village.VillageRaid;
import com.zenrovel.nest.village.Wardens;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.reward.Hero;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.reward.Sides;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers the tests under the "zenrovel" namespace; with the prefix disabled, ARENA is used as
 * the structure template name exactly as written.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class HeroTests {

	/**
	 * The one structure template that every test here loads.
	 */
	private static final String ARENA = "arena";
	/** Id капитана в виртуальном составе гнезда. */
	private static final String CAPTAIN = "minecraft:zombie#warrior:iron+captain";

	private static int hero(ServerPlayer p) {
		MobEffectInstance e = p.m_21124_(MobEffects.f_19595_);
		return e != null ? e.m_19564_() : -1;
	}

	/** В сегодняшней хронике — событие с кодом, или null. */
	private static Chronicle.Event today(Nest n, String code) {
		// Linear scan of today's chronicle. If several events share a code, the earliest one is
		// returned.
		for (Chronicle.Event e : n.chronicle.today)
			if (e.code().equals(code)) return e;
		return null;
	}

	/**
	 * Yields the translation key only for translatable contents, and an empty string for null or
	 * literal text. The startsWith and containsKey checks then fail with a message instead of
	 * throwing.
	 */
	private static String key(Component c) {
		return c != null && c.m_214077_() instanceof TranslatableContents t ? t.m_237508_() : "";
	}

	/** Трёх пленных настоящей деревни освобождают — Герой Деревни II на сорок
	 *  минут, запись в хронике и «На свободу». */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_real", m_177042_ = 300)
	public static void heroRealVillageCaptivesGiveLevelTwo(GameTestHelper h) {
		// Setup must run before whenLoaded, because the test body assumes the arena is ready.
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			RewardTestKit.on192();
			// Chance 0 keeps freed captives from throwing gifts, so only the effect, the chronicle
			// and the advancement are checked. The chronicle switch is on so that the "escaped"
			// event is recorded.
			SZConfig.testGiftChance = 0;
			SZConfig.testChronicle = true;
			// Paired with HqTestKit.untick at the end of the final step.
			HqTestKit.tickAround(h, 16);

			Nest n = VillageTestKit.nest(h, 0, 0, 0);
			NestTestKit.forceTemp(n, NestTemp.WARM);
			Pens pens = VillageTestKit.pens(h);
			VillageTestKit.gates(h, n, pens);
			BlockPos bell = VillageTestKit.bell(h, 12, 4);
			VillageTestKit.village(h, bell, 6, 3, 0, 16);
			NestBank bank = NestManager.bank(level, n);
			List<Captive> three = new ArrayList<>();
			// All three captives share cell 0 of the nest's bank, so breaking a single wall should
			// free the whole group. The list collects them for VillageTestKit.show.
			for (int i = 0; i < 3; i++) {
				Captive c = VillageTestKit.captive(h, n, VillagerProfession.f_35590_, 0, bell);
				c.cell = 0; bank.captives.add(c); three.add(c);
			}
			VillageTestKit.show(h, n, three);
			// Puts one jailer into the nest's virtual population next to the captives.
			n.virtual.addTo("zenrovel:jailer#-", 1);
			ServerPlayer player = RewardTestKit.freer(h, pens.front(), null);
			// сначала ломаем стену загона, потом проверяем итог
			h.m_177425_().m_177546_(21, () -> {
				h.m_246336_(bank.captives.size() == 3 && hero(player) < 0,
						"(not held, or a Hero already)");
				level.m_46961_(pens.frame().toWorld(pens.x(0) + 1, 0, 5), false);
			}).m_177546_(60, () -> {
				h.m_246336_(bank.captives.isEmpty(),
						"Not all three were freed: " + bank.captives.size() + " held");
				h.m_246336_(hero(player) == 1,
						"Three freed, not Hero of the Village II: amplifier " + hero(player));
				// сорок минут — 48000 тиков, с запасом на прошедшее время
				MobEffectInstance e = player.m_21124_(MobEffects.f_19595_);
				// 48000 ticks minus 47800 leaves a 200-tick margin for time that passed since the
				// effect was applied.
				h.m_246336_(e != null && e.m_19557_() > 47800,
						"Hero of the Village not for 40 minutes: " + e);
				Chronicle.Event escaped = today(n, "escaped");
				// The event must carry 3 in a() and the freeing player's name string in s().
				h.m_246336_(escaped != null && escaped.a() == 3
						&& escaped.s().equals(player.m_6302_()),
						"The chronicle has no «Пленники сбежали» with 3 and his name: " + n.chronicle.today);
				h.m_246336_(ModAdvancements.done(player, "captives_freed"),
						"«На свободу» not granted");
				HqTestKit.untick(level);
			}).m_177543_();
		});
	}

	/** Чужие пленники не дают Героя Деревни, а пленник настоящей деревни,
	 *  отпущенный на бумаге, даёт Героя I. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_stranger", m_177042_ = 100)
	public static void heroNeverForStrangers(GameTestHelper h) {
		// Chance 0 so that freeing produces no gifts that could affect this test.
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			RewardTestKit.on192();
			SZConfig.testGiftChance = 0;
			ServerPlayer player = RewardTestKit.freer(h, h.m_177449_(new BlockPos(8, 2, 8)), null);

			// Passing 0L where a real captive gets its bell position as a long marks these three
			// as having no village.
			for (int i = 0; i < 3; i++) { // пленники без деревни
				Villager stranger = RewardTestKit.captive(h, h.m_177449_(new BlockPos(4 + 2 * i, 2, 4)), 0L, false);
				Freed.free(stranger, player);
				// Each stranger must really be released. Otherwise the later "no Hero" check would
				// pass only because nothing was freed.
				h.m_246336_(!Captives.isCaptive(stranger), "(the stranger is still held)");
			}
			h.m_246336_(hero(player) < 0, "Strangers gave Hero of the Village: amplifier " + hero(player));

			// пленник настоящей деревни, отпущенный только на бумаге
			BlockPos bell = VillageTestKit.bell(h, 12, 12);
			VillageTestKit.village(h, bell, 4, 2, 0, 16);
			Nest n = VillageTestKit.nest(h, 0, 0, 0);
			Captive paper = VillageTestKit.captive(h, n, VillagerProfession.f_35590_, 0, bell);
			h.m_246336_(Freed.release(level, paper.uuid, paper.nbt, bell.m_121878_(),
							h.m_177449_(new BlockPos(3, 2, 3)), player.m_20148_()),
					"(the captive on paper was not let go)");
			// The strangers gave nothing, so amplifier 0 (level I) can come only from this single
			// paper release.
			h.m_246336_(hero(player) == 0,
					"A real village's captive freed on paper gave no Hero I: " + hero(player));
			h.m_177412_();
		});
	}

	/** Освобождённый фермер бросает освободителю один подарок из своего
	 *  списка — только один раз и не при giftChance 0. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_gift", m_177042_ = 100)
	public static void heroFreedFarmerThrowsAGift(GameTestHelper h) {
		// No gift chance is set here before the sampling loop; the chance is set to 100 at the
		// release below.
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			RewardTestKit.on192();
			BlockPos bell = VillageTestKit.bell(h, 16, 16);
			VillageTestKit.village(h, bell, 4, 2, 0, 16);
			ServerPlayer player = RewardTestKit.freer(h, h.m_177449_(new BlockPos(10, 2, 4)), null);
			Villager farmer = RewardTestKit.captive(h, h.m_177449_(new BlockPos(5, 2, 4)), bell.m_121878_(), false);
			// Makes the captive a farmer, so its gift table is the farmer's.
			farmer.m_34375_(farmer.m_7141_().m_35565_(VillagerProfession.f_35590_));

			// собираем список подарков фермера
			Set<Item> table = new HashSet<>();
			// Sixty draws of Hero.gift sample the farmer's table by item type. The set must be
			// non-empty and must not contain either of the two excluded items.
			for (int i = 0; i < 60; i++)
				Hero.gift(level, farmer).forEach(s -> table.add(s.m_41720_()));
			h.m_246336_(!table.isEmpty()
							&& !table.contains(Items.f_42404_) && !table.contains(Items.f_41940_),
					"(the farmer's gift table: " + table + ")");

			// Items are cleared in a box grown by 12 (4 plus 8) around the farmer before freeing,
			// so the count in the 4-block box below can only be the gift.
			AABB around = new AABB(farmer.m_20183_()).m_82400_(4);
			level.m_45976_(ItemEntity.class, around.m_82400_(8))
					.forEach(Entity::m_146870_);
			// Chance 100 makes the single gift certain, so an absent gift means a failure rather
			// than bad luck.
			SZConfig.testGiftChance = 100;
			Freed.free(farmer, player);
			List<ItemEntity> thrown =
					level.m_45976_(ItemEntity.class, around);
			// Both the Hero.testGifts counter and the world must show exactly one gift.
			h.m_246336_(Hero.testGifts == 1 && thrown.size() == 1,
					"No one gift: " + Hero.testGifts + " gifts, " + thrown.size() + " items");
			var gift = thrown.get(0);
			h.m_246336_(table.contains(gift.m_32055_().m_41720_()),
					"Not from the farmer's gift table: " + gift.m_32055_());
			// летит в сторону освободителя
			Vec3 way = player.m_20182_().m_82546_(farmer.m_20182_());
			Vec3 flies = gift.m_20184_();
			// A horizontal dot product above zero means the velocity points toward the player. For
			// example, with the player 5 blocks toward +x and a velocity of 0.2 in x, 5 times 0.2
			// gives 1.0, which is positive.
			h.m_246336_(flies.f_82479_ * way.f_82479_ + flies.f_82481_ * way.f_82481_ > 0,
					"The gift is not thrown toward him: " + flies);
			// подарок не из инвентаря жителя
			h.m_246336_(farmer.m_35311_().m_7983_(), "(the gift came out of his inventory)");
			// повторное освобождение того же жителя — второго подарка нет
			Captives.testHold(farmer, 9921, level.m_46467_(), bell.m_121878_());
			Freed.free(farmer, player);
			h.m_246336_(Hero.testGifts == 1, "He threw a second gift");
			// при giftChance 0 подарков нет
			SZConfig.testGiftChance = 0;
			// A fresh captive at chance 0 checks that the chance setting, not the
			// once-per-villager rule, blocks the gift.
			Villager other = RewardTestKit.captive(h, h.m_177449_(new BlockPos(6, 2, 6)), bell.m_121878_(), false);
			Freed.free(other, player);
			h.m_246336_(Hero.testGifts == 1, "A gift with giftChance 0");
			h.m_177412_();
		});
	}

	/** Строки хроники: смерть Ковбоя, новый Надзиратель, итоги рейда — и у
	 *  каждой есть слова на обоих языках. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_chronicle", m_177042_ = 100)
	public static void heroChronicleLines(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			RewardTestKit.on192();
			SZConfig.testChronicle = true;
			Nest n = VillageTestKit.nest(h, 0, 0, 0);
			ServerPlayer player = NestTestKit.player(h, 2, 2);

			// игрок убивает Ковбоя гнезда
			CowboyZombie cowboy = VillageTestKit.cowboy(h, 5, 2, 5);
			// Links the Cowboy to nest n in the COWBOY job, so that its death counts as a loss for
			// that nest.
			NestPopulation.link(level, n, cowboy, Job.COWBOY, true);
			cowboy.f_19802_ = 0;
			// The 1000-point hit comes from a damage source built from the player, so the death is
			// credited to him and his name should reach the chronicle.
			cowboy.m_6469_(level.m_269111_().m_269075_(player), 1000f);
			h.m_246336_(cowboy.m_21224_(), "(the Cowboy did not die)");
			Chronicle.Event died = today(n, "cowboy_died");
			h.m_246336_(died != null && died.s().equals(player.m_6302_()),
					"No «%s убил нашево Ковбоя» with his name: " + n.chronicle.today);

			// новый Надзиратель
			long day = ModDays.day(level);
			// Records a warden's arrival for the current mod day, which should add "warden_new" to
			// today's chronicle.
			Wardens.arrived(n, day);
			h.m_246336_(today(n, "warden_new") != null,
					"No «Новый Надзиратель»: " + n.chronicle.today);

			// рейд с двумя пленными и рейд без пленных
			VillageRaid r = new VillageRaid();
			r.id = 7; r.firstOut = level.m_46467_();
			for (int i = 0; i < 2; i++) {
				Captive c = VillageTestKit.captive(h, n, VillagerProfession.f_35590_, 0);
				r.column.add(new VillageRaid.Held(c.nbt, 77L, UUID.randomUUID()));
			}
			Column.testHome(level, n, r);
			Chronicle.Event raid = today(n, "vraid");
			h.m_246336_(raid != null && raid.a() == 2,
					"No «Привили 2 пленых»: " + n.chronicle.today);
			VillageRaid none = new VillageRaid();
			none.id = 8; none.firstOut = level.m_46467_();
			Column.testHome(level, n, none);
			h.m_246336_(today(n, "vraid_none") != null,
					"No «Никово ни паймали»: " + n.chronicle.today);

			// всё, что легло в записи нынешнего дня, — есть на обоих языках
			Map<String, String> en = SecretTestKit.lang("en_us");
			Map<String, String> ru = SecretTestKit.lang("ru_ru");
			// Translation keys are gathered from every event logged today and from four made-up
			// events. These cover "escaped" with and without a name, plus events the test did not
			// trigger. Each key must exist in both language maps.
			Set<String> keys = new HashSet<>();
			for (Chronicle.Event e : n.chronicle.today)
				SecretTestKit.keys(Chronicle.event(e), keys);
			// и строки событий, которых сегодня не было, — с именем и без
			SecretTestKit.keys(Chronicle.event(new Chronicle.Event("escaped", 3, 0, "")), keys);
			SecretTestKit.keys(Chronicle.event(new Chronicle.Event("escaped", 3, 0, "Steve")), keys);
			SecretTestKit.keys(Chronicle.event(new Chronicle.Event("cowboy_new", 0, 0, "")), keys);
			SecretTestKit.keys(Chronicle.event(new Chronicle.Event("warden_died", 0, 0, "Steve")), keys);
			for (String k : keys)
				h.m_246336_(en.containsKey(k) && ru.containsKey(k), "A chronicle line has no words: " + k);
			h.m_177412_();
		});
	}

	/** Последняя страница дневника — подсказка по составу гнезда; прежние
	 *  страницы не меняются, и у подсказок есть слова на обоих языках. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_diary_tip", m_177042_ = 100)
	public static void heroDiaryTipPage(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			RewardTestKit.on192();
			// Three nests built with the same settings: n has a captain, cowboys has a Cowboy, and
			// bare has no added members.
			Nest n = ForgeTestKit.dataNest(9971, 3, 9000000L, 400L);
			n.virtual.addTo(CAPTAIN, 1);
			Nest cowboys = ForgeTestKit.dataNest(9972, 3, 9000000L, 400L);
			cowboys.virtual.addTo("zenrovel:cowboy#-", 1);
			Nest bare = ForgeTestKit.dataNest(9973, 3, 9000000L, 400L);
			// Drop position for the diary, 120 blocks along x and 10 down from n's gate.
			BlockPos drop = n.gate().m_7918_(120, -10, 0);
			Map<String, String> en = SecretTestKit.lang("en_us");
			Map<String, String> ru = SecretTestKit.lang("ru_ru");

			// For each of 20 seeds the pages are built twice: first with rewards switched off,
			// then with the switch cleared to null. The second list must be the first plus exactly
			// one appended page, with the earlier pages unchanged, and that last page must be the
			// captain's tip.
			for (long seed = 0; seed < 20; seed++) {
				SZConfig.testRewards = false;
				List<Component> old = Diary.pages(n, drop, seed);
				SZConfig.testRewards = null;
				List<Component> now = Diary.pages(n, drop, seed);
				h.m_246336_(now.size() == old.size() + 1 && now.subList(0, old.size()).equals(old),
						"Seed " + seed + ": the older pages changed");
				String tip = key(now.get(now.size() - 1));
				h.m_246336_(tip.startsWith("zenrovel.diary.tip.captain."),
						"Seed " + seed + ": not the captain's tip: " + tip);
				// гнездо с Ковбоем — подсказка о Ковбое
				String cowboyTip = key(Diary.pages(cowboys, drop, seed).get(Diary.pages(cowboys, drop, seed).size() - 1));
				h.m_246336_(cowboyTip.startsWith("zenrovel.diary.tip.cowboy."),
						"Seed " + seed + ": not the Cowboy's tip: " + cowboyTip);
				// пустое гнездо — всё равно подсказка
				String any = key(Diary.pages(bare, drop, seed).get(Diary.pages(bare, drop, seed).size() - 1));
				h.m_246336_(any.startsWith("zenrovel.diary.tip."),
						"Seed " + seed + ": no tip page: " + any);
				for (String k : List.of(tip, cowboyTip, any))
					h.m_246336_(en.containsKey(k) && ru.containsKey(k),
							"A tip has no words: " + k);
			}
			h.m_177412_();
		});
	}

	/** Сообщение о взятой куче называет сторону гнезда, но не его номер;
	 *  у диких зомби своя строка. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_pile_side", m_177042_ = 100)
	public static void heroPileTakenSaysASide(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerPlayer player = NestTestKit.player(h, 2, 2);
			Nest n = ForgeTestKit.dataNest(9974, 3, 9000000L, 400L);
			// The message must be the "zenrovel.pile.taken" key with exactly one argument, and
			// that argument must be a component.
			Component line = DeathPile.taken(player, n);
			h.m_246336_(line.m_214077_() instanceof TranslatableContents t
							&& t.m_237508_().equals("zenrovel.pile.taken")
							&& t.m_237523_().length == 1 && t.m_237523_()[0] instanceof Component,
					"Not the pile's line with a side: " + line);
			Component side = (Component) ((TranslatableContents) line.m_214077_()).m_237523_()[0];
			// The side argument must match Sides.of for the player's position and the nest gate.
			h.m_246336_(key(side).startsWith("zenrovel.side.") && side.equals(Sides.of(player.m_20182_(), n.gate())),
					"The side is not where the nest is: " + side);
			// а номер гнезда в строке не звучит
			String said = line.getString();
			// The rendered text may contain neither '#' nor the digits of the nest id.
			h.m_246336_(!said.contains("#") && !said.contains(String.valueOf(n.id)),
					"A nest's number in the message: " + said);
			// у диких зомби своя строка
			h.m_246336_(key(DeathPile.taken(player, null)).equals("zenrovel.pile.taken_wild"),
					"Wild zombies' line changed");
			h.m_177412_();
		});
	}

	/** Каждое звуковое событие зарегистрировано, ссылается на ванильное
	 *  событие и подписано на обоих языках; ворона каркает своим событием,
	 *  а версия сетевого протокола — версия мода. */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s192_hero_sounds", m_177042_ = 100)
	public static void heroSoundsHaveTheirSubtitles(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			JsonObject sounds;
			// sounds.json из ресурсов мода
			try (InputStream in = HeroTests.class.getResourceAsStream("/assets/zenrovel/sounds.json")) {
				h.m_246336_(in != null, "No sounds.json");
				sounds = JsonParser.parseReader(
						new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (IOException e) { throw new IllegalStateException(e); }
			Map<String, String> en = SecretTestKit.lang("en_us");
			Map<String, String> ru = SecretTestKit.lang("ru_ru");
			List<String> problems = new ArrayList<>();
			// A floor of 20 events keeps an empty or truncated ModSounds.ALL from passing the loop
			// without checking anything.
			h.m_246336_(ModSounds.ALL.size() >= 20, "(only " + ModSounds.ALL.size() + " events)");
			// Problems are collected rather than failing at the first one, so a single failure
			// message lists every bad event.
			for (String name : ModSounds.ALL) {
				if (!ForgeRegistries.SOUND_EVENTS
						.containsKey(new ResourceLocation("zenrovel", name)))
					problems.add(name + " is not registered");
				// A missing JSON entry leads to an empty subtitle, which is reported both as a
				// wrong subtitle and as a subtitle with no words.
				JsonObject e = sounds.has(name) ? sounds.getAsJsonObject(name) : null;
				String subtitle = e != null && e.has("subtitle") ? e.get("subtitle").getAsString() : "";
				if (!subtitle.equals("subtitles.zenrovel." + name))
					problems.add(name + ": subtitle '" + subtitle + "'");
				if (!en.containsKey(subtitle) || !ru.containsKey(subtitle))
					problems.add(name + ": no words for " + subtitle);
				// первый звук должен быть ванильным событием
				JsonObject first = e != null ? e.getAsJsonArray("sounds").get(0).getAsJsonObject() : null;
				if (first == null || !"event".equals(first.get("type").getAsString())
						|| !first.get("name").getAsString().startsWith("minecraft:"))
					problems.add(name + ": not a vanilla event");
			}
			h.m_246336_(problems.isEmpty(), "The sound events: " + problems);
			// Compares by identity with the registered object, so a different event with the same
			// sound would still fail.
			CrowEntity crow = ModEntities.CROW.get().m_20615_(level);
			h.m_246336_(crow != null && crow.ambientSound() == ModSounds.CROW_AMBIENT.get(),
					"The crow does not caw with its own event");
			// The mod's version string is compared with ModNetwork.VERSION, and "none" stands in
			// when no "zenrovel" container is found.
			h.m_246336_(ModNetwork.VERSION.equals(
							ModList.get().getModContainerById("zenrovel")
									.map(c -> c.getModInfo().getVersion().toString()).orElse("none")),
					"The network protocol is not the mod's version: " + ModNetwork.VERSION);
			h.m_177412_();
		});
	}
}
