// Stand-in for Minecraft's StructurePiece: one piece of a structure and its box.
package net.minecraft.world.level.levelgen.structure;
public abstract class StructurePiece {
 protected BoundingBox f_73383_;
 protected StructurePiece(BoundingBox b){f_73383_=b;}
 public BoundingBox m_73547_(){return f_73383_;}
}
