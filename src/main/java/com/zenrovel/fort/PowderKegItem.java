package com.zenrovel.fort;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The powder keg's item, sixteen to a stack.
 */
public class PowderKegItem extends FortBlockItem {

    public PowderKegItem(Block block, Item.Properties properties) {
        // Stack size sixteen.
        super(block, "powder_keg", properties.m_41487_(16));
    }
}
