/*
 * Carries the server's answer to a bag passage query back to the client. The handler passes the
 * dimension, core position, request id and verdict to BagPassageClient.accept on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BagPassageClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public record BagPassageReplyPacket(ResourceLocation dimension, BlockPos core,
                                    long requestId, boolean allowed) {
    public static void encode(BagPassageReplyPacket message, FriendlyByteBuf buf) {
        // The field order here, dimension, core, request id and then the flag, must match decode,
        // which relies on left-to-right argument evaluation.
        buf.m_130085_(message.dimension);
        buf.m_130064_(message.core);
        buf.writeLong(message.requestId);
        buf.writeBoolean(message.allowed);
    }

    public static BagPassageReplyPacket decode(FriendlyByteBuf buf) {
        return new BagPassageReplyPacket(buf.m_130281_(), buf.m_130135_(),
                buf.readLong(), buf.readBoolean());
    }

    public static void handle(BagPassageReplyPacket message,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> BagPassageClient.accept(
                message.dimension, message.core, message.requestId, message.allowed));
        context.setPacketHandled(true);
    }
}
