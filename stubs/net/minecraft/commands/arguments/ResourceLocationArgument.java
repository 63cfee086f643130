// Stand-in for Minecraft's ResourceLocationArgument: a namespace:path id.
package net.minecraft.commands.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
  public static final SimpleCommandExceptionType f_106976_ = new SimpleCommandExceptionType(Component.m_237115_("argument.id.invalid"));
  public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }
  public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, ResourceLocation.class); }
  public ResourceLocation parse(StringReader r) throws CommandSyntaxException { return read(r); }
  public static ResourceLocation read(StringReader r) throws CommandSyntaxException {
    int start = r.getCursor();
    while (r.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(r.peek()) >= 0) r.skip();
    ResourceLocation id = ResourceLocation.m_135820_(r.getString().substring(start, r.getCursor()));
    if (id == null) { r.setCursor(start); throw f_106976_.createWithContext(r); }
    return id;
  }
}
