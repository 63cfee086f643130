// Stand-in for Minecraft's GameType: the four game modes and what they allow.
package net.minecraft.world.level;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;
public enum GameType {
 SURVIVAL(0,"survival"),CREATIVE(1,"creative"),ADVENTURE(2,"adventure"),SPECTATOR(3,"spectator");
 public static final GameType f_151492_=SURVIVAL;
 private final int id; private final String name;
 GameType(int id,String name){this.id=id;this.name=name;}
 public int m_46392_(){return id;}
 public void m_46398_(Abilities a){
  if(this==CREATIVE){a.f_35936_=true;a.f_35937_=true;a.f_35934_=true;}
  else if(this==SPECTATOR){a.f_35936_=true;a.f_35937_=false;a.f_35934_=true;a.f_35935_=true;}
  else{a.f_35936_=false;a.f_35937_=false;a.f_35934_=false;a.f_35935_=false;}
  a.f_35938_=!m_46407_();
 }
 public boolean m_46407_(){return this==ADVENTURE||this==SPECTATOR;}
 public boolean m_46408_(){return this==CREATIVE;}
 public boolean m_46409_(){return this==SURVIVAL||this==ADVENTURE;}
 public static GameType m_46393_(int id){for(GameType g:values())if(g.id==id)return g;return SURVIVAL;}
 public static GameType m_46402_(String n,GameType d){for(GameType g:values())if(g.name.equals(n))return g;return d;}
}
