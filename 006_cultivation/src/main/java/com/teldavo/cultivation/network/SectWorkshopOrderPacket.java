/*
 * Carries a sect workshop order request from client to server and answers it with an orders
 * snapshot. The handler throttles each player using a timestamp kept in their persistent data,
 * then may apply the change through SectWorkshopOrders.configure. It builds a snapshot for the
 * requested page, writes the result string into it, and returns it as a SectLaborSnapshotPacket
 * tagged "orders" that carries the same request UUID.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectWorkshopOrders;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SectWorkshopOrderPacket(
        UUID request,
        String id,
        String key,
        long revision,
        String mode,
        String recipe,
        int page) {
    /**
     * Fields go out in the same order decode reads them, and each string write uses the same
     * numeric argument as its matching read.
     */
    public static void encode(SectWorkshopOrderPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.request);
        buffer.m_130072_(packet.id, 128);
        buffer.m_130072_(packet.key, 160);
        buffer.writeLong(packet.revision);
        buffer.m_130072_(packet.mode, 16);
        buffer.m_130072_(packet.recipe, 256);
        buffer.writeInt(packet.page);
    }

    public static SectWorkshopOrderPacket decode(FriendlyByteBuf buffer) {
        return new SectWorkshopOrderPacket(
                buffer.m_130259_(), buffer.m_130136_(128), buffer.m_130136_(160),
                buffer.readLong(), buffer.m_130136_(16), buffer.m_130136_(256), buffer.readInt());
    }

    public static void handle(SectWorkshopOrderPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            var player = context.getSender();
            if (player == null) {
                return;
            }
            var tag = player.getPersistentData();
            long now = player.m_9236_().m_46467_();
            // Drop requests arriving less than 4 ticks after the previous one.
            if (tag.m_128441_("WorkshopOrderAt") && now - tag.m_128454_("WorkshopOrderAt") >= 0L
                    && now - tag.m_128454_("WorkshopOrderAt") < 4L) {
                return;
            }
            // The stamp is stored before configure runs, so even a refused change counts toward
            // the throttle. With a stored 100, a request at 103 is dropped, while one at 104
            // passes and replaces the stamp. A stored value later than now gives a negative
            // difference, which passes the >= 0 test.
            tag.m_128356_("WorkshopOrderAt", now);
            SectWorkshopOrders orders = SectSavedData.get(player.m_284548_()).workshopOrders;
            // Mode "view" never touches the orders and always reports "hint". Every other mode,
            // including unknown ones, goes to configure, whose returned string becomes the Result.
            String result = packet.mode.equals("view") ? "hint" : orders.configure(
                    player, packet.id, packet.key, packet.revision, packet.mode, packet.recipe);
            var snapshot = orders.snapshot(player, packet.id, packet.key, packet.page);
            snapshot.m_128359_("Result", result);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SectLaborSnapshotPacket(packet.request, "orders", snapshot));
        });
        context.setPacketHandled(true);
    }
}
