/*
 * Draws a flat particle marker 0.15 above the centre height, made of an outer ring, an inner ring
 * and a centre point, and records each drawing in the test fields.
 */
package com.zenrovel.horde;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WarnRing {

    public static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(0.86F, 0.07F, 0.05F), 1.8F);
    private static final double STEP = 0.6;
    private static final int MIN_POINTS = 12;
    private static final int MAX_POINTS = 64;

    public static int testRings;
    @Nullable
    public static Vec3 testLast;

    private WarnRing() {}

    public static void dust(ServerLevel level, Vec3 centre, double radius,
                            DustParticleOptions color) {
        testRings++;
        testLast = centre;
        double y = centre.f_82480_ + 0.15;
        // Outer points are spaced about 0.6 apart and clamped to 12..64; radius 3 gives
        // round(31.4) = 31.
        int n = Mth.m_14045_((int) Math.round(2 * Math.PI * radius / STEP), MIN_POINTS, MAX_POINTS);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            // A count of 1 with zero offsets and speed places each particle exactly.
            level.m_8767_(color, centre.f_82479_ + Math.cos(a) * radius, y,
                    centre.f_82481_ + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
        // The inner ring at 0.45 of the radius gets a third as many points, at least 6, offset by
        // half a step; radius 3 gives 10 points at 1.35.
        int inner = Math.max(6, n / 3);
        double r = radius * 0.45;
        for (int i = 0; i < inner; i++) {
            double a = 2 * Math.PI * (i + 0.5) / inner;
            level.m_8767_(color, centre.f_82479_ + Math.cos(a) * r, y,
                    centre.f_82481_ + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
        level.m_8767_(color, centre.f_82479_, y, centre.f_82481_, 1, 0, 0, 0, 0);
    }

    /**
     * Resets the test counters.
     */
    public static void clear() {
        testRings = 0;
        testLast = null;
    }
}
