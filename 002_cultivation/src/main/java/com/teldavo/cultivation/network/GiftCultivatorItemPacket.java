/*
 * Carries a client request to gift items at an inventory index to a wandering cultivator NPC, and
 * commits it on the server against a quote the open menu issued earlier. The server handler first
 * confirms that the player still has the matching cultivator menu open for the same entity, then
 * spends a per-menu gift nonce. It then consumes the issued quote, re-quotes the gift, and gifts
 * only when both agree, continuing into a batch for the rest of the requested count. Success bumps
 * the menu's offer revision, resyncs state and tells the player; a failure status is mapped to a
 * message.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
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
     * Upper bound for one request; the constructor and the batch commit both clamp the count into
     * 1..MAX_REQUESTED_COUNT.
     */
    public static final int MAX_REQUESTED_COUNT = 64;

    private final int containerId;
    private final int entityId;
    private final java.util.UUID npcUuid;
    private final int inventoryIndex;
    /**
     * Sent back to the menu together with inventoryIndex and quoteNonce so the server can match
     * the request to the quote it issued.
     */
    private final long expectedFingerprint;
    private final long quoteNonce;
    /**
     * Checked by the menu's acceptGiftNonce before any gift logic runs. It is separate from
     * quoteNonce, which identifies the issued quote.
     */
    private final long nonce;
    private final int requestedCount;

    public GiftCultivatorItemPacket(
            int containerId,
            int entityId,
            java.util.UUID npcUuid,
            int inventoryIndex,
            long expectedFingerprint,
            long quoteNonce,
            long nonce,
            int requestedCount
    ) {
        this.containerId = containerId;
        this.entityId = entityId;
        this.npcUuid = npcUuid;
        this.inventoryIndex = inventoryIndex;
        this.expectedFingerprint = expectedFingerprint;
        this.quoteNonce = quoteNonce;
        this.nonce = nonce;
        // Clamping here also covers decoded packets, because decode builds through this
        // constructor. For example, 0 becomes 1 and 200 becomes 64.
        this.requestedCount = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
    }

    /**
     * Field order must match decode exactly, because the buffer carries no field tags.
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
        return new GiftCultivatorItemPacket(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.m_130242_()
        );
    }

    /**
     * Runs the handler through enqueueWork rather than on the network thread. The packet is marked
     * handled whether or not the queued work later rejects it.
     */
    public static void handle(GiftCultivatorItemPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(GiftCultivatorItemPacket message, ServerPlayer player) {
        // A missing sender or any other open container drops the packet silently.
        if (player == null || !(player.f_36096_ instanceof WanderingCultivatorMenu cultivatorMenu)) {
            return;
        }
        // The container id and entity id must both match the menu the player has open now, so a
        // packet from an older or different menu is ignored.
        if (cultivatorMenu.f_38840_ != message.containerId
                || cultivatorMenu.getEntityId() != message.entityId) {
            return;
        }

        Entity entity = player.m_284548_().m_6815_(message.entityId);
        // The entity must be a cultivator with the sent UUID and must be the same instance the
        // menu holds. A reused entity id or a swapped NPC therefore fails this check.
        if (!(entity instanceof WanderingCultivatorEntity cultivator)
                || !cultivator.m_20148_().equals(message.npcUuid)
                || cultivatorMenu.getCultivator() != cultivator) {
            return;
        }
        // The nonce is spent before the quote is checked, so replaying the same packet shows the
        // stale message instead of gifting twice.
        if (!cultivatorMenu.acceptGiftNonce(message.nonce)) {
            show(player, "message.teldavo_cultivation.cultivator.gift_stale");
            return;
        }

        CultivatorInteractionService.GiftBatchResult result = commitGiftBatchUsingIssuedQuote(
                player,
                cultivatorMenu,
                cultivator,
                message.inventoryIndex,
                message.expectedFingerprint,
                message.quoteNonce,
                message.requestedCount
        );
        // A zero count means nothing was given, even when the first gift's status alone might look
        // acceptable. Only a positive count triggers the revision bump, resync, sound and message.
        if (result.giftedCount() > 0) {
            cultivatorMenu.bumpOfferRevision();
            cultivatorMenu.m_38946_();
            ExecuteCultivatorTradeV2Packet.syncFullState(player, cultivatorMenu, cultivator);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_,
                    SoundSource.PLAYERS, 0.7F, 1.25F);
            // A batch of more than one names the count and total gain; a single gift names only
            // the gain.
            player.m_5661_(
                    result.giftedCount() > 1
                            ? Component.m_237110_(
                            "message.teldavo_cultivation.cultivator.gift_done_batch",
                            cultivator.getCultivatorName(),
                            result.giftedCount(),
                            result.totalGain())
                            : Component.m_237110_(
                            "message.teldavo_cultivation.cultivator.gift_done",
                            cultivator.getCultivatorName(),
                            result.totalGain()),
                    true);
        } else {
            showFailure(player, result.status());
        }
    }

    /**
     * The issued quote is consumed first, using the player's level m_46467_() value, so this call
     * and the request that triggered it use up the quote even if the gift is then rejected.
     */
    public static CultivatorInteractionService.GiftResult commitGiftUsingIssuedQuote(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity cultivator,
            int inventoryIndex,
            long expectedFingerprint,
            long quoteNonce
    ) {
        WanderingCultivatorMenu.IssuedGiftQuote issuedQuote = menu.consumeIssuedGiftQuote(
                inventoryIndex,
                expectedFingerprint,
                quoteNonce,
                player.m_284548_().m_46467_()
        );
        // A quote that cannot be found or matched counts as stale, with no current quote to
        // report.
        if (issuedQuote == null) {
            return rejectedGift(CultivatorInteractionService.GiftStatus.STALE, null);
        }

        CultivatorInteractionService.GiftQuoteResult currentQuote = CultivatorInteractionService.quoteGift(
                player,
                menu,
                cultivator,
                inventoryIndex,
                expectedFingerprint
        );
        // The gift goes ahead only if the freshly computed quote still matches the issued one. If
        // the fresh quote succeeded but differs, the issued one is out of date (STALE); otherwise
        // the fresh quote's own failure status is reported.
        if (!issuedQuote.matches(currentQuote)) {
            return rejectedGift(
                    currentQuote.succeeded() ? CultivatorInteractionService.GiftStatus.STALE : currentQuote.status(),
                    currentQuote);
        }
        return CultivatorInteractionService.gift(
                player,
                menu,
                cultivator,
                inventoryIndex,
                expectedFingerprint
        );
    }

    /**
     * Commits one gift through the quote check, then hands the remaining count to
     * continueGiftBatch. For example, requestedCount 5 gives one checked gift plus up to 4
     * continued ones.
     */
    public static CultivatorInteractionService.GiftBatchResult commitGiftBatchUsingIssuedQuote(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity cultivator,
            int inventoryIndex,
            long expectedFingerprint,
            long quoteNonce,
            int requestedCount
    ) {
        CultivatorInteractionService.GiftResult first = commitGiftUsingIssuedQuote(
                player, menu, cultivator, inventoryIndex, expectedFingerprint, quoteNonce);
        // On failure the batch result reuses first.before() for both its before and after values,
        // with zero gifted and zero gain.
        if (!first.succeeded()) {
            return new CultivatorInteractionService.GiftBatchResult(
                    first.status(), first.before(), first.before(), 0, 0);
        }
        // Clamped again because this method is public and can be called without going through the
        // packet constructor.
        int boundedRequested = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
        return CultivatorInteractionService.continueGiftBatch(
                player,
                menu,
                cultivator,
                inventoryIndex,
                first,
                boundedRequested - 1
        );
    }

    /**
     * Builds a failed GiftResult with zero counts. Without a quote it fills in base gain 0,
     * multiplier 100 and window ordinal 1; otherwise it copies them from the quote.
     */
    private static CultivatorInteractionService.GiftResult rejectedGift(
            CultivatorInteractionService.GiftStatus status,
            CultivatorInteractionService.GiftQuoteResult quote
    ) {
        return new CultivatorInteractionService.GiftResult(
                status,
                0,
                0,
                0,
                quote == null ? 0 : quote.baseGain(),
                quote == null ? 100 : quote.multiplierPercent(),
                quote == null ? 1 : quote.windowOrdinal()
        );
    }

    /**
     * Statuses not listed here fall to the empty default, so the player sees no message for them.
     */
    private static void showFailure(ServerPlayer player, CultivatorInteractionService.GiftStatus status) {
        switch (status) {
            case CREATIVE_DISABLED -> show(player, "message.teldavo_cultivation.cultivator.gift_creative_disabled");
            case EMPTY -> show(player, "message.teldavo_cultivation.cultivator.gift_empty");
            case STALE -> show(player, "message.teldavo_cultivation.cultivator.gift_stale");
            case AT_MAX -> show(player, "message.teldavo_cultivation.cultivator.gift_at_max");
            case NPC_INVENTORY_FULL ->
                    show(player, "message.teldavo_cultivation.cultivator.gift_npc_inventory_full");
            case PERSISTENCE_FAILED, INVALID_CONTEXT ->
                    show(player, "message.teldavo_cultivation.cultivator.interaction_failed");
            default -> {
            }
        }
    }

    /**
     * Sends the container id, NPC UUID, viewer favorability and offer revision only to this
     * player. The gift handler itself resyncs through ExecuteCultivatorTradeV2Packet.syncFullState
     * instead.
     */
    public static void syncState(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity cultivator
    ) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorInteractionStatePacket(
                        menu.f_38840_,
                        cultivator.m_20148_(),
                        menu.getViewerFavorability(),
                        menu.getOfferRevision()
                ));
    }

    /**
     * Sends the translation key as a message, passing the same true flag the success messages use.
     */
    private static void show(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
