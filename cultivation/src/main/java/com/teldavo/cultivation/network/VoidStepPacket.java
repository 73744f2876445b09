package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.VoidStepHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: a Void Step move. {@link VoidStepHandler#handlePacket} quotes and charges the
 * qi and moves the sender; the packet carries only which move, its direction index and the yaw.
 */
public record VoidStepPacket(Op op, int direction, float yaw) {

    /** The Void Step moves. */
    public enum Op {
        /** A jump three blocks up. */
        JUMP_3_BLOCKS,
        /** A dash along one of the movement directions. */
        DASH
    }

    public static void encode(VoidStepPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.op);
        buf.m_130130_(msg.direction);
        buf.writeFloat(msg.yaw);
    }

    public static VoidStepPacket decode(FriendlyByteBuf buf) {
        return new VoidStepPacket(buf.m_130066_(Op.class), buf.m_130242_(), buf.readFloat());
    }

    public static void handle(VoidStepPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) VoidStepHandler.handlePacket(player, msg.op, msg.direction, msg.yaw);
        });
        ctx.setPacketHandled(true);
    }
}
