// Stand-in for Minecraft's Biome: climate and mob spawns only (no generation or colours).
package net.minecraft.world.level.biome;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryCodecs;
public final class Biome {
 public static final Codec<HolderSet<Biome>> f_47432_=RegistryCodecs.m_206277_(Registries.f_256952_);
 private final boolean f_263817_;private final float f_47680_,f_47683_;private MobSpawnSettings f_47439_;
 public Biome(boolean precipitation,float temperature,float downfall,MobSpawnSettings spawns){f_263817_=precipitation;f_47680_=temperature;f_47683_=downfall;f_47439_=spawns;}
 public MobSpawnSettings m_47518_(){return f_47439_;}
 public void setMobSettings(MobSpawnSettings s){f_47439_=s;}
 /**
  * Unlike Minecraft, this stub adds no temperature noise to the height drop and applies no
  * modifier or cache.
  */
 public float m_47505_(BlockPos p){float t=f_47680_;return p.m_123342_()>80?t-(p.m_123342_()-80)*0.05F/40.0F:t;}
 public boolean m_198906_(BlockPos p){return m_47505_(p)>=0.15F;}
 public Precipitation m_264600_(BlockPos p){return !f_263817_?Precipitation.NONE:m_198906_(p)?Precipitation.RAIN:Precipitation.SNOW;}
 public enum Precipitation{NONE,RAIN,SNOW}
}
