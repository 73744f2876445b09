/*
 * Carries a client request to run a cultivator trade batch and executes it on the server. encode
 * writes the fields and decode reads them back in the same order. handle queues handleOnServer,
 * which checks that the sender's open menu, entity id and UUID all point at the same cultivator.
 * It then consumes the nonce and runs CultivatorInteractionService.tradeBatch. Whether the batch
 * succeeds or fails, it resends full inventory, offer and gift state to that player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Immutable: every field is fixed at construction and goes onto the wire unchanged.
 */
public final class ExecuteCultivatorTradeV2Packet {
    private final int containerId;

    private final int entityId;

    private final UUID npcUuid;

    private final int offerIndex;

    private final CultivatorTradePaymentMode paymentMode;

    private final int offerRevision;

    private final long expectedOfferFingerprint;

    private final long nonce;

    private final int count;

    public ExecuteCultivatorTradeV2Packet(int containerId, int entityId, UUID npcUuid, int offerIndex,
            CultivatorTradePaymentMode paymentMode, int offerRevision, long expectedOfferFingerprint, long nonce) {
        // Defaults the batch size to 1, so callers that omit count request a single trade.
        this(containerId, entityId, npcUuid, offerIndex, paymentMode, offerRevision, expectedOfferFingerprint, nonce, 1);
    }

    public ExecuteCultivatorTradeV2Packet(int containerId, int entityId, UUID npcUuid, int offerIndex,
            CultivatorTradePaymentMode paymentMode, int offerRevision, long expectedOfferFingerprint, long nonce, int count) {
        this.containerId = containerId;
        this.entityId = entityId;
        this.npcUuid = npcUuid;
        this.offerIndex = offerIndex;
        this.paymentMode = paymentMode;
        this.offerRevision = offerRevision;
        this.expectedOfferFingerprint = expectedOfferFingerprint;
        this.nonce = nonce;
        this.count = count;
    }

