/*
 * Sends the client's chosen Mowu Command mode to the server. The server applies it only if the
 * player has learned the spell and a persistent-data window key is present and not expired.
 * Accepting a choice removes the key, so each window takes a single choice.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Mode choice for the Mowu Command, accepted only while the order window is open. */
public record MowuCommandChoicePacket(int mode) {
    public static void encode(MowuCommandChoicePacket p, FriendlyByteBuf b) {
        b.writeInt(p.mode);
    }

    public static MowuCommandChoicePacket decode(FriendlyByteBuf b) {
        return new MowuCommandChoicePacket(b.readInt());
    }

    public static void handle(MowuCommandChoicePacket p, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c = s.get();
        c.enqueueWork(() -> {
            ServerPlayer s2 = c.getSender();
            // Drops the packet when there is no sender or the sender fails m_6084_. It is also
            // dropped when the spell is unlearned, the mode is outside 0 to 5, the key is absent,
            // or the stored window value is below the level's m_46467_ value.
            if (s2 == null || !s2.m_6084_() || !BeastDivineAccess.learned(s2, Spell.MOWU_COMMAND)
                    || p.mode < 0 || p.mode > 5 || !s2.getPersistentData().m_128441_("MowuOrderWindow171")
                    || s2.getPersistentData().m_128454_("MowuOrderWindow171") < s2.m_9236_().m_46467_()) return;
            // The key is removed before the capability lookup, so the window closes even if the
            // capability is absent.
            s2.getPersistentData().m_128473_("MowuOrderWindow171");
            CultivationCapability.get(s2).ifPresent(d -> {
                d.mowu.mode(p.mode);
                // Resyncs so the client sees the new mode.
                CapabilityEvents.syncToClient(s2);
            });
        });
        c.setPacketHandled(true);
    }
}
