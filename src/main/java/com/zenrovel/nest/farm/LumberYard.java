package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.registry.ModTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The lumber yard: a shed with a woodpile that feeds the forge's planks and the mines' props.
 * At night one resident fells one natural tree the scan found and leaves a sapling in its place;
 * with the grove on, saplings are planted on the nest's open land too. Unwatched, a paper day
 * brings a few logs while a tree is known.
 *
 * <p>The record's room keeps Logs (the pile), Live (logs felled live since the last paper day),
 * Felled (the day of the last felling), Wood, Trees (bases from the last scan), Grove (planted
 * saplings), PlantAt (tonight's planting spot), PlantDay/Planted and NoPlant.
 */
public final class LumberYard {

    /** Most logs the pile holds. */
    public static final int CAP = 64;
    /** Ticks between tree scans, and the farm step (of every 100 ticks) a scan starts on. */
    public static final int SCAN_EVERY = 1200;
    /**
     * A scan is due when (t + n.id) mod SCAN_EVERY equals STEP_AT, so each nest starts on its own
     * tick. For example, a nest with id 7 is due at t = 43, then at t = 1243.
     */
    public static final int STEP_AT = 50;
    /** Time one scan slice may take. */
    private static final long SCAN_NANOS = 1_000_000L;
    /** Planting spots looked at per farm step, and the nearest a spot may be to the mouth. */
    private static final int SPOTS_PER_STEP = 64;
    /**
     * Compared as a squared distance. Offset (4, 2) gives 20 and is too near; offset (4, 4) gives
     * 32 and may be picked.
     */
    private static final int MIN_SPOT = 5;

    /**
     * form() tells the shapes apart only by cell count. If both kits had the same size, the
     * freestanding answer would win.
     */
    private static final int FREE_CELLS = ExtraKit.freeShedCells().size();
    private static final int HALL_CELLS = ExtraKit.gardenCells().size();

    /** The feller's claim and the tree being chopped, per nest; not saved. */
    private static final class Work {
        @Nullable UUID feller;
        long until;
        @Nullable BlockPos chopping;
        int spotCursor;
    }

    /**
     * Entries go once a nest is no longer referenced. Nothing here is saved, so claims, chopping
     * and the spot cursor start over after clear().
     */
    private static final Map<Nest, Work> WORK = new WeakHashMap<>();

    private LumberYard() {}

    private static Work work(Nest n) {
        return WORK.computeIfAbsent(n, k -> new Work());
    }

    public static void clear() {
        WORK.clear();
        WildTrees.clear();
    }

    // ---- the record ----------------------------------------------------------------------

    /** The nest's dug lumber yard, or null (also while the yard is switched off). */
    @Nullable
    public static Extra room(Nest n) {
        if (!Farmstead.on(Extra.LUMBER)) return null;
        Extra e = NestExtras.of(n, Extra.LUMBER);
        // Only state 2 counts as dug. Every caller treats any other state as no yard.
        return e != null && e.state == 2 ? e : null;
    }

    /** 0 a shed dug into rock, 1 a freestanding shed, 2 a yard off the gate hall; 0 for other kinds. */
    public static int form(Extra e) {
        if (!Extra.LUMBER.equals(e.kind)) return 0;
        return e.cells.length == FREE_CELLS ? 1 : e.cells.length == HALL_CELLS ? 2 : 0;
    }

    /** The yard's mouth, the centre of its radius. */
    public static BlockPos mouth(Extra e) {
        // A room with no cells still yields a position rather than failing.
        return e.cells.length > 0 ? BlockPos.m_122022_(e.cells[0]) : BlockPos.f_121853_;
    }

    /** Where the feller stands when at home. */
    public static BlockPos home(Extra e) {
        BlockPos spot = e.spot(ExtraKit.SPOT_FELLER);
        return spot != null ? spot : mouth(e);
    }

    public static int logs(Extra e) {
        return e.room.m_128451_("Logs");
    }

    public static int live(Extra e) {
        return e.room.m_128451_("Live");
    }

    /** The day of the last felling, or Long.MIN_VALUE. */
    public static long felled(Extra e) {
        // Long.MIN_VALUE never equals a day, so a yard that never felled may fell tonight.
        return e.room.m_128441_("Felled") ? e.room.m_128454_("Felled") : Long.MIN_VALUE;
    }

    /** The wood of the last tree felled, or null. */
    @Nullable
    public static Block wood(Extra e) {
        if (!e.room.m_128441_("Wood")) return null;
        ResourceLocation id = ResourceLocation.m_135820_(e.room.m_128461_("Wood"));
        // A malformed or unregistered id gives null, and sapling() then falls back to oak.
        return id != null && BuiltInRegistries.f_256975_.m_7804_(id) ? BuiltInRegistries.f_256975_.m_7745_(id) : null;
    }

    /** Bases of the trees the last scan found, nearest first. */
    public static long[] trees(Extra e) {
        return e.room.m_128467_("Trees");
    }

    /** Saplings the yard planted. */
    public static long[] grove(Extra e) {
        return e.room.m_128467_("Grove");
    }

    public static boolean inGrove(Extra e, BlockPos pos) {
        long k = pos.m_121878_();
        for (long g : grove(e)) if (g == k) return true;
        return false;
    }

    /** Frames the yard has paid for along the mines. */
    public static int props(Extra e) {
        return TimberProps.count(e);
    }

    /** The lumber radius around the mouth. */
    static int radius() {
        return SZConfig.lumberRadius();
    }

    /** Whether the yard also plants its own grove. */
    public static boolean always() {
        return Farmstead.on(Extra.LUMBER) && SZConfig.lumberPlants() > 0;
    }

    public static Component line(Extra e) {
        return Component.m_237110_("zenrovel.command.secrets.lumber", logs(e), trees(e).length, props(e));
    }

    // ---- paper ---------------------------------------------------------------------------

    /**
     * A paper day: the day's logs, less those felled live since the last one, while a tree is known
     * (or the grove stands). Nothing without a dug yard or with griefing off.
     */
    public static void daily(Nest n, long day, SimEnv env) {
        Extra e = room(n);
        if (e == null || !env.griefing()) return;
        int perDay = SZConfig.lumberLogsPerDay();
        if (perDay <= 0) return;
        // With no known tree, only a standing grove with planting on still pays.
        if (trees(e).length == 0 && !(always() && grove(e).length > 0)) return;
        int live = live(e);
        // Live is spent on every paper day that pays, even when the pile is full.
        e.room.m_128405_("Live", 0);
        // Live logs are deducted, never below zero, and the pile is capped. For example, perDay 6,
        // live 4 and logs 62 give min(64, 64) = 64; live 9 adds nothing.
        e.room.m_128405_("Logs", Math.min(CAP, logs(e) + Math.max(0, perDay - live)));
    }

    /** Takes up to {@code want} logs off the pile; how many were taken. */
    public static int takeLogs(Nest n, int want) {
        Extra e = room(n);
        if (e == null || want <= 0) return 0;
        int take = Math.min(want, logs(e));
        e.room.m_128405_("Logs", logs(e) - take);
        return take;
    }

    // ---- the farm step ---------------------------------------------------------------------

    /** Whether a tree scan starts on this farm step: one step a period. */
    public static boolean scanDue(Nest n, long t) {
        // floorMod keeps the result in 0..1199 even if t + n.id is negative.
        return Math.floorMod(t + n.id, SCAN_EVERY) == STEP_AT;
    }

    /** The scan, the grove's upkeep and, at night, the next planting spot. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        Extra e = room(n);
        if (e == null) return;
        // A scan runs in slices of at most SCAN_NANOS and carries on over later steps while it is
        // unfinished.
        if (WildTrees.scanning(n) || scanDue(n, t)) WildTrees.scan(level, n, e, System.nanoTime() + SCAN_NANOS);
        // Pruning comes before the grove-size check below, so lost saplings free room at once.
        prune(level, e);
        if (!night(level)) {
            // Spots are picked for one night only.
            e.room.m_128473_("PlantAt");
            // Spots the feller could not reach are retried from the next night on.
            e.room.m_128473_("NoPlant");
            return;
        }
        // No new spot while one is pending, once tonight's plantings reach lumberPlants, or once
        // the grove is full.
        if (!always() || e.room.m_128441_("PlantAt") || !NestManager.griefing(level, n)
                || plantedTonight(level, e) >= SZConfig.lumberPlants()
                || grove(e).length >= SZConfig.lumberGrove()) return;
        BlockPos spot = pick(level, n, layout, e);
        // With no fit, PlantAt stays unset and the next step looks at the next batch.
        if (spot != null) e.room.m_128356_("PlantAt", spot.m_121878_());
    }

    /** Grove saplings that are neither a sapling nor a tree any more are forgotten. */
    private static void prune(ServerLevel level, Extra e) {
        long[] grove = grove(e);
        long[] kept = Arrays.stream(grove).filter(g -> {
            BlockState st = NestAccess.state(level, BlockPos.m_122022_(g));
            // An unloaded spot is kept. A sapling that has grown into a wild log is kept too.
            return st == null || st.m_204336_(BlockTags.f_13104_) || st.m_204336_(ModTags.WILD_LOGS);
        }).toArray();
        if (kept.length != grove.length) e.room.m_128388_("Grove", kept);
    }

    /** The nearest fitting spot on a two-block grid around the mouth, looked at a batch per step. */
    @Nullable
    private static BlockPos pick(ServerLevel level, Nest n, NestLayout layout, Extra e) {
        BlockPos m = mouth(e);
        int r = radius();
        List<int[]> grid = new ArrayList<>();
        // A two-block grid. With radius 8 the offsets run -8, -6, …, 8 on each axis.
        for (int dx = -r; dx <= r; dx += 2)
            for (int dz = -r; dz <= r; dz += 2) {
                int d = dx * dx + dz * dz;
                if (d >= MIN_SPOT * MIN_SPOT && d <= r * r) grid.add(new int[] { dx, dz, d });
            }
        // Empty whenever the radius is below MIN_SPOT.
        if (grid.isEmpty()) return null;
        // Nearest first; List.sort is stable, so equal distances keep grid order.
        grid.sort(Comparator.comparingInt(a -> a[2]));
        long[] skip = e.room.m_128467_("NoPlant");
        Work w = work(n);
        for (int i = Math.min(SPOTS_PER_STEP, grid.size()); i > 0; i--) {
            // The cursor carries on across steps and wraps around the grid. floorMod keeps the
            // index in range even after the counter overflows. A hit resets it, so the next search
            // starts from the nearest spot.
            int[] o = grid.get(Math.floorMod(w.spotCursor++, grid.size()));
            int x = m.m_123341_() + o[0], z = m.m_123343_() + o[1];
            LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (chunk == null) continue;
            // One block above the top of the column; x & 15 and z & 15 are the chunk-local
            // coordinates.
            BlockPos p = new BlockPos(x, chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1, z);
            if (Arrays.stream(skip).anyMatch(k -> k == p.m_121878_())) continue;
            if (LumberAlways.plantFits(level, n, layout, e, p)) {
                w.spotCursor = 0;
                return p;
            }
        }
        return null;
    }

    private static boolean night(ServerLevel level) {
        return NestClock.night(NestClock.tod(level));
    }

    // ---- felling ---------------------------------------------------------------------------

    /** The tree to fell tonight: the nearest known one in a loaded chunk, one a night, room on the pile. */
    @Nullable
    public static BlockPos wanted(ServerLevel level, Nest n) {
        Extra e = room(n);
        // One felling per day and none while the pile is full.
        if (e == null || !night(level) || felled(e) == ModDays.day(level) || logs(e) >= CAP
                || !NestManager.griefing(level, n)) return null;
        // Trees are kept nearest first. An unloaded one is passed over but stays known.
        for (long k : trees(e)) {
            BlockPos p = BlockPos.m_122022_(k);
            if (NestAccess.loaded(level, p)) return p;
        }
        return null;
    }

    /** Tonight's planting spot while the night's saplings are not all planted. */
    @Nullable
    public static BlockPos plantWanted(ServerLevel level, Nest n) {
        Extra e = room(n);
        // The same gates as tick(), checked again because night, settings or counts may have
        // changed since the spot was picked.
        if (e == null || !always() || !night(level) || !e.room.m_128441_("PlantAt")
                || plantedTonight(level, e) >= SZConfig.lumberPlants()
                || grove(e).length >= SZConfig.lumberGrove()
                || !NestManager.griefing(level, n)) return null;
        return BlockPos.m_122022_(e.room.m_128454_("PlantAt"));
    }

    /** The feller could not reach tonight's spot: it is not picked again tonight. */
    public static void clearPlantAt(Extra e) {
        if (!e.room.m_128441_("PlantAt")) return;
        long[] skip = e.room.m_128467_("NoPlant");
        long[] more = Arrays.copyOf(skip, skip.length + 1);
        more[skip.length] = e.room.m_128454_("PlantAt");
        e.room.m_128388_("NoPlant", more);
        // Clearing PlantAt lets tick() pick the next spot tonight.
        e.room.m_128473_("PlantAt");
    }

    /** Saplings planted tonight. */
    public static int plantedTonight(ServerLevel level, Extra e) {
        // A count from an earlier day reads as zero, so a new night starts over without a write.
        return e.room.m_128441_("PlantDay") && e.room.m_128454_("PlantDay") == ModDays.day(level)
                ? e.room.m_128451_("Planted") : 0;
    }

    /** A sapling stands at {@code pos}: it joins the grove and counts for tonight. */
    static void planted(ServerLevel level, Extra e, BlockPos pos) {
        long[] grove = grove(e);
        long[] more = Arrays.copyOf(grove, grove.length + 1);
        more[grove.length] = pos.m_121878_();
        e.room.m_128388_("Grove", more);
        // Another pending spot is left alone.
        if (e.room.m_128441_("PlantAt") && e.room.m_128454_("PlantAt") == pos.m_121878_()) e.room.m_128473_("PlantAt");
        // Planted is read before PlantDay moves, so the first sapling of a new day stores 1.
        e.room.m_128405_("Planted", plantedTonight(level, e) + 1);
        e.room.m_128356_("PlantDay", ModDays.day(level));
        NestManager.data(level).m_77762_();
    }

    /** Forgets a known tree that may no longer be felled. */
    public static void drop(ServerLevel level, Extra e, BlockPos base) {
        long k = base.m_121878_();
        long[] trees = trees(e);
        long[] kept = Arrays.stream(trees).filter(t -> t != k).toArray();
        // Nothing dropped means no write and no dirty mark.
        if (kept.length == trees.length) return;
        if (kept.length == 0) e.room.m_128473_("Trees");
        else e.room.m_128388_("Trees", kept);
        NestManager.data(level).m_77762_();
    }

    /**
     * Fells the tree on {@code base} at once: every log goes to the pile (no drops), a sapling of
     * its wood is left on the base, and the day counts as live felling. False when the tree may not
     * be felled (it is then forgotten).
     */
    public static boolean fell(ServerLevel level, Nest n, Mob mob, BlockPos base) {
        Extra e = room(n);
        if (e == null) return false;
        // A tree that fails the check is forgotten, so wanted() moves on to the next one.
        WildTrees.Tree t = WildTrees.check(level, n, mouth(e), base, mob);
        if (t == null) {
            drop(level, e, base);
            return false;
        }
        // Top down, so no log is left hanging on its way.
        List<BlockPos> logs = new ArrayList<>(t.logs());
        logs.sort(Comparator.comparingInt(BlockPos::m_123342_).reversed());
        for (BlockPos p : logs) NestAccess.setBlock(level, p, Blocks.f_50016_.m_49966_(), 3);
        // One trunk grows again from one sapling.
        if (t.thin()) {
            BlockState sapling = sapling(t.wood());
            // The sapling is set only where it can stay; otherwise the base is left as it is.
            if (sapling.m_60710_(level, t.base())) NestAccess.setBlock(level, t.base(), sapling, 3);
        }
        int count = logs.size();
        e.room.m_128405_("Logs", Math.min(CAP, logs(e) + count));
        // Live counts every felled log, even those the cap kept off the pile. For example, 60 logs
        // and a 10-log tree give Logs 64 and Live +10.
        e.room.m_128405_("Live", live(e) + count);
        e.room.m_128356_("Felled", ModDays.day(level));
        e.room.m_128359_("Wood", BuiltInRegistries.f_256975_.m_7981_(t.wood()).toString());
        // The checked tree's base is dropped, not the base the caller passed.
        drop(level, e, t.base());
        Chronicle.note(level, n, "tree_felled", count, 0, "");
        NestManager.data(level).m_77762_();
        return true;
    }

    /** The sapling of a wood, oak when there is none. */
    static BlockState sapling(@Nullable Block wood) {
        if (wood != null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(wood);
            // For example, "spruce_log" becomes "spruce_sapling". A name without "_log" is looked
            // up unchanged.
            ResourceLocation sap = new ResourceLocation(id.m_135827_(), id.m_135815_().replace("_log", "_sapling"));
            if (BuiltInRegistries.f_256975_.m_7804_(sap)) {
                BlockState st = BuiltInRegistries.f_256975_.m_7745_(sap).m_49966_();
                // The block must carry the tag prune() keeps saplings by.
                if (st.m_204336_(BlockTags.f_13104_)) return st;
            }
        }
        return Blocks.f_50746_.m_49966_();
    }

    // ---- the feller ------------------------------------------------------------------------

    /** The tree being chopped, or null. */
    @Nullable
    public static BlockPos chopping(Nest n) {
        Work w = WORK.get(n);
        return w != null ? w.chopping : null;
    }

    public static void chopping(Nest n, @Nullable BlockPos base) {
        work(n).chopping = base;
    }

    /** Who holds the feller's job now, or null. */
    @Nullable
    public static UUID feller(Nest n, long now) {
        Work w = WORK.get(n);
        // An expired claim reads as no feller, though it stays stored until replaced.
        return w != null && w.feller != null && now < w.until ? w.feller : null;
    }

    /**
     * The nest a resident may fell for: at night, roaming (or not yet given a phase), not riding,
     * not on a raid, not alarmed and not fighting, of an active nest with a dug yard and griefing on.
     */
    @Nullable
    public static Nest fellerNest(ServerLevel level, Mob mob, ZombieMind mind, long now) {
        NestLink link = mind.home;
        if (link == null || link.raid != 0 || mob.m_20159_() || !night(level) || Infirmary.alarmed(mind, now)
                || link.phase != NestLink.Phase.ROAM && link.phase != NestLink.Phase.BEDTIME) return null;
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_() && !target.m_5833_()) return null;
        Nest n = NestManager.byId(level, link.nestId);
        if (n == null || n.state != NestState.ACTIVE || !n.isAlive() || n.dissolved || room(n) == null
                || !NestManager.griefing(level, n)) return null;
        return n;
    }

    /** Takes or renews the feller's job for {@code ttl} ticks; false while another holds it. */
    public static boolean claim(Nest n, Mob mob, long now, long ttl) {
        Work w = work(n);
        UUID id = mob.m_20148_();
        // The holder renews its own claim; an expired claim goes to anyone.
        if (w.feller != null && now < w.until && !w.feller.equals(id)) return false;
        w.feller = id;
        w.until = now + ttl;
        return true;
    }

    public static void release(Nest n, Mob mob) {
        Work w = WORK.get(n);
        // Only the holder's release counts.
        if (w != null && mob.m_20148_().equals(w.feller)) {
            w.feller = null;
            w.until = 0L;
        }
    }
}
