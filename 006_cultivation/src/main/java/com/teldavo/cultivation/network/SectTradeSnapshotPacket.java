/*
 * Carries a trade snapshot from the server to the client and hands it, with the echoed request id,
 * to SectTradeScreen. decode swaps a null tag for an empty one. The handler makes the screen call
 * only on the client dist, so a dedicated server never loads the screen class.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.SectTradeScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SectTradeSnapshotPacket(UUID request, CompoundTag snapshot) {
    public static void encode(SectTradeSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        buffer.m_130079_(packet.snapshot);
    }

    public static SectTradeSnapshotPacket decode(FriendlyByteBuf buffer) {
        UUID request = buffer.m_130259_();
        CompoundTag snapshot = buffer.m_130260_();
        return new SectTradeSnapshotPacket(request, snapshot == null ? new CompoundTag() : snapshot);
    }

    public static void handle(SectTradeSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SectTradeScreen.receive(packet.request, packet.snapshot)));
        context.setPacketHandled(true);
    }
}
