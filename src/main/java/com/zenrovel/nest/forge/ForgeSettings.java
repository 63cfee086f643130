/*
 * Bundles the forge, supply, warrior and worker settings into one immutable record so that a
 * caller can read the whole configuration once and pass it along. get() builds a new snapshot from
 * SZConfig on every call. Each with… method returns a copy with a few components replaced and
 * leaves the receiver as it was, so per-nest adjustments can be layered on one shared snapshot.
 */
package com.zenrovel.nest.forge;

import com.zenrovel.SZConfig;

/**
 * Snapshot of the forge configuration, read fresh from {@link SZConfig} on each {@link #get()}.
 */
public record ForgeSettings(boolean enabled, String maxTier, int piecesPerDay,
                            int anvilBonus, int smeltPerDay, int rackSize,
                            int diamondEveryDays, int maxDiamondPieces,
                            float dropChance, boolean armour, boolean tools,
                            boolean stations, boolean fromTreasury,
                            int shieldStock, int smithReturnDays, int rebuildDays,
                            boolean alarmBell, int workers, int paperOre,
                            int minMiners, boolean dressAll, boolean warriors,
                            int shieldShare) {

    /**
     * minMiners comes from minesMinMiners only when nestMaxMineSegments is above zero and is 0
     * otherwise. dressAll takes fixes184 and shieldShare takes warriorShieldShare. The arguments
     * must follow the record's component order exactly, because many neighbouring components share
     * a type and a swapped pair would still compile.
     */
    public static ForgeSettings get() {
        return new ForgeSettings(
                SZConfig.forgeEnabled(), SZConfig.forgeMaxTier(),
                SZConfig.forgePiecesPerDay(), SZConfig.FORGE_ANVIL_BONUS.get(),
                SZConfig.forgeSmeltPerDay(), SZConfig.forgeRackSize(),
                SZConfig.forgeDiamondEveryDays(), SZConfig.forgeMaxDiamondPieces(),
                SZConfig.forgeDropChance(), SZConfig.forgeArmour(),
                SZConfig.forgeTools(), SZConfig.forgeStations(),
                SZConfig.forgeFromTreasury(), SZConfig.FORGE_SHIELD_STOCK.get(),
                SZConfig.FORGE_SMITH_RETURN_DAYS.get(), SZConfig.FORGE_REBUILD_DAYS.get(),
                SZConfig.forgeAlarmBell(), SZConfig.NEST_WORKERS.get(),
                SZConfig.forgePaperOre(),
                SZConfig.nestMaxMineSegments() > 0 ? SZConfig.minesMinMiners() : 0,
                SZConfig.fixes184(), SZConfig.warriors(), SZConfig.warriorShieldShare());
    }

    /**
     * Replaces tools and workers together and copies every other component, so both values must be
     * passed even when only one of them changes.
     */
    public ForgeSettings withTools(boolean tools, int workers) {
        return new ForgeSettings(enabled, maxTier, piecesPerDay, anvilBonus,
                smeltPerDay, rackSize, diamondEveryDays, maxDiamondPieces,
                dropChance, armour, tools, stations, fromTreasury, shieldStock,
                smithReturnDays, rebuildDays, alarmBell, workers, paperOre,
                minMiners, dressAll, warriors, shieldShare);
    }

    /**
     * Returns a copy with only warriors and shieldShare replaced.
     */
    public ForgeSettings withWarriors(boolean warriors, int shieldShare) {
        return new ForgeSettings(enabled, maxTier, piecesPerDay, anvilBonus,
                smeltPerDay, rackSize, diamondEveryDays, maxDiamondPieces,
                dropChance, armour, tools, stations, fromTreasury, shieldStock,
                smithReturnDays, rebuildDays, alarmBell, workers, paperOre,
                minMiners, dressAll, warriors, shieldShare);
    }

    /** Adds extra pieces to the daily quota; a non-positive amount returns this unchanged. */
    public ForgeSettings withExtraPieces(int extra) {
        // For example, piecesPerDay 3 with extra 2 gives a copy whose piecesPerDay is 5. With
        // extra 0 or -2 the same instance is returned and no copy is made.
        return extra <= 0
                ? this
                : new ForgeSettings(enabled, maxTier, piecesPerDay + extra,
                anvilBonus, smeltPerDay, rackSize, diamondEveryDays,
                maxDiamondPieces, dropChance, armour, tools, stations,
                fromTreasury, shieldStock, smithReturnDays, rebuildDays,
                alarmBell, workers, paperOre, minMiners, dressAll, warriors,
                shieldShare);
    }

    /**
     * Replaces the three supply components. minMiners is used as given here, without the
     * mine-segment check that get() applies.
     */
    public ForgeSettings withSupply(int paperOre, int minMiners, boolean dressAll) {
        return new ForgeSettings(enabled, maxTier, piecesPerDay, anvilBonus,
                smeltPerDay, rackSize, diamondEveryDays, maxDiamondPieces,
                dropChance, armour, tools, stations, fromTreasury, shieldStock,
                smithReturnDays, rebuildDays, alarmBell, workers, paperOre,
                minMiners, dressAll, warriors, shieldShare);
    }
}
