/*
 * Server-to-client prompt with a nonce and a guest name that opens DongtianGrantScreen on the
 * client's main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.DongtianGrantScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DongtianGrantPromptPacket(UUID nonce, String guest) {
    /**
     * encode and decode pass the same limit of 64 for the guest string, so both sides agree on its
     * bound.
     */
    public static void encode(DongtianGrantPromptPacket m, FriendlyByteBuf b) { b.m_130077_(m.nonce); b.m_130072_(m.guest, 64); }
    public static DongtianGrantPromptPacket decode(FriendlyByteBuf b) { return new DongtianGrantPromptPacket(b.m_130259_(), b.m_130136_(64)); }
    public static void handle(DongtianGrantPromptPacket m, Supplier<NetworkEvent.Context> c) { var x = c.get(); x.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DongtianGrantScreen.open(m))); x.setPacketHandled(true); }
}
