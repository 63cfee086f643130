// Stand-in for Minecraft's BlockStateParser: "ns:block[prop=value,…]{nbt}" to and from a block state.
package net.minecraft.commands.arguments.blocks;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import java.util.*;
public class BlockStateParser {
  static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> Component.m_237110_("argument.block.id.invalid", id));
  static final Dynamic2CommandExceptionType NO_PROP = new Dynamic2CommandExceptionType((b, p) -> Component.m_237110_("argument.block.property.unknown", b, p));
  static final DynamicCommandExceptionType BAD_VALUE = new DynamicCommandExceptionType(v -> Component.m_237110_("argument.block.property.invalid", v));
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static String m_116769_(BlockState s) {
    StringBuilder b = new StringBuilder(BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString());
    if (!s.m_61148_().isEmpty()) { StringJoiner j = new StringJoiner(",", "[", "]"); s.m_61148_().forEach((k, v) -> j.add(k.m_61708_() + "=" + ((Property)k).m_6940_(v))); b.append(j); }
    return b.toString();
  }
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static BlockInput read(StringReader r) throws CommandSyntaxException {
    int start = r.getCursor(); ResourceLocation id = ResourceLocationArgument.read(r);
    if (!BuiltInRegistries.f_256975_.m_7804_(id)) { r.setCursor(start); throw UNKNOWN.createWithContext(r, id.toString()); }
    Block block = BuiltInRegistries.f_256975_.m_7745_(id); BlockState s = block.m_49966_(); Set<Property<?>> given = new HashSet<>();
    if (r.canRead() && r.peek() == '[') {
      r.skip(); r.skipWhitespace();
      while (r.canRead() && r.peek() != ']') {
        int at = r.getCursor(); String name = r.readString(); Property p = block.m_49965_().m_61081_(name);
        if (p == null) { r.setCursor(at); throw NO_PROP.createWithContext(r, id.toString(), name); }
        r.skipWhitespace(); r.expect('='); r.skipWhitespace(); int vat = r.getCursor(); String v = r.readString();
        Optional o = p.m_6215_(v);
        if (o.isEmpty()) { r.setCursor(vat); throw BAD_VALUE.createWithContext(r, v); }
        // A property given twice just takes its later value here; Minecraft's parser rejects the
        // repeat with a duplicate-property error.
        s = (BlockState)s.m_61124_(p, (Comparable)o.get()); given.add(p); r.skipWhitespace();
        // Without a comma the loop reads the next property anyway, so "[a=1 b=2]" parses here,
        // whereas Minecraft's requires ',' or ']' after each value.
        if (r.canRead() && r.peek() == ',') { r.skip(); r.skipWhitespace(); }
      }
      r.expect(']');
    }
    CompoundTag tag = r.canRead() && r.peek() == '{' ? new TagParser(r).m_129373_() : null;
    return new BlockInput(s, given, tag);
  }
}
