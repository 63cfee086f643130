// Stand-in for Minecraft's /tp: tp <location> | <destination> | <targets> <location> [<yaw> <pitch>] | <targets> <destination>; a teleported player gets off his mount and out of bed first.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.*;
import java.util.*;
public class TeleportCommand {
  // yaw then pitch, each absolute or ~relative to the source's; given as Vec2(pitch, yaw) like the source's rotation
  private record Rotation(float[] v, boolean[] rel) {
    Vec2 of(CommandSourceStack s) { Vec2 r = s.m_81376_(); return new Vec2(rel[1] ? r.f_82470_ + v[1] : v[1], rel[0] ? r.f_82471_ + v[0] : v[0]); }
  }
  private static final ArgumentType<Rotation> ROTATION = r -> {
    float[] v = new float[2]; boolean[] rel = new boolean[2];
    for (int i = 0; i < 2; i++) {
      if (i > 0) { if (!r.canRead() || r.peek() != ' ') throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedFloat().createWithContext(r); r.skip(); }
      if (r.canRead() && r.peek() == '~') { r.skip(); rel[i] = true; }
      if (r.canRead() && r.peek() != ' ') v[i] = r.readFloat(); else if (!rel[i]) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedFloat().createWithContext(r);
    }
    return new Rotation(v, rel);
  };
  public static void m_139008_(CommandDispatcher<CommandSourceStack> d) {
    var tp = d.register(Commands.m_82127_("teleport").requires(s -> s.m_6761_(2))
      .then(Commands.m_82129_("location", Vec3Argument.m_120841_()).executes(c -> to(c.getSource(), List.of(c.getSource().m_81374_()), Vec3Argument.m_120844_(c, "location"), null, null)))
      .then(Commands.m_82129_("destination", EntityArgument.m_91449_()).executes(c -> to(c.getSource(), List.of(c.getSource().m_81374_()), null, EntityArgument.m_91452_(c, "destination"), null)))
      .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
        .then(Commands.m_82129_("location", Vec3Argument.m_120841_()).executes(c -> to(c.getSource(), EntityArgument.m_91461_(c, "targets"), Vec3Argument.m_120844_(c, "location"), null, null))
          .then(Commands.m_82129_("rotation", ROTATION).executes(c -> to(c.getSource(), EntityArgument.m_91461_(c, "targets"), Vec3Argument.m_120844_(c, "location"), null, c.getArgument("rotation", Rotation.class).of(c.getSource())))))
        .then(Commands.m_82129_("destination", EntityArgument.m_91449_()).executes(c -> to(c.getSource(), EntityArgument.m_91461_(c, "targets"), null, EntityArgument.m_91452_(c, "destination"), null)))));
    d.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2)).redirect(tp));
  }
  static int to(CommandSourceStack s, Collection<? extends Entity> targets, Vec3 at, Entity dest, Vec2 rot) throws CommandSyntaxException {
    Vec3 p = at != null ? at : dest.m_20182_();
    for (Entity e : targets) {
      if (e instanceof ServerPlayer sp) { sp.m_8127_(); if (sp.m_5803_()) sp.m_6145_(true, true); }
      Vec2 r = dest != null ? new Vec2(dest.m_146909_(), dest.m_146908_()) : rot;
      if (r != null) { e.m_146922_(Mth.m_14177_(r.f_82471_)); e.m_146926_(Mth.m_14036_(Mth.m_14177_(r.f_82470_), -90F, 90F)); e.m_5616_(e.m_146908_()); }
      // Minecraft's teleport also stops vertical motion unless the entity is fall-flying, halts a
      // pathfinding mob's navigation and rejects positions outside spawnable bounds; this stub
      // only moves the entity.
      e.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
    }
    // This stub always sends the single-target message for the first target, while Minecraft has
    // messages for several targets.
    Entity first = targets.iterator().next();
    if (dest != null) s.m_288197_(() -> Component.m_237110_("commands.teleport.success.entity.single", first.m_5446_(), dest.m_5446_()), true);
    else s.m_288197_(() -> Component.m_237110_("commands.teleport.success.location.single", first.m_5446_(), String.format(Locale.ROOT, "%f", p.f_82479_), String.format(Locale.ROOT, "%f", p.f_82480_), String.format(Locale.ROOT, "%f", p.f_82481_)), true);
    return targets.size();
  }
}
