// Stand-in for Minecraft's ServerboundContainerButtonClickPacket: a click on a button of an open container screen.
package net.minecraft.network.protocol.game;

public class ServerboundContainerButtonClickPacket {
    private final int containerId;
    private final int buttonId;

    public ServerboundContainerButtonClickPacket(int containerId, int buttonId) {
        this.containerId = containerId;
        this.buttonId = buttonId;
    }

    /** getContainerId */
    public int m_133934_() {
        return containerId;
    }

    /** getButtonId */
    public int m_133937_() {
        return buttonId;
    }
}
