// Stand-in for Minecraft's DynamicTexture: an in-memory image; upload only counts how often it was sent.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    private int uploads;
    public DynamicTexture(int width, int height, boolean clear) { pixels = new NativeImage(width, height, clear); }
    public NativeImage m_117991_() { return pixels; }
    public void m_117985_() { uploads++; }
    public void close() { pixels.close(); }
}
