// Stand-in for Minecraft's StructureTemplate: a saved block structure kept as its NBT.
package net.minecraft.world.level.levelgen.structure.templatesystem;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
public class StructureTemplate {
 private CompoundTag data=new CompoundTag();
 public CompoundTag m_74618_(CompoundTag t){t.m_128391_(data);return t;}
 /**
  * Keeps a copy of the tag and ignores the block lookup; Minecraft parses palettes, blocks and
  * entities.
  */
 public void m_246595_(HolderGetter<Block> blocks,CompoundTag t){data=t.m_6426_();}
}
