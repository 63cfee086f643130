package com.zenrovel.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Ammunition for the ballistas; the {@link ShellKind} travels with the item.
 */
public class ShellItem extends Item {
    /** Stack size of the round and fire shells. */
    public static final int STACK = 16;
    /** Stack size of the big shell. */
    public static final int BIG_STACK = 8;

    public final ShellKind kind;

    public ShellItem(ShellKind kind, Properties properties) {
        // The BIG kind stacks to 8 and every other kind to 16, so a new kind gets 16 unless this
        // test changes.
        super(properties.m_41487_(kind == ShellKind.BIG ? BIG_STACK : STACK));
        this.kind = kind;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // The tooltip key is built from the kind's name, so a new kind needs a matching ".desc"
        // lang entry.
        lines.add(Component.m_237115_("item.zenrovel." + kind.name + ".desc")
                .m_130940_(ChatFormatting.GRAY));
    }
}
