// Stand-in for Minecraft's MappedRegistry: a registry filled entry by entry (id, key, value), then frozen.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Lifecycle lifecycle;
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> keys = new IdentityHashMap<>();
    private final Map<T, Lifecycle> lifecycles = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this.key = key;
        this.lifecycle = lifecycle;
    }

    /** registerMapping: puts the value at the numeric id under the key */
    public Holder.Reference<T> m_203704_(int id, ResourceKey<T> entryKey, T value, Lifecycle entryLifecycle) {
        // Throws on a key that is already registered, where the game's registry only reports the
        // repeat and still registers it; a repeated value or id is not checked here.
        if (frozen) throw new IllegalStateException("Registry is already frozen: " + key);
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key " + entryKey + " to " + key);
        byKey.put(entryKey, value);
        keys.put(value, entryKey);
        lifecycles.put(value, entryLifecycle);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
        return new Holder.Reference<>(entryKey, value);
    }

    /** freeze: no more entries may be added; the registry itself is returned */
    public Registry<T> m_203521_() {
        // Only sets the flag, where the game's freeze also checks that every holder is bound and
        // throws if one is not.
        frozen = true;
        return this;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public Lifecycle m_203658_() {
        return lifecycle;
    }

    @Override
    public Lifecycle m_6228_(T value) {
        Lifecycle entry = lifecycles.get(value);
        return entry == null ? Lifecycle.stable() : entry;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceKey<T> entryKey = keys.get(value);
        return entryKey == null ? null : entryKey.m_135782_();
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        for (Map.Entry<ResourceKey<T>, T> e : byKey.entrySet()) {
            if (e.getKey().m_135782_().equals(id)) return e.getValue();
        }
        return null;
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        Set<ResourceLocation> out = new java.util.LinkedHashSet<>();
        for (ResourceKey<T> entryKey : byKey.keySet()) out.add(entryKey.m_135782_());
        return out;
    }

    @Override
    public int m_7447_(T value) {
        return value == null ? -1 : byId.indexOf(value);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        return Collections.unmodifiableMap(byKey).entrySet();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byKey.values()).iterator();
    }
}
