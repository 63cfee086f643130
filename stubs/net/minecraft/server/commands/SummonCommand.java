// Stand-in for Minecraft's /summon: summon <entity> [pos] [nbt], with the nbt's Passengers seated in it.
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.*;
import net.minecraft.world.phys.Vec3;
import java.util.Optional;
public class SummonCommand {
  private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.summon.failed"));
  private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> Component.m_237110_("entity.notFound", id));
  public static void m_138816_(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
    d.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
      .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_()).suggests((c, b) -> SharedSuggestionProvider.m_82957_(BuiltInRegistries.f_256780_.m_6566_(), b))
        .executes(c -> spawn(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), c.getSource().m_81371_(), new CompoundTag()))
        .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
          .executes(c -> spawn(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), Vec3Argument.m_120844_(c, "pos"), new CompoundTag()))
          .then(Commands.m_82129_("nbt", net.minecraft.commands.arguments.CompoundTagArgument.m_87657_())
            .executes(c -> spawn(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), Vec3Argument.m_120844_(c, "pos"), c.getArgument("nbt", CompoundTag.class)))))));
  }
  static int spawn(CommandSourceStack s, ResourceLocation id, Vec3 at, CompoundTag nbt) throws CommandSyntaxException {
    // Unlike Minecraft, nothing here checks that the type may be summoned or that the position
    // lies within spawnable bounds.
    if (!BuiltInRegistries.f_256780_.m_7804_(id)) throw UNKNOWN.create(id);
    ServerLevel level = s.m_81372_();
    Entity e = make(level, BuiltInRegistries.f_256780_.m_7745_(id), nbt, at);
    if (e instanceof Mob m && nbt.m_128456_()) m.m_6518_(level, level.m_6436_(BlockPos.m_274446_(at)), MobSpawnType.COMMAND, null, null);
    // A duplicate UUID fails with the general failure message here, while Minecraft reports it
    // with its own duplicate-UUID message.
    if (!level.m_8860_(e)) throw FAILED.create();
    s.m_288197_(() -> Component.m_237110_("commands.summon.success", e.m_5446_()), true);
    return 1;
  }
  // the entity with its NBT laid over its defaults, and each of its Passengers seated in it (an unknown "id" is skipped, as the game does)
  private static Entity make(ServerLevel level, EntityType<?> type, CompoundTag nbt, Vec3 at) throws CommandSyntaxException {
    Entity e = type.m_20615_(level);
    if (e == null) throw FAILED.create();
    CompoundTag own = nbt.m_6426_(); own.m_128473_("Passengers"); own.m_128473_("id");
    if (!own.m_128456_()) { CompoundTag t = e.m_20240_(new CompoundTag()); t.m_128391_(own); e.m_20258_(t); }
    e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, e.m_146908_(), e.m_146909_());
    ListTag riders = nbt.m_128437_("Passengers", 10);
    for (int i = 0; i < riders.size(); i++) {
      CompoundTag r = riders.m_128728_(i);
      Optional<EntityType<?>> rt = EntityType.m_20637_(r);
      if (rt.isPresent()) make(level, rt.get(), r, at).m_7998_(e, true);
    }
    return e;
  }
}
