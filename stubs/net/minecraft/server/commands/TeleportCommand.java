// Stand-in for Minecraft's /tp: tp <location> | <destination> | <targets> <location> | <targets> <destination>.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import java.util.*;
public class TeleportCommand {
  public static void m_139008_(CommandDispatcher<CommandSourceStack> d) {
    var tp = d.register(Commands.m_82127_("teleport").requires(s -> s.m_6761_(2))
      .then(Commands.m_82129_("location", Vec3Argument.m_120841_()).executes(c -> to(c.getSource(), List.of(c.getSource().m_81374_()), Vec3Argument.m_120844_(c, "location"), null)))
      .then(Commands.m_82129_("destination", EntityArgument.m_91449_()).executes(c -> to(c.getSource(), List.of(c.getSource().m_81374_()), null, EntityArgument.m_91452_(c, "destination"))))
      .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
        .then(Commands.m_82129_("location", Vec3Argument.m_120841_()).executes(c -> to(c.getSource(), EntityArgument.m_91461_(c, "targets"), Vec3Argument.m_120844_(c, "location"), null)))
        .then(Commands.m_82129_("destination", EntityArgument.m_91449_()).executes(c -> to(c.getSource(), EntityArgument.m_91461_(c, "targets"), null, EntityArgument.m_91452_(c, "destination"))))));
    d.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2)).redirect(tp));
  }
  static int to(CommandSourceStack s, Collection<? extends Entity> targets, Vec3 at, Entity dest) throws CommandSyntaxException {
    Vec3 p = at != null ? at : dest.m_20182_();
    for (Entity e : targets) { e.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_); if (dest != null) { e.m_146922_(dest.m_146908_()); e.m_146926_(dest.m_146909_()); } }
    Entity first = targets.iterator().next();
    if (dest != null) s.m_288197_(() -> Component.m_237110_("commands.teleport.success.entity.single", first.m_5446_(), dest.m_5446_()), true);
    else s.m_288197_(() -> Component.m_237110_("commands.teleport.success.location.single", first.m_5446_(), String.format(Locale.ROOT, "%f", p.f_82479_), String.format(Locale.ROOT, "%f", p.f_82480_), String.format(Locale.ROOT, "%f", p.f_82481_)), true);
    return targets.size();
  }
}
