/*
 * Carries a bonus category id and an on/off flag from the client to the server. The handler queues
 * work on the server thread, and handleServerForGameTest looks up the sender's cultivation data,
 * applies the change and syncs back only when apply reports one. Unknown ids change nothing.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: turns one cultivation bonus category on or off.
 */
public class ToggleBonusCategoryPacket {
    private final String categoryId;
    private final boolean enabled;

    public ToggleBonusCategoryPacket(String categoryId, boolean enabled) {
        // A null id becomes the empty string, so encode never receives null.
        this.categoryId = categoryId == null ? "" : categoryId;
        this.enabled = enabled;
    }

    public static void encode(ToggleBonusCategoryPacket msg, FriendlyByteBuf buf) {
        // The cap of 64 is also used by decode, and the two must stay equal for the packet to read
        // back.
        buf.m_130072_(msg.categoryId, 64);
        buf.writeBoolean(msg.enabled);
    }

    public static ToggleBonusCategoryPacket decode(FriendlyByteBuf buf) {
        // Reads in write order: the string first, then the boolean.
        return new ToggleBonusCategoryPacket(buf.m_130136_(64), buf.readBoolean());
    }

    public static void handle(ToggleBonusCategoryPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, ToggleBonusCategoryPacket msg) {
        // A player without the capability is skipped without a sync.
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, ToggleBonusCategoryPacket msg) {
        CultivationBonusCategory category = CultivationBonusCategory.byId(msg.categoryId);
        // An unknown id returns false, so nothing changes and no sync is sent.
        if (category == null) return false;
        data.setBonusCategoryEnabled(category, msg.enabled);
        // Returns true for any known category, even one already in the requested state, so a
        // repeated request still syncs.
        return true;
    }
}
