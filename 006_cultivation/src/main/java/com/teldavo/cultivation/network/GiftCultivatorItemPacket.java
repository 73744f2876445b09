/*
 * Carries a player's request to give one or more inventory items to a wandering cultivator through
 * the open trade menu. The client sends the container, entity id, NPC UUID, slot, a stack
 * fingerprint, a quote nonce, a request nonce and a count. The server handler runs on the main
 * thread and checks that the open menu still points at that container, entity and NPC. It then has
 * the menu accept the request nonce, redeems the quote the menu issued earlier, gifts the first
 * item, continues the batch and adds companion intimacy. On success the offer revision is bumped,
 * state is resynced and feedback is sent; otherwise a status message is shown.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.companion.CompanionGiftText;
import com.teldavo.cultivation.cultivation.companion.CompanionGifts;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.cultivation.companion.CompanionSync;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class GiftCultivatorItemPacket {
    /**
     * Upper bound for one batch; the constructor and the batch commit both clamp the count to
     * 1..64, so a count of 0 becomes 1 and 500 becomes 64.
     */
    public static final int MAX_REQUESTED_COUNT = 64;
    private final int containerId;
    private final int entityId;
    private final UUID npcUuid;
    private final int inventoryIndex;
    /**
     * Passed unchanged to the menu's quote redemption, the fresh quote and the gift call.
     */
    private final long expectedFingerprint;
    private final long quoteNonce;
    /**
     * Request nonce, checked by acceptGiftNonce before any gift work; the quote nonce above
     * instead identifies the quote the menu issued.
     */
    private final long nonce;
    private final int requestedCount;

    public GiftCultivatorItemPacket(int containerId, int entityId, UUID npcUuid, int inventoryIndex, long expectedFingerprint, long quoteNonce, long nonce, int requestedCount) {
        this.containerId = containerId;
        this.entityId = entityId;
        this.npcUuid = npcUuid;
        this.inventoryIndex = inventoryIndex;
        this.expectedFingerprint = expectedFingerprint;
        this.quoteNonce = quoteNonce;
        this.nonce = nonce;
        // Clamping here also covers decoded packets, because decode builds the message through
        // this constructor.
        this.requestedCount = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
    }

    /**
     * Decode reads the fields back by position in constructor order, so the write order here must
     * match it exactly; the fingerprint uses a different buffer call pair from the two nonces, and
     * each pair has to stay matched.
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
        return new GiftCultivatorItemPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(), buffer.readLong(), buffer.m_130258_(), buffer.m_130258_(), buffer.m_130242_());
    }

    public static void handle(GiftCultivatorItemPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read when the queued work runs on the server thread; handleOnServer
        // returns at once if it is null.
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(GiftCultivatorItemPacket message, ServerPlayer player) {
        // Returns silently unless the player's open container is a WanderingCultivatorMenu with
        // the same container id and entity id as the packet, so a request for a menu that has
        // since been replaced does nothing.
        if (player == null || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)
                || menu.f_38840_ != message.containerId
                || menu.getEntityId() != message.entityId) {
            return;
        }
        // The entity found in the player's level by network id must be the same object as the
        // menu's cultivator entity, and the trading NPC's UUID must equal the one sent.
        Entity entity = player.m_284548_().m_6815_(message.entityId);
        WanderingCultivatorEntity npc = menu.getTradingNpc();
        if (npc == null || entity == null || menu.getCultivator() == null || menu.getCultivator().asEntity() != entity
                || !npc.m_20148_().equals(message.npcUuid) || menu.getTradingNpc() != npc) {
            return;
        }
        // Runs after the identity checks but before any commit, so a rejected nonce only shows the
        // stale message and leaves the inventory alone.
        if (!menu.acceptGiftNonce(message.nonce)) {
            show(player, "message.teldavo_cultivation.cultivator.gift_stale");
            return;
        }
        CultivatorInteractionService.GiftBatchResult result = commitGiftBatchUsingIssuedQuote(player, menu, npc,
                message.inventoryIndex, message.expectedFingerprint, message.quoteNonce, message.requestedCount);
        // A failed first gift yields a gifted count of 0, so only a positive count is treated as
        // success.
        if (result.giftedCount() > 0) {
            // The revision is bumped before the menu broadcast and the full-state sync below.
            menu.bumpOfferRevision();
            menu.m_38946_();
            ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.7F, 1.25F);
            // One item sends gift_done with name and gain; three items send gift_done_batch with
            // name, 3 and the total gain.
            player.m_5661_(result.giftedCount() > 1 ? Component.m_237110_("message.teldavo_cultivation.cultivator.gift_done_batch",
                            npc.getCultivatorName(), result.giftedCount(), result.totalGain())
                    : Component.m_237110_("message.teldavo_cultivation.cultivator.gift_done", npc.getCultivatorName(), result.totalGain()), true);
            LivingEntity actor = menu.getCultivator().asEntity();
            // Favor text is built from the cultivator's name, the intimacy attached by the batch
            // commit and a time value from the server; a null result sends no extra line.
            Component favor = CompanionGiftText.chat(menu.getCultivator().getCultivatorName(), result.intimacy(),
                    player.f_8924_.m_129783_().m_46467_());
            if (favor != null) player.m_5661_(favor, false);
            CompanionSync.send(player, actor, true);
        } else {
            showFailure(player, result.status());
        }
    }

    /**
     * Redeems the issued quote for this slot, fingerprint and nonce; null means there is no
     * matching quote and gives STALE with no quote data. A fresh quote is then computed. If it
     * differs from the issued one, the status is STALE when the fresh quote succeeded (the terms
     * changed) or the fresh quote's own failure status otherwise, such as AT_MAX. Only a match
     * reaches the actual gift.
     */
    public static CultivatorInteractionService.GiftResult commitGiftUsingIssuedQuote(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventoryIndex,
            long expectedFingerprint,
            long quoteNonce
    ) {
        WanderingCultivatorMenu.IssuedGiftQuote issued = menu.consumeIssuedGiftQuote(
                inventoryIndex, expectedFingerprint, quoteNonce, player.m_284548_().m_46467_());
        if (issued == null) {
            return rejectedGift(CultivatorInteractionService.GiftStatus.STALE, null);
        }
        CultivatorInteractionService.GiftQuoteResult currentQuote = CultivatorInteractionService.quoteGift(
                player, menu, npc, inventoryIndex, expectedFingerprint);
        if (!issued.matches(currentQuote)) {
            return rejectedGift(currentQuote.succeeded() ? CultivatorInteractionService.GiftStatus.STALE : currentQuote.status(), currentQuote);
        }
        return CultivatorInteractionService.gift(player, menu, npc, inventoryIndex, expectedFingerprint);
    }

    public static CultivatorInteractionService.GiftBatchResult commitGiftBatchUsingIssuedQuote(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventoryIndex,
            long expectedFingerprint,
            long quoteNonce,
            int requestedCount
    ) {
        // Taken from the slot before any gift runs, so the companion step still sees the item
        // after the slot is used up; an index outside 0..35 uses ItemStack.f_41583_ instead.
        ItemStack delivered = inventoryIndex >= 0 && inventoryIndex < 36
                ? player.m_150109_().m_8020_(inventoryIndex).m_41777_() : ItemStack.f_41583_;
        CultivatorInteractionService.GiftResult first = commitGiftUsingIssuedQuote(
                player, menu, npc, inventoryIndex, expectedFingerprint, quoteNonce);
        if (!first.succeeded()) {
            // On failure, before is reported for both before and after, with zero gifted and zero
            // gain.
            return new CultivatorInteractionService.GiftBatchResult(first.status(), first.before(), first.before(), 0, 0);
        }
        // Clamped again because this method is public and may get a raw count; the first item is
        // already given, so a request of 5 asks continueGiftBatch for 4 more.
        int bounded = Math.max(1, Math.min(MAX_REQUESTED_COUNT, requestedCount));
        CultivatorInteractionService.GiftBatchResult result = CultivatorInteractionService.continueGiftBatch(
                player, menu, npc, inventoryIndex, first, bounded - 1);
        // The stack's count is set to the number actually gifted, so five successful gifts hand
        // the companion step a stack of 5.
        delivered.m_41764_(result.giftedCount());
        // The result is returned unchanged when there is no cultivator or CompanionGifts.special
        // returns true; otherwise CompanionIntimacy.gift's value is attached as intimacy.
        return menu.getCultivator() == null || CompanionGifts.special(player, menu.getCultivator().asEntity(), delivered)
                ? result : result.withIntimacy(CompanionIntimacy.gift(player, menu.getCultivator().asEntity(), delivered));
    }

    private static CultivatorInteractionService.GiftResult rejectedGift(
            CultivatorInteractionService.GiftStatus status,
            CultivatorInteractionService.GiftQuoteResult quote
    ) {
        // Rejections always report zero gains; with no quote they use base gain 0, multiplier 100
        // and window ordinal 1, otherwise they copy the fresh quote's values.
        return new CultivatorInteractionService.GiftResult(status, 0, 0, 0, quote == null ? 0 : quote.baseGain(),
                quote == null ? 100 : quote.multiplierPercent(), quote == null ? 1 : quote.windowOrdinal());
    }

    private static void showFailure(ServerPlayer player, CultivatorInteractionService.GiftStatus status) {
        // Statuses not listed fall to the empty default and show nothing; PERSISTENCE_FAILED and
        // INVALID_CONTEXT share the generic failure message.
        switch (status) {
            case CREATIVE_DISABLED -> show(player, "message.teldavo_cultivation.cultivator.gift_creative_disabled");
            case EMPTY -> show(player, "message.teldavo_cultivation.cultivator.gift_empty");
            case STALE -> show(player, "message.teldavo_cultivation.cultivator.gift_stale");
            case AT_MAX -> show(player, "message.teldavo_cultivation.cultivator.gift_at_max");
            case NPC_INVENTORY_FULL -> show(player, "message.teldavo_cultivation.cultivator.gift_npc_inventory_full");
            case PERSISTENCE_FAILED, INVALID_CONTEXT -> show(player, "message.teldavo_cultivation.cultivator.interaction_failed");
            default -> {
            }
        }
    }

    /**
     * Persists the cultivator first, then sends this player alone the container id, NPC UUID,
     * viewer favorability and offer revision.
     */
    public static void syncState(ServerPlayer player, WanderingCultivatorMenu menu, WanderingCultivatorEntity npc) {
        NativeBeastCommerce.persist(menu.getCultivator());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncCultivatorInteractionStatePacket(
                menu.f_38840_, npc.m_20148_(), menu.getViewerFavorability(), menu.getOfferRevision()));
    }

    private static void show(ServerPlayer player, String key) {
        // Passes true as the second argument, as the success message does, unlike the favor line,
        // which passes false.
        player.m_5661_(Component.m_237115_(key), true);
    }
}
