package com.zenrovel.reward;

import com.zenrovel.nest.secret.Diary;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Describes where a point lies relative to a player: a heading from
 * {@link Diary#direction} and a rounded distance, or "here" when close,
 * or the other dimension's name.
 */
public final class Sides {
    /** Closer than this, the point is described as here. */
    public static final double HERE = 16;

    private Sides() {
    }

    /** The line for a player: their own side if in {@code dimension},
     *  otherwise the name of the other world. */
    public static Component of(ServerPlayer reader, ResourceKey<Level> dimension, BlockPos at) {
        // In another dimension the distance is meaningless, so only the world name is given.
        if (reader.m_9236_().m_46472_() != dimension) {
            return Component.m_237115_("zenrovel.side.elsewhere." + world(dimension));
        }
        return of(reader.m_20182_(), at);
    }

    /** The heading and horizontal distance from a point to a block. */
    public static Component of(Vec3 from, BlockPos at) {
        // Measures to the block's centre, horizontally only; height difference is ignored.
        double dx = at.m_123341_() + 0.5 - from.f_82479_;
        double dz = at.m_123343_() + 0.5 - from.f_82481_;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < HERE) {
            return Component.m_237115_("zenrovel.side.here");
        }
        return Component.m_237110_("zenrovel.side.far",
                Component.m_237115_("zenrovel.side." + Diary.direction(dx, dz)),
                String.valueOf(distance(d)));
    }

    /** The distance rounded to steps of 10 up to 100, 50 up to 1000 and
     *  100 beyond, never below one step. */
    public static int distance(double d) {
        // Worked numbers: 37 gives 40, 240 gives 250, 1234 gives 1200, and 3 gives 10 as the
        // minimum step.
        int step = d <= 100 ? 10 : d <= 1_000 ? 50 : 100;
        // Boundaries are inclusive: exactly 100 uses steps of 10, 100.1 uses steps of 50.
        return Math.max(step, (int) Math.round(d / step) * step);
    }

    /** The name of a dimension, "other" for any but the three vanilla ones. */
    static String world(ResourceKey<Level> dimension) {
        return dimension == Level.f_46428_ ? "overworld"
                : dimension == Level.f_46429_ ? "nether"
                : dimension == Level.f_46430_ ? "end" : "other";
    }
}
