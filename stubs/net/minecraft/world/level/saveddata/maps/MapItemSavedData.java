// Stand-in for Minecraft's MapItemSavedData: a map's centre, scale, colours and decorations, saved as NBT.
package net.minecraft.world.level.saveddata.maps;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.*;
import net.minecraft.resources.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
public class MapItemSavedData extends SavedData {
 public final int f_77885_,f_77886_;public final ResourceKey<Level> f_77887_;public final byte f_77890_;
 public final boolean f_77888_,f_77889_,f_77892_;
 public byte[] f_77891_=new byte[16384];
 private MapItemSavedData(int x,int z,byte scale,boolean track,boolean unlimited,boolean locked,ResourceKey<Level> dim){f_77885_=x;f_77886_=z;f_77890_=scale;f_77888_=track;f_77889_=unlimited;f_77892_=locked;f_77887_=dim;}
 public static MapItemSavedData m_164780_(double x,double z,byte scale,boolean track,boolean unlimited,ResourceKey<Level> dim){
  int i=128*(1<<scale),cx=(int)Math.floor((x+64)/i),cz=(int)Math.floor((z+64)/i);
  return new MapItemSavedData(cx*i+i/2-64,cz*i+i/2-64,scale,track,unlimited,false,dim);
 }
 public static MapItemSavedData m_164807_(CompoundTag t){
  // A missing dimension falls back to the overworld here, and only string ids are read, where
  // Minecraft also takes legacy numeric ids and throws when it can't parse one.
  ResourceKey<Level> dim=ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,new ResourceLocation(t.m_128441_("dimension")?t.m_128461_("dimension"):"minecraft:overworld"));
  MapItemSavedData d=new MapItemSavedData(t.m_128451_("xCenter"),t.m_128451_("zCenter"),(byte)Math.max(0,Math.min(t.m_128445_("scale"),4)),!t.m_128441_("trackingPosition")||t.m_128471_("trackingPosition"),t.m_128471_("unlimitedTracking"),t.m_128471_("locked"),dim);
  byte[] c=t.m_128463_("colors");if(c.length==16384)d.f_77891_=c;
  return d;
 }
 public CompoundTag m_7176_(CompoundTag t){
  t.m_128359_("dimension",f_77887_.m_135782_().toString());t.m_128405_("xCenter",f_77885_);t.m_128405_("zCenter",f_77886_);t.m_128344_("scale",f_77890_);
  t.m_128382_("colors",f_77891_);t.m_128379_("trackingPosition",f_77888_);t.m_128379_("unlimitedTracking",f_77889_);t.m_128379_("locked",f_77892_);
  // Banners and frames are always saved as empty lists and never loaded, unlike Minecraft, which
  // keeps them.
  t.m_128365_("banners",new ListTag());t.m_128365_("frames",new ListTag());return t;
 }
 public static void m_77925_(ItemStack s,BlockPos p,String id,MapDecoration.Type type){
  ListTag l;
  if(s.m_41782_()&&s.m_41783_().m_128425_("Decorations",9))l=s.m_41783_().m_128437_("Decorations",10);else{l=new ListTag();s.m_41700_("Decorations",l);}
  CompoundTag c=new CompoundTag();c.m_128344_("type",type.m_77853_());c.m_128359_("id",id);c.m_128347_("x",p.m_123341_());c.m_128347_("z",p.m_123343_());c.m_128347_("rot",180.0);l.add(c);
  if(type.m_77857_())s.m_41698_("display").m_128405_("MapColor",type.m_77858_());
 }
}
