// Stand-in for Mojang's InputConstants: key codes by type; there is no keyboard, so a key reads as held while a key mapping bound to it is set down.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
    public static boolean m_84830_(long window, int key) { return net.minecraft.client.KeyMapping.held(Type.KEYSYM.m_84895_(key)); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key m_84895_(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        public String m_84874_() { return "key." + type.name().toLowerCase() + "." + value; }
        public Component m_84875_() { return Component.m_237113_(value < 0 ? "" : type == Type.KEYSYM && value < 128 ? String.valueOf((char) value) : m_84874_()); }
    }
}
