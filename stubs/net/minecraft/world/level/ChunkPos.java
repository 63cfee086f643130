// Stand-in for Minecraft's ChunkPos: a 16x16 column's coordinates and their packing into a long.
package net.minecraft.world.level;
import java.util.stream.*;
import net.minecraft.core.BlockPos;
public class ChunkPos {
 public static final ChunkPos f_186419_=new ChunkPos(0,0);
 public static final long f_45577_=m_45589_(1875066,1875066);
 public final int f_45578_,f_45579_;
 public ChunkPos(int x,int z){f_45578_=x;f_45579_=z;}
 public ChunkPos(BlockPos p){this(p.m_123341_()>>4,p.m_123343_()>>4);}
 public ChunkPos(long l){this((int)l,(int)(l>>>32));}
 public static long m_45589_(int x,int z){return (long)x&4294967295L|((long)z&4294967295L)<<32;}
 public static long m_151388_(BlockPos p){return m_45589_(p.m_123341_()>>4,p.m_123343_()>>4);}
 public static int m_45592_(long l){return (int)(l&4294967295L);}
 public static int m_45602_(long l){return (int)(l>>>32&4294967295L);}
 public long m_45588_(){return m_45589_(f_45578_,f_45579_);}
 public int m_45604_(){return f_45578_<<4;} public int m_45605_(){return f_45579_<<4;}
 public int m_45608_(){return (f_45578_<<4)+15;} public int m_45609_(){return (f_45579_<<4)+15;}
 public int m_151390_(){return (f_45578_<<4)+8;} public int m_151393_(){return (f_45579_<<4)+8;}
 public int m_151382_(int i){return (f_45578_<<4)+i;} public int m_151391_(int i){return (f_45579_<<4)+i;}
 public int m_45594_(ChunkPos o){return Math.max(Math.abs(f_45578_-o.f_45578_),Math.abs(f_45579_-o.f_45579_));}
 /**
  * Visits x in the outer loop and z in the inner one, both rising from the smaller corner.
  * Minecraft starts at the first argument and steps x fastest toward the second, so it yields the
  * same positions in another order.
  */
 public static Stream<ChunkPos> m_45599_(ChunkPos a,ChunkPos b){
  int x0=Math.min(a.f_45578_,b.f_45578_),x1=Math.max(a.f_45578_,b.f_45578_),z0=Math.min(a.f_45579_,b.f_45579_),z1=Math.max(a.f_45579_,b.f_45579_);
  return IntStream.rangeClosed(x0,x1).boxed().flatMap(x->IntStream.rangeClosed(z0,z1).mapToObj(z->new ChunkPos(x,z)));
 }
 public int hashCode(){int i=1664525*f_45578_+1013904223,j=1664525*(f_45579_^-559038737)+1013904223;return i^j;}
 public boolean equals(Object o){return o instanceof ChunkPos c&&c.f_45578_==f_45578_&&c.f_45579_==f_45579_;}
 public String toString(){return "["+f_45578_+", "+f_45579_+"]";}
}
