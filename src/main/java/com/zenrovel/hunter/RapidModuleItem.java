package com.zenrovel.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The rapid module: the template of the smithing fit that turns a crossbow into a rapid crossbow. */
public class RapidModuleItem extends Item {

    /**
     * No state is kept here; every item setting comes from the properties passed in.
     */
    public RapidModuleItem(Properties props) {
        super(props);
    }

    /**
     * Adds one gray line from item.zenrovel.rapid_module.desc; stack, level and flag are unused,
     * so every stack shows the same line.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.zenrovel.rapid_module.desc").m_130940_(ChatFormatting.GRAY));
    }
}
