// Stand-in for Minecraft's SavedData: a named NBT blob kept by a level's data storage, written when dirty.
package net.minecraft.world.level.saveddata;
import java.io.File;
import net.minecraft.nbt.*;
public abstract class SavedData {
 private boolean f_77751_;
 public abstract CompoundTag m_7176_(CompoundTag t);
 public void m_77762_(){m_77760_(true);}
 public void m_77760_(boolean d){f_77751_=d;}
 public boolean m_77764_(){return f_77751_;}
 public void m_77757_(File f){
  if(!m_77764_())return;
  // The version is fixed here. Minecraft writes its current one.
  CompoundTag t=new CompoundTag();t.m_128365_("data",m_7176_(new CompoundTag()));t.m_128405_("DataVersion",3465);
  try{f.getParentFile().mkdirs();NbtIo.m_128944_(t,f);}catch(java.io.IOException e){System.err.println("Could not save data "+this+": "+e);}
  m_77760_(false);
 }
}
