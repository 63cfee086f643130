// Stand-in for Minecraft's /data, the reading part: data get entity <target> [path] | data get block <pos> [path]; a path is names split by dots with [n] for a list's nth element.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.*;
import java.util.*;
import java.util.regex.*;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
public class DataCommand {
  private static final SimpleCommandExceptionType NO_BLOCK = new SimpleCommandExceptionType(Component.m_237115_("commands.data.block.invalid")), BAD_PATH = new SimpleCommandExceptionType(Component.m_237115_("arguments.nbtpath.node.invalid"));
  private static final DynamicCommandExceptionType NOTHING = new DynamicCommandExceptionType(p -> Component.m_237110_("arguments.nbtpath.nothing_found", p));
  private static final Pattern STEP = Pattern.compile("([^\\[\\]]*)((?:\\[-?\\d+])*)");
  private record Path(String text, List<Object> steps) {
    Tag in(Tag t) {
      for (Object s : steps) {
        if (s instanceof String k) t = t instanceof CompoundTag c ? c.m_128423_(k) : null;
        else if (t instanceof CollectionTag<?> l) { int i = (Integer) s < 0 ? l.size() + (Integer) s : (Integer) s; t = i >= 0 && i < l.size() ? l.get(i) : null; }
        else t = null;
        if (t == null) return null;
      }
      return t;
    }
  }
  /**
   * Only dotted names and [n] indexes parse here; the game's NBT paths also take quoted keys, []
   * for all elements and {} filters.
   */
  private static final ArgumentType<Path> PATH = r -> {
    int start = r.getCursor(); while (r.canRead() && r.peek() != ' ') r.skip();
    String text = r.getString().substring(start, r.getCursor()); List<Object> steps = new ArrayList<>();
    for (String part : text.split("\\.", -1)) {
      Matcher m = STEP.matcher(part);
      if (!m.matches() || part.isEmpty()) { r.setCursor(start); throw BAD_PATH.createWithContext(r); }
      if (!m.group(1).isEmpty()) steps.add(m.group(1));
      for (Matcher i = Pattern.compile("-?\\d+").matcher(m.group(2)); i.find(); ) steps.add(Integer.parseInt(i.group()));
    }
    return new Path(text, steps);
  };
  public static void register(CommandDispatcher<CommandSourceStack> d) {
    d.register(Commands.m_82127_("data").requires(s -> s.m_6761_(2)).then(Commands.m_82127_("get")
      .then(Commands.m_82127_("entity").then(Commands.m_82129_("target", EntityArgument.m_91449_())
        .executes(c -> entity(c.getSource(), EntityArgument.m_91452_(c, "target"), null))
        .then(Commands.m_82129_("path", PATH).executes(c -> entity(c.getSource(), EntityArgument.m_91452_(c, "target"), c.getArgument("path", Path.class))))))
      .then(Commands.m_82127_("block").then(Commands.m_82129_("targetPos", BlockPosArgument.m_118239_())
        .executes(c -> block(c.getSource(), BlockPosArgument.m_118242_(c, "targetPos"), null))
        .then(Commands.m_82129_("path", PATH).executes(c -> block(c.getSource(), BlockPosArgument.m_118242_(c, "targetPos"), c.getArgument("path", Path.class))))))));
  }
  private static int entity(CommandSourceStack s, Entity e, Path path) throws CommandSyntaxException {
    // Without a path this returns the compound's key count, while the game's data get returns 1 in
    // that case.
    Tag t = get(e.m_20240_(new CompoundTag()), path);
    s.m_288197_(() -> Component.m_237110_("commands.data.entity.query", e.m_5446_(), t.toString()), false);
    return size(t);
  }
  private static int block(CommandSourceStack s, BlockPos p, Path path) throws CommandSyntaxException {
    BlockEntity be = s.m_81372_().m_7702_(p);
    if (be == null) throw NO_BLOCK.create();
    Tag t = get(be.m_187480_(), path);
    s.m_288197_(() -> Component.m_237110_("commands.data.block.query", p.m_123341_(), p.m_123342_(), p.m_123343_(), t.toString()), false);
    return size(t);
  }
  private static Tag get(CompoundTag all, Path path) throws CommandSyntaxException {
    Tag t = path == null ? all : path.in(all);
    if (t == null) throw NOTHING.create(path.text());
    return t;
  }
  // what the command returns: a number floored, a list's or compound's size, a string's length
  private static int size(Tag t) { return t instanceof NumericTag n ? Mth.m_14107_(n.m_7061_()) : t instanceof CollectionTag<?> l ? l.size() : t instanceof CompoundTag c ? c.m_128440_() : t.m_7916_().length(); }
}
