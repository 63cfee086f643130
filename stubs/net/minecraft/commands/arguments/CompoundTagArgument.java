// Stand-in for Minecraft's CompoundTagArgument: an SNBT compound.
package net.minecraft.commands.arguments;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.nbt.*;
public class CompoundTagArgument implements ArgumentType<CompoundTag> {
  public static CompoundTagArgument m_87657_() { return new CompoundTagArgument(); }
  public CompoundTag parse(StringReader r) throws CommandSyntaxException { return new TagParser(r).m_129373_(); }
}
