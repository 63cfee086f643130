/*
 * Defines the gunner sight item, whose only behaviour beyond a plain item is a single gray
 * description line in its tooltip, looked up by language key.
 */
package com.zenrovel.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The gunner sight: smithed onto a ballista, it makes a netherite ballista. */
public class GunnerSightItem extends Item {

    public GunnerSightItem(Properties props) {
        super(props);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Stack, level and flag are ignored, so every gunner sight shows this same line.
        tooltip.add(Component.m_237115_("item.zenrovel.gunner_sight.desc").m_130940_(ChatFormatting.GRAY));
    }
}
