// Stand-in for Minecraft's MapDecoration: the kinds of map icons.
package net.minecraft.world.level.saveddata.maps;
public class MapDecoration {
 /**
  * Unlike Minecraft, these types have no frame-rendering or count-tracking flags.
  */
 public enum Type{PLAYER,FRAME,RED_MARKER,BLUE_MARKER,TARGET_X,TARGET_POINT,PLAYER_OFF_MAP,PLAYER_OFF_LIMITS,MANSION,MONUMENT,
  BANNER_WHITE,BANNER_ORANGE,BANNER_MAGENTA,BANNER_LIGHT_BLUE,BANNER_YELLOW,BANNER_LIME,BANNER_PINK,BANNER_GRAY,BANNER_LIGHT_GRAY,BANNER_CYAN,
  BANNER_PURPLE,BANNER_BLUE,BANNER_BROWN,BANNER_GREEN,BANNER_RED,BANNER_BLACK,RED_X;
  public byte m_77853_(){return (byte)ordinal();}
  public boolean m_77857_(){return this==MANSION||this==MONUMENT||this==RED_X;}
  public int m_77858_(){return this==MANSION?5393476:this==MONUMENT?3830373:this==RED_X?7941899:-1;}
 }
}
