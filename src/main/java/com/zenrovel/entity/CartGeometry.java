package com.zenrovel.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shared dimensions of the raid cart rig.
 */
public final class CartGeometry {

    /** How far behind the horse the hitch sits, along the shafts. */
    public static final double HITCH_BEHIND = 0.95;

    /** Behind the hitch, between the horse and the cart it pulls. */
    public static final double SHAFT_LENGTH = 2.2;

    /** Height of the seat. */
    public static final double SEAT_UP = 0.1875;

    /** How far ahead the seat sits. */
    public static final double SEAT_AHEAD = 0.9375;

    public static final float WHEEL_RADIUS = 0.5F;

    /** Largest lean of the rig either way, in radians. */
    public static final float MAX_PITCH = 0.43633232F;

    private CartGeometry() {
    }

    /**
     * Offset of the seat for the given yaw (degrees) and pitch (radians).
     */
    public static Vec3 seatOffset(float yRot, float pitch) {
        // Rotates the seat point (SEAT_AHEAD forward, SEAT_UP up) by the pitch. At pitch 0 this
        // gives ahead 0.9375 and up 0.1875.
        double ahead = SEAT_AHEAD * Math.cos(pitch) - SEAT_UP * Math.sin(pitch);
        double up = SEAT_AHEAD * Math.sin(pitch) + SEAT_UP * Math.cos(pitch);
        // Converts the yaw from degrees to radians.
        float yaw = yRot * 0.017453292F;
        return new Vec3(-Mth.m_14031_(yaw) * ahead, up, Mth.m_14089_(yaw) * ahead);
    }

    /** Radians of roll for a wheel that has travelled {@code distance} blocks. */
    public static float wheelTurn(double distance) {
        // Arc length over radius. One block of travel turns the wheel 1 / 0.5 = 2 radians.
        return (float) (distance / WHEEL_RADIUS);
    }

    /** The angle that lifts the hitch {@code horseAbove} blocks over the cart's wheels. */
    public static float pitchTo(double horseAbove) {
        // The lever is hitch plus shafts, 3.15 blocks. A horse 1 block above gives atan(1/3.15),
        // about 0.31 rad. Anything beyond ±MAX_PITCH is clamped.
        return Mth.m_14036_((float) Math.atan2(horseAbove, HITCH_BEHIND + SHAFT_LENGTH),
                -MAX_PITCH, MAX_PITCH);
    }
}
