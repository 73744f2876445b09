// Stand-in for Minecraft's Registry: ids to entries, in registration order.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** getKey */
    ResourceLocation m_7981_(T value);

    /** get */
    T m_7745_(ResourceLocation id);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** getHolderOrThrow: the value registered under the key, as a keyed holder. */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        T value = m_7745_(key.m_135782_());
        if (value == null) {
            throw new IllegalStateException("Missing key in registry: " + key);
        }
        return new Holder.Reference<>(key, value);
    }
}
