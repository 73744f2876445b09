// Stand-in for Forge's EntityRenderersEvent: the client mod-bus events that register model layers and renderer layers.
package net.minecraftforge.client.event;

import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Fired once: each registered layer's definition goes into the model set. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final EntityModelSet models;

        public RegisterLayerDefinitions(EntityModelSet models) {
            this.models = models;
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
            models.put(layer, definition.get());
        }
    }

    /** Fired after the model set is (re)loaded, for adding render layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityModelSet models;

        public AddLayers(EntityModelSet models) {
            this.models = models;
        }

        public EntityModelSet getEntityModels() {
            return models;
        }
    }
}
