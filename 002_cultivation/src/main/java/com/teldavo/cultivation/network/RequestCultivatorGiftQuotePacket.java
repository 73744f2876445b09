/*
 * Client request for a gift quote on one item in the cultivator trade menu. It names the container
 * id, entity id, NPC UUID, inventory index, an expected fingerprint and a nonce. On the server it
 * checks that the sender still has the matching WanderingCultivatorMenu open for that same NPC and
 * that the menu accepts the nonce. It then asks CultivatorInteractionService.quoteGift for a
 * result and records it on the menu only when it succeeded. Finally it replies to the sender with
 * a SyncCultivatorGiftQuotePacket echoing the request fields. A request that fails any check is
 * dropped with no reply.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class RequestCultivatorGiftQuotePacket {
    private final int containerId;
    private final int entityId;
    private final UUID npcUuid;
    private final int inventoryIndex;
    private final long expectedFingerprint;
    private final long nonce;

    public RequestCultivatorGiftQuotePacket(int containerId, int entityId, UUID npcUuid,
            int inventoryIndex, long expectedFingerprint, long nonce) {
        this.containerId = containerId;
        this.entityId = entityId;
        this.npcUuid = npcUuid;
        this.inventoryIndex = inventoryIndex;
        this.expectedFingerprint = expectedFingerprint;
        this.nonce = nonce;
    }

    public static void encode(RequestCultivatorGiftQuotePacket message, FriendlyByteBuf buf) {
        buf.m_130130_(message.containerId);
        buf.m_130130_(message.entityId);
        buf.m_130077_(message.npcUuid);
        buf.m_130130_(message.inventoryIndex);
        buf.writeLong(message.expectedFingerprint);
        // The nonce is written with m_130103_ and must be read back with the matching m_130258_,
        // while the fingerprint is a fixed-width long. The field order here must match decode.
        buf.m_130103_(message.nonce);
    }

    public static RequestCultivatorGiftQuotePacket decode(FriendlyByteBuf buf) {
        return new RequestCultivatorGiftQuotePacket(buf.m_130242_(), buf.m_130242_(),
                buf.m_130259_(), buf.m_130242_(), buf.readLong(), buf.m_130258_());
    }

    public static void handle(RequestCultivatorGiftQuotePacket message,
            Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The sender is taken from the context, and every check runs on the main thread inside
        // handleOnServer.
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(RequestCultivatorGiftQuotePacket message, ServerPlayer player) {
        // The open menu must match both containerId and entityId, so a request for a menu closed
        // or replaced since it was sent is ignored.
        if (player == null
                || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)
                || menu.f_38840_ != message.containerId
                || menu.getEntityId() != message.entityId) {
            return;
        }
        // The entity is looked up by id in the player's current level. It must carry the sent UUID
        // and be the same object the menu holds. The nonce is checked last, so it is offered to
        // the menu only after every other check has passed.
        Entity entity = player.m_284548_().m_6815_(message.entityId);
        if (!(entity instanceof WanderingCultivatorEntity npc)
                || !npc.m_20148_().equals(message.npcUuid)
                || menu.getCultivator() != npc
                || !menu.acceptGiftQuoteNonce(message.nonce)) {
            return;
        }
        CultivatorInteractionService.GiftQuoteResult quote = CultivatorInteractionService.quoteGift(
                player, menu, npc, message.inventoryIndex, message.expectedFingerprint);
        // Any earlier issued quote is cleared before the new result is handled, so a failed quote
        // leaves the menu with none issued.
        menu.clearIssuedGiftQuote();
        if (quote.succeeded()) {
            menu.issueGiftQuote(message.inventoryIndex, message.expectedFingerprint,
                    message.nonce, quote);
        }
        // The reply is sent whatever the outcome and carries quote.status() together with the
        // gain, multiplier, window and expiry fields.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorGiftQuotePacket(message.containerId, message.npcUuid,
                        message.inventoryIndex, message.expectedFingerprint, message.nonce,
                        quote.status(), quote.gain(), quote.multiplierPercent(), quote.windowOrdinal(),
                        quote.validUntilGameTime()));
    }
}
