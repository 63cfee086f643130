// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, block breaking and right-clicks with Forge's break and interact events.
package net.minecraft.server.level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
public class ServerPlayerGameMode {
 protected ServerLevel f_9244_;protected final ServerPlayer f_9245_;
 private GameType f_9246_=GameType.f_151492_;private GameType f_9247_;private int f_9250_;
 public ServerPlayerGameMode(ServerPlayer p){f_9245_=p;f_9244_=p.m_284548_();}
 public boolean m_143473_(GameType g){if(g==f_9246_)return false;m_9273_(g,f_9246_);return true;}
 /**
  * Only the abilities are updated for this player; Minecraft also broadcasts the new game mode to
  * every player.
  */
 protected void m_9273_(GameType g,GameType prev){f_9247_=prev;f_9246_=g;g.m_46398_(f_9245_.m_150110_());f_9245_.m_6885_();}
 public GameType m_9290_(){return f_9246_;}
 public boolean m_9294_(){return f_9246_.m_46409_();}
 public boolean m_9295_(){return f_9246_.m_46408_();}
 /**
  * Only the tick counter advances here; Minecraft's tick also carries on delayed and in-progress
  * block breaking.
  */
 public void m_9279_(){f_9250_++;}
 public boolean m_9280_(BlockPos pos){
  ServerLevel l=f_9245_.m_284548_();BlockState st=l.m_8055_(pos);
  if(f_9246_==GameType.SPECTATOR||(f_9246_==GameType.ADVENTURE&&!f_9245_.m_36326_()))return false;
  BlockEvent.BreakEvent ev=new BlockEvent.BreakEvent(l,pos,st,f_9245_);
  if(MinecraftForge.EVENT_BUS.post(ev))return false;
  int exp=ev.getExpToDrop();
  BlockEntity be=l.m_7702_(pos);Block b=st.m_60734_();
  if(f_9245_.m_21205_().onBlockStartBreak(pos,f_9245_))return false;
  if(m_9295_()){removeBlock(l,pos,false);return true;}
  ItemStack held=f_9245_.m_21205_(),copy=held.m_41777_();
  boolean harvest=st.canHarvestBlock(l,pos,f_9245_);
  held.m_41686_(l,st,pos,f_9245_);
  boolean removed=removeBlock(l,pos,harvest);
  if(removed&&harvest)b.m_6240_(l,f_9245_,pos,st,be,copy);
  if(removed&&exp>0)b.m_49805_(l,pos,exp);
  return true;
 }
 private boolean removeBlock(ServerLevel l,BlockPos p,boolean harvest){
  BlockState s=l.m_8055_(p);boolean r=s.onDestroyedByPlayer(l,p,f_9245_,harvest,l.m_6425_(p));
  if(r)s.m_60734_().m_6786_(l,p,s);
  return r;
 }
 public InteractionResult m_6261_(ServerPlayer p,Level l,ItemStack st,InteractionHand h){
  if(f_9246_==GameType.SPECTATOR||p.m_36335_().m_41519_(st.m_41720_()))return InteractionResult.PASS;
  PlayerInteractEvent.RightClickItem ev=new PlayerInteractEvent.RightClickItem(p,h);
  if(MinecraftForge.EVENT_BUS.post(ev))return ev.getCancellationResult();
  int n=st.m_41613_(),dmg=st.m_41773_();
  InteractionResultHolder<ItemStack> res=st.m_41682_(l,p,h);ItemStack out=res.m_19095_();
  if(out==st&&out.m_41613_()==n&&out.m_41779_()<=0&&out.m_41773_()==dmg)return res.m_19089_();
  if(res.m_19089_()==InteractionResult.FAIL&&out.m_41779_()>0&&!p.m_6117_())return res.m_19089_();
  if(st!=out)p.m_21008_(h,out);
  if(m_9295_()){out.m_41764_(n);if(out.m_41763_()&&out.m_41773_()!=dmg)out.m_41721_(dmg);}
  if(out.m_41619_())p.m_21008_(h,ItemStack.f_41583_);
  return res.m_19089_();
 }
 public InteractionResult m_7179_(ServerPlayer p,Level l,ItemStack st,InteractionHand h,BlockHitResult hit){
  BlockPos pos=hit.m_82425_();BlockState bs=l.m_8055_(pos);
  PlayerInteractEvent.RightClickBlock ev=new PlayerInteractEvent.RightClickBlock(p,h,pos,hit);
  if(MinecraftForge.EVENT_BUS.post(ev))return ev.getCancellationResult();
  if(f_9246_==GameType.SPECTATOR){MenuProvider m=bs.m_60750_(l,pos);if(m!=null){p.m_5893_(m);return InteractionResult.SUCCESS;}return InteractionResult.PASS;}
  UseOnContext ctx=new UseOnContext(p,h,hit);
  if(ev.getUseItem()!=Event.Result.DENY){InteractionResult r=st.onItemUseFirst(ctx);if(r!=InteractionResult.PASS)return r;}
  boolean hands=!p.m_21205_().m_41619_()||!p.m_21206_().m_41619_();
  boolean sneak=p.m_36341_()&&hands&&!(p.m_21205_().doesSneakBypassUse(l,pos,p)&&p.m_21206_().doesSneakBypassUse(l,pos,p));
  ItemStack copy=st.m_41777_();
  if(ev.getUseBlock()==Event.Result.ALLOW||(ev.getUseBlock()!=Event.Result.DENY&&!sneak)){
   InteractionResult r=bs.m_60664_(l,p,h,hit);if(r.m_19077_())return r;
  }
  if(ev.getUseItem()==Event.Result.ALLOW||(!st.m_41619_()&&!p.m_36335_().m_41519_(st.m_41720_()))){
   if(ev.getUseItem()==Event.Result.DENY)return InteractionResult.PASS;
   if(m_9295_()){int n=st.m_41613_();InteractionResult r=st.m_41661_(ctx);st.m_41764_(n);return r;}
   return st.m_41661_(ctx);
  }
  return InteractionResult.PASS;
 }
}
