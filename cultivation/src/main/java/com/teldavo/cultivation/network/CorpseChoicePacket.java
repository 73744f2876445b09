package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.reroll.CorpseChoiceSession;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the answer to the corpse-reroll choice (the kind of the chosen row, or -1 to
 * cancel). The nonce ties it to the session the server opened;
 * {@link CorpseChoiceSession#answer} rejects unknown nonces, other players' nonces and replays.
 */
public record CorpseChoicePacket(UUID nonce, int choice) {

    public static void encode(CorpseChoicePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.nonce);
        buf.m_130130_(msg.choice);
    }

    public static CorpseChoicePacket decode(FriendlyByteBuf buf) {
        return new CorpseChoicePacket(buf.m_130259_(), buf.m_130242_());
    }

    public static void handle(CorpseChoicePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) CorpseChoiceSession.answer(player, msg.nonce, msg.choice);
        });
        ctx.setPacketHandled(true);
    }
}
