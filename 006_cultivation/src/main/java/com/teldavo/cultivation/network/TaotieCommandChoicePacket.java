/*
 * Receives a player's choice of Taotie command mode and applies it on the server once, inside an
 * open order window. handle runs on the server work queue and checks the sender and the window
 * stored in persistent data. It then consumes the window, stores the mode in the cultivation
 * capability and syncs the capability back to the client.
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

public record TaotieCommandChoicePacket(int mode) {
    public static void encode(TaotieCommandChoicePacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.mode);
    }

    public static TaotieCommandChoicePacket decode(FriendlyByteBuf buffer) {
        return new TaotieCommandChoicePacket(buffer.readInt());
    }

    public static void handle(TaotieCommandChoicePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Ignored unless the sender exists, passes m_6084_, has learned TAOTIE_COMMAND, sent a
            // mode from 0 to 5, and holds a TaotieOrderWindow158 value not below
            // player.m_9236_().m_46467_().
            if (player == null || !player.m_6084_()
                    || !BeastDivineAccess.learned(player, Spell.TAOTIE_COMMAND)
                    || packet.mode < 0 || packet.mode > 5
                    || !player.getPersistentData().m_128441_("TaotieOrderWindow158")
                    || player.getPersistentData().m_128454_("TaotieOrderWindow158")
                            < player.m_9236_().m_46467_()) {
                return;
            }
            // Removing the key makes the window single-use, so a second choice packet finds no key
            // and is ignored.
            player.getPersistentData().m_128473_("TaotieOrderWindow158");
            CultivationCapability.get(player).ifPresent(data -> {
                data.taotie.mode(packet.mode);
                CapabilityEvents.syncToClient(player);
            });
        });
        context.setPacketHandled(true);
    }
}
