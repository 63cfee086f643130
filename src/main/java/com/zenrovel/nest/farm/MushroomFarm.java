package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.nest.village.Hands;
import com.zenrovel.nest.village.Trade;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The mushroom rooms off the mine entry: up to three rooms whose beds of mycelium and podzol are
 * replanted while nobody watches, and whose mushrooms go into the larder on paper every day.
 *
 * <p>A room keeps six mushrooms when new and one more bed every two days after it was built, up
 * to twelve. What the nest last counted standing is its "Seen" count, which the paper day pays
 * from; the day it last finished replanting is "Replant".
 */
public final class MushroomFarm {

    private MushroomFarm() {}

    /** The room kinds, first room first. */
    public static final List<String> KINDS = List.of(Extra.MUSHROOM, Extra.MUSHROOM2, Extra.MUSHROOM3);
    /** Beds a new room keeps standing, and the most it grows to. */
    public static final int NEW_BEDS = ExtraKit.RED_MUSHROOMS.size() + ExtraKit.BROWN_MUSHROOMS.size();
    public static final int MAX_BEDS = 12;
    /** Days for each further bed. */
    public static final int GROW_DAYS = 2;
    /** Beds over the new count worth one more mushroom a day. */
    public static final int BONUS_BEDS = 4;
    /** Steps (every five seconds) between two counts of the standing beds. */
    public static final int COUNT_EVERY = 6;

    /** The farm is on with its switch. */
    private static boolean on() {
        return SZConfig.harvestMushroom();
    }

    /** The first dug mushroom room, or null. */
    @Nullable
    public static Extra room(Nest n) {
        List<Extra> rooms = rooms(n);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    /** Every dug mushroom room, first room first; empty while the farm is off. */
    public static List<Extra> rooms(Nest n) {
        List<Extra> out = new ArrayList<>(3);
        if (!on()) return out;
        for (String kind : KINDS) {
            Extra e = NestExtras.of(n, kind);
            if (e != null && e.state == 2) out.add(e);
        }
        return out;
    }

    /**
     * Whether the nest wants a later room: the first one is dug, the nest has grown to stage 3
     * (the second) or 4 (the third), and mushroomRooms allows that many.
     */
    public static boolean wanted(Nest n, String kind) {
        int i = KINDS.indexOf(kind);
        // i <= 0 rejects the first room and unknown kinds. The second room needs mushroomRooms > 1
        // and stage 3; the third needs mushroomRooms > 2 and stage 4.
        if (i <= 0 || !on() || SZConfig.mushroomRooms() <= i || n.stage < 2 + i) return false;
        Extra first = NestExtras.of(n, Extra.MUSHROOM);
        return first != null && first.state == 2;
    }

    /** The soil a mushroom bed is made of. */
    public static boolean soil(BlockState state) {
        return state.m_60713_(Blocks.f_50195_) || state.m_60713_(Blocks.f_50599_);
    }

    /** The room's beds: its planned soil cells, in fill order. */
    public static List<BlockPos> beds(Extra e) {
        List<BlockPos> out = new ArrayList<>(16);
        for (Extra.Fill f : e.fill) {
            if (soil(f.state())) out.add(BlockPos.m_122022_(f.pos()));
        }
        return out;
    }

    /** Mushrooms the nest last counted standing; a room never counted has its first six. */
    public static int seen(Extra e) {
        // Seen is stored as a byte.
        return e.room.m_128441_("Seen") ? e.room.m_128445_("Seen") : NEW_BEDS;
    }

    /** The day the room was last fully replanted, or -1. */
    public static long replanted(Extra e) {
        return e.room.m_128441_("Replant") ? e.room.m_128454_("Replant") : -1;
    }

    /** Beds the room keeps standing on a day: six when new, one more every two days, at most twelve. */
    public static int keep(Extra e, long day) {
        // With growth off, or no Since day, a room keeps only the new count.
        if (!SZConfig.roomsGrow() || !e.room.m_128441_("Since")) return NEW_BEDS;
        long age = Math.max(0, day - e.room.m_128454_("Since"));
        // For example, a room built on day 10 keeps NEW_BEDS + 3 on day 17; by day 40 it is capped
        // at twelve. max(0, …) guards against a Since day that is later than today.
        return (int) Math.min(MAX_BEDS, NEW_BEDS + age / GROW_DAYS);
    }

    /** Extra mushrooms a day for the beds a grown room keeps and shows. */
    public static int bonus(Extra e, long day) {
        // Integer division: 4 to 7 beds over the new count give 1; fewer give 0.
        return Math.max(0, Math.min(seen(e), keep(e, day)) - NEW_BEDS) / BONUS_BEDS;
    }

    /** Whether the step at tick t counts the standing beds. */
    public static boolean countDue(Nest n, long t) {
        // True on every sixth 100-tick step, offset by the nest's id.
        return Math.floorMod(Math.floorDiv(t + n.id, 100L), (long) COUNT_EVERY) == 0;
    }

    /**
     * The live half, once a step: on a counting step the standing mushrooms are counted, watched or
     * not; with nobody watching one picked mushroom is set again, until the room keeps what it
     * should, at most one replanting a day.
     */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        if (!on() || !n.isAlive() || n.dissolved || !NestManager.griefing(level, n)) return;
        List<Extra> rooms = rooms(n);
        if (rooms.isEmpty()) return;
        long day = ModDays.day(level);
        boolean count = countDue(n, t);
        List<ServerPlayer> watchers = NestManager.watchers(level, n);
        Mob phantom = NestManager.phantom(level);
        boolean dirty = false;
        for (Extra e : rooms) {
            List<BlockPos> beds = beds(e);
            // box() reads cells[0] even when it is not needed, so rooms without cells must stop
            // here.
            if (e.cells.length == 0) continue;
            int standing = standing(level, beds);
            // An unloaded bed leaves Seen as it was.
            if (standing < 0) continue;   // not loaded
            boolean watched = NestMaterializer.watched(watchers, box(e));
            // Unwatched rooms refresh Seen on every step, watched rooms only on counting steps.
            if (count || !watched) {
                dirty |= seen(e) != standing;
                e.room.m_128344_("Seen", (byte) standing);
            }
            // Watched rooms are never replanted. A room finishes at most once a day.
            if (watched || replanted(e) == day) continue;
            int keep = keep(e, day);
            // At most one mushroom per room per step.
            if (standing < keep && plant(level, beds, phantom)) {
                standing++;
                e.room.m_128344_("Seen", (byte) standing);
                dirty = true;
            }
            // Full, or nothing more can be set: the room is done for the day.
            if (standing >= keep || !plantable(level, beds)) {
                e.room.m_128356_("Replant", day);
                dirty = true;
            }
        }
        if (dirty) NestManager.data(level).m_77762_();
    }

