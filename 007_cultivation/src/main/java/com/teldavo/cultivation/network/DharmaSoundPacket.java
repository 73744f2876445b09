/*
 * Carries one sound cue for a sword cast, identified by dimension, cast UUID and cue type, plus
 * age, sequence and seed. sendTo sends it to a single player. On the client, handle queues work
 * that checks valid and passes the packet to DharmaSwordSoundscape. encode and decode must keep
 * the same field order.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DharmaSwordSoundscape;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client-side sound cues for a sword cast. */
public record DharmaSoundPacket(ResourceLocation dimension, UUID cast, byte cue,
        int age, int sequence, int seed) {
    /**
     * valid accepts only cues 0 to 4, so any other byte is dropped on the client.
     */
    public static final byte GATHER = 0;
    public static final byte FADE = 1;
    public static final byte STOP = 2;
    public static final byte IMPACT = 3;
    public static final byte COMPANION = 4;

    public static void encode(DharmaSoundPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.dimension);
        buf.m_130077_(packet.cast);
        buf.writeByte(packet.cue);
        buf.m_130130_(packet.age);
        buf.m_130130_(packet.sequence);
        buf.writeInt(packet.seed);
    }

    public static DharmaSoundPacket decode(FriendlyByteBuf buf) {
        return new DharmaSoundPacket(buf.m_130281_(), buf.m_130259_(),
                buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.readInt());
    }

    /**
     * Checks only ranges, not the dimension or the cast id: cue 5 fails, and so does age -1 or
     * sequence -1.
     */
    public boolean valid() {
        return cue >= GATHER && cue <= COMPANION && age >= 0 && sequence >= 0;
    }

    /**
     * Works the same way as the impact packet. It queues client-only work that checks valid before
     * use, and it marks the packet handled at once.
     */
    public static void handle(DharmaSoundPacket packet, Supplier<NetworkEvent.Context> ctx) {
        var context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    if (packet.valid()) {
                        DharmaSwordSoundscape.accept(packet);
                    }
                }));
        context.setPacketHandled(true);
    }

    /**
     * Nothing is sent while player.f_8906_ is null.
     */
    public void sendTo(ServerPlayer player) {
        if (player.f_8906_ != null) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), this);
        }
    }
}
