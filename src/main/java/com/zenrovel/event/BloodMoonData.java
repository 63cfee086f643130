package com.zenrovel.event;

import com.zenrovel.music.BloodMoonTunes;
import com.zenrovel.nest.learn.LessonBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld saved state for the Blood Moon.
 */
public class BloodMoonData extends SavedData {

    private static final String NAME = "zenrovel_bloodmoon";

    /** Recognized lava spots a player can hold at once (oldest drops when full). */
    public static final int SPOTS_PER_PLAYER = 4;

    /** Total recognized spots retained across all players. */
    public static final int MAX_SPOTS = 2048;

    /** Radius within which a player's spots count as one. */
    public static final double SPOT_MERGE = 32.0;

    /** Whether a moon is currently ongoing. */
    public boolean active;

    /** Overworld day of the active moon. */
    public long moonDay = -1L;

    /** Moons through the current cycle. */
    public int moons;

    /** Whether the current moon was forced. */
    public boolean forced;

    /** Number of waves spawned so far this night. */
    public int wave;

    /** Game time when the next horde wave lands. */
    public long nextWaveAt;

    /** Game time the current wave was spawned. */
    public long waveStart;

    /** Total mobs spawned in the current wave. */
    public int waveSize;

    /** Current position in the cyclic tune rotation; -1 until it first steps. */
    public int tuneTurn = -1;

    /**
     * Moon game-day players were warned about a blood moon.
     * Survives restarts so the warning fires once per blood night, not per reload.
     */
    public long warnedDay = -1L;

    /** All live horde mobs, tracked by UUID. */
    public final Set<UUID> mobs = new HashSet<>();

    /** Which player each horde mob belongs to. */
    public final Map<UUID, UUID> owners = new HashMap<>();

    /** Live horde mobs belonging to the current wave. */
    public final Set<UUID> waveMobs = new HashSet<>();

    /** Horde mobs acting as carriers. */
    public final Set<UUID> carriers = new HashSet<>();

    /** Number of the last horde wave. */
    public int lastWave;

    /** Mutants due to charge in. */
    public final Set<UUID> mutantsDue = new HashSet<>();
    /** Mutants that have already charged in. */
    public final Set<UUID> mutantsCame = new HashSet<>();

    /** Full waves spawned this moon. */
    public int waves;

    /** Whether the hordes are retreating. */
    public boolean retreat;

    /** Next time a trickle arrival is due. */
    public long nextTrickleAt;

    /** The players counted when the last wave was sized. */
    public final Set<UUID> lastWavePlayers = new HashSet<>();

    /** Overworld day last seen. */
    public long lastRealDay = -1L;

    /** Lava spots remembered for each player. */
    public final List<LavaSpot> lavaSpots = new ArrayList<>();

    /** Lava deaths counted per player. */
    public final Map<UUID, Integer> lavaDeaths = new HashMap<>();


    /** Learned lessons. */
    public LessonBook lessons = new LessonBook();

    /** A remembered lava location of one player. */
    public static final class LavaSpot {
        /** Learned from a probe. */
        public static final int PROBE = 0;
        /** Learned from lava deaths. */
        public static final int DEATHS = 1;

        /** Player the spot belongs to. */
        public final UUID player;
        public final int x;
        public final int z;
        /** Day it was last confirmed. */
        public long day;
        public int src;

        public LavaSpot(UUID player, int x, int z, long day, int src) {
            this.player = player;
            this.x = x;
            this.z = z;
            this.day = day;
            this.src = src;
        }

        /** Squared horizontal distance to a point, for the merge radius. */
        public double distanceSq(double px, double pz) {
            // Adding 0.5 measures from the block centre, so a point inside the same block has a
            // distance under 0.5.
            double dx = px - (x + 0.5);
            double dz = pz - (z + 0.5);
            return dx * dx + dz * dz;
        }
    }

    public static BloodMoonData get(ServerLevel overworld) {
        return overworld.m_8895_()
                .m_164861_(BloodMoonData::load, BloodMoonData::new, NAME);
    }

    /** Remember a spawned horde mob. */
    public void track(UUID mob, @Nullable UUID owner) {
        mobs.add(mob);
        // A mob with no owner is tracked but is never counted by countFor or carriersFor.
        if (owner != null) owners.put(mob, owner);
    }

    /** Forget a mob, returning whether it was being tracked. */
    public boolean forget(UUID mob) {
        owners.remove(mob);
        waveMobs.remove(mob);
        carriers.remove(mob);
        // The mob is cleared from every map even when it was not in mobs. The return value reports
        // only the mobs set.
        return mobs.remove(mob);
    }

