// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat does.
package net.minecraft.network.chat;
public class ClickEvent {
  private final Action action; private final String value;
  public ClickEvent(Action a, String v) { action = a; value = v; }
  public Action m_130622_() { return action; }
  public String m_130623_() { return value; }
  public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && c.value.equals(value); }
  public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }
  public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }
  public enum Action {
    OPEN_URL("open_url"), OPEN_FILE("open_file"), RUN_COMMAND("run_command"), SUGGEST_COMMAND("suggest_command"), CHANGE_PAGE("change_page"), COPY_TO_CLIPBOARD("copy_to_clipboard");
    private final String name;
    Action(String n) { name = n; }
    public String m_130648_() { return name; }
    public static Action m_130645_(String n) { for (Action a : values()) if (a.name.equals(n)) return a; return null; }
  }
}
