// Stand-in for Minecraft's Registry: ids to entries, in registration order.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** containsKey */
    default boolean m_7804_(ResourceLocation id) {
        return m_7745_(id) != null;
    }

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

    /** getId: the entry's number, its position in registration order (-1 when absent). */
    default int m_7447_(T value) {
        int index = 0;
        for (T entry : this) {
            if (entry == value) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** asLookup: this registry as a holder lookup. */
    default HolderLookup.RegistryLookup<T> m_255303_() {
        return new HolderLookup.RegistryLookup<T>() {
            @Override
            public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) {
                T value = m_7745_(key.m_135782_());
                return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
            }

            @Override
            public java.util.stream.Stream<Holder.Reference<T>> m_214062_() {
                return m_6579_().stream().map(entry -> new Holder.Reference<>(entry.getKey(), entry.getValue()));
            }
        };
    }

    /** wrapAsHolder: the value as a holder (tag checks go by the value) */
    default Holder<T> m_263177_(T value) {
        return Holder.m_205709_(value);
    }

    /** getKey (readable name) */
    default ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    /** getHolder: the value registered under the key, as a keyed holder, or empty */
    default Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        T value = m_7745_(key.m_135782_());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }

    /** entrySet: every key with its value, in registration order (the registry implementation supplies it) */
    default Set<java.util.Map.Entry<ResourceKey<T>, T>> m_6579_() {
        throw new UnsupportedOperationException("entrySet is supplied by the registry implementation");
    }

    /** getTag: the values of this registry bound to the tag, as a named holder set (empty when none is bound) */
    default Optional<HolderSet.Named<T>> m_203431_(net.minecraft.tags.TagKey<T> tag) {
        java.util.List<Holder<T>> members = new java.util.ArrayList<>();
        for (T value : this) {
            if (tag.contains(value)) members.add(m_263177_(value));
        }
        return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, members));
    }

    /** key: this registry's own key (null when the registry does not know it) */
    default ResourceKey<? extends Registry<T>> m_123023_() {
        return null;
    }

    /** registryLifecycle: how settled the registry as a whole is */
    default com.mojang.serialization.Lifecycle m_203658_() {
        return com.mojang.serialization.Lifecycle.stable();
    }

    /** lifecycle(value): how settled one entry is */
    default com.mojang.serialization.Lifecycle m_6228_(T value) {
        return com.mojang.serialization.Lifecycle.stable();
    }

    /** getOrThrow: the value registered under the key; throws when there is none. */
    default T m_123013_(ResourceKey<T> key) {
        T value = m_7745_(key.m_135782_());
        if (value == null) {
            throw new IllegalStateException("Missing key in registry: " + key);
        }
        return value;
    }
}
