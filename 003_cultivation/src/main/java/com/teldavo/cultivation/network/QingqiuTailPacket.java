/*
 * Sends clients an owner's tail count and mask, keyed by the owner's UUID, and hands them to
 * QingqiuTailClient.accept.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.QingqiuTailClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record QingqiuTailPacket(UUID owner, int tails, int mask) {
    public static void encode(QingqiuTailPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.owner);
        // The count is sent as one byte and the mask as two, so only their low 8 and 16 bits
        // survive; decode reads them unsigned, as 0..255 and 0..65535.
        buffer.writeByte(message.tails);
        buffer.writeShort(message.mask);
    }

    public static QingqiuTailPacket decode(FriendlyByteBuf buffer) {
        return new QingqiuTailPacket(buffer.m_130259_(), buffer.readUnsignedByte(),
                buffer.readUnsignedShort());
    }

    public static void handle(QingqiuTailPacket message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // Ignored unless the direction is PLAY_TO_CLIENT, though it is still marked handled below.
        if (ctx.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> QingqiuTailClient.accept(message.owner, message.tails,
                            message.mask)));
        }
        ctx.setPacketHandled(true);
    }
}
