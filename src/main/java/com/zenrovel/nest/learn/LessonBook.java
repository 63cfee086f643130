package com.zenrovel.nest.learn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * A nest's accumulated teaching: how much of each defence the pack has learned.
 * Settling raises a kind one level once it has been met often enough
 * ({@link #settle}), and a kind not met within the fade period reads as unknown
 * and is cleared by {@link #prune}. Levels are clamped to [0, 3].
 */
public final class LessonBook {

    public static final int KINDS = DefenceKind.values().length;
    public static final String KEY = "Learned";

    /**
     * All three arrays are indexed by DefenceKind.id.
     */
    private final int[] level = new int[KINDS];
    /** Day each kind was last met or learned; {@code -1} = not yet seen. */
    private final long[] day = new long[KINDS];
    /** Encounters counted since the last settle. */
    private final int[] met = new int[KINDS];

    public LessonBook() {
        Arrays.fill(day, -1L);
    }

    public int rawLevel(DefenceKind kind) {
        return level[kind.id];
    }

    /** {@link #rawLevel} with lazy expiry: a kind not met within {@code fadeDays} reads 0. */
    public int level(DefenceKind kind, long today, int fadeDays) {
        int l = level[kind.id];
        // Example: a kind met on day 10 with fadeDays 5 reads its stored level through day 14 and
        // reads 0 from day 15.
        return l > 0 && today - day[kind.id] >= fadeDays ? 0 : l;
    }

    public long day(DefenceKind kind) {
        return day[kind.id];
    }

    /** Encounters counted toward {@code kind} since the last settle. */
    public int met(DefenceKind kind) {
        return met[kind.id];
    }

    /** Count one encounter of {@code kind} toward its next level (saturating). */
    public void meet(DefenceKind kind) {
        // The count stops at 1,000,000 so that repeated meets cannot overflow an int.
        if (met[kind.id] < 1_000_000) {
            met[kind.id]++;
        }
    }

    /** Overwrite {@code kind}'s level (clamped) and stamp {@code today}. */
    public void set(DefenceKind kind, int lvl, long today) {
        level[kind.id] = Math.max(0, Math.min(DefenceKind.MAX_LEVEL, lvl));
        day[kind.id] = today;
    }

    /**
     * Raise every kind met at least its threshold times by one level, stamp
     * every met kind with {@code today} and reset the counts. Returns the kinds
     * that rose.
     */
    public List<DefenceKind> settle(long today, int fadeDays) {
        List<DefenceKind> rose = new ArrayList<>(2);
        for (DefenceKind kind : DefenceKind.values()) {
            int i = kind.id;
            if (met[i] <= 0) {
                continue;
            }
            // The faded level is the base, so a kind that has faded starts again from 0 and rises
            // to 1, not to its old level plus one.
            int now = level(kind, today, fadeDays);
            if (met[i] >= kind.threshold && now < DefenceKind.MAX_LEVEL) {
                level[i] = now + 1;
                rose.add(kind);
            } else {
                level[i] = now; // persist any fade
            }
            // Stamping today restarts the fade clock even when the level did not rise.
            day[i] = today;
            met[i] = 0;
        }
        // This clears the kinds that were not met in this settle and whose fade period has run
        // out.
        prune(today, fadeDays);
        return rose;
    }

    /** Clear every kind met too long ago; true if anything cleared. */
    public boolean prune(long today, int fadeDays) {
        boolean any = false;
        for (DefenceKind kind : DefenceKind.values()) {
            if (level[kind.id] > 0 && today - day[kind.id] >= fadeDays) {
                level[kind.id] = 0;
                any = true;
            }
        }
        return any;
    }

    /** Nothing learned and nothing observed in progress. */
    public boolean isEmpty() {
        for (int i = 0; i < KINDS; i++) {
            if (level[i] > 0 || met[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether any kind reads above unknown at {@code today}. */
    public boolean knowsAny(long today, int fadeDays) {
        for (DefenceKind kind : DefenceKind.values()) {
            if (level(kind, today, fadeDays) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The compact knowledge word: 2 bits per kind at its {@code id}. Expired kinds
     * read 0.
     */
    public int bits(long today, int fadeDays) {
        int bits = 0;
        for (DefenceKind kind : DefenceKind.values()) {
            // Each level is in 0 to 3, so it never spills into a neighbour's bits. Example: MORTAR
            // (id 1) at level 2 adds 2 << 2 = 8.
            bits |= level(kind, today, fadeDays) << (2 * kind.id);
        }
        return bits;
    }

    /** Level of {@code kind} packed in {@code knowledge}. */
    public static int level(int knowledge, DefenceKind kind) {
        // The unsigned shift keeps high bits from sign-extending into the result.
        return (knowledge >>> (2 * kind.id)) & 3;
    }

    public static LessonBook load(CompoundTag tag) {
        LessonBook book = new LessonBook();
        int[] l = tag.m_128465_("L");
        int[] m = tag.m_128465_("M");
        // 12 is the long-array tag type. If "D" is missing or has another type, every day loads as
        // -1.
        long[] d = tag.m_128425_("D", 12) ? tag.m_128467_("D") : new long[0];
        for (int i = 0; i < KINDS; i++) {
            // Missing or short arrays fill with 0, and extra entries are ignored. Loaded levels
            // are clamped to [0, 3] and counts are floored at 0.
            book.level[i] = i < l.length ? Math.max(0, Math.min(DefenceKind.MAX_LEVEL, l[i])) : 0;
            book.met[i] = i < m.length ? Math.max(0, m[i]) : 0;
            book.day[i] = i < d.length ? d[i] : -1L;
        }
        return book;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The arrays are cloned, so later changes to this book do not alter the saved tag.
        tag.m_128385_("L", level.clone());
        tag.m_128388_("D", day.clone());
        tag.m_128385_("M", met.clone());
        return tag;
    }

    /** A copy of this book. */
    public LessonBook copy() {
        // The round trip through save means the copy shares no arrays with this book.
        return load(save());
    }
}
