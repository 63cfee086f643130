package com.zenrovel.nest.site;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Everything site search asks the world, in one place.
 */
public interface SiteProbe extends HillScorer.Heights {

    int minY();

    int maxY();

    /** Is the chunk at these chunk coordinates loaded right now? */
    boolean loaded(int x, int z);

    /** Top block of a column. */
    @Override
    int surface(int x, int z);

    /** Whether a column is wet; false unless overridden. */
    @Override
    default boolean wet(int x, int z) {
        // A default of false means probes that cannot tell keep every column dry.
        return false;
    }

    /**
     * Null for positions the probe cannot read.
     */
    @Nullable
    BlockState state(BlockPos pos);

    /** Does the block have a block entity? */
    boolean hasBlockEntity(BlockPos pos);

    /** Sky light at the position. */
    int skyLight(BlockPos pos);

    /** Is the position forbidden for a nest? */
    boolean forbidden(BlockPos pos);

    /** Structure pieces touching the chunk. */
    List<BoundingBox> structures(ChunkPos chunk);
}
