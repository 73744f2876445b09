// Stand-in for Forge's ModelEvent: events of the client's model loading; BakingCompleted fires after the models are (re)baked.
package net.minecraftforge.client.event;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraftforge.eventbus.api.Event;

public abstract class ModelEvent extends Event {
    /** After every model is baked. */
    public static class BakingCompleted extends ModelEvent {
        private final ModelManager modelManager;

        public BakingCompleted(ModelManager modelManager) {
            this.modelManager = modelManager;
        }
    }

    /** After baking, before the models are used: handlers may replace baked models by id. */
    public static class ModifyBakingResult extends ModelEvent {
        private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.resources.model.BakedModel> models;

        public ModifyBakingResult(java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.resources.model.BakedModel> models) {
            this.models = models;
        }

        public java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.resources.model.BakedModel> getModels() {
            return models;
        }
    }

    /** Before loading: handlers name extra models to load. */
    public static class RegisterAdditional extends ModelEvent {
        private final java.util.Set<net.minecraft.resources.ResourceLocation> models;

        public RegisterAdditional(java.util.Set<net.minecraft.resources.ResourceLocation> models) {
            this.models = models;
        }

        public void register(net.minecraft.resources.ResourceLocation model) {
            models.add(model);
        }
    }
}
