package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.LotusStepsHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server (server-bound only): the Lotus Steps air jump, asked for by the jump key in
 * mid-air. {@link LotusStepsHandler#jump} judges and makes the jump for the sender.
 */
public class LotusJumpPacket {

    public LotusJumpPacket() {}

    public static void encode(LotusJumpPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    public static LotusJumpPacket decode(FriendlyByteBuf buf) {
        return new LotusJumpPacket();
    }

    public static void handle(LotusJumpPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            if (ctx.getSender() != null) LotusStepsHandler.jump(ctx.getSender());
        });
        ctx.setPacketHandled(true);
    }
}
