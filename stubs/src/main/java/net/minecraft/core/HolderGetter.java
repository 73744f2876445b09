// Stand-in for Minecraft's HolderGetter: gets registry entries by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** get: the keyed holder of the entry, if registered. */
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
}
