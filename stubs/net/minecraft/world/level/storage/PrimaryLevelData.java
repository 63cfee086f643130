// Stand-in for Minecraft's PrimaryLevelData: the world's level.dat (times, spawn, weather, difficulty, game rules) as NBT.
package net.minecraft.world.level.storage;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.*;
/**
 * Unlike Minecraft's class, which also implements WorldData and is built from level settings and
 * world options, this one starts from the field defaults above and below.
 */
public class PrimaryLevelData implements ServerLevelData {
 private int xSpawn=0,ySpawn=64,zSpawn=0;private float angle;private long gameTime,dayTime;
 private boolean raining,thundering,hardcore,difficultyLocked;private int clearTime,rainTime,thunderTime;
 private Difficulty difficulty=Difficulty.NORMAL;private GameType gameType=GameType.SURVIVAL;private GameRules rules=new GameRules();
 private String name="world";
 public PrimaryLevelData(){}
 public int m_6789_(){return xSpawn;} public int m_6527_(){return ySpawn;} public int m_6526_(){return zSpawn;} public float m_6790_(){return angle;}
 public void m_7250_(BlockPos p,float a){xSpawn=p.m_123341_();ySpawn=p.m_123342_();zSpawn=p.m_123343_();angle=a;}
 public long m_6793_(){return dayTime;} public long m_6783_(){return gameTime;}
 public void m_6253_(long t){gameTime=t;} public void m_6247_(long t){dayTime=t;}
 public boolean m_6534_(){return raining;} public void m_5565_(boolean r){raining=r;}
 public boolean m_6533_(){return thundering;} public void m_5557_(boolean t){thundering=t;}
 public int m_6537_(){return clearTime;} public void m_6393_(int t){clearTime=t;}
 public int m_6558_(){return thunderTime;} public void m_6399_(int t){thunderTime=t;}
 public int m_6531_(){return rainTime;} public void m_6398_(int t){rainTime=t;}
 public boolean m_5466_(){return hardcore;} public boolean m_5474_(){return difficultyLocked;}
 public Difficulty m_5472_(){return difficulty;} public void m_6166_(Difficulty d){difficulty=d;} public void m_5560_(boolean l){difficultyLocked=l;}
 public GameRules m_5470_(){return rules;}
 public GameType m_5464_(){return gameType;} public void m_5458_(GameType g){gameType=g;}
 public String m_5462_(){return name;}
 public CompoundTag m_6626_(){
  CompoundTag t=new CompoundTag();
  t.m_128405_("SpawnX",xSpawn);t.m_128405_("SpawnY",ySpawn);t.m_128405_("SpawnZ",zSpawn);t.m_128350_("SpawnAngle",angle);
  t.m_128356_("Time",gameTime);t.m_128356_("DayTime",dayTime);t.m_128379_("raining",raining);t.m_128379_("thundering",thundering);
  t.m_128405_("rainTime",rainTime);t.m_128405_("thunderTime",thunderTime);t.m_128405_("clearWeatherTime",clearTime);
  t.m_128344_("Difficulty",(byte)difficulty.m_19028_());t.m_128379_("DifficultyLocked",difficultyLocked);t.m_128379_("hardcore",hardcore);
  t.m_128405_("GameType",gameType.m_46392_());t.m_128365_("GameRules",rules.m_46163_());t.m_128359_("LevelName",name);
  return t;
 }
 public static PrimaryLevelData load(CompoundTag t){
  PrimaryLevelData d=new PrimaryLevelData();
  d.xSpawn=t.m_128451_("SpawnX");d.ySpawn=t.m_128451_("SpawnY");d.zSpawn=t.m_128451_("SpawnZ");d.angle=t.m_128457_("SpawnAngle");
  // Minecraft falls back to the Time value when DayTime is missing; here DayTime comes straight
  // from m_128454_.
  d.gameTime=t.m_128454_("Time");d.dayTime=t.m_128454_("DayTime");d.raining=t.m_128471_("raining");d.thundering=t.m_128471_("thundering");
  d.rainTime=t.m_128451_("rainTime");d.thunderTime=t.m_128451_("thunderTime");d.clearTime=t.m_128451_("clearWeatherTime");
  // Minecraft defaults a missing Difficulty to normal; here the byte goes straight from m_128445_
  // to m_19029_.
  d.difficulty=Difficulty.m_19029_(t.m_128445_("Difficulty"));d.difficultyLocked=t.m_128471_("DifficultyLocked");d.hardcore=t.m_128471_("hardcore");
  d.gameType=GameType.m_46393_(t.m_128451_("GameType"));d.rules.loadFromTag(t.m_128469_("GameRules"));if(t.m_128441_("LevelName"))d.name=t.m_128461_("LevelName");
  return d;
 }
}
