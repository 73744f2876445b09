/*
 * Sends a maid roster from the server to a client: one entry per maid with its id, display name
 * and order, plus the selected id. The entry count is written first so decode knows how many
 * entries follow. The selected id comes after every entry. On receipt the client opens the maid
 * command screen with the decoded packet.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MaidCommandScreen;
import com.teldavo.cultivation.compat.maid.MaidCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MaidCommandSnapshotPacket(List<MaidCommandSnapshotPacket.Entry> entries, UUID selected) {
    public record Entry(UUID id, Component name, MaidCommands.Order order) {}

    public static void encode(MaidCommandSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entries.size());
        for (Entry entry : packet.entries) {
            buffer.m_130077_(entry.id());
            buffer.m_130083_(entry.name());
            buffer.m_130068_(entry.order());
        }
        buffer.m_130077_(packet.selected);
    }

    public static MaidCommandSnapshotPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // A negative count or one above 64 is rejected before any entry is read. This keeps a bad
        // count from driving the loop, and the exception aborts decoding of the packet.
        if (size < 0 || size > 64) {
            throw new IllegalArgumentException("Maid command roster size");
        }
        List<Entry> entries = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            entries.add(new Entry(buffer.m_130259_(), buffer.m_130238_(), buffer.m_130066_(MaidCommands.Order.class)));
        }
        // List.copyOf makes the decoded roster unmodifiable, and the selected id is read only
        // after all entries.
        return new MaidCommandSnapshotPacket(List.copyOf(entries), buffer.m_130259_());
    }

    public static void handle(MaidCommandSnapshotPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> MaidCommandScreen.open(packet)));
        context.get().setPacketHandled(true);
    }
}
