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
}