    /** Standing mushrooms on soil beds, or -1 when a bed is not loaded. */
    private static int standing(ServerLevel level, List<BlockPos> beds) {
        int k = 0;
        for (BlockPos bed : beds) {
            BlockState soil = NestAccess.state(level, bed);
            BlockState top = NestAccess.state(level, bed.m_7494_());
            // One unloaded bed voids the whole count.
            if (soil == null || top == null) return -1;
            k += soil(soil) && mushroom(top) ? 1 : 0;
        }
        return k;
    }

    private static boolean mushroom(BlockState s) {
        return s.m_60713_(Blocks.f_50073_) || s.m_60713_(Blocks.f_50072_);
    }

    /** The next bed's mushroom: red and brown by turns along the beds. */
    private static BlockState sort(int i) {
        // The kind depends on the bed's index, so a bed is always replanted with the same
        // mushroom.
        return ((i & 1) == 0 ? Blocks.f_50073_ : Blocks.f_50072_).m_49966_();
    }

    private static boolean free(ServerLevel level, BlockPos bed, int i) {
        BlockState soil = NestAccess.state(level, bed);
        BlockState top = NestAccess.state(level, bed.m_7494_());
        return soil != null && top != null && soil(soil) && top.m_60795_()
                && sort(i).m_60710_(level, bed.m_7494_());
    }

    private static boolean plantable(ServerLevel level, List<BlockPos> beds) {
        for (int i = 0; i < beds.size(); i++) if (free(level, beds.get(i), i)) return true;
        return false;
    }

    /** Sets one mushroom on the first free bed; false when none could be set. */
    private static boolean plant(ServerLevel level, List<BlockPos> beds, Mob actor) {
        for (int i = 0; i < beds.size(); i++) {
            BlockPos bed = beds.get(i);
            if (!free(level, bed, i)) continue;
            BlockPos at = bed.m_7494_();
            // The actor is moved to the block's centre before it places.
            actor.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            return OpSafety.placeWithEvent(level, at, sort(i), actor);
        }
        return false;
    }

    /** The room's cells as a box. */
    private static BoundingBox box(Extra e) {
        List<BlockPos> cells = new ArrayList<>(e.cells.length);
        for (long c : e.cells) cells.add(BlockPos.m_122022_(c));
        return BoundingBox.m_162378_(cells).orElse(new BoundingBox(BlockPos.m_122022_(e.cells[0])));
    }

    /**
     * The paper day: each dug room pays mushroomsPerDay, plus its bonus, but no more than it was
     * seen holding, red and brown by turns; a farmer hand adds one to a day that pays anything.
     */
    public static void daily(Nest n, NestBank bank, long day) {
        if (!on()) return;
        for (Extra e : rooms(n)) {
            // Capped at what was seen. For example, perDay 3, bonus 1 and seen 2 pay 2.
            int pay = Math.min(SZConfig.mushroomsPerDay() + bonus(e, day), seen(e));
            if (pay <= 0) continue;
            // Farmer hands are added per room, only to rooms that pay.
            pay += Hands.count(n, Trade.FARMER);
            for (int i = 0; i < pay; i++) {
                bank.larder.absorb(new ItemStack((i & 1) == 0 ? Items.f_41953_ : Items.f_41952_));
            }
        }
    }
}
