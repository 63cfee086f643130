// Stand-in for Minecraft's Vec3Argument: an exact position (x y z, ~ and ^ allowed; whole numbers centred).
package net.minecraft.commands.arguments.coordinates;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;
/**
 * There is no factory that takes a centring flag and no suggestions, unlike Minecraft's
 * Vec3Argument, which offers both.
 */
public class Vec3Argument implements ArgumentType<Coordinates> {
  private final boolean center;
  private Vec3Argument(boolean c) { center = c; }
  public static Vec3Argument m_120841_() { return new Vec3Argument(true); }
  public static Vec3 m_120844_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, Coordinates.class).m_6955_(c.getSource()); }
  public static Coordinates m_120849_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, Coordinates.class); }
  public Coordinates parse(StringReader r) throws CommandSyntaxException { return WorldCoordinates.parse(r, center); }
}
