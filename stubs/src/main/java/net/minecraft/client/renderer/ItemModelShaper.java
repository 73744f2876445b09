// Stand-in for Minecraft's ItemModelShaper: the model of each item; no models are loaded, so every item gets the same empty one.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    private final BakedModel fallback;

    public ItemModelShaper(BakedModel fallback) {
        this.fallback = fallback;
    }

    /** getItemModel(stack) */
    public BakedModel m_109406_(ItemStack stack) {
        return fallback;
    }
}
