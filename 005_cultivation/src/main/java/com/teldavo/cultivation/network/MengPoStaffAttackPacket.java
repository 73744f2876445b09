/*
 * Asks the server to begin a staff cast, sending a slot number and the stack the client expects.
 * The server calls MengPoStaffCasting.begin with false only after checking both against the
 * sender's current inventory state. A request whose slot or stack no longer matches is silently
 * ignored.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.MengPoStaffCasting;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record MengPoStaffAttackPacket(int slot, ItemStack expected) {
    public static void encode(MengPoStaffAttackPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.slot);
        buffer.m_130055_(packet.expected);
    }

    public static MengPoStaffAttackPacket decode(FriendlyByteBuf buffer) {
        return new MengPoStaffAttackPacket(buffer.m_130242_(), buffer.m_130267_());
    }

    public static void handle(MengPoStaffAttackPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // The slot must lie in 0 to 8, so values such as -1 or 9 fail here before the
            // inventory comparisons run.
            if (player != null && packet.slot >= 0 && packet.slot < 9
                    && player.m_150109_().f_35977_ == packet.slot
                    && ItemStack.m_41728_(player.m_21205_(), packet.expected)) {
                MengPoStaffCasting.begin(player, false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
