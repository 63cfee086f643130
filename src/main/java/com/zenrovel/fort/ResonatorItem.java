package com.zenrovel.fort;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The resonator's item, sixteen to a stack.
 */
public class ResonatorItem extends FortBlockItem {

    public ResonatorItem(Block block, Item.Properties properties) {
        // Stack size sixteen.
        super(block, "resonator", properties.m_41487_(16));
    }
}
