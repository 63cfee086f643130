package com.zenrovel.horde;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.BloodMoon;
import com.zenrovel.event.BloodMoonData;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.world.DifficultyLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Timing for the blood moon's mutants.
 *
 * <p>At the moon's last wave {@link #lastWave} marks the wave's players as owed a mutant,
 * {@link #tryDue} spawns them, {@link #dawn} ends the moon for those that came, and
 * {@link #command} spawns a mutant on demand.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class MutantArrival {
    private MutantArrival() {}

    /** How often (ticks) {@link #tick} retries mutants that are due but not yet spawned. */
    public static final int RETRY = 40;
    /** Distance range (blocks) from the player for the command's mutant. */
    public static final double COMMAND_MIN = 16, COMMAND_MAX = 32;

    /** Tick at which {@link #tick} may try again. */
    private static long nextTry;

    /**
     * "Now" for the arrival timer: in-world time of day, or the fixed test time
     * {@code testMutantArrival} when that is set.
     */
    public static long timeOfDay(ServerLevel level) {
        // A non-negative testMutantArrival pins "now", so any negative value selects the real
        // clock; 24000 ticks are one in-world day, so day 3 at tick 75000 reads as 3000.
        return SZConfig.testMutantArrival >= 0 ? SZConfig.testMutantArrival
            : ModDays.time(level) % 24000L;
    }

    /** True when the moon is active, its last wave has not yet come, it brings mutants and
     *  arrival time has been reached. */
    public static boolean lastWaveDue(ServerLevel level, BloodMoonData data) {
        // lastWave doubles as the "already happened" flag: zero means not yet, and once set to the
        // wave number this stays false for the rest of the moon.
        return data.active && data.lastWave == 0
            && moonHasMutant(data) && timeOfDay(level) >= SZConfig.mutantArrivalTime();
    }

    /** Does this moon bring mutants? */
    public static boolean moonHasMutant(BloodMoonData data) {
        return moonHasMutant(data.moonNumber());
    }

    /** Does moon {@code moon} bring mutants under the current difficulty? */
    public static boolean moonHasMutant(int moon) {
        return SZConfig.mutantEnabled()
            && moon >= DifficultyLevel.now().mutantMoon(SZConfig.mutantFirstMoon());
    }

    /** True while the moon that started on {@code moonDay} is still active. */
    public static boolean moonUp(ServerLevel level, long moonDay) {
        BloodMoonData data = BloodMoonData.get(level.m_7654_().m_129783_());
        // A negative moonDay never matches, so callers can pass -1 for "no moon"; a later moon
        // with a different start day also reads as over.
        return moonDay >= 0 && data.active && data.moonDay == moonDay;
    }

    /** Resets the mutant state for a fresh moon. */
    public static void moonStarts(BloodMoonData data) {
        data.lastWave = 0; data.mutantsDue.clear(); data.mutantsCame.clear();
        data.retreat = false; data.nextTrickleAt = 0; data.lastWavePlayers.clear();
        // nextTry is static rather than saved, so it must be reset here as well as in the saved
        // data, or a new moon could wait out the previous moon's retry delay.
        nextTry = 0;
    }

    /** Every player of the moon's last wave is owed a mutant. */
    public static void lastWave(ServerLevel level, BloodMoonData data, List<ServerPlayer> players, int wave) {
        data.lastWave = wave;
        // Clearing first makes the due set exactly this wave's players, dropping anyone still owed
        // from before.
        data.mutantsDue.clear();
        players.forEach(player -> data.mutantsDue.add(player.m_20148_()));
        data.m_77762_();
        // The save is marked before spawning so the due list is persisted even if no mutant can be
        // placed yet.
        tryDue(level, data); // spawn right away where possible
    }

    /** Periodically spawns the mutants still due. */
    public static void tick(ServerLevel level, BloodMoonData data, long now) {
        // If the clock jumped back, nextTry could sit far in the future and stall retries; more
        // than RETRY ahead can only come from such a jump.
        if (nextTry - now > RETRY) nextTry = 0; // the clock went backwards: retry at once
        // Nothing to do before the last wave or once everyone owed has been served.
        if (data.lastWave == 0 || data.mutantsDue.isEmpty() || now < nextTry) return;
        nextTry = now + RETRY;
        tryDue(level, data);
    }

    private static void tryDue(ServerLevel level, BloodMoonData data) {
        long day = data.moonDay;
        // Iterates over a copy because successful spawns remove entries from mutantsDue inside the
        // loop.
        for (UUID id : List.copyOf(data.mutantsDue)) {
            ServerPlayer player = level.m_46003_(id) instanceof ServerPlayer p ? p : null;
            // Offline, dead, spectating or creative players stay in the due set and are retried on
            // a later tick.
            if (player == null || !player.m_6084_() || player.m_5833_() || player.m_7500_()) continue;
            MutantZombie mutant = BloodMoon.spawnMutant(level, player, day, data.lastWave);
            if (mutant == null) continue; // still owed: try again later
            data.mutantsDue.remove(id);
            data.mutantsCame.add(mutant.m_20148_());
            // A mutant counts as came, is tied to its player and joins the wave's mobs only after
            // it actually spawned; the same step removes the player from the due set, so a player
            // is never served twice.
            data.track(mutant.m_20148_(), id);
            data.waveMobs.add(mutant.m_20148_());
            data.m_77762_();
            comes(level, player, mutant);
        }
    }

    /** Chat line plus a growl played 12 blocks out in the mutant's direction. */
    private static void comes(ServerLevel level, ServerPlayer player, MutantZombie mutant) {
        player.m_5661_(Component.m_237115_("zenrovel.mutant.comes").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
        double dx = mutant.m_20185_() - player.m_20185_(), dz = mutant.m_20189_() - player.m_20189_();
        // At least 1 so a mutant on the player's own column does not divide by zero; the growl is
        // then placed up to 12 blocks out along dx, dz.
        double d = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        player.f_8906_.m_9829_(new ClientboundSoundPacket(
            BuiltInRegistries.f_256894_.m_263177_(SoundEvents.f_12363_),
            SoundSource.HOSTILE, player.m_20185_() + dx / d * 12, player.m_20186_(),
            player.m_20189_() + dz / d * 12, 6F, 0.55F, player.m_217043_().m_188505_()));
    }

    /** Dawn: the mutants that came are done with their moon ({@link #moonOver}); the due
     *  list is dropped. */
    public static void dawn(ServerLevel level, BloodMoonData data) {
        // Only mutants still loaded and alive are sent off; mutantsCame is cleared afterwards
        // either way, so unloaded ones are no longer tracked by this moon.
        for (UUID id : List.copyOf(data.mutantsCame))
            if (level.m_8791_(id) instanceof MutantZombie mutant && mutant.m_6084_())
                moonOver(mutant);
        data.mutantsCame.clear();
        // Players still owed at dawn lose their mutant; it is not carried into the next moon.
        data.mutantsDue.clear();
        data.m_77762_();
    }

    /** A mutant alive when its moon ends: a wild or already leaving one is left alone;
     *  otherwise it leaves and tells its player, or with {@code mutantLeavesAtDawn} off it
     *  goes wild instead. */
    public static void moonOver(MutantZombie mutant) {
        if (mutant.isWild() || mutant.isLeaving()) return;
        // With leaving turned off the mutant turns wild for the same player and no chat line is
        // sent.
        if (!SZConfig.mutantLeavesAtDawn()) { mutant.makeWild(mutant.forPlayer()); return; }
        mutant.leave();
        ServerPlayer player = mutant.forPlayer() != null && mutant.m_20194_() != null
            ? mutant.m_20194_().m_6846_().m_11259_(mutant.forPlayer()) : null;
        // Falls back to a lookup in the mutant's own level when the server's player list gives no
        // player.
        if (player == null && mutant.forPlayer() != null && mutant.m_9236_().m_46003_(mutant.forPlayer()) instanceof ServerPlayer here) player = here;
        if (player != null) player.m_5661_(Component.m_237115_("zenrovel.mutant.left").m_130940_(ChatFormatting.GRAY), false);
    }

    /** Spawns one wild mutant for the player, {@link #COMMAND_MIN} to {@link #COMMAND_MAX}
     *  blocks away on loaded land. Returns null when no column fits. */
    @Nullable
    public static MutantZombie command(ServerLevel level, ServerPlayer player) {
        RandomSource rng = level.f_46441_;
        // At most 24 random columns are tried before returning null.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = rng.m_188500_() * Math.PI * 2;
            double dist = COMMAND_MIN + rng.m_188500_() * (COMMAND_MAX - COMMAND_MIN);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * dist);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * dist);
            // Uses the player's block Y so the loaded check targets the same column height as the
            // player.
            BlockPos column = new BlockPos(x, player.m_146904_(), z);
            if (!NestAccess.loaded(level, column)) continue;
            // surface far above or below the player: use the player's level instead
            int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // If the surface is more than 24 blocks off the player's Y, such as a cave under a
            // mountain, the player's level is used instead.
            if (Math.abs(topY - player.m_146904_()) > 24) topY = player.m_146904_();
            MutantZombie mutant = ModEntities.MUTANT.get().m_20615_(level);
            if (mutant == null) return null;
            mutant.m_7678_(x + 0.5, topY, z + 0.5, rng.m_188501_() * 360F, 0);
            // free space and a block with collision below
            if (level.m_45786_(mutant)
                    && !level.m_8055_(new BlockPos(x, topY - 1, z)).m_60812_(level, new BlockPos(x, topY - 1, z)).m_83281_()) {
                mutant.m_6518_(level, level.m_6436_(mutant.m_20183_()), MobSpawnType.COMMAND, null, null);
                // Command mutants are wild from the start, so they never join a moon's due or came
                // lists.
                mutant.makeWild(player.m_20148_());
                level.m_7967_(mutant);
                mutant.m_6710_(player);
                comes(level, player, mutant);
                return mutant;
            }
        }
        return null;
    }

    public static void clear() {
        nextTry = 0;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    /** The moon's mutants that have arrived. */
    public static List<MutantZombie> came(ServerLevel level, BloodMoonData data) {
        List<MutantZombie> out = new ArrayList<>();
        for (UUID id : data.mutantsCame)
            if (level.m_8791_(id) instanceof MutantZombie mutant) out.add(mutant);
        return out;
    }
}
