// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission, and where feedback goes.
package net.minecraft.commands;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.*;
import java.util.*;
import java.util.function.Supplier;
public class CommandSourceStack implements SharedSuggestionProvider {
  public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));
  public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.entity"));
  private final CommandSource source; private final Vec3 worldPosition; private final Vec2 rotation; private final ServerLevel level; private final int permission;
  private final String textName; private final Component displayName; private final MinecraftServer server; private final Entity entity; private final boolean silent; private final EntityAnchorArgument.Anchor anchor;
  public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity) {
    this(source, pos, rot, level, permission, textName, displayName, server, entity, false, EntityAnchorArgument.Anchor.FEET);
  }
  protected CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent, EntityAnchorArgument.Anchor anchor) {
    this.source = source; worldPosition = pos; rotation = rot; this.level = level; this.permission = permission; this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent; this.anchor = anchor;
  }
  private CommandSourceStack with(Entity e, Vec3 p, Vec2 r, ServerLevel l, int perm, boolean quiet, EntityAnchorArgument.Anchor a) { return new CommandSourceStack(source, p, r, l, perm, textName, e == entity ? displayName : e == null ? displayName : e.m_5446_(), server, e, quiet, a); }
  public CommandSourceStack m_165484_(CommandSource s) { return s == source ? this : new CommandSourceStack(s, worldPosition, rotation, level, permission, textName, displayName, server, entity, silent, anchor); }
  public CommandSourceStack m_81324_() { return with(entity, worldPosition, rotation, level, permission, true, anchor); }
  public CommandSourceStack m_81329_(Entity e) { return e == entity ? this : new CommandSourceStack(source, worldPosition, rotation, level, permission, e.m_7755_().getString(), e.m_5446_(), server, e, silent, anchor); }
  public CommandSourceStack m_81348_(Vec3 p) { return with(entity, p, rotation, level, permission, silent, anchor); }
  public CommandSourceStack m_81346_(Vec2 r) { return with(entity, worldPosition, r, level, permission, silent, anchor); }
  public CommandSourceStack m_81325_(int perm) { return perm == permission ? this : with(entity, worldPosition, rotation, level, perm, silent, anchor); }
  public CommandSourceStack m_81358_(int perm) { return perm <= permission ? this : m_81325_(perm); }
  /**
   * Keeps the position as is; Minecraft's scales x and z by the ratio of the two dimensions'
   * coordinate scales, so moving from the overworld to the Nether there divides them by 8.
   */
  public CommandSourceStack m_81327_(ServerLevel l) { return l == level ? this : with(entity, worldPosition, rotation, l, permission, silent, anchor); }
  public CommandSourceStack m_81350_(EntityAnchorArgument.Anchor a) { return with(entity, worldPosition, rotation, level, permission, silent, a); }
  public Component m_81357_() { return displayName; }
  public String m_81368_() { return textName; }
  public boolean m_6761_(int level) { return permission >= level; }
  public Vec3 m_81371_() { return worldPosition; }
  public ServerLevel m_81372_() { return level; }
  public Entity m_81373_() { return entity; }
  public Entity m_81374_() throws CommandSyntaxException { if (entity == null) throw f_81287_.create(); return entity; }
  public ServerPlayer m_81375_() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw f_81286_.create(); }
  public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }
  public boolean m_230897_() { return entity instanceof ServerPlayer; }
  public Vec2 m_81376_() { return rotation; }
  public MinecraftServer m_81377_() { return server; }
  public EntityAnchorArgument.Anchor m_81378_() { return anchor; }
  public void m_243053_(Component c) { if (!silent) source.m_213846_(c); }
  public void m_288197_(Supplier<Component> msg, boolean broadcast) {
    boolean tell = source.m_6999_() && !silent, admins = broadcast && source.m_6102_() && !silent;
    if (!tell && !admins) return;
    Component c = msg.get();
    if (tell) source.m_213846_(c);
    if (admins) {
      Component note = Component.m_237110_("chat.type.admin", displayName, c).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
      if (server != null && server.m_129900_().m_46207_(GameRules.f_46144_)) for (ServerPlayer p : server.m_6846_().m_11314_()) if (p != source && server.m_6846_().m_11303_(p.m_36316_())) p.m_213846_(note);
      if (server != null && source != server && server.m_129900_().m_46207_(GameRules.f_46141_)) server.m_213846_(note);
    }
  }
  public void m_81352_(Component c) { if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(c).m_130940_(ChatFormatting.RED)); }
  public Collection<String> m_5982_() { List<String> l = new ArrayList<>(); if (server != null) for (ServerPlayer p : server.m_6846_().m_11314_()) l.add(p.m_36316_().getName()); return l; }
}
