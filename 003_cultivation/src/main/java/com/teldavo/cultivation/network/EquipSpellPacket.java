/*
 * Lets the client ask the server to put a spell, or an empty id, into one slot of a spell wheel
 * page. handle refuses escape techniques with a message. applyRequest then checks that the slot is
 * valid, that the page is the current wheel page and that the spell is not an escape technique,
 * before UnifiedSpellLoadout.setSlot changes the loadout. The client is resynced only when the
 * loadout actually changed; invalid and stale requests are dropped without reply.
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
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S packet used by the spell wheel to equip / unequip a spell into one slot
 * of a wheel page. The page must be the server's current wheel page.
 */
public class EquipSpellPacket {
    private final int page;
    private final int slot;
    private final String spellId;

    /**
     * Outcome of applyRequest; STALE_PAGE means the slot is valid but its page is not the current
     * wheel page.
     */
    public enum RequestResult {
        CHANGED,
        UNCHANGED,
        INVALID,
        STALE_PAGE
    }

    public EquipSpellPacket(int page, int slot, String spellId) {
        this.page = page;
        this.slot = slot;
        // A null id becomes the empty string, so encode never writes null.
        this.spellId = spellId == null ? "" : spellId;
    }

    public static void encode(EquipSpellPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.page);
        buf.m_130130_(msg.slot);
        // The id is limited to 64 characters both when written and when read.
        buf.m_130072_(msg.spellId, 64);
    }

    public static EquipSpellPacket decode(FriendlyByteBuf buf) {
        return new EquipSpellPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(64));
    }

    public int page()        { return page; }
    public int slot()        { return slot; }
    public String spellId()  { return spellId; }

    public static RequestResult applyRequest(CultivationData data, int page, int slot,
                                             String spellId) {
        // Slot validity is checked before the page, so a bad slot reports INVALID even when the
        // page is also stale.
        if (data == null || !data.isValidSpellWheelSlot(page, slot)) {
            return RequestResult.INVALID;
        }
        if (page != data.getSpellWheelPage()) {
            return RequestResult.STALE_PAGE;
        }
        // Only a known escape technique is refused here; any other id, including one Spell.byId
        // does not recognise, goes on to setSlot.
        Spell spell = Spell.byId(spellId == null ? "" : spellId);
        if (spell != null && spell.isEscapeTechnique()) {
            return RequestResult.INVALID;
        }
        UnifiedSpellLoadout.MutationResult result =
                UnifiedSpellLoadout.setSlot(data, page, slot, spellId);
        return switch (result) {
            case CHANGED -> RequestResult.CHANGED;
            case UNCHANGED -> RequestResult.UNCHANGED;
            // Both slot and unknown-spell failures from setSlot map to INVALID, and the switch
            // must name every MutationResult value.
            case INVALID_SLOT, UNKNOWN_SPELL -> RequestResult.INVALID;
        };
    }

    public static void handle(EquipSpellPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            CultivationCapability.get(player).ifPresent(data -> {
                // This check repeats the one in applyRequest so the player gets a message, since
                // applyRequest alone would return INVALID without one.
                Spell spell = Spell.byId(msg.spellId == null ? "" : msg.spellId);
                if (spell != null && spell.isEscapeTechnique()) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.escape_technique.use_wheel"), true);
                    return;
                }

                RequestResult result = applyRequest(data, msg.page, msg.slot, msg.spellId);
                // UNCHANGED, INVALID and STALE_PAGE send nothing back to the client.
                if (result == RequestResult.CHANGED) {
                    CapabilityEvents.syncToClient(player);
                }
            });
        });
        ctx.setPacketHandled(true);
    }
}
