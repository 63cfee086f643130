// Stand-in for Minecraft's Visibility: whether a chunk's entities are seen and ticked.
package net.minecraft.world.level.entity;
public enum Visibility {
 HIDDEN(false,false),TRACKED(true,false),TICKING(true,true);
 private final boolean f_157684_,f_157685_;
 Visibility(boolean a,boolean t){f_157684_=a;f_157685_=t;}
 public boolean m_157694_(){return f_157685_;}
 public boolean m_157691_(){return f_157684_;}
}
