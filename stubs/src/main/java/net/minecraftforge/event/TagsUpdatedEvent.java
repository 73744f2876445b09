// Stand-in for Forge's TagsUpdatedEvent: tags were bound anew, on the server after its data packs (re)loaded.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
}
