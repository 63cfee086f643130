/*
 * Tracks soul-fire burns on living mobs as countdowns, kept in static maps per dimension. set()
 * starts or extends a countdown, and the END-phase level tick drains it. Each tick, a tracked mob
 * is dropped once it is no longer a loaded living mob, fails its m_6084_ check, is quenched or
 * runs out of time. Mobs that stay get flame particles and periodic damage from the source()
 * damage type. ticks() and remove() read and drop single entries, and everything is cleared when
 * the server stops, so entity ids never carry into the next run.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zenrovel")
public final class SoulBurn {

    /**
     * Key into the damage-type registry; source() resolves it against the level's registry access
     * each time it builds a damage source.
     */
    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("zenrovel", "soul_fire"));

    /**
     * Cap on tracked mobs per dimension; inserting a 257th entry evicts the earliest-inserted one.
     */
    public static final int MAX = 256;
    /**
     * Tick periods are tested against game time plus entity id, so mobs with different ids are
     * hurt and show flames on different ticks.
     */
    public static final int HURT_EVERY = 20;
    public static final int FLAMES_EVERY = 4;
    public static final float HURT = 1.0f;

    // Dimension → (entity id key → remaining ticks).
    private static final Map<ResourceKey<Level>, LinkedHashMap<Integer, int[]>> BURNING = new HashMap<>();

    private SoulBurn() {}

    /** Sets a mob burning; if it is already burning, keeps the longer of the two durations. */
    public static void set(LivingEntity mob, int ticks) {
        // Only server levels track burns; calls made with a non-server level do nothing.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // Mobs that don't feel soul fire, durations of zero or less, and mobs failing m_6084_ are
        // ignored.
        if (!MutantZombie.feelsSoulFire(mob) || ticks <= 0 || !mob.m_6084_()) return;

        LinkedHashMap<Integer, int[]> map =
                BURNING.computeIfAbsent(level.m_46472_(), k -> new LinkedHashMap<>());
        // The int[] is a mutable box, so an existing burn is extended in place without moving its
        // insertion order. Re-igniting a mob therefore does not protect it from eviction. For
        // example, set 100 while 40 remain gives 100, and set 30 while 40 remain keeps 40.
        int[] left = map.get(mob.m_19879_());
        if (left != null) {
            left[0] = Math.max(left[0], ticks);
        } else {
            map.put(mob.m_19879_(), new int[]{ticks});
            // Evict the oldest entries once the cap is exceeded.
            while (map.size() > MAX) {
                // The first key of a LinkedHashMap is its oldest insertion.
                map.remove(map.keySet().iterator().next());
            }
        }
    }

    /**
     * Returns 0 when the dimension has no map or the mob is not tracked.
     */
    public static int ticks(LivingEntity mob) {
        LinkedHashMap<Integer, int[]> map = BURNING.get(mob.m_9236_().m_46472_());
        int[] left = map == null ? null : map.get(mob.m_19879_());
        return left == null ? 0 : left[0];
    }

    public static void remove(LivingEntity mob) {
        LinkedHashMap<Integer, int[]> map = BURNING.get(mob.m_9236_().m_46472_());
        if (map != null) map.remove(mob.m_19879_());
    }

    public static void clear() {
        BURNING.clear();
    }

    /**
     * direct and attacker may be null; the tick handler passes null for both.
     */
    public static DamageSource source(Level level, @Nullable Entity direct, @Nullable Entity attacker) {
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).
                m_246971_(DAMAGE),
                direct,
                attacker);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        LinkedHashMap<Integer, int[]> map = BURNING.get(level.m_46472_());
        if (map == null || map.isEmpty()) return;

        long now = level.m_46467_();
        var it = map.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity mob = level.m_6815_(e.getKey());
            // The order of the checks matters: the countdown is only decremented for a loaded
            // living mob that passes m_6084_ and isn't quenched. A burn set to 1 tick drops to 0
            // on its first tick and is removed before it can deal any damage.
            if (!(mob instanceof LivingEntity living) || !living.m_6084_() || quenched(living) || --e.getValue()[0] <= 0) {
                // Smoke marks only a live mob that was put out, not a burn that expired or a mob
                // that vanished.
                if (mob instanceof LivingEntity living && living.m_6084_() && quenched(living)) {
                    level.m_8767_(ParticleTypes.f_123762_, living.m_20185_(),
                            living.m_20186_() + living.m_20206_() * 0.5, living.m_20189_(), 6, 0.2, 0.3, 0.2, 0.01);
                }
                it.remove();
                continue;
            }
            // For example, id 7 at game time 13 gives 20, which divides by both 4 and 20, so on
            // this tick the mob shows flames and takes damage.
            if ((now + e.getKey()) % FLAMES_EVERY == 0L) {
                level.m_8767_(ParticleTypes.f_123745_, living.m_20185_(),
                        living.m_20186_() + living.m_20206_() * 0.5, living.m_20189_(),
                        3, living.m_20205_() * 0.35, living.m_20206_() * 0.3,
                        living.m_20205_() * 0.35, 0.01);
            }
            if ((now + e.getKey()) % HURT_EVERY == 0L) {
                living.m_6469_(source(level, null, null), HURT);
            }
        }
    }

    /**
     * The config flag picks which of the two entity checks puts out the burn.
     */
    private static boolean quenched(LivingEntity mob) {
        return SZConfig.huntersSoulFireInRain() ? mob.m_20072_() : mob.m_20071_();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }
}
