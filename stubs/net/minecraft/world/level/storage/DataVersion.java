// Stand-in for Minecraft's DataVersion: the save format version of the game.
package net.minecraft.world.level.storage;
public class DataVersion {
 private final int f_193000_;private final String f_193001_;
 public DataVersion(int v,String series){f_193000_=v;f_193001_=series;}
 public DataVersion(int v){this(v,"main");}
 public int m_193006_(){return f_193000_;}
}
