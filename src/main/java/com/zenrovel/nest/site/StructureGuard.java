/*
 * Collects the bounding boxes of structure pieces around a nest site and stamps them onto a build
 * grid. A Survey seeds a queue with the site chunks and, optionally, a square of chunks around the
 * gate. Each step reads loaded chunks directly and fetches unloaded ones from disk asynchronously,
 * with each answer interpreted later on the server thread. Starts are followed to the chunk that
 * holds them, and one shared map of seen starts keeps each start's pieces from being added twice.
 * The finished pieces, foreign chunks and village flag are then passed to mark.
 */
package com.zenrovel.nest.site;

import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.plan.RockGrid;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Finds the structure pieces near a nest site, from loaded chunks or from saved chunk NBT, and
 * marks them on the build grid.
 */
public final class StructureGuard {
    /**
     * Cap on disk reads launched and not yet answered or timed out; step leaves further keys in
     * the queue until the count drops.
     */
    public static final int MAX_IN_FLIGHT = 32;
    /**
     * Measured in the tick values passed to step: a read launched at tick 1000 is abandoned at the
     * first step whose tick is 1201 or later.
     */
    public static final int READ_TIMEOUT = 200;

    private StructureGuard() {
    }

    /** The structure references stored in one chunk's NBT, by structure id. */
    public static java.util.Map<String, long[]> referencesFromNbt(CompoundTag chunk) {
        // Each value holds the packed keys of the chunks where a referenced start of that
        // structure lives.
        java.util.Map<String, long[]> out = new java.util.HashMap<>();
        CompoundTag refs = chunk.m_128469_("structures").m_128469_("References");
        for (String id : refs.m_128431_()) {
            out.put(id, refs.m_128467_(id));
        }
        return out;
    }

