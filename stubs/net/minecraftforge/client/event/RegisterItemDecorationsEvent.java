// Stand-in for Forge's RegisterItemDecorationsEvent: registers extra decorations drawn over item slots.
package net.minecraftforge.client.event;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    public void register(ItemLike item, IItemDecorator decorator) { ForgeHooksClient.registerItemDecorator(item.m_5456_(), decorator); }
}
