package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.AscensionEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: starts the ascension bloom of a breakthrough at a point. The client plays it
 * through {@link AscensionEffects#start}, which also drops non-finite points and clamps the realm.
 *
 * @param x     where the bloom rises
 * @param y     where the bloom rises
 * @param z     where the bloom rises
 * @param realm the realm ordinal reached; picks the bloom's mesh and duration
 */
public record AscensionEffectPacket(double x, double y, double z, int realm) {

    public static void encode(AscensionEffectPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.m_130130_(msg.realm);
    }

    public static AscensionEffectPacket decode(FriendlyByteBuf buf) {
        return new AscensionEffectPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    public static void handle(AscensionEffectPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                AscensionEffects.start(msg.x, msg.y, msg.z, msg.realm)));
        ctx.setPacketHandled(true);
    }
}
