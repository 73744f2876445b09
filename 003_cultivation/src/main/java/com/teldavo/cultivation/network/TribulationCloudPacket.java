/*
 * Sends a tribulation cloud to clients, where TribulationCloudClientEffects.onCloud handles it on
 * the client main thread. The cloud is identified by entity id, UUID and dimension, with a
 * duration, palette and scale. A duration of -1 marks a strike packet, which also carries a foot
 * position and a seed; every other duration leaves both off the wire.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.TribulationCloudClientEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TribulationCloudPacket(int entityId, UUID uuid, ResourceLocation dimension, int durationTicks,
                                     int palette, float scale, Vec3 strikeFeet, int seed) {
    /**
     * Short form for plain clouds. It fills strikeFeet with Vec3.f_82478_ and seed with 0, which
     * are the same values decode produces when the strike fields are absent.
     */
    public TribulationCloudPacket(int entityId, UUID uuid, ResourceLocation dimension, int durationTicks, int palette,
                                  float scale) {
        this(entityId, uuid, dimension, durationTicks, palette, scale, Vec3.f_82478_, 0);
    }
    /**
     * The strike fields are written only when durationTicks is -1. Building a -1 packet through
     * the short constructor therefore sends Vec3.f_82478_ and seed 0 as the strike data.
     */
    public static void encode(TribulationCloudPacket p, FriendlyByteBuf b){ b.m_130130_(p.entityId); b.m_130077_(p.uuid); b.m_130085_(p.dimension); b.m_130130_(p.durationTicks); b.m_130130_(p.palette); b.writeFloat(p.scale); if (p.durationTicks == -1) { b.writeDouble(p.strikeFeet.f_82479_); b.writeDouble(p.strikeFeet.f_82480_); b.writeDouble(p.strikeFeet.f_82481_); b.writeInt(p.seed); } }
    /**
     * Repeats encode's -1 test to decide whether the three coordinates and the seed follow; if the
     * two tests drifted apart, the reads would misalign. A NaN or infinite coordinate throws
     * instead of reaching the client.
     */
    public static TribulationCloudPacket decode(FriendlyByteBuf b){ int id=b.m_130242_(); UUID uuid=b.m_130259_(); ResourceLocation dimension=b.m_130281_(); int duration=b.m_130242_(); int palette=b.m_130242_(); float scale=b.readFloat(); Vec3 feet=duration == -1 ? new Vec3(b.readDouble(), b.readDouble(), b.readDouble()) : Vec3.f_82478_; int seed = duration == -1 ? b.readInt() : 0; if(!Double.isFinite(feet.f_82479_) || !Double.isFinite(feet.f_82480_) || !Double.isFinite(feet.f_82481_)) throw new IllegalArgumentException("Invalid tribulation position"); return new TribulationCloudPacket(id, uuid, dimension, duration, palette, scale, feet, seed); }
    public static void handle(TribulationCloudPacket p, Supplier<NetworkEvent.Context> supplier){ NetworkEvent.Context ctx=supplier.get(); ctx.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->TribulationCloudClientEffects.onCloud(p))); ctx.setPacketHandled(true); }
}
