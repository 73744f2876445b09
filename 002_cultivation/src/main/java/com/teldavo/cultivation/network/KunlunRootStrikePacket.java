/*
 * Sends the client's look vector to the server as three floats. On the server's queued work it is
 * rebuilt into a Vec3 and passed, with the sending player, to
 * KunlunSacredTreeHandler.tryRootStrike.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.event.KunlunSacredTreeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class KunlunRootStrikePacket {

    private final float lookX;
    private final float lookY;
    private final float lookZ;

    /**
     * Narrows each double component to float, so the server gets float precision, not the client's
     * exact vector.
     */
    public KunlunRootStrikePacket(Vec3 look) {
        this.lookX = (float) look.f_82479_;
        this.lookY = (float) look.f_82480_;
        this.lookZ = (float) look.f_82481_;
    }

    /**
     * Used only by decode, to rebuild the packet from the three floats already read.
     */
    private KunlunRootStrikePacket(float lookX, float lookY, float lookZ) {
        this.lookX = lookX;
        this.lookY = lookY;
        this.lookZ = lookZ;
    }

    public static void encode(KunlunRootStrikePacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.lookX);
        buf.writeFloat(msg.lookY);
        buf.writeFloat(msg.lookZ);
    }

    public static KunlunRootStrikePacket decode(FriendlyByteBuf buf) {
        return new KunlunRootStrikePacket(buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(KunlunRootStrikePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // Both the sender lookup and the strike run inside the queued work. A null sender ends the
        // work without a strike.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // The components are passed on as decoded; this class does no normalising or range
            // checks of its own.
            KunlunSacredTreeHandler.tryRootStrike(
                    player, new Vec3(msg.lookX, msg.lookY, msg.lookZ));
        });
        ctx.setPacketHandled(true);
    }
}
