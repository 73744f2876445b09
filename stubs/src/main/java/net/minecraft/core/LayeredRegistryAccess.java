// Stand-in for Minecraft's LayeredRegistryAccess: a server's registries kept as one frozen access per layer.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayeredRegistryAccess<T> {
    private final List<T> keys;
    private final Map<T, RegistryAccess.Frozen> layers = new LinkedHashMap<>();

    /** Every layer key, each starting as an empty frozen access. */
    public LayeredRegistryAccess(List<T> keys) {
        this.keys = List.copyOf(keys);
        for (T key : keys) {
            layers.put(key, new RegistryAccess.Frozen(List.of()));
        }
    }

    private LayeredRegistryAccess(List<T> keys, Map<T, RegistryAccess.Frozen> layers) {
        this.keys = keys;
        this.layers.putAll(layers);
    }

    /** getLayer: the registries of one layer */
    public RegistryAccess.Frozen m_245283_(T layer) {
        RegistryAccess.Frozen access = layers.get(layer);
        if (access == null) throw new IllegalStateException("Unknown registry layer " + layer);
        return access;
    }

    /**
     * replaceFrom: a copy whose layers from the given one on are the given accesses, in order
     * (layers before it are kept).
     */
    public LayeredRegistryAccess<T> m_247705_(T from, RegistryAccess.Frozen... replacements) {
        int start = keys.indexOf(from);
        if (start < 0 || start + replacements.length > keys.size()) {
            throw new IllegalStateException("Too many or unknown layers from " + from);
        }
        Map<T, RegistryAccess.Frozen> copy = new LinkedHashMap<>(layers);
        for (int i = 0; i < replacements.length; i++) {
            copy.put(keys.get(start + i), replacements[i]);
        }
        return new LayeredRegistryAccess<>(keys, copy);
    }

    /** Host use: every layer's registries as one access (a later layer's registry wins over an earlier one's). */
    public RegistryAccess.Frozen composite() {
        java.util.Map<Object, Registry<?>> merged = new LinkedHashMap<>();
        for (T key : keys) {
            layers.get(key).m_206193_().forEach(entry -> merged.put(entry.f_206233_(), entry.f_206234_()));
        }
        return new RegistryAccess.Frozen(new java.util.ArrayList<>(merged.values()));
    }
}
