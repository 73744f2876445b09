// Stand-in for Minecraft's ItemProperties: the item model property functions, by item and property id.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    /** register: a property of one item */
    public static void register(Item item, ResourceLocation id, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(id, function);
    }

    /** Host use: the property functions of each item. */
    public static Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> properties() {
        return PROPERTIES;
    }
}
