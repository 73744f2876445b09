// Stand-in for Minecraft's ShaderInstance: a named shader program loaded from resources; compiles nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name.toString();
        this.format = format;
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.format = format;
    }

    @Override
    public void close() {
    }
}
