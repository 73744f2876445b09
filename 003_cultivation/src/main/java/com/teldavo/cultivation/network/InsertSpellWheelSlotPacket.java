/*
 * Applies a client request to place a spell into a slot on one page of the player's spell wheel.
 * applyRequest validates the page and requires it to be the currently selected page. It also
 * rejects escape techniques and delegates placement to UnifiedSpellLoadout.insertSlot, collapsing
 * its results into four request outcomes. handle runs this on the server thread, syncing and
 * playing a sound on insertion and showing the page capacity when the page is full.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class InsertSpellWheelSlotPacket {

    public enum RequestResult { INSERTED, PAGE_FULL, INVALID, STALE_PAGE; }

    private final int page;
    private final int index;
    private final String spellId;
    private final int sourceSlot;

    public InsertSpellWheelSlotPacket(int page, int index, String spellId, int sourceSlot) {
        this.page = page;
        this.index = index;
        // A null spell id becomes an empty string so encode never writes null.
        this.spellId = spellId == null ? "" : spellId;
        this.sourceSlot = sourceSlot;
    }

    public static void encode(InsertSpellWheelSlotPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.page);
        buf.m_130130_(msg.index);
        buf.m_130072_(msg.spellId, 64);
        // sourceSlot is shifted up by one on the wire and decode subtracts one, so a value of -1
        // travels as 0 and comes back as -1.
        buf.m_130130_(msg.sourceSlot + 1);
    }

    public static InsertSpellWheelSlotPacket decode(FriendlyByteBuf buf) {
        int page = buf.m_130242_();
        int index = buf.m_130242_();
        // The read limit of 64 matches the write limit in encode.
        String id = buf.m_130136_(64);
        int source = buf.m_130242_() - 1;
        return new InsertSpellWheelSlotPacket(page, index, id, source);
    }

    public int page() { return page; }
    public int index() { return index; }
    public String spellId() { return spellId; }
    public int sourceSlot() { return sourceSlot; }

    public static RequestResult applyRequest(CultivationData data, int page, int index,
                                             String spellId, int sourceSlot) {
        if (data == null || !CultivationData.isValidSpellWheelPage(page)) {
            return RequestResult.INVALID;
        }
        // A request for a page other than the selected one is STALE_PAGE rather than INVALID.
        if (page != data.getSpellWheelPage()) {
            return RequestResult.STALE_PAGE;
        }
        // 逃生术禁止填入轮盘。
        Spell spell = Spell.byId(spellId == null ? "" : spellId);
        // An id that resolves to no spell is not rejected here; insertSlot reports it as
        // UNKNOWN_SPELL, which maps to INVALID.
        if (spell != null && spell.isEscapeTechnique()) {
            return RequestResult.INVALID;
        }
        return switch (UnifiedSpellLoadout.insertSlot(data, page, index, spellId, sourceSlot)) {
            case INSERTED -> RequestResult.INSERTED;
            case PAGE_FULL -> RequestResult.PAGE_FULL;
            case INVALID_PAGE, INVALID_INDEX, UNKNOWN_SPELL -> RequestResult.INVALID;
        };
    }

    public static void handle(InsertSpellWheelSlotPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            CultivationCapability.get(player).ifPresent(data -> {
                RequestResult result = applyRequest(data,
                        msg.page, msg.index, msg.spellId, msg.sourceSlot);
                // Only INSERTED triggers a sync and sound; INVALID and STALE_PAGE return with no
                // feedback to the player.
                if (result == RequestResult.INSERTED) {
                    CapabilityEvents.syncToClient(player);
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6f, 1.3f);
                } else if (result == RequestResult.PAGE_FULL) {
                    player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.spell_wheel.page_full",
                            data.getSpellWheelCapacity()), true);
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
