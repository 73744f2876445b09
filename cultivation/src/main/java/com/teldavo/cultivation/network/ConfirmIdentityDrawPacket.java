package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.IdentityDrawHandler;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server, last message of the identity-draw flow: take the card the server revealed
 * last. Only the server's own card is applied (the client names none), so a forged confirm cannot
 * pick an origin; {@code reconfigure} says the draw was opened with the reconfiguration token.
 */
public record ConfirmIdentityDrawPacket(boolean reconfigure) {
    public static void encode(ConfirmIdentityDrawPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.reconfigure);
    }

    public static ConfirmIdentityDrawPacket decode(FriendlyByteBuf buf) {
        return new ConfirmIdentityDrawPacket(buf.readBoolean());
    }

    public static void handle(ConfirmIdentityDrawPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> IdentityDrawHandler.confirmRevealedCard(ctx.getSender(), msg.reconfigure));
        ctx.setPacketHandled(true);
    }
}
