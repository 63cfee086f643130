/*
 * Keeps one map per village, tracks which villages each HQ shows, and builds the book and info
 * text about villages. Village map ids start above ID_BASE. seen and caught update a village's
 * tiles and marks, then send changes through send to players watching a nest that shows that map.
 * shown picks the top-ranked villages for the wall and records them under ROOM_KEY in the HQ room.
 * shows and send read that record later, so a map only reaches nests whose last shown call listed
 * it. pages, infoLines and the plan helpers turn VillageRaids rankings and nest state into
 * Components.
 */
package com.zenrovel.nest.hq;

import com.zenrovel.SZConfig;
import com.zenrovel.command.ChatUi;
import com.zenrovel.entity.WarMapEntity;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.village.Captive;
import com.zenrovel.nest.village.Conversion;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;
import com.zenrovel.nest.village.VillageRaids;
import com.zenrovel.nest.village.VillageRegistry;
import com.zenrovel.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.npc.Villager;

/**
 * Village maps are their own ids, their own pages, their own book chapters,
 * and the same packet with a different name on it.
 */
public final class VillageMaps {
    /**
     * Ids at or above this value belong to village maps, as isVillage checks; ensure adds the
     * pre-incremented registry sequence to it, so each new village map gets a distinct id above
     * the base.
     */
    public static final int ID_BASE = 1048576;
    /**
     * Minimum gap in the units of now between two refreshes of the same village in seen.
     */
    public static final long EVERY = 200L;
    /**
     * Caps handed to capped: past these counts, a new mark of that kind evicts the oldest one.
     */
    public static final int MAX_BEDS = 6;
    public static final int MAX_GOLEMS = 2;
    public static final int MAX_RAID = 1;
    /**
     * Number of wall sheets; shown returns an array of this length, with 0 in slots no village
     * fills.
     */
    public static final int SHEETS = 2;
    public static final int BOOK_VILLAGES = 4;
    /**
     * Prefix of the packet owner string; packet appends the bell's coordinates as "x,z".
     */
    public static final String OWNER = "#v:";
    public static final String ROOM_KEY = "Villages";

    /**
     * Counters that seen bumps and clear resets.
     */
    public static int testTiles;
    public static int testMarked;

    private VillageMaps() {
    }

    public static boolean on() {
        return SZConfig.hqEnabled() && SZConfig.hqVillages();
    }

    public static void clear() {
        testTiles = 0;
        testMarked = 0;
    }

    public static boolean isVillage(int id) {
        return id >= ID_BASE;
    }

    /** Creates the village's map on first use, centred on its bell. */
    public static BaseMap ensure(ServerLevel level, VillageRegistry.Village v) {
        // The map is created lazily, so any caller may go through ensure; the registry sequence is
        // incremented before use so ids never repeat.
        if (v.map == null) {
            VillageRegistry reg = VillageRegistry.of(level);
            BlockPos bell = v.bellPos();
            v.map = new BaseMap(
                ID_BASE + ++reg.mapSeq, BaseMap.originFor(bell.m_123341_(), bell.m_123343_()));
            NestManager.data(level).m_77762_();
        }
        return v.map;
    }

    @Nullable
    public static VillageRegistry.Village ofMap(ServerLevel level, int id) {
        if (!isVillage(id)) return null;
        // Linear scan over every registered village; villages with no map yet are skipped.
        for (VillageRegistry.Village v : VillageRegistry.of(level).villages) {
            if (v.map != null && v.map.id == id) return v;
        }
        return null;
    }

