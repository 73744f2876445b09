// Stand-in for Forge's CapabilityManager: one Capability per type name, shared by all who ask.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return (Capability<T>) CAPABILITIES.computeIfAbsent(token.getType(), Capability::new);
    }

    /** Marks the capability of this type registered (RegisterCapabilitiesEvent.register). */
    static void register(Class<?> type) {
        ((Capability<?>) CAPABILITIES.computeIfAbsent(type.getName(), Capability::new)).markRegistered();
    }
}
