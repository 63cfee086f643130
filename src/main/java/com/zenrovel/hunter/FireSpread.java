package com.zenrovel.hunter;

import com.zenrovel.SZConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fire from a ballista bolt passes from a burning mob to whoever touches
 * it, up to a configured number of hops.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class FireSpread {

    /** Most mobs tracked per level. */
    public static final int MAX = 64;
    /**
     * Spread is checked every EVERY game ticks, 10 ticks here.
     */
    public static final int EVERY = 10;
    /**
     * Margin around a burning mob's box that counts as touching.
     */
    private static final double TOUCH = 0.3;

    private record Track(int hop, @Nullable UUID shooter) {}

    /**
     * Per level: the server hosts many dimensions, and a stale id from one
     * must never ignite an entity that happens to share it in another.
     */
    private static final Map<ResourceKey<Level>,
        LinkedHashMap<Integer, Track>> TRACKED = new HashMap<>();

    private FireSpread() {}

    /**
     * Starts tracking a burning mob at the given hop, unless it is already
     * tracked on a chain at least as short.
     */
    public static void track(LivingEntity foe, int hop, @Nullable UUID shooter) {
        if (!(foe.m_9236_() instanceof ServerLevel level)) return;
        LinkedHashMap<Integer, Track> map =
            TRACKED.computeIfAbsent(level.m_46472_(), k -> new LinkedHashMap<>());
        Track had = map.get(foe.m_19879_());
        if (had != null && had.hop() <= hop) {
            return;
        }
        // Removing first puts the entry at the end of the insertion order, so a shorter chain
        // counts as newest for the cap.
        map.remove(foe.m_19879_());
        map.put(foe.m_19879_(), new Track(hop, shooter));
        // Drop the oldest entries past the cap.
        while (map.size() > MAX) map.remove(map.keySet().iterator().next());
    }

    /** How many mobs are tracked in this level. */
    public static int tracked(ServerLevel level) {
        LinkedHashMap<Integer, Track> map = TRACKED.get(level.m_46472_());
        return map == null ? 0 : map.size();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.level instanceof ServerLevel level)
            || level.m_46467_() % EVERY != 0) return;
        LinkedHashMap<Integer, Track> map = TRACKED.get(level.m_46472_());
        if (map == null || map.isEmpty()) return;
        int hops = SZConfig.huntersBallistaFireHops();
        int seconds = SZConfig.huntersBallistaFireSeconds();
        // Catches are gathered and tracked after the loop, since track changes the map being
        // iterated.
        List<LivingEntity> caught = new ArrayList<>();
        List<Track> caughtBy = new ArrayList<>();
        var it = map.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Entity mob = level.m_6815_(e.getKey());
            if (!(mob instanceof LivingEntity burning) || !burning.m_6084_()
                || !burning.m_6060_()) { it.remove(); continue; }
            Track track = e.getValue();
            // Mobs at the hop limit stay tracked while burning but pass fire on no further.
            if (track.hop() >= hops) continue; // rides out, spreads no further
            // Resolve the shooter once per victim, not once per neighbour.
            Entity shooter = track.shooter() == null ? null
                : level.m_8791_(track.shooter());
            for (LivingEntity other : level.m_6443_(LivingEntity.class,
                    burning.m_20191_().m_82400_(TOUCH),
                    o -> o != burning && !o.m_6060_()
                        && HunterRules.ballistaTarget(o, shooter))) {
                other.m_20254_(seconds);
                // Only a neighbour that actually caught fire carries the
                // chain on.
                if (other.m_6060_()) {
                    caught.add(other);
                    caughtBy.add(new Track(track.hop() + 1, track.shooter()));
                }
            }
        }
        for (int i = 0; i < caught.size(); i++) {
            track(caught.get(i), caughtBy.get(i).hop(), caughtBy.get(i).shooter());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Entity ids mean nothing after the server stops; clearing keeps a later world from
        // igniting by old ids.
        TRACKED.clear();
    }
}
