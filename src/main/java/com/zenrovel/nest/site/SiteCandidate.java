package com.zenrovel.nest.site;

import com.zenrovel.nest.SiteKind;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ranked site proposal: gate position, facing, kind, score and biome id. */
public record SiteCandidate(BlockPos gate, Direction facing, SiteKind kind, double score, String biome) {
    /**
     * Placeholder candidate with score 0 and an empty biome id.
     */
    public static SiteCandidate of(BlockPos gate, Direction facing, SiteKind kind) {
        return new SiteCandidate(gate, facing, kind, 0, "");
    }
}
