/*
 * Client request to move a scrollable storage bag menu's view to a given row offset. handle
 * applies it only to a StorageBagMenu that the sending player has open on the server. Any other
 * open menu makes the request a no-op.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/** 客户端翻页请求。行偏移只作用于服务端当前打开的储物袋菜单。 */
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
            AbstractContainerMenu openMenu = player.f_36096_;
            if (openMenu instanceof StorageBagMenu menu) {
                // 不可滚动的储物袋直接忽略请求
                if (!menu.isScrollable()) return;
                // The offset is not range checked here; the raw value goes straight to
                // setRowOffset, and then m_38946_ is called on the same menu.
                menu.setRowOffset(msg.rowOffset);
                menu.m_38946_();
            }
        });
        ctx.setPacketHandled(true);
    }
}
