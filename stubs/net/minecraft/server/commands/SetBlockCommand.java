// Stand-in for Minecraft's /setblock: setblock <pos> <block> [replace|keep|destroy].
package net.minecraft.server.commands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.blocks.*;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
public class SetBlockCommand {
  private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.setblock.failed"));
  public static void m_214730_(CommandDispatcher<CommandSourceStack> d, CommandBuildContext ctx) {
    d.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
      .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
        .then(Commands.m_82129_("block", BlockStateArgument.m_234650_(ctx))
          .executes(c -> set(c.getSource(), BlockPosArgument.m_118242_(c, "pos"), BlockStateArgument.m_116123_(c, "block"), "replace"))
          .then(Commands.m_82127_("replace").executes(c -> set(c.getSource(), BlockPosArgument.m_118242_(c, "pos"), BlockStateArgument.m_116123_(c, "block"), "replace")))
          .then(Commands.m_82127_("keep").executes(c -> set(c.getSource(), BlockPosArgument.m_118242_(c, "pos"), BlockStateArgument.m_116123_(c, "block"), "keep")))
          .then(Commands.m_82127_("destroy").executes(c -> set(c.getSource(), BlockPosArgument.m_118242_(c, "pos"), BlockStateArgument.m_116123_(c, "block"), "destroy"))))));
  }
  static int set(CommandSourceStack s, BlockPos pos, BlockInput block, String mode) throws CommandSyntaxException {
    ServerLevel level = s.m_81372_();
    if (mode.equals("keep") && !level.m_46859_(pos)) throw FAILED.create();
    // Minecraft skips placing in destroy mode when the new block and the spot left behind are both
    // air, and in other modes first clears the old block entity's contents; this stub does
    // neither.
    if (mode.equals("destroy")) level.m_46961_(pos, true);
    if (level.m_8055_(pos) == block.m_114669_() && block.m_114669_() != null && mode.equals("replace") && level.m_7702_(pos) == null) throw FAILED.create();
    if (!block.m_114670_(level, pos, 2)) throw FAILED.create();
    level.m_6289_(pos, block.m_114669_().m_60734_());
    s.m_288197_(() -> Component.m_237110_("commands.setblock.success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
    return 1;
  }
}
