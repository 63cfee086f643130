// Stand-in for Forge's ToolAction: a named thing a tool can do, interned by name.
package net.minecraftforge.common;
import java.util.*;
public final class ToolAction {
    private static final Map<String, ToolAction> actions = new HashMap<>();
    private final String name;
    private ToolAction(String name) { this.name = name; }
    public static synchronized ToolAction get(String name) { return actions.computeIfAbsent(name, ToolAction::new); }
    public String name() { return name; }
    @Override public String toString() { return "ToolAction[" + name + "]"; }
}
