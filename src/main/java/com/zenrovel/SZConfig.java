/*
 * Declares the mod's common settings as ForgeConfigSpec values, brings older config files up to
 * date, and hands every value out through static getters. The static block builds one spec table
 * by table, from general through internal, and stores each key's handle in a field. Getters read
 * that handle on every call. Most of them first check a public test* field: a non-null Boolean or
 * a non-negative number takes the place of the config value. Many getters turn seconds into ticks
 * by multiplying by 20. onConfigLoading passes the freshly corrected common file to migrate, which
 * rewrites stale shipped defaults and stamps internal.configVersion before the file is saved.
 */
package com.zenrovel;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.zenrovel.merc.MercKind;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.secret.StudySurveyor;
import com.zenrovel.nest.village.Pens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Общие параметры мода: зомби и их повадки, Кровавая луна, гнёзда и набеги, оборона базы,
 * снаряжение охотников и наёмники. Хранятся в config/zenrovel-common.toml.
 */
public final class SZConfig {

    /**
     * The version written into internal.configVersion. A file with a lower number is migrated
     * once when it loads, see {@link #migrate(Config, List)}.
     */
    public static final int CONFIG_VERSION_NOW = 11;

    /**
     * The spec is built once in the static block below, so every value field is set before it can
     * be read; a value read before the common config file loads throws.
     */
    public static final ForgeConfigSpec SPEC;

    // Общее
    public static final ForgeConfigSpec.ConfigValue<String> DIFFICULTY_LEVEL;

    // Зомби
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> SMART_MOBS;
    /**
     * None of the public handles in this group has a getter in this class, so any reader takes
     * them straight from the field. SMART_MOBS and PORTAL_GUARD are private and leave only through
     * isSmartMob and portalGuard, which add the test switches.
     */
    public static final ForgeConfigSpec.BooleanValue HEARING;
    public static final ForgeConfigSpec.DoubleValue HEARING_RANGE;
    public static final ForgeConfigSpec.BooleanValue LOUD_SOUNDS;
    public static final ForgeConfigSpec.BooleanValue MEMORY;
    /**
     * INTEREST_SECONDS and SEARCH_SECONDS hold whole seconds from 1 to 600. They leave this class
     * unconverted, because no getter here applies the *20 step that the tick getters further down
     * use.
     */
    public static final ForgeConfigSpec.IntValue INTEREST_SECONDS;
    public static final ForgeConfigSpec.IntValue SEARCH_SECONDS;
    public static final ForgeConfigSpec.BooleanValue FLANKING;
    public static final ForgeConfigSpec.BooleanValue EATING;
    /**
     * EAT_HEARTS and EAT_SECONDS are doubles. EAT_HEARTS may be 0.0, so a reader that scales or
     * divides by it has to allow for zero.
     */
    public static final ForgeConfigSpec.DoubleValue EAT_HEARTS;
    public static final ForgeConfigSpec.DoubleValue EAT_SECONDS;
    public static final ForgeConfigSpec.BooleanValue SCAVENGING;
    public static final ForgeConfigSpec.BooleanValue BURROWING;
    /**
     * Private because portalGuard() is its only reader, and that getter lets testPortalGuard
     * override it in either direction.
     */
    private static final ForgeConfigSpec.BooleanValue PORTAL_GUARD;

    // Орда
    public static final ForgeConfigSpec.BooleanValue HORDE;
    /**
     * Both radii are doubles in blocks from 0 to 128, and the cooldown is whole seconds from 0 to
     * 3600. The horde has no getters here, so turning the cooldown into ticks is left to the
     * reader.
     */
    public static final ForgeConfigSpec.DoubleValue HORDE_RADIUS;
    public static final ForgeConfigSpec.IntValue HORDE_COOLDOWN;
    public static final ForgeConfigSpec.DoubleValue HELP_RADIUS;

    // Осада
    private static final ForgeConfigSpec.BooleanValue SIEGE_ONLY_PLAYERS;
    /**
     * The private siege switches are read through siegeOnlyPlayers, breaking, breakBlockEntities,
     * bridgeLava and climbLadders, each of which checks a test field. Of the public siege handles
     * only DROP_BLOCKS has a getter here.
     */
    public static final ForgeConfigSpec.BooleanValue SIEGE_WHEN_INVESTIGATING;
    public static final ForgeConfigSpec.BooleanValue SPAWNER_ZOMBIES_SIEGE;
    private static final ForgeConfigSpec.BooleanValue BREAKING;
    private static final ForgeConfigSpec.BooleanValue BREAK_BLOCK_ENTITIES;
    public static final ForgeConfigSpec.BooleanValue DROP_BLOCKS;
    public static final ForgeConfigSpec.DoubleValue BREAK_SPEED;
    public static final ForgeConfigSpec.DoubleValue MAX_HARDNESS;
    public static final ForgeConfigSpec.BooleanValue TUNNELING;
    public static final ForgeConfigSpec.BooleanValue DIG_DOWN;
    public static final ForgeConfigSpec.BooleanValue PILLARS;
    public static final ForgeConfigSpec.BooleanValue BRIDGES;
    /**
     * MAX_BUILD_BLOCKS limits one build to 0–256 blocks. It is a separate key from the
     * per-difficulty scaffold stocks under roles, which stop at 64.
     */
    public static final ForgeConfigSpec.IntValue MAX_BUILD_BLOCKS;
    private static final ForgeConfigSpec.BooleanValue BRIDGE_LAVA;
    private static final ForgeConfigSpec.BooleanValue CLIMB_LADDERS;
    /**
     * SCAFFOLD_LIFETIME is in seconds and 0 is a legal value. No getter converts it here; the
     * default 60 would be 1200 ticks at 20 per second.
     */
    public static final ForgeConfigSpec.IntValue SCAFFOLD_LIFETIME;

    // Роли
    private static final ForgeConfigSpec.BooleanValue ROLES;
    /**
     * The three SPECIALISTS_* handles per difficulty are whole percents. SPECIALISTS_PER_DAY and
     * SPECIALISTS_MAX_BONUS are percentage points held as doubles. This class only stores them;
     * combining them by difficulty and world day is left to the reader.
     */
    public static final ForgeConfigSpec.IntValue SPECIALISTS_EASY;
    public static final ForgeConfigSpec.IntValue SPECIALISTS_NORMAL;
    public static final ForgeConfigSpec.IntValue SPECIALISTS_HARD;
    public static final ForgeConfigSpec.DoubleValue SPECIALISTS_PER_DAY;
    public static final ForgeConfigSpec.DoubleValue SPECIALISTS_MAX_BONUS;
    /**
     * There is one scaffold stock per difficulty, each 0 to 64. No getter here takes a Difficulty
     * for them, so the reader picks which one applies.
     */
    public static final ForgeConfigSpec.IntValue BUILDER_BLOCKS_EASY;
    public static final ForgeConfigSpec.IntValue BUILDER_BLOCKS_NORMAL;
    public static final ForgeConfigSpec.IntValue BUILDER_BLOCKS_HARD;
    public static final ForgeConfigSpec.BooleanValue DIAMOND_TOOLS;
    /**
     * Unlike the specialist percents, these two are fractions from 0.0 to 1.0: the default 0.085
     * is an 8.5 percent chance.
     */
    public static final ForgeConfigSpec.DoubleValue TOOL_DROP_CHANCE;
    public static final ForgeConfigSpec.DoubleValue DIAMOND_DROP_CHANCE;

    // Кровавая луна
    public static final ForgeConfigSpec.BooleanValue BLOOD_MOON_ENABLED;
    /**
     * BLOOD_MOON_ENABLED, FIRST_DAY and INTERVAL have no getters here. INTERVAL is bounded to 1
     * and above by the spec itself.
     */
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_FIRST_DAY;
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_INTERVAL;
    private static final ForgeConfigSpec.BooleanValue BLOOD_MOON_GUARD;
    /**
     * MAX_ZOMBIES is a per-player cap from 1 to 500 with no getter in this class.
     */
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_MAX_ZOMBIES;
    /**
     * The three wave-count handles are private. bloodMoonWaves adds a test override, while
     * bloodMoonWavesGrowth and bloodMoonMaxWaves pass the stored numbers through untouched.
     */
    private static final ForgeConfigSpec.IntValue BLOOD_MOON_WAVES;
    private static final ForgeConfigSpec.IntValue BLOOD_MOON_WAVES_GROWTH;
    private static final ForgeConfigSpec.IntValue BLOOD_MOON_MAX_WAVES;
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_WAVE_SECONDS;
    /**
     * WAIT_ALIVE_SHARE and the other moon shares are fractions from 0.0 to 1.0. Their getters let
     * a non-negative test double replace them.
     */
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_WAIT_ALIVE_SHARE;
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_LONGEST_WAVE_SECONDS;
    /**
     * TRICKLE counts zombies and TRICKLE_SECONDS is the gap between groups. Both are private, and
     * the gap leaves this class in ticks through bloodMoonTrickleTicks.
     */
    private static final ForgeConfigSpec.IntValue BLOOD_MOON_TRICKLE;
    private static final ForgeConfigSpec.IntValue BLOOD_MOON_TRICKLE_SECONDS;
    /**
     * FIRST_STRENGTH, RAMP_MOONS, GROWTH_CAP and SPECIAL_SHARE are public, yet each also has a
     * test-aware getter below. Reading the field directly skips the test override.
     */
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_FIRST_STRENGTH;
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_RAMP_MOONS;
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_GROWTH_CAP;
    public static final ForgeConfigSpec.IntValue BLOOD_MOON_SPECIAL_SHARE;
    public static final ForgeConfigSpec.BooleanValue BLOOD_MOON_SMOOTH_SPECIALS;
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_EXTRA_PLAYER_SHARE;
    /**
     * SPAWN_MIN and SPAWN_MAX are each checked only against their own range (0–256 and 1–256). The
     * spec itself does not keep the minimum below the maximum.
     */
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_SPAWN_MIN;
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_SPAWN_MAX;
    public static final ForgeConfigSpec.BooleanValue BLOOD_MOON_NO_SLEEP;
    public static final ForgeConfigSpec.BooleanValue BLOOD_MOON_ATMOSPHERE;
    /**
     * XP is a multiplier up to 100 and LOOT a chance from 0.0 to 1.0. Neither has a getter here.
     */
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_XP;
    public static final ForgeConfigSpec.DoubleValue BLOOD_MOON_LOOT;

    // Мир
    private static final ForgeConfigSpec.BooleanValue WORLD_PACKS;
    /**
     * WORLD_PACKS is private and reached through packsOn. The multiplier, pack sizes and day
     * limits are public and also have getters; only the multiplier takes a test override.
     */
    public static final ForgeConfigSpec.DoubleValue WORLD_ZOMBIE_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue WORLD_PACK_MIN;
    public static final ForgeConfigSpec.IntValue WORLD_PACK_MAX;
    public static final ForgeConfigSpec.IntValue WORLD_MAX_PACK_ZOMBIES;
    public static final ForgeConfigSpec.IntValue WORLD_PACKS_FIRST_DAY;
    public static final ForgeConfigSpec.BooleanValue WORLD_PACKS_ON_BLOOD_MOON;

    // Из-под земли
    public static final ForgeConfigSpec.BooleanValue EMERGE_ENABLED;
    /**
     * The packs switch is read on its own by emergePacksOn. Switching EMERGE_ENABLED off leaves it
     * as it is.
     */
    public static final ForgeConfigSpec.BooleanValue EMERGE_PACKS;

    // Лучник
    public static final ForgeConfigSpec.IntValue ARCHER_WEIGHT;
    /**
     * All archer handles are public, and every one except ARCHER_WEIGHT has a getter below. Only
     * the in-waves switch and the pack day take test overrides.
     */
    public static final ForgeConfigSpec.IntValue ARCHER_FIRST_DAY;
    public static final ForgeConfigSpec.IntValue ARCHER_RANGE;
    /**
     * Stored in seconds as a double. archerCooldownTicks rounds it to ticks and then scales it by
     * difficulty.
     */
    public static final ForgeConfigSpec.DoubleValue ARCHER_COOLDOWN;
    public static final ForgeConfigSpec.DoubleValue ARCHER_ARROW_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue ARCHER_IN_BLOOD_MOON;
    public static final ForgeConfigSpec.DoubleValue ARCHER_WAVE_SHARE;
    public static final ForgeConfigSpec.IntValue ARCHER_WAVE_MIN;
    public static final ForgeConfigSpec.DoubleValue ARCHER_PACK_SHARE;
    /**
     * -1 lies inside this key's range, so the test override that falls back to it uses -2 as its
     * unset mark.
     */
    public static final ForgeConfigSpec.IntValue ARCHER_PACK_DAY;

    // Громила
    public static final ForgeConfigSpec.IntValue BRUTE_WEIGHT;
    /**
     * Nothing in this class reads the brute's handles. The ram figures are doubles, the cooldown
     * and stun are whole seconds, and BRUTE_THROWS is a count up to 16.
     */
    public static final ForgeConfigSpec.IntValue BRUTE_MIN_DAY;
    public static final ForgeConfigSpec.DoubleValue BRUTE_RAM_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue BRUTE_RAM_MAX_HARDNESS;
    public static final ForgeConfigSpec.IntValue BRUTE_RAM_COOLDOWN;
    public static final ForgeConfigSpec.IntValue BRUTE_STUN_SECONDS;
    public static final ForgeConfigSpec.IntValue BRUTE_THROWS;

    // Грабитель
    public static final ForgeConfigSpec.IntValue GRIEFER_WEIGHT;
    public static final ForgeConfigSpec.IntValue GRIEFER_MIN_DAY;
    public static final ForgeConfigSpec.BooleanValue GRIEFER_RAIDS;
    public static final ForgeConfigSpec.IntValue GRIEFER_RADIUS;
    /**
     * The only private griefer handle. grieferBreaksChests lets testGrieferBreaksChests replace
     * it.
     */
    private static final ForgeConfigSpec.BooleanValue GRIEFER_BREAKS_CHESTS;
    /**
     * BREAK_SECONDS is a double with a 0.1 floor and no getter, so turning it into ticks is left
     * to the reader.
     */
    public static final ForgeConfigSpec.DoubleValue GRIEFER_BREAK_SECONDS;
    public static final ForgeConfigSpec.IntValue GRIEFER_CALL_RADIUS;
    public static final ForgeConfigSpec.BooleanValue GRIEFER_SMOKE_BOMBS;
    public static final ForgeConfigSpec.BooleanValue GRIEFER_SMOKE_MESSAGE;
    public static final ForgeConfigSpec.BooleanValue GRIEFER_FIRE_BOTTLES;

    // Мясник
    public static final ForgeConfigSpec.IntValue BUTCHER_WEIGHT;
    public static final ForgeConfigSpec.IntValue BUTCHER_MIN_DAY;
    public static final ForgeConfigSpec.BooleanValue BUTCHER_HUNTS;
    public static final ForgeConfigSpec.DoubleValue BUTCHER_RADIUS;
    public static final ForgeConfigSpec.IntValue BUTCHER_MAX_MEAT;
    public static final ForgeConfigSpec.IntValue BUTCHER_FEED_RADIUS;
    /**
     * BUTCHER_HOOK, STUN_CHANCE and DAY_WORK are private behind test-aware getters. The chance's
     * test override is a boxed Double, so null rather than -1 marks it unset.
     */
    private static final ForgeConfigSpec.BooleanValue BUTCHER_HOOK;
    public static final ForgeConfigSpec.DoubleValue BUTCHER_HOOK_RANGE;
    public static final ForgeConfigSpec.DoubleValue BUTCHER_HOOK_COOLDOWN;
    /**
     * A fraction from 0.0 to 1.0. STUN_SECONDS below, by contrast, is a duration in seconds that
     * has no getter.
     */
    private static final ForgeConfigSpec.DoubleValue BUTCHER_STUN_CHANCE;
    public static final ForgeConfigSpec.DoubleValue BUTCHER_STUN_SECONDS;
    private static final ForgeConfigSpec.BooleanValue BUTCHER_DAY_WORK;

    // Толстяк
    public static final ForgeConfigSpec.IntValue BLOATER_WEIGHT;
    /**
     * The bloater handles are public with no getters here. MIN_BABIES and MAX_BABIES share the
     * range 0–16 and are not compared with each other by the spec.
     */
    public static final ForgeConfigSpec.IntValue BLOATER_MIN_DAY;
    /**
     * PROJECTILE_DAMAGE is a factor on projectile hits and may go up to 10.0, so the spec allows
     * values above 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue BLOATER_PROJECTILE_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue BLOATER_SHIELDS;
    public static final ForgeConfigSpec.BooleanValue BLOATER_POISON_CLOUD;
    public static final ForgeConfigSpec.IntValue BLOATER_MIN_BABIES;
    public static final ForgeConfigSpec.IntValue BLOATER_MAX_BABIES;

    // Крикун
    public static final ForgeConfigSpec.IntValue SCREAMER_WEIGHT;
    /**
     * The screamer handles are public with no getters here. The two radii are doubles in blocks;
     * the rage and cooldown are whole seconds.
     */
    public static final ForgeConfigSpec.IntValue SCREAMER_MIN_DAY;
    public static final ForgeConfigSpec.BooleanValue SCREAMER_SCREAMS;
    public static final ForgeConfigSpec.DoubleValue SCREAMER_CALL_RADIUS;
    public static final ForgeConfigSpec.DoubleValue SCREAMER_RAGE_RADIUS;
    public static final ForgeConfigSpec.IntValue SCREAMER_RAGE_SECONDS;
    public static final ForgeConfigSpec.IntValue SCREAMER_COOLDOWN;
    public static final ForgeConfigSpec.BooleanValue SCREAMER_MESSAGE;

    // Мародёр
    public static final ForgeConfigSpec.IntValue MARAUDER_WEIGHT;
    public static final ForgeConfigSpec.IntValue MARAUDER_MIN_DAY;
    public static final ForgeConfigSpec.BooleanValue MARAUDER_STEALS;
    public static final ForgeConfigSpec.IntValue MARAUDER_RADIUS;
    public static final ForgeConfigSpec.DoubleValue MARAUDER_RIP_SECONDS;
    /**
     * The bell, village-bell and table switches and the anvil slowdown are private. Each getter
     * below lets its own test field stand in.
     */
    private static final ForgeConfigSpec.BooleanValue MARAUDER_STEALS_BELLS;
    private static final ForgeConfigSpec.BooleanValue MARAUDER_STEALS_VILLAGE_BELLS;
    private static final ForgeConfigSpec.BooleanValue MARAUDER_STEALS_TABLES;
    /**
     * Range 0.0 to 0.95. marauderAnvilSlowdown lets a non-negative test double replace it, and
     * that test value is not held to this range.
     */
    private static final ForgeConfigSpec.DoubleValue MARAUDER_ANVIL_SLOWDOWN;
    public static final ForgeConfigSpec.BooleanValue MARAUDER_LIGHTS_OUT;

    // Сапёр
    public static final ForgeConfigSpec.IntValue SAPPER_WEIGHT;
    /**
     * The sapper handles are public with no getters. POWER and DEATH_POWER are explosion strengths
     * from 0.0 to 10.0.
     */
    public static final ForgeConfigSpec.IntValue SAPPER_MIN_DAY;
    public static final ForgeConfigSpec.DoubleValue SAPPER_POWER;
    public static final ForgeConfigSpec.BooleanValue SAPPER_BREACHES;
    public static final ForgeConfigSpec.BooleanValue SAPPER_DEATH_EXPLOSION;
    public static final ForgeConfigSpec.DoubleValue SAPPER_DEATH_POWER;

    // Плевун
    public static final ForgeConfigSpec.IntValue SPITTER_WEIGHT;
    /**
     * The spitter handles are public with no getters here. The cooldown is a double in seconds
     * with a 0.1 floor.
     */
    public static final ForgeConfigSpec.IntValue SPITTER_MIN_DAY;
    public static final ForgeConfigSpec.DoubleValue SPITTER_COOLDOWN;
    public static final ForgeConfigSpec.BooleanValue SPITTER_EATS_ARMOR;
    public static final ForgeConfigSpec.BooleanValue SPITTER_CORRODES_BLOCKS;

    // Зомби с газетой
    public static final ForgeConfigSpec.IntValue NEWSPAPER_WEIGHT;
    /**
     * The day, paper health, rage speed and page counts are private with plain getters. Only the
     * in-waves switch and the pack chance, both public, have test overrides.
     */
    private static final ForgeConfigSpec.IntValue NEWSPAPER_FIRST_DAY;
    private static final ForgeConfigSpec.DoubleValue NEWSPAPER_PAPER_HEALTH;
    private static final ForgeConfigSpec.DoubleValue NEWSPAPER_RAGE_SPEED;
    public static final ForgeConfigSpec.BooleanValue NEWSPAPER_IN_BLOOD_MOON;
    public static final ForgeConfigSpec.IntValue NEWSPAPER_FIRST_WAVE;
    public static final ForgeConfigSpec.DoubleValue NEWSPAPER_PACK_CHANCE;
    /**
     * MIN_PAGES and MAX_PAGES each range from 0 to 64 and are handed out separately by
     * newspaperMinPages and newspaperMaxPages.
     */
    private static final ForgeConfigSpec.IntValue NEWSPAPER_MIN_PAGES;
    private static final ForgeConfigSpec.IntValue NEWSPAPER_MAX_PAGES;

    // Знахарь
    public static final ForgeConfigSpec.BooleanValue WITCH_DOCTOR_ENABLED;
    /**
     * Every witch doctor handle has a getter below. The enabled switch is combined with
     * test199Off, and the potion, body and rest durations leave in ticks.
     */
    public static final ForgeConfigSpec.IntValue WITCH_DOCTOR_FIRST_WAVE;
    /**
     * RAID_STAGE ranges from 1 to 4, like the other stage keys of this spec such as
     * raids.minStage.
     */
    public static final ForgeConfigSpec.IntValue WITCH_DOCTOR_RAID_STAGE;
    public static final ForgeConfigSpec.DoubleValue WITCH_DOCTOR_HEALTH;
    private static final ForgeConfigSpec.IntValue WITCH_DOCTOR_POTION_SECONDS;
    public static final ForgeConfigSpec.IntValue WITCH_DOCTOR_RAISE_MAX;
    public static final ForgeConfigSpec.IntValue WITCH_DOCTOR_RAISE_RANGE;
    public static final ForgeConfigSpec.IntValue WITCH_DOCTOR_BODY_SECONDS;
    public static final ForgeConfigSpec.IntValue WITCH_DOCTOR_REST_SECONDS;

    // Гнилые волки
    public static final ForgeConfigSpec.BooleanValue WOLVES_ENABLED;
    /**
     * WOLVES_ENABLED has two readers, wolvesOn and wolvesCome, and only the second also answers to
     * test199Off.
     */
    public static final ForgeConfigSpec.BooleanValue WOLVES_KENNEL;
    public static final ForgeConfigSpec.IntValue WOLVES_KENNEL_SIZE;
    public static final ForgeConfigSpec.IntValue WOLVES_BREED_NIGHTS;
    public static final ForgeConfigSpec.DoubleValue WOLVES_HEALTH;
    public static final ForgeConfigSpec.IntValue WOLVES_SNIFF_RANGE;
    public static final ForgeConfigSpec.IntValue WOLVES_RAID_STAGE;
    /**
     * RAID_MIN and RAID_MAX each range from 0 to 16 and are returned unchanged by their getters.
     */
    public static final ForgeConfigSpec.IntValue WOLVES_RAID_MIN;
    public static final ForgeConfigSpec.IntValue WOLVES_RAID_MAX;
    public static final ForgeConfigSpec.IntValue WOLVES_WAVE_FIRST;
    public static final ForgeConfigSpec.IntValue WOLVES_WAVE_PER_PLAYER;

    // Миномёт зомби
    public static final ForgeConfigSpec.BooleanValue ZOMBIE_MORTAR_ENABLED;
    /**
     * The zombie mortar handles are public and each has a getter. Only the enabled switch has a
     * test override, and the firing gaps, the warning and the fire patch leave in ticks.
     */
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_MIN_STAGE;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_AFTER_WALL_FAILS;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_IRON_COST;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_SHELLS;
    public static final ForgeConfigSpec.DoubleValue ZOMBIE_MORTAR_HEALTH;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_STAND_MIN;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_STAND_MAX;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_FIRE_MIN;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_FIRE_MAX;
    public static final ForgeConfigSpec.DoubleValue ZOMBIE_MORTAR_WARN;
    public static final ForgeConfigSpec.DoubleValue ZOMBIE_MORTAR_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue ZOMBIE_MORTAR_RADIUS;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_FIRE_PATCH;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_DROP_IRON;
    public static final ForgeConfigSpec.IntValue ZOMBIE_MORTAR_DROP_PLANKS;

    // Водонос
    private static final ForgeConfigSpec.BooleanValue WATER_ENABLED;
    /**
     * Most carrier settings are private and reached through getters with test overrides. Several
     * public ones, such as WATER_PER_WAVE, also have test-aware getters, so a reader that goes
     * through the field skips the override.
     */
    private static final ForgeConfigSpec.BooleanValue WATER_ON_BLOOD_MOON;
    private static final ForgeConfigSpec.IntValue WATER_FIRST_WAVE;
    public static final ForgeConfigSpec.IntValue WATER_PER_WAVE;
    public static final ForgeConfigSpec.IntValue WATER_MAX_PER_PLAYER;
    public static final ForgeConfigSpec.BooleanValue WATER_PER_BASE;
    private static final ForgeConfigSpec.BooleanValue WATER_IN_RAIDS;
    public static final ForgeConfigSpec.IntValue WATER_NEST_CARRIERS;
    private static final ForgeConfigSpec.IntValue WATER_LAVA_CELLS;
    private static final ForgeConfigSpec.BooleanValue WATER_LEARN_FROM_DEATHS;
    private static final ForgeConfigSpec.IntValue WATER_DEATHS_TO_LEARN;
    /**
     * REMEMBER_DAYS allows 0. waterRememberDays lets a non-negative test value replace it.
     */
    private static final ForgeConfigSpec.IntValue WATER_REMEMBER_DAYS;
    private static final ForgeConfigSpec.IntValue WATER_SPLASHES;
    private static final ForgeConfigSpec.IntValue WATER_REFILL_RADIUS;
    public static final ForgeConfigSpec.DoubleValue WATER_REFILL_SECONDS;
    private static final ForgeConfigSpec.DoubleValue WATER_RAIN_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WATER_REACH;
    public static final ForgeConfigSpec.IntValue WATER_SPLASH_WIDTH;
    private static final ForgeConfigSpec.BooleanValue WATER_DOUSES_FIRE;
    private static final ForgeConfigSpec.IntValue WATER_HIGH_REACH;
    private static final ForgeConfigSpec.BooleanValue WATER_THROW_BUCKET;
    private static final ForgeConfigSpec.BooleanValue WATER_BRUTE_THROW;
    private static final ForgeConfigSpec.IntValue WATER_THROW_COOLDOWN;
    public static final ForgeConfigSpec.BooleanValue WATER_BURST_WHEN_SHOT;
    public static final ForgeConfigSpec.IntValue WATER_BURST_RADIUS;

    // Мутант
    private static final ForgeConfigSpec.BooleanValue MUTANT_ENABLED;
    /**
     * Every mutant handle has a getter below. FIRST_MOON is returned as stored, so any shift by
     * difficulty is applied by whoever reads it, not here.
     */
    private static final ForgeConfigSpec.IntValue MUTANT_FIRST_MOON;
    /**
     * A time of day in ticks from 12000 to 24000, returned unchanged by mutantArrivalTime.
     */
    private static final ForgeConfigSpec.IntValue MUTANT_ARRIVAL;
    public static final ForgeConfigSpec.BooleanValue MUTANT_PER_BASE;
    private static final ForgeConfigSpec.BooleanValue MUTANT_LEAVES_AT_DAWN;
    private static final ForgeConfigSpec.DoubleValue MUTANT_HEALTH;
    private static final ForgeConfigSpec.DoubleValue MUTANT_ARMOR;
    private static final ForgeConfigSpec.DoubleValue MUTANT_DAMAGE;
    private static final ForgeConfigSpec.IntValue MUTANT_XP;
    /**
     * PHASE_TWO is a health fraction from 0.0 to 1.0. If the reader multiplies it by the default
     * 200 health, the default 0.5 puts the second phase at 100 health.
     */
    private static final ForgeConfigSpec.DoubleValue MUTANT_PHASE_TWO;
    private static final ForgeConfigSpec.DoubleValue MUTANT_BALLISTA_MULTIPLIER;
    private static final ForgeConfigSpec.BooleanValue MUTANT_ARROW_RULES;
    public static final ForgeConfigSpec.DoubleValue MUTANT_ARROW_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue MUTANT_ARROWS_BOUNCE;
    public static final ForgeConfigSpec.BooleanValue MUTANT_FIRE_IMMUNE;
    public static final ForgeConfigSpec.DoubleValue MUTANT_SOUL_FIRE_SHARE;
    private static final ForgeConfigSpec.DoubleValue MUTANT_CHARGE_HARDNESS;
    private static final ForgeConfigSpec.DoubleValue MUTANT_STUN;
    private static final ForgeConfigSpec.DoubleValue MUTANT_STONE_STUN;
    private static final ForgeConfigSpec.IntValue MUTANT_MAX_DEVOURS;
    private static final ForgeConfigSpec.DoubleValue MUTANT_DEVOUR_HEAL;
    public static final ForgeConfigSpec.BooleanValue MUTANT_GREAT_LEAP;
    public static final ForgeConfigSpec.IntValue MUTANT_LEAP_STUCK_SECONDS;
    public static final ForgeConfigSpec.DoubleValue MUTANT_LEAP_WARN_SECONDS;
    public static final ForgeConfigSpec.IntValue MUTANT_LEAP_UP;
    public static final ForgeConfigSpec.IntValue MUTANT_LEAP_ACROSS;
    public static final ForgeConfigSpec.DoubleValue MUTANT_LEAP_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue MUTANT_LEAP_RADIUS;
    public static final ForgeConfigSpec.IntValue MUTANT_LEAP_COOLDOWN;

    // Воины
    private static final ForgeConfigSpec.BooleanValue WARRIORS_ENABLED;
    /**
     * Every warrior handle is private. Most getters check a test field first; the blood-moon
     * captains, the volley warning, the volley arrows and the volley damage are read plainly.
     */
    private static final ForgeConfigSpec.IntValue WARRIORS_SHIELD_SHARE;
    private static final ForgeConfigSpec.IntValue WARRIORS_WILD_SHIELD_CHANCE;
    private static final ForgeConfigSpec.DoubleValue WARRIORS_SHIELD_SPEED;
    private static final ForgeConfigSpec.IntValue WARRIORS_SHIELD_STRIKE_BONUS;
    /**
     * BASH_COOLDOWN is whole seconds. warriorBashCooldownTicks multiplies it by 20 but returns a
     * test value as it is, so that test value is already in ticks.
     */
    private static final ForgeConfigSpec.IntValue WARRIORS_BASH_COOLDOWN;
    private static final ForgeConfigSpec.IntValue WARRIORS_BERSERK_HEALTH;
    private static final ForgeConfigSpec.IntValue WARRIORS_PARRY_CHANCE;
    private static final ForgeConfigSpec.IntValue WARRIORS_DISARM_CHANCE;
    /**
     * TRIP_SECONDS and FALTER_SECONDS are doubles that their getters round to ticks: 2.0 seconds
     * gives 40 ticks, and 3.0 gives 60.
     */
    private static final ForgeConfigSpec.DoubleValue WARRIORS_TRIP_SECONDS;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_LUNGE_OVER;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_TROPHIES;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_BANNERS;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN;
    private static final ForgeConfigSpec.IntValue WARRIORS_CAPTAIN_MIN;
    private static final ForgeConfigSpec.IntValue WARRIORS_CAPTAIN_DAYS;
    private static final ForgeConfigSpec.IntValue WARRIORS_CAPTAIN_HEALTH;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_BLOOD_MOON_CAPTAINS;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_MARK_GLOW;
    private static final ForgeConfigSpec.DoubleValue WARRIORS_FALTER_SECONDS;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN_RAGE;
    private static final ForgeConfigSpec.IntValue WARRIORS_CAPTAIN_RAGE_HEALTH;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN_EXECUTES;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN_LEAP;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN_DASH;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN_DEFENCE;
    private static final ForgeConfigSpec.BooleanValue WARRIORS_CAPTAIN_VOLLEY;
    private static final ForgeConfigSpec.IntValue WARRIORS_VOLLEY_EVERY;
    private static final ForgeConfigSpec.DoubleValue WARRIORS_VOLLEY_WARN;
    private static final ForgeConfigSpec.IntValue WARRIORS_VOLLEY_ARROWS;
    private static final ForgeConfigSpec.DoubleValue WARRIORS_VOLLEY_DAMAGE;

    // Гнездо
    public static final ForgeConfigSpec.BooleanValue NEST_ENABLED;
    /**
     * The nest keys with getters here are ENABLED, MAX_NESTS, RUIN_KEEP_OUT, OUT_OF_SIGHT,
     * WORK_SPEED, MATERIALIZE_OPS, RECRUIT_CHANCE, MAX_MINE_SEGMENTS and MESSAGES. Every other
     * nest handle is public and has no getter in this class.
     */
    public static final ForgeConfigSpec.IntValue NEST_FIRST_DAY;
    private static final ForgeConfigSpec.IntValue NEST_MAX_NESTS;
    public static final ForgeConfigSpec.IntValue NEST_SPACING;
    public static final ForgeConfigSpec.IntValue NEST_MIN_DISTANCE_FROM_SPAWN;
    public static final ForgeConfigSpec.IntValue NEST_MIN_DISTANCE_FROM_VILLAGE;
    /**
     * The two base distances are doubles, while the spawn and village distances are ints. MIN
     * (0–10000) and MAX (0–100000) are validated separately, not against each other.
     */
    public static final ForgeConfigSpec.DoubleValue NEST_MIN_DISTANCE_FROM_BASE;
    public static final ForgeConfigSpec.DoubleValue NEST_MAX_DISTANCE_FROM_BASE;
    public static final ForgeConfigSpec.IntValue NEST_MAX_INHABITED_MINUTES;
    /**
     * Each element must pass id(). An empty list is allowed and is the default.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> NEST_FORBIDDEN_BIOMES;
    public static final ForgeConfigSpec.IntValue NEST_STRUCTURE_MARGIN;
    public static final ForgeConfigSpec.IntValue NEST_REFOUND_COOLDOWN;
    public static final ForgeConfigSpec.IntValue NEST_RUIN_KEEP_OUT;
    public static final ForgeConfigSpec.IntValue NEST_ACTIVE_RADIUS;
    private static final ForgeConfigSpec.IntValue NEST_OUT_OF_SIGHT;
    public static final ForgeConfigSpec.DoubleValue NEST_GROWTH_SPEED;
    public static final ForgeConfigSpec.DoubleValue NEST_WORK_SPEED;
    private static final ForgeConfigSpec.IntValue NEST_MATERIALIZE_OPS;
    public static final ForgeConfigSpec.DoubleValue NEST_MATERIALIZE_MS_PER_TICK;
    public static final ForgeConfigSpec.DoubleValue NEST_POPULATION_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue NEST_MAX_RESIDENTS;
    public static final ForgeConfigSpec.IntValue NEST_MAX_LIVE_RESIDENTS;
    public static final ForgeConfigSpec.IntValue NEST_MAX_LIVE_TOTAL;
    public static final ForgeConfigSpec.IntValue NEST_WORKERS;
    public static final ForgeConfigSpec.IntValue NEST_DAY_SHIFT;
    public static final ForgeConfigSpec.BooleanValue NEST_KEEPER;
    public static final ForgeConfigSpec.BooleanValue NEST_ARM_RECRUITS;
    public static final ForgeConfigSpec.IntValue NEST_RECRUITS_PER_NIGHT;
    public static final ForgeConfigSpec.IntValue NEST_COLD_RECRUITS_PER_NIGHT;
    public static final ForgeConfigSpec.IntValue NEST_GRAVEYARD_PER_NIGHT;
    public static final ForgeConfigSpec.DoubleValue NEST_RECRUIT_RADIUS;
    private static final ForgeConfigSpec.DoubleValue NEST_RECRUIT_CHANCE;
    public static final ForgeConfigSpec.BooleanValue NEST_INFECTION;
    public static final ForgeConfigSpec.BooleanValue NEST_SURVIVORS_GO_HOME;
    public static final ForgeConfigSpec.IntValue NEST_SURVIVORS_PER_MOON;
    public static final ForgeConfigSpec.DoubleValue NEST_SURVIVOR_RANGE;
    public static final ForgeConfigSpec.BooleanValue NEST_THIEVES_GO_HOME;
    public static final ForgeConfigSpec.DoubleValue NEST_THIEF_RANGE;
    public static final ForgeConfigSpec.IntValue NEST_FORAGE_RADIUS;
    public static final ForgeConfigSpec.BooleanValue NEST_SEAL_GATE;
    public static final ForgeConfigSpec.BooleanValue NEST_COBWEBS;
    public static final ForgeConfigSpec.BooleanValue NEST_STATUE_HEADS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> NEST_EXTRA_CARVABLE;
    public static final ForgeConfigSpec.IntValue NEST_MAX_MINE_SEGMENTS;
    public static final ForgeConfigSpec.BooleanValue NEST_MESSAGES;

    // Шахты
    public static final ForgeConfigSpec.IntValue MINES_BLOCKS_PER_DAY;
    /**
     * MINES_ENDLESS and FOLLOW_ORE are private. The public BLOCKS_PER_MINER, MIN_MINERS,
     * SAVE_DAYS, MAX_SEGMENTS and ORE_STORE have getters that also depend on fixes185, so reading
     * the field directly bypasses that dependence.
     */
    public static final ForgeConfigSpec.IntValue MINES_BLOCKS_PER_MINER;
    public static final ForgeConfigSpec.IntValue MINES_MIN_MINERS;
    public static final ForgeConfigSpec.IntValue MINES_SAVE_DAYS;
    private static final ForgeConfigSpec.BooleanValue MINES_ENDLESS;
    public static final ForgeConfigSpec.IntValue MINES_MAX_SEGMENTS;
    private static final ForgeConfigSpec.BooleanValue MINES_FOLLOW_ORE;
    public static final ForgeConfigSpec.BooleanValue MINES_DIG_WHILE_WATCHED;
    public static final ForgeConfigSpec.BooleanValue MINES_ORE_STORE;
    public static final ForgeConfigSpec.IntValue MINES_ORE_STORE_CHESTS;
    public static final ForgeConfigSpec.BooleanValue MINES_TIMBER_PROPS;

    // Кузня
    private static final ForgeConfigSpec.BooleanValue FORGE_ENABLED;
    /**
     * FORGE_MAX_TIER holds a word checked by tier(). The private forge handles are read through
     * getters with test overrides, and FORGE_PAPER_ORE's getter also depends on fixes185.
     * ANVIL_BONUS, SHIELD_STOCK, SMITH_RETURN_DAYS and REBUILD_DAYS have no getter here.
     */
    private static final ForgeConfigSpec.ConfigValue<String> FORGE_MAX_TIER;
    private static final ForgeConfigSpec.IntValue FORGE_PIECES_PER_DAY;
    public static final ForgeConfigSpec.IntValue FORGE_ANVIL_BONUS;
    private static final ForgeConfigSpec.IntValue FORGE_SMELT_PER_DAY;
    public static final ForgeConfigSpec.IntValue FORGE_PAPER_ORE;
    private static final ForgeConfigSpec.IntValue FORGE_RACK_SIZE;
    private static final ForgeConfigSpec.IntValue FORGE_DIAMOND_EVERY_DAYS;
    private static final ForgeConfigSpec.IntValue FORGE_MAX_DIAMOND_PIECES;
    private static final ForgeConfigSpec.DoubleValue FORGE_DROP_CHANCE;
    private static final ForgeConfigSpec.BooleanValue FORGE_ARMOUR;
    private static final ForgeConfigSpec.BooleanValue FORGE_TOOLS;
    private static final ForgeConfigSpec.BooleanValue FORGE_STATIONS;
    private static final ForgeConfigSpec.BooleanValue FORGE_FROM_TREASURY;
    public static final ForgeConfigSpec.IntValue FORGE_SHIELD_STOCK;
    public static final ForgeConfigSpec.IntValue FORGE_SMITH_RETURN_DAYS;
    public static final ForgeConfigSpec.IntValue FORGE_REBUILD_DAYS;
    private static final ForgeConfigSpec.BooleanValue FORGE_ALARM_BELL;

    // Кладовая
    private static final ForgeConfigSpec.BooleanValue LARDER_ENABLED;
    /**
     * The private larder handles have test-aware getters. LARDER_HEAL_PER_MEAL, RETURN_DAYS and
     * STEW_EFFECTS are public and have no getters here.
     */
    private static final ForgeConfigSpec.IntValue LARDER_HUNT_RADIUS;
    private static final ForgeConfigSpec.BooleanValue LARDER_HOOK_ANIMALS;
    private static final ForgeConfigSpec.IntValue LARDER_PAPER_HUNT;
    private static final ForgeConfigSpec.IntValue LARDER_MEALS;
    public static final ForgeConfigSpec.DoubleValue LARDER_HEAL_PER_MEAL;
    public static final ForgeConfigSpec.IntValue LARDER_RETURN_DAYS;
    private static final ForgeConfigSpec.BooleanValue LARDER_STEW;
    /**
     * A list of strings of the form id:level. Each element is checked by id() only for a colon
     * after the first character, so the level part is not validated here.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LARDER_STEW_EFFECTS;
    private static final ForgeConfigSpec.DoubleValue LARDER_STEW_SPEED;

    // Вороны
    public static final ForgeConfigSpec.BooleanValue CROWS_ENABLED;
    /**
     * Every crow handle, public or private, is read by a getter below. Most of those getters also
     * take a test field.
     */
    public static final ForgeConfigSpec.IntValue CROWS_MAX_FLOCK;
    public static final ForgeConfigSpec.IntValue CROWS_GROW_PER_DAY;
    public static final ForgeConfigSpec.DoubleValue CROWS_HEALTH;
    public static final ForgeConfigSpec.IntValue CROWS_RANGE;
    public static final ForgeConfigSpec.BooleanValue CROWS_DIVE;
    public static final ForgeConfigSpec.DoubleValue CROWS_PECK_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue CROWS_SHOVE;
    public static final ForgeConfigSpec.IntValue CROWS_TOWER_HEIGHT;
    public static final ForgeConfigSpec.IntValue CROWS_TOWER_SECONDS;
    private static final ForgeConfigSpec.BooleanValue CROWS_HUNT;
    private static final ForgeConfigSpec.IntValue CROWS_ATTACKERS;
    private static final ForgeConfigSpec.IntValue CROWS_SHIELD_STUN;
    public static final ForgeConfigSpec.BooleanValue CROWS_BLOOD_MOON;
    public static final ForgeConfigSpec.IntValue CROWS_MOON_MAX;
    private static final ForgeConfigSpec.BooleanValue CROWS_HUNT_ON_BLOOD_MOON;
    public static final ForgeConfigSpec.BooleanValue CROWS_RAIDS;
    public static final ForgeConfigSpec.IntValue CROWS_RAID_CROWS;
    public static final ForgeConfigSpec.IntValue CROWS_RAID_ESCORT;
    public static final ForgeConfigSpec.BooleanValue CROWS_SCOUTS;
    public static final ForgeConfigSpec.BooleanValue CROWS_SHINIES;
    public static final ForgeConfigSpec.BooleanValue CROWS_FOOD;
    public static final ForgeConfigSpec.IntValue CROWS_SNATCH_MAX;
    public static final ForgeConfigSpec.BooleanValue CROWS_CROPS;
    public static final ForgeConfigSpec.IntValue CROWS_CROPS_PER_VISIT;
    public static final ForgeConfigSpec.BooleanValue CROWS_VILLAGES;
    public static final ForgeConfigSpec.IntValue CROWS_SCARECROW_RADIUS;
    public static final ForgeConfigSpec.IntValue CROWS_CAT_RADIUS;
    public static final ForgeConfigSpec.IntValue CROWS_SCATTER_DAYS;
    public static final ForgeConfigSpec.IntValue CROWS_MAX_PER_PLAYER;
    public static final ForgeConfigSpec.IntValue CROWS_MAX_LIVE;
    private static final ForgeConfigSpec.BooleanValue CROWS_HOLLOW;
    private static final ForgeConfigSpec.BooleanValue CROWS_BELL;
    private static final ForgeConfigSpec.IntValue CROWS_BELL_SECONDS;
    private static final ForgeConfigSpec.IntValue CROWS_BELL_RADIUS;

    // Набеги
    private static final ForgeConfigSpec.BooleanValue RAIDS_ENABLED;
    /**
     * The private raid switches are read by raidsEnabled, raidScouting, raidsNoSleepWhileRaided,
     * raidsSleepSparesNear, raidCart, raidCartStuck, raidCollectors and raidCollectorsBold. Of the
     * public raid numbers, only the four collector values have getters in this class.
     */
    private static final ForgeConfigSpec.BooleanValue RAIDS_SCOUTING;
    public static final ForgeConfigSpec.IntValue RAIDS_MIN_STAGE;
    public static final ForgeConfigSpec.IntValue RAIDS_MIN_NIGHTS;
    public static final ForgeConfigSpec.IntValue RAIDS_MAX_NIGHTS;
    public static final ForgeConfigSpec.BooleanValue RAIDS_ON_BLOOD_MOON;
    public static final ForgeConfigSpec.IntValue RAIDS_RANGE;
    public static final ForgeConfigSpec.IntValue RAIDS_MIN_PARTY;
    public static final ForgeConfigSpec.IntValue RAIDS_MAX_PARTY;
    public static final ForgeConfigSpec.IntValue RAIDS_MAX_PARTY_BLOOD_MOON;
    public static final ForgeConfigSpec.DoubleValue RAIDS_PARTY_SHARE;
    public static final ForgeConfigSpec.IntValue RAIDS_MAX_ALIVE;
    public static final ForgeConfigSpec.IntValue RAIDS_MAX_CONCURRENT;
    public static final ForgeConfigSpec.IntValue RAIDS_CAMP_MIN_DISTANCE;
    public static final ForgeConfigSpec.IntValue RAIDS_CAMP_MAX_DISTANCE;
    public static final ForgeConfigSpec.IntValue RAIDS_RECOVERY_NIGHTS_MIN;
    public static final ForgeConfigSpec.IntValue RAIDS_RECOVERY_NIGHTS_MAX;
    public static final ForgeConfigSpec.IntValue RAIDS_AVOID_DAYS;
    public static final ForgeConfigSpec.BooleanValue RAIDS_PROBE_FIRST;
    public static final ForgeConfigSpec.IntValue RAIDS_MIN_WEALTH;
    public static final ForgeConfigSpec.BooleanValue RAIDS_SHARED_BASE_ONE_OWNER;
    public static final ForgeConfigSpec.BooleanValue RAIDS_NO_SLEEP_NEAR_CAMP;
    private static final ForgeConfigSpec.BooleanValue RAIDS_NO_SLEEP_WHILE_RAIDED;
    private static final ForgeConfigSpec.BooleanValue RAIDS_SLEEP_SPARES_NEAR;
    private static final ForgeConfigSpec.BooleanValue RAIDS_CART;
    public static final ForgeConfigSpec.IntValue RAIDS_CART_REBUILD_NIGHTS;
    private static final ForgeConfigSpec.IntValue RAIDS_CART_STUCK;
    private static final ForgeConfigSpec.BooleanValue RAIDS_COLLECTORS;
    public static final ForgeConfigSpec.IntValue RAIDS_COLLECTORS_PER_RAID;
    public static final ForgeConfigSpec.IntValue RAIDS_EXTRA_COLLECTORS;
    public static final ForgeConfigSpec.IntValue RAIDS_COLLECTOR_RANGE;
    public static final ForgeConfigSpec.IntValue RAIDS_COLLECTOR_SWEEP;
    private static final ForgeConfigSpec.BooleanValue RAIDS_COLLECTORS_BOLD;

    // Деревни
    private static final ForgeConfigSpec.BooleanValue VILLAGES_ENABLED;
    /**
     * Every village handle has a getter below. Only some of the switches and the captive count
     * take test overrides.
     */
    public static final ForgeConfigSpec.IntValue VILLAGES_RANGE;
    private static final ForgeConfigSpec.IntValue VILLAGES_EVERY_NIGHTS;
    private static final ForgeConfigSpec.IntValue VILLAGES_REST_DAYS;
    private static final ForgeConfigSpec.IntValue VILLAGES_KEEP;
    public static final ForgeConfigSpec.BooleanValue VILLAGES_PAPER_RAIDS;
    public static final ForgeConfigSpec.IntValue VILLAGES_HOME_CAPTIVES;
    private static final ForgeConfigSpec.IntValue VILLAGES_COWBOYS;
    private static final ForgeConfigSpec.IntValue VILLAGES_CAPTIVES_PER_COWBOY;
    private static final ForgeConfigSpec.IntValue VILLAGES_COWBOY_RETURN_DAYS;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_COWBOY_ARRIVALS;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_WHIP_DISARMS;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_WHIP_THROWS_RIDER;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_WARN;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_CONVERT;
    private static final ForgeConfigSpec.IntValue VILLAGES_CONVERT_NIGHTS;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_TRADES;
    private static final ForgeConfigSpec.IntValue VILLAGES_HANDS_PER_TRADE;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_ZOO;
    private static final ForgeConfigSpec.IntValue VILLAGES_ZOO_BEDS;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_WARDEN;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_FREED_GRACE;
    private static final ForgeConfigSpec.BooleanValue VILLAGES_STRANGERS_SETTLE;
    private static final ForgeConfigSpec.DoubleValue VILLAGES_SETTLE_RANGE;

    // Тайны гнезда
    private static final ForgeConfigSpec.BooleanValue SECRETS_STUDY;
    /**
     * All secrets handles are private. The study, chronicle and traps getters also require
     * fixes185; the pit, spike, gravel and bait getters do not.
     */
    private static final ForgeConfigSpec.BooleanValue SECRETS_CHRONICLE;
    private static final ForgeConfigSpec.BooleanValue SECRETS_TRAPS;
    private static final ForgeConfigSpec.BooleanValue SECRETS_PITS;
    private static final ForgeConfigSpec.BooleanValue SECRETS_PIT_SPIKES;
    private static final ForgeConfigSpec.BooleanValue SECRETS_GRAVEL;
    private static final ForgeConfigSpec.IntValue SECRETS_GRAVEL_REARM_DAYS;
    private static final ForgeConfigSpec.IntValue SECRETS_TRAP_RESET_SECONDS;
    private static final ForgeConfigSpec.BooleanValue SECRETS_TRAPS_NEED_LOOKOUT;
    private static final ForgeConfigSpec.BooleanValue SECRETS_BAIT_CHEST;

    // Грамотей
    private static final ForgeConfigSpec.BooleanValue GRAMOTEY_ENABLED;
    /**
     * GRAMOTEY_ENABLED is read through gramoteyEnabled, which also needs fixes185. The raid switch
     * and the return days do not.
     */
    private static final ForgeConfigSpec.BooleanValue GRAMOTEY_WITH_RAIDS;
    private static final ForgeConfigSpec.IntValue GRAMOTEY_RETURN_DAYS;

    // Хозяйство гнезда
    public static final ForgeConfigSpec.BooleanValue FARM_SLAUGHTERHOUSE;
    /**
     * The four room switches go through farm() and the three harvest switches through harvest().
     * Every other farm handle has its own getter with a test override.
     */
    public static final ForgeConfigSpec.BooleanValue FARM_INFIRMARY;
    public static final ForgeConfigSpec.DoubleValue FARM_INFIRMARY_HEAL;
    public static final ForgeConfigSpec.BooleanValue FARM_STABLE;
    public static final ForgeConfigSpec.BooleanValue FARM_STABLE_ALWAYS;
    public static final ForgeConfigSpec.BooleanValue FARM_TROPHY;
    public static final ForgeConfigSpec.BooleanValue FARM_MUSHROOM;
    public static final ForgeConfigSpec.IntValue FARM_MUSHROOMS_PER_DAY;
    public static final ForgeConfigSpec.BooleanValue FARM_GARDEN;
    public static final ForgeConfigSpec.IntValue FARM_GARDEN_CROPS;
    private static final ForgeConfigSpec.BooleanValue FARM_GARDEN_ALWAYS;
    /**
     * The spec limits GARDEN_PLOTS to 1 or 2 and MUSHROOM_ROOMS to 1 through 3. Their getters pass
     * test values through without that limit.
     */
    private static final ForgeConfigSpec.IntValue FARM_GARDEN_PLOTS;
    public static final ForgeConfigSpec.BooleanValue FARM_LUMBER;
    public static final ForgeConfigSpec.IntValue FARM_LUMBER_RADIUS;
    public static final ForgeConfigSpec.IntValue FARM_LUMBER_LOGS;
    private static final ForgeConfigSpec.IntValue FARM_LUMBER_GROVE;
    private static final ForgeConfigSpec.IntValue FARM_MUSHROOM_ROOMS;
    private static final ForgeConfigSpec.IntValue FARM_LUMBER_PLANTS;
    private static final ForgeConfigSpec.BooleanValue FARM_WELL_FED;
    private static final ForgeConfigSpec.BooleanValue FARM_ROOM_LOOK;
    public static final ForgeConfigSpec.BooleanValue FARM_ROOMS_IN_CAVES;
    private static final ForgeConfigSpec.BooleanValue FARM_ROOMS_ALWAYS;
    private static final ForgeConfigSpec.BooleanValue FARM_ROOMS_GROW;
    private static final ForgeConfigSpec.BooleanValue FARM_ROOMS_IN_SIGHT;
    private static final ForgeConfigSpec.IntValue FARM_ROOM_BLOCKS_PER_SECOND;

    // Штаб
    private static final ForgeConfigSpec.BooleanValue HQ_ENABLED;
    /**
     * Each HQ handle has a getter with a Boolean test override, and the write time leaves in
     * ticks.
     */
    private static final ForgeConfigSpec.BooleanValue HQ_CAPTAIN;
    private static final ForgeConfigSpec.BooleanValue HQ_MAP;
    private static final ForgeConfigSpec.BooleanValue HQ_VILLAGES;
    private static final ForgeConfigSpec.BooleanValue HQ_DOSSIERS;
    public static final ForgeConfigSpec.BooleanValue HQ_DECOR;
    private static final ForgeConfigSpec.IntValue HQ_WRITE_SECONDS;

    // Разведчик
    private static final ForgeConfigSpec.BooleanValue SCOUT_ENABLED;
    /**
     * SCOUT_EVERY_DAYS is in days and SCOUT_MAX_SECONDS in seconds; only the second is turned into
     * ticks.
     */
    private static final ForgeConfigSpec.IntValue SCOUT_EVERY_DAYS;
    private static final ForgeConfigSpec.IntValue SCOUT_MAX_SECONDS;

    // Награды
    private static final ForgeConfigSpec.BooleanValue REWARDS_ENABLED;
    /**
     * REWARDS_HEART_XP_1 to _4 are private and reached only through rewardsHeartXp, which picks
     * one by nest stage.
     */
    private static final ForgeConfigSpec.BooleanValue REWARDS_ANNOUNCE;
    public static final ForgeConfigSpec.IntValue REWARDS_CAPTAIN_XP;
    private static final ForgeConfigSpec.IntValue REWARDS_HEART_XP_1;
    private static final ForgeConfigSpec.IntValue REWARDS_HEART_XP_2;
    private static final ForgeConfigSpec.IntValue REWARDS_HEART_XP_3;
    private static final ForgeConfigSpec.IntValue REWARDS_HEART_XP_4;
    private static final ForgeConfigSpec.BooleanValue REWARDS_HERO;
    private static final ForgeConfigSpec.IntValue REWARDS_GIFT_CHANCE;
    private static final ForgeConfigSpec.BooleanValue REWARDS_ADVANCEMENTS;

    // Уроки
    private static final ForgeConfigSpec.BooleanValue LEARNING_ENABLED;
    /**
     * The fade time starts at 1 day in the spec. Both learning handles are read through plain
     * getters with no test field.
     */
    private static final ForgeConfigSpec.IntValue LEARNING_FADE_DAYS;

    // Добыча
    private static final ForgeConfigSpec.BooleanValue LOOT_DEATH_PILE;
    /**
     * Both loot switches are private and have Boolean test overrides in lootDeathPile and
     * lootCarryHome.
     */
    private static final ForgeConfigSpec.BooleanValue LOOT_CARRY_HOME;

    // Наёмники
    private static final ForgeConfigSpec.BooleanValue MERCS_ENABLED;
    /**
     * Only MERCS_ENGINEER, STANDARD_BEARER, SAPPER, BANNER_RANGE, BANNER_BONUS, SAPPER_TRAPS and
     * SAPPER_BRACES are public. The three kind switches among them are read by mercsKindOn.
     */
    private static final ForgeConfigSpec.IntValue MERCS_CONTRACT_PRICE;
    private static final ForgeConfigSpec.IntValue MERCS_CONTRACT_LEVEL;
    private static final ForgeConfigSpec.IntValue MERCS_MAX_PER_BASE;
    private static final ForgeConfigSpec.DoubleValue MERCS_HEALTH;
    private static final ForgeConfigSpec.BooleanValue MERCS_MAN_AT_ARMS;
    private static final ForgeConfigSpec.DoubleValue MERCS_MAN_AT_ARMS_HEALTH;
    public static final ForgeConfigSpec.BooleanValue MERCS_ENGINEER;
    public static final ForgeConfigSpec.BooleanValue MERCS_STANDARD_BEARER;
    public static final ForgeConfigSpec.BooleanValue MERCS_SAPPER;
    private static final ForgeConfigSpec.DoubleValue MERCS_MEDIC_HEAL;
    private static final ForgeConfigSpec.DoubleValue MERCS_CROSSBOW_DAMAGE;
    private static final ForgeConfigSpec.IntValue MERCS_MEAL_FOOD;
    private static final ForgeConfigSpec.IntValue MERCS_HUNGRY_DAYS;
    private static final ForgeConfigSpec.IntValue MERCS_VETERAN_MERIT;
    private static final ForgeConfigSpec.IntValue MERCS_HERO_MERIT;
    private static final ForgeConfigSpec.BooleanValue MERCS_GEAR_WEARS;
    private static final ForgeConfigSpec.BooleanValue MERCS_QUIVER_FROM_CHEST;
    private static final ForgeConfigSpec.BooleanValue MERCS_RAID_REACTION;
    private static final ForgeConfigSpec.BooleanValue MERCS_SLEEP_BY_DAY;
    private static final ForgeConfigSpec.DoubleValue MERCS_GUARD_RANGE;
    private static final ForgeConfigSpec.IntValue MERCS_RETURN_SECONDS;
    private static final ForgeConfigSpec.BooleanValue MERCS_SAFE_FOOTING;
    private static final ForgeConfigSpec.BooleanValue MERCS_STAY_INSIDE;
    private static final ForgeConfigSpec.BooleanValue MERCS_WALL_POSTS;
    private static final ForgeConfigSpec.BooleanValue MERCS_ENGINEER_POSTS;
    private static final ForgeConfigSpec.IntValue MERCS_ENGINEER_AMMO_RANGE;
    public static final ForgeConfigSpec.IntValue MERCS_BANNER_RANGE;
    public static final ForgeConfigSpec.IntValue MERCS_BANNER_BONUS;
    public static final ForgeConfigSpec.IntValue MERCS_SAPPER_TRAPS;
    public static final ForgeConfigSpec.IntValue MERCS_SAPPER_BRACES;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_OWN_TRAPS;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_OWN_BRACES;
    private static final ForgeConfigSpec.BooleanValue MERCS_SAPPER_ON_BLOOD_MOON;
    private static final ForgeConfigSpec.BooleanValue MERCS_SAPPER_SAFE_TRAPS;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_MINES;
    private static final ForgeConfigSpec.DoubleValue MERCS_SAPPER_MINE_RADIUS;
    private static final ForgeConfigSpec.DoubleValue MERCS_SAPPER_MINE_DAMAGE;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_BARRICADES;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_BARRICADE_HEALTH;
    private static final ForgeConfigSpec.BooleanValue MERCS_SAPPER_COUNTER;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_COUNTER_RANGE;
    private static final ForgeConfigSpec.IntValue MERCS_SAPPER_COUNTER_SECONDS;

    // Охотники
    private static final ForgeConfigSpec.BooleanValue HUNTERS_NETHERITE_BALLISTA;
    /**
     * The boolean feature switches from NETHERITE_BALLISTA to NAMED_BARRELS are reached through
     * HUNTER_FEATURES by their key names. The remaining hunter handles have getters of their own
     * below.
     */
    private static final ForgeConfigSpec.BooleanValue HUNTERS_SOUL_BRAZIER;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_MORTAR;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_TSAR_MORTAR;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_LAWNMOWER;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_RAPID_CROSSBOW;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_FROST_BOLT;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_FLETCHING;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_HOLY_WATER;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_SCULK_LINK;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_NAMED_BARRELS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BALLISTA_DAMAGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_BALLISTA_PIERCE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BALLISTA_RELOAD;
    private static final ForgeConfigSpec.IntValue HUNTERS_BALLISTA_RACK;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BALLISTA_BLAST;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BALLISTA_BLAST_RADIUS;
    private static final ForgeConfigSpec.IntValue HUNTERS_BALLISTA_FIRE_SECONDS;
    private static final ForgeConfigSpec.IntValue HUNTERS_BALLISTA_FIRE_HOPS;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_BALLISTA_CONVERGE;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_BALLISTA_REDSTONE;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_CHEST_FEED;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_CREW_RELOAD;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_HEADSHOT_MULTIPLIER;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_NETHERITE_DAMAGE_FACTOR;
    private static final ForgeConfigSpec.IntValue HUNTERS_SIGHT_RANGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_SIGHT_MARK_SECONDS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_SIGHT_MARK_FACTOR;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_SIGHT_CONVERGE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_CRYSTAL_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_CRYSTAL_RADIUS;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_CRYSTAL_BREAKS;
    private static final ForgeConfigSpec.IntValue HUNTERS_FROST_SECONDS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_DECOY_RANGE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BEAR_TRAP_DAMAGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_BEAR_TRAP_SECONDS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BRAZIER_RANGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_BRAZIER_REACH;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_BRAZIER_DAMAGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_BRAZIER_BURN_SECONDS;
    private static final ForgeConfigSpec.IntValue HUNTERS_BRAZIER_FUEL_SECONDS;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_BRAZIER_FRIGHT;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_SOUL_FIRE_IN_RAIN;
    public static final ForgeConfigSpec.DoubleValue HUNTERS_MORTAR_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue HUNTERS_MORTAR_RADIUS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_MORTAR_FALLOFF;
    private static final ForgeConfigSpec.IntValue HUNTERS_MORTAR_STUN;
    private static final ForgeConfigSpec.IntValue HUNTERS_MORTAR_RELOAD;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_MORTAR_CREW_FIRES;
    private static final ForgeConfigSpec.IntValue HUNTERS_FIRE_PATCH;
    private static final ForgeConfigSpec.IntValue HUNTERS_FIRE_SHELL_SECONDS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_TSAR_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_TSAR_RADIUS;
    private static final ForgeConfigSpec.IntValue HUNTERS_TSAR_STUN;
    private static final ForgeConfigSpec.IntValue HUNTERS_TSAR_RELOAD;
    private static final ForgeConfigSpec.IntValue HUNTERS_TSAR_LOAD;
    private static final ForgeConfigSpec.IntValue HUNTERS_LINK_FREQUENCY;
    private static final ForgeConfigSpec.IntValue HUNTERS_LINK_RANGE;
    public static final ForgeConfigSpec.IntValue HUNTERS_LINK_MARK_SECONDS;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_LINK_WITHOUT_SENSORS;
    private static final ForgeConfigSpec.IntValue HUNTERS_MOWER_RANGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_MOWER_RIDE_SECONDS;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_MOWER_RIDE_JUMP;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_MOWER_CUTS_GRASS;
    private static final ForgeConfigSpec.IntValue HUNTERS_RAPID_MAGAZINE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_RAPID_SHOTS_PER_SECOND;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_RAPID_RELOAD;
    public static final ForgeConfigSpec.DoubleValue HUNTERS_HOLY_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_HOLY_RADIUS;
    private static final ForgeConfigSpec.DoubleValue HUNTERS_HOLY_CLOUD_DAMAGE;
    private static final ForgeConfigSpec.IntValue HUNTERS_HOLY_CLOUD_SECONDS;
    private static final ForgeConfigSpec.BooleanValue HUNTERS_HOLY_TRADES;
    private static final ForgeConfigSpec.IntValue HUNTERS_HOLY_PRICE;

    // Укрепления
    private static final ForgeConfigSpec.DoubleValue FORT_STAKES_DAMAGE;
    /**
     * Most fort handles are private with plain getters. The two pitch damages, the solid engines
     * and the resonator signal are the ones with test overrides.
     */
    private static final ForgeConfigSpec.DoubleValue FORT_STAKES_SLOW;
    private static final ForgeConfigSpec.IntValue FORT_STAKES_HITS;
    private static final ForgeConfigSpec.IntValue FORT_WALL_SHIELD_HITS;
    private static final ForgeConfigSpec.IntValue FORT_DOOR_BAR_BRUTE_BLOWS;
    private static final ForgeConfigSpec.IntValue FORT_PITCH_LOADS;
    private static final ForgeConfigSpec.IntValue FORT_PITCH_HONEY_LOADS;
    private static final ForgeConfigSpec.DoubleValue FORT_PITCH_DAMAGE;
    private static final ForgeConfigSpec.IntValue FORT_PITCH_BURN_SECONDS;
    private static final ForgeConfigSpec.DoubleValue FORT_PITCH_POOL_DAMAGE;
    private static final ForgeConfigSpec.IntValue FORT_PITCH_POOL_SECONDS;
    private static final ForgeConfigSpec.BooleanValue FORT_PITCH_FEED;
    private static final ForgeConfigSpec.BooleanValue FORT_PITCH_STOPS_BREAKING;
    private static final ForgeConfigSpec.DoubleValue FORT_KEG_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue FORT_KEG_RADIUS;
    private static final ForgeConfigSpec.DoubleValue FORT_KEG_CHAIN;
    private static final ForgeConfigSpec.BooleanValue FORT_BRAZIER_LIGHT;
    private static final ForgeConfigSpec.BooleanValue FORT_HALLOW_BY_CLICK;
    private static final ForgeConfigSpec.BooleanValue FORT_HALLOWING_TRADES;
    private static final ForgeConfigSpec.IntValue FORT_BLESSING_NIGHTS;
    private static final ForgeConfigSpec.IntValue FORT_BLESSING_RADIUS;
    private static final ForgeConfigSpec.DoubleValue FORT_COPPER_PROTECTION;
    private static final ForgeConfigSpec.IntValue FORT_COPPER_OXIDISE_DAYS;
    private static final ForgeConfigSpec.DoubleValue FORT_GOLEM_SHOCK_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue FORT_ICE_FREEZE_SECONDS;
    private static final ForgeConfigSpec.DoubleValue FORT_DUMMY_RANGE;
    private static final ForgeConfigSpec.IntValue FORT_DUMMY_CALL_OFF;
    private static final ForgeConfigSpec.BooleanValue FORT_SOLID_ENGINES;
    public static final ForgeConfigSpec.BooleanValue FORT_RESONATOR_SIGNAL;
    private static final ForgeConfigSpec.DoubleValue FORT_RESONATOR_RANGE;
    private static final ForgeConfigSpec.IntValue FORT_RESONATOR_DAZE_TICKS;
    private static final ForgeConfigSpec.IntValue FORT_RESONATOR_COOLDOWN;
    /**
     * The resonator's strike time, wave range, stun, push and reset switch are public and also
     * have getters. The strike time leaves in ticks, while the stun is already stored in ticks.
     */
    public static final ForgeConfigSpec.IntValue FORT_RESONATOR_STRIKE_SECONDS;
    public static final ForgeConfigSpec.IntValue FORT_RESONATOR_WAVE_RANGE;
    public static final ForgeConfigSpec.IntValue FORT_RESONATOR_STUN_TICKS;
    public static final ForgeConfigSpec.DoubleValue FORT_RESONATOR_PUSH_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue FORT_RESONATOR_RESETS_BREAKING;

    // Оборона деревни
    private static final ForgeConfigSpec.BooleanValue DEFENCE_ENABLED;
    /**
     * The defence switches are read through defence(), whose only override is testDefenceOff.
     * DEFENCE_ENABLED is read separately by defenceOn.
     */
    private static final ForgeConfigSpec.BooleanValue DEFENCE_FARMER_FEEDS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_WEAPONSMITH_FIGHTS;
    private static final ForgeConfigSpec.IntValue DEFENCE_WEAPONSMITH_DAMAGE;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_CLERIC_HEALS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_CLERIC_HEALS_ALL;
    private static final ForgeConfigSpec.DoubleValue DEFENCE_CLERIC_HEAL;
    private static final ForgeConfigSpec.IntValue DEFENCE_CLERIC_COOLDOWN;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_CARTOGRAPHER_MAP;
    private static final ForgeConfigSpec.IntValue DEFENCE_NEST_MAP_PRICE;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_LIBRARIAN_WARNS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_TOOLSMITH_LOADS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_MASON_PATCHES;
    private static final ForgeConfigSpec.IntValue DEFENCE_MASON_BLOCKS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_MASON_BRACES;
    private static final ForgeConfigSpec.IntValue DEFENCE_MASON_BRACES_PER_RAID;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_MASON_HOLDS;
    private static final ForgeConfigSpec.IntValue DEFENCE_MASON_HOLD_SECONDS;
    private static final ForgeConfigSpec.IntValue DEFENCE_BRACE_HITS;
    private static final ForgeConfigSpec.DoubleValue DEFENCE_BRACE_SLOWDOWN;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_FLETCHER_REFILLS;
    private static final ForgeConfigSpec.IntValue DEFENCE_FLETCHER_BOLTS;
    private static final ForgeConfigSpec.IntValue DEFENCE_FLETCHER_ARROWS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_SMITHS_REPAIR;
    private static final ForgeConfigSpec.IntValue DEFENCE_SMITHS_REPAIR_PERCENT;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_FISHERMAN_FEEDS;
    private static final ForgeConfigSpec.IntValue DEFENCE_FISH_PER_DAY;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_BUTCHER_FEEDS;
    private static final ForgeConfigSpec.IntValue DEFENCE_MEAT_PER_DAY;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_BELL_RINGERS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_SHEPHERD_DOG;
    private static final ForgeConfigSpec.IntValue DEFENCE_DOG_RETURN_DAYS;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_ERRANDS_INSIDE;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_VILLAGERS_INSIDE;
    private static final ForgeConfigSpec.BooleanValue DEFENCE_SAFE_FOOTING;
    /**
     * VILLAGER_RETURN is in seconds and goes out in ticks through defenceVillagerReturnTicks.
     */
    private static final ForgeConfigSpec.IntValue DEFENCE_VILLAGER_RETURN;

    // Служебное
    public static final ForgeConfigSpec.IntValue CONFIG_VERSION;

    static {
        // One Builder produces the whole spec. Each comment(...) call attaches its text to the
        // push or define that follows it in the chain.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Every push below is closed by its pop before the next section opens, so each key lands
        // in its own table of the file.
        b.comment("Общие настройки")
                .push("general");

        // Defined with a plain default and no validator, so the spec accepts any string under
        // general.difficultyLevel.
        DIFFICULTY_LEVEL = b.comment("Уровень сложности мода: easy, normal или hard. Меняет размер "
                        + "волн, стай и набегов, пороги и первую луну Мутанта (команда /zenrovel "
                        + "difficulty)")
                .define("difficultyLevel", "normal");

        // Each pop returns to the top level before the next table opens. A missing pop would nest
        // the next table inside this one and change every key path after it, including the paths
        // that STEPS names.
        b.pop();

        // Opens zombies; the keys below are read as zombies.<key>.
        b.comment("Умные зомби: кто из мобов получает разум, что они слышат, помнят и делают без "
                + "боя")
                .push("zombies");

        // The default holds four vanilla ids. Each element is validated with id(), and isSmartMob
        // compares the entity type's id string against these entries exactly.
        SMART_MOBS = b.comment("Какие мобы становятся умными зомби (id, например "
                        + "minecraft:zombified_piglin)")
                .defineList("smartMobs", List.of("minecraft:zombie", "minecraft:zombie_villager",
                        "minecraft:husk", "minecraft:drowned"), SZConfig::id);
        HEARING = b.comment("Зомби слышат шаги, двери, ломание блоков и идут на звук")
                .define("hearing", true);
        // Default 1.0 within 0.0–10.0. The spec also accepts 0.0, which as a multiplier would
        // leave no hearing range at all.
        HEARING_RANGE = b.comment("Множитель дальности слуха (0.5 - вдвое хуже, 2.0 - вдвое лучше)")
                .defineInRange("hearingRange", 1.0, 0.0, 10.0);
        LOUD_SOUNDS = b.comment("Громкие звуки (взрывы, колокол, стрельба) слышно гораздо дальше "
                        + "обычных")
                .define("loudSounds", true);
        MEMORY = b.comment("Зомби помнят игрока, который пропал из виду, и ищут его там, где "
                        + "видели его в последний раз")
                .define("memory", true);
        // Stored in seconds from 1 to 600. At 20 per second, the default 30 would be 600 ticks.
        INTEREST_SECONDS = b.comment("Сколько секунд зомби помнит услышанный звук или замеченное "
                        + "место")
                .defineInRange("interestSeconds", 30, 1, 600);
        SEARCH_SECONDS = b.comment("Сколько секунд зомби обыскивает место, где потерял игрока")
                .defineInRange("searchSeconds", 20, 1, 600);
        FLANKING = b.comment("Зомби обходят игрока с боков, а не идут толпой в лоб")
                .define("flanking", true);
        EATING = b.comment("Раненые зомби едят мясо и лечатся").define("eating", true);
        // Range 0.0–20.0 with default 2.0. Zero is inside the range.
        EAT_HEARTS = b.comment("Сколько сердец восстанавливает один кусок мяса (0 - зомби не едят)")
                .defineInRange("eatHearts", 2.0, 0.0, 20.0);
        // A double in seconds with a 0.1 floor, which is 2 ticks at 20 per second.
        EAT_SECONDS = b.comment("Сколько секунд зомби ест")
                .defineInRange("eatSeconds", 2.5, 0.1, 60.0);
        SCAVENGING = b.comment("Зомби подбирают и надевают оружие и броню, которые лежат рядом")
                .define("scavenging", true);
        BURROWING = b.comment("Особые зомби с добычей днём зарываются в землю, а не горят")
                .define("burrowing", true);
        // portalGuard() reads this through PORTAL_GUARD unless testPortalGuard is set.
        PORTAL_GUARD = b.comment("Зомби, прошедший через портал за игроком, оставляет у портала "
                        + "охрану")
                .define("portalGuard", true);

        b.pop();

        // Opens horde. Its key becomes horde.enabled, kept apart from the enabled keys of other
        // tables by the push.
        b.comment("Орда: зомби, увидевшие игрока, зовут остальных")
                .push("horde");

        HORDE = b.comment("Зомби, увидевший игрока, зовёт других зомби вокруг")
                .define("enabled", true);
        HORDE_RADIUS = b.comment("На каком расстоянии (в блоках) слышен зов")
                .defineInRange("callRadius", 32.0, 0.0, 128.0);
        // 0 is allowed, so a zombie could call again with no pause; the upper bound is one hour.
        HORDE_COOLDOWN = b.comment("Через сколько секунд один и тот же зомби может позвать снова")
                .defineInRange("callCooldownSeconds", 30, 0, 3600);
        // A separate radius from callRadius, 24.0 by default within the same 0–128 range.
        HELP_RADIUS = b.comment("Из какого радиуса на помощь приходят особые зомби (громила, сапёр "
                        + "и другие)")
                .defineInRange("helpRadius", 24.0, 0.0, 128.0);

        b.pop();

        b.comment("Осада: как зомби пробиваются к игроку через стены, копают и строят")
                .push("siege");

        // siegeOnlyPlayers() returns this value only while testSiegeAnyTarget is false.
        SIEGE_ONLY_PLAYERS = b.comment("Ломать блоки и строить зомби могут, только когда их цель - "
                        + "игрок")
                .define("onlyForPlayers", true);
        SIEGE_WHEN_INVESTIGATING = b.comment("Зомби ломают стены и по пути к услышанному звуку")
                .define("whenInvestigating", true);
        // Off by default, unlike the other siege switches here.
        SPAWNER_ZOMBIES_SIEGE = b.comment("Зомби из спаунера тоже ломают блоки (выключено, чтобы "
                        + "не ломались фермы)")
                .define("spawnerZombies", false);
        BREAKING = b.comment("Зомби ломают блоки на пути к цели").define("breaking", true);
        BREAK_BLOCK_ENTITIES = b.comment("Ломать и блоки с содержимым: сундуки, печи, механизмы")
                .define("breakBlockEntities", false);
        DROP_BLOCKS = b.comment("Сломанные зомби блоки выпадают предметами")
                .define("dropBlocks", true);
        // A multiplier from 0.01 to 100.0. No difficulty scaling happens in this class; the stored
        // number is all it holds.
        BREAK_SPEED = b.comment("Скорость ломания (на лёгком вдвое медленнее, на сложном в полтора "
                        + "раза быстрее)")
                .defineInRange("breakSpeed", 1.0, 0.01, 100.0);
        // A hardness ceiling, default 3.0. Against the reference values given in its text, stone
        // at 1.5 lies below it and an iron door at 5 above.
        MAX_HARDNESS = b.comment("Блоки твёрже этого зомби без ролей не ломают (камень 1.5, "
                        + "железная дверь 5, обсидиан 50)")
                .defineInRange("maxHardness", 3.0, 0.0, 100.0);
        TUNNELING = b.comment("Зомби прокапывают ходы сквозь стены и землю")
                .define("tunneling", true);
        DIG_DOWN = b.comment("Зомби копают вниз к игроку, который под ними")
                .define("digDown", true);
        PILLARS = b.comment("Строители ставят под себя блоки, чтобы подняться к игроку")
                .define("pillars", true);
        BRIDGES = b.comment("Строители наводят мосты через ямы и воду").define("bridges", true);
        // Default 16, and 0 is allowed.
        MAX_BUILD_BLOCKS = b.comment("Сколько блоков строитель ставит за одну постройку")
                .defineInRange("maxBuildBlocks", 16, 0, 256);
        BRIDGE_LAVA = b.comment("Строить мосты и через лаву").define("bridgeLava", false);
        CLIMB_LADDERS = b.comment("Зомби лазят по лестницам и лианам").define("climbLadders", true);
        // In seconds. 0 is allowed, and the default 60 would be 1200 ticks.
        SCAFFOLD_LIFETIME = b.comment("Через сколько секунд гнилые леса зомби рассыпаются (0 - не "
                        + "рассыпаются)")
                .defineInRange("scaffoldLifetimeSeconds", 60, 0, 3600);

        b.pop();

        b.comment("Роли: часть зомби рождается копателями, шахтёрами, ломателями, строителями и "
                + "воинами с инструментами")
                .push("roles");

        // roles() returns this unless testRoles is set.
        ROLES = b.comment("Включить роли зомби").define("enabled", true);
        // Whole percents by difficulty: 10 on easy, 15 on normal and 20 on hard by default.
        SPECIALISTS_EASY = b.comment("Шанс (в процентах), что зомби родится с ролью, на лёгкой "
                        + "сложности")
                .defineInRange("specialistsEasy", 10, 0, 100);
        SPECIALISTS_NORMAL = b.comment("То же на нормальной сложности")
                .defineInRange("specialistsNormal", 15, 0, 100);
        SPECIALISTS_HARD = b.comment("То же на сложной сложности")
                .defineInRange("specialistsHard", 20, 0, 100);
        // A double in percentage points per world day. With the default 0.5, ten days make 5
        // points.
        SPECIALISTS_PER_DAY = b.comment("На сколько процентов этот шанс растёт с каждым днём мира")
                .defineInRange("specialistsPerDay", 0.5, 0.0, 100.0);
        // The ceiling on the daily growth, 20.0 points by default. At 0.5 per day it is reached on
        // day 40.
        SPECIALISTS_MAX_BONUS = b.comment("Больше скольких процентов шанс с днями не прибавляет")
                .defineInRange("specialistsMaxBonus", 20.0, 0.0, 100.0);
        // 16, 24 and 32 scaffold blocks by difficulty, each limited to 0–64.
        BUILDER_BLOCKS_EASY = b.comment("Сколько блоков лесов у строителя на лёгкой сложности")
                .defineInRange("builderBlocksEasy", 16, 0, 64);
        BUILDER_BLOCKS_NORMAL = b.comment("То же на нормальной сложности")
                .defineInRange("builderBlocksNormal", 24, 0, 64);
        BUILDER_BLOCKS_HARD = b.comment("То же на сложной сложности")
                .defineInRange("builderBlocksHard", 32, 0, 64);
        DIAMOND_TOOLS = b.comment("Поздно в мире у зомби бывают и алмазные инструменты")
                .define("diamondTools", true);
        // A probability, not a percent: 0.085 is an 8.5 percent chance.
        TOOL_DROP_CHANCE = b.comment("Шанс, что инструмент зомби выпадет после смерти")
                .defineInRange("toolDropChance", 0.085, 0.0, 1.0);
        // A separate chance from toolDropChance, 0.02 or 2 percent by default.
        DIAMOND_DROP_CHANCE = b.comment("Шанс, что алмазный инструмент зомби выпадет после смерти")
                .defineInRange("diamondDropChance", 0.02, 0.0, 1.0);

        b.pop();

        b.comment("Кровавая луна: раз в несколько дней ночь становится красной, зомби идут "
                + "волнами, спать нельзя")
                .push("bloodMoon");

        BLOOD_MOON_ENABLED = b.comment("Включить Кровавую луну (в мирном режиме её не бывает)")
                .define("enabled", true);
        // Listed in STEPS as bloodMoon.firstDay: a file at version 8 or below that still holds 7
        // is moved to 10. Rename this key and that step together.
        BLOOD_MOON_FIRST_DAY = b.comment("День первой Кровавой луны")
                .defineInRange("firstDay", 10, 0, 100000);
        // Values below 1 are read as 1 by the schedule.
        BLOOD_MOON_INTERVAL = b.comment("Через сколько дней повторяется Кровавая луна")
                .defineInRange("interval", 7, 1, 100000);
        // Read by bloodMoonGuard, where testMoonGuard can replace it.
        BLOOD_MOON_GUARD = b.comment("Луна приходит, только если с прошлой настоящей луны прошёл "
                        + "полный интервал (защита от двух лун подряд после смены расписания)")
                .define("guard", true);
        // A per-player limit from 1 to 500, default 50.
        BLOOD_MOON_MAX_ZOMBIES = b.comment("Сколько зомби Кровавой луны может быть живо "
                        + "одновременно на одного игрока")
                .defineInRange("maxZombies", 50, 1, 500);
        // Range 0–100, default 6. bloodMoonWaves returns it unless a non-negative test value is
        // set.
        BLOOD_MOON_WAVES = b.comment("Сколько волн в первую Кровавую луну (0 - бесконечная луна "
                        + "без счёта волн, как в 1.9.5)")
                .defineInRange("waves", 6, 0, 100);
        // Default 1 extra wave per moon, returned unchanged by bloodMoonWavesGrowth.
        BLOOD_MOON_WAVES_GROWTH = b.comment("На сколько волн больше в каждую следующую луну")
                .defineInRange("wavesGrowth", 1, 0, 100);
        // The range starts at 1, so the ceiling cannot be set to zero even though waves itself can
        // be 0.
        BLOOD_MOON_MAX_WAVES = b.comment("Больше этого числа волн за одну луну не бывает")
                .defineInRange("maxWaves", 10, 1, 100);
        // In seconds, 1 to 3600, default 90. No getter here converts it.
        BLOOD_MOON_WAVE_SECONDS = b.comment("Сколько секунд проходит, прежде чем может прийти "
                        + "следующая волна")
                .defineInRange("waveSeconds", 90, 1, 3600);
        // A fraction with default 0.5. Read as its text describes, a wave of 20 lets the next one
        // come once 10 or fewer remain alive.
        BLOOD_MOON_WAIT_ALIVE_SHARE = b.comment("Следующая волна ждёт, пока в живых не останется "
                        + "не больше этой доли текущей (1.0 - только по таймеру)")
                .defineInRange("waitAliveShare", 0.5, 0.0, 1.0);
        // The default 270 seconds becomes 5400 ticks in bloodMoonLongestWaveTicks.
        BLOOD_MOON_LONGEST_WAVE_SECONDS = b.comment("Дольше стольких секунд волна не держится: "
                        + "следующая приходит, даже если зомби ещё живы")
                .defineInRange("longestWaveSeconds", 270, 1, 36000);
        // From 0 to 100, default 6, read through bloodMoonTrickle.
        BLOOD_MOON_TRICKLE = b.comment("Сколько зомби приходит небольшими группами после того, как "
                        + "луна отступила (0 - никого)")
                .defineInRange("trickle", 6, 0, 100);
        // The default 30 seconds becomes 600 ticks in bloodMoonTrickleTicks.
        BLOOD_MOON_TRICKLE_SECONDS = b.comment("Раз в сколько секунд приходит такая группа")
                .defineInRange("trickleSeconds", 30, 1, 3600);
        // Listed in STEPS as bloodMoon.firstMoonStrength: files at version 9 or below that still
        // hold 0.5 get 0.75. The 0.1 floor applies only to the file, not to
        // testBloodMoonFirstStrength.
        BLOOD_MOON_FIRST_STRENGTH = b.comment("Сила первой Кровавой луны (доля от полной); к "
                        + "следующим лунам она растёт до полной")
                .defineInRange("firstMoonStrength", 0.75, 0.1, 1.0);
        BLOOD_MOON_RAMP_MOONS = b.comment("Сколько первых лун слабее обычного (0 - все луны в "
                        + "полную силу)")
                .defineInRange("rampMoons", 2, 0, 100);
        BLOOD_MOON_GROWTH_CAP = b.comment("С этой луны волны больше не растут (0 - растут всегда)")
                .defineInRange("growthCapMoon", 6, 0, 1000);
        // A whole percent, default 60, unlike the fractional shares of this table.
        BLOOD_MOON_SPECIAL_SHARE = b.comment("Какую часть волны (в процентах) могут занимать "
                        + "особые зомби")
                .defineInRange("maxSpecialShare", 60, 0, 100);
        BLOOD_MOON_SMOOTH_SPECIALS = b.comment("Особые зомби появляются в волнах постепенно, а не "
                        + "все разом")
                .define("smoothSpecials", true);
        // A fraction with default 0.5. If each player after the first adds that share, three
        // players at one base face two full waves.
        BLOOD_MOON_EXTRA_PLAYER_SHARE = b.comment("Какую долю волны получает каждый следующий "
                        + "игрок у той же базы (1.0 - каждому полная волна)")
                .defineInRange("extraPlayerShare", 0.5, 0.0, 1.0);
        // spawnMinDistance defaults to 24.0 and spawnMaxDistance to 48.0. Each is checked only
        // against its own range.
        BLOOD_MOON_SPAWN_MIN = b.comment("Ближе этого расстояния (в блоках) от игрока зомби "
                        + "Кровавой луны не появляются")
                .defineInRange("spawnMinDistance", 24.0, 0.0, 256.0);
        BLOOD_MOON_SPAWN_MAX = b.comment("Дальше этого расстояния (в блоках) от игрока зомби "
                        + "Кровавой луны не появляются")
                .defineInRange("spawnMaxDistance", 48.0, 1.0, 256.0);
        BLOOD_MOON_NO_SLEEP = b.comment("Во время Кровавой луны нельзя спать")
                .define("noSleep", true);
        BLOOD_MOON_ATMOSPHERE = b.comment("Красное небо, луна и туман у игроков во время Кровавой "
                        + "луны")
                .define("atmosphere", true);
        BLOOD_MOON_XP = b.comment("Во сколько раз больше опыта дают зомби Кровавой луны")
                .defineInRange("xpMultiplier", 2.0, 0.0, 100.0);
        BLOOD_MOON_LOOT = b.comment("Шанс, что зомби Кровавой луны, убитый игроком, оставит лишнюю "
                        + "добычу")
                .defineInRange("extraLootChance", 0.25, 0.0, 1.0);

        b.pop();

        b.comment("Ночные стаи: помимо обычных зомби ночью к игроку приходят стаи во главе с "
                + "вожаком")
                .push("world");

        // Read through packsOn, where testPacks can replace it.
        WORLD_PACKS = b.comment("Включить ночные стаи").define("packs", true);
        // The floor is 1.0. A value set through testPackMultiplier is not held to that floor.
        WORLD_ZOMBIE_MULTIPLIER = b.comment("Во сколько раз больше зомби бродит ночью вокруг "
                        + "игрока (1.0 - как в обычной игре, стай нет)")
                .defineInRange("zombieMultiplier", 2.0, 1.0, 10.0);
        // packMin defaults to 3 and packMax to 6, both 1–32, returned unchanged by their getters.
        WORLD_PACK_MIN = b.comment("Сколько зомби в стае как минимум")
                .defineInRange("packMin", 3, 1, 32);
        WORLD_PACK_MAX = b.comment("Сколько зомби в стае как максимум")
                .defineInRange("packMax", 6, 1, 32);
        WORLD_MAX_PACK_ZOMBIES = b.comment("Больше стольких зомби из стай рядом с одним игроком не "
                        + "бывает")
                .defineInRange("maxPackZombiesPerPlayer", 24, 0, 256);
        // Day 0 by default, the lowest value the range allows.
        WORLD_PACKS_FIRST_DAY = b.comment("С какого дня приходят стаи")
                .defineInRange("packsFirstDay", 0, 0, 100000);
        WORLD_PACKS_ON_BLOOD_MOON = b.comment("Стаи приходят и во время Кровавой луны")
                .define("packsOnBloodMoon", false);

        b.pop();

        b.comment("Зомби волн и стай вылезают из-под земли у игрока на глазах")
                .push("emerge");

        // Read through emergeOn with testEmerge as override.
        EMERGE_ENABLED = b.comment("Зомби Кровавой луны вылезают из-под земли")
                .define("enabled", true);
        // Read through emergePacksOn with testEmergePacks as override.
        EMERGE_PACKS = b.comment("Зомби ночных стай тоже вылезают из-под земли")
                .define("packs", true);

        b.pop();

        b.comment("Зомби-лучник (1.9.5): стреляет из лука, приходит в волнах Кровавой луны и в "
                + "стаях")
                .push("archer");

        // Listed in STEPS as archer.spawnWeight: files at version 8 or below that still hold 10
        // get 40. A weight of 0 is in range.
        ARCHER_WEIGHT = b.comment("Вес появления лучника среди ночных зомби (0 - сам по себе не "
                        + "появляется)")
                .defineInRange("spawnWeight", 40, 0, 1000);
        ARCHER_FIRST_DAY = b.comment("С какого дня появляются лучники")
                .defineInRange("firstDay", 0, 0, 100000);
        // An int from 4 to 64 blocks. archerRange widens it to a double.
        ARCHER_RANGE = b.comment("С какого расстояния (в блоках) лучник стреляет")
                .defineInRange("range", 16, 4, 64);
        // The default 2.5 seconds is 50 ticks before the difficulty scaling in
        // archerCooldownTicks.
        ARCHER_COOLDOWN = b.comment("Пауза между выстрелами в секундах (на сложном чуть короче, на "
                        + "лёгком чуть длиннее)")
                .defineInRange("cooldownSeconds", 2.5, 0.5, 60.0);
        // archerArrowDamage narrows this double to a float.
        ARCHER_ARROW_DAMAGE = b.comment("Урон стрелы лучника")
                .defineInRange("arrowDamage", 3.0, 0.0, 100.0);
        // Read through archersInWaves, where testArchersInWaves can replace it.
        ARCHER_IN_BLOOD_MOON = b.comment("Лучники приходят в волнах Кровавой луны (со второй "
                        + "волны)")
                .define("inBloodMoon", true);
        ARCHER_WAVE_SHARE = b.comment("Доля лучников среди обычных зомби волны")
                .defineInRange("waveShare", 0.15, 0.0, 1.0);
        ARCHER_WAVE_MIN = b.comment("Сколько лучников в волне как минимум")
                .defineInRange("waveMin", 1, 0, 100);
        ARCHER_PACK_SHARE = b.comment("Доля лучников в стае (вожак стаи лучником не бывает)")
                .defineInRange("packShare", 0.1, 0.0, 1.0);
        // The range starts at -1 and the default is 2. archerPackDay falls back here only while
        // testPackArcherDay is below -1.
        ARCHER_PACK_DAY = b.comment("С какого дня в каждой стае есть хотя бы один лучник (-1 - не "
                        + "обязательно)")
                .defineInRange("packArcherFromDay", 2, -1, 100000);

        b.pop();

        b.comment("Громила: таранит стены и двери, бросает мелких зомби и водоносов")
                .push("brute");

        BRUTE_WEIGHT = b.comment("Вес появления громилы среди ночных зомби")
                .defineInRange("spawnWeight", 20, 0, 1000);
        BRUTE_MIN_DAY = b.comment("С какого дня появляются громилы")
                .defineInRange("minDay", 3, 0, 100000);
        BRUTE_RAM_DAMAGE = b.comment("Урон тарана").defineInRange("ramDamage", 8.0, 0.0, 1000.0);
        // Default 5.0. siege.maxHardness is a separate key with default 3.0.
        BRUTE_RAM_MAX_HARDNESS = b.comment("Блоки твёрже этого громила не проламывает и оглушается "
                        + "о них")
                .defineInRange("ramMaxHardness", 5.0, 0.0, 100.0);
        BRUTE_RAM_COOLDOWN = b.comment("Через сколько секунд громила может таранить снова")
                .defineInRange("ramCooldownSeconds", 10, 0, 3600);
        BRUTE_STUN_SECONDS = b.comment("На сколько секунд громила оглушён после удара о "
                        + "неразрушимый блок")
                .defineInRange("stunSeconds", 3, 0, 60);
        BRUTE_THROWS = b.comment("Сколько мелких зомби громила может бросить")
                .defineInRange("throws", 1, 0, 16);

        b.pop();

        b.comment("Грабитель: ворует из сундуков или ломает их, бросает дымовые бомбы и бутылки с "
                + "огнём")
                .push("griefer");

        GRIEFER_WEIGHT = b.comment("Вес появления грабителя среди ночных зомби")
                .defineInRange("spawnWeight", 20, 0, 1000);
        GRIEFER_MIN_DAY = b.comment("С какого дня появляются грабители")
                .defineInRange("minDay", 2, 0, 100000);
        // The key is griefer.raids, which has nothing to do with the raids table.
        GRIEFER_RAIDS = b.comment("Грабители ищут сундуки и забирают добычу").define("raids", true);
        GRIEFER_RADIUS = b.comment("В каком радиусе (в блоках) грабитель ищет сундуки")
                .defineInRange("radius", 16, 1, 64);
        GRIEFER_BREAKS_CHESTS = b.comment("Грабитель ломает сундук, а не вынимает вещи по одной")
                .define("breaksChests", true);
        // Seconds as a double, 0.1 to 600, default 3.0.
        GRIEFER_BREAK_SECONDS = b.comment("За сколько секунд грабитель ломает сундук")
                .defineInRange("breakSeconds", 3.0, 0.1, 600.0);
        GRIEFER_CALL_RADIUS = b.comment("Из какого радиуса грабитель зовёт зомби подобрать "
                        + "выпавшие вещи")
                .defineInRange("callRadius", 16, 0, 64);
        GRIEFER_SMOKE_BOMBS = b.comment("Грабитель с добычей бросает дымовую бомбу в погоню")
                .define("smokeBombs", true);
        GRIEFER_SMOKE_MESSAGE = b.comment("Сообщение в чате, когда грабитель бросает дымовую бомбу")
                .define("smokeMessage", true);
        GRIEFER_FIRE_BOTTLES = b.comment("Грабитель бросает бутылки с огнём")
                .define("fireBottles", true);

        b.pop();

        b.comment("Мясник: охотится на скот, подтягивает добычу крюком на цепи, оглушает тесаком")
                .push("butcher");

        BUTCHER_WEIGHT = b.comment("Вес появления мясника среди ночных зомби")
                .defineInRange("spawnWeight", 15, 0, 1000);
        BUTCHER_MIN_DAY = b.comment("С какого дня появляются мясники")
                .defineInRange("minDay", 4, 0, 100000);
        BUTCHER_HUNTS = b.comment("Мясник охотится на скот").define("hunts", true);
        // A double radius, default 32.0. It is a separate key from larder.huntRadius, which is an
        // int.
        BUTCHER_RADIUS = b.comment("На каком расстоянии (в блоках) мясник замечает скот")
                .defineInRange("huntRadius", 32.0, 1.0, 128.0);
        BUTCHER_MAX_MEAT = b.comment("Сколько мяса мясник носит с собой")
                .defineInRange("maxMeat", 16, 1, 64);
        BUTCHER_FEED_RADIUS = b.comment("В каком радиусе мясник кормит раненых зомби своим мясом "
                        + "(0 - не кормит)")
                .defineInRange("feedRadius", 16, 0, 64);
        // Read through butcherHook with testButcherHook as override.
        BUTCHER_HOOK = b.comment("Мясник бросает крюк и подтягивает добычу к себе")
                .define("hook", true);
        BUTCHER_HOOK_RANGE = b.comment("Дальность броска крюка в блоках")
                .defineInRange("hookRange", 12.0, 2.0, 64.0);
        BUTCHER_HOOK_COOLDOWN = b.comment("Пауза между бросками крюка в секундах")
                .defineInRange("hookCooldownSeconds", 5.0, 0.0, 600.0);
        // Default 0.25. butcherStunChance replaces it with any non-null testButcherStunChance.
        BUTCHER_STUN_CHANCE = b.comment("Шанс оглушить ударом тесака")
                .defineInRange("stunChance", 0.25, 0.0, 1.0);
        BUTCHER_STUN_SECONDS = b.comment("На сколько секунд тесак оглушает")
                .defineInRange("stunSeconds", 1.5, 0.0, 60.0);
        BUTCHER_DAY_WORK = b.comment("Мясник гнезда днём разделывает туши на бойне")
                .define("dayWork", true);

        b.pop();

        b.comment("Толстяк: вязнет в снарядах, прикрывает стаю, лопается облаком яда и мелкими "
                + "зомби")
                .push("bloater");

        BLOATER_WEIGHT = b.comment("Вес появления толстяка среди ночных зомби")
                .defineInRange("spawnWeight", 15, 0, 1000);
        BLOATER_MIN_DAY = b.comment("С какого дня появляются толстяки")
                .defineInRange("minDay", 3, 0, 100000);
        // The default 0.5 is half damage; the range goes up to 10.0.
        BLOATER_PROJECTILE_DAMAGE = b.comment("Какую долю урона толстяку наносят стрелы и другие "
                        + "снаряды")
                .defineInRange("projectileDamage", 0.5, 0.0, 10.0);
        BLOATER_SHIELDS = b.comment("Толстяк встаёт между стрелком и другими зомби")
                .define("shields", true);
        BLOATER_POISON_CLOUD = b.comment("Лопнувший толстяк оставляет облако яда")
                .define("poisonCloud", true);
        BLOATER_MIN_BABIES = b.comment("Сколько мелких зомби выходит из лопнувшего толстяка как "
                        + "минимум")
                .defineInRange("minBabies", 2, 0, 16);
        BLOATER_MAX_BABIES = b.comment("Сколько мелких зомби выходит из лопнувшего толстяка как "
                        + "максимум")
                .defineInRange("maxBabies", 4, 0, 16);

        b.pop();

        b.comment("Крикун: криком зовёт орду и приводит её в ярость")
                .push("screamer");

        SCREAMER_WEIGHT = b.comment("Вес появления крикуна среди ночных зомби")
                .defineInRange("spawnWeight", 10, 0, 1000);
        SCREAMER_MIN_DAY = b.comment("С какого дня появляются крикуны")
                .defineInRange("minDay", 5, 0, 100000);
        SCREAMER_SCREAMS = b.comment("Крикун кричит, когда видит игрока").define("screams", true);
        SCREAMER_CALL_RADIUS = b.comment("На каком расстоянии (в блоках) зомби слышат крик и идут "
                        + "к игроку")
                .defineInRange("callRadius", 48.0, 0.0, 256.0);
        SCREAMER_RAGE_RADIUS = b.comment("В каком радиусе крик приводит зомби в ярость")
                .defineInRange("rageRadius", 24.0, 0.0, 256.0);
        SCREAMER_RAGE_SECONDS = b.comment("Сколько секунд длится ярость")
                .defineInRange("rageSeconds", 15, 0, 600);
        SCREAMER_COOLDOWN = b.comment("Через сколько секунд крикун может кричать снова")
                .defineInRange("cooldownSeconds", 30, 0, 3600);
        SCREAMER_MESSAGE = b.comment("Сообщение в чате, когда крикун кричит")
                .define("message", true);

        b.pop();

        b.comment("Мародёр: уносит кровати, наковальни, колокола и столы зачарования, гасит свет")
                .push("marauder");

        MARAUDER_WEIGHT = b.comment("Вес появления мародёра среди ночных зомби")
                .defineInRange("spawnWeight", 15, 0, 1000);
        MARAUDER_MIN_DAY = b.comment("С какого дня появляются мародёры")
                .defineInRange("minDay", 3, 0, 100000);
        MARAUDER_STEALS = b.comment("Мародёр уносит ценные блоки").define("steals", true);
        MARAUDER_RADIUS = b.comment("В каком радиусе (в блоках) мародёр ищет, что унести")
                .defineInRange("radius", 16, 1, 64);
        MARAUDER_RIP_SECONDS = b.comment("За сколько секунд мародёр отрывает блок")
                .defineInRange("ripSeconds", 3.0, 0.1, 600.0);
        MARAUDER_STEALS_BELLS = b.comment("Мародёр уносит колокола").define("stealsBells", true);
        // Off by default. marauderStealsVillageBells reads it with testStealsVillageBells as
        // override.
        MARAUDER_STEALS_VILLAGE_BELLS = b.comment("Мародёр уносит и колокола деревень (иначе "
                        + "только колокола игроков)")
                .define("stealsVillageBells", false);
        // The key is stealsEnchantingTables, while the field is MARAUDER_STEALS_TABLES;
        // marauderStealsEnchantingTables reads it.
        MARAUDER_STEALS_TABLES = b.comment("Мародёр уносит столы зачарования")
                .define("stealsEnchantingTables", true);
        // The upper bound of 0.95 keeps the stored value below 1.0.
        MARAUDER_ANVIL_SLOWDOWN = b.comment("Насколько медленнее идёт мародёр с наковальней (0.5 - "
                        + "вдвое медленнее)")
                .defineInRange("anvilSlowdown", 0.5, 0.0, 0.95);
        MARAUDER_LIGHTS_OUT = b.comment("Мародёр гасит факелы и фонари рядом")
                .define("lightsOut", true);

        b.pop();

        b.comment("Сапёр: подрывает стены и игроков бочкой пороха; его можно обезвредить")
                .push("sapper");

        SAPPER_WEIGHT = b.comment("Вес появления сапёра среди ночных зомби")
                .defineInRange("spawnWeight", 15, 0, 1000);
        SAPPER_MIN_DAY = b.comment("С какого дня появляются сапёры")
                .defineInRange("minDay", 4, 0, 100000);
        SAPPER_POWER = b.comment("Сила взрыва бочки сапёра (крипер - 3)")
                .defineInRange("power", 3.0, 0.0, 10.0);
        SAPPER_BREACHES = b.comment("Сапёр подрывает стены, а не только игроков")
                .define("breaches", true);
        SAPPER_DEATH_EXPLOSION = b.comment("Убитый сапёр взрывается, если бочка ещё при нём")
                .define("deathExplosion", true);
        // A separate strength from power: 2.0 by default against power's 3.0.
        SAPPER_DEATH_POWER = b.comment("Сила взрыва убитого сапёра")
                .defineInRange("deathPower", 2.0, 0.0, 10.0);

        b.pop();

        b.comment("Плевун: плюётся кислотой, которая травит, разъедает броню и блоки")
                .push("spitter");

        SPITTER_WEIGHT = b.comment("Вес появления плевуна среди ночных зомби")
                .defineInRange("spawnWeight", 15, 0, 1000);
        SPITTER_MIN_DAY = b.comment("С какого дня появляются плевуны")
                .defineInRange("minDay", 3, 0, 100000);
        SPITTER_COOLDOWN = b.comment("Пауза между плевками в секундах")
                .defineInRange("cooldownSeconds", 2.0, 0.1, 600.0);
        SPITTER_EATS_ARMOR = b.comment("Кислота портит броню").define("eatsArmor", true);
        SPITTER_CORRODES_BLOCKS = b.comment("Кислота разъедает блоки")
                .define("corrodesBlocks", true);

        b.pop();

        b.comment("Зомби с газетой: газета принимает урон на себя, а порванная приводит его в "
                + "ярость")
                .push("newspaper");

        NEWSPAPER_WEIGHT = b.comment("Вес появления зомби с газетой среди ночных зомби")
                .defineInRange("spawnWeight", 10, 0, 1000);
        NEWSPAPER_FIRST_DAY = b.comment("С какого дня появляются зомби с газетой")
                .defineInRange("firstDay", 0, 0, 100000);
        // Default 10.0. newspaperPaperHealth narrows it to a float.
        NEWSPAPER_PAPER_HEALTH = b.comment("Сколько урона выдерживает газета")
                .defineInRange("paperHealth", 10.0, 0.0, 1000.0);
        // 1.0 to 10.0, default 2.5. If the reader takes the square root named in its text, 2.5
        // gives a speed factor of about 1.58.
        NEWSPAPER_RAGE_SPEED = b.comment("Во сколько раз прибавляет в скорости зомби без газеты "
                        + "(скорость растёт как корень из этого числа)")
                .defineInRange("rageSpeed", 2.5, 1.0, 10.0);
        // Read through newspapersInWaves with testNewspaperInWaves as override.
        NEWSPAPER_IN_BLOOD_MOON = b.comment("Зомби с газетой приходит в волнах Кровавой луны")
                .define("inBloodMoon", true);
        NEWSPAPER_FIRST_WAVE = b.comment("С какой волны он приходит")
                .defineInRange("firstWave", 3, 1, 100);
        // Default 0.15. newspaperPackChance lets a non-negative test double replace it.
        NEWSPAPER_PACK_CHANCE = b.comment("Шанс, что в ночной стае есть зомби с газетой")
                .defineInRange("packChance", 0.15, 0.0, 1.0);
        NEWSPAPER_MIN_PAGES = b.comment("Сколько страниц справочника он роняет как минимум")
                .defineInRange("minPages", 1, 0, 64);
        NEWSPAPER_MAX_PAGES = b.comment("Сколько страниц справочника он роняет как максимум "
                        + "(добыча прибавляет ещё)")
                .defineInRange("maxPages", 3, 0, 64);

        b.pop();

        b.comment("Знахарь (1.9.9): лечит зомби, бросает зелья в игроков и поднимает павших")
                .push("witchDoctor");

        // Read through witchDoctorsCome, which also returns false while test199Off is set.
        WITCH_DOCTOR_ENABLED = b.comment("Знахари приходят в волнах Кровавой луны и в набегах")
                .define("enabled", true);
        WITCH_DOCTOR_FIRST_WAVE = b.comment("С какой волны Кровавой луны приходит знахарь")
                .defineInRange("firstWave", 3, 1, 100);
        WITCH_DOCTOR_RAID_STAGE = b.comment("С какой стадии гнезда знахарь ходит в набеги")
                .defineInRange("raidStage", 3, 1, 4);
        WITCH_DOCTOR_HEALTH = b.comment("Здоровье знахаря")
                .defineInRange("health", 24.0, 1.0, 1000.0);
        // Whole seconds. witchDoctorPotionTicks gives 100 ticks for the default 5.
        WITCH_DOCTOR_POTION_SECONDS = b.comment("Пауза между лечебными зельями в секундах")
                .defineInRange("potionSeconds", 5, 1, 600);
        WITCH_DOCTOR_RAISE_MAX = b.comment("Скольких павших зомби знахарь поднимает, прежде чем "
                        + "отдыхать")
                .defineInRange("raiseMax", 3, 0, 64);
        // An int from 1 to 64 blocks. witchDoctorRaiseRange widens it to a double.
        WITCH_DOCTOR_RAISE_RANGE = b.comment("Из какого радиуса знахарь поднимает павших")
                .defineInRange("raiseRange", 12, 1, 64);
        // The default 5 seconds becomes 100 ticks through witchDoctorBodyTicks unless
        // testBodyTicks is set.
        WITCH_DOCTOR_BODY_SECONDS = b.comment("Сколько секунд тело павшего зомби ждёт знахаря")
                .defineInRange("bodySeconds", 5, 1, 600);
        // The default 30 seconds becomes 600 ticks through witchDoctorRestTicks; 0 is allowed.
        WITCH_DOCTOR_REST_SECONDS = b.comment("Сколько секунд знахарь отдыхает")
                .defineInRange("restSeconds", 30, 0, 3600);

        b.pop();

        b.comment("Гнилые волки (1.9.9): живут в псарне гнезда, ходят в набеги и волны и "
                + "вынюхивают спрятавшихся игроков")
                .push("wolves");

        // Read by both wolvesOn and wolvesCome.
        WOLVES_ENABLED = b.comment("Включить гнилых волков").define("enabled", true);
        // Read through wolvesKennel with testWolvesKennel as override.
        WOLVES_KENNEL = b.comment("Гнездо строит псарню, где живут волки").define("kennel", true);
        WOLVES_KENNEL_SIZE = b.comment("Сколько волков живёт в псарне")
                .defineInRange("kennelSize", 4, 1, 16);
        WOLVES_BREED_NIGHTS = b.comment("Раз в сколько ночей в псарне рождается новый волк")
                .defineInRange("breedNights", 2, 1, 100);
        WOLVES_HEALTH = b.comment("Здоровье гнилого волка")
                .defineInRange("health", 8.0, 1.0, 1000.0);
        WOLVES_SNIFF_RANGE = b.comment("С какого расстояния волк чует спрятавшегося игрока (0 - не "
                        + "чует)")
                .defineInRange("sniffRange", 24, 0, 128);
        WOLVES_RAID_STAGE = b.comment("С какой стадии гнезда волки ходят в набеги")
                .defineInRange("raidStage", 2, 1, 4);
        WOLVES_RAID_MIN = b.comment("Сколько волков идёт в набег как минимум")
                .defineInRange("raidMin", 3, 0, 16);
        WOLVES_RAID_MAX = b.comment("Сколько волков идёт в набег как максимум")
                .defineInRange("raidMax", 4, 0, 16);
        WOLVES_WAVE_FIRST = b.comment("С какой волны Кровавой луны приходят волки")
                .defineInRange("waveFirst", 2, 1, 100);
        // Default 2 per player. wolvesWavePerPlayer lets testWolvesPerPlayer replace it.
        WOLVES_WAVE_PER_PLAYER = b.comment("Сколько волков приходит в волне на каждого игрока")
                .defineInRange("wavePerPlayer", 2, 0, 16);

        b.pop();

        b.comment("Миномёт зомби (1.9.9.7): гнездо строит его из железа и везёт на набег, когда "
                + "стены игрока не поддаются")
                .push("zombieMortar");

        // Read through zombieMortarOn with testZombieMortarOn as override.
        ZOMBIE_MORTAR_ENABLED = b.comment("Включить миномёт зомби").define("enabled", true);
        ZOMBIE_MORTAR_MIN_STAGE = b.comment("С какой стадии гнезда его берут в набег")
                .defineInRange("minStage", 3, 1, 4);
        ZOMBIE_MORTAR_AFTER_WALL_FAILS = b.comment("После скольких набегов, сорванных стенами "
                        + "игрока, его берут")
                .defineInRange("afterWallFails", 2, 0, 100);
        ZOMBIE_MORTAR_IRON_COST = b.comment("Сколько железа гнездо тратит на миномёт")
                .defineInRange("ironCost", 8, 0, 64);
        ZOMBIE_MORTAR_SHELLS = b.comment("Сколько снарядов везут с миномётом")
                .defineInRange("shells", 8, 1, 64);
        // Default 40.0. zombieMortarHealth narrows it to a float.
        ZOMBIE_MORTAR_HEALTH = b.comment("Прочность миномёта")
                .defineInRange("health", 40.0, 1.0, 1000.0);
        // standMin defaults to 30 and standMax to 40, each 4–128 blocks and not compared with each
        // other.
        ZOMBIE_MORTAR_STAND_MIN = b.comment("Ближе скольких блоков от цели миномёт не ставят")
                .defineInRange("standMin", 30, 4, 128);
        ZOMBIE_MORTAR_STAND_MAX = b.comment("Дальше скольких блоков от цели миномёт не ставят")
                .defineInRange("standMax", 40, 4, 128);
        // fireMinSeconds 15 and fireMaxSeconds 20 by default, returned as 300 and 400 ticks.
        ZOMBIE_MORTAR_FIRE_MIN = b.comment("Пауза между выстрелами в секундах, как минимум")
                .defineInRange("fireMinSeconds", 15, 1, 600);
        ZOMBIE_MORTAR_FIRE_MAX = b.comment("Пауза между выстрелами в секундах, как максимум")
                .defineInRange("fireMaxSeconds", 20, 1, 600);
        // The default 2.0 seconds is rounded to 40 ticks by zombieMortarWarnTicks.
        ZOMBIE_MORTAR_WARN = b.comment("За сколько секунд до разрыва место падения снаряда "
                        + "отмечено кругом")
                .defineInRange("warnSeconds", 2.0, 0.0, 10.0);
        ZOMBIE_MORTAR_DAMAGE = b.comment("Урон разрыва снаряда (зомби он не ранит)")
                .defineInRange("damage", 10.0, 0.0, 1000.0);
        ZOMBIE_MORTAR_RADIUS = b.comment("Радиус разрыва").defineInRange("radius", 3.0, 0.5, 16.0);
        // The default 4 seconds is 80 ticks from zombieMortarPatchTicks.
        ZOMBIE_MORTAR_FIRE_PATCH = b.comment("Сколько секунд горит земля после разрыва (0 - не "
                        + "горит)")
                .defineInRange("firePatchSeconds", 4, 0, 60);
        ZOMBIE_MORTAR_DROP_IRON = b.comment("Сколько железа выпадает из разбитого миномёта")
                .defineInRange("dropIron", 3, 0, 64);
        ZOMBIE_MORTAR_DROP_PLANKS = b.comment("Сколько досок выпадает из разбитого миномёта")
                .defineInRange("dropPlanks", 4, 0, 64);

        b.pop();

        b.comment("Водонос: зомби с бочкой воды, который заливает лаву и огонь вокруг базы игрока")
                .push("waterCarrier");

        WATER_ENABLED = b.comment("Включить водоносов").define("enabled", true);
        // Read by waterOnBloodMoon with no test override.
        WATER_ON_BLOOD_MOON = b.comment("Водоносы приходят в волнах Кровавой луны к игрокам, чья "
                        + "база защищена лавой")
                .define("onBloodMoon", true);
        WATER_FIRST_WAVE = b.comment("С какой волны приходят водоносы")
                .defineInRange("firstWave", 2, 1, 100);
        // Listed in STEPS as waterCarrier.perWave: files at version 10 or below that hold 4 get 2.
        WATER_PER_WAVE = b.comment("Сколько водоносов приходит в одной волне")
                .defineInRange("perWave", 2, 0, 16);
        // Listed twice in STEPS as waterCarrier.maxPerPlayer: 2 becomes 8 for files at version 2
        // or below, then 8 becomes 4 for files at version 10 or below. An old file holding 2
        // therefore ends at 4 after both steps.
        WATER_MAX_PER_PLAYER = b.comment("Больше стольких живых водоносов на одного игрока не "
                        + "бывает")
                .defineInRange("maxPerPlayer", 4, 0, 16);
        // Read through waterPerBase with testCarriersPerBase as override.
        WATER_PER_BASE = b.comment("Водоносы считаются на базу, а не на каждого игрока у этой базы")
                .define("perBase", true);
        WATER_IN_RAIDS = b.comment("Водоносы ходят и в набеги гнёзд").define("inRaids", true);
        WATER_NEST_CARRIERS = b.comment("Сколько водоносов держит гнездо")
                .defineInRange("nestCarriers", 4, 0, 16);
        WATER_LAVA_CELLS = b.comment("Сколько блоков лавы у базы нужно, чтобы она считалась "
                        + "защищённой лавой")
                .defineInRange("lavaCells", 6, 1, 1000);
        WATER_LEARN_FROM_DEATHS = b.comment("Водоносы приходят и к игроку, у которого зомби гибнут "
                        + "в лаве")
                .define("learnFromDeaths", true);
        WATER_DEATHS_TO_LEARN = b.comment("Сколько зомби должно сгореть в лаве за одну луну")
                .defineInRange("deathsToLearn", 2, 1, 100);
        WATER_REMEMBER_DAYS = b.comment("Сколько дней помнятся места с лавой у базы")
                .defineInRange("rememberDays", 21, 0, 1000);
        WATER_SPLASHES = b.comment("Сколько раз водонос может плеснуть из полной бочки")
                .defineInRange("splashes", 6, 1, 64);
        WATER_REFILL_RADIUS = b.comment("В каком радиусе водонос ищет воду, чтобы наполнить бочку")
                .defineInRange("refillRadius", 16, 0, 64);
        // Seconds as a double, default 2.5. No getter here converts it.
        WATER_REFILL_SECONDS = b.comment("Сколько секунд водонос наполняет бочку")
                .defineInRange("refillSeconds", 2.5, 0.1, 60.0);
        // Default 10.0, returned as seconds, not ticks, by waterRainSeconds.
        WATER_RAIN_SECONDS = b.comment("Под дождём бочка наполняется на один плеск за столько "
                        + "секунд (0 - дождь не наполняет)")
                .defineInRange("rainSeconds", 10.0, 0.0, 600.0);
        WATER_REACH = b.comment("С какого расстояния водонос плещет на лаву")
                .defineInRange("reach", 4.0, 1.0, 16.0);
        WATER_SPLASH_WIDTH = b.comment("Ширина полосы, которую заливает один плеск")
                .defineInRange("splashWidth", 3, 1, 9);
        WATER_DOUSES_FIRE = b.comment("Водонос тушит огонь, костры и жаровни")
                .define("dousesFire", true);
        WATER_HIGH_REACH = b.comment("На сколько блоков выше водонос может забросить воду (ведром "
                        + "или руками громилы)")
                .defineInRange("highReach", 6, 0, 32);
        WATER_THROW_BUCKET = b.comment("Водонос бросает ведро воды на лаву, до которой не достать")
                .define("throwBucket", true);
        WATER_BRUTE_THROW = b.comment("Громила подбрасывает водоноса к лаве, до которой не достать")
                .define("bruteThrow", true);
        // The default 10 seconds is returned as 200 ticks by waterThrowCooldown.
        WATER_THROW_COOLDOWN = b.comment("Пауза между бросками ведра в секундах")
                .defineInRange("throwCooldownSeconds", 10, 0, 600);
        WATER_BURST_WHEN_SHOT = b.comment("Бочка, пробитая стрелой, лопается и заливает всё вокруг")
                .define("burstWhenShot", true);
        WATER_BURST_RADIUS = b.comment("Радиус воды из лопнувшей бочки")
                .defineInRange("burstRadius", 2, 0, 8);

        b.pop();

        b.comment("Мутант: огромный зомби, который приходит с последней волной Кровавой луны и "
                + "уходит на рассвете")
                .push("mutant");

        MUTANT_ENABLED = b.comment("Включить Мутанта").define("enabled", true);
        // Default 3, returned as stored by mutantFirstMoon.
        MUTANT_FIRST_MOON = b.comment("С какой по счёту Кровавой луны приходит Мутант (на лёгком "
                        + "на одну позже, на сложном на одну раньше)")
                .defineInRange("firstMoon", 3, 1, 1000);
        MUTANT_ARRIVAL = b.comment("С какого времени суток (в тиках, 18000 - полночь) Мутант может "
                        + "прийти, даже если последняя волна ещё не наступила")
                .defineInRange("arrivalTime", 18000, 12000, 24000);
        MUTANT_PER_BASE = b.comment("Один Мутант на базу, а не на каждого игрока у этой базы")
                .define("perBase", true);
        MUTANT_LEAVES_AT_DAWN = b.comment("На рассвете Мутант уходит (иначе остаётся бродить по "
                        + "миру)")
                .define("leavesAtDawn", true);
        // Health 200, armor 10 and damage 15 by default; armor is bounded at 30.
        MUTANT_HEALTH = b.comment("Здоровье Мутанта").defineInRange("health", 200.0, 1.0, 10000.0);
        MUTANT_ARMOR = b.comment("Броня Мутанта").defineInRange("armor", 10.0, 0.0, 30.0);
        MUTANT_DAMAGE = b.comment("Урон удара Мутанта").defineInRange("damage", 15.0, 0.0, 1000.0);
        MUTANT_XP = b.comment("Сколько опыта даёт Мутант").defineInRange("xp", 100, 0, 100000);
        MUTANT_PHASE_TWO = b.comment("При какой доле здоровья Мутант входит во вторую фазу и берёт "
                        + "дубину")
                .defineInRange("phaseTwoAt", 0.5, 0.0, 1.0);
        // Default 1.5. mutantBallistaMultiplier lets an int test value replace it, so a test can
        // set only whole multipliers.
        MUTANT_BALLISTA_MULTIPLIER = b.comment("Во сколько раз больше урона Мутанту наносят болты "
                        + "баллисты")
                .defineInRange("ballistaMultiplier", 1.5, 0.0, 100.0);
        MUTANT_ARROW_RULES = b.comment("Особые правила для стрел: после половины здоровья стрелы "
                        + "ранят Мутанта слабее, во второй фазе отскакивают")
                .define("arrowRules", true);
        MUTANT_ARROW_MULTIPLIER = b.comment("Какую долю урона наносят стрелы, когда у Мутанта "
                        + "половина здоровья или меньше")
                .defineInRange("arrowMultiplier", 0.5, 0.0, 1.0);
        MUTANT_ARROWS_BOUNCE = b.comment("Во второй фазе стрелы отскакивают от Мутанта")
                .define("arrowsBounce", true);
        MUTANT_FIRE_IMMUNE = b.comment("Мутант не горит в огне и лаве").define("fireImmune", true);
        MUTANT_SOUL_FIRE_SHARE = b.comment("Какую долю урона наносит Мутанту огонь душ (жаровни "
                        + "охотников)")
                .defineInRange("soulFireShare", 0.5, 0.0, 1.0);
        MUTANT_CHARGE_HARDNESS = b.comment("Блоки твёрже этого Мутант не проламывает с разбега")
                .defineInRange("chargeMaxHardness", 3.0, 0.0, 100.0);
        // stunSeconds 3.0 and stoneStunSeconds 5.0 by default, rounded to 60 and 100 ticks by
        // their getters.
        MUTANT_STUN = b.comment("На сколько секунд Мутант оглушён, когда врезается в стену, "
                        + "которую не пробил")
                .defineInRange("stunSeconds", 3.0, 0.0, 60.0);
        MUTANT_STONE_STUN = b.comment("На сколько секунд Мутант оглушён, когда врезается в камень")
                .defineInRange("stoneStunSeconds", 5.0, 0.0, 60.0);
        MUTANT_MAX_DEVOURS = b.comment("Сколько зомби Мутант может съесть за ночь, чтобы "
                        + "вылечиться")
                .defineInRange("maxDevours", 3, 0, 100);
        MUTANT_DEVOUR_HEAL = b.comment("Сколько здоровья восстанавливает один съеденный зомби")
                .defineInRange("devourHeal", 20.0, 0.0, 1000.0);
        MUTANT_GREAT_LEAP = b.comment("Мутант, который не может дойти до игрока, перепрыгивает к "
                        + "нему")
                .define("greatLeap", true);
        // The default 5 seconds is 100 ticks unless testLeapStuckTicks is set.
        MUTANT_LEAP_STUCK_SECONDS = b.comment("Сколько секунд Мутант должен простоять без пути, "
                        + "прежде чем прыгнуть")
                .defineInRange("leapStuckSeconds", 5, 0, 600);
        // The default 1.5 seconds is rounded to 30 ticks.
        MUTANT_LEAP_WARN_SECONDS = b.comment("За сколько секунд до прыжка на месте приземления "
                        + "появляется красный круг")
                .defineInRange("leapWarnSeconds", 1.5, 0.0, 10.0);
        MUTANT_LEAP_UP = b.comment("На сколько блоков вверх или вниз Мутант может прыгнуть")
                .defineInRange("leapUp", 40, 0, 256);
        MUTANT_LEAP_ACROSS = b.comment("На сколько блоков вдаль Мутант может прыгнуть")
                .defineInRange("leapAcross", 32, 0, 256);
        MUTANT_LEAP_DAMAGE = b.comment("Урон от приземления Мутанта")
                .defineInRange("leapDamage", 12.0, 0.0, 1000.0);
        MUTANT_LEAP_RADIUS = b.comment("Радиус удара при приземлении")
                .defineInRange("leapRadius", 4.0, 0.0, 32.0);
        // The default 25 seconds is 500 ticks unless testLeapCooldownTicks is set.
        MUTANT_LEAP_COOLDOWN = b.comment("Через сколько секунд Мутант может прыгнуть снова")
                .defineInRange("leapCooldownSeconds", 25, 0, 3600);

        b.pop();

        b.comment("Воины (1.8.8): зомби с мечами и щитами, строй щитоносцев и капитан, который "
                + "отдаёт приказы")
                .push("warriors");

        WARRIORS_ENABLED = b.comment("Включить воинов").define("enabled", true);
        WARRIORS_SHIELD_SHARE = b.comment("Сколько воинов гнезда (в процентах) кузня вооружает "
                        + "щитом")
                .defineInRange("shieldShare", 30, 0, 100);
        WARRIORS_WILD_SHIELD_CHANCE = b.comment("Шанс (в процентах), что воин, родившийся в мире, "
                        + "получит щит")
                .defineInRange("wildShieldChance", 25, 0, 100);
        WARRIORS_SHIELD_SPEED = b.comment("С какой долей обычной скорости идёт строй щитоносцев")
                .defineInRange("shieldSpeed", 0.6, 0.1, 1.0);
        WARRIORS_SHIELD_STRIKE_BONUS = b.comment("Прибавка к урону удара из-за щита")
                .defineInRange("shieldStrikeBonus", 2, 0, 20);
        // The default 5 seconds is 100 ticks.
        WARRIORS_BASH_COOLDOWN = b.comment("Пауза между ударами щитом в секундах")
                .defineInRange("bashCooldownSeconds", 5, 0, 600);
        WARRIORS_BERSERK_HEALTH = b.comment("При скольких процентах здоровья воин впадает в "
                        + "берсерка (0 - никогда)")
                .defineInRange("berserkHealth", 30, 0, 100);
        // A percent, default 20. warriorParryChance returns it as stored, so any difficulty
        // adjustment happens in the reader.
        WARRIORS_PARRY_CHANCE = b.comment("Шанс (в процентах) парировать удар мечом (на лёгком "
                        + "меньше, на сложном больше)")
                .defineInRange("parryChance", 20, 0, 100);
        WARRIORS_DISARM_CHANCE = b.comment("Шанс (в процентах) выбить оружие при парировании (на "
                        + "лёгком не выбивают)")
                .defineInRange("disarmChance", 10, 0, 100);
        // The default 2.0 seconds is 40 ticks.
        WARRIORS_TRIP_SECONDS = b.comment("На сколько секунд воин сбивает игрока с ног")
                .defineInRange("tripSeconds", 2.0, 0.0, 60.0);
        WARRIORS_LUNGE_OVER = b.comment("Воин с мечом делает выпад через невысокую преграду")
                .define("lungeOver", true);
        WARRIORS_TROPHIES = b.comment("Воины носят трофеи: головы и знамёна")
                .define("trophies", true);
        WARRIORS_BANNERS = b.comment("На телегах набега развевается знамя гнезда")
                .define("banners", true);
        WARRIORS_CAPTAIN = b.comment("У гнезда есть капитан").define("captain", true);
        WARRIORS_CAPTAIN_MIN = b.comment("Сколько воинов должно быть в гнезде, чтобы появился "
                        + "капитан")
                .defineInRange("captainMin", 4, 1, 64);
        WARRIORS_CAPTAIN_DAYS = b.comment("Через сколько дней у гнезда появляется новый капитан, "
                        + "если прежний погиб")
                .defineInRange("captainDays", 3, 0, 1000);
        // An int from 1 to 1000, default 60, unlike the double health keys of other tables.
        WARRIORS_CAPTAIN_HEALTH = b.comment("Здоровье капитана")
                .defineInRange("captainHealth", 60, 1, 1000);
        WARRIORS_BLOOD_MOON_CAPTAINS = b.comment("Капитаны приходят в поздних волнах Кровавой луны")
                .define("bloodMoonCaptains", true);
        WARRIORS_MARK_GLOW = b.comment("Цель, на которую указал капитан, подсвечивается")
                .define("markGlow", true);
        // The default 3.0 seconds is 60 ticks.
        WARRIORS_FALTER_SECONDS = b.comment("На сколько секунд отряд теряется, когда капитан "
                        + "падает")
                .defineInRange("falterSeconds", 3.0, 0.0, 60.0);
        WARRIORS_CAPTAIN_RAGE = b.comment("Раненый капитан приходит в ярость")
                .define("captainRage", true);
        WARRIORS_CAPTAIN_RAGE_HEALTH = b.comment("При скольких процентах здоровья капитан приходит "
                        + "в ярость")
                .defineInRange("captainRageHealth", 50, 0, 100);
        WARRIORS_CAPTAIN_EXECUTES = b.comment("Капитан в ярости казнит своего зомби, который "
                        + "отступил")
                .define("captainExecutes", true);
        WARRIORS_CAPTAIN_LEAP = b.comment("Капитан прыгает на игрока").define("captainLeap", true);
        WARRIORS_CAPTAIN_DASH = b.comment("Капитан делает рывок и сбивает щит")
                .define("captainDash", true);
        WARRIORS_CAPTAIN_DEFENCE = b.comment("Капитан парирует удары и уворачивается от стрел")
                .define("captainDefence", true);
        WARRIORS_CAPTAIN_VOLLEY = b.comment("Капитан командует лучникам дать залп")
                .define("captainVolley", true);
        // The default 30 seconds is 600 ticks unless testVolleyEvery is set.
        WARRIORS_VOLLEY_EVERY = b.comment("Раз в сколько секунд капитан командует залп")
                .defineInRange("volleyEverySeconds", 30, 1, 3600);
        // The default 2.0 seconds is 40 ticks.
        WARRIORS_VOLLEY_WARN = b.comment("За сколько секунд до залпа капитан подаёт знак")
                .defineInRange("volleyWarnSeconds", 2.0, 0.0, 10.0);
        WARRIORS_VOLLEY_ARROWS = b.comment("Сколько стрел в залпе")
                .defineInRange("volleyArrows", 8, 1, 64);
        WARRIORS_VOLLEY_DAMAGE = b.comment("Урон стрелы залпа")
                .defineInRange("volleyDamage", 4.0, 0.0, 100.0);

        b.pop();

        b.comment("Гнёзда зомби: появляются вдали от игроков, растут по стадиям, набирают жильцов "
                + "и ходят в набеги")
                .push("nest");

        NEST_ENABLED = b.comment("Включить гнёзда (и всё, что с ними связано: набеги, кузню, "
                        + "ворон)")
                .define("enabled", true);
        NEST_FIRST_DAY = b.comment("С какого дня могут появляться гнёзда")
                .defineInRange("firstDay", 3, 0, 100000);
        // Default 6. nestMaxNests lets testMaxNests replace it.
        NEST_MAX_NESTS = b.comment("Сколько гнёзд может быть в мире одновременно")
                .defineInRange("maxNests", 6, 0, 64);
        // spacing, minDistanceFromSpawn and minDistanceFromVillage are ints in blocks, each
        // 0–10000.
        NEST_SPACING = b.comment("Ближе скольких блоков друг к другу гнёзда не появляются")
                .defineInRange("spacing", 256, 0, 10000);
        NEST_MIN_DISTANCE_FROM_SPAWN = b.comment("Ближе скольких блоков от точки появления мира "
                        + "гнёзда не появляются")
                .defineInRange("minDistanceFromSpawn", 256, 0, 10000);
        NEST_MIN_DISTANCE_FROM_VILLAGE = b.comment("Ближе скольких блоков от деревни гнёзда не "
                        + "появляются")
                .defineInRange("minDistanceFromVillage", 128, 0, 10000);
        NEST_MIN_DISTANCE_FROM_BASE = b.comment("Ближе скольких блоков от базы игрока гнёзда не "
                        + "появляются")
                .defineInRange("minDistanceFromBase", 96.0, 0.0, 10000.0);
        NEST_MAX_DISTANCE_FROM_BASE = b.comment("Дальше скольких блоков от базы игрока гнёзда не "
                        + "появляются")
                .defineInRange("maxDistanceFromBase", 512.0, 0.0, 100000.0);
        NEST_MAX_INHABITED_MINUTES = b.comment("Гнездо не появляется там, где игроки провели "
                        + "больше стольких минут")
                .defineInRange("maxInhabitedMinutes", 30, 0, 100000);
        // Defined through a one-element path list rather than a dotted string. The empty default
        // comes from List::of, and each element is checked by id().
        NEST_FORBIDDEN_BIOMES = b.comment("Биомы, где гнёзд не бывает (id или #тег, например "
                        + "minecraft:mushroom_fields)")
                .defineListAllowEmpty(List.of("forbiddenBiomes"), List::of, SZConfig::id);
        NEST_STRUCTURE_MARGIN = b.comment("Сколько блоков гнездо оставляет до построек мира "
                        + "(деревни, крепости)")
                .defineInRange("structureMargin", 8, 0, 64);
        NEST_REFOUND_COOLDOWN = b.comment("Сколько дней после гибели гнезда рядом с его руинами не "
                        + "появляется новое")
                .defineInRange("refoundCooldownDays", 3, 0, 1000);
        // Default 150. nestRuinKeepOut lets testRuinKeepOut replace it.
        NEST_RUIN_KEEP_OUT = b.comment("Ближе скольких блоков от руин погибшего гнезда новое не "
                        + "появляется никогда (0 - появляется)")
                .defineInRange("ruinKeepOut", 150, 0, 1000);
        NEST_ACTIVE_RADIUS = b.comment("На каком расстоянии от игрока гнездо живёт по-настоящему, "
                        + "а не на бумаге")
                .defineInRange("activeRadius", 96, 16, 512);
        NEST_OUT_OF_SIGHT = b.comment("Дальше скольких блоков от игроков жильцы гнезда считаются "
                        + "вне чужих глаз")
                .defineInRange("outOfSight", 48, 1, 512);
        NEST_GROWTH_SPEED = b.comment("Скорость роста гнезда (2.0 - вдвое быстрее)")
                .defineInRange("growthSpeed", 1.0, 0.1, 10.0);
        // Default 1.5. nestWorkSpeed lets testNestWorkSpeed replace it.
        NEST_WORK_SPEED = b.comment("Скорость, с которой жильцы копают и строят гнездо на глазах у "
                        + "игрока")
                .defineInRange("workSpeed", 1.5, 0.1, 10.0);
        NEST_MATERIALIZE_OPS = b.comment("Сколько блоков гнезда ставится за тик, когда игрок "
                        + "подходит")
                .defineInRange("materializeOps", 64, 1, 100000);
        NEST_MATERIALIZE_MS_PER_TICK = b.comment("Сколько миллисекунд за тик гнездо может тратить "
                        + "на то, чтобы поставить свои блоки")
                .defineInRange("materializeMsPerTick", 2.0, 0.1, 50.0);
        NEST_POPULATION_MULTIPLIER = b.comment("Множитель числа жильцов на каждой стадии")
                .defineInRange("populationMultiplier", 1.0, 0.1, 10.0);
        // Listed in STEPS as nest.maxResidents: files at version 0, which includes files with no
        // stamp at all, that still hold 36 get 70.
        NEST_MAX_RESIDENTS = b.comment("Больше стольких жильцов в гнезде не бывает")
                .defineInRange("maxResidents", 70, 1, 1000);
        NEST_MAX_LIVE_RESIDENTS = b.comment("Сколько жильцов одного гнезда может одновременно быть "
                        + "живыми мобами")
                .defineInRange("maxLiveResidents", 16, 0, 256);
        NEST_MAX_LIVE_TOTAL = b.comment("Сколько жильцов всех гнёзд может одновременно быть живыми "
                        + "мобами")
                .defineInRange("maxLiveTotal", 64, 0, 1024);
        NEST_WORKERS = b.comment("Сколько жильцов работает на стройке гнезда")
                .defineInRange("workers", 4, 0, 64);
        NEST_DAY_SHIFT = b.comment("Сколько жильцов работает днём, пока остальные спят")
                .defineInRange("dayShift", 2, 0, 64);
        NEST_KEEPER = b.comment("У гнезда с сокровищницей есть хранитель, который не уходит в "
                        + "набеги")
                .define("keeper", true);
        NEST_ARM_RECRUITS = b.comment("Жильцы берут оружие и броню из сокровищницы гнезда")
                .define("armRecruits", true);
        NEST_RECRUITS_PER_NIGHT = b.comment("Сколько зомби за ночь может прибиться к гнезду")
                .defineInRange("recruitsPerNight", 3, 0, 100);
        NEST_COLD_RECRUITS_PER_NIGHT = b.comment("Сколько зомби за ночь прибивается к гнезду, пока "
                        + "рядом нет игроков")
                .defineInRange("coldRecruitsPerNight", 2, 0, 100);
        NEST_GRAVEYARD_PER_NIGHT = b.comment("Сколько мертвецов за ночь поднимается на кладбище "
                        + "гнезда")
                .defineInRange("graveyardPerNight", 2, 0, 100);
        NEST_RECRUIT_RADIUS = b.comment("Из какого радиуса зомби прибиваются к гнезду")
                .defineInRange("recruitRadius", 48.0, 0.0, 256.0);
        // Default 0.25. nestRecruitChance lets testRecruitChance replace it.
        NEST_RECRUIT_CHANCE = b.comment("Шанс, что бродячий зомби ночью прибьётся к гнезду")
                .defineInRange("recruitChance", 0.25, 0.0, 1.0);
        NEST_INFECTION = b.comment("Жители, обращённые зомби гнезда, становятся его жильцами")
                .define("infection", true);
        NEST_SURVIVORS_GO_HOME = b.comment("Зомби, пережившие Кровавую луну, уходят жить в "
                        + "ближайшее гнездо")
                .define("survivorsGoHome", true);
        NEST_SURVIVORS_PER_MOON = b.comment("Сколько переживших луну зомби гнездо принимает за "
                        + "одну луну")
                .defineInRange("survivorsPerMoon", 6, 0, 100);
        NEST_SURVIVOR_RANGE = b.comment("Из какого радиуса пережившие луну зомби уходят в гнездо")
                .defineInRange("survivorRange", 128.0, 0.0, 1024.0);
        NEST_THIEVES_GO_HOME = b.comment("Особые зомби с добычей уносят её в гнездо")
                .define("thievesGoHome", true);
        NEST_THIEF_RANGE = b.comment("Из какого радиуса воры уносят добычу в гнездо")
                .defineInRange("thiefRange", 256.0, 0.0, 4096.0);
        NEST_FORAGE_RADIUS = b.comment("Как далеко от ворот жильцы бродят вокруг гнезда")
                .defineInRange("forageRadius", 24, 0, 256);
        NEST_SEAL_GATE = b.comment("Днём гнездо закрывает ворота").define("sealGate", true);
        NEST_COBWEBS = b.comment("В гнезде есть паутина").define("cobwebs", true);
        NEST_STATUE_HEADS = b.comment("На статуях гнезда висят головы").define("statueHeads", true);
        // The same form as forbiddenBiomes: a path list, an empty default and id() for each
        // element.
        NEST_EXTRA_CARVABLE = b.comment("Блоки, которые гнездо может выкапывать вдобавок к обычным "
                        + "(id)")
                .defineListAllowEmpty(List.of("extraCarvable"), List::of, SZConfig::id);
        // Default 3. nestMaxMineSegments lets testMineCap replace it.
        NEST_MAX_MINE_SEGMENTS = b.comment("Сколько шахт гнездо закладывает по плану (0 - без "
                        + "шахт)")
                .defineInRange("maxMineSegments", 3, 0, 64);
        NEST_MESSAGES = b.comment("Сообщения в чате о гнёздах: сердце гнезда зовёт на помощь, "
                        + "набег отбит")
                .define("messages", true);

        b.pop();

        b.comment("Шахты гнезда: шахтёры копают штольни и носят руду в гнездо")
                .push("mines");

        // Listed in STEPS as mines.blocksPerDay: files at version 3 or below that still hold 4 get
        // 12.
        MINES_BLOCKS_PER_DAY = b.comment("На сколько блоков в день удлиняются шахты")
                .defineInRange("blocksPerDay", 12, 0, 1000);
        // 0 is allowed, default 12. minesBlocksPerMiner returns 0 instead when fixes185 is off.
        MINES_BLOCKS_PER_MINER = b.comment("На сколько блоков в день шахты удлиняет каждый шахтёр "
                        + "(0 - как в blocksPerDay, сколько бы их ни было)")
                .defineInRange("blocksPerMiner", 12, 0, 1000);
        // Listed in STEPS as mines.minMiners: files at version 4 or below that hold 2 get 5.
        // minesMinMiners returns 2 when fixes185 is off.
        MINES_MIN_MINERS = b.comment("Сколько шахтёров кузня гнезда старается держать")
                .defineInRange("minMiners", 5, 0, 64);
        // Default 7 days. minesSaveDays returns 0 when fixes185 is off.
        MINES_SAVE_DAYS = b.comment("Сколько дней работы шахты могут накопить, пока в них никто не "
                        + "копает")
                .defineInRange("saveDays", 7, 0, 1000);
        MINES_ENDLESS = b.comment("Шахты продолжают расти и после того, как выкопаны все штольни "
                        + "по плану")
                .define("endless", true);
        // Listed in STEPS as mines.maxSegments: files at version 4 or below that hold 160 get 400.
        MINES_MAX_SEGMENTS = b.comment("Больше стольких участков шахты не бывает")
                .defineInRange("maxSegments", 400, 0, 100000);
        MINES_FOLLOW_ORE = b.comment("Новые штольни идут туда, где больше руды")
                .define("followOre", true);
        MINES_DIG_WHILE_WATCHED = b.comment("Шахтёры копают, даже когда игрок рядом")
                .define("digWhileWatched", true);
        // minesOreStore reads this only while fixes185 is on, unless testOreStore is set.
        MINES_ORE_STORE = b.comment("Руда из шахт складывается в сундуки рудного склада гнезда")
                .define("oreStore", true);
        MINES_ORE_STORE_CHESTS = b.comment("Сколько сундуков на рудном складе")
                .defineInRange("oreStoreChests", 6, 0, 64);
        MINES_TIMBER_PROPS = b.comment("Шахтёры ставят деревянные подпорки в штольнях")
                .define("timberProps", true);

        b.pop();

        b.comment("Кузня гнезда: кузнец плавит руду и куёт жильцам оружие, броню и инструменты")
                .push("forge");

        FORGE_ENABLED = b.comment("Включить кузню гнезда").define("enabled", true);
        // Validated by tier(): only stone, iron or diamond in lower case pass. The default is
        // iron.
        FORGE_MAX_TIER = b.comment("Лучшее, что куёт кузнец: stone - каменное, iron - железное, "
                        + "diamond - и алмазное")
                .define("maxTier", "iron", SZConfig::tier);
        FORGE_PIECES_PER_DAY = b.comment("Сколько вещей кузнец куёт за день")
                .defineInRange("piecesPerDay", 3, 0, 64);
        FORGE_ANVIL_BONUS = b.comment("Сколько вещей в день добавляет наковальня")
                .defineInRange("anvilBonus", 1, 0, 64);
        FORGE_SMELT_PER_DAY = b.comment("Сколько руды кузнец переплавляет за день")
                .defineInRange("smeltPerDay", 8, 0, 256);
        // Listed in STEPS as forge.paperOre: files at version 4 or below that hold 2 get 5.
        // forgePaperOre returns 2 when fixes185 is off.
        FORGE_PAPER_ORE = b.comment("Сколько руды в день гнездо добывает, пока его шахты на бумаге")
                .defineInRange("paperOre", 5, 0, 64);
        FORGE_RACK_SIZE = b.comment("Сколько готовых вещей помещается на стойке кузни")
                .defineInRange("rackSize", 8, 1, 64);
        FORGE_DIAMOND_EVERY_DAYS = b.comment("Раз в сколько дней кузнец может выковать алмазную "
                        + "вещь")
                .defineInRange("diamondEveryDays", 7, 1, 1000);
        FORGE_MAX_DIAMOND_PIECES = b.comment("Больше стольких алмазных вещей в гнезде не бывает")
                .defineInRange("maxDiamondPieces", 4, 0, 64);
        // Default 0.05. forgeDropChance narrows it to a float.
        FORGE_DROP_CHANCE = b.comment("Шанс, что выкованная вещь выпадет из убитого жильца")
                .defineInRange("dropChance", 0.05, 0.0, 1.0);
        FORGE_ARMOUR = b.comment("Кузнец куёт броню (и мясник приносит для неё кожу)")
                .define("armour", true);
        FORGE_TOOLS = b.comment("Кузнец куёт кирки, и рабочие становятся шахтёрами")
                .define("tools", true);
        FORGE_STATIONS = b.comment("Гнездо ставит наковальню, точило, коптильню и колокол тревоги")
                .define("stations", true);
        FORGE_FROM_TREASURY = b.comment("Кузнец перековывает вещи из сокровищницы")
                .define("fromTreasury", true);
        FORGE_SHIELD_STOCK = b.comment("Сколько щитов кузня держит про запас")
                .defineInRange("shieldStock", 2, 0, 64);
        // smithReturnDays and rebuildDays both default to 2; neither has a getter here.
        FORGE_SMITH_RETURN_DAYS = b.comment("Через сколько дней в гнезде появляется новый кузнец, "
                        + "если прежний погиб")
                .defineInRange("smithReturnDays", 2, 0, 1000);
        FORGE_REBUILD_DAYS = b.comment("Через сколько дней гнездо заново ставит сломанную кузню")
                .defineInRange("rebuildDays", 2, 0, 1000);
        FORGE_ALARM_BELL = b.comment("Колокол кузни будит гнездо, когда игрок у ворот")
                .define("alarmBell", true);

        b.pop();

        b.comment("Кладовая гнезда: мясник охотится на скот и кормит жильцов, перед набегом варит "
                + "похлёбку")
                .push("larder");

        LARDER_ENABLED = b.comment("Включить кладовую гнезда").define("enabled", true);
        // An int, default 48. larderHuntRadius lets testLarderHuntRadius replace it.
        LARDER_HUNT_RADIUS = b.comment("В каком радиусе от гнезда мясник охотится на скот")
                .defineInRange("huntRadius", 48, 0, 256);
        LARDER_HOOK_ANIMALS = b.comment("Мясник подтягивает скот крюком")
                .define("hookAnimals", true);
        LARDER_PAPER_HUNT = b.comment("Сколько мяса в день мясник добывает, пока гнездо на бумаге")
                .defineInRange("paperHunt", 4, 0, 64);
        LARDER_MEALS = b.comment("Скольких раненых жильцов кладовая кормит за ночь")
                .defineInRange("meals", 3, 0, 64);
        LARDER_HEAL_PER_MEAL = b.comment("Сколько здоровья восстанавливает одна еда")
                .defineInRange("healPerMeal", 4.0, 0.0, 100.0);
        LARDER_RETURN_DAYS = b.comment("Через сколько дней в гнезде появляется новый мясник, если "
                        + "прежний погиб")
                .defineInRange("returnDays", 2, 0, 1000);
        LARDER_STEW = b.comment("Перед набегом мясник варит похлёбку, которая усиливает идущих в "
                        + "набег")
                .define("stew", true);
        // The default list holds two entries, with levels 1 and 0.
        LARDER_STEW_EFFECTS = b.comment("Эффекты похлёбки: id эффекта и через двоеточие его "
                        + "уровень, начиная с 0")
                .defineList("stewEffects", List.of("minecraft:health_boost:1",
                        "minecraft:strength:0"), SZConfig::id);
        LARDER_STEW_SPEED = b.comment("Насколько быстрее идут в набег поевшие похлёбки (0.44 - в "
                        + "1.2 раза)")
                .defineInRange("stewSpeed", 0.44, 0.0, 10.0);

        b.pop();

        b.comment("Вороны гнезда: живут на вороньем дереве, клюют игроков на открытом месте, "
                + "воруют блестящее и еду, разведывают базы")
                .push("crows");

        CROWS_ENABLED = b.comment("Включить ворон").define("enabled", true);
        CROWS_MAX_FLOCK = b.comment("Сколько ворон живёт у гнезда последней стадии (у младших "
                        + "меньше)")
                .defineInRange("maxFlock", 10, 0, 64);
        CROWS_GROW_PER_DAY = b.comment("Сколько ворон прибавляется в стае за день")
                .defineInRange("growPerDay", 1, 0, 64);
        CROWS_HEALTH = b.comment("Здоровье вороны").defineInRange("health", 4.0, 1.0, 100.0);
        CROWS_RANGE = b.comment("Как далеко от дерева вороны улетают за игроком")
                .defineInRange("range", 48, 8, 256);
        CROWS_DIVE = b.comment("Вороны пикируют на игрока под открытым небом").define("dive", true);
        CROWS_PECK_DAMAGE = b.comment("Урон клевка").defineInRange("peckDamage", 1.0, 0.0, 100.0);
        CROWS_SHOVE = b.comment("Как сильно ворона толкает игрока при пике")
                .defineInRange("shove", 0.45, 0.0, 5.0);
        CROWS_TOWER_HEIGHT = b.comment("С какой высоты над землёй игрок считается сидящим на башне")
                .defineInRange("towerHeight", 4, 1, 64);
        // In seconds. crowsTowerSeconds returns seconds, not ticks, and so does its test override.
        CROWS_TOWER_SECONDS = b.comment("Через сколько секунд на башне вороны прилетают сгонять "
                        + "игрока")
                .defineInRange("towerSeconds", 30, 1, 3600);
        CROWS_HUNT = b.comment("Вороны охотятся на игрока, который долго стоит на открытом месте")
                .define("hunt", true);
        CROWS_ATTACKERS = b.comment("Сколько ворон нападает на игрока одновременно")
                .defineInRange("attackers", 3, 0, 64);
        // The default 3 seconds is returned as 60 ticks by crowsShieldStunTicks.
        CROWS_SHIELD_STUN = b.comment("На сколько секунд ворона оглушена, ударившись о щит")
                .defineInRange("shieldStunSeconds", 3, 0, 60);
        CROWS_BLOOD_MOON = b.comment("Вороны летают и в Кровавую луну").define("bloodMoon", true);
        CROWS_MOON_MAX = b.comment("Сколько ворон летает в Кровавую луну")
                .defineInRange("moonMax", 8, 0, 64);
        CROWS_HUNT_ON_BLOOD_MOON = b.comment("В Кровавую луну вороны охотятся на всех игроков под "
                        + "открытым небом")
                .define("huntOnBloodMoon", true);
        CROWS_RAIDS = b.comment("Вороны летят с набегом гнезда").define("raids", true);
        CROWS_RAID_CROWS = b.comment("Сколько ворон летит с набегом")
                .defineInRange("raidCrows", 3, 0, 64);
        CROWS_RAID_ESCORT = b.comment("Сколько ворон сопровождает набег до лагеря")
                .defineInRange("raidEscort", 2, 0, 64);
        CROWS_SCOUTS = b.comment("Вороны разведывают базы игроков для набегов")
                .define("scouts", true);
        CROWS_SHINIES = b.comment("Вороны воруют блестящие вещи с земли").define("shinies", true);
        CROWS_FOOD = b.comment("Вороны воруют еду с земли").define("food", true);
        CROWS_SNATCH_MAX = b.comment("Сколько вещей ворона уносит за раз")
                .defineInRange("snatchMax", 1, 1, 64);
        CROWS_CROPS = b.comment("Вороны клюют посевы").define("crops", true);
        CROWS_CROPS_PER_VISIT = b.comment("Сколько посевов вороны выклёвывают за один прилёт")
                .defineInRange("cropsPerVisit", 12, 0, 64);
        CROWS_VILLAGES = b.comment("Вороны клюют посевы и в деревнях").define("villages", true);
        CROWS_SCARECROW_RADIUS = b.comment("Радиус, который бережёт пугало")
                .defineInRange("scarecrowRadius", 8, 0, 64);
        CROWS_CAT_RADIUS = b.comment("Радиус, который бережёт кошка")
                .defineInRange("catRadius", 8, 0, 64);
        CROWS_SCATTER_DAYS = b.comment("На сколько дней разлетается стая, если срубить воронье "
                        + "дерево")
                .defineInRange("scatterDays", 2, 0, 100);
        CROWS_MAX_PER_PLAYER = b.comment("Больше стольких ворон рядом с одним игроком не бывает")
                .defineInRange("maxPerPlayer", 8, 0, 256);
        CROWS_MAX_LIVE = b.comment("Больше стольких ворон в мире одновременно не бывает")
                .defineInRange("maxLive", 32, 0, 1024);
        CROWS_HOLLOW = b.comment("В дупле вороньего дерева вороны прячут украденное")
                .define("hollow", true);
        CROWS_BELL = b.comment("Звон колокола распугивает ворон").define("bell", true);
        // The default 30 seconds is returned as 600 ticks by crowsBellTicks.
        CROWS_BELL_SECONDS = b.comment("На сколько секунд колокол распугивает ворон")
                .defineInRange("bellSeconds", 30, 0, 3600);
        CROWS_BELL_RADIUS = b.comment("В каком радиусе колокол распугивает ворон")
                .defineInRange("bellRadius", 32, 0, 256);

        b.pop();

        b.comment("Набеги гнёзд: гнездо узнаёт, где живут игроки, разведывает базу и ночью ведёт "
                + "на неё отряд")
                .push("raids");

        RAIDS_ENABLED = b.comment("Включить набеги гнёзд").define("enabled", true);
        RAIDS_SCOUTING = b.comment("Гнёзда разведывают базы игроков (иначе нападают только на "
                        + "места, где игрок спит)")
                .define("scouting", true);
        RAIDS_MIN_STAGE = b.comment("С какой стадии гнездо ходит в набеги")
                .defineInRange("minStage", 2, 1, 4);
        RAIDS_MIN_NIGHTS = b.comment("Сколько ночей между набегами одного гнезда как минимум")
                .defineInRange("minNights", 2, 1, 1000);
        RAIDS_MAX_NIGHTS = b.comment("Сколько ночей между набегами одного гнезда как максимум")
                .defineInRange("maxNights", 3, 1, 1000);
        RAIDS_ON_BLOOD_MOON = b.comment("Гнёзда ходят в набеги и в Кровавую луну")
                .define("onBloodMoon", true);
        RAIDS_RANGE = b.comment("На каком расстоянии (в блоках) от гнезда его набеги ищут базы "
                        + "игроков")
                .defineInRange("range", 320, 16, 10000);
        RAIDS_MIN_PARTY = b.comment("Сколько зомби идёт в набег как минимум")
                .defineInRange("minParty", 4, 1, 256);
        RAIDS_MAX_PARTY = b.comment("Сколько зомби идёт в набег как максимум")
                .defineInRange("maxParty", 20, 1, 256);
        RAIDS_MAX_PARTY_BLOOD_MOON = b.comment("Сколько зомби идёт в набег в Кровавую луну как "
                        + "максимум")
                .defineInRange("maxPartyBloodMoon", 32, 1, 256);
        RAIDS_PARTY_SHARE = b.comment("Какая доля жильцов гнезда уходит в набег")
                .defineInRange("partyShare", 0.6, 0.0, 1.0);
        RAIDS_MAX_ALIVE = b.comment("Сколько участников набега может одновременно быть живыми "
                        + "мобами (остальные ждут в лагере)")
                .defineInRange("maxAlive", 25, 0, 256);
        RAIDS_MAX_CONCURRENT = b.comment("Сколько набегов может идти одновременно")
                .defineInRange("maxConcurrent", 2, 1, 64);
        RAIDS_CAMP_MIN_DISTANCE = b.comment("Ближе скольких блоков от базы набег не разбивает "
                        + "лагерь")
                .defineInRange("campMinDistance", 30, 4, 256);
        RAIDS_CAMP_MAX_DISTANCE = b.comment("Дальше скольких блоков от базы набег не разбивает "
                        + "лагерь")
                .defineInRange("campMaxDistance", 40, 4, 256);
        RAIDS_RECOVERY_NIGHTS_MIN = b.comment("Сколько ночей гнездо приходит в себя после отбитого "
                        + "набега как минимум")
                .defineInRange("recoveryNightsMin", 2, 0, 1000);
        RAIDS_RECOVERY_NIGHTS_MAX = b.comment("Сколько ночей гнездо приходит в себя после отбитого "
                        + "набега как максимум")
                .defineInRange("recoveryNightsMax", 4, 0, 1000);
        RAIDS_AVOID_DAYS = b.comment("Сколько дней гнездо обходит базу, о которую разбился набег")
                .defineInRange("avoidDays", 5, 0, 1000);
        RAIDS_PROBE_FIRST = b.comment("Сначала на новую базу идёт небольшой пробный отряд")
                .define("probeFirst", true);
        RAIDS_MIN_WEALTH = b.comment("Сколько добра должно быть на базе, чтобы на неё стоило идти")
                .defineInRange("minWealth", 60, 0, 100000);
        RAIDS_SHARED_BASE_ONE_OWNER = b.comment("Общая база нескольких игроков считается базой "
                        + "одного из них")
                .define("sharedBaseOneOwner", false);
        RAIDS_NO_SLEEP_NEAR_CAMP = b.comment("Нельзя спать рядом с лагерем набега")
                .define("noSleepNearCamp", true);
        RAIDS_NO_SLEEP_WHILE_RAIDED = b.comment("Нельзя спать, пока на твою базу идёт набег")
                .define("noSleepWhileRaided", true);
        RAIDS_SLEEP_SPARES_NEAR = b.comment("Если игрок всё же заснул, зомби набега рядом с ним "
                        + "уходят")
                .define("sleepSparesNear", true);
        RAIDS_CART = b.comment("Набег везёт добычу домой на телеге").define("cart", true);
        // Listed in STEPS as raids.cartRebuildNights: files at version 1 or below that hold 3 get
        // 0, the current default.
        RAIDS_CART_REBUILD_NIGHTS = b.comment("Через сколько ночей гнездо строит новую телегу "
                        + "вместо потерянной")
                .defineInRange("cartRebuildNights", 0, 0, 100);
        // The default 30 seconds is returned as 600 ticks by raidCartStuck.
        RAIDS_CART_STUCK = b.comment("Через сколько секунд без движения телега считается "
                        + "застрявшей")
                .defineInRange("cartStuckSeconds", 30, 1, 3600);
        RAIDS_COLLECTORS = b.comment("С набегом ходят сборщики, которые уносят добычу")
                .define("collectors", true);
        RAIDS_COLLECTORS_PER_RAID = b.comment("Сколько сборщиков ходит с набегом")
                .defineInRange("collectorsPerRaid", 5, 0, 64);
        RAIDS_EXTRA_COLLECTORS = b.comment("Сколько сборщиков гнездо держит сверх числа своей "
                        + "стадии")
                .defineInRange("extraCollectors", 1, 0, 64);
        RAIDS_COLLECTOR_RANGE = b.comment("В каком радиусе сборщик ищет добычу")
                .defineInRange("collectorRange", 28, 1, 128);
        // Already in ticks, 0 to 24000, default 2400. raidCollectorSweep returns it without
        // conversion.
        RAIDS_COLLECTOR_SWEEP = b.comment("Сколько тиков сборщики обшаривают базу после боя")
                .defineInRange("collectorSweepTicks", 2400, 0, 24000);
        RAIDS_COLLECTORS_BOLD = b.comment("Сборщики не убегают от игрока")
                .define("collectorsBold", true);

        b.pop();

        b.comment("Набеги на деревни: гнёзда уводят жителей в плен, ковбои-зомби гонят их в загоны")
                .push("villages");

        VILLAGES_ENABLED = b.comment("Гнёзда ходят в набеги на деревни").define("enabled", true);
        // Listed in STEPS as villages.range: files at version 6 or below that hold 300 get 0.
        VILLAGES_RANGE = b.comment("Как далеко от гнезда может быть деревня для набега (0 - на "
                        + "любом расстоянии)")
                .defineInRange("range", 0, 0, 100000);
        VILLAGES_EVERY_NIGHTS = b.comment("Раз в сколько ночей гнездо ходит на деревню")
                .defineInRange("everyNights", 3, 1, 1000);
        VILLAGES_REST_DAYS = b.comment("Сколько дней деревня отдыхает после набега")
                .defineInRange("restDays", 3, 0, 1000);
        VILLAGES_KEEP = b.comment("Сколько взрослых жителей набег всегда оставляет в деревне")
                .defineInRange("keep", 3, 0, 100);
        VILLAGES_PAPER_RAIDS = b.comment("Гнездо ходит на далёкие деревни и тогда, когда рядом нет "
                        + "игроков (на бумаге)")
                .define("paperRaids", true);
        // Default 2. villagesHomeCaptives lets testHomeCaptives replace it.
        VILLAGES_HOME_CAPTIVES = b.comment("Сколько пленников гнездо приводит с такого набега")
                .defineInRange("homeCaptives", 2, 0, 64);
        VILLAGES_COWBOYS = b.comment("Сколько ковбоев-зомби может быть у гнезда")
                .defineInRange("cowboys", 2, 0, 16);
        VILLAGES_CAPTIVES_PER_COWBOY = b.comment("Сколько пленников гонит один ковбой")
                .defineInRange("captivesPerCowboy", 2, 1, 16);
        VILLAGES_COWBOY_RETURN_DAYS = b.comment("Через сколько дней у гнезда появляется новый "
                        + "ковбой, если прежний погиб")
                .defineInRange("cowboyReturnDays", 3, 0, 1000);
        VILLAGES_COWBOY_ARRIVALS = b.comment("Новые ковбои приезжают в гнездо верхом")
                .define("cowboyArrivals", true);
        VILLAGES_WHIP_DISARMS = b.comment("Кнут ковбоя выбивает оружие из рук")
                .define("whipDisarms", true);
        VILLAGES_WHIP_THROWS_RIDER = b.comment("Кнут ковбоя сдёргивает всадника с лошади")
                .define("whipThrowsRider", true);
        VILLAGES_WARN = b.comment("Деревня предупреждает игроков рядом о набеге колоколом")
                .define("warn", true);
        VILLAGES_CONVERT = b.comment("Пленники в загонах гнезда со временем становятся "
                        + "зомби-жителями")
                .define("convert", true);
        VILLAGES_CONVERT_NIGHTS = b.comment("Через сколько ночей в загоне пленник становится зомби")
                .defineInRange("convertNights", 3, 1, 1000);
        VILLAGES_TRADES = b.comment("Гнездо торгует пленниками с другими гнёздами за помощь")
                .define("trades", true);
        VILLAGES_HANDS_PER_TRADE = b.comment("Сколько жильцов гнездо отдаёт за одного пленника")
                .defineInRange("handsPerTrade", 2, 1, 16);
        VILLAGES_ZOO = b.comment("Гнездо держит пленников в зверинце").define("zoo", true);
        VILLAGES_ZOO_BEDS = b.comment("Сколько кроватей стоит в зверинце")
                .defineInRange("zooBeds", 2, 0, 16);
        // The key is wardenArrivals, while the field is VILLAGES_WARDEN; wardenArrivals() reads
        // it.
        VILLAGES_WARDEN = b.comment("В гнездо с пленниками приходит надзиратель")
                .define("wardenArrivals", true);
        VILLAGES_FREED_GRACE = b.comment("Освобождённые жители какое-то время не боятся игрока, "
                        + "который их спас")
                .define("freedGrace", true);
        VILLAGES_STRANGERS_SETTLE = b.comment("Освобождённые жители без дома селятся в ближайшей "
                        + "деревне")
                .define("strangersSettle", true);
        VILLAGES_SETTLE_RANGE = b.comment("В каком радиусе освобождённый житель ищет деревню")
                .defineInRange("settleRange", 64.0, 0.0, 1024.0);

        b.pop();

        b.comment("Тайны гнезда (1.8.5): кабинет, летопись, ловушки у ворот")
                .push("secrets");

        // secretsStudy reads this only while fixes185 is on.
        SECRETS_STUDY = b.comment("В гнезде есть кабинет, где хранится дневник гнезда")
                .define("study", true);
        SECRETS_CHRONICLE = b.comment("Гнездо ведёт летопись своих дел").define("chronicle", true);
        SECRETS_TRAPS = b.comment("Гнездо роет ловушки у ворот").define("traps", true);
        SECRETS_PITS = b.comment("Ловушки-ямы").define("pits", true);
        SECRETS_PIT_SPIKES = b.comment("На дне ям колья").define("pitSpikes", true);
        SECRETS_GRAVEL = b.comment("Ловушки из гравия над головой").define("gravel", true);
        SECRETS_GRAVEL_REARM_DAYS = b.comment("Через сколько дней гравийная ловушка заряжается "
                        + "снова")
                .defineInRange("gravelRearmDays", 1, 0, 100);
        // The default 60 seconds is returned as 1200 ticks.
        SECRETS_TRAP_RESET_SECONDS = b.comment("Через сколько секунд яма снова закрывается")
                .defineInRange("trapResetSeconds", 60, 0, 3600);
        SECRETS_TRAPS_NEED_LOOKOUT = b.comment("Ловушки срабатывают, только если рядом дозорный "
                        + "гнезда")
                .define("trapsNeedLookout", false);
        SECRETS_BAIT_CHEST = b.comment("Над ямой стоит сундук-приманка").define("baitChest", true);

        b.pop();

        b.comment("Грамотей: зомби-писарь гнезда, который ведёт дневник и ходит с набегами")
                .push("gramotey");

        GRAMOTEY_ENABLED = b.comment("В гнезде есть грамотей").define("enabled", true);
        GRAMOTEY_WITH_RAIDS = b.comment("Грамотей ходит с набегами и записывает, что видел")
                .define("withRaids", true);
        GRAMOTEY_RETURN_DAYS = b.comment("Через сколько дней в гнезде появляется новый грамотей, "
                        + "если прежний погиб")
                .defineInRange("returnDays", 3, 0, 1000);

        b.pop();

        b.comment("Хозяйство гнезда: бойня, лазарет, конюшня, трофейная, грибница, огород и "
                + "лесопилка рядом с залами")
                .push("farmstead");

        // The four room switches slaughterhouse, infirmary, stable and trophyRoom are read through
        // farm().
        FARM_SLAUGHTERHOUSE = b.comment("Бойня: мясник разделывает туши, кладовая переезжает туда")
                .define("slaughterhouse", true);
        FARM_INFIRMARY = b.comment("Лазарет: раненые жильцы лечатся на койках")
                .define("infirmary", true);
        // Default 12.0. infirmaryHeal narrows it to a float.
        FARM_INFIRMARY_HEAL = b.comment("Сколько здоровья восстанавливает ночь на койке")
                .defineInRange("infirmaryHeal", 12.0, 0.0, 100.0);
        FARM_STABLE = b.comment("Конюшня, где стоит обоз набегов").define("stable", true);
        FARM_STABLE_ALWAYS = b.comment("Если конюшня не помещается в скале, гнездо строит её "
                        + "снаружи")
                .define("stableAlways", true);
        // The key is trophyRoom, read through farmTrophy.
        FARM_TROPHY = b.comment("Трофейная с добычей набегов").define("trophyRoom", true);
        // mushroom, garden and lumber are read through harvest(), so testHarvest set to false
        // turns all three off.
        FARM_MUSHROOM = b.comment("Грибница").define("mushroom", true);
        FARM_MUSHROOMS_PER_DAY = b.comment("Сколько грибов грибница даёт за день")
                .defineInRange("mushroomsPerDay", 2, 0, 64);
        FARM_GARDEN = b.comment("Огород").define("garden", true);
        FARM_GARDEN_CROPS = b.comment("Сколько урожая огород даёт за день")
                .defineInRange("gardenCrops", 4, 0, 64);
        FARM_GARDEN_ALWAYS = b.comment("Огород разбивают и на обжитой земле, на грядке или в "
                        + "подземной комнате, если вокруг нет дикой земли")
                .define("gardenAlways", true);
        // The range allows only 1 or 2.
        FARM_GARDEN_PLOTS = b.comment("Сколько огородов может быть у гнезда (второй появляется на "
                        + "четвёртой стадии)")
                .defineInRange("gardenPlots", 2, 1, 2);
        FARM_LUMBER = b.comment("Лесопилка: жильцы рубят деревья рядом с гнездом")
                .define("lumber", true);
        FARM_LUMBER_RADIUS = b.comment("В каком радиусе от гнезда рубят деревья")
                .defineInRange("lumberRadius", 24, 4, 128);
        // The key is lumberLogsPerDay, while the field is FARM_LUMBER_LOGS.
        FARM_LUMBER_LOGS = b.comment("Сколько брёвен в день даёт лесопилка")
                .defineInRange("lumberLogsPerDay", 3, 0, 64);
        FARM_LUMBER_GROVE = b.comment("Сколько деревьев жильцы сажают у лесопилки")
                .defineInRange("lumberGrove", 6, 0, 64);
        FARM_MUSHROOM_ROOMS = b.comment("Сколько грибниц может быть у гнезда (вторая появляется на "
                        + "третьей стадии, третья на четвёртой)")
                .defineInRange("mushroomRooms", 3, 1, 3);
        FARM_LUMBER_PLANTS = b.comment("Сколько саженцев жильцы сажают за ночь (0 - не сажают)")
                .defineInRange("lumberPlants", 2, 0, 64);
        FARM_WELL_FED = b.comment("Сытое гнездо: жильцы, которых кормят грибами и урожаем, лечатся "
                        + "вдвое лучше и зовут новых")
                .define("wellFed", true);
        FARM_ROOM_LOOK = b.comment("Готовые комнаты понемногу обставляются, пока рядом нет игроков")
                .define("roomLook", true);
        FARM_ROOMS_IN_CAVES = b.comment("Комнаты могут стоять в пещерах, а не только в цельной "
                        + "скале")
                .define("roomsInCaves", true);
        FARM_ROOMS_ALWAYS = b.comment("Комнаты строятся, даже когда игрок далеко (на бумаге)")
                .define("roomsAlways", true);
        FARM_ROOMS_GROW = b.comment("Комнаты растут вместе с гнездом (вторая и третья грибница)")
                .define("roomsGrow", true);
        FARM_ROOMS_IN_SIGHT = b.comment("Комнаты строятся и на глазах у игрока, понемногу")
                .define("roomsInSight", true);
        FARM_ROOM_BLOCKS_PER_SECOND = b.comment("Сколько блоков в секунду ставится, когда комната "
                        + "строится на глазах")
                .defineInRange("roomBlocksPerSecond", 20, 1, 1000);

        b.pop();

        b.comment("Штаб гнезда: разведчики зарисовывают базы игроков, грамотей ведёт на них досье, "
                + "капитан планирует набеги по карте")
                .push("hq");

        HQ_ENABLED = b.comment("В гнезде есть штаб").define("enabled", true);
        HQ_CAPTAIN = b.comment("Капитан гнезда сидит в штабе и готовит набеги")
                .define("captain", true);
        HQ_MAP = b.comment("В штабе висит карта баз игроков").define("map", true);
        HQ_VILLAGES = b.comment("На карте штаба отмечены деревни").define("villages", true);
        HQ_DOSSIERS = b.comment("Грамотей ведёт досье на игроков").define("dossiers", true);
        HQ_DECOR = b.comment("Штаб обставлен: стол, знамёна, свечи").define("decor", true);
        // The default 10 seconds is returned as 200 ticks by hqWriteTicks.
        HQ_WRITE_SECONDS = b.comment("Сколько секунд грамотей пишет одну страницу досье")
                .defineInRange("writeSeconds", 10, 1, 600);

        b.pop();

        b.comment("Разведчик гнезда: днём ходит к базам игроков и зарисовывает их для набегов")
                .push("scout");

        SCOUT_ENABLED = b.comment("Гнездо посылает разведчика").define("enabled", true);
        SCOUT_EVERY_DAYS = b.comment("Раз в сколько дней разведчик ходит к базе")
                .defineInRange("everyDays", 3, 1, 1000);
        // The default 120 seconds is returned as 2400 ticks by scoutMaxTicks.
        SCOUT_MAX_SECONDS = b.comment("Сколько секунд разведчик остаётся у базы")
                .defineInRange("maxSeconds", 120, 1, 3600);

        b.pop();

        b.comment("Награды игрокам: опыт за капитанов и сердца гнёзд, подарки спасённых, "
                + "достижения")
                .push("rewards");

        REWARDS_ENABLED = b.comment("Включить награды").define("enabled", true);
        REWARDS_ANNOUNCE = b.comment("Весь сервер узнаёт, кто разрушил сердце гнезда")
                .define("announce", true);
        REWARDS_CAPTAIN_XP = b.comment("Сколько опыта даёт убитый капитан")
                .defineInRange("captainXp", 30, 0, 10000);
        // The four stage rewards default to 50, 100, 200 and 300; rewardsHeartXp picks among them.
        REWARDS_HEART_XP_1 = b.comment("Сколько опыта даёт сердце гнезда первой стадии")
                .defineInRange("heartXpStage1", 50, 0, 100000);
        REWARDS_HEART_XP_2 = b.comment("Сколько опыта даёт сердце гнезда второй стадии")
                .defineInRange("heartXpStage2", 100, 0, 100000);
        REWARDS_HEART_XP_3 = b.comment("Сколько опыта даёт сердце гнезда третьей стадии")
                .defineInRange("heartXpStage3", 200, 0, 100000);
        REWARDS_HEART_XP_4 = b.comment("Сколько опыта даёт сердце гнезда четвёртой стадии")
                .defineInRange("heartXpStage4", 300, 0, 100000);
        REWARDS_HERO = b.comment("Игрок, спасший пленников, становится героем деревни")
                .define("hero", true);
        REWARDS_GIFT_CHANCE = b.comment("Шанс (в процентах), что спасённый житель утром принесёт "
                        + "подарок")
                .defineInRange("giftChance", 25, 0, 100);
        REWARDS_ADVANCEMENTS = b.comment("Достижения мода").define("advancements", true);

        b.pop();

        b.comment("Уроки: зомби гнезда запоминают, какая оборона их убивала, и учатся её обходить")
                .push("learning");

        LEARNING_ENABLED = b.comment("Зомби учатся на своих потерях").define("enabled", true);
        LEARNING_FADE_DAYS = b.comment("Через сколько дней без новых потерь урок забывается")
                .defineInRange("fadeDays", 10, 1, 1000);

        b.pop();

        b.comment("Добыча: зомби подбирают вещи погибших игроков")
                .push("loot");

        LOOT_DEATH_PILE = b.comment("Зомби собирают вещи, выпавшие из погибшего игрока")
                .define("deathPile", true);
        LOOT_CARRY_HOME = b.comment("Зомби гнезда уносят собранное домой")
                .define("carryHome", true);

        b.pop();

        b.comment("Наёмники (1.9.7): жители, которых нанимают по контракту на кровати; они живут "
                + "на базе и защищают её")
                .push("mercs");

        MERCS_ENABLED = b.comment("Включить наёмников").define("enabled", true);
        MERCS_CONTRACT_PRICE = b.comment("Цена контракта у картографа в изумрудах")
                .defineInRange("contractPrice", 10, 1, 64);
        MERCS_CONTRACT_LEVEL = b.comment("С какого уровня картограф продаёт контракты")
                .defineInRange("contractLevel", 2, 1, 5);
        MERCS_MAX_PER_BASE = b.comment("Сколько наёмников можно нанять на одну базу")
                .defineInRange("maxPerBase", 6, 1, 64);
        // Default 30.0. mercsHealthOf doubles it for NBHEV.
        MERCS_HEALTH = b.comment("Здоровье наёмника").defineInRange("health", 30.0, 1.0, 1000.0);
        MERCS_MAN_AT_ARMS = b.comment("Латник парирует, отвечает ударом и держит строй")
                .define("manAtArmsSkills", true);
        // Default 40.0, used by mercsHealthOf only while manAtArmsSkills is on.
        MERCS_MAN_AT_ARMS_HEALTH = b.comment("Здоровье латника")
                .defineInRange("manAtArmsHealth", 40.0, 1.0, 1000.0);
        // engineer, standardBearer and sapper are the switches mercsKindOn consults for kinds
        // whose added() is true.
        MERCS_ENGINEER = b.comment("Можно нанять инженера, который обслуживает баллисты и миномёты")
                .define("engineer", true);
        MERCS_STANDARD_BEARER = b.comment("Можно нанять знаменосца").define("standardBearer", true);
        MERCS_SAPPER = b.comment("Можно нанять сапёра, который ставит ловушки, подпорки и мины")
                .define("sapper", true);
        MERCS_MEDIC_HEAL = b.comment("Сколько здоровья лекарь восстанавливает за раз")
                .defineInRange("medicHeal", 4.0, 0.0, 100.0);
        MERCS_CROSSBOW_DAMAGE = b.comment("Урон болта арбалетчика (2.0 - как у обычного арбалета)")
                .defineInRange("crossbowDamage", 2.0, 0.0, 100.0);
        MERCS_MEAL_FOOD = b.comment("Сколько еды наёмник съедает за день")
                .defineInRange("mealFood", 2, 0, 64);
        MERCS_HUNGRY_DAYS = b.comment("Через сколько голодных дней наёмник уходит")
                .defineInRange("hungryDaysToLeave", 3, 1, 100);
        // veteranMerit defaults to 10 and heroMerit to 25. Nothing in the spec requires the hero
        // value to be above the veteran one.
        MERCS_VETERAN_MERIT = b.comment("Сколько заслуг нужно, чтобы стать ветераном")
                .defineInRange("veteranMerit", 10, 1, 10000);
        MERCS_HERO_MERIT = b.comment("Сколько заслуг нужно, чтобы стать героем")
                .defineInRange("heroMerit", 25, 1, 10000);
        MERCS_GEAR_WEARS = b.comment("Снаряжение, выданное наёмнику, изнашивается")
                .define("gearWears", true);
        MERCS_QUIVER_FROM_CHEST = b.comment("Арбалетчик берёт болты из сундука базы")
                .define("quiverFromChest", true);
        MERCS_RAID_REACTION = b.comment("Наёмники готовятся к бою, когда объявлен набег")
                .define("raidReaction", true);
        MERCS_SLEEP_BY_DAY = b.comment("Ночной дозор днём спит").define("sleepByDay", true);
        MERCS_GUARD_RANGE = b.comment("В каком радиусе от своей кровати наёмник охраняет базу")
                .defineInRange("guardRange", 16.0, 1.0, 128.0);
        // Default 30 seconds. mercsReturnTicks multiplies either this or testReturnSeconds by 20.
        MERCS_RETURN_SECONDS = b.comment("Через сколько секунд наёмник, оказавшийся за стенами, "
                        + "возвращается на базу")
                .defineInRange("returnSeconds", 30, 1, 3600);
        MERCS_SAFE_FOOTING = b.comment("Наёмники не ходят по краю, откуда можно упасть")
                .define("safeFooting", true);
        MERCS_STAY_INSIDE = b.comment("Наёмники не выходят за стены базы")
                .define("stayInside", true);
        MERCS_WALL_POSTS = b.comment("Наёмники занимают посты на стенах").define("wallPosts", true);
        // Read through mercsEngineerPosts, which returns false while testCrewFixesOff is set.
        MERCS_ENGINEER_POSTS = b.comment("Инженер встаёт на пост у своей баллисты")
                .define("engineerPosts", true);
        MERCS_ENGINEER_AMMO_RANGE = b.comment("В каком радиусе инженер берёт снаряды из сундуков")
                .defineInRange("engineerAmmoRange", 24, 1, 128);
        MERCS_BANNER_RANGE = b.comment("Радиус знамени знаменосца")
                .defineInRange("bannerRange", 12, 1, 64);
        MERCS_BANNER_BONUS = b.comment("На сколько процентов знамя усиливает наёмников рядом")
                .defineInRange("bannerBonus", 20, 0, 100);
        MERCS_SAPPER_TRAPS = b.comment("Сколько ловушек из своей сумки сапёр ставит за ночь")
                .defineInRange("sapperTraps", 4, 0, 64);
        MERCS_SAPPER_BRACES = b.comment("Сколько подпорок из своей сумки сапёр ставит за ночь")
                .defineInRange("sapperBraces", 4, 0, 64);
        MERCS_SAPPER_OWN_TRAPS = b.comment("Сколько ловушек сапёр делает сам вечером перед "
                        + "Кровавой луной")
                .defineInRange("sapperOwnTraps", 2, 0, 64);
        MERCS_SAPPER_OWN_BRACES = b.comment("Сколько подпорок сапёр делает сам вечером перед "
                        + "Кровавой луной")
                .defineInRange("sapperOwnBraces", 2, 0, 64);
        // Read through mercsSapperOnBloodMoon, which returns false while testCrewFixesOff is set.
        MERCS_SAPPER_ON_BLOOD_MOON = b.comment("Перед Кровавой луной сапёр готовит ловушки и "
                        + "подпорки сам")
                .define("sapperOnBloodMoon", true);
        MERCS_SAPPER_SAFE_TRAPS = b.comment("Сапёр не ставит ловушки там, где ходят игроки и "
                        + "жители")
                .define("sapperSafeTraps", true);
        MERCS_SAPPER_MINES = b.comment("Сколько мин сапёр закладывает за ночь")
                .defineInRange("sapperMines", 4, 0, 64);
        MERCS_SAPPER_MINE_RADIUS = b.comment("Радиус взрыва мины")
                .defineInRange("sapperMineRadius", 3.0, 0.5, 16.0);
        MERCS_SAPPER_MINE_DAMAGE = b.comment("Урон взрыва мины")
                .defineInRange("sapperMineDamage", 10.0, 0.0, 1000.0);
        MERCS_SAPPER_BARRICADES = b.comment("Сколько баррикад сапёр ставит в проломах за ночь")
                .defineInRange("sapperBarricades", 2, 0, 64);
        MERCS_SAPPER_BARRICADE_HEALTH = b.comment("Прочность баррикады")
                .defineInRange("sapperBarricadeHealth", 40, 1, 1000);
        MERCS_SAPPER_COUNTER = b.comment("Сапёр бросает склянки в зомби-сапёров, чтобы обезвредить "
                        + "их")
                .define("sapperCounter", true);
        MERCS_SAPPER_COUNTER_RANGE = b.comment("С какого расстояния он бросает склянки")
                .defineInRange("sapperCounterRange", 12, 1, 64);
        // The default 5 seconds is returned as 100 ticks.
        MERCS_SAPPER_COUNTER_SECONDS = b.comment("Пауза между склянками в секундах")
                .defineInRange("sapperCounterSeconds", 5, 0, 600);

        b.pop();

        b.comment("Снаряжение охотников на зомби: баллисты, миномёты, газонокосилка, "
                + "скорострельный арбалет, святая вода и ловушки")
                .push("hunters");

        // This switch and the ten below it up to namedBarrels are looked up by key name in
        // HUNTER_FEATURES, so each name given to define must match a key of that map.
        HUNTERS_NETHERITE_BALLISTA = b.comment("Незеритовая баллиста с прицелом")
                .define("netheriteBallista", true);
        HUNTERS_SOUL_BRAZIER = b.comment("Жаровня душ (огнемёт из баллисты)")
                .define("soulBrazier", true);
        HUNTERS_MORTAR = b.comment("Миномёт").define("mortar", true);
        HUNTERS_TSAR_MORTAR = b.comment("Царь-миномёт").define("tsarMortar", true);
        HUNTERS_LAWNMOWER = b.comment("Газонокосилка").define("lawnmower", true);
        HUNTERS_RAPID_CROSSBOW = b.comment("Скорострельный арбалет").define("rapidCrossbow", true);
        HUNTERS_FROST_BOLT = b.comment("Ледяные болты").define("frostBolt", true);
        HUNTERS_FLETCHING = b.comment("Стол лучника делает стрелы и болты охотников")
                .define("fletching", true);
        HUNTERS_HOLY_WATER = b.comment("Святую воду можно сварить").define("holyWater", true);
        HUNTERS_SCULK_LINK = b.comment("Скалк-связь: баллисты и миномёты передают друг другу цели")
                .define("sculkLink", true);
        HUNTERS_NAMED_BARRELS = b.comment("Бочки с именем зомби не ломают и не грабят")
                .define("namedBarrels", true);
        HUNTERS_BALLISTA_DAMAGE = b.comment("Урон тяжёлого болта баллисты")
                .defineInRange("ballistaDamage", 30.0, 0.0, 1000.0);
        HUNTERS_BALLISTA_PIERCE = b.comment("Сквозь скольких зомби пролетает болт")
                .defineInRange("ballistaPierce", 5, 1, 16);
        // The default 4.0 seconds is rounded to 80 ticks by huntersBallistaReloadTicks.
        HUNTERS_BALLISTA_RELOAD = b.comment("Сколько секунд баллиста перезаряжается (незеритовая "
                        + "вдвое быстрее)")
                .defineInRange("ballistaReloadSeconds", 4.0, 0.1, 60.0);
        HUNTERS_BALLISTA_RACK = b.comment("Сколько болтов помещается на стойке баллисты (у "
                        + "незеритовой вдвое больше)")
                .defineInRange("ballistaRack", 16, 1, 64);
        HUNTERS_BALLISTA_BLAST = b.comment("Урон взрыва разрывного болта")
                .defineInRange("ballistaBlast", 6.0, 0.0, 100.0);
        HUNTERS_BALLISTA_BLAST_RADIUS = b.comment("Радиус взрыва разрывного болта")
                .defineInRange("ballistaBlastRadius", 3.0, 0.0, 16.0);
        // In seconds; huntersBallistaFireSeconds returns seconds.
        HUNTERS_BALLISTA_FIRE_SECONDS = b.comment("На сколько секунд поджигает зажигательный болт")
                .defineInRange("ballistaFireSeconds", 8, 0, 60);
        HUNTERS_BALLISTA_FIRE_HOPS = b.comment("На скольких зомби рядом перекидывается огонь "
                        + "зажигательного болта")
                .defineInRange("ballistaFireHops", 2, 0, 16);
        HUNTERS_BALLISTA_CONVERGE = b.comment("Баллиста сама наводится на зомби, на которого "
                        + "смотрит стрелок")
                .define("ballistaConverge", true);
        HUNTERS_BALLISTA_REDSTONE = b.comment("Баллиста и жаровня стреляют по сигналу редстоуна")
                .define("ballistaRedstone", true);
        HUNTERS_CHEST_FEED = b.comment("Баллиста берёт болты из сундука под собой")
                .define("chestFeed", true);
        HUNTERS_CREW_RELOAD = b.comment("Во сколько раз быстрее перезаряжается баллиста, которую "
                        + "крутит наёмник-инженер (меньше 1 - как без него)")
                .defineInRange("crewReload", 1.5, 0.0, 10.0);
        HUNTERS_HEADSHOT_MULTIPLIER = b.comment("Во сколько раз больше урона от болта в голову")
                .defineInRange("headshotMultiplier", 3.0, 1.0, 10.0);
        HUNTERS_NETHERITE_DAMAGE_FACTOR = b.comment("Во сколько раз сильнее болты незеритовой "
                        + "баллисты")
                .defineInRange("netheriteDamageFactor", 1.4, 1.0, 10.0);
        HUNTERS_SIGHT_RANGE = b.comment("Дальность прицела незеритовой баллисты")
                .defineInRange("sightRange", 48, 1, 256);
        // The default 10 seconds is returned as 200 ticks.
        HUNTERS_SIGHT_MARK_SECONDS = b.comment("Сколько секунд светится зомби, отмеченный прицелом")
                .defineInRange("sightMarkSeconds", 10, 0, 600);
        HUNTERS_SIGHT_MARK_FACTOR = b.comment("Во сколько раз больше урона получает отмеченный "
                        + "зомби")
                .defineInRange("sightMarkFactor", 1.25, 1.0, 10.0);
        // Read through huntersSightConverge, which returns false while testCrewFixesOff is set.
        HUNTERS_SIGHT_CONVERGE = b.comment("Незеритовая баллиста наводится на отмеченного зомби")
                .define("sightConverge", true);
        HUNTERS_CRYSTAL_DAMAGE = b.comment("Урон кристального болта")
                .defineInRange("crystalDamage", 60.0, 0.0, 1000.0);
        HUNTERS_CRYSTAL_RADIUS = b.comment("Радиус взрыва кристального болта")
                .defineInRange("crystalRadius", 7.0, 0.0, 16.0);
        HUNTERS_CRYSTAL_BREAKS = b.comment("Кристальный болт ломает блоки")
                .define("crystalBreaks", true);
        // The default 5 seconds is returned as 100 ticks.
        HUNTERS_FROST_SECONDS = b.comment("На сколько секунд ледяной болт замораживает")
                .defineInRange("frostSeconds", 5, 0, 60);
        HUNTERS_DECOY_RANGE = b.comment("С какого расстояния зомби слышат стрелу-приманку")
                .defineInRange("decoyRange", 24.0, 0.0, 128.0);
        // bearTrapDamage defaults to 6.0 and bearTrapSeconds to 3; the seconds become 60 ticks.
        HUNTERS_BEAR_TRAP_DAMAGE = b.comment("Урон капкана")
                .defineInRange("bearTrapDamage", 6.0, 0.0, 100.0);
        HUNTERS_BEAR_TRAP_SECONDS = b.comment("На сколько секунд капкан держит зомби")
                .defineInRange("bearTrapSeconds", 3, 0, 60);
        HUNTERS_BRAZIER_RANGE = b.comment("Дальность пламени жаровни душ")
                .defineInRange("brazierRange", 8.0, 1.0, 32.0);
        // Default 2. huntersBrazierReach lets testBrazierReach replace it.
        HUNTERS_BRAZIER_REACH = b.comment("Ширина конуса пламени")
                .defineInRange("brazierReach", 2, 0, 16);
        HUNTERS_BRAZIER_DAMAGE = b.comment("Урон пламени жаровни")
                .defineInRange("brazierDamage", 4.0, 0.0, 100.0);
        // brazierBurnSeconds 5 and brazierFuelSeconds 40 by default, returned as 100 and 800
        // ticks.
        HUNTERS_BRAZIER_BURN_SECONDS = b.comment("Сколько секунд горит огонь душ на зомби")
                .defineInRange("brazierBurnSeconds", 5, 0, 60);
        HUNTERS_BRAZIER_FUEL_SECONDS = b.comment("На сколько секунд хватает одного угля")
                .defineInRange("brazierFuelSeconds", 40, 1, 3600);
        HUNTERS_BRAZIER_FRIGHT = b.comment("Зомби в пламени жаровни в страхе отступают")
                .define("brazierFright", true);
        HUNTERS_SOUL_FIRE_IN_RAIN = b.comment("Огонь душ не гаснет под дождём (гасит только вода)")
                .define("soulFireInRain", true);
        // Listed in STEPS as hunters.mortarDamage: files at version 10 or below that hold 15.0 get
        // 24.0.
        HUNTERS_MORTAR_DAMAGE = b.comment("Урон снаряда миномёта в центре разрыва")
                .defineInRange("mortarDamage", 24.0, 0.0, 1000.0);
        // Listed in STEPS as hunters.mortarRadius: files at version 10 or below that hold 3.0 get
        // 4.0.
        HUNTERS_MORTAR_RADIUS = b.comment("Радиус разрыва снаряда миномёта")
                .defineInRange("mortarRadius", 4.0, 0.5, 16.0);
        HUNTERS_MORTAR_FALLOFF = b.comment("Какая доля урона остаётся у края разрыва")
                .defineInRange("mortarFalloff", 0.4, 0.0, 1.0);
        // Already in ticks, default 10. huntersMortarStunTicks returns it unconverted.
        HUNTERS_MORTAR_STUN = b.comment("На сколько тиков разрыв оглушает зомби")
                .defineInRange("mortarStunTicks", 10, 0, 600);
        // The default 5 seconds is returned as 100 ticks.
        HUNTERS_MORTAR_RELOAD = b.comment("Сколько секунд миномёт перезаряжается")
                .defineInRange("mortarReloadSeconds", 5, 1, 600);
        HUNTERS_MORTAR_CREW_FIRES = b.comment("Наёмник-инженер сам стреляет из миномёта")
                .define("mortarCrewFires", true);
        // The default 5 seconds is returned as 100 ticks by huntersFirePatchTicks.
        HUNTERS_FIRE_PATCH = b.comment("Сколько секунд горит земля после зажигательного снаряда")
                .defineInRange("firePatchSeconds", 5, 0, 60);
        HUNTERS_FIRE_SHELL_SECONDS = b.comment("На сколько секунд зажигательный снаряд поджигает "
                        + "зомби")
                .defineInRange("fireShellSeconds", 6, 0, 60);
        HUNTERS_TSAR_DAMAGE = b.comment("Урон снаряда царь-миномёта")
                .defineInRange("tsarDamage", 40.0, 0.0, 1000.0);
        HUNTERS_TSAR_RADIUS = b.comment("Радиус разрыва снаряда царь-миномёта")
                .defineInRange("tsarRadius", 7.0, 0.5, 32.0);
        // Already in ticks, default 40, returned unconverted.
        HUNTERS_TSAR_STUN = b.comment("На сколько тиков разрыв царь-миномёта оглушает зомби")
                .defineInRange("tsarStunTicks", 40, 0, 600);
        // tsarReloadSeconds 20 and tsarLoadSeconds 3 by default, returned as 400 and 60 ticks.
        HUNTERS_TSAR_RELOAD = b.comment("Сколько секунд царь-миномёт перезаряжается")
                .defineInRange("tsarReloadSeconds", 20, 1, 600);
        HUNTERS_TSAR_LOAD = b.comment("Сколько секунд царь-миномёт заряжается")
                .defineInRange("tsarLoadSeconds", 3, 1, 600);
        // The range 1 to 15 matches the span of redstone signal strengths; the default is 14.
        HUNTERS_LINK_FREQUENCY = b.comment("Частота скалк-связи: сила сигнала, поданного сзади в "
                        + "откалиброванный скалк-сенсор (1-15)")
                .defineInRange("linkFrequency", 14, 1, 15);
        HUNTERS_LINK_RANGE = b.comment("Дальность скалк-связи")
                .defineInRange("linkRange", 64, 1, 512);
        // Default 30 seconds. huntersLinkMarkTicks multiplies either this or testLinkMarkSeconds
        // by 20.
        HUNTERS_LINK_MARK_SECONDS = b.comment("Сколько секунд держится цель, переданная по связи")
                .defineInRange("linkMarkSeconds", 30, 0, 600);
        HUNTERS_LINK_WITHOUT_SENSORS = b.comment("Связь работает и без скалк-сенсоров рядом")
                .define("linkWithoutSensors", true);
        HUNTERS_MOWER_RANGE = b.comment("Сколько блоков проезжает газонокосилка")
                .defineInRange("mowerRange", 24, 1, 128);
        HUNTERS_MOWER_RIDE_SECONDS = b.comment("Сколько секунд можно ехать на газонокосилке")
                .defineInRange("mowerRideSeconds", 30, 1, 600);
        HUNTERS_MOWER_RIDE_JUMP = b.comment("Газонокосилка с седоком перепрыгивает препятствия")
                .define("mowerRideJump", false);
        HUNTERS_MOWER_CUTS_GRASS = b.comment("Газонокосилка срезает траву и цветы")
                .define("mowerCutsGrass", true);
        HUNTERS_RAPID_MAGAZINE = b.comment("Сколько болтов в магазине скорострельного арбалета")
                .defineInRange("rapidMagazine", 10, 1, 64);
        HUNTERS_RAPID_SHOTS_PER_SECOND = b.comment("Сколько выстрелов в секунду")
                .defineInRange("rapidShotsPerSecond", 4.0, 0.1, 20.0);
        HUNTERS_RAPID_RELOAD = b.comment("Сколько секунд перезаряжается магазин")
                .defineInRange("rapidReloadSeconds", 3.0, 0.1, 60.0);
        // Listed in STEPS as hunters.holyWaterDamage: files at version 7 or below that hold 8.0
        // get 14.0.
        HUNTERS_HOLY_DAMAGE = b.comment("Урон святой воды зомби")
                .defineInRange("holyWaterDamage", 14.0, 0.0, 1000.0);
        HUNTERS_HOLY_RADIUS = b.comment("Радиус брызг святой воды")
                .defineInRange("holyWaterRadius", 4.0, 0.5, 16.0);
        HUNTERS_HOLY_CLOUD_DAMAGE = b.comment("Урон облака святой воды")
                .defineInRange("holyWaterCloudDamage", 4.0, 0.0, 1000.0);
        HUNTERS_HOLY_CLOUD_SECONDS = b.comment("Сколько секунд держится облако святой воды")
                .defineInRange("holyWaterCloudSeconds", 10, 0, 600);
        HUNTERS_HOLY_TRADES = b.comment("Священник продаёт святую воду")
                .define("holyWaterTrades", true);
        HUNTERS_HOLY_PRICE = b.comment("Цена святой воды в изумрудах")
                .defineInRange("holyWaterPrice", 6, 1, 64);

        b.pop();

        b.comment("Укрепления базы: колья, щиты на стенах, котлы со смолой, жаровни, пороховые "
                + "бочки, резонатор и засов на двери")
                .push("fort");

        FORT_STAKES_DAMAGE = b.comment("Урон кольев")
                .defineInRange("stakesDamage", 2.0, 0.0, 100.0);
        FORT_STAKES_SLOW = b.comment("С какой долей скорости зомби идут сквозь колья")
                .defineInRange("stakesSlow", 0.5, 0.0, 1.0);
        FORT_STAKES_HITS = b.comment("Сколько зомби колья ранят, прежде чем сломаться")
                .defineInRange("stakesHits", 16, 1, 1000);
        FORT_WALL_SHIELD_HITS = b.comment("Сколько ударов выдерживает щит на стене")
                .defineInRange("wallShieldHits", 20, 1, 1000);
        FORT_DOOR_BAR_BRUTE_BLOWS = b.comment("Сколько ударов громилы выдерживает засов на двери")
                .defineInRange("doorBarBruteBlows", 3, 1, 100);
        // pitchLoads defaults to 8 and pitchHoneyLoads to 4, so two bottles fill an empty pot if
        // each adds its loads in full.
        FORT_PITCH_LOADS = b.comment("Сколько порций смолы помещается в котёл")
                .defineInRange("pitchLoads", 8, 1, 64);
        FORT_PITCH_HONEY_LOADS = b.comment("Сколько порций смолы даёт одна бутылка мёда")
                .defineInRange("pitchHoneyLoads", 4, 1, 64);
        // Default 6.0. fortPitchDamage lets testPitchDamage replace it.
        FORT_PITCH_DAMAGE = b.comment("Урон горячей смолы")
                .defineInRange("pitchDamage", 6.0, 0.0, 100.0);
        FORT_PITCH_BURN_SECONDS = b.comment("На сколько секунд смола поджигает зомби")
                .defineInRange("pitchBurnSeconds", 5, 0, 60);
        FORT_PITCH_POOL_DAMAGE = b.comment("Урон лужи смолы под стеной")
                .defineInRange("pitchPoolDamage", 2.0, 0.0, 100.0);
        // The default 10 seconds is returned as 200 ticks.
        FORT_PITCH_POOL_SECONDS = b.comment("Сколько секунд держится лужа смолы")
                .defineInRange("pitchPoolSeconds", 10, 0, 600);
        FORT_PITCH_FEED = b.comment("Котёл сам берёт мёд и уголь из сундука рядом")
                .define("pitchFeed", true);
        FORT_PITCH_STOPS_BREAKING = b.comment("Зомби в горящей смоле не могут ломать стену")
                .define("pitchStopsBreaking", true);
        FORT_KEG_DAMAGE = b.comment("Урон взрыва пороховой бочки")
                .defineInRange("kegDamage", 12.0, 0.0, 1000.0);
        FORT_KEG_RADIUS = b.comment("Радиус взрыва пороховой бочки")
                .defineInRange("kegRadius", 3.0, 0.5, 16.0);
        FORT_KEG_CHAIN = b.comment("На каком расстоянии взрыв подрывает соседние бочки")
                .defineInRange("kegChain", 4.0, 0.0, 16.0);
        FORT_BRAZIER_LIGHT = b.comment("Сторожевая жаровня светит").define("brazierLight", true);
        FORT_HALLOW_BY_CLICK = b.comment("Жаровню освящают, щёлкнув по ней святой водой")
                .define("hallowByClick", true);
        FORT_HALLOWING_TRADES = b.comment("Книгу освящения можно купить у священника и найти в "
                        + "сундуках")
                .define("hallowingTrades", true);
        FORT_BLESSING_NIGHTS = b.comment("Сколько ночей держится освящение жаровни")
                .defineInRange("blessingNights", 3, 1, 100);
        FORT_BLESSING_RADIUS = b.comment("Радиус освящённой жаровни (каждое освящение прибавляет "
                        + "блок)")
                .defineInRange("blessingRadiusBase", 3, 1, 64);
        FORT_COPPER_PROTECTION = b.comment("Какую долю урона снимают медные пластины голема")
                .defineInRange("copperProtection", 0.5, 0.0, 1.0);
        FORT_COPPER_OXIDISE_DAYS = b.comment("Раз в сколько дней медные пластины темнеют на одну "
                        + "стадию")
                .defineInRange("copperOxidiseDays", 7, 1, 1000);
        FORT_GOLEM_SHOCK_DAMAGE = b.comment("Прибавка к удару голема, заряженного грозой")
                .defineInRange("golemShockDamage", 4.0, 0.0, 100.0);
        // The default 5.0 seconds is rounded to 100 ticks.
        FORT_ICE_FREEZE_SECONDS = b.comment("На сколько секунд ледяной голем замораживает зомби")
                .defineInRange("iceFreezeSeconds", 5.0, 0.0, 60.0);
        FORT_DUMMY_RANGE = b.comment("С какого расстояния зомби бросаются на чучело-приманку")
                .defineInRange("dummyRange", 16.0, 1.0, 128.0);
        // The default 10 seconds is returned as 200 ticks.
        FORT_DUMMY_CALL_OFF = b.comment("Через сколько секунд зомби понимают, что перед ними "
                        + "чучело")
                .defineInRange("dummyCallOffSeconds", 10, 0, 600);
        FORT_SOLID_ENGINES = b.comment("Баллисты и миномёты твёрдые: сквозь них не пройти")
                .define("solidEngines", true);
        FORT_RESONATOR_SIGNAL = b.comment("Резонатор звенит по сигналу редстоуна")
                .define("resonatorSignal", true);
        FORT_RESONATOR_RANGE = b.comment("Радиус звона резонатора")
                .defineInRange("resonatorRange", 16.0, 1.0, 128.0);
        // Already in ticks, default 60, returned unconverted.
        FORT_RESONATOR_DAZE_TICKS = b.comment("На сколько тиков звон оглушает зомби рядом")
                .defineInRange("resonatorDazeTicks", 60, 0, 1200);
        // The default 30 seconds is returned as 600 ticks.
        FORT_RESONATOR_COOLDOWN = b.comment("Через сколько секунд резонатор может звенеть снова")
                .defineInRange("resonatorCooldownSeconds", 30, 0, 3600);
        // The default 4 seconds is returned as 80 ticks.
        FORT_RESONATOR_STRIKE_SECONDS = b.comment("Через сколько секунд резонатор можно ударить "
                        + "снова")
                .defineInRange("resonatorStrikeSeconds", 4, 0, 600);
        // An int, default 6. fortResonatorWaveRange widens it to a double.
        FORT_RESONATOR_WAVE_RANGE = b.comment("Радиус волны от удара по резонатору")
                .defineInRange("resonatorWaveRange", 6, 1, 64);
        // Already in ticks, default 40.
        FORT_RESONATOR_STUN_TICKS = b.comment("На сколько тиков волна оглушает зомби")
                .defineInRange("resonatorStunTicks", 40, 0, 1200);
        FORT_RESONATOR_PUSH_BLOCKS = b.comment("На сколько блоков волна отбрасывает зомби")
                .defineInRange("resonatorPushBlocks", 2.0, 0.0, 16.0);
        FORT_RESONATOR_RESETS_BREAKING = b.comment("Волна сбрасывает то, что зомби успели "
                        + "надломить")
                .define("resonatorResetsBreaking", true);

        b.pop();

        b.comment("Жители помогают игроку, который живёт рядом с деревней: кормят, лечат, чинят "
                + "стены и предупреждают о набегах")
                .push("defence");

        DEFENCE_ENABLED = b.comment("Включить помощь жителей (всё, что ниже)")
                .define("enabled", true);
        DEFENCE_FARMER_FEEDS = b.comment("Фермер приносит еду игроку на базу")
                .define("farmerFeeds", true);
        DEFENCE_WEAPONSMITH_FIGHTS = b.comment("Оружейник бьёт зомби, которые напали на него или "
                        + "на игрока рядом")
                .define("weaponsmithFights", true);
        DEFENCE_WEAPONSMITH_DAMAGE = b.comment("Урон удара оружейника")
                .defineInRange("weaponsmithDamage", 6, 0, 100);
        DEFENCE_CLERIC_HEALS = b.comment("Священник лечит игрока после боя")
                .define("clericHeals", true);
        // The key clericHealsAllMercs is also one of the names in DEFENCE_197.
        DEFENCE_CLERIC_HEALS_ALL = b.comment("Священник лечит всех раненых наёмников базы, а не "
                        + "только того, кто рядом с игроком")
                .define("clericHealsAllMercs", true);
        DEFENCE_CLERIC_HEAL = b.comment("Сколько здоровья священник восстанавливает раненому "
                        + "наёмнику (регенерацией)")
                .defineInRange("clericHeal", 4.0, 0.0, 100.0);
        // In minutes, not seconds: 0 to 1440, default 5, returned unconverted.
        DEFENCE_CLERIC_COOLDOWN = b.comment("Через сколько минут священник может лечить снова")
                .defineInRange("clericCooldownMinutes", 5, 0, 1440);
        DEFENCE_CARTOGRAPHER_MAP = b.comment("Картограф продаёт карту к ближайшему гнезду")
                .define("cartographerMap", true);
        DEFENCE_NEST_MAP_PRICE = b.comment("Цена карты к гнезду в изумрудах")
                .defineInRange("nestMapPrice", 8, 1, 64);
        DEFENCE_LIBRARIAN_WARNS = b.comment("Библиотекарь предупреждает игрока, что гнездо "
                        + "собирает набег")
                .define("librarianWarns", true);
        DEFENCE_TOOLSMITH_LOADS = b.comment("Инструментальщик заряжает миномёты игрока перед "
                        + "набегом")
                .define("toolsmithLoads", true);
        DEFENCE_MASON_PATCHES = b.comment("Каменщик днём заделывает дыры, пробитые зомби в стенах "
                        + "базы")
                .define("masonPatches", true);
        DEFENCE_MASON_BLOCKS = b.comment("Сколько блоков в день каменщик заделывает на одной базе")
                .defineInRange("masonBlocksPerDay", 8, 0, 1000);
        DEFENCE_MASON_BRACES = b.comment("Когда объявлен набег, каменщик ставит подпорки на стены "
                        + "изнутри")
                .define("masonBraces", true);
        DEFENCE_MASON_BRACES_PER_RAID = b.comment("Сколько подпорок каменщик ставит к одному "
                        + "набегу")
                .defineInRange("masonBracesPerRaid", 4, 0, 64);
        DEFENCE_MASON_HOLDS = b.comment("Ночью каменщик держит блок стены, который ломают зомби")
                .define("masonHolds", true);
        // In seconds, returned unconverted by defenceMasonHoldSeconds.
        DEFENCE_MASON_HOLD_SECONDS = b.comment("Сколько секунд за ночь каменщик может держать "
                        + "стену")
                .defineInRange("masonHoldSeconds", 30, 0, 3600);
        DEFENCE_BRACE_HITS = b.comment("Сколько ударов выдерживает подпорка стены")
                .defineInRange("braceHits", 5, 1, 1000);
        DEFENCE_BRACE_SLOWDOWN = b.comment("Во сколько раз медленнее зомби ломают стену с "
                        + "подпоркой")
                .defineInRange("braceSlowdown", 4.0, 1.0, 100.0);
        DEFENCE_FLETCHER_REFILLS = b.comment("Лучник-житель пополняет болты баллист и стрелы "
                        + "игрока")
                .define("fletcherRefills", true);
        DEFENCE_FLETCHER_BOLTS = b.comment("Сколько болтов в день приносит лучник-житель")
                .defineInRange("fletcherBolts", 8, 0, 64);
        DEFENCE_FLETCHER_ARROWS = b.comment("Сколько стрел в день приносит лучник-житель")
                .defineInRange("fletcherArrows", 16, 0, 64);
        DEFENCE_SMITHS_REPAIR = b.comment("Кузнецы чинят оружие и броню игрока")
                .define("smithsRepair", true);
        DEFENCE_SMITHS_REPAIR_PERCENT = b.comment("Сколько процентов прочности кузнец "
                        + "восстанавливает за раз")
                .defineInRange("smithsRepairPercent", 10, 1, 100);
        DEFENCE_FISHERMAN_FEEDS = b.comment("Рыбак приносит рыбу игроку на базу")
                .define("fishermanFeeds", true);
        DEFENCE_FISH_PER_DAY = b.comment("Сколько рыбы в день приносит рыбак")
                .defineInRange("fishPerDay", 3, 0, 64);
        DEFENCE_BUTCHER_FEEDS = b.comment("Мясник приносит мясо игроку на базу")
                .define("butcherFeeds", true);
        DEFENCE_MEAT_PER_DAY = b.comment("Сколько мяса в день приносит мясник")
                .defineInRange("meatPerDay", 3, 0, 64);
        DEFENCE_BELL_RINGERS = b.comment("Жители бьют в колокол, когда к базе идут зомби")
                .define("bellRingers", true);
        DEFENCE_SHEPHERD_DOG = b.comment("У пастуха есть собака, которая находит зомби рядом с "
                        + "базой")
                .define("shepherdDog", true);
        DEFENCE_DOG_RETURN_DAYS = b.comment("Через сколько дней у пастуха появляется новая собака, "
                        + "если прежняя погибла")
                .defineInRange("dogReturnDays", 3, 0, 1000);
        DEFENCE_ERRANDS_INSIDE = b.comment("Жители ходят по делам только внутри стен базы")
                .define("errandsInside", true);
        DEFENCE_VILLAGERS_INSIDE = b.comment("Ночью жители не выходят за стены базы")
                .define("villagersInside", true);
        // The key is villagersSafeFooting, read through defenceVillagersSafeFooting.
        DEFENCE_SAFE_FOOTING = b.comment("Жители не ходят по краю стен и крыш, откуда можно упасть")
                .define("villagersSafeFooting", true);
        // The default 30 seconds is returned as 600 ticks.
        DEFENCE_VILLAGER_RETURN = b.comment("Через сколько секунд житель, застрявший за стенами, "
                        + "возвращается к своей кровати")
                .defineInRange("villagerReturnSeconds", 30, 1, 3600);

        b.pop();

        // Opens internal, whose configVersion key migrate reads and writes as
        // internal.configVersion.
        b.comment("Служебные значения мода, менять не нужно")
                .push("internal");

        // A file without the key reads as version 0, which is how 1.8.1's files are told apart.
        CONFIG_VERSION = b.comment("Версия этого файла. По ней мод один раз обновляет старые "
                        + "значения по умолчанию; не меняй вручную")
                .defineInRange("configVersion", 0, 0, Integer.MAX_VALUE);

        b.pop();

        // build() ends the static block. STEPS, MIGRATION_KEYS, HUNTER_FEATURES and the test
        // fields below are declared after it, so their initializers run only once every handle
        // above is assigned.
        SPEC = b.build();
    }

    // ---- Config versions ----

    /**
     * One change a version made to a shipped default: a file still on version {@code from} or
     * older that holds the old value gets the new one. A value an admin chose himself is left as
     * it is, and so is everything in a file that is already current.
     */
    private record Step(int from, String key, Number old, Number now) {
    }

    /**
     * Steps run in list order, and a later step sees what an earlier one wrote. The Number
     * literal's own type is stored, so int keys receive an Integer and double keys a Double. Keys
     * are dotted table.key paths that must match the push and define names in the static block.
     */
    private static final List<Step> STEPS = List.of(
            // 1.8.2.1: more residents. 1.8.1 wrote no version at all, so its files read as 0.
            new Step(0, "nest.maxResidents", 36, 70),
            // 1.8.2.2: bigger raid parties, and a lost cart is rebuilt at once.
            new Step(1, "raids.partyShare", 0.4, 0.6),
            new Step(1, "raids.maxParty", 12, 20),
            new Step(1, "raids.maxPartyBloodMoon", 16, 32),
            new Step(1, "raids.cartRebuildNights", 3, 0),
            // 1.8.3: more water carriers per player (brought down again in 1.9.9.4).
            new Step(2, "waterCarrier.maxPerPlayer", 2, 8),
            // 1.8.4: the mines dig faster.
            new Step(3, "mines.blocksPerDay", 4, 12),
            // 1.8.5: bigger mines and more paper ore for the forge.
            new Step(4, "mines.minMiners", 2, 5),
            new Step(4, "mines.maxSegments", 160, 400),
            new Step(4, "forge.paperOre", 2, 5),
            // 1.9.0.1: villages are raided at any distance.
            new Step(6, "villages.range", 300, 0),
            // 1.9.4: holy water hurts more.
            new Step(7, "hunters.holyWaterDamage", 8.0, 14.0),
            // 1.9.6: the first moon comes later, archers come more often.
            new Step(8, "bloodMoon.firstDay", 7, 10),
            new Step(8, "archer.spawnWeight", 10, 40),
            // 1.9.6.1: a lighter first moon.
            new Step(9, "bloodMoon.firstMoonStrength", 0.5, 0.75),
            // 1.9.9.4: fewer water carriers, a stronger mortar.
            new Step(10, "waterCarrier.perWave", 4, 2),
            new Step(10, "waterCarrier.maxPerPlayer", 8, 4),
            new Step(10, "hunters.mortarDamage", 15.0, 24.0),
            new Step(10, "hunters.mortarRadius", 3.0, 4.0));

    /**
     * The keys the steps read. Keys added by a version never belong here: an older file simply
     * gains them at their defaults when Forge corrects it.
     */
    private static final List<String> MIGRATION_KEYS =
            STEPS.stream().map(Step::key).distinct().toList();

    /** Migrates the common config Forge has just loaded and corrected, and saves it when it did. */
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        // The Loading event is raised for each of the mod's configs, and comparing the spec by
        // identity skips every one but this common spec.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        // migrate fills this list with "key value" entries for the log line.
        List<String> changed = new ArrayList<>();
        // migrate returns the source version, -1 when the file is already current, or -2 when the
        // data is incomplete; only the first case leads to a save.
        int from = migrate(event.getConfig().getConfigData(), changed);
        // Any non-negative result means the version stamp was rewritten, so the file is saved even
        // when no step matched. A fresh file that Forge just wrote with configVersion 0 and
        // current defaults takes this path.
        if (from >= 0) {
            // Logs only when a step actually changed a value.
            if (!changed.isEmpty()) {
                ZenroVel.LOGGER.info("Smart Zombies: config of version {} brought up to {}: {}", from,
                        CONFIG_VERSION_NOW, String.join(", ", changed));
            }
            // The migration only changes the values in memory; this writes the whole file once, and
            // values read from now on see the new numbers.
            event.getConfig().save();
            SPEC.afterReload();
        } else if (from == -2) {
            // -1 needs no message. -2 is logged as a warning, and the file stays as Forge loaded
            // it.
            ZenroVel.LOGGER.warn("Smart Zombies: {} was not read whole and is not migrated",
                    event.getConfig().getFileName());
        }
    }

    /**
     * Overload that discards the list of changed keys and returns only the version code.
     */
    public static int migrate(Config config) {
        return migrate(config, new ArrayList<>());
    }

    /**
     * Brings an older config up to {@link #CONFIG_VERSION_NOW}: every step from the file's version
     * on runs in order, and each value it changes is added to {@code changed} as "key value".
     * Returns the version migrated from, -1 when the file is current (or newer) and nothing was
     * done, or -2 when the config is empty or torn and was left untouched.
     */
    public static int migrate(Config config, List<String> changed) {
        // A missing stamp, or one that is not a Number, counts as version 0. intValue truncates,
        // so 10.9 would read as 10.
        int version = config.get("internal.configVersion") instanceof Number n ? n.intValue() : 0;
        // A stamp of 11 or higher leaves the file alone and reports -1.
        if (version >= CONFIG_VERSION_NOW) {
            return -1;
        }
        // Forge fills in every missing key before the file gets here, so a key missing now was
        // removed or never read; writing such a config back would lose the values it dropped.
        if (!MIGRATION_KEYS.stream().allMatch(config::contains) || !whole(config)) {
            // Nothing has been written yet at this point, so the config is exactly as it came in.
            return -2;
        }
        // A step applies only when its from is at least the file's version: for a version-8 file,
        // only the steps marked 8, 9 and 10 are looked at.
        for (Step step : STEPS) {
            // Comparing doubleValue lets an Integer 12 match an old 12 and a Double 0.4 match 0.4.
            // A value the admin set to anything else is skipped.
            if (step.from() >= version && config.get(step.key()) instanceof Number have
                    && have.doubleValue() == step.old().doubleValue()) {
                // Writing through put means the next matching step reads this new value, which is
                // how the two maxPerPlayer steps chain from 2 to 8 to 4.
                put(config, step.key(), step.now());
                // Records the new value rather than the old one.
                changed.add(step.key() + " " + step.now());
            }
        }
        // The stamp is written even when no step matched, and that is what stops the next load
        // from migrating again.
        put(config, "internal.configVersion", CONFIG_VERSION_NOW);
        // Returns the old version, not the new one, so the caller can log where the file came
        // from.
        return version;
    }

    /** Whether the config holds every value the spec defines, in the tables the spec gives them. */
    public static boolean whole(UnmodifiableConfig config) {
        // Compares against SPEC.getSpec(), the spec's own tree of tables and value specs, rather
        // than against default values.
        return holds(SPEC.getSpec(), config);
    }

    private static boolean holds(UnmodifiableConfig spec, UnmodifiableConfig config) {
        // Walks the spec's entries only, so keys the config holds beyond the spec do not affect
        // the answer.
        for (UnmodifiableConfig.Entry entry : spec.entrySet()) {
            // valueMap() gives this table's raw entries, so the key is looked up by its own name,
            // not by a dotted path.
            Object have = config.valueMap().get(entry.getKey());
            // A spec entry that is a table needs a table at the same key in the config, checked
            // recursively; any other entry only needs a non-null value. A config whose nest key
            // held a number instead of a table would fail here.
            if (entry.getRawValue() instanceof UnmodifiableConfig table
                    ? !(have instanceof UnmodifiableConfig t && holds(table, t)) : have == null) {
                // One missing or misplaced value is enough to reject the whole config.
                return false;
            }
        }
        // Reached only when every entry at this level, and recursively below it, was found.
        return true;
    }

    /**
     * Sets a value through its own table. Forge opens the file with autosave, where a set on the
     * file's config writes the file at once; the caller saves once the migration is done.
     */
    private static void put(Config config, String path, Object value) {
        // Splits at the last dot: "bloodMoon.firstMoonStrength" gives the table "bloodMoon" and
        // the key "firstMoonStrength". Every path passed here contains a dot, and whole() has
        // already confirmed the table exists.
        int dot = path.lastIndexOf('.');
        // Fetches the table object itself so the set below goes to it directly.
        Config table = config.get(path.substring(0, dot));
        // Overwrites the key in place; the table keeps its other entries.
        table.set(path.substring(dot + 1), value);
    }

    // ---- Общее ----

    // A word that names no level is kept as written; DifficultyLevel reads it as normal and warns
    // once.
    public static String difficultyLevel() {
        // Unlike most getters here it has no test override and returns the stored word.
        return DIFFICULTY_LEVEL.get();
    }

    // ---- Зомби ----

    public static Boolean testPortalGuard;
    // Read by PortalGuard: a non-negative value replaces the guard's whole time.
    public static int testPortalGuardTicks = -1;
    // Read by the vehicle rules; null leaves boats and carts to the game rules.
    public static Boolean testBreakBoats;
    // Turns the minds off for mobs spawned while it is set.
    public static boolean testNoBrains;

    /**
     * Validator for the id lists. The value must be a String whose first colon is not its first
     * character: "minecraft:husk" passes, while ":husk" and "husk" fail. Nothing after the first
     * colon is checked, so stew entries like "minecraft:strength:0" and biome tags starting with #
     * pass too.
     */
    private static boolean id(Object value) {
        return value instanceof String s && s.indexOf(':') > 0;
    }

    /**
     * testNoBrains makes every type answer false. Otherwise the list is read on each call, and the
     * string form of EntityType.m_20613_ for the type must equal an entry exactly, so a different
     * spelling or case never matches.
     */
    public static boolean isSmartMob(EntityType<?> type) {
        return !testNoBrains && SMART_MOBS.get().contains(EntityType.m_20613_(type).toString());
    }

    public static boolean portalGuard() {
        // A non-null testPortalGuard decides outright; null reads the file.
        return testPortalGuard != null ? testPortalGuard : PORTAL_GUARD.get();
    }

    // ---- Осада ----

    public static Boolean testBreaking;
    /**
     * Like testBreaking, each of these Boolean overrides starts as null, and only a set value
     * replaces the config.
     */
    public static Boolean testBreakBlockEntities;
    public static Boolean testDropBlocks;
    public static Boolean testBridgeLava;
    public static Boolean testClimbLadders;
    // The tests let a siege open on any target, not just on players.
    public static boolean testSiegeAnyTarget;

    public static boolean siegeOnlyPlayers() {
        // While testSiegeAnyTarget is true the answer is false, whatever the config says.
        return !testSiegeAnyTarget && SIEGE_ONLY_PLAYERS.get();
    }

    public static boolean breaking() {
        // testBreaking set to either true or false wins; null reads the file.
        return testBreaking != null ? testBreaking : BREAKING.get();
    }

    public static boolean breakBlockEntities() {
        // Same pattern with testBreakBlockEntities, whose default config value is false.
        return testBreakBlockEntities != null ? testBreakBlockEntities : BREAK_BLOCK_ENTITIES.get();
    }

    public static boolean dropBlocks() {
        // Same pattern with testDropBlocks.
        return testDropBlocks != null ? testDropBlocks : DROP_BLOCKS.get();
    }

    public static boolean bridgeLava() {
        // Same pattern with testBridgeLava.
        return testBridgeLava != null ? testBridgeLava : BRIDGE_LAVA.get();
    }

    public static boolean climbLadders() {
        // Same pattern with testClimbLadders.
        return testClimbLadders != null ? testClimbLadders : CLIMB_LADDERS.get();
    }

    // ---- Роли ----

    public static Boolean testRoles;

    public static boolean roles() {
        // testRoles can switch the roles off as well as on.
        return testRoles != null ? testRoles : ROLES.get();
    }

    // ---- Кровавая луна ----

    public static Boolean testMoonGuard;
    /**
     * Numeric test overrides start at -1, meaning unset. The getters below use one only when it is
     * zero or more.
     */
    public static int testBloodMoonWaves = -1;
    public static double testBloodMoonFirstStrength = -1;
    public static int testBloodMoonRampMoons = -1;
    public static int testBloodMoonGrowthCap = -1;
    public static int testBloodMoonSpecialShare = -1;
    public static Boolean testSmoothSpecials;
    public static double testExtraPlayerShare = -1;
    public static double testWaitAliveShare = -1;
    public static int testLongestWaveSeconds = -1;
    public static int testTrickle = -1;
    public static int testTrickleTicks = -1;

    public static boolean bloodMoonGuard() {
        // testMoonGuard set to either value wins over the file.
        return testMoonGuard != null ? testMoonGuard : BLOOD_MOON_GUARD.get();
    }

    // Zero waves is a real setting (the endless moon), so only a negative override is ignored.
    public static int bloodMoonWaves() {
        return testBloodMoonWaves >= 0 ? testBloodMoonWaves : BLOOD_MOON_WAVES.get();
    }

    public static int bloodMoonWavesGrowth() {
        // Returned as stored; there is no test field for the growth.
        return BLOOD_MOON_WAVES_GROWTH.get();
    }

    public static int bloodMoonMaxWaves() {
        // Returned as stored; the spec keeps it at 1 or more.
        return BLOOD_MOON_MAX_WAVES.get();
    }

    public static double bloodMoonFirstStrength() {
        // Any test double from 0 up replaces the stored strength, even one below the config's 0.1
        // floor.
        return testBloodMoonFirstStrength >= 0 ? testBloodMoonFirstStrength
                : BLOOD_MOON_FIRST_STRENGTH.get();
    }

    public static int bloodMoonRampMoons() {
        // A test value of 0 is honoured, so tests can run every moon at full strength.
        return testBloodMoonRampMoons >= 0 ? testBloodMoonRampMoons : BLOOD_MOON_RAMP_MOONS.get();
    }

    public static int bloodMoonGrowthCap() {
        // A test value of 0 is honoured, like the config's own 0.
        return testBloodMoonGrowthCap >= 0 ? testBloodMoonGrowthCap : BLOOD_MOON_GROWTH_CAP.get();
    }

    public static int bloodMoonSpecialShare() {
        // A whole percent; a non-negative test value replaces it.
        return testBloodMoonSpecialShare >= 0 ? testBloodMoonSpecialShare
                : BLOOD_MOON_SPECIAL_SHARE.get();
    }

    public static boolean bloodMoonSmoothSpecials() {
        // testSmoothSpecials set to either value wins.
        return testSmoothSpecials != null ? testSmoothSpecials : BLOOD_MOON_SMOOTH_SPECIALS.get();
    }

    public static double bloodMoonExtraPlayerShare() {
        // A non-negative test fraction replaces the stored share.
        return testExtraPlayerShare >= 0 ? testExtraPlayerShare
                : BLOOD_MOON_EXTRA_PLAYER_SHARE.get();
    }

    public static double bloodMoonWaitAliveShare() {
        // A non-negative test fraction replaces the stored share.
        return testWaitAliveShare >= 0 ? testWaitAliveShare : BLOOD_MOON_WAIT_ALIVE_SHARE.get();
    }

    public static int bloodMoonLongestWaveTicks() {
        // The multiplication comes after the choice, so both the test value and the config value
        // are in seconds: the default 270 becomes 5400 ticks.
        return 20 * (testLongestWaveSeconds >= 0 ? testLongestWaveSeconds
                : BLOOD_MOON_LONGEST_WAVE_SECONDS.get());
    }

    public static int bloodMoonTrickle() {
        // A count of zombies; a test value of 0 turns the trickle off.
        return testTrickle >= 0 ? testTrickle : BLOOD_MOON_TRICKLE.get();
    }

    public static int bloodMoonTrickleTicks() {
        // Here the test override is already in ticks and is returned as it is, while the config's
        // 30 seconds become 600.
        return testTrickleTicks >= 0 ? testTrickleTicks : BLOOD_MOON_TRICKLE_SECONDS.get() * 20;
    }

    // ---- Мир ----

    // Read by the pack spawner too: any value bypasses the game rule and the server check.
    public static Boolean testPacks;
    /**
     * Negative means unset, as for the other numeric test fields.
     */
    public static double testPackMultiplier = -1;

    public static boolean packsOn() {
        // testPacks set to either value wins over the file.
        return testPacks != null ? testPacks : WORLD_PACKS.get();
    }

    public static double zombieSpawnMultiplier() {
        // A test value of 0.0 passes, although the config's floor is 1.0.
        return testPackMultiplier >= 0 ? testPackMultiplier : WORLD_ZOMBIE_MULTIPLIER.get();
    }

    public static int packMin() {
        // Returned as stored; nothing here checks it against packMax.
        return WORLD_PACK_MIN.get();
    }

    public static int packMax() {
        // Returned as stored; nothing here checks it against packMin.
        return WORLD_PACK_MAX.get();
    }

    public static int maxPackZombiesPerPlayer() {
        // Returned as stored.
        return WORLD_MAX_PACK_ZOMBIES.get();
    }

    public static int packsFirstDay() {
        // A world day, returned as stored.
        return WORLD_PACKS_FIRST_DAY.get();
    }

    public static boolean packsOnBloodMoon() {
        // Read plainly, with no test field.
        return WORLD_PACKS_ON_BLOOD_MOON.get();
    }

    // ---- Из-под земли ----

    public static Boolean testEmerge;
    public static Boolean testEmergePacks;

    public static boolean emergeOn() {
        // testEmerge set to either value wins.
        return testEmerge != null ? testEmerge : EMERGE_ENABLED.get();
    }

    public static boolean emergePacksOn() {
        // Does not consult emergeOn, so the two switches are independent.
        return testEmergePacks != null ? testEmergePacks : EMERGE_PACKS.get();
    }

    // ---- Лучник ----

    public static Boolean testArchersInWaves;
    // -1 is a real value here (no archer promised), so -2 hands the day back to the config.
    public static int testPackArcherDay = -2;

    public static float archerArrowDamage() {
        // Narrowed from double to float; the default 3.0 stays exact.
        return ARCHER_ARROW_DAMAGE.get().floatValue();
    }

    public static double archerRange() {
        // The int widens to double with no rounding: 16 becomes 16.0.
        return ARCHER_RANGE.get();
    }

    // The cooldown is set in seconds for normal; hard shoots a fifth faster, easy and peaceful a
    // fifth slower.
    public static int archerCooldownTicks(Difficulty difficulty) {
        // Math.round returns a long that is cast back to int: 2.5 seconds gives 50 ticks, and 0.55
        // seconds gives 11.
        int ticks = (int) Math.round(ARCHER_COOLDOWN.get() * 20.0);
        return switch (difficulty) {
            // Integer division truncates: 50 ticks become 40, and 11 become 8 (44/5).
            case HARD -> ticks * 4 / 5;
            // 50 ticks become 60, and 11 become 13 (66/5).
            case EASY, PEACEFUL -> ticks * 6 / 5;
            // NORMAL lands here and keeps the rounded ticks unchanged.
            default -> ticks;
        };
    }

    public static int archerFirstDay() {
        // A world day, returned as stored.
        return ARCHER_FIRST_DAY.get();
    }

    public static boolean archersInWaves() {
        // testArchersInWaves set to either value wins.
        return testArchersInWaves != null ? testArchersInWaves : ARCHER_IN_BLOOD_MOON.get();
    }

    public static double archerWaveShare() {
        // A fraction, returned as stored.
        return ARCHER_WAVE_SHARE.get();
    }

    public static int archerWaveMin() {
        // A count, returned as stored.
        return ARCHER_WAVE_MIN.get();
    }

    public static double archerPackShare() {
        // A fraction, returned as stored.
        return ARCHER_PACK_SHARE.get();
    }

    public static int archerPackDay() {
        // Any test value of -1 or more wins, so -1 itself can be tested; the default -2 reads the
        // file.
        return testPackArcherDay >= -1 ? testPackArcherDay : ARCHER_PACK_DAY.get();
    }

    // ---- Грабитель ----

    public static Boolean testGrieferBreaksChests;

    public static boolean grieferBreaksChests() {
        // testGrieferBreaksChests set to either value wins.
        return testGrieferBreaksChests != null ? testGrieferBreaksChests
                : GRIEFER_BREAKS_CHESTS.get();
    }

    // ---- Мясник ----

    public static Boolean testButcherHook;
    public static Double testButcherStunChance;
    public static Boolean testButcherDayWork;
    // Read by ButcherChopGoal: a positive value fixes the length of a run on shift.
    public static int testButcherRun = -1;

    public static boolean butcherHook() {
        // testButcherHook set to either value wins.
        return testButcherHook != null ? testButcherHook : BUTCHER_HOOK.get();
    }

    public static double butcherStunChance() {
        // The override is a Double, so a test can set any chance, including 0.0; null reads the
        // file.
        return testButcherStunChance != null ? testButcherStunChance : BUTCHER_STUN_CHANCE.get();
    }

    public static boolean butcherDayWork() {
        // testButcherDayWork set to either value wins.
        return testButcherDayWork != null ? testButcherDayWork : BUTCHER_DAY_WORK.get();
    }

    // ---- Мародёр ----

    public static Boolean testStealsBells;
    public static Boolean testStealsVillageBells;
    public static Boolean testStealsEnchantingTables;
    public static double testAnvilSlowdown = -1;

    public static boolean marauderStealsBells() {
        // testStealsBells set to either value wins.
        return testStealsBells != null ? testStealsBells : MARAUDER_STEALS_BELLS.get();
    }

    public static boolean marauderStealsVillageBells() {
        // Independent of marauderStealsBells; each switch is read on its own.
        return testStealsVillageBells != null ? testStealsVillageBells
                : MARAUDER_STEALS_VILLAGE_BELLS.get();
    }

    public static boolean marauderStealsEnchantingTables() {
        // testStealsEnchantingTables set to either value wins.
        return testStealsEnchantingTables != null ? testStealsEnchantingTables
                : MARAUDER_STEALS_TABLES.get();
    }

    public static double marauderAnvilSlowdown() {
        // A non-negative test double replaces the stored slowdown.
        return testAnvilSlowdown >= 0 ? testAnvilSlowdown : MARAUDER_ANVIL_SLOWDOWN.get();
    }

    // ---- Зомби с газетой ----

    public static Boolean testNewspaperInWaves;
    public static double testNewspaperPackChance = -1;

    public static int newspaperFirstDay() {
        // A world day, returned as stored.
        return NEWSPAPER_FIRST_DAY.get();
    }

    public static float newspaperPaperHealth() {
        // Narrowed to a float for use as a health amount.
        return NEWSPAPER_PAPER_HEALTH.get().floatValue();
    }

    public static double newspaperRageSpeed() {
        // Returned as stored, within 1.0 to 10.0.
        return NEWSPAPER_RAGE_SPEED.get();
    }

    public static boolean newspapersInWaves() {
        // testNewspaperInWaves set to either value wins.
        return testNewspaperInWaves != null ? testNewspaperInWaves : NEWSPAPER_IN_BLOOD_MOON.get();
    }

    public static int newspaperFirstWave() {
        // A wave number from 1, returned as stored.
        return NEWSPAPER_FIRST_WAVE.get();
    }

    public static double newspaperPackChance() {
        // A non-negative test chance replaces the stored one.
        return testNewspaperPackChance >= 0 ? testNewspaperPackChance : NEWSPAPER_PACK_CHANCE.get();
    }

    public static int newspaperMinPages() {
        // Returned as stored; not compared with the maximum.
        return NEWSPAPER_MIN_PAGES.get();
    }

    public static int newspaperMaxPages() {
        // Returned as stored; not compared with the minimum.
        return NEWSPAPER_MAX_PAGES.get();
    }

    // ---- Знахарь ----

    // On in the game tests: the witch doctor and the wolves of 1.9.9 stay home.
    public static boolean test199Off;
    public static int testBodyTicks = -1;

    public static boolean witchDoctorsCome() {
        // False whenever test199Off is set, and otherwise the config switch.
        return !test199Off && WITCH_DOCTOR_ENABLED.get();
    }

    public static int witchDoctorFirstWave() {
        // A wave number, returned as stored.
        return WITCH_DOCTOR_FIRST_WAVE.get();
    }

    public static int witchDoctorRaidStage() {
        // A nest stage from 1 to 4.
        return WITCH_DOCTOR_RAID_STAGE.get();
    }

    public static double witchDoctorHealth() {
        // Returned as a double.
        return WITCH_DOCTOR_HEALTH.get();
    }

    public static int witchDoctorPotionTicks() {
        // 5 seconds becomes 100 ticks; there is no test override.
        return WITCH_DOCTOR_POTION_SECONDS.get() * 20;
    }

    public static int witchDoctorRaiseMax() {
        // A count, returned as stored.
        return WITCH_DOCTOR_RAISE_MAX.get();
    }

    public static double witchDoctorRaiseRange() {
        // The int range widens to a double.
        return WITCH_DOCTOR_RAISE_RANGE.get();
    }

    public static int witchDoctorBodyTicks() {
        // testBodyTicks is already in ticks and returned as it is; the config's seconds are
        // multiplied by 20.
        return testBodyTicks >= 0 ? testBodyTicks : WITCH_DOCTOR_BODY_SECONDS.get() * 20;
    }

    public static int witchDoctorRestTicks() {
        // The default 30 seconds becomes 600 ticks.
        return WITCH_DOCTOR_REST_SECONDS.get() * 20;
    }

    // ---- Гнилые волки ----

    public static Boolean testWolvesKennel;
    public static int testWolvesPerPlayer = -1;

    public static boolean wolvesOn() {
        // Ignores test199Off, unlike wolvesCome.
        return WOLVES_ENABLED.get();
    }

    public static boolean wolvesCome() {
        // Adds the test199Off check in front of the same switch that wolvesOn reads.
        return !test199Off && WOLVES_ENABLED.get();
    }

    public static double wolvesHealth() {
        // Returned as a double.
        return WOLVES_HEALTH.get();
    }

    public static int wolvesSniffRange() {
        // 0 is a legal value here.
        return WOLVES_SNIFF_RANGE.get();
    }

    public static int wolvesRaidStage() {
        // A nest stage from 1 to 4.
        return WOLVES_RAID_STAGE.get();
    }

    public static int wolvesRaidMin() {
        // Returned as stored; not compared with the maximum.
        return WOLVES_RAID_MIN.get();
    }

    public static int wolvesRaidMax() {
        // Returned as stored; not compared with the minimum.
        return WOLVES_RAID_MAX.get();
    }

    public static int wolvesWaveFirst() {
        // A wave number, returned as stored.
        return WOLVES_WAVE_FIRST.get();
    }

    public static int wolvesWavePerPlayer() {
        // A non-negative testWolvesPerPlayer replaces the stored count.
        return testWolvesPerPlayer >= 0 ? testWolvesPerPlayer : WOLVES_WAVE_PER_PLAYER.get();
    }

    public static boolean wolvesKennel() {
        // testWolvesKennel set to either value wins.
        return testWolvesKennel != null ? testWolvesKennel : WOLVES_KENNEL.get();
    }

    public static int wolvesKennelSize() {
        // Returned as stored.
        return WOLVES_KENNEL_SIZE.get();
    }

    public static int wolvesBreedNights() {
        // In nights, returned as stored.
        return WOLVES_BREED_NIGHTS.get();
    }

    // ---- Миномёт зомби ----

    public static Boolean testZombieMortarOn;

    public static boolean zombieMortarOn() {
        // testZombieMortarOn set to either value wins.
        return testZombieMortarOn != null ? testZombieMortarOn : ZOMBIE_MORTAR_ENABLED.get();
    }

    public static int zombieMortarMinStage() {
        // A nest stage from 1 to 4.
        return ZOMBIE_MORTAR_MIN_STAGE.get();
    }

    public static int zombieMortarAfterWallFails() {
        // A count of failed raids; 0 is allowed.
        return ZOMBIE_MORTAR_AFTER_WALL_FAILS.get();
    }

    public static int zombieMortarIronCost() {
        // Returned as stored.
        return ZOMBIE_MORTAR_IRON_COST.get();
    }

    public static int zombieMortarShells() {
        // Returned as stored.
        return ZOMBIE_MORTAR_SHELLS.get();
    }

    public static float zombieMortarHealth() {
        // Narrowed to a float.
        return ZOMBIE_MORTAR_HEALTH.get().floatValue();
    }

    public static int zombieMortarStandMin() {
        // In blocks, returned as stored.
        return ZOMBIE_MORTAR_STAND_MIN.get();
    }

    public static int zombieMortarStandMax() {
        // In blocks, returned as stored.
        return ZOMBIE_MORTAR_STAND_MAX.get();
    }

    public static int zombieMortarFireMinTicks() {
        // The default 15 seconds becomes 300 ticks.
        return ZOMBIE_MORTAR_FIRE_MIN.get() * 20;
    }

    public static int zombieMortarFireMaxTicks() {
        // The default 20 seconds becomes 400 ticks.
        return ZOMBIE_MORTAR_FIRE_MAX.get() * 20;
    }

    public static int zombieMortarWarnTicks() {
        // Rounded to the nearest tick: 2.0 seconds gives 40.
        return (int) Math.round(ZOMBIE_MORTAR_WARN.get() * 20.0);
    }

    public static float zombieMortarDamage() {
        // Narrowed to a float.
        return ZOMBIE_MORTAR_DAMAGE.get().floatValue();
    }

    public static double zombieMortarRadius() {
        // Returned as a double.
        return ZOMBIE_MORTAR_RADIUS.get();
    }

    public static int zombieMortarPatchTicks() {
        // The default 4 seconds becomes 80 ticks; 0 stays 0.
        return ZOMBIE_MORTAR_FIRE_PATCH.get() * 20;
    }

    public static int zombieMortarDropIron() {
        // Returned as stored.
        return ZOMBIE_MORTAR_DROP_IRON.get();
    }

    public static int zombieMortarDropPlanks() {
        // Returned as stored.
        return ZOMBIE_MORTAR_DROP_PLANKS.get();
    }

    // ---- Водонос ----

    public static Boolean testWaterCarrier;
    public static Boolean testWaterInRaids;
    public static Boolean testCarriersPerBase;
    public static int testWaterPerWave = -1;
    public static int testWaterMaxPerPlayer = -1;
    public static int testWaterNestCarriers = -1;
    public static int testLavaCells = -1;
    public static int testWaterRememberDays = -1;
    public static int testWaterSplashes = -1;
    public static int testWaterRefillRadius = -1;
    public static double testWaterRainSeconds = -1;
    public static Boolean testWaterDousesFire;
    public static Boolean testThrowBucket;
    public static Boolean testBruteThrow;
    public static int testThrowCooldown = -1;
    // Read by WaterRules: any value stands for the dimension boiling water away.
    public static Boolean testWaterUltraWarm;
    // Read by the carrier: any value replaces the real rain check.
    public static Boolean testWaterRain;
    // Read by the carrier: any value replaces its one-in-three roll for a brute's throw.
    public static Boolean testBruteThrowChance;
    // Read by the brute's throw: a fixed shortfall along the line instead of a random error.
    public static Double testBruteThrowError;

    public static boolean waterCarrierEnabled() {
        // testWaterCarrier set to either value wins.
        return testWaterCarrier != null ? testWaterCarrier : WATER_ENABLED.get();
    }

    public static boolean waterOnBloodMoon() {
        // Read plainly, with no test field.
        return WATER_ON_BLOOD_MOON.get();
    }

    public static int waterFirstWave() {
        // A wave number, returned as stored.
        return WATER_FIRST_WAVE.get();
    }

    public static int waterPerWave() {
        // A non-negative test value replaces the stored count.
        return testWaterPerWave >= 0 ? testWaterPerWave : WATER_PER_WAVE.get();
    }

    public static int waterMaxPerPlayer() {
        // A non-negative test value replaces the stored count.
        return testWaterMaxPerPlayer >= 0 ? testWaterMaxPerPlayer : WATER_MAX_PER_PLAYER.get();
    }

    public static boolean waterPerBase() {
        // testCarriersPerBase set to either value wins.
        return testCarriersPerBase != null ? testCarriersPerBase : WATER_PER_BASE.get();
    }

    public static boolean waterInRaids() {
        // testWaterInRaids set to either value wins.
        return testWaterInRaids != null ? testWaterInRaids : WATER_IN_RAIDS.get();
    }

    public static int waterNestCarriers() {
        // A non-negative test value replaces the stored count.
        return testWaterNestCarriers >= 0 ? testWaterNestCarriers : WATER_NEST_CARRIERS.get();
    }

    public static int waterLavaCells() {
        // A non-negative testLavaCells replaces it, and 0 is accepted there even though the config
        // starts at 1.
        return testLavaCells >= 0 ? testLavaCells : WATER_LAVA_CELLS.get();
    }

    public static boolean waterLearnFromDeaths() {
        // Read plainly.
        return WATER_LEARN_FROM_DEATHS.get();
    }

    public static int waterDeathsToLearn() {
        // Read plainly.
        return WATER_DEATHS_TO_LEARN.get();
    }

    public static int waterRememberDays() {
        // A non-negative test value replaces the stored days.
        return testWaterRememberDays >= 0 ? testWaterRememberDays : WATER_REMEMBER_DAYS.get();
    }

    public static int waterSplashes() {
        // A non-negative test value replaces it, and 0 is accepted there even though the config
        // starts at 1.
        return testWaterSplashes >= 0 ? testWaterSplashes : WATER_SPLASHES.get();
    }

    public static int waterRefillRadius() {
        // A non-negative test value replaces the stored radius.
        return testWaterRefillRadius >= 0 ? testWaterRefillRadius : WATER_REFILL_RADIUS.get();
    }

    public static double waterRainSeconds() {
        // Returned in seconds, not ticks, and so is the test value.
        return testWaterRainSeconds >= 0 ? testWaterRainSeconds : WATER_RAIN_SECONDS.get();
    }

    public static boolean waterDousesFire() {
        // testWaterDousesFire set to either value wins.
        return testWaterDousesFire != null ? testWaterDousesFire : WATER_DOUSES_FIRE.get();
    }

    public static int waterHighReach() {
        // Read plainly.
        return WATER_HIGH_REACH.get();
    }

    public static boolean waterThrowBucket() {
        // testThrowBucket set to either value wins.
        return testThrowBucket != null ? testThrowBucket : WATER_THROW_BUCKET.get();
    }

    public static boolean waterBruteThrow() {
        // testBruteThrow set to either value wins.
        return testBruteThrow != null ? testBruteThrow : WATER_BRUTE_THROW.get();
    }

    public static int waterThrowCooldown() {
        // The test value is returned as it is, so it is in ticks; the config's 10 seconds become
        // 200.
        return testThrowCooldown >= 0 ? testThrowCooldown : WATER_THROW_COOLDOWN.get() * 20;
    }

    // ---- Мутант ----

    public static Boolean testMutant;
    // Read by MutantArrival: a non-negative value pins the time of day.
    public static int testMutantArrival = -1;
    // Read by MutantZombie: a non-negative value replaces the time he takes to leave.
    public static int testMutantLeaveTicks = -1;
    public static int testMutantBallista = -1;
    public static Boolean testMutantArrows;
    public static Boolean testMutantPerBase;
    public static Boolean testGreatLeap;
    public static int testLeapStuckTicks = -1;
    public static int testLeapCooldownTicks = -1;

    public static boolean mutantEnabled() {
        // testMutant set to either value wins.
        return testMutant != null ? testMutant : MUTANT_ENABLED.get();
    }

    public static int mutantFirstMoon() {
        // A moon count, returned as stored.
        return MUTANT_FIRST_MOON.get();
    }

    public static int mutantArrivalTime() {
        // A time of day in ticks, returned as stored.
        return MUTANT_ARRIVAL.get();
    }

    public static boolean mutantPerBase() {
        // testMutantPerBase set to either value wins.
        return testMutantPerBase != null ? testMutantPerBase : MUTANT_PER_BASE.get();
    }

    public static boolean mutantLeavesAtDawn() {
        // Read plainly.
        return MUTANT_LEAVES_AT_DAWN.get();
    }

    public static double mutantHealth() {
        // Returned as a double.
        return MUTANT_HEALTH.get();
    }

    public static double mutantArmor() {
        // Returned as a double.
        return MUTANT_ARMOR.get();
    }

    public static double mutantDamage() {
        // Returned as a double.
        return MUTANT_DAMAGE.get();
    }

    public static int mutantXp() {
        // Returned as stored.
        return MUTANT_XP.get();
    }

    public static double mutantPhaseTwoAt() {
        // A fraction of health, returned as stored.
        return MUTANT_PHASE_TWO.get();
    }

    public static float mutantBallistaMultiplier() {
        // An int test value is widened and then cast to float along with the config double: a test
        // value of 2 gives 2.0f.
        return (float) (testMutantBallista >= 0 ? testMutantBallista
                : MUTANT_BALLISTA_MULTIPLIER.get());
    }

    public static boolean mutantArrowRules() {
        // testMutantArrows set to either value wins.
        return testMutantArrows != null ? testMutantArrows : MUTANT_ARROW_RULES.get();
    }

    public static float mutantArrowMultiplier() {
        // Narrowed to a float.
        return MUTANT_ARROW_MULTIPLIER.get().floatValue();
    }

    public static boolean mutantArrowsBounce() {
        // Read plainly.
        return MUTANT_ARROWS_BOUNCE.get();
    }

    public static boolean mutantFireImmune() {
        // Read plainly.
        return MUTANT_FIRE_IMMUNE.get();
    }

    public static float mutantSoulFireShare() {
        // Narrowed to a float.
        return MUTANT_SOUL_FIRE_SHARE.get().floatValue();
    }

    public static float mutantChargeMaxHardness() {
        // Narrowed to a float.
        return MUTANT_CHARGE_HARDNESS.get().floatValue();
    }

    public static int mutantStunTicks() {
        // The default 3.0 seconds is rounded to 60 ticks.
        return (int) Math.round(MUTANT_STUN.get() * 20.0);
    }

    public static int mutantStoneStunTicks() {
        // The default 5.0 seconds is rounded to 100 ticks.
        return (int) Math.round(MUTANT_STONE_STUN.get() * 20.0);
    }

    public static int mutantMaxDevours() {
        // Returned as stored.
        return MUTANT_MAX_DEVOURS.get();
    }

    public static float mutantDevourHeal() {
        // Narrowed to a float.
        return MUTANT_DEVOUR_HEAL.get().floatValue();
    }

    public static boolean mutantGreatLeap() {
        // testGreatLeap set to either value wins.
        return testGreatLeap != null ? testGreatLeap : MUTANT_GREAT_LEAP.get();
    }

    public static int mutantLeapStuckTicks() {
        // The test value is already in ticks; the config's 5 seconds become 100.
        return testLeapStuckTicks >= 0 ? testLeapStuckTicks : MUTANT_LEAP_STUCK_SECONDS.get() * 20;
    }

    public static int mutantLeapWarnTicks() {
        // The default 1.5 seconds is rounded to 30 ticks.
        return (int) Math.round(MUTANT_LEAP_WARN_SECONDS.get() * 20.0);
    }

    public static int mutantLeapUp() {
        // In blocks, returned as stored.
        return MUTANT_LEAP_UP.get();
    }

    public static int mutantLeapAcross() {
        // In blocks, returned as stored.
        return MUTANT_LEAP_ACROSS.get();
    }

    public static float mutantLeapDamage() {
        // Narrowed to a float.
        return MUTANT_LEAP_DAMAGE.get().floatValue();
    }

    public static double mutantLeapRadius() {
        // Returned as a double.
        return MUTANT_LEAP_RADIUS.get();
    }

    public static int mutantLeapCooldownTicks() {
        // The test value is already in ticks; the config's 25 seconds become 500.
        return testLeapCooldownTicks >= 0 ? testLeapCooldownTicks : MUTANT_LEAP_COOLDOWN.get() * 20;
    }

    // ---- Воины ----

    public static Boolean testWarriors;
    /**
     * Like the other numeric overrides, the warrior test fields start at -1 and count only from 0
     * up.
     */
    public static int testShieldShare = -1;
    public static int testWildShieldChance = -1;
    public static double testShieldSpeed = -1;
    public static int testShieldStrikeBonus = -1;
    public static int testBashCooldown = -1;
    public static int testBerserkHealth = -1;
    public static int testParryChance = -1;
    public static int testDisarmChance = -1;
    public static int testTripTicks = -1;
    public static Boolean testLungeOver;
    public static Boolean testTrophies;
    public static Boolean testBanners;
    public static Boolean testCaptain;
    public static int testCaptainMin = -1;
    public static int testCaptainDays = -1;
    public static int testCaptainHealth = -1;
    public static Boolean testMarkGlow;
    public static int testFalterTicks = -1;
    public static Boolean testCaptainRage;
    public static int testCaptainRageHealth = -1;
    public static Boolean testCaptainExecutes;
    public static Boolean testCaptainLeap;
    public static Boolean testCaptainDash;
    public static Boolean testCaptainDefence;
    public static Boolean testVolley;
    public static int testVolleyEvery = -1;
    // Read by Parry and the captain's defence: the difficulty fights are judged by, and non-
    // negative chances in percent instead of the built-in ones.
    public static Difficulty testWarriorDifficulty;
    public static int testTripChance = -1;
    public static int testCaptainParry = -1;
    public static int testCaptainDodge = -1;
    public static int testCaptainArrowDodge = -1;

    public static boolean warriors() {
        // testWarriors set to either value wins.
        return testWarriors != null ? testWarriors : WARRIORS_ENABLED.get();
    }

    public static int warriorShieldShare() {
        // A whole percent; a non-negative test value replaces it.
        return testShieldShare >= 0 ? testShieldShare : WARRIORS_SHIELD_SHARE.get();
    }

    public static int warriorWildShieldChance() {
        // A whole percent; a non-negative test value replaces it.
        return testWildShieldChance >= 0 ? testWildShieldChance : WARRIORS_WILD_SHIELD_CHANCE.get();
    }

    public static double warriorShieldSpeed() {
        // A non-negative test double replaces the stored speed.
        return testShieldSpeed >= 0 ? testShieldSpeed : WARRIORS_SHIELD_SPEED.get();
    }

    public static int warriorShieldStrikeBonus() {
        // A non-negative test value replaces the stored bonus.
        return testShieldStrikeBonus >= 0 ? testShieldStrikeBonus
                : WARRIORS_SHIELD_STRIKE_BONUS.get();
    }

    public static int warriorBashCooldownTicks() {
        // The test value is in ticks; the config's 5 seconds become 100.
        return testBashCooldown >= 0 ? testBashCooldown : WARRIORS_BASH_COOLDOWN.get() * 20;
    }

    public static int warriorBerserkHealth() {
        // A whole percent; 0 is a legal config value.
        return testBerserkHealth >= 0 ? testBerserkHealth : WARRIORS_BERSERK_HEALTH.get();
    }

    public static int warriorParryChance() {
        // A whole percent; a non-negative test value replaces it.
        return testParryChance >= 0 ? testParryChance : WARRIORS_PARRY_CHANCE.get();
    }

    public static int warriorDisarmChance() {
        // A whole percent; a non-negative test value replaces it.
        return testDisarmChance >= 0 ? testDisarmChance : WARRIORS_DISARM_CHANCE.get();
    }

    public static int warriorTripTicks() {
        // The test value is in ticks; the config's 2.0 seconds round to 40.
        return testTripTicks >= 0 ? testTripTicks
                : (int) Math.round(WARRIORS_TRIP_SECONDS.get() * 20.0);
    }

    public static boolean warriorLungeOver() {
        // testLungeOver set to either value wins.
        return testLungeOver != null ? testLungeOver : WARRIORS_LUNGE_OVER.get();
    }

    public static boolean warriorTrophies() {
        // testTrophies set to either value wins.
        return testTrophies != null ? testTrophies : WARRIORS_TROPHIES.get();
    }

    public static boolean warriorBanners() {
        // testBanners set to either value wins.
        return testBanners != null ? testBanners : WARRIORS_BANNERS.get();
    }

    public static boolean warriorCaptain() {
        // testCaptain set to either value wins.
        return testCaptain != null ? testCaptain : WARRIORS_CAPTAIN.get();
    }

    public static int warriorCaptainMin() {
        // A non-negative test value replaces the stored minimum.
        return testCaptainMin >= 0 ? testCaptainMin : WARRIORS_CAPTAIN_MIN.get();
    }

    public static int warriorCaptainDays() {
        // A non-negative test value replaces the stored days.
        return testCaptainDays >= 0 ? testCaptainDays : WARRIORS_CAPTAIN_DAYS.get();
    }

    public static int warriorCaptainHealth() {
        // An int health, which a non-negative test value replaces.
        return testCaptainHealth >= 0 ? testCaptainHealth : WARRIORS_CAPTAIN_HEALTH.get();
    }

    public static boolean warriorBloodMoonCaptains() {
        // Read plainly, with no test field.
        return WARRIORS_BLOOD_MOON_CAPTAINS.get();
    }

    public static boolean warriorMarkGlow() {
        // testMarkGlow set to either value wins.
        return testMarkGlow != null ? testMarkGlow : WARRIORS_MARK_GLOW.get();
    }

    public static int warriorFalterTicks() {
        // The test value is in ticks; the config's 3.0 seconds round to 60.
        return testFalterTicks >= 0 ? testFalterTicks
                : (int) Math.round(WARRIORS_FALTER_SECONDS.get() * 20.0);
    }

    public static boolean warriorCaptainRage() {
        // testCaptainRage set to either value wins.
        return testCaptainRage != null ? testCaptainRage : WARRIORS_CAPTAIN_RAGE.get();
    }

    public static int warriorCaptainRageHealth() {
        // A whole percent; a non-negative test value replaces it.
        return testCaptainRageHealth >= 0 ? testCaptainRageHealth
                : WARRIORS_CAPTAIN_RAGE_HEALTH.get();
    }

    public static boolean warriorCaptainExecutes() {
        // testCaptainExecutes set to either value wins.
        return testCaptainExecutes != null ? testCaptainExecutes : WARRIORS_CAPTAIN_EXECUTES.get();
    }

    public static boolean warriorCaptainLeap() {
        // testCaptainLeap set to either value wins.
        return testCaptainLeap != null ? testCaptainLeap : WARRIORS_CAPTAIN_LEAP.get();
    }

    public static boolean warriorCaptainDash() {
        // testCaptainDash set to either value wins.
        return testCaptainDash != null ? testCaptainDash : WARRIORS_CAPTAIN_DASH.get();
    }

    public static boolean warriorCaptainDefence() {
        // testCaptainDefence set to either value wins.
        return testCaptainDefence != null ? testCaptainDefence : WARRIORS_CAPTAIN_DEFENCE.get();
    }

    public static boolean warriorCaptainVolley() {
        // testVolley set to either value wins.
        return testVolley != null ? testVolley : WARRIORS_CAPTAIN_VOLLEY.get();
    }

    public static int warriorVolleyEveryTicks() {
        // The test value is returned as it is, in ticks; the config's 30 seconds become 600.
        return testVolleyEvery >= 0 ? testVolleyEvery : WARRIORS_VOLLEY_EVERY.get() * 20;
    }

    public static int warriorVolleyWarnTicks() {
        // The default 2.0 seconds is rounded to 40 ticks.
        return (int) Math.round(WARRIORS_VOLLEY_WARN.get() * 20.0);
    }

    public static int warriorVolleyArrows() {
        // Returned as stored.
        return WARRIORS_VOLLEY_ARROWS.get();
    }

    public static float warriorVolleyDamage() {
        // Narrowed to a float.
        return WARRIORS_VOLLEY_DAMAGE.get().floatValue();
    }

    // ---- Гнездо ----

    public static Boolean testNestFounding;
    /**
     * Like testNestFounding, this is null until a test sets it.
     */
    public static Boolean testNestMessages;
    // Read by the nest's site rules: "MINI" plans the small test layout.
    public static String testNestLayout;
    // Read by the site finder: the only area where a site may be sought.
    public static BoundingBox testNestSiteArea;
    // Read by the site rules and the site finder: non-negative values replace the config's
    // distances.
    public static int testNestSpawnDistance = -1;
    /**
     * Negative means unset, as for testNestSpawnDistance.
     */
    public static int testNestVillageDistance = -1;
    // Read by NestManager: a non-negative radius in blocks in which a player watches the nest.
    public static double testNestWatchRadius = -1;
    // Read by NestPopulation: non-negative values replace the live caps.
    public static int testNestMaxLive = -1;
    /**
     * Negative means unset, as for testNestMaxLive.
     */
    public static int testNestMaxLiveTotal = -1;
    // Read by the repair sweep: a non-negative value replaces its block reads per sweep.
    public static int testNestRepairOps = -1;
    // Read by the recruiting: only an explicit false stops the graveyard from rising.
    public static Boolean testNestRises;
    // Read by NestManager: a nest id here keeps the temperature it maps to.
    public static Map<Integer, NestTemp> testNestForceTemp;
    // Fake players count as players for nests, packs and rewards.
    public static boolean testNestFakePlayers;
    // Read by HomeRegistry: any value answers whether a place is lived in.
    public static Boolean testLivedIn;
    /**
     * The remaining nest overrides follow the same rule: a value from 0 up replaces the config.
     */
    public static int testMaxNests = -1;
    public static int testRuinKeepOut = -1;
    public static int testOutOfSight = -1;
    public static int testNestMaterializeOps = -1;
    public static double testNestWorkSpeed = -1;
    public static double testRecruitChance = -1;

    public static boolean nestFounding() {
        // testNestFounding set to either value wins over nest.enabled.
        return testNestFounding != null ? testNestFounding : NEST_ENABLED.get();
    }

    public static int nestMaxNests() {
        // A non-negative testMaxNests replaces the stored count, 0 included.
        return testMaxNests >= 0 ? testMaxNests : NEST_MAX_NESTS.get();
    }

    public static int nestRuinKeepOut() {
        // A non-negative testRuinKeepOut replaces the stored distance.
        return testRuinKeepOut >= 0 ? testRuinKeepOut : NEST_RUIN_KEEP_OUT.get();
    }

    public static int nestOutOfSight() {
        // A non-negative testOutOfSight replaces the stored distance.
        return testOutOfSight >= 0 ? testOutOfSight : NEST_OUT_OF_SIGHT.get();
    }

    public static double nestWorkSpeed() {
        // A non-negative test double replaces the stored speed.
        return testNestWorkSpeed >= 0 ? testNestWorkSpeed : NEST_WORK_SPEED.get();
    }

    public static int nestMaterializeOps() {
        // A non-negative test value replaces it; 0 is accepted there although the config starts at
        // 1.
        return testNestMaterializeOps >= 0 ? testNestMaterializeOps : NEST_MATERIALIZE_OPS.get();
    }

    public static double nestRecruitChance() {
        // A non-negative test chance replaces the stored one.
        return testRecruitChance >= 0 ? testRecruitChance : NEST_RECRUIT_CHANCE.get();
    }

    public static boolean nestMessages() {
        // testNestMessages set to either value wins.
        return testNestMessages != null ? testNestMessages : NEST_MESSAGES.get();
    }

    // ---- Шахты ----

    // The fixes of a version are always on; the tests switch them off to check the older behaviour.
    public static Boolean testFixes185;
    /**
     * The mine overrides below follow the -1-means-unset rule.
     */
    public static int testMineCap = -1;
    public static int testMineBlocksPerDay = -1;
    public static int testMinesBlocksPerMiner = -1;
    public static int testMinesMinMiners = -1;
    public static int testMinesSaveDays = -1;
    public static int testMinesMaxSegments = -1;
    public static Boolean testMinesEndless;
    public static Boolean testMinesDigWhileWatched;
    public static Boolean testOreStore;
    public static int testOreStoreChests = -1;
    public static Boolean testTimberProps;

    private static boolean fixes185() {
        // Both null and TRUE count as on, so only Boolean.FALSE selects the fallbacks in the mine,
        // forge, secrets and gramotey getters below.
        return testFixes185 == null || testFixes185;
    }

    public static int nestMaxMineSegments() {
        // A non-negative testMineCap replaces the stored count.
        return testMineCap >= 0 ? testMineCap : NEST_MAX_MINE_SEGMENTS.get();
    }

    public static int minesBlocksPerDay() {
        // Does not depend on fixes185; a non-negative test value replaces the stored pace.
        return testMineBlocksPerDay >= 0 ? testMineBlocksPerDay : MINES_BLOCKS_PER_DAY.get();
    }

    // Without the fixes of 1.8.5 the mines keep 1.8.4's numbers: a flat pace, no saving up, two
    // miners, 160 segments and no ore store.
    public static int minesBlocksPerMiner() {
        // The test value is checked before fixes185, so a test can set the pace even with the
        // fixes off.
        if (testMinesBlocksPerMiner >= 0) return testMinesBlocksPerMiner;
        // With the fixes on, the default is 12 per miner; with them off, 0.
        return fixes185() ? MINES_BLOCKS_PER_MINER.get() : 0;
    }

    public static int minesSaveDays() {
        // The test value is checked first, as in minesBlocksPerMiner.
        if (testMinesSaveDays >= 0) return testMinesSaveDays;
        // 7 days by default with the fixes on; 0 with them off.
        return fixes185() ? MINES_SAVE_DAYS.get() : 0;
    }

    public static int minesMinMiners() {
        // The test value is checked first.
        if (testMinesMinMiners >= 0) return testMinesMinMiners;
        // 5 by default with the fixes on; the fixed number 2 with them off.
        return fixes185() ? MINES_MIN_MINERS.get() : 2;
    }

    public static int minesMaxSegments() {
        // The test value is checked first.
        if (testMinesMaxSegments >= 0) return testMinesMaxSegments;
        // 400 by default with the fixes on; the fixed number 160 with them off.
        return fixes185() ? MINES_MAX_SEGMENTS.get() : 160;
    }

    public static boolean minesOreStore() {
        // Here the test override comes before fixes185, while secretsStudy puts fixes185 first and
        // ignores its override whenever the fixes are off.
        return testOreStore != null ? testOreStore : fixes185() && MINES_ORE_STORE.get();
    }

    public static boolean minesEndless() {
        // testMinesEndless set to either value wins.
        return testMinesEndless != null ? testMinesEndless : MINES_ENDLESS.get();
    }

    public static boolean minesFollowOre() {
        // Read plainly, with no test field.
        return MINES_FOLLOW_ORE.get();
    }

    public static boolean minesDigWhileWatched() {
        // testMinesDigWhileWatched set to either value wins.
        return testMinesDigWhileWatched != null ? testMinesDigWhileWatched
                : MINES_DIG_WHILE_WATCHED.get();
    }

    public static int minesOreStoreChests() {
        // A non-negative test value replaces the stored count.
        return testOreStoreChests >= 0 ? testOreStoreChests : MINES_ORE_STORE_CHESTS.get();
    }

    public static boolean timberProps() {
        // testTimberProps set to either value wins.
        return testTimberProps != null ? testTimberProps : MINES_TIMBER_PROPS.get();
    }

    // ---- Кузня ----

    public static Boolean testForge;
    public static String testForgeMaxTier;
    public static int testForgePiecesPerDay = -1;
    public static int testForgeSmeltPerDay = -1;
    public static int testForgeRackSize = -1;
    public static int testForgePaperOre = -1;
    public static int testForgeDiamondEveryDays = -1;
    public static int testForgeMaxDiamondPieces = -1;
    public static double testForgeDropChance = -1;
    public static Boolean testForgeArmour;
    public static Boolean testForgeTools;
    public static Boolean testForgeStations;
    public static Boolean testForgeFromTreasury;
    public static Boolean testForgeAlarmBell;
    public static Boolean testFixes184;
    public static Boolean testFixes1841;

    private static boolean tier(Object value) {
        // Validator for maxTier: the exact lower-case words stone, iron and diamond pass; "Iron"
        // or "gold" fail.
        return value instanceof String s && List.of("stone", "iron", "diamond").contains(s);
    }

    public static boolean fixes184() {
        // Public, with the same null-means-on rule as fixes185; nothing in this class calls it.
        return testFixes184 == null || testFixes184;
    }

    public static boolean fixes1841() {
        // Public, with the same null-means-on rule as fixes185; nothing in this class calls it.
        return testFixes1841 == null || testFixes1841;
    }

    public static boolean forgeEnabled() {
        // testForge set to either value wins.
        return testForge != null ? testForge : FORGE_ENABLED.get();
    }

    public static String forgeMaxTier() {
        // A non-null test string wins and is not checked by tier(), so a test can pass any word.
        return testForgeMaxTier != null ? testForgeMaxTier : FORGE_MAX_TIER.get();
    }

    public static int forgePiecesPerDay() {
        // A non-negative test value replaces the stored count.
        return testForgePiecesPerDay >= 0 ? testForgePiecesPerDay : FORGE_PIECES_PER_DAY.get();
    }

    public static int forgeSmeltPerDay() {
        // A non-negative test value replaces the stored count.
        return testForgeSmeltPerDay >= 0 ? testForgeSmeltPerDay : FORGE_SMELT_PER_DAY.get();
    }

    public static int forgeRackSize() {
        // A non-negative test value replaces it; 0 is accepted there although the config starts at
        // 1.
        return testForgeRackSize >= 0 ? testForgeRackSize : FORGE_RACK_SIZE.get();
    }

    public static int forgePaperOre() {
        // The test value is checked before fixes185.
        if (testForgePaperOre >= 0) return testForgePaperOre;
        // 5 by default with the fixes on; the fixed number 2 with them off.
        return fixes185() ? FORGE_PAPER_ORE.get() : 2;
    }

    public static int forgeDiamondEveryDays() {
        // A non-negative test value replaces it; 0 is accepted there although the config starts at
        // 1.
        return testForgeDiamondEveryDays >= 0 ? testForgeDiamondEveryDays
                : FORGE_DIAMOND_EVERY_DAYS.get();
    }

    public static int forgeMaxDiamondPieces() {
        // A non-negative test value replaces the stored cap.
        return testForgeMaxDiamondPieces >= 0 ? testForgeMaxDiamondPieces
                : FORGE_MAX_DIAMOND_PIECES.get();
    }

    public static float forgeDropChance() {
        // The chosen double is cast to float after the choice, so the test value is narrowed too.
        return (float) (testForgeDropChance >= 0 ? testForgeDropChance : FORGE_DROP_CHANCE.get());
    }

    public static boolean forgeArmour() {
        // testForgeArmour set to either value wins.
        return testForgeArmour != null ? testForgeArmour : FORGE_ARMOUR.get();
    }

    public static boolean forgeTools() {
        // testForgeTools set to either value wins.
        return testForgeTools != null ? testForgeTools : FORGE_TOOLS.get();
    }

    public static boolean forgeStations() {
        // testForgeStations set to either value wins.
        return testForgeStations != null ? testForgeStations : FORGE_STATIONS.get();
    }

    public static boolean forgeFromTreasury() {
        // testForgeFromTreasury set to either value wins.
        return testForgeFromTreasury != null ? testForgeFromTreasury : FORGE_FROM_TREASURY.get();
    }

    public static boolean forgeAlarmBell() {
        // testForgeAlarmBell set to either value wins.
        return testForgeAlarmBell != null ? testForgeAlarmBell : FORGE_ALARM_BELL.get();
    }

    // ---- Кладовая ----

    public static Boolean testLarder;
    public static int testLarderHuntRadius = -1;
    public static Boolean testLarderHookAnimals;
    public static int testLarderPaperHunt = -1;
    public static int testLarderMeals = -1;
    public static Boolean testLarderStew;
    public static double testLarderStewSpeed = -1;

    public static boolean larderEnabled() {
        // testLarder set to either value wins.
        return testLarder != null ? testLarder : LARDER_ENABLED.get();
    }

    public static int larderHuntRadius() {
        // A non-negative test value replaces the stored radius.
        return testLarderHuntRadius >= 0 ? testLarderHuntRadius : LARDER_HUNT_RADIUS.get();
    }

    public static boolean larderHookAnimals() {
        // testLarderHookAnimals set to either value wins.
        return testLarderHookAnimals != null ? testLarderHookAnimals : LARDER_HOOK_ANIMALS.get();
    }

    public static int larderPaperHunt() {
        // A non-negative test value replaces the stored amount.
        return testLarderPaperHunt >= 0 ? testLarderPaperHunt : LARDER_PAPER_HUNT.get();
    }

    public static int larderMeals() {
        // A non-negative test value replaces the stored count.
        return testLarderMeals >= 0 ? testLarderMeals : LARDER_MEALS.get();
    }

    public static boolean larderStew() {
        // testLarderStew set to either value wins.
        return testLarderStew != null ? testLarderStew : LARDER_STEW.get();
    }

    public static double larderStewSpeed() {
        // A non-negative test double replaces the stored speed.
        return testLarderStewSpeed >= 0 ? testLarderStewSpeed : LARDER_STEW_SPEED.get();
    }

    // ---- Вороны ----

    public static Boolean testCrows;
    public static Boolean testCrowDive;
    public static Boolean testCrowBloodMoon;
    public static Boolean testCrowRaids;
    public static Boolean testCrowScouts;
    public static Boolean testCrowShinies;
    public static Boolean testCrowFood;
    public static Boolean testCrowCrops;
    public static Boolean testCrowVillages;
    public static Boolean testCrowHunt;
    public static Boolean testCrowHuntOnMoon;
    public static Boolean testCrowHollow;
    public static Boolean testCrowBell;
    /**
     * The numeric crow overrides start at -1 and count from 0 up.
     */
    public static int testCrowMoonMax = -1;
    public static int testCrowAttackers = -1;
    public static int testCrowShieldStun = -1;
    public static int testCrowRaidEscort = -1;
    public static int testCrowCropsPerVisit = -1;
    public static int testCrowMaxLive = -1;
    public static int testCrowMaxPerPlayer = -1;
    public static int testCrowScarecrowRadius = -1;
    public static int testCrowCatRadius = -1;
    public static int testCrowScatterDays = -1;
    public static int testCrowBellTicks = -1;
    public static int testCrowBellRadius = -1;
    public static double testCrowHealth = -1;
    public static double testCrowPeckDamage = -1;
    public static double testCrowShove = -1;
    public static int testTowerHeight = -1;
    public static int testTowerSeconds = -1;
    // Read by the crow settings: non-negative values replace their view and arrival ranges; the
    // flight time is passed on as it is.
    public static int testCrowViewRange = -1;
    public static int testCrowArrive = -1;
    public static int testCrowFlightTicks = -1;
    // Read by the scouting crows: a non-negative value replaces how long a scouting flight lasts.
    public static int testCrowScoutTicks = -1;
    // Read by the diving crow: the side it comes from.
    public static Direction testCrowApproach;
    // Read by the crow tree: where the tree stands.
    public static BlockPos testCrowTreeAt;
    // Read by the crows' village check: the chunks, packed, that count as a village's.
    public static Set<Long> testCrowVillageChunks;
    // Read by TowerWatch: a player here is, or is not, taken as standing on a tower.
    public static Map<UUID, Boolean> testTowerForce;
    // Read by the hollow: treated as not loaded.
    public static boolean testHollowUnloaded;

    public static boolean crowsEnabled() {
        // testCrows set to either value wins.
        return testCrows != null ? testCrows : CROWS_ENABLED.get();
    }

    public static int crowsMaxFlock() {
        // Read plainly, with no test field.
        return CROWS_MAX_FLOCK.get();
    }

    public static int crowsGrowPerDay() {
        // Read plainly.
        return CROWS_GROW_PER_DAY.get();
    }

    public static double crowsHealth() {
        // A non-negative test double replaces the stored health.
        return testCrowHealth >= 0 ? testCrowHealth : CROWS_HEALTH.get();
    }

    public static int crowsRange() {
        // Read plainly.
        return CROWS_RANGE.get();
    }

    public static boolean crowsDive() {
        // testCrowDive set to either value wins.
        return testCrowDive != null ? testCrowDive : CROWS_DIVE.get();
    }

    public static double crowsPeckDamage() {
        // A non-negative test double replaces the stored damage.
        return testCrowPeckDamage >= 0 ? testCrowPeckDamage : CROWS_PECK_DAMAGE.get();
    }

    public static double crowsShove() {
        // A non-negative test double replaces the stored push.
        return testCrowShove >= 0 ? testCrowShove : CROWS_SHOVE.get();
    }

    public static int crowsTowerHeight() {
        // A non-negative test value replaces the stored height.
        return testTowerHeight >= 0 ? testTowerHeight : CROWS_TOWER_HEIGHT.get();
    }

    public static int crowsTowerSeconds() {
        // Returned in seconds; the test value is in seconds too.
        return testTowerSeconds >= 0 ? testTowerSeconds : CROWS_TOWER_SECONDS.get();
    }

    public static boolean crowsHunt() {
        // testCrowHunt set to either value wins.
        return testCrowHunt != null ? testCrowHunt : CROWS_HUNT.get();
    }

    public static int crowsAttackers() {
        // A non-negative test value replaces the stored count.
        return testCrowAttackers >= 0 ? testCrowAttackers : CROWS_ATTACKERS.get();
    }

    public static int crowsShieldStunTicks() {
        // The test value is returned as it is, in ticks; the config's 3 seconds become 60.
        return testCrowShieldStun >= 0 ? testCrowShieldStun : CROWS_SHIELD_STUN.get() * 20;
    }

    public static boolean crowsBloodMoon() {
        // testCrowBloodMoon set to either value wins.
        return testCrowBloodMoon != null ? testCrowBloodMoon : CROWS_BLOOD_MOON.get();
    }

    public static int crowsMoonMax() {
        // A non-negative test value replaces the stored count.
        return testCrowMoonMax >= 0 ? testCrowMoonMax : CROWS_MOON_MAX.get();
    }

    public static boolean crowsHuntOnBloodMoon() {
        // testCrowHuntOnMoon set to either value wins.
        return testCrowHuntOnMoon != null ? testCrowHuntOnMoon : CROWS_HUNT_ON_BLOOD_MOON.get();
    }

    public static boolean crowsRaids() {
        // testCrowRaids set to either value wins.
        return testCrowRaids != null ? testCrowRaids : CROWS_RAIDS.get();
    }

    public static int crowsRaidCrows() {
        // Read plainly, with no test field.
        return CROWS_RAID_CROWS.get();
    }

    public static int crowsRaidEscort() {
        // A non-negative test value replaces the stored count.
        return testCrowRaidEscort >= 0 ? testCrowRaidEscort : CROWS_RAID_ESCORT.get();
    }

    public static boolean crowsScouts() {
        // testCrowScouts set to either value wins.
        return testCrowScouts != null ? testCrowScouts : CROWS_SCOUTS.get();
    }

    public static boolean crowsShinies() {
        // testCrowShinies set to either value wins.
        return testCrowShinies != null ? testCrowShinies : CROWS_SHINIES.get();
    }

    public static boolean crowsFood() {
        // testCrowFood set to either value wins.
        return testCrowFood != null ? testCrowFood : CROWS_FOOD.get();
    }

    public static int crowsSnatchMax() {
        // Read plainly.
        return CROWS_SNATCH_MAX.get();
    }

    public static boolean crowsCrops() {
        // testCrowCrops set to either value wins.
        return testCrowCrops != null ? testCrowCrops : CROWS_CROPS.get();
    }

    public static int crowsCropsPerVisit() {
        // A non-negative test value replaces the stored count.
        return testCrowCropsPerVisit >= 0 ? testCrowCropsPerVisit : CROWS_CROPS_PER_VISIT.get();
    }

    public static boolean crowsVillages() {
        // testCrowVillages set to either value wins.
        return testCrowVillages != null ? testCrowVillages : CROWS_VILLAGES.get();
    }

    public static int crowsScarecrowRadius() {
        // A non-negative test value replaces the stored radius.
        return testCrowScarecrowRadius >= 0 ? testCrowScarecrowRadius
                : CROWS_SCARECROW_RADIUS.get();
    }

    public static int crowsCatRadius() {
        // A non-negative test value replaces the stored radius.
        return testCrowCatRadius >= 0 ? testCrowCatRadius : CROWS_CAT_RADIUS.get();
    }

    public static int crowsScatterDays() {
        // A non-negative test value replaces the stored days.
        return testCrowScatterDays >= 0 ? testCrowScatterDays : CROWS_SCATTER_DAYS.get();
    }

    public static int crowsMaxPerPlayer() {
        // A non-negative test value replaces the stored cap.
        return testCrowMaxPerPlayer >= 0 ? testCrowMaxPerPlayer : CROWS_MAX_PER_PLAYER.get();
    }

    public static int crowsMaxLive() {
        // A non-negative test value replaces the stored cap.
        return testCrowMaxLive >= 0 ? testCrowMaxLive : CROWS_MAX_LIVE.get();
    }

    public static boolean crowsHollow() {
        // testCrowHollow set to either value wins.
        return testCrowHollow != null ? testCrowHollow : CROWS_HOLLOW.get();
    }

    public static boolean crowsBell() {
        // testCrowBell set to either value wins.
        return testCrowBell != null ? testCrowBell : CROWS_BELL.get();
    }

    public static int crowsBellTicks() {
        // The test value is in ticks; the config's 30 seconds become 600.
        return testCrowBellTicks >= 0 ? testCrowBellTicks : CROWS_BELL_SECONDS.get() * 20;
    }

    public static int crowsBellRadius() {
        // A non-negative test value replaces the stored radius.
        return testCrowBellRadius >= 0 ? testCrowBellRadius : CROWS_BELL_RADIUS.get();
    }

    // ---- Набеги ----

    public static Boolean testRaids;
    public static Boolean testRaidScouting;
    public static Boolean testRaidCart;
    /**
     * In ticks, like the value raidCartStuck returns.
     */
    public static int testRaidCartStuck = -1;
    public static Boolean testRaidCollectors;
    public static Boolean testCollectorsBold;
    public static int testCollectorsPerRaid = -1;
    public static int testExtraCollectors = -1;
    public static int testCollectorRange = -1;
    public static int testCollectorSweep = -1;
    public static Boolean testRaidSleepGuard;
    // Read by the raid settings and the director: non-negative values and set switches replace the
    // config and the built-in constants.
    public static Boolean testRaidOnBloodMoon;
    public static Boolean testRaidSharedBaseOneOwner;
    public static Boolean testRaidNoSleepNearCamp;
    public static Boolean testRaidWings;
    public static Boolean testRaidHelp;
    public static int testRaidMinParty = -1;
    public static int testRaidMaxConcurrent = -1;
    public static int testRaidMaxAlive = -1;
    public static int testRaidCartRebuildNights = -1;
    public static int testRaidZone = -1;
    public static int testRaidTicksPerBlock = -1;
    public static int testRaidStall = -1;
    public static int testRaidStagger = -1;
    public static int testRaidCampTimeout = -1;
    public static int testRaidSleepRange = -1;
    public static int testRaidHouseExtent = -1;
    public static int[] testRaidCamp;
    // Raids are planned at any hour, not only early in the night.
    public static boolean testRaidAnyTime;
    // Read by the raid rules: any value answers whether the owners are at home.
    public static Boolean testRaidOwnersHome;
    // Read by the director: any value answers whether tonight is a raiding moon.
    public static Boolean testRaidMoon;
    // Read by the scouting's census: a fault makes the census fail, a non-negative value replaces
    // the inhabited time a base needs, and a set witness answers whether a player saw the scout.
    public static boolean testCensusFault;
    public static long testCensusInhabited = -1L;
    public static Boolean testCensusWitness;

    public static boolean raidsEnabled() {
        // testRaids set to either value wins.
        return testRaids != null ? testRaids : RAIDS_ENABLED.get();
    }

    public static boolean raidScouting() {
        // testRaidScouting set to either value wins.
        return testRaidScouting != null ? testRaidScouting : RAIDS_SCOUTING.get();
    }

    public static boolean raidsNoSleepWhileRaided() {
        // testRaidSleepGuard set to either value wins.
        return testRaidSleepGuard != null ? testRaidSleepGuard : RAIDS_NO_SLEEP_WHILE_RAIDED.get();
    }

    public static boolean raidsSleepSparesNear() {
        // Read plainly, with no test field.
        return RAIDS_SLEEP_SPARES_NEAR.get();
    }

    public static boolean raidCart() {
        // testRaidCart set to either value wins.
        return testRaidCart != null ? testRaidCart : RAIDS_CART.get();
    }

    public static int raidCartStuck() {
        // The test value is in ticks; the config's 30 seconds become 600.
        return testRaidCartStuck >= 0 ? testRaidCartStuck : RAIDS_CART_STUCK.get() * 20;
    }

    public static boolean raidCollectors() {
        // testRaidCollectors set to either value wins.
        return testRaidCollectors != null ? testRaidCollectors : RAIDS_COLLECTORS.get();
    }

    public static int raidCollectorsPerRaid() {
        // A non-negative test value replaces the stored count.
        return testCollectorsPerRaid >= 0 ? testCollectorsPerRaid : RAIDS_COLLECTORS_PER_RAID.get();
    }

    public static int raidExtraCollectors() {
        // A non-negative test value replaces the stored count.
        return testExtraCollectors >= 0 ? testExtraCollectors : RAIDS_EXTRA_COLLECTORS.get();
    }

    public static int raidCollectorRange() {
        // A non-negative test value replaces the stored range.
        return testCollectorRange >= 0 ? testCollectorRange : RAIDS_COLLECTOR_RANGE.get();
    }

    public static int raidCollectorSweep() {
        // Both the test value and the config value are in ticks, so neither is converted.
        return testCollectorSweep >= 0 ? testCollectorSweep : RAIDS_COLLECTOR_SWEEP.get();
    }

    public static boolean raidCollectorsBold() {
        // testCollectorsBold set to either value wins.
        return testCollectorsBold != null ? testCollectorsBold : RAIDS_COLLECTORS_BOLD.get();
    }

    // ---- Деревни ----

    public static Boolean testVillages;
    public static Boolean testPaperRaids;
    public static int testHomeCaptives = -1;
    public static Boolean testCowboyArrivals;
    public static Boolean testWhipDisarms;
    public static Boolean testWhipThrow;
    public static Boolean testConvert;
    public static Boolean testTrades;
    public static Boolean testZoo;
    public static Boolean testWarden;
    public static Boolean testFreedGrace;
    public static Boolean testSettle;
    // Read by the village raids: any time of night, raids without cowboys, only the nearest
    // village, and a non-negative edge for the walk into a village.
    public static boolean testVillageAnyTime;
    public static boolean testVillageCowboyless;
    public static boolean testVillageNearest;
    public static int testVillageEdge = -1;
    // Read by the village raids and Pens: any value replaces the pens' readiness and the pens.
    public static Boolean testPensReady;
    public static Pens testPens;

    public static boolean villagesEnabled() {
        // testVillages set to either value wins.
        return testVillages != null ? testVillages : VILLAGES_ENABLED.get();
    }

    public static int villagesRange() {
        // 0 is a real value here and is returned as it is.
        return VILLAGES_RANGE.get();
    }

    public static int villagesEveryNights() {
        // In nights, returned as stored.
        return VILLAGES_EVERY_NIGHTS.get();
    }

    public static int villagesRestDays() {
        // In days, returned as stored.
        return VILLAGES_REST_DAYS.get();
    }

    public static int villagesKeep() {
        // Returned as stored.
        return VILLAGES_KEEP.get();
    }

    public static boolean villagesPaperRaids() {
        // testPaperRaids set to either value wins.
        return testPaperRaids != null ? testPaperRaids : VILLAGES_PAPER_RAIDS.get();
    }

    public static int villagesHomeCaptives() {
        // A non-negative test value replaces the stored count.
        return testHomeCaptives >= 0 ? testHomeCaptives : VILLAGES_HOME_CAPTIVES.get();
    }

    public static int villagesCowboys() {
        // Read plainly.
        return VILLAGES_COWBOYS.get();
    }

    public static int villagesCaptivesPerCowboy() {
        // Read plainly.
        return VILLAGES_CAPTIVES_PER_COWBOY.get();
    }

    public static int villagesCowboyReturnDays() {
        // In days, returned as stored.
        return VILLAGES_COWBOY_RETURN_DAYS.get();
    }

    public static boolean cowboyArrivals() {
        // testCowboyArrivals set to either value wins.
        return testCowboyArrivals != null ? testCowboyArrivals : VILLAGES_COWBOY_ARRIVALS.get();
    }

    public static boolean villagesWhipDisarms() {
        // testWhipDisarms set to either value wins.
        return testWhipDisarms != null ? testWhipDisarms : VILLAGES_WHIP_DISARMS.get();
    }

    public static boolean villagesWhipThrowsRider() {
        // testWhipThrow set to either value wins.
        return testWhipThrow != null ? testWhipThrow : VILLAGES_WHIP_THROWS_RIDER.get();
    }

    public static boolean villagesWarn() {
        // Read plainly, with no test field.
        return VILLAGES_WARN.get();
    }

    public static boolean villagesConvert() {
        // testConvert set to either value wins.
        return testConvert != null ? testConvert : VILLAGES_CONVERT.get();
    }

    public static int villagesConvertNights() {
        // In nights, returned as stored.
        return VILLAGES_CONVERT_NIGHTS.get();
    }

    public static boolean villagesTrades() {
        // testTrades set to either value wins.
        return testTrades != null ? testTrades : VILLAGES_TRADES.get();
    }

    public static int villagesHandsPerTrade() {
        // Read plainly.
        return VILLAGES_HANDS_PER_TRADE.get();
    }

    public static boolean villagesZoo() {
        // testZoo set to either value wins.
        return testZoo != null ? testZoo : VILLAGES_ZOO.get();
    }

    public static int villagesZooBeds() {
        // Read plainly.
        return VILLAGES_ZOO_BEDS.get();
    }

    public static boolean wardenArrivals() {
        // testWarden set to either value wins.
        return testWarden != null ? testWarden : VILLAGES_WARDEN.get();
    }

    public static boolean villagesFreedGrace() {
        // testFreedGrace set to either value wins.
        return testFreedGrace != null ? testFreedGrace : VILLAGES_FREED_GRACE.get();
    }

    public static boolean villagesStrangersSettle() {
        // testSettle set to either value wins.
        return testSettle != null ? testSettle : VILLAGES_STRANGERS_SETTLE.get();
    }

    public static double villagesSettleRange() {
        // Returned as a double.
        return VILLAGES_SETTLE_RANGE.get();
    }

    // ---- Тайны гнезда ----

    public static Boolean testSecretsStudy;
    public static Boolean testChronicle;
    public static Boolean testSecretsTraps;
    public static Boolean testSecretsPits;
    public static Boolean testPitSpikes;
    public static Boolean testSecretsGravel;
    /**
     * Together with testTrapResetTicks, the only numeric overrides of the secrets; both count from
     * 0 up.
     */
    public static int testGravelRearmDays = -1;
    public static int testTrapResetTicks = -1;
    public static Boolean testTrapsNeedLookout;
    public static Boolean testBaitChest;
    // Read by the study's survey: where the study's door is and the way it faces; the study faces
    // south unless a test turns it.
    public static BlockPos testStudyAt;
    public static Direction testStudyOut = Direction.SOUTH;
    // Read by the trap survey: the only kind of trap it digs.
    public static String testTrapKind;

    // The secrets came with 1.8.5: with its fixes off the study, the chronicle and the traps are
    // off.
    public static boolean secretsStudy() {
        // fixes185 is checked first: with testFixes185 false this returns false even if
        // testSecretsStudy is true.
        return fixes185() && (testSecretsStudy != null ? testSecretsStudy : SECRETS_STUDY.get());
    }

    public static boolean secretsChronicle() {
        // Gated by fixes185 in the same way as secretsStudy.
        return fixes185() && (testChronicle != null ? testChronicle : SECRETS_CHRONICLE.get());
    }

    public static boolean secretsTraps() {
        // Gated by fixes185 in the same way as secretsStudy.
        return fixes185() && (testSecretsTraps != null ? testSecretsTraps : SECRETS_TRAPS.get());
    }

    public static boolean secretsPits() {
        // Not gated by fixes185; testSecretsPits set to either value wins.
        return testSecretsPits != null ? testSecretsPits : SECRETS_PITS.get();
    }

    public static boolean secretsPitSpikes() {
        // Not gated by fixes185.
        return testPitSpikes != null ? testPitSpikes : SECRETS_PIT_SPIKES.get();
    }

    public static boolean secretsGravel() {
        // Not gated by fixes185.
        return testSecretsGravel != null ? testSecretsGravel : SECRETS_GRAVEL.get();
    }

    public static int secretsGravelRearmDays() {
        // A non-negative test value replaces the stored days.
        return testGravelRearmDays >= 0 ? testGravelRearmDays : SECRETS_GRAVEL_REARM_DAYS.get();
    }

    public static int secretsTrapResetTicks() {
        // The test value is in ticks; the config's 60 seconds become 1200.
        return testTrapResetTicks >= 0 ? testTrapResetTicks : SECRETS_TRAP_RESET_SECONDS.get() * 20;
    }

    public static boolean secretsTrapsNeedLookout() {
        // testTrapsNeedLookout set to either value wins.
        return testTrapsNeedLookout != null ? testTrapsNeedLookout
                : SECRETS_TRAPS_NEED_LOOKOUT.get();
    }

    public static boolean secretsBaitChest() {
        // testBaitChest set to either value wins.
        return testBaitChest != null ? testBaitChest : SECRETS_BAIT_CHEST.get();
    }

    // ---- Грамотей ----

    public static Boolean testGramotey;
    public static Boolean testGramoteyWithRaids;
    public static int testGramoteyReturnDays = -1;
    // Read by the Gramotey: how often he giggled.
    public static int testGiggles = 0;

    public static boolean gramoteyEnabled() {
        // Gated by fixes185 first, as the study is.
        return fixes185() && (testGramotey != null ? testGramotey : GRAMOTEY_ENABLED.get());
    }

    public static boolean gramoteyWithRaids() {
        // Not gated by fixes185.
        return testGramoteyWithRaids != null ? testGramoteyWithRaids : GRAMOTEY_WITH_RAIDS.get();
    }

    public static int gramoteyReturnDays() {
        // A non-negative test value replaces the stored days.
        return testGramoteyReturnDays >= 0 ? testGramoteyReturnDays : GRAMOTEY_RETURN_DAYS.get();
    }

    // ---- Хозяйство гнезда ----

    // All farm rooms at once; false switches every one of them off.
    public static Boolean testFarm;
    // Read by the farm survey: the seats where each kind of room is to be dug.
    public static final Map<String, StudySurveyor.Candidate> testFarmAt = new HashMap<>();
    public static Boolean testFarmSlaughter;
    public static Boolean testFarmInfirmary;
    public static Boolean testFarmStable;
    public static Boolean testFarmTrophy;
    public static Boolean testStableAlways;
    public static double testInfirmaryHeal = -1;
    // All the harvest at once; false switches the mushrooms, the garden and the lumber yard off.
    public static Boolean testHarvest;
    public static Boolean testHarvestMushroom;
    public static Boolean testHarvestGarden;
    public static Boolean testHarvestLumber;
    public static int testMushroomsPerDay = -1;
    public static int testMushroomRooms = -1;
    public static int testGardenCrops = -1;
    public static int testGardenPlots = -1;
    // Read by the garden and the lumber yard: where the gardens lie, whether it is cold, and the
    // cells taken by something else.
    public static BlockPos testGardenAt;
    public static BlockPos testGarden2At;
    public static Boolean testGardenCold;
    public static Boolean testGardenAlways;
    /**
     * Final, so tests can fill and clear the set but cannot swap it for another one.
     */
    public static final Set<Long> testClaimedCells = new HashSet<>();
    public static int testLumberRadius = -1;
    public static int testLumberLogsPerDay = -1;
    public static int testLumberGrove = -1;
    public static int testLumberPlants = -1;
    public static Boolean testWellFed;
    public static Boolean testRoomLook;
    public static Boolean testRoomsInCaves;
    public static Boolean testRoomsAlways;
    public static Boolean testRoomsGrow;
    public static Boolean testRoomsInSight;
    public static int testRoomBlocksPerSecond = -1;
    // Counted by the butcher's chopping goal.
    public static int testChops = 0;

    private static boolean farm(Boolean test, ForgeConfigSpec.BooleanValue value) {
        // Only Boolean.FALSE is tested, so a true testFarm does not force rooms on; each room
        // still reads its own test field or switch.
        return !Boolean.FALSE.equals(testFarm) && (test != null ? test : value.get());
    }

    public static boolean farmSlaughter() {
        // Goes through farm(), so a false testFarm turns it off.
        return farm(testFarmSlaughter, FARM_SLAUGHTERHOUSE);
    }

    public static boolean farmInfirmary() {
        // Goes through farm().
        return farm(testFarmInfirmary, FARM_INFIRMARY);
    }

    public static boolean farmStable() {
        // Goes through farm().
        return farm(testFarmStable, FARM_STABLE);
    }

    public static boolean farmTrophy() {
        // Goes through farm().
        return farm(testFarmTrophy, FARM_TROPHY);
    }

    public static float infirmaryHeal() {
        // The chosen double is cast to float after the choice.
        return (float) (testInfirmaryHeal >= 0 ? testInfirmaryHeal : FARM_INFIRMARY_HEAL.get());
    }

    private static boolean harvest(Boolean test, ForgeConfigSpec.BooleanValue value) {
        // Only Boolean.FALSE in testHarvest is tested, as in farm(); testFarm has no effect here.
        return !Boolean.FALSE.equals(testHarvest) && (test != null ? test : value.get());
    }

    public static boolean harvestMushroom() {
        // Goes through harvest().
        return harvest(testHarvestMushroom, FARM_MUSHROOM);
    }

    public static boolean harvestGarden() {
        // Goes through harvest().
        return harvest(testHarvestGarden, FARM_GARDEN);
    }

    // Food the larder takes from the mushroom farms and the garden.
    public static boolean harvestFood() {
        // True if either source is on. With testHarvest false both are off, so this is false too.
        return harvestMushroom() || harvestGarden();
    }

    public static boolean harvestLumber() {
        // Goes through harvest().
        return harvest(testHarvestLumber, FARM_LUMBER);
    }

    public static boolean stableAlways() {
        // testStableAlways set to either value wins.
        return testStableAlways != null ? testStableAlways : FARM_STABLE_ALWAYS.get();
    }

    public static int mushroomsPerDay() {
        // A non-negative test value replaces the stored count.
        return testMushroomsPerDay >= 0 ? testMushroomsPerDay : FARM_MUSHROOMS_PER_DAY.get();
    }

    public static int mushroomRooms() {
        // A non-negative test value replaces it and is not held to the config's 1–3.
        return testMushroomRooms >= 0 ? testMushroomRooms : FARM_MUSHROOM_ROOMS.get();
    }

    public static int gardenCrops() {
        // A non-negative test value replaces the stored count.
        return testGardenCrops >= 0 ? testGardenCrops : FARM_GARDEN_CROPS.get();
    }

    public static boolean gardenAlways() {
        // testGardenAlways set to either value wins.
        return testGardenAlways != null ? testGardenAlways : FARM_GARDEN_ALWAYS.get();
    }

    public static int gardenPlots() {
        // A non-negative test value replaces it and is not held to the config's 1–2.
        return testGardenPlots >= 0 ? testGardenPlots : FARM_GARDEN_PLOTS.get();
    }

    public static int lumberLogsPerDay() {
        // A non-negative test value replaces the stored count.
        return testLumberLogsPerDay >= 0 ? testLumberLogsPerDay : FARM_LUMBER_LOGS.get();
    }

    public static int lumberRadius() {
        // A non-negative test value replaces the stored radius.
        return testLumberRadius >= 0 ? testLumberRadius : FARM_LUMBER_RADIUS.get();
    }

    public static int lumberGrove() {
        // A non-negative test value replaces the stored count.
        return testLumberGrove >= 0 ? testLumberGrove : FARM_LUMBER_GROVE.get();
    }

    public static int lumberPlants() {
        // A non-negative test value replaces the stored count.
        return testLumberPlants >= 0 ? testLumberPlants : FARM_LUMBER_PLANTS.get();
    }

    public static boolean wellFed() {
        // testWellFed set to either value wins.
        return testWellFed != null ? testWellFed : FARM_WELL_FED.get();
    }

    public static boolean roomLook() {
        // testRoomLook set to either value wins.
        return testRoomLook != null ? testRoomLook : FARM_ROOM_LOOK.get();
    }

    public static boolean roomsInCaves() {
        // testRoomsInCaves set to either value wins.
        return testRoomsInCaves != null ? testRoomsInCaves : FARM_ROOMS_IN_CAVES.get();
    }

    public static boolean roomsAlways() {
        // testRoomsAlways set to either value wins.
        return testRoomsAlways != null ? testRoomsAlways : FARM_ROOMS_ALWAYS.get();
    }

    public static boolean roomsGrow() {
        // testRoomsGrow set to either value wins.
        return testRoomsGrow != null ? testRoomsGrow : FARM_ROOMS_GROW.get();
    }

    public static boolean roomsInSight() {
        // testRoomsInSight set to either value wins.
        return testRoomsInSight != null ? testRoomsInSight : FARM_ROOMS_IN_SIGHT.get();
    }

    public static int roomBlocksPerSecond() {
        // A non-negative test value replaces it; 0 is accepted there although the config starts at
        // 1.
        return testRoomBlocksPerSecond >= 0 ? testRoomBlocksPerSecond
                : FARM_ROOM_BLOCKS_PER_SECOND.get();
    }

    // ---- Штаб ----

    public static Boolean testHq;
    public static Boolean testHqCaptain;
    public static Boolean testHqMap;
    public static Boolean testHqVillages;
    public static Boolean testDossiers;
    public static Boolean testHqDecor;
    public static int testHqWriteTicks = -1;

    public static boolean hqEnabled() {
        // testHq set to either value wins.
        return testHq != null ? testHq : HQ_ENABLED.get();
    }

    public static boolean hqCaptain() {
        // testHqCaptain set to either value wins.
        return testHqCaptain != null ? testHqCaptain : HQ_CAPTAIN.get();
    }

    public static boolean hqMap() {
        // testHqMap set to either value wins.
        return testHqMap != null ? testHqMap : HQ_MAP.get();
    }

    public static boolean hqVillages() {
        // testHqVillages set to either value wins.
        return testHqVillages != null ? testHqVillages : HQ_VILLAGES.get();
    }

    public static boolean hqDossiers() {
        // testDossiers set to either value wins.
        return testDossiers != null ? testDossiers : HQ_DOSSIERS.get();
    }

    public static boolean hqDecor() {
        // testHqDecor set to either value wins.
        return testHqDecor != null ? testHqDecor : HQ_DECOR.get();
    }

    public static int hqWriteTicks() {
        // The test value is in ticks; the config's 10 seconds become 200.
        return testHqWriteTicks >= 0 ? testHqWriteTicks : HQ_WRITE_SECONDS.get() * 20;
    }

    // ---- Разведчик ----

    public static Boolean testScout;
    public static int testScoutEveryDays = -1;
    public static int testScoutMaxTicks = -1;

    public static boolean scoutEnabled() {
        // testScout set to either value wins.
        return testScout != null ? testScout : SCOUT_ENABLED.get();
    }

    public static int scoutEveryDays() {
        // A non-negative test value replaces it; 0 is accepted there although the config starts at
        // 1.
        return testScoutEveryDays >= 0 ? testScoutEveryDays : SCOUT_EVERY_DAYS.get();
    }

    public static int scoutMaxTicks() {
        // The test value is in ticks; the config's 120 seconds become 2400.
        return testScoutMaxTicks >= 0 ? testScoutMaxTicks : SCOUT_MAX_SECONDS.get() * 20;
    }

    // ---- Награды ----

    public static Boolean testRewards;
    public static Boolean testAdvancements;
    public static int testGiftChance = -1;

    public static boolean rewards() {
        // testRewards set to either value wins.
        return testRewards != null ? testRewards : REWARDS_ENABLED.get();
    }

    public static boolean rewardsAnnounce() {
        // Read plainly, with no test field.
        return REWARDS_ANNOUNCE.get();
    }

    public static int rewardsCaptainXp() {
        // Read plainly.
        return REWARDS_CAPTAIN_XP.get();
    }

    public static int rewardsHeartXp(int stage) {
        // The stage is clamped to 1–4 first: 0 or any negative stage reads the stage 1 value, and
        // 5 or more reads stage 4.
        return switch (Math.max(1, Math.min(4, stage))) {
            case 1 -> REWARDS_HEART_XP_1.get();
            case 2 -> REWARDS_HEART_XP_2.get();
            case 3 -> REWARDS_HEART_XP_3.get();
            // Only stage 4 can reach default once the clamp has run.
            default -> REWARDS_HEART_XP_4.get();
        };
    }

    /**
     * Read plainly.
     */
    public static boolean rewardsHero() {
        return REWARDS_HERO.get();
    }

    public static int rewardsGiftChance() {
        // A non-negative test value replaces the stored percent.
        return testGiftChance >= 0 ? testGiftChance : REWARDS_GIFT_CHANCE.get();
    }

    public static boolean rewardsAdvancements() {
        // testAdvancements set to either value wins.
        return testAdvancements != null ? testAdvancements : REWARDS_ADVANCEMENTS.get();
    }

    // ---- Уроки ----

    public static boolean learningOn() {
        // Read plainly, with no test field.
        return LEARNING_ENABLED.get();
    }

    public static int learningFadeDays() {
        // Read plainly.
        return LEARNING_FADE_DAYS.get();
    }

    // ---- Добыча ----

    public static Boolean testDeathPile;
    public static Boolean testCarryHome;

    public static boolean lootDeathPile() {
        // testDeathPile set to either value wins.
        return testDeathPile != null ? testDeathPile : LOOT_DEATH_PILE.get();
    }

    public static boolean lootCarryHome() {
        // testCarryHome set to either value wins.
        return testCarryHome != null ? testCarryHome : LOOT_CARRY_HOME.get();
    }

    // ---- Наёмники ----

    public static Boolean testMercs;
    // Merc kinds named here cannot be hired, whatever the config says.
    public static final Set<MercKind> testMercKindsOff = EnumSet.noneOf(MercKind.class);
    /**
     * The numeric merc overrides start at -1 and count from 0 up.
     */
    public static int testContractPrice = -1;
    public static int testMaxPerBase = -1;
    public static Boolean testManAtArms;
    public static double testManAtArmsHealth = -1;
    public static int testVeteranMerit = -1;
    public static int testHeroMerit = -1;
    public static Boolean testMercWear;
    public static Boolean testQuiverFromChest;
    public static Boolean testMercRaidReaction;
    public static int testReturnSeconds = -1;
    public static Boolean testSafeFooting;
    public static Boolean testStayInside;
    public static Boolean testWallPosts;
    public static int testAmmoRange = -1;
    public static int testBannerBonus = -1;
    // The crew fixes of 1.9.8: the engineer's post, the sapper's own wares on a moon's evening and
    // the netherite ballista's converging aim.
    public static boolean testCrewFixesOff;
    public static Boolean testSapperSafeTraps;
    public static int testSapperMines = -1;
    public static int testSapperBarricades = -1;
    public static Boolean testSapperCounter;
    public static int testSapperCounterRange = -1;
    public static int testSapperCounterTicks = -1;

    public static boolean mercsEnabled() {
        // testMercs set to either value wins.
        return testMercs != null ? testMercs : MERCS_ENABLED.get();
    }

    // The first three kinds and the secret ones cannot be switched off.
    public static boolean mercsKindOn(MercKind kind) {
        // Checked before the off set, so a kind whose added() is false stays on even if it is
        // listed in testMercKindsOff.
        if (!kind.added()) return true;
        // A kind listed in testMercKindsOff is off even when its switch is on.
        if (testMercKindsOff.contains(kind)) return false;
        return switch (kind) {
            case ENGINEER -> MERCS_ENGINEER.get();
            case STANDARD_BEARER -> MERCS_STANDARD_BEARER.get();
            // Any added kind other than ENGINEER and STANDARD_BEARER falls here and follows the
            // sapper switch.
            default -> MERCS_SAPPER.get();
        };
    }

    public static int mercsContractPrice() {
        // A non-negative test value replaces the stored price.
        return testContractPrice >= 0 ? testContractPrice : MERCS_CONTRACT_PRICE.get();
    }

    public static int mercsContractLevel() {
        // Read plainly.
        return MERCS_CONTRACT_LEVEL.get();
    }

    public static int mercsMaxPerBase() {
        // A non-negative test value replaces the stored cap.
        return testMaxPerBase >= 0 ? testMaxPerBase : MERCS_MAX_PER_BASE.get();
    }

    public static double mercsHealth() {
        // Read plainly; mercsHealthOf builds on it.
        return MERCS_HEALTH.get();
    }

    public static boolean mercsManAtArmsSkills() {
        // testManAtArms set to either value wins.
        return testManAtArms != null ? testManAtArms : MERCS_MAN_AT_ARMS.get();
    }

    // A man-at-arms with his skills has his own health; NBHEV has twice the plain one.
    public static double mercsHealthOf(MercKind kind) {
        // A man-at-arms without his skills falls through to the plain health, 30 by default.
        if (kind == MercKind.MAN_AT_ARMS && mercsManAtArmsSkills()) {
            // A non-negative testManAtArmsHealth replaces the stored 40.0.
            return testManAtArmsHealth >= 0 ? testManAtArmsHealth : MERCS_MAN_AT_ARMS_HEALTH.get();
        }
        // With the defaults, NBHEV gets 60.0 and every other kind 30.0.
        return kind == MercKind.NBHEV ? mercsHealth() * 2.0 : mercsHealth();
    }

    public static double mercsMedicHeal() {
        // Read plainly.
        return MERCS_MEDIC_HEAL.get();
    }

    public static double mercsCrossbowDamage() {
        // Read plainly.
        return MERCS_CROSSBOW_DAMAGE.get();
    }

    public static int mercsMealFood() {
        // Read plainly.
        return MERCS_MEAL_FOOD.get();
    }

    public static int mercsHungryDaysToLeave() {
        // Read plainly.
        return MERCS_HUNGRY_DAYS.get();
    }

    public static int mercsVeteranMerit() {
        // A non-negative test value replaces the stored merit.
        return testVeteranMerit >= 0 ? testVeteranMerit : MERCS_VETERAN_MERIT.get();
    }

    public static int mercsHeroMerit() {
        // A non-negative test value replaces the stored merit.
        return testHeroMerit >= 0 ? testHeroMerit : MERCS_HERO_MERIT.get();
    }

    public static boolean mercsGearWears() {
        // testMercWear set to either value wins.
        return testMercWear != null ? testMercWear : MERCS_GEAR_WEARS.get();
    }

    public static boolean mercsQuiverFromChest() {
        // testQuiverFromChest set to either value wins.
        return testQuiverFromChest != null ? testQuiverFromChest : MERCS_QUIVER_FROM_CHEST.get();
    }

    public static boolean mercsRaidReaction() {
        // testMercRaidReaction set to either value wins.
        return testMercRaidReaction != null ? testMercRaidReaction : MERCS_RAID_REACTION.get();
    }

    public static boolean mercsSleepByDay() {
        // Read plainly.
        return MERCS_SLEEP_BY_DAY.get();
    }

    public static double mercsGuardRange() {
        // Returned as a double.
        return MERCS_GUARD_RANGE.get();
    }

    public static int mercsReturnTicks() {
        // Both the test value and the config value are seconds; the default 30 becomes 600 ticks.
        return 20 * (testReturnSeconds >= 0 ? testReturnSeconds : MERCS_RETURN_SECONDS.get());
    }

    public static boolean mercsSafeFooting() {
        // testSafeFooting set to either value wins.
        return testSafeFooting != null ? testSafeFooting : MERCS_SAFE_FOOTING.get();
    }

    public static boolean mercsStayInside() {
        // testStayInside set to either value wins.
        return testStayInside != null ? testStayInside : MERCS_STAY_INSIDE.get();
    }

    public static boolean mercsWallPosts() {
        // testWallPosts set to either value wins.
        return testWallPosts != null ? testWallPosts : MERCS_WALL_POSTS.get();
    }

    public static boolean mercsEngineerPosts() {
        // testCrewFixesOff forces false; otherwise the config decides.
        return !testCrewFixesOff && MERCS_ENGINEER_POSTS.get();
    }

    public static int mercsEngineerAmmoRange() {
        // A non-negative test value replaces the stored range.
        return testAmmoRange >= 0 ? testAmmoRange : MERCS_ENGINEER_AMMO_RANGE.get();
    }

    public static int mercsBannerRange() {
        // Read plainly.
        return MERCS_BANNER_RANGE.get();
    }

    public static int mercsBannerBonus() {
        // A non-negative test value replaces the stored percent.
        return testBannerBonus >= 0 ? testBannerBonus : MERCS_BANNER_BONUS.get();
    }

    public static int mercsSapperTraps() {
        // Read plainly.
        return MERCS_SAPPER_TRAPS.get();
    }

    public static int mercsSapperBraces() {
        // Read plainly.
        return MERCS_SAPPER_BRACES.get();
    }

    public static int mercsSapperOwnTraps() {
        // Read plainly.
        return MERCS_SAPPER_OWN_TRAPS.get();
    }

    public static int mercsSapperOwnBraces() {
        // Read plainly.
        return MERCS_SAPPER_OWN_BRACES.get();
    }

    public static boolean mercsSapperOnBloodMoon() {
        // testCrewFixesOff forces false; otherwise the config decides.
        return !testCrewFixesOff && MERCS_SAPPER_ON_BLOOD_MOON.get();
    }

    public static boolean mercsSapperSafeTraps() {
        // testSapperSafeTraps set to either value wins.
        return testSapperSafeTraps != null ? testSapperSafeTraps : MERCS_SAPPER_SAFE_TRAPS.get();
    }

    public static int mercsSapperMines() {
        // A non-negative test value replaces the stored count.
        return testSapperMines >= 0 ? testSapperMines : MERCS_SAPPER_MINES.get();
    }

    public static double mercsSapperMineRadius() {
        // Returned as a double.
        return MERCS_SAPPER_MINE_RADIUS.get();
    }

    public static float mercsSapperMineDamage() {
        // Narrowed to a float.
        return MERCS_SAPPER_MINE_DAMAGE.get().floatValue();
    }

    public static int mercsSapperBarricades() {
        // A non-negative test value replaces the stored count.
        return testSapperBarricades >= 0 ? testSapperBarricades : MERCS_SAPPER_BARRICADES.get();
    }

    public static int mercsSapperBarricadeHealth() {
        // Read plainly.
        return MERCS_SAPPER_BARRICADE_HEALTH.get();
    }

    public static boolean mercsSapperCounter() {
        // testSapperCounter set to either value wins.
        return testSapperCounter != null ? testSapperCounter : MERCS_SAPPER_COUNTER.get();
    }

    public static int mercsSapperCounterRange() {
        // A non-negative test value replaces the stored range.
        return testSapperCounterRange >= 0 ? testSapperCounterRange
                : MERCS_SAPPER_COUNTER_RANGE.get();
    }

    public static int mercsSapperCounterTicks() {
        // The test value is in ticks; the config's 5 seconds become 100.
        return testSapperCounterTicks >= 0 ? testSapperCounterTicks
                : MERCS_SAPPER_COUNTER_SECONDS.get() * 20;
    }

    // ---- Охотники ----

    // All hunter switches at once; read as the switch itself when set.
    public static Boolean testHunters;
    /**
     * The numeric hunter overrides start at -1. Those named after ticks or reloads are read as
     * ticks by their getters.
     */
    public static int testBallistaReload = -1;
    public static Boolean testBallistaConverge;
    public static Boolean testBallistaRedstone;
    public static Boolean testChestFeed;
    public static double testCrewReload = -1;
    public static int testSightRange = -1;
    public static Boolean testCrystalBreaks;
    public static int testBrazierReach = -1;
    public static Boolean testBrazierFright;
    public static Boolean testSoulFireInRain;
    public static double testMortarDamage = -1;
    public static double testMortarRadius = -1;
    public static double testMortarFalloff = -1;
    public static int testMortarStun = -1;
    public static int testMortarReload = -1;
    public static Boolean testCrewFires;
    public static int testFirePatch = -1;
    public static int testTsarReload = -1;
    public static int testTsarLoad = -1;
    public static int testLinkMarkSeconds = -1;
    public static Boolean testLinkWithoutSensors;
    public static Boolean testMowerCutsGrass;
    public static Boolean testMowerRideJump;
    // Read by the mortars: a positive value replaces the shells' speed.
    public static double testShellSpeed = -1;

    /**
     * Map.entry refuses null values, so this map must stay textually below the static block, where
     * the handles are assigned; placed above it, class initialization would fail.
     */
    private static final Map<String, ForgeConfigSpec.BooleanValue> HUNTER_FEATURES = Map.ofEntries(
            Map.entry("netheriteBallista", HUNTERS_NETHERITE_BALLISTA),
            Map.entry("soulBrazier", HUNTERS_SOUL_BRAZIER),
            Map.entry("mortar", HUNTERS_MORTAR),
            Map.entry("tsarMortar", HUNTERS_TSAR_MORTAR),
            Map.entry("lawnmower", HUNTERS_LAWNMOWER),
            Map.entry("rapidCrossbow", HUNTERS_RAPID_CROSSBOW),
            Map.entry("frostBolt", HUNTERS_FROST_BOLT),
            Map.entry("fletching", HUNTERS_FLETCHING),
            Map.entry("holyWater", HUNTERS_HOLY_WATER),
            Map.entry("sculkLink", HUNTERS_SCULK_LINK),
            Map.entry("namedBarrels", HUNTERS_NAMED_BARRELS));

    // A switch of [hunters] by its key, as the recipes' conditions name it; an unknown name is off.
    public static boolean huntersFeature(String feature) {
        // A name that is not a key of the map gives null here.
        ForgeConfigSpec.BooleanValue value = HUNTER_FEATURES.get(feature);
        // The null check comes first, so testHunters answers for every known feature at once but
        // cannot make an unknown name true.
        return value != null && (testHunters != null ? testHunters : value.get());
    }

    public static boolean huntersNetheriteBallista() {
        // Goes through huntersFeature, so testHunters overrides it.
        return huntersFeature("netheriteBallista");
    }

    public static boolean huntersMortar() {
        // Goes through huntersFeature.
        return huntersFeature("mortar");
    }

    public static boolean huntersTsarMortar() {
        // Goes through huntersFeature.
        return huntersFeature("tsarMortar");
    }

    public static boolean huntersLawnmower() {
        // Goes through huntersFeature.
        return huntersFeature("lawnmower");
    }

    public static boolean huntersFrostBolt() {
        // Goes through huntersFeature.
        return huntersFeature("frostBolt");
    }

    public static boolean huntersFletching() {
        // Goes through huntersFeature.
        return huntersFeature("fletching");
    }

    public static boolean huntersHolyWater() {
        // Goes through huntersFeature.
        return huntersFeature("holyWater");
    }

    public static boolean huntersSculkLink() {
        // Goes through huntersFeature.
        return huntersFeature("sculkLink");
    }

    public static boolean huntersNamedBarrels() {
        // Goes through huntersFeature.
        return huntersFeature("namedBarrels");
    }

    public static float huntersBallistaDamage() {
        // Narrowed to a float.
        return HUNTERS_BALLISTA_DAMAGE.get().floatValue();
    }

    public static int huntersBallistaPierce() {
        // Returned as stored.
        return HUNTERS_BALLISTA_PIERCE.get();
    }

    public static int huntersBallistaReloadTicks() {
        // The test value is in ticks; the config's 4.0 seconds round to 80.
        return testBallistaReload >= 0 ? testBallistaReload
                : (int) Math.round(HUNTERS_BALLISTA_RELOAD.get() * 20.0);
    }

    public static int huntersBallistaRack() {
        // Returned as stored.
        return HUNTERS_BALLISTA_RACK.get();
    }

    public static float huntersBallistaBlast() {
        // Narrowed to a float.
        return HUNTERS_BALLISTA_BLAST.get().floatValue();
    }

    public static double huntersBallistaBlastRadius() {
        // Returned as a double.
        return HUNTERS_BALLISTA_BLAST_RADIUS.get();
    }

    public static int huntersBallistaFireSeconds() {
        // Returned in seconds.
        return HUNTERS_BALLISTA_FIRE_SECONDS.get();
    }

    public static int huntersBallistaFireHops() {
        // Returned as stored.
        return HUNTERS_BALLISTA_FIRE_HOPS.get();
    }

    public static boolean huntersBallistaConverge() {
        // testBallistaConverge set to either value wins.
        return testBallistaConverge != null ? testBallistaConverge
                : HUNTERS_BALLISTA_CONVERGE.get();
    }

    public static boolean huntersBallistaRedstone() {
        // testBallistaRedstone set to either value wins.
        return testBallistaRedstone != null ? testBallistaRedstone
                : HUNTERS_BALLISTA_REDSTONE.get();
    }

    public static boolean huntersChestFeed() {
        // testChestFeed set to either value wins.
        return testChestFeed != null ? testChestFeed : HUNTERS_CHEST_FEED.get();
    }

    public static double huntersCrewReload() {
        // A non-negative test double replaces the stored factor.
        return testCrewReload >= 0 ? testCrewReload : HUNTERS_CREW_RELOAD.get();
    }

    public static float huntersHeadshotMultiplier() {
        // Narrowed to a float.
        return HUNTERS_HEADSHOT_MULTIPLIER.get().floatValue();
    }

    public static float huntersNetheriteDamageFactor() {
        // Narrowed to a float.
        return HUNTERS_NETHERITE_DAMAGE_FACTOR.get().floatValue();
    }

    public static int huntersSightRange() {
        // A non-negative test value replaces the stored range.
        return testSightRange >= 0 ? testSightRange : HUNTERS_SIGHT_RANGE.get();
    }

    public static int huntersSightMarkTicks() {
        // The default 10 seconds becomes 200 ticks.
        return HUNTERS_SIGHT_MARK_SECONDS.get() * 20;
    }

    public static float huntersSightMarkFactor() {
        // Narrowed to a float.
        return HUNTERS_SIGHT_MARK_FACTOR.get().floatValue();
    }

    public static boolean huntersSightConverge() {
        // testCrewFixesOff forces false; otherwise the config decides.
        return !testCrewFixesOff && HUNTERS_SIGHT_CONVERGE.get();
    }

    public static float huntersCrystalDamage() {
        // Narrowed to a float.
        return HUNTERS_CRYSTAL_DAMAGE.get().floatValue();
    }

    public static double huntersCrystalRadius() {
        // Returned as a double.
        return HUNTERS_CRYSTAL_RADIUS.get();
    }

    public static boolean huntersCrystalBreaks() {
        // testCrystalBreaks set to either value wins.
        return testCrystalBreaks != null ? testCrystalBreaks : HUNTERS_CRYSTAL_BREAKS.get();
    }

    public static int huntersFrostTicks() {
        // The default 5 seconds becomes 100 ticks.
        return HUNTERS_FROST_SECONDS.get() * 20;
    }

    public static double huntersDecoyRange() {
        // Returned as a double.
        return HUNTERS_DECOY_RANGE.get();
    }

    public static float huntersBearTrapDamage() {
        // Narrowed to a float.
        return HUNTERS_BEAR_TRAP_DAMAGE.get().floatValue();
    }

    public static int huntersBearTrapTicks() {
        // The default 3 seconds becomes 60 ticks.
        return HUNTERS_BEAR_TRAP_SECONDS.get() * 20;
    }

    public static double huntersBrazierRange() {
        // Returned as a double.
        return HUNTERS_BRAZIER_RANGE.get();
    }

    public static int huntersBrazierReach() {
        // A non-negative test value replaces the stored reach.
        return testBrazierReach >= 0 ? testBrazierReach : HUNTERS_BRAZIER_REACH.get();
    }

    public static float huntersBrazierDamage() {
        // Narrowed to a float.
        return HUNTERS_BRAZIER_DAMAGE.get().floatValue();
    }

    public static int huntersBrazierBurnTicks() {
        // The default 5 seconds becomes 100 ticks.
        return HUNTERS_BRAZIER_BURN_SECONDS.get() * 20;
    }

    public static int huntersBrazierFuelTicks() {
        // The default 40 seconds becomes 800 ticks.
        return HUNTERS_BRAZIER_FUEL_SECONDS.get() * 20;
    }

    public static boolean huntersBrazierFright() {
        // testBrazierFright set to either value wins.
        return testBrazierFright != null ? testBrazierFright : HUNTERS_BRAZIER_FRIGHT.get();
    }

    public static boolean huntersSoulFireInRain() {
        // testSoulFireInRain set to either value wins.
        return testSoulFireInRain != null ? testSoulFireInRain : HUNTERS_SOUL_FIRE_IN_RAIN.get();
    }

    public static float huntersMortarDamage() {
        // The cast to float applies to the test value as well as the config value.
        return (float) (testMortarDamage >= 0 ? testMortarDamage : HUNTERS_MORTAR_DAMAGE.get());
    }

    public static double huntersMortarRadius() {
        return testMortarRadius >= 0 ? testMortarRadius : HUNTERS_MORTAR_RADIUS.get();
    }

    public static double huntersMortarFalloff() {
        return testMortarFalloff >= 0 ? testMortarFalloff : HUNTERS_MORTAR_FALLOFF.get();
    }

    public static int huntersMortarStunTicks() {
        return testMortarStun >= 0 ? testMortarStun : HUNTERS_MORTAR_STUN.get();
    }

    public static int huntersMortarReloadTicks() {
        return testMortarReload >= 0 ? testMortarReload : HUNTERS_MORTAR_RELOAD.get() * 20;
    }

    public static boolean huntersMortarCrewFires() {
        return testCrewFires != null ? testCrewFires : HUNTERS_MORTAR_CREW_FIRES.get();
    }

    public static int huntersFirePatchTicks() {
        return testFirePatch >= 0 ? testFirePatch : HUNTERS_FIRE_PATCH.get() * 20;
    }

    public static int huntersFireShellSeconds() {
        return HUNTERS_FIRE_SHELL_SECONDS.get();
    }

    public static float huntersTsarDamage() {
        return HUNTERS_TSAR_DAMAGE.get().floatValue();
    }

    public static double huntersTsarRadius() {
        return HUNTERS_TSAR_RADIUS.get();
    }

    public static int huntersTsarStunTicks() {
        return HUNTERS_TSAR_STUN.get();
    }

    public static int huntersTsarReloadTicks() {
        return testTsarReload >= 0 ? testTsarReload : HUNTERS_TSAR_RELOAD.get() * 20;
    }

    public static int huntersTsarLoadTicks() {
        return testTsarLoad >= 0 ? testTsarLoad : HUNTERS_TSAR_LOAD.get() * 20;
    }

    public static int huntersLinkFrequency() {
        return HUNTERS_LINK_FREQUENCY.get();
    }

    public static int huntersLinkRange() {
        return HUNTERS_LINK_RANGE.get();
    }

    public static int huntersLinkMarkTicks() {
        return 20 * (testLinkMarkSeconds >= 0 ? testLinkMarkSeconds
                : HUNTERS_LINK_MARK_SECONDS.get());
    }

    public static boolean huntersLinkWithoutSensors() {
        return testLinkWithoutSensors != null ? testLinkWithoutSensors
                : HUNTERS_LINK_WITHOUT_SENSORS.get();
    }

    public static int huntersMowerRange() {
        return HUNTERS_MOWER_RANGE.get();
    }

    public static int huntersMowerRideSeconds() {
        return HUNTERS_MOWER_RIDE_SECONDS.get();
    }

    public static boolean huntersMowerRideJump() {
        return testMowerRideJump != null ? testMowerRideJump : HUNTERS_MOWER_RIDE_JUMP.get();
    }

    public static boolean huntersMowerCutsGrass() {
        return testMowerCutsGrass != null ? testMowerCutsGrass : HUNTERS_MOWER_CUTS_GRASS.get();
    }

    public static int huntersRapidMagazine() {
        return HUNTERS_RAPID_MAGAZINE.get();
    }

    public static float huntersRapidShotsPerSecond() {
        return HUNTERS_RAPID_SHOTS_PER_SECOND.get().floatValue();
    }

    public static double huntersRapidReloadSeconds() {
        return HUNTERS_RAPID_RELOAD.get();
    }

    public static double huntersHolyWaterDamage() {
        return HUNTERS_HOLY_DAMAGE.get();
    }

    public static double huntersHolyWaterRadius() {
        return HUNTERS_HOLY_RADIUS.get();
    }

    public static double huntersHolyWaterCloudDamage() {
        return HUNTERS_HOLY_CLOUD_DAMAGE.get();
    }

    public static int huntersHolyWaterCloudSeconds() {
        return HUNTERS_HOLY_CLOUD_SECONDS.get();
    }

    public static boolean huntersHolyWaterTrades() {
        return HUNTERS_HOLY_TRADES.get();
    }

    public static int huntersHolyWaterPrice() {
        return HUNTERS_HOLY_PRICE.get();
    }

    // ---- Укрепления ----

    public static double testPitchDamage = -1;
    public static double testPitchPool = -1;
    public static int testPitchBoil = -1;
    public static Boolean testSolidEngines;
    public static Boolean testResonatorSignal;
    // Read by the copper plates: any value stands for the weather's thunder.
    public static Boolean testThunder;

    public static float fortStakesDamage() {
        return FORT_STAKES_DAMAGE.get().floatValue();
    }

    public static double fortStakesSlow() {
        return FORT_STAKES_SLOW.get();
    }

    public static int fortStakesHits() {
        return FORT_STAKES_HITS.get();
    }

    public static int fortWallShieldHits() {
        return FORT_WALL_SHIELD_HITS.get();
    }

    public static int fortDoorBarBruteBlows() {
        return FORT_DOOR_BAR_BRUTE_BLOWS.get();
    }

    public static int fortPitchLoads() {
        return FORT_PITCH_LOADS.get();
    }

    public static int fortPitchHoneyLoads() {
        return FORT_PITCH_HONEY_LOADS.get();
    }

    public static float fortPitchDamage() {
        return (float) (testPitchDamage >= 0 ? testPitchDamage : FORT_PITCH_DAMAGE.get());
    }

    public static int fortPitchBurnSeconds() {
        return FORT_PITCH_BURN_SECONDS.get();
    }

    public static float fortPitchPoolDamage() {
        return (float) (testPitchPool >= 0 ? testPitchPool : FORT_PITCH_POOL_DAMAGE.get());
    }

    public static int fortPitchPoolTicks() {
        return FORT_PITCH_POOL_SECONDS.get() * 20;
    }

    // The boil time is the pot's own; only the tests change it.
    public static int fortPitchBoil(int ticks) {
        return testPitchBoil >= 0 ? testPitchBoil : ticks;
    }

    public static boolean fortPitchFeed() {
        return FORT_PITCH_FEED.get();
    }

    public static boolean fortPitchStopsBreaking() {
        return FORT_PITCH_STOPS_BREAKING.get();
    }

    public static float fortKegDamage() {
        return FORT_KEG_DAMAGE.get().floatValue();
    }

    public static double fortKegRadius() {
        return FORT_KEG_RADIUS.get();
    }

    public static double fortKegChain() {
        return FORT_KEG_CHAIN.get();
    }

    public static boolean fortBrazierLight() {
        return FORT_BRAZIER_LIGHT.get();
    }

    public static boolean fortHallowByClick() {
        return FORT_HALLOW_BY_CLICK.get();
    }

    public static boolean fortHallowingTrades() {
        return FORT_HALLOWING_TRADES.get();
    }

    public static int fortBlessingNights() {
        return FORT_BLESSING_NIGHTS.get();
    }

    public static int fortBlessingRadiusBase() {
        return FORT_BLESSING_RADIUS.get();
    }

    public static float fortCopperProtection() {
        return FORT_COPPER_PROTECTION.get().floatValue();
    }

    public static int fortCopperOxidiseDays() {
        return FORT_COPPER_OXIDISE_DAYS.get();
    }

    public static float fortGolemShockDamage() {
        return FORT_GOLEM_SHOCK_DAMAGE.get().floatValue();
    }

    public static int fortIceFreezeTicks() {
        return (int) Math.round(FORT_ICE_FREEZE_SECONDS.get() * 20.0);
    }

    public static double fortDummyRange() {
        return FORT_DUMMY_RANGE.get();
    }

    public static int fortDummyCallOffTicks() {
        return FORT_DUMMY_CALL_OFF.get() * 20;
    }

    public static boolean fortSolidEngines() {
        return testSolidEngines != null ? testSolidEngines : FORT_SOLID_ENGINES.get();
    }

    public static boolean fortResonatorSignal() {
        return testResonatorSignal != null ? testResonatorSignal : FORT_RESONATOR_SIGNAL.get();
    }

    public static double fortResonatorRange() {
        return FORT_RESONATOR_RANGE.get();
    }

    public static int fortResonatorDazeTicks() {
        return FORT_RESONATOR_DAZE_TICKS.get();
    }

    public static int fortResonatorCooldownTicks() {
        return FORT_RESONATOR_COOLDOWN.get() * 20;
    }

    public static int fortResonatorStrikeTicks() {
        return FORT_RESONATOR_STRIKE_SECONDS.get() * 20;
    }

    public static double fortResonatorWaveRange() {
        return FORT_RESONATOR_WAVE_RANGE.get();
    }

    public static int fortResonatorStunTicks() {
        return FORT_RESONATOR_STUN_TICKS.get();
    }

    public static double fortResonatorPushBlocks() {
        return FORT_RESONATOR_PUSH_BLOCKS.get();
    }

    public static boolean fortResonatorResetsBreaking() {
        return FORT_RESONATOR_RESETS_BREAKING.get();
    }

    // ---- Оборона деревни ----

    public static Boolean testDefence;
    // Defence keys named here are off whatever the config says.
    public static final Set<String> testDefenceOff = new HashSet<>();
    public static int testBraceHits = -1;
    public static double testBraceSlowdown = -1;
    public static Boolean testErrandsInside;
    public static Boolean testVillagersInside;
    public static Boolean testVillagerFooting;
    public static int testVillagerReturnTicks = -1;

    // The villager errands of 1.9.7; the game tests switch these off together.
    public static final Collection<String> DEFENCE_197 = List.of("masonPatches", "masonBraces",
            "masonHolds", "fletcherRefills", "smithsRepair", "fishermanFeeds", "butcherFeeds",
            "bellRingers", "shepherdDog", "clericHealsAllMercs");

    public static boolean defenceOn() {
        return testDefence != null ? testDefence : DEFENCE_ENABLED.get();
    }

    private static boolean defence(String key, ForgeConfigSpec.BooleanValue value) {
        return !testDefenceOff.contains(key) && value.get();
    }

    public static boolean defenceFarmerFeeds() {
        return defence("farmerFeeds", DEFENCE_FARMER_FEEDS);
    }

    public static boolean defenceWeaponsmithFights() {
        return defence("weaponsmithFights", DEFENCE_WEAPONSMITH_FIGHTS);
    }

    public static int defenceWeaponsmithDamage() {
        return DEFENCE_WEAPONSMITH_DAMAGE.get();
    }

    public static boolean defenceClericHeals() {
        return defence("clericHeals", DEFENCE_CLERIC_HEALS);
    }

    public static boolean defenceClericHealsAll() {
        return defence("clericHealsAllMercs", DEFENCE_CLERIC_HEALS_ALL);
    }

    public static double defenceClericHeal() {
        return DEFENCE_CLERIC_HEAL.get();
    }

    public static int defenceClericCooldownMinutes() {
        return DEFENCE_CLERIC_COOLDOWN.get();
    }

    public static boolean defenceCartographerMap() {
        return defence("cartographerMap", DEFENCE_CARTOGRAPHER_MAP);
    }

    public static int defenceNestMapPrice() {
        return DEFENCE_NEST_MAP_PRICE.get();
    }

    public static boolean defenceLibrarianWarns() {
        return defence("librarianWarns", DEFENCE_LIBRARIAN_WARNS);
    }

    public static boolean defenceToolsmithLoads() {
        return defence("toolsmithLoads", DEFENCE_TOOLSMITH_LOADS);
    }

    public static boolean defenceMasonPatches() {
        return defence("masonPatches", DEFENCE_MASON_PATCHES);
    }

    public static int defenceMasonBlocksPerDay() {
        return DEFENCE_MASON_BLOCKS.get();
    }

    public static boolean defenceMasonBraces() {
        return defence("masonBraces", DEFENCE_MASON_BRACES);
    }

    public static int defenceMasonBracesPerRaid() {
        return DEFENCE_MASON_BRACES_PER_RAID.get();
    }

    public static boolean defenceMasonHolds() {
        return defence("masonHolds", DEFENCE_MASON_HOLDS);
    }

    public static int defenceMasonHoldSeconds() {
        return DEFENCE_MASON_HOLD_SECONDS.get();
    }

    public static int defenceBraceHits() {
        return testBraceHits >= 0 ? testBraceHits : DEFENCE_BRACE_HITS.get();
    }

    public static double defenceBraceSlowdown() {
        return testBraceSlowdown >= 0 ? testBraceSlowdown : DEFENCE_BRACE_SLOWDOWN.get();
    }

    public static boolean defenceFletcherRefills() {
        return defence("fletcherRefills", DEFENCE_FLETCHER_REFILLS);
    }

    public static int defenceFletcherBolts() {
        return DEFENCE_FLETCHER_BOLTS.get();
    }

    public static int defenceFletcherArrows() {
        return DEFENCE_FLETCHER_ARROWS.get();
    }

    public static boolean defenceSmithsRepair() {
        return defence("smithsRepair", DEFENCE_SMITHS_REPAIR);
    }

    public static int defenceSmithsRepairPercent() {
        return DEFENCE_SMITHS_REPAIR_PERCENT.get();
    }

    public static boolean defenceFishermanFeeds() {
        return defence("fishermanFeeds", DEFENCE_FISHERMAN_FEEDS);
    }

    public static int defenceFishPerDay() {
        return DEFENCE_FISH_PER_DAY.get();
    }

    public static boolean defenceButcherFeeds() {
        return defence("butcherFeeds", DEFENCE_BUTCHER_FEEDS);
    }

    public static int defenceMeatPerDay() {
        return DEFENCE_MEAT_PER_DAY.get();
    }

    public static boolean defenceBellRingers() {
        return defence("bellRingers", DEFENCE_BELL_RINGERS);
    }

    public static boolean defenceShepherdDog() {
        return defence("shepherdDog", DEFENCE_SHEPHERD_DOG);
    }

    public static int defenceDogReturnDays() {
        return DEFENCE_DOG_RETURN_DAYS.get();
    }

    public static boolean defenceErrandsInside() {
        return testErrandsInside != null ? testErrandsInside : DEFENCE_ERRANDS_INSIDE.get();
    }

    public static boolean defenceVillagersInside() {
        return testVillagersInside != null ? testVillagersInside : DEFENCE_VILLAGERS_INSIDE.get();
    }

    public static boolean defenceVillagersSafeFooting() {
        return testVillagerFooting != null ? testVillagerFooting : DEFENCE_SAFE_FOOTING.get();
    }

    public static int defenceVillagerReturnTicks() {
        return testVillagerReturnTicks >= 0 ? testVillagerReturnTicks
                : DEFENCE_VILLAGER_RETURN.get() * 20;
    }

    private SZConfig() {
    }
}
