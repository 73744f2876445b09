// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type; BufferSource batches and ends them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate: one shared builder for every type */
    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(new HashMap<>(), builder);
    }

    /** immediateWithBuffers: fixed builders for some types, the shared one for the rest */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
        return new BufferSource(builder, fixed);
    }

    /** A batching buffer source: a type's vertices are drawn when its batch ends. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder shared;
        private final Map<RenderType, BufferBuilder> fixed;
        private final Map<BufferBuilder, RenderType> started = new LinkedHashMap<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixed) {
            this.shared = builder;
            this.fixed = new LinkedHashMap<>(fixed);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = fixed.getOrDefault(type, shared);
            RenderType current = started.get(builder);
            if (current != null && !current.equals(type)) {
                m_109912_(current);
            }
            if (!builder.m_85732_()) {
                builder.m_166779_(type.m_173186_(), type.m_110508_());
                started.put(builder, type);
            }
            return builder;
        }

        /** endBatch: ends every open batch */
        public void m_109911_() {
            for (RenderType type : new java.util.ArrayList<>(started.values())) {
                m_109912_(type);
            }
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = fixed.getOrDefault(type, shared);
            if (type.equals(started.get(builder))) {
                started.remove(builder);
                type.m_276775_(builder, RenderSystem.getVertexSorting());
            }
        }
    }
}
