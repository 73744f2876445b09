/*
 * Carries a player's cultivation data from server to client as one CompoundTag: the
 * CultivationData constructor takes the data's client-form NBT, encode and decode move that tag
 * through the buffer, and handle passes it to ClientCultivationHooks.applySync. Copies that arrive
 * in any other direction are marked handled but change nothing.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientCultivationHooks;
import com.teldavo.cultivation.cultivation.CultivationData;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the player's whole cultivation data (its client form), which replaces the
 * local player's capability state. Message id 0 on ModNetwork.CHANNEL.
 */
public final class SyncCultivationDataPacket {
    private final CompoundTag data;

    public SyncCultivationDataPacket(CultivationData source) {
        this(source.serializeNBTForClient());
    }

    public SyncCultivationDataPacket(CompoundTag data) {
        // A null tag becomes an empty one, so the data field is never null.
        this.data = data == null ? new CompoundTag() : data;
    }

    /** The payload the client loads. */
    public CompoundTag getData() {
        return data;
    }

    public static void encode(SyncCultivationDataPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.data);
    }

    public static SyncCultivationDataPacket decode(FriendlyByteBuf buffer) {
        return new SyncCultivationDataPacket(buffer.m_130260_());
    }

    public static void handle(SyncCultivationDataPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        if (ctx.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // The apply is queued onto the main thread rather than run on the network thread.
            ctx.enqueueWork(() -> ClientCultivationHooks.applySync(packet.data));
        }
        ctx.setPacketHandled(true);
    }
}
