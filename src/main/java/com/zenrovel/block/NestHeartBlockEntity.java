/*
 * Stores a nest heart's nest id and an optional occupant entity tag, and writes both into the
 * block's saved data. A nest id of 0 stands for no nest.
 */
package com.zenrovel.block;

import com.zenrovel.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A nest heart's data: its nest id and, optionally, an occupant's entity tag.
 */
public class NestHeartBlockEntity extends BlockEntity {
    private int nestId;
    @Nullable
    private CompoundTag occupant;

    public NestHeartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NEST_HEART.get(), pos, state);
    }

    public int nestId() {
        return nestId;
    }

    public void setNestId(int nestId) {
        this.nestId = nestId;
        // Marks the block entity changed so the new id is saved with the chunk.
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without Nest reads as 0, which matches the save method leaving out a zero id, so
        // no nest survives a round trip.
        nestId = tag.m_128451_("Nest");
        occupant = tag.m_128441_("Occupant") ? tag.m_128469_("Occupant") : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (nestId != 0) {
            tag.m_128405_("Nest", nestId);
        }
        if (occupant != null) {
            tag.m_128365_("Occupant", occupant);
        }
    }
}
