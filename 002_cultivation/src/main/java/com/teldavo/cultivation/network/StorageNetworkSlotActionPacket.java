/*
 * Carries a client click on a storage-network slot to the server. Along with the click it sends
 * the state the client acted on: snapshot revision and index, client menu state id, and the
 * carried item's registry id, count and tag hash. hasValidWireShape runs both before encoding and
 * after decoding, so one rule set governs both directions. handle confirms the sender's open menu
 * and passes every field, plus m_46467_ from the player's level, to
 * StorageNetworkMenu.applyNetworkSlotAction.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageNetworkMenu;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraftforge.network.NetworkEvent;

public record StorageNetworkSlotActionPacket(int containerId, int visibleSlotId, int button,
                                              ClickType clickType, long snapshotRevision,
                                              int snapshotIndex, int clientMenuStateId,
                                              int carriedItemRegistryId, int carriedCount,
                                              int carriedTagHash) {
    public static void encode(StorageNetworkSlotActionPacket message, FriendlyByteBuf buffer) {
        // Encoding an action that breaks the shape rules throws here instead of writing bytes the
        // server would reject.
        if (!hasValidWireShape(message)) {
            throw new IllegalArgumentException("Invalid storage-network slot action");
        }
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.visibleSlotId);
        buffer.m_130130_(message.button);
        buffer.m_130130_(message.clickType.ordinal());
        buffer.m_130103_(message.snapshotRevision);
        buffer.m_130130_(message.snapshotIndex);
        buffer.m_130130_(message.clientMenuStateId);
        buffer.m_130130_(message.carriedItemRegistryId);
        buffer.m_130130_(message.carriedCount);
        // carriedTagHash is the only field hasValidWireShape leaves unbounded when a registry id
        // is present, so any int is accepted there.
        buffer.writeInt(message.carriedTagHash);
    }

    public static StorageNetworkSlotActionPacket decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int visibleSlotId = buffer.m_130242_();
        int button = buffer.m_130242_();
        int typeIndex = buffer.m_130242_();
        ClickType[] values = ClickType.values();
        // The click type ordinal is checked before lookup, so an out-of-range value throws
        // DecoderException instead of an index exception.
        if (typeIndex < 0 || typeIndex >= values.length) {
            throw new DecoderException("Invalid storage-network click type");
        }
        // Java evaluates arguments left to right, so the remaining fields are read in exactly the
        // order encode wrote them.
        StorageNetworkSlotActionPacket packet = new StorageNetworkSlotActionPacket(containerId,
                visibleSlotId, button, values[typeIndex], buffer.m_130258_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readInt());
        if (!hasValidWireShape(packet)) {
            throw new DecoderException("Invalid storage-network slot action bounds");
        }
        return packet;
    }

    public static void handle(StorageNetworkSlotActionPacket message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The action is ignored unless all three hold: the sender's f_36096_ has this
            // containerId in f_38840_, it is a StorageNetworkMenu, and it passes m_6875_ for the
            // player.
            if (player == null || player.f_36096_.f_38840_ != message.containerId
                    || !(player.f_36096_ instanceof StorageNetworkMenu menu)
                    || !menu.m_6875_(player)) return;

            menu.applyNetworkSlotAction(message.visibleSlotId, message.button, message.clickType,
                    message.snapshotRevision, message.snapshotIndex, message.clientMenuStateId,
                    message.carriedItemRegistryId, message.carriedCount, message.carriedTagHash,
                    player.m_9236_().m_46467_());
        });
        context.setPacketHandled(true);
    }

    private static boolean hasValidWireShape(StorageNetworkSlotActionPacket message) {
        if (message == null || message.containerId < 0 || message.visibleSlotId < 0
                || message.clickType == null
                || message.snapshotRevision < 0L || message.snapshotIndex < -1
                || message.clientMenuStateId < 0 || message.carriedItemRegistryId < -1
                || message.carriedCount < 0) {
            return false;
        }
        // Registry id -1 requires count 0, tag hash 0 and a snapshotIndex of at least 0. For
        // example, id -1, count 0, hash 0, index 4 passes.
        if (message.carriedItemRegistryId == -1) {
            return message.carriedCount == 0 && message.carriedTagHash == 0 && message.snapshotIndex >= 0;
        }
        // Any other registry id requires a positive count and snapshotIndex exactly -1, so the two
        // cases never overlap. For example, id 12, count 3, index 5 fails.
        return message.carriedCount > 0 && message.snapshotIndex == -1;
    }
}
