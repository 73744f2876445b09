/*
 * Applies a sect governance edit on the server through SectSavedData.editGovernance. It replies to
 * every known sender with governanceSnapshot for the same request UUID, with Result set to the
 * edit's outcome or busy. The last accepted tick is kept in persistent data under
 * GovernanceLastRequest.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SectGovernanceActionPacket(UUID request, String id, long revision, String action, String value, String role) {
    /**
     * value and role both use a limit of 32, matched in decode.
     */
    public static void encode(SectGovernanceActionPacket m, FriendlyByteBuf b) { b.m_130077_(m.request); b.m_130072_(m.id,128); b.writeLong(m.revision); b.m_130072_(m.action,16); b.m_130072_(m.value,32); b.m_130072_(m.role,32); }
    public static SectGovernanceActionPacket decode(FriendlyByteBuf b) { return new SectGovernanceActionPacket(b.m_130259_(),b.m_130136_(128),b.readLong(),b.m_130136_(16),b.m_130136_(32),b.m_130136_(32)); }
    // edits are answered "busy" when sent within 4 ticks of the previous request
    public static void handle(SectGovernanceActionPacket m, Supplier<NetworkEvent.Context> s) {
        // A tick earlier than the stored one is accepted and overwrites it. Otherwise a stored 200
        // and tick 203 give busy without touching the stamp, so a request at 204 passes.
        NetworkEvent.Context c=s.get(); c.enqueueWork(() -> { ServerPlayer p=c.getSender(); if(p==null)return; SectSavedData d=SectSavedData.get(p.m_284548_()); CompoundTag mem=p.getPersistentData(); long tick=p.m_284548_().m_46467_(); String result="busy"; if(!mem.m_128441_("GovernanceLastRequest")||tick<mem.m_128454_("GovernanceLastRequest")||tick-mem.m_128454_("GovernanceLastRequest")>=4){ mem.m_128356_("GovernanceLastRequest",tick); result=d.editGovernance(p,m.id,m.revision,m.action,m.value,m.role); } CompoundTag snap=d.governanceSnapshot(p,m.id); snap.m_128359_("Result",result); ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectGovernanceSnapshotPacket(m.request,snap)); }); c.setPacketHandled(true);
    }
}
