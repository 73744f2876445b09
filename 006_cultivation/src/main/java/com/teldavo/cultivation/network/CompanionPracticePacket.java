/*
 * Sends a meditation-practice update to the client for CompanionMeditationClient.accept. The
 * record holds two UUIDs, the remove, seated and human flags, and a progress value.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.CompanionMeditationClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CompanionPracticePacket(UUID a, UUID b, boolean remove,
        boolean seated, boolean human, int progress) {
    /**
     * The fields are written as the two UUIDs, the three booleans in the order remove, seated,
     * human, and progress last. decode reads them in the same order because Java evaluates
     * constructor arguments left to right.
     */
    public static void encode(CompanionPracticePacket m, FriendlyByteBuf buffer) {
        buffer.m_130077_(m.a); buffer.m_130077_(m.b);
        buffer.writeBoolean(m.remove); buffer.writeBoolean(m.seated);
        buffer.writeBoolean(m.human); buffer.m_130130_(m.progress);
    }
    public static CompanionPracticePacket decode(FriendlyByteBuf buffer) {
        return new CompanionPracticePacket(buffer.m_130259_(), buffer.m_130259_(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.m_130242_());
    }
    public static void handle(CompanionPracticePacket m, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context network = context.get();
        network.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CompanionMeditationClient.accept(m)));
        network.setPacketHandled(true);
    }
}
