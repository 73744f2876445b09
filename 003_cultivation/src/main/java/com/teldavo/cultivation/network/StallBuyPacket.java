/*
 * Asks the server to buy from the trading stall at a block position. handle passes the sender and
 * the position to StallEvents.purchase in the queued work, and skips packets that have no sender.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.trading.StallEvents;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Request to purchase from the stall at a position. */
public record StallBuyPacket(BlockPos pos) {
    public static void encode(StallBuyPacket msg, FriendlyByteBuf buf) { buf.m_130064_(msg.pos); }
    /**
     * Reads back the single position that encode writes.
     */
    public static StallBuyPacket decode(FriendlyByteBuf buf) { return new StallBuyPacket(buf.m_130135_()); }
    public static void handle(StallBuyPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> { if (ctx.getSender() != null) StallEvents.purchase(ctx.getSender(), msg.pos); });
        ctx.setPacketHandled(true);
    }
}
