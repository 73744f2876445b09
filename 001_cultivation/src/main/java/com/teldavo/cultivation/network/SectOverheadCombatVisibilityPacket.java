/*
 * Tells clients whether one entity's overhead panel should be visible for combat. The entity is
 * named twice, by its numeric id and by its UUID, and both reach
 * SectOverheadPanelVisibilityClient.onCombatVisibilitySync together with the flag. encode and
 * decode keep the order id, UUID, flag.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.SectOverheadPanelVisibilityClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Synchronizes server-authoritative combat visibility for one entity to clients. */
public final class SectOverheadCombatVisibilityPacket {
    private final int entityId;
    /**
     * Carried beside the int id, so the client receives both identifiers of the same entity.
     */
    private final UUID entityUuid;
    private final boolean combatVisible;

    public SectOverheadCombatVisibilityPacket(int entityId, UUID entityUuid, boolean combatVisible) {
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.combatVisible = combatVisible;
    }

    public static void encode(SectOverheadCombatVisibilityPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.entityUuid);
        buffer.writeBoolean(message.combatVisible);
    }

    public static SectOverheadCombatVisibilityPacket decode(FriendlyByteBuf buffer) {
        return new SectOverheadCombatVisibilityPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(SectOverheadCombatVisibilityPacket message,
            Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // This runs only on the client; on a dedicated server the queued work does nothing. The
        // packet is marked handled right away, before that work runs.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SectOverheadPanelVisibilityClient.onCombatVisibilitySync(
                        message.entityId,
                        message.entityUuid,
                        message.combatVisible)));
        context.setPacketHandled(true);
    }
}
