/*
 * Empty client-to-server request that triggers one realm sedimentation exchange for the sender.
 * apply returns false for a null player, one failing its two state checks, or one without
 * CultivationData. Otherwise it tries RealmSedimentation.exchange and reports the outcome with a
 * sedimentation.hotkey.* message. It syncs capability data to the client only when the exchange
 * succeeds.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmSedimentation;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SedimentationPacket() {
    public static void encode(SedimentationPacket packet, FriendlyByteBuf buffer) {}

    public static SedimentationPacket decode(FriendlyByteBuf buffer) {
        return new SedimentationPacket();
    }

    public static boolean apply(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        // The cost is read before exchange runs, so both messages show the price of this exchange.
        long cost = RealmSedimentation.nextCost(data);
        if (!RealmSedimentation.exchange(data)) {
            // Insufficient is chosen only when sedimentation is available, the cost is positive
            // and progress is below it. For example, a cost of 500 with progress 320 gives
            // insufficient, while a cost of 0 gives unavailable.
            boolean insufficient = RealmSedimentation.available(data)
                    && cost > 0L
                    && data.getCultivationProgress() < cost;
            player.m_5661_(Component.m_237110_(
                    "sedimentation.hotkey." + (insufficient ? "insufficient" : "unavailable"), cost), true);
            return false;
        }
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_("sedimentation.hotkey.success", cost), true);
        return true;
    }

    public static void handle(SedimentationPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> apply(context.getSender()));
        context.setPacketHandled(true);
    }
}
