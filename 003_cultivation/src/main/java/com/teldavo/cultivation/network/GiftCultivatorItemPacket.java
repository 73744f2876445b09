/*
 * Handles a client request to gift items from an inventory slot to a wandering cultivator NPC,
 * possibly as a batch. The server first checks that the player's open menu, container id, entity
 * id and NPC UUID all agree, then requires the menu to accept the request nonce. It then commits
 * the first gift only against a quote the menu issued earlier that still matches a fresh quote,
 * and continues the batch for the remaining count. On success the menu revision is bumped and full
 * state synced; failures map to chat keys through showFailure.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class GiftCultivatorItemPacket {
    /**
     * Upper bound for one request; both the constructor and commitGiftBatchUsingIssuedQuote clamp
     * counts into 1 to 64.
     */
    public static final int MAX_REQUESTED_COUNT = 64;

    private final int containerId;
    private final int entityId;
    private final UUID npcUuid;
    private final int inventoryIndex;
    private final long expectedFingerprint;
    private final long quoteNonce;
    private final long nonce;
    private final int requestedCount;

    public GiftCultivatorItemPacket(int containerId, int entityId, UUID npcUuid, int inventoryIndex,
                                    long expectedFingerprint, long quoteNonce, long nonce, int requestedCount) {
        this.containerId = containerId;
        this.entityId = entityId;
        this.npcUuid = npcUuid;
        this.inventoryIndex = inventoryIndex;
        this.expectedFingerprint = expectedFingerprint;
        this.quoteNonce = quoteNonce;
        this.nonce = nonce;
        // Clamped here so decoded wire values are bounded too: 0 becomes 1 and 200 becomes 64.
        this.requestedCount = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
    }

    /**
     * Write order must mirror decode: container id, entity id, UUID, inventory index, fingerprint
     * as a plain long, the two nonces, then the count.
     */
    public static void encode(GiftCultivatorItemPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.npcUuid);
        buffer.m_130130_(message.inventoryIndex);
        buffer.writeLong(message.expectedFingerprint);
        buffer.m_130103_(message.quoteNonce);
        buffer.m_130103_(message.nonce);
        buffer.m_130130_(message.requestedCount);
    }

    public static GiftCultivatorItemPacket decode(FriendlyByteBuf buffer) {
        return new GiftCultivatorItemPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130259_(),
                buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(), buffer.m_130258_(),
                buffer.m_130242_());
    }

    public static void handle(GiftCultivatorItemPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(GiftCultivatorItemPacket message, ServerPlayer player) {
        if (player == null || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)) return;
        // A packet built for a different or reopened menu is dropped silently when its container
        // id or entity id disagrees with the open one.
        if (menu.f_38840_ != message.containerId || menu.getEntityId() != message.entityId) return;

        Entity entity = player.m_284548_().m_6815_(message.entityId);
        WanderingCultivatorEntity npc = menu.getTradingNpc();
        // The entity found by id in the player's level must be the menu's cultivator entity, and
        // the trading NPC must carry the sent UUID; any mismatch returns with no message.
        if (npc == null || entity == null || menu.getCultivator() == null
                || menu.getCultivator().asEntity() != entity
                || !npc.m_20148_().equals(message.npcUuid)
                || menu.getTradingNpc() != npc) {
            return;
        }
        // A nonce the menu does not accept is reported as stale before any quote or inventory is
        // touched.
        if (!menu.acceptGiftNonce(message.nonce)) {
            show(player, "message.teldavo_cultivation.cultivator.gift_stale");
            return;
        }

        CultivatorInteractionService.GiftBatchResult result = commitGiftBatchUsingIssuedQuote(player, menu, npc,
                message.inventoryIndex, message.expectedFingerprint, message.quoteNonce, message.requestedCount);
        // A partial batch still counts as success; only zero gifts shows a failure, and the
        // success text is picked as batch or single by count.
        if (result.giftedCount() > 0) {
            menu.bumpOfferRevision();
            menu.m_38946_();
            ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_,
                    SoundSource.PLAYERS, 0.7f, 1.25f);
            player.m_5661_(result.giftedCount() > 1
                            ? Component.m_237110_("message.teldavo_cultivation.cultivator.gift_done_batch",
                            npc.getCultivatorName(), result.giftedCount(), result.totalGain())
                            : Component.m_237110_("message.teldavo_cultivation.cultivator.gift_done",
                            npc.getCultivatorName(), result.totalGain()),
                    true);
        } else {
            showFailure(player, result.status());
        }
    }

    public static CultivatorInteractionService.GiftResult commitGiftUsingIssuedQuote(
            ServerPlayer player, WanderingCultivatorMenu menu, WanderingCultivatorEntity npc,
            int inventoryIndex, long expectedFingerprint, long quoteNonce) {
        // The issued quote is looked up by slot, fingerprint, quote nonce and current game time;
        // null means no usable quote and yields STALE.
        WanderingCultivatorMenu.IssuedGiftQuote issued = menu.consumeIssuedGiftQuote(inventoryIndex,
                expectedFingerprint, quoteNonce, player.m_284548_().m_46467_());
        if (issued == null) return rejectedGift(CultivatorInteractionService.GiftStatus.STALE, null);
        CultivatorInteractionService.GiftQuoteResult currentQuote = CultivatorInteractionService.quoteGift(
                player, menu, npc, inventoryIndex, expectedFingerprint);
        // If things changed since the quote was issued, a fresh quote that still succeeds is
        // reported as STALE, while a failing one passes on its own status.
        if (!issued.matches(currentQuote)) {
            return rejectedGift(currentQuote.succeeded()
                    ? CultivatorInteractionService.GiftStatus.STALE
                    : currentQuote.status(), currentQuote);
        }
        return CultivatorInteractionService.gift(player, menu, npc, inventoryIndex, expectedFingerprint);
    }

    public static CultivatorInteractionService.GiftBatchResult commitGiftBatchUsingIssuedQuote(
            ServerPlayer player, WanderingCultivatorMenu menu, WanderingCultivatorEntity npc,
            int inventoryIndex, long expectedFingerprint, long quoteNonce, int requestedCount) {
        CultivatorInteractionService.GiftResult first = commitGiftUsingIssuedQuote(
                player, menu, npc, inventoryIndex, expectedFingerprint, quoteNonce);
        // When the first gift fails, the batch uses the first result's before value for both
        // before fields, with zeros for the remaining two.
        if (!first.succeeded()) {
            return new CultivatorInteractionService.GiftBatchResult(
                    first.status(), first.before(), first.before(), 0, 0);
        }
        // Clamped again because this public method can be called without the constructor; the
        // first gift counts toward the total, so a request of 5 continues with 4 more.
        int bounded = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
        return CultivatorInteractionService.continueGiftBatch(
                player, menu, npc, inventoryIndex, first, bounded - 1);
    }

    private static CultivatorInteractionService.GiftResult rejectedGift(
            CultivatorInteractionService.GiftStatus status, CultivatorInteractionService.GiftQuoteResult quote) {
        // Without a quote the result falls back to base gain 0, multiplier 100 percent and window
        // ordinal 1.
        return new CultivatorInteractionService.GiftResult(
                status, 0, 0, 0, quote == null ? 0 : quote.baseGain(),
                quote == null ? 100 : quote.multiplierPercent(),
                quote == null ? 1 : quote.windowOrdinal());
    }

    private static void showFailure(ServerPlayer player, CultivatorInteractionService.GiftStatus status) {
        // PERSISTENCE_FAILED and INVALID_CONTEXT share one generic key; any status not listed
        // shows nothing.
        switch (status) {
            case CREATIVE_DISABLED -> show(player,
                    "message.teldavo_cultivation.cultivator.gift_creative_disabled");
            case EMPTY -> show(player, "message.teldavo_cultivation.cultivator.gift_empty");
            case STALE -> show(player, "message.teldavo_cultivation.cultivator.gift_stale");
            case AT_MAX -> show(player, "message.teldavo_cultivation.cultivator.gift_at_max");
            case NPC_INVENTORY_FULL -> show(player,
                    "message.teldavo_cultivation.cultivator.gift_npc_inventory_full");
            case PERSISTENCE_FAILED -> show(player,
                    "message.teldavo_cultivation.cultivator.interaction_failed");
            case INVALID_CONTEXT -> show(player,
                    "message.teldavo_cultivation.cultivator.interaction_failed");
            default -> {
            }
        }
    }

    public static void syncState(ServerPlayer player, WanderingCultivatorMenu menu,
                                 WanderingCultivatorEntity npc) {
        // Persists the cultivator's state first, then sends the sync packet to this player only
        // with the container id, NPC UUID, viewer favorability and offer revision.
        NativeBeastCommerce.persist(menu.getCultivator());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorInteractionStatePacket(menu.f_38840_, npc.m_20148_(),
                        menu.getViewerFavorability(), menu.getOfferRevision()));
    }

    private static void show(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
