// Stand-in for Minecraft's /time: set (day/noon/night/midnight/ticks), add, query daytime|gametime|day.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.TimeArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
public class TimeCommand {
  public static void m_139071_(CommandDispatcher<CommandSourceStack> d) {
    var set = Commands.m_82127_("set");
    for (String[] w : new String[][]{{"day", "1000"}, {"noon", "6000"}, {"night", "13000"}, {"midnight", "18000"}}) set.then(Commands.m_82127_(w[0]).executes(c -> set(c.getSource(), Integer.parseInt(w[1]))));
    set.then(Commands.m_82129_("time", TimeArgument.m_113037_()).executes(c -> set(c.getSource(), IntegerArgumentType.getInteger(c, "time"))));
    d.register(Commands.m_82127_("time").requires(s -> s.m_6761_(2)).then(set)
      .then(Commands.m_82127_("add").then(Commands.m_82129_("time", TimeArgument.m_113037_()).executes(c -> add(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
      .then(Commands.m_82127_("query")
        .then(Commands.m_82127_("daytime").executes(c -> query(c.getSource(), (int)(c.getSource().m_81372_().m_46468_() % 24000L))))
        .then(Commands.m_82127_("gametime").executes(c -> query(c.getSource(), (int)(c.getSource().m_81372_().m_46467_() % 2147483647L))))
        .then(Commands.m_82127_("day").executes(c -> query(c.getSource(), (int)(c.getSource().m_81372_().m_46468_() / 24000L % 2147483647L))))));
  }
  static int set(CommandSourceStack s, int t) {
    for (ServerLevel l : s.m_81377_().m_129785_()) l.m_8615_(t);
    s.m_288197_(() -> Component.m_237110_("commands.time.set", t), true);
    return (int)(s.m_81372_().m_46468_() % 24000L);
  }
  static int add(CommandSourceStack s, int t) {
    for (ServerLevel l : s.m_81377_().m_129785_()) l.m_8615_(l.m_46468_() + t);
    int now = (int)(s.m_81372_().m_46468_() % 24000L);
    s.m_288197_(() -> Component.m_237110_("commands.time.set", now), true);
    return now;
  }
  static int query(CommandSourceStack s, int v) { s.m_288197_(() -> Component.m_237110_("commands.time.query", v), false); return v; }
}
