package com.zenrovel.merc;

/**
 * An act in progress — one at a time, per mercenary. The act id sits in the
 * low nibble ({@link #MASK}); {@link #PHASE} is a flag bit above it.
 */
public final class MercAct {
    private MercAct() {
    }

    public static final int NONE = 0;
    public static final int PARRY = 1;
    public static final int TORNADO = 2;
    public static final int DRAGON = 3;
    public static final int CRY = 4;
    public static final int SHAKE = 5;
    public static final int WHIP = 6;
    public static final int SONIC = 7;
    public static final int WHEEL = 8;
    public static final int CARRY = 9;

    /** Flag bit carried above the act id. */
    public static final int PHASE = 0x10;
    /** The act id is the low nibble; reads mask to this. */
    public static final int MASK = 0x0F;

    /** Length of an act in ticks; 0 for none or an unknown act. */
    public static int ticks(final int act) {
        // The act is masked first, so an id carrying the PHASE bit still gets the length of its
        // base act.
        return switch (act & MASK) {
            case PARRY -> 6;

            case TORNADO ->
                26;

            case DRAGON, CRY ->
                20;

            case SHAKE ->
                30;

            case SONIC ->
                16;

            case WHIP, WHEEL, CARRY ->
                10;

            // Unknown ids last 0 ticks, so a strike with such an id would end on its first course
            // tick.
            default ->
                0;
        };
    }
}
