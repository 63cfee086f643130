package com.zenrovel.entity;

/**
 * The crow's wingbeat rate: a base rate, raised as the crow climbs, up to a full extra at {@link #FULL_CLIMB} blocks per
 * tick. A renderer advances the wing phase by this rate each tick.
 */
public final class CrowWings {
    public static final float BEAT = 0.9F;
    public static final float BEAT_CLIMB = 0.7F;
    public static final double FULL_CLIMB = 0.15;

    private CrowWings() {}

    /** The beat rate for a tick that climbed {@code dy} blocks (negative while descending). */
    public static float beatRate(double dy) {
        // The climb is clamped from 0 to 1, so descending uses the base rate. For example, dy =
        // 0.075 gives 0.9 + 0.35 = 1.25, and the rate tops out at 1.6.
        double climb = Math.max(0.0D, Math.min(1.0D, dy / FULL_CLIMB));
        return BEAT + BEAT_CLIMB * (float) climb;
    }
}
