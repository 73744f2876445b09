/*
 * Client request to switch the selected spell wheel page. The client turns a number key into a
 * page index with pageIndexForNumber. On the server, applyRequest validates the page through
 * CultivationData.isValidSpellWheelPage, and a real change is sent back with
 * CapabilityEvents.syncToClient. applyRequest has no networking in it, so its outcome can be
 * checked on its own.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SelectSpellWheelPagePacket {

    /**
     * Outcome of applyRequest: INVALID for null data or a page that fails validation, otherwise
     * whether setSpellWheelPage reported a change.
     */
    public enum RequestResult {
        CHANGED,
        UNCHANGED,
        INVALID
    }

    private final int page;

    public SelectSpellWheelPagePacket(int page) {
        this.page = page;
    }

    public int page() {
        return page;
    }

    /** 客户端按键映射：数字 n -> 法术盘 n-1，无效页返回 -1。 */
    public static int pageIndexForNumber(int number) {
        int page = number - 1;
        return CultivationData.isValidSpellWheelPage(page) ? page : -1;
    }

    public static void encode(SelectSpellWheelPagePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.page);
    }

    public static SelectSpellWheelPagePacket decode(FriendlyByteBuf buf) {
        return new SelectSpellWheelPagePacket(buf.m_130242_());
    }

    public static RequestResult applyRequest(CultivationData data, int page) {
        if (data == null || !CultivationData.isValidSpellWheelPage(page)) {
            return RequestResult.INVALID;
        }
        // Validation comes before any write, so an invalid page leaves the data untouched; the
        // setter's boolean alone picks CHANGED or UNCHANGED.
        return data.setSpellWheelPage(page) ? RequestResult.CHANGED : RequestResult.UNCHANGED;
    }

    public static void handle(SelectSpellWheelPagePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // When the player has no cultivation capability, the request is dropped with nothing
            // sent back.
            CultivationCapability.get(player).ifPresent(data -> {
                // 只有真正改变选中页才回传，值不变则不发同步。
                if (applyRequest(data, msg.page) == RequestResult.CHANGED) {
                    CapabilityEvents.syncToClient(player);
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
