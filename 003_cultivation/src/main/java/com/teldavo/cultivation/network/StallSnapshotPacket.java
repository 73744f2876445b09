/*
 * Sends a trading stall's state from server to client as a CompoundTag, together with the menu
 * number and UUID that identify the stall screen it belongs to. On arrival the packet is queued
 * and handed to TradingStallScreen.accept, but only on the client dist.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.TradingStallScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Client-bound stall state plus the menu id it applies to. */
public record StallSnapshotPacket(int menu, UUID identity, CompoundTag state) {
    public static void encode(StallSnapshotPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.menu); buf.m_130077_(msg.identity); buf.m_130079_(msg.state);
    }
    public static StallSnapshotPacket decode(FriendlyByteBuf buf) {
        return new StallSnapshotPacket(buf.m_130242_(), buf.m_130259_(), buf.m_130260_());
    }
    public static void handle(StallSnapshotPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // DistExecutor keeps the client screen class from being reached on a dedicated server. The
        // nested lambdas are the form unsafeRunWhenOn expects.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TradingStallScreen.accept(msg)));
        ctx.setPacketHandled(true);
    }
}
