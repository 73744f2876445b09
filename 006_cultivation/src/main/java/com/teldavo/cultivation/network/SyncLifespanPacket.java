/*
 * Sends one entity's lifespan figures (bone age, chronological age and lifespan cap) from
 * server-side CultivationData to the client. capture reads them from the entity and its data, and
 * encode and decode keep the same field order. handle queues ClientCultivationHooks.applyLifespan
 * with the entity id and UUID, passing apply so the values are written into the client's data
 * through applyLifespanSnapshot.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientCultivationHooks;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record SyncLifespanPacket(int entityId, UUID entityUuid, double boneAge, double chronologicalAge, int lifespanCap) {
    public static SyncLifespanPacket capture(Entity entity, CultivationData data) {
        // The cap is computed by LifespanHelper at capture time and sent as a finished value.
        return new SyncLifespanPacket(entity.m_19879_(), entity.m_20148_(),
                data.getBoneAge(), data.getChronologicalAge(), LifespanHelper.lifespanCap(data));
    }

    public void apply(CultivationData target) {
        target.applyLifespanSnapshot(boneAge, chronologicalAge, lifespanCap);
    }

    public static void encode(SyncLifespanPacket packet, FriendlyByteBuf buffer) {
        // The write order here must match the order of the constructor arguments read in decode.
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.writeDouble(packet.boneAge);
        buffer.writeDouble(packet.chronologicalAge);
        buffer.writeInt(packet.lifespanCap);
    }

    public static SyncLifespanPacket decode(FriendlyByteBuf buffer) {
        return new SyncLifespanPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.readDouble(),
                buffer.readDouble(), buffer.readInt());
    }

    public static void handle(SyncLifespanPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> ClientCultivationHooks.applyLifespan(packet.entityId(), packet.entityUuid(), packet::apply));
        ctx.setPacketHandled(true);
    }
}
