// Stand-in for Minecraft's KeyMapping: a named key binding with held state and queued clicks; there is no keyboard, so keys are pressed through set and click (the client console's key line finds a mapping by its name).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private final String name, category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    private static final List<KeyMapping> ALL = new ArrayList<>();
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) { this.name = name; key = type.m_84895_(keyCode); this.category = category; ALL.add(this); }
    public static void m_90835_(InputConstants.Key key) { for (KeyMapping k : ALL) if (k.key == key) k.clickCount++; }
    public static void m_90837_(InputConstants.Key key, boolean down) { for (KeyMapping k : ALL) if (k.key == key) k.isDown = down; }
    public static KeyMapping named(String name) { for (KeyMapping k : ALL) if (k.name.equals(name) || k.name.endsWith("." + name)) return k; return null; }
    public static boolean held(InputConstants.Key key) { for (KeyMapping k : ALL) if (k.key == key && k.isDown) return true; return false; }
    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public InputConstants.Key getKey() { return key; }
    public boolean m_90857_() { return isDown; }
    public void m_7249_(boolean down) { isDown = down; }
    public boolean m_90859_() { if (clickCount == 0) return false; clickCount--; return true; }
    public Component m_90863_() { return key.m_84875_(); }
    /**
     * Categories and names sort alphabetically by key here, while Minecraft uses a fixed category
     * order and translated names.
     */
    public int compareTo(KeyMapping o) { return category.equals(o.category) ? name.compareTo(o.name) : category.compareTo(o.category); }
}
