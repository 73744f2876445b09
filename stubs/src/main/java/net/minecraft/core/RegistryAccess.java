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

    /** One registry of an access with the key it is held under. */
    public record RegistryEntry<T>(ResourceKey<? extends Registry<T>> f_206233_, Registry<T> f_206234_) {
    }

    /** registries: the registries this access holds itself (the base access holds none of its own) */
    public java.util.stream.Stream<RegistryEntry<?>> m_206193_() {
        return java.util.stream.Stream.empty();
    }

    /**
     * A fixed set of registries, each found by its own key; a key it does not hold is looked up
     * like the base access does.
     */
    public static class Frozen extends RegistryAccess {
        private final java.util.Map<ResourceKey<?>, Registry<?>> held = new java.util.LinkedHashMap<>();

        public Frozen(java.util.List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                if (registry != null && registry.m_123023_() != null) held.put(registry.m_123023_(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<?> registry = held.get(key);
            return registry != null ? (Registry<T>) registry : super.m_175515_(key);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public java.util.stream.Stream<RegistryEntry<?>> m_206193_() {
            return held.values().stream().map(registry -> new RegistryEntry(registry.m_123023_(), registry));
        }
    }

    /** An access over a list of registries, not yet frozen. */
    public static class ImmutableRegistryAccess extends RegistryAccess {
        private final java.util.List<? extends Registry<?>> registries;

        public ImmutableRegistryAccess(java.util.List<? extends Registry<?>> registries) {
            this.registries = java.util.List.copyOf(registries);
        }

        /** freeze */
        public Frozen m_203557_() {
            return new Frozen(registries);
        }
    }
}
