/*
 * Client intent to scroll the open storage network menu to a row offset, tagged with the container
 * id it was meant for. Both ends refuse negative values: encode throws IllegalArgumentException
 * and decode throws DecoderException. The server does not scroll at once. When the sender's open
 * menu still has that id, is a StorageNetworkMenu and passes m_6875_, it queues the intent on the
 * menu with the current game time.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ScrollStorageNetworkPacket {
    private final int containerId;
    private final int rowOffset;

    public ScrollStorageNetworkPacket(int containerId, int rowOffset) {
        this.containerId = containerId;
        this.rowOffset = rowOffset;
    }

    public int containerId() {
        return this.containerId;
    }

    public int rowOffset() {
        return this.rowOffset;
    }

    public static void encode(ScrollStorageNetworkPacket msg, FriendlyByteBuf buf) {
        // Checking before writing keeps a negative id or offset from ever being sent, since decode
        // would reject it on the other side.
        if (msg.containerId < 0 || msg.rowOffset < 0) {
            throw new IllegalArgumentException("Invalid storage-network scroll intent");
        }
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.rowOffset);
    }

    public static ScrollStorageNetworkPacket decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        int rowOffset = buf.m_130242_();
        if (containerId < 0 || rowOffset < 0) {
            throw new DecoderException("Invalid storage-network scroll bounds");
        }
        return new ScrollStorageNetworkPacket(containerId, rowOffset);
    }

    public static void handle(ScrollStorageNetworkPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A stale packet whose container id no longer matches the open menu is dropped, as is
            // one for a menu that fails m_6875_ for this player.
            if (player == null || player.f_36096_.f_38840_ != msg.containerId
                    || !(player.f_36096_ instanceof StorageNetworkMenu menu)
                    || !menu.m_6875_(player)) return;
            // The current game time from the player's level goes in with the intent, so the menu
            // itself decides when the queued scroll takes effect.
            menu.queueScrollIntent(msg.rowOffset, player.m_9236_().m_46467_());
        });
        ctx.setPacketHandled(true);
    }
}