    /** Drop all horde tracking. */
    public void forgetAll() {
        // Mutant sets, lastWavePlayers and lava data are deliberately left alone here.
        mobs.clear();
        owners.clear();
        waveMobs.clear();
        carriers.clear();
    }

    /** Live carriers a given player currently owns. */
    public int carriersFor(UUID player) {
        int n = 0;
        for (UUID c : carriers) {
            // A carrier counts only while it is still in mobs, so an id that was not forgotten
            // through forget does not inflate the count.
            if (mobs.contains(c) && player.equals(owners.get(c))) n++;
        }
        return n;
    }

    /**
     * Remember a lava spot for a player, merging it into the nearest of their
     * spots within the merge radius. Per-player and total counts are capped by
     * dropping the oldest spot.
     */
    public LavaSpot rememberLava(UUID player, int x, int z, long day, int src) {
        LavaSpot near = null;
        // Distances are compared squared, so the merge radius of 32 blocks becomes a limit of
        // 1024.0 and no square root is taken.
        double best = SPOT_MERGE * SPOT_MERGE;
        for (LavaSpot spot : this.lavaSpots) {
            // The new block's centre is used because distanceSq measures from the stored spot's
            // centre. For example, a spot at (0,0) and a new block at (3,4) are exactly 5 apart,
            // which is 25 squared.
            double d = spot.distanceSq(x + 0.5, z + 0.5);
            // Only this player's spots may absorb the new one, and a tie at equal distance goes to
            // the later spot in the list.
            if (spot.player.equals(player) && d <= best) {
                best = d;
                near = spot;
            }
        }
        if (near != null) {
            // A merge never moves a spot or makes it older. It keeps the later day and the higher
            // source, so a spot learned from deaths stays DEATHS after a later probe.
            near.day = Math.max(near.day, day);
            near.src = Math.max(near.src, src);
            return near;
        }
        LavaSpot spot = new LavaSpot(player, x, z, day, src);
        this.lavaSpots.add(spot);

        List<LavaSpot> own = spotsOf(player);
        // At most one spot is added per call, so one removal brings the player back to
        // SPOTS_PER_PLAYER.
        if (own.size() > SPOTS_PER_PLAYER) {
            // Both caps drop the spot with the smallest day, so a new spot can be evicted itself
            // when an older-dated one was just added. The eviction is decided by day, not by
            // insertion order.
            this.lavaSpots.remove(oldest(own));
        }
        // The total cap is checked after the per-player cap. It can drop another player's spot.
        if (this.lavaSpots.size() > MAX_SPOTS) {
            this.lavaSpots.remove(oldest(this.lavaSpots));
        }
        return spot;
    }

    /** Recognized spots this player currently holds, in storage order. */
    public List<LavaSpot> spotsOf(UUID player) {
        List<LavaSpot> own = new ArrayList<>(SPOTS_PER_PLAYER);
        for (LavaSpot spot : this.lavaSpots) {
            if (spot.player.equals(player)) own.add(spot);
        }
        return own;
    }

    /** Forget a player's probe-learned spots near a point; true when any were removed. */
    public boolean forgetProbed(UUID player, double x, double z) {
        // Only PROBE spots are removed here, so spots learned from deaths survive. The point is
        // compared as given, with no half-block offset.
        return this.lavaSpots.removeIf(spot -> spot.player.equals(player)
                && spot.src == LavaSpot.PROBE && spot.distanceSq(x, z) <= SPOT_MERGE * SPOT_MERGE);
    }

    /** Drop spots not seen for {@code nights} days; true when the map changed. */
    public boolean pruneLava(long today, int nights) {
        // A spot is kept while its day is at least today minus nights. For example, with today 10
        // and nights 3, a spot from day 7 stays and one from day 6 goes.
        return this.lavaSpots.removeIf(spot -> spot.day < today - nights);
    }

    private static LavaSpot oldest(List<LavaSpot> spots) {
        // This throws on an empty list. Both callers pass lists that already hold the spot just
        // added.
        LavaSpot oldest = spots.get(0);
        for (LavaSpot spot : spots) {
            if (spot.day < oldest.day) oldest = spot;
        }
        return oldest;
    }

    /** Horde mobs currently credited to a player. */
    public int countFor(UUID player) {
        int n = 0;
        for (UUID owner : owners.values()) {
            if (owner.equals(player)) n++;
        }
        return n;
    }

