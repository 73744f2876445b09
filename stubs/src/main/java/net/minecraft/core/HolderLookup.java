// Stand-in for Minecraft's HolderLookup: looks registry entries up by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** get: the keyed holder of the entry, if registered. */
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);

    /** listElements: the keyed holder of every entry (a registry's lookup supplies them) */
    default java.util.stream.Stream<Holder.Reference<T>> m_214062_() {
        throw new UnsupportedOperationException("listElements is supplied by the registry's lookup");
    }

    /** A lookup over one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        /** getOrThrow: the keyed holder of the entry; throws when it is not registered. */
        default Holder.Reference<T> m_255043_(ResourceKey<T> key) {
            return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
        }
    }
}
