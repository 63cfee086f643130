package com.zenrovel.fort.block;

import com.zenrovel.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * What a mine remembers: its owner, the sapper that laid it, and the day it was laid.
 */
public class SapperMineBlockEntity extends BlockEntity {
    /** Whose mine this is; null when unowned. */
    @Nullable private UUID owner;

    /** The sapper that laid it, or null. */
    @Nullable private UUID sapper;

    /** The day it was laid. */
    private long day;

    /**
     * Unowned and unstamped until setUp is called.
     */
    public SapperMineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SAPPER_MINE.get(), pos, state);
    }

    @Nullable public UUID owner() { return owner; }
    @Nullable public UUID sapper() { return sapper; }
    public long day() { return day; }

    /** Stamps the mine when laid: owner, sapper and day. */
    public void setUp(@Nullable UUID owner, @Nullable UUID sapper, long day) {
        this.owner = owner;
        this.sapper = sapper;
        this.day = day;
        // Marks the entity dirty so the stamp is saved.
        m_6596_();
    }

    /** Re-stamps the day. */
    public void setDay(long day) {
        this.day = day;
        m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        sapper = tag.m_128403_("Sapper") ? tag.m_128342_("Sapper") : null;
        // A missing day reads as 0.
        day = tag.m_128454_("Day");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Nulls are left out of the tag, and load reads a missing key back as null.
        if (owner != null) tag.m_128362_("Owner", owner);
        if (sapper != null) tag.m_128362_("Sapper", sapper);
        tag.m_128356_("Day", day);
    }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_);
    }
}
