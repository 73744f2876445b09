// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: the new contents of one slot of an open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item.m_41777_();
    }

    /** getSlot */
    public int m_131975_() {
        return slot;
    }

    /** getItem */
    public ItemStack m_131976_() {
        return item;
    }
}
