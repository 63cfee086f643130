// Stand-in for Minecraft's BoundingBox: an inclusive integer box of blocks.
package net.minecraft.world.level.levelgen.structure;
import java.util.*;
import net.minecraft.core.*;
public class BoundingBox {
 private int f_162355_,f_162356_,f_162357_,f_162358_,f_162359_,f_162360_;
 public BoundingBox(BlockPos p){this(p.m_123341_(),p.m_123342_(),p.m_123343_(),p.m_123341_(),p.m_123342_(),p.m_123343_());}
 public BoundingBox(int x0,int y0,int z0,int x1,int y1,int z1){f_162355_=x0;f_162356_=y0;f_162357_=z0;f_162358_=x1;f_162359_=y1;f_162360_=z1;
  // Inverted bounds are swapped silently here; vanilla swaps them too but first logs the box as
  // invalid.
  if(x1<x0||y1<y0||z1<z0){f_162355_=Math.min(x0,x1);f_162356_=Math.min(y0,y1);f_162357_=Math.min(z0,z1);f_162358_=Math.max(x0,x1);f_162359_=Math.max(y0,y1);f_162360_=Math.max(z0,z1);}}
 public static BoundingBox m_162375_(Vec3i a,Vec3i b){return new BoundingBox(Math.min(a.m_123341_(),b.m_123341_()),Math.min(a.m_123342_(),b.m_123342_()),Math.min(a.m_123343_(),b.m_123343_()),Math.max(a.m_123341_(),b.m_123341_()),Math.max(a.m_123342_(),b.m_123342_()),Math.max(a.m_123343_(),b.m_123343_()));}
 public static Optional<BoundingBox> m_162378_(Iterable<BlockPos> ps){Iterator<BlockPos> it=ps.iterator();if(!it.hasNext())return Optional.empty();BoundingBox b=new BoundingBox(it.next());it.forEachRemaining(b::m_162371_);return Optional.of(b);}
 public static Optional<BoundingBox> m_162388_(Iterable<BoundingBox> bs){Iterator<BoundingBox> it=bs.iterator();if(!it.hasNext())return Optional.empty();BoundingBox f=it.next(),b=new BoundingBox(f.f_162355_,f.f_162356_,f.f_162357_,f.f_162358_,f.f_162359_,f.f_162360_);it.forEachRemaining(b::m_162386_);return Optional.of(b);}
 public boolean m_71049_(BoundingBox o){return f_162358_>=o.f_162355_&&f_162355_<=o.f_162358_&&f_162360_>=o.f_162357_&&f_162357_<=o.f_162360_&&f_162359_>=o.f_162356_&&f_162356_<=o.f_162359_;}
 public BoundingBox m_162386_(BoundingBox o){f_162355_=Math.min(f_162355_,o.f_162355_);f_162356_=Math.min(f_162356_,o.f_162356_);f_162357_=Math.min(f_162357_,o.f_162357_);f_162358_=Math.max(f_162358_,o.f_162358_);f_162359_=Math.max(f_162359_,o.f_162359_);f_162360_=Math.max(f_162360_,o.f_162360_);return this;}
 public BoundingBox m_162371_(BlockPos p){f_162355_=Math.min(f_162355_,p.m_123341_());f_162356_=Math.min(f_162356_,p.m_123342_());f_162357_=Math.min(f_162357_,p.m_123343_());f_162358_=Math.max(f_162358_,p.m_123341_());f_162359_=Math.max(f_162359_,p.m_123342_());f_162360_=Math.max(f_162360_,p.m_123343_());return this;}
 public BoundingBox m_191961_(int i){return new BoundingBox(f_162355_-i,f_162356_-i,f_162357_-i,f_162358_+i,f_162359_+i,f_162360_+i);}
 public boolean m_71051_(Vec3i p){return m_260866_(p.m_123341_(),p.m_123342_(),p.m_123343_());}
 public boolean m_260866_(int x,int y,int z){return x>=f_162355_&&x<=f_162358_&&z>=f_162357_&&z<=f_162360_&&y>=f_162356_&&y<=f_162359_;}
 public int m_71056_(){return f_162358_-f_162355_+1;} public int m_71057_(){return f_162359_-f_162356_+1;} public int m_71058_(){return f_162360_-f_162357_+1;}
 public BlockPos m_162394_(){return new BlockPos(f_162355_+(f_162358_-f_162355_+1)/2,f_162356_+(f_162359_-f_162356_+1)/2,f_162357_+(f_162360_-f_162357_+1)/2);}
 public int m_162395_(){return f_162355_;} public int m_162396_(){return f_162356_;} public int m_162398_(){return f_162357_;}
 public int m_162399_(){return f_162358_;} public int m_162400_(){return f_162359_;} public int m_162401_(){return f_162360_;}
 public boolean equals(Object o){return o instanceof BoundingBox b&&b.f_162355_==f_162355_&&b.f_162356_==f_162356_&&b.f_162357_==f_162357_&&b.f_162358_==f_162358_&&b.f_162359_==f_162359_&&b.f_162360_==f_162360_;}
 public int hashCode(){return Objects.hash(f_162355_,f_162356_,f_162357_,f_162358_,f_162359_,f_162360_);}
 public String toString(){return "BoundingBox{minX="+f_162355_+", minY="+f_162356_+", minZ="+f_162357_+", maxX="+f_162358_+", maxY="+f_162359_+", maxZ="+f_162360_+"}";}
}
