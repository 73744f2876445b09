// Stand-in for Forge's RegisterDimensionSpecialEffectsEvent: client mod-bus event that maps a dimension-effects id to its sky effects.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterDimensionSpecialEffectsEvent extends Event {
    private final Map<ResourceLocation, DimensionSpecialEffects> effects = new LinkedHashMap<>();

    public void register(ResourceLocation id, DimensionSpecialEffects effects) {
        this.effects.put(id, effects);
    }

    /** Host use: the registered effects by id. */
    public Map<ResourceLocation, DimensionSpecialEffects> effects() {
        return effects;
    }
}
