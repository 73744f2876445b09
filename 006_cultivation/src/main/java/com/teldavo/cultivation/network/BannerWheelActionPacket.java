/*
 * Carries a wheel action from client to server: a nonce, an action code, a slot and an optional
 * soul UUID. On the server, the queued work passes the sending player and the packet to
 * BannerWheel.action.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.tianku.BannerWheel;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BannerWheelActionPacket(UUID nonce, int action, int slot, UUID soul) {
    public static void encode(BannerWheelActionPacket packet, FriendlyByteBuf buf) {
        // The soul UUID is preceded by a presence flag and is omitted when null.
        buf.m_130077_(packet.nonce); buf.m_130130_(packet.action); buf.m_130130_(packet.slot); buf.writeBoolean(packet.soul != null);
        if (packet.soul != null) buf.m_130077_(packet.soul);
    }
    public static BannerWheelActionPacket decode(FriendlyByteBuf buf) {
        // These three reads are separate statements so they happen before the presence flag,
        // matching the write order.
        UUID nonce = buf.m_130259_(); int action = buf.m_130242_(); int slot = buf.m_130242_();
        return new BannerWheelActionPacket(nonce, action, slot, buf.readBoolean() ? buf.m_130259_() : null);
    }
    public static void handle(BannerWheelActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        // The action is skipped when the context has no sending player.
        NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { if (context.getSender() != null) BannerWheel.action(context.getSender(), packet); });
        context.setPacketHandled(true);
    }
}
