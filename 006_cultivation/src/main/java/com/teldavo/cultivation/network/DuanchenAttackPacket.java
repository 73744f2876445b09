/*
 * Client-to-server request to queue a Duanchen attack for a slot index. The server checks the
 * index and passes accepted requests to DuanchenCombat.enqueue on the main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.moyuan.DuanchenCombat;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record DuanchenAttackPacket(int slot) {
    public static void encode(DuanchenAttackPacket message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.slot);
    }
    public static DuanchenAttackPacket decode(FriendlyByteBuf buffer) {
        return new DuanchenAttackPacket(buffer.m_130242_());
    }
    public static void handle(DuanchenAttackPacket message, Supplier<NetworkEvent.Context> context) {
        var ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Mismatched requests are dropped silently. Slot 9 or -1 fails the 0..8 range test,
            // and an in-range slot must also equal the player's m_150109_().f_35977_ value.
            if (player != null && message.slot >= 0 && message.slot < 9
                    && player.m_150109_().f_35977_ == message.slot) {
                DuanchenCombat.enqueue(player, message.slot);
            }
        });
        ctx.setPacketHandled(true);
    }
}
