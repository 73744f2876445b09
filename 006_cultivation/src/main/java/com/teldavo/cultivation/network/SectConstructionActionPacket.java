/*
 * Sends a player's construction action from the client to the server. There handle forwards every
 * field plus the sending player to SectConstructionService.input on the main thread. The packet
 * itself checks none of the fields before forwarding them.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectConstructionService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record SectConstructionActionPacket(BlockPos pos, UUID identity, long revision, String action, String value, UUID request) {
    public static void encode(SectConstructionActionPacket m, FriendlyByteBuf b) { b.m_130064_(m.pos); b.m_130077_(m.identity); b.writeLong(m.revision); b.m_130072_(m.action,16); b.m_130072_(m.value,48); b.m_130077_(m.request); }
    /**
     * Reads the fields in exactly the order encode writes them, with the same limits of 16 and 48,
     * so changing one side alone breaks the stream.
     */
    public static SectConstructionActionPacket decode(FriendlyByteBuf b) { return new SectConstructionActionPacket(b.m_130135_(), b.m_130259_(), b.readLong(), b.m_130136_(16), b.m_130136_(48), b.m_130259_()); }
    public static void handle(SectConstructionActionPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c=s.get(); c.enqueueWork(() -> SectConstructionService.input(c.getSender(),m.pos,m.identity,m.revision,m.action,m.value,m.request)); c.setPacketHandled(true); }
}
