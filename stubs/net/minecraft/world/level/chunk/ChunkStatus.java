// Stand-in for Minecraft's ChunkStatus: generation stages; the flat world is FULL at once.
package net.minecraft.world.level.chunk;
public class ChunkStatus {
 public static final ChunkStatus f_62314_=new ChunkStatus("empty",0),f_62315_=new ChunkStatus("structure_starts",1),f_62316_=new ChunkStatus("structure_references",2),
  f_62317_=new ChunkStatus("biomes",3),f_62318_=new ChunkStatus("noise",4),f_62319_=new ChunkStatus("surface",5),f_62320_=new ChunkStatus("carvers",6),
  f_62322_=new ChunkStatus("features",8),f_62323_=new ChunkStatus("light",9),f_62325_=new ChunkStatus("spawn",10),f_62326_=new ChunkStatus("full",12);
 private final String name;
 /**
  * The index is dropped, so these statuses have no order, unlike Minecraft's indexed ones.
  */
 private ChunkStatus(String n,int i){name=n;}
 public String toString(){return name;}
}
