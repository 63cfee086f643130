package com.zenrovel.nest;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidPlanner;
import com.zenrovel.nest.secret.TrapControl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Learned home map. Players' overworld positions are sampled periodically into clusters weighted
 * by dwell time. A cluster counts as a home base once its weight crosses a threshold (or, with raid
 * scouting, a smaller weight together with a good census score); clusters a sample doesn't join
 * slowly decay. Overworld respawn points are recorded too and always count as bases. Per player
 * the map stays bounded (the lightest cluster goes) and players unseen for too long age out.
 *
 * <p>Not sampled: players outside the overworld, creative-flying players and players gliding with
 * elytra.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class HomeRegistry {
    /** One sample pass every this many ticks (60 seconds). */
    public static final int SAMPLE_EVERY = 20 * 60;
    /** Respawn capture and pruning cadence in ticks (5 minutes). */
    public static final int RESPAWN_EVERY = 20 * 300;

    /** A sample joins the nearest cluster within this many blocks, else founds a new one. */
    public static final double CLUSTER_RADIUS = 48;
    /** Weight at which a cluster counts as a home base. */
    public static final double HOME_WEIGHT = 30;
    /** Per-sample decay of clusters a sample didn't join: relocation shifts the weighting. */
    public static final double DECAY = 0.999;
    /**
     * Cluster weight cap. It equals RESPAWN_WEIGHT, so a cluster can tie a respawn point but never
     * exceed it.
     */
    public static final double MAX_WEIGHT = 1000;
    /**
     * Clusters kept per player; a new cluster evicts the lightest. Must stay at least 1 for that
     * eviction.
     */
    public static final int MAX_CLUSTERS = 6;
    /** Players tracked at most; beyond this the least recently seen one is evicted. */
    public static final int MAX_PLAYERS = 512;
    /** In-game days unseen before a player's map ages out. */
    public static final int FORGET_DAYS = 30;

    /** Horizontal distance within which a player counts as at one of their bases. */
    public static final double HOME_RANGE = 64;
    /**
     * Lower weight at which a cluster with a good census score counts as home under raid scouting.
     */
    public static final double BLOCK_HOME_WEIGHT = 10;
    /**
     * Census score a cluster needs to count as home at BLOCK_HOME_WEIGHT.
     */
    public static final int HOME_SCORE = 8;

    /** Horizontal range within which a base makes its player an owner of a position. */
    public static final double OWNER_RANGE = 64;
    /**
     * Cap on the owners returned by ownersOf.
     */
    public static final int MAX_OWNERS = 4;
    /** Owner weight given to a respawn point: the most a cluster can ever reach. */
    public static final double RESPAWN_WEIGHT = 1000;
    /** House radius of a cluster whose extent hasn't been measured yet. */
    public static final int HOME_EXTENT = 24;
    /** House radius of a respawn point with no home cluster around it. */
    public static final int RESPAWN_EXTENT = 16;

    /** Sentinel for an unknown height. */
    public static final int NO_Y = Integer.MIN_VALUE;
    /** Observed-Y blend: census heights within this of the cluster's height are the same level. */
    public static final int SAME_LEVEL = 24;

    /** Inhabited time (ticks) above which a chunk counts as lived in. */
    public static final long LIVED_IN_TICKS = 72_000L;
    private static final Set<String> CLUSTER_KEYS =
            Set.of("X", "Z", "W", "Y", "S", "SD", "E", "SY");
    private static final Set<String> PLAYER_KEYS =
            Set.of("U", "Respawn", "Seen", "Clusters");

    public static final class Cluster {
        public double x;
        public double z;
        public double weight;
        /** Y level (feet), smoothed toward census readings. */
        public int y = NO_Y;
        /** Base-worth score from the last accepted census. */
        public int score;
        /** Day of the last score measurement, -1 if never scored. */
        public long scoreDay = -1;
        /** Floor (feet Y) the score measurement was taken at, NO_Y if never scored. */
        public int scoreY = NO_Y;
        /** Measured house radius from the same measurement; 0 while unknown. */
        public int extent;
        /** Unrecognized keys, kept so that saving doesn't drop them. */
        private CompoundTag unknown = new CompoundTag();

        Cluster(double x, double z, double weight) {
            this.x = x;
            this.z = z;
            this.weight = weight;
        }

        public boolean isHome() {
            // Without raid scouting, only the weight threshold counts. With it, BLOCK_HOME_WEIGHT
            // plus a HOME_SCORE census is enough.
            return weight >= HOME_WEIGHT || SZConfig.raidScouting()
                    && weight >= BLOCK_HOME_WEIGHT && score >= HOME_SCORE;
        }

        public BlockPos pos() {
            // With no known height, or with raid scouting off, the base is placed at Y 64.
            return BlockPos.m_274561_(x, y != NO_Y && SZConfig.raidScouting() ? y : 64, z);
        }
    }

    public static final class Entry {
        public @Nullable BlockPos respawn;
        public long seen;
        public final List<Cluster> clusters = new ArrayList<>();
        private CompoundTag unknown = new CompoundTag();
    }

    private final LinkedHashMap<UUID, Entry> players = new LinkedHashMap<>();

    public Map<UUID, Entry> players() {
        return players;
    }

    public @Nullable Entry get(UUID id) {
        return players.get(id);
    }

    private Entry entry(UUID id, long day) {
        Entry entry = players.computeIfAbsent(id, k -> new Entry());
        // The seen day only moves forward, so an older day never makes a player look staler.
        entry.seen = Math.max(entry.seen, day);
        // Eviction runs after the current player is inserted and skips that player, so the
        // caller's entry is never the one removed.
        if (players.size() > MAX_PLAYERS) {
            UUID oldest = null;
            long oldestDay = Long.MAX_VALUE;
            for (var e : players.entrySet()) {
                // The strict comparison makes the first least-recently-seen player in insertion
                // order the one evicted.
                if (!e.getKey().equals(id) && e.getValue().seen < oldestDay) {
                    oldest = e.getKey();
                    oldestDay = e.getValue().seen;
                }
            }
            players.remove(oldest);
        }
        return entry;
    }

    /** Records a player's overworld respawn point; null clears it. */
    public void respawn(UUID id, @Nullable BlockPos pos, long day) {
        entry(id, day).respawn = pos != null ? pos.m_7949_() : null;
    }

    /** Keeps a player from aging out of the registry. */
    public void seen(UUID id, long day) {
        entry(id, day);
    }

    public void sample(UUID id, double x, double z, long day) {
        Entry entry = entry(id, day);
        Cluster nearest = null;
        double best = CLUSTER_RADIUS * CLUSTER_RADIUS;
        for (Cluster c : entry.clusters) {
            double d = (c.x - x) * (c.x - x) + (c.z - z) * (c.z - z);
            // Ties pick the later cluster in list order; a distance of exactly CLUSTER_RADIUS
            // still joins.
            if (d <= best) {
                best = d;
                nearest = c;
            }
        }
        // Every cluster except the joined one decays. With no join, all existing clusters decay
        // before the new one is added.
        for (Cluster c : entry.clusters) {
            if (c != nearest) {
                c.weight *= DECAY;
            }
        }
        if (nearest != null) {
            double w = nearest.weight + 1;
            // Running mean: with weight w before the sample, the centre moves 1/(w+1) of the way.
            // At weight 9, a sample 10 blocks off shifts it 1 block.
            nearest.x += (x - nearest.x) / w;
            nearest.z += (z - nearest.z) / w;
            // The centre update uses the uncapped weight, so a capped cluster keeps shifting by
            // about 1/1001 per sample.
            nearest.weight = Math.min(MAX_WEIGHT, w);
            return;
        }
        if (entry.clusters.size() >= MAX_CLUSTERS) {
            // The lightest cluster is evicted so a new sample can found its own cluster; ties keep
            // the first in list order.
            Cluster lightest = entry.clusters.get(0); // MAX_CLUSTERS >= 1, so the list is non-empty
            for (Cluster c : entry.clusters) {
                if (c.weight < lightest.weight) {
                    lightest = c;
                }
            }
            entry.clusters.remove(lightest);
        }
        entry.clusters.add(new Cluster(x, z, 1));
    }

    /** Every known base across all players (respawn points and settled clusters). */
    public List<BlockPos> bases() {
        List<BlockPos> list = new ArrayList<>();
        for (Entry entry : players.values()) {
            addBases(entry, list);
        }
        return list;
    }

    public List<BlockPos> basesOf(UUID id) {
        List<BlockPos> list = new ArrayList<>();
        Entry entry = players.get(id);
        if (entry != null) {
            addBases(entry, list);
        }
        return list;
    }

    private static void addBases(Entry entry, List<BlockPos> list) {
        if (entry.respawn != null) {
            list.add(entry.respawn);
        }
        for (Cluster c : entry.clusters) {
            if (c.isHome()) {
                list.add(c.pos());
            }
        }
    }

    /**
     * Applies a census reading to the player's cluster nearest to (x, z). A lived-in reading
     * replaces the stored score when there is none yet, when it was taken on the same level, or
     * when it is better; a score measured inside another player's house counts as zero. The
     * cluster's height is then adopted or blended toward feetY.
     *
     * @param feetY the player's feet Y
     * @return the updated cluster, or null when the player has no cluster within range
     */
    public @Nullable Cluster census(UUID id, double x, double z, int feetY, boolean livedIn, int score,
            int extent, long day) {
        Entry entry = players.get(id);
        Cluster nearest = entry != null ? nearest(entry, x, z) : null;
        if (nearest == null) {
            return null;
        }
        boolean scored = false;
        if (livedIn) {
            // Scoring a spot inside another player's house as zero keeps a visitor from inheriting
            // that house's worth.
            int own = inAnothersHouse(id, nearest.x, nearest.z) ? 0 : score;
            // A lived-in reading replaces the score when none has been stored yet, when it was
            // measured within SAME_LEVEL of the stored floor (even if lower), or when it beats the
            // stored score.
            if (nearest.scoreY == NO_Y || Math.abs(feetY - nearest.scoreY) <= SAME_LEVEL || own > nearest.score) {
                nearest.score = own;
                nearest.extent = extent;
                nearest.scoreDay = day;
                nearest.scoreY = feetY;
                scored = true;
            }
        }
        // A far height jump is adopted only together with a fresh score; near readings blend in.
        int dy = nearest.y == NO_Y ? 0 : feetY - nearest.y;
        // The first reading is adopted outright. A far jump is adopted only when this same call
        // refreshed the score.
        if (nearest.y == NO_Y || (scored && Math.abs(dy) > SAME_LEVEL)) {
            nearest.y = feetY;          // first reading, or a floor we now trust enough to adopt
        } else if (Math.abs(dy) <= SAME_LEVEL) {
            // Integer division truncates toward zero, so a gap of 3 or less never moves y. A gap
            // of 20 moves it 5.
            nearest.y += dy / 4;        // blend: a climb/descent shifts the reading, a tower cannot
        }
        // else: a far jump without a fresh score is ignored
        entry.seen = Math.max(entry.seen, day);
        return nearest;
    }

    /**
     * Whether a position lies within another player's house (respawn point or settled cluster),
     * with an 8-block margin. Scores measured there count as zero.
     */
    private boolean inAnothersHouse(UUID id, double x, double z) {
        int forced = SZConfig.testRaidHouseExtent;
        for (var e : players.entrySet()) {
            if (e.getKey().equals(id)) {
                continue;
            }
            Entry other = e.getValue();
            if (other.respawn != null) {
                // A non-negative test extent overrides the measured radius. The 8-block margin is
                // then added on top of either.
                double r = (forced >= 0 ? forced : respawnExtent(other)) + 8.0;
                if (horizontalSq(x, z, other.respawn) <= r * r) {
                    return true;
                }
            }
            for (Cluster c : other.clusters) {
                double r = (forced >= 0 ? forced : houseExtent(c)) + 8.0;
                // Only clusters at HOME_WEIGHT count here; score-only homes from raid scouting do
                // not block scoring.
                if (c.weight >= HomeRegistry.HOME_WEIGHT
                        && (c.x - x) * (c.x - x) + (c.z - z) * (c.z - z) <= r * r) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The cluster closest to a position — the same association the sampler uses. */
    public static @Nullable Cluster nearest(Entry entry, double x, double z) {
        Cluster nearest = null;
        double best = CLUSTER_RADIUS * CLUSTER_RADIUS;
        for (Cluster c : entry.clusters) {
            double d = (c.x - x) * (c.x - x) + (c.z - z) * (c.z - z);
            if (d <= best) {
                best = d;
                nearest = c;
            }
        }
        return nearest;
    }

    /** Up to [MAX_OWNERS] players with a base within [OWNER_RANGE] of pos, strongest first. */
    public List<UUID> ownersOf(BlockPos pos) {
        List<Map.Entry<UUID, Double>> found = new ArrayList<>(2);
        double r2 = OWNER_RANGE * OWNER_RANGE;
        for (Map.Entry<UUID, Entry> e : players.entrySet()) {
            Entry entry = e.getValue();
            double weight = 0;
            // The respawn's block centre is compared against pos's block centre.
            if (entry.respawn != null && horizontalSq(entry.respawn.m_123341_() + 0.5,
                    entry.respawn.m_123343_() + 0.5, pos) <= r2) {
                // A respawn point outweighs any cluster, since cluster weight is capped at
                // MAX_WEIGHT.
                weight = RESPAWN_WEIGHT;
            }
            for (Cluster c : entry.clusters) {
                if (horizontalSq(c.x, c.z, pos) <= r2 && c.isHome()) {
                    weight = Math.max(weight, c.weight);
                }
            }
            // Players whose nearby bases are not homes have weight 0 and are left out.
            if (weight > 0) {
                found.add(Map.entry(e.getKey(), weight));
            }
        }
        // Heaviest first; equal weights fall back to UUID order, so the result is deterministic.
        found.sort(Comparator.comparingDouble(Map.Entry<UUID, Double>::getValue).reversed()
                .thenComparing(Map.Entry::getKey));
        List<UUID> owners = new ArrayList<>(Math.min(MAX_OWNERS, found.size()));
        for (int i = 0; i < found.size() && i < MAX_OWNERS; i++) {
            owners.add(found.get(i).getKey());
        }
        return owners;
    }

    /**
     * Collects every house within radius of pos horizontally: settled clusters and respawn points.
     */
    public void housesNear(BlockPos pos, double radius, List<RaidPlanner.House> out) {
        double r2 = radius * radius;
        int forced = SZConfig.testRaidHouseExtent;
        for (var e : players.entrySet()) {
            Entry entry = e.getValue();
            for (Cluster c : entry.clusters) {
                if (horizontalSq(c.x, c.z, pos) <= r2 && c.isHome()) {
                    out.add(new RaidPlanner.House(e.getKey(), c.pos(),
                            forced >= 0 ? forced : houseExtent(c)));
                }
            }
            // A respawn point takes the radius of the home cluster around it, if there is one.
            BlockPos s = entry.respawn;
            // The respawn point is added even when a home cluster around it was already added, so
            // one house can appear twice.
            if (s != null && horizontalSq(s.m_123341_() + 0.5, s.m_123343_() + 0.5, pos) <= r2) {
                out.add(new RaidPlanner.House(e.getKey(), s, forced >= 0 ? forced : respawnExtent(entry)));
            }
        }
    }

    /** A cluster's measured house radius, defaulting to [HOME_EXTENT] until first scored. */
    private static int houseExtent(Cluster c) {
        return c.extent > 0 ? c.extent : HOME_EXTENT;
    }

    /**
     * The house radius of the home cluster containing the respawn point (matched within its own
     * extent), else [RESPAWN_EXTENT].
     */
    private static int respawnExtent(Entry entry) {
        for (Cluster c : entry.clusters) {
            int own = houseExtent(c);
            // A respawn point is matched against a home cluster using that cluster's own radius,
            // not OWNER_RANGE.
            if (c.isHome() && horizontalSq(c.x, c.z, entry.respawn) <= (double) own * own) {
                return own;
            }
        }
        return RESPAWN_EXTENT;
    }

    /**
     * Whether a player in the overworld stands within [HOME_RANGE] horizontally of one of their
     * own bases.
     */
    public boolean isHome(ServerLevel level, UUID id) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        Player player = overworld.m_46003_(id);
        if (!(player instanceof ServerPlayer sp && NestManager.isRealPlayer(sp))) {
            return false; // absent or not a real player
        }
        for (BlockPos base : basesOf(id)) {
            if (horizontalSq(player.m_20185_(), player.m_20189_(), base) <= HOME_RANGE * HOME_RANGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest home of one player within [HOME_RANGE] of the probe site (settled clusters first,
     * then the respawn point), or `null` if none qualifies.
     */
    public @Nullable RaidPlanner.House probeHome(UUID id, double x, double z, int feetY) {
        Entry entry = players.get(id);
        if (entry == null) {
            return null;
        }
        int forced = SZConfig.testRaidHouseExtent;
        Cluster home = null;
        double best = HOME_RANGE * HOME_RANGE;
        for (Cluster c : entry.clusters) {
            double d = (c.x - x) * (c.x - x) + (c.z - z) * (c.z - z);
            // Only home clusters are candidates. A closer non-home cluster never shadows a farther
            // home one.
            if (d <= best && c.isHome()) {
                best = d;
                home = c;
            }
        }
        if (home != null) {
            return new RaidPlanner.House(id,
                    BlockPos.m_274561_(home.x,
                            home.y != NO_Y ? home.y : feetY, home.z),
                    forced >= 0 ? forced : houseExtent(home));
        }
        if (entry.respawn != null
                && horizontalSq(x, z, entry.respawn) <= HOME_RANGE * HOME_RANGE) {
            return new RaidPlanner.House(id, entry.respawn,
                    forced >= 0 ? forced : RESPAWN_EXTENT);
        }
        return null;
    }

    /**
     * Whether the chunk at pos has been inhabited longer than [LIVED_IN_TICKS]; chunks that aren't
     * loaded count as lived in. {@code SZConfig.testLivedIn} overrides for tests.
     */
    public static boolean livedIn(ServerLevel level, BlockPos pos) {
        if (SZConfig.testLivedIn != null) {
            return SZConfig.testLivedIn;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // An unloaded chunk counts as lived in, so there is no need to load it.
        return chunk == null || chunk.m_6319_() > LIVED_IN_TICKS;
    }

    /** Drop players unseen for [FORGET_DAYS] days. Returns whether anything was removed. */
    public boolean prune(long day) {
        boolean changed = false;
        Iterator<Entry> it = players.values().iterator();
        while (it.hasNext()) {
            // A gap of exactly FORGET_DAYS still keeps the player; FORGET_DAYS + 1 drops them.
            if (day - it.next().seen > FORGET_DAYS) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /** Forget everything. */
    public void clear() {
        players.clear();
    }

    public static double horizontalSq(double x, double z, BlockPos pos) {
        double dx = x - (pos.m_123341_() + 0.5);
        double dz = z - (pos.m_123343_() + 0.5);
        return dx * dx + dz * dz;
    }

    public static HomeRegistry load(CompoundTag tag) {
        HomeRegistry registry = new HomeRegistry();
        for (Tag t : tag.m_128437_("Players", 10)) {
            CompoundTag p = (CompoundTag) t;
            if (!p.m_128403_("U")) continue; // records without a player id are skipped
            Entry entry = new Entry();
            entry.respawn = p.m_128441_("Respawn") ? BlockPos.m_122022_(p.m_128454_("Respawn")) : null;
            entry.seen = p.m_128454_("Seen");
            for (Tag c : p.m_128437_("Clusters", 10)) {
                CompoundTag cluster = (CompoundTag) c;
                double w = cluster.m_128459_("W");
                // Non-finite or non-positive weights are dropped, and only the first MAX_CLUSTERS
                // valid clusters are kept.
                if (!Double.isFinite(w) || w <= 0 || entry.clusters.size() >= MAX_CLUSTERS) continue;
                Cluster loaded = new Cluster(cluster.m_128459_("X"), cluster.m_128459_("Z"), Math.min(MAX_WEIGHT, w));
                loaded.y = cluster.m_128441_("Y") ? cluster.m_128451_("Y") : NO_Y;
                loaded.score = cluster.m_128451_("S"); // a missing score reads as 0
                loaded.scoreDay = cluster.m_128441_("SD") ? cluster.m_128454_("SD") : -1;
                loaded.scoreY = cluster.m_128441_("SY") ? cluster.m_128451_("SY") : NO_Y;
                loaded.extent = cluster.m_128451_("E"); // 0 -> default extent
                loaded.unknown = NestNbt.unknown(cluster, CLUSTER_KEYS);
                entry.clusters.add(loaded);
            }
            entry.unknown = NestNbt.unknown(p, PLAYER_KEYS);
            // Records beyond MAX_PLAYERS are dropped in list order, not by seen day. A repeated
            // UUID replaces the earlier record.
            if (registry.players.size() < MAX_PLAYERS) {
                registry.players.put(p.m_128342_("U"), entry);
            }
        }
        return registry;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (var e : players.entrySet()) {
            // Unknown keys are written first, so the known fields written after them take
            // precedence.
            CompoundTag p = NestNbt.withUnknown(e.getValue().unknown);
            p.m_128362_("U", e.getKey());
            if (e.getValue().respawn != null) {
                p.m_128356_("Respawn", e.getValue().respawn.m_121878_());
            }
            p.m_128356_("Seen", e.getValue().seen);
            ListTag clusters = new ListTag();
            for (Cluster c : e.getValue().clusters) {
                CompoundTag cluster = NestNbt.withUnknown(c.unknown);
                cluster.m_128347_("X", c.x);
                cluster.m_128347_("Z", c.z);
                cluster.m_128347_("W", c.weight);
                if (c.y != NO_Y) cluster.m_128405_("Y", c.y);
                // score data is only written once the cluster has been scored
                if (c.scoreDay >= 0) {
                    cluster.m_128405_("S", c.score);
                    cluster.m_128356_("SD", c.scoreDay);
                    cluster.m_128405_("E", c.extent);
                    if (c.scoreY != NO_Y) cluster.m_128405_("SY", c.scoreY);
                }
                clusters.add(cluster);
            }
            p.m_128365_("Clusters", clusters);
            list.add(p);
        }
        tag.m_128365_("Players", list);
        return tag;
    }

    private static long day(ServerLevel level) {
        return ModDays.day(level);
    }

    /** A player's respawn point if it lies in the overworld, else null. */
    private static @Nullable BlockPos overworldRespawn(ServerPlayer player) {
        return player.m_8963_() == Level.f_46428_ ? player.m_8961_() : null;
    }

    /** Records the player's current overworld respawn point and marks them seen. */
    public static void record(ServerPlayer player) {
        if (!SZConfig.NEST_ENABLED.get() || !NestManager.isRealPlayer(player)) {
            return;
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        NestWorldData data = NestManager.data(overworld);
        data.homes.respawn(player.m_20148_(), overworldRespawn(player), day(overworld));
        data.m_77762_();
    }

    /** Periodic position sampling, respawn capture and pruning in the overworld. */
    public static void tick(ServerLevel overworld, long t) {
        // Sampling and respawn capture run on separate cadences. Because RESPAWN_EVERY is a
        // multiple of SAMPLE_EVERY, a respawn tick is always a sample tick too.
        boolean sample = t % SAMPLE_EVERY == 0;
        boolean respawns = t % RESPAWN_EVERY == 0;
        if (!sample && !respawns) {
            return;
        }
        NestWorldData data = NestManager.data(overworld);
        long day = day(overworld);
        if (sample) {
            for (ServerPlayer player : overworld.m_6907_()) {
                // Creative flight and elytra gliding are skipped so that travel paths don't found
                // clusters.
                if (!NestManager.isRealPlayer(player) || player.m_150110_().f_35935_ || player.m_21255_()) {
                    continue;
                }
                data.homes.sample(player.m_20148_(), player.m_20185_(), player.m_20189_(), day);
                data.m_77762_();
            }
        }
        if (respawns) {
            // Respawn capture covers every online player, whichever dimension they are in.
            for (ServerPlayer player : overworld.m_7654_().m_6846_().m_11314_()) {
                if (!NestManager.isRealPlayer(player)) {
                    continue;
                }
                data.homes.respawn(player.m_20148_(), overworldRespawn(player), day);
            }
            // Pruning runs after respawn capture has refreshed the seen day of online players, so
            // they can't be pruned here.
            data.homes.prune(day);
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            record(player);
            RaidDirector.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            record(player);
            RaidDirector.onLogout(player);
            TrapControl.onLogout(player);
        }
    }

    /** Bed or anchor use moves the respawn point — capture it at once. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SZConfig.NEST_ENABLED.get() || !NestManager.isRealPlayer(player)) {
            return;
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        NestWorldData data = NestManager.data(overworld);
        // A spawn set in another dimension clears the overworld respawn.
        BlockPos pos = event.getSpawnLevel() == Level.f_46428_ ? event.getNewSpawn() : null;
        data.homes.respawn(player.m_20148_(), pos, day(overworld));
        data.m_77762_();
    }
}