    /**
     * Advance the tune rotation one turn. Starts from wherever day-order had
     * been, then walks the list cyclically, so each call takes the next in line.
     */
    public void nextTune(long day, int firstDay, int intervalNights) {
        int n = BloodMoonTunes.ROTATION.length;
        // Once the rotation has started it simply steps forward, wrapping at the rotation length.
        if (this.tuneTurn >= 0) {
            this.tuneTurn = (this.tuneTurn + 1) % n;
        } else if (this.moonDay >= 0) {
            this.tuneTurn = (BloodMoonTunes.turn(this.moonDay, firstDay, intervalNights) + 1) % n;
        } else {
            // With no moon day recorded, it starts at the turn for the given day itself.
            this.tuneTurn = BloodMoonTunes.turn(day, firstDay, intervalNights);
        }
        // This marks the data dirty so the new turn is saved.
        this.m_77762_();
    }

    /** The tune for the current moon, honouring the rotation once it has run. */
    public int tune(int firstDay, int intervalNights) {
        // Until nextTune has run, the tune follows the day order from moonDay.
        return this.tuneTurn >= 0
                ? BloodMoonTunes.byTurn(this.tuneTurn)
                : BloodMoonTunes.forMoon(this.moonDay, firstDay, intervalNights);
    }

    /** The ordinal of the current moon. */
    public int moonNumber() {
        // A forced moon counts one ahead of the completed moons.
        return moons + (forced ? 1 : 0);
    }

    private static BloodMoonData load(CompoundTag tag) {
        BloodMoonData data = new BloodMoonData();
        data.active = tag.m_128471_("Active");
        data.moonDay = tag.m_128454_("MoonDay");
        data.moons = tag.m_128451_("Moons");
        data.forced = tag.m_128471_("Forced");
        data.wave = tag.m_128451_("Wave");
        data.nextWaveAt = tag.m_128454_("NextWaveAt");
        data.waveStart = tag.m_128454_("WaveStart");
        data.waveSize = tag.m_128451_("WaveSize");
        // WarnedDay is read only when the key is present. An absent tag defaults to -1 rather than
        // 0, so day 0 is not treated as already warned.
        data.warnedDay = tag.m_128441_("WarnedDay") ? tag.m_128454_("WarnedDay") : -1L;
        data.tuneTurn = tag.m_128441_("TuneTurn")
                ? Math.floorMod(tag.m_128451_("TuneTurn"), BloodMoonTunes.ROTATION.length) : -1;

        loadUUIDs(tag.m_128437_("Mobs", Tag.TAG_INT_ARRAY), data.mobs);
        loadUUIDs(tag.m_128437_("WaveMobs", Tag.TAG_INT_ARRAY), data.waveMobs);
        for (Tag entry : tag.m_128437_("Owners", Tag.TAG_COMPOUND)) {
            CompoundTag pair = (CompoundTag) entry;
            if (pair.m_128403_("Mob") && pair.m_128403_("Player")
                    && data.mobs.contains(pair.m_128342_("Mob"))) {
                data.owners.put(pair.m_128342_("Mob"), pair.m_128342_("Player"));
            }
        }
        loadUUIDs(tag.m_128437_("Carriers", Tag.TAG_INT_ARRAY), data.carriers);
        // Carriers are likewise limited to tracked mobs.
        data.carriers.retainAll(data.mobs);

        data.lastWave = tag.m_128451_("LastWave");
        loadUUIDs(tag.m_128437_("MutantsDue", Tag.TAG_INT_ARRAY), data.mutantsDue);
        loadUUIDs(tag.m_128437_("MutantsCame", Tag.TAG_INT_ARRAY), data.mutantsCame);
        data.waves = tag.m_128451_("Waves");
        data.retreat = tag.m_128471_("Retreat");
        data.nextTrickleAt = tag.m_128454_("NextTrickle");
        loadUUIDs(tag.m_128437_("LastWavePlayers", Tag.TAG_INT_ARRAY), data.lastWavePlayers);
        // Older saves without LastRealDay fall back to the moon day.
        data.lastRealDay = tag.m_128441_("LastRealDay") ? tag.m_128454_("LastRealDay") : data.moonDay;

        for (Tag entry : tag.m_128437_("LavaDeaths", Tag.TAG_COMPOUND)) {
            CompoundTag death = (CompoundTag) entry;
            // Entries with a missing player or a count of zero or less are skipped.
            if (death.m_128403_("P") && death.m_128451_("N") > 0) {
                data.lavaDeaths.put(death.m_128342_("P"), death.m_128451_("N"));
            }
        }
        for (Tag entry : tag.m_128437_("LavaSpots", Tag.TAG_COMPOUND)) {
            CompoundTag spot = (CompoundTag) entry;
            // Loading stops accepting spots at MAX_SPOTS, keeping the earliest stored ones.
            if (spot.m_128403_("P") && data.lavaSpots.size() < MAX_SPOTS) {
                data.lavaSpots.add(new LavaSpot(spot.m_128342_("P"),
                        spot.m_128451_("X"), spot.m_128451_("Z"),
                        spot.m_128454_("Day"), spot.m_128451_("Src")));
            }
        }

        data.lessons = LessonBook.load(tag.m_128469_("Learned"));
        return data;
    }


