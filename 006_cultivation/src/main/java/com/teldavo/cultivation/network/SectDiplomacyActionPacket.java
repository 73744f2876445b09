/*
 * Runs a sect diplomacy action on the server for the sending player, using the diplomacy object
 * held by SectSavedData. It answers every request from a known sender with a
 * SectDiplomacySnapshotPacket for the same request UUID. Requests arriving too soon are not
 * dropped but answered with the current snapshot and Result set to busy.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectDiplomacy;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SectDiplomacyActionPacket(UUID request, String id, long revision, String action, String target, List<UUID> members) {
    public static void encode(SectDiplomacyActionPacket m, FriendlyByteBuf b) { b.m_130077_(m.request); b.m_130072_(m.id,128); b.writeLong(m.revision); b.m_130072_(m.action,16); b.m_130072_(m.target,128); b.m_130130_(m.members.size()); m.members.forEach(b::m_130077_); }
    /**
     * The member count is bounded to 0 through 16 before any UUID is read, so a count of 17 throws
     * IllegalArgumentException instead of building a list for it.
     */
    public static SectDiplomacyActionPacket decode(FriendlyByteBuf b) { UUID r=b.m_130259_(); String id=b.m_130136_(128); long rev=b.readLong(); String action=b.m_130136_(16); String target=b.m_130136_(128); int n=b.m_130242_(); if(n<0||n>16)throw new IllegalArgumentException("Expedition size"); List<UUID> ids=new ArrayList<>(); for(int i=0;i<n;i++) ids.add(b.m_130259_()); return new SectDiplomacyActionPacket(r,id,rev,action,target,ids); }
    public static void handle(SectDiplomacyActionPacket m, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c=s.get(); c.enqueueWork(() -> {
            // result starts as busy and is replaced by act's string only when the spacing check
            // passes. The timestamp is updated only on that path, so a busy reply does not extend
            // the wait.
            ServerPlayer p=c.getSender(); if(p==null)return; SectDiplomacy d=SectSavedData.get(p.m_284548_()).diplomacy; long tick=p.m_284548_().m_46467_(); CompoundTag mem=p.getPersistentData(); String result="busy";
            // act only if at least 4 ticks passed since the previous request
            if(!mem.m_128441_("DiplomacyRequestAt")||tick-mem.m_128454_("DiplomacyRequestAt")>=4){ mem.m_128356_("DiplomacyRequestAt",tick); result=d.act(p,m.id,m.revision,m.action,m.target,m.members); }
            CompoundTag snap=d.snapshot(p,m.id); snap.m_128359_("Result",result); ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SectDiplomacySnapshotPacket(m.request,snap));
        }); c.setPacketHandled(true);
    }
}