    public static void seen(ServerLevel level, VillageRegistry.Village v,
                            List<Villager> villagers, List<IronGolem> golems,
                            long day, long now) {
        if (!on()) return;
        // Throttle: with mapAt 1000 and EVERY 200, a call at 1150 returns early and one at 1200
        // refreshes; Long.MIN_VALUE means never refreshed, and a now earlier than mapAt also
        // forces a refresh.
        if (v.mapAt != Long.MIN_VALUE && now >= v.mapAt && now - v.mapAt < EVERY) return;
        v.mapAt = now;

        BaseMap map = ensure(level, v);
        // Snapshot of the version, so the mark step below bumps it only if apply has not already
        // changed it.
        final int ver = map.ver;
        BlockPos bell = v.bellPos();
        BaseMap.Sketch sk = new BaseMap.Sketch(map.origin);
        sk.looked = true;
        double bx = bell.m_123341_() + 0.5D;
        double bz = bell.m_123343_() + 0.5D;

        boolean tiles = false;
        // A negative pick means there is no tile to draw this time, and the tile step is skipped.
        int pick = MapSketch.pick(level, sk, map, bx, bz, bx, bz, day);
        if (pick >= 0 && MapSketch.drawTile(level, sk, bell, pick, day)) {
            // Sketch marks are cleared before apply so that only the drawn tile is merged; marks
            // are handled separately below.
            sk.marks.clear();
            tiles = map.apply(sk, day);
            testTiles++;
        }

        boolean marks = map.markAt(BaseMap.Kind.BELL, bell.m_123341_(), bell.m_123343_(), day);
        for (Villager vill : villagers) {
            if (vill.m_6162_()) continue;
            Optional<GlobalPos> bed =
                vill.m_6274_().m_21952_(MemoryModuleType.f_26359_);
            // Villagers without a remembered bed, or whose bed position belongs to another level,
            // add no bed mark.
            if (bed.isEmpty() || bed.get().m_122640_() != level.m_46472_()) continue;
            marks |= capped(map, BaseMap.Kind.BED, bed.get().m_122646_().m_123341_(),
                bed.get().m_122646_().m_123343_(), day, MAX_BEDS);
        }
        // Only the first MAX_GOLEMS golems in the list are considered.
        for (int i = 0; i < Math.min(MAX_GOLEMS, golems.size()); i++) {
            IronGolem g = golems.get(i);
            marks |= capped(map, BaseMap.Kind.GOLEM, g.m_146903_(), g.m_146907_(), day,
                MAX_GOLEMS);
        }
        if (marks) {
            testMarked++;
            if (map.ver == ver) map.ver++;
        }

        // Data is flagged and watchers are sent a packet only when a tile or mark actually
        // changed.
        if (tiles || marks) {
            NestManager.data(level).m_77762_();
            send(level, v);
        }
    }

    /**
     * Marks a cell, refreshing a nearby mark of the same kind, or dropping the
     * oldest one once {@code max} of that kind are on the map.
     */
    static boolean capped(BaseMap map, BaseMap.Kind kind, int x, int z, long day, int max) {
        // Block coordinates become a map cell; points outside the map add nothing and return
        // false.
        int[] c = BaseMap.cellOf(map.origin, x, z);
        if (!BaseMap.inside(c[0], c[1])) return false;
        int n = 0;
        int oldest = -1;
        for (int i = 0; i < map.marks.size(); i++) {
            BaseMap.Mark m = map.marks.get(i);
            if (m.kind() != kind) continue;
            // A mark of the same kind within 3 cells on both axes counts as the same spot: it is
            // re-marked at the new cell only if it dates from an earlier day, and the result of
            // map.mark is returned. For example, a bed at cell (10,10) from day 5 and a new one at
            // (12,9) on day 6 re-mark at (12,9).
            if (Math.abs(m.x() - c[0]) <= 3 && Math.abs(m.z() - c[1]) <= 3) {
                return m.day() < day && map.mark(kind, c[0], c[1], day);
            }
            n++;
            if (oldest < 0 || m.day() < map.marks.get(oldest).day()) oldest = i;
        }
        // At the cap, the oldest mark of this kind is evicted, unless it is from the current day
        // or later; then nothing is added. With six beds all marked on day 7, a seventh on day 7
        // returns false.
        if (n >= max) {
            if (map.marks.get(oldest).day() >= day) return false;
            map.marks.remove(oldest);
        }
        map.mark(kind, c[0], c[1], day);
        return true;
    }

    public static void caught(ServerLevel level, long bell, BlockPos at) {
        if (!on()) return;
        VillageRegistry.Village v = VillageRegistry.of(level).byBell(bell);
        if (v == null) return;
        BaseMap map = ensure(level, v);
        if (capped(map, BaseMap.Kind.RAID, at.m_123341_(), at.m_123343_(),
            Chronicle.day(level), MAX_RAID)) {
            // capped does not touch the version, so raid marks bump it here before saving and
            // sending.
            map.ver++;
            NestManager.data(level).m_77762_();
            send(level, v);
        }
    }

