/*
 * Carries a BaisheSpellState to the client, using the same pattern as the action-state packet.
 * encode writes the scalar fields, then four vectors, then a counted float array. decode reads
 * them back in the same order and refuses oversized arrays. handle queues valid states for
 * BaisheSpellVisuals on the client side only.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BaisheSpellVisuals;
import com.teldavo.cultivation.cultivation.beast.BaisheSpellState;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BaisheSpellStatePacket(BaisheSpellState state) {
    /**
     * Writes a vector as three doubles. The reading overload below consumes them in the same
     * order.
     */
    private static void vec(FriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.f_82479_); buf.writeDouble(value.f_82480_); buf.writeDouble(value.f_82481_);
    }

    private static Vec3 vec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void encode(BaisheSpellStatePacket packet, FriendlyByteBuf buf) {
        BaisheSpellState state = packet.state;
        buf.m_130130_(state.entityId()); buf.m_130077_(state.actor()); buf.writeLong(state.sequence());
        buf.m_130068_(state.spell()); buf.m_130130_(state.age()); buf.writeByte(state.phase());
        buf.m_130130_(state.phaseAge()); buf.writeFloat(state.yaw()); buf.writeBoolean(state.frozen());
        // encode and decode both handle the vectors in the order source, launch, target, point.
        // Swapping any pair on one side only would silently exchange them.
        vec(buf, state.source()); vec(buf, state.launch()); vec(buf, state.target()); vec(buf, state.point());
        // The array is sent as its length followed by that many floats, and limits(buf) reads it
        // back the same way.
        buf.m_130130_(state.limits().length);
        for (float value : state.limits()) buf.writeFloat(value);
    }

    private static float[] limits(FriendlyByteBuf buf) {
        // The count is checked before the array is allocated, so a bad count cannot force a large
        // allocation. For example, 0 gives an empty array, 1024 is accepted, and 1025 or -1
        // throws.
        int count = buf.m_130242_(); if (count < 0 || count > 1024)
            throw new IllegalArgumentException("Baishe detail count");
        float[] values = new float[count];
        for (int index = 0; index < count; index++) values[index] = buf.readFloat();
        return values;
    }

    public static BaisheSpellStatePacket decode(FriendlyByteBuf buf) {
        // Argument evaluation runs left to right, so these reads follow the wire order of encode,
        // with limits(buf) last.
        return new BaisheSpellStatePacket(new BaisheSpellState(buf.m_130242_(), buf.m_130259_(), buf.readLong(),
                buf.m_130066_(Spell.class), buf.m_130242_(), buf.readUnsignedByte(), buf.m_130242_(), buf.readFloat(),
                buf.readBoolean(), vec(buf), vec(buf), vec(buf), vec(buf), limits(buf)));
    }

    private static final class Client {
        static void accept(BaisheSpellStatePacket packet) { BaisheSpellVisuals.accept(packet.state); }
    }

    public static void handle(BaisheSpellStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // States failing valid() are never queued, yet the packet is always marked handled.
        if (packet.state.valid()) context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(packet)));
        context.setPacketHandled(true);
    }
}
