// Stand-in for Forge's RegisterKeyMappingsEvent: the client mod-bus event where key bindings are registered.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** Host use: the registered key mappings. */
    public List<KeyMapping> mappings() {
        return mappings;
    }
}
