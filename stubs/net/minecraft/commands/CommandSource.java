// Stand-in for Minecraft's CommandSource: where command feedback goes (a player, the server console, a test sink).
package net.minecraft.commands;
import net.minecraft.network.chat.Component;
public interface CommandSource {
  CommandSource f_80164_ = new CommandSource() {
    public void m_213846_(Component c) {}
    public boolean m_6999_() { return false; }
    public boolean m_7028_() { return false; }
    public boolean m_6102_() { return false; }
  };
  void m_213846_(Component message);
  boolean m_6999_();
  boolean m_7028_();
  boolean m_6102_();
  default boolean m_288209_() { return false; }
}
