// Stand-in for Minecraft's ItemInput: an item and optional NBT read from a command, made into stacks.
package net.minecraft.commands.arguments.item;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.*;
public class ItemInput {
  private static final Dynamic2CommandExceptionType TOO_MANY = new Dynamic2CommandExceptionType((item, max) -> Component.m_237110_("arguments.item.overstacked", item, max));
  private final Holder<Item> item; private final CompoundTag tag;
  public ItemInput(Holder<Item> item, CompoundTag tag) { this.item = item; this.tag = tag; }
  public Item m_120979_() { return item.m_203334_(); }
  public ItemStack m_120980_(int count, boolean allowOversized) throws CommandSyntaxException {
    ItemStack s = new ItemStack(item.m_203334_(), count);
    if (tag != null) s.m_41751_(tag.m_6426_());
    if (!allowOversized && count > s.m_41741_()) throw TOO_MANY.create(BuiltInRegistries.f_257033_.m_7981_(m_120979_()), s.m_41741_());
    return s;
  }
  public String m_120986_() { return BuiltInRegistries.f_257033_.m_7981_(m_120979_()) + (tag == null ? "" : tag.toString()); }
}
