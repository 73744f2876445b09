/*
 * Holds the final stop of each sword in one cast: which sword, where it stopped, on which game
 * tick, and a kind code. The compact constructor copies the list and rejects too many stops,
 * repeated indices, unknown kinds and non-finite points, so every instance, including decoded
 * ones, has passed those checks. The server sends it either to everyone tracking the cast entity
 * or to one player, and the client passes it to DharmaSwarmClientState.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DharmaSwarmClientState;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Terminal snapshot of the swords of one cast, sent as a single immutable packet.
 */
public record DharmaSwarmPacket(int entityId, UUID entityUuid, int seed,
        List<Stop> stops) {
    /**
     * Also bounds DharmaImpactPacket.swordIndex. Indices 0 to 111 fit in a single byte, which
     * encode relies on.
     */
    public static final int MAX_SWORDS = 112;
    public static final byte BOUNDARY = 0;
    public static final byte LIVING = 1;
    public static final byte BLOCK = 2;
    public static final byte BLOCKED = 3;

    public DharmaSwarmPacket {
        // Copying first means later changes to the caller's list cannot alter or bypass the checks
        // below.
        stops = List.copyOf(stops);
        if (stops.size() > MAX_SWORDS) throw new IllegalArgumentException("Too many dharma stops");
        HashSet<Integer> indices = new HashSet<>();
        for (Stop stop : stops) {
            // indices.add returns false for a repeated index, so two stops for the same sword are
            // rejected.
            if (stop.index < 0 || stop.index >= MAX_SWORDS || !indices.add(stop.index)
                    || stop.kind < BOUNDARY || stop.kind > BLOCKED || !Double.isFinite(stop.point.f_82479_)
                    || !Double.isFinite(stop.point.f_82480_) || !Double.isFinite(stop.point.f_82481_)) {
                throw new IllegalArgumentException("Invalid dharma terminal snapshot");
            }
        }
    }

    public static void encode(DharmaSwarmPacket packet, FriendlyByteBuf out) {
        out.m_130130_(packet.entityId); out.m_130077_(packet.entityUuid); out.writeInt(packet.seed);
        out.m_130130_(packet.stops.size());
        for (Stop stop : packet.stops) {
            // The index is written as one byte and read back unsigned, which is lossless because
            // the constructor keeps it below 112.
            out.writeByte(stop.index); out.writeDouble(stop.point.f_82479_);
            out.writeDouble(stop.point.f_82480_); out.writeDouble(stop.point.f_82481_);
            out.writeInt(stop.gameTick); out.writeByte(stop.kind);
        }
    }

    public static DharmaSwarmPacket decode(FriendlyByteBuf in) {
        int id = in.m_130242_(); UUID uuid = in.m_130259_(); int seed = in.readInt();
        int count = in.m_130242_();
        // The count is bounded before the list is allocated.
        if (count < 0 || count > MAX_SWORDS) throw new IllegalArgumentException("Invalid dharma stop count");
        List<Stop> stops = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            stops.add(new Stop(in.readUnsignedByte(), new Vec3(in.readDouble(), in.readDouble(), in.readDouble()),
                    in.readInt(), in.readByte()));
        }
        return new DharmaSwarmPacket(id, uuid, seed, stops);
    }

    public static void handle(DharmaSwarmPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DharmaSwarmClientState.accept(packet)));
        context.setPacketHandled(true);
    }

    public static void sendToTrackers(NatalSwordEntity cast, DharmaSwarmPacket packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> cast), packet);
    }

    public static void sendTo(ServerPlayer player, DharmaSwarmPacket packet) {
        // The packet is only sent when the player's f_8906_ field is non-null.
        if (player.f_8906_ != null) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public record Stop(int index, Vec3 point, int gameTick, byte kind) {}
}
