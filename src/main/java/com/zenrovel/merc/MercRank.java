package com.zenrovel.merc;

import com.zenrovel.SZConfig;

import java.util.Locale;

/**
 * Service ranks. Merit is what a mercenary has earned; rank is what it buys
 * him.
 *
 * <p>Medics are asked for twice as much merit per rank. Thresholds live in
 * {@link SZConfig}.</p>
 */
public enum MercRank {
    NOVICE, VETERAN, HERO;

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public static MercRank of(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NOVICE;
    }

    /** Merit needed to reach {@code rank} for a man of {@code kind}. */
    public static int needs(MercKind kind, MercRank rank) {
        // Medics pay double. With a veteran threshold of 10, a medic needs 20.
        int k = kind == MercKind.MEDIC ? 2 : 1;
        return switch (rank) {
            case NOVICE -> 0;
            case VETERAN -> SZConfig.mercsVeteranMerit() * k;
            case HERO -> SZConfig.mercsHeroMerit() * k;
        };
    }

    /** The rank a man holding {@code merit} stands at. */
    public static MercRank forMerit(MercKind kind, int merit) {
        // The highest rank whose threshold the merit reaches is chosen.
        return merit >= needs(kind, HERO) ? HERO
                : merit >= needs(kind, VETERAN) ? VETERAN : NOVICE;
    }

    /** Merit needed for the rank after {@code rank}; -1 at the top. */
    public static int next(MercKind kind, MercRank rank) {
        // HERO has no next rank, so it returns -1, which matches nextMerit in the menu.
        return rank == HERO ? -1 : needs(kind, of(rank.ordinal() + 1));
    }
}
