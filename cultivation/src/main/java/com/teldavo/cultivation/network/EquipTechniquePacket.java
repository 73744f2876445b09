package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: equips a learned cultivation technique, or takes it off when it is already
 * equipped. The slot count is the server's (a request for a slot the player lacks is refused).
 */
public class EquipTechniquePacket {
    private final String techniqueId;

    public EquipTechniquePacket(String techniqueId) {
        this.techniqueId = techniqueId == null ? "" : techniqueId;
    }

    public static void encode(EquipTechniquePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.techniqueId, 64);
    }

    public static EquipTechniquePacket decode(FriendlyByteBuf buf) {
        return new EquipTechniquePacket(buf.m_130136_(64));
    }

    public static void handle(EquipTechniquePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, EquipTechniquePacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) {
                CapabilityEvents.syncToClient(player);
                // A change that leaves the natal sword bond dormant recalls its strike.
                com.teldavo.cultivation.event.NatalSwordBondService.onTechniqueLoadoutChanged(player);
            }
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, EquipTechniquePacket msg) {
        if (msg.techniqueId.isEmpty()) return false;
        if (data.isTechniqueEquipped(msg.techniqueId)) {
            return data.unequipTechnique(msg.techniqueId) == CultivationData.TechniqueUnequipResult.UNEQUIPPED;
        }
        return data.equipTechnique(msg.techniqueId) == CultivationData.TechniqueEquipResult.EQUIPPED;
    }
}
