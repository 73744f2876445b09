/*
 * Carries a trading stall action from the client to the server. handle runs menu.action only when
 * three things hold: the sender's open f_36096_ is a TradingStallMenu, its f_38840_ equals the
 * packet's menu value, and its identity equals the packet's UUID. A packet aimed at a stall menu
 * that has since closed or been replaced therefore does nothing.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.trading.TradingStallMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-initiated stall action, applied only to the matching open stall menu. */
public record StallActionPacket(int menu, UUID identity, int action,
                                int index, String number) {
    public static void encode(StallActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.menu); buf.m_130077_(msg.identity);
        // action goes out through writeByte and comes back through readUnsignedByte. Only values
        // from 0 to 255 survive the round trip; larger values lose their high bits.
        buf.writeByte(msg.action); buf.m_130130_(msg.index);
        // number uses the bound 9 on both encode and decode.
        buf.m_130072_(msg.number, 9);
    }
    public static StallActionPacket decode(FriendlyByteBuf buf) {
        return new StallActionPacket(buf.m_130242_(), buf.m_130259_(), buf.readUnsignedByte(),
                buf.m_130242_(), buf.m_130136_(9));
    }
    public static void handle(StallActionPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null && player.f_36096_ instanceof TradingStallMenu menu
                    && menu.f_38840_ == msg.menu && menu.identity.equals(msg.identity)) {
                menu.action(player, msg.action, msg.index, msg.number);
            }
        });
        ctx.setPacketHandled(true);
    }
}
