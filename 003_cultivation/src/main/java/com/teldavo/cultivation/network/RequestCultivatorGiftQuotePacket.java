/*
 * Asks the server to price a gift for the wandering cultivator whose trade menu the player has
 * open. The handler runs on the server thread. It checks that the open menu, the entity id and the
 * NPC UUID all agree and that the menu accepts the nonce. It then asks
 * CultivatorInteractionService for a quote, replaces any previously issued quote and replies with
 * SyncCultivatorGiftQuotePacket, echoing the request fields together with the result.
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
    /**
     * Passed to quoteGift and stored with any issued quote, so a quote is tied to the item state
     * the client expected.
     */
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

    /**
     * The fingerprint is written with writeLong and the nonce with a different long writer, so
     * decode must mirror both methods in this exact order.
     */
    public static void encode(RequestCultivatorGiftQuotePacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.npcUuid);
        buffer.m_130130_(message.inventoryIndex);
        buffer.writeLong(message.expectedFingerprint);
        buffer.m_130103_(message.nonce);
    }

    public static RequestCultivatorGiftQuotePacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, which keeps the reads in the same order as
        // encode.
        return new RequestCultivatorGiftQuotePacket(buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130259_(), buffer.m_130242_(), buffer.readLong(), buffer.m_130258_());
    }

    public static void handle(RequestCultivatorGiftQuotePacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(RequestCultivatorGiftQuotePacket message, ServerPlayer player) {
        // Drops the packet unless the player's open menu is a WanderingCultivatorMenu with the
        // same container and entity ids, so a packet sent for a screen that has since closed is
        // ignored.
        if (player == null || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)
                || menu.f_38840_ != message.containerId || menu.getEntityId() != message.entityId) return;
        Entity entity = player.m_284548_().m_6815_(message.entityId);
        WanderingCultivatorEntity npc = menu.getTradingNpc();
        // Requires the entity found by id to be the menu's cultivator and the trading NPC's UUID
        // to match the request before any quote is made.
        if (npc == null || entity == null || menu.getCultivator() == null
                || menu.getCultivator().asEntity() != entity
                || !npc.m_20148_().equals(message.npcUuid)
                || menu.getTradingNpc() != npc) return;
        // nonce 未被菜单接受时不报价。
        if (!menu.acceptGiftQuoteNonce(message.nonce)) return;

        // The quote is computed before the old one is cleared, so the result is available when the
        // new quote is issued.
        CultivatorInteractionService.GiftQuoteResult result = CultivatorInteractionService
                .quoteGift(player, menu, npc, message.inventoryIndex, message.expectedFingerprint);
        // 先清除旧报价，报价成功时再签发新报价。
        menu.clearIssuedGiftQuote();
        // Only a successful result is issued on the menu; on failure the menu is left with no
        // quote.
        if (result.succeeded()) {
            menu.issueGiftQuote(message.inventoryIndex, message.expectedFingerprint, message.nonce, result);
        }
        // The reply is sent whether or not the quote succeeded, so the client also receives the
        // failure status.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorGiftQuotePacket(message.containerId, message.npcUuid, message.inventoryIndex,
                        message.expectedFingerprint, message.nonce,
                        result.status(), result.gain(), result.multiplierPercent(), result.windowOrdinal(), result.validUntilGameTime()));
    }
}
