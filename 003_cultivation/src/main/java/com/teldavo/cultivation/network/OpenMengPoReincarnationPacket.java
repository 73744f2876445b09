/*
 * Carries an NPC id, a nonce and a ready flag to the client, where MengPoDialogueClient.open
 * receives all three unchanged.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MengPoDialogueClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenMengPoReincarnationPacket(int npcId, UUID nonce, boolean ready) {
    /**
     * Writes the three fields in the order decode reads them back, so changing the order on one
     * side alone breaks the other.
     */
    public static void encode(OpenMengPoReincarnationPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.npcId);
        buf.m_130077_(msg.nonce);
        buf.writeBoolean(msg.ready);
    }

    public static OpenMengPoReincarnationPacket decode(FriendlyByteBuf buf) {
        return new OpenMengPoReincarnationPacket(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(OpenMengPoReincarnationPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // DistExecutor runs the client call only on the client, and enqueueWork puts it on the
        // main thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MengPoDialogueClient.open(msg.npcId, msg.nonce, msg.ready)));
        ctx.setPacketHandled(true);
    }
}
