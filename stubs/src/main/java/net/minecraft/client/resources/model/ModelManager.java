// Stand-in for Minecraft's ModelManager: the loaded models and texture atlases, looked up by name.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    /** getAtlas: the named atlas (made on first use here) */
    public TextureAtlas m_119428_(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    private final Map<ResourceLocation, net.minecraft.client.resources.model.BakedModel> models = new HashMap<>();

    /** Forge getModel(id): the baked model registered under the id (an empty model when none is loaded) */
    public net.minecraft.client.resources.model.BakedModel getModel(ResourceLocation id) {
        return models.computeIfAbsent(id, k -> () -> false);
    }

    private final net.minecraft.client.resources.model.BakedModel missingModel = new net.minecraft.client.resources.model.BakedModel() {
        @Override
        public boolean m_7521_() {
            return false;
        }
    };

    /** getMissingModel: the model lookups give when nothing is registered */
    public net.minecraft.client.resources.model.BakedModel m_119409_() {
        return missingModel;
    }
}
