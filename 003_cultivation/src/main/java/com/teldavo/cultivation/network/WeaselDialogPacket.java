/*
 * Sends a weasel dialogue to the client: a mode, a nonce, the weasel's entity id and a display
 * name. WeaselDialogueScreen.receive handles them on the client main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.WeaselDialogueScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WeaselDialogPacket(int mode, UUID nonce, int entityId, Component name) {
    public static void encode(WeaselDialogPacket p, FriendlyByteBuf b) { b.m_130130_(p.mode); b.m_130077_(p.nonce); b.m_130130_(p.entityId); b.m_130083_(p.name); }
    /**
     * Relies on left-to-right argument evaluation to read mode, nonce, entity id and name in the
     * same order encode wrote them.
     */
    public static WeaselDialogPacket decode(FriendlyByteBuf b) { return new WeaselDialogPacket(b.m_130242_(), b.m_130259_(), b.m_130242_(), b.m_130238_()); }
    public static void handle(WeaselDialogPacket p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context ctx = supplier.get(); ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WeaselDialogueScreen.receive(p))); ctx.setPacketHandled(true); }
}
