// Stand-in for Minecraft's /kill: kill [targets].
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import java.util.*;
public class KillCommand {
  public static void m_137807_(CommandDispatcher<CommandSourceStack> d) {
    d.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
      .executes(c -> kill(c.getSource(), List.of(c.getSource().m_81374_())))
      .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> kill(c.getSource(), EntityArgument.m_91461_(c, "targets")))));
  }
  static int kill(CommandSourceStack s, Collection<? extends Entity> targets) {
    List<Entity> all = new ArrayList<>(targets);
    for (Entity e : all) e.m_6074_();
    if (all.size() == 1) s.m_288197_(() -> Component.m_237110_("commands.kill.success.single", all.get(0).m_5446_()), true);
    else s.m_288197_(() -> Component.m_237110_("commands.kill.success.multiple", all.size()), true);
    return all.size();
  }
}
