package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.ClientCultivationHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a cultivating player drew in qi of one element at a point; the client shows
 * the element's absorb particles there ({@link ClientCultivationHooks#onQiAbsorbed}, which also
 * wraps an out-of-range element ordinal).
 */
public record QiAbsorbedPacket(double x, double y, double z, int elementOrdinal) {

    public static void encode(QiAbsorbedPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.m_130130_(msg.elementOrdinal);
    }

    public static QiAbsorbedPacket decode(FriendlyByteBuf buf) {
        return new QiAbsorbedPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    public static void handle(QiAbsorbedPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientCultivationHooks.onQiAbsorbed(msg.x, msg.y, msg.z, msg.elementOrdinal)));
        ctx.setPacketHandled(true);
    }
}
