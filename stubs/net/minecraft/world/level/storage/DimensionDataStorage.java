// Stand-in for Minecraft's DimensionDataStorage: named SavedData kept in memory and as data/<name>.dat NBT files.
package net.minecraft.world.level.storage;
import java.io.File;
import java.util.*;
import java.util.function.*;
import javax.annotation.Nullable;
import net.minecraft.nbt.*;
import net.minecraft.world.level.saveddata.SavedData;
public class DimensionDataStorage {
 private final Map<String,SavedData> f_78146_=new HashMap<>();private final File f_78148_;
 public DimensionDataStorage(File dir){f_78148_=dir;}
 private File m_78156_(String n){return new File(f_78148_,n+".dat");}
 @SuppressWarnings("unchecked")
 public <T extends SavedData> T m_164861_(Function<CompoundTag,T> load,Supplier<T> make,String n){T t=m_164858_(load,n);if(t!=null)return t;T d=make.get();m_164855_(n,d);return d;}
 @SuppressWarnings("unchecked") @Nullable
 public <T extends SavedData> T m_164858_(Function<CompoundTag,T> load,String n){
  SavedData d=f_78146_.get(n);
  if(d==null&&!f_78146_.containsKey(n)){d=m_164868_(load,n);f_78146_.put(n,d);}
  return (T)d;
 }
 @Nullable private <T extends SavedData> T m_164868_(Function<CompoundTag,T> load,String n){
  File f=m_78156_(n);if(!f.exists())return null;
  try{return load.apply(m_78158_(n,3465).m_128469_("data"));}catch(Exception e){System.err.println("Error loading saved data: "+n+": "+e);return null;}
 }
 public void m_164855_(String n,SavedData d){f_78146_.put(n,d);}
 /**
  * The version argument is ignored, so the file is read as stored with no data fixing, whereas
  * Minecraft upgrades older tags to the current version.
  */
 public CompoundTag m_78158_(String n,int version) throws java.io.IOException{return NbtIo.m_128937_(m_78156_(n));}
 public void m_78151_(){f_78146_.forEach((n,d)->{if(d!=null)d.m_77757_(m_78156_(n));});}
}
