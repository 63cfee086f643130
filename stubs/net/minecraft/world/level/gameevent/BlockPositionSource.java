// Stand-in for Minecraft's BlockPositionSource: a listener fixed at a block.
package net.minecraft.world.level.gameevent;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
public class BlockPositionSource implements PositionSource {
 final BlockPos f_157699_;
 public BlockPositionSource(BlockPos p){f_157699_=p;}
 public Optional<Vec3> m_142502_(Level l){return Optional.of(Vec3.m_82512_(f_157699_));}
}
