package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.reroll.SpiritRootWashSession;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the answer to the spirit-root wash (an element ordinal to wash, or -1 to keep
 * the pill). The nonce ties it to the session the server opened;
 * {@link SpiritRootWashSession#answer} rejects unknown nonces, other players' nonces and replays.
 */
public record SpiritRootWashPacket(UUID nonce, int element) {

    public static void encode(SpiritRootWashPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.nonce);
        buf.m_130130_(msg.element);
    }

    public static SpiritRootWashPacket decode(FriendlyByteBuf buf) {
        return new SpiritRootWashPacket(buf.m_130259_(), buf.m_130242_());
    }

    public static void handle(SpiritRootWashPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) SpiritRootWashSession.answer(player, msg.nonce, msg.element);
        });
        ctx.setPacketHandled(true);
    }
}
