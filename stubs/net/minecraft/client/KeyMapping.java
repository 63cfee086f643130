// Stand-in for Minecraft's KeyMapping: a named key binding with held state and queued clicks (nothing presses keys without a keyboard).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private final String name, category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) { this.name = name; key = type.m_84895_(keyCode); this.category = category; }
    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public InputConstants.Key getKey() { return key; }
    public boolean m_90857_() { return isDown; }
    public void m_7249_(boolean down) { isDown = down; }
    public void click() { clickCount++; }
    public boolean m_90859_() { if (clickCount == 0) return false; clickCount--; return true; }
    public Component m_90863_() { return key.m_84875_(); }
    public int compareTo(KeyMapping o) { return category.equals(o.category) ? name.compareTo(o.name) : category.compareTo(o.category); }
}
