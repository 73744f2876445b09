// Stand-in for Forge's NetworkRegistry: creates the named message channels.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds each created channel under its name in creation order; a reused name throws, and
 * channels() returns a copy.
 */
public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                              Predicate<String> clientAcceptedVersions,
                                                              Predicate<String> serverAcceptedVersions) {
        if (CHANNELS.containsKey(name)) {
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        }
        SimpleChannel channel = new SimpleChannel(name, version, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    public static synchronized Map<ResourceLocation, SimpleChannel> channels() {
        return new LinkedHashMap<>(CHANNELS);
    }
}
