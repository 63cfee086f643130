/*
 * Bundles one frozen snapshot of world time, config values and two callbacks that a nest
 * simulation reads instead of touching the level or config itself. The static factory of() fills
 * it from the server's overworld and SZConfig. The at and with methods return new copies that
 * replace one group of fields and carry every other value across unchanged. The banks and dissolve
 * functions capture the overworld, so simulation code can get a nest's bank or dissolve a nest
 * holding only this record. random(nest, day) gives each nest and day its own repeatable random
 * stream.
 */
package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

/**
 * The environment a simulation advances against: times, config values and
 * the callbacks for banks and dissolving nests.
 */
public record SimEnv(
        long gameTime,
        long dayTime,
        double growthSpeed,
        double workSpeed,
        double populationMultiplier,
        int maxResidents,
        boolean griefing,
        boolean peaceful,
        boolean roles,
        int coldRecruits,
        int graveyard,
        boolean keeper,
        int bruteMinDay,
        int screamerMinDay,
        int maxMineSegments,
        Difficulty difficulty,
        boolean diamonds,
        Function<Nest, NestBank> banks,
        Consumer<Nest> dissolve,
        /** Raid stage from which collectors are used (0 = never). */
        int collectorsFrom,
        /** Raid stage from which water carriers are used (0 = never). */
        int carriersFrom
)
{
    /** Most days that may be simulated in one step. */
    public static final int MAX_CATCH_UP_DAYS = 30;

    /**
     * Older signature without the raid stages: both collectorsFrom and carriersFrom become 0, so
     * collectors and water carriers are never used.
     */
    public SimEnv(long gameTime, long dayTime, double growthSpeed, double workSpeed, double populationMultiplier,
            int maxResidents, boolean griefing, boolean peaceful, boolean roles, int coldRecruits, int graveyard,
            boolean keeper, int bruteMinDay, int screamerMinDay, int maxMineSegments, Difficulty difficulty,
            boolean diamonds, Function<Nest, NestBank> banks, Consumer<Nest> dissolve)
    {
        this(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier, maxResidents, griefing, peaceful, roles,
                coldRecruits, graveyard, keeper, bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, 0, 0);
    }

    /**
     * Takes a collector stage but leaves carriersFrom at 0, which turns water carriers off.
     */
    public SimEnv(long gameTime, long dayTime, double growthSpeed, double workSpeed, double populationMultiplier,
            int maxResidents, boolean griefing, boolean peaceful, boolean roles, int coldRecruits, int graveyard,
            boolean keeper, int bruteMinDay, int screamerMinDay, int maxMineSegments, Difficulty difficulty,
            boolean diamonds, Function<Nest, NestBank> banks, Consumer<Nest> dissolve, int collectorsFrom)
    {
        this(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier, maxResidents, griefing, peaceful, roles,
                coldRecruits, graveyard, keeper, bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, collectorsFrom, 0);
    }

    /**
     * Ignores every field and returns the class-wide cap, so each instance reports the same limit
     * of 30 days.
     */
    public long maxCatchUpDays()
    {
        return MAX_CATCH_UP_DAYS;
    }

    /** Reads the environment from the server's overworld and the config. */
    public static SimEnv of(ServerLevel level)
    {
        // Time, game rules and difficulty are always read from the overworld, even when the given
        // level is another dimension, so every nest advances on one shared clock.
        ServerLevel overworld = level.m_7654_().m_129783_();
        // Arguments are positional and must follow the record's component order exactly. Both raid
        // stages read the same RAIDS_MIN_STAGE value when their flags are on, so collectors and
        // carriers then start at the same stage.
        return new SimEnv(
                overworld.m_46467_(),
                ModDays.time(overworld),
                SZConfig.NEST_GROWTH_SPEED.get(),
                SZConfig.nestWorkSpeed(),
                SZConfig.NEST_POPULATION_MULTIPLIER.get(),
                SZConfig.NEST_MAX_RESIDENTS.get(),
                overworld.m_46469_().m_46207_(GameRules.f_46132_),
                overworld.m_46791_() == Difficulty.PEACEFUL,
                SZConfig.roles(),
                SZConfig.NEST_COLD_RECRUITS_PER_NIGHT.get(),
                SZConfig.NEST_GRAVEYARD_PER_NIGHT.get(),
                SZConfig.NEST_KEEPER.get(),
                SZConfig.BRUTE_MIN_DAY.get(),
                SZConfig.SCREAMER_MIN_DAY.get(),
                SZConfig.nestMaxMineSegments(),
                overworld.m_46791_(),
                SZConfig.DIAMOND_TOOLS.get(),
                nest -> NestManager.bank(overworld, nest),
                nest -> NestManager.dissolve(overworld, nest),
                // Collectors and water carriers only when raids are enabled.
                SZConfig.raidsEnabled() && SZConfig.raidCollectors()
                        ? SZConfig.RAIDS_MIN_STAGE.get() : 0,
                SZConfig.raidsEnabled() && SZConfig.waterCarrierEnabled() && SZConfig.waterInRaids()
                        ? SZConfig.RAIDS_MIN_STAGE.get() : 0);
    }

    /** A random source seeded from the nest's plan seed and the day. */
    public RandomSource random(Nest nest, long day)
    {
        // Multiplication binds before XOR, so the day is scrambled first and then mixed into the
        // seed. The same nest and day always yield the same sequence, and day 0 yields the plan
        // seed unchanged.
        return RandomSource.m_216335_(nest.plan.seed() ^ day * -7046029254386353131L);
    }

    /**
     * Moves the snapshot to other times while keeping config values and callbacks, so one
     * environment can be reused across several simulated moments.
     */
    public SimEnv at(long gameTime, long dayTime)
    {
        return new SimEnv(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier,
                maxResidents, griefing, peaceful, roles, coldRecruits, graveyard, keeper,
                bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, collectorsFrom, carriersFrom);
    }

    /** A copy with other nightly recruit, graveyard and keeper values. */
    public SimEnv withNights(int recruits, int graves, boolean keeper)
    {
        // The three arguments replace coldRecruits, graveyard and keeper in their positional
        // slots. Every other component, including both raid stages, carries over.
        return new SimEnv(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier,
                maxResidents, griefing, peaceful, roles, recruits, graves, keeper,
                bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, collectorsFrom, carriersFrom);
    }

    /** A copy with another collector stage. */
    public SimEnv withCollectors(int collectorsFrom)
    {
        // The parameter shadows the record component, so the value passed in is the one stored,
        // while carriersFrom keeps its current value.
        return new SimEnv(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier,
                maxResidents, griefing, peaceful, roles, coldRecruits, graveyard, keeper,
                bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, collectorsFrom, carriersFrom);
    }

    /** A copy with another water carrier stage. */
    public SimEnv withCarriers(int carriersFrom)
    {
        // Same shadowing: the given carriersFrom replaces the current one and collectorsFrom is
        // kept.
        return new SimEnv(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier,
                maxResidents, griefing, peaceful, roles, coldRecruits, graveyard, keeper,
                bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, collectorsFrom, carriersFrom);
    }

    /** A copy with another bank lookup. */
    public SimEnv withBanks(Function<Nest, NestBank> banks)
    {
        // Only the bank lookup changes. The dissolve callback stays as it was, so it may still
        // refer to the overworld captured in of().
        return new SimEnv(gameTime, dayTime, growthSpeed, workSpeed, populationMultiplier,
                maxResidents, griefing, peaceful, roles, coldRecruits, graveyard, keeper,
                bruteMinDay, screamerMinDay, maxMineSegments, difficulty, diamonds,
                banks, dissolve, collectorsFrom, carriersFrom);
    }
}
