package com.zenrovel.fort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/** The stakes' item, sixteen to a stack. */
public class StakesItem extends FortBlockItem {

    public StakesItem(Block block, Item.Properties properties) {
        super(block, "stakes", properties.m_41487_(16));
    }

    /**
     * Stakes stand on ground with a sturdy top, in a cell with no collision and no fluid, and with
     * no living entity of {@code kind} standing near the middle of that cell.
     */
    public static boolean fits(Level level, BlockPos ground, Direction face, Class<? extends Entity> kind) {
        BlockPos cell = ground.m_7494_();
        if (face != Direction.UP || !level.m_46749_(cell)) return false;
        if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) return false;
        // Any collision at all bars placement, even from blocks that could be replaced.
        if (!level.m_8055_(cell).m_60812_(level, cell).m_83281_() || !level.m_6425_(cell).m_76178_()) return false;

        double x = cell.m_123341_() + 0.5;
        double z = cell.m_123343_() + 0.5;
        // 0.81 is 0.9 squared: an entity within 0.9 of the cell's middle sideways, and less than
        // half a block from its floor in height, blocks placement.
        return level.m_6443_(kind, new AABB(cell).m_82400_(1.0),
                e -> e.m_6084_() && e.m_20275_(x, e.m_20186_(), z) < 0.81 && Math.abs(e.m_20186_() - cell.m_123342_()) < 0.5)
                .isEmpty();
    }
}
