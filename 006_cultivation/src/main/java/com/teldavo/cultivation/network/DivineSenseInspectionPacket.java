/*
 * Carries up to eight chat lines about one entity, tagged with a dimension id, entity id and UUID,
 * from server to client, where DivineSenseInspectionHud.receive takes them on the main thread.
 * encode and decode share one field order: dimension, entity id, UUID, line count, then each line.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DivineSenseInspectionHud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DivineSenseInspectionPacket(ResourceLocation dimension, int entityId, UUID uuid, List<Component> lines) {
    /**
     * The compact constructor runs for direct construction and for decode alike, so every instance
     * holds at most eight lines. List.copyOf stores an unmodifiable list and rejects null lines.
     */
    public DivineSenseInspectionPacket {
        if (lines.size() > 8) throw new IllegalArgumentException("Too many inspection lines");
        lines = List.copyOf(lines);
    }

    public static void encode(DivineSenseInspectionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.uuid);
        buffer.m_130130_(packet.lines.size());
        packet.lines.forEach(buffer::m_130083_);
    }

    public static DivineSenseInspectionPacket decode(FriendlyByteBuf buffer) {
        var dimension = buffer.m_130281_();
        var entityId = buffer.m_130242_();
        var uuid = buffer.m_130259_();
        var count = buffer.m_130242_();
        // The count is checked before the list is sized or looped over. A wire count of 9 or -1
        // throws instead of allocating or reading further.
        if (count < 0 || count > 8) throw new IllegalArgumentException("Invalid inspection size");
        var lines = new ArrayList<Component>(count);
        for (int i = 0; i < count; i++) lines.add(buffer.m_130238_());
        return new DivineSenseInspectionPacket(dimension, entityId, uuid, lines);
    }

    public static void handle(DivineSenseInspectionPacket packet,
            Supplier<NetworkEvent.Context> source) {
        var context = source.get();
        // The HUD call is queued for the main thread and runs only on the client distribution. The
        // packet is marked handled either way.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DivineSenseInspectionHud.receive(packet)));
        context.setPacketHandled(true);
    }
}
