// Stand-in for Minecraft's EntityGetter: entity and player look-ups by box, class, type and distance.
package net.minecraft.world.level;
import java.util.*;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.*;
public interface EntityGetter {
 List<Entity> m_6249_(@Nullable Entity except,AABB b,Predicate<? super Entity> p);
 <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity,T> t,AABB b,Predicate<? super T> p);
 List<? extends Player> m_6907_();
 default <T extends Entity> List<T> m_6443_(Class<T> c,AABB b,Predicate<? super T> p){return m_142425_(EntityTypeTest.m_156916_(c),b,p);}
 default <T extends Entity> List<T> m_45976_(Class<T> c,AABB b){return m_6443_(c,b,e->!e.m_5833_());}
 default List<Entity> m_45933_(@Nullable Entity e,AABB b){return m_6249_(e,b,x->!x.m_5833_());}
 default boolean m_5450_(@Nullable Entity e,VoxelShape s){
  if(s.m_83281_())return true;
  for(Entity o:m_45933_(e,s.m_83215_()))if(!o.m_213877_()&&o.f_19850_&&(e==null||!e.m_20365_(o))&&Shapes.m_83157_(s,Shapes.m_83064_(o.m_20191_()),BooleanOp.f_82689_))return false;
  return true;
 }
 default List<VoxelShape> m_183134_(@Nullable Entity e,AABB b){
  if(b.m_82309_()<1.0E-7)return List.of();
  List<VoxelShape> l=new ArrayList<>();
  // Unlike Minecraft, spectators are not filtered out when an entity is given, so that entity's
  // m_7337_ alone decides.
  for(Entity o:m_6249_(e,b.m_82400_(1.0E-7),x->true))if(e==null?o.m_5829_():e.m_7337_(o))l.add(Shapes.m_83064_(o.m_20191_()));
  return l;
 }
 @Nullable default Player m_5788_(double x,double y,double z,double d,@Nullable Predicate<Entity> p){
  double best=-1;Player r=null;
  for(Player pl:m_6907_()){if(p!=null&&!p.test(pl))continue;double s=pl.m_20275_(x,y,z);if((d<0||s<d*d)&&(best==-1||s<best)){best=s;r=pl;}}
  return r;
 }
 @Nullable default Player m_45930_(Entity e,double d){return m_45924_(e.m_20185_(),e.m_20186_(),e.m_20189_(),d,false);}
 @Nullable default Player m_45924_(double x,double y,double z,double d,boolean creatives){return m_5788_(x,y,z,d,creatives?e->!e.m_5833_()&&!(e instanceof Player q&&q.m_7500_()):e->!e.m_5833_());}
 default boolean m_45914_(double x,double y,double z,double d){
  for(Player p:m_6907_())if(!p.m_5833_()&&p.m_6084_()){double s=p.m_20275_(x,y,z);if(d<0||s<d*d)return true;}
  return false;
 }
 @Nullable default Player m_45946_(TargetingConditions t,LivingEntity e){return m_45982_(m_6907_(),t,e,e.m_20185_(),e.m_20186_(),e.m_20189_());}
 @Nullable default <T extends LivingEntity> T m_45982_(List<? extends T> l,TargetingConditions t,@Nullable LivingEntity e,double x,double y,double z){
  double best=-1;T r=null;
  for(T o:l){if(!t.m_26885_(e,o))continue;double s=o.m_20275_(x,y,z);if(best==-1||s<best){best=s;r=o;}}
  return r;
 }
 default List<Player> m_45955_(TargetingConditions t,LivingEntity e,AABB b){List<Player> l=new ArrayList<>();for(Player p:m_6907_())if(b.m_82393_(p.m_20185_(),p.m_20186_(),p.m_20189_())&&t.m_26885_(e,p))l.add(p);return l;}
 @Nullable default Player m_46003_(UUID id){for(Player p:m_6907_())if(id.equals(p.m_20148_()))return p;return null;}
}
