/*
 * Server-to-client siege effect at a point in a dimension, played either as a launch or as an
 * impact. send sends it to clients within 512 blocks of the point in the level's dimension. On the
 * client, handle checks the packet against the current world before calling SiegeEffects.launch or
 * SiegeEffects.impact. kind indexes SiegeKind.values(), and material and radius travel alongside
 * it.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.siege.SiegeEffects;
import com.teldavo.cultivation.siege.SiegeKind;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SiegeImpactPacket(ResourceLocation dimension, UUID id, Vec3 point, Vec3 normal, int kind, float radius,
                                int material, boolean launch) {
    public static void encode(SiegeImpactPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130077_(packet.id);
        buffer.writeDouble(packet.point.f_82479_);
        buffer.writeDouble(packet.point.f_82480_);
        buffer.writeDouble(packet.point.f_82481_);
        // The normal is narrowed to floats while the point stays in doubles, so decode rebuilds
        // the normal with float precision.
        buffer.writeFloat((float) packet.normal.f_82479_);
        buffer.writeFloat((float) packet.normal.f_82480_);
        buffer.writeFloat((float) packet.normal.f_82481_);
        buffer.m_130130_(packet.kind);
        buffer.writeFloat(packet.radius);
        buffer.m_130130_(packet.material);
        buffer.writeBoolean(packet.launch);
    }

    public static SiegeImpactPacket decode(FriendlyByteBuf buffer) {
        return new SiegeImpactPacket(buffer.m_130281_(), buffer.m_130259_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                buffer.m_130242_(), buffer.readFloat(), buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(SiegeImpactPacket packet, Supplier<NetworkEvent.Context> source) {
        NetworkEvent.Context context = source.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // The effect is skipped when no client world is loaded or the world's dimension
            // differs from the packet's. It is also skipped when kind falls outside SiegeKind, as
            // with -1 or values().length, or when m_82556_() of the point or the radius is not
            // finite. material is not checked here.
            if (minecraft.f_91073_ == null
                    || !minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension)
                    || packet.kind < 0 || packet.kind >= SiegeKind.values().length
                    || !Double.isFinite(packet.point.m_82556_()) || !Float.isFinite(packet.radius)) {
                return;
            }
            if (packet.launch) {
                SiegeEffects.launch(packet);
            } else {
                SiegeEffects.impact(packet);
            }
        }));
        context.setPacketHandled(true);
    }

    public static void send(ServerLevel level, SiegeImpactPacket packet) {
        // The target point is the impact point with a 512.0 range in the level's dimension.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        packet.point.f_82479_, packet.point.f_82480_, packet.point.f_82481_, 512.0D, level.m_46472_())),
                packet);
    }
}