    public static BloodMoonData read(CompoundTag tag) {
        return load(tag);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("Active", this.active);
        tag.m_128356_("MoonDay", this.moonDay);
        tag.m_128405_("Moons", this.moons);
        tag.m_128379_("Forced", this.forced);
        tag.m_128405_("Wave", this.wave);
        tag.m_128356_("NextWaveAt", this.nextWaveAt);
        tag.m_128356_("WaveStart", this.waveStart);
        tag.m_128405_("WaveSize", this.waveSize);
        tag.m_128356_("WarnedDay", this.warnedDay);
        // TuneTurn is written only once the rotation has started, so that load restores -1 through
        // the missing key.
        if (this.tuneTurn >= 0) tag.m_128405_("TuneTurn", this.tuneTurn);
        tag.m_128365_("Mobs", saveUUIDs(this.mobs));
        tag.m_128365_("WaveMobs", saveUUIDs(this.waveMobs));
        ListTag pairs = new ListTag();
        for (Map.Entry<UUID, UUID> e : this.owners.entrySet()) {
            CompoundTag pair = new CompoundTag();
            pair.m_128362_("Mob", e.getKey());
            pair.m_128362_("Player", e.getValue());
            pairs.add(pair);
        }
        tag.m_128365_("Owners", pairs);
        // These empty sets are omitted. A missing list tag loads back as an empty set.
        if (!this.carriers.isEmpty()) tag.m_128365_("Carriers", saveUUIDs(this.carriers));

        tag.m_128405_("LastWave", this.lastWave);
        if (!this.mutantsDue.isEmpty()) tag.m_128365_("MutantsDue", saveUUIDs(this.mutantsDue));
        if (!this.mutantsCame.isEmpty()) tag.m_128365_("MutantsCame", saveUUIDs(this.mutantsCame));
        tag.m_128405_("Waves", this.waves);
        tag.m_128379_("Retreat", this.retreat);
        tag.m_128356_("NextTrickle", this.nextTrickleAt);
        tag.m_128365_("LastWavePlayers", saveUUIDs(this.lastWavePlayers));
        tag.m_128356_("LastRealDay", this.lastRealDay);
        if (!this.lavaDeaths.isEmpty()) {
            ListTag deaths = new ListTag();
            for (Map.Entry<UUID, Integer> e : this.lavaDeaths.entrySet()) {
                CompoundTag death = new CompoundTag();
                death.m_128362_("P", e.getKey());
                death.m_128405_("N", e.getValue());
                deaths.add(death);
            }
            tag.m_128365_("LavaDeaths", deaths);
        }
        if (!this.lavaSpots.isEmpty()) {
            ListTag spots = new ListTag();
            for (LavaSpot spot : this.lavaSpots) {
                CompoundTag one = new CompoundTag();
                one.m_128362_("P", spot.player);
                one.m_128405_("X", spot.x);
                one.m_128405_("Z", spot.z);
                one.m_128356_("Day", spot.day);
                one.m_128405_("Src", spot.src);
                spots.add(one);
            }
            tag.m_128365_("LavaSpots", spots);
        }
        if (!this.lessons.isEmpty()) tag.m_128365_("Learned", this.lessons.save());
        return tag;
    }

    private static void loadUUIDs(ListTag list, Set<UUID> into) {
        for (Tag t : list) into.add(NbtUtils.m_129233_(t));
    }

    private static ListTag saveUUIDs(Set<UUID> uuids) {
        ListTag list = new ListTag();
        for (UUID u : uuids) list.add(NbtUtils.m_129226_(u));
        return list;
    }
}
