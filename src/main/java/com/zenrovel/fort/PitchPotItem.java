package com.zenrovel.fort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The pitch pot's item, four to a stack; it is placed only where {@link #fits} allows.
 */
public class PitchPotItem extends FortBlockItem {

    public PitchPotItem(Block block, Item.Properties properties) {
        // Stack size four.
        super(block, "pitch_pot", properties.m_41487_(4));
    }

    @Override
    protected boolean allowed(UseOnContext context, BlockPlaceContext place) {
        // The ground is the block below the clicked spot; the face is always UP, and the facing
        // comes from the placement.
        return fits(context.m_43725_(), place.m_8083_().m_7495_(), Direction.UP, place.m_8125_());
    }

    /**
     * The pot stands on ground with a sturdy top, in a replaceable, fluid-free cell, and the block
     * beside the ground in the facing direction must have no collision so the pitch can pour down.
     */
    public static boolean fits(Level level, BlockPos ground, Direction face, Direction facing) {
        BlockPos cell = ground.m_7494_();
        // The cell must be loaded, and only a top face counts.
        if (face != Direction.UP || !level.m_46749_(cell)) return false;
        if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) return false;
        if (!level.m_8055_(cell).m_247087_() || !level.m_6425_(cell).m_76178_()) return false;

        BlockPos front = ground.m_121945_(facing);
        // The front block must be loaded and have an empty collision shape, or the pitch would
        // have nowhere to fall.
        return level.m_46749_(front) && level.m_8055_(front).m_60812_(level, front).m_83281_();
    }
}
