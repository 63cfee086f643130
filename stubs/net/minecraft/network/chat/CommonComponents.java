// Stand-in for Minecraft's CommonComponents: shared UI texts.
package net.minecraft.network.chat;
public class CommonComponents {
  public static final Component f_237098_ = Component.m_237119_();
  public static final Component f_130655_ = Component.m_237115_("gui.done");
  public static final Component f_130656_ = Component.m_237115_("gui.cancel");
}
