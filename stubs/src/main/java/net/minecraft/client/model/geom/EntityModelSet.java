// Stand-in for Minecraft's EntityModelSet: the registered layer definitions, baked into ModelParts on request.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** Adds (or replaces) the definition of a layer; the layer-definition event fills the set through this. */
    public void put(ModelLayerLocation layer, LayerDefinition definition) {
        roots.put(layer, definition);
    }

    /** bakeLayer: a fresh ModelPart tree for the layer; throws when the layer was never registered. */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.m_171564_();
    }

    /** Host use: the layers that have a definition. */
    public java.util.Set<ModelLayerLocation> layers() {
        return roots.keySet();
    }
}
