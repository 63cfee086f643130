// Stand-in for Minecraft's PortalShape: finds an obsidian frame (2-21 wide, 3-21 high) around a spot and fills it with portal blocks.
package net.minecraft.world.level.portal;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.*;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.BlockState;
public class PortalShape {
 private final LevelAccessor f_77689_;private final Direction.Axis f_77690_;private final Direction f_77691_;
 private int f_77692_;@Nullable private BlockPos f_77693_;private int f_77694_,f_77695_;
 public PortalShape(LevelAccessor l,BlockPos p,Direction.Axis a){
  f_77689_=l;f_77690_=a;f_77691_=a==Direction.Axis.X?Direction.WEST:Direction.SOUTH;
  BlockPos b=p;while(b.m_123342_()>p.m_123342_()-21&&b.m_123342_()>l.m_141937_()&&empty(l.m_8055_(b.m_7495_())))b=b.m_7495_();
  int d=dist(b,f_77691_)-1;
  if(d>=0){f_77693_=b.m_5484_(f_77691_,d);f_77695_=dist(f_77693_,f_77691_.m_122424_());if(f_77695_<2||f_77695_>21){f_77693_=null;f_77695_=0;}}else f_77695_=0;
  if(f_77693_!=null)f_77694_=height();
 }
 private static boolean empty(BlockState s){return s.m_60795_()||s.m_60734_() instanceof BaseFireBlock||s.m_60713_(Blocks.f_50142_);}
 /**
  * Only the one block named here counts as frame, while Forge's PortalShape asks each block state
  * whether it is a portal frame, so there blocks that override that check can also build a portal.
  */
 private boolean frame(BlockPos p){return f_77689_.m_8055_(p).m_60713_(Blocks.f_50080_);}
 private int dist(BlockPos b,Direction d){
  for(int i=0;i<=21;i++){BlockPos q=b.m_5484_(d,i);BlockState s=f_77689_.m_8055_(q);if(!empty(s))return frame(q)?i:0;if(!frame(q.m_7495_()))return 0;}
  return 0;
 }
 private int height(){
  Direction o=f_77691_.m_122424_();int h;
  outer:for(h=0;h<21;h++){
   for(int i=0;i<f_77695_;i++){BlockPos q=f_77693_.m_5484_(o,i).m_6630_(h);BlockState s=f_77689_.m_8055_(q);if(!empty(s))break outer;if(s.m_60713_(Blocks.f_50142_))f_77692_++;}
   if(!frame(f_77693_.m_5484_(f_77691_,1).m_6630_(h))||!frame(f_77693_.m_5484_(o,f_77695_).m_6630_(h)))break;
  }
  for(int i=0;i<f_77695_;i++)if(!frame(f_77693_.m_5484_(o,i).m_6630_(h)))return 0;
  return h>=3&&h<=21?h:0;
 }
 public static Optional<PortalShape> m_77708_(LevelAccessor l,BlockPos p,Direction.Axis a){return m_77712_(l,p,s->s.m_77740_()&&s.f_77692_==0,a);}
 public static Optional<PortalShape> m_77712_(LevelAccessor l,BlockPos p,java.util.function.Predicate<PortalShape> ok,Direction.Axis a){
  Optional<PortalShape> s=Optional.of(new PortalShape(l,p,a)).filter(ok);
  if(s.isPresent())return s;
  return Optional.of(new PortalShape(l,p,a==Direction.Axis.X?Direction.Axis.Z:Direction.Axis.X)).filter(ok);
 }
 public boolean m_77740_(){return f_77693_!=null&&f_77695_>=2&&f_77695_<=21&&f_77694_>=3&&f_77694_<=21;}
 public void m_77743_(){
  BlockState st=Blocks.f_50142_.m_49966_().m_61124_(NetherPortalBlock.f_54904_,f_77690_);
  BlockPos.m_121940_(f_77693_,f_77693_.m_5484_(Direction.UP,f_77694_-1).m_5484_(f_77691_.m_122424_(),f_77695_-1)).forEach(p->f_77689_.m_7731_(p,st,18));
 }
}
