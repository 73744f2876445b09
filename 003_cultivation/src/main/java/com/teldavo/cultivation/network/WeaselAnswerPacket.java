/*
 * Carries a player's chosen action for a weasel prompt, identified by a nonce, from client to
 * server, where it is applied on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WeaselAnswerPacket(UUID nonce, int action) {
    public static void encode(WeaselAnswerPacket p, FriendlyByteBuf b) { b.m_130077_(p.nonce); b.m_130130_(p.action); }
    public static WeaselAnswerPacket decode(FriendlyByteBuf b) { return new WeaselAnswerPacket(b.m_130259_(), b.m_130242_()); }
    /**
     * WeaselGratitude.answerRescue gets the first try. Only when it returns false does
     * WeaselPetition.answer see the nonce, so a petition never receives an answer that the rescue
     * path accepted.
     */
    public static void handle(WeaselAnswerPacket p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context ctx = supplier.get(); ctx.enqueueWork(() -> { ServerPlayer player = ctx.getSender(); if (player == null) return; if (!WeaselGratitude.answerRescue(player, p.nonce, p.action)) WeaselPetition.answer(player, p.nonce, p.action); }); ctx.setPacketHandled(true); }
}
