/*
 * Places the netherite variant: the shared ballista item logic spawns the entity type returned
 * here and uses the given description key.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class NetheriteBallistaItem extends BallistaItem {
    public NetheriteBallistaItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected EntityType<? extends Ballista> entityType() {
        return ModEntities.NETHERITE_BALLISTA.get();
    }

    @Override
    protected String descKey() {
        return "item.zenrovel.netherite_ballista.desc";
    }
}
