/*
 * Item for one BoltKind, stacking to STACK (16), whose tooltip adds a gray line translated from
 * the kind's name.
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

/** Ballista ammunition of one bolt kind. */
public class BoltItem extends Item {
    public static final int STACK = 16;

    public final BoltKind kind;

    public BoltItem(BoltKind kind, Properties props) {
        super(props.m_41487_(STACK));
        this.kind = kind;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The key is built from the kind's name, so FIRE gives item.zenrovel.fire_bolt.desc.
        tooltip.add(Component.m_237115_("item.zenrovel." + kind.name + ".desc").m_130940_(ChatFormatting.GRAY));
    }
}
