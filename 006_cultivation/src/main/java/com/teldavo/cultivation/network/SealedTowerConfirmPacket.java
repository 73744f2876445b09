/*
 * Sends a nonce UUID confirming a sealed tower prompt. On the server thread it passes the nonce to
 * SealedTowerRuntime.confirm for the sending player.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SealedTowerConfirmPacket(UUID nonce) {
 public static void encode(SealedTowerConfirmPacket p, FriendlyByteBuf b) { b.m_130077_(p.nonce); }
 public static SealedTowerConfirmPacket decode(FriendlyByteBuf b) { return new SealedTowerConfirmPacket(b.m_130259_()); }
 public static void handle(SealedTowerConfirmPacket p, Supplier<NetworkEvent.Context> s) {
  // Packets with no sender are ignored; matching the nonce to a prompt is left to
  // SealedTowerRuntime.
  var c=s.get(); c.enqueueWork(()->{ if(c.getSender()!=null)SealedTowerRuntime.confirm(c.getSender(),p.nonce); }); c.setPacketHandled(true);
 }
}
