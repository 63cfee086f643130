package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.crow.CrowDirector;
import com.zenrovel.nest.crow.CrowRules;
import com.zenrovel.nest.crow.CrowSettings;
import com.zenrovel.nest.crow.CrowTree;
import com.zenrovel.nest.forge.NestLarder;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.secret.Rooms;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.command.ChatUi;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The nest's garden: a 17-cell crop plot near the crow tree, laid one cell at a time while nobody
 * watches, guarded by the crows by day, tended by a gardener at night and harvested on paper every
 * third day into the larder.
 *
 * <p>The plot is a ring of eight farmland cells around a water cell, with a crop on each
 * farmland: bits 0..7 the farmland, bit 8 the water, bits 9..16 the crops (potatoes on odd bits,
 * carrots on even ones). A plot is one of three kinds: a plot on the ground, a raised bed framed
 * with logs on uneven land, or an underground garden room when no land fits. From stage 4 a
 * second plot may follow.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Garden {

    private Garden() {}

    /** Cells in a plot, and the masks of all of them and of the crops. */
    public static final int CELLS = 17;
    /**
     * All 17 bits: (1 << 17) - 1 = 131071, bits 0..16.
     */
    public static final int ALL = (1 << CELLS) - 1;
    public static final int WATER = 8;
    /**
     * Bits 9..16 only: ALL with the nine farmland and water bits cleared.
     */
    public static final int CROPS = ALL & ~((1 << 9) - 1);

    /** Plot kinds. */
    public static final int PLOT = 0;
    public static final int BED = 1;
    public static final int ROOM = 2;
    /**
     * Indexed by kind; load clamps kind to 0..2, so where() always finds a key.
     */
    private static final String[] KIND_KEYS = {"plot", "bed", "room"};

    /** Days between paper harvests, and between surveys after a miss. */
    public static final int HARVEST_DAYS = 3;
    /**
     * A plot planted on day 5 is first harvested on paper on day 8; a miss on day 10 is surveyed
     * again on day 13.
     */
    public static final int RETRY_DAYS = 3;
    /** Crops a gardener may pick per plot and night. */
    public static final int NIGHT_CROPS = 4;
    /** Crows in a guarding sortie, the ticks between two sorties, and how near a player draws one. */
    public static final int GUARD_CROWS = 3;
    /**
     * Compared with game ticks, not days.
     */
    public static final long GUARD_TICKS = 600L;
    public static final double GUARD_NEAR = 8.0;
    /** Skipped cells past this drop the spot. */
    public static final int MAX_SKIPPED = 6;
    /** How far the band of candidate spots reaches from the crow tree. */
    public static final int NEAR_MIN = 5;
    public static final int NEAR_MAX = 16;
    /** The plot's base may lie this far above or below the tree's ground. */
    public static final int RISE = 12;
    /** A raised bed evens out at most this much ground under its frame. */
    public static final int BED_STEP = 3;

    /** The ring around the water, in bit order. */
    private static final int[][] RING = {
        {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1},
    };

    /**
     * Farmland is laid at moisture 7, the property's highest value.
     */
    private static final BlockState FARMLAND = Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7);
    private static final BlockState BED_LOG = Blocks.f_49999_.m_49966_();
    private static final BlockState BED_DIRT = Blocks.f_50493_.m_49966_();

    /** Why the last fits or fitsAlways came back null. */
    public static String lastMisfit = "";

    /** Bumped on a failed place; after 20 the cell is skipped. */
    private static final Long2IntOpenHashMap FAILS = new Long2IntOpenHashMap();
    /** The gardener's claim per nest. */
    private static final Int2ObjectOpenHashMap<Claim> CLAIMS = new Int2ObjectOpenHashMap<>();
    /** Crops picked per nest on the night of the stored day. */
    private static final Int2ObjectOpenHashMap<long[]> TONIGHT = new Int2ObjectOpenHashMap<>();
    /** Gardeners that gave up, resting until the given tick. */
    private static final Map<UUID, Long> REST = new HashMap<>();

    /**
     * A claim lapses once the tick passes until; it stays in CLAIMS until it is replaced or
     * released.
     */
    private record Claim(UUID by, long until) {}

    /** A spot found on any land: the plot's centre, its kind, and a raised bed's frame and fill. */
    public record Spot(BlockPos mid, int kind, long[] logs, long[] dirt) {}

    // ============================================================== the ledger

    /** One plot's ledger, saved with the nest (Garden and Garden2). */
    public static final class State {
        /**
         * Keys this class owns; any other key in the tag is kept in unknown and written back on
         * save.
         */
        private static final Set<String> KEYS = Set.of("Pos", "Kind", "Logs", "Dirt", "Placed", "Skipped",
                "Seen", "Harvest", "Failed", "Retry", "Lost", "Live", "Guard");

        /** The water cell in the plot's centre; null until the plot has a place. */
        @Nullable
        public BlockPos pos;
        /** {@link #PLOT}, {@link #BED} or {@link #ROOM}. */
        public int kind;
        /** A raised bed's frame and the dirt under its plot, as packed positions. */
        public long[] bedLogs = new long[0];
        public long[] bedDirt = new long[0];
        /** Cell bits laid, given up, and seen standing at the last look. */
        public int placed;
        public int skipped;
        public int seen;
        /** The day of the last harvest (or of the planting), -1 before the plot was planted. */
        public long harvest = -1;
        /** The day no spot above ground fitted and a room was wanted, -1 when not. */
        public long failed = -1;
        /** The day to survey again after a miss, -1 when none is set. */
        public long retry = -1;
        /** The day a laid cell was last found gone; no cell is laid again that day. */
        public long lost = -1;
        /** Crops the gardener picked since the last harvest. */
        public int live;
        /** The tick of the last guarding sortie, -1 when none. */
        public long guard = -1;

        private CompoundTag unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            pos = NestNbt.getPos(tag, "Pos");
            // A stored kind outside 0..2 is clamped, so KIND_KEYS[kind] stays in range.
            kind = Math.max(PLOT, Math.min(ROOM, tag.m_128451_("Kind")));
            // The arrays are cloned, so the ledger does not share them with the tag.
            bedLogs = tag.m_128467_("Logs").clone();
            bedDirt = tag.m_128467_("Dirt").clone();
            // Bits past the plot's cells are masked off.
            placed = tag.m_128451_("Placed") & ALL;
            skipped = tag.m_128451_("Skipped") & ALL;
            seen = tag.m_128451_("Seen") & ALL;
            harvest = day(tag, "Harvest");
            failed = day(tag, "Failed");
            retry = day(tag, "Retry");
            lost = day(tag, "Lost");
            // live never loads negative, so it can only lower a paper harvest.
            live = Math.max(0, tag.m_128451_("Live"));
            // Guard is a tick but uses the same reader, so a missing key loads as -1 here too.
            guard = day(tag, "Guard");
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            NestNbt.putPos(tag, "Pos", pos);
            tag.m_128405_("Kind", kind);
            // The bed's cells are written only for a bed; a missing key loads as an empty list.
            if (bedLogs.length > 0) tag.m_128388_("Logs", bedLogs.clone());
            if (bedDirt.length > 0) tag.m_128388_("Dirt", bedDirt.clone());
            tag.m_128405_("Placed", placed);
            tag.m_128405_("Skipped", skipped);
            tag.m_128405_("Seen", seen);
            tag.m_128356_("Harvest", harvest);
            tag.m_128356_("Failed", failed);
            tag.m_128356_("Retry", retry);
            tag.m_128356_("Lost", lost);
            tag.m_128405_("Live", live);
            tag.m_128356_("Guard", guard);
            return tag;
        }

        /** Whether there is anything worth saving: a plot, a pending day, or keys from elsewhere. */
        public boolean saved() {
            // The counters and harvest day alone do not make the ledger worth saving.
            return pos != null || retry != -1 || failed != -1 || !unknown.m_128456_();
        }

        /** Moves the stored days back by the given amount, leaving unset ones alone. */
        public void shift(int days) {
            // Guard holds a tick, not a day, and is left unshifted.
            if (harvest != -1) harvest -= days;
            if (failed != -1) failed -= days;
            if (retry != -1) retry -= days;
            if (lost != -1) lost -= days;
        }

        /** A fresh plot at mid; the counters start over. */
        void take(BlockPos mid, int kind, long[] logs, long[] dirt) {
            // Guard is not reset, so a fresh spot keeps the last sortie's cooldown.
            this.pos = mid;
            this.kind = kind;
            this.bedLogs = logs;
            this.bedDirt = dirt;
            placed = 0;
            skipped = 0;
            seen = 0;
            harvest = -1;
            failed = -1;
            retry = -1;
            lost = -1;
            live = 0;
        }

        /** The spot is gone: forget it and look again in a few days. */
        void drop(long day) {
            take(null, PLOT, new long[0], new long[0]);
            retry = day + RETRY_DAYS;
        }

        private static long day(CompoundTag tag, String key) {
            // A missing key reads as -1, the unset value of every day field.
            return tag.m_128441_(key) ? tag.m_128454_(key) : -1;
        }
    }

    // ============================================================== switches

    /** The garden is on with its switch and the crows, which guard it. */
    public static boolean on() {
        return SZConfig.harvestGarden() && SZConfig.crowsEnabled();
    }

    /** Whether a garden may be found on any land: lived land in the claim, a raised bed, or a room. */
    private static boolean always() {
        return SZConfig.gardenAlways();
    }

    /** Whether the nest wants its second plot today. */
    public static boolean wanted2(Nest n, long day) {
        // A retry of -1 lets the second plot be surveyed at once; it is wanted only while the
        // first plot has a place.
        return on() && n.stage >= 4 && SZConfig.gardenPlots() >= 2 && n.garden.pos != null
                && n.garden2.pos == null && day >= n.garden2.retry;
    }

    /** Whether the garden waits for its underground room: no land fitted and no plot is placed. */
    public static boolean roomStuck(Nest n, long day) {
        // failed is -1 when unset, so only a day written by surveyFirst counts.
        return on() && always() && n.garden.pos == null && n.garden.failed >= 0 && day >= n.garden.failed;
    }

    /** The crow tree the garden lives by is finished. */
    private static boolean treeReady(Nest n) {
        return n.crows.tree.pos != null && n.crows.tree.complete;
    }

    // ============================================================== geometry

    /** A cell of the plot around mid. */
    public static BlockPos cell(BlockPos mid, int bit) {
        // Bits 0..7 are ring cells at mid's height, bit 8 is mid, and crop bit b sits one above
        // farmland bit b - 9: bit 12 uses RING[3], mid + (-1, 1, 0).
        if (bit == WATER) return mid;
        int[] r = RING[bit < WATER ? bit : bit - 9];
        return mid.m_7918_(r[0], bit < WATER ? 0 : 1, r[1]);
    }

    /** The block a cell is laid with: moist farmland, water, a young crop. */
    public static BlockState state(int bit) {
        if (bit < WATER) return FARMLAND;
        if (bit == WATER) return Blocks.f_49990_.m_49966_();
        // Odd and even crop bits must be split the same way here and in crop(), or a harvest would
        // pay the other item.
        return ((bit & 1) == 1 ? Blocks.f_50250_ : Blocks.f_50249_).m_49966_();
    }

    /** Whether a cell holds what it should: farmland, water, or a crop of its kind at any age. */
    public static boolean stands(int bit, BlockState s) {
        if (bit < WATER) return s.m_60713_(Blocks.f_50093_);
        if (bit == WATER) return s.m_60713_(Blocks.f_49990_);
        return s.m_60713_(state(bit).m_60734_());
    }

    /** The item a crop cell gives. */
    private static Item crop(int bit) {
        return (bit & 1) == 1 ? Items.f_42620_ : Items.f_42619_;
    }

    /** The cell's bit in the plot around mid, or -1. */
    private static int bitOf(BlockPos mid, BlockPos pos) {
        int dx = pos.m_123341_() - mid.m_123341_();
        int dy = pos.m_123342_() - mid.m_123342_();
        int dz = pos.m_123343_() - mid.m_123343_();
        // Anything outside the 3x3 ground and the layer above it is not a cell.
        if (dy < 0 || dy > 1 || Math.abs(dx) > 1 || Math.abs(dz) > 1) return -1;
        // The block above the water is not a cell; no crop grows over water.
        if (dx == 0 && dz == 0) return dy == 0 ? WATER : -1;
        for (int i = 0; i < RING.length; i++) {
            if (RING[i][0] == dx && RING[i][1] == dz) return dy == 0 ? i : 9 + i;
        }
        return -1;
    }

    /** The plot's box with a margin around the 3x3 cells, from the ground to the crops; margin 1 is the frame. */
    private static BoundingBox box(BlockPos mid, int margin) {
        // Mid (10, 64, 10) with margin 1 spans x 8..12, y 64..65, z 8..12.
        return new BoundingBox(mid.m_123341_() - 1 - margin, mid.m_123342_(), mid.m_123343_() - 1 - margin,
                mid.m_123341_() + 1 + margin, mid.m_123342_() + 1, mid.m_123343_() + 1 + margin);
    }

    /** The plot a position belongs to, or null. */
    @Nullable
    public static State plotAt(Nest n, BlockPos pos) {
        // If both plots held the position, the first plot wins.
        for (State g : new State[]{n.garden, n.garden2}) {
            if (g.pos != null && bitOf(g.pos, pos) >= 0) return g;
        }
        return null;
    }

    public static boolean isPlot(Nest n, BlockPos pos) {
        return on() && plotAt(n, pos) != null;
    }

    /** Whether the position is a cell of a living nest's garden; crows glean elsewhere. */
    public static boolean isPlot(ServerLevel level, BlockPos pos) {
        // Nests are searched in one dimension only; in any other a position is never a plot.
        if (!on() || level.m_46472_() != Level.f_46428_) return false;
        for (Nest n : NestManager.nests(level)) {
            if (n.isAlive() && !n.dissolved && plotAt(n, pos) != null) return true;
        }
        return false;
    }

    /** The centre of the plot a crop belongs to, or null. */
    @Nullable
    public static BlockPos midOf(Nest n, BlockPos crop) {
        State g = plotAt(n, crop);
        return g != null ? g.pos : null;
    }

    /** Where a gardener stands to pick a crop: one step outside the plot, at the crop's height. */
    public static BlockPos standFor(BlockPos mid, BlockPos crop) {
        // A crop at mid + (1, 1, -1) gives the stand mid + (2, 1, -2), one step diagonally
        // outward.
        int dx = Integer.signum(crop.m_123341_() - mid.m_123341_());
        int dz = Integer.signum(crop.m_123343_() - mid.m_123343_());
        return crop.m_7918_(dx, 0, dz);
    }

    // ============================================================== finding a spot

    /**
     * Look for a place for the next plot. The first plot takes a dug garden room, else a spot by
     * the crow tree, else (with the garden always on) a spot anywhere in the claim, and failing
     * all that asks for a room. Returns whether a plot or a room was found.
     */
    public static boolean survey(ServerLevel level, Nest n, NestLayout layout, long deadline) {
        if (!on() || n.state != NestState.ACTIVE || !n.isAlive() || n.dissolved) return false;
        long day = ModDays.day(level);
        // The second plot is surveyed only once the first has a place.
        if (n.garden.pos == null) return surveyFirst(level, n, layout, day, deadline);
        if (wanted2(n, day)) return surveySecond(level, n, layout, day, deadline);
        return false;
    }

    private static boolean surveyFirst(ServerLevel level, Nest n, NestLayout layout, long day, long deadline) {
        State g = n.garden;
        Extra room = NestExtras.of(n, Extra.GARDEN);
        // A room in state 2 with a face and at least one cell takes the place of any land search.
        if (room != null && room.state == 2 && room.face != null && room.cells.length > 0) {
            // Once dug, the room is the garden: its centre cell is the water.
            g.take(ExtraKit.frame(BlockPos.m_122022_(room.cells[0]), room.face).toWorld(ExtraKit.GARDEN_MID),
                    ROOM, new long[0], new long[0]);
            NestManager.data(level).m_77762_();
            return true;
        }
        // A room still being dug is waited for.
        if (room != null && room.state != 3) return false;
        // Without a finished tree there is nothing to guard the plot; no retry day is set, so the
        // survey runs again as soon as the tree is done.
        if (!treeReady(n) || day < g.retry) return false;
        // A pinned test position, when set, is the only spot tried.
        Spot spot = find(level, n, layout, SZConfig.testGardenAt, null, deadline, false);
        // PENDING means the pass ran out of time; the cursor keeps its place and no retry day is
        // set.
        if (spot == PENDING) return false;
        if (spot != null) {
            g.take(spot.mid(), spot.kind(), spot.logs(), spot.dirt());
            NestManager.data(level).m_77762_();
            return true;
        }
        // A pass that met an unloaded chunk is run again rather than given up for days.
        if (CrowSettings.get().fixes() && n.gardenUnloaded) return false;
        g.retry = day + RETRY_DAYS;
        NestManager.data(level).m_77762_();
        if (!always()) return false;
        // No land fits: the garden goes underground. With rooms on the room search takes it up.
        g.failed = day;
        // True is returned although no plot was placed: a room is now wanted.
        if (!Rooms.on()) FarmSurveyor.survey(level, n, layout, Extra.GARDEN, deadline);
        ZenroVel.LOGGER.debug("Nest {}: no land for the garden, a room is wanted", n.id);
        return true;
    }

    private static boolean surveySecond(ServerLevel level, Nest n, NestLayout layout, long day, long deadline) {
        State g = n.garden2;
        // The second plot has no room to fall back on and never sets failed.
        if (!treeReady(n)) return false;
        Spot spot = find(level, n, layout, SZConfig.testGarden2At, n.garden, deadline, true);
        if (spot == PENDING) return false;
        if (spot != null) {
            g.take(spot.mid(), spot.kind(), spot.logs(), spot.dirt());
            NestManager.data(level).m_77762_();
            return true;
        }
        if (CrowSettings.get().fixes() && n.garden2Unloaded) return false;
        g.retry = day + RETRY_DAYS;
        NestManager.data(level).m_77762_();
        return false;
    }

    /** What {@link #find} gives back when it ran out of time; the pass goes on at the next call. */
    private static final Spot PENDING = new Spot(BlockPos.f_121853_, PLOT, new long[0], new long[0]);

    /**
     * The first spot that fits: the pinned one alone when given, else the band by the tree, else
     * (with the garden always on) any land of the claim. Walks on from the nest's cursor and stops
     * when the clock passes {@code deadline}, leaving the cursor where it stopped.
     */
    @Nullable
    private static Spot find(ServerLevel level, Nest n, NestLayout layout, @Nullable BlockPos pinned,
                             @Nullable State other, long deadline, boolean second) {
        // A pinned spot is judged by the old rules only, never as a raised bed.
        if (pinned != null) {
            BlockPos mid = fits(level, n, layout, pinned, true, other);
            // Only a chunk reason counts as having met an unloaded chunk.
            setUnloaded(n, second, mid == null && lastMisfit.startsWith("chunk"));
            return mid != null ? new Spot(mid, PLOT, new long[0], new long[0]) : null;
        }
        List<BlockPos> near = candidates(n, layout);
        // The claim-wide list also starts at NEAR_MIN, so the near band's columns are tried again
        // under the raised-bed rules once the old rules failed.
        List<BlockPos> all = always() ? candidatesAlways(n, layout) : List.of();
        int size = near.size() + all.size();
        // The cursor is clamped, so a list that shrank since the last call ends the pass at once.
        int from = Math.max(0, Math.min(second ? n.garden2Try : n.gardenTry, size));
        // The flag is reset only when a pass starts and set by any chunk miss, so it tells whether
        // the whole pass met an unloaded chunk.
        if (from == 0) setUnloaded(n, second, false);
        String why = null;
        for (int i = from; i < size; i++) {
            // The deadline is checked after the first column, so each call moves the cursor by at
            // least one.
            if (i > from && System.nanoTime() > deadline) {
                setTry(n, second, i);
                return PENDING;
            }
            Spot spot;
            if (i < near.size()) {
                BlockPos mid = fits(level, n, layout, near.get(i), false, other);
                spot = mid != null ? new Spot(mid, PLOT, new long[0], new long[0]) : null;
                // The old rules' reason is the one reported when nothing fits.
                if (spot == null && why == null) why = lastMisfit;
            } else {
                spot = fitsAlways(level, n, layout, all.get(i - near.size()), other);
            }
            if (spot == null && lastMisfit.startsWith("chunk")) setUnloaded(n, second, true);
            if (spot != null) {
                setTry(n, second, 0);
                return spot;
            }
        }
        // Found or not, the next pass starts again at 0.
        setTry(n, second, 0);
        // After a full miss the near band's first reason is reported, not the claim-wide search's
        // last.
        if (why != null) lastMisfit = why;
        return null;
    }

    private static void setTry(Nest n, boolean second, int i) {
        if (second) n.garden2Try = i;
        else n.gardenTry = i;
    }

    private static void setUnloaded(Nest n, boolean second, boolean unloaded) {
        if (second) n.garden2Unloaded = unloaded;
        else n.gardenUnloaded = unloaded;
    }

    /** Columns in the band around the crow tree, nearest first, at the tree's ground height. */
    private static List<BlockPos> candidates(Nest n, NestLayout layout) {
        return around(n, NEAR_MIN, NEAR_MAX);
    }

    /** Columns anywhere in the claim, nearest to the crow tree first, at the tree's ground height. */
    public static List<BlockPos> candidatesAlways(Nest n, NestLayout layout) {
        BoundingBox claim = n.claim();
        int reach = Math.max(claim.m_71056_(), claim.m_71058_());
        return around(n, NEAR_MIN, reach);
    }

    private static List<BlockPos> around(Nest n, int from, int to) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos tree = n.crows.tree.pos;
        if (tree == null) return out;
        BoundingBox claim = n.claim();
        // Columns sit one below the tree's base, on the ground it stands on.
        int y = tree.m_123342_() - 1;
        for (int dx = -to; dx <= to; dx++) {
            for (int dz = -to; dz <= to; dz++) {
                // Chebyshev distance: the band 5..16 is a square ring of 33 x 33 - 9 x 9 = 1008
                // columns before the claim filter.
                int d = Math.max(Math.abs(dx), Math.abs(dz));
                int x = tree.m_123341_() + dx, z = tree.m_123343_() + dz;
                // The plot with its margin must stay inside the claim.
                if (d < from || x - 2 < claim.m_162395_() || x + 2 > claim.m_162399_()
                        || z - 2 < claim.m_162398_() || z + 2 > claim.m_162401_()) continue;
                out.add(new BlockPos(x, y, z));
            }
        }
        // Nearest first; ties by position, so the order is the same every time.
        out.sort(Comparator.comparingDouble((BlockPos p) -> p.m_123331_(tree))
                .thenComparingInt(BlockPos::m_123341_).thenComparingInt(BlockPos::m_123343_));
        return out;
    }

    /**
     * The plot's centre at this column, on no-man's land by the old rules, or null with the reason
     * in {@link #lastMisfit}. A fixed spot is taken as it is; otherwise the column's surface is
     * found without loading chunks.
     */
    @Nullable
    public static BlockPos fits(ServerLevel level, Nest n, NestLayout layout, BlockPos at, boolean fixed) {
        return fits(level, n, layout, at, fixed, null);
    }

    @Nullable
    private static BlockPos fits(ServerLevel level, Nest n, NestLayout layout, BlockPos at, boolean fixed,
                                 @Nullable State other) {
        // box(at, 3) spans 9 x 9 columns, covering the 7 x 7 area that land() reads for player
        // blocks.
        if (!loaded(level, box(at, 3))) return misfit("chunk");
        BlockPos mid = at;
        if (!fixed) {
            LevelChunk chunk = NestAccess.chunk(level, at);
            if (chunk == null) return misfit("chunk");
            // The surface comes from the chunk's own heightmap, so no chunk is loaded; leaves do
            // not count as surface.
            mid = new BlockPos(at.m_123341_(), top(chunk, at, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES), at.m_123343_());
            // A tree's ground at y 64 allows a plot base from y 52 to y 76.
            if (Math.abs(mid.m_123342_() - at.m_123342_()) > RISE) return misfit("rise");
        }
        if (HomeRegistry.livedIn(level, mid)) return misfit("lived");
        String why = land(level, n, mid, other);
        if (why != null) return misfit(why);
        // The 3x3 ground must be earth, level with the water, with something under the water.
        for (int bit = 0; bit <= WATER; bit++) {
            // The eight ring cells and the water cell must all be earth; farmland and water are
            // laid in their place.
            BlockPos p = cell(mid, bit);
            BlockState s = NestAccess.state(level, p);
            if (s == null || !s.m_204336_(BlockTags.f_144274_)) return misfit("ground " + s + " at " + p);
        }
        BlockState under = NestAccess.state(level, mid.m_7495_());
        if (under == null || OpSafety.airLike(under)) return misfit("ground under the water");
        why = above(level, mid);
        return why != null ? misfit(why) : mid;
    }

    /**
     * A spot on any land of the claim at this column: a plot where the ground is level, a raised
     * bed where it is not. Null with the reason in {@link #lastMisfit}.
     */
    @Nullable
    public static Spot fitsAlways(ServerLevel level, Nest n, NestLayout layout, BlockPos column) {
        return fitsAlways(level, n, layout, column, null);
    }

    @Nullable
    private static Spot fitsAlways(ServerLevel level, Nest n, NestLayout layout, BlockPos column,
                                   @Nullable State other) {
        // The same 9 x 9 chunk check as fits.
        if (!loaded(level, box(column, 3))) return misfit2("chunk");
        // The surface of every column under the plot and its frame.
        int[][] top = new int[5][5];
        // lo and hi span all 25 columns, innerLo and innerHi only the 3x3 under the plot.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, innerLo = Integer.MAX_VALUE, innerHi = Integer.MIN_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos c = column.m_7918_(dx, 0, dz);
                LevelChunk chunk = NestAccess.chunk(level, c);
                if (chunk == null) return misfit2("chunk");
                int y = top(chunk, c, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                top[dx + 2][dz + 2] = y;
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                    innerLo = Math.min(innerLo, y);
                    innerHi = Math.max(innerHi, y);
                }
            }
        }
        // A level plot needs only its inner 3x3 at one height; the frame ring may be uneven by any
        // amount.
        boolean level3 = innerLo == innerHi;
        // A bed's top is the highest of all 25 columns, so the ground is built up and nothing is
        // dug down.
        int y = level3 ? innerHi : hi;
        BlockPos mid = new BlockPos(column.m_123341_(), y, column.m_123343_());
        if (Math.abs(y - column.m_123342_()) > RISE) return misfit2("rise");
        // Columns between y 63 and y 66 give a bed at 66, a step of 3 and allowed; one column at y
        // 62 makes it steep.
        if (!level3 && y - lo > BED_STEP) return misfit2("steep");
        String why = land(level, n, mid, other);
        if (why != null) return misfit2(why);
        // Natural ground under every column; for a bed, no player block in the fill either.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos g = new BlockPos(mid.m_123341_() + dx, top[dx + 2][dz + 2], mid.m_123343_() + dz);
                BlockState s = NestAccess.state(level, g);
                boolean inner = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                // Inner columns must be earth; frame columns may be any natural block.
                if (s == null || (inner ? !s.m_204336_(BlockTags.f_144274_) : !OpSafety.natural(level, g, s))) {
                    return misfit2("ground " + s + " at " + g);
                }
            }
        }
        why = above(level, mid);
        if (why != null) return misfit2(why);
        if (level3) {
            // A level plot needs its ring's ground level too, or it would sit in a hollow.
            BlockState under = NestAccess.state(level, mid.m_7495_());
            if (under == null || OpSafety.airLike(under)) return misfit2("ground under the water");
            return new Spot(mid, PLOT, new long[0], new long[0]);
        }
        // The raised bed: a log frame around the plot down to the ground, dirt under the plot.
        LongArrayList logs = new LongArrayList();
        LongArrayList dirt = new LongArrayList();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean frame = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                int ground = top[dx + 2][dz + 2];
                if (frame) {
                    // The frame's top stands at the plot's height, replacing the ground there.
                    for (int yy = Math.min(ground + 1, y); yy <= y; yy++) {
                        // Frame ground at 63 under a bed at y 66 gets logs at 64, 65 and 66;
                        // ground already at 66 gets one log at 66, replacing that block.
                        logs.add(BlockPos.m_121882_(mid.m_123341_() + dx, yy, mid.m_123343_() + dz));
                    }
                } else {
                    // The fill stops below y, where the cells go: inner ground at 64 under y 66
                    // gets dirt at 65 only.
                    for (int yy = ground + 1; yy < y; yy++) {
                        dirt.add(BlockPos.m_121882_(mid.m_123341_() + dx, yy, mid.m_123343_() + dz));
                    }
                }
            }
        }
        return new Spot(mid, BED, logs.toLongArray(), dirt.toLongArray());
    }

    /** The land rules both searches share: claim, nests, houses, villages, the tree, the other plot. */
    @Nullable
    private static String land(ServerLevel level, Nest n, BlockPos mid, @Nullable State other) {
        // The plot with its one-block frame, 5 x 5 columns, must lie inside the claim.
        BoundingBox lay = box(mid, 1);
        BoundingBox claim = n.claim();
        if (lay.m_162395_() < claim.m_162395_() || lay.m_162399_() > claim.m_162399_()
                || lay.m_162398_() < claim.m_162398_() || lay.m_162401_() > claim.m_162401_()) return "claim";
        // Touching the claim of any other living nest rules the spot out.
        for (Nest o : NestManager.nests(level)) {
            BoundingBox c = o.claim();
            if (o != n && o.isAlive() && !o.dissolved
                    && lay.m_162395_() <= c.m_162399_() && lay.m_162399_() >= c.m_162395_()
                    && lay.m_162398_() <= c.m_162401_() && lay.m_162401_() >= c.m_162398_()) return "other nest";
        }
        if (CrowTree.houseReaches(level, lay)) return "house";
        // Every chunk the 5 x 5 box touches is tested for a village at its origin column.
        for (int cx = lay.m_162395_() >> 4; cx <= lay.m_162399_() >> 4; cx++) {
            for (int cz = lay.m_162398_() >> 4; cz <= lay.m_162401_() >> 4; cz++) {
                if (CrowRules.villageKey(level, new BlockPos(cx << 4, 0, cz << 4)) != null) return "village";
            }
        }
        var tree = n.crows.tree;
        // The tree's box is grown by one block, keeping a gap between tree and frame.
        if (tree.pos != null && lay.m_71049_(CrowTree.box(tree.pos, tree.turn).m_191961_(1))) return "tree";
        // The two plots' frames may not overlap.
        if (other != null && other.pos != null && lay.m_71049_(box(other.pos, 1))) return "plot";
        // A player's block anywhere near the plot keeps the garden off it.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos p = mid.m_7918_(dx, dy, dz);
                    // The plot's own ground is judged by the ground rule.
                    if (dy == 0 && Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue;
                    BlockState s = NestAccess.state(level, p);
                    if (s != null && !OpSafety.airLike(s) && !OpSafety.natural(level, p, s)) {
                        return "player block " + s.m_60734_() + " at " + p;
                    }
                }
            }
        }
        return null;
    }

    /** What the space over the plot must be: free for the crops, open to the sky, warm enough. */
    @Nullable
    private static String above(ServerLevel level, BlockPos mid) {
        // The eight crop cells above the ring must be open.
        for (int bit = 9; bit < CELLS; bit++) {
            BlockState s = NestAccess.state(level, cell(mid, bit));
            if (s == null || !OpSafety.airLike(s)) return "crop " + s + " at " + cell(mid, bit);
        }
        for (int bit = 0; bit <= WATER; bit++) {
            BlockPos p = cell(mid, bit);
            LevelChunk chunk = NestAccess.chunk(level, p);
            if (chunk == null) return "chunk";
            // Every ground cell must be the top blocking block of its column, so nothing roofs the
            // plot.
            if (top(chunk, p, Heightmap.Types.MOTION_BLOCKING) > mid.m_123342_()) return "roof at " + p.m_123341_() + " " + p.m_123343_();
        }
        Boolean cold = SZConfig.testGardenCold;
        // testGardenCold, when set, overrides the biome's own temperature test.
        if (cold != null ? cold : !level.m_204166_(mid).m_203334_().m_198906_(mid)) return "cold";
        return null;
    }

    /** The column's top block height. */
    private static int top(LevelChunk chunk, BlockPos p, Heightmap.Types type) {
        return chunk.m_5885_(type, p.m_123341_() & 15, p.m_123343_() & 15);
    }

    private static boolean loaded(ServerLevel level, BoundingBox b) {
        // Chunk coordinates are block coordinates shifted right by four.
        for (int cx = b.m_162395_() >> 4; cx <= b.m_162399_() >> 4; cx++) {
            for (int cz = b.m_162398_() >> 4; cz <= b.m_162401_() >> 4; cz++) {
                if (!NestAccess.loaded(level, ChunkPos.m_45589_(cx, cz))) return false;
            }
        }
        return true;
    }

    @Nullable
    private static BlockPos misfit(String why) {
        // lastMisfit is one static field for all nests; it holds the latest miss's reason only.
        lastMisfit = why;
        return null;
    }

    @Nullable
    private static Spot misfit2(String why) {
        lastMisfit = why;
        return null;
    }

    // ============================================================== laying the plot

    /**
     * Lay one missing cell of either plot that no watcher can see, as {@code actor}: first a raised
     * bed's frame and fill, then the cells in bit order. Returns 1 when a block was placed.
     */
    public static int flush(ServerLevel level, Nest n, List<ServerPlayer> watchers, Mob actor) {
        if (!on() || n.state != NestState.ACTIVE || !n.isAlive() || n.dissolved) return 0;
        // Laying waits on the nest's griefing check too.
        if (!NestManager.griefing(level, n)) return 0;
        long day = ModDays.day(level);
        // The first plot is served before the second.
        for (int k = 0; k < 2; k++) {
            State g = k == 0 ? n.garden : n.garden2;
            if (g.pos == null) continue;
            int done = flush(level, n, g, k, watchers, actor, day);
            // A used-up try (-1) also ends the call, so at most one placement is attempted per
            // call; the caller sees it as 0.
            if (done != 0) return Math.max(0, done);
        }
        return 0;
    }

    /** 1 placed, -1 a try used up, 0 nothing to do here. */
    private static int flush(ServerLevel level, Nest n, State g, int k, List<ServerPlayer> watchers,
                             Mob actor, long day) {
        // A raised bed's fill goes first, then its frame, then the plot's cells; the bed lists are
        // walked again on every call.
        if (g.kind == BED) {
            for (long c : g.bedDirt) {
                int r = lay(level, n, BlockPos.m_122022_(c), BED_DIRT, watchers, actor, false);
                if (r != 0) return r;
            }
            for (long c : g.bedLogs) {
                int r = lay(level, n, BlockPos.m_122022_(c), BED_LOG, watchers, actor, true);
                if (r != 0) return r;
            }
        }
        // Skipped cells are never retried; a plot whose bits are all placed or skipped has nothing
        // left to lay.
        int missing = ALL & ~(g.placed | g.skipped);
        // A cell found gone is laid again only on a later day.
        if (missing == 0 || g.lost == day) return 0;
        for (int bit = 0; bit < CELLS; bit++) {
            if ((missing & (1 << bit)) == 0) continue;
            BlockPos pos = cell(g.pos, bit);
            // An unloaded, watched or unreadable cell is passed over for now and the next bit is
            // tried.
            if (!NestAccess.loadedAround(level, pos)) continue;
            if (NestMaterializer.watched(watchers, new BoundingBox(pos))) continue;
            BlockState at = NestAccess.state(level, pos);
            if (at == null) continue;
            if (stands(bit, at)) {
                // Already there (a room's farmland): counted, nothing to place.
                g.placed |= 1 << bit;
                g.seen |= 1 << bit;
                planted(level, n, g, k, day);
                continue;
            }
            if (bit > WATER) {
                int soil = bit - 9;
                // A crop whose farmland was given up is given up too; a skip that dropped the spot
                // ends the call.
                if ((g.skipped & (1 << soil)) != 0) { skip(level, n, g, bit, day); if (g.pos == null) return 0; continue; }
                // A crop waits for its farmland; bits run upward, so the farmland is tried earlier
                // in the same call.
                if ((g.placed & (1 << soil)) == 0) continue;
            }
            // Earth under a ring or water cell may be replaced; anything else must be open space
            // without a block entity, or the cell is given up.
            boolean ground = bit <= WATER && at.m_204336_(BlockTags.f_144274_);
            if (!ground && (!OpSafety.airLike(at) || NestAccess.blockEntity(level, pos) != null)) {
                skip(level, n, g, bit, day);
                if (g.pos == null) return 0;
                continue;
            }
            BlockState state = state(bit);
            // One key per nest, plot and bit: the bit (below 17) fits bits 0..4, k bit 5, the nest
            // id from bit 8. Nest 3, second plot, bit 12 gives 768 | 32 | 12 = 812.
            long key = ((long) n.id << 8) | (k << 5) | bit;
            // The actor is moved to the cell's centre, so the placement event comes from there.
            actor.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            if (!OpSafety.placeWithEvent(level, pos, state, actor)) {
                // Failures add up across calls; a success clears the count, and the 20th failure
                // gives the cell up.
                int fails = FAILS.addTo(key, 1) + 1;
                if (fails >= 20) {
                    FAILS.remove(key);
                    skip(level, n, g, bit, day);
                }
                return -1;   // one attempt a call
            }
            FAILS.remove(key);
            g.placed |= 1 << bit;
            g.seen |= 1 << bit;
            placedSound(level, pos, state, actor);
            planted(level, n, g, k, day);
            NestManager.data(level).m_77762_();
            return 1;
        }
        return 0;
    }

    /** One block of a raised bed's frame or fill; 0 when it is there already or cannot go. */
    private static int lay(ServerLevel level, Nest n, BlockPos pos, BlockState state, List<ServerPlayer> watchers,
                           Mob actor, boolean log) {
        if (!NestAccess.loadedAround(level, pos)) return 0;
        BlockState at = NestAccess.state(level, pos);
        // A block already right returns 0, so the walk goes on to the next one.
        if (at == null || (log ? at.m_204336_(BlockTags.f_13106_) : at.m_60713_(Blocks.f_50493_))) return 0;
        // The frame may replace the ground at its top; otherwise only open space is filled.
        boolean free = OpSafety.airLike(at) || log && at.m_204336_(BlockTags.f_144274_);
        if (!free || NestMaterializer.watched(watchers, new BoundingBox(pos))) return 0;
        actor.m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        // A refused bed block is not counted and is tried again on the next call.
        if (!OpSafety.placeWithEvent(level, pos, state, actor)) return -1;
        placedSound(level, pos, state, actor);
        NestManager.data(level).m_77762_();
        return 1;
    }

    private static void placedSound(ServerLevel level, BlockPos pos, BlockState state, Mob actor) {
        level.m_5594_(null, pos, state.getSoundType(level, pos, actor).m_56777_(), SoundSource.BLOCKS, 1, 0.8f);
        // The game event lets listeners notice the placement.
        level.m_142346_(actor, GameEvent.f_157797_, pos);
    }

    /** The first time every cell is laid: the plot is planted today, once in the chronicle. */
    private static void planted(ServerLevel level, Nest n, State g, int k, long day) {
        // Skipped cells count as done; harvest >= 0 makes this run once per spot.
        if (((g.placed | g.skipped) & ALL) != ALL || g.harvest >= 0) return;
        // The paper harvest's three-day clock starts from this day.
        g.harvest = day;
        Chronicle.note(level, n, k == 0 ? "garden_planted" : "garden2_planted", 0, 0, "");
    }

    /** Give a cell up; with too many given up the spot is dropped. */
    private static void skip(ServerLevel level, Nest n, State g, int bit, long day) {
        g.skipped |= 1 << bit;
        g.placed &= ~(1 << bit);
        // The seventh given-up cell, more than MAX_SKIPPED, drops the spot.
        if (Integer.bitCount(g.skipped) > MAX_SKIPPED) {
            ZenroVel.LOGGER.debug("Nest {}: a garden plot at {} was dropped (blocked)", n.id, g.pos);
            g.drop(day);
        }
        NestManager.data(level).m_77762_();
    }

    // ============================================================== the watch

    /**
     * Look at the plots: laid cells that stand are seen, gone ones are noted lost today. By day a
     * player near the plot draws one crow sortie at most every {@link #GUARD_TICKS}. Returns whether
     * anything changed.
     */
    public static boolean watch(ServerLevel level, Nest n, long t, boolean near) {
        if (!on()) return false;
        long day = ModDays.day(level);
        boolean dirty = false;
        for (State g : new State[]{n.garden, n.garden2}) {
            if (g.pos == null) continue;
            for (int bit = 0; bit < CELLS; bit++) {
                // Only cells counted as placed are checked; unloaded ones keep their bits.
                if ((g.placed & (1 << bit)) == 0) continue;
                BlockState s = NestAccess.state(level, cell(g.pos, bit));
                if (s == null) continue;
                // A missing cell loses its placed and seen bits, and lost keeps flush from laying
                // it again today.
                if (!stands(bit, s)) {
                    g.placed &= ~(1 << bit);
                    g.seen &= ~(1 << bit);
                    g.lost = day;
                    dirty = true;
                } else if ((g.seen & (1 << bit)) == 0) {
                    g.seen |= 1 << bit;
                    dirty = true;
                }
            }
            // t < guard lets a sortie happen after the tick count fell below the stored one; a
            // room plot never draws crows.
            if (near && g.kind != ROOM && day(level) && (g.guard < 0 || t < g.guard || t - g.guard >= GUARD_TICKS)) {
                ServerPlayer p = intruder(level, g.pos);
                if (p != null && CrowDirector.angryFlock(level, n, p, t, GUARD_CROWS) > 0) {
                    g.guard = t;
                    dirty = true;
                }
            }
        }
        if (dirty) NestManager.data(level).m_77762_();
        return dirty;
    }

    /** Crows keep watch only by day. */
    private static boolean day(ServerLevel level) {
        return NestClock.tod(level) < NestClock.DUSK;
    }

    /** The nearest counted player by the plot, or null. */
    @Nullable
    private static ServerPlayer intruder(ServerLevel level, BlockPos mid) {
        ServerPlayer best = null;
        // Only players within GUARD_NEAR of the plot's 5 x 5 box count: 8 squared is 64.
        double bestD = GUARD_NEAR * GUARD_NEAR;
        for (ServerPlayer p : level.m_6907_()) {
            if (!NestManager.isRealPlayer(p) || p.m_7500_()) continue;
            double d = NestMaterializer.distanceSq(p.m_20182_(), box(mid, 1));
            // With <=, a later player at equal distance wins.
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * A player broke a plot cell: a survival player's theft is noted in the chronicle, and by day
     * the crows rise against him. Returns the crows sent.
     */
    public static int robbed(ServerLevel level, BlockPos pos, Player player) {
        if (!on() || !(player instanceof ServerPlayer sp) || !NestManager.isRealPlayer(sp) || sp.m_7500_()) return 0;
        // Nests are looked up in the server's overworld, whatever level the break came from.
        ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        for (Nest n : NestManager.nests(overworld)) {
            State g = n.isAlive() && !n.dissolved ? plotAt(n, pos) : null;
            // Breaking a cell not counted as placed is not a theft.
            if (g == null || (g.placed & (1 << bitOf(g.pos, pos))) == 0) continue;
            // The theft is noted even when no crows can be sent.
            Chronicle.note(overworld, n, "garden_robbed", 0, 0, player.m_6302_());
            long now = overworld.m_46467_();
            int sent = 0;
            // The same day rule and cooldown as watch; only a flock actually sent restarts the
            // cooldown.
            if (g.kind != ROOM && day(overworld) && (g.guard < 0 || now < g.guard || now - g.guard >= GUARD_TICKS)) {
                sent = CrowDirector.angryFlock(overworld, n, sp, now, GUARD_CROWS);
                if (sent > 0) g.guard = now;
            }
            NestManager.data(overworld).m_77762_();
            // The first nest holding the position handles the break.
            return sent;
        }
        return 0;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() != null) {
            robbed(level, event.getPos(), event.getPlayer());
        }
    }

    // ============================================================== the gardener

    /** The nest a resident tends at night, or null: by day, off, away on a raid, or busy. */
    @Nullable
    public static Nest tenderNest(ServerLevel level, Mob mob, ZombieMind mind, long now) {
        if (!on() || !NestClock.night(NestClock.tod(level))) return null;
        NestLink home = mind.home;
        // A resident away on a raid, with a target, or alarmed does not tend.
        if (home == null || home.raid != 0 || mob.m_5448_() != null || Infirmary.alarmed(mind, now)) return null;
        Nest n = NestLarder.nestOf(mob);
        if (n == null || n.state != NestState.ACTIVE || !n.isAlive() || n.dissolved) return null;
        return n.garden.pos != null || n.garden2.pos != null ? n : null;
    }

    /** The one who holds the garden's claim, or null. */
    @Nullable
    public static UUID tender(Nest n, long now) {
        Claim c = CLAIMS.get(n.id);
        // After until the claim reads as free.
        return c != null && now <= c.until() ? c.by() : null;
    }

    /** Whether he may go now: not resting, the night's quota not reached, no farmer hand to go first. */
    public static boolean mayGo(ServerLevel level, Nest n, Mob mob, long now) {
        Long rest = REST.get(mob.m_20148_());
        if (rest != null && now < rest) return false;
        if (tonight(level, n) >= nightCrops(n)) return false;
        // A farmer hand may always go within the quota; anyone else only while no farmer hand is
        // alive and rested.
        return Hands.of(n, mob.m_20148_()) == Trade.FARMER || !farmerFree(level, n, now);
    }

    /** A living farmer hand of the nest that does not rest. */
    private static boolean farmerFree(ServerLevel level, Nest n, long now) {
        for (Hands.Entry e : n.village.hands) {
            if (e.trade() != Trade.FARMER) continue;
            Long rest = REST.get(e.uuid());
            if (level.m_8791_(e.uuid()) instanceof Mob m && m.m_6084_() && (rest == null || now >= rest)) return true;
        }
        return false;
    }

    /** Take or renew the claim; a farmer hand takes it over from anyone else. */
    public static boolean claim(Nest n, Mob mob, long now, long ttl) {
        UUID id = mob.m_20148_();
        Claim c = CLAIMS.get(n.id);
        // Another's live claim holds unless the newcomer is a farmer hand and the holder is not;
        // the holder itself can always renew.
        if (c != null && now <= c.until() && !c.by().equals(id)
                && (Hands.of(n, id) != Trade.FARMER || Hands.of(n, c.by()) == Trade.FARMER)) return false;
        CLAIMS.put(n.id, new Claim(id, now + ttl));
        return true;
    }

    public static void release(Nest n, Mob mob) {
        Claim c = CLAIMS.get(n.id);
        // Only the holder can release; anyone else's call does nothing.
        if (c != null && c.by().equals(mob.m_20148_())) CLAIMS.remove(n.id);
    }

    /** A gardener gives up until the given tick. */
    public static void rest(UUID mob, long until) {
        REST.put(mob, until);
    }

    /** The first ripe crop of either plot, or null. */
    @Nullable
    public static BlockPos ripe(ServerLevel level, Nest n) {
        for (State g : new State[]{n.garden, n.garden2}) {
            if (g.pos == null) continue;
            for (int bit = 9; bit < CELLS; bit++) {
                if ((g.placed & (1 << bit)) == 0) continue;
                BlockPos p = cell(g.pos, bit);
                BlockState s = NestAccess.state(level, p);
                if (s != null && stands(bit, s) && s.m_60734_() instanceof CropBlock c && c.m_52307_(s)) return p;
            }
        }
        return null;
    }

    /**
     * Pick a ripe crop: one crop into the larder, a young one set in its place. Counts towards
     * tonight's quota and against the next paper harvest.
     */
    public static boolean pick(ServerLevel level, Nest n, BlockPos crop, Mob mob) {
        if (!on() || tonight(level, n) >= nightCrops(n)) return false;
        State g = plotAt(n, crop);
        int bit = g != null ? bitOf(g.pos, crop) : -1;
        // bit <= WATER also rejects -1, so only counted crop cells can be picked.
        if (bit <= WATER || (g.placed & (1 << bit)) == 0) return false;
        BlockState s = NestAccess.state(level, crop);
        if (s == null || !stands(bit, s) || !(s.m_60734_() instanceof CropBlock c) || !c.m_52307_(s)) return false;
        // The ripe crop is replaced by a young one through the placement event; a refusal picks
        // nothing.
        if (!OpSafety.placeWithEvent(level, crop, state(bit), mob)) return false;
        NestBank bank = NestManager.bank(level, n);
        // One crop item per pick, whatever the block itself would drop.
        bank.larder.absorb(new ItemStack(crop(bit)));
        bank.m_77762_();
        g.live++;
        // TONIGHT holds {day, count}; a new day resets the count, so the quota runs per day.
        long[] night = TONIGHT.computeIfAbsent(n.id, k -> new long[]{-1, 0});
        long today = ModDays.day(level);
        if (night[0] != today) { night[0] = today; night[1] = 0; }
        night[1]++;
        NestManager.data(level).m_77762_();
        return true;
    }

    /** Crops picked tonight. */
    public static int tonight(ServerLevel level, Nest n) {
        long[] night = TONIGHT.get(n.id);
        return night != null && night[0] == ModDays.day(level) ? (int) night[1] : 0;
    }

    /** How many crops may be picked a night: a quota per plot. */
    public static int nightCrops(Nest n) {
        // 0, 4 or 8 crops a night with no, one or two plots placed.
        return NIGHT_CROPS * ((n.garden.pos != null ? 1 : 0) + (n.garden2.pos != null ? 1 : 0));
    }

    // ============================================================== on paper

    /**
     * The paper harvest, every third day: the crops seen standing, up to gardenCrops a plot, less
     * what the gardener picked; a farmer hand adds one to a harvest that pays anything.
     */
    public static void daily(Nest n, NestBank bank, long day) {
        if (!on()) return;
        for (State g : new State[]{n.garden, n.garden2}) {
            // An unplanted plot (harvest -1) and one harvested less than three days ago are passed
            // over.
            if (g.pos == null || g.harvest < 0 || day - g.harvest < HARVEST_DAYS) continue;
            g.harvest = day;
            List<Integer> seen = new ArrayList<>(8);
            for (int bit = 9; bit < CELLS; bit++) if ((g.seen & (1 << bit)) != 0) seen.add(bit);
            // 5 crops seen, gardenCrops 4 and 1 picked by the gardener pay 4 - 1 = 3.
            int pay = Math.min(SZConfig.gardenCrops(), seen.size()) - g.live;
            // live is reset even when nothing is paid.
            g.live = 0;
            // With no crop seen, pay is at most 0, so the modulo below never divides by zero.
            if (pay <= 0) continue;
            // Each farmer hand adds one, but only to a harvest that already pays.
            pay += Hands.count(n, Trade.FARMER);
            // Items cycle through the seen crops: 3 paid over bits 9 and 10 give the crops of bits
            // 9, 10 and 9.
            for (int i = 0; i < pay; i++) bank.larder.absorb(new ItemStack(crop(seen.get(i % seen.size()))));
        }
    }

    // ============================================================== lines

    /** The first plot's line for nest secrets: its cells, crops and harvest, or why there is none. */
    public static Component line(Nest n, long day) {
        State g = n.garden;
        if (g.pos != null) return row("zenrovel.command.secrets.garden", g, day);
        Extra room = NestExtras.of(n, Extra.GARDEN);
        // && binds tighter than ||: a room not in state 3, or a stuck room search, shows
        // garden_room before any tree or retry reason.
        String why = room != null && room.state != 3 || roomStuck(n, day) ? "garden_room"
                : !treeReady(n) ? "no_tree" : g.retry > day ? "no_plot" : "wait";
        Component reason = Component.m_237115_("zenrovel.secret.why." + why);
        return ChatUi.no(Component.m_237110_("zenrovel.command.secrets.garden.none", reason,
                Math.max(0, g.retry - day)), reason);
    }

    /** The second plot's line, or null when it has none. */
    @Nullable
    public static Component line2(Nest n, long day) {
        return n.garden2.pos != null ? row("zenrovel.command.secrets.garden2", n.garden2, day) : null;
    }

    private static Component row(String key, State g, long day) {
        int crops = Integer.bitCount(g.seen & CROPS);
        // Days to the next paper harvest, never below 0; "-" before planting.
        Object next = g.harvest < 0 ? "-" : Math.max(0, g.harvest + HARVEST_DAYS - day);
        Component line = Component.m_237110_(key, Integer.bitCount(g.placed), CELLS, crops, next);
        // Only a plot with all 17 cells placed shows as done; skipped cells keep it from that.
        return g.placed == ALL ? ChatUi.ok(line) : line;
    }

    /** Where the first plot is and what it is, or null. */
    @Nullable
    public static Component where(Nest n) {
        return n.garden.pos != null ? where("zenrovel.command.secrets.garden.where", n.garden) : null;
    }

    public static Component where2(Nest n) {
        return n.garden2.pos != null ? where("zenrovel.command.secrets.garden2.where", n.garden2) : Component.m_237119_();
    }

    private static Component where(String key, State g) {
        return Component.m_237110_(key, Component.m_237115_("zenrovel.garden.kind." + KIND_KEYS[g.kind]),
                g.pos.m_123341_(), g.pos.m_123342_(), g.pos.m_123343_());
    }

    // ============================================================== housekeeping

    public static void clear() {
        // These maps are not saved; they are emptied on server start and stop.
        FAILS.clear();
        CLAIMS.clear();
        TONIGHT.clear();
        REST.clear();
    }

    @SubscribeEvent public static void onServerStarting(ServerStartingEvent event) { clear(); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { clear(); }
}
