// Stand-in for Forge's RegisterClientReloadListenersEvent: mods add listeners run on each client resource reload.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host use: the registered reload listeners. */
    public List<PreparableReloadListener> listeners() {
        return listeners;
    }
}