    public static void fact(Nest nest) {
        if (!on() || nest.extras.isEmpty()) return;
        Extra hq = Hq.done(nest);
        // Sets the Due flag on the finished HQ's room; nests without extras or a finished HQ are
        // left alone.
        if (hq != null) hq.room.m_128379_("Due", true);
    }

    public static void counted(ServerLevel level, VillageRegistry.Village v) {
        if (!on()) return;
        for (Nest n : NestManager.nests(level)) {
            if (n.extras.isEmpty() || Hq.done(n) == null) continue;
            BlockPos g = n.gate();
            // Distance runs from the centre of the nest's gate block to the village bell on the
            // horizontal plane; only nests with a finished HQ within raid range are set due.
            if (VillageRaids.inRange(Math.sqrt(HomeRegistry.horizontalSq(
                    g.m_123341_() + 0.5D, g.m_123343_() + 0.5D, v.bellPos())))) {
                Hq.setDue(level, n);
            }
        }
    }

    public static int[] shown(ServerLevel level, Nest nest, Extra hq) {
        int[] out = new int[SHEETS];
        if (!on()) return out;
        // At most SHEETS villages come back; their ids fill out in rank order.
        List<VillageRegistry.Village> best =
            VillageRaids.ranked(level, nest, day(level), SHEETS);
        ListTag want = new ListTag();
        for (int i = 0; i < best.size(); i++) {
            VillageRegistry.Village v = best.get(i);
            out[i] = ensure(level, v).id;
            CompoundTag t = new CompoundTag();
            t.m_128356_("Bell", v.bell);
            t.m_128405_("Id", out[i]);
            want.add(t);
        }
        // The Bell/Id list is rewritten, and the data flagged, only when it differs from the
        // stored one, so repeated calls with the same ranking leave the data untouched.
        if (!want.equals(hq.room.m_128423_(ROOM_KEY))) {
            hq.room.m_128365_(ROOM_KEY, want);
            NestManager.data(level).m_77762_();
        }
        return out;
    }

    static boolean shows(Extra hq, int id) {
        // Type 10 is the NBT compound tag, the only kind shown writes into this list.
        for (Tag t : hq.room.m_128437_(ROOM_KEY, 10)) {
            if (((CompoundTag) t).m_128451_("Id") == id) return true;
        }
        return false;
    }

    public static int sheet(ServerLevel level, Nest nest, BlockPos cell, int spot,
                            Direction facing, int id) {
        // Village sheets use frame slots from 20 upward, one per spot.
        int slot = 20 + spot;
        int did = 0;

        ItemFrame empty = Hq.frameAt(level, nest, cell, slot);
        if (empty != null) {
            // If the cell cannot be set, nothing is placed and 0 is returned; otherwise an
            // existing frame there is removed first and counted.
            if (!Hq.settable(level, cell)) return 0;
            empty.m_146870_();
            did++;
        }
        // The result counts the removed frame plus one if WarMaps placed the sheet, so it ranges
        // from 0 to 2.
        return did + (WarMaps.sheet(level, nest, cell, slot, 2, facing, id) ? 1 : 0);
    }

    public static int clearSpot(ServerLevel level, Nest nest, Extra hq, BlockPos cell,
                                int spot) {
        // Without a recorded village list there is nothing to clear.
        if (!hq.room.m_128441_(ROOM_KEY)) return 0;
        int did = 0;
        WarMapEntity war = WarMaps.sheetAt(level, nest, cell, 20 + spot);
        if (war != null) {
            // -1 tells the caller the cell could not be changed; 0 means nothing was there.
            if (!Hq.settable(level, cell)) return -1;
            war.m_146870_();
            did++;
        }

        // When the feature is off and spot 1 is cleared, the list is dropped once no sheet remains
        // at slot 20 in the HQ's first raid frame cell.
        if (!on() && spot == 1) {
            boolean more = false;
            for (int i = 0; i < 1; i++) {
                more |= WarMaps.sheetAt(level, nest,
                    Hq.cell(hq, ExtraKit.HQ_RAID_FRAMES.get(i)), 20 + i) != null;
            }
            if (!more) {
                hq.room.m_128473_(ROOM_KEY);
                NestManager.data(level).m_77762_();
            }
        }
        return did;
    }

