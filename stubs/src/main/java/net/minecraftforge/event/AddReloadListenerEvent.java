// Stand-in for Forge's AddReloadListenerEvent: data packs are (re)loading; mods may add reload listeners.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
}
