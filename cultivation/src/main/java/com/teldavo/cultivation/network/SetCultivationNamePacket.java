package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: sets the player's cultivation name from the edit-name panel.
 */
public class SetCultivationNamePacket {
    /** Longest name kept, the edit box's limit. */
    public static final int MAX_NAME_LENGTH = 16;

    private final String name;

    public SetCultivationNamePacket(String name) {
        this.name = name == null ? "" : name;
    }

    public static void encode(SetCultivationNamePacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.name, 64);
    }

    public static SetCultivationNamePacket decode(FriendlyByteBuf buf) {
        return new SetCultivationNamePacket(buf.m_130136_(64));
    }

    public static void handle(SetCultivationNamePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) handleServerForGameTest(player, msg);
        });
        ctx.setPacketHandled(true);
    }

    /** Applies the request for this player (the sender) and syncs the result back to the client. */
    public static void handleServerForGameTest(ServerPlayer player, SetCultivationNamePacket msg) {
        CultivationCapability.get(player).ifPresent(data -> {
            if (apply(data, msg)) CapabilityEvents.syncToClient(player);
        });
    }

    /** Changes the data as requested; true when something changed. */
    static boolean apply(CultivationData data, SetCultivationNamePacket msg) {
        String name = sanitizeName(msg.name);
        if (name.equals(data.getCustomName())) return false;
        data.setCustomName(name);
        return true;
    }

    /**
     * Cleans a requested name: drops control characters and the formatting sign, trims the ends
     * and cuts it to {@link #MAX_NAME_LENGTH} characters. Null becomes empty.
     */
    public static String sanitizeName(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length());
        raw.codePoints().filter(c -> !Character.isISOControl(c) && c != 0xA7).forEach(out::appendCodePoint);
        String name = out.toString().trim();
        if (name.codePointCount(0, name.length()) > MAX_NAME_LENGTH) {
            name = name.substring(0, name.offsetByCodePoints(0, MAX_NAME_LENGTH)).trim();
        }
        return name;
    }
}
