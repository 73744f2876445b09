/*
 * Carries a client request to apply one draft action in an open talisman drawing menu. Alongside
 * the action it holds the container id, a session nonce and the draft the client expects. encode
 * will not write, and decode will not return, a message that fails hasValidWireShape, so both
 * sides share one rule. On the server, handle checks that the sender's f_36096_ is the matching
 * TalismanDrawingMenu before passing the request to applyDraftAction.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Directed talisman draft change. Each request carries the session nonce and the exact draft the client
 * expects to replace, which the menu receives together with the action.
 */
public record UpdateTalismanDraftPacket(int containerId, long sessionNonce, int actionId,
                                        TalismanDraft expectedDraft) {
    public static void encode(UpdateTalismanDraftPacket message, FriendlyByteBuf buffer) {
        // On the sending side a bad message throws IllegalArgumentException, while decode throws
        // DecoderException for the same rule.
        if (!hasValidWireShape(message)) {
            throw new IllegalArgumentException("Invalid talisman draft update request");
        }
        buffer.m_130130_(message.containerId);
        buffer.writeLong(message.sessionNonce);
        buffer.m_130130_(message.actionId);
        TalismanDraftCodec.write(buffer, message.expectedDraft);
    }

    public static UpdateTalismanDraftPacket decode(FriendlyByteBuf buffer) {
        // Fields are read in encode's order, and the whole draft is decoded before any bound is
        // checked.
        UpdateTalismanDraftPacket message = new UpdateTalismanDraftPacket(
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.m_130242_(),
                TalismanDraftCodec.read(buffer));
        if (!hasValidWireShape(message)) {
            throw new DecoderException("Invalid talisman draft update bounds");
        }
        return message;
    }

    public static void handle(UpdateTalismanDraftPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A mismatched id, or a menu that is not a TalismanDrawingMenu, drops the request
            // silently.
            if (player == null || player.f_36096_.f_38840_ != message.containerId
                    || !(player.f_36096_ instanceof TalismanDrawingMenu menu)) {
                return;
            }
            // The arguments are passed as action, nonce, draft, which is not the record's field
            // order.
            menu.applyDraftAction(player, message.actionId, message.sessionNonce, message.expectedDraft);
        });
        context.setPacketHandled(true);
    }

    public static boolean hasValidWireShape(UpdateTalismanDraftPacket message) {
        // containerId must be 0 or more, the nonce nonzero, actionId accepted by
        // TalismanDraftActions.isDraftAction, and the draft non-null, so a nonce of 0L is never
        // valid.
        return message != null && message.containerId >= 0 && message.sessionNonce != 0L
                && TalismanDraftActions.isDraftAction(message.actionId)
                && message.expectedDraft != null;
    }
}
