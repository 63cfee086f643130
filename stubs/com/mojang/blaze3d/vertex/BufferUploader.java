// Stand-in for Mojang's BufferUploader: an immediate draw only adds its vertices to the recorded count.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static int drawnVertices;
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { drawnVertices += buffer.vertexCount(); }
}
