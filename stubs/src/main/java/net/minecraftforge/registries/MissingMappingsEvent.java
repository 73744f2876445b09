// Stand-in for Forge's MissingMappingsEvent: a save names registry ids this version no longer has; handlers may remap each one to a current entry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registry;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registry, List<Mapping<?>> mappings) {
        this.registry = registry;
        this.mappings = List.copyOf(mappings);
    }

    /** The missing ids of the registry within the namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.equals(registry)) {
            return out;
        }
        for (Mapping<?> mapping : mappings) {
            if (mapping.getKey().m_135827_().equals(namespace)) {
                out.add((Mapping<T>) mapping);
            }
        }
        return out;
    }

    /** One missing id; remap names the entry that takes its place. */
    public static class Mapping<T> {
        private final ResourceLocation key;
        private T target;

        public Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void remap(T target) {
            this.target = target;
        }

        /** Host use: the entry remapped to, or null. */
        public T target() {
            return target;
        }
    }
}
