// Stand-in for Forge's ForgeRegistry: an ordered map of ids to entries, also a vanilla Registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registries here come only from the static cache in of, one per key for the life of the process;
 * Forge builds its registries through its RegistryManager instead.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> ALL = new LinkedHashMap<>();
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> ids = new IdentityHashMap<>();

    private ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        return (ForgeRegistry<V>) ALL.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }

    public static synchronized Collection<ForgeRegistry<?>> all() {
        return new java.util.ArrayList<>(ALL.values());
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (entries.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        entries.put(id, value);
        ids.put(value, id);
    }

    @Override
    public void register(String id, V value) {
        register(new ResourceLocation(id), value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return entries.containsKey(id);
    }

    @Override
    public boolean containsValue(V value) {
        return ids.containsKey(value);
    }

    @Override
    public V getValue(ResourceLocation id) {
        // An unknown id gives null here even for a defaulted registry such as items or blocks,
        // where Forge's registry gives its default entry.
        return entries.get(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return ids.get(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
    }

    @Override
    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(entries.values());
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Map<ResourceKey<V>, V> out = new LinkedHashMap<>();
        entries.forEach((id, v) -> out.put(ResourceKey.m_135785_(key, id), v));
        return out.entrySet();
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public ResourceLocation m_7981_(V value) {
        return getKey(value);
    }

    @Override
    public V m_7745_(ResourceLocation id) {
        return getValue(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return getKeys();
    }

    /** entrySet (Registry): the same entries as getEntries */
    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> m_6579_() {
        return getEntries();
    }

    @Override
    public ResourceKey<? extends Registry<V>> m_123023_() {
        return key;
    }
}
