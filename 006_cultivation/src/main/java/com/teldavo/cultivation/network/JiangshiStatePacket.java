/*
 * Sends a jiangshi's network id, UUID and a state tag from server to client; the handler queues
 * work and, on the physical client only, passes the packet to JiangshiVisuals.receive.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.JiangshiVisuals;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record JiangshiStatePacket(int id, UUID uuid, CompoundTag state) {
    /**
     * The id is written with writeInt and read with readInt, so it travels at a fixed width,
     * unlike the id in the other packets here; the tag comes last.
     */
    public static void encode(JiangshiStatePacket p, FriendlyByteBuf b) { b.writeInt(p.id); b.m_130077_(p.uuid); b.m_130079_(p.state); }
    public static JiangshiStatePacket decode(FriendlyByteBuf b) { return new JiangshiStatePacket(b.readInt(), b.m_130259_(), b.m_130260_()); }
    public static void handle(JiangshiStatePacket p, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> JiangshiVisuals.receive(p))); c.setPacketHandled(true); }
}
