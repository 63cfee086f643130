package com.zenrovel.test;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.BloodMoonWaves;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Blood Moon: the specials curve, the shares of players at one
 * base, one mutant per base, the wave timer, the water carriers and the config
 * migration of the carriers.
 */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class MoonCurveTests {

	/**
	 * Every test here runs in the same arena structure.
	 */
	private static final String ARENA = "arena";

	static void setup(GameTestHelper h) {
		ZenroVelTests.setup(h);
		// Clear the ramp overrides and pin the spawn range.
		SZConfig.testBloodMoonRampMoons = -1;
		SZConfig.testBloodMoonFirstStrength = -1.0;
		SZConfig.testBloodMoonGrowthCap = -1;
		// The spawn range is pinned so spawns land within the small arena.
		BloodMoon.testSpawnMin = 3.0;
		BloodMoon.testSpawnMax = 7.0;
	}

	/** A survival player living at the given spot. */
	private static ServerPlayer resident(GameTestHelper h, int x, int z) {
		RaidTestKit.Ear ear = RaidTestKit.ear(h, x, z, true);
		ear.m_143403_(GameType.SURVIVAL);
		return ear;
	}

	/** A player whose home is {@code dx} blocks east of where they stand. */
	private static ServerPlayer farResident(GameTestHelper h, int x, int z, int dx) {
		RaidTestKit.Ear ear = HordeTestKit.ear(h, x, z);
		ServerLevel level = h.m_177100_();
		// The home is written with today's day number, world time divided by 24000 ticks a day.
		NestManager.data(level).homes.respawn(ear.m_20148_(),
				h.m_177449_(new BlockPos(x + dx, 2, z)), level.m_46468_() / 24000L);
		return ear;
	}

	private static int specials(List<BloodMoonWaves.Spawn> list) {
		return (int) list.stream().filter(BloodMoonWaves.Spawn::special).count();
	}

	private static int count(List<BloodMoonWaves.Spawn> list, EntityType<?> type) {
		return (int) list.stream().filter(s -> s.type() == type).count();
	}

	/** The wave without its specials. */
	private static List<BloodMoonWaves.Spawn> plain(List<BloodMoonWaves.Spawn> list) {
		return list.stream().filter(s -> s.role() != null).toList();
	}

	// The specials per wave for moons 1 to 7, waves 1 to 6 (later waves match wave 6):
	// SMOOTH with the graded curve, OLD without it.
	private static final int[][] SMOOTH = {
			{0, 0, 0, 2, 5, 6},
			{0, 0, 2, 5, 7, 8},
			{0, 2, 5, 7, 8, 8},
			{0, 4, 10, 14, 15, 15},
			{4, 10, 14, 16, 16, 16},
			{6, 15, 21, 23, 23, 23},
			{6, 15, 21, 23, 23, 23}};
	private static final int[][] OLD = {
			{0, 0, 0, 2, 5, 6}, {0, 0, 2, 5, 7, 8}, {4, 10, 14, 16, 16, 16}, {4, 10, 14, 16, 16, 16},
			{6, 15, 21, 23, 23, 23}, {6, 15, 21, 23, 23, 23}, {6, 15, 21, 23, 23, 23}};
	// The Brutes in wave 6 per moon.
	private static final int[] BRUTES_SMOOTH = {0, 1, 1, 1, 2, 2, 2};
	private static final int[] BRUTES_OLD = {0, 1, 2, 2, 2, 2, 2};

	/**
	 * Moons 3 to 5 grade their specials over the waves; the other moons keep the old
	 * waves, and the plain zombies are the same either way.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_curve_specials", m_177042_ = 100)
	public static void specialsAreGradedOverMoonsThreeToSix(GameTestHelper h) {
		setup(h);
		// The defaults the expectations below are built on.
		h.m_246336_((boolean) SZConfig.BLOOD_MOON_SMOOTH_SPECIALS.getDefault()
				&& (double) SZConfig.BLOOD_MOON_EXTRA_PLAYER_SHARE.getDefault() == 0.5
				&& (double) SZConfig.BLOOD_MOON_WAIT_ALIVE_SHARE.getDefault() == 0.5
				&& (int) SZConfig.BLOOD_MOON_LONGEST_WAVE_SECONDS.getDefault() == 270
				&& (boolean) SZConfig.MUTANT_PER_BASE.getDefault()
				&& (boolean) SZConfig.WATER_PER_BASE.getDefault(),
				"The S5 defaults: smooth " + SZConfig.BLOOD_MOON_SMOOTH_SPECIALS.getDefault()
				+ ", share " + SZConfig.BLOOD_MOON_EXTRA_PLAYER_SHARE.getDefault()
				+ ", alive " + SZConfig.BLOOD_MOON_WAIT_ALIVE_SHARE.getDefault()
				+ ", longest " + SZConfig.BLOOD_MOON_LONGEST_WAVE_SECONDS.getDefault());

		// The tables above hold only for this ramp: moon 2 ramps, moon 3 does not, and the growth
		// reaches 6 at moon 7.
		h.m_246336_(BloodMoonWaves.ramp(2).on() && !BloodMoonWaves.ramp(3).on()
				&& BloodMoonWaves.grown(7) == 6,
				"The test needs the default ramp and ceiling");

		List<String> bad = new ArrayList<>();
		for (int moon = 1; moon <= 7; moon++) {
			for (int wave = 1; wave <= 7; wave++) {
				// Waves past 6 must match wave 6, so the tables need only six columns; wave 7
				// tests that the growth stops.
				int w = Math.min(wave, 6); // waves past 6 are checked against wave 6
				// The seed is the same for both runs of one moon and wave, so the smooth and old
				// waves differ only by the graded flag, never by the draw.
				long seed = moon * 100L + wave;

				SZConfig.testSmoothSpecials = true;
				List<BloodMoonWaves.Spawn> smooth = BloodMoonWaves.compose(
						moon, wave, RandomSource.m_216335_(seed),
						0, BloodMoonWaves.ramp(moon));
				SZConfig.testSmoothSpecials = false;
				List<BloodMoonWaves.Spawn> old = BloodMoonWaves.compose(
						moon, wave, RandomSource.m_216335_(seed),
						0, BloodMoonWaves.ramp(moon));

				String at = "moon " + moon + " wave " + wave;
				if (specials(smooth) != SMOOTH[moon - 1][w - 1]) {
					bad.add(at + ": " + specials(smooth) + " specials, not " + SMOOTH[moon - 1][w - 1]);
				}
				if (specials(old) != OLD[moon - 1][w - 1]) {
					bad.add(at + " (1.9.9.3): " + specials(old) + " specials, not " + OLD[moon - 1][w - 1]);
				}
				// Only the specials may change with the graded flag; the zombies with a role must
				// come out equal, element for element.
				if (!plain(smooth).equals(plain(old))) {
					bad.add(at + ": the plain zombies differ");
				}
				// Outside moons 3 to 5 the whole list, specials included, must equal the old wave,
				// so the flag changes nothing there.
				if ((moon <= 2 || moon >= 6) && !smooth.equals(old)) {
					bad.add(at + ": not 1.9.9.3's wave");
				}
				if (w == 6 && (count(smooth, ModEntities.BRUTE.get()) != BRUTES_SMOOTH[moon - 1]
						|| count(old, ModEntities.BRUTE.get()) != BRUTES_OLD[moon - 1])) {
					bad.add(at + ": Brutes " + count(smooth, ModEntities.BRUTE.get()) + " / "
							+ count(old, ModEntities.BRUTE.get()));
				}
			}
		}
		// Null lets the config value decide again, so later tests do not inherit the forced flag.
		SZConfig.testSmoothSpecials = null;

		// The early and per-wave special counts per moon.
		int[] early = {0, 1, 1, 1, 2, 2}, each = {1, 1, 1, 2, 2, 3};
		for (int moon = 1; moon <= 6; moon++) {
			if (BloodMoonWaves.early(moon, true) != early[moon - 1]
					|| BloodMoonWaves.each(moon, true) != each[moon - 1]) {
				bad.add("moon " + moon + ": early " + BloodMoonWaves.early(moon, true)
						+ ", each " + BloodMoonWaves.each(moon, true));
			}
		}
		// Moon 15 lies well past the graded moons, so the graded flag must make no difference
		// there: 8 specials a wave either way, and still 2 early.
		if (BloodMoonWaves.each(15, true) != BloodMoonWaves.each(15, false)
				|| BloodMoonWaves.each(15, false) != 8 || BloodMoonWaves.early(15, true) != 2) {
			bad.add("moon 15: each " + BloodMoonWaves.each(15, true) + " / " + BloodMoonWaves.each(15, false));
		}
		h.m_246336_(bad.isEmpty(), "The curve (" + bad.size() + "): "
				+ String.join("; ", bad.subList(0, Math.min(8, bad.size()))));
		h.m_177412_();
	}

	/**
	 * At one base the first player gets the full cap and every other player the
	 * extra share of it, with the wave's kinds and specials split between them;
	 * separate bases each get the full cap.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_curve_share", m_177042_ = 200)
	public static void extraPlayersAddHalfAShare(GameTestHelper h) {
		setup(h);
		SZConfig.testWarriors = true;
		SZConfig.testArchersInWaves = true;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			ServerPlayer a = resident(h, 3, 3);
			ServerPlayer b = resident(h, 7, 7);
			ServerPlayer c = resident(h, 11, 11);
			BloodMoonData data = HordeTestKit.moon(h, 3);
			// Pushing the next wave far into the future keeps the timer from starting a wave while
			// shares are built by hand.
			data.nextWaveAt = 2305843009213693951L; // the waves are driven by hand
			List<ServerPlayer> three = List.of(a, b, c);
			List<List<ServerPlayer>> groups = BloodMoon.groups(level, three);
			// The three residents share one base, and the grouping puts the middle one, b at 7,7,
			// first, not the first in the list.
			h.m_246336_(groups.size() == 1 && groups.get(0).size() == 3
					&& groups.get(0).get(0) == b,
					"Not one base with the middle player first: " + groups.size()
					+ " groups, first " + groups.get(0).get(0).m_146903_());
			int cap = BloodMoon.zombieCap(3);
			int half = BloodMoon.extraCap(cap, SZConfig.bloodMoonExtraPlayerShare());
			// With share 0.5 the extra cap rounds up: a cap of 7 gives 4, a cap of 8 gives 4.
			h.m_246336_(SZConfig.bloodMoonExtraPlayerShare() == 0.5 && half == (cap + 1) / 2,
					"The extra cap: " + half + " of " + cap);

			List<String> bad = new ArrayList<>();
			for (long seed = 1; seed <= 12; seed++) {
				List<BloodMoon.Share> parts = BloodMoon.shares(
						level, data, groups, three, 4, false, RandomSource.m_216335_(seed));
				// Shares come back in the order of the players passed in, not group order, so
				// index 1 is b, the base's first player.
				h.m_246336_(parts.size() == 3 && parts.get(1).player() == b,
						"The parts are not in the players' order");
				// The middle player gets the full cap, the others half of it.
				if (parts.get(1).room() != cap || parts.get(0).room() != half
						|| parts.get(2).room() != half) {
					bad.add("seed " + seed + ": rooms " + parts.get(0).room() + "/"
							+ parts.get(1).room() + "/" + parts.get(2).room());
				}
				// Each kind comes to about twice the middle player's count in all.
				Map<Object, Integer> first = new HashMap<>(), total = new HashMap<>();
				for (BloodMoonWaves.Spawn s : parts.get(1).list()) {
					first.merge(BloodMoonWaves.kind(s), 1, Integer::sum);
				}
				for (BloodMoon.Share part : parts) {
					for (BloodMoonWaves.Spawn s : part.list()) {
						total.merge(BloodMoonWaves.kind(s), 1, Integer::sum);
					}
				}
				Set<Object> kinds = new HashSet<>(first.keySet());
				kinds.addAll(total.keySet());
				for (Object kind : kinds) {
					int want = 2 * first.getOrDefault(kind, 0), got = total.getOrDefault(kind, 0);
					// Each extra player gets about half a share, so two extra players come to
					// about one full share more; a difference of 1 is allowed for rounding.
					if (Math.abs(got - want) > 1) {
						bad.add("seed " + seed + " " + kind + ": " + got
								+ " in all, 2 shares are " + want);
					}
				}
				// The specials are split, not repeated: the middle player gets the 7 of
				// moon 3's wave 4, the others 7 between them.
				if (specials(parts.get(1).list()) != 7
						|| specials(parts.get(0).list()) + specials(parts.get(2).list()) != 7) {
					bad.add("seed " + seed + ": specials " + specials(parts.get(0).list())
							+ "/" + specials(parts.get(1).list()) + "/"
							+ specials(parts.get(2).list()));
				}
			}

			// At share 1.0 every player gets the full cap and all the specials.
			SZConfig.testExtraPlayerShare = 1.0;
			List<BloodMoon.Share> full = BloodMoon.shares(
					level, data, groups, three, 4, false, RandomSource.m_216335_(5));
			// A value of -1.0 clears the override, so later calls read the config again.
			SZConfig.testExtraPlayerShare = -1.0;
			for (BloodMoon.Share part : full) {
				if (part.room() != cap || specials(part.list()) != 7) {
					bad.add("share 1.0: room " + part.room() + ", specials " + specials(part.list()));
				}
			}

			// Two bases: each gets the full cap and all the specials.
			ServerPlayer d = resident(h, 2, 13);
			// A home 60 blocks east puts e at a second base, so d and e form two groups and each
			// gets full shares.
			ServerPlayer e = farResident(h, 13, 2, 60);
			List<List<ServerPlayer>> apart = BloodMoon.groups(level, List.of(d, e));
			List<BloodMoon.Share> two = BloodMoon.shares(
					level, data, apart, List.of(d, e), 4, false, RandomSource.m_216335_(9));
			if (apart.size() != 2 || two.stream().anyMatch(p -> p.room() != cap
					|| specials(p.list()) != 7)) {
				bad.add("two bases: " + apart.size() + " groups, rooms "
						+ two.stream().map(BloodMoon.Share::room).toList());
			}
			// A player away from home forms a group of their own.
			ServerPlayer away = HordeTestKit.ear(h, 8, 3);
			List<List<ServerPlayer>> withStray = BloodMoon.groups(level, List.of(a, b, c, away));
			if (withStray.size() != 2) {
				bad.add("the player away from home joined the base");
			}

			HordeTestKit.clearMoon(h);
			for (ServerPlayer p : List.of(a, b, c, d, e, away)) {
				ZenroVelTests.leave(h, p);
			}
			h.m_246336_(bad.isEmpty(), "Shares (" + bad.size() + "): "
					+ String.join("; ", bad.subList(0, Math.min(8, bad.size()))));
			h.m_177412_();
		});
	}

	/** Runs a moon-3 night to its last wave and returns the players the mutants
	 * were meant for. */
	private static Set<UUID> mutantsFor(GameTestHelper h, List<ServerPlayer> players) {
		ServerLevel level = h.m_177100_();
		BloodMoonData data = HordeTestKit.moon(h, 3);
		for (ServerPlayer player : players) {
			// Each player is given a full moon-3 cap of tracked mobs, so spawning cannot fill
			// their room before the last wave.
			for (int i = 0; i < BloodMoon.zombieCap(3); i++) {
				data.track(UUID.randomUUID(), player.m_20148_());
			}
		}
		// Making 7 waves due and ticking once must reach wave 8, the last one, where the mutants
		// are owed.
		MoonWaveTests.due(level, data, 7);
		BloodMoon.tick(level);
		Set<UUID> fors = new HashSet<>(data.mutantsDue);
		// A mutant that has already spawned counts for its owner, so the result holds the players
		// whether or not the mutant came.
		for (UUID mutant : data.mutantsCame) { // mutants that already came
			fors.add(data.owners.get(mutant));
		}
		int last = data.lastWave;
		HordeTestKit.clearMoon(h);
		h.m_246336_(last == 8,
				"No last wave: " + last + " (why: " + BloodMoon.lastSpawnFailure + ")");
		return fors;
	}

	/**
	 * One mutant per base rather than per player, for the base's first player;
	 * with perBase off every player gets one.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_curve_mutant", m_177042_ = 200)
	public static void oneMutantPerBase(GameTestHelper h) {
		setup(h);
		SZConfig.testBloodMoonWaves = -1;
		SZConfig.testMutant = true;
		SZConfig.testMutantArrival = 13000;
		// A fixed spawn box makes spawning land inside the test structure, so the last wave can
		// spawn.
		BloodMoon.testSpawnBox = BoundingBox.m_162375_(
				h.m_177449_(new BlockPos(6, 2, 11)), h.m_177449_(new BlockPos(9, 2, 13)));
		ZenroVelTests.whenLoaded(h, () -> {
			// Three players at one base.
			ServerPlayer a = resident(h, 3, 3);
			ServerPlayer b = resident(h, 7, 7);
			ServerPlayer c = resident(h, 11, 11);
			Set<UUID> one = mutantsFor(h, List.of(a, b, c));
			h.m_246336_(one.equals(Set.of(b.m_20148_())),
					"Three at one base: mutants for " + one.size()
					+ " (the middle one's: " + one.contains(b.m_20148_()) + ")");

			// A home 63 blocks away makes d a base of their own, so there are two mutants: one for
			// b and one for d.
			ServerPlayer d = farResident(h, 14, 14, 63); // a second base
			Set<UUID> two = mutantsFor(h, List.of(a, b, c, d));
			h.m_246336_(two.equals(Set.of(b.m_20148_(), d.m_20148_())),
					"Two bases: mutants for " + two.size());

			// With perBase off, every player gets one.
			SZConfig.testMutantPerBase = false;
			Set<UUID> four = mutantsFor(h, List.of(a, b, c, d));
			h.m_246336_(four.size() == 4, "perBase false: mutants for " + four.size());

			for (ServerPlayer p : List.of(a, b, c, d)) {
				ZenroVelTests.leave(h, p);
			}
			h.m_177412_();
		});
	}

	/**
	 * No new wave comes at waveSeconds while more than waitAliveShare of the last
	 * wave is alive; past longestWaveSeconds it comes anyway.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_curve_pileup", m_177042_ = 200)
	public static void noWavePileUp(GameTestHelper h) {
		setup(h);
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			RaidTestKit.Ear player = HordeTestKit.ear(h, 7, 7);
			BloodMoonData data = HordeTestKit.moon(h, 1);
			long now = level.m_46467_();
			int seconds = SZConfig.BLOOD_MOON_WAVE_SECONDS.get();

			// Six of a wave of ten alive at waveSeconds: no wave.
			data.wave = 1;
			data.waveSize = 10;
			data.waveMobs.clear();
			// The owner is in no group, so the tick spawns nothing for it and wave and count stay
			// as set.
			UUID nobody = UUID.randomUUID(); // an owner in no group
			for (int i = 0; i < 6; i++) {
				UUID id = UUID.randomUUID();
				data.track(id, nobody);
				data.waveMobs.add(id);
			}
			// The wave began waveSeconds ago, in ticks at 20 a second, so only the alive share
			// holds the wave back.
			data.waveStart = now - 20L * seconds;
			h.m_246336_(!BloodMoon.timerDue(data, now),
					"60 % alive at waveSeconds: the timer brings a wave");
			BloodMoon.tick(level);
			h.m_246336_(data.wave == 1,
					"A wave came with 60 % of the last alive: wave " + data.wave);

			// At share 1.0 the timer alone decides again.
			SZConfig.testWaitAliveShare = 1.0;
			h.m_246336_(BloodMoon.timerDue(data, now),
					"waitAliveShare 1.0: no wave at waveSeconds");
			SZConfig.testWaitAliveShare = -1.0;
			// At 50 % alive the wave is due.
			data.waveMobs.remove(data.waveMobs.iterator().next());
			h.m_246336_(BloodMoon.timerDue(data, now), "50 % alive at waveSeconds: no wave");

			// At 80 % alive: no wave yet.
			for (int i = 0; i < 3; i++) {
				UUID id = UUID.randomUUID();
				data.track(id, nobody);
				data.waveMobs.add(id);
			}
			// 8 of 10 alive is above the share, and the check pins the longest wave at 270 s as
			// 5400 ticks, 90 times 60.
			h.m_246336_(!BloodMoon.timerDue(data, now) && SZConfig.bloodMoonLongestWaveTicks() == 90L * 60L,
					"80 % alive: the timer brings a wave");

			// Past longestWaveSeconds the wave comes anyway.
			data.waveStart = now - SZConfig.bloodMoonLongestWaveTicks();
			h.m_246336_(BloodMoon.timerDue(data, now), "longestWaveSeconds: no wave");
			BloodMoon.tick(level);

			int wave = data.wave;
			HordeTestKit.clearMoon(h);
			ZenroVelTests.leave(h, player);
			h.m_246336_(wave == 2,
					"No wave 2 at longestWaveSeconds: wave " + wave + " (why: " + BloodMoon.lastSpawnFailure + ")");
			h.m_177412_();
		});
	}

	/**
	 * Water carriers are owed per base: perWave a wave, up to maxPerPlayer counting
	 * those still alive, all in the base's first share. With perBase off they are
	 * owed per player.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_curve_carriers", m_177042_ = 200)
	public static void carriersPerShareOnePerBase(GameTestHelper h) {
		setup(h);
		SZConfig.testWaterCarrier = true;
		SZConfig.testLivedIn = false;
		ZenroVelTests.whenLoaded(h, () -> {
			ServerLevel level = h.m_177100_();
			h.m_246336_(SZConfig.waterPerWave() == 2 && SZConfig.waterMaxPerPlayer() == 4
					&& SZConfig.waterPerBase(),
					"The config: perWave " + SZConfig.waterPerWave()
							+ ", maxPerPlayer " + SZConfig.waterMaxPerPlayer());
			ServerPlayer a = resident(h, 3, 3);
			ServerPlayer b = resident(h, 7, 7);
			ServerPlayer c = resident(h, 11, 11);
			List<ServerPlayer> three = List.of(a, b, c);
			BloodMoonData data = HordeTestKit.moon(h, 3);
			// The waves are driven by hand, as in the shares test.
			data.nextWaveAt = 2305843009213693951L; // the waves are driven by hand
			// Every player knows of lava, seen today.
			long today = level.m_46468_() / 24000L;
			for (ServerPlayer p : three) {
				data.rememberLava(p.m_20148_(), p.m_146903_(), p.m_146907_(), today, 1);
			}
			List<List<ServerPlayer>> groups = BloodMoon.groups(level, three);

			List<String> bad = new ArrayList<>();
			int about = 0;
			// Carriers already alive count toward the cap of 4: alive 0 and 2 give 2 more, 3 gives
			// 1, 4 gives none.
			for (int alive : new int[]{0, 2, 3, 4}) { // carriers already alive
				// The counter keeps going from the last pass, so each pass adds only the extra
				// carriers, up to the new total.
				for (; about < alive; about++) {
					UUID id = UUID.randomUUID();
					data.track(id, a.m_20148_());
					data.carriers.add(id);
				}
				List<BloodMoon.Share> parts = BloodMoon.shares(
						level, data, groups, three, 2, false, RandomSource.m_216335_(alive));
				int sum = parts.stream().mapToInt(BloodMoon.Share::carriers).sum();
				int expected = Math.min(2, 4 - alive);
				// All carriers go to the middle player's share and lead its list.
				long lead = parts.get(1).list().stream().takeWhile(BloodMoonWaves.Spawn::carrier).count();
				if (sum != expected || parts.get(0).carriers() != 0 || parts.get(2).carriers() != 0
						|| lead != expected) {
					bad.add(alive + " about: " + parts.stream().map(BloodMoon.Share::carriers).toList()
							+ ", the first's list leads with " + lead);
				}
			}

			// No carriers in wave 1.
			if (BloodMoon.shares(level, data, groups, three, 1, false, RandomSource.m_216335_(1))
					.stream().anyMatch(p -> p.carriers() > 0)) {
				bad.add("carriers in wave 1");
			}

			// perBase off: owed per player.
			SZConfig.testCarriersPerBase = false;
			// Owed per player, each player has their own cap: a's 4 alive carriers use up a's
			// room, giving 0, while b and c get 2 each.
			List<Integer> each = BloodMoon.shares(level, data, groups, three, 2, false, RandomSource.m_216335_(2))
					.stream().map(BloodMoon.Share::carriers).toList();
			// Null clears the override so later tests read the config.
			SZConfig.testCarriersPerBase = null;
			if (!each.equals(List.of(0, 2, 2))) {
				bad.add("perBase false: " + each);
			}

			HordeTestKit.clearMoon(h);
			for (ServerPlayer p : three) {
				ZenroVelTests.leave(h, p);
			}
			h.m_246336_(bad.isEmpty(), "The base's carriers: " + String.join("; ", bad));
			h.m_177412_();
		});
	}

	/**
	 * The config migration of the carriers: a version 10 file's old 4/8 becomes 2/4
	 * once, an admin's own values stay, a version 2 file's 4/2 becomes 2/4, and a
	 * file missing a key is not migrated.
	 */
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_1994_curve_migrate", m_177042_ = 100)
	public static void configMigratesTheCarriersOnce(GameTestHelper h) {
		setup(h);
		h.m_246336_((int) SZConfig.WATER_PER_WAVE.getDefault() == 2
						&& (int) SZConfig.WATER_MAX_PER_PLAYER.getDefault() == 4,
				"The 1.9.9.4 version and defaults: 11, "
				+ SZConfig.WATER_PER_WAVE.getDefault() + "/"
				+ SZConfig.WATER_MAX_PER_PLAYER.getDefault());
		h.m_246336_((int) SZConfig.WATER_PER_WAVE.get() == 2 && (int) SZConfig.WATER_MAX_PER_PLAYER.get() == 4
						&& (int) SZConfig.CONFIG_VERSION.get() == 11,
				"The server's config: perWave " + SZConfig.WATER_PER_WAVE.get()
						+ ", maxPerPlayer " + SZConfig.WATER_MAX_PER_PLAYER.get()
						+ ", version " + SZConfig.CONFIG_VERSION.get());

		Path dir = null;
		try {
			dir = Files.createTempDirectory("sz-config-1994");
			// A version 10 file with the old defaults.
			CommentedFileConfig v10 = SecretTestKit.cfgFile(dir.resolve("v10.toml"),
					"[waterCarrier]\n\tperWave = 4\n\tmaxPerPlayer = 8\n"
							+ "[internal]\n\tconfigVersion = 10\n");
			List<String> changed = new ArrayList<>();
			// The migration returns the version it came from and lists each key it changed as "key
			// value".
			int from = SZConfig.migrate(v10, changed);
			h.m_246336_(from == 10
					&& SecretTestKit.number(v10, "waterCarrier.perWave") == 2
					&& SecretTestKit.number(v10, "waterCarrier.maxPerPlayer") == 4
					&& SecretTestKit.number(v10, "internal.configVersion") == 11
					&& changed.equals(List.of("waterCarrier.perWave 2",
							"waterCarrier.maxPerPlayer 4")),
					"1.9.9.3's file: from " + from
							+ ", " + SecretTestKit.number(v10, "waterCarrier.perWave")
							+ "/" + SecretTestKit.number(v10, "waterCarrier.maxPerPlayer")
							+ ", changed " + changed);
			// A second run changes nothing.
			h.m_246336_(SZConfig.migrate(v10) == -1, "The migration ran twice");
			// An admin's own 4 set after the migration stays.
			v10.set("waterCarrier.perWave", 4);
			// The version now marks the file as migrated, so a value the admin sets later is never
			// touched again.
			h.m_246336_(SZConfig.migrate(v10) == -1
					&& SecretTestKit.number(v10, "waterCarrier.perWave") == 4,
					"The admin's 4 after the update was changed");
			v10.close();

			// An admin's own 3/6 in a version 10 file stays.
			CommentedFileConfig own = SecretTestKit.cfgFile(dir.resolve("own.toml"),
					"[waterCarrier]\n\tperWave = 3\n\tmaxPerPlayer = 6\n"
							+ "[internal]\n\tconfigVersion = 10\n");
			List<String> none = new ArrayList<>();
			// Only the exact old values 4/8 are rewritten; other values keep the version-10 return
			// but nothing is changed.
			h.m_246336_(SZConfig.migrate(own, none) == 10
					&& SecretTestKit.number(own, "waterCarrier.perWave") == 3
					&& SecretTestKit.number(own, "waterCarrier.maxPerPlayer") == 6
					&& none.isEmpty(),
					"The admin's 3/6: " + SecretTestKit.number(own, "waterCarrier.perWave")
							+ "/" + SecretTestKit.number(own, "waterCarrier.maxPerPlayer"));
			own.close();

			// A version 2 file.
			CommentedFileConfig v2 = SecretTestKit.cfgFile(dir.resolve("v2.toml"),
					"[waterCarrier]\n\tperWave = 4\n\tmaxPerPlayer = 2\n"
							+ "[internal]\n\tconfigVersion = 2\n");
			// The version 2 file's 4/2 becomes 2/4 as well.
			h.m_246336_(SZConfig.migrate(v2) == 2
					&& SecretTestKit.number(v2, "waterCarrier.maxPerPlayer") == 4
					&& SecretTestKit.number(v2, "waterCarrier.perWave") == 2,
					"1.8.2.2's file: " + SecretTestKit.number(v2, "waterCarrier.maxPerPlayer")
							+ "/" + SecretTestKit.number(v2, "waterCarrier.perWave"));
			v2.close();

			// A file missing a key is not migrated and keeps its version.
			CommentedFileConfig torn = SecretTestKit.cfgFile(dir.resolve("torn.toml"),
					"[waterCarrier]\n\tperWave = 4\n[internal]\n\tconfigVersion = 10\n");
			// The key is removed after loading, so the file is written with it and then lacks it.
			torn.remove("waterCarrier.perWave");
			// A return of -2 means the file was left alone, and its version stays at 10 so a later
			// run can still migrate it.
			h.m_246336_(SZConfig.migrate(torn) == -2
					&& SecretTestKit.number(torn, "internal.configVersion") == 10,
					"A file without waterCarrier.perWave was migrated");
			torn.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (dir != null) {
				try (Stream<Path> walk = Files.walk(dir)) {
					// Reverse path order deletes files before their folders, so each folder is
					// empty when it is deleted.
					walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				} catch (IOException ignored) {
				}
			}
		}
		h.m_177412_();
	}
}
