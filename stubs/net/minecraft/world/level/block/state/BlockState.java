// Stand-in for Minecraft's BlockState: one combination of a block's property values.
package net.minecraft.world.level.block.state;
import com.google.common.collect.ImmutableMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
public class BlockState extends BlockBehaviour.BlockStateBase {
  public BlockState(Block b, ImmutableMap<Property<?>, Comparable<?>> v) { super(b, v); }
  protected BlockState m_7160_() { return this; }
}
