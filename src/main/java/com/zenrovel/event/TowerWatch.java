package com.zenrovel.event;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.CrowEntity;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.DiveTurns;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches who is standing higher than the zombies can reach.
 *
 * <p>Two readings.
 *
 * <p><em>Out of reach</em>: he has been up high, under open sky, with a horde
 * after him and nothing reaching him, for long enough.
 *
 * <p><em>Hunted</em>: out of reach, or up high with a horde after him at the
 * last check.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class TowerWatch {

    /** Ticks between two checks of one player. */
    public static final int EVERY = 20;

    /** How near a zombie has to be to reach him. */
    public static final double REACH = 2.5;

    /** Horizontal radius in which a zombie at least halfway up counts as climbing to him. */
    public static final double CLIMB_R = 4.0;

    /**
     * Blocks placed within this horizontal radius of a player count as
     * reaching him for {@link #BUILT_HOLD} ticks.
     */
    public static final double BUILT_R = 6.0;
    public static final int BUILT_HOLD = 100;

    /** Hunting zombies needed to hold a player up high. */
    public static final int HORDE = 2;

    /** How far around him hunting zombies are counted. */
    public static final double HORDE_R = 32.0;

    /** How fresh a PLAYER sighting must be to count: a body that looked seconds
     *  ago is a reason to watch, one that looked a minute ago is not. */
    public static final int SEEN_TICKS = 200;
    public static final double SEEN_R = 6.0;

    /** Eight compass points about six blocks out: chunk reads, no spiral. */
    private static final int[][] RING = {{0, -6}, {4, -4}, {6, 0}, {4, 4}, {0, 6}, {-4, 4}, {-6, 0}, {-4, -4}};

    /** Distance of the ring around him that measures the ground. */
    public static final int GROUND_RING = 6;

    /** Which of the sorted ring heights is the ground: the third lowest, so a
     *  single low column does not decide it. */
    public static final int RING_RANK = 2;

    /** Loaded ring columns needed for a reading. */
    public static final int RING_MIN = 6;

    /**
     * How far along each of the eight directions to look for a drop: an open
     * cell over another open cell.
     */
    public static final int EDGE_SCAN = 4;

    /** How long a sighting is reused. */
    public static final int EDGE_TICKS = 40;
    private static final int[][] DIRS = {
            {0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}
    };

    /** Ticks a nearby placed block keeps reaching him. */
    public static final int KEEP = 100;

    /** Dusk (13000) to dawn (23000): when crows may dive. */
    public static final long NIGHT_FROM = 13000L;
    public static final long NIGHT_TO = 23000L;

    /**
     * Per-player standing: when he went out of reach, and when he was last
     * reached.
     */
    public static final class State {
        /** When the current stretch up high began, or -1 when not held. */
        long highSince = -1L;
        /** The last tick he was held up high. */
        long lastHigh = -1L;
        /** Last time a zombie or a placed block reached him. */
        long reachedAt = Long.MIN_VALUE / 2;
        /** A block placed nearby keeps reaching him until this tick. */
        long holdUntil = Long.MIN_VALUE / 2;
        /** The current verdict: out of reach. */
        boolean out;
        /** Held up high by a horde, or out of reach. */
        boolean held;
        /** Last tick out of reach. */
        long lastOut = Long.MIN_VALUE / 2;
        /** Under open sky with no scarecrow near. */
        boolean open;
        long lastOpen = Long.MIN_VALUE / 2;
        /** The nest of his current sortie, or 0. */
        public int sortieNest;

        /** Sleep: attempts before this are not tried. */
        long restUntil = Long.MIN_VALUE / 2;

        /**
         * His height above the ground ring at the last check, or NaN.
         */
        double height = Double.NaN;
        boolean sky;
        int hunters;
        /** A sighting in progress; read only inside {@link #edgeStep}. */
        int edgeX, edgeZ;
        long edgeAt = Long.MIN_VALUE / 2;
        /**
         * The last peck, reported: when, whether it hit, whether he blocked it,
         * and how many so far.
         */
        long peckAt = Long.MIN_VALUE / 2;
        boolean peckHit;
        boolean peckShield;
        int pecks;
        /**
         * Skipped until this tick: it threw last time.
         */
        long faultUntil = Long.MIN_VALUE / 2;
    }

    private static final Map<UUID, State> STATE = new HashMap<>();

    /** Who has already logged theirs, so a hundred failures are not a hundred lines. */
    private static final Set<UUID> FAULTED = new HashSet<>();

    private TowerWatch() {}

    /** Between sessions leaves no stale states behind. */
    public static void clear() {
        STATE.clear();
        FAULTED.clear();
        pecking = null;
        peckTarget = null;
        DiveTurns.clear();
    }

    private static State state(ServerPlayer player) {
        return STATE.computeIfAbsent(player.m_20148_(), u -> new State());
    }

    @Nullable
    public static State peek(ServerPlayer player) {
        return STATE.get(player.m_20148_());
    }

    /** Checks each player once every {@link #EVERY} ticks, staggered by UUID. */
    public static void tick(ServerLevel level, long now) {
        if (!SZConfig.crowsEnabled()) return;
        for (ServerPlayer player : level.m_6907_()) {
            // floorMod keeps the result non-negative for a negative hash, so each player lands on
            // exactly one phase in twenty; the players' checks are spread across ticks rather than
            // all falling on one.
            if (Math.floorMod(now + player.m_20148_().hashCode(), EVERY) != 0) continue;
            State st = STATE.get(player.m_20148_());
            // A player who threw is skipped until his fault window ends.
            if (st != null && now < st.faultUntil) continue;

            try {
                check(level, player, now);
            } catch (RuntimeException e) {
                // Clear his verdict and skip him for a while.
                st = state(player);
                st.out = false;
                st.held = false;
                // 300 checks' worth of ticks: 6000 ticks, about five minutes, before he is tried
                // again.
                st.faultUntil = now + 300L * EVERY;
                // Only the first failure of each player is logged; FAULTED is emptied only by
                // clear(), so later failures in the same session stay silent.
                if (FAULTED.add(player.m_20148_())) {
                    ZenroVel.LOGGER.error("Smart Zombies: the tower watch of {} failed;"
                            + " his is skipped for {} ticks", player.m_36316_().getName(),
                            300 * EVERY, e);
                }
            }
        }
        // Drop the states of players who are no longer there.
        if (now % 1200L == 0 && !STATE.isEmpty()) {
            // A state is kept while the server still lists the player or this level still holds
            // him; the sweep runs once a minute of ticks.
            STATE.keySet().removeIf(id -> level.m_7654_().m_6846_().m_11259_(id) == null
                    && level.m_46003_(id) == null);
        }
    }

    static void check(ServerLevel level, ServerPlayer player, long now) {
        CrowSettings s = CrowSettings.get();
        State st = state(player);
        boolean held = false;
        // These three are cleared first so a check that stops early, off the ground or with too
        // few loaded columns, reports NaN, no sky and no hunters, not the previous reading.
        st.height = Double.NaN;
        st.sky = false;
        st.hunters = 0;

        if (counts(level, player) && onBlock(level, player)) {
            // The ground under a whole ring, not the column he stands on, so a
            // pillar he stands on does not read as the ground.
            double ring = groundRing(level, player);
            if (!Double.isNaN(ring)) {
                st.height = player.m_20186_() - ring;
                if (st.height >= s.towerHeight()) {
                    st.sky = openSky(level, player);
                    if (st.sky) held = horde(level, player, ring, st, now);
                }
            }
        }

        // A block placed nearby keeps reaching him until holdUntil.
        if (now < st.holdUntil) st.reachedAt = now;
        // While held the stretch runs; it ends after BUILT_HOLD ticks without.
        if (held) {
            if (st.highSince < 0) st.highSince = now;
            // lastHigh is what lets the stretch survive a check that misses the horde; highSince
            // is cleared only after BUILT_HOLD ticks with no hold, so one bad reading does not
            // restart the count.
            st.lastHigh = now;
        } else if (st.highSince >= 0 && now - st.lastHigh >= BUILT_HOLD) {
            st.highSince = -1;
        }
        // The clock runs from the later of the stretch start and the last reach, so any reach
        // restarts it. With towerSeconds 30 he must go 600 ticks held and unreached; since checks
        // come every 20 ticks, out turns true at the first check at or past that mark.
        boolean out = held && st.highSince >= 0
                && now - Math.max(st.highSince, st.reachedAt)
                        >= s.towerSeconds() * 20L;
        java.util.Map<UUID, Boolean> force = SZConfig.testTowerForce;
        if (force != null && force.containsKey(player.m_20148_())) {
            out = force.get(player.m_20148_());
        }
        st.out = out;
        st.held = held || out;
        st.open = s.hunt() && inTheOpen(level, player);
        if (out) st.lastOut = now;
        if (st.open) st.lastOpen = now;

        if (!out && !st.open) return;
        // Crows dive only at night or under a blood moon.
        if (!s.dive() || !(night(level) || BloodMoon.isActive(level))) return;
        CrowDirector.callFor(level, player, now);
    }

    /**
     * Whether he stands under open sky with no scarecrow near.
     */
    public static boolean inTheOpen(ServerLevel level, ServerPlayer player) {
        return counts(level, player) && openSky(level, player)
                && !CrowRules.scarecrowNear(level, player.m_20183_());
    }

    public static boolean night(ServerLevel level) {
        // floorMod keeps the time of day in 0 to 23999 even for a negative day time.
        long t = Math.floorMod(level.m_46468_(), 24000L);
        return t >= NIGHT_FROM && t < NIGHT_TO;
    }

    /** Whether a player is somewhere this can be about at all. */
    public static boolean counts(ServerLevel level, ServerPlayer player) {
        // Only the overworld, survival-like players who are not flying, gliding, riding, in water
        // or in lava.
        return NestManager.isRealPlayer(player) && player.m_9236_() == level
                && level.m_46472_() == Level.f_46428_
                && player.f_8941_.m_9290_().m_46409_()
                && !player.m_150110_().f_35935_ && !player.m_21255_()
                && !player.m_20159_()
                && !player.m_20069_() && !player.m_20077_();
    }

    /** Whether something solid is under his feet, read at four depths. */
    static boolean onBlock(ServerLevel level, ServerPlayer player) {
        // Several depths let a slab, a stair edge or the moment of a jump still find support.
        for (double d : new double[]{0.2, 0.7, 1.2, 1.5}) {
            BlockPos below = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - d, player.m_20189_());
            BlockState under = blockNow(level, below);
            // An empty collision shape is open; unloaded blocks count as no support.
            if (under != null && !under.m_60812_(level, below).m_83281_()) return true;
        }
        return false;
    }

    /**
     * The ground around him: the {@link #RING_RANK}th lowest of the loaded
     * {@link #RING} columns, counting from zero. Read without loading chunks;
     * NaN when fewer than {@link #RING_MIN} columns are loaded.
     */
    static double groundRing(ServerLevel level, ServerPlayer player) {
        int px = player.m_146903_(), pz = player.m_146907_();
        int[] ys = new int[RING.length];
        int n = 0;
        for (int[] off : RING) {
            int x = px + off[0], z = pz + off[1];
            // Unloaded chunks are skipped.
            LevelChunk c = level.m_7726_()
                    .m_7131_(SectionPos.m_123171_(x), SectionPos.m_123171_(z));
            if (c != null) ys[n++] = c.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x & 15, z & 15) + 1;
        }
        if (n < RING_MIN) return Double.NaN;
        ys = Arrays.copyOf(ys, n);
        Arrays.sort(ys);
        // With eight loaded columns sorted ascending, index 2 is the third lowest: heights
        // 64,64,65,70,70,70,71,71 give 65, so two low columns alone cannot set the ground.
        // RING_MIN of 6 keeps index 2 in range.
        return ys[RING_RANK];
    }

    /** Whether nothing blocks the sky above his eyes. Read without loading,
     *  like the ring. */
    public static boolean openSky(ServerLevel level, ServerPlayer player) {
        int x = player.m_146903_(), z = player.m_146907_();
        LevelChunk chunk = level.m_7726_()
                .m_7131_(SectionPos.m_123171_(x), SectionPos.m_123171_(z));
        if (chunk == null) return false;
        // The sky is open when the first free cell above the top blocking block is at or below his
        // eye block.
        return chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1
                <= BlockPos.m_274446_(player.m_146892_()).m_123342_();
    }

    /**
     * Counts the zombies hunting him: targeting him, or having seen him within
     * {@link #SEEN_TICKS} ticks near where he is. Zombies close enough to reach
     * him mark him as reached.
     */
    private static boolean horde(ServerLevel level, ServerPlayer player, double ground, State st, long now) {
        AABB box = player.m_20191_().m_82377_(HORDE_R, HORDE_R, HORDE_R);
        // Half his height above the ring ground: a zombie at least this high within CLIMB_R counts
        // as climbing to him.
        double below = (player.m_20186_() - ground) / 2;
        int n = 0;
        for (Mob m : level.m_6443_(Mob.class, box,
                mob -> mob.m_6084_() && ZombieMind.get(mob) != null)) {
            double near = (m.m_20185_() - player.m_20185_()) * (m.m_20185_() - player.m_20185_())
                    + (m.m_20189_() - player.m_20189_()) * (m.m_20189_() - player.m_20189_());
            // Close enough to grab, or near and at least halfway up: he is reached.
            if (m.m_20182_().m_82557_(player.m_20182_()) <= REACH * REACH
                    || near <= CLIMB_R * CLIMB_R && m.m_20186_() - ground >= below) st.reachedAt = now;
            // Hunting: targeting him, or saw him recently near where he is.
            ZombieMind mind = ZombieMind.get(m);
            // A zombie that targets him counts even without a sighting; otherwise the sighting
            // must be of a player, recent, and within SEEN_R of where he stands now.
            if (m.m_5448_() != player && (mind == null || !mind.lastSeenWasPlayer
                    || mind.lastSeenPos == null
                    || now - mind.lastSeenTime > SEEN_TICKS
                    || mind.lastSeenPos.m_82557_(player.m_20182_()) > SEEN_R * SEEN_R)) continue;
            n++;
        }
        st.hunters = n;
        return n >= HORDE;
    }

    @Nullable
    private static BlockState blockNow(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_()
                .m_7131_(SectionPos.m_123171_(pos.m_123341_()),
                             SectionPos.m_123171_(pos.m_123343_()));
        return chunk == null ? null : chunk.m_8055_(pos);
    }

    /** Whether his last check found him out of reach. Forced cases win, for tests. */
    public static boolean outOfReach(ServerPlayer player) {
        java.util.Map<UUID, Boolean> force = SZConfig.testTowerForce;
        if (force != null && force.containsKey(player.m_20148_())) {
            return force.get(player.m_20148_());
        }
        State st = STATE.get(player.m_20148_());
        return st != null && st.out;
    }

    /**
     * Out of reach, or held up high by a horde at the last check.
     */
    public static boolean hunted(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        // Goes through outOfReach so a forced test value also counts as hunted.
        return outOfReach(player) || st != null && st.held;
    }

    /** Ticks since he was last reached during the current stretch up high. */
    public static long unreached(ServerPlayer player, long now) {
        State st = STATE.get(player.m_20148_());
        // Zero when he has no stretch running; the max guards against a reach stamped later than
        // now.
        return st == null || st.highSince < 0 ? 0 : Math.max(0, now - Math.max(st.highSince, st.reachedAt));
    }

    public static long lastOut(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st == null ? Long.MIN_VALUE / 2 : st.lastOut;
    }

    /** Whether his last check found him in the open. */
    public static boolean open(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st != null && st.open;
    }

    /** Last tick he was out of reach or in the open. */
    public static long lastExposed(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st == null ? Long.MIN_VALUE / 2 : Math.max(st.lastOut, st.lastOpen);
    }

    /** Last tick he was held up high or out of reach. */
    public static long lastHeld(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st == null ? Long.MIN_VALUE / 2
                : Math.max(st.lastHigh < 0 ? Long.MIN_VALUE / 2 : st.lastHigh, st.lastOut);
    }

    /** Something reached him: the time out of reach counts from now. */
    public static void reached(ServerPlayer player, long now) {
        if (!SZConfig.crowsEnabled()) return;
        state(player).reachedAt = now;
    }

    /**
     * A block was placed: players close by count as reached for a while.
     */
    public static void built(ServerLevel level, BlockPos placed, long now) {
        // Returns early with no states at all, so placing blocks does nothing until some check has
        // run.
        if (STATE.isEmpty() || !SZConfig.crowsEnabled()) return;
        for (var player : level.m_6907_()) {
            double dx = player.m_20185_() - (placed.m_123341_() + 0.5);
            double dz = player.m_20189_() - (placed.m_123343_() + 0.5);
            // The bounds are BUILT_R squared and a 32-block vertical band; a player already
            // without state gets one here.
            if (dx * dx + dz * dz > BUILT_R * BUILT_R
                    || Math.abs(player.m_20186_() - placed.m_123342_()) > 32) continue;
            State st = state(player);
            st.reachedAt = now;
            st.holdUntil = now + KEEP;
        }
    }

    public static int sortieNest(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st == null ? 0 : st.sortieNest;
    }

    /** Sets his sortie nest by id; a zero for a player without state makes none. */
    public static void setSortieNest(UUID pid, int id) {
        State st = STATE.get(pid);
        if (st != null) st.sortieNest = id;
        else if (id != 0) STATE.computeIfAbsent(pid, x -> new State()).sortieNest = id;
    }

    public static long restUntil(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st == null ? Long.MIN_VALUE / 2 : st.restUntil;
    }

    public static void rest(UUID pid, long until) {
        STATE.computeIfAbsent(pid, x -> new State()).restUntil = until;
    }

    @Nullable
    public static Direction edge(ServerLevel level, ServerPlayer player) {
        int[] e = edgeStep(level, player);
        // Diagonal drops give null here; edgeVector still returns them.
        return e[0] == 0 ? (e[1] < 0 ? Direction.NORTH : e[1] > 0 ? Direction.SOUTH : null)
                : e[1] == 0 ? (e[0] > 0 ? Direction.EAST : Direction.WEST) : null;
    }

    @Nullable
    public static Vec3 edgeVector(ServerLevel level, ServerPlayer player) {
        int[] e = edgeStep(level, player);
        return e[0] == 0 && e[1] == 0 ? null : new Vec3(e[0], 0, e[1]).m_82541_();
    }

    /**
     * The direction of the nearest drop within {@link #EDGE_SCAN} blocks, or
     * zero. A sighting is reused for {@link #EDGE_TICKS} ticks.
     */
    private static int[] edgeStep(ServerLevel level, ServerPlayer player) {
        State st = state(player);
        long now = level.m_46467_();
        // The second test guards against a clock that went backwards, as after a time command:
        // without it a sighting stamped in the future would be reused until the clock caught up.
        if (now - st.edgeAt < EDGE_TICKS && now >= st.edgeAt) return new int[]{st.edgeX, st.edgeZ};

        st.edgeAt = now;
        st.edgeX = 0;
        st.edgeZ = 0;
        BlockPos feet = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_());
        boolean[] blocked = new boolean[DIRS.length];
        // Outward: the nearest drop wins, and every direction walks independently.
        for (int r = 1; r <= EDGE_SCAN; r++) {
            for (int i = 0; i < DIRS.length; i++) {
                if (blocked[i]) continue;
                BlockPos at = feet.m_7918_(DIRS[i][0] * r, 0, DIRS[i][1] * r);
                BlockState here = blockNow(level, at);
                // A non-empty shape or an unloaded cell walls the direction off for every farther
                // step, so a drop behind a wall is not seen.
                if (here == null || !here.m_60812_(level, at).m_83281_()) {
                    // Unloaded or solid: this direction is walled off.
                    blocked[i] = true;
                    continue;
                }
                // Open here and open beneath: a drop.
                BlockPos under = at.m_7495_();
                BlockState bed = blockNow(level, under);
                // An unloaded cell below is not a drop.
                if (bed != null && bed.m_60812_(level, under).m_83281_()) {
                    st.edgeX = DIRS[i][0];
                    st.edgeZ = DIRS[i][1];
                    // Within one radius the first direction in DIRS order wins, cardinals before
                    // diagonals.
                    return new int[]{st.edgeX, st.edgeZ};
                }
            }
        }
        return new int[]{0, 0};
    }

    /** What a crow asks before diving at him. */
    public static boolean claimDive(ServerPlayer player, CrowEntity crow, long now) {
        return DiveTurns.claim(player.m_20148_(), crow.m_20148_(), now);
    }

    /**
     * A dive has ended; hands the turn back.
     */
    public static void releaseDive(CrowEntity crow) {
        DiveTurns.release(crow.m_20148_(), crow.m_9236_().m_46467_());
    }

    /** The peck in progress, so the knockback it causes can be steered. */
    @Nullable private static CrowEntity pecking;
    @Nullable private static ServerPlayer peckTarget;
    private static Vec3 peckPush = Vec3.f_82478_;
    private static boolean peckBlocked;

    /**
     * A crow pecks him. The knockback pushes him toward the nearest drop, or
     * away from the crow.
     */
    public static boolean peck(ServerLevel level, CrowEntity crow, ServerPlayer player, float damage) {
        DamageSource src = level.m_269111_().m_269333_(crow);
        // With no drop near, push him away from the crow.
        Vec3 shove = edgeVector(level, player);
        if (shove == null) {
            Vec3 away = new Vec3(player.m_20185_() - crow.m_20185_(), 0, player.m_20189_() - crow.m_20189_());
            // A crow directly above gives a zero horizontal vector, so a fixed direction stands
            // in.
            shove = away.m_82556_() > 1.0E-6 ? away.m_82541_() : new Vec3(0, 0, 1);
        }
        pecking = crow;
        peckTarget = player;
        peckPush = shove;
        // Read before the hurt call, since blocking is decided on the source and the knockback
        // handler runs inside it.
        peckBlocked = player.m_21275_(src);
        boolean did;
        try {
            // pecking and peckTarget are set only for the span of this call, so onKnockBack steers
            // only the knockback this peck causes; finally clears them even if the hurt throws.
            did = player.m_6469_(src, damage);
        } finally {
            pecking = null;
            peckTarget = null;
        }
        State st = state(player);
        st.peckAt = level.m_46467_();
        // Whether the hurt went through.
        st.peckHit = did;
        st.peckShield = peckBlocked;
        st.pecks++;
        return did;
    }

    /** The last peck: its tick, whether it hit, whether he blocked it, and how
     *  many pecks so far. */
    public static long[] lastPeck(ServerPlayer player) {
        State st = STATE.get(player.m_20148_());
        return st == null ? new long[]{Long.MIN_VALUE / 2, 0, 0, 0}
                : new long[]{st.peckAt, st.peckHit ? 1 : 0, st.peckShield ? 1 : 0, st.pecks};
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent e) {
        // Any other knockback, or one to another entity during a peck, is left alone.
        if (pecking == null || e.getEntity() != peckTarget) return;
        double shove = SZConfig.crowsShove();
        // A blocked peck or a zero shove knocks nothing.
        if (shove <= 0 || peckBlocked) {
            e.setCanceled(true);
            return;
        }
        e.setStrength((float) shove);
        // The push is negated because knockback ratios point from the target back toward the
        // source.
        e.setRatioX(-peckPush.f_82479_);
        e.setRatioZ(-peckPush.f_82481_);
    }

    /** A zombie hit him: he is reachable. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        // Skipped while no state exists, so zombie hits alone never create one.
        if (e.getEntity() instanceof ServerPlayer p && ZombieMind.get(e.getSource().m_7639_()) != null
                && !STATE.isEmpty()) reached(p, p.m_9236_().m_46467_());
    }

    /**
     * One player's watch: the last verdict, with a fresh edge reading.
     */
    public static Verdict verdict(ServerLevel level, ServerPlayer player) {
        long now = level.m_46467_();
        // This creates state for a player with none, so the verdict of an unchecked player reads
        // out false and NaN height.
        State st = state(player);
        int[] e = edgeStep(level, player);
        // Two letters for a diagonal, as "NE"; null when no drop was found.
        String edge = e[0] == 0 && e[1] == 0 ? null
                : (e[1] < 0 ? "N" : e[1] > 0 ? "S" : "") + (e[0] > 0 ? "E" : e[0] < 0 ? "W" : "");
        return new Verdict(st.out, st.height, st.sky, st.hunters, unreached(player, now), edge);
    }

    /**
     * A snapshot of one player's watch.
     */
    public record Verdict(boolean out, double height, boolean sky, int hunters,
                          long unreached, @Nullable String edge) {}

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent e) { clear(); }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) { clear(); }
}
