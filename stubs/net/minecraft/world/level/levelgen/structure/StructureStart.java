// Stand-in for Minecraft's StructureStart: a placed structure's pieces.
package net.minecraft.world.level.levelgen.structure;
import java.util.List;
/**
 * Unlike vanilla, keeps no chunk position or reference count.
 */
public class StructureStart {
 private final Structure f_226846_;private final List<StructurePiece> pieces;
 public StructureStart(Structure s,List<StructurePiece> p){f_226846_=s;pieces=p;}
 public List<StructurePiece> m_73602_(){return pieces;}
 public boolean m_73603_(){return !pieces.isEmpty();}
}
