// Stand-in for Minecraft's /give: give <targets> <item> [count], into the inventory, the rest dropped at the player's feet.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import java.util.Collection;
public class GiveCommand {
  public static void m_137773_(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
    d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
      .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
        .then(Commands.m_82129_("item", ItemArgument.m_235279_(ctx))
          .executes(c -> give(c.getSource(), ItemArgument.m_120963_(c, "item"), EntityArgument.m_91477_(c, "targets"), 1))
          .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
            .executes(c -> give(c.getSource(), ItemArgument.m_120963_(c, "item"), EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
  }
  static int give(CommandSourceStack s, ItemInput item, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
    int max = item.m_120980_(1, false).m_41741_();
    item.m_120980_(count, true);
    for (ServerPlayer p : targets) {
      int left = count;
      while (left > 0) {
        int n = Math.min(max, left); left -= n;
        ItemStack stack = item.m_120980_(n, false);
        if (!p.m_150109_().m_36054_(stack) || !stack.m_41619_()) p.m_36176_(stack, false);
      }
    }
    ItemStack shown = item.m_120980_(count, true);
    // This stub always sends the single-target message naming the first target, while Minecraft
    // sends a message for several players when more than one is given the items.
    s.m_288197_(() -> Component.m_237110_("commands.give.success.single", count, shown.m_41611_(), targets.iterator().next().m_5446_()), true);
    return targets.size();
  }
}
