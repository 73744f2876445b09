/*
 * Client-to-server reply carrying nonce, action code, build flag and duration, forwarded to
 * DongtianService.grantAction for the sending player. It is dropped when no sender is attached.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.dongtian.DongtianService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record DongtianGrantActionPacket(UUID nonce, int action, boolean build, int duration) {
    /**
     * This field order must match decode exactly: nonce, action, build, duration.
     */
    public static void encode(DongtianGrantActionPacket m, FriendlyByteBuf b) { b.m_130077_(m.nonce); b.m_130130_(m.action); b.writeBoolean(m.build); b.m_130130_(m.duration); }
    public static DongtianGrantActionPacket decode(FriendlyByteBuf b) { return new DongtianGrantActionPacket(b.m_130259_(), b.m_130242_(), b.readBoolean(), b.m_130242_()); }
    public static void handle(DongtianGrantActionPacket m, Supplier<NetworkEvent.Context> c) { var x = c.get(); x.enqueueWork(() -> { if (x.getSender() != null) DongtianService.grantAction(x.getSender(), m.nonce, m.action, m.build, m.duration); }); x.setPacketHandled(true); }
}
