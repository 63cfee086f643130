package com.zenrovel.nest.build;

/**
 * The fixed stamps used when building a nest. Plane stamps are elevations (+x right, +y up); top
 * stamps are top views (+x right, rows running toward −z).
 */
public final class Stamps {
    private Stamps() {
    }

    /** The facade elevation: columns x = -7..7, rows y = 9 down to -1. */
    public static final Stamp FACADE = Stamp.plane(-7, 9,
            "MMMMMMMMMMMMMMM",
            "MMMMM<KKK>MMMMM",
            "M.h.MMMKMMM.h.M",
            "M.H.MMEMEMM.H.M",
            "MSTSMMMMMMMSTSM",
            "MATAMLLLLLMATAM",
            "M.T.MP^.^PM.T.M",
            "MW.WMP...PMW.WM",
            "MW.WMP...PMW.WM",
            "MCCCMP...PMCCCM",
            "FFFFFFFFFFFFFFF");

    /** Base under a pillar: 3×3 without corners. */
    public static final Stamp PILLAR_BASE = Stamp.top(-1, 1,
            " s ",
            "sBs",
            " s ");

    /** Cap over a pillar, in the same cross shape as the base. */
    public static final Stamp PILLAR_CAPITAL = Stamp.top(-1, 1,
            " u ",
            "uKu",
            " u ");

    /** The throne's back wall elevation: columns x = -2..2, rows y = 7 down to 3. */
    public static final Stamp THRONE_BACK = Stamp.plane(-2, 7,
            "     ",
            " KHK ",
            "  K  ",
            " uKu ",
            " wtw ");

    /** The treasury floor top view: columns x = -3..3, rows z = 6 down to 0. */
    public static final Stamp TREASURY_FLOOR = Stamp.top(-3, 6,
            ".......",
            "K.....K",
            "K.hhh.K",
            "..hhh..",
            "K.hhh.K",
            "K.....K",
            "...d...");
}
