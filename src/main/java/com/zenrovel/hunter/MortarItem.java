/*
 * A BallistaItem variant that places the MORTAR entity type and supplies its own tooltip and
 * placement-message keys; placement itself is inherited from BallistaItem.
 */
package com.zenrovel.hunter;

import com.zenrovel.registry.ModEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class MortarItem extends BallistaItem {

    public MortarItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    protected EntityType<? extends Ballista> entityType() {
        return ModEntities.MORTAR.get();
    }

    @Override
    protected String descKey() {
        return "item.zenrovel.mortar.desc";
    }

    @Override
    protected String placeKey() {
        return "zenrovel.mortar.place";
    }
}
