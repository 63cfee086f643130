/*
 * Item form of the Soul Brazier, which reuses BallistaItem and overrides only its hooks for the
 * entity type (the brazier's registered type) and the description key.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** The Soul Brazier item. */
public class SoulBrazierItem extends BallistaItem {

    public SoulBrazierItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected EntityType<? extends Ballista> entityType() {
        return ModEntities.SOUL_BRAZIER.get();
    }

    @Override
    protected String descKey() {
        return "item.zenrovel.soul_brazier.desc";
    }
}
