// Stand-in for Minecraft's ShaderInstance: a named shader program loaded from resources; compiles nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private final int programId = NEXT_PROGRAM.getAndIncrement();
    private static final AtomicInteger NEXT_PROGRAM = new AtomicInteger(1);

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name.toString();
        this.format = format;
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.format = format;
    }

    /** getUniform: the named uniform (made on first use here) */
    public Uniform m_173356_(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    /** setSampler: binds a texture (id or texture object) to a sampler name */
    public void m_173350_(String name, Object texture) {
        samplers.put(name, texture);
    }

    /** getId: the program id */
    public int m_108943_() {
        return programId;
    }

    /** apply: makes this the active program (nothing to bind here) */
    public void m_173362_() {
    }

    @Override
    public void close() {
    }

    /** getUniform (readable name) */
    public Uniform getUniform(String name) {
        return m_173356_(name);
    }
}
