package com.zenrovel.nest.raid;

import com.zenrovel.SZConfig;
import com.zenrovel.world.DifficultyLevel;

import java.util.function.Consumer;

/**
 * Every raid setting in one record, read from {@link SZConfig} with the test overrides laid over the top where one is set.
 * Tests can start from {@link #DEFAULTS} and change single fields via {@link #with}.
 */
public record RaidSettings(
        boolean enabled,
        boolean scouting,
        int minStage,
        int minNights,
        int maxNights,
        boolean onBloodMoon,
        int minParty,
        int maxParty,
        int maxPartyBloodMoon,
        double partyShare,
        int range,
        int campMinDistance,
        int campMaxDistance,
        int recoveryNightsMin,
        int recoveryNightsMax,
        int avoidDays,
        boolean probeFirst,
        int minWealth,
        boolean collectors,
        boolean cart,
        int cartRebuildNights,
        int maxConcurrent,
        boolean sharedBaseOneOwner,
        boolean noSleepNearCamp,
        int zone,
        int ticksPerBlock,
        boolean campFixed,
        int stall,
        boolean quenchers,
        int maxAlive,
        boolean bloodMoonWings,
        boolean bloodMoonHelp,
        int stagger,
        DifficultyLevel level) {

    /** Used when no zone test override is set. */
    public static final int ZONE = 80;
    /** Used when no stall test override is set. */
    public static final int STALL = 3600;
    /** Default value for the max-alive field. */
    public static final int MAX_ALIVE = 25;
    /** Used when no stagger test override is set. */
    public static final int STAGGER = 600;
    /**
     * Blood-moon wings are off unless a test override turns them on; no config entry feeds this
     * field.
     */
    public static final boolean WINGS = false;
    /**
     * Blood-moon help is off unless a test override turns it on; no config entry feeds this field.
     */
    public static final boolean HELP = false;
    /** Used when no ticks-per-block test override is set. */
    public static final int TPB = 16;

    /** The built-in default settings. */
    public static final RaidSettings DEFAULTS = new RaidSettings(
            true, true, 2, 2, 3, true, 4, 20, 32, 0.6,
            320, 30, 40, 2, 4,
            5, true, 60,
            true, true, 0, 2, false,
            true, ZONE, TPB, false,
            STALL, true, MAX_ALIVE,
            WINGS, HELP, STAGGER,
            DifficultyLevel.NORMAL);

    /**
     * The settings in force right now: the config, read once per call, with the test overrides applied where one is set.
     */
    public static RaidSettings current() {
        // The camp override is read once so both distances and campFixed come from the same array;
        // when set, index 0 is the minimum and index 1 the maximum distance, and campFixed is true
        // exactly when it is non-null.
        int[] camp = SZConfig.testRaidCamp;
        // Integer test overrides count as set when zero or more, so a negative value falls back to
        // config or the constant; Boolean overrides count as set when non-null. An override of 0
        // is therefore a real value, not "unset".
        return new RaidSettings(
                SZConfig.raidsEnabled(),
                SZConfig.raidScouting(),
                SZConfig.RAIDS_MIN_STAGE.get(),
                SZConfig.RAIDS_MIN_NIGHTS.get(),
                SZConfig.RAIDS_MAX_NIGHTS.get(),
                SZConfig.testRaidOnBloodMoon != null ? SZConfig.testRaidOnBloodMoon : SZConfig.RAIDS_ON_BLOOD_MOON.get(),
                SZConfig.testRaidMinParty >= 0 ? SZConfig.testRaidMinParty : SZConfig.RAIDS_MIN_PARTY.get(),
                SZConfig.RAIDS_MAX_PARTY.get(),
                SZConfig.RAIDS_MAX_PARTY_BLOOD_MOON.get(),
                SZConfig.RAIDS_PARTY_SHARE.get(),
                SZConfig.RAIDS_RANGE.get(),
                camp != null ? camp[0] : SZConfig.RAIDS_CAMP_MIN_DISTANCE.get(),
                camp != null ? camp[1] : SZConfig.RAIDS_CAMP_MAX_DISTANCE.get(),
                SZConfig.RAIDS_RECOVERY_NIGHTS_MIN.get(),
                SZConfig.RAIDS_RECOVERY_NIGHTS_MAX.get(),
                SZConfig.RAIDS_AVOID_DAYS.get(),
                SZConfig.RAIDS_PROBE_FIRST.get(),
                SZConfig.RAIDS_MIN_WEALTH.get(),
                SZConfig.raidCollectors(),
                SZConfig.raidCart(),
                SZConfig.testRaidCartRebuildNights >= 0 ? SZConfig.testRaidCartRebuildNights : SZConfig.RAIDS_CART_REBUILD_NIGHTS.get(),
                SZConfig.testRaidMaxConcurrent >= 0 ? SZConfig.testRaidMaxConcurrent : SZConfig.RAIDS_MAX_CONCURRENT.get(),
                SZConfig.testRaidSharedBaseOneOwner != null ? SZConfig.testRaidSharedBaseOneOwner : SZConfig.RAIDS_SHARED_BASE_ONE_OWNER.get(),
                SZConfig.testRaidNoSleepNearCamp != null ? SZConfig.testRaidNoSleepNearCamp : SZConfig.RAIDS_NO_SLEEP_NEAR_CAMP.get(),
                SZConfig.testRaidZone >= 0 ? SZConfig.testRaidZone : ZONE,
                SZConfig.testRaidTicksPerBlock >= 0 ? SZConfig.testRaidTicksPerBlock : TPB,
                camp != null,
                SZConfig.testRaidStall >= 0 ? SZConfig.testRaidStall : STALL,
                SZConfig.waterCarrierEnabled() && SZConfig.waterInRaids(),
                SZConfig.testRaidMaxAlive >= 0 ? SZConfig.testRaidMaxAlive : SZConfig.RAIDS_MAX_ALIVE.get(),
                SZConfig.testRaidWings != null ? SZConfig.testRaidWings : WINGS,
                SZConfig.testRaidHelp != null ? SZConfig.testRaidHelp : HELP,
                SZConfig.testRaidStagger >= 0 ? SZConfig.testRaidStagger : STAGGER,
                DifficultyLevel.now());
    }

    /**
     * A copy with some fields changed: the tweak edits a {@link Builder} holding this instance's values, and the rest carry over unchanged.
     */
    public RaidSettings with(Consumer<Builder> tweak) {
        // The builder starts as a field-for-field copy, so fields the tweak leaves alone keep this
        // instance's values.
        Builder b = new Builder(this);
        // The record itself is never changed; the tweak only edits the builder.
        tweak.accept(b);
        return b.build();
    }

    /**
     * The mutable copy {@link #with} hands its edit to.
     */
    public static final class Builder {
        /**
         * Fields mirror the record components one to one; adding a component means adding it here,
         * in the copy constructor and in build, in the same order.
         */
        public boolean enabled;
        public boolean scouting;
        public int minStage;
        public int minNights;
        public int maxNights;
        public boolean onBloodMoon;
        public int minParty;
        public int maxParty;
        public int maxPartyBloodMoon;
        public double partyShare;
        public int range;
        public int campMinDistance;
        public int campMaxDistance;
        public int recoveryNightsMin;
        public int recoveryNightsMax;
        public int avoidDays;
        public boolean probeFirst;
        public int minWealth;
        public boolean collectors;
        public boolean cart;
        public int cartRebuildNights;
        public int maxConcurrent;
        public boolean sharedBaseOneOwner;
        public boolean noSleepNearCamp;
        public int zone;
        public int ticksPerBlock;
        public boolean campFixed;
        public int stall;
        public boolean quenchers;
        public int maxAlive;
        public boolean bloodMoonWings;
        public boolean bloodMoonHelp;
        public int stagger;
        public DifficultyLevel level;

        /**
         * Copies every component so that build with no edits gives a record equal to the source.
         */
        Builder(RaidSettings s) {
            this.enabled = s.enabled;
            this.scouting = s.scouting;
            this.minStage = s.minStage;
            this.minNights = s.minNights;
            this.maxNights = s.maxNights;
            this.onBloodMoon = s.onBloodMoon;
            this.minParty = s.minParty;
            this.maxParty = s.maxParty;
            this.maxPartyBloodMoon = s.maxPartyBloodMoon;
            this.partyShare = s.partyShare;
            this.range = s.range;
            this.campMinDistance = s.campMinDistance;
            this.campMaxDistance = s.campMaxDistance;
            this.recoveryNightsMin = s.recoveryNightsMin;
            this.recoveryNightsMax = s.recoveryNightsMax;
            this.avoidDays = s.avoidDays;
            this.probeFirst = s.probeFirst;
            this.minWealth = s.minWealth;
            this.collectors = s.collectors;
            this.cart = s.cart;
            this.cartRebuildNights = s.cartRebuildNights;
            this.maxConcurrent = s.maxConcurrent;
            this.sharedBaseOneOwner = s.sharedBaseOneOwner;
            this.noSleepNearCamp = s.noSleepNearCamp;
            this.zone = s.zone;
            this.ticksPerBlock = s.ticksPerBlock;
            this.campFixed = s.campFixed;
            this.stall = s.stall;
            this.quenchers = s.quenchers;
            this.maxAlive = s.maxAlive;
            this.bloodMoonWings = s.bloodMoonWings;
            this.bloodMoonHelp = s.bloodMoonHelp;
            this.stagger = s.stagger;
            this.level = s.level;
        }

        /**
         * Arguments must follow the record's component order; swapping two fields of the same type
         * would still compile but mix settings.
         */
        RaidSettings build() {
            return new RaidSettings(enabled, scouting, minStage, minNights, maxNights, onBloodMoon,
                    minParty, maxParty, maxPartyBloodMoon,
                    partyShare,
                    range, campMinDistance, campMaxDistance,
                    recoveryNightsMin, recoveryNightsMax, avoidDays, probeFirst, minWealth,
                    collectors, cart, cartRebuildNights,
                    maxConcurrent, sharedBaseOneOwner, noSleepNearCamp,
                    zone, ticksPerBlock, campFixed, stall,
                    quenchers, maxAlive, bloodMoonWings, bloodMoonHelp, stagger,
                    level);
        }
    }
}
