package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.NascentSoulBodyPacket;

/**
 * Client view of nascent soul projections: while a player's soul is out of the body, the
 * player's default model is not drawn (the left-behind body is shown instead). The state comes
 * from the server through {@link NascentSoulBodyPacket}, keyed by entity id.
 */
public final class NascentSoulBodyVisualHandler {
    private NascentSoulBodyVisualHandler() {
    }

    /** Whether the default player model of this entity is replaced by the projection's body. */
    public static boolean suppressesDefaultPlayer(int entityId) {
        return NascentSoulBodyPacket.isActive(entityId);
    }
}
