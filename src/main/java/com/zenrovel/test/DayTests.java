package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class DayTests {

	private static final String ARENA = "arena";

	/**
	 * This fails the test unless the command's feedback contains the time-set message key.
	 */
	private static void time(GameTestHelper h, String args) {
		NestTestKit.CommandRun run = NestTestKit.command(h, "time " + args);
		h.m_246336_(run.has("commands.time.set"), "/time " + args + " did not run: " + run.said());
	}

	// Fails the test if any of the given days is a Blood Moon day under the current config.
	private static void noMoon(GameTestHelper h, long... days) {
		for (long day : days) {
			h.m_246336_(!BloodMoon.isBloodMoonDay(h.m_177100_(), day), "Day " + day + " is a Blood Moon day in this config: pick another");
		}
	}

	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_days_counter", m_177042_ = 100)
	public static void dayCounterOnlyEverGrows(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ModDays.testVanilla = false;
		final ServerLevel level = h.m_177100_();
		// Blood Moon days are ruled out first so a Blood Moon cannot change the day or the clock
		// under test.
		noMoon(h, 53L, 54L, 55L, 56L, 57L, 58L);

		// The dawns vanilla turned over between two times
		h.m_246336_(ModDays.dawns(5000L, 5001L) == 0
				&& ModDays.dawns(23999L, 24000L) == 1
				&& ModDays.dawns(1000L, 721000L) == 1
					&& ModDays.dawns(138000L, 1000L) == 1
					&& ModDays.dawns(121000L, 13000L) == 0
					&& ModDays.dawns(13000L, 13000L) == 0
				&& ModDays.dawns(18000L, 0L) == 1,
			"The dawns rule");

		// A world with no saved counter starts at vanilla's day.
		CompoundTag old = new CompoundTag();
		// 893000 / 24000 gives 37 after integer division, which is vanilla's day.
		h.m_246336_(ModDays.loadAndLook(old, 893000L) == 37L, "A world from before 1.9.1.1 does not start at vanilla's day");

		// A saved counter goes on from its own day, wherever /time set day has since put the clock.
		CompoundTag now = new CompoundTag();
		now.m_128356_("Day", 40L);
		now.m_128356_("Seen", 18000L);
		// The saved clock read 18000, which is night, and the new clock reads 1000, which is
		// morning, so one dawn has passed and day 40 becomes 41.
		h.m_246336_(ModDays.loadAndLook(now, 1000L) == 41L, "A saved counter did not go on from its own day after /time set day");

		// The counter only grows, and its time of day always matches vanilla's.
		ModDays.set(level, 53L);
		// This is kept in a one-element array so the lambda can update the last reading it saw,
		// since a lambda may only capture effectively final locals.
		final long[] last = { ModDays.time(level) };
		Runnable onward = () -> {
			long now2 = ModDays.time(level);
			h.m_246336_(now2 >= last[0], "The mod's clock went back: " + last[0] + " -> " + now2);
			// floorMod keeps the time of day within 0 to 23999 even when a clock value is
			// negative.
			h.m_246336_(Math.floorMod(now2, 24000L) == Math.floorMod(level.m_46468_(), 24000L), "The time of day is not vanilla's: " + now2);
			last[0] = now2;
		};
		h.m_246336_(ModDays.day(level) == 53L && (level.m_46468_() / 24000L) == 0, "Not day 53 at vanilla's day 0: " + ModDays.day(level));

		time(h, "set day");
		onward.run();
		h.m_246336_(ModDays.day(level) == 54L && level.m_46468_() == 1000L, "/time set day at night: day " + ModDays.day(level));

		time(h, "set night");
		onward.run();
		h.m_246336_(ModDays.day(level) == 54L, "/time set night in the morning counted a day: " + ModDays.day(level));

		time(h, "set 0");
		onward.run();
		h.m_246336_(ModDays.day(level) == 55L && level.m_46468_() == 0L, "/time set 0 at night: day " + ModDays.day(level));
		time(h, "set 0");
		onward.run();
		// Going from 0 to 6000 stays inside one day, so after the second set 0 the counter must
		// still read 55.
		time(h, "set 6000");
		onward.run();
		h.m_246336_(ModDays.day(level) == 55L, "/time set 0 twice, then noon, counted a day: " + ModDays.day(level));

		// From 6000, adding 100000 ticks lands on 106000, vanilla's day 4, but the mod counts only
		// one day for the jump.
		time(h, "add 100000");
		onward.run();
		h.m_246336_(ModDays.day(level) == 56L && level.m_46468_() == 106000L, "/time add 100000: day " + ModDays.day(level));

		level.m_8615_(120000L);
		onward.run();
		h.m_246336_(ModDays.day(level) == 57L, "A night slept through: day " + ModDays.day(level));

		// 143995 is five ticks before the dawn at 144000, so the ten single-tick steps below cross
		// that dawn exactly once.
		level.m_8615_(143995L);                                                                   // Forward, but not across a dawn
		onward.run();
		h.m_246336_(ModDays.day(level) == 57L, "Forward within the day counted a day: " + ModDays.day(level));

		for (int i = 0; i < 10; i++) {
			level.m_8615_(level.m_46468_() + 1);
			onward.run();
		}
		h.m_246336_(ModDays.day(level) == 58L, "Dawn passed tick by tick: day " + ModDays.day(level));

		// A Blood Moon keys off the mod's day number.
		ModDays.set(level, 55L);
		int firstDay = SZConfig.BLOOD_MOON_FIRST_DAY.get();
		// An interval below 1 is raised to 1, the same floor the expected countdown is computed
		// with.
		int every = Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get());
		int toNext = BloodMoon.daysToNext(level);
		// When Blood Moons are disabled or the difficulty is Peaceful, the countdown is expected
		// to be -1 and not a number of days.
		boolean off = !SZConfig.BLOOD_MOON_ENABLED.get() || level.m_46791_() == Difficulty.PEACEFUL;
		h.m_246336_(off ? toNext == -1 : toNext == BloodMoon.daysToNext(55L, false, firstDay, every),
			"The Blood Moon's countdown does not count the mod's days: " + toNext);

		h.m_177412_();
	}

	// A raid scheduled for a day fires on that day after /time set, and the day commands report and set the counter.
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_days_raid", m_177042_ = 200)
	public static void raidComesOnItsDayAfterTimeSet(GameTestHelper h) {
		ZenroVelTests.setup(h);
		SZConfig.testRaidAnyTime = true;
		SZConfig.testRaidTicksPerBlock = 0;
		ZenroVelTests.whenLoaded(h, () -> {
			final ServerLevel level = h.m_177100_();
			noMoon(h, 102L, 103L);
			// 24000 * 102 + 18000 puts vanilla's clock at night on day 102, so the next /time set
			// 0 has a dawn to cross.
			level.m_8615_(24000L * 102 + 18000);                                        // The small hours of day 102
			Nest n = RaidTestKit.raidNest(h, 150, 0, NestTemp.COLD);
			NestBank bank = NestManager.bank(level, n);
			NestTestKit.sleeper(h, n, Items.f_42383_, Job.FORAGER, -1);
			NestTestKit.sleeper(h, n, Items.f_42425_, Job.FORAGER, -1);
			RaidTestKit.Ear owner = RaidTestKit.ear(h, 7, 7);
			NestMemory.TargetMemory t = RaidTestKit.target(h, n, 7, 7, new UUID[]{owner.m_20148_()});
			// This is set only after the nest, sleepers and target exist, just before the day is
			// checked.
			ModDays.testVanilla = false;

			h.m_246336_(ModDays.day(level) == 102L, "Not day 102: " + ModDays.day(level));

			// Day 102, with the raid due on day 103: nothing moves.
			n.memory.nextRaidDay = 103L;
			// A raid that is due tomorrow gives no raid today, but the nest still records that it
			// decided on day 102.
			h.m_246336_(RaidDirector.check(level, n, level.m_46467_()) == null
					&& "schedule".equals(n.raidWhy) && n.memory.decided == 102L,
				"Day 102: " + n.raidWhy);

			// /time set 0 from the small hours moves the clock to the next dawn, day 103.
			time(h, "set 0");
			h.m_246336_((level.m_46468_() / 24000) == 0 && ModDays.day(level) == 103L,
				"/time set 0: the mod's day " + ModDays.day(level));
			time(h, "set 18000");                                                                     // The small hours again
			h.m_246336_(ModDays.day(level) == 103L, "/time set 18000 in the morning counted a day: " + ModDays.day(level));

			Raid r = RaidDirector.check(level, n, level.m_46467_());
			h.m_246336_(r != null && bank.raid == r && r.day == 103L
					&& n.memory.decided == 103L && n.memory.lastRaidDay == 103L && t.raids == 1,
				"No raid on its day after /time set 0: " + (r != null ? "day " + r.day : n.raidWhy));
			// The raid's nest is sent home before the day commands run, so the live raid has no
			// effect on them.
			RaidDirector.home(level, n);

			h.m_246336_(ModDays.day(level) == 103L, "The counter went back: " + ModDays.day(level));
			// A stage day far ahead of the counter should make /zenrovel day report the count
			// as behind and suggest the matching day set.
			n.stageDay = 900000L;                                                                     // Far ahead of the counter
			NestTestKit.CommandRun shown = NestTestKit.command(h, "zenrovel day");
			h.m_246336_(shown.has("zenrovel.command.day.behind") && shown.said().toString().contains("day set 900000"),
				"/zenrovel day: " + shown.said());
			NestTestKit.CommandRun set = NestTestKit.command(h, "zenrovel day set 900000");
			h.m_246336_(set.has("zenrovel.command.day.set") && ModDays.day(level) == 900000L,
				"day set: " + set.said() + ", day " + ModDays.day(level));
			h.m_246336_(NestTestKit.command(h, "zenrovel day").has("zenrovel.command.day.fine"),
				"The count is behind after day set");
			// The command is sent with permission level 0, so it must be refused and the counter
			// must stay at 900000.
			h.m_246336_(!NestTestKit.command(h, "zenrovel day set 5", null, 0).has("zenrovel.command.day.set")
				&& ModDays.day(level) == 900000L, "A player with no rights set the day");
			h.m_177412_();
		});
	}

	// Nest founding opens on nest.firstDay when /time set day moves the clock onto it.
	@GameTest(m_177046_ = ARENA, m_177043_ = "sz_s19111_days_nests", m_177042_ = 100)
	public static void nestsMayAppearAfterTimeSetDay(GameTestHelper h) {
		ZenroVelTests.setup(h);
		ModDays.testVanilla = false;
		SZConfig.testNestFounding = null;

		final ServerLevel level = h.m_177100_();
		int firstDay = SZConfig.NEST_FIRST_DAY.get();
		h.m_246336_(firstDay > 0, "nest.firstDay is 0 in this config: nothing to test");
		// nest.firstDay is checked to be above 0 first, so firstDay - 1 is never negative.
		noMoon(h, firstDay - 1, firstDay);
		ModDays.set(level, firstDay - 1);

		// The day before nest.firstDay blocks founding
		String before = NestManager.foundingBlocked(level, true);
		h.m_246336_("first_day".equals(before), "The day before nest.firstDay: " + before);

		// /time set day moves the clock onto nest.firstDay.
		time(h, "set day");
		String after = NestManager.foundingBlocked(level, true);
		h.m_246336_((level.m_46468_() / 24000) == 0 && ModDays.day(level) == firstDay
			&& !"first_day".equals(after),
			"After /time set day on day " + ModDays.day(level) + " (vanilla's day " + (level.m_46468_() / 24000) + "): " + after);

		// Founding is switched off again before the test succeeds.
		SZConfig.testNestFounding = false;
		h.m_177412_();
	}
}
