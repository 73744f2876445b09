/*
 * Carries one chunk of a player's list of name components from server to client, split into
 * numbered chunks of at most 256 names tied to a sequence number. The compact constructor checks
 * the chunk's shape and keeps its own copies of the names. encode and decode write and read the
 * fields in the same order, and handle passes each received chunk to DemonHatredClient on the
 * client's work queue.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DemonHatredClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record DemonHatredNamesPacket(UUID playerId, long sequence, int chunkIndex, boolean last,
        List<Component> mothers) {
    /**
     * Every chunk except the last must hold exactly this many names; for example 600 names go out
     * as chunks 0 and 1 with 256 each, then chunk 2 with 88 and last set.
     */
    public static final int NAMES_PER_CHUNK = 256;

    public DemonHatredNamesPacket {
        // A last chunk may hold anywhere from zero to 256 names.
        if (sequence < 0L || chunkIndex < 0 || mothers.size() > NAMES_PER_CHUNK
                || !last && mothers.size() != NAMES_PER_CHUNK) {
            throw new IllegalArgumentException("Invalid vendetta name chunk");
        }
        // Keep independent copies of the names in an immutable list.
        mothers = mothers.stream().map(Component::m_6881_)
                .map(c -> (Component) c).toList();
    }

    public static void encode(DemonHatredNamesPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        buffer.m_130103_(packet.sequence);
        buffer.m_130130_(packet.chunkIndex);
        buffer.writeBoolean(packet.last);
        buffer.m_130130_(packet.mothers.size());
        packet.mothers.forEach(buffer::m_130083_);
    }

    public static DemonHatredNamesPacket decode(FriendlyByteBuf buffer) {
        UUID owner = buffer.m_130259_();
        long sequence = buffer.m_130258_();
        int chunk = buffer.m_130242_();
        boolean last = buffer.readBoolean();
        int count = buffer.m_130242_();
        // The count is bounded before the list is allocated, and the constructor then repeats the
        // chunk-shape checks on the decoded values.
        if (count < 0 || count > NAMES_PER_CHUNK) throw new IllegalArgumentException("Invalid vendetta name count");
        List<Component> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) names.add(buffer.m_130238_());
        return new DemonHatredNamesPacket(owner, sequence, chunk, last, names);
    }

    public static void handle(DemonHatredNamesPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Chunks arriving in any other direction are marked handled without being applied.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> DemonHatredClient.accept(packet)));
        }
        context.setPacketHandled(true);
    }
}
