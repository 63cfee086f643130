// Stand-in for Minecraft's MobSpawnSettings: which mobs a biome spawns, by category, with weights and group sizes.
package net.minecraft.world.level.biome;
import java.util.*;
import net.minecraft.util.random.*;
import net.minecraft.world.entity.*;
public class MobSpawnSettings {
 public static final MobSpawnSettings f_48327_=new Builder().m_48381_();
 private final float f_48330_;private final Map<MobCategory,WeightedRandomList<SpawnerData>> f_48331_;private final Map<EntityType<?>,MobSpawnCost> f_48332_;
 MobSpawnSettings(float p,Map<MobCategory,WeightedRandomList<SpawnerData>> s,Map<EntityType<?>,MobSpawnCost> c){f_48330_=p;f_48331_=s;f_48332_=c;}
 public WeightedRandomList<SpawnerData> m_151798_(MobCategory c){return f_48331_.getOrDefault(c,WeightedRandomList.m_146332_());}
 public static class Builder{
  protected final Map<MobCategory,List<SpawnerData>> f_48362_=new EnumMap<>(MobCategory.class);
  protected final Map<EntityType<?>,MobSpawnCost> f_48363_=new LinkedHashMap<>();
  /**
   * Stays 0.1F because this builder has no setter for it, unlike Minecraft's builder, which lets a
   * biome change the creature probability.
   */
  protected float f_48364_=0.1F;
  public Builder(){for(MobCategory c:MobCategory.values())f_48362_.put(c,new ArrayList<>());}
  public Builder m_48376_(MobCategory c,SpawnerData d){f_48362_.get(c).add(d);return this;}
  public MobSpawnSettings m_48381_(){Map<MobCategory,WeightedRandomList<SpawnerData>> m=new EnumMap<>(MobCategory.class);f_48362_.forEach((c,l)->m.put(c,WeightedRandomList.m_146328_(l)));return new MobSpawnSettings(f_48364_,m,new LinkedHashMap<>(f_48363_));}
 }
 public record MobSpawnCost(double f_48395_,double f_48396_){}
 public static class SpawnerData extends WeightedEntry.IntrusiveBase{
  public final EntityType<?> f_48404_;public final int f_48405_,f_48406_;
  public SpawnerData(EntityType<?> t,int w,int min,int max){this(t,Weight.m_146282_(w),min,max);}
  public SpawnerData(EntityType<?> t,Weight w,int min,int max){super(w);f_48404_=t.m_20674_()==MobCategory.MISC?EntityType.f_20510_:t;f_48405_=min;f_48406_=max;}
  public String toString(){return EntityType.m_20613_(f_48404_)+"*("+f_48405_+"-"+f_48406_+"):"+m_142631_();}
 }
}
