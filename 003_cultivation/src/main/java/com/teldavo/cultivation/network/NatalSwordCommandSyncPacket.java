/*
 * Server-to-client natal sword command state: five flags and two ints, passed to
 * NatalSwordCommandClient.accept on the client's main thread. inactive() builds the form with
 * every flag off and both counts zero. encode and decode handle the components in one fixed order
 * with no tags, so adding or reordering record components means changing both methods together.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.NatalSwordCommandClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server→client natal sword command state.
 */
public record NatalSwordCommandSyncPacket(boolean active, boolean dashing,
        boolean locked, boolean guard, boolean riposteArmed,
        int upkeepPerSecond, int blades) {
    /**
     * Every flag false and both counts zero, the value that reports everything as switched off.
     */
    public static NatalSwordCommandSyncPacket inactive() {
        return new NatalSwordCommandSyncPacket(false, false, false, false, false, 0, 0);
    }

    public static void encode(NatalSwordCommandSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.writeBoolean(packet.dashing);
        buffer.writeBoolean(packet.locked);
        buffer.writeBoolean(packet.guard);
        buffer.writeBoolean(packet.riposteArmed);
        buffer.m_130130_(packet.upkeepPerSecond);
        buffer.m_130130_(packet.blades);
    }

    public static NatalSwordCommandSyncPacket decode(FriendlyByteBuf buffer) {
        return new NatalSwordCommandSyncPacket(buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(NatalSwordCommandSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Wrapping the call in DistExecutor keeps NatalSwordCommandClient from being reached
        // through this path on a dedicated server. The queued work runs on the main thread rather
        // than the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NatalSwordCommandClient.accept(packet)));
        context.setPacketHandled(true);
    }
}
