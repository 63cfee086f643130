/*
 * Gathers the larder, hunting, stew and infirmary settings into one immutable record that get()
 * builds from SZConfig. The record has no copy methods, so changed configuration is seen only by
 * fetching a new snapshot.
 */
package com.zenrovel.nest.forge;

import com.zenrovel.SZConfig;

import java.util.Collection;
import java.util.List;

/**
 * Snapshot of the larder configuration, read fresh from {@link SZConfig} on each {@link #get()}.
 */
public record LarderSettings(boolean enabled,
                             int huntRadius,
                             boolean hookAnimals,
                             int paperHunt,
                             int meals,
                             float healPerMeal,
                             int returnDays,
                             boolean stew,
                             List<String> stewEffects,
                             double stewSpeed,
                             boolean leather,
                             boolean infirmary,
                             float cotHeal) {

    public static LarderSettings get() {
        // List.copyOf makes an unmodifiable copy of the stew effects and throws if the configured
        // list contains null. healPerMeal is narrowed to float, and leather takes fixes184.
        return new LarderSettings(
                SZConfig.larderEnabled(),
                SZConfig.larderHuntRadius(),
                SZConfig.larderHookAnimals(),
                SZConfig.larderPaperHunt(),
                SZConfig.larderMeals(),
                SZConfig.LARDER_HEAL_PER_MEAL.get().floatValue(),
                SZConfig.LARDER_RETURN_DAYS.get(),
                SZConfig.larderStew(),
                List.copyOf((Collection) SZConfig.LARDER_STEW_EFFECTS.get()),
                SZConfig.larderStewSpeed(),
                SZConfig.fixes184(),
                SZConfig.farmInfirmary(),
                SZConfig.infirmaryHeal());
    }
}
