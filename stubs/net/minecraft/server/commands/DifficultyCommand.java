// Stand-in for Minecraft's /difficulty: query or set the server difficulty.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
public class DifficultyCommand {
  private static final DynamicCommandExceptionType SAME = new DynamicCommandExceptionType(d -> Component.m_237110_("commands.difficulty.failure", d));
  public static void m_136938_(CommandDispatcher<CommandSourceStack> d) {
    var root = Commands.m_82127_("difficulty");
    for (Difficulty diff : Difficulty.values()) root.then(Commands.m_82127_(diff.m_19036_()).executes(c -> set(c.getSource(), diff)));
    d.register(root.requires(s -> s.m_6761_(2)).executes(c -> {
      Difficulty now = c.getSource().m_81372_().m_46791_();
      c.getSource().m_288197_(() -> Component.m_237110_("commands.difficulty.query", now.m_19033_()), false);
      return now.m_19028_();
    }));
  }
  static int set(CommandSourceStack s, Difficulty d) throws CommandSyntaxException {
    if (s.m_81372_().m_46791_() == d) throw SAME.create(d.m_19036_());
    s.m_81377_().m_129827_(d, true);
    s.m_288197_(() -> Component.m_237110_("commands.difficulty.success", d.m_19033_()), true);
    return 0;
  }
}
