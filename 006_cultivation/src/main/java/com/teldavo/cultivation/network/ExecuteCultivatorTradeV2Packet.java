/*
 * Carries a client's request to run a trade with a wandering cultivator NPC and executes it on the
 * server. The request names the open container, the NPC by entity id and UUID, an offer by index,
 * a payment mode, the offer revision and fingerprint the client last saw, a nonce and a count.
 * handleOnServer checks that every identifier still points at the menu and NPC the player has
 * open, spends the nonce, then delegates the trade to CultivatorInteractionService.tradeBatch.
 * Whether the trade succeeds or fails, it updates the menu, resyncs inventory, offers and gift
 * state to the client, and shows a message for the result.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.network.NetworkEvent;

public final class ExecuteCultivatorTradeV2Packet {
    private final int containerId;
    private final int entityId;
    private final UUID npcUuid;
    private final int offerIndex;
    private final CultivatorTradePaymentMode paymentMode;
    private final int offerRevision;
    /**
     * The revision and fingerprint are passed to tradeBatch unchanged, together with the count; a
     * STALE result is shown as trade_stale.
     */
    private final long expectedOfferFingerprint;
    private final long nonce;
    private final int count;

    public ExecuteCultivatorTradeV2Packet(int containerId, int entityId, UUID npcUuid,
                                          int offerIndex, CultivatorTradePaymentMode paymentMode,
                                          int offerRevision, long expectedOfferFingerprint, long nonce) {
        // Single-trade form: delegates with a count of 1.
        this(containerId, entityId, npcUuid, offerIndex, paymentMode, offerRevision,
                expectedOfferFingerprint, nonce, 1);
    }

    public ExecuteCultivatorTradeV2Packet(int containerId, int entityId, UUID npcUuid,
                                          int offerIndex, CultivatorTradePaymentMode paymentMode,
                                          int offerRevision, long expectedOfferFingerprint, long nonce, int count) {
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
     * Field order here must match decode exactly, one read per write in the same sequence, or
     * every later field is misread.
     */
    public static void encode(ExecuteCultivatorTradeV2Packet message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.npcUuid);
        buffer.m_130130_(message.offerIndex);
        // A null payment mode is written as -1, which decode reads back through readUnsignedByte
        // as 255 and passes to fromWire like any other value.
        buffer.writeByte(message.paymentMode == null ? -1 : message.paymentMode.ordinal());
        buffer.m_130130_(message.offerRevision);
        // The fingerprint uses writeLong and readLong, a fixed eight bytes, while the nonce after
        // it uses its own paired write and read calls.
        buffer.writeLong(message.expectedOfferFingerprint);
        buffer.m_130103_(message.nonce);
        buffer.m_130130_(message.count);
    }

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
                buffer.m_130242_());
    }

    public static void handle(ExecuteCultivatorTradeV2Packet message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The trade runs later on the server's work queue; the packet is marked handled
        // immediately.
        context.enqueueWork(() -> handleOnServer(message, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(ExecuteCultivatorTradeV2Packet message, ServerPlayer player) {
        if (player == null) return;
        if (!(player.f_36096_ instanceof WanderingCultivatorMenu menu)) return;
        // The packet must name the exact container id and entity the open menu was created for; a
        // packet aimed at an earlier menu of the same type is dropped here.
        if (menu.f_38840_ != message.containerId || menu.getEntityId() != message.entityId) return;
        Entity entity = player.m_284548_().m_6815_(message.entityId);
        WanderingCultivatorEntity npc = menu.getTradingNpc();
        if (npc == null || entity == null) return;
        // The entity found by id must be the menu's cultivator and the NPC's UUID must equal the
        // packet's, so a matching entity id alone is not enough.
        if (menu.getCultivator() == null || menu.getCultivator().asEntity() != entity || !npc.m_20148_().equals(message.npcUuid)) return;
        if (menu.getTradingNpc() != npc) return;
        // The nonce is consumed only after every identity check passes; a rejected nonce is
        // reported as stale and the trade never runs.
        if (!menu.acceptTradeNonce(message.nonce)) {
            show(player, "message.teldavo_cultivation.cultivator.trade_stale");
            return;
        }
        // Captured before tradeBatch runs so the sold-out message can name the offer's result item
        // even if the trade changes the offers; empty when the index is out of range.
        ItemStack preview = currentResult(npc, message.offerIndex);
        CultivatorInteractionService.TradeBatchResult result = CultivatorInteractionService.tradeBatch(player, menu,
                npc, message.offerIndex, message.paymentMode, message.offerRevision,
                message.expectedOfferFingerprint, message.count);
        // On success the menu update and full resync happen before the done message, which names
        // the cultivator.
        if (result.succeeded()) {
            menu.m_38946_();
            syncFullState(player, menu, npc);
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cultivator.trade_done", npc.getCultivatorName()), true);
            return;
        }
        // Failures resync as well, so the client's offers and inventories are refreshed whatever
        // the status.
        menu.m_38946_();
        syncFullState(player, menu, npc);
        switch (result.status()) {
            case SOLD_OUT -> player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cultivator.item_sold_out",
                    preview.m_41619_() ? Component.m_237119_() : preview.m_41786_()), true);
            case NO_ITEMS -> show(player, "message.teldavo_cultivation.cultivator.trade_no_qty");
            case STALE -> show(player, "message.teldavo_cultivation.cultivator.trade_stale");
            // Shows the favorability cost the trade needed and the amount held before it.
            case NO_FAVORABILITY -> player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cultivator.trade_no_favorability",
                    result.favorabilityCost(), result.before()), true);
            case INVENTORY_FULL -> show(player, "message.teldavo_cultivation.cultivator.trade_inventory_full");
            case NPC_INVENTORY_FULL -> show(player, "message.teldavo_cultivation.cultivator.trade_npc_inventory_full");
            case PERSISTENCE_FAILED -> show(player, "message.teldavo_cultivation.cultivator.interaction_failed");
            // Any other status sends no message.
            default -> {
            }
        }
    }

    /**
     * Persists the cultivator's commerce state first, then sends this one player the NPC inventory
     * with its spellbook snapshot and favorites, the offer list and the gift state, all keyed to
     * the menu's container id.
     */
    public static void syncFullState(ServerPlayer player, WanderingCultivatorMenu menu,
                                      com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
        NativeBeastCommerce.persist(menu.getCultivator());
        new SyncCultivatorInventoryPacket(
                menu.f_38840_, SyncCultivatorInventoryPacket.toTag(npc.m_35311_()),
                npc.customSpellBookSnapshot())
                .withFavorites(npc.getFavoriteItems())
                .sendTo(player);
        SyncCultivatorOffersPacket.sendTo(player, menu, npc.m_6616_());
        GiftCultivatorItemPacket.syncState(player, menu, npc);
    }

    private static ItemStack currentResult(
            com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc, int offerIndex) {
        // Returns the chosen offer's result stack, or the empty stack when there are no offers or
        // the index falls outside them; e.g. index 3 with three offers gives the empty stack.
        MerchantOffers offers = npc.m_6616_();
        return offers != null && offerIndex >= 0 && offerIndex < offers.size()
                ? offers.get(offerIndex).m_45368_() : ItemStack.f_41583_;
    }

    /**
     * Sends a translated message with the same display flag the other trade messages use.
     */
    private static void show(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }
}
