// Stand-in for Mojang's Window: no native window; a fixed GUI size and a zero handle.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width, height;
    public Window(int width, int height) { this.width = width; this.height = height; }
    public long m_85439_() { return 0L; }
    public int m_85445_() { return width; }
    public int m_85446_() { return height; }
}
