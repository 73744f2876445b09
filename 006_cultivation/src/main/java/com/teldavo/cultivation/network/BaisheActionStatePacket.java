/*
 * Carries a BaisheActionState to the client. encode writes each state component in a fixed order,
 * and decode reads them back in that same order into a new state, so a field added to one side
 * must go at the same position on the other. handle drops any state whose valid() check fails.
 * Otherwise it queues the state onto the work queue, where on the client side it reaches
 * BaisheActions.accept.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BaisheActions;
import com.teldavo.cultivation.cultivation.beast.BaisheActionState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BaisheActionStatePacket(BaisheActionState state) {
    public static void encode(BaisheActionStatePacket packet, FriendlyByteBuf buf) {
        BaisheActionState state = packet.state;
        buf.m_130130_(state.entityId());
        buf.m_130077_(state.actor());
        buf.writeLong(state.sequence());
        buf.writeByte(state.phase());
        buf.m_130130_(state.elapsed());
        buf.writeFloat(state.yaw());
        // The aim vector travels as three doubles in component order and is rebuilt as a new Vec3
        // on decode.
        buf.writeDouble(state.aim().f_82479_); buf.writeDouble(state.aim().f_82480_); buf.writeDouble(state.aim().f_82481_);
        // Width, depth, height and sourceSeconds are cast to float on the wire, so decoded values
        // can differ slightly from the sender's.
        buf.writeFloat((float) state.width());
        buf.writeFloat((float) state.depth());
        buf.writeFloat((float) state.height());
        buf.writeByte(state.releaseSource());
        buf.writeFloat((float) state.sourceSeconds());
        buf.writeDouble(state.locomotionSeconds());
        buf.writeBoolean(state.half());
        buf.writeBoolean(state.frozen());
        buf.m_236821_(state.heldTarget(), (target, id) -> target.m_130077_(id));
    }

    public static BaisheActionStatePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, which is what keeps these reads in
        // the same order as the writes in encode.
        return new BaisheActionStatePacket(new BaisheActionState(buf.m_130242_(), buf.m_130259_(), buf.readLong(),
                buf.readUnsignedByte(), buf.m_130242_(), buf.readFloat(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readUnsignedByte(), buf.readFloat(), buf.readDouble(),
                buf.readBoolean(), buf.readBoolean(), buf.m_236868_(FriendlyByteBuf::m_130259_)));
    }

    /**
     * The call into BaisheActions lives in this nested class and is reached only through the
     * DistExecutor call in handle.
     */
    private static final class Client {
        static void accept(BaisheActionStatePacket packet) { BaisheActions.accept(packet.state); }
    }

    public static void handle(BaisheActionStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Invalid states are dropped before any work is queued, but the packet is still marked
        // handled below either way.
        if (packet.state.valid()) context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(packet)));
        context.setPacketHandled(true);
    }
}
