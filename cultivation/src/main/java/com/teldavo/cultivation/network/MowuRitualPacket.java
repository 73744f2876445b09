package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MowuRitualClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: one Mowu ritual particle draw (a line of the given kind from {@code from} to
 * {@code to}). {@link MowuRitualClient} checks the dimension, kind and size and plays it.
 *
 * @param dimension the level the draw belongs to
 * @param kind      ordinal of MowuRitualFx.Kind
 * @param size      particle spread
 * @param age       ritual age in ticks, which animates the draw
 */
public record MowuRitualPacket(ResourceLocation dimension, int kind, Vec3 from, Vec3 to, float size, int age) {

    public static void encode(MowuRitualPacket msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.kind);
        writeVec(buf, msg.from);
        writeVec(buf, msg.to);
        buf.writeFloat(msg.size);
        buf.m_130130_(msg.age);
    }

    public static MowuRitualPacket decode(FriendlyByteBuf buf) {
        return new MowuRitualPacket(buf.m_130281_(), buf.m_130242_(), readVec(buf), readVec(buf), buf.readFloat(),
                buf.m_130242_());
    }

    public static void handle(MowuRitualPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MowuRitualClient.accept(msg)));
        ctx.setPacketHandled(true);
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.f_82479_);
        buf.writeDouble(v.f_82480_);
        buf.writeDouble(v.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
