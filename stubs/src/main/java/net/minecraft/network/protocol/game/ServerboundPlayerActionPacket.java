// Stand-in for Minecraft's ServerboundPlayerActionPacket: a player's dig/drop/swap action sent to the server.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    /** The kinds of action the client can ask for. */
    public enum Action {
        SWAP_ITEM_WITH_OFFHAND, DROP_ITEM, DROP_ALL_ITEMS
    }

    private final Action action;

    public ServerboundPlayerActionPacket(Action action) {
        this.action = action;
    }

    /** getAction */
    public Action m_134285_() {
        return action;
    }
}
