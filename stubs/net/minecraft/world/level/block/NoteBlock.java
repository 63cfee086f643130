// Stand-in for Minecraft's NoteBlock: an instrument and one of 25 notes.
package net.minecraft.world.level.block;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.block.state.properties.*;
/**
 * There is no use or redstone handling, so notes never change or play here, unlike Minecraft.
 */
public class NoteBlock extends Block {
  public static final EnumProperty<NoteBlockInstrument> f_55011_ = BlockStateProperties.f_61395_;
  public static final IntegerProperty f_55013_ = BlockStateProperties.f_61424_;
  public static final BooleanProperty f_55012_ = BlockStateProperties.f_61448_;
  public NoteBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_55011_, NoteBlockInstrument.HARP).m_61124_(f_55013_, 0).m_61124_(f_55012_, false)); }
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_55011_, f_55012_, f_55013_); }
  public static float m_276981_(int note) { return (float) Math.pow(2.0, (note - 12) / 12.0); }
}
