// Stand-in for Mojang's BufferBuilder: counts the vertices built instead of filling a GPU buffer.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
    public BufferBuilder(int capacity) {}
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; vertices = 0; }
    /**
     * Ends without the game's check that building began, where the game's BufferBuilder throws
     * IllegalStateException.
     */
    public RenderedBuffer m_231175_() { RenderedBuffer r = new RenderedBuffer(mode, vertices); vertices = 0; return r; }
    public int vertices() { return vertices; }
    public void clear() { vertices = 0; }
    public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    public VertexConsumer m_7421_(float u, float v) { return this; }
    public VertexConsumer m_7122_(int u, int v) { return this; }
    public VertexConsumer m_7120_(int u, int v) { return this; }
    public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    public void m_5752_() { vertices++; }

    public record RenderedBuffer(VertexFormat.Mode mode, int vertexCount) {}
}