    /**
     * Field order here must match decode exactly, so adding or reordering a field means changing
     * both methods together.
     */
    public static void encode(ExecuteCultivatorTradeV2Packet message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.npcUuid);
        buffer.m_130130_(message.offerIndex);
        // A null payment mode travels as 0xFF, and any other mode as its enum ordinal, so
        // reordering the CultivatorTradePaymentMode constants changes what is sent.
        buffer.writeByte(message.paymentMode == null ? 0xFF : message.paymentMode.ordinal());
        buffer.m_130130_(message.offerRevision);
        buffer.writeLong(message.expectedOfferFingerprint);
        buffer.m_130103_(message.nonce);
        buffer.m_130130_(message.count);
    }

    /**
     * The mode byte is read unsigned, so 0xFF arrives as 255 rather than -1 before
     * CultivatorTradePaymentMode.fromWire maps it.
     */
    public static ExecuteCultivatorTradeV2Packet decode(FriendlyByteBuf buffer) {
        return new ExecuteCultivatorTradeV2Packet(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                CultivatorTradePaymentMode.fromWire(buffer.readUnsignedByte()),
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.m_130258_(),
                buffer.m_130242_()
        );
    }

    public static void handle(ExecuteCultivatorTradeV2Packet message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // getSender is called inside the queued task, which runs on the server thread; the player
        // may be null there, and handleOnServer rejects that case.
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(ExecuteCultivatorTradeV2Packet message, ServerPlayer player) {
        // Silently drops requests whose container id or entity id no longer match the player's
        // open cultivator menu, such as one sent just before that menu was closed and another
        // opened.
        if (player == null || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)
                || menu.f_38840_ != message.containerId || menu.getEntityId() != message.entityId) {
            return;
        }
        Entity entity = player.m_284548_().m_6815_(message.entityId);
        // The looked-up entity must also carry the sent UUID and be the very instance the menu
        // holds, so a reused entity id cannot point the trade at a different cultivator.
        if (!(entity instanceof WanderingCultivatorEntity cultivator)
                || !cultivator.m_20148_().equals(message.npcUuid) || menu.getCultivator() != cultivator) {
            return;
        }
        // The nonce is consumed before any trade logic runs; a nonce the menu refuses is reported
        // as stale, and nothing is traded.
        if (!menu.acceptTradeNonce(message.nonce)) {
            show(player, "message.teldavo_cultivation.cultivator.trade_stale");
            return;
        }

        // Read before tradeBatch so the sold-out message can name the offer's result item as it
        // stood when the request arrived; an invalid index yields an empty stack.
        ItemStack result = currentResult(cultivator, message.offerIndex);
        CultivatorInteractionService.TradeBatchResult transaction = CultivatorInteractionService.tradeBatch(
                player,
                menu,
                cultivator,
                message.offerIndex,
                message.paymentMode,
                message.offerRevision,
                message.expectedOfferFingerprint,
                message.count
        );
        if (transaction.succeeded()) {
            // On success the menu changes are pushed and full state resent before the completion
            // message naming the cultivator.
            menu.m_38946_();
            syncFullState(player, menu, cultivator);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.cultivator.trade_done",
                    cultivator.getCultivatorName()), true);
            return;
        }

        // A failed batch must still leave both views synchronized.
        menu.m_38946_();
        syncFullState(player, menu, cultivator);

        // Each failure status maps to its own feedback; statuses not listed fall to the empty
        // default and send no message beyond the resync above.
        switch (transaction.status()) {
            case STALE -> show(player, "message.teldavo_cultivation.cultivator.trade_stale");
            // If the offer's result was empty, an empty component is passed in its place.
            case SOLD_OUT -> player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cultivator.item_sold_out",
                    result.m_41619_() ? Component.m_237119_() : result.m_41786_()), true);
            case NO_ITEMS -> show(player, "message.teldavo_cultivation.cultivator.trade_no_qty");
            // The message is filled with the favorability cost and the before value reported by
            // the batch result.
            case NO_FAVORABILITY -> player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cultivator.trade_no_favorability",
                    transaction.favorabilityCost(),
                    transaction.before()), true);
            case INVENTORY_FULL -> show(player, "message.teldavo_cultivation.cultivator.trade_inventory_full");
            case NPC_INVENTORY_FULL -> show(player, "message.teldavo_cultivation.cultivator.trade_npc_inventory_full");
            case PERSISTENCE_FAILED -> show(player, "message.teldavo_cultivation.cultivator.interaction_failed");
            default -> {
            }
        }
    }

    /**
     * Sends three updates to this player alone: the cultivator's inventory with its custom spell
     * book snapshot, then its offer list, then the gift state via GiftCultivatorItemPacket. The
     * sundry trade packet reuses this after both a commit and a rollback.
     */
    public static void syncFullState(ServerPlayer player, WanderingCultivatorMenu menu,
            WanderingCultivatorEntity cultivator) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorInventoryPacket(menu.f_38840_,
                        SyncCultivatorInventoryPacket.toTag(cultivator.m_35311_()),
                        cultivator.customSpellBookSnapshot())
        );
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncCultivatorOffersPacket(menu.f_38840_, cultivator.m_6616_())
        );
        GiftCultivatorItemPacket.syncState(player, menu, cultivator);
    }

    /**
     * Returns the empty stack when offers are null or the index lies outside 0..size-1; for
     * example, index 3 with three offers gives empty.
     */
    private static ItemStack currentResult(WanderingCultivatorEntity cultivator, int offerIndex) {
        MerchantOffers offers = cultivator.m_6616_();
        if (offers == null || offerIndex < 0 || offerIndex >= offers.size()) {
            return ItemStack.f_41583_;
        }
        return ((MerchantOffer) offers.get(offerIndex)).m_45368_();
    }

    /**
     * Shorthand for a plain translatable key, sent with the same true flag the other feedback
     * calls use.
     */
    private static void show(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
