// Stand-in for Minecraft's HoverEvent: what hovering over chat shows.
package net.minecraft.network.chat;
public class HoverEvent {
  private final Action<?> action; private final Object value;
  public <T> HoverEvent(Action<T> a, T v) { action = a; value = v; }
  public Action<?> m_130820_() { return action; }
  @SuppressWarnings("unchecked") public <T> T m_130823_(Action<T> a) { return action == a ? (T)value : null; }
  public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && h.value.equals(value); }
  public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }
  public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }
  public static class Action<T> {
    public static final Action<Component> f_130831_ = new Action<>("show_text");
    public static final Action<Object> f_130832_ = new Action<>("show_item"), f_130833_ = new Action<>("show_entity");
    private final String name;
    Action(String n) { name = n; }
    public String m_130674_() { return name; }
    public String toString() { return "<action " + name + ">"; }
  }
}
