/*
 * Client request to move the visible rows of the open StorageBagMenu to a given row offset. The
 * server applies it only when the sender's current menu is a StorageBagMenu that reports itself
 * scrollable, then calls the menu's m_38946_(). In any other case the request is ignored.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ScrollStorageBagPacket {
    private final int rowOffset;

    public ScrollStorageBagPacket(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public static void encode(ScrollStorageBagPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.rowOffset);
    }

    public static ScrollStorageBagPacket decode(FriendlyByteBuf buf) {
        return new ScrollStorageBagPacket(buf.m_130242_());
    }

    public static void handle(ScrollStorageBagPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (player.f_36096_ instanceof StorageBagMenu menu) {
                // 不可滚时不接受滚动包，服务端这里按空操作处理。
                if (!menu.isScrollable()) return;
                // The offset reaches setRowOffset exactly as decoded, with no range check in this
                // class, and m_38946_() follows the change.
                menu.setRowOffset(msg.rowOffset);
                menu.m_38946_();
            }
        });
        ctx.setPacketHandled(true);
    }
}
