package com.zenrovel.event;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Roles;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.horde.Emerge;
import com.zenrovel.horde.MutantArrival;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestRecruiting;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.Warriors;
import com.zenrovel.world.DifficultyLevel;
import com.zenrovel.world.SpawnSpots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The blood moon: on scheduled nights the moon turns red, a boss bar tracks the night and
 * waves of zombies spawn around the players in the overworld until dawn.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class BloodMoon {

    /** Persistent-data flag marking a mob spawned by a blood moon. */
    public static final String WAVE_TAG = "zenrovel_bloodmoon";
    /** The day of the moon the mob belongs to. */
    public static final String MOON_TAG = "zenrovel_bloodmoon_day";
    /** Which wave of the moon this mob is from. */
    public static final String WAVE_NUMBER_TAG = "zenrovel_bloodmoon_wave";
    /** The player the mob was spawned for. */
    public static final String OWNER_TAG = "zenrovel_bloodmoon_player";

    private static final long NOON = 6000L;
    private static final long DUSK = 12000L;
    private static final long DAWN = 23000L;
    /** Ticks between the moon rising and the first wave. */
    private static final int FIRST_WAVE_DELAY = 200;

    private static final double RALLY_RADIUS = 64.0;

    /** Minimum ticks between one wave starting and the next. */
    private static final int MIN_WAVE_GAP = 400;
    /** Share of a wave still alive at which it counts as beaten. */
    private static final double WAVE_BEATEN = 0.3;
    /** Radius around a player in which home residents count against their room. */
    public static final double NEST_ROOM_RANGE = 48.0;

    @Nullable
    private static ServerBossEvent bar;
    private static boolean sentAtmosphere = true;

    /**
     * Test overrides for the spawn search radius; a negative value means the config is used.
     */
    public static double testSpawnMin = -1;
    public static double testSpawnMax = -1;

    /** When non-null, {@link #spawnNear} picks columns inside this box instead of
     * sampling a radius. */
    @Nullable public static BoundingBox testSpawnBox;

    /** Why the last placement attempt failed. */
    public static String lastSpawnFailure = "";

    /** Spawn attempts per tick while a wave is being placed. */
    public static final int SPAWNS_PER_TICK = 8;

    /** A wave or trickle still being placed over several ticks. */
    @Nullable
    private static WaveSpawner spawning;

    private BloodMoon() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        ServerLevel level = event.getServer().m_129783_();
        // Between the once-a-second ticks, keep placing a pending wave.
        if (level != null && spawning != null && level.m_46467_() % 20L != 0L) {
            continueWave(level, BloodMoonData.get(level));
        }
        if (level != null && level.m_46467_() % 20L == 0L) {
            tick(level);
        }
    }

    /** The tick: end the night if it is over, otherwise run it. */
    public static void tick(ServerLevel level) {
        BloodMoonData data = BloodMoonData.get(level);
        long time = ModDays.time(level);
        long day = time / 24000L;
        long tod = time % 24000L;
        boolean night = tod >= DUSK && tod < DAWN;

        if (data.active) {
            if (isOver(level, data)) {
                // Only a night that ran into the morning counts as reaching dawn.
                end(level, data, true, enabled(level) && (tod >= DAWN || day == data.moonDay + 1));
            } else {
                tickActive(level, data);
            }
            return;
        }

        // Time set into the past must not lock the moon out of that day.
        if (day < data.moonDay) {
            data.moonDay = -1;
            data.m_77762_();
        }
        if (day < data.warnedDay) {
            data.warnedDay = -1;
            data.m_77762_();
        }
        if (day < data.lastRealDay) {
            data.lastRealDay = -1;
            data.m_77762_();
        }

        if (!isMoonNight(level, data, day)) {
            return;
        }
        // The start happens on the first once-a-second tick of the night, and only once per day
        // because moonDay is set at start. The noon-to-dusk warning is sent once per day, tracked
        // by warnedDay.
        if (night && data.moonDay != day) {
            start(level, data, day, false);
        } else if (tod >= NOON && tod < DUSK && data.warnedDay != day) {
            data.warnedDay = day;
            data.m_77762_();
            for (ServerPlayer player : level.m_6907_()) {
                warn(player);
            }
        }
    }

    private static void warn(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("message.zenrovel.bloodmoon.warning")
                .m_130940_(ChatFormatting.DARK_RED), false);
    }

    /**
     * Warns a player who arrives in the overworld after the day's warning went out.
     *
     * @return whether the warning was sent.
     */
    public static boolean warnLate(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server != null && player.m_9236_() == server.m_129783_()) {
            ServerLevel level = server.m_129783_();
            BloodMoonData data = BloodMoonData.get(level);
            long time = ModDays.time(level);
            long day = time / 24000L;
            long tod = time % 24000L;
            // This warns only in the same window the daily warning covers, and only once that
            // warning has already gone out. Players present at the time were warned by `tick`.
            if (!data.active && data.moonDay != day && tod >= NOON && tod < DUSK
                    && data.warnedDay == day && isMoonNight(level, data, day)) {
                warn(player);
                return true;
            }
        }
        return false;
    }

    private static boolean enabled(ServerLevel level) {
        return SZConfig.BLOOD_MOON_ENABLED.get() && level.m_46791_() != Difficulty.PEACEFUL;
    }

    private static boolean isOver(ServerLevel level, BloodMoonData data) {
        long time = ModDays.time(level);
        long tod = time % 24000L;
        // The night is over outside dusk to dawn, on any day other than the moon's own day, or
        // when moons are turned off.
        return tod < DUSK || tod >= DAWN || time / 24000L != data.moonDay || !enabled(level);
    }

    /**
     * Is this day a blood moon day? Deterministic from the day number and the config.
     */
    public static boolean isBloodMoonDay(ServerLevel level, long day) {
        int first = SZConfig.BLOOD_MOON_FIRST_DAY.get();
        int every = Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get());
        return enabled(level) && scheduleDay(day, first, every);
    }

    public static boolean scheduleDay(long day, int first, int every) {
        // Days run first, first+every, and so on. For example, with first 3 and every 4, the moon
        // days are 3, 7, 11 and so on. A non-positive `every` is treated as 1.
        return day >= first && (day - first) % Math.max(1, every) == 0L;
    }

    /**
     * Will this night be a blood moon? With the guard on, a moon also needs a full interval
     * since the last real (not forced) one.
     */
    public static boolean isMoonNight(ServerLevel level, BloodMoonData data, long day) {
        return isBloodMoonDay(level, day)
                && (!SZConfig.bloodMoonGuard() || guardHolds(day, data.lastRealDay,
                        Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get())));
    }

    /** Whether enough days have passed since the last real moon. */
    public static boolean guardHolds(long day, long lastReal, int every) {
        // A negative lastReal means there has been no real moon yet, so the guard holds.
        return lastReal < 0 || day - lastReal >= every;
    }

    public static boolean isActive(ServerLevel overworld) {
        return BloodMoonData.get(overworld).active;
    }

    /**
     * Days until the next blood moon starts: {@code 0} for tonight, {@link #UP} while the
     * moon is up, {@link #OFF} when blood moons are disabled.
     */
    public static final int OFF = -1;
    public static final int UP = -2;

    public static int daysToNext(ServerLevel overworld) {
        if (!enabled(overworld)) {
            return OFF;
        }
        BloodMoonData data = BloodMoonData.get(overworld);
        if (data.active) {
            return UP;
        }
        long time = ModDays.time(overworld);
        long day = time / 24000L;
        // Tonight is skipped if it has already passed dawn, or if a moon already ran today.
        boolean tonightOver = time % 24000L >= DAWN || data.moonDay == day;
        return daysToNext(day, tonightOver,
                SZConfig.BLOOD_MOON_FIRST_DAY.get(), Math.max(1, SZConfig.BLOOD_MOON_INTERVAL.get()),
                SZConfig.bloodMoonGuard() ? data.lastRealDay : -1);
    }

    /** The schedule alone, without the guard. */
    public static int daysToNext(long day, boolean tonightOver, int first, int every) {
        return daysToNext(day, tonightOver, first, every, -1);
    }

    public static int daysToNext(long day, boolean tonightOver, int first, int every, long lastReal) {
        long next;
        if (day < first) {
            next = first;
        } else {
            // Rounds up to the first scheduled day on or after today. For example, with first 10,
            // every 7 and day 12, this gives 10 + ((2 + 6) / 7) * 7 = 17. With day 17 it gives 17
            // itself.
            next = first + ((day - first + every - 1) / every) * every;
            if (next == day && tonightOver) {
                next += every;
            }
        }
        // A scheduled night too close to the last real moon waits out the guard, as
        // `isMoonNight` does.
        if (lastReal >= 0 && next - lastReal < every) {
            // Steps forward in whole intervals until at least `every` days have passed since the
            // last real moon, so the result stays on the schedule. For example, with every 4,
            // lastReal 9 and next 11, the gap is 2 and the step is (4 - 2 + 3) / 4 * 4 = 4, which
            // makes next 15.
            next += (every - (next - lastReal) + every - 1) / every * every;
        }
        // Very far schedules are clamped to Integer.MAX_VALUE rather than overflowing the int.
        return (int) Math.min(Integer.MAX_VALUE, next - day);
    }

    private static void start(ServerLevel level, BloodMoonData data, long day, boolean forced) {
        data.active = true;
        // nextTune is given the raw interval config, which may be below 1, unlike the other
        // callers that clamp it.
        data.nextTune(day, SZConfig.BLOOD_MOON_FIRST_DAY.get(), SZConfig.BLOOD_MOON_INTERVAL.get());
        data.moonDay = day;
        data.forced = forced;
        if (!forced) {
            data.moons++;
        }
        // Forced nights do not count for the guard.
        if (!forced) {
            data.lastRealDay = day;
        }
        data.wave = 0;
        data.waveSize = 0;
        data.forgetAll();
        MutantArrival.moonStarts(data);
        // The wave count depends on moonNumber, so it is read after `moons` may have been bumped
        // above.
        data.waves = BloodMoonWaves.count(data.moonNumber());
        LavaWatch.start(level, data, day);
        Chronicle.moon(level);
        // The first wave waits FIRST_WAVE_DELAY ticks, which is 10 seconds, after the rise.
        data.nextWaveAt = level.m_46467_() + FIRST_WAVE_DELAY;
        data.m_77762_();
        // Recording the config now lets `tickActive` resend the moon state only when the setting
        // changes mid-night.
        sentAtmosphere = SZConfig.BLOOD_MOON_ATMOSPHERE.get();

        for (ServerPlayer player : level.m_6907_()) {
            title(player, "message.zenrovel.bloodmoon.title", "message.zenrovel.bloodmoon.subtitle");
            playTo(player, SoundEvents.f_12355_, player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0f, 0.7f);
            ModNetwork.sendBloodMoon(player, true);
        }
        updateBar(level, data);
    }

    // `survived` shows the ending titles and lets the horde recruit; `dawn` additionally
    // grants the survival advancement.
    private static void end(ServerLevel level, BloodMoonData data, boolean survived) {
        end(level, data, survived, survived);
    }

    private static void end(ServerLevel level, BloodMoonData data, boolean survived, boolean dawn) {
        Lessons.moonEnded(level, data);
        // Any wave still being placed is abandoned with the night.
        spawning = null;
        data.active = false;
        MutantArrival.dawn(level, data);
        if (survived) {
            // The list is copied because `forgetAll` below clears `data.mobs`.
            NestRecruiting.onBloodMoonDawn(level, List.copyOf(data.mobs));
        }
        data.forgetAll();
        data.m_77762_();

        CrowWatch.dawn(level);
        if (bar != null) {
            bar.m_7706_();
            bar = null;
        }
        // Every player on the server, so clients in other dimensions drop the effect too.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            ModNetwork.sendBloodMoon(player, false);
            if (survived && player.m_9236_() == level && player.m_6084_()) {
                title(player, "message.zenrovel.bloodmoon.end.title", "message.zenrovel.bloodmoon.end.subtitle");
                playTo(player, SoundEvents.f_12275_, player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.8f, 0.6f);
            }
        }
        if (survived && dawn) {
            ModAdvancements.moonSurvived(level, data.moonNumber());
        }
    }

    /** Ends the active night, as survived or not. */
    public static void testEnd(ServerLevel level, boolean survived) {
        BloodMoonData data = BloodMoonData.get(level);
        if (data.active) {
            end(level, data, survived);
        }
    }

    /**
     * Starts a blood moon now, moving the clock to night if needed. A night outside the
     * schedule, or a repeat of tonight's, is marked forced and does not count as a real moon.
     */
    public static boolean forceStart(ServerLevel level) {
        BloodMoonData data = BloodMoonData.get(level);
        if (data.active) {
            return true;
        }
        if (!enabled(level)) {
            return false;
        }
        // Make sure there is a night to have this in.
        long time = level.m_46468_();
        long tod = time % 24000L;
        if (tod < DUSK || tod >= DAWN) {
            // Moves to 1000 ticks after dusk, at tod 13000. A morning time such as tod 5000 stays
            // on the same day, while a time past dawn such as tod 23500 moves to the next day's
            // night.
            level.m_8615_(time - tod + (tod >= DAWN ? 24000L : 0L) + DUSK + 1000L);
        }
        long day = ModDays.day(level);
        // The night is forced, and so is kept out of the guard and the moon count, unless today is
        // a scheduled moon night that has not yet had its moon.
        start(level, data, day, !isMoonNight(level, data, day) || data.moonDay == day);
        return true;
    }

    /** Ends the active night as not survived. */
    public static void forceStop(ServerLevel level) {
        BloodMoonData data = BloodMoonData.get(level);
        if (data.active) {
            end(level, data, false);
        }
    }

    private static void tickActive(ServerLevel level, BloodMoonData data) {
        long now = level.m_46467_();
        updateBar(level, data);

        // Spectators, creative players and dead players neither get waves nor count as targets.
        List<ServerPlayer> players = level.m_6907_().stream()
                .filter(p -> p.m_6084_() && !p.m_5833_() && !p.m_7500_()).map(p -> p).toList();

        // Dead zombies free their slot.
        forgetGone(level, data);

        LavaWatch.tick(level, data, players, now);
        CrowWatch.tick(level, data, players, now);
        if (spawning != null) {
            continueWave(level, data);
        }

        // Late in the night the last wave comes whether or not the previous one is beaten.
        boolean rushed = lastWaveDue(level, data) && lateNight(level);
        // The first wave waits for its start time; later ones come after the minimum gap,
        // once the previous wave is mostly dead or its timer has run out.
        boolean due = spawning == null && data.lastWave == 0
                && (data.wave == 0
                    ? now >= data.nextWaveAt && !level.m_46461_()
                    : now - data.waveStart >= MIN_WAVE_GAP
                        && (rushed
                            || data.waveMobs.size() <= data.waveSize * WAVE_BEATEN
                            || timerDue(data, now)));
        // With no eligible players the wave stays due and is retried on the next tick.
        if (due && !players.isEmpty()) {
            spawnWave(level, data, players, now);
        }
        if (retreatDue(data, now)) {
            retreat(level, data, now);
        }
        trickle(level, data, players, now);

        if (data.wave > 0 && now % 20L == 0L) {
            for (ServerPlayer player : players) {
                Mercenary.noteHomeFight(level, player, now);
            }
        }
        MutantArrival.tick(level, data, now);

        if (now % 200L == 0L) {
            rally(level, players, now);
        }

        boolean atmosphere = SZConfig.BLOOD_MOON_ATMOSPHERE.get();
        if (atmosphere != sentAtmosphere) {
            sentAtmosphere = atmosphere;
            for (ServerPlayer player : level.m_6907_()) {
                ModNetwork.sendBloodMoon(player, true);
            }
        }
        if (atmosphere) {
            atmosphere(level, players);
        }
    }

    /** Drop tracked UUIDs whose loaded zombie is no longer alive, freeing their slots. */
    private static void forgetGone(ServerLevel level, BloodMoonData data) {
        // Unloaded mobs, which resolve to null, keep their slot. Only loaded, dead ones are
        // dropped.
        boolean gone = data.mobs.removeIf(uuid -> {
            Entity entity = level.m_8791_(uuid);
            return entity != null && !entity.m_6084_();
        });
        if (gone) {
            // The other sets must stay subsets of `mobs`, or wave counts and rooms would keep
            // counting the dead.
            data.waveMobs.retainAll(data.mobs);
            data.owners.keySet().retainAll(data.mobs);
            data.carriers.retainAll(data.mobs);
            data.m_77762_();
        }
    }

    // --- Wave schedule ---

    private static void spawnWave(ServerLevel level, BloodMoonData data, List<ServerPlayer> players, long now) {
        int nextWave = data.wave + 1;
        boolean last = lastWaveDue(level, data);
        boolean scheduled = data.waves > 0;
        boolean mutant = last && MutantArrival.moonHasMutant(data);
        long currentDay = ModDays.day(level);
        int share = SZConfig.bloodMoonSpecialShare();
        // The groups decide who hosts, and so who gets the full cap. Non-host members get a
        // thinned share.
        List<List<ServerPlayer>> parties = groups(level, players);
        List<Share> parts =
                shares(level, data, parties, players, nextWave, last && scheduled, level.f_46441_);
        WaveSpawner spawner = new WaveSpawner(nextWave, currentDay, players.size(), false);
        for (int i = 0; i < players.size(); i++) {
            Share part = parts.get(i);
            // Both `parts` and `groups` are indexed in the same order as `players`, which the
            // spawner relies on.
            spawner.shares.add(BloodMoonWaves.fit(part.list(), part.room(), share).iterator());
            // Carriers get room on top of the player's zombie room.
            spawner.room[i] = part.room() + part.carriers();
            spawner.players.add(players.get(i));
        }
        data.waveStart = now;
        data.m_77762_();

        // Place a first batch; if nothing stood, keep trying one at a time until something
        // does or the lists run out.
        boolean more = spawner.step(level, data, SPAWNS_PER_TICK);
        // A first batch can fail entirely when spots are scarce. Single attempts continue until
        // one mob stands or every list or room is used up.
        while (more && spawner.fresh.isEmpty()) {
            more = spawner.step(level, data, 1);
        }
        // If a mutant is due, the wave still counts even with no zombies placed, so the mutant can
        // arrive.
        if (spawner.fresh.isEmpty() && !mutant) {
            // Nothing stood and no mutant is due: try again after the gap.
            data.nextWaveAt = now + MIN_WAVE_GAP;
            return;
        }
        // The wave number only advances when something stood or a mutant is due. A failed attempt
        // leaves `wave` unchanged, so it is retried after the gap.
        data.wave = nextWave;
        data.waveSize = spawner.fresh.size();
        data.waveMobs.clear();
        data.waveMobs.addAll(spawner.fresh);
        if (last) {
            data.lastWave = nextWave;
            data.lastWavePlayers.clear();
            players.forEach(p -> data.lastWavePlayers.add(p.m_20148_()));
            // One mutant per base group, or one per player.
            if (mutant) {
                MutantArrival.lastWave(level, data,
                        SZConfig.mutantPerBase() ? firsts(parties) : players, nextWave);
            }
        }
        CrowWatch.wave(level, data, players, nextWave);

        Component nudge = (!scheduled
                ? Component.m_237110_("message.zenrovel.bloodmoon.wave", nextWave)
                : last ? Component.m_237115_("message.zenrovel.bloodmoon.wavelast")
                : Component.m_237110_("message.zenrovel.bloodmoon.waveof", nextWave, data.waves))
                .m_130940_(ChatFormatting.DARK_RED);
        for (ServerPlayer player : players) {
            player.m_5661_(nudge, true);
            // The horn sounds from a random direction around the player.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            playTo(player, SoundEvents.f_12355_,
                    player.m_20185_() + Math.cos(angle) * 13.0, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * 13.0,
                    64.0f, 0.8f + level.f_46441_.m_188501_() * 0.2f);
        }
        // Whatever did not fit in this tick is placed later by `continueWave`.
        spawning = more ? spawner : null;
        updateBar(level, data);
    }

    /** Zombie cap per player for the given moon. */
    public static int zombieCap(int waveNumber) {
        return DifficultyLevel.now().cap(
                BloodMoonWaves.ramp(waveNumber)
                        .scale(SZConfig.BLOOD_MOON_MAX_ZOMBIES.get()), MAX_ZOMBIES_RANGE);
    }

    /** Water carrier cap per player for the given moon. */
    public static int carrierCap(int waveNumber) {
        return DifficultyLevel.now().size(
                BloodMoonWaves.ramp(waveNumber)
                        .scale(SZConfig.waterPerWave()), CARRIERS_RANGE);
    }

    /** Range for the zombie cap's difficulty scaling. */
    public static final int MAX_ZOMBIES_RANGE = 500;

    /** Range for the trickle size's difficulty scaling. */
    public static final int TRICKLE_RANGE = 50;

    /** Headroom under {@code cap}: the cap, less the player's living non-carrier zombies,
     * less the home residents near them. */
    public static int room(BloodMoonData data, ServerPlayer player, int cap) {
        UUID id = player.m_20148_();
        // Carriers are excluded from the count because they have their own room. For example, with
        // cap 40, 12 tracked mobs of which 2 are carriers, and 5 residents near the player, the
        // room is 40 - 10 - 5 = 25. It never goes below 0.
        return Math.max(0, cap - (data.countFor(id) - data.carriersFor(id))
                - NestManager.homeResidentsNear(player, NEST_ROOM_RANGE));
    }

    /** Distance within which a player counts as at a base, and bases merge into one group. */
    public static final double BASE_MERGE = 64.0;

    /** Players grouped by nearby bases; the first of each group is its host. */
    public static List<List<ServerPlayer>> groups(ServerLevel level, List<ServerPlayer> players) {
        int n = players.size();
        HomeRegistry homes = NestManager.data(level).homes;
        BlockPos[] base = new BlockPos[n];
        double range = BASE_MERGE * BASE_MERGE;
        for (int i = 0; i < n; i++) {
            ServerPlayer player = players.get(i);
            // Non-real players keep a null base, so they never merge and each forms their own
            // group.
            if (!NestManager.isRealPlayer(player)) continue;
            double best = range;
            for (BlockPos home : homes.basesOf(player.m_20148_())) {
                double d = HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), home);
                // Only bases within BASE_MERGE count, and the nearest one wins.
                if (d <= best) {
                    best = d;
                    base[i] = home;
                }
            }
        }
        int[] root = new int[n];
        for (int i = 0; i < n; i++) root[i] = i;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Players with no base never join a group.
                if (base[i] == null || base[j] == null) continue;
                if (HomeRegistry.horizontalSq(
                        base[i].m_123341_() + 0.5, base[i].m_123343_() + 0.5, base[j]) <= range) {
                    // Bases within BASE_MERGE of each other join, and the joining is transitive,
                    // so a chain of bases forms one group.
                    root[top(root, j)] = top(root, i);
                }
            }
        }
        // The LinkedHashMap keeps groups in the order of their first player.
        Map<Integer, List<ServerPlayer>> byRoot = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            byRoot.computeIfAbsent(top(root, i), k -> new ArrayList<>()).add(players.get(i));
        }
        List<List<ServerPlayer>> out = new ArrayList<>(byRoot.size());
        for (List<ServerPlayer> group : byRoot.values()) {
            // The host is the player nearest the group's centre; ties go to the earlier one.
            if (group.size() > 1) {
                double mx = 0;
                double mz = 0;
                for (ServerPlayer player : group) {
                    mx += player.m_20185_() / group.size();
                    mz += player.m_20189_() / group.size();
                }
                int first = 0;
                double best = Double.MAX_VALUE;
                for (int k = 0; k < group.size(); k++) {
                    double dx = group.get(k).m_20185_() - mx;
                    double dz = group.get(k).m_20189_() - mz;
                    double d = dx * dx + dz * dz;
                    // The small epsilon keeps floating-point noise from overturning a tie in
                    // favour of a later player.
                    if (d < best - 1.0e-9) {
                        best = d;
                        first = k;
                    }
                }
                // The host is moved to index 0, which `firsts`, `shares` and `trickle` all treat
                // as the host.
                group.add(0, group.remove(first));
            }
            out.add(group);
        }
        return out;
    }

    /** Union-find root with path halving. */
    private static int top(int[] root, int i) {
        while (root[i] != i) {
            // Path halving: each visited node is pointed at its grandparent, which keeps the
            // chains short.
            root[i] = root[root[i]];
            i = root[i];
        }
        return i;
    }

    /** The hosts, in group order. */
    public static List<ServerPlayer> firsts(List<List<ServerPlayer>> parties) {
        List<ServerPlayer> out = new ArrayList<>(parties.size());
        for (List<ServerPlayer> group : parties) out.add(group.get(0));
        return out;
    }

    /** One player's part of a wave: the spawn list, the zombie room and the carrier count. */
    public record Share(ServerPlayer player,
            List<BloodMoonWaves.Spawn> list, int room, int carriers) {}

    /** Builds each player's share of a wave. Hosts get the full cap; other group members
     * get a thinned list and a reduced cap. */
    public static List<Share> shares(ServerLevel level, BloodMoonData data,
            List<List<ServerPlayer>> parties,
            List<ServerPlayer> players, int wave, boolean last,
            RandomSource random) {
        int moon = data.moonNumber();
        BloodMoonWaves.Ramp ramp = BloodMoonWaves.ramp(moon);
        int cap = zombieCap(moon);
        int carriersCap = carrierCap(moon);
        double extra = SZConfig.bloodMoonExtraPlayerShare();
        boolean party = SZConfig.waterPerBase();
        Map<ServerPlayer, List<ServerPlayer>> partyOf = new IdentityHashMap<>();
        Map<ServerPlayer, Integer> stream = new IdentityHashMap<>();
        for (List<ServerPlayer> group : parties) {
            for (ServerPlayer player : group) partyOf.put(player, group);
            if (party) {
                int[] pick = LavaWatch.carriersForGroup(level, data, group, wave);
                // A negative pick means the group gets no carriers this wave.
                if (pick[0] >= 0) {
                    // The group's carriers go to the player that was picked.
                    stream.put(group.get(pick[0]), Math.min(pick[1], carriersCap));
                }
            }
        }
        Map<List<ServerPlayer>, Map<Object, Double>> errors = new IdentityHashMap<>();
        List<Share> out = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            List<ServerPlayer> group = partyOf.getOrDefault(player, List.of(player));
            // When carriers are counted per base, only the player picked for the group gets them.
            // Otherwise each player is capped on their own count.
            int carriers = party
                    ? stream.getOrDefault(player, 0)
                    : Math.min(LavaWatch.carriersFor(level, data, player.m_20148_(), moon, wave), carriersCap);
            List<BloodMoonWaves.Spawn> list = last
                    ? BloodMoonWaves.composeLast(moon, random, carriers, ramp)
                    : BloodMoonWaves.compose(moon, wave, random, carriers, ramp);
            int room;
            if (group.get(0) == player) {
                room = room(data, player, cap);
            } else {
                // Fractional leftovers carry between the members of one group.
                list = BloodMoonWaves.thin(list, extra,
                        errors.computeIfAbsent(group, g -> new HashMap<>()));
                room = room(data, player, extraCap(cap, extra));
            }
            out.add(new Share(player, list, room, carriers));
        }
        return out;
    }

    /** A non-host player's cap: the given share of {@code cap}, rounded up. */
    public static int extraCap(int cap, double share) {
        // The epsilon stops exact products from rounding up an extra step. For example, a cap of
        // 10 with share 0.3 gives 3 and not 4, while a share of 0.25 gives ceil(2.5) = 3. A
        // negative share gives 0, and a share of 1 or more gives the whole cap.
        return share >= 1.0 ? cap : (int) Math.ceil(cap * Math.max(0.0, share) - 1.0e-9);
    }

    /**
     * Has the wave timer run out? After the configured seconds the next wave is due once
     * few enough of the wave are alive, or in any case after the longest wave time.
     */
    public static boolean timerDue(BloodMoonData data, long now) {
        long since = now - data.waveStart;
        // Before the configured seconds have passed, the timer never fires.
        if (since < SZConfig.BLOOD_MOON_WAVE_SECONDS.get() * 20L) {
            return false;
        }
        double alive = SZConfig.bloodMoonWaitAliveShare();
        // With an alive share of 1 or more, the timer alone is enough.
        return alive >= 1.0
                || data.waveMobs.size() <= data.waveSize * alive
                || since >= SZConfig.bloodMoonLongestWaveTicks();
    }

    /**
     * Is the next wave the moon's last one?
     */
    public static boolean lastWaveDue(ServerLevel level, BloodMoonData data) {
        if (!data.active || data.lastWave != 0) {
            return false;
        }
        if (data.waves <= 0) {
            // No wave count: the mutant arrival decides.
            return MutantArrival.lastWaveDue(level, data);
        }
        // Late in the night the current wave counts as the last one, even if waves remain in the
        // count.
        return data.wave + 1 >= data.waves || lateNight(level);
    }

    private static boolean lateNight(ServerLevel level) {
        return MutantArrival.timeOfDay(level) >= SZConfig.mutantArrivalTime();
    }

    /** Range for the carrier cap's difficulty scaling. */
    public static final int CARRIERS_RANGE = 16;

    /**
     * Should the horde retreat? Only after the last wave of a counted moon has finished
     * placing, is mostly dead, and no mutant that came is still alive.
     */
    static boolean retreatDue(BloodMoonData data, long now) {
        if (data.waves <= 0 || data.lastWave == 0 || data.retreat) {
            return false;
        }
        // A pending trickle does not hold back the retreat. Only the last wave's own placement
        // does.
        if (spawning != null && spawning.wave == data.wave && !spawning.trickle) {
            return false; // the last wave is still being placed
        }
        if (data.waveMobs.size() > data.waveSize * WAVE_BEATEN) {
            return false;
        }
        for (UUID mutant : data.mutantsCame) {
            // A mutant that came and is still tracked blocks the retreat.
            if (data.mobs.contains(mutant)) return false;
        }
        // Mutants still due get a grace period after the last wave before the retreat.
        return data.mutantsDue.isEmpty() || now - data.waveStart >= MUTANT_HOLD_TICKS;
    }

    /** How long after the last wave the retreat waits for due mutants. */
    public static final int MUTANT_HOLD_TICKS = 1_200;

    private static void retreat(ServerLevel level, BloodMoonData data, long now) {
        data.retreat = true;
        // Mutants not yet sent are called off.
        data.mutantsDue.clear();
        data.nextTrickleAt = now + SZConfig.bloodMoonTrickleTicks();
        data.m_77762_();
        for (ServerPlayer player : level.m_6907_()) {
            title(player, "message.zenrovel.bloodmoon.retreat.title",
                    "message.zenrovel.bloodmoon.retreat.subtitle");
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            playTo(player, SoundEvents.f_12355_,
                    player.m_20185_() + Math.cos(angle) * 13.0, player.m_20186_(),
                    player.m_20189_() + Math.sin(angle) * 13.0, 64.0f, 0.5f);
        }
        ModAdvancements.moonBeaten(level, data.lastWavePlayers);
        updateBar(level, data);
    }

    /**
     * After the retreat, a small trickle of zombies keeps coming until dawn.
     */
    private static void trickle(ServerLevel level, BloodMoonData data, List<ServerPlayer> players, long now) {
        // The trickle waits until the retreat and its timer are done, and never overlaps a pending
        // placement.
        if (!data.retreat || now < data.nextTrickleAt || spawning != null) {
            return;
        }
        data.nextTrickleAt = now + SZConfig.bloodMoonTrickleTicks();
        data.m_77762_();
        int count = DifficultyLevel.now().size(SZConfig.bloodMoonTrickle(), TRICKLE_RANGE);
        if (count <= 0 || players.isEmpty()) {
            return;
        }
        int cap = zombieCap(data.moonNumber());
        double extra = SZConfig.bloodMoonExtraPlayerShare();
        // Non-host group members get a share of the count; the fractions carry over from
        // one member to the next.
        Map<ServerPlayer, Double> part = new IdentityHashMap<>();
        for (List<ServerPlayer> party : groups(level, players)) {
            double carry = 0;
            for (int k = 1; k < party.size(); k++) {
                // The share is clamped to 0..1 and fractions carry forward. For example, with
                // count 5 and extra 0.3, the first member gets floor(1.5) = 1 with 0.5 carried,
                // and the second gets floor(2.0) = 2.
                double want = count * Math.max(0.0, Math.min(1.0, extra)) + carry;
                int n = (int) Math.floor(want + 1.0e-9);
                carry = want - n;
                part.put(party.get(k), (double) n);
            }
        }
        // The trickle is tagged with the last wave's number.
        WaveSpawner spawner = new WaveSpawner(data.lastWave, ModDays.day(level), players.size(), true);
        for (int i = 0; i < players.size(); i++) {
            Double share = part.get(players.get(i));
            // Hosts and ungrouped players get the full count.
            int mine = share == null ? count : (int) Math.floor(share);
            spawner.shares.add(BloodMoonWaves.trickle(mine, level.f_46441_).iterator());
            // The room is the smaller of the player's share and their cap headroom.
            spawner.room[i] = Math.min(mine, room(data, players.get(i),
                    share == null ? cap : extraCap(cap, extra)));
            spawner.players.add(players.get(i));
        }
        boolean more = spawner.step(level, data, SPAWNS_PER_TICK);
        if (!spawner.added.isEmpty()) {
            data.m_77762_();
        }
        spawning = more ? spawner : null;
    }

    /** Places the next batch of a pending wave, or drops it once its wave or night is over. */
    private static void continueWave(ServerLevel level, BloodMoonData data) {
        WaveSpawner spawner = spawning;
        if (spawner == null) {
            return;
        }
        // A pending wave is dropped once a new wave has started, the night has ended, or the moon
        // has been stopped.
        if (!data.active || data.wave != spawner.wave || isOver(level, data)) {
            spawning = null;
            return;
        }
        spawner.added.clear();
        boolean more = spawner.step(level, data, SPAWNS_PER_TICK);
        if (!spawner.added.isEmpty()) {
            // Trickle mobs do not count toward the wave size.
            if (!spawner.trickle) {
                // fresh holds every mob this spawner placed, so the wave size grows as later
                // batches land.
                data.waveSize = spawner.fresh.size();
                data.waveMobs.addAll(spawner.added);
            }
            data.m_77762_();
        }
        if (!more) {
            spawning = null;
        }
    }

    private static final class WaveSpawner {
        final int wave;
        final long day;
        final boolean trickle;
        final List<ServerPlayer> players = new ArrayList<>();
        final List<Iterator<BloodMoonWaves.Spawn>> shares = new ArrayList<>();
        final int[] room;
        /** Every mob this spawner has placed. */
        final Set<UUID> fresh = new HashSet<>();
        /** Mobs placed since the caller last cleared it. */
        final List<UUID> added = new ArrayList<>();
        int next;

        WaveSpawner(int wave, long day, int players, boolean trickle) {
            this.wave = wave;
            this.day = day;
            this.trickle = trickle;
            this.room = new int[players];
        }

        /** Makes up to {@code budget} spawn attempts, taking players in turn.
         * @return whether anything is left to place. */
        boolean step(ServerLevel level, BloodMoonData data, int budget) {
            int n = players.size();
            int done = 0;
            while (done < budget) {
                // Whose turn is it? Whoever still has room and something left to place.
                int turn = -1;
                for (int k = 0; k < n; k++) {
                    int i = (next + k) % n;
                    // Players are taken round robin, starting after the last one served, and
                    // players with no room or nothing left are skipped.
                    if (room[i] <= 0 || !shares.get(i).hasNext()) {
                        continue;
                    }
                    ServerPlayer player = players.get(i);
                    if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
                            || player.m_7500_() || player.m_9236_() != level) {
                        // A player who left, died or switched mode gets nothing more.
                        room[i] = 0;
                        continue;
                    }
                    turn = i;
                    break;
                }
                if (turn < 0) {
                    return false;
                }
                next = (turn + 1) % n;
                ServerPlayer player = players.get(turn);
                BloodMoonWaves.Spawn spawn = shares.get(turn).next();
                Mob mob = spawnNear(level, player, spawn, day, wave);
                if (mob != null) {
                    // `track` records the owning player as well.
                    data.track(mob.m_20148_(), player.m_20148_());
                    if (spawn.carrier()) data.carriers.add(mob.m_20148_());
                    fresh.add(mob.m_20148_());
                    added.add(mob.m_20148_());
                    room[turn]--;
                } else if (spawn.carrier()) {
                    // A carrier that found no spot still uses up its room.
                    room[turn]--;
                }
                // Failed attempts count against the budget as well, which bounds the work per
                // tick.
                done++;
            }
            for (int i = 0; i < n; i++) {
                if (room[i] > 0 && shares.get(i).hasNext()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Spawns a mutant near a player, sent for and targeting that player.
     */
    @Nullable
    public static MutantZombie spawnMutant(
            ServerLevel level, ServerPlayer player, long day, int wave) {
        Mob mob = spawnNear(level, player,
                new BloodMoonWaves.Spawn(ModEntities.MUTANT.get(), null),
                day, wave);
        if (mob instanceof MutantZombie mutant) {
            mutant.sentFor(player.m_20148_(), day);
            mutant.m_6710_(player);
            return mutant;
        }
        return null;
    }

    @Nullable
    private static Mob spawnNear(ServerLevel level, ServerPlayer player,
            BloodMoonWaves.Spawn spawn, long day, int wave) {
        // Test overrides win over the configured spawn radius.
        double min = testSpawnMin >= 0 ? testSpawnMin : SZConfig.BLOOD_MOON_SPAWN_MIN.get();
        double max = testSpawnMax >= 0 ? testSpawnMax
                : Math.max(min + 1.0, SZConfig.BLOOD_MOON_SPAWN_MAX.get());
        RandomSource random = level.f_46441_;
        String[] why = new String[1];
        // Up to 12 spots are tried per spawn. lastSpawnFailure keeps only the latest reason.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double dist = min + random.m_188500_() * (max - min);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            if (testSpawnBox != null) {
                // The box replaces the sampled column entirely. The angle and distance rolls above
                // are still drawn.
                x = testSpawnBox.m_162395_() + random.m_188503_(testSpawnBox.m_71056_());
                z = testSpawnBox.m_162398_() + random.m_188503_(testSpawnBox.m_71058_());
            }
            BlockPos pos = SpawnSpots
                    .darkSpot(level, x, z, player.m_146904_(),
                            !level.m_45527_(player.m_20183_().m_7494_()), Math.min(min, 12.0),
                            why);
            if (pos == null) {
                lastSpawnFailure = why[0];
                continue;
            }

            Mob mob = spawn.type().m_20615_(level);
            // If the entity cannot be created, further attempts would fail the same way, so this
            // returns at once.
            if (mob == null) {
                return null;
            }
            mob.m_7678_(x + 0.5, pos.m_123342_(), z + 0.5, random.m_188501_() * 360.0f, 0.0f);
            // A position that collides is skipped and another column is tried.
            if (!level.m_45786_(mob)) {
                lastSpawnFailure = "collision at " + pos.m_123344_();
                continue;
            }

            // Tag the mob as part of this moon's wave before it is finalized and added.
            mob.getPersistentData().m_128379_(WAVE_TAG, true);
            mob.getPersistentData().m_128356_(MOON_TAG, day);
            mob.getPersistentData().m_128405_(WAVE_NUMBER_TAG, wave);
            mob.getPersistentData().m_128362_(OWNER_TAG, player.m_20148_());
            Lessons.bits(mob);
            if (spawn.role() != null) {
                // The wave picked the role, so the normal role roll is skipped.
                mob.getPersistentData().m_128379_("zenrovel_role_rolled", true);
            }
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            // Zombies with a role and empty hands get that role's loadout.
            if (spawn.role() != null && mob instanceof Zombie
                    && mob.m_21205_().m_41619_()) {
                Roles.equip(mob, Roles.loadoutFor(spawn.role(), random, day), level.m_46791_());
                if (spawn.role() == Role.WARRIOR) {
                    Warriors.dressMoon(mob, spawn.warrior());
                }
            }
            if (SZConfig.emergeOn()) {
                // Mutants have their own emerge; everything else rises out of the ground.
                if (mob instanceof MutantZombie mutant) {
                    mutant.startEmerge();
                } else {
                    Emerge.start(mob, 40);
                }
            }
            // The mind interest is offered only after the mob is added to the level.
            level.m_47205_(mob);
            // Point the new mob at the player it was spawned for.
            ZombieMind mind = ZombieMind.get(mob);
            if (mind != null) {
                mind.offerInterest(ZombieMind.Interest.HORDE_CALL,
                        player.m_20182_(), 100f, true, level.m_46467_());
            }
            return mob;
        }
        return null;
    }

    /**
     * Every idle, non-persistent zombie with a mind within {@link #RALLY_RADIUS} of a player
     * is offered {@link ZombieMind.Interest#HORDE_CALL} toward that player, weighted higher
     * the closer it is.
     */
    public static void rally(ServerLevel level, List<ServerPlayer> players, long now) {
        for (ServerPlayer player : players) {
            for (Mob mob : level.m_6443_(Mob.class,
                    player.m_20191_().m_82377_(RALLY_RADIUS, 24.0, RALLY_RADIUS),
                    m -> m.m_6084_() && !m.m_21525_() && m.m_5448_() == null
                            && ZombieMind.get(m) != null
                            && answersCalls(m))) {
                ZombieMind.get(mob).offerInterest(
                        ZombieMind.Interest.HORDE_CALL,
                        player.m_20182_(), (float) (RALLY_RADIUS - mob.m_20270_(player)), true, now);
            }
        }
    }

    /**
     * Special zombies answer the call only when they say so; all others always do.
     */
    private static boolean answersCalls(Mob mob) {
        return !(mob instanceof SpecialZombie special)
                || special.answersCalls();
    }

    private static void atmosphere(ServerLevel level, List<ServerPlayer> players) {
        RandomSource random = level.f_46441_;
        for (ServerPlayer player : players) {
            boolean close = !level.m_6443_(Mob.class,
                    player.m_20191_().m_82377_(6.0, 3.0, 6.0), m -> m.m_6084_() && ZombieMind.get(m) != null).isEmpty();
            if (close) {
                playTo(player, ModSounds.BLOOD_MOON_HEARTBEAT.get(), player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), 1.0f, 1.0f);
            }
            // At a distance: howls and screams from the dark.
            if (random.m_188503_(20) == 0) {
                double angle = random.m_188500_() * Math.PI * 2.0;
                double x = player.m_20185_() + Math.cos(angle) * 28.0;
                double z = player.m_20189_() + Math.sin(angle) * 28.0;
                SoundEvent scream = switch (random.m_188503_(3)) {
                    case 0 -> ModSounds.BLOOD_MOON_HOWL.get();
                    case 1 -> SoundEvents.f_12615_;
                    default -> SoundEvents.f_12598_;
                };
                playTo(player, scream, x, player.m_20186_(), z, 3.0f, 0.45f + random.m_188501_() * 0.15f);
            }
        }
    }

    private static void updateBar(ServerLevel level, BloodMoonData data) {
        if (bar == null) {
            bar = new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        }
        boolean atmosphere = SZConfig.BLOOD_MOON_ATMOSPHERE.get();
        bar.m_7003_(atmosphere);
        bar.m_7006_(atmosphere);
        bar.m_6456_(data.wave == 0 ? Component.m_237115_("message.zenrovel.bloodmoon.title")
                : data.waves > 0 && data.retreat ? Component.m_237115_("message.zenrovel.bloodmoon.retreat")
                : data.lastWave != 0 ? Component.m_237115_("message.zenrovel.bloodmoon.lastwave")
                : data.waves > 0 ? Component.m_237110_("message.zenrovel.bloodmoon.barof", data.wave, data.waves)
                : Component.m_237110_("message.zenrovel.bloodmoon.bar", data.wave));
        // The bar empties toward dawn.
        long tod = level.m_46468_() % 24000L;
        // The bar is full at dusk and empty at dawn. For example, tod 17500 gives (23000 - 17500)
        // / 11000 = 0.5.
        bar.m_142711_(Mth.m_14036_((DAWN - tod) / (float) (DAWN - DUSK), 0.0f, 1.0f));
        // A copy is used because players are removed from the bar while iterating.
        for (ServerPlayer player : List.copyOf(bar.m_8324_())) {
            if (player.m_9236_() != level || player.m_213877_()) {
                bar.m_6539_(player);
            }
        }
        // Adding is repeated every run so that arrivals join the bar.
        for (ServerPlayer player : level.m_6907_()) {
            bar.m_6543_(player);
        }
    }

    @Nullable
    public static Component barName() {
        return bar != null ? bar.m_18861_() : null;
    }

    /**
     * No sleeping through a blood moon in the overworld. The bed still sets the player's
     * spawn point.
     */
    @SubscribeEvent
    public static void onSleep(PlayerSleepInBedEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (level != level.m_7654_().m_129783_()
                || !SZConfig.BLOOD_MOON_NO_SLEEP.get()) {
            return;
        }
        long day = ModDays.day(level);
        BloodMoonData data = BloodMoonData.get(level);
        // Refused while the moon is up, and on the evening before tonight's moon.
        boolean due = data.active
                || (isMoonNight(level, data, day) && data.moonDay != day
                && (level.m_46468_() % 24000L >= 11000L || !level.m_46461_()));
        if (!due) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // The spawn point is set before refusing, because a refused bed does not set it.
            event.getOptionalPos().ifPresent(bed -> setSpawn(player, bed));
        }
        event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        event.getEntity().m_5661_(Component.m_237115_("message.zenrovel.bloodmoon.nosleep")
                .m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Records a bed as the player's spawn point, if the player is in reach of it and
     * nothing solid sits on top of it.
     */
    public static void setSpawn(ServerPlayer player, BlockPos bed) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(bed);
        // Nothing happens when the player is already asleep, dead, or the block is not a bed.
        if (!state.isBed(level, bed, player) || player.m_5803_() || !player.m_6084_()) {
            return;
        }
        BlockPos foot = bed.m_121945_(state.getBedDirection(level, bed).m_122424_());
        boolean inReach = inReach(player, bed) || inReach(player, foot);
        // A bed with something on top of it is not where a player should wake.
        boolean blocked = level.m_8055_(bed.m_7494_()).m_60828_(level, bed.m_7494_())
                || level.m_8055_(foot.m_7494_()).m_60828_(level, foot.m_7494_());
        if (inReach && !blocked) {
            player.m_9158_(level.m_46472_(), bed, player.m_146908_(), false, true);
        }
    }

    private static boolean inReach(ServerPlayer player, BlockPos bed) {
        Vec3 at = Vec3.m_82539_(bed);
        // The reach box is 3 blocks horizontally and 2 vertically around the block centre.
        return Math.abs(player.m_20185_() - at.f_82479_) <= 3.0
                && Math.abs(player.m_20186_() - at.f_82480_) <= 2.0
                && Math.abs(player.m_20189_() - at.f_82481_) <= 3.0;
    }

    // Players logging in, changing dimension or respawning get the current moon state.
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        sync(event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            warnLate(player);
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        sync(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        sync(event.getEntity());
    }

    /** Tell a player whether the moon is up where they are standing. */
    private static void sync(Player player) {
        // Players in other dimensions are told the moon is down.
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null) {
            ServerLevel overworld = serverPlayer.m_20194_().m_129783_();
            boolean active = serverPlayer.m_9236_() == overworld
                    && BloodMoonData.get(overworld).active;
            ModNetwork.sendBloodMoon(serverPlayer, active);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drop the static state so it does not outlive the server.
        bar = null;
        spawning = null;
    }

    // A wave mob removed for any reason other than a chunk unload is forgotten.
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        Entity.RemovalReason reason = entity.m_146911_();
        // Unloading keeps the mob tracked, so the wave still counts it when it loads back.
        if (!(entity instanceof Mob) || reason == null
                || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || !(event.getLevel() instanceof ServerLevel level)
                || level != level.m_7654_().m_129783_()
                || !entity.getPersistentData().m_128471_(WAVE_TAG)) {
            return;
        }
        BloodMoonData data = BloodMoonData.get(level);
        if (data.forget(entity.m_20148_())) {
            data.m_77762_();
        }
    }

    // Wave mobs loaded back from disk are tracked again.
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk()
                && event.getLevel() instanceof ServerLevel level
                && level == level.m_7654_().m_129783_()) {
            adopt(level, event.getEntity());
        }
    }

    /**
     * A wave mob that converts into another entity passes its tags on, and the outcome is
     * tracked in its place.
     */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Post event) {
        CompoundTag from = event.getEntity().getPersistentData();
        LivingEntity outcome = event.getOutcome();
        if (from.m_128471_(WAVE_TAG) && outcome.m_9236_() instanceof ServerLevel level
                && level == level.m_7654_().m_129783_()) {
            outcome.getPersistentData().m_128379_(WAVE_TAG, true);
            outcome.getPersistentData().m_128356_(MOON_TAG, from.m_128454_(MOON_TAG));
            outcome.getPersistentData().m_128405_(WAVE_NUMBER_TAG, from.m_128451_(WAVE_NUMBER_TAG));
            if (from.m_128403_(OWNER_TAG)) {
                outcome.getPersistentData().m_128362_(OWNER_TAG, from.m_128342_(OWNER_TAG));
            }
            adopt(level, outcome);
            // A conversion within the current wave counts toward that wave.
            BloodMoonData data = BloodMoonData.get(level);
            // Only conversions of the current wave's mobs join `waveMobs`. Mobs from earlier waves
            // are tracked but do not extend the current wave.
            if (data.active && from.m_128454_(MOON_TAG) == data.moonDay
                    && from.m_128451_(WAVE_NUMBER_TAG) == data.wave
                    && data.waveMobs.add(outcome.m_20148_())) {
                data.m_77762_();
            }
        }
    }

    private static void adopt(ServerLevel level, Entity entity) {
        BloodMoonData data = BloodMoonData.get(level);
        if (!data.active || !(entity instanceof Mob)) {
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        // Mobs from an earlier moon's day carry the tag but are not adopted.
        if (tag.m_128471_(WAVE_TAG) && tag.m_128454_(MOON_TAG) == data.moonDay
                && !data.mobs.contains(entity.m_20148_())) {
            data.track(entity.m_20148_(),
                    tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null);
            if (entity instanceof WaterCarrierZombie) {
                data.carriers.add(entity.m_20148_());
            }
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onExperience(LivingExperienceDropEvent event) {
        if (underBloodMoon(event.getEntity())) {
            event.setDroppedExperience((int) Math.round(
                    event.getDroppedExperience() * SZConfig.BLOOD_MOON_XP.get()));
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity mob = event.getEntity();
        // One roll against the loot config decides whether anything drops at all. A player must
        // have hit the mob recently.
        if (!event.isRecentlyHit() || !underBloodMoon(mob)
                || mob.m_217043_().m_188500_() >= SZConfig.BLOOD_MOON_LOOT.get()) {
            return;
        }
        RandomSource random = mob.m_217043_();
        int roll = random.m_188503_(100);
        // Of the drops, 3% are the first item, 27% the second, 35% the third and 35% the fourth.
        ItemStack loot = roll < 3 ? new ItemStack(Items.f_42436_)
                : roll < 30 ? new ItemStack(Items.f_42616_, 1 + random.m_188503_(3))
                : roll < 65 ? new ItemStack(Items.f_42416_, 2 + random.m_188503_(3))
                : new ItemStack(Items.f_42417_, 1 + random.m_188503_(3));
        event.getDrops().add(new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), loot));
    }

    private static boolean underBloodMoon(LivingEntity entity) {
        return ZombieMind.get(entity) != null
                && entity.m_9236_() instanceof ServerLevel level
                && level == level.m_7654_().m_129783_()
                && BloodMoonData.get(level).active;
    }

    private static void title(ServerPlayer player, String title, String subtitle) {
        // Timings are in ticks: 1 second fade in, 4 seconds stay, 1.5 seconds fade out.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 80, 30));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_(subtitle).m_130940_(ChatFormatting.RED)));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_(title).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
    }

    private static void playTo(ServerPlayer player, SoundEvent sound,
                               double x, double y, double z, float volume, float pitch) {
        playTo(player, BuiltInRegistries.f_256894_.m_263177_(sound), x, y, z, volume, pitch);
    }

    private static void playTo(ServerPlayer player, Holder<SoundEvent> sound,
                               double x, double y, double z, float volume, float pitch) {
        // The sound is sent to this player only, using their own random as the seed.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(sound, SoundSource.HOSTILE,
                x, y, z, volume, pitch, player.m_217043_().m_188505_()));
    }
}
