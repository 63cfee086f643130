// Stand-in for Minecraft's Biomes: the biome keys the mod names; plains and river (the flat world's biomes), mushroom fields and deep dark are registered.
package net.minecraft.world.level.biome;
import net.minecraft.core.*;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.*;
import net.minecraft.world.entity.*;
public abstract class Biomes {
 public static final ResourceKey<Biome> f_48202_=k("plains"),f_48215_=k("mushroom_fields"),f_220594_=k("deep_dark");
 private static ResourceKey<Biome> k(String n){return ResourceKey.m_135785_(Registries.f_256952_,new ResourceLocation(n));}
 private static final ResourceKey<Biome> RIVER=k("river");
 private static boolean done;
 public static Holder<Biome> flat(int x){bootstrap();return RegistryAccess.f_243945_.m_175515_(Registries.f_256952_).m_246971_(net.minecraft.world.level.chunk.LevelChunk.river(x)?RIVER:f_48202_);}
 public static synchronized void bootstrap(){
  if(done)return;done=true;
  Registry<Biome> r=RegistryAccess.f_243945_.m_175515_(Registries.f_256952_);
  MobSpawnSettings.Builder b=new MobSpawnSettings.Builder();
  b.m_48376_(MobCategory.CREATURE,new MobSpawnSettings.SpawnerData(EntityType.f_20520_,12,4,4)).m_48376_(MobCategory.CREATURE,new MobSpawnSettings.SpawnerData(EntityType.f_20510_,10,4,4))
   .m_48376_(MobCategory.CREATURE,new MobSpawnSettings.SpawnerData(EntityType.f_20555_,10,4,4)).m_48376_(MobCategory.CREATURE,new MobSpawnSettings.SpawnerData(EntityType.f_20557_,8,4,4))
   .m_48376_(MobCategory.CREATURE,new MobSpawnSettings.SpawnerData(EntityType.f_20457_,5,2,6))
   .m_48376_(MobCategory.MONSTER,new MobSpawnSettings.SpawnerData(EntityType.f_20501_,95,4,4)).m_48376_(MobCategory.MONSTER,new MobSpawnSettings.SpawnerData(EntityType.f_20530_,5,1,1))
   .m_48376_(MobCategory.MONSTER,new MobSpawnSettings.SpawnerData(EntityType.f_20524_,100,4,4));
  // Unlike Minecraft, this stub gives river and mushroom fields no spawns and gives plains fewer.
  Registry.m_263174_(r,f_48202_,new Biome(true,0.8F,0.4F,b.m_48381_()));
  Registry.m_263174_(r,RIVER,new Biome(true,0.5F,0.5F,new MobSpawnSettings.Builder().m_48381_()));
  Registry.m_263174_(r,f_48215_,new Biome(true,0.9F,1.0F,new MobSpawnSettings.Builder().m_48381_()));
  Registry.m_263174_(r,f_220594_,new Biome(true,0.8F,0.4F,new MobSpawnSettings.Builder().m_48381_()));
 }
}
