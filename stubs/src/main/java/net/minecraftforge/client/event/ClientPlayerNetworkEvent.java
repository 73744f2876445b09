// Stand-in for Forge's ClientPlayerNetworkEvent: the client player joins, leaves or is cloned (client side only).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** The client disconnects from a server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }

    /** The client player joins a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
