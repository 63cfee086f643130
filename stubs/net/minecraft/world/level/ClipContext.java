// Stand-in for Minecraft's ClipContext: a ray from one point to another and which shapes it hits.
package net.minecraft.world.level;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.*;
public class ClipContext {
 private final Vec3 f_45683_,f_45684_;private final Block f_45685_;private final Fluid f_45686_;private final CollisionContext f_45687_;
 public ClipContext(Vec3 from,Vec3 to,Block b,Fluid f,@Nullable Entity e){f_45683_=from;f_45684_=to;f_45685_=b;f_45686_=f;f_45687_=e==null?CollisionContext.m_82749_():CollisionContext.m_82750_(e);}
 public Vec3 m_45693_(){return f_45684_;}
 public Vec3 m_45702_(){return f_45683_;}
 public VoxelShape m_45694_(BlockState s,BlockGetter g,BlockPos p){return f_45685_.m_7544_(s,g,p,f_45687_);}
 public VoxelShape m_45698_(FluidState s,BlockGetter g,BlockPos p){return f_45686_.m_45731_(s)?s.m_76183_(g,p):Shapes.m_83040_();}
 public interface ShapeGetter{VoxelShape m_7544_(BlockState s,BlockGetter g,BlockPos p,CollisionContext c);}
 public enum Block implements ShapeGetter{
  COLLIDER,OUTLINE,VISUAL,FALLDAMAGE_RESETTING;
  public VoxelShape m_7544_(BlockState s,BlockGetter g,BlockPos p,CollisionContext c){
   // FALLDAMAGE_RESETTING falls back to the collision shape here. In Minecraft it gives a full
   // block for blocks tagged fall_damage_resetting and an empty shape for all others.
   return switch(this){case OUTLINE->s.m_60651_(g,p,c);case VISUAL->s.m_60771_(g,p,c);default->s.m_60742_(g,p,c);};
  }
 }
 public enum Fluid{
  NONE,SOURCE_ONLY,ANY,WATER;
  public boolean m_45731_(FluidState s){return switch(this){case NONE->false;case SOURCE_ONLY->s.m_76170_();case ANY->!s.m_76178_();case WATER->s.m_205070_(FluidTags.f_13131_);};}
 }
}
