// Stand-in for Mojang's InputConstants: key codes by type, named as the game names them (GLFW's key names); there is no keyboard, so a key reads as held while a key mapping bound to it is set down.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
    /**
     * The window handle is ignored here; the game hands it to GLFW.
     */
    public static boolean m_84830_(long window, int key) { return net.minecraft.client.KeyMapping.held(Type.KEYSYM.m_84895_(key)); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key m_84895_(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    private static final String[] NAV = "escape enter tab backspace insert delete right left down up page.up page.down home end".split(" "),
        MODS = "left.shift left.control left.alt left.win right.shift right.control right.alt right.win menu".split(" ");
    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        public String m_84874_() {
            if (type == Type.MOUSE) return "key.mouse." + (value < 3 ? new String[]{"left", "right", "middle"}[value] : String.valueOf(value + 1));
            if (type == Type.SCANCODE) return "scancode." + value;
            // Codes outside these ranges, keypad keys among them, come out as bare numbers here,
            // unlike the game's full GLFW name table.
            String n = value == 32 ? "space" : value > 32 && value < 128 ? String.valueOf((char) value).toLowerCase() : value >= 290 && value <= 314 ? "f" + (value - 289)
                : value >= 256 && value < 256 + NAV.length ? NAV[value - 256] : value >= 340 && value < 340 + MODS.length ? MODS[value - 340] : value < 0 ? "unknown" : String.valueOf(value);
            return "key.keyboard." + n;
        }
        public Component m_84875_() { return type == Type.KEYSYM && value > 32 && value < 128 ? Component.m_237113_(String.valueOf((char) value)) : Component.m_237115_(m_84874_()); }
    }
}
