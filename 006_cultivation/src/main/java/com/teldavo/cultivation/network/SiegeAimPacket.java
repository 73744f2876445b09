/*
 * Server-to-client siege aim update, keyed by an anchor position and an identity UUID. It either
 * carries an aimed point with an entity flag or carries no point at all. The client handler passes
 * it to SiegeClient.acceptAim.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.siege.SiegeClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SiegeAimPacket(BlockPos anchor, UUID identity, Vec3 point, boolean entity) {
    public static void encode(SiegeAimPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.anchor);
        buffer.m_130077_(packet.identity);
        // A presence flag comes first. When point is null, only the anchor, identity and this
        // false flag go out, and entity is not sent.
        buffer.writeBoolean(packet.point != null);
        if (packet.point != null) {
            buffer.writeDouble(packet.point.f_82479_);
            buffer.writeDouble(packet.point.f_82480_);
            buffer.writeDouble(packet.point.f_82481_);
            buffer.writeBoolean(packet.entity);
        }
    }

    public static SiegeAimPacket decode(FriendlyByteBuf buffer) {
        BlockPos anchor = buffer.m_130135_();
        UUID identity = buffer.m_130259_();
        // The three readDouble calls are evaluated left to right, keeping x, y, z order. A packet
        // without a point always decodes with entity false, whatever the sender held.
        return buffer.readBoolean()
                ? new SiegeAimPacket(anchor, identity,
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readBoolean())
                : new SiegeAimPacket(anchor, identity, null, false);
    }

    public static void handle(SiegeAimPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> SiegeClient.acceptAim(packet)));
        context.setPacketHandled(true);
    }
}
