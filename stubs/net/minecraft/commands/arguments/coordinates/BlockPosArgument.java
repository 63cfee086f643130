// Stand-in for Minecraft's BlockPosArgument: a block position (x y z, ~ and ^ allowed).
package net.minecraft.commands.arguments.coordinates;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
/**
 * No suggestions are provided here, so Brigadier's default empty list applies, whereas Minecraft's
 * BlockPosArgument suggests coordinates.
 */
public class BlockPosArgument implements ArgumentType<Coordinates> {
  public static final SimpleCommandExceptionType f_118234_ = new SimpleCommandExceptionType(Component.m_237115_("argument.pos.unloaded")), f_118235_ = new SimpleCommandExceptionType(Component.m_237115_("argument.pos.outofworld"));
  public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }
  public static BlockPos m_174395_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, Coordinates.class).m_119568_(c.getSource()); }
  public static BlockPos m_118242_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
    BlockPos p = m_174395_(c, name); ServerLevel l = c.getSource().m_81372_();
    if (!l.m_46749_(p)) throw f_118234_.create();
    if (!l.m_46739_(p)) throw f_118235_.create();
    return p;
  }
  /**
   * An absolute coordinate such as 1.5 is accepted here and floored to 1 later, whereas
   * Minecraft's BlockPosArgument rejects a non-integer absolute value.
   */
  public Coordinates parse(StringReader r) throws CommandSyntaxException { return WorldCoordinates.parse(r, false); }
}
