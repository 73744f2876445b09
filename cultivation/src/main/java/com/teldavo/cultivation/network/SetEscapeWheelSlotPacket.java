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
 * Client to server: puts a learned spell into one slot of the escape wheel, or clears the slot
 * with an empty id.
 */
public class SetEscapeWheelSlotPacket {
    private final int slot;
    private final String spellId;

    public SetEscapeWheelSlotPacket(int slot, String spellId) {
        this.slot = slot;
        this.spellId = spellId == null ? "" : spellId;
    }

    public static void encode(SetEscapeWheelSlotPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.slot);
        buf.m_130072_(msg.spellId, 64);
    }

    public static SetEscapeWheelSlotPacket decode(FriendlyByteBuf buf) {
        return new SetEscapeWheelSlotPacket(buf.m_130242_(), buf.m_130136_(64));
    }

    public static void handle(SetEscapeWheelSlotPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, SetEscapeWheelSlotPacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, SetEscapeWheelSlotPacket msg) {
        if (!msg.spellId.isEmpty()) {
            Spell spell = Spell.byId(msg.spellId);
            if (spell == null || !data.hasSpell(spell)) return false;
        }
        return data.trySetEscapeWheelSlotAt(msg.slot, msg.spellId);
    }
}
