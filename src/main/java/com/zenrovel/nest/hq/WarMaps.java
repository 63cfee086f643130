package com.zenrovel.nest.hq;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestEvents;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMemory;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.crow.CrowFlock;
import com.zenrovel.nest.raid.Lesson;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidOutcome;
import com.zenrovel.nest.raid.RaidScouting;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.network.ModNetwork;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** WarMaps. The 40x40 BaseMap is a living thing: scouting observations and
 *  the day's own happenings (raids, breaches, towers, lava) write into the
 *  nest's per-base map, and the war-table sheets update with them.
 *
 *  This class owns the seams:
 *   - live writes (scouting -> scouted, raid end -> landmarks)
 *   - /sz debug runs (mapNow)
 *   - sheet placement (place)
 *   - display filing (pick: raid base first, freshest rest)
 *   - the tracker registry (map packets go only to a sheet's watchers)
 *  All map writes are inert while {@code SZConfig.hqMap} is off. */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class WarMaps {
    private WarMaps() {
    }

    /** Test counters: map packets sent, and the map id of the last one. */
    public static int testSends;
    public static int testLastMap;

    /** WarMap entity id → UUIDs of the players tracking it. Pruned on stop,
     *  so an empty registry means nobody is watching any sheet. */
    private static final Map<Integer, Set<UUID>> TRACKERS = new HashMap<>();

    public static void init() {
        NestEvents.register(new NestEvents.Listener() {
            @Override
            public void onResidentLost(Nest nest, UUID resident, net.minecraft.core.BlockPos pos, @Nullable Entity killer) {
                Dossiers.kill(nest, killer);
            }

            @Override
            public void onRaidEnded(Nest nest, Raid raid, RaidOutcome outcome) {
                final net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
                // Raid maps are written in the overworld; with no server running the raid is not
                // recorded here.
                if (server != null) WarMaps.raidEnded(server.m_129783_(), nest, raid);
            }
        });
    }


    /* ---------------- live writes ---------------- */

    public static boolean on() {
        return SZConfig.hqEnabled() && SZConfig.hqMap();
    }

    public static void clear() {
        TRACKERS.clear();
    }

    /** Nearest base memory within a 48-block horizontal radius of {@code pos}, or null. */
    @Nullable
    public static NestMemory.TargetMemory near(final Nest n, final BlockPos pos) {
        NestMemory.TargetMemory best = null;
        // Squared radius, so d is compared without a square root; ties move best to the later
        // target.
        double bestSq = 48 * 48.0;
        for (final NestMemory.TargetMemory t : n.memory.targets) {
            // Block centre (+0.5) is measured, so a target on the same block scores 0.25 rather
            // than 0.
            final double d = HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, t.pos);
            if (d <= bestSq) { best = t; bestSq = d; }
        }
        return best;
    }

    /** The base's single map, minted on first need with the nest's next map id. */
    public static BaseMap ensure(final Nest n, final NestMemory.TargetMemory t) {
        // Pre-increment, so the first map of a nest gets id 1 and id 0 stays free to mean "no map"
        // in pick and ofMap.
        if (t.map == null) t.map = new BaseMap(++n.mapSeq, BaseMap.originFor(t.pos.m_123341_(), t.pos.m_123343_()));
        return t.map;
    }

    /** The base filed for a map id, or null. */
    @Nullable
    public static NestMemory.TargetMemory ofMap(final Nest n, final int id) {
        // Ids of zero or below never belong to a base map; this also answers empty slots from pick
        // without scanning.
        if (id <= 0) return null;
        for (final NestMemory.TargetMemory t : n.memory.targets)
            if (t.map != null && t.map.id == id) return t;
        return null;
    }

    /** The latest day anything on this map was drawn or marked, or -1. */
    public static long lastDrawn(final BaseMap m) {
        long last = -1;
        // Only the 16 tiles that have been drawn count; undrawn tiles' days are ignored.
        for (int i = 0; i < BaseMap.TILES; i++) if (m.drawn(i)) last = Math.max(last, m.tileDay[i]);
        for (final BaseMap.Mark mark : m.marks) last = Math.max(last, mark.day());
        return last;
    }

    /** A crow report saw some of this base: apply its sketch to the nest's
     *  map, file it in the dossiers, and push the change to the sheets' watchers. */
    public static void scouted(final ServerLevel level, final Nest n, @Nullable final NestMemory.TargetMemory t, final CrowFlock.Report r) {
        if (t == null) return;
        if (r.sketch == null) return;
        // The map write waits for the config switch, but the dossier below is filed either way.
        if (on() && ensure(n, t).apply(r.sketch, Chronicle.day(level))) changed(level, n, t);
        Dossiers.scouted(level, n, t, r.sketch);
    }

    /** Commits a sketch of a base to its map and dossiers. */
    public static void scoutHome(final ServerLevel level, final Nest n, final NestMemory.TargetMemory t, final BaseMap.Sketch s) {
        final long day = Chronicle.day(level);
        if (on() && ensure(n, t).apply(s, day)) changed(level, n, t);
        // Max keeps seenDay from moving backwards if a sketch arrives with an older day.
        t.seenDay = Math.max(t.seenDay, day);
        Dossiers.scouted(level, n, t, s);
        // Only a sketch that drew at least one tile counts as a mapping for the dossiers.
        if (!s.tileIds.isEmpty()) Dossiers.mapped(level, n, t, day);
    }

    /** Result of mapNow: the base mapped (null if none could be noted), the
     *  spot it was resolved from, and how many tiles were drawn. */
    public record MapRun(@Nullable NestMemory.TargetMemory target, BlockPos base, int drawn) {
    }

    public static MapRun mapNow(final ServerLevel level, final Nest n, final ServerPlayer player) {
        final long day = Chronicle.day(level);
        final BlockPos base = home(level, player);
        NestMemory.TargetMemory t = near(n, base);
        if (t == null) {
            // No base on file near here: note one now.
            final RaidScouting.Census c = RaidScouting.census(level, base);
            // The player's UUID goes in a mutable list; "command" tags how this base was noted.
            t = RaidScouting.note(level, n, base, new java.util.ArrayList<>(java.util.List.of(player.m_20148_())), c.wealth(), c.score(), c.extent(), "command", day);
            if (t == null) return new MapRun(null, base, 0);
        }
        // An existing map's origin is reused so the sketch lines up with cells already drawn;
        // otherwise the origin a new map would get.
        final BaseMap.Sketch s = new BaseMap.Sketch(t.map != null ? t.map.origin : BaseMap.originFor(t.pos.m_123341_(), t.pos.m_123343_()));
        int drawn = 0;
        for (int tile = 0; tile < 16; tile++) drawn += MapSketch.drawTile(level, s, t.pos, tile, day) ? 1 : 0;
        // The census runs only if no drawn tile already looked at the base.
        if (!s.looked) {
            s.looked = true;
            MapSketch.census(level, s, t.pos, day);
        }
        scoutHome(level, n, t, s);
        // Saved even when the map was off or unchanged, since noting a base or seenDay may have
        // changed.
        NestManager.data(level).m_77762_();
        return new MapRun(t, base, drawn);
    }

    /** The player's home spot: the nearest respawn point or home cluster
     *  within 64 blocks, else where the player stands. */
    static BlockPos home(final ServerLevel level, final ServerPlayer player) {
        final HomeRegistry.Entry e = NestManager.data(level).homes.get(player.m_20148_());
        BlockPos best = null;
        // 64 squared, the 64-block horizontal radius for a home spot.
        double bestSq = 4096.0;
        if (e != null) {
            if (e.respawn != null && HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), e.respawn) <= bestSq) {
                best = e.respawn;
                bestSq = HomeRegistry.horizontalSq(player.m_20185_(), player.m_20189_(), e.respawn);
            }
            for (final HomeRegistry.Cluster c : e.clusters) {
                // Measured to the cluster's own x/z, not a block centre; clusters that are not
                // homes are skipped even when nearer.
                final double sq = (c.x - player.m_20185_()) * (c.x - player.m_20185_()) + (c.z - player.m_20189_()) * (c.z - player.m_20189_());
                if (c.isHome() && sq <= bestSq) { best = c.pos(); bestSq = sq; }
            }
        }
        // Block position the player stands in when no home spot is within range.
        return best != null ? best : player.m_20183_();
    }

    /** A raid resolved: camp, breach, tower, and — once lava was learned or
     *  probed — a lava mark, all onto the base's landmark layer. */
    static void raidEnded(final ServerLevel level, final Nest n, final Raid r) {
        final NestMemory.TargetMemory t = near(n, r.target);
        if (on() && t != null) {
            final BaseMap m = ensure(n, t);
            final long day = Chronicle.day(level);
            boolean changed = false;
            // Each markAt reports whether it changed the map; |= keeps any true so one change
            // triggers the send.
            if (r.campSet) changed |= m.markAt(BaseMap.Kind.RAID, r.camp.m_123341_(), r.camp.m_123343_(), day);
            if (r.breachAt != null) {
                changed |= m.markAt(BaseMap.Kind.BREACH, r.breachAt.m_123341_(), r.breachAt.m_123343_(), day);
                // A WEAK mark is added on top of the BREACH mark only when the breach succeeded.
                if (r.breach) changed |= m.markAt(BaseMap.Kind.WEAK, r.breachAt.m_123341_(), r.breachAt.m_123343_(), day);
            }
            if (r.towerAt != null) changed |= m.markAt(BaseMap.Kind.TOWER, r.towerAt.m_123341_(), r.towerAt.m_123343_(), day);
            // lavaProbeDay of -1 or lower means no probe happened.
            if (Lesson.LAVA.in(t.lessons) || t.lavaProbeDay >= 0) {
                // Lava has no recorded position: mark the nearest cell of kind 7
                // to the map's centre, else the base itself.
                final int[] lava = lavaCell(m);
                changed |= lava != null ? m.mark(BaseMap.Kind.LAVA, lava[0], lava[1], day)
                        : m.markAt(BaseMap.Kind.LAVA, t.pos.m_123341_(), t.pos.m_123343_(), day);
            }
            if (changed) {
                // The version moves only when a mark actually changed, so clients can tell a stale
                // sheet.
                m.ver++;
                changed(level, n, t);
            }
        }
        // Dossiers get the raid even when the map is off or no base lies near the raid target.
        Dossiers.raidEnded(level, n, r, t);
    }

    /** The cell of kind 7 nearest the map's centre, or null if there is none. */
    @Nullable
    static int[] lavaCell(final BaseMap m) {
        int[] best = null;
        int bestD = Integer.MAX_VALUE;
        for (int z = 0; z < 40; z++) for (int x = 0; x < 40; x++) {
            // Twice the distance from the centre line, so the 40-cell grid's centre falls between
            // cells and stays in integers; e.g. x=19 and x=20 both give 1, and x=0 gives 39.
            final int d = Math.abs(2 * x + 1 - 40) + Math.abs(2 * z + 1 - 40);
            // Strict less-than keeps the first cell met in row-major order on ties, so the choice
            // is stable between runs.
            if (m.cell(x, z) == 7 && d < bestD) { best = new int[]{x, z}; bestD = d; }
        }
        return best;
    }

    /** A map changed: mark the HQ due, save, and send the map to its watchers. */
    static void changed(final ServerLevel level, final Nest n, final NestMemory.TargetMemory t) {
        // Order: the HQ is flagged and data saved before the packet goes out.
        Hq.setDue(level, n);
        NestManager.data(level).m_77762_();
        send(level, n, t);
    }


    /* ---------------- sheet placement & filing ---------------- */

    /** Which maps the sheets should show: slot 0 the map of the current or
     *  last raid's base (else the freshest-drawn), slots 1-3 the
     *  freshest-drawn bases not in slot 0. */
    public static int[] pick(final ServerLevel level, final Nest n) {
        final int[] ids = new int[4];
        NestMemory.TargetMemory camp = null;
        final Raid out = NestManager.bank(level, n).raid;
        if (out != null) camp = near(n, out.target);
        // A current raid whose base has no map yet falls back to the last logged raid, then to the
        // freshest map below.
        if ((camp == null || camp.map == null) && !n.memory.raidLog.isEmpty())
            camp = near(n, n.memory.raidLog.get(n.memory.raidLog.size() - 1).target());
        final List<NestMemory.TargetMemory> drawn = new java.util.ArrayList<>();
        for (final NestMemory.TargetMemory t : n.memory.targets) if (t.map != null) drawn.add(t);
        // Freshest first by negating lastDrawn; ties, including maps never drawn (-1), go by
        // ascending map id so the order is deterministic.
        drawn.sort(Comparator.comparingLong((NestMemory.TargetMemory t) -> -lastDrawn(t.map)).thenComparingInt(t -> t.map.id));
        if ((camp == null || camp.map == null) && !drawn.isEmpty()) camp = drawn.get(0);
        int k = 0;
        // Slot 0 is left as 0 when no base has a map, and k still advances so slots 1-3 never
        // shift into slot 0.
        if (camp != null && camp.map != null) ids[k++] = camp.map.id; else k++;
        for (final NestMemory.TargetMemory t : drawn) {
            // Only four ids are returned; any further bases are not shown.
            if (k >= ids.length) break;
            // Skips the slot-0 map so it is not shown twice; with slot 0 empty (0) every drawn map
            // qualifies, since minted ids start at 1.
            if (t.map.id != ids[0]) ids[k++] = t.map.id;
        }
        return ids;
    }

    /** The live sheet at {@code spot} around {@code cell}, or null. Any
     *  extra sheets sharing the spot are discarded — one sheet per spot. */
    @Nullable
    public static WarMapEntity sheetAt(final ServerLevel level, final Nest n, final BlockPos cell, final int spot) {
        WarMapEntity found = null;
        for (final WarMapEntity m : level.m_6443_(WarMapEntity.class, new net.minecraft.world.phys.AABB(cell).m_82400_(1.5),
                x -> x.m_6084_() && x.nestId() == n.id && x.spot() == spot)) {
            if (found == null) found = m;
            else m.m_146870_();
        }
        return found;
    }

    /** Files the five display sheets for this nest's situation, re-filing
     *  any whose map changed. Returns how many sheets were set. */
    static int place(final ServerLevel level, final Nest n, final Extra e) {
        final int[] ids = pick(level, n);
        // The picked ids are stored in the room's data under "Maps".
        e.room.m_128385_("Maps", ids);
        final LocalFrame f = Hq.frame(e);
        final Direction back = f.toWorld(Direction.NORTH);
        final Direction players = f.toWorld(Direction.WEST);
        int set = 0;
        // Spots 2 and 3 both show the slot-0 map, in variants 0 and 1, facing the back wall.
        set += sheet(level, n, e.spot(ExtraKit.SPOT_MAP), ExtraKit.SPOT_MAP, 0, back, ids[0]) ? 1 : 0;  // camp
        set += sheet(level, n, e.spot(ExtraKit.SPOT_TABLE_MAP), ExtraKit.SPOT_TABLE_MAP, 1, back, ids[0]) ? 1 : 0;  // more info
        // Spots 5-7 take slots 1-3, facing the players' side.
        for (int i = 0; i < ExtraKit.HQ_SMALL_MAPS; i++) set += sheet(level, n, e.spot(ExtraKit.SPOT_SMALL + i), ExtraKit.SPOT_SMALL + i, 2, players, ids[1 + i]) ? 1 : 0;
        return set;
    }

    /** One slot: a sheet already here gets the new map and its watchers the
     *  new packet; with no sheet yet one is placed where the cell allows.
     *  Returns whether anything was set. */
    static boolean sheet(final ServerLevel level, final Nest n, final BlockPos cell, final int spot, final int variant, final Direction facing, final int id) {
        if (!NestAccess.entitiesHere(level, cell)) return false;
        final WarMapEntity have = sheetAt(level, n, cell, spot);
        // Nothing to do when the sheet already shows this id; this also returns false for the
        // discard below.
        if (have != null && have.mapId() == id) return false;
        if (!Hq.settable(level, cell)) return false;
        if (have != null) {
            // A side sheet with no base is removed rather than left showing a blank map.
            if (id == 0 && variant == 2) { have.m_146870_(); return false; } // no bases to take
            have.setMap(id);
            final var seen = TRACKERS.get(have.m_19879_());
            // No packet is built when nobody tracks this sheet.
            final ModNetwork.WarMapPacket packet = seen != null ? packetOf(level, n, id) : null;
            // Copied so the set can change while sending.
            if (packet != null) for (final UUID who : new java.util.ArrayList<>(seen))
                if (level.m_46003_(who) instanceof ServerPlayer p) sendTo(p, packet);
            return true;
        }
        if (id == 0 && variant == 2) return false; // nothing to show
        final WarMapEntity sheet = WarMapEntity.create(level, n.id, id, spot, variant, facing, WarMapEntity.placeAt(cell, variant, facing));
        // Whether the level accepted the new entity.
        return level.m_7967_(sheet);
    }

    /** The packet for a map id, village or base, or null if no map has it. */
    @Nullable
    public static ModNetwork.WarMapPacket packetOf(final ServerLevel level, final Nest n, final int id) {
        if (VillageMaps.isVillage(id)) return VillageMaps.packet(level, n, id);
        final NestMemory.TargetMemory t = ofMap(n, id);
        return t != null ? packet(level, n, t) : null;
    }

    public static ModNetwork.WarMapPacket packet(final ServerLevel level, final Nest n, final NestMemory.TargetMemory t) {
        // A base without a map sends an empty map with id 0 rather than nothing.
        final BaseMap m = t.map != null ? t.map : new BaseMap(0, 0L);
        String owner = t.owner() != null ? Dossiers.name(level, t.owner()) : null;
        // Used only when the owner has no name from the level lookup.
        if (owner == null && t.owner() != null) { // fall back to the dossier's name
            final Dossiers.Entry d = n.dossiers.find(t.owner());
            owner = d != null ? d.name : null;
        }
        return packet(n.id, m, owner == null ? "???" : owner);
    }

    static ModNetwork.WarMapPacket packet(final int nest, final BaseMap m, final String owner) {
        // Three bytes per mark: kind ordinal, x, z; each is cast to a byte, so values above 127
        // wrap.
        final byte[] marks = new byte[m.marks.size() * 3];
        for (int i = 0; i < m.marks.size(); i++) {
            final BaseMap.Mark mark = m.marks.get(i);
            marks[i * 3] = (byte) mark.kind().ordinal();
            marks[i * 3 + 1] = (byte) mark.x();
            marks[i * 3 + 2] = (byte) mark.z();
        }
        // Cells are cloned so later writes to the map don't change a packet already built.
        return new ModNetwork.WarMapPacket(nest, m.id, m.ver, m.cells.clone(), m.tiles, marks, owner);
    }

    /* ---------------- the tracker registry ---------------- */

    static boolean watched() {
        return !TRACKERS.isEmpty();
    }

    /** The players tracking any sheet in this nest's HQ room that shows map {@code id}. */
    static java.util.Set<ServerPlayer> watchers(final ServerLevel level, final Nest n, final Extra e, final int id) {
        final LocalFrame f = Hq.frame(e);
        // The room box spans the two HQ-local corners (-6,-1,0) and (6,4,12), turned into world
        // space by the frame.
        final net.minecraft.world.phys.AABB room = new net.minecraft.world.phys.AABB(f.toWorld(ExtraKit.hqAt(new net.minecraft.core.BlockPos(-6, -1, 0), Hq.shift(e))))
            .m_82367_(new net.minecraft.world.phys.AABB(f.toWorld(ExtraKit.hqAt(new net.minecraft.core.BlockPos(6, 4, 12), Hq.shift(e)))));
        final java.util.Set<ServerPlayer> to = new java.util.LinkedHashSet<>();
        for (final WarMapEntity sheet : level.m_6443_(WarMapEntity.class, room,
                x -> x.m_6084_() && x.nestId() == n.id && x.mapId() == id))
            for (final UUID uuid : TRACKERS.getOrDefault(sheet.m_19879_(), java.util.Set.of()))
                if (level.m_46003_(uuid) instanceof ServerPlayer p) to.add(p);
        return to;
    }

    /** Push a base's map to the watchers of its sheets in the HQ room. */
    static void send(final ServerLevel level, final Nest n, final NestMemory.TargetMemory t) {
        final Extra e = Hq.room(n);
        // Returns early with no HQ room, no map, or nobody tracking any sheet, before any entity
        // search.
        if (e == null || t.map == null || TRACKERS.isEmpty()) return;
        final java.util.Set<ServerPlayer> to = watchers(level, n, e, t.map.id);
        if (to.isEmpty()) return;
        final ModNetwork.WarMapPacket packet = packet(level, n, t);
        to.forEach(p -> sendTo(p, packet));
    }

    /** Counts the send for tests; fake players get nothing over the wire. */
    static void sendTo(final ServerPlayer player, final ModNetwork.WarMapPacket packet) {
        // Counted before the fake-player check, so tests see sends to fake players too.
        testSends++;
        testLastMap = packet.map();
        if (!(player instanceof FakePlayer))
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static int trackers(final Entity sheet) {
        return TRACKERS.getOrDefault(sheet.m_19879_(), Set.of()).size();
    }

    /** A player starts tracking a sheet: register them and send the sheet's map. */
    @SubscribeEvent
    public static void onStartTracking(final PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof WarMapEntity sheet && event.getEntity() instanceof ServerPlayer player
                && sheet.m_9236_() instanceof ServerLevel level && level.m_7654_() != null) {
            // Registered before the packet is built, so the player is tracked even if the sheet's
            // map is unknown.
            TRACKERS.computeIfAbsent(sheet.m_19879_(), k -> new HashSet<>()).add(player.m_20148_());
            final Nest n = NestManager.byId(level.m_7654_().m_129783_(), sheet.nestId());
            // Nests are looked up in the overworld whatever level the sheet is in.
            final ModNetwork.WarMapPacket packet = n != null ? packetOf(level.m_7654_().m_129783_(), n, sheet.mapId()) : null;
            if (packet != null) sendTo(player, packet);
        }
    }

    /** A player stops tracking a sheet: unregister them, dropping empty entries. */
    @SubscribeEvent
    public static void onStopTracking(final PlayerEvent.StopTracking event) {
        if (event.getTarget() instanceof WarMapEntity sheet) {
            final Set<UUID> seen = TRACKERS.get(sheet.m_19879_());
            // The entry is dropped only when this removal empties it, keeping watched() true only
            // while someone tracks.
            if (seen != null && seen.remove(event.getEntity().m_20148_()) && seen.isEmpty())
                TRACKERS.remove(sheet.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // Entity ids do not carry over to a new server, so the registry is emptied on stop.
        clear();
    }

    public static boolean sees(final Player player, final Entity sheet) {
        return TRACKERS.getOrDefault(sheet.m_19879_(), Set.of()).contains(player.m_20148_());
    }
}
