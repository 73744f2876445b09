/*
 * Delivers a gift quote for a wandering cultivator to the client's open menu. Two fields identify
 * the target: the menu's container id and the NPC's UUID. The rest form the quote: inventory
 * index, fingerprint, nonce, status, gain, multiplier percent, window ordinal and valid-until
 * time. encode and decode handle all ten fields in one fixed order and apply no range checks.
 * handle runs on the client thread and passes the quote to WanderingCultivatorMenu.acceptGiftQuote
 * only while the open menu still matches both identifiers.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class SyncCultivatorGiftQuotePacket {
    private final int containerId;
    private final UUID npcUuid;
    private final int inventoryIndex;
    private final long fingerprint;
    private final long nonce;
    private final CultivatorInteractionService.GiftStatus status;
    private final int gain;
    private final int multiplierPercent;
    private final int windowOrdinal;
    private final long validUntilGameTime;

    public SyncCultivatorGiftQuotePacket(int containerId, UUID npcUuid, int inventoryIndex,
                                         long fingerprint, long nonce,
                                         CultivatorInteractionService.GiftStatus status, int gain,
                                         int multiplierPercent, int windowOrdinal,
                                         long validUntilGameTime) {
        this.containerId = containerId;
        this.npcUuid = npcUuid;
        this.inventoryIndex = inventoryIndex;
        this.fingerprint = fingerprint;
        this.nonce = nonce;
        this.status = status;
        this.gain = gain;
        this.multiplierPercent = multiplierPercent;
        this.windowOrdinal = windowOrdinal;
        this.validUntilGameTime = validUntilGameTime;
    }

    /**
     * Fields are identified only by position, so this write order must match the argument order
     * decode reads in.
     */
    public static void encode(SyncCultivatorGiftQuotePacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130077_(message.npcUuid);
        buffer.m_130130_(message.inventoryIndex);
        buffer.writeLong(message.fingerprint);
        buffer.m_130103_(message.nonce);
        buffer.m_130068_(message.status);
        buffer.m_130130_(message.gain);
        buffer.m_130130_(message.multiplierPercent);
        buffer.m_130130_(message.windowOrdinal);
        buffer.writeLong(message.validUntilGameTime);
    }

    public static SyncCultivatorGiftQuotePacket decode(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, so each read follows encode's order
        // exactly. No value is range-checked here; acceptGiftQuote receives them as they arrive.
        return new SyncCultivatorGiftQuotePacket(
                buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(), buffer.readLong(),
                buffer.m_130258_(), buffer.m_130066_(CultivatorInteractionService.GiftStatus.class),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readLong());
    }

    public static void handle(SyncCultivatorGiftQuotePacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // If there is no local player yet, the quote is dropped.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // The quote is discarded unless f_36096_ still has this containerId in f_38840_, is a
            // WanderingCultivatorMenu and shows the cultivator with this UUID. That way a reply
            // arriving after the player switched menus or NPCs is not applied.
            if (player == null || player.f_36096_.f_38840_ != message.containerId
                    || !(player.f_36096_ instanceof WanderingCultivatorMenu menu)
                    || menu.getCultivator() == null
                    || !menu.getCultivator().asEntity().m_20148_().equals(message.npcUuid)) {
                return;
            }
            menu.acceptGiftQuote(message.inventoryIndex, message.fingerprint, message.nonce,
                    message.status, message.gain, message.multiplierPercent,
                    message.windowOrdinal, message.validUntilGameTime);
        });
        context.setPacketHandled(true);
    }
}
