// Stand-in for Minecraft's ItemTags: item tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {
    }

    /** Forge create: the item tag with that name. */
    public static TagKey<Item> create(ResourceLocation name) {
        return TagKey.m_203882_(Registries.f_256913_, name);
    }
}
