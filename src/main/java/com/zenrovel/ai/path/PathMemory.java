package com.zenrovel.ai.path;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembered paths, per level. A memo is keyed by everything that shapes the search and is
 * dropped when a block near what its search touched changes, when it is older than
 * {@link #MEMO_TICKS}, or when the level went more than one tick without a heartbeat.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class PathMemory {
    /** How long a memo lives, in ticks. */
    static final int MEMO_TICKS = 100;

    /** When this many memos are stored, the old ones are dropped, and all of them if still full. */
    private static final int MAX_MEMOS = 4096;

    /** One memory per level, released with the level. */
    private static final Map<Level, PathMemory> BY_LEVEL = new WeakHashMap<>();

    /** While true nothing is remembered: every {@link #get} misses and every {@link #put} is ignored. */
    public static boolean testDisabled = false;

    /** The memos, by search key. */
    private final Map<Key, Memo> memos = new HashMap<>();
    /** Positions noted by the remembered searches: a change there is handled even when the new
     *  block looks like it can't matter. */
    private final LongOpenHashSet noted = new LongOpenHashSet();
    /** The tick of the last heartbeat. */
    private long lastHeartbeat = Long.MIN_VALUE;
    /** How many memos have been stored. */
    private int puts;
    /** The last handled change, to skip repeats in the same tick when nothing was stored since. */
    private long lastChangePos = Long.MIN_VALUE;
    /**
     * Together with lastChangePos and putsAtLastChange, this lets blockChanged skip a repeat of
     * the same position in the same tick. A put in between makes it run again, because the new
     * memo may depend on the position.
     */
    private long lastChangeTick = Long.MIN_VALUE;
    private int putsAtLastChange;

    /**
     * The map is a WeakHashMap, so the memory lives as long as the level object is reachable.
     * Later calls for the same level return the same instance.
     */
    static PathMemory of(Level level) {
        return BY_LEVEL.computeIfAbsent(level, lv -> new PathMemory());
    }

    /** The memory of the level (if any), without creating it. */
    static @Nullable PathMemory peek(Level level) {
        // Event handlers use this so that a block change in a level no mob has searched in creates
        // no memory.
        return BY_LEVEL.get(level);
    }

    /** Marks the tick as heard; forgets everything after a gap, and expired memos every second. */
    void heartbeat(long now) {
        // Several navigations in one level beat in the same tick, so only the first call per tick
        // does any work.
        if (now != lastHeartbeat) {
            // Changes are only heard while some smart navigation is ticking. After a skipped tick
            // nothing proves the memos are still valid, so all are dropped.
            if (unheardSince(now)) {
                // changes may have been missed during the gap
                memos.clear();
                noted.clear();
            } else if (now % 20 == 0 && !memos.isEmpty()) {
                memos.values().removeIf(memo -> now - memo.time > MEMO_TICKS);
                renote();
            }
            lastHeartbeat = now;
        }
    }

    /** Drops the memos the change at the position may affect, and the expired ones. */
    void blockChanged(Level level, BlockPos pos) {
        if (memos.isEmpty()) {
            return;
        }
        // Every memo older than MEMO_TICKS is dropped here as well, so the sweep costs one pass
        // over the map.
        long now = level.m_46467_();
        long key = pos.m_121878_();
        // Several neighbour notifications and m_200903_ calls can arrive for the same position in
        // one tick. A second pass would find nothing new unless a memo was stored since.
        if (key == lastChangePos && now == lastChangeTick && puts == putsAtLastChange) {
            // already handled in this tick and nothing stored since
            return;
        }
        lastChangePos = key;
        lastChangeTick = now;
        putsAtLastChange = puts;
        memos.values().removeIf(memo -> now - memo.time > MEMO_TICKS || memo.dependsOn(pos));
    }

    /** Rebuilds the noted positions from the memos left. */
    private void renote() {
        // An empty noted set stays empty, since every memo's noted positions were added to it when
        // the memo was stored.
        if (!noted.isEmpty()) {
            noted.clear();
            for (Memo memo : memos.values()) {
                if (memo.noted != null) {
                    noted.addAll(memo.noted);
                }
            }
        }
    }

    /** Passes server block changes that may matter to the level's memory. */
    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        // Client levels never search, so their changes are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        PathMemory memory = peek(level);
        // With no memos there is nothing to drop, and the shape test below is skipped too.
        if (memory == null || memory.memos.isEmpty()) {
            return;
        }
        // A block with no special path meaning is handled only when a remembered search noted its
        // position. Any fluid, fire-like or tagged block is always handled.
        if (mayMatterWithoutShape(event.getState()) || memory.noted.contains(event.getPos().m_121878_())) {
            memory.blockChanged(level, event.getPos());
        }
    }

    /** Whether the block state can change a path through something other than its shape:
     *  fluids, fire or lava-like blocks and blocks with their own path types. */
    static boolean mayMatterWithoutShape(BlockState state) {
        // A non-empty fluid state alone makes this true, so waterlogged blocks always count.
        return !state.m_60819_().m_76178_()
                || WalkNodeEvaluator.m_77622_(state)
                || state.m_204336_(BlockTags.f_13087_)
                || state.m_204336_(BlockTags.f_13034_)
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50685_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_152499_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50070_)
                || state.m_204336_(BlockTags.f_13082_);
    }

    /** Whether a tick before this one went without a heartbeat. */
    private boolean unheardSince(long now) {
        // With lastHeartbeat at Long.MIN_VALUE, the first call always counts as unheard. Example:
        // a beat at 100 and now 102 makes this true, while now 101 makes it false.
        return lastHeartbeat < now - 1;
    }

    /** The live memo for the key, or null; clears everything after a gap in the heartbeats. */
    @Nullable
    Memo get(Key key, long now) {
        if (testDisabled) {
            return null;
        }
        // This gives the same clearing as heartbeat, for searches from navigations that do not
        // hear block changes and so skip the beat.
        if (unheardSince(now)) {
            memos.clear();
            noted.clear();
            return null;
        }
        Memo memo = memos.get(key);
        if (memo == null) {
            return null;
        }
        // Age is measured from the search tick. With MEMO_TICKS 100, a memo from tick 0 is still
        // returned at tick 100 and dropped at tick 101.
        if (now - memo.time > MEMO_TICKS) {
            memos.remove(key);
            return null;
        }
        return memo;
    }

    void put(Key key, Memo memo) {
        if (testDisabled) {
            return;
        }
        // The size is bounded first by the incoming memo's time, then by wiping everything. The
        // noted set is rebuilt in either case so that it never keeps positions of dropped memos.
        if (memos.size() >= MAX_MEMOS) {
            memos.values().removeIf(old -> memo.time - old.time > MEMO_TICKS);
            if (memos.size() >= MAX_MEMOS) {
                memos.clear();
            }
            renote();
        }
        memos.put(key, memo);
        if (memo.noted != null) {
            noted.addAll(memo.noted);
        }
        // Counting puts makes blockChanged rerun the same position in the same tick once a later
        // memo could depend on it.
        puts++;
    }

    /** Everything that shapes a search: the mob and its size and malus, the evaluator and its
     *  settings, the start, the targets and the search limits. */
    record Key(EntityType<?> type, Class<?> evaluator, int variant, long blockPos, int startY,
               int minX, int maxX, int minZ, int maxZ, Set<BlockPos> targets,
               float maxDistance, int reach, float multiplier,
               float width, float height, float step, int maxFall, int malus, int flags) {

        /**
         * The block key leaves the corner fields at 0, so it matches any sub-block offset at the
         * same block and Y. The corner key also tells apart boxes that straddle different columns.
         */
        static Key of(Mob mob, SmartNavigation navigation, Set<BlockPos> targets,
                      float maxDistance, int reach, float multiplier, boolean corners) {
            AABB box = mob.m_20191_();
            NodeEvaluator evaluator = navigation.m_26575_();
            // One bit per evaluator setting: doors open 1, doors pass 2, float 4, the m_255100_
            // setting 8, and corner key 16. This keeps a block key from ever equalling a corner
            // key.
            int flags = (evaluator.m_77360_() ? 1 : 0)
                    | (evaluator.m_77357_() ? 2 : 0)
                    | (evaluator.m_77361_() ? 4 : 0)
                    | (evaluator.m_255100_() ? 8 : 0)
                    | (corners ? 16 : 0);
            // The start Y is floored after adding 0.5, so a mob at y 64.6 gets 65 while its block
            // Y is 64.
            return new Key(mob.m_6095_(), evaluator.getClass(), navigation.memoVariant(),
                    mob.m_20183_().m_121878_(), Mth.m_14107_(mob.m_20186_() + 0.5),
                    // the block columns of the box corners, only in corner keys
                    corners ? Mth.m_14107_(box.f_82288_) : 0,
                    corners ? Mth.m_14107_(box.f_82291_) : 0,
                    corners ? Mth.m_14107_(box.f_82290_) : 0,
                    corners ? Mth.m_14107_(box.f_82293_) : 0,
                    targets, maxDistance, reach, multiplier,
                    mob.m_20205_(), mob.m_20206_(), mob.getStepHeight(), mob.m_6056_(),
                    malusHash(mob),
                    flags);
        }

        /** The same key over an immutable copy of the targets, safe to store. */
        Key withCopiedTargets() {
            // Each target is turned into an immutable position by m_7949_ before copying. This
            // keeps later changes to caller-owned mutable positions from changing the stored key's
            // hash.
            Set<BlockPos> copy = new HashSet<>();
            for (BlockPos pos : this.targets) {
                copy.add(pos.m_7949_());
            }
            return new Key(this.type, this.evaluator, this.variant, this.blockPos, this.startY,
                    this.minX, this.maxX, this.minZ, this.maxZ, Set.copyOf(copy),
                    this.maxDistance, this.reach, this.multiplier, this.width, this.height, this.step,
                    this.maxFall, this.malus, this.flags);
        }

        /**
         * This folds every path type's malus into one int, in enum order. A collision between two
         * mobs of the same type with different maluses would share memos.
         */
        private static int malusHash(Mob mob) {
            int hash = 1;
            for (BlockPathTypes type : BlockPathTypes.values()) {
                hash = 31 * hash + Float.floatToIntBits(mob.m_21439_(type));
            }
            return hash;
        }
    }

    /** A remembered path with what its search touched. */
    static final class Memo {
        final long time;
        private final List<Node> nodes;
        private final BlockPos target;
        private final boolean reached;
        /** The 4-block groups the search touched. */
        private final LongOpenHashSet touched;
        /** The positions the search noted, or null. */
        final @Nullable LongOpenHashSet noted;
        /** The bounds of the touched groups. */
        private final int gMinX;
        private final int gMinY;
        private final int gMinZ;
        private final int gMaxX;
        private final int gMaxY;
        private final int gMaxZ;

        Memo(Path path, LongOpenHashSet touched, @Nullable LongOpenHashSet noted, long time) {
            this.time = time;
            this.noted = noted;
            // The nodes are copied into a new list here, so later changes to the path object's own
            // list don't affect the memo.
            this.nodes = new ArrayList<>(path.m_77398_());
            for (int i = 0; i < path.m_77398_(); i++) {
                this.nodes.add(path.m_77375_(i));
            }
            this.target = path.m_77406_();
            this.reached = path.m_77403_();
            this.touched = touched;
            // If touched were empty, the bounds would stay inverted and dependsOn would always be
            // false. The finder only stores memos with a non-empty touched set.
            int ax = Integer.MAX_VALUE, ay = Integer.MAX_VALUE, az = Integer.MAX_VALUE;
            int bx = Integer.MIN_VALUE, by = Integer.MIN_VALUE, bz = Integer.MIN_VALUE;
            for (LongIterator it = touched.iterator(); it.hasNext();) {
                long group = it.next();
                // Touched holds group coordinates, that is block coordinates shifted right by 2,
                // packed as BlockPos longs.
                int x = BlockPos.m_121983_(group), y = BlockPos.m_122008_(group), z = BlockPos.m_122015_(group);
                ax = Math.min(ax, x);
                ay = Math.min(ay, y);
                az = Math.min(az, z);
                bx = Math.max(bx, x);
                by = Math.max(by, y);
                bz = Math.max(bz, z);
            }
            this.gMinX = ax;
            this.gMinY = ay;
            this.gMinZ = az;
            this.gMaxX = bx;
            this.gMaxY = by;
            this.gMaxZ = bz;
        }

        /** Whether a touched group lies within two blocks of the position. */
        boolean dependsOn(BlockPos pos) {
            // The shift binds looser than the minus, so this is (x - 2) >> 2, which floors for
            // negatives too. Example: x = 5 gives groups 0 to 1, and x = -1 gives groups -1 to 0.
            int x0 = pos.m_123341_() - 2 >> 2;
            int x1 = pos.m_123341_() + 2 >> 2;
            int y0 = pos.m_123342_() - 2 >> 2;
            int y1 = pos.m_123342_() + 2 >> 2;
            int z0 = pos.m_123343_() - 2 >> 2;
            int z1 = pos.m_123343_() + 2 >> 2;
            // A cheap bounding-box reject comes before the at most 2x2x2 set lookups.
            if (x1 < gMinX || x0 > gMaxX || y1 < gMinY || y0 > gMaxY || z1 < gMinZ || z0 > gMaxZ) {
                return false;
            }
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        if (touched.contains(BlockPos.m_121882_(x, y, z))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /** A new path over the remembered nodes. */
        Path copy() {
            // Each hit gets a fresh Path over a new list, because the caller advances and changes
            // the path it receives. The Node objects themselves are shared between copies.
            return new Path(new ArrayList<>(this.nodes), this.target, this.reached);
        }
    }
}
