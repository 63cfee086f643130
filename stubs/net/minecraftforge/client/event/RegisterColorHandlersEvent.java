// Stand-in for Forge's RegisterColorHandlersEvent: registers tint functions for items.
package net.minecraftforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors colors;
        public Item(ItemColors colors) { this.colors = colors; }
        public void register(ItemColor color, ItemLike... items) { colors.m_92689_(color, items); }
    }
}
