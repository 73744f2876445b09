/*
 * Client toggle for the player's death realm-loss preference. apply stores the choice only when
 * DeathRealmLossRules.mayChoose allows it. It refreshes the rules and syncs the capability even
 * when refused, so a refused request still pushes the server's state back to the client. apply
 * returns whether the choice was allowed, and the packet handler ignores that result.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.DeathRealmLossRules;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SetDeathRealmLossPacket(boolean enabled) {
    public static void encode(SetDeathRealmLossPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enabled);
    }

    public static SetDeathRealmLossPacket decode(FriendlyByteBuf buffer) {
        return new SetDeathRealmLossPacket(buffer.readBoolean());
    }

    public static boolean apply(ServerPlayer player, boolean enabled) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Without cultivation data nothing is refreshed or synced, and false is returned.
        if (data == null) return false;
        // Permission is checked on the server each time, so the client's flag alone never changes
        // the preference.
        boolean allowed = DeathRealmLossRules.mayChoose(player);
        if (allowed) data.setDeathRealmLossPreferenceEnabled(enabled);
        DeathRealmLossRules.refresh(player, data);
        CapabilityEvents.syncToClient(player);
        return allowed;
    }

    public static void handle(SetDeathRealmLossPacket packet,
                              Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) apply(player, packet.enabled);
        });
        ctx.setPacketHandled(true);
    }
}
