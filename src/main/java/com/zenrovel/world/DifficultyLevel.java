package com.zenrovel.world;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The easy/normal/hard switch, read from the config. Scales size budgets,
 * caps, the strength-tier dice, the mutant's first moon and pack counts.
 */
public enum DifficultyLevel {
  /**
   * Order of values: sizeFactor, capFactor, specials, mutantMoons, packFactor.
   */
  EASY("easy", 0.7, 0.75, -1, 1, 0.5),
  NORMAL("normal", 1.0, 1.0, 0, 0, 1.0),
  HARD("hard", 1.3, 1.25, 1, -1, 1.5);

  public final String id;
  /** Multiplier for size budgets. */
  public final double sizeFactor;
  /** Multiplier for caps. */
  public final double capFactor;
  /** Shift for the strength-tier dice. */
  public final int specials;
  /** Shift for the mutant's first moon. */
  public final int mutantMoons;
  /** Stretch on the part of a pack count above one. Normal is identity. */
  public final double packFactor;

  /** Ceiling on the stretched pack count. */
  public static final double PACKS_MAX = 5.0;

  /** Unit tests only: a pinned level that bypasses the config. */
  @Nullable
  public static DifficultyLevel testLevel = null;
  /**
   * Unit tests only: {@link #store} records its pick in {@link #testStored}
   * instead of writing the config.
   */
  public static boolean testStore = false;
  @Nullable
  public static DifficultyLevel testStored = null;

  /**
   * Warns once per run about a bad config word, so a wrong value does not flood the log.
   */
  private static volatile boolean warned = false;

  DifficultyLevel(String id, double size, double cap, int specials, int mutantMoons, double packs) {
    this.id = id;
    this.sizeFactor = size;
    this.capFactor = cap;
    this.specials = specials;
    this.mutantMoons = mutantMoons;
    this.packFactor = packs;
  }

  /** Translation key for the level's name. */
  public String nameKey() {
    return "zenrovel.level." + id;
  }

  /** The level in force right now: the pinned test level, else the config's. */
  public static DifficultyLevel now() {
    return testLevel != null ? testLevel : of(SZConfig.difficultyLevel());
  }

  /** The level for a config word, normal for anything unknown. */
  public static DifficultyLevel of(@Nullable String word) {
    DifficultyLevel level = parse(word);
    if (level == null) {
      if (!warned) {
        warned = true;
        ZenroVel.LOGGER.warn(
            "Smart Zombies: general.difficultyLevel '{}' is not easy, normal or hard: normal is used", word);
      }
      return NORMAL;
    }
    return level;
  }

  /** The level behind a config word, null for anything unknown. */
  @Nullable
  public static DifficultyLevel parse(@Nullable String word) {
    if (word == null) return null;
    // Matching ignores case and surrounding spaces, so " Hard " picks HARD.
    String w = word.trim().toLowerCase(Locale.ROOT);
    for (DifficultyLevel level : values()) {
      if (level.id.equals(w)) return level;
    }
    return null;
  }

  /** Store a pick in the config. */
  public static void store(DifficultyLevel level) {
    if (testStore) {
      testStored = level;
      // Also pins the level so that now() reflects the stored pick in the same test.
      testLevel = level;
      return;
    }
    SZConfig.DIFFICULTY_LEVEL.set(level.id);
    // Saves straight away so the pick is written to the config file.
    SZConfig.DIFFICULTY_LEVEL.save();
  }

  /** Unit tests only: restore the production paths after a store test. */
  public static void reset() {
    testLevel = null;
    testStore = false;
    testStored = null;
  }

  /** Scale a size budget to the level; a positive budget never drops below 1. */
  public int size(int n) {
    return scaled(n, sizeFactor);
  }

  /** As {@link #size(int)}, but growth stops at {@code max}, or at {@code n} if that is higher. */
  public int size(int n, int max) {
    // Example: with HARD and size(10, 12), scaling gives 13 and the limit is 12, so the result is
    // 12; if n is 15, the result stays 15.
    return this == NORMAL ? n : Math.min(Math.max(n, max), size(n));
  }

  /** Scale a spawn cap to the level; a positive cap never drops below 1. */
  public int cap(int n) {
    return scaled(n, capFactor);
  }

  /** As {@link #cap(int)}, but growth stops at {@code max}, or at {@code n} if that is higher. */
  public int cap(int n, int max) {
    return this == NORMAL ? n : Math.min(Math.max(n, max), cap(n));
  }

  /** The mutant's first moon at the level, never below one. */
  public int mutantMoon(int first) {
    return this == NORMAL ? first : Math.max(1, first + mutantMoons);
  }

  /**
   * The pack count at the level: normal and counts up to 1 pass unchanged;
   * otherwise the part above one is stretched by {@link #packFactor}, capped
   * at {@link #PACKS_MAX}.
   */
  public double packs(double m) {
    // Example: with HARD and m = 3, the result is 1 + 2 * 1.5 = 4; with m = 4, it would be 5.5, so
    // it is capped at 5.
    return this == NORMAL || m <= 1.0 ? m : Math.min(PACKS_MAX, 1 + (m - 1) * packFactor);
  }

  /** The strength-tier shift at the level; a raising shift skips the first wave. */
  public int specialShift(int wave) {
    // On waves 1 and below only an upward shift is dropped; EASY's -1 still applies.
    return specials > 0 && wave <= 1 ? 0 : specials;
  }

  private int scaled(int n, double f) {
    if (n <= 0 || this == NORMAL) return n;
    // The 1e-9 guards against a product that falls just under .5 because of floating-point error.
    // Example: 3 * 0.7 = 2.1 rounds to 2; 1 * 0.7 rounds to 1.
    return Math.max(1, (int) Math.round(n * f + 1e-9));
  }
}