    /**
     * Adds the pieces near the grid, with their margin band, to the grid, and masks the given chunk
     * columns where they meet the grid.
     */
    public static void mark(RockGrid grid, LocalFrame frame, BoundingBox gridWorld,
            List<BoundingBox> pieces, LongSet masks, int walls, int minY, int maxY) {
        // The grid is widened by the same walls band as each piece, so a piece whose band reaches
        // the grid is kept even when the piece itself lies outside it.
        BoundingBox gridBox = gridWorld.m_191961_(walls);
        for (BoundingBox piece : pieces) {
            if (piece.m_71049_(gridBox)) {
                // The grid gets both the banded box and the bare piece, each converted to the
                // frame's local coordinates.
                grid.addStruct(frame.toLocal(piece.m_191961_(walls)), frame.toLocal(piece));
            }
        }
        // Each key is one chunk; its mask covers the whole chunk column from minY to maxY - 1, so
        // maxY is exclusive.
        LongIterator iterator = masks.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            ChunkPos cp = new ChunkPos(key);
            BoundingBox mask = new BoundingBox(cp.m_45604_(), minY, cp.m_45605_(),
                    cp.m_45608_(), maxY - 1, cp.m_45609_());
            if (mask.m_71049_(gridWorld)) {
                grid.mask(frame.toLocal(mask));
            }
        }
    }

    /**
     * A chunk's NBT brought up to the current data version through the data fixers, so old-format
     * chunks can be read like current ones.
     */
    static CompoundTag upToDate(ServerLevel level, CompoundTag chunk) {
        // A tag with no data version reads as -1, counts as outdated and goes through the fixers.
        boolean current = NbtUtils.m_264487_(chunk, -1) >= SharedConstants.m_183709_()
                .m_183476_().m_193006_();
        // Even a current-version tag is upgraded if it still has a "Level" compound (NBT type 10).
        if (current && !chunk.m_128425_("Level", 10)) {
            return chunk;
        }
        // The upgrade runs on whichever thread calls this; launch calls it on a background
        // executor.
        CompoundTag fixed = level.m_7726_().f_8325_.m_188288_(level.m_46472_(),
                () -> level.m_7654_().m_129783_().m_8895_(), chunk,
                level.m_7726_().m_8481_().m_187743_());
        // A tag still nested under "Level" was not upgraded; its starts would be read as none.
        if (fixed.m_128425_("Level", 10)) {
            // Inside launch this throw completes the future with an error, so that chunk is marked
            // failed and treated as unknown.
            throw new IllegalStateException("A chunk still in the old format after the data fixers");
        }
        return fixed;
    }

    /** Horizontal distance from a point to the box; 0 inside it. */
    public static double distance(int x, int z, BoundingBox box) {
        // For a box spanning x 10..20, a point at x = 25 gives dx = 5; a z inside the box gives dz
        // = 0, so the result is 5.0.
        int dx = Math.max(0, Math.max(box.m_162395_() - x, x - box.m_162399_()));
        int dz = Math.max(0, Math.max(box.m_162398_() - z, z - box.m_162401_()));
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    /**
     * A structure survey spread over ticks: loaded chunks are read directly, unloaded ones are read
     * from disk asynchronously and interpreted on the server thread under a time budget.
     */
    public static final class Survey {
        private final ServerLevel level;
        private final Registry<Structure> registry;
        /**
         * villageRange, in blocks, sets both the size of the chunk square scanned and the distance
         * at which a village piece sets the village flag.
         */
        private final int gateX, gateZ, villageRange;

        /**
         * A linked set keeps insertion order and drops duplicates where the site chunks and the
         * village square overlap.
         */
        private final LongLinkedOpenHashSet todo = new LongLinkedOpenHashSet();
        /**
         * Membership in these two sets decides which structures in a chunk count: every structure
         * for site chunks, only village ones for the surrounding square.
         */
        private final LongSet siteChunks = new LongOpenHashSet();
        private final LongSet villageChunks = new LongOpenHashSet();
        /** Pending disk reads by chunk key. */
        private final Map<Long, Read> reads = new HashMap<>();
        /**
         * Keys waiting for launch; read() adds each key only once, when it first creates that
         * key's Read.
         */
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        /**
         * Filled by the completion callback in launch; an empty Optional means the chunk is not on
         * disk or its read failed.
         */
        private final Map<Long, Optional<CompoundTag>> answers = new HashMap<>();
        /**
         * Keys whose read threw or returned null, which step passes to answered as unknown.
         */
        private final LongSet failed = new LongOpenHashSet();
        /**
         * Keyed by start chunk and structure: true means its pieces were added, false means the
         * start was missing. This stops both duplicate pieces and repeated lookups.
         */
        private final Map<StartId, Boolean> starts = new HashMap<>();
        /**
         * Incremented in launch and decremented once per read, either when its answer is handled
         * or when it times out.
         */
        private int inFlight;
        private boolean cancelled;

        // Results.
        public final List<BoundingBox> pieces = new ArrayList<>();
        /**
         * Site chunks holding a reference to a start that was absent or unreadable, or site chunks
         * that could not be read themselves.
         */
        public final LongSet foreign = new LongOpenHashSet();
        public boolean village;

        /** Surveys the site chunks and, if {@code villageRange} is positive, the square of chunks around the gate. */
        public Survey(ServerLevel level, List<ChunkPos> site, int gateX, int gateZ, int villageRange) {
            this.level = level;
            this.registry = level.m_9598_().m_175515_(Registries.f_256944_);
            this.gateX = gateX;
            this.gateZ = gateZ;
            this.villageRange = villageRange;
            for (ChunkPos p : site) {
                long key = p.m_45588_();
                siteChunks.add(key);
                todo.add(key);
            }
            if (villageRange > 0) {
                // Rounds up to whole chunks: a range of 40 gives (40 + 15) >> 4 = 3, so 7 × 7
                // chunks centred on the gate's chunk.
                int chunks = (villageRange + 15) >> 4;
                int ccx = gateX >> 4, ccz = gateZ >> 4;
                for (int cx = ccx - chunks; cx <= ccx + chunks; cx++)
                    for (int cz = ccz - chunks; cz <= ccz + chunks; cz++) {
                        long key = ChunkPos.m_45589_(cx, cz);
                        villageChunks.add(key);
                        todo.add(key);
                    }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Queued keys also sit in reads, so an empty reads map covers the queue as well.
         */
        public boolean done() {
            return todo.isEmpty() && reads.isEmpty() && answers.isEmpty();
        }

        /** One step of the survey, working until {@code stop} (nanoTime). TRUE = finished. */
        public boolean step(long tick, long stop) {
                // Works on a copy so entries can be removed inside the loop. Answers left over
                // when time runs out wait for the next step.
                for (var entry : new ArrayList<>(answers.entrySet())) {
                    if (System.nanoTime() >= stop) {
                        return false;
                    }
                    answers.remove(entry.getKey());
                    boolean req = failed.remove(entry.getKey().longValue());
                    Read read = reads.remove(entry.getKey());
                    // The Read is gone if it already timed out; that late answer is then dropped,
                    // and inFlight was already decremented.
                    if (read != null) {
                        inFlight--;
                        answered(entry.getKey().longValue(), read, entry.getValue().orElse(null), req);
                    }
                }
                // Give up on reads that took too long; they count as unknown.
                for (var entry : new ArrayList<>(reads.entrySet())) {
                    // Only launched reads (started >= 0) can time out; ones still queued wait
                    // indefinitely.
                    if (entry.getValue().started >= 0 && tick - entry.getValue().started > READ_TIMEOUT) {
                        reads.remove(entry.getKey());
                        inFlight--;
                        answered(entry.getKey().longValue(), entry.getValue(), null, true);
                    }
                }
                // Scanning is time-bounded, but launching is not, because launching only starts
                // asynchronous work.
                while (!todo.isEmpty() && System.nanoTime() < stop) {
                    look(todo.removeFirstLong());
                }
                while (!queue.isEmpty() && inFlight < MAX_IN_FLIGHT) {
                    launch(queue.poll(), tick);
                }
            return done();
        }

        /**
         * An unloaded chunk gets a disk read flagged to scan its own structures; its roles are
         * OR'd in because the same key may already be awaited as a start chunk.
         */
        private void look(long key) {
            boolean inSite = siteChunks.contains(key);
            boolean inVillage = villageChunks.contains(key);
            var chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (chunk == null) {
                Read read = read(key);
                read.refs = true;
                read.site |= inSite;
                read.village |= inVillage;
                return;
            }
            // This first map's values go to LevelSiteProbe.pieces, so it is read as the starts
            // held in this chunk; the second map gives references to starts, possibly in other
            // chunks.
            for (var entry : chunk.m_6633_().entrySet()) {
                boolean bus = isVillage(entry.getKey());
                if (!inSite && !(inVillage && bus)) {
                    continue;
                }
                // Marking the start seen under this chunk stops a reference to it from adding the
                // same pieces again.
                if (starts.putIfAbsent(new StartId(key, entry.getKey()), true) == null) {
                    List<BoundingBox> out = new ArrayList<>();
                    LevelSiteProbe.pieces(entry.getValue(), out);
                    add(out, bus);
                }
            }
            for (var entry : chunk.m_62769_().entrySet()) {
                Structure structure = entry.getKey();
                boolean bus = isVillage(structure);
                if (!inSite && !bus) {
                    continue;
                }
                ResourceLocation id = registry.m_7981_(structure);
                for (long start : entry.getValue()) {
                    // An unregistered structure gets an empty id, which later lookups in saved NBT
                    // will not match.
                    resolve(new Ref(structure, id != null ? id.toString() : "", key, inSite, bus), start);
                }
            }
        }

        private void resolve(Ref ref, long start) {
            StartId sid = new StartId(start, ref.structure());
            Boolean known = starts.get(sid);
            if (known != null) {
                if (!known) missing(ref);
                return;
            }
            var startChunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(start), ChunkPos.m_45602_(start));
            if (startChunk != null) {
                var piece = startChunk.m_213652_(ref.structure());
                starts.put(sid, piece != null);
                if (piece == null) missing(ref); // the referenced start is not there
                else {
                    List<BoundingBox> out = new ArrayList<>();
                    LevelSiteProbe.pieces(piece, out);
                    add(out, ref.village());
                }
                return;
            }
            read(start).waiting.add(ref);
        }

        private Read read(long key) {
            Read read = reads.get(key);
            if (read == null) {
                read = new Read();
                reads.put(key, read);
                queue.add(key);
            }
            return read;
        }

        private void launch(long key, long tick) {
            Read read = reads.get(key);
            if (read == null || read.started >= 0) {
                return;
            }
            // Recording the launch tick is what lets step time the read out.
            read.started = tick;
            inFlight++;
            // Read and upgrade the chunk off-thread; the answer is handed back on the server thread.
            ServerLevel at = level;
            // The load is followed by the format upgrade on a background executor; the result then
            // returns to the server executor, so answers and failed are only touched on the server
            // thread.
            level.m_7726_().f_8325_.m_223454_(new ChunkPos(key))
                .thenApplyAsync(opt -> opt.map(tag -> upToDate(at, tag)), Util.m_183991_())
                .whenCompleteAsync((opt, error) -> {
                    // After cancel, late results are dropped so the survey's maps no longer
                    // change.
                    if (cancelled) {
                        return;
                    }
                    if (error != null || opt == null) {
                        failed.add(key);
                    }
                    answers.put(key, error == null && opt != null ? opt : Optional.empty());
                }, level.m_7654_());
        }

        private void answered(long key, Read read, @Nullable CompoundTag tag, boolean unknown) {
            for (Ref ref : read.waiting) {
                List<BoundingBox> out = StructureGuard.piecesFromNbt(tag, ref.id());
                StartId sid = new StartId(key, ref.structure());
                if (!starts.containsKey(sid)) {
                    starts.put(sid, out != null);
                    if (out != null) add(out, ref.village());
                }
                // A null result, from missing data or no start entry, marks the referring chunk
                // even when the start was already cached.
                if (out == null) missing(ref); // an unknown start counts as missing
            }
            if (!read.refs) {
                return;
            }
            // A null tag that is not unknown means the chunk was never saved, so it holds no
            // structures.
            if (tag == null) {
                if (unknown) {
                    // A chunk that could not be read counts as foreign or as a village.
                    if (read.site) foreign.add(key);
                    if (read.village) village = true;
                }
                return; // the chunk is not saved: nothing there
            }
            for (var entry : StructureGuard.referencesFromNbt(tag).entrySet()) {
                // Ids that the registry does not know are skipped.
                Structure structure = registry.m_7745_(ResourceLocation.m_135820_(entry.getKey()));
                if (structure == null) continue;
                boolean bus = isVillage(structure);
                if (!read.site && !bus) continue;
                for (long start : entry.getValue()) {
                    resolve(new Ref(structure, entry.getKey(), key, read.site, bus), start);
                }
            }
            // This local shadows the field, hence this.starts below.
            var starts = tag.m_128469_("structures").m_128469_("starts");
            for (String id : starts.m_128431_()) {
                Structure structure = registry.m_7745_(ResourceLocation.m_135820_(id));
                if (structure == null) continue;
                boolean bus = isVillage(structure);
                if (!read.site && !(read.village && bus)) continue;
                if (this.starts.putIfAbsent(new StartId(key, structure), true) == null) {
                    List<BoundingBox> out = StructureGuard.piecesFromNbt(tag, id);
                    if (out != null) add(out, bus);
                }
            }
        }

        /**
         * Only the roles the reference carries are marked: the referring chunk becomes foreign if
         * it is a site chunk.
         */
        private void missing(Ref ref) {
            if (ref.site()) foreign.add(ref.from());
            if (ref.village()) village = true;
        }

        /**
         * Every piece is kept, including village pieces found outside the site, so mark can still
         * filter them by the grid.
         */
        private void add(List<BoundingBox> out, boolean bus) {
            pieces.addAll(out);
            // A village piece within range of the gate marks a village.
            if (bus) for (BoundingBox piece : out) {
                // Distance is horizontal only, measured from the gate to the nearest edge of the
                // piece.
                if (StructureGuard.distance(gateX, gateZ, piece) <= villageRange) {
                    village = true;
                }
            }
        }

        /**
         * Resolves the structure's registry holder and tests it against the tag
         * StructureTags.f_215889_; a structure with no holder counts as false.
         */
        private boolean isVillage(Structure structure) {
            Optional<Holder.Reference<Structure>> holder =
                    registry.m_7854_(structure).flatMap(registry::m_203636_);
            return holder.isPresent() && holder.get().m_203656_(StructureTags.f_215889_);
        }

        @Override
        public String toString() {
            return "Survey[pieces=" + pieces.size() + ", foreign=" + foreign.size()
                    + ", village=" + village + ", reads=" + readsAsked + ", inFlight=" + inFlight
                    + ", todo=" + todo.size() + "]";
        }

        public int readsAsked;

        /**
         * A start is identified by the chunk it sits in together with its structure.
         */
        private record StartId(long chunk, Structure structure) {
        }

        /**
         * A reference found in chunk from, carrying that chunk's site role and whether the
         * structure counts as a village.
         */
        private record Ref(Structure structure, String id, long from, boolean site, boolean village) {
        }

        private static final class Read {
            final List<Ref> waiting = new ArrayList<>();
            boolean refs;
            boolean site;
            boolean village;
            long started = -1;
        }
    }

    /**
     * The start pieces of one structure in a chunk's NBT. NULL = no data or no start entry for it,
     * not "no starts".
     */
    @Nullable
    public static List<BoundingBox> piecesFromNbt(@Nullable CompoundTag chunk, String structure) {
        // Distinguishes three answers: null when unknown, an empty list when the start is recorded
        // as INVALID, or the child boxes otherwise.
        if (chunk == null) {
            return null; // no data: unknown
        }
        CompoundTag starts = chunk.m_128469_("structures").m_128469_("starts");
        if (!starts.m_128425_(structure, 10)) {
            return null;
        }
        CompoundTag start = starts.m_128469_(structure);
        if ("INVALID".equals(start.m_128461_("id"))) {
            return List.of(); // the start is recorded as absent
        }
        List<BoundingBox> pieces = new ArrayList<>();
        for (Tag child : start.m_128437_("Children", 10)) {
            // Children whose BB is not six ints are skipped.
            int[] bb = ((CompoundTag) child).m_128465_("BB"); // x0,y0,z0,x1,y1,z1
            if (bb.length == 6) {
                pieces.add(new BoundingBox( // the stored corners may come in either order
                        Math.min(bb[0], bb[3]), Math.min(bb[1], bb[4]), Math.min(bb[2], bb[5]),
                        Math.max(bb[0], bb[3]), Math.max(bb[1], bb[4]), Math.max(bb[2], bb[5])));
            }
        }
        return pieces;
    }
}
