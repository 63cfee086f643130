package com.zenrovel.merc;

/**
 * MercLook — which overlays a mercenary's model shows, per kind and per rank. Pure static
 * rules with no game state.
 */
public final class MercLook {

    private MercLook() { }

    /** The hat shows only when there is no helmet. */
    public static boolean hat(MercKind kind, boolean helmet, MercRank rank) {
        // kind and rank are not consulted; only the helmet decides.
        return !helmet;
    }

    /** Heroes wear a plume. */
    public static boolean plume(MercRank rank) {
        return rank == MercRank.HERO;
    }

    /** Every rank but novice wears a badge. */
    public static boolean badge(MercRank rank) {
        return rank != MercRank.NOVICE;
    }

    /** Heroes wear a cape unless they wear an elytra. */
    public static boolean cape(MercRank rank, boolean elytra) {
        return rank == MercRank.HERO && !elytra;
    }

    /** As {@link #cape(MercRank, boolean)}, but NBHEV never wears one. */
    public static boolean cape(MercKind kind, MercRank rank, boolean elytra) {
        return kind != MercKind.NBHEV && cape(rank, elytra);
    }

    /** A crossbowman with empty hands carries his crossbow on his back. */
    public static boolean backCrossbow(MercKind kind, boolean handsEmpty) {
        return kind == MercKind.CROSSBOWMAN && handsEmpty;
    }

    /**
     * Whether the held item shows in hand: never while sleeping, and a crossbowman's crossbow
     * only while he is fighting.
     */
    public static boolean inHand(MercKind kind, boolean crossbow, boolean fighting, boolean sleeping) {
        // A non-crossbow item in a crossbowman's hand still shows while not fighting.
        return !sleeping && (kind != MercKind.CROSSBOWMAN || !crossbow || fighting);
    }

    /** Every kind but NBHEV shows the skirt overlay. */
    public static boolean skirt(MercKind kind) {
        return kind != MercKind.NBHEV;
    }

    /** Toe caps show without boots, except on NBHEV. */
    public static boolean toeCaps(MercKind kind, boolean boots) {
        return !boots && kind != MercKind.NBHEV;
    }

    /** BLIMEY shows a mic when his hands are empty and he is not sleeping. */
    public static boolean mic(MercKind kind, boolean handsEmpty, boolean sleeping) {
        return kind == MercKind.BLIMEY && handsEmpty && !sleeping;
    }

    /** As {@link #mic(MercKind, boolean, boolean)}, and also while BLIMEY, awake, does a mic move. */
    public static boolean mic(MercKind kind, boolean handsEmpty, boolean sleeping, int act) {
        return mic(kind, handsEmpty, sleeping)
                || (kind == MercKind.BLIMEY && !sleeping && micMove(act));
    }

    /** Act codes 6 and 7 are the mic moves. */
    public static boolean micMove(int act) {
        return act == MercAct.WHIP || act == MercAct.SONIC;
    }

}
