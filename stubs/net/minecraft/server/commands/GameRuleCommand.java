// Stand-in for Minecraft's /gamerule: gamerule <rule> [value], one literal per rule of GameRules.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.*;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;
public class GameRuleCommand {
  public static void m_137744_(CommandDispatcher<CommandSourceStack> d) {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("gamerule").requires(s -> s.m_6761_(2));
    GameRules.m_46164_(new GameRules.GameRuleTypeVisitor() {
      public void m_6891_(GameRules.Key<GameRules.BooleanValue> key, GameRules.Type<GameRules.BooleanValue> type) {
        root.then(rule(key).then(Commands.m_82129_("value", BoolArgumentType.bool()).executes(c -> set(c.getSource(), key, BoolArgumentType.getBool(c, "value"), 0))));
      }
      public void m_6894_(GameRules.Key<GameRules.IntegerValue> key, GameRules.Type<GameRules.IntegerValue> type) {
        root.then(rule(key).then(Commands.m_82129_("value", IntegerArgumentType.integer()).executes(c -> set(c.getSource(), key, false, IntegerArgumentType.getInteger(c, "value")))));
      }
    });
    d.register(root);
  }
  static LiteralArgumentBuilder<CommandSourceStack> rule(GameRules.Key<?> key) {
    return Commands.m_82127_(key.m_46328_()).executes(c -> {
      String v = c.getSource().m_81377_().m_129900_().m_46170_(key).m_5831_();
      c.getSource().m_288197_(() -> Component.m_237110_("commands.gamerule.query", key.m_46328_(), v), false);
      // In this stub both query and set return a fixed 1; Minecraft returns the rule's command
      // result, which is 1 or 0 for a boolean rule and the value for an integer one.
      return 1;
    });
  }
  static int set(CommandSourceStack s, GameRules.Key<?> key, boolean b, int i) {
    var server = s.m_81377_(); GameRules.Value<?> rule = server.m_129900_().m_46170_(key);
    if (rule instanceof GameRules.BooleanValue bv) bv.m_46246_(b, server);
    else if (rule instanceof GameRules.IntegerValue iv) iv.m_151489_(i, server);
    s.m_288197_(() -> Component.m_237110_("commands.gamerule.set", key.m_46328_(), rule.m_5831_()), true);
    return 1;
  }
}
