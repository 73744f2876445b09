// Stand-in for Minecraft's RegistryAccess: finds a registry by its key (the Forge stand-in registry of that key).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistry;

public class RegistryAccess {
    /** registryOrThrow */
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<Registry<T>> typed = (ResourceKey<Registry<T>>) (ResourceKey<?>) key;
        return ForgeRegistry.of(typed);
    }

    /** lookupOrThrow: the registry's entries looked up by key */
    public <T> HolderLookup.RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> registry = m_175515_(key);
        return registry.m_255303_();
    }
}
