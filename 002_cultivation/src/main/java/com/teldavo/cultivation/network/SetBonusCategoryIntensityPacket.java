/*
 * Client request to set, as a percent, how strongly one cultivation bonus category applies. The
 * category travels as a string id of at most 64 characters and is resolved on the server with
 * CultivationBonusCategory.byId, and unknown ids are ignored. When the stored intensity differs
 * from the request, the server stores the new value and syncs the cultivation data back to the
 * player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetBonusCategoryIntensityPacket {
    private final String categoryId;
    private final int percent;

    public SetBonusCategoryIntensityPacket(String categoryId, int percent) {
        // Every instance goes through this constructor, decode included. So a received percent of
        // 250 becomes 100 and -5 becomes 0 before handle sees it, and a null id becomes an empty
        // string.
        this.categoryId = categoryId == null ? "" : categoryId;
        this.percent = Math.max(0, Math.min(100, percent));
    }

    public static void encode(SetBonusCategoryIntensityPacket msg, FriendlyByteBuf buf) {
        // The 64 limit here must match the one passed to m_130136_ in decode.
        buf.m_130072_(msg.categoryId, 64);
        buf.m_130130_(msg.percent);
    }

    public static SetBonusCategoryIntensityPacket decode(FriendlyByteBuf buf) {
        return new SetBonusCategoryIntensityPacket(buf.m_130136_(64), buf.m_130242_());
    }

    public static void handle(SetBonusCategoryIntensityPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            CultivationBonusCategory category = CultivationBonusCategory.byId(msg.categoryId);
            if (category == null) return;
            CultivationCapability.get(player).ifPresent(data -> {
                // An unchanged value returns early, so no sync is sent for it.
                if (data.getBonusCategoryIntensity(category) == msg.percent) return;
                data.setBonusCategoryIntensity(category, msg.percent);
                if (category == CultivationBonusCategory.MAX_QI) {
                    // After the MAX_QI intensity changes, current qi is passed back through
                    // setCurrentQi with its own value, so whatever that setter enforces is applied
                    // again under the new intensity.
                    data.setCurrentQi(data.getCurrentQi());
                }
                CapabilityEvents.syncToClient(player);
            });
        });
        ctx.setPacketHandled(true);
    }
}
