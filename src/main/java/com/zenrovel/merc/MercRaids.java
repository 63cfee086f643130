package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.NestMemory;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/**
 * How mercenaries feed into raids: damage done by a mercenary is recognised,
 * targets with many mercenaries nearby get extra attackers, and enough
 * crossbowmen make the attackers shield first. The nearby tally is recorded
 * on the nest's target memory.
 *
 * {@link #on()} is the config switch that turns all of it off.
 */
public final class MercRaids {

    public static final double NEAR = 64.0;
    public static final int MAX_EXTRA = 4;
    public static final int SHIELD_FROM = 2;

    private MercRaids() {}

    /** Whether mercenaries should affect raids at all. */
    public static boolean on() {
        return SZConfig.mercsRaidReaction();
    }

    public static boolean byMercenary(DamageSource source) {
        return on() && source.m_7639_() instanceof Mercenary;
    }

    /** One extra per two mercenaries, at most {@link #MAX_EXTRA}. */
    public static int extra(int mercs) {
        // Negative counts are treated as 0. For example, 5 mercenaries give 2 extras, and 10 give
        // 4 because of the cap.
        return on() ? Math.min(MAX_EXTRA, Math.max(0, mercs) / 2) : 0;
    }

    /**
     * With the switch off, this is never true.
     */
    public static boolean shieldFirst(int mercX) {
        return on() && mercX >= SHIELD_FROM;
    }

    /** Registered mercenaries within {@link #NEAR} of {@code pos}, counted by kind. */
    public static int[] count(ServerLevel level, BlockPos pos) {
        // There is one counter per kind, indexed by ordinal.
        int[] by = new int[MercKind.values().length];
        for (MercRegistry.Record r : MercRegistry.of(level).near(pos, NEAR))
            by[r.kind.ordinal()]++;
        return by;
    }

    /** Records the nearby mercenaries, and the crossbowmen among them, on the target. */
    public static void note(ServerLevel level, NestMemory.TargetMemory t) {
        int[] by = count(level, t.pos);
        // This is the total across all kinds.
        t.mercs = Arrays.stream(by).sum();
        t.mercX = by[MercKind.CROSSBOWMAN.ordinal()];
    }
}