    @Nullable
    public static ModNetwork.WarMapPacket packet(ServerLevel level, Nest nest, int id) {
        VillageRegistry.Village v = ofMap(level, id);
        if (v == null) return null;
        BlockPos b = v.bellPos();
        // A bell at (120, -45) gives the owner "#v:120,-45".
        return WarMaps.packet(nest.id, v.map, OWNER + b.m_123341_() + "," + b.m_123343_());
    }

    static void send(ServerLevel level, VillageRegistry.Village v) {
        // Nothing is sent when the village has no map or when WarMaps reports no watchers at all.
        if (v.map == null || !WarMaps.watched()) return;
        for (Nest n : NestManager.nests(level)) {
            Extra hq = n.extras.isEmpty() ? null : Hq.room(n);
            // Only nests whose recorded ROOM_KEY list includes this map id receive it; a nest
            // whose list is stale misses updates until shown runs again.
            if (hq == null || !shows(hq, v.map.id)) continue;
            Set<ServerPlayer> who = WarMaps.watchers(level, n, hq, v.map.id);
            if (who.isEmpty()) continue;
            ModNetwork.WarMapPacket pkt = packet(level, n, v.map.id);
            if (pkt == null) continue;
            who.forEach(p -> WarMaps.sendTo(p, pkt));
        }
    }

    private static long day(ServerLevel level) {
        return ModDays.day(level);
    }

    static Component bookPlan(ServerLevel level, Nest nest, VillageRegistry.Village v,
                              long day, List<VillageRegistry.Village> ranked) {
        // A non-null reason means the raid is blocked and selects the wait text; otherwise 0
        // nights reads as tonight and any other count as the number of nights to go.
        String why = VillageRaids.planWhy(level, nest, v, day, ranked);
        if (why != null) {
            return Component.m_237110_("zenrovel.dossier.v.wait",
                Component.m_237115_("zenrovel.dossier.vwhy." + why));
        }
        long nights = VillageRaids.planNights(nest, day);
        return nights == 0L ? Component.m_237115_("zenrovel.dossier.v.tonight")
             : Component.m_237110_("zenrovel.dossier.v.go", nights);
    }

    public static Component infoPlan(ServerLevel level, Nest nest, VillageRegistry.Village v,
                                     long day, List<VillageRegistry.Village> ranked) {
        String why = VillageRaids.planWhy(level, nest, v, day, ranked);
        if (why != null) {
            // The reasons "rest" and "next" have HQ-specific texts; every other reason reuses the
            // raid UI keys.
            String key = (why.equals("rest") || why.equals("next"))
                ? "zenrovel.ui.hq.vwhy." + why
                : "zenrovel.ui.vraid.why." + why;
            return Component.m_237110_("zenrovel.ui.hq.vplan.wait",
                Component.m_237115_(key));
        }
        long nights = VillageRaids.planNights(nest, day);
        return nights == 0L ? Component.m_237115_("zenrovel.ui.hq.vplan.tonight")
             : Component.m_237110_("zenrovel.ui.hq.vplan.go", ChatUi.num(nights));
    }

