// Stand-in for Minecraft's Commands: holds the dispatcher with the vanilla commands the console needs, and runs a typed line for a source (errors shown as the game shows them).
package net.minecraft.commands;
import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.*;
import net.minecraft.server.commands.*;
import java.util.function.Predicate;
public class Commands {
  public static final int f_165682_ = 0, f_165683_ = 1, f_165684_ = 2, f_165685_ = 3, f_165686_ = 4;
  private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
  /**
   * Registers only these nine commands and ignores the selection; Minecraft's registers its full
   * command set and picks some commands by the selection.
   */
  public Commands(CommandSelection selection, CommandBuildContext context) {
    SummonCommand.m_138816_(dispatcher, context); GiveCommand.m_137773_(dispatcher, context); SetBlockCommand.m_214730_(dispatcher, context);
    TimeCommand.m_139071_(dispatcher); TeleportCommand.m_139008_(dispatcher); KillCommand.m_137807_(dispatcher); GameRuleCommand.m_137744_(dispatcher); DifficultyCommand.m_136938_(dispatcher); DataCommand.register(dispatcher);
  }
  public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
  public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
  public static Predicate<CommandSourceStack> m_288212_(int level) { return s -> s.m_6761_(level); }
  public static CommandBuildContext m_255082_(HolderLookup.Provider p) { return CommandBuildContext.m_255408_(p); }
  public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }
  public int m_230957_(CommandSourceStack source, String line) { String cmd = line.startsWith("/") ? line.substring(1) : line; return m_242611_(dispatcher.parse(cmd, source), cmd); }
  /**
   * Runs the parse straight away; Forge first posts a CommandEvent that can cancel the command or
   * replace its parse, a step this stub skips.
   */
  public int m_242611_(ParseResults<CommandSourceStack> parse, String cmd) {
    CommandSourceStack source = parse.getContext().getSource();
    try { return dispatcher.execute(parse); }
    catch (CommandSyntaxException e) {
      source.m_81352_(e.getRawMessage() instanceof Component c ? c : Component.m_237113_(e.getRawMessage().getString()));
      if (e.getInput() != null && e.getCursor() >= 0) {
        int i = Math.min(e.getInput().length(), e.getCursor());
        MutableComponent m = Component.m_237119_().m_130940_(ChatFormatting.GRAY).m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/" + cmd)));
        if (i > 10) m.m_130946_("...");
        m.m_130946_(e.getInput().substring(Math.max(0, i - 10), i));
        if (i < e.getInput().length()) m.m_7220_(Component.m_237113_(e.getInput().substring(i)).m_130944_(ChatFormatting.RED, ChatFormatting.UNDERLINE));
        m.m_7220_(Component.m_237115_("command.context.here").m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC));
        source.m_81352_(m);
      }
      return 0;
    } catch (RuntimeException e) {
      String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
      source.m_81352_(Component.m_237115_("command.failed").m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(msg)))));
      e.printStackTrace();
      return 0;
    }
  }
  public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
