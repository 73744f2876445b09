// Stand-in for Forge's AddReloadListenerEvent: data packs are (re)loading; mods may add reload listeners.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {

    private final java.util.List<net.minecraft.server.packs.resources.PreparableReloadListener> listeners = new java.util.ArrayList<>();

    /** addListener: a listener that runs with the data-pack reload */
    public void addListener(net.minecraft.server.packs.resources.PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host use: the listeners the handlers added, in order. */
    public java.util.List<net.minecraft.server.packs.resources.PreparableReloadListener> listeners() {
        return listeners;
    }
}
