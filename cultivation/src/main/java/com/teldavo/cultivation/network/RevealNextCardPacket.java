package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.IdentityDrawHandler;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server, second message of the identity-draw flow: turn over the next card. The server
 * draws an origin, spirit root and physique for the player's race, remembers it as the card on
 * the table and shows it with an OriginRandomizedPacket.
 */
public class RevealNextCardPacket {
    public RevealNextCardPacket() {}

    public static void encode(RevealNextCardPacket msg, FriendlyByteBuf buf) {
        // no fields
    }

    public static RevealNextCardPacket decode(FriendlyByteBuf buf) {
        return new RevealNextCardPacket();
    }

    public static void handle(RevealNextCardPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> IdentityDrawHandler.revealNextCard(ctx.getSender()));
        ctx.setPacketHandled(true);
    }
}
