/*
 * Routes a sect facilities-screen action on the server to one of several services held by
 * SectSavedData. It replies with a SectLaborSnapshotPacket tagged by the service that answered,
 * echoing the request UUID. A timestamp in the player's persistent data under FacilityRequestAt
 * spaces requests, and a too-early request gets no reply at all. Each service except skills either
 * configures and reports its result string or, for its view action, reports hint without changing
 * anything.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectDuel;
import com.teldavo.cultivation.cultivation.sect.SectFacilities;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectTowerTrial;
import com.teldavo.cultivation.cultivation.sect.SectTraining;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Dispatch in handle checks action in this order: exactly skills, then the prefixes duel_, trial_
 * and train_. Anything else falls to facilities, so an unknown action is treated as a facilities
 * action, and view there means hint. Skills replies carry no Result key. Trial's configure is the
 * only one given memberPage; otherwise page and memberPage only shape the snapshots. The spacing
 * check also accepts a tick earlier than the stored one: a stored 500 and tick 10 give a negative
 * gap, which passes and resets the stamp.
 */
public record SectFacilitiesActionPacket(UUID request, String id, String key, String action, UUID member, long revision, int page, int memberPage) {
    public static void encode(SectFacilitiesActionPacket m, FriendlyByteBuf b) { b.m_130077_(m.request); b.m_130072_(m.id,128); b.m_130072_(m.key,160); b.m_130072_(m.action,16); b.m_130077_(m.member); b.writeLong(m.revision); b.writeInt(m.page); b.writeInt(m.memberPage); }
    /**
     * Mirrors encode's order exactly, with the request UUID first and the member UUID after the
     * three strings.
     */
    public static SectFacilitiesActionPacket decode(FriendlyByteBuf b) { return new SectFacilitiesActionPacket(b.m_130259_(),b.m_130136_(128),b.m_130136_(160),b.m_130136_(16),b.m_130259_(),b.readLong(),b.readInt(),b.readInt()); }
    // requests within 4 ticks of the previous one are dropped; the action prefix picks the sect service
    public static void handle(SectFacilitiesActionPacket m, Supplier<NetworkEvent.Context> s) { NetworkEvent.Context c=s.get(); c.enqueueWork(() -> { ServerPlayer p=c.getSender(); if(p==null) return; CompoundTag mem=p.getPersistentData(); long tick=p.m_9236_().m_46467_(); if(!mem.m_128441_("FacilityRequestAt")||tick-mem.m_128454_("FacilityRequestAt")<0||tick-mem.m_128454_("FacilityRequestAt")>=4){mem.m_128356_("FacilityRequestAt",tick); if(m.action.equals("skills")){CompoundTag snap=SectSavedData.get(p.m_284548_()).workSkills.snapshot(p,m.id,m.page);ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectLaborSnapshotPacket(m.request,"skills",snap));}else if(m.action.startsWith("duel_")){SectDuel d=SectSavedData.get(p.m_284548_()).duel;String result=m.action.equals("duel_view")?"hint":d.configure(p,m.id,m.key,m.action,m.member,m.revision);CompoundTag snap=d.snapshot(p,m.id,m.page,m.memberPage);snap.m_128359_("Result",result);ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectLaborSnapshotPacket(m.request,"duel",snap));}else if(m.action.startsWith("trial_")){SectTowerTrial d=SectSavedData.get(p.m_284548_()).towerTrial;String result=m.action.equals("trial_view")?"hint":d.configure(p,m.id,m.key,m.action,m.member,m.memberPage,m.revision);CompoundTag snap=d.snapshot(p,m.id,m.key,m.page,m.memberPage);snap.m_128359_("Result",result);ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectLaborSnapshotPacket(m.request,"trial",snap));}else if(m.action.startsWith("train_")){SectTraining d=SectSavedData.get(p.m_284548_()).training;String result=m.action.equals("train_view")?"hint":d.configure(p,m.id,m.key,m.action,m.member,m.revision);CompoundTag snap=d.snapshot(p,m.id,m.key,m.page);snap.m_128359_("Result",result);ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectLaborSnapshotPacket(m.request,"training",snap));}else{SectFacilities f=SectSavedData.get(p.m_284548_()).facilities;String result=m.action.equals("view")?"hint":f.configure(p,m.id,m.key,m.action,m.member,m.revision);CompoundTag snap=f.snapshot(p,m.id,m.page,m.memberPage);snap.m_128359_("Result",result);ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new SectLaborSnapshotPacket(m.request,"facility",snap));} } }); c.setPacketHandled(true); }
}
