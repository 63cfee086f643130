// Stand-in for Mojang's NativeImage: an ABGR pixel array in memory.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int[] pixels;
    public NativeImage(int width, int height, boolean clear) { this.width = width; pixels = new int[width * height]; }
    public void m_84988_(int x, int y, int abgr) { pixels[x + y * width] = abgr; }
    /**
     * Frees nothing; the game's image frees its native pixel memory here.
     */
    public void close() {}
}