    public static List<Component> pages(ServerLevel level, Nest nest, long day) {
        List<Component> out = new ArrayList<>();
        // Both the HQ village option and the general village option must be on, or no pages are
        // produced.
        if (!on() || !SZConfig.villagesEnabled()) return out;

        NestBank bank = NestManager.bank(level, nest);
        MutableComponent head = Component.m_237115_("zenrovel.dossier.villages")
            .m_130946_("\n\n").m_7220_(Component.m_237110_("zenrovel.dossier.v.cowboys",
                VillageRaids.cowboys(nest, bank, level.m_46467_()),
                VillageRaids.room(nest, bank)))
            .m_130946_("\n\n").m_7220_(penLine(bank, day));
        if (Hands.on()) head.m_130946_("\n\n").m_7220_(handsLine(nest));
        List<VillageRegistry.Village> best =
            VillageRaids.ranked(level, nest, day, BOOK_VILLAGES);
        // The head is always the first page, with a none line if no village ranks; each ranked
        // village then adds one page, up to BOOK_VILLAGES.
        if (best.isEmpty()) {
            head.m_130946_("\n\n").m_7220_(Component.m_237115_("zenrovel.dossier.v.none"));
        }
        out.add(head);

        for (VillageRegistry.Village v : best) {
            BlockPos bell = v.bellPos();
            MutableComponent one =
                Component.m_237110_("zenrovel.dossier.v.at", bell.m_123341_(), bell.m_123343_())
                    .m_130946_("\n\n").m_7220_(Component.m_237110_(
                        "zenrovel.dossier.v.people", v.adults, v.takeable))
                    .m_130946_("\n").m_7220_(Component.m_237110_(
                        "zenrovel.dossier.v.golems", v.golems))
                    .m_130946_("\n").m_7220_(v.raidedDay >= 0L
                        ? Component.m_237110_("zenrovel.dossier.v.raided",
                            Math.max(0L, day - v.raidedDay))
                        : Component.m_237115_("zenrovel.dossier.v.never"))
                    .m_130946_("\n\n").m_7220_(bookPlan(level, nest, v, day, best));
            out.add(one);
        }
        return out;
    }

    /**
     * Counts captives in the pen and finds the fewest nights left; with captives at 0 and 3 nights
     * it reports 2 held and 1 night, since the shown value is at least 1.
     */
    static Component penLine(NestBank bank, long day) {
        int held = 0;
        long next = -1L;
        for (Captive o : bank.captives) {
            if (o.where != Captive.Where.PEN) continue;
            held++;
            // With conversion off, every left is -1, so next stays -1 and the line only gives the
            // held count.
            long left = Conversion.on() ? Conversion.nightsLeft(o, day) : -1L;
            if (left >= 0 && (next < 0 || left < next)) next = left;
        }
        return held == 0 ? Component.m_237115_("zenrovel.dossier.v.pen.empty")
             : next >= 0
             ? Component.m_237110_("zenrovel.dossier.v.pen", held, Math.max(1L, next))
             : Component.m_237110_("zenrovel.dossier.v.pen.held", held);
    }

    static Component handsLine(Nest nest) {
        MutableComponent list = Component.m_237113_("");
        // once counts the listed trades; a comma goes before every entry after the first, and
        // trades with no hands are left out.
        int once = 0;
        for (Trade trade : Trade.values()) {
            int n = Hands.count(nest, trade);
            if (n <= 0) continue;
            if (once++ > 0) list.m_130946_(", ");
            list.m_7220_(Component.m_237110_("zenrovel.ui.hands.entry",
                Component.m_237115_("zenrovel.trade." + trade.key()), n));
        }
        return once == 0 ? Component.m_237115_("zenrovel.dossier.v.hands.none")
             : Component.m_237110_("zenrovel.dossier.v.hands", list);
    }

    public static List<Component> infoLines(ServerLevel level, Nest nest) {
        List<Component> out = new ArrayList<>();
        long day = day(level);
        List<VillageRegistry.Village> best =
            VillageRaids.ranked(level, nest, day, SHEETS);
        // The header shows the number of wall villages, or the none text when the ranking is
        // empty.
        out.add(Component.m_237110_("zenrovel.ui.hq.villages.wall",
            best.isEmpty() ? Component.m_237115_("zenrovel.ui.hq.villages.none")
                           : ChatUi.num(best.size())));
        for (VillageRegistry.Village v : best) {
            // Each line carries a teleport link to the bell, the map's drawn count (0 before the
            // map exists), and the HQ plan text.
            out.add(Component.m_237110_("zenrovel.ui.hq.vmap",
                ChatUi.teleport(v.bellPos(), "zenrovel.ui.tp.hover"),
                ChatUi.num(v.map != null ? v.map.drawnCount() : 0),
                infoPlan(level, nest, v, day, best)));
        }
        return out;
    }
}
