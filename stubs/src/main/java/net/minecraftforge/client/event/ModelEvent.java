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

        public ModelManager getModelManager() {
            return modelManager;
        }
    }
}
