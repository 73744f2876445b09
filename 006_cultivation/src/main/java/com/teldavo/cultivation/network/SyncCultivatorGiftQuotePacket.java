/*
 * Server-to-client gift quote for the open wandering cultivator menu. It names the container, the
 * NPC and the inventory slot, and carries a fingerprint, nonce, status, gain, multiplier, window
 * ordinal, expiry game time and a CompanionIntimacy.Outlook favor. encode writes the quote fields
 * first and then flattens the Outlook into five values. decode rebuilds the Outlook from them,
 * capping its gain at 100 and required at 4. handle applies the quote only when the local player's
 * open menu, container and NPC all match.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Gift quote sent to the client's open wandering cultivator menu. */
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
    private final CompanionIntimacy.Outlook favor;

    /**
     * Overload for quotes without a favor; it delegates with Outlook.NONE.
     */
    public SyncCultivatorGiftQuotePacket(int containerId, UUID npcUuid, int inventoryIndex,
                                          long fingerprint, long nonce,
                                          CultivatorInteractionService.GiftStatus status, int gain,
                                          int multiplierPercent, int windowOrdinal, long validUntilGameTime) {
        this(containerId, npcUuid, inventoryIndex, fingerprint, nonce, status, gain, multiplierPercent,
                windowOrdinal, validUntilGameTime, CompanionIntimacy.Outlook.NONE);
    }

    public SyncCultivatorGiftQuotePacket(int containerId, UUID npcUuid, int inventoryIndex,
                                          long fingerprint, long nonce,
                                          CultivatorInteractionService.GiftStatus status, int gain,
                                          int multiplierPercent, int windowOrdinal, long validUntilGameTime,
                                          CompanionIntimacy.Outlook favor) {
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
        // A null favor is replaced with NONE so that encode can always call its accessors.
        this.favor = favor == null ? CompanionIntimacy.Outlook.NONE : favor;
    }

    public CompanionIntimacy.Outlook favor() { return favor; }

    public static void encode(SyncCultivatorGiftQuotePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId);
        buffer.m_130077_(packet.npcUuid);
        buffer.m_130130_(packet.inventoryIndex);
        // The fingerprint uses writeLong and the nonce uses m_130103_, and decode pairs them with
        // readLong and m_130258_, so changing either side breaks the stream.
        buffer.writeLong(packet.fingerprint);
        buffer.m_130103_(packet.nonce);
        // The status is read back with m_130066_ given the GiftStatus class.
        buffer.m_130068_(packet.status);
        buffer.m_130130_(packet.gain);
        buffer.m_130130_(packet.multiplierPercent);
        buffer.m_130130_(packet.windowOrdinal);
        buffer.writeLong(packet.validUntilGameTime);
        // The verdict goes out as its ordinal and is rebuilt with Verdict.byOrdinal.
        buffer.m_130130_(packet.favor.verdict().ordinal());
        // gain and required are floored at 0 when sent and capped at 100 and 4 when read, so a
        // gain of -3 arrives as 0 and a gain of 150 arrives as 100.
        buffer.m_130130_(Math.max(0, packet.favor.gain()));
        buffer.writeBoolean(packet.favor.cherished());
        buffer.writeLong(packet.favor.readyAt());
        buffer.m_130130_(Math.max(0, packet.favor.required()));
    }

    public static SyncCultivatorGiftQuotePacket decode(FriendlyByteBuf buffer) {
        return new SyncCultivatorGiftQuotePacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
                buffer.readLong(), buffer.m_130258_(), buffer.m_130066_(CultivatorInteractionService.GiftStatus.class),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readLong(),
                new CompanionIntimacy.Outlook(
                        CompanionIntimacy.Verdict.byOrdinal(buffer.m_130242_()),
                        Math.min(100, buffer.m_130242_()), buffer.readBoolean(), buffer.readLong(),
                        Math.min(4, buffer.m_130242_())));
    }

    public static void handle(SyncCultivatorGiftQuotePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // All checks must pass: f_38840_ equals containerId, the menu is a
            // WanderingCultivatorMenu, its cultivator is non-null, and that entity's m_20148_
            // equals npcUuid. If any check fails, the quote is dropped without notice.
            if (player != null && player.f_36096_.f_38840_ == packet.containerId
                    && player.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getCultivator() != null
                    && menu.getCultivator().asEntity().m_20148_().equals(packet.npcUuid)) {
                menu.acceptGiftQuote(packet.inventoryIndex, packet.fingerprint,
                        packet.nonce, packet.status, packet.gain, packet.multiplierPercent,
                        packet.windowOrdinal, packet.validUntilGameTime, packet.favor);
            }
        });
        context.setPacketHandled(true);
    }
}
