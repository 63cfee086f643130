/*
 * Gathers the crow settings from SZConfig into one immutable record, so callers can work from a
 * single set of values read together instead of querying the config item by item. The get factory
 * supplies each component in declaration order; view and arrive fall back to the VIEW and ARRIVE
 * defaults unless a test override is set.
 */
package com.zenrovel.nest.crow;

import com.zenrovel.SZConfig;

/** Snapshot of the crow settings. */
public record CrowSettings(
		boolean enabled, int maxFlock, int growPerDay,
		int range, boolean dive, int towerHeight, int towerSeconds,
		double peckDamage, double shove, double health,
		boolean bloodMoon, int moonMax,
		boolean raids, int raidCrows, boolean scouts, boolean shinies, int snatchMax,
		boolean food, boolean crops, int cropsPerVisit, boolean villages,
		int scarecrowRadius, int catRadius,
		int scatterDays,
		int maxPerPlayer, int maxLive, int view, int arrive, int flightTicks,
		boolean hunt, int raidEscort, boolean fixes, boolean hollow, int attackers, boolean huntOnMoon, int shieldStunTicks,
		boolean bell, int bellTicks, int bellRadius) {

	/** Default view range, used unless a test value is set. */
	public static final int VIEW = 80;
	/** Default arrive value, used unless a test value is set. */
	public static final int ARRIVE = 48;

	/** Reads every setting once into one consistent snapshot. */
	public static CrowSettings get() {
		// Arguments are positional and must follow the component order exactly; long runs of int
		// and boolean components mean a swapped pair still compiles. A test value of zero or more
		// wins, so testCrowViewRange -1 gives 80 while 0 gives 0; testCrowFlightTicks is passed
		// through as is, with no default.
		return new CrowSettings(
				SZConfig.crowsEnabled(), SZConfig.crowsMaxFlock(), SZConfig.crowsGrowPerDay(),
				SZConfig.crowsRange(), SZConfig.crowsDive(), SZConfig.crowsTowerHeight(), SZConfig.crowsTowerSeconds(),
				SZConfig.crowsPeckDamage(), SZConfig.crowsShove(), SZConfig.crowsHealth(),
				SZConfig.crowsBloodMoon(), SZConfig.crowsMoonMax(),
				SZConfig.crowsRaids(), SZConfig.crowsRaidCrows(), SZConfig.crowsScouts(),
				SZConfig.crowsShinies(), SZConfig.crowsSnatchMax(),
				SZConfig.crowsFood(), SZConfig.crowsCrops(), SZConfig.crowsCropsPerVisit(), SZConfig.crowsVillages(),
				SZConfig.crowsScarecrowRadius(), SZConfig.crowsCatRadius(),
				SZConfig.crowsScatterDays(),
				SZConfig.crowsMaxPerPlayer(), SZConfig.crowsMaxLive(),
				SZConfig.testCrowViewRange >= 0 ? SZConfig.testCrowViewRange : VIEW,
				SZConfig.testCrowArrive >= 0 ? SZConfig.testCrowArrive : ARRIVE,
				SZConfig.testCrowFlightTicks,
				SZConfig.crowsHunt(), SZConfig.crowsRaidEscort(), SZConfig.fixes1841(), SZConfig.crowsHollow(),
				SZConfig.crowsAttackers(), SZConfig.crowsHuntOnBloodMoon(), SZConfig.crowsShieldStunTicks(),
				SZConfig.crowsBell(), SZConfig.crowsBellTicks(), SZConfig.crowsBellRadius());
	}
}
