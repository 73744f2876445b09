// Stand-in for Minecraft's TextureManager: textures registered by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation id) {
        return byPath.get(id);
    }

    /** register */
    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** register(dynamic): stores the texture under a fresh minecraft:dynamic/NAME_N id */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("minecraft",
                String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        m_118495_(id, texture);
        return id;
    }

    /** release */
    public void m_118513_(ResourceLocation id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** bindForSetup: loads the texture if it is not yet known (an empty one here) */
    public void m_174784_(ResourceLocation id) {
        byPath.computeIfAbsent(id, k -> new AbstractTexture() {
        });
    }

    /** preload(location, executor): loads the texture ahead of use; the stand-in has nothing to load */
    public java.util.concurrent.CompletableFuture<Void> m_118501_(net.minecraft.resources.ResourceLocation location,
            java.util.concurrent.Executor executor) {
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }
}
