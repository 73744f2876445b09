package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: picks the escape technique bound to the escape key (from the spell wheel). An
 * empty id clears it; otherwise it must be a learned escape technique.
 */
public class EquipEscapeTechniquePacket {
    private final String spellId;

    public EquipEscapeTechniquePacket(String spellId) {
        this.spellId = spellId == null ? "" : spellId;
    }

    public static void encode(EquipEscapeTechniquePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.spellId, 64);
    }

    public static EquipEscapeTechniquePacket decode(FriendlyByteBuf buf) {
        return new EquipEscapeTechniquePacket(buf.m_130136_(64));
    }

    public static void handle(EquipEscapeTechniquePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, EquipEscapeTechniquePacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, EquipEscapeTechniquePacket msg) {
        if (!msg.spellId.isEmpty()) {
            Spell spell = Spell.byId(msg.spellId);
            if (spell == null || !spell.isEscapeTechnique() || !data.hasSpell(spell)) return false;
        }
        return data.setEquippedEscapeTechniqueId(msg.spellId);
    }
}
