/*
 * Carries a dimension id and a ready value to the client, where handle passes the whole packet to
 * MowuFusionHud.update on the main thread. encode and decode both keep the dimension first and the
 * long second.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MowuFusionHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Fusion progress for a dimension, shown by the client HUD. */
public record MowuFusionProgressPacket(ResourceLocation dimension, long ready) {

    public static void encode(MowuFusionProgressPacket p, FriendlyByteBuf b) {
        b.m_130085_(p.dimension);
        b.writeLong(p.ready);
    }

    public static MowuFusionProgressPacket decode(FriendlyByteBuf b) {
        return new MowuFusionProgressPacket(b.m_130281_(), b.readLong());
    }

    public static void handle(MowuFusionProgressPacket p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor skips the HUD call on a dedicated server, so the client class is referenced
        // only on the client.
        ctx.enqueueWork(
                () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MowuFusionHud.update(p)));
        ctx.setPacketHandled(true);
    }
}
