package com.zenrovel.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Archer's bracers: the template of the smithing fit that puts them on a chest piece (see Bracers). */
public class BracersItem extends Item {

    /**
     * No state is kept here; every item setting comes from the properties passed in.
     */
    public BracersItem(Properties props) {
        super(props);
    }

    /**
     * Adds one gray line from the key item.zenrovel.archer_bracers.desc; stack, level and flag are
     * unused, so every stack shows the same line.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.zenrovel.archer_bracers.desc").m_130940_(ChatFormatting.GRAY));
    }
}
