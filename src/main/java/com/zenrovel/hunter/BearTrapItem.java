/*
 * Item that places the bear trap block through FortBlockItem, stacking to 16, with a static check
 * for a valid spot.
 */
package com.zenrovel.hunter;

import com.zenrovel.fort.FortBlockItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Places a bear trap block. */
public class BearTrapItem extends FortBlockItem {
    public BearTrapItem(Block block, Properties props) {
        super(block, "bear_trap", props.m_41487_(16));
    }

    /** A sturdy top face below and a replaceable, empty, dry cell above. */
    public static boolean fits(Level level, BlockPos ground, Direction face) {
        BlockPos cell = ground.m_7494_();
        // The clicked face must be the top of a sturdy block. Unlike the ballista check, the
        // loaded cell above must also be replaceable, with no collision shape and no fluid.
        if (face != Direction.UP || !level.m_46749_(cell)
                || !level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) return false;
        if (!level.m_8055_(cell).m_247087_()
                || !level.m_8055_(cell).m_60812_(level, cell).m_83281_()
                || !level.m_6425_(cell).m_76178_()) return false;
        return true;
    }
}
