package com.zenrovel.nest.secret;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.nest.raid.RaidSettings;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * The scribe: a unique resident of a nest. Tracks whether the nest has one,
 * when a new one may arrive, his death, and where his desk is.
 */
public final class NestScribe {

    public static final String KIND = "zenrovel:gramotey#-";
    private static final String TYPE = "zenrovel:gramotey";

    private NestScribe() {
    }

    /** Persistent scribe state. */
    public static final class State {

        /**
         * Keys handled here; every other tag entry is kept in unknown and written back on save.
         */
        private static final Set<String> KEYS = Set.of("Died");

        /** Day he died (-1 if none recorded). */
        public long died = -1;
        private CompoundTag unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            // A missing Died key loads as -1, meaning no death recorded.
            died = tag.m_128441_("Died") ? tag.m_128454_("Died") : -1L;
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            var tag = NestNbt.withUnknown(unknown);
            tag.m_128356_("Died", died);
            return tag;
        }

        /**
         * Nothing is worth saving when no death is recorded and no unknown keys were kept.
         */
        public boolean saved() {
            return died != -1 || !unknown.m_128456_();
        }

        /** Moves the recorded death day back by the given number of days. */
        public void shift(int days) {
            // The -1 marker is left alone so a shift never turns "none" into a real day.
            if (died != -1) {
                died -= days;
            }
        }
    }

    /** The scribe kind itself or any of its variants. */
    public static boolean isScribe(String kind) {
        // KIND itself begins with TYPE plus "#", so the prefix test already covers it.
        return kind.equals(KIND) || kind.startsWith(TYPE + "#");
    }

    /** Whether the nest has a scribe: live, sleeping, virtual or in raid reserve. */
    public static boolean has(Nest n, NestBank bank) {
        for (var e : n.live) {
            if (isScribe(e.kind)) {
                return true;
            }
        }
        for (var s : bank.sleepers) {
            if (isScribe(s.kind)) {
                return true;
            }
        }
        for (var e = n.virtual.object2IntEntrySet().iterator(); e.hasNext();) {
            var entry = e.next();
            // Virtual entries with a count of 0 or below do not count as a scribe.
            if (entry.getIntValue() > 0 && isScribe(entry.getKey())) {
                return true;
            }
        }
        // A scribe held in the raid reserve also counts.
        if (bank.raid != null) {
            for (var r : bank.raid.reserve) {
                if (isScribe(r.kind())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Is this nest eligible for a scribe and currently without one? */
    public static boolean held(Nest n, NestBank bank) {
        return SZConfig.gramoteyEnabled()
                && n.state == NestState.ACTIVE
                && !n.dissolved
                && n.stage >= RaidSettings.current().minStage()
                && !has(n, bank);
    }

    /** The scribe may arrive: held, and not under his death-cooldown. */
    public static boolean due(Nest n, NestBank bank, long day) {
        return held(n, bank)
                && (n.scribe.died == -1 || day - n.scribe.died >= SZConfig.gramoteyReturnDays());
    }

    public static void arrived(Nest n, long day) {
        Chronicle.note(n, day, "scribe_new", 0, 0, "");
    }

    /** Records the death day and notes it in the chronicle, naming the killer if any. */
    public static void died(ServerLevel level, Nest n, @Nullable Player killer) {
        // The death day comes from the chronicle's day, the same scale due() compares against.
        n.scribe.died = Chronicle.day(level);
        var id = killer != null ? killer.m_20148_() : null;
        Chronicle.note(level, n, "scribe_died", 0, 0,
                id == null ? "" : Chronicle.name(level.m_7654_(), id));
    }

    /** Where his lessons happen: the HQ seat when due, else a finished study's
     *  seat, else the built great hall; null if none. */
    @Nullable
    public static BlockPos desk(Nest n, NestLayout layout) {
        // A due HQ takes the desk even when a finished study exists.
        if (Hq.due(n)) {
            return Hq.scribeSeat(n);
        }
        Extra study = NestExtras.of(n, "study");
        // Only a finished study (state 2) with a seat position is used.
        if (study != null && study.state == 2 && study.seatPos() != null) {
            return study.seatPos();
        }
        var a = layout.anchors();
        // The great hall is used only once built; otherwise there is no desk.
        return a.greatHall != null && NestPopulation.built(n, a, a.greatHall)
                ? a.greatHall : null;
    }
}
