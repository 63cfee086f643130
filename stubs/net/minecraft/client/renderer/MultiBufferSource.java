// Stand-in for Minecraft's MultiBufferSource: hands out a counting buffer per render type; ending a batch records what was drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);
    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder, Map.of()); }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        public final Map<RenderType, Integer> drawn = new LinkedHashMap<>();
        /**
         * The builder argument is ignored in this stub, unlike Minecraft's BufferSource, which
         * draws render types without a fixed buffer through that shared builder.
         */
        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) { open.putAll(fixed); }
        public VertexConsumer m_6299_(RenderType type) { return open.computeIfAbsent(type, t -> new BufferBuilder(256)); }
        public void m_109911_() { for (RenderType t : open.keySet().toArray(new RenderType[0])) m_109912_(t); }
        public void m_109912_(RenderType type) {
            BufferBuilder b = open.remove(type);
            if (b != null && b.vertices() > 0) drawn.merge(type, b.vertices(), Integer::sum);
        }
    }
}
