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
}
