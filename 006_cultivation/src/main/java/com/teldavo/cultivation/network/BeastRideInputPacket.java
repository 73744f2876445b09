/*
 * Carries a rider's movement and action input for a pet from the client to the server as eleven
 * fields, written and read in one fixed order. valid and active test the values, and handle queues
 * BeastRiding.input with the sending player on the work queue.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.yuling.BeastRiding;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BeastRideInputPacket(
        int entityId,
        UUID pet,
        float forward,
        float strafe,
        float yaw,
        float pitch,
        boolean jump,
        boolean sprint,
        boolean hold,
        boolean descend,
        boolean dismount
) {
    /**
     * Shorter constructor for senders that have no descend or dismount input; both flags are set
     * to false.
     */
    public BeastRideInputPacket(
            int entityId,
            UUID pet,
            float forward,
            float strafe,
            float yaw,
            float pitch,
            boolean jump,
            boolean sprint,
            boolean hold
    ) {
        this(entityId, pet, forward, strafe, yaw, pitch, jump, sprint, hold, false, false);
    }

    /**
     * Movement axes must be finite and within -1 to 1, and pitch within -90 to 90. Yaw only needs
     * to be finite with magnitude up to 360000, so unwrapped angles pass: a yaw of 720.5 passes,
     * while NaN or a forward of 1.5 fails.
     */
    public boolean valid() {
        return Float.isFinite(forward)
                && Float.isFinite(strafe)
                && Math.abs(forward) <= 1.0F
                && Math.abs(strafe) <= 1.0F
                && Float.isFinite(yaw)
                && Math.abs(yaw) <= 360000.0F
                && Float.isFinite(pitch)
                && Math.abs(pitch) <= 90.0F;
    }

    /**
     * Neither dismount nor yaw and pitch count as activity, so a packet whose only true flag is
     * dismount returns false.
     */
    public boolean active() {
        return forward != 0.0F || strafe != 0.0F || jump || sprint || hold || descend;
    }

    /**
     * The write order here must match the read order in decode exactly; adding a field means
     * changing both methods in step.
     */
    public static void encode(BeastRideInputPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130077_(packet.pet);
        buf.writeFloat(packet.forward);
        buf.writeFloat(packet.strafe);
        buf.writeFloat(packet.yaw);
        buf.writeFloat(packet.pitch);
        buf.writeBoolean(packet.jump);
        buf.writeBoolean(packet.sprint);
        buf.writeBoolean(packet.hold);
        buf.writeBoolean(packet.descend);
        buf.writeBoolean(packet.dismount);
    }

    public static BeastRideInputPacket decode(FriendlyByteBuf buf) {
        return new BeastRideInputPacket(
                buf.m_130242_(),
                buf.m_130259_(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    public static void handle(BeastRideInputPacket packet, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The input is applied on the main thread through the work queue, and the packet is marked
        // handled right after queuing.
        ctx.enqueueWork(() -> BeastRiding.input(ctx.getSender(), packet));
        ctx.setPacketHandled(true);
    }
}
