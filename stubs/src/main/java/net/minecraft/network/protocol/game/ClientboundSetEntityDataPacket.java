// Stand-in for Minecraft's ClientboundSetEntityDataPacket: changed synced fields of one entity.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

public class ClientboundSetEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final List<SynchedEntityData.DataValue<?>> packedItems;

    public ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) {
        this.id = id;
        this.packedItems = packedItems;
    }

    /** write: the entity id and the number of fields (the stand-in's values have no wire format) */
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(id);
        buffer.m_130130_(packedItems.size());
    }

    /** read: the entity id and field count (the stand-in's values have no wire format, so no fields come back) */
    public ClientboundSetEntityDataPacket(FriendlyByteBuf buffer) {
        this.id = buffer.m_130242_();
        buffer.m_130242_();
        this.packedItems = new java.util.ArrayList<>();
    }

    /** packedItems */
    public List<SynchedEntityData.DataValue<?>> f_133144_() {
        return packedItems;
    }
}
