/*
 * Carries a storage action from client to server: a nonce, a revision, an action code, an optional
 * soul UUID, a slot, a search query, a filter and an offset. On the server, the queued work passes
 * the sending player and the whole packet to BannerStorage.action.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.tianku.BannerStorage;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BannerStorageActionPacket(UUID nonce, long revision, int action, UUID soul, int slot, String query, int filter, int offset) {
    public static void encode(BannerStorageActionPacket packet, FriendlyByteBuf buf) {
        // soul is optional. A presence flag goes first, and decode reads the UUID only when that
        // flag is true, otherwise leaving soul null.
        buf.m_130077_(packet.nonce); buf.writeLong(packet.revision); buf.m_130130_(packet.action); buf.writeBoolean(packet.soul != null);
        if (packet.soul != null) buf.m_130077_(packet.soul);
        // The query uses the same limit of 64 on both sides, so the two values must change
        // together.
        buf.m_130130_(packet.slot); buf.m_130072_(packet.query, 64); buf.m_130130_(packet.filter); buf.m_130130_(packet.offset);
    }
    public static BannerStorageActionPacket decode(FriendlyByteBuf buf) {
        UUID nonce = buf.m_130259_(); long revision = buf.readLong(); int action = buf.m_130242_();
        UUID soul = buf.readBoolean() ? buf.m_130259_() : null;
        return new BannerStorageActionPacket(nonce, revision, action, soul, buf.m_130242_(), buf.m_130136_(64), buf.m_130242_(), buf.m_130242_());
    }
    public static void handle(BannerStorageActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        // The action is skipped when the context has no sending player.
        NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> { if (context.getSender() != null) BannerStorage.action(context.getSender(), packet); });
        context.setPacketHandled(true);
    }
}
