package com.zenrovel.nest.plan;

/**
 * Family of the rock surrounding a room; packed into two bits of a {@link RockGrid} cell.
 */
public enum RockFamily {
    /**
     * Order is part of the storage format: the ordinal is packed into two bits of a grid cell, so
     * at most four families fit and reordering changes stored cells.
     */
    STONE, DEEPSLATE, SANDSTONE, RED
}
