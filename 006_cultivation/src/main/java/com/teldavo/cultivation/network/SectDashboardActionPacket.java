/*
 * Handles a sect dashboard request on the server: after a per-player spacing check, it views or
 * changes the sect through SectSavedData. It then replies with a SectDashboardSnapshotPacket that
 * echoes the request UUID. The spacing stamp lives in the player's persistent data under
 * SectDashboardAt368.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SectDashboardActionPacket(UUID request, String id, long revision, String action, String value) {
    public static void encode(SectDashboardActionPacket m, FriendlyByteBuf b) { b.m_130077_(m.request); b.m_130072_(m.id,128); b.writeLong(m.revision); b.m_130072_(m.action,16); b.m_130072_(m.value,240); }
    public static SectDashboardActionPacket decode(FriendlyByteBuf b) { return new SectDashboardActionPacket(b.m_130259_(),b.m_130136_(128),b.readLong(),b.m_130136_(16),b.m_130136_(240)); }
    public static void handle(SectDashboardActionPacket m, Supplier<NetworkEvent.Context> s) {
        NetworkEvent.Context c=s.get(); c.enqueueWork(() -> {
            ServerPlayer p=c.getSender(); if(p==null) return; SectSavedData d=SectSavedData.get(p.m_284548_()); long now=p.m_9236_().m_46467_(); CompoundTag mem=p.getPersistentData();
            // ignore requests sent less than 4 ticks after the previous one
            if(mem.m_128441_("SectDashboardAt368")&&now-mem.m_128454_("SectDashboardAt368")<4) return;
            // The stamp is written before membership is checked, so denied requests also restart
            // the window: if one is accepted at tick 100, a request at 103 gets no reply and one
            // at 104 passes.
            mem.m_128356_("SectDashboardAt368",now); String result="denied"; CompoundTag snap=new CompoundTag();
            // Non-members get denied with a snapshot holding only DashboardResult; members asking
            // for view skip configureDashboard.
            if(d.dashboardMember(p,m.id)) { result=m.action.equals("view")?"view":d.configureDashboard(p,m.id,m.revision,m.action,m.value); snap=d.snapshot(p,null); }
            // Only transfer, dissolve and leave_only also hand the player a component keyed
            // sect_dashboard.result. plus the result.
            snap.m_128359_("DashboardResult",result); if(m.action.equals("transfer")||m.action.equals("dissolve")||m.action.equals("leave_only")) p.m_5661_(Component.m_237115_("sect_dashboard.result."+result),false);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new SectDashboardSnapshotPacket(m.request,snap));
        }); c.setPacketHandled(true);
    }
}
