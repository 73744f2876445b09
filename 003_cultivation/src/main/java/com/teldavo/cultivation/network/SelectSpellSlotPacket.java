/*
 * Carries a page and slot from the client. On the server, handle queues work that looks up the
 * sender's cultivation data and runs applyRequest. The capability is synced back to the client
 * only when the selected slot actually changed.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client request to make a slot active; the server revalidates before state changes. */
public class SelectSpellSlotPacket {
    /**
     * Outcome of applyRequest; handle syncs to the client only for CHANGED.
     */
    public enum RequestResult { CHANGED, UNCHANGED, INVALID, STALE_PAGE }

    private final int page;
    private final int slot;

    public SelectSpellSlotPacket(int page, int slot) {
        this.page = page;
        this.slot = slot;
    }
    public static void encode(SelectSpellSlotPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.page);
        buf.m_130130_(msg.slot);
    }
    /**
     * Reads page and then slot, the same order encode writes them, because Java evaluates the
     * constructor arguments left to right.
     */
    public static SelectSpellSlotPacket decode(FriendlyByteBuf buf) {
        return new SelectSpellSlotPacket(buf.m_130242_(), buf.m_130242_());
    }

    public int page() { return page; }
    public int slot() { return slot; }

    /**
     * Checks run in this order. Missing data, or a slot that isValidSpellWheelSlot rejects, gives
     * INVALID. A valid slot on a page other than the current wheel page gives STALE_PAGE, and
     * reselecting the current slot gives UNCHANGED. Example: on page 1 with slot 3 selected, (1,
     * 3) gives UNCHANGED, (1, 4) sets slot 4 and gives CHANGED, and a valid (0, 4) gives
     * STALE_PAGE. The wheel page itself is never changed here.
     */
    public static RequestResult applyRequest(CultivationData data, int page, int slot) {
        if (data == null || !data.isValidSpellWheelSlot(page, slot)) return RequestResult.INVALID;
        if (page != data.getSpellWheelPage()) return RequestResult.STALE_PAGE;
        if (data.getSelectedSpellSlot() == slot) return RequestResult.UNCHANGED;
        data.setSelectedSpellSlot(slot);
        return RequestResult.CHANGED;
    }

    public static void handle(SelectSpellSlotPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;
            CultivationCapability.get(sp).ifPresent(data -> {
                RequestResult result = applyRequest(data, msg.page, msg.slot);
                if (result == RequestResult.CHANGED) {
                    CapabilityEvents.syncToClient(sp);
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
