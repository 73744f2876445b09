/*
 * Carries a maid entity's id and UUID, a nonce and an appearance string. When handled, it passes
 * the record on the main thread to MaidCultivationScreen.confirmAppearance, and only on a client
 * dist.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.MaidCultivationScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MaidAppearancePromptPacket(int entityId, UUID entityUuid, String nonce, String appearance) {
    public static void encode(MaidAppearancePromptPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        // The caps of 64 and 512 must stay equal to the ones decode reads with.
        buffer.m_130072_(packet.nonce, 64);
        buffer.m_130072_(packet.appearance, 512);
    }

    public static MaidAppearancePromptPacket decode(FriendlyByteBuf buffer) {
        return new MaidAppearancePromptPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130136_(64), buffer.m_130136_(512));
    }

    public static void handle(MaidAppearancePromptPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor keeps the client screen class from being called on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MaidCultivationScreen.confirmAppearance(packet)));
        ctx.setPacketHandled(true);
    }
}
