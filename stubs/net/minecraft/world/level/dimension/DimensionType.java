// Stand-in for Minecraft's DimensionType: a dimension's fixed properties (sky, ceiling, heat, heights) and its day clock.
package net.minecraft.world.level.dimension;
import java.util.OptionalLong;
public record DimensionType(OptionalLong f_63854_,boolean f_63855_,boolean f_63856_,boolean f_63857_,boolean f_63858_,double f_63859_,boolean f_63862_,boolean f_63863_,int f_156647_,int f_156648_,int f_63865_,float f_63838_){
 public static final float[] f_63841_={1.0F,0.75F,0.5F,0.25F,0.0F,0.25F,0.5F,0.75F};
 public static final DimensionType OVERWORLD=new DimensionType(OptionalLong.empty(),true,false,false,true,1.0,true,false,-64,384,384,0.0F);
 public static final DimensionType NETHER=new DimensionType(OptionalLong.of(18000L),false,true,true,false,8.0,false,true,0,256,128,0.1F);
 public static final DimensionType END=new DimensionType(OptionalLong.of(6000L),false,false,false,false,1.0,false,false,0,256,256,0.0F);
 public boolean m_63967_(){return f_63854_.isPresent();}
 public float m_63904_(long day){double d=frac((double)f_63854_.orElse(day)/24000.0-0.25);double e=0.5-Math.cos(d*Math.PI)/2.0;return (float)(d*2.0+e)/3.0F;}
 public int m_63936_(long day){return (int)(day/24000L%8L+8L)%8;}
 private static double frac(double d){return d-Math.floor(d);}
}
