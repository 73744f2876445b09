package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: the player's preference whether their spells may break terrain. The
 * server's forced-off rule still wins when the spell resolves
 * (CapabilityEvents.applySpellTerrainRuleSnapshot).
 */
public class SetSpellTerrainDestructionPacket {
    private final boolean enabled;

    public SetSpellTerrainDestructionPacket(boolean enabled) {
        this.enabled = enabled;
    }

    public static void encode(SetSpellTerrainDestructionPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static SetSpellTerrainDestructionPacket decode(FriendlyByteBuf buf) {
        return new SetSpellTerrainDestructionPacket(buf.readBoolean());
    }

    public static void handle(SetSpellTerrainDestructionPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, SetSpellTerrainDestructionPacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, SetSpellTerrainDestructionPacket msg) {
        data.setSpellTerrainDestructionEnabled(msg.enabled);
        CapabilityEvents.applySpellTerrainRuleSnapshot(data);
        return true;
    }
}
