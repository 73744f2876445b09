/*
 * Client-to-server request carrying a nonce, a cycling flag, and time and weather values. The
 * server passes them unchanged to DongtianClimateRuntime.apply for the sending player. Fields are
 * written and read in the same order: nonce, cycling, time, weather.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DongtianClimateActionPacket(UUID nonce, boolean cycling, int time, int weather) {
    public static void encode(DongtianClimateActionPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.writeBoolean(message.cycling);
        buffer.m_130130_(message.time);
        buffer.m_130130_(message.weather);
    }

    public static DongtianClimateActionPacket decode(FriendlyByteBuf buffer) {
        return new DongtianClimateActionPacket(buffer.m_130259_(), buffer.readBoolean(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(DongtianClimateActionPacket message, Supplier<NetworkEvent.Context> context) {
        // Runs only when a sending player is attached; without one, the packet is still marked
        // handled and nothing else happens.
        var ctx = context.get(); ctx.enqueueWork(() -> { if (ctx.getSender() != null) DongtianClimateRuntime.apply(ctx.getSender(), message.nonce, message.cycling, message.time, message.weather); }); ctx.setPacketHandled(true);
    }
}
