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

    /** an item tag the mod names by field (the stand-in binds no items to it) */
    public static final TagKey<Item> f_13156_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13156_"));

    /** an item tag the mod names by field */
    public static final TagKey<Item> f_13168_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13168_"));

    /** an item tag the mod names by field */
    public static final TagKey<Item> f_13182_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_13182_"));

    /** an item tag the mod names by field */
    public static final TagKey<Item> f_271207_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_271207_"));

    /** an item tag the mod names by field */
    public static final TagKey<Item> f_271388_ = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "f_271388_"));
}
